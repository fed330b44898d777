/*
 * Immutable event wrapping one VehicleData instance, set at construction and exposed through a
 * single getter.
 */
package eu.ralvara.app.event;

import eu.ralvara.common.model.VehicleData;

public class VehicleDataEvent {

    private final VehicleData vehicleData;

    public VehicleDataEvent(VehicleData vehicleData) {
        this.vehicleData = vehicleData;
    }

    public VehicleData getVehicleData() {
        return vehicleData;
    }
}
