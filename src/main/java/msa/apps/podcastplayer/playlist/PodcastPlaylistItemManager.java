/*
 * Each instance makes sure the playlist database is set up; loadPodcastPlaylist then decides from
 * the method whether to fetch, parses the feed with PodcastPlaylistItemSAXParser, merges the
 * parsed items into the database and always answers from the database. The feed description and
 * image url of the last successful fetch are kept for the getters; both are reset at the start of
 * each load, so they are null after a load that did not fetch or whose fetch failed.
 */
package msa.apps.podcastplayer.playlist;

import android.content.Context;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import javax.xml.parsers.SAXParserFactory;

import msa.apps.podcastplayer.category.PlaySourceType;
import msa.apps.podcastplayer.database.PodcastPlaylistDatabaseHelper;
import msa.apps.podcastplayer.helper.AppSettingHelper;

/**
 * Loads the items of a source from its feed and keeps them in the database, under the key
 * shortId + ".xml", which is also their show name.
 */
public class PodcastPlaylistItemManager {

	public enum LoadPlaylistMethod {
		LOAD_ALL, LOAD_DATABASE, LOAD_WEB, LOAD_DOWNLOAD
	}

	private String rssDescription;
	private String rssImgUrl;

	public PodcastPlaylistItemManager(Context context) {
		PodcastPlaylistDatabaseHelper.INSTANCE.initPodcastPlaylistDatabaseHelper(context);
	}

	/**
	 * LOAD_WEB fetches the feed and stores its items; LOAD_DATABASE reads only what is stored;
	 * LOAD_ALL fetches too when loadOnline is set or nothing is stored yet. A failed fetch is
	 * printed and leaves the stored items. Returns the stored items the filter selects, newest
	 * first.
	 */
	public synchronized ArrayList<PodcastPlaylistItem> loadPodcastPlaylist(String shortId, String xmlUrl,
			LoadPlaylistMethod method, boolean loadOnline, ShowPlaylist showPlaylist, PlaySourceType sourceType) {
		// A shortId of abc gives the key abc.xml, used both as the show name stored on each item
		// and to read them back.
		String key = shortId + ".xml";
		rssDescription = null;
		rssImgUrl = null;
		// LOAD_DOWNLOAD, like LOAD_DATABASE, never fetches.
		boolean fetch = method == LoadPlaylistMethod.LOAD_WEB;
		if (method == LoadPlaylistMethod.LOAD_ALL) {
			// The emptiness check reads all stored items regardless of the caller's filter, so a
			// show whose items are all read still counts as stored.
			fetch = loadOnline || loadFromDatabase(ShowPlaylist.PLAYLIST_ALL, key).isEmpty();
		}
		if (fetch) {
			try {
				PodcastPlaylistItemSAXParser handler = new PodcastPlaylistItemSAXParser(0, 0, sourceType);
				HttpURLConnection connection = (HttpURLConnection) new URL(xmlUrl).openConnection();
				// The timeout from the settings applies both to connecting and to each read.
				connection.setConnectTimeout(AppSettingHelper.getTimeout());
				connection.setReadTimeout(AppSettingHelper.getTimeout());
				InputStream is = connection.getInputStream();
				try {
					SAXParserFactory.newInstance().newSAXParser().parse(is, handler);
				} finally {
					is.close();
				}
				// Saving happens only after the whole feed parsed, so a feed that fails partway
				// stores none of its items.
				PodcastPlaylistDatabaseHelper.INSTANCE.saveItems(key, handler.getParsedData());
				rssDescription = handler.getRSSDescription();
				rssImgUrl = handler.getRssImageUrl();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		// The method is synchronized, so two loads on one instance do not interleave and the rss
		// fields belong to the last one.
		return loadFromDatabase(showPlaylist, key);
	}

	public String getRssDescrition() {
		return rssDescription;
	}

	public String getRssImgUrl() {
		return rssImgUrl;
	}

	public ArrayList<PodcastPlaylistItem> loadFromDatabase(ShowPlaylist showPlaylist, String key) {
		return PodcastPlaylistDatabaseHelper.INSTANCE.getItems(key, showPlaylist);
	}

	/** Stores the read and favourite flags of the item. */
	public void updateDatabase(PodcastPlaylistItem item) {
		PodcastPlaylistDatabaseHelper.INSTANCE.updateItem(item);
	}

	public void removeFromDatabase(PodcastPlaylistItem item) {
		PodcastPlaylistDatabaseHelper.INSTANCE.deleteItem(item);
	}

	public void removeFromDatabase(ArrayList<PodcastPlaylistItem> list) {
		for (PodcastPlaylistItem item : list) {
			removeFromDatabase(item);
		}
	}
}
