package com.solmetor.lib.proxy.common.rest;

/**
 * The calls of the TCC REST backend. Each call blocks and answers with a RestResponse.
 */
public interface IRestService {
    RestResponse getLatestDataDp(String whitelist, String filter);

    RestResponse getLatestDataKv(String whitelist, String filter);

    RestResponse getLatestDataOptions(String whitelist, String lang);

    RestResponse getGeofences(String whitelist, String filter);

    RestResponse getAvailableAlarms();

    RestResponse getAlarmStates();

    RestResponse getDrivers(String assetId);

    RestResponse getTempLog(String assetId, String max, String materialNumber);
}
