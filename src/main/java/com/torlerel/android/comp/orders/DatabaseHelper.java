/*
 * Defines the orders schema and rebuilds it on a version change. SQLiteOpenHelper calls onCreate
 * on the first open of the file, and onUpgrade when the stored version is lower than DB_VERSION.
 * Ack rows refer to their job through JobID.
 */
package com.torlerel.android.comp.orders;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * Opens orders.db: table Job (one row per imported job; the scalar fields of an imported job item
 * are stored in the columns of their name, its Doc* lists as XML) and table Ack (the
 * acknowledgements to send, with the position added before sending).
 */
public class DatabaseHelper extends SQLiteOpenHelper {

	private static final String DB_NAME = "orders.db";
	/**
	 * Raising this value makes the next open drop Job and Ack with all their rows; nothing is
	 * migrated.
	 */
	private static final int DB_VERSION = 1;

	private static final String TAG = "OrdersDB";

	public DatabaseHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// The statement is built by appending one column clause at a time: every clause after ID
		// starts with a comma, and ");" closes the list.
		String q = "";
		q += "CREATE TABLE Job (";
		q += "ID INTEGER PRIMARY KEY";
		q += ",ParentID INTEGER";
		q += ",ClassID INTEGER";
		q += ",JobtypID INTEGER";
		q += ",OrderID TEXT";
		q += ",ItemNo TEXT";
		q += ",RefItemNo TEXT";
		q += ",RefClassID INTEGER";
		q += ",UniqueID TEXT";
		q += ",EquipmentID TEXT";
		q += ",StateID INTEGER";
		q += ",StateIDBackend INTEGER";
		q += ",AppState TEXT";
		q += ",ArchiveFlag INTEGER";
		q += ",StartDateTime TEXT";
		q += ",CreationTime INTEGER";
		q += ",ModificationTime INTEGER";
		q += ",SeqNo INTEGER";
		q += ",Scancode TEXT";
		q += ",AckUri TEXT";
		q += ",AckNamespace TEXT";
		q += ",DocContext TEXT";
		q += ",Doc TEXT";
		q += ");";
		db.execSQL(q);
		// These indexes speed up queries that filter jobs by ParentID, UniqueID or ItemNo.
		db.execSQL("CREATE INDEX IF NOT EXISTS JobParentIdx ON Job (ParentID);");
		db.execSQL("CREATE INDEX IF NOT EXISTS JobUniqueIdx ON Job (UniqueID);");
		db.execSQL("CREATE INDEX IF NOT EXISTS JobItemNoIdx ON Job (ItemNo);");

		q = "";
		q += "CREATE TABLE Ack (";
		q += "ID INTEGER PRIMARY KEY";
		q += ",JobID INTEGER";
		q += ",ProcessedFlag INTEGER";
		q += ",SendState INTEGER";
		q += ",StateID INTEGER";
		q += ",UniqueID TEXT";
		q += ",EquipmentID TEXT";
		q += ",AckDateTime TEXT";
		q += ",AckUri TEXT";
		q += ",AckNamespace TEXT";
		q += ",DocContext TEXT";
		q += ",Doc TEXT";
		q += ",LocationLat TEXT";
		q += ",LocationLon TEXT";
		q += ",LocationDateTime TEXT";
		q += ");";
		db.execSQL(q);
		// Speeds up finding the acknowledgements of one job by JobID.
		db.execSQL("CREATE INDEX IF NOT EXISTS AckJobIdx ON Ack (JobID);");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.w(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion);
		// Both tables must be dropped first, because CREATE TABLE in onCreate has no IF NOT EXISTS
		// and would fail on an existing table.
		db.execSQL("DROP TABLE IF EXISTS Job");
		db.execSQL("DROP TABLE IF EXISTS Ack");
		onCreate(db);
	}
}
