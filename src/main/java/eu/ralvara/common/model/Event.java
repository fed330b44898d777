package eu.ralvara.common.model;

import java.io.Serializable;

/**
 * Vehicle event of the map data.
 */
public class Event implements Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * Movement state of the vehicle.
     */
    public enum State { UNKNOWN, STANDING, DRIVING }
}
