/*
 * Holds the vehicle header of a device configuration report: the registration number and
 * manufacturer from UI edits, plus the box IMEI fed in by updateImei. updateImei also remembers
 * the previous IMEI, so isObuChangeDetected can tell when a different box was connected.
 */
package eu.ralvara.common.model.boxconfig.report;

public class DevCfgVehicleReportModel {

    // Header values
    public String registration_number;
    public String boxImei;
    public String manufacturer;

    public String type_report;
    public String last_boxImei = null;

    DevCfgVehicleReportModel(String type_report){
        init(type_report);
    }

    /**
     * Clears the header values but keeps last_boxImei, so an earlier IMEI still counts toward
     * change detection.
     */
    public void init(String type_report) {
        this.type_report = type_report;
        boxImei = null;
        registration_number = null;
        manufacturer = null;
    }

    public DeviceConfigReport.State calcState() {
        if (boxImei != null && boxImei.length() > 0) {
            if (registration_number != null && registration_number.length() > 0) {
                if (manufacturer != null && manufacturer.length() > 0) {
                    return DeviceConfigReport.State.READY;
                }
            }
        }
        return DeviceConfigReport.State.TODO;
    }

    public String getReportName() {
        return "header";
    }

    /**
     * The IMEI is not user input, so it survives a reset.
     */
    public void resetUserInput() {
        registration_number = null;
        manufacturer = null;
    }

     public boolean applyReportUiChange(final String key, final String value) {
        if (DeviceConfigReport.UserInputFields.LICENSE_PLATE.toString().equals(key)) {
            registration_number = value;
            return true;
        } else if (DeviceConfigReport.UserInputFields.TRUCK_MANUFACTURER.toString().equals(key)) {
            manufacturer = value;
            return true;
        }
        return false;
    }

    /**
     * Trace: with nothing stored, "A" sets both boxImei and last_boxImei to "A", so no change is
     * seen. A later "B" moves "A" into last_boxImei and reports a change, and repeating "B" keeps
     * that state. Null or empty input is ignored.
     */
    public void updateImei(final String imei) {
        if (imei != null && imei.length() > 0) {
            if (!imei.equals(boxImei)) {
                last_boxImei = boxImei;
            }
            boxImei = imei;
            if (last_boxImei == null || last_boxImei.length() == 0) {
                last_boxImei = imei;
            }
        }
    }

    public boolean isObuChangeDetected() {
        if (boxImei != null && !boxImei.equals(last_boxImei)) {
            return true;
        }
        return false;
    }

    public void clearSignalValues() {
        // Nothing to do
    }

    public DevCfgVehicleReportModel getCopy() {
        DevCfgVehicleReportModel clone = new DevCfgVehicleReportModel(type_report);
        clone.boxImei = boxImei;
        clone.last_boxImei = last_boxImei;
        clone.registration_number = registration_number;
        clone.manufacturer = manufacturer;
        return clone;
    }
}
