package eu.ralvara.app.event;

import eu.ralvara.common.model.boxconfig.report.DeviceConfigReport;

/**
 * Posted on the EventBus: a device configuration report.
 */
public class DeviceConfigReportEvent {

    private final DeviceConfigReport report;

    public DeviceConfigReportEvent(DeviceConfigReport report) {
        this.report = report;
    }

    public DeviceConfigReport getReport() {
        return report;
    }
}
