package com.zendazo.lib_devmgr.btdevconn;

import java.util.UUID;

/**
 * A handler that CompFleetDevBtConnection gives the BLE link to (one at a time): it is activated
 * and deactivated as BLE access switches, and gets the GATT results of the connected device.
 */
public interface BtClient {

    void activate();

    void deactivate();

    boolean isActive();

    void shutdown();

    byte getBtErrorCode();

    void enterBleDataPin(String pin);

    void clearBleDataPin();

    void runPinChange(String newPin);

    void resetPinChange();

    void OnReadResult(UUID chaUid, boolean bSuccess, byte[] value);

    void OnWriteResult(UUID chaUid, boolean bSuccess, byte[] value);

    void OnNotificationEnabledResult(UUID chaUid, boolean bSuccess);

    void onCharacteristicChanged(UUID chaUid, byte[] value);
}
