/*
 * Immutable holder handing Temperatures to EventBus subscribers; the final field keeps the same
 * reference from construction on.
 */
package eu.ralvara.app.event;

import eu.ralvara.common.model.Temperatures;

/**
 * Posted on the EventBus: the temperatures.
 */
public class TemperaturesEvent {

    private final Temperatures temperatures;

    public TemperaturesEvent(Temperatures temperatures) {
        this.temperatures = temperatures;
    }

    public Temperatures getTemperatures() {
        return temperatures;
    }
}
