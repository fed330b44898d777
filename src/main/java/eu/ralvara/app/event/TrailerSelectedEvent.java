package eu.ralvara.app.event;

/**
 * Posted on the EventBus: the id of the trailer the driver selected.
 */
public class TrailerSelectedEvent {

    private final String trailer;

    public TrailerSelectedEvent(String trailer) {
        this.trailer = trailer;
    }

    public String getTrailer() {
        return trailer;
    }
}
