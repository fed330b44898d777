package eu.ralvara.app.event;

/**
 * Posted on the EventBus: a predefined message text the driver picked.
 */
public class CustomMessageEvent {

    private final String message;

    public CustomMessageEvent(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
