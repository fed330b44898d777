/*
 * Pins the rules of the static OBU helpers with plain JUnit and no Android runtime.
 * ParamLimitCheckHelper checks values against limit strings that are empty, a single value, an
 * inclusive "low|high" range, or comma-separated rules applied per position. The signal and param
 * name helpers map names to codes, the time helper converts OBU timestamps to app time through an
 * offset, and OBUHelper picks a capabilities object by OBU type and optional config part.
 */
package eu.ralvara.common.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import eu.ralvara.common.model.OBU;
import eu.ralvara.common.model.connect.ParamSpec;

import org.junit.Test;

import java.util.ArrayList;

/** Rules of the OBU helpers: limits, name/id codes, time offsets, capabilities, signal lists. */
public class ObuHelperRulesTest {

    @Test
    public void emptyLimitAllowsAnything() {
        // An empty limit string accepts even a negative value such as -99.
        assertTrue(ParamLimitCheckHelper.isParamLongValueAllowed(-99, ""));
    }

    @Test
    public void fixedLimitAllowsOnlyItsValue() {
        assertTrue(ParamLimitCheckHelper.isParamLongValueAllowed(5, "5"));
        assertFalse(ParamLimitCheckHelper.isParamLongValueAllowed(6, "5"));
    }

    @Test
    public void rangeLimitIsInclusive() {
        assertTrue(ParamLimitCheckHelper.isParamLongValueAllowed(10, "1|10"));
        assertFalse(ParamLimitCheckHelper.isParamLongValueAllowed(11, "1|10"));
        // A null limit, unlike an empty one, rejects the value.
        assertFalse(ParamLimitCheckHelper.isParamLongValueAllowed(5, null));
    }

    @Test
    public void csvValuesNeedOneRulePerPositionAndSkipEmptyValues() {
        // Rules and values pair up by position: 3 is in 1..5, the empty middle value is skipped
        // against 7, and 9 equals 9.
        assertTrue(ParamLimitCheckHelper.isParamStringValueAllowed("3,,9", "1|5,7,9"));
        // Two values against three rules fail on the count alone, before any value is compared.
        assertFalse(ParamLimitCheckHelper.isParamStringValueAllowed("3,9", "1|5,7,9"));
        assertFalse(ParamLimitCheckHelper.isParamStringValueAllowed("6,,9", "1|5,7,9"));
    }

    @Test
    public void signalNameAndCodeConvertBothWays() {
        assertEquals("0x3702", ObuSignalNameHelper.getObuSignalCodeFromSignalName("sys_Time"));
        assertEquals("wlan_Scan", ObuSignalNameHelper.getObuSignalNameFromSignalCode("0x410a"));
        // Lookups that match nothing return null in both directions instead of throwing.
        assertNull(ObuSignalNameHelper.getObuSignalCodeFromSignalName("no_Such"));
        assertNull(ObuSignalNameHelper.getObuSignalNameFromSignalCode("0x41"));
    }

    @Test
    public void limitCodeRangeGivesTheParamsOfTheObuType() {
        // The range 53|55 covers three codes yet yields only two specs for GW_PRO, in code order.
        ArrayList<ParamSpec> pro = ObuParamNameHelper.getParamSpecsFromLimitCodes("53|55", OBU.OBUType.GW_PRO);
        assertEquals(2, pro.size());
        assertEquals("p_TpmsMode", pro.get(0).names[0]);
        assertEquals("p_EbsExtendedFunctionActivation", pro.get(1).names[0]);
        assertEquals("p_SensorsTimeout",
                ObuParamNameHelper.getParamSpecsFromLimitCodes("54|54", OBU.OBUType.GW_BASIC).get(0).names[0]);
    }

    @Test
    public void limitCodesGiveNullForOtherObuTypesAndBadCodes() {
        assertNull(ObuParamNameHelper.getParamSpecsFromLimitCodes("53", OBU.OBUType.TRUCK_4G));
        // A range starting below zero and a non-numeric code both give null rather than an empty
        // list.
        assertNull(ObuParamNameHelper.getParamSpecsFromLimitCodes("-1|4", OBU.OBUType.GW_PRO));
        assertNull(ObuParamNameHelper.getParamSpecsFromLimitCodes("x", OBU.OBUType.GW_PRO));
    }

    @Test
    public void obuTimeOffsetShiftsObuTimesToAppTime() {
        long offset = ObuTimeHelper.getObuTimeOffset("400", 1000);
        // Offset is app time minus OBU time: 1000 - 400 = 600; an OBU time of 450 then maps to 450
        // + 600 = 1050.
        assertEquals(600, offset);
        assertEquals(Long.valueOf(1050), ObuTimeHelper.getAppTimeFromObuTime("450", offset));
    }

    @Test
    public void unparsableObuTimeGivesNoOffsetAndNoAppTime() {
        // An unparsable OBU time gives offset 0, while an empty OBU time gives null app time
        // rather than a number.
        assertEquals(0, ObuTimeHelper.getObuTimeOffset("abc", 1000));
        assertNull(ObuTimeHelper.getAppTimeFromObuTime("", 600));
    }

    @Test
    public void capabilitiesFollowTheObuType() {
        assertTrue(OBUHelper.getCapabilities(OBU.OBUType.GW_PRO).supportsCan2Config());
        assertFalse(OBUHelper.getCapabilities(OBU.OBUType.GW_BASIC).supportsCan2Config());
        assertFalse(OBUHelper.getCapabilities(OBU.OBUType.TRUCK_4G).supportsConfiguration());
        assertTrue(OBUHelper.getCapabilities(OBU.OBUType.TRUCK_4G).supportsFmsDiag());
    }

    @Test
    public void gwBasicConfigPartsSplitTheConfiguration() {
        // The second argument selects a configuration part; for GW_BASIC, part 1 covers EBS and
        // part 2 covers TPMS.
        IOBUCapabilities part1 = OBUHelper.getCapabilities(OBU.OBUType.GW_BASIC, 1);
        IOBUCapabilities part2 = OBUHelper.getCapabilities(OBU.OBUType.GW_BASIC, 2);
        assertTrue(part1.supportsEbsConfig());
        assertFalse(part1.supportsTpmsConfig());
        assertFalse(part2.supportsEbsConfig());
        assertTrue(part2.supportsTpmsConfig());
    }

    @Test
    public void unknownObuTypeFallsBackOnlyInTheOneArgumentForm() {
        assertTrue(OBUHelper.getCapabilities(OBU.OBUType.UNKOWN).supportsDiagnostics());
        // The one-argument form still returns capabilities for an unknown type, but the part form
        // returns null.
        assertNull(OBUHelper.getCapabilities(OBU.OBUType.UNKOWN, 1));
    }

    @Test
    public void signalListArrayTakesPrecedenceOverTheCsvString() {
        // A non-null array is used on its own, so "b" in the CSV string is ignored when the array
        // holds only "a".
        assertFalse(SignalListHelper.containsSignal("b", new String[]{"a"}, "b"));
        assertTrue(SignalListHelper.containsSignal("b", null, "a , b"));
        // CSV entries are trimmed, as "a , b" shows, but matching is case-sensitive, so "B" is not
        // found.
        assertFalse(SignalListHelper.containsSignal("B", null, "a,b"));
    }
}
