/*
 * Serializable carrier for the temperature log screen. It holds the BLE data, the cloud log, the
 * requested interval and an update interval side by side. Each has a plain getter and setter with
 * no checks, so any of them may be null. Cmd lists the temperature log commands by name.
 */
package eu.ralvara.common.model.templog;

import eu.ralvara.common.model.TemperatureLog;
import eu.ralvara.common.model.connect.BleData;

import java.io.Serializable;

/**
 * Temperature log for the UI: the data read over BLE or from the cloud and the requested interval.
 */
public class TempLog implements Serializable
{
    private static final long serialVersionUID = 1L;
    private BleData bleData;
    private TemperatureLog cloudData;
    private TempLogInterval interval;
    /**
     * Boxed so that null can mean not set, where an int would default to 0.
     */
    private Integer updateInterval;

    public BleData getBleData()
    {
        return bleData;
    }

    public TemperatureLog getCloudData()
    {
        return cloudData;
    }

    public TempLogInterval getInterval()
    {
        return interval;
    }

    public Integer getUpdateInterval()
    {
        return updateInterval;
    }

    public void setBleData(BleData bleData)
    {
        this.bleData = bleData;
    }

    public void setCloudData(TemperatureLog cloudData)
    {
        this.cloudData = cloudData;
    }

    public void setInterval(TempLogInterval interval)
    {
        this.interval = interval;
    }

    public void setUpdateInterval(Integer updateInterval)
    {
        this.updateInterval = updateInterval;
    }

    public enum Cmd
    {
        TEMPLOG_ABORT_REQ, TEMPLOG_BLE_REQ, TEMPLOG_CLOUD_REQ, TEMPLOG_RESET_REQ
    }
}
