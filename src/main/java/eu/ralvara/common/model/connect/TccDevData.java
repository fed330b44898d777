/*
 * Bundles one device's data set as passed in: IMEI, a context string, a timestamp, and lists of
 * parameters and signals. The constructor stores the lists as given and the getters return the
 * same objects, so changes made through either side are seen by both.
 */
package eu.ralvara.common.model.connect;

import eu.ralvara.common.model.OBUParam;
import eu.ralvara.common.model.OBUSignal;

import java.io.Serializable;
import java.util.ArrayList;

public class TccDevData implements Serializable {

    String imei = null;
    String ctx = null;
    Long timestamp = 0L;
    ArrayList<OBUSignal> signals = null;
    ArrayList<OBUParam> params = null;

    public TccDevData(String id, String context, Long ts, ArrayList<OBUParam> List4Params, ArrayList<OBUSignal> List4Signals) {
        this.imei = id;
        this.ctx = context;
        this.timestamp = ts;
        this.params = List4Params;
        this.signals = List4Signals;
    }

    public ArrayList<OBUSignal> getSignals() {
        return this.signals;
    }

    public ArrayList<OBUParam> getParams() {
        return this.params;
    }

    public String getImei() {
        return this.imei;
    }

    public String getCtx() {
        return this.ctx;
    }

    public Long getTimestamp() {
        return this.timestamp;
    }
}
