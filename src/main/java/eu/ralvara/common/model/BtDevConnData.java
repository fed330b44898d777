package eu.ralvara.common.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * State of the BLE device connection: system state, found and connected devices, search switch.
 */
public class BtDevConnData implements Serializable
{
    private static final long serialVersionUID = 1L;
    public BleSystemState mBleSystemState;
    public FleetDev mConnectedDevice;
    public ArrayList<FleetDev> mFoundDevices;
    public boolean mSearchEnabled;
}
