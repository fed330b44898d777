/*
 * Holds one snapshot of the signal values read from a connected OBU. Alongside the signals it
 * keeps the OBU timestamp, the GPS position and time from the device, a data-failure flag, an
 * update interval and logging settings. The constructor calls init(), which empties the signal
 * list, clears the GPS data and marks the data as failed until a caller stores fresh values.
 * getSignal finds one signal by name, getCopy produces a snapshot for handing on, and toString
 * joins all signals inside braces.
 */
package eu.ralvara.common.model;

import eu.ralvara.common.model.gwproconfig.ObuAccess;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

/**
 * All the Signals of the connected OBU.
 */
public class GWProSignals implements Serializable {

    //------------------------------------------------------------------
    //------- Properties, Getters/Setters

    private boolean m_bLoggingIsEnabled;
    private ObuAccess mObuAccess = null;

    // OBU Signals
    private Date timestamp = null;
    private ArrayList<OBUSignal> mSignals;

    // Droid GPS data
    private Float droidLat=null;
    private Float droidLon=null;
    /**
     * Zero means no GPS time has been set; init() restores it, and setDroidGpsData replaces
     * latitude, longitude and time together.
     */
    private long droidGpsTime=0;

    private Integer updateInterval;

    private Boolean dataFailure;

    private String nameLogfile;

    //------------------------------------------------------------------
    //------- init
    public GWProSignals() {
        init();
    }

    /**
     * The timestamp, access details, update interval and logging settings are not reset here and
     * keep their previous values.
     */
    public void init() {
        mSignals=null;

        dataFailure = true;

        droidLat=null;
        droidLon=null;
        droidGpsTime=0;
    }

    //------------------------------------------------------------------
    //------- Properties, Getters/Setters

    public ObuAccess getObuAccess() {
        return mObuAccess;
    }
    public void syncObuAccess(ObuAccess objAccess) {
        mObuAccess = objAccess;
    }

    //------------------------------------------------------------------
    //------- Properties, Getters/Setters

    public Date getTimestamp()
    {
        return timestamp;
    }
    public void setTimestamp(Date dtTimestampOBU)
    {
        timestamp = dtTimestampOBU;
    }


    //------------------------------------------------------------------
    //------- some data:

    public ArrayList<OBUSignal> getSignals() {
        return mSignals;
    }
    public void setSignals(ArrayList<OBUSignal> mParams_) {
        this.mSignals = mParams_;
    }
    public OBUSignal getSignal(String name, String sizeParam) {
        OBUSignal result = null;

        // A null or empty list, or a null or empty name, returns null without scanning; otherwise
        // the first signal whose name matches wins.
        if( mSignals != null && mSignals.size() > 0 && name != null && name.length() > 0 )
        {
            for(OBUSignal v : mSignals)
            {
                if( name.equals( v.getName() )
                        ){
                    result = v;
                    break;
                }
            }
        }

        return result;
    }//public OBUSignal getSignal(String name, String sizeParam)

    public Float getDroidLat() {
        return droidLat;
    }
    public Float getDroidLon() {
        return droidLon;
    }
    public long getDroidGpsTime() {
        return droidGpsTime;
    }
    public void setDroidGpsData(Float lat_, Float lon_, long time_)
    {
        droidLat=lat_;
        droidLon=lon_;
        droidGpsTime=time_;
    }


    /**
     * The signal list is cloned shallowly, so the copy has its own list but shares the OBUSignal
     * elements. The Date timestamp is shared by reference. Logging settings are not set, so the
     * copy keeps the constructor defaults for them.
     */
    public GWProSignals getCopy() {
        GWProSignals ret = new GWProSignals();

        ret.mObuAccess = (mObuAccess==null ? null : mObuAccess.getCopy());

        ret.setSignals          ( mSignals != null ? (ArrayList<OBUSignal>) mSignals.clone() : null );

        ret.setTimestamp(timestamp);
        //----------------
        ret.setDataFailure(dataFailure);
        ret.setUpdateInterval(updateInterval);

        ret.setDroidGpsData(droidLat, droidLon, droidGpsTime);

        return ret;
    }
    //getCopy(()


    public Boolean getDataFailure() {
        return dataFailure;
    }

    public void setDataFailure(Boolean dataFailure) {
        this.dataFailure = dataFailure;
    }

    public Integer getUpdateInterval() {
        return updateInterval;
    }

    public void setUpdateInterval(Integer updateInterval) {
        this.updateInterval = updateInterval;
    }

    public void setLoggingInfo( boolean bLoggingEnabled, String nameLogfile_ )
    {
        m_bLoggingIsEnabled = bLoggingEnabled;
        nameLogfile = nameLogfile_;
    }
    public boolean getLoggingEnabled()
    {
        return m_bLoggingIsEnabled;
    }

    public String getLogfileName()
    {
        return nameLogfile;
    }


    @Override
    public String toString() {
        // Output starts with a comma: a null or empty list gives just ,{ } with nothing inside,
        // and two signals give ,{s1,s2} using each signal's own toString.
        StringBuilder sb = new StringBuilder(",{");

        boolean firstSignal=true;
        if( mSignals != null )
        for(OBUSignal signal : mSignals)
        {
            if( firstSignal )
                firstSignal=false;
            else
                sb.append(",");

            sb.append(signal.toString());
        }
        sb.append("}");

        return sb.toString();
    }
    //toString()

}//GWProSignals
