/*
 * Carries the display settings of a temperature log view as a mutable bean: three Boolean switch
 * arrays and an interval in milliseconds. All of them are read and written directly through
 * accessors.
 */
package eu.ralvara.common.model;

import java.io.Serializable;

/**
 * Which temperatures, set points and door states a temperature log view shows, and its interval.
 */
public class TemperatureLogFilter implements Serializable
{
    private static final long serialVersionUID = 1L;
    private Boolean[] doorOpenStateEnabled;
    /**
     * Starts at 0 until set. As an int it tops out at 2147483647 ms, about 24.8 days, so a longer
     * interval cannot be stored here.
     */
    private int intervalMS;
    private Boolean[] setpointEnabled;
    private Boolean[] temperatureEnabled;

    public Boolean[] getDoorOpenStateEnabled()
    {
        return doorOpenStateEnabled;
    }

    public void setDoorOpenStateEnabled(Boolean[] doorOpenStateEnabled)
    {
        this.doorOpenStateEnabled = doorOpenStateEnabled;
    }

    public int getIntervalMS()
    {
        return intervalMS;
    }

    public void setIntervalMS(int intervalMS)
    {
        this.intervalMS = intervalMS;
    }

    public Boolean[] getSetpointEnabled()
    {
        return setpointEnabled;
    }

    public void setSetpointEnabled(Boolean[] setpointEnabled)
    {
        this.setpointEnabled = setpointEnabled;
    }

    public Boolean[] getTemperatureEnabled()
    {
        return temperatureEnabled;
    }

    public void setTemperatureEnabled(Boolean[] temperatureEnabled)
    {
        this.temperatureEnabled = temperatureEnabled;
    }
}
