package eu.ralvara.common.model.gwprodiagnostics;

import eu.ralvara.common.model.GWProSignals;
import eu.ralvara.common.model.OBU;
import eu.ralvara.common.model.OBUSignal;
import eu.ralvara.common.model.gwproconfig.InOutConfig;

import java.util.ArrayList;
import java.util.Date;

/**
 * Diagnostics data for the in/out category. It adds the test state, a comment, the signals read
 * from the OBU and the requested digital output to the inherited config.
 */
public class InOutDiagnostics extends InOutConfig {
    /**
     * Signals read for a GW_PRO unit.
     */
    public static String[] signalNamesPro = {    "f_digIns",
            "hw_In1",      "hw_In2",       "hw_In3",	    "hw_In4",
            "hw_Out1",     "hw_Analog1Voltage",
            "ble_DigIn1",     "ble_DigIn2",     "ble_DigIn3",     "ble_DigIn4",
            "hw_In1FreqWarning"};

    /**
     * Signals read for a GW_BASIC unit, which has only the four BLE inputs.
     */
    public static String[] signalNamesBasic = {    /* no connected inputs for Basic*/
            "ble_DigIn1",     "ble_DigIn2",     "ble_DigIn3",     "ble_DigIn4"};


    private GWProDiagnosticsCategories.CategoryState state;   // diagnostics ok , nok or in progress

    // nok comment
    private String comment;

    // signal list for diagnostics screen
    private ArrayList<OBUSignal> signals2Display = null;

    // when were the signals read from obu
    private Date signalTimestamp = null;

    // user input for digital output
    private DigOutValue digOut1_requested;


    /**********************************************************
     *
     * getter + setter
     *
     *********************************************************/
    public InOutDiagnostics () { super() ; }

    public void updateSignalsFromObu(GWProSignals signalsFromObu) {

        // A null failure flag also skips the update, because only an exact Boolean.FALSE passes.
        if( signalsFromObu != null && signalsFromObu.getDataFailure() == Boolean.FALSE) {
            // update only while the test is still open
            if( state == GWProDiagnosticsCategories.CategoryState.TODO ) {
                this.signalTimestamp = signalsFromObu.getTimestamp();
                // With no OBU, or a type other than GW_PRO or GW_BASIC, signalNames stays null and
                // is passed on as null.
                OBU.OBUType obuType= null;
                if(mObu != null) obuType = mObu.getType();
                String[] signalNames = null;
                if(obuType == OBU.OBUType.GW_PRO) signalNames = signalNamesPro;
                else if(obuType == OBU.OBUType.GW_BASIC) signalNames = signalNamesBasic;

                // Replaces the whole displayed list rather than merging into it.
                this.setCategorySignals(GWProDiagnosticsCategories.buidlCategorySignalsList(signalNames, signalsFromObu));
            }
        }
    }

    public void setSignalTimestamp (Date sigTimestamp) {this.signalTimestamp = sigTimestamp;}
    public Date getSignalTimestamp() { return this.signalTimestamp;}

    public ArrayList<OBUSignal> getCategorySignals() { return signals2Display; }
    public void setCategorySignals( ArrayList<OBUSignal> categorySignals) { this.signals2Display = categorySignals; }

    public void setState(GWProDiagnosticsCategories.CategoryState state) { this.state = state; }
    public GWProDiagnosticsCategories.CategoryState getState() {  return state; }

    public String getComment () { return this.comment; }
    public void setComment (String com) { this.comment = cutString(com, getMaxLenCommentText());}

    @Override
    public InOutDiagnostics getCopy() {
        InOutDiagnostics inOutData = new InOutDiagnostics();
        inOutData.init(this, this.mObu);
        return inOutData;
    }

    // init data container from OBU config (taking the latest comfig data from OBU)
    // but not overwrite diagnostics data if no new config data from OBU are received
    public void setConfigFromObuConfig( InOutConfig obuConf, OBU obu ) {

        // just in case some old config is still in progress
        if(obuConf != null && ( hasCategoryActiveValueChanged(obuConf) || state == null || state == GWProDiagnosticsCategories.CategoryState.TODO ) ) {
            // categories is not initialized yet or new activation status -> reset the category
            if(hasCategoryActiveValueChanged(obuConf)) {
                // Clearing the state means getInitState gets no previous state to carry over after
                // a change of activation.
                state = null;
            }
                super.init(obuConf, obu);
                state = GWProDiagnosticsCategories.getInitState(state, this.isActivated);
            }
        }

    // init data container from another data container
    public void init( InOutDiagnostics data, OBU obu) {
        // Base config is initialised first, even when data is null.
        super.init(data, obu);

        // when data (rather than null) is provided , than use provided diagnostics data
        if (data != null) {
            this.state = data.getState();
            this.comment = data.getComment();
            this.signals2Display = GWProDiagnosticsCategories.copySignalsList(data.getCategorySignals());
            this.signalTimestamp= data.getSignalTimestamp();
            this.digOut1_requested = data.getDigOut1Requested();
        }
        // otherwise init corresponding attributes of this object
        else {
            this.state = null;
            this.comment = null;
            this.signals2Display = null;
            this.signalTimestamp= null;
            this.digOut1_requested = null;
        }
    }

    // reset diagnostics category -> set all values to null
    public void clearValues(String group) {
        // A null or empty group clears everything. Any group other than GROUP_INOUT leaves this
        // category untouched.
        if (group == null || group.length() == 0
                || GWProDiagnosticsCategories.DiagnosticsCategories.GROUP_INOUT.toString().equals(group)) {
            super.clearValues(group);
            this.state = null;
            this.comment = null;
            this.signals2Display = null;
            this.signalTimestamp= null;
            this.digOut1_requested = null;
        }
    }

    // update diagnostics category with changes from UI
    public boolean applyDiagnosticsUiChange(GWProDiagnosticsCategories.UserInputFields inputField, String value) {
        // Only STATUS with a valid state name and COMMENT count as changes. PARAM_DIGOUT1 always
        // returns false.
        boolean bIstop = false;

        // check all possible changes from UI
        if (inputField != null) {
            switch (inputField) {
                case STATUS:
                    try {
                        // valueOf throws for null or unknown names. The state is then kept and
                        // false is returned.
                        this.setState (GWProDiagnosticsCategories.CategoryState.valueOf(value));
                        bIstop = true;
                    }  catch (Exception e) { break;}

                    break;
                case COMMENT:
                    setComment(value);
                    bIstop = true;
                    break;
                case PARAM_DIGOUT1:
                    // the requested output is stored, but not reported as a change
                    try {
                        // An invalid value leaves the previous request in place.
                        setDigOut1Switch (DigOutValue.valueOf(value));
                    }  catch (Exception e) { break;}

                    break;

            }
        }
        // gracefully break if a change has been detected
        if (bIstop) {
            return true;
        }
        // if no change has been detected -> return false
        return false;
    }

    public DigOutValue getDigOut1Requested() { return digOut1_requested; }
    /**
     * Private, so the request is set only through applyDiagnosticsUiChange or init.
     */
    private void setDigOut1Switch (DigOutValue digOutRequested) { this.digOut1_requested = digOutRequested; }


}
