/*
 * Delivers a read result for a device as a tccdev_result_code and a TccDevData payload, answering
 * ITccDevConn.readDiagData requests.
 */
package com.zendazo.interfaces;

import eu.ralvara.common.model.connect.TccDevData;

public interface ITccDevConnCallbacks {

    enum tccdev_result_code {
        OK,
        DEVICE_NOT_FOUND,
        AUTH_ERROR,
        UNKONW_ERROR,
        NOT_CONNECTED,
        DATA_TRANSFER_ERROR,
        TIMEOUT

    }

    /**
     * Called when data has been read
     */
    void onReadData(String deviceId, ITccDevConnCallbacks.tccdev_result_code result, TccDevData data);

}
