package eu.ralvara.app.event;

/**
 * Posted on the EventBus: the service acknowledged a message.
 */
public class RequestACKEvent {

    private final int requestId;

    public RequestACKEvent(int requestId) {
        this.requestId = requestId;
    }

    public int getRequestId() {
        return requestId;
    }
}
