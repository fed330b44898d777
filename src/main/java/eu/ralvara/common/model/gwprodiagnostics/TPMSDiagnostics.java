package eu.ralvara.common.model.gwprodiagnostics;

import eu.ralvara.common.model.GWProConfig;
import eu.ralvara.common.model.GWProSignals;
import eu.ralvara.common.model.OBU;
import eu.ralvara.common.model.OBUSignal;
import eu.ralvara.common.model.gwproconfig.TPMSConfig;
import eu.ralvara.common.model.gwproconfig.TPMSTire;
import eu.ralvara.common.model.gwproconfig.TPMSTireDiagnostics;

import java.util.ArrayList;
import java.util.Date;

public class TPMSDiagnostics extends TPMSConfig {
    
    /**
     * Only signals named here are copied into signals2Display. updateTpmsSignalsFromObu searches
     * that list alone, so the TPMS signal names must stay in it.
     */
    public static String[] signalNames = { "arr_TpmsTireIntern", "arr_TpmsTireInternUnconfigured", "arr_TpmsTireInternUnconfiguredSensors", "grp_TpmsTire12IvtmTwin", "grp_TpmsTire11IvtmSingle", "grp_TpmsTire", "int_airSaveState1", "int_airSaveSysPress1_bar" };
    
    
    /**
     * Replaces getMaxLenCommentText() as the comment cap when the service app type is TYRE_CHANGE.
     */
    public static int MAX_LEN_COMMENT_BASIC_TYRE_CHANGE = 150;

    
    private String comment = null;
    

    private GWProDiagnosticsCategories.CategoryState state;
    
    // values taken from the OB file signals while the category state is TODO
    private Long airSave2_State1 = null;
    private Long r141State = null;
    private Float airSave2_SysPress1 = null;
    
    // signals copied from the GWProSignals of the current OB file while the category state is TODO
    private ArrayList<OBUSignal> signals2Display = null;
    private Date signalTimestamp = null;
    
    
    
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
    
    
    
    /**
     * Parses one tire record of two-digit hex strings: 10 entries with a trailing RSSI byte,
     * otherwise 9. A wrong count or any parse or substring failure returns null. An invalid sensor
     * still returns a non-null object with its readings cleared.
     */
    private TPMSTireDiagnostics getTireDataFromBytes(String[] tireBytes, boolean obuHasRssi)
    {
        if (tireBytes == null || ((tireBytes.length != 10 && obuHasRssi) || (tireBytes.length != 9 && !obuHasRssi)))
            return null;
        
        try {
            TPMSTireDiagnostics tireDiagnostics = new TPMSTireDiagnostics();
            
            boolean sensorNotValid = false;
            // The first byte packs two nibbles. 0xFF marks an invalid sensor. With a low nibble of
            // 8 or more, the tire is on axle 0 at index POS-8, so "0A" gives axle 0, tire 2.
            // Otherwise the axle is the high nibble plus one, so "21" gives axle 3, tire 1.
            Integer val = Integer.parseInt(tireBytes[0].substring(0, 1), 16);
            Integer POS = Integer.parseInt(tireBytes[0].substring(1, 2), 16);
            if (val == 0xF && POS == 0xF)
            {
                sensorNotValid = true;
            }
            else
            {
                // sensor is valid
                int iAxle = 0;
                int iTire = 0;
                if (POS >= 8) {
                    iAxle = 0;
                    iTire = POS - 8;
                } else {
                    iAxle = val+1;
                    iTire = POS;
                }
                tireDiagnostics.iTire = iTire;
                tireDiagnostics.iAxle = iAxle;
            }
            
            val = Integer.parseInt(tireBytes[1], 16);
            // Raw values 0, 1 and 255 yield null. For example 0x64 = 100 gives 549.0.
            tireDiagnostics.fPressure = (val > 1 && val < 255) ? val *5.49f : null;
            
            val = Integer.parseInt(tireBytes[2], 16);
            // Same limits as pressure. For example 0x5A = 90 gives 40.0.
            tireDiagnostics.fTemperature = (val > 1 && val < 255) ? val -50.0f : null;

            // The result is never read, but a non-hex byte here still makes the whole tire return
            // null. Bytes 4 to 6 are not parsed at all.
            val = Integer.parseInt(tireBytes[3], 16);
            tireDiagnostics.bBatteryLow = null; // battery low is left unset
            
            // Flag bits: 0x80 leak, 0x40 communication lost, 0x20 sensor defect.
            val = Integer.parseInt(tireBytes[7], 16);
            tireDiagnostics.bCommunicationLost = ((val & 0x40) == 0x40);
            tireDiagnostics.bSensorDefect = ((val & 0x20) == 0x20);
            tireDiagnostics.bLeakDetected = ((val & 0x80) == 0x80);
            
            // Any non-zero value in the ninth byte marks the sensor invalid, just like position
            // 0xFF.
            val = Integer.parseInt(tireBytes[8], 16);
            if (val != 0)
                sensorNotValid = true;
            
            
            if (obuHasRssi) {
                // GW_BASIC sends the RSSI magnitude, so 0x3C gives -60. Other OBU types apart from
                // GW_PRO leave rssi unset.
                if (this.getObuType() == OBU.OBUType.GW_BASIC) {
                    val = Integer.parseInt(tireBytes[9], 16);
                    tireDiagnostics.rssi = 0 - val;
                } else if (this.getObuType() == OBU.OBUType.GW_PRO) {
                    val = Integer.parseInt(tireBytes[9], 16);

                    // only for the GW-Pro ob: restore the sign by converting the integer value to 8 bit; only the rightmost 8 bits are interresting
                    // then take the MSB of these 8 bits to decide if the original value was positive or negative
                        if ((val & 0x80) != 0)
                            val |= 0xffffff80;  // negative - fill the first 24 bits of the 32 bit int with 1 to restore the sign
    
                        tireDiagnostics.rssi = val;
                }
            } else {
                tireDiagnostics.rssi = 0;
            }
            
            // Position fields stay as set above. Only the readings and rssi are cleared.
            if (sensorNotValid == true) {
                // clear all sensor values
                tireDiagnostics.fPressure = null;
                tireDiagnostics.fTemperature = null;
                tireDiagnostics.bBatteryLow = null;
                tireDiagnostics.bCommunicationLost = null;
                tireDiagnostics.bSensorDefect = null;
                tireDiagnostics.bLeakDetected = null;

                tireDiagnostics.rssi = 0;
            }

            return tireDiagnostics;
        }
        catch (Exception e) {
            // unable to update tyre details correctly
            return null;
        }
    }
    
    
    /**
     * Fills the tires of axleList from the raw TPMS signal in signals2Display. The signal format
     * is chosen by the TPMS type. Any exception stops the remaining tires, while tires already
     * assigned keep their new diagnostics.
     */
    public void updateTpmsSignalsFromObu()
    {
        if (signals2Display == null)
            return;
        
        if ((this.getType() == TPMSConfig.tpmsType.IDEM_TPMS
        || this.getType() == TPMSConfig.tpmsType.LID
        || this.getType() == TPMSConfig.tpmsType.LID_OR_IDEM_TPMS)
        && signals2Display != null) {
            // search for the TPMS raw signal and update the wheels information if necessary

            if (this.axleList != null && this.axleList.size() > 0) {
                // assign the diagnostics information from the TPMS signal to the
                // according tires depending on the axle and tire ID

                // find the TPMS signal
                OBUSignal tpmsSignal = null;
                for (OBUSignal signal : signals2Display) {
                    if ("arr_TpmsTireIntern".equals(signal.getName())) {
                        tpmsSignal = signal;
                        break;
                    }
                }


                try {
                    String signalData;
                    // Each wheel takes 30 characters: 10 bytes in the form "XX ". The loop only
                    // runs while more than 30 characters remain.
                    if (tpmsSignal != null && (signalData = tpmsSignal.getValue()) != null && signalData.length() > 0) {
                        // the signal is valid and has data
                        signalData = signalData.substring(2); // skip the first two characters of the data
                        
                        int intSignalDataLen = signalData.length();
                        TPMSTireDiagnostics tireDiagnostics = null;
                        while (intSignalDataLen > 30) {
                            String data = signalData.substring(0, 30);  // first 30 characters of the data which correspond to one wheel
                            signalData = signalData.substring(30);      // remove the chracters of the current wheel data from the raw data
                            intSignalDataLen = signalData.length();     // length of the remaining raw data

                            // Splitting on single spaces drops the trailing empty string, leaving
                            // 10 entries for a full chunk.
                            String arrTwoDigitVals[] = data.split("\\s* \\s*"); // split the signal vaue into its single bytes

                            tireDiagnostics = getTireDataFromBytes(arrTwoDigitVals, true);
                            
                            if (tireDiagnostics != null) {
                                // we got valid tire details from signal - assign the information to the according tire..
                                if (tireDiagnostics.iAxle < this.axleList.size()) {
                                    ArrayList<TPMSTire> axles = this.axleList.get(tireDiagnostics.iAxle);
                                    // Tire positions on a two-tire axle other than axle 0 start at
                                    // 1, so POS 2 maps to list index 1.
                                    int iOffset = (axles.size() == 4 || tireDiagnostics.iAxle == 0) ? 0 : 1;

                                    if (axles != null && tireDiagnostics.iTire >= iOffset && axles.size() > tireDiagnostics.iTire - iOffset) {
                                        int iTireIdx = tireDiagnostics.iTire - iOffset;

                                        TPMSTire tpmsTire = axles.get(iTireIdx);
                                        
                                        String strSensorID = (tpmsTire != null) ? tpmsTire.getSensorID() : null;
                                        // Here only tires with a configured sensor ID receive
                                        // diagnostics. The R141 path does not check this.
                                        if (tpmsTire != null && strSensorID != null && strSensorID.isEmpty() == false) {
                                            // only update tire with diagnostics if an ID of the tire has been defined
                                            tpmsTire.setTireDiagnostics(tireDiagnostics);
                                        }
                                    }
                                }
                            }
                            
                            // continue with the next tire details..
                        }                        
                    }
                }
                catch (Exception e) {
                    // unable to assign the tire details
                }
            }
        }
        else if (this.getType() == TPMSConfig.tpmsType.EBS_PROVIDED
                && this.axleList != null && this.axleList.size() > 0) {

            // find the TPMS signal depending on if there are duals tires are or not
            boolean hasDuals = areTwinTiresAvailable() == Boolean.TRUE;
            String strTpmsTireEbsSignalName = hasDuals ? "grp_TpmsTire12IvtmTwin" : "grp_TpmsTire11IvtmSingle";

            // find the TPMS signal
            OBUSignal tpmsSignal = null;
            for (OBUSignal signal : signals2Display) {
                if (strTpmsTireEbsSignalName.equals(signal.getName())) {
                    tpmsSignal = signal;
                    break;
                }
            }
            
            
            try {
                String signalData;
                if (tpmsSignal != null && (signalData = tpmsSignal.getValue()) != null) {
                    // the signal is valid and has data
                    // extract and update the tire details in this structure..
                    int numberTires = (signalData.length() - 3) / 3;  // every byte takes 3 characters (e.g. "20 ")

                    // With the 32 bytes above and single tires: 32 / 3 / 2 = 5 axles.
                    int numberAxles = numberTires / 3 / (hasDuals ? 4 : 2);
                    
                    int offset = 0;  
                    // Axles are numbered from 1 here, so the first axleList entry is never filled
                    // by this path.
                    for (int iAxle = 1; iAxle <= numberAxles; ++iAxle) {
                        if (iAxle < this.axleList.size()) {
                            ArrayList<TPMSTire> tireArrayList = this.axleList.get(iAxle);

                            for (int iTire = 0; iTire < (hasDuals ? 4 : 2); ++iTire, offset += 4) {
                                // The byte offset advances for every tire of the signal layout,
                                // whether or not the tire exists in the axle list.
                                if (iTire < tireArrayList.size()) {
                                    // We got a valid tire to assign the status to
                                    Integer pressure = getU8Value(signalData, offset);         // pressure in EBC value (each unit corresponds to 8 kPa)
                                    // Bytes "90 24" read low byte first give 0x2490 = 9360.
                                    // Integer division gives 9360 / 32 = 292, and 292 - 273 = 19
                                    // °C.
                                    Integer temperature = getU16Value(signalData, offset + 1, true);  // temperature in EBS value (each unit corresponds to 1/32 Kelvin); 2 bytes, low byte first
                                    Integer state = getU8Value(signalData, offset + 3);        // state


                                    TPMSTireDiagnostics tireDiagnostics = new TPMSTireDiagnostics();

                                    tireDiagnostics.iAxle = iAxle;
                                    tireDiagnostics.iTire = iTire;
                                    // A null from the byte helpers unboxes here into a
                                    // NullPointerException, which ends processing of the whole
                                    // signal. For example 0x64 = 100 gives 800.0.
                                    tireDiagnostics.fPressure = pressure <= 250 ? pressure * 8.0f : null;  // 0xfb or higher is reserved as error code
                                    tireDiagnostics.fTemperature = temperature <= 64255 ? (float) ((temperature / 32) - 273) : null;  // 0xfb00 or higher is reserved as error code; subtract 273 from the Kelvin value to get it in degrees celsius
                                    tireDiagnostics.iState = state;
                                    
                                    // Any non-zero state voids pressure and temperature but keeps
                                    // the state itself.
                                    if (tireDiagnostics.iState != 0) {
                                        // clear pressure and temperature for invalid tires
                                        tireDiagnostics.fPressure = null;
                                        tireDiagnostics.fTemperature = null;
                                    }
                                    
                                    // update tire information
                                    TPMSTire tpmsTire = tireArrayList.get(iTire);
                                    if (tpmsTire != null) {
                                        tpmsTire.setTireDiagnostics(tireDiagnostics);
                                    }
                                }
                            }
                            
                            
                        }
                    }
                }
            }
            catch (Exception e) {
                // unable to assign the tire details
            }
        }
        else if (this.getType() == TPMSConfig.tpmsType.EBS_PROVIDED_R141) {

            
            OBUSignal tpmsSignal = null;
            for (OBUSignal signal : signals2Display) {
                if ("grp_TpmsTire".equals(signal.getName())) {
                    tpmsSignal = signal;
                    break;
                }
            }
            
            
            try {
                String signalData;
                if (tpmsSignal != null && (signalData = tpmsSignal.getValue()) != null && signalData.isEmpty() == false) {
                    // the signal is valid and has data
                    signalData = signalData.substring(2); // skip the first two characters of the data
                    
                    int intSignalDataLen = signalData.length();
                    ArrayList<TPMSTireDiagnostics> tireDiagnosticsList = new ArrayList<TPMSTireDiagnostics>();
                    
                    int iMaxAxle = 0;
                    boolean bHasDuals = false;

                    // R141 records have no RSSI byte: 9 bytes, 27 characters per wheel. All
                    // records are decoded before the axle list is touched.
                    while (intSignalDataLen > 27) {
                        String data = signalData.substring(0, 27);  // first 27 characters of the data which correspond to one wheel
                        signalData = signalData.substring(27);      // remove the chracters of the current wheel data from the raw data
                        intSignalDataLen = signalData.length();     // length of the remaining raw data

                        String arrTwoDigitVals[] = data.split("\\s* \\s*"); // split the signal vaue into its single bytes

                        TPMSTireDiagnostics tireDiagnostics = getTireDataFromBytes(arrTwoDigitVals, false);
                        
                        if (tireDiagnostics != null) {
                            tireDiagnosticsList.add(tireDiagnostics);
                            
                            iMaxAxle = Math.max(iMaxAxle, tireDiagnostics.iAxle);
                            // A tire at position 0 on an axle other than 0, or at position 3 on any axle, means twin tires.
                            bHasDuals |= ((tireDiagnostics.iTire == 0 && tireDiagnostics.iAxle != 0) || tireDiagnostics.iTire == 3);
                        }
                    }
                    
                    // now update the axle list to have all tires which have been found in the signal already
                    this.changeNumAxlesInternal(iMaxAxle, null, true);
                    this.changeTwinTiresInternal(bHasDuals, null);
                    
                    
                    // extract and update the tire details in this structure..
                    for (TPMSTireDiagnostics tireDiagnostics : tireDiagnosticsList) {
                        if (tireDiagnostics != null) {
                            // we got valid tire details from signal - assign the information to the according tire..
                            if (tireDiagnostics.iAxle < this.axleList.size()) {
                                ArrayList<TPMSTire> axles = this.axleList.get(tireDiagnostics.iAxle);
                                
                                if (axles != null) {
                                    int iOffset = (axles.size() == 4 || tireDiagnostics.iAxle == 0) ? 0 : 1;

                                    if (axles.size() > tireDiagnostics.iTire - iOffset) {
                                        int iTireIdx = tireDiagnostics.iTire - iOffset;

                                        TPMSTire tpmsTire = axles.get(iTireIdx);

                                        if (tpmsTire != null) {
                                            tpmsTire.setTireDiagnostics(tireDiagnostics);
                                        }
                                    }
                                }
                            }
                        }
                    }
                   
                }
            }
            catch (Exception e) {
                // unable to assign the tire details
            }
        }
    }
    
    
    /**
     * Reads byte n at characters 3n+2 to 3n+4: the first two characters are skipped and each byte
     * takes three characters. Index 2 reads characters 8 and 9. Returns null on null input,
     * out-of-range access or non-hex text.
     */
    private Integer getU8Value(String signalData, int iIndex) {
        // Converts the hex value at position iIndex to an Integer
        // The signal data consists of hex bytes separated by spaces
        // an example: 13 00 20 4B 10 20
        if (signalData != null) {
            Integer value = null;
            
            int iPreceeding = 3 * iIndex + 2;            // number of characterspreceeding the desired information
            int iBegin = iPreceeding;
            int iEnd = iPreceeding + 2;
            try {
                String valStr = signalData.substring(iBegin, iEnd);
                value = Integer.parseInt(valStr, 16);
            } catch (Exception e) {
                value = null;  // cannot convert the substring to an Integer which is possibly caused by an out of range access
            }
            
            return value;
        } else {
            return null;
        }
    }
    
    
    /**
     * Reads two bytes "AA BB" (five characters), then drops the space. With bMMSBToLSB the halves
     * are swapped, because the first byte is the low byte: "10 20" gives 0x2010 = 8208.
     */
    private Integer getU16Value(String signalData, int iIndex, boolean bMMSBToLSB) {
        // Converts two bytes starting at position iIndex to an Integer
        // The signal data consists of hex bytes separated by spaces
        // an example: 13 00 20 4B 10 20
        if (signalData != null) {
            Integer value = null;
            
            int iPreceeding = 3 * iIndex + 2;            // number of characterspreceeding the desired information
            int iBegin = iPreceeding;
            int iEnd = iPreceeding + 5;
            try {
                String valStr = signalData.substring(iBegin, iEnd);
                valStr = valStr.replace(" ", "");  // clear the space
                if (bMMSBToLSB == true) {
                    String mSubStr = valStr.substring(2, 4);
                    String lSubStr = valStr.substring(0, 2);
                    valStr = mSubStr + lSubStr;
                }
                value = Integer.parseInt(valStr, 16);
            } catch (Exception e) {
                value = null;  // cannot convert the substring to an Integer which is possibly caused by an out of range access
            }
            
            return value;
        } else {
            return null;
        }
    }

    
    public String getComment() {
        return this.comment;
    }
    
    
    /**
     * A null comment is passed to cutString unchanged. Longer text is cut to the limit.
     */
    public void setComment(String comment) {
        int iMaxLen = this.getMaxLenCommentText();
        if (GWProConfig.getServiceAppType() == GWProConfig.ServiceAppType.TYRE_CHANGE) {
            iMaxLen = MAX_LEN_COMMENT_BASIC_TYRE_CHANGE;
        }
        
        this.comment = cutString(comment, iMaxLen);
    }
    
    
    public void setState(GWProDiagnosticsCategories.CategoryState state) {
        this.state = state;
    }
    
    
    public GWProDiagnosticsCategories.CategoryState getState() {
        return this.state;
    }
    

    @Override
    public TPMSDiagnostics getCopy()
    {
        TPMSDiagnostics copy = new TPMSDiagnostics();
        copy.init(this, this.mObu);
        
        return copy;
    }

    
    public void setConfigFromObuConfig(TPMSConfig configFromObuConfig, OBU obu)
    {
        if (configFromObuConfig != null)
        {
            if (hasCategoryActiveValueChanged(configFromObuConfig) == true || this.state == null || this.state == GWProDiagnosticsCategories.CategoryState.TODO) {
                // the app has not yet begun to work on this category or TPMS configuration changed -> we can consider the config data to be up to date (if there is no category status yet)    
                if (hasCategoryActiveValueChanged(configFromObuConfig) == true) {
                    // Clearing the state first lets getInitState derive a fresh state from the new
                    // isActivated value instead of the stale one.
                    this.state = null;  // clear any status that might have existed so far - because its not valid any more
                }
                
                super.init(configFromObuConfig, obu);  // overwrite the diagnostics version of the categories config data with the new data from the new obu ob file
                
                // init the state from the passed initially activated value (otherwise the state remains the same):
                this.state = GWProDiagnosticsCategories.getInitState(this.state, this.isActivated);
            }
        }
    }
    
    
    /**
     * Copies all diagnostics fields from the source. The signal list goes through copySignalsList.
     * A null source resets every diagnostics field to null.
     */
    public void init(TPMSDiagnostics diagnostics, OBU obu) {
        super.init(diagnostics, obu);
        
        if (diagnostics != null)
        {
            this.state = diagnostics.getState();
            this.comment = diagnostics.getComment();
            
            this.signals2Display = GWProDiagnosticsCategories.copySignalsList(diagnostics.getCategorySignals());
            this.signalTimestamp = diagnostics.getSignalTimestamp();
            
            this.airSave2_State1 = diagnostics.getAirSave2_State1();
            this.airSave2_SysPress1 = diagnostics.getAirSave2_SysPress1();
            
            this.r141State = diagnostics.getR141State();
        }
        else
        {
            this.state = null;
            this.comment = null;
            
            this.signals2Display = null;
            this.signalTimestamp = null;
            
            this.airSave2_State1 = null;
            this.airSave2_SysPress1 = null;
            
            this.r141State = null;
        }
    }
    
    
    /**
     * A null or empty category counts as a match. The AirSave2 and R141 values are not cleared
     * here.
     */
    public void clearValues(String category) {
        if (category == null || category.length() == 0 || GWProDiagnosticsCategories.DiagnosticsCategories.GROUP_TPMS.toString().equals(category)) {
            super.clearValues(category, null);
            
            this.comment = null;
            this.state = null;

            this.signals2Display = null;
            this.signalTimestamp = null;
        }
    }
    
    
    /**
     * Returns true only when a value was applied. An unknown or null status name makes valueOf
     * throw, leaving the state unchanged. A comment always counts as a change. Any other field
     * returns false.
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
    
    
    
    public Long getAirSave2_State1() {
        return airSave2_State1;
    }


    public Long getR141State() {
        return r141State;
    }
    
    
    public Float getAirSave2_SysPress1() {
        return airSave2_SysPress1;
    }

    
    /**
     * The caller must pass non-null signals. Only signals in state VALID produce values, and
     * anything else sets the field to null.
     */
    private void updateAirSave2SignalsFromObu(GWProSignals gwProSignals) {
        // search for the AirSave2 signals in the given GWProSignals and assign their values:
                
        OBUSignal airSave2_State1Sig = gwProSignals.getSignal("int_airSaveState1", null);
        OBUSignal airSave2_SysPress1Sig = gwProSignals.getSignal("int_airSaveSysPress1_bar", null);
        
        if (airSave2_State1Sig != null && airSave2_State1Sig.getValue() != null && airSave2_State1Sig.getState() == OBUSignal.signalState.VALID) {
            // signal is valid - we can expect the value to be a valid long value
            
            try {
                this.airSave2_State1 = Long.parseLong(airSave2_State1Sig.getValue());
            } catch (Exception e) {
                this.airSave2_State1 = null;  // unable to parse signal value
            }
            
        } else {
            this.airSave2_State1 = null;  // only valid signals will have values
        }
        
        
        
        if (airSave2_SysPress1Sig != null && airSave2_SysPress1Sig.getValue() != null && airSave2_SysPress1Sig.getState() == OBUSignal.signalState.VALID) {
            // signal is valid - we can expect the value to be a valid long value
            this.airSave2_SysPress1 = null;
            try {
                // the signal value holds the bits of the float pressure value
                long tempVal = Long.parseLong(airSave2_SysPress1Sig.getValue());
                this.airSave2_SysPress1 = Float.intBitsToFloat((int)tempVal);
            } catch (Exception e) {
                this.airSave2_SysPress1 = null;  // unable to parse signal value
            }
            
        } else {
            this.airSave2_SysPress1 = null;  // only valid signals will have values
        }
    } 
    
    
    private void updateR141StateFromObu(GWProSignals gwProSignals) {
        // search for the R141 signal in the given GWProSignals and assign its value:
        
        OBUSignal r141StateSig = gwProSignals.getSignal("int_TpmsStateOfEbs", null);
            
        if (r141StateSig != null && r141StateSig.getValue() != null && r141StateSig.getState() == OBUSignal.signalState.VALID) {
            // signal is valid - we can expect the value to be a valid long value

            try {
                this.r141State = Long.parseLong(r141StateSig.getValue());
            } catch (Exception e) {
                this.r141State = null;  // unable to parse signal value
            }

        } else {
            this.r141State = null;  // only valid signals will have values
        }
    }    
    


    public void updateSignalsFromObu(GWProSignals signals) {
        if (signals != null && signals.getDataFailure() == Boolean.FALSE && this.state == GWProDiagnosticsCategories.CategoryState.TODO) {
            // we can update the signal values from the current OB file, because the category status is still in TODO
            
            this.signalTimestamp = signals.getTimestamp();
            
            // Must run before updateTpmsSignalsFromObu, which reads only this list.
            this.setCategorySignals(GWProDiagnosticsCategories.buidlCategorySignalsList(signalNames, signals));
            
            this.updateTpmsSignalsFromObu();
            
            this.updateAirSave2SignalsFromObu(signals);
            
            this.updateR141StateFromObu(signals);
        }
    }

}
