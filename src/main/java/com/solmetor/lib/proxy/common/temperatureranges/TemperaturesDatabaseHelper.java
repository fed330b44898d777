/*
 * Manages a SQLite file with two tables: ranges, keyed by an autoincrement id_primary and carrying
 * a text id, names, resource keys and nullable bounds; and links from an (asset name, temperature
 * index) pair to a range's id_primary. A schema version change in either direction, like
 * dropTables, discards both tables and recreates them empty. Lookups by text id or by link fall
 * back to the row with id "none" and throw NullPointerException if that row is missing too. Read
 * errors are logged through Trace and yield empty, partial or default results. Each insert runs in
 * its own transaction and logs failures instead of throwing.
 */
package com.solmetor.lib.proxy.common.temperatureranges;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.torlerel.rt.core.Trace;
import com.solmetor.lib.proxy.common.temperatureranges.model.RealmSensorRangeCache;
import com.solmetor.lib.proxy.common.temperatureranges.model.RealmTemperRange;

import java.util.ArrayList;
import java.util.List;

public class TemperaturesDatabaseHelper extends SQLiteOpenHelper {

  // Database Info
  private static final String DATABASE_NAME = "temperaturesDatabase.db";
  /**
   * Any change to this value triggers onUpgrade or onDowngrade, and both destroy all stored rows.
   */
  private static final int DATABASE_VERSION = 1;

  private static final String TAG = "TemperaturesDbHelper";
  // Table Names
  private static final String TABLE_TEMPER_RANGE = "table_temper_range";
  private static final String TABLE_SENSOR_RANGE_CACHE = "table_sensor_range_cache";


  //TABLE_TEMPER_RANGE Columns
  private static final String KEY_ID_PRIMARY = "id_primary";
  private static final String KEY_NAME_RESOURCE = "name_ressource";
  private static final String KEY_NAME = "name";
  private static final String KEY_ALT_NAME = "altName4List";
  private static final String KEY_ALT_NAME4_LIST_RESSOURCE = "altname4_list_ressource";
  private static final String KEY_ID = "id_text";
  private static final String KEY_MIN_TEMP = "min_temp";
  private static final String KEY_MAX_TEMP = "max_temp";


  //TABLE_SENSOR_RANGE_CACHE Columns
  private static final String KEY_ID_FK = "id_foreign_key";
  private static final String KEY_TEMPERATURE_INDEX = "temp_index";
  private static final String KEY_ASSET_NAME = "asset_name";


  public TemperaturesDatabaseHelper(Context context) {
    super(context, DATABASE_NAME, null, DATABASE_VERSION);
  }

  // Called when the database is created for the first time. This is where the
  // creation of tables should happen.
  @Override
  public void onCreate(SQLiteDatabase db) {
    // The UNIQUE clause with ON CONFLICT REPLACE deletes the previous row for the same asset and
    // index, so insertOrThrow in addRealmSensorRangeCache overwrites rather than fails. The key
    // column is plain INTEGER with no foreign key constraint, so links are not checked against the
    // range table.
    String CREATE_CACHE_TABLE = "CREATE TABLE " + TABLE_SENSOR_RANGE_CACHE +
        "(" +
        KEY_ID_FK + " INTEGER, " +
        KEY_ASSET_NAME + " TEXT, " +
        KEY_TEMPERATURE_INDEX + " INTEGER," +
        "UNIQUE("+KEY_ASSET_NAME+", "+KEY_TEMPERATURE_INDEX+") ON CONFLICT REPLACE " +
        ")";
    db.execSQL(CREATE_CACHE_TABLE);

    // id_primary is the key that cache rows store. The text id column has no unique constraint, so
    // duplicate ids can exist; getRealmTemperRangeIntern takes the first match.
    String CREATE_TEMPER_RANGE_TABLE = "CREATE TABLE " + TABLE_TEMPER_RANGE +
        "(" +
        KEY_ID_PRIMARY + " INTEGER PRIMARY KEY AUTOINCREMENT, " + //PK
        KEY_ID + " TEXT, " +
        KEY_NAME + " TEXT, " +
        KEY_ALT_NAME + " TEXT, " +
        KEY_NAME_RESOURCE + " TEXT, " +
        KEY_ALT_NAME4_LIST_RESSOURCE + " TEXT, " +
        KEY_MIN_TEMP + " REAL, " /* allow null values! NULL Pointers*/ +
        KEY_MAX_TEMP + " REAL " /* allow null values! NULL Pointers*/ +
        ")";
    db.execSQL(CREATE_TEMPER_RANGE_TABLE);
  }

  /**
   * COUNT(*) always yields exactly one row, so the trailing false is reached only if moveToFirst
   * fails.
   */
  public boolean tableTemperRangeHasRows(){

      String countQuery = "SELECT COUNT(*) FROM "  + TABLE_TEMPER_RANGE ;
      SQLiteDatabase  db = this.getReadableDatabase();
      Cursor cursor = db.rawQuery(countQuery, null);
      try{
        if(cursor.moveToFirst()){
       int count= cursor.getInt(0);
      return  (count > 0);
      }
      }
      finally{
        cursor.close();
      }
      return false;

  }

  // Called when the database needs to be upgraded. Drops all tables and recreates them via onCreate
  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    // The cache rows hold range keys, so both tables are dropped together before onCreate rebuilds
    // them.
    Log.w(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion);
    Log.w(TAG, "Upgrading database will destroy all old data");
    db.execSQL("DROP TABLE IF EXISTS " + TABLE_TEMPER_RANGE);
    db.execSQL("DROP TABLE IF EXISTS " + TABLE_SENSOR_RANGE_CACHE);
    onCreate(db);
  }

  // Downgrade
  @Override
  public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    Log.w(TAG, "Downgrading database from version " + oldVersion + " to " + newVersion);
    Log.w(TAG, "Downgrading database will destroy all old data");
    db.execSQL("DROP TABLE IF EXISTS " + TABLE_TEMPER_RANGE);
    db.execSQL("DROP TABLE IF EXISTS " + TABLE_SENSOR_RANGE_CACHE);
    onCreate(db);
  }

  /**
   * Recreates the tables immediately, so inserts and queries that follow still find them. Callers
   * must re-add the "none" row, because both lookup overloads throw without it.
   */
  public void dropTables() {
    SQLiteDatabase db = this.getReadableDatabase();
    db.execSQL("DROP TABLE IF EXISTS " + TABLE_TEMPER_RANGE);
    db.execSQL("DROP TABLE IF EXISTS " + TABLE_SENSOR_RANGE_CACHE);
    onCreate(db);
  }


  /**
   * No ORDER BY clause is used. On a read error, the rows read so far are returned, and the result
   * is never null.
   */
  public List<RealmTemperRange> getAllRealTemperRange(){
    String POSTS_SELECT_QUERY =
         String.format("SELECT * FROM %s", TABLE_TEMPER_RANGE);


    SQLiteDatabase  db = this.getReadableDatabase();
    Cursor cursor = db.rawQuery(POSTS_SELECT_QUERY, null);
    List<RealmTemperRange> realmTemperRanges = new ArrayList<>();
    try {
      if (cursor.moveToFirst()) {
        do {
          RealmTemperRange realmTemperRange = fillTemperRangeWithCursorValues(cursor);
          realmTemperRanges.add(realmTemperRange);
        } while(cursor.moveToNext());
      }
    } catch (Exception e) {
      Trace.e(TAG, "getAllRealTemperRange", e);
    } finally {
      if (cursor != null && !cursor.isClosed()) {
        cursor.close();
      }
    }
    return realmTemperRanges;


  }

  /**
   * Resolves a link by its stored range key. If no row matches or the read fails, it falls back to
   * the "none" row.
   */
  public RealmTemperRange getRealTemperRange(RealmSensorRangeCache sRangeCache){
    SQLiteDatabase db = this.getReadableDatabase();
    String[] columns= {KEY_ID_PRIMARY, KEY_ALT_NAME, KEY_ID, KEY_NAME_RESOURCE, KEY_NAME,KEY_ALT_NAME4_LIST_RESSOURCE, KEY_MIN_TEMP, KEY_MAX_TEMP };
    Cursor cursor =  db.query(TABLE_TEMPER_RANGE, columns,KEY_ID_PRIMARY+"=?",new String[]{String.valueOf(sRangeCache.temperatureRangeFK)}, null, null, null);

    RealmTemperRange realmTemperRanges =  null;
    try {
      if (cursor.moveToFirst()) {
          realmTemperRanges = fillTemperRangeWithCursorValues(cursor);
      }
    } catch (Exception e) {
      Trace.e(TAG, "getRealTemperRange", e);
    } finally {
      if (cursor != null && !cursor.isClosed()) {
        cursor.close();
      }
    }

    if(realmTemperRanges==null){
       realmTemperRanges = getRealmTemperRangeIntern("none");
    }
    // getTemperatureRange catches this exception; setTemperatureRange does not.
    if(realmTemperRanges == null) throw new NullPointerException("RealmTemperRange.DEFAULT_RANGE_ID not found!!!");//Default Temperature range not found is an error!
    return realmTemperRanges;
  }
  /**
   * Same fallback rule as the link-based overload, but matched on the text id.
   */
  public RealmTemperRange getRealTemperRange(String id){
    RealmTemperRange realmTemperRanges =  getRealmTemperRangeIntern(id);
    if(realmTemperRanges==null){
      realmTemperRanges = getRealmTemperRangeIntern("none");
    }
    if(realmTemperRanges == null) throw new NullPointerException("RealmTemperRange.DEFAULT_RANGE_ID not found!!!");//Default Temperature range not found is an error!
    return realmTemperRanges;
  }

  private RealmTemperRange getRealmTemperRangeIntern(String id){
    SQLiteDatabase db = this.getReadableDatabase();
    String[] columns= {KEY_ALT_NAME, KEY_ID_PRIMARY, KEY_ID, KEY_NAME_RESOURCE, KEY_NAME, KEY_ALT_NAME4_LIST_RESSOURCE, KEY_MIN_TEMP, KEY_MAX_TEMP };
    // Only the first matching row is used.
    Cursor cursor =  db.query(TABLE_TEMPER_RANGE, columns, KEY_ID +"=?",new String[]{id}, null, null, null);

    RealmTemperRange realmTemperRanges =  null;
    try {
      if (cursor.moveToFirst()) {
        realmTemperRanges = fillTemperRangeWithCursorValues(cursor);
      }
    } catch (Exception e) {
      Trace.e(TAG, "getRealmTemperRangeIntern", e);
      // Returning null makes both public overloads try "none" next.
      return null;
    } finally {
      if (cursor != null && !cursor.isClosed()) {
        cursor.close();
      }
    }
    return realmTemperRanges;
  }


  /**
   * A failed insert is logged and simply not stored, so callers cannot tell that it failed.
   */
  public void addRealmTemperRange(RealmTemperRange realmTemperRange){
    SQLiteDatabase db = getWritableDatabase();
    db.beginTransaction();
    try {
      ContentValues values = new ContentValues();
      values.put(KEY_ALT_NAME,  realmTemperRange.getAltName4List());
      values.put(KEY_ID, realmTemperRange.id);
      values.put(KEY_NAME, realmTemperRange.getName());
      values.put(KEY_NAME_RESOURCE, realmTemperRange.getNameResource());
      values.put(KEY_ALT_NAME4_LIST_RESSOURCE, realmTemperRange.getAltName4ListResource());
      // fillTemperRangeWithCursorValues only sets a bound when its column is not NULL.
      values.put(KEY_MIN_TEMP, realmTemperRange.minTemp); // allow null values! -> NULL Pointers
      values.put(KEY_MAX_TEMP, realmTemperRange.maxTemp); // allow null values! -> NULL Pointers
      db.insertOrThrow(TABLE_TEMPER_RANGE, null, values);
      db.setTransactionSuccessful();
    } catch (Exception e) {
      Trace.e(TAG, "addRealmTemperRange", e);
    } finally {
      db.endTransaction();
    }
  }

  public void addRealmSensorRangeCache(RealmSensorRangeCache realmSensorRangeCache){
    SQLiteDatabase db = getWritableDatabase();
    db.beginTransaction();
    try {
      ContentValues values = new ContentValues();
      // Stores the range's id_primary, so this link only holds until the range table is rebuilt.
      values.put(KEY_ID_FK, realmSensorRangeCache.temperatureRangeFK);
      values.put(KEY_TEMPERATURE_INDEX, realmSensorRangeCache.temperatureIndex);
      values.put(KEY_ASSET_NAME, realmSensorRangeCache.assetName);
      db.insertOrThrow(TABLE_SENSOR_RANGE_CACHE, null, values);
      db.setTransactionSuccessful();
    } catch (Exception e) {
      Trace.e(TAG, "addRealmSensorRangeCache", e);
    } finally {
      db.endTransaction();
    }

  }

  /**
   * Always returns a non-null object. If no row matches or the read fails, its fields keep the
   * values set by the RealmSensorRangeCache constructor.
   */
  public RealmSensorRangeCache getRealmSensorRangeCache(String assetName, int temperatureIndex){
    RealmSensorRangeCache realmSensorRangeCache = new RealmSensorRangeCache();
    SQLiteDatabase db = this.getReadableDatabase();
    String[] columns= {KEY_ID_FK, KEY_ASSET_NAME, KEY_TEMPERATURE_INDEX};
    Cursor cursor =  db.query(TABLE_SENSOR_RANGE_CACHE, columns, KEY_TEMPERATURE_INDEX +"=? AND "+KEY_ASSET_NAME +"=? ", new String[]{String.valueOf(temperatureIndex), assetName}, null, null, null);
    try {
      if (cursor.moveToFirst()) {
        realmSensorRangeCache.temperatureRangeFK = cursor.getInt(cursor.getColumnIndex(KEY_ID_FK));
        realmSensorRangeCache.temperatureIndex = cursor.getInt(cursor.getColumnIndex(KEY_TEMPERATURE_INDEX));
        realmSensorRangeCache.assetName = cursor.getString(cursor.getColumnIndex(KEY_ASSET_NAME));
      }
    } catch (Exception e) {
      Trace.e(TAG, "getRealmSensorRangeCache", e);
    } finally {
      if (cursor != null && !cursor.isClosed()) {
        cursor.close();
      }
    }
    return realmSensorRangeCache;
  }

  /**
   * Reads each column by name, because the two projections and SELECT * return columns in
   * different orders.
   */
  private RealmTemperRange fillTemperRangeWithCursorValues(Cursor cursor) {
    RealmTemperRange realmTemperRange = new RealmTemperRange();
    realmTemperRange.setAltName4List(cursor.getString(cursor.getColumnIndex(KEY_ALT_NAME)));

    realmTemperRange.setName(cursor.getString(cursor.getColumnIndex(KEY_NAME)));
    realmTemperRange.id_database = cursor.getInt(cursor.getColumnIndex(KEY_ID_PRIMARY));
    realmTemperRange.id = cursor.getString(cursor.getColumnIndex(KEY_ID));
    realmTemperRange.setNameResource(cursor.getString(cursor.getColumnIndex(KEY_NAME_RESOURCE)));
    realmTemperRange.setAltName4ListResource(cursor.getString(cursor.getColumnIndex(KEY_ALT_NAME4_LIST_RESSOURCE)));
    // The isNull check keeps a NULL bound from being read as a number, leaving the field at its
    // default instead.
    if(!cursor.isNull(cursor.getColumnIndex(KEY_MIN_TEMP))) {
      realmTemperRange.minTemp = cursor.getDouble(cursor.getColumnIndex(KEY_MIN_TEMP));
    }
    if(!cursor.isNull(cursor.getColumnIndex(KEY_MAX_TEMP))) {

      realmTemperRange.maxTemp = cursor.getDouble(cursor.getColumnIndex(KEY_MAX_TEMP));
    }
    return realmTemperRange;
  }

}
