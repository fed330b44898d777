/*
 * Common connection state shared by IBtDevConn and ITccDevConn: connection type, unit type, host
 * name and a connected flag.
 */
package com.zendazo.interfaces;

import eu.ralvara.common.model.DevConnType;
import eu.ralvara.common.model.OBU;

public interface IDevConnection {

    String COMP_NAME = "DevConn";
    DevConnType getConnType();
    OBU.OBUType getCurObuType();
    String getCurHostName();
    boolean isDeviceConnected();
}
