package eu.ralvara.common.model.gwprodiagnostics;

import eu.ralvara.common.model.GWProParams;
import eu.ralvara.common.model.GWProSignals;
import eu.ralvara.common.model.OBU;
import eu.ralvara.common.model.OBUParam;
import eu.ralvara.common.model.OBUSignal;
import eu.ralvara.common.model.gwproconfig.GWProConfigCategoryBase;

import java.util.ArrayList;
import java.util.Date;

public class FmsDiagnostics extends GWProConfigCategoryBase {

    /**
     * Names handed to buidlCategorySignalsList for the displayed list; each one is also looked up
     * on its own while decoding.
     */
    public static String[] signalNames = new String[] {
             "fmsCheck"
            ,"fmsMileage"
            ,"fuelLevel"
            ,"totalHours"
    };

    private GWProDiagnosticsCategories.CategoryState state;
    private String comment;
    private ArrayList<OBUSignal> signals2Display = null;
    private Date signalTimestamp = null;

    private String paramFmsPort = null;
    private Boolean fmsCheck = null;
    /**
     * Milliseconds, set only through its setter or init, and used to compute the next check time.
     */
    private Long timestampLastTcoFmsCheck = null; // ms
    private Long fmsMilageMeters = null;
    private Float fuelLevel = null;
    private Float totalHours = null;


    public void setSignalTimestamp(Date signalTimestamp) {
        this.signalTimestamp = signalTimestamp;
    }
    public Date getSignalTimestamp() {
        return signalTimestamp;
    }
    public ArrayList<OBUSignal> getCategorySignals() {
        return signals2Display;
    }
    public void setCategorySignals(ArrayList<OBUSignal> value) {
        signals2Display = value;
    }
    public void setState(GWProDiagnosticsCategories.CategoryState value) {
        state = value;
    }
    public GWProDiagnosticsCategories.CategoryState getState() {
        return state;
    }
    public String getComment() {
        return comment;
    }
    public void setComment(String value) {
        comment = cutString(value, getMaxLenCommentText());
    }

    public FmsDiagnostics getCopy() {
        FmsDiagnostics retFmsDiagnostics = new FmsDiagnostics();
        retFmsDiagnostics.init(this, mObu);
        return retFmsDiagnostics;
    }

    /**
     * A null source resets every field, including the last-check timestamp.
     */
    public void init(FmsDiagnostics categoryDiagnostics, OBU obu) {
        super.init(categoryDiagnostics, obu);

        if (categoryDiagnostics != null) {
            state = categoryDiagnostics.getState();
            comment = categoryDiagnostics.getComment();
            signals2Display = GWProDiagnosticsCategories.copySignalsList(categoryDiagnostics.getCategorySignals());
            signalTimestamp = categoryDiagnostics.getSignalTimestamp();
            paramFmsPort = categoryDiagnostics.getParamFmsPort();
            fmsCheck = categoryDiagnostics.getFmsCheck();
            timestampLastTcoFmsCheck = categoryDiagnostics.getTimestampLastTcoFmsCheck();
            fmsMilageMeters = categoryDiagnostics.getFmsMilageMeters();
            fuelLevel = categoryDiagnostics.getFuelLevel();
            totalHours = categoryDiagnostics.getTotalHours();
        } else {
            state = null;
            comment = null;
            signals2Display = null;
            signalTimestamp = null;
            paramFmsPort = null;
            fmsCheck = null;
            timestampLastTcoFmsCheck = null;
            fmsMilageMeters = null;
            fuelLevel = null;
            totalHours = null;
        }
    }

    /**
     * Returns early unless the group is null, empty or the GROUP_FMS name.
     * timestampLastTcoFmsCheck is not reset, so getTimestampNextTcoFmsCheck still returns a value
     * after clearing.
     */
    public void clearValues(String diagnosticsGroup) {
        if ((diagnosticsGroup!=null) &&
            (diagnosticsGroup.length()!=0) &&
            (!GWProDiagnosticsCategories.DiagnosticsCategories.GROUP_FMS.toString().equals(diagnosticsGroup))) {
            return;
        }

        state = null;
        comment = null;
        signals2Display = null;
        signalTimestamp = null;
        paramFmsPort = null;
        fmsCheck = null;
        fmsMilageMeters = null;
        fuelLevel = null;
        totalHours = null;
    }

    public String getParamFmsPort() {
        return paramFmsPort;
    }
    public Long getFmsMilageMeters() {
        return fmsMilageMeters;
    }
    public Float getFuelLevel() {
        return fuelLevel;
    }
    public Float getTotalHours() {
        return totalHours;
    }
    public Boolean getFmsCheck() {
        return fmsCheck;
    }

    /**
     * For STATUS, a null or unknown name makes valueOf throw; that is swallowed and false is
     * returned with the state unchanged.
     */
    public boolean applyDiagnosticsUiChange(GWProDiagnosticsCategories.UserInputFields type, String value) {
        boolean ret = false;
        if (type!=null) {
            switch (type) {
                case COMMENT:
                    setComment(value);
                    ret = true;
                    break;

                case STATUS:
                    try {
                        setState(GWProDiagnosticsCategories.CategoryState.valueOf(value));
                        ret = true;
                    }
                    catch (Exception e) {}
                    break;
            }
        }
        return ret;
    }

    /**
     * isActivated becomes true even when params is null; the signals argument is not read.
     */
    public void setConfigFromOBU(GWProParams params, GWProSignals signals) {
        isActivated = true;
        if (params != null) {
            OBUParam param = (params.getParam("fmsPort", params.getParams()));
            paramFmsPort = (param != null ? param.getValue() : null);
        }
    }

    public void updateSignalsFromObu(GWProSignals signalConfig) {
        if ((signalConfig != null) &&
            (signalConfig.getDataFailure() == Boolean.FALSE) &&
            (state == GWProDiagnosticsCategories.CategoryState.TODO)) {

            OBUSignal signal;
            OBUSignal.signalState sigSt;
            signalTimestamp = signalConfig.getTimestamp();
            setCategorySignals(GWProDiagnosticsCategories.buidlCategorySignalsList(signalNames, signalConfig));

            // get fms_check if available
            signal = signalConfig.getSignal("fmsCheck", null);
            sigSt = (signal == null ? null : signal.getState());
            if ((signal != null) && (sigSt == OBUSignal.signalState.VALID)) {
                try {
                    // Only the exact text "true" gives true; any other value, null included, gives
                    // false.
                    fmsCheck = ("true".equals(signal.getValue()) ? true : false);
                } catch (Exception e) {}
            } else {
                fmsCheck = null;
            }

            // get fms_mileage if available
            signal = signalConfig.getSignal("fmsMileage", null);
            sigSt = (signal == null ? null : signal.getState());
            // A missing or invalid signal clears the mileage, but an unparsable value leaves the
            // previous mileage in place.
            if ((signal == null) || (sigSt != OBUSignal.signalState.VALID)) {
                fmsMilageMeters = null;
            } else {
                try {
                    fmsMilageMeters = Long.parseLong(signal.getValue());
                } catch (Exception e) {}
            }

            // get fms_fuel_level if available
            signal = signalConfig.getSignal("fuelLevel", null);
            sigSt = (signal == null ? null : signal.getState());
            if ((signal != null) && (sigSt == OBUSignal.signalState.VALID)) {
                try {
                    // An unparsable value leaves the previous fuel level; only a missing or
                    // invalid signal clears it.
                    fuelLevel = Float.parseFloat(signal.getValue());
                } catch (Exception e) {}
            } else {
                fuelLevel = null;
            }

            // get fms_total_hours if available
            signal = signalConfig.getSignal("totalHours", null);
            sigSt = (signal == null ? null : signal.getState());
            if ((signal != null) && (sigSt == OBUSignal.signalState.VALID)) {
                try {
                    // The same rule holds for total hours: a parse failure keeps the old value.
                    totalHours = Float.parseFloat(signal.getValue());
                } catch (Exception e) {}
            } else {
                totalHours = null;
            }
        }
    }

    public void setTimestampLastTcoFmsCheck(Long value) {
        timestampLastTcoFmsCheck = value;
    }
    public Long getTimestampLastTcoFmsCheck() {
        return timestampLastTcoFmsCheck;
    }
    /**
     * Adds 3 * 60 * 1000 = 180000 ms to the last check time, so 1000 gives 181000; null when no
     * check has been recorded.
     */
    public Long getTimestampNextTcoFmsCheck() {
        Long ts = timestampLastTcoFmsCheck;
        return (ts != null ? ts + (3L*60*1000) : null);
    }
}
