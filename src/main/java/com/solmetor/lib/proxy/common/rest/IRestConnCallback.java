package com.solmetor.lib.proxy.common.rest;

/**
 * Receives the answers of direct TCC REST requests (or NOT_SUPPORTED when there is no direct path).
 */
public interface IRestConnCallback {
    void OnRestResponse(RestResponse response);
}
