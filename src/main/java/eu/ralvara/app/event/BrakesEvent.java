package eu.ralvara.app.event;

import eu.ralvara.common.model.Brakes;

/**
 * Posted on the EventBus: the brakes data the service answered.
 */
public class BrakesEvent {

    private final Brakes brakes;

    public BrakesEvent(Brakes brakes) {
        this.brakes = brakes;
    }

    public Brakes getBrakes() {
        return brakes;
    }
}
