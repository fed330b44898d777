package com.solmetor.app.proxy.standalone.connection;

/**
 * The gateway connection ended (end of stream or I/O error) before the expected bytes were read.
 */
public class SocketClosedException extends Exception {
    public SocketClosedException() {
        super();
    }
}
