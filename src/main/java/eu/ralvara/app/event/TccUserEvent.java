/*
 * Immutable event holding one TccUser, which is read back through getTccUserData.
 */
package eu.ralvara.app.event;

import eu.ralvara.common.model.TccUser;

public class TccUserEvent {
    private final TccUser tccUser;

    public TccUserEvent(TccUser tccUser) {
        this.tccUser = tccUser;
    }

    public TccUser getTccUserData() {
        return tccUser;
    }
}
