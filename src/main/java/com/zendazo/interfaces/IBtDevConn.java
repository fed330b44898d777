/*
 * Declares the request-style contract for talking to one Bluetooth device. Callers register an
 * IBtDevConnCallbacks first, then issue read, write, routine and PIN requests that each return a
 * boolean, with outcomes delivered later through the matching callback. getErrorString gives the
 * last error the library recorded. Firmware updates take their own IBtDevObuUpdateCallbacks on
 * each call. Through IDevConnection, implementations also report connection type, unit type and
 * host name.
 */
package com.zendazo.interfaces;

import eu.ralvara.common.model.BleFeatureSet;
import eu.ralvara.common.model.ObuUpdate;
import eu.ralvara.common.model.connect.BtParam;
import eu.ralvara.common.model.connect.BtSignal;
import eu.ralvara.common.model.connect.BtSignalIds;

public interface IBtDevConn extends IDevConnection {

    /**
     * Command strings passed as the routine argument of runRoutine; ROUTINE_RESTART_APP and
     * ROUTINE_GWPRO_RESTART_APP hold the same text, so the device receives an identical command
     * for both.
     */
    String ROUTINE_GWPRO_REBOOT = "rebootunit";
    String ROUTINE_REBBOT_HARD = "rebootunit --hard";
    String ROUTINE_RESTART_APP = "restartapp";
    String ROUTINE_GWPRO_RESTART_APP = "restartapp";
    String ROUTINE_GWPRO_REBOOT_TPMS = "reboottpms";
    String ROUTINE_GWPRO_REBOOT_PIN = "rebootgpsviapin";
    String ROUTINE_GWPRO_REBOOT_GPS = "rebootgps";
    String ROUTINE_GWPRO_REBOOT_GPS_HOT = "rebootgpshot";
    String ROUTINE_GWPRO_REBOOT_GPS_WARM = "rebootgpswarm";
    String ROUTINE_COLDSTART_GPS = "coldstartgps";
    String ROUTINE_RESET_EBPMS = "resetebpms";
    String ROUTINE_GWPRO_REBOOT_GSM = "rebootgsm";

    /**
     * DB2USE selects the parameter table that readParams and writeParams address, and an APP2USE
     * value is passed with every read, write and routine request.
     */
    enum DB2USE {
        CPARAMS, CPROCS, CINSTALL, CGEOFENCE, CPROVPERM, CPROVCONN
    }
    enum APP2USE {
        FLEET, TEMPREC
    }

    boolean isConnected();

    void setSelectedFeatureSet(BleFeatureSet.BleFeatureSetId featureSet);
    boolean registerCallbacks(IBtDevConnCallbacks callbacks);

    void unregisterCallbacks();

    boolean updateObuFirmware(String deviceId, ObuUpdate update, IBtDevObuUpdateCallbacks callback);

    /**
     * Clears pending requests
     */
    void clearRequests();

    /**
     * Return last error that occurred in lib
     */
    String getErrorString();

    /**
     * Request reading of signals
     */
    boolean readSignals(String deviceId, BtSignalIds[] signalIds, APP2USE app);


    /**
     * Request reading of device parameters
     */
    boolean readParams(String deviceId, DB2USE dbTable, BtParam[] params, APP2USE app);

    /**
     * Request writing of device parameters
     */
    boolean writeParams(String deviceId, DB2USE dbTable, BtParam[] params, APP2USE app, boolean singleWrite);

    /**
     * Run routine on device
     */
    boolean runRoutine(String deviceId, String routine, APP2USE app);

    /**
     * Request reading of signals by name
     */
    boolean readSignalsByName(String deviceId, BtSignal[] signals, APP2USE app);

    boolean setPin(String deviceId, String pin);

}
