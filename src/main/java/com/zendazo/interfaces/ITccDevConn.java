/*
 * Request interface for the second device link: callers register ITccDevConnCallbacks, and
 * readDiagData then sends a Cmd whose result arrives through onReadData.
 */
package com.zendazo.interfaces;

public interface ITccDevConn extends IDevConnection {

    enum Cmd {
        READ_DIAG_DATA,
        REFRESH_TCO_DATA
    }

    boolean isConnected();

    boolean registerCallbacks(ITccDevConnCallbacks callbacks);

    void unregisterCallbacks();

    /**
     * Clears pending requests
     */
    void clearRequests();

    /**
     * Request data from device
     */
    boolean readDiagData(String deviceId, Cmd cmd);

}
