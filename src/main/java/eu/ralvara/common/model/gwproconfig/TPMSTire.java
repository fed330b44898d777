/*
 * Holds the configuration of one tire position: its sensor, a state value, optional pressure and
 * temperature thresholds, a configuration string, a TpmsTireLimits object and a
 * TPMSTireDiagnostics object. It is a plain holder: setters store references as given, and no
 * field is validated or derived from another.
 */
package eu.ralvara.common.model.gwproconfig;

import java.io.Serializable;

public class TPMSTire implements Serializable {

    /**
     * Default threshold values for callers to use. They are not applied here, since the threshold
     * fields below start as null.
     */
    public static final int DEFAULT_TEMPERATURE_THRESHOLD_HIGH_CELS = 100;
    public static final int DEFAULT_PRESSURE_THRESHOLD_WARNING_PERC = 80;
    public static final int DEFAULT_PRESSURE_THRESHOLD_ALARM_PERC = 60;
    public static final int DEFAULT_COMPENSATED_TEMP = 20;

    public enum tpmsTireState {
        UNKNOWN, NONE, SET, CHANGED_EMPTY, CHANGED_NEW
    }

    private int tirePos = -1;
    private TPMSSensor sensor = null;

    /**
     * A new tire starts in NONE, not UNKNOWN.
     */
    private tpmsTireState tireState = tpmsTireState.NONE;
    /**
     * Boxed so that null can mean not configured; callers must check for null before unboxing.
     */
    private Integer nominalPressure = null;
    private Integer pressureThresholdWarning = null;
    private Integer pressureThresholdAlarm = null;
    private Integer temperatureThresholdHigh = null;

    private String tyreConfString = null;

    /**
     * Both may stay null, since this class never builds them itself.
     */
    private TpmsTireLimits tireLimits = null;
    private TPMSTireDiagnostics tireData = null;

    /**
     * The position passed here replaces the -1 initial value; every other field keeps its default
     * until set.
     */
    public TPMSTire(int tirePos) {
        this.tirePos = tirePos;
    }

    public TPMSTireDiagnostics getTireDiagnostics() {
        return tireData;
    }

    public void setTireDiagnostics(TPMSTireDiagnostics tireData) {
        this.tireData = tireData;
    }

    public int getTirePos() {
        return tirePos;
    }

    public void setTirePos(int tirePos) {
        this.tirePos = tirePos;
    }

    public TPMSSensor getSensor() {
        return sensor;
    }

    public void setSensor(TPMSSensor sensor) {
        this.sensor = sensor;
    }

    public tpmsTireState getTireState() {
        return tireState;
    }

    public void setTireState(tpmsTireState tireState) {
        this.tireState = tireState;
    }

    /**
     * Yields an empty string when no sensor is attached, but null when the attached sensor has no
     * ID.
     */
    public String getSensorID() {
        return sensor != null ? sensor.getSensorID() : "";
    }

    public Integer getNominalPressure() {
        return nominalPressure;
    }

    public void setNominalPressure(Integer nominalPressure) {
        this.nominalPressure = nominalPressure;
    }

    public Integer getPressureThresholdWarning() {
        return pressureThresholdWarning;
    }

    public void setPressureThresholdWarning(Integer pressureThresholdWarning) {
        this.pressureThresholdWarning = pressureThresholdWarning;
    }

    public Integer getPressureThresholdAlarm() {
        return pressureThresholdAlarm;
    }

    public void setPressureThresholdAlarm(Integer pressureThresholdAlarm) {
        this.pressureThresholdAlarm = pressureThresholdAlarm;
    }

    public Integer getTemperatureThresholdHigh() {
        return temperatureThresholdHigh;
    }

    public void setTemperatureThresholdHigh(Integer temperatureThresholdHigh) {
        this.temperatureThresholdHigh = temperatureThresholdHigh;
    }

    public String getTyreConfString() {
        return tyreConfString;
    }

    public void setTyreConfString(String tyreConfString) {
        this.tyreConfString = tyreConfString;
    }

    public TpmsTireLimits getTireLimits() {
        return tireLimits;
    }

    public void setTireLimits(TpmsTireLimits tireLimits) {
        this.tireLimits = tireLimits;
    }
}
