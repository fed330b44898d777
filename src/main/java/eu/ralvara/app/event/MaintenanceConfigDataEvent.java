package eu.ralvara.app.event;

import eu.ralvara.common.model.GWProConfig;

/**
 * Posted on the EventBus: GW Pro configuration data.
 */
public class MaintenanceConfigDataEvent {

    private final GWProConfig config;

    public MaintenanceConfigDataEvent(GWProConfig config) {
        this.config = config;
    }

    public GWProConfig getConfig() {
        return config;
    }
}
