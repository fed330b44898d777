package eu.ralvara.common.model;

import eu.ralvara.common.model.boxconfig.tct.HeaderModel;

import java.io.Serializable;

/**
 * Device configuration of a vehicle: its state and the parameters it can set.
 */
public class DeviceConfig implements Serializable
{
    private static final long serialVersionUID = 1L;

    public enum ConfigurableParams
    {
        VEH_USE_TCO8, VEH_USE_TCORDL, VERH_USE_FMS
    }

    public enum State
    {
        CHANGED_REQ_REBOOT, READ
    }

    private State state;
    private HeaderModel header;

    public DeviceConfig(State state, HeaderModel header)
    {
        this.state = state;
        this.header = header;
    }

    public State getState()
    {
        return state;
    }

    /** The TCT box's header data (IMEI, sending intervals, shutdown delay). */
    public HeaderModel getHeader()
    {
        return header;
    }
}
