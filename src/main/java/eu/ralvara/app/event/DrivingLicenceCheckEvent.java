package eu.ralvara.app.event;

import eu.ralvara.common.model.DrivingLicenceCheck;

/**
 * Posted on the EventBus: the driving licence check data.
 */
public class DrivingLicenceCheckEvent {

    private final DrivingLicenceCheck drivingLicenceData;

    public DrivingLicenceCheckEvent(DrivingLicenceCheck drivingLicenceData) {
        this.drivingLicenceData = drivingLicenceData;
    }

    public DrivingLicenceCheck getDrivingLicenceData() {
        return drivingLicenceData;
    }
}
