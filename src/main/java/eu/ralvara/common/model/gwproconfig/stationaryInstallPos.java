/*
 * Tracks a stationary installation position as a state plus two candidate coordinate pairs, OBU
 * and droid, each with a time in seconds since 1970. A refresh runs in order. requestRefresh
 * enters REFRESH_REQUESTED. updateNewPosData then stores new data and picks the OBU pair if it is
 * non-empty and under 15 minutes old, otherwise a fresh droid pair. The comparison methods judge a
 * SET position against another instance that holds such a detected position.
 */
package eu.ralvara.common.model.gwproconfig;

import java.util.Date;

public class stationaryInstallPos {

    public enum stationary_state { NONE, DISABLED, SET, OBU_POS, DROID_POS, REFRESH_REQUESTED, MISSING_POS};

    /**
     * Applies to both the OBU and the droid position, measured as age in whole seconds against the
     * current clock.
     */
    public static final long STATIONARY_LIMIT_OBU_POS_SECONDS = (60 * 15); // 15 minutes

    private stationary_state curState;
    private String obuLat  = null;
    private String obuLon  = null;
    private long obuPosTime = 0;
    private String droidLat  = null;
    private String droidLon  = null;
    private long droidPosTime  = 0;

    /**
     * A null state is stored as NONE, so curState is never null after construction.
     */
    stationaryInstallPos(stationary_state curStateNew) {
        if(curStateNew == null) {
            curState = stationary_state.NONE;
        } else {
            curState = curStateNew;
        }
    }

    /**
     * Only the OBU coordinates are set; both timestamps stay 0, which updateState would treat as
     * stale.
     */
    stationaryInstallPos(stationary_state curStateNew, String obuLatNew, String obuLonNew) {
        if(curStateNew == null) {
            curState = stationary_state.NONE;
        } else {
            curState = curStateNew;
        }
        obuLat = obuLatNew;
        obuLon = obuLonNew;
    }

    public stationaryInstallPos getCopy() {
        stationaryInstallPos copyObj = new stationaryInstallPos(null);
        copyObj.init(this);
        return copyObj;
    }

    private void init(stationaryInstallPos srcObj) {
        if(srcObj != null) {
            this.curState = srcObj.getCurState();

            this.obuLat = srcObj.getObuLat();
            this.obuLon = srcObj.getObuLon();
            this.obuPosTime = srcObj.getObuPosTime();

            this.droidLat = srcObj.getDroidLat();
            this.droidLon = srcObj.getDroidLon();
            this.droidPosTime = srcObj.getDroidPosTime();
        } else {
            this.curState = stationary_state.NONE;

            this.obuLat = null;
            this.obuLon = null;
            this.obuPosTime = 0;

            this.droidLat = null;
            this.droidLon = null;
            this.droidPosTime = 0;
        }
    }

    public void requestRefresh() {
        this.curState = stationary_state.REFRESH_REQUESTED;
    }

    /**
     * Stores all six values without touching the state, unlike updateNewPosData.
     */
    public void initNewPosData(String obuLatNew, String obuLonNew, long nOBUPosTimeSecondsSince1970, String droidLatNew, String droidLonNew, long nDroidPosTimeSecondsSince1970) {
        this.obuLat = obuLatNew;
        this.obuLon = obuLonNew;
        this.obuPosTime = nOBUPosTimeSecondsSince1970;
        this.droidLat = droidLatNew;
        this.droidLon = droidLonNew;
        this.droidPosTime = nDroidPosTimeSecondsSince1970;
    }

    /**
     * Ignored unless a refresh was requested. If neither position is fresh, the state stays
     * REFRESH_REQUESTED, so a later call can still complete it.
     */
    public void updateNewPosData(String obuLatNew, String obuLonNew, long nOBUPosTimeSecondsSince1970, String droidLatNew, String droidLonNew, long nDroidPosTimeSecondsSince1970) {
        if(curState == stationary_state.REFRESH_REQUESTED) {
            initNewPosData(obuLatNew, obuLonNew, nOBUPosTimeSecondsSince1970, droidLatNew, droidLonNew, nDroidPosTimeSecondsSince1970);
            this.updateState();
        }
    }

    private void updateState() {
        // Example: with now at 10000 and an OBU time of 9200, the age is 800 seconds, below 900,
        // so OBU_POS wins even if the droid data is newer. At 9100 the age is exactly 900, which
        // fails the strict test.
        long nNow = (new Date().getTime() / 1000);
        boolean bSetPosition = false;
        if(((nNow - this.obuPosTime) < STATIONARY_LIMIT_OBU_POS_SECONDS) && (obuLat != null) && (obuLon != null) && (obuLat.length() > 0) && (obuLon.length() > 0)) {
            this.curState = stationary_state.OBU_POS;
            bSetPosition = true;
        }
        if((bSetPosition == false) && ((nNow - this.droidPosTime) < STATIONARY_LIMIT_OBU_POS_SECONDS) && (droidLat != null) && (droidLon != null) && (droidLat.length() > 0) && (droidLon.length() > 0)) {
            this.curState = stationary_state.DROID_POS;
        }
    }

    public String getObuLat() {
        return obuLat;
    }

    public String getObuLon() {
        return obuLon;
    }

    public long getObuPosTime() {
        return obuPosTime;
    }

    public String getDroidLat() {
        return droidLat;
    }

    public String getDroidLon() {
        return droidLon;
    }

    public long getDroidPosTime() {
        return droidPosTime;
    }

    public stationary_state getCurState() {
        return curState;
    }

    /**
     * Reports a change only when the two states differ. A SET position with coordinates matches
     * another object in OBU_POS with the same OBU pair, or in DROID_POS whose droid pair equals
     * this object's OBU pair. Any other state difference, or a SET without coordinates, counts as
     * a change. A null argument gives false.
     */
    public boolean isChangeDetectedSubItems(stationaryInstallPos otherObj) {
        boolean bRet = false;
        if((otherObj != null) && (otherObj.getCurState() != this.curState)) {
            if((this.curState != stationary_state.SET) || (this.obuLat == null) || (this.obuLon == null)) {
                bRet = true;
            } else {
                if((otherObj.getCurState() == stationary_state.OBU_POS) && (this.obuLat.equals(otherObj.getObuLat())) && (this.obuLon.equals(otherObj.getObuLon()))) {
                    bRet = false;
                } else if((otherObj.getCurState() == stationary_state.DROID_POS) && (this.obuLat.equals(otherObj.getDroidLat())) && (this.obuLon.equals(otherObj.getDroidLon()))) {
                    bRet = false;
                } else {
                    bRet = true;
                }
            }
        }
        return bRet;
    }
    /**
     * Complete when this object is SET, when it is DISABLED with no other object, or when the
     * other object has detected an OBU or droid position.
     */
    public boolean isConfigCompleteSubItmes(stationaryInstallPos otherObj) {
        boolean bConfigComplete = false;
        if((curState == stationary_state.SET) || ((curState == stationary_state.DISABLED) && (otherObj == null))) {
            bConfigComplete = true;
        } else if((otherObj != null) && (otherObj.getCurState() == stationary_state.OBU_POS)) {
            bConfigComplete = true;
        } else if((otherObj != null) && (otherObj.getCurState() == stationary_state.DROID_POS)) {
            bConfigComplete = true;
        }

        return bConfigComplete;
    }
}
