/*
 * Conservative defaults for an OBU. Every module configuration and diagnostic screen is off, and
 * reboot and temperature calibration are off. Installation, OBU exchange, diagnostics,
 * configuration, OBU info and AirSave2 are on. Every limit is 0 except the email length and the
 * TPMS axle counts. Subclasses override only the answers that differ from these.
 */
package eu.ralvara.common.helper;

import eu.ralvara.common.model.gwproconfig.InstallConfig;
import eu.ralvara.common.model.gwproconfig.TPMSConfig;

/*
    Implementation for base case
 */
public class OBUCapabilitiesBase implements IOBUCapabilities {
    @Override
    public boolean supportsTruckIdConfig() { return false; }

    @Override
    public boolean supportsTempRecConfig() {
        return false;
    }

    @Override
    public int getTempRecConfigMaxNumTemps() {
        return 0;
    }

    @Override
    public boolean supportsInOutConfig() {
        return false;
    }

    @Override
    public boolean supportsEbsConfig() {
        return false;
    }

    @Override
    public boolean supportsRs232_1Config() {
        return false;
    }

    @Override
    public boolean supportsRs232_2Config() {
        return false;
    }

    @Override
    public boolean supportsTpmsConfig() {
        return false;
    }

    @Override
    public boolean supportsCan2Config() {
        return false;
    }

    @Override
    public boolean supportsInstallConfig() {
        return false;
    }

    @Override
    public int getInstallConfigMaxShortText() {
        return 0;
    }

    @Override
    public int getInstallConfigMaxLongText() {
        return 0;
    }

    @Override
    public int getEmailMaxLength() {
        // Email length is the one non-zero text limit here, and no subclass shown overrides it, so
        // every device kind uses this value.
        return InstallConfig.MAX_LEN_EMAIL;
    }

    @Override
    public int getCommentMaxLength() {
        return 0;
    }

    /**
     * This is the general installation function. It is separate from supportsInstallConfig, which
     * stays false here.
     */
    @Override
    public boolean supportsInstallation() {
        return true;
    }

    @Override
    public boolean supportsObuExchange() {
        return true;
    }

    @Override
    public boolean supportsDiagnostics() {
        return true;
    }

    @Override
    public boolean supportsObuDiag() {
        return false;
    }

    @Override
    public boolean supportsTruckIdDiag() {
        return false;
    }

    @Override
    public boolean supportsTempRecDiag() {
        return false;
    }

    @Override
    public boolean supportsInOutDiag() {
        return false;
    }

    @Override
    public boolean supportsEbsDiag() {
        return false;
    }

    @Override
    public boolean supportsRs232_1Diag() {
        return false;
    }

    @Override
    public boolean supportsRs232_2Diag() {
        return false;
    }

    @Override
    public boolean supportsCan2Diag() {
        return false;
    }

    @Override
    public boolean supportsFmsDiag() {
        return false;
    }

    @Override
    public boolean supportsTcoDiag() {
        return false;
    }

    @Override
    public boolean supportsEiplDiagPics() {
        return false;
    }

    @Override
    public boolean supportsGpsOdometerSync() {
        return false;
    }


    @Override
    public boolean supportsAirSave() {
        return false;
    }

    @Override
    public boolean supportsAirSave2() {
        // AirSave2 is on by default, unlike AirSave. GwBasic keeps this value, and its Part1
        // variant turns it off.
        return true;
    }

    @Override
    public boolean supportsTpmsDiag() {
        return false;
    }

    @Override
    public boolean supportsTpmsStandaloneDiag() { return false; }

    @Override
    public boolean supportsTpmsStandaloneConfig() { return false; }

    @Override
    public boolean supportsConfiguration() {
        return true;
    }

    @Override
    public boolean supportsReboot() {
        return false; // not supported!
    }

    @Override
    public boolean supportsObuInfo() { return true; }

    @Override
    public boolean supportsTempRecCalibration() { return false; }

    /**
     * IDEM_TPMS, LID and LID_OR_IDEM_TPMS allow 6 axles, EBS_PROVIDED allows 5 and
     * EBS_PROVIDED_R141 allows 15. Any other type, including null, gives 0 because the comparisons
     * use == and never dereference the value. Example: LID gives 6.
     */
    @Override
    public int getMaxNumTpmsAxles(TPMSConfig.tpmsType tpmsType) {
        if (tpmsType == TPMSConfig.tpmsType.IDEM_TPMS ||
                tpmsType == TPMSConfig.tpmsType.LID ||
                tpmsType == TPMSConfig.tpmsType.LID_OR_IDEM_TPMS) {
            return 6;
        } else if (tpmsType == TPMSConfig.tpmsType.EBS_PROVIDED) {
            return 5;
        } else if (tpmsType == TPMSConfig.tpmsType.EBS_PROVIDED_R141) {
            return 15;
        }
        return 0;
    }

}
