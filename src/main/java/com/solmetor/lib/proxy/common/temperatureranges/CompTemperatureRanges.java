/*
 * Wraps a TemperaturesDatabaseHelper and, on construction, compares the stored ranges with the
 * supplied defaults, rebuilding the range table whenever the two sets differ. The rebuild always
 * inserts a "none" row first, which the helper's lookups fall back to. getRanges and
 * getTemperatureRange turn stored RealmTemperRange rows into TemperatureRange objects, with names
 * resolved through the Context. setTemperatureRange records which range an asset's sensor index
 * uses by storing the range's database key. onShutdown closes the helper.
 */
package com.solmetor.lib.proxy.common.temperatureranges;

import android.content.Context;
import android.util.Log;

import com.torlerel.rt.core.Component;
import com.torlerel.rt.core.msg.ETFMessage;
import com.torlerel.rt.core.util.StringUtils;
import com.solmetor.lib.proxy.common.temperatureranges.model.RealmSensorRangeCache;
import com.solmetor.lib.proxy.common.temperatureranges.model.RealmTemperRange;

import eu.ralvara.common.model.TemperatureRange;

import java.util.ArrayList;
import java.util.List;

/** Provides the temperature ranges stored in the local database and the range assigned to
 * each asset sensor. The database is refilled from the default ranges when they differ.
 */
public class CompTemperatureRanges extends Component implements ITemperatureRanges  {
  /**
   * Resource keys; the first two are set as the name and alt-name resources of the "none" row
   * written by fillSQLiteDB.
   */
  private static final String TEMPRANGE_NONE_ALTTEXT = "temprange_none_alttext";
  private static final String TEMPRANGE_NONE = "temprange_none";
  private static final String TEMPRANGE_VEG = "temprange_veg";
  private static final String TEMPRANGE_COOL = "temprange_cool";
  private static final String TEMPRANGE_FREEZER = "temprange_freezer";

  /**
   * Never null after construction: a null argument becomes an empty list, so the rebuild then
   * stores only the "none" row.
   */
  private final ArrayList<RealmTemperRange> defaultTemperatureRanges;
  private static final String TAG = "CompTemperatureRanges";
  private TemperaturesDatabaseHelper databaseHelper;
  private Context context;
  public CompTemperatureRanges(String nameCompTemperatureRanges, Context context, ArrayList<RealmTemperRange> _defaultTemperatureRanges) {
    super(nameCompTemperatureRanges);
    this.context = context;
    databaseHelper = new TemperaturesDatabaseHelper(context);

    if(_defaultTemperatureRanges==null){
      defaultTemperatureRanges = new ArrayList<>(0);
    }else{
      defaultTemperatureRanges = _defaultTemperatureRanges;
    }

    // Runs before any query. The rebuild drops both tables, so every stored asset-to-range link is
    // lost whenever the defaults change.
    if(isTemperRangeDbUpdateRequired()){
      fillSQLiteDB();
    }


  }

  @Override
  public List<TemperatureRange> getRanges() {
    List<TemperatureRange> listTempRanges = new ArrayList<>();
    // Includes the "none" row, in table row order.
    List<RealmTemperRange> temperRangeDB = databaseHelper.getAllRealTemperRange();
     for( RealmTemperRange srtdb: temperRangeDB){
       TemperatureRange tempRangeComm = new TemperatureRange(srtdb.id);
       tempRangeComm.setName(srtdb.getInternationalizedName(context), srtdb.getInternationalizedAltName4List(context));
       tempRangeComm.setTemperatures(srtdb.minTemp, srtdb.maxTemp);
       listTempRanges.add(tempRangeComm);
     }
     return listTempRanges;
  }

  @Override
  public TemperatureRange getTemperatureRange(String assetName, int temperatureIndex) {

    TemperatureRange tempRange= null;
    if(assetName !=null){
      try{
        // For an asset with no stored link, this returns an unfilled cache object.
        // getRealTemperRange then falls back to "none" if that object's key matches no range row.
        RealmSensorRangeCache srcAssetTemperatureRangeLink = databaseHelper.getRealmSensorRangeCache(assetName,  temperatureIndex);
        RealmTemperRange temperRange =  databaseHelper.getRealTemperRange(srcAssetTemperatureRangeLink );
        tempRange = new TemperatureRange(temperRange.id);
        tempRange.setTemperatures(temperRange.minTemp, temperRange.maxTemp);
        tempRange.setName(temperRange.getInternationalizedName(context), temperRange.getInternationalizedAltName4List(context));
      }catch (Exception e) {
        Log.e(TAG, "Could not read temperature range for asset " + assetName + " index " + temperatureIndex, e);
        return null;
      }

    }
    return tempRange;
  }

  @Override
  public void setTemperatureRange(String assetName, int temperatureIndex, String temperatureRangeID) {
       // An unknown ID falls back to the "none" row, so the asset is linked to "none". If "none"
       // is also missing, the NullPointerException propagates to the caller.
       RealmTemperRange temperRange =  databaseHelper.getRealTemperRange(temperatureRangeID);
       RealmSensorRangeCache srcAssetTemperatureRangeLink = new RealmSensorRangeCache();
       srcAssetTemperatureRangeLink.temperatureIndex = temperatureIndex;
       srcAssetTemperatureRangeLink.assetName = assetName;
       // Links by the autoincrement row key, not the text id.
       srcAssetTemperatureRangeLink.temperatureRangeFK = temperRange.id_database;
       // The table's UNIQUE(asset, index) ON CONFLICT REPLACE clause overwrites any earlier link
       // for the same asset and index.
       databaseHelper.addRealmSensorRangeCache(srcAssetTemperatureRangeLink);
  }


  /**
   * Checks in both directions with compareRange: each stored row other than "none" must match some
   * default, and each default must match some stored row. Example: stored {none, cool} with
   * defaults {cool, freezer} passes the first loop but fails on freezer, so it returns true.
   * Counts are not compared, so stored {cool, cool} with default {cool} returns false.
   */
  private boolean isTemperRangeDbUpdateRequired() {
      List<RealmTemperRange> srtdbs = databaseHelper.getAllRealTemperRange();

      if(srtdbs==null ||  srtdbs.size()<=0){
        return true;
      }

      boolean contains = false;
      for(RealmTemperRange srtdb: srtdbs){
        //skip none:
        if(StringUtils.isEmpty(srtdb.id)||srtdb.id.equals("none"))continue;
        for( RealmTemperRange srtd: defaultTemperatureRanges){
          if(srtdb.compareRange(srtd)){
            contains=true;
            break; //everything okay - find next item
          }
        }
        if(!contains){
          return true;
        }
        // Reset for the next stored row.
        contains=false;
      }

      contains = false;
      for(RealmTemperRange srtd: defaultTemperatureRanges){
      for(RealmTemperRange srtdb: srtdbs){
          if(srtd.compareRange(srtdb)){
            contains=true;
            break;
          }
       }
        if(!contains){
          return true;
        }
        contains=false;
      }
      return false;
  }


  private void fillSQLiteDB() {
    // Also empties the sensor range cache table.
    databaseHelper.dropTables();
    RealmTemperRange none = new RealmTemperRange();
    none.id ="none";
    none.setNameResource(TEMPRANGE_NONE);
    none.setAltName4ListResource(TEMPRANGE_NONE_ALTTEXT);
    // Inserted before the defaults because both getRealTemperRange overloads depend on this row as
    // their fallback.
    databaseHelper.addRealmTemperRange(none);

    if(defaultTemperatureRanges !=null){
      for( RealmTemperRange srtd: defaultTemperatureRanges){
        databaseHelper.addRealmTemperRange(srtd);
      }
    }

  }

  @Override
  public void trigger(ETFMessage m) {
  }

  @Override
  public void onTimer(int id) {
  }


  @Override
  public void onShutdown() {
    // Closes the database before the base shutdown runs.
    databaseHelper.close();
    super.onShutdown();
  }

}
