/*
 * Turns two JSON REST responses into lists of AssetTccAlarms, one entry per asset id. The
 * available-alarms parser fills each asset's possible temperature ranges per sensor. The
 * alarm-states parser fills each asset's name, and a selected range and state for each sensor.
 * Both parsers merge entries by asset id through findOrAddAssetTccAlarms. translateSensorName2Idx
 * maps rule keys to zero-based sensor indices. Each call returns a fresh list: null for null
 * input, and null whenever any parsing step throws.
 */
package com.solmetor.lib.proxy.common.tccalarms;

import com.torlerel.rt.core.Trace;
import com.torlerel.rt.core.util.StringUtils;

import eu.ralvara.common.model.AssetTccAlarms;
import eu.ralvara.common.model.TemperatureRange;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class TccAlarmMgrHelper {

    private static final String TAG = "CompTccAlarmMgr";

    /**
     * Rule keys accept sensor ids 1..12, which map to indices 0..11. MAX also sets how many
     * T01..T12 tags are read from state responses.
     */
    public static final int MIN_ID_TEMPERATURE_SENSORS = 1;
    public static final int MAX_ID_TEMPERATURE_SENSORS = 12;
    public static final String TEMPERATURE_SENSOR_PREFIX = "TEMPERATURES_BD_TEMP";
    /**
     * Used both to check that characters follow the prefix and as the start of the numeric suffix.
     */
    public static final int LEN_TEMPERATURE_SENSOR_PREFIX = TEMPERATURE_SENSOR_PREFIX.length();


    /**
     * Reads alarm definitions from "list", each with id, name, assetIds and doubleRangeDataRules,
     * and adds each definition's ranges to every asset it lists. An asset named by several
     * definitions collects ranges from all of them. A definition without asset ids adds nothing,
     * though an id that only appears there still never creates an entry.
     */
    public static ArrayList<AssetTccAlarms> onResponseAvailableAlarms(JSONObject restData)
    {
        try {
            // helper temp return objects
            ArrayList<AssetTccAlarms> listTccAlarms = null;
            AssetTccAlarms assetAlarms;

            Trace.d(TAG, "onResponseAvailableAlarms");
            if (restData != null)
            {
                // With org.json, a missing "list" key throws JSONException instead of returning
                // null, so such a response reaches the catch and yields null.
                JSONArray listAlarms = restData.getJSONArray("list");
                if (listAlarms != null)
                {
                    listTccAlarms = new ArrayList<>();

                    for (int i=0; i<listAlarms.length(); i++)
                    {
                        JSONObject objAlarm = listAlarms.getJSONObject(i);
                        if (objAlarm != null)
                        {
                            String alarmId = null;
                            if (objAlarm.has("id")) {
                                alarmId = objAlarm.getString("id");
                            }

                            String alarmName = null;
                            if (objAlarm.has("name")) {
                                alarmName = objAlarm.getString("name");
                            }

                            ArrayList<AssetTccAlarms> listAssetTccAlarms = new ArrayList<>();
                            if (objAlarm.has("assetIds")) {
                                JSONArray listAssetIds = objAlarm.getJSONArray("assetIds");
                                if (listAssetIds != null)
                                {
                                    for (int idx=0; idx<listAssetIds.length(); idx++)
                                    {
                                        // Asset ids are read as integers and turned into strings
                                        // to match the string ids of the entries. A non-integer id
                                        // throws and aborts the whole parse.
                                        assetAlarms = findOrAddAssetTccAlarms(listTccAlarms, Integer.toString(listAssetIds.getInt(idx)));
                                        if (assetAlarms != null) {
                                            listAssetTccAlarms.add(assetAlarms);
                                        }
                                    }
                                }
                            }

                            if (listAssetTccAlarms.size() > 0) {
                                if (objAlarm.has("doubleRangeDataRules")) {
                                    JSONArray listDoubleRangeDataRules = objAlarm.getJSONArray("doubleRangeDataRules");
                                    if (listDoubleRangeDataRules != null)
                                    {
                                        // values of earlier NOT_IN rules carry over to the following rules
                                        String lastValidSensorName = null;
                                        // Example: rule one is NOT_IN with key
                                        // TEMPERATURES_BD_TEMP3, value "2" and secondValue "8";
                                        // rule two is NOT_IN with only value "4". Rule two then
                                        // yields index 2 with bounds 4 and 8, since the key and
                                        // second value persist.
                                        Double lastValidTemp = null;
                                        Double lastValidSecondTemp = null;

                                        for (int idx = 0; idx < listDoubleRangeDataRules.length(); idx++) {
                                            JSONObject objDoubleRangeDataRule = listDoubleRangeDataRules.getJSONObject(idx);
                                            boolean isNotInRule = false;

                                            // only rules with condition NOT_IN are taken into account
                                            if (objDoubleRangeDataRule.has("condition")) {
                                                String condition = objDoubleRangeDataRule.getString("condition");
                                                if ("NOT_IN".equals(condition))
                                                {
                                                    isNotInRule = true;
                                                    if (objDoubleRangeDataRule.has("key")) {
                                                        lastValidSensorName = objDoubleRangeDataRule.getString("key");
                                                    }
                                                    if (objDoubleRangeDataRule.has("value")) {
                                                        // A value that does not parse as a double throws
                                                        // NumberFormatException, which sends the whole parse
                                                        // to the catch and returns null.
                                                        lastValidTemp = Double.parseDouble(objDoubleRangeDataRule.getString("value"));
                                                    }
                                                    if (objDoubleRangeDataRule.has("secondValue")) {
                                                        lastValidSecondTemp = Double.parseDouble(objDoubleRangeDataRule.getString("secondValue"));
                                                    }
                                                }
                                            }

                                            // Only NOT_IN rules add a range, built from the
                                            // latest NOT_IN values. With an unknown key the
                                            // index is -1 and nothing is added.
                                            int tempSensorIdx = translateSensorName2Idx(lastValidSensorName);

                                            // Both the alarm id and the name must be non-empty,
                                            // and at least one bound must be set. A missing bound
                                            // is passed to setTemperatures as null.
                                            if (isNotInRule && (tempSensorIdx >= 0) && !StringUtils.isEmpty(alarmId) && !StringUtils.isEmpty(alarmName)
                                                    && ((lastValidTemp != null) || (lastValidSecondTemp != null)))
                                            {
                                                // A new range is built per rule, but that one
                                                // instance is given to every asset of this
                                                // definition.
                                                TemperatureRange tempRange = new TemperatureRange(alarmId);
                                                tempRange.setName(alarmName);
                                                tempRange.setTemperatures(lastValidTemp, lastValidSecondTemp);

                                                // add the new range to all assetTccAlarms met
                                                for (AssetTccAlarms tccAlarmsAsset : listAssetTccAlarms) {
                                                    tccAlarmsAsset.addPossibleRange(tempSensorIdx, tempRange);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // An empty "list" gives an empty list, not null.
            return listTccAlarms;
        } catch (Exception e) {
            Trace.e(TAG, "parseRestData: exception trying to parse alarms list from restData", e);
        }

        return null;
    }

    /**
     * Reads entries from "list" with assetName, assetId and an "alarms" object keyed T01..T12.
     * Entries without an asset id are skipped. A repeated asset id updates the same entry, so the
     * later entry's name and states win.
     */
    public static ArrayList<AssetTccAlarms> onResponseAlarmStates(JSONObject restData)
    {
        try {
            // helper temp return objects
            ArrayList<AssetTccAlarms> listTccAlarms = null;
            AssetTccAlarms assetAlarms;

            Trace.d(TAG, "onResponseAlarmStates");
            if (restData != null)
            {
                JSONArray listAlarms = restData.getJSONArray("list");
                if (listAlarms != null)
                {
                    listTccAlarms = new ArrayList<>();

                    for (int i=0; i<listAlarms.length(); i++)
                    {
                        JSONObject objAlarmState = listAlarms.getJSONObject(i);
                        if (objAlarmState != null)
                        {
                            String assetName = null;
                            if (objAlarmState.has("assetName")) {
                                assetName = objAlarmState.getString("assetName");
                            }

                            String assetId = null;
                            if (objAlarmState.has("assetId")) {
                                assetId = objAlarmState.getString("assetId");
                            }
                            assetAlarms = findOrAddAssetTccAlarms(listTccAlarms, assetId);
                            if (assetAlarms != null)
                            {
                                assetAlarms.setAssetName(assetName);

                                // A missing "alarms" key throws in org.json and aborts the whole
                                // parse, just as a missing "list" does.
                                JSONObject objStates = objAlarmState.getJSONObject("alarms");
                                if (objStates != null) {
                                    for (int idx = 0; idx < MAX_ID_TEMPERATURE_SENSORS; idx++) {
                                        // Tags are one-based and zero-padded: index 0 reads "T01"
                                        // and index 11 reads "T12".
                                        String tag = String.format("T%02d", idx + 1);
                                        String alarmName = null;
                                        if (objStates.has(tag)) {
                                            alarmName = objStates.getString(tag);
                                        }
                                        // All twelve indices are set each time. A tag that is
                                        // absent or empty leaves that sensor INACTIVE, with a null
                                        // or empty range name.
                                        assetAlarms.setSelectedRangeAndState(idx, alarmName, !StringUtils.isEmpty(alarmName) ? AssetTccAlarms.TccAlarmState.ACTIVE : AssetTccAlarms.TccAlarmState.INACTIVE);
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return listTccAlarms;
        } catch (Exception e) {
            Trace.e(TAG, "parseRestData: exception trying to parse alarm states list from restData", e);
        }

        return null;
    }

    /**
     * Searches linearly by asset id and appends a newly initialised entry when none matches.
     * Returns null for an empty id or a null list, which makes callers skip that asset. Example:
     * ids "7", "9", "7" give two entries, and the third call returns the first entry.
     */
    private static AssetTccAlarms findOrAddAssetTccAlarms(ArrayList<AssetTccAlarms> listTccAlarms, String assetId) {
        if (!StringUtils.isEmpty(assetId) && (listTccAlarms != null))
        {
            for (AssetTccAlarms alarms : listTccAlarms)
            {
                if (assetId.equals(alarms.getmAssetId())) {
                    return alarms;
                }
            }

            AssetTccAlarms alarms = new AssetTccAlarms();
            alarms.init(assetId);
            listTccAlarms.add(alarms);
            return alarms;
        }
        return null;
    }

    /**
     * Returns the zero-based index for the prefix followed by 1..12, otherwise -1. Example:
     * "TEMPERATURES_BD_TEMP12" gives 12 - 1 = 11, while "TEMPERATURES_BD_TEMP13",
     * "TEMPERATURES_BD_TEMP" and "XTEMPERATURES_BD_TEMP1" each give -1.
     */
    private static int translateSensorName2Idx(String sensorName) {
        // e.g. "TEMPERATURES_BD_TEMP1" -> 0

        if (!StringUtils.isEmpty(sensorName)) {
            int idx = sensorName.indexOf(TEMPERATURE_SENSOR_PREFIX);
            // The prefix must start the name, and the strict less-than requires at least one
            // character after it, which rejects the bare prefix.
            if ((idx == 0) && ((idx + LEN_TEMPERATURE_SENSOR_PREFIX) < sensorName.length())) {
                try {
                    // A non-numeric suffix throws here; the exception is swallowed and the method
                    // falls through to -1.
                    Integer sensorId = Integer.parseInt(sensorName.substring(LEN_TEMPERATURE_SENSOR_PREFIX));
                    if ((sensorId >= MIN_ID_TEMPERATURE_SENSORS) && (sensorId <= MAX_ID_TEMPERATURE_SENSORS)) {
                        return (sensorId - 1);
                    }
                } catch (Exception e) {}
            }
        }

        return -1;
    }
}
