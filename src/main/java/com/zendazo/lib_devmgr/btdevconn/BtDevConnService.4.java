package com.zendazo.lib_devmgr.btdevconn;

import com.torlerel.rt.core.Trace;
import com.torlerel.rt.core.util.StringUtils;
import com.zendazo.interfaces.IBtDevConn;
import com.zendazo.interfaces.IBtDevConnCallbacks;
import eu.ralvara.common.model.connect.BtParam;
import eu.ralvara.common.model.connect.BtSignal;
import eu.ralvara.common.model.connect.BtSignalIds;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

public class BtDevConnService extends Thread implements BtClient, IBtDevConn, ActivationControl.ActivationResultHandler {
    public static boolean IS_BLE_LOGFILE_ENABLED = false;

    private AtomicBoolean mIsActive;
    /**
     * 0 means no error for the current OBUDATA cycle. runPinRequest treats 3, 4, 8 and -2
     * specially and ends the request on any other non-zero value.
     */
    private byte mNewErrorCode;

    private boolean mbDelaySendConfig;
    private IBtDevConnCallbacks mBDevConnCallbacks = null;

    /** mObuDataFunctionInUse gives information about the current OBUDATA function
     *      1  data exchange active for signal read
     *      2  data exchange active for params read
     *      3  data exchange active for params write
     *      4  data exchange active for runRoutine
     *      5  data exchange active for setPin
     *      7  data exchange active for params write (handled like 3 on reset)
     */
    private byte mObuDataFunctionInUse;

    /**
     * Clears the paging and confirmation state of the OBUDATA exchange. Per-function data is
     * cleared when that function has a pending request or is the function in use. Pending request
     * flags themselves are kept.
     */
    public synchronized void resetObuDataStateMachine() {
        if (IS_BLE_LOGFILE_ENABLED)
          writeBytes2Logfile("resetObuDataStateMachine->mObuDataFunctionInUse:"+mObuDataFunctionInUse, null);

        mConfirmedObuDataBleCtx = 0;
        // -1 means no response page is expected.
        mObuDataResponsePageExpected = -1;
        mObuDataResponsePageMax = 0;
        mObuData2Read_needReadRequest = false;
        mNeedAdditionalResponsePage = false;

        if (mSetPinRequestDC || mObuDataFunctionInUse == 5) {
            mLastPinAccepted = null;
            mPin2Set = null;
            mIsPinRequired = null;
            mSetPin_needReadRequest = false;
            mSetPinRequestDC = false;
        }

        if (mReadSignalsRequest || mObuDataFunctionInUse == 1)
        {
            clearObuDataRead();
            if (mSignals2Read != null)
                for(BtSignal signal: mSignals2Read) {
                    signal.clearData();
                    signal.setBleReqCtx((byte)0);
                }
        }
        if (mReadParamsRequest || mObuDataFunctionInUse == 2)
        {
            clearObuDataRead();
            if (mParams2Read != null)
                for(BtParam param: mParams2Read) {
                    param.clearData();
                    param.setBleReqCtx((byte)0);
                }
        }
        if (mWriteParamsRequest || mObuDataFunctionInUse == 3 || mObuDataFunctionInUse==7) {
            mParams2Write_needReadRequest = false;
            if (mParams2Write != null)
                for(BtParam param: mParams2Write){
                    // For TEMPREC every queued parameter is released. For other apps only those
                    // tagged with the current request context are released, so parameters that
                    // were never sent keep their state.
                    if (mWriteParamsTargetApp == APP2USE.TEMPREC || mObuDataBleCtx == param.getBleReqCtx()){
                        param.setBleReqCtx((byte)0);
                        if (param.getBleReqOffset() != null)
                            param.setBleReqOffset(null);
                    }
                }
        }
        if (mRunRoutineRequest || mObuDataFunctionInUse == 4) {
            mRoutine2Run_needReadRequest = false;
        }
    }

    /**
     * Drops pending signal and parameter reads without calling any callback.
     */
    private void cancelReadRequestsAtWriteStart() {
        if (mReadSignalsRequest) {
            clearObuDataRead();
            mReadSignalsCtx = null;
            mReadSignalsRequest = false;
            mReadSignalsTargetApp = null;
            mSignals2Read = null;
        }
        if (mReadParamsRequest) {
            clearObuDataRead();
            mReadParamsCtx = null;
            mReadParamsRequest = false;
            mReadParamsTargetDb = null;
            mReadParamsTargetApp = null;
            mParams2Read = null;
        }
    }

    private byte mConfirmedObuDataBleCtx = 0;
    private int mObuDataResponsePageExpected;
    private int mObuDataResponsePageMax = 0;
    private boolean mObuData2Read_needReadRequest = false;
    private boolean mNeedAdditionalResponsePage = false;

    private byte mObuDataBleCtx = 0;

    /**
     * Resets the exchange state and forgets whether a PIN is required, so the new client starts
     * from an unknown PIN state. Always returns false.
     */
    @Override
    public synchronized boolean registerCallbacks (IBtDevConnCallbacks callbacks) {
        mBDevConnCallbacks = callbacks;
        resetObuDataStateMachine();
        mIsPinRequired = null;
        return false;
    }

    @Override
    synchronized public void unregisterCallbacks() {
        mBDevConnCallbacks = null;
    }

    @Override
    synchronized public boolean isConnected() {
        return isActive();
    }

    /**
     * Requests are accepted if a client is registered or the service is active; either one is
     * enough.
     */
    private boolean isReady2AcceptBtDevConnRequests() {
        boolean ret = (mBDevConnCallbacks != null || isActive());
        return ret;
    }

    public int iCntResultOk = 0;
    public int iCntTimeout = 0;

    private String mSetPinCtx = null;
    private String mLastPinAccepted = null;
    private String mPin2Set = null;
    private Boolean mIsPinRequired = null;
    private boolean mSetPinRequestDC = false;
    private boolean mSetPin_needReadRequest = false;
    private Long mPinRateLimitTimeout = null;

    @Override
    synchronized public boolean setPin(String bleCtx, String pin) {
        if (!isReady2AcceptBtDevConnRequests())
            return false;
        if (StringUtils.isEmpty(bleCtx) || StringUtils.isEmpty(pin))
            return false;
        if (mSetPinRequestDC)
            return false;

        mPin2Set = pin;
        mSetPinCtx = bleCtx;
        mSetPinRequestDC = (mPin2Set != null);
        return mSetPinRequestDC;
    }

    private String mRunRoutineCtx = null;
    private IBtDevConn.APP2USE mRunRoutineTargetApp = null;
    private String mRoutine2Run = null;
    private boolean mRunRoutineRequest = false;
    private boolean mRoutine2Run_needReadRequest = false;
    @Override
    synchronized public boolean runRoutine(String bleCtx, String routineXml,
                                           IBtDevConn.APP2USE targetApp) {
        if (!isReady2AcceptBtDevConnRequests())
            return false;
        if (StringUtils.isEmpty(bleCtx) || StringUtils.isEmpty(routineXml) || targetApp == null)
            return false;
        if (mRunRoutineRequest)
            return false;

        mRunRoutineRequest = false;
        mRunRoutineCtx = bleCtx;
        mRunRoutineTargetApp = targetApp;
        mRoutine2Run = routineXml;
        mRunRoutineRequest = (mRoutine2Run != null);
        return mRunRoutineRequest;
    }

    private String mWriteParamsCtx = null;
    private boolean mWriteParamsRequest = false;
    private BtParam[] mParams2Write = null;
    private boolean mParams2Write_needReadRequest = false;
    private IBtDevConn.DB2USE mWriteParamsTargetDb = null;
    private IBtDevConn.APP2USE mWriteParamsTargetApp = null;

    @Override
    synchronized public boolean writeParams(String bleCtx, DB2USE targetDb, BtParam[] params,
                                            APP2USE targetApp, boolean isUserData) {
        if (!isReady2AcceptBtDevConnRequests())
            return false;
        if (StringUtils.isEmpty(bleCtx) || targetDb == null || params == null || params.length==0 || targetApp == null)
            return false;
        if (mWriteParamsRequest)
            return false;
        mWriteParamsRequest = false;
        mWriteParamsTargetDb = targetDb;
        mWriteParamsTargetApp = targetApp;
        mbDelaySendConfig = isUserData;
        mWriteParamsCtx = bleCtx;
        mParams2Write = buildParams4Queue(params);
        mWriteParamsRequest = (mParams2Write != null);
        Trace.d("BtDevConnService", "writeParams numParams:" + params.length + " BleCtx:"+mWriteParamsCtx);
        return mWriteParamsRequest;
    }

    private String mReadParamsCtx = null;
    private boolean mReadParamsRequest = false;
    private DB2USE mReadParamsTargetDb = null;
    private APP2USE mReadParamsTargetApp = null;
    private BtParam[] mParams2Read = null;

    @Override
    synchronized public boolean readParams(String bleCtx, DB2USE targetDb, BtParam[] params,
                                           APP2USE targetApp) {
        if (!isReady2AcceptBtDevConnRequests()) {
            if (IS_BLE_LOGFILE_ENABLED)
                writeBytes2Logfile("IBtDevConn->readParams NOT_READY mBDevConnCallbacks:" +
                        (mBDevConnCallbacks==null?"null":"ok") + " isActive:"+ isActive(), null);
            return false;
        }
        if (StringUtils.isEmpty(bleCtx) || targetDb == null
                || targetApp == null) {
            if (IS_BLE_LOGFILE_ENABLED)
                writeBytes2Logfile("IBtDevConn->readParams NOT_READY missing input ctx:" +
                        (bleCtx==null?"null":bleCtx) +
                        " db2use:" + (targetDb!=null?targetDb.toString():"null")+
                        " targetApp:" + (targetApp!=null?targetApp.toString():"null"), null);
            return false;
        }
        if (mReadParamsRequest) {
            if (IS_BLE_LOGFILE_ENABLED)
                writeBytes2Logfile("IBtDevConn->readParams NOT_READY mReadParamsRequest already true", null);
            return false;
        }
        mReadParamsRequest = false;
        mReadParamsTargetDb = targetDb;
        mReadParamsTargetApp = targetApp;
        mReadParamsCtx = bleCtx;
        mParams2Read = buildParams4Queue(params);
        mReadParamsRequest = true;
        return true;
    }

    private String mReadSignalsCtx = null;
    private boolean mReadSignalsRequest = false;

    private APP2USE mReadSignalsTargetApp = null;
    private BtSignal[] mSignals2Read = null;
    /**
     * false for readSignals (by id), true for readSignalsByName.
     */
    private boolean mReadSignalsByName = false; //selects the request mode

    @Override
    synchronized public boolean readSignals(String bleCtx, BtSignalIds[] signals, APP2USE targetApp) {
        if (IS_BLE_LOGFILE_ENABLED)
            writeBytes2Logfile("IBtDevConn->readSignals ctx:"+(bleCtx!=null?bleCtx:"null"), null);
        if (!isReady2AcceptBtDevConnRequests()) {
            if (IS_BLE_LOGFILE_ENABLED)
                writeBytes2Logfile("IBtDevConn->readSignals NOT_READY mBDevConnCallbacks:" +
                        (mBDevConnCallbacks==null?"null":"ok") + " isActive:"+ isActive(), null);
            return false;
        }
        if (StringUtils.isEmpty(bleCtx) || signals == null || signals.length == 0
                || targetApp == null) {
            if (IS_BLE_LOGFILE_ENABLED)
                writeBytes2Logfile("IBtDevConn->readSignals NOT_READY missing input ctx:" +
                        (bleCtx==null? "null":bleCtx) +
                        " signals2Read.length:" + (signals!=null? signals.length:"null") +
                        " targetApp:" + (targetApp!=null? targetApp.toString():"null"), null);
            return false;
        }
        if (mReadSignalsRequest) {
            if (IS_BLE_LOGFILE_ENABLED)
                writeBytes2Logfile("IBtDevConn->readSignals NOT_READY mReadSignalsRequest already true", null);
            return false;
        }
        mReadSignalsCtx = bleCtx;
        mReadSignalsTargetApp = targetApp;
        mSignals2Read = buildSignals2ReadQueue(signals);
        mReadSignalsByName = false;
        mReadSignalsRequest = (mSignals2Read != null);
        return mReadSignalsRequest;
    }

    @Override
    synchronized public boolean readSignalsByName(final String bleCtx, final BtSignal[] signalNames, final APP2USE targetApp) {

        if (IS_BLE_LOGFILE_ENABLED)
            writeBytes2Logfile("IBtDevConn->readSignalsByName ctx:" + bleCtx, null);

        if (!isReady2AcceptBtDevConnRequests()) {
            if (IS_BLE_LOGFILE_ENABLED) {
                writeBytes2Logfile("IBtDevConn->readSignalsByName ctx:" + bleCtx + " rejected (not active)", null);
            }
            return false;
        }

        if (StringUtils.isEmpty(bleCtx) || signalNames == null || signalNames.length == 0 || targetApp == null) {
            if (IS_BLE_LOGFILE_ENABLED)
                writeBytes2Logfile("IBtDevConn->readSignalsByName ctx:" + bleCtx + " rejected (bad request)", null);
            return false;
        }

        if (mReadSignalsRequest) {
            if (IS_BLE_LOGFILE_ENABLED) {
                writeBytes2Logfile("IBtDevConn->readSignalsByName ctx:" + bleCtx + " rejected (already requested)", null);
            }
            return false;
        }

        mReadSignalsCtx = bleCtx;
        mReadSignalsTargetApp = targetApp;
        mSignals2Read = buildSignals2ReadQueue(signalNames);
        mReadSignalsByName = true;
        mReadSignalsRequest = (mSignals2Read != null);
        return mReadSignalsRequest;
    }

    @Override
    synchronized public void clearRequests() {
        mRunRoutineRequest = false;
        mRunRoutineTargetApp = null;
        mRunRoutineCtx = null;
        mRoutine2Run = null;

        mWriteParamsCtx = null;
        mWriteParamsRequest = false;
        mWriteParamsTargetDb = null;
        mWriteParamsTargetApp = null;
        mParams2Write = null;

        mReadParamsCtx = null;
        mReadParamsRequest = false;
        mReadParamsTargetDb = null;
        mReadParamsTargetApp = null;
        mParams2Read = null;

        mReadSignalsCtx = null;
        mReadSignalsRequest = false;
        mReadSignalsTargetApp = null;
        mSignals2Read = null;
    }


    private void runPinRequest() throws Exception {
        IBtDevConnCallbacks.ble_result_code resultState;
        try {
            mObuDataFunctionInUse = 5;
            if (IS_BLE_LOGFILE_ENABLED)
                writeBytes2Logfile("runPinRequest", null);
            Date t = new Date();
            long MAX_DURATION_MS = 30000; //30s Pin timeout
            // The whole PIN exchange, including retries after error -2, is bounded to 30 s from
            // the start. It ends early when the service goes inactive or mSetPinRequestDC is
            // cleared.
            while (mIsActive.get() && mSetPinRequestDC && (new Date().getTime() - t.getTime()) <= MAX_DURATION_MS) {
                // Advance the request context for each attempt. After -1 it jumps to 1 instead of
                // wrapping to 0, so 0 is never sent and stays the "nothing confirmed" value that
                // resetObuDataStateMachine writes to mConfirmedObuDataBleCtx. Sequence: 1..127,
                // -128..-1, then 1 again.
                mObuDataBleCtx = (byte) ((mObuDataBleCtx != -1 ? mObuDataBleCtx + 1 : 1));
                mNewErrorCode = 0;
                if (requestSetPin(mPin2Set, mObuDataBleCtx)) {

                    long timeout = 10000; //10s timeout for response
                    // Wait up to 10 s for a response that echoes this context, or for an error
                    // code. Only the 50 ms steps count against the budget, so each 3 s pause after
                    // a failed read makes the real wait longer.
                    while (mIsActive.get() && timeout > 0 &&
                            mConfirmedObuDataBleCtx != mObuDataBleCtx &&
                            mNewErrorCode == 0) {
                        if (mSetPin_needReadRequest) {
                            mSetPin_needReadRequest = false;
                            if (!readSetPinResponseFromDevice()) {
                                mSetPin_needReadRequest = true;
                                Thread.sleep(3000);
                            }
                        }
                        Thread.sleep(50);
                        timeout -= 50;
                    }

                    if (mNewErrorCode == 0 && mConfirmedObuDataBleCtx == mObuDataBleCtx) {
                        mSetPinRequestDC = false;
                    } else if (mNewErrorCode == 3) {
                        Trace.d("BtDevConnService", "runPinRequest cycle failed PIN missing->abort");
                        mIsPinRequired = true;
                        mSetPinRequestDC = false;
                        mPin2Set = null;
                        resultState = getResultStateFromBleErrorCode(mNewErrorCode);
                        mBDevConnCallbacks.onSetPin(mSetPinCtx, resultState, null);
                        return;
                    } else if (mNewErrorCode == 4) { //pin not accepted
                        Trace.d("BtDevConnService", "runPinRequest cycle failed PIN wrong->abort");
                        mIsPinRequired = true;
                        mSetPinRequestDC = false;
                        mPin2Set = null;
                        resultState = getResultStateFromBleErrorCode(mNewErrorCode);
                        mBDevConnCallbacks.onSetPin(mSetPinCtx, resultState, null);
                        return;
                    } else if (mNewErrorCode == 8) { //pin rate limit reached
                        Trace.d("BtDevConnService", "runPinRequest cycle failed PIN wrong + RATE LIMIT reached->abort");
                        mIsPinRequired = true;
                        mSetPinRequestDC = false;
                        mPin2Set = null;
                        resultState = getResultStateFromBleErrorCode(mNewErrorCode);
                        mBDevConnCallbacks.onSetPin(mSetPinCtx, resultState, mPinRateLimitTimeout);
                        return;
                    } else if (mNewErrorCode == -2) {
                        Trace.d("BtDevConnService", "runPinRequest cycle failed mNewErrorCode:" + mNewErrorCode);
                        Thread.sleep(3000);
                        continue;
                    } else if (mNewErrorCode != 0) {
                        Trace.d("BtDevConnService", "runPinRequest cycle failed mNewErrorCode:" + mNewErrorCode);
                        mSetPinRequestDC = false;
                        resultState = getResultStateFromBleErrorCode(mNewErrorCode);
                        mBDevConnCallbacks.onSetPin(mSetPinCtx, resultState, mPinRateLimitTimeout);
                        Thread.sleep(3000);
                        return;
                    } else if (mConfirmedObuDataBleCtx != mObuDataBleCtx) {
                        iCntTimeout++;
                        mSetPinRequestDC = false;
                        resultState = IBtDevConnCallbacks.ble_result_code.TIMEOUT;
                        mBDevConnCallbacks.onSetPin(mSetPinCtx, resultState, mPinRateLimitTimeout);
                        return;
                    }

                } else {
                    Thread.sleep(3000);
                }
            }

            //after loop
            if (!mIsActive.get()) {  //only reset if now really inactive
                resetObuDataStateMachine();
                return;
            }

            // On success the confirmed response has cleared mSetPinRequestDC and ended the loop.
            // The PIN is kept as mLastPinAccepted only in this case.
            if (mNewErrorCode == 0) {
                Trace.d("BtDevConnService", "onSetPin DONE for ctx:" + mSetPinCtx);
                iCntResultOk++;
                mSetPinRequestDC = false;
                mBDevConnCallbacks.onSetPin(mSetPinCtx, IBtDevConnCallbacks.ble_result_code.OK, null);
                mLastPinAccepted = mPin2Set;
                mIsPinRequired = false;
            }

            // The PIN to set is never kept past one run; only mLastPinAccepted may still hold it.
            mPin2Set = null;

        } catch (Exception e) {
            Trace.e("BtDevConnService", "runPinRequest Exception:", e);
            if (IS_BLE_LOGFILE_ENABLED)
                writeBytes2Logfile("runPinRequest Exception: " + e.getMessage(), null);
            // Any failure during the exchange leaves the state machine reset, which clears the
            // pending PIN request because function 5 is in use.
            resetObuDataStateMachine();
        }
    }

}
