/*
 * Holds the configuration parameters read from a connected OBU as four named lists (main,
 * alternate, provisioning connection and provisioning permanent). It also holds access details, a
 * data-failure flag, an update interval, logging settings and a PIN. The constructor calls init(),
 * so the lists start null and dataFailure starts true until a caller stores the read results
 * through the setters. getParam searches any one of the lists by name, getCopy produces a snapshot
 * with cloned lists, and toString renders all four lists into one brace-delimited text fragment.
 */
package eu.ralvara.common.model;

import eu.ralvara.common.model.gwproconfig.ObuAccess;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * OBU configuration parameters of the connected OBU.
 *
 * It is "initialized" with "null" values until the parameters have been read from the OBU.
 */
public class GWProParams implements Serializable {

    /**
     * Set only together with nameLogfile through setLoggingInfo; init() leaves both untouched.
     */
    private boolean m_bLoggingIsEnabled;
    //------------------------------------------------------------------
    //------- Properties, Getters/Setters

    private ObuAccess mObuAccess = null;

    // OBU parameters
    private ArrayList<OBUParam> mParams;
    private ArrayList<OBUParam> mParamsAlt;
    private ArrayList<OBUParam> mProvConn;
    private ArrayList<OBUParam> mProvPerm;

    /**
     * Kept across init(); a new instance leaves it null until setUpdateInterval is called.
     */
    private Integer updateInterval;

    /**
     * True marks that no valid data is held; init() restores true and getCopy carries the current
     * value over.
     */
    private Boolean dataFailure;

    private String nameLogfile;

    /**
     * Written through setObuPin and cleared to null by init(); getCopy does not set it on the
     * copy.
     */
    private String obuPin;

    //------------------------------------------------------------------
    //------- init
    public GWProParams() {
        init();
    }

    /**
     * Resets only the four lists, the failure flag and the PIN. Access details, update interval
     * and logging settings keep their values, so calling this on a live object discards the
     * parameters but not the connection settings.
     */
    public void init() {
        mParams=null;
        mParamsAlt=null;
        mProvConn=null;
        mProvPerm=null;

        dataFailure = true;
        obuPin = null;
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
    //------- public/private data



    public OBUParam getParam(String size, ArrayList<OBUParam> mParams_) {
        OBUParam result = null;

        // A null or empty list, or a null or empty name, skips the search and returns null without
        // touching the list.
        if( mParams_ != null && mParams_.size() > 0 && size != null && size.length() > 0 )
        {
            // Linear scan: with duplicate names the first entry in list order wins, and a missing
            // name leaves result null.
            for(OBUParam v : mParams_)
            {
                if( size.equals( v.getName() )) {
                    result = v;
                    break;
                }
            }
        }

        return result;
    }//public OBUParam getParam(String size)


    //------------------------------------------------------------------
    //------- some data:


    public ArrayList<OBUParam> getParams() {
        return mParams;
    }
    public void setParams(ArrayList<OBUParam> mParams) {
        this.mParams = mParams;
    }

    public ArrayList<OBUParam> getParamsAlt() {
        return mParamsAlt;
    }
    public void setParamsAlt(ArrayList<OBUParam> mParams) {
        this.mParamsAlt = mParams;
    }

    public ArrayList<OBUParam> getProvConn() {
        return mProvConn;
    }
    public void setProvConn(ArrayList<OBUParam> mParams) {
        this.mProvConn = mParams;
    }

    public ArrayList<OBUParam> getProvPerm() {
        return mProvPerm;
    }
    public void setProvPerm(ArrayList<OBUParam> mParams) {
        this.mProvPerm = mParams;
    }



    /**
     * Builds a separate holder, so later setter calls on this object do not change the returned
     * one.
     */
    public GWProParams getCopy() {
        GWProParams ret = new GWProParams();

        // Access settings are copied through ObuAccess.getCopy rather than shared.
        ret.mObuAccess = (mObuAccess==null ? null : mObuAccess.getCopy());

        // ArrayList.clone is shallow: the copy gets its own list, so adding or removing entries is
        // not seen by the original, but the OBUParam elements themselves are shared.
        ret.setParams           ( mParams != null ? (ArrayList<OBUParam>) mParams.clone() : null);
        ret.setParamsAlt        ( mParamsAlt != null ? (ArrayList<OBUParam>) mParamsAlt.clone() : null);
        ret.setProvConn       ( mProvConn != null ? (ArrayList<OBUParam>) mProvConn.clone() : null);
        ret.setProvPerm        ( mProvPerm != null ? (ArrayList<OBUParam>) mProvPerm.clone() : null);

        // Logging settings and the PIN are not set here, so the copy keeps the constructor
        // defaults for them.
        ret.setDataFailure(dataFailure);
        ret.setUpdateInterval(updateInterval);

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
        // Output always starts with a comma and an opening brace; with all lists null it is
        // ,{"CPARAMS":{},"CPARAMS_ALT":{},"CPROVCONN":{},"CPROVPERM":{}}.
        StringBuilder sb = new StringBuilder(",{\"CPARAMS\":{");

        boolean firstParamAlt=true;
        if( mParams != null ) for(OBUParam param : mParams)
        {
            // The first-entry flag puts commas only between elements, so two parameters give p1,p2
            // with no trailing comma; each element's text comes from OBUParam.toString.
            if( firstParamAlt )
                firstParamAlt=false;
            else
                sb.append(",");

            sb.append(param.toString());
        }
        // Each section's closing brace is written even when its list is null, which keeps the four
        // sections balanced.
        sb.append("},\"CPARAMS_ALT\":{");

        boolean firstParam=true;
        if( mParamsAlt != null ) for(OBUParam paramalt : mParamsAlt)
        {
            if( firstParam )
                firstParam=false;
            else
                sb.append(",");

            sb.append(paramalt.toString());
        }
        sb.append("},\"CPROVCONN\":{");

        boolean firstProvconn=true;
        if( mProvConn != null ) for(OBUParam provconn : mProvConn)
        {
            if( firstProvconn )
                firstProvconn=false;
            else
                sb.append(",");

            sb.append(provconn.toString());
        }
        sb.append("},\"CPROVPERM\":{");

        boolean firstProvperm=true;
        if( mProvPerm != null ) for(OBUParam provperm : mProvPerm)
        {
            if( firstProvperm )
                firstProvperm=false;
            else
                sb.append(",");

            sb.append(provperm.toString());
        }
        sb.append("}}");

        return sb.toString();
    }
    //toString()

    //for writing
    public void setObuPin( String obuPin_ )
    {
        obuPin = obuPin_;
    }
    //for reading:
    public String getObuPin()
    {
        return obuPin;
    }

}//GWProParams
