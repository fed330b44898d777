package eu.ralvara.app.event;

import eu.ralvara.common.model.Diagnose;

/**
 * Posted on the EventBus: the diagnostics the service answered.
 */
public class DiagnosticsEvent {

    private final Diagnose diagnose;

    public DiagnosticsEvent(Diagnose diagnose) {
        this.diagnose = diagnose;
    }

    public Diagnose getDiagnose() {
        return diagnose;
    }
}
