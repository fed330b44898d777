package eu.ralvara.app.event;

import eu.ralvara.common.model.BtDevConnData;

/**
 * Posted on the EventBus: Bluetooth device connection data.
 */
public class BtDevConnDataEvent {

    private final BtDevConnData btDevConnData;

    public BtDevConnDataEvent(BtDevConnData btDevConnData) {
        this.btDevConnData = btDevConnData;
    }

    public BtDevConnData getBtDevConnData() {
        return btDevConnData;
    }
}
