/*
 * Wraps SQLiteOpenHelper for the single-table stores: the database file is opened on the first
 * getReadableDatabase or getWritableDatabase call, and for a new file onCreate runs the stored
 * create statement once.
 */
package msa.apps.podcastplayer.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens a database file that holds one table, created by the given statement on first use.
 */
class TableOpenHelper extends SQLiteOpenHelper {
	private static final int DATABASE_VERSION = 1;
	private final String createTableSql;

	TableOpenHelper(Context context, String databaseName, String createTableSql) {
		// The application context keeps the helper, held by long-lived singletons, from holding an
		// activity alive.
		super(context.getApplicationContext(), databaseName, null, DATABASE_VERSION);
		this.createTableSql = createTableSql;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(createTableSql);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
