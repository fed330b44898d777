package com.solmetor.app.proxy.standalone;

import eu.ralvara.common.model.DrivingTime;

/**
 * A driving-time component (registered as "DRVTime") that holds the driver's current driving and
 * rest times.
 */
public interface ICompDrivingTime {
    /**
     * @return the current driving time data, or null if none is known
     */
    DrivingTime getCurrentDrivingTimeData();
}
