package com.solmetor.lib.proxy.common.temperaturenotification;

import eu.ralvara.common.model.TemperatureSensor;

/**
 * Follows one sensor's temperature against its range.
 */
public interface ITemperatureStateMachine {

    enum TemperatureState {
        TEMPERATURE_STATE_NORMAL,
        TEMPERATURE_STATE_HIGH,
        TEMPERATURE_STATE_LOW
    }

    /** @return true if the state changed */
    boolean update(TemperatureSensor sensor);

    TemperatureState getState();
}
