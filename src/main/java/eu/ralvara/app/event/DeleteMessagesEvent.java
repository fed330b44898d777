package eu.ralvara.app.event;

/**
 * Posted on the EventBus: the driver confirmed deleting all messages.
 */
public class DeleteMessagesEvent {
    public DeleteMessagesEvent() {
    }
}
