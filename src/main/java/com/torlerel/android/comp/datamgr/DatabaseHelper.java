/*
 * Creates the signal table on the first open, and drops and recreates it, empty, when the stored
 * schema version is lower than DATABASE_VERSION.
 */
package com.torlerel.android.comp.datamgr;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/** The database of DbPersistencyProvider: one row per persisted signal. */
class DatabaseHelper extends SQLiteOpenHelper {
	/**
	 * Raising this value makes SQLiteOpenHelper call onUpgrade, which discards every persisted
	 * signal.
	 */
	private static final int DATABASE_VERSION = 1;

	DatabaseHelper(Context context, String dbName) {
		super(context, dbName, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// name is the primary key, so each signal name has at most one row.
		db.execSQL("CREATE TABLE signal (name TEXT PRIMARY KEY, timestamp INTEGER, status TEXT, "
				+ "cycle_time INTEGER, note TEXT, value TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS signal");
		onCreate(db);
	}
}
