/*
 * Holds one TPMS alarm for a tire: a main alarm type, further types in a list, the set pressure,
 * and pressure and temperature thresholds kept as strings. Setters exist for the types, the set
 * pressure and both pressure thresholds, so code can fill or adjust an alarm after it is read; the
 * tire id and the temperature threshold can only be read.
 */
package eu.ralvara.common.model;

import java.util.List;

/**
 * TPMS alarm of the TCC backend: tire, alarm type(s), pressures and thresholds.
 */
public class TccTpmsAlarmData extends TccAlarmData
{
    private static final long serialVersionUID = 1L;
    /**
     * Extra alarm types for the same tire, kept apart from tpmsAlarmType; the getter returns the
     * list itself and may return null if nothing filled it.
     */
    private List<TccTpmsAlarmData.tpmsAlarmType> otherTpmsAlarmTypes;
    /**
     * Pressures and thresholds are text, so they must be parsed before they can be compared as
     * numbers.
     */
    private String setPressure;
    private String thresholdPressureMax;
    private String thresholdPressureMin;
    private String thresholdTemperatureMax;
    private String tireId;
    /**
     * The main alarm type; any further types for the same alarm are in otherTpmsAlarmTypes.
     */
    private TccTpmsAlarmData.tpmsAlarmType tpmsAlarmType;

    public List<TccTpmsAlarmData.tpmsAlarmType> getOtherTpmsAlarmTypes()
    {
        return otherTpmsAlarmTypes;
    }

    public void setOtherTpmsAlarmTypes(List<TccTpmsAlarmData.tpmsAlarmType> otherTpmsAlarmTypes)
    {
        this.otherTpmsAlarmTypes = otherTpmsAlarmTypes;
    }

    public String getSetPressure()
    {
        return setPressure;
    }

    public void setSetPressure(String setPressure)
    {
        this.setPressure = setPressure;
    }

    public String getThresholdPressureMax()
    {
        return thresholdPressureMax;
    }

    public void setThresholdPressureMax(String thresholdPressureMax)
    {
        this.thresholdPressureMax = thresholdPressureMax;
    }

    public String getThresholdPressureMin()
    {
        return thresholdPressureMin;
    }

    public void setThresholdPressureMin(String thresholdPressureMin)
    {
        this.thresholdPressureMin = thresholdPressureMin;
    }

    public String getThresholdTemperatureMax()
    {
        return thresholdTemperatureMax;
    }

    public String getTireId()
    {
        return tireId;
    }

    public TccTpmsAlarmData.tpmsAlarmType getTpmsAlarmType()
    {
        return tpmsAlarmType;
    }

    public void setTpmsAlarmType(TccTpmsAlarmData.tpmsAlarmType tpmsAlarmType)
    {
        this.tpmsAlarmType = tpmsAlarmType;
    }

    public enum tpmsAlarmType
    {
        EVENT_BATTERY_ALERT, EVENT_COMMUNICATION_LOST, EVENT_HIGH_PRESSURE_WARNING,
        EVENT_HIGH_TEMPERATURE_WARNING, EVENT_LEAKGE_DETECTION, EVENT_LOW_PRESSURE_ALERT,
        EVENT_LOW_PRESSURE_WARNING, EVENT_SENSOR_DEFECT, PRESSURE_VALUE_HIGH, PRESSURE_VALUE_LOW,
        REMOVED, UNKOWN
    }
}
