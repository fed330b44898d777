package eu.ralvara.common.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

/**
 * Brake state of an asset with two hubs. The paired "1"/"2" fields (timestamps, status, initial
 * operation) belong to hub 1 and hub 2.
 */
public class Brakes implements Serializable {


    /**
     * Apart from NOERROR (0), each app state is a distinct single bit (1, 2, 4, 8).
     */
    public static final int BBV_APPSTATE_NOERROR         = 0x00; // Normaler Betriebszustand, die ECU ist vorgewärmt
    public static final int BBV_APPSTATE_PREVIGN         = 0x01; // Die ECU ist nicht vorgewärmt/wurde gerade aufgeweckt, und misst noch nicht. Diese Meldung sollte sofort direkt nach dem Aufwachen übertragen werden
    public static final int BBV_APPSTATE_DATA_DEFAULTS   = 0x02; // Die ECU findet keine gültigen Eichwerte im NVM/EEPROM. Entweder wurden noch keine Eichwerte hineinprogrammiert, oder das NVRAM ist beschädigt bzw. gelöscht worden. Sollte die ECU erneut starten und die Werte finden, kann der Status wieder gelöscht werden
    public static final int BBV_APPSTATE_FATAL_ERROR     = 0x04; // Ein anderer, nicht näher definierter Fehler ist aufgetreten. Sollte die Umgebungstemperatur im von der ECU-Spezifikation definierten gültigen Bereich liegen und der Fehler erneut auftreten, so sollte der Wiederverkäufer informiert werden
    public static final int BBV_APPSTATE_NVM_ERROR       = 0x08; // Ein eindeutiger Fehler wurde bei NVM-Checksumme gefunden

    /**
     * Changing this value stops previously serialized instances from deserializing.
     */
    private static final long serialVersionUID = 9L;

    private String assetName;
    private Date timestamp;
    private Date timestamp1;
    private Date timestamp2;
    /**
     * Starts at 1, which the inline comment calls no signal, until setSignalState is called.
     */
    private int signal_state = 1; // no signal
    private Integer status1;
    private Integer status2;
    private Boolean initalOperation1;
    private Boolean initalOperation2;
    private String bbvType = null;

    private Integer updateInterval;
    private ArrayList<BrakePadWear> brakes;
    private int countAxes;
    private boolean mShowDetailedTimestamp = false;
    private boolean bHub1Available = false, bHub2Available = false;
    private boolean dataFailure;

    /**
     * Returns "" instead of null, so callers can use the name without a null check.
     */
    public String getAssetName() {
        return (assetName != null)?assetName:"";
    }

    public void setAssetName(String assetName) {
        this.assetName = assetName;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }

    public void setHubTimestamps(Date timestamp1, Date timestamp2) {
        this.timestamp1 = timestamp1;
        this.timestamp2 = timestamp2;
    }

    public Date getTimestamp1() {
        return timestamp1;
    }

    public Date getTimestamp2() {
        return timestamp2;
    }

    public int getSignalState() {
        return signal_state;
    }

    public void setSignalState(int signalState) {
        this.signal_state = signalState;
    }

    public Integer getStatus1() {
        return status1;
    }

    public Integer getStatus2() {
        return status2;
    }

    public void setStatus(Integer status1, Integer status2) {
        this.status1 = status1;
        this.status2 = status2;
    }

    public void setInitalOperation(Boolean initalOperation1, Boolean initalOperation2) {
        this.initalOperation1 = initalOperation1;
        this.initalOperation2 = initalOperation2;
    }

    public Boolean getInitalOperation1() {
        return initalOperation1;
    }

    public Boolean getInitalOperation2() {
        return initalOperation2;
    }

    public String getBbvType() {
        return bbvType;
    }

    public void setBbvType(String type) {
        this.bbvType = type;
    }


    public Integer getUpdateInterval() {
        return updateInterval;
    }

    public void setUpdateInterval(Integer ui) {
        this.updateInterval = ui;
    }


    public ArrayList<BrakePadWear> getBrakes() {
        return brakes;
    }

    public void setBrakes(ArrayList<BrakePadWear> brakes) {
        this.brakes = brakes;
    }

    public void setCountAxes(int axes) {
        this.countAxes = axes;
    }

    public int getCountAxes() {
        return this.countAxes;
    }

    public void setHubsAvailable(boolean bHub1Available, boolean bHub2Available) {
        this.bHub1Available = bHub1Available;
        this.bHub2Available = bHub2Available;
    }

    public boolean getHub1Available() {
        return this.bHub1Available;
    }

    public boolean getHub2Available() {
        return this.bHub2Available;
    }

    public boolean getDataFailure() {
        return dataFailure;
    }

    /**
     * The Boolean is unboxed into a primitive field, so passing null throws NullPointerException.
     */
    public void setDataFailure(Boolean dataFailure) {
        this.dataFailure = dataFailure;
    }

    /**
     * Sample data with two axes where only hub 1 is available. Hub 2 status, initial operation and
     * timestamp stay null to match setHubsAvailable(true, false).
     */
    public static Brakes createDummy() {

        ArrayList<BrakePadWear> brakeInfo = new ArrayList<BrakePadWear>();
        brakeInfo.add( BrakePadWear.createDummy(0, 1, 85, BrakePadWear.SensorState.shorted) );
        brakeInfo.add( BrakePadWear.createDummy(0, 4, 80, BrakePadWear.SensorState.shorted) );
        brakeInfo.add( BrakePadWear.createDummy(1, 1, 22, BrakePadWear.SensorState.notConnected) );
        brakeInfo.add( BrakePadWear.createDummy(1, 4, 55, BrakePadWear.SensorState.disrupted) );

        Brakes b = new Brakes();
        b.setStatus(BBV_APPSTATE_NOERROR, null);
        b.setInitalOperation(false, null);
        b.setBbvType("dummy");
        b.setTimestamp( new java.util.Date() );
        // Hub 1 reuses the same Date object as the overall timestamp.
        b.setHubTimestamps(b.getTimestamp(), null);
        b.setBrakes( brakeInfo );
        b.setCountAxes(2);
        b.setHubsAvailable(true, false);
        b.setUpdateInterval(5);
        b.setShowDetailedTimestamp(false);
        return b;
    }

    public boolean getShowDetailedTimestamp() {
        return mShowDetailedTimestamp;
    }

    public void setShowDetailedTimestamp(boolean showDetailedTimestamp) {
        this.mShowDetailedTimestamp = showDetailedTimestamp;
    }
}
