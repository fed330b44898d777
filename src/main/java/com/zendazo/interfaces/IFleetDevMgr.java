/*
 * Declares the top-level device manager, which connects or disconnects a device given its id, name
 * and type. It keeps a found-device list that can be reset and lets search be switched on and off.
 * It reports connection data, managed connection info and system state.
 */
package com.zendazo.interfaces;

import eu.ralvara.common.model.DevMgrData;
import eu.ralvara.common.model.DevMgrSystemState;
import eu.ralvara.common.model.FleetDev;
import eu.ralvara.common.model.ManagedFleetDevConnInfo;

import java.util.ArrayList;

public interface IFleetDevMgr {

    String COMP_NAME = "FleetDevMgr";

    FleetDev connectDevice(String deviceId, String deviceName, String deviceType);
    FleetDev disconnectDevice(String deviceId, String deviceName, String deviceType);
    FleetDev disconnectCurrentDevice();
    void resetFoundDevices();
    ArrayList<FleetDev> getFoundDevices();
    FleetDev getConnectedDevice();

    DevMgrData getDevConnData();
    void enableSearch(boolean enable);

    boolean isSearchEnabled();
    ManagedFleetDevConnInfo getManagedDevConnInfo();
    DevMgrSystemState getSystemState();
}
