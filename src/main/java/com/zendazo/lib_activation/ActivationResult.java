package com.zendazo.lib_activation;

import java.io.Serializable;

/**
 * Answer of ActivationApi.activate. errorCode: 1 code not found / not accepted, 2 wrong code or
 * in use, 3 wrong activation type. authSecret is handed out with a successful activation.
 */
public final class ActivationResult implements Serializable {

    private boolean success;
    private String hostId;
    private int errorCode;
    private String authSecret;

    public ActivationResult(boolean success, String hostId, int errorCode) {
        this.success = success;
        this.hostId = hostId;
        this.errorCode = errorCode;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getHostId() {
        return hostId;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getAuthSecret() {
        return authSecret;
    }
}
