/*
 * Models a tire-pressure sensor by its ID string and a used flag, and classifies and validates
 * such IDs. translateSensorId2Long turns an 8-digit hex ID into an unsigned 32-bit value held in a
 * long, or null. getSensorInstallationType and isValidSensorId both pass that value to the shared
 * range classifier. Under IDEM_TPMS an ID must also pass a check-digit test; under the LID types
 * any 8-digit hex string is accepted.
 */
package eu.ralvara.common.model.gwproconfig;

import java.io.Serializable;
import java.util.regex.Pattern;

public class TPMSSensor implements Serializable {
    public enum TPMSSensorType {
        INTERNAL,
        EXTERNAL,
        RND,
        UNKNOWN
    }

    static final Pattern HEXADECIMAL_PATTERN = Pattern.compile("\\p{XDigit}+");

    public String sensorID;
    public Boolean sensorUsed;

    public String getSensorID() {
        return sensorID;
    }

    public void setSensorID(String sensorID) {
        this.sensorID = sensorID;
    }

    public Boolean getSensorUsed() {
        return sensorUsed;
    }

    public void setSensorUsed(Boolean sensorUsed) {
        this.sensorUsed = sensorUsed;
    }

    /**
     * Returns UNKNOWN when the stored ID is null, not 8 characters long or not hex, because the
     * parsed value is then null.
     */
    public TPMSSensorType getSensorInstallationType(TPMSConfig.tpmsType tyreConfigType) {
        Long sensorIdValue = translateSensorId2Long(this.sensorID);
        return getSensorInstallationTypeInternal(sensorIdValue, tyreConfigType);
    }

    private static TPMSSensorType getSensorInstallationTypeInternal(Long sensorIdValue, TPMSConfig.tpmsType tyreConfigType) {
        TPMSSensorType sensorType = TPMSSensorType.UNKNOWN;
        if (sensorIdValue != null) {
            long sensorId = sensorIdValue;
            // LID configurations classify every parseable ID as INTERNAL without looking at its
            // value.
            if ((tyreConfigType == TPMSConfig.tpmsType.LID) || (tyreConfigType == TPMSConfig.tpmsType.LID_OR_IDEM_TPMS)) {
                sensorType = TPMSSensor.TPMSSensorType.INTERNAL;
            } else if ((sensorId >= 0xA0000001L) && (sensorId <= 0xAEFFFFFFL)) {
                sensorType = TPMSSensorType.INTERNAL;
            } else if ((sensorId >= 0xC0000001L) && (sensorId <= 0xCEFFFFFFL)) {
                sensorType = TPMSSensor.TPMSSensorType.EXTERNAL;
            } else if (((sensorId >= 0xAF000001L) && (sensorId <= 0xAFFFFFFFL))
                    || ((sensorId >= 0xCF000000L) && (sensorId <= 0xCFFFFFFFL))) {
                // The two RND blocks start differently: the 0xAF block begins at 0xAF000001, but
                // the 0xCF block includes 0xCF000000.
                sensorType = TPMSSensor.TPMSSensorType.RND;
            }
        }
        return sensorType;
    }

    /**
     * True only for a non-null string of exactly 8 hex digits.
     */
    public static boolean is8CharHexString(String sensorID) {
        if (sensorID != null) {
            if (sensorID.length() == 8) {
                String upper = sensorID.toUpperCase();
                return HEXADECIMAL_PATTERN.matcher(upper).matches();
            }
        }
        return false;
    }

    /**
     * Reads the 8 digits as four big-endian bytes, so "A1B2C3D4" yields 0xA1B2C3D4. Using a long
     * keeps values at or above 0x80000000 positive. Returns null for any input that
     * is8CharHexString rejects.
     */
    public static Long translateSensorId2Long(String sensorId) {
        try {
            if (is8CharHexString(sensorId)) {
                long b3 = (Long.parseLong(sensorId.substring(0, 2), 0x10) & 0x0FF);
                long b2 = (Long.parseLong(sensorId.substring(2, 4), 0x10) & 0x0FF);
                long b1 = (Long.parseLong(sensorId.substring(4, 6), 0x10) & 0x0FF);
                long b0 = (Long.parseLong(sensorId.substring(6, 8), 0x10) & 0x0FF);
                return (b3 << 24) | (b2 << 16) | (b1 << 8) | b0;
            }
        } catch (Exception e) {
            // parsing errors fall through and return null
        }
        return null;
    }

    /**
     * Returns false for any configuration other than IDEM_TPMS, LID and LID_OR_IDEM_TPMS, and for
     * IDs that cannot be parsed.
     */
    public static boolean isValidSensorId(String sensorId, TPMSConfig.tpmsType tpmsConfigType) {
        if (tpmsConfigType == TPMSConfig.tpmsType.IDEM_TPMS) {
            Long sensorIdValue = TPMSSensor.translateSensorId2Long(sensorId);
            if (sensorIdValue != null) {
                TPMSSensorType sensorType = getSensorInstallationTypeInternal(sensorIdValue, tpmsConfigType);
                if ((sensorType == TPMSSensorType.INTERNAL)
                        || (sensorType == TPMSSensorType.EXTERNAL)
                        || (sensorType == TPMSSensorType.RND)) {
                    long curID = sensorIdValue;
                    // weighted nibble sum over the upper seven nibbles; the lowest nibble holds the check digit
                    long sum1 = 0;
                    sum1 += (((curID & 0x00F0) >> 4) * 3);
                    sum1 += ((curID & 0x00000F00) >> 8);
                    sum1 += (((curID & 0xF000L) >> 12) * 3);
                    sum1 += ((curID & 0x000F0000) >> 16);
                    sum1 += (((curID & 0x00F00000) >> 20) * 3);
                    sum1 += ((curID & 0x0F000000) >> 24);
                    sum1 += (((curID & 0xF0000000L) >> 28) * 3);
                    // Adding 15 and clearing the low four bits rounds sum1 up to a multiple of 16,
                    // so the check value is 0 to 15. For "A0000002" only the top digit counts: 10
                    // * 3 = 30, which rounds up to 32. That gives a check value of 2, which equals
                    // the low digit, so the ID is valid.
                    long sum3 = 0xFFFFFFF0L & (sum1 + 0x0F);
                    long crc8Calculated = sum3 - sum1;
                    long crc8Received = curID & 0x0F;
                    if (crc8Calculated == crc8Received) {
                        return true;
                    }
                }
            }
        } else if ((tpmsConfigType == TPMSConfig.tpmsType.LID) || (tpmsConfigType == TPMSConfig.tpmsType.LID_OR_IDEM_TPMS)) {
            if (sensorId != null && TPMSSensor.is8CharHexString(sensorId)) {
                return true;
            }
        }
        return false;
    }
}
