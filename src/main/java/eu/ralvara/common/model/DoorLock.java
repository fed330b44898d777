package eu.ralvara.common.model;

import java.io.Serializable;

/**
 * Door lock data of a vehicle, sent to the UI as a reply value.
 */
public class DoorLock implements Serializable
{
    private static final long serialVersionUID = 1L;
}
