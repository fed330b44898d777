/*
 * Holds one temperature alarm: two sensor names with their current temperatures, the first range
 * value and the kind of violation, all kept as strings. Unlike the other alarm kinds here it also
 * exposes the type inherited from TccAlarmData, so code can read and overwrite it.
 */
package eu.ralvara.common.model;

/**
 * Temperature alarm of the TCC backend: sensors, temperatures, range and kind of violation.
 */
public class TccTemperatureAlarmData extends TccAlarmData
{
    private static final long serialVersionUID = 1L;
    private String actualFirstTemperature;
    private String actualSecondTemperature;
    private String firstRangeValue;
    private String firstSensorName;
    private String secondSensorName;
    private String violationType;

    public String getActualFirstTemperature()
    {
        return actualFirstTemperature;
    }

    public String getActualSecondTemperature()
    {
        return actualSecondTemperature;
    }

    public String getFirstRangeValue()
    {
        return firstRangeValue;
    }

    public String getFirstSensorName()
    {
        return firstSensorName;
    }

    public String getSecondSensorName()
    {
        return secondSensorName;
    }

    public String getType()
    {
        return type;
    }

    /**
     * Overwrites the inherited type that names the alarm's kind; the object stays a
     * TccTemperatureAlarmData whatever text is set.
     */
    public void setType(String type)
    {
        this.type = type;
    }

    public String getViolationType()
    {
        return violationType;
    }
}
