package eu.ralvara.app.event;

import java.util.ArrayList;

/**
 * Posted on the EventBus: the message list the service answered.
 */
public class MessagesEvent {

    private final ArrayList messages;

    public MessagesEvent(ArrayList messages) {
        this.messages = messages;
    }

    public ArrayList getMessages() {
        return messages;
    }
}
