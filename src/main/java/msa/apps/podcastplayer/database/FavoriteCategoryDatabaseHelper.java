/*
 * Keeps the favourite sources in one table; initFavoriteCategoryDatabaseHelper must run before the
 * other methods, which all use dbHelper. Adding replaces any row with the same url id and network,
 * deleting removes by that pair, and the full list comes back in _id order.
 */
package msa.apps.podcastplayer.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import msa.apps.podcastplayer.category.PodcastSource;

/**
 * Stores the favourite sources. One source is one row by url id and network, compared without
 * case, as PodcastCategoryManager matches them.
 */
public enum FavoriteCategoryDatabaseHelper {
	INSTANCE;

	private static final String TABLE = "favorite";
	private static final String[] COLUMNS = { "_id", "genres", "network", "title", "url_id", "xml_url" };
	private TableOpenHelper dbHelper;

	public synchronized void initFavoriteCategoryDatabaseHelper(Context context) {
		if (dbHelper == null) {
			dbHelper = new TableOpenHelper(context, "favorite.db", "CREATE TABLE " + TABLE
					+ " (_id INTEGER PRIMARY KEY AUTOINCREMENT, genres TEXT, network TEXT COLLATE NOCASE,"
					+ " title TEXT, url_id TEXT COLLATE NOCASE, xml_url TEXT, UNIQUE (url_id, network))");
		}
	}

	public void addPodsourceItem(PodcastSource item) {
		ContentValues values = new ContentValues();
		values.put("genres", item.getGenres());
		values.put("network", item.getNetwork());
		values.put("title", item.getTitle());
		values.put("url_id", item.getUrlId());
		values.put("xml_url", item.getXmlUrl());
		// CONFLICT_REPLACE deletes the clashing row and inserts a new one, so a re-added source
		// gets a fresh _id and moves to the end of getAllPodsourceItems.
		dbHelper.getWritableDatabase().insertWithOnConflict(TABLE, null, values,
				SQLiteDatabase.CONFLICT_REPLACE);
	}

	public void deletePodsourceItem(PodcastSource item) {
		dbHelper.getWritableDatabase().delete(TABLE, "url_id = ? AND network = ?",
				new String[] { item.getUrlId(), item.getNetwork() });
	}

	public List<PodcastSource> getAllPodsourceItems() {
		ArrayList<PodcastSource> list = new ArrayList<PodcastSource>();
		// With AUTOINCREMENT, _id order is the order rows were inserted.
		Cursor c = dbHelper.getReadableDatabase().query(TABLE, COLUMNS, null, null, null, null, "_id");
		try {
			while (c.moveToNext()) {
				// Indices follow COLUMNS: genres, network, title, url_id and xml_url go to the
				// constructor in that order, and _id at 0 is set afterwards.
				PodcastSource source = new PodcastSource(c.getString(1), c.getString(2),
						c.getString(3), c.getString(4), c.getString(5));
				source.setID(c.getInt(0));
				list.add(source);
			}
		} finally {
			c.close();
		}
		return list;
	}
}
