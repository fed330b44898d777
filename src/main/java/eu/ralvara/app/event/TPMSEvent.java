package eu.ralvara.app.event;

import eu.ralvara.common.model.TPMS;

/**
 * Posted on the EventBus: the tyre pressure data.
 */
public class TPMSEvent {

    private final TPMS tpms;

    public TPMSEvent(TPMS tpms) {
        this.tpms = tpms;
    }

    public TPMS getTpms() {
        return tpms;
    }
}
