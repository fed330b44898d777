/*
 * Connects runtime requests to a REST backend, either directly through an authenticated Tcc queue
 * or through the shared macro-based manager. The constructor decides once, from bSupportGatsAuth,
 * whether the GatsAuth, error tracker, Tcc client and request queue exist. With it false, all four
 * stay null and the req* methods answer NOT_SUPPORTED. The runtime drives the rest: onLoad starts
 * the queue, timer 1 lets GatsAuth renew its token and each registered client poll, OnM31Response
 * feeds token replies back, and the ComponentsLoaded event restores persisted error counts.
 * GatsAuth sends its token requests through sendNewRequest, because this component is its
 * IGatsAuthReqSender.
 */
package com.solmetor.lib.proxy.common.rest;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.torlerel.android.util.GatsMacroSender;
import com.torlerel.android.util.RestRequest;
import com.torlerel.rt.comp.datamgr.IDataMgr;
import com.torlerel.rt.comp.datamgr.Signal;
import com.torlerel.rt.core.Component;
import com.torlerel.rt.core.Trace;
import com.torlerel.rt.core.event.AppEvent;
import com.torlerel.rt.core.fvdata.FvDataList;
import com.torlerel.rt.core.fvdata.IFvData;
import com.torlerel.rt.core.msg.ETFMessage;
import com.solmetor.lib.proxy.common.remoterequest.IRemoteRequestClient;
import com.solmetor.lib.proxy.common.remoterequest.MacroRestReqMgr;
import com.solmetor.lib.proxy.common.remoterequest.RemoteRequestBase;
import com.solmetor.lib.proxy.common.remoterequest.RemoteRequestMacroRest;
import com.solmetor.lib.proxy.common.remoterequest.RemoteRequestTccRest;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class CompRestConnMgr extends Component implements IRestConnMgr, IGatsAuthReqSender {
    private static final String TAG = "CompRestConnMgr";

    /**
     * Static, so every instance of this component shares one macro manager; it also backs
     * saveServerAnswerToDataMgr.
     */
    private final static MacroRestReqMgr mMakroRestResponseMgr = new MacroRestReqMgr();
    /**
     * Registered clients keyed by reqId, at most one per id because createRemoteRequestClient
     * replaces an existing entry; onTimer visits every entry.
     */
    private final Map<String, IRemoteRequestClient> restClients = new HashMap<>();

    private final boolean mbSupportGatsAuth;
    private final RestErrorTracker mRestErrorTracker;
    private final GatsAuth mGatsAuth;
    private final TccRestClient mRestClient;
    private final RestReqQueue mTccRestReqQueue;

    public CompRestConnMgr(String name, Context context, boolean bSupportGatsAuth, boolean bLongerRestTimeouts, TccRestClient.TccEnvironment env2use) {
        super(name);
        mbSupportGatsAuth = bSupportGatsAuth;
        // The GatsAuth gets this component as its sender, and the interceptor and client share
        // that same GatsAuth so a 401 or 403 can reset the token; the queue sends through the
        // client. bLongerRestTimeouts both lengthens HTTP timeouts and selects the 60 s
        // retry-after-fail delay instead of 30 s.
        if (bSupportGatsAuth) {
            mRestErrorTracker = new RestErrorTracker();
            mGatsAuth = new GatsAuth(this, bLongerRestTimeouts);
            mRestClient = new TccRestClient(new TccAuthenticationInterceptor(mGatsAuth), mGatsAuth, mRestErrorTracker, bLongerRestTimeouts, env2use);
            mTccRestReqQueue = new RestReqQueue(mGatsAuth, mRestClient);
        }
        else {
            mRestErrorTracker = null;
            mGatsAuth = null;
            mRestClient = null;
            mTccRestReqQueue = null;
        }
    }

    @Override
    public void onTimer(int timerId) {
        // Only timer id 1 does work. GatsAuth runs first, so a token request can go out in the
        // same tick before the clients poll. Any exception is traced and dropped, so later ticks
        // still run.
        if (timerId == 1) {
            try {
                if (mGatsAuth != null) {
                    mGatsAuth.onTimer();
                }
                if (restClients != null) {
                    for (Map.Entry<String, IRemoteRequestClient> entry : restClients.entrySet()) {
                        entry.getValue().onTimer();
                    }
                }
            } catch (Exception e) {
                Trace.e(TAG, "Unexpected exception in onTimer", e);
            }
        }
    }

    @Override
    public synchronized void OnM31Response(String m31responseText)
    {
        // A null reply is ignored; otherwise it goes to GatsAuth, which keeps the token only if
        // the reply's Ctx matches the last request id.
        if (m31responseText != null) {
            Log.d(TAG, "voidOnM31Response");
            if (mGatsAuth != null) {
                mGatsAuth.onRepsonse(m31responseText);
            }
        }
    }

    @Override
    public void onLoad() {
        Log.i(TAG, "loaded.");
        // The queue exists only when auth support was enabled in the constructor.
        if (mTccRestReqQueue != null && mbSupportGatsAuth) {
            mTccRestReqQueue.start();
        }
    }

    @Override
    public void trigger(ETFMessage etfMessage) {
        AppEvent appEvent = (AppEvent) etfMessage.getPayload();
        // Acts only on the Runtime Indication ComponentsLoaded event; every other event is
        // ignored.
        if (appEvent.mService.equals("Runtime") && appEvent.mElement.equals("Indication") && appEvent.mEvent.equals("ComponentsLoaded")) {
                IDataMgr dataMgr = (IDataMgr) com.torlerel.rt.core.Runtime.getComponent("DataMgr");
                if (dataMgr != null) {
                    // Persistency is enabled before the signal is read, and the tracker then loads
                    // its earlier error counts from that signal. Without DataMgr or a tracker,
                    // nothing is restored.
                    dataMgr.enablePersistency("int_rest_errors");
                    Signal restErrorSig = dataMgr.getSignal("int_rest_errors");
                    if (mRestErrorTracker != null) {
                        mRestErrorTracker.loadFromFv(restErrorSig);
                    }
                }
        }
    }

    @Override
    public void onShutdown() {

    }

    @Override
    public void reqPoi(String whitelist, String filter, IRestConnCallback restConnCallback, Long timeoutSeconds)
    {
        // A null callback drops the request silently, since there is nothing to report to. Without
        // the queue, the callback gets NOT_SUPPORTED at once, on the caller's thread.
        if (restConnCallback == null)
            return;
        Trace.d(TAG, "reqPoi w/ callback");
        // The queue completes the request later through restConnCallback; timeoutSeconds is passed
        // along unchanged, null included.
        if (mTccRestReqQueue != null) {
            mTccRestReqQueue.addRequest(new QueuedRestReq(QueuedRestReq.QueuedRestReqType.POI, restConnCallback, null, timeoutSeconds, whitelist, filter, null, null, null, null, null));
        }
        else {
            restConnCallback.OnRestResponse(new RestResponse(RestResponse.ResponseCode.NOT_SUPPORTED, null));
        }
    }

    @Override
    public void reqLatestData(String whitelist, String filter, IRestConnCallback restConnCallback, Long timeoutSeconds)
    {
        if (restConnCallback == null)
            return;
        Trace.d(TAG, "reqLatestData w/ callback");
        if (mTccRestReqQueue != null) {
            mTccRestReqQueue.addRequest(new QueuedRestReq(QueuedRestReq.QueuedRestReqType.LD_GET, restConnCallback, null, timeoutSeconds, whitelist, filter, null, null, null, null, null));
        }
        else {
            restConnCallback.OnRestResponse(new RestResponse(RestResponse.ResponseCode.NOT_SUPPORTED, null));
        }
    }

    @Override
    public void reqLatestDataOptions(String assetId, String paramName, IRestConnCallback restConnCallback, Long timeoutSeconds)
    {
        if (restConnCallback == null)
            return;
        Trace.d(TAG, "reqLatestDataOptions w/ callback");
        if (mTccRestReqQueue != null) {
            // The arguments shift here: paramName takes the slot that reqPoi and reqLatestData use
            // for whitelist, filter is null, and assetId goes in the next slot.
            mTccRestReqQueue.addRequest(new QueuedRestReq(QueuedRestReq.QueuedRestReqType.LD_OPT, restConnCallback, null, timeoutSeconds, paramName, null, assetId, null, null, null, null));
        }
        else {
            restConnCallback.OnRestResponse(new RestResponse(RestResponse.ResponseCode.NOT_SUPPORTED, null));
        }
    }

    @Override
    public boolean isDirectTccRequestSupported(String reqId) {
        // Exactly these 15 ids may go to the Tcc queue. Each of them has a type in
        // getQueuedRestReqTypeFromReqId, so a supported id never yields a null type. Null or any
        // other id returns false and falls back to macro REST.
        if (reqId != null) {
            switch (reqId) {
                case "EBS_OPT":
                case "AssetName":
                case "BBV":
                case "All":
                case "EBS":
                case "Drv":
                case "TEMP":
                case "TPMS":
                case "CouSt":
                case "DrvLD":
                case "DrvSt":
                case "TempLog":
                case "AlarmStates":
                case "Alarms":
                case "DefDrv":
                    return true;
            }
        }

        return false;
    }

    /**
     * Groups ids by endpoint kind. For example, BBV, All, EBS, TEMP and TPMS all map to LD_GET,
     * while AssetName, CouSt, DrvLD, DrvSt and DefDrv map to LD_GET_KV. Unknown or null ids give
     * null.
     */
    private QueuedRestReq.QueuedRestReqType getQueuedRestReqTypeFromReqId(String reqId) {
        if (reqId != null) {
            switch (reqId) {
                case "Drv":
                    return QueuedRestReq.QueuedRestReqType.DRIVERS;
                case "EBS_OPT":
                    return QueuedRestReq.QueuedRestReqType.LD_OPT;
                case "BBV":
                case "All":
                case "EBS":
                case "TEMP":
                case "TPMS":
                    return QueuedRestReq.QueuedRestReqType.LD_GET;
                case "AssetName":
                case "CouSt":
                case "DrvLD":
                case "DrvSt":
                case "DefDrv":
                    return QueuedRestReq.QueuedRestReqType.LD_GET_KV;
                case "Alarms":
                    return QueuedRestReq.QueuedRestReqType.ALARMS_AV_GET;
                case "AlarmStates":
                    return QueuedRestReq.QueuedRestReqType.ALARMS_ST_GET;
                case "TempLog":
                    return QueuedRestReq.QueuedRestReqType.TEMPLOG;
            }
        }

        return null;
    }

    @Override
    public FvDataList getAndResetRestErrors() {
        // Returns null rather than an empty list when auth support is off, so callers must handle
        // null.
        if (mRestErrorTracker != null) {
            return mRestErrorTracker.getAndResetErrorMap();
        }
        return null;
    }

    @Override
    public void updateRestRequestClient(String reqId) {
    }

    @Override
    public void runRestRequestClient(String reqId, long timestampnsec, String pollTimesNsec){
    }

    @Override
    public void addRestRequestClient(String reqId, IRemoteRequestClient remoteRestRequestClient) {

    }

    @Override
    public void removeRestRequestClient(String reqId) {

    }

    @Override
    public void saveServerAnswerToDataMgr(IFvData data) {
        // Forwards to the static shared manager, so answers saved from any instance go to the same
        // place.
        if (mMakroRestResponseMgr != null) {
            mMakroRestResponseMgr.saveServerAnswerToDataMgr(data);
        }
    }

    @Override
    public IRemoteRequestClient createRemoteRestRequestClient(String reqId, RestRequest restRequest, IRestConnCallback restOverCallbackRestConnCallback){
        // Routes to the four-argument method with no macro callback, so a macro-REST client built
        // this way has no onResponseFromServer.
        return createRemoteRequestClient(reqId, restRequest, null, restOverCallbackRestConnCallback);
    }

    @Override
    public IRemoteRequestClient createRemoteRequestClient(String reqId, RestRequest restRequest, MacroRestReqMgr.MrRequest.OnResponseFromServer onResponseFromServer){
        return createRemoteRequestClient(reqId, restRequest, onResponseFromServer, null);
    }


    public IRemoteRequestClient createRemoteRequestClient(String reqId, RestRequest restRequest, MacroRestReqMgr.MrRequest.OnResponseFromServer onResponseFromServer, IRestConnCallback restConnCallback){
        RemoteRequestBase remoteRequestBase;

        // Direct Tcc requests need both auth support and a listed id. For example, "Drv" with auth
        // support gives a RemoteRequestTccRest of type DRIVERS. "Drv" without auth support, or any
        // unlisted id, goes through macro REST with the shared manager.
        if (mbSupportGatsAuth && isDirectTccRequestSupported(reqId)) {
            remoteRequestBase = new RemoteRequestTccRest(reqId, restRequest, restConnCallback, mTccRestReqQueue, getQueuedRestReqTypeFromReqId(reqId));
        }
        else {
            remoteRequestBase = new RemoteRequestMacroRest(reqId, restRequest, onResponseFromServer, mMakroRestResponseMgr);
        }

        // Registers the new client and replaces any earlier one for the same reqId, so onTimer
        // polls only the latest. Below API level N, Map.replace is unavailable, so remove plus put
        // gives the same result.
        if (!restClients.containsKey(reqId)) {
            restClients.put(reqId, remoteRequestBase);
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                restClients.replace(reqId, remoteRequestBase);
            } else {
                restClients.remove(reqId);
                restClients.put(reqId, remoteRequestBase);
            }
        }

        return remoteRequestBase;
    }

    @Override
    public String sendNewRequest(long validTo) {
        // A fresh random UUID serves as the request context; GatsAuth stores it and later accepts
        // only a reply whose Ctx equals it. validTo, in epoch milliseconds, is sent as a decimal
        // string.
        String requestId = UUID.randomUUID().toString();
        GatsMacroSender.sendMacro31(null, null, 39, "0", requestId, null, Long.toString(validTo), null, null, null);
        return requestId;
    }
}
