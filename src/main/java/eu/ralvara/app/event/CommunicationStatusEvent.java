package eu.ralvara.app.event;

import eu.ralvara.common.model.CommunicationState;

/**
 * Posted on the EventBus: the state of the connection to the backend.
 */
public class CommunicationStatusEvent {

    private final CommunicationState communicationState;

    public CommunicationStatusEvent(CommunicationState communicationState) {
        this.communicationState = communicationState;
    }

    public CommunicationState getCommunicationState() {
        return communicationState;
    }
}
