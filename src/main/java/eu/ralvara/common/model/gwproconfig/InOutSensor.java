/*
 * Holds one sensor signal with its names and the input id it maps to, plus scan data (signal
 * strength, detected flag and time of last scan) that updateSignal replaces in one call.
 * isSignalTimedOut compares the last scan time with a time the caller passes in, and getCopy
 * builds a new instance from all fields.
 */
package eu.ralvara.common.model.gwproconfig;

public class InOutSensor {
    // maximum time since the last scan before the sensor signal counts as timed out
    public static long MAX_TIMEOUT_SECONDS_TO_ACCEPT_BT_SENSOR_IN_SCAN = 60;


    private InOutConfig.InOutId id;
    private String  sensorName = null;
    private String  signalName = null;

    // this data is updated regularly
    private String signalStrength = null;
    private boolean bDetected = false;
    private Long timeLastScannedInAppTime = null;

    InOutSensor(String sensorName, String signalName, InOutConfig.InOutId id, String signalStrength, boolean bDetected, Long timeLastScannedInAppTime){
        this.sensorName = sensorName;
        this.signalName = signalName;
        this.id = id;
        this.signalStrength = signalStrength;
        this.bDetected = bDetected;
        this.timeLastScannedInAppTime = timeLastScannedInAppTime;
    }
    public InOutSensor getCopy() {
        return new InOutSensor(sensorName, signalName, id, signalStrength, bDetected, timeLastScannedInAppTime);
    }

    public String getSensorName() {
        return sensorName;
    }
    public String getSignalName() {
        return signalName;
    }
    public InOutConfig.InOutId getId() { return id; }
    public void setId(InOutConfig.InOutId id) { this.id = id; }
    public void updateSignal(String signalStrength, boolean bDetected, Long timeLastScannedInAppTime) {
        this.signalStrength = signalStrength;
        this.bDetected = bDetected;
        this.timeLastScannedInAppTime = timeLastScannedInAppTime;
    }
    public String getSignalStrength()
    {
        return signalStrength;
    }
    public boolean getDetected() {
        return bDetected;
    }
    /**
     * Null while no scan time is known. Otherwise only a difference above the limit counts, e.g.
     * last scan at 100 with current 160 gives false, and 161 gives true.
     */
    public Boolean isSignalTimedOut(long currentAppTime) {
        if (this.timeLastScannedInAppTime != null) {
            return ((currentAppTime - this.timeLastScannedInAppTime) > MAX_TIMEOUT_SECONDS_TO_ACCEPT_BT_SENSOR_IN_SCAN);
        }
        return null;
    }

}
