/*
 * Holds one fleet device that is reached by BLE address, Wi-Fi SSID or TCC device id, together
 * with the scan data (asset name, licence plate, serial number) that lets a user recognise it. The
 * two constructors set up either the BLE/Wi-Fi form or the TCC form, and getCopy picks between
 * them by whether tccDeviceId is set. The connection flags are read through devConnType by
 * isConnectedByType, and hasDeviceId and hasScanData decide which label getBestId4Ui shows.
 * isSameDevice, isMatchingDevice and mergeInfo let a caller pair a BLE record with a Wi-Fi record
 * of the same unit and fold one into the other.
 */
package eu.ralvara.common.model;

import java.io.Serializable;

public class FleetDev implements Serializable {

    private String deviceName = null;
    private String address = null;
    private String ssid = null;
    private String assetName = null;
    private String licplate = null;
    private String serialno = null;
    private OBU obu = null;
    /**
     * Null means no signal strength has been recorded, as distinct from a real reading.
     */
    private Integer bleRssi = null;
    /**
     * Stays 0 until setUpdatedTS or mergeInfo sets it; mergeInfo only ever moves it forward.
     */
    private long timestamp = 0;
    private boolean connected = false;
    private boolean wifiConnected = false;

    private boolean bleFound = false;
    /**
     * These Boolean fields are three-state: null means not yet known, and getCopy and mergeInfo
     * pass null through unchanged.
     */
    private Boolean wifiEnabled = null;
    private Boolean wifiRequired = null;
    private boolean wifiFound = false;
    private Boolean missingBleFeaturesDetected = null;
    private BleFeatureSet.BleFeatureSetId bleFeatureSetId = null;

    /**
     * Only the TCC constructor sets this true; it drives isTccConnectedDevice and the TCC branch
     * of isSameDevice.
     */
    private boolean tccDataRequired;
    private boolean tccDataConnected = false;
    private String tccDeviceId = null;
    private DevConnType devConnType = null;
    private ble_error_code ble_error = null;
    private tcc_device_error_code tccDeviceError = null;

    /**
     * BLE/Wi-Fi form: devConnType stays null until setBleConnInfo is called. A null obu_type
     * becomes UNKOWN, so obu is never null right after construction.
     */
    public FleetDev(String deviceName, String address, String ssid, String assetName, String licplate, String serialno, OBU.OBUType obu_type) {
        this.deviceName = deviceName;
        this.address = address;
        this.ssid = ssid;
        this.assetName = assetName;
        this.licplate = licplate;
        this.serialno = serialno;
        if (obu_type != null)     this.obu = new OBU(obu_type);
        else                      this.obu = new OBU(OBU.OBUType.UNKOWN);
        this.tccDeviceId = null;
        this.tccDataRequired = false;
        this.tccDataConnected = false;
        this.tccDeviceError = null;
    }

    /**
     * TCC form: devConnType is fixed to TCC here, and the BLE and Wi-Fi identifiers are cleared so
     * hasDeviceId can only succeed through tccDeviceId.
     */
    public FleetDev(String tccDeviceId, String assetName, String licplate, String serialno, OBU.OBUType obu_type) {
        this.tccDeviceId = tccDeviceId;
        this.tccDataRequired = true;
        this.devConnType = DevConnType.DEV_CONN_TYPE_TCC;
        this.assetName = assetName;
        this.licplate = licplate;
        this.serialno = serialno;
        if (obu_type != null)     this.obu = new OBU(obu_type);
        else                      this.obu = new OBU(OBU.OBUType.UNKOWN);
        this.deviceName = null;
        this.address = null;
        this.ssid = null;
    }
    /**
     * A set tccDeviceId routes to the TCC constructor, and then only the TCC connection state and
     * error are carried over. RSSI, timestamp and the BLE and Wi-Fi flags are copied only in the
     * other branch.
     */
    public FleetDev getCopy() {
        if (tccDeviceId != null) {
            FleetDev copy = new FleetDev(tccDeviceId, assetName, licplate, serialno, (obu != null) ? obu.getType() : null);
            copy.setTccConnInfo(tccDataConnected, tccDeviceError);
            return copy;
        }
        FleetDev copy = new FleetDev(deviceName, address, ssid, assetName, licplate, serialno, (obu != null) ? obu.getType() : null);
        copy.setBleConnInfo(devConnType, bleFeatureSetId);
        copy.setConnectedState(connected);
        copy.setBleFound(bleFound);
        copy.setWifiEnabled(wifiEnabled);
        copy.setWifiRequired(wifiRequired);
        copy.setWifiFound(wifiFound);
        copy.setWifiConnectedState(wifiConnected);
        copy.setBleRssi(bleRssi);
        copy.setUpdatedTS(timestamp);
        copy.setBleErrorCode(ble_error);
        // Boxes a fresh Boolean from the unboxed value while keeping null as null.
        copy.setMissingBleFeaturesDetected(missingBleFeaturesDetected != null ? Boolean.valueOf(missingBleFeaturesDetected) : null);
        return copy;
    }

    public void setTccConnInfo(boolean tccDataConnected, tcc_device_error_code tccDeviceError) {
        this.tccDataConnected = tccDataConnected;
        this.tccDeviceError = tccDeviceError;
    }
    public boolean isTccConnectedDevice() {
        return tccDataRequired;
    }
    public boolean isConnectedByTcc() {
        return tccDataConnected;
    }
    public tcc_device_error_code getTccDeviceError() {
        return tccDeviceError;
    }
    public ble_error_code getBleErrorCode() {
        return ble_error;
    }
    public String getTccDeviceId() {
        return tccDeviceId;
    }
    /**
     * Maps a raw BLE status byte: 0 gives OK, 2 SERVICE_NOT_ENABLED, 3 PIN_MISSING and 4
     * PIN_WRONG. Every other value, 1 included, gives UNKONW_ERROR.
     */
    public void updateBleErrorCode(byte bleError) {
        if (bleError == 0) {
            ble_error = ble_error_code.OK;
        } else if (bleError == 2) {
            ble_error = ble_error_code.SERVICE_NOT_ENABLED;
        } else if (bleError == 3) {
            ble_error = ble_error_code.PIN_MISSING;
        } else if (bleError == 4) {
            ble_error = ble_error_code.PIN_WRONG;
        } else {
            ble_error = ble_error_code.UNKONW_ERROR;
        }
    }
    /**
     * Sets the enum directly without going through the byte mapping; getCopy uses it to carry the
     * code over.
     */
    protected void setBleErrorCode(ble_error_code bleError) {
        ble_error = bleError;
    }
    public void setMissingBleFeaturesDetected(Boolean missingBleFeature) {
        this.missingBleFeaturesDetected = missingBleFeature;
    }
    public Boolean isMissingBleFeaturesDetected() {
        return missingBleFeaturesDetected;
    }
    /**
     * Needs both an identifier (see hasDeviceId) and at least one non-empty scan field. A record
     * with only a licence plate and no address, SSID or TCC id returns false.
     */
    public boolean hasScanData() {
        if (hasDeviceId()) {
            if ((assetName != null && assetName.length() > 0) ||
                    (licplate != null && licplate.length() > 0) ||
                    (serialno != null && serialno.length() > 0)) {
                return true;
            }
        }
        return false;
    }
    public boolean hasDeviceId() {
        if (((address != null) && (address.length() > 0)) ||
                ((ssid != null) && (ssid.length() > 0)) ||
                ((tccDeviceId != null) && (tccDeviceId.length() > 0))) {
            return true;
        }
        return false;
    }
    public String getBestId4Ui() {
        return getBestId4Ui(false);
    }
    /**
     * When scan data exists, it prefers licence plate, then asset name, then serial number. For
     * example, a licence plate of "" and an asset name of "A1" give "A1". With no scan data, it
     * falls back to getBestDeviceId unless scanDataOnly is true, in which case it returns null.
     */
    public String getBestId4Ui(boolean scanDataOnly) {
        if (hasScanData()) {
            if (licplate != null && licplate.length() > 0) {
                return licplate;
            }
            if (assetName != null && assetName.length() > 0) {
                return assetName;
            }
            if (serialno != null && serialno.length() > 0) {
                return serialno;
            }
        } else if (!scanDataOnly) {
            if (hasDeviceId()) {
                return getBestDeviceId();
            }
        }
        return null;
    }
    /**
     * Checks fields in the order deviceName, ssid, address, tccDeviceId and skips null or empty
     * ones. It returns null only when all four are empty.
     */
    public String getBestDeviceId() {
        if (deviceName != null && deviceName.length() > 0) {
            return deviceName;
        }
        if (ssid != null && ssid.length() > 0) {
            return ssid;
        }
        if (address != null && address.length() > 0) {
            return address;
        }
        if (tccDeviceId != null && tccDeviceId.length() > 0) {
            return tccDeviceId;
        }
        return null;
    }
    @Override
    public String toString() {
        // Builds a compact debug line in which each empty field shows as "-". For example, a
        // device with only an address looks like "name( <type> w:- a:AA n:- l:- s:- t:- f:- )". A
        // null deviceName prints as "null".
        String txt = deviceName + "(";
        if (obu != null) {
            txt += " " + obu.getType().toString();
        }
        if (ssid != null && ssid.length() > 0) {
            txt += " w:" + ssid;
        } else {
            txt += " w:-";
        }
        if (address != null && address.length() > 0) {
            txt += " a:" + address;
        } else {
            txt += " a:-";
        }
        if (assetName != null && assetName.length() > 0) {
            txt += " n:" + assetName;
        } else {
            txt += " n:-";
        }
        if (licplate != null && licplate.length() > 0) {
            txt += " l:" + licplate;
        } else {
            txt += " l:-";
        }
        if (serialno != null && serialno.length() > 0) {
            txt += " s:" + serialno;
        } else {
            txt += " s:-";
        }
        if (devConnType != null) {
            txt += " t:" + devConnType.toString();
        } else {
            txt += " t:-";
        }
        if (bleFeatureSetId != null) {
            txt += " f:" + bleFeatureSetId.toString();
        } else {
            txt += " f:-";
        }
        txt += " )";
        return txt;
    }

    public void setConnectedState(boolean connected) {
        this.connected = connected;
    }

    public boolean isConnected() {
        return connected;
    }

    public DevConnType getDevConnType() {
        return devConnType;
    }

    /**
     * Only the flag belonging to the current devConnType counts. A BLE-typed device with
     * wifiConnected true still reports false, and a null devConnType always gives false.
     */
    public boolean isConnectedByType() {
        return  (devConnType == DevConnType.DEV_CONN_TYPE_BLE && connected) ||
                (devConnType == DevConnType.DEV_CONN_TYPE_WIFI && wifiConnected) ||
                (devConnType == DevConnType.DEV_CONN_TYPE_TCC && tccDataConnected);
    }

    /**
     * True only for a TCC-typed device whose lookup came back ID_NOT_FOUND; any other error code,
     * or no error code, gives false.
     */
    public boolean isUnknownTccDevice() {
        return ((devConnType == DevConnType.DEV_CONN_TYPE_TCC) &&
                (tccDeviceError == tcc_device_error_code.ID_NOT_FOUND));
    }

    public BleFeatureSet.BleFeatureSetId getBleFeatureSetId() {
        return bleFeatureSetId;
    }

    public void setBleConnInfo(DevConnType devConnType, BleFeatureSet.BleFeatureSetId bleFeatureSetId) {
        this.devConnType = devConnType;
        this.bleFeatureSetId = bleFeatureSetId;
    }

    public boolean isBleFound() {
        return bleFound;
    }

    public void setBleFound(boolean bleFound) {
        this.bleFound = bleFound;
    }

    public void setBleRssi(Integer bleRssi) {
        this.bleRssi = bleRssi;
    }

    public Integer getBleRssi() { return bleRssi; }

    public void setUpdatedTS(long timestamp) {
        this.timestamp = timestamp;
    }

    public long getUpdatedTS() {
        return timestamp;
    }

    public Boolean isWifiEnabled() {
        return wifiEnabled;
    }

    public void setWifiEnabled(Boolean wifiEnabled) {
        this.wifiEnabled = wifiEnabled;
    }

    public Boolean isWifiRequired() {
        return wifiRequired;
    }

    public void setWifiRequired(Boolean wifiRequired) {
        this.wifiRequired = wifiRequired;
    }

    public boolean isWifiFound() {
        return wifiFound;
    }

    public void setWifiFound(boolean wifiFound) {
        this.wifiFound = wifiFound;
    }

    public void setWifiConnectedState(boolean wifiConnected) {
        this.wifiConnected = wifiConnected;
    }

    public boolean isWifiConnected() {
        return wifiConnected;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public void setAssetName(String assetName) {
        this.assetName = assetName;
    }

    public void setLicplate(String licplate) {
        this.licplate = licplate;
    }

    public void setSerialno(String serialno) {
        this.serialno = serialno;
    }

    public String getDeviceName() {
        return deviceName;
    }
    /**
     * TCC devices have no deviceName, so their TCC id takes its place.
     */
    public String getDeviceNameByType() {
        if (devConnType == DevConnType.DEV_CONN_TYPE_TCC) {
            return tccDeviceId;
        }
        return deviceName;
    }

    public String getSsid() {
        return ssid;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public String getAddress() {
        return address;
    }

    public String getAssetName() {
    	return assetName;
    }

    public String getLicplate() {
    	return licplate;
    }

    public String getSerialno() {
    	return serialno;
    }

    public OBU getObu() {
        return obu;
    }

    /**
     * Returns null only when obu is null. The constructors always set obu, but that case is still
     * handled here.
     */
    public OBU.OBUType getObuType() {
        OBU.OBUType obu_type = null;
        if (obu != null) {
            return obu.getType();
        }
        return obu_type;
    }

    /**
     * Each channel counts only if this record has found it: the address is compared only when
     * bleFound is set, and the SSID only when wifiFound is set. Only this side's flags are
     * checked, so a.isSameDevice(b) can be true while b.isSameDevice(a) is false.
     */
    public boolean isSameDevice(FleetDev other) {
        if (other != null) {
            if (bleFound &&
                (address != null) && (address.length() > 0) &&
                (address.equals(other.getAddress()))) {
                return true;
            }
            if (wifiFound &&
                (ssid != null) && (ssid.length() > 0) &&
                (ssid.equals(other.getSsid()))) {
                return true;
            }
            if (tccDataRequired &&
                (tccDeviceId != null) && (tccDeviceId.length() > 0) &&
                (tccDeviceId.equals(other.getTccDeviceId()))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Cross-compares this record's deviceName and SSID against the other's deviceName and SSID, so
     * a BLE name of "X" matches a Wi-Fi record whose SSID is "X". Address and TCC id are not
     * considered.
     */
    public boolean isMatchingDevice(FleetDev other) {
        if (other != null) {
            if (((deviceName != null) && (deviceName.length() > 0)) &&
                    (deviceName.equals(other.getSsid()) || deviceName.equals(other.getDeviceName()))) {
                return true;
            }
            if (((ssid != null) && (ssid.length() > 0)) &&
                    (ssid.equals(other.getDeviceName()) || ssid.equals(other.getSsid()))) {
                return true;
            }
        }
        return false;
    }

    /**
     * A case-insensitive substring search over device name, asset name, licence plate and serial
     * number; SSID and address are not searched. A null device never matches, and a null or empty
     * filter matches every non-null device.
     */
    public static boolean matchesUserInputFilter(FleetDev dev, String filter) {
        if (dev == null) {
            return false;
        }
        if (filter == null || filter.isEmpty()) {
            return true;
        }
        String f = filter.toLowerCase();
        if ((dev.getDeviceName() != null && dev.getDeviceName().toLowerCase().contains(f)) ||
            (dev.getAssetName() != null && dev.getAssetName().toLowerCase().contains(f)) ||
            (dev.getLicplate() != null  && dev.getLicplate().toLowerCase().contains(f)) ||
            (dev.getSerialno() != null  && dev.getSerialno().toLowerCase().contains(f))) {
            return true;
        }
        return false;
    }

    /**
     * Which side fills in depends on this record. One with an address takes the other's Wi-Fi
     * state. One with only an SSID takes the other's BLE state and scan data. One with neither
     * takes only the newer timestamp.
     */
    public void mergeInfo(FleetDev toBeMerged) {
        if (toBeMerged != null) {
            if (address != null && address.length() > 0) {
                // Copied as-is, so a null SSID in toBeMerged clears this record's SSID.
                ssid = toBeMerged.getSsid();
                wifiFound = toBeMerged.isWifiFound();
                wifiConnected = toBeMerged.isWifiConnected();
                wifiEnabled = toBeMerged.isWifiEnabled();
                // Only here is existing data kept: the serial number is taken only when this
                // record has none.
                if ((serialno == null) || (serialno.length() == 0)) {
                    serialno = toBeMerged.getSerialno();
                }
            } else if (ssid != null && ssid.length() > 0) {
                address = toBeMerged.getAddress();
                devConnType = toBeMerged.getDevConnType();
                bleFeatureSetId = toBeMerged.getBleFeatureSetId();
                bleFound = toBeMerged.isBleFound();
                connected = toBeMerged.isConnected();
                wifiEnabled = toBeMerged.isWifiEnabled();
                wifiRequired = toBeMerged.isWifiRequired();
                // The scan fields are overwritten even when toBeMerged's values are null or empty.
                assetName = toBeMerged.getAssetName();
                licplate = toBeMerged.getLicplate();
                serialno = toBeMerged.getSerialno();
                bleRssi = toBeMerged.getBleRssi();
                ble_error = toBeMerged.getBleErrorCode();
                missingBleFeaturesDetected = toBeMerged.isMissingBleFeaturesDetected();
            }
            // Keeps the later of the two timestamps. For example, with 100 here and 250 in
            // toBeMerged the result is 250, while 90 in toBeMerged leaves 100.
            if (toBeMerged.getUpdatedTS() > timestamp) {
                timestamp = toBeMerged.getUpdatedTS();
            }
        }
    }

    /**
     * updateBleErrorCode produces only OK, SERVICE_NOT_ENABLED, PIN_MISSING, PIN_WRONG and
     * UNKONW_ERROR; the remaining values can be set only through setBleErrorCode.
     */
    public static enum ble_error_code {
        OK,
        UNKONW_ERROR,
        SERVICE_NOT_ENABLED,
        PIN_MISSING,
        PIN_WRONG,
        NOT_CONNECTED,
        BLE_NOT_AVAILABLE
    }

    /**
     * ID_NOT_FOUND is the value that isUnknownTccDevice checks for; setTccConnInfo accepts any
     * value, including null.
     */
    public static enum tcc_device_error_code {
        NONE,
        REQUESTED,
        OK,
        ID_NOT_FOUND,
        NOT_ALLOWED,
        AUTH_NOT_READY,
        AUTH_MISSING,
        AUTH_ERROR,
        ERROR
    }
}
