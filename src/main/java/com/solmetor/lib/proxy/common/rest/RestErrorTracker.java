/*
 * Counts failed calls per endpoint and code in an insertion-ordered map, guarded by this object's
 * lock. Every change is written to DataMgr as a list of long values. loadFromFv merges previously
 * stored counts into memory, and getAndResetErrorMap hands out a snapshot, then clears and saves
 * the empty state.
 */
package com.solmetor.lib.proxy.common.rest;

import com.torlerel.rt.comp.datamgr.IDataMgr;
import com.torlerel.rt.comp.datamgr.Signal;
import com.torlerel.rt.core.Runtime;
import com.torlerel.rt.core.Trace;
import com.torlerel.rt.core.fvdata.FvDataList;
import com.torlerel.rt.core.fvdata.FvDataLong;
import com.torlerel.rt.core.fvdata.IFvData;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Counts the failed TCC REST calls by endpoint and HTTP code (e.g. "ld_500") and keeps the counts
 * in the persistent DataMgr signal int_rest_errors until they are fetched for the system state.
 */
public class RestErrorTracker {
    private static final String TAG = "RestErrorTracker";
    static final String SIGNAL_NAME = "int_rest_errors";

    private final Map<String, Long> mErrors = new LinkedHashMap<>();

    public synchronized void loadFromFv(Signal signal) {
        if (signal != null && signal.getValue() instanceof FvDataList) {
            for (IFvData item : (FvDataList) signal.getValue()) {
                if (item instanceof FvDataLong) {
                    Long old = mErrors.get(((FvDataLong) item).getFeature());
                    // Adds to the counts already in memory instead of replacing them: ld_500=2 in
                    // memory plus a stored 3 gives 5. Items that are not FvDataLong are skipped.
                    mErrors.put(((FvDataLong) item).getFeature(), ((FvDataLong) item).mValue + (old != null ? old : 0));
                }
            }
        }
    }

    public synchronized void onFailedRestCall(int httpCode, String endpoint) {
        // Endpoint "ld" with code 500 gives the key "ld_500".
        String key = endpoint + "_" + httpCode;
        Long old = mErrors.get(key);
        mErrors.put(key, old != null ? old + 1 : 1);
        Trace.d(TAG, "failed rest call " + key);
        // Saved after every failure, so the stored signal always matches the map.
        save();
    }

    public synchronized FvDataList getAndResetErrorMap() {
        // The snapshot is taken before clearing, so the caller gets the counts while DataMgr
        // receives an empty list.
        FvDataList list = toFv();
        mErrors.clear();
        save();
        return list;
    }

    private FvDataList toFv() {
        FvDataList list = new FvDataList(SIGNAL_NAME);
        for (Map.Entry<String, Long> e : mErrors.entrySet()) {
            list.insertItem(new FvDataLong(e.getKey(), e.getValue()));
        }
        return list;
    }

    private void save() {
        IDataMgr dataMgr = (IDataMgr) Runtime.getComponent("DataMgr");
        // Without DataMgr nothing is stored, and the counts live only in memory.
        if (dataMgr != null) {
            dataMgr.setSignal(SIGNAL_NAME, toFv(), TAG);
        }
    }
}
