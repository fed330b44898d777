package eu.ralvara.common.model;

import java.io.Serializable;

/**
 * Chamber data of a vehicle, sent to the UI as a reply value.
 */
public class Chamber implements Serializable
{
    private static final long serialVersionUID = 1L;
}
