/*
 * Holds this build variant's feature switches, intervals and default lists in static fields, and
 * exposes them through static getters. createFlavorConfig overwrites most fields with the
 * variant's values. Until it runs, the accepted-alarm and custom-message lists are null. Many
 * getters then look up the runtime component named "Config" and let a "CPARAMS" item override the
 * field. A boolean item counts only when it holds exactly 0 or 1. A numeric interval item counts
 * only inside a fixed inclusive range. In every other case, including a missing component, the
 * field value is returned.
 */
package com.solmetor.app.proxy.standalone.appmgr;

import android.os.Build;

import com.torlerel.android.comp.config.ConfigErrorCodes;
import com.torlerel.android.comp.config.IConfig;
import com.torlerel.rt.core.fvdata.FvDataLong;
import com.torlerel.rt.core.fvdata.IFvData;
import com.solmetor.lib.proxy.common.temperatureranges.model.RealmTemperRange;
import com.solmetor.lib_string_res.R;

import eu.ralvara.app.helper.DrivingTimeHelper;

import java.util.ArrayList;

/**
 * Every member is static, so these settings are global process state shared by all callers;
 * nothing here needs an instance.
 */
public class FlavorConfig {

    //customer special settings
    private static boolean mShowDriverDataOnDashboard = true;
    /**
     * The four UI flags from here down start true, but createFlavorConfig sets each of them false,
     * so they read true only before that call.
     */
    private static boolean mShowLogoutButton =               true;
    private static boolean mShowNavDrawerHeader=              true;
    private static boolean mShowSplashscreen =                true;
    /**
     * null means no tour is preselected; returned as is by getDefaultTourSelected, with no config
     * item consulted.
     */
    private static Integer mDefaultTourSelected = null;



    /**
     * The flags from here down start false, and createFlavorConfig assigns them false again; those
     * with a config-backed getter can still be switched on by an item.
     */
    private static boolean mEnableDemoMode = false;
    private static boolean mEnableWifiScan = false;
    private static boolean mEnableTemperatureSurveillance = false;

    private static boolean mEnableIGurt = false;
    private static boolean mEnableEcoAssist = false;
    private static boolean mEnableRemDrvTime = false;
    private static boolean mEnableCoupledAssetFilters=false;
    /**
     * Reads the field only; no config item can change this value.
     */
    public static boolean useCoupledAssetFilters() {
        return mEnableCoupledAssetFilters;
    }
    /**
     * The hardware check comes first, so on such hardware neither the field nor a config item can
     * turn this on; here that check always returns false, so the field and the "p_enable_igurt"
     * item decide.
     */
    public static boolean isIGurtEnabled() {
        if(FlavorConfig.isFleetboardHardware()) return false;
        boolean flag = mEnableIGurt;
        // The component is looked up on every call rather than cached, so a changed config item
        // takes effect on the next call; when it is not registered (null) the field value is
        // returned.
        IConfig config = (IConfig) com.torlerel.rt.core.Runtime.getComponent("Config");
        if (null != config) {
            // The boolean overload maps an item value of 0 to false and 1 to true; any other
            // value, or a non-OK result, keeps the field value.
            flag = getConfigItemValue(config.getConfigItem("CPARAMS", "p_enable_igurt"), flag);
        }
        return flag;
    }


    private static boolean mAdvancedConfigSettingsEnabled = false;

    /**
     * Fixed to false for this variant; there is no field or config item behind it.
     */
    public static boolean isDeviceConfigEnabled() {
        return false;
    }


    /**
     * Fixed to true for this variant; there is no field or config item behind it.
     */
    public static boolean isDrvDataEnabled() {
        return true;
    }



    //Archive all orders on startup
    private static boolean mArchiveAllOrdersOnStart = false;
    /**
     * createFlavorConfig does not touch these archive settings, so their declared values are final
     * for this variant.
     */
    private static boolean archiveOldOrders = false;
    /**
     * 60*60*1 = 3600 seconds, i.e. one hour, returned as is by getmArchiveOldOrdersInterval.
     */
    private static long mArchiveOldOrdersInterval = 60*60*1;//seconds

    private static boolean mEnableAlarms = false;
    private static boolean mEnableAlarmGroups = false;
    private static boolean mAllowDeleteAllAlarms = false;


    private static boolean mShowWorkstate = false;
    private static boolean mShowTemperatureLog = false;
    private static boolean mBleLiveTemperatures = false;
    private static boolean mShowDocuments = false;
    private static boolean mEnableOdometer = false;

    private static boolean mEnable1ClickAckAndDeleteAlarmMsgs = false;
    private static boolean mIsConfigPasswordRequired = true;
    private static boolean mSetConnectionParamsInSettings = false;
    private static boolean mEnableLogin = false;
    private static boolean mEnableLoginAutoCorrect = true;
    private static boolean mEnableAutoLogout = false;
    private static boolean mEnableLoginCaching = false;
    private static boolean mEnableDrivingTimes = false;
    private static boolean mIsDefaultDriverEnabled = false;
    private static boolean  personalizationSettings = false;
    private static boolean mEnableDriverIdFromTruck = false;
    private static boolean mIsNFCLoginEnabled = false;
    private static boolean mEnableMessaging = true;
    private static boolean mEnableNaviFeedback = true;
    private static boolean mEnableLocations = true;
    private static boolean mEnableTccAlarmMgr = false;
    private static boolean mIsMiLockEnabled = false;
    private static boolean mCreateScanCtrlMissingSysNote = false;
    private static boolean mUseSvrNaviReq = false;
    /**
     * Returned as is by getTourRequestFilterType; createFlavorConfig does not change it.
     */
    private static int mTourRequestFilterType = 1;
    /**
     * Ten seconds, returned as is by getQuanotraShutdownDelay.
     */
    private static long mQuanotraShutdownDelay = 10; //sec
    private static boolean mQuanotraShutdownRequiresConfirm = true;
    private static boolean mEnablePoiMgr = false;
    private static boolean mEnableCustomizableDrivingTimes = true;

    private static boolean mEnableSysNotifications = true;

    /**
     * 5*60 = 300 seconds, the fallback for getRequestDrivingTimesInterval; it lies inside the
     * 60..900 range that an overriding item must meet.
     */
    private static int mRequestDrivingTimesInterval = 5*60;
    /**
     * Each of these four is 5*60 = 300 seconds and serves as the fallback when the matching
     * "p_update_interval_*" item is absent or outside 30..3600.
     */
    private static int mRemoteTemperatureUpdateIntSeconds = 5*60;
    private static int mRemoteEBSUpdateIntSeconds = 5*60;
    private static int mRemoteTpmsUpdateIntSeconds = 5*60;
    private static int mRemoteBbvUpdateIntSeconds = 5*60;
    /**
     * No initializer, so it holds Java's default 0 unless assigned elsewhere;
     * getConspicuousAlarmHintInterval returns it unchanged.
     */
    private static int mConspicuousAlarmHintInterval;

    /**
     * null until createFlavorConfig fills it.
     */
    private static ArrayList<Integer> mAcceptedAlarms;
    /**
     * Declared without a value, so it starts null; getDefaultTemperatureRanges hands out the field
     * itself.
     */
    private static ArrayList<RealmTemperRange> mDefaultTemperRanges;
    private static boolean mIsDrivingLicenseCheckActivated = true;
    private static boolean mShowDrivingLicenseCheckDueDateHint = true;  //näherungswarning über demnächst ablaufender Lizenz
    private static boolean mHideLanguageSelection = false;  // language selection in config settings


    private static boolean mEnableTrailers = true;
    private static boolean mShowTrailerSelectActionButton = true;
    private static boolean mEnableTrailerScan = true;
    private static boolean mShowTrailerActionButton = false;
    private static boolean mShowTempMonitorActionButton = false;
    private static boolean mShowAlarmsActionButton = false;
    private static boolean mShowMessagesActionButton = false;

    private static boolean mShowNaviActionButton = false;

    private static boolean mShowTrailerTemperature = true;
    private static boolean mShowTrailerEBS = true;
    private static boolean mShowTrailerTPMS = true;
    private static boolean mIsToursEnabled = true;
    private static boolean mHideNaviSidebar = false;

    private static boolean mDisableDefaultStartOnBoot = false;

    private static boolean mEnableTruckCoupling = false;
    private static boolean mEnableTrailerCoupling = true;
    private static boolean mDisableCouplingCtrl = true;

    /**
     * 0 is both the declared and the createFlavorConfig value; getCustomStatusColor returns it
     * unchanged.
     */
    private static int mCustomStatusColor = 0;
    private static boolean test_OT2ifreetextmirror = false;

    private static boolean mShowCompactTemperaturesByDefault=false;
    private static boolean mZoomedTemperaturesByDefault=false;
    private static boolean mEnableZoomedTemperatureViewToggle=false;

    /**
     * null until createFlavorConfig fills it; once filled it is kept across later calls.
     */
    private static ArrayList<Integer> mCustomMessages;




    private static boolean mNaviSidebarEco = true;
    private static boolean mNaviSidebarTemper = true;
    /**
     * The navi sidebar settings below are not touched by createFlavorConfig and are returned as
     * declared.
     */
    private static int mNaviSidebarRefreshInt = 10; //in seconds
    private static int mNaviSidebarSwitchInt = 0;   //in seconds




    /**
     * Sets this variant's defaults by overwriting most flags. Fields it skips, such as the archive
     * settings, intervals, navi sidebar values and mDefaultTourSelected, keep their declared
     * values. Calling it again resets every flag it touches, even if something changed it in
     * between. Getters backed by config items treat these values only as fallbacks.
     */
    public static void createFlavorConfig(){

        // A fresh list on every call, so repeated calls never add 7 and 8 twice. A caller that
        // kept the previous list keeps that old instance.
        mAcceptedAlarms = new ArrayList<>();
        mAcceptedAlarms.add(7);
        mAcceptedAlarms.add(8);


        //Actionbar related flags
        mShowNaviActionButton = false;

        // These become the fallbacks for the getters driven by "p_tab_temperature", "p_tab_ebs"
        // and "p_tab_tpms".
        mShowTrailerTemperature = false;
        mShowTrailerEBS = false;
        mShowTrailerTPMS = false;

        // isVehicleCouplingEnabled ORs the truck and trailer values, so with both false here only
        // a "p_enable_coupling_*" item set to 1 can enable coupling.
        mEnableTruckCoupling = false;
        mEnableTrailerCoupling = false;
        mDisableCouplingCtrl = true;

        // With mEnableTrailers false, isTrailersEnabled depends on "p_enable_trailers". With
        // mEnableTrailerScan false, isTrailerScanEnabled returns false whatever the items say.
        mEnableTrailers = false;
        mShowTrailerSelectActionButton = false;
        mEnableTrailerScan = false;
        mShowTrailerActionButton = false;
        mShowTempMonitorActionButton = false;

        mShowAlarmsActionButton = false;
        mShowMessagesActionButton = false;

        // Tours start off; a "p_enable_tours" item of 1 turns them on.
        mIsToursEnabled = false;
        mEnableDemoMode = false;
        mDisableDefaultStartOnBoot = false;

        mEnableWifiScan = false;
        mEnableAlarms = false;
        mEnableAlarmGroups = false;
        mAllowDeleteAllAlarms = false;
        mEnableTemperatureSurveillance = false;
        mAdvancedConfigSettingsEnabled = false;
        mEnableEcoAssist = false;
        mEnableRemDrvTime = false;
        mShowWorkstate = false;
        mShowTemperatureLog = false;

        mBleLiveTemperatures = false;
        mEnableCoupledAssetFilters=false;
        mEnableIGurt = false;

        mShowDocuments = false;
        mEnableOdometer = false;
        mEnable1ClickAckAndDeleteAlarmMsgs = false;
        // The config password stays required, and no item overrides isPasswordForConfigRequired.
        mIsConfigPasswordRequired = true;
        mSetConnectionParamsInSettings = false;
        mEnableLogin = false;
        // Declared true but switched off here, so isLoginAutoCorrectEnabled returns false after
        // this call.
        mEnableLoginAutoCorrect = false;
        mEnableAutoLogout = false;
        mEnableLoginCaching = false;
        mEnableDrivingTimes = false;
        mIsDefaultDriverEnabled = false;
        personalizationSettings = false; //personalisierte Driverids
        mEnableDriverIdFromTruck = false;
        mIsNFCLoginEnabled = false;
        // Messaging, navi feedback and locations all start off here; their getters return the
        // "p_enable_msgs", "p_enable_navi_fb" and "p_enable_locations" items when those hold 0 or
        // 1.
        mEnableMessaging = false;
        mEnableNaviFeedback = false;
        mEnableLocations = false;
        mEnableTccAlarmMgr = false;
        // With this false, isMiLockEnabled is false on every device, and hideLanguageSelection
        // then follows mHideLanguageSelection alone.
        mIsMiLockEnabled = false;
        mCreateScanCtrlMissingSysNote = false;
        mUseSvrNaviReq = false;
        mQuanotraShutdownRequiresConfirm = false;
        mEnablePoiMgr = false;
        mEnableCustomizableDrivingTimes = false;

        // System notifications stay on; isSysNotificationsEnabled has no config override.
        mEnableSysNotifications = true;

        // The licence check defaults on; only a "p_enable_drvliccheck" item of 0 turns it off.
        mIsDrivingLicenseCheckActivated = true;
        mShowDrivingLicenseCheckDueDateHint = false;
        mHideLanguageSelection = false;


        // Turns off all four UI flags that were declared true.
        mShowDriverDataOnDashboard = false;
        mShowLogoutButton = false;
        mShowNavDrawerHeader = false;
        mShowSplashscreen = false;



        mCustomStatusColor = 0;
        test_OT2ifreetextmirror = false;

        // The null guard builds the list only on the first call. Unlike mAcceptedAlarms, later
        // calls keep the same instance and its contents.
        if(mCustomMessages==null){
            mCustomMessages = new ArrayList<>();
            // Stores string resource ids, not text, so callers must resolve them through
            // resources.
            mCustomMessages.add(R.string.police_check );
            mCustomMessages.add(R.string.break_start);
            mCustomMessages.add(R.string.break_end);
            mCustomMessages.add(R.string.accident);
            mCustomMessages.add(R.string.customs);
        }

    }//createFlavorConfig




    /**
     * Returns the stored list itself; it is null before createFlavorConfig has run.
     */
    public static ArrayList<Integer> getCustomMessages(){return mCustomMessages;}

    public static int getNaviSidebarRefreshInt() {
        return mNaviSidebarRefreshInt;
    }
    public static int getNaviSidebarSwitchInt() {
        return mNaviSidebarSwitchInt;
    }
    public static boolean getNaviSidebarEcoAssist(){return mNaviSidebarEco;}
    public static boolean getNaviSidebarTemperature(){return mNaviSidebarTemper;}


    /**
     * The field, false after createFlavorConfig, is overridden by "p_tab_temperature" when that
     * item is 0 or 1.
     */
    public static boolean showTrailerTemperature() {
        IConfig config = (IConfig) com.torlerel.rt.core.Runtime.getComponent("Config");
        boolean flag = mShowTrailerTemperature;
        if (null != config) {
            flag = getConfigItemValue(config.getConfigItem("CPARAMS", "p_tab_temperature"), flag);
        }
        return flag;
    }
    public static boolean showTrailerEBS() {
        IConfig config = (IConfig) com.torlerel.rt.core.Runtime.getComponent("Config");
        boolean flag = mShowTrailerEBS;
        if (null != config) {
            flag = getConfigItemValue(config.getConfigItem("CPARAMS", "p_tab_ebs"), flag);
        }
        return flag;
    }
    /**
     * Fixed to false; there is no BBV field or config item behind this tab.
     */
    public static boolean showTrailerBBV() {
        return false;
    }
    public static boolean showTrailerTPMS() {
        IConfig config = (IConfig) com.torlerel.rt.core.Runtime.getComponent("Config");
        boolean flag = mShowTrailerTPMS;
        if (null != config) {
            flag = getConfigItemValue(config.getConfigItem("CPARAMS", "p_tab_tpms"), flag);
        }
        return flag;
    }
    /**
     * The item overrides the field, and the result is then ANDed with isTrailersEnabled. For
     * example, item 1 with "p_enable_trailers" 0 gives false. This performs two config lookups.
     */
    public static boolean showTrailerActionButton() {
        IConfig config = (IConfig) com.torlerel.rt.core.Runtime.getComponent("Config");
        boolean flag = mShowTrailerActionButton;
        if (null != config) {
            flag = getConfigItemValue(config.getConfigItem("CPARAMS", "p_show_trailers_action_button" ), flag);
        }
        return flag && isTrailersEnabled();
    }

    /**
     * Fixed to false; mShowTrailerSelectActionButton is not consulted.
     */
    public static boolean showTrailerSelectActionButton() {
        return false;
    }

    /**
     * Needs the scan flag, plus either enabled trailers or the temp-monitor button, and no
     * matching hardware. The hardware check returns false here, so its negation always passes.
     * After createFlavorConfig, mEnableTrailerScan is false, so this returns false.
     */
    public static boolean isTrailerScanEnabled() {
        return mEnableTrailerScan && (isTrailersEnabled() || mShowTempMonitorActionButton) && !isFleetboardHardware();
    }
    public static boolean showTempMonitorActionButton() {
        return mShowTempMonitorActionButton;
    }

    /**
     * Field fallback, overridden by "p_enable_tours" when that holds 0 or 1.
     */
    public static boolean isToursEnabled() {
        boolean flag = mIsToursEnabled;
        IConfig config = (IConfig) com.torlerel.rt.core.Runtime.getComponent("Config");
        if (null != config) {
            flag = getConfigItemValue(config.getConfigItem("CPARAMS", "p_enable_tours" ), flag);
        }
        return flag;
    }
    public static boolean isDemoModeEnabled() {
        return mEnableDemoMode;
    }

    public static boolean isDefaultStartOnBootDisabled() {
        return mDisableDefaultStartOnBoot;
    }

    public static boolean isWifiScanEnabled() {
        return mEnableWifiScan;
    }
    /**
     * Alarms and alarm groups are switched separately, by "p_enable_alarms" and
     * "p_enable_alarm_groups"; neither getter checks the other.
     */
    public static boolean isAlarmsEnabled() {
        boolean flag = mEnableAlarms;
        IConfig config = (IConfig) com.torlerel.rt.core.Runtime.getComponent("Config");
        if (null != config) {
            flag = getConfigItemValue(config.getConfigItem("CPARAMS", "p_enable_alarms" ), flag);
        }
        return flag;
    }
    public static boolean isAlarmGroupsEnabled() {
        boolean flag = mEnableAlarmGroups;
        IConfig config = (IConfig) com.torlerel.rt.core.Runtime.getComponent("Config");
        if (null != config) {
            flag = getConfigItemValue(config.getConfigItem("CPARAMS", "p_enable_alarm_groups" ), flag);
        }
        return flag;
    }
    public static boolean isTemperatureSurveillanceEnabled() {return mEnableTemperatureSurveillance; }

    /**
     * Widens the int field to long so the range overload can be used. An item is taken only when
     * 30 <= value <= 3600. For example, an item of 10 yields 300 and an item of 600 yields 600.
     * Both the field and the accepted range fit in int, so the cast back is lossless.
     */
    public static int getRemoteTemperatureUpdateIntSeconds() {
        IConfig config = (IConfig) com.torlerel.rt.core.Runtime.getComponent("Config");
        long result_seconds = mRemoteTemperatureUpdateIntSeconds;
        if (null != config) {
            // minimum of 30 seconds, max of 1 hour (3600 seconds)
            result_seconds = getConfigItemValue(config.getConfigItem("CPARAMS", "p_update_interval_temp" ), result_seconds, 30, 3600);
        }
        return (int)result_seconds;
    }
    /**
     * Same range rule as the temperature interval, keyed by "p_update_interval_ebs".
     */
    public static int getRemoteEBSUpdateIntSeconds() {
        IConfig config = (IConfig) com.torlerel.rt.core.Runtime.getComponent("Config");
        long result_seconds = mRemoteEBSUpdateIntSeconds;
        if (null != config) {
            // minimum of 30 seconds, max of 1 hour (3600 seconds)
            result_seconds = getConfigItemValue(config.getConfigItem("CPARAMS", "p_update_interval_ebs" ), result_seconds, 30, 3600);
        }
        return (int)result_seconds;
    }
    /**
     * Same range rule, keyed by "p_update_interval_tpms".
     */
    public static int getRemoteTpmsUpdateIntSeconds() {
        IConfig config = (IConfig) com.torlerel.rt.core.Runtime.getComponent("Config");
        long result_seconds = mRemoteTpmsUpdateIntSeconds;
        if (null != config) {
            // minimum of 30 seconds, max of 1 hour (3600 seconds)
            result_seconds = getConfigItemValue(config.getConfigItem("CPARAMS", "p_update_interval_tpms" ), result_seconds, 30, 3600);
        }
        return (int)result_seconds;
    }
    /**
     * Same range rule, keyed by "p_update_interval_bbv".
     */
    public static int getRemoteBbvUpdateIntSeconds() {
        IConfig config = (IConfig) com.torlerel.rt.core.Runtime.getComponent("Config");
        long result_seconds = mRemoteBbvUpdateIntSeconds;
        if (null != config) {
            // minimum of 30 seconds, max of 1 hour (3600 seconds)
            result_seconds = getConfigItemValue(config.getConfigItem("CPARAMS", "p_update_interval_bbv" ), result_seconds, 30, 3600);
        }
        return (int)result_seconds;
    }
    /**
     * Returns the stored list: [7, 8] after createFlavorConfig, null before it.
     */
    public static ArrayList<Integer> getAcceptedAlarms() {
        return mAcceptedAlarms;
    }
    public static ArrayList<RealmTemperRange> getDefaultTemperatureRanges() {
        return mDefaultTemperRanges;
    }
    public static boolean isSysNotificationsEnabled() {
        return mEnableSysNotifications;
    }
    public static boolean isAdvancedSettingsEnabled() {
        return mAdvancedConfigSettingsEnabled;
    }
    /**
     * The advanced settings password a "p_advanced_settings_pw" item sets; null without one, and
     * the app then keeps its built-in password.
     */
    public static String getAdvancedSettingsPassword() {
        // Reads the item's raw string; unlike the boolean and interval helpers, there is no
        // fallback field, so the absence of an item is reported as null.
        IConfig config = (IConfig) com.torlerel.rt.core.Runtime.getComponent("Config");
        if (null != config) {
            IConfig.ConfigResult result = config.getConfigItem("CPARAMS", "p_advanced_settings_pw");
            // All three checks must pass before getValue is called; a non-OK code or a missing
            // item falls through to null.
            if (result != null && result.mResultCode == ConfigErrorCodes.OK && result.mFvConfigItem != null) {
                return result.mFvConfigItem.getValue();
            }
        }
        return null;
    }
    public static boolean isEcoAssistEnabled() {
        return mEnableEcoAssist;
    }
    public static boolean isRemDrvTimeEnabled() {return mEnableRemDrvTime;}
    public static boolean showWorkstate() {
        return mShowWorkstate;
    }
    /**
     * Field fallback, overridden by "p_enable_trailers". showTrailerActionButton and
     * isTrailerScanEnabled both depend on this result.
     */
    public static boolean isTrailersEnabled() {
        IConfig config = (IConfig) com.torlerel.rt.core.Runtime.getComponent("Config");
        boolean flag = mEnableTrailers;
        if (null != config) {
            flag = getConfigItemValue(config.getConfigItem("CPARAMS", "p_enable_trailers" ), flag);
        }
        return flag;
    }
    public static boolean hideNaviSidebar() {
        return mHideNaviSidebar;
    }
    public static boolean showNaviActionButton() {
        return mShowNaviActionButton;
    }
    public static Integer getDefaultTourSelected() {return mDefaultTourSelected;}
    /**
     * Also drives isBleDataConnectionEnabled, so the "p_enable_templog" item switches both at
     * once.
     */
    public static boolean showTemperatureLog() {
        boolean flag = mShowTemperatureLog;
        IConfig config = (IConfig) com.torlerel.rt.core.Runtime.getComponent("Config");
        if (null != config) {
            flag = getConfigItemValue(config.getConfigItem("CPARAMS", "p_enable_templog" ), flag);
        }
        return flag;
    }


    public static int getTourRequestFilterType(){
        return mTourRequestFilterType;
    }

    public static boolean showAlarmsActionButton() {
        return mShowAlarmsActionButton;
    }

    public static boolean showMessagesActionButton() {
        return mShowMessagesActionButton;
    }

    public static boolean displayDocumentsEnabled() {
        return mShowDocuments;
    }

    public static boolean isOdometerEnabled() {
        return mEnableOdometer;
    }

    public static boolean isEnabled1ClickAckAndDeleteAlarmMsgs() {
        return mEnable1ClickAckAndDeleteAlarmMsgs;
    }

    public static boolean isPasswordForConfigRequired() {
        return mIsConfigPasswordRequired;
    }

    public static boolean setConnectionParamsInSettings() {
        return mSetConnectionParamsInSettings;
    }

    /**
     * Field fallback (true), overridden by "p_enable_drvliccheck".
     */
    public static boolean isDrivingLicenseCheckActivated() {
        boolean flag = mIsDrivingLicenseCheckActivated;
        IConfig config = (IConfig) com.torlerel.rt.core.Runtime.getComponent("Config");
        if (null != config) {
            flag = getConfigItemValue(config.getConfigItem("CPARAMS", "p_enable_drvliccheck" ), flag);
        }
        return flag;
    }


    public static boolean showDrivingLicenseCheckDueDateHint() {
        return mShowDrivingLicenseCheckDueDateHint;
    }

    /**
     * Off here (this app answers lift data requests with "not supported"), overridable by
     * "p_enable_liftdata".
     */
    public static boolean isLiftDataEnabled() {
        // The fallback is a literal false rather than a field, so only a "p_enable_liftdata" item
        // of 1 turns this on.
        boolean flag = false;
        IConfig config = (IConfig) com.torlerel.rt.core.Runtime.getComponent("Config");
        if (null != config) {
            flag = getConfigItemValue(config.getConfigItem("CPARAMS", "p_enable_liftdata" ), flag);
        }
        return flag;
    }

    /**
     * Returns the helper's result directly, which has the same effect as the assign-then-return
     * form used elsewhere.
     */
    public static boolean isMessagingEnabled() {
        IConfig config = (IConfig) com.torlerel.rt.core.Runtime.getComponent("Config");
        boolean default_flag = mEnableMessaging;
        if (null != config) {
            return getConfigItemValue(config.getConfigItem("CPARAMS", "p_enable_msgs" ), default_flag);
        }
        return default_flag;
    }

    public static boolean isNaviFeedbackEnabled() {
        IConfig config = (IConfig) com.torlerel.rt.core.Runtime.getComponent("Config");
        boolean default_flag = mEnableNaviFeedback;
        if (null != config) {
            return getConfigItemValue(config.getConfigItem("CPARAMS", "p_enable_navi_fb" ), default_flag);
        }
        return default_flag;
    }

    public static boolean arelocationsEnabled() {
        IConfig config = (IConfig) com.torlerel.rt.core.Runtime.getComponent("Config");
        boolean default_flag = mEnableLocations;
        if (null != config) {
            return getConfigItemValue(config.getConfigItem("CPARAMS", "p_enable_locations" ), default_flag);
        }
        return default_flag;
    }

    public static boolean useLocalTemperatureDataEnabled() {
        return false;
    }

      public static boolean showCompactTemperaturesByDefault(){return mShowCompactTemperaturesByDefault; }
      public static boolean showZoomedTemperaturesByDefault(){return mZoomedTemperaturesByDefault; }
      public static boolean enableZoomedTemperatureViewToggle(){return mEnableZoomedTemperatureViewToggle; }



    public static boolean enableAutoLogout() {
        return mEnableAutoLogout;
    }

    /**
     * Requires both an exact, case-sensitive match of Build.MANUFACTURER against one manufacturer
     * name and the flag; with the flag false after createFlavorConfig, this is false.
     */
    public static boolean isMiLockEnabled() {
        return Build.MANUFACTURER.equals("QuanoTra") && mIsMiLockEnabled;
    }

    public static boolean isTccAlarmMgrEnabled() {
        IConfig config = (IConfig) com.torlerel.rt.core.Runtime.getComponent("Config");
        boolean default_flag = mEnableTccAlarmMgr;
        if (null != config) {
            return getConfigItemValue(config.getConfigItem("CPARAMS", "p_enable_tcc_alarm_mgr" ), default_flag);
        }
        return default_flag;
    }

    /**
     * True when Build.MANUFACTURER exactly matches either of two manufacturer names; the
     * comparison is case-sensitive.
     */
    public static boolean hasScannerHardware() {
        return (Build.MANUFACTURER.equals("Zebra Technologies")) ||
                (Build.MANUFACTURER.equals("Datalogic"));
    }

    /**
     * Fixed to false, so the hardware exclusions in isIGurtEnabled and isTrailerScanEnabled never
     * apply in this variant.
     */
    public static boolean isFleetboardHardware() {
        return false;
    }

    /**
     * Both the scanner-hardware check and the flag must hold; after createFlavorConfig the flag is
     * false.
     */
    public static boolean createScanCtrlMissingSysNote() {
        return hasScannerHardware() && mCreateScanCtrlMissingSysNote;
    }

    public static boolean useSvrNaviReq() {
        return mUseSvrNaviReq;
    }
    /**
     * Hidden when either the MiLock mode is active or the field asks for it.
     */
    public static boolean hideLanguageSelection() {
        return isMiLockEnabled() || mHideLanguageSelection;
    }




    /**
     * Seconds, 3600 as declared.
     */
    public static long getmArchiveOldOrdersInterval() {
        return mArchiveOldOrdersInterval;
    }

    public static boolean archiveAllOrdersOnStart() {return mArchiveAllOrdersOnStart;}

    public static boolean archiveOldOrders() {return archiveOldOrders;}

    public static boolean allowDeleteAllAlarms() { return mAllowDeleteAllAlarms; }

    public static boolean quanotraShutdownRequiresConfirm() {
        return mQuanotraShutdownRequiresConfirm;
    }

    /**
     * Seconds; ten as declared.
     */
    public static long getQuanotraShutdownDelay() {
        return mQuanotraShutdownDelay;
    }

    public static int getCustomStatusColor() { return mCustomStatusColor;}


    /**
     * Field fallback (false after createFlavorConfig), overridden by "p_enable_nfc_login".
     */
    public static boolean showNFCLoginByDefault() {
        IConfig config = (IConfig) com.torlerel.rt.core.Runtime.getComponent("Config");
        boolean default_flag = mIsNFCLoginEnabled;
        if (null != config) {
            default_flag = getConfigItemValue(config.getConfigItem("CPARAMS", "p_enable_nfc_login" ), default_flag);
        }
        return default_flag;
    }

    public static boolean isLoginEnabled() {
        return mEnableLogin;
    }
    public static boolean isLoginAutoCorrectEnabled() {
        return mEnableLoginAutoCorrect;
    }
    public static boolean isLoginCachingEnabled() { return mEnableLoginCaching; }

    public static boolean isPersonalizationSettings(){
        return personalizationSettings;
    }
    public static boolean isDefaultDriverEnabled(){return mIsDefaultDriverEnabled;}
    /**
     * Field fallback, overridden by "p_enable_drv_times"; the request interval is a separate
     * setting.
     */
    public static boolean isDrivingTimeEnabled() {
        IConfig config = (IConfig) com.torlerel.rt.core.Runtime.getComponent("Config");
        boolean flag = mEnableDrivingTimes;
        if (null != config) {
            flag = getConfigItemValue(config.getConfigItem("CPARAMS", "p_enable_drv_times" ), flag);
        }
        return flag;
    }

    /**
     * The accepted range is 60..900 inclusive. For example, an item of 30 yields 300, 120 yields
     * 120, and 1200 yields 300.
     */
    public static int getRequestDrivingTimesInterval() {
        // in seconds and default value is 'mRequestDrivingTimesInterval'
        IConfig config = (IConfig) com.torlerel.rt.core.Runtime.getComponent("Config");
        long result_seconds = mRequestDrivingTimesInterval;
        if (null != config) {
            // minimum of 60 seconds, max of 15 min (900 seconds)
            result_seconds = getConfigItemValue(config.getConfigItem("CPARAMS", "p_update_interval_drv_times" ), result_seconds, 60, 15*60);
        }
        return (int)result_seconds;
    }

    public static boolean isDriverIdFromTruckEnabled() {
        IConfig config = (IConfig) com.torlerel.rt.core.Runtime.getComponent("Config");
        boolean default_flag = mEnableDriverIdFromTruck;
        if (null != config) {
            return getConfigItemValue(config.getConfigItem("CPARAMS", "p_drv_id_from_truck" ), default_flag);
        }
        return default_flag;
    }

    /**
     * Each side performs its own lookup. For example, a truck item that is absent, with the field
     * false, plus a trailer item of 1 gives true.
     */
    public static boolean isVehicleCouplingEnabled() {
        return isTruckCouplingEnabled() || isTrailerCouplingEnabled();
    }
    public static boolean isTruckCouplingEnabled() {
        IConfig config = (IConfig) com.torlerel.rt.core.Runtime.getComponent("Config");
        boolean default_flag = mEnableTruckCoupling;
        if (null != config) {
            return getConfigItemValue(config.getConfigItem("CPARAMS", "p_enable_coupling_truck" ), default_flag);
        }
        return default_flag;
    }
    public static boolean isTrailerCouplingEnabled() {
        IConfig config = (IConfig) com.torlerel.rt.core.Runtime.getComponent("Config");
        boolean default_flag = mEnableTrailerCoupling;
        if (null != config) {
            return getConfigItemValue(config.getConfigItem("CPARAMS", "p_enable_coupling_trailer" ), default_flag);
        }
        return default_flag;
    }
    public static boolean isCouplingCtrlDisabled() {
        return mDisableCouplingCtrl;
    }

    /**
     * Delegates to showTemperatureLog, so it has no switch of its own.
     */
    public static boolean isBleDataConnectionEnabled() {
        return showTemperatureLog();
    }

    /**
     * Field fallback (false after createFlavorConfig), overridden by "p_enable_poi_mgr".
     */
    public static boolean isPoiMgrEnabled() {
        IConfig config = (IConfig) com.torlerel.rt.core.Runtime.getComponent("Config");
        boolean default_flag = mEnablePoiMgr;
        if (null != config) {
            return getConfigItemValue(config.getConfigItem("CPARAMS", "p_enable_poi_mgr" ), default_flag);
        }
        return default_flag;
    }

    /**
     * The result must be non-null, since its code is read directly. Only an OK result carrying
     * FvDataLong is considered, and only 0 or 1 map to false or true. A value such as 2, or an
     * item of another type, returns default_flag.
     */
    private static boolean getConfigItemValue(IConfig.ConfigResult result, boolean default_flag) {
        if (result.mResultCode == ConfigErrorCodes.OK) {
            IFvData fvData = result.mFvConfigItem;
            if (fvData instanceof FvDataLong) {
                FvDataLong longFvData = (FvDataLong) fvData;
                if (longFvData.mValue == 0) {
                    return false;
                } else if (longFvData.mValue == 1) {
                    return true;
                }
            }
        }
        return default_flag;
    }

    /**
     * Bounds are inclusive. With 30..3600, an item of 30 is returned and 29 falls back to
     * default_value. A non-long item or a non-OK code also falls back.
     */
    private static long getConfigItemValue(IConfig.ConfigResult result, long default_value, long min_value, long max_value) {
        if (result.mResultCode == ConfigErrorCodes.OK) {
            IFvData fvData = result.mFvConfigItem;
            if (fvData instanceof FvDataLong) {
                FvDataLong longFvData = (FvDataLong) fvData;
                if ((longFvData.mValue >= min_value) && (longFvData.mValue <= max_value)) {
                    return longFvData.mValue;
                }
            }
        }
        return default_value;
    }


    /**
     * True exactly when mPasswordUserData is non-null; passwordUserData returns that same value.
     */
    public static boolean isPasswordUserDataNeeded(){return mPasswordUserData!=null; }
    private static String mPasswordUserData;
    public static String passwordUserData(){return mPasswordUserData;}



    public static boolean isTest_OT2ifreetextmirror() { return test_OT2ifreetextmirror; }

    /**
     * Returns the field unchanged, 0 unless assigned elsewhere.
     */
    public static int getConspicuousAlarmHintInterval() {
        return mConspicuousAlarmHintInterval;
    }


    /**
     * The three default dashboard items. A parsed item replaces them slot by slot, so a bad slot
     * falls back to the entry at the same index.
     */
    static private DrivingTimeHelper.drvTimeItemType[] mDashboardDrivingTimesValues = {
            DrivingTimeHelper.drvTimeItemType.AD_TCO_BLOCK_WORK_DRV_LEFT,
            DrivingTimeHelper.drvTimeItemType.AD_TCO_DAY_WORK_DRV_LEFT,
            DrivingTimeHelper.drvTimeItemType.AD_TCO_BLOCK_BREAK_LEFT
   };
    /**
     * Parses "p_dashboard_driving_times" as a comma list of enum constant names, optionally
     * bracketed, into exactly three items. Without the component or a usable value, the defaults
     * array itself is returned.
     */
    static public DrivingTimeHelper.drvTimeItemType[] getDashboardDrivingTimesValues() {

        IConfig config = (IConfig) com.torlerel.rt.core.Runtime.getComponent("Config");
        if (null != config) {
            IConfig.ConfigResult result = config.getConfigItem("CPARAMS", "p_dashboard_driving_times" );
            // A null result, missing item, or null or empty string each return the defaults array.
            if(result==null) return mDashboardDrivingTimesValues;
            if(result.mFvConfigItem==null) return mDashboardDrivingTimesValues;
            String value = result.mFvConfigItem.getValue();
            if(value==null || value.isEmpty()) return mDashboardDrivingTimesValues;

            // Strips brackets and spaces before splitting. For example,
            // "[AD_TCO_DAY_WORK_DRV_LEFT, X]" becomes two parts, "AD_TCO_DAY_WORK_DRV_LEFT" and
            // "X". String.split also drops trailing empty parts.
            String[] parts = value.replace("[","")
                    .replace("]","")
                    .replace(" ","")
                    .split(",");

            // Always three slots; any parts beyond the third are ignored.
            DrivingTimeHelper.drvTimeItemType[] items =
                    new DrivingTimeHelper.drvTimeItemType[3];
            for(int i=0;i<3;i++){
                try{
                    // valueOf needs the exact constant name. An unknown or empty part throws, and
                    // only that slot takes its default. In the example above, slot 0 is parsed,
                    // slot 1 ("X") falls back, and slot 2 falls back because there is no third
                    // part.
                    items[i]= i < parts.length ? DrivingTimeHelper.drvTimeItemType.valueOf(parts[i]) : mDashboardDrivingTimesValues[i];
                }catch(Exception e){

                    items[i] = mDashboardDrivingTimesValues[i];}
            }//for i
            return items;
        }

        return mDashboardDrivingTimesValues;
    }

    /**
     * Field fallback, overridden by "p_enable_custom_driving_times"; createFlavorConfig sets the
     * field to false.
     */
    static public boolean isDrivingTimesCustomizable(){
        IConfig config = (IConfig) com.torlerel.rt.core.Runtime.getComponent("Config");
        boolean flag = mEnableCustomizableDrivingTimes;
        if (null != config) {
            flag = getConfigItemValue(config.getConfigItem("CPARAMS", "p_enable_custom_driving_times" ), flag);
        }
        return flag;
    }

    /**
     * Field fallback, overridden by "p_enable_ble_temps"; unrelated to isBleDataConnectionEnabled,
     * which follows the temperature log setting.
     */
    static public boolean isBleLiveTemperaturesEnabled(){
        IConfig config = (IConfig) com.torlerel.rt.core.Runtime.getComponent("Config");
        boolean flag = mBleLiveTemperatures;
        if (null != config) {
            flag = getConfigItemValue(config.getConfigItem("CPARAMS", "p_enable_ble_temps" ), flag);
        }
        return flag;
    }

    /**
     * These four UI getters return their fields unchanged: true before createFlavorConfig and
     * false after it, with no config override.
     */
    public static boolean showDriverDataOnDashboardEnabled(){
        return mShowDriverDataOnDashboard;
    }
    public static boolean showLogoutButton(){
        return mShowLogoutButton;
    }
    public static boolean showNavDrawerHeader(){
        return mShowNavDrawerHeader;
    }
    public static boolean showSplashscreen(){
        return mShowSplashscreen;
    }




}//FlavorConfig
