package eu.ralvara.common.helper;

/**
 * Driver task actions the UI sends to the service.
 */
public class DriverTaskHelper
{
    public enum DriverTaskActionType
    {
        REFRESH_ON_OPEN
    }
}
