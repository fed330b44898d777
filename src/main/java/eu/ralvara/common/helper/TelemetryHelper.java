package eu.ralvara.common.helper;

/**
 * Telemetry actions the UI sends to the service (DriverAction TELEMETRY_ACTION).
 */
public class TelemetryHelper
{
    public enum telemetryActions
    {
        EVENT, LOG_TRIGGER
    }
}
