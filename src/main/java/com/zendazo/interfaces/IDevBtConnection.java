/*
 * Declares the Bluetooth connection component: connecting and disconnecting devices by id or
 * FleetDev, a found-device list and search toggle, and access to the IBtDevConn request interface
 * and the signal and temperature log stores. It also allows raw characteristic reads, writes and
 * notification setup, addressed by service UUID and characteristic UUID. PIN entry, PIN change,
 * QR-code authorisation, log entries and diagnostic data round it out.
 */
package com.zendazo.interfaces;

import eu.ralvara.common.model.BleLiveTempAsset;
import eu.ralvara.common.model.BleSystemState;
import eu.ralvara.common.model.BtDevConnData;
import eu.ralvara.common.model.BtDevConnDiag;
import eu.ralvara.common.model.FleetDev;
import eu.ralvara.common.model.connect.BleAuth;

import java.util.ArrayList;
import java.util.UUID;

public interface IDevBtConnection {

    /**
     * The component name differs from IDevConnection.COMP_NAME, and this interface does not extend
     * IDevConnection.
     */
    String COMP_NAME = "DevBtConn";

    FleetDev connectDevice(String deviceId);

    FleetDev disconnectDevice(String deviceId);

    FleetDev connectDevice(FleetDev device);

    void resetBtConn();

    FleetDev getConnectedDevice();

    BtDevConnData getBtDevConnData();

    void resetFoundDevices();

    ArrayList<FleetDev> getFoundDevices();

    IBtDevConn getBtDevConn();

    IBtSignalStore getSignalStore();

    IBtTempLogStore getTempLogStore();

    boolean requestWriteBtCha(UUID sId, UUID cId, byte[] data);

    void updateBleErrorCode(byte bleErrors);

    boolean requestReadBtCha(UUID sId, UUID cId);

    boolean setupBleNotifications(UUID sId, UUID cId);

    boolean isInitilized();

    BleSystemState getBleSystemState();

    BleAuth getBleAuth();

    ArrayList<BleLiveTempAsset> getBleLiveAssets();

    void runPinChange(String pin);
    void runAuthServices(String pin);

    void setAuthQrCode(String qrCode);
    void checkAuthQrCode(String qrCode);

    ArrayList<String> getLogEntries(boolean clearList);
    void addBleLogFileEntry(String filePath, byte[] content);

    BtDevConnDiag getDiagData(boolean clearList);

    void resetPinChange();

    void enterBleDataPin(String pin);
    void clearBleDataPin();

    void enableBleSearch(boolean enable);
    boolean isBleSearchEnabled();
}
