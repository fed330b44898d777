/*
 * Models one configurable input or output: its id, its hardware type, the function assigned to it
 * and, for rejected or error assignments, the raw parameter value. init derives from the type the
 * list of functions the port may take and clears the current assignment. setFunction checks a
 * requested function against that list before storing it, or records ERROR with the raw value when
 * it is rejected. Only DIG_IN_1 also gets a second list that adds AIRSAVE, and setFunction checks
 * against that longer list whenever it exists. The id survives init and is changed only through
 * setId.
 */
package eu.ralvara.common.model.gwproconfig;

public class InOut {
    private InOutConfig.InOutType type;
    private InOutConfig.InOutId id;
    private InOutConfig.InOutFunction inOutFunction;
    /**
     * Raw value kept with ERROR or UNKNOWN; cleared when init runs or a listed function is
     * accepted.
     */
    private String actualParamValue;
    /**
     * Functions allowed for the current type, rebuilt by every init call.
     */
    private InOutConfig.InOutFunction[] inOutAvailFunctions;
    /**
     * Same list with AIRSAVE appended; built only for DIG_IN_1 and null for all other types.
     */
    private InOutConfig.InOutFunction[] inOutAvailFunctionsWithAirSave1 = null;

    InOut(InOutConfig.InOutId inOutId, InOutConfig.InOutType type){
        this.id = inOutId;
        // init fills the lists and the type, so the object is usable right after construction.
        init(type);
    }

    public void init(InOutConfig.InOutType type){
        // Cleared first because only the DIG_IN_1 branch rebuilds it. Without this, a port
        // re-initialised from DIG_IN_1 to another type would still accept AIRSAVE.
        inOutAvailFunctionsWithAirSave1 = null;

        switch (type) {
            case DIG_IN_1:
                inOutAvailFunctions = new InOutConfig.InOutFunction[]{InOutConfig.InOutFunction.NONE, InOutConfig.InOutFunction.REFRIG_UNIT, InOutConfig.InOutFunction.REFRIG_UNIT_INV,
                        InOutConfig.InOutFunction.DOOR_STATE, InOutConfig.InOutFunction.DOOR_STATE_INV, InOutConfig.InOutFunction.DOOR_STATE_2, InOutConfig.InOutFunction.DOOR_STATE_2_INV,
                        InOutConfig.InOutFunction.DOOR_STATE_3, InOutConfig.InOutFunction.DOOR_STATE_3_INV, InOutConfig.InOutFunction.COUPLING, InOutConfig.InOutFunction.COUPLING_INV,
                        InOutConfig.InOutFunction.LAMP, InOutConfig.InOutFunction.LAMP_INV, InOutConfig.InOutFunction.DEFROST, InOutConfig.InOutFunction.DEFROST_INV,
                        InOutConfig.InOutFunction.PANIC_BUTTON, InOutConfig.InOutFunction.PANIC_BUTTON_INV, InOutConfig.InOutFunction.BVALVE, InOutConfig.InOutFunction.BVALVE_INV,
                        InOutConfig.InOutFunction.DCOVER, InOutConfig.InOutFunction.DCOVER_INV, InOutConfig.InOutFunction.FUEL_RESERVE, InOutConfig.InOutFunction.FUEL_RESERVE_INV,
                        InOutConfig.InOutFunction.IGNITION, InOutConfig.InOutFunction.IGNITION_INV};
                // The DIG_IN_1 list has 25 entries, so this copy has 26 with AIRSAVE at index 25.
                inOutAvailFunctionsWithAirSave1 = new InOutConfig.InOutFunction[inOutAvailFunctions.length+1];
                System.arraycopy(inOutAvailFunctions, 0, inOutAvailFunctionsWithAirSave1, 0, inOutAvailFunctions.length);
                inOutAvailFunctionsWithAirSave1[inOutAvailFunctions.length] = InOutConfig.InOutFunction.AIRSAVE;
                break;
            case DIG_IN_2:
                inOutAvailFunctions = new InOutConfig.InOutFunction[]{InOutConfig.InOutFunction.NONE, InOutConfig.InOutFunction.REFRIG_UNIT, InOutConfig.InOutFunction.REFRIG_UNIT_INV,
                        InOutConfig.InOutFunction.DOOR_STATE, InOutConfig.InOutFunction.DOOR_STATE_INV, InOutConfig.InOutFunction.DOOR_STATE_2, InOutConfig.InOutFunction.DOOR_STATE_2_INV,
                        InOutConfig.InOutFunction.DOOR_STATE_3, InOutConfig.InOutFunction.DOOR_STATE_3_INV, InOutConfig.InOutFunction.COUPLING, InOutConfig.InOutFunction.COUPLING_INV,
                        InOutConfig.InOutFunction.LAMP, InOutConfig.InOutFunction.LAMP_INV, InOutConfig.InOutFunction.DEFROST, InOutConfig.InOutFunction.DEFROST_INV,
                        InOutConfig.InOutFunction.PANIC_BUTTON, InOutConfig.InOutFunction.PANIC_BUTTON_INV, InOutConfig.InOutFunction.BVALVE, InOutConfig.InOutFunction.BVALVE_INV,
                        InOutConfig.InOutFunction.DCOVER, InOutConfig.InOutFunction.DCOVER_INV, InOutConfig.InOutFunction.FUEL_RESERVE, InOutConfig.InOutFunction.FUEL_RESERVE_INV,
                        InOutConfig.InOutFunction.IGNITION, InOutConfig.InOutFunction.IGNITION_INV};
                break;
            case DIG_IN_4:
                // Differs from the DIG_IN_1, DIG_IN_2 and BT_IN lists only by POWER_SUPPLY at
                // index 1.
                inOutAvailFunctions = new InOutConfig.InOutFunction[]{InOutConfig.InOutFunction.NONE, InOutConfig.InOutFunction.POWER_SUPPLY, InOutConfig.InOutFunction.REFRIG_UNIT, InOutConfig.InOutFunction.REFRIG_UNIT_INV,
                        InOutConfig.InOutFunction.DOOR_STATE, InOutConfig.InOutFunction.DOOR_STATE_INV, InOutConfig.InOutFunction.DOOR_STATE_2, InOutConfig.InOutFunction.DOOR_STATE_2_INV,
                        InOutConfig.InOutFunction.DOOR_STATE_3, InOutConfig.InOutFunction.DOOR_STATE_3_INV, InOutConfig.InOutFunction.COUPLING, InOutConfig.InOutFunction.COUPLING_INV,
                        InOutConfig.InOutFunction.LAMP, InOutConfig.InOutFunction.LAMP_INV, InOutConfig.InOutFunction.DEFROST, InOutConfig.InOutFunction.DEFROST_INV,
                        InOutConfig.InOutFunction.PANIC_BUTTON, InOutConfig.InOutFunction.PANIC_BUTTON_INV, InOutConfig.InOutFunction.BVALVE, InOutConfig.InOutFunction.BVALVE_INV,
                        InOutConfig.InOutFunction.DCOVER, InOutConfig.InOutFunction.DCOVER_INV, InOutConfig.InOutFunction.FUEL_RESERVE, InOutConfig.InOutFunction.FUEL_RESERVE_INV,
                        InOutConfig.InOutFunction.IGNITION, InOutConfig.InOutFunction.IGNITION_INV};
                break;
            case DIG_IN_OUT:
                // Same as the digital input list, with DOOR_LOCK and DIG_OUT added at the end.
                inOutAvailFunctions = new InOutConfig.InOutFunction[]{InOutConfig.InOutFunction.NONE, InOutConfig.InOutFunction.REFRIG_UNIT, InOutConfig.InOutFunction.REFRIG_UNIT_INV,
                        InOutConfig.InOutFunction.DOOR_STATE, InOutConfig.InOutFunction.DOOR_STATE_INV, InOutConfig.InOutFunction.DOOR_STATE_2, InOutConfig.InOutFunction.DOOR_STATE_2_INV,
                        InOutConfig.InOutFunction.DOOR_STATE_3, InOutConfig.InOutFunction.DOOR_STATE_3_INV, InOutConfig.InOutFunction.COUPLING, InOutConfig.InOutFunction.COUPLING_INV,
                        InOutConfig.InOutFunction.LAMP, InOutConfig.InOutFunction.LAMP_INV, InOutConfig.InOutFunction.DEFROST, InOutConfig.InOutFunction.DEFROST_INV,
                        InOutConfig.InOutFunction.PANIC_BUTTON, InOutConfig.InOutFunction.PANIC_BUTTON_INV, InOutConfig.InOutFunction.BVALVE, InOutConfig.InOutFunction.BVALVE_INV,
                        InOutConfig.InOutFunction.DCOVER, InOutConfig.InOutFunction.DCOVER_INV, InOutConfig.InOutFunction.FUEL_RESERVE, InOutConfig.InOutFunction.FUEL_RESERVE_INV,
                        InOutConfig.InOutFunction.IGNITION, InOutConfig.InOutFunction.IGNITION_INV, InOutConfig.InOutFunction.DOOR_LOCK, InOutConfig.InOutFunction.DIG_OUT};
                break;
            case BT_IN:
                inOutAvailFunctions = new InOutConfig.InOutFunction[]{InOutConfig.InOutFunction.NONE, InOutConfig.InOutFunction.REFRIG_UNIT, InOutConfig.InOutFunction.REFRIG_UNIT_INV,
                        InOutConfig.InOutFunction.DOOR_STATE, InOutConfig.InOutFunction.DOOR_STATE_INV, InOutConfig.InOutFunction.DOOR_STATE_2, InOutConfig.InOutFunction.DOOR_STATE_2_INV,
                        InOutConfig.InOutFunction.DOOR_STATE_3, InOutConfig.InOutFunction.DOOR_STATE_3_INV, InOutConfig.InOutFunction.COUPLING, InOutConfig.InOutFunction.COUPLING_INV,
                        InOutConfig.InOutFunction.LAMP, InOutConfig.InOutFunction.LAMP_INV, InOutConfig.InOutFunction.DEFROST, InOutConfig.InOutFunction.DEFROST_INV,
                        InOutConfig.InOutFunction.PANIC_BUTTON, InOutConfig.InOutFunction.PANIC_BUTTON_INV, InOutConfig.InOutFunction.BVALVE, InOutConfig.InOutFunction.BVALVE_INV,
                        InOutConfig.InOutFunction.DCOVER, InOutConfig.InOutFunction.DCOVER_INV, InOutConfig.InOutFunction.FUEL_RESERVE, InOutConfig.InOutFunction.FUEL_RESERVE_INV,
                        InOutConfig.InOutFunction.IGNITION, InOutConfig.InOutFunction.IGNITION_INV};
                break;
            case ANA_IN:
                // Analog inputs take NONE or one of the FUEL_ variants, and none of the functions
                // offered to the digital types.
                inOutAvailFunctions = new InOutConfig.InOutFunction[]{InOutConfig.InOutFunction.NONE, InOutConfig.InOutFunction.FUEL_STD, InOutConfig.InOutFunction.FUEL_RESIST,
                        InOutConfig.InOutFunction.FUEL_SCB, InOutConfig.InOutFunction.FUEL_SCB_NEW, InOutConfig.InOutFunction.FUEL_SCB_TVX, InOutConfig.InOutFunction.FUEL_KRO_CAR,
                        InOutConfig.InOutFunction.FUEL_KRO_NEW, InOutConfig.InOutFunction.FUEL_THERMOK, InOutConfig.InOutFunction.FUEL_LAMBE, InOutConfig.InOutFunction.FUEL_JTF1,
                        InOutConfig.InOutFunction.FUEL_TVX_CAR245, InOutConfig.InOutFunction.FUEL_TVX_ULTRA, InOutConfig.InOutFunction.FUEL_WIESEN, InOutConfig.InOutFunction.FUEL_CARRIER190,
                        InOutConfig.InOutFunction.FUEL_CHEREAU, InOutConfig.InOutFunction.FUEL_MAXWELL_SPARK};
                break;
            default:
                // Types without a list make setFunction accept only null, ERROR and UNKNOWN.
                inOutAvailFunctions = null;
                break;
        }

        // Any earlier assignment is dropped on every init, since it may not be in the new list.
        this.inOutFunction = null;
        actualParamValue = null;
        this.type = type;
    }

    public InOutConfig.InOutType getType() {
        return type;
    }

    public InOutConfig.InOutFunction[] getInOutAvailFunctions() {
        // Leaves AIRSAVE out, even for DIG_IN_1.
        return getInOutAvailFunctions(false);
    }

    /**
     * The arrays are returned as stored, so writing into them changes what setFunction accepts.
     * With withAirSave set, the result is null for every type but DIG_IN_1.
     */
    public InOutConfig.InOutFunction[] getInOutAvailFunctions(boolean withAirSave) {
        if (withAirSave)
            return inOutAvailFunctionsWithAirSave1;
        return inOutAvailFunctions;
    }

    public InOutConfig.InOutFunction getFunction() {
        return inOutFunction;
    }
    public String getActualParamValue() {
        return actualParamValue;
    }
    /**
     * Returns true when the assignment is stored. Example: on DIG_IN_2, AIRSAVE with "x" is
     * rejected, becomes ERROR with "x" and returns false; with a null raw value it returns false
     * and keeps the earlier function.
     */
    public boolean setFunction(InOutConfig.InOutFunction function, String actualParamValue) {
        if (function == null) {
            inOutFunction = null;
            this.actualParamValue = null;
            return true;
        }
        else if ((function == InOutConfig.InOutFunction.ERROR) || (function == InOutConfig.InOutFunction.UNKNOWN)) {
            // ERROR and UNKNOWN are stored on any type without the list check, together with the
            // raw value.
            inOutFunction = function;
            this.actualParamValue = actualParamValue;
            return true;
        }
        else {
            // Prefers the AIRSAVE list when present, so DIG_IN_1 accepts AIRSAVE here although
            // getInOutAvailFunctions() without arguments leaves it out.
            InOutConfig.InOutFunction[] availFuncs = inOutAvailFunctions;
            if ((availFuncs != null) && (inOutAvailFunctionsWithAirSave1 != null))
            {
                availFuncs = inOutAvailFunctionsWithAirSave1;
            }

            if (availFuncs != null) {
                for (InOutConfig.InOutFunction availFunc : availFuncs) {
                    if (availFunc == function) {
                        inOutFunction = function;
                        // A listed function keeps no raw value, so any earlier one is dropped.
                        this.actualParamValue = null;
                        return true;
                    }
                }
            }
        }
        // not supported:
        if (actualParamValue != null)
        {
            // The test reads the argument, not the field, so a rejected call without a raw value
            // changes nothing.
            inOutFunction = InOutConfig.InOutFunction.ERROR;
            this.actualParamValue = actualParamValue;
        }
        return false;
    }

    public InOutConfig.InOutId getId() {
        return id;
    }

    public void setId(InOutConfig.InOutId id) {
        this.id = id;
    }
}
