/*
 * Groups the messages of one chat partner. getMessages returns the stored ArrayList itself, typed
 * as List, so a caller's changes reach this partner.
 */
package eu.ralvara.common.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Chat partner of the driver with the messages exchanged.
 */
public class Partner implements Serializable
{
    private static final long serialVersionUID = 1L;
    private ArrayList<Message> messages;
    private String name;
    private String uniqueId;

    public List<Message> getMessages()
    {
        return messages;
    }

    /**
     * Stores the caller's list itself; passing null leaves getMessages returning null.
     */
    public void setMessages(ArrayList<Message> messages)
    {
        this.messages = messages;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public void setUniqueId(String uniqueId)
    {
        this.uniqueId = uniqueId;
    }
}
