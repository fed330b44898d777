package eu.ralvara.app.event;

import eu.ralvara.common.model.Trailer;

/**
 * Posted on the EventBus: one trailer.
 */
public class TrailerEvent {

    private final Trailer trailer;

    public TrailerEvent(Trailer trailer) {
        this.trailer = trailer;
    }

    public Trailer getTrailer() {
        return trailer;
    }
}
