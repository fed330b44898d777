package eu.ralvara.common.model.gwprodiagnostics;

import eu.ralvara.common.model.GWProSignals;
import eu.ralvara.common.model.OBU;
import eu.ralvara.common.model.OBUSignal;
import eu.ralvara.common.model.gwproconfig.EBSConfig;

import java.util.ArrayList;
import java.util.Date;

public class EBSDiagnostics extends EBSConfig {

    /**
     * Brake lining result taken from bits 2 and 3 of a status byte in the 11992-2 signal; the bit
     * value 3 maps to NA.
     */
    public enum sw_sensor_states {
        BRAKE_LINING_SUFFICIENT,
        BRAKE_LINING_NOT_SUFFICIENT,
        BRAKE_LINING_ERROR,
        BRAKE_LINING_NA
    }

    /**
     * Per-axle result that parseLiftAxleState takes from a two-bit field of the vehicle load
     * signal; the bit value 3 maps to NA.
     */
    public enum lift_axle_states {
        LIFT_AXLE_LOWERED,
        LIFT_AXLE_RAISED,
        LIFT_AXLE_ERROR,
        LIFT_AXLE_NA
    }

    /**
     * Names handed to buidlCategorySignalsList to build the displayed signal list; the decoders in
     * updateSignalsFromObu look up the same names one by one.
     */
    public static String[] signalNames = new String[] {
            "arr_TcanEbsTrailerVin",
            "int_EbsTraMasDat1",
            "grp_EbsBpwHaldex_minimal",
            "grp_EbsWabco_minimal",
            "grp_EbsKnorr_minimal",
            "grp_Ebs11992-2",
            "a_VehLoad" // Baro/GW only
           ,"a_EbpRes"  // Baro/GW only
    };

    private GWProDiagnosticsCategories.CategoryState state;
    private String comment;
    private ArrayList<OBUSignal> signals2Display = null;
    private Date signalTimestamp = null;

    private String vin;
    private Integer axle_load_sum;
    private Long total_vehicle_distance;
    private boolean mIsHaldexErrorDetected;
    private sw_sensor_states sw_sensor_state;

    /**
     * Index 0 and 1 hold one lift axle each; null when nothing was decoded or the OBU is not
     * GW_BASIC.
     */
    private lift_axle_states[] m_lift_axle_states = null;
    private EbpmsLightStatus ebpmsLightStatus;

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
    public void setVin(String vin) {
        this.vin = vin;
    }
    public String getVin() {
        return vin;
    }
    public Integer getAxleLoadSum() {
        return axle_load_sum;
    }
    public void setAxleLoadSum(Integer axleLoadSum) {
        this.axle_load_sum = axleLoadSum;
    }
    public Long getTotalVehicleDistance() {
        return total_vehicle_distance;
    }
    public void setTotalVehicleDistance(Long total_vehicle_distance) {
        this.total_vehicle_distance = total_vehicle_distance;
    }
    public boolean ismIsHaldexErrorDetected() {
        return mIsHaldexErrorDetected;
    }
    public sw_sensor_states getSwSensorState() {
        return sw_sensor_state;
    }
    public lift_axle_states[] getLiftAxleStates() {
        return m_lift_axle_states;
    }
    public EbpmsLightStatus getEbpmsLightStatus() {
        return ebpmsLightStatus;
    }

    public void setConfigFromObuConfig(EBSConfig ebsConfig, OBU obu) {
        if (ebsConfig != null) {
            if (!hasCategoryActiveValueChanged(ebsConfig) && (state!=null) && (state!=GWProDiagnosticsCategories.CategoryState.TODO)) {
                // if state TODO, we must use the actual config from the OBU to have the latest params and signals
            } else {
                if (hasCategoryActiveValueChanged(ebsConfig)) {
                    // Clearing the state makes getInitState derive a fresh initial state for the
                    // new activation instead of carrying over the old one.
                    state = null;
                }

                super.init(ebsConfig, obu);
                state = GWProDiagnosticsCategories.getInitState(state, isActivated);
            }
        }
    }

    /**
     * The copy shares the same mObu reference, but its signal list goes through copySignalsList
     * and its light status through getCopy.
     */
    public EBSDiagnostics getCopy() {
        EBSDiagnostics retEbsDiagnostics = new EBSDiagnostics();
        retEbsDiagnostics.init(this, mObu);
        return retEbsDiagnostics;
    }

    public void init(EBSDiagnostics categoryDiagnostics, OBU obu) {
        super.init(categoryDiagnostics, obu);

        if (categoryDiagnostics != null) {
            state = categoryDiagnostics.getState();
            comment = categoryDiagnostics.getComment();
            signals2Display = GWProDiagnosticsCategories.copySignalsList(categoryDiagnostics.getCategorySignals());
            signalTimestamp = categoryDiagnostics.getSignalTimestamp();
            vin = categoryDiagnostics.getVin();
            axle_load_sum = categoryDiagnostics.getAxleLoadSum();
            total_vehicle_distance = categoryDiagnostics.getTotalVehicleDistance();
            mIsHaldexErrorDetected = categoryDiagnostics.ismIsHaldexErrorDetected();
            sw_sensor_state = categoryDiagnostics.getSwSensorState(); // Barosense only

            // A new two-element array is filled so the copy and the source do not share one array.
            if (categoryDiagnostics.getLiftAxleStates() != null) {
                m_lift_axle_states = new lift_axle_states[2];
                for (int i = 0; i < 2; i++) {
                    m_lift_axle_states[i] = categoryDiagnostics.getLiftAxleStates()[i];
                }
            } else {
                m_lift_axle_states = null;
            }
            ebpmsLightStatus = (categoryDiagnostics.getEbpmsLightStatus() != null ? categoryDiagnostics.getEbpmsLightStatus().getCopy() : null);

        } else {
            state = null;
            comment = null;
            signals2Display = null;
            signalTimestamp = null;
            vin = null;
            axle_load_sum = null;
            total_vehicle_distance = null;
            mIsHaldexErrorDetected = false;
            sw_sensor_state = null;
            m_lift_axle_states = null;
            ebpmsLightStatus = null;
        }
    }

    @Override
    public void clearValues(String diagnosticsGroup) {
        // Returns early unless the group is null, empty or the GROUP_EBS name, so clearing another
        // group leaves this category unchanged.
        if ((diagnosticsGroup!=null) &&
                (diagnosticsGroup.length()!=0) &&
                (!GWProDiagnosticsCategories.DiagnosticsCategories.GROUP_EBS.toString().equals(diagnosticsGroup))) {
            return;
        }
        // VIN, axle load sum, distance, Haldex flag, brake lining and lift axle states are not
        // reset here; only init with null or the next decode replaces them.
        super.clearValues(diagnosticsGroup);

        state = null;
        comment = null;
        signals2Display = null;
        signalTimestamp = null;
        ebpmsLightStatus = null;
    }

    /**
     * For STATUS, valueOf throws on null or an unknown name; the exception is swallowed, the state
     * stays unchanged and false is returned. Any other field type also returns false.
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

    public void updateSignalsFromObu(GWProSignals signalConfig) {
        if ((signalConfig != null) &&
                (signalConfig.getDataFailure() == Boolean.FALSE) &&
                (state == GWProDiagnosticsCategories.CategoryState.TODO)) {
            signalTimestamp = signalConfig.getTimestamp();
            setCategorySignals(GWProDiagnosticsCategories.buidlCategorySignalsList(signalNames, signalConfig));

            OBUSignal signal;
            OBUSignal.signalState sigSt;
            int maxVinStringLength = -1;

            // get VIN if available, fall back to the trailer mass data signal
            signal = signalConfig.getSignal("arr_TcanEbsTrailerVin", null);
            // Falls back to the trailer mass data signal when the VIN signal is missing or not
            // VALID, and then reads at most 20 characters.
            if ((signal == null) || (signal.getState() != OBUSignal.signalState.VALID)) {
                signal = signalConfig.getSignal("int_EbsTraMasDat1", null);
                maxVinStringLength = 20;
            }
            sigSt = (signal == null ? null : signal.getState());
            if ((signal != null) && (signal.getValue() != null) && (sigSt == OBUSignal.signalState.VALID)) {
                String signalValue = signal.getValue();
                try {
                    // Each byte takes three characters, two hex digits and a separator, starting
                    // at index 2; the fallback reads 20 * 3 = 60 characters. For example, "41 42
                    // 00 43 " after the prefix gives "AB", because decoding stops at the zero
                    // byte.
                    String vinNumHexStr = (maxVinStringLength != -1 ? signalValue.substring(2, 2 + maxVinStringLength * 3) : signalValue.substring(2, signalValue.length() - 1));
                    StringBuilder builder = new StringBuilder();
                    for (int i = 0 ; i < vinNumHexStr.length(); i+=3) {
                        String hexByte = vinNumHexStr.substring(i , i+2 );
                        if (Integer.parseInt(hexByte, 16) == 0) break;
                        builder.append((char) Integer.parseInt(hexByte, 16));
                    }
                    vin = builder.toString();
                } catch (Exception e) {
                    // A value too short for the substrings, or a non-hex pair, ends with no VIN at
                    // all.
                    vin = null;
                }
            } else {
                vin = null;
            }


            // get total_vehicle_distance
            int factor = 5;
            boolean isBpwHaldex = false;
            String signalName = null;
            boolean isByteOrderInverted = true;
            // AUTO_ONCE and AUTO_ALWAYS use the detected type; every other setting uses the
            // configured type directly.
            ebsType ebsTypeToUse = (getTypeConfigured() == ebsType.AUTO_ONCE || getTypeConfigured() == ebsType.AUTO_ALWAYS ? getTypeDetected() : getTypeConfigured());
            // Types other than the three listed leave signalName null, with factor 5 and inverted
            // byte order.
            switch (ebsTypeToUse) {
                case BPW_HALDEX_EBP:
                    signalName = "grp_EbsBpwHaldex_minimal";
                    // BPW Haldex frames hold the distance in plain byte order and use a factor of
                    // 10.
                    factor = 10;
                    isByteOrderInverted = false;
                    break;
                case WABCO_TEBS_E:
                    signalName = "grp_EbsWabco_minimal";
                    break;
                case KNORR_TEBS_G2:
                    signalName = "grp_EbsKnorr_minimal";
                    break;
            }

            signal = signalConfig.getSignal(signalName, null);
            sigSt = (signal == null ? null : signal.getState());
            if ((signal != null) && (signal.getValue() != null) && (sigSt == OBUSignal.signalState.VALID)) {
                // isBpwHaldex becomes true only for a VALID frame of the BPW Haldex type, and
                // feeds showHaldexHint.
                isBpwHaldex = (ebsTypeToUse == ebsType.BPW_HALDEX_EBP);
                try {
                    // 4e0 02 00 1e 00 00 04 4b 0f 4a 80 00 00 00 19 ff 25 4e ff ff

                    // well-formed CAN frame message:
                    // 0000001e0000044b0f4a800000019ff254eff

                    String value = signal.getValue();
                    // Characters 20 to 31 with the spaces removed give four bytes as eight hex
                    // digits.
                    String dataStr = value.substring(20 ,32).replace(" ", "");
                    // Inverted order reverses the byte pairs: "10270000" becomes "00002710", which
                    // is 10000, and the factor 5 then gives 50000.
                    long dist = (isByteOrderInverted ?
                            Long.parseLong(dataStr.substring(6, 8) + dataStr.substring(4, 6) + dataStr.substring(2, 4) + dataStr.substring(0, 2), 16) :
                            Long.parseLong(dataStr, 16));
                    // The distance is kept only when characters 32 and 33 are "00"; otherwise it
                    // is null.
                    total_vehicle_distance = ("00".equals(value.substring(32, 34)) ? dist * factor : null);
                } catch (Exception e) {
                    total_vehicle_distance = null;
                }
            } else {
                total_vehicle_distance = null;
                isBpwHaldex = false;
            }

            // get axle_load_sum
            boolean loadSignalInvalid = true;
            // loadSignalInvalid turns false as soon as the 11992-2 signal is present, has a value
            // and is VALID, even if parsing that value fails afterwards.
            signal = signalConfig.getSignal("grp_Ebs11992-2", null);
            sigSt = (signal == null ? null : signal.getState());
            if ((signal != null) && (signal.getValue() != null) && (sigSt == OBUSignal.signalState.VALID)) {
                loadSignalInvalid = false;
                try {
                    String value = signal.getValue();
                    String dataValue = value.substring(11, 17).replace(" ", "");
                    // The two bytes are swapped: "10 27" becomes "2710", which is 10000, giving a
                    // sum of 20000 if the status is "00" and the value does not exceed 0xfaff.
                    int axleLoad = Integer.parseInt(dataValue.substring(2, 4) + dataValue.substring(0, 2), 16);
                    axle_load_sum = (("00".equals(value.substring(17, 19)) && (axleLoad <= 0xfaff)) ? axleLoad * 2 : null);
                } catch (Exception e) {
                    axle_load_sum = null;
                }

                // barobox status if detected/configured
                if (getObuType() == OBU.OBUType.GW_BASIC) {
                    try {
                        String dataValue = signal.getValue();
                        int status = Integer.parseInt(dataValue.substring(26, 28).replace(" ", "").substring(0, 2), 16);
                        if ("00".equals(dataValue.substring(29, 31))) {
                            // The status byte comes from characters 26 and 27 and needs "00" at
                            // characters 29 and 30; for 0x04, (4 >> 2) & 3 = 1 gives SUFFICIENT.
                            switch ((status >> 2) & 0x03) {
                                case 0:
                                    sw_sensor_state = sw_sensor_states.BRAKE_LINING_NOT_SUFFICIENT; break;
                                case 1:
                                    sw_sensor_state = sw_sensor_states.BRAKE_LINING_SUFFICIENT; break;
                                case 2:
                                    sw_sensor_state = sw_sensor_states.BRAKE_LINING_ERROR; break;
                                default:
                                    sw_sensor_state = sw_sensor_states.BRAKE_LINING_NA; break;
                            }
                        } else {
                            sw_sensor_state = null;
                        }
                    } catch (Exception e) {
                        sw_sensor_state = null;
                    }
                } else {
                    sw_sensor_state = null;
                }
            } else {
                axle_load_sum = null;
                sw_sensor_state = null;
            }

            // has_haldex_error
            mIsHaldexErrorDetected = showHaldexHint(loadSignalInvalid, isBpwHaldex, ebsTypeToUse);

            // barobox status: lift_axle_states
            if (getObuType() == OBU.OBUType.GW_BASIC) {
                signal = (signalConfig.getSignal("a_VehLoad", null));
                sigSt = (signal == null ? null : signal.getState());
                if ((signal != null) && (signal.getValue() != null) && (sigSt == OBUSignal.signalState.VALID)) {
                    try {
                        String dataValue = signal.getValue();
                        // The lift byte is read at characters 41 and 42, and the array is replaced
                        // on every successful decode.
                        dataValue = dataValue.substring(41, 43).replace(" ", "");
                        int lifts = Integer.parseInt(dataValue.substring(0, 2), 16);
                        m_lift_axle_states = new lift_axle_states[2];
                        m_lift_axle_states[0] = parseLiftAxleState(lifts, 0);
                        m_lift_axle_states[1] = parseLiftAxleState(lifts, 1);
                    } catch (Exception e) {
                        m_lift_axle_states = null;
                    }
                } else {
                    m_lift_axle_states = null;
                }

                // barobox status: ebpms_light_status
                signal = (signalConfig.getSignal("a_EbpRes", null));
                sigSt = (signal == null ? null : signal.getState());
                if ((signal != null) && (signal.getValue() != null) && (sigSt == OBUSignal.signalState.VALID)) {
                    String dataValue = signal.getValue();
                    // The raw signal value is handed to EbpmsLightStatus as it is.
                    ebpmsLightStatus = new EbpmsLightStatus(dataValue);
                } else {
                    ebpmsLightStatus = null;
                }
            } else  {
                m_lift_axle_states = null;
                ebpmsLightStatus = null;
            }
        }
    }

    /**
     * isHaldex is only ever true for BPW_HALDEX_EBP, so the type check here repeats what the
     * caller already ensured.
     */
    private boolean showHaldexHint(boolean loadSignalIsInvalid, boolean isHaldex, ebsType ebsTypeInUse) {
        return (ebsTypeInUse == ebsType.BPW_HALDEX_EBP &&
                loadSignalIsInvalid &&
                 isHaldex);
    }

    /**
     * mask is the axle index, and the field sits at bits 2 * index. For lifts 0x06, axle 0 gives 2
     * (ERROR) and axle 1 gives (6 >> 2) & 3 = 1 (RAISED).
     */
    private lift_axle_states parseLiftAxleState(int lifts, int mask) {
        switch ((lifts >> mask*2) & 0x03) {
            case 0:
                return lift_axle_states.LIFT_AXLE_LOWERED;
            case 1:
                return lift_axle_states.LIFT_AXLE_RAISED;
            case 2:
                return lift_axle_states.LIFT_AXLE_ERROR;
            default:
                return lift_axle_states.LIFT_AXLE_NA;
        }
    }

    /**
     * True when the lift axle count is at least the total axle count, for example 2 and 2; false
     * when any value is missing.
     */
    public boolean hasEbpmsNumAxlesProblem() {
        boolean retBool = false;
        if (getNumLiftAxlesEbpms() != null &&
                getNumLiftAxlesEbpms().getValue() != null &&
                getNumAxlesEbpms() != null &&
                getNumAxlesEbpms().getValue() != null)
        {
            if (getNumLiftAxlesEbpms().getValue().intValue() >= getNumAxlesEbpms().getValue().intValue()) {
                retBool = true;
            }
        }
        return retBool;
    }

    /**
     * True when the minimum weight is at least the maximum, equal values included; false when any
     * value is missing.
     */
    public boolean hasEbpmsWeightProblem() {
        boolean retBool = false;
        if (getMinWeightEbpms() != null &&
                getMinWeightEbpms().getValue() != null &&
                getMaxWeightEbpms() != null &&
                getMaxWeightEbpms().getValue() != null) {
            if (getMinWeightEbpms().getValue().intValue() >= getMaxWeightEbpms().getValue().intValue())
                retBool = true;
        }
        return retBool;
    }
}
