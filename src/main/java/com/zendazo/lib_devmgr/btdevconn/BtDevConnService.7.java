package com.zendazo.lib_devmgr.btdevconn;

import com.torlerel.rt.core.Trace;
import com.torlerel.rt.core.util.StringUtils;
import com.zendazo.interfaces.IBtDevConn;
import com.zendazo.interfaces.IBtDevConnCallbacks;
import com.zendazo.interfaces.IDevBtConnection;
import eu.ralvara.common.model.connect.BtParam;
import eu.ralvara.common.model.connect.BtSignal;
import eu.ralvara.common.model.connect.BtSignalIds;
import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

public class BtDevConnService extends Thread implements BtClient, ActivationControl.ActivationResultHandler, IBtDevConn {
	public static final UUID SIGNALS_SERVICE_GWPRO = UUID.fromString("57ad0300-c52d-4719-9149-52a15daa5cab");
	public static final UUID OBU_DATA_REQUEST = UUID.fromString("57ad0304-c52d-4719-9149-52a15daa5cab");
	public static final UUID OBU_DATA_RESPONSE = UUID.fromString("57ad0305-c52d-4719-9149-52a15daa5cab");
	public static boolean IS_BLE_LOGFILE_ENABLED = false;
	private AtomicBoolean mIsActive;
	private byte mNewErrorCode;
	private IBtDevConnCallbacks mBDevConnCallbacks;
	private byte mObuDataBleCtx;
	private int mObuDataResponsePageExpected;
	private byte mConfirmedObuDataBleCtx;
	private byte mObuDataFunctionInUse;
	private boolean mNeedAdditionalResponsePage;
	private boolean mObuData2Read_needReadRequest;
	private Boolean mIsPinRequired;
	private boolean mbDelaySendConfig;
	private IBtDevConn.APP2USE mReadParamsTargetApp;
	private boolean mReadSignalsRequest;
	private String mReadSignalsCtx;
	private BtSignal[] mSignals2Read;
	public int iCntResultOk;
	public int iCntTimeout;
	private IDevBtConnection mDevConnection;

	/**
	 * Frees params of a failed ctx and clears their offset, so a large param starts again at
	 * offset 0 when next selected.
	 */
	private void resetFailedContextParams(BtParam[] listParams, byte ctx2use, String reason) {
		if (listParams != null) {
			int i = 0;
			for(BtParam param : listParams) {
				if(param.getBleReqCtx()==ctx2use){
					Trace.d("BtDevConnService","resetFailedContextParams ctx2use:"+ctx2use+" reset idx:"+i+" largeParamOffset:"+((param.getBleReqOffset() != null)?param.getBleReqOffset():"null")+"->null reason:"+reason);
					writeBytes2Logfile("resetFailedContextParams ctx2use:" + ctx2use + " reset idx:" + i + " largeParamOffset:" + ((param.getBleReqOffset() != null) ? param.getBleReqOffset() : "null") + "->null reason:" + reason, null);
					param.setBleReqCtx((byte)0);
					param.setBleReqOffset(null);
				}
				i++;	
			}	
		}
	}


	private boolean readObuDataResponseFromDevice(){
		if (IS_BLE_LOGFILE_ENABLED) {
			writeBytes2Logfile("readObuDataResponseFromDevice",null);
		}
		return mDevConnection.requestReadBtCha(SIGNALS_SERVICE_GWPRO,OBU_DATA_RESPONSE);
	}
	
	// read parameters request ....
	private boolean requestReadParams(IBtDevConn.DB2USE db2read,BtParam[] params2Read,byte nBleCtx) {
		boolean result = false;
	    // With no db, nothing is written and false is returned.
	    if(db2read != null){
	    	byte[] data = buildParamReadRequestCha(nBleCtx, getDbByteCodeFromDB2USE(db2read), null);
	    	
	    	String strData = "";
	    	for(byte oneByte :data){
	    		strData += String.format("%02X ", oneByte);
			}
	    	Trace.d("BtDevConnService", "requestReadParams: dataLen:"+data.length+" data:"+strData);
	    	if (IS_BLE_LOGFILE_ENABLED) {
				writeBytes2Logfile("requestReadParams",null);
	    	}
			mObuData2Read_needReadRequest = false;
	    	result = mDevConnection.requestWriteBtCha(SIGNALS_SERVICE_GWPRO, OBU_DATA_REQUEST, data);
	    	
	    }
	    return result;
	}

	private boolean requestParams2WriteFromQueue(BtParam[] listParams, byte nBleCtx,int iMaxPayloadLen){
		if (IS_BLE_LOGFILE_ENABLED) {
			writeBytes2Logfile("requestParams2WriteFromQueue ->ctx2use:"+nBleCtx,null);
		}
		boolean result;
		if(listParams!=null && listParams.length>0) {
			ArrayList<BtParam> listQueuePartition = new ArrayList<>();
			// The delay byte starts from mbDelaySendConfig and is forced to 1 whenever the loop
			// stops early.
			byte delayString = (mbDelaySendConfig)?(byte)1:(byte)0;
			// Starts at 1, so one byte is counted before any param. A param is added only while
			// the sum stays strictly below iMaxPayloadLen.
			int iQueuePartitionPayloadLen = 1;
			int is1stParamIdx = -1;
			int nIdxParams = 0;
			boolean bisLargeLine = false;
			for(BtParam param:listParams) {
				// A large param always goes out alone. Reaching any further entry after it ends
				// the message and sets the delay byte.
				if(bisLargeLine && listQueuePartition.size()>0) {
					Trace.d("BtDevConnService","requestParams2WriteFromQueue->added 1 large param to send list but there are more params->send with delay byte set");
					if (IS_BLE_LOGFILE_ENABLED) {
						writeBytes2Logfile("requestParams2WriteFromQueue->added 1 large param to send list but there are more params->send with delay byte set",null);
					}
					delayString=1;
					break;
				}
				// params already assigned to a request ctx are skipped unless a large param transfer is in progress
				if(param.getBleReqCtx()==0 || param.getBleReqOffset()!=null) {
					if(is1stParamIdx==-1) {
						Trace.d("BtDevConnService","requestParams2WriteFromQueue->select 1st param:"+nIdxParams+" paramctx:"+param.getBleReqCtx()+" paramoffset:"+((param.getBleReqOffset()!=null)?param.getBleReqOffset():"null"));
						if (IS_BLE_LOGFILE_ENABLED) {
							writeBytes2Logfile("requestParams2WriteFromQueue->select 1st param:" + nIdxParams + " paramctx:" + param.getBleReqCtx() + " paramoffset:" + ((param.getBleReqOffset() != null) ? param.getBleReqOffset() : "null"), null);
						}
						is1stParamIdx=nIdxParams;
					}
					int iParamValueLen = (param.getValue()!=null)?param.getValue().length():0;
					// Values longer than 350 chars are sent as a large param starting at offset 0.
					if(param.getBleReqOffset()==null && iParamValueLen>350){
						Trace.d("BtDevConnService","requestParams2WriteFromQueue->found new large param->set offset to 0 paramValueLen:"+iParamValueLen);
						if (IS_BLE_LOGFILE_ENABLED) {
							writeBytes2Logfile("requestParams2WriteFromQueue->found new large param->set offset to 0 paramValueLen:" + iParamValueLen, null);
						}
						param.setBleReqOffset(0);
					}else{
						Trace.d("BtDevConnService","requestParams2WriteFromQueue->paramValueLen:"+iParamValueLen+" getBleReqOffset:"+param.getBleReqOffset());	
						if (IS_BLE_LOGFILE_ENABLED) {
							writeBytes2Logfile("requestParams2WriteFromQueue->paramValueLen:" + iParamValueLen + " getBleReqOffset:" + param.getBleReqOffset(), null);
						}
					}
					if(param.getBleReqOffset()!=null){
						// A large param found behind short ones ends this message so the short
						// ones go first. The large one is picked up by a later call.
						if(listQueuePartition.size() > 0){
							//mark to use delay byte flag and stop adding additional params to this list
							Trace.d("BtDevConnService","requestParams2WriteFromQueue->next is large param->must send short params first");
							if (IS_BLE_LOGFILE_ENABLED) {
								writeBytes2Logfile("requestParams2WriteFromQueue->next is large param->must send short params first", null);
							}
							delayString=1;
							break;
						}
						bisLargeLine = true;
					}
					int iParamPayloadLen = (param.getName()!=null)?param.getName().length():0;
					if(bisLargeLine){
						// Large params are sent in chunks. The first chunk reserves the name
						// length plus 309. Later chunks carry at most 300 value chars plus 4, e.g.
						// value length 800 at offset 300 leaves 500, giving 304.
						int nLargeParamLen = iParamValueLen - param.getBleReqOffset();
						if(param.getBleReqOffset()==0){
							iParamPayloadLen+=309;
						}else{
							// following chunks of a large param carry at most 300 value chars
							iParamPayloadLen=((nLargeParamLen>300)?300:nLargeParamLen)+4;
						}
					}else{
						// A short param costs its name and value length plus 5 bytes, e.g. a name
						// of 4 and a value of 10 give 19.
						iParamPayloadLen+=iParamValueLen+1+1+1+1+1;
					}
					// If even the first selected param does not fit, nothing is added and the
					// method returns false without writing.
					if (iQueuePartitionPayloadLen+iParamPayloadLen<iMaxPayloadLen) {
						param.setBleReqCtx(nBleCtx);
						listQueuePartition.add(param);
						Trace.d("BtDevConnService","requestParams2WriteFromQueue->add param totallen:"+(iQueuePartitionPayloadLen+iParamPayloadLen));
						if (IS_BLE_LOGFILE_ENABLED) {
							writeBytes2Logfile("requestParams2WriteFromQueue->add param totallen:" + (iQueuePartitionPayloadLen + iParamPayloadLen), null);
						}
						iQueuePartitionPayloadLen += iParamPayloadLen;
					}else{
						//set flag and stop adding request
						delayString=1;
						break;	
					}
				}
				nIdxParams++;
			}
			if(iQueuePartitionPayloadLen>0 && listQueuePartition.size()>0){
				byte[] data = (bisLargeLine)?buildLargeParamWriteRequestCha(nBleCtx,listQueuePartition,iQueuePartitionPayloadLen, delayString, is1stParamIdx):
					buildParamWriteRequestCha(nBleCtx,listQueuePartition,iQueuePartitionPayloadLen, delayString, is1stParamIdx);
				
				if (IS_BLE_LOGFILE_ENABLED) {
					writeBytes2Logfile("requestParams2Write", data);
				}
				result = mDevConnection.requestWriteBtCha(SIGNALS_SERVICE_GWPRO, OBU_DATA_REQUEST, data);
			}else{
				Trace.d("BtDevConnService","requestParams2WriteFromQueue -> unexpected empty msg numParams:"+listQueuePartition.size()+" total len:"+iQueuePartitionPayloadLen);
				if (IS_BLE_LOGFILE_ENABLED) {
					writeBytes2Logfile("requestParams2WriteFromQueue -> unexpected empty msg numParams:" + listQueuePartition.size() + " total len:" + iQueuePartitionPayloadLen, null);
				}
				result = false;
			}
		}else{
			result = false;
		}
		return result;
	}

	private byte[] buildParamReadRequestCha(byte nBleCtx,byte appCodeDbCode, ArrayList<BtParam> paramList){
		// Fixed 5-byte read request starting with the ctx, followed by the target app and db byte
		// codes.
		byte[] data = new byte[5];
		data[0] = nBleCtx;
		data[1] = 2;
		data[2] = getTargetAppByteCode(mReadParamsTargetApp);
		data[3] = appCodeDbCode;
		data[4] = (byte)0xff; 
		return data;
	}

	/**
	 * Counts first, then fills, so the array holds exactly the valid entries. Null entries and
	 * those with group or signal id 0 are dropped. Null or empty input gives null, and all-invalid
	 * input gives an empty array.
	 */
	private BtSignal[] buildSignals2ReadQueue(BtSignalIds[] sigIds){
		BtSignal[] result = null;
		if(sigIds!=null && sigIds.length>0){
			int iRequestSize = 0;
			for (int i = 0; i < sigIds.length; i++) {
				BtSignalIds btSignalIds = sigIds[i];
				if(	   btSignalIds != null
					&& btSignalIds.groupId != 0
					&& sigIds[i].signalId != 0) {
					iRequestSize++;
				}
			}
			result = new BtSignal[iRequestSize];
			iRequestSize = 0;
			for (int i = 0; i < sigIds.length; i++) {
				BtSignalIds btSignalIds = sigIds[i];
				if(	   btSignalIds != null
					&& btSignalIds.groupId != 0
					&& sigIds[i].signalId != 0){
					result[iRequestSize] = new BtSignal(sigIds[i]);
					iRequestSize++;
				}
			}
		}
		return result;
	}

	/**
	 * Same two-pass shape, keeping getCopy() of each signal with a non-empty name. Null or empty
	 * input gives null.
	 */
	private BtSignal[] buildSignals2ReadQueue(BtSignal[] sigsIni) {
		BtSignal[] result = null;
		if(sigsIni!=null && sigsIni.length>0){
			int iRequestSize = 0;
			for (int i = 0; i < sigsIni.length; i++) {
				BtSignal btSignal = sigsIni[i];
				if(	   btSignal != null
					&& !StringUtils.isEmpty(btSignal.getName())) {
					iRequestSize++;
				}
			}
			result = new BtSignal[iRequestSize];
			iRequestSize = 0;
			for (int i = 0; i < sigsIni.length; i++) {
				BtSignal btSignal = sigsIni[i];
				if(	   btSignal != null
					&& !StringUtils.isEmpty(btSignal.getName())){
					result[iRequestSize] = sigsIni[i].getCopy();
					iRequestSize++;
				}
			}
		}
		return result;
	}
	
	private void runSignals2Read() throws Exception {
		try {
			mObuDataFunctionInUse = 1;
			if (IS_BLE_LOGFILE_ENABLED) {
				writeBytes2Logfile("runSignals2Read",null);
			}
			int signalsCycleTimeOut = 45000;
			long signalsCycleStartTime = new Date().getTime(); 
			Trace.d("BtDevConnService", "runSignals2Read =RSC= new start time:"+(new Date().getTime()-signalsCycleStartTime));
			// The whole read is bounded by 45 s since the start, checked only before each new ctx.
			while (mIsActive.get() && stillMoreSignals2Read(mSignals2Read) && (new Date().getTime()-signalsCycleStartTime)<=signalsCycleTimeOut){

				// Contexts run 1, 2, … 127, then wrap through the negative byte range. After -1
				// the next one is 1 again, so 0, which marks a queue entry as unassigned, is never
				// used as a request ctx.
				int iCtx2Use = (mObuDataBleCtx != -1) ? mObuDataBleCtx + 1 : 1;
				mObuDataBleCtx = (byte)iCtx2Use;
				mNewErrorCode = (byte) 0;
				Trace.d("BtDevConnService", "stillMoreSignals2Read =RSC= appctx: " + mReadSignalsCtx + " newBleCtx:" + mObuDataBleCtx+" time:"+(new Date().getTime()-signalsCycleStartTime));
				if(requestSignals2Read(mSignals2Read, mObuDataBleCtx)){
					Trace.d("BtDevConnService", "stillMoreSignals2Read -> requested");
					mObuDataResponsePageExpected = 0;
					long firstResponseTimeOutMs = 10000;
					// wait until the current BLE ctx is confirmed or an error is reported
					while (mIsActive.get() && firstResponseTimeOutMs > 0 && mConfirmedObuDataBleCtx != mObuDataBleCtx && mNewErrorCode == 0){
						if (mObuData2Read_needReadRequest) {
							mNeedAdditionalResponsePage = false;
							mObuData2Read_needReadRequest = false;
							if (readSignals2ReadResponseFromDevice()) {
								Trace.d("BtDevConnService", "readSignals2ReadResponseFromDevice -> requested");
							}else{
								Trace.d("BtDevConnService", "readSignals2ReadResponseFromDevice -> failed 2 request");
								if (IS_BLE_LOGFILE_ENABLED) {
									writeBytes2Logfile("readSignals2ReadResponseFromDevice" + "->failed",null);
								}
								// The response read could not be requested. The flag is set again
								// and the read is retried after 3 s.
								mObuData2Read_needReadRequest = true;
								Thread.sleep(3000);
							}
						} else if (mNeedAdditionalResponsePage ) {
							// The expected page number is truncated to its low byte.
							if (requestAdditionalPage(mObuDataBleCtx,  (byte)(mObuDataResponsePageExpected & 0xff))) {
								Trace.d("BtDevConnService", "runSignals2Read - requestAdditionalPage -> requested");
							} else {
								Trace.d("BtDevConnService", "runSignals2Read - requestAdditionalPage -> failed 2 request");
								mNeedAdditionalResponsePage = true;
								Thread.sleep(3000);
							}
						}
						Thread.sleep(50);
						firstResponseTimeOutMs-=50;
					}
					// Error -2 sends no callback and leaves the signals on this ctx. After 3 s the
					// loop goes on with a new ctx.
					if (mNewErrorCode==-2){
						Trace.d("BtDevConnService", "=RSC= read signals cycle failed mNewErrorCode:" + mNewErrorCode);
						Thread.sleep(3000);
					} else if (mNewErrorCode==3){
						// When a PIN retry is possible, return without a callback and with
						// mReadSignalsRequest still set.
						if (canAutoRetryPin()){
							return;	
						}
						Trace.d("BtDevConnService", "runSignals2Read cycle failed PIN missing->abort");
						mIsPinRequired = true;
						mReadSignalsRequest = false;
						
						mBDevConnCallbacks.onSignalsRead(mReadSignalsCtx, getResultStateFromBleErrorCode(mNewErrorCode), null);
						return;
					}else if (mNewErrorCode!=0){
						Trace.d("BtDevConnService", "=RSC= read signals cycle failed mNewErrorCode:" + mNewErrorCode);
						// Signals of the failed ctx go back to 0 so a later read requests them
						// again.
						resetFailedContext(mSignals2Read,mObuDataBleCtx);
						mReadSignalsRequest = false;
						mBDevConnCallbacks.onSignalsRead(mReadSignalsCtx, getResultStateFromBleErrorCode(mNewErrorCode), null);
						Thread.sleep(3000);
						return;
					} else if (mConfirmedObuDataBleCtx != mObuDataBleCtx) {
						Trace.d("BtDevConnService", "=RSC= read signals cycle failed due to timeout/ctx issue:" + mConfirmedObuDataBleCtx);
						resetFailedContext(mSignals2Read,mObuDataBleCtx);
						iCntTimeout++;
						if (IS_BLE_LOGFILE_ENABLED) {
							writeBytes2Logfile("read signals cycle failed due to timeout/ctx issue",null);
						}
						mReadSignalsRequest = false;
						mBDevConnCallbacks.onSignalsRead(mReadSignalsCtx, IBtDevConnCallbacks.ble_result_code.TIMEOUT, null);
						return;
					}
				}else {
					if (IS_BLE_LOGFILE_ENABLED) {
						writeBytes2Logfile("requestSignals2Read->failed", null);
					}
					Trace.d("BtDevConnService", "stillMoreSignals2Read -> =RSC= failed 2 request");
					// The write could not be requested, so the signals of this ctx are freed and
					// the next pass retries with a new ctx after 3 s.
					resetFailedContext(mSignals2Read, mObuDataBleCtx);
					Thread.sleep(3000);
					continue;
				}
				Trace.d("BtDevConnService", "finished request cycle for ctx:" + mObuDataBleCtx+" time:"+(new Date().getTime()-signalsCycleStartTime));
			}
			// A result is reported only while still active. On deactivation the state machine is
			// reset with no callback.
			if(mIsActive.get()) {
				if (!stillMoreSignals2Read(mSignals2Read)){
					//update callback on full request successfully invoked
					Trace.d("BtDevConnService", "=RSC= finished full request -> update callback ctx:" + mReadSignalsCtx+" time:"+(new Date().getTime()-signalsCycleStartTime));
					iCntResultOk++;
					if (IS_BLE_LOGFILE_ENABLED) {
						writeBytes2Logfile("onSignalsRead->ble_result_code.OK",null);
					}
					mReadSignalsRequest = false;
					mBDevConnCallbacks.onSignalsRead(mReadSignalsCtx, IBtDevConnCallbacks.ble_result_code.OK, mSignals2Read);
				}else{
					//cycle time out reached while signals are still pending
					Trace.d("BtDevConnService", "=RSC= read signals failed due to timeout/ctx issue:" + mConfirmedObuDataBleCtx);
					iCntTimeout++;
					mReadSignalsRequest = false;
					mBDevConnCallbacks.onSignalsRead(mReadSignalsCtx, IBtDevConnCallbacks.ble_result_code.TIMEOUT, null);
				}
				// Cleared only on this path. The early returns above leave it at 1.
				mObuDataFunctionInUse = 0;
			}else {
				resetObuDataStateMachine();
			}
		}catch (Exception ex){
			Trace.e("BtDevConnService","runSignals2Read Exception:",ex);
			if (IS_BLE_LOGFILE_ENABLED) {
				writeBytes2Logfile("runSignals2Read Exception: "+ex.getMessage(),null);
			}
			resetObuDataStateMachine();
		}
	}

	/**
	 * True while any signal still has ctx 0. A null array gives false. Entries must be non-null,
	 * as the queue builders produce them.
	 */
	private boolean stillMoreSignals2Read(BtSignal[] signals) {
		boolean result = false;
		if (signals !=null) {
			for (BtSignal signal : signals) {
				if (signal.getBleReqCtx() == 0) {
					result = true;
					break;
				}
			}
		}
		return result;
	}
	
	private void resetFailedContext(BtSignal[] resetSignals,byte ctx2Use){
		if (resetSignals != null){
			for (BtSignal signal:resetSignals) {
				if (signal.getBleReqCtx()==ctx2Use){
					signal.setBleReqCtx((byte)0);
				}
			}
		}
	}

	private boolean readSignals2ReadResponseFromDevice(){
		if (IS_BLE_LOGFILE_ENABLED) {
			writeBytes2Logfile("readSignals2ReadResponseFromDevice",null);
		}
		return mDevConnection.requestReadBtCha(SIGNALS_SERVICE_GWPRO,OBU_DATA_RESPONSE);
	}

}
