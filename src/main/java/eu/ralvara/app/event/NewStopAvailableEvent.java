package eu.ralvara.app.event;

/**
 * Posted on the EventBus: a new stop arrived for a tour.
 */
public class NewStopAvailableEvent {

    private final String tourId;

    public NewStopAvailableEvent(String tourId) {
        this.tourId = tourId;
    }

    public String getTourId() {
        return tourId;
    }
}
