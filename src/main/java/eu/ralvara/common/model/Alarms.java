/*
 * A serializable container of Alarm objects kept in the order they were added.
 */
package eu.ralvara.common.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The alarms sent to the UI in one reply.
 */
public class Alarms implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final ArrayList<Alarm> alarms = new ArrayList<>();

    public void addAlarm(Alarm alarm)
    {
        alarms.add(alarm);
    }

    public void clearAlarms()
    {
        alarms.clear();
    }

    public ArrayList<Alarm> getAlarms()
    {
        // Returns the live list, so edits by the caller change this object.
        return alarms;
    }
}
