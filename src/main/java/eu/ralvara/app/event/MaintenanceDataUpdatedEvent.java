package eu.ralvara.app.event;

/**
 * Posted on the EventBus: the maintenance data changed.
 */
public class MaintenanceDataUpdatedEvent {
    public MaintenanceDataUpdatedEvent() {
    }
}
