package com.zendazo.lib_activation;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the ActivationApi for an environment. The base URL of the activation server is taken from
 * the setting (system property) "activation.baseUrl" when it is set, so a run can point the API at
 * another server; otherwise the environment's own URL is used.
 */
public class ActivationApiFactory {

    public static final String BASE_URL_SETTING = "activation.baseUrl";

    public enum ActivationEnvironment {
        PROD("https://www.portal.example/"),
        STAGING("https://staging.portal.example/");

        private final String baseUrl;

        ActivationEnvironment(String baseUrl) {
            this.baseUrl = baseUrl;
        }
    }

    public static ActivationApi createActivationApi(ActivationEnvironment environment) {
        return new Retrofit.Builder()
                .baseUrl(getBaseUrl(environment))
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(ActivationApi.class);
    }

    private static String getBaseUrl(ActivationEnvironment environment) {
        String url = System.getProperty(BASE_URL_SETTING);
        if (url == null || url.isEmpty()) {
            url = environment.baseUrl;
        }
        // Retrofit needs the trailing "/" so that the relative paths resolve below it.
        return url.endsWith("/") ? url : url + "/";
    }
}
