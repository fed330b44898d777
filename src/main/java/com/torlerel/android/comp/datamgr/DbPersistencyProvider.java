/*
 * Stores signals in an SQLite table named signal through a DatabaseHelper opened on the given
 * database name. Inserts and deletes are queued on one background thread, and each runs in its own
 * transaction. queryStoredSignals reads rows synchronously on the caller's thread. onShutdown
 * drains the queue before closing the helper, so it should be the last call.
 */
package com.torlerel.android.comp.datamgr;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.torlerel.rt.comp.datamgr.PersistencyProvider;
import com.torlerel.rt.comp.datamgr.Signal;
import com.torlerel.rt.comp.datamgr.SignalStatus;
import com.torlerel.rt.core.Trace;
import com.torlerel.rt.core.fvdata.IFvData;
import com.solmetor.app.android.core.util.FvDataXmlStreamer;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class DbPersistencyProvider implements PersistencyProvider {
	private static final String TAG = "DataMgrPersist";
	private final DatabaseHelper mDbHelper;
	/**
	 * One thread means queued writes run one at a time in submission order, so a persist followed
	 * by a delete of the same name ends with the row gone.
	 */
	private final ExecutorService worker = Executors.newSingleThreadExecutor();
	
	
	public DbPersistencyProvider(final Context ctx, final String dbName) {
		mDbHelper = new DatabaseHelper(ctx, dbName);
	}
	
	@Override
	public void persistSignal(final Signal signal) {
		// Returns at once, and failures are only logged on the worker thread. After onShutdown the
		// executor rejects new tasks.
		worker.execute((Runnable)() -> DbPersistencyProvider.this.persistSignalImpl(signal));
	}

	@Override
	public void deleteSignal(final String signalName) {
		worker.execute((Runnable)() -> DbPersistencyProvider.this.deleteSignalImpl(signalName));
	}
	
	private void persistSignalImpl(final Signal signal) {
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		db.beginTransaction();
		try {
			ContentValues cv = new ContentValues();
			cv.put("name", signal.getName());
			cv.put("cycle_time", signal.getCycleTime());
			cv.put("note", signal.getNote());
			// Status is saved as its toString text and parsed back with Enum.valueOf, so the text
			// must equal a constant name or that row is skipped on read.
			cv.put("status", signal.getStatus().toString());
			cv.put("timestamp", signal.getTimestamp());
			
			final IFvData value = signal.getValue();
			// With a null value the column is left out. Because replace deletes the conflicting
			// row before inserting, the stored value becomes the column default, not the old
			// value.
			if (value != null) {
				cv.put("value", FvDataXmlStreamer.streamLight(value));
			}
			
			// Insert or replace an existing row
			db.replace("signal", null, cv);
			
			// Skipped when put or replace throws, so endTransaction then rolls the write back.
			db.setTransactionSuccessful();
		} catch (Exception e) {
			Trace.e(TAG, "persistSignalImpl: Failed to exec SQL", e);
		} finally {
			db.endTransaction();
		}
	}
	
	private void deleteSignalImpl(final String signalName) {
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		db.beginTransaction();
		try {
			// Delete row with given name
			String whereClause = "name=?";
			db.delete("signal", whereClause, new String[] { signalName });
			
			db.setTransactionSuccessful();
		} catch (Exception e) {
			Trace.e(TAG, "deleteSignalImpl: Failed to exec SQL", e);
		} finally {
			db.endTransaction();
		}
	}
	
	@Override
	public Collection<Signal> queryStoredSignals() {
		Collection<Signal> retVal = new ArrayList<>();
		
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		String[] columns = new String[] {
			"name",
			"timestamp",
			"status",
			"cycle_time",
			"note",
			"value"
		};
		// Column indices read below follow the order of the columns array, so both must change
		// together.
		final Cursor cursor = db.query("signal", columns, null, null, null, null, null);
		try {
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				// The per-row catch means a bad row, such as unknown status text or unreadable
				// XML, is logged and skipped while the rest still load.
				try {
					int col = 0;
					final String name = cursor.getString(col++);
					final long timestamp = cursor.getLong(col++);
					final SignalStatus status = Enum.valueOf(SignalStatus.class, cursor.getString(col++));
					final int cycleTime = cursor.getInt(col++);
					final String note = cursor.getString(col++);
					final String valueStr = cursor.getString(col++);
					final IFvData value = valueStr != null ? FvDataXmlStreamer.unstreamLight(new StringReader(valueStr)) : null;
					retVal.add(new Signal(name, timestamp, status, cycleTime, note, value));
				} catch (Exception e) {
					Trace.e(TAG, "queryStoredSignals: Failed to extract row data", e);
				}
				cursor.moveToNext();
			}
		} catch (Exception e) {
			Trace.e(TAG, "queryStoredSignals: Failed to exec SQL", e);
		} finally {
			cursor.close();
		}
		
		return retVal;
	}

	@Override
	public void onShutdown() {
		Trace.d(TAG, "onShutdown...");
		worker.shutdown();
		try {
			// Waits up to 10 seconds for already queued writes; the helper is closed after that
			// either way.
			if (!worker.awaitTermination(10, TimeUnit.SECONDS)) {
				Trace.e(TAG, "onShutdown: awaitTermination timed out");
			}
		} catch (final InterruptedException e) {
			Trace.e(TAG, "onShutdown: awaitTermination interrupted", e);
		}
		mDbHelper.close();
		Trace.d(TAG, "...onShutdown finished.");
	}
}
