package com.torlerel.android.util;

/**
 * One REST request to the backend: a path (with query) under the REST base, the HTTP method
 * (GET unless given) and an optional body.
 */
public class RestRequest {
    public final String mId;
    public final String mPath;
    public final String mMethod;
    public final String mBody;

    public RestRequest(String id, String path) {
        this(id, path, "GET", null);
    }

    public RestRequest(String id, String path, String body) {
        this(id, path, body == null ? "GET" : "POST", body);
    }

    public RestRequest(String id, String path, String method, String body) {
        mId = id;
        mPath = path;
        mMethod = method != null ? method : "GET";
        mBody = body;
    }
}
