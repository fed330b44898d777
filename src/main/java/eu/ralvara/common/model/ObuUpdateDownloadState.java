/*
 * Holds the firmware update and download status of one connected OBU, such as its connection
 * details, its firmware versions, the versions offered by the server and the current download
 * step. Only the GW_BASIC type has storage here: setters taking an OBU type ignore every other
 * type, and getters return null for it, except getDownloadState, which returns NOT_SUPPORTED. The
 * download state is derived again from the update version whenever init or setUpdateVersion runs,
 * so a download state set earlier is replaced. getCopy rebuilds an instance through the
 * constructor and then replays the setters in an order that keeps the stored download state.
 */
package eu.ralvara.common.model;

import java.io.Serializable;

public class ObuUpdateDownloadState implements Serializable {

    public enum DataReqType { UNDEFINED, DOWNLOAD_STATE }

    public enum State { UNKNOWN, NOT_SUPPORTED, NO_FIRMWARE_READY,
                                    OLD_VERSION_READY, FIRMWARE_READY, DISCONNECT_REQUIRED,
                                    LOGIN_REQUIRED, LOGIN_OK,
                        LOGIN_REQUIRED_FAILED_CREDENTIALS, LOGIN_REQUIRED_FAILED_2FA, LOGIN_REQUIRED_FAILED_CONNECTION, LOGIN_REQUIRED_FAILED_PERMISSION, LOGIN_REQUIRED_FAILED_ROOTUSER,
                                    CHECKING_SERVER, DOWNLOAD_READY, NO_DOWNLOAD_AVAILABLE,
                        DOWNLOADING, DOWNLOADED, DOWNLOAD_FAILED,ERROR_IMEI_NOT_FOUND,ERROR_SERVER_INTERNAL,ERROR_NOT_ACCEPTABLE,
                                    R141SWIN_NOT_ON_SERVER, R141SWIN_NO_MATCH, ALREADY_UPDATED
                        }
    /**
     * Every DownloadCmd constant name begins with this prefix, so a command name can be recognised
     * as a download command by checking its start.
     */
    public static final String DOWNLOAD_CMD_PREFIX = "DOWNLOAD_";
    public enum DownloadCmd { DOWNLOAD_CHECK_FOR_UPDATE, DOWNLOAD_FIRMWARE_UPDATE, DOWNLOAD_FIRMWARE_STOP }

    private boolean bIsObuConnected;
    private String curObuHostname ;
    private String imei;
    private DevConnType devConnType;

    private String obuVersion;
    private Integer obuSecureVersion;
    private String r141swin;
    private String updateVersionGwBasic; // firm ware version on server
    private Integer updateSecureVersionGwBasic; // secure version of firmware on server
    private Boolean isTwoStepUpdateGwBasic; // indicates that two step update is needed (necessary if major version must be updated)
    private ObuUpdateState.State updateStateGwBasic;
    private String downloadVersionGwBasic; // latest firm ware version on server (newer than update version)
    private Integer downloadSecureVersionGwBasic; // secure version of firmware on server
    private Boolean bDownloadAvailable;
    private State downloadStateGwBasic;

    private String username;

    /**
     * The constructor nulls the fields first and then delegates to init. As a result, imei, the
     * OBU versions, r141swin and username stay null until their setters are called.
     */
    public ObuUpdateDownloadState(String updateVersionGwBasic, Integer updateSecureVersionGwBasic, Boolean isTwoStepUpdateGwBasic,
                                  boolean bIsObuConnected, String curObuHostname, DevConnType devConnType) {
        this.curObuHostname = null;
        this.imei = null;
        this.obuVersion = null;
        this.obuSecureVersion = null;
        this.r141swin = null;
        this.devConnType = null;
        this.username = null;

        init(updateVersionGwBasic, updateSecureVersionGwBasic, isTwoStepUpdateGwBasic, bIsObuConnected, curObuHostname, devConnType);
    }

    /**
     * Writes for any type other than GW_BASIC are dropped without notice.
     */
    public void updateUpdateState(OBU.OBUType obuType, ObuUpdateState.State newUpdateState) {
        if (obuType == OBU.OBUType.GW_BASIC) {
            this.updateStateGwBasic = newUpdateState;
        }
    }

    public void setDownloadState(OBU.OBUType obuType, State newDownLoadState) {
        if (obuType == OBU.OBUType.GW_BASIC) {
            this.downloadStateGwBasic = newDownLoadState;
        }
    }


    /**
     * Unlike the other per-type getters, an unsupported type yields NOT_SUPPORTED instead of null,
     * so callers can show a state for every type.
     */
    public State getDownloadState(OBU.OBUType obuType) {
        if (obuType == OBU.OBUType.GW_BASIC) {
            return this.downloadStateGwBasic;
        }

        return State.NOT_SUPPORTED;
    }

    /**
     * init resets the connection and update fields and clears the download version. It leaves the
     * download secure version, the availability flag, imei, the OBU versions, username and the
     * update state untouched.
     */
    public void init(String updateVersionGwBasic, Integer updateSecureVersionGwBasic, Boolean isTwoStepUpdateGwBasic, boolean bIsObuConnected,
                     String curObuHostname, DevConnType devConnType) {
        this.bIsObuConnected = bIsObuConnected;
        this.curObuHostname = curObuHostname;
        this.devConnType = devConnType;

        this.updateVersionGwBasic = updateVersionGwBasic;
        this.updateSecureVersionGwBasic = updateSecureVersionGwBasic;
        this.isTwoStepUpdateGwBasic = isTwoStepUpdateGwBasic;

        this.downloadVersionGwBasic = null;
        // A non-empty update version means firmware is ready. For example, "1.4" gives
        // FIRMWARE_READY, while null or "" gives NO_FIRMWARE_READY.
        this.downloadStateGwBasic = (this.updateVersionGwBasic != null && this.updateVersionGwBasic.length() > 0) ? State.FIRMWARE_READY : State.NO_FIRMWARE_READY;
    }

    /**
     * Any current download state, for example DOWNLOADING, is replaced by the FIRMWARE_READY or
     * NO_FIRMWARE_READY value derived below.
     */
    public void setUpdateVersion(OBU.OBUType obuType, String updateVersion, Integer updateSecureVersion, Boolean isTwoStepUpdate) {
        if (obuType == OBU.OBUType.GW_BASIC) {
            this.updateVersionGwBasic = updateVersion;
            this.updateSecureVersionGwBasic = updateSecureVersion;
            this.isTwoStepUpdateGwBasic = isTwoStepUpdate;
            this.downloadStateGwBasic = (this.updateVersionGwBasic != null && this.updateVersionGwBasic.length() > 0) ? State.FIRMWARE_READY : State.NO_FIRMWARE_READY;
        }
    }

    /**
     * The availability flag stored here gates getDownloadVersion. If it is false or null, the
     * version is kept but hidden from that getter.
     */
    public void setDownloadVersion(OBU.OBUType obuType, String downloadVersion, Integer downloadSecureVersion, Boolean bDownloadAvailable) {
        if (obuType == OBU.OBUType.GW_BASIC) {
            this.downloadVersionGwBasic = downloadVersion;
            this.downloadSecureVersionGwBasic = downloadSecureVersion;
            this.bDownloadAvailable = bDownloadAvailable;
        }
    }

    public String getDownloadVersion(OBU.OBUType obuType) {
        if (obuType == OBU.OBUType.GW_BASIC) {
            // The stored version is returned only while bDownloadAvailable is true. A null
            // or false flag yields null.
            if (Boolean.TRUE.equals(bDownloadAvailable)) {
                return this.downloadVersionGwBasic;
            }
            return null;
        }
        return null;
    }

    /**
     * Unlike getDownloadVersion, this value is returned whatever the availability flag says.
     */
    public Integer getDownloadSecureVersion(OBU.OBUType obuType) {
        if (obuType == OBU.OBUType.GW_BASIC) {
            return this.downloadSecureVersionGwBasic;
        }
        return null;
    }

    public String getUpdateVersion(OBU.OBUType obuType) {
        if (obuType == OBU.OBUType.GW_BASIC) {
            return this.updateVersionGwBasic;
        }
        return null;
    }

    public Integer getUpdateSecureVersion(OBU.OBUType obuType) {
        if (obuType == OBU.OBUType.GW_BASIC) {
            return this.updateSecureVersionGwBasic;
        }
        return null;
    }

    public Boolean isTwoStepUpdate(OBU.OBUType obuType) {

        if (obuType == OBU.OBUType.GW_BASIC) {
            return this.isTwoStepUpdateGwBasic;
        }
        return null;
    }


    /**
     * The constructor's init clears the download version and derives a fresh download state. The
     * download fields are therefore set again afterwards, and setDownloadState must come after
     * them to restore this instance's exact state. Field values are passed by reference, not
     * cloned.
     */
    public ObuUpdateDownloadState getCopy() {
        ObuUpdateDownloadState newState = new ObuUpdateDownloadState(updateVersionGwBasic, updateSecureVersionGwBasic, isTwoStepUpdateGwBasic,
                                                    bIsObuConnected, curObuHostname, devConnType);

        newState.setImei(imei);
        newState.setObuVersions(obuVersion, obuSecureVersion, r141swin);
        newState.setDownloadVersion(OBU.OBUType.GW_BASIC, downloadVersionGwBasic, downloadSecureVersionGwBasic, bDownloadAvailable);
        newState.setUsername(username);

        newState.setDownloadState(OBU.OBUType.GW_BASIC, this.downloadStateGwBasic);
        newState.updateUpdateState(OBU.OBUType.GW_BASIC, this.updateStateGwBasic);

        return newState;
    }


    public boolean isbIsObuConnected() {
        return bIsObuConnected;
    }

    public String getCurObuHostname() {
        return curObuHostname;
    }

    public String getImei() {
        return imei;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public DevConnType getDevConnType() {
        return devConnType;
    }

    /**
     * The connection flag, hostname and connection type are always replaced together, so a null
     * hostname or type passed here clears the stored one.
     */
    public void setbIsObuConnected(boolean bIsObuConnected, String curObuHostname, DevConnType devConnType) {
        this.bIsObuConnected = bIsObuConnected;
        this.curObuHostname = curObuHostname;
        this.devConnType = devConnType;
    }


    public void setObuVersions(String obuVersion, Integer obuSecureVersion, String r141swin) {
        this.obuVersion = obuVersion;
        this.obuSecureVersion = obuSecureVersion;
        this.r141swin = r141swin;
    }

    public String getObuVersion() {
        return obuVersion;
    }

    public Integer getObuSecureVersion() {
        return obuSecureVersion;
    }

    public String getR141SWIN() { return r141swin; }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    /**
     * This returns null for GW_BASIC too until updateUpdateState has been called, because neither
     * the constructor nor init sets this field.
     */
    public ObuUpdateState.State getUpdateState(OBU.OBUType obuType) {
        if (obuType == OBU.OBUType.GW_BASIC) {
            return this.updateStateGwBasic;
        }
        return null;
    }

}
