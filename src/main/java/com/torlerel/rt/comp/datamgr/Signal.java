/*
 * Immutable snapshot of one signal: its name, status and value, the millisecond time it was
 * written and the note naming the writer. CompDataMgr builds a new one on each write and always
 * passes cycle time 0.
 */
package com.torlerel.rt.comp.datamgr;

import com.torlerel.rt.core.fvdata.IFvData;

/** A named value of the DataMgr with its status, the time it was set and who set it (note). */
public class Signal {
    private final String mName;
    private final long mTimestamp;
    private final SignalStatus mStatus;
    private final int mCycleTime;
    private final String mNote;
    private final IFvData mValue;

    public Signal(String name, long timestamp, SignalStatus status, int cycleTime, String note, IFvData value) {
        mName = name;
        mTimestamp = timestamp;
        mStatus = status;
        mCycleTime = cycleTime;
        mNote = note;
        mValue = value;
    }

    public String getName() {
        return mName;
    }

    public long getTimestamp() {
        return mTimestamp;
    }

    public SignalStatus getStatus() {
        return mStatus;
    }

    public int getCycleTime() {
        return mCycleTime;
    }

    public String getNote() {
        return mNote;
    }

    public IFvData getValue() {
        return mValue;
    }

    @Override
    public String toString() {
        // Example: a VALID signal "Speed" holding F:Speed:5.0 prints as Speed[VALID]=F:Speed:5.0.
        return mName + "[" + mStatus + "]=" + mValue;
    }
}
