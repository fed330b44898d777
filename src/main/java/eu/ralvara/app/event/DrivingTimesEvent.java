/*
 * Carries driving times to EventBus subscribers in one of two forms, a DrivingTime or a
 * DrivingTimeSL, kept exactly as passed in.
 */
package eu.ralvara.app.event;

import eu.ralvara.common.model.DrivingTime;
import eu.ralvara.common.model.DrivingTimeSL;

/**
 * Posted on the EventBus: driving times; one of the two is set.
 */
public class DrivingTimesEvent {

    private final DrivingTime drivingTimes;
    private final DrivingTimeSL drivingTimesSl;

    /**
     * Neither argument is checked, so a subscriber finds out which form was sent by testing which
     * getter returns non-null.
     */
    public DrivingTimesEvent(DrivingTime drivingTimes, DrivingTimeSL drivingTimesSl) {
        this.drivingTimes = drivingTimes;
        this.drivingTimesSl = drivingTimesSl;
    }

    public DrivingTime getDrivingTimes() {
        return drivingTimes;
    }

    public DrivingTimeSL getDrivingTimesSl() {
        return drivingTimesSl;
    }
}
