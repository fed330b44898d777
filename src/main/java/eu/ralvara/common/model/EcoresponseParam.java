/*
 * Exposes one named, rated value through getters only; this class never assigns its fields, so a
 * new instance has null values and status 0.
 */
package eu.ralvara.common.model;

import java.io.Serializable;
import java.util.Date;

/**
 * One rated value of an eco response: name, value with unit, status, details and time.
 */
public class EcoresponseParam implements Serializable
{
    private static final long serialVersionUID = 1L;
    private String details;
    private String name;
    private int status;
    private Date timestamp;
    private String unit;
    private Double value;

    public String getDetails()
    {
        return details;
    }

    public String getName()
    {
        return name;
    }

    /**
     * This is a primitive int, so a missing status reads as 0.
     */
    public int getStatus()
    {
        return status;
    }

    public Date getTimestamp()
    {
        return timestamp;
    }

    public String getUnit()
    {
        return unit;
    }

    public Double getValue()
    {
        return value;
    }
}
