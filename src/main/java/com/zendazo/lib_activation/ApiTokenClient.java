package com.zendazo.lib_activation;

/**
 * Asks the activation server for an API token of an activated host. The answer (or the failure)
 * comes back through the Callback.
 */
public interface ApiTokenClient {

    void getApiToken(String hostId, String deviceId, Callback callback);

    interface Callback {

        void onSuccess(ApiTokenResult result);

        void onError(Exception exception);
    }
}
