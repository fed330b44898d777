package eu.ralvara.app.event;

/**
 * Posted on the EventBus: the temperature log changed.
 */
public class TempLogUpdateEvent {
    public TempLogUpdateEvent() {
    }
}
