package eu.ralvara.app.event;

import eu.ralvara.common.model.IGurts;

/**
 * Posted on the EventBus: all iGurt straps.
 */
public class IGurtsEvent {

    private final IGurts iGurts;

    public IGurtsEvent(IGurts iGurts) {
        this.iGurts = iGurts;
    }

    public IGurts getIGurts() {
        return iGurts;
    }
}
