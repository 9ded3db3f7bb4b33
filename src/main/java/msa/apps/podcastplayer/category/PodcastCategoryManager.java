/*
 * Holds two category trees in static fields, so every instance shares them. The main tree is read
 * from an assets XML file with a SAX handler. The favorites tree is loaded through the database
 * helper and kept as three sections, indexed by PlaySourceType value: PODCAST 0, RADIO 1 and NEWS
 * 2. Until loadPodcastCategory runs, both trees are empty; it replaces the main tree only when
 * parsing succeeds, then rebuilds favorites. Adding or removing a favorite changes the in-memory
 * tree at once and writes to the database on a new background thread, so the two stores can
 * briefly differ.
 */
package msa.apps.podcastplayer.category;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import msa.apps.podcastplayer.database.FavoriteCategoryDatabaseHelper;

public class PodcastCategoryManager {
	private String mainPodcastFileName;
	private Context context;
	/**
	 * Replaced as a whole by loadPodcastCategory. Because it is static, a new manager instance
	 * sees the tree loaded by an earlier one.
	 */
	protected static PodcastCategory podcastCategory = new PodcastCategory();
	/**
	 * Its section positions must match PlaySourceType values, because adds and removes use an
	 * item's type value as the section index.
	 */
	private static PodcastCategory podcastFavoriteCategory = new PodcastCategory();

	public PodcastCategoryManager(Context context, String mainPodcastFileName) {
		this.context = context;
		this.mainPodcastFileName = mainPodcastFileName;
		// The helper is initialized here so that it is ready before loadFavoriteCategory reads
		// from it.
		FavoriteCategoryDatabaseHelper.INSTANCE.initFavoriteCategoryDatabaseHelper(context);
	}
	
	public void setMainPodcastFileName(String mainPodcastFileName) {
		this.mainPodcastFileName = mainPodcastFileName;
	}
	
	public int getSectionCount() {
		return podcastCategory.getSectionCount();
	}
	
	// two items match if url id and network are equal, ignoring case
	private static boolean isFavoriteEqual(PodcastSource item1, PodcastSource item2) {
		// If item1 has a null url id or network, this throws. isFavorite then stops and returns
		// false, and addFavPodcastItem returns without adding.
		if (item1.getUrlId().equalsIgnoreCase(item2.getUrlId()) && item1.getNetwork().equalsIgnoreCase(item2.getNetwork())) {
				return true;
		}
		return false;
	}
	
	/**
	 * A linear scan over a flattened copy of all favorite sources. Any exception ends the scan
	 * with false.
	 */
	public static boolean isFavorite(PodcastSource item) {
		try {
			ArrayList<PodcastSource> favoriteList = podcastFavoriteCategory.getAllPodSources();
			Iterator<PodcastSource> iterator = favoriteList.iterator();
			PodcastSource p;
			while (iterator.hasNext()) {
				p = iterator.next();	
				if (isFavoriteEqual(p, item)) {
					return true;
				}				
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return false;
	}
	
	public ArrayList<PodcastSource> searchPodcastTitle(String searchText) {
		return podcastCategory.searchPodcastTitle(searchText);
	}
	
	public PodcastCategory getPodCategory(ShowCategoryType showCategoryType) {
		// Any type other than CATEGORY_FAVORITE gets the main tree, so CATEGORY_RADIO returns the
		// same object as CATEGORY_POD.
		return (showCategoryType == ShowCategoryType.CATEGORY_FAVORITE) ? podcastFavoriteCategory : podcastCategory;
	}
	
	/**
	 * Read podcast sources from file.
	 */
	public void loadPodcastCategory() {
		// readfromAssetsXML returns null on failure, and the current category is then kept.
		PodcastCategory category = readfromAssetsXML();
		if (category != null) {
			podcastCategory = category;
		}
		// Favorites are reloaded even when the asset read failed.
		loadFavoriteCategory();
	}
	
	protected void loadFavoriteCategory() {
		try {
			loadFavoriteFromDatabase();
			int num = podcastFavoriteCategory.getSectionCount();
			// A count of zero occurs when the database gave nothing and no earlier load built
			// sections. The three empty sections are created so that later index-based adds have a
			// target.
			if( num == 0){
				createEmptyFavorityPodcastCategory();
			}
			else {
				// sort all
				for( int i = 0; i < num; i++){
					// Puts each section in title order, as defined by PodcastSource.compareTo.
					podcastFavoriteCategory.getSectionAtIndex(i).sort();
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public void addFavPodcastItem(final PodcastSource item) {
		if (item != null) {
			// check if item is already in the list
			do {
				try {
					ArrayList<PodcastSource> favoriteList = podcastFavoriteCategory.getAllPodSources();
					Iterator<PodcastSource> iterator = favoriteList.iterator();
					PodcastSource p;
					while (iterator.hasNext()) {
						p = iterator.next();	
						if (isFavoriteEqual(p, item)) {
							return;
						}				
					}
					// A genres string containing {city= gives RADIO, so the item goes to section
					// 1. An index past the section count throws, and the catch below skips both
					// the add and the write.
					int sectionIdx = item.getPlaySourceType().getValue();
					podcastFavoriteCategory.addPodcastSourceItem(sectionIdx, item);
					// The section is re-sorted after the append so that it stays in title order.
					podcastFavoriteCategory.getSectionAtIndex(sectionIdx).sort();
					break;
				} catch (Exception ex) {
					ex.printStackTrace();
					// Not added in memory, so not stored either.
					return;
				}
			} while(false);

			// add to database
			new Thread() {
				@Override
				public void run() {
					try {
						FavoriteCategoryDatabaseHelper.INSTANCE.addPodsourceItem(item);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}.start();
		}
	}

	public void removeFavPodcastItem(PodcastSource sourceItem) {
		try {
			ArrayList<PodcastSource> favoriteList = podcastFavoriteCategory.getAllPodSources();
			// The loop runs over a fresh list built by getAllPodSources, so removing from the
			// section does not disturb the iteration. The break stops after the first match.
			for (final PodcastSource p : favoriteList) {
				// Matches by url id only, ignoring network. The removal uses the match's own play
				// type as the section index.
				if (p.getUrlId().equalsIgnoreCase(sourceItem.getUrlId())) {
					// The object passed is p, the one held in the section, rather than sourceItem.
					podcastFavoriteCategory.removePodcastSourceItem(p.getPlaySourceType().getValue(), p);
					new Thread() {
						@Override
						public void run() {
							try {
								FavoriteCategoryDatabaseHelper.INSTANCE.deletePodsourceItem(p);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}.start();
					break;
				}				
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * The order of the sections matters: Pod, Radio and News become indexes 0, 1 and 2, which are
	 * the values of PODCAST, RADIO and NEWS.
	 */
	private void createEmptyFavorityPodcastCategory() {
		podcastFavoriteCategory.clear();
		// first section
		PodcastSection favoriteSection = new PodcastSection();
		favoriteSection.setSectionTitle("Pod");
		podcastFavoriteCategory.AddSection(favoriteSection);
		
		// second section
		PodcastSection favoriteSection1 = new PodcastSection();
		favoriteSection1.setSectionTitle("Radio");
		podcastFavoriteCategory.AddSection(favoriteSection1);
		
		// 3rd section
		PodcastSection favoriteSection2 = new PodcastSection();
		favoriteSection2.setSectionTitle("News");
		podcastFavoriteCategory.AddSection(favoriteSection2);
	
	}
	
	private boolean loadFavoriteFromDatabase() {
		ArrayList<PodcastSource> items = null;
		try {
			// The cast is unchecked. If the call throws, the error is printed and items stays
			// null.
			items = (ArrayList<PodcastSource>) FavoriteCategoryDatabaseHelper.INSTANCE.getAllPodsourceItems();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// On a null or empty result, the favorites tree is left as it was.
		if (items == null || items.size() == 0) {
			return false;
		}
		
		// The tree is rebuilt from scratch so that a reload does not duplicate items. Sorting is
		// left to loadFavoriteCategory.
		createEmptyFavorityPodcastCategory();

		for (PodcastSource source : items) {
			PlaySourceType type = source.getPlaySourceType();
			podcastFavoriteCategory.addPodcastSourceItem(type.getValue(), source);
		}
		return true;
	}
	
	/**
	 * Read the podcast category from the assets file, or null on failure
	 */
	private PodcastCategory readfromAssetsXML() {
		PodcastCategory category = null;
		// With no file name set, there is nothing to open, and null tells the caller to keep its
		// current tree.
		if (mainPodcastFileName == null) {
			return category;
		}
		InputStream is = null;
		try {
			is = context.getResources().getAssets().open(mainPodcastFileName);
			category = parseXMLSAX(is);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// The stream is closed whether parsing succeeded or failed.
			try {
				if (is != null) {
					is.close();
				}
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}

		return category;
	}
	

	/**
	 * Use SAX to read XML document
	 */
	private PodcastCategory parseXMLSAX(InputStream is) {
		PodcastCategory podcastCategory = null;
		SAXParserFactory factory = SAXParserFactory.newInstance();
		try {
			SAXParser saxParser = factory.newSAXParser();
			PodcastCategorySAXParser handler = new PodcastCategorySAXParser();
			saxParser.parse(is, handler);
			podcastCategory = handler.getPodcastCategory();
		} catch (Throwable err) {
			err.printStackTrace();
		}
		return podcastCategory;
	}

	
}
