/*
 * Groups the alarms the TCC backend reports for one asset with the asset's id, name and a
 * description. The constructor sets every field once, and only the alarm list, the same list that
 * was passed in, is read back.
 */
package eu.ralvara.common.model;

import java.io.Serializable;
import java.util.List;

/**
 * Alarm group of the TCC backend for one asset.
 */
public class TccAlarm implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final String assetId;
    private final String assetName;
    private final String alarmDescription;
    private final List<TccAlarmData> alarms;

    public TccAlarm(String assetId, String assetName, String alarmDescription, List<TccAlarmData> alarms)
    {
        this.assetId = assetId;
        this.assetName = assetName;
        this.alarmDescription = alarmDescription;
        this.alarms = alarms;
    }

    public List<TccAlarmData> getAlarms()
    {
        return alarms;
    }
}
