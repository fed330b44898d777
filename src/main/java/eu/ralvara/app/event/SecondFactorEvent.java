/*
 * Immutable event carrying one SecondFactor value, passed in at construction and returned
 * unchanged by its only getter.
 */
package eu.ralvara.app.event;

import eu.ralvara.common.model.SecondFactor;

public class SecondFactorEvent {

    private final SecondFactor secondFactor;

    public SecondFactorEvent(SecondFactor secondFactor) {
        this.secondFactor = secondFactor;
    }

    public SecondFactor getSecondFactor() {
        return secondFactor;
    }
}
