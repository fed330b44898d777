package eu.ralvara.common.model;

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
}
