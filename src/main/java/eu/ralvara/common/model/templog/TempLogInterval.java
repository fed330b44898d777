/*
 * Tracks one temperature-log request over a time range as a small state machine with a cloud path
 * and a BLE path. A new request can start only from NONE or a finished state (timeout, success,
 * error), and only into CLOUD_REQUESTED or BLE_CONNECTING. The BLE path then moves through
 * onBleState toward BLE_REQUESTED. While a state is REQUESTED, onResult or timeout settle it.
 * reset returns to NONE and clears both times.
 */
package eu.ralvara.common.model.templog;

import java.io.Serializable;

public class TempLogInterval implements Serializable
{
    public enum TempLogReqState
    {
        UNKNOWN,
        NONE,
        CLOUD_REQUESTED,
        CLOUD_TIMEOUT,
        CLOUD_SUCCESS,
        CLOUD_ERROR,
        BLE_CONNECTING,
        BLE_REQUESTED,
        BLE_USER_INT,
        BLE_TIMEOUT,
        BLE_SUCCESS,
        BLE_ERROR
    }

    private TempLogReqState reqState;
    private Long startTime;
    private Long endTime;

    public TempLogInterval(TempLogReqState reqState, Long startTime, Long endTime)
    {
        this.reqState = reqState;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    public TempLogReqState getReqState()
    {
        return reqState;
    }

    public Long getStartTime()
    {
        return startTime;
    }

    public Long getEndTime()
    {
        return endTime;
    }

    /**
     * True only for NONE or a finished state; UNKNOWN, null and every in-progress state give
     * false, so a running request cannot be restarted.
     */
    public boolean canRequest()
    {
        return
                null != reqState && (
                reqState == TempLogReqState.NONE ||
                reqState == TempLogReqState.CLOUD_TIMEOUT ||
                reqState == TempLogReqState.CLOUD_SUCCESS ||
                reqState == TempLogReqState.CLOUD_ERROR ||
                reqState == TempLogReqState.BLE_TIMEOUT ||
                reqState == TempLogReqState.BLE_SUCCESS ||
                reqState == TempLogReqState.BLE_ERROR);
    }

    /**
     * Only the two success states count; a later reset or startRequest replaces them.
     */
    public boolean hasReceivedData() {
        return
                reqState == TempLogReqState.CLOUD_SUCCESS ||
                reqState == TempLogReqState.BLE_SUCCESS;
    }

    /**
     * Ignored unless canRequest holds and the new state is CLOUD_REQUESTED or BLE_CONNECTING; e.g.
     * passing BLE_REQUESTED leaves state and both times unchanged.
     */
    public void startRequest(TempLogReqState reqState, Long startTime, Long endTime) {
        if (canRequest() && (reqState == TempLogReqState.CLOUD_REQUESTED || reqState == TempLogReqState.BLE_CONNECTING)) {
            this.reqState = reqState;
            this.startTime = startTime;
            this.endTime = endTime;
        }
    }

    /**
     * Moves a pending request to its timeout state.
     */
    public void timeout() {
        // Only the REQUESTED states time out; BLE_CONNECTING and BLE_USER_INT stay as they are.
        if (reqState == TempLogReqState.CLOUD_REQUESTED) {
            reqState = TempLogReqState.CLOUD_TIMEOUT;
        } else if (reqState == TempLogReqState.BLE_REQUESTED) {
            reqState =TempLogReqState.BLE_TIMEOUT;
        }
    }

    /**
     * Takes the result of a pending request.
     * @param result - new request state.
     */
    public void onResult(TempLogReqState result) {
        // Whatever state is passed is stored as given, but only while a request is pending; in any
        // other state the result is dropped.
        if (reqState == TempLogReqState.CLOUD_REQUESTED || reqState == TempLogReqState.BLE_REQUESTED) {
            reqState = result;
        }
    }

    /**
     * Takes the BLE state while a BLE request is in progress.
     * @param state - new request state.
     */
    public void onBleState(TempLogReqState state) {
        // Accepts the new state only during the BLE phases before a result, so a BLE update after
        // success, error or timeout cannot reopen the request.
        if (reqState == TempLogReqState.BLE_CONNECTING || reqState == TempLogReqState.BLE_USER_INT || reqState == TempLogReqState.BLE_REQUESTED) {
            reqState = state;
        }
    }

    /**
     * Reset request state, times.
     */
    public void reset() {
        reqState = TempLogReqState.NONE;
        startTime = null;
        endTime = null;
    }
}
