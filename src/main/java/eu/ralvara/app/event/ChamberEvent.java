package eu.ralvara.app.event;

import eu.ralvara.common.model.Chamber;

/**
 * Posted on the EventBus: the chamber data the service answered.
 */
public class ChamberEvent {

    private final Chamber chamber;

    public ChamberEvent(Chamber chamber) {
        this.chamber = chamber;
    }

    public Chamber getChamber() {
        return chamber;
    }
}
