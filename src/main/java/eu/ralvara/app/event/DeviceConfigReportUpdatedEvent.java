package eu.ralvara.app.event;

/**
 * Posted on the EventBus: the device configuration report changed.
 */
public class DeviceConfigReportUpdatedEvent {
    public DeviceConfigReportUpdatedEvent() {
    }
}
