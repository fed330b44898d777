/*
 * Tracks one temperature recorder calibration session for the connected OBU. It records which host
 * the session is bound to, the session state, the configuration state, and the calibration values
 * held in a TempRecCalibrationData. init() creates that data object, so it must run before the
 * methods that reach into it. setHostName and confirmHostName keep the current and previous host
 * names so isObuChangeDetected can report a switch, while updateState, startNewTRCalibration and
 * abortNewTRCalibration move the session through its states and return copies from getCopy.
 */
package eu.ralvara.common.model;

import eu.ralvara.common.model.gwproconfig.GWProConfigCategories;
import eu.ralvara.common.model.gwproconfig.ObuAccess;
import eu.ralvara.common.model.gwprotrc.TempRecCalibrationData;

import java.io.Serializable;

/*
    This class holds the data of a Temp Recorder (TR) calibration for an OBU.
 */
public class GWProTempRecCalibration implements Serializable {

    public static String FRAGMENT_NAME="temp_rec_calib";

    /**
     * updateState lets CONFIG_READ replace only UNKNOWN, NOT_CONNECTED, WAIT_REBOOT or null, so a
     * session that is already started or saving is not knocked back.
     */
    public enum State {
        UNKNOWN,
        NOT_CONNECTED,
        CONFIG_READ,
        CALIB_STARTED,
        SAVE_DATA,
        WAIT_REBOOT,
    }
    public enum Cmd {
        START_NEW_CALIBRATION,
        ABORT_NEW_CALIBRATION,
        CHANGE_TRC_VALUE,
        SAVE_CALIBRATION,
        RESUME_CALIBRATION,
    }

    private OBU mObu;

    private String hostName, lastHostName;
    private ObuAccess mObuAccess = null;

    private State state;
    /**
     * Set from outside through setConfigState; both starting a calibration and accepting value
     * changes require CONFIG_READ or CONFIG_CHANGED_RESET here.
     */
    private GWProConfig.State configState;

    private TempRecCalibrationData mTempRecCalibrationData;

    //host name of the OBU whose calibration can be resumed
    private String mResumableHostName;

    //=========================================================================================
    public GWProTempRecCalibration() {
        //nothing else
    }

    public OBU getObu() {
        return mObu;
    }

    /**
     * Passes on only the temperature recorder section of the categories; nothing happens when the
     * categories are null or init() has not yet created the calibration data.
     */
    public void setConfigFromObuConfig( GWProConfigCategories mCat, GWProParams mParams )
    {
        if( mCat != null &&
                mTempRecCalibrationData!=null ) {
            mTempRecCalibrationData.setConfigFromObuConfig( mCat.tempRecorderConfig, mParams );
        }
    }
    //setConfigFromObuConfig(()
    public void updateSignalsFromObu( GWProSignals mSignals )
    {
        mTempRecCalibrationData.updateSignalsFromObu(mSignals);
    }


    /**
     * Clears hostName and re-initialises an existing calibration data object instead of replacing
     * it, so any holder of that object sees the reset; lastHostName and state keep their values.
     */
    public void init(OBU mObu_)
    {
        hostName = null;

        mObu = mObu_;
        if( mTempRecCalibrationData==null )
        {
            mTempRecCalibrationData = new TempRecCalibrationData();
            mTempRecCalibrationData.init(null, mObu_);
        }
        else
            mTempRecCalibrationData.init(null, mObu_);
        mTempRecCalibrationData.setHostName( hostName );
    }

    public ObuAccess getObuAccess() {
        return mObuAccess;
    }
    public void syncObuAccess(ObuAccess objAccess) {
        mObuAccess = objAccess;
    }


    public void setHostName( String hostName_, boolean firstReceive, boolean obuReconnect )
    {
        // lastHostName drives isObuChangeDetected. A reconnect stores the new name, so no change
        // is reported. A first receive stores "", so any non-empty name counts as a change.
        // Otherwise the previous hostName is kept, so going from A to B reports a change until
        // confirmHostName(B).
        if( obuReconnect )
            lastHostName = hostName_;
        else if( firstReceive )
            lastHostName = "";
        else //we have an object, but the value was changed
            lastHostName = hostName;

        // Any host update drops the session back to UNKNOWN, so a running calibration has to be
        // started again.
        state = State.UNKNOWN; //in every case we have to start clean again
        hostName = hostName_;

        if( mTempRecCalibrationData !=null )
            mTempRecCalibrationData.setHostName(hostName_);
    }//setHostName
    public boolean isObuChangeDetected()
    {
        // False while hostName is null or empty, or while lastHostName is null, as after init()
        // alone.
        return (hostName != null && hostName.length() > 0 && lastHostName != null && !hostName.equals(lastHostName));
    }

    public boolean canAcceptCalibChange()
    {
        return ( ( configState == GWProConfig.State.CONFIG_READ ||
                configState == GWProConfig.State.CONFIG_CHANGED_RESET) &&
                 state == State.CALIB_STARTED );
    }
    //canAcceptCalibChange(()


    public void confirmHostName(String hostName_)
    {
        // Only a name equal to the current non-empty hostName is accepted; any other value leaves
        // lastHostName unchanged, and the change is still reported.
        if( hostName != null && hostName.length() > 0 &&
            hostName.equals(hostName_))
        {
            lastHostName = hostName_;
        }
    }//confirmHostName

    public String getHostName()
    {
        return hostName;
    }
    public String getLastHostName()
    {
        return lastHostName;
    }

    public void setState(State state_)
    {
        state = state_;
    }

    public State getState()
    {
        return state;
    }

    public void updateState(State state_)
    {
        // Example: with state CALIB_STARTED, updateState(CONFIG_READ) keeps CALIB_STARTED, whereas
        // from WAIT_REBOOT it moves to CONFIG_READ; every other target state is always stored.
        if( state_==State.CONFIG_READ )
        {
            //do nothing in case it already was "started"
            if( state==null ||
                state==State.UNKNOWN ||
                state==State.NOT_CONNECTED ||
                state==State.WAIT_REBOOT )
            {
                state = state_;
            }
        }
        else
        {
            //for all the others, just set it
            state = state_;
        }
    }//updateState(()

    public void clearValues()
    {
        mTempRecCalibrationData.clearValues(null);
    }

    public void updateConfigFromObu(eu.ralvara.common.model.GWProParams params) {
        mTempRecCalibrationData.setConfigFromOBU(params, null, false, false );
    }


    public TempRecCalibrationData getTempRecCalibrationData()
    {
        return mTempRecCalibrationData;
    }


    /**
     * The copy carries the host names, both states and the resumable host; its OBU is a new object
     * built only from the type.
     */
    public GWProTempRecCalibration getCopy()
    {
        GWProTempRecCalibration ret = new GWProTempRecCalibration();

        if( mObu != null )
            ret.mObu = new OBU(mObu.getType());
        else
            ret.mObu = null;

        if( mObuAccess!=null )
        {
            ret.mObuAccess = mObuAccess.getCopy();
            // Calibration data is copied only when access details exist and no PIN is required; in
            // both other cases the copy holds null data.
            if( mObuAccess.isObuPinRequired() )
            {
                //a pin is required for the OBU,
                //and in this case we don't copy over the tempRecCalibrationData
                ret.mTempRecCalibrationData = null;
            }
            else
                ret.mTempRecCalibrationData = getTempRecCalibrationData().getCopy();
        }
        else
        {
            ret.mObuAccess = null;
            ret.mTempRecCalibrationData = null;
        }

        ret.hostName = getHostName();
        ret.lastHostName = getLastHostName();

        ret.state = getState();

        ret.configState = getConfigState();

        ret.mResumableHostName = getResumeCalibrationHostName();

        return ret;
    }//getCopy()


    private void resetCalibrationData()
    {
        mTempRecCalibrationData.clearValues(null);
    }//resetCalibrationData()


    public GWProTempRecCalibration startNewTRCalibration( TempRecCalibrationData oldData )
    {
        // Starts only from state CONFIG_READ with a read or reset configuration. Otherwise nothing
        // changes, but a copy is still returned so the caller always receives the current state.
        if (   ( configState == GWProConfig.State.CONFIG_READ ||
                            configState == GWProConfig.State.CONFIG_CHANGED_RESET) &&
                state == State.CONFIG_READ )
        {
            mTempRecCalibrationData.startNewCalibration(oldData);

            setState(State.CALIB_STARTED);
        }
        return getCopy();
    }//GWProTempRecCalibration startNewTRCalibration()

    public GWProTempRecCalibration abortNewTRCalibration()
    {
        // Acts only on a started session: the values are cleared and the state returns to
        // CONFIG_READ, which makes startNewTRCalibration possible again.
        if ( state == State.CALIB_STARTED ) {
            resetCalibrationData();
            setState(State.CONFIG_READ);
        }
        return getCopy();
    }//abortNewTRCalibration

    public GWProConfig.State getConfigState()
    {
        return configState;
    }
    public void setConfigState( GWProConfig.State state )
    {
        configState = state;
    }

    public boolean isDataReady4Obu()
    {
        return mTempRecCalibrationData.isCalibrationComplete();
    }//isDataReady4Obu()

    //return true if the change was applied to the calibration data
    public boolean applyUiChange( String tag, String id, String value )
    {
        // Changes are passed on only while canAcceptCalibChange holds, which means a started
        // session over a read or reset configuration; the returned flag comes from
        // TempRecCalibrationData.applyUiChange.
        if( canAcceptCalibChange() ) {
            if( mTempRecCalibrationData != null )
                return mTempRecCalibrationData.applyUiChange( tag, id, value );
            else
                return false;
        }
        else
            return false;
    }
    //applyUiChange(()


    public void setResumeCalibrationHostName( String hostName )
    {
        mResumableHostName = hostName;
    }
    public String getResumeCalibrationHostName()
    {
        return mResumableHostName;
    }
    //just return true/false if we can have a resume button on the page
    public boolean isResumable()
    {
        // A null resumable host, or one that differs from the current host, gives false, so after
        // the OBU changes the resume option stays off until the names match again.
        if( mResumableHostName!=null && mResumableHostName.equals(hostName) )
            return true;
        else
            return false;
    }

    public boolean isListening4Signals() {
        return true;
    }//isListening4Signals(()

}//GWProTempRecCalibration
