/*
 * Reports each firmware update state change for a device as one ble_result_code_update value plus
 * a free-text message; the enum mixes update phases with connection, PIN and transfer errors.
 */
package com.zendazo.interfaces;

public interface IBtDevObuUpdateCallbacks {

    enum ble_result_code_update {
        UPDATE_STARTED,
        UPDATE_PROGRESS,
        UPDATE_TRANSMITTED,
        UPDATE_ABORTED,
        UPDATE_REJECTED,
        UNKONW_ERROR,
        SERVICE_NOT_ENABLED,
        PIN_MISSING,
        PIN_WRONG,
        NOT_CONNECTED,
        BLE_NOT_AVAILABLE,
        DATA_TRANSFER_ERROR,
        TIMEOUT

    }

    /**
     * Called when update state changed
     */
    void onUpdateState(String deviceId, ble_result_code_update result, String message);

}
