package com.solmetor.lib.proxy.common.remoterequest;

import com.torlerel.android.util.RestRequest;
import com.torlerel.rt.comp.datamgr.IDataMgr;
import com.torlerel.rt.comp.datamgr.Signal;
import com.torlerel.rt.comp.datamgr.SignalStatus;
import com.torlerel.rt.core.Trace;
import com.torlerel.rt.core.fvdata.FvDataLong;

import java.util.ArrayList;

/**
 * this class contains the basic features that all "REST" requests have,
 * so both concrete implementations of REST requests can use this
 */
public abstract class RemoteRequestBase implements IRemoteRequestClient {

    public static final String TAG = "RemoteRequestBase";

    /**
     * When set, the DataMgr signal is never read and a connection is always assumed.
     */
    public static boolean mIsFleetdevApp = false;

    /**
     * description of the requested REST point from the web server
     */
    public RestRequest mRestRequest = null;

    /**
     * the request ID
     */
    public String mReqId;


    /**
     * the parsers of the server answer, added by addReplyParser()
     */
    protected ArrayList<IJsonToSignalParser> mParsers = new ArrayList<>();

    /**
     * Counted in onTimer ticks. -1 stops onTimer from counting, so after the first request
     * mReqActive stays true and update() sends nothing more.
     */
    protected int mInterval = 20;

    private int mCounter = 0;
    private boolean mReqActive = false;


    @Override
    public void setRequestInterval(int interval) {
        Trace.d(TAG, "setRequestInterval() " + mReqId + " interval=" + Integer.toString(interval));
        mInterval = interval;
    }

    public void update() {
        if (!isConnectedToServer())
            return;

        // Check and set under one lock, so concurrent update() calls start at most one request per
        // interval.
        synchronized (this) {
            Trace.d(TAG, "update() mReqActive is " + Boolean.toString(mReqActive));
            // decide when to execute the sending of next the data request to server
            if (!mReqActive) {
                Trace.d(TAG, "update() set mReqActive to true and send data request to server");
                mReqActive = true;
                runRequest();
            }
        }
    }


    public static boolean isConnectedToServer() {
        if (mIsFleetdevApp)
            return true;

        final IDataMgr dm = (IDataMgr) com.torlerel.rt.core.Runtime.getComponent("DataMgr");
        if (dm == null)
            return false;
        // read state of Server-Connection
        final Signal serverConn = dm.getSignal("int_ServerConnection");
        // Only a VALID signal with a non-zero long counts as connected. A value that is not an
        // FvDataLong throws and counts as disconnected.
        if (serverConn.getStatus() != SignalStatus.VALID)
            return false;

        try {
            final long serverConnected = ((FvDataLong) serverConn.getValue()).mValue;
            if (serverConnected != 0)
                return true;
        }
        catch (Exception e) {
        }
        return false;
    }

    /**
     * counts the timer ticks of an active request and allows the next request after mInterval ticks
     */
    public void onTimer() {
        synchronized (this) {
            if (mInterval == -1)
                return;

            // The counter is 4 only while a request is active, and it advances on that tick, so
            // this logs once per cycle.
            if (mCounter == 4)
                Trace.d(TAG, "onTimer() " + mReqId + " mReqActive is " + Boolean.toString(mReqActive) + ", mCounter = " + Integer.toString(mCounter ));


            // decide when to execute next the data request
            if (mReqActive && ++mCounter >= mInterval) {
                mCounter = 0;
                mReqActive = false;

                Trace.d(TAG, "onTimer() the next call to update() will request the data");
            }
        }
    }


    @Override
    public abstract void requestAtServer(final RestRequest request, final Long timeoutSeconds, final String ctx);

    @Override
    public abstract void addReplyParser(final IJsonToSignalParser parser);

    @Override
    public abstract void runRequest();
}
