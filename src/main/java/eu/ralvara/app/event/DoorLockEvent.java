package eu.ralvara.app.event;

import eu.ralvara.common.model.DoorLock;

/**
 * Posted on the EventBus: the door lock data.
 */
public class DoorLockEvent {

    private final DoorLock doorLock;

    public DoorLockEvent(DoorLock doorLock) {
        this.doorLock = doorLock;
    }

    public DoorLock getDoorLock() {
        return doorLock;
    }
}
