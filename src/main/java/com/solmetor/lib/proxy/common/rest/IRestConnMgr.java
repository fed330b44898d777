/*
 * Declares the REST broker's calls: factories for periodic request clients, one-shot latest-data
 * and POI queries with a timeout, a registry of clients keyed by request id, error-count
 * retrieval, and entry points for server answers and macro 31 replies.
 */
package com.solmetor.lib.proxy.common.rest;

import com.torlerel.android.util.RestRequest;
import com.torlerel.rt.core.fvdata.FvDataList;
import com.torlerel.rt.core.fvdata.IFvData;
import com.solmetor.lib.proxy.common.remoterequest.IRemoteRequestClient;
import com.solmetor.lib.proxy.common.remoterequest.MacroRestReqMgr;

/**
 * REST broker ("CompRestConnMgr"): direct TCC REST requests or macro 125 requests.
 */
public interface IRestConnMgr {

    /**
     * The client answers through an IRestConnCallback; CompCouplingCtrl passes itself here.
     */
    IRemoteRequestClient createRemoteRestRequestClient(String reqId, RestRequest restRequest, IRestConnCallback callback);

    /**
     * Same as above, but answers go to a macro-request response handler instead of an
     * IRestConnCallback.
     */
    IRemoteRequestClient createRemoteRequestClient(String reqId, RestRequest restRequest, MacroRestReqMgr.MrRequest.OnResponseFromServer onResponseFromServer);

    void reqPoi(String whitelist, String filter, IRestConnCallback callback, Long timeoutSeconds);

    void reqLatestData(String whitelist, String filter, IRestConnCallback callback, Long timeoutSeconds);

    void reqLatestDataOptions(String assetId, String paramName, IRestConnCallback callback, Long timeoutSeconds);

    boolean isDirectTccRequestSupported(String reqId);

    /**
     * Returns the collected error counts as a DataMgr value list.
     */
    FvDataList getAndResetRestErrors();

    void updateRestRequestClient(String reqId);

    void runRestRequestClient(String reqId, long timestampnsec, String pollTimesNsec);

    void addRestRequestClient(String reqId, IRemoteRequestClient client);

    void removeRestRequestClient(String reqId);

    void saveServerAnswerToDataMgr(IFvData data);

    void OnM31Response(String m31responseText);
}
