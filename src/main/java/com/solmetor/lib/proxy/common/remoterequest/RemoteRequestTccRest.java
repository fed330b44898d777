/*
 * Turns a REST request path into a QueuedRestReq and adds it to a RestReqQueue. Both runRequest
 * and requestAtServer read the whitelist, filter, lang and chipOrTcoId values from the path and,
 * for TEMPLOG requests only, an asset id. They then queue these together with the callback, the
 * parser list, a timeout and the request ID. Nothing is queued when the queue is null. runRequest
 * uses the stored mRestRequest and no context token, while requestAtServer uses the request and
 * token it is given.
 */
package com.solmetor.lib.proxy.common.remoterequest;

import com.torlerel.android.util.RestRequest;
import com.solmetor.lib.proxy.common.rest.IRestConnCallback;
import com.solmetor.lib.proxy.common.rest.QueuedRestReq;
import com.solmetor.lib.proxy.common.rest.RestReqQueue;

/**
 * Implementation of REST requests using a {@link RestReqQueue}
 */
public class RemoteRequestTccRest extends RemoteRequestBase {

    private final IRestConnCallback mCallback;
    private final RestReqQueue requestQueue;
    private final QueuedRestReq.QueuedRestReqType queueType;


    public RemoteRequestTccRest(final String reqId, final RestRequest restRequest, final IRestConnCallback callback, final RestReqQueue requestQueue, final QueuedRestReq.QueuedRestReqType queueType) {
        mReqId = reqId;
        mCallback = callback;
        mRestRequest = restRequest;
        this.requestQueue = requestQueue;
        this.queueType = queueType;
    }


    @Override
    public void addReplyParser(final IJsonToSignalParser parser) {
        if (parser != null)
            mParsers.add(parser);
    }

    @Override
    public synchronized void runRequest() {

        if (requestQueue != null) {
            // The interval is counted in timer ticks by onTimer, but here it is reused as timeout
            // seconds: the default 20 gives 20 seconds, while 0 or -1 (which stops onTimer from
            // re-arming) falls back to 600 seconds.
            final long timeoutSeconds = (mInterval > 0 ? mInterval : 60 * 10);

            // Reads mRestRequest.mPath, so mRestRequest must be set before runRequest is called.
            final String whitelist = getParamFromPath(mRestRequest.mPath, "whitelist");
            final String filter = getParamFromPath(mRestRequest.mPath, "filter");
            final String lang = getParamFromPath(mRestRequest.mPath, "lang");
            final String chip = getParamFromPath(mRestRequest.mPath, "chipOrTcoId");
            final String assetId = getAssetIdFromPath(mRestRequest.mPath, queueType);


            // The context token is null here, so this request carries no caller-chosen context.
            QueuedRestReq queuedRestReq = new QueuedRestReq(queueType, mCallback, mParsers, timeoutSeconds, whitelist, filter, lang, chip, assetId, null, mReqId);
            requestQueue.addRequest(queuedRestReq);
        }
    }

    @Override
    public synchronized void requestAtServer(RestRequest request, Long timeoutSeconds, String ctx) {
        if (requestQueue != null) {
            // A null timeout means 600 seconds; unlike runRequest, mInterval is not used, and any
            // non-null value is taken as it is.
            final long seconds = (timeoutSeconds != null ? timeoutSeconds : 60 * 10);

            final String whitelist = getParamFromPath(request.mPath, "whitelist");
            final String filter = getParamFromPath(request.mPath, "filter");
            final String lang = getParamFromPath(request.mPath, "lang");
            final String chip = getParamFromPath(request.mPath, "chipOrTcoId");
            final String assetId = getAssetIdFromPath(request.mPath, queueType);


            QueuedRestReq queuedRestReq = new QueuedRestReq(queueType, mCallback, mParsers, seconds, whitelist, filter, lang, chip, assetId, ctx, mReqId);
            requestQueue.addRequest(queuedRestReq);
        }
    }


    /**
     * Returns the text after "name=" up to the next "&" or the end of the path. An empty value
     * before "&" yields "", but "name=" at the very end yields null. For example,
     * "/x?lang=de&filter=a" with "filter" finds "&filter=" at index 10, so the value starts at 18,
     * no later "&" exists, and "a" is returned.
     */
    private static String getParamFromPath(final String requestPath, final String paramName)
    {
        String nameToSearch;

        if (requestPath != null && paramName != null) {
            // Matching is case-sensitive. After "&" the name must appear exactly as given or in
            // lower case; after "?" it must appear exactly as given.
            nameToSearch = "&" + paramName + "=";
            int valueBegin = requestPath.indexOf(nameToSearch);
            if (valueBegin < 0) {
                nameToSearch = "&" + paramName.toLowerCase() + "=";
                valueBegin = requestPath.indexOf(nameToSearch);
            }
            if (valueBegin < 0) {
                    // check for "?parameter=" (without &)
                nameToSearch = "?" + paramName + "=";
                valueBegin = requestPath.indexOf(nameToSearch);
            }
            if (valueBegin >= 0 && requestPath.length() > valueBegin + nameToSearch.length()) {

                final int valueEnd = requestPath.indexOf("&", valueBegin + nameToSearch.length());
                if (valueEnd < 0)
                    return requestPath.substring(valueBegin + nameToSearch.length());
                else
                    return requestPath.substring(valueBegin + nameToSearch.length(), valueEnd);
            }
        }
        return null;
    }

    /**
     * For example, "/v1/assets/42/templog" yields "42"; a path with nothing after "/assets/", or
     * any type other than TEMPLOG, yields null.
     */
    private static String getAssetIdFromPath(final String requestPath, final QueuedRestReq.QueuedRestReqType requestType) {
        if (requestPath != null && requestType == QueuedRestReq.QueuedRestReqType.TEMPLOG) {
            final String nameToSearch = "/assets/";
            final int valueBegin = requestPath.indexOf(nameToSearch);
            if (valueBegin >= 0 && requestPath.length() > valueBegin + nameToSearch.length()) {
                final int valueEnd = requestPath.indexOf("/", valueBegin + nameToSearch.length());
                if (valueEnd < 0)
                    return requestPath.substring(valueBegin + nameToSearch.length());
                else
                    return requestPath.substring(valueBegin + nameToSearch.length(), valueEnd);
            }
        }
        return null;
    }

}
