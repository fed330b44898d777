package eu.ralvara.app.event;

/**
 * Posted on the EventBus: a new system notification arrived.
 */
public class NewSysNotificationEvent {
    public NewSysNotificationEvent() {
    }
}
