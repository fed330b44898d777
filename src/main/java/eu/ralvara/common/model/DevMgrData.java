package eu.ralvara.common.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * State of the fleet device manager: system state, found, requested and connected devices, search
 * switch.
 */
public class DevMgrData implements Serializable
{
    private static final long serialVersionUID = 1L;
    public FleetDev mConnectedDevice;
    public boolean mDisconnectRequested;
    public ArrayList<FleetDev> mFoundDevices;
    public FleetDev mRequestedDevice;
    public boolean mSearchEnabled;
    public DevMgrSystemState mSystemState;
}
