package eu.ralvara.common.model;

import java.io.Serializable;

/**
 * Elevating roof data of a vehicle, sent to the UI as a reply value.
 */
public class ElevatingRoof implements Serializable
{
    private static final long serialVersionUID = 1L;
}
