/*
 * Snapshot of the device manager's prerequisites: which adapters are needed and switched on,
 * missing permissions, platform support, Wi-Fi and mobile data conditions, and an optional BLE
 * scan error. isReady folds the blocking conditions into one answer, and getCopy duplicates the
 * snapshot.
 */
package eu.ralvara.common.model;

import java.io.Serializable;

public class DevMgrSystemState implements Serializable {

    private boolean bleAdapterRequired;

    private boolean wifiAdapterRequired;

    private String[] missingPermissions;

    private boolean bleAdapterEnabled;

    private boolean wifiAdapterEnabled;

    private boolean androidVersionSupported;

    private boolean manualWifiConnectRequired;

    private boolean mobileDataConnected;

    private Integer iBleScanError;


    /**
     * Parameter order differs from field order: missingPermissions comes sixth, after
     * androidVersionSupported.
     */
    public DevMgrSystemState(boolean bleAdapterRequired, boolean wifiAdapterRequired, boolean bleAdapterEnabled, boolean wifiAdapterEnabled,
                             boolean androidVersionSupported, String[] missingPermissions, boolean manualWifiConnectRequired, boolean mobileDataConnected,
                             Integer iBleScanError) {

        this.bleAdapterRequired = bleAdapterRequired;
        this.wifiAdapterRequired = wifiAdapterRequired;
        this.missingPermissions = missingPermissions;
        this.bleAdapterEnabled = bleAdapterEnabled;
        this.wifiAdapterEnabled = wifiAdapterEnabled;
        this.androidVersionSupported = androidVersionSupported;
        this.manualWifiConnectRequired = manualWifiConnectRequired;
        this.mobileDataConnected = mobileDataConnected;
        this.iBleScanError = iBleScanError;
    }

    public boolean isReady() {

        // The Wi-Fi flags, manual connect, mobile data and the scan error never block readiness,
        // and an enabled BLE adapter is only demanded when it is required. For example, null
        // permissions, BLE not required and off, and a supported version give true, while an empty
        // permissions array gives false.
        return (missingPermissions == null) && (!bleAdapterRequired || bleAdapterEnabled) && androidVersionSupported;
    }

    public String[] getMissingPermissions() {
        return missingPermissions;
    }

    public boolean isBleAdapterRequired() { return bleAdapterRequired; }

    public boolean isBleAdapterEnabled() {
        return bleAdapterEnabled;
    }

    public boolean isWifiAdapterRequired() { return wifiAdapterRequired; }

    public boolean isWifiAdapterEnabled() { return wifiAdapterEnabled; }

    public boolean isAndroidVersionSupported() {
        return androidVersionSupported;
    }

    public boolean requiresManualWifiConnect() {

        return manualWifiConnectRequired;
    }

    public boolean isMobileDataConnected() {

        return mobileDataConnected;
    }

    public DevMgrSystemState getCopy() {
        // Passes the same missingPermissions array, so the copy shares it; every other field is a
        // primitive or an Integer.
        return new DevMgrSystemState(bleAdapterRequired, wifiAdapterRequired, bleAdapterEnabled, wifiAdapterEnabled, androidVersionSupported, missingPermissions, manualWifiConnectRequired, mobileDataConnected, iBleScanError);
    }

    public Integer getBleScanError() {
        return iBleScanError;
    }
}
