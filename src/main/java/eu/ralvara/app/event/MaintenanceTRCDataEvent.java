package eu.ralvara.app.event;

import eu.ralvara.common.model.GWProTempRecCalibration;

/**
 * Posted on the EventBus: temperature recorder calibration data, or that the device does not support it.
 */
public class MaintenanceTRCDataEvent {

    private final GWProTempRecCalibration calibration;
    private final boolean notSupported;

    public MaintenanceTRCDataEvent(GWProTempRecCalibration calibration, boolean notSupported) {
        this.calibration = calibration;
        this.notSupported = notSupported;
    }

    public GWProTempRecCalibration getCalibration() {
        return calibration;
    }

    public boolean isNotSupported() {
        return notSupported;
    }
}
