/*
 * Reads one named column of a cursor's current row, returning null when the cursor is null or the
 * column is absent. getEntryOrEmptyString turns that null into "". getEntryOrNullLong also returns
 * null if getLong throws.
 */
package com.torlerel.android.util;

import android.database.Cursor;

public class DbHelper {

	public static String getEntryOrNullString(Cursor cursor, String columnName) {
		if(null != cursor) {
			int index = cursor.getColumnIndex(columnName);
			if (index != -1) {
				return cursor.getString(index);
			}
		}
		return null;
	}

	public static String getEntryOrEmptyString(Cursor cursor, String columnName) {
		String retString = getEntryOrNullString(cursor, columnName);
		if(null == retString) {
			retString = "";
		}
		return retString;
	}

	public static Long getEntryOrNullLong(Cursor cursor, String columnName) {
		if(null != cursor) {
			int index = cursor.getColumnIndex(columnName);
			if (index != -1) {
				try {
					return cursor.getLong(index);
				} catch (Exception e) {
					return null;
				}
			}
		}
		return null;
	}
}
