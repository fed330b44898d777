/*
 * Client operations that connect a device by id and disconnect the current device.
 */
package com.zendazo.lib_devmgr.tccdevconn;

public interface ITccDevConnClient {
    void connectTccDev(String deviceID);
    void disconnectTccDev();
}
