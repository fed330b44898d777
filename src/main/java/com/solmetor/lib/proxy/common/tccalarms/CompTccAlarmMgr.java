package com.solmetor.lib.proxy.common.tccalarms;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.torlerel.android.util.DbToFv;
import com.torlerel.android.util.GatsMacroSender;
import com.torlerel.android.util.RestRequest;
import com.torlerel.rt.comp.datamgr.IDataMgr;
import com.torlerel.rt.comp.datamgr.Signal;
import com.torlerel.rt.comp.datamgr.SignalStatus;
import com.torlerel.rt.core.Component;
import com.torlerel.rt.core.Runtime;
import com.torlerel.rt.core.Trace;
import com.torlerel.rt.core.event.AppEvent;
import com.torlerel.rt.core.fvdata.FvDataList;
import com.torlerel.rt.core.fvdata.FvDataString;
import com.torlerel.rt.core.msg.AppEventSubscriber;
import com.torlerel.rt.core.msg.ETFMessage;
import com.torlerel.rt.core.msg.Messaging;
import com.torlerel.rt.core.util.StringUtils;
import com.solmetor.lib.proxy.common.remoterequest.IRemoteRequestClient;
import com.solmetor.lib.proxy.common.rest.IRestConnCallback;
import com.solmetor.lib.proxy.common.rest.IRestConnMgr;
import com.solmetor.lib.proxy.common.rest.RestResponse;
import com.solmetor.lib_string_res.R;

import eu.ralvara.common.model.AssetTccAlarms;
import eu.ralvara.common.model.TemperatureRange;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONObject;

/**
 * Keeps per-asset temperature alarm data from two REST requests: "Alarms" for the available ranges
 * and "AlarmStates" for the active alarms. Both are scheduled by timer-tick counters. Selection
 * changes are sent as macros, and favorite ranges are stored per asset in the FavAlarms table.
 */
public class CompTccAlarmMgr extends Component implements ITccAlarmMgr, IRestConnCallback {

    private static final String TAG = "CompTccAlarmMgr";


    // all counters below are counted down in timer ticks
    private static final long TCC_ALARM_MGR_REQUEST_DISABLED = -1;
    private static final long TCC_ALARM_MGR_REQUEST_NOW = 0; //send the request with the next timer tick
    private static final long TCC_ALARM_MGR_REQUEST_STATE_PENDING_DELAY = 30;
    private static final long TCC_ALARM_MGR_REQUEST_STATE_CHANGED_DELAY = 10;
    private static final long TCC_ALARM_MGR_REQUEST_TIMEOUT_CHECK_DELAY = 30;
    private static final long TCC_ALARM_MGR_REQUEST_TRAILERCHANGED = 30; // e.g. when trailer is plugged in, we have a new asset, this causes delay until we trigger new "available_ranges" rest request
    private static final long TCC_ALARM_MGR_REQUEST_TRAILERCHANGED_INCR = 60; // if the coupled asset is not yet contained in the response, we repeat the request once after this delay
    private static final long TCC_ALARM_MGR_REQUEST_REPEAT_INT_AVAILABLE_ALARMS = 15 * 60; //repeat interval of the available alarms request
    private static final long TCC_ALARM_MGR_REQUEST_REPEAT_INT_ALARM_STATES = 5 * 60; //repeat interval of the alarm states request
    private static final long TCC_ALARM_MGR_REQUEST_TTL_AVAILABLE_ALARMS = 15 * 60; //time to live of the request
    private static final long TCC_ALARM_MGR_REQUEST_TTL_ALARM_STATES = 15 * 60; //time to live of the request

    /**
     * One row per asset; FAV_RANGES holds the string built by buildDbRangeList.
     */
    final static String VIEW_FAVE_RANGES_FOR_ASSET_SQL = "select * from FavAlarms where ASSET_ID=?";

    private final DatabaseHelper mDbHelper;




    private static final String TCC_ALARM_MGR_REQUEST_ID_AVAILABLE_ARLAMS = "Alarms";
    private static final String TCC_ALARM_MGR_REQUEST_ID_ALARM_STATES     = "AlarmStates";


    private Context mContext;
    private final IRemoteRequestClient mRemoteReqAvailableAlarms;
    private final IRemoteRequestClient mRemoteReqAlarmStates;;

    private String mCoupledAssetName = null; // set if we have a coupled asset
    private String mDecoupledAssetName = null; // name of the previously coupled asset after a different asset was coupled; lost-asset warnings for it are suppressed
    private ArrayList<AssetTccAlarms> mAssetTccAlarms = null; //will contain list of assets and its associated info (active alarm, fav alarms)
    /**
     * With the two-argument constructor both counters start disabled. Nothing is requested until
     * updateAlarmList, a validity change or a response handler sets them.
     */
    private long mReqCounterAvailableAlarms     = TCC_ALARM_MGR_REQUEST_DISABLED;
    private long mReqCounterAlarmsStates        = TCC_ALARM_MGR_REQUEST_DISABLED;
    private long mCounterAlarmRequestTimeoutCheck = 0;
    // if the "AlarmStates" rest reply contains asset ids that have not been found by the "Alarms" request, we query the "Alarms" again immediately
    private String mNewAssetsFoundInStateResponse = "";
    private boolean mCoupledAssetRequestRepeated = false;


    public CompTccAlarmMgr(String name, Context ctx) {
        super(name);
        mContext = ctx;
        mDbHelper = new DatabaseHelper(ctx);

        IRestConnMgr restConnMgr = (IRestConnMgr)Runtime.getComponent("CompRestConnMgr");
        if (restConnMgr != null) {
            //0. "Alarms" request: get List of Alarms and ranges
            mRemoteReqAvailableAlarms = restConnMgr.createRemoteRestRequestClient(TCC_ALARM_MGR_REQUEST_ID_AVAILABLE_ARLAMS, null /*urlParams*/, this/*callback*/);
            // A negative interval is set on both clients. Sending is driven by the tick counters
            // in onTimer through requestAtServer.
            mRemoteReqAvailableAlarms.setRequestInterval(-1);

            //1. "AlarmState" request: get active alarms
            mRemoteReqAlarmStates = restConnMgr.createRemoteRestRequestClient(TCC_ALARM_MGR_REQUEST_ID_ALARM_STATES, null /*urlParams*/, this/*callback*/);
            mRemoteReqAlarmStates.setRequestInterval(-1);
        } else {
            // Without CompRestConnMgr both clients stay null. The counters still run, but the send
            // methods then do nothing.
            mRemoteReqAvailableAlarms = null;
            mRemoteReqAlarmStates = null;
        }
    }

    public CompTccAlarmMgr(String name, Context ctx, long reqCountdown) {
        super(name);
        mContext = ctx;
        mDbHelper = new DatabaseHelper(ctx);

        IRestConnMgr restConnMgr = (IRestConnMgr)Runtime.getComponent("CompRestConnMgr");
        if (restConnMgr != null) {
            //0. "Alarms" request: get List of Alarms and ranges
            mRemoteReqAvailableAlarms = restConnMgr.createRemoteRestRequestClient(TCC_ALARM_MGR_REQUEST_ID_AVAILABLE_ARLAMS, null /*urlParams*/, this/*callback*/);
            mRemoteReqAvailableAlarms.setRequestInterval(-1);

            //1. "AlarmState" request: get active alarms
            mRemoteReqAlarmStates = restConnMgr.createRemoteRestRequestClient(TCC_ALARM_MGR_REQUEST_ID_ALARM_STATES, null /*urlParams*/, this/*callback*/);
            mRemoteReqAlarmStates.setRequestInterval(-1);

            //i. send request only if <reqCounterAvailableAlarms> is zero
            mReqCounterAvailableAlarms = reqCountdown;
        } else {
            mRemoteReqAvailableAlarms = null;
            mRemoteReqAlarmStates = null;
        }
    }

    /***
     * This the CompTccAlarmMgr component method - for other components, first get the ITccAlarmMgr interface of this instance and call methods of that
     */
    @Override
    public void onLoad() {
        // The subscription uses this component's id; trigger reads the payload as an AppEvent.
        Messaging.addSubscriber(1, new AppEventSubscriber("TccAlarmmgr", mCompId, 0L));
        Log.i(TAG, "loaded.");
    }

    /***
     * This the CompTccAlarmMgr component method - for other components, first get the ITccAlarmMgr interface of this instance and call methods of that
     */
    @Override
    public void onShutdown() {
        // Closes the database helper used for the favorites table.
        mDbHelper.close();
    }

    /***
     * This the CompTccAlarmMgr component method - for other components, first get the ITccAlarmMgr interface of this instance and call methods of that
     */
    @Override
    public void trigger(ETFMessage etfMessage) {
        AppEvent appEvent = (AppEvent)etfMessage.getPayload();
    }

    /***
     * This the CompTccAlarmMgr component method - for other components, first get the ITccAlarmMgr interface of this instance and call methods of that
     * Timers: only timer_code <1> is handled
     */
    @Override
    public void onTimer(int timerCode) {
        if (timerCode == 1) {
        	try {
	            //i. send Alarms request if interval reached or once
	            if (mReqCounterAvailableAlarms > 0)
	                mReqCounterAvailableAlarms--;
	            else {
	                // A counter of N therefore sends on tick N+1: 30 counts down to 0 over ticks 1
	                // to 30 and sends on tick 31. TCC_ALARM_MGR_REQUEST_DISABLED (-1) matches
	                // neither branch, so a disabled request stays silent until something sets 0 or
	                // a positive delay. The reload comes before the send, and a response handler
	                // may overwrite it.
	                if (mReqCounterAvailableAlarms == TCC_ALARM_MGR_REQUEST_NOW) {
	                    mReqCounterAvailableAlarms = TCC_ALARM_MGR_REQUEST_REPEAT_INT_AVAILABLE_ALARMS;
	                    sendRequestAvailableAlarms();
	                }
	            }
	
	            //ii. send Alarm states request if interval reached or once
	            if (mReqCounterAlarmsStates > 0)
	                mReqCounterAlarmsStates--;
	            else {
	                if (mReqCounterAlarmsStates == TCC_ALARM_MGR_REQUEST_NOW) {
	                    // set new delay before next send request
	                    mReqCounterAlarmsStates = TCC_ALARM_MGR_REQUEST_REPEAT_INT_ALARM_STATES;
	                    sendRequestAlarmStates();
	                }
	            }
	
	            //iii. after the initial delay we check if a pending alarm request was active too long without confirmation
	            if (mCounterAlarmRequestTimeoutCheck <= TCC_ALARM_MGR_REQUEST_TIMEOUT_CHECK_DELAY)
	                mCounterAlarmRequestTimeoutCheck++;
	            else {
	                // mCounterAlarmRequestTimeoutCheck only counts up from 0 and stops at 31, so
	                // from tick 32 on this check runs on every tick.
	                final String bmTimeoutAlarmRequestReached = isAlarmRequestTimeoutReached(); //may return string of already timed out assets
	                if (bmTimeoutAlarmRequestReached != null) {
	                    createNewSysNote(mContext.getResources().getString(R.string.tccalarm_request_timeout) + " " + bmTimeoutAlarmRequestReached);
	                }
	            }
        	}
        	catch (Exception ex) 
        	{
        		Trace.e(TAG, "Unexpected exception in onTimer", ex);
        	}
        }
    }

    /***
     * Get array of possible temperature ranges for an asset/sensor for UI display.
     * @param strAssetId id of the asset the alarm range is requested for
     * @param sensor_id of the sensor [0; <number of sensors> - 1] - notime has 12 sensors: => index allowed in [0;11]
     * @return copy of array of possible TemperatureRange objects - or null if assetId is invalid
     */
    @Override
    public synchronized ArrayList<TemperatureRange> getAlarmList4AssetAndSensor(String strAssetId, int sensor_id) {
        if (null != mAssetTccAlarms) {
            if (!StringUtils.isEmpty(strAssetId)) {
                for (AssetTccAlarms AssetTccAlarm : mAssetTccAlarms) {
                    if (strAssetId.equals(AssetTccAlarm.getmAssetId())) {
                        // If this entry has no ranges for the sensor, the search continues with
                        // later entries of the same id.
                        ArrayList<TemperatureRange> rangesShallowCopy = AssetTccAlarm.getPossibleRanges(sensor_id);
                        if (null != rangesShallowCopy) {
                            // copy each range, so that the content cannot be altered by UI-logic
                            ArrayList<TemperatureRange> returnedList = new ArrayList<> ();
                            for (TemperatureRange range : rangesShallowCopy)
                                returnedList.add(null != range ? range.getCopy() : null);
                            return returnedList;
                        }
                    }
                }
            }
        }
        return null;
    }

    /***
     * Returns whether the asset has at least 1 alarm range defined for any sensor that can be active.
     */

    @Override
    public synchronized boolean hasPossibleAlarms(String strAssetId) {
        if ((null != mAssetTccAlarms) && !StringUtils.isEmpty(strAssetId))
            // classic linear search for asset that can take unlimited amount of asset info entries
            for (AssetTccAlarms AssetTccAlarm : mAssetTccAlarms)
                if (strAssetId.equals(AssetTccAlarm.getmAssetId())) {
                    // Sensors 0..11 are checked. A later entry with the same id is still examined
                    // if this one has no ranges.
                    for (int i = 0; i < TccAlarmMgrHelper.MAX_ID_TEMPERATURE_SENSORS; ++i) {
                        ArrayList<TemperatureRange> possibleRanges = AssetTccAlarm.getPossibleRanges(i);
                        if ((null != possibleRanges) && (possibleRanges.size() > 0))
                            return true;
                    }
                }
        return false;
    }

    /***
     * At least one sensor should have selected favorites
     */
    @Override
    public synchronized boolean hasFavoriteAlarms(String strAssetId) {
        if ((null != mAssetTccAlarms) && !StringUtils.isEmpty(strAssetId))
            for (AssetTccAlarms alarms : mAssetTccAlarms)
                if (strAssetId.equals(alarms.getmAssetId()))
                    return alarms.hasFavoriteAlarms();
        return false;
    }

    /***
     * Returns whether an alarm state is known for the asset.
     * @param strAssetId
     * @return
     */
    @Override
    public synchronized boolean hasAlarmStateInfo(String strAssetId) {
        if ((null != mAssetTccAlarms) && !StringUtils.isEmpty(strAssetId))
            // classic linear search for asset that can take unlimited amount of asset info entries
            for (AssetTccAlarms AssetTccAlarm : mAssetTccAlarms)
                if (strAssetId.equals(AssetTccAlarm.getmAssetId()))
                    if (AssetTccAlarm.getTemperatureAlarmState(0) != AssetTccAlarms.TccAlarmState.UNKNOWN)
                        return true;
        return false;
    }

    /***
     * Get active alarm for an asset/sensor. If the asset is not known yet, a "loading" placeholder range is returned.
     * @param strAssetId id of the asset the active alarm is requested for
     * @param sensor_id of the sensor [0; <number of sensors> - 1] - notime has 12 sensors: => index allowed in [0;11]
     * @return deep copy of active TemperatureRange object - can be null (if state of range = empty!)
     */
    @Override
    public synchronized TemperatureRange getSelectedRange4AssetAndSensor(String strAssetId, int sensor_id) {
        if ((null != mAssetTccAlarms) && !StringUtils.isEmpty(strAssetId))
            // classic linear search for asset that can take unlimited amount of asset info entries
            for (AssetTccAlarms alarms : mAssetTccAlarms) {
                if (strAssetId.equals(alarms.getmAssetId())) {
                    TemperatureRange selectedRange = alarms.getSelectedTemperatureRange(sensor_id);
                    return null != selectedRange ? selectedRange.getCopy() : null;
                }
            }
        // An unknown asset, a missing list or an empty id yields a new LOADING placeholder in
        // state WAITING, never null. A null result therefore means the asset is known but has no
        // selected range.
        TemperatureRange loadingRange = new TemperatureRange("");
        loadingRange.setType(TemperatureRange.RangeType.LOADING);
        loadingRange.setRangeState(AssetTccAlarms.TccAlarmState.WAITING);
        return loadingRange;
    }
    
    
    @Override
    public void updateAlarmList(String  strOnDemandAssetName) {
        Trace.d(TAG, "updateAlarmList strOnDemandAssetName: " + strOnDemandAssetName);
        // We dont send a request here, we only update component-internal variables
        if (strOnDemandAssetName == null) {
            // null requests "Alarms" on the next tick. A coupled asset waits 30 ticks, sends on
            // the 31st and starts with a fresh single repeat.
            mReqCounterAvailableAlarms = TCC_ALARM_MGR_REQUEST_NOW; // send request without delay
        } else {
            mReqCounterAvailableAlarms = TCC_ALARM_MGR_REQUEST_TRAILERCHANGED; // send request with short delay
            mCoupledAssetRequestRepeated = false;
        }
        // if a different asset was coupled before, remember it, so that no lost-asset warning is created for it
        mDecoupledAssetName = null;
        // Only a switch from one non-empty coupled asset to a different non-null one remembers the
        // old asset. Coupling null clears the suppression, so lost-asset warnings then cover every
        // asset with an active alarm.
        if (!StringUtils.isEmpty(mCoupledAssetName) && (strOnDemandAssetName != null) && !mCoupledAssetName.equals(strOnDemandAssetName)) {
            mDecoupledAssetName = mCoupledAssetName;
        }
        mCoupledAssetName = strOnDemandAssetName; // both null/valid or valid have to be copied...
    }


    /***
     * The method will only take effect if the inputs are valid IDs.
     * Important it is important that the passed RangeId matches with the sensor index of the array holding the ranges
     * @param strAssetId        assetId of the targeted eurotracs device
     * @param sensor_id         index of the sensor [0; <number of sensors> - 1] for the corresponding RangeId - notime has 12 sensors: => index allowed in [0;11]
     * @param strRangeId        ID of the range - can be null = clear alarm!
     */
    @Override
    public void requestAlarmValidityChange(String strAssetId, int sensor_id, String strRangeId) {
        // The sensor index must lie in [0, 11]; other values or an unknown asset make the call do
        // nothing. The loop does not stop at the first match, so every entry with this id gets the
        // change and its own macro.
        if (!StringUtils.isEmpty(strAssetId) && (sensor_id >= 0) && (sensor_id < TccAlarmMgrHelper.MAX_ID_TEMPERATURE_SENSORS) && (null != mAssetTccAlarms))
            for (AssetTccAlarms AssetTccAlarm : mAssetTccAlarms) {
                if (strAssetId.equals(AssetTccAlarm.getmAssetId())) {
                    AssetTccAlarm.requestSelectedTemperatureRangeId(sensor_id, strRangeId);
                    // Set asset name
                    if (null == AssetTccAlarm.getAssetName()) {
                        AssetTccAlarm.setAssetName(findAssetNameFromTemperatureSignals(strAssetId));
                    }
                    GatsMacroSender.sendAdvancedAppAlarmValidityMacro31(buildJsonContentAlarmValidityChangeRequest(AssetTccAlarm));
                    // This moves the states request to 10 ticks ahead so the result of the change
                    // is fetched soon. It replaces any longer delay that was set.
                    mReqCounterAlarmsStates = TCC_ALARM_MGR_REQUEST_STATE_CHANGED_DELAY;
                }
            }
    }

    @Override
    public void requestAlarmValidityChangeForGroups(String strAssetId, String strSelectedAlarmRangesPerGroup) {
        if (!StringUtils.isEmpty(strAssetId) && (null != strSelectedAlarmRangesPerGroup) && (null != mAssetTccAlarms))
            for (AssetTccAlarms AssetTccAlarm : mAssetTccAlarms) {
                if (strAssetId.equals(AssetTccAlarm.getmAssetId())) {
                    // With an active alarm all 12 sensors are cleared first, so sensors not named
                    // in the group string end up without a range.
                    if (AssetTccAlarm.hasActiveAlarm()) {
                        for (int sensor_id = 0; sensor_id < TccAlarmMgrHelper.MAX_ID_TEMPERATURE_SENSORS; ++sensor_id)
                            AssetTccAlarm.requestSelectedTemperatureRangeId(sensor_id, null);
                    }
                    // The format is "<sensor index>:<range id>" entries separated by ';', e.g.
                    // "0:r1;6:r7" selects r1 for sensor 0 and r7 for sensor 6. Blank entries and
                    // entries that do not split into exactly two parts are ignored; "6:" splits
                    // into one part because trailing empty parts are dropped.
                    final String[] groupSelections = strSelectedAlarmRangesPerGroup.split(";");
                    for (String groupSelection : groupSelections) {
                        final String str = groupSelection.trim();
                        if (!str.isEmpty()) {
                            // group-specific alarm selection to be maintained by <array pos>: <selected rangeid> entry
                            final String[] groupSelectionDetails = str.split(":");
                            if(groupSelectionDetails.length == 2) {
                                final int sensor_id = Integer.parseInt(groupSelectionDetails[0].trim());
                                final String strSelectedRangeId = groupSelectionDetails[1].trim();
                                AssetTccAlarm.requestSelectedTemperatureRangeId(sensor_id, strSelectedRangeId.length() > 0 ? strSelectedRangeId : null);
                            }
                        }
                    }
                    // Set asset name
                    if (null == AssetTccAlarm.getAssetName()) {
                        AssetTccAlarm.setAssetName(findAssetNameFromTemperatureSignals(strAssetId));
                    }
                    GatsMacroSender.sendAdvancedAppAlarmValidityMacro31(buildJsonContentAlarmValidityChangeRequest(AssetTccAlarm));
                    mReqCounterAlarmsStates = TCC_ALARM_MGR_REQUEST_STATE_CHANGED_DELAY;
                }
            }

    }

    /***
     * Builds the json content of the alarm validity change macro: asset id, time and the selected range id per sensor
     * @param assetTccAlarm
     * @return
     */
    private String buildJsonContentAlarmValidityChangeRequest(AssetTccAlarms assetTccAlarm) {
        // Time is in milliseconds since the epoch.
        String content = "{"
                + "\"AssetId\":\"" + assetTccAlarm.getmAssetId() + "\","
                + "\"Time\":\"" + Long.toString((new Date()).getTime()) + "\"";

        // keep in mind that array numbers must be 1-based
        for (int sensor_id = 0; sensor_id < TccAlarmMgrHelper.MAX_ID_TEMPERATURE_SENSORS; ++sensor_id) {
            // Sensor index 0..11 becomes key T01..T12, e.g. sensor 9 gives "T10". Sensors without
            // a selection are left out, so an asset with all sensors cleared sends only AssetId
            // and Time.
            final String selectedRangeId = assetTccAlarm.getSelectedTemperatureRangeId(sensor_id);
            if(!StringUtils.isEmpty(selectedRangeId))
                content += String.format(",\"T%02d\":\"", sensor_id + 1 /*ArraySlot1BasedAdaption*/) + selectedRangeId + "\"";
        }
        content += "}";
        return content;
    }


    /***
     * send an immediate request through rest conn mgr
     */
    private synchronized boolean sendRequestAvailableAlarms() {
        if (mRemoteReqAvailableAlarms != null) {
            Trace.d(TAG, "sendRequestAvailableAlarms");
            mRemoteReqAvailableAlarms.requestAtServer(new RestRequest(TCC_ALARM_MGR_REQUEST_ID_AVAILABLE_ARLAMS, "/REST/v1/alarms/appActivatable"), TCC_ALARM_MGR_REQUEST_TTL_AVAILABLE_ALARMS, null /* callback already set*/);
            return true;
        } else {
            return true;
        }
    }

    /***
     * send an immediate request through rest conn mgr
     */
    private synchronized boolean sendRequestAlarmStates() {
        if (mRemoteReqAlarmStates != null) {
            Trace.d(TAG, "sendRequestAlarmStates");
            mRemoteReqAlarmStates.requestAtServer(new RestRequest(TCC_ALARM_MGR_REQUEST_ID_ALARM_STATES, "/REST/v1/alarms/alarmStates"), TCC_ALARM_MGR_REQUEST_TTL_ALARM_STATES, null /* callback already set*/);
            return true;
        } else {
            return true;
        }
    }


    /*****************************************************************
     ************* IRestConnCallback Interface implementation *******
     *****************************************************************/
    /***
     * This is a callback from the CompRestConn: =CompTccAlarmMgr= implements the =IRestConnCallback= interface,
     * so that it receives the responses of the "Alarms" and "AlarmStates" requests.
     */
    @Override
    public void OnRestResponse(RestResponse response) {
        if (null != response) try {
            JSONObject jsonObject  = response.getData();
            final String strRid = response.getReqId();

            if (null == strRid) {
                Trace.d(TAG, "parseRestData: ReqId not found in response: " + response.toString());
                return;
            }

            if (TCC_ALARM_MGR_REQUEST_ID_AVAILABLE_ARLAMS.equals(strRid)) {
                ArrayList<AssetTccAlarms> assetTccAlarms = TccAlarmMgrHelper.onResponseAvailableAlarms(jsonObject);
                if (null != assetTccAlarms) {
                    updateAssetAlarmsList(assetTccAlarms);
                    // A false result means the coupled asset was found or no asset is coupled, and
                    // the states are fetched on the next tick. While the single repeat for a
                    // missing coupled asset is pending, the states counter is left as it is.
                    if(!setAvailableAlarmsRequestTimer()) {
                    	// request the alarm states immediately
                    	mReqCounterAlarmsStates = TCC_ALARM_MGR_REQUEST_NOW;
                    }
                }
            } else if (TCC_ALARM_MGR_REQUEST_ID_ALARM_STATES.equals(strRid)) {
                ArrayList<AssetTccAlarms> assetTccAlarms = TccAlarmMgrHelper.onResponseAlarmStates(jsonObject);
                if (null != assetTccAlarms) {
                    boolean newAssetDetected = false;
                    
                    // The request "alarms/alarmStates" can return Asset IDs that were not returned by the
                    // "alarms/appActivatable"-request.
                    final String strNewAssetsFoundInStateResponse = updateAssetAlarmStates(assetTccAlarms);
                    // Comparing with the previous set makes the immediate "Alarms" refresh happen
                    // once per distinct set of unknown ids. If that refresh does not return them,
                    // later state responses with the same ids do not trigger it again. Ids are
                    // concatenated without a separator, so "A1" and "B2" give "A1B2". An empty
                    // result leaves the stored set unchanged.
                    if (!StringUtils.isEmpty(strNewAssetsFoundInStateResponse) && !strNewAssetsFoundInStateResponse.equals(mNewAssetsFoundInStateResponse)) {
                        mNewAssetsFoundInStateResponse = strNewAssetsFoundInStateResponse;
                        mReqCounterAvailableAlarms = TCC_ALARM_MGR_REQUEST_NOW; /*+ immediately refresh the alarm ranges for all the found assets */
                        newAssetDetected = true;
                    } 
                    // When a new asset was detected, the regular 300-tick interval is used even if
                    // a confirmation is pending, because the "Alarms" refresh is already due on
                    // the next tick.
                    setAlarmStatesRequestTimer(newAssetDetected);
                }
            } else {
                Trace.d(TAG, "parseRestData: ReqId not supported: " + strRid);
            }
        } catch (Exception exception) {
            Trace.e(TAG, "parseRestData: exception trying to parse rest response", exception);
        }
    }
    
    
    /***
     * Sets the timer delay to the next "Alarms" request. If a coupled asset exists but is not yet in the list, the request is repeated once after TRAILERCHANGED_INCR.
     * @return true if the request is repeated because the coupled asset was not found
     */
    public synchronized boolean setAvailableAlarmsRequestTimer() {
    	if(mAssetTccAlarms != null && !StringUtils.isEmpty(mCoupledAssetName)) {
    		for (AssetTccAlarms alarms : mAssetTccAlarms) {
                if (null != alarms && null != alarms.getAssetName() && mCoupledAssetName.equals(alarms.getAssetName())) {
                    mReqCounterAvailableAlarms = TCC_ALARM_MGR_REQUEST_REPEAT_INT_AVAILABLE_ALARMS;
                    Trace.d(TAG, "setAvailableAlarmsRequestTimer -> TCC_ALARM_MGR_REQUEST_REPEAT_INT_AVAILABLE_ALARMS 1");
                    return false;
                }
            }
    		// mCoupledAssetRequestRepeated is cleared only by updateAlarmList with a non-null
    		// asset. A missing coupled asset therefore gets one 60-tick repeat per coupling, and
    		// after that the regular 900-tick interval applies.
    		if(!mCoupledAssetRequestRepeated) {
    			// this is the first time this coupled asset is not found in the response
    			mCoupledAssetRequestRepeated = true;
    			mReqCounterAvailableAlarms = TCC_ALARM_MGR_REQUEST_TRAILERCHANGED_INCR;
    			Trace.d(TAG, "setAvailableAlarmsRequestTimer -> TCC_ALARM_MGR_REQUEST_TRAILERCHANGED_INCR");
    			return true; // set this request to pending
    		}
    	}
        mReqCounterAvailableAlarms = TCC_ALARM_MGR_REQUEST_REPEAT_INT_AVAILABLE_ALARMS;
        Trace.d(TAG, "setAvailableAlarmsRequestTimer -> TCC_ALARM_MGR_REQUEST_REPEAT_INT_AVAILABLE_ALARMS 2");
        return false;
    }

    /***
     * Sets the timer delay to the next "AlarmStates" request.
     * If no new asset was found and an asset has a pending confirmation, the shorter pending delay is used.
     */
    public synchronized void setAlarmStatesRequestTimer(boolean newAssetsInState) {
        if(mAssetTccAlarms != null && newAssetsInState == false) {
            for (AssetTccAlarms alarms : mAssetTccAlarms) {
                    if (null != alarms && alarms.isConfirmationPending()) {
                        mReqCounterAlarmsStates = TCC_ALARM_MGR_REQUEST_STATE_PENDING_DELAY;
                        Trace.d(TAG, "setAlarmStatesRequestTimer -> TCC_ALARM_MGR_REQUEST_STATE_PENDING_DELAY");
                        return;
                    }
                }
        }
        mReqCounterAlarmsStates = TCC_ALARM_MGR_REQUEST_REPEAT_INT_ALARM_STATES;
        Trace.d(TAG, "setAlarmStatesRequestTimer -> TCC_ALARM_MGR_REQUEST_REPEAT_INT_ALARM_STATES");
        return;
    }

    private synchronized String isAlarmRequestTimeoutReached() {
        String bmTimeoutAlarmRequestReached = null;
        if(mAssetTccAlarms != null) {
        	for (AssetTccAlarms alarms : mAssetTccAlarms) {
	            if (null != alarms && alarms.isConfirmationPending()) {
	                // 10 * 60 * 1000 = 600000, compared against getLastPendingRequestDuration().
	                // resetTimeout is called for each reported asset, and names are joined with ",
	                // ".
	                if (alarms.getLastPendingRequestDuration() >= (10 * 60 * 1000)) {
	                    alarms.resetTimeout();
	                    if (null == bmTimeoutAlarmRequestReached)
	                        bmTimeoutAlarmRequestReached = getAssetNameOrId2Display(alarms);
	                    else
	                        bmTimeoutAlarmRequestReached += ", " + getAssetNameOrId2Display(alarms);
	                }
	            }
	        }
        }
        return bmTimeoutAlarmRequestReached;
    }

    /***
     * Replaces the asset list by the response of the "Alarms" request, merges the known data of the previous list
     * and creates system notes for lost assets and lost alarms.
     */
    private synchronized void updateAssetAlarmsList(ArrayList<AssetTccAlarms> arrayNewTempAlarms) {
        Trace.d(TAG, "updateAssetAlarmsList");

        if (null == arrayNewTempAlarms)
            return;
        String strLostAssetsWarning = ""; // assets that are no longer available
        String strLostAlarmsWarning = ""; // sensors whose ranges are no longer available

        // if we had an asset with an active alarm and it is missing in the new list, we send a sysnote with the lost-asset information...
        if (null != mAssetTccAlarms) for (AssetTccAlarms alarms : mAssetTccAlarms) {
            // Get AssetName
            final String strAssetNameAdapted = getAssetNameOrId2Display(alarms);

            boolean bFound = false;
            for (AssetTccAlarms newAlarms : arrayNewTempAlarms) {
                if (newAlarms.getmAssetId().equals(alarms.getmAssetId())) {

                    // A known name is carried over to the new entry; otherwise it is looked up
                    // from the temperature signal, which may leave it null.
                    if (!StringUtils.isEmpty(alarms.getAssetName()))
                        newAlarms.setAssetName(alarms.getAssetName());
                    else
                        newAlarms.setAssetName(findAssetNameFromTemperatureSignals(newAlarms.getmAssetId()));

                    Trace.d(TAG, "updateAssetAlarmsList bFound: " + newAlarms.getAssetName());

                    bFound = true;
                    // Missing-sensor text from the merge is collected per asset into a single
                    // note.
                    String str = alarms.mergeAlarmsAndGetListMissingOfSensors(newAlarms);
                    if (null != str) {
                        if (strLostAlarmsWarning.length() > 0) strLostAlarmsWarning += ", ";
                        strLostAlarmsWarning += mContext.getResources().getString(R.string.tccalarm_asset) + ": " + strAssetNameAdapted + " " + mContext.getResources().getString(R.string.tccalarm_sensor) + ": " + str;
                    }
                    break;
                }
            }
            // only assets with an active alarm are reported as lost
            if ((bFound == false) && alarms.hasActiveAlarm()) {
                Trace.d(TAG, "updateAssetAlarmsList bFound==false " + alarms.getAssetName() + " " + alarms.getmAssetId());
                strLostAssetsWarning = addAsset2LostAssetsWarning(strLostAssetsWarning, alarms.getAssetName(), strAssetNameAdapted);
            }
        }
        // During this merge, favorites of known assets come from the old entries and unknown
        // assets read theirs from the database.
        mergeFavoriteAlarmsList(arrayNewTempAlarms, true/*assetlist*/);
        // the previous list is needed by the merge above, so it is replaced afterwards
        mAssetTccAlarms = arrayNewTempAlarms;
        if ((strLostAssetsWarning.length() > 0))
        {
            createNewSysNote(this.mContext.getResources().getString(R.string.tccalarm_lostasset) + " " + strLostAssetsWarning);
        }
        if (strLostAlarmsWarning.length() > 0) {
            createNewSysNote(this.mContext.getResources().getString(R.string.tccalarm_lostalarm) + " " + strLostAlarmsWarning);
        }
    }

    /***
     * For assets already in the list, the favorite alarms of that list are taken; for new assets the favorites stored in the database are taken.
     * If the favorite list changed, it is saved to the database.
     *
     * @param arrayNewTempAlarms
     * @param readFromDb         true when called with the "Alarms" response, false when called with the "AlarmStates" response; passed to checkAndUpdateFavoriteList
     */
    private synchronized void mergeFavoriteAlarmsList(ArrayList<AssetTccAlarms> arrayNewTempAlarms, boolean readFromDb) {

        if (null != arrayNewTempAlarms) {
            for (AssetTccAlarms alarms : arrayNewTempAlarms) {
                boolean bNewAsset = true;
                boolean bNeedsDbRefresh = false;

                if (null != mAssetTccAlarms) {
                    for (AssetTccAlarms oldalarms : mAssetTccAlarms) {
                        if (alarms.getmAssetId().equals(oldalarms.getmAssetId())) {
                            final String[] favoriteAlarms = oldalarms.getFavoriteAlarms();
                            // The inner loop does not stop, so the last old entry with this id
                            // decides.
                            if (oldalarms.getFavoriteAlarms() != null)
                                bNeedsDbRefresh = alarms.checkAndUpdateFavoriteList(favoriteAlarms, readFromDb);
                            bNewAsset = false;
                        }
                    }
                }
                if (bNewAsset == true) {
                    // New assets take favorites from the database. translateDbRangeList gives null
                    // unless exactly 12 entries are stored.
                    final String[] dbFavoriteAlarmList = translateDbRangeList(readFavRanges(alarms.getmAssetId()));
                    bNeedsDbRefresh = alarms.checkAndUpdateFavoriteList(dbFavoriteAlarmList, readFromDb);
                }
                // The database is written only when checkAndUpdateFavoriteList reports a change.
                if (bNeedsDbRefresh == true) {
                    final String strFav2Db = buildDbRangeList(alarms.getFavoriteAlarms());
                    saveFavs2Db(alarms.getmAssetId(), strFav2Db);
                }
            }
        }
    }

    /***
     * Merges the response of the "AlarmStates" request into the asset list. Assets of the response that are not yet known are added to the list.
     * @return the ids of the newly found assets
     */
    private synchronized String updateAssetAlarmStates(ArrayList<AssetTccAlarms> arrayNewAlarmStates) {
        Trace.d(TAG, "updateAssetAlarmStates");

        if (null == arrayNewAlarmStates)
            return null;

        String strLostAssetsWarning = "";
        String strChangedAlarmsWarning = "";
        ArrayList<AssetTccAlarms> newAssetList = new ArrayList<>();

        if (null != mAssetTccAlarms) {
            for (AssetTccAlarms alarms : mAssetTccAlarms) {

                String strAssetNameAdapted = alarms.getAssetName() != null ? alarms.getAssetName() : "Id=" + alarms.getmAssetId();

                boolean bFound = false;
                for (AssetTccAlarms newAlarmStates : arrayNewAlarmStates) {

                    if (newAlarmStates.getmAssetId().equals(alarms.getmAssetId())) {

                        if (null == alarms.getAssetName() && null != newAlarmStates.getAssetName()) {
                            alarms.setAssetName(newAlarmStates.getAssetName());
                            strAssetNameAdapted = newAlarmStates.getAssetName();
                        }

                        Trace.d(TAG, "updateAssetAlarmStates found: " + alarms.getAssetName());
                        bFound = true;

                        String str = alarms.updateAlarmStates(newAlarmStates);
                        if (null != str) {
                            if (strChangedAlarmsWarning.length() > 0) strChangedAlarmsWarning += ", ";
                            strChangedAlarmsWarning += mContext.getResources().getString(R.string.tccalarm_asset) + ": " + strAssetNameAdapted + " " + mContext.getResources().getString(R.string.tccalarm_sensor) + ": " + str;
                        }
                        // A known asset keeps its existing object, updated in place.
                        newAssetList.add(alarms);
                        break;
                    }
                }
                // only assets with an active alarm are reported as lost
                if ((bFound == false) && alarms.hasActiveAlarm()) {
                    Trace.d(TAG, "updateAssetAlarmStates found==false: " + alarms.getAssetName());
                    strLostAssetsWarning = addAsset2LostAssetsWarning(strLostAssetsWarning, alarms.getAssetName(), strAssetNameAdapted);
                }
            }
        }

        // add new found assets also to list...:
        boolean bNewAssetFound;
        String strNewAssetsFoundInStateResponse = ""; // if we found new assets, we monitor this through a string of the asset ids,
        for (AssetTccAlarms s : arrayNewAlarmStates) {
            bNewAssetFound = true;
            for (AssetTccAlarms alarm : newAssetList) {
                if (s.getmAssetId().equals(alarm.getmAssetId())) {
                    bNewAssetFound = false;
                    break;
                }
            }
            if (bNewAssetFound == true) {
                Trace.d(TAG, "updateAssetAlarmStates found new Asset in List: " + s.getAssetName());
                newAssetList.add(s);
                // Only unknown ids are appended. The result is "" when there are none, and null
                // only for a null input.
                strNewAssetsFoundInStateResponse += s.getmAssetId();
            }
        }

        //also save update of favorite values...
        mergeFavoriteAlarmsList(arrayNewAlarmStates, false/*states*/);
        // The list is replaced only after the merge above, so assets first seen in this response
        // are not in the old list and take their favorites from the database. Known assets missing
        // from the response are not carried into newAssetList and leave the list here.
        mAssetTccAlarms = newAssetList;
        if ((strLostAssetsWarning.length() > 0))
            createNewSysNote(this.mContext.getResources().getString(R.string.tccalarm_lostasset) + " " + strLostAssetsWarning);
        if (strChangedAlarmsWarning.length() > 0) createNewSysNote(this.mContext.getResources().getString(R.string.tccalarm_changed_remotely) + " " + strChangedAlarmsWarning);
        return strNewAssetsFoundInStateResponse;
    }

    /***
     * Adds the asset to the lost assets warning, unless it is the asset that was decoupled by the driver
     * @param strLostAssetsWarning
     * @param strAssetName
     * @param strAssetDisplayName
     * @return
     */
    private String addAsset2LostAssetsWarning(String strLostAssetsWarning, String strAssetName, String strAssetDisplayName) {
        // Suppression compares asset names, not ids, and an entry without a name is always
        // reported.
        if (mDecoupledAssetName != null && (strAssetName != null) && mDecoupledAssetName.equals(strAssetName)) {
            Trace.d(TAG, "addAsset2LostAssetsWarning ignoring lost asset because it was decoupled by driver: " + strAssetDisplayName);
        } else {
            // add this asset to warning list
            Trace.d(TAG, "addAsset2LostAssetsWarning adding lost asset to warning message: " + strAssetDisplayName);
            if (StringUtils.isEmpty(strLostAssetsWarning))
                strLostAssetsWarning = mContext.getResources().getString(R.string.tccalarm_asset) + ": " + strAssetDisplayName;
            else
                strLostAssetsWarning += ", " + mContext.getResources().getString(R.string.tccalarm_asset) + ": " + strAssetDisplayName;
        }
        return strLostAssetsWarning;
    }

    private void createNewSysNote(String content) {
        // Each note is a SysNotifications "Received" event of Type "4", with the event time in
        // milliseconds since the epoch.
        sendPublicAppEventMessage("SysNotifications", "Received", "REQ",
                new FvDataList.Builder("List")
                        .insertList(new FvDataList.Builder("message")
                                .insertString("Type", "4")
                                .insertString("Level", "standard")
                                .insertString("Title", mContext.getResources().getString(R.string.tccalarm_sysnote_title))
                                .insertString("Content", content)
                                .insertString("EventTime", Long.toString(new Date().getTime())))
                        .toFvList());
    }

    /**
     * get the assetName from the temperature signal of the DataMgr
     *
     * @return
     */
    private String findAssetNameFromTemperatureSignals(String strAssetId) {
        // Get a reference to the DataMgr component
        IDataMgr dataMgr = (IDataMgr) Runtime.getComponent("DataMgr");
        if ((null != dataMgr) && !StringUtils.isEmpty(strAssetId)) {
            // try to get the latest value of the signal "temperatures"
            Signal sig = dataMgr.getSignal("int_temperatures");

            // Check whether temperature signal is valid
            if (sig.getStatus() == SignalStatus.VALID) {
                FvDataList fl = (FvDataList)sig.getValue();
                if (null != fl) {
                    // Get number of items of the signal
                    int nNumAssets = fl.getNumItems();

                    final FvDataString fvDs_signal_state = (FvDataString)fl.getItem("signal_state");
                    if (null != fvDs_signal_state) {
                        // Number of assets = fl.getNumItems() minus one (signal_state is a normal item)
                        nNumAssets--;
                        final String strSignalState = fvDs_signal_state.getValue();
                        // A missing value counts as 1, so the lookup only runs when the interface
                        // reports 0.
                        int signalState = (null != strSignalState) ? Integer.valueOf(strSignalState) : 1; /*1=error is default*/

                        // We are only interested in the signal if the signal_state has value 0 (=interface OK)
                        // Also check if the number of assets is > 0.
                        if ((signalState == 0) && (nNumAssets > 0)) {
                            // look for the asset with id = strAssetId and return its name
                            for (int i = 0; i < nNumAssets; i++) {
                                FvDataList fl_Asset = (FvDataList)fl.getItem(String.format("temp_asset_%d", i));
                                if (null != fl_Asset) {
                                    String strAssetId4checking = fl_Asset.getValueAsString("asset_id", null);
                                    if ((null != strAssetId4checking) && strAssetId.equals(strAssetId4checking)) {
                                        return fl_Asset.getValueAsString("asset_name", null);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * An asset without a name and with id 17 shows as "Id=17".
     */
    private String getAssetNameOrId2Display(AssetTccAlarms alarms) {
        return alarms.getAssetName() != null ? alarms.getAssetName() : "Id=" + alarms.getmAssetId();
    }

    @Override
    public void requestFavAlarms(String strAssetId) {
        // requests the favorite alarm ranges of the first matching asset as selected ranges
        if (!StringUtils.isEmpty(strAssetId) && (null != mAssetTccAlarms))
            for (AssetTccAlarms alarms : mAssetTccAlarms) {
            	// Only the first entry with this id is handled, and nothing is sent if it has no
            	// favorites.
            	if( strAssetId.equals(alarms.getmAssetId())) {
                    if (alarms.hasFavoriteAlarms()) {

                        // Set asset name if not yet set already
                        if (null == alarms.getAssetName()) {
                            alarms.setAssetName(findAssetNameFromTemperatureSignals(strAssetId));
                        }

                        // Go through all favorites and request them as selected ranges
                        final String arrayFavorites[] = alarms.getFavoriteAlarms();
                        // Favorites are applied only when exactly 12 are stored, but the macro and
                        // the 10-tick states delay follow in either case.
                        if ((null != arrayFavorites) && (arrayFavorites.length == 12))
                            for (int i = 0; i < TccAlarmMgrHelper.MAX_ID_TEMPERATURE_SENSORS; i++)
                                alarms.requestSelectedTemperatureRangeId(i, arrayFavorites[i]);
            	        GatsMacroSender.sendAdvancedAppAlarmValidityMacro31(buildJsonContentAlarmValidityChangeRequest(alarms));
                        mReqCounterAlarmsStates = TCC_ALARM_MGR_REQUEST_STATE_CHANGED_DELAY;
                    }
                    return;
                }
        }
    }

    /***
     * Get display labels of the favorite alarm ranges of an asset, one per sensor.
     * @param strAssetId id of the asset the favorite alarms are requested for
     * @return string array with one label per sensor - or null if the asset has no favorites
     */
    @Override
    public synchronized String[] getFavAlarmsList(String strAssetId) {
    	
        String[] tempArray = null;

        if ((!StringUtils.isEmpty(strAssetId)) && (null != mAssetTccAlarms)) {
            // classic linear search for asset that can take unlimited amount of asset info entries
            for (int i = 0; i < mAssetTccAlarms.size(); i++)
                if (strAssetId.equals(mAssetTccAlarms.get(i).getmAssetId()) && mAssetTccAlarms.get(i).hasFavoriteAlarms()) {

                    String[] favoriteAlarmList = mAssetTccAlarms.get(i).getFavoriteAlarms();
                    // The array always has 12 slots, and slots past favoriteAlarmList.length stay
                    // null. If several entries share the id, the last one with favorites wins.
                    tempArray = new String[12];
                    String strTempLabel = null;

                    for (int a = 0; a < favoriteAlarmList.length; a++) {
                        // sensors are numbered T1..T6 in both groups
                        int j = a < 6 ? (a + 1) : (a - 5);
                        String strFavoriteRangeId = favoriteAlarmList[a];
                        if (!StringUtils.isEmpty(strFavoriteRangeId)) {
                            strTempLabel = "T" + j + ": " + mContext.getResources().getString(R.string.error);
                            ArrayList<TemperatureRange> possibleRanges = mAssetTccAlarms.get(i).getPossibleRanges(a);
                            if (null != possibleRanges) {
                                for (TemperatureRange alarmRange : possibleRanges)
                                    if (null != alarmRange)
                                        if (strFavoriteRangeId.equals(alarmRange.getId())) {
                                            if (alarmRange.getName() != null && alarmRange.getMinTemperature() != null && alarmRange.getMaxTemperature() != null) {
                                                strTempLabel = "T" + j + ": " + alarmRange.getName() + " (" + alarmRange.getMinTemperature() + "\u00b0C ... " + alarmRange.getMaxTemperature() + "\u00b0C)";
                                            } else {
                                                strTempLabel = "T" + j + ": " + mContext.getResources().getString(R.string.error);
                                            }
                                            break;
                                        }
                                tempArray[a] = strTempLabel;
                            }
                        } else {
                            strTempLabel = "T" + j + ": " + mContext.getResources().getString(R.string.temprange_none_alttext);
                        }
                        tempArray[a] = strTempLabel;
                    } //end for favoritealarmlist
                } //if fav alarmlist has
        }
        return tempArray;
    }
    
    @Override
    public void clearAllActiveAlarms(String strAssetId) {
        if (!StringUtils.isEmpty(strAssetId) && (null != mAssetTccAlarms))
            for (AssetTccAlarms AssetTccAlarm : mAssetTccAlarms)
                if (strAssetId.equals(AssetTccAlarm.getmAssetId())) {
                    // Nothing is sent unless the asset has an active alarm. Only the first entry
                    // with this id is handled.
                    if (AssetTccAlarm.hasActiveAlarm()) {

                    	// just send selections/remove selections
                        for (int sensor_id = 0; sensor_id < TccAlarmMgrHelper.MAX_ID_TEMPERATURE_SENSORS; ++sensor_id)
                        	AssetTccAlarm.requestSelectedTemperatureRangeId(sensor_id, null);
                        
                        // Set asset name if not yet set already
                        if (null == AssetTccAlarm.getAssetName()) {
                            AssetTccAlarm.setAssetName(findAssetNameFromTemperatureSignals(strAssetId));
                        }
                        GatsMacroSender.sendAdvancedAppAlarmValidityMacro31(buildJsonContentAlarmValidityChangeRequest(AssetTccAlarm));
                        mReqCounterAlarmsStates = TCC_ALARM_MGR_REQUEST_STATE_CHANGED_DELAY;
                    }
                    return;
                }
    }

    /**
     * Saves the current selections of the asset as favorite alarms to the db.
     * @param strAssetId
     */
    @Override
    public synchronized void saveSelectionAsFavAlarms(String strAssetId) {
        if (!StringUtils.isEmpty(strAssetId) && (null != mAssetTccAlarms)) {
            for (AssetTccAlarms alarms : mAssetTccAlarms) {
                if (strAssetId.equals(alarms.getmAssetId())) {

                    // 1st set favorites to current selections
                    alarms.setCurrentSelectionAsFavorites();

                    // 2nd save favorites to DB
                    final String strFav2Db = buildDbRangeList(alarms.getFavoriteAlarms());
                    saveFavs2Db(alarms.getmAssetId(), strFav2Db);

                    // 3rd read back the data
                    translateDbRangeList(readFavRanges(alarms.getmAssetId()));
                    return;
                }
            }
        }
    }

    /***
     * Builds the database string of the favorite ranges: comma separated, quoted range ids ("" for none)
     *
     * @param arraySelectedAlarms
     * @return
     */
    private String buildDbRangeList(String[] arraySelectedAlarms) {
        String strDbRanges = null;
        if (null != arraySelectedAlarms)
            for (String selectedAlarm : arraySelectedAlarms) {
                // {"r1", null} becomes "r1","" (quotes included). A null array gives null, and
                // that null is then stored as FAV_RANGES.
                String strValueOrEmpty = (null != selectedAlarm) ? ("\"" + selectedAlarm + "\"") : "\"\"";
                strDbRanges = (null == strDbRanges) ? strValueOrEmpty : strDbRanges + "," + strValueOrEmpty;
            }
        return strDbRanges;
    }

    /***
     * translateDbRangeList: converts the database string of the favorite ranges back to an array with one range id per sensor
     *
     * @param strDbRanges
     * @return
     */
    private String[] translateDbRangeList(String strDbRanges) {
        String[] arrayFavoritesSelectedAlarms = null;
        if (strDbRanges != null) {
            final String arrayFavorites[] = strDbRanges.split(",");
            // Anything other than exactly 12 comma-separated entries yields null, so range ids
            // must not contain commas. Each entry loses its first and last character. A stored ""
            // becomes an empty string, not null, and entries shorter than 2 characters become
            // null.
            if ((null != arrayFavorites) && (arrayFavorites.length == 12)) {
                int i = 0;
                arrayFavoritesSelectedAlarms = new String[12];
                for (String favoriteAlarm : arrayFavorites) {
                    // strip the quotes
                    arrayFavoritesSelectedAlarms[i++] = (null != favoriteAlarm) &&  (favoriteAlarm.length() >= 2) ? favoriteAlarm.substring(1, favoriteAlarm.length() - 1) : null;
                }
            }
        }
        return arrayFavoritesSelectedAlarms;
    }

    /***
     * Read a list of alarms for the corresponding asset id from the database
     *
     * @param strAssetId
     * @return
     */
    private String readFavRanges(String strAssetId) {

        String strDbRanges = null;
        final SQLiteDatabase db = mDbHelper.getWritableDatabase();
        try {
            // Only the first row is read. Any exception, including no row for the asset, yields
            // null, and an empty FAV_RANGES also gives null.
            FvDataList favList = DbToFv.query(db, VIEW_FAVE_RANGES_FOR_ASSET_SQL, new String[]{strAssetId}, "FavRanges");
            if (null != favList) {
                strDbRanges = favList.findItemOrThrow("row0/FAV_RANGES").getValue();
                if(strDbRanges.length() == 0) {
                	strDbRanges = null;
                }
            }
        } catch (Exception e) {
            // no favorites stored for this asset
        }
        return strDbRanges;
    }


    // and Writing
    private void saveFavs2Db(String strAseetId, String newString) {

        // insert returns -1 on failure, and the asset's row is then updated instead.
        if (!insertNewAsset(strAseetId, newString)) {
            updateAsset(strAseetId, newString);
        }
    }

    private boolean insertNewAsset(String strAseetId, String newString) {
        final long currentTime = System.currentTimeMillis();
        final SQLiteDatabase db = mDbHelper.getWritableDatabase();
        try {
            ContentValues values = new ContentValues();
            values.put("ASSET_ID", strAseetId);
            values.put("FAV_RANGES", newString);
            values.put("ModificationTime", System.currentTimeMillis());
            if (db.insert("FavAlarms", null, values) != -1) {
                return true;
            }
        } catch (Exception e) {
            Log.e(TAG, "updateFavRanges", e);
        }
        return false;
    }

    private boolean updateAsset(String strAseetId, String newString) {

        final SQLiteDatabase db = mDbHelper.getWritableDatabase();

        try {
            ContentValues values = new ContentValues();
            values.put("FAV_RANGES", newString);
            values.put("ModificationTime", System.currentTimeMillis());

            db.update("FavAlarms", values, "ASSET_ID=? ",
                    new String[]{strAseetId});

            // This returns true even when no row matched.
            return true;

        } catch (Exception e) {
            Log.e(TAG, "updateFavRanges", e);
        }

        return false;
    }
}
