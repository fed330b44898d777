/*
 * Collects the system notifications of one reply in the order they are added.
 */
package eu.ralvara.common.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The system notifications sent to the UI in one reply.
 */
public class SysNotifications implements Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * Final and created here, so the list is never null; clearSysNotes empties it in place, and
     * getSysNotes returns this same list, so a caller's changes to it change the reply.
     */
    private final ArrayList<SystNotification> sysNotes = new ArrayList<>();

    public void addSysNote(SystNotification sysNote)
    {
        sysNotes.add(sysNote);
    }

    public void clearSysNotes()
    {
        sysNotes.clear();
    }

    public ArrayList<SystNotification> getSysNotes()
    {
        return sysNotes;
    }
}
