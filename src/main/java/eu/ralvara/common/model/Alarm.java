package eu.ralvara.common.model;

import java.io.Serializable;
import java.util.Date;

/**
 * One alarm of the alarm store: its id there, the context it came with, type, state (1 new,
 * 2 read, 3 acknowledged), the asset it concerns, the text and the time it arose.
 */
public class Alarm implements Serializable
{
    private static final long serialVersionUID = 1L;

    private String dbId;
    private String context;
    private int type;
    private int state;
    private String asset;
    private String message;
    private Date timestamp;

    public static Alarm createInstance(String dbId, String context, int type, int state, String asset, String message,
                                       Date timestamp)
    {
        Alarm alarm = new Alarm();
        alarm.dbId = dbId;
        alarm.context = context;
        alarm.type = type;
        alarm.state = state;
        alarm.asset = asset;
        alarm.message = message;
        alarm.timestamp = timestamp;
        return alarm;
    }

    public String getDbId()
    {
        return dbId;
    }

    public int getType()
    {
        return type;
    }

    public int getState()
    {
        return state;
    }

    public void setState(int state)
    {
        this.state = state;
    }

    public String getAsset()
    {
        return asset;
    }

    public String getMessage()
    {
        return message;
    }

    public Date getTimestamp()
    {
        return timestamp;
    }
}
