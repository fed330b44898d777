/*
 * Immutable event carrying one OBU update state, set once in the constructor and returned
 * unchanged.
 */
package eu.ralvara.app.event;

import eu.ralvara.common.model.ObuUpdateState;

public class ObuUpdateStateEvent {

    private final ObuUpdateState state;

    public ObuUpdateStateEvent(ObuUpdateState state) {
        this.state = state;
    }

    public ObuUpdateState getState() {
        return state;
    }
}
