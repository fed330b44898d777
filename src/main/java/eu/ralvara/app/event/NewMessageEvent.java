package eu.ralvara.app.event;

/**
 * Posted on the EventBus: a new message arrived.
 */
public class NewMessageEvent {

    private final String messageId;

    public NewMessageEvent(String messageId) {
        this.messageId = messageId;
    }

    public String getMessageId() {
        return messageId;
    }
}
