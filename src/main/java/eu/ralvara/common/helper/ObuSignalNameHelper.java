/*
 * Translates between signal short names, pairs of group and signal id bytes, and hex code strings
 * such as "0x1D2C". A static initializer fills a name-to-ids table from fixed entries and then
 * inverts it into an ids-to-name table, so both directions are ready before any method can run.
 * Going from name to code chains the name lookup with a two-byte hex format. Going from code to
 * name parses two hex bytes into a fresh id pair and looks it up in the reverse table. Each public
 * method returns null when its input is null, malformed or not in the table.
 */
package eu.ralvara.common.helper;

import eu.ralvara.common.model.connect.BtSignalIds;

import java.util.HashMap;
import java.util.Map;

/**
 * All state is static and is filled once during class initialization, so the first use of any
 * method pays for building both tables in full.
 */
public class ObuSignalNameHelper {

    /**
     * Forward table keyed by the exact, case-sensitive short name; it is written only inside the
     * static block below and only read afterwards. Its initializer runs before that block because
     * it comes first in textual order.
     */
    private static final Map<String, BtSignalIds> btSignalName2SignalIds = new HashMap<>();
    /**
     * Reverse table, assigned once at the end of the static block by inverting the forward table;
     * new signals belong only in the forward table, since this one is derived from it.
     */
    private static final Map<BtSignalIds, String> btSignalIds2SignalName;

    /**
     * Resolves the name to its id pair and renders both bytes as four uppercase hex digits after
     * "0x". For example, "hw_BattVoltage" maps to group SIG_GROUP_DIAG (29, hex 1D) and signal
     * 0x2c, giving "0x1D2C". A null or unknown name gives null.
     */
    public static String getObuSignalCodeFromSignalName(String signalShortname) {
        if (signalShortname != null) {
            BtSignalIds signalIds = getBtSignalIdsFromSignalName(signalShortname);
            if (signalIds != null) {
                // %02X applied to a Byte prints exactly two digits and treats negative bytes as
                // unsigned, so a group of (byte)0xFF prints "FF" rather than a sign.
                return String.format("0x%02X%02X", signalIds.groupId, signalIds.signalId);
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Inverse of the name-to-code method: characters 2–3 become the group byte and characters 4–5
     * the signal byte, and the resulting pair is looked up in the reverse table. For example,
     * "0x1D2C" parses to 29 and 44 and yields "hw_BattVoltage". A code whose pair has no entry,
     * such as "0x4110" in a gap of the wireless group, yields null.
     */
    public static String getObuSignalNameFromSignalCode(String signalCode) {
        if (signalCode != null) {
            try {
                // The first two characters are skipped without checking that they are "0x", and
                // anything after index 6 is ignored, so "0x1d2cXY" still resolves. parseInt with
                // radix 16 accepts lowercase digits. The int result is narrowed to byte, so "FF"
                // becomes 255 and then -1, the same value a stored (byte)0xFF holds.
                return getBtSignalNameFromSignalIds(new BtSignalIds((byte) Integer.parseInt(signalCode.substring(2, 4), 16),
                        (byte) Integer.parseInt(signalCode.substring(4, 6), 16)));
            } catch (Exception e) {
                // Catches StringIndexOutOfBoundsException for codes shorter than six characters,
                // such as "0x2C", and NumberFormatException for non-hex characters. Every
                // malformed code therefore ends as null instead of propagating.
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Plain HashMap lookup by exact name. Because no entry is stored under a null key, a null name
     * also yields null here instead of failing.
     */
    public static BtSignalIds getBtSignalIdsFromSignalName(String signalName) {
        BtSignalIds result = btSignalName2SignalIds.get(signalName);
        return result != null ? result : null;
    }

    /**
     * A fresh BtSignalIds built from parsed bytes finds an entry only if it matches a stored key
     * under BtSignalIds' equals and hashCode. Any change to how that type compares instances
     * affects this lookup directly.
     */
    public static String getBtSignalNameFromSignalIds(BtSignalIds signalIds) {
        String result = btSignalIds2SignalName.get(signalIds);
        return result != null ? result : null;
    }

    static {
        // sys
        btSignalName2SignalIds.put("sys_RTCuTime",new BtSignalIds(edfSignalGroups.SIG_GROUP_INT_SYSTEM,(byte)0x01));
        // The system entries take their group from SIG_GROUP_INT_SYSTEM (55, hex 37), so
        // "sys_Time" formats as "0x3702". Signal ids within a group need not be contiguous;
        // unlisted ids such as 0x06 simply resolve to null.
        btSignalName2SignalIds.put("sys_Time",new BtSignalIds(edfSignalGroups.SIG_GROUP_INT_SYSTEM,(byte)0x02));
        btSignalName2SignalIds.put("sys_RTCuTimeOffset",new BtSignalIds(edfSignalGroups.SIG_GROUP_INT_SYSTEM,(byte)0x03));
        btSignalName2SignalIds.put("sys_ApplicationMode",new BtSignalIds(edfSignalGroups.SIG_GROUP_INT_SYSTEM,(byte)0x04));
        btSignalName2SignalIds.put("sys_OperationMode",new BtSignalIds(edfSignalGroups.SIG_GROUP_INT_SYSTEM,(byte)0x05));
        btSignalName2SignalIds.put("sys_WakeupReasons",new BtSignalIds(edfSignalGroups.SIG_GROUP_INT_SYSTEM,(byte)0x07));
        btSignalName2SignalIds.put("sys_MotionHistFlag",new BtSignalIds(edfSignalGroups.SIG_GROUP_INT_SYSTEM,(byte)0x0A));
        btSignalName2SignalIds.put("sys_PowerState",new BtSignalIds(edfSignalGroups.SIG_GROUP_INT_SYSTEM,(byte)0x20));

        // int
        btSignalName2SignalIds.put("hw_ExceptLog",new BtSignalIds(edfSignalGroups.SIG_GROUP_DIAG,(byte)0x07));
        // Diagnostic entries use SIG_GROUP_DIAG (29, hex 1D). Insertion order within the block
        // does not matter, since every lookup is keyed, which is why 0x2c and 0x2d can sit between
        // 0x0D and 0x0E.
        btSignalName2SignalIds.put("int_BootTrCl30",new BtSignalIds(edfSignalGroups.SIG_GROUP_DIAG,(byte)0x08));
        btSignalName2SignalIds.put("int_BootTrWd",new BtSignalIds(edfSignalGroups.SIG_GROUP_DIAG,(byte)0x09));
        btSignalName2SignalIds.put("int_BootTrIgn",new BtSignalIds(edfSignalGroups.SIG_GROUP_DIAG,(byte)0x0A));
        btSignalName2SignalIds.put("int_BootTrReboot",new BtSignalIds(edfSignalGroups.SIG_GROUP_DIAG,(byte)0x0B));
        btSignalName2SignalIds.put("int_StartCounter",new BtSignalIds(edfSignalGroups.SIG_GROUP_DIAG,(byte)0x0C));
        btSignalName2SignalIds.put("int_LastReturnCode",new BtSignalIds(edfSignalGroups.SIG_GROUP_DIAG,(byte)0x0D));
        btSignalName2SignalIds.put("hw_BattVoltage",new BtSignalIds(edfSignalGroups.SIG_GROUP_DIAG,(byte)0x2c));
        btSignalName2SignalIds.put("hw_ExtVoltage",new BtSignalIds(edfSignalGroups.SIG_GROUP_DIAG,(byte)0x2d));
        btSignalName2SignalIds.put("int_TimesWakeup",new BtSignalIds(edfSignalGroups.SIG_GROUP_DIAG,(byte)0x0E));
        btSignalName2SignalIds.put("int_TimesStartup",new BtSignalIds(edfSignalGroups.SIG_GROUP_DIAG,(byte)0x0F));
        btSignalName2SignalIds.put("hw_Analog1Voltage",new BtSignalIds(edfSignalGroups.SIG_GROUP_DIAG,(byte)0x2E));
        btSignalName2SignalIds.put("hw_Analog2Voltage",new BtSignalIds(edfSignalGroups.SIG_GROUP_DIAG,(byte)0x2F));
        btSignalName2SignalIds.put("hw_SysVoltage",new BtSignalIds(edfSignalGroups.SIG_GROUP_DIAG,(byte)0x30));
        btSignalName2SignalIds.put("hw_Ext2Voltage",new BtSignalIds(edfSignalGroups.SIG_GROUP_DIAG,(byte)0x31));
        btSignalName2SignalIds.put("hw_4V0Voltage",new BtSignalIds(edfSignalGroups.SIG_GROUP_DIAG,(byte)0x32));
        btSignalName2SignalIds.put("hw_5V0Voltage",new BtSignalIds(edfSignalGroups.SIG_GROUP_DIAG,(byte)0x33));
        btSignalName2SignalIds.put("hw_ChrgState",new BtSignalIds(edfSignalGroups.SIG_GROUP_DIAG,(byte)0x34));
        btSignalName2SignalIds.put("hw_TemperatureIntern",new BtSignalIds(edfSignalGroups.SIG_GROUP_DIAG,(byte)0x35));
        btSignalName2SignalIds.put("hw_TemperatureGyro",new BtSignalIds(edfSignalGroups.SIG_GROUP_DIAG,(byte)0x36));
        btSignalName2SignalIds.put("hw_TemperatureCpu",new BtSignalIds(edfSignalGroups.SIG_GROUP_DIAG,(byte)0x37));

        // motion sensor data
        btSignalName2SignalIds.put("hw_MotionWakeUpSrc",new BtSignalIds((byte)0x30,(byte)0x07));
        // The literal group 0x30 is 48, the same byte as SIG_GROUP_INT_OPERATION. A literal and a
        // constant with equal values produce the same pair. "int_TotalVehDist" here (0x3013) and
        // "odo_TotalVehDist" in group 0x40 (0x4021) are separate names with separate codes.
        btSignalName2SignalIds.put("hw_MotionTapSrc",new BtSignalIds((byte)0x30,(byte)0x08));
        btSignalName2SignalIds.put("int_TotalVehDist",new BtSignalIds((byte)0x30,(byte)0x13));

        // vers
        btSignalName2SignalIds.put("int_SWVersion",new BtSignalIds((byte)0x35,(byte)0x01));
        // Group 0x35 is 53, the byte value of SIG_GROUP_INT_MAINTENANCE. Signal id 0x05 is not
        // listed, so "0x3505" resolves to null.
        btSignalName2SignalIds.put("int_RootFsVersion",new BtSignalIds((byte)0x35,(byte)0x02));
        btSignalName2SignalIds.put("int_PwrCtrlVersion",new BtSignalIds((byte)0x35,(byte)0x03));
        btSignalName2SignalIds.put("int_HwVersion",new BtSignalIds((byte)0x35,(byte)0x04));
        btSignalName2SignalIds.put("int_SecVersion",new BtSignalIds((byte)0x35,(byte)0x06));

        // wlan
        btSignalName2SignalIds.put("wwan_IMSI",new BtSignalIds((byte)0x41,(byte)0x01));
        // Group 0x41 is 65, the byte value of SIG_GROUP_WIRELESS. Names with wwan, wlan, ble and
        // bt prefixes all share it and are told apart only by the second byte, 0x01 through 0x23
        // with gaps.
        btSignalName2SignalIds.put("wwan_CCID",new BtSignalIds((byte)0x41,(byte)0x02));
        btSignalName2SignalIds.put("wwan_IMEI",new BtSignalIds((byte)0x41,(byte)0x03));
        btSignalName2SignalIds.put("wwan_Signal",new BtSignalIds((byte)0x41,(byte)0x04));
        btSignalName2SignalIds.put("wwan_Operator",new BtSignalIds((byte)0x41,(byte)0x05));
        btSignalName2SignalIds.put("wwan_Registration",new BtSignalIds((byte)0x41,(byte)0x06));
        btSignalName2SignalIds.put("wwan_Conn",new BtSignalIds((byte)0x41,(byte)0x07));
        btSignalName2SignalIds.put("wwan_CurrIpAdr",new BtSignalIds((byte)0x41,(byte)0x08));
        btSignalName2SignalIds.put("wwan_CurrPort",new BtSignalIds((byte)0x41,(byte)0x09));
        btSignalName2SignalIds.put("wlan_Scan",new BtSignalIds((byte)0x41,(byte)0x0a));
        btSignalName2SignalIds.put("wlan_SSID",new BtSignalIds((byte)0x41,(byte)0x0b));
        btSignalName2SignalIds.put("wlan_SSIDreq",new BtSignalIds((byte)0x41,(byte)0x0c));
        btSignalName2SignalIds.put("wlan_MAC",new BtSignalIds((byte)0x41,(byte)0x0d));
        btSignalName2SignalIds.put("wlan_CurrIpAdr",new BtSignalIds((byte)0x41,(byte)0x0e));
        btSignalName2SignalIds.put("wlan_CurrPort",new BtSignalIds((byte)0x41,(byte)0x0f));
        btSignalName2SignalIds.put("wlan_Signal",new BtSignalIds((byte)0x41,(byte)0x11));
        btSignalName2SignalIds.put("wlan_TxBitrate",new BtSignalIds((byte)0x41,(byte)0x12));
        btSignalName2SignalIds.put("wlan_Freq",new BtSignalIds((byte)0x41,(byte)0x13));
        btSignalName2SignalIds.put("wlan_DevState",new BtSignalIds((byte)0x41,(byte)0x14));
        btSignalName2SignalIds.put("wlan_NetState",new BtSignalIds((byte)0x41,(byte)0x15));
        btSignalName2SignalIds.put("wlan_LinkState",new BtSignalIds((byte)0x41,(byte)0x16));
        btSignalName2SignalIds.put("ble_Scan",new BtSignalIds((byte)0x41,(byte)0x17));
        btSignalName2SignalIds.put("wwan_Type",new BtSignalIds((byte)0x41,(byte)0x1C));
        btSignalName2SignalIds.put("bt_TruckID",new BtSignalIds((byte)0x41,(byte)0x1E));
        btSignalName2SignalIds.put("ble_DigIn1",new BtSignalIds((byte)0x41,(byte)0x20));
        btSignalName2SignalIds.put("ble_DigIn2",new BtSignalIds((byte)0x41,(byte)0x21));
        btSignalName2SignalIds.put("ble_DigIn3",new BtSignalIds((byte)0x41,(byte)0x22));
        btSignalName2SignalIds.put("ble_DigIn4",new BtSignalIds((byte)0x41,(byte)0x23));

        //gps
        btSignalName2SignalIds.put("gps_LastValidLong",new BtSignalIds((byte)0x40,(byte)0x01));
        // Group 0x40 is 64, the byte value of SIG_GROUP_POSITIONING. Both the gps and the gnss
        // names below live here, so similar names such as "gps_SpeedKmH" (0x4007) and
        // "gnss_SpeedKmH" (0x402E) get different codes.
        btSignalName2SignalIds.put("gps_LastValidLat",new BtSignalIds((byte)0x40,(byte)0x02));
        btSignalName2SignalIds.put("gps_LastValidTimestamp",new BtSignalIds((byte)0x40,(byte)0x03));
        btSignalName2SignalIds.put("gps_Lat",new BtSignalIds((byte)0x40,(byte)0x04));
        btSignalName2SignalIds.put("gps_Long",new BtSignalIds((byte)0x40,(byte)0x05));
        btSignalName2SignalIds.put("gps_Alt",new BtSignalIds((byte)0x40,(byte)0x06));
        btSignalName2SignalIds.put("gps_SpeedKmH",new BtSignalIds((byte)0x40,(byte)0x07));
        btSignalName2SignalIds.put("gps_UTime",new BtSignalIds((byte)0x40,(byte)0x08));
        btSignalName2SignalIds.put("gps_Course",new BtSignalIds((byte)0x40,(byte)0x09));
        btSignalName2SignalIds.put("gps_NumSats",new BtSignalIds((byte)0x40,(byte)0x0A));
        btSignalName2SignalIds.put("gps_HDOP",new BtSignalIds((byte)0x40,(byte)0x0B));
        btSignalName2SignalIds.put("gps_VDOP",new BtSignalIds((byte)0x40,(byte)0x0C));
        btSignalName2SignalIds.put("gps_Fix",new BtSignalIds((byte)0x40,(byte)0x0D));
        btSignalName2SignalIds.put("gps_Motion",new BtSignalIds((byte)0x40,(byte)0x0E));
        btSignalName2SignalIds.put("odo_TotalVehDist",new BtSignalIds((byte)0x40,(byte)0x21));
        btSignalName2SignalIds.put("gps_SatsInView",new BtSignalIds((byte)0x40,(byte)0x26));
        btSignalName2SignalIds.put("gps_Track",new BtSignalIds((byte)0x40,(byte)0x27));
        btSignalName2SignalIds.put("gps_LastValidPos",new BtSignalIds((byte)0x40,(byte)0x2D));
        // gnss
        btSignalName2SignalIds.put("gnss_SpeedKmH",new BtSignalIds((byte)0x40,(byte)0x2E));
        // The gnss entries continue group 0x40 with ids 0x2E through 0x39, directly after
        // "gps_LastValidPos" at 0x2D, so no pair is shared with the gps names.
        btSignalName2SignalIds.put("gnss_Altitude",new BtSignalIds((byte)0x40,(byte)0x2F));
        btSignalName2SignalIds.put("gnss_Course",new BtSignalIds((byte)0x40,(byte)0x30));
        btSignalName2SignalIds.put("gnss_Timestamp",new BtSignalIds((byte)0x40,(byte)0x31));
        btSignalName2SignalIds.put("gnss_Latitude",new BtSignalIds((byte)0x40,(byte)0x32));
        btSignalName2SignalIds.put("gnss_Longitude",new BtSignalIds((byte)0x40,(byte)0x33));
        btSignalName2SignalIds.put("gnss_SatellitesUsed",new BtSignalIds((byte)0x40,(byte)0x34));
        btSignalName2SignalIds.put("gnss_SatellitesInView",new BtSignalIds((byte)0x40,(byte)0x35));
        btSignalName2SignalIds.put("gnss_VDoP",new BtSignalIds((byte)0x40,(byte)0x36));
        btSignalName2SignalIds.put("gnss_HDoP",new BtSignalIds((byte)0x40,(byte)0x37));
        btSignalName2SignalIds.put("gnss_PDoP",new BtSignalIds((byte)0x40,(byte)0x38));
        btSignalName2SignalIds.put("gnss_Fix",new BtSignalIds((byte)0x40,(byte)0x39));

        //IO
        btSignalName2SignalIds.put("hw_In1",new BtSignalIds((byte)0x42,(byte)0x01));
        // Group 0x42 is 66, the byte value of SIG_GROUP_IO. Id 0x05 is skipped between "hw_In4"
        // and "hw_Out1", and the second set of temper entries starts at 0x28, not 0x24.
        btSignalName2SignalIds.put("hw_In2",new BtSignalIds((byte)0x42,(byte)0x02));
        btSignalName2SignalIds.put("hw_In3",new BtSignalIds((byte)0x42,(byte)0x03));
        btSignalName2SignalIds.put("hw_In4",new BtSignalIds((byte)0x42,(byte)0x04));
        btSignalName2SignalIds.put("hw_Out1",new BtSignalIds((byte)0x42,(byte)0x06));
        btSignalName2SignalIds.put("hw_In_VerifyErr",new BtSignalIds((byte)0x42,(byte)0x07));
        btSignalName2SignalIds.put("int_In1Info",new BtSignalIds((byte)0x42,(byte)0x10));
        btSignalName2SignalIds.put("int_In2Info",new BtSignalIds((byte)0x42,(byte)0x11));
        btSignalName2SignalIds.put("int_ValueTemperDigin1",new BtSignalIds((byte)0x42,(byte)0x20));
        btSignalName2SignalIds.put("int_ValueTemperDigin2",new BtSignalIds((byte)0x42,(byte)0x21));
        btSignalName2SignalIds.put("int_ValueTemperDigin3",new BtSignalIds((byte)0x42,(byte)0x22));
        btSignalName2SignalIds.put("int_ValueTemperDigin4",new BtSignalIds((byte)0x42,(byte)0x23));
        btSignalName2SignalIds.put("int_ValueTemperDigin1_2",new BtSignalIds((byte)0x42,(byte)0x28));
        btSignalName2SignalIds.put("int_ValueTemperDigin2_2",new BtSignalIds((byte)0x42,(byte)0x29));
        btSignalName2SignalIds.put("int_ValueTemperDigin3_2",new BtSignalIds((byte)0x42,(byte)0x2A));
        btSignalName2SignalIds.put("int_ValueTemperDigin4_2",new BtSignalIds((byte)0x42,(byte)0x2B));
        btSignalName2SignalIds.put("hw_clamp15",new BtSignalIds((byte)0x42,(byte)0x30));
        btSignalName2SignalIds.put("int_Cl15Info",new BtSignalIds((byte)0x42,(byte)0x31));

        // int
        btSignalName2SignalIds.put("int_Hostname",new BtSignalIds((byte)0x43,(byte)0x1D));

        // int_CommInfo
        btSignalName2SignalIds.put("int_SendState",new BtSignalIds((byte)0x44,(byte)0x10));
        // Group 0x44 is 68, the byte value of SIG_GROUP_COMM. "int_Hostname" just above uses 0x43,
        // which is 67 and the byte value of SIG_GROUP_SETTINGS.
        btSignalName2SignalIds.put("int_LastDataMsgSend",new BtSignalIds((byte)0x44,(byte)0x11));
        btSignalName2SignalIds.put("int_VolumeRec",new BtSignalIds((byte)0x44,(byte)0x12));
        btSignalName2SignalIds.put("int_HttpQueueLevel",new BtSignalIds((byte)0x44,(byte)0x13));

        // Tpms
        btSignalName2SignalIds.put("grp_TpmsTire",new BtSignalIds((byte)0x47,(byte)0x05));
        // Group 0x47 is 71, the byte value of SIG_GROUP_INT_TPMS; "grp_TpmsTire11IvtmSingle", for
        // example, formats as "0x4707".
        btSignalName2SignalIds.put("grp_TpmsTire11IvtmSingle",new BtSignalIds((byte)0x47,(byte)0x07));
        btSignalName2SignalIds.put("grp_TpmsTire12IvtmTwin",new BtSignalIds((byte)0x47,(byte)0x08));

        //Temp
        btSignalName2SignalIds.put("int_Temp1",new BtSignalIds((byte)0x49,(byte)0x01));
        // Group 0x49 is 73, the byte value of SIG_GROUP_TEMPERATURE. The "_2" variants take ids
        // 0x05–0x08 after the first four, so "int_Temp1_2" formats as "0x4905".
        btSignalName2SignalIds.put("int_Temp2",new BtSignalIds((byte)0x49,(byte)0x02));
        btSignalName2SignalIds.put("int_Temp3",new BtSignalIds((byte)0x49,(byte)0x03));
        btSignalName2SignalIds.put("int_Temp4",new BtSignalIds((byte)0x49,(byte)0x04));
        btSignalName2SignalIds.put("int_Temp1_2",new BtSignalIds((byte)0x49,(byte)0x05));
        btSignalName2SignalIds.put("int_Temp2_2",new BtSignalIds((byte)0x49,(byte)0x06));
        btSignalName2SignalIds.put("int_Temp3_2",new BtSignalIds((byte)0x49,(byte)0x07));
        btSignalName2SignalIds.put("int_Temp4_2",new BtSignalIds((byte)0x49,(byte)0x08));
        btSignalName2SignalIds.put("int_TRTemp1",new BtSignalIds((byte)0x49,(byte)0x09));
        btSignalName2SignalIds.put("int_TRTemp2",new BtSignalIds((byte)0x49,(byte)0x0A));
        btSignalName2SignalIds.put("int_TRTemp3",new BtSignalIds((byte)0x49,(byte)0x0B));
        btSignalName2SignalIds.put("int_TRTemp4",new BtSignalIds((byte)0x49,(byte)0x0C));
        btSignalName2SignalIds.put("int_TRTemp5",new BtSignalIds((byte)0x49,(byte)0x0D));
        btSignalName2SignalIds.put("int_TRTemp6",new BtSignalIds((byte)0x49,(byte)0x0E));
        btSignalName2SignalIds.put("int_TRTemp7",new BtSignalIds((byte)0x49,(byte)0x0F));
        btSignalName2SignalIds.put("int_TRTemp8",new BtSignalIds((byte)0x49,(byte)0x10));
        btSignalName2SignalIds.put("int_TemperatureVector_Tx",new BtSignalIds((byte)0x49,(byte)0x13));
        btSignalName2SignalIds.put("int_TemperatureVector_Tx_2",new BtSignalIds((byte)0x49,(byte)0x14));
        btSignalName2SignalIds.put("arr_FrigoblockFk13Id30",new BtSignalIds((byte)0x49,(byte)0x19));
        btSignalName2SignalIds.put("arr_FrigoblockFk13Id32",new BtSignalIds((byte)0x49,(byte)0x1A));
        btSignalName2SignalIds.put("arr_FrigoblockFk25i35iId30",new BtSignalIds((byte)0x49,(byte)0x1B));
        btSignalName2SignalIds.put("arr_FrigoblockFk25i35iId32",new BtSignalIds((byte)0x49,(byte)0x1C));

        //tpmsIntern
        btSignalName2SignalIds.put("arr_TpmsTireInternSensorMsg",new BtSignalIds((byte)0x55,(byte)0x20));
        // Group 0x55 is 85, the byte value of SIG_GROUP_INT_TPMS_2, which is distinct from the
        // 0x47 group used by the grp_Tpms names above.
        btSignalName2SignalIds.put("arr_TpmsTireInternUnconfigured",new BtSignalIds((byte)0x55,(byte)0x21));
        btSignalName2SignalIds.put("arr_TpmsTireInternStatistics",new BtSignalIds((byte)0x55,(byte)0x22));
        btSignalName2SignalIds.put("arr_TpmsTireIntern",new BtSignalIds((byte)0x55,(byte)0x23));
        btSignalName2SignalIds.put("int_airSaveState1",new BtSignalIds((byte)0x55,(byte)0x26));
        btSignalName2SignalIds.put("int_airSaveSysPress1_bar",new BtSignalIds((byte)0x55,(byte)0x28));
        btSignalName2SignalIds.put("int_TpmsStateOfEbs",new BtSignalIds((byte)0x55,(byte)0x2A));

        //ebs
        btSignalName2SignalIds.put("int_BemDataArray",new BtSignalIds((byte)0x45,(byte)0x02));
        // Group 0x45 is 69, the byte value of SIG_GROUP_INT_EBS. Keys are arbitrary strings, so a
        // name containing a hyphen such as "grp_Ebs11992-2" works like any other and maps to
        // "0x450D".
        btSignalName2SignalIds.put("int_EbsHalDtcLisCur",new BtSignalIds((byte)0x45,(byte)0x03));
        btSignalName2SignalIds.put("int_EbsHalDtcLisSto",new BtSignalIds((byte)0x45,(byte)0x04));
        btSignalName2SignalIds.put("int_EbsTraMasDat1",new BtSignalIds((byte)0x45,(byte)0x05));
        btSignalName2SignalIds.put("int_EbsTraMasDat2",new BtSignalIds((byte)0x45,(byte)0x06));
        btSignalName2SignalIds.put("int_EbsTraMasDatAxlLoa",new BtSignalIds((byte)0x45,(byte)0x07));
        btSignalName2SignalIds.put("grp_EbsBpwHaldex_minimal",new BtSignalIds((byte)0x45,(byte)0x08));
        btSignalName2SignalIds.put("grp_EbsWabco_minimal",new BtSignalIds((byte)0x45,(byte)0x09));
        btSignalName2SignalIds.put("int_EbsTypeDetected",new BtSignalIds((byte)0x45,(byte)0x0B));
        btSignalName2SignalIds.put("grp_EbsKnorr_minimal",new BtSignalIds((byte)0x45,(byte)0x0C));
        btSignalName2SignalIds.put("grp_Ebs11992-2",new BtSignalIds((byte)0x45,(byte)0x0D));
        btSignalName2SignalIds.put("arr_EbpmsExtInfo",new BtSignalIds((byte)0x45,(byte)0x1E));
        btSignalName2SignalIds.put("int_EbsWabDtcLisCurTim",new BtSignalIds((byte)0x45,(byte)0x0F));
        btSignalName2SignalIds.put("arr_EbpmsHistogramNorm",new BtSignalIds((byte)0x45,(byte)0x20));
        btSignalName2SignalIds.put("arr_UdsData",new BtSignalIds((byte)0x45,(byte)0x22));
        btSignalName2SignalIds.put("a_VehLoad",new BtSignalIds((byte)0x45,(byte)0x34));
        btSignalName2SignalIds.put("a_EbpRes",new BtSignalIds((byte)0x45,(byte)0x3E));

        // log2ftp
        btSignalName2SignalIds.put("int_Log2FtpNumOfEventsTotal",new BtSignalIds((byte)0x52,(byte)0x02));

        //AIL/TAIL
        btSignalName2SignalIds.put("arr_TailLiftState",new BtSignalIds((byte)0x53,(byte)0x01));
        // The tail lift group 0x53 is 83, the byte value of SIG_GROUP_EXT_COMPONENTS. The log2ftp
        // entry just above uses 0x52, which is 82 and the byte value of SIG_GROUP_INT_LOG2FTP.
        btSignalName2SignalIds.put("arr_TailLiftIdentity",new BtSignalIds((byte)0x53,(byte)0x02));
        btSignalName2SignalIds.put("int_TailLiftNextMaintenanceTime",new BtSignalIds((byte)0x53,(byte)0x03));
        btSignalName2SignalIds.put("int_DM1InCh1SrcB0Fixed",new BtSignalIds((byte)0x53,(byte)0x06));

        // The inversion has to run after every put; an entry added to the forward table below this
        // loop would resolve by name but never by code.
        btSignalIds2SignalName = new HashMap<>();
        for (Map.Entry<String, BtSignalIds> entry : btSignalName2SignalIds.entrySet()) {
            // If two names shared an equal id pair, each put would overwrite the previous one, and
            // HashMap iteration order would decide which name survives. The pairs entered above
            // all differ, so each name is kept and round-trips through its code.
            btSignalIds2SignalName.put(entry.getValue(),entry.getKey());
        }
    }

    /**
     * An inner class rather than a static nested one, but every member is a compile-time constant,
     * so code refers to its members as edfSignalGroups.X without an outer instance. The table
     * above uses SIG_GROUP_INT_SYSTEM and SIG_GROUP_DIAG by name and writes other groups as hex
     * literals.
     */
    public class edfSignalGroups
    {
        /**
         * Values are given in decimal, while the table writes group bytes in hex; 68 here is the
         * 0x44 used for the comm entries.
         */
        public static final byte SIG_GROUP_COMM = 68;
        public static final byte SIG_GROUP_EXT_COMPONENTS = 83;
        /**
         * The constants are not in numeric order and cover many unrelated values, so check for an
         * existing value before adding a new group.
         */
        public static final byte SIG_GROUP_DRIVERS = 7;
        public static final byte SIG_GROUP_VEH_BREAK = 8;
        public static final byte SIG_GROUP_CAN_TIRE_PRESS = 9;
        public static final byte SIG_GROUP_CAN_COOL = 14;
        public static final byte SIG_GROUP_TELLTALE = 15;
        public static final byte SIG_GROUP_RETARDER = 12;
        public static final byte SIG_GROUP_TOUR = 37;
        public static final byte SIG_GROUP_SETTINGS = 67;
        public static final byte SIG_GROUP_PROTOCOLS = 31;
        public static final byte SIG_GROUP_D8 = 30;
        public static final byte SIG_GROUP_IO = 66;
        public static final byte SIG_GROUP_PROTOCOL = 81;
        public static final byte SIG_GROUP_POSITIONING = 64;
        public static final byte SIG_GROUP_PARAMS = 80;
        public static final byte SIG_GROUP_CAN_RIM_WEAR = 10;
        public static final byte SIG_GROUP_VEH_OPERATION = 11;
        public static final byte SIG_GROUP_MAN_INPUT = 42;
        public static final byte SIG_GROUP_VD_REPORT = 32;
        public static final byte SIG_GROUP_VD = 33;
        public static final byte SIG_GROUP_ENGINE = 6;
        public static final byte SIG_GROUP_WIRELESS = 65;
        public static final byte SIG_GROUP_MAINTENANCE = 13;
        public static final byte SIG_GROUP_EMOB = 86;
        public static final byte SIG_GROUP_INT_OPERATION = 48;
        public static final byte SIG_GROUP_INT_TEMP = 49;
        public static final byte SIG_GROUP_INT_ENGINE = 50;
        public static final byte SIG_GROUP_INT_TCO = 51;
        public static final byte SIG_GROUP_INT_BREAK = 52;
        public static final byte SIG_GROUP_INT_MAINTENANCE = 53;
        public static final byte SIG_GROUP_INT_WEIGHT = 54;
        /**
         * 55 is hex 37, the first byte of every sys_ code, such as "0x3701" for "sys_RTCuTime".
         */
        public static final byte SIG_GROUP_INT_SYSTEM = 55;
        public static final byte SIG_GROUP_TEMPERATURE= 73;
        /**
         * 29 is hex 1D, the first byte of every diagnostic code, such as "0x1D2C".
         */
        public static final byte SIG_GROUP_DIAG = 29;
        public static final byte SIG_GROUP_IDENTIFIER = 28;
        public static final byte SIG_GROUP_TR_EBS_1 = 56;
        public static final byte SIG_GROUP_TR_EBS_2 = 57;
        public static final byte SIG_GROUP_TR_EBS_5 = 60;
        public static final byte SIG_GROUP_TEMPREC= 87;
        public static final byte SIG_GROUP_TPMS_1 = 70;
        public static final byte SIG_GROUP_TPMS_2 = 72;
        public static final byte SIG_GROUP_INT_TPMS = 71;
        public static final byte SIG_GROUP_INT_EBS = 69;
        public static final byte SIG_GROUP_INT_EBS_2 = 88;
        public static final byte SIG_GROUP_INT_TPMS_2 = 85;
        public static final byte SIG_GROUP_INT_LOG2FTP= 82;
        /**
         * Stored as -1. Formatting prints it as "FF", and parsing "FF" narrows 255 back to -1, so
         * it survives both conversions. No table entry uses it, though, so any code starting with
         * "0xFF" resolves to null.
         */
        public static final byte SIG_GROUP_UNDEFINED = (byte)0xFF;
    }
}
