package eu.ralvara.common.model.boxconfig.tct;

import java.io.Serializable;

/**
 * Header data of a TCT box configuration: IMEI and the sending and shutdown intervals.
 */
public class HeaderModel implements Serializable
{
    private static final long serialVersionUID = 1L;
    public String boxImei;
    public int sending_interval_seconds;
    public int sending_interval_seconds_roaming;
    public int shutdown_delay_minutes;
    private boolean obuChangeDetected;

    public boolean isObuChangeDetected()
    {
        return obuChangeDetected;
    }
}
