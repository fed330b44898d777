/*
 * Adds the current API token as an X-Auth-Token header to every request passing through an OkHttp
 * client; updateApiToken swaps the token for later requests, and a null or empty token lets
 * requests pass unchanged.
 */
package com.zendazo.lib_devmgr.tccdevconn;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class TccDevConnAuthInterceptor implements Interceptor {
	
	private String mAuthToken = null;
	
	public TccDevConnAuthInterceptor(final String token) {
		mAuthToken = token;
	}
	
	public void updateApiToken(final String token) {
		mAuthToken = token;
	}
	
	@Override
    public Response intercept(final Chain chain) throws IOException {
        final Request original = chain.request();

        Request request = original;

        if (mAuthToken != null && !mAuthToken.isEmpty()) {
            final Request.Builder requestBuilder = original.newBuilder();
            // header() replaces any X-Auth-Token already on the request instead of adding a second
            // one.
            requestBuilder.header("X-Auth-Token", mAuthToken);

            request = requestBuilder.build();
        }

        return chain.proceed(request);
    }
}
