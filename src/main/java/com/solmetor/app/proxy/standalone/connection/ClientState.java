package com.solmetor.app.proxy.standalone.connection;

/**
 * State of one gateway connection (TCPClientRunnable): SENDING until the message is written and
 * acknowledged, IDLE while it waits for what the gateway sends, CLOSING after close() was called,
 * CLOSED when the thread has ended.
 */
public enum ClientState {
    SENDING,
    IDLE,
    CLOSING,
    CLOSED
}
