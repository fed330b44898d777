package eu.ralvara.common.model;

import java.io.Serializable;

/**
 * Reply of the service to a request of the UI: whether it succeeded and the requested data.
 */
public class Response implements Serializable
{
    private static final long serialVersionUID = 1L;

    private boolean success;
    private Serializable value;

    public Response()
    {
    }

    public Response(boolean success, Serializable value)
    {
        this.success = success;
        this.value = value;
    }

    public void setSuccess(boolean success)
    {
        this.success = success;
    }

    public Serializable getValue()
    {
        return value;
    }

    public void setValue(Serializable value)
    {
        this.value = value;
    }
}
