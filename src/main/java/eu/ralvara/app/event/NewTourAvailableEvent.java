package eu.ralvara.app.event;

/**
 * Posted on the EventBus: a new or changed tour arrived.
 */
public class NewTourAvailableEvent {

    private final String tourId;

    public NewTourAvailableEvent(String tourId) {
        this.tourId = tourId;
    }

    public String getTourId() {
        return tourId;
    }
}
