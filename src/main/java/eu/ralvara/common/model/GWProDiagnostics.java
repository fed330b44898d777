/*
 * Tracks a diagnostics session for an OBU. It holds the report categories, the current and
 * previous host names, and a lighter state machine than the configuration one. It also enforces
 * minimum gaps between direct config changes and routine calls sent to the OBU. ObuAccess is never
 * created here; it is only set through syncObuAccess. init must run before the delegating set and
 * update methods, because it creates the report categories they use.
 */
package eu.ralvara.common.model;

import eu.ralvara.common.model.gwproconfig.GWProConfigCategories;
import eu.ralvara.common.model.gwproconfig.ObuAccess;
import eu.ralvara.common.model.gwprodiagnostics.GWProDiagnosticsCategories;

import java.io.Serializable;
import java.util.Date;

/**
 * Class managing diagnostics of the GWPro
 */
public class GWProDiagnostics implements Serializable {

    public enum State {
        UNKNOWN,
        NOT_CONNECTED,
        CONFIG_READ,
        SIGNALS_UPDATED,
        REPORT_CHANGED,
        REPORT_CHANGED_RESET,
        SAVE_REPORT,
        REPORT_SAVED,
        WAIT_REBOOT,
    }

	public enum Cmd {
		CHANGE_DIAG_VALUE,
        RESET_DIAGNOSTICS,
		DIRECT_CONFIG_CHANGE,
		DIRECT_ROUTINE_CALL,
		SAVE_REPORT_ON_OBU,
        REQUEST_ACTION,
    }

	public enum Action {
		REQUEST_TCO_FMS_CHECK,
	}


    /**
     * Public, static and non-final, so these gaps can be changed globally; over BLE a config
     * change needs 30 000 ms instead of 10 000 ms.
     */
    public static long MIN_DELAY_MS_DIRECT_CONFIG_CHANGE = (10 * 1000);
    public static long MIN_DELAY_MS_DIRECT_CONFIG_CHANGE_BLE = (30 * 1000);
	public static long MIN_DELAY_MS_DIRECT_ROUTINE_CALL = (10 * 1000);

    private OBU mObu;
    private DevConnType mDevConnType;
    private GWProDiagnosticsCategories mDiagReportValues;	// config currently loaded from OBU
    private ObuAccess mObuAccess;

    private String hostName;
    private String lastHostName;
    private State state;

    // variables to check if new data was properly saved (after confirmation)
    private long mLastReportSavedTimestamp;

	// variables to check, when last command should have been executed directly on OBU (and not by user)
	private Date lastDirectConfigChange;
	private Date lastDirectRoutineCall;

    /**
     * Leaves the report categories and OBU null until init.
     */
    public GWProDiagnostics() {
        mDevConnType = null;
        mLastReportSavedTimestamp = 0;
        mObuAccess = null;

		lastDirectConfigChange = null;
		lastDirectRoutineCall = null;
    }

    public OBU getObu() {
        return mObu;
    }

	/**
	 * Delegates to the report categories, which exist only after init.
	 */
	public void setConfigFromObuConfig(GWProConfigCategories obuConfig) {
		mDiagReportValues.setConfigFromObuConfig(obuConfig);
	}

	public void setConfigFromOBU(GWProParams mGWProParams, GWProSignals mGWProSignals) {
		mDiagReportValues.setConfigFromOBU(mGWProParams, mGWProSignals);
	}

	public void updateSignalsFromObu(GWProSignals mGWProSignals) {
		mDiagReportValues.updateSignalsFromObu(mGWProSignals);
	}

    /**
     * A repeated call reinitialises the existing categories instead of replacing them, and clears
     * both throttle timestamps so direct actions are allowed at once.
     */
    public void init(OBU obu) {
        mObu = obu;
        hostName = null;
        if (mDiagReportValues == null) {
            mDiagReportValues = new GWProDiagnosticsCategories(mObu);
        } else {
            mDiagReportValues.init();
        }

        lastDirectConfigChange = null;
		lastDirectRoutineCall = null;
    }

    public ObuAccess getObuAccess() {
        return mObuAccess;
    }

	/**
	 * Stores the given instance itself, so this object and the caller hold the same ObuAccess.
	 */
	public void syncObuAccess(ObuAccess obuAccess) {
		mObuAccess = obuAccess;
	}

    /**
     * Same host rule as the configuration session, but it touches no ObuAccess and so works before
     * syncObuAccess.
     */
    public void setHostName(String newHostName, boolean removeLast, boolean keepNewHostAsLastHost) {
        this.lastHostName = (keepNewHostAsLastHost) ? newHostName : removeLast ? "" : hostName;
        this.state = State.UNKNOWN;

        this.hostName = newHostName;
    }

    public boolean isObuChangeDetected() {
        if (hostName != null && hostName.length() > 0 && lastHostName != null) {
            // compare last hostname with the one returned by the OBU
            return !(hostName.equals(lastHostName));
        } else {
            return false;
        }
    }

    /**
     * Unlike configuration, changes are also accepted in REPORT_SAVED and WAIT_REBOOT, but not in
     * SIGNALS_UPDATED or REPORT_CHANGED_RESET.
     */
    public boolean canAcceptDiagChange() {
        return ((state == State.CONFIG_READ) || (state == State.REPORT_CHANGED) || (state == State.REPORT_SAVED) || (state == State.WAIT_REBOOT));
    }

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

    public void setState(State newState) {
        this.state = newState;
    }

    public State getState() {
        return this.state;
    }

    /**
     * Only CONFIG_READ is guarded: it applies from null, UNKNOWN, NOT_CONNECTED or WAIT_REBOOT;
     * every other state is stored as given.
     */
    public void updateState(State newState) {
        if (newState == State.CONFIG_READ) {
            if (state == null || state == State.UNKNOWN || state == State.NOT_CONNECTED || state == State.WAIT_REBOOT) {
				// when initially set with config
                state = newState;
            } else {
				// albeit config read from OBU, we do not change state, this is to keep UI updated
            }
        } else {
            // default, no constraints
            state = newState;
        }
    }

    public GWProDiagnosticsCategories getDiagReportValues() {
		return mDiagReportValues;
	}

    /**
     * Report values are left out while a PIN is required or no ObuAccess is set. The Date fields
     * are shared references, but this class only ever reassigns them.
     */
    public GWProDiagnostics getCopy() {
        GWProDiagnostics newDiagnostics = new GWProDiagnostics();

        newDiagnostics.mObu = new OBU((getObu() != null) ? getObu().getType() : null);
        newDiagnostics.mDevConnType = mDevConnType;
        if (mObuAccess != null) {
            newDiagnostics.mObuAccess = mObuAccess.getCopy();
            if (mObuAccess.isObuPinRequired()) {
                newDiagnostics.mDiagReportValues = null;
            } else {
                newDiagnostics.mDiagReportValues = getDiagReportValues().getCopy();
            }
        } else {
            newDiagnostics.mObuAccess = null;
            newDiagnostics.mDiagReportValues = null;
        }

        newDiagnostics.hostName = getHostName();
        newDiagnostics.lastHostName = getLastHostName();
        newDiagnostics.state = getState();

        newDiagnostics.lastDirectConfigChange = lastDirectConfigChange;
		newDiagnostics.lastDirectRoutineCall = lastDirectRoutineCall;

        newDiagnostics.mLastReportSavedTimestamp = getLastReportSavedTimestamp();

		return newDiagnostics;
	}

    /**
     * Example: over BLE with the last change 20 s ago, 20 000 < 30 000 gives false; on any other
     * or null connection type the 10 000 ms gap applies and it gives true.
     */
    public synchronized boolean configChangeAllowed() {
		if (lastDirectConfigChange != null) {
            long minDelayMs = (mDevConnType == DevConnType.DEV_CONN_TYPE_BLE) ? MIN_DELAY_MS_DIRECT_CONFIG_CHANGE_BLE: MIN_DELAY_MS_DIRECT_CONFIG_CHANGE;
            return (((new Date()).getTime() - lastDirectConfigChange.getTime()) >= minDelayMs);
		} else {
			return true;
		}
	}

	/**
	 * Records now as the last change, so configChangeAllowed is false until the minimum gap
	 * passes; resetDirectConfigChange lifts the block at once.
	 */
	public synchronized void requestDirectConfigChange() {
		lastDirectConfigChange = new Date();
	}

	public synchronized void resetDirectConfigChange() {
		lastDirectConfigChange = null;
	}

	/**
	 * Uses the fixed 10 000 ms gap whatever the connection type.
	 */
	public synchronized boolean routineCallAllowed() {
		if (lastDirectRoutineCall != null) {
			return (((new Date()).getTime() - lastDirectRoutineCall.getTime()) >= MIN_DELAY_MS_DIRECT_ROUTINE_CALL);
		} else {
			return true;
		}
	}

	public synchronized void requestDirectRoutineCall() {
		lastDirectRoutineCall = new Date();
	}

	public synchronized void resetDirectRoutineCall() {
		lastDirectRoutineCall = null;
	}

	public synchronized void setDevConnType(DevConnType devConnType) {
		this.mDevConnType = devConnType;
	}

    public void updateReportSavedTime(long savedTimestamp) {
        mLastReportSavedTimestamp = savedTimestamp;
    }

    public long getLastReportSavedTimestamp() {
        return mLastReportSavedTimestamp;
    }

    /**
     * Always returns true.
     */
    public boolean isListening4Signals() {
		return true;
    }
}
