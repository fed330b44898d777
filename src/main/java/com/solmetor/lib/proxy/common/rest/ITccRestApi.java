package com.solmetor.lib.proxy.common.rest;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.OPTIONS;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * Retrofit description of the TCC REST backend (paths relative to .../REST/v1/).
 * A null query value leaves the parameter out; the values are given already URL-encoded, as they
 * stand in the request paths.
 */
public interface ITccRestApi {

    @GET("assets/latestData/?fmt=DP")
    Call<JSONObject> getLatestDataDp(@Query(value = "whitelist", encoded = true) String whitelist, @Query(value = "filter", encoded = true) String filter);

    @GET("assets/latestData/?fmt=KV")
    Call<JSONObject> getLatestDataKv(@Query(value = "whitelist", encoded = true) String whitelist, @Query(value = "filter", encoded = true) String filter);

    @OPTIONS("assets/latestData/")
    Call<JSONObject> getLatestDataOptions(@Query(value = "whitelist", encoded = true) String whitelist, @Query(value = "lang", encoded = true) String lang);

    @GET("geofences/")
    Call<JSONObject> getGeofences(@Query(value = "whitelist", encoded = true) String whitelist, @Query(value = "filter", encoded = true) String filter);

    @GET("alarms/appActivatable")
    Call<JSONArray> getAvailableAlarms();

    @GET("alarms/alarmStates")
    Call<JSONArray> getAlarmStates();

    @GET("assets/{assetId}/drivers")
    Call<JSONObject> getDrivers(@Path("assetId") String assetId);

    @GET("assets/{assetId}/templog")
    Call<JSONObject> getTempLog(@Path("assetId") String assetId, @Query("max") String max, @Query("materialNumber") String materialNumber);
}
