/*
 * Tracks one coupling or decoupling exchange for two slots, a child fixed-mobile asset and an
 * on-demand asset. Each slot has its own name, id and request state, and the exchange also records
 * when the request was last run and last checked. The update methods move each slot through the
 * states and clear the slot's name and id once a new state replaces a pending decouple request.
 * The contains methods summarise both slots, and getCopy gives an independent snapshot.
 */
package eu.ralvara.common.model;

import java.io.Serializable;

public class CouplingRequest implements Serializable {

    public enum CouplingRequestState {
        REQUESTED, SUCCESS, DENIED, FAILED, LOST, CHANGED,
        DECOUPLE_REQUESTED, DECOUPLE_SUCCESS, DECOUPLE_FAILED;
    }

    public enum CouplingAction {NONE, COUPLE, DECOUPLE}

    private String childFixedMobileName = null;
    private String childFixedMobileId = null;
    private CouplingRequestState childFixedMobileState = null;

    private String onDemandName = null;
    private String onDemandId = null;
    private CouplingRequestState onDemandState = null;

    /**
     * Null until onRunRequest or updateCheckTimestamp sets them; the public constructor always
     * leaves both null.
     */
    private Long timestampLastRequest = null;
    private Long timestampLastCheck = null;


    public CouplingRequest(String childFixedMobileName, String childFixedMobileId,
                           CouplingRequestState childFixedMobileState,
                           String onDemandName, String onDemandId, CouplingRequestState onDemandState) {

        init(childFixedMobileName, childFixedMobileId, childFixedMobileState, onDemandName, onDemandId, onDemandState, null, null);
    }

    /**
     * Assigns all eight fields; getCopy relies on it to carry over the timestamps that the
     * constructor cannot set.
     */
    protected void init(String childFixedMobileName, String childFixedMobileId,
                        CouplingRequestState childFixedMobileState,
                        String onDemandName, String onDemandId, CouplingRequestState onDemandState,
                        Long timestampLastRequest, Long timestampLastCheck) {

        this.childFixedMobileName = childFixedMobileName;
        this.childFixedMobileId = childFixedMobileId;
        this.childFixedMobileState = childFixedMobileState;
        this.onDemandName = onDemandName;
        this.onDemandId = onDemandId;
        this.onDemandState = onDemandState;
        this.timestampLastRequest = timestampLastRequest;
        this.timestampLastCheck = timestampLastCheck;
    }

    public void updateOnDemandState(CouplingRequestState onDemandState) {

        // Checks the old state before overwriting it: if a decouple was pending, any new state,
        // even DECOUPLE_FAILED, drops the name and id. For example, DECOUPLE_REQUESTED followed by
        // DECOUPLE_SUCCESS leaves name and id null and the state DECOUPLE_SUCCESS.
        if(this.onDemandState == CouplingRequestState.DECOUPLE_REQUESTED) {
            this.onDemandName = null;
            this.onDemandId = null;
        }

        this.onDemandState = onDemandState;
    }

    public void updateChildFixedMobileState(CouplingRequestState childFixedMobileState) {

        // Applies the same rule as the on-demand slot, here to the child fixed-mobile slot.
        if(this.childFixedMobileState == CouplingRequestState.DECOUPLE_REQUESTED) {
            this.childFixedMobileName = null;
            this.childFixedMobileId = null;
        }

        this.childFixedMobileState = childFixedMobileState;
    }

    public void onRunRequest(Long timestamp) {

        timestampLastRequest = timestamp;
    }

    public void updateCheckTimestamp(Long timestamp) {

        timestampLastCheck = timestamp;
    }

    /**
     * Looks only at names and ids, not states: a slot cleared after a decouple no longer counts,
     * while a FAILED slot that still has its name does.
     */
    public boolean containsRequestedAssets() {

        return ((childFixedMobileName != null) && (childFixedMobileName.length() > 0)) ||
                ((childFixedMobileId != null) && (childFixedMobileId.length() > 0)) ||
                ((onDemandName != null) && (onDemandName.length() > 0)) ||
                ((onDemandId != null) && (onDemandId.length() > 0));
    }

    public boolean containsRequests() {

        // True while either slot waits for an answer to a couple or decouple request.
        return (childFixedMobileState == CouplingRequestState.REQUESTED) ||
                (childFixedMobileState == CouplingRequestState.DECOUPLE_REQUESTED) ||
                (onDemandState == CouplingRequestState.REQUESTED) ||
                (onDemandState == CouplingRequestState.DECOUPLE_REQUESTED);
    }

    public boolean containsPositiveResults() {

        // DENIED, FAILED, LOST, CHANGED and DECOUPLE_FAILED do not count; one successful slot is
        // enough.
        return (childFixedMobileState == CouplingRequestState.SUCCESS) ||
                (childFixedMobileState == CouplingRequestState.DECOUPLE_SUCCESS) ||
                (onDemandState == CouplingRequestState.SUCCESS) ||
                (onDemandState == CouplingRequestState.DECOUPLE_SUCCESS);
    }

    public CouplingRequest getCopy() {

        // Builds an empty instance and then lets init copy every field; all of them are strings,
        // enums or Longs, so the copy shares nothing mutable.
        CouplingRequest copy = new CouplingRequest(null, null, null, null, null, null);
        copy.init(childFixedMobileName, childFixedMobileId, childFixedMobileState, onDemandName, onDemandId, onDemandState, timestampLastRequest, timestampLastCheck);
        return copy;
    }

    public String getChildFixedMobileName() { return childFixedMobileName; }

    public String getChildFixedMobileId() { return childFixedMobileId; }

    public String getOnDemandName() { return onDemandName; }

    public String getOnDemandId() { return onDemandId; }

    public Long getTimestampLastRequest() { return timestampLastRequest; }

    public Long getTimestampLastCheck() { return timestampLastCheck; }

    public CouplingRequestState getOnDemandState() { return onDemandState; }

    public CouplingRequestState getChildFixedMobileState() {
        return childFixedMobileState;
    }
}
