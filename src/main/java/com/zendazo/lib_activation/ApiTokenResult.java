/*
 * With no constructor or setters, both fields are filled only by deserializing the answer;
 * otherwise they stay false and null.
 */
package com.zendazo.lib_activation;

import java.io.Serializable;

/**
 * Answer of ActivationApi.getApiToken.
 */
public final class ApiTokenResult implements Serializable {

    private boolean success;
    private String token;

    public boolean isSuccess() {
        return success;
    }

    public String getToken() {
        return token;
    }
}
