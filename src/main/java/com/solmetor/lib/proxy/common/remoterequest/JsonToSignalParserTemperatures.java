/*
 * Turns a remote JSON response of per-asset readings into a tree of FvData items, and supplies the
 * field whitelist that goes with it. parseJsonToFvSignals walks each element of the response list
 * and reads its ASSET, TEMPERATURES, REEFER and EVENT groups. For each sensor set it finds, it
 * adds a temp_asset_N list under int_temperatures. Per set, updateMasteTimestamp first finds the
 * newest timestamp; parseTempValues and parseTempAlertArray then copy only values recent enough
 * against it, renaming keys through KEY_MAP. A signal_state item reports whether any asset list
 * was built, none was, or the data was missing or failed to parse.
 */
package com.solmetor.lib.proxy.common.remoterequest;

import com.torlerel.android.util.DateTimeUtils;
import com.torlerel.rt.core.Trace;
import com.torlerel.rt.core.fvdata.FvDataList;
import com.torlerel.rt.core.fvdata.FvDataString;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no instance state; each call builds its result from scratch, and the only shared data is
 * KEY_MAP, filled once in the static block.
 */
public class JsonToSignalParserTemperatures implements IJsonToSignalParser {
    /**
     * Log tag passed to Trace for the unmapped-key warnings and the parse error reported below.
     */
    public static final String TAG = "JsonToSignalParserTemperatures";

    /**
     * Builds a new set on every call. With onlyReefer the whole REEFER group is named by one
     * entry; otherwise each reefer field is named as group plus field key, e.g.
     * REEFER_BD_TEMP_AMBIENT for the BD_TEMP_AMBIENT key read from the REEFER object. Entries
     * ending in * sit where the parser reads several numbered keys, such as BD_REEFER_SETPOINT_1
     * to _6.
     */
    @Override
    public Set<String> getWhitelistEntries(boolean onlyReefer) {
        final Set<String> whitelistEntries;
        whitelistEntries = new HashSet<>();
        if(onlyReefer) {
            whitelistEntries.add("REEFER");
        } else {
            whitelistEntries.add("REEFER_BD_TEMP_AMBIENT");
            whitelistEntries.add("REEFER_BD_MITSUBISHI*");
            whitelistEntries.add("REEFER_BD_CARRIER*");
            whitelistEntries.add("REEFER_BD_TK*");
            whitelistEntries.add("REEFER_BD_FRIGOBLOCK_ALARMS");
            whitelistEntries.add("REEFER_BD_FRIGOBLOCK_WARNINGS");
            whitelistEntries.add("REEFER_BD_FRIGOBLOCK_INFOS");
            whitelistEntries.add("REEFER_BD_TRS_ALARMS");
            whitelistEntries.add("REEFER_BD_TRS_WARNINGS");
            whitelistEntries.add("REEFER_BD_TRS_INFOS");
            whitelistEntries.add("REEFER_BD_REEFER_OPERATING*");
            whitelistEntries.add("REEFER_BD_REEFER_STANDBY_HOURS");
            whitelistEntries.add("REEFER_BD_REEFER_SWITCH_ON_HOURS");
            whitelistEntries.add("REEFER_BD_REEFER_EVAPORATOR_COIL*");
            whitelistEntries.add("REEFER_BD_REEFER_SUPPLY_AIR*");
            whitelistEntries.add("REEFER_BD_REEFER_RETURN_AIR*");
            whitelistEntries.add("REEFER_BD_REEFER_RUN_CONTINUOUS*");
            whitelistEntries.add("REEFER_BD_REEFER_POWER_ELECTRIC*");
            whitelistEntries.add("REEFER_BD_REEFER_SETPOINT*");
            whitelistEntries.add("REEFER_BD_REEFER_ON");
            whitelistEntries.add("REEFER_BD_REEFER_FUEL");
        }
        // The entries from here on are added in both modes, whatever onlyReefer is.
        whitelistEntries.add("EVENT_BD_FUEL_ABSOLUTE");
        whitelistEntries.add("ASSET_TANK_VOLUME");
        whitelistEntries.add("TEMPERATURES");
        whitelistEntries.add("ASSET_IS_TRUCK");
        whitelistEntries.add("ASSET_NAME");
        whitelistEntries.add("ASSET_ID");
        whitelistEntries.add("ASSET_BOX_SERIAL_NUMBER");
        whitelistEntries.add("ASSET_BOX_TYPE");
        whitelistEntries.add("EVENT_AD_COUPL*");
        whitelistEntries.add("EVENT_BD_DOOR*");
        return whitelistEntries;
    }

    /**
     * Returns a list named output holding a single int_temperatures list; asset lists and the
     * signal_state item are all added to int_temperatures. Exceptions raised while reading are
     * caught, logged and turned into signal_state 2, and any asset lists already added stay in the
     * returned tree.
     */
    @Override
    public FvDataList parseJsonToFvSignals(JSONObject jData, boolean isTracy2) {
        // The outer list is the returned root; int_temperatures is attached first so it exists
        // even when nothing else is added.
        FvDataList fvDataList=new FvDataList("output");
        FvDataList fvDataListIntTemperatures=new FvDataList("int_temperatures");
        fvDataList.insertItem(fvDataListIntTemperatures);
        // Kept so the error handler can set the existing item to 2 instead of adding a second
        // signal_state; it stays null until the first asset list is built.
        FvDataString fvDataStringSignalState=null;
        try {
            JSONArray jaL=null;
            if(jData!=null) {
                // With isTracy2 the list sits at R[0].D.list, otherwise under the top-level list
                // key; a missing key or an empty R array throws and ends in signal_state 2.
                if (isTracy2) {
                    jaL = jData.getJSONArray("R").getJSONObject(0).getJSONObject("D").getJSONArray("list");
                } else {
                    jaL = jData.getJSONArray("list");
                }
                // Counts the asset lists created so far across all elements and gives the N in
                // temp_asset_N. It only grows when a list is actually made, so names stay
                // consecutive even when elements are skipped. Example: elements 0 and 1 with no
                // sensor data and element 2 with BD_TEMP1 and BD_TEMP8 give temp_asset_0 and
                // temp_asset_1.
                int tempTypeN=0;
                // i is the element's position in the response and drives only asset_connection;
                // list names come from tempTypeN.
                for (int i = 0; i < jaL.length(); i++) {
                    JSONObject jArrayElement = jaL.getJSONObject(i);
                    // Each group is optional; an absent group stays null and its checks below are
                    // skipped, but getJSONObject throws if a group is present and is not an
                    // object.
                    JSONObject jTemperatures = jArrayElement.has("TEMPERATURES") ? jArrayElement.getJSONObject("TEMPERATURES") : null;
                    JSONObject jReefer = jArrayElement.has("REEFER") ? jArrayElement.getJSONObject("REEFER") : null;
                    JSONObject jEvent = jArrayElement.has("EVENT") ? jArrayElement.getJSONObject("EVENT") : null;
                    // Defaults used when ASSET or one of its fields is absent: empty id, Trailer
                    // type, and n/a for name, box serial and box type.
                    String assetId="";
                    JSONObject jAsset = jArrayElement.has("ASSET") ? jArrayElement.getJSONObject("ASSET") : null;
                    boolean assetIsTruck=false;
                    String assetName ="n/a";
                    String obuSn ="n/a";
                    String obuType ="n/a";
                    if(jAsset!=null) {
                        // Every asset field is an object whose value sits under v; a field object
                        // without v keeps the default.
                        JSONObject jAssetId = jAsset.has("ID") ? jAsset.getJSONObject("ID") : null;
                        if (jAssetId != null) assetId = jAssetId.has("v") ? jAssetId.getString("v") : "";
                        JSONObject jAssetIsTruck = jAsset.has("IS_TRUCK") ? jAsset.getJSONObject("IS_TRUCK") : null;
                        if (jAssetIsTruck != null) assetIsTruck = jAssetIsTruck.has("v") ? jAssetIsTruck.getBoolean("v") : false;
                        JSONObject jAssetName= jAsset.has("NAME") ? jAsset.getJSONObject("NAME") : null;
                        if (jAssetName!= null) assetName = jAssetName.has("v") ? jAssetName.getString("v") : "n/a";
                        JSONObject jObuSn= jAsset.has("BOX_SERIAL_NUMBER") ? jAsset.getJSONObject("BOX_SERIAL_NUMBER") : null;
                        if (jObuSn!= null) obuSn = jObuSn.has("v") ? jObuSn.getString("v") : "n/a";
                        JSONObject jObuType= jAsset.has("BOX_TYPE") ? jAsset.getJSONObject("BOX_TYPE") : null;
                        if (jObuType!= null) obuType = jObuType.has("v") ? jObuType.getString("v") : "n/a";
                    }
                    // REEFER decides alone when it is present and non-empty; EVENT fuel and door
                    // keys are checked only when REEFER is absent or empty. So a non-empty REEFER
                    // holding none of the listed keys yields false even if EVENT has door data.
                    boolean hasReefer = false;
                    if (jReefer != null && jReefer.length() > 0) {
                        // This key list must stay in step with the reefer timestamp and value
                        // calls below; a key read there but missing here could never cause an
                        // asset list on its own.
                        hasReefer = (
                                jReefer.has("BD_REEFER_FUEL") ||
                                        jReefer.has("BD_REEFER_ON") ||
                                        jReefer.has("BD_REEFER_SETPOINT_1") ||
                                        jReefer.has("BD_REEFER_SETPOINT_2") ||
                                        jReefer.has("BD_REEFER_SETPOINT_3") ||
                                        jReefer.has("BD_REEFER_SETPOINT_4") ||
                                        jReefer.has("BD_REEFER_SETPOINT_5") ||
                                        jReefer.has("BD_REEFER_SETPOINT_6") ||
                                        jReefer.has("BD_REEFER_POWER_ELECTRIC_1") ||
                                        jReefer.has("BD_REEFER_RUN_CONTINUOUS_1") ||
                                        jReefer.has("BD_REEFER_OPERATING_MODE") ||
                                        jReefer.has("BD_REEFER_OPERATING_MODE_2") ||
                                        jReefer.has("BD_REEFER_OPERATING_MODE_3") ||
                                        jReefer.has("BD_REEFER_RETURN_AIR") ||
                                        jReefer.has("BD_REEFER_RETURN_AIR_2") ||
                                        jReefer.has("BD_REEFER_RETURN_AIR_3") ||
                                        jReefer.has("BD_REEFER_RETURN_AIR_9") ||
                                        jReefer.has("BD_REEFER_SUPPLY_AIR") ||
                                        jReefer.has("BD_REEFER_SUPPLY_AIR_2") ||
                                        jReefer.has("BD_REEFER_SUPPLY_AIR_3") ||
                                        jReefer.has("BD_REEFER_SUPPLY_AIR_4") ||
                                        jReefer.has("BD_REEFER_SUPPLY_AIR_9") ||
                                        jReefer.has("BD_REEFER_EVAPORATOR_COIL") ||
                                        jReefer.has("BD_REEFER_EVAPORATOR_COIL_2") ||
                                        jReefer.has("BD_REEFER_EVAPORATOR_COIL_3") ||
                                        jReefer.has("BD_TEMP_AMBIENT") ||
                                        jReefer.has("BD_REEFER_OPERATING_HOURS") ||
                                        jReefer.has("BD_REEFER_SWITCH_ON_HOURS") ||
                                        jReefer.has("BD_REEFER_STANDBY_HOURS") ||
                                        jReefer.has("BD_CARRIER_ALARMS") ||
                                        jReefer.has("BD_CARRIER_WARNINGS") ||
                                        jReefer.has("BD_CARRIER_INFOS") ||
                                        jReefer.has("BD_TK_ALARMS") ||
                                        jReefer.has("BD_TK_WARNINGS") ||
                                        jReefer.has("BD_TK_INFOS") ||
                                        jReefer.has("BD_MITSUBISHI_ALARMS") ||
                                        jReefer.has("BD_MITSUBISHI_WARNINGS") ||
                                        jReefer.has("BD_MITSUBISHI_INFOS") ||
                                        jReefer.has("BD_FRIGOBLOCK_ALARMS") ||
                                        jReefer.has("BD_FRIGOBLOCK_WARNINGS") ||
                                        jReefer.has("BD_FRIGOBLOCK_INFOS") ||
                                        jReefer.has("BD_TRS_ALARMS") ||
                                        jReefer.has("BD_TRS_WARNINGS") ||
                                        jReefer.has("BD_TRS_INFOS")
                        );
                    } else {
                        if (jEvent != null) {
                            if (jEvent.length() > 0) {
                                hasReefer = (
                                        jEvent.has("BD_FUEL_ABSOLUTE") ||
                                                jEvent.has("BD_DOOR_OPEN") ||
                                                jEvent.has("BD_DOOR_OPEN_2") ||
                                                jEvent.has("BD_DOOR_OPEN_3")
                                );
                            }
                        }
                    }
                    boolean hasTemperatures = false;
                    if (jTemperatures != null) {
                        if (jTemperatures.length() > 0) {
                            // Only BD_TEMP1 to BD_TEMP6 count here; BD_TEMP7 to BD_TEMP12 go to a
                            // separate list further down.
                            for (int j = 1; j <= 6; j++) {
                                String key = String.format("BD_TEMP%d", j);
                                if (jTemperatures.has(key)) {
                                    hasTemperatures = true;
                                    break;
                                }
                            }
                        }
                    }
                    // The name is computed before knowing whether a list is needed and is only
                    // used if one is created.
                    String fvDataListTempsName = String.format("temp_asset_%d", tempTypeN);
                    FvDataList fvDataListAsset=null;
                    // A list is made when either sensor set is present, and the counter is bumped
                    // at once so the next list gets the next number.
                    if(hasTemperatures || hasReefer) {
                        fvDataListAsset = new FvDataList(fvDataListTempsName);
                        fvDataListIntTemperatures.insertItem(fvDataListAsset);
                        tempTypeN++;
                    }
                    if (fvDataListAsset != null) {
                        fvDataListAsset.insertItem(new FvDataString("asset_type", assetIsTruck?"Truck":"Trailer"));
                        fvDataListAsset.insertItem(new FvDataString("asset_name", assetName));
                        fvDataListAsset.insertItem(new FvDataString("asset_id", assetId));
                        // Reader index 0 marks the list built from BD_TEMP1-6 and the reefer data;
                        // the BD_TEMP7-12 list below uses 1.
                        fvDataListAsset.insertItem(new FvDataString("asset_reader_idx", "0"));
                        // Depends on the element's position in the response, with the first
                        // element local, not on the list counter; every list built from element 0
                        // is local.
                        fvDataListAsset.insertItem(new FvDataString("asset_connection", (i==0)?"local":"remote"));
                        fvDataListAsset.insertItem(new FvDataString("obu_sn", obuSn));
                        fvDataListAsset.insertItem(new FvDataString("obu_type", obuType));
                        // Temperature values are filtered against the newest BD_TEMP1-6 timestamp
                        // of this element.
                        Date mostRecentTimestamp = null;
                        if (hasTemperatures) {
                            String mostRecentTimestampFound = null;
                            for (int j = 1; j <= 6; j++) {
                                String key = String.format("BD_TEMP%d", j);
                                // With no limit each BD_TEMPn key is read as is, and the running
                                // newest string is passed through each call. Example: BD_TEMP1 at
                                // 10:00 and BD_TEMP3 at 10:20 leave 10:20.
                                mostRecentTimestampFound = updateMasteTimestamp(key, jTemperatures, mostRecentTimestampFound, null, null);
                            }
                            // If no temperature key has a t, no timestamp item is written and
                            // mostRecentTimestamp stays null, so parseTempValues applies no age
                            // filter.
                            if (mostRecentTimestampFound != null) {
                                // The date is parsed back from the chosen string to serve as the
                                // age reference for this set.
                                mostRecentTimestamp = DateTimeUtils.parseMachineReadableDateTime(mostRecentTimestampFound);
                                fvDataListAsset.insertItem(new FvDataString("timestamp", mostRecentTimestampFound));
                            }
                            // startIndex 0 and limit 6 read BD_TEMP1 to BD_TEMP6.
                            parseTempValues("BD_TEMP", 0, 6, fvDataListAsset, jTemperatures, null, mostRecentTimestamp);
                        }
                        if (hasReefer) {
                            String mostRecentTimestampFound = null;
                            // Reset so reefer and event values are judged against their own newest
                            // time, not the temperature one; if no such time is found, no age
                            // filter applies.
                            mostRecentTimestamp = null;
                            if (jReefer != null && jReefer.length() > 0) {
                                // The newest time is taken over REEFER keys when that group has
                                // content, otherwise over EVENT fuel and door keys, mirroring how
                                // hasReefer was decided.
                                mostRecentTimestampFound = updateMasteTimestamp("BD_REEFER_FUEL", jReefer, mostRecentTimestampFound, null, null);
                                mostRecentTimestampFound = updateMasteTimestamp("BD_REEFER_ON", jReefer, mostRecentTimestampFound, null, null);
                                // Limit 6 with no first key reads BD_REEFER_SETPOINT_1 to
                                // BD_REEFER_SETPOINT_6.
                                mostRecentTimestampFound = updateMasteTimestamp("BD_REEFER_SETPOINT_", jReefer, mostRecentTimestampFound, 6, null);
                                mostRecentTimestampFound = updateMasteTimestamp("BD_REEFER_POWER_ELECTRIC_1", jReefer, mostRecentTimestampFound, null, null);
                                mostRecentTimestampFound = updateMasteTimestamp("BD_REEFER_RUN_CONTINUOUS_1", jReefer, mostRecentTimestampFound, null, null);
                                // The first key replaces the k=1 name, so this reads
                                // BD_REEFER_OPERATING_MODE, then BD_REEFER_OPERATING_MODE_2 and
                                // _3; the evaporator coil call works the same way.
                                mostRecentTimestampFound = updateMasteTimestamp("BD_REEFER_OPERATING_MODE_", jReefer, mostRecentTimestampFound, 3, "BD_REEFER_OPERATING_MODE");
                                mostRecentTimestampFound = updateMasteTimestamp("BD_REEFER_RETURN_AIR", jReefer, mostRecentTimestampFound, null, null);
                                mostRecentTimestampFound = updateMasteTimestamp("BD_REEFER_RETURN_AIR_2", jReefer, mostRecentTimestampFound, null, null);
                                mostRecentTimestampFound = updateMasteTimestamp("BD_REEFER_RETURN_AIR_3", jReefer, mostRecentTimestampFound, null, null);
                                mostRecentTimestampFound = updateMasteTimestamp("BD_REEFER_RETURN_AIR_9", jReefer, mostRecentTimestampFound, null, null);
                                mostRecentTimestampFound = updateMasteTimestamp("BD_REEFER_SUPPLY_AIR", jReefer, mostRecentTimestampFound, null, null);
                                mostRecentTimestampFound = updateMasteTimestamp("BD_REEFER_SUPPLY_AIR_2", jReefer, mostRecentTimestampFound, null, null);
                                mostRecentTimestampFound = updateMasteTimestamp("BD_REEFER_SUPPLY_AIR_3", jReefer, mostRecentTimestampFound, null, null);
                                mostRecentTimestampFound = updateMasteTimestamp("BD_REEFER_SUPPLY_AIR_4", jReefer, mostRecentTimestampFound, null, null);
                                mostRecentTimestampFound = updateMasteTimestamp("BD_REEFER_SUPPLY_AIR_9", jReefer, mostRecentTimestampFound, null, null);
                                mostRecentTimestampFound = updateMasteTimestamp("BD_REEFER_EVAPORATOR_COIL_", jReefer, mostRecentTimestampFound, 3, "BD_REEFER_EVAPORATOR_COIL");
                                mostRecentTimestampFound = updateMasteTimestamp("BD_TEMP_AMBIENT", jReefer, mostRecentTimestampFound, null, null);
                                mostRecentTimestampFound = updateMasteTimestamp("BD_REEFER_OPERATING_HOURS", jReefer, mostRecentTimestampFound, null, null);
                                mostRecentTimestampFound = updateMasteTimestamp("BD_REEFER_SWITCH_ON_HOURS", jReefer, mostRecentTimestampFound, null, null);
                                mostRecentTimestampFound = updateMasteTimestamp("BD_REEFER_STANDBY_HOURS", jReefer, mostRecentTimestampFound, null, null);
                                mostRecentTimestampFound = updateMasteTimestamp("BD_CARRIER_ALARMS", jReefer, mostRecentTimestampFound, null, null);
                                mostRecentTimestampFound = updateMasteTimestamp("BD_CARRIER_WARNINGS", jReefer, mostRecentTimestampFound, null, null);
                                mostRecentTimestampFound = updateMasteTimestamp("BD_CARRIER_INFOS", jReefer, mostRecentTimestampFound, null, null);
                                mostRecentTimestampFound = updateMasteTimestamp("BD_TK_ALARMS", jReefer, mostRecentTimestampFound, null, null);
                                mostRecentTimestampFound = updateMasteTimestamp("BD_TK_WARNINGS", jReefer, mostRecentTimestampFound, null, null);
                                mostRecentTimestampFound = updateMasteTimestamp("BD_TK_INFOS", jReefer, mostRecentTimestampFound, null, null);
                                mostRecentTimestampFound = updateMasteTimestamp("BD_MITSUBISHI_ALARMS", jReefer, mostRecentTimestampFound, null, null);
                                mostRecentTimestampFound = updateMasteTimestamp("BD_MITSUBISHI_WARNINGS", jReefer, mostRecentTimestampFound, null, null);
                                mostRecentTimestampFound = updateMasteTimestamp("BD_MITSUBISHI_INFOS", jReefer, mostRecentTimestampFound, null, null);
                                mostRecentTimestampFound = updateMasteTimestamp("BD_FRIGOBLOCK_ALARMS", jReefer, mostRecentTimestampFound, null, null);
                                mostRecentTimestampFound = updateMasteTimestamp("BD_FRIGOBLOCK_WARNINGS", jReefer, mostRecentTimestampFound, null, null);
                                mostRecentTimestampFound = updateMasteTimestamp("BD_FRIGOBLOCK_INFOS", jReefer, mostRecentTimestampFound, null, null);
                                mostRecentTimestampFound = updateMasteTimestamp("BD_TRS_ALARMS", jReefer, mostRecentTimestampFound, null, null);
                                mostRecentTimestampFound = updateMasteTimestamp("BD_TRS_WARNINGS", jReefer, mostRecentTimestampFound, null, null);
                                mostRecentTimestampFound = updateMasteTimestamp("BD_TRS_INFOS", jReefer, mostRecentTimestampFound, null, null);
                            } else {
                                if (jEvent != null) {
                                    if (jEvent.length() > 0) {
                                        mostRecentTimestampFound = updateMasteTimestamp("BD_FUEL_ABSOLUTE", jEvent, mostRecentTimestampFound, null, null);
                                        // Reads BD_DOOR_OPEN, BD_DOOR_OPEN_2 and BD_DOOR_OPEN_3.
                                        mostRecentTimestampFound = updateMasteTimestamp("BD_DOOR_OPEN_", jEvent, mostRecentTimestampFound, 3, "BD_DOOR_OPEN");
                                    }
                                }
                            }
                            if (mostRecentTimestampFound != null) {
                                mostRecentTimestamp = DateTimeUtils.parseMachineReadableDateTime(mostRecentTimestampFound);
                                // Stored as timestamp_coolunit so it sits beside the temperature
                                // timestamp in the same list rather than sharing its name.
                                fvDataListAsset.insertItem(new FvDataString("timestamp_coolunit", mostRecentTimestampFound));
                            }
                            // EVENT values are copied whenever the group exists, even when the
                            // reference time came from REEFER; they are filtered against that same
                            // time.
                            if (jEvent != null) {
                                parseTempValues("BD_FUEL_ABSOLUTE", 0, null, fvDataListAsset, jEvent, null, mostRecentTimestamp);
                                parseTempValues("BD_DOOR_OPEN_", 0, 3, fvDataListAsset, jEvent, "BD_DOOR_OPEN", mostRecentTimestamp);
                            }
                            // TANK_VOLUME is read from ASSET with no time reference, so it is
                            // copied whenever its entry has both t and v.
                            if (jArrayElement.has("ASSET")) {
                                JSONObject jAssetTemp = jArrayElement.getJSONObject("ASSET");
                                if(jAssetTemp != null) {
                                    parseTempValues("TANK_VOLUME", 0, null, fvDataListAsset, jAssetTemp, null, null);
                                }
                            }
                            if (jReefer != null) {
                                if (jReefer.length() > 0) {
                                    // Each call copies at most the keys named by its pattern; keys
                                    // missing from REEFER are skipped without a message.
                                    parseTempValues("BD_REEFER_FUEL", 0, null, fvDataListAsset, jReefer, null, mostRecentTimestamp);
                                    parseTempValues("BD_REEFER_ON", 0, null, fvDataListAsset, jReefer, null, mostRecentTimestamp);
                                    parseTempValues("BD_REEFER_SETPOINT_", 0, 6, fvDataListAsset, jReefer, null, mostRecentTimestamp);
                                    parseTempValues("BD_REEFER_POWER_ELECTRIC_1", 0, null, fvDataListAsset, jReefer, null, mostRecentTimestamp);
                                    parseTempValues("BD_REEFER_RUN_CONTINUOUS_1", 0, null, fvDataListAsset, jReefer, null, mostRecentTimestamp);
                                    parseTempValues("BD_REEFER_OPERATING_MODE_", 0, 3, fvDataListAsset, jReefer, "BD_REEFER_OPERATING_MODE", mostRecentTimestamp);
                                    parseTempValues("BD_REEFER_RETURN_AIR", 0, null, fvDataListAsset, jReefer, null, mostRecentTimestamp);
                                    // RETURN_AIR and RETURN_AIR_2 both map to RA1, and the supply
                                    // air pairs share SA1 and SA2, so the order of these calls
                                    // decides which value is written last.
                                    parseTempValues("BD_REEFER_RETURN_AIR_2", 0, null, fvDataListAsset, jReefer, null, mostRecentTimestamp);
                                    parseTempValues("BD_REEFER_RETURN_AIR_3", 0, null, fvDataListAsset, jReefer, null, mostRecentTimestamp);
                                    parseTempValues("BD_REEFER_RETURN_AIR_9", 0, null, fvDataListAsset, jReefer, null, mostRecentTimestamp);
                                    parseTempValues("BD_REEFER_SUPPLY_AIR", 0, null, fvDataListAsset, jReefer, null, mostRecentTimestamp);
                                    parseTempValues("BD_REEFER_SUPPLY_AIR_2", 0, null, fvDataListAsset, jReefer, null, mostRecentTimestamp);
                                    parseTempValues("BD_REEFER_SUPPLY_AIR_3", 0, null, fvDataListAsset, jReefer, null, mostRecentTimestamp);
                                    parseTempValues("BD_REEFER_SUPPLY_AIR_4", 0, null, fvDataListAsset, jReefer, null, mostRecentTimestamp);
                                    parseTempValues("BD_REEFER_SUPPLY_AIR_9", 0, null, fvDataListAsset, jReefer, null, mostRecentTimestamp);
                                    parseTempValues("BD_REEFER_EVAPORATOR_COIL_", 0, 3, fvDataListAsset, jReefer, "BD_REEFER_EVAPORATOR_COIL", mostRecentTimestamp);
                                    parseTempValues("BD_TEMP_AMBIENT", 0, null, fvDataListAsset, jReefer, null, mostRecentTimestamp);
                                    parseTempValues("BD_REEFER_OPERATING_HOURS", 0, null, fvDataListAsset, jReefer, null, mostRecentTimestamp);
                                    parseTempValues("BD_REEFER_SWITCH_ON_HOURS", 0, null, fvDataListAsset, jReefer, null, mostRecentTimestamp);
                                    parseTempValues("BD_REEFER_STANDBY_HOURS", 0, null, fvDataListAsset, jReefer, null, mostRecentTimestamp);
                                    // Alert arrays go through parseTempAlertArray; the letter tags
                                    // each code with its source, e.g. c for the BD_CARRIER_ keys
                                    // and trs for the BD_TRS_ keys.
                                    parseTempAlertArray("BD_CARRIER_ALARMS", "alarm_", fvDataListAsset, jReefer, mostRecentTimestamp, "c");
                                    parseTempAlertArray("BD_CARRIER_WARNINGS", "warning_", fvDataListAsset, jReefer, mostRecentTimestamp, "c");
                                    parseTempAlertArray("BD_CARRIER_INFOS", "info_", fvDataListAsset, jReefer, mostRecentTimestamp, "c");
                                    parseTempAlertArray("BD_TK_ALARMS", "alarm_", fvDataListAsset, jReefer, mostRecentTimestamp, "t");
                                    parseTempAlertArray("BD_TK_WARNINGS", "warning_", fvDataListAsset, jReefer, mostRecentTimestamp, "t");
                                    parseTempAlertArray("BD_TK_INFOS", "info_", fvDataListAsset, jReefer, mostRecentTimestamp, "t");
                                    parseTempAlertArray("BD_MITSUBISHI_ALARMS", "alarm_", fvDataListAsset, jReefer, mostRecentTimestamp, "m");
                                    parseTempAlertArray("BD_MITSUBISHI_WARNINGS", "warning_", fvDataListAsset, jReefer, mostRecentTimestamp, "m");
                                    parseTempAlertArray("BD_MITSUBISHI_INFOS", "info_", fvDataListAsset, jReefer, mostRecentTimestamp, "m");
                                    parseTempAlertArray("BD_FRIGOBLOCK_ALARMS", "alarm_", fvDataListAsset, jReefer, mostRecentTimestamp, "fb");
                                    parseTempAlertArray("BD_FRIGOBLOCK_WARNINGS", "warning_", fvDataListAsset, jReefer, mostRecentTimestamp, "fb");
                                    parseTempAlertArray("BD_FRIGOBLOCK_INFOS", "info_", fvDataListAsset, jReefer, mostRecentTimestamp, "fb");
                                    parseTempAlertArray("BD_TRS_ALARMS", "alarm_", fvDataListAsset, jReefer, mostRecentTimestamp, "trs");
                                    parseTempAlertArray("BD_TRS_WARNINGS", "warning_", fvDataListAsset, jReefer, mostRecentTimestamp, "trs");
                                    parseTempAlertArray("BD_TRS_INFOS", "info_", fvDataListAsset, jReefer, mostRecentTimestamp, "trs");
                                }
                            }
                        }
                        // The first asset list in the whole response sets signal_state to 0, and
                        // later lists reuse the item. The item is inserted into int_temperatures
                        // right after that first list, not at the start.
                        if (fvDataStringSignalState == null) {
                            fvDataStringSignalState = new FvDataString("signal_state", "0");
                            fvDataListIntTemperatures.insertItem(fvDataStringSignalState);
                        }
                    }
                    // Second sensor set: BD_TEMP7 to BD_TEMP12 of the same element get their own
                    // list with reader index 1, whether or not the first set or reefer data
                    // existed.
                    if (jTemperatures != null) {
                        if (jTemperatures.length() > 0) {
                            fvDataListTempsName = String.format("temp_asset_%d", tempTypeN);
                            fvDataListAsset = null;
                            // The loop stops as soon as one of BD_TEMP7-12 is found, so at most
                            // one list is created and the counter rises by one.
                            for (int j = 7; j <= 12 && fvDataListAsset == null; j++) {
                                String key = String.format("BD_TEMP%d", j);
                                if (jTemperatures.has(key)) {
                                    fvDataListAsset = new FvDataList(fvDataListTempsName);
                                    fvDataListIntTemperatures.insertItem(fvDataListAsset);
                                    tempTypeN++;
                                }
                            }
                            if (fvDataListAsset != null) {
                                // Same asset fields as the first list, so both lists from one
                                // element carry identical identity data apart from the reader
                                // index.
                                fvDataListAsset.insertItem(new FvDataString("asset_type", assetIsTruck?"Truck":"Trailer"));
                                fvDataListAsset.insertItem(new FvDataString("asset_name", assetName));
                                fvDataListAsset.insertItem(new FvDataString("asset_id", assetId));
                                fvDataListAsset.insertItem(new FvDataString("asset_reader_idx", "1"));
                                fvDataListAsset.insertItem(new FvDataString("asset_connection", (i==0)?"local":"remote"));
                                fvDataListAsset.insertItem(new FvDataString("obu_sn", obuSn));
                                fvDataListAsset.insertItem(new FvDataString("obu_type", obuType));
                                Date mostRecentTimestamp = null;
                                String mostRecentTimestampFound = null;
                                for (int j = 7; j <= 12; j++) {
                                    String key = String.format("BD_TEMP%d", j);
                                    mostRecentTimestampFound = updateMasteTimestamp(key, jTemperatures, mostRecentTimestampFound, null, null);
                                }
                                if (mostRecentTimestampFound != null) {
                                    mostRecentTimestamp = DateTimeUtils.parseMachineReadableDateTime(mostRecentTimestampFound);
                                    fvDataListAsset.insertItem(new FvDataString("timestamp", mostRecentTimestampFound));
                                }
                                // startIndex 6 and limit 12 read BD_TEMP7 to BD_TEMP12, which
                                // KEY_MAP renames to T1 to T6 inside this separate list.
                                parseTempValues("BD_TEMP", 6, 12, fvDataListAsset, jTemperatures, null, mostRecentTimestamp);
                                if (fvDataStringSignalState == null) {
                                    fvDataStringSignalState = new FvDataString("signal_state", "0");
                                    fvDataListIntTemperatures.insertItem(fvDataStringSignalState);
                                }
                            }
                        }
                    }
                }
                // No asset list was built from any element, including when the list is empty:
                // signal_state 1.
                if (fvDataStringSignalState == null) {
                    fvDataStringSignalState = new FvDataString("signal_state", "1");
                    fvDataListIntTemperatures.insertItem(fvDataStringSignalState);
                }
            } else {
                // Null input gives signal_state 2 and no asset lists.
                fvDataStringSignalState = new FvDataString("signal_state", "2");
                fvDataListIntTemperatures.insertItem(fvDataStringSignalState);
            }
        } catch (Exception e) {
            // Any throw inside the loop lands here, such as a group of the wrong JSON type or a
            // bad list path; lists already built stay in the result.
            Trace.e(TAG, "restDataParserTermperatures::parseRestData: exception trying to parse restData", e);
            //Set the signal state to error (2)
            if(fvDataStringSignalState==null) {
                fvDataListIntTemperatures.insertItem(new FvDataString("signal_state", "2"));
            } else {
                // Overwrites the existing item so int_temperatures keeps a single signal_state.
                fvDataStringSignalState.mValue = "2";
            }
        }
        return fvDataList;
    }

    /**
     * Returns the newest t string among the keys named by key, limit and firstKey in j, or
     * mostRecentString if none is newer. Comparison uses parsed dates, but the original string is
     * returned so callers can store it unchanged and parse it again. A strictly later time
     * replaces the current one; an equal time keeps the earlier string. It throws if a named key
     * holds a non-object.
     */
    private String updateMasteTimestamp(String key, JSONObject j, String mostRecentString, Integer limit, String firstKey) throws Exception {
        Date mostRecentDate = null;
        // The running result travels between calls as a string, so it is re-parsed here on every
        // call.
        if(mostRecentString!=null) mostRecentDate = DateTimeUtils.parseMachineReadableDateTime(mostRecentString);
        // Without a limit only the bare key is read, once; with a limit, names run key1 to keyN,
        // except that firstKey, if given, replaces the first. Example: BD_REEFER_SETPOINT_ with
        // limit 6 reads BD_REEFER_SETPOINT_1 to BD_REEFER_SETPOINT_6.
        int limitToUse = 1;
        if(limit!=null) {
            limitToUse = limit;
        }
        for(int k = 1; k <= limitToUse; k++) {
            String keyToUse = (k==1 && firstKey!=null)?firstKey:(limit!=null?String.format("%s%d", key, k):key);
            JSONObject jKey = j.has(keyToUse)? j.getJSONObject(keyToUse) : null;
            if(jKey!=null) {
                if(jKey.has("t")) {
                    String timestampString = jKey.getString("t");
                    if (timestampString != null) {
                        Date timestampDate = DateTimeUtils.parseMachineReadableDateTime(timestampString);
                        // While no date is held, the first timestamp found is taken as is; after
                        // that, a later one replaces it only when it parses to a date that is
                        // strictly newer.
                        if((mostRecentDate==null) || (timestampDate!=null && mostRecentDate!=null && mostRecentDate.getTime()<timestampDate.getTime())) {
                            mostRecentString = timestampString;
                            mostRecentDate = timestampDate;
                        }
                    }
                }
            }
        }
        return mostRecentString;
    }

    /**
     * Maps source keys to the short item names written into asset lists; parseTempValues writes
     * only keys present here and logs the rest. BD_TEMP7 to BD_TEMP12 reuse T1 to T6 because they
     * land in a separate asset list.
     */
    private static final Map<String, String> KEY_MAP = new HashMap<>();
    static {
        // BD_TEMP
        KEY_MAP.put("BD_TEMP1", "T1");
        KEY_MAP.put("BD_TEMP2", "T2");
        KEY_MAP.put("BD_TEMP3", "T3");
        KEY_MAP.put("BD_TEMP4", "T4");
        KEY_MAP.put("BD_TEMP5", "T5");
        KEY_MAP.put("BD_TEMP6", "T6");

        // Second BD_TEMP set (reader index 1)
        KEY_MAP.put("BD_TEMP7", "T1");
        KEY_MAP.put("BD_TEMP8", "T2");
        KEY_MAP.put("BD_TEMP9", "T3");
        KEY_MAP.put("BD_TEMP10", "T4");
        KEY_MAP.put("BD_TEMP11", "T5");
        KEY_MAP.put("BD_TEMP12", "T6");

        // Fuel, tank
        KEY_MAP.put("BD_REEFER_FUEL", "fuellevel");
        KEY_MAP.put("BD_FUEL_ABSOLUTE", "fuelabsolute");
        KEY_MAP.put("TANK_VOLUME", "tankvolume");

        // REEFER
        KEY_MAP.put("BD_REEFER_ON", "pwron");
        KEY_MAP.put("BD_REEFER_SETPOINT_1", "SP1");
        KEY_MAP.put("BD_REEFER_SETPOINT_2", "SP2");
        KEY_MAP.put("BD_REEFER_SETPOINT_3", "SP3");
        KEY_MAP.put("BD_REEFER_SETPOINT_4", "SP4");
        KEY_MAP.put("BD_REEFER_SETPOINT_5", "SP5");
        KEY_MAP.put("BD_REEFER_SETPOINT_6", "SP6");
        KEY_MAP.put("BD_REEFER_POWER_ELECTRIC_1", "PE");
        KEY_MAP.put("BD_REEFER_RUN_CONTINUOUS_1", "RC");
        KEY_MAP.put("BD_REEFER_OPERATING_MODE", "OM1");
        KEY_MAP.put("BD_REEFER_OPERATING_MODE_2", "OM2");
        KEY_MAP.put("BD_REEFER_OPERATING_MODE_3", "OM3");
        KEY_MAP.put("BD_REEFER_RETURN_AIR", "RA1");
        // Two source keys share RA1 here, and likewise SA1 and SA2 below, so both end up under one
        // item name in the asset list.
        KEY_MAP.put("BD_REEFER_RETURN_AIR_2", "RA1");
        KEY_MAP.put("BD_REEFER_RETURN_AIR_3", "RA2");
        KEY_MAP.put("BD_REEFER_RETURN_AIR_9", "RA3");
        KEY_MAP.put("BD_REEFER_SUPPLY_AIR", "SA1");
        KEY_MAP.put("BD_REEFER_SUPPLY_AIR_2", "SA1");
        KEY_MAP.put("BD_REEFER_SUPPLY_AIR_3", "SA2");
        KEY_MAP.put("BD_REEFER_SUPPLY_AIR_4", "SA2");
        KEY_MAP.put("BD_REEFER_SUPPLY_AIR_9", "SA3");
        KEY_MAP.put("BD_REEFER_EVAPORATOR_COIL", "EC1");
        KEY_MAP.put("BD_REEFER_EVAPORATOR_COIL_2", "EC2");
        KEY_MAP.put("BD_REEFER_EVAPORATOR_COIL_3", "EC3");
        KEY_MAP.put("BD_TEMP_AMBIENT", "ambient");
        KEY_MAP.put("BD_REEFER_OPERATING_HOURS", "h_diesel");
        KEY_MAP.put("BD_REEFER_SWITCH_ON_HOURS", "h_switch_on");
        KEY_MAP.put("BD_REEFER_STANDBY_HOURS", "h_standby");

        // EVENT BD
        KEY_MAP.put("BD_DOOR_OPEN", "door_open_1");
        KEY_MAP.put("BD_DOOR_OPEN_2", "door_open_2");
        KEY_MAP.put("BD_DOOR_OPEN_3", "door_open_3");

        // CARRIER, TK, MITSUBISHI, FRIGOBLOCK, TRS alerts are handled by parseTempAlertArray
    }

    //Used for temperatures (BD_TEMP1, BD_TEMP2, ...) and for single-item parameters (e.g. BD_REEFER_FUEL, BD_REEFER_ON)
    private void parseTempValues(String key, int startIndex, Integer limit, FvDataList fvDataList, JSONObject jSource, String firstKey, Date mostRecentTimestamp) throws Exception {
        int limitToUse = 1;
        if(limit!=null) {
            limitToUse = limit;
        }
        // With limit null, limitToUse is 1, so the bare key is read only when startIndex is 0; any
        // larger startIndex skips the loop entirely.
        for(int k = startIndex+1; k <= limitToUse; k++) {
            // firstKey only takes effect when the loop starts at k=1, that is, with startIndex 0.
            String keyToUse = (k==1 && firstKey!=null)?firstKey:(limit!=null?String.format("%s%d", key, k):key);
            JSONObject jKey = jSource.has(keyToUse)? jSource.getJSONObject(keyToUse) : null;
            if (jKey != null) {
                String mappedKey = KEY_MAP.get(keyToUse);
                if (mappedKey != null) { //Interesting key - found in the map

                    // An entry without t is dropped even when no reference time is given.
                    if (jKey.has("t")) {
                        String timestampString = jKey.getString("t");
                        if ((mostRecentTimestamp == null) || (((mostRecentTimestamp.getTime() - 1500000) <= DateTimeUtils.parseMachineReadableDateTime(timestampString).getTime()))) { //Accept values at most 25 minutes older than the most recent timestamp
                            if (jKey.has("v")) {
                                String stringValue = jKey.getString("v");
                                fvDataList.replaceOrInsertItem(new FvDataString(mappedKey, stringValue)); //Several keys map to the same name
                            }
                        }
                    }
                } else { //Found key which is not on the map
                    // Unmapped keys are logged but not written, so a key added to a call also
                    // needs a KEY_MAP entry before its value appears.
                    Trace.w(TAG, "No mapping found for key: " + keyToUse);
                }
            }
        }
    }

    /**
     * Copies a JSON array of alert codes under one key into items numbered from the prefix, each
     * value preceded by letter, then adds a prefix count item with the array length. It applies
     * the same t presence and 1,500,000 ms age check as parseTempValues. Example: BD_TK_ALARMS
     * with v holding 12 and 34 and prefix alarm_ yields alarm_0 = t12, alarm_1 = t34 and
     * alarm_count = 2.
     */
    private void parseTempAlertArray(String key, String keyPrefix, FvDataList fvDataList, JSONObject jSource, Date mostRecentTimestamp, String letter) throws Exception {
        // A null source, a missing key, a missing t or a t that fails the age check writes
        // nothing, not even a count.
        if(jSource!=null) {
            JSONObject jKey = jSource.has(key) ? jSource.getJSONObject(key) : null;
            if (jKey != null) {
                if (jKey.has("t")) {
                    String timestampString = jKey.getString("t");
                    if ((mostRecentTimestamp == null) || (((mostRecentTimestamp.getTime() - 1500000) <= DateTimeUtils.parseMachineReadableDateTime(timestampString).getTime()))) { //If within 25 minutes
                        if (jKey.has("v")) {
                            JSONArray jeArray = jKey.getJSONArray("v");
                            for (int k = 0; k < jeArray.length(); k++) {
                                String alarmString = jeArray.getString(k);
                                // Indices start at 0 here, while parseTempValues numbers keys from
                                // 1.
                                String alarmKey = String.format("%s%d", keyPrefix, k);
                                // A null letter leaves the code unchanged; every call in this
                                // class passes one.
                                if(letter!=null) {
                                    alarmString = letter + alarmString;
                                }
                                fvDataList.insertItem(new FvDataString(alarmKey, alarmString));
                            }
                            // The count is written even for an empty array, giving a count of 0
                            // and no numbered items.
                            String alarmKey = String.format("%scount", keyPrefix);
                            String alarmCount = String.format("%d", jeArray.length());
                            fvDataList.insertItem(new FvDataString(alarmKey, alarmCount));
                        }
                    }
                }
            }
        }
    }

}
