package eu.ralvara.app.event;

import eu.ralvara.common.model.Driver;

/**
 * Posted on the EventBus: the driver the service answered.
 */
public class DriverEvent {

    private final Driver driver;

    public DriverEvent(Driver driver) {
        this.driver = driver;
    }

    public Driver getDriver() {
        return driver;
    }
}
