package com.zendazo.lib_devmgr.btdevconn;

import com.torlerel.rt.core.Trace;
import com.torlerel.rt.core.util.StringUtils;
import com.zendazo.interfaces.IBtDevConn;
import com.zendazo.interfaces.IBtDevConnCallbacks;
import com.zendazo.interfaces.IDevBtConnection;
import eu.ralvara.common.model.connect.BtParam;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Runs OBU data requests over BLE: each request is written to OBU_DATA_REQUEST and its answer is
 * read from OBU_DATA_RESPONSE. A request counts as done when mConfirmedObuDataBleCtx equals the
 * tag it carried.
 */
public class BtDevConnService extends Thread implements IBtDevConn, BtClient, ActivationControl.ActivationResultHandler {

    public static final UUID
            SIGNALS_SERVICE_GWPRO = UUID.fromString("57ad0300-c52d-4719-9149-52a15daa5cab"), //DB
            OBU_DATA_REQUEST = UUID.fromString("57ad0304-c52d-4719-9149-52a15daa5cab"), //CHAR
            OBU_DATA_RESPONSE = UUID.fromString("57ad0305-c52d-4719-9149-52a15daa5cab"); //CHAR

    private IBtDevConnCallbacks mBDevConnCallbacks;
    private IDevBtConnection mDevConnection;

    private AtomicBoolean mIsActive;

    /**
     * Tag written into byte 0 of every request.
     */
    private byte mObuDataBleCtx;
    /**
     * Tag the wait loops compare with the current request tag to detect completion.
     */
    private byte mConfirmedObuDataBleCtx;

    public static boolean IS_BLE_LOGFILE_ENABLED = false;

    //function code of the OBU data request in progress
    private byte mObuDataFunctionInUse;


    //set pin
    private boolean 	mSetPinRequestDC;
    private String 		mPin2Set;

    //handle retry
    private Boolean mIsPinRequired;
    private String mLastPinAccepted;
    //run custom routine
    private boolean mRunRoutineRequest;
    private String  mRunRoutineCtx;
    private IBtDevConn.APP2USE mRunRoutineTargetApp;
    private String  mRoutine2Run;
    private boolean mRoutine2Run_needReadRequest;


    //params write request
    private boolean 			mWriteParamsRequest;
    private String  			mWriteParamsCtx;
    private IBtDevConn.DB2USE 	mWriteParamsTargetDb;
    private IBtDevConn.APP2USE 	mWriteParamsTargetApp;
    private BtParam[]           mParams2Write;
    private boolean 			mParams2Write_needReadRequest;

    //read requests
    private boolean mReadParamsRequest;
    private boolean mReadSignalsRequest;


    //stats
    public int iCntResultOk;
    public int iCntTimeout;


    private byte mErrorCode;
    /**
     * Reset to 0 before each send; any non-zero value ends the wait loop. -2 means retry, 0x03
     * means a PIN is required.
     */
    private byte mNewErrorCode;


    private boolean readSetPinResponseFromDevice() {
        return mDevConnection.requestReadBtCha(SIGNALS_SERVICE_GWPRO, OBU_DATA_RESPONSE);
    }
    private boolean requestSetPin(String pin2use, byte ctx2use) {
        if ((pin2use != null) && (pin2use.length() > 0)) {
            byte abCmd2Send[];
            abCmd2Send = buildSetPinRequestCha(ctx2use, pin2use);
            return mDevConnection.requestWriteBtCha(SIGNALS_SERVICE_GWPRO, OBU_DATA_REQUEST, abCmd2Send);
        }
        return false;
    }
    private byte[] buildSetPinRequestCha(byte ctx2use, String pin2set) {
        // The 255 limit keeps the pin length within the single length byte at [5].
        if ((pin2set != null) && (pin2set.length() != 0) && (pin2set.length() <= 255)) {
            byte abChData[], exData[];
            int iLenReq, pos;
            byte len2Use;

            exData = pin2set.getBytes(StandardCharsets.ISO_8859_1);
            // ISO-8859-1 encodes each char as one byte, so the char length is the byte length. Pin
            // "1234" gives a 10-byte request with [5] = 4.
            iLenReq = 6 + pin2set.length();
            abChData = new byte[iLenReq]; //header + pin

            abChData[0] = ctx2use;
            // Function code 0x05 selects set pin; byte [0] is the context tag.
            abChData[1] = 0x05;
            abChData[2] = 0x01;
            abChData[3] = 0x00;
            abChData[4] = 0x01; //nr of osb to follow

            // Lengths above 127 turn negative as a byte, hence the & 0xFF when copying.
            len2Use = (byte) (pin2set.length() & 0xFF);
            abChData[5] = len2Use; //len pin2use osb

            pos = 6;
            System.arraycopy(exData, 0, abChData, pos, len2Use & 0xFF);

            Trace.d("BtDevConnService", "buildSetPinRequestCha - ctx2use:"+ctx2use+" len pin2set:"+len2Use);
            return abChData;
        }
        return null;
    }

    /**
     * Reuses the last accepted pin: it queues a set-pin request and clears mErrorCode. Returns
     * false when no pin was ever accepted.
     */
    private boolean canAutoRetryPin() {
        if (!StringUtils.isEmpty(mLastPinAccepted)) {
            //we have an autoretry !!
            Trace.d("BtDevConnService", "canAutoRetryPin:true");
            if (IS_BLE_LOGFILE_ENABLED) {
                writeBytes2Logfile("canAutoRetryPin true", null);
            }
            mPin2Set = mLastPinAccepted;
            mSetPinRequestDC = true;
            mErrorCode = 0x00;
            return true;
        } else {
            Trace.d("BtDevConnService", "canAutoRetryPin:false");
            if (IS_BLE_LOGFILE_ENABLED) {
                writeBytes2Logfile("canAutoRetryPin false", null);
            }
            return false;
        }
    }

    private void runRoutineRequest() throws Exception {
        try {
            long timeLeft, autorun_maxMs, autorun_minMs;
            // Matches the function byte 0x04 written by buildRoutineRequestCha.
            mObuDataFunctionInUse = 0x04;

            if (IS_BLE_LOGFILE_ENABLED) {
                writeBytes2Logfile("runRoutineRequest", null);
            }

            autorun_minMs = 10*1000; //max 10s response
            autorun_maxMs = 30*1000; //no more then 30s procedure

            Date firstrun = new Date();

            while (mIsActive.get() && mRunRoutineRequest && (new Date().getTime() - firstrun.getTime())<=autorun_maxMs) {
                // The context byte skips 0 when it wraps: 127 becomes -128 on the next increment,
                // and -1 becomes 1 instead of 0. Every request therefore carries a fresh non-zero
                // tag in byte 0.
                if (mObuDataBleCtx != -1)
                    mObuDataBleCtx++;
                else
                    mObuDataBleCtx = 1;

                //request routine
                mNewErrorCode = 0x00;
                if (requestRunRoutine(mRoutine2Run, mObuDataBleCtx)) {
                    // Waits up to 10s in 50ms steps for one of three things: the confirmed context
                    // matches the tag just sent, an error code arrives, or the service goes
                    // inactive. The 3s read-retry sleep is not subtracted from timeLeft.
                    for (timeLeft = autorun_minMs; mIsActive.get() && timeLeft > 0 && (mConfirmedObuDataBleCtx != mObuDataBleCtx) && (mNewErrorCode == 0x00) ;) {
                        if (mRoutine2Run_needReadRequest) {
                            mRoutine2Run_needReadRequest = false;

                            // This routine is treated as confirmed without reading any response
                            // from the device.
                            if ( isAutoConfirmRoutine(mRoutine2Run) ) {
                                //in auto confirm mode we pretend the client has sent a confirmation request
                                mConfirmedObuDataBleCtx = mObuDataBleCtx;
                                mRunRoutineRequest = false;
                                break;
                            } else {
                                if (!readRoutine2RunResponseFromDevice()) {
                                    mRoutine2Run_needReadRequest = true;
                                    //wait before the next read retry
                                    Thread.sleep(3000);
                                }
                            }
                        }

                        // timeLeft counts only these 50ms steps.
                        Thread.sleep(50);
                        timeLeft -= 50;
                    }

                    if ((mNewErrorCode == 0x00) && (mConfirmedObuDataBleCtx == mObuDataBleCtx)) {
                        mRunRoutineRequest = false;
                        break; //DONE
                    } else if (mNewErrorCode==-2) {
                        //retry request
                        Trace.d("BtDevConnService", "runRoutineRequest cycle failed mNewErrorCode:"+mNewErrorCode);
                        // Code -2 leaves the request set, so the outer loop resends with a new
                        // context after 3s, within the 30s budget.
                        Thread.sleep(3000);
                    } else if (mNewErrorCode == 0x03) { //PIN required
                        // The auto-retry queues a set-pin request and returns with
                        // mRunRoutineRequest still true. No callback fires, so the routine request
                        // stays pending.
                        if (canAutoRetryPin()) {
                            return;
                        } else {
                            Trace.d("BtDevConnService", "runRoutineRequest cycle failed PIN missing->abort");
                            mIsPinRequired = true;
                            mRunRoutineRequest = false;
                            mBDevConnCallbacks.onRunRoutine(mRunRoutineCtx, getResultStateFromBleErrorCode(mNewErrorCode), mRoutine2Run);
                            return;
                        }
                    } else if (mNewErrorCode != 0x00) {
                        //error !!
                        Trace.d("BtDevConnService", "runRoutineRequest cycle failed mNewErrorCode:"+mNewErrorCode);
                        mRunRoutineRequest = false;
                        mBDevConnCallbacks.onRunRoutine(mRunRoutineCtx, getResultStateFromBleErrorCode(mNewErrorCode), mRoutine2Run);
                        Thread.sleep(3000);
                        return;
                    } else if (mConfirmedObuDataBleCtx != mObuDataBleCtx) {
                        //else timeout
                        iCntTimeout++;
                        mRunRoutineRequest = false;
                        mBDevConnCallbacks.onRunRoutine(mRunRoutineCtx, IBtDevConnCallbacks.ble_result_code.TIMEOUT, mRoutine2Run);
                        return;
                    }
                } else {
                    //wait till next run cycle
                    Thread.sleep(3000);
                }
            }

            // The OK callback fires only when the error code is still zero. mRoutine2Run is
            // cleared either way while active.
            if (mIsActive.get()) {
                if (mNewErrorCode == 0x00) {
                    Trace.d("BtDevConnService", "runRoutineRequest DONE for ctx:"+mRunRoutineCtx);
                    iCntResultOk++;
                    mRunRoutineRequest = false;
                    mBDevConnCallbacks.onRunRoutine(mRunRoutineCtx, IBtDevConnCallbacks.ble_result_code.OK, mRoutine2Run);
                }
                mRoutine2Run = null;
            } else {
                // When inactive, the whole OBU data state is reset instead of reporting.
                resetObuDataStateMachine();
            }
        } catch (Exception e) {
            Trace.e("BtDevConnService", "runRoutineRequest Exception:", e);

            if (IS_BLE_LOGFILE_ENABLED) {
                writeBytes2Logfile("runRoutineRequest Exception: "+e.getMessage(), null);
            }

            resetObuDataStateMachine();
        }
    }

    private boolean readRoutine2RunResponseFromDevice() {
        return mDevConnection.requestReadBtCha(SIGNALS_SERVICE_GWPRO, OBU_DATA_RESPONSE);
    }
    private boolean requestRunRoutine(String routine2run, byte ctx2use) {
        if ((routine2run != null) && (routine2run.length() > 0)) {
            byte abCmd2Send[];
            abCmd2Send = buildRoutineRequestCha(ctx2use, routine2run);
            return mDevConnection.requestWriteBtCha(SIGNALS_SERVICE_GWPRO, OBU_DATA_REQUEST, abCmd2Send);
        }
        return false;
    }
    private byte[] buildRoutineRequestCha(byte ctx2use, String routine2run) {
        // The length must fit the single length byte at [5]. Layout: ctx, function 0x04, target
        // app, 0, one item, length, then the routine text.
        if ((routine2run != null) && (routine2run.length() != 0) && (routine2run.length() <= 170)) {
            byte abChData[], exData[];
            int iLenReq, pos;
            byte len2Use;

            exData = routine2run.getBytes(StandardCharsets.ISO_8859_1);
            iLenReq = 6 + routine2run.length();
            abChData = new byte[iLenReq]; //header + routine

            abChData[0] = ctx2use;
            abChData[1] = 0x04;
            abChData[2] = getTargetAppByteCode(mRunRoutineTargetApp);
            abChData[3] = 0x00;
            abChData[4] = 0x01; //1 osb cnt

            len2Use = (byte) (routine2run.length() & 0xFF);
            abChData[5] = len2Use;

            pos = 6;
            System.arraycopy(exData, 0, abChData, pos, len2Use & 0xFF);

            Trace.d("BtDevConnService", "buildRoutineRequestCha - ctx2use:"+ctx2use+" routine2Run:"+routine2run);
            return abChData;
        }
        return null;
    }

    static private boolean isAutoConfirmRoutine(String routine2run) {
        if ("rebootunit --hard".equals(routine2run)) {
            return true;
        }

        return false;
    }




    private void runParams2Write() throws Exception {
        boolean run_first_req;
        try {
            mObuDataFunctionInUse = 0x03;
            Trace.d("BtDevConnService", "runParams2Write->start");
            if (IS_BLE_LOGFILE_ENABLED) {
                writeBytes2Logfile("runParams2Write", null);
            }

            // Pending reads are cancelled before the write starts.
            if (mReadParamsRequest || mReadSignalsRequest) {
                cancelReadRequestsAtWriteStart();
            }

            Date firstrun = new Date();
            long autorun_maxMs = 1000*60; 				//no more then 60s procedure

            while (mIsActive.get() && stillMoreParamsInQueue(mParams2Write) && (new Date().getTime() - firstrun.getTime())<=autorun_maxMs) {
                if (mObuDataBleCtx != -1)
                    mObuDataBleCtx++;
                else
                    mObuDataBleCtx = 1;

                Trace.d("BtDevConnService", "runParams2Write new mObuDataBleCtx:"+mObuDataBleCtx);

                //request obu write
                mNewErrorCode = 0x00;

                if (requestParams2WriteFromQueue(mParams2Write, mObuDataBleCtx, 390)) {
                    run_first_req = true;
                    //block until answer received or timeout
                    //read ble results
                    for (long timeLeft = 10*1000; mIsActive.get() && timeLeft > 0 && (mConfirmedObuDataBleCtx != mObuDataBleCtx) && (mNewErrorCode == 0x00);) {
                        if (mParams2Write_needReadRequest) {
                            // The first response read after a write is delayed 500ms, once per
                            // request.
                            if (run_first_req) {
                                run_first_req = false;
                                Thread.sleep(500);
                            }

                            mParams2Write_needReadRequest = false;

                            if (!readParams2WriteResponseFromDevice()) {
                                Trace.d("BtDevConnService", "runParams2Write->readParams2WriteResponseFromDevice failed");
                                // Called before each read retry as well as on the failure paths.
                                resetFailedContextParams(mParams2Write, mObuDataBleCtx, "runParams2Write->readRespFailed");
                                mParams2Write_needReadRequest = true;
                                //wait before the next read retry
                                Thread.sleep(3000);
                            }
                        }

                        Thread.sleep(50);
                        timeLeft -= 50;
                    }

                    // There is no success break in this loop; after a confirmed write it keeps
                    // sending while stillMoreParamsInQueue reports work left.
                    if (mNewErrorCode==-2) {
                        //retry write operational error
                        Trace.d("BtDevConnService", "runParams2Write write params cycle failed mNewErrorCode:" + mNewErrorCode);
                        Thread.sleep(3000);
                    } else if (mNewErrorCode == 0x03) { //PIN required
                        if (canAutoRetryPin()) {
                            return;
                        } else {
                            Trace.d("BtDevConnService", "runParams2Write cycle failed PIN missing->abort");
                            mIsPinRequired = true;
                            mWriteParamsRequest = false;
                            mBDevConnCallbacks.onParamsWritten(mWriteParamsCtx, getResultStateFromBleErrorCode(mNewErrorCode));
                            return;
                        }
                    } else if (mNewErrorCode != 0x00) {
                        Trace.d("BtDevConnService", "runParams2Write->write params cycle failed mNewErrorCode:" + mNewErrorCode);
                        resetFailedContextParams(mParams2Write, mObuDataBleCtx, "runParams2Write->mNewErrorCode:"+mNewErrorCode);
                        mWriteParamsRequest = false;
                        mBDevConnCallbacks.onParamsWritten(mWriteParamsCtx, getResultStateFromBleErrorCode(mNewErrorCode));
                        Thread.sleep(3000);
                        return;
                    } else if (mConfirmedObuDataBleCtx != mObuDataBleCtx) {
                        Trace.d("BtDevConnService", "runParams2Write->TIMEOUT mObuDataBleCtx:"+mObuDataBleCtx+" mConfirmedObuDataBleCtx:"+mConfirmedObuDataBleCtx);
                        resetFailedContextParams(mParams2Write, mObuDataBleCtx, "runParams2Write->CtxMismatch");
                        //else timeout
                        iCntTimeout++;
                        mWriteParamsRequest = false;
                        mBDevConnCallbacks.onParamsWritten(mWriteParamsCtx, IBtDevConnCallbacks.ble_result_code.TIMEOUT);
                        return;
                    }

                } else {
                    resetFailedContextParams(mParams2Write, mObuDataBleCtx, "runParams2Write->writeReqFailed");
                    //wait till next rtw retry cycle
                    Thread.sleep(3000);
                }
            }

            if (mIsActive.get()) {
                // Success here means the queue is empty. If the 60s budget ran out with params
                // left, no callback fires and mWriteParamsRequest stays true.
                if (!stillMoreParamsInQueue(mParams2Write)) {
                    Trace.d("BtDevConnService", "write params DONE for ctx:" + mWriteParamsCtx);
                    iCntResultOk++;
                    mWriteParamsRequest = false;
                    mBDevConnCallbacks.onParamsWritten(mWriteParamsCtx, IBtDevConnCallbacks.ble_result_code.OK);
                }
            } else {
                resetObuDataStateMachine();
            }
        } catch (Exception e) {
            Trace.e("BtDevConnService", "runParams2Write Exception:", e);

            if (IS_BLE_LOGFILE_ENABLED) {
                writeBytes2Logfile("runParams2Write Exception: "+e.getMessage(), null);
            }

            resetObuDataStateMachine();
        }
    }

    private byte[] buildLargeParamWriteRequestCha(byte ctx2use, ArrayList<BtParam> params2Request, int iTotalDataLen, byte delaySendConfig, int idxFirstTodoParam) {
        String reqInfo = "buildLargeParamWriteRequestCha - ctx2use:"+ctx2use
                +" params2Request:"+((params2Request != null) ? Integer.toString(params2Request.size()) : "null")
                +" iTotalDataLen:"+iTotalDataLen
                +" delaySendConfig:"+delaySendConfig
                +" idxFirstTodoParam:"+idxFirstTodoParam;
        Trace.d("BtDevConnService", reqInfo);

        // The buffer is iTotalDataLen + 5 bytes, so iTotalDataLen must cover everything written
        // past index 4. A later page needs at least 5 + len2Copy; the first page needs 10 + name
        // length + 300.
        byte abChData[] = new byte[iTotalDataLen + 5];
        abChData[0] = ctx2use;
        abChData[1] = 0x07;
        abChData[2] = getTargetAppByteCode(mWriteParamsTargetApp);
        abChData[3] = getDbByteCodeFromDB2USE(mWriteParamsTargetDb);
        abChData[4] = 0x01; //one param, sent in pages

        BtParam oneParam = params2Request.get(0);
        int lenValue = (oneParam.getValue() != null) ? oneParam.getValue().length() : 0;
        String paramInfo = "buildLargeParamWriteRequestCha - ctx2use:"+ctx2use
                +" oneParam:"+((oneParam != null) ? oneParam.getName() : "-")
                +" lenValue:"+lenValue
                +" offset:"+((oneParam.getBleReqOffset() != null) ? Integer.toString(oneParam.getBleReqOffset().intValue()) : "null");
        Trace.d("BtDevConnService", paramInfo);
        writeBytes2Logfile(paramInfo, null);

        //pages of 300 bytes
        int curPage = (oneParam.getBleReqOffset() != null) ? (oneParam.getBleReqOffset().intValue() / 300) : 0;
        int maxPage = lenValue / 300;

        abChData[5] = delaySendConfig;
        writeU16ToRequest(abChData, 6, curPage);
        writeU16ToRequest(abChData, 8, maxPage);

        int pos, len2Copy;
        // Offset 0 marks the first page. Its header is 15 bytes: [5] delay, [6..7] curPage, [8..9]
        // maxPage, [10..11] name length, [12..13] value length, [14] type. The name and 300 value
        // bytes follow. Later pages use a 10-byte header.
        if (oneParam.getBleReqOffset().intValue() == 0) {
            //first page carries name, total value length and type
            int lenName = (oneParam.getName() != null) ? oneParam.getName().length() : 0;
            writeU16ToRequest(abChData, 10, lenName);
            writeU16ToRequest(abChData, 12, lenValue);
            abChData[14] = oneParam.getType();
            pos = 15;
            if (lenName > 0) {
                System.arraycopy(oneParam.getName().getBytes(StandardCharsets.ISO_8859_1), 0, abChData, pos, lenName);
                pos += lenName;
            }
            len2Copy = 300;
        } else {
            int lenLeft = lenValue - oneParam.getBleReqOffset().intValue();
            len2Copy = (lenLeft <= 300) ? lenLeft : 300;
            pos = 10;
        }

        if (len2Copy > 0) {
            // The offset is both the page start and the source position in the value's bytes.
            // ISO-8859-1 gives one byte per char, so char offsets equal byte offsets.
            System.arraycopy(oneParam.getValue().getBytes(StandardCharsets.ISO_8859_1), oneParam.getBleReqOffset(), abChData, pos, len2Copy);
        }

        String pageInfo = "buildLargeParamWriteRequestCha - ctx2use:"+ctx2use+" curPage:"+curPage+" maxPage:"+maxPage+" lenValue:"+len2Copy;
        Trace.d("BtDevConnService", pageInfo);
        writeBytes2Logfile(reqInfo, null);
        writeBytes2Logfile(pageInfo, null);

        // Records that a paged write (0x07) is in flight, replacing the 0x03 set at the start of
        // runParams2Write.
        mObuDataFunctionInUse = 0x07;
        return abChData;
    }

    /**
     * Layout: a 6-byte header, then per param a 5-byte header (name length, value length, type),
     * the name, and the value. Name "ab" with value "123" takes 10 bytes, so the buffer is 16
     * bytes and iTotalDataLen is 11.
     */
    private byte[] buildParamWriteRequestCha(byte ctx2use, ArrayList<BtParam> params2Request, int iTotalDataLen, byte delaySendConfig, int idxFirstTodoParam) {
        byte abChData[] = new byte[iTotalDataLen + 5];
        abChData[0] = ctx2use;
        abChData[1] = 0x03;
        abChData[2] = getTargetAppByteCode(mWriteParamsTargetApp);
        abChData[3] = getDbByteCodeFromDB2USE(mWriteParamsTargetDb);
        // The count is one byte, so a list of 256 params would be sent as 0.
        abChData[4] = (byte) (params2Request.size() & 0xFF); //nr of params to follow
        abChData[5] = delaySendConfig;

        int pos = 6;
        int numParams = 0;
        for (BtParam param : params2Request) {
            int lenName = (param.getName() != null) ? param.getName().length() : 0;
            int lenValue = (param.getValue() != null) ? param.getValue().length() : 0;

            //per param: len name, len value, type, name, value
            writeU16ToRequest(abChData, pos, lenName);
            writeU16ToRequest(abChData, pos + 2, lenValue);
            abChData[pos + 4] = param.getType();
            pos += 5;

            if (lenName > 0) {
                System.arraycopy(param.getName().getBytes(StandardCharsets.ISO_8859_1), 0, abChData, pos, lenName);
                pos += lenName;
            }
            if (lenValue > 0) {
                System.arraycopy(param.getValue().getBytes(StandardCharsets.ISO_8859_1), 0, abChData, pos, lenValue);
                pos += lenValue;
            }
            numParams++;
        }

        Trace.d("BtDevConnService", "buildParamWriteRequestCha - ctx2use:"+ctx2use+" iFirst:"+idxFirstTodoParam+" numParams:"+numParams+" delaySendConfig:"+delaySendConfig);
        if (IS_BLE_LOGFILE_ENABLED) {
            writeBytes2Logfile("buildParamWriteRequestCha - ctx2use:"+ctx2use+" iFirst:"+idxFirstTodoParam+" numParams:"+numParams+" delaySendConfig:"+delaySendConfig, null);
        }

        mObuDataFunctionInUse = 0x03;
        return abChData;
    }
}
