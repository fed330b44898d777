/*
 * Event wrapping one OBU update download state; the field is not final, but nothing here reassigns
 * it after construction.
 */
package eu.ralvara.app.event;

import eu.ralvara.common.model.ObuUpdateDownloadState;

public class ObuUpdateDownloadStateEvent {

    private ObuUpdateDownloadState state;

    public ObuUpdateDownloadStateEvent(ObuUpdateDownloadState state) {
        this.state = state;
    }

    public ObuUpdateDownloadState getState() {
        return state;
    }

}
