package eu.ralvara.app.event;

import eu.ralvara.common.model.Vehicle;

/**
 * Posted on the EventBus: one vehicle.
 */
public class VehicleEvent {

    private final Vehicle vehicle;

    public VehicleEvent(Vehicle vehicle) {
        this.vehicle = vehicle;
    }

    public Vehicle getVehicle() {
        return vehicle;
    }
}
