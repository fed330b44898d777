package com.torlerel.rt.core.transaction;

import com.torlerel.rt.core.event.AppEvent;
import com.torlerel.rt.core.fvdata.FvDataList;

/**
 * One step of a Transaction. start() and onResult() return true when the step is done. The timeout
 * is counted in the time unit that the TransactionManager's ticks use, from the first tick the
 * action sees.
 */
public abstract class Action {
    protected final String mName;
    private final int mTimeout;
    private final FvDataList mParameters;
    private int mStartTime = -1;

    public Action(String name, int timeout, FvDataList parameters) {
        mName = name;
        mTimeout = timeout;
        mParameters = parameters;
    }

    public String getName() {
        return mName;
    }

    public FvDataList getParameters() {
        return mParameters;
    }

    public abstract boolean start(Transaction transaction, FvDataList results) throws ActionFailedException;

    public abstract boolean onResult(AppEvent event, Transaction transaction, FvDataList results)
            throws ActionFailedException;

    /** True when the action has run out of time. */
    public boolean triggerTimer(int currentTime) {
        if (mStartTime < 0) {
            mStartTime = currentTime;
        }
        return currentTime - mStartTime >= mTimeout;
    }
}
