package com.zendazo.lib_devmgr.btdevconn;
import com.torlerel.rt.core.util.StringUtils;
import com.zendazo.interfaces.IBtDevConn;
import com.zendazo.interfaces.IBtTempLogStore;
import com.zendazo.interfaces.IDevBtConnection;

import eu.ralvara.common.model.BleFeatureSet;
import eu.ralvara.common.model.connect.BleAuth;
import eu.ralvara.common.model.connect.BtSignalIds;
import eu.ralvara.common.model.connect.TempLogBLE;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.UUID;

/**
 * Runs the request/response exchanges with the device over GATT characteristics. The request
 * methods block in 100 ms polling loops, and the callbacks further down set the fields those loops
 * watch.
 */
public class BtDevConnService extends Thread implements BtClient, ActivationControl.ActivationResultHandler, IBtDevConn {

    public static final  UUID   SIGNALS_SERVICE_GWPRO       = UUID.fromString("57ad0300-c52d-4719-9149-52a15daa5cab");
    public static final  UUID   SIGNALS_REQUEST_CHA_GWPRO   = UUID.fromString("57ad0301-c52d-4719-9149-52a15daa5cab");
    public static final  UUID   SIGNALS_RESPONSE_CHA_GWPRO  = UUID.fromString("57ad0302-c52d-4719-9149-52a15daa5cab");
    public static final  UUID   READ_IMEI_CHA_GWPRO  = UUID.fromString("57ad0303-c52d-4719-9149-52a15daa5cab");
    public static final  UUID   OBU_DATA_REQUEST  = UUID.fromString("57ad0304-c52d-4719-9149-52a15daa5cab");
    public static final  UUID   OBU_DATA_RESPONSE = UUID.fromString("57ad0305-c52d-4719-9149-52a15daa5cab");

    public static final  UUID   TEMPLOG_SERVICE_GWPRO       = UUID.fromString("57ad0500-c52d-4719-9149-52a15daa5cab");
    public static final  UUID   TEMPLOG_REQEST_CHA_GWPRO    = UUID.fromString("57ad0501-c52d-4719-9149-52a15daa5cab");
    public static final  UUID   TEMPLOG_RESPONSE_CHA_GWPRO  = UUID.fromString("57ad0502-c52d-4719-9149-52a15daa5cab");

    public static final  UUID   PIN_SERVICE_GWPRO           = UUID.fromString("57ad0600-c52d-4719-9149-52a15daa5cab");
    public static final  UUID   PIN_WRITE_CHA_GWPRO         = UUID.fromString("57ad0601-c52d-4719-9149-52a15daa5cab");
    public static final  UUID   PIN_CHANGE_REQUEST_CHA_GWPRO    = UUID.fromString("57ad0602-c52d-4719-9149-52a15daa5cab");
    public static final  UUID   PIN_CHANGE_RESPONSE_CHA_GWPRO   = UUID.fromString("57ad0603-c52d-4719-9149-52a15daa5cab");

    public static final  UUID   ACTIVATION_SERVICE_GWPRO             = UUID.fromString("57ad0700-c52d-4719-9149-52a15daa5cab");
    public static final  UUID   ACTIVATION_REQUEST_CHA_GWPRO         = UUID.fromString("57ad0701-c52d-4719-9149-52a15daa5cab");
    public static final  UUID   ACTIVATION_RESPONSE_CHA_GWPRO        = UUID.fromString("57ad0702-c52d-4719-9149-52a15daa5cab");

    private TempLogBLE.RequestParams mTempLogRequestParams;
    private boolean mBleNotificationsReady4TempLog;
    private boolean mTempLogNotificationStarted;
    private boolean mTempLogNotificationReceived;
    private int mTempLogNumNotifications;
    private Integer mTempLogNotifDataLen;
    private Integer mTempLogNotifDataLenExpected;
    private byte[] mTempLogNotifData;
    private boolean mTempLogReqError;
    private BtSignalIds mCurSignal2Read;
    private int mSignalRequestContext;
    private boolean mReadRequest;
    private ArrayList<BtSignalIds> mSignals2ReadQueue;
    private byte mErrorCode;
    private byte mNewErrorCode;
    private String mSetPinRequest;
    private String mLastPinWritten;
    private BleAuth mBleAuth;
    private int mAuthRequestContext;
    private boolean mReadImeiRequested;
    private boolean mReadPinChangeResponse;
    private boolean mReadActivationResponse;
    private BleFeatureSet.BleFeatureSetId mSelectedFeatureSetId;
    private IBtTempLogStore mTempLogStore;
    private IDevBtConnection mDevConnection;

    private boolean requestTempLogFromDevice(int nContext, TempLogBLE.RequestParams rqParams) {

        if (rqParams != null) {
            // The request params hold milliseconds, and the device gets seconds.
            long lDateTime_End = rqParams.getTimeEnd() / 1000;
            long lDateTime_Start = rqParams.getTimeStart() / 1000;
            // Layout: context byte, then start time at bytes 1-4, then end time at bytes 5-8. Both
            // writes always fit in 9 bytes.
            byte[] byArrData = new byte[9];
            byArrData[0] = (byte) (nContext & 0xFF);
            byArrData = addTimeBytes(byArrData, 1, lDateTime_Start);
            byArrData = addTimeBytes(byArrData, 5, lDateTime_End);
            return mDevConnection.requestWriteBtCha(TEMPLOG_SERVICE_GWPRO, TEMPLOG_REQEST_CHA_GWPRO, byArrData);
        }
        return false;
    }

    /**
     * Writes the low 32 bits little-endian. Example: 0x12345678 becomes 78 56 34 12. Returns null
     * instead of writing when four bytes do not fit from nIndex.
     */
    private byte[] addTimeBytes(byte[] byteArray, int nIndex, long lDateTime_UNIX_SEC) {

        try {
            if ((byteArray != null) && (nIndex + 4 <= byteArray.length)) {
                byteArray[nIndex] = (byte) (lDateTime_UNIX_SEC & 0xFF);
                byteArray[nIndex + 1] = (byte) ((lDateTime_UNIX_SEC >> 8) & 0xFF);
                byteArray[nIndex + 2] = (byte) ((lDateTime_UNIX_SEC >> 16) & 0xFF);
                byteArray[nIndex + 3] = (byte) ((lDateTime_UNIX_SEC >> 24) & 0xFF);
                return byteArray;
            }
        } catch (Exception ignored) {}
        return null;
    }

    private boolean readTempLogResponseFromDevice() {
        return mDevConnection.requestReadBtCha(TEMPLOG_SERVICE_GWPRO, TEMPLOG_RESPONSE_CHA_GWPRO);
    }

    /**
     * A failed write is only recorded while a temp log request is active.
     */
    public synchronized void  OnTempLogRequestBtDev(boolean bSuccess) {
        if (mTempLogRequestParams != null) {
            if (!bSuccess) {
                mTempLogReqError = true;
            }
        }
    }

    /**
     * Reassembles the temp log response from successive notifications into mTempLogNotifData.
     * Nothing is done while no request params are set.
     */
    public synchronized void  OnTempLogNotificationBtDev(byte[] value) {
        byte ECode;
        if (mTempLogRequestParams != null) {

            if (value != null) {
                // A null length means no chunk has been taken yet for this request, so this
                // notification is treated as the header chunk.
                if (mTempLogNotifDataLen == null) {

                    // The first chunk is accepted only when its first byte equals the low byte of
                    // mSignalRequestContext.
                    if ((value.length > 0) && (value[0] == (byte) (mSignalRequestContext & 0xFF))) {
                        int nRespDatLen = readDataLenFromResponse(value);
                        ECode = readErrorCodeFromResponse(value);
                        mNewErrorCode = ECode;
                        if (ECode == 0) {
                            // Rejects the header chunk when the length is negative, when it is
                            // Integer.MAX_VALUE (the +1 below would overflow), or when this first
                            // chunk is already longer than the whole payload. Example: a length of
                            // 20 gives a 21-byte buffer, so a first chunk of 8 bytes leaves 13 for
                            // later chunks.
                            if ((nRespDatLen < 0) || (nRespDatLen == Integer.MAX_VALUE) || (value.length > nRespDatLen + 1)) {
                                mTempLogStore.updateTempLogState(TempLogBLE.TempLogState.ERROR_DATA_LEN);
                                mTempLogRequestParams = null;
                                mTempLogNotificationReceived = true;
                            } else {
                                mTempLogNotificationStarted = true;
                                mTempLogNotifDataLenExpected = nRespDatLen +1;
                                mTempLogNotifData = new byte[mTempLogNotifDataLenExpected.intValue()];
                                int nBufIndex=0;
                                for (byte b : value) {
                                    mTempLogNotifData[nBufIndex++] = b;
                                }
                                mTempLogNotifDataLen = nBufIndex;
                                mTempLogNumNotifications++;
                                mTempLogStore.updateTempLogState(TempLogBLE.TempLogState.DATA_STARTED);
                            }
                        } else {
                            switch(ECode) {
                                case 2:
                                    mTempLogStore.updateTempLogState(TempLogBLE.TempLogState.ERROR_SERVICE_NOT_ENABLED);
                                    break;
                                case 3:
                                    // PIN missing: retry with the last written PIN if there is one
                                    if (!StringUtils.isEmpty(mLastPinWritten)) {
                                        mSetPinRequest = mLastPinWritten;
                                        // Clearing ECode makes mErrorCode and updateErrorCode see
                                        // no error. mNewErrorCode still holds 3.
                                        ECode = 0;
                                    } else {
                                        mTempLogStore.updateTempLogState(TempLogBLE.TempLogState.ERROR_PIN_MISSING);
                                    }
                                    break;
                                case 4:
                                    mTempLogStore.updateTempLogState(TempLogBLE.TempLogState.ERROR_PIN_WRONG);
                                    break;
                                default:
                                    mTempLogStore.updateTempLogState(TempLogBLE.TempLogState.ERROR);
                                    break;
                            }
                        }
                        mErrorCode = ECode;
                        updateErrorCode(ECode);
                    }
                    else {
                        mTempLogStore.updateTempLogState(TempLogBLE.TempLogState.ERROR);
                    }
                } else if (value.length > 0) {

                    // A later chunk is only appended if the total stays within the expected size.
                    // On overflow the request params are cleared, so this method ignores every
                    // further notification until a new request is set.
                    if ((mTempLogNotifDataLen + value.length) <= mTempLogNotifDataLenExpected) {
                        int nStartIndex=mTempLogNotifDataLen;
                        for (byte b : value) {
                            mTempLogNotifData[nStartIndex++] = b;
                        }
                        mTempLogNotifDataLen = nStartIndex;
                        mTempLogNumNotifications++;
                        mTempLogStore.updateTempLogState(TempLogBLE.TempLogState.DATA_RECEIVING);
                    } else {
                        mTempLogStore.updateTempLogState(TempLogBLE.TempLogState.ERROR_DATA_LEN);
                        mTempLogRequestParams = null;
                        mTempLogNotificationReceived=true;
                    }
                }

                // Completion means the byte count is exactly the expected size. The store's return
                // value replaces the request params, and a null return stops further chunks from
                // being taken.
                if ((mTempLogNotifDataLen != null) && (mTempLogNotifDataLenExpected != null) &&
                        (mTempLogNotifDataLen.intValue() == mTempLogNotifDataLenExpected.intValue())) {
                    mTempLogRequestParams = mTempLogStore.updateTempLogData(TempLogBLE.TempLogState.DATA_RECEIVED, mTempLogNotifData);
                    mTempLogNotificationReceived = true;
                }
            }
        }
    }

    /**
     * Success is judged by whether mBleAuth now has an IMEI, not by the flag. The loop only waits
     * until mReadImeiRequested turns false or 10 s pass. A failed read request backs off 3 s.
     */
    private boolean readImeiFromDevice() throws Exception{
        mReadImeiRequested = mDevConnection.requestReadBtCha(SIGNALS_SERVICE_GWPRO, READ_IMEI_CHA_GWPRO);
        if (!mReadImeiRequested) {
            Thread.sleep(3000);
            return false;
        }
        long    nWaitUpTo_ms = 10000;
        while (nWaitUpTo_ms > 0 && mReadImeiRequested) {
            Thread.sleep(100);
            nWaitUpTo_ms -= 100;
        }
        if (mBleAuth.hasImei()) {
            mReadImeiRequested = false;
            Thread.sleep(500);
            return true;
        }
        mReadImeiRequested = false;
        return false;
    }

    private boolean writePin2Device(String strPIN) {
        if (!StringUtils.isEmpty(strPIN)) {
            byte[] byArrData = strPIN.getBytes(StandardCharsets.ISO_8859_1);
            return mDevConnection.requestWriteBtCha(PIN_SERVICE_GWPRO, PIN_WRITE_CHA_GWPRO, byArrData);
        }
        return false;
    }

    private boolean runPinChangeRequest() throws Exception{
        // The context cycles 1..255 and is never 0 after this step. Example: 255 wraps to 1. Pin
        // change and activation share this counter.
        mAuthRequestContext = mAuthRequestContext < 0xFF ? mAuthRequestContext + 1 : 1;
        mReadPinChangeResponse = false;
        if (writeNewPin2Device()) {
            long    nWaitUpTo_ms = 30000;
            // Waits up to 30 s while the PIN state is CHANGING, issuing a read each time
            // mReadPinChangeResponse is set.
            while (nWaitUpTo_ms > 0 && (mBleAuth.getPinState() == BleAuth.pin_state.CHANGING)) {
                if (mReadPinChangeResponse) {
                    readPinChangeResponse();
                    mReadPinChangeResponse = false;
                }
                Thread.sleep(100);
                nWaitUpTo_ms -= 100;
            }

            if (mBleAuth.getPinState() != BleAuth.pin_state.CHANGING) {
                Thread.sleep(500);
                return true;
            }
            // A timeout leaves the state forced to NOK, so callers never see CHANGING afterwards.
            mBleAuth.setPinState(BleAuth.pin_state.NOK);
        } else {
            Thread.sleep(3000);
        }
        return false;
    }

    private boolean  writeNewPin2Device() {
        String strNewPIN = mBleAuth.getNewPin();
        String imei = mBleAuth.getImei();
        int nSign_len = 0;
        if ((strNewPIN != null) && (imei != null)) {
            byte[] byArrNewPin = strNewPIN.getBytes(StandardCharsets.ISO_8859_1);
            int nNewPinLen = byArrNewPin.length;
            // The PIN length must fit in the single length byte.
            if (nNewPinLen <= 255) {
                boolean bInclSignature = false;
                BleAuth.activation_state as = mBleAuth.getActState();
                if (as == BleAuth.activation_state.OK)
                    bInclSignature = true;
                // A signature is only sent once activation is OK. Otherwise its length byte is
                // written as 0.
                nSign_len = bInclSignature ? 100:0;
                // REQ + pin len + pin + signature len + signature
                byte[] byArrData = new byte[1+(1+nNewPinLen)+1+nSign_len];
                int nBufIndex=0;
                byArrData[nBufIndex++] = (byte) (mAuthRequestContext & 0xFF);
                byArrData[nBufIndex++] = (byte) (nNewPinLen & 0xFF);
                for (int i=0; i<nNewPinLen; i++) {
                    byArrData[nBufIndex++] = (byte) byArrNewPin[i];
                }
                byArrData[nBufIndex++] = (byte) (nSign_len & 0xFF);
                if (bInclSignature) {
                    // signature comes as hex string, two chars per byte
                    String signature = BtServiceCodeGen.generate_code_for_imei(mBleAuth.getImei());
                    // A 100-byte signature needs exactly 200 hex characters. Any other length
                    // aborts the write.
                    if ((signature != null) && (signature.length() == (2*nSign_len))) {
                        for (int i = 0; i < nSign_len; i++) {
                            byArrData[nBufIndex + i] = (byte) (((Character.digit(signature.charAt(2 * i), 16) << 4) +
                                    (Character.digit(signature.charAt(2 * i + 1), 16))) & 0xFF);
                        }
                    }
                    else
                        return false;
                }
                return mDevConnection.requestWriteBtCha(PIN_SERVICE_GWPRO, PIN_CHANGE_REQUEST_CHA_GWPRO, byArrData);
            }
        }
        return false;
    }

    private boolean readPinChangeResponse() {
        return mDevConnection.requestReadBtCha(PIN_SERVICE_GWPRO, PIN_CHANGE_RESPONSE_CHA_GWPRO);
    }

    private boolean runServiceActivationRequest() throws Exception{
        mAuthRequestContext = mAuthRequestContext < 0xFF ? mAuthRequestContext + 1 : 1;
        mReadActivationResponse = false;
        if (writeActivation2Device()) {
            long    nWaitUpTo_ms = 30000;
            // Waits up to 30 s while the service state is RUNNING, issuing a read each time
            // mReadActivationResponse is set.
            while (nWaitUpTo_ms > 0 && (mBleAuth.getServState() == BleAuth.service_state.RUNNING)) {
                if (mReadActivationResponse) {
                    readActivationResponse();
                    mReadActivationResponse = false;
                }
                Thread.sleep(100);
                nWaitUpTo_ms -= 100;
            }

            if (mBleAuth.getServState() != BleAuth.service_state.RUNNING) {
                Thread.sleep(500);
                return true;
            }
            // A timeout forces the state to ERROR.
            mBleAuth.setServState(BleAuth.service_state.ERROR);
        } else {
            Thread.sleep(3000);
        }
        return false;
    }

    private boolean writeActivation2Device() {
        String imei = mBleAuth.getImei();
        String QR = null;
        int nSign_len = 100;

        BleAuth.activation_state as = mBleAuth.getActState();
        if (as == BleAuth.activation_state.OK)
            QR = mBleAuth.getQrCode();
        // The QR code is only used when activation is OK and it is exactly 12 characters long. The
        // ship PIN is its last 6 characters.
        if ((imei != null) && (QR != null) && (QR.length() == 12)) {
            String strShipPin = QR.substring(6);
            // ISO-8859-1 gives one byte per character, so this array always has 6 bytes.
            byte[] byArrShipPin = strShipPin.getBytes(StandardCharsets.ISO_8859_1);

            int nShipPinLen = 6;
            int nResponsePosIndex = 100;

            int nBufIndex=0;
            // REQ + RPOS + signature + 3,0,0,0 + ship pin len + ship pin
            byte[] byArrData = new byte[1+1+nSign_len+4+1+nShipPinLen];
            byArrData[nBufIndex++] = (byte) (mAuthRequestContext & 0xFF);
            byArrData[nBufIndex++] = (byte) (nResponsePosIndex & 0xFF);

            // signature comes as hex string, two chars per byte
            String signature = BtServiceCodeGen.generate_code_for_imei(mBleAuth.getImei());
            if ((signature != null) && (signature.length() == (2*nSign_len))) {
                for (int i = 0; i < nSign_len; i++) {
                    byArrData[nBufIndex + i] = (byte) (((Character.digit(signature.charAt(2 * i), 16) << 4) +
                            (Character.digit(signature.charAt(2 * i + 1), 16))) & 0xFF);
                }
            }
            else
                return false;
            nBufIndex+=nSign_len;
            byArrData[nBufIndex++] = 3;
            byArrData[nBufIndex++] = 0;
            byArrData[nBufIndex++] = 0;
            byArrData[nBufIndex++] = 0;
            byArrData[nBufIndex++] = (byte) (nShipPinLen & 0xFF);

            for (int i=0; i<nShipPinLen; i++) {
                byArrData[nBufIndex++] = byArrShipPin[i];
            }
            return mDevConnection.requestWriteBtCha(ACTIVATION_SERVICE_GWPRO, ACTIVATION_REQUEST_CHA_GWPRO, byArrData);
        }
        return false;
    }

    private boolean readActivationResponse() {
        return mDevConnection.requestReadBtCha(ACTIVATION_SERVICE_GWPRO, ACTIVATION_RESPONSE_CHA_GWPRO);
    }

    private void runSignalRequest() throws Exception {
        // The queue must be non-empty: remove(0) on an empty ArrayList throws.
        mCurSignal2Read = mSignals2ReadQueue.remove(0);
        // The context cycles 1..255 and is never 0.
        mSignalRequestContext = mSignalRequestContext < 0xFF ? mSignalRequestContext + 1 : 1;
        // Cleared so that the wait loop below reacts only to an error raised for this request.
        mNewErrorCode = 0;
        // When the write request fails, the signal goes back to the front of the queue and the
        // next attempt waits 3 s.
        if (!requestSignalFromDevice(mSignalRequestContext, mCurSignal2Read)) {
            if ((mCurSignal2Read != null) && (mSignals2ReadQueue != null)) {
                mSignals2ReadQueue.add(0, mCurSignal2Read);
            }
            mCurSignal2Read = null;
            Thread.sleep(3000);
        } else {
            long    nWaitUpTo_ms = 30000;
            // Stops when mCurSignal2Read is cleared, an error code arrives, or 30 s pass.
            // mReadRequest triggers a read of the response characteristic.
            while (nWaitUpTo_ms > 0 && (mCurSignal2Read != null) && (mNewErrorCode == 0)) {
                if (mReadRequest) {
                    mReadRequest = false;
                    readSignalResponseFromDevice();
                }
                Thread.sleep(100);
                nWaitUpTo_ms -= 100;
            }
            // Backs off 3 s after the device reports an error.
            if (mNewErrorCode != 0) {
                Thread.sleep(3000);
            }

            // signal not answered: put it back in front of the queue
            if ((mCurSignal2Read != null) && (mSignals2ReadQueue != null)) {
                mSignals2ReadQueue.add(0, mCurSignal2Read);
            }
            mCurSignal2Read = null;
        }
    }

    private boolean requestSignalFromDevice(int nContext, BtSignalIds btSignal) {

        if (btSignal != null) {
            byte[] byArrData = new byte[3];
            byArrData[0] = (byte) (nContext & 0xFF);
            byArrData[1] = (byte) btSignal.groupId;
            byArrData[2] = (byte) btSignal.signalId;
            return mDevConnection.requestWriteBtCha(SIGNALS_SERVICE_GWPRO, SIGNALS_REQUEST_CHA_GWPRO, byArrData);
        }
        return false;
    }

    private boolean readSignalResponseFromDevice() {
        return mDevConnection.requestReadBtCha(SIGNALS_SERVICE_GWPRO, SIGNALS_RESPONSE_CHA_GWPRO);
    }

    @Override
    public void OnReadResult(UUID chaUid, boolean bSuccess, byte[] value) {
        // Each failed read is passed on as a null value. Handlers therefore see null for both a
        // failure and a missing value.
        if (chaUid.compareTo(SIGNALS_RESPONSE_CHA_GWPRO) == 0) {
            OnSignalResponseBtDev(bSuccess ? value : null);
        } else if (chaUid.compareTo(READ_IMEI_CHA_GWPRO) == 0) {
            OnImeiResponseBtDev(bSuccess ? value : null);
        } else if (chaUid.compareTo(PIN_CHANGE_RESPONSE_CHA_GWPRO) == 0) {
            OnPinChangeResponseBtDev(bSuccess ? value : null);
        } else if (chaUid.compareTo(ACTIVATION_RESPONSE_CHA_GWPRO) == 0) {
            OnActivationStateBtDev(bSuccess ? value : null);
        } else if (chaUid.compareTo(OBU_DATA_RESPONSE) == 0) {
            OnObuDataResponseBtDev(bSuccess ? value : null);
        }
    }

    @Override
    public void OnWriteResult(UUID chaUid, boolean bSuccess, byte[] value) {
        if (chaUid.compareTo(SIGNALS_REQUEST_CHA_GWPRO) == 0) {
            OnSignalRequestBtDev(bSuccess ? value : null);
        } else if (chaUid.compareTo(PIN_WRITE_CHA_GWPRO) == 0) {
            OnPinRequestBtDev(bSuccess ? value : null);
        } else if (chaUid.compareTo(PIN_CHANGE_REQUEST_CHA_GWPRO) == 0) {
            OnPinChangeRequestBtDev(bSuccess ? value : null);
        } else if (chaUid.compareTo(ACTIVATION_REQUEST_CHA_GWPRO) == 0) {
            OnActivationRequestBtDev(bSuccess ? value : null);
        } else if (chaUid.compareTo(TEMPLOG_REQEST_CHA_GWPRO) == 0) {
            // The temp log handler only takes the success flag, not the written bytes.
            OnTempLogRequestBtDev(bSuccess);
        } else if (chaUid.compareTo(OBU_DATA_REQUEST) == 0) {
            OnObuDataRequestBtDev(bSuccess ? value : null);
        }
    }

    @Override
    public void OnNotificationEnabledResult(UUID chaUid, boolean bSuccess) {
        if (chaUid.compareTo(TEMPLOG_RESPONSE_CHA_GWPRO) == 0) {
            // Tracks whether notifications on the temp log response characteristic are enabled. A
            // failed enable resets it to false.
            mBleNotificationsReady4TempLog = bSuccess;
        }
    }

    @Override
    public synchronized void onCharacteristicChanged(UUID chaUid, byte[] value) {
        if (chaUid.compareTo(TEMPLOG_RESPONSE_CHA_GWPRO) == 0) {
            OnTempLogNotificationBtDev(value);
        }
    }

    @Override
    public void setSelectedFeatureSet(BleFeatureSet.BleFeatureSetId selectedboardsetting) {
        this.mSelectedFeatureSetId = selectedboardsetting;
    }
}
