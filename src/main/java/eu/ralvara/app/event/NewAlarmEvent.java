package eu.ralvara.app.event;

/**
 * Posted on the EventBus: a new alarm arrived.
 */
public class NewAlarmEvent {
    public NewAlarmEvent() {
    }
}
