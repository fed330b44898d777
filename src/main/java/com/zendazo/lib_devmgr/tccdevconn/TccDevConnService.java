/*
 * Runs a background thread that fetches diagnostic data for one device through
 * TccRestClientDevConn and reports each outcome to the registered ITccDevConnCallbacks.
 * connectTccDev names the device and sets the state to IDLE, readDiagData puts one request into
 * the mCurCtx/mCurCmd slot, and the run loop turns these into blocking getDiagData calls, moving
 * statemachine between request, result, error and wait states. Callers and the thread share the
 * device id, the slot and the state under the instance lock, while the two atomic flags let
 * activate, deactivate and shutdown steer the loop without that lock. isDeviceConnected and
 * getCurConnState read the state back.
 */
package com.zendazo.lib_devmgr.tccdevconn;

import com.torlerel.rt.core.Trace;
import com.torlerel.rt.core.util.StringUtils;
import com.zendazo.interfaces.IDevTccConnection;
import com.zendazo.interfaces.ITccDevConn;
import com.zendazo.interfaces.ITccDevConnCallbacks;

import eu.ralvara.common.model.DevConnType;
import eu.ralvara.common.model.FleetDev;
import eu.ralvara.common.model.OBU;
import eu.ralvara.common.model.connect.TccDevData;

import java.util.concurrent.atomic.AtomicBoolean;

public class TccDevConnService extends Thread implements ITccDevConnClient, ITccDevConn {
    private static final String TAG = "TccDevConnService";

    private static final String TCC_DEV_CONN_CMD_TRIGGER_REFRESH = "CURRENT";
    private static final String TCC_DEV_CONN_CMD_TRIGGER_TCO = "INSTALLATION";
    /**
     * Milliseconds spent in ERROR before going back to IDLE, which then retries.
     */
    private static final int DATA_REQUEST_FAILED_DELAY = 5000;

    private ITccDevConnCallbacks mTccDevConnCallbacks = null;
    /**
     * Gates the inner loop of run; clearing it stops polling after the current step without ending
     * the thread.
     */
    private final AtomicBoolean mIsActive = new AtomicBoolean(false);
    /**
     * Ends the outer loop and with it the thread; it is only checked once the inner loop has
     * stopped, which shutdown ensures by also deactivating.
     */
    private final AtomicBoolean mShutdownRequested = new AtomicBoolean(false);
    private boolean mConnectivityOk = false;

    private TccDevConnService.State statemachine = TccDevConnService.State.NONE;

    private final TccRestClientDevConn mRestClientDevConn;
    private final TccDevConnAuthInterceptor mApiTokenInterceptor;
    private final IDevTccConnection mDevConnection;

    /**
     * Device id for all requests; while it is null the loop starts no request.
     */
    private String imei2request = null;
    /**
     * mCurCtx and mCurCmd form a one-entry request slot: both set means a request is waiting, both
     * null means none, and the thread empties it once the request has run.
     */
    private String mCurCtx = null;
    private ITccDevConn.Cmd mCurCmd = null;

    public TccDevConnService(final IDevTccConnection devConnection, final TccRestClientDevConn.TccEnvironment env) {
        super(TAG);
        mDevConnection = devConnection;
        // Starts without a token, so requests carry no X-Auth-Token until updateApiToken is
        // called; the REST client gets this same interceptor, so later tokens reach its requests.
        mApiTokenInterceptor = new TccDevConnAuthInterceptor(null);
        mRestClientDevConn = new TccRestClientDevConn(mApiTokenInterceptor, env);
    }

    public void activate() {
        mIsActive.set(true);
    }

    public boolean isActive() {
        return mIsActive.get();
    }

    public void startService() {
        // Thread.start may run only once, so the thread is started only while still NEW; a thread
        // that has already ended is not started again, and only the flag is set.
        if (getState() == Thread.State.NEW) {
            start();
        }
        if (!isActive()) {
            activate();
        }
    }

    public synchronized void deactivate() {
        mIsActive.set(false);
    }

    public synchronized void shutdown() {
        mShutdownRequested.set(true);
        deactivate();
    }

    public void updateConnectivity(boolean connectivity) {
        mConnectivityOk = connectivity;
    }

    @Override
    public boolean registerCallbacks(final ITccDevConnCallbacks callback) {
        // Keeps a single callback, replacing any earlier one; the return value is always false.
        mTccDevConnCallbacks = callback;
        return false;
    }

    @Override
    public synchronized void unregisterCallbacks() {
        mTccDevConnCallbacks = null;
    }

    public void updateApiToken(final String token) {
        if (mApiTokenInterceptor != null) {
            mApiTokenInterceptor.updateApiToken(token);
        }
    }

    public synchronized boolean isConnected() {
        return isActive();
    }

    /**
     * Empties the slot so the next pass through IDLE issues the CONNECT request; if readDiagData
     * fills the slot before the thread looks, that data request runs first instead.
     */
    public synchronized void connectTccDev(final String device_id) {
        mCurCtx = null;
        mCurCmd = null;

        imei2request = device_id;
        statemachine = TccDevConnService.State.IDLE;
        if (!isActive()) {
            startService();
        }
    }

    @Override
    public synchronized void disconnectTccDev() {
        imei2request = null;
        mCurCtx = null;
        mCurCmd = null;

        statemachine = TccDevConnService.State.IDLE;

    }

    @Override
    public synchronized boolean readDiagData(final String ctxPrefix, final ITccDevConn.Cmd cmd) {
        boolean success = false;
        if (mCurCtx == null) {
            mCurCtx = ctxPrefix;
            mCurCmd = cmd;
            success = true;
        }
        return success;
    }

    @Override
    public synchronized void clearRequests() {
    }


    @Override
    public synchronized boolean isDeviceConnected() {
        boolean connected = false;
        if (!StringUtils.isEmpty(imei2request)) {
            if (statemachine == TccDevConnService.State.DATA_RECEIVED) {
                connected = true;
            }
        }

        return connected;
    }

    @Override
    public DevConnType getConnType() {
        return DevConnType.DEV_CONN_TYPE_TCC;

    }

    @Override
    public String getCurHostName() {
        // Falls back to an empty string when there is no connection object or no connected device;
        // getCurObuType returns null in the same cases.
        String host_name = "";
        if (mDevConnection != null) {
            FleetDev fleetDev = mDevConnection.getConnectedDevice();
            if(fleetDev != null) {
                host_name = fleetDev.getTccDeviceId();
            }
        }
        return host_name;
    }

    @Override
    public OBU.OBUType getCurObuType() {
        OBU.OBUType obuType = null;
        if (mDevConnection != null) {
            FleetDev fleetDev = mDevConnection.getConnectedDevice();
            if(fleetDev != null) {
                obuType = fleetDev.getObuType();
            }
        }
        return obuType;
    }

    /**
     * OK comes from isDeviceConnected first; with an empty device id, or in NONE,
     * NO_DEVICE_CONNECTED or IDLE, the result is NONE.
     */
    public FleetDev.tcc_device_error_code getCurConnState() {

        if (isDeviceConnected()) {
            return FleetDev.tcc_device_error_code.OK;
        }

        FleetDev.tcc_device_error_code conn_state = FleetDev.tcc_device_error_code.NONE;
        if (!StringUtils.isEmpty(imei2request)) {
            if (statemachine == TccDevConnService.State.REQUESTING_DATA) {
                conn_state = FleetDev.tcc_device_error_code.REQUESTED;
            } else if (statemachine == TccDevConnService.State.ERROR_IMEI_NOT_FOUND) {
                conn_state = FleetDev.tcc_device_error_code.ID_NOT_FOUND;
            } else if (statemachine == TccDevConnService.State.ERROR_AUTH) {
                conn_state = FleetDev.tcc_device_error_code.AUTH_ERROR;
            } else if (statemachine == TccDevConnService.State.ERROR) {
                conn_state = FleetDev.tcc_device_error_code.ERROR;
            }

        }
        return conn_state;
    }


    /**
     * Fills the slot for the connect step: context CONNECT with REFRESH_TCO_DATA, which
     * getCmdStringFromCmd sends as INSTALLATION.
     */
    private void initConnectionCmdAndCtx() {
        final String con_ctx = "CONNECT";
        mCurCtx = con_ctx;
        mCurCmd = ITccDevConn.Cmd.REFRESH_TCO_DATA; // we simply want the tco installation here!
    }


    @Override
    public void run() {
        // The outer loop sleeps 5 s between checks of mIsActive, so after activate the inner loop
        // can take up to 5 s to start, and after shutdown the thread ends within about that time
        // once the current step is done.
        while (!mShutdownRequested.get()) {
            // Any exception, an interrupt of sleep or wait included, leaves statemachine and the
            // slot as they are and goes back to the outer sleep.
            try {
                sleep(5000);
                while (mIsActive.get()) {
                    Trace.d(TAG, "active: " + statemachine.toString());
                    // The instance lock of the synchronized methods; the waits below release it,
                    // so they get in only between steps, never between a request and its result.
                    synchronized (this) {
                        // NONE and NO_DEVICE_CONNECTED follow the same rule: a waiting request
                        // goes first, then an empty slot with a device id becomes the CONNECT
                        // request, and without a device id the state becomes NO_DEVICE_CONNECTED.
                        if (statemachine == TccDevConnService.State.NONE) {
                            if (isDataRequested()) {
                                statemachine = TccDevConnService.State.REQUESTING_DATA;
                                Trace.d(TAG, "switch2: " + statemachine.toString());
                            } else if (isConnectionRequested()) {
                                initConnectionCmdAndCtx();
                                statemachine = TccDevConnService.State.REQUESTING_DATA;
                                Trace.d(TAG, "switch2: " + statemachine.toString());
                            } else {
                                statemachine = TccDevConnService.State.NO_DEVICE_CONNECTED;
                                Trace.d(TAG, "switch2: " + statemachine.toString());
                            }
                        } else if (statemachine == TccDevConnService.State.NO_DEVICE_CONNECTED) {
                            if (isDataRequested()) {
                                statemachine = TccDevConnService.State.REQUESTING_DATA;
                                Trace.d(TAG, "switch2: " + statemachine.toString());
                            } else if (isConnectionRequested()) {
                                initConnectionCmdAndCtx();
                                statemachine = TccDevConnService.State.REQUESTING_DATA;
                                Trace.d(TAG, "switch2: " + statemachine.toString());
                            } else {
                                statemachine = TccDevConnService.State.NO_DEVICE_CONNECTED;
                                Trace.d(TAG, "switch2: " + statemachine.toString());
                            }
                        } else if (statemachine == TccDevConnService.State.IDLE) {
                            // Releases the lock for up to 5 s so callers can set a device or queue
                            // a request before the next check.
                            wait(5000);
                            if (isDataRequested()) {
                                statemachine = TccDevConnService.State.REQUESTING_DATA;
                                Trace.d(TAG, "switch2: " + statemachine.toString());
                            } else if (isConnectionRequested()) {
                                initConnectionCmdAndCtx();
                                statemachine = TccDevConnService.State.REQUESTING_DATA;
                                Trace.d(TAG, "switch2: " + statemachine.toString());
                            } else {
                                statemachine = TccDevConnService.State.IDLE;
                                Trace.d(TAG, "switch2: " + statemachine.toString());
                            }
                        } else if (statemachine == TccDevConnService.State.DATA_RECEIVED) {
                            // Polls every 500 ms; only a queued data request leaves this state, so
                            // the connection is not requested again once data has arrived.
                            wait(500);
                            Trace.d(TAG, "current state: " + statemachine.toString());
                            if (isDataRequested()) {
                                statemachine = TccDevConnService.State.REQUESTING_DATA;
                            }
                        } else if (statemachine == TccDevConnService.State.ERROR_AUTH) {
                            // After 5 s it returns to NONE, where the emptied slot and the kept
                            // device id lead to a new CONNECT request.
                            wait(5000);
                            statemachine = TccDevConnService.State.NONE;
                            Trace.d(TAG, "switch2: " + statemachine.toString());
                        } else if (statemachine == TccDevConnService.State.ERROR_IMEI_NOT_FOUND) {
                            // Stays here, polling every 500 ms, until connectTccDev or
                            // disconnectTccDev sets IDLE; a request queued by readDiagData does
                            // not run meanwhile.
                            Trace.d(TAG, "current state: " + statemachine.toString());
                            wait(500);
                        } else if (statemachine == TccDevConnService.State.REQUESTING_DATA) {
                            Trace.d(TAG, "current state: " + statemachine.toString());
                            // An empty slot sends the state back to IDLE, and the block below is
                            // skipped because it needs both slot fields.
                            if (mCurCtx == null || mCurCmd == null) {
                                statemachine = TccDevConnService.State.IDLE;
                                Trace.d(TAG, "switch2: " + statemachine.toString());
                            }

                            String d_ctx = mCurCtx;
                            if (mRestClientDevConn != null && d_ctx != null && mCurCmd != null) {
                                Trace.d(TAG, "runrequest::" + mCurCmd + " ctx:" + d_ctx);

                                final String cmd = getCmdStringFromCmd(mCurCmd);
                                // Blocks this thread; if it throws, the slot is not emptied and
                                // the same request runs again once the loop resumes.
                                final TccDevData data = mRestClientDevConn.getDiagData(imei2request, cmd, d_ctx);
                                mCurCmd = null;
                                mCurCtx = null;

                                // Outcomes are checked in this order: permission error, then
                                // unknown device id, then success, which needs non-null data and
                                // no other error; anything else is ERROR. Each callback gets the
                                // request's context and runs on this thread inside the lock.
                                if (mRestClientDevConn.isbLastRequestHadPermissionError()) {
                                    Trace.d(TAG, "runrequest::ERROR_AUTH");
                                    statemachine = TccDevConnService.State.ERROR_AUTH;
                                    if (mTccDevConnCallbacks != null) {
                                        mTccDevConnCallbacks.onReadData(d_ctx, ITccDevConnCallbacks.tccdev_result_code.AUTH_ERROR, data);
                                    }
                                    Trace.d(TAG, "switch2: " + statemachine.toString());
                                } else if (mRestClientDevConn.isbLastRequestHadImeiNotFoundError()) {
                                    Trace.d(TAG, "runrequest::ERROR_IMEI_NOT_FOUND");
                                    statemachine = TccDevConnService.State.ERROR_IMEI_NOT_FOUND;
                                    if (mTccDevConnCallbacks != null) {
                                        mTccDevConnCallbacks.onReadData(d_ctx, ITccDevConnCallbacks.tccdev_result_code.DEVICE_NOT_FOUND, data);
                                    }
                                    Trace.d(TAG, "switch2: " + statemachine.toString());
                                } else if (data != null && !mRestClientDevConn.isbLastRequestHadOtherError()) {
                                    Trace.d(TAG, "runrequest::DATA_RECEIVED");
                                    if (mTccDevConnCallbacks != null) {
                                        mTccDevConnCallbacks.onReadData(d_ctx, ITccDevConnCallbacks.tccdev_result_code.OK, data);
                                    }
                                    statemachine = TccDevConnService.State.DATA_RECEIVED;
                                    Trace.d(TAG, "switch2: " + statemachine.toString());
                                } else {
                                    Trace.d(TAG, "runrequest::ERROR");
                                    statemachine = TccDevConnService.State.ERROR;
                                    if (mTccDevConnCallbacks != null) {
                                        mTccDevConnCallbacks.onReadData(d_ctx, ITccDevConnCallbacks.tccdev_result_code.UNKONW_ERROR, data);
                                    }
                                    Trace.d(TAG, "switch2: " + statemachine.toString());
                                }
                            }
                        } else if (statemachine == TccDevConnService.State.ERROR) {
                            // sleep a while before retrying...
                            wait(DATA_REQUEST_FAILED_DELAY);
                            // IDLE then runs a queued request, or else issues the CONNECT request
                            // again while a device id is set.
                            statemachine = TccDevConnService.State.IDLE;
                            Trace.d(TAG, "error switch2: " + statemachine.toString());
                        } else {
                            // avoids a busy loop in any other state
                            wait(500);
                        }
                    }
                }
            } catch (Exception e) {
                // ignore
            }
        }
    }


    /**
     * The two predicates exclude each other, and a slot with only one of its fields set matches
     * neither.
     */
    private boolean isDataRequested() {
        return imei2request != null && mCurCtx != null && mCurCmd != null;
    }

    private boolean isConnectionRequested() {
        return imei2request != null && mCurCtx == null && mCurCmd == null;
    }

    /**
     * REFRESH_TCO_DATA maps to INSTALLATION; every other value, null included, maps to CURRENT.
     */
    private static String getCmdStringFromCmd(final Cmd cmd) {
        String cmdString = TCC_DEV_CONN_CMD_TRIGGER_REFRESH;
        if (cmd == Cmd.REFRESH_TCO_DATA) {
            cmdString = TCC_DEV_CONN_CMD_TRIGGER_TCO;
        }
        return cmdString;
    }

    /**
     * Apart from run, only connectTccDev and disconnectTccDev change the state, and both set IDLE.
     */
    public enum State {
        NONE,
        NO_DEVICE_CONNECTED,
        IDLE,
        REQUESTING_DATA,
        DATA_RECEIVED,
        ERROR,

        ERROR_IMEI_NOT_FOUND,
        ERROR_AUTH
    }
}
