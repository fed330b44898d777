/*
 * Checks whether a string has the shape of an eight-character hexadecimal TPMS sensor ID, adds a
 * type-specific check for the IDEM_TPMS type on top of that shape test, and scans longer text for
 * the first substring with that shape.
 */
package eu.ralvara.app.helper;

import eu.ralvara.common.model.gwproconfig.TPMSConfig;
import eu.ralvara.common.model.gwproconfig.TPMSSensor;

import java.util.regex.Pattern;

public class TpmsSensorIdHelper {

    static final Pattern HEXADECIMAL_PATTERN = Pattern.compile("\\p{XDigit}+");

    public static boolean couldBeValidSensorId(String sensorId) {
        boolean isValid = false;

        // Requires exactly 8 hexadecimal digits; null, shorter or longer strings fail.
        if (sensorId != null && sensorId.length() == 8 && HEXADECIMAL_PATTERN.matcher(sensorId.toUpperCase()).matches()) {
            isValid = true;
        }

        return isValid;
    }

    public static boolean isValidSensorIdIdemTpms(String sensorId) {
        boolean isValid = false;

        // The shape check runs first, so TPMSSensor.isValidSensorId only receives 8-digit hex
        // strings.
        if (couldBeValidSensorId(sensorId)) {
            isValid = TPMSSensor.isValidSensorId(sensorId, TPMSConfig.tpmsType.IDEM_TPMS);
        }

        return isValid;
    }

    public static String containsPossibleSensorId(String string) {
        String possibleSensorId = null;

        if (string != null && string.length() >= 8) {
            // Slides an 8-character window from left to right and keeps the first hit: for
            // "ID:1A2B3C4D" the windows start at 0 to 3, and index 3 yields "1A2B3C4D". Returns
            // null when nothing matches or the input is shorter than 8.
            for (int i=0; i<=(string.length()-8); i++) {
                String s = string.substring(i, i+8);

                if (couldBeValidSensorId(s)) {
                    possibleSensorId = s;
                    break;
                }
            }
        }

        return possibleSensorId;
    }
}
