/*
 * Creates and opens the local SQLite database that stores favourite alarm ranges per asset. The
 * UNIQUE constraint on ASSET_ID allows at most one row per asset, and ModificationTime is kept as
 * an integer column beside the ranges text.
 */
package com.solmetor.lib.proxy.common.tccalarms;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * Opens tccalarms.db: table FavAlarms, one row per asset (ASSET_ID unique) with its favourite
 * alarm ranges in FAV_RANGES.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

	private static final String DB_NAME = "tccalarms.db";
	private static final int DB_VERSION = 1;

	private static final String TAG = "TccAlarmsDB";

	public DatabaseHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		String q = "";
		q += "CREATE TABLE FavAlarms (";
		q += "ID INTEGER PRIMARY KEY";
		q += ",ASSET_ID TEXT UNIQUE";
		q += ",FAV_RANGES TEXT";
		q += ",ModificationTime INTEGER";
		q += ");";
		db.execSQL(q);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.w(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion);
		// An upgrade drops the table with every stored favourite and creates it empty again, so
		// raising DB_VERSION loses all saved ranges.
		db.execSQL("DROP TABLE IF EXISTS FavAlarms");
		onCreate(db);
	}
}
