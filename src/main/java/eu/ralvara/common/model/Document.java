package eu.ralvara.common.model;

import java.io.Serializable;

/**
 * A document the driver can open, named by its title (the file name).
 */
public class Document implements Serializable
{
    private static final long serialVersionUID = 1L;

    public String mTitle;

    public Document(String title)
    {
        this.mTitle = title;
    }
}
