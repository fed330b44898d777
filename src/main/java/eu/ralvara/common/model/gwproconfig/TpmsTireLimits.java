/*
 * Parses a tire position's pressure rule string into optional minimum and maximum target
 * pressures, or wraps a required sensor ID for a position. Each factory returns null when there is
 * nothing to enforce. The factories give an instance either pressure limits or a sensor ID, and
 * the update methods can change both afterwards.
 */
package eu.ralvara.common.model.gwproconfig;

import java.io.Serializable;

/*
 Tire limits/restrictions
 - Target Pressure Limits with minimum and maximum
 - Minimum and Maximum values are optional, considered in order
 - Sensor ID
 */
public class TpmsTireLimits implements Serializable {
    private final String tyrePos;
    private Long minTargetPressure;
    private Long maxTargetPressure;
    private String sensorIdLimit;

    public void updateSensorIdLimit(String sensorIdLimit) {
        this.sensorIdLimit = sensorIdLimit;
    }

    public void updateTargetPressureLimit(Long minTargetPressure, Long maxTargetPressure) {
        this.minTargetPressure = minTargetPressure;
        this.maxTargetPressure = maxTargetPressure;
    }

    /**
     * Only the first comma-separated rule is read, either as "min|max" or as a lone "min", and
     * either side may be empty. For "250|300,x" the min is 250 and the max is 300. "|300" gives
     * only a max, and "1|2|3" gives neither, so the result is null.
     */
    public static TpmsTireLimits buildFromRules(String tyrePos, String tirePressureRules) {
        TpmsTireLimits tireLimits = null;
        if ((tirePressureRules != null) && (tirePressureRules.length() > 0)) {
            String[] rulesArray = tirePressureRules.split(",", -1);
            Long minTargetPressure = null;
            Long maxTargetPressure = null;
            try {
                if (rulesArray.length >= 1) {
                    String[] minMaxArray = rulesArray[0].split("\\|", -1);
                    if (minMaxArray.length == 2) {
                        if (minMaxArray[0].length() > 0) {
                            minTargetPressure = Long.parseLong(minMaxArray[0]);
                        }
                        if (minMaxArray[1].length() > 0) {
                            maxTargetPressure = Long.parseLong(minMaxArray[1]);
                        }
                    } else if (minMaxArray.length == 1) {
                        if (minMaxArray[0].length() > 0) {
                            minTargetPressure = Long.parseLong(minMaxArray[0]);
                        }
                    }
                }
            } catch (Exception e) {
            }

            // A parse error keeps whatever was read before it, so "250|abc" still yields a min of
            // 250. The values 0 and -1 also count as unset, so "0|300" keeps only the max of 300.
            if ((minTargetPressure != null) && ((minTargetPressure == 0) || (minTargetPressure == -1))) {
                minTargetPressure = null;
            }
            if ((maxTargetPressure != null) && ((maxTargetPressure == 0) || (maxTargetPressure == -1))) {
                maxTargetPressure = null;
            }

            // No limits object is built unless at least one bound remains.
            if ((minTargetPressure != null) || (maxTargetPressure != null)) {
                tireLimits = new TpmsTireLimits(null, tyrePos, minTargetPressure, maxTargetPressure);
            }
        }
        return tireLimits;
    }

    /**
     * Builds a sensor-only limit with both pressures null; a null or empty ID yields null.
     */
    public static TpmsTireLimits buildFromRulesForSensorPosition(String tyrePos, String sensorIDForPos) {
        TpmsTireLimits tireLimits = null;
        if ((sensorIDForPos != null) && (sensorIDForPos.length() > 0)) {
            tireLimits = new TpmsTireLimits(sensorIDForPos, tyrePos, null, null);
        }
        return tireLimits;
    }

    /**
     * The sensor ID comes before the position in this argument list, unlike in the factory
     * methods.
     */
    public TpmsTireLimits(String sensorIdLimit, String tyrePos, Long minTargetPressure, Long maxTargetPressure) {
        this.sensorIdLimit = sensorIdLimit;
        this.tyrePos = tyrePos;
        this.minTargetPressure = minTargetPressure;
        this.maxTargetPressure = maxTargetPressure;
    }

    public TpmsTireLimits getCopy() {
        return new TpmsTireLimits(sensorIdLimit, tyrePos, minTargetPressure, maxTargetPressure);
    }

    public String getTyrePos() {
        return tyrePos;
    }

    public Long getMinTargetPressure() {
        return minTargetPressure;
    }

    public Long getMaxTargetPressure() {
        return maxTargetPressure;
    }

    public String getSensorIdLimit() {
        return sensorIdLimit;
    }
}
