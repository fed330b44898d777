package eu.ralvara.app.event;

import eu.ralvara.common.model.GWProSignals;

/**
 * Posted on the EventBus: GW Pro signals.
 */
public class MaintenanceSignalsDataEvent {

    private final GWProSignals signals;

    public MaintenanceSignalsDataEvent(GWProSignals signals) {
        this.signals = signals;
    }

    public GWProSignals getSignals() {
        return signals;
    }
}
