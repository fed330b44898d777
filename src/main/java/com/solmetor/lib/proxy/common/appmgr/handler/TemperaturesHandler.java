/*
 * Builds client-facing Temperatures snapshots from the data-manager signal "int_temperatures",
 * which a periodic REST client fills from the server's latest asset data. It then merges in local
 * truck sensor signals, Bluetooth live readings and Bluetooth-found fleet devices.
 * queryTemperatures and getNumTemperatureAssets first set the interval on the REST client and call
 * update(), then read the signal. createTemperaturesDataFromList converts each temp_asset_N
 * sublist, applies local data, BLE live data and BLE search results in that order, optionally
 * narrows the result to one asset, and attaches ranges and alarm details. Three static flags
 * written by configure steer the merge steps for every instance, and the remaining methods
 * invalidate data after a vehicle change or pass driver actions on to the alarm or range
 * components.
 */
package com.solmetor.lib.proxy.common.appmgr.handler;

import android.text.TextUtils;

import com.torlerel.android.util.DateTimeUtils;
import com.torlerel.android.util.RestRequest;
import com.torlerel.rt.comp.datamgr.IDataMgr;
import com.torlerel.rt.comp.datamgr.Signal;
import com.torlerel.rt.comp.datamgr.SignalStatus;
import com.torlerel.rt.core.Runtime;
import com.torlerel.rt.core.Trace;
import com.torlerel.rt.core.fvdata.FvDataList;
import com.torlerel.rt.core.fvdata.FvDataLong;
import com.torlerel.rt.core.fvdata.FvDataString;
import com.torlerel.rt.core.fvdata.IFvData;
import com.torlerel.rt.core.util.StringUtils;
import com.solmetor.lib.proxy.common.remoterequest.IRemoteRequestClient;
import com.solmetor.lib.proxy.common.remoterequest.JsonToSignalParserTemperatures;
import com.solmetor.lib.proxy.common.rest.IRestConnMgr;
import com.solmetor.lib.proxy.common.tccalarms.ITccAlarmMgr;
import com.solmetor.lib.proxy.common.temperatureranges.ITemperatureRanges;
import com.zendazo.interfaces.IDevBtConnection;
import com.zendazo.interfaces.IFleetDevMgr;

import eu.ralvara.common.model.AssetTccAlarms;
import eu.ralvara.common.model.BleLiveTempAsset;
import eu.ralvara.common.model.DriverAction;
import eu.ralvara.common.model.FleetDev;
import eu.ralvara.common.model.OBU;
import eu.ralvara.common.model.TemperatureAsset;
import eu.ralvara.common.model.TemperatureAsset.AssetConnectionType;
import eu.ralvara.common.model.TemperatureRange;
import eu.ralvara.common.model.TemperatureSensor;
import eu.ralvara.common.model.Temperatures;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Each instance holds only the REST client and its interval. The conversion helpers are static, so
 * createTemperaturesDataFromList can run without an instance, and they read the static flags
 * below.
 */
public class TemperaturesHandler implements IQueryTemperatures {
    private static final String TAG = "TemperaturesHandler";

    /**
     * Static, so configure on any instance changes every instance and the static conversion path.
     * When true, createTemperaturesDataFromList copies the BLE system state and
     * applyBleLiveTemperatureData overlays Bluetooth live readings.
     */
    private static boolean mIsBleLiveTemperaturesEnabled = false;
    /**
     * When true, applyLocalBleSearchDataAndSetConnType attaches Bluetooth addresses to known
     * assets and appends GW_PRO devices that match no asset.
     */
    private static boolean mIsBleDataConnectionEnabled = false;
    /**
     * When true, the local sensor signals are counted and merged: int_ValueTemperatureSensorN for
     * bus 0 and int_ValueTemperatureSensN_2 for bus 1, with N from 1 to 6.
     */
    private static boolean mUseLocalTemperatureDataEnabled = false;

    /**
     * A QueryFailedException indicates that querying the temperature data failed.
     */
    public static class QueryFailedException extends Exception {
        public QueryFailedException() {
        }

        public QueryFailedException(String reason) {
            super(reason);
        }
    }

    /**
     * Remote temperature request client
     */
    private final IRemoteRequestClient mRemoteReqTemper;

    /**
     * Query interval in seconds
     */
    private final int mRequestInterval;

    /**
     * Static and initialised to false. It gates the step in applyBleLiveTemperatureData that
     * appends recent live BLE assets not matched to any existing asset.
     */
    private static boolean bEnableOfflineMode = false;

    /**
     * Create temperature handler
     *
     * @param requestIntervalSecs The temperature query interval in seconds
     */
    public TemperaturesHandler(int requestIntervalSecs) {
        // The interval is stored here and applied to the REST client before each update() call in
        // queryTemperatures and getNumTemperatureAssets, not at creation.
        mRequestInterval = requestIntervalSecs;

        String strReqUrl = "/REST/v1/assets/latestData/";
        JsonToSignalParserTemperatures parser = new JsonToSignalParserTemperatures();
        // The whitelist comes from the same parser that later handles the replies, so the
        // requested fields and the parsed fields stay in step. The entries are joined with commas
        // after the fixed fmt=DP parameter.
        String strParamsTemp = "?fmt=DP&whitelist=" + TextUtils.join(",", parser.getWhitelistEntries(false));
        RestRequest request = new RestRequest("ReqTemp", strReqUrl + strParamsTemp, null);
        // If CompRestConnMgr is not registered, mRemoteReqTemper stays null and both query methods
        // skip the update. They then only read whatever int_temperatures already holds.
        IRestConnMgr compRestConnMgr = (IRestConnMgr) Runtime.getComponent("CompRestConnMgr");
        if (compRestConnMgr != null) {
            mRemoteReqTemper = compRestConnMgr.createRemoteRestRequestClient("TEMP", request, null);
            // The parser is attached as the reply parser of the client created with the "TEMP" id.
            // Without it the client's replies would not be handled by this parser.
            mRemoteReqTemper.addReplyParser(parser);
        } else {
            mRemoteReqTemper = null;
        }
    }

    /**
     * Writes the three static flags. Until it is called all three are false, and
     * createTemperaturesDataFromList converts only the server list and sets the default connection
     * types.
     */
    public void configure(boolean bUseLocalTemperatureData, boolean bBleDataConnEnabled, boolean bBleLiveTempsEnabled) {
        mUseLocalTemperatureDataEnabled = bUseLocalTemperatureData;
        mIsBleDataConnectionEnabled = bBleDataConnEnabled;
        mIsBleLiveTemperaturesEnabled = bBleLiveTempsEnabled;

    }

    /**
     * Reset temperature assets on signal int_temperatures that are related or were related to the trailer with the obu_sn
     * <p>
     * If bTruckChanged the asset values that might come from local TPMS are usually invalidated too.
     *
     * @param strOldTrailerUniqueId the old trailer unique id (asset name or obu_sn)
     * @param bTruckChanged         true if truck changed
     */
    public void invalidateTrailerData(String strOldTrailerUniqueId, boolean bTruckChanged) {
        // Traces both arguments for diagnosis. A null strOldTrailerUniqueId matches no asset name,
        // so with a valid signal and no truck change nothing is pruned.
        Trace.d(TAG, "invalidateTrailerData strOldTrailerUniqueId:" + strOldTrailerUniqueId + " truckChange:" + bTruckChanged);
        // deactivate temperatures asset(s)
        IDataMgr datamgr = (IDataMgr) Runtime.getComponent("DataMgr");
        // Without the data manager the method does nothing.
        if (datamgr != null) {
            // read and lock current value
            Signal signal = datamgr.getSignal("int_temperatures");
            // Pruning is only attempted when the signal is valid and only the trailer changed. A
            // truck change, or an invalid or unavailable signal, sends control to the else branch,
            // which invalidates the whole signal instead.
            if (signal.getStatus() == SignalStatus.VALID && !bTruckChanged) {
                FvDataList list = (FvDataList) signal.getValue();
                // The signal_state entry shares the list with the asset sublists and is excluded
                // from the count. For example, a list holding signal_state and three assets has
                // four items, which gives numItems 3.
                int numItems = 0; // number of items in the list
                if (list != null) {
                    int numAssets = list.getNumItems(); // number of all sub-items
                    FvDataString stateItem = (FvDataString) list.getItem("signal_state");
                    if (stateItem != null) {
                        // one item less
                        numAssets = numAssets - 1;
                    }
                    numItems = numAssets;
                }
                int numRemaining = numItems;
                // so now iterate over all possible asset structures
                boolean bRemoveAssets = false;
                // Assets are looked up by the keys temp_asset_0 to temp_asset_(numItems-1). Once
                // the asset named strOldTrailerUniqueId is found, it and every later indexed asset
                // are removed. With assets 0, 1 and 2 and a match at 1, assets 1 and 2 are removed
                // and numRemaining drops from 3 to 1.
                for (int i = 0; i < numItems; i++) {
                    FvDataList assetitem = (FvDataList) list.getItem(String.format("temp_asset_%d", i));
                    if (assetitem != null) {
                        if (!bRemoveAssets) {
                            String assetName = assetitem.getValueAsString("asset_name", null);
                            // Missing asset names compare as null and never match.
                            if (strOldTrailerUniqueId != null && strOldTrailerUniqueId.equals(assetName)) {
                                bRemoveAssets = true;
                            }
                        }
                        if (bRemoveAssets) {
                            list.removeItem(assetitem);
                            numRemaining--;
                        }
                    }
                }
                // store and publish value only if we have at least 1 asset
                if (numRemaining > 0) {
                    // The pruned list, which keeps its signal_state entry, is written back under
                    // the reason string "invalidateTrailerData".
                    datamgr.setSignals(list, "invalidateTrailerData");
                } else {
                    // When every asset was removed, or the list was empty or null, the signal is
                    // marked invalid instead of being published empty.
                    datamgr.setSignalStatusInvalid("int_temperatures", "invalidateTemperatureData");
                }

            } else {
                // Reached on a truck change or when int_temperatures is not valid. Either way the
                // server data is dropped as a whole.
                datamgr.setSignalStatusInvalid("int_temperatures", "invalidateTemperatureData");
                // also invalidate values from local data reading if truck changed
                if (bTruckChanged) {
                    // After a truck change, all six sensor signals of both local buses are
                    // invalidated as well. Otherwise values read from the old truck would be
                    // merged again by applyLocalTemperatureData.
                    for (int i = 1; i <= 6; i++) {
                        String strSig = String.format("int_ValueTemperatureSensor%d", i);
                        datamgr.setSignalStatusInvalid(strSig, "invalidateTemperatureData");

                        strSig = String.format("int_ValueTemperatureSens%d_2", i);
                        datamgr.setSignalStatusInvalid(strSig, "invalidateTemperatureData");
                    }
                }
            }
        }
    }

    /**
     * assetIndex is null to return all assets, or an index into the merged asset array, in which
     * local truck assets may have been inserted at the front. QueryFailedException is declared,
     * but this body returns a result on every path.
     */
    public Temperatures queryTemperatures(Integer assetIndex) throws QueryFailedException {
        if (mRemoteReqTemper != null) {
            // The configured interval is set before each update() call, so the client always runs
            // with the period given to the constructor.
            mRemoteReqTemper.setRequestInterval(mRequestInterval);
            mRemoteReqTemper.update();
        }

        IDataMgr component = (IDataMgr) Runtime.getComponent("DataMgr");
        // Without the data manager a placeholder with dataFailure set is returned. Otherwise the
        // signal is converted even when it is invalid; the list is then null, and only local and
        // BLE data can contribute assets.
        if (component == null) {
            return createDataFailureTemperatures();
        } else {
            Signal signal = component.getSignal("int_temperatures");
            return createTemperaturesDataFromSignal(signal, assetIndex);
        }


    }

    /**
     * Counts assets the way the merged view groups them: one asset per local bus with a valid
     * sensor, plus the server assets, minus the local-connection server assets whose bus already
     * has local readings. It triggers the same REST update as queryTemperatures first.
     */
    public int getNumTemperatureAssets() {
        if (mRemoteReqTemper != null) {
            mRemoteReqTemper.setRequestInterval(mRequestInterval);
            mRemoteReqTemper.update();
        }
        IDataMgr datamgr = (IDataMgr) Runtime.getComponent("DataMgr");
        if (datamgr == null) {
            return 0;
        }
        int numRes = 0;
        // idea: get assets related to signal  int_temperatures and count if local signals also available
        Signal sigLocalTemps, sigLocalTemps2;
        boolean bHaveLocalTemps = false;
        boolean bHaveLocalTemps2 = false;
        if (mUseLocalTemperatureDataEnabled && datamgr != null) {
            // A single valid sensor on bus 0 is enough to count that bus as one asset, and the
            // scan stops there. The next loop does the same for bus 1, so local data adds at most
            // 2.
            for (int i = 1; i <= 6; i++) {
                String strSig = String.format("int_ValueTemperatureSensor%d", i);
                sigLocalTemps = datamgr.getSignal(strSig);
                if (sigLocalTemps.getStatus() == SignalStatus.VALID) {
                    bHaveLocalTemps = true;
                    numRes++;
                    break;
                }
            }
            for (int i = 1; i <= 6; i++) {
                String strSig2 = String.format("int_ValueTemperatureSens%d_2", i);
                sigLocalTemps2 = datamgr.getSignal(strSig2);
                if (sigLocalTemps2.getStatus() == SignalStatus.VALID) {
                    bHaveLocalTemps2 = true;
                    numRes++;
                    break;
                }
            }
        }
        Signal signal = datamgr.getSignal("int_temperatures");
        // Server assets are added only while the signal is valid. Otherwise just the local count
        // is returned.
        if (signal.getStatus() == SignalStatus.VALID) {
            FvDataList list = (FvDataList) signal.getValue();
            int numItems = 0; // number of items in the list
            int numSkipped = 0; // assets covered by local TPMS data
            if (list != null) {
                int numAssets = list.getNumItems(); // number of all sub-items
                // A missing state value is treated as 1. Unlike createTemperaturesDataFromList,
                // which also processes state 1, any state other than 0 ends the count here with
                // only the local assets. A non-numeric state throws NumberFormatException out of
                // this method.
                FvDataString stateItem = (FvDataString) list.getItem("signal_state");
                if (stateItem != null) {
                    // one item less
                    numAssets = numAssets - 1;
                    // check the value, only if 0 we can process valid data
                    String strState = stateItem.getValue();
                    int nState = 1; // default to invalid
                    if (strState != null) {
                        nState = Integer.valueOf(strState);
                    }
                    if (nState != 0) {
                        return numRes;
                    }
                }
                numItems = numAssets;
                // also check and eventually skip attached TPMS if local data available
                for (int i = 0; i < numItems; i++) {
                    FvDataList assetitem = (FvDataList) list.getItem(String.format("temp_asset_%d", i));
                    if (assetitem != null) {
                        // The default "0" makes an asset without a reader index count as bus 0. A
                        // non-numeric index throws NumberFormatException.
                        String strBusIdx = assetitem.getValueAsString("asset_reader_idx", "0");
                        int nBusIdx = 0;
                        if (strBusIdx != null) {
                            nBusIdx = Integer.valueOf(strBusIdx);
                        }

                        // Only the exact value "local" marks a local connection. A missing key
                        // defaults to "remote".
                        String strConn = assetitem.getValueAsString("asset_connection", "remote");
                        boolean bLocal = false;
                        if (strConn != null) {
                            if ("local".equals(strConn)) {
                                bLocal = true;
                            }
                        }
                        // A local-connection server asset on a bus that already has valid local
                        // sensor signals describes the same sensors, so it is skipped to avoid
                        // counting that bus twice.
                        if (bLocal && (((bHaveLocalTemps && nBusIdx == 0)
                                || (bHaveLocalTemps2 && nBusIdx == 1)))) {
                            // skip this asset from local TPMS
                            numSkipped++;
                        }
                    }
                }
            }
            // Worked example: bus 0 has a valid local sensor, so numRes is 1. The list holds 3
            // assets, one of them local on bus 0, so numSkipped is 1. The result is 1 + 3 - 1 = 3.
            numRes += numItems - numSkipped;
        }

        return numRes;
    }

    /**
     * Returned only when the data manager is missing. The update interval is 10, the same default
     * createTemperaturesDataFromList uses.
     */
    private Temperatures createDataFailureTemperatures() {
        Temperatures temperatures = new Temperatures();
        temperatures.setUpdateInterval(10);
        temperatures.setDataFailure(true);
        return temperatures;
    }

    /**
     * Maps one temp_asset_N sublist to a TemperatureAsset, and a null sublist to null. One try
     * block wraps all parsing, so the first unparsable number stops filling later fields. The
     * asset filled so far is still returned and the exception is traced.
     */
    private static TemperatureAsset createTemperatureAssetDataFromSignal(FvDataList assetItem, int nAssetIdx) {
        if (assetItem != null) {
            TemperatureAsset temperatureAsset = new TemperatureAsset();
            temperatureAsset.setIsTemperatureLocalData(false);
            // temperatureIndex is one-based: list entry 0 becomes index 1.
            temperatureAsset.setTemperatureIndex(nAssetIdx + 1);

            try {
                // Each of the three door flags stays null when its key is missing. Any value other
                // than "true" gives false.
                Boolean[] isDoorOpen = new Boolean[3];

                String str;
                str = assetItem.getValueAsString("door_open_1", null);
                if (str != null) {
                    isDoorOpen[0] = str.equals("true");
                }
                str = assetItem.getValueAsString("door_open_2", null);
                if (str != null) {
                    isDoorOpen[1] = str.equals("true");
                }
                str = assetItem.getValueAsString("door_open_3", null);
                if (str != null) {
                    isDoorOpen[2] = str.equals("true");
                }

                temperatureAsset.setDoorStatusOpen(isDoorOpen);

                str = assetItem.getValueAsString("timestamp", null);
                // Both timestamps are parsed with DateTimeUtils.parseMachineReadableDateTime and
                // stay null when absent. applyBleLiveTemperatureData and applyLocalTemperatureData
                // compare against this timestamp, and they treat null as 0.
                temperatureAsset.setTimestamp(str != null ? DateTimeUtils.parseMachineReadableDateTime(str) : null);
                str = assetItem.getValueAsString("timestamp_coolunit", null);
                temperatureAsset.setTimestampCoolUnit(str != null ? DateTimeUtils.parseMachineReadableDateTime(str) : null);

                str = assetItem.getValueAsString("asset_type", null);
                temperatureAsset.setAssetType(str);
                str = assetItem.getValueAsString("asset_name", null);
                temperatureAsset.setAssetName(str);
                str = assetItem.getValueAsString("asset_id", null);
                temperatureAsset.setAssetId(str);
                // The default "0" puts an asset without a reader index on bus 0.
                str = assetItem.getValueAsString("asset_reader_idx", "0");
                int idx = 0;
                if (str != null) {
                    idx = Integer.valueOf(str);
                }
                temperatureAsset.setAssetReaderIdx(idx);

                str = assetItem.getValueAsString("asset_connection", "remote");

                boolean bLocal = false;
                if (str != null) {
                    if ("local".equals(str)) {
                        bLocal = true;
                    }
                }
                // Only the exact string "local" sets the local flag. applyLocalTemperatureData
                // uses this flag to match server assets to the truck's local buses.
                temperatureAsset.setIsLocalAsset(bLocal);

                str = assetItem.getValueAsString("obu_sn", null);
                temperatureAsset.setObuSerialNumber(str);

                str = assetItem.getValueAsString("obu_type", null);
                temperatureAsset.setObuType(str);


                // There are always six slots, T1 to T6, with null where a reading is missing, so
                // slot i-1 holds sensor i. addTempRanges2TempAsset reads slots 0 to 5, and the BLE
                // overlay writes into them by position.
                ArrayList<TemperatureSensor> sensors = new ArrayList<>();
                for (int i = 1; i <= 6; i++) {
                    TemperatureSensor sensor = null;
                    str = assetItem.getValueAsString(String.format("T%d", i), null);
                    if (str != null) {
                        sensor = new TemperatureSensor(i);
                        sensor.setTemperature(Double.valueOf(str));
                    }
                    sensors.add(sensor);
                }
                TemperatureSensor[] arr = new TemperatureSensor[sensors.size()];
                arr = sensors.toArray(arr);
                temperatureAsset.setTemperatureSensors(arr);

                // Six set points, SP1 to SP6, in fixed positions, with null for missing entries.
                // The supply air, return air, evaporator and operating mode arrays below follow
                // the same pattern with three entries each.
                ArrayList<Double> setPoints = new ArrayList<>();
                for (int i = 1; i <= 6; i++) {
                    str = assetItem.getValueAsString(String.format("SP%d", i), null);
                    setPoints.add(str != null ? Double.valueOf(str) : null);
                }
                Double[] arrSetPoints = new Double[setPoints.size()];
                arrSetPoints = setPoints.toArray(arrSetPoints);
                temperatureAsset.setSetPoints(arrSetPoints);

                ArrayList<Double> supplyAirTemperatures = new ArrayList<>();
                for (int i = 1; i <= 3; i++) {
                    str = assetItem.getValueAsString(String.format("SA%d", i), null);
                    supplyAirTemperatures.add(str != null ? Double.valueOf(str) : null);
                }
                Double[] arrSupplyAirTemperatures = new Double[supplyAirTemperatures.size()];
                arrSupplyAirTemperatures = supplyAirTemperatures.toArray(arrSupplyAirTemperatures);
                temperatureAsset.setSupplyAirTemperatures(arrSupplyAirTemperatures);

                ArrayList<Double> returnAirTemperatures = new ArrayList<>();
                for (int i = 1; i <= 3; i++) {
                    str = assetItem.getValueAsString(String.format("RA%d", i), null);
                    returnAirTemperatures.add(str != null ? Double.valueOf(str) : null);
                }
                Double[] arrReturnAirTemperatures = new Double[returnAirTemperatures.size()];
                arrReturnAirTemperatures = returnAirTemperatures.toArray(arrReturnAirTemperatures);
                temperatureAsset.setReturnAirTemperatures(arrReturnAirTemperatures);

                ArrayList<Double> evaporatorTemperatures = new ArrayList<>();
                for (int i = 1; i <= 3; i++) {
                    str = assetItem.getValueAsString(String.format("EC%d", i), null);
                    evaporatorTemperatures.add(str != null ? Double.valueOf(str) : null);
                }
                Double[] arrEvaporatorTemperatures = new Double[evaporatorTemperatures.size()];
                arrEvaporatorTemperatures = evaporatorTemperatures.toArray(arrEvaporatorTemperatures);
                temperatureAsset.setEvaporatorTemperatures(arrEvaporatorTemperatures);

                ArrayList<Integer> operatingModes = new ArrayList<>();
                for (int i = 1; i <= 3; i++) {
                    str = assetItem.getValueAsString(String.format("OM%d", i), null);
                    // Operating modes are parsed as integers, so a decimal string such as "1.5"
                    // throws and ends the parsing of this asset.
                    operatingModes.add(str != null ? Integer.valueOf(str) : null);
                }
                Integer[] arrOperatingModes = new Integer[operatingModes.size()];
                arrOperatingModes = operatingModes.toArray(arrOperatingModes);
                temperatureAsset.setOperatingModes(arrOperatingModes);

                Boolean bPowerOn = null;
                str = assetItem.getValueAsString("pwron", null);
                if (str != null) {
                    // Tri-state parse: "true" gives TRUE, "false" gives FALSE, and any other text
                    // or a missing key gives null. The PE and RC flags below follow the same rule.
                    bPowerOn = (str.equals("true")) ? Boolean.TRUE : (str.equals("false") ? Boolean.FALSE : null);
                }
                temperatureAsset.setCoolUnitActive(bPowerOn);

                Boolean electricPower = null;
                str = assetItem.getValueAsString("PE", null);
                if (str != null) {
                    electricPower = (str.equals("true")) ? Boolean.TRUE : (str.equals("false") ? Boolean.FALSE : null);
                }
                temperatureAsset.setPowerElectric(electricPower);

                Boolean runContinuous = null;
                str = assetItem.getValueAsString("RC", null);
                if (str != null) {
                    runContinuous = (str.equals("true")) ? Boolean.TRUE : (str.equals("false") ? Boolean.FALSE : null);
                }
                temperatureAsset.setRunContinuous(runContinuous);

                Double ambient = null;
                str = assetItem.getValueAsString("ambient", null);
                ambient = str != null ? Double.valueOf(str) : null;
                temperatureAsset.setAmbientTemperature(ambient);

                // The three hour counters are parsed as doubles and truncated toward zero, so
                // "12.9" becomes 12. A missing key leaves the counter null.
                Integer h_diesel = null, h_switch_on = null, h_standby = null;
                Double dduration = null;
                str = assetItem.getValueAsString("h_diesel", null);
                dduration = str != null ? Double.valueOf(str) : null;
                if (dduration != null) {
                    h_diesel = dduration.intValue();
                }
                str = assetItem.getValueAsString("h_switch_on", null);
                dduration = str != null ? Double.valueOf(str) : null;
                if (dduration != null) {
                    h_switch_on = dduration.intValue();
                }
                str = assetItem.getValueAsString("h_standby", null);
                dduration = str != null ? Double.valueOf(str) : null;
                if (dduration != null) {
                    h_standby = dduration.intValue();
                }
                temperatureAsset.setDurations(h_diesel, h_switch_on, h_standby);

                // alarm_count sets how many alarm_i keys are read, from alarm_0 to
                // alarm_(count-1), and missing entries are skipped. Without a count the list stays
                // null rather than empty. The warning and info lists below work the same way.
                Integer alarmCount = null;
                str = assetItem.getValueAsString("alarm_count", null);
                alarmCount = str != null ? Integer.valueOf(str) : null;
                ArrayList<String> alarmMsgs = null;
                if (alarmCount != null) {
                    alarmMsgs = new ArrayList<>();
                    for (int i = 0; i < alarmCount; ++i) {
                        str = assetItem.getValueAsString(String.format("alarm_%d", i), null);
                        if (str != null) {
                            alarmMsgs.add(str);
                        }
                    }
                }

                Integer warningCount = null;
                str = assetItem.getValueAsString("warning_count", null);
                warningCount = str != null ? Integer.valueOf(str) : null;
                ArrayList<String> warningMsgs = null;
                if (warningCount != null) {
                    warningMsgs = new ArrayList<>();
                    for (int i = 0; i < warningCount; ++i) {
                        str = assetItem.getValueAsString(String.format("warning_%d", i), null);
                        if (str != null) {
                            warningMsgs.add(str);
                        }
                    }
                }

                Integer infoCount = null;
                str = assetItem.getValueAsString("info_count", null);
                infoCount = str != null ? Integer.valueOf(str) : null;
                ArrayList<String> infoMsgs = null;
                if (infoCount != null) {
                    infoMsgs = new ArrayList<>();
                    for (int i = 0; i < infoCount; ++i) {
                        str = assetItem.getValueAsString(String.format("info_%d", i), null);
                        if (str != null) {
                            infoMsgs.add(str);
                        }
                    }
                }
                temperatureAsset.setErrorMsgs(alarmMsgs, warningMsgs, infoMsgs);

                Double fuelLevel = null;
                str = assetItem.getValueAsString("fuellevel", null);
                fuelLevel = str != null ? Double.valueOf(str) : null;

                Double fuelAbsolute = null;
                str = assetItem.getValueAsString("fuelabsolute", null);
                fuelAbsolute = str != null ? Double.valueOf(str) : null;

                Double tankVolume = null;
                str = assetItem.getValueAsString("tankvolume", null);
                tankVolume = str != null ? Double.valueOf(str) : null;

                // The level is derived only when fuellevel itself is missing and the absolute
                // amount does not exceed the tank volume. For example, absolute 150 with volume
                // 600 gives 150 * 100 / 600 = 25.0. With volume 0 and absolute 0 the check passes
                // and the division yields NaN.
                if (fuelLevel == null
                        && fuelAbsolute != null
                        && tankVolume != null
                        && fuelAbsolute.doubleValue() <= tankVolume.doubleValue()
                    ) {
                    fuelLevel = Double.valueOf(fuelAbsolute.doubleValue() * 100.0 / tankVolume.doubleValue());
                }

                temperatureAsset.setFuelLevel(fuelLevel);
                temperatureAsset.setFuelAbsolute(fuelAbsolute);
            } catch (Exception e) {
                Trace.e(TAG, "createTemperatureAssetDataFromSignal: exception trying to parse data", e);
            }
            return temperatureAsset;
        }
        return null;
    }

    /**
     * An invalid or unavailable signal is passed on as a null list. The local and BLE merge steps
     * still run on it.
     */
    private static Temperatures createTemperaturesDataFromSignal(Signal signal, Integer assetIdx) {
        FvDataList list = null;
        if (signal.getStatus() == SignalStatus.VALID) {
            list = (FvDataList) signal.getValue();
        }
        return TemperaturesHandler.createTemperaturesDataFromList(list, assetIdx);
    }

    /**
     * Create a client readable Temperatures data structure from the server provided list
     * <p>
     * Both, the local and the server data are applied
     *
     * @param list The signal value list
     * @param assetIdx If set, only the asset with this index is returned
     * @return A TemperaturesData
     */
    public static Temperatures createTemperaturesDataFromList(FvDataList list, Integer assetIdx) {
        // dataFailure starts true and is cleared on both return paths. Update interval 10 and
        // signal state 0 are the defaults until the list says otherwise.
        Temperatures data = new Temperatures();
        data.setDataFailure(true);
        data.setUpdateInterval(10);
        data.setSignalState(0);
        IDevBtConnection connComp = null;
        // The BLE system state is only copied when live temperatures are enabled and the DevBtConn
        // component exists.
        if (mIsBleLiveTemperaturesEnabled) {
            connComp = (IDevBtConnection) Runtime.getComponent("DevBtConn");
        }
        if (connComp != null) {
            // set the ble open state
            data.setBleSystemState(connComp.getBleSystemState());
        }

        // Every range known to the TempRanges component is attached to the result, copied from its
        // list into an array.
        ITemperatureRanges temperatureRanges = (ITemperatureRanges) Runtime.getComponent("TempRanges");
        if (temperatureRanges != null) {
            List<TemperatureRange> ranges;
            ranges = temperatureRanges.getRanges();
            TemperatureRange[] arr = new TemperatureRange[ranges.size()];
            arr = ranges.toArray(arr);
            data.setTemperatureRanges(arr);
        }
        int numAssets = 0; // number of all sub-items
        if (list != null) {
            numAssets = list.getNumItems();

            // signal_state is excluded from the asset count. A missing value counts as 1. Any
            // state other than 0 or 1 returns early with no assets and dataFailure cleared, which
            // also skips the local, BLE and range steps.
            FvDataString stateItem = (FvDataString) list.getItem("signal_state");
            if (stateItem != null) {
                // one item less
                numAssets = numAssets - 1;
                // check the value, only if 0 or 1 we can process valid data
                String strState = stateItem.getValue();
                int nState = 1; // default to invalid
                if (strState != null) {
                    nState = Integer.valueOf(strState);
                }
                data.setSignalState(nState);
                if (nState != 0
                        && nState != 1) {
                    data.setDataFailure(false);
                    return data;
                }
            }
        }

        // create assets data from list
        if (list != null && numAssets > 0) {
            // The array has one slot per counted entry. A missing temp_asset_i key leaves a null
            // slot, and later steps skip null slots.
            TemperatureAsset[] assets = new TemperatureAsset[numAssets];
            for (int i = 0; i < numAssets; i++) {
                assets[i] = createTemperatureAssetDataFromSignal((FvDataList) list.getItem(String.format("temp_asset_%d", i)), i);
            }
            data.setAssets(assets);
        }
        // apply and override server data by local data

        applyLocalTemperatureData(data);

        applyBleLiveTemperatureData(data);

        applyLocalBleSearchDataAndSetConnType(data);

        // The array is replaced by a one-element array holding data.getAsset(assetIdx). The index
        // therefore refers to the merged array, after local truck assets were inserted at the
        // front.
        if (assetIdx != null) {
            TemperatureAsset arr[] = new TemperatureAsset[1];
            arr[0] = data.getAsset(assetIdx);
            data.setAssets(arr);
        }

        // Ranges are attached only to the assets left after any narrowing.
        TemperatureAsset[] assetArray = data.getAssets();
        if ((assetArray != null) && (assetArray.length > 0)) {
            for (TemperatureAsset asset : assetArray) {
                addTempRanges2TempAsset(asset);
            }
        }

        // Alarm details are queried from the alarm manager after narrowing, so only the remaining
        // assets are looked up.
        addpossibleTemperautreRanges2Assets(data);

        data.setDataFailure(false);
        return data;
    }

    /**
     * useTccAlarmRanges only reflects whether the CompTccAlarmMgr component exists. When it does,
     * each non-null asset gets its possible-alarm, favourite-alarm and alarm-state details, looked
     * up by asset id.
     */
    private static void addpossibleTemperautreRanges2Assets(Temperatures temperatures) {
        if (temperatures != null) {
            ITccAlarmMgr tccAlarmMgr = (ITccAlarmMgr) Runtime.getComponent("CompTccAlarmMgr");
            if (tccAlarmMgr == null) {
                temperatures.setUseTccAlarmRanges(false);
            } else {
                temperatures.setUseTccAlarmRanges(true);

                TemperatureAsset[] assetArray = temperatures.getAssets();
                if (assetArray != null) {
                    for (int i = 0; i < assetArray.length; i++) {
                        if (assetArray[i] == null) {
                            continue;
                        }
                        assetArray[i].setAssetHasPossibleAlarms(tccAlarmMgr.hasPossibleAlarms(assetArray[i].getAssetId()));
                        assetArray[i].setAssetHasFavoriteAlarms(tccAlarmMgr.hasFavoriteAlarms(assetArray[i].getAssetId()));
                        assetArray[i].setFavAlarmsList(tccAlarmMgr.getFavAlarmsList(assetArray[i].getAssetId()));

                        boolean bLastTimerActivityActive = tccAlarmMgr.hasAlarmStateInfo(assetArray[i].getAssetId());
                        assetArray[i].setAssetHasAlarmStateInfo(bLastTimerActivityActive);

                        // The alarm manager numbers sensors from 0 across both buses: reader index
                        // times six plus the slot. For example, reader 1, slot 2 gives 8.
                        for (int j = 0; j < 6; j++) {
                            int nSensorIdx = assetArray[i].getAssetReaderIdx();
                            ArrayList<TemperatureRange> rangesList = tccAlarmMgr.getAlarmList4AssetAndSensor(assetArray[i].getAssetId(), (nSensorIdx * 6) + j);
                            assetArray[i].setPossibleTccAlarmRanges(j, rangesList);
                        }
                    }
                }
            }
        }
    }

    /**
     * Assets without an asset id get no ranges. Otherwise each present sensor gets a range from
     * the alarm manager if it exists, else from TempRanges, else null.
     */
    private static void addTempRanges2TempAsset(TemperatureAsset asset) {
        if (asset != null) {
            if (asset.getAssetId() != null) {
                ITemperatureRanges temperatureRanges = (ITemperatureRanges) Runtime.getComponent("TempRanges");
                ITccAlarmMgr tccAlarmMgr = (ITccAlarmMgr) Runtime.getComponent("CompTccAlarmMgr");

                TemperatureSensor[] sensors = asset.getTemperatureSensors();
                if (sensors != null) {
                    // Reads slots 0 to 5, so the sensor array must hold six entries. Arrays built
                    // by createTemperatureAssetDataFromSignal and by applyLocalTemperatureData
                    // always do.
                    for (int i = 1; i <= 6; i++) {
                        TemperatureSensor sensor = sensors[i - 1];
                        if (sensor != null) {
                            if (tccAlarmMgr != null) {
                                int nSensorIdx = asset.getAssetReaderIdx();
                                // The alarm manager takes a zero-based number, reader times six
                                // plus i minus 1. For example, reader 1 and sensor 3 give 8.
                                sensor.setTemperatureRange(tccAlarmMgr.getSelectedRange4AssetAndSensor(asset.getAssetId(), (nSensorIdx * 6) + i - 1));
                            } else if (temperatureRanges != null) {
                                // TempRanges is keyed by asset name and a one-based number, reader
                                // times six plus i. For example, reader 1 and sensor 3 give 9, one
                                // more than the alarm manager number for the same sensor.
                                TemperatureRange range = temperatureRanges.getTemperatureRange(asset.getAssetName(), (asset.getAssetReaderIdx() * 6) + i);
                                sensor.setTemperatureRange(range);
                            } else {
                                sensor.setTemperatureRange(null);
                            }
                        }
                    }
                }
                // reset values to use it only once
                if (tccAlarmMgr != null) {
                    // The timeout is only cleared when the alarm manager supplied the ranges.
                    asset.setTemperaturesTimeout(null);
                }
            }
        }
    }

    /**
     * Matches GW_PRO assets to live BLE assets by device name: "GWPRO" followed by the last six
     * characters of the OBU serial. For example, serial "1234567890" gives "GWPRO567890". A serial
     * of six characters or fewer gets no name and no overlay.
     */
    private static void applyBleLiveTemperatureData(final Temperatures temperatureData) {
        if (mIsBleLiveTemperaturesEnabled) {
            IDevBtConnection connComp = (IDevBtConnection) Runtime.getComponent("DevBtConn");
            if (connComp != null) {
                ArrayList<BleLiveTempAsset> liveAssets = connComp.getBleLiveAssets();
                if ((liveAssets != null) && (liveAssets.size() != 0)) {
                    TemperatureAsset[] assetArray = temperatureData.getAssets();
                    if (assetArray != null) {
                        // identify assets via serial no. and bus no.
                        for (TemperatureAsset asset : assetArray) {
                            if (asset != null && "GW_PRO".equals(asset.getObuType())) {
                                String sn = asset.getObuSerialNumber();
                                String btDeviceName = null;
                                if ((sn != null) && (sn.length() > 6)) {
                                    btDeviceName = "GWPRO" + sn.substring(sn.length() - 6);
                                }
                                long lCurTs = 0;
                                // An asset without a timestamp counts as time 0, so any live
                                // reading with a positive timestamp is newer.
                                if (asset.getTimestamp() != null) {
                                    lCurTs = asset.getTimestamp().getTime();
                                }

                                if (btDeviceName != null) {
                                    for (BleLiveTempAsset liveAsset : liveAssets) {
                                        // Only live data newer than the asset's current timestamp
                                        // is applied. The break below makes the first matching
                                        // live asset win.
                                        if (btDeviceName.equals(liveAsset.getBtDeviceName()) && (lCurTs < liveAsset.getTimestampData())) {
                                            // Bus 0 takes live indices 0 to 5. Any other reader
                                            // index takes indices 6 to 7, so only two live values
                                            // exist for the second bus.
                                            int nTSensIdxFrom = 0;
                                            if (asset.getAssetReaderIdx() != 0) {
                                                nTSensIdxFrom = 6;
                                            }
                                            int nTSensIdxTo = 0;
                                            if (asset.getAssetReaderIdx() == 0) {
                                                nTSensIdxTo = 5;
                                            } else {
                                                nTSensIdxTo = 7;
                                            }

                                            TemperatureSensor[] temperatureSensorData = asset.getTemperatureSensors();
                                            Double[] temperatures = liveAsset.getTemperatures();
                                            // The live array must reach the last index used: at
                                            // least 6 entries for bus 0 and at least 8 for bus 1.
                                            // A shorter array changes no values, yet the timestamp
                                            // and live flags below are still set.
                                            if ((temperatures != null) && (temperatures.length > nTSensIdxTo)) {
                                                for (int y = nTSensIdxFrom; y <= nTSensIdxTo; y++) {
                                                    Double temperature = temperatures[y];
                                                    if (temperature != null) {
                                                        int nSetIdx = y;
                                                        // For the second bus the live index is shifted down
                                                        // by 6, so live indices 6 and 7 land in sensor slots
                                                        // 0 and 1.
                                                        if (nTSensIdxFrom != 0) {
                                                            // override values for this bus only and shift index
                                                            nSetIdx -= nTSensIdxFrom;
                                                        }
                                                        if ((temperatureSensorData != null) && (nSetIdx < temperatureSensorData.length)) {
                                                            TemperatureSensor temperatureSensor = temperatureSensorData[nSetIdx];
                                                            // Only existing sensor objects are updated. A slot
                                                            // that the server left null stays null, so a live
                                                            // value for that sensor is dropped.
                                                            if (temperatureSensor != null) {
                                                                temperatureSensor.setTemperature(temperature);
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                            // The asset takes the live timestamp and is marked as
                                            // both BLE live and local data, whether or not any
                                            // value was copied.
                                            asset.setTimestamp(new Date(liveAsset.getTimestampData()));
                                            asset.setIsTemperatureBleLiveData(true);
                                            asset.setIsTemperatureLocalData(true);
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // add missing ble live assets to the assets array
                    if (bEnableOfflineMode) {
                        // Live assets older than ten minutes are ignored: 1000 * 60 * 10 = 600000
                        // ms before now.
                        long nowMs = (new Date()).getTime();
                        long dataOldTs = nowMs - (1000 * 60 * 10);
                        ArrayList<TemperatureAsset> newAssetsList = new ArrayList<>();

                        for (BleLiveTempAsset liveAsset : liveAssets) {
                            // check if we have not yet this asset in our list
                            boolean bAlreadyHaveAsset = false;
                            // The same "GWPRO" plus last-six-characters name is compared, so a
                            // live asset already matched to a server asset is not added a second
                            // time.
                            if (assetArray != null) {
                                for (TemperatureAsset asset : assetArray) {
                                    if (asset != null && "GW_PRO".equals(asset.getObuType())) {
                                        String sn = asset.getObuSerialNumber();
                                        String btDeviceName = null;
                                        if ((sn != null) && (sn.length() > 6)) {
                                            btDeviceName = "GWPRO" + sn.substring(sn.length() - 6);
                                        }
                                        if ((btDeviceName != null) && (btDeviceName.equals(liveAsset.getBtDeviceName()))) {
                                            bAlreadyHaveAsset = true;
                                            break;
                                        }
                                    }
                                }
                            }

                            if (!bAlreadyHaveAsset) {
                                long dataTs = liveAsset.getTimestampData();
                                if (dataTs > dataOldTs) {
                                    Double[] temperatures = liveAsset.getTemperatures();
                                    // Exactly eight readings are expected, with indices 0 to 5 for
                                    // bus 0 and 6 to 7 for bus 1. One live asset can therefore
                                    // produce two assets, one per reader index, each only if it
                                    // has a non-null reading.
                                    if ((temperatures != null) && (temperatures.length == 8)) {
                                        if (temperatures[0] != null
                                                || temperatures[1] != null
                                                || temperatures[2] != null
                                                || temperatures[3] != null
                                                || temperatures[4] != null
                                                || temperatures[5] != null
                                                ) {
                                            TemperatureAsset asset = buildTempAssetFromLiveAsset(liveAsset, 0);
                                            newAssetsList.add(asset);
                                        }
                                    }
                                    if ((temperatures != null) && (temperatures.length == 8)) {
                                        if (temperatures[6] != null
                                                || temperatures[7] != null
                                                ) {
                                            TemperatureAsset asset = buildTempAssetFromLiveAsset(liveAsset, 1);
                                            newAssetsList.add(asset);
                                        }
                                    }
                                }
                            }
                        }

                        // now eventually add these assets to the array
                        if (newAssetsList.size() > 0) {
                            // New assets are appended after the existing ones, so existing
                            // indices, including the one narrowed by assetIdx later, stay
                            // unchanged.
                            int nNumExisting = 0;
                            if (assetArray != null) {
                                nNumExisting = assetArray.length;
                            }
                            TemperatureAsset[] extendedAssetsArray = new TemperatureAsset[newAssetsList.size() + nNumExisting];

                            if (assetArray != null) {
                                for (int i = 0; i < assetArray.length; i++) {
                                    TemperatureAsset asset = assetArray[i];
                                    extendedAssetsArray[i] = asset;
                                }
                            }
                            for (int i = 0; i < newAssetsList.size(); i++) {
                                extendedAssetsArray[nNumExisting + i] = newAssetsList.get(i);
                            }
                            temperatureData.setAssets(extendedAssetsArray);
                        }
                    }
                }

            }
        }
    }

    /**
     * Builds an asset of type "Trailer" with connection type BLE_DATA for one reader of a live
     * asset. Reader 0 reads live indices 0 to 5. Any other reader reads 6 to 11, bounded by the
     * array length, so eight readings give it at most two sensors.
     */
    private static TemperatureAsset buildTempAssetFromLiveAsset(BleLiveTempAsset liveAsset, int nReaderIdx) {
        if (liveAsset == null) {
            return null;
        }
        TemperatureAsset asset = new TemperatureAsset();
        asset.setTimestamp(new Date(liveAsset.getTimestampData()));
        asset.setIsTemperatureBleLiveData(true);
        asset.setIsTemperatureLocalData(true);

        asset.setAssetName(liveAsset.getAssetName());
        asset.setAssetReaderIdx(nReaderIdx);
        asset.setTemperatureIndex(nReaderIdx + 1);
        asset.setBtAddress(liveAsset.getBtAddress());
        asset.setAssetType("Trailer");
        asset.setConnType(AssetConnectionType.BLE_DATA);
        asset.setAssetHasPossibleAlarms(false);
        asset.setObuSerialNumber(liveAsset.getSerialNo());
        asset.setObuType("GW_PRO");

        Double[] temperatures = liveAsset.getTemperatures();
        ArrayList<TemperatureSensor> sensorsArray = new ArrayList<>();
        for (int nTemp = 0; nTemp < 6; nTemp++) {
            int nIdx = nTemp;
            if (nReaderIdx != 0) {
                nIdx += 6;
            }
            if ((temperatures != null) && (nIdx < temperatures.length)) {
                TemperatureSensor sensor = null;
                // Only non-null readings become sensors, so the array is compacted and positions
                // no longer match sensor numbers. For example, readings [null, 5.0, ...] put
                // sensor 2 in slot 0, and the sensor keeps its number from the constructor.
                if (temperatures[nIdx] != null) {
                    sensor = new TemperatureSensor(nTemp + 1);
                    sensor.setTemperature(temperatures[nIdx]);
                    sensorsArray.add(sensor);
                }
            }
        }

        TemperatureSensor[] tempSensorArray = null;
        // An asset without any reading gets a null sensor array rather than an empty one.
        if (sensorsArray.size() > 0) {
            TemperatureSensor[] typeArray = new TemperatureSensor[0];
            tempSensorArray = sensorsArray.toArray(typeArray);
        }
        asset.setTemperatureSensors(tempSensorArray);
        return asset;
    }

    /**
     * Merges the truck's local bus readings into the asset list. This only happens when the flag
     * is set and int_truck_asset_name is valid and non-empty. The truck assets are placed at the
     * front of the array, one per bus with at least one valid sensor.
     */
    private static void applyLocalTemperatureData(final Temperatures temperatureData) {
        if (mUseLocalTemperatureDataEnabled) {
            IDataMgr datamgr = (IDataMgr) Runtime.getComponent("DataMgr");
            if (datamgr != null) {
                Signal signalTruckAssetName = datamgr.getSignal("int_truck_asset_name");
                String strTruckAssetName = null;
                if (signalTruckAssetName.getStatus() == SignalStatus.VALID) {
                    strTruckAssetName = signalTruckAssetName.getValue().getValue();
                }
                if (!StringUtils.isEmpty(strTruckAssetName)) {
                    // we have truck asset name, use local data too
                    Signal sigLocalTemps = null, sigLocalTemps2 = null;
                    boolean bHaveLocalTemps = false;
                    boolean bHaveLocalTemps2 = false;
                    int nSigIdx = 0; // 0..5 bus 1, 6..11 bus2

                    // Twelve slots, with slots 0 to 5 holding the bus 0 signals and 6 to 11 the
                    // bus 1 signals. Invalid signals are stored too, so the positions stay fixed.
                    Signal[] sensorArray = new Signal[12];
                    for (int i = 0; i < 6; i++) {
                        String strSig = String.format("int_ValueTemperatureSensor%d", i + 1);
                        sigLocalTemps = datamgr.getSignal(strSig);
                        sensorArray[nSigIdx++] = sigLocalTemps;
                        if (sigLocalTemps != null && sigLocalTemps.getStatus() == SignalStatus.VALID) {
                            bHaveLocalTemps = true;
                        }
                    }
                    for (int i = 0; i < 6; i++) {
                        String strSig2 = String.format("int_ValueTemperatureSens%d_2", i + 1);
                        sigLocalTemps2 = datamgr.getSignal(strSig2);
                        sensorArray[nSigIdx++] = sigLocalTemps2;
                        if (sigLocalTemps2 != null && sigLocalTemps2.getStatus() == SignalStatus.VALID) {
                            bHaveLocalTemps2 = true;
                        }
                    }
                    if (bHaveLocalTemps || bHaveLocalTemps2) {
                        // One asset per bus with any valid sensor, so the count is 1 or 2.
                        int numLocalAssets = 0;
                        if (bHaveLocalTemps) {
                            numLocalAssets++;
                        }
                        if (bHaveLocalTemps2) {
                            numLocalAssets++;
                        }

                        TemperatureAsset[] assetArray = temperatureData.getAssets();
                        int nNumExisting = 0;
                        if (assetArray != null) {
                            nNumExisting = assetArray.length;
                        }
                        // number of array slots to add for local assets
                        int numAddedAssets = numLocalAssets;
                        // A local server asset already in slot 0 for a bus with local data, or in
                        // slot 1 for bus 1, stands for that bus. It takes the place of a new slot.
                        if (assetArray != null) {
                            if (assetArray.length >= 1) {
                                if (assetArray[0] != null && assetArray[0].getIsLocalAsset()) {
                                    if (   (assetArray[0].getAssetReaderIdx() == 0 && bHaveLocalTemps) // network and tpms bus match
                                        || (assetArray[0].getAssetReaderIdx() == 1 && bHaveLocalTemps2)
                                    ) {
                                        // this reader already has an asset, it must not be added again
                                        numAddedAssets--;
                                    }
                                }
                            }
                            if (assetArray.length >= 2) {
                                if (assetArray[1] != null && assetArray[1].getIsLocalAsset()) {
                                    if ((assetArray[1].getAssetReaderIdx() == 1 && bHaveLocalTemps2)) {
                                        // this reader already has an asset, it must not be added again
                                        numAddedAssets--;
                                    }
                                }
                            }

                        }

                        TemperatureAsset[] extendedAssetsArray = null;
                        int nNumAssetsTotal = nNumExisting;
                        // When no slot needs adding, the existing array is kept as it is. The
                        // overlay loop below then writes into its first one or two entries.
                        if (numAddedAssets > 0) {
                            nNumAssetsTotal += numAddedAssets;
                            extendedAssetsArray = new TemperatureAsset[nNumAssetsTotal];
                        }
                        if (extendedAssetsArray != null) {
                            int nIdx = 0;
                            // Placeholders are created first, in bus order. When only bus 1 has
                            // data, the single placeholder gets reader index 1 instead of 0.
                            for (int i = 0; i < numLocalAssets; i++) {
                                extendedAssetsArray[nIdx] = new TemperatureAsset();
                                extendedAssetsArray[nIdx].setIsLocalAsset(true);
                                extendedAssetsArray[nIdx].setAssetName(strTruckAssetName);
                                extendedAssetsArray[nIdx].setAssetType("Truck");
                                if (!bHaveLocalTemps && bHaveLocalTemps2 && i == 0) {
                                    extendedAssetsArray[nIdx].setAssetReaderIdx(1);
                                } else {
                                    extendedAssetsArray[nIdx].setAssetReaderIdx(i);
                                }
                                nIdx++;
                            }
                            // A local server asset replaces the placeholder with the same reader
                            // index, which keeps its server fields. Other local assets and all
                            // remote assets are appended in their original order.
                            if (assetArray != null) {
                                for (int i = 0; i < assetArray.length; i++) {
                                    TemperatureAsset asset = assetArray[i];
                                    if (asset != null && asset.getIsLocalAsset()) {
                                        int nReaderIdx = asset.getAssetReaderIdx();
                                        if (numLocalAssets > 1
                                                && extendedAssetsArray[1] != null
                                                && extendedAssetsArray[1].getAssetReaderIdx() == nReaderIdx) {
                                            extendedAssetsArray[1] = assetArray[i];
                                        } else if (extendedAssetsArray[0] != null
                                                && extendedAssetsArray[0].getAssetReaderIdx() == nReaderIdx) {
                                            extendedAssetsArray[0] = assetArray[i];
                                        } else {
                                            extendedAssetsArray[nIdx] = assetArray[i];
                                            nIdx++;
                                        }
                                    } else {
                                        extendedAssetsArray[nIdx] = assetArray[i];
                                        nIdx++;
                                    }
                                }
                            }
                            // Example: existing [remote R, local L on bus 0], with bus 0 data
                            // only. Slot 0 holds R, so one slot is added and the total is 3.
                            // Placeholder P goes to index 0, R is appended at index 1, and L
                            // replaces P. nIdx is 2, so the array is trimmed to [L, R].
                            if (nIdx < nNumAssetsTotal) {
                                // placeholder slots taken over by server assets leave no gap at the end
                                nNumAssetsTotal = nIdx;
                                extendedAssetsArray = Arrays.copyOf(extendedAssetsArray, nIdx);
                            }
                            temperatureData.setAssets(extendedAssetsArray);

                            assetArray = extendedAssetsArray;
                        }
                        // For each bus with valid local data, the newest timestamp among its valid
                        // sensors decides whether the local readings replace the asset's current
                        // sensors.
                        for (int nBus = 0; nBus < 2; nBus++) {
                            if ((nBus == 0 && bHaveLocalTemps) || (nBus == 1 && bHaveLocalTemps2)) {
                                // compute the most recent timestamp
                                long tsNewer = 0;
                                for (int s = 0; s < 6; s++) {
                                    sigLocalTemps = sensorArray[s + (nBus * 6)];
                                    if (sigLocalTemps != null) {
                                        if (sigLocalTemps.getStatus() == SignalStatus.VALID) {
                                            if (sigLocalTemps.getTimestamp() > tsNewer) {
                                                tsNewer = sigLocalTemps.getTimestamp();
                                            }
                                        }
                                    }
                                }
                                // Six entries, one per sensor number, with null for any sensor
                                // whose signal is not valid. This keeps the six-slot layout that
                                // addTempRanges2TempAsset reads.
                                ArrayList<TemperatureSensor> sensorsArray = new ArrayList<>();
                                for (int s = 0; s < 6; s++) {
                                    sigLocalTemps = sensorArray[s + (nBus * 6)];
                                    TemperatureSensor sensor = null;
                                    if (sigLocalTemps != null && sigLocalTemps.getStatus() == SignalStatus.VALID) {
                                        IFvData val = sigLocalTemps.getValue();
                                        if (val != null) {
                                            sensor = new TemperatureSensor(s + 1);
                                            String sigName = sigLocalTemps.getName();
                                            FvDataLong valLong = (FvDataLong) val;
                                            Trace.d(TAG, "localTempReader " + sigName + " value:" + valLong.getValue());
                                            // The int cast applies to mValue before the division
                                            // by 10.0, so the stored value is in tenths. For
                                            // example, 235 becomes 23.5 and -182 becomes -18.2.
                                            sensor.setTemperature((int) valLong.mValue / 10.);
                                        }

                                    } else {
                                        Trace.d(TAG, "localTempReader " + sigLocalTemps.getName() + " status:"
                                                + (sigLocalTemps.getStatus() == SignalStatus.INVALID
                                                ? "invalid"
                                                : sigLocalTemps.getStatus() == SignalStatus.NOT_AVAILABLE
                                                ? "n/a"
                                                : "-"
                                        ));
                                    }
                                    sensorsArray.add(sensor);
                                }

                                TemperatureAsset asset = null;
                                int nAssetInArray = 0;
                                // Bus 1 data goes to slot 1 when that slot holds a reader-1 asset.
                                // Otherwise it goes to slot 0, which is where the placeholder sits
                                // when only bus 1 has data.
                                if (nBus == 1) {
                                    if (nNumAssetsTotal > 1) {
                                        asset = assetArray[1];
                                        if ((asset != null) && (asset.getAssetReaderIdx() == 1)) {
                                            nAssetInArray = 1;
                                        }
                                    }
                                }
                                asset = assetArray[nAssetInArray];
                                long lAssetTs = 0;
                                if ((asset != null) && (asset.getTimestamp() != null)) {
                                    lAssetTs = assetArray[nAssetInArray].getTimestamp().getTime();
                                }
                                // Local values are applied only when they are newer than the
                                // asset's timestamp, which counts as 0 when missing. The whole
                                // sensor array is then replaced, and the asset is flagged as local
                                // data.
                                if ((tsNewer > 0) && (tsNewer > lAssetTs)) {
                                    // add values if they are newer than currently active
                                    assetArray[nAssetInArray].setTimestamp(new Date(tsNewer));
                                    assetArray[nAssetInArray].setIsTemperatureLocalData(true);
                                    TemperatureSensor[] sensArr = new TemperatureSensor[0];
                                    sensArr = sensorsArray.toArray(sensArr);
                                    assetArray[nAssetInArray].setTemperatureSensors(sensArr);
                                }
                            }
                        }

                        // Once local assets exist, state 1 is reset to 0 so that the result reads
                        // as normal valid data.
                        if ((temperatureData.getSignalState() == 1) && (numLocalAssets > 0)) {
                            // state(1) means that reading will be "forwarded" to the mobile data connection
                            // remove this state flag, valid content is in the array
                            temperatureData.setSignalState(0);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handle server action: set temperature range for the specified asset.
     *
     * @param driverAction The driver action
     */
    public void handleSetTemperatureRange(DriverAction driverAction) {
        // Action we want to handle ..
        String nPosition = driverAction.getId();
        // The action's id is passed on as the position, value1 as the asset name, value2 as a
        // one-based sensor index and value3 as the alarm id.
        String assetNameReq = driverAction.getValue1();
        String nSensorIndex = driverAction.getValue2();
        String alarmID = driverAction.getValue3();

        // Handle driver action
        ITemperatureRanges temperatureRanges = (ITemperatureRanges) Runtime.getComponent("TempRanges");
        ITccAlarmMgr tccAlarmMgr = (ITccAlarmMgr) Runtime.getComponent("CompTccAlarmMgr");
        // The alarm manager takes precedence. It receives the sensor index minus one, which
        // matches the zero-based numbering in addTempRanges2TempAsset, while TempRanges receives
        // it unchanged. A non-numeric index throws NumberFormatException to the caller.
        if (tccAlarmMgr != null) {
            tccAlarmMgr.requestAlarmValidityChange(alarmID, Integer.parseInt(nSensorIndex) - 1, nPosition);
        } else if (temperatureRanges != null) {
            temperatureRanges.setTemperatureRange(assetNameReq, Integer.valueOf(nSensorIndex), nPosition);
        }
    }

    public void handleSetAlarmGroupTemperatureRanges(DriverAction driverAction) {
        String action = driverAction.getValue1(); // action (deactivate all / validate)
        String alarmIDlist = driverAction.getValue2(); // list of alarmIDs to be validated
        String assetID = driverAction.getValue3(); // asset id

        ITccAlarmMgr tccAlarmMgr = (ITccAlarmMgr) Runtime.getComponent("CompTccAlarmMgr");
        if (tccAlarmMgr != null) {
            // action must be non-null. "deactivateAllAlarmGroups" clears all active alarms of the
            // asset, and any other value requests a validity change for the listed alarm ids.
            // Nothing happens without the alarm manager.
            if (action.equals("deactivateAllAlarmGroups")) {
                tccAlarmMgr.clearAllActiveAlarms(assetID);
            } else {// set groups active
                tccAlarmMgr.requestAlarmValidityChangeForGroups(assetID, alarmIDlist);
            }
        }
    }

    public void handleRequestTemperatureRangeFavs(DriverAction driverAction) {
        try {
            // The action id must name a FavoriteCmds constant. An unknown or null id throws inside
            // the try, and the empty catch turns it into a silent no-op, as it does any failure of
            // the alarm manager calls.
            AssetTccAlarms.FavoriteCmds favCmd = AssetTccAlarms.FavoriteCmds.valueOf(driverAction.getId());
            String assetId = driverAction.getValue1();

            ITccAlarmMgr tccAlarmMgr = (ITccAlarmMgr) Runtime.getComponent("CompTccAlarmMgr");
            if (tccAlarmMgr != null) {
                switch (favCmd) {
                    case SET_FAVS: // apply selected ranges
                        tccAlarmMgr.requestFavAlarms(assetId);
                        break;
                    case SAVE_CUR: // save the current selections as new favorite range
                        tccAlarmMgr.saveSelectionAsFavAlarms(assetId);
                        break;
                    case CLEAR_ALL: // deactivate all
                        tccAlarmMgr.clearAllActiveAlarms(assetId);
                        break;
                    default:
                        break;
                }

            }

        } catch (Exception ex) {

        }
    }

    /**
     * First gives every asset without a connection type a default: BOTH for GW_PRO assets,
     * LATEST_DATA for all others. Types set earlier, such as BLE_DATA from
     * buildTempAssetFromLiveAsset, are kept.
     */
    private static void applyLocalBleSearchDataAndSetConnType(Temperatures temperatureData) {
        TemperatureAsset[] assetArray = null;
        if (temperatureData != null) {
            assetArray = temperatureData.getAssets();
        }
        if (assetArray != null) {
            for (TemperatureAsset asset : assetArray) {
                if (asset == null) {
                    continue;
                }
                AssetConnectionType connType = asset.getConnType();
                if (connType == null) {
                    // remote assets can only have connection via mobile data
                    if ("GW_PRO".equals(asset.getObuType())) {
                        connType = AssetConnectionType.BOTH;
                    } else {
                        connType = AssetConnectionType.LATEST_DATA;
                    }
                    asset.setConnType(connType);
                }
            }
        }

        if (mIsBleDataConnectionEnabled) {
            IFleetDevMgr fleetDevMgr = (IFleetDevMgr) Runtime.getComponent("FleetDevMgr");
            ArrayList<FleetDev> foundFleetDevices = null;
            if (fleetDevMgr != null) {
                foundFleetDevices = fleetDevMgr.getFoundDevices();
            }
            ArrayList<TemperatureAsset> newAssetsList = new ArrayList<>();
            if (foundFleetDevices != null && foundFleetDevices.size() > 0) {
                for (FleetDev device : foundFleetDevices) {
                    // Only GW_PRO devices are considered. Each one is matched by asset name, and
                    // every matching asset gets the device's Bluetooth address and is raised from
                    // LATEST_DATA to BOTH.
                    if (device.getObuType() == OBU.OBUType.GW_PRO) {
                        boolean bFoundAssigned = false;
                        if ((device.getAssetName() != null) && (assetArray != null)) {
                            for (TemperatureAsset asset : assetArray) {
                                if (asset != null && device.getAssetName().equals(asset.getAssetName())) {
                                    if (asset.getConnType() == AssetConnectionType.LATEST_DATA) {
                                        asset.setConnType(AssetConnectionType.BOTH);
                                    }
                                    asset.setBtAddress(device.getAddress());
                                    bFoundAssigned = true;
                                }
                            }
                        }
                        // A device with no name, or with a name that matches no asset, becomes its
                        // own asset of type "BLE_DEV". Its name falls back to the serial number,
                        // and its timestamp is the device's last update.
                        if (!bFoundAssigned) {
                            // add unassigned sticks here
                            TemperatureAsset asset = new TemperatureAsset();
                            asset.setConnType(AssetConnectionType.BLE_DATA);
                            String strAssetName = StringUtils.isEmpty(device.getAssetName()) ? device.getSerialno() : device.getAssetName();
                            asset.setAssetName(strAssetName);
                            asset.setObuSerialNumber(device.getSerialno());
                            asset.setObuType("GW_PRO");
                            asset.setTimestamp(new Date(device.getUpdatedTS()));
                            asset.setBtAddress(device.getAddress());
                            asset.setAssetType("BLE_DEV");

                            newAssetsList.add(asset);
                        }
                    }
                }
            }
            // now append found devices if they are not in the array yet
            if (newAssetsList.size() > 0) {
                int nNumExisting = 0;
                if (assetArray != null) {
                    nNumExisting = assetArray.length;
                }
                // Found devices are appended after the existing assets, which keep their
                // positions.
                TemperatureAsset[] extendedAssetsArray = new TemperatureAsset[newAssetsList.size() + nNumExisting];

                int nIdx = 0;
                for (int i = 0; i < (nNumExisting + newAssetsList.size()); i++) {
                    if (i < nNumExisting) {
                        extendedAssetsArray[i] = assetArray[i];
                    } else {
                        extendedAssetsArray[i] = newAssetsList.get(nIdx++);
                    }
                }
                if (temperatureData == null) {
                    temperatureData = new Temperatures();
                    temperatureData.setDataFailure(true);
                    temperatureData.setUpdateInterval(10);
                    temperatureData.setSignalState(0);
                }
                temperatureData.setAssets(extendedAssetsArray);
            }
        }
    }
}
