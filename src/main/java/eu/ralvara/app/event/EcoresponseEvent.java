package eu.ralvara.app.event;

import eu.ralvara.common.model.Ecoresponse;

/**
 * Posted on the EventBus: the eco ranking.
 */
public class EcoresponseEvent {

    private final Ecoresponse ecoresponse;

    public EcoresponseEvent(Ecoresponse ecoresponse) {
        this.ecoresponse = ecoresponse;
    }

    public Ecoresponse getEcoresponse() {
        return ecoresponse;
    }
}
