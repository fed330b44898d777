package eu.ralvara.common.model;

import java.io.Serializable;
import java.util.Date;

/**
 * One temperature reading (degrees Celsius) with the time it was measured.
 */
public class Temperature implements Serializable
{
    private static final long serialVersionUID = 1L;

    private double temperature;
    private Date timestamp;

    public void setTemperature(double temperature)
    {
        this.temperature = temperature;
    }

    public void setTimestamp(Date timestamp)
    {
        this.timestamp = timestamp;
    }
}
