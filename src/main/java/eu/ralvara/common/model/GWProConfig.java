/*
 * Holds one OBU configuration session. It keeps two category sets: the values last read from the
 * OBU and the user's edited copy. It also tracks PIN access through ObuAccess, follows the
 * connected host name, and runs a State machine that decides when edits may be accepted or
 * written. updateConfig reloads both sets from params and signals and moves the state to
 * CONFIG_READ or CONFIG_CHANGED. updateConfigSignals refreshes signals only, and
 * requiresSignalUpdates throttles those refreshes by a time interval. init must run before
 * setHostName and canWriteConfigChange, which dereference the objects it creates; the service app
 * type and the signal interval are static and shared by all instances.
 */
package eu.ralvara.common.model;

import com.zendazo.interfaces.IBtDevConnCallbacks;

import eu.ralvara.common.model.gwproconfig.GWProConfigCategories;
import eu.ralvara.common.model.gwproconfig.ObuAccess;
import eu.ralvara.common.model.gwproconfig.Rxswin;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

/**
 * Class representing the CONFIG of the GWPro after login, in detail you can configure OBU specific stuff like elements, sensors etc.
 */
public class GWProConfig implements Serializable {

	public enum ServiceAppType {
		SERVICE_APP,
		TYRE_CHANGE,
	}

	public enum RefreshMode {
		SLOW,
		MEDIUM,
		FAST,
		FAST_FORCED,
		CLEAR_FORCED,
	}

	/**
	 * Default gap between signal refreshes, 10 000 ms; resetConfigSignalsUpdateIntervalMs restores
	 * it.
	 */
	private static final long CONFIG_SIGNALS_UPDATE_INTERVAL_MS = (1000 * 10); // every 10 sec

	/**
	 * Static, so one value applies to every instance; it is changed only through
	 * initServiceAppType.
	 */
	private static ServiceAppType serviceAppType = ServiceAppType.SERVICE_APP;

	public enum State {
		UNKNOWN,
		NOT_CONNECTED,
		CONFIG_READ,
		CONFIG_CHANGED,
		CONFIG_CHANGED_RESET,
		PIN_REQUIRED,
		SAVE_DATA,
		SAVE_DATA_FAILED_CHECK,
		SAVE_ERROR,
		DATA_SAVED_DELAY,
		WAIT_REBOOT,
		DATA_SAVED
	}
	public enum Cmd {
		REFRESH_DATA, LOGGING_START, LOGGING_END,
		SAVE_TEMPLATE, LOAD_TEMPLATE,
		CHANGE_PARAM, CHANGE_PARAM_EXT,
		DISCONNECT_OBU,
		ENTER_PIN, SET_PIN,
		RESET_CONFIG, SAVE_CONFIG_AND_REBOOT,
		REBOOT_OBU,
		REBOOT_GPS,
		SET_REFRESH_MODE,
		SYNC_MILEAGE,
		RESET_EBPMS_LIGHT,
		REQUEST_AVAILABLE_RXSWIN,
	}
	public enum DataReqType {
		UNDEFINED,
		GWPRO_SIGNALS,
		GWPRO_PARAMS,
		GWPRO_CONFIG,
		GWPRO_DIAGNOSTICS,
		GWPRO_TRCALIBRATION,
		GWPRO_TRCALIBRATION_CHECKRESUME,
		GWPRO_BTDEVCONNDIAG,
	}

	private OBU mObu;
	private DevConnType mDevConnType;
	private GWProConfigCategories mObuConfigValues;	// config currently loaded from OBU
	private GWProConfigCategories mUserInputConfigValues; // config configured by user (read from OBU at the beginning)
	private ObuAccess mObuAccess;
	private TccUser mTccUser;

	private String hostName;
	private String lastHostName;
	private State state;

	private GWProTempRecCalibration.State mCalibrationState;

	// all variables below to manage stable update time of config signals
	private long mLastConfigSignalsUpdate = 0;
	/**
	 * Static override of the refresh gap, so setConfigSignalsUpdateIntervalMs changes the throttle
	 * for every instance at once.
	 */
	private static long configSignalsUpdateIntervalMs = CONFIG_SIGNALS_UPDATE_INTERVAL_MS;

	// variables to handle rxswin info
	private RxswinState.State rxswinState;

	// variables to check if new data was properly saved (after confirmation)
	private long mLastConfigSavedTimestamp;
	/**
	 * Set by setConfigWasSaved and consumed once by the next updateConfig, which then clears it.
	 */
	private boolean mConfigWasSaved;

	// this variable is set if an error occurred and should be shown for the user
	private IBtDevConnCallbacks.ble_result_code mLastBleSecurityError;

	/**
	 * Leaves the OBU, both category sets, host names and state null, so init must be called before
	 * most other methods.
	 */
	public GWProConfig() {
		mLastConfigSavedTimestamp = 0;
		mConfigWasSaved = false;
		rxswinState = null;
		mObuAccess = null;
		mTccUser = null;
		mLastBleSecurityError = null;
	}

	public OBU getObu() {
		return mObu;
	}

	public DevConnType getDevConnType() {
		return mDevConnType;
	}

	public static void initServiceAppType(final ServiceAppType newServiceAppType) {
		serviceAppType = newServiceAppType;
	}

	public static ServiceAppType getServiceAppType() {
		return serviceAppType;
	}

	/**
	 * The category sets are created only when null, so a repeated init keeps the existing ones;
	 * ObuAccess, TCC user and BLE error are replaced on every call and the host name is cleared.
	 */
	public void init(final OBU obu, final DevConnType devConnType) {
		mObu = obu;
		mDevConnType = devConnType;
		hostName = null;
		if (mObuConfigValues == null) {
			mObuConfigValues = new GWProConfigCategories(mObu);
		}
		if (mUserInputConfigValues == null) {
			mUserInputConfigValues = new GWProConfigCategories(mObu);
		}
		mObuAccess = new ObuAccess();
		mObuAccess.init(null, mObu);
		mTccUser = null;
		mLastBleSecurityError = null;
	}

	public void setObuConfigValues(GWProConfigCategories obuConfigValues) {
		mObuConfigValues = obuConfigValues;
	}

	public void setUserInputConfigValues(GWProConfigCategories userInputConfigValues) {
		mUserInputConfigValues = userInputConfigValues;
	}

	public GWProConfigCategories getObuConfigValues() {
		return mObuConfigValues;
	}

	public GWProConfigCategories getUserInputConfigValues() {
		return mUserInputConfigValues;
	}

	public ObuAccess getObuAccess() {
		if (mObuAccess != null) {
			return mObuAccess;
		} else {
			return null;
		}
	}

	/**
	 * keepNewHostAsLastHost wins; otherwise removeLast yields an empty string, else the previous
	 * host is kept. Example: hostName "A", call ("B", false, false) gives lastHostName "A" and
	 * hostName "B", so isObuChangeDetected is true until confirmHostName("B"). Needs mObuAccess,
	 * so init must come first.
	 */
	public void setHostName(String newHostName, boolean removeLast, boolean keepNewHostAsLastHost) {
		this.lastHostName = (keepNewHostAsLastHost) ? newHostName : removeLast ? "" : hostName;
		this.state = State.UNKNOWN;
		// Receives the lastHostName just computed above, because that assignment happens before
		// this call.
		mObuAccess.updateHostInfo(newHostName, lastHostName, null, null, null);
		mCalibrationState = GWProTempRecCalibration.State.UNKNOWN;

		this.hostName = newHostName;
	}

	/**
	 * Returns false while hostName is null or empty or lastHostName is null; after removeLast the
	 * empty lastHostName differs from any real host, so a change is reported.
	 */
	public boolean isObuChangeDetected() {
		if (hostName != null && hostName.length() > 0 && lastHostName != null) {
			// compare last hostname with the one returned by the OBU
			return !(hostName.equals(lastHostName));
		} else {
			return false;
		}
	}

	public String getPin2Write() {
		if (mObuAccess != null) {
			return mObuAccess.getPin2Write();
		} else {
			return null;
		}
	}

	public boolean isPinCorrect(String obuPinInput) {
		if (mObuAccess != null) {
			return mObuAccess.isPinCorrect(obuPinInput);
		} else {
			return false;
		}
	}

	public boolean isObuPinSet() {
		if (mObuAccess != null) {
			return mObuAccess.isObuPinSet();
		} else {
			return false;
		}
	}

	public boolean isObuPinRequired() {
		if (mObuAccess != null) {
			return mObuAccess.isObuPinRequired();
		} else {
			return false;
		}
	}

	/**
	 * Copies the PIN from params into ObuAccess; if a PIN is required and the pending PIN passes
	 * the check, it is confirmed at once using the host name held by ObuAccess.
	 */
	public void setPinFromConfig(GWProParams mGWProParams) {
		if (mObuAccess != null) {
			mObuAccess.setPinFromConfig(mGWProParams.getObuPin());
			if (mObuAccess.isObuPinRequired() && (mObuAccess.getPin2Write() != null) && mObuAccess.isPinCorrect(mObuAccess.getPin2Write())) {
				mObuAccess.confirmObuPin(mObuAccess.getHostName(), mObuAccess.getPin2Write());
			}
		}
	}

	/**
	 * On success requests CONFIG_CHANGED, which updateState applies only from the read, changed or
	 * save-error states.
	 */
	public boolean setObuPin(String obuPin, String obuHost) {
		if (mObuAccess != null) {
			if (mObuAccess.setObuPin(obuPin, obuHost)) {
				updateState(State.CONFIG_CHANGED);
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	public boolean resetPin2Write(String obuHost) {
		if (mObuAccess != null) {
			return mObuAccess.resetPin2Write(obuHost);
		} else {
			return false;
		}
	}

	/**
	 * On success requests CONFIG_READ; from PIN_REQUIRED this takes effect only once ObuAccess no
	 * longer reports a PIN as required.
	 */
	public boolean confirmObuPin(String obuPin, String obuHost) {
		if (mObuAccess != null) {
			if (mObuAccess.confirmObuPin(obuPin, obuHost)) {
				updateState(State.CONFIG_READ);
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * Edits are accepted in the read, changed, reset and save-error states, and only while no PIN
	 * is outstanding.
	 */
	public boolean canAcceptConfigChange() {
		boolean bState = ((state == State.CONFIG_READ) || (state == State.CONFIG_CHANGED) || (state == State.CONFIG_CHANGED_RESET) || (state == State.SAVE_ERROR) || (state == State.SAVE_DATA_FAILED_CHECK));
		bState &= isObuPinRequired() == false;
		return bState;
	}

	/**
	 * Stricter than canAcceptConfigChange: only CONFIG_READ or CONFIG_CHANGED, no outstanding PIN,
	 * and the user categories must agree they can be written against the OBU values.
	 */
	public boolean canWriteConfigChange() {
		boolean bState = ((state == State.CONFIG_READ) || (state == State.CONFIG_CHANGED));
		bState &= isObuPinRequired() == false;
		return bState && canWriteConfigCategories();
	}

	private boolean canWriteConfigCategories() {
		return mUserInputConfigValues.canWriteConfigCategories(mObuConfigValues);
	}

	/**
	 * Confirms only a host equal to the current one, after which isObuChangeDetected returns
	 * false.
	 */
	public void confirmHostName(String newHostName) {
		if (hostName != null && hostName.length() > 0 && hostName.equals(newHostName)) {
			this.lastHostName = newHostName;
		}
	}

	public String getHostName() {
		return this.hostName;
	}

	public String getLastHostName() {
		return this.lastHostName;
	}

	/**
	 * Assigns directly and skips the transition rules of updateState.
	 */
	public void setState(State newState) {
		this.state = newState;
	}

	public State getState() {
		return this.state;
	}

	/**
	 * CONFIG_READ is taken only from a fresh, disconnected, rebooting or saved state, or from
	 * PIN_REQUIRED once no PIN is needed; otherwise the current state is kept. CONFIG_CHANGED is
	 * taken only from editing or save-error states. Example: state SAVE_DATA with newState
	 * CONFIG_CHANGED leaves SAVE_DATA.
	 */
	public void updateState(State newState) {
		if (newState == State.CONFIG_READ) {
			if (state == null || state == State.UNKNOWN || state == State.NOT_CONNECTED || state == State.WAIT_REBOOT || state == State.DATA_SAVED) {
				// when initially set with config
				state = newState;
			} else {
				if (state == State.PIN_REQUIRED && isObuPinRequired() == false) {
					// otherwise set new state when pin confirmed
					state = newState;
				} else {
					// albeit config read from OBU, we do not change state, this is to keep UI updated
				}
			}
		} else if (newState == State.CONFIG_CHANGED) {
			if (state == State.CONFIG_CHANGED || state == State.CONFIG_READ || state == State.SAVE_DATA_FAILED_CHECK || state == State.SAVE_ERROR) {
				state = newState;
			}
		} else if (newState == State.CONFIG_CHANGED_RESET && (state == State.CONFIG_CHANGED || state == State.CONFIG_READ)) {
			// A reset from CHANGED or READ lands on CONFIG_READ; from any other state the last
			// branch stores CONFIG_CHANGED_RESET itself.
			state = State.CONFIG_READ;
		} else if (newState == State.SAVE_DATA && state == State.CONFIG_CHANGED) {
			state = newState;
		} else if (newState == State.WAIT_REBOOT && state == State.SAVE_DATA) {
			state = newState;
		} else if (newState == State.DATA_SAVED_DELAY && state == State.SAVE_DATA) {
			state = newState;
		} else {
			// default, no constraints
			state = newState;
		}
	}

	public GWProTempRecCalibration.State getCalibrationState() {
		return mCalibrationState;
	}

	public void setCalibrationState(final GWProTempRecCalibration.State newCalibrationState) {
		mCalibrationState = newCalibrationState;
	}

	public void setConfigWasSaved(boolean isSaved) {
		mConfigWasSaved = isSaved;
	}

	/**
	 * Does nothing before init creates the category sets. The PIN is applied first so that
	 * updateState sees the current PIN requirement. After a flagged save, the saved user changes
	 * are reset once. The state then moves to CONFIG_CHANGED if the reload still shows
	 * differences.
	 */
	public void updateConfig(GWProParams mGWProParams, GWProSignals mGWProSignals) {
		if (mObuConfigValues !=null && mUserInputConfigValues != null) {

			setPinFromConfig(mGWProParams);
			mObuConfigValues.setConfigFromOBU(mGWProParams, mGWProSignals);
			mUserInputConfigValues.initConfigFromConfig(mObuConfigValues);

			if (mConfigWasSaved) {
				mUserInputConfigValues.resetSavedUserChanges(mObuConfigValues);
				mConfigWasSaved = false;
			}

			// Restarts the signal-refresh throttle, since a full load also refreshes signals.
			mLastConfigSignalsUpdate = (new Date()).getTime();

			// inform UI
			updateState(State.CONFIG_READ);

			// if something changed though
			if ((state == State.CONFIG_READ) || (state == State.CONFIG_CHANGED_RESET)) {
				// Only reached when the state is READ or CHANGED_RESET, so a pending save or PIN
				// state is not overwritten.
				if (mObuConfigValues.isChangeDetected(mUserInputConfigValues) == true) {
					updateState(State.CONFIG_CHANGED);
				}
			}
		}
	}

	/**
	 * Both conditions must hold. Example: with a 10 000 ms interval, a last update at t=5000 and
	 * now t=14000, the gap is 9000, so the result is false whatever the categories report.
	 */
	public boolean requiresSignalUpdates() {
		if (mObuConfigValues != null && mUserInputConfigValues != null) {
			long now = (new Date()).getTime();
			return ( ( (now - mLastConfigSignalsUpdate) >= configSignalsUpdateIntervalMs) &&
					mObuConfigValues.requiresSignalUpdates(mUserInputConfigValues));
		} else {
			return false;
		}
	}

	public static void setConfigSignalsUpdateIntervalMs(final long newIntervalMs) {
		configSignalsUpdateIntervalMs = newIntervalMs;
	}

	public static void resetConfigSignalsUpdateIntervalMs() {
		configSignalsUpdateIntervalMs = CONFIG_SIGNALS_UPDATE_INTERVAL_MS;
	}

	/**
	 * Passes null params so only signal-driven values refresh; state and PIN are untouched, and
	 * the throttle timestamp restarts.
	 */
	public void updateConfigSignals(GWProSignals mGWProSignals) {
		if (mObuConfigValues!=null && mUserInputConfigValues != null) {

			// update all config categories DO NOT UPDATE CHECKBOXES etc,
			mObuConfigValues.setConfigFromOBU(null, mGWProSignals);
			mUserInputConfigValues.initConfigFromConfig(mObuConfigValues);

			mLastConfigSignalsUpdate = (new Date()).getTime();
		}
	}

	public void updateTccUser(final TccUser tccUser) {
		mTccUser = tccUser;
	}

	public TccUser getTccUser() {
		return mTccUser;
	}

	/**
	 * The new OBU is rebuilt from its type only. While a PIN is required, or when there is no
	 * ObuAccess, the copy carries no category sets. mConfigWasSaved and the signal timestamp are
	 * not copied, so the copy starts at false and 0.
	 */
	public GWProConfig getCopy() {
		GWProConfig newConfig = new GWProConfig();

		newConfig.mObu = new OBU((getObu() != null) ? getObu().getType() : null);
		newConfig.mDevConnType = getDevConnType();
		if (mObuAccess != null) {
			newConfig.mObuAccess = mObuAccess.getCopy();
			if (mObuAccess.isObuPinRequired()) {
				newConfig.mObuConfigValues = null;
				newConfig.mUserInputConfigValues = null;
			} else {
				newConfig.mObuConfigValues = getObuConfigValues().getCopy();
				newConfig.mUserInputConfigValues = getUserInputConfigValues().getCopy();
			}
		} else {
			newConfig.mObuAccess = null;
			newConfig.mObuConfigValues = null;
			newConfig.mUserInputConfigValues = null;
		}

		newConfig.hostName = getHostName();
		newConfig.lastHostName = getLastHostName();
		newConfig.state = getState();
		newConfig.mCalibrationState = getCalibrationState();
		newConfig.mLastConfigSavedTimestamp = getLastConfigSavedTimestamp();

		newConfig.updateTccUser((mTccUser != null) ? mTccUser.getCopy() : null);

		newConfig.updateAvailableRxswinState(rxswinState);

		newConfig.setLastBleSecurityError(getLastBleSecurityError());

		return newConfig;
	}

	public void updateConfigSavedTime(long savedTimestamp) {
		mLastConfigSavedTimestamp = savedTimestamp;
	}

	public long getLastConfigSavedTimestamp() {
		return mLastConfigSavedTimestamp;
	}

	public void updateAvailableRxswinState(RxswinState.State state) {
		rxswinState = state;
	}

	/**
	 * The list lives in the OBU-side install config; the call is a no-op when either is absent.
	 */
	public void updateAvailableRxswinList(final ArrayList<Rxswin> rxswinList) {
		if (mObuConfigValues != null && mObuConfigValues.installConfig != null) {
			mObuConfigValues.installConfig.updateAvailableRxswinList(rxswinList);
		}
	}
	/**
	 * Clears by passing null to the same update used for setting.
	 */
	public void resetAvailableRxswinList() {
		if (mObuConfigValues != null && mObuConfigValues.installConfig != null) {
			mObuConfigValues.installConfig.updateAvailableRxswinList(null);
		}
	}

	public RxswinState.State getRxswinState() {
		return rxswinState;
	}

	/**
	 * Returns null when the OBU config or its install config is missing.
	 */
	public ArrayList<Rxswin> getAvailableRxswinList() {
		if (mObuConfigValues != null && mObuConfigValues.installConfig != null) {
			return mObuConfigValues.installConfig.getAvailableRxswinList();
		} else {
			return null;
		}
	}

	public IBtDevConnCallbacks.ble_result_code getLastBleSecurityError() {
		return mLastBleSecurityError;
	}

	public void setLastBleSecurityError(final IBtDevConnCallbacks.ble_result_code lastBleSecurityError) {
		mLastBleSecurityError = lastBleSecurityError;
	}

	public void clearLastBleSecurityError() {
		mLastBleSecurityError = null;
	}

}
