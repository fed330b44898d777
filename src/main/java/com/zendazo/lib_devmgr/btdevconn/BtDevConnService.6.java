package com.zendazo.lib_devmgr.btdevconn;

import com.torlerel.rt.core.Trace;
import com.zendazo.interfaces.IBtDevConn;
import com.zendazo.interfaces.IBtDevConnCallbacks;
import com.zendazo.interfaces.IDevBtConnection;
import com.zendazo.lib_devmgr.util.Crc16_ccitt_false;
import eu.ralvara.common.model.connect.BtParam;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Runs the obu-data characteristic state machine. runParams2Read polls the fields set by the
 * synchronized response handlers and only moves on once the context is confirmed or an error code
 * is set.
 */
public class BtDevConnService extends Thread implements BtClient, ActivationControl.ActivationResultHandler, IBtDevConn {

    // BLE service UUID of the GWPro
    public static final UUID SIGNALS_SERVICE_GWPRO = UUID.fromString("57ad0300-c52d-4719-9149-52a15daa5cab");

    // BLE Characteristics UUIDs
    public static final UUID OBU_DATA_RESPONSE = UUID.fromString("57ad0305-c52d-4719-9149-52a15daa5cab");

    /**
     * One shared CRC instance (poly 0x1021, init 0xffff) checks the payload of every obu-data
     * response.
     */
    private static Crc16_ccitt_false mCrcInst = new Crc16_ccitt_false(0x1021, (short) 0xffff);
    private AtomicBoolean mIsActive;
    private byte mErrorCode;
    /**
     * The answer type of the latest response in the running cycle. It is reset to 0 before each
     * request, so 0 means no error yet.
     */
    private byte mNewErrorCode;
    private IBtDevConnCallbacks mBDevConnCallbacks = null;

    // state machine vars handling of obu_data characteristic
    // - needed to ensure consistent state machine handling
    private byte mObuDataBleCtx = 0;
    private int mObuDataResponsePageExpected = 0;
    private byte mConfirmedObuDataBleCtx = 0;
    public static boolean IS_BLE_LOGFILE_ENABLED = false;
    private byte mObuDataFunctionInUse = 0;
    private boolean mNeedAdditionalResponsePage = false;
    private boolean mObuData2Read_needReadRequest = false;

    // states to interact with obu-data characteristic
    private boolean mSetPinRequestDC = false;
    /**
     * Null means it is not yet known whether a PIN is needed. It is set to true when a read fails
     * with code 3.
     */
    private Boolean mIsPinRequired = null;
    private String mPin2Set = null;
    private String mLastPinAccepted = null;
    private Long mPinRateLimitTimeout = null; // timestamp until which pin requests are rate limited
    private boolean mSetPin_needReadRequest = false;

    private boolean mRunRoutineRequest = false;
    private String mRoutine2Run = null;
    private boolean mRoutine2Run_needReadRequest = false;

    private boolean mWriteParamsRequest = false;
    private BtParam[] mParams2Write = null;
    private boolean mParams2Write_needReadRequest = false;

    private boolean mReadParamsRequest = false;
    private String mReadParamsCtx = null;
    private IBtDevConn.DB2USE mReadParamsTargetDb = null;
    private BtParam[] mParams2Read = null;
    public int iCntResultOk = 0;
    public int iCntWrongCtxError = 0;
    public int iCntDataFormatError = 0;
    public int iCntTimeout = 0;

    private IDevBtConnection mDevConnection = null;


    private boolean readParams2WriteResponseFromDevice() {
        if( IS_BLE_LOGFILE_ENABLED ) writeBytes2Logfile("readParams2WriteResponseFromDevice", null);
        return mDevConnection.requestReadBtCha(SIGNALS_SERVICE_GWPRO, OBU_DATA_RESPONSE);
    }

    /**
     * Returns null for a null or empty input. A null element would throw here.
     */
    private BtParam[] buildParams4Queue(BtParam[] params) {
        if( params == null || params.length <= 0 ) {
            return null;
        }
        BtParam[] array_params = new BtParam[params.length];
        for(int i = 0; i < params.length; i++) {
            array_params[i] = params[i].getCopy();
        }
        return array_params;
    }

    private void runParams2Read() throws Exception {
        try {
            // Marks the parameter read as the function in use. The write handler checks this field
            // for 7.
            this.mObuDataFunctionInUse = 2;
            if( IS_BLE_LOGFILE_ENABLED ) writeBytes2Logfile("runParams2Read", null);
            // Wall-clock milliseconds from Date, so a system clock change moves the overall
            // timeout.
            long iEnterTimeNs = new java.util.Date().getTime();
            final long T_TIMEOUT_MS = 30 * 1000;
            // run state machine until the request is finished, stopped or timed out
            while( mIsActive.get() && this.mReadParamsRequest ) {
                // abort after overall timeout
                long tRuntimeMs = new java.util.Date().getTime() - iEnterTimeNs;
                // The overall timeout is only checked at the start of a cycle. A cycle begun just
                // before 30 s can still poll for its own full 30 s.
                if( tRuntimeMs > T_TIMEOUT_MS ) {
                    break;
                }
                byte newCtx = 0;
                // Context 0 is never used for a request: every response handler ignores input
                // while mObuDataBleCtx is 0. Going from -1 straight to 1 skips it when the byte
                // wraps. Otherwise the byte cast wraps 127 to -128, so the sequence is 1..127,
                // -128..-1, then 1 again.
                if( this.mObuDataBleCtx == -1 ) {
                    this.mObuDataBleCtx = 1;
                }
                else {
                    newCtx = this.mObuDataBleCtx;
                    this.mObuDataBleCtx = (byte)(newCtx + 1);
                }
                this.mNewErrorCode = 0;
                Trace.d("BtDevConnService", "mReadParamsRequest->still active newCtx:"+this.mObuDataBleCtx+" time:"+(new java.util.Date().getTime()-iEnterTimeNs));
                if( !requestReadParams(mReadParamsTargetDb, null, mObuDataBleCtx) ) {
                    Trace.d("BtDevConnService", "mReadParamsRequest -> failed 2 request");
                    // retry requesting params next cycle
                    this.resetFailedContextParams(null, mObuDataBleCtx, "runParams2Read->requestReadParamsFailed");
                    Thread.sleep(3 * 1000);
                    continue;
                }
                Trace.d("BtDevConnService", "mReadParamsRequest -> requested");
                // Page numbering restarts for each cycle. It is passed to requestAdditionalPage as
                // a byte.
                mObuDataResponsePageExpected = 0;
                // process data incoming
                // -> goal: stop (for loop) as soon as new ble_ctx has been confirmed or an error was reported
                for( long tRemainingMs = T_TIMEOUT_MS; this.mIsActive.get() && tRemainingMs > 0; tRemainingMs -= 50 ) {
                    if( mConfirmedObuDataBleCtx == mObuDataBleCtx || this.mNewErrorCode != 0 ) {
                        break;
                    }
                    if( this.mObuData2Read_needReadRequest ) {
                        this.mObuData2Read_needReadRequest = false;
                        this.mNeedAdditionalResponsePage = false;
                        // Both flags are cleared first. On a failed request only the reread flag
                        // is set again and retried after 3 s.
                        if( !readObuDataResponseFromDevice() ) {
                            Trace.d("BtDevConnService", "readObuDataResponseFromDevice -> failed 2 request");
                            this.mObuData2Read_needReadRequest = true;
                            Thread.sleep(3 * 1000);
                        }
                        else {
                            Trace.d("BtDevConnService", "readObuDataResponseFromDevice -> requested" );
                        }
                    }
                    else if( this.mNeedAdditionalResponsePage ) {
                        if( !requestAdditionalPage(mObuDataBleCtx, (byte) mObuDataResponsePageExpected) ) {
                            Trace.d("BtDevConnService", "runParams2Read - requestAdditionalPage -> failed 2 request");
                            this.mNeedAdditionalResponsePage = true;
                            Thread.sleep(3 * 1000);
                        }
                        else {
                            Trace.d("BtDevConnService", "runParams2Read - requestAdditionalPage -> requested" );
                        }
                    }
                    // wait for next step
                    Thread.sleep(50);
                }
                // Code -2 does not abort. After 3 s the outer loop starts a new cycle with a fresh
                // context, as long as the overall timeout allows.
                if( this.mNewErrorCode == -2 ) {
                    Trace.d("BtDevConnService", "read params cycle failed mNewErrorCode:"+this.mNewErrorCode);
                    Thread.sleep(3 * 1000);
                }
                else if( this.mNewErrorCode == 3 ) {
                    // When an automatic PIN retry is possible, this returns without a callback and
                    // mReadParamsRequest stays set.
                    if( this.canAutoRetryPin() ) {
                        return;
                    }
                    Trace.d("BtDevConnService", "runParams2Read cycle failed PIN missing->abort");
                    mIsPinRequired = true;
                    mReadParamsRequest = false;
                    mBDevConnCallbacks.onParamsRead(mReadParamsCtx, this.getResultStateFromBleErrorCode(mNewErrorCode), null);
                    // finish with failed result state
                    return;
                }
                else if( this.mNewErrorCode != 0 ) {
                    Trace.d("BtDevConnService", "read params cycle failed mNewErrorCode:"+this.mNewErrorCode);
                    // complete abort
                    mReadParamsRequest = false;
                    mBDevConnCallbacks.onParamsRead(mReadParamsCtx, this.getResultStateFromBleErrorCode(mNewErrorCode), null);
                    Thread.sleep(3 * 1000);
                    // finish with failed result state
                    return;
                }
                else if( mConfirmedObuDataBleCtx != mObuDataBleCtx ) {
                    Trace.d("BtDevConnService", "read params cycle failed due to timeout/ctx issue:"+mConfirmedObuDataBleCtx);
                    iCntTimeout++;
                    // complete abort
                    mReadParamsRequest = false;
                    mBDevConnCallbacks.onParamsRead(mReadParamsCtx, IBtDevConnCallbacks.ble_result_code.TIMEOUT, null);
                    // finish cycle
                    return;
                }
                else if( mIsActive.get() ) {
                    mReadParamsRequest = false;
                }
                Trace.d("BtDevConnService", "finished request cycle for ctx:"+this.mObuDataBleCtx+" time:"+(new java.util.Date().getTime()-iEnterTimeNs));
            }
            // handle results
            if( !mIsActive.get() ) {
                // stopped by queue stopping
                resetObuDataStateMachine();
            }
            else if( !this.mReadParamsRequest ) {
                // success
                iCntResultOk++;
                mReadParamsRequest = false;
                mBDevConnCallbacks.onParamsRead(mReadParamsCtx, IBtDevConnCallbacks.ble_result_code.OK, mParams2Read);
            }
            else {
                // timeout
                Trace.d("BtDevConnService", "read params failed due to timeout/ctx issue:"+mConfirmedObuDataBleCtx);
                iCntTimeout++;
                mReadParamsRequest = false;
                mBDevConnCallbacks.onParamsRead(mReadParamsCtx, IBtDevConnCallbacks.ble_result_code.TIMEOUT, null);
            }
        }
        catch (Exception e) {
            Trace.e("BtDevConnService", "runParams2Read Exception:", e);
            if( IS_BLE_LOGFILE_ENABLED ) writeBytes2Logfile("runParams2Read Exception: "+e.getMessage(), null);
            resetObuDataStateMachine();
        }
    }

    private synchronized void OnObuDataResponseBtDev_SetPin(byte[] resultData) {
        final int L_HEADER = 8; // header: CTX at 0, ANSWER_TYPE at 5, CRC16 at 6, data from 8
        // Responses arriving while no PIN request is active, before any context exists, or without
        // data are dropped.
        if( !mSetPinRequestDC || mPin2Set == null || mObuDataBleCtx == 0 || resultData == null ) return;
        if(resultData.length < L_HEADER ) {
            // header incomplete
            iCntDataFormatError++;
            Trace.d("BtDevConnService", "OnObuDataResponseBtDev_RoutineRun: respo data len issue: "+resultData.length);
            mSetPin_needReadRequest = true; // retry next cycle
        }
        else {
            byte bAnswerType = this.readByteFromResponse(resultData, 5, (byte) -1);
            // Byte 0 must equal the low byte of the current context. A response for any other
            // context is stale, so it is counted and the characteristic is read again.
            if( resultData[0] != (byte)(mObuDataBleCtx & 0xff) ) {
                iCntWrongCtxError++;
                Trace.d("BtDevConnService", "OnObuDataResponseBtDev_SetPin:wrong ctx - expected:"+mObuDataBleCtx+getHeaderTrace(resultData));
                mSetPin_needReadRequest = true; // retry next cycle
            }
            else {
                int u16CrcRx = this.readU16FromResponse(resultData, L_HEADER-2, 0);
                // The CRC covers the payload from offset 8 to the end and is compared with the u16
                // at offset 6. The header check above guarantees a length of at least 0.
                int u16CrcC01 = mCrcInst.calc(resultData, L_HEADER, resultData.length-L_HEADER);
                boolean bIsCrcOk = u16CrcRx == u16CrcC01;
                // The answer type is stored before branching. A nonzero type ends the waiting loop
                // in runParams2Read without confirming the context, and 3 takes the PIN path
                // there.
                this.mNewErrorCode = bAnswerType;
                if( bAnswerType == 2 ) {
                    // new pin needed -> nothing to reset here
                }
                else if( bAnswerType == 4 ) {
                    // pin invalid -> last accepted pin is no longer valid
                    this.mLastPinAccepted = null;
                }
                else if( bAnswerType == 8 ) {
                    // max request rate reached until rx timestamp
                    this.mLastPinAccepted = null;
                    // The timestamp is used only if the response is at least 14 bytes long, the
                    // CRC matches and the length field at offset 8 reads 6. Every other case
                    // clears the rate limit.
                    if( resultData.length >= (L_HEADER+2+4) && bIsCrcOk ) {
                        int u16DataLen = this.readU16FromResponse(resultData, 8, 0);
                        if( u16DataLen == 6 ) {
                            // data holds the rate limit timestamp
                            mPinRateLimitTimeout = this.readTimestampFromResponse(resultData, 8+2);
                        }
                        else {
                            mPinRateLimitTimeout = null;
                        }
                    }
                    else {
                        mPinRateLimitTimeout = null;
                    }
                }
                // Error answers return before mConfirmedObuDataBleCtx is set. Only mNewErrorCode
                // tells the waiting loop that the cycle is over.
                if( bAnswerType != 0 ) {
                    if( bAnswerType != 0 ) {
                        // process error
                        Trace.d("BtDevConnService", "OnObuDataResponseBtDev_SetPin: ERROR reported code:"+bAnswerType);
                    }
                    return;
                }
                // A success answer needs at least 11 bytes: the 8-byte header, a u16 length at 8
                // and a result byte at 10. A bad CRC triggers a reread. A short but CRC-valid
                // response sets mErrorCode to -1 with no retry.
                if( resultData.length < (L_HEADER+2+1) || bIsCrcOk == false ) {
                    if( bIsCrcOk == false ) {
                        // CRC ERROR
                        iCntDataFormatError++;
                        Trace.d("BtDevConnService", "OnObuDataResponseBtDev_SetPin: CRC ERROR"+getHeaderTrace(resultData));
                        mSetPin_needReadRequest = true; // retry next cycle
                    }
                    else {
                        // data len issue with AnswerType = 0x00
                        iCntDataFormatError++;
                        this.mErrorCode = -1;
                        Trace.d("BtDevConnService", "OnObuDataResponseBtDev_SetPin: ERROR DATA LEN ISSUE - len:"+resultData.length);
                    }
                    this.updateErrorCode(this.mErrorCode);
                    return;
                }
                // parse data
                int u16DataLen = this.readU16FromResponse(resultData, 8, 0);
                // Exactly 1 at offset 10 counts as accepted. Any other value is reported as error
                // code 4, the same code as an invalid-PIN answer.
                int pinResidualAttempts = this.readByteFromResponse(resultData, 10, (byte) -1);
                if( pinResidualAttempts == 1 ) {
                    // PIN validation successful
                    this.mNewErrorCode = 0;
                    this.mPinRateLimitTimeout = null;
                    Trace.d("BtDevConnService", "OnObuDataResponseBtDev_SetPin: SUCCESS reported");
                }
                else {
                    Trace.d("BtDevConnService", "OnObuDataResponseBtDev_SetPin: ERROR reported"+getHeaderTrace(resultData));
                    this.mNewErrorCode = 4;
                }
                // The context is confirmed for both accepted and rejected PINs so the waiting loop
                // stops. mNewErrorCode carries the outcome.
                mConfirmedObuDataBleCtx = mObuDataBleCtx;
                this.updateErrorCode(this.mErrorCode);
            }
        }
    }

    private synchronized void OnObuDataResponseBtDev_RoutineRun(byte[] resultData) {
        final int L_HEADER = 8; // header: CTX at 0, ANSWER_TYPE at 5, CRC16 at 6, data from 8
        if( !mRunRoutineRequest || mRoutine2Run == null || mObuDataBleCtx == 0 || resultData == null ) return;
        if(resultData.length < L_HEADER ) {
            // header incomplete
            iCntDataFormatError++;
            Trace.d("BtDevConnService", "OnObuDataResponseBtDev_RoutineRun: respo data len issue: "+resultData.length);
            mRoutine2Run_needReadRequest = true; // retry next cycle
        }
        else {
            byte bAnswerType = this.readByteFromResponse(resultData, 5, (byte) -1);
            if( resultData[0] != (byte)(mObuDataBleCtx & 0xff) ) {
                iCntWrongCtxError++;
                Trace.d("BtDevConnService", "OnObuDataResponseBtDev_RoutineRun:wrong ctx - expected:"+mObuDataBleCtx+getHeaderTrace(resultData));
                mRoutine2Run_needReadRequest = true; // retry next cycle
            }
            else {
                int u16CrcRx = this.readU16FromResponse(resultData, L_HEADER-2, 0);
                int u16CrcC01 = mCrcInst.calc(resultData, L_HEADER, resultData.length-L_HEADER);
                boolean bIsCrcOk = u16CrcRx == u16CrcC01;
                this.mNewErrorCode = bAnswerType;
                if( bAnswerType == 2 ) {
                    // new pin needed -> nothing to reset here
                }
                else if( bAnswerType == 4 ) {
                    // pin invalid -> last accepted pin is no longer valid
                    this.mLastPinAccepted = null;
                }
                if( bAnswerType != 0 ) {
                    if( bAnswerType != 0 ) {
                        // process error
                        Trace.d("BtDevConnService", "OnObuDataResponseBtDev_RoutineRun: ERROR reported code:"+bAnswerType);
                    }
                    return;
                }
                if( resultData.length < (L_HEADER+2+1) || bIsCrcOk == false ) {
                    if( bIsCrcOk == false ) {
                        // CRC ERROR
                        iCntDataFormatError++;
                        Trace.d("BtDevConnService", "OnObuDataResponseBtDev_RoutineRun: CRC ERROR"+getHeaderTrace(resultData));
                        mRoutine2Run_needReadRequest = true; // retry next cycle
                    }
                    else {
                        // data len issue with AnswerType = 0x00 and result missing
                        iCntDataFormatError++;
                        this.mErrorCode = -1;
                        Trace.d("BtDevConnService", "OnObuDataResponseBtDev_RoutineRun: ERROR DATA LEN ISSUE - len:"+resultData.length);
                    }
                    this.updateErrorCode(this.mErrorCode);
                    return;
                }
                // parse data
                int u16DataLen = this.readU16FromResponse(resultData, 8, 0);
                // Result 0 means the routine ran. Any other value becomes error -1 for the cycle.
                int routineRunResult = this.readByteFromResponse(resultData, 10, (byte) -1);
                if( routineRunResult == 0 ) {
                    // routine run successful
                    this.mNewErrorCode = 0;
                    Trace.d("BtDevConnService", "OnObuDataResponseBtDev_RoutineRun: SUCCESS reported");
                }
                else {
                    Trace.d("BtDevConnService", "OnObuDataResponseBtDev_RoutineRun: ERROR reported"+getHeaderTrace(resultData));
                    this.mNewErrorCode = -1;
                }
                mConfirmedObuDataBleCtx = mObuDataBleCtx;
                this.updateErrorCode(this.mErrorCode);
            }
        }
    }

    private synchronized void OnObuDataResponseBtDev_ParamsWrite(byte[] resultData) {
        final int L_HEADER = 8; // header: CTX at 0, ANSWER_TYPE at 5, CRC16 at 6, data from 8
        if( !mWriteParamsRequest || mParams2Write == null || mObuDataBleCtx == 0 || resultData == null ) return;
        if(resultData.length < L_HEADER ) {
            // header incomplete
            iCntDataFormatError++;
            Trace.d("BtDevConnService", "OnObuDataResponseBtDev_ParamsWrite: respo data len issue: "+resultData.length);
            mParams2Write_needReadRequest = true; // retry next cycle
        }
        else {
            byte bAnswerType = this.readByteFromResponse(resultData, 5, (byte) -1);
            if( resultData[0] != (byte)(mObuDataBleCtx & 0xff) ) {
                iCntWrongCtxError++;
                Trace.d("BtDevConnService", "OnObuDataResponseBtDev_ParamsWrite:wrong ctx - expected:"+mObuDataBleCtx+getHeaderTrace(resultData));
                mParams2Write_needReadRequest = true; // retry next cycle
            }
            else {
                int u16CrcRx = this.readU16FromResponse(resultData, L_HEADER-2, 0);
                int u16CrcC01 = mCrcInst.calc(resultData, L_HEADER, resultData.length-L_HEADER);
                boolean bIsCrcOk = u16CrcRx == u16CrcC01;
                this.mNewErrorCode = bAnswerType;
                if( bAnswerType == 2 ) {
                    // new pin needed -> nothing to reset here
                }
                else if( bAnswerType == 4 ) {
                    // pin invalid -> last accepted pin is no longer valid
                    this.mLastPinAccepted = null;
                }
                if( bAnswerType != 0 ) {
                    if( bAnswerType != 0 ) {
                        // process error
                        Trace.d("BtDevConnService", "OnObuDataResponseBtDev_ParamsWrite: ERROR reported code:"+bAnswerType);
                    }
                    return;
                }
                if( resultData.length < (L_HEADER+2+1) || bIsCrcOk == false ) {
                    if( bIsCrcOk == false ) {
                        // CRC ERROR
                        iCntDataFormatError++;
                        Trace.d("BtDevConnService", "OnObuDataResponseBtDev_ParamsWrite: CRC ERROR"+getHeaderTrace(resultData));
                        mParams2Write_needReadRequest = true; // retry next cycle
                    }
                    else {
                        // data len issue with AnswerType = 0x00 and result missing
                        iCntDataFormatError++;
                        this.mErrorCode = -1;
                        Trace.d("BtDevConnService", "OnObuDataResponseBtDev_ParamsWrite: ERROR DATA LEN ISSUE - len:"+resultData.length);
                    }
                    this.updateErrorCode(this.mErrorCode);
                    return;
                }
                // parse data
                int u16DataLen = this.readU16FromResponse(resultData, 8, 0);
                int u8Result = this.readByteFromResponse(resultData, 10, (byte) -1);
                if( u8Result == 0 ) {
                    // params write successful
                    this.mNewErrorCode = 0;
                    // Function 7 sends large parameters in pages. A confirmed page advances the
                    // offsets before the context is marked confirmed.
                    if( mObuDataFunctionInUse == 7 ) {
                        this.advanceLargeParamWritePage(mObuDataBleCtx);
                    }
                    Trace.d("BtDevConnService", "OnObuDataResponseBtDev_ParamsWrite: SUCCESS reported");
                }
                else {
                    Trace.d("BtDevConnService", "OnObuDataResponseBtDev_ParamsWrite: ERROR reported"+getHeaderTrace(resultData));
                    this.mNewErrorCode = -1;
                }
                mConfirmedObuDataBleCtx = mObuDataBleCtx;
                this.updateErrorCode(this.mErrorCode);
            }
        }
    }

    /**
     * Entries start at offset 2, and iOffsetData marks the end of valid data. Each entry holds a
     * u16 total length (counting its own 3-byte header), a checksum byte, then "name:value" text.
     * Example: with iOffsetData 20 and a first entry of length 10, text bytes 5..11 are read, the
     * next entry starts at 12 and 8 bytes remain.
     */
    private static void parsePartialData(byte[] resultData, final int iOffsetData) {
        Trace.d("BtDevConnService", "parsePartialData: lenPartial:"+iOffsetData);
        int iOffsetPartialData = 2;
        int lenPartial = iOffsetData-2;
        // process entries while more than 2 bytes are left
        while( lenPartial > 2 ) {
            int u16DataLen = readU16FromResponse(resultData, iOffsetPartialData, 0);
            // A zero length would never advance the offset, so parsing stops here.
            if( u16DataLen <= 0 ) {
                // entry without length -> no further entries can be located
                break;
            }
            // Entries of length 1 or 2 have no text but still advance the offset by their length.
            if( u16DataLen >= 3 ) {
                int u8CheckSum = readByteFromResponse(resultData, iOffsetPartialData+2, (byte) 0);
                if( u16DataLen > 3 ) {
                    // take only the part of the entry present in the data
                    int lenParamDataPartial = iOffsetData - iOffsetPartialData - 3;
                    if( lenParamDataPartial >= u16DataLen-3 ) {
                        lenParamDataPartial = u16DataLen-3;
                    }
                    // The text is bounded by both iOffsetData and the array, so a truncated last
                    // entry yields only its present bytes.
                    if( lenParamDataPartial > resultData.length - iOffsetPartialData - 3 ) {
                        lenParamDataPartial = resultData.length - iOffsetPartialData - 3;
                    }
                    String paramName = lenParamDataPartial > 0 ?
                            new String(resultData, iOffsetPartialData+3, lenParamDataPartial, StandardCharsets.ISO_8859_1) : "";
                    String paramValue = null;
                    int colonOffset = paramName.indexOf(":");
                    // A colon at offset 0 is not split: the whole text stays the name and the
                    // value stays null.
                    if( colonOffset > 0 ) {
                        // complete parameter name ==> split name and value
                        paramValue = paramName.substring(colonOffset+1);
                        paramName = paramName.substring(0, colonOffset);
                    }
                    Trace.d("BtDevConnService", "parsePartialData: paramName:"+paramName+" paramValue:"+paramValue);
                }
            }
            lenPartial -= u16DataLen;
            iOffsetPartialData += u16DataLen;
        }
    }

    private void advanceLargeParamWritePage(byte mObuDataBleCtx) {
        if( this.mParams2Write == null ) return;
        for(BtParam param : this.mParams2Write) {
            // Only parameters sent under the just-confirmed context advance. The others wait for
            // their own confirmation.
            if( param.getBleReqCtx() != mObuDataBleCtx ) {
                continue;
            }
            if( param.getBleReqOffset() == null ) {
                // param finished - continue
                continue;
            }
            int valueLen = param.getValue() != null ? param.getValue().length() : 0;
            // Moves the write offset on by 300 characters of the String value, and null marks the
            // parameter finished. Example: for a value of 700 characters the offset goes 0, 300,
            // 600, then null, because 900 >= 700.
            Integer newOffset = (param.getBleReqOffset()+300) >= valueLen ?
                    null : (param.getBleReqOffset()+300);
            Trace.d("BtDevConnService", "advanceLargeParamWritePage: mObuDataBleCtx:"+mObuDataBleCtx+" newOffset:"+(newOffset != null ? newOffset : "null"));
            if( IS_BLE_LOGFILE_ENABLED ) writeBytes2Logfile("advanceLargeParamWritePage: mObuDataBleCtx:"+mObuDataBleCtx+" newOffset:"+(newOffset != null ? newOffset : "null"), null);
            param.setBleReqOffset(newOffset);
        }
    }

    private boolean stillMoreParamsInQueue(BtParam[] paramQueue) {
        if (paramQueue != null) {
            for(BtParam tmp : paramQueue) {
                // A parameter is still pending if it has no context assigned yet (0) or still has
                // a page offset to send. A null queue counts as empty.
                if ((tmp.getBleReqCtx() == 0) || (tmp.getBleReqOffset() != null)) {
                    return true;
                }
            }
        }

        return false;
    }

}
