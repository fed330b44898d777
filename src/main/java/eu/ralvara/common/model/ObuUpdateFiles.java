/*
 * Groups the firmware info file and data file prepared for an update. An instance is built either
 * for an OBU type, which leaves imei null, or for one IMEI, which leaves the type UNKOWN. It
 * counts as ready only once both files have been set.
 */
package eu.ralvara.common.model;

import java.io.File;
import java.io.Serializable;

public class ObuUpdateFiles implements Serializable {

    private OBU.OBUType obuType = OBU.OBUType.UNKOWN;
    private String imei = null;
    private File firmwareInfoFile = null;
    private File firmwareDataFile = null;
    private Boolean isTwoStepUpdate = null;

    public ObuUpdateFiles(OBU.OBUType type) {
        this.obuType = type;
    }

    public ObuUpdateFiles(String imei) {
        this.imei = imei;
    }

    /**
     * The two-step flag is stored with the info file, so replacing the info file always replaces
     * the flag as well.
     */
    public void setFirmwareInfoFile(File infoFile, Boolean isTwoStepUpdate) {
        this.firmwareInfoFile = infoFile;
        this.isTwoStepUpdate = isTwoStepUpdate;
    }

    public void setFirmwareDataFile(File dataFile) {
        this.firmwareDataFile = dataFile;
    }

    public boolean isReady() { return firmwareInfoFile != null && firmwareDataFile != null; }

    public boolean isImeiSpecific() { return this.imei != null && !this.imei.isEmpty(); }

    public OBU.OBUType getType() {return obuType; }

    public String getImei() {
        return imei;
    }

    public Boolean isTwoStepUpdate() {
        return isTwoStepUpdate;
    }

    public File getFirmwareInfoFile() {
        return firmwareInfoFile;
    }

    public File getFirmwareDataFile() {
        return firmwareDataFile;
    }



}
