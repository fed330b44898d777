/*
 * Tracks the user's check result for one numbered temperature unit, together with up to six signal
 * values read for it. init must run first, because it sets the unit number that
 * applyReportUiChange and getReportName depend on and fills the list of choices. Only the
 * selection decides calcState; the signal values are only stored, cleared and copied.
 */
package eu.ralvara.common.model.boxconfig.report;

import eu.ralvara.common.model.DeviceConfigTemper;

import java.util.ArrayList;

public class DevCfgTempReportModel {

    public enum StateType {
        NO_SELECTION,
        OK,
        NOK,
        NOT_INSTALLED,
    }

    // Header values
    public Integer tempUnitNr;
    public StateType stateUserInput;
    public ArrayList<StateType> userInputList;
    public DeviceConfigTemper.ReaderTypes readerType;
    // Signals values
    public String tempValue1 = null;
    public String tempValue2 = null;
    public String tempValue3 = null;
    public String tempValue4 = null;
    public String tempValue5 = null;
    public String tempValue6 = null;


    public void init(final Integer tempUnitNr) {
        this.tempUnitNr = tempUnitNr;
        stateUserInput = StateType.NO_SELECTION;

        userInputList = new ArrayList<>();
        userInputList.add(StateType.NO_SELECTION);
        userInputList.add(StateType.OK);
        userInputList.add(StateType.NOK);
        userInputList.add(StateType.NOT_INSTALLED);

        readerType = DeviceConfigTemper.ReaderTypes.NA;

        clearSignalValues();
    }

    public DeviceConfigReport.State calcState() {
        // Any choice counts as done, including NOK and NOT_INSTALLED.
        if (stateUserInput != StateType.NO_SELECTION) {
            return DeviceConfigReport.State.READY;
        }
        return DeviceConfigReport.State.TODO;
    }

    public String getReportName() {
        // Unit 2 gives "temp_2"; without a unit number the name is plain "temp".
        if (tempUnitNr != null) {
            return "temp" + "_" + tempUnitNr.toString();
        }
        return "temp";
    }

    public void clearSignalValues() {
        tempValue1 = null;
        tempValue2 = null;
        tempValue3 = null;
        tempValue4 = null;
        tempValue5 = null;
        tempValue6 = null;
    }

    public DevCfgTempReportModel getCopy() {
        DevCfgTempReportModel clone = new DevCfgTempReportModel();
        clone.tempUnitNr = tempUnitNr;
        // The copy gets its own list, so adding or removing choices on one model does not affect
        // the other.
        clone.userInputList = userInputList != null ? (ArrayList<StateType>) (userInputList.clone()) : null;
        clone.stateUserInput = stateUserInput;
        clone.readerType = readerType;
        clone.tempValue1 = tempValue1;
        clone.tempValue2 = tempValue2;
        clone.tempValue3 = tempValue3;
        clone.tempValue4 = tempValue4;
        clone.tempValue5 = tempValue5;
        clone.tempValue6 = tempValue6;
        return clone;
    }

    /**
     * Each group identifier applies only to its own unit. The value must be exactly a constant
     * name such as "NOK"; otherwise valueOf throws, the selection stays unchanged and false is
     * returned.
     */
    public boolean applyReportUiChange(final String identifier, final String value) {
        if (DeviceConfigReport.UserInputFields.GROUP_STATE_TEMP1.toString().equals(identifier) && tempUnitNr == 1) {
            try {
                stateUserInput = StateType.valueOf(value);
                return true;
            } catch (Exception ignored) {
                return false;
            }
        }
        if (DeviceConfigReport.UserInputFields.GROUP_STATE_TEMP2.toString().equals(identifier) && tempUnitNr == 2) {
            try {
                stateUserInput = StateType.valueOf(value);
                return true;
            } catch (Exception ignored) {
                return false;
            }
        }
        return false;
    }

    /**
     * Only the selection is reset; the choices, reader type and signal values stay.
     */
    public void resetUserInput() {
        stateUserInput = StateType.NO_SELECTION;
    }

}
