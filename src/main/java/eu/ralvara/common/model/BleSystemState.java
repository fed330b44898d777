/*
 * Immutable snapshot of whether Bluetooth scanning can start: missing permissions, adapter state,
 * platform version support, plus an optional scan error code.
 */
package eu.ralvara.common.model;

import java.io.Serializable;

public class BleSystemState implements Serializable {

    private String[] missingPermissions;

    private boolean adapterEnabled;

    private boolean androidVersionSupported;

    private Integer iBleScanError;


    public BleSystemState(String[] missingPermissions,
                          boolean adapterEnabled, boolean androidVersionSupported, Integer iBleScanError) {

        this.missingPermissions = missingPermissions;
        this.adapterEnabled = adapterEnabled;
        this.androidVersionSupported = androidVersionSupported;
        this.iBleScanError = iBleScanError;
    }

    /**
     * Needs missingPermissions to be null, not just empty, so an empty array still counts as not
     * ready. The scan error is reported separately and plays no part here.
     */
    public boolean isReady() {
        return (missingPermissions == null) && adapterEnabled && androidVersionSupported;
    }

    public String[] getMissingPermissions() {
        return missingPermissions;
    }

    public boolean isAdapterEnabled() {
        return adapterEnabled;
    }

    public boolean isAndroidVersionSupported() {
        return androidVersionSupported;
    }

    public Integer getBleScanError() {
        return iBleScanError;
    }
}
