package com.zendazo.lib_devmgr.tccdevconn;

import com.torlerel.rt.core.Trace;
import com.torlerel.rt.core.util.StringUtils;

import eu.ralvara.common.model.OBUParam;
import eu.ralvara.common.model.OBUSignal;
import eu.ralvara.common.model.connect.TccDevData;

import java.util.ArrayList;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.scalars.ScalarsConverterFactory;

/**
 * Fetches diagnostic data over REST. Each request resets three error flags first, so afterwards
 * they describe only that request. A null result with all flags false means an exception or an
 * empty body.
 */
public class TccRestClientDevConn
{
    private ITccDevConnApi mTccDevConnApi;
    private final Interceptor mAuthenticationInterceptor;
    private final TccEnvironment mEnv2use;

    // responses can have error codes (e.g. no permission) -> Save those error states here
    // do not use return values, since we want to return an "empty" result if there was an error.
    private boolean bLastRequestHadPermissionError  = false;
    private boolean bLastRequestHadImeiNotFoundError= false;
    private boolean bLastRequestHadOtherError       = false;

    public enum TccEnvironment {
        STAGING,
        PROD,
    }

    // OkClient will be used within retrofit to perform the actual requests.
    public TccRestClientDevConn(Interceptor mAuthenticationInterceptor, TccEnvironment mEnv2use)
    {
        this.mAuthenticationInterceptor = mAuthenticationInterceptor;
        this.mEnv2use = mEnv2use;
        // init reads both fields, for the interceptor and for the base URL, so they must be
        // assigned before it runs.
        init();
    }

    private void init()
    {
        OkHttpClient.Builder httpClientBuilder = new OkHttpClient.Builder();
        //setup the interceptors with the parameters we have
        httpClientBuilder.addInterceptor(mAuthenticationInterceptor);

        OkHttpClient httpClient = httpClientBuilder.build();

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(getBaseUrl())
                .client(httpClient)
                .addConverterFactory(ScalarsConverterFactory.create())
                .build();

        mTccDevConnApi = retrofit.create(ITccDevConnApi.class);
    }


    /**
     * Retrofit requires the base URL to end with "/" so that the relative paths in ITccDevConnApi
     * resolve below v1. Any environment other than STAGING uses PROD.
     */
    private String getBaseUrl()
    {
        // The setting tcc.rest.baseUrl points the client at another backend (a stand-in on loopback).
        String baseUrl = System.getProperty("tcc.rest.baseUrl");
        if (baseUrl != null) {
            return baseUrl;
        }
        switch (mEnv2use)
        {
            case STAGING: return "https://staging.portal.example/api/tcc-rest/tcc/REST/v1/";
            case PROD:
            default: return "https://www.portal.example/api/tcc-rest/tcc/REST/v1/";
        }
    }

    public TccDevData getDiagData(String imei, String deviceId, String context)
    {
        try {
            // reset error flags
            bLastRequestHadPermissionError = false;
            bLastRequestHadImeiNotFoundError = false;
            bLastRequestHadOtherError = false;

            Call<String> call = mTccDevConnApi.getDiagData(imei, deviceId, context);
            Response<String> response = call.execute();
            // 403 is checked before isSuccessful so that it sets the permission flag rather than
            // the generic one.
            if (response.raw().code() == 403) {
                // no permission
                bLastRequestHadPermissionError = true;
                return null;
            }

            if ((response.raw().code() == 404) // rest call "resource not found"
                 || (response.raw().code() == 422)) { // imei is not found in tcc
                // With a null imei, 404 and 422 fall through to the check below and count as other
                // errors.
                if (imei != null) {
                    // only reported when an imei was requested
                    bLastRequestHadImeiNotFoundError = true;
                    return null;
                }
            }

            if (!response.isSuccessful())
            {
                bLastRequestHadOtherError = true;
                return null;
            }

            // A successful response without a body returns null with no flag set.
            if (response.body() != null)
            {
                JSONObject responseJson = new JSONObject(response.body());
                // If the imei in the body differs from the requested one, this returns a
                // TccDevData without data, so a non-null result can still be empty.
                TccDevData result = parseTccDevData(imei, context, responseJson);
                Trace.d("TccRestClientDevConn", "getDiagData::responseJson=" + responseJson.toString());
                return result;
            }
        } catch (Exception ex)
        {
            // TODO: have some reaction
        }

        return null;
    }

    /**
     * helper method. Can parse response from getDiagData
     * @param imei
     * @param context
     * @param jsonDocument
     * @return TccDevData with all found signals and/or parameters, a TccDevData without data if the imei
     *         does not match or parsing failed, or null if jsonDocument is null.
     */
    public static TccDevData parseTccDevData(String imei, String context, JSONObject jsonDocument)
    {
        if (jsonDocument == null)
            return null;

        try
        {
            String foundImei = jsonDocument.has("imei") ? jsonDocument.getString("imei") : null;
            String foundContext = jsonDocument.has("context") ? jsonDocument.getString("context") : null;
            // Data is taken only when the document's imei equals the requested one. A null imei
            // never matches and gets the empty result at the end.
            if (imei != null && imei.equals(foundImei)) {
                ArrayList<OBUParam> vehicleParams = new ArrayList<>();

                if (jsonDocument.has("parameters")) {
                    JSONArray parameterArray = jsonDocument.getJSONArray("parameters");
                    for (int iParam = 0; iParam < parameterArray.length(); iParam++) {
                        JSONObject parameterInfo = parameterArray.getJSONObject(iParam);
                        if (parameterInfo != null) {
                            // isNull is true for a missing key as well as for JSON null, so absent
                            // fields become null instead of throwing.
                            String parameterName = parameterInfo.isNull("n") ? null : parameterInfo.getString("n");
                            String parameterValue = parameterInfo.isNull("v") ? null : parameterInfo.getString("v");
                            String parameterType = parameterInfo.isNull("t") ? null : parameterInfo.getString("t");

                            // Entries without a name are skipped, while a null value or type is
                            // kept.
                            if (!StringUtils.isEmpty(parameterName)) {
                                OBUParam obuParam = new OBUParam(parameterName, parameterValue,
                                        getOBUParamTypeFromTccType(parameterType));
                                vehicleParams.add(obuParam);
                            }
                        }
                    }
                }

                ArrayList<OBUSignal> diagSignals = new ArrayList<>();
                Long latestDataUpdateTime = null;
                if (jsonDocument.has("signals")) {
                    JSONArray signalArray = jsonDocument.getJSONArray("signals");
                    for (int iSignal=0; iSignal<signalArray.length(); iSignal++) {
                        JSONObject signalInfo = signalArray.getJSONObject(iSignal);
                        if (signalInfo != null) {
                            String signalName = signalInfo.isNull("n") ? null : signalInfo.getString("n");
                            String signalValue = signalInfo.isNull("v") ? null : signalInfo.getString("v");

                            if (!StringUtils.isEmpty(signalName)) {
                                // An empty or missing value marks the signal NOT_AVAILABLE.
                                OBUSignal signal = new OBUSignal(signalName, signalValue,
                                        !StringUtils.isEmpty(signalValue) ? OBUSignal.signalState.VALID : OBUSignal.signalState.NOT_AVAILABLE, "");
                                diagSignals.add(signal);

                                // This signal also stays in the list. A non-numeric value leaves
                                // latestDataUpdateTime null.
                                if (signalName.equals("latestDataUpdateTime")
                                    && (signal.getState() == OBUSignal.signalState.VALID)) {
                                    try {
                                        latestDataUpdateTime = Long.parseLong(signal.getValue());
                                    } catch (Exception ex) {
                                        // ignore
                                    }
                                }
                            }
                        }
                    }
                }

                // The result carries imei and context from the document, not from the arguments.
                return new TccDevData(foundImei, foundContext, latestDataUpdateTime, vehicleParams, diagSignals);
            }
        } catch (Exception ex)
        {
            // TODO: have some reaction
        }

        // Reached on imei mismatch or any JSON error, such as "parameters" not being an array.
        // Lists parsed so far are then dropped.
        return new TccDevData(imei, context, null, null, null);
    }


    /**
     * Maps the one-letter type codes. Null or any other code gives UNKNOWN.
     */
    private static OBUParam.fv_type getOBUParamTypeFromTccType(String parameterType)
    {
        if(parameterType == null)
            return OBUParam.fv_type.UNKNOWN;

        switch (parameterType)
        {
            case "b": return OBUParam.fv_type.BOOLEAN_TEXT;
            case "s": return OBUParam.fv_type.STRING;
            case "u": return OBUParam.fv_type.LONG;
            case "f": return OBUParam.fv_type.FLOAT_TEXT;
            default: return OBUParam.fv_type.UNKNOWN;
        }
    }

    /**
     * gives information about previous request.
     * @return true, if last request was rejected, cause the request does not belong to the requesting user.
     */
    public boolean isbLastRequestHadPermissionError() {
        return bLastRequestHadPermissionError;
    }

    /**
     * gives information about previous request.
     * @return true, if last request was rejected, cause the imei (resource) is not found. Only set for those cases, where an imei was requested (imei is not null)
     */
    public boolean isbLastRequestHadImeiNotFoundError() {
        return bLastRequestHadImeiNotFoundError;
    }

    /**
     * gives information about previous request.
     * @return true, if last request was rejected by rest service (e.g. wrong request url, unexpected error at rest service).
     */
    public boolean isbLastRequestHadOtherError() {
        return bLastRequestHadOtherError;
    }

}
