/*
 * Fetches the latest vehicle data over REST and turns the "int_vehicledata" signal from the data
 * manager into a VehicleData model. The constructors build a REST client whose request carries a
 * field whitelist. The same parser that supplies the whitelist is attached to that client as its
 * reply parser. queryVehicleData runs the client with the configured interval, then reads the
 * signal. It returns a failure object when the data manager is absent or the signal is not VALID,
 * and otherwise hands the signal value to the static createVehicleDataFromSignal.
 * invalidateTrailerData works on the same signal: it marks it invalid, so later queries report
 * failure until the signal is VALID again.
 */
package com.solmetor.lib.proxy.common.appmgr.handler;

import android.text.TextUtils;

import com.torlerel.android.util.DateTimeUtils;
import com.torlerel.android.util.RestRequest;
import com.torlerel.rt.comp.datamgr.IDataMgr;
import com.torlerel.rt.comp.datamgr.Signal;
import com.torlerel.rt.comp.datamgr.SignalStatus;
import com.torlerel.rt.core.Trace;
import com.torlerel.rt.core.fvdata.FvDataList;
import com.torlerel.rt.core.fvdata.FvDataString;
import com.solmetor.lib.proxy.common.remoterequest.IRemoteRequestClient;
import com.solmetor.lib.proxy.common.remoterequest.JsonToSignalParserVehicleData;
import com.solmetor.lib.proxy.common.rest.IRestConnMgr;

import eu.ralvara.common.model.VehicleData;
import eu.ralvara.common.model.VehicleDataAsset;

public class VehicleDataHandler {
    private static final String TAG = "VehicleDataHandler";
    /**
     * Applied through setRequestInterval on every query unless the int constructor replaces it;
     * the unit is whatever the request client expects.
     */
    private static final int DEFAULT_REMOTE_REQ_INTERVAL = 300;
    /**
     * Stays null when the "CompRestConnMgr" component is not available; queries then skip the
     * request step and only read the signal.
     */
    private final IRemoteRequestClient mRemoteReqVehicleData;
    private int mRequestInterval = DEFAULT_REMOTE_REQ_INTERVAL;

    /**
     * The whitelist is the parser's entries joined with commas, so entries a and b give the query
     * "?fmt=DP&whitelist=a,b". Using one parser instance for both the request and the replies
     * keeps the requested fields and the parsed fields the same.
     */
    public VehicleDataHandler() {
        final JsonToSignalParserVehicleData jsonToSignalParserVehicleData = new JsonToSignalParserVehicleData();
        final String whiteList = TextUtils.join(",", jsonToSignalParserVehicleData.getWhitelistEntries(false));
        final String requestStr = "?fmt=DP&whitelist=" + whiteList;
        final IRestConnMgr restConnMgr = (IRestConnMgr) com.torlerel.rt.core.Runtime.getComponent("CompRestConnMgr");
        if (restConnMgr != null) {
            mRemoteReqVehicleData = restConnMgr.createRemoteRestRequestClient("VEHDA", new RestRequest("ReqVehDa", "/REST/v1/assets/latestData/" + requestStr), null);
            mRemoteReqVehicleData.addReplyParser(jsonToSignalParserVehicleData);
        }
        else {
            mRemoteReqVehicleData = null;
        }
    }

    /**
     * @param requestInterval request interval
     */
    public VehicleDataHandler(int requestInterval) {
        // The interval is stored before the client is built but is only read in queryVehicleData;
        // apart from that, setup matches the no-argument constructor.
        mRequestInterval = requestInterval;

        final JsonToSignalParserVehicleData jsonToSignalParserVehicleData = new JsonToSignalParserVehicleData();
        final String whiteList = TextUtils.join(",", jsonToSignalParserVehicleData.getWhitelistEntries(false));
        final String requestStr = "?fmt=DP&whitelist=" + whiteList;
        final IRestConnMgr restConnMgr = (IRestConnMgr) com.torlerel.rt.core.Runtime.getComponent("CompRestConnMgr");
        if (restConnMgr != null) {
            mRemoteReqVehicleData = restConnMgr.createRemoteRestRequestClient("VEHDA", new RestRequest("ReqVehDa", "/REST/v1/assets/latestData/" + requestStr), null);
            mRemoteReqVehicleData.addReplyParser(jsonToSignalParserVehicleData);
        }
        else {
            mRemoteReqVehicleData = null;
        }
    }

    /**
     * The reason is passed to the data manager together with the invalid status. Nothing happens
     * when the "DataMgr" component cannot be found.
     */
    public void invalidateTrailerData(String reason) {
        final IDataMgr dataMgr = (IDataMgr) com.torlerel.rt.core.Runtime.getComponent("DataMgr");
        if (dataMgr != null) {
            String signalName = "int_vehicledata";
            dataMgr.setSignalStatusInvalid(signalName, reason);
        }
    }

    public VehicleData queryVehicleData() {
        if (mRemoteReqVehicleData != null) {
            // The interval is set again on each call, so the client always uses this handler's
            // value before update runs.
            mRemoteReqVehicleData.setRequestInterval(mRequestInterval);
            mRemoteReqVehicleData.update();
        }
        final IDataMgr dataMgr = (IDataMgr) com.torlerel.rt.core.Runtime.getComponent("DataMgr");
        if (dataMgr == null) {
            return createDataFailureVehicleData();
        }

        // vehicle data
        Signal signalVehData = dataMgr.getSignal("int_vehicledata");
        // Any status other than VALID, including a signal invalidated by invalidateTrailerData,
        // yields the generic failure object rather than partial data.
        if (signalVehData.getStatus() != SignalStatus.VALID) {
            return createDataFailureVehicleData();
        }
        // The cast assumes the signal holds an FvDataList; a null value makes the static parser
        // return null instead of a failure object.
        return createVehicleDataFromSignal((FvDataList) signalVehData.getValue());
    }

    /**
     * Only the failure flag and an update interval of 10 are set; signal state and assets stay
     * unset.
     */
    private VehicleData createDataFailureVehicleData() {
        VehicleData vd = new VehicleData();
        vd.setUpdateInterval(10);
        vd.setDataFailure(true);
        return vd;
    }

    /**
     * Parses FvDataList data to a VehicleData object.
     */
    public static VehicleData createVehicleDataFromSignal(FvDataList fvData) {
        // A null list returns null, unlike the failure object the instance methods build.
        if (fvData != null) {
            final VehicleData vehData = new VehicleData();
            vehData.setDataFailure(true);   // assume failure first and clear it only on success
            // Same interval of 10 as the failure object, so callers see one interval whether or
            // not parsing succeeds.
            vehData.setUpdateInterval(10);
            try {
                // The item count includes "signal_state" when it is present. For example, the
                // items signal_state, asset_0 and asset_1 give 3 items and 2 assets.
                int numAssets = fvData.getNumItems();
                // If this item exists but is not an FvDataString, the cast throws and the outer
                // catch turns the result into signal state 2.
                final FvDataString signalStateField = (FvDataString) fvData.getItem("signal_state");
                if (signalStateField != null) {
                    // the signal state field is not an asset
                    numAssets--;
                }
                final String signalStateStr = (signalStateField != null) ? signalStateField.getValue() : null;
                // A missing state counts as 1, which returns early with no failure and no assets.
                // A non-numeric state throws NumberFormatException and ends in state 2.
                final int sigState = (signalStateStr != null) ? Integer.parseInt(signalStateStr) : 1;
                vehData.setSignalState(sigState);
                if (sigState != 0) {
                    // no asset data to parse for any other signal state
                    vehData.setDataFailure(false);
                    return vehData;
                }
                // With state 0 and no asset items, the failure flag set above stays true and no
                // asset array is attached.
                if (numAssets > 0) {
                    // The array is attached before it is filled, so if an exception occurs partway
                    // through, the result keeps the assets that were already set.
                    final VehicleDataAsset[] assets = new VehicleDataAsset[numAssets];
                    vehData.setAssets(assets);
                    for (int i = 0; i < numAssets; i++) {
                        // Assets are looked up by position, asset_0 to asset_(n-1), where n comes
                        // from the item count rather than from the keys actually present.
                        final FvDataList fvVehData = (FvDataList) fvData.getItem(String.format("asset_%d", i));
                        // A missing index leaves a null slot instead of shifting later assets
                        // down.
                        if (fvVehData == null) {
                            assets[i] = null;
                        } else {
                            final VehicleDataAsset vehDataAsset = new VehicleDataAsset();
                            assets[i] = vehDataAsset;
                            vehDataAsset.setAssetName(fvVehData.getValueAsString("asset_name", ""));
                            String str;

                            str = fvVehData.getValueAsString("timestamp", null);
                            // A timestamp that cannot be parsed throws out of the loop, so one bad
                            // date turns the whole result into signal state 2.
                            vehDataAsset.setTimestamp((str != null) ? DateTimeUtils.parseMachineReadableDateTime(str) : null);

                            str = fvVehData.getValueAsString("drive_stop_state", null);
                            vehDataAsset.setDriveStopState(str);
                            str = fvVehData.getValueAsString("ignition", null);
                            Boolean bool = null;
                            try {
                                // Only the exact lower-case strings "true" and "false" are
                                // recognised; any other value, or no value, leaves ignition null.
                                if ("true".equals(str)) {
                                    bool = true;
                                } else if ("false".equals(str)) {
                                    bool = false;
                                }
                            }
                            catch (Exception ex) {}
                            vehDataAsset.setIgnition(bool);

                            vehDataAsset.setVin(fvVehData.getValueAsString("vin", null));
                            vehDataAsset.setLic_plate(fvVehData.getValueAsString("licplate", null));
                            vehDataAsset.setObu_sn(fvVehData.getValueAsString("obu_sn", null));
                            vehDataAsset.setObu_type(fvVehData.getValueAsString("obu_type", null));

                            Integer integer = null;
                            // Numeric fields default to "", which makes parseDouble throw; the
                            // exception is caught and the field stays null. Adding 0.5 and
                            // truncating rounds half up for positive values: 12.4 gives 12 and
                            // 12.5 gives 13. For negatives the cast truncates toward zero, so -2.7
                            // gives -2.
                            str = fvVehData.getValueAsString("fms_speed", "");
                            try {
                                Double d = Double.parseDouble(str);
                                integer = (int) (d + 0.5);
                            } catch (Exception ex) {
                            }
                            vehDataAsset.setFms_speed(integer);

                            Long longVal = null;
                            str = fvVehData.getValueAsString("fms_odo", "");
                            try {
                                Double d = Double.parseDouble(str);
                                // Same half-up rounding, but into a long; for example 123456.6
                                // gives 123457.
                                longVal = (long) (d + 0.5);
                            } catch (Exception ex) {
                            }
                            vehDataAsset.setOdometer_fms_meter(longVal);

                            longVal = null;
                            str = fvVehData.getValueAsString("best_odo", "");
                            try {
                                Double d = Double.parseDouble(str);
                                longVal = (long) (d + 0.5);
                            } catch (Exception ex) {
                            }
                            vehDataAsset.setOdometer_best_meter(longVal);

                            longVal = null;
                            str = fvVehData.getValueAsString("gps_odo", "");
                            try {
                                Double d = Double.parseDouble(str);
                                longVal = (long) (d + 0.5);
                            } catch (Exception ex) {
                            }
                            vehDataAsset.setOdometer_gps_meter(longVal);

                            integer = null;
                            str = fvVehData.getValueAsString("comb_weight", "");
                            try {
                                Double d = Double.parseDouble(str);
                                integer = (int) (d + 0.5);
                            } catch (Exception ex) {
                            }
                            vehDataAsset.setComb_weight_kg(integer);

                            str = fvVehData.getValueAsString("pto_state", "");
                            Boolean booleanValue = null;
                            try {
                                // Unlike ignition, this flag uses "1" and "0"; any other value
                                // leaves it null.
                                if ("1".equals(str)) {
                                    booleanValue = true;
                                } else if ("0".equals(str)) {
                                    booleanValue = false;
                                }
                            } catch (Exception ex) {
                            }
                            vehDataAsset.setPto_state(booleanValue);

                            integer = null;
                            str = fvVehData.getValueAsString("fuel_level", "");
                            try {
                                Double d = Double.parseDouble(str);
                                integer = (int) (d + 0.5);
                            } catch (Exception ex) {
                            }
                            vehDataAsset.setFuel_level(integer);

                            integer = null;
                            str = fvVehData.getValueAsString("adblue_level", "");
                            try {
                                Double d = Double.parseDouble(str);
                                integer = (int) (d + 0.5);
                            } catch (Exception ex) {
                            }
                            vehDataAsset.setAdblue_level(integer);

                            longVal = null;
                            str = fvVehData.getValueAsString("oper_hours", "");
                            try {
                                Double d = Double.parseDouble(str);
                                longVal = (long) (d + 0.5);
                            } catch (Exception ex) {
                            }
                            vehDataAsset.setOperating_hours(longVal);

                            // electric vehicles...
                            longVal = null;
                            str = fvVehData.getValueAsString("emob_dist_rem", "");
                            try {
                                Double d = Double.parseDouble(str);
                                longVal = (long) (d + 0.5);
                            } catch (Exception ex) {
                            }
                            vehDataAsset.setEmob_dist_rem_km(longVal);

                            integer = null;
                            str = fvVehData.getValueAsString("emob_soc", "");
                            try {
                                Double d = Double.parseDouble(str);
                                integer = (int) (d + 0.5);
                            } catch (Exception ex) {
                            }
                            vehDataAsset.setEmob_soc(integer);

                            // Copied as the raw string, with no parsing; a missing key gives null.
                            str = fvVehData.getValueAsString("emob_charge_st", null);
                            vehDataAsset.setEmob_charge_state(str);

                            longVal = null;
                            str = fvVehData.getValueAsString("emob_pwr_used", "");
                            try {
                                Double d = Double.parseDouble(str);
                                longVal = (long) (d + 0.5);
                            } catch (Exception ex) {
                            }
                            vehDataAsset.setEmob_total_pwr(longVal);

                            // The average is kept as an unrounded double, unlike the other numeric
                            // fields.
                            Double doubleValue = null;
                            str = fvVehData.getValueAsString("emob_pwr_used_avg", "");
                            try {
                                doubleValue = Double.parseDouble(str);
                            } catch (Exception ex) {
                            }
                            vehDataAsset.setEmob_total_pwr_avg(doubleValue);

                            str = fvVehData.getValueAsString("pwr", null);
                            vehDataAsset.setPwr(str);
                        }
                    }
                    // The failure flag is cleared only after every asset index has been visited.
                    vehData.setDataFailure(false);      // parsed successfully
                }
            }
            catch (Exception ex) {
                // error in parsing, so return an error VehicleData
                Trace.e(TAG, "createVehicleDataFromSignal: exception trying to parse data", ex);
                // Any exception during parsing ends with signal state 2 and the failure flag
                // cleared. Callers must therefore check the signal state, not only the failure
                // flag.
                vehData.setSignalState(2);
                vehData.setDataFailure(false);      // parsed successfully (eventhough the result of the parsing actually means an error)
            }
            return vehData;
        }
        // Reached only when the input list is null.
        return null;
    }
}
