package com.zendazo.lib_devmgr.btdevconn;

import com.zendazo.interfaces.IBtSignalStore;

import eu.ralvara.common.helper.ObuSignalNameHelper;
import eu.ralvara.common.model.OBU;
import eu.ralvara.common.model.connect.BtSignal;
import eu.ralvara.common.model.connect.BtSignalIds;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The OBU signals CompFleetDevBtConnection keeps, by name: each is due for reading (getSignals2Read)
 * once older than its refresh interval, and holds the last value read. Besides the OBU's signal
 * names (ObuSignalNameHelper) the short names "rtc" (sys_RTCuTime) and "imei" (wwan_IMEI) are
 * known; "rtc" is in the list from the start.
 */
public class BtSignalStoreImpl implements IBtSignalStore {

    private static final long RTC_REFRESH_INTERVAL_MS = 30 * 1000;
    private static final Map<String, String> SHORT_NAMES = new LinkedHashMap<>();

    static {
        SHORT_NAMES.put("rtc", "sys_RTCuTime");
        SHORT_NAMES.put("imei", "wwan_IMEI");
    }

    private final LinkedHashMap<String, BtSignal> mSignals = new LinkedHashMap<>();
    private OBU.OBUType mObuType = null;

    public BtSignalStoreImpl() {
        resetSignalList();
    }

    /** The list as at the start: only "rtc". */
    public synchronized void resetSignalList() {
        mSignals.clear();
        addSignal("rtc", RTC_REFRESH_INTERVAL_MS);
    }

    public synchronized void setObuType(OBU.OBUType obuType) {
        mObuType = obuType;
    }

    public synchronized OBU.OBUType getCurObuType() {
        return mObuType;
    }

    /** An existing signal is kept (and returned) as it is. */
    @Override
    public synchronized BtSignal addSignal(String signalName, long maxRequestInterval) {
        BtSignal signal = mSignals.get(signalName);
        if (signal == null) {
            String obuName = SHORT_NAMES.containsKey(signalName) ? SHORT_NAMES.get(signalName) : signalName;
            signal = new BtSignal(ObuSignalNameHelper.getBtSignalIdsFromSignalName(obuName), signalName, maxRequestInterval);
            mSignals.put(signalName, signal);
        }
        return signal;
    }

    @Override
    public synchronized BtSignal getSignal(String signalName) {
        BtSignal signal = mSignals.get(signalName);
        return signal != null ? signal.getCopy() : null;
    }

    /** The ids of the signals due for reading now; signals without OBU ids are never read. */
    @Override
    public synchronized ArrayList<BtSignalIds> getSignals2Read() {
        long now = System.currentTimeMillis();
        ArrayList<BtSignalIds> ids = new ArrayList<>();
        for (BtSignal signal : mSignals.values()) {
            if (signal.getIds() != null && signal.requiresUpdate(now)) {
                ids.add(signal.getIds().getCopy());
            }
        }
        return ids;
    }

    @Override
    public synchronized void updateSignalData(String signalName, BtSignal.SignalState state, String value, long timestamp, byte dataType) {
        BtSignal signal = mSignals.get(signalName);
        if (signal != null) {
            signal.updateData(state, value, timestamp, dataType);
        }
    }

    @Override
    public synchronized void updateSignalData(BtSignalIds signalIds, BtSignal.SignalState state, String value, long timestamp, byte dataType) {
        if (signalIds == null) {
            return;
        }
        for (BtSignal signal : mSignals.values()) {
            if (signal.hasSameIds(signalIds.groupId, signalIds.signalId)) {
                signal.updateData(state, value, timestamp, dataType);
            }
        }
    }

    @Override
    public synchronized void clearData() {
        for (BtSignal signal : mSignals.values()) {
            signal.clearData();
        }
    }
}
