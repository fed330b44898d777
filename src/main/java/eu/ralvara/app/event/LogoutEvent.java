package eu.ralvara.app.event;

/**
 * Posted on the EventBus: the result of a logout.
 */
public class LogoutEvent {

    private final boolean success;

    public LogoutEvent(boolean success) {
        this.success = success;
    }

    public boolean isSuccess() {
        return success;
    }
}
