package eu.ralvara.app.event;

import eu.ralvara.common.model.GWProDiagnostics;

/**
 * Posted on the EventBus: GW Pro diagnostics data.
 */
public class MaintenanceDiagnosticsDataEvent {

    private final GWProDiagnostics diagnostics;

    public MaintenanceDiagnosticsDataEvent(GWProDiagnostics diagnostics) {
        this.diagnostics = diagnostics;
    }

    public GWProDiagnostics getDiagnostics() {
        return diagnostics;
    }
}
