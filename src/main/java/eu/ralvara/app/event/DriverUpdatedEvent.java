package eu.ralvara.app.event;

/**
 * Posted on the EventBus: the application's driver was replaced (read it from Application).
 */
public class DriverUpdatedEvent {
    public DriverUpdatedEvent() {
    }
}
