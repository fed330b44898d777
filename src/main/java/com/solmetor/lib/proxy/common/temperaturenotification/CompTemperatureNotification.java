/*
 * Polls all temperatures on a timer and posts a notification when a sensor's temperature state or
 * an asset's state changes. Each refresh queries every asset and keeps one temperature state
 * machine per sensor that has both range bounds, plus one asset state machine per asset with
 * surveillance active. Each machine is fed current data, and any change goes to the injected
 * sender. The machines live across refreshes in two maps keyed by display name. Sensor machines
 * are dropped when their sensor disappears or loses a bound; asset machines are dropped when their
 * asset disappears.
 */
package com.solmetor.lib.proxy.common.temperaturenotification;

import com.torlerel.rt.core.Component;
import com.torlerel.rt.core.Trace;
import com.torlerel.rt.core.msg.ETFMessage;
import com.solmetor.lib.proxy.common.appmgr.handler.IQueryTemperatures;
import com.solmetor.lib.proxy.common.appmgr.handler.TemperaturesHandler;

import eu.ralvara.common.model.TemperatureAsset;
import eu.ralvara.common.model.TemperatureSensor;
import eu.ralvara.common.model.Temperatures;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Component handling temperature notifications to the
 * statusbar
 */
public class CompTemperatureNotification extends Component {

    private final static String TAG = "TempNotification";

    /**
     * Counts id-1 ticks from 0, so the very first tick refreshes.
     */
    private int timerCounter;

    /**
     * Keyed by display name, underscore and sensor index, for example "Truck_3". Keeping machines
     * here carries their state from one refresh to the next, so a notification depends on update
     * reporting a change.
     */
    private final Map<String, ITemperatureStateMachine> stateMachineMap = new HashMap<>();
    /**
     * Keyed by asset display name, so assets with the same display name share one machine.
     */
    private final Map<String, IAssetStateMachine> assetStateMachineMap = new HashMap<>();

    private final INotificationSender notificationSender;
    private final IQueryTemperatures iQueryTemperaturesInterface;

    /**
     * Both collaborators are required. The sender is checked first, and either one being null
     * throws NullPointerException.
     */
    public CompTemperatureNotification(String name, IQueryTemperatures iQueryTemperaturesInterface, INotificationSender notificationSender) {
        super(name);
        if (notificationSender == null) {
            throw new NullPointerException("notificationSender must not be null!");
        }
        this.notificationSender = notificationSender;
        if (iQueryTemperaturesInterface == null) {
            throw new NullPointerException("IQueryTemperaturesInterface must not be null!");
        }
        this.iQueryTemperaturesInterface = iQueryTemperaturesInterface;
    }

    @Override
    public void trigger(ETFMessage etfMessage) {

    }

    /**
     * Only timer id 1 counts: ticks 0, 1, 2 and so on refresh at 0, 10, 20. If the refresh throws,
     * the increment is skipped, so the next tick retries at once. Exceptions are traced and
     * swallowed so that later ticks keep running.
     */
    @Override
    public void onTimer(int id) {
        try {
            if (id == 1) {
                // refresh on every 10th tick
                if (timerCounter % 10 == 0) {
                    refreshStateMachines();
                }
                this.timerCounter++;
            }
        } catch (Exception e) {
            Trace.e(TAG, "Unexpected exception in onTimer", e);
        }
    }

    /**
     * Runs one full pass. A null Temperatures or asset array leaves both maps untouched, with no
     * cleanup.
     */
    public void refreshStateMachines() throws TemperaturesHandler.QueryFailedException {
        Map<String, TemperatureSensor> sensorMap = new HashMap<>();
        Map<String, TemperatureAsset> assetMap = new HashMap<>();

        // null is passed as the query argument, and QueryFailedException propagates to the caller.
        Temperatures temperatures = iQueryTemperaturesInterface.queryTemperatures(null);
        if (temperatures != null) {
            TemperatureAsset[] temperatureAssets = temperatures.getAssets();
            if (temperatureAssets != null) {
                for (TemperatureAsset temperatureAsset : temperatureAssets) {
                    if (temperatureAsset != null) {
                        assetMap.put(temperatureAsset.getDisplayName(), temperatureAsset);
                        if (temperatureAsset.getTemperatureSensors() != null) {
                            for (TemperatureSensor temperatureSensor : temperatureAsset.getTemperatureSensors()) {
                                if (temperatureSensor != null) {
                                    // sensors of the same asset with the same index share one key
                                    // and overwrite each other

                                    String sensorKey = temperatureAsset.getDisplayName() + "_" + String.valueOf(temperatureSensor.getIndex());
                                    sensorMap.put(sensorKey, temperatureSensor);

                                    if (hasActiveTemperatureRange(temperatureSensor)) {

                                        ITemperatureStateMachine temperatureStateMachine = stateMachineMap.get(sensorKey);

                                        // A machine is built from the range present when it is
                                        // first created; later refreshes reuse it and do not
                                        // rebuild it from a newer range.
                                        if (temperatureStateMachine == null) {
                                            Trace.d(TAG, "add statemachine for sensor " + sensorKey);
                                            // create default state machine with an absolute hysteresis
                                            // of 0,5 degree
                                            temperatureStateMachine = TemperatureStateMachineFactory.create(temperatureSensor.getTemperatureRange(), 0.5d, 0.5d);
                                            stateMachineMap.put(sensorKey, temperatureStateMachine);
                                        }

                                        // Called with the current sensor on every refresh; its
                                        // return value decides whether a notification with the
                                        // machine's new state is sent.
                                        boolean stateChanged = temperatureStateMachine.update(temperatureSensor);

                                        if (stateChanged) {
                                            Trace.d(TAG, "send notification for sensor " + sensorKey);
                                            notificationSender.sendNotification(this, temperatureAsset.getDisplayName(), temperatureSensor, temperatureStateMachine.getState(), temperatureAsset.getTimestamp());
                                        }
                                    }
                                }
                            }

                            // asset state machine
                            if (temperatureAsset.isTemperatureSurveillanceActive()) {
                                // Machines are created and updated only while surveillance is
                                // active. When surveillance turns off, the machine stays in the
                                // map but is no longer updated.
                                IAssetStateMachine assetStateMachine = assetStateMachineMap.get(temperatureAsset.getDisplayName());
                                if (assetStateMachine == null) {
                                    Trace.d(TAG, "add asset statemachine for asset " + temperatureAsset.getDisplayName());
                                    assetStateMachine = new AssetStateMachine();
                                    assetStateMachineMap.put(temperatureAsset.getDisplayName(), assetStateMachine);
                                }

                                boolean assetStateChanged = assetStateMachine.update(temperatureAsset);
                                if (assetStateChanged) {
                                    Trace.d(TAG, "send asset timeout notification for asset " + temperatureAsset.getDisplayName());
                                    // The asset's timestamp goes to the sender as the last
                                    // communication time, together with the current time.
                                    notificationSender.sendAssetNotification(this, temperatureAsset.getDisplayName(), temperatureAsset.getTimestamp(), new Date());
                                }
                            }
                        }
                    }
                }
                // remove state machines for all removed sensors
                List<String> sensorKeysToRemove = new ArrayList<>();
                // Keys are collected first and removed after the loop, because removing from the
                // map while iterating its keySet would throw ConcurrentModificationException.
                for (String existingSensor : stateMachineMap.keySet()) {
                    if (!sensorMap.containsKey(existingSensor)) {
                        Trace.d(TAG, "remove statemachine for non existing sensor " + existingSensor);
                        sensorKeysToRemove.add(existingSensor);
                    } else {
                        // make sure the concerned temperature sensor still has a defined temprange
                        if (!hasActiveTemperatureRange(sensorMap.get(existingSensor))) {
                            Trace.d(TAG, "remove statemachine for inactive sensor " + existingSensor);
                            sensorKeysToRemove.add(existingSensor);
                        }
                    }
                }
                for (String sensorKey : sensorKeysToRemove) {
                    stateMachineMap.remove(sensorKey);
                }
                // The same list is cleared and reused for the asset keys.
                sensorKeysToRemove.clear();

                for (String existingAssetSensor : assetStateMachineMap.keySet()) {
                    // Asset machines are removed only when their display name no longer appears in
                    // the query result.
                    if (!assetMap.containsKey(existingAssetSensor)) {
                        Trace.d(TAG, "remove statemachine for non existing asset " + existingAssetSensor);
                        sensorKeysToRemove.add(existingAssetSensor);
                    }
                }
                for (String sensorKey : sensorKeysToRemove) {
                    assetStateMachineMap.remove(sensorKey);
                }
            }
        }
    }

    /**
     * A sensor counts as active only if its range has both a minimum and a maximum; a range with
     * just one bound gets no state machine.
     */
    private static boolean hasActiveTemperatureRange(TemperatureSensor temperatureSensor) {
        return ((temperatureSensor.getTemperatureRange() != null)
                && (temperatureSensor.getTemperatureRange().getMaxTemperature() != null)
                && (temperatureSensor.getTemperatureRange().getMinTemperature() != null));
    }
}
