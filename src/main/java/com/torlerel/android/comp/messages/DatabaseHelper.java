/*
 * Defines the SQLite schema for stored messages and the integer codes kept in its Type and State
 * columns. It relies on SQLiteOpenHelper to create, upgrade or downgrade that schema by
 * DB_VERSION. The Message table has an integer ID key plus indexes on OrderId and CreationTime.
 * Upgrading from below version 4 and any downgrade drop and recreate the table, losing every
 * stored row; upgrading from 4 only adds the CreationTime index.
 */
package com.torlerel.android.comp.messages;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DatabaseHelper extends SQLiteOpenHelper {

	public static final int MESSAGE_TYPE_CHAT = 1;
	public static final int MESSAGE_TYPE_DEPARTURE_CHECK = 2;
	public static final int MESSAGE_TYPE_EXT_MESSAGE = 3;

	/**
	 * State codes are not contiguous (1, 2, 10, 11, 12, 99), so a range test over them would also
	 * match unlisted numbers.
	 */
	public static final int MESSAGE_STATE_RECEIVED = 1;
	public static final int MESSAGE_STATE_READ = 2;
	public static final int MESSAGE_STATE_FAILED = 99;
	public static final int MESSAGE_STATE_INITIAL = 10;
	public static final int MESSAGE_STATE_QUEUED = 11;
	public static final int MESSAGE_STATE_SENT = 12;

	private static final String DB_NAME = "messages.db";
	/**
	 * SQLiteOpenHelper compares this with the stored version: a higher value calls onUpgrade with
	 * the old number, and a lower one calls onDowngrade.
	 */
	private static final int DB_VERSION = 5;

	private static final String TAG = "MessagesDB";

	/**
	 * Table and column names shared by onCreate and the upgrade and downgrade statements.
	 */
	public static class MESSAGE {
		public static final String TABLE = "Message";
		public static final String TYPE = "Type";
		public static final String ORDER_ID = "OrderId";
		public static final String STATE = "State";
		public static final String CREATION_TIME = "CreationTime";
		public static final String MODIFICATION_TIME = "ModificationTime";
		public static final String SENDER = "Sender";
		public static final String RECIPIENT = "Recipient";
		public static final String DOC_CONTEXT = "DocContext";
		public static final String CONTENT = "Content";
	}

	public DatabaseHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		String q = "";
		q += "CREATE TABLE " + MESSAGE.TABLE + " (";
		// In SQLite an INTEGER PRIMARY KEY is the rowid, so inserting without an ID assigns one
		// automatically.
		q += "ID INTEGER PRIMARY KEY";
		q += "," + MESSAGE.TYPE + " INTEGER";
		q += "," + MESSAGE.ORDER_ID + " INTEGER";
		q += "," + MESSAGE.STATE + " INTEGER";
		q += "," + MESSAGE.CREATION_TIME + " INTEGER";
		q += "," + MESSAGE.MODIFICATION_TIME + " INTEGER";
		q += "," + MESSAGE.SENDER + " TEXT";
		q += "," + MESSAGE.RECIPIENT + " TEXT";
		q += "," + MESSAGE.DOC_CONTEXT + " TEXT";
		q += "," + MESSAGE.CONTENT + " TEXT";
		q += ");";
		db.execSQL(q);

		// IF NOT EXISTS lets the same index statement run safely from onCreate and again from the
		// version-4 upgrade branch.
		q = "CREATE INDEX IF NOT EXISTS OrderIdIdx ON " + MESSAGE.TABLE + " (" + MESSAGE.ORDER_ID + ");";
		db.execSQL(q);
		q = "CREATE INDEX IF NOT EXISTS CreationTimeIdx ON " + MESSAGE.TABLE + " (" + MESSAGE.CREATION_TIME + ");";
		db.execSQL(q);
	}

	@Override
	@SuppressWarnings("checkstyle:EmptyBlock")
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.w(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion);

		// Databases at versions 1 to 3 lose all rows; the table is rebuilt with the current
		// columns and indexes.
		if (oldVersion < 4) {
			Log.w(TAG, "Upgrading database will destroy all old data");
			String q = "DROP TABLE IF EXISTS " + MESSAGE.TABLE;
			db.execSQL(q);
			onCreate(db);
		} else if (oldVersion == 4) {
			Log.w(TAG, "Upgrading database will create an index on " + MESSAGE.CREATION_TIME);
			String q = "CREATE INDEX IF NOT EXISTS CreationTimeIdx ON " + MESSAGE.TABLE + " (" + MESSAGE.CREATION_TIME + ");";
			db.execSQL(q);
		}
	}

	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.w(TAG, "Downgrading database from version " + oldVersion + " to " + newVersion);
		// Any downgrade discards all rows rather than attempting to convert the schema.
		Log.w(TAG, "Downgrading database will destroy all old data");
		String q = "DROP TABLE IF EXISTS " + MESSAGE.TABLE;
		db.execSQL(q);
		onCreate(db);
	}

}
