package eu.ralvara.common.model.boxconfig.report;

public class DevCfgInstallerReportModel {

    // Header values
    public String nameInstaller;
    public String company;
    public String comment;
    public String signatureRefId;
    public static final String FileRefIdPrefix = "ReportSignature";

    /**
     * Maps a UI field identifier to one field and stores the value as given, even null. An unknown
     * identifier changes nothing and returns false, so the caller can try another model.
     */
    public boolean applyReportUiChange(final String identifier, final String value) {
        if (DeviceConfigReport.UserInputFields.INSTALL_NAME.toString().equals(identifier)) {
            nameInstaller = value;
        } else if (DeviceConfigReport.UserInputFields.INSTALL_COMPANY.toString().equals(identifier)) {
            company = value;
        } else if (DeviceConfigReport.UserInputFields.INSTALL_NOTES.toString().equals(identifier)) {
            comment = value;
        } else if (DeviceConfigReport.UserInputFields.INSTALL_SIGNATURE.toString().equals(identifier)) {
            signatureRefId = value;
        } else {
            return false;
        }
        return true;
    }

    public DeviceConfigReport.State calcState() {
        if (company != null && company.length() > 0) {
            if (nameInstaller != null && nameInstaller.length() > 0) {
                if (signatureRefId != null && signatureRefId.length() > 0) {
                    return DeviceConfigReport.State.READY;
                }
            }
        }
        return DeviceConfigReport.State.TODO;
    }

    public void init() {
        comment = null;
        company = null;
        nameInstaller = null;
        signatureRefId = null;
    }

    public String getReportName() {
        return "install";
    }

    public void resetUserInput() {
        company = null;
        nameInstaller = null;
        comment = null;
        signatureRefId = null;
    }

    public void clearSignalValues() {
        // Nothing to do
    }

    public DevCfgInstallerReportModel getCopy() {
        DevCfgInstallerReportModel clone = new DevCfgInstallerReportModel();
        clone.comment = comment;
        clone.company = company;
        clone.nameInstaller = nameInstaller;
        clone.signatureRefId = signatureRefId;
        return clone;
    }

}
