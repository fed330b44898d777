package eu.ralvara.app.event;

import eu.ralvara.common.model.ElevatingRoof;

/**
 * Posted on the EventBus: the elevating roof data.
 */
public class ElevatingRoofEvent {

    private final ElevatingRoof elevatingRoof;

    public ElevatingRoofEvent(ElevatingRoof elevatingRoof) {
        this.elevatingRoof = elevatingRoof;
    }

    public ElevatingRoof getElevatingRoof() {
        return elevatingRoof;
    }
}
