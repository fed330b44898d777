/*
 * Carries the first reply to the UI: a configuration list, a driver id and a login flag, each set
 * and read through plain accessors with no checks.
 */
package eu.ralvara.common.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Reply to the UI's first request: the configuration, the driver and whether a login is needed.
 */
public class InitResponse implements Serializable
{
    private static final long serialVersionUID = 1L;
    private ArrayList<ConfigItem> config;
    private String driverId;
    /**
     * This flag is primitive, so a fresh reply reports that no login is needed until
     * setLoginRequired(true) is called.
     */
    private boolean loginRequired;

    public ArrayList<ConfigItem> getConfig()
    {
        return config;
    }

    /**
     * Stores the caller's list itself, not a copy.
     */
    public void setConfig(ArrayList<ConfigItem> config)
    {
        this.config = config;
    }

    public String getDriverId()
    {
        return driverId;
    }

    public void setDriverId(String driverId)
    {
        this.driverId = driverId;
    }

    public boolean isLoginRequired()
    {
        return loginRequired;
    }

    public void setLoginRequired(boolean loginRequired)
    {
        this.loginRequired = loginRequired;
    }
}
