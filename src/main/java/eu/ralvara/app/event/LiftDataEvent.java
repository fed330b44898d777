package eu.ralvara.app.event;

import eu.ralvara.common.model.LiftData;

/**
 * Posted on the EventBus: the tail lift data.
 */
public class LiftDataEvent {

    private final LiftData liftData;

    public LiftDataEvent(LiftData liftData) {
        this.liftData = liftData;
    }

    public LiftData getLiftData() {
        return liftData;
    }
}
