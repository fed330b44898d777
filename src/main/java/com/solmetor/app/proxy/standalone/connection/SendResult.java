package com.solmetor.app.proxy.standalone.connection;

/**
 * Outcome of writing one message to the gateway: SEND_SUCCESS only when the gateway acknowledged it.
 */
public enum SendResult {
    SEND_SUCCESS,
    SEND_FAILED
}
