/*
 * Reads the trailer's brake pad signal from the data manager and turns it into a Brakes model. The
 * signal state decides how far the conversion goes: a missing or invalid signal gives state 2, and
 * a non-zero signal_state is passed on with no data. Otherwise the per-hub timestamps, app states
 * and init flags are read first, because each pad built in the axle loop copies the values of its
 * hub. The opt helpers turn the signal's strings into null instead of failing.
 * invalidateTrailerData marks the signal invalid, so the next query reports state 2.
 */
package com.solmetor.lib.proxy.common.appmgr.handler;

import com.torlerel.android.util.DateTimeUtils;
import com.torlerel.rt.comp.datamgr.IDataMgr;
import com.torlerel.rt.comp.datamgr.Signal;
import com.torlerel.rt.comp.datamgr.SignalStatus;
import com.torlerel.rt.core.Runtime;
import com.torlerel.rt.core.Trace;
import com.torlerel.rt.core.fvdata.FvDataList;

import eu.ralvara.common.model.BrakePadWear;
import eu.ralvara.common.model.Brakes;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

/**
 * Brake pad wear of the coupled trailer from signal int_trailerdata_bbv (written by
 * JsonToSignalParserBBV): axles 1-3 belong to hub 1, 4-6 to hub 2, each with a left and a right pad.
 */
public class BbvHandler {

    private final static String TAG = "BbvHandler";

    public Serializable queryBrakes() {
        Brakes brakes = new Brakes();
        brakes.setUpdateInterval(10);
        IDataMgr dataMgr = (IDataMgr) Runtime.getComponent("DataMgr");
        // Without a data manager the signal counts as missing.
        Signal signal = dataMgr != null ? dataMgr.getSignal("int_trailerdata_bbv") : null;
        if (signal == null || signal.getStatus() != SignalStatus.VALID || !(signal.getValue() instanceof FvDataList)) {
            // Only the update interval and this state are set; every other field keeps its
            // default.
            brakes.setSignalState(2);
            return brakes;
        }
        FvDataList data = (FvDataList) signal.getValue();
        // A list without signal_state is treated as state 1 and returns without data.
        int signalState = Integer.parseInt(data.getValueAsString("signal_state", "1"));
        brakes.setSignalState(signalState);
        if (signalState != 0) {
            return brakes;
        }
        brakes.setAssetName(data.getValueAsString("asset_name", ""));
        brakes.setTimestamp(optDate(data.getValueAsString("timestamp", null)));
        Date t1 = optDate(data.getValueAsString("timestamp1", null));
        Date t2 = optDate(data.getValueAsString("timestamp2", null));
        brakes.setHubTimestamps(t1, t2);
        Integer appState1 = optInt(data.getValueAsString("app_state", null));
        Integer appState2 = optInt(data.getValueAsString("app_state2", null));
        brakes.setStatus(appState1, appState2);
        Boolean init1 = optBool(data.getValueAsString("init_state", null));
        Boolean init2 = optBool(data.getValueAsString("init_state2", null));
        brakes.setInitalOperation(init1, init2);
        // A hub counts as available only when its timestamp parsed, so an unreadable timestamp
        // marks the hub unavailable.
        brakes.setHubsAvailable(t1 != null, t2 != null);

        ArrayList<BrakePadWear> pads = new ArrayList<>();
        int axes = 0;
        for (int axle = 1; axle <= 6; axle++) {
            FvDataList axleData = data.getItem("axle" + axle, FvDataList.class);
            if (axleData == null) {
                continue;
            }
            // Holds the highest axle number present, not a count: with only axle1 and axle3
            // present, the count is 3.
            axes = axle;
            boolean hub1 = axle <= 3;
            String[] sides = {"left", "right"};
            for (int i = 0; i < sides.length; i++) {
                FvDataList pad = axleData.getItem(sides[i], FvDataList.class);
                // A side with no items adds no pad, and its index i + 1 still makes left 1 and
                // right 2.
                if (pad == null || pad.getNumItems() == 0) {
                    continue;
                }
                pads.add(BrakePadWear.createBrakePad(axle, i + 1,
                        optInt(pad.getValueAsString("lining", "0")),
                        enumAt(BrakePadWear.SensorState.values(), pad.getValueAsString("sensor", "0")),
                        enumAt(BrakePadWear.MobilityState.values(), pad.getValueAsString("mobility", "0")),
                        enumAt(BrakePadWear.ClearanceState.values(), pad.getValueAsString("clearance", "0")),
                        hub1 ? appState1 : appState2, hub1 ? init1 : init2, hub1 ? t1 : t2));
            }
        }
        brakes.setCountAxes(axes);
        brakes.setBrakes(pads);
        return brakes;
    }

    /**
     * Maps a numeric string to an enum constant by ordinal, falling back to the first constant:
     * "2" gives values[2], while "9" with four constants, a negative number or text gives
     * values[0].
     */
    private static <T> T enumAt(T[] values, String index) {
        Integer i = optInt(index);
        return (i != null && i >= 0 && i < values.length) ? values[i] : values[0];
    }

    private static Integer optInt(String s) {
        try {
            // Going through double accepts "1.0", and the cast truncates toward zero, so "3.9"
            // gives 3.
            return s != null ? (int) Double.parseDouble(s) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static Boolean optBool(String s) {
        Integer i = optInt(s);
        // Any non-zero number is true, and a missing or unparsable value stays null.
        return i != null ? i != 0 : null;
    }

    private static Date optDate(String timestamp) {
        if (timestamp != null) {
            try {
                return DateTimeUtils.parseMachineReadableDateTime(timestamp);
            } catch (Exception e) {
                // A bad timestamp is logged and reads as null, as if it were absent.
                Trace.e(TAG, "bad timestamp " + timestamp, e);
            }
        }
        return null;
    }

    /**
     * Marks the signal invalid, so queryBrakes returns state 2 until the signal is valid again.
     */
    public void invalidateTrailerData(String tag) {
        IDataMgr dataMgr = (IDataMgr) Runtime.getComponent("DataMgr");
        if (dataMgr != null)
            dataMgr.setSignalStatusInvalid("int_trailerdata_bbv", "invalidateTrailerData");
    }
}
