/*
 * Holds one row of a temperature log as a mutable bean. Every field starts null and is filled
 * through its setter, and each getter hands back the stored reference as it is.
 */
package eu.ralvara.common.model;

import java.io.Serializable;
import java.util.Date;

/**
 * One entry of a temperature log: time, temperatures, set points, door states, cool unit and
 * position.
 */
public class TemperatureLogEntry implements Serializable
{
    private static final long serialVersionUID = 1L;
    private Boolean coolunitActive;
    /**
     * Boxed Boolean elements let a door state be null, which is different from open or closed. The
     * array is as long as whatever array the setter received.
     */
    private Boolean[] doorOpenStates;
    private String positionDescription;
    private Double[] setpoints;
    /**
     * The getter and setter pass this array by reference, so writing into the returned array also
     * changes this entry.
     */
    private Double[] temperatures;
    private Date timestamp;

    public Boolean getCoolunitActive()
    {
        return coolunitActive;
    }

    public Boolean[] getDoorOpenStates()
    {
        return doorOpenStates;
    }

    public String getPositionDescription()
    {
        return positionDescription;
    }

    public Double[] getSetpoints()
    {
        return setpoints;
    }

    public Double[] getTemperatures()
    {
        return temperatures;
    }

    public Date getTimestamp()
    {
        return timestamp;
    }

    public void setCoolunitActive(Boolean coolunitActive)
    {
        this.coolunitActive = coolunitActive;
    }

    public void setDoorOpenStates(Boolean[] doorOpenStates)
    {
        this.doorOpenStates = doorOpenStates;
    }

    public void setPositionDescription(String positionDescription)
    {
        this.positionDescription = positionDescription;
    }

    public void setSetpoints(Double[] setpoints)
    {
        this.setpoints = setpoints;
    }

    public void setTemperatures(Double[] temperatures)
    {
        this.temperatures = temperatures;
    }

    public void setTimestamp(Date timestamp)
    {
        this.timestamp = timestamp;
    }
}
