/*
 * Retrofit service declaration for the activation backend; the paths are resolved against the base
 * URL of the Retrofit instance that creates it.
 */
package com.zendazo.lib_activation;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface ActivationApi {

    @POST("cf-app/activation")
    Call<ActivationResult> activate(@Body ActivationRequest activationRequest);

    @POST("cf-app/authentication")
    Call<ApiTokenResult> getApiToken(@Body ApiTokenRequest activationRequest);

    /**
     * Uses the same path as activate but as a GET, with deviceId sent as a query parameter.
     */
    @GET("cf-app/activation")
    Call<List<String>> getHostIdsForDeviceId(@Query("deviceId") String deviceId);

}
