/*
 * Keeps a persistent send queue in one SQLite table, sendqueue, whose rows move through the STATE_
 * values. offer adds rows as STATE_NEW. poll claims the next row by priority inside a transaction
 * and sets it to STATE_IN_PROCESS. mark then records the caller's outcome for rows chosen by a
 * where clause. cleanup deletes finished rows by age and count. Every method shares the one
 * DatabaseHelper, which opens the file on first use.
 */
package com.torlerel.android.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.Date;

public class DatabaseQueue {

	private static final String TAG = "DatabaseQueue";

	private final DatabaseHelper mOpenHelper;
	/**
	 * Raising or lowering this number makes DatabaseHelper drop and recreate sendqueue on the next
	 * open, so every queued row is lost.
	 */
	private static final int DB_VERSION = 2;

	/** state in the db: inserted and not processed yet */
	public static final int STATE_NEW = 0;
	/** state in the db: retrieved from DB and in process of being sent */
	public static final int STATE_IN_PROCESS = 1;
	/** state in the db: processed successfully */
	public static final int STATE_PROCESSED = 2;
	/** state in the db: timed out without getting processed */
	public static final int STATE_TIMED_OUT = 3;
	/** state in the db: failing too often, so do not retry */
	public static final int STATE_BACKOFF = 4;
	/** state in the db: something in processing had a non-recoverable error */
	public static final int STATE_FAIL = 99;
	/** column names of table 'sendqueue' */
	public static class Attr {
		/**
		 * ID must stay the first column in onCreate, because poll reads it with cursor.getLong(0).
		 */
		public static final String ID    = "ID";
		public static final String PRIO  = "Prio";
		public static final String TYP   = "Typ";
		/**
		 * checkTtlExceeded reads this as an absolute time in epoch milliseconds; zero or less
		 * means the row never expires.
		 */
		public static final String TTL   = "TTL";
		public static final String CTX   = "Ctx";
		public static final String SERVICE = "Service";
		public static final String URI   = "Uri";
		public static final String STATE = "State";
		/**
		 * Both time columns hold text from DateTimeUtils.formatMachineReadableDateTime, and
		 * cleanup compares TIME_UPDATED to such text with <.
		 */
		public static final String TIME_INSERTED = "TimeInserted";
		public static final String TIME_UPDATED  = "TimeUpdated";
		public static final String ATTEMPTS   = "Attempts";
		public static final String MESSAGE   = "Message";
		public static final String DATA   = "Data";
	}

	public DatabaseQueue(Context context, String dataBase) {
		mOpenHelper = new DatabaseHelper(context, dataBase);
	}

	private static class DatabaseHelper extends SQLiteOpenHelper {
		private static final String TAG = "DatabaseHelper";

		DatabaseHelper(Context context, String dataBase) {
			super(context, dataBase, null, DB_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE sendqueue ("
					+ Attr.ID       + " INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ Attr.PRIO     + " INTEGER,"
					+ Attr.TYP      + " INTEGER,"
					+ Attr.TTL      + " INTEGER,"
					+ Attr.CTX      + " TEXT,"
					+ Attr.SERVICE  + " TEXT,"
					+ Attr.URI      + " TEXT,"
					+ Attr.STATE    + " INTEGER,"
					+ Attr.TIME_INSERTED + " TEXT,"
					+ Attr.TIME_UPDATED  + " TEXT,"
					+ Attr.ATTEMPTS + " INTEGER,"
					+ Attr.MESSAGE  + " TEXT,"
					+ Attr.DATA     + " TEXT);");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
					+ newVersion + ", which will destroy all old data");
			db.execSQL("DROP TABLE IF EXISTS sendqueue");
			onCreate(db);
		}

		@Override
		public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.w(TAG, "Downgrading database from version " + oldVersion + " to "
					+ newVersion );
			Log.w(TAG, "Downgrading database will destroy all old data");
			db.execSQL("DROP TABLE IF EXISTS sendqueue");
			onCreate(db);
		}
	}

	/**
	 * Adds one row as STATE_NEW with zero attempts and the current insert time. TIME_UPDATED and
	 * MESSAGE stay null until mark, or poll's timeout branch, sets them. The row id that db.insert
	 * returns is discarded.
	 */
	public void offer(int prio, int typ, long ttl, String ctx, String service, String uri, String data) {
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(Attr.PRIO,     prio);
		values.put(Attr.TYP,      Integer.valueOf(typ));
		values.put(Attr.TTL,      ttl);
		values.put(Attr.CTX,      ctx);
		values.put(Attr.SERVICE,  service);
		values.put(Attr.URI,      uri);
		values.put(Attr.STATE,    Integer.valueOf(0));
		values.put(Attr.TIME_INSERTED,    getCurrentDateTime());
		values.put(Attr.ATTEMPTS, Integer.valueOf(0));
		values.put(Attr.DATA,     data);

		db.insert("sendqueue", null, values);
	}

	/**
	 * Returns a cursor already positioned on the claimed row, or null; the caller must close it. A
	 * null uri matches any URI. Rows are taken lowest Prio first, then lowest ID. STATE_IN_PROCESS
	 * rows are eligible again, so a row claimed earlier and never marked is handed out anew.
	 */
	public Cursor poll(String uri) {
		Cursor cursor = null;
		boolean foundMessage = false;
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		String uriCondition = uri != null ? " AND " + Attr.URI + "=?" : "";
		String[] whereArgs = uri != null ? new String[]{uri} : null;
		String where = Attr.STATE + " in (" + STATE_NEW + "," + STATE_IN_PROCESS + ")" + uriCondition;
		// retry a few times, in case another caller marks the selected message in between
		for (int i = 10; i > 0 && !foundMessage; i--) {
			db.beginTransaction();
			try {
				cursor = db.query("sendqueue", null, where, whereArgs, null, null, Attr.PRIO + " ASC," + Attr.ID + " ASC", "1");

				if (cursor.moveToFirst()) {
					Long attempts = DbHelper.getEntryOrNullLong(cursor, Attr.ATTEMPTS);
					long id = cursor.getLong(0);

					ContentValues values = new ContentValues();
					values.put(Attr.STATE, STATE_IN_PROCESS);
					// Example: Attempts 2 becomes 3; if the column is missing, the value is null
					// and counting starts at 1.
					values.put(Attr.ATTEMPTS, attempts == null ? 1 : attempts + 1L);
					// The update repeats the state test, so it changes the row only if the row is
					// still pending. If another caller changed it first, 0 rows match and the loop
					// queries again.
					if (1 == db.update("sendqueue", values, Attr.ID + "=? AND " + Attr.STATE + " in (" + STATE_NEW + "," + STATE_IN_PROCESS + ")",
							new String[]{String.valueOf(id)})) {
						// An expired row is set to STATE_TIMED_OUT and committed, and foundMessage
						// stays false. After ten expired or contested rows, poll returns null even
						// if more rows are pending.
						if (checkTtlExceeded(cursor)) {
							Log.w(TAG, "Message timed out: id " + id);
							values = new ContentValues();
							values.put(Attr.STATE, STATE_TIMED_OUT);
							values.put(Attr.TIME_UPDATED, getCurrentDateTime());
							db.update("sendqueue", values, Attr.ID + "=?", new String[]{String.valueOf(id)});
							cursor.close();
						} else {
							foundMessage = true;
						}
						db.setTransactionSuccessful();
					} else {
						Log.w(TAG, "Could not mark message as in process.");
						cursor.close();
					}
				} else {
					cursor.close();
					cursor = null;
					db.setTransactionSuccessful();
					// An empty result also ends the loop; cursor is null, so poll returns null.
					foundMessage = true;  // no pending messages
				}
			}
			finally {
				db.endTransaction();
			}
		}
		return foundMessage ? cursor : null;
	}

	/**
	 * Example: a TTL of 0 or NULL returns false; a TTL earlier than System.currentTimeMillis()
	 * returns true.
	 */
	private boolean checkTtlExceeded(Cursor cursor) {
		int ttlIndex = cursor.getColumnIndex(Attr.TTL);
		if (!cursor.isNull(ttlIndex)) {
			long ttl = cursor.getLong(ttlIndex);
			if (ttl > 0 && ttl < System.currentTimeMillis()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Lists distinct URIs of STATE_NEW rows only, so STATE_IN_PROCESS rows are left out. Each
	 * cursor position fills the same array index, and a null URI gives a null entry.
	 */
	public String[] getPendingUris() {
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		Cursor cursor = db.query(true, "sendqueue",
				new String[] { Attr.URI },
				Attr.STATE + "=" + STATE_NEW,
				null, null, null, null, null);
		try {
			String[] uris = new String[cursor.getCount()];
			if (cursor.moveToFirst()) {
				while (!cursor.isAfterLast()) {
					uris[cursor.getPosition()] = cursor.getString(0);
					cursor.moveToNext();
				}
			}
			return uris;
		} finally {
			cursor.close();
		}
	}

	public void mark(String where, int state) {
		mark(where, state, null);
	}

	/**
	 * The where text is used as given, with no bound arguments, so callers pass the full
	 * condition, such as "ID=5". A null message leaves the stored MESSAGE unchanged.
	 */
	public void mark(String where, int state, String message) {
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(Attr.STATE, state);
		values.put(Attr.TIME_UPDATED, getCurrentDateTime());
		if (message != null) {
			values.put(Attr.MESSAGE, message);
		}
		db.update("sendqueue", values, where, null);
	}

	/**
	 * Only rows in STATE_PROCESSED, STATE_TIMED_OUT or STATE_FAIL are deleted, judged by
	 * TIME_UPDATED. The method first counts those rows older than alwaysDeleteBefore. If the count
	 * exceeds msgCountLimit, for example 150 rows against a limit of 100, it deletes rows older
	 * than alwaysDeleteBefore. Otherwise it deletes rows older than deleteBefore, or deletes
	 * nothing when deleteIfMsgCountExceededOnly is true. Any exception rolls back and returns 0.
	 */
	public int cleanup(Date deleteBefore, int msgCountLimit, Date alwaysDeleteBefore, boolean deleteIfMsgCountExceededOnly)
	{
		int deleted = 0;
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		db.beginTransaction();
		try {
			Cursor cursor = db.rawQuery("select count (*) as cnt from sendqueue where State in (" +
					STATE_PROCESSED + "," + STATE_TIMED_OUT + "," + STATE_FAIL + ") and " +
					Attr.TIME_UPDATED + " < ?", new String[]{DateTimeUtils.formatMachineReadableDateTime(alwaysDeleteBefore)});

			boolean alwaysDeleteBeforeUsed = false;

			if(null != cursor) {
				cursor.moveToFirst();
				int cnt = cursor.getInt(0);
				cursor.close();

				if(cnt > msgCountLimit) {
					alwaysDeleteBeforeUsed = true;
				}
			}

			if(alwaysDeleteBeforeUsed == true || deleteIfMsgCountExceededOnly == false) {
				deleted = db.delete("sendqueue",
						"State in (" + STATE_PROCESSED + "," + STATE_TIMED_OUT + "," + STATE_FAIL + ") and " +
								Attr.TIME_UPDATED + " < ?",
						new String[]{DateTimeUtils.formatMachineReadableDateTime(alwaysDeleteBeforeUsed ? alwaysDeleteBefore : deleteBefore)});
			}

			db.setTransactionSuccessful();
		}
		catch(Exception e) {
			Log.e(TAG, "Unexpected exception in cleanup", e);
			deleted = 0;
		}
		finally {
			db.endTransaction();
		}
		return deleted;
	}

	/**
	 * Closes the shared helper; a later getWritableDatabase call reopens the database.
	 */
	public synchronized void close() {
		mOpenHelper.close();
	}

	private String getCurrentDateTime() {
		return DateTimeUtils.formatMachineReadableDateTime(new Date());
	}

}
