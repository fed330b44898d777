package eu.ralvara.app.event;

import eu.ralvara.common.model.CoolingFuel;

/**
 * Posted on the EventBus: the cooling unit fuel data.
 */
public class CoolingFuelEvent {

    private final CoolingFuel coolingFuel;

    public CoolingFuelEvent(CoolingFuel coolingFuel) {
        this.coolingFuel = coolingFuel;
    }

    public CoolingFuel getCoolingFuel() {
        return coolingFuel;
    }
}
