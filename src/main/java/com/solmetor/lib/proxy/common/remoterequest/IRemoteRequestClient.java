package com.solmetor.lib.proxy.common.remoterequest;

import com.torlerel.android.util.RestRequest;

/**
 * A periodic REST request to the backend, created by IRestConnMgr.
 */
public interface IRemoteRequestClient {

    /** interval in timer ticks between two requests (-1: request once) */
    void setRequestInterval(int interval);

    /** requests the data if the interval since the last request has passed */
    void update();

    /** timer tick */
    void onTimer();

    /** sends one request now */
    void requestAtServer(RestRequest request, Long timeoutSeconds, String ctx);

    void addReplyParser(IJsonToSignalParser parser);

    /** sends the request of this client now */
    void runRequest();
}
