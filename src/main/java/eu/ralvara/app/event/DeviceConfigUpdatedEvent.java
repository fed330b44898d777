package eu.ralvara.app.event;

/**
 * Posted on the EventBus: the device configuration changed.
 */
public class DeviceConfigUpdatedEvent {
    public DeviceConfigUpdatedEvent() {
    }
}
