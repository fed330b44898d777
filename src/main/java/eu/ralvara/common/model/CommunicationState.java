/*
 * Serializable holder of the service's connection state as shown to the driver: an overall ok
 * flag, a server-connected flag, a message and an id. All four are written through setters, and
 * the ok flag is the one that is read back through a getter.
 */
package eu.ralvara.common.model;

import java.io.Serializable;

/**
 * State of the connection of the service to the server, as shown to the driver.
 */
public class CommunicationState implements Serializable
{
    private static final long serialVersionUID = 1L;
    private boolean allOk;
    private boolean connectedToServer;
    private String message;
    private String uniqueId;

    public boolean getAllOk()
    {
        return allOk;
    }

    public void setAllOk(boolean allOk)
    {
        this.allOk = allOk;
    }

    public void setConnectedToServer(boolean connectedToServer)
    {
        this.connectedToServer = connectedToServer;
    }

    public void setMessage(String message)
    {
        this.message = message;
    }

    public void setUniqueId(String uniqueId)
    {
        this.uniqueId = uniqueId;
    }
}
