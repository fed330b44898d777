/*
 * Provides the trailer's tire pressure data by combining a periodic REST request with a data
 * manager signal. The constructor builds the REST client and attaches the parser, which fills the
 * signal from replies. The client's query lists the parser's whitelist entries. Each queryTpms
 * first sets the request interval and calls update on the client, then converts whatever the
 * signal holds at that moment into a TPMS model. The conversion reads the global fields first,
 * then every "axleN" and "spares" group, where each child list is one tire. Any failure reaches
 * the caller as QueryFailedException.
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
import com.torlerel.rt.core.fvdata.IFvData;
import com.solmetor.lib.proxy.common.remoterequest.IRemoteRequestClient;
import com.solmetor.lib.proxy.common.remoterequest.JsonToSignalParserTPMS;
import com.solmetor.lib.proxy.common.rest.IRestConnMgr;

import eu.ralvara.common.model.AirsaveState;
import eu.ralvara.common.model.TPMS;
import eu.ralvara.common.model.Tire;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

/**
 * TPMS of the coupled trailer: REST "TPMS" keeps signal int_trailerdata_tpms (written by
 * JsonToSignalParserTPMS) up to date; queryTpms turns it into the TPMS model.
 */
public class TpmsHandler {

    /**
     * Wraps every exception raised inside queryTpms, with the original as its cause.
     */
    public static class QueryFailedException extends Exception {
        QueryFailedException(String msg, Throwable cause) { super(msg, cause); }
    }

    private final static String TAG = "TpmsHandler";
    /**
     * Used unless the constructor gets a positive interval.
     */
    private final static int DEFAULT_REMOTE_REQ_INTERVAL = 300;

    private int m_nRequestInterval = DEFAULT_REMOTE_REQ_INTERVAL;
    private final IRemoteRequestClient mRemoteReqTpms;

    public TpmsHandler(int requestInterval) {
        if (requestInterval > 0)
            m_nRequestInterval = requestInterval;

        JsonToSignalParserTPMS parser = new JsonToSignalParserTPMS();
        // Builds a query such as "?fmt=DP&whitelist=a,b", with the parser's entries joined by
        // commas.
        String query = "?fmt=DP&whitelist=" + TextUtils.join(",", parser.getWhitelistEntries(false));
        IRestConnMgr restConnMgr = (IRestConnMgr) Runtime.getComponent("CompRestConnMgr");
        if (restConnMgr != null) {
            mRemoteReqTpms = restConnMgr.createRemoteRestRequestClient("TPMS", new RestRequest("ReqTpms", "/REST/v1/assets/latestData/" + query), null);
            mRemoteReqTpms.addReplyParser(parser);
        } else {
            // Without the REST manager there is no client, so queryTpms only reads the signal.
            mRemoteReqTpms = null;
        }
    }

    public Serializable queryTpms() throws QueryFailedException {
        try {
            if (mRemoteReqTpms != null) {
                // The interval is set again on every query, just before update.
                mRemoteReqTpms.setRequestInterval(m_nRequestInterval);
                mRemoteReqTpms.update();
            }
            IDataMgr dataMgr = (IDataMgr) Runtime.getComponent("DataMgr");
            Signal signal = dataMgr != null ? dataMgr.getSignal("int_trailerdata_tpms") : null;
            // A missing or invalid signal gives a TPMS model flagged as a data failure, not a
            // signal state.
            if (signal == null || signal.getStatus() != SignalStatus.VALID || !(signal.getValue() instanceof FvDataList)) {
                return createDataFailureTpms();
            }
            return createTpmsFromSignal((FvDataList) signal.getValue());
        } catch (Exception e) {
            // This includes number format errors from the signal conversion.
            throw new QueryFailedException("Unexpected exception", e);
        }
    }

    private TPMS createDataFailureTpms() {
        TPMS tpms = new TPMS();
        tpms.setUpdateInterval(10);
        tpms.setDataFailure(true);
        return tpms;
    }

    /** signal_state 0 carries data; 1 (no TPMS) and 2 (error) come without */
    static TPMS createTpmsFromSignal(FvDataList data) {
        TPMS tpms = new TPMS();
        tpms.setUpdateInterval(10);
        // A list without signal_state is treated as state 1 and gets no data.
        int signalState = Integer.parseInt(data.getValueAsString("signal_state", "1"));
        tpms.setSignalState(signalState);
        if (signalState != 0) {
            return tpms;
        }
        tpms.setAssetName(data.getValueAsString("asset_name", ""));
        tpms.setTpmsState(Integer.parseInt(data.getValueAsString("warning_global", "0")));
        tpms.setTimestamp(optDate(data.getValueAsString("timestamp", null)));
        String airSave = data.getValueAsString("air_save_status", null);
        // The air save state is set only when its status is present, and its timestamp may still
        // be null.
        if (airSave != null) {
            tpms.setAirsaveState(new AirsaveState(optDate(data.getValueAsString("air_save_timestamp", null)),
                    AirsaveState.translateAirSaveStateFromInt(Integer.parseInt(airSave))));
        }
        ArrayList<Tire> tires = new ArrayList<>();
        // Only child lists named "spares" or starting with "axle" are read; other items are
        // skipped.
        for (IFvData group : data) {
            if (!(group instanceof FvDataList)) {
                continue;
            }
            String name = group.getFeature();
            boolean spare = name.equals("spares");
            if (!spare && !name.startsWith("axle")) {
                continue;
            }
            // "axle3" gives axle 3, and spare tires get axle 0.
            int axle = spare ? 0 : Integer.parseInt(name.substring(4));
            for (IFvData side : (FvDataList) group) {
                if (side instanceof FvDataList) {
                    tires.add(createTire(axle, locationOf(side.getFeature()), (FvDataList) side, spare));
                }
            }
        }
        tpms.setTires(tires);
        return tpms;
    }

    /** tire position code: L/R, A..D or a digit */
    private static int locationOf(String code) {
        // Only the first character counts: "L" and "A" give 1, "R" and "B" give 2, "3" gives 3,
        // and lower case is treated like upper case.
        char c = Character.toUpperCase(code.charAt(0));
        if (Character.isDigit(c)) return c - '0';
        if (c == 'L') return 1;
        if (c == 'R') return 2;
        return c - 'A' + 1;
    }

    private static Tire createTire(int axle, int location, FvDataList tire, boolean spare) {
        double pressure = Double.parseDouble(tire.getValueAsString("pressue", "0"));
        double temperature = Double.parseDouble(tire.getValueAsString("temp", "0"));
        int statePressure = Integer.parseInt(tire.getValueAsString("pre_st", "0"));
        int stateTemperature = Integer.parseInt(tire.getValueAsString("temp_st", "0"));
        int status = Integer.parseInt(tire.getValueAsString("state", "0"));
        int flags = 0;
        // Any value other than "0" counts as set, and a sensor error is flagged by either of its
        // two fields.
        if (!"0".equals(tire.getValueAsString("sendef", "0")) || !"0".equals(tire.getValueAsString("clost", "0")))
            flags |= Tire.FLAG_SENSOR_ERROR;
        if (!"0".equals(tire.getValueAsString("leak", "0")))
            flags |= Tire.FLAG_LEAKAGE;
        if (!"0".equals(tire.getValueAsString("battery", "0")))
            flags |= Tire.FLAG_BATTERY;
        // The argument between pressure and status is always passed as 0.
        return Tire.createTire(axle, location, temperature, pressure, 0, status, statePressure, stateTemperature, flags, spare);
    }

    private static Date optDate(String timestamp) {
        if (timestamp != null) {
            try {
                return DateTimeUtils.parseMachineReadableDateTime(timestamp);
            } catch (Exception e) {
                // A bad timestamp is logged and becomes null, as if it were absent.
                Trace.e(TAG, "bad timestamp " + timestamp, e);
            }
        }
        return null;
    }

    /**
     * Marks the signal invalid, so queryTpms reports a data failure until the signal is valid
     * again.
     */
    public void invalidateTrailerData(String tag) {
        IDataMgr dataMgr = (IDataMgr) Runtime.getComponent("DataMgr");
        if (dataMgr != null)
            dataMgr.setSignalStatusInvalid("int_trailerdata_tpms", "invalidateTrailerData");
    }
}
