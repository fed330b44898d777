package eu.ralvara.common.model;

import java.io.Serializable;

/**
 * Reply to a picture taken for a stop.
 */
public class StopPictureResponse implements Serializable
{
    private static final long serialVersionUID = 1L;
}
