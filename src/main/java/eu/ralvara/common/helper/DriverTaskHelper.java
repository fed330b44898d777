package eu.ralvara.common.helper;


public class DriverTaskHelper
{
    public enum DriverTaskActionType
    {
        REFRESH_ON_OPEN
    }
}
