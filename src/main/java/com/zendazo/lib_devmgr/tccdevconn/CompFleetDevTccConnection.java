/*
 * Drives one device connection through a state machine that is advanced once per tick of timer 1.
 * Each run reads the activation host id and the stored auth token from default shared preferences.
 * It then asks the activation control for an auth token if none is stored, asks it for an API
 * token, and finally asks the connection service to connect the requested device id. connectDevice
 * and disconnectDevice only record or clear the requested id, and a later tick acts on it.
 * Activation and API-token answers arrive through the two callbacks, which store tokens and set
 * the state. Connectivity broadcasts are passed on to both the activation control and the service.
 */
package com.zendazo.lib_devmgr.tccdevconn;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.core.app.ActivityCompat;
import androidx.preference.PreferenceManager;

import com.torlerel.rt.core.Component;
import com.torlerel.rt.core.Trace;
import com.torlerel.rt.core.msg.ETFMessage;
import com.torlerel.rt.core.util.StringUtils;
import com.solmetor.app.android.devids.helper.DeviceIdHelper;
import com.zendazo.interfaces.IDevTccConnection;
import com.zendazo.interfaces.ITccDevConn;
import com.zendazo.lib_activation.ActivationApiFactory;
import com.zendazo.lib_activation.ActivationClientImpl;
import com.zendazo.lib_activation.ActivationResult;
import com.zendazo.lib_activation.ApiTokenResult;

import eu.ralvara.common.model.FleetDev;
import eu.ralvara.common.model.OBU;
import eu.ralvara.common.model.TccDevSystemState;

public class CompFleetDevTccConnection extends Component implements IDevTccConnection, TccDevActivationControl.ActivationResultHandler, TccDevActivationControl.ApiTokenResultHandler {

    private static final String TAG = "CompFleetDevTccConnection";
    /**
     * Falls back to GW_PRO and GW_BASIC when the constructor receives null.
     */
    private final OBU.OBUType[] mObuTypesSupported;
    /**
     * Stays null unless the activation environment is PROD or STAGING.
     */
    private TccRestClientDevConn.TccEnvironment mTccDevEnv2use = null;
    /**
     * updateTccDevSystemState replaces this object rather than changing it, and callers read it
     * through the synchronized getter.
     */
    private TccDevSystemState mTccDevSystemState = new TccDevSystemState(null, null, false);
    /**
     * Counts timer-1 ticks so that the state snapshot is rebuilt on every tenth tick.
     */
    private long timerCounter = 0;
    /**
     * Set only when a non-empty app key has been read from preferences; while it is false, every
     * tick reads preferences again.
     */
    private boolean mInitialized = false;

    private FleetDev mConnectedDevice = null;
    /**
     * A non-empty value means a connection is requested, as isConnectionRequested checks.
     */
    private String mRequestedDeviceId = null;
    /**
     * The last reported connection flag, which switchConnectionState compares against to detect a
     * change.
     */
    private boolean mIsConnected = false;
    private TccDevConnService mTccDevConnService;
    private TccDevActivationControl mActivationControl = null;
    private boolean mConnectivityOk = false;
    private BroadcastReceiver connectivityReceiver = null;
    private TccDevSystemState.TccDevConnState devConnState = TccDevSystemState.TccDevConnState.NONE;
    /**
     * Holds the host id without its first two characters and is passed to the activation control
     * as the activation code.
     */
    private String mAppKey = null;
    private String mHostId = null;
    private String mAuthToken = null;
    private String mApiToken = null;
    /**
     * Counts ticks spent in NONE or ERROR since the last reset and is compared against
     * ErrorDelayThreshold.
     */
    private int mErrorDelayCounter = 0;
    private final Context mContext;

    private static final int ERROR_DELAY_LONG = 30;
    private static final int ERROR_DELAY_SHORT = 10;
    /**
     * Static, so every instance shares it; failures reading preferences or activating set it to 30
     * ticks, and connection or token errors set it to 10.
     */
    private static int ErrorDelayThreshold = ERROR_DELAY_SHORT;
    public static final String ACTIVATION_AUTH_TOKEN = "activation.auth_token";


    /**
     * Any other value, including null, maps to null.
     */
    private TccRestClientDevConn.TccEnvironment getMatchingEnvironment(ActivationApiFactory.ActivationEnvironment env) {
        if (env == ActivationApiFactory.ActivationEnvironment.PROD)
            return TccRestClientDevConn.TccEnvironment.PROD;
        if (env == ActivationApiFactory.ActivationEnvironment.STAGING)
            return TccRestClientDevConn.TccEnvironment.STAGING;
        return null;
    }

    public CompFleetDevTccConnection(String compName, Context context, ActivationApiFactory.ActivationEnvironment env, String activationClient, OBU.OBUType[] obuTypesSupported) {
        super(compName);
        mContext = context;
        mTccDevEnv2use = getMatchingEnvironment(env);
        // Without an environment there is no activation control, so updateDevConnState skips its
        // activation and API-token requests.
        mActivationControl = env == null ? null : new TccDevActivationControl(
                new ActivationClientImpl(ActivationApiFactory.createActivationApi(env)),
                this,
                activationClient,
                this
        );

        mObuTypesSupported = obuTypesSupported == null ? new OBU.OBUType[]{OBU.OBUType.GW_PRO, OBU.OBUType.GW_BASIC} : obuTypesSupported;
    }

    @Override
    public ITccDevConn getTccDevConn() {
        return mTccDevConnService;
    }

    @Override
    public void trigger(ETFMessage origin) {
    }

    @Override
    public void onLoad() {
        // The service must exist before any tick runs, because the state machine calls it directly
        // from the token-received steps onward.
        mTccDevConnService = new TccDevConnService(this, mTccDevEnv2use);
        mTccDevConnService.start();
        // Each connectivity broadcast queries the active network again instead of reading the
        // intent's extras.
        connectivityReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                    updateConnectivity();
                }
            }
        };
        mContext.registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        // The first snapshot has state NONE and connectivity false, because preferences have not
        // been read yet.
        updateTccDevSystemState();
    }

    @Override
    public void onShutdown() {
        // The service and the receiver are both created in onLoad, so a non-null service means
        // onLoad has run.
        if (mTccDevConnService != null) {
            mTccDevConnService.shutdown();
            if (connectivityReceiver != null)
                mContext.unregisterReceiver(connectivityReceiver);
        }
    }


    private void updateConnectivity() {
        ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Does nothing before onLoad has created the service.
        if (connectivityManager != null && mTccDevConnService != null) {
            NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
            // A network that is still connecting counts as available, and no active network counts
            // as unavailable.
            mConnectivityOk = activeNetwork != null && activeNetwork.isConnectedOrConnecting();
            if (mActivationControl != null)
                mActivationControl.setConnectivity(mConnectivityOk);
            mTccDevConnService.updateConnectivity(mConnectivityOk);
        }
    }

    /**
     * The activation callbacks use this to set connectivity from the outcome of a request rather
     * than by asking the system.
     */
    private void updateConnectivityByEvent(boolean connectivityOk) {
        mConnectivityOk = connectivityOk;
        if (mActivationControl != null)
            mActivationControl.setConnectivity(mConnectivityOk);
        if (mTccDevConnService != null)
            mTccDevConnService.updateConnectivity(mConnectivityOk);
    }

    @Override
    public void onTimer(int timerID) {
        // Only timer 1 drives this component; any other timer id is ignored.
        if (timerID == 1) {
            try {
                // Preferences are read again on every tick until a host id is found, so an
                // activation stored later is picked up.
                if (!mInitialized) {
                    updateTccDevInit();
                    updateTccDevSystemState();
                }
                // Rebuilds the snapshot on ticks 0, 10, 20 and so on; the state step comes
                // afterwards, so the snapshot shows the state as it stood before this tick's step.
                if (timerCounter % 10 == 0) {
                    updateTccDevSystemState();
                }
                timerCounter++;
                runTccDevConnection();
            } catch (Exception e) {
                Trace.e(TAG, "Unexpected exception in onTimer", e);
            }
        }
    }

    private void updateTccDevInit() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        if (prefs != null) {
            mHostId = prefs.getString("activation.hostid", null);
            // For example, a host id of "abXYZ" gives the app key "XYZ".
            mAppKey = mHostId != null ? mHostId.substring(2) : null;
            // With no app key, initialization stays false and the next tick tries again.
            if (StringUtils.isEmpty(mAppKey)) {
                devConnState = TccDevSystemState.TccDevConnState.MISSING_ACTIVATION;
                mInitialized = false;
            } else {
                // A stored auth token skips activation and leads straight to an API-token request,
                // and any previous API token is dropped.
                mAuthToken = prefs.getString(ACTIVATION_AUTH_TOKEN, null);
                if (StringUtils.isEmpty(mAuthToken))
                    devConnState = TccDevSystemState.TccDevConnState.MISSING_ACTIVATION_TOKEN;
                else {
                    mApiToken = null;
                    devConnState = TccDevSystemState.TccDevConnState.MISSING_API_TOKEN;
                }
                // Once initialized, preferences are read again only from the NONE or ERROR delay
                // handling.
                mInitialized = true;
            }
        } else {
            // A null preferences object leads to ERROR with the long delay, so the ERROR case
            // reads preferences again after 30 ticks.
            devConnState = TccDevSystemState.TccDevConnState.ERROR;
            mErrorDelayCounter = 0;
            ErrorDelayThreshold = ERROR_DELAY_LONG;
        }
    }

    public boolean isInitilized() {
        return mInitialized;
    }

    public synchronized TccDevSystemState getTccDevSystemState() {
        return mTccDevSystemState;
    }

    public synchronized void updateTccDevSystemState() {
        String[] missingPerm = null;
        // A missing permission is reported only in the MISSING_ACTIVATION_PERMISSION state, and it
        // is always READ_PHONE_STATE.
        if (devConnState == TccDevSystemState.TccDevConnState.MISSING_ACTIVATION_PERMISSION)
            missingPerm = new String[]{Manifest.permission.READ_PHONE_STATE};
        mTccDevSystemState = new TccDevSystemState(missingPerm, devConnState, mConnectivityOk);
    }


    @Override
    public FleetDev getConnectedDevice() {
        // Returns whatever getCopy produces for the current device, or null when there is none.
        return mConnectedDevice != null ? mConnectedDevice.getCopy() : null;
    }

    @Override
    public synchronized FleetDev connectDevice(String deviceID) {
        Trace.d(TAG, "connectDevice " + deviceID);
        if (!StringUtils.isEmpty(deviceID)) {
            mRequestedDeviceId = deviceID;
            return mConnectedDevice;
        } else
            return null;
    }

    /**
     * Takes one step per call. It is synchronized together with connectDevice and disconnectDevice
     * so that the request fields cannot change partway through a step.
     */
    private synchronized void updateDevConnState() {
        FleetDev.tcc_device_error_code curTccConnState;
        Trace.d(TAG, "updateDevConnState::::" + devConnState.toString());
        switch (devConnState) {
            case MISSING_ACTIVATION_PERMISSION:
                // Once the permission is granted, the state moves on, and the activation request
                // below is tried in the same tick; without the permission it is still tried.
                if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                    devConnState = TccDevSystemState.TccDevConnState.MISSING_ACTIVATION_TOKEN;
                }
                // falls through to the activation request
            case MISSING_ACTIVATION_TOKEN:
                // Activation is requested only while a connection is pending, and the activation
                // code is set again on every attempt.
                if (mActivationControl != null && isConnectionRequested()) {
                    mActivationControl.setActivationCode(mAppKey);
                    // The activation result arrives later through OnActivationResult; until then
                    // the state waits in ACTIVATION_REQUESTED.
                    if (mActivationControl.isValid() && mActivationControl.hasConnectivity()) {
                        devConnState = TccDevSystemState.TccDevConnState.ACTIVATION_REQUESTED;
                        mActivationControl.runCheck(DeviceIdHelper.getBestDeviceId(mContext,true));
                    } else {
                        // An invalid code while online leads to MISSING_ACTIVATION; while offline
                        // the state is kept and the check is repeated on the next tick.
                        if (mActivationControl.hasConnectivity()) {
                            devConnState = TccDevSystemState.TccDevConnState.MISSING_ACTIVATION;
                        }
                    }
                }
                break;
            case ACTIVATION_REQUESTED:
                // Waits until OnActivationResult has stored a non-empty auth token.
                if (!StringUtils.isEmpty(mAuthToken))
                    devConnState = TccDevSystemState.TccDevConnState.MISSING_API_TOKEN;
                break;
            case MISSING_API_TOKEN:
                // While offline the state stays here and the request is repeated on the next tick;
                // the answer comes through OnApiTokenResult.
                if (isConnectionRequested() && mActivationControl != null)
                    if (mActivationControl.hasConnectivity()) {
                        devConnState = TccDevSystemState.TccDevConnState.API_TOKEN_REQUESTED;
                        mActivationControl.getApiToken(mHostId, mAuthToken);
                    }
                break;
            case API_TOKEN_REQUESTED:
                // Once the API token has arrived, a pending request gets a placeholder TRUCK_4G
                // record marked REQUESTED and is passed to the service; otherwise the state rests
                // in CONNECTION_READY.
                if (!StringUtils.isEmpty(mApiToken)) {
                    if (isConnectionRequested()) {
                        mConnectedDevice = new FleetDev(mRequestedDeviceId, null, null, mRequestedDeviceId, OBU.OBUType.TRUCK_4G);
                        mConnectedDevice.setTccConnInfo(false, FleetDev.tcc_device_error_code.REQUESTED);
                        mTccDevConnService.connectTccDev(mRequestedDeviceId);
                        devConnState = TccDevSystemState.TccDevConnState.CONNECTION_REQUESTED;
                    } else {
                        devConnState = TccDevSystemState.TccDevConnState.CONNECTION_READY;
                    }
                }
                break;
            case CONNECTION_READY:
                // Used after disconnectDevice or a withdrawn request, so a new request reuses the
                // existing API token without activating again.
                if (!StringUtils.isEmpty(mApiToken) && isConnectionRequested()) {
                    mConnectedDevice = new FleetDev(mRequestedDeviceId, null, null, mRequestedDeviceId, OBU.OBUType.TRUCK_4G);
                    mConnectedDevice.setTccConnInfo(false, FleetDev.tcc_device_error_code.REQUESTED);
                    mTccDevConnService.connectTccDev(mRequestedDeviceId);
                    devConnState = TccDevSystemState.TccDevConnState.CONNECTION_REQUESTED;
                }
                break;
            case CONNECTION_REQUESTED:
                if (isConnectionRequested()) {
                    // If there is no device record yet, one is created and the service request is
                    // repeated.
                    if (mConnectedDevice == null) {
                        mConnectedDevice = new FleetDev(mRequestedDeviceId, null, null, mRequestedDeviceId, OBU.OBUType.TRUCK_4G);
                        mConnectedDevice.setTccConnInfo(false, FleetDev.tcc_device_error_code.REQUESTED);
                        mTccDevConnService.connectTccDev(mRequestedDeviceId);
                    }

                    // Polls the service's result on every tick and copies it into the device
                    // record.
                    curTccConnState = mTccDevConnService.getCurConnState();
                    Trace.d(TAG, "updateDevConnState::::" + devConnState.toString() + " curState=" + curTccConnState.toString());
                    mConnectedDevice.setTccConnInfo(curTccConnState == FleetDev.tcc_device_error_code.OK, curTccConnState);

                    // OK means connected and REQUESTED means keep waiting; ID_NOT_FOUND,
                    // AUTH_MISSING, ERROR and AUTH_ERROR each lead to their own failure state. Any
                    // other code leaves the state unchanged until the next poll.
                    if (curTccConnState == FleetDev.tcc_device_error_code.OK) {
                        devConnState = TccDevSystemState.TccDevConnState.CONNECTION_DEVICE_CONNECTED;
                        switchConnectionState(true);
                    } else if (curTccConnState == FleetDev.tcc_device_error_code.REQUESTED) {
                        //still requested...
                    } else if (curTccConnState == FleetDev.tcc_device_error_code.ID_NOT_FOUND) {
                        devConnState = TccDevSystemState.TccDevConnState.CONNECTION_FAILED_NO_DEVICE_FOUND;
                        switchConnectionState(false);
                    } else if (curTccConnState == FleetDev.tcc_device_error_code.AUTH_MISSING) {
                        devConnState = TccDevSystemState.TccDevConnState.CONNECTION_FAILED_MISSING_AUTH;
                        switchConnectionState(false);
                    } else if (curTccConnState == FleetDev.tcc_device_error_code.ERROR || curTccConnState == FleetDev.tcc_device_error_code.AUTH_ERROR) {
                        devConnState = TccDevSystemState.TccDevConnState.ERROR;
                        ErrorDelayThreshold = ERROR_DELAY_SHORT;
                        mErrorDelayCounter = 0;
                        switchConnectionState(false);
                    }
                } else {
                    // The request was withdrawn, so the state falls back to whichever token step
                    // is still needed.
                    if (!StringUtils.isEmpty(mApiToken))
                        devConnState = TccDevSystemState.TccDevConnState.CONNECTION_READY;
                    else
                        devConnState = TccDevSystemState.TccDevConnState.MISSING_API_TOKEN;
                    switchConnectionState(false);
                }
                break;
            case CONNECTION_DEVICE_CONNECTED:
                // Stays in this state until disconnectDevice is called; no event is sent, because
                // the flag is unchanged.
                switchConnectionState(true);
                break;
            case CONNECTION_FAILED_NO_DEVICE_FOUND:
                switchConnectionState(false);
                break;
            case CONNECTION_FAILED_MISSING_AUTH:
                // The next tick requests a new API token.
                devConnState = TccDevSystemState.TccDevConnState.MISSING_API_TOKEN;
                switchConnectionState(false);
                break;
            case API_TOKEN_ERROR:
                // Falls back to a new activation and also counts one tick of error delay in the
                // same step.
                devConnState = TccDevSystemState.TccDevConnState.MISSING_ACTIVATION_TOKEN;
                switchConnectionState(false);
                // falls through to the error delay handling
            case NONE:
            case ERROR:
                // Worked example with a threshold of 10: the counter rises from 0 to 10 over ten
                // ticks, and on the eleventh tick preferences are read again and the counter is
                // reset.
                if (mErrorDelayCounter >= ErrorDelayThreshold) {
                    updateTccDevInit();
                    mErrorDelayCounter = 0;
                } else
                    mErrorDelayCounter++;
                break;

        }
    }

    private void switchConnectionState(boolean connectionState) {
        // The BoxConnection event is sent only when the flag actually changes.
        if (connectionState != mIsConnected) {
            sendPublicAppEventMessage("BoxConnection", "State", "Changed_IND", null);
        }
        mIsConnected = connectionState;
    }

    private boolean isConnectionRequested() {
        return !StringUtils.isEmpty(mRequestedDeviceId);
    }

    @Override
    public synchronized FleetDev disconnectDevice(String deviceID) {
        // An empty id or the current device's id disconnects fully; any other id only withdraws a
        // pending request. The method always returns null.
        if (mConnectedDevice != null &&
                (StringUtils.isEmpty(deviceID) || deviceID.equals(mConnectedDevice.getTccDeviceId()))) {
            mConnectedDevice = null;
            mRequestedDeviceId = null;
            if (mTccDevConnService != null)
                mTccDevConnService.disconnectTccDev();
            // Going to CONNECTION_READY keeps the API token, so a later connectDevice can
            // reconnect straight away.
            devConnState = TccDevSystemState.TccDevConnState.CONNECTION_READY;
            switchConnectionState(false);
        } else {
            if (!StringUtils.isEmpty(mRequestedDeviceId)) {
                mRequestedDeviceId = null;
                if (mTccDevConnService != null)
                    mTccDevConnService.disconnectTccDev();
            }

        }
        return null;
    }

    private synchronized void runTccDevConnection() {
        updateDevConnState();
    }

    @Override
    public synchronized void OnActivationResult(ActivationResult result, TccDevActivationControl.Activation_state state) {
        if (state == TccDevActivationControl.Activation_state.OK && result != null && result.isSuccess()) {
            mAuthToken = result.getAuthSecret();
            if (!StringUtils.isEmpty(mAuthToken)) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
                if (prefs != null)
                    prefs.edit().putString(ACTIVATION_AUTH_TOKEN, mAuthToken).commit();
            }
            updateConnectivityByEvent(true);
        } else if (state == TccDevActivationControl.Activation_state.NOK_WRONG_CODE ||
                state == TccDevActivationControl.Activation_state.NOK_CODE_NOT_FOUND ||
                state == TccDevActivationControl.Activation_state.NOK_WRONG_TYPE) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
            if (prefs != null)
                prefs.edit().remove("activation.hostid").commit();
            mInitialized = false;
            updateConnectivityByEvent(true);
        } else if (state == TccDevActivationControl.Activation_state.NOK_NOCONN) {
            // Back to MISSING_ACTIVATION_TOKEN and marked offline, so the request waits for
            // connectivity to return.
            devConnState = TccDevSystemState.TccDevConnState.MISSING_ACTIVATION_TOKEN;
            updateConnectivityByEvent(false);
        } else {
            // Any other state is handled as an error and waits the long 30-tick delay.
            devConnState = TccDevSystemState.TccDevConnState.ERROR;
            ErrorDelayThreshold = ERROR_DELAY_LONG;
            mErrorDelayCounter = 0;
        }

    }

    @Override
    public void OnApiTokenResult(ApiTokenResult result, TccDevActivationControl.ApiToken_state state) {
        // On success the service receives the token, and the API_TOKEN_REQUESTED step moves on at
        // the next tick.
        if (state == TccDevActivationControl.ApiToken_state.OK && result != null && result.isSuccess()) {
            mApiToken = result.getToken();
            mTccDevConnService.updateApiToken(mApiToken);
            updateConnectivityByEvent(true);
        } else {
            // Both tokens are cleared only in memory; the auth token kept in preferences is loaded
            // again the next time preferences are read.
            mApiToken = null;
            mAuthToken = null;
            mTccDevConnService.updateApiToken(null);
            if (state == TccDevActivationControl.ApiToken_state.NOK) {
                // On the next tick API_TOKEN_ERROR becomes MISSING_ACTIVATION_TOKEN, which starts
                // a new activation.
                devConnState = TccDevSystemState.TccDevConnState.API_TOKEN_ERROR;
            } else if (state == TccDevActivationControl.ApiToken_state.NOK_NOCONN) {
                devConnState = TccDevSystemState.TccDevConnState.MISSING_ACTIVATION_TOKEN;
                updateConnectivityByEvent(false);
            } else {
                devConnState = TccDevSystemState.TccDevConnState.ERROR;
                ErrorDelayThreshold = ERROR_DELAY_SHORT;
                mErrorDelayCounter = 0;
            }
        }
    }
}
