/*
 * Maps each name to one integer position in a single table; initPlayStateDatabaseHelper must run
 * before the other methods. addItem and updateItem share insert and differ only in how a clash on
 * the name is handled, and getItem can seed a zero row for a name it has not seen.
 */
package msa.apps.podcastplayer.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Stores the last play position in milliseconds of each episode, by its name (the GUID).
 */
public enum PlayStateDatabaseHelper {
	INSTANCE;

	private static final String TABLE = "playstate";
	private TableOpenHelper dbHelper;

	public synchronized void initPlayStateDatabaseHelper(Context context) {
		if (dbHelper == null) {
			dbHelper = new TableOpenHelper(context, "playstate.db", "CREATE TABLE " + TABLE
					+ " (name TEXT PRIMARY KEY, state INTEGER NOT NULL)");
		}
	}

	/** Adds a row for the name; a name that has one keeps it. */
	public void addItem(String name, int state) {
		insert(name, state, SQLiteDatabase.CONFLICT_IGNORE);
	}

	/** Stores the position whether or not the name has a row yet. */
	public void updateItem(String name, int state) {
		insert(name, state, SQLiteDatabase.CONFLICT_REPLACE);
	}

	/**
	 * name is the primary key, so each name has at most one row and the conflict algorithm decides
	 * what a second insert does.
	 */
	private void insert(String name, int state, int conflictAlgorithm) {
		ContentValues values = new ContentValues();
		values.put("name", name);
		values.put("state", state);
		dbHelper.getWritableDatabase().insertWithOnConflict(TABLE, null, values, conflictAlgorithm);
	}

	public void deleteItem(String name) {
		dbHelper.getWritableDatabase().delete(TABLE, "name = ?", new String[] { name });
	}

	/** 0 when the name has no row; with createIfNotExist a row holding 0 is created. */
	public int getItem(String name, boolean createIfNotExist) {
		// Reads only the state column of the row whose name matches.
		Cursor c = dbHelper.getReadableDatabase().query(TABLE, new String[] { "state" },
				"name = ?", new String[] { name }, null, null, null);
		try {
			if (c.moveToFirst()) {
				return c.getInt(0);
			}
		} finally {
			c.close();
		}
		// The cursor is already closed before the insert. A missing name gives 0 either way, the
		// same as a stored 0, so callers cannot tell the two apart.
		if (createIfNotExist) {
			addItem(name, 0);
		}
		return 0;
	}
}
