package eu.ralvara.common.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

/**
 * stores all temperature alarms of an asset
 */
public class AssetTccAlarms implements Serializable {

    public enum FavoriteCmds {
        CLEAR_ALL,
        SET_FAVS,
        SAVE_CUR
    };

    public enum TccAlarmState {
        UNKNOWN,
        ERROR,
        REQUESTED_ACTIVE,
        REQUESTED_INACTIVE,
        ACTIVE,
        INACTIVE,
        ACTIVE_REMOTE,
        INACTIVE_REMOTE,
        RANGE_REMOVED,
        WAITING
    }

    /**
     * Every per-sensor array and list is indexed 0..11. The comma-separated channel lists returned
     * below use idx + 1, so channels are 1..12 there.
     */
    public final static int MAX_NUM_TEMPERATURE_SENSORS = 12;
    public final static long TCC_ALARM_MGR_REQUEST_CONFIRMATION_TIMEOUT = 1000 * 60 * 10; // wait 10 minutes for a response from the server...

    /**
     * All of these stay null until init(). The index-based accessors check for that, but
     * addPossibleRange and the favorite methods do not.
     */
    private ArrayList<ArrayList<TemperatureRange>> mTemperatureRangesAvailable = null;
    private String[] mSelectedTemperatureRangeIds = null;
    private TccAlarmState[] mTccAlarmStatesTemperatures = null;
    private String[] mFavoriteAlarms = null;
    private String mAssetName = null;
    private String mAssetId = null;
    /**
     * Set when a change request is issued. It is cleared by isConfirmationPending() once nothing
     * is REQUESTED_* any more, or by resetTimeout().
     */
    private Date lastPendingRequest = null;

    public AssetTccAlarms() {
    }

    /**
     * Must be called before use. It rebuilds every per-sensor structure with no range selected, no
     * favorite and state UNKNOWN.
     */
    public void init(String assetId) {
        mAssetId = assetId;
        mAssetName = null;
        lastPendingRequest = null;  // null means no request pending
        mTemperatureRangesAvailable = new ArrayList<>();
        mSelectedTemperatureRangeIds = new String[MAX_NUM_TEMPERATURE_SENSORS];
        mFavoriteAlarms = new String[MAX_NUM_TEMPERATURE_SENSORS];
        mTccAlarmStatesTemperatures = new TccAlarmState[MAX_NUM_TEMPERATURE_SENSORS];
        for (int i = 0; i < MAX_NUM_TEMPERATURE_SENSORS; i++) {
            mTemperatureRangesAvailable.add(new ArrayList<TemperatureRange>());
            mSelectedTemperatureRangeIds[i] = null;
            mFavoriteAlarms[i] = null;
            mTccAlarmStatesTemperatures[i] = TccAlarmState.UNKNOWN;
        }
    }

    public TccAlarmState getTemperatureAlarmState(int idx) {
        if ((idx < 0) || (idx >= MAX_NUM_TEMPERATURE_SENSORS) || (mTccAlarmStatesTemperatures == null)) {
            return TccAlarmState.UNKNOWN;
        } else {
            return mTccAlarmStatesTemperatures[idx];
        }
    }

    public void setTemperaturealarmTccState(int idx, TccAlarmState state) {
        if ((idx >= 0) && (idx < MAX_NUM_TEMPERATURE_SENSORS) && (mTccAlarmStatesTemperatures != null)) {
            mTccAlarmStatesTemperatures[idx] = state;
        }
    }

    /**
     * Returns a copy with the current alarm state written into it, so the stored range is never
     * modified. If no selected range is found, the result is a NONE placeholder when the state is
     * known. Otherwise, including an idx out of range, it is a LOADING placeholder in state
     * WAITING.
     */
    public TemperatureRange getSelectedTemperatureRange(int idx) {
        if ((idx >= 0) && (idx < MAX_NUM_TEMPERATURE_SENSORS) && (mSelectedTemperatureRangeIds != null) && (mTemperatureRangesAvailable != null)) {
            String selectedRangeId = mSelectedTemperatureRangeIds[idx];
            ArrayList<TemperatureRange> ranges = mTemperatureRangesAvailable.get(idx);
            if ((ranges != null) && (selectedRangeId != null) && (selectedRangeId.length() > 0)) {
                for (TemperatureRange range : ranges) {
                    if (selectedRangeId.equals(range.getId())) {
                        TemperatureRange rangeCpy = range.getCopy();
                        rangeCpy.setRangeState(getTemperatureAlarmState(idx));
                        return rangeCpy;
                    }
                }
            }
        }
        if ((getPossibleRanges(idx) != null) && (getTemperatureAlarmState(idx) != TccAlarmState.UNKNOWN)) {
            TemperatureRange noRange = new TemperatureRange("");
            noRange.setType(TemperatureRange.RangeType.NONE);
            noRange.setRangeState(getTemperatureAlarmState(idx));
            return noRange; // we have a valid alarm state but no range of interest
        } else {
            TemperatureRange noRange = new TemperatureRange("");
            noRange.setType(TemperatureRange.RangeType.LOADING);
            noRange.setRangeState(TccAlarmState.WAITING);
            return noRange; // waiting for something...
        }
    }

    public String getSelectedTemperatureRangeId(int idx) {
        if ((idx < 0) || (idx >= MAX_NUM_TEMPERATURE_SENSORS) || (mSelectedTemperatureRangeIds == null)) {
            return null;
        } else {
            return mSelectedTemperatureRangeIds[idx];
        }
    }

    /**
     * Writes range and state without touching lastPendingRequest. It is used for state that needs
     * no server confirmation.
     */
    public void setSelectedRangeAndState(int idx, String rangeId, TccAlarmState state) {
        if ((idx >= 0) && (idx < MAX_NUM_TEMPERATURE_SENSORS) && (mSelectedTemperatureRangeIds != null) && (mTccAlarmStatesTemperatures != null)) {
            mSelectedTemperatureRangeIds[idx] = rangeId;
            mTccAlarmStatesTemperatures[idx] = state;
        }
    }

    /**
     * A null rangeId asks for deactivation (REQUESTED_INACTIVE). Returns true, and restarts the
     * pending timer, only when something has to be sent. Example: the selection is already "A" and
     * ACTIVE; requesting "A" returns false. With INACTIVE it switches to REQUESTED_ACTIVE and
     * returns true.
     */
    public boolean requestSelectedTemperatureRangeId(int idx, String rangeId) {
        if ((idx >= 0) && (idx < MAX_NUM_TEMPERATURE_SENSORS) && (mSelectedTemperatureRangeIds != null) && (mTccAlarmStatesTemperatures != null)) {
            final TccAlarmState newState = rangeId == null ? TccAlarmState.REQUESTED_INACTIVE : TccAlarmState.REQUESTED_ACTIVE;
            String oldRange = mSelectedTemperatureRangeIds[idx];
            // Null-aware inequality: false when both are null or both are equal strings.
            if (((oldRange != null) || (rangeId != null)) && ((oldRange == null) || (!oldRange.equals(rangeId)))) {
                // range really changed
                mSelectedTemperatureRangeIds[idx] = rangeId;
                if (mTccAlarmStatesTemperatures[idx] != newState) mTccAlarmStatesTemperatures[idx] = newState; // state change
                lastPendingRequest = new Date();    // sent a request to the server, restart timer...
                return true;
            } else if (mTccAlarmStatesTemperatures[idx] != newState) {
                // range did not change, but the state does.
                if (((newState == TccAlarmState.REQUESTED_ACTIVE) && (mTccAlarmStatesTemperatures[idx] == TccAlarmState.ACTIVE)) ||
                        ((newState == TccAlarmState.REQUESTED_INACTIVE) && (mTccAlarmStatesTemperatures[idx] == TccAlarmState.INACTIVE))) {
                    return false;   // we already have that state.
                } else {
                    // we have a change.
                    mTccAlarmStatesTemperatures[idx] = newState;
                    lastPendingRequest = new Date();    // sent a request to the server, restart timer...
                    return true;
                }
            }
        }
        return false;
    }

    public String getmAssetId() {
        return mAssetId;
    }

    public void addPossibleRange(int idx, TemperatureRange range) {
        // No bounds or init check here. An idx outside 0..11 throws IndexOutOfBoundsException.
        mTemperatureRangesAvailable.get(idx).add(range);
    }

    public ArrayList<TemperatureRange> getPossibleRanges(int idx) {
        if ((idx < 0) || (idx >= MAX_NUM_TEMPERATURE_SENSORS) || (mTemperatureRangesAvailable == null)) {
            return null;
        }
        return mTemperatureRangesAvailable.get(idx);
    }

    public boolean hasActiveAlarm() {
        if (mSelectedTemperatureRangeIds != null) {
            for (int i = 0; i < MAX_NUM_TEMPERATURE_SENSORS; i++) {
                String alarmId = mSelectedTemperatureRangeIds[i];
                if ((alarmId != null) && (alarmId.length() > 0)) {
                    return true;
                }
            }
        }
        return false;
    }

    // used to not generate alarms, when these have not changed.
    public String mergeAlarmsAndGetListMissingOfSensors(AssetTccAlarms notifyEntity) {
        String missingList = null;
        if (notifyEntity != null) {
            for (int idx = 0; idx < MAX_NUM_TEMPERATURE_SENSORS; idx++) {
                String rangeId = getSelectedTemperatureRangeId(idx);
                if ((rangeId != null) && (rangeId.length() > 0)) {
                    // do we have a range with that name?
                    ArrayList<TemperatureRange> ranges = notifyEntity.getPossibleRanges(idx);
                    boolean hasRange = false;
                    if ((ranges != null) && (ranges.size() > 0)) {
                        for (TemperatureRange range : ranges) {
                            if (rangeId.equals(range.getId())) {
                                notifyEntity.setSelectedRangeAndState(idx, rangeId, getTemperatureAlarmState(idx));
                                hasRange = true;
                                break;
                            }
                        }
                    }
                    if (!hasRange) {
                        if (missingList == null) {
                            missingList = Integer.toString(idx + 1);
                        } else {
                            missingList += ", " + Integer.toString(idx + 1);
                        }
                        notifyEntity.setSelectedRangeAndState(idx, null, TccAlarmState.RANGE_REMOVED);
                    }
                } else {
                    // no range selected... just copy the state
                    notifyEntity.setSelectedRangeAndState(idx, null, getTemperatureAlarmState(idx));
                }
            }
        }
        return missingList;
    }

    // returns a list of temperature channels, that have an alarm... This list is
    // used, to generate alarms, when the state changes. If the state does not change
    // no alarms are generated.
    public String updateAlarmStates(AssetTccAlarms notifyEntity) {
        String updatedList = null;
        if (notifyEntity != null) {
            for (int idx = 0; idx < MAX_NUM_TEMPERATURE_SENSORS; idx++) {
                boolean updateAlarm = false;
                String myRangeId = getSelectedTemperatureRangeId(idx);
                String notifyRangeId = notifyEntity.getSelectedTemperatureRangeId(idx);
                TccAlarmState myState = getTemperatureAlarmState(idx);
                TccAlarmState notifyState = notifyEntity.getTemperatureAlarmState(idx);
                // Same range on both sides (both null or equal) only takes over the incoming state
                // and raises no alarm. Note that "" and null count as different.
                if (((myRangeId == null) && (notifyRangeId == null)) || ((myRangeId != null) && (myRangeId.equals(notifyRangeId)))) {
                    // we have no rangeChange.. so just copy the state.
                    setTemperaturealarmTccState(idx, notifyState);
                } else {
                    // hm range changed... or messed up?
                    if ((notifyRangeId != null) && (notifyRangeId.length() > 0)) {
                        // The incoming range is non-empty and different from ours. If it is in our
                        // list it becomes ACTIVE_REMOTE; if not, ERROR. While our own REQUESTED_*
                        // change is pending, the entry is left alone until the pending time
                        // reaches 10 minutes. A duration of -1 (no recorded request) never reaches
                        // it.
                        ArrayList<TemperatureRange> ranges = getPossibleRanges(idx);
                        boolean foundRange = false;
                        if ((ranges != null) && (ranges.size() > 0)) {
                            for (TemperatureRange range : ranges) {
                                if (notifyRangeId.equals(range.getId())) {
                                    // notify range found... all good...
                                    // but still we have to check, if the user is in the process
                                    // of changing this temperature range... and wait for the server to confirm.
                                    if ((myState == TccAlarmState.REQUESTED_ACTIVE) || (myState == TccAlarmState.REQUESTED_INACTIVE)) {
                                        // we have to wait for a confirmation by the server.
                                        if (getLastPendingRequestDuration() >= TCC_ALARM_MGR_REQUEST_CONFIRMATION_TIMEOUT) {
                                            // request timeout... our request was not processed by the server...
                                            setSelectedRangeAndState(idx, notifyRangeId, TccAlarmState.ACTIVE_REMOTE);
                                            updateAlarm = true;
                                        }
                                    } else {
                                        setSelectedRangeAndState(idx, notifyRangeId, TccAlarmState.ACTIVE_REMOTE);
                                        updateAlarm = true;
                                    }
                                    foundRange = true;
                                    break;
                                }
                            }
                        }
                        if (!foundRange) {
                            // range not existing... and we have not pending request...
                            // so either our app is buggy or the user deleted a range while notimeApp was not running
                            // or we are not up to date, so wait for our list to be refreshed from the server.
                            if ((myState == TccAlarmState.REQUESTED_ACTIVE) || (myState == TccAlarmState.REQUESTED_INACTIVE)) {
                                // we have to wait for a confirmation by the server.
                                if (getLastPendingRequestDuration() >= TCC_ALARM_MGR_REQUEST_CONFIRMATION_TIMEOUT) {
                                    // request timeout... and the server could not process our alarm...
                                    // we have to inform the user, so we setSelection and Set an error state.
                                    setSelectedRangeAndState(idx, notifyRangeId, TccAlarmState.ERROR); // show error
                                    updateAlarm = true;
                                }
                            } else {
                                // no processing of alarm, so just set error (if copy).
                                setSelectedRangeAndState(idx, notifyRangeId, TccAlarmState.ERROR);
                                updateAlarm = true;
                            }

                        }
                    } else {
                        // we are in an inactive state... if notifyRange does not match... so
                        // we have to clear out the local state, except if we are waiting for a confirmation
                        // from the server (we did an alarm change and wait for the server)
                        if (myState == TccAlarmState.REQUESTED_ACTIVE) {
                            // we have to wait for a confirmation by the server.
                            if (getLastPendingRequestDuration() >= TCC_ALARM_MGR_REQUEST_CONFIRMATION_TIMEOUT) {
                                // request timeout... we DID issue a request, but the server timed out...
                                // so we force deactivation here... but just switch to inative alarmstate,
                                // the user has to remove the desired, but disabled or removed range! IMPORTANT !!
                                setSelectedRangeAndState(idx, null, TccAlarmState.INACTIVE);
                                setSelectedRangeAndState(idx, null, TccAlarmState.INACTIVE_REMOTE);
                                updateAlarm = true;
                            }
                        } else if (myState == TccAlarmState.REQUESTED_INACTIVE) {
                            // our deactivation request is confirmed by the server
                            setSelectedRangeAndState(idx, null, TccAlarmState.INACTIVE);
                        } else {
                            // we just issued a no pending request, so we have a change that was not initiated by our App
                            // simply show the new state, but attached the temperature range (or null, if this is the case)
                            setSelectedRangeAndState(idx, null, TccAlarmState.INACTIVE_REMOTE);
                            updateAlarm = true;
                        }
                    }
                }

                // Same 1-based ", "-separated format as mergeAlarmsAndGetListMissingOfSensors,
                // e.g. "1, 12".
                if (updateAlarm) {
                    if (updatedList == null) {
                        updatedList = Integer.toString(idx + 1);
                    } else {
                        updatedList += ", " + Integer.toString(idx + 1);
                    }
                }
            }
        }
        return updatedList;
    }

    /**
     * A null name is ignored, keeping the previous one.
     */
    public void setAssetName(String assetName) {
        if (assetName != null) {
            mAssetName = assetName;
        }
    }

    public String getAssetName(){
       return mAssetName;
    }

    /**
     * Side effect: when no channel is REQUESTED_*, the pending timestamp is cleared. Before init()
     * it returns false without touching anything.
     */
    public boolean isConfirmationPending() {
        if (mTccAlarmStatesTemperatures != null) {
            for (int i = 0; i < MAX_NUM_TEMPERATURE_SENSORS; i++) {
                TccAlarmState state = mTccAlarmStatesTemperatures[i];
                if ((state != null) && ((state == TccAlarmState.REQUESTED_ACTIVE) || (mTccAlarmStatesTemperatures[i] == TccAlarmState.REQUESTED_INACTIVE))) {
                    return true;
                }
            }
            lastPendingRequest = null;  // no request pending anymore
        }
        return false;
    }

    /**
     * Milliseconds since the last request, or -1 when none is recorded. Since -1 is below the
     * timeout, a missing timestamp never times out.
     */
    public long getLastPendingRequestDuration() {
        if (lastPendingRequest != null) {
            return new Date().getTime() - lastPendingRequest.getTime();
        } else {
            return -1;
        }
    }

    public void resetTimeout() {
        lastPendingRequest = null;
    }

    // for saving the current alarms as preset selection
    public boolean hasFavoriteAlarms() {
        if ((mFavoriteAlarms != null) && (mFavoriteAlarms.length > 0)) {
            for (String id : mFavoriteAlarms) {
                if ((id != null) && (id.length() > 0)) return true;
            }
        }
        return false;
    }

    /**
     * Copies the references of all 12 selections, including nulls. Throws NullPointerException
     * before init().
     */
    public synchronized void setCurrentSelectionAsFavorites() {
        for (int i = 0; i < MAX_NUM_TEMPERATURE_SENSORS; i++) {
            mFavoriteAlarms[i] = mSelectedTemperatureRangeIds[i];
        }
    }

    /**
     * Returns a copy, so callers cannot change the stored favorites. Returns null when no
     * non-empty favorite exists.
     */
    public synchronized String[] getFavoriteAlarms() {
        if (hasFavoriteAlarms()) {
            String fav[] = new String[MAX_NUM_TEMPERATURE_SENSORS];
            for (int i = 0; i < MAX_NUM_TEMPERATURE_SENSORS; i++) {
                fav[i] = mFavoriteAlarms[i];
            }
            return fav;
        } else {
            return null;
        }
    }

    public void setFavoriteRangeId(int idx, String favId) {
        if ((idx >= 0) && (idx < MAX_NUM_TEMPERATURE_SENSORS) && (mFavoriteAlarms != null)) {
            if (mFavoriteAlarms != null) {
                mFavoriteAlarms[idx] = favId;
            }
        }
    }

    // can check the payload and make sure that the list only contains valid favorites.
    public boolean checkAndUpdateFavoriteList(String favoriteIds[], boolean trimList) {
        // Only arrays of exactly 12 entries are processed; anything else returns false and changes
        // nothing. Null or empty entries leave the stored favorite at that index untouched.
        // Returns true only if an unknown id was cleared, which can only happen with trimList.
        if ((favoriteIds != null) && (favoriteIds.length == MAX_NUM_TEMPERATURE_SENSORS)) {
            boolean trimmed = false;
            for (int i = 0; i < MAX_NUM_TEMPERATURE_SENSORS; i++) {
                String id = favoriteIds[i];
                if ((id != null) && (id.length() > 0)) {
                    boolean foundId = false;

                    ArrayList<TemperatureRange> ranges = getPossibleRanges(i);
                    if ((ranges != null) && (ranges.size() > 0)) {
                        for (TemperatureRange range : ranges) {
                            if (id.equals(range.getId())) {
                                foundId = true;
                                break;
                            }
                        }
                    }
                    if (!foundId) {
                        if (trimList) {
                            // we do not have such an id, so clear it.
                            setFavoriteRangeId(i, null);
                            trimmed = true;
                            continue;
                        } // else just check and report...
                    }
                    // we pass this here, if trim is not given, if trim is, but found id...
                    // means keep it.
                    setFavoriteRangeId(i, id);
                }
            }
            return trimmed;
        }
        return false;   // list not valid (wrong size)
    }
}
