package com.solmetor.lib.proxy.common.remoterequest;

import com.torlerel.android.util.GatsMacroSender;
import com.torlerel.android.util.RestRequest;

import java.util.UUID;

/**
 * to communicate the remote request data to the server and receive the response asynchronously
 * we need to call {@link GatsMacroSender} specific methods
 */
public class RemoteRequestMacroRest extends RemoteRequestBase {

    /**
     * receives the Macro 125 answers and forwards them to the pending requests
     */
    private MacroRestReqMgr mResponseMgr = null;

    /**
     * Passed to every MrRequest this object creates.
     */
    private final MacroRestReqMgr.MrRequest.OnResponseFromServer mCallback;

    /**
     * ctor for variant to send Remote Requests as Macro 125
     * @param reqId - the request ID
     * @param restRequest - an object of class RestRequest
     * @param callback - used as response from an answer of a server call
     * @param responseProcessor - the Macro125 responseProcessor that will be informed as soon there is an answer from the remote server
     */
    public RemoteRequestMacroRest(final String reqId, final RestRequest restRequest, final MacroRestReqMgr.MrRequest.OnResponseFromServer callback, final MacroRestReqMgr responseProcessor)
    {
        mReqId = reqId;
        mCallback = callback;
        mRestRequest = restRequest;
        mResponseMgr = responseProcessor;
    }


    @Override
    public void addReplyParser(final IJsonToSignalParser parser) {
        if (parser != null)
            mParsers.add(parser);
    }

    @Override
    public void runRequest() {
        // Without a response manager nothing is sent, since the answer could not be matched to a
        // request.
        if (mResponseMgr != null) {
            // identify the response message -> will be used if we get an answer
            final String getThisBackMyContext = UUID.randomUUID().toString();

            // use default 10min timeout
            long timeoutSeconds = 60 * 10;
            // 600 s gives now + 600000 ms. The same absolute time is given to the manager and to
            // the sender, so the pending entry is dropped when the server side times out.
            long expirationTimeMillis = System.currentTimeMillis() + timeoutSeconds * 1000;

            // mParsers is stored by reference, so parsers added later are also seen by requests
            // that are already pending.
            final MacroRestReqMgr.MrRequest mrAddReq = new MacroRestReqMgr.MrRequest(getThisBackMyContext, mReqId, expirationTimeMillis, mParsers, mCallback /* used as response to server answer*/);
            // Registered before sending, so an answer that arrives at once still finds its entry.
            mResponseMgr.add(mrAddReq);
            GatsMacroSender.sendRestRequestAsMacro125(getThisBackMyContext, mReqId, true, expirationTimeMillis, mRestRequest, expirationTimeMillis);
        }
    }

    @Override
    public void requestAtServer(final RestRequest restRequest, final Long timeoutSeconds, final String contextToken) {
        if (mResponseMgr != null) {
            // identify the response message -> will be used if we get an answer
            final long seconds2 = (timeoutSeconds != null ? timeoutSeconds : 60 * 10);  // when nothing is set use longer timeout
            final long expirationTimeMillis = System.currentTimeMillis() + seconds2 * 1000;
            // A caller-supplied token is used as the ctx. Reusing a token that is still pending
            // replaces the earlier entry.
            final String getThisBackMyContext = contextToken != null ? contextToken : UUID.randomUUID().toString();

            final MacroRestReqMgr.MrRequest mrAddReq = new MacroRestReqMgr.MrRequest(getThisBackMyContext, mReqId, expirationTimeMillis, mParsers, mCallback /* used as response to server answer*/);
            mResponseMgr.add(mrAddReq);
            GatsMacroSender.sendRestRequestAsMacro125(getThisBackMyContext, mReqId, true, expirationTimeMillis, restRequest, expirationTimeMillis);
        }
    }

}
