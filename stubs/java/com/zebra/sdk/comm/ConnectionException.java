package com.zebra.sdk.comm;

/**
 * Stand-in for the Zebra printer SDK's ConnectionException (the SDK is not served): thrown when the
 * printer stand-in cannot be opened, written or closed.
 */
public class ConnectionException extends Exception {

    public ConnectionException(String message) {
        super(message);
    }
}
