/*
 * Creates and opens the local SQLite database of received alarms. One table holds each alarm's
 * type, state, asset, content, document context and timestamps. An index on creation time supports
 * time-based queries.
 */
package com.torlerel.android.comp.alarmmgr;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * Opens alarms.db: table Alarm. State 1 received, 2 read, 3 ack sent; UID (MD5 of DocContext and Content) is unique, so an alarm received twice is stored once.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

	private static final String DB_NAME = "alarms.db";
	private static final int DB_VERSION = 1;

	private static final String TAG = "AlarmsDB";

	public DatabaseHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		String q = "";
		q += "CREATE TABLE Alarm (";
		q += "ID INTEGER PRIMARY KEY";
		q += ",Type INTEGER";
		q += ",State INTEGER";
		q += ",CreationTime INTEGER";
		q += ",ModificationTime INTEGER";
		q += ",Asset TEXT";
		q += ",Content TEXT";
		q += ",EventTime INTEGER";
		q += ",DocContext TEXT";
		// UNIQUE makes the database refuse a second row with the same UID; what a duplicate insert
		// then does depends on the conflict handling of the insert call.
		q += ",UID TEXT UNIQUE";
		q += ");";
		db.execSQL(q);

		// IF NOT EXISTS lets this statement run again after the table is recreated in onUpgrade.
		db.execSQL("CREATE INDEX IF NOT EXISTS CreationTimeIdx ON Alarm (CreationTime);");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.w(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion);
		// An upgrade drops every stored alarm, and the index with it, then recreates both empty.
		db.execSQL("DROP TABLE IF EXISTS Alarm");
		onCreate(db);
	}
}
