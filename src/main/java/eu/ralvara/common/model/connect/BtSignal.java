/*
 * Holds one device signal: its ids and name, a refresh interval, and the last value with state,
 * timestamp, type byte and BLE request context. Callers poll requiresUpdate with the current time
 * and store new readings through updateData or updateDataWithBleCtx. Storing a reading replaces
 * the timestamp, which restarts the refresh wait.
 */
package eu.ralvara.common.model.connect;

import eu.ralvara.common.helper.ObuSignalNameHelper;

import java.io.Serializable;

public class BtSignal implements Serializable {

    public enum SignalState { UNKOWN, VALID, INVALID, TIMEOUT, NOT_AVAILABLE, ERROR, TARGETTIME }

    private BtSignalIds ids = null;
    private String name;
    private long refreshInterval = 0;
    private String value = null;
    private SignalState state = null;
    private long signalTimestamp = 0;
    private byte type = 0;
    private byte bleReqCtx = 0;

    /**
     * The ids are looked up from the name through ObuSignalNameHelper.
     */
    public BtSignal(String name) {
        this.name = name;
        this.ids = ObuSignalNameHelper.getBtSignalIdsFromSignalName(name);
    }

    public BtSignal(BtSignalIds ids) {
        this.ids = ids;
    }

    public BtSignal(BtSignalIds ids, String name) {
        this.ids = ids;
        this.name = name;
    }

    public BtSignal(BtSignalIds ids, String name, long refreshInterval) {
        this.ids = ids;
        this.name = name;
        this.refreshInterval = refreshInterval;
    }

    public void updateData(final SignalState state, final String value, final long timestamp, final byte type ) {
        this.value = value;
        this.state = state;
        this.signalTimestamp = timestamp;
        this.type = type;
    }

    public void updateDataWithBleCtx(final SignalState state, final String value, final long timestamp, final byte type, byte bleBlockIndex) {
        this.bleReqCtx = bleBlockIndex;
        this.updateData(state, value, timestamp, type);
    }

    /**
     * A zero timestamp means the signal was never read, so it always asks for data. Otherwise,
     * timestamp 1000 with interval 500 gives false at 1400 and true from 1500. With interval 0,
     * every call returns true.
     */
    public boolean requiresUpdate(final long timestampNow) {
        if ( signalTimestamp==0 || (timestampNow-signalTimestamp)>=refreshInterval) {
            return true;
        }
        return false;
    }

    /**
     * The ids, name, refresh interval and request context stay, and the zero timestamp makes
     * requiresUpdate true again.
     */
    public void clearData() {
        value = null;
        state = null;
        signalTimestamp = 0;
        type = 0;
    }

    /**
     * Keeps an existing name, so only a signal created without one takes it.
     */
    public void addName(final String name) {
        if (this.name==null) {
            this.name = name;
        }
    }

    /**
     * Value "12" with state VALID gives "12 (VALID)"; null value and state give " (n/a)".
     */
    public String getDiagString() {
        String val = this.value!=null ? this.value : "";
        String stateText = this.state!=null ? this.state.toString() : "n/a";
        return val + " (" + stateText + ")";
    }

    public BtSignalIds getIds() {
        return ids;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public SignalState getState() {
        return state;
    }

    public long getRefreshInterval() {
        return refreshInterval;
    }

    public void setBleReqCtx(byte bleReqCtx) {
        this.bleReqCtx = bleReqCtx;
    }

    public byte getBleReqCtx() {
        return this.bleReqCtx;
    }

    public byte getType() {
        return type;
    }

    /**
     * Unlike a plain updateData, the copy also carries over the request context.
     */
    public BtSignal getCopy() {
        BtSignal newSignal = new BtSignal((ids != null ? ids.getCopy() : null), name, refreshInterval);
        newSignal.updateDataWithBleCtx(this.state, this.value, this.signalTimestamp, this.type, this.bleReqCtx);
        return newSignal;
    }

    public boolean hasSameIds(final byte groupId, final byte signalId) {
        return ids != null && ids.groupId == groupId && ids.signalId == signalId;
    }

}
