package eu.ralvara.common.model;

import java.io.Serializable;

/**
 * Reply to a picture taken for a task.
 */
public class TaskPictureResponse implements Serializable
{
    private static final long serialVersionUID = 1L;
}
