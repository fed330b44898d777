/*
 * Declares the two kinds of temperature notification: one for a single sensor's state, and one for
 * a whole asset carrying its last thermo communication time. Both get the component to send from.
 */
package com.solmetor.lib.proxy.common.temperaturenotification;

import com.torlerel.rt.core.Component;

import eu.ralvara.common.model.TemperatureSensor;

import java.util.Date;

/**
 * Shows the temperature notifications.
 */
public interface INotificationSender {
    void sendNotification(Component component, String assetName, TemperatureSensor sensor, ITemperatureStateMachine.TemperatureState state, Date timestamp);

    void sendAssetNotification(Component component, String assetName, Date lastThermoComTimestamp, Date timestamp);
}
