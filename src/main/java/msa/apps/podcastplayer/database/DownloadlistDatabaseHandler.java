/*
 * Holds one TableOpenHelper, created by initDownloadlistDatabaseHandler, which must run before any
 * other method since all of them use dbHelper. The table reuses the episode columns of
 * PodcastPlaylistDatabaseHelper and adds three download columns; writing builds on that helper's
 * toValues and reading on its readItem, so its column order fixes the indices used here. Inserts
 * ignore a GUID already present, updates and deletes match by GUID, and the full list comes back
 * in one of two orders.
 */
package msa.apps.podcastplayer.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import msa.apps.podcastplayer.downloadlist.DownloadlistItem;
import msa.apps.podcastplayer.downloadlist.ShowDownloadListType;
import msa.apps.podcastplayer.playlist.PodcastPlaylistItem;

/**
 * Stores the download list: an episode with its download id, progress and date, one row per
 * GUID.
 */
public enum DownloadlistDatabaseHandler {
	INSTANCE;

	private static final String TABLE = "downloads";
	/**
	 * The shared episode columns followed by download_id, progress and download_date; with the ten
	 * shared columns the extras sit at indices 10, 11 and 12, which is what n, n + 1 and n + 2
	 * pick in getAllDownloadlistItems.
	 */
	private static final String[] COLUMNS;
	static {
		String[] extra = { "download_id", "progress", "download_date" };
		COLUMNS = new String[PodcastPlaylistDatabaseHelper.COLUMNS.length + extra.length];
		System.arraycopy(PodcastPlaylistDatabaseHelper.COLUMNS, 0, COLUMNS, 0,
				PodcastPlaylistDatabaseHelper.COLUMNS.length);
		System.arraycopy(extra, 0, COLUMNS, PodcastPlaylistDatabaseHelper.COLUMNS.length, extra.length);
	}
	private TableOpenHelper dbHelper;

	public synchronized void initDownloadlistDatabaseHandler(Context context) {
		// Only the first call creates the helper; synchronized keeps two threads from both seeing
		// null, and later calls with another context are ignored.
		if (dbHelper == null) {
			dbHelper = new TableOpenHelper(context, "downloadlist.db", "CREATE TABLE " + TABLE + " ("
					+ PodcastPlaylistDatabaseHelper.ITEM_COLUMNS
					+ ", download_id INTEGER, progress INTEGER, download_date INTEGER, PRIMARY KEY (guid))");
		}
	}

	private static ContentValues toValues(DownloadlistItem item) {
		// The shared episode values, including guid, the primary key, plus the three download
		// values.
		ContentValues values = PodcastPlaylistDatabaseHelper.toValues(item);
		values.put("download_id", item.getDownloadId());
		values.put("progress", item.getDownloadProgress());
		values.put("download_date", item.getDownloadDate());
		return values;
	}

	/** An item whose GUID is already stored leaves the stored row as it is. */
	public void addDownloadlistItem(DownloadlistItem item) {
		dbHelper.getWritableDatabase().insertWithOnConflict(TABLE, null, toValues(item),
				SQLiteDatabase.CONFLICT_IGNORE);
	}

	/** The items must be DownloadlistItems. */
	public void addDownloadlistItem(ArrayList<PodcastPlaylistItem> list) {
		for (PodcastPlaylistItem item : list) {
			// The cast throws ClassCastException on an item that is not a DownloadlistItem, after
			// the earlier items of the list were already added.
			addDownloadlistItem((DownloadlistItem) item);
		}
	}

	public void updateDownloadlistItem(DownloadlistItem item) {
		// Writes every column, not only progress, so the item must carry all its fields; a GUID
		// with no row changes nothing.
		dbHelper.getWritableDatabase().update(TABLE, toValues(item), "guid = ?",
				new String[] { item.getGUID() });
	}

	public void deleteDownloadlistItem(DownloadlistItem item) {
		dbHelper.getWritableDatabase().delete(TABLE, "guid = ?", new String[] { item.getGUID() });
	}

	/** Newest download date first, or grouped by show name, in the order the list shows them. */
	public ArrayList<DownloadlistItem> getAllDownloadlistItems(ShowDownloadListType showType) {
		// Any value other than DLIST_BY_SHOW, null included, falls back to newest download date
		// first, with title breaking ties.
		String orderBy = showType == ShowDownloadListType.DLIST_BY_SHOW ? "show_name, title"
				: "download_date DESC, title";
		ArrayList<DownloadlistItem> list = new ArrayList<DownloadlistItem>();
		Cursor c = dbHelper.getReadableDatabase().query(TABLE, COLUMNS, null, null, null, null, orderBy);
		try {
			while (c.moveToNext()) {
				DownloadlistItem item = PodcastPlaylistDatabaseHelper.readItem(c, new DownloadlistItem());
				// readItem has filled the item from indices 0 to n - 1; the download columns
				// follow at n.
				int n = PodcastPlaylistDatabaseHelper.COLUMNS.length;
				item.setDownloadId(c.getLong(n));
				item.setDownloadProgress(c.getInt(n + 1));
				item.setDownloadDate(c.getInt(n + 2));
				list.add(item);
			}
		} finally {
			c.close();
		}
		return list;
	}
}
