package eu.ralvara.common.model.gwprodiagnostics;

import eu.ralvara.common.model.GWProParams;
import eu.ralvara.common.model.GWProSignals;
import eu.ralvara.common.model.OBU;
import eu.ralvara.common.model.OBUParam;
import eu.ralvara.common.model.OBUSignal;
import eu.ralvara.common.model.gwproconfig.GWProConfigCategoryBase;

import java.util.ArrayList;
import java.util.Date;

public class TcoDiagnostics extends GWProConfigCategoryBase {

    /**
     * 1000 * 60 * 3 = 180000, three minutes counted in milliseconds; getTimestampNextTcoFmsCheck
     * adds it to the last check time.
     */
    public static final long MINIMUM_DELAY_TCO_FMS_CHECK = 1000 * 60 * 3;
    private Long timestampLastTcoFmsCheck;


    /**
     * These names go to buidlCategorySignalsList to choose which signals are copied into
     * signals2Display; updateSignalsFromObu also looks up the same three names one by one.
     */
    public static String[] signalNames = { "rdlCheck", "kLineCheck", "tcoId" };
    
    
    private String comment = null;
    
    private GWProDiagnosticsCategories.CategoryState state;
    
    
    // signals copied from the GWProSignals of the current OB file while the category state is TODO
    private ArrayList<OBUSignal> signals2Display = null;
    private Date signalTimestamp = null;
    
    private String paramRdlPort = null;

    // results of the RDL and k-Line checks
    private Boolean rdlCheck = null;
    private Boolean kLineCheck = null;
    private String tcoId = null;
    
    
    
    public void setSignalTimestamp(Date timestamp) {
        this.signalTimestamp = timestamp;
    }
    
    
    public Date getSignalTimestamp() {
        return this.signalTimestamp;
    }
    
    
    public ArrayList<OBUSignal> getCategorySignals() {
        return this.signals2Display;
    }
    
    
    public void setCategorySignals(ArrayList<OBUSignal> signals) {
        this.signals2Display = signals;
    }
    
    
    public void setState(GWProDiagnosticsCategories.CategoryState state) {
        this.state = state;
    }
    
    
    public GWProDiagnosticsCategories.CategoryState getState() {
        return this.state;
    }
    
    
    public String getComment() {
        return this.comment;
    }
    
    
    public void setComment(String comment) {
        // cutString shortens the comment to the limit from getMaxLenCommentText.
        this.comment = cutString(comment, getMaxLenCommentText());
    }
    
    
    
    
    public TcoDiagnostics getCopy()
    {
        TcoDiagnostics copy = new TcoDiagnostics();
        // The copy is filled through init with this object's OBU, so the signal list is duplicated
        // by copySignalsList rather than shared by reference.
        copy.init(this, this.mObu);
        
        return copy;
    }
    
    
    
    public void init(TcoDiagnostics diagnostics, OBU obu) {
        // Base-class fields are copied first. A null source resets every field of this class,
        // including the FMS check timestamp.
        super.init(diagnostics, obu);
        
        if (diagnostics != null)
        {
            this.state = diagnostics.getState();
            this.comment = diagnostics.getComment();
            this.signals2Display = GWProDiagnosticsCategories.copySignalsList(diagnostics.getCategorySignals());
            this.signalTimestamp = diagnostics.getSignalTimestamp();

            this.paramRdlPort = diagnostics.getParamRdlPort();
            
            this.rdlCheck = diagnostics.getRdlCheck();
            this.kLineCheck = diagnostics.getKLineCheck();
            this.tcoId = diagnostics.getTcoId();

            this.timestampLastTcoFmsCheck = diagnostics.getTimestampLastTcoFmsCheck();
        }
        else
        {
            this.state = null;
            this.comment = null;
            
            this.signals2Display = null;
            this.signalTimestamp = null;
            
            this.paramRdlPort = null;
            
            this.rdlCheck = null;
            this.kLineCheck = null;
            this.tcoId = null;
            this.timestampLastTcoFmsCheck = null;
        }
    }
    
    
    /**
     * A null or empty category clears as well as the GROUP_TCO name does. timestampLastTcoFmsCheck
     * is left as it is here, so the next-check time survives a clear.
     */
    public void clearValues(String category) {
        if (category == null || category.length() == 0 || GWProDiagnosticsCategories.DiagnosticsCategories.GROUP_TCO.toString().equals(category)) {
            this.comment = null;
            this.state = null;
            
            this.signals2Display = null;
            this.signalTimestamp = null;
            
            this.paramRdlPort = null;
            
            this.rdlCheck = null;
            this.kLineCheck = null;
            this.tcoId = null;
        }
    }
    
    
    /**
     * Returns true when a comment is set or the state string names a CategoryState. valueOf throws
     * on an unknown or null name, which returns false and keeps the old state. Any other field
     * also returns false.
     */
    public boolean applyDiagnosticsUiChange(GWProDiagnosticsCategories.UserInputFields field,
                                            String fieldValue) {
        boolean bValuesChanged = false;

        if (field != null) {
            switch (field) {
                case STATUS:
                    try {
                        GWProDiagnosticsCategories.CategoryState state = GWProDiagnosticsCategories.CategoryState.valueOf(fieldValue);
                        this.setState(state);
                        bValuesChanged = true;
                    } catch (Exception e) {
                        bValuesChanged = false;
                    }
                    break;
                case COMMENT:
                    this.setComment(fieldValue);
                    bValuesChanged = true;
                    break;
            }
        } else {
            bValuesChanged = false;
        }

        return bValuesChanged;
    }
    
    
    
    public void setConfigFromOBU(GWProParams gwProParams, GWProSignals gwProSignals)
    {
        // The category is marked active even when gwProParams is null.
        this.isActivated = true;
        
        if (gwProParams != null) {
            // search for the RDL port param in the given GWProParams and assign its value:
            OBUParam param = gwProParams.getParam("rdlPort", gwProParams.getParams());
            this.paramRdlPort = param != null ? param.getValue() : null;
        }
    }
    
    
    public void updateSignalsFromObu(GWProSignals gwProSignals)
    {
        if (gwProSignals != null && gwProSignals.getDataFailure() == Boolean.FALSE && this.state == GWProDiagnosticsCategories.CategoryState.TODO) {
            // we can update the signal values from the current OB file, because the category status is still in TODO
            
            this.signalTimestamp = gwProSignals.getTimestamp();
            
            this.setCategorySignals(GWProDiagnosticsCategories.buidlCategorySignalsList(signalNames, gwProSignals));
            
            
            
            // search for the RDL and k-Line check signals in the given GWProSignals and assign their values:

            OBUSignal obuRdlCheckSig = gwProSignals.getSignal("rdlCheck", null);
            OBUSignal obuKLineCheckSig = gwProSignals.getSignal("kLineCheck", null);
            OBUSignal tcoIdSig = gwProSignals.getSignal("tcoId", null);
            
            
            if (obuRdlCheckSig != null && obuRdlCheckSig.getState() == OBUSignal.signalState.VALID) {
                // signal is valid - we can expect the value to be a boolean string

                try {
                    // Only the exact text "true" gives true. Any other value, such as "TRUE", "1"
                    // or null, gives false.
                    this.rdlCheck = "true".equals(obuRdlCheckSig.getValue()) ? true : false;
                } catch (Exception e) {
                    // unable to parse signal value
                }

            } else {
                this.rdlCheck = null;  // only valid signals will have values
            }

            if (obuKLineCheckSig != null && obuKLineCheckSig.getState() == OBUSignal.signalState.VALID) {
                // signal is valid - we can expect the value to be a boolean string

                try {
                    this.kLineCheck = "true".equals(obuKLineCheckSig.getValue()) ? true : false;
                } catch (Exception e) {
                    // unable to parse signal value
                }

            } else {
                this.kLineCheck = null;  // only valid signals will have values
            }

            // Unlike the two checks, tcoId is taken whatever the signal state is, as long as the
            // signal exists.
            this.tcoId = (tcoIdSig != null) ? tcoIdSig.getValue() : null;
        }
    }
    
    
    public String getParamRdlPort() {
        return paramRdlPort;
    }

    public Boolean getRdlCheck() {
        return rdlCheck;
    }


    public Boolean getKLineCheck() {
        return kLineCheck;
    }


    public String getTcoId() {
        return tcoId;
    }

    public void setTimestampLastTcoFmsCheck(Long timestampLastTcoFmsCheck) {
        this.timestampLastTcoFmsCheck = timestampLastTcoFmsCheck;
    }

    public Long getTimestampLastTcoFmsCheck() {
        return timestampLastTcoFmsCheck;
    }

    public Long getTimestampNextTcoFmsCheck() {
        // For example, a last check at 1000000 gives 1180000. With no recorded check, this returns
        // null.
        return timestampLastTcoFmsCheck != null ? timestampLastTcoFmsCheck + MINIMUM_DELAY_TCO_FMS_CHECK : null;
    }
}
