package eu.ralvara.app.fragment;

import eu.ralvara.common.model.CouplingRequest;

/**
 * Receives the trailer (or vehicle) the driver chose to couple or decouple, or canceled = true when
 * the choice was abandoned.
 */
public interface VehicleCouplingCallback {
    void onSelectTruckTrailer(boolean canceled, CouplingRequest.CouplingAction action, String selectedTrailer);
}
