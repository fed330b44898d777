package com.zendazo.lib_activation;

/**
 * Sends an activation code for a device to the activation server. The answer (or the failure)
 * comes back through the Callback.
 */
public interface ActivationClient {

    void activate(String code, String deviceId, Callback callback);

    void activate(String code, String deviceId, String type, Callback callback);

    interface Callback {

        void onFinished(ActivationResult result);

        void onError(Exception exception);
    }
}
