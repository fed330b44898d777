package com.solmetor.app.proxy.standalone.connection;

/**
 * A frame from the gateway has an unknown message id or an impossible length.
 */
public class GatsFormatException extends Exception {
    public GatsFormatException() {
        super();
    }
}
