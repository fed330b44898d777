/*
 * A GwBasic variant for part-2 firmware. It keeps TPMS configuration and AirSave2 but turns off
 * the EBS, truck ID, temperature recorder, in/out and install configuration screens. None of the
 * diagnostic answers are overridden, so the GwBasic diagnostics for those modules stay on.
 */
package eu.ralvara.common.helper;

/*
    GwBasic part 2 firmware
*/
public class OBUCapabilitiesGwBasicConfigPart2 extends OBUCapabilitiesGwBasic {

    @Override
    public boolean supportsTpmsConfig() {
        return true;
    }

    @Override
    public boolean supportsAirSave2() {
        return true;
    }

    @Override
    public boolean supportsEbsConfig() {
        return false;
    }

    @Override
    public boolean supportsTruckIdConfig() {
        return false;
    }

    @Override
    public boolean supportsTempRecConfig() {
        return false;
    }

    @Override
    public boolean supportsInOutConfig() {
        return false;
    }

    @Override
    public boolean supportsInstallConfig() {
        return false;
    }



}
