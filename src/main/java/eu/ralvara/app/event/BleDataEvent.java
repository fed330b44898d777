package eu.ralvara.app.event;

import eu.ralvara.common.model.connect.BleData;

/**
 * Posted on the EventBus: one BLE data answer.
 */
public class BleDataEvent {

    private final BleData bleData;

    public BleDataEvent(BleData bleData) {
        this.bleData = bleData;
    }

    public BleData getBleData() {
        return bleData;
    }
}
