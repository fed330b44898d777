package eu.ralvara.common.model;

import java.io.Serializable;

/**
 * Temperature part of a device configuration.
 */
public class DeviceConfigTemper implements Serializable
{
    private static final long serialVersionUID = 1L;

    public enum ReaderTypes
    {
        NA
    }
}
