package eu.ralvara.app.event;

/**
 * Posted on the EventBus: the id of an alert the service revoked.
 */
public class AlertRevokedEvent {

    private final String id;

    public AlertRevokedEvent(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
