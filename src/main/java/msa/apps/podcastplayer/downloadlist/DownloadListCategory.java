/*
 * Keeps DownloadListSection objects in a list by insertion index; items are added to a section
 * through that index and sections are read back by it.
 */
package msa.apps.podcastplayer.downloadlist;

import java.util.ArrayList;

/**
 * The sections of the download list, in the order they were added.
 */
public class DownloadListCategory {
	private ArrayList<DownloadListSection> sectionList = new ArrayList<DownloadListSection>();

	public void AddSection(DownloadListSection section) {
		sectionList.add(section);
	}

	public void addDownloadlistItem(int section, DownloadlistItem item) {
		// An index outside 0 to count - 1 throws IndexOutOfBoundsException here, unlike
		// getSectionAtIndex, which returns null.
		sectionList.get(section).AddItem(item);
	}

	/**
	 * Get section at index, or null if the index is out of range
	 */
	public DownloadListSection getSectionAtIndex(int i) {
		return i >= 0 && i < sectionList.size() ? sectionList.get(i) : null;
	}

	public int getSectionCount() {
		return sectionList.size();
	}
}
