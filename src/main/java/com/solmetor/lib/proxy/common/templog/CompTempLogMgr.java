/*
 * Serves temperature log requests from two sources and keeps their progress in one shared TempLog,
 * which every public request method returns. A cloud request goes out through a REST client
 * created in onLoad and finishes asynchronously in OnRestResponse, which parses the answer into
 * per-reader logs and publishes the update event. A BLE request asks the Bluetooth connection to
 * connect, and its progress is then pulled on each getTempLog call. The TempLog's interval decides
 * whether a new request may start and records the request state. The public methods and the REST
 * callback synchronize on the component, so callback and screen calls do not interleave.
 */
package com.solmetor.lib.proxy.common.templog;

import android.content.Context;

import com.torlerel.android.util.RestRequest;
import com.torlerel.rt.core.Component;
import com.torlerel.rt.core.Runtime;
import com.torlerel.rt.core.Trace;
import com.torlerel.rt.core.msg.ETFMessage;
import com.solmetor.lib.proxy.common.remoterequest.IRemoteRequestClient;
import com.solmetor.lib.proxy.common.rest.IRestConnCallback;
import com.solmetor.lib.proxy.common.rest.IRestConnMgr;
import com.solmetor.lib.proxy.common.rest.RestResponse;

import com.torlerel.android.util.DateTimeUtils;

import com.zendazo.interfaces.IBtTempLogStore;
import com.zendazo.interfaces.IDevBtConnection;

import eu.ralvara.common.model.FleetDev;
import eu.ralvara.common.model.TemperatureLog;
import eu.ralvara.common.model.TemperatureLogEntry;
import eu.ralvara.common.model.connect.BleData;
import eu.ralvara.common.model.connect.TempLogBLE;
import eu.ralvara.common.model.templog.TempLog;
import eu.ralvara.common.model.templog.TempLogInterval;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

/**
 * Temperature log requests: the cloud log comes from REST "TempLog" (assets/{asset}/templog); a BLE
 * log is the connected OBU's, read by the Bluetooth connection ("DevBtConn"). The end of a cloud
 * request is published as TempLogMgr/Update/IND.
 * <p>
 * The cloud answer lists the logged records oldest first, each in the latest data's key-value form:
 * {"list":[{"t":time, "TEMPERATURES":{"BD_TEMP1":-18.5, ..}, "REEFER":{"BD_REEFER_SETPOINT_1":-20,
 * "BD_REEFER_ON":true}, "EVENT":{"BD_DOOR_OPEN":false, "BD_DOOR_OPEN_2":..}, "POSITION":text}]}.
 * BD_TEMP1..6 make the log of reader 0, BD_TEMP7..12 that of reader 1.
 */
public class CompTempLogMgr extends Component implements ITempLogMgr, IRestConnCallback {
    private static final String TAG = "TempLogMgr";
    static final String REQ_ID = "TempLog";
    /**
     * Passed with each cloud request as its timeout.
     */
    private static final long REQUEST_TIMEOUT_SECONDS = 120;
    /** Seconds between the screen's requests while a request runs. */
    private static final int UPDATE_INTERVAL_SECONDS = 5;

    private final Context mContext;
    private final boolean mCloudEnabled;
    private final boolean mBleEnabled;
    /**
     * Null when the cloud is disabled or no REST connection manager was found; cloud requests are
     * then refused.
     */
    private IRemoteRequestClient mRemoteReq;
    /**
     * Replaced only by resetData, so a caller still holding the old object sees no further
     * updates.
     */
    private TempLog mTempLog = newTempLog();
    /**
     * Raw answer of the last accepted OK cloud response, cleared by resetData.
     */
    private JSONObject mCloudData;
    /**
     * True only between sending a cloud request and accepting its answer; answers that arrive
     * while it is false are dropped.
     */
    private boolean mRequestActive = false;
    /**
     * Asset of the running cloud request, written into the parsed log.
     */
    private String mCloudAsset;
    /**
     * Bluetooth address of the BLE request; while it is non-null, getTempLog polls the BLE log.
     */
    private String mBleAddress;

    public CompTempLogMgr(String name, Context context, boolean cloudEnabled, boolean bleEnabled) {
        super(name);
        mContext = context;
        mCloudEnabled = cloudEnabled;
        mBleEnabled = bleEnabled;
    }

    private static TempLog newTempLog() {
        TempLog tempLog = new TempLog();
        tempLog.setInterval(new TempLogInterval(TempLogInterval.TempLogReqState.NONE, null, null));
        tempLog.setUpdateInterval(UPDATE_INTERVAL_SECONDS);
        return tempLog;
    }

    @Override
    public void onLoad() {
        // The REST client is created only when the cloud is enabled and the manager component is
        // found.
        IRestConnMgr restConnMgr = (IRestConnMgr) Runtime.getComponent("CompRestConnMgr");
        if (restConnMgr != null && mCloudEnabled) {
            mRemoteReq = restConnMgr.createRemoteRestRequestClient(REQ_ID, new RestRequest(REQ_ID, "/REST/v1/assets/"), this);
            mRemoteReq.setRequestInterval(-1);
        }
    }

    @Override
    public void trigger(ETFMessage message) {
    }

    @Override
    public void onTimer(int timerId) {
    }

    @Override
    public synchronized Serializable requestTempLogCloud(String asset, String begin, String end) {
        // A cloud request needs the REST client, an asset and an interval that allows starting;
        // otherwise the current TempLog comes back unchanged.
        if (mRemoteReq != null && asset != null && mTempLog.getInterval().canRequest()) {
            // begin and end are millisecond texts; unparsable ones become null times instead of
            // failing the request.
            mTempLog.getInterval().startRequest(TempLogInterval.TempLogReqState.CLOUD_REQUESTED, toLong(begin), toLong(end));
            mCloudAsset = asset;
            // Clearing the old cloud log makes the success check in OnRestResponse depend on this
            // answer alone.
            mTempLog.setCloudData(null);
            // getTempLog takes max and materialNumber, a chip or TCO id, which the request has none of:
            // the interval's end goes as the filter, which the REST request hands on as max
            String path = "/REST/v1/assets/" + asset + "/templog?filter=" + (end != null ? end : "");
            // Set before sending so the answer is accepted. Example: asset A1 and end 5000 give
            // /REST/v1/assets/A1/templog?filter=5000, and a null end gives an empty filter.
            mRequestActive = true;
            mRemoteReq.requestAtServer(new RestRequest(REQ_ID, path), REQUEST_TIMEOUT_SECONDS, null);
        } else {
            Trace.d(TAG, "cloud temperature log not available");
        }
        // Returned in every case, so the caller always sees the current state.
        return mTempLog;
    }

    @Override
    public synchronized Serializable requestTempLogBle(String asset, String begin, String end) {
        // With BLE disabled no connection is looked up, so the guard below fails.
        IDevBtConnection devBtConn = mBleEnabled ? (IDevBtConnection) Runtime.getComponent("DevBtConn") : null;
        Long from = toLong(begin);
        Long to = toLong(end);
        // Unlike the cloud path, both interval ends must parse, and the connection must offer a
        // log store.
        if (devBtConn != null && devBtConn.getTempLogStore() != null && asset != null && from != null && to != null
                && mTempLog.getInterval().canRequest()) {
            // the OBU's log, read by the Bluetooth connection (BtDevConnService) once it is connected
            mTempLog.getInterval().startRequest(TempLogInterval.TempLogReqState.BLE_CONNECTING, from, to);
            // Here the asset argument is the OBU's Bluetooth address, compared with the connected
            // device's address.
            mBleAddress = asset;
            FleetDev connected = devBtConn.getConnectedDevice();
            // Connects only when no device, or a different one, is connected, so a repeated
            // request to the same OBU keeps the existing link.
            if (connected == null || !asset.equals(connected.getAddress())) {
                devBtConn.connectDevice(asset);
            }
            // If the device is not connected yet this poll returns early, and later getTempLog
            // calls carry the request on.
            updateBleLog();
        } else {
            Trace.d(TAG, "BLE temperature log " + (mBleEnabled ? "has no OBU connection" : "disabled"));
        }
        return mTempLog;
    }

    /**
     * Asks the OBU for its log once it is connected, then takes the state and data of the log the
     * Bluetooth connection reads into the BLE request.
     */
    private void updateBleLog() {
        IDevBtConnection devBtConn = (IDevBtConnection) Runtime.getComponent("DevBtConn");
        IBtTempLogStore store = devBtConn != null ? devBtConn.getTempLogStore() : null;
        FleetDev connected = devBtConn != null ? devBtConn.getConnectedDevice() : null;
        // Nothing changes until the requested OBU is the connected one; both callers reach this
        // only with mBleAddress set.
        if (store == null || connected == null || !mBleAddress.equals(connected.getAddress())) {
            return;
        }
        TempLogInterval interval = mTempLog.getInterval();
        // While the request is still BLE_CONNECTING the store is asked to request the interval; in
        // any other state only the log it has already read is fetched.
        TempLogBLE bleLog = interval.getReqState() == TempLogInterval.TempLogReqState.BLE_CONNECTING
                ? store.requestTempLog(interval.getStartTime(), interval.getEndTime()) : store.getTempLog();
        // A missing log or state leaves the request state as it is.
        if (bleLog == null || bleLog.getState() == null) {
            return;
        }
        // Each poll replaces the BLE data with the store's latest log.
        mTempLog.setBleData(new BleData(null, null, bleLog, connected, null));
        // NONE keeps the current request state, and any log state not listed here becomes
        // BLE_ERROR.
        switch (bleLog.getState()) {
            case DATA_REQUESTED:
            case DATA_STARTED:
            case DATA_RECEIVING:
                interval.onBleState(TempLogInterval.TempLogReqState.BLE_REQUESTED);
                break;
            case DATA_RECEIVED:
                interval.onBleState(TempLogInterval.TempLogReqState.BLE_SUCCESS);
                break;
            case TIMEOUT:
                interval.onBleState(TempLogInterval.TempLogReqState.BLE_TIMEOUT);
                break;
            case ERROR_PIN_MISSING:
            case ERROR_PIN_WRONG:
                interval.onBleState(TempLogInterval.TempLogReqState.BLE_USER_INT);
                break;
            case NONE:
                break;
            default:
                interval.onBleState(TempLogInterval.TempLogReqState.BLE_ERROR);
                break;
        }
    }

    @Override
    public synchronized Serializable abortActiveRequest() {
        // Clearing the flag makes OnRestResponse drop a late cloud answer. mBleAddress stays set,
        // so getTempLog keeps reading the BLE log.
        mRequestActive = false;
        mTempLog.getInterval().timeout();
        return mTempLog;
    }

    @Override
    public synchronized Serializable resetData() {
        mRequestActive = false;
        mCloudData = null;
        mBleAddress = null;
        // A new TempLog drops both results and the request state, and the event lets listeners
        // refresh to the empty log.
        mTempLog = newTempLog();
        sendPublicAppEventMessage("TempLogMgr", "Update", "IND", null);
        return mTempLog;
    }

    @Override
    public synchronized Serializable getTempLog() {
        // BLE progress is polled only after a BLE request; cloud progress arrives through
        // OnRestResponse instead.
        if (mBleAddress != null) {
            updateBleLog();
        }
        return mTempLog;
    }

    @Override
    public void OnRestResponse(RestResponse response) {
        synchronized (this) {
            // Drops answers that come after an abort or reset, and any answer after the first
            // accepted one.
            if (!mRequestActive) {
                return;
            }
            mRequestActive = false;
            // Only an OK answer is parsed. A failed or unreadable answer leaves the cloud data
            // null, which records CLOUD_ERROR.
            if (response != null && response.getCode() == RestResponse.ResponseCode.OK) {
                mCloudData = response.getData();
                mTempLog.setCloudData(createTemperatureLog(mCloudData));
            }
            mTempLog.getInterval().onResult(mTempLog.getCloudData() != null
                    ? TempLogInterval.TempLogReqState.CLOUD_SUCCESS : TempLogInterval.TempLogReqState.CLOUD_ERROR);
        }
        // Sent outside the lock, after every accepted answer, whether it succeeded or not.
        sendPublicAppEventMessage("TempLogMgr", "Update", "IND", null);
    }

    /** The log of the answer for the requested interval; null when the answer cannot be read. */
    private TemperatureLog createTemperatureLog(JSONObject data) {
        TempLogInterval interval = mTempLog.getInterval();
        try {
            // A null data object, a missing list or t, or a non-numeric value throws, and the
            // whole log becomes null.
            JSONArray list = data.getJSONArray("list");
            ArrayList<ArrayList<TemperatureLogEntry>> logs = new ArrayList<>();
            for (int logIndex = 0; logIndex < TemperatureLog.NUM_LOGS; logIndex++) {
                logs.add(new ArrayList<>());
            }
            for (int i = 0; i < list.length(); i++) {
                JSONObject record = list.getJSONObject(i);
                JSONObject temperatures = record.optJSONObject("TEMPERATURES");
                JSONObject reefer = record.optJSONObject("REEFER");
                JSONObject event = record.optJSONObject("EVENT");
                // Setpoints and door states are read once per record, and the same arrays go into
                // that record's entries for both readers.
                Double[] setpoints = new Double[6];
                for (int k = 0; k < 6; k++) {
                    setpoints[k] = optDouble(reefer, "BD_REEFER_SETPOINT_" + (k + 1));
                }
                Boolean[] doors = new Boolean[3];
                for (int k = 0; k < 3; k++) {
                    // The door keys are BD_DOOR_OPEN, BD_DOOR_OPEN_2 and BD_DOOR_OPEN_3.
                    String key = k == 0 ? "BD_DOOR_OPEN" : "BD_DOOR_OPEN_" + (k + 1);
                    doors[k] = event != null && event.has(key) ? event.getBoolean(key) : null;
                }
                for (int logIndex = 0; logIndex < TemperatureLog.NUM_LOGS; logIndex++) {
                    Double[] values = new Double[6];
                    boolean hasValue = false;
                    for (int k = 0; k < 6; k++) {
                        // Key number is logIndex*6+k+1; for example, logIndex 1 and k 2 give
                        // BD_TEMP9.
                        values[k] = optDouble(temperatures, "BD_TEMP" + (logIndex * 6 + k + 1));
                        hasValue |= values[k] != null;
                    }
                    // A record with no value for a reader adds no entry to that reader's log, so
                    // the two logs can differ in length.
                    if (hasValue) {
                        TemperatureLogEntry entry = new TemperatureLogEntry();
                        entry.setTimestamp(DateTimeUtils.parseMachineReadableDateTime(record.getString("t")));
                        entry.setTemperatures(values);
                        entry.setSetpoints(setpoints);
                        entry.setDoorOpenStates(doors);
                        entry.setCoolunitActive(reefer != null && reefer.has("BD_REEFER_ON") ? reefer.getBoolean("BD_REEFER_ON") : null);
                        entry.setPositionDescription(record.optString("POSITION", null));
                        logs.get(logIndex).add(entry);
                    }
                }
            }
            // Only the first two logs decide between DATA_RECEIVED and NO_DATA.
            boolean hasEntries = !logs.get(0).isEmpty() || !logs.get(1).isEmpty();
            TemperatureLog log = TemperatureLog.createInstance(mCloudAsset,
                    interval.getStartTime() != null ? new Date(interval.getStartTime()) : null,
                    interval.getEndTime() != null ? new Date(interval.getEndTime()) : null,
                    hasEntries ? TemperatureLog.ResponseType.DATA_RECEIVED : TemperatureLog.ResponseType.NO_DATA);
            for (int logIndex = 0; logIndex < TemperatureLog.NUM_LOGS; logIndex++) {
                // An empty reader log is stored as null, not as an empty list.
                log.setLogEntries(logs.get(logIndex).isEmpty() ? null : logs.get(logIndex), logIndex);
            }
            return log;
        } catch (Exception e) {
            Trace.e(TAG, "cloud temperature log unreadable", e);
            return null;
        }
    }

    private static Double optDouble(JSONObject group, String key) throws Exception {
        // An absent key or an explicit JSON null gives null; a non-numeric value makes getDouble
        // throw.
        return group != null && group.has(key) && !group.isNull(key) ? group.getDouble(key) : null;
    }

    private static Long toLong(String millis) {
        try {
            // For example, "5000" gives 5000; null, or text that is not a whole number, gives
            // null.
            return millis != null ? Long.valueOf(millis) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
