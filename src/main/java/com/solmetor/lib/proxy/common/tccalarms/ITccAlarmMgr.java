/*
 * Declares the per-asset alarm operations: checks for possible alarms, favorite alarms and alarm
 * state info; lookups of possible and selected temperature ranges per sensor and of favorite
 * alarms; and requests that change alarm validity, save or fetch favorites, clear active alarms or
 * refresh the alarm list.
 */
package com.solmetor.lib.proxy.common.tccalarms;

import eu.ralvara.common.model.TemperatureRange;

import java.util.ArrayList;

/**
 * Interface of the TccAlarmMgr
 */
public interface ITccAlarmMgr {
    /**
     * Its value matches the TAG that TccAlarmMgrHelper uses for its trace output.
     */
    public static final String SHORT_NAME = "CompTccAlarmMgr";

    public boolean hasPossibleAlarms(String assetId);
    public boolean hasFavoriteAlarms(String assetId);
    public boolean hasAlarmStateInfo(String assetId);
    public ArrayList<TemperatureRange> getAlarmList4AssetAndSensor(String assetId, int sensorIdx /* 0..11 */);
    public String [] getFavAlarmsList(String assetId);
    public TemperatureRange getSelectedRange4AssetAndSensor(String assetId, int sensorIdx /* 0..11 */);

    public void requestAlarmValidityChange(String assetId, int sensorIdx /* 0..11 */, String validity);
    public void requestAlarmValidityChangeForGroups(String assetId, String selectedAlarmRangesPerGroup);
    public void requestFavAlarms(String assetId);
    public void saveSelectionAsFavAlarms(String assetId);
    public void clearAllActiveAlarms(String assetId);
    public void updateAlarmList(String assetId);

}
