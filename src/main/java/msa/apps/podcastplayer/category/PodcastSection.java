/*
 * A titled, ordered list of PodcastSource items held by a category. Items are appended, removed by
 * index or by object, searched by title and sorted by title through PodcastSource.compareTo.
 * toXMLString writes the section in the same podcastSection form that the SAX handler reads.
 */
package msa.apps.podcastplayer.category;

import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;

public class PodcastSection {
	private static final String TAG = "PodcastSection";
	private String sectionTitle;
	private ArrayList<PodcastSource> itemList;

	public PodcastSection() {
		itemList = new ArrayList<PodcastSource>();
	}

	public PodcastSection(PodcastSection section) {
		// The list is shared, not copied, so a change through either section shows in both.
		itemList = section.getPodSourceList();
		sectionTitle = section.getSectionTitle();
	}

	public String toXMLString() {
		StringBuilder sb = new StringBuilder();
		sb.append("<podcastSection sectionTitle=\"");
		// The title is XML-escaped: "News & Talk" becomes "News &amp; Talk".
		sb.append(TextUtils.htmlEncode(sectionTitle));
		sb.append("\">\n");

		for (PodcastSource pod : itemList) {
			sb.append(pod.toXMLString());
			sb.append("\n");
		}
		sb.append("</podcastSection>");
		return sb.toString();
	}

	/**
	 * Returns the live list. Callers that add to or remove from it change this section.
	 */
	public ArrayList<PodcastSource> getPodSourceList() {
		return itemList;
	}
	/**
	 * Set section title
	 */
	public void setSectionTitle(String title) {
		sectionTitle = title;
	}

	public String getSectionTitle() {
		return sectionTitle;
	}

	/**
	 * append item to the end of the list
	 */
	public void AddItem(PodcastSource item) {
		itemList.add(item);
	}

	/**
	 * Append a list to the end of the list.
	 */
	public void AddItem(ArrayList<PodcastSource> list) {
		if( list != null && list.size() > 0){
			itemList.addAll(list);
		}
	}
	
	/**
	 * Get item at given index
	 */
	public PodcastSource getItemAtIndex(int i) {
		return itemList.get(i);
	}

	/**
	 * Remove all elements from list
	 */
	public void ClearSection() {
		itemList.clear();
	}

	/**
	 * The match is a case-insensitive substring, so "news" matches "Morning News". The method
	 * returns null, not an empty list, when nothing matches. A null title throws, and the catch
	 * returns the matches found so far.
	 */
	public ArrayList<PodcastSource> searchPodcastTitle(String searchText) {

		ArrayList<PodcastSource> result = null;
		String title;
		try {
			String s = searchText.toLowerCase();
			for (int i = 0; i < itemList.size(); i++) {
				title = itemList.get(i).getTitle();
				if (title.toLowerCase().contains(s)) {
					if (result == null) {
						result = new ArrayList<PodcastSource>();
					}
					// Each match is a copy made by the PodcastSource copy constructor, which keeps
					// only the five text fields.
					result.add(new PodcastSource(itemList.get(i)));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	public void printlist() {
		Log.i(TAG, "print board section title" + this.sectionTitle);

		String tit = null;
		for (int i1 = 0; i1 < this.itemList.size(); i1++) {
			tit = this.itemList.get(i1).getTitle();
			Log.i(TAG, "print board list item" + tit);
		}
	}

	public PodcastSource removeItem(int item) {
		// An out-of-range index throws here and is not caught.
		PodcastSource podSource = itemList.get(item);
		itemList.remove(item);
		return podSource;
	}
	
	public void removeItem(PodcastSource item) {
		try {
			// Removes the first element that List.remove(Object) finds equal to item.
			itemList.remove(item);	
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public int getCount() {
		return itemList == null ? 0 : itemList.size();
	}

	public void sort() {
		// The sort is stable. Items whose comparison fails count as equal, so they keep their
		// relative order.
		Collections.sort(itemList);
	}	
}
