/*
 * Describes an app update for an OBU, targeted either by OBU type or by device IMEI depending on
 * which constructor is used, together with its payload. setData accepts only a payload of exactly
 * the declared size. isReady gates getUpdateInfoString, which produces a semicolon-separated
 * header.
 */
package eu.ralvara.common.model;

import java.io.Serializable;

public class ObuUpdate implements Serializable {

  public enum UpdateType {
    UNKOWN, APP
  }

  private OBU.OBUType obuType = OBU.OBUType.UNKOWN;
  private String imei = null;
  private UpdateType updateType;
  private String version;
  private Integer secureVersion = null;
  private int size;
  private Boolean isTwoStepUpdate = null;
  private byte[] data = null;

  public ObuUpdate(OBU.OBUType obuType, UpdateType updateType, String version, int size) {
    this.obuType = obuType;
    this.updateType = updateType;
    this.version = version;
    this.size = size;
  }

  public ObuUpdate(String imei, UpdateType updateType, String version, int size) {
    this.imei = imei;
    this.updateType = updateType;
    this.version = version;
    this.size = size;
  }

  public void setSecureVersion(Integer secureVersion) {
    this.secureVersion = secureVersion;
  }

  public void setData(byte[] data) {
    // A length mismatch discards any earlier payload, which makes isReady false; a null array
    // throws NullPointerException.
    if (data.length == this.size) {
      this.data = data;
    } else {
      this.data = null;
    }
  }

  /**
   * A null imei skips the device check, so updates built by type pass; a non-null imei must equal
   * the stored one.
   */
  public boolean isReady(String imei) {
    if (this.updateType == UpdateType.APP && this.size > 0 && this.version != null
        && !this.version.isEmpty() && data != null && (imei == null || imei.equals(this.imei))) {
      return true;

    } else {
      return false;
    }
  }

  public String getUpdateInfoString() {
    String updateInfo = null;
    if (this.isReady(null)) {
      int versionSize = this.size;
      Integer secV = this.secureVersion;
      // For example, size 2048 with secure version 3 gives "app;force;2048;3"; without a secure
      // version the last field is left out.
      updateInfo = "app" + ";" + "force" + ";" + versionSize + (secV != null ? ";" + secV : "");
    }
    return updateInfo;
  }

  public OBU.OBUType getType() {
    return obuType;
  }

  public String getImei() {
    return imei;
  }

  public UpdateType getUpdateType() {
    return updateType;
  }

  public String getVersion() {
    return version;
  }

  public Integer getSecureVersion() {
    return secureVersion;
  }

  public int getSize() {
    return size;
  }

  public byte[] getData() {
    return data;
  }

  public void setIsTwoStepUpdate(Boolean bTwo) {
    this.isTwoStepUpdate = bTwo;
  }

  public Boolean isTwoStepUpdate() {
    return this.isTwoStepUpdate;
  }
}
