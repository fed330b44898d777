package com.zendazo.lib_devmgr.fleetdevmgr;

import eu.ralvara.common.model.ManagedFleetDevConnInfo;

/**
 * A device connection managed from outside CompFleetDevMgr: it names the device (serial, OBU type,
 * communication mode) it wants connected and is told which device parameters were accepted.
 */
public interface IManagedFleetDevConnection {

    ManagedFleetDevConnInfo getManagedDevConnInfo();

    void setAcceptedFleetDevParams(ManagedFleetDevConnInfo params);
}
