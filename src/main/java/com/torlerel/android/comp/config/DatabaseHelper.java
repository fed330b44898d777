/*
 * Creates and opens the local SQLite database of configuration values. Values are stored as text
 * with a type code, and creation and last modification times are kept per row.
 */
package com.torlerel.android.comp.config;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * Opens config.db: table Config, one row per category and name; DataType 1 long, 2 float,
 * 3 string, 4 FvData XML (the value is stored as text).
 */
public class DatabaseHelper extends SQLiteOpenHelper {

	private static final String DB_NAME = "config.db";
	private static final int DB_VERSION = 1;

	private static final String TAG = "ConfigDB";

	public DatabaseHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		String q = "";
		q += "CREATE TABLE Config (";
		q += "ID INTEGER PRIMARY KEY";
		q += ",Category TEXT";
		q += ",Name TEXT";
		q += ",Value TEXT";
		q += ",DataType INTEGER";
		q += ",CreationTime INTEGER";
		q += ",LastModificationTime INTEGER";
		q += ");";
		db.execSQL(q);

		// The index speeds lookups by category and name but is not UNIQUE, so the schema itself
		// allows more than one row for the same pair.
		db.execSQL("CREATE INDEX IF NOT EXISTS CategoryNameIdx ON Config (Category, Name);");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Only logs the change; the table and its rows stay as they are across a version change.
		Log.w(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion);
	}
}
