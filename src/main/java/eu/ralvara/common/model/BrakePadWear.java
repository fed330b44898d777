/*
 * Holds one pad's wear reading. It has no setters, so its values are set only by the static
 * factories. createDummy forwards to createBrakePad with fixed ok states and null hub fields. The
 * enums give the allowed values of the pad sensor, movement and clearance states.
 */
package eu.ralvara.common.model;

import java.io.Serializable;
import java.util.Date;

/**
 * Wear state of one brake pad (axle, location on the axle) with the remaining thickness in percent
 * and the state of the hub sensor that measured it. The hub fields are null when the hub sent
 * nothing.
 */
public class BrakePadWear implements Serializable
{
    private static final long serialVersionUID = 1L;

    public enum SensorState { noError, notConnected, shorted, disrupted, wornOut }

    public enum MobilityState { ok, constrained, stuck }

    public enum ClearanceState { ok, tooNarrowOrOverheated, tooWide }

    private int axle;
    private int location;
    /**
     * Boxed, so a missing thickness can be null. createDummy takes an int, so a dummy always has
     * one.
     */
    private Integer thicknessRemaining;
    private SensorState status;
    private MobilityState statusMovement;
    private ClearanceState statusLS;
    /**
     * The hub fields are boxed types or references, so each one can be null when the hub sent
     * nothing.
     */
    private Integer hubAppState;
    private Boolean hubInitialOp;
    private Date hubTimestamp;

    public static BrakePadWear createBrakePad(int axle, int location, Integer thicknessRemaining, SensorState status,
                                              MobilityState statusMovement, ClearanceState statusLS,
                                              Integer hubAppState, Boolean hubInitialOp, Date hubTimestamp)
    {
        BrakePadWear pad = new BrakePadWear();
        pad.axle = axle;
        pad.location = location;
        pad.thicknessRemaining = thicknessRemaining;
        pad.status = status;
        pad.statusMovement = statusMovement;
        pad.statusLS = statusLS;
        pad.hubAppState = hubAppState;
        pad.hubInitialOp = hubInitialOp;
        pad.hubTimestamp = hubTimestamp;
        return pad;
    }

    /**
     * Sample pad: movement and clearance ok, no hub data.
     */
    public static BrakePadWear createDummy(int axle, int location, int thicknessRemaining, SensorState status)
    {
        return createBrakePad(axle, location, thicknessRemaining, status, MobilityState.ok, ClearanceState.ok, null, null, null);
    }

    public int getAxle()
    {
        return axle;
    }

    public int getLocation()
    {
        return location;
    }

    public Integer getThicknessRemaining()
    {
        // May be null, so callers must check it before unboxing.
        return thicknessRemaining;
    }

    public SensorState getStatus()
    {
        return status;
    }

    public MobilityState getStatusMovement()
    {
        return statusMovement;
    }

    public ClearanceState getStatusLS()
    {
        return statusLS;
    }

    public Integer getHubAppState()
    {
        return hubAppState;
    }

    public Boolean getHubInitialOp()
    {
        return hubInitialOp;
    }

    public Date getHubTimestamp()
    {
        return hubTimestamp;
    }
}
