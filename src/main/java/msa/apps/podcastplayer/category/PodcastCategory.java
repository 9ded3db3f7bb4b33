package msa.apps.podcastplayer.category;

import android.util.Log;

import java.util.ArrayList;

public class PodcastCategory {
	private int version;
	private ArrayList<PodcastSection> sectionList = new ArrayList<PodcastSection>();
	
	/**
	 * Base source for setting new category
	 * @param source category whose sections are taken over
	 */
	public void setPodcastCategory(PodcastCategory source) {
		// This shares the source's list rather than copying it, so later changes through either
		// category are seen by both.
		sectionList = source.getSectionList();
	}
	public String toXMLString() {
		StringBuilder sb = new StringBuilder();
		sb.append("<PodcastCategory version=\"");
		sb.append(version);
		sb.append("\">\n");

		for (PodcastSection section : sectionList) {
			sb.append(section.toXMLString());
			sb.append("\n");
		}

		sb.append("</PodcastCategory>");
		return sb.toString();
	}
	
	public int getVersion() {
		return version;
	}
	public void setVersion(int ver) {
		version = ver;
	}
	
	/**
	 * Get Podcast Section List
	 */
	public ArrayList<PodcastSection> getSectionList() {
		// Returns the live list, so changes made by the caller change this category.
		return sectionList;
	}
	/**
	 * Get Podcast Section at index, or null if the index is out of range
	 */
	public PodcastSection getSectionAtIndex(int i) {
		PodcastSection section = null;
		// A negative or too-large index is caught here and yields null.
		try {
			section = sectionList.get(i);
		} catch (Exception e) {
		}
		return section;
	}
	
	/**
	 * Get Section Count
	 */
	public int getSectionCount() {
		return sectionList.size();
	}
	public void AddSection(PodcastSection section) {
		sectionList.add(section);
	}
	/**
	 * insert the section at the given index
	 */
	public void AddSection(int index, PodcastSection section) {
		// An index equal to the size appends the section. Any other out-of-range index is ignored
		// without an error.
		if (index >= 0 && index <= sectionList.size()) {
			sectionList.add(index, section);
		}
	}

	public void printPodcastSourceSection() {
		for (int i = 0; i < sectionList.size(); i++) {
			Log.i("PodcastCategory", "Podcast section # " + i);
			sectionList.get(i).printlist();
		}
	}
	/**
	 * Results are merged in section order. A section with no match adds nothing, because AddItem
	 * skips null lists.
	 */
	public ArrayList<PodcastSource> searchPodcastTitle(String searchText) {

		PodcastSection result = null;
		try {
			int size = sectionList.size();
			for (int i = 0; i < size; i++) {
				ArrayList<PodcastSource> items = sectionList.get(i).searchPodcastTitle(searchText);
				if (result == null) {
					result = new PodcastSection();
				}
				result.AddItem(items);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// With no sections there is no result, and the list is empty.
		return result == null ? new ArrayList<PodcastSource>() : result.getPodSourceList();
	}
	
	/**
	 * Add podcast source item to a section
	 */
	public void addPodcastSourceItem(int section, PodcastSource item) {
		// A section index out of range throws IndexOutOfBoundsException. This also applies to the
		// other by-index methods below.
		sectionList.get(section).AddItem(item);
	}
	/**
	 * Add podcast source items to a section
	 */
	public void addPodcastSourceItem(int section, ArrayList<PodcastSource> list) {
		sectionList.get(section).AddItem(list);
	}
	/**
	 * Get podcast source item by section and item position
	 */
	public PodcastSource getPodcastSourceItem(int section, int item) {
		return sectionList.get(section).getItemAtIndex(item);
	}
	/**
	 * Remove podcast source item by section and item position
	 */
	public void removePodcastSourceItem(int section, int item) {
		sectionList.get(section).removeItem(item);
	}

	/**
	 * Remove podcast source item by section and item
	 */
	public void removePodcastSourceItem(int section, PodcastSource item) {
		sectionList.get(section).removeItem(item);
	}
	
	public void removeSection(int section) {
		// An out-of-range index is ignored, unlike removeLastSection, which throws on an empty
		// list.
		if( section >= 0 && section < sectionList.size()){
			sectionList.remove(section);
		}
	}
	
	public void removeLastSection() {
		sectionList.remove(sectionList.size() - 1 );
	}
	/**
	 * clear items
	 */
	public void clear() {
		sectionList.clear();
	}
	
	/**
	 * Returns a new list, but the items in it are shared with the sections. A section that throws
	 * is logged and skipped.
	 */
	public ArrayList<PodcastSource> getAllPodSources() {
		ArrayList<PodcastSource> list = new ArrayList<PodcastSource>();
		for (PodcastSection item : sectionList) {
			try {
				list.addAll(item.getPodSourceList());
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return list;
	}	
}
