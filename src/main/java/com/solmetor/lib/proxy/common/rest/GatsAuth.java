/*
 * Keeps one Gats auth token with its asset id and expiry, and requests a new one when none is
 * valid. The owning component's timer calls onTimer, which calls runRequest through
 * IGatsAuthReqSender. The reply arrives later in onRepsonse and is matched by its context id. A
 * 401 or 403 from the REST client calls onTokenFailed, which clears the token and allows the
 * shorter retry wait.
 */
package com.solmetor.lib.proxy.common.rest;

import com.torlerel.rt.core.Trace;
import com.torlerel.rt.core.util.StringUtils;

import java.util.Date;

import org.json.JSONObject;

public class GatsAuth {
    private final String TAG = "GatsAuth";
    /**
     * 600000 plus 10000 gives 610000 ms. While no token is valid, a new one is requested at most
     * once per 610 s, unless a recorded failure allows the shorter retry.
     */
    private static final long GatsAuthRetryMs = GatsAuth.GatsAuthTtlMs + 10000;//add 10 sec to ttl
    private static final long GatsAuthRetryAfterFailSlow = 60000;
    private static final long GatsAuthRetryAfterFailFast = 30000;
    /**
     * Either 60000 or 30000 ms, fixed in the constructor.
     */
    private final long GatsAuthRetryAfterFail;
    public static final long GatsAuthTtlMs = 600000;

    private String assetId = null;
    private String lastM31Ctx = null;
    private String authToken = null;
    private Long validTo = null;
    /**
     * Set only when a token that still looked valid gets rejected, and cleared when a new token is
     * accepted.
     */
    boolean bFailRecorded = false;
    private IGatsAuthReqSender reqSender;
    private long lastRequest = 0;



    public GatsAuth(IGatsAuthReqSender sender, boolean bUseSlowFailCountdown) {
        this.reqSender = sender;
        lastRequest = new Date().getTime() - 590000; // first request becomes due about 20 seconds after start
        GatsAuthRetryAfterFail = bUseSlowFailCountdown ? GatsAuthRetryAfterFailSlow : GatsAuthRetryAfterFailFast;
    }

    public synchronized boolean hasValidToken() {
        // All four must hold: a non-empty token and asset id, a known expiry, and now not past it.
        // An expired token counts as absent without being cleared.
        return !StringUtils.isEmpty(authToken) && validTo != null && new Date().getTime() <= validTo && !StringUtils.isEmpty(assetId);
    }

    public synchronized String getAuthToken() {
        return authToken;
    }

    public synchronized String getAssetId() {
        return assetId;
    }

    public void onTokenFailed() {
        // Only the rejection of a token that looked valid counts as a failure, so onTimer then
        // retries after GatsAuthRetryAfterFail instead of waiting the full 610 s.
        if (hasValidToken()) {
            bFailRecorded = true;
        }
        resetAuth();
    }

    public void onTimer() {
        if (!hasValidToken()) {
            long now = new Date().getTime();
            // Example with the fast delay: if a token is rejected 35 s after the last request, the
            // next tick sends a new request because 30000 ms have passed. Without a recorded
            // failure, the wait would run to 610000 ms.
            if ((lastRequest + GatsAuthRetryMs) < now || (bFailRecorded && (lastRequest + GatsAuthRetryAfterFail) < now)) { ///wenn noch nie gebraucht, oder timeout
                runRequest();
            }
        }
    }

    public synchronized void onRepsonse(String m31responseText) {
        String ctx = null;
        String assetId = null;
        String token = null;
        Long validTo = null;
        try {
            if (m31responseText != null) {
                JSONObject jsonResponse = new JSONObject(m31responseText);
                JSONObject gatsAuth = jsonResponse.has("GatsAuth") ? jsonResponse.getJSONObject("GatsAuth") : null;
                if (gatsAuth != null) {
                    ctx = gatsAuth.has("Ctx") ? gatsAuth.getString("Ctx") : null;
                    assetId = gatsAuth.has("AssetId") ? gatsAuth.getString("AssetId") : null;
                    token = gatsAuth.has("Token") ? gatsAuth.getString("Token") : null;
                    String ttl = gatsAuth.has("TTL") ? gatsAuth.getString("TTL") : null;
                    if (ttl != null) {
                        // TTL is read as seconds and turned into milliseconds to compare with
                        // Date.getTime(); for example, "1000" gives 1000000. A non-numeric TTL
                        // throws and is traced, and it leaves validTo null, so the reply is
                        // rejected.
                        validTo = Long.parseLong(ttl) * 1000;
                    }
                }
            }
        }
        catch (Exception e) {
            Trace.e(TAG, "Unexpected exception parsing m31 response", e);
        }

        // Accepts a reply only for the latest request id and only with token, asset id and expiry
        // all present. lastM31Ctx is then cleared, so a repeated reply is ignored. An already
        // expired token is still stored, and hasValidToken keeps reporting false.
        if (ctx != null && ctx.equals(lastM31Ctx) && !StringUtils.isEmpty(token) && !StringUtils.isEmpty(assetId) && validTo != null) {
            this.validTo = validTo;
            this.authToken = token;
            this.assetId = assetId;
            this.bFailRecorded = false;
            this.lastM31Ctx = null;
            if (validTo > new Date().getTime()) {
                Trace.d(TAG, "received new valid GatsAuth");
            }
            else {
                Trace.d(TAG, "received new GatsAuth but it is already expired");
            }
        }
        else {
            Trace.d(TAG, "response did not contain valid GatsAuth");
        }

    }

    /**
     * lastM31Ctx and lastRequest are kept, so a reply to a pending request can still be accepted
     * after a reset.
     */
    private synchronized void resetAuth() {
        this.assetId = null;
        this.authToken = null;
        this.validTo = null;
    }

    public synchronized void runRequest() {
        if (reqSender != null) {
            // lastRequest is stamped before sending, so onTimer's wait counts from this attempt
            // even if no reply comes. The new id replaces any older one, which makes replies to
            // earlier requests unusable.
            lastRequest = new Date().getTime();
            long validTo = lastRequest + GatsAuthTtlMs;
            lastM31Ctx = reqSender.sendNewRequest(validTo);
            Trace.d(TAG, "runRequest lastM31Ctx:" + lastM31Ctx);
        }
    }
}
