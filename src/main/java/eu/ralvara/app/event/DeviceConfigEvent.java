/*
 * Carries one DeviceConfig, fixed in the constructor, from the poster to EventBus subscribers, who
 * read it through getDeviceConfig.
 */
package eu.ralvara.app.event;

import eu.ralvara.common.model.DeviceConfig;

/**
 * Posted on the EventBus: a device configuration.
 */
public class DeviceConfigEvent {

    private final DeviceConfig deviceConfig;

    public DeviceConfigEvent(DeviceConfig deviceConfig) {
        this.deviceConfig = deviceConfig;
    }

    public DeviceConfig getDeviceConfig() {
        return deviceConfig;
    }
}
