/*
 * Models the TPMS part of a gateway configuration: the TPMS type, an axle and tire layout with
 * sensor IDs and target pressures, the EBS data transmission type, AirSave2 and the GW-Basic TPMS
 * mode. setConfigFromOBU parses OBU params and signals into this model, and the two
 * applyParamChange variants apply UI edits by field id. Most edit and check methods take a second
 * TPMSConfig holding the state read from the OBU; empty user positions fall back to its sensors,
 * and the comparison and completeness checks measure against it. Index 0 of axleList holds the
 * spare positions and real axles follow, with 2 tires each or 4 with twin tires. Param limits are
 * set by updateParamLimits or initParamLimitsFromObu, restrict which edits are accepted, and
 * enforceLimits prunes state that breaks them.
 */
package eu.ralvara.common.model.gwproconfig;

import eu.ralvara.common.helper.OBUHelper;
import eu.ralvara.common.helper.ObuSignalNameHelper;
import eu.ralvara.common.helper.ParamLimitCheckHelper;
import eu.ralvara.common.helper.SignalListHelper;
import eu.ralvara.common.model.GWProConfig;
import eu.ralvara.common.model.GWProParams;
import eu.ralvara.common.model.GWProSignals;
import eu.ralvara.common.model.OBU;
import eu.ralvara.common.model.OBUParam;
import eu.ralvara.common.model.OBUSignal;

import java.util.ArrayList;
import java.util.HashMap;

public class TPMSConfig extends GWProConfigCategoryBase {

    /**
     * Axle ceilings per variant. MAX_NUM_AXLES_EBS_PROVIDED caps the EBS axle count read from the
     * OBU at 5, and MAX_NUM_AXLES_IDEM_TPMS_GW_BASIC is the count at which
     * checkAndRemoveSpareTires empties the spare positions on GW-Basic with twin tires. Runtime
     * bounds for axle numbers come from getMaxNumTpmsAxles, not from these constants.
     */
    public static final int MAX_NUM_AXLES_IDEM_TPMS_GW_PRO = 12;
    public static final int MAX_NUM_AXLES_IDEM_TPMS_GW_BASIC = 6;
    public static final int MAX_NUM_AXLES_EBS_PROVIDED = 5;
    public static final int MAX_NUM_AXLES_R141 = 15;

    /**
     * Values of the GW-Basic p_TpmsMode param. DEFAULT and TIRECHECK share the value 0, so
     * getTpmsTypeFromTpmsMode maps 0 to IDEM_TPMS, 1 to LID and 2 to LID_OR_IDEM_TPMS, and any
     * other value to NONE.
     */
    public static final long TPMS_MODE_DEFAULT = 0x0000; // idem tpms
    public static final long TPMS_MODE_LID = 0x0001;
    public static final long TPMS_MODE_LID_OR_TIRECHECK = 0x0002;
    public static final long TPMS_MODE_TIRECHECK = 0x0000; // idem tpms

    /**
     * TPMS type as read from the OBU or chosen by the user. UNKNOWN is produced when p_TpmsType
     * holds text that setConfigFromOBU does not recognise. A null tpms_Type means that no type is
     * known or set.
     */
    public enum tpmsType {
        UNKNOWN,
        NONE,
        IDEM_TPMS,
        LID,
        LID_OR_IDEM_TPMS,
        EBS_PROVIDED,
        EBS_PROVIDED_R141,
    }

    /**
     * EBS data transmission variants. setConfigFromOBU maps the highest byte of the EBS extended
     * function param this way: 0 gives NONE, or AIRSAVE_2 when AirSave2 signals are configured; 1
     * gives UN_ECE_R141, 2 KNORR, 3 AIRSAVE and 4 AIRSAVE_CUSTOM. Any other code gives UNKOWN.
     */
    public enum ebsDataTransType {
        UNKOWN,
        NONE,
        UN_ECE_R141,
        KNORR,
        AIRSAVE,
        AIRSAVE_CUSTOM,
        AIRSAVE_2
    }

    /**
     * Null until read or toggled. setConfigFromOBU derives it from p_MOMsgAddMod3DIs through
     * isAirSave2Enabled, and toggleAirSave2 changes it from the UI.
     */
    private Boolean bAirSave2Enabled = null;
    /**
     * Raw p_MOMsgAddMod3DIs signal list string. It is kept only when the read is not the first
     * TPMS init; otherwise it is null, which makes AirSave2 read as disabled.
     */
    private String signalListAddMod3 = null;
    /**
     * Raw long value of the EBS extended function activation param, kept as read so that its other
     * bits stay available to callers.
     */
    private Long ebsdt_obuValue = null;
    /**
     * Selected EBS data transmission type. Null means unknown or unset, and the comparison methods
     * then take no decision from it.
     */
    private ebsDataTransType ebs_data_transmission = null;
    private String swVersion;
    /**
     * Value of p_ShutdownTimeWakeup. It becomes null when that param cannot be parsed as a long.
     */
    private Long mShutdownTimeWakeup = null;
    /**
     * Outer index 0 holds the spare positions, so getCntAxles reports size minus one for non-EBS
     * types. Null means never set; an empty list means deleted or not applicable, for example for
     * EBS_PROVIDED_R141.
     */
    protected ArrayList<ArrayList<TPMSTire>> axleList = null; // all TPMS wheels including twin wheels per one axle
    /**
     * Axle count that is only used for EBS_PROVIDED. For that type getCntAxles returns this value
     * instead of counting axleList.
     */
    private Long mNumAxlesConfigureEbs = null;
    /**
     * p_MOMsgAddMod2DIs signal list string. setConfigFromOBU searches it to tell EBS-provided,
     * sensor-based and R141 TPMS apart.
     */
    private String signalListParam = null;
    /**
     * Null means not chosen yet. Many methods then fall back to the type of the original OBU
     * config.
     */
    private tpmsType tpms_Type;
    // all sensor IDs reported by the OBU:
    private ArrayList<TPMSSensor> sensorListFull = new ArrayList<>();
    // to determine if all sensors are set:
    private ArrayList<TPMSSensor> sensorList = new ArrayList<>();
    /**
     * Null means unknown. TRUE means real axles carry positions 0 to 3, with 0 and 3 as the outer
     * twin tires; FALSE means positions 0 and 1. Spare axles keep two positions in both cases.
     */
    private Boolean twinTiresAvailable; // is version with 1 or 2 TPMS sensors on 1 wheel installed
    /**
     * isAirSave2Enabled treats AirSave2 as configured only when every name here is found in
     * p_MOMsgAddMod3DIs, either by name or by the signal code from ObuSignalNameHelper.
     */
    public static final String[] requiredSignalNamesAirSave2 = {
                "int_airSaveState1",
                "int_airSaveSysPress1_bar"
    };

    /**
     * TPMS mode as read from p_TpmsMode, on GW-Basic only. onTpmsModeWritten also clears a pending
     * request that matches this value.
     */
    private Long tpmsMode_obuValue = null; // "0x00" - "0x02"
    /**
     * TPMS mode believed to be in the device. It is seeded from the OBU value and updated by
     * onTpmsModeWritten and resetTpmsTypeAndMode.
     */
    private Long tpmsMode_curValue = null; // "0x00" - "0x02"

    // 0x00: idem -- 0x01: lid -- 0x02: lid_or_idem_tpms
    private Long tpmsMode_2request = null; // "0x00" - "0x02"

    /**
     * Null means no limit. When non-null, isEbsDtTypeAllowed accepts only the listed types and
     * toggleAirSave2 refuses to enable AirSave2 without AIRSAVE_2 in the list.
     */
    private ArrayList<ebsDataTransType> mLimitEbsDtTypes; // the EBS data transmission configurations which are allowed as param limits
    // other param limits:
    private HashMap<String, TpmsTireLimits> mTireLimitsMap; // map keys are the tire position strings
    /**
     * Fields stay at their declared defaults until init, setConfigFromOBU or initConfigFromConfig
     * fills them.
     */
    public TPMSConfig() {
        super();
    }

    public Long getShutdownTimeWakeup() {
        return mShutdownTimeWakeup;
    }

    /**
     * Returns the live list, so callers that change it or its tires change this config.
     */
    public ArrayList<ArrayList<TPMSTire>> getAxleList() {
        return axleList;
    }

    public tpmsType getType() {
        return tpms_Type;
    }

    public void setTwinTiresAvailable(Boolean userInput) {
        twinTiresAvailable = userInput;
    }

    /**
     * Returns null when the twin tire layout is not known yet.
     */
    public Boolean areTwinTiresAvailable() {
        return twinTiresAvailable;
    }

    /**
     * Chooses the source by type. Example: a sensor-based type with axleList of the spare axle
     * plus three axles, size 4, returns 3. EBS_PROVIDED returns mNumAxlesConfigureEbs, possibly
     * null. An empty or null list returns 0 for EBS_PROVIDED_R141 and null for every other type.
     */
    public Integer getCntAxles() {
        if (tpms_Type == tpmsType.EBS_PROVIDED) {
            if (mNumAxlesConfigureEbs != null) {
                return mNumAxlesConfigureEbs.intValue();
            } else {
                return null;
            }
        } else {
            if (axleList != null && axleList.size() > 0) {
                return axleList.size() -1; // the first list item contains Spare data!
            }

            // R141 keeps an empty axle list on purpose, so it reports 0 axles instead of an
            // unknown count.
            if (tpms_Type == tpmsType.EBS_PROVIDED_R141) {
                return 0;
            }
            return null;
        }

    }

    /**
     * IDs from the arr_TpmsTireInternSensorMsg signal. areAllChangedSensorsFound uses this list to
     * check that a newly assigned sensor is one the OBU actually reports.
     */
    public ArrayList<TPMSSensor> getSensorListFull() {
        return sensorListFull;
    }

    /**
     * Candidate sensors with a used flag. Tires hold references to these same TPMSSensor objects,
     * so flipping the flag here is seen by every tire that holds the sensor.
     */
    public ArrayList<TPMSSensor> getSensorList() {
        return sensorList;
    }

    public String getSignalListString() {
        return signalListParam;
    }

    // UI and writing properites functions:

    private void toggleAirSave2(boolean enable) {
        // Only persist air save status if it is allowed
        if (enable && !isEbsDtTypeAllowed(ebsDataTransType.AIRSAVE_2, mLimitEbsDtTypes)) {
            // Only enabling is gated by the limit; disabling is always applied.
            return;
        }

        // Enabling forces the EBS transmission type to AIRSAVE_2, and disabling resets it to NONE
        // even when another type was selected before.
        bAirSave2Enabled = enable;
        if (enable) {
            ebs_data_transmission = ebsDataTransType.AIRSAVE_2;
        } else {
            ebs_data_transmission = ebsDataTransType.NONE;
        }
    }

    /**
     * Also resets the EBS transmission type to NONE.
     */
    public void disableAll() {
        disableAll(false);
    }

    /**
     * Sets the type to NONE and clears the axle count, twin flag and axle list. It releases every
     * used sensor but keeps it in sensorList, optionally keeps the EBS type, then runs
     * enforceLimits, which sets the type back to null when NONE is not an allowed type.
     */
    public void disableAll(boolean keepEbsDataTransTypeValue) {
        tpms_Type = tpmsType.NONE;
        mNumAxlesConfigureEbs = null;
        twinTiresAvailable = null;
        axleList = new ArrayList<>(); // empty list instead of null to distinguish deleted and never set params
        if (sensorList != null) {
            for (TPMSSensor tpmsSensor : sensorList) {
                if (tpmsSensor.getSensorUsed() == Boolean.TRUE) {
                    tpmsSensor.setSensorUsed(false);
                }
            }
        }

        if (!keepEbsDataTransTypeValue) {
            ebs_data_transmission = ebsDataTransType.NONE;
        }

        // A null coordinator means enforceSensorIdLimits has no original axle list to consult, but
        // the list is already empty here.
        enforceLimits(null);
    }

    /**
     * Copies state from another config, or resets to empty defaults when toClone is null. The base
     * class init runs first.
     */
    public void init(TPMSConfig toClone, OBU obu) {
        super.init(toClone, obu);
        if (toClone != null) {
            tpms_Type = toClone.getType();
            twinTiresAvailable = toClone.areTwinTiresAvailable();
            mNumAxlesConfigureEbs = toClone.getNumAxlesConfigureEbs();
            // ArrayList.clone is shallow: both configs share the same TPMSSensor objects, so a
            // used flag set in one copy shows in the other.
            sensorListFull = (ArrayList<TPMSSensor>) toClone.getSensorListFull().clone();
            sensorList = (ArrayList<TPMSSensor>) toClone.getSensorList().clone();
            // The outer list is copied, but the inner axle lists and TPMSTire objects are shared.
            // Replacing an axle with set() affects only one copy, while editing a tire affects
            // both.
            axleList = toClone.getAxleList() != null ? (ArrayList<ArrayList<TPMSTire>>) toClone.getAxleList().clone() : null;
            signalListParam = toClone.getSignalListString();
            mShutdownTimeWakeup = toClone.getShutdownTimeWakeup();

            ebs_data_transmission = toClone.getEbsDataTransmissionType();
            ebsdt_obuValue = toClone.getEbsDataTransmissionObuValue();

            swVersion = toClone.getSwVersion();

            bAirSave2Enabled = toClone.getAirSave2Enabled();

            tpmsMode_obuValue = toClone.getTpmsMode_obuValue();
            tpmsMode_curValue = toClone.getTpmsMode_curValue();
            tpmsMode_2request = toClone.getTpmsMode_2request();

            {
                // Limit lists are cloned, so updateParamLimits on one copy does not change the
                // other's allowed type lists.
                ArrayList<tpmsType> listLimitTpmsTypes = toClone.getLimitTpmsTypes();
                    mLimitTpmsTypes = listLimitTpmsTypes !=null ? (ArrayList<tpmsType>) listLimitTpmsTypes.clone() : null;

                ArrayList<ebsDataTransType> listLimitEbsDtTypes = toClone.getLimitEbsDtTypes();
                    mLimitEbsDtTypes = listLimitEbsDtTypes !=null ? (ArrayList<ebsDataTransType>) listLimitEbsDtTypes.clone() : null;

                mLimitAxleCount = toClone.getLimitAxleCount();
                mLimitTwinTires = toClone.getLimitTwinTires();
            }

        } else {
            // Empty lists rather than null, so getCntAxles and the loops below can iterate without
            // null checks on the collections.
            tpms_Type = null;
            twinTiresAvailable = null;
            mNumAxlesConfigureEbs = null;
            sensorListFull = new ArrayList<>();
            sensorList = new ArrayList<>();
            axleList = new ArrayList<ArrayList<TPMSTire>>();
            signalListParam = null;
            mShutdownTimeWakeup = null;

            ebs_data_transmission = null;
            ebsdt_obuValue = null;

            swVersion = null;

            bAirSave2Enabled = null;

            tpmsMode_obuValue = null;
            tpmsMode_curValue = null;
            tpmsMode_2request = null;

            mLimitTpmsTypes = null;
            mLimitEbsDtTypes = null;
            mLimitAxleCount = null;
            mLimitTwinTires = null;

        }
    }

    /**
     * The copy shares mObu and, through the shallow clone in init, the sensor and tire objects.
     */
    public TPMSConfig getCopy() {
        TPMSConfig newCopy = new TPMSConfig();
        newCopy.init(this, mObu);
        return newCopy;
    }

    /**
     * Clears user edits when the edited group is TPMS or ALL; any other group returns without
     * changes, while a null or empty group name clears in every case. Afterwards the empty layout
     * is re-seeded from origOBUTPMSConfig and limits are enforced.
     */
    public void clearValues(String triggeringGroupName, TPMSConfig origOBUTPMSConfig) {
        if (triggeringGroupName != null && triggeringGroupName.length() != 0) { // For "null" user edit all UI fields should be cleared
            if (!GWProConfigCategories.UserInputFields.GROUP_TPMS.toString().equals(triggeringGroupName) &&
                    !GWProConfigCategories.UserInputFields.GROUP_ALL.toString().equals(triggeringGroupName)) { // TPMS values not affected by currently edited group? => return
                return;
            }
        }

        // sensorListFull, signalListParam, swVersion and mShutdownTimeWakeup are not reset by this
        // method and keep their read values.
        super.clearValues();

        tpms_Type = null;
        twinTiresAvailable = null;
        mNumAxlesConfigureEbs = null;
        // The candidate sensor list is replaced, not released one by one, so the used flags of the
        // dropped TPMSSensor objects are not touched.
        sensorList = new ArrayList<>();
        axleList = new ArrayList<>();

        ebs_data_transmission = null;
        ebsdt_obuValue = null;

        bAirSave2Enabled = null;

        tpmsMode_obuValue = null;
        tpmsMode_curValue = null;
        tpmsMode_2request = null;

        // initConfigFromConfig refills the twin flag, EBS axle count, current TPMS mode and an
        // empty axle layout matching the original.
        if (origOBUTPMSConfig != null) initConfigFromConfig(origOBUTPMSConfig);
        // Runs even without an original config, so a cleared type that is disallowed by the limits
        // stays null.
        enforceLimits(null);
    }

    @Override
    public boolean isChangeDetectedSubItems(GWProConfigCategoryBase origOBUCfg){
        // Returns true at the first difference. The checks run in this order: AirSave2, type, axle
        // count, EBS type, individual tires, twin flag. A null value on the original side means
        // unknown and skips that check.
        TPMSConfig origTPMSConfig = (TPMSConfig) origOBUCfg;

        if (origTPMSConfig.getAirSave2Enabled() != null && bAirSave2Enabled != origTPMSConfig.getAirSave2Enabled()) {
            return true;
        }

        tpmsType origTpmsType = origTPMSConfig.getType();
        // A user type of null differs from any known original type.
        if (origTpmsType != null && tpms_Type != origTpmsType) {
            return true;
        }

        // The axle count is compared when the original type is known and is not R141, or when the
        // original type is unknown and the user picked R141. The check is skipped for an original
        // count of null or an original type of NONE. Example: original IDEM_TPMS with 3 axles and
        // the user at 2 returns true.
        if (((origTpmsType != null && origTpmsType != tpmsType.EBS_PROVIDED_R141) || (origTpmsType == null && tpms_Type == tpmsType.EBS_PROVIDED_R141) ) &&
                origTPMSConfig.getCntAxles() != null && origTPMSConfig.getType() != tpmsType.NONE &&
                (getCntAxles() == null || getCntAxles().intValue() != origTPMSConfig.getCntAxles().intValue())) {
            return true;
        }

        if (origTPMSConfig.getEbsDataTransmissionType() != null &&
                getEbsDataTransmissionType() != origTPMSConfig.getEbsDataTransmissionType()) {
            return true;
        }

        // Walks the original axles. A tire is examined only when it has a non-NONE state or a
        // nominal pressure. Changed tires and tires with a pressure are matched by axle index and
        // tire position, and any other examined tire counts as a change at once.
        if (origTPMSConfig.getAxleList() != null) {
            ArrayList<ArrayList<TPMSTire>> axles = origTPMSConfig.getAxleList();
            if (axles != null && axles.size() > 0) {
                int axleIndex = 0;
                for (ArrayList<TPMSTire> axle : axles) {
                    if (axle != null && axle.size() > 0) {
                        for (TPMSTire tire : axle) {
                            if (tire != null && (tire.getTireState() != TPMSTire.tpmsTireState.NONE || tire.getNominalPressure() != null)) {
                                if (tire.getTireState() == TPMSTire.tpmsTireState.CHANGED_NEW ||
                                    tire.getTireState() == TPMSTire.tpmsTireState.CHANGED_EMPTY ||
                                    tire.getNominalPressure() != null) {

                                    TPMSTire tempTire = null;
                                    // A match needs the same axle count and the same tire count on
                                    // that axle. Any layout difference leaves tempTire null and
                                    // counts as a change.
                                    if (axleList != null && axleList.size() == axles.size()) {
                                        ArrayList<TPMSTire> tempAxle = axleList.get(axleIndex);
                                        if (tempAxle != null && tempAxle.size() == axle.size()) {
                                            for (TPMSTire tempTire2 : tempAxle) {
                                                if (tempTire2.getTirePos() == tire.getTirePos()) {
                                                    tempTire = tempTire2;
                                                    break;
                                                }
                                            }
                                        }
                                    } else {
                                        tempTire = null;
                                    }

                                    // These state pairs mean unchanged: user NONE with original
                                    // CHANGED_EMPTY or NONE, user SET with original NONE, or user
                                    // SET with original CHANGED_NEW holding the same sensor ID.
                                    // The pressure must also be absent on the original or equal on
                                    // both. Example: original CHANGED_NEW with ID 1A2B3C4D at 8
                                    // and user SET with the same ID at 8 is unchanged.
                                    if (tempTire != null &&
                                            ((tempTire.getTireState() == TPMSTire.tpmsTireState.NONE && (tire.getTireState() == TPMSTire.tpmsTireState.CHANGED_EMPTY || tire.getTireState() == TPMSTire.tpmsTireState.NONE)) ||
                                            (tempTire.getTireState() == TPMSTire.tpmsTireState.SET && tire.getTireState() == TPMSTire.tpmsTireState.NONE) ||
                                            (tempTire.getTireState() == TPMSTire.tpmsTireState.SET && tire.getTireState() == TPMSTire.tpmsTireState.CHANGED_NEW && tire.getSensorID() != null && tire.getSensorID().equals(tempTire.getSensorID())))
                                            &&
                                            (tire.getNominalPressure() == null || (tire.getNominalPressure() != null && tempTire.getNominalPressure() != null && tire.getNominalPressure().intValue() == tempTire.getNominalPressure().intValue()))) {
                                        // tire unchanged
                                    } else {
                                        return true;
                                    }
                                } else {
                                    return true;
                                }
                            }
                        }
                    }

                    // Incremented for null and empty axles too, so axleIndex stays aligned with
                    // the position in both lists.
                    axleIndex++;
                }
            }
        }

        // Checked last. A user value of null counts as different from any known original value.
        if (origTPMSConfig.areTwinTiresAvailable() != null) {
            if (twinTiresAvailable == null || twinTiresAvailable.booleanValue() != origTPMSConfig.areTwinTiresAvailable().booleanValue()) {
                return true;
            }
        }

        return false;
    }

    @Override
    public boolean isConfigCompleteSubItmes(GWProConfigCategoryBase origOBUCfg) {
        // Only an activated TPMS is checked; otherwise the config counts as complete. The
        // original's activation flag wins, and this config's flag is used only when the original's
        // is null.
        if (origOBUCfg.isActivated == Boolean.TRUE || (origOBUCfg.isActivated == null && isActivated == Boolean.TRUE)) {
            tpmsType origTpmsType = null;
            TPMSConfig origTPMSConfig = (TPMSConfig) origOBUCfg;

            // The original type is preferred, falling back to this config's type.
            if (origTPMSConfig.getType() != null) {
                origTpmsType = origTPMSConfig.getType();
            } else {
                origTpmsType = getType();
            }

            if (origTpmsType == tpmsType.IDEM_TPMS || origTpmsType == tpmsType.LID || origTpmsType == tpmsType.LID_OR_IDEM_TPMS) {
                // Needs at least one real axle besides the spare entry; a spare-only or missing
                // list is incomplete.
                if (origTPMSConfig.getAxleList() != null && origTPMSConfig.getAxleList().size() > 1) {
                    // Starts at 1, so spare positions never block completeness.
                    for (int axleIndex = 1; axleIndex < origTPMSConfig.getAxleList().size(); axleIndex++) {
                        ArrayList<TPMSTire> axle = origTPMSConfig.getAxleList().get(axleIndex);

                        ArrayList<TPMSTire> tempAxle = null;
                        if (getAxleList() != null && getAxleList().size() > axleIndex) {
                            tempAxle = getAxleList().get(axleIndex);
                        }

                        if (axle != null && axle.size() > 0) {
                            for (TPMSTire tire : axle) {

                                if (tire != null) {
                                    TPMSTire tempTire = null;

                                    // An original tire the user already changed is checked
                                    // directly. Otherwise the counterpart in this config is looked
                                    // up by position.
                                    if (tire.getTireState() == TPMSTire.tpmsTireState.CHANGED_NEW ||
                                        tire.getTireState() == TPMSTire.tpmsTireState.CHANGED_EMPTY) {
                                        tempTire = tire;
                                    } else {
                                        int findTirePos = tire.getTirePos();
                                        // The position is remapped when the twin layouts differ.
                                        // Example: original twin and this single maps 1 to 0 and 2
                                        // to 1, while outer positions 0 and 3 become -1 and are
                                        // skipped. In the opposite case positions 0 and 1 are
                                        // remapped and the rest are skipped.
                                        if (origTPMSConfig.areTwinTiresAvailable() != null) {
                                            if (origTPMSConfig.areTwinTiresAvailable() == Boolean.TRUE && areTwinTiresAvailable() == Boolean.FALSE) {
                                                if (findTirePos == 1) {
                                                    findTirePos = 0;
                                                } else if (findTirePos == 2) {
                                                    findTirePos = 1;
                                                } else {
                                                    findTirePos = -1;
                                                }
                                            } else if (origTPMSConfig.areTwinTiresAvailable() == Boolean.FALSE && areTwinTiresAvailable() == Boolean.TRUE) {
                                                if (findTirePos == 0) {
                                                    findTirePos = 1;
                                                } else if (findTirePos == 1) {
                                                    findTirePos = 0;
                                                } else {
                                                    findTirePos = -1;
                                                }
                                            }
                                        }

                                        if (findTirePos >= 0 && tempAxle != null) {
                                            for (TPMSTire tempTire2 : tempAxle) {
                                                if (tempTire2 != null && tempTire2.getTirePos() == findTirePos) {
                                                    tempTire = tempTire2;
                                                    break;
                                                }
                                            }
                                        }
                                    }

                                    // A position without a counterpart imposes nothing. An emptied
                                    // position, or one whose sensor ID is not exactly 8
                                    // characters, makes the config incomplete.
                                    if (tempTire != null) {
                                        if (tempTire.getTireState() == TPMSTire.tpmsTireState.CHANGED_EMPTY) {
                                            return false;
                                        } else {
                                            String tempSensorID = tempTire.getSensorID();
                                            if (tempSensorID == null || tempSensorID.length() != 8) {
                                                return false;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // The roles swap here: the original config runs the pressure check with this
                    // config passed as its reference.
                    if (!origTPMSConfig.isPressureSetForAllSensors(this)) {
                        return false;
                    }

                } else {
                    return false;
                }
            } else if (origTpmsType == null) {
                // An activated TPMS with no type in either config is incomplete. The other types
                // fall through to the EBS check or to true.
                return false;
            }

            // EBS_PROVIDED needs an axle count of at least 1, taken from the original or else from
            // this config.
            if (origTpmsType == tpmsType.EBS_PROVIDED) {
                boolean bNumAxlesSet = false;

                if (origTPMSConfig != null && origTPMSConfig.getCntAxles() != null && origTPMSConfig.getCntAxles() >= 1) {
                    bNumAxlesSet = true;
                } else if (getCntAxles() != null && getCntAxles() >= 1) {
                    bNumAxlesSet = true;
                }

                if (!bNumAxlesSet) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * numAxlesBeforeSpec counts real axles only, so the list gets numAxlesBeforeSpec + 1 entries.
     * Counts outside 0 to the type's maximum are ignored. The list is rebuilt only when the size
     * changes or a rebuild is forced; surviving axles pass through buildNewTireList, while the
     * tires of dropped axles release their sensors. Example: size 4 with a request for 2 builds 3
     * entries, and the sensors on axle 3 become unused.
     */
    protected void changeNumAxlesInternal(int numAxlesBeforeSpec, TPMSConfig origOBUTPMSConfig, boolean forceRecreateAxleList) {
        tpmsType currentTpmsType;
        // The type decides the allowed maximum and whether buildNewTireList clears sensor IDs. The
        // user type is preferred over the original's.
        if (getType() != null) {
            currentTpmsType = getType();
        } else if (origOBUTPMSConfig != null) {
            currentTpmsType = origOBUTPMSConfig.getType();
        } else { // no idea what was currently set in the model!?
            currentTpmsType = null;
        }

        // do not change numAxles if it is out of range
        if (numAxlesBeforeSpec < 0 || numAxlesBeforeSpec > getMaxNumTpmsAxles(currentTpmsType)) {
            return;
        }
        // The EBS count is stored even when the list size does not change.
        if (currentTpmsType == tpmsType.EBS_PROVIDED) {
            mNumAxlesConfigureEbs = Long.valueOf((long) numAxlesBeforeSpec);
        }

        int numAxles = numAxlesBeforeSpec +1; // "Spare" is set always as well

        int currentAxles = 0;
        if (axleList != null) {
            currentAxles = axleList.size();
        }

        // The forced rebuild sends axles of the same size through buildNewTireList again.
        // Switching to EBS_PROVIDED relies on this to clear the sensor IDs, since bDynCreated is
        // then true.
        if (currentAxles != numAxles || forceRecreateAxleList) {
            ArrayList<ArrayList<TPMSTire>> newAxleList = new ArrayList<>();

            if (currentAxles > 0) {
                // take over the existing axles:
                for (int axleIndex = 0; axleIndex < axleList.size() && axleIndex < numAxles; axleIndex++) {
                    ArrayList<TPMSTire> startConfig = null;
                    if (origOBUTPMSConfig != null && origOBUTPMSConfig.getAxleList() != null && origOBUTPMSConfig.getAxleList().size() > axleIndex) {
                        startConfig = origOBUTPMSConfig.getAxleList().get(axleIndex);
                    }

                    // The last argument is true for every type except IDEM_TPMS, LID and
                    // LID_OR_IDEM_TPMS. For those other types buildNewTireList empties the sensor
                    // positions instead of keeping them.
                    newAxleList.add(buildNewTireList(twinTiresAvailable, axleList.get(axleIndex), axleIndex == 0,
                            startConfig, (currentTpmsType != tpmsType.IDEM_TPMS && currentTpmsType != tpmsType.LID && currentTpmsType != tpmsType.LID_OR_IDEM_TPMS)));
                }

                // eventually remove sensors and set to unused:
                if (numAxles < axleList.size()) {
                    // Tires on dropped axles keep their TPMSSensor in sensorList but are flagged
                    // unused, so the UI can offer those sensors for other positions.
                    for (int axleIndex = numAxles; axleIndex < axleList.size(); axleIndex++) {
                        ArrayList<TPMSTire> axle = axleList.get(axleIndex);

                        if (axle != null && axle.size() > 0) {
                            for (TPMSTire tire : axle) {
                                if (tire.getSensor() != null) {
                                    tire.getSensor().setSensorUsed(false); // set not as used, but still not removed as sensor
                                }
                            }
                        }
                    }
                }
            }

            if (numAxles > currentAxles) {
                // add empty axles
                for (int axleIndex = currentAxles; axleIndex < numAxles; axleIndex++) {
                    ArrayList<TPMSTire> startConfig = null;
                    if (origOBUTPMSConfig != null && origOBUTPMSConfig.getAxleList() != null && origOBUTPMSConfig.getAxleList().size() > axleIndex) {
                        startConfig = origOBUTPMSConfig.getAxleList().get(axleIndex);
                    }
                    // New axles get empty positions in the current twin layout. Index 0 gets the
                    // two spare positions when the list was empty before.
                    newAxleList.add(buildNewTireList(twinTiresAvailable, null, axleIndex == 0, startConfig, (currentTpmsType != tpmsType.IDEM_TPMS && currentTpmsType != tpmsType.LID && currentTpmsType != tpmsType.LID_OR_IDEM_TPMS)));
                }
            }

            // Tire limits are reattached because the position keys depend on the rebuilt layout.
            axleList = newAxleList;
            applyTireLimitsMapToAxleList();

        }
    }

    /**
     * Converts every axle between 2 and 4 positions when the twin flag actually changes; a null
     * flag counts as a change. The new flag is stored after the conversion, then tire limits are
     * reattached and pressures outside the limits are dropped.
     */
    protected void changeTwinTiresInternal(boolean twinTires, TPMSConfig origOBUTPMSConfig) {
        tpmsType currentTpmsType;
        if (getType() != null) {
            currentTpmsType = getType();
        } else if (origOBUTPMSConfig != null) {
            currentTpmsType = origOBUTPMSConfig.getType();
        } else { // no idea what was currently set in the model!?
            currentTpmsType = null;
        }

        if (twinTires == true) {
            if (twinTiresAvailable != Boolean.TRUE && axleList != null) {
                for (int axleIndex = 0; axleIndex < axleList.size(); axleIndex++) {
                    ArrayList<TPMSTire> startConfig = null;
                    if (origOBUTPMSConfig != null && origOBUTPMSConfig.getAxleList() != null && origOBUTPMSConfig.getAxleList().size() > axleIndex) {
                        startConfig = origOBUTPMSConfig.getAxleList().get(axleIndex);
                    }

                    // Passes the new value, since the field still holds the old flag at this
                    // point.
                    ArrayList<TPMSTire> newAxle = buildNewTireList(twinTires, axleList.get(axleIndex), axleIndex == 0, startConfig, (currentTpmsType != tpmsType.IDEM_TPMS && currentTpmsType != tpmsType.LID && currentTpmsType != tpmsType.LID_OR_IDEM_TPMS));
                    axleList.set(axleIndex, newAxle);
                }
            }

            twinTiresAvailable = true;

        } else {
            if (twinTiresAvailable != Boolean.FALSE && axleList != null) {
                for (int axleIndex = 0; axleIndex < axleList.size(); axleIndex++) {
                    ArrayList<TPMSTire> startConfig = null;
                    if (origOBUTPMSConfig != null && origOBUTPMSConfig.getAxleList() != null && origOBUTPMSConfig.getAxleList().size() > axleIndex) {
                        startConfig = origOBUTPMSConfig.getAxleList().get(axleIndex);
                    }

                    ArrayList<TPMSTire> axleTires = axleList.get(axleIndex);
                    // Before going to single tires, the outer positions 0 and 3 release their
                    // sensors, because buildNewTireList carries only the inner positions 1 and 2
                    // over.
                    if (axleTires.size() == 4) {
                        // remove possible Sensor data from outside tires
                        TPMSTire tire = axleTires.get(0);
                        if (tire != null && tire.getSensor() != null) {
                            tire.getSensor().setSensorUsed(false);
                        }

                        tire = axleTires.get(3);
                        if (tire != null && tire.getSensor() != null) {
                            tire.getSensor().setSensorUsed(false);
                        }
                    }

                    ArrayList<TPMSTire> newAxle = buildNewTireList(twinTires, axleList.get(axleIndex), axleIndex == 0, startConfig , (currentTpmsType != tpmsType.IDEM_TPMS && currentTpmsType != tpmsType.LID && currentTpmsType != tpmsType.LID_OR_IDEM_TPMS));
                    axleList.set(axleIndex, newAxle);
                }
            }

            twinTiresAvailable = false;
        }

        applyTireLimitsMapToAxleList();
        // Limits can differ per position key, so a pressure that was valid on the old position may
        // be dropped here.
        enforceTargetPressureLimits();
    }

    /**
     * Reacts to DIG_IN_1 leaving or keeping the AIRSAVE function. The first HW config decides when
     * it has a function for DIG_IN_1, otherwise the second one does. If AIRSAVE was assigned
     * there, an unset TPMS type becomes NONE. Otherwise the AirSave EBS types are reset to NONE,
     * or to null when NONE is not allowed.
     */
    public void updateOnAirSaveChanged(InOutConfig previousHwConfig, InOutConfig previousHwConfig2, TPMSConfig orgUserConfigCordinator) {
        // is digital input 1 used for AirSave?
        boolean tpmsChangedFromAirsave = (previousHwConfig != null && previousHwConfig.getInOutFunction(InOutConfig.InOutId.DIG_IN_1) != null ?
                previousHwConfig.getInOutFunction(InOutConfig.InOutId.DIG_IN_1) == InOutConfig.InOutFunction.AIRSAVE :
                previousHwConfig2 != null && previousHwConfig2.getInOutFunction(InOutConfig.InOutId.DIG_IN_1) == InOutConfig.InOutFunction.AIRSAVE);

        if (tpmsChangedFromAirsave) {
            if (tpms_Type == null) {
                tpms_Type = tpmsType.NONE;
                // The type limit may set NONE back to null right away when NONE is not allowed.
                enforceTypeLimit();
            }

        } else {
            if (ebs_data_transmission == ebsDataTransType.AIRSAVE || ebs_data_transmission == ebsDataTransType.AIRSAVE_CUSTOM) {
                if (isEbsDtTypeAllowed(ebsDataTransType.NONE, mLimitEbsDtTypes)) {
                    ebs_data_transmission = ebsDataTransType.NONE;
                } else {
                    ebs_data_transmission = null;
                }

            } else if (ebs_data_transmission == null && orgUserConfigCordinator!=null) {
                if ((orgUserConfigCordinator.getEbsDataTransmissionType() == ebsDataTransType.AIRSAVE) ||
                        (orgUserConfigCordinator.getEbsDataTransmissionType() == ebsDataTransType.AIRSAVE_CUSTOM)) {

                    if (isEbsDtTypeAllowed(ebsDataTransType.NONE, mLimitEbsDtTypes)) {
                        ebs_data_transmission = ebsDataTransType.NONE;
                    }
                }
            }
        }
    }

    /**
     * Applies a UI edit selected by field id. It returns false for ids it does not handle and for
     * unparsable type or twin values. A value blocked by the limits returns true and is ignored.
     * Some parse failures, such as a bad axle count, are swallowed and still return true.
     */
    public boolean applyParamChange(String conId, String inputValue, TPMSConfig origOBUTPMSConfig) {
        if (GWProConfigCategories.UserInputFields.GROUP_TPMS.toString().equals(conId)) {
            // Any value other than "true" deactivates TPMS and clears its settings.
            isActivated = "true".equals(inputValue);
            if (isActivated == false) {
                disableAll();

                // AirSave2 is switched off only when the original OBU config had it enabled.
                if (origOBUTPMSConfig != null && origOBUTPMSConfig.getAirSave2Enabled() == Boolean.TRUE) {
                    toggleAirSave2(false); // disable also AirSave2 if the OBU does support this
                }
            }

        } else if (GWProConfigCategories.UserInputFields.TPMS_TYPE.toString().equals(conId)) {
            tpmsType parmTpmsType = null;
            try {
                // valueOf throws for a null or unknown name, which ends in the false return.
                parmTpmsType = tpmsType.valueOf(inputValue);
                if (!isTpmsTypeAllowed(parmTpmsType, mLimitTpmsTypes)) {
                    return true; // disallowed value is ignored
                }
            } catch (Exception e) {
                return false;
            }

            // Stays null for EBS_PROVIDED, EBS_PROVIDED_R141 and NONE, so calcTpmsMode2Write makes
            // no mode request for these types.
            Long newTpmsMode2Write = null;

            // which tpms mode shall be written:
            if (tpmsType.IDEM_TPMS == parmTpmsType) {
                tpms_Type = tpmsType.IDEM_TPMS;
                newTpmsMode2Write = this.TPMS_MODE_DEFAULT; // 0x0000

            } else if (tpmsType.LID == parmTpmsType) {
                tpms_Type = tpmsType.LID;
                // An R141 EBS transmission, whether selected or inherited from the original while
                // unset, is replaced by NONE, or by null when NONE is not allowed. The same
                // replacement runs for LID_OR_IDEM_TPMS and EBS_PROVIDED.
                if (ebs_data_transmission == ebsDataTransType.UN_ECE_R141 || (ebs_data_transmission == null && origOBUTPMSConfig != null && origOBUTPMSConfig.getEbsDataTransmissionType() == ebsDataTransType.UN_ECE_R141)) {
                    if (isEbsDtTypeAllowed(ebsDataTransType.NONE, mLimitEbsDtTypes)) {
                        ebs_data_transmission = ebsDataTransType.NONE;
                    } else {
                        ebs_data_transmission = null;
                    }
                }
                newTpmsMode2Write = this.TPMS_MODE_LID; // 0x0001

            } else if (tpmsType.LID_OR_IDEM_TPMS == parmTpmsType) {
                tpms_Type = tpmsType.LID_OR_IDEM_TPMS;
                if (ebs_data_transmission == ebsDataTransType.UN_ECE_R141 || (ebs_data_transmission == null && origOBUTPMSConfig != null && origOBUTPMSConfig.getEbsDataTransmissionType() == ebsDataTransType.UN_ECE_R141)) {
                    if (isEbsDtTypeAllowed(ebsDataTransType.NONE, mLimitEbsDtTypes)) {
                        ebs_data_transmission = ebsDataTransType.NONE;
                    } else {
                        ebs_data_transmission = null;
                    }
                }
                newTpmsMode2Write = this.TPMS_MODE_LID_OR_TIRECHECK; // 0x0002

            } else if (tpmsType.EBS_PROVIDED == parmTpmsType) {
                // Keeps the current axle count, capped at the EBS maximum; an unknown count
                // becomes 0. The forced rebuild with bDynCreated clears the sensor IDs of all
                // positions.
                int newAxlenum = 0;
                if (getCntAxles() != null) {
                    newAxlenum = getCntAxles();
                }

                tpms_Type = tpmsType.EBS_PROVIDED;
                if (ebs_data_transmission == ebsDataTransType.UN_ECE_R141 || (ebs_data_transmission == null && origOBUTPMSConfig != null && origOBUTPMSConfig.getEbsDataTransmissionType() == ebsDataTransType.UN_ECE_R141)) {
                    if (isEbsDtTypeAllowed(ebsDataTransType.NONE, mLimitEbsDtTypes)) {
                        ebs_data_transmission = ebsDataTransType.NONE;
                    } else {
                        ebs_data_transmission = null;
                    }
                }

                try {
                    newAxlenum = Math.min(newAxlenum, getMaxNumTpmsAxles(tpms_Type));
                    changeNumAxlesInternal(newAxlenum, origOBUTPMSConfig, true);

                    checkAndRemoveSpareTires(origOBUTPMSConfig);

                } catch (Exception e) {
                }

            } else if (tpmsType.EBS_PROVIDED_R141 == parmTpmsType) {
                // R141 resets the EBS transmission, switches AirSave2 off when either config has
                // it on, and empties axleList, which makes getCntAxles return 0.
                tpms_Type = tpmsType.EBS_PROVIDED_R141;
                if (isEbsDtTypeAllowed(ebsDataTransType.NONE, mLimitEbsDtTypes)) {
                    ebs_data_transmission = ebsDataTransType.NONE;
                } else {
                    ebs_data_transmission = null;
                }

                if (bAirSave2Enabled == Boolean.TRUE || (origOBUTPMSConfig != null && origOBUTPMSConfig.getAirSave2Enabled() == Boolean.TRUE)) {
                     toggleAirSave2(false);
                }

                newTpmsMode2Write = null;

                // tire data is not used for this type
                axleList = new ArrayList<ArrayList<TPMSTire>>();
            } else if (tpmsType.NONE == parmTpmsType) {  // last item!
                tpms_Type = tpmsType.NONE;
                // The EBS type survives only when AirSave2 is selected, or when it is unset and
                // the original uses AirSave2.
                disableAll(ebs_data_transmission == ebsDataTransType.AIRSAVE_2 || (ebs_data_transmission == null && origOBUTPMSConfig != null && origOBUTPMSConfig.getEbsDataTransmissionType() == ebsDataTransType.AIRSAVE_2)); // keep the EBS data transmission type if AirSave2 is used

            } else {
                return false;
            }

            // Runs after the type branch so that the TPMS mode request follows the type just
            // chosen.
            calcTpmsMode2Write(newTpmsMode2Write);

        } else if (GWProConfigCategories.UserInputFields.TPMS_CNT_AXLES.toString().equals(conId)) {
            try {
                // With an axle limit set, only that exact count is accepted, because
                // isNumAxlesAllowed tests equality.
                int newAxleNum = Integer.parseInt(inputValue);
                if (isNumAxlesAllowed(newAxleNum, mLimitAxleCount)) {
                    changeNumAxlesInternal(newAxleNum, origOBUTPMSConfig, false);
                    checkAndRemoveSpareTires(origOBUTPMSConfig);
                }
            } catch (Exception e) {
                // not datatype of this input id!? ignore as should be detected as error anywhere else
            }
        } else if (GWProConfigCategories.UserInputFields.TPMS_TWIN_TIRES.toString().equals(conId)) {
            // Only the exact strings "true" and "false" are accepted.
            if (!"true".equals(inputValue) && !"false".equals(inputValue)) {
                return false;
            } else {
                boolean twin = "true".equals(inputValue);
                if (isTwinTiresAllowed(twin, mLimitTwinTires)) {
                    changeTwinTiresInternal(twin, origOBUTPMSConfig);
                    checkAndRemoveSpareTires(origOBUTPMSConfig);
                }
            }

        } else if (GWProConfigCategories.UserInputFields.TPMS_EBSDATATRANS.toString().equals(conId)) {
            try {
                // A disallowed type returns true and leaves the field untouched. An unknown name
                // throws and is ignored by the catch, which also ends in true.
                ebsDataTransType parmEbsDataTranType = ebsDataTransType.valueOf(inputValue);
                if (!isEbsDtTypeAllowed(parmEbsDataTranType, mLimitEbsDtTypes)) {
                    return true; // disallowed value is ignored
                }
                ebs_data_transmission = parmEbsDataTranType;
            } catch (Exception e) {
                // not in the list of allowed values!? ignore as should be detected as error anywhere else
            }

        } else if (GWProConfigCategories.UserInputFields.TPMS_AIRSAVE2.toString().equals(conId)) {
            // Any value other than "true" disables AirSave2.
            toggleAirSave2("true".equals(inputValue));

        } else {
            return false;
        }

        return true;
    }

    /**
     * Forgets the chosen type and any pending mode request, then records the mode now in the
     * device.
     */
    public void resetTpmsTypeAndMode(Long tpmsMode_curValue) {
        tpms_Type = null;
        tpmsMode_2request = null;
        this.tpmsMode_curValue = tpmsMode_curValue;
    }

    /**
     * GW-Basic only. The effective current mode is the pending request when it differs from the
     * device value, otherwise the device value. A new request is stored when it differs from that.
     * With no known current mode, only a non-default request is stored. Example: device 0, user
     * picks LID and the request becomes 1; the user switches back to IDEM, the request becomes 0,
     * and getTpmsMode2Write then returns null.
     */
    private void calcTpmsMode2Write(Long requestedNewTpmsMode) {
        // the TPMS mode is only written for GW-Basic
        if (getObuType() == OBU.OBUType.GW_BASIC) {

            Long tpmsMode_current = tpmsMode_2request != null && tpmsMode_curValue!=null && tpmsMode_2request.longValue()!=tpmsMode_curValue.longValue() ? tpmsMode_2request : tpmsMode_curValue;

            if (tpmsMode_current!=null && requestedNewTpmsMode!=null && tpmsMode_current.longValue() != requestedNewTpmsMode.longValue()) {
                tpmsMode_2request = requestedNewTpmsMode;

            } else if (tpmsMode_current==null && requestedNewTpmsMode!=null && requestedNewTpmsMode != TPMS_MODE_DEFAULT) {
                tpmsMode_2request = requestedNewTpmsMode;
            }
        }
    }

    /**
     * Returns the pending mode only while it differs from the device value, so the caller writes
     * the param only when it would change something.
     */
    public Long getTpmsMode2Write() {
        // the TPMS mode is only written for GW-Basic
        if (getObuType() == OBU.OBUType.GW_BASIC) {
            if (tpmsMode_2request != null && (tpmsMode_curValue==null || tpmsMode_2request.longValue() != tpmsMode_curValue.longValue())) {
                // return value only if it is different to the current value:
                return tpmsMode_2request;
            }
        }
        return null;
    }

    /**
     * Called after a write. The pending request is dropped once the device value matches it, or
     * when it matches the value originally read from the OBU.
     */
    public void onTpmsModeWritten(Long tpmsMode_curValue) {
        // {0x00: idem; 0x01: lid -- 0x02: lid_or_idem_tpms}
        this.tpmsMode_curValue = tpmsMode_curValue;

        if (tpmsMode_2request != null) {
            // clear the request once the requested value is applied:
            if ((tpmsMode_curValue != null) && (tpmsMode_2request.longValue() == this.tpmsMode_curValue.longValue())) {
                tpmsMode_2request = null;
            } else if ((tpmsMode_obuValue != null) && (tpmsMode_2request.longValue() == this.tpmsMode_obuValue.longValue())) {
                tpmsMode_2request = null;
            }
        }
    }

    /**
     * Handles per-tire edits whose inputKey addresses a position as "axle_tire", with indices into
     * axleList, where axle 0 is the spare entry. It returns false only for ids it does not handle;
     * bad input is otherwise ignored.
     */
    public boolean applyParamChange(String conId, String inputValue, String inputKey, TPMSConfig origOBUTPMSConfig) {

        // Key parsing examples: "2_1" sets axle 2, tire 1 only; "2_" sets every tire of axle 2;
        // "_1" or "1" sets tire 1 on every axle; null or "_" sets every tire of every axle.
        if (GWProConfigCategories.UserInputFields.TPMS_NOM_PRESSURE.toString().equals(conId)) {
            int tempAxleIndex = -1;
            int tempTireIndex = -1;

            try {
                if (inputKey != null) {
                    int index = inputKey.indexOf("_");
                    if (index > 0) {
                        tempAxleIndex = Integer.parseInt(inputKey.substring(0, index));
                    }
                    if (index + 1 < inputKey.length()) {
                        tempTireIndex = Integer.parseInt(inputKey.substring(index + 1, inputKey.length()));
                    } else if (inputKey.length() != 1 || "_".equals(inputKey)) {
                        tempTireIndex = -1;
                    } else {
                        return true; // syntactically incorrect
                    }
                }
            } catch (Exception e) {
                return true; // not datatype of this input id!? ignore as should be detected as error anywhere else
            }

            try {
                // The type matters only to skip the spare entry for EBS_PROVIDED; the user type is
                // preferred over the original's.
                tpmsType tempTpmsType = getType() != null ? getType() : (origOBUTPMSConfig!=null ? origOBUTPMSConfig.getType() : null);

                int pressSet = Integer.parseInt(inputValue);

                Integer limitNumAxles = null;
                if (origOBUTPMSConfig!=null) {
                    limitNumAxles = origOBUTPMSConfig.getLimitAxleCount();
                }

                if (axleList != null) {
                    for (int axleIndex = ((tempAxleIndex >= 0) ? tempAxleIndex : 0); axleIndex < axleList.size(); axleIndex++) {
                        // A broadcast without an axle index respects the original axle limit.
                        // Example: limit 2 updates entries 0, 1 and 2 and skips 3 and above. An
                        // explicit axle index is always honoured.
                        if ((tempAxleIndex >= 0 || limitNumAxles == null) || (axleIndex==0 || (axleIndex-1)<limitNumAxles.intValue())) {
                            ArrayList<TPMSTire> axle = axleList.get(axleIndex);
                            if (tempTpmsType == tpmsType.EBS_PROVIDED && axleIndex == 0) {
                                // spare axle is skipped for EBS provided TPMS
                            } else {
                                if (axle != null) {
                                    for (int tireIndex = ((tempTireIndex >= 0) ? tempTireIndex : 0); tireIndex < axle.size(); tireIndex++) {
                                        TPMSTire tire = axle.get(tireIndex);

                                        // The pressure is applied only when it is positive and
                                        // within the tire's limits; otherwise that tire keeps its
                                        // value without any error.
                                        if (isTargetPressureValueAllowed(tire, Integer.valueOf(pressSet))) {
                                            tire.setNominalPressure(Integer.valueOf(pressSet));
                                        }

                                        // Breaking here and below turns a single-target key into
                                        // one assignment instead of a loop over the rest.
                                        if (tempTireIndex >= 0) {
                                            break;
                                        }
                                    }
                                }

                                if (tempAxleIndex >= 0) {
                                    break;
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // not datatype of this input id!? ignore as should be detected as error anywhere else
            }

        } else if (GWProConfigCategories.UserInputFields.TPMS_SENSOR_ID.toString().equals(conId) || GWProConfigCategories.UserInputFields.TPMS_SENSOR_EMPTY.toString().equals(conId)) {
            try {
                // TPMS_SENSOR_EMPTY empties the position. TPMS_SENSOR_ID assigns the ID in
                // inputValue, creating the sensor when it is new.
                boolean bClear = GWProConfigCategories.UserInputFields.TPMS_SENSOR_EMPTY.toString().equals(conId);
                int tempAxleIndex = -1;
                int tempTireIndex = -1;

                // get indizes from extended key value:
                if (inputKey != null && inputKey.length()>=3) {
                    try {
                        int index = inputKey.indexOf("_");
                        tempAxleIndex = Integer.parseInt(inputKey.substring(0, index));
                        tempTireIndex = Integer.parseInt(inputKey.substring(index + 1));
                    } catch (Exception e) {
                    }
                }

                // get tire reference:
                TPMSTire wheel = null;
                // A key outside the layout leaves wheel null. setSensorInternal may then still
                // mark the sensor used through its original config search.
                if (tempAxleIndex >= 0 && tempTireIndex >= 0 && axleList != null && axleList.size() > tempAxleIndex && axleList.get(tempAxleIndex) != null && axleList.get(tempAxleIndex).size() > tempTireIndex) {
                    wheel = axleList.get(tempAxleIndex).get(tempTireIndex);
                }

                // set the sensor:
                setSensorInternal(wheel, inputValue, bClear, origOBUTPMSConfig!=null ? origOBUTPMSConfig.getAxleList() : null, tempAxleIndex);
            } catch (Exception e) {
                // not enough datatype of this input id!? ignore as should be detected as error anywhere else
            }

        } else if (GWProConfigCategories.UserInputFields.TPMS_SWITCH_TIRES.toString().equals(conId)) {
            // inputValue and inputKey are the two "axle_tire" keys whose sensors are exchanged.
            switchTirePos(inputValue, inputKey, origOBUTPMSConfig);

        } else if (GWProConfigCategories.UserInputFields.TPMS_SWITCH_AXLES.toString().equals(conId)) {
            // Values are 1-based real axle numbers and must lie within getCntAxles. A null count
            // throws on unboxing, and the catch turns that into a silent no-op.
            try {
                int inputIntFrom = Integer.parseInt(inputValue);
                int inputIntTo = Integer.parseInt(inputKey);

                int cntAxles = getCntAxles();
                if (inputIntFrom >= 1 && inputIntTo >= 1 && inputIntFrom <= cntAxles && inputIntTo <= cntAxles) {

                    // Swaps position by position, so both axles must have the same twin layout,
                    // which is the case since the twin flag is global.
                    if (twinTiresAvailable == Boolean.TRUE) {
                        switchTirePos(inputValue + "_0", inputKey + "_0", origOBUTPMSConfig);
                        switchTirePos(inputValue + "_1", inputKey + "_1", origOBUTPMSConfig);
                        switchTirePos(inputValue + "_2", inputKey + "_2", origOBUTPMSConfig);
                        switchTirePos(inputValue + "_3", inputKey + "_3", origOBUTPMSConfig);

                    } else {
                        switchTirePos(inputValue + "_0", inputKey + "_0", origOBUTPMSConfig);
                        switchTirePos(inputValue + "_1", inputKey + "_1", origOBUTPMSConfig);
                    }
                }
            } catch (Exception e) {
                // not datatype of this input id!? ignore as should be detected as error anywhere else
            }

        } else {
            return false;
        }

        return true;
    }

    /**
     * Example: "12_3" gives 12. Strings shorter than 3 characters, or strings without "_", which
     * makes substring throw, give -1.
     */
    public static int getAxleIdxFromTireId(String tireId) {
        if (tireId != null && tireId.length() >= 3) {
            try {
                return Integer.parseInt(tireId.substring(0, tireId.indexOf("_")));
            } catch (Exception e) {
            }
        }
        return -1;
    }

    /**
     * Example: "12_3" gives 3. Without "_" the whole string is parsed, so "123" gives 123.
     */
    public static int getTireIdxFromTireId(String tireId) {
        if (tireId != null && tireId.length() >= 3) {
            try {
                return Integer.parseInt(tireId.substring(tireId.indexOf("_") + 1));
            } catch (Exception e) {
            }
        }
        return -1;
    }

    /**
     * Parses the last character only. Example: "A2" gives 2 and "08" gives 8; strings shorter than
     * 2 characters give -1.
     */
    public static int getTireIdxFromNumericId(String tireId) {
        if (tireId != null && tireId.length() >= 2) {
            try {
                return Integer.parseInt(tireId.substring(tireId.length() - 1));
            } catch (Exception e) {
            }
        }
        return -1;
    }


    /**
     * Both effective IDs are read before either tire is written, so the swap does not read a value
     * it has just overwritten. An empty or null ID on one side empties the other position.
     */
    private void switchTirePos(String inputKey1, String inputKey2, TPMSConfig origConfig) {
        try {
            TPMSTire  tire1 = null;
            TPMSTire  tire2 = null;

            // get tire reference:
            int tempAxleIndex1 = getAxleIdxFromTireId(inputKey1);
            int tempTireIndex1 =  getTireIdxFromTireId(inputKey1);


            if (tempAxleIndex1 >= 0 && tempTireIndex1 >= 0 && axleList != null && axleList.size() > tempAxleIndex1 &&
                    axleList.get(tempAxleIndex1) != null && axleList.get(tempAxleIndex1).size() > tempTireIndex1) {
                tire1 = axleList.get(tempAxleIndex1).get(tempTireIndex1);
            }


            int tempAxleIndex2 = getAxleIdxFromTireId(inputKey2);
            int tempTireIndex2 = getTireIdxFromTireId(inputKey2);

            if (tempAxleIndex2 >= 0 && tempTireIndex2 >= 0 && axleList != null && axleList.size() > tempAxleIndex2 &&
                    axleList.get(tempAxleIndex2) != null && axleList.get(tempAxleIndex2).size() > tempTireIndex2) {
                tire2 = axleList.get(tempAxleIndex2).get(tempTireIndex2);
            }

            // execute the tire position and sensor switching:
            if (tire1 != null && tire2 != null) {

                // The effective ID can come from the original OBU config when the user has not
                // touched the position.
                String sensor1 = getSensorIdFromUserOrObuConfigIfNotRemoved(tire1, tempAxleIndex1, tempTireIndex1, origConfig);
                String sensor2 = getSensorIdFromUserOrObuConfigIfNotRemoved(tire2, tempAxleIndex2, tempTireIndex2, origConfig);
                setSensorInternal(tire1, sensor2, sensor2 == null || sensor2.length() == 0, origConfig!=null ? origConfig.getAxleList() : null, tempAxleIndex1);
                setSensorInternal(tire2, sensor1, sensor1 == null || sensor1.length() == 0, origConfig!=null ? origConfig.getAxleList() : null, tempAxleIndex2);
            }
        } catch (Exception e) {
            // not enough datatype of this input id!? ignore as should be detected as error anywhere else
        }
    }

    /**
     * Returns the user's sensor ID, or the original's ID at the same indices when the user
     * position has none and was not emptied. An emptied position therefore reports its empty ID
     * rather than the original's.
     */
    private String getSensorIdFromUserOrObuConfigIfNotRemoved(TPMSTire tire, int axleIndex, int tireIndex, TPMSConfig origOBUTPMSConfig) {
        String tempSensorId = tire.getSensorID();

        // in case no sensor is set and the tire has not been emptied, fall back to the OBU data:
        if (!(tempSensorId != null && tempSensorId.length() != 0) && tire.getTireState()!=TPMSTire.tpmsTireState.CHANGED_EMPTY) {
            ArrayList<ArrayList<TPMSTire>> origOBUAxleList = (origOBUTPMSConfig !=null ? origOBUTPMSConfig.getAxleList() : null);

            ArrayList<TPMSTire> origOBUaxle = null;
            TPMSTire origOBUtire = null;

            if (origOBUAxleList != null && origOBUAxleList.size() > axleIndex) {
                origOBUaxle = origOBUAxleList.get(axleIndex);
            }

            if (origOBUaxle != null && origOBUaxle.size() > tireIndex) {
                origOBUtire = origOBUaxle.get(tireIndex);
            }

            tempSensorId = (origOBUtire != null ? origOBUtire.getSensorID() : null);
        }

        return tempSensorId;
    }

    /**
     * Makes the ID appear on no other position than tire. User tires holding it are emptied first.
     * Then the original positions holding it are marked CHANGED_EMPTY in the user model, so the
     * fallback to the original no longer shows it there.
     */
    private void clearSensorIdFromOtherTire(ArrayList<ArrayList<TPMSTire>> origOBUAxleList, String sensorID, TPMSTire tire) {
        if (sensorID!=null && sensorID.length()>0) {
            if (axleList!=null && axleList.size() > 0) { // first clear in the tire model
                for (ArrayList<TPMSTire> axle : axleList) {
                    if (axle != null && axle.size() > 0) {
                        for (TPMSTire tempTire : axle) {
                            // Identity comparison keeps the target tire itself out of the
                            // clearing.
                            if (tempTire != null && tempTire != tire && tempTire.getSensor() != null && sensorID.equals(tempTire.getSensorID())) {
                                tempTire.setSensor(null);
                                tempTire.setTireState(TPMSTire.tpmsTireState.CHANGED_EMPTY);
                            }
                        }
                    }
                }
            }

            if (origOBUAxleList!=null && origOBUAxleList.size()>0) { // then the positions holding the sensor in the original config data
                int axleIndex = 0;
                for (ArrayList<TPMSTire> axle : origOBUAxleList) {
                    if (axle != null && axle.size() > 0) {
                        for (TPMSTire tempTire : axle) {
                            if (tempTire != null && tempTire != tire && tempTire.getSensor() != null && sensorID.equals(tempTire.getSensorID())) {
                                // Original and user positions are matched by axle index and tire
                                // position.
                                ArrayList<TPMSTire> subAxleToRemoveFrom = (axleList!=null &&  axleList.size()>axleIndex) ? axleList.get(axleIndex) : null;
                                TPMSTire wheelToRemoveFrom = (subAxleToRemoveFrom!=null && subAxleToRemoveFrom.size() > tempTire.getTirePos()) ? subAxleToRemoveFrom.get(tempTire.getTirePos()) : null;
                                // A user position that already has its own sensor keeps it; only
                                // positions showing the original through the fallback are emptied.
                                if (wheelToRemoveFrom!=null && wheelToRemoveFrom.getSensor()==null) {
                                    // only positions without a sensor in the user model are marked as emptied
                                    wheelToRemoveFrom.setSensor(null);
                                    wheelToRemoveFrom.setTireState(TPMSTire.tpmsTireState.CHANGED_EMPTY);
                                }
                            }
                        }
                    }

                    axleIndex++;
                }
            }
        }
    }

    /**
     * Assigns or clears one position and keeps the used flags in sensorList consistent. It finds
     * or registers the sensor for inputValue, releases the sensor the wheel held or inherited from
     * the original, then either assigns the sensor as CHANGED_NEW or empties the wheel as
     * CHANGED_EMPTY. With wheel null only the lookup and the original-config search run.
     */
    private void setSensorInternal(TPMSTire wheel, String inputValue, boolean bClear, ArrayList<ArrayList<TPMSTire>> origConfigAxleList, Integer axleIndex) {
        TPMSSensor newSensor = null;

        if (inputValue != null && inputValue.length()>0) {
            if (sensorList != null) {
                for (TPMSSensor sensor : sensorList) {
                    if (inputValue.equals(sensor.getSensorID())) {
                        newSensor = sensor;
                        break;
                    }
                }
            }

            // If the ID sits on an original position whose user counterpart has no sensor, that
            // position still shows it through the fallback, so the sensor is registered and marked
            // used.
            if (origConfigAxleList!=null) {
                int axleIndex2 = 0;
                boolean found = false;
                for (ArrayList<TPMSTire> axle : origConfigAxleList) {
                    for (TPMSTire tire : axle) {
                        if (tire != null && tire.getSensor() != null && inputValue.equals(tire.getSensorID())) {

                            // check if not used already:
                            ArrayList<TPMSTire> tempAxle = (axleList != null && axleList.size() > axleIndex2) ? axleList.get(axleIndex2) : null;
                            TPMSTire targetWheel = (tempAxle != null && tempAxle.size() > tire.getTirePos()) ? tempAxle.get(tire.getTirePos()) : null;
                            if (targetWheel != null && targetWheel.getSensor() == null) {
                                if (newSensor == null) {
                                    newSensor = new TPMSSensor();
                                    newSensor.setSensorID(inputValue);
                                    sensorList.add(newSensor);
                                }
                                newSensor.setSensorUsed(true);
                                found = true;
                                break;
                            }
                        }
                    }

                    if (found) {
                        break;
                    }

                    axleIndex2++;
                }
            }
        }

        if (wheel != null) {
            if (wheel.getSensor() != null) { // remove from previous tire (if not the given ID at least)
                TPMSSensor oldWS = wheel.getSensor();
                // The old sensor is released only when it is not the one being assigned, so
                // reassigning the same ID keeps its used flag.
                if (newSensor==null || !newSensor.getSensorID().equals(oldWS.getSensorID()) ) {
                    oldWS.setSensorUsed(false);
                }
            } else if (wheel.getTireState() != TPMSTire.tpmsTireState.CHANGED_EMPTY && origConfigAxleList !=null && axleIndex!=null && axleIndex.intValue() < origConfigAxleList.size()) { // release the sensor still configured in the original config
                ArrayList<TPMSTire> restoreAxle2 = origConfigAxleList.get(axleIndex.intValue());
                TPMSTire restoreWheel = null;
                if (restoreAxle2 != null) {
                    if (restoreAxle2.size() > wheel.getTirePos()) {
                        restoreWheel = restoreAxle2.get(wheel.getTirePos());
                    }

                    if (restoreWheel != null && restoreWheel.getSensor() != null) {
                        TPMSSensor newCachedSensor = restoreWheel.getSensor();

                        boolean bFound = false;
                        for (TPMSSensor sensor : sensorList) {
                            if (newCachedSensor.getSensorID().equals(sensor.getSensorID())) {
                                sensor.setSensorUsed(false);
                                bFound = true;
                                break;
                            }
                        }

                        if (!bFound) {
                            newCachedSensor.setSensorUsed(false);
                            sensorList.add(newCachedSensor);
                        }
                    }
                }
            }

            // create the sensor if it is not known yet
            if (newSensor == null && inputValue != null && inputValue.length() > 0) {
                newSensor = new TPMSSensor();
                newSensor.setSensorID(inputValue);
                sensorList.add(newSensor);
            }

            if (!bClear) {
                if (newSensor!=null) {

                    // An ID that is already used is taken from its other positions, so a sensor
                    // never ends up on two tires. Its flag stays true.
                    if (newSensor.getSensorUsed() == Boolean.TRUE) {
                        clearSensorIdFromOtherTire(origConfigAxleList, inputValue, wheel);
                    } else {
                        newSensor.setSensorUsed(true);
                    }
                }

                // The state is set even when newSensor is null, which marks the position as newly
                // set with no sensor.
                wheel.setTireState(TPMSTire.tpmsTireState.CHANGED_NEW);
                wheel.setSensor(newSensor);

            } else {
                // Clearing with a given ID also flags that sensor unused, so emptying by ID frees
                // it for other positions.
                if (newSensor!=null) {
                    newSensor.setSensorUsed(false);
                }

                wheel.setTireState(TPMSTire.tpmsTireState.CHANGED_EMPTY);
                wheel.setSensor(null);
            }
        }
    }


    /**
     * Builds the tire list of one axle for the target layout. The spare entry keeps two positions.
     * For an unchanged layout the tire objects are reused; on a layout change they are rebuilt
     * from the inner or outer positions. With bDynCreated, present sensor IDs are emptied;
     * otherwise empty positions take the original's sensor as CHANGED_NEW. Each tire copies the
     * tyre config string of its matched original tire.
     */
    private ArrayList<TPMSTire> buildNewTireList(boolean twinTiresAvailable, ArrayList<TPMSTire> currentAxle, boolean bSpareAxle, ArrayList<TPMSTire> origConfigAxle, boolean bDynCreated) {
        ArrayList<TPMSTire> newTireList = new ArrayList<>();

        if (bSpareAxle) {
            if (currentAxle != null) {

                // The spare expects two existing entries; the original spare is matched only when
                // it also has exactly two.
                TPMSTire oldTire = currentAxle.get(0); // spare
                TPMSTire origTire = origConfigAxle!=null && origConfigAxle.size()==2 ? origConfigAxle.get(0) : null;

                // A user ID is kept as it is unless bDynCreated, which clears it. Only an empty
                // user position takes the original's ID.
                if (oldTire.getSensorID().length() > 0) {
                    if (bDynCreated) {
                        setSensorInternal(oldTire, oldTire.getSensorID(), true, null, null); // and remove the current sensor ID if bDynCreated
                    }
                } else if (origTire!=null && origTire.getSensorID().length()>0) {
                    setSensorInternal(oldTire, origTire.getSensorID(), bDynCreated, null, null);
                }

                // Spare pressures survive unless bDynCreated, which resets them to null.
                if (oldTire.getNominalPressure() != null) {
                    Integer newValue = (!bDynCreated && oldTire.getNominalPressure() != null) ? Integer.valueOf(oldTire.getNominalPressure()) : null;
                    oldTire.setNominalPressure(newValue);
                }

                oldTire.setTyreConfString((origTire!=null) ? origTire.getTyreConfString() : null);
                newTireList.add(oldTire);

                oldTire = currentAxle.get(1); // normal
                origTire = origConfigAxle!=null && origConfigAxle.size()==2 ? origConfigAxle.get(1) : null;

                if (oldTire.getSensorID().length() > 0) {
                    if (bDynCreated) {
                        setSensorInternal(oldTire, oldTire.getSensorID(), true, null, null); // and remove the current sensor ID if bDynCreated
                    }
                } else if (origTire!=null && origTire.getSensorID().length()>0) {
                    setSensorInternal(oldTire, origTire.getSensorID(), bDynCreated, null, null);
                }

                if (oldTire.getNominalPressure() != null) {
                    Integer newValue = (!bDynCreated && oldTire.getNominalPressure() != null) ? Integer.valueOf(oldTire.getNominalPressure()) : null;
                    oldTire.setNominalPressure(newValue);
                }

                oldTire.setTyreConfString( (origTire!=null) ? origTire.getTyreConfString() : null);
                newTireList.add(oldTire);

            } else {
                newTireList.add(new TPMSTire(0));
                newTireList.add(new TPMSTire(1));
            }
        } else {
            if (currentAxle != null) {
                if (currentAxle.size() == 4) {
                    // Twin to twin reuses the four tire objects and keeps their pressures.
                    if (twinTiresAvailable) {
                        TPMSTire oldTire = currentAxle.get(0);
                        TPMSTire origTire = origConfigAxle!=null && origConfigAxle.size()==4 ? origConfigAxle.get(0) : null;

                        if (oldTire.getSensorID().length()>0) {
                            if (bDynCreated) {
                                setSensorInternal(oldTire, oldTire.getSensorID(), true, null, null); // and remove the current sensor ID if bDynCreated
                            }
                        } else if (origTire!=null && origTire.getSensorID().length()>0) {
                            setSensorInternal(oldTire, origTire.getSensorID(), bDynCreated, null, null);
                        }

                        if (oldTire.getNominalPressure() != null) {
                            int newPressure = oldTire.getNominalPressure();
                            oldTire.setNominalPressure(newPressure);
                        }
                        oldTire.setTyreConfString( (origTire!=null) ? origTire.getTyreConfString() : null);
                        newTireList.add(oldTire);

                        TPMSTire oldTire2 = currentAxle.get(1);
                        // Orig mapping for inner positions: a 4-tire original maps by index, and a
                        // 2-tire original maps user position 1 to original 0 and position 2 to
                        // original 1.
                        TPMSTire origTire2 = origConfigAxle!=null ? (origConfigAxle.size()==4 ? origConfigAxle.get(1) : origConfigAxle.get(0)) : null;

                        if (oldTire2.getSensorID().length()>0) {
                            if (bDynCreated) {
                                setSensorInternal(oldTire2, oldTire2.getSensorID(), true, null, null); // and remove the current sensor ID if bDynCreated
                            }
                        } else if (origTire2!=null && origTire2.getSensorID().length()>0) {
                            setSensorInternal(oldTire2, origTire2.getSensorID(), bDynCreated, null, null);
                        }

                        if (oldTire2.getNominalPressure() != null) {
                            int newPressure2 = oldTire2.getNominalPressure();
                            oldTire2.setNominalPressure(newPressure2);
                        }
                        oldTire2.setTyreConfString( (origTire2!=null) ? origTire2.getTyreConfString() : null);
                        newTireList.add(oldTire2);

                        TPMSTire oldTire3 = currentAxle.get(2);
                        TPMSTire origTire3 = origConfigAxle!=null ? (origConfigAxle.size()==4 ? origConfigAxle.get(2) : origConfigAxle.get(1)) : null;

                        if (oldTire3.getSensorID().length()>0) {
                            if (bDynCreated) {
                                setSensorInternal(oldTire3, oldTire3.getSensorID(), true, null, null); // and remove the current sensor ID if bDynCreated
                            }
                        } else if (origTire3!=null && origTire3.getSensorID().length()>0) {
                            setSensorInternal(oldTire3, origTire3.getSensorID(), bDynCreated, null, null);
                        }

                        if (oldTire3.getNominalPressure() != null) {
                            int newPressure3 = oldTire3.getNominalPressure();
                            oldTire3.setNominalPressure(newPressure3);
                        }
                        oldTire3.setTyreConfString( (origTire3!=null) ? origTire3.getTyreConfString() : null );
                        newTireList.add(oldTire3);

                        TPMSTire oldTire4 = currentAxle.get(3);
                        TPMSTire origTire4 = origConfigAxle!=null && origConfigAxle.size()==4 ? origConfigAxle.get(3) : null;

                        if (oldTire4.getSensorID().length()>0) {
                            if (bDynCreated) {
                                setSensorInternal(oldTire4, oldTire4.getSensorID(), true, null, null); // and remove the current sensor ID if bDynCreated
                            }
                        } else if (origTire4!=null && origTire4.getSensorID().length()>0) {
                            setSensorInternal(oldTire4, origTire4.getSensorID(), bDynCreated, null, null);
                        }

                        if (oldTire4.getNominalPressure() != null) {
                            int newPressure4 = oldTire4.getNominalPressure();
                            oldTire4.setNominalPressure(newPressure4);
                        }
                        oldTire4.setTyreConfString( (origTire4!=null) ? origTire4.getTyreConfString() : null);
                        newTireList.add(oldTire4);

                    } else {
                        // switching from twin to single tires: take over the inner tires
                        TPMSTire oldTire = new TPMSTire(0);
                        TPMSTire oldTire2 = currentAxle.get(1);
                        TPMSTire origTire2 = origConfigAxle!=null ? (origConfigAxle.size()==4 ? origConfigAxle.get(1) : origConfigAxle.get(0)) : null;

                        // The old inner tire wins when it has an ID or was changed, so an emptied
                        // inner tire stays empty instead of reverting to the original.
                        if (oldTire2 != null && (oldTire2.getSensorID().length() > 0 || oldTire2.getTireState().equals(TPMSTire.tpmsTireState.CHANGED_EMPTY) || oldTire2.getTireState().equals(TPMSTire.tpmsTireState.CHANGED_NEW))) {
                            setSensorInternal(oldTire, oldTire2.getSensorID(), bDynCreated, null, null);
                        } else if (origTire2!=null && origTire2.getSensorID().length()>0) {
                            setSensorInternal(oldTire, origTire2.getSensorID(), bDynCreated, null, null);
                        }

                        // Pressures move with the tire from the old inner position to the new one.
                        if (oldTire2 != null && oldTire2.getNominalPressure() != null) {
                            int newPressure = oldTire2.getNominalPressure();
                            oldTire.setNominalPressure(newPressure);
                        }
                        oldTire.setTyreConfString( (origTire2!=null) ? origTire2.getTyreConfString() : null);
                        newTireList.add(oldTire);

                        // normal
                        TPMSTire oldTire3 = new TPMSTire(1);
                        TPMSTire oldTire4 = currentAxle.get(2);
                        TPMSTire origTire4 = origConfigAxle!=null ? (origConfigAxle.size()==4 ? origConfigAxle.get(2) : origConfigAxle.get(1)) : null;

                        if (oldTire4 != null && (oldTire4.getSensorID().length() > 0 || oldTire4.getTireState().equals(TPMSTire.tpmsTireState.CHANGED_EMPTY) || oldTire4.getTireState().equals(TPMSTire.tpmsTireState.CHANGED_NEW))) {
                            setSensorInternal(oldTire3, oldTire4.getSensorID(), bDynCreated, null, null);
                        } else if (origTire4!=null && origTire4.getSensorID().length()>0) {
                            setSensorInternal(oldTire3, origTire4.getSensorID(), bDynCreated, null, null);
                        }

                        if (oldTire4 != null && oldTire4.getNominalPressure() != null) {
                            int newPressure = oldTire4.getNominalPressure();
                            oldTire3.setNominalPressure(newPressure);
                        }
                        oldTire3.setTyreConfString( (origTire4!=null) ? origTire4.getTyreConfString() : null );
                        newTireList.add(oldTire3);
                    }

                } else {
                    // currently single tires
                    if (twinTiresAvailable) {

                        TPMSTire origTire = origConfigAxle!=null && origConfigAxle.size()==4 ? origConfigAxle.get(0) : null;

                        TPMSTire newTire = new TPMSTire(0);

                        if (origTire != null && origTire.getSensorID().length() > 0) {
                            setSensorInternal(newTire, origTire.getSensorID(), bDynCreated, null, null);
                        }

                        newTire.setTyreConfString( (origTire != null) ? origTire.getTyreConfString() : null);
                        newTireList.add(newTire);

                        TPMSTire newTire2 = new TPMSTire(1);

                        TPMSTire oldTire2 = currentAxle.get(0);
                        TPMSTire origTire2 = origConfigAxle!=null ? (origConfigAxle.size()==4 ? origConfigAxle.get(1) : origConfigAxle.get(0)) : null;

                        if (oldTire2 != null && (oldTire2.getSensorID().length() > 0 || oldTire2.getTireState().equals(TPMSTire.tpmsTireState.CHANGED_EMPTY))) {
                            setSensorInternal(newTire2, oldTire2.getSensorID(), bDynCreated, null, null);
                        } else if (origTire2!=null && origTire2.getSensorID().length()>0) {
                            setSensorInternal(newTire2, origTire2.getSensorID(), bDynCreated, null, null);
                        }

                        if (oldTire2 != null && oldTire2.getNominalPressure() != null) {
                            int newPressure = oldTire2.getNominalPressure();
                            newTire2.setNominalPressure(newPressure);
                        }

                        newTire2.setTyreConfString( (origTire2!=null) ? origTire2.getTyreConfString() : null );
                        newTireList.add(newTire2);

                        TPMSTire newTire3 = new TPMSTire(2);

                        TPMSTire oldTire3 = currentAxle.get(1);
                        TPMSTire origTire3 = origConfigAxle!=null ? (origConfigAxle.size()==4 ? origConfigAxle.get(2) : origConfigAxle.get(1)) : null;

                        if (oldTire3 != null && (oldTire3.getSensorID().length() > 0 || oldTire3.getTireState().equals(TPMSTire.tpmsTireState.CHANGED_EMPTY))) {
                            setSensorInternal(newTire3, oldTire3.getSensorID(), bDynCreated, null, null);
                        } else if (origTire3!=null && origTire3.getSensorID().length()>0) {
                            setSensorInternal(newTire3, origTire3.getSensorID(), bDynCreated, null, null);
                        }

                        if (oldTire3 != null && oldTire3.getNominalPressure() != null) {
                            int newPressure = oldTire3.getNominalPressure();
                            newTire3.setNominalPressure(newPressure);
                        }

                        newTire3.setTyreConfString( (origTire3!=null) ? origTire3.getTyreConfString() : null);
                        newTireList.add(newTire3);

                        TPMSTire origTire4 = origConfigAxle!=null ? (origConfigAxle.size()==4 ? origConfigAxle.get(3) : null) : null;

                        TPMSTire newTire4 = new TPMSTire(3);

                        if (origTire4 != null && origTire4.getSensorID().length() > 0) {
                            setSensorInternal(newTire4, origTire4.getSensorID(), bDynCreated, null, null);
                        }

                        newTire4.setTyreConfString((origTire4 != null) ? origTire4.getTyreConfString() : null);
                        newTireList.add(newTire4);

                    } else {
                        //not twin

                        TPMSTire newTireLeft = currentAxle.get(0);
                        TPMSTire origTire = origConfigAxle!=null ? (origConfigAxle.size()==4 ? origConfigAxle.get(1) : origConfigAxle.get(0)) : null;

                        if (newTireLeft != null) {
                            if (newTireLeft.getSensorID().length() > 0) {
                                if (bDynCreated) {
                                    setSensorInternal(newTireLeft, newTireLeft.getSensorID(), true, null, null);
                                }
                            } else if (origTire != null && origTire.getSensorID().length() > 0) {
                                setSensorInternal(newTireLeft, origTire.getSensorID(), bDynCreated, null, null);
                            }

                            if (newTireLeft.getNominalPressure() != null) {
                                int leftPressureSet = newTireLeft.getNominalPressure();
                                newTireLeft.setNominalPressure(leftPressureSet);
                            }

                            newTireLeft.setTyreConfString((origTire != null) ? origTire.getTyreConfString() : null);
                            newTireList.add(newTireLeft);

                            TPMSTire newTireRight = currentAxle.get(1);
                            TPMSTire origTire2 = origConfigAxle!=null ? (origConfigAxle.size()==4 ? origConfigAxle.get(2) : origConfigAxle.get(1)) : null;

                            if (newTireRight.getSensorID().length() > 0) {
                                if (bDynCreated) {
                                    setSensorInternal(newTireRight, newTireRight.getSensorID(), true, null, null);
                                }
                            } else if (origTire2 != null && origTire2.getSensorID().length() > 0) {
                                setSensorInternal(newTireRight, origTire2.getSensorID(), bDynCreated, null, null);
                            }

                            if (newTireRight.getNominalPressure() != null) {
                                int rightPressureSet = newTireRight.getNominalPressure();
                                newTireRight.setNominalPressure(rightPressureSet);
                            }

                            newTireRight.setTyreConfString((origTire2 != null) ? origTire2.getTyreConfString() : null);
                            newTireList.add(newTireRight);
                        }
                    }
                }
            } else {
                // No existing axle: fresh empty positions in the requested layout.
                if (twinTiresAvailable) {
                    newTireList.add(new TPMSTire(0));
                    newTireList.add(new TPMSTire(1));
                    newTireList.add(new TPMSTire(2));
                    newTireList.add(new TPMSTire(3));
                } else {
                    newTireList.add(new TPMSTire(0));
                    newTireList.add(new TPMSTire(1));
                }
            }
        }

        return newTireList;
    }

    /**
     * Fills unset user fields from ref, typically the original OBU config: the twin flag,
     * defaulting to false, the EBS type, the current TPMS mode, and an empty axle layout that
     * mirrors ref. Values already set by the user are kept. Limits are enforced at the end in
     * every case.
     */
    public void initConfigFromConfig(TPMSConfig ref) {
        if (ref == null) {
            return;
        }

        if (twinTiresAvailable == null) {
            twinTiresAvailable = (ref.areTwinTiresAvailable() == null) ? false : ref.areTwinTiresAvailable();
        }

        if (tpms_Type == null && ref.getType() == tpmsType.EBS_PROVIDED) {
            tpms_Type = tpmsType.EBS_PROVIDED;

            if (getNumAxlesConfigureEbs() == null && ref.getNumAxlesConfigureEbs() != null) {
                // An EBS axle count above the maximum is clamped to 5, and a non-positive count is
                // replaced by 3.
                if (ref.getNumAxlesConfigureEbs() > MAX_NUM_AXLES_EBS_PROVIDED) {
                    mNumAxlesConfigureEbs = 5L; // maximum for EBS provided
                }
                if (ref.getNumAxlesConfigureEbs() <= 0) {
                    mNumAxlesConfigureEbs = 3L;
                }
            }
        }

        if (tpmsMode_curValue == null) {
            tpmsMode_curValue = ref.getTpmsMode_obuValue();
        }

        // build an empty axle list with the layout of the original config
        ArrayList<ArrayList<TPMSTire>> origConfigAxleList = ref.getAxleList();

        // Only an empty or missing user layout is rebuilt. A 4-tire axle in ref gives four empty
        // positions, any other axle two, and a null axle an empty list.
        if (origConfigAxleList != null && (axleList == null || axleList.size() == 0)) {
            axleList = new ArrayList<ArrayList<TPMSTire>>();

            for (ArrayList<TPMSTire> origAxle : origConfigAxleList) {
                ArrayList<TPMSTire> newAxle = new ArrayList<TPMSTire>();

                if (origAxle != null) {
                    if (origAxle.size() == 4) { // twin
                        newAxle.add(new TPMSTire(0));
                        newAxle.add(new TPMSTire(1));
                        newAxle.add(new TPMSTire(2));
                        newAxle.add(new TPMSTire(3));
                    } else {
                        newAxle.add(new TPMSTire(0));
                        newAxle.add(new TPMSTire(1));
                    }
                }
                axleList.add(newAxle);
            }

            // On GW-Basic with twin tires and the maximum axle count, the spare positions are
            // emptied right away.
            checkAndRemoveSpareTires(ref);

            // and set any tire limits:
            applyTireLimitsMapToAxleList();
        }

        // and finally enforce the limits:
        enforceLimits(ref);
    }

    /**
     * Parses OBU params and signals into this model. Sensor ID lists and the software version come
     * from signals; type, axles, twin flag, sensors, pressures and the EBS type come from params.
     * bInitTPMSFirstTime marks the first read, which skips the sensor position scan unless
     * userEditRequiresAxleListUpdate. Any exception ends the parse and keeps whatever was set so
     * far.
     */
    public void setConfigFromOBU(GWProParams retParams,GWProSignals signalValues, boolean bInitTPMSFirstTime, TPMSConfig orgConfigCodinator, boolean userEditRequiresAxleListUpdate) {
        try {
            OBU.OBUType obuMode = null;
            if (mObu != null) {
                obuMode = mObu.getType();
            }

            boolean bFoundSensorIDValue = false;

            if (signalValues != null) {
                OBUSignal swVersion = signalValues.getSignal("int_SWVersion", null);
                if (swVersion != null && swVersion.getState() == OBUSignal.signalState.VALID) {
                    // The local variable shadows the field, so the field is written through this.
                    this.swVersion = swVersion.getValue();
                }

                OBUSignal obuSensorIDList_full = signalValues.getSignal("arr_TpmsTireInternSensorMsg", null);

                // The full list is emptied before the new signal is checked, so an invalid signal
                // leaves it empty.
                if (sensorListFull != null) {
                    sensorListFull.clear();
                }

                if (obuSensorIDList_full != null && obuSensorIDList_full.getState() == OBUSignal.signalState.VALID &&  obuSensorIDList_full.getValue()!=null && obuSensorIDList_full.getValue().length()>0) {
                    createSensorIDFullList(obuSensorIDList_full.getValue());
                }

                OBUSignal obuSensorIDList = signalValues.getSignal("arr_TpmsTireInternUnconfigured", null);
                OBUSignal obuSensorIDList2 = signalValues.getSignal("arr_TpmsTireInternUnconfiguredSensors", null);
                // A missing or unavailable primary signal falls back to the alternative signal on
                // GW-Pro only.
                if (obuSensorIDList == null || obuSensorIDList.getState() == OBUSignal.signalState.NOT_AVAILABLE) {
                    // GW-Pro reports the unconfigured sensors in the alternative signal
                    obuSensorIDList = obuMode == OBU.OBUType.GW_PRO ? obuSensorIDList2 : null;
                }

                if (obuSensorIDList!=null && obuSensorIDList.getState() == OBUSignal.signalState.VALID && obuSensorIDList.getValue()!=null && obuSensorIDList.getValue().length()>0) {
                    createSensorIDList(obuSensorIDList.getValue());
                    // Remembered so that sensorList is emptied further down only when no
                    // unconfigured-sensor list was read.
                    bFoundSensorIDValue = true;
                }
            }
            // TPMS params

            if (retParams != null && retParams.getParams() != null && retParams.getParams().size() > 0) {

                OBUParam param = retParams.getParam("p_ShutdownTimeWakeup", retParams.getParams());
                if (param != null && param.getOrgType() == OBUParam.fv_type.LONG && param.getValue().length() > 0) {
                    try {
                        mShutdownTimeWakeup = Long.parseLong(param.getValue());
                    } catch (Exception e) {
                        mShutdownTimeWakeup = null;
                    }
                }

                param = retParams.getParam("p_MOMsgAddMod3DIs", retParams.getParams());
                // On the first init the string is not kept, so isAirSave2Enabled sees null and
                // AirSave2 reads as disabled.
                if (param != null && param.getOrgType() == OBUParam.fv_type.STRING && !bInitTPMSFirstTime) {
                    this.signalListAddMod3 = param.getValue();
                } else {
                    this.signalListAddMod3 = null;
                }
                this.bAirSave2Enabled = isAirSave2Enabled(this.signalListAddMod3);

                param = retParams.getParam("p_TpmsEnabled", retParams.getParams());
                boolean bTpmsEnabled = (param != null && param.getValue() != null && param.getValue().equals("1"));

                // the TPMS mode determines the TPMS type on GW-Basic
                this.tpmsMode_obuValue = null;
                // The mode stays at the default unless a GW-Basic p_TpmsMode param parses as a
                // long.
                long tpmsMode = TPMS_MODE_DEFAULT;
                if (obuMode == OBU.OBUType.GW_BASIC) {
                    param = retParams.getParam("p_TpmsMode", retParams.getParams());
                    if (param != null && param.getOrgType() == OBUParam.fv_type.LONG && param.getValue().length() > 0) {
                        try {
                            tpmsMode = Long.parseLong(param.getValue());
                            this.tpmsMode_obuValue = tpmsMode;
                        } catch (Exception e) {
                            this.tpmsMode_obuValue = null;
                            tpmsMode = TPMS_MODE_DEFAULT;
                        }
                    }
                }


                param = retParams.getParam("p_TpmsType", retParams.getParams());
                tpmsType extractedType = null;
                if (param != null && param.getValue() != null) {
                    // Text mapping: "none" gives NONE, "idem" IDEM_TPMS, "lid" LID_OR_IDEM_TPMS,
                    // "wabco_ivtm" and "ebs_provided" EBS_PROVIDED, "ebs_provided_r141" R141;
                    // other text gives UNKNOWN. On GW-Basic "idem" and "lid" are resolved from the
                    // TPMS mode instead. A missing param leaves the type null.
                    if ("none".equals(param.getValue())) {
                        extractedType = tpmsType.NONE;

                    } else if ("idem".equals(param.getValue())) {

                        if (obuMode == OBU.OBUType.GW_BASIC) {
                            extractedType = getTpmsTypeFromTpmsMode(tpmsMode);
                        } else {
                            extractedType = tpmsType.IDEM_TPMS;
                        }

                    } else if ("wabco_ivtm".equals(param.getValue()) || "ebs_provided".equals(param.getValue())) {
                        extractedType = tpmsType.EBS_PROVIDED;

                    } else if ("lid".equals(param.getValue())) {
                        if (obuMode == OBU.OBUType.GW_BASIC) {
                            extractedType = getTpmsTypeFromTpmsMode(tpmsMode);
                        } else {
                            extractedType = tpmsType.LID_OR_IDEM_TPMS;
                        }
                    } else if ("ebs_provided_r141".equals(param.getValue())) {
                        extractedType = tpmsType.EBS_PROVIDED_R141;
                    } else {
                        extractedType = tpmsType.UNKNOWN;
                    }
                }

                param = retParams.getParam("p_TpmsNumAxles", retParams.getParams());
                int numAxles = -1;
                try {
                    numAxles = (param != null && param.getValue() != null) ? Integer.parseInt(param.getValue()) : -1;
                    // A parse failure leaves -1, which becomes 0 further down; larger values are
                    // capped at the IDEM maximum.
                    numAxles = Math.min(numAxles, getMaxNumTpmsAxles(tpmsType.IDEM_TPMS));
                } catch (Exception e) {
                }

                param = retParams.getParam("p_EbsTrailerNumberOfAxles", retParams.getParams());
                mNumAxlesConfigureEbs = null;
                int numEbsAxles = -1;
                try {
                    mNumAxlesConfigureEbs = (param != null && param.getValue() != null) ? Long.parseLong(param.getValue()) : null;
                    if (mNumAxlesConfigureEbs!=null) {
                        // Only the first init clamps to the EBS maximum. Only positive values feed
                        // numEbsAxles, which replaces numAxles when an IVTM signal group is
                        // configured.
                        if (bInitTPMSFirstTime) {
                            if (mNumAxlesConfigureEbs > MAX_NUM_AXLES_EBS_PROVIDED) {
                                mNumAxlesConfigureEbs = 5L;
                            }
                        }

                        if (mNumAxlesConfigureEbs > 0) {
                            numEbsAxles = mNumAxlesConfigureEbs.intValue();
                        }
                    }
                } catch (Exception e) {
                }

                param = retParams.getParam("p_TpmsTwinTires", retParams.getParams());
                boolean bTwinTires = (param != null && param.getValue() != null && param.getValue().equals("1"));

                boolean tpmsPositionsFound = false;
                boolean innerSensorsFound = false;
                int maxFoundTpmsAxleNum = -1;

                // Scans p_SensorPosition params named with 18 characters and non-zero values.
                // Character 16 is the axle as a hex digit, character 17 the wheel. Wheels 0 to 3
                // are real-axle positions, and wheels 8 and 9 are valid on axle 0 only, where they
                // hold the spare. Example: p_SensorPosition23 sets axle 2 and wheel 3, which marks
                // twin tires.
                if (!bInitTPMSFirstTime || userEditRequiresAxleListUpdate) {
                    // derive axles and twin tires from the configured sensor positions
                    for (OBUParam sitePar : retParams.getParams()) {

                        String name = sitePar.getName();

                        if (name.startsWith("p_SensorPosition") && sitePar.getName().length() == 18 && sitePar.getValue()!=null && sitePar.getValue().length()>0
                                && !sitePar.getValue().equals("0") && !sitePar.getValue().equals("0x0")) {
                            try {
                                int axleIndex = parseAxleIndexFromParam(sitePar.getName(), getMaxNumTpmsAxles(tpmsType.IDEM_TPMS));
                                int wheelIndex = Integer.parseInt(sitePar.getName().substring(17, 18));

                                if (axleIndex < getMaxNumTpmsAxles(tpmsType.IDEM_TPMS) && axleIndex >= 0 && ( (wheelIndex >= 0 && wheelIndex <= 3) || (axleIndex == 0 && wheelIndex >= 8 && wheelIndex <= 9) )) {
                                    if (wheelIndex>=0 && wheelIndex<=3) {
                                        // Set for wheels 0 to 3, that is any real-axle position,
                                        // and used below to tell a real axle 0 from spare-only
                                        // sensors.
                                        innerSensorsFound = true;
                                    }

                                    if (axleIndex>maxFoundTpmsAxleNum) {
                                        maxFoundTpmsAxleNum = axleIndex;
                                    }

                                    // a sensor on an outer twin position means twin tires
                                    if (wheelIndex == 0 || wheelIndex == 3) {
                                        // An outer position holding a sensor forces twin tires,
                                        // even when p_TpmsTwinTires said otherwise.
                                        bTwinTires = true;
                                    }

                                    tpmsPositionsFound = true;
                                }
                            } catch (Exception e) {
                            }
                        }
                    }
                }

                param = retParams.getParam("p_MOMsgAddMod2DIs", retParams.getParams());
                // detect the TPMS type by the signals requested in the param
                if (param != null && param.getValue() != null && param.getOrgType() == OBUParam.fv_type.STRING && param.getValue().length()>0) {
                    // On the first init the stored signal list is kept, and the checks below
                    // search that stored string, which may be null.
                    if (!bInitTPMSFirstTime) {
                        this.signalListParam = param.getValue();
                    }

                    String[] signalSplit = this.signalListParam != null ? this.signalListParam.split("\\s*,\\s*") : null;

                    // The first matching group wins. The IVTM groups give EBS_PROVIDED with twin
                    // or single tires and take the EBS axle count; arr_TpmsTireIntern gives a
                    // sensor-based type; grp_TpmsTire gives R141.
                    if (SignalListHelper.containsSignal("grp_TpmsTire12IvtmTwin", signalSplit, null)) {
                        extractedType = tpmsType.EBS_PROVIDED;
                        bTwinTires = true;
                        numAxles = numEbsAxles;

                    } else if (SignalListHelper.containsSignal("grp_TpmsTire11IvtmSingle", signalSplit, null)) {
                        extractedType = tpmsType.EBS_PROVIDED;
                        bTwinTires = false;
                        numAxles = numEbsAxles;

                    } else if (SignalListHelper.containsSignal("arr_TpmsTireIntern", signalSplit, null)) {
                        if (obuMode == OBU.OBUType.GW_BASIC) {
                            extractedType = getTpmsTypeFromTpmsMode(tpmsMode);
                        } else {
                            // Outside GW-Basic, a LID or LID_OR_IDEM_TPMS type from p_TpmsType is
                            // kept; everything else becomes IDEM_TPMS.
                            if (!(extractedType==tpmsType.LID || extractedType==tpmsType.LID_OR_IDEM_TPMS)) {
                                extractedType = tpmsType.IDEM_TPMS;
                            }
                        }

                    } else if (SignalListHelper.containsSignal("grp_TpmsTire", signalSplit, null)) {
                        extractedType = tpmsType.EBS_PROVIDED_R141;
                    }
                } else {
                    this.signalListParam = null;
                }

                if (numAxles < 0) {
                    numAxles = 0;
                }

                // No type from the params or signals, but sensor positions exist: the type is
                // inferred as sensor-based.
                if (extractedType == null && tpmsPositionsFound) {
                    if (obuMode == OBU.OBUType.GW_BASIC) {
                        extractedType = getTpmsTypeFromTpmsMode(tpmsMode);
                    } else {
                        extractedType = tpmsType.IDEM_TPMS;
                    }
                }

                // adapt the number of axles to the configured sensor positions
                if ((extractedType==tpmsType.IDEM_TPMS || extractedType==tpmsType.LID || extractedType==tpmsType.LID_OR_IDEM_TPMS) && maxFoundTpmsAxleNum>=0) {
                    int adaptedPosAxleNum = maxFoundTpmsAxleNum + 1;

                    if (adaptedPosAxleNum > numAxles) {
                        numAxles = innerSensorsFound ? adaptedPosAxleNum : maxFoundTpmsAxleNum;
                    }
                }

                tpms_Type = extractedType;

                // Runs the normal layout changes against the coordinator config. For sensor-based
                // and EBS types the proposal list built below then replaces axleList.
                if (bInitTPMSFirstTime || userEditRequiresAxleListUpdate) {
                    changeTwinTiresInternal(bTwinTires, orgConfigCodinator);
                    changeNumAxlesInternal(numAxles, orgConfigCodinator, false);
                }

                // Set after changeTwinTiresInternal, since that method converts only when the
                // stored flag differs.
                twinTiresAvailable = bTwinTires;

                // Without an unconfigured-sensor signal the candidate list is emptied;
                // importConfiguredSensor then refills it with the configured IDs.
                if (sensorList != null && !bFoundSensorIDValue) { // only overwrite if sure new data can be read out (otherwise data may be reset to nothing)
                    sensorList.clear();
                }
                if (tpms_Type == tpmsType.IDEM_TPMS || tpms_Type == tpmsType.EBS_PROVIDED || extractedType == tpmsType.LID || tpms_Type == tpmsType.LID_OR_IDEM_TPMS) {
                    if (sensorList == null) {
                        sensorList = new ArrayList<>();
                    }

                    ArrayList<ArrayList<TPMSTire>> proposalListAxles = new ArrayList<>();

                    // Builds entries 0 to numAxles. Twin axles read sensor params 0 to 3 into the
                    // same list positions; single axles read params 1 and 2 into positions 0 and
                    // 1. The spare reads params 8 and 9 for sensor-based types only. With no axles
                    // and no positions the list stays empty.
                    if (numAxles > 0 || tpmsPositionsFound) {
                        for (int axleIndex = 0; axleIndex <= numAxles; axleIndex++) {
                            ArrayList<TPMSTire> subProposalListWheels = buildNewTireList(twinTiresAvailable, null, axleIndex == 0 ? true : false, null, (tpms_Type != tpmsType.IDEM_TPMS && tpms_Type != tpmsType.LID && tpms_Type != tpmsType.LID_OR_IDEM_TPMS));
                            // read sensor (and separate the sensors from sensorList):
                            if (axleIndex > 0) {
                                if (twinTiresAvailable) {
                                    importConfiguredSensor(subProposalListWheels, retParams, axleIndex, 0/*wheel list index*/, 0/*sensor index*/, sensorList, userEditRequiresAxleListUpdate, tpms_Type);
                                    importConfiguredSensor(subProposalListWheels, retParams, axleIndex, 1/*wheel list index*/, 1/*sensor index*/, sensorList, userEditRequiresAxleListUpdate, tpms_Type);
                                    importConfiguredSensor(subProposalListWheels, retParams, axleIndex, 2/*wheel list index*/, 2/*sensor index*/, sensorList, userEditRequiresAxleListUpdate, tpms_Type);
                                    importConfiguredSensor(subProposalListWheels, retParams, axleIndex, 3/*wheel list index*/, 3/*sensor index*/, sensorList, userEditRequiresAxleListUpdate, tpms_Type);
                                } else {
                                    importConfiguredSensor(subProposalListWheels, retParams, axleIndex, 0/*wheel list index*/, 1/*sensor index*/, sensorList, userEditRequiresAxleListUpdate, tpms_Type);
                                    importConfiguredSensor(subProposalListWheels, retParams, axleIndex, 1/*wheel list index*/, 2/*sensor index*/, sensorList, userEditRequiresAxleListUpdate, tpms_Type);
                                }
                            } else if (tpms_Type == tpmsType.IDEM_TPMS || tpms_Type == tpmsType.LID || tpms_Type == tpmsType.LID_OR_IDEM_TPMS) { // spare axle uses sensor positions 8 and 9
                                importConfiguredSensor(subProposalListWheels, retParams, axleIndex, 0/*wheel list index*/, 8/*sensor index*/, sensorList, userEditRequiresAxleListUpdate, tpms_Type);
                                importConfiguredSensor(subProposalListWheels, retParams, axleIndex, 1/*wheel list index*/, 9/*sensor index*/, sensorList, userEditRequiresAxleListUpdate, tpms_Type);
                            }
                            proposalListAxles.add(subProposalListWheels);
                        }
                    }

                    axleList = proposalListAxles;
                } else {
                    if (sensorList == null) {
                        sensorList = new ArrayList<>();
                    }

                    // Types without tire data keep an existing list, except NONE, which empties
                    // it.
                    if (axleList == null) { // not initialized yet?
                        axleList = new ArrayList<>();
                    } else if (tpms_Type == tpmsType.NONE) {
                        axleList = new ArrayList<>();
                    }
                }

                OBUParam digInput1keyVal = retParams.getParam("p_HwDigital_1", retParams.getParams());
                if (digInput1keyVal != null) {
                    "AIRSAVE".equals(digInput1keyVal.getValue());
                }

                // Activated when p_TpmsEnabled is "1", any type other than NONE is set, axles
                // exist, or AirSave2 is configured.
                isActivated = (bTpmsEnabled == true || (tpms_Type != null && tpms_Type != tpmsType.NONE) || (axleList.size() > 0) || bAirSave2Enabled == Boolean.TRUE);
            }

            // params may be missing (e.g. if reading them failed)
            if (retParams != null && retParams.getParams() != null && retParams.getParams().size() > 0) {

                OBUParam ebsParam = null;
                // The EBS function param has a different name on GW-Pro and on GW-Basic; other OBU
                // types have none, and their EBS type becomes null.
                if (obuMode == OBU.OBUType.GW_PRO) {
                    ebsParam = retParams.getParam("p_EbsExtendedFunctionActivation", retParams.getParams());
                } else if (obuMode == OBU.OBUType.GW_BASIC) {
                    ebsParam = retParams.getParam("p_EbsExtFuncActiv", retParams.getParams());
                }

                if (ebsParam != null && ebsParam.getOrgType() == OBUParam.fv_type.LONG && ebsParam.getValue() != null && ebsParam.getValue().length() > 0) {
                    int transmissionTypeCode;
                    try {
                        long tempval = Long.parseLong(ebsParam.getValue());
                        ebsdt_obuValue = tempval;

                        // the EBS data transmission type is coded in the highest byte:
                        tempval &= 0xff000000L;
                        tempval = tempval >> 24;
                        transmissionTypeCode = (int) (tempval & 0xFFL);
                    } catch (Exception e) {
                        transmissionTypeCode = 0;
                    }

                    switch (transmissionTypeCode) {
                        case 0:
                            // Code 0 has two meanings, told apart by the AirSave2 signals
                            // configured in p_MOMsgAddMod3DIs.
                            ebs_data_transmission = bAirSave2Enabled ? ebsDataTransType.AIRSAVE_2 : ebsDataTransType.NONE;
                            break;
                        case 1:
                            ebs_data_transmission = ebsDataTransType.UN_ECE_R141;
                            break;
                        case 2:
                            ebs_data_transmission = ebsDataTransType.KNORR;
                            break;
                        case 3:
                            ebs_data_transmission = ebsDataTransType.AIRSAVE;
                            break;
                        case 4:
                            ebs_data_transmission = ebsDataTransType.AIRSAVE_CUSTOM;
                            break;
                        default:
                            ebs_data_transmission = ebsDataTransType.UNKOWN;
                    }
                } else { // not found or value type isn't long
                    ebs_data_transmission = null;
                }
            }
        } catch (Exception e) {
        }

        // Limits are applied here only on the first init; later reads are expected to go through
        // the limit methods separately.
        if ( bInitTPMSFirstTime ) {
            applyTireLimitsMapToAxleList();
            enforceLimits(orgConfigCodinator);
        }
    }

    /**
     * Fills one proposal tire from params. axleIndex 0 addresses param axle 0, which holds the
     * spare positions 8 and 9; axleIndex n addresses param axle n-1. Example: axleIndex 3 with
     * sensorIndex 2 gives suffix "22", read as p_SensorPosition22, p_NominalPressure22 and so on.
     */
    private void importConfiguredSensor(ArrayList<TPMSTire> wheelListToAdd, GWProParams retParams, int axleIndex, int proposalListWheelIndex, int sensorIndex, ArrayList<TPMSSensor> sensorListToImport, boolean isExtendedUpdate, tpmsType tpmsType) {
        int axleIndex2;
        if (axleIndex == 0) {
            axleIndex2 = 0;
        } else if (axleIndex > 0 && axleIndex <= getMaxNumTpmsAxles(tpmsType)) {
            axleIndex2 = axleIndex - 1;
        } else {
            axleIndex2 =-1;
        }

        if (axleIndex2 >=0) {
            try {
                String axle = getAxleIndexStringFromInt(axleIndex2, getMaxNumTpmsAxles(tpmsType)) + Integer.toString(sensorIndex);

                TPMSTire wheel = wheelListToAdd.get(proposalListWheelIndex);

                // Sensor IDs are read for sensor-based types only; EBS_PROVIDED tires receive
                // pressures only.
                if (tpmsType == tpmsType.IDEM_TPMS || tpmsType == tpmsType.LID || tpmsType == tpmsType.LID_OR_IDEM_TPMS) {

                    String tempSensorID = null;
                    {
                        OBUParam sensorNoParam = retParams.getParam("p_SensorPosition" + axle, retParams.getParams());

                        if (sensorNoParam != null && sensorNoParam.getValue() != null) {
                            if (sensorNoParam.getOrgType() == OBUParam.fv_type.LONG && sensorNoParam.getValue().length() > 0) {
                                try {
                                    long tempval = Long.parseLong(sensorNoParam.getValue());
                                    // Only the low 32 bits count, and zero means no sensor.
                                    // Example: 439041101 is 0x1A2B3C4D and becomes "1A2B3C4D".
                                    long maskedValue = 0x00000000FFFFFFFFL & tempval;

                                    if (maskedValue != 0x00000000L) {

                                        tempSensorID = String.format("%02X%02X%02X%02X", (maskedValue >> 24) & 0xff, (maskedValue >> 16) & 0xff, (maskedValue >> 8) & 0xff, maskedValue & 0xff);
                                    }
                                } catch (Exception e) {
                                }
                            } else if (sensorNoParam.getOrgType() == OBUParam.fv_type.STRING && mObu != null && mObu.getType() == OBU.OBUType.GW_PRO) {
                                if (sensorNoParam.getValue().length() == 8) {
                                    tempSensorID = sensorNoParam.getValue();
                                } else if (sensorNoParam.getValue().length() == 10 && sensorNoParam.getValue().toLowerCase().startsWith("0x")) {
                                    tempSensorID = sensorNoParam.getValue().substring(2);
                                }
                            }

                            // Validation uses the field tpms_Type, not the parameter. The sensor
                            // is reused from the list or appended to it, and marked used.
                            if (tempSensorID != null && TPMSSensor.isValidSensorId(tempSensorID, tpms_Type)) {
                                TPMSSensor newSensor = null;

                                if (sensorListToImport.size() > 0) {
                                    for (TPMSSensor sensor : sensorListToImport) {
                                        if (tempSensorID.equals(sensor.getSensorID())) {
                                            newSensor = sensor;
                                            break;
                                        }
                                    }
                                }

                                if (newSensor == null) {
                                    newSensor = new TPMSSensor();
                                    newSensor.setSensorID(tempSensorID);
                                    sensorListToImport.add(newSensor);
                                }

                                if (newSensor != null) {
                                    newSensor.setSensorUsed(true);
                                }

                                if (wheel != null) {
                                    wheel.setSensor(newSensor);
                                    // An extended update marks the import as a user change,
                                    // CHANGED_NEW, rather than the read state SET, so the change
                                    // checks see it.
                                    if (isExtendedUpdate) {
                                        wheel.setTireState(TPMSTire.tpmsTireState.CHANGED_NEW);
                                    } else {
                                        wheel.setTireState(TPMSTire.tpmsTireState.SET);
                                    }
                                }
                            } else if (wheel != null && isExtendedUpdate) {
                                wheel.setTireState(TPMSTire.tpmsTireState.CHANGED_EMPTY);
                            }
                        }
                    }
                }

                // Pressures are overwritten even when absent, so a missing param resets that value
                // to null.
                if (wheel != null) {
                    Integer targetPressure = null;
                    Integer warningPressure = null;
                    Integer alarmingPressure = null;
                    Integer temperatureThresholdHigh = null;
                    String tyreConfString = null;

                    if (mObu != null) {
                        if (mObu.getType() == OBU.OBUType.GW_PRO) {
                            targetPressure = getParamsGwPro(retParams, "p_NominalPressure" + axle);
                            warningPressure = getParamsGwPro(retParams, "p_PressureThresholdWarning" + axle);
                            alarmingPressure = getParamsGwPro(retParams, "p_PressureThresholdAlarm" + axle);
                            temperatureThresholdHigh = getParamsGwPro(retParams, "p_TemperatureThresholdHigh" + axle);

                        } else if (mObu.getType() == OBU.OBUType.GW_BASIC) {
                            OBUParam tyreConfParam = retParams.getParam("p_TyreConf" + axle, retParams.getParams());

                            if (tyreConfParam != null && tyreConfParam.getOrgType() == OBUParam.fv_type.STRING && tyreConfParam.getValue().length() > 0) {

                                tyreConfString = tyreConfParam.getValue();

                                // GW-Basic packs target, warning, alarm and high-temperature
                                // values into one comma list; at least four fields are needed.
                                // Example: "8,7,6,90" gives 8, 7, 6 and 90. The -1 limit keeps
                                // empty trailing fields, which parse to null.
                                String[] parts = tyreConfString.split(",", -1);
                                if (parts.length > 3) {
                                    targetPressure = getParamsGwBasic(parts[0]);
                                    warningPressure = getParamsGwBasic(parts[1]);
                                    alarmingPressure = getParamsGwBasic(parts[2]);
                                    temperatureThresholdHigh = getParamsGwBasic(parts[3]);
                                }
                            }
                        }
                    }

                    wheel.setNominalPressure(targetPressure);
                    wheel.setPressureThresholdWarning(warningPressure);
                    wheel.setPressureThresholdAlarm(alarmingPressure);
                    wheel.setTemperatureThresholdHigh(temperatureThresholdHigh);
                    wheel.setTyreConfString(tyreConfString);
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Only the three known modes map to sensor-based types; other values are reported as NONE.
     */
    private static tpmsType getTpmsTypeFromTpmsMode(long tpmsMode_obuValue) {
        if (tpmsMode_obuValue == TPMSConfig.TPMS_MODE_DEFAULT) {
            return tpmsType.IDEM_TPMS;

        } else if (tpmsMode_obuValue==TPMSConfig.TPMS_MODE_LID) {
            return tpmsType.LID;

        } else if (tpmsMode_obuValue==TPMSConfig.TPMS_MODE_LID_OR_TIRECHECK) {
            return tpmsType.LID_OR_IDEM_TPMS;

        } else {
            // no other TPMS mode value is supported
            return tpmsType.NONE;
        }
    }

    /**
     * Reads a LONG param as an Integer. A missing, mistyped, empty or unparsable param gives null.
     */
    private Integer getParamsGwPro(GWProParams retParams, String configParamName) {
        OBUParam obuParam = retParams.getParam(configParamName, retParams.getParams());
        if (obuParam != null && obuParam.getOrgType() == OBUParam.fv_type.LONG && obuParam.getValue().length() > 0) {
            try {
                return (int) Long.parseLong(obuParam.getValue());
            } catch (Exception e) {
            }
        }
        return null;
    }

    /**
     * Returns null for empty or non-numeric fields instead of throwing.
     */
    private Integer getParamsGwBasic(String inVal) {
        try {
            return Integer.parseInt(inVal);
        } catch (Exception e) {
        }
        return null;
    }

    // builds the list of all sensor IDs reported by the OBU:
    public void createSensorIDFullList(String idList) {
        // The first two characters are skipped. Each entry then takes 27 characters, of which the
        // first 11 are four space-separated hex bytes that become an 8-character ID. Entries
        // failing the hex check are skipped.
        if (sensorListFull == null) {
            sensorListFull = new ArrayList<>();
        }
        sensorListFull.clear();

        try {
            String tempSensSubString = idList.substring(2);
            // When the rest equals this fixed literal, no sensor is added.
            if (!"[ FF FF FF FF FF FF FF FF FF ]".equals(tempSensSubString)) {

                for (int i = 0; i < tempSensSubString.length(); i++) {
                    if (tempSensSubString.length() >= 27) {
                        String strActual = tempSensSubString.substring(0, 11); // "XX XX XX XX"
                        strActual = strActual.replace(" ", "");

                        if (TPMSSensor.is8CharHexString(strActual)) {
                            TPMSSensor sensor = new TPMSSensor();
                            sensor.setSensorID(strActual);
                            sensorListFull.add(sensor);
                        }

                        // Each iteration consumes one entry; the counter rises while the string
                        // shrinks, and processing stops once fewer than 27 characters remain.
                        tempSensSubString = tempSensSubString.substring(27); // next entry
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Replaces sensorList with the unconfigured sensors reported by the OBU, parsed like the full
     * list but with 39-character entries, and all flagged unused at first.
     */
    public void createSensorIDList(String idList) {
        ArrayList<TPMSSensor> tempSensorList = new ArrayList<>();

        try {
            String tempSensSubString = idList.substring(2);

            for (int i = 0; i < tempSensSubString.length(); i++) {
                if (tempSensSubString.length() >= 39) {
                    String strActual = tempSensSubString.substring(0, 11); // "XX XX XX XX"
                    strActual = strActual.replace(" ", "");

                    if (TPMSSensor.is8CharHexString(strActual)) {
                        TPMSSensor sensor = new TPMSSensor();
                        sensor.setSensorID(strActual);
                        sensor.setSensorUsed(false);

                        tempSensorList.add(sensor);
                    }

                    tempSensSubString = tempSensSubString.substring(39); // next entry
                }
            }
        } catch (Exception ex) {
            // NOP

        }

        // keep the sensors that are already in use:
        if (sensorList != null && sensorList.size() > 0) {
            // Sensors in use are not lost: a reported ID that matches one becomes used, and a used
            // sensor not reported is appended.
            for (TPMSSensor sensorOld : sensorList) {

                if (sensorOld.getSensorUsed() == Boolean.TRUE) {
                    boolean bFoundAlready = false;
                    if (tempSensorList.size() > 0) {
                        for (TPMSSensor newSensor : tempSensorList) {
                            if (newSensor.getSensorID().equals(sensorOld.getSensorID())) {
                                newSensor.setSensorUsed(true);
                                bFoundAlready = true;
                                break;
                            }
                        }
                    }

                    if (!bFoundAlready) {
                        tempSensorList.add(sensorOld);
                    }
                }
            }
        }

        sensorList = tempSensorList;
    }

    public Long getEbsDataTransmissionObuValue() {
        return ebsdt_obuValue;
    }

    public ebsDataTransType getEbsDataTransmissionType() {
        return ebs_data_transmission;
    }

    /**
     * On GW-Basic with twin tires and exactly MAX_NUM_AXLES_IDEM_TPMS_GW_BASIC axles, the spare
     * positions are emptied using the original spare IDs. Nothing happens when the original spare
     * has no IDs.
     */
    private void checkAndRemoveSpareTires(TPMSConfig origOBUTPMSConfig) {
        // GW-Basic with twin tires and 6 axles: clear the sensors of the spare tires
        if (mObu.getType() == OBU.OBUType.GW_BASIC) {
            if (twinTiresAvailable == Boolean.TRUE) {
                if (getCntAxles() !=null && getCntAxles().intValue()==MAX_NUM_AXLES_IDEM_TPMS_GW_BASIC) {
                    ArrayList<ArrayList<TPMSTire>> origAxleList = (origOBUTPMSConfig !=null) ? origOBUTPMSConfig.getAxleList() : null;

                    if (origAxleList!=null && axleList!=null && origAxleList.size()>0 && (origAxleList.get(0) != null && axleList.get(0) != null)) {

                        TPMSTire tempTire = (origAxleList.get(0) != null && origAxleList.get(0).get(0) != null) ? origAxleList.get(0).get(0) : null;

                        String newTempSensorId = (tempTire!=null) ? tempTire.getSensorID() : null;

                        if (newTempSensorId !=null && newTempSensorId.length()>0) {
                            // bClear set to true marks the spare CHANGED_EMPTY and frees the
                            // sensor.
                            setSensorInternal(axleList.get(0).get(0), newTempSensorId, true, origAxleList, 0);
                        }

                        if (origAxleList.get(0) != null && origAxleList.get(0).get(1) != null) {
                            newTempSensorId = origAxleList.get(0).get(1).getSensorID();
                        } else {
                            newTempSensorId = null;
                        }

                        if (newTempSensorId !=null && newTempSensorId.length()>0) {
                            setSensorInternal(axleList.get(0).get(1), newTempSensorId, true, origAxleList, 0);
                        }
                    }
                }
            }
        }
    }

    public Long getNumAxlesConfigureEbs() {
        return mNumAxlesConfigureEbs;
    }

    public String getSwVersion() {
        return this.swVersion;
    }

    /**
     * The limit comes from the OBU capability table for the OBU type; a missing OBU passes null as
     * the type.
     */
    public int getMaxNumTpmsAxles(tpmsType tpmsType) {
        return OBUHelper.getCapabilities((mObu != null ? mObu.getType() : null)).getMaxNumTpmsAxles(tpmsType);
    }

    /**
     * Example: "p_SensorPositionB1" has axle digit "B", which gives 11 when 11 is below
     * maxAxleNums. Other name lengths, non-hex digits or out-of-range indices give -1.
     */
    public static int parseAxleIndexFromParam(String paramName, int maxAxleNums) {
        // check which axle is contained in the parameter name
        if (paramName!=null && paramName.length()==18) {
            // the axle index is a single hex digit
            try {
                // The leading "0" keeps the parse to a single hex digit when formatted as two
                // characters.
                int axleIndex = Integer.parseInt("0" + paramName.substring(16, 17), 16);

                if (axleIndex >= 0 && axleIndex < maxAxleNums) {
                    return axleIndex;
                }
            } catch (Exception e) {
            }
        }

        return -1;
    }

    /**
     * Inverse of parseAxleIndexFromParam. Example: 10 is formatted as "0A" and gives "A". Indices
     * out of range give "0", the same as index 0.
     */
    public static String getAxleIndexStringFromInt(int axleIndex, int maxAxleNums) {
        if (axleIndex >= 0 && axleIndex < maxAxleNums) { // single hex digit
            String retStr = String.format("%02X", axleIndex);

            return retStr.substring(1, 2);
        }

        return "0";
    }

    /**
     * Builds the position suffix used as key into mTireLimitsMap. Examples: spare tire 1 gives
     * "09"; axle 3 tire 0 gives "21" with single tires and "20" with twin tires.
     */
    public static String getTirePosStringFromIndices(int axleIndex, int tireIndex, Boolean twinTiresAvailable, int maxAxleNums) {
        if (axleIndex == 0) {
            tireIndex = tireIndex + 8;

            // spare positions are "08" and "09":
            return "0" + Integer.toString( tireIndex );

        } else {
            int targetSensorPos;

            // tire positions are shifted between single and twin selection:
            if (twinTiresAvailable == Boolean.TRUE) {
                targetSensorPos = tireIndex;
            } else {
                targetSensorPos = tireIndex + 1;
            }

            String strAxleIdx = getAxleIndexStringFromInt(axleIndex - 1, maxAxleNums);
            return strAxleIdx + Integer.toString( targetSensorPos);
        }
    }


    /**
     * Example: "x, int_airSaveState1 ,int_airSaveSysPress1_bar" gives true, since the split trims
     * the whitespace around commas. Missing any required name or code gives false.
     */
    private boolean isAirSave2Enabled(String signalListAddMod3) {
        String[] signalSplit = signalListAddMod3 != null ? signalListAddMod3.split("\\s*,\\s*") : null;

        // A list shorter than the required set cannot contain it, so it is rejected before
        // searching.
        if (TPMSConfig.requiredSignalNamesAirSave2 == null || signalSplit == null || signalSplit.length < TPMSConfig.requiredSignalNamesAirSave2.length) {
            return false;
        }

        boolean isSetOk = true;
        for (String signalNameReq : TPMSConfig.requiredSignalNamesAirSave2) {
            boolean found = false;

            if (signalNameReq != null && signalNameReq.length() > 0) {
                for (String signalName : signalSplit) {
                    if (signalNameReq.equals(signalName)) {
                        found = true;
                        break;
                    }
                }
            }

            // the list may contain the signal code instead of the signal name
            if (!found) {
                String signalCode = ObuSignalNameHelper.getObuSignalCodeFromSignalName(signalNameReq);
                if (signalCode != null && signalCode.length() > 0) {
                    for (String signalCodeConfVal : signalSplit) {
                        if (signalCode.equals(signalCodeConfVal)) {
                            found = true;
                            break;
                        }
                    }
                }
            }

            // If any of the required signals is not found -> return false, else continue with the next entry
            if (!found) {
                isSetOk = false;
                break;
            }
        }

        if (!isSetOk) {
            return false;
        }

        return true;
    }

    public Boolean getAirSave2Enabled() {
        return this.bAirSave2Enabled;
    }

    public String getSignalListAddMod3() {
        return this.signalListAddMod3;
    }

    public Long getTpmsMode_obuValue() {
        return tpmsMode_obuValue;
    }

    public Long getTpmsMode_curValue() {
        return tpmsMode_curValue;
    }

    public Long getTpmsMode_2request() {
        return tpmsMode_2request;
    }

    /**
     * Used before writing in the tyre change app. Every CHANGED_NEW sensor must be in the
     * original's full reported list; on the spare, the original spare sensor moved to any user
     * position also counts. CHANGED_EMPTY positions must satisfy the rules in the comment below.
     * Returns false when either config or this axle list is missing.
     */
    public boolean areAllChangedSensorsFound(TPMSConfig origOBUTPMSCfg) {
        if (origOBUTPMSCfg != null) {
            ArrayList<ArrayList<TPMSTire>> axleList = getAxleList();

            ArrayList<TPMSSensor> allAvailableSensors = origOBUTPMSCfg.getSensorListFull();

            if (this.axleList != null) {
                ArrayList<ArrayList<TPMSTire>> origAxleList = origOBUTPMSCfg.getAxleList();
                ArrayList<TPMSTire> listOriginalSpareAxle = (origAxleList != null && origAxleList.size() > 0) ? origAxleList.get(0) : null;

                for (int axleCounter = 0; axleCounter < axleList.size(); axleCounter++) {
                    ArrayList<TPMSTire> axle = axleList.get(axleCounter);
                    for (int tireCounter = 0; tireCounter < axle.size(); tireCounter++) {
                        TPMSTire tire = axle.get(tireCounter);

                        if (tire.getTireState() == TPMSTire.tpmsTireState.CHANGED_NEW) {
                            if (tire.getSensor() != null) {
                                // A spare position passes when its original sensor now sits on any
                                // user tire, which covers moving the spare sensor to a real axle.
                                if (isSensorFoundInFullSensorsList(allAvailableSensors, tire.getSensor().getSensorID()) ||
                                        // on the spare axle the original sensor may be used on another tire
                                        (axleCounter == 0 && isOldTireIdSetOnAnyUserAxle(axleList, (listOriginalSpareAxle != null && listOriginalSpareAxle.size() > tireCounter ? listOriginalSpareAxle.get(tireCounter).getSensorID() : null)))) {
                                    continue;
                                } else {
                                    return false;
                                }
                            }
                        } else if (tire.getTireState() == TPMSTire.tpmsTireState.CHANGED_EMPTY) {
                            // An emptied spare passes only if its original sensor was moved
                            // elsewhere or it had none. On real axles, emptying passes only beyond
                            // mLimitAxleCount, when that limit is set, or on outer positions
                            // when twin tires are limited to false.
                            if (axleCounter == 0) {
                                if (!(isOldTireIdSetOnAnyUserAxle(axleList, (listOriginalSpareAxle!=null && listOriginalSpareAxle.size() > tireCounter ? listOriginalSpareAxle.get(tireCounter).getSensorID() : null)))) {
                                    return false;
                                }
                            } else if (mLimitAxleCount != null && axleCounter > mLimitAxleCount.intValue()) {
                                // axles beyond the axle count limit are not checked
                                continue;

                            } else if (mLimitTwinTires==Boolean.FALSE && (tireCounter==0 || tireCounter==3)) {
                                // twin wheel disabled thus OK
                                continue;

                            } else {
                                return false;
                            }
                        }
                    }
                }

                return true;
            }
        }

        return false;
    }

    /**
     * Every position that carries a sensor, from the user or from the original, needs a positive
     * pressure. The user value is preferred, with the original as fallback; emptied positions are
     * skipped.
     */
    public boolean isPressureSetForAllSensors(TPMSConfig origOBUCompleteConfig) {
        if (origOBUCompleteConfig != null) {
            ArrayList<ArrayList<TPMSTire>> listAxlesUser = getAxleList();
            ArrayList<ArrayList<TPMSTire>> listAxlesDisp = origOBUCompleteConfig.getAxleList();

            if (this.axleList != null) {
                for (int axleCounter = 0; axleCounter < listAxlesUser.size(); axleCounter++) {
                    ArrayList<TPMSTire> listAxleUser = listAxlesUser.get(axleCounter);
                    ArrayList<TPMSTire> listAxleDisp = null;

                    if (listAxlesDisp != null && axleCounter < listAxlesDisp.size()) {
                        listAxleDisp = listAxlesDisp.get(axleCounter);
                    }

                    for (int tireCounter = 0; tireCounter < listAxleUser.size(); tireCounter++) {
                        TPMSTire tireUser = listAxleUser.get(tireCounter);
                        TPMSTire tireDisp = null;

                        if (listAxleDisp != null) {
                            // Layout mapping: a 4-tire user axle against a 2-tire one maps 1 to 0
                            // and 2 to 1, and the reverse maps 0 to 1 and 1 to 2. Outer user
                            // positions then have no counterpart.
                            if (listAxleDisp.size() == listAxleUser.size()) {
                                tireDisp = listAxleDisp.get(tireCounter);
                            } else if ((listAxleUser.size() == 4) && (listAxleDisp.size() == 2)) {
                                if (tireCounter == 1) {
                                    tireDisp = listAxleDisp.get(0);
                                } else if (tireCounter == 2) {
                                    tireDisp = listAxleDisp.get(1);
                                }
                            } else if ((listAxleDisp.size() == 4) && (listAxleUser.size() == 2)) {
                                if (tireCounter == 0) {
                                    tireDisp = listAxleDisp.get(1);
                                } else if (tireCounter == 1) {
                                    tireDisp = listAxleDisp.get(2);
                                }
                            }
                        }

                        if (tireUser != null || tireDisp != null) {
                            if (tireUser != null) {
                                if (tireUser.getTireState() == TPMSTire.tpmsTireState.CHANGED_EMPTY) {
                                    continue;
                                }
                                // no sensor set on this position?
                                if ((tireUser.getSensorID() == null || tireUser.getSensorID().length() <= 0) && (tireDisp==null || tireDisp.getSensorID()==null || tireDisp.getSensorID().length()<=0)) {
                                    continue;
                                }

                                if (tireUser.getNominalPressure()!=null && isValidSetPressure(tireUser.getNominalPressure())==false) {
                                    return false;
                                } else if (tireUser.getNominalPressure()==null && isValidSetPressure((tireDisp!=null ? tireDisp.getNominalPressure() : null))==false) {
                                    return false;
                                }
                            }
                        }
                    }
                }

                return true;
            }
        }

        return false;
    }

    /**
     * Zero and negative values count as unset.
     */
    public static boolean isValidSetPressure(Integer tempPressValue) {
        return (tempPressValue!=null && tempPressValue.intValue()>0);
    }

    /**
     * A null or empty ID returns true, since there is no sensor that would have to be found
     * elsewhere.
     */
    private boolean isOldTireIdSetOnAnyUserAxle(ArrayList<ArrayList<TPMSTire>> listAxles, String initialSensor) {
        if (initialSensor == null || initialSensor.isEmpty())
            return true;

        if (listAxles == null)
            return false;

        for (ArrayList<TPMSTire> axle : listAxles) {
            for (TPMSTire tire : axle) {
                String strSensorId = tire.getSensorID();
                if (initialSensor.equals(strSensorId))
                    return true;
            }
        }

        return false;
    }

    /**
     * Only the tyre change app blocks writing, and only when a changed sensor cannot be matched;
     * every other app may write.
     */
    @Override
    public boolean canWriteConfig(GWProConfigCategoryBase origOBUTPMSConfigCategory) {
        if (GWProConfig.getServiceAppType() == GWProConfig.ServiceAppType.TYRE_CHANGE) {
            return areAllChangedSensorsFound((TPMSConfig) origOBUTPMSConfigCategory);
        }

        return true;
    }

    /**
     * Null or empty IDs are never found.
     */
    public static boolean isSensorFoundInFullSensorsList(ArrayList<TPMSSensor> listToSearch, String searchedID) {
        if (listToSearch != null && searchedID != null && !searchedID.isEmpty()) {
            for (TPMSSensor sensor : listToSearch) {
                if (sensor!=null && searchedID.equals(sensor.getSensorID())) {
                    return true;
                }
            }
        }

        return false;
    }

    // START Limits ///////////////////////////////////////////////////////////////////////////
    private Integer mLimitAxleCount;
    /**
     * Null means no limit; otherwise isTwinTiresAllowed accepts only this exact value.
     */
    private Boolean mLimitTwinTires;
    /**
     * Null means no limit. isTpmsRequiredByLimits also treats a non-empty list without NONE as
     * TPMS being mandatory.
     */
    private ArrayList<tpmsType> mLimitTpmsTypes; // the TPMS type configurations which are allowed as param limits

    /**
     * Rebuilds all limits from param limit rules. p_TpmsMode rules allow sensor-based types; EBS
     * function rules allow EBS types; tyre config or nominal pressure rules give per-position
     * pressure limits; p_SensorPosition rules equal to "0" mark forbidden positions, which give
     * the axle and twin limits. Limits absent from the rules become null, meaning no limit.
     */
    public void updateParamLimits(ArrayList<ParamLimit> paramLimits, TPMSConfig origConfigCoordinator) {
        ArrayList<tpmsType> newLimitTpmsTypes = new ArrayList<>();
        ArrayList<ebsDataTransType> newLimitEbsDtTypes = new ArrayList<>();

        Integer newLimitAxleCount = null;
        Boolean newLimitTwinTires = null;

        int maxAxleCount = getMaxNumTpmsAxles(tpmsType.IDEM_TPMS);

        String ebsExtendedFunctionActivationParam = null;
        if (getObuType() == OBU.OBUType.GW_BASIC) {
            ebsExtendedFunctionActivationParam = "p_EbsExtFuncActiv";
        } else if (getObuType() == OBU.OBUType.GW_PRO) {
            ebsExtendedFunctionActivationParam = "p_EbsExtendedFunctionActivation";
        }

        String paramName_tyreConf = null;
        if (getObuType() == OBU.OBUType.GW_BASIC) {
            paramName_tyreConf = "p_TyreConf";
        } else if (getObuType() == OBU.OBUType.GW_PRO) {
            paramName_tyreConf = "p_NominalPressure";
        }

        HashMap<String, TpmsTireLimits> newTireLimitsMap = null;

        if (paramLimits != null && paramLimits.size() > 0) {
            int tempMaxNumTireAxlesEnabled = -1;
            int tempMinNumTireAxleTwinNotAllowed = -1;

            boolean bFoundTPMSMode = false;

            for (ParamLimit paramLimit : paramLimits) {
                if ("p_TpmsMode".equals(paramLimit.getParamName())) {
                    // Mode values 0, 1 and 2 map to IDEM_TPMS, LID and LID_OR_IDEM_TPMS, following
                    // getTpmsTypeFromTpmsMode.
                    if (ParamLimitCheckHelper.isParamLongValueAllowed(0, paramLimit.getRules())) {
                        newLimitTpmsTypes.add(tpmsType.IDEM_TPMS);
                    }
                    if (ParamLimitCheckHelper.isParamLongValueAllowed(1, paramLimit.getRules())) {
                        newLimitTpmsTypes.add(tpmsType.LID);
                    }
                    if (ParamLimitCheckHelper.isParamLongValueAllowed(2, paramLimit.getRules())) {
                        newLimitTpmsTypes.add(tpmsType.LID_OR_IDEM_TPMS);
                    }

                    bFoundTPMSMode = true;

                } else if ((ebsExtendedFunctionActivationParam != null) && ebsExtendedFunctionActivationParam.equals(paramLimit.getParamName())) {
                    if (ParamLimitCheckHelper.isParamLongValueAllowed(0, paramLimit.getRules())) {
                        newLimitEbsDtTypes.add(ebsDataTransType.NONE);
                        newLimitEbsDtTypes.add(ebsDataTransType.AIRSAVE_2);


                        // The result depends on order: NONE and R141 are added as TPMS types only
                        // when no p_TpmsMode rule came earlier in the list.
                        if (!bFoundTPMSMode) {
                            newLimitTpmsTypes.add(tpmsType.NONE);
                            newLimitTpmsTypes.add(tpmsType.EBS_PROVIDED_R141);
                        }
                    }
                    // 16777216 is 0x01000000, the value with code 1 in the highest byte, which
                    // setConfigFromOBU reads as UN_ECE_R141.
                    if (ParamLimitCheckHelper.isParamLongValueAllowed(16777216, paramLimit.getRules())) {
                        newLimitEbsDtTypes.add(ebsDataTransType.UN_ECE_R141);
                    }

                } else if ((paramName_tyreConf != null) && paramLimit.getParamName() != null && paramLimit.getParamName().startsWith(paramName_tyreConf)) {
                    // The suffix after the base name is the position key, for example "21" from
                    // p_NominalPressure21. Rules for the same key are merged into one entry.
                    String sensorPosShort = paramLimit.getParamName().substring(paramName_tyreConf.length());

                    TpmsTireLimits newPressureLimits = TpmsTireLimits.buildFromRules(sensorPosShort, paramLimit.getRules());
                    if (newPressureLimits != null) {
                        if (newTireLimitsMap == null) {
                            newTireLimitsMap = new HashMap<String, TpmsTireLimits>();
                        }

                        if (newTireLimitsMap.containsKey(sensorPosShort)) {
                            newTireLimitsMap.get(sensorPosShort).updateTargetPressureLimit(newPressureLimits.getMinTargetPressure(), newPressureLimits.getMaxTargetPressure());
                        } else {
                            newTireLimitsMap.put(sensorPosShort, newPressureLimits);
                        }
                    }

                } else if (paramLimit.getParamName() != null && paramLimit.getParamName().startsWith("p_SensorPosition")) {
                    String sensorPosShort = paramLimit.getParamName().substring(16);

                    int tempAxleIdx =  parseAxleIndexFromParam(paramLimit.getParamName(), maxAxleCount); // is -1 if not inside range
                    if (tempAxleIdx >= 0) {

                        String strAllowedSensorParamValue = paramLimit.getRules();

                        int numericTireId = getTireIdxFromNumericId(sensorPosShort);
                        boolean bIsTwinTire = ( (numericTireId == 0) || (numericTireId == 3) ) ? true : false;

                        // A rule of "0" forbids a sensor there. The lowest axle with a forbidden
                        // outer position 0 or 3 bounds twin tires, and the lowest axle with any
                        // other forbidden position becomes the axle limit. Example: "0" rules on
                        // p_SensorPosition21 and p_SensorPosition31 give an axle limit of 2.
                        if ("0".equals(strAllowedSensorParamValue)) {
                            if (bIsTwinTire && (tempMinNumTireAxleTwinNotAllowed <0 || tempAxleIdx<tempMinNumTireAxleTwinNotAllowed)) {
                                tempMinNumTireAxleTwinNotAllowed = tempAxleIdx;
                            } else if (!bIsTwinTire && (tempMaxNumTireAxlesEnabled <0 || (tempAxleIdx-1)<tempMaxNumTireAxlesEnabled)) {
                                tempMaxNumTireAxlesEnabled = tempAxleIdx;
                            }

                            // Sensor ID limits are kept only for forbidden positions, which makes
                            // isSensorIdAllowed reject any assignment there.
                            TpmsTireLimits newSensorIdLimits = TpmsTireLimits.buildFromRulesForSensorPosition(sensorPosShort, strAllowedSensorParamValue);
                            if (newSensorIdLimits != null) {
                                if (newTireLimitsMap == null) {
                                    newTireLimitsMap = new HashMap<String, TpmsTireLimits>();
                                }

                                if (newTireLimitsMap.containsKey(sensorPosShort)) {
                                    newTireLimitsMap.get(sensorPosShort).updateSensorIdLimit(newSensorIdLimits.getSensorIdLimit());
                                } else {
                                    newTireLimitsMap.put(sensorPosShort, newSensorIdLimits);
                                }
                            }
                        }
                    }
                }
            }

            // Both limits need a forbidden non-twin position. The twin limit is true only when the
            // lowest forbidden twin axle lies at or beyond the axle limit. Example: axle limit 2
            // with twin tires forbidden from axle 2 gives true.
            if (tempMaxNumTireAxlesEnabled >= 0) {
                newLimitAxleCount = tempMaxNumTireAxlesEnabled;
                newLimitTwinTires = tempMinNumTireAxleTwinNotAllowed >= 0 && tempMinNumTireAxleTwinNotAllowed >= tempMaxNumTireAxlesEnabled;
            }
        }

        mLimitTwinTires = (newLimitTwinTires == null ? null : newLimitTwinTires);
        mLimitAxleCount = (newLimitAxleCount == null ? null : newLimitAxleCount);
        mLimitTpmsTypes = (newLimitTpmsTypes.size() > 0 ? newLimitTpmsTypes : null);
        mLimitEbsDtTypes = (newLimitEbsDtTypes.size() > 0 ? newLimitEbsDtTypes : null);
        mTireLimitsMap = newTireLimitsMap;

        // Limits are reattached before enforcement, since the sensor ID and pressure checks read
        // each tire's limits.
        applyTireLimitsMapToAxleList(); // after that the tires become updated
        // Enforcement is skipped when this config is its own coordinator, so the OBU state itself
        // is not pruned by its limits.
        if (origConfigCoordinator != this) {
            enforceLimits(origConfigCoordinator);
        }
    }

    /**
     * Takes over ref's limit lists and map by reference, not as copies.
     */
    public void initParamLimitsFromObu(TPMSConfig ref) {
        if (ref != null) {
            mLimitTwinTires = ref.getLimitTwinTires();
            mLimitAxleCount = ref.getLimitAxleCount();
            mLimitTpmsTypes = ref.getLimitTpmsTypes();
            mLimitEbsDtTypes = ref.getLimitEbsDtTypes();
            mTireLimitsMap = ref.getTireLimitsMap();
            applyTireLimitsMapToAxleList();

            if (ref != this) {
                enforceLimits(ref);
            }
        }
    }

    public ArrayList<tpmsType> getLimitTpmsTypes() {
        return mLimitTpmsTypes;
    }

    /**
     * Order: type, EBS type, target pressures, then sensor IDs. Each step nulls or clears values
     * that break the current limits instead of reporting them.
     */
    private void enforceLimits(TPMSConfig origConfigCoordinator) {
        enforceTypeLimit();
        enforceEbsDtTypeLimit();
        enforceTargetPressureLimits();
        enforceSensorIdLimits(origConfigCoordinator);
    }

    /**
     * A pressure outside the position's limits becomes null.
     */
    private void enforceTargetPressureLimits() {
        if (axleList!=null && mTireLimitsMap!=null) {
            for (int axleIndex = 0; axleIndex<axleList.size(); axleIndex++) {
                ArrayList<TPMSTire> axle = axleList.get(axleIndex);
                for (int wheelIndex = 0; wheelIndex<axle.size(); wheelIndex++) {
                    TPMSTire tire = axle.get(wheelIndex);
                    if (tire!=null && tire.getNominalPressure()!=null && !isTargetPressureValueAllowed(tire, tire.getNominalPressure())) {
                        tire.setNominalPressure(null);
                    }
                }
            }
        }
    }

    /**
     * Checks only changed positions. A disallowed emptying has its state and sensor reset to null,
     * and the original's sensor is removed from other user tires. A disallowed assignment is
     * undone with setSensorInternal, which empties the position.
     */
    private void enforceSensorIdLimits(TPMSConfig origConfigCoordinator) {
        if (axleList!=null && mTireLimitsMap!=null) {
            for (int axleIndex = 0; axleIndex<axleList.size(); axleIndex++) {
                ArrayList<TPMSTire> axle = axleList.get(axleIndex);
                for (int wheelIndex = 0; wheelIndex<axle.size(); wheelIndex++) {
                    TPMSTire tire = axle.get(wheelIndex);
                    if (tire!=null && (tire.getTireState() == TPMSTire.tpmsTireState.CHANGED_NEW || tire.getTireState() == TPMSTire.tpmsTireState.CHANGED_EMPTY) && !isSensorIdAllowed(tire, tire.getSensorID())) {
                        if (tire.getTireState() == TPMSTire.tpmsTireState.CHANGED_EMPTY) {
                            tire.setTireState(null);
                            tire.setSensor(null);

                            // additionally clear the sensor of the original config on other tires
                            ArrayList<TPMSTire> origAxle = (origConfigCoordinator != null && origConfigCoordinator.getAxleList() != null && (axleIndex < origConfigCoordinator.getAxleList().size())) ? origConfigCoordinator.getAxleList().get(axleIndex) : null;
                            if (origAxle != null) {
                                TPMSTire matchingOrigTire = ((origAxle.size() > tire.getTirePos())) ? origAxle.get(tire.getTirePos()) : null;
                                if (matchingOrigTire != null && (matchingOrigTire.getSensorID() != null && matchingOrigTire.getSensorID().length() > 0)) {
                                    // The null original list limits the clearing to the user
                                    // model.
                                    clearSensorIdFromOtherTire(null, matchingOrigTire.getSensor().getSensorID(), tire);
                                }
                            }

                        } else {
                            ArrayList<ArrayList<TPMSTire>> origAxleList = origConfigCoordinator != null ? origConfigCoordinator.getAxleList() : null;
                            setSensorInternal(tire, null, true, origAxleList, axleIndex);
                        }
                    }
                }
            }
        }
    }

    /**
     * Attaches the limits of each position key to its tire. The key depends on the twin flag, so
     * this must run again after every layout change.
     */
    private void applyTireLimitsMapToAxleList() {
        if (axleList!=null && mTireLimitsMap!=null) {
            int maxAxleNums = getMaxNumTpmsAxles(tpms_Type);
            for (int axleIndex = 0; axleIndex<axleList.size(); axleIndex++) {
                ArrayList<TPMSTire> axle = axleList.get(axleIndex);
                for (int wheelIndex = 0; wheelIndex<axle.size(); wheelIndex++) {
                    TPMSTire tire = axle.get(wheelIndex);
                    if (tire!=null) {
                        String tirePos = getTirePosStringFromIndices(axleIndex, tire.getTirePos(), twinTiresAvailable, maxAxleNums);
                        tire.setTireLimits(mTireLimitsMap.get(tirePos));
                    }
                }
            }
        }
    }

    /**
     * No limit allows everything. With a limit, an 8-character hex ID is packed into a 32-bit
     * value, for example "1A2B3C4D" gives 439041101; an empty ID counts as 0; other lengths or
     * null are rejected. Non-hex characters make Long.parseLong throw, and the exception
     * propagates to the caller.
     */
    public static boolean isSensorIdAllowed(TPMSTire tire, String sensorID) {
        TpmsTireLimits limits = tire.getTireLimits();
        boolean isAllowed = false;
        if (limits==null || limits.getSensorIdLimit()==null) {
            isAllowed = true;

        } else if (sensorID!=null) {
            long sensorIdValue;

            if (sensorID.length()==8) {
                sensorIdValue = (    ((Long.parseLong(sensorID.substring(0, 2), 16) & 0xFF)) << 24  ) |
                                (    ((Long.parseLong(sensorID.substring(2, 4), 16) & 0xFF)) << 16  ) |
                                (    ((Long.parseLong(sensorID.substring(4, 6), 16) & 0xFF)) << 8  ) |
                                ((Long.parseLong(sensorID.substring(6, 8), 16) & 0xFF));

            } else if (sensorID.length()==0) {
                sensorIdValue = 0;

            } else {
                return false; // invalid
            }

            isAllowed = ParamLimitCheckHelper.isParamLongValueAllowed(sensorIdValue, limits.getSensorIdLimit());
        }

        return isAllowed;
    }

    /**
     * A null tire or a value that is null or not positive is rejected before the limits are
     * consulted.
     */
    public static boolean isTargetPressureValueAllowed(TPMSTire tire, Integer value) {
        if (value != null && value.intValue()>0 && tire!=null) {
            return isTargetPressureValueAllowed(tire.getTireLimits(), value.intValue());
        }

        return false;
    }

    /**
     * Without limits any positive value passes. Both bounds are inclusive and each is optional;
     * example: min 6 and max 10 accept 6 and 10 and reject 11.
     */
    public static boolean isTargetPressureValueAllowed(TpmsTireLimits tireLimits, Integer value) {
        boolean isAllowed = false;
        if (value != null && value.intValue()>0) {
            if (tireLimits == null) {
                isAllowed = true;

            } else {
                isAllowed = ( (tireLimits.getMinTargetPressure()==null || (value.longValue() >= tireLimits.getMinTargetPressure().intValue())) &&
                        (tireLimits.getMaxTargetPressure()==null || (value.longValue() <= tireLimits.getMaxTargetPressure().intValue())) );
            }
        }

        return isAllowed;
    }

    private void enforceTypeLimit() {
        // A disallowed type becomes null, which later checks treat as not chosen, rather than
        // being replaced by an allowed one.
        if (mLimitTpmsTypes != null && tpms_Type != null) {
            if (!isTpmsTypeAllowed(tpms_Type, mLimitTpmsTypes)) {
                tpms_Type = null;
            }
        }
    }

    /**
     * A null list means no limit, and every type passes.
     */
    public static boolean isTpmsTypeAllowed(tpmsType inputType, ArrayList<tpmsType> allowedLimitLists) {
        if (allowedLimitLists != null) {
            for (tpmsType enumVal : allowedLimitLists) {
                if (enumVal == inputType) {
                    return true;
                }
            }
        } else { // no limit:
            return true;
        }

        return false;
    }

    public ArrayList<ebsDataTransType> getLimitEbsDtTypes() {
        return mLimitEbsDtTypes;
    }

    private void enforceEbsDtTypeLimit() {
        // A disallowed EBS type becomes null, like the TPMS type above.
        if (mLimitEbsDtTypes != null && ebs_data_transmission != null) {
            if (!isEbsDtTypeAllowed(ebs_data_transmission, mLimitEbsDtTypes)) {
                ebs_data_transmission = null;
            }
        }
    }

    public static boolean isEbsDtTypeAllowed(ebsDataTransType inputType, ArrayList<ebsDataTransType> allowedLimitLists) {
        if (allowedLimitLists != null) {
            for (ebsDataTransType enumVal : allowedLimitLists) {
                if (enumVal == inputType) {
                    return true;
                }
            }
        } else { // no limit:
            return true;
        }

        return false;
    }

    public Integer getLimitAxleCount() {
        return mLimitAxleCount;
    }

    public Boolean getLimitTwinTires() {
        return mLimitTwinTires;
    }

    /**
     * The limit is an exact required count, not a maximum. Example: limit 3 rejects 2.
     */
    public static boolean isNumAxlesAllowed(int num, Integer limit) {
        if (limit != null) {
            return num == limit.intValue();
        }

        return true;
    }

    /**
     * With a limit set, only the required value passes.
     */
    public static boolean isTwinTiresAllowed(boolean bTwin, Boolean allowedLimit) {
        if (allowedLimit != null) {
            return bTwin == allowedLimit.booleanValue();
        }

        return true;
    }

    public HashMap<String, TpmsTireLimits> getTireLimitsMap() {
        return mTireLimitsMap;
    }
    // END Limits ///////////////////////////////////////////////////////////////////////////

    public boolean isR141swinTPMSConfigComplete(TPMSConfig origOBUConfig) {
        // The general limits are checked before the per-tire values.
        if (!isR141swinTPMSGeneralParamsValid(origOBUConfig)) {
            return false;
        }

        if (!isR141SwinTireParamsComplete(origOBUConfig)) {
            return false;
        }

        return true;
    }

    public boolean isR141SwinTireParamsComplete(TPMSConfig origOBUConfig) {
        // The original's axles drive the loop; this config's list is used only when the original
        // has none.
        ArrayList<ArrayList<TPMSTire>> origAxleList = origOBUConfig != null ? origOBUConfig.getAxleList() : null;
        // The given config's axles are preferred. This config's own list may be null or shorter.
        ArrayList<ArrayList<TPMSTire>> listAxles = origAxleList != null ? origAxleList : this.axleList;

        if (listAxles != null) {

            for (int axleCounter = 0; axleCounter < listAxles.size(); axleCounter++) {

                ArrayList<TPMSTire> listAxleOrig = (origAxleList != null && origAxleList.size() > axleCounter) ? origAxleList.get(axleCounter) : null;
                ArrayList<TPMSTire> listAxleUser = (this.axleList != null && this.axleList.size() > axleCounter) ? this.axleList.get(axleCounter) : null;
                int numAxlesPos = 0;
                if (listAxleOrig != null) {
                    numAxlesPos = listAxleOrig.size();
                } else {
                    if (listAxleUser != null) {
                        numAxlesPos = listAxleUser.size();
                    }
                }

                // The loop follows the original axle's layout, or this config's when the original
                // axle is missing.
                for (int tireCounter = 0; tireCounter < numAxlesPos; tireCounter++) {

                    TPMSTire tireOrig = listAxleOrig != null ? listAxleOrig.get(tireCounter) : null;
                    TPMSTire tireUser = null;
                    if (listAxleUser != null && listAxleUser.size() == numAxlesPos) {
                        tireUser = listAxleUser.get(tireCounter);
                    } else if (listAxleUser != null && (listAxleUser.size() == 4) && (numAxlesPos == 2)) {
                        tireUser = listAxleUser.get(tireCounter + 1);
                    } else if (listAxleUser != null && (listAxleUser.size() == 2) && (numAxlesPos == 4)) {
                        if (tireCounter > 0 && tireCounter < 3) {
                            tireUser = listAxleUser.get(tireCounter - 1);
                        }
                    }

                    // Priority given to value in the OBU original settings
                    if (!isTargetPressureValueAllowed(tireOrig, (tireOrig!=null && tireOrig.getNominalPressure()!=null ? tireOrig.getNominalPressure() : (tireUser!=null ? tireUser.getNominalPressure() : null)))) {
                        return false;
                    }

                    String strSensorId = "";
                    // An emptied original position counts as an empty ID. Otherwise a CHANGED_NEW
                    // original ID is taken, or else the user's ID.
                    if (tireOrig==null || tireOrig.getTireState()!=TPMSTire.tpmsTireState.CHANGED_EMPTY) {
                        if (tireOrig != null && tireOrig.getTireState() == TPMSTire.tpmsTireState.CHANGED_NEW) {
                            strSensorId = tireOrig.getSensorID();

                        } else if (tireUser!=null) {
                            strSensorId = tireUser.getSensorID();
                        }
                    }

                    if (tireOrig==null || !isSensorIdAllowed(tireOrig, strSensorId)) {
                        return false;
                    }

                    // Real axles need a sensor ID; the spare entry may stay empty.
                    if (axleCounter>0 && strSensorId.isEmpty()) {
                        return false;
                    }
                }
            }
        }

        return true;
    }

    /**
     * Checks activation, type, EBS type, axle count and twin flag against the limits. Own limits
     * are used, or the original's when all four own limits are null. Values come from the original
     * config first, then from this config.
     */
    public boolean isR141swinTPMSGeneralParamsValid(TPMSConfig origOBUConfig) {
        boolean isOk = true;

        // use the own limits, or the limits of the given config if none are set
        Integer limitAxleCount = mLimitAxleCount;
        Boolean limitTwinTires = mLimitTwinTires;
        ArrayList<tpmsType> limitTpmsTypes = mLimitTpmsTypes;
        ArrayList<ebsDataTransType> limitEbsDtTypes = mLimitEbsDtTypes;

        if (limitAxleCount==null && limitTwinTires==null && limitTpmsTypes==null && limitEbsDtTypes==null) {
            if (origOBUConfig!=null) {
                limitTpmsTypes = origOBUConfig.getLimitTpmsTypes();
                limitEbsDtTypes = origOBUConfig.getLimitEbsDtTypes();
                limitAxleCount = origOBUConfig.getLimitAxleCount();
                limitTwinTires = origOBUConfig.getLimitTwinTires();
            }
        }


        // The original's activation flag wins unless it is null.
        Boolean tpmsIsActivated = (origOBUConfig!=null && origOBUConfig.isActivated!=null) ? origOBUConfig.isActivated : isActivated;

        if (isTpmsRequiredByLimits() && !Boolean.TRUE.equals(tpmsIsActivated)) {
            return false;
        }
        else if (limitTpmsTypes!=null) {
            tpmsType type = (origOBUConfig!=null && origOBUConfig.getType() != null) ? origOBUConfig.getType() : getType();
            if (isTpmsTypeAllowed(type, limitTpmsTypes)==false) {
                return false;
            }
        }

        if (limitEbsDtTypes!=null) {
            ebsDataTransType type = (origOBUConfig!=null && origOBUConfig.getEbsDataTransmissionType() != null) ? origOBUConfig.getEbsDataTransmissionType() : getEbsDataTransmissionType();
            if (isEbsDtTypeAllowed(type, limitEbsDtTypes)==false) {
                return false;
            }
        }

        if (limitAxleCount!=null) {
            int numAxles = 0;

            // An unknown axle count is treated as 0, which fails any positive required count.
            if (origOBUConfig!=null && origOBUConfig.getCntAxles()!=null) {
                numAxles = origOBUConfig.getCntAxles();
            } else if (getCntAxles()!=null) {
                numAxles = getCntAxles();
            }

            if (isNumAxlesAllowed(numAxles, limitAxleCount)==false) {
                return false;
            }
        }

        if (limitTwinTires!=null) {
            boolean twinTires = false;

            if (origOBUConfig!=null && origOBUConfig.areTwinTiresAvailable()!=null) {
                twinTires = origOBUConfig.areTwinTiresAvailable();
            } else if (areTwinTiresAvailable()!=null) {
                twinTires = areTwinTiresAvailable();
            }

            if (isTwinTiresAllowed(twinTires, limitTwinTires)==false) {
                return false;
            }
        }

        return isOk;
    }

    /**
     * TPMS is mandatory when a non-empty type limit exists and NONE is not among the allowed
     * types.
     */
    public boolean isTpmsRequiredByLimits() {
        if (mLimitTpmsTypes!=null) {
            boolean tpmsLimitsSet = true;
            // TPMS is not required if NONE is allowed
            for (tpmsType enumVal : mLimitTpmsTypes) {
                if (enumVal == tpmsType.NONE) {
                    tpmsLimitsSet = false;
                    break;
                }
            }

            if (tpmsLimitsSet==true && mLimitTpmsTypes.size() > 0) {
                return true;
            }
        }

        return false;
    }

    @Override
    public boolean requiresSignalUpdates() {
        // Always true: setConfigFromOBU takes sensor lists and the software version from signals.
        return true;
    }
}
