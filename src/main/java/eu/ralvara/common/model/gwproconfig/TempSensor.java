/*
 * Describes one temperature sensor slot of type ONEWIRE or BLUETOOTH. It keeps the sensor's
 * identity, position, calibration, battery and firmware data as strings or enums. getCopy rebuilds
 * the object through the package-private all-field constructor. isSignalTimedOut compares the last
 * scan time with a clock value supplied by the caller, using the shared timeout.
 */
package eu.ralvara.common.model.gwproconfig;

public class TempSensor {

    public enum TempNr {
        NONE, TEMP1, TEMP2, TEMP3, TEMP4, TEMP5, TEMP6, TEMP7, TEMP8, TEMP9, TEMP10
    };

    public enum Position {
        NONE, KAMMER1, KAMMER2, KAMMER3, KAMMER4, KAMMER5, KAMMER6
    }

    public enum SensorType {
        NONE, ONEWIRE, BLUETOOTH
    }

    /**
     * The field is not final, so reassigning it changes the timeout for every TempSensor at once.
     */
    public static long MAX_TIMEOUT_SECONDS_TO_ACCEPT_BT_SENSOR_IN_SCAN = 60; // for bluetooth sensors allow only sensors with a time update up to max 60 seconds ago

    private TempNr tempNr;
    private String sensorID;
    private String macAdress;
    private SensorType sensorType;
    /**
     * Kept as text; this class does no parsing or range checking on these values.
     */
    private String signalStrength;
    private Position sensorPosition;
    private String calibrationTime;
    private String sensorCalibration;
    private Boolean bDetected;
    private String battVoltage;
    private String firmwareVersion;

    private String signalName;
    private Long timeLastScannedInAppTime; // sec since 01.01.1970 00:00h of last received data about this sensor could be NULL if no sensor was scanned

    /**
     * Leaves every field null, including the Boolean and Long ones, until setters run.
     */
    public TempSensor() {
    }

    /**
     * The parameter order differs from the field order: signalName comes fourth, right after
     * macAdress, so positional calls must follow this list.
     */
    TempSensor(TempNr tempNr, String sensorID, String macAdress, String signalName, SensorType sensorType, String signalStrength, Position sensorPosition, String calibrationTime, String sensorCalibration, Boolean bDetected, String battVoltage, String firmwareVersion, Long timeLastScannedInAppTime) {
        this.tempNr = tempNr;
        this.sensorID = sensorID;
        this.macAdress = macAdress;
        this.signalName = signalName;
        this.sensorType = sensorType;
        this.signalStrength = signalStrength;
        this.sensorPosition = sensorPosition;
        this.calibrationTime = calibrationTime;
        this.sensorCalibration = sensorCalibration;
        this.bDetected = bDetected;
        this.battVoltage = battVoltage;
        this.firmwareVersion = firmwareVersion;
        this.timeLastScannedInAppTime = timeLastScannedInAppTime;
    }

    /**
     * All fields are strings, enums or boxed values, which are immutable, so the copy shares no
     * mutable state with this object.
     */
    public TempSensor getCopy() {
        TempSensor tempSensorCopy =
                new TempSensor(tempNr, sensorID, macAdress, signalName, sensorType, signalStrength, sensorPosition, calibrationTime, sensorCalibration, bDetected, battVoltage, firmwareVersion, timeLastScannedInAppTime);
        return tempSensorCopy;
    }

    /**
     * Tri-state result: null when no scan time is known, otherwise true only when more than the
     * timeout has passed. With a last scan at 1000 and now at 1060, the gap is 60, which is not
     * above 60, so the result is false; at 1061 it is true. Unboxing the result to boolean throws
     * a NullPointerException in the null case.
     */
    public Boolean isSignalTimedOut(long secondsSinceEpoch1970) {
        if (timeLastScannedInAppTime != null) {
            return ((secondsSinceEpoch1970 - timeLastScannedInAppTime) > MAX_TIMEOUT_SECONDS_TO_ACCEPT_BT_SENSOR_IN_SCAN) ? true : false;
        } else {
            return null;
        }
    }

    public String getSignalName() {
        return signalName;
    }

    public void setSignalName(String signalName) {
        this.signalName = signalName;
    }

    public void setTempNr(TempNr tempNr) {
        this.tempNr = tempNr;
    }

    public TempNr getTempNr() {
        return tempNr;
    }

    public void setSensorID(String sensorID) {
        this.sensorID = sensorID;
    }

    public String getSensorID() {
        return sensorID;
    }

    public void setMacAdress(String macAdress) {
        this.macAdress = macAdress;
    }

    public String getMacAdress() {
        return macAdress;
    }

    public void setSensorType(SensorType sensorType) {
        this.sensorType = sensorType;
    }

    public SensorType getSensorType() {
        return sensorType;
    }

    public void setSensorPosition(Position sensorPosition) {
        this.sensorPosition = sensorPosition;
    }

    public Position getSensorPosition() {
        return sensorPosition;
    }

    public void setCalibrationTime(String calibrationTime) {
        this.calibrationTime = calibrationTime;
    }

    public String getCalibrationTime() {
        return calibrationTime;
    }

    public void setSensorCalibration(String sensorCalibration) {
        this.sensorCalibration = sensorCalibration;
    }

    public String getSensorCalibration() {
        return sensorCalibration;
    }

    /**
     * May return null when detection was never set, so callers should not unbox it directly.
     */
    public Boolean isSensorDetected() {
        return bDetected;
    }

    public void setSensorDetected(Boolean bDetected) {
        this.bDetected = bDetected;
    }

    public String getSignalStrength() {
        return signalStrength;
    }

    public void setSignalStrength(String signalStrength) {
        this.signalStrength = signalStrength;
    }

    public String getBattVoltage() {
        return battVoltage;
    }

    public void setBattVoltage(String battVoltage) {
        this.battVoltage = battVoltage;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public void setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }
}
