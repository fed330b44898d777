/*
 * Snapshot of the device's Wi-Fi readiness, fixed at construction: missing permissions, adapter
 * state, platform version support and whether a manual connect is needed.
 */
package eu.ralvara.common.model;

import java.io.Serializable;

public class WifiSystemState implements Serializable
{
    private String[] missingPermissions;
    private boolean wifiAdapterEnabled;
    private boolean androidVersionSupported;
    private boolean manualWifiConnectRequired;

    public WifiSystemState(boolean wifiAdapterEnabled, boolean androidVersionSupported, String[] missingPermissions, boolean manualWifiConnectRequired)
    {
        this.missingPermissions = missingPermissions;
        this.wifiAdapterEnabled = wifiAdapterEnabled;
        this.androidVersionSupported = androidVersionSupported;
        this.manualWifiConnectRequired = manualWifiConnectRequired;
    }

    public boolean isReady()
    {
        // Only a null permissions array counts as nothing missing, so an empty array makes this
        // false. The manual-connect flag has no effect on readiness.
        return (missingPermissions == null) && wifiAdapterEnabled && androidVersionSupported;
    }

    public String[] getMissingPermissions()
    {
        return missingPermissions;
    }

    public boolean isWifiAdapterEnabled()
    {
        return wifiAdapterEnabled;
    }

    public boolean isAndroidVersionSupported()
    {
        return androidVersionSupported;
    }

    public boolean requiresManualWifiConnect()
    {
        return manualWifiConnectRequired;
    }


}
