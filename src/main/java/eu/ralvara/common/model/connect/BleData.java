/*
 * Serializable bundle of the BLE connection state handed to the UI. The constructor fixes signals,
 * error code, temperature log, connected device and authentication, which have getters only. Only
 * updateInterval can be set afterwards. The nested enums name commands and data request kinds.
 */
package eu.ralvara.common.model.connect;

import eu.ralvara.common.model.FleetDev;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Data of the BLE OBU connection for the UI: signals, error code, temperature log, connected device
 * and authentication.
 */
public class BleData implements Serializable
{
    private static final long serialVersionUID = 1L;
    private BleAuth bleAuth;
    private FleetDev connectedDevice;
    private FleetDev.ble_error_code errorCode;
    private ArrayList<BtSignal> signals;
    private TempLogBLE tempLog;
    /**
     * Stays null until setUpdateInterval is called, because the constructor does not take it.
     */
    private Integer updateInterval;

    /**
     * Stores each reference as given without checking or copying it, so a null argument comes back
     * as null from its getter.
     */
    public BleData(ArrayList<BtSignal> signals, FleetDev.ble_error_code errorCode, TempLogBLE tempLog, FleetDev connectedDevice, BleAuth bleAuth)
    {
        this.signals = signals;
        this.errorCode = errorCode;
        this.tempLog = tempLog;
        this.connectedDevice = connectedDevice;
        this.bleAuth = bleAuth;
    }

    public BleAuth getBleAuth()
    {
        return bleAuth;
    }

    public FleetDev getConnectedDevice()
    {
        return connectedDevice;
    }

    public FleetDev.ble_error_code getErrorCode()
    {
        return errorCode;
    }

    /**
     * Returns the stored list itself, so callers share it with this object.
     */
    public ArrayList<BtSignal> getSignals()
    {
        return signals;
    }

    public TempLogBLE getTempLog()
    {
        return tempLog;
    }

    public Integer getUpdateInterval()
    {
        return updateInterval;
    }

    public void setUpdateInterval(Integer updateInterval)
    {
        this.updateInterval = updateInterval;
    }

    public enum Cmd
    {
        BLE_DATA_AUTH_CHECK_QR, BLE_DATA_AUTH_PIN, BLE_DATA_AUTH_RESET_PINCHANGE,
        BLE_DATA_AUTH_SERVICES, BLE_DATA_AUTH_SET_QR, BLE_DATA_ENTER_PIN, BLE_DATA_REQ_TEMPLOG
    }

    public enum DataReqType
    {
        GWPRO_DASHBOARD, STATEDATA, TEMPLOG
    }
}
