package eu.ralvara.common.model;

import java.io.Serializable;

/**
 * Cooling fuel data of a vehicle, sent to the UI as a reply value.
 */
public class CoolingFuel implements Serializable
{
    private static final long serialVersionUID = 1L;
}
