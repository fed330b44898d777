package com.zendazo.interfaces;

import eu.ralvara.common.model.connect.BtParam;
import eu.ralvara.common.model.connect.BtSignal;

/**
 * Every callback carries the device id and a result code, so one listener can serve requests for
 * several devices.
 */
public interface IBtDevConnCallbacks {

    /**
     * OK is the only success value. Every other value names a failure reason, such as a missing or
     * wrong pin, pin rate limiting, a lost connection or a timeout.
     */
    enum ble_result_code {
        OK,
        UNKONW_ERROR,
        SERVICE_NOT_ENABLED,
        PIN_MISSING,
        PIN_WRONG,
        SECURITY_ERROR,
        LIMIT_OUTOFRANGE,
        IGN_CHANGE_REQ,
        PIN_RATE_LIMIT,
        NOT_CONNECTED,
        BLE_NOT_AVAILABLE,
        DATA_TRANSFER_ERROR,
        TIMEOUT

    }

    /**
     * Called when signals have been read
     */
    void onSignalsRead(String deviceId, ble_result_code result, BtSignal[] signals);

    /**
     * Called when parameters have been written
     */
    void onParamsWritten(String deviceId, ble_result_code result);

    /**
     * Called when parameters have been read
     */
    void onParamsRead(String deviceId, ble_result_code result, BtParam[] params);

    /**
     * Called when we get setting result
     */
    void onSetPin(String deviceId, ble_result_code result, Long pinNum);

    /**
     * Callback for routines that give results
     */
    void onRunRoutine(String deviceId, ble_result_code result, String data);
}
