/*
 * Gives per-driver feature switches and texts, stored as a list of keyed config items on a Driver.
 * Most getters map to one integer key and go through getDriverConfigValue or
 * getDriverConfigString. These scan the list and return the first matching item's value, or a
 * default. With no driver or no config list, the boolean switches read false, except
 * checkConnectionForCpikNavi, which reads true, and the string getters fall back to their
 * defaults. The driver is set only in the constructor, so another driver needs a new instance.
 */
package eu.ralvara.app.helper;

import eu.ralvara.common.model.ConfigItem;
import eu.ralvara.common.model.Driver;

public class ConfigHelper {


	/**
	 * 12 × 60 × 60 × 1000 = 43,200,000 ms, which fits the int arithmetic done before widening to
	 * long.
	 */
	public static long AUTO_LOGOUT_TIME_LIMIT_MS = 12 * 60 * 60 * 1000; // 12 hours in milliseconds

	/**
	 * May be null; every lookup checks for it, so a helper built without a driver reports features
	 * off.
	 */
	private Driver mDriver;

	public ConfigHelper(Driver d) {
		mDriver = d;
	}

	/**
	 * Keys are matched against ConfigItem.getKey and run from 1 to 101 in this class, with keys 7
	 * and 17 not read.
	 */
	public boolean navigationEnabled() {
		return mDriver != null && getDriverConfigValue(1);
	}

	public boolean barcodeEnabled() {
		return mDriver != null && getDriverConfigValue(2);
	}

	public boolean picturesEnabled() {
		return mDriver != null && getDriverConfigValue(3);
	}

	public boolean signatureDriverEnabled() {
		return mDriver != null && getDriverConfigValue(4);
	}

	public boolean signatureCustomerEnabled() {
		return mDriver != null && getDriverConfigValue(5);
	}

	public boolean changeSortOrderEnabled() {
		return mDriver != null && getDriverConfigValue(6);
	}

	public boolean trailersEnabled() {
		return mDriver != null && getDriverConfigValue(8);
	}

	public boolean driverNotesEnabled() {
		return mDriver != null && getDriverConfigValue(9);
	}

	public boolean voiceMessagesEnabled() {
		return mDriver != null && getDriverConfigValue(10);
	}

	public boolean showTasksInStopEnabled() {
		return mDriver != null && getDriverConfigValue(11);
	}

	public boolean loginCachingEnabled() {
		return mDriver != null && getDriverConfigValue(12);
	}

	public boolean phoneFlagEnabled() {
		return mDriver != null && getDriverConfigValue(13);
	}

	public boolean offlineMapsEnabled() {
		return mDriver != null && getDriverConfigValue(14);
	}

	public boolean viewToursEnabled() {
		return mDriver != null && getDriverConfigValue(15);
	}

	public boolean hideCompletedStopsEnabled() {
		return mDriver != null && getDriverConfigValue(16);
	}

	public boolean logoutEnabled() {
		return mDriver != null && getDriverConfigValue(18);
	}

	public boolean dashboardInitialScreenEnabled() {
		return mDriver != null && getDriverConfigValue(19);
	}

	public boolean reopenStopEnabled() {
		return mDriver != null && getDriverConfigValue(20);
	}

	public boolean completeStopsWithOpenTasksEnabled() {
		return mDriver != null && getDriverConfigValue(21);
	}

	public boolean workStatusInitialScreenEnabled() {
		return mDriver != null && getDriverConfigValue(22);
	}

	public boolean stopSequenceFixed() {
		return mDriver != null && getDriverConfigValue(23);
	}

	/**
	 * Returns false whatever the driver's config holds; no key is read.
	 */
	public boolean workHoursEnabled() {
		return false;
	}

	/**
	 * Reads key 24 on its own, whatever workHoursEnabled returns.
	 */
	public boolean manualWorkHours() {
		return mDriver != null && getDriverConfigValue(24);
	}

	public boolean noMaps() {
		return mDriver != null && getDriverConfigValue(25);
	}

	public boolean noFinishOnBackButton() {
		return mDriver != null && getDriverConfigValue(26);
	}

	public boolean isDebugBuild() { return mDriver != null && getDriverConfigValue(27); }

	/**
	 * A key with no item reads as false.
	 */
	public boolean getDriverConfigValue(int configkey) {
		return getDriverConfigValue(configkey, false);
	}

	/**
	 * Linear scan in list order. With duplicate keys the first item wins, and an item's own value
	 * is returned even when it is false. defaultVal applies only when the key is absent or there
	 * is no driver or config list.
	 */
	public boolean getDriverConfigValue(int configkey, boolean defaultVal) {
		// A driver without a config list is treated like one with no items.
		if( mDriver != null && mDriver.getConfig() != null) {
			for (ConfigItem item : mDriver.getConfig()) {
				if (item.getKey() == configkey) {
					return item.isValue();
				}
			}
		}
		return defaultVal;
	}

	/**
	 * Same lookup as the boolean version, but it returns the item's text as stored, which may
	 * itself be null or empty. defaultVal is used only when no item has the key.
	 */
	public String getDriverConfigString(int configkey, String defaultVal) {
		if( mDriver != null && mDriver.getConfig() != null) {
			for (ConfigItem item : mDriver.getConfig()) {
				if (item.getKey() == configkey) {
					return item.getTextValue();
				}
			}
		}
		return defaultVal;
	}

	public boolean viewEcoAssistEnabled() {
		return mDriver != null && getDriverConfigValue(28);
	}

	public boolean viewTrailerActBtnEnabled() {
		return mDriver != null && getDriverConfigValue(29);
	}

	public boolean useTitlebarWorkstateTheme(){
		return mDriver != null && getDriverConfigValue(30);
	}

	//set connection params in settings
	public boolean setConnectionParamsInSettings(){
		return mDriver != null && getDriverConfigValue(31);
	}

	public boolean viewDiagnosticsEnabled(){ return mDriver != null && getDriverConfigValue(32);}

	// enable toggle button for demo mode
	public boolean isDemoToggleEnabled() {
		return mDriver != null && getDriverConfigValue(33);
	}

	public boolean isDefaultStartOnBootDisabled() {
		return mDriver != null && getDriverConfigValue(34);
	}

	public boolean scanWifiEnabledQuickLaunch() {
		return mDriver != null && getDriverConfigValue(35);
	}

	public boolean scanWifiEnabledPreferences() {
		return mDriver != null && getDriverConfigValue(36);
	}

	/**
	 * Default is reversed: true with no driver and when key 37 is missing, so only an item set to
	 * false turns the check off.
	 */
	public boolean checkConnectionForCpikNavi() {
		return mDriver == null || getDriverConfigValue(37, true);
	}

	public boolean workstateViewEnabled() {
		return mDriver != null && getDriverConfigValue(38);
	}

	public boolean wifiNoteEnabled() {
		return mDriver != null && getDriverConfigValue(39);
	}

	public boolean viewTrailerSelectBtnEnabled() {
		return mDriver != null && getDriverConfigValue(40);
	}

	public boolean viewAlarmsEnabled(){ return mDriver != null && getDriverConfigValue(41); }

	public boolean isTemperatureSurveillanceEnabled() {
		return mDriver != null && getDriverConfigValue(42);
	}

	public boolean allowDeleteAllAlarms(){ return mDriver != null && getDriverConfigValue(43); }

	public boolean areTemperatureRangesAvailable() {
		return mDriver != null && getDriverConfigValue(44);
	}

	public boolean viewSysNotificationsEnabled() {
		return mDriver != null && getDriverConfigValue(45);
	}

	public boolean viewTempMonitorActBtnEnabled() {
		return mDriver != null && getDriverConfigValue(46);
	}

	public boolean isPersonilazationOptionsEnabled() {
		return mDriver != null && getDriverConfigValue(47);
	}

	public boolean isAdvancedSettingsEnabled() {
		// Key 48 serves both as the advanced settings switch and, through its text, as the
		// password read by getAdvancedSettingsPassword.
		return mDriver != null & getDriverConfigValue(48);
	}

	/**
	 * Text of config key 48, the same item as isAdvancedSettingsEnabled; the built-in "ETADMIN"
	 * when the item carries none.
	 */
	public String getAdvancedSettingsPassword() {
		String password = getDriverConfigString(48, null);
		// Covers both a missing text and an empty one.
		return (password != null && !password.isEmpty()) ? password : "ETADMIN";
	}

	public boolean isLoginEnabled() {
		// Both operands are evaluated here. With no driver, getDriverConfigValue also returns
		// false, so the result matches the other getters.
		return mDriver != null & getDriverConfigValue(49);
	}

	public boolean hideNaviSidebar() {
		return mDriver != null & getDriverConfigValue(50);
	}

	public boolean showNaviActionButton() {
		return mDriver != null & getDriverConfigValue(51);
	}

	public boolean viewTourSelectActBtnEnabled() {
		return mDriver != null && getDriverConfigValue(52);
	}

	public boolean isTemperatureLogEnabled() {
		return mDriver != null && getDriverConfigValue(53);
	}

	public boolean viewIGurtEnabled() {
		return mDriver != null && getDriverConfigValue(54);
	}

	public boolean viewTailLiftEnabled() {
		return mDriver != null && getDriverConfigValue(55);
	}

	public boolean isDeviceConfigEnabled() {
		return mDriver != null && getDriverConfigValue(56);
	}

	public boolean showAlarmsActionButton(){ return mDriver != null && getDriverConfigValue(57); }

	public boolean showMessagesActionButton(){ return mDriver != null && getDriverConfigValue(58); }

	public boolean arePermitsDisplayed(){ return mDriver != null && getDriverConfigValue(59); }

	public boolean isEnabled1ClickAckAndDeleteAlarmMsgs() {
		return mDriver != null && getDriverConfigValue(60);
	}

	public boolean isConfigPWRequired() {
		return mDriver != null && getDriverConfigValue(61);
	}

	public boolean isMessagingEnabled() {
		return mDriver != null && getDriverConfigValue(62);
	}

	public boolean isTrailerScanEnabled() {
		return mDriver != null && getDriverConfigValue(63);
	}

	public boolean isFleetboardHardware() {
		return mDriver != null && getDriverConfigValue(64);
	}

	public boolean isDriverLicenceCheckEnabled() {
		return mDriver != null && getDriverConfigValue(65);
	}

	public boolean isGWProSignalsEnabled() {
		return mDriver != null && getDriverConfigValue(66);
	}

	public boolean isGWProParamsEnabled() {
		return mDriver != null && getDriverConfigValue(67);
	}

	public boolean isGWProConfigEnabled() {
		return mDriver != null && getDriverConfigValue(68);
	}

	public boolean isDrivingTimesEnabled() {
		return mDriver != null && getDriverConfigValue(69);
	}

	public boolean showCompactTemperatureViewByDefault() {
		return  mDriver != null && getDriverConfigValue(70);
	}

	public boolean isTccAlarmMgrEnabled() {
		return mDriver != null && getDriverConfigValue(71);
	}

	public boolean isMilockEnabled() {
		return mDriver != null && getDriverConfigValue(72);
	}

	public boolean isTempRecEnabledAndUsed() {
		return mDriver != null && getDriverConfigValue(73);
	}

	public boolean useSvrNaviReq(){
		return mDriver != null && getDriverConfigValue(74);
	}

	public boolean hideLanguageSelection() {
		return mDriver != null & getDriverConfigValue(75);
	}

	public boolean enableSystemTests() {
		return mDriver != null & getDriverConfigValue(76);
	}

	public boolean isObuConfigActive() {
		return mDriver != null && getDriverConfigValue(77);
	}

	public boolean isObuDiagActive() {
		return mDriver != null && getDriverConfigValue(78);
	}

	public boolean isTempRecCalibrationActive() {
		return mDriver != null && getDriverConfigValue(79);
	}

	public boolean showZoomedTemperatureViewByDefault() {
		return  mDriver != null && getDriverConfigValue(80);
	}

	public boolean enableZoomedViewToggle() {
		return mDriver != null && getDriverConfigValue(81);
	}

	public boolean showNFCLoginByDefault() {
		return  mDriver != null && getDriverConfigValue(82);
	}

	public boolean hasHardwareScanner() {
		return  mDriver != null && getDriverConfigValue(83);
	}

	public boolean isScanCtrlMissing() {
		return  mDriver != null && getDriverConfigValue(84);
	}

	public boolean isDrivingTimeSlEnabled() {
		return  mDriver != null && getDriverConfigValue(85);
	}

	public boolean isDriverIdFromTruckEnabled() {
		return  mDriver != null && getDriverConfigValue(86);
	}

	/**
	 * Passes false explicitly, the same default the one-argument overload uses.
	 */
	public boolean enableAutoLogout() {
		return mDriver != null && getDriverConfigValue(87, false);
	}

	public boolean isTruckCouplingEnabled() {
		return mDriver != null && getDriverConfigValue(88);
	}

	public boolean isTrailerCouplingEnabled() {
		return mDriver != null && getDriverConfigValue(89);
	}

	/**
	 * True when key 88 or key 89 is set.
	 */
	public boolean isVehicleCouplingEnabled() {
		return isTruckCouplingEnabled() || isTrailerCouplingEnabled();
	}

	public boolean isBleDataConnectionEnabled() {
		return mDriver != null && getDriverConfigValue(90);
	}

	public boolean isPoiMgrEnabled() {
		return mDriver != null && getDriverConfigValue(91);
	}

	public boolean isPasswordUserDataNeeded() {
		return mDriver != null && getDriverConfigValue(92);
	}

	public String getPasswordUserData() {
		// Null with no driver or no key 92 item. The same key's boolean drives
		// isPasswordUserDataNeeded.
		if(mDriver != null) return getDriverConfigString(92, null);
		else return null;
	}

	public boolean isAlarmGroupsEnabled() {
		return mDriver != null && getDriverConfigValue(93);
	}

	public boolean isConspicuousAlarmsEnabled() {
		return mDriver != null && getDriverConfigValue(94);
	}

	public String getDefaultDrivingTimesValues() {
		// Raw text of key 95, returned without parsing; null when absent.
		if(mDriver != null) return getDriverConfigString(95, null);
		else return null;
	}

	public boolean isDrivingTimesCustomizable() {
		return mDriver != null && getDriverConfigValue(96);
	}

	public boolean isBleLiveTempsEnabled() {
		return mDriver != null && getDriverConfigValue(97);
	}

	public boolean showDriverData() {
		return mDriver != null && getDriverConfigValue(98);
	}

	public boolean logoutButtonVisible() {
		return mDriver != null && getDriverConfigValue(99);
	}

	public boolean showNavDrawerHeader() { return mDriver != null && getDriverConfigValue(100); }

	/**
	 * Key 101 is the highest key this class reads.
	 */
	public boolean showSplashscreen() { return mDriver != null && getDriverConfigValue(101); }
}
