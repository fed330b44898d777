/*
 * Tracks one OBU's firmware update. It holds the OBU, its access data, its hostname, its
 * connection flag, the installed and offered versions, and a progress state with an optional
 * message. Static helpers group states into starting, active, transmitted and startable sets.
 * updateState protects the in-progress states, so those states change only when forced.
 * setObuVersion can reset a transmitted update to UNKNOWN once the device reports a version.
 * getCopy duplicates the instance, copies the access data through its own getCopy and copies the
 * state directly.
 */
package eu.ralvara.common.model;

import eu.ralvara.common.model.gwproconfig.ObuAccess;

import java.io.Serializable;

/**
 * Container class for storing update state of OBU
 *
 */
public class ObuUpdateState implements Serializable {

    public enum DataReqType { UNDEFINED, UPDATE_STATE }

    public enum State { UNKNOWN, NOT_CONNECTED, OLD_VERSION_DETECTED, UPDATE_AVAILABLE, UPDATE_WRONG_IP, UPDATE_STARTING,
                            UPDATE_STARTED, UPDATE_WAIT4CONNECTION,
                            UPDATE_CONNECTED, UPDATE_RUNNING, UPDATE_TRANSMITTED, UPDATE_FLASHING, UPDATE_FAILED,
                            UPDATE_VERSION_DETECTED, NEW_VERSION_DETECTED, VERSION_FORMAT_NOT_SUPPORTED, PIN_REQUIRED, MUST_CHECK_FOR_UPDATE,
                            UPDATE_NOT_POSSIBLE}
    /**
     * Every Cmd constant name begins with this prefix.
     */
    public static final String UPDATE_CMD_PREFIX = "UPDATE_";
    public enum Cmd { UPDATE_START, UPDATE_ABORT, UPDATE_FORCE_START }

    private OBU mObu ;
    private ObuAccess mObuAccess ;
    private String hostName ;
    private boolean bIsObuConnected;
    private String obuVersion ;
    private Integer obuSecureVersion;
    private String updateVersion;
    private Boolean isTwoStepUpdate;
    private State state;
    private String message ;


    /**
     * State is set to UNKNOWN after init, because init itself never sets the state.
     */
    public ObuUpdateState(OBU obu, String hostname, String updateVersion, Boolean isTwoStepUpdate, boolean bIsObuConnected) {
        this.mObuAccess = null;
        this.obuVersion = null;
        this.obuSecureVersion = null;
        this.updateVersion = null;
        this.isTwoStepUpdate = null;
        this.message = null;
        init(obu, hostname, updateVersion, isTwoStepUpdate, bIsObuConnected);
        state = State.UNKNOWN;
    }

    public OBU getObu() {return mObu;}

    /**
     * Each call builds a fresh ObuAccess for the given OBU, replacing any earlier one. It does not
     * touch the state, the message or the installed OBU version.
     */
    public void init(OBU obu, String hostname, String updateVersion, Boolean isTwoStepUpdate, boolean bIsObuConnected) {
        this.mObu = obu;
        this.hostName = hostname;
        this.bIsObuConnected = bIsObuConnected;

        this.mObuAccess = new ObuAccess();
        this.mObuAccess.init(null,this.mObu);

        this.updateVersion = updateVersion;
        this.isTwoStepUpdate = isTwoStepUpdate;
    }

    /**
     * Just update the available update version
     * @param updateVersion
     */
    public void updateUpdateVersion(String updateVersion, Boolean isTwoStepUpdate) {
        this.updateVersion = updateVersion;
        this.isTwoStepUpdate = isTwoStepUpdate;
    }


    /**
     *
     * Checks if update is in a kind of 'start' phase
     * @param state
     * @return
     */
    public static boolean isUpdateStarting(State state) {
        return state==State.UPDATE_STARTING || state==State.UPDATE_STARTED;
    }

    /**
     * Check if an update is in some kind of "progress state"
     * @param state
     * @return
     */
    public static boolean isUpdateActive(State state) {
        return state == State.UPDATE_STARTED || state == State.UPDATE_WAIT4CONNECTION
                    || state == State.UPDATE_CONNECTED || state == State.UPDATE_RUNNING ;
    }

    /**
     * Check if update state indicates that datas are transmitted to the OBU
     *
     * @param state
     * @return
     */
    public static boolean isUpdateTransmitted(State state) {
        return state == State.UPDATE_TRANSMITTED || state == State.UPDATE_FLASHING;
    }

    /**
     *
     * Check if a new update may be started at some state
     *
     * @param state
     * @param allowUpdateRetry
     * @return
     */
    public static boolean canStartUpdate(State state, boolean allowUpdateRetry) {
        // Without retry, only UPDATE_AVAILABLE allows a start. For example, UPDATE_FAILED with
        // allowUpdateRetry false gives false, and with allowUpdateRetry true gives true.
        return state == State.UPDATE_AVAILABLE
                || (allowUpdateRetry && (state == State.NEW_VERSION_DETECTED || state == State.UPDATE_VERSION_DETECTED
                || state == State.VERSION_FORMAT_NOT_SUPPORTED || state == State.OLD_VERSION_DETECTED
                || state == State.UPDATE_FAILED));
    }


    public ObuAccess getObuAccess() {
        if (this.mObuAccess != null) {
            return this.mObuAccess;
        }
        return null;
    }

    public String getHostName() {
        return this.hostName;
    }

    /**
     * Update the current state
     * @param newState new state
     * @param bForceState force state change if needed. SOme states are somehow locked / protected from changes
     * @param message provide additional message in special cases
     */
    public void updateState(State newState, boolean bForceState, String message) {
        // A missing state accepts any new state, whether or not the change is forced.
        if (this.state == null) {
            this.state = newState;
            this.message = message;
            return;
        }
        // UPDATE_WAIT4CONNECTION is not in this protected list, so it can be changed without
        // forcing. An unforced change to a protected state is ignored, and so is its message.
        switch (this.state) {
            case UPDATE_STARTING:
            case UPDATE_STARTED:
            case UPDATE_CONNECTED:
            case UPDATE_RUNNING:
            case UPDATE_TRANSMITTED:
            case UPDATE_FLASHING: {
                // those update states are blocked, requiring a force state change in order to change them
                if (bForceState) {
                    this.state = newState;
                    this.message = message;
                }
                break;
            }
            default: {
                this.state = newState;
                this.message = message;
                break;
            }
        }
    }


    public State getState() {
        return this.state;
    }

    public String getMessage() {return this.message; }

    public void setObuVersion(String obuVersion, Integer obuSecureVersion) {
        // A non-null reported version resets the state to UNKNOWN only when the state is
        // UPDATE_TRANSMITTED or UPDATE_FLASHING. In every other state, just the version fields are
        // updated.
        if (obuVersion!=null && !isUpdateStarting(this.state) && !isUpdateActive(this.state) && isUpdateTransmitted(this.state)) {
            this.state = State.UNKNOWN;
        }
        this.obuVersion = obuVersion;
        this.obuSecureVersion = obuSecureVersion;
    }

    public String getObuVersion() {
        return obuVersion;
    }

    public String getUpdateVersion() { return updateVersion; }

    public Boolean isTwoStepUpdate() { return isTwoStepUpdate; }


    /**
     * The constructor's init creates an ObuAccess that is then replaced by a copy of this one. The
     * state is assigned directly, so the copy keeps a protected state without going through
     * updateState. The OBU object itself is shared, not copied.
     */
    public ObuUpdateState getCopy() {
        ObuUpdateState newState = new ObuUpdateState(mObu, hostName, updateVersion, isTwoStepUpdate, bIsObuConnected);
        newState.obuVersion = this.obuVersion;
        newState.obuSecureVersion = this.obuSecureVersion;

        if (mObuAccess != null) {
            newState.mObuAccess = mObuAccess.getCopy();
        } else {
            newState.mObuAccess = null;
        }

        newState.state = getState();
        newState.message = getMessage();

        newState.bIsObuConnected = this.bIsObuConnected;

        return newState;
    }

    public boolean isbIsObuConnected() {
        return bIsObuConnected;
    }

    public void setbIsObuConnected(boolean bIsObuConnected) {
        this.bIsObuConnected = bIsObuConnected;
    }

}
