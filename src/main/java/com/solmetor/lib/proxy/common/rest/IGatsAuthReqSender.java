package com.solmetor.lib.proxy.common.rest;

/**
 * Sends the request for a new GatsAuth token (macro 31 type 39).
 */
public interface IGatsAuthReqSender {
    /** @return the context id the answer must carry */
    String sendNewRequest(long validToMillis);
}
