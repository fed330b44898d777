/*
 * Extends the base defaults for GwBasic devices. It turns on the truck ID, temperature recorder,
 * in/out, EBS, TPMS, standalone TPMS and install configuration screens, along with the OBU, truck
 * ID, temperature recorder, in/out, EBS, TPMS and standalone TPMS diagnostics. RS232, CAN 2,
 * AirSave, reboot and temperature calibration stay off. The text and temperature limits come from
 * the GwBasic constants. Several overrides repeat the base value, so a later change to the base
 * defaults does not change those answers here.
 */
package eu.ralvara.common.helper;

import eu.ralvara.common.model.gwproconfig.InstallConfig;
import eu.ralvara.common.model.gwproconfig.TempRecorderConfig;

/*
    Implementation for GwBasic - base case with some functions added.
*/
public class OBUCapabilitiesGwBasic extends OBUCapabilitiesBase {

    @Override
    public int getInstallConfigMaxLongText() {
        return InstallConfig.MAX_LEN_LONG_TEXT_GWBASIC;
    }

    @Override
    public int getInstallConfigMaxShortText() {
        return InstallConfig.MAX_LEN_SHORT_TEXT_GWBASIC;
    }

    @Override
    public int getCommentMaxLength() {
        // Comments have their own GwBasic limit constant, unlike GwPro, which reuses the long-text
        // limit.
        return InstallConfig.MAX_LEN_COMMENT_BASIC;
    }

    @Override
    public int getTempRecConfigMaxNumTemps() {
        // The GwBasic temperature-entry limit replaces the base value of 0.
        return TempRecorderConfig.MAX_NUM_TEMPS_GW_BASIC;
    }

    @Override
    public boolean supportsAirSave() {
        return false;
    }


    @Override
    public boolean supportsCan2Config() {
        return false;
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
    public boolean supportsEbsConfig() {
        return true;
    }

    @Override
    public boolean supportsRs232_1Config() {
        return false; // not on GwBasic
    }

    @Override
    public boolean supportsRs232_2Config() {
        return false; // not on GwBasic
    }

    /**
     * TPMS configuration is on here, but each firmware part decides it again: Part1 turns it off
     * and Part2 keeps it on.
     */
    @Override
    public boolean supportsTpmsConfig() {
        return true;
    }

    @Override
    public boolean supportsInstallConfig() {
        return true;
    }


    /**
     * This turns on OBU diagnostics. CAN 2, FMS and TCO diagnostics, EIPL pictures and GPS
     * odometer sync stay false through inheritance.
     */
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
        return false; // not on GwBasic
    }

    @Override
    public boolean supportsRs232_2Diag() {
        return false; // not on GwBasic
    }

    @Override
    public boolean supportsTpmsDiag() {
        return true;
    }

    @Override
    public boolean supportsTpmsStandaloneDiag() { return true; }

    @Override
    public boolean supportsTpmsStandaloneConfig() { return true; }

    @Override
    public boolean supportsReboot() {
        return false; // not on GwBasic
    }

    @Override
    public boolean supportsTempRecCalibration() { return false; }
}
