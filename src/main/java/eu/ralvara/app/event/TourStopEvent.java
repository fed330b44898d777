package eu.ralvara.app.event;

import eu.ralvara.common.model.TourStop;

/**
 * Posted on the EventBus: one tour stop.
 */
public class TourStopEvent {

    private final TourStop tourStop;

    public TourStopEvent(TourStop tourStop) {
        this.tourStop = tourStop;
    }

    public TourStop getTourStop() {
        return tourStop;
    }
}
