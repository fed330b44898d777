package eu.ralvara.app.event;

import eu.ralvara.common.model.Tour;

/**
 * Posted on the EventBus: one tour.
 */
public class TourEvent {

    private final Tour tour;

    public TourEvent(Tour tour) {
        this.tour = tour;
    }

    public Tour getTour() {
        return tour;
    }
}
