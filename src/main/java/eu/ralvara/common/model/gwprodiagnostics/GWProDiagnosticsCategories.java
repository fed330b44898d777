/*
 * Keeps one diagnostics object per OBU feature group, plus a report-data object, and routes each
 * call to the right one by a DiagnosticsCategories value. The constructor runs init, which creates
 * only the groups that the OBU type, and for most groups the app, support. Because of that, every
 * per-group access checks for null and returns null or false for an absent group. Values arrive
 * from an OBU configuration, from parameters and signals read from the device, and from user
 * edits; an edit in a group other than the report data also marks the report data as changed.
 * Static helpers copy lists and gather signals by field name for the groups.
 */
package eu.ralvara.common.model.gwprodiagnostics;

import eu.ralvara.common.helper.AppCapabilities;
import eu.ralvara.common.helper.IOBUCapabilities;
import eu.ralvara.common.helper.OBUHelper;
import eu.ralvara.common.model.GWProParams;
import eu.ralvara.common.model.GWProSignals;
import eu.ralvara.common.model.OBU;
import eu.ralvara.common.model.OBUSignal;
import eu.ralvara.common.model.gwproconfig.GWProConfigCategories;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

/**
 * Every group field is public and may be null, so callers outside this class must make the same
 * null checks the dispatch methods here make.
 */
public class GWProDiagnosticsCategories implements Serializable {

    /**
     * Keys for the dispatch methods. GROUP_ALL has no group object of its own.
     * GROUP_COMPLETE_DIAGNOSTICS maps to reportDataDiagnostics. GROUP_RS232 matches no case in any
     * dispatch method, so it yields false, null or no change.
     */
    public enum DiagnosticsCategories {

        GROUP_ALL, GROUP_VEHICLE_OBU, GROUP_EBS, GROUP_TPMS, GROUP_RS232, GROUP_RS232_1, GROUP_RS232_2, GROUP_CAN2, GROUP_TEMP_REC, GROUP_INOUT, GROUP_TRUCKID, GROUP_FMS, GROUP_TCO, GROUP_COMPLETE_DIAGNOSTICS
    }

    public enum CategoryState {
        NONE, TODO, OK, NOK, NICHT_VERBAUT
    }

    /**
     * These values are passed unchanged to a group's applyDiagnosticsUiChange; this class does not
     * interpret them itself.
     */
    public enum UserInputFields {
        STATUS, COMMENT, USER, COMPANY, MANUFACTURER, FILENAME_SIGNATURE, PARAM_DIGOUT1, TOGGLE_COOLUNIT,EIPL_IMAGE,EIPL_ENABLED,RESET_EIPL_IMAGE,ADD_ADDITIONAL_EIPL_IMAGE, ADDITIONAL_POSITION_IMAGE, RESET_POSITION_IMAGE, EMAIL
    }


    /**
     * Its type selects the capability set in init and in both setConfig methods. It is assigned
     * only in the constructor and may be null.
     */
    private OBU mObu;

    /**
     * Backs GROUP_COMPLETE_DIAGNOSTICS. Unlike the other groups, init creates it whatever the
     * capabilities are, so it is non-null after construction unless a caller assigns null.
     */
    public ReportDataDiagnostics reportDataDiagnostics;
    public VehicleObuDataDiagnostics vehicleObuDataDiagnostics;
    public EBSDiagnostics ebsDiagnostics;
    public TPMSDiagnostics tpmsDiagnostics;
    /**
     * Both RS232 fields hold the same class; init gives them the port numbers 1 and 2 when it
     * creates them.
     */
    public RS232Diagnostics rs232_1Diagnostics;
    public RS232Diagnostics rs232_2Diagnostics;
    public CAN2Diagnostics can2Diagnostics;
    public TempRecorderDiagnostics tempRecorderDiagnostics;
    public InOutDiagnostics inOutDiagnostics;
    public TruckIdDiagnostics truckIdDiagnostics;
    /**
     * FMS and TCO are created on the OBU capability alone, without an app capability check, and
     * setConfigFromObuConfig does not touch them.
     */
    public FmsDiagnostics fmsDiagnostics;
    public TcoDiagnostics tcoDiagnostics;

    /**
     * Timestamp of the last signal set accepted by updateSignalsFromObu; getSignalTimestamp
     * returns it for GROUP_ALL. It stays null until a signal set is accepted or setSignalTimestamp
     * is called.
     */
    private Date signalTimestamp = null;

    /**
     * A null obu is accepted; init then looks up capabilities for a null type.
     */
    public GWProDiagnosticsCategories(OBU obu) {
        mObu = obu;
        init();
    }

    public OBU getObu() {
        return mObu;
    }

    /**
     * GROUP_ALL, GROUP_VEHICLE_OBU and GROUP_COMPLETE_DIAGNOSTICS are always active, even when
     * their group object is null. Every other group is active only if it exists and its
     * isActivated flag is TRUE; a null or FALSE flag gives false.
     */
    public boolean isCategoryActive(DiagnosticsCategories category){

        boolean res = false;

        // GROUP_RS232 has no case here, so res keeps its initial false.
        switch (category) {
            case GROUP_ALL:
                res = true;
                break;
            case GROUP_VEHICLE_OBU:
            case GROUP_COMPLETE_DIAGNOSTICS:
                res = true;
                break;
            case GROUP_EBS:
                res = ebsDiagnostics != null && ebsDiagnostics.isActivated == Boolean.TRUE;
                break;
            case GROUP_TPMS:
                res = tpmsDiagnostics != null && tpmsDiagnostics.isActivated == Boolean.TRUE;
                break;
            case GROUP_RS232_1:
                res = rs232_1Diagnostics != null && rs232_1Diagnostics.isActivated == Boolean.TRUE;
                break;
            case GROUP_RS232_2:
                res = rs232_2Diagnostics != null && rs232_2Diagnostics.isActivated == Boolean.TRUE;
                break;
            case GROUP_CAN2:
                res = can2Diagnostics != null && can2Diagnostics.isActivated == Boolean.TRUE;
                break;
            case GROUP_TEMP_REC:
                res = tempRecorderDiagnostics != null && tempRecorderDiagnostics.isActivated == Boolean.TRUE;
                break;
            case GROUP_INOUT:
                res = inOutDiagnostics != null && inOutDiagnostics.isActivated == Boolean.TRUE;
                break;
            case GROUP_TRUCKID:
                res = truckIdDiagnostics != null && truckIdDiagnostics.isActivated == Boolean.TRUE;
                break;
            case GROUP_FMS:
                res = fmsDiagnostics != null && fmsDiagnostics.isActivated == Boolean.TRUE;
                break;
            case GROUP_TCO:
                res = tcoDiagnostics != null && tcoDiagnostics.isActivated == Boolean.TRUE;
                break;
        }
        return res;
    }

    /**
     * Returns the state of the group behind the category, or null for GROUP_ALL, GROUP_RS232 or a
     * group that init did not create. A caller cannot tell a missing group from a group whose own
     * state is null.
     */
    public CategoryState getCategoryState(DiagnosticsCategories category) {
        CategoryState res = null;

        switch (category) {
            case GROUP_ALL:
                res = null;
                break;
            case GROUP_VEHICLE_OBU:
                res = vehicleObuDataDiagnostics != null ? vehicleObuDataDiagnostics.getState() : null;
                break;
            case GROUP_EBS:
                res = ebsDiagnostics != null ? ebsDiagnostics.getState() : null;
                break;
            case GROUP_TPMS:
                res = tpmsDiagnostics != null ? tpmsDiagnostics.getState() : null;
                break;
            case GROUP_RS232_1:
                res = rs232_1Diagnostics != null ? rs232_1Diagnostics.getState() : null;
                break;
            case GROUP_RS232_2:
                res = rs232_2Diagnostics != null ? rs232_2Diagnostics.getState() : null;
                break;
            case GROUP_CAN2:
                res = can2Diagnostics != null ? can2Diagnostics.getState() : null;
                break;
            case GROUP_TEMP_REC:
                res = tempRecorderDiagnostics != null ? tempRecorderDiagnostics.getState() : null;
                break;
            case GROUP_INOUT:
                res = inOutDiagnostics != null ? inOutDiagnostics.getState() : null;
                break;
            case GROUP_TRUCKID:
                res = truckIdDiagnostics != null ? truckIdDiagnostics.getState() : null;
                break;
            case GROUP_FMS:
                res = fmsDiagnostics != null ? fmsDiagnostics.getState() : null;
                break;
            case GROUP_TCO:
                res = tcoDiagnostics != null ? tcoDiagnostics.getState() : null;
                break;
            case GROUP_COMPLETE_DIAGNOSTICS:
                res = reportDataDiagnostics != null ? reportDataDiagnostics.getState() : null;
                break;
            default:
        }
        return res;
    }


    /**
     * Uses the same mapping as getCategoryState but reads the comment; null also means the group
     * is absent.
     */
    public String getCategoryComment(DiagnosticsCategories category) {
        String res = null;

        switch (category) {
            case GROUP_ALL:
                res = null;
                break;
            case GROUP_VEHICLE_OBU:
                res = vehicleObuDataDiagnostics != null ? vehicleObuDataDiagnostics.getComment() : null;
                break;
            case GROUP_EBS:
                res = ebsDiagnostics != null ? ebsDiagnostics.getComment() : null;
                break;
            case GROUP_TPMS:
                res = tpmsDiagnostics != null ? tpmsDiagnostics.getComment() : null;
                break;
            case GROUP_RS232_1:
                res = rs232_1Diagnostics != null ? rs232_1Diagnostics.getComment() : null;
                break;
            case GROUP_RS232_2:
                res = rs232_2Diagnostics != null ? rs232_2Diagnostics.getComment() : null;
                break;
            case GROUP_CAN2:
                res = can2Diagnostics != null ? can2Diagnostics.getComment() : null;
                break;
            case GROUP_TEMP_REC:
                res = tempRecorderDiagnostics != null ? tempRecorderDiagnostics.getComment() : null;
                break;
            case GROUP_INOUT:
                res = inOutDiagnostics != null ? inOutDiagnostics.getComment() : null;
                break;
            case GROUP_TRUCKID:
                res = truckIdDiagnostics != null ? truckIdDiagnostics.getComment() : null;
                break;
            case GROUP_FMS:
                res = fmsDiagnostics != null ? fmsDiagnostics.getComment() : null;
                break;
            case GROUP_TCO:
                res = tcoDiagnostics != null ? tcoDiagnostics.getComment() : null;
                break;
            case GROUP_COMPLETE_DIAGNOSTICS:
                res = reportDataDiagnostics != null ? reportDataDiagnostics.getComment() : null;
                break;
            default:
        }
        return res;
    }

    /**
     * Forwards one user edit to the matching group and returns whether that group reported a
     * change. GROUP_ALL, GROUP_RS232 and absent groups return false without touching anything.
     */
    public boolean applyDiagnosticsUiChange(DiagnosticsCategories category, UserInputFields uiField, String newValue) {
        boolean valueChanged = false;

        switch (category) {
            case GROUP_ALL:
                // nothing to do
                break;
            case GROUP_VEHICLE_OBU:
                valueChanged = vehicleObuDataDiagnostics != null ? vehicleObuDataDiagnostics.applyDiagnosticsUiChange(uiField, newValue) : false;
                break;
            case GROUP_EBS:
                valueChanged = ebsDiagnostics != null ? ebsDiagnostics.applyDiagnosticsUiChange(uiField, newValue) : false;
                break;
            case GROUP_TPMS:
                valueChanged = tpmsDiagnostics != null ? tpmsDiagnostics.applyDiagnosticsUiChange(uiField, newValue) : false;
                break;
            case GROUP_RS232_1:
                valueChanged = rs232_1Diagnostics != null ? rs232_1Diagnostics.applyDiagnosticsUiChange(uiField, newValue) : false;
                break;
            case GROUP_RS232_2:
                valueChanged = rs232_2Diagnostics != null ? rs232_2Diagnostics.applyDiagnosticsUiChange(uiField, newValue) : false;
                break;
            case GROUP_CAN2:
                valueChanged = can2Diagnostics != null ? can2Diagnostics.applyDiagnosticsUiChange(uiField, newValue) : false;
                break;
            case GROUP_TEMP_REC:
                valueChanged = tempRecorderDiagnostics != null ? tempRecorderDiagnostics.applyDiagnosticsUiChange(uiField, newValue) : false;
                break;
            case GROUP_INOUT:
                valueChanged = inOutDiagnostics != null ? inOutDiagnostics.applyDiagnosticsUiChange(uiField, newValue) : false;
                break;
            case GROUP_TRUCKID:
                valueChanged = truckIdDiagnostics != null ? truckIdDiagnostics.applyDiagnosticsUiChange(uiField, newValue) : false;
                break;
            case GROUP_FMS:
                valueChanged = fmsDiagnostics != null ? fmsDiagnostics.applyDiagnosticsUiChange(uiField, newValue) : false;
                break;
            case GROUP_TCO:
                valueChanged = tcoDiagnostics != null ? tcoDiagnostics.applyDiagnosticsUiChange(uiField, newValue) : false;
                break;
            case GROUP_COMPLETE_DIAGNOSTICS:
                valueChanged = reportDataDiagnostics != null ? reportDataDiagnostics.applyDiagnosticsUiChange(uiField, newValue) : false;
                // Returns early so that an edit to the report data itself does not go on to set
                // the report's changed flag below.
                return valueChanged;
            default:
        }
        // An edit that changes any other group marks the report data as changed, so the report
        // reflects edits made in the groups.
        if (valueChanged && reportDataDiagnostics != null)
            reportDataDiagnostics.setValuesChanged(true);

        return valueChanged;
    }


    /**
     * Creates the group objects the device and the app can diagnose and initializes each with null
     * and the OBU. The constructor calls it, and it may be called again.
     */
    public void init() {

        // If this lookup yields null, the whole block is skipped and only the report data below is
        // created.
        IOBUCapabilities cap = OBUHelper.getCapabilities(mObu != null ? mObu.getType() : null);

        if (cap != null) {

            // Each null check means a repeated call only fills in missing groups; existing objects
            // and their entered values stay as they are.
            if (vehicleObuDataDiagnostics == null && cap.supportsObuDiag() && AppCapabilities.supportsInstallConfig()) {
                vehicleObuDataDiagnostics = new VehicleObuDataDiagnostics();
                vehicleObuDataDiagnostics.init(null, mObu);
            }
            if (ebsDiagnostics == null && cap.supportsEbsDiag() && AppCapabilities.supportsEbsConfig()) {
                ebsDiagnostics = new EBSDiagnostics();
                ebsDiagnostics.init(null, mObu);
            }
            if (tpmsDiagnostics == null && cap.supportsTpmsDiag() && AppCapabilities.supportsTpmsConfig()) {
                tpmsDiagnostics = new TPMSDiagnostics();
                tpmsDiagnostics.init(null, mObu);
            }
            if (rs232_1Diagnostics == null && cap.supportsRs232_1Diag() && AppCapabilities.supportsRs232_1Config()) {
                rs232_1Diagnostics = new RS232Diagnostics(1);
                rs232_1Diagnostics.init(null, mObu);
            }
            if (rs232_2Diagnostics == null && cap.supportsRs232_2Diag() && AppCapabilities.supportsRs232_2Config()) {
                rs232_2Diagnostics = new RS232Diagnostics(2);
                rs232_2Diagnostics.init(null, mObu);
            }
            if (can2Diagnostics == null && cap.supportsCan2Diag() && AppCapabilities.supportsCan2Config()) {
                can2Diagnostics = new CAN2Diagnostics();
                can2Diagnostics.init(null, mObu);
            }
            if (tempRecorderDiagnostics == null && cap.supportsTempRecDiag() && AppCapabilities.supportsTempRecConfig()) {
                tempRecorderDiagnostics = new TempRecorderDiagnostics();
                tempRecorderDiagnostics.init(null, mObu);
            }
            if (inOutDiagnostics == null && cap.supportsInOutDiag() && AppCapabilities.supportsInOutConfig()) {
                inOutDiagnostics = new InOutDiagnostics();
                inOutDiagnostics.init(null, mObu);
            }
            if (truckIdDiagnostics == null && cap.supportsTruckIdDiag() && AppCapabilities.supportsTruckIdConfig()) {
                truckIdDiagnostics = new TruckIdDiagnostics();
                truckIdDiagnostics.init(null, mObu);
            }
            // Unlike the groups above, FMS and TCO need no AppCapabilities check.
            if (fmsDiagnostics == null && cap.supportsFmsDiag()) {
                fmsDiagnostics = new FmsDiagnostics();
                fmsDiagnostics.init(null, mObu);
            }
            if (tcoDiagnostics == null && cap.supportsTcoDiag()) {
                tcoDiagnostics = new TcoDiagnostics();
                tcoDiagnostics.init(null, mObu);
            }
        }

        // This step sits outside the capability block, so the report data is created even when no
        // capabilities are found.
        if (reportDataDiagnostics == null) {
            reportDataDiagnostics = new ReportDataDiagnostics();
            reportDataDiagnostics.init(null, mObu);
        }
    }

    // clears the values of all categories except the report data; the passed text is not used
    public void clearValues(String utilizationNotice) {
        // Each group is cleared with a null argument, whatever text was passed in.
        if (vehicleObuDataDiagnostics != null)
            vehicleObuDataDiagnostics.clearValues(null);
        if (ebsDiagnostics != null)
            ebsDiagnostics.clearValues(null);
        if (tpmsDiagnostics != null)
            tpmsDiagnostics.clearValues(null);
        if (rs232_1Diagnostics != null)
            rs232_1Diagnostics.clearValues(null);
        if (rs232_2Diagnostics != null)
            rs232_2Diagnostics.clearValues(null);
        if (can2Diagnostics != null)
            can2Diagnostics.clearValues(null);
        if (tempRecorderDiagnostics != null)
            tempRecorderDiagnostics.clearValues(null);
        if (inOutDiagnostics != null)
            inOutDiagnostics.clearValues(null);
        if (truckIdDiagnostics != null)
            truckIdDiagnostics.clearValues(null);
        if (fmsDiagnostics != null)
            fmsDiagnostics.clearValues(null);
        if (tcoDiagnostics != null)
            tcoDiagnostics.clearValues(null);
    }

    /**
     * Builds an independent instance whose groups are copies made by each group's own getCopy.
     */
    public GWProDiagnosticsCategories getCopy() {

        // The new OBU is built from the type alone. The constructor runs init, so the copy first
        // gets fresh groups, and the assignments below then replace them.
        GWProDiagnosticsCategories copy = new GWProDiagnosticsCategories(new OBU(getObu()!=null?getObu().getType():null));

        // Each field is assigned even when the source is null, so the copy's set of groups matches
        // this one exactly rather than the one init would create.
        copy.vehicleObuDataDiagnostics = vehicleObuDataDiagnostics != null ? vehicleObuDataDiagnostics.getCopy() : null;
        copy.ebsDiagnostics = ebsDiagnostics != null ? ebsDiagnostics.getCopy() : null;
        copy.tpmsDiagnostics = tpmsDiagnostics != null ? tpmsDiagnostics.getCopy() : null;
        copy.rs232_1Diagnostics = rs232_1Diagnostics != null ? rs232_1Diagnostics.getCopy() : null;
        copy.rs232_2Diagnostics = rs232_2Diagnostics != null ? rs232_2Diagnostics.getCopy() : null;
        copy.can2Diagnostics = can2Diagnostics != null ? can2Diagnostics.getCopy() : null;
        copy.tempRecorderDiagnostics = tempRecorderDiagnostics != null ? tempRecorderDiagnostics.getCopy() : null;
        copy.inOutDiagnostics = inOutDiagnostics != null ? inOutDiagnostics.getCopy() : null;
        copy.truckIdDiagnostics = truckIdDiagnostics != null ? truckIdDiagnostics.getCopy() : null;
        copy.fmsDiagnostics = fmsDiagnostics != null ? fmsDiagnostics.getCopy() : null;
        copy.tcoDiagnostics = tcoDiagnostics != null ? tcoDiagnostics.getCopy() : null;
        copy.reportDataDiagnostics = reportDataDiagnostics != null ? reportDataDiagnostics.getCopy() : null;
        
        // setSignalTimestamp only stores the reference, so the copy and this instance share the
        // same Date object.
        copy.setSignalTimestamp(signalTimestamp);

        return copy;
    }

    /**
     * Prefills the diagnostics categories from the given OBU configuration; categories without
     * a matching configuration are reset by init.
     */
    public void setConfigFromObuConfig(GWProConfigCategories obuConfig) {

        // As in init, only groups the OBU type supports are touched; the null checks also skip
        // groups that init left out for lack of app support.
        IOBUCapabilities cap = OBUHelper.getCapabilities(mObu != null ? mObu.getType() : null);

        if (cap != null) {

            if (cap.supportsObuDiag()) {
                // The vehicle/OBU group and, below, the report data are both filled from
                // installConfig.
                if (vehicleObuDataDiagnostics != null && obuConfig != null && obuConfig.installConfig != null) {
                    vehicleObuDataDiagnostics.setConfigFromObuConfig(obuConfig.installConfig, mObu);

                } else if (vehicleObuDataDiagnostics != null) {
                    // If there is no matching configuration, init(null, mObu) is called again on
                    // the existing object rather than replacing it.
                    vehicleObuDataDiagnostics.init(null, mObu);
                }
            }
            if (cap.supportsEbsDiag()) {
                if (ebsDiagnostics != null && obuConfig != null && obuConfig.ebsConfig != null) {
                    ebsDiagnostics.setConfigFromObuConfig(obuConfig.ebsConfig, mObu);

                } else if (ebsDiagnostics != null) {
                    ebsDiagnostics.init(null, mObu);
                }
            }
            if (cap.supportsTpmsDiag()) {
                if (tpmsDiagnostics != null && obuConfig != null && obuConfig.tpmsConfig != null) {
                    tpmsDiagnostics.setConfigFromObuConfig(obuConfig.tpmsConfig, mObu);

                } else if (tpmsDiagnostics != null) {
                    tpmsDiagnostics.init(null, mObu);
                }
            }
            if (cap.supportsRs232_1Diag()) {
                if (rs232_1Diagnostics != null && obuConfig != null && obuConfig.rs232_1Config != null) {
                    rs232_1Diagnostics.setConfigFromObuConfig(obuConfig.rs232_1Config, mObu);

                } else if (rs232_1Diagnostics != null) {
                    rs232_1Diagnostics.init(null, mObu);
                }
            }
            if (cap.supportsRs232_2Diag()) {
                if (rs232_2Diagnostics != null && obuConfig != null && obuConfig.rs232_2Config != null) {
                    rs232_2Diagnostics.setConfigFromObuConfig(obuConfig.rs232_2Config, mObu);

                } else if (rs232_2Diagnostics != null) {
                    rs232_2Diagnostics.init(null, mObu);
                }
            }
            if (cap.supportsCan2Diag()) {
                if (can2Diagnostics != null && obuConfig != null && obuConfig.can2Config != null) {
                    can2Diagnostics.setConfigFromObuConfig(obuConfig.can2Config, mObu);

                } else if (can2Diagnostics != null) {
                    can2Diagnostics.init(null, mObu);
                }
            }
            if (cap.supportsTempRecDiag()) {
                if (tempRecorderDiagnostics != null && obuConfig != null && obuConfig.tempRecorderConfig != null) {
                    tempRecorderDiagnostics.setConfigFromObuConfig(obuConfig.tempRecorderConfig, mObu);

                } else if (tempRecorderDiagnostics != null) {
                    tempRecorderDiagnostics.init(null, mObu);
                }
            }
            if (cap.supportsInOutDiag()) {
                if (inOutDiagnostics != null && obuConfig != null && obuConfig.inOutConfig != null) {
                    inOutDiagnostics.setConfigFromObuConfig(obuConfig.inOutConfig, mObu);

                } else if (inOutDiagnostics != null) {
                    inOutDiagnostics.init(null, mObu);
                }
            }
            if (cap.supportsTruckIdDiag()) {
                if (truckIdDiagnostics != null && obuConfig != null && obuConfig.truckIdConfig != null) {
                    truckIdDiagnostics.setConfigFromObuConfig(obuConfig.truckIdConfig, mObu);

                } else if (truckIdDiagnostics != null) {
                    truckIdDiagnostics.init(null, mObu);
                }
            }
        }
        // The report data is handled outside the capability block, so it is filled or reset even
        // when no capabilities are found.
        if (reportDataDiagnostics != null && obuConfig != null && obuConfig.installConfig != null) {
            reportDataDiagnostics.setConfigFromObuConfig(obuConfig.installConfig, mObu);

        } else if (reportDataDiagnostics != null) {
            reportDataDiagnostics.init(null, mObu);
        }
    }


    /**
     * Prefills the diagnostics categories that are still unchecked (state null or TODO)
     * from the OBU parameters and signals.
     */
    public void setConfigFromOBU(GWProParams params, GWProSignals signals) {

        // Only the vehicle/OBU, FMS, TCO and report-data groups are prefilled here. Each needs
        // non-null params and signals, and each is skipped once its state is OK, NOK,
        // NICHT_VERBAUT or NONE, so a user's verdict is not overwritten.
        IOBUCapabilities cap = OBUHelper.getCapabilities(mObu != null ? mObu.getType() : null);

        if (cap != null) {

            if (cap.supportsObuDiag()) {
                if (vehicleObuDataDiagnostics != null && params != null && signals != null && (vehicleObuDataDiagnostics.getState() == null || vehicleObuDataDiagnostics.getState() == CategoryState.TODO)) {
                    vehicleObuDataDiagnostics.setConfigFromOBU(params, signals, false, null, false);
                    vehicleObuDataDiagnostics.setState(getInitState(vehicleObuDataDiagnostics.getState(), vehicleObuDataDiagnostics.isActivated));
                }
            }

            if (cap.supportsFmsDiag()) {
                if (fmsDiagnostics != null && params != null && signals != null && (fmsDiagnostics.getState() == null || fmsDiagnostics.getState() == CategoryState.TODO)) {
                    fmsDiagnostics.setConfigFromOBU(params, signals);
                    fmsDiagnostics.setState(getInitState(fmsDiagnostics.getState(), fmsDiagnostics.isActivated));
                }
            }
            if (cap.supportsTcoDiag()) {
                if (tcoDiagnostics != null && params != null && signals != null && (tcoDiagnostics.getState() == null || tcoDiagnostics.getState() == CategoryState.TODO)) {
                    tcoDiagnostics.setConfigFromOBU(params, signals);
                    tcoDiagnostics.setState(getInitState(tcoDiagnostics.getState(), tcoDiagnostics.isActivated));
                }
            }
            // This sits inside the capability block, so a null capability set skips the report
            // data here, unlike in setConfigFromObuConfig.
            if (reportDataDiagnostics != null && params != null && signals != null && (reportDataDiagnostics.getState() == null || reportDataDiagnostics.getState() == CategoryState.TODO)) {
                // The report data is filled from the vehicle/OBU group object, which is null if
                // init did not create it; so the vehicle/OBU group is refreshed first.
                reportDataDiagnostics.setConfigFromObuConfig(vehicleObuDataDiagnostics, mObu);
                reportDataDiagnostics.setState(getInitState(reportDataDiagnostics.getState(), reportDataDiagnostics.isActivated));
            }
        }
    }

    /**
     * Refreshes only the in/out group from the parameters and passes no signals. It runs only when
     * getDataFailure() is exactly FALSE, so a null value is treated like a failure.
     */
    public void updateConfigFromObu(GWProParams params) {
        if (params != null && params.getDataFailure() == Boolean.FALSE) {
            if (inOutDiagnostics != null) {
                inOutDiagnostics.setConfigFromOBU(params, null, false, false);
            }
        }
    }

    public void setSignalTimestamp(Date ts) {
        signalTimestamp = ts;
    }

    /**
     * GROUP_ALL gives the container's own timestamp; the other categories give their group's
     * timestamp. GROUP_RS232 and absent groups give null.
     */
    public Date getSignalTimestamp(DiagnosticsCategories category) {

        switch (category) {
            case GROUP_ALL:
                return signalTimestamp;
            case GROUP_VEHICLE_OBU:
                return vehicleObuDataDiagnostics != null ? vehicleObuDataDiagnostics.getSignalTimestamp() : null;
            case GROUP_EBS:
                return ebsDiagnostics != null ? ebsDiagnostics.getSignalTimestamp() : null;
            case GROUP_TPMS:
                return tpmsDiagnostics != null ? tpmsDiagnostics.getSignalTimestamp() : null;
            case GROUP_RS232_1:
                return rs232_1Diagnostics != null ? rs232_1Diagnostics.getSignalTimestamp() : null;
            case GROUP_RS232_2:
                return rs232_2Diagnostics != null ? rs232_2Diagnostics.getSignalTimestamp() : null;
            case GROUP_CAN2:
                return can2Diagnostics != null ? can2Diagnostics.getSignalTimestamp() : null;
            case GROUP_TEMP_REC:
                return tempRecorderDiagnostics != null ? tempRecorderDiagnostics.getSignalTimestamp() : null;
            case GROUP_INOUT:
                return inOutDiagnostics != null ? inOutDiagnostics.getSignalTimestamp() : null;
            case GROUP_TRUCKID:
                return truckIdDiagnostics != null ? truckIdDiagnostics.getSignalTimestamp() : null;
            case GROUP_FMS:
                return fmsDiagnostics != null ? fmsDiagnostics.getSignalTimestamp() : null;
            case GROUP_TCO:
                return tcoDiagnostics != null ? tcoDiagnostics.getSignalTimestamp() : null;
            case GROUP_COMPLETE_DIAGNOSTICS:
                return reportDataDiagnostics != null ? reportDataDiagnostics.getSignalTimestamp() : null;
            default:
        }
        return null;
    }

    /**
     * Sends one signal set to every existing group, the report data included. The set is ignored
     * unless getDataFailure() is exactly FALSE, so both the timestamp and the group values then
     * stay unchanged.
     */
    public void updateSignalsFromObu(GWProSignals signals) {
        if (signals != null && signals.getDataFailure() == Boolean.FALSE) {

            // The container's timestamp is updated before the groups, from the same signal set.
            signalTimestamp = signals.getTimestamp();

            if (vehicleObuDataDiagnostics != null) {
                vehicleObuDataDiagnostics.updateSignalsFromObu(signals);
            }
            if (ebsDiagnostics != null) {
                ebsDiagnostics.updateSignalsFromObu(signals);
            }
            if (tpmsDiagnostics != null) {
                tpmsDiagnostics.updateSignalsFromObu(signals);
            }
            if (rs232_1Diagnostics != null) {
                rs232_1Diagnostics.updateSignalsFromObu(signals);
            }
            if (rs232_2Diagnostics != null) {
                rs232_2Diagnostics.updateSignalsFromObu(signals);
            }
            if (can2Diagnostics != null) {
                can2Diagnostics.updateSignalsFromObu(signals);
            }
            if (tempRecorderDiagnostics != null) {
                tempRecorderDiagnostics.updateSignalsFromObu(signals);
            }
            if (inOutDiagnostics != null) {
                inOutDiagnostics.updateSignalsFromObu(signals);
            }
            if (truckIdDiagnostics != null) {
                truckIdDiagnostics.updateSignalsFromObu(signals);
            }
            if (fmsDiagnostics != null) {
                fmsDiagnostics.updateSignalsFromObu(signals);
            }
            if (tcoDiagnostics != null) {
                tcoDiagnostics.updateSignalsFromObu(signals);
            }
            if (reportDataDiagnostics != null) {
                reportDataDiagnostics.updateSignalsFromObu(signals);
            }
        }
    }

    public static CategoryState getInitState(CategoryState currentState, Boolean activated) {
        if (currentState == null) {
            return activated == Boolean.FALSE ? CategoryState.NICHT_VERBAUT : CategoryState.TODO;
        }
        return currentState;
    }

    /**
     * Always returns a new list: empty for null or empty input, otherwise one getCopy of each
     * signal in the same order, so changes to the copies do not reach the source signals.
     */
    public static ArrayList<OBUSignal> copySignalsList(ArrayList<OBUSignal> srcList) {
        if (srcList != null && srcList.size() > 0) {
            ArrayList<OBUSignal> dstList = new ArrayList<>(srcList.size());
            for (OBUSignal signal : srcList) {
                dstList.add(signal.getCopy());
            }
            return dstList;
        }
        return new ArrayList<>();
    }

    /**
     * Always returns a new, independent list with the same String references in the same order;
     * null or empty input gives an empty list.
     */
    public static ArrayList<String> copyImageList(ArrayList<String> srcList) {
        if (srcList != null && srcList.size() > 0) {
            ArrayList<String> dstList = new ArrayList<>(srcList.size());
            for (String img : srcList) {
                dstList.add(img);
            }
            return dstList;
        }
        return new ArrayList<>();
    }

    /**
     * Looks up each field name in the given order and keeps only the signals found, so the result
     * may be shorter than fields. The list holds the objects that getSignal returns, without
     * copying them here, and is empty when signals or fields is null or empty.
     */
    public static ArrayList<OBUSignal> buidlCategorySignalsList(String[] fields, GWProSignals signals) {
        ArrayList<OBUSignal> visibleSignals = new ArrayList<>();
        if (signals != null && fields != null && fields.length > 0) {
            for (String sigFieldName : fields) {
                OBUSignal signal = signals.getSignal(sigFieldName, null);
                if (signal != null) {
                    visibleSignals.add(signal);
                }
            }
        }
        return visibleSignals;
    }
}
