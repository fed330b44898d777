package eu.ralvara.app.event;

import eu.ralvara.common.model.BtDevConnDiag;

/**
 * Posted on the EventBus: Bluetooth device connection diagnostics.
 */
public class BtDevConnDiagEvent {

    private final BtDevConnDiag btDevConnDiag;

    public BtDevConnDiagEvent(BtDevConnDiag btDevConnDiag) {
        this.btDevConnDiag = btDevConnDiag;
    }

    public BtDevConnDiag getBtDevConnDiag() {
        return btDevConnDiag;
    }
}
