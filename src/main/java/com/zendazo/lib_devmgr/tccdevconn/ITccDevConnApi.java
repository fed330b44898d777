/*
 * Retrofit endpoint that fetches diagnosis data as a string for an IMEI, a command and a context.
 */
package com.zendazo.lib_devmgr.tccdevconn;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface ITccDevConnApi {

    @GET("diagnosis/tctruck4g/")
    Call<String> getDiagData(@Query("imei") String imei, @Query("command") String command, @Query("ctx") String ctx);
}
