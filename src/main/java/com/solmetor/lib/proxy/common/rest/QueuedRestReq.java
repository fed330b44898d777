/*
 * Immutable record of one queued request; the queue picks the fields used by its type. The expiry
 * is fixed at construction, so time spent waiting in the queue already counts against it.
 */
package com.solmetor.lib.proxy.common.rest;

import com.solmetor.lib.proxy.common.remoterequest.IJsonToSignalParser;

import java.util.ArrayList;

/**
 * One TCC REST request waiting in the RestReqQueue. It stays due until its timeout has passed.
 */
public class QueuedRestReq {

    public enum QueuedRestReqType {
        LD_GET,
        LD_GET_KV,
        LD_OPT,
        POI,
        ALARMS_AV_GET,
        ALARMS_ST_GET,
        DRIVERS,
        TEMPLOG
    }

    /** used when no timeout is given */
    static final long DEFAULT_TIMEOUT_SECONDS = 60 * 10;

    /**
     * Selects the REST call; RestReqQueue drops requests with a null type.
     */
    final QueuedRestReqType type;
    final IRestConnCallback callback;
    final ArrayList<IJsonToSignalParser> parsers;
    final long expirationTimeMillis;
    final String whitelist;
    final String filter;
    final String lang;
    /**
     * For TEMPLOG this is passed as the material number, and filter as the max value.
     */
    final String chipOrTcoId;
    /**
     * When null, the queue uses GatsAuth's asset id.
     */
    final String assetId;
    final String ctx;
    final String reqId;

    public QueuedRestReq(QueuedRestReqType type, IRestConnCallback callback, ArrayList<IJsonToSignalParser> parsers, Long timeoutSeconds,
                         String whitelist, String filter, String lang, String chipOrTcoId, String assetId, String ctx, String reqId) {
        this.type = type;
        this.callback = callback;
        this.parsers = parsers;
        // timeoutSeconds 30 gives now + 30000 ms; null gives now + 600000 ms, i.e. ten minutes.
        this.expirationTimeMillis = System.currentTimeMillis() + (timeoutSeconds != null ? timeoutSeconds : DEFAULT_TIMEOUT_SECONDS) * 1000;
        this.whitelist = whitelist;
        this.filter = filter;
        this.lang = lang;
        this.chipOrTcoId = chipOrTcoId;
        this.assetId = assetId;
        this.ctx = ctx;
        this.reqId = reqId;
    }

    /**
     * Strictly later, so at exactly the expiry instant the request is still due.
     */
    boolean isExpired(long now) {
        return now > expirationTimeMillis;
    }
}
