/*
 * Defines the SysNotes schema. onCreate builds it on the first open of the file, and onUpgrade
 * drops and rebuilds it, losing all stored notifications, when the stored version is lower than
 * DB_VERSION.
 */
package com.torlerel.android.comp.sysnotifications;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * Opens sysnotifications.db: table SysNotes. State 1 received, 2 read; UID (MD5 of EventTime, Title and Content) is unique, so a notification received twice is stored once.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

	private static final String DB_NAME = "sysnotifications.db";
	private static final int DB_VERSION = 1;

	private static final String TAG = "SysNotesDB";

	public DatabaseHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		String q = "";
		q += "CREATE TABLE SysNotes (";
		q += "ID INTEGER PRIMARY KEY";
		q += ",Type INTEGER";
		q += ",State INTEGER";
		q += ",Level TEXT";
		q += ",Title TEXT";
		q += ",Content TEXT";
		q += ",EventTime INTEGER";
		q += ",CreationTime INTEGER";
		q += ",ModificationTime INTEGER";
		// The UNIQUE constraint is what enforces storing once: a second insert with the same UID
		// violates it.
		q += ",UID TEXT UNIQUE";
		q += ");";
		db.execSQL(q);

		// Speeds up queries that sort or filter notifications by CreationTime.
		db.execSQL("CREATE INDEX IF NOT EXISTS CreationTimeIdx ON SysNotes (CreationTime);");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.w(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion);
		// The drop is needed because CREATE TABLE SysNotes has no IF NOT EXISTS and would fail on
		// an existing table.
		db.execSQL("DROP TABLE IF EXISTS SysNotes");
		onCreate(db);
	}
}
