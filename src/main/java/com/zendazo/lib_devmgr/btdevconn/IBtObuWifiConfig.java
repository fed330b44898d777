package com.zendazo.lib_devmgr.btdevconn;

/**
 * Wi-Fi setting of the connected OBU, changed over BLE: the wanted state is set here, the state
 * the OBU reports comes back through updateWifiState.
 */
public interface IBtObuWifiConfig {

    void enableWifi(boolean forcePwdSet);

    void disableWifi();

    BtObuWifiState getObuWifiState();

    void updateWifiState(BtObuWifiState.wifiState configState, long configTimeStamp, BtObuWifiState.wifiState detectedWifiState, long detectedTimeStamp);
}
