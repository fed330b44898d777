/*
 * The broadest capability set shown. It turns on every module configuration and diagnostic screen,
 * both RS232 ports, CAN 2, both AirSave options, reboot, temperature calibration, EIPL diagnostic
 * pictures and GPS odometer sync. The text, comment and temperature limits come from the GwPro
 * constants. FMS and TCO diagnostics are not overridden, so they stay false from the base.
 * Installation, OBU exchange, diagnostics, configuration, OBU info and the email limit are also
 * inherited from the base.
 */
package eu.ralvara.common.helper;

import eu.ralvara.common.model.gwproconfig.InstallConfig;
import eu.ralvara.common.model.gwproconfig.TPMSConfig;
import eu.ralvara.common.model.gwproconfig.TempRecorderConfig;

/**
 * Implementation for OBUs which are able to handle capabilities module information (e.g. GwPro).
 */
public class OBUCapabilitiesGwPro extends OBUCapabilitiesBase {

    @Override
    public int getInstallConfigMaxLongText() {
        return InstallConfig.MAX_LEN_LONG_TEXT_GWPRO;
    }

    @Override
    public int getCommentMaxLength() {
        // The comment limit reuses the long-text constant, so comments and long texts share one
        // maximum on GwPro.
        return InstallConfig.MAX_LEN_LONG_TEXT_GWPRO;
    }

    @Override
    public int getInstallConfigMaxShortText() {
        return InstallConfig.MAX_LEN_SHORT_TEXT_GWPRO;
    }

    @Override
    public boolean supportsCan2Config() {
        return true;
    }

    @Override
    public boolean supportsTruckIdConfig() {
        return true;
    }

    @Override
    public boolean supportsTempRecConfig() {
        return true;
    }

    @Override
    public boolean supportsInOutConfig() {
        return true;
    }

    @Override
    public boolean supportsAirSave() {
        return true;
    }

    @Override
    public boolean supportsAirSave2() {
        return true;
    }


    @Override
    public boolean supportsEbsConfig() {
        return true;
    }

    @Override
    public boolean supportsRs232_1Config() {
        return true;
    }

    @Override
    public boolean supportsRs232_2Config() {
        return true;
    }

    @Override
    public boolean supportsTpmsConfig() {
        return true;
    }

    @Override
    public boolean supportsInstallConfig() {
        return true;
    }


    @Override
    public boolean supportsObuDiag() {
        return true;
    }

    @Override
    public boolean supportsTruckIdDiag() {
        return true;
    }

    @Override
    public boolean supportsTempRecDiag() {
        return true;
    }

    @Override
    public boolean supportsInOutDiag() {
        return true;
    }

    @Override
    public boolean supportsEbsDiag() {
        return true;
    }

    @Override
    public boolean supportsRs232_1Diag() {
        return true;
    }

    @Override
    public boolean supportsRs232_2Diag() {
        return true;
    }

    /**
     * CAN 2 diagnostics are turned on only here among the classes shown.
     */
    @Override
    public boolean supportsCan2Diag() { return true; }

    @Override
    public boolean supportsTpmsDiag() {
        return true;
    }

    @Override
    public boolean supportsTpmsStandaloneDiag() { return true; }

    @Override
    public boolean supportsTpmsStandaloneConfig() { return true; }

    @Override
    public boolean supportsEiplDiagPics() { return true; }

    @Override
    public boolean supportsGpsOdometerSync() { return true; }


    /**
     * Reboot is allowed only on GwPro. The base and GwBasic both return false.
     */
    @Override
    public boolean supportsReboot() {
        return true;
    }

    @Override
    public boolean supportsTempRecCalibration() { return true; }


    @Override
    public int getTempRecConfigMaxNumTemps() {
        // Uses the GwPro temperature-entry limit instead of the GwBasic one.
        return TempRecorderConfig.MAX_NUM_TEMPS_GW_PRO;
    }

    /**
     * Doubles the base limit for IDEM_TPMS, LID and LID_OR_IDEM_TPMS to 12 axles, for example
     * LID_OR_IDEM_TPMS gives 12 instead of 6. EBS_PROVIDED (5), EBS_PROVIDED_R141 (15) and the 0
     * fallback are the same as in the base.
     */
    @Override
    public int getMaxNumTpmsAxles(TPMSConfig.tpmsType tpmsType) {
        if (tpmsType == TPMSConfig.tpmsType.IDEM_TPMS ||
                tpmsType == TPMSConfig.tpmsType.LID ||
                tpmsType == TPMSConfig.tpmsType.LID_OR_IDEM_TPMS) {
            return 12;
        } else if (tpmsType == TPMSConfig.tpmsType.EBS_PROVIDED) {
            return 5;
        } else if (tpmsType == TPMSConfig.tpmsType.EBS_PROVIDED_R141) {
            return 15;
        }
        return 0;
    }
}
