package eu.ralvara.common.model;

import java.io.Serializable;
import java.util.Date;

/**
 * One system notification of the notification store: its id there, the context it came with,
 * type, state, title, text, the time it arose and its level ("critical" or "standard").
 */
public class SystNotification implements Serializable
{
    private static final long serialVersionUID = 1L;

    private String dbId;
    private String context;
    private int type;
    private int state;
    private String title;
    private String message;
    private Date timestamp;
    private String level;

    public static SystNotification createInstance(String dbId, String context, int type, int state, String title,
                                                  String message, Date timestamp, String level)
    {
        SystNotification note = new SystNotification();
        note.dbId = dbId;
        note.context = context;
        note.type = type;
        note.state = state;
        note.title = title;
        note.message = message;
        note.timestamp = timestamp;
        note.level = level;
        return note;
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

    public String getTitle()
    {
        return title;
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
