package com.zendazo.lib_devmgr.wifidevconn;

import eu.ralvara.common.model.FleetDev;
import eu.ralvara.common.model.WifiSystemState;

import java.util.ArrayList;

/**
 * Wi-Fi link to a fleet device (component "DevWifiConn"), the Wi-Fi twin of IDevBtConnection.
 */
public interface IDevWifiConnection {

    FleetDev connectDevice(FleetDev device);

    FleetDev disconnectDevice(FleetDev device);

    FleetDev getConnectedDevice();

    ArrayList<FleetDev> getFoundDevices();

    void resetFoundDevices();

    void enableWifiSearch(boolean enable);

    boolean isWifiSearchEnabled();

    WifiSystemState getWifiSystemState();

    boolean isInitilized();

    void syncWifiConnState(String ssid, boolean connected);
}
