/*
 * Turns JSON responses into driving-time, driver and licence-check objects, and builds the JSON
 * request for a licence check. In getDrivingTimeFromM125Response, the "list" array is scanned for
 * the first entry carrying DRIVERSTATE. For STANDALONE callers it then checks device coupling, the
 * requesting driver and the time window. Only then are the driver-state fields copied into a
 * DrivingTimeSL. Every method is static and no state is shared between calls, so the methods can
 * be called in any order; most of them catch parse failures and return null or partly filled
 * results, but getDrvDataM31Response lets malformed JSON throw.
 */
package com.solmetor.lib.proxy.common.drvdata;

import com.torlerel.android.util.DateTimeUtils;
import com.torlerel.rt.core.Trace;
import com.torlerel.rt.core.util.StringUtils;

import eu.ralvara.common.model.DrivingLicenceCheck;
import eu.ralvara.common.model.DrivingTimeSL;

import java.time.Duration;

import java.util.Date;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All members are static, so calls carry no state from one to the next.
 */
public class DrvDataHelper {

    /**
     * Passed as the first argument to every Trace call in this class.
     */
    private static final String TAG = "CompDrvData";

    /**
     * Of these values, only STANDALONE changes behaviour in getDrivingTimeFromM125Response;
     * FLEETDEV and COMPANION take the same path.
     */
    public enum RequestingAppType {
        FLEETDEV, STANDALONE, COMPANION
    }

    /**
     * These three strings are compared with the "Result" field in getDrvDataM31Response. A Result
     * other than these three, with a tag ID present, maps to DrivingLicenceCheck.State.UNKNOWN.
     */
    private static final String M31RESULT_CHECK_SUCCESS                 = "CHECK_SUCCESS";
    private static final String M31RESULT_CHECK_FAILED_LICENCE_EXPIRED  = "ERROR_LICENCE_EXPIRED";
    private static final String M31RESULT_CHECK_FAILED_WRONG_TAG        = "CHECK_FAILED_TAG_NOT_FOUND";

    // max time the event may lie before the end of the requested interval
    private static final long MAX_TIMEOUT_ACCEPT_DRIVING_STATES = 1800000;  // 30 minutes

    /**
     * Parses an ISO-8601 duration with java.time.Duration, so "PT4H30M" gives 16200 and "P1DT2H"
     * gives 93600 seconds. Any failure, including null or malformed text, yields null, so one bad
     * field leaves that single setter value null instead of aborting the whole parse.
     */
    private static Long getSecondsFromDurationString(final String duration) {
        try {
            return Duration.parse(duration).getSeconds();
        } catch (Exception e) { /* Exception -> return null for this value */ }
        return null;
    }

    /**
     * Returns null when the response is null or when both withDriver and withDetails are false.
     * withDriver is read only in that first check. When withDetails is false, only the driver
     * name, BD_DRV_ID and BD_TCO_STATE_TIME are copied. If an exception stops the parse after the
     * DrivingTimeSL is created, the partly filled object is still returned.
     */
    public static DrivingTimeSL getDrivingTimeFromM125Response(final JSONObject m125response, final RequestingAppType requestingAppType, final String myDriverId,
                                                               final Long fromMillis, final Long toMillis, final boolean withDriver, final boolean withDetails) {
        DrivingTimeSL drivingTimeSL = null;
        if (!withDetails && !withDriver) {
            return null;
        }
        if (m125response != null) {
            try {
                // A missing "list" leaves data null, so no entry is picked and driverstate, driver
                // and event all stay null.
                JSONArray data = m125response.has("list") ? m125response.getJSONArray("list") : null;
                drivingTimeSL = new DrivingTimeSL();

                // All three are filled from the same chosen entry, so the driver, the event and
                // the driver state always belong together.
                JSONObject driverstate = null;
                JSONObject driver = null;
                JSONObject event = null;
                String deviceId = null;

                if (data != null) {
                    // Example list [{ASSET DEVICE, DRIVERSTATE A}, {DRIVERSTATE B}]: other callers
                    // pick A and set the asset name, while STANDALONE skips index 0 for the state,
                    // picks B and sets no asset name.
                    for (int i = 0; i < data.length(); i++) {
                        JSONObject subdata = data.getJSONObject(i);
                        if (subdata != null) {
                            // The device ID is read only from index 0, for every app type, before
                            // the STANDALONE skip. Coupling is later checked against this ID.
                            if (i == 0) {
                                JSONObject asset = subdata.has("ASSET") ? subdata.getJSONObject("ASSET") : null;
                                if (asset != null) {
                                    String asset_type = asset.has("TYPE") ? asset.getString("TYPE") : null;
                                    if (asset_type != null && asset_type.equals("DEVICE")) {
                                        deviceId = asset.has("ID") ? asset.getString("ID") : null;
                                    }
                                }

                                // standalone: driver state is not taken from the first entry
                                if (requestingAppType == RequestingAppType.STANDALONE)
                                    continue;
                            }

                            // The first entry with DRIVERSTATE wins and the break ignores the
                            // rest. getJSONObject throws if DRIVERSTATE is not an object, which
                            // ends the whole parse in the outer catch.
                            if (subdata != null && subdata.has("DRIVERSTATE")) {
                                driverstate = subdata.getJSONObject("DRIVERSTATE");
                                driver = subdata.has("DRIVER") ? subdata.getJSONObject("DRIVER") : null;
                                event = subdata.has("EVENT") ? subdata.getJSONObject("EVENT") : null;

                                JSONObject asset = subdata.has("ASSET") ? subdata.getJSONObject("ASSET") : null;
                                // The asset name is taken only when the chosen entry is index 0,
                                // which never happens for STANDALONE.
                                if (asset != null && i == 0) {
                                    // only take name from first entry
                                    String assetName = asset.has("NAME") ? asset.getString("NAME") : null;
                                    if (assetName != null) {
                                        drivingTimeSL.setAssetName(assetName);
                                    }
                                }
                                break;
                            }
                        }
                    }
                }
                // Coupling is evaluated only for STANDALONE callers that have both a device ID
                // from index 0 and an EVENT in the chosen entry. Otherwise isCoupled stays false
                // and setChildFixedMobileCoupling is never called.
                boolean doCalculateCouplingStateFlag = requestingAppType == RequestingAppType.STANDALONE && deviceId != null && event != null;
                // BD_TIME is parsed only when coupling is evaluated. A STANDALONE caller without a
                // device or event therefore has a null bdEventTimeMs and fails the time-window
                // check further down.
                Date bdEventTime     = doCalculateCouplingStateFlag && event.has("BD_TIME") ? DateTimeUtils.parseMachineReadableDateTime(event.getString("BD_TIME")) : null;
                Long bdEventTimeMs   = bdEventTime != null ? bdEventTime.getTime() : null;
                boolean isCoupled    = false;
                if (doCalculateCouplingStateFlag) {
                    // All three arrays must be present; if any is missing, isCoupled stays false
                    // but is still stored below.
                    if (event.has("AD_COUPLED_ASSET_TYPES") && event.has("AD_COUPLING_TYPES") &&
                            event.has("AD_COUPLED_ASSETS")) {
                        // check if child fixed mobile phone (same deviceId) is coupled
                        JSONArray coupledAssetTypes = event.getJSONArray("AD_COUPLED_ASSET_TYPES");
                        JSONArray couplingTypesJson = event.getJSONArray("AD_COUPLING_TYPES");
                        JSONArray coupledAssets     = event.getJSONArray("AD_COUPLED_ASSETS");
                        int k = 0;
                        // The arrays are walked in parallel up to the shortest length, so extra
                        // entries in a longer array are ignored. Example: types ["DEVICE"],
                        // couplings ["CHILD_FIXED_MOBILE"] and assets [deviceId] give isCoupled
                        // true at k = 0.
                        while (k < couplingTypesJson.length() && k < coupledAssetTypes.length() && k < coupledAssets.length()) {
                            String coupledAssetType = coupledAssetTypes.getString(k);
                            String couplingType     = couplingTypesJson.getString(k);
                            String coupledAssetId   = coupledAssets.getString(k);
                            if (coupledAssetType != null && couplingType != null && coupledAssetId != null &&
                                    coupledAssetType.equals("DEVICE") &&
                                    couplingType.equals("CHILD_FIXED_MOBILE") &&
                                    coupledAssetId.equals(deviceId)) {
                                isCoupled = true;
                                break;
                            }
                            ++k;
                        }
                    }
                    // Stored even when false, so STANDALONE results with a device and an event
                    // always carry an explicit coupling value.
                    drivingTimeSL.setChildFixedMobileCoupling(isCoupled);
                }

                // The name comes from the DRIVER object of the chosen entry and is null when that
                // entry has no DRIVER or no FULL_NAME.
                String driverName    = driver != null && driver.has("FULL_NAME") ? driver.getString("FULL_NAME") : null;
                String bdDrvId       = null;
                Date bdTcoStateTime  = null;
                Date adObuUpdateTime = null;
                Long adObuUpdateTimeMs = null;
                // These values are read before the STANDALONE checks because those checks need
                // bdDrvId and adObuUpdateTimeMs.
                if (driverstate != null) {
                    bdDrvId         = driverstate.has("BD_DRV_ID") ? driverstate.getString("BD_DRV_ID") : null;
                    bdTcoStateTime  = driverstate.has("BD_TCO_STATE_TIME") ? DateTimeUtils.parseMachineReadableDateTime(driverstate.getString("BD_TCO_STATE_TIME")) : null;
                    adObuUpdateTime = driverstate.has("AD_OBU_UPDATE_TIME") ? DateTimeUtils.parseMachineReadableDateTime(driverstate.getString("AD_OBU_UPDATE_TIME")) : null;
                    adObuUpdateTimeMs = adObuUpdateTime != null ? adObuUpdateTime.getTime() : null;
                }
                // The checks run in a fixed order: driver or coupling first, then the presence of
                // the request window, then the freshness of the event and the driver state. Any
                // failure clears driverstate.
                if (requestingAppType == RequestingAppType.STANDALONE) {
                    boolean doReset = false;
                    // The check passes when the device is coupled, whatever the driver, or when
                    // myDriverId is non-empty and equals BD_DRV_ID. Example: myDriverId "42" with
                    // bdDrvId "43" and no coupling sets ERROR_COUPLING_OR_DRIVER.
                    if (!isCoupled && (StringUtils.isEmpty(myDriverId) || !myDriverId.equals(bdDrvId))) {
                        doReset = true;
                        drivingTimeSL.setDataReceivedState(DrivingTimeSL.DataReceivedState.ERROR_COUPLING_OR_DRIVER);
                    } else if (fromMillis != null && toMillis != null) {
                        // The event must not precede fromMillis and must lie at most 30 minutes
                        // before toMillis. There is no upper bound, so an event after toMillis
                        // passes. Example with from 10:00 and to 11:00: an event at 10:40 passes
                        // (11:10 >= 11:00), while one at 10:20 gets ERROR_TOO_OLD (10:50 < 11:00).
                        if ((bdEventTimeMs != null && bdEventTimeMs >= fromMillis && bdEventTimeMs + MAX_TIMEOUT_ACCEPT_DRIVING_STATES >= toMillis)) {
                            if (withDetails) {
                                // This check runs only in details mode. It rejects a driver-state
                                // update at or after fromMillis that lies more than two minutes
                                // before the event. Example with the event at 10:40: an update at
                                // 10:37 is rejected, one at 10:39 is kept, and an update before
                                // fromMillis is never rejected. Name and ID are still set on
                                // rejection.
                                if (adObuUpdateTimeMs != null && adObuUpdateTimeMs >= fromMillis && adObuUpdateTimeMs < bdEventTimeMs -  2 * 60000) {
                                    doReset = true;
                                    drivingTimeSL.setDriverName(driverName);
                                    drivingTimeSL.setBdDrvId(bdDrvId);
                                    drivingTimeSL.setDataReceivedState(DrivingTimeSL.DataReceivedState.ERROR_TOO_OLD_DRVSTATES);
                                }
                            }
                        } else {
                            doReset = true;
                            drivingTimeSL.setDataReceivedState(DrivingTimeSL.DataReceivedState.ERROR_TOO_OLD);
                        }
                    } else {
                        doReset = true;
                        drivingTimeSL.setDataReceivedState(DrivingTimeSL.DataReceivedState.ERROR_NOT_REQ);
                    }
                    // Nulling driverstate is what stops the copy block below from running for a
                    // rejected request.
                    if (doReset) {
                        driverstate = null;
                    }
                }

                // Reached with a non-null driverstate for non-STANDALONE callers whenever an entry
                // was found, and for STANDALONE callers only after all checks pass.
                if (driverstate != null) {
                    drivingTimeSL.setDriverName(driverName);
                    drivingTimeSL.setBdDrvId(bdDrvId);
                    drivingTimeSL.setBdTcoStateTime(bdTcoStateTime);
                    drivingTimeSL.setDataReceivedState(DrivingTimeSL.DataReceivedState.OK);

                    // Each key is optional and only present keys are set. Duration texts become
                    // seconds through getSecondsFromDurationString, null when unparseable.
                    // Timestamps go through DateTimeUtils, and the two state strings are copied
                    // unchanged.
                    if (withDetails) {
                        // extract driving times from driverstate
                        if (driverstate.has("AD_TCO_BLOCK_DRV_LEFT")) {
                            drivingTimeSL.setAdTcoBlockDrvLeft(getSecondsFromDurationString(driverstate.getString("AD_TCO_BLOCK_DRV_LEFT")));
                        }
                        if (driverstate.has("AD_TCO_NEXT_WEEK_DRV_LEFT")) {
                            drivingTimeSL.setAdTcoNextWeekDrvLeft(getSecondsFromDurationString(driverstate.getString("AD_TCO_NEXT_WEEK_DRV_LEFT")));
                        }
                        if (driverstate.has("AD_TCO_BLOCK_WORK_USED")) {
                            drivingTimeSL.setAdTcoBlockWorkUsed(getSecondsFromDurationString(driverstate.getString("AD_TCO_BLOCK_WORK_USED")));
                        }
                        if (driverstate.has("AD_TCO_DAY_WORK_DRV_LEFT")) {
                            drivingTimeSL.setAdTcoDayWorkDrvLeft(getSecondsFromDurationString(driverstate.getString("AD_TCO_DAY_WORK_DRV_LEFT")));
                        }
                        if (driverstate.has("AD_TCO_DAY_REST")) {
                            drivingTimeSL.setAdTcoDayRest(getSecondsFromDurationString(driverstate.getString("AD_TCO_DAY_REST")));
                        }
                        if (driverstate.has("AD_TCO_DAY_STANDBY")) {
                            drivingTimeSL.setAdTcoDayStandby(getSecondsFromDurationString(driverstate.getString("AD_TCO_DAY_STANDBY")));
                        }
                        if (driverstate.has("AD_TCO_BLOCK_DRV_USED")) {
                            drivingTimeSL.setAdTcoBlockDrvUsed(getSecondsFromDurationString(driverstate.getString("AD_TCO_BLOCK_DRV_USED")));
                        }
                        // This value is parsed again here rather than reusing adObuUpdateTime, so
                        // it is stored only in details mode even though the check above used it.
                        if (driverstate.has("AD_OBU_UPDATE_TIME")) {
                            drivingTimeSL.setAdObuUpdateTime(DateTimeUtils.parseMachineReadableDateTime(driverstate.getString("AD_OBU_UPDATE_TIME")));
                        }
                        if (driverstate.has("AD_OBU_STATE_SINCE")) {
                            drivingTimeSL.setAdObuStateSince(DateTimeUtils.parseMachineReadableDateTime(driverstate.getString("AD_OBU_STATE_SINCE")));
                        }
                        if (driverstate.has("AD_TCO_BLOCK_BREAK_USED")) {
                            drivingTimeSL.setAdTcoBlockBreakUsed(getSecondsFromDurationString(driverstate.getString("AD_TCO_BLOCK_BREAK_USED")));
                        }
                        if (driverstate.has("AD_LAST_WEEK_DRV")) {
                            drivingTimeSL.setAdLastWeekDrv(getSecondsFromDurationString(driverstate.getString("AD_LAST_WEEK_DRV")));
                        }
                        if (driverstate.has("AD_TCO_2_WEEK_DRV_USED")) {
                            drivingTimeSL.setAdTco2weekDrvUsed(getSecondsFromDurationString(driverstate.getString("AD_TCO_2_WEEK_DRV_USED")));
                        }
                        if (driverstate.has("AD_TCO_2_WEEK_DRV_LEFT")) {
                            drivingTimeSL.setAdTco2WeekDrvLeft(getSecondsFromDurationString(driverstate.getString("AD_TCO_2_WEEK_DRV_LEFT")));
                        }
                        if (driverstate.has("AD_TCO_WEEK_DRV_LEFT_RAW")) {
                            drivingTimeSL.setAdTcoWeekDrvLeftRaw(getSecondsFromDurationString(driverstate.getString("AD_TCO_WEEK_DRV_LEFT_RAW")));
                        }
                        if (driverstate.has("AD_TCO_TIMETO_WEEK_REST")) {
                            drivingTimeSL.setAdTcoTimetoWeekRest(getSecondsFromDurationString(driverstate.getString("AD_TCO_TIMETO_WEEK_REST")));
                        }
                        if (driverstate.has("AD_TCO_BLOCK_DRV_LEFT_RAW")) {
                            drivingTimeSL.setAdTcoBlockDrvLeftRaw(getSecondsFromDurationString(driverstate.getString("AD_TCO_BLOCK_DRV_LEFT_RAW")));
                        }
                        if (driverstate.has("AD_TCO_DAY_WORK")) {
                            drivingTimeSL.setAdTcoDayWork(getSecondsFromDurationString(driverstate.getString("AD_TCO_DAY_WORK")));
                        }
                        if (driverstate.has("AD_TCO_ADD_DRV_USED")) {
                            drivingTimeSL.setAdTcoAddDrvUsed(getSecondsFromDurationString(driverstate.getString("AD_TCO_ADD_DRV_USED")));
                        }
                        if (driverstate.has("AD_TCO_SHIFT_END")) {
                            drivingTimeSL.setAdTcoShiftEnd(DateTimeUtils.parseMachineReadableDateTime(driverstate.getString("AD_TCO_SHIFT_END")));
                        }
                        if (driverstate.has("AD_TCO_DAY_WORK_DRV")) {
                            drivingTimeSL.setAdTcoDayWorkDrv(getSecondsFromDurationString(driverstate.getString("AD_TCO_DAY_WORK_DRV")));
                        }
                        if (driverstate.has("BACKUP_BD_DRV_ID")) {
                            try {
                                drivingTimeSL.setBackupBdDrvId(driverstate.getLong("BACKUP_BD_DRV_ID"));
                            } catch (JSONException e) { /* not a number -> the backup driver id stays null */ }
                        }
                        if (driverstate.has("AD_TCO_BOX_OFFSET")) {
                            drivingTimeSL.setAdTcoBoxOffset(getSecondsFromDurationString(driverstate.getString("AD_TCO_BOX_OFFSET")));
                        }
                        if (driverstate.has("AD_TCO_STATE_SINCE")) {
                            drivingTimeSL.setAdTcoStateSince(DateTimeUtils.parseMachineReadableDateTime(driverstate.getString("AD_TCO_STATE_SINCE")));
                        }
                        if (driverstate.has("AD_TCO_WEEK_DRV_LEFT")) {
                            drivingTimeSL.setAdTcoWeekDrvLeft(getSecondsFromDurationString(driverstate.getString("AD_TCO_WEEK_DRV_LEFT")));
                        }
                        if (driverstate.has("AD_TCO_BLOCK_WORK_DRV")) {
                            drivingTimeSL.setAdTcoBlockWorkDrv(getSecondsFromDurationString(driverstate.getString("AD_TCO_BLOCK_WORK_DRV")));
                        }
                        if (driverstate.has("AD_TCO_BLOCK_WORK_DRV_LEFT")) {
                            drivingTimeSL.setAdTcoBlockWorkDrvLeft(getSecondsFromDurationString(driverstate.getString("AD_TCO_BLOCK_WORK_DRV_LEFT")));
                        }
                        // Copied as the raw string, with no conversion.
                        if (driverstate.has("BD_TCO_STATE")) {
                            drivingTimeSL.setBdTcoState(driverstate.getString("BD_TCO_STATE"));
                        }
                        if (driverstate.has("AD_TCO_BLOCK_WORK_LEFT_RAW")) {
                            drivingTimeSL.setAdTcoBlockWorkLeftRaw(getSecondsFromDurationString(driverstate.getString("AD_TCO_BLOCK_WORK_LEFT_RAW")));
                        }
                        if (driverstate.has("AD_TCO_BLOCK_BREAK_LEFT")) {
                            drivingTimeSL.setAdTcoBlockBreakLeft(getSecondsFromDurationString(driverstate.getString("AD_TCO_BLOCK_BREAK_LEFT")));
                        }
                        if (driverstate.has("AD_TCO_REDUCE_REST_USED")) {
                            drivingTimeSL.setAdTcoReduceRestUsed(getSecondsFromDurationString(driverstate.getString("AD_TCO_REDUCE_REST_USED")));
                        }
                        if (driverstate.has("AD_TCO_WEEK_WORK")) {
                            drivingTimeSL.setAdTcoWeekWork(getSecondsFromDurationString(driverstate.getString("AD_TCO_WEEK_WORK")));
                        }
                        if (driverstate.has("AD_TCO_UPDATE_TIME")) {
                            drivingTimeSL.setAdTcoUpdateTime(DateTimeUtils.parseMachineReadableDateTime(driverstate.getString("AD_TCO_UPDATE_TIME")));
                        }
                        if (driverstate.has("AD_TCO_DAY_DRV_USED")) {
                            drivingTimeSL.setAdTcoDayDrvUsed(getSecondsFromDurationString(driverstate.getString("AD_TCO_DAY_DRV_USED")));
                        }
                        if (driverstate.has("AD_TCO_REDUCE_REST_LEFT")) {
                            drivingTimeSL.setAdTcoReduceRestLeft(getSecondsFromDurationString(driverstate.getString("AD_TCO_REDUCE_REST_LEFT")));
                        }
                        if (driverstate.has("AD_TCO_WEEK_DRV_USED")) {
                            drivingTimeSL.setAdTcoWeekDrvUsed(getSecondsFromDurationString(driverstate.getString("AD_TCO_WEEK_DRV_USED")));
                        }
                        if (driverstate.has("AD_TCO_STATE")) {
                            drivingTimeSL.setAdTcoState(driverstate.getString("AD_TCO_STATE"));
                        }
                        if (driverstate.has("AD_TCO_DAY_REST_LEFT")) {
                            drivingTimeSL.setAdTcoDayRestLeft(getSecondsFromDurationString(driverstate.getString("AD_TCO_DAY_REST_LEFT")));
                        }
                        if (driverstate.has("AD_TCO_DAY_DRV_LEFT_RAW")) {
                            drivingTimeSL.setAdTcoDayDrvLeftRaw(getSecondsFromDurationString(driverstate.getString("AD_TCO_DAY_DRV_LEFT_RAW")));
                        }
                        if (driverstate.has("AD_TCO_LAST_WEEK_REST")) {
                            drivingTimeSL.setAdTcoLastWeekRest(getSecondsFromDurationString(driverstate.getString("AD_TCO_LAST_WEEK_REST")));
                        }
                        if (driverstate.has("AD_TCO_SHIFT_START")) {
                            drivingTimeSL.setAdTcoShiftStart(DateTimeUtils.parseMachineReadableDateTime(driverstate.getString("AD_TCO_SHIFT_START")));
                        }
                        if (driverstate.has("AD_TCO_DAY_DRV_LEFT")) {
                            drivingTimeSL.setAdTcoDayDrvLeft(getSecondsFromDurationString(driverstate.getString("AD_TCO_DAY_DRV_LEFT")));
                        }
                        if (driverstate.has("AD_TCO_LAST_DOWNLOAD_EVENT_TIME")) {
                            drivingTimeSL.setAdTcoLastDownloadEventTime(DateTimeUtils.parseMachineReadableDateTime(driverstate.getString("AD_TCO_LAST_DOWNLOAD_EVENT_TIME")));
                        }
                        if (driverstate.has("AD_TCO_ADD_DRV_LEFT")) {
                            drivingTimeSL.setAdTcoAddDrvLeft(getSecondsFromDurationString(driverstate.getString("AD_TCO_ADD_DRV_LEFT")));
                        }
                        if (driverstate.has("AD_TCO_LAST_DAY_REST_DATE")) {
                            drivingTimeSL.setAdTcoLastDayRestDate(DateTimeUtils.parseMachineReadableDateTime(driverstate.getString("AD_TCO_LAST_DAY_REST_DATE")));
                        }
                        if (driverstate.has("AD_TCO_LAST_WEEK_REST_DATE")) {
                            drivingTimeSL.setAdTcoLastWeekRestDate(DateTimeUtils.parseMachineReadableDateTime(driverstate.getString("AD_TCO_LAST_WEEK_REST_DATE")));
                        }
                    }
                } else {
                    // Reached whenever no driver state is left, whether no entry carried one or
                    // the STANDALONE checks cleared it.
                    drivingTimeSL.setDataReceivedState(DrivingTimeSL.DataReceivedState.NONE);
                }
            } catch (Exception e) {
                Trace.e(TAG, "parseRestData: exception trying to parse driving times from restData", e);
            }
        }
        return drivingTimeSL;
    }

    /**
     * Unlike the other two parsers, this one reads flat top-level keys instead of the "list"
     * array. It returns null only for null input or for an exception outside the three inner
     * conversions. tcoId and chipId feed only the Trace.d message and are not stored.
     */
    public static DrvData getDrvDataFromM125Response(JSONObject m125response) {
        DrvData result = null;
        if (m125response != null) {
            try {
                String driverName        = m125response.has("driverName") ? m125response.getString("driverName") : null;
                String driverTcoId       = m125response.has("tcoId") ? m125response.getString("tcoId") : null;
                String driverTachographId = m125response.has("chipId") ? m125response.getString("chipId") : null;
                String requestedId       = m125response.has("requestedId") ? m125response.getString("requestedId") : null;
                Trace.d(TAG, "requestedId:" + requestedId + " driverTcoId:" + driverTcoId +", chipId:" + driverTachographId+", driverName:" + driverName);
                String driverTagId = m125response.has("idNfc") ? m125response.getString("idNfc") : null;
                String licLastChecked = m125response.has("licenseLastChecked") ? m125response.getString("licenseLastChecked") : null;
                String licCheckInterval = m125response.has("licenseCheckInterval") ? m125response.getString("licenseCheckInterval") : null;
                String licValidTo = m125response.has("licenseExpireDate") ? m125response.getString("licenseExpireDate") : null;
                Trace.d(TAG, "driving licence TAG:" + driverTagId + ", LASTCHECKED:"+ licLastChecked + ", CHECK_INT:" + licCheckInterval + ", VALIDTO:" + licValidTo);
                Date licValidToD = null;
                Date licLastCheckedD = null;
                Integer licCheckIntervalI = null;
                // Each conversion has its own try, so an unparseable date or interval leaves just
                // that value null while the rest still reach DrvData.
                try {
                    licValidToD = DateTimeUtils.parseMachineReadableDateTime(licValidTo);
                } catch (Exception e) {
                    Trace.e(TAG, "exception trying to parse values from rest data", e);
                }
                try {
                    licLastCheckedD = DateTimeUtils.parseMachineReadableDateTime(licLastChecked);
                } catch (Exception e) {
                    Trace.e(TAG, "exception trying to parse values from rest data", e);
                }
                try {
                    // "24" gives 24, while "24h" throws NumberFormatException and leaves the
                    // interval null.
                    licCheckIntervalI = licCheckInterval != null ? Integer.parseInt(licCheckInterval) : null;
                } catch (Exception e) {
                    Trace.e(TAG, "exception trying to parse values from rest data", e);
                }
                // The constructor's argument order is ID, name, tag, last checked, interval and
                // valid-to. getDrvNameFromM125Response uses the same constructor with BD_DRV_ID in
                // the first slot.
                result = new DrvData(requestedId, driverName, driverTagId, licLastCheckedD, licCheckIntervalI, licValidToD);
            } catch (Exception e) {
                Trace.e(TAG, "parseRestData: exception trying to parse driver name from restData", e);
            }
        }
        return result;
    }

    /**
     * Each call returns a new value: "dlcr_" followed by the 36-character random UUID text, 41
     * characters in all.
     */
    public static String getNextCtx() {
        return "dlcr_" + UUID.randomUUID().toString();
    }

    /**
     * Returns null when ctx or tagID is null or empty, or when timestamp is null. The timestamp is
     * sent as decimal epoch milliseconds, so new Date(1000) becomes "1000", the same format
     * getDrvDataM31Response parses back from "Time".
     */
    public static String buildDrvDataM31JsonString(String ctx, String tagID, Date timestamp) {
        if (ctx == null || ctx.isEmpty() || tagID == null || tagID.isEmpty() || timestamp == null) {
            return null;
        }
        JSONObject json = null;
        try {
            json = new JSONObject();
            json.put("Ctx", ctx);
            json.put("DrivingLicenceTagID", tagID);
            json.put("Timestamp", Long.toString(timestamp.getTime()));
        } catch (JSONException e) {
            Trace.e(TAG, "exception trying to buildDrvDataM31JsonString", e);
            return null;
        }
        return json.toString();
    }

    /**
     * Returns null for a null or empty string and throws if the text is not valid JSON. A response
     * object is built only when Ctx and Result are non-empty and "Time" parses as epoch
     * milliseconds; expiry date and interval are optional.
     */
    public static DrvLicCheckResp getDrvDataM31Response(String drvDataM31JsonString) throws Exception {
        DrvLicCheckResp drvLicCheckResp = null;
        if (!StringUtils.isEmpty(drvDataM31JsonString)) {
            JSONObject json = new JSONObject(drvDataM31JsonString);
            String ctx = json.has("Ctx") ? json.getString("Ctx") : null;
            String result = json.has("Result") ? json.getString("Result") : null;
            String validTo = json.has("Time") ? json.getString("Time") : null;
            String driverName = json.has("DriverFullName") ? json.getString("DriverFullName") : null;
            String driverTagID = json.has("DrivingLicenceTagID") ? json.getString("DrivingLicenceTagID") : null;
            String checkValue = json.has("licenseCheckInterval") ? json.getString("licenseCheckInterval") : null;
            String validToText = json.has("licenseExpireDate") ? json.getString("licenseExpireDate") : null;

            Date expiryDate = null;
            if (validToText != null) {
                try {
                    // Read as epoch milliseconds, so "86400000" is one day after the epoch; a
                    // non-numeric value leaves expiryDate null without blocking the response.
                    expiryDate = new Date(Long.parseLong(validToText));
                } catch (Exception e) {
                    Trace.e(TAG, "exception trying to parse values from rest data", e);
                }
            }
            Date validToD = null;
            try {
                // A missing or non-numeric "Time" leaves validToD null, and the check below then
                // returns null for the whole response.
                validToD = validTo != null ? new Date(Long.parseLong(validTo)) : null;
            } catch (Exception e) {
                Trace.e(TAG, "exception trying to parse values from rest data", e);
            }
            Integer checkIntervalHours = null;
            if (checkValue != null) {
                try {
                    checkIntervalHours = Integer.parseInt(checkValue);
                } catch (Exception e) {
                    Trace.e(TAG, "exception trying to parse values from rest data", e);
                }
            }
            if (!StringUtils.isEmpty(ctx) && !StringUtils.isEmpty(result) && validToD != null) {
                // A tag-not-found result or a missing tag ID gives ERROR_WRONG_TAG carrying only
                // ctx. Example: Result "CHECK_SUCCESS" without DrivingLicenceTagID still gives
                // ERROR_WRONG_TAG.
                if (!M31RESULT_CHECK_FAILED_WRONG_TAG.equals(result) && !StringUtils.isEmpty(driverTagID)) {
                    if (M31RESULT_CHECK_SUCCESS.equals(result)) {
                        drvLicCheckResp = new DrvLicCheckResp(DrivingLicenceCheck.State.CONTROL_SUCCESSFUL,
                                ctx, validToD, expiryDate, checkIntervalHours, driverName, driverTagID);
                    } else if (M31RESULT_CHECK_FAILED_LICENCE_EXPIRED.equals(result)) {
                        drvLicCheckResp = new DrvLicCheckResp(DrivingLicenceCheck.State.ERROR_LICENCE_EXPIRED,
                                ctx, validToD, expiryDate, checkIntervalHours, driverName, driverTagID);
                    } else {
                        drvLicCheckResp = new DrvLicCheckResp(DrivingLicenceCheck.State.UNKNOWN,
                                ctx, null, null, null, null, null);
                    }
                } else {
                    drvLicCheckResp = new DrvLicCheckResp(DrivingLicenceCheck.State.ERROR_WRONG_TAG,
                            ctx, null, null, null, null, null);
                }
            }
        }
        return drvLicCheckResp;
    }

    /**
     * Reads only index 0 of "list", for any caller, without searching further entries for
     * DRIVERSTATE. A missing or empty list returns null. An entry without DRIVER or DRIVERSTATE
     * still yields a DrvData whose ID and name are null.
     */
    public static DrvData getDrvNameFromM125Response(final JSONObject m125response) {
        DrvData driverData = null;
        if (m125response != null) {
            try {
                JSONArray data = m125response.has("list") ? m125response.getJSONArray("list") : null;

                JSONObject driverstate = null;
                JSONObject driver = null;
                if (data != null && data.length() > 0) {
                    JSONObject subdata = data.getJSONObject(0);
                    driver = subdata.has("DRIVER") ? subdata.getJSONObject("DRIVER") : null;
                    driverstate = subdata.has("DRIVERSTATE") ? subdata.getJSONObject("DRIVERSTATE") : null;
                } else {
                    return null;
                }
                String driverName    = driver != null && driver.has("FULL_NAME") ? driver.getString("FULL_NAME") : null;
                String bdDrvId       = null;
                if (driverstate != null) {
                    bdDrvId = driverstate.has("BD_DRV_ID") ? driverstate.getString("BD_DRV_ID") : null;
                }
                Trace.d(TAG, "getDrvNameFromM125Response: BD_DRV_ID:" + bdDrvId + ", FULL_NAME:" + driverName);
                driverData = new DrvData(bdDrvId, driverName, null, null, null, null);
            } catch (Exception e) {
                // A wrongly typed DRIVER or DRIVERSTATE, or a non-object first entry, lands here,
                // and null is returned.
                Trace.e(TAG, "getDrvNameFromM125Response: exception trying to parse driver name from restData", e);
            }
        }
        return driverData;
    }
}
