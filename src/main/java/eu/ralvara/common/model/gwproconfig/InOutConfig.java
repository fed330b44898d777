/*
 * Keeps the input/output setup of a gateway device: the function assigned to each wired and
 * Bluetooth input slot, the known Bluetooth sensors and which slot each one feeds, the digital
 * output state, and a few wake and scan values. The slot layout is built in init from the device
 * type held in mObu, and every slot getter or setter searches that array by id. State comes in
 * three ways: init copies another config, setConfigFromOBU reads device parameters and live
 * signals, and the applyParamChange overloads apply user edits. The change and completeness checks
 * compare against a reference config, which must also be an InOutConfig.
 */
package eu.ralvara.common.model.gwproconfig;

import eu.ralvara.common.helper.BleSignalsHelper;
import eu.ralvara.common.helper.ObuTimeHelper;
import eu.ralvara.common.model.GWProParams;
import eu.ralvara.common.model.GWProSignals;
import eu.ralvara.common.model.OBU;
import eu.ralvara.common.model.OBUParam;
import eu.ralvara.common.model.OBUSignal;
import eu.ralvara.common.model.gwprodiagnostics.GWProDiagnosticsCategories;
import eu.ralvara.common.model.gwprodiagnostics.InOutDiagnostics;

import java.util.ArrayList;
import java.util.Date;

/**
 * The isActivated flag and the mObu device reference used throughout come from
 * GWProConfigCategoryBase; isActivated is recomputed from the slot functions whenever device data
 * is read.
 */
public class InOutConfig extends GWProConfigCategoryBase {

    /**
     * Hardware kind of a slot, passed with the slot id to each InOut built in init.
     */
    public enum InOutType {DIG_IN_1,DIG_IN_2,DIG_IN_OUT,DIG_IN_4,ANA_IN,BT_IN}
    /**
     * Slot identifiers; NONE is used as the id of a sensor that is explicitly not assigned to any
     * slot, and sensor lookups treat it like null when comparing.
     */
    public enum InOutId {NONE,DIG_IN_1,DIG_IN_2,DIG_IN_OUT_3,DIG_IN_4,ANA_IN_1,BT_IN_1,BT_IN_2,BT_IN_3,BT_IN_4}
    /**
     * ERROR is returned for a slot that does not exist on this device and for a contradictory
     * output setup on DIG_IN_OUT_3; UNKNOWN marks a device string with no mapping; each *_INV
     * value pairs with its normal form for the invert helpers below.
     */
    public enum InOutFunction {ERROR,UNKNOWN,NONE,
        REFRIG_UNIT,REFRIG_UNIT_INV,
        IGNITION,IGNITION_INV,
        DOOR_STATE,DOOR_STATE_INV,
        DOOR_STATE_2,DOOR_STATE_2_INV,
        DOOR_STATE_3,DOOR_STATE_3_INV,
        FUEL_RESERVE,FUEL_RESERVE_INV,
        COUPLING,COUPLING_INV,
        LAMP,LAMP_INV,
        DEFROST,DEFROST_INV,
        BVALVE,BVALVE_INV,
        DCOVER,DCOVER_INV,
        PANIC_BUTTON,PANIC_BUTTON_INV,
        DOOR_LOCK,DIG_OUT,AIRSAVE,POWER_SUPPLY,
        FUEL_STD,FUEL_RESIST,
        FUEL_SCB,FUEL_SCB_NEW,FUEL_SCB_TVX,
        FUEL_KRO_CAR,FUEL_KRO_NEW,FUEL_THERMOK,
        FUEL_LAMBE,FUEL_JTF1,FUEL_TVX_CAR245,FUEL_TVX_ULTRA,FUEL_WIESEN,FUEL_CARRIER190,
        FUEL_MAXWELL_SPARK,FUEL_CHEREAU}

    /**
     * UNKNOWN when the device sent no p_DigOut1 value, SET when it sent "1", RESET for any other
     * value.
     */
    public enum DigOutValue {UNKNOWN,SET,RESET}

    /**
     * Raw string from p_MOMsgAddDIs; checkAirSaveParams splits it on commas and looks for two
     * required entries.
     */
    private String mAddDIs = null;
    /**
     * Slot list for the device type: nine slots for GW_PRO, the four Bluetooth slots for GW_BASIC,
     * and left unassigned for any other type, in which case every slot lookup fails.
     */
    private InOut[] in_out_array;
    /**
     * Sensors known from scans or parameters; a sensor's id links it to a Bluetooth slot, and null
     * or NONE means unassigned. Kept non-null by init and getBtSensorsCopy.
     */
    private ArrayList<InOutSensor> bt_sensors = new ArrayList<InOutSensor>();
    private DigOutValue digOut1_value;

    /**
     * Diagnostic signals for this category; replaced only when a signal read reports no data
     * failure.
     */
    private ArrayList<OBUSignal> mConfigSignals = null;
    /**
     * Read only when DIG_IN_1 is supported; the two BLE scan values are read only for GW_BASIC
     * devices.
     */
    private Long mOperWakeIns = null;
    private Long p_bleScanIntv = null;
    private Long p_bleScanDur = null;

    /**
     * Must run before any slot access, since it creates the slot array. With a source config every
     * slot value, sensor and field is copied; with a null source the fields are reset and the
     * freshly built slots keep whatever InOut's constructor gives them.
     */
    public void init(InOutConfig src_config, OBU src_obu) {

        // The base state, including mObu, is initialised first so later code in this class sees
        // the device.
        super.init(src_config, src_obu);

        OBU.OBUType obuType = null;

        if (src_obu != null) {
            obuType = src_obu.getType();
        }

        // A type other than GW_PRO or GW_BASIC leaves in_out_array as it was, which is null for a
        // new object.
        if (obuType == OBU.OBUType.GW_PRO) {
            this.in_out_array = new InOut[]{
                    new InOut(InOutId.DIG_IN_1,InOutType.DIG_IN_1),
                    new InOut(InOutId.DIG_IN_2,InOutType.DIG_IN_2),
                    new InOut(InOutId.DIG_IN_OUT_3,InOutType.DIG_IN_OUT),
                    new InOut(InOutId.DIG_IN_4,InOutType.DIG_IN_4),
                    new InOut(InOutId.ANA_IN_1,InOutType.ANA_IN),
                    new InOut(InOutId.BT_IN_1,InOutType.BT_IN),
                    new InOut(InOutId.BT_IN_2,InOutType.BT_IN),
                    new InOut(InOutId.BT_IN_3,InOutType.BT_IN),
                    new InOut(InOutId.BT_IN_4,InOutType.BT_IN)
            };
        }
        else if (obuType == OBU.OBUType.GW_BASIC) {
            this.in_out_array = new InOut[]{
                    new InOut(InOutId.BT_IN_1,InOutType.BT_IN),
                    new InOut(InOutId.BT_IN_2,InOutType.BT_IN),
                    new InOut(InOutId.BT_IN_3,InOutType.BT_IN),
                    new InOut(InOutId.BT_IN_4,InOutType.BT_IN)
            };
        }

        if (src_config != null) {
            this.mAddDIs = src_config.getAddDIs();
            if (this.in_out_array != null) {
                for (InOut src_in_out : this.in_out_array) {
                    // Values are read from the source by id, so a slot the source lacks copies as
                    // ERROR with a null raw value, for example DIG_IN_1 copied from a GW_BASIC
                    // source into a GW_PRO config.
                    this.setInOutFunction(src_in_out.getId(), src_config.getInOutFunction(src_in_out.getId()), src_config.getActualParamValue(src_in_out.getId()));
                }
            }
            // A new list is built from each sensor's getCopy, so adding or removing sensors here
            // does not change the source's list.
            this.bt_sensors = getBtSensorsCopy(src_config.getBtSensors());
            this.digOut1_value = src_config.getDigOut1Value();

            this.mOperWakeIns = src_config.getOperWakeIns();

            this.p_bleScanIntv = src_config.getBleScanIntv();
            this.p_bleScanDur = src_config.getBleScanDur();

            this.mConfigSignals = GWProDiagnosticsCategories.copySignalsList(src_config.getConfigSignals());
        }
        else {

            // Slot functions are not touched on this path; only the other fields are reset.
            this.mAddDIs = null;
            this.bt_sensors = new ArrayList<InOutSensor>();
            this.digOut1_value = null;

            this.mOperWakeIns = null;
            this.p_bleScanIntv = null;
            this.p_bleScanDur = null;

            this.mConfigSignals = null;
        }
    }

    /**
     * The copy is built with the same mObu, so its slot array has the same layout and order, which
     * isConfigCompleteSubItmes relies on when it indexes both arrays in parallel.
     */
    public InOutConfig getCopy() {
        InOutConfig ret = new InOutConfig();
        ret.init(this,mObu);
        return ret;
    }

    /**
     * A null or empty group, GROUP_INOUT or GROUP_ALL clears this category; any other group leaves
     * it unchanged.
     */
    public void clearValues(String groupToClear) {
        if (
                (groupToClear == null) ||
                (groupToClear.length() == 0) ||
                (GWProConfigCategories.UserInputFields.GROUP_INOUT.toString().equals(groupToClear)) ||
                (GWProConfigCategories.UserInputFields.GROUP_ALL.toString().equals(groupToClear))
        ) {
            super.clearValues();
            if (this.in_out_array != null) {
                // Functions become null rather than NONE; getInOutFunction then returns null,
                // which the change check treats as having no value to compare.
                for (InOut inout : in_out_array) inout.setFunction(null, null);
            }
            if (this.bt_sensors != null) {
                // Sensors stay in the list but lose their slot; the wake and scan values and the
                // config signals are not cleared here.
                for (InOutSensor sensor : this.bt_sensors) sensor.setId(null);
            }
            this.digOut1_value = null;
            this.mAddDIs = null;
        }
    }

    public String getAddDIs() { return this.mAddDIs; }
    /**
     * Returns the live list, so callers share it with this object.
     */
    public ArrayList<InOutSensor> getBtSensors() { return this.bt_sensors; }

    /**
     * A null input yields an empty list, so bt_sensors never becomes null through this path.
     */
    private ArrayList<InOutSensor> getBtSensorsCopy(ArrayList<InOutSensor> sensors) {
        ArrayList<InOutSensor> ret;
        if (sensors != null) {
            ret = new ArrayList<InOutSensor>(sensors.size());
            for (InOutSensor sensor : sensors) ret.add(sensor.getCopy());
        }
        else {
            ret = new ArrayList<InOutSensor>();
        }
        return ret;
    }

    /**
     * Decided by the device type in mObu, not by the contents of in_out_array; the accepted ids
     * match the slots init builds for each type, and NONE or null is never supported.
     */
    public boolean isInOutSupported(InOutId id) {
        OBU.OBUType scanObuType = null;

        if (mObu != null) {
            scanObuType = mObu.getType();
        }

        if (scanObuType == OBU.OBUType.GW_PRO) {
            if (
                    (id == InOutId.DIG_IN_1) ||
                            (id == InOutId.DIG_IN_2) ||
                            (id == InOutId.DIG_IN_OUT_3) ||
                            (id == InOutId.DIG_IN_4) ||
                            (id == InOutId.ANA_IN_1) ||
                            (id == InOutId.BT_IN_1) ||
                            (id == InOutId.BT_IN_2) ||
                            (id == InOutId.BT_IN_3) ||
                            (id == InOutId.BT_IN_4)
                    ) {
                return true;
            } else {
                return false;
            }
        } else if (scanObuType == OBU.OBUType.GW_BASIC) {
            if (
                    (id == InOutId.BT_IN_1) ||
                            (id == InOutId.BT_IN_2) ||
                            (id == InOutId.BT_IN_3) ||
                            (id == InOutId.BT_IN_4)
                    ) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Only the four Bluetooth ids are searched, so NONE or null always gives null even when
     * unassigned sensors carry NONE; the first match in list order wins.
     */
    public InOutSensor getBtSensorById(InOutId id) {
        if (isBtSensorId(id)) {
            if ((this.bt_sensors != null) && (this.bt_sensors.size() > 0)) {
                for (InOutSensor sens : this.bt_sensors) {
                    if (sens.getId() == id) return sens;
                }
            }
        }

        return null;
    }

    /**
     * Returns the first sensor whose signal name equals the given one, or null for a null name or
     * an empty list.
     */
    public InOutSensor getBtSensorBySignal(String signalName) {
        if ((signalName != null) && (this.bt_sensors != null) && (this.bt_sensors.size() > 0)) {
            for (InOutSensor sens : this.bt_sensors) {
                if (sens.getSignalName().equals(signalName)) return sens;
            }

        }

        return null;
    }

    public InOutSensor getBtSensorByName(String sensorName) {
        return getBtSensorByNameInternal(sensorName, this.bt_sensors);
    }

    /**
     * Takes the list as an argument so initConfigFromConfig can search the list it is about to
     * replace.
     */
    private InOutSensor getBtSensorByNameInternal(String sensorName, ArrayList<InOutSensor> sensors) {
        if ((sensorName != null) && (sensors != null) && (sensors.size() > 0)) {
            for (InOutSensor sens : sensors) {
                if (sens.getSensorName().equals(sensorName)) return sens;
            }
        }

        return null;
    }

    /**
     * The slot is freed first, then the named sensor is moved onto it. Example: sensor A on
     * BT_IN_1, call with BT_IN_1 and "B" gives A the id NONE and B the id BT_IN_1. With id NONE
     * the freeing step is skipped and the named sensor simply becomes unassigned. Returns true
     * even when no sensor has that name.
     */
    public boolean setInOutSensorName(InOutId id, String sensorName) {
        if ((id != null) && (sensorName != null)) {
            if (id != InOutId.NONE) {
                InOutSensor mayExistingSensor = getBtSensorById(id);
                if (mayExistingSensor != null) mayExistingSensor.setId(InOutId.NONE);
            }
            InOutSensor newSensor = getBtSensorByName(sensorName);
            if (newSensor != null) newSensor.setId(id);
            return true;
        }
        return false;
    }

    public static boolean isBtSensorId(InOutId id) {
        if (
                (id == InOutId.BT_IN_1) ||
                (id == InOutId.BT_IN_2) ||
                (id == InOutId.BT_IN_3) ||
                (id == InOutId.BT_IN_4)
        ) {
            return true;
        }

        return false;
    }

    /**
     * btParams comes from a comma-split p_bleDigital_n value: field 0 is the signal name, field 1
     * the sensor name, field 2 the function string. Example: "sigA, Door, DOOR" assigns the sensor
     * with signal sigA (or adds one named Door) to the slot and sets DOOR_STATE with raw value
     * "DOOR". Returns true if either the sensor or the function was set.
     */
    private boolean setInOutFunctionAndSensor(InOutId id, String[] btParams) {
        if ((id != null) && (btParams != null) && (btParams.length > 2)) {
            boolean findSensor = false;
            boolean setFun = false;
            InOutFunction inOutFun = null;
            String signalFun = null;
            String signalName = null;
            String sensorName = null;
            try {
                signalFun = (btParams != null) && (btParams.length > 2) ? btParams[2] : null;
                // An unrecognised third field yields UNKNOWN, which is still stored as the slot
                // function.
                inOutFun = getFunctionFromParamValue(signalFun);
                signalName = (btParams != null) && (btParams.length > 0) ? btParams[0] : "NONE";
                sensorName = (btParams != null) && (btParams.length > 1) ? btParams[1] : signalName;
                // An existing sensor is matched by signal name, not by sensor name, so a renamed
                // sensor with the same signal is reused.
                InOutSensor btSensor = getBtSensorBySignal(signalName);
                if (btSensor != null) {
                    btSensor.setId(id);
                    findSensor = true;
                } else if ((signalName != null) && (signalName.length() > 0) && !"NONE".equals(signalName)) {
                    this.bt_sensors.add(new InOutSensor(sensorName, signalName, id, null, false, null));
                    findSensor = true;
                }
            }
            catch (Exception e) {
                // sensor assignment failed - the function is left unchanged
                return false;
            }
            try {
                // Runs even when no sensor was found, so the function is recorded regardless; its
                // result comes from InOut.setFunction.
                setFun = setInOutFunction(id, inOutFun, signalFun);
            }
            catch (Exception e) {
                // Do nothing - setFun keeps as false
            }
            return findSensor || setFun;
        }
        else {
            // Fewer than three fields, or no parameter at all, clears the slot to NONE.
            setInOutFunction(id,InOutFunction.NONE,null);
            return false;
        }
    }

    /**
     * Returns false when there is no slot array, the id is null or the id is not a slot of this
     * device, such as DIG_IN_1 on a GW_BASIC device; otherwise the result of the slot's
     * setFunction.
     */
    public boolean setInOutFunction(InOutId id,InOutFunction fun,String actualParamValue) {
        if ((this.in_out_array!=null) && (id != null)) {
            for (InOut inout : this.in_out_array) {
                if (inout.getId() == id) return inout.setFunction(fun,actualParamValue);
            }
        }
        return false;
    }

    /**
     * ERROR distinguishes a missing slot from one set to NONE; a slot cleared by clearValues
     * returns null.
     */
    public InOutFunction getInOutFunction(InOutId id) {
        if ((this.in_out_array!=null) && (id != null)) {
            for (InOut inout : this.in_out_array) {
                if (inout.getId() == id) return inout.getFunction();
            }
        }
        return InOutFunction.ERROR;
    }

    /**
     * The raw device string stored with the slot's function, or null for a missing slot.
     */
    public String getActualParamValue(InOutId id) {
        if ((this.in_out_array!=null) && (id != null)) {
            for (InOut inout : this.in_out_array) {
                if (inout.getId() == id) return inout.getActualParamValue();
            }
        }
        return null;
    }

    /**
     * The AIRSAVE flag is true only when the slot already holds AIRSAVE; InOut decides from it
     * which functions to offer.
     */
    public InOutFunction[] getInOutAvailFunctions(InOutId id) {
        if ((this.in_out_array!=null) && (id != null)) {
            for (InOut io : this.in_out_array) {
                if (io.getId() == id) {
                    boolean allowAirSave = (getInOutFunction(id) == InOutFunction.AIRSAVE) ? true : false;
                    return io.getInOutAvailFunctions(allowAirSave);
                }
            }
        }
        return null;
    }

    /**
     * Null and NONE count as inactive; every other value, including ERROR and UNKNOWN, counts as
     * active.
     */
    private boolean isAnyFunctionActive() {
        boolean anyActive = false;
        if (this.in_out_array != null) {
            for (InOut inOut : this.in_out_array) {
                if ((inOut.getFunction() != null) && (inOut.getFunction() != InOutFunction.NONE)) {
                    anyActive = true;
                    break;
                }
            }
        }

        return anyActive;
    }

    /**
     * Slots with a null function keep null; all others become NONE with no raw value.
     */
    private void disableAllInOutFunctions() {
        if (this.in_out_array != null) {
            for (InOut inOutItem : this.in_out_array) {
                if ((inOutItem.getFunction() != null) && (inOutItem.getFunction() != InOutFunction.NONE)) {
                    inOutItem.setFunction(InOutFunction.NONE,null);
                }
            }
        }
    }

    @Override
    public boolean isChangeDetectedSubItems(GWProConfigCategoryBase refConfig) {
        // Compares by reference with Boolean.TRUE and Boolean.FALSE, which matches autoboxed
        // values. A reference set to FALSE, or a null reference while this config is not TRUE,
        // counts as no change; a TRUE reference, or a null one while this is TRUE, goes on to
        // compare.
        if ((refConfig.isActivated != Boolean.TRUE) && ((refConfig.isActivated == Boolean.FALSE) || (this.isActivated != Boolean.TRUE))) return false;

        // Throws ClassCastException if the reference is a different category.
        InOutConfig ref = (InOutConfig)refConfig;

        if (this.in_out_array != null) {
            for (InOut inOutItem: in_out_array) {
                InOutFunction compareFunction = ref.getInOutFunction(inOutItem.getId());
                // A reference function of null is skipped; a reference lacking the slot returns
                // ERROR, which differs from any real function and is reported as a change.
                if ((compareFunction != null) && (inOutItem.getFunction() != compareFunction)) return true;
            }
        }

        if (this.bt_sensors != null) {
            for (InOutSensor sensorItem: this.bt_sensors) {
                // Sensors are paired by sensor name, and only reference sensors with a slot id
                // take part; NONE and null count as the same assignment.
                InOutSensor compareSensor = ref.getBtSensorByName(sensorItem.getSensorName());
                if ((compareSensor != null) && (compareSensor.getId() != null)) {
                    if (!isIdenticalSensorId(compareSensor.getId(),sensorItem.getId())) return true;
                }
            }
        }


        return false;
    }

    /**
     * Treats NONE and null as equal. Example: (NONE, null) gives true, (BT_IN_1, null) gives
     * false, (BT_IN_2, BT_IN_2) gives true.
     */
    private boolean isIdenticalSensorId(InOutId compareId,InOutId refId) {
        return (compareId == refId) || ((compareId == InOutId.NONE) && (refId==null)) || ((refId == InOutId.NONE) && (compareId==null));
    }

    /**
     * Returns true unless a supported Bluetooth slot is expected in use and its sensor setup is
     * inconsistent. The slot is in use when the reference function is set and not NONE (ERROR
     * included), or the reference is null and the current one is anything but NONE.
     */
    private boolean isConfigComplete4BtSensor(InOutId id, InOutConfig refConfig) {
        if ((refConfig != null) && (id != null) && isInOutSupported(id)) {
            InOutFunction compareFunction = refConfig.getInOutFunction(id);
            InOutFunction actualFunction = getInOutFunction(id);
            if (
                    ((compareFunction != null) && (compareFunction != InOutFunction.NONE)) ||
                            ((compareFunction == null) && (actualFunction != InOutFunction.NONE))
            ) {
                InOutSensor compareSensor = refConfig.getBtSensorById(id);
                InOutSensor actualSensor = getBtSensorById(id);
                // Incomplete when neither config has a sensor on the slot.
                if ((compareSensor == null) && (actualSensor == null)) return false;
                // With no reference sensor on the slot, a named current sensor is accepted unless
                // the reference assigns that same name to a different slot.
                if ((compareSensor == null) && (actualSensor != null) && (actualSensor.getSensorName() != null) && (actualSensor.getSensorName().length() > 0)) {
                    InOutSensor compareSensor2 = refConfig.getBtSensorByName(actualSensor.getSensorName());
                    if ((compareSensor2 != null) && (compareSensor2.getId() != null) && (compareSensor2.getId() != id)) return false;
                }
                else if ((compareSensor == null) || (compareSensor.getSignalName() == null) || (compareSensor.getSignalName().length() == 0)) return false;
            }
        }
        return true;
    }

    @Override
    public boolean isConfigCompleteSubItmes(GWProConfigCategoryBase refConfig) {
        // Same reference comparison as the change check, but the early answer is complete: a FALSE
        // reference, or a null one while this config is not TRUE, needs nothing more.
        if ((refConfig.isActivated != Boolean.TRUE) && ((refConfig.isActivated != null) || (this.isActivated != Boolean.TRUE))) return true;

        InOutConfig ref = (InOutConfig)refConfig;

        // All four Bluetooth checks must pass first, then at least one slot must be in use; a
        // setup where every slot is NONE in both configs returns false.
        if (
                isConfigComplete4BtSensor(InOutId.BT_IN_1,ref) &&
                        isConfigComplete4BtSensor(InOutId.BT_IN_2,ref) &&
                        isConfigComplete4BtSensor(InOutId.BT_IN_3,ref) &&
                        isConfigComplete4BtSensor(InOutId.BT_IN_4,ref)
        ) {
            // Indexes the reference array with the same positions, so it needs the reference to
            // have the same slot layout, as one made by getCopy does.
            for (int inOutIx=0;inOutIx<this.in_out_array.length;inOutIx++) {
                InOutFunction compareFunction = ref.in_out_array[inOutIx].getFunction();
                InOutFunction actualFunction = this.in_out_array[inOutIx].getFunction();
                if (
                        ((compareFunction != null) && (compareFunction != InOutFunction.NONE)) ||
                                ((compareFunction == null) && (actualFunction != null) && (actualFunction != InOutFunction.NONE))
                ) return true;
            }
        }

        return false;
    }

    /**
     * Handles the activation switch and the AIRSAVE choice; both return true even when the value
     * cannot be applied, and other groups return false.
     */
    @Override
    public boolean applyParamChange(String group, String value) {
        if (GWProConfigCategories.UserInputFields.GROUP_INOUT.toString().equals(group)) {
            if ("true".equals(value)) isActivated = true;
            else {
                // Switching off a config that was on resets every active slot to NONE; switching
                // off one already off keeps its slot functions.
                if (isActivated == Boolean.TRUE) disableAllInOutFunctions();
                isActivated = false;
            }
            return true;
        }
        else if (GWProConfigCategories.UserInputFields.TPMS_AIRSAVE.toString().equals(group)) {
            try {
                // The value must be an exact enum name; an empty or null value stores null on
                // DIG_IN_1, and an invalid name throws inside the try so nothing changes.
                InOutFunction fun = ((value != null) && (value.length()>0)) ? InOutFunction.valueOf(value) : null;
                // Choosing AIRSAVE also switches the category on, since the function needs it
                // active.
                if (fun == InOutFunction.AIRSAVE) isActivated = true;
                setInOutFunction(InOutId.DIG_IN_1,fun,null);
            }
            catch (Exception e) {}
            return true;
        }

        return false;
    }

    /**
     * sourceTag names the slot as an InOutId enum name; a bad slot or function name is caught and
     * ignored, but true is still returned for either handled id.
     */
    public boolean applyParamChange(String id, String value, String sourceTag) {
        if (GWProConfigCategories.UserInputFields.INOUT_FUNCTION.toString().equals(id)) {
            try {
                InOutId ioId = InOutId.valueOf(sourceTag);
                InOutFunction fun = InOutFunction.valueOf(value);
                setInOutFunction(ioId,fun,null);
            }
            catch (Exception e) {}
            return true;
        }
        else if (GWProConfigCategories.UserInputFields.INOUT_SENSOR.toString().equals(id)) {
            try {
                // The value is "new,old". Example: "B,A" unassigns A and then puts B on the slot;
                // "B," only assigns B; ",A" only unassigns A; "A" with no comma yields a separator
                // of -1, so the whole string is taken as the old sensor and only unassigned.
                int seperatorIx = value.indexOf(",");
                String newSensor = seperatorIx > 0 ? value.substring(0,seperatorIx) : null;
                String oldSensor = (seperatorIx+1)<value.length() ? value.substring(seperatorIx+1) : null;

                // The old sensor is released before the new one is set, so the later assignment is
                // the one that stays when both name the same sensor.
                if (oldSensor != null) setInOutSensorName(InOutId.NONE,oldSensor);
                if (newSensor != null) setInOutSensorName(InOutId.valueOf(sourceTag),newSensor);
            }
            catch (Exception e) {}
            return true;
        }
        return false;
    }

    /**
     * Fills this config from device data. Signals refresh sensor readings and diagnostics; params
     * then rebuild the slot functions, sensor assignments and stored values. isActivated is
     * recomputed at the end, so any earlier user toggle is replaced.
     */
    public void setConfigFromOBU(GWProParams params, GWProSignals signals, boolean allowInitFromOBU, boolean allowPartialData) {

        if (signals != null) {

            if (this.bt_sensors != null) {
                // With params present the sensor list is rebuilt from scratch, because the
                // Bluetooth slot parameters below re-create the assigned sensors; without params
                // existing sensors keep their slot and only have their readings reset.
                if (params != null) this.bt_sensors.clear();
                else {
                    for (InOutSensor btSensorItem: this.bt_sensors) btSensorItem.updateSignal(null,false,null);
                }
            }

            // Current time in seconds since the epoch, used for the device clock offset and the
            // sensor timeout test.
            long nowTime = new Date().getTime() / 1000;
            OBUSignal rtc_time = signals.getSignal("sys_RTCuTime",null);
            String rtc_time_str = rtc_time != null ? rtc_time.getValue() : null;
            // The offset between the device clock in sys_RTCuTime and now, used to convert each
            // scan timestamp to app time.
            long timeDiff = ObuTimeHelper.getObuTimeOffset(rtc_time_str,nowTime);

            // Each entry is a field array: 0 sensor name, 2 signal name, 3 sensor type, 4 value
            // and, when present, 6 the device timestamp.
            ArrayList<String[]> btSensorDataList = BleSignalsHelper.getBleSensorsFieldsFromBleScan(signals.getSignal("ble_Scan","ble_Scan"));

            if ((btSensorDataList != null) && (btSensorDataList.size() > 0)) {
                for (String[] btSensor: btSensorDataList) {
                    try {
                        String sensorType = btSensor[3];
                        // Only MAG and DI sensors are kept; an entry with too few fields throws
                        // and is skipped by the catch below.
                        if (isAcceptedBtSensorType(sensorType)) {
                            String signalTimeStr = btSensor.length>6 ? btSensor[6] : null;
                            Long signalTime = ObuTimeHelper.getAppTimeFromObuTime(signalTimeStr,timeDiff);
                            InOutSensor localSensor = getBtSensorBySignal(btSensor[2]);
                            if (localSensor != null) {
                                // The timeout test uses the sensor's previous state, before this
                                // update; a timed-out sensor gets the flag false, anything else
                                // true.
                                Boolean isSignalTimeOut = localSensor.isSignalTimedOut(nowTime);
                                localSensor.updateSignal(btSensor[4],(isSignalTimeOut == Boolean.TRUE) ? false : true,signalTime);
                            }
                            else {
                                // Sensors seen only in the scan are added without a slot.
                                this.bt_sensors.add(new InOutSensor(btSensor[0],btSensor[2],null,btSensor[4],true,signalTime));
                            }
                        }
                    }
                    catch (Exception e) {}
                }
            }

            // Only an explicit FALSE replaces the config signals; a null or TRUE failure state
            // keeps the previous list.
            if ((signals != null) && (signals.getDataFailure() == Boolean.FALSE)) {

                OBU.OBUType scanObuType = null;

                if (mObu != null) {
                    scanObuType = mObu.getType();
                }

                ArrayList<OBUSignal> foundSignals = GWProDiagnosticsCategories.buidlCategorySignalsList(
                        (scanObuType == OBU.OBUType.GW_PRO) ? InOutDiagnostics.signalNamesPro :
                        (scanObuType == OBU.OBUType.GW_BASIC) ? InOutDiagnostics.signalNamesBasic : null,
                        signals);

                mConfigSignals = foundSignals;
            }
        }

        if (params != null) {
            try {
                OBUParam addDIs = params.getParam("p_MOMsgAddDIs",params.getParams());
                // When initialising from the device without partial data the list is dropped;
                // otherwise it is kept only if the device sent it as a STRING.
                this.mAddDIs = (allowInitFromOBU && !allowPartialData) ? null :
                        ((addDIs != null) && (addDIs.getOrgType() == OBUParam.fv_type.STRING)) ?
                        addDIs.getValue() : null;

                if (isInOutSupported(InOutId.DIG_IN_1)) {
                    String signalVal = getActualParamValue(params,"p_HwDigital_1");
                    InOutFunction fun = getFunctionFromParamValue(signalVal);
                    // A device AIRSAVE on DIG_IN_1 is only kept when the add-DIs list passes
                    // checkAirSaveParams; when initialising from the device it is taken as read.
                    InOutFunction readFun = (fun == InOutFunction.AIRSAVE) && !allowInitFromOBU ? checkAirSaveParams(this.mAddDIs,InOutId.DIG_IN_1) : fun;
                    setInOutFunction(InOutId.DIG_IN_1,readFun,signalVal);

                    OBUParam operWakeParam = params.getParam("p_OperWakeIns",params.getParams());
                    // Only a LONG parameter with a non-empty value is parsed; a parse failure sets
                    // the value to null, while a missing parameter leaves the previous value.
                    if ((operWakeParam != null) && (operWakeParam.getOrgType() == OBUParam.fv_type.LONG) && (operWakeParam.getValue().length() > 0)) {
                        try {
                            this.mOperWakeIns = Long.parseLong(operWakeParam.getValue());
                        }
                        catch (Exception e) {
                            this.mOperWakeIns = null;
                        }
                    }
                }
                if (isInOutSupported(InOutId.DIG_IN_2)) {
                    String signalVal = getActualParamValue(params,"p_HwDigital_2");
                    InOutFunction fun = getFunctionFromParamValue(signalVal);
                    setInOutFunction(InOutId.DIG_IN_2,fun,signalVal);
                }
                if (isInOutSupported(InOutId.DIG_IN_OUT_3)) {
                    String signalVal = getActualParamValue(params,"p_HwDigital_3");
                    InOutFunction fun = getFunctionFromParamValue(signalVal);
                    OBUParam digOut1ActiveParam = params.getParam("p_DigOut1Active",params.getParams());
                    // The output flag counts as set only for the exact string "1".
                    boolean funIsMarkedAsDigOut = ((digOut1ActiveParam != null) && (digOut1ActiveParam.getValue() != null) && digOut1ActiveParam.getValue().equals("1")) ? true : false;
                    // The flag and the function must agree. Example: flag "1" with DOOR_LOCK keeps
                    // DOOR_LOCK; flag "1" with DOOR_STATE or NONE gives ERROR; no flag with
                    // DIG_OUT gives ERROR.
                    InOutFunction readFun = ((funIsMarkedAsDigOut && !isDigOutFunction(fun)) || (!funIsMarkedAsDigOut && isDigOutFunction(fun))) ? InOutFunction.ERROR : fun;
                    setInOutFunction(InOutId.DIG_IN_OUT_3,readFun,signalVal);
                    OBUParam o_DigOut1 = params.getParam("p_DigOut1",params.getParams());
                    this.digOut1_value = (o_DigOut1 != null) && (o_DigOut1.getValue() != null) ? (o_DigOut1.getValue().equals("1") ? DigOutValue.SET : DigOutValue.RESET) : DigOutValue.UNKNOWN;
                }
                if (isInOutSupported(InOutId.DIG_IN_4)) {
                    String signalVal = getActualParamValue(params,"p_HwDigital_4");
                    InOutFunction fun = getFunctionFromParamValue(signalVal);
                    setInOutFunction(InOutId.DIG_IN_4,fun,signalVal);
                }
                if (isInOutSupported(InOutId.ANA_IN_1)) {
                    String signalVal = getActualParamValue(params,"p_HwAnalog_1");
                    InOutFunction fun = getFunctionFromParamValue(signalVal);
                    setInOutFunction(InOutId.ANA_IN_1,fun,signalVal);
                }
            }
            catch (Exception e) {}

            // A missing or short p_bleDigital_n parameter clears that slot to NONE through
            // setInOutFunctionAndSensor.
            if (isInOutSupported(InOutId.BT_IN_1)) {
                OBUParam param = params.getParam("p_bleDigital_1",params.getParams());
                String[] val = getBtParamValuesFromParam(param);
                setInOutFunctionAndSensor(InOutId.BT_IN_1,val);
            }
            if (isInOutSupported(InOutId.BT_IN_2)) {
                OBUParam param = params.getParam("p_bleDigital_2",params.getParams());
                String[] val = getBtParamValuesFromParam(param);
                setInOutFunctionAndSensor(InOutId.BT_IN_2,val);
            }
            if (isInOutSupported(InOutId.BT_IN_3)) {
                OBUParam param = params.getParam("p_bleDigital_3",params.getParams());
                String[] val = getBtParamValuesFromParam(param);
                setInOutFunctionAndSensor(InOutId.BT_IN_3,val);
            }
            if (isInOutSupported(InOutId.BT_IN_4)) {
                OBUParam param = params.getParam("p_bleDigital_4",params.getParams());
                String[] val = getBtParamValuesFromParam(param);
                setInOutFunctionAndSensor(InOutId.BT_IN_4,val);
            }

            // Each scan value is parsed in its own try, so a bad interval does not stop the
            // duration from being read, and a failure keeps the previous value.
            if (getObuType() == OBU.OBUType.GW_BASIC) {
                try {
                    OBUParam intvParam = params.getParam("p_bleScanIntv",params.getParams());
                    if ((intvParam !=null) && (intvParam.getValue() != null)) p_bleScanIntv = Long.parseLong(intvParam.getValue());
                }
                catch (Exception e) {}
                try {
                    OBUParam durParam = params.getParam("p_bleScanDur",params.getParams());
                    if ((durParam !=null) && (durParam.getValue() != null)) p_bleScanDur = Long.parseLong(durParam.getValue());
                }
                catch (Exception e) {}
            }
        }

        // ERROR and UNKNOWN functions count as active here, so a malformed device setup still
        // switches the category on.
        this.isActivated = isAnyFunctionActive();
    }

    /**
     * Returns NONE unless the device is GW_PRO and the list is non-empty. There a slot other than
     * DIG_IN_1 gives ERROR, and DIG_IN_1 gives AIRSAVE only when both required names appear.
     * Example: "hw_In1Freq , x, hw_In1FreqWarning" gives AIRSAVE, while "hw_In1Freq" alone has one
     * entry and gives NONE.
     */
    private InOutFunction checkAirSaveParams(String parametersStr, InOutId id) {
        InOutFunction fun = InOutFunction.NONE;

        OBU.OBUType scanObuType = (mObu != null) ? mObu.getType() : null;

        if ((scanObuType == OBU.OBUType.GW_PRO) && (parametersStr != null) && (parametersStr.length()>0)) {
            if (id != InOutId.DIG_IN_1) {
                fun = InOutFunction.ERROR;
            }
            else {
                String[] tpmsParam = {"hw_In1Freq","hw_In1FreqWarning"};
                // Spaces around each comma are dropped, so entries compare exactly.
                String[] validParam = parametersStr != null ? parametersStr.split("\\s*,\\s*") : null;
                boolean foundAll = (validParam != null) && (validParam.length >= 2);
                for (int paramIx=0;foundAll && (paramIx<tpmsParam.length);paramIx++) {
                    String test = tpmsParam[paramIx];
                    boolean found = false;
                    for (String validItem:validParam) {
                        if (test.equals(validItem)) {
                            found = true;
                            break;
                        }
                    }
                    if (!found) foundAll = false;
                }

                if (foundAll) fun = InOutFunction.AIRSAVE;
                else fun = InOutFunction.NONE;
            }
        }

        return fun;
    }


    /**
     * Takes the sensor list from another config but keeps this config's slot assignments: each
     * copied sensor gets the id of the sensor with the same name in the old list, or null if there
     * was none. A null input or input list leaves everything unchanged.
     */
    public void initConfigFromConfig(InOutConfig inputConfig) {
        ArrayList<InOutSensor> sourceSensors = inputConfig != null ? inputConfig.getBtSensors() : null;

        if (sourceSensors != null) {
            // The old list is held before replacement so its assignments can still be looked up.
            ArrayList<InOutSensor> actualSensors = this.bt_sensors;
            this.bt_sensors = getBtSensorsCopy(inputConfig.getBtSensors());

            if (this.bt_sensors != null) {
                for (InOutSensor btSensor: this.bt_sensors) {
                    InOutSensor actualSensor = (actualSensors != null) ? getBtSensorByNameInternal(btSensor.getSensorName(),actualSensors) : null;
                    if (actualSensor != null) btSensor.setId(actualSensor.getId());
                    else btSensor.setId(null);
                }
            }
        }
    }

    /**
     * Exact, case-sensitive match on the scan type field.
     */
    public static boolean isAcceptedBtSensorType(String sensorType) {
        return (sensorType != null) && ("MAG".equals(sensorType)||"DI".equals(sensorType));
    }

    /**
     * DIG_OUT and DOOR_LOCK are the only output functions; setConfigFromOBU checks them against
     * the output flag of DIG_IN_OUT_3.
     */
    public static boolean isDigOutFunction(InOutFunction fun) {
        return (fun != null) && ((fun == InOutFunction.DIG_OUT) || (fun == InOutFunction.DOOR_LOCK));
    }

    /**
     * Splits on commas, dropping spaces around each comma: "a , b,c" gives ["a","b","c"]. Returns
     * null for a missing parameter or value.
     */
    private String[] getBtParamValuesFromParam(OBUParam param) {
        try {
            String val = ((param != null) && (param.getValue() != null)) ? param.getValue() : null;
            if (val != null) return val.split("\\s*,\\s*");

        }
        catch (Exception e) {}
        return null;

    }

    /**
     * Returns the parameter's raw value, or null when params or the named parameter is missing.
     */
    private String getActualParamValue(GWProParams params,String funName) {
        String ret = null;
        if (params != null) {
            OBUParam param = params.getParam(funName,params.getParams());
            if (param != null) ret = param.getValue();
        }
        return ret;
    }

    /**
     * Maps device strings to functions by exact, case-sensitive match. Several differ from the
     * enum names, for example "REEFER" to REFRIG_UNIT, "DOOR" to DOOR_STATE, "FUEL" to
     * FUEL_RESERVE and "FUEL_MAXWELL&SPARK" to FUEL_MAXWELL_SPARK. Null, empty and "NONE" give
     * NONE, any other string gives UNKNOWN, and ERROR is never produced here.
     */
    private InOutFunction getFunctionFromParamValue(String paramValue) {
        InOutFunction fun = InOutFunction.NONE;
        if (paramValue == null) fun = InOutFunction.NONE;
        else if (paramValue.length() == 0) fun = InOutFunction.NONE;
        else if (paramValue.equals("NONE")) fun = InOutFunction.NONE;
        else if (paramValue.equals("REEFER")) fun = InOutFunction.REFRIG_UNIT;
        else if (paramValue.equals("REEFER_INV")) fun = InOutFunction.REFRIG_UNIT_INV;
        else if (paramValue.equals("IGNITION")) fun = InOutFunction.IGNITION;
        else if (paramValue.equals("IGNITION_INV")) fun = InOutFunction.IGNITION_INV;
        else if (paramValue.equals("DOOR")) fun = InOutFunction.DOOR_STATE;
        else if (paramValue.equals("DOOR_INV")) fun = InOutFunction.DOOR_STATE_INV;
        else if (paramValue.equals("DOOR2")) fun = InOutFunction.DOOR_STATE_2;
        else if (paramValue.equals("DOOR2_INV")) fun = InOutFunction.DOOR_STATE_2_INV;
        else if (paramValue.equals("DOOR3")) fun = InOutFunction.DOOR_STATE_3;
        else if (paramValue.equals("DOOR3_INV")) fun = InOutFunction.DOOR_STATE_3_INV;
        else if (paramValue.equals("FUEL")) fun = InOutFunction.FUEL_RESERVE;
        else if (paramValue.equals("FUEL_INV")) fun = InOutFunction.FUEL_RESERVE_INV;
        else if (paramValue.equals("DOOR_LOCK")) fun = InOutFunction.DOOR_LOCK;
        else if (paramValue.equals("DIG_OUT")) fun = InOutFunction.DIG_OUT;
        else if (paramValue.equals("COUPLING")) fun = InOutFunction.COUPLING;
        else if (paramValue.equals("COUPLING_INV")) fun = InOutFunction.COUPLING_INV;
        else if (paramValue.equals("LAMP")) fun = InOutFunction.LAMP;
        else if (paramValue.equals("LAMP_INV")) fun = InOutFunction.LAMP_INV;
        else if (paramValue.equals("DEFROST")) fun = InOutFunction.DEFROST;
        else if (paramValue.equals("DEFROST_INV")) fun = InOutFunction.DEFROST_INV;
        else if (paramValue.equals("BVALVE")) fun = InOutFunction.BVALVE;
        else if (paramValue.equals("BVALVE_INV")) fun = InOutFunction.BVALVE_INV;
        else if (paramValue.equals("DCOVER")) fun = InOutFunction.DCOVER;
        else if (paramValue.equals("DCOVER_INV")) fun = InOutFunction.DCOVER_INV;
        else if (paramValue.equals("PANIC_BUTTON")) fun = InOutFunction.PANIC_BUTTON;
        else if (paramValue.equals("PANIC_BUTTON_INV")) fun = InOutFunction.PANIC_BUTTON_INV;
        else if (paramValue.equals("STROMVERSORGUNG")) fun = InOutFunction.POWER_SUPPLY;
        else if (paramValue.equals("AIRSAVE")) fun = InOutFunction.AIRSAVE;
        else if (paramValue.equals("FUEL_STD")) fun = InOutFunction.FUEL_STD;
        else if (paramValue.equals("FUEL_RESIST")) fun = InOutFunction.FUEL_RESIST;
        else if (paramValue.equals("FUEL_SCB")) fun = InOutFunction.FUEL_SCB;
        else if (paramValue.equals("FUEL_SCB_NEW")) fun = InOutFunction.FUEL_SCB_NEW;
        else if (paramValue.equals("FUEL_SCB_TVX")) fun = InOutFunction.FUEL_SCB_TVX;
        else if (paramValue.equals("FUEL_KRO_CAR")) fun = InOutFunction.FUEL_KRO_CAR;
        else if (paramValue.equals("FUEL_KRO_NEW")) fun = InOutFunction.FUEL_KRO_NEW;
        else if (paramValue.equals("FUEL_THERMOK")) fun = InOutFunction.FUEL_THERMOK;
        else if (paramValue.equals("FUEL_LAMBE")) fun = InOutFunction.FUEL_LAMBE;
        else if (paramValue.equals("FUEL_JTF1")) fun = InOutFunction.FUEL_JTF1;
        else if (paramValue.equals("FUEL_TVX_CAR245")) fun = InOutFunction.FUEL_TVX_CAR245;
        else if (paramValue.equals("FUEL_TVX_ULTRA")) fun = InOutFunction.FUEL_TVX_ULTRA;
        else if (paramValue.equals("FUEL_WIESEN")) fun = InOutFunction.FUEL_WIESEN;
        else if (paramValue.equals("FUEL_CARRIER190")) fun = InOutFunction.FUEL_CARRIER190;
        else if (paramValue.equals("FUEL_MAXWELL&SPARK")) fun = InOutFunction.FUEL_MAXWELL_SPARK;
        else if (paramValue.equals("FUEL_CHEREAU")) fun = InOutFunction.FUEL_CHEREAU;
        else fun = InOutFunction.UNKNOWN;


        return fun;
    }

    /**
     * Null until set by device data or by copying from another config.
     */
    public DigOutValue getDigOut1Value() { return this.digOut1_value; }

    @Override
    public boolean requiresSignalUpdates() { return true; }

    /**
     * True only for the twelve *_INV values; null gives false.
     */
    public static boolean isInvertedFunction(InOutFunction fun) {
        return (fun != null) && ((fun == InOutFunction.REFRIG_UNIT_INV) || (fun == InOutFunction.IGNITION_INV) || (fun == InOutFunction.DOOR_STATE_INV) ||
                (fun == InOutFunction.DOOR_STATE_2_INV) || (fun == InOutFunction.DOOR_STATE_3_INV) || (fun == InOutFunction.FUEL_RESERVE_INV) ||
                (fun == InOutFunction.COUPLING_INV) || (fun == InOutFunction.LAMP_INV) || (fun == InOutFunction.DEFROST_INV) ||
                (fun == InOutFunction.BVALVE_INV) || (fun == InOutFunction.DCOVER_INV) || (fun == InOutFunction.PANIC_BUTTON_INV));
    }

    /**
     * Maps a normal function to its *_INV form, such as DOOR_STATE to DOOR_STATE_INV; values that
     * are already inverted or have no pair, and null, come back unchanged.
     */
    public static InOutFunction getInvertedFunction(InOutFunction fun) {
        if (fun != null) {
            switch (fun) {
                case REFRIG_UNIT: fun = InOutFunction.REFRIG_UNIT_INV; break;
                case IGNITION: fun = InOutFunction.IGNITION_INV; break;
                case DOOR_STATE: fun = InOutFunction.DOOR_STATE_INV; break;
                case DOOR_STATE_2: fun = InOutFunction.DOOR_STATE_2_INV; break;
                case DOOR_STATE_3: fun = InOutFunction.DOOR_STATE_3_INV; break;
                case FUEL_RESERVE: fun = InOutFunction.FUEL_RESERVE_INV; break;
                case COUPLING: fun = InOutFunction.COUPLING_INV; break;
                case LAMP: fun = InOutFunction.LAMP_INV; break;
                case DEFROST: fun = InOutFunction.DEFROST_INV; break;
                case BVALVE: fun = InOutFunction.BVALVE_INV; break;
                case DCOVER: fun = InOutFunction.DCOVER_INV; break;
                case PANIC_BUTTON: fun = InOutFunction.PANIC_BUTTON_INV; break;
            }
        }

        return fun;
    }

    /**
     * Reverse of getInvertedFunction: DOOR_STATE_INV gives DOOR_STATE, and anything without a pair
     * is returned unchanged.
     */
    public static InOutFunction getNormalFunction(InOutFunction fun) {
        if (fun != null) {
            switch (fun) {
                case REFRIG_UNIT_INV: fun = InOutFunction.REFRIG_UNIT; break;
                case IGNITION_INV: fun = InOutFunction.IGNITION; break;
                case DOOR_STATE_INV: fun = InOutFunction.DOOR_STATE; break;
                case DOOR_STATE_2_INV: fun = InOutFunction.DOOR_STATE_2; break;
                case DOOR_STATE_3_INV: fun = InOutFunction.DOOR_STATE_3; break;
                case FUEL_RESERVE_INV: fun = InOutFunction.FUEL_RESERVE; break;
                case COUPLING_INV: fun = InOutFunction.COUPLING; break;
                case LAMP_INV: fun = InOutFunction.LAMP; break;
                case DEFROST_INV: fun = InOutFunction.DEFROST; break;
                case BVALVE_INV: fun = InOutFunction.BVALVE; break;
                case DCOVER_INV: fun = InOutFunction.DCOVER; break;
                case PANIC_BUTTON_INV: fun = InOutFunction.PANIC_BUTTON; break;
            }
        }

        return fun;
    }

    /**
     * Null gives false.
     */
    public static boolean isErrorOrUnknownFunction(InOutFunction fun) {
        return (fun == InOutFunction.ERROR) || (fun == InOutFunction.UNKNOWN);
    }

    /**
     * True for both forms of the twelve pairs handled by the invert helpers; functions such as
     * AIRSAVE, DIG_OUT or the fuel sensor types give false.
     */
    public static boolean isFunctionInvertible(InOutFunction fun) {
        return (fun == InOutFunction.REFRIG_UNIT) || (fun == InOutFunction.IGNITION) || (fun == InOutFunction.DOOR_STATE) ||
                (fun == InOutFunction.DOOR_STATE_2) || (fun == InOutFunction.DOOR_STATE_3) || (fun == InOutFunction.FUEL_RESERVE) ||
                (fun == InOutFunction.COUPLING) || (fun == InOutFunction.LAMP) || (fun == InOutFunction.DEFROST) ||
                (fun == InOutFunction.BVALVE) || (fun == InOutFunction.DCOVER) || (fun == InOutFunction.PANIC_BUTTON) ||
                (fun == InOutFunction.REFRIG_UNIT_INV) || (fun == InOutFunction.IGNITION_INV) || (fun == InOutFunction.DOOR_STATE_INV) ||
                (fun == InOutFunction.DOOR_STATE_2_INV) || (fun == InOutFunction.DOOR_STATE_3_INV) || (fun == InOutFunction.FUEL_RESERVE_INV) ||
                (fun == InOutFunction.COUPLING_INV) || (fun == InOutFunction.LAMP_INV) || (fun == InOutFunction.DEFROST_INV) ||
                (fun == InOutFunction.BVALVE_INV) || (fun == InOutFunction.DCOVER_INV) || (fun == InOutFunction.PANIC_BUTTON_INV);
    }

    /**
     * Returns the live list, which may be null when no successful signal read or copy has
     * happened.
     */
    public ArrayList<OBUSignal> getConfigSignals() {
        return mConfigSignals;
    }

    /**
     * Null unless read from the device or copied from another config.
     */
    public Long getOperWakeIns() {
        return mOperWakeIns;
    }

    /**
     * Both scan values stay null unless read from a GW_BASIC device or copied from another config.
     */
    public Long getBleScanIntv() { return p_bleScanIntv; }

    public Long getBleScanDur() { return p_bleScanDur; }
}
