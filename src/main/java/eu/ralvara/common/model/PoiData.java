package eu.ralvara.common.model;

import java.io.Serializable;
import java.util.ArrayList;

public class PoiData implements Serializable {

    private boolean mIsManualRefreshAllowed = false;
    private ArrayList<NavDest> mPois ;
    private Long timestampLastUpdatedData ;
    private Long timestampLastUpdatedRequest ;

    public PoiData() {
        mPois = null;
        timestampLastUpdatedData = null;
        timestampLastUpdatedRequest = null;
    }

    public ArrayList<NavDest> getPois() {
        return mPois;
    }

    public void setPoiData(ArrayList<NavDest> pois, Long timestampLastUpdatedRequest, Long timestampLastUpdatedData) {
        this.mPois = pois;
        this.timestampLastUpdatedRequest = timestampLastUpdatedRequest;
        this.timestampLastUpdatedData = timestampLastUpdatedData;
    }

    public Long getTimestampLastUpdatedData() { return timestampLastUpdatedData; }

    public Long getTimestampLastUpdatedRequest() { return timestampLastUpdatedRequest; }

    public void setTimestampLastUpdatedRequest(Long timestamp) { this.timestampLastUpdatedRequest = timestamp; }

    /**
     * The manual-refresh flag is taken from the argument, not from this instance.
     */
    public PoiData getCopy(boolean mIsManualRefreshAllowed) {
        PoiData newPoiData = new PoiData();

        if (mPois != null) {
            ArrayList<NavDest> newPois = new ArrayList<>();
            for (NavDest navDest: mPois) {
                newPois.add(navDest.getCopy());
            }
            newPoiData.setPoiData(newPois, timestampLastUpdatedRequest, timestampLastUpdatedData);
        } else {
            newPoiData.setPoiData(null, timestampLastUpdatedRequest, timestampLastUpdatedData);
        }

        newPoiData.setManualRefreshAllowed(mIsManualRefreshAllowed);

        return newPoiData;
    }


    // returns true if changed timestamps are detected which indicate new data
    public boolean changeDetected(PoiData checkPoiData) {

        // A missing comparison object always counts as changed.
        if (checkPoiData == null)
            return true;

        // Only timestamps present in the argument are compared. A null timestamp there never
        // signals a change on its own.
        if (checkPoiData.getTimestampLastUpdatedData() != null
                && (this.timestampLastUpdatedData == null || checkPoiData.getTimestampLastUpdatedData().longValue()!=this.timestampLastUpdatedData.longValue())) {
            return true;
        }
        if (checkPoiData.getTimestampLastUpdatedRequest() != null
                && (this.timestampLastUpdatedRequest == null || checkPoiData.getTimestampLastUpdatedRequest().longValue()!=this.timestampLastUpdatedRequest.longValue())) {
            return true;
        }
        return false;
    }


    // returns true if NavDest items in poiList have changes in the current class
    // This methods handles:  poi list was empty / not empty contain by this class or provided via method parameter
    // Only if both poi lists are empty, the data timestamp is compared as well. In contrast to changeDetected() where changed timestamps indicate that there
    // are new poi data available ( i.e. changeDetectedInData() may return 'false' whereas changeDetected() returns 'true'

    /*
      WICHTIG: weniger zeilen bedeutet nicht immer dass sich etwas geändert hat
      -------- 'this' ist die quelle aus die anderen instanzen überprüft werden

     */
    public boolean changeDetectedInData(PoiData checkPois) {
        // A null argument is treated like an empty list.
        ArrayList<NavDest> changedPois = (checkPois!=null) ? checkPois.getPois() : null;

        if (this.mPois != null && this.mPois.size()>0) {
            // 1. Fall -> Liste befüllt mit daten.   Fall d) behandelt  : [! und liste war vorher befüllt]
            if (changedPois != null && changedPois.size()!=0) {
                // es muss auch die ursprüngliche liste befüllt sein.. - sonst wäre fall 1a.
                // jetzt daten vergleichen
                if (this.mPois.size() != changedPois.size()) {
                    return true;
                }
                // Order does not matter. The check only asks that each entry here has a match by
                // compare string, so [A,A] against [A,B] counts as unchanged.
                boolean found = false;
                for (NavDest refPoi : mPois) {
                    found = false;
                    for (NavDest checkPoi : changedPois) {
                        if (refPoi.getCompareString().equals(checkPoi.getCompareString()))
                            found = true;
                    }
                    if (!found) {
                        return true;
                    }
                }
                return false;
            } else {
                // KEIN DATEN VORHANDEN, alte liste ist aber befüllt  ->  FALL 1a behandeln: Daten changed
                return true;
            }
        } else {
            // 2. Fall: liste NICHT befüllt ODER 0 elemente enthalten
            if (changedPois != null && changedPois.size()>0) {
                // Erster fall  : NO DATEN DA, jetzt aber daten enthalten  ->  FALL1b behandlen: Daten changed
                return true;
            }
            // Fall 3 : ursprungsliste enthält 0 einträge, geprüfte liste aber auch 0 einträge -> alles bleibt beim alten [FALL2]
        }

        // Reached only when both lists are null or empty. Only then can a differing data timestamp
        // report a change.
        if (checkPois!=null && checkPois.getTimestampLastUpdatedData()!=null ) {
            if ( this.timestampLastUpdatedData==null || checkPois.getTimestampLastUpdatedData().longValue()!=this.timestampLastUpdatedData.longValue()) {
                return  true;
            }
        }

        return false;
    }

    /*
        bereitet die daten zum filtern vor.
     */
    public void prepareDataForFiltering() {
        if (this.mPois != null) {
            for (NavDest poi : this.mPois)
                poi.prepareDataForFiltering();
        }
    }


    public void setManualRefreshAllowed(boolean val) { this.mIsManualRefreshAllowed = val; }
    public boolean isManualRefreshAllowed() { return this.mIsManualRefreshAllowed; }


}
