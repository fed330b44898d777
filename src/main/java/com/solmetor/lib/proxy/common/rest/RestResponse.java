package com.solmetor.lib.proxy.common.rest;

import org.json.JSONObject;

/**
 * Answer of a TCC REST call; the request id is set by the queue that ran the request.
 */
public class RestResponse {

    public enum ResponseCode {
        OK,
        FAILED,
        ERROR_AUTH,
        ERROR,
        NOT_SUPPORTED
    }

    private final ResponseCode mCode;
    private final JSONObject mData;
    private String mReqId;

    public RestResponse(ResponseCode code, JSONObject data) {
        mCode = code;
        mData = data;
    }

    public ResponseCode getCode() {
        return mCode;
    }

    public JSONObject getData() {
        return mData;
    }

    public String getReqId() {
        return mReqId;
    }

    public void setReqId(String reqId) {
        mReqId = reqId;
    }

    @Override
    public String toString() {
        return "RestResponse{" + mCode + ", reqId=" + mReqId + "}";
    }
}
