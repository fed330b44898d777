/*
 * Declares a second device-link component that connects and disconnects devices by id and exposes
 * its ITccDevConn request interface and system state.
 */
package com.zendazo.interfaces;

import eu.ralvara.common.model.FleetDev;
import eu.ralvara.common.model.TccDevSystemState;

public interface IDevTccConnection {

    String COMP_NAME = "DevTccConn";

    FleetDev connectDevice(String deviceId);
    FleetDev disconnectDevice(String deviceId);
    FleetDev getConnectedDevice();

    ITccDevConn getTccDevConn();
    boolean isInitilized();
    TccDevSystemState getTccDevSystemState();


}
