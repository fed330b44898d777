package com.zendazo.lib_devmgr.btdevconn;

import com.torlerel.rt.core.Trace;
import com.torlerel.rt.core.util.StringUtils;
import com.zendazo.interfaces.IBtDevConn;
import com.zendazo.interfaces.IBtSignalStore;
import com.zendazo.interfaces.IBtTempLogStore;
import com.zendazo.interfaces.IDevBtConnection;
import com.zendazo.lib_activation.ActivationResult;

import eu.ralvara.common.model.BleFeatureSet;
import eu.ralvara.common.model.connect.BleAuth;
import eu.ralvara.common.model.connect.BtSignal;
import eu.ralvara.common.model.connect.BtSignalIds;
import eu.ralvara.common.model.connect.TempLogBLE;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

public class BtDevConnService extends Thread implements BtClient, ActivationControl.ActivationResultHandler, IBtDevConn {

    public static final UUID TEMPLOG_SERVICE_GWPRO = UUID.fromString("57ad0500-c52d-4719-9149-52a15daa5cab");
    public static final UUID TEMPLOG_RESPONSE_CHA_GWPRO = UUID.fromString("57ad0502-c52d-4719-9149-52a15daa5cab");

    public static boolean IS_BLE_LOGFILE_ENABLED = false;

    private IBtTempLogStore mTempLogStore;
    private TempLogBLE.RequestParams mTempLogRequestParams;
    private boolean mBleNotificationsReady4TempLog;
    private boolean mTempLogNotificationStarted;
    private boolean mTempLogNotificationReceived;
    private int mTempLogNumNotifications;
    private Integer mTempLogNotifDataLen;
    private Integer mTempLogNotifDataLenExpected;
    private byte[] mTempLogNotifData;
    private boolean mTempLogReqError;
    private IBtSignalStore mSignalStore;
    private BtSignalIds mCurSignal2Read;
    private int mSignalRequestContext;
    private boolean mReadRequest;
    private ArrayList<BtSignalIds> mSignals2ReadQueue;
    private AtomicBoolean mIsActive;
    private AtomicBoolean mShutdownRequested;
    private byte mErrorCode;
    private byte mNewErrorCode;
    private String mSetPinRequest;
    private String mLastPinWritten;
    private BleAuth mBleAuth;
    private BleAuth mLastBleAuth;
    private int mAuthRequestContext;
    private boolean mReadImeiRequested;
    private boolean mReadPinChangeResponse;
    private boolean mReadActivationResponse;
    private ActivationControl mActivationControl;

    private BleFeatureSet.BleFeatureSetId mSelectedFeatureSetId;

    private boolean mSetPinRequestDC;
    private Boolean mIsPinRequired;
    private boolean mRunRoutineRequest;
    private boolean mWriteParamsRequest;
    private boolean mReadParamsRequest;
    private boolean mReadSignalsRequest;
    public int iCntWrongCtxError;
    public int iCntDataFormatError;
    private boolean mObuUpdateRunning;

    private IDevBtConnection mDevConnection;

    /*
     * Device connectivity
     */

    public synchronized void updateConnectivity(boolean availability) {
        if (mActivationControl != null)
            mActivationControl.setConnectivity(availability);

        if (mBleAuth != null) {
            // The change here does not depend on availability. Each call moves NOK_NOCONN back to
            // CODE_SET or NONE, and moves CODE_SET, NONE or null to NOK_NOCONN.
            if (mBleAuth.getActState() == BleAuth.activation_state.NOK_NOCONN) {
                mBleAuth.setActState(mBleAuth.hasQrCode() ? BleAuth.activation_state.CODE_SET : BleAuth.activation_state.NONE);
            }
            else if (mBleAuth.getActState() == BleAuth.activation_state.CODE_SET
                    || mBleAuth.getActState() == BleAuth.activation_state.NONE || mBleAuth.getActState() == null) {
                mBleAuth.setActState(BleAuth.activation_state.NOK_NOCONN);
            }
        }
    }

    /*
     *  Activation Control
     */

    @Override
    public synchronized void OnActivationResult(ActivationResult activationResult, BleAuth.activation_state result) {
        mBleAuth.setActState(result);
        // Service state advances only if it was waiting for this activation. The activation state
        // is always taken over.
        if (mBleAuth.getServState() == BleAuth.service_state.WAIT4ACT) {
            if (result == BleAuth.activation_state.OK)
                mBleAuth.setServState(BleAuth.service_state.RUNNING);
            else
                mBleAuth.setServState(BleAuth.service_state.NONE);
        }
    }

    /*
     * Data access
     */

    public synchronized BleAuth getBleAuth() {
        return mBleAuth.getCopy();
    }

    public String getPin2Write() {
        return mSetPinRequest;
    }
    public String getLastPinWritten() {
        return mLastPinWritten;
    }

    /*
     * Signaling GATT events - By BtClient
     */

    public synchronized void OnPinChangeResponseBtDev(byte[] respo) {
        // Only a response echoing the current auth context is accepted, and only while a change is
        // in progress. Result values other than 0-2 leave the state at CHANGING.
        if (mBleAuth.getPinState() == BleAuth.pin_state.CHANGING && (respo != null) && respo.length >= 2 && (respo[0] == ((byte) (mAuthRequestContext & 0xFF)))) {
            if (respo[1] == 0x00)
                mBleAuth.setPinState(BleAuth.pin_state.NONE);
            else if (respo[1] == 0x01)
                mBleAuth.setPinState(BleAuth.pin_state.CHANGED);
            else if (respo[1] == 0x02)
                mBleAuth.setPinState(BleAuth.pin_state.NOK);
        }
    }

    public synchronized void OnActivationStateBtDev(byte[] respo) {
        // Needs 6 bytes: the context id, a result byte and a 4-byte service value. Results 2 and
        // unknown values return before the service value is decoded.
        if (mBleAuth.getServState() == BleAuth.service_state.RUNNING && (respo != null) && respo.length >= 6 && (respo[0] == ((byte) (mAuthRequestContext & 0xFF)))) {

            switch (respo[1]) {
                case 0:
                    mBleAuth.setServState(BleAuth.service_state.NONE);
                    break;
                case 1:
                    mBleAuth.setServState(BleAuth.service_state.OK);
                    break;
                case 2:
                    mBleAuth.setServState(BleAuth.service_state.NOK);
                    mBleAuth.setServValue(BleAuth.service_value.NONE);
                    return;
                default:
                    mBleAuth.setServValue(BleAuth.service_value.NONE);
                    return;
            }

            // activated service value, little endian
            int iService = 0;
            iService |= ((int)respo[5] & 0xFF) << 24;
            iService |= ((int)respo[4] & 0xFF) << 16;
            iService |= ((int)respo[3] & 0xFF) << 8;
            iService |= ((int)respo[2] & 0xFF);

            // Bit 0 means signals and bit 1 means temp log, so 3 means both. Any value above 3 is
            // UNKOWN.
            if (iService == 3)
                mBleAuth.setServValue(BleAuth.service_value.SIGNALS_TEMPLOG);
            else if (iService == 2)
                mBleAuth.setServValue(BleAuth.service_value.TEMPLOG);
            else if (iService == 1)
                mBleAuth.setServValue(BleAuth.service_value.SIGNALS);
            else if (iService == 0)
                mBleAuth.setServValue(BleAuth.service_value.NONE);
            else
                mBleAuth.setServValue(BleAuth.service_value.UNKOWN);
        }
    }

    public synchronized void OnImeiResponseBtDev(byte[] respo) {
        // Byte 0 counts itself plus the IMEI characters. For example, 16 gives 15 characters from
        // index 1, and the check against respo.length keeps that inside the array.
        if (mReadImeiRequested && respo != null && respo.length > 0 && (respo[0] & 0xFF) > 0 && (respo[0] & 0xFF) <= respo.length) {
            String imei = new String(respo, 1, (respo[0] & 0xFF) - 1, StandardCharsets.ISO_8859_1);

            if (!StringUtils.isEmpty(imei)) {
                // The request flag stays set until a non-empty IMEI arrives. The auth is rebuilt
                // only when the IMEI is new or different.
                mReadImeiRequested = false;
                if (!mBleAuth.hasImei() || !imei.equals(mBleAuth.getImei())) { // changed imei ?
                    initBleAuth(imei);
                }
            }
        }
    }

    public synchronized void OnSignalResponseBtDev(byte[] data) {
        if (mCurSignal2Read == null) {
            return; // no signal requested
        }
        String signalValue = null;
        long timeStamp = 0;
        BtSignal.SignalState signalState = BtSignal.SignalState.NOT_AVAILABLE;
        if (data != null) {
            // Fewer than 5 bytes cannot hold the context id and the length.
            if (data.length < 5) {
                iCntDataFormatError++;
                Trace.d("BtDevConnService", "OnReadResponseBtDev: respo data len issue: " + data.length);
            } else if (data[0] != ((byte) (mSignalRequestContext & 0xFF))) {
                iCntWrongCtxError++;
                Trace.d("BtDevConnService", "OnReadResponseBtDev:wrong ctx - expected:" + mSignalRequestContext + " read:" + data[0]);
                // A stale context leaves mCurSignal2Read set and asks for another read of the same
                // signal.
                mReadRequest = true;
            } else { // correct context id
                // Response layout: byte 0 context id, bytes 1-4 little-endian length, byte 5 error
                // code, 6 group id, 7 signal id, 8 state, 9 type, then the value. The length
                // counts every byte after the context byte, so a complete frame has data.length ==
                // iResponseLen + 1.
                int iResponseLen = readDataLenFromResponse(data);
                // error code evaluation
                mNewErrorCode = readErrorCodeFromResponse(data);
                // error code handling
                if(mNewErrorCode == 2) {
                    mErrorCode =  mNewErrorCode;
                } else if(mNewErrorCode == 3) {
                    if(!StringUtils.isEmpty(mLastPinWritten)) {
                        mSetPinRequest = mLastPinWritten;
                        mErrorCode =  0;
                    } else {
                        mErrorCode =  mNewErrorCode;
                    }
                } else if(mNewErrorCode == 4) {
                    mErrorCode =  mNewErrorCode;
                } else if(mNewErrorCode == 0 // no error
                        && iResponseLen >= 8  // expected data: groupId, signalId, signalState, sigType
                        && data.length > 8
                        && data[6] == mCurSignal2Read.groupId && data[7] == mCurSignal2Read.signalId) { // correct signal ids
                    mErrorCode =  mNewErrorCode;
                    int iState = 0;
                    byte iType = -1;
                    int iStateCtIdx = 8;
                    // A state of 30 maps to TIMEOUT. Any unlisted state is treated as INVALID.
                    iState = data[iStateCtIdx];
                    if(iState == 0) {
                        signalState = BtSignal.SignalState.VALID;
                    } else if(iState == 1) {
                        signalState = BtSignal.SignalState.INVALID;
                    } else if(iState == 2) {
                        signalState = BtSignal.SignalState.NOT_AVAILABLE;
                    } else if(iState == 30) {
                        signalState = BtSignal.SignalState.TIMEOUT;
                    } else {
                        signalState = BtSignal.SignalState.INVALID;
                    }

                    // Without a type byte, iType stays -1 and the value is reported as
                    // unsupported.
                    if (iResponseLen >= 9 && data.length > 9){
                        iType = data[9];
                    }
                    String debugValues = "state:" +  iState + " type:" + iType + " value:";
                    // Value length is the declared length minus the four length bytes and the
                    // error, group, signal, state and type bytes. For example, an int frame
                    // declares 13, giving 4 value bytes at indices 10-13 in a 14-byte array.
                    int iValLen = iResponseLen - 8 - 1;
                    for (int iX = 10; iX < data.length; iX++)
                        debugValues = debugValues + " " + data[iX];

                    // String and int values are accepted only when the declared length matches the
                    // array exactly.
                    if (iType == 0 && iResponseLen + 1 == data.length) { // type string
                        signalValue = new String(data, 10, iValLen, StandardCharsets.ISO_8859_1);
                    } else if (iType == 2 && iValLen == 4 && iResponseLen + 1 == data.length) { // type int
                        int iDecodedVal = 0;
                        // iStateCtIdx + 2..5 is indices 10..13, little-endian. For example, bytes
                        // 10 00 00 00 decode to 16.
                        iDecodedVal |= ((int)data[iStateCtIdx + 5] & 0xFF) << 24;
                        iDecodedVal |= ((int)data[iStateCtIdx + 4] & 0xFF) << 16;
                        iDecodedVal |= ((int)data[iStateCtIdx + 3] & 0xFF) << 8;
                        iDecodedVal |= ((int)data[iStateCtIdx + 2] & 0xFF);
                        signalValue = Integer.toString(iDecodedVal);
                    } else if (iType == 9) { // type binary
                        if (iResponseLen + 1 == data.length) {
                            // Binary values are rendered as hex, e.g. "[ 0A FF ]".
                            signalValue = "[";
                            for (int iX = 10; iX < iResponseLen + 1; iX++)
                                signalValue = signalValue + String.format(" %02X", data[iX]);
                            signalValue = signalValue + " ]";
                        } else {
                            Trace.d("BtDevConnService", "OnReadResponseBtDev:signal type not supported: " + iType);
                        }
                    } else {
                        Trace.d("BtDevConnService", "OnReadResponseBtDev:signal type not supported: " + iType);
                    }
                    Trace.d("BtDevConnService", "OnReadResponseBtDev:read requested signal: " + debugValues);
                    timeStamp = new Date().getTime();
                    if (mSignalStore != null) {
                        mSignalStore.updateSignalData(mCurSignal2Read, signalState, signalValue, timeStamp, iType);
                    }
                    // Only a decoded response with matching ids completes the signal. Every other
                    // branch leaves it pending.
                    mCurSignal2Read = null;
                } else {
                    Trace.d("BtDevConnService", "OnReadResponseBtDev:wrong signal ids - expected:"
                            + mCurSignal2Read.groupId + "-" + mCurSignal2Read.signalId + " read:" + data[1] + "-" + data[2]);
                    mReadRequest = true;
                    mErrorCode =  mNewErrorCode;
                }

                updateErrorCode(mErrorCode);

            }
        }
    }

    private int readDataLenFromResponse(byte[] respo) {
        int iDataLen = -1;
        if (respo.length >= 5) {
            int iLen = 0;
            iLen |= ((int)respo[4] & 0xFF) << 24;
            iLen |= ((int)respo[3] & 0xFF) << 16;
            iLen |= ((int)respo[2] & 0xFF) << 8;
            iLen |= ((int)respo[1] & 0xFF);
            iDataLen = iLen;
        }
        return iDataLen;
    }

    /**
     * Returns -1 when byte 5 is missing. That matches none of the handled codes, so a 5-byte frame
     * takes the mismatch branch.
     */
    private byte readErrorCodeFromResponse(byte[] respo) {
        byte errorCode = -1;
        if (respo.length >= 6) {
            errorCode = respo[5];
        }
        return errorCode;
    }

    public synchronized void OnSignalRequestBtDev(byte[] data) {
        if (mCurSignal2Read != null) { // signals2read
            if (data != null) {
                // The request was written, so the response is to be read next.
                mReadRequest = true;
            } else {
                // give the request back to the head of the queue
                if (mSignals2ReadQueue != null) {
                    // Null data means the request could not be written. The signal goes back to
                    // the head of the queue so it is retried before newer ones.
                    mSignals2ReadQueue.add(0, mCurSignal2Read);
                }
                mCurSignal2Read = null;
                deactivate();
            }
        }
    }

    public synchronized void OnPinRequestBtDev(byte[] data) {
        if (mSetPinRequest != null) { // pin2set
            if (data != null) {
                // The written pin is kept so it can be resent when a response reports error 3.
                mLastPinWritten = new String(data, 0, data.length, StandardCharsets.ISO_8859_1);
                mSetPinRequest = null;
            } else {
                deactivate();
            }
        }
    }

    public synchronized void OnPinChangeRequestBtDev(byte[] data) {
        if ((mBleAuth.getPinState() != BleAuth.pin_state.CHANGING) || (data == null)) {
            deactivate();
        } else {
            String newPin = mBleAuth.getNewPin();
            enterBleDataPin(newPin);
            mReadPinChangeResponse = true;
        }
    }

    public synchronized void OnActivationRequestBtDev(byte[] data) {
        if (mBleAuth.getServState() != BleAuth.service_state.RUNNING || (data == null)) {
            deactivate();
        } else {
            String pin = null;
            String sRandomCode = mBleAuth.getQrCode();
            // Only a 12-character QR code yields a pin, namely its last 6 characters. Without one,
            // the response is still awaited.
            if(sRandomCode != null && sRandomCode.length() == 12)
                pin = sRandomCode.substring(6); // take last 6 digits as pin
            if (pin != null) {
                enterBleDataPin(pin);
            }
            mReadActivationResponse = true;
        }
    }

    /*
     * User data requests
     */

    public synchronized int getQueueSize() {
        return (mSignals2ReadQueue != null) ? mSignals2ReadQueue.size() : 0;
    }

    public synchronized void addSignal2Queue (BtSignalIds sigId) {
        // A signal already queued with the same group and signal id is not added twice. The queue
        // is first in, first out.
        if (sigId != null && mSignals2ReadQueue != null) {
            for (BtSignalIds sId: mSignals2ReadQueue) {
                if (sId.groupId == sigId.groupId && sId.signalId == sigId.signalId)
                    return;
            }
            mSignals2ReadQueue.add(sigId);
        }
    }


    /*
     * Housekeeping
     */

    public synchronized void clearData() {
        if (mSignals2ReadQueue != null) {
            mSignals2ReadQueue.clear();
        }
        mCurSignal2Read = null;
        mSignalRequestContext = 0;
        mTempLogRequestParams = null;
        mBleNotificationsReady4TempLog = false;
        // A previous auth is kept only if it has an IMEI, so a reset without an IMEI keeps the
        // last known one.
        if (mBleAuth != null && mBleAuth.hasImei()) {
            mLastBleAuth = mBleAuth;
        }
        mLastPinWritten = null;
        mSetPinRequest = null;
        // The fresh auth has no IMEI, so the legacy loop reads the IMEI first.
        mBleAuth = new BleAuth(null, null, null, null);
        mAuthRequestContext = 0;
        mReadImeiRequested = false;
        mReadPinChangeResponse = false;
        mReadActivationResponse = false;
        resetObuDataStateMachine();
    }

    public synchronized void updateTempLogRequest(TempLogBLE.RequestParams tlRequestParams) {
        mTempLogRequestParams = tlRequestParams;
    }

    @Override
    public void run() {
        // Between activity phases this loop checks every 5 s. An exception ends the current pass
        // only, and the loop resumes after the next sleep.
        while (!mShutdownRequested.get()) {
            try {
                Thread.sleep(5000);

                while (mIsActive.get()) {
                    // Exactly one task runs per pass, and the else-if chain fixes its priority. In
                    // the legacy set that is IMEI first, then pin change, pin write, service
                    // activation, temp log and queued signals.
                    synchronized (mSignals2ReadQueue) {

                        if(mSelectedFeatureSetId == BleFeatureSet.BleFeatureSetId.CONNECT_APP_TEMPLOG_LEGACY) {
                            // check connection state
                            if (!mBleAuth.hasImei()) {
                                readImeiFromDevice();
                            }

                            // handle pin change request
                            else if (mBleAuth.getPinState() == BleAuth.pin_state.CHANGING) {
                                runPinChangeRequest();
                            }

                            // handle pin request
                            else if (mSetPinRequest != null) {
                                // A failed write is retried after 3 s; a successful one is paced
                                // at 500 ms.
                                if (!writePin2Device(mSetPinRequest)) {
                                    Thread.sleep(3000);
                                } else {
                                    Thread.sleep(500);
                                }
                            }

                            // handle service activation
                            else if (mBleAuth.getServState() == BleAuth.service_state.RUNNING) {
                                runServiceActivationRequest();
                            }

                            // handle templog request
                            else if (mTempLogRequestParams != null) {
                                if (mBleNotificationsReady4TempLog) {
                                    runTempLogRequest();
                                } else{
                                    setupBleNotifications4TempLog();
                                }
                            }

                            // handle signals from queue
                            else if (mSignals2ReadQueue != null && mSignals2ReadQueue.size() > 0) {
                                runSignalRequest();
                            }

                            // nothing to do
                            else {
                                Thread.sleep(500);
                            }
                        } else if(mSelectedFeatureSetId == BleFeatureSet.BleFeatureSetId.SERVICE_APP_FULL_BLE_COMMUNICATION) {
                            if (mObuUpdateRunning) {
                                // handle obu firmware update
                                runObuUpdate();
                            } else if (mSetPinRequestDC) {
                                runPinRequest();
                            } else if (mIsPinRequired == Boolean.TRUE) {
                                // While a pin is required and no pin request is pending, every
                                // later task in this chain waits.
                                Thread.sleep(500); // wait for pin setting
                            } else if (mRunRoutineRequest) {
                                runRoutineRequest();
                            } else if (mWriteParamsRequest) {
                                runParams2Write();
                            } else if (mReadParamsRequest) {
                                runParams2Read();
                            } else if (mReadSignalsRequest) {
                                runSignals2Read();
                            } else {
                                Thread.sleep(500);
                            }
                        }
                    }
                }

            } catch (Exception e) {
                if (IS_BLE_LOGFILE_ENABLED) {
                    writeBytes2Logfile("BtDevConnService Exception: " + e.getMessage(), null);
                }
            }
        }
    }

    private void setupBleNotifications4TempLog() throws Exception {
        if (!mDevConnection.setupBleNotifications(TEMPLOG_SERVICE_GWPRO,TEMPLOG_RESPONSE_CHA_GWPRO)) {
            Thread.sleep(3000); // try later
        } else {
            long timeoutWriteChar = 30000; //30s
            long timeStep = 100;

            // Waits up to 30 s in 100 ms steps. mNewErrorCode is not reset here, so a nonzero code
            // left over from an earlier response ends the wait at once.
            while (timeoutWriteChar > 0 && !mBleNotificationsReady4TempLog) {
                if(mNewErrorCode != 0) { // error happened -> finish now
                    return;
                }
                Thread.sleep(timeStep);
                timeoutWriteChar -= timeStep;
            }
        }
    }

    private void runTempLogRequest() throws Exception {
        mTempLogNotificationStarted = false;
        mTempLogNotificationReceived = false;
        mTempLogNumNotifications = 0;
        mTempLogNotifDataLen = null;
        mTempLogNotifDataLenExpected = null;
        mTempLogNotifData = null;
        mTempLogReqError = false;

        // The context id cycles 1..255 and never returns to 0, so it always fits the one-byte echo
        // in the response. After 255 comes 1. The (byte) casts on both sides make values above 127
        // compare correctly.
        mSignalRequestContext = (mSignalRequestContext < 255) ? mSignalRequestContext + 1 : 1;
        // Cleared before sending so that the wait below ends only on an error code from this
        // request's response.
        mNewErrorCode = 0;

        if (!requestTempLogFromDevice(mSignalRequestContext, mTempLogRequestParams)) {
            if (mTempLogStore != null) {
                mTempLogStore.updateTempLogState(TempLogBLE.TempLogState.ERROR_REQUEST);
            }
            Thread.sleep(3000); // try later
        } else {
            if (mTempLogStore != null) {
                mTempLogStore.updateTempLogState(TempLogBLE.TempLogState.DATA_REQUESTED);
            }
            long timeoutNotification = 300000; //300s
            long timeStep = 100;

            // Waits up to 300 s in 100 ms steps. The wait ends early when the request params are
            // cleared, an error code arrives, a request error is flagged or a notification
            // arrives.
            while (timeoutNotification > 0 && mTempLogRequestParams != null && mNewErrorCode == 0 && !mTempLogReqError && !mTempLogNotificationReceived) {
                Thread.sleep(timeStep);
                timeoutNotification -= timeStep;
            }

            if(mNewErrorCode != 0) {
                // With error 3 and a pin about to be rewritten, the params are kept so the request
                // repeats soon. Any other error drops the request and backs off 10 s.
                if(mNewErrorCode == 3 && !StringUtils.isEmpty(mSetPinRequest)) {
                    Thread.sleep(500);
                } else {
                    mTempLogRequestParams = null;
                    Thread.sleep(10000);
                }
            } else {
                if (mTempLogStore != null) {
                    if(mTempLogReqError) {
                        mTempLogStore.updateTempLogState(TempLogBLE.TempLogState.ERROR_REQUEST);
                    } else if (!mTempLogNotificationReceived) {
                        mTempLogStore.updateTempLogState(TempLogBLE.TempLogState.TIMEOUT);
                    }
                    Thread.sleep(3000); // try later
                }
            }
        }
    }
}
