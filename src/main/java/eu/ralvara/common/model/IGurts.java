/*
 * Holds a list of IGurt sensors with their interval and alarm settings, and can derive a filtered
 * copy that keeps only sensors reporting an active alarm. getAlarmsOnlyIGurts copies the three
 * settings and builds a new list, so the original list is never changed. The IGurt objects
 * themselves are shared by both holders.
 */
package eu.ralvara.common.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The iGurt belt tension sensors of a vehicle with their alarm settings.
 */
public class IGurts implements Serializable
{
    private static final long serialVersionUID = 1L;
    private List<IGurt> iGurts;
    private long timeoutInterval;
    private Integer updateInterval;
    private boolean alarmsEnabled;

    public IGurts getAlarmsOnlyIGurts()
    {
        IGurts alarmsOnly = new IGurts();
        alarmsOnly.alarmsEnabled = alarmsEnabled;
        alarmsOnly.timeoutInterval = timeoutInterval;
        alarmsOnly.updateInterval = updateInterval;
        // A new list is always made, even when iGurts is null, so the copy never holds a null
        // list: for null or all-quiet input the list is empty.
        alarmsOnly.iGurts = new ArrayList<>();
        if (iGurts != null) {
            for (IGurt iGurt : iGurts) {
                // Null entries are skipped, so isAlarmActive is never called on null.
                if (iGurt != null && iGurt.isAlarmActive())
                    alarmsOnly.iGurts.add(iGurt);
            }
        }
        return alarmsOnly;
    }

    public List<IGurt> getIGurts()
    {
        return iGurts;
    }

    public void setIGurts(List<IGurt> iGurts)
    {
        this.iGurts = iGurts;
    }

    public long getTimeoutInterval()
    {
        return timeoutInterval;
    }

    public void setTimeoutInterval(long timeoutInterval)
    {
        this.timeoutInterval = timeoutInterval;
    }

    public Integer getUpdateInterval()
    {
        return updateInterval;
    }

    public void setUpdateInterval(Integer updateInterval)
    {
        this.updateInterval = updateInterval;
    }

    public boolean isAlarmsEnabled()
    {
        return alarmsEnabled;
    }

    public void setAlarmsEnabled(boolean alarmsEnabled)
    {
        this.alarmsEnabled = alarmsEnabled;
    }
}
