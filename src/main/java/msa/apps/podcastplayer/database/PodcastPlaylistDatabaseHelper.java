/*
 * Owns the feed item table and also the column list and row mapping that
 * DownloadlistDatabaseHandler reuses: ITEM_COLUMNS for the create statement, COLUMNS for queries,
 * toValues for writes and readItem for reads, all in one order. saveItems merges a fetch into the
 * table inside one transaction, getItems reads one show filtered and newest first, and updateItem
 * writes only the two user flags. initPodcastPlaylistDatabaseHelper must run before any of them.
 */
package msa.apps.podcastplayer.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import msa.apps.podcastplayer.playlist.PodcastPlaylistItem;
import msa.apps.podcastplayer.playlist.RSSItemType;
import msa.apps.podcastplayer.playlist.ShowPlaylist;

/**
 * Stores feed items per source; an item is one row by its show name (the source key) and GUID.
 * Rows are numbered as they are first stored, so the newest item has the highest number.
 */
public enum PodcastPlaylistDatabaseHelper {
	INSTANCE;

	private static final String TABLE = "playlist";
	/** The episode columns, shared with the download list table. */
	static final String ITEM_COLUMNS = "guid TEXT, title TEXT, description TEXT, pub_date TEXT,"
			+ " link TEXT, duration TEXT, item_type INTEGER, read INTEGER, favorite INTEGER, show_name TEXT";
	/**
	 * Same names in the same order as ITEM_COLUMNS; readItem reads by position, so COLUMNS,
	 * readItem and toValues must change together, and the download list reads its own columns
	 * right after these.
	 */
	static final String[] COLUMNS = { "guid", "title", "description", "pub_date", "link", "duration",
			"item_type", "read", "favorite", "show_name" };
	private TableOpenHelper dbHelper;

	public synchronized void initPodcastPlaylistDatabaseHelper(Context context) {
		if (dbHelper == null) {
			dbHelper = new TableOpenHelper(context, "playlist.db", "CREATE TABLE " + TABLE
					+ " (_id INTEGER PRIMARY KEY AUTOINCREMENT, " + ITEM_COLUMNS + ", UNIQUE (show_name, guid))");
		}
	}

	static ContentValues toValues(PodcastPlaylistItem item) {
		ContentValues values = new ContentValues();
		values.put("guid", item.getGUID());
		values.put("title", item.getTitle());
		values.put("description", item.getDescription());
		values.put("pub_date", item.getPubDate());
		values.put("link", item.getLink());
		values.put("duration", item.getDuration());
		// The item type is stored as its int value and turned back by getRSSItemTypeFromValue; the
		// two flags go in as 1 or 0 and readItem treats any non-zero value as true.
		values.put("item_type", item.getRSSItemType().getValue());
		values.put("read", item.getRead() ? 1 : 0);
		values.put("favorite", item.isFavorite() ? 1 : 0);
		values.put("show_name", item.getShowName());
		return values;
	}

	/** Fills the item from a row read with COLUMNS first. */
	static <T extends PodcastPlaylistItem> T readItem(Cursor c, T item) {
		item.setGUID(c.getString(0));
		item.setTitle(c.getString(1));
		item.setDescription(c.getString(2));
		item.setPubDate(c.getString(3));
		item.setLink(c.getString(4));
		item.setDuration(c.getString(5));
		item.setRSSItemType(RSSItemType.getRSSItemTypeFromValue(c.getInt(6)));
		item.setRead(c.getInt(7) != 0);
		item.setFavorite(c.getInt(8) != 0);
		item.setShowName(c.getString(9));
		return item;
	}

	/**
	 * Stores the items of a fetch for the show, oldest first. An item already stored keeps its
	 * row and its read and favourite flags; the rest of it is refreshed.
	 */
	public void saveItems(String showName, List<PodcastPlaylistItem> items) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.beginTransaction();
		try {
			for (PodcastPlaylistItem item : items) {
				// The show name is also written into the caller's item, so the items leave this
				// method keyed as they are stored.
				item.setShowName(showName);
				ContentValues values = toValues(item);
				// An update without read and favorite leaves those flags as the user set them.
				values.remove("read");
				values.remove("favorite");
				String[] key = { showName, item.getGUID() };
				// update returns the number of rows changed, so 0 means the item is new and it is
				// inserted with all columns, flags included.
				if (db.update(TABLE, values, "show_name = ? AND guid = ?", key) == 0) {
					db.insert(TABLE, null, toValues(item));
				}
			}
			// If any step throws, this is skipped and endTransaction rolls back every item of the
			// call.
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/** The show's items that the filter selects, newest first. */
	public ArrayList<PodcastPlaylistItem> getItems(String showName, ShowPlaylist showPlaylist) {
		String selection = "show_name = ?";
		// Any other value, such as PLAYLIST_ALL, adds no filter.
		if (showPlaylist == ShowPlaylist.PLAYLIST_NEW) {
			selection += " AND read = 0";
		} else if (showPlaylist == ShowPlaylist.PLAYLIST_FAVORITE) {
			selection += " AND favorite = 1";
		}
		ArrayList<PodcastPlaylistItem> list = new ArrayList<PodcastPlaylistItem>();
		Cursor c = dbHelper.getReadableDatabase().query(TABLE, COLUMNS, selection,
				new String[] { showName }, null, null, "_id DESC");
		try {
			while (c.moveToNext()) {
				list.add(readItem(c, new PodcastPlaylistItem()));
			}
		} finally {
			c.close();
		}
		return list;
	}

	public void updateItem(PodcastPlaylistItem item) {
		ContentValues values = new ContentValues();
		values.put("read", item.getRead() ? 1 : 0);
		values.put("favorite", item.isFavorite() ? 1 : 0);
		// Only the two flags are written, to the row found by show name and GUID; a pair with no
		// row changes nothing.
		dbHelper.getWritableDatabase().update(TABLE, values, "show_name = ? AND guid = ?",
				new String[] { item.getShowName(), item.getGUID() });
	}

	public void deleteItem(PodcastPlaylistItem item) {
		dbHelper.getWritableDatabase().delete(TABLE, "show_name = ? AND guid = ?",
				new String[] { item.getShowName(), item.getGUID() });
	}
}
