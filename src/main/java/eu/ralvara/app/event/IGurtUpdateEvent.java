package eu.ralvara.app.event;

import eu.ralvara.common.model.IGurt;

/**
 * Posted on the EventBus: one updated iGurt strap.
 */
public class IGurtUpdateEvent {

    private final IGurt iGurt;

    public IGurtUpdateEvent(IGurt iGurt) {
        this.iGurt = iGurt;
    }

    public IGurt getIGurt() {
        return iGurt;
    }
}
