/*
 * Maps an OBU type to a newly created capabilities object. The two overloads differ only for
 * GW_BASIC, where a config part number picks a variant, and for unknown types.
 */
package eu.ralvara.common.helper;

import eu.ralvara.common.model.OBU;

public class OBUHelper {

    public static IOBUCapabilities getCapabilities(OBU.OBUType obuType)
    {
        if (obuType == OBU.OBUType.GW_PRO)
            return new OBUCapabilitiesGwPro();
        else if (obuType == OBU.OBUType.GW_BASIC)
            return new OBUCapabilitiesGwBasic();
        else if (obuType == OBU.OBUType.TRUCK_4G)
            return new OBUCapabilitiesTruck4g();

        // Unknown or null types fall back to the base capabilities, so this overload never returns
        // null.
        return new OBUCapabilitiesBase();
    }

    public static IOBUCapabilities getCapabilities(OBU.OBUType obuType, int configPart)
    {
        if (obuType == OBU.OBUType.GW_PRO)
            return new OBUCapabilitiesGwPro();
        else if (obuType == OBU.OBUType.GW_BASIC)
        {
            // Part 1 and part 2 select the split config variants; any other number, such as 0,
            // gives the plain GW_BASIC capabilities.
            if (configPart == 1)
                return new OBUCapabilitiesGwBasicConfigPart1();
            else if (configPart == 2)
                return new OBUCapabilitiesGwBasicConfigPart2();
            else
                return new OBUCapabilitiesGwBasic();
        }
        else if (obuType == OBU.OBUType.TRUCK_4G)
            return new OBUCapabilitiesTruck4g();

        // Unlike the one-argument overload, an unknown or null type yields null here, so callers
        // must check the result.
        return null;
    }
	
}
