/*
 * A GwBasic variant for part-1 firmware that turns off TPMS configuration and AirSave2 and
 * inherits everything else.
 */
package eu.ralvara.common.helper;

/*
    GwBasic part 1 firmware
*/
public class OBUCapabilitiesGwBasicConfigPart1 extends OBUCapabilitiesGwBasic {

    @Override
    public boolean supportsTpmsConfig() {
        return false;
    }

    @Override
    public boolean supportsAirSave2() {
        return false;
    }


}
