package eu.ralvara.common.model;

import java.io.Serializable;

/**
 * One temperature sensor of an asset: its number, the temperature (null when unknown) and the
 * temperature range it is watched with.
 */
public class TemperatureSensor implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final int index;
    private Double temperature;
    private TemperatureRange temperatureRange;

    public TemperatureSensor(int index)
    {
        this.index = index;
    }

    public int getIndex()
    {
        return index;
    }

    public Double getTemperature()
    {
        return temperature;
    }

    public void setTemperature(Double temperature)
    {
        this.temperature = temperature;
    }

    public TemperatureRange getTemperatureRange()
    {
        return temperatureRange;
    }

    public void setTemperatureRange(TemperatureRange temperatureRange)
    {
        this.temperatureRange = temperatureRange;
    }
}
