package com.zendazo.lib_devmgr.btdevconn;

import com.torlerel.rt.core.Trace;
import com.zendazo.interfaces.IBtDevConn;
import com.zendazo.interfaces.IBtDevConnCallbacks;
import com.zendazo.interfaces.IDevBtConnection;
import com.zendazo.lib_devmgr.util.Crc16_ccitt_false;
import eu.ralvara.common.model.connect.BtParam;
import eu.ralvara.common.model.connect.BtSignal;
import eu.ralvara.common.model.connect.BtSignalIds;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

public class BtDevConnService extends Thread implements BtClient, ActivationControl.ActivationResultHandler, IBtDevConn
{
	// BLE Service UUIDs
	public static final UUID SIGNALS_SERVICE_GWPRO = UUID.fromString("57ad0300-c52d-4719-9149-52a15daa5cab");

	public static final UUID OBU_DATA_REQUEST = UUID.fromString("57ad0304-c52d-4719-9149-52a15daa5cab");

	/**
	 * This is CRC-16/CCITT-FALSE: polynomial 0x1021 and initial value 0xFFFF, since
	 * (short)0xffffffff keeps all 16 bits set.
	 */
	static private Crc16_ccitt_false mCrcInst = new Crc16_ccitt_false(0x1021, (short) 0xffffffff);

	private byte mErrorCode;
	private byte mNewErrorCode;
	private byte mObuDataBleCtx;
	private int mObuDataResponsePageExpected;
	private int mObuDataResponsePageMax;
	private byte[] mObuData2ReadRawData;
	private int mObuDataRawDataOffset;

	private byte mConfirmedObuDataBleCtx;

	private byte mObuDataFunctionInUse; // 0=no activ.call, 1=read signals, 2=read params, 3/7=write params, 4=run routine, 5=pin setup, -1=full-update (OBU firmware/app)

	private boolean mNeedAdditionalResponsePage;
	private boolean mObuData2Read_needReadRequest;

	private String mLastPinAccepted;
	private boolean mSetPin_needReadRequest;
	private boolean mRoutine2Run_needReadRequest;

	private BtParam[] mParams2Read;  // if not null - reference held for a receive

	private BtParam[] mParams2Write; // if not null - reference held for a receive
	private boolean mParams2Write_needReadRequest;

	private BtSignal[] mSignals2Read; // if not null - reference held for a receive
	private IBtDevConn.APP2USE mReadSignalsTargetApp;

	private boolean mReadSignalsByName;

	public int iCntWrongCtxError;
	public int iCntWrongPageError;
	public int iCntDataFormatError;

	//OBU Firmware Update
	private boolean mUpdate_needReadRequest;
	private long mObuUpdateTotalWriteTime;
	private long mObuUpdateLastWriteStart;
	private long mObuUpdateTotalReadTime;
	private long mObuUpdateLastReadStart;

	private IDevBtConnection mDevConnection;

	public static boolean IS_BLE_LOGFILE_ENABLED = false;

	/**
	 * Tags the chosen signals with bleReqCtx and sends one request. By id, only untagged signals
	 * are taken, at most 25 of them at 2 bytes each, giving at most 5 + 2*25 = 55 bytes. By name,
	 * each entry is a 2-byte length plus the name, and the total stays below 390; names of 10 and
	 * 20 chars give 5 + 12 + 22 = 39. Returns false when nothing is selected.
	 */
	private boolean requestSignals2Read(BtSignal[] aSignals2Read, byte bleReqCtx) {
		if (aSignals2Read == null || aSignals2Read.length <= 0)
			return false;

		ArrayList<BtSignal> sig2read = new ArrayList<BtSignal>();
		int idx2start = -1;
		int numSignals2read = 0;
		int requestCharsaLen = 5; // request header length
		for (int idx=0; idx<aSignals2Read.length; idx++) {
			BtSignal sig = aSignals2Read[idx];
			if (mReadSignalsByName) {
				int sigNameLen = sig.getBleReqCtx() == 0 && sig.getName() != null ? sig.getName().length() : 0;
				// A name that does not fit is skipped, not truncated, and later shorter names may
				// still fit.
				if (sigNameLen <= 0 || requestCharsaLen + 2 + sigNameLen >= 390)
					continue;
				if (idx2start == -1)
					idx2start = idx;
				sig.setBleReqCtx(bleReqCtx);
				sig2read.add(sig);
				requestCharsaLen += sigNameLen + 2; // 2 for length
				numSignals2read++;
				if (requestCharsaLen >= 390)
					break;
			} else {
				if (sig.getBleReqCtx() == 0 && numSignals2read < 25) {
					if (idx2start == -1)
						idx2start = idx;
					sig.setBleReqCtx(bleReqCtx);
					sig2read.add(sig);
					numSignals2read++;
					requestCharsaLen += 2;
					if (numSignals2read >= 25)
						break;
				}
			}
		}
		if (numSignals2read > 0) {
			Trace.d("BtDevConnService", "requestSignals2Read: =RSC= num2request:"+numSignals2read+" first:"+idx2start);
			if (IS_BLE_LOGFILE_ENABLED)
				writeBytes2Logfile("requestSignals2Read n:"+numSignals2read+" f:"+idx2start, null);
			byte[] values = buildSignalRequestCha(bleReqCtx, sig2read, requestCharsaLen);
			// The write completion callback sets this again once the write succeeds.
			mObuData2Read_needReadRequest = false;
			return mDevConnection.requestWriteBtCha(SIGNALS_SERVICE_GWPRO, OBU_DATA_REQUEST, values);
		}
		return false;
	}

	/**
	 * Returns null when length is outside 6..390, or when reading by id with 0 or more than 25
	 * signals. The Payload-Length byte holds the entry count, not a byte count. length must match
	 * what requestSignals2Read counted, or the writes overrun the array.
	 */
	private byte[] buildSignalRequestCha(byte bleReqCtx, ArrayList<BtSignal> sig2read, int length) {
		int num2read = sig2read != null ? sig2read.size() : 0;
		// CHA1 request:
		// DATA_REQUEST_FORMAT_V1
		// 1 byte - INSTANCE_ID
		// 1 byte - *FUNCTION
		// 1 byte - *APP_SELECTOR
		// 1 byte - RESPONSE_TIMEOUT
		// 1 byte - **PAYLOAD_LENGTH
		// 2 bytes per ID - [SIGNAL]
		if (length <= 5 || length > 390 || (!mReadSignalsByName && (num2read <= 0 || num2read > 25))) {
			return null;
		}
		int iTarget = 0;
		int idx, idx2;
		int iTimeout = 0;
		byte[] values = new byte[length];
		values[iTarget++] = bleReqCtx; // Instance
		values[iTarget++] = (byte)(mReadSignalsByName ? 6 : 1); // Function
		values[iTarget++] = getTargetAppByteCode(mReadSignalsTargetApp); // App-Selector
		values[iTarget++] = (byte) iTimeout; // Response-Timeout
		values[iTarget++] = (byte) num2read; // Payload-Length
		if (mReadSignalsByName) {
			for (idx=0; idx<num2read; idx++) {
				String aSigName = sig2read.get(idx).getName();
				int nameLen = aSigName.length();
				if (aSigName == null)
					continue;
				writeU16ToRequest(values, iTarget, nameLen);
				iTarget +=2;
				if (nameLen > 0) {
					// ISO-8859-1 gives one byte per char, so nameLen chars fill exactly nameLen
					// bytes.
					System.arraycopy(aSigName.getBytes(StandardCharsets.ISO_8859_1), 0, values, iTarget, nameLen);
					iTarget += nameLen;
				}
			}
		} else {
			for (idx = 0; idx < num2read; idx++) {
				idx2 = idx * 2; // 2 bytes per signal
				BtSignalIds sigid = sig2read.get(idx) != null ?  sig2read.get(idx).getIds() : null;
				// A signal without ids leaves its two bytes as zero.
				if (sigid != null) {
					values[idx2 + 5] = sigid.groupId; // 2 bytes per ID, index starts at 5
					values[idx2 + 6] = sigid.signalId;
				}
			}
		}
		return values;
	}


	/**
	 * Completion of the request write. null means the write failed: the pending flag for the
	 * current function is cleared, the contexts of the signals or params it held are reset so they
	 * can be requested again, and the error becomes -2. Otherwise the matching flag is armed so
	 * the response gets read.
	 */
	public synchronized void OnObuDataRequestBtDev(byte[] data)
	{
		if (data == null) { // FALSE - ERROR
			if (mObuDataFunctionInUse == 1) { // signal read
				mObuData2Read_needReadRequest = false;
				resetFailedContext(mSignals2Read, mObuDataBleCtx);
			} else if (mObuDataFunctionInUse == 2) { // params read
				mObuData2Read_needReadRequest = false;
				resetFailedContextParams(mParams2Read, mObuDataBleCtx, "OnObuDataRequestBtDev_" + mObuDataFunctionInUse);
			} else if (mObuDataFunctionInUse == 3 || mObuDataFunctionInUse == 7) { // params write
				mParams2Write_needReadRequest = false;
				resetFailedContextParams(mParams2Write, mObuDataBleCtx, "OnObuDataRequestBtDev_" + mObuDataFunctionInUse);
			} else if (mObuDataFunctionInUse == 4) { // routine run
				mRoutine2Run_needReadRequest = false;
			} else if (mObuDataFunctionInUse == 5) { // set pin
				mSetPin_needReadRequest = false;
			} else if (mObuDataFunctionInUse == -1) { // ObuUpdate
				mUpdate_needReadRequest = false;
			}
			mNewErrorCode = -2; // write failure
		} else {
			if (mObuDataFunctionInUse == 1) { // signal read
				mObuData2Read_needReadRequest = true;
			} else if (mObuDataFunctionInUse == 2) { // params read
				mObuData2Read_needReadRequest = true;
			} else if (mObuDataFunctionInUse == 3 || mObuDataFunctionInUse == 7) { // params write
				mParams2Write_needReadRequest = true;
			} else if (mObuDataFunctionInUse == 4) { // routine run
				mRoutine2Run_needReadRequest = true;
			} else if (mObuDataFunctionInUse == 5) { // set pin
				mSetPin_needReadRequest = true;
			} else if (mObuDataFunctionInUse == -1) { // ObuUpdate
				long addedWriteTime = (new Date()).getTime() - mObuUpdateLastWriteStart;
				if (IS_BLE_LOGFILE_ENABLED)
					writeBytes2Logfile("addedWriteTime:" + addedWriteTime, null);
				mObuUpdateTotalWriteTime += addedWriteTime;
				mUpdate_needReadRequest = true;
			}
		}
	}

	/**
	 * Any other code, including the internal -2 and -3, maps to DATA_TRANSFER_ERROR.
	 */
	IBtDevConnCallbacks.ble_result_code getResultStateFromBleErrorCode(byte errorCode) {
		switch (errorCode) {
			case 0: return IBtDevConnCallbacks.ble_result_code.OK;
			case 3: return IBtDevConnCallbacks.ble_result_code.PIN_MISSING;
			case 4: return IBtDevConnCallbacks.ble_result_code.PIN_WRONG;
			case 5: return IBtDevConnCallbacks.ble_result_code.SECURITY_ERROR;
			case 6: return IBtDevConnCallbacks.ble_result_code.LIMIT_OUTOFRANGE;
			case 7: return IBtDevConnCallbacks.ble_result_code.IGN_CHANGE_REQ;
			case 8: return IBtDevConnCallbacks.ble_result_code.PIN_RATE_LIMIT;
			default: return IBtDevConnCallbacks.ble_result_code.DATA_TRANSFER_ERROR;
		}
	}

	/**
	 * The handler also receives null data. For an update, the read time is added even on failure.
	 */
	public synchronized void OnObuDataResponseBtDev(byte[] data)
	{
		if (mObuDataFunctionInUse == 1 || mObuDataFunctionInUse == 2) { // read signals, params
			OnObuDataResponseBtDev_DataRead(data);
		} else if (mObuDataFunctionInUse == 3 || mObuDataFunctionInUse == 7) { // write params
			OnObuDataResponseBtDev_ParamsWrite(data);
		} else if (mObuDataFunctionInUse == 4) { // routine run
			OnObuDataResponseBtDev_RoutineRun(data);
		} else if (mObuDataFunctionInUse == 5) { // setPin
			OnObuDataResponseBtDev_SetPin(data);
		} else if (mObuDataFunctionInUse == -1) { // OBU firmware update
			OnObuDataResponseBtDev_ObuUpdate(data);
			long addedReadTime = (new Date()).getTime() - mObuUpdateLastReadStart;
			if (IS_BLE_LOGFILE_ENABLED)
				writeBytes2Logfile("addedReadTime:" + addedReadTime, null);
			mObuUpdateTotalReadTime += addedReadTime;
		}
		// Set after dispatch, so -3 holds whatever the handler did with null.
		if (data == null) { // FALSE - ERROR
			Trace.d("BtDevConnService", "OnObuDataResponseBtDev: mObuDataFunctionInUse:" + mObuDataFunctionInUse + " NEW_ERROR_READ_FAILURE");
			mNewErrorCode = -3; // read failure
		}
	}



	/**
	 * An expected page of -1 means no response is in progress, so page 0 is then not taken as a
	 * first page.
	 */
	private void clearObuDataRead() {
		mObuData2ReadRawData = null;
		mObuDataRawDataOffset = 0;
		mObuDataResponsePageMax = 0;
		mObuDataResponsePageExpected = -1;
		mObuData2Read_needReadRequest = false;
	}

	/**
	 * Reassembles a paged response. Each page is an 8-byte header plus payload, and pages run from
	 * 0 up to pageTotalNum inclusive, so pageTotalNum 2 means three pages (0, 1, 2). Calls with no
	 * active function, context 0 or null data are ignored.
	 */
	private synchronized void OnObuDataResponseBtDev_DataRead(byte[] data)
	{
        boolean crcOk = false;
		if (mObuDataFunctionInUse != 0 && mObuDataBleCtx != 0 && data != null) {
			// the response header is 8 bytes long, the error code is at offset 5
			if (data.length < 8) {
				iCntDataFormatError++;
				Trace.d("BtDevConnService", "OnObuDataResponseBtDev_ParamsRead: respo data len issue: "+data.length+getHeaderTrace(data));
				mObuData2Read_needReadRequest = true; // needs new request
				return;
			}
            byte header_error_code = readByteFromResponse(data, 5, (byte)-1);
			// header: [0] ctx, [1..2] page no, [3..4] page count, [5] error code, [6..7] crc16 of the payload
			if (data[0] != (byte)(mObuDataBleCtx & 255)) {
				if (IS_BLE_LOGFILE_ENABLED)
					writeBytes2Logfile("WRONG_CTX", data);
				iCntWrongCtxError++;
				Trace.d("BtDevConnService", "OnObuDataResponseBtDev_DataRead:wrong ctx - expected:"+mObuDataBleCtx+" read:"+data[0]+getHeaderTrace(data));
				mObuData2Read_needReadRequest = true; // needs new request
				return;
			}
			int pageNo = readU16FromResponse(data, 1, 0);
			int pageTotalNum = readU16FromResponse(data, 3, 0);
			int header_crc16 = readU16FromResponse(data, 6, 0);
            // The CRC covers only the payload from offset 8, not the header.
            int data_crc16 = (int) mCrcInst.calc(data, 8, data.length - 8);
            crcOk = data_crc16 == header_crc16;

			// Takes the device code even if this page is rejected further down.
			mNewErrorCode = header_error_code;
			// wrong pin: forget the last accepted one
			if (header_error_code != 0 && header_error_code != 2 && header_error_code == 4)
				mLastPinAccepted = null;
			// Any device error drops the partial response and returns before updateErrorCode,
			// leaving mErrorCode unchanged.
			if (header_error_code != 0) {
				Trace.d("BtDevConnService", "OnObuDataResponseBtDev_DataRead: ERROR reported code:"+header_error_code);
				clearObuDataRead();
				return;
			} else if (pageNo == 0 && mObuDataResponsePageExpected == 0) {
				int totalSizeResponse = readU16FromResponse(data, 8, 0);
				// first page ...
				if (header_error_code == 0 && totalSizeResponse >= 2 && pageTotalNum != 65535 && crcOk) {
					// The buffer is allocated only for a valid first page. Otherwise it stays
					// null, and the page is counted as a wrong page below.
					mObuData2ReadRawData = new byte[totalSizeResponse];
				}
				mErrorCode = header_error_code;
				mObuDataRawDataOffset = 0;
				mObuDataResponsePageMax = pageTotalNum;
				Trace.d("BtDevConnService", "OnObuDataResponseBtDev_DataRead: new response" +
						" totalLen:"+totalSizeResponse+" partLen:"+data.length+" pages:"+pageNo+" / "+pageTotalNum);
			}
			// A 0xFFFF page number or page count aborts the whole response rather than retrying.
			if (pageTotalNum == 65535 || pageNo == 65535) {
				// 0xFFFF page values - data format error
                iCntDataFormatError++;
                mErrorCode = -1;
                clearObuDataRead();
                Trace.d("BtDevConnService", "OnObuDataResponseBtDev_DataRead: DATA FORMAT ERROR" +
                        " page error code:"+pageNo+" num:"+pageTotalNum+getHeaderTrace(data));
            } else if (!crcOk) {
				iCntDataFormatError++;
				Trace.d("BtDevConnService", "OnObuDataResponseBtDev_ParamsRead: CRC ERROR"+getHeaderTrace(data));
				// On a CRC failure at page 0 the whole request is sent again. On a later page the
				// expected page stays the same, so that page is waited for again.
				mObuData2Read_needReadRequest = mObuDataResponsePageExpected == 0; // first page needs new request
				mNeedAdditionalResponsePage = mObuDataResponsePageExpected > 0;
			} else if (mObuData2ReadRawData == null || pageNo != mObuDataResponsePageExpected || pageTotalNum != mObuDataResponsePageMax) {
				iCntWrongPageError++;
				if (pageTotalNum == mObuDataResponsePageMax)
					Trace.d("BtDevConnService", "OnObuDataResponseBtDev_ParamsRead: DATA FORMAT ERROR wrong maxpage:"+pageNo+"/"+pageTotalNum+" expected:"+mObuDataResponsePageExpected+"/"+mObuDataResponsePageMax+getHeaderTrace(data));
				else
					Trace.d("BtDevConnService", "OnObuDataResponseBtDev_ParamsRead: DATA FORMAT ERROR wrong page:"+pageNo+" expected:"+mObuDataResponsePageExpected+getHeaderTrace(data));
				mObuData2Read_needReadRequest = false;
				mNeedAdditionalResponsePage = true;
			} else if (data.length - 8 > mObuData2ReadRawData.length - mObuDataRawDataOffset) {
				// page payload exceeds the announced total response size - data format error
				iCntDataFormatError++;
				mErrorCode = -1;
				Trace.d("BtDevConnService", "OnObuDataResponseBtDev_DataRead: DATA FORMAT ERROR" +
						" page exceeds total size - partLen:"+data.length+" offset:"+mObuDataRawDataOffset+
						" total:"+mObuData2ReadRawData.length+getHeaderTrace(data));
				clearObuDataRead();
			} else {
				if (pageNo < pageTotalNum) {
					Trace.d("BtDevConnService", "OnObuDataResponseBtDev_DataRead: response partial data"+
							" - partLen:"+data.length+" page:"+pageNo+" / "+pageTotalNum);
					int partDataLen = data.length - 8;
					System.arraycopy(data, 8, mObuData2ReadRawData, mObuDataRawDataOffset, partDataLen);
					// The expected page advances only after its payload has been copied.
					mObuDataResponsePageExpected++;
					mNeedAdditionalResponsePage = true;
					mObuDataRawDataOffset += partDataLen;
				} else {
					Trace.d("BtDevConnService", "OnObuDataResponseBtDev_DataRead: response last partial data"+
							" - partLen:"+data.length+" page:"+pageNo+" / "+pageTotalNum);
					int partDataLen = data.length - 8;
					System.arraycopy(data, 8, mObuData2ReadRawData, mObuDataRawDataOffset, partDataLen);
					mObuDataRawDataOffset += partDataLen;
					mObuData2Read_needReadRequest = false;
					mNeedAdditionalResponsePage = false;
					OnObuData_ParseDataRead();
					if (mErrorCode == 0) {
						// The context is confirmed only when mErrorCode is still 0 after parsing.
						mConfirmedObuDataBleCtx = mObuDataBleCtx;
					}
				}
			}
            updateErrorCode(mErrorCode);
		}
	}

	private synchronized void OnObuData_ParseDataRead() {
		if (mObuDataFunctionInUse == 1) { // read signals
			OnObuData_ParseSignalsRead();
		} else if (mObuDataFunctionInUse == 2) { // read params
			OnObuData_ParseParamsRead();
		}
	}

}
