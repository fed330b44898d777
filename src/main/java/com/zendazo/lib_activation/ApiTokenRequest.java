/*
 * Gson serializes the fields by name into the body, so renaming hostId or deviceId changes what is
 * sent.
 */
package com.zendazo.lib_activation;

import java.io.Serializable;

/**
 * Request body for ActivationApi.getApiToken.
 */
public final class ApiTokenRequest implements Serializable {

    private String hostId;
    private String deviceId;

    ApiTokenRequest(String hostId, String deviceId) {
        this.hostId = hostId;
        this.deviceId = deviceId;
    }
}
