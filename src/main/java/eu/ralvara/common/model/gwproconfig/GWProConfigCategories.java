/*
 * Holds one configuration per feature category of a single OBU (install, CAN2, EBS, in/out,
 * temperature recorder, two RS232 ports, TPMS, truck id) and passes each operation on to whichever
 * categories exist. A category exists only when init finds that both the OBU type's capabilities
 * and the app support it; an unsupported category stays null and every method skips it. Most
 * methods take a second instance (old, modifying or copy source) and pass its matching category to
 * each sub-config. TPMS is the category tied to the others: its parameter limits are recomputed
 * from the install config's limit list, and its EBS data transmission setting reacts to in/out
 * air-save changes.
 */
package eu.ralvara.common.model.gwproconfig;

import eu.ralvara.common.helper.AppCapabilities;
import eu.ralvara.common.helper.IOBUCapabilities;
import eu.ralvara.common.helper.OBUHelper;
import eu.ralvara.common.model.GWProParams;
import eu.ralvara.common.model.GWProSignals;
import eu.ralvara.common.model.OBU;

import java.io.Serializable;
import java.util.ArrayList;

public class GWProConfigCategories implements Serializable {

    /**
     * The OBU whose type decides which categories init creates; it may be null, in which case init
     * asks the capability helper with a null type.
     */
    private final OBU mObu;
    /**
     * Each category field is null when the OBU or the app does not support it, and is public so
     * getCopy and other code can read and replace it directly.
     */
    public InstallConfig installConfig;
    public CAN2Config can2Config;
    public EBSConfig ebsConfig;
    public InOutConfig inOutConfig;
    public TempRecorderConfig tempRecorderConfig;
    public RS232Config rs232_1Config;
    public RS232Config rs232_2Config;
    public TPMSConfig tpmsConfig;
    public TruckIdConfig truckIdConfig;

    /**
     * Field and screen keys. The code compares their toString() with the screenName and key
     * strings passed to clearValues and applyParamChange; for these plain constants toString() is
     * the constant name, such as "GROUP_INSTALL".
     */
    public enum UserInputFields {
        //general for whole obu config
        GROUP_ALL,
        //install config
        GROUP_INSTALL,
        INSTALL_VALUE,
        INSTALL_CLEAR_DATA,
        INSTALL_STATIONARY,
        INSTALL_OBU_EXCHANGE,
        /**
         * applyParamChange recomputes the TPMS parameter limits when the install category accepts
         * this key.
         */
        INSTALL_R141SWIN,
        //ebs
        GROUP_EBS,
        EBS_TYPE,
        EBS_DTCS,
        EBS_EBPMS_MAINTENANCE_DATE,
        EBS_EBPMSTRANS,
        EBS_EBPMSLIGHT,
        EBS_EBPMS_CNT_AXLES,
        EBS_EBPMS_CNT_LIFT_AXLES,
        EBS_EBPMS_MIN_WEIGHT,
        EBS_EBPMS_MAX_WEIGHT,
        EBS_BRAKE_CALCULATION_NUMBER,
        //can2
        GROUP_CAN2,
        CAN2_TYPE,
        //tpms
        GROUP_TPMS,
        TPMS_TYPE,
        TPMS_CNT_AXLES,
        TPMS_TWIN_TIRES,
        TPMS_SENSOR_ID,
        TPMS_SENSOR_EMPTY,
        TPMS_SWITCH_AXLES,
        TPMS_SWITCH_TIRES,
        TPMS_NOM_PRESSURE,
        TPMS_EBSDATATRANS,
        /**
         * When the in/out category accepts this key, applyParamChange also updates TPMS from the
         * new in/out state.
         */
        TPMS_AIRSAVE,
        /**
         * applyParamChange reports this key as handled even when no category accepts it.
         */
        TPMS_STANDALONE,
        TPMS_AIRSAVE2,
        //RS232
        GROUP_RS232,
        GROUP_RS232_1,
        GROUP_RS232_2,
        RS232_1_TYPE,
        RS232_1_PRODUCT,
        RS232_2_TYPE,
        RS232_2_PRODUCT,
        //InOut
        GROUP_INOUT,
        INOUT_FUNCTION,
        INOUT_SENSOR,
        GROUP_TRUCKID,

        WIRELESS_LIST,

        GROUP_TEMP_REC,

        TEMP_REC_SENSOR_ID,

        TEMP_REC_SENSOR_POS,

        GROUP_FINAL
    }

    /**
     * Stores the OBU and creates the supported categories at once, so callers get populated
     * categories without calling init themselves.
     */
    public GWProConfigCategories(OBU obu) {
        mObu = obu;
        init();
    }

    public OBU getObu() {
        return mObu;
    }

    //create the categories supported by both OBU and app
    public void init() {
        // When the helper returns null capabilities, no category is created and every field stays
        // null.
        IOBUCapabilities capabilities = OBUHelper.getCapabilities(mObu != null ? mObu.getType() : null);
        if (capabilities != null) {
            // Each block checks for null first, so a repeated init call only fills in missing
            // categories and keeps existing ones with their values; each new category is
            // initialised with a null first argument and this instance's OBU.
            if (installConfig == null && capabilities.supportsInstallConfig() && AppCapabilities.supportsInstallConfig()) {
                installConfig = new InstallConfig();
                installConfig.init(null, mObu);
            }
            if (can2Config == null && capabilities.supportsCan2Config() && AppCapabilities.supportsCan2Config()) {
                can2Config = new CAN2Config();
                can2Config.init(null, mObu);
            }
            if (ebsConfig == null && capabilities.supportsEbsConfig() && AppCapabilities.supportsEbsConfig()) {
                ebsConfig = new EBSConfig();
                ebsConfig.init(null, mObu);
            }
            if (inOutConfig == null && capabilities.supportsInOutConfig() && AppCapabilities.supportsInOutConfig()) {
                inOutConfig = new InOutConfig();
                inOutConfig.init(null, mObu);
            }
            if (tempRecorderConfig == null && capabilities.supportsTempRecConfig() && AppCapabilities.supportsTempRecConfig()) {
                tempRecorderConfig = new TempRecorderConfig();
                tempRecorderConfig.init(null, mObu);
            }
            if (rs232_1Config == null && capabilities.supportsRs232_1Config() && AppCapabilities.supportsRs232_1Config()) {
                // Both RS232 categories share one class and are told apart by the port number
                // passed to the constructor.
                rs232_1Config = new RS232Config(1);
                rs232_1Config.init(null, mObu);
            }
            if (rs232_2Config == null && capabilities.supportsRs232_2Config() && AppCapabilities.supportsRs232_2Config()) {
                rs232_2Config = new RS232Config(2);
                rs232_2Config.init(null, mObu);
            }
            if (tpmsConfig == null && capabilities.supportsTpmsConfig() && AppCapabilities.supportsTpmsConfig()) {
                tpmsConfig = new TPMSConfig();
                tpmsConfig.init(null, mObu);
            }
            if (truckIdConfig == null && capabilities.supportsTruckIdConfig() && AppCapabilities.supportsTruckIdConfig()) {
                truckIdConfig = new TruckIdConfig();
                truckIdConfig.init(null, mObu);
            }
        }
    }

    /**
     * Clears the user-entered values of the screen named by screenName in every present category.
     * A null or empty name, or GROUP_ALL, also triggers the TPMS limit refresh. modifyingConfig
     * may be null; it supplies the install limits and TPMS config that the refresh is based on.
     */
    public void clearValues(String screenName, GWProConfigCategories modifyingConfig) {
        if (installConfig != null) {
            installConfig.clearValues(screenName);
            // After install values are cleared, the TPMS limits are refreshed. Here newLimits
            // stays null unless modifyingConfig has an install config, and that null is passed
            // through unchanged.
            if (tpmsConfig != null &&
                    (screenName == null || screenName.length() == 0 ||
                            UserInputFields.GROUP_INSTALL.toString().equals(screenName) ||
                            UserInputFields.GROUP_ALL.toString().equals(screenName))) {
                ArrayList<ParamLimit> newLimits = null;
                if (modifyingConfig != null && modifyingConfig.installConfig != null) {
                    newLimits = modifyingConfig.installConfig.getParamLimitsList();
                }
                tpmsConfig.updateParamLimits(newLimits, modifyingConfig == null ? null : modifyingConfig.tpmsConfig);
            }
        }
        if (can2Config != null) {
            can2Config.clearValues(screenName);
        }
        if (ebsConfig != null) {
            ebsConfig.clearValues(screenName);
        }
        if (inOutConfig != null) {
            // This check runs before inOutConfig.clearValues below, so it sees digital input 1 as
            // currently set. If that input is AIRSAVE and TPMS sends EBS data as AIRSAVE, TPMS is
            // switched to NONE.
            if (UserInputFields.GROUP_INOUT.toString().equals(screenName)) {
                InOutConfig.InOutFunction function = inOutConfig.getInOutFunction(InOutConfig.InOutId.DIG_IN_1);
                if (function == InOutConfig.InOutFunction.AIRSAVE) {
                    if (tpmsConfig != null && tpmsConfig.getEbsDataTransmissionType() == TPMSConfig.ebsDataTransType.AIRSAVE) {
                        tpmsConfig.applyParamChange(UserInputFields.TPMS_EBSDATATRANS.toString(), TPMSConfig.ebsDataTransType.NONE.toString(), null);
                    }
                }
            }

            // Runs for every screen name; the AIRSAVE adjustment above applies only to
            // GROUP_INOUT.
            inOutConfig.clearValues(screenName);
        }
        if (tempRecorderConfig != null) {
            tempRecorderConfig.clearValues(screenName);
        }
        if (rs232_1Config != null) {
            rs232_1Config.clearValues(screenName);
        }
        if (rs232_2Config != null) {
            rs232_2Config.clearValues(screenName);
        }
        if (tpmsConfig != null) {
            // TPMS clearing receives the modifying TPMS config, or null when modifyingConfig is
            // null.
            tpmsConfig.clearValues(screenName, modifyingConfig == null ? null : modifyingConfig.tpmsConfig);
            // Unlike the install block above, this refresh falls back to this instance's own
            // install limits when modifyingConfig supplies none. Example: with modifyingConfig
            // null and screen GROUP_TPMS, the limits come from installConfig.getParamLimitsList().
            if (installConfig != null &&
                    (UserInputFields.GROUP_TPMS.toString().equals(screenName) ||
                            UserInputFields.GROUP_ALL.toString().equals(screenName) ||
                            screenName == null || screenName.length() == 0)) {
                ArrayList<ParamLimit> newLimits = null;
                if (modifyingConfig != null && modifyingConfig.installConfig != null) {
                    newLimits = modifyingConfig.installConfig.getParamLimitsList();
                }

                ArrayList<ParamLimit> oldLimits = installConfig.getParamLimitsList();
                tpmsConfig.updateParamLimits(newLimits == null ? oldLimits : newLimits, modifyingConfig == null ? null : modifyingConfig.tpmsConfig);
            }
        }
        if (truckIdConfig != null) {
            truckIdConfig.clearValues(screenName);
        }
    }

    /**
     * Returns false at the first present category, in field order, that reports itself incomplete
     * against oldConfig's matching category. Absent categories are skipped, so an instance with no
     * categories counts as complete. oldConfig must be non-null because its fields are read
     * without a check.
     */
    public boolean isConfigComplete(GWProConfigCategories oldConfig) {
        if (installConfig != null && !installConfig.isConfigComplete(oldConfig.installConfig)) {
            return false;
        }
        if (can2Config != null && !can2Config.isConfigComplete(oldConfig.can2Config)) {
            return false;
        }
        if (ebsConfig != null && !ebsConfig.isConfigComplete(oldConfig.ebsConfig)) {
            return false;
        }
        if (inOutConfig != null && !inOutConfig.isConfigComplete(oldConfig.inOutConfig)) {
            return false;
        }
        if (tempRecorderConfig != null && !tempRecorderConfig.isConfigComplete(oldConfig.tempRecorderConfig)) {
            return false;
        }
        if (rs232_1Config != null && !rs232_1Config.isConfigComplete(oldConfig.rs232_1Config)) {
            return false;
        }
        if (rs232_2Config != null && !rs232_2Config.isConfigComplete(oldConfig.rs232_2Config)) {
            return false;
        }
        if (tpmsConfig != null && !tpmsConfig.isConfigComplete(oldConfig.tpmsConfig)) {
            return false;
        }
        if (truckIdConfig != null && !truckIdConfig.isConfigComplete(oldConfig.truckIdConfig)) {
            return false;
        }

        return true;
    }

    /**
     * Returns true as soon as any present category differs from its counterpart in oldConfig, and
     * the later categories are not asked. oldConfig must be non-null.
     */
    public boolean isChangeDetected(GWProConfigCategories oldConfig) {
        if (installConfig != null && installConfig.isChangeDetected(oldConfig.installConfig)) {
            return true;
        }
        if (can2Config != null && can2Config.isChangeDetected(oldConfig.can2Config)) {
            return true;
        }
        if (ebsConfig != null && ebsConfig.isChangeDetected(oldConfig.ebsConfig)) {
            return true;
        }
        if (inOutConfig != null && inOutConfig.isChangeDetected(oldConfig.inOutConfig)) {
            return true;
        }
        if (tempRecorderConfig != null && tempRecorderConfig.isChangeDetected(oldConfig.tempRecorderConfig)) {
            return true;
        }
        if (rs232_1Config != null && rs232_1Config.isChangeDetected(oldConfig.rs232_1Config)) {
            return true;
        }
        if (rs232_2Config != null && rs232_2Config.isChangeDetected(oldConfig.rs232_2Config)) {
            return true;
        }
        if (tpmsConfig != null && tpmsConfig.isChangeDetected(oldConfig.tpmsConfig)) {
            return true;
        }
        if (truckIdConfig != null && truckIdConfig.isChangeDetected(oldConfig.truckIdConfig)) {
            return true;
        }

        return false;
    }

    /**
     * Follows the same any-match rule as isChangeDetected. The order differs, which only changes
     * which category methods run before the first true.
     */
    public boolean requiresSignalUpdates(GWProConfigCategories oldConfig) {
        if (inOutConfig != null && inOutConfig.requiresSignalUpdates(oldConfig.inOutConfig)) {
            return true;
        }
        if (tempRecorderConfig != null && tempRecorderConfig.requiresSignalUpdates(oldConfig.tempRecorderConfig)) {
            return true;
        }
        if (tpmsConfig != null && tpmsConfig.requiresSignalUpdates(oldConfig.tpmsConfig)) {
            return true;
        }

        if (installConfig != null && installConfig.requiresSignalUpdates(oldConfig.installConfig)) {
            return true;
        }
        if (can2Config != null && can2Config.requiresSignalUpdates(oldConfig.can2Config)) {
            return true;
        }

        if (ebsConfig != null && ebsConfig.requiresSignalUpdates(oldConfig.ebsConfig)) {
            return true;
        }

        if (rs232_1Config != null && rs232_1Config.requiresSignalUpdates(oldConfig.rs232_1Config)) {
            return true;
        }
        if (rs232_2Config != null && rs232_2Config.requiresSignalUpdates(oldConfig.rs232_2Config)) {
            return true;
        }

        if (truckIdConfig != null && truckIdConfig.requiresSignalUpdates(oldConfig.truckIdConfig)) {
            return true;
        }
        return false;
    }

    /**
     * Every present category must allow writing; the first refusal returns false, and oldConfig
     * must be non-null.
     */
    public boolean canWriteConfigCategories(GWProConfigCategories oldConfig) {
        if (installConfig != null && !installConfig.canWriteConfig(oldConfig.installConfig)) {
            return false;
        }
        if (can2Config != null && !can2Config.canWriteConfig(oldConfig.can2Config)) {
            return false;
        }
        if (ebsConfig != null && !ebsConfig.canWriteConfig(oldConfig.ebsConfig)) {
            return false;
        }
        if (inOutConfig != null && !inOutConfig.canWriteConfig(oldConfig.inOutConfig)) {
            return false;
        }
        if (tempRecorderConfig != null && !tempRecorderConfig.canWriteConfig(oldConfig.tempRecorderConfig)) {
            return false;
        }
        if (rs232_1Config != null && !rs232_1Config.canWriteConfig(oldConfig.rs232_1Config)) {
            return false;
        }
        if (rs232_2Config != null && !rs232_2Config.canWriteConfig(oldConfig.rs232_2Config)) {
            return false;
        }
        if (tpmsConfig != null && !tpmsConfig.canWriteConfig(oldConfig.tpmsConfig)) {
            return false;
        }
        if (truckIdConfig != null && !truckIdConfig.canWriteConfig(oldConfig.truckIdConfig)) {
            return false;
        }

        return true;
    }

    /**
     * The constructor runs init for a new OBU of the same type, then every field is overwritten
     * with a copy of this instance's category or with null. The copy therefore has exactly this
     * instance's categories, even where init would have created others. A null OBU gives an OBU
     * built with a null type.
     */
    public GWProConfigCategories getCopy() {
        GWProConfigCategories copy = new GWProConfigCategories(new OBU(getObu() != null ? getObu().getType() : null));
        copy.installConfig = installConfig != null ? installConfig.getCopy() : null;
        copy.ebsConfig = ebsConfig != null ? ebsConfig.getCopy() : null;
        copy.can2Config = can2Config != null ? can2Config.getCopy() : null;
        copy.tpmsConfig = tpmsConfig != null ? tpmsConfig.getCopy() : null;
        copy.rs232_1Config = rs232_1Config != null ? rs232_1Config.getCopy() : null;
        copy.rs232_2Config = rs232_2Config != null ? rs232_2Config.getCopy() : null;
        copy.inOutConfig = inOutConfig != null ? inOutConfig.getCopy() : null;
        copy.tempRecorderConfig = tempRecorderConfig != null ? tempRecorderConfig.getCopy() : null;
        copy.truckIdConfig = truckIdConfig != null ? truckIdConfig.getCopy() : null;

        return copy;
    }

    /**
     * Offers the key and value to the categories in a fixed order (EBS, TPMS, CAN2, in/out,
     * temperature recorder, RS232 1 and 2, install, truck id) and stops at the first that accepts.
     * If two categories would accept the same key, only the earlier one changes. Returns false
     * only when none accepts and the key is not in the multiple-category set.
     */
    public boolean applyParamChange(String key, String value, GWProConfigCategories modifyingConfig) {
        if (ebsConfig != null && ebsConfig.applyParamChange(key, value)) {
            return true;
        } else if (tpmsConfig != null && tpmsConfig.applyParamChange(key, value, modifyingConfig == null ? null : modifyingConfig.tpmsConfig)) {
            return true;
        } else if (can2Config != null && can2Config.applyParamChange(key, value)) {
            return true;
        } else if (inOutConfig != null && inOutConfig.applyParamChange(key, value)) {
            // The in/out category accepted the air-save key, so TPMS is updated from the in/out
            // state, using the modifying in/out and TPMS configs when they are given.
            if (tpmsConfig != null && UserInputFields.TPMS_AIRSAVE.toString().equals(key)) {
                tpmsConfig.updateOnAirSaveChanged(inOutConfig, modifyingConfig == null ? null : modifyingConfig.inOutConfig, modifyingConfig == null ? null : modifyingConfig.tpmsConfig);
            }
            return true;
        } else if (tempRecorderConfig != null && tempRecorderConfig.applyParamChange(key, value, modifyingConfig == null ? null : modifyingConfig.tempRecorderConfig)) {
            return true;
        } else if (rs232_1Config != null && rs232_1Config.applyParamChange(key, value)) {
            return true;
        } else if (rs232_2Config != null && rs232_2Config.applyParamChange(key, value)) {
            return true;
        } else if (installConfig != null && installConfig.applyParamChange(key, value, modifyingConfig == null ? null : modifyingConfig.installConfig)) {
            //on R141 switch input change, the tpms param limits must be updated
            if (tpmsConfig != null && UserInputFields.INSTALL_R141SWIN.toString().equals(key)) {
                // Limits from modifyingConfig's install config take precedence; otherwise the
                // limits of this instance's just-changed install config are used.
                ArrayList<ParamLimit> newLimits = null;
                if (modifyingConfig != null && modifyingConfig.installConfig != null) {
                    newLimits = modifyingConfig.installConfig.getParamLimitsList();
                }

                ArrayList<ParamLimit> oldLimits = installConfig.getParamLimitsList();
                tpmsConfig.updateParamLimits(newLimits == null ? oldLimits : newLimits, modifyingConfig == null ? null : modifyingConfig.tpmsConfig);
            }
            return true;
        } else if (truckIdConfig != null && truckIdConfig.applyParamChange(key, value)) {
            return true;
        }
        // Fallback for keys that no category accepts but that still count as handled.
        return paramHandledByMultipleCategories(key);
    }

    /**
     * Only TPMS_STANDALONE is recognised; any other key, including null, gives false.
     */
    private boolean paramHandledByMultipleCategories(String key) {
        if (UserInputFields.TPMS_STANDALONE.toString().equals(key)) {
            return true;
        }
        return false;
    }

    /**
     * Indexed variant for per-item values. Only TPMS, temperature recorder, in/out and install are
     * asked, in that order, and the first acceptance ends the search.
     */
    public boolean applyParamChange(String key, String index, String value, GWProConfigCategories modifyingConfig) {
        if (tpmsConfig != null && tpmsConfig.applyParamChange(key, index, value, modifyingConfig == null ? null : modifyingConfig.tpmsConfig)) {
            return true;
        } else if ((tempRecorderConfig != null && tempRecorderConfig.applyParamChange(key, index, value, modifyingConfig == null ? null : modifyingConfig.tempRecorderConfig))) {
            return true;
        } else if ((inOutConfig != null && inOutConfig.applyParamChange(key, index, value))) {
            return true;
        } else if ((installConfig != null && installConfig.applyParamChange(key, index, value))) {
            return true;
        }
        return true;
    }

    /**
     * Applies a parameter template with no signals and fromTemplate true, so setConfigFromSource
     * skips the TPMS limit refresh.
     */
    public void setConfigFromTemplate(GWProParams gwProParams, GWProConfigCategories modifyingConfig) {
        setConfigFromSource(gwProParams, null, true, modifyingConfig);
    }

    /**
     * Same as setConfigFromTemplate but with isFullConfig set to true for every category.
     */
    public void setFullConfigFromTemplate(GWProParams gwProParams, GWProConfigCategories modifyingConfig) {
        setConfigFromSource(gwProParams, null, true, true, modifyingConfig);
    }

    /**
     * Loads values read from the OBU, with signals and no modifying config; on this path the TPMS
     * limits are refreshed from the install config.
     */
    public void setConfigFromOBU(GWProParams params, GWProSignals signals) {
        setConfigFromSource(params, signals, false, null);
    }

    /**
     * Four-argument form that passes isFullConfig as false.
     */
    public void setConfigFromSource(GWProParams gwProParams, GWProSignals gwProSignals, boolean fromTemplate, GWProConfigCategories modifyingConfig) {
        setConfigFromSource(gwProParams, gwProSignals, fromTemplate, false, modifyingConfig);
    }

    //sets the obu configs or template param config; modifyingConfig can be null
    public void setConfigFromSource(GWProParams gwProParams, GWProSignals gwProSignals, boolean fromTemplate, boolean isFullConfig, GWProConfigCategories modifyingConfig) {
        // Only install, EBS and TPMS receive the matching modifying category; the others get only
        // the source and the flags.
        if (installConfig != null) {
            installConfig.setConfigFromOBU(gwProParams, gwProSignals, fromTemplate, modifyingConfig == null ? null : modifyingConfig.installConfig, isFullConfig);
        }
        if (can2Config != null) {
            can2Config.setConfigFromOBU(gwProParams, gwProSignals, fromTemplate, isFullConfig);
        }
        if (ebsConfig != null) {
            ebsConfig.setConfigFromOBU(gwProParams, gwProSignals, fromTemplate, modifyingConfig == null ? null : modifyingConfig.ebsConfig, isFullConfig);
        }
        if (inOutConfig != null) {
            inOutConfig.setConfigFromOBU(gwProParams, gwProSignals, fromTemplate, isFullConfig);
        }
        if (tempRecorderConfig != null) {
            tempRecorderConfig.setConfigFromOBU(gwProParams, gwProSignals, fromTemplate, isFullConfig);
        }
        if (rs232_1Config != null) {
            rs232_1Config.setConfigFromOBU(gwProParams, gwProSignals, fromTemplate, isFullConfig);
        }

        if (rs232_2Config != null) {
            rs232_2Config.setConfigFromOBU(gwProParams, gwProSignals, fromTemplate, isFullConfig);
        }
        if (tpmsConfig != null) {
            tpmsConfig.setConfigFromOBU(gwProParams, gwProSignals, fromTemplate, modifyingConfig == null ? null : modifyingConfig.tpmsConfig, isFullConfig);
            if (!fromTemplate) { //param template must be ignored
                // Limits come from modifyingConfig's install config when present, otherwise from
                // this instance's install config; when both are absent, no update happens. TPMS is
                // passed as its own reference config here.
                ArrayList<ParamLimit> paramLimits = installConfig != null ? installConfig.getParamLimitsList() : null;
                ArrayList<ParamLimit> modifyingParamLimits = modifyingConfig == null || modifyingConfig.installConfig == null ? null : modifyingConfig.installConfig.getParamLimitsList();
                if (modifyingParamLimits != null) {
                    paramLimits = modifyingParamLimits;
                }

                if (paramLimits != null) {
                    tpmsConfig.updateParamLimits(paramLimits, tpmsConfig);
                }
            }
        }
        if (truckIdConfig != null) {
            truckIdConfig.setConfigFromOBU(gwProParams, gwProSignals, fromTemplate, isFullConfig);
        }
    }

    /**
     * Copies values category by category from copySource, which must be non-null. Each present
     * category is given copySource's matching field, which is null when copySource lacks that
     * category.
     */
    public void initConfigFromConfig(GWProConfigCategories copySource) {
        if (installConfig != null) {
            installConfig.initConfigFromConfig(copySource.installConfig);
        }
        if (can2Config != null) {
            can2Config.initConfigFromConfig(copySource.can2Config);
        }
        if (ebsConfig != null) {
            ebsConfig.initConfigFromConfig(copySource.ebsConfig);
        }
        if (inOutConfig != null) {
            inOutConfig.initConfigFromConfig(copySource.inOutConfig);
        }
        if (tempRecorderConfig != null) {
            tempRecorderConfig.initConfigFromConfig(copySource.tempRecorderConfig);
        }
        if (rs232_1Config != null) {
            rs232_1Config.initConfigFromConfig(copySource.rs232_1Config);
        }
        if (rs232_2Config != null) {
            rs232_2Config.initConfigFromConfig(copySource.rs232_2Config);
        }
        if (tpmsConfig != null) {
            tpmsConfig.initConfigFromConfig(copySource.tpmsConfig);
            ArrayList<ParamLimit> paramLimits = installConfig != null ? installConfig.getParamLimitsList() : null;
            // When copySource's install config has a limit list, TPMS takes its limits from
            // copySource's TPMS config. Otherwise this instance's own install limits are applied,
            // and when there are none, the limits are left as they are.
            boolean copySourceHasLimits = copySource.installConfig != null && copySource.installConfig.getParamLimitsList() != null;
            if (copySourceHasLimits) {
                tpmsConfig.initParamLimitsFromObu(copySource.tpmsConfig);
            } else if (paramLimits != null) {
                tpmsConfig.updateParamLimits(paramLimits, copySource.tpmsConfig);
            }
        }
        if (truckIdConfig != null) {
            truckIdConfig.initConfigFromConfig(copySource.truckIdConfig);
        }
    }

    /**
     * Clears values in each present category that shows no change against oldConfig; the question
     * is put to oldConfig's category, not this one. oldConfig must have every category this
     * instance has, because its fields are dereferenced without a null check.
     */
    public void resetSavedUserChanges(GWProConfigCategories oldConfig) {
        // categories without changes compared to oldConfig get their values cleared
        if (installConfig != null && !oldConfig.installConfig.isChangeDetected(installConfig)) {
            installConfig.clearValues(null);
        }
        if (can2Config != null && !oldConfig.can2Config.isChangeDetected(can2Config)) {
            can2Config.clearValues(null);
        }
        if (ebsConfig != null && !oldConfig.ebsConfig.isChangeDetected(ebsConfig)) {
            ebsConfig.clearValues(null);
        }
        if (inOutConfig != null && !oldConfig.inOutConfig.isChangeDetected(inOutConfig)) {
            inOutConfig.clearValues(null);

        }
        if (tempRecorderConfig != null && !oldConfig.tempRecorderConfig.isChangeDetected(tempRecorderConfig)) {
            tempRecorderConfig.clearValues(null);
        }
        if (rs232_1Config != null && !oldConfig.rs232_1Config.isChangeDetected(rs232_1Config)) {
            rs232_1Config.clearValues(null);
        }
        if (rs232_2Config != null && !oldConfig.rs232_2Config.isChangeDetected(rs232_2Config)) {
            rs232_2Config.clearValues(null);
        }
        if (tpmsConfig != null && !oldConfig.tpmsConfig.isChangeDetected(tpmsConfig)) {
            // TPMS clearing gets oldConfig's TPMS config as its reference.
            tpmsConfig.clearValues(null, oldConfig.tpmsConfig);
        }
        if (truckIdConfig != null && !oldConfig.truckIdConfig.isChangeDetected(truckIdConfig)) {
            truckIdConfig.clearValues(null);
        }
    }
}
