/*
 * Performs the Tcc REST calls over Retrofit and OkHttp and turns each HTTP result into a
 * RestResponse. Each request passes through the authentication interceptor given to the
 * constructor. Each HTTP result goes through handleResponse, which reports 401 and 403 to GatsAuth
 * and failed calls to the error tracker. Calls run synchronously with execute, so they block the
 * calling thread; the constructor builds the API through init before any call.
 */
package com.solmetor.lib.proxy.common.rest;

import com.torlerel.rt.core.Trace;

import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;

public class TccRestClient implements IRestService {

    public enum TccEnvironment {
        STAGING,
        PROD,
    }

    private final Interceptor mAuthenticationInterceptor;
    private final GatsAuth mGatsAuth;
    private final RestErrorTracker mErrorTracker;
    private final boolean mLongerRestTimeouts;
    private final TccEnvironment mEnv2use;

    /**
     * Assigned once by init, which the constructor calls.
     */
    private ITccRestApi mTccRestApi;

    public TccRestClient(Interceptor authIntercept, GatsAuth gatsAuth, RestErrorTracker restErrorTracker, boolean bLongerRestTimeouts, TccEnvironment env2use) {
        this.mAuthenticationInterceptor = authIntercept;
        this.mGatsAuth = gatsAuth;
        this.mErrorTracker = restErrorTracker;
        this.mLongerRestTimeouts = bLongerRestTimeouts;
        this.mEnv2use = env2use;
        init();
    }

    private void init() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.addInterceptor(mAuthenticationInterceptor);
        // With the flag off, OkHttp's default timeouts apply. With it on, connecting may take 180
        // s, each read 120 s, and the whole call 300 s.
        if (mLongerRestTimeouts) {
            builder.connectTimeout(180, TimeUnit.SECONDS);
            builder.readTimeout(120, TimeUnit.SECONDS);
            builder.callTimeout(300, TimeUnit.SECONDS);
        }
        OkHttpClient httpClient = builder.build();
        // JsonConverterFactory is the only converter, so the JSONObject and JSONArray bodies of
        // ITccRestApi depend on it.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(getBaseUrl())
                .client(httpClient)
                .addConverterFactory(new JsonConverterFactory())
                .build();
        mTccRestApi = retrofit.create(ITccRestApi.class);
    }

    private String getBaseUrl() {
        // The setting tcc.rest.baseUrl points the client at another backend (a stand-in on loopback).
        String baseUrl = System.getProperty("tcc.rest.baseUrl");
        // The system property, when set, wins over the environment; otherwise STAGING and PROD
        // each pick their own base.
        if (baseUrl != null) {
            return baseUrl;
        }
        switch (mEnv2use) {
            case STAGING:
                return "https://staging.telematics-backend.example/api/tcc-rest/tcc/REST/v1/";
            case PROD:
                return "https://www.telematics-backend.example/api/tcc-rest/tcc/REST/v1/";
        }
        // Reached only when no case returns, and uses the same base as PROD.
        return "https://www.telematics-backend.example/api/tcc-rest/tcc/REST/v1/";
    }

    @Override
    public RestResponse getLatestDataDp(String whitelist, String filter) {
        // Any exception, such as a network or conversion failure, is printed and becomes ERROR
        // with no body. Unlike HTTP failures, it is not passed to the error tracker.
        try {
            Call<JSONObject> call = mTccRestApi.getLatestDataDp(whitelist, filter);
            Response<JSONObject> response = call.execute();
            // The suffix names the endpoint in the error tracker's counts; each call uses its own,
            // "ld" here.
            return handleResponse(response, "ld");
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return new RestResponse(RestResponse.ResponseCode.ERROR, null);
    }

    @Override
    public RestResponse getLatestDataKv(String whitelist, String filter) {
        try {
            Call<JSONObject> call = mTccRestApi.getLatestDataKv(whitelist, filter);
            Response<JSONObject> response = call.execute();
            return handleResponse(response, "ldkv");
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return new RestResponse(RestResponse.ResponseCode.ERROR, null);
    }

    @Override
    public RestResponse getLatestDataOptions(String whitelist, String lang) {
        try {
            Call<JSONObject> call = mTccRestApi.getLatestDataOptions(whitelist, lang);
            Response<JSONObject> response = call.execute();
            return handleResponse(response, "ldo");
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return new RestResponse(RestResponse.ResponseCode.ERROR, null);
    }

    @Override
    public RestResponse getGeofences(String whitelist, String filter) {
        try {
            Call<JSONObject> call = mTccRestApi.getGeofences(whitelist, filter);
            Response<JSONObject> response = call.execute();
            return handleResponse(response, "poi");
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return new RestResponse(RestResponse.ResponseCode.ERROR, null);
    }

    @Override
    public RestResponse getAvailableAlarms() {
        try {
            Call<JSONArray> call = mTccRestApi.getAvailableAlarms();
            Response<JSONArray> response = call.execute();
            // wrap the array so it can be handled like the object responses
            JSONObject jsonResponse = new JSONObject();
            // The inner catch swallows a failed put, so the wrapped object may lack "list" while
            // the status code still flows on.
            try {
                jsonResponse.put("list", response.body());
            }
            catch (Exception e){

            }
            Response<JSONObject> okHttpJson = null;
            // The status code is kept on the rebuilt response, so handleResponse sees the same
            // 401, 403 or other code as for the object endpoints.
            if (response.isSuccessful()) {
                okHttpJson = Response.success(response.code(), jsonResponse);
            }
            else {
                okHttpJson = Response.error(response.code(), response.errorBody());
            }

            return handleResponse(okHttpJson, "aav");
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return new RestResponse(RestResponse.ResponseCode.ERROR, null);
    }

    @Override
    public RestResponse getAlarmStates() {
        try {
            // Same wrapping as getAvailableAlarms, under the key "list", with suffix "ast".
            Call<JSONArray> call = mTccRestApi.getAlarmStates();
            Response<JSONArray> response = call.execute();
            // wrap the array so it can be handled like the object responses
            JSONObject jsonResponse = new JSONObject();
            try {
                jsonResponse.put("list", response.body());
            }
            catch (Exception e){

            }
            Response<JSONObject> okHttpJson = null;
            if (response.isSuccessful()) {
                okHttpJson = Response.success(response.code(), jsonResponse);
            }
            else {
                okHttpJson = Response.error(response.code(), response.errorBody());
            }

            return handleResponse(okHttpJson, "ast");
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return new RestResponse(RestResponse.ResponseCode.ERROR, null);
    }

    @Override
    public RestResponse getDrivers(String assetId) {
        try {
            Call<JSONObject> call = mTccRestApi.getDrivers(assetId);
            Response<JSONObject> response = call.execute();
            return handleResponse(response, "drv");
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return new RestResponse(RestResponse.ResponseCode.ERROR, null);
    }

    @Override
    public RestResponse getTempLog(String assetId, String max, String materialNumber) {
        try {
            // max and materialNumber are passed through as strings, unchecked.
            Call<JSONObject> call = mTccRestApi.getTempLog(assetId, max, materialNumber);
            Response<JSONObject> response = call.execute();
            return handleResponse(response, "tlog");
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return new RestResponse(RestResponse.ResponseCode.ERROR, null);
    }

    private RestResponse handleResponse(Response<JSONObject> response, String loggingSuffix) {
        Trace.d("RestReqQueue", "handleResponse");
        // Auth errors are checked first, so a 401 or 403 yields ERROR_AUTH rather than FAILED, and
        // GatsAuth clears its token so onTimer will request a new one. Both error branches record
        // the code with the suffix; for example, a 500 on "poi" gives FAILED and one tracked
        // error.
        if (response.raw().code() == 401 || response.raw().code() == 403) { //auth problem
            if (mGatsAuth != null) {
                mGatsAuth.onTokenFailed();
            }
            if (mErrorTracker != null) {
                mErrorTracker.onFailedRestCall(response.raw().code(), loggingSuffix);
            }
            return new RestResponse(RestResponse.ResponseCode.ERROR_AUTH, null);
        }
        else if (!response.isSuccessful()) {
            if (mErrorTracker != null) {
                mErrorTracker.onFailedRestCall(response.raw().code(), loggingSuffix);
            }
            return new RestResponse(RestResponse.ResponseCode.FAILED, null);
        }
        else {
            // Only 2xx responses reach here, and their body is handed on unchanged.
            return new RestResponse(RestResponse.ResponseCode.OK, response.body());
        }
    }
}
