package eu.ralvara.common.helper;


public class TelemetryHelper
{
    public enum telemetryActions
    {
        EVENT, LOG_TRIGGER
    }
}
