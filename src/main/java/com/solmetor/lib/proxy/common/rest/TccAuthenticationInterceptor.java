/*
 * Adds an Authorization: Bearer header carrying the current token to each outgoing request; with
 * no auth object or a null token the request goes on unchanged.
 */
package com.solmetor.lib.proxy.common.rest;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Adds the GatsAuth token to every TCC REST request.
 */
public class TccAuthenticationInterceptor implements Interceptor {

    private final GatsAuth mGatsAuth;

    public TccAuthenticationInterceptor(GatsAuth gatsAuth) {
        mGatsAuth = gatsAuth;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        // The token is fetched again for every request, so a changed token is used from the next
        // call on.
        String token = mGatsAuth != null ? mGatsAuth.getAuthToken() : null;
        if (token != null) {
            request = request.newBuilder().header("Authorization", "Bearer " + token).build();
        }
        return chain.proceed(request);
    }
}
