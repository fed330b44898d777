package eu.ralvara.app.event;

import eu.ralvara.common.model.GWProParams;

/**
 * Posted on the EventBus: GW Pro parameters.
 */
public class MaintenanceParamsDataEvent {

    private final GWProParams params;

    public MaintenanceParamsDataEvent(GWProParams params) {
        this.params = params;
    }

    public GWProParams getParams() {
        return params;
    }
}
