/*
 * A single daemon worker thread, created by start, takes requests in FIFO order and waits on this
 * object's monitor while the queue is empty; addRequest appends and wakes it. Each request loops:
 * wait for a token, call TccRestClient by type, and retry after failures. After that, parsers run
 * and the callback fires. Requests run strictly one at a time, so a request that keeps failing
 * holds back all later ones until it succeeds or expires.
 */
package com.solmetor.lib.proxy.common.rest;

import com.torlerel.rt.comp.datamgr.IDataMgr;
import com.torlerel.rt.core.Runtime;
import com.torlerel.rt.core.Trace;
import com.torlerel.rt.core.fvdata.FvDataList;
import com.solmetor.lib.proxy.common.remoterequest.IJsonToSignalParser;

import java.util.LinkedList;

/**
 * Runs the queued TCC REST requests one after another on a thread of its own. A request waits
 * until GatsAuth holds a valid token; a failed call is retried after RETRY_DELAY_MS until the
 * request has expired. The answer goes through the request's parsers into DataMgr and to its
 * callback (the last failure too, when the request expires).
 */
public class RestReqQueue {
    private static final String TAG = "RestReqQueue";
    /**
     * Neither final nor private, so code in this package can change the delay for every queue.
     */
    static long RETRY_DELAY_MS = 5000;
    private static final long WAIT_FOR_TOKEN_MS = 1000;

    private final GatsAuth mGatsAuth;
    private final TccRestClient mRestClient;
    private final LinkedList<QueuedRestReq> mQueue = new LinkedList<>();
    private Thread mThread;

    public RestReqQueue(GatsAuth gatsAuth, TccRestClient restClient) {
        mGatsAuth = gatsAuth;
        mRestClient = restClient;
    }

    public synchronized void addRequest(QueuedRestReq req) {
        // A null type is dropped here because the switch in execute would throw
        // NullPointerException on it.
        if (req == null || req.type == null) {
            return;
        }
        mQueue.addLast(req);
        // Wakes the worker waiting in takeNext.
        notifyAll();
    }

    public synchronized void start() {
        // Repeated calls are no-ops, so there is at most one worker per queue.
        if (mThread != null) {
            return;
        }
        mThread = new Thread(this::runQueue, TAG);
        // As a daemon, the worker does not keep the process alive.
        mThread.setDaemon(true);
        mThread.start();
    }

    private synchronized QueuedRestReq takeNext() throws InterruptedException {
        while (mQueue.isEmpty()) {
            // The loop guards against spurious wakeups; wait releases the lock so addRequest can
            // get in.
            wait();
        }
        return mQueue.removeFirst();
    }

    private void runQueue() {
        try {
            while (true) {
                QueuedRestReq req = takeNext();
                runRequest(req);
            }
        } catch (InterruptedException e) {
            Trace.d(TAG, "stopped");
        }
    }

    private void runRequest(QueuedRestReq req) throws InterruptedException {
        RestResponse response = null;
        // Waiting for a token counts against the expiry: with timeout 60 s and no token for 60 s,
        // no call is made and an ERROR response is delivered.
        while (!req.isExpired(System.currentTimeMillis())) {
            if (mGatsAuth != null && !mGatsAuth.hasValidToken()) {
                Thread.sleep(WAIT_FOR_TOKEN_MS);
                continue;
            }
            response = execute(req);
            if (response.getCode() == RestResponse.ResponseCode.OK) {
                break;
            }
            Trace.d(TAG, "request " + req.reqId + " " + req.type + " failed: " + response.getCode() + ", retry");
            Thread.sleep(RETRY_DELAY_MS);
        }
        // Reached when the request expired before any call, so the callback still always gets a
        // response; otherwise it gets the last failure.
        if (response == null) {
            response = new RestResponse(RestResponse.ResponseCode.ERROR, null);
        }
        // Lets the callback tell which request the answer belongs to.
        response.setReqId(req.reqId);

        // Parsers run only on OK answers with data; legacyData is false because these are direct
        // REST answers, not macro 125.
        if (response.getCode() == RestResponse.ResponseCode.OK && response.getData() != null && req.parsers != null) {
            IDataMgr dataMgr = (IDataMgr) Runtime.getComponent("DataMgr");
            // Iterates over a copy, so changes to req.parsers during parsing do not disturb the
            // loop.
            for (IJsonToSignalParser parser : new java.util.ArrayList<>(req.parsers)) {
                try {
                    FvDataList signals = parser.parseJsonToFvSignals(response.getData(), false);
                    // Without DataMgr the parsed signals are dropped, but the callback still runs.
                    if (dataMgr != null && signals != null) {
                        dataMgr.setSignals(signals, "set from RestReqQueue");
                    }
                } catch (Exception e) {
                    Trace.e(TAG, "parser failed", e);
                }
            }
        }
        if (req.callback != null) {
            try {
                req.callback.OnRestResponse(response);
            } catch (Exception e) {
                Trace.e(TAG, "callback failed", e);
            }
        }
    }

    private RestResponse execute(QueuedRestReq req) {
        // Only DRIVERS and TEMPLOG use the asset id; it may still be null if GatsAuth is absent.
        String assetId = req.assetId != null ? req.assetId : (mGatsAuth != null ? mGatsAuth.getAssetId() : null);
        switch (req.type) {
            case LD_GET:
                return mRestClient.getLatestDataDp(req.whitelist, req.filter);
            case LD_GET_KV:
                return mRestClient.getLatestDataKv(req.whitelist, req.filter);
            case LD_OPT:
                return mRestClient.getLatestDataOptions(req.whitelist, req.lang);
            case POI:
                return mRestClient.getGeofences(req.whitelist, req.filter);
            case ALARMS_AV_GET:
                return mRestClient.getAvailableAlarms();
            case ALARMS_ST_GET:
                return mRestClient.getAlarmStates();
            case DRIVERS:
                return mRestClient.getDrivers(assetId);
            case TEMPLOG:
                // filter is passed as the second argument and chipOrTcoId as the third, in the max
                // and materialNumber positions of IRestService.getTempLog.
                return mRestClient.getTempLog(assetId, req.filter, req.chipOrTcoId);
        }
        // All eight current types return above; a new type without a case would get NOT_SUPPORTED
        // and be retried until it expires.
        return new RestResponse(RestResponse.ResponseCode.NOT_SUPPORTED, null);
    }
}
