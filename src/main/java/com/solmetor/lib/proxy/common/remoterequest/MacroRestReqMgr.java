package com.solmetor.lib.proxy.common.remoterequest;

import com.torlerel.android.util.CompressionUtils;
import com.torlerel.rt.comp.datamgr.IDataMgr;
import com.torlerel.rt.core.Trace;
import com.torlerel.rt.core.fvdata.FvDataArray;
import com.torlerel.rt.core.fvdata.FvDataException;
import com.torlerel.rt.core.fvdata.FvDataList;
import com.torlerel.rt.core.fvdata.IFvData;

import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * keeps the pending requests and processes the answers received as Macro 125
 * (sent by {@link com.torlerel.android.util.GatsMacroSender}) by forwarding them to the requests
 */
public class MacroRestReqMgr {
    /**
     * info about the pending requests managed by {@link MacroRestReqMgr}
     */
    @SuppressWarnings("WeakerAccess")
    public static class MrRequest {

        @SuppressWarnings("EmptyMethod")
        public interface OnResponseFromServer {
            void onResponse(JSONObject response);
        }

        public MrRequest(final String ctx, final String requestId, long expirationTimeMilliSeconds,
                         final Collection<IJsonToSignalParser> parsersToHandleReply, final OnResponseFromServer callback) {
            mCallback = callback;
            mCtx = ctx;
            mRequestId = requestId;
            mParsersToHandleReply = parsersToHandleReply;
            mExpirationTimeMilliseconds = expirationTimeMilliSeconds;
        }

        public String mCtx;
        public String mRequestId;

        /**
         * is used to decide whether a request is expired
         */
        public long mExpirationTimeMilliseconds;

        Collection<IJsonToSignalParser> mParsersToHandleReply = null;

        public OnResponseFromServer mCallback = null;
    }


    private final String TAG = "MacroRestReqMgr";

    /**
     * Pending requests keyed by ctx; adding a request whose ctx is already pending replaces the
     * earlier one, and that one never gets an answer.
     */
    private HashMap<String, MrRequest> mRequests = new HashMap<>();

    public synchronized void add(final MrRequest readyReq) {
        mRequests.put(readyReq.mCtx, readyReq);
    }

    /**
     * find pending request by ctx and if found then return request
     * and it will be removed from the list of pending requests
     */
    public synchronized MrRequest findAndTake(final String ctx) {
        // Lookup and removal happen under the same lock, so each answer reaches at most one
        // caller, and a repeated answer for the same ctx finds nothing.
        final MrRequest res = mRequests.get(ctx);
        if (res != null)
            mRequests.remove(ctx);
        return res;
    }

    /**
     * removes the pending requests whose expiration time has passed,
     * as they will never get a response
     */
    public synchronized void cleanupExpiredRequests() {
        final long utcTimeMillis = System.currentTimeMillis();

        // Entries are removed through the iterator to avoid a ConcurrentModificationException. A
        // request whose expiration equals the current time is kept.
        for (final Iterator<Map.Entry<String, MrRequest>> it = mRequests.entrySet().iterator(); it.hasNext(); ) {
            final MrRequest req = it.next().getValue();
            if (utcTimeMillis > req.mExpirationTimeMilliseconds)
                it.remove();
        }
    }

    /**
     * process the REST server answer that is received as Macro 125 (compressed JSON in IFvData)
     */
    public void saveServerAnswerToDataMgr(final IFvData data) {
        // Expired requests are pruned first, so an answer arriving after its expiration time finds
        // no request and is dropped.
        cleanupExpiredRequests();

        // reach DataMgr
        if (!(data instanceof FvDataList))
            return;
        // Without a DataMgr the request is not taken and stays pending until it expires.
        final IDataMgr dataMgr = (IDataMgr) com.torlerel.rt.core.Runtime.getComponent("DataMgr");
        if (dataMgr == null)
            return;

        try {
            final FvDataList msg = (FvDataList) data;
            // get the compressed raw data from backend answer
            final byte[] rawMacroMsgBytes = msg.getItemOrThrow("Binary", FvDataArray.class).mValue;
            // uncompress and check the string
            final CompressionUtils.ComprData zipRes = CompressionUtils.decompressMacro125Data(rawMacroMsgBytes);
            if (!zipRes.mSuccess) {
                Trace.d(TAG, "Macro125 answer -> decompress error");
                return;
            }
            // The JSON text starts at mDataIndex in the unpacked buffer. ISO_8859_1 maps each byte
            // to one char, so strlen equals the unpacked length minus mDataIndex.
            final String jsonString = new String(zipRes.mUnpackedData, zipRes.mDataIndex, zipRes.mUnpackedData.length - zipRes.mDataIndex, StandardCharsets.ISO_8859_1);
            Trace.d(TAG, "Macro125 answer: binarylen=" + rawMacroMsgBytes.length + " strlen=" + jsonString.length());
            Trace.d(TAG, "Macro125 answer: " + jsonString);

            JSONObject json = null;
            try {
                json = new JSONObject(jsonString);
            } catch (Exception e) {
                e.printStackTrace();
            }
            final String ctx;
            // json.get throws JSONException when "Ctx" is missing, and the outer catch then ends
            // processing without taking any request.
            if (json != null)
                ctx = json.get("Ctx").toString();
            else
                ctx = parseCtxFallback(jsonString); // try a fallback to find ctx value
            if (ctx == null)
                return;

            // save into DataMgr
            final MrRequest remRequest = findAndTake(ctx);  // access thread-safe
            if (remRequest == null)
                return;     // remote request not found (anymore), not expected anymore anyway

            // The callback runs before the parsers. If only the fallback found the ctx, the
            // callback and the parsers receive a null json.
            if (remRequest.mCallback != null)
                remRequest.mCallback.onResponse(json);

            // A failing parser is ignored, so the remaining parsers still run.
            for (final IJsonToSignalParser parser : remRequest.mParsersToHandleReply) {
                // let the related parser convert the JSON into FvSignals
                try {
                    final FvDataList fvSignals = parser.parseJsonToFvSignals(json, true);
                    Trace.d(TAG, "saveServerAnswerToDataMgr fvSignals: " + (fvSignals != null ? fvSignals.toString() : null));
                    dataMgr.setSignals(fvSignals, "set from RemoteRequestMacroRest");
                } catch (Exception ignored) {
                }
            }
        } catch (FvDataException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * this is a fallback in case the Json parser fails
     * @param raw the string that "looks" like json
     * @return the extracted ctx id otherwise null
     */
    private String parseCtxFallback(final String raw){
        try {
            if (raw == null)
                return null;
            final int idx = raw.indexOf("Ctx");
            // The value is expected to start 6 chars after "Ctx", just past "Ctx":". Example:
            // {"Ctx":"abc"} gives idx 2, value start 8, closing quote at 11, result "abc". A match
            // at index 0 is not accepted.
            if (idx > 0 && (idx + 6) < raw.length()) {
                final int nextNonAlpha = raw.indexOf("\"", idx + 6);
                if (nextNonAlpha > 0)
                    return raw.substring(idx + 6, nextNonAlpha);
            }
        } catch (Exception e) {
        }
        return null;
    }

}
