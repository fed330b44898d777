/*
 * Runs a worker thread that exchanges requests and responses with a Bluetooth LE device over GATT
 * characteristics, serving one of two feature sets. The legacy set covers IMEI read, PIN write and
 * change, service activation, temperature log download and a queue of single signals. The full set
 * covers PIN set, routine run, parameter write and read, signal read and firmware update. Public
 * request methods record a pending request in fields; run() serves one per pass by writing a
 * request characteristic and then polling flags that the BtClient callbacks set from the BLE
 * layer's threads. A one-byte context ties each response to its request, and a response handler
 * ends the worker's wait by copying that context into mConfirmedObuDataBleCtx or by setting an
 * error code.
 */
package com.zendazo.lib_devmgr.btdevconn;

import android.content.Context;
import com.torlerel.rt.core.util.ActivationCodeUtil;
import com.torlerel.rt.core.util.StringUtils;
import com.zendazo.interfaces.IBtDevConn;
import com.zendazo.interfaces.IBtDevConnCallbacks;
import com.zendazo.interfaces.IBtDevObuUpdateCallbacks;
import com.zendazo.interfaces.IBtSignalStore;
import com.zendazo.interfaces.IBtTempLogStore;
import com.zendazo.interfaces.IDevBtConnection;
import com.zendazo.lib_activation.ActivationApiFactory;
import com.zendazo.lib_activation.ActivationClientImpl;
import com.zendazo.lib_devmgr.util.Crc16_ccitt_false;

import eu.ralvara.common.model.BleFeatureSet;
import eu.ralvara.common.model.FleetDev;
import eu.ralvara.common.model.ObuUpdate;
import eu.ralvara.common.model.connect.BleAuth;
import eu.ralvara.common.model.connect.BtParam;
import eu.ralvara.common.model.connect.BtSignal;
import eu.ralvara.common.model.connect.BtSignalIds;
import eu.ralvara.common.model.connect.TempLogBLE;

import java.io.File;
import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import com.torlerel.rt.core.Trace;
import com.zendazo.lib_activation.ActivationResult;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import com.torlerel.rt.core.fvdata.FvDataArray;
import com.torlerel.rt.core.fvdata.FvDataFloat;
import com.torlerel.rt.core.fvdata.FvDataList;
import com.torlerel.rt.core.fvdata.FvDataLong;
import com.torlerel.rt.core.fvdata.FvDataString;
import com.torlerel.rt.core.fvdata.FvHelper;
import com.torlerel.rt.core.fvdata.IFvData;
import com.solmetor.app.android.core.util.FvDataXmlStreamer;
import eu.ralvara.common.model.DevConnType;
import eu.ralvara.common.model.OBU;
import java.io.StringReader;
import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.util.Log;
import androidx.core.content.ContextCompat;
import com.solmetor.app.android.core.helper.FileAccessHelper;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Extends Thread, so start() runs the run() loop, and the same object is the BLE client whose
 * callbacks deliver write results, read results and notifications. The fields below are shared
 * between the worker and those callbacks. The callbacks and most public methods lock on this,
 * while each pass of the worker's loop holds the monitor of mSignals2ReadQueue instead, so a long
 * wait in the worker does not block a callback.
 */
public class BtDevConnService
    extends Thread
    implements BtClient, ActivationControl.ActivationResultHandler, IBtDevConn{

  private static final String TAG = "BtDevConnService";
  /**
   * Upper bound in bytes for a signal request packet, header included. requestSignals2Read stops
   * adding names before the packet reaches it, and buildSignalRequestCha returns null for a longer
   * length.
   */
  static final int MAX_LEN_SIGNALS_REQUEST = 390;
  /**
   * Parameter write packets are held to the same 390-byte bound: requestParams2WriteFromQueue
   * compares its running payload estimate with it.
   */
  static final int MAX_LEN_PARAM_DATA_2_WRITE = MAX_LEN_SIGNALS_REQUEST;
  /**
   * Longest routine text buildRoutineRequestCha accepts; any longer text yields a null packet.
   */
  static final int MAX_LEN_ROUTINE_2_RUN = 170;
  private static final long SLEEP_MS_DELAY_AFER_ERROR_WRITEPARAMS = 3000;
  private static final long SLEEP_MS_DELAY_AFER_ERROR_READPARAMS = 3000;
  private static final long SLEEP_MS_DELAY_AFER_ERROR_SIGNAL = 3000;
  private static final long SLEEP_MS_DELAY_AFER_ERROR_TEMPLOG = 10000;
  /**
   * Most signal ids packed into one id-based request. At two bytes per id after a five-byte
   * header, a full request is 5 + 25 * 2 = 55 bytes.
   */
  private static final int LIMIT_SIGNALS_PER_REQUEST = 25;
  /**
   * A parameter whose value is longer than this is sent as a large parameter, one page per packet,
   * through buildLargeParamWriteRequestCha; shorter ones are packed several to a packet.
   */
  private static final int MAX_LIMIT_SMALL_PARAM_VALUE_LENGTH = 350;
  /**
   * Value bytes per page of a large parameter. A 700-char value is sent as pages 0, 1 and 2 from
   * offsets 0, 300 and 600, and the last page index is (700 - 1) / 300 = 2.
   */
  private static final int LARGE_PARAM_PAGE_DATA_SIZE = 300;
  /**
   * Layout of the eight-byte response header read by OnObuDataResponseBtDev_DataRead: context at
   * 0, little-endian page number at 1 and page count at 3, error code at 5, little-endian CRC16 of
   * the payload at 6. The payload starts at byte 8.
   */
  private static final int BLE_HEADER_LEN = 8;
  private static final int BLE_HEADER_IDX_PAGENUM = 1;
  private static final int BLE_HEADER_IDX_PAGEMAX = 3;
  private static final int BLE_HEADER_IDX_ERROR = 5;
  private static final int BLE_HEADER_IDX_CRC = 6;
  /**
   * A page number or page count of 0xFFFF in a response header is handled as a data format error.
   */
  private static final int U16_ERROR_CODE_PAGES = 65535;

  /**
   * GATT service and characteristic ids. Request characteristics are written and response
   * characteristics are read, except TEMPLOG_RESPONSE_CHA_GWPRO, which delivers notifications.
   * OBU_DATA_REQUEST and OBU_DATA_RESPONSE carry every request of the full feature set, all
   * addressed under SIGNALS_SERVICE_GWPRO.
   */
  public static final UUID SIGNALS_SERVICE_GWPRO = UUID.fromString("57ad0300-c52d-4719-9149-52a15daa5cab");
  public static final UUID SIGNALS_REQUEST_CHA_GWPRO = UUID.fromString("57ad0301-c52d-4719-9149-52a15daa5cab");
  public static final UUID SIGNALS_RESPONSE_CHA_GWPRO = UUID.fromString("57ad0302-c52d-4719-9149-52a15daa5cab");
  public static final UUID READ_IMEI_CHA_GWPRO = UUID.fromString("57ad0303-c52d-4719-9149-52a15daa5cab");
  public static final UUID OBU_DATA_REQUEST = UUID.fromString("57ad0304-c52d-4719-9149-52a15daa5cab");
  public static final UUID OBU_DATA_RESPONSE = UUID.fromString("57ad0305-c52d-4719-9149-52a15daa5cab");
  public static final UUID TEMPLOG_SERVICE_GWPRO = UUID.fromString("57ad0500-c52d-4719-9149-52a15daa5cab");
  public static final UUID TEMPLOG_REQEST_CHA_GWPRO = UUID.fromString("57ad0501-c52d-4719-9149-52a15daa5cab");
  public static final UUID TEMPLOG_RESPONSE_CHA_GWPRO = UUID.fromString("57ad0502-c52d-4719-9149-52a15daa5cab");
  public static final UUID PIN_SERVICE_GWPRO = UUID.fromString("57ad0600-c52d-4719-9149-52a15daa5cab");
  public static final UUID PIN_WRITE_CHA_GWPRO = UUID.fromString("57ad0601-c52d-4719-9149-52a15daa5cab");
  public static final UUID PIN_CHANGE_REQUEST_CHA_GWPRO = UUID.fromString("57ad0602-c52d-4719-9149-52a15daa5cab");
  public static final UUID PIN_CHANGE_RESPONSE_CHA_GWPRO = UUID.fromString("57ad0603-c52d-4719-9149-52a15daa5cab");
  public static final UUID ACTIVATION_SERVICE_GWPRO = UUID.fromString("57ad0700-c52d-4719-9149-52a15daa5cab");
  public static final UUID ACTIVATION_REQUEST_CHA_GWPRO = UUID.fromString("57ad0701-c52d-4719-9149-52a15daa5cab");
  public static final UUID ACTIVATION_RESPONSE_CHA_GWPRO = UUID.fromString("57ad0702-c52d-4719-9149-52a15daa5cab");

  /**
   * Function codes for byte 1 of a full-set request. The packet builders write the same values as
   * literals: 1 signals by id, 6 signals by name, 2 params read, 3 params write, 7 large param
   * page, 4 routine, 5 set PIN, 0x0F page request and 0xFF update. mObuDataFunctionInUse holds
   * these codes too, with 0xFF stored as -1.
   */
  private static final byte BYTE_FUNCTION_NONE = 0;
  private static final byte BYTE_FUNCTION_SIGNALS_READ = 1;
  private static final byte BYTE_FUNCTION_PARAMS_READ = 2;
  private static final byte BYTE_FUNCTION_PARAMS_WRITE = 3;
  private static final byte BYTE_FUNCTION_ROUTINE_RUN = 4;
  private static final byte BYTE_FUNCTION_SET_PIN = 5;
  private static final byte BYTE_FUNCTION_SIGNALS_BYNAME_READ = 6;
  private static final byte BYTE_FUNCTION_PARAMS_WRITE_LARGE = 7;
  private static final byte BYTE_FUNCTION_PAGE_REQUEST = (byte) 0x0F;
  private static final byte BYTE_FUNCTION_OBU_UPDATE= (byte) 0xFF;

  /**
   * Byte 2 of an update request: 0 start, 1 info, 2 data. OnObuDataResponseBtDev_ObuUpdate expects
   * the matching success byte 0, 1 or 2 at byte 10 of the answer for each phase.
   */
  private static final byte BYTE_FUNCTION2_OBU_UPDATE_START_STOP = (byte) 0;
  private static final byte BYTE_FUNCTION2_OBU_UPDATE_INFO = (byte) 1;
  private static final byte BYTE_FUNCTION2_OBU_UPDATE_DATA = (byte) 2;

  /**
   * Error codes as they appear in mNewErrorCode. Non-negative values come from a response header,
   * while -1, -2 and -3 are set locally for a bad result or malformed data, a failed
   * characteristic write and a failed read. getResultStateFromBleErrorCode turns them into
   * callback result codes.
   */
  private static final byte NEW_ERROR_OK = (byte) 0;
  private static final byte NEW_ERROR_WRITE_FAILURE = (byte) -2;
  private static final byte NEW_ERROR_READ_FAILURE = (byte) -3;
  private static final byte NEW_ERROR_SERVICE_NOT_ENABLED = (byte) 2;
  private static final byte NEW_ERROR_PIN_MISSING = (byte) 3;
  private static final byte NEW_ERROR_PIN_WRONG = (byte) 4;
  private static final byte NEW_ERROR_SECURITY = (byte) 5;
  private static final byte NEW_ERROR_LIMIT_OUTOFRANGE = (byte) 6;
  private static final byte NEW_ERROR_IGN_CHANGE_REQ = (byte) 7;
  private static final byte NEW_ERROR_PIN_RATE_LIMIT = (byte) 8;
  private static final byte NEW_ERROR_DATA_PROBLEM = (byte) -1;

  /**
   * Database selector for byte 3 of parameter requests; getDbByteCodeFromDB2USE yields the same
   * values from the DB2USE enum.
   */
  private static final byte BYTE_DATABASE_NONE = (byte) 0;
  private static final byte BYTE_DATABASE_CPARAMS = (byte) 1;
  private static final byte BYTE_DATABASE_CPROCS = (byte) 2;
  private static final byte BYTE_DATABASE_CINSTALL = (byte) 3;
  private static final byte BYTE_DATABASE_CGEOFENCE = (byte) 4;
  private static final byte BYTE_DATABASE_CPROVPREM = (byte) 5;
  private static final byte BYTE_DATABASE_CPROVCONN = (byte) 6;

  /**
   * App selector for byte 2 of full-set requests; getTargetAppByteCode returns 2 for TEMPREC and 1
   * for anything else.
   */
  private static final byte BYTE_APPLICATION_FLEET = (byte) 0x01;
  private static final byte BYTE_APPLICATION_TEMPREC = (byte) 0x02;

  /**
   * Byte 5 of a parameter write. requestParams2WriteFromQueue starts from mbDelaySendConfig and
   * forces 1 whenever the queue has to be split over several packets, so only a packet with
   * nothing left after it can carry 0.
   */
  private static final byte BYTE_DELAY_SEND_CONFIG_SENDNOW = (byte) 0x00;
  private static final byte BYTE_DELAY_SEND_CONFIG_WAIT4MORE = (byte) 0x01;

  /**
   * Temperature log download state. mTempLogRequestParams is the pending request; the notification
   * fields collect a response that arrives in several notifications, until mTempLogNotifDataLen
   * reaches mTempLogNotifDataLenExpected or an error stops it.
   */
  private TempLogBLE.RequestParams mTempLogRequestParams=null;
  private boolean mBleNotificationsReady4TempLog=false;
  private boolean mTempLogNotificationStarted=false;
  private boolean mTempLogNotificationReceived=false;
  private int mTempLogNumNotifications=0;
  private Integer mTempLogNotifDataLen=null;
  private Integer mTempLogNotifDataLenExpected=null;
  private byte[] mTempLogNotifData=null;
  private boolean mTempLogReqError=false;
  /**
   * Legacy signal in flight; while it is null OnSignalResponseBtDev ignores every response and
   * OnSignalRequestBtDev ignores write results.
   */
  private BtSignalIds mCurSignal2Read=null;
  /**
   * Legacy request context, cycled through 1..255 and shared by signal and temperature log
   * requests; responses are matched on its low byte at index 0.
   */
  private int mSignalRequestContext=0;
  /**
   * Raised by callbacks to make runSignalRequest read the signal response characteristic, again
   * after a wrong context or wrong ids.
   */
  private boolean mReadRequest=false;
  /**
   * Pending legacy signal ids without duplicates. The worker takes from index 0 and puts an
   * unanswered signal back at index 0. Its monitor is also the lock the run loop holds for each
   * whole pass.
   */
  private ArrayList<BtSignalIds> mSignals2ReadQueue=new ArrayList<BtSignalIds>();
  /**
   * mIsActive gates the inner run loop and every wait loop in the worker; mShutdownRequested ends
   * the thread after the current pass.
   */
  private AtomicBoolean mIsActive=new AtomicBoolean(false);
  private AtomicBoolean mShutdownRequested=new AtomicBoolean(false);
  /**
   * mErrorCode is the code published through getBtErrorCode and updateErrorCode. mNewErrorCode is
   * the outcome of the request in flight: reset to 0 before each request and polled by the wait
   * loops, where any nonzero value ends the wait.
   */
  private byte mErrorCode=NEW_ERROR_OK;
  private byte mNewErrorCode=NEW_ERROR_OK;
  /**
   * Legacy PIN still to be written. When the write succeeds it moves to mLastPinWritten, from
   * where a later PIN missing reply queues it again.
   */
  private String mSetPinRequest;
  private String mLastPinWritten;
  /**
   * Authentication, PIN and activation state of the connected device. It is rebuilt by initBleAuth
   * when a new IMEI is read and replaced by clearData; mLastBleAuth keeps the old state so the PIN
   * can be restored when the same IMEI comes back.
   */
  private BleAuth mBleAuth=new BleAuth(null,null,null,null);
  private BleAuth mLastBleAuth;
  /**
   * Context for PIN change and activation requests, cycled through 1..255; their responses are
   * matched on its low byte.
   */
  private int mAuthRequestContext;
  /**
   * Raised by readImeiFromDevice before the read; OnImeiResponseBtDev parses only while it is set
   * and clears it, which ends the wait.
   */
  private boolean mReadImeiRequested=false;

  /**
   * Raised by the write callbacks once a PIN change or activation request was written; the waiting
   * worker then reads the matching response characteristic once.
   */
  private boolean mReadPinChangeResponse=false;
  private boolean mReadActivationResponse=false;
  /**
   * Null when the constructor got no activation environment; every use below checks for that.
   */
  private ActivationControl mActivationControl;
  private Context mContext=null;
  /**
   * Chooses which request set run() serves; any value other than the two handled there, null
   * included, serves nothing.
   */
  private BleFeatureSet.BleFeatureSetId mSelectedFeatureSetId=null;
  private IBtDevConnCallbacks mBDevConnCallbacks=null;

  /**
   * Context byte of the full-set request in flight. Each new request moves it on by one, and from
   * -1 (0xFF) it jumps to 1, so after the initial 0 it never returns to 0: 126, 127, -128 ... -2,
   * -1, 1. Context 0 marks params and signals not yet sent, and most response handlers ignore
   * input while it is 0.
   */
  private byte mObuDataBleCtx =0;
  /**
   * Paging state of a multi-page read: next page expected (-1 while no response is being
   * collected), page count from page 0, the raw buffer sized from the total length in page 0, and
   * the fill position in it.
   */
  private int mObuDataResponsePageExpected =-1;
  private int mObuDataResponsePageMax =0;
  private int mObuDataRawDataOffset =0;
  private byte[] mObuData2ReadRawData =null;
  /**
   * Set to mObuDataBleCtx by a response handler once the request with that context is answered;
   * every full-set wait loop ends when the two are equal.
   */
  private byte mConfirmedObuDataBleCtx =0;
  /**
   * Function code of the request in flight. It decides which need-read flag OnObuDataRequestBtDev
   * raises and which handler OnObuDataResponseBtDev calls; -1 marks a firmware update.
   */
  private byte mObuDataFunctionInUse=0;
  /**
   * Raised when a page was stored and the next one has to be asked for with a page request.
   */
  private boolean mNeedAdditionalResponsePage =false;

  /**
   * Raised after a read request was written, asking runSignals2Read or runParams2Read to read the
   * response characteristic.
   */
  private boolean mObuData2Read_needReadRequest=false;


  /**
   * Full-set PIN state. mSetPinRequestDC marks a pending setPin; mIsPinRequired true makes run()
   * hold back data requests; mLastPinAccepted lets canAutoRetryPin resend a PIN after a PIN
   * missing reply; mPinRateLimitTimeout is passed to onSetPin after a rate limit reply.
   */
  private boolean mSetPinRequestDC=false;
  private Boolean mIsPinRequired=null;
  private String mPin2Set=null;
  private String mLastPinAccepted=null;
  private Long mPinRateLimitTimeout=null;
  private String mSetPinCtx =null;
  private boolean mSetPin_needReadRequest=false;

  /**
   * Pending routine run with its caller context, target app and text. The needReadRequest flags in
   * this and the following groups are raised by OnObuDataRequestBtDev after a successful write.
   */
  private boolean mRunRoutineRequest=false;
  private String mRunRoutineCtx=null;
  private APP2USE mRunRoutineTargetApp=null;
  private String mRoutine2Run=null;
  private boolean mRoutine2Run_needReadRequest=false;

  /**
   * Pending parameter write. The params in mParams2Write record progress: request context 0 means
   * not yet packed, a non-null offset means a large param still has pages to send.
   * mbDelaySendConfig comes from the isUserData argument of writeParams.
   */
  private boolean mWriteParamsRequest=false;
  private String mWriteParamsCtx=null;
  private boolean mbDelaySendConfig=false;
  private DB2USE mWriteParamsTargetDb=null;

  private APP2USE mWriteParamsTargetApp=null;
  private BtParam[] mParams2Write=null;
  private boolean mParams2Write_needReadRequest=false;

  /**
   * Pending parameter read; mParams2Read is replaced with the parsed parameters when a complete
   * response has been parsed.
   */
  private boolean mReadParamsRequest=false;
  private String mReadParamsCtx=null;
  private DB2USE mReadParamsTargetDb=null;
  private APP2USE mReadParamsTargetApp=null;
  private BtParam[] mParams2Read=null;

  /**
   * Pending signal read. Each BtSignal's request context names the request that carries it, 0
   * meaning not yet requested; mReadSignalsByName chooses the name-based request format.
   */
  private boolean mReadSignalsRequest=false;
  private String mReadSignalsCtx=null;
  private APP2USE mReadSignalsTargetApp=null;
  private BtSignal[] mSignals2Read=null;
  private boolean mReadSignalsByName=false;

  /**
   * Statistics counters, public and unsynchronized, formatted by getErrorString.
   */
  public int iCntConnected=0;
  public int iCntResultOk=0;
  public int iCntRead=0;
  public int iCntWrite=0;
  public int iCnt133=0;
  public int iCntWrongCtxError=0;
  public int iCntWrongPageError=0;
  public int iCntDataFormatError=0;
  public int iCntTimeout=0;

  /**
   * Debug log file, created only when IS_BLE_LOGFILE_ENABLED was true at construction and storage
   * and permission allowed it; writeBytes2Logfile writes nothing while it is null.
   */
  private File mBleLogfile=null;
  private static final String LOGFILE_PREFIX="BleLog_";


  /**
   * Firmware update state. updateObuFirmware stores the update and sets mObuUpdateRunning;
   * runObuUpdate walks the start, info and data phases tracked by mObuUpdateStarted and
   * mObuUpdateInfoSend, and each confirmed packet adds mObuUpdateDataInLastRequest to
   * mObuUpdateDataTransmitted. The time fields sum write and read durations for the log.
   */
  private boolean mObuUpdateRunning =false;
  private String mObuUpdateCtx=null;
  private ObuUpdate mObuUpdate = null;
  private IBtDevObuUpdateCallbacks mObuUpdateCallbacks=null;
  private boolean mObuUpdateStarted =false;
  private boolean mObuUpdateInfoSend =false;
  private boolean mUpdate_needReadRequest =false;
  private int mObuUpdateWritePacketCounter =0;
  private int mObuUpdateDataTransmitted=0;
  private int mObuUpdateDataInLastRequest=0;
  private long mObuUpdateTotalWriteTime=0;
  private long mObuUpdateLastWriteStart=0;
  private long mObuUpdateTotalReadTime=0;
  private long mObuUpdateLastReadStart=0;


  /**
   * Static debug switches shared by all instances; the constructor reads IS_BLE_LOGFILE_ENABLED
   * once to decide on the log file.
   */
  public static boolean ENABLE_BLE_DEBUG_SETTINGS= false;
  public static boolean IS_BLE_LOGFILE_ENABLED = false;
  public static boolean IS_BLE_DEBUG_STATS_ENABLED = false;
  /**
   * Largest update info text and data slice per packet. A data packet is seven header bytes plus
   * at most 388 data bytes, 395 bytes in all.
   */
  private static int MAX_LEN_UPDATE_INFO = 388;
  private static int MAX_LEN_UPDATE_DATA =388;
  /**
   * BLE_DELAY_UPDATE_HANDSHAKE_MS is the poll step of the update wait loops; a 10 s wait at 50 ms
   * allows 200 steps.
   */
  public static int  BLE_DELAY_UPDATE_HANDSHAKE_MS=50;
  public static int  BLE_DELAY_UPDATE_BEFORE_READ_MS=0;
  public static int  BLE_DELAY_UPDATE_BEFORE_WRITE_MS=0;

  /**
   * Transport for characteristic reads and writes. Results come back later through the BtClient
   * methods, and a false return from requestWriteBtCha or requestReadBtCha is handled as a failed
   * attempt, mostly retried after 3 s. The signal store may be null.
   */
  private IDevBtConnection mDevConnection;
  private IBtTempLogStore mTempLogStore;
  private IBtSignalStore mSignalStore;

  /**
   * Names the thread and wires transport and stores; the thread still has to be started and
   * activated. An activation client is built only for a non-null environment. The context is kept
   * only when logging is on, because createLogfile needs it for the permission check.
   */
  public BtDevConnService(IDevBtConnection dev, IBtSignalStore signalStore, IBtTempLogStore tempLogStore, ActivationApiFactory.ActivationEnvironment actEnvironment, Context ctx){
    super("BtReadSignalsQueue");
    mTempLogStore=tempLogStore;
    mSignalStore =signalStore;
    mDevConnection=dev;
    mActivationControl = (actEnvironment!=null)?new ActivationControl(new ActivationClientImpl(ActivationApiFactory.createActivationApi(actEnvironment)), this):null;
    if(IS_BLE_LOGFILE_ENABLED){
      mContext=ctx;
      createLogfile();
    }
  }

  /**
   * Lets the worker's inner loop run; it neither starts the thread nor resets any request state.
   */
  @Override
  public void activate() {
    mIsActive.set(true);
  }

  @Override
  public boolean isActive() {
    return mIsActive.get();
  }

  /**
   * Stops the inner loop and the wait loops at their next check, drops the legacy signal in flight
   * without requeueing it, and clears the full-set progress through resetObuDataStateMachine. The
   * legacy write callbacks call this after a failed write.
   */
  @Override
  public synchronized void deactivate() {
    mIsActive.set(false);
    mCurSignal2Read=null;
    resetObuDataStateMachine();
  }

  /**
   * Ends run() once its current pass finishes; unlike deactivate it resets no request state.
   */
  @Override
  public synchronized void shutdown(){
    mShutdownRequested.set(true);
    mIsActive.set(false);
  }

  @Override
  public synchronized byte getBtErrorCode(){
    return mErrorCode;
  }


  /**
   * Queues a legacy PIN write; the worker sends mSetPinRequest once no IMEI read or PIN change is
   * pending. It is kept in BleAuth too, so clearData can carry it over to a reconnect of the same
   * device.
   */
  @Override
  public synchronized void enterBleDataPin(String pin){
    mSetPinRequest=pin;
    mBleAuth.setPin2Set(mSetPinRequest);

  }
  /**
   * Forgets every remembered PIN, so neither the legacy rewrite on PIN missing nor canAutoRetryPin
   * can reuse one.
   */
  @Override
  public synchronized void clearBleDataPin(){
    mLastPinWritten=null;
    mSetPinRequest=null;
    mLastPinAccepted=null;
    mBleAuth.setPin2Set(null);

  }

  /**
   * Starts fresh auth state for a newly read IMEI. mBleAuth is replaced before enterBleDataPin
   * runs, so a PIN entered for this IMEI before the last clearData lands in the new state.
   * mLastBleAuth is dropped either way, so it restores at most once.
   */
  private synchronized void initBleAuth(String mImei){
    mBleAuth=new BleAuth(mImei,null,null,null);
    // restore the pin entered for the same device before
    if((mLastBleAuth!=null) &&(mLastBleAuth.hasImei())&&(mLastBleAuth.getImei().equals(mImei))){
      if(mLastBleAuth.hasPin2Set()){
        enterBleDataPin(mLastBleAuth.getPin2Set());
      }
    }
    // Cleared even when the IMEI differs, so a later reconnect of the first device will not
    // restore its PIN.
    mLastBleAuth=null;
  }

  /**
   * Stores the QR code only; no check is started.
   */
  public void setAuthQrCode(String mQrCode){
    mBleAuth.setQrCode(mQrCode);
  }

  /**
   * Starts an online activation check when an IMEI and a QR code are known and an activation
   * client exists; the result arrives in OnActivationResult.
   */
  public void checkAuthQrCode(String qrCode){
    mBleAuth.setQrCode(qrCode);
    if((this.mBleAuth.hasImei())&&(this.mBleAuth.hasQrCode())){
      if(mActivationControl!=null){
        mActivationControl.setActivationCode(this.mBleAuth.getQrCode());
        this.mBleAuth.setActState(BleAuth.activation_state.RUNNING);
        mActivationControl.runCheck(this.mBleAuth.getImei());
      }
    }
  }
  /**
   * Starts service activation for a device that reported service not enabled, once its QR code is
   * in CODE_SET state. The service state WAIT4ACT set here is moved to RUNNING by
   * OnActivationResult on success, and RUNNING is what makes the legacy worker send the activation
   * request.
   */
  public synchronized void runAuthServices(String qrCode) {
    mBleAuth.setQrCode(qrCode);
    if(mBleAuth.getBleError()== FleetDev.ble_error_code.SERVICE_NOT_ENABLED) {
      if ((mBleAuth.hasImei()) && (mBleAuth.hasQrCode()) && (mBleAuth.getActState() == BleAuth.activation_state.CODE_SET)) {
        String mCode = mBleAuth.getQrCode();
        // The code has to be exactly 12 characters and pass ActivationCodeUtil.checkCode; without
        // an activation client the state drops to NONE, and a bad code gives NOK_CODE_NOT_FOUND.
        if ((mCode != null) && (mCode.length() == 12) && (ActivationCodeUtil.checkCode(mCode))) {
          if(mActivationControl!=null){
            mBleAuth.setServState(BleAuth.service_state.WAIT4ACT);
            mActivationControl.setActivationCode(mBleAuth.getQrCode());
            mBleAuth.setActState(BleAuth.activation_state.RUNNING);
            mActivationControl.runCheck(mBleAuth.getImei());
          }else{
            mBleAuth.setActState(BleAuth.activation_state.NONE);
          }

        } else {
          mBleAuth.setActState(BleAuth.activation_state.NOK_CODE_NOT_FOUND);
        }
      }
    }
  }

  /**
   * Accepts a new PIN only if the device last reported neither a wrong nor a missing PIN, or
   * activation is OK. Setting pin state CHANGING is what makes the legacy worker run
   * runPinChangeRequest; a rejected call changes nothing and reports nothing.
   */
  @Override
  public synchronized void runPinChange(String newPin){
    if(mBleAuth!=null){
      if(((mBleAuth.getBleError()!= FleetDev.ble_error_code.PIN_WRONG) && (mBleAuth.getBleError()!= FleetDev.ble_error_code.PIN_MISSING))
          ||(mBleAuth.getActState()== BleAuth.activation_state.OK)) {
        // The PIN's length must fit the one length byte of the change request, hence fewer than
        // 255 characters.
        if (!StringUtils.isEmpty(newPin) && (newPin.length() < 255)) {
          mBleAuth.setNewPin(newPin);
          mBleAuth.setPinState(BleAuth.pin_state.CHANGING);
        }
      }
    }
  }
  /**
   * Acknowledges a finished change: only CHANGED goes back to NONE, so NOK and CHANGING stay until
   * something else moves them.
   */
  @Override
  public synchronized void resetPinChange(){
    if(mBleAuth!=null){
      if(mBleAuth.getPinState()== BleAuth.pin_state.CHANGED) {
        mBleAuth.setPinState(BleAuth.pin_state.NONE);
      }
    }
  }


  /**
   * Shared CRC16 calculator, static so all instances use one. Each full-set response handler
   * compares its result over the payload from byte 8 on with the little-endian value at header
   * bytes 6 and 7.
   */
  private static Crc16_ccitt_false mCrcInst=new Crc16_ccitt_false(0x1021,(short)-1);

    /*
     * Device connectivity
     */

    public synchronized void updateConnectivity(boolean availability) {
        // Without an activation client only the BleAuth state below changes.
        if (mActivationControl != null)
            mActivationControl.setConnectivity(availability);

        if (mBleAuth != null) {
            // Regained availability moves NOK_NOCONN back to CODE_SET or NONE, and lost
            // availability moves CODE_SET, NONE or null to NOK_NOCONN.
            if (availability && mBleAuth.getActState() == BleAuth.activation_state.NOK_NOCONN) {
                mBleAuth.setActState(mBleAuth.hasQrCode() ? BleAuth.activation_state.CODE_SET : BleAuth.activation_state.NONE);
            }
            else if (!availability && (mBleAuth.getActState() == BleAuth.activation_state.CODE_SET
                    || mBleAuth.getActState() == BleAuth.activation_state.NONE || mBleAuth.getActState() == null)) {
                mBleAuth.setActState(BleAuth.activation_state.NOK_NOCONN);
            }
        }
    }

    /*
     *  Activation Control
     */

    @Override
    public synchronized void OnActivationResult(ActivationResult activationResult, BleAuth.activation_state result) {
        // The activation state always takes the result. Only a WAIT4ACT service state, set by
        // runAuthServices, moves on: to RUNNING on OK, which the legacy worker picks up to send
        // the activation request, and to NONE otherwise.
        mBleAuth.setActState(result);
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
        // Accepted only while a change is running, with at least two bytes and the current auth
        // context in byte 0. Byte 1 maps 0 to NONE, 1 to CHANGED and 2 to NOK; any other value
        // leaves CHANGING, so runPinChangeRequest keeps waiting until its 30 s are up.
        if (mBleAuth.getPinState() == BleAuth.pin_state.CHANGING && (respo != null) && respo.length >= 2 && (respo[0] == ((byte) (mAuthRequestContext & 0xFF)))) {
            if (respo[1] == 0x00)
                mBleAuth.setPinState(BleAuth.pin_state.NONE);
            else if (respo[1] == 0x01)
                mBleAuth.setPinState(BleAuth.pin_state.CHANGED);
            else if (respo[1] == 0x02)
                mBleAuth.setPinState(BleAuth.pin_state.NOK);
        }
    }

    /**
     * Parses the activation response: byte 0 auth context, byte 1 result, bytes 2..5 the activated
     * services. Results 0 and 1 go on to decode the services; 2 and unknown results clear the
     * service value and stop. Leaving RUNNING ends runServiceActivationRequest's wait, but an
     * unknown result keeps RUNNING, so that wait runs on.
     */
    public synchronized void OnActivationStateBtDev(byte[] respo) {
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
            // Little-endian: bytes 2..5 of 03 00 00 00 give 3, which maps to SIGNALS_TEMPLOG
            // below.
            iService |= ((int)respo[5] & 0xFF) << 24;
            iService |= ((int)respo[4] & 0xFF) << 16;
            iService |= ((int)respo[3] & 0xFF) << 8;
            iService |= ((int)respo[2] & 0xFF);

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

    /**
     * Byte 0 is a length that counts itself, so byte 0 of 16 followed by 15 digits gives a
     * 15-character IMEI. The length must not exceed the array, and the response is used only while
     * a read is requested.
     */
    public synchronized void OnImeiResponseBtDev(byte[] respo) {
        if (mReadImeiRequested && respo != null && respo.length > 0 && (respo[0] & 0xFF) > 0 && (respo[0] & 0xFF) <= respo.length) {
            String imei = new String(respo, 1, (respo[0] & 0xFF) - 1, StandardCharsets.ISO_8859_1);

            if (!StringUtils.isEmpty(imei)) {
                mReadImeiRequested = false;
                // A new or changed IMEI resets the auth state; an unchanged one keeps PIN and
                // activation state as they are.
                if (!mBleAuth.hasImei() || !imei.equals(mBleAuth.getImei())) { // changed imei ?
                    initBleAuth(imei);
                }
            }
        }
    }

    /**
     * Handles the legacy signal response: byte 0 context, bytes 1..4 little-endian length, byte 5
     * error code, then group id, signal id, state and type at 6..9 and the value from 10. A valid
     * answer goes to the signal store and clears mCurSignal2Read, which ends runSignalRequest's
     * wait.
     */
    public synchronized void OnSignalResponseBtDev(byte[] data) {
        if (mCurSignal2Read == null) {
            return; // no signal requested
        }
        String signalValue = null;
        long timeStamp = 0;
        BtSignal.SignalState signalState = BtSignal.SignalState.NOT_AVAILABLE;
        if (data != null) {
            // With fewer than five bytes not even the length field is present; nothing is re-read,
            // so the signal stays in flight until runSignalRequest's 30 s run out and requeue it.
            if (data.length < 5) {
                iCntDataFormatError++;
                Trace.d("BtDevConnService", "OnReadResponseBtDev: respo data len issue: " + data.length);
            } else if (data[0] != ((byte) (mSignalRequestContext & 0xFF))) {
                iCntWrongCtxError++;
                Trace.d("BtDevConnService", "OnReadResponseBtDev:wrong ctx - expected:" + mSignalRequestContext + " read:" + data[0]);
                mReadRequest = true;
            } else { // correct context id
                // The length counts every byte after byte 0, so a complete response is
                // iResponseLen + 1 bytes long; the value checks below rely on that.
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

                    if (iResponseLen >= 9 && data.length > 9){
                        iType = data[9];
                    }
                    String debugValues = "state:" +  iState + " type:" + iType + " value:";
                    // Bytes 1..9 hold length, error, ids, state and type, so the value is
                    // iResponseLen - 9 bytes long: a 14-byte response has iResponseLen 13 and a
                    // 4-byte value at 10..13.
                    int iValLen = iResponseLen - 8 - 1;
                    for (int iX = 10; iX < data.length; iX++)
                        debugValues = debugValues + " " + data[iX];

                    // Type 0 is text, 2 a little-endian int that must be exactly four bytes, 9 raw
                    // bytes shown as hex; each requires the array to be exactly iResponseLen + 1
                    // bytes.
                    if (iType == 0 && iResponseLen + 1 == data.length) { // type string
                        signalValue = new String(data, 10, iValLen, StandardCharsets.ISO_8859_1);
                    } else if (iType == 2 && iValLen == 4 && iResponseLen + 1 == data.length) { // type int
                        int iDecodedVal = 0;
                        // Value bytes 10..13 little-endian: 10 00 00 00 gives 16.
                        iDecodedVal |= ((int)data[iStateCtIdx + 5] & 0xFF) << 24;
                        iDecodedVal |= ((int)data[iStateCtIdx + 4] & 0xFF) << 16;
                        iDecodedVal |= ((int)data[iStateCtIdx + 3] & 0xFF) << 8;
                        iDecodedVal |= ((int)data[iStateCtIdx + 2] & 0xFF);
                        signalValue = Integer.toString(iDecodedVal);
                    } else if (iType == 9) { // type binary
                        if (iResponseLen + 1 == data.length) {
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
                    // An unsupported type still stores the state with a null value and ends the
                    // request, so it is not asked for again.
                    timeStamp = new Date().getTime();
                    if (mSignalStore != null) {
                        mSignalStore.updateSignalData(mCurSignal2Read, signalState, signalValue, timeStamp, iType);
                    }
                    mCurSignal2Read = null;
                } else {
                    Trace.d("BtDevConnService", "OnReadResponseBtDev:wrong signal ids - expected:"
                            + mCurSignal2Read.groupId + "-" + mCurSignal2Read.signalId + " read:" + data[1] + "-" + data[2]);
                    // Wrong ids, a too-short answer or a device error code other than 2, 3 and 4
                    // land here. Error code 0 only triggers another read; any other code ends
                    // runSignalRequest's wait and requeues the signal.
                    mReadRequest = true;
                    mErrorCode =  mNewErrorCode;
                }

                // Publishes the outcome to BleAuth and the transport for every response with the
                // right context and at least five bytes.
                updateErrorCode(mErrorCode);

            }
        }
    }

    /**
     * Bytes 1..4 as a little-endian 32-bit length: bytes 1..4 of 0D 00 00 00 give 13. Returns -1
     * for arrays shorter than five bytes, and a top byte of 0x80 or more gives a negative value.
     */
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
     * Byte 5 is the error code; shorter arrays give -1, which callers handle as a data problem.
     */
    private byte readErrorCodeFromResponse(byte[] respo) {
        byte errorCode = -1;
        if (respo.length >= 6) {
            errorCode = respo[5];
        }
        return errorCode;
    }

    /**
     * Write result of the legacy signal request. Success asks the worker to read the response;
     * failure puts the signal back at the head of the queue and deactivates the service.
     */
    public synchronized void OnSignalRequestBtDev(byte[] data) {
        if (mCurSignal2Read != null) { // signals2read
            if (data != null) {
                mReadRequest = true;
            } else {
                // give the request back to the head of the queue
                if (mSignals2ReadQueue != null) {
                    mSignals2ReadQueue.add(0, mCurSignal2Read);
                }
                mCurSignal2Read = null;
                deactivate();
            }
        }
    }

    /**
     * On a successful write the bytes handed back with the result become mLastPinWritten, decoded
     * with the charset writePin2Device encoded them with, and the pending PIN is cleared so the
     * worker moves on. A failed write deactivates.
     */
    public synchronized void OnPinRequestBtDev(byte[] data) {
        if (mSetPinRequest != null) { // pin2set
            if (data != null) {
                mLastPinWritten = new String(data, 0, data.length, StandardCharsets.ISO_8859_1);
                mSetPinRequest = null;
            } else {
                deactivate();
            }
        }
    }

    /**
     * Write result of the PIN change request. A failure, or a change that is no longer running,
     * deactivates; success makes the new PIN the data PIN to write next and asks the worker to
     * read the change response.
     */
    public synchronized void OnPinChangeRequestBtDev(byte[] data) {
        if ((mBleAuth.getPinState() != BleAuth.pin_state.CHANGING) || (data == null)) {
            deactivate();
        } else {
            String newPin = mBleAuth.getNewPin();
            enterBleDataPin(newPin);
            mReadPinChangeResponse = true;
        }
    }

    /**
     * After a successful write the QR code's last six characters, the same ship PIN
     * writeActivation2Device sent, are queued as the data PIN, and the worker is asked to read the
     * activation response.
     */
    public synchronized void OnActivationRequestBtDev(byte[] data) {
        if (mBleAuth.getServState() != BleAuth.service_state.RUNNING || (data == null)) {
            deactivate();
        } else {
            String pin = null;
            String sRandomCode = mBleAuth.getQrCode();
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

    /**
     * Appends unless a signal with the same group and signal id is queued. The signal in flight is
     * not in the queue, so it can be added again meanwhile.
     */
    public synchronized void addSignal2Queue (BtSignalIds sigId) {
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
        // Resets the legacy state for a new connection and clears the signal queue. The current
        // auth state is kept in mLastBleAuth only if it has an IMEI, so initBleAuth can restore
        // its PIN when the same device is read again. Pending full-set request flags survive;
        // clearRequests is the call that drops them.
        if (mSignals2ReadQueue != null) {
            mSignals2ReadQueue.clear();
        }
        mCurSignal2Read = null;
        mSignalRequestContext = 0;
        mTempLogRequestParams = null;
        mBleNotificationsReady4TempLog = false;
        if (mBleAuth != null && mBleAuth.hasImei()) {
            // Without an IMEI the previous mLastBleAuth is kept, so a quick disconnect before the
            // IMEI read does not lose it.
            mLastBleAuth = mBleAuth;
        }
        mLastPinWritten = null;
        mSetPinRequest = null;
        mBleAuth = new BleAuth(null, null, null, null);
        mAuthRequestContext = 0;
        mReadImeiRequested = false;
        mReadPinChangeResponse = false;
        mReadActivationResponse = false;
        resetObuDataStateMachine();
    }

    /**
     * A non-null request makes the legacy worker enable notifications and then download; setting
     * null ends a running download's wait at its next 100 ms step.
     */
    public synchronized void updateTempLogRequest(TempLogBLE.RequestParams tlRequestParams) {
        mTempLogRequestParams = tlRequestParams;
    }

    /**
     * Sleeps 5 s, then serves requests while active, one per pass, sleeping 500 ms when idle, and
     * falls back to the 5 s sleep when deactivated. Priority matters: in the legacy set the IMEI
     * is read first since PIN change and activation packets need it; in the full set a firmware
     * update blocks everything, a pending PIN precedes data requests, and a known PIN requirement
     * holds them back. Any exception, an interrupt included, is only logged, and the loop goes on.
     */
    @Override
    public void run() {
        while (!mShutdownRequested.get()) {
            try {
                // Even after activate() the worker may take up to 5 s to react.
                Thread.sleep(5000);

                while (mIsActive.get()) {
                    // The queue monitor is held for a whole pass, which can last minutes; the
                    // callbacks lock this instead, so they still get through.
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
                                // A failed write retries after 3 s; a successful one waits only
                                // 500 ms, as OnPinRequestBtDev clears mSetPinRequest when the
                                // write result arrives.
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
                                // Notifications on the temperature log response characteristic
                                // must be on first; OnNotificationEnabledResult sets the flag.
                                if (mBleNotificationsReady4TempLog) {
                                    runTempLogRequest();
                                } else{
                                    setupBleNotifications4TempLog();
                                }
                            }

                            // handle signals from queue
                            else if (getQueueSize() > 0) {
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
                                // Reached after a request failed with PIN missing, wrong or rate
                                // limited: data requests wait here until setPin queues a PIN,
                                // which the branch above then serves ahead of them.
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
                // Swallowing the exception keeps the thread alive for the next pass; a worker
                // method that threw has usually reset its state already in its own catch block.
                if (IS_BLE_LOGFILE_ENABLED) {
                    writeBytes2Logfile("BtDevConnService Exception: " + e.getMessage(), null);
                }
            }
        }
    }

    /**
     * Asks for notifications and waits up to 30 s in 100 ms steps for OnNotificationEnabledResult.
     * Whether it succeeds or not, the next pass checks the flag again and repeats the setup while
     * it is still false.
     */
    private void setupBleNotifications4TempLog() throws Exception {
        if (!mDevConnection.setupBleNotifications(TEMPLOG_SERVICE_GWPRO,TEMPLOG_RESPONSE_CHA_GWPRO)) {
            Thread.sleep(3000); // try later
        } else {
            long timeoutWriteChar = 30000; //30s
            long timeStep = 100;

            while (timeoutWriteChar > 0 && !mBleNotificationsReady4TempLog) {
                // Any nonzero mNewErrorCode left from an earlier request ends this wait early as
                // well.
                if(mNewErrorCode != 0) { // error happened -> finish now
                    return;
                }
                Thread.sleep(timeStep);
                timeoutWriteChar -= timeStep;
            }
        }
    }

    /**
     * Sends one temperature log request and waits up to 300 s for the notifications to complete,
     * fail or be cancelled. A device error drops the request, except PIN missing with a PIN
     * queued, where the next pass writes the PIN and the one after repeats the request. Without an
     * error the request stays set, so it repeats after 3 s unless the store returned null from
     * updateTempLogData.
     */
    private void runTempLogRequest() throws Exception {
        mTempLogNotificationStarted = false;
        mTempLogNotificationReceived = false;
        mTempLogNumNotifications = 0;
        mTempLogNotifDataLen = null;
        mTempLogNotifDataLenExpected = null;
        mTempLogNotifData = null;
        mTempLogReqError = false;

        // Shares the legacy counter with signal requests; 255 wraps to 1, so 0 is never sent.
        mSignalRequestContext = (mSignalRequestContext < 255) ? mSignalRequestContext + 1 : 1;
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

            // Ends on a write failure reported by OnTempLogRequestBtDev, on a header error, on a
            // length error, which also clears the request, on full data, or when
            // updateTempLogRequest(null) cancels.
            while (timeoutNotification > 0 && mTempLogRequestParams != null && mNewErrorCode == 0 && !mTempLogReqError && !mTempLogNotificationReceived) {
                Thread.sleep(timeStep);
                timeoutNotification -= timeStep;
            }

            // mNewErrorCode here was set by the first notification's header.
            if(mNewErrorCode != 0) {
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

    /**
     * Nine bytes: context, then start and end time as little-endian 32-bit Unix seconds. The times
     * come in milliseconds and are divided by 1000, so 86400000 ms becomes 86400 s, bytes 80 51 01
     * 00.
     */
    private boolean requestTempLogFromDevice(int nContext, TempLogBLE.RequestParams rqParams) {

        if (rqParams != null) {
            long lDateTime_End = rqParams.getTimeEnd() / 1000;
            long lDateTime_Start = rqParams.getTimeStart() / 1000;
            byte[] byArrData = new byte[9];
            byArrData[0] = (byte) (nContext & 0xFF);
            byArrData = addTimeBytes(byArrData, 1, lDateTime_Start);
            byArrData = addTimeBytes(byArrData, 5, lDateTime_End);
            return mDevConnection.requestWriteBtCha(TEMPLOG_SERVICE_GWPRO, TEMPLOG_REQEST_CHA_GWPRO, byArrData);
        }
        return false;
    }

    /**
     * Writes the low 32 bits little-endian in place and returns the same array, or null when four
     * bytes do not fit after nIndex.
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
     * Only a failed write matters here; a successful one is followed by notifications.
     */
    public synchronized void  OnTempLogRequestBtDev(boolean bSuccess) {
        if (mTempLogRequestParams != null) {
            if (!bSuccess) {
                mTempLogReqError = true;
            }
        }
    }

    /**
     * Assembles the temperature log from notifications. The first one carries context, 32-bit
     * length and error code, and its length plus one, since the length leaves out byte 0, sizes
     * the buffer. Later ones are appended raw until the total is reached or would be exceeded. At
     * the exact total the buffer goes to the store, whose return value becomes the next request or
     * null.
     */
    public synchronized void  OnTempLogNotificationBtDev(byte[] value) {
        byte ECode;
        if (mTempLogRequestParams != null) {

            if (value != null) {
                if (mTempLogNotifDataLen == null) {

                    // A first notification with the wrong context reports ERROR but keeps waiting
                    // for one that matches.
                    if ((value.length > 0) && (value[0] == (byte) (mSignalRequestContext & 0xFF))) {
                        int nRespDatLen = readDataLenFromResponse(value);
                        ECode = readErrorCodeFromResponse(value);
                        mNewErrorCode = ECode;
                        if (ECode == 0) {
                            // The first notification may not be longer than the announced total; a
                            // 20-byte first notification with length 99 expects 100 bytes, so 80
                            // more must follow. -1 and Integer.MAX_VALUE are refused, the latter
                            // because adding one would overflow.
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
                                        // Clearing ECode keeps mErrorCode clear, while
                                        // mNewErrorCode stays 3 so runTempLogRequest sees the PIN
                                        // case and retries soon instead of dropping the request.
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

                    // A notification that would overflow the expected total cancels the request.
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

                // The exact fill completes the download, also when the first notification alone
                // held everything.
                if ((mTempLogNotifDataLen != null) && (mTempLogNotifDataLenExpected != null) &&
                        (mTempLogNotifDataLen.intValue() == mTempLogNotifDataLenExpected.intValue())) {
                    mTempLogRequestParams = mTempLogStore.updateTempLogData(TempLogBLE.TempLogState.DATA_RECEIVED, mTempLogNotifData);
                    mTempLogNotificationReceived = true;
                }
            }
        }
    }

    /**
     * Reads the IMEI characteristic and waits up to 10 s in 100 ms steps for OnImeiResponseBtDev
     * to clear the flag. Returns true once BleAuth has an IMEI; a failed read request returns
     * false after 3 s, and the next pass tries again.
     */
    private boolean readImeiFromDevice() throws Exception{
        // Set before the read: its answer may come in before requestReadBtCha returns.
        mReadImeiRequested = true;
        if (!mDevConnection.requestReadBtCha(SIGNALS_SERVICE_GWPRO, READ_IMEI_CHA_GWPRO)) {
            mReadImeiRequested = false;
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

    /**
     * Sends the PIN as plain ISO-8859-1 bytes with no context or length byte; the write result is
     * matched by characteristic only.
     */
    private boolean writePin2Device(String strPIN) {
        if (!StringUtils.isEmpty(strPIN)) {
            byte[] byArrData = strPIN.getBytes(StandardCharsets.ISO_8859_1);
            return mDevConnection.requestWriteBtCha(PIN_SERVICE_GWPRO, PIN_WRITE_CHA_GWPRO, byArrData);
        }
        return false;
    }

    /**
     * Writes the change request and waits up to 30 s while the pin state stays CHANGING, reading
     * the response whenever OnPinChangeRequestBtDev has flagged it. A failed write leaves
     * CHANGING, so the next pass retries after 3 s.
     */
    private boolean runPinChangeRequest() throws Exception{
        mAuthRequestContext = mAuthRequestContext < 0xFF ? mAuthRequestContext + 1 : 1;
        mReadPinChangeResponse = false;
        if (writeNewPin2Device()) {
            long    nWaitUpTo_ms = 30000;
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
            // A state still CHANGING after 30 s becomes NOK, which also stops the worker from
            // trying again.
            mBleAuth.setPinState(BleAuth.pin_state.NOK);
        } else {
            Thread.sleep(3000);
        }
        return false;
    }

    /**
     * Packet: auth context, PIN length, PIN bytes, signature length, signature. The 100-byte
     * signature from BtServiceCodeGen is added only while activation is OK, otherwise its length
     * byte is 0; a 4-char PIN gives 1 + 1 + 4 + 1 = 7 bytes without and 107 with it. Needs an
     * IMEI, and a signature that is not exactly 200 hex characters fails the request.
     */
    private boolean  writeNewPin2Device() {
        String strNewPIN = mBleAuth.getNewPin();
        String imei = mBleAuth.getImei();
        int nSign_len = 0;
        if ((strNewPIN != null) && (imei != null)) {
            byte[] byArrNewPin = strNewPIN.getBytes(StandardCharsets.ISO_8859_1);
            int nNewPinLen = byArrNewPin.length;
            // The PIN's byte count must fit the single length byte.
            if (nNewPinLen <= 255) {
                boolean bInclSignature = false;
                BleAuth.activation_state as = mBleAuth.getActState();
                if (as == BleAuth.activation_state.OK)
                    bInclSignature = true;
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
                    if ((signature != null) && (signature.length() == (2*nSign_len))) {
                        for (int i = 0; i < nSign_len; i++) {
                            // Two hex digits make one byte: "3F" gives (3 << 4) + 15 = 63.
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

    /**
     * Same pattern as runPinChangeRequest for the activation characteristic: waits up to 30 s
     * while the service state stays RUNNING, reading the response once it is flagged. A failed
     * write retries on the next pass.
     */
    private boolean runServiceActivationRequest() throws Exception{
        mAuthRequestContext = mAuthRequestContext < 0xFF ? mAuthRequestContext + 1 : 1;
        mReadActivationResponse = false;
        if (writeActivation2Device()) {
            long    nWaitUpTo_ms = 30000;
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
            // A state still RUNNING after 30 s becomes ERROR, which ends the retries.
            mBleAuth.setServState(BleAuth.service_state.ERROR);
        } else {
            Thread.sleep(3000);
        }
        return false;
    }

    /**
     * Built only after activation is OK, with a 12-character QR code and a known IMEI. Packet:
     * auth context, a position byte of 100, the 100-byte signature, the bytes 3, 0, 0, 0, the ship
     * PIN length 6 and the QR code's last six characters, 1 + 1 + 100 + 4 + 1 + 6 = 113 bytes.
     */
    private boolean writeActivation2Device() {
        String imei = mBleAuth.getImei();
        String QR = null;
        int nSign_len = 100;

        BleAuth.activation_state as = mBleAuth.getActState();
        if (as == BleAuth.activation_state.OK)
            QR = mBleAuth.getQrCode();
        if ((imei != null) && (QR != null) && (QR.length() == 12)) {
            String strShipPin = QR.substring(6);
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

    /**
     * Takes the head of the queue, writes its request and waits up to 30 s in 100 ms steps.
     * OnSignalRequestBtDev raises mReadRequest after the write, and the response handler clears
     * mCurSignal2Read on success. Whatever is still in flight at the end, after a timeout or
     * device error, goes back to the head, so a signal that keeps failing stays first, with 3 s
     * pauses between tries.
     */
    private void runSignalRequest() throws Exception {
        synchronized (this) {
            // Queue changes happen under this, the lock addSignal2Queue and clearData also take.
            mCurSignal2Read = mSignals2ReadQueue.remove(0);
        }
        mSignalRequestContext = mSignalRequestContext < 0xFF ? mSignalRequestContext + 1 : 1;
        mNewErrorCode = 0;
        if (!requestSignalFromDevice(mSignalRequestContext, mCurSignal2Read)) {
            synchronized (this) {
                if ((mCurSignal2Read != null) && (mSignals2ReadQueue != null)) {
                    mSignals2ReadQueue.add(0, mCurSignal2Read);
                }
                mCurSignal2Read = null;
            }
            Thread.sleep(3000);
        } else {
            long    nWaitUpTo_ms = 30000;
            // Each read is issued only when a callback asked for it, so at most one read is
            // outstanding per request.
            while (nWaitUpTo_ms > 0 && (mCurSignal2Read != null) && (mNewErrorCode == 0)) {
                if (mReadRequest) {
                    mReadRequest = false;
                    readSignalResponseFromDevice();
                }
                Thread.sleep(100);
                nWaitUpTo_ms -= 100;
            }
            if (mNewErrorCode != 0) {
                Thread.sleep(3000);
            }

            // signal not answered: put it back in front of the queue
            synchronized (this) {
                if ((mCurSignal2Read != null) && (mSignals2ReadQueue != null)) {
                    mSignals2ReadQueue.add(0, mCurSignal2Read);
                }
                mCurSignal2Read = null;
            }
        }
    }

    /**
     * Three bytes: context, group id, signal id.
     */
    private boolean requestSignalFromDevice(int nContext, BtSignalIds btSignal) {

        if (btSignal != null) {
            byte[] byArrData = new byte[3];
            byArrData[0] = (byte) (nContext & 0xFF);
            byArrData[1] = btSignal.groupId;
            byArrData[2] = btSignal.signalId;
            return mDevConnection.requestWriteBtCha(SIGNALS_SERVICE_GWPRO, SIGNALS_REQUEST_CHA_GWPRO, byArrData);
        }
        return false;
    }

    private boolean readSignalResponseFromDevice() {
        return mDevConnection.requestReadBtCha(SIGNALS_SERVICE_GWPRO, SIGNALS_RESPONSE_CHA_GWPRO);
    }

    /**
     * Routes a read result by characteristic; a failed read is passed on as null. The legacy
     * handlers ignore null, while OnObuDataResponseBtDev turns it into the read failure code -3.
     * Other characteristics are ignored.
     */
    @Override
    public void OnReadResult(UUID chaUid, boolean bSuccess, byte[] value) {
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

    /**
     * Routes write results the same way, with null for a failed write; the temperature log handler
     * only needs the success flag.
     */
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
            OnTempLogRequestBtDev(bSuccess);
        } else if (chaUid.compareTo(OBU_DATA_REQUEST) == 0) {
            OnObuDataRequestBtDev(bSuccess ? value : null);
        }
    }

    /**
     * Only the temperature log response characteristic is tracked; a failure clears the flag, so
     * the next pass sets up notifications again.
     */
    @Override
    public void OnNotificationEnabledResult(UUID chaUid, boolean bSuccess) {
        if (chaUid.compareTo(TEMPLOG_RESPONSE_CHA_GWPRO) == 0) {
            mBleNotificationsReady4TempLog = bSuccess;
        }
    }

    /**
     * Notifications from any other characteristic are dropped.
     */
    @Override
    public synchronized void onCharacteristicChanged(UUID chaUid, byte[] value) {
        if (chaUid.compareTo(TEMPLOG_RESPONSE_CHA_GWPRO) == 0) {
            OnTempLogNotificationBtDev(value);
        }
    }

    /**
     * Not synchronized; the run loop reads the field at the start of each pass, so a change takes
     * effect with the next one.
     */
    @Override
    public void setSelectedFeatureSet(BleFeatureSet.BleFeatureSetId selectedboardsetting) {
        this.mSelectedFeatureSetId = selectedboardsetting;
    }

    /**
     * Clears paging and confirmation state and the need-read flags, then per-item progress for the
     * function in use and for any pending request: PIN set state, read buffers with per-signal and
     * per-param contexts, write contexts and offsets. The pending read, write, routine and update
     * flags stay, so those requests start over on the next active pass; only the PIN request is
     * dropped.
     */
    public synchronized void resetObuDataStateMachine() {
        if (IS_BLE_LOGFILE_ENABLED)
          writeBytes2Logfile("resetObuDataStateMachine->mObuDataFunctionInUse:"+mObuDataFunctionInUse, null);

        // A live context is never 0, so confirmed context 0 cannot match a request in flight.
        mConfirmedObuDataBleCtx = 0;
        mObuDataResponsePageExpected = -1;
        mObuDataResponsePageMax = 0;
        mObuData2Read_needReadRequest = false;
        mNeedAdditionalResponsePage = false;

        // The PIN request is dropped outright rather than restarted, together with the remembered
        // accepted PIN.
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
                    // For the TEMPREC app every write param is reset; otherwise only those packed
                    // under the current context, so params confirmed by earlier packets stay done.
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
     * Drops pending signal and param reads without calling onSignalsRead or onParamsRead.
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

    /**
     * Registering also lets requests in while the service is inactive, resets the request state
     * and forgets whether a PIN is required; it returns false in every case.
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
     * Callbacks registered or an active service: either alone is enough to accept a request.
     */
    private boolean isReady2AcceptBtDevConnRequests() {
        return (mBDevConnCallbacks != null || isActive());
    }

    /**
     * Queues a PIN for the full set; refused while one is pending or when context or PIN is empty.
     * run() serves it ahead of any data request.
     */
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
    /**
     * Queues one routine run; refused while one is pending or when context, text or target app is
     * missing.
     */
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

    /**
     * Queues a parameter write on the getCopy() results of the params, which then carry the
     * progress marks. isUserData becomes the delay byte of every packet unless a split forces it
     * to 1. Refused while a write is pending.
     */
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
        // The array keeps the caller's order, which decides how params are packed into packets.
        mParams2Write = buildParams4Queue(params);
        mWriteParamsRequest = (mParams2Write != null);
        Trace.d("BtDevConnService", "writeParams numParams:" + params.length + " BleCtx:"+mWriteParamsCtx);
        return mWriteParamsRequest;
    }

    /**
     * Queues a read of a whole database; params may be null and are only stored, and after a
     * successful read mParams2Read is replaced by what the device sent. Once the checks pass the
     * request is always set.
     */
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
 //selects the request mode

    @Override
    synchronized public boolean readSignals(String bleCtx, BtSignalIds[] signals, APP2USE targetApp) {
        // Queues a read by group and signal id. Ids with group or signal 0 are dropped while
        // building the list; if all are dropped the empty array still makes the request pending,
        // and runSignals2Read then finishes it at once with OK and an empty array.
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

    /**
     * Like readSignals but by name: entries without a name are dropped, the rest are stored via
     * getCopy(), and the name-based request format, function 6, is chosen.
     */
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

    /**
     * Drops the pending routine, write, read and signal requests without any callback; a PIN
     * request and a firmware update are not touched. A worker method already running sees the
     * change at its next check.
     */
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


    /**
     * Sends the PIN under a fresh context and waits up to 10 s per attempt, reading the response
     * when flagged, with the whole request held to 30 s. Write failures (-2) retry after 3 s. PIN
     * missing, wrong or rate limited mark the PIN as required, drop it and report through
     * onSetPin; other errors and a missing answer are reported too. On success the PIN is kept in
     * mLastPinAccepted and no longer counted as required.
     */
    private void runPinRequest() throws Exception {
        IBtDevConnCallbacks.ble_result_code resultState;
        try {
            mObuDataFunctionInUse = 5;
            if (IS_BLE_LOGFILE_ENABLED)
                writeBytes2Logfile("runPinRequest", null);
            Date t = new Date();
            long MAX_DURATION_MS = 30000; //30s Pin timeout
            while (mIsActive.get() && mSetPinRequestDC && (new Date().getTime() - t.getTime()) <= MAX_DURATION_MS) {
                // Skips 0: from -1 (0xFF) the next context is 1.
                mObuDataBleCtx = (byte) ((mObuDataBleCtx != -1 ? mObuDataBleCtx + 1 : 1));
                mNewErrorCode = 0;
                if (requestSetPin(mPin2Set, mObuDataBleCtx)) {

                    long timeout = 10000; //10s timeout for response
                    while (mIsActive.get() && timeout > 0 &&
                            mConfirmedObuDataBleCtx != mObuDataBleCtx &&
                            mNewErrorCode == 0) {
                        if (mSetPin_needReadRequest) {
                            mSetPin_needReadRequest = false;
                            // A failed read request keeps the flag for another try after 3 s; that
                            // pause is not subtracted from the 10 s counter, only the 30 s wall
                            // clock sees it.
                            if (!readSetPinResponseFromDevice()) {
                                mSetPin_needReadRequest = true;
                                Thread.sleep(3000);
                            }
                        }
                        Thread.sleep(50);
                        timeout -= 50;
                    }

                    // A confirmed answer only clears the request; the success report is made after
                    // the loop.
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

            // Reached after a confirmed answer, or when the 30 s ran out with the request still
            // pending; a request cleared elsewhere, for example by resetObuDataStateMachine,
            // reports nothing.
            if (mNewErrorCode == 0 && mConfirmedObuDataBleCtx == mObuDataBleCtx) {
                Trace.d("BtDevConnService", "onSetPin DONE for ctx:" + mSetPinCtx);
                iCntResultOk++;
                mSetPinRequestDC = false;
                mBDevConnCallbacks.onSetPin(mSetPinCtx, IBtDevConnCallbacks.ble_result_code.OK, null);
                // Kept before mPin2Set is cleared below, so canAutoRetryPin can resend it after a
                // later PIN missing reply.
                mLastPinAccepted = mPin2Set;
                mIsPinRequired = false;
            } else if (mSetPinRequestDC) {
                iCntTimeout++;
                mSetPinRequestDC = false;
                mBDevConnCallbacks.onSetPin(mSetPinCtx, IBtDevConnCallbacks.ble_result_code.TIMEOUT, null);
            }

            mPin2Set = null;

        } catch (Exception e) {
            Trace.e("BtDevConnService", "runPinRequest Exception:", e);
            if (IS_BLE_LOGFILE_ENABLED)
                writeBytes2Logfile("runPinRequest Exception: " + e.getMessage(), null);
            resetObuDataStateMachine();
        }
    }


    /**
     * The response characteristic is shared by every full-set request; mObuDataFunctionInUse tells
     * OnObuDataResponseBtDev which handler gets the answer.
     */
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
    /**
     * Packet: context, function 5, app byte 1, byte 0, count 1, PIN length, PIN bytes; a 4-char
     * PIN gives 6 + 4 = 10 bytes. The PIN must be 1..255 characters so its length fits byte 5.
     */
    private byte[] buildSetPinRequestCha(byte ctx2use, String pin2set) {
        if ((pin2set != null) && (pin2set.length() != 0) && (pin2set.length() <= 255)) {
            byte abChData[], exData[];
            int iLenReq, pos;
            byte len2Use;

            exData = pin2set.getBytes(StandardCharsets.ISO_8859_1);
            iLenReq = 6 + pin2set.length();
            abChData = new byte[iLenReq]; //header + pin

            abChData[0] = ctx2use;
            abChData[1] = 0x05;
            abChData[2] = 0x01;
            abChData[3] = 0x00;
            abChData[4] = 0x01; //nr of osb to follow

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
     * After a PIN missing reply, queues the last accepted PIN as a setPin request and returns
     * true. The caller then returns with its own request still pending, so run() sends the PIN
     * first and repeats the request after it. Without an accepted PIN it returns false and the
     * caller reports PIN missing.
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

    /**
     * Sends the routine under a fresh context and waits up to 10 s per attempt, with the whole
     * request held to 30 s. Write failures (-2) retry after 3 s, PIN missing goes to
     * canAutoRetryPin, and other errors and timeouts are reported through onRunRoutine at once.
     * One routine text counts as done as soon as its write succeeded, without reading a response.
     */
    private void runRoutineRequest() throws Exception {
        try {
            long timeLeft, autorun_maxMs, autorun_minMs;
            mObuDataFunctionInUse = 0x04;

            if (IS_BLE_LOGFILE_ENABLED) {
                writeBytes2Logfile("runRoutineRequest", null);
            }

            autorun_minMs = 10*1000; //max 10s response
            autorun_maxMs = 30*1000; //no more then 30s procedure

            Date firstrun = new Date();

            // The request flag is checked each round, so clearRequests or a confirmation ends the
            // loop.
            while (mIsActive.get() && mRunRoutineRequest && (new Date().getTime() - firstrun.getTime())<=autorun_maxMs) {
                if (mObuDataBleCtx != -1)
                    mObuDataBleCtx++;
                else
                    mObuDataBleCtx = 1;

                //request routine
                mNewErrorCode = 0x00;
                if (requestRunRoutine(mRoutine2Run, mObuDataBleCtx)) {
                    for (timeLeft = autorun_minMs; mIsActive.get() && timeLeft > 0 && (mConfirmedObuDataBleCtx != mObuDataBleCtx) && (mNewErrorCode == 0x00) ;) {
                        if (mRoutine2Run_needReadRequest) {
                            mRoutine2Run_needReadRequest = false;

                            if ( isAutoConfirmRoutine(mRoutine2Run) ) {
                                //in auto confirm mode we pretend the client has sent a confirmation request
                                mConfirmedObuDataBleCtx = mObuDataBleCtx;
                                // Clearing the request here leads the code after the loops to the
                                // OK report, since confirmed context and error code 0 are both
                                // set.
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

                        Thread.sleep(50);
                        timeLeft -= 50;
                    }

                    // Confirmation ends both loops; the OK callback follows after them.
                    if ((mNewErrorCode == 0x00) && (mConfirmedObuDataBleCtx == mObuDataBleCtx)) {
                        mRunRoutineRequest = false;
                        break; //DONE
                    } else if (mNewErrorCode==-2) {
                        //retry request
                        Trace.d("BtDevConnService", "runRoutineRequest cycle failed mNewErrorCode:"+mNewErrorCode);
                        Thread.sleep(3000);
                    } else if (mNewErrorCode == 0x03) { //PIN required
                        // On an automatic retry the routine stays pending and runs again after the
                        // PIN has been set.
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

            // The OK callback fires only for a confirmed request with error code zero. mRoutine2Run
            // is cleared either way while active.
            if (mIsActive.get()) {
                // With the request cleared by the auto-confirm path or a confirmation this reports
                // OK; a request still pending after 30 s of failed writes reports TIMEOUT.
                if (mNewErrorCode == 0x00 && mConfirmedObuDataBleCtx == mObuDataBleCtx) {
                    Trace.d("BtDevConnService", "runRoutineRequest DONE for ctx:"+mRunRoutineCtx);
                    iCntResultOk++;
                    mRunRoutineRequest = false;
                    mBDevConnCallbacks.onRunRoutine(mRunRoutineCtx, IBtDevConnCallbacks.ble_result_code.OK, mRoutine2Run);
                } else if (mRunRoutineRequest) {
                    iCntTimeout++;
                    mRunRoutineRequest = false;
                    mBDevConnCallbacks.onRunRoutine(mRunRoutineCtx, IBtDevConnCallbacks.ble_result_code.TIMEOUT, mRoutine2Run);
                }
                mRoutine2Run = null;
            } else {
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
    /**
     * Packet: context, function 4, app byte, byte 0, count 1, text length, text; a 6-char routine
     * gives 12 bytes. The length byte is the low eight bits of the length, which
     * MAX_LEN_ROUTINE_2_RUN keeps below 256.
     */
    private byte[] buildRoutineRequestCha(byte ctx2use, String routine2run) {
        if ((routine2run != null) && (routine2run.length() != 0) && (routine2run.length() <= MAX_LEN_ROUTINE_2_RUN)) {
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

    /**
     * Only this exact text, with the same case and spacing, is confirmed without reading a
     * response.
     */
    static private boolean isAutoConfirmRoutine(String routine2run) {
        if ("rebootunit --hard".equals(routine2run)) {
            return true;
        }

        return false;
    }




    /**
     * Sends the parameter queue packet by packet until every param is confirmed, within 60 s. Each
     * round packs the next unsent params, or the next page of a large param, under a new context
     * and waits up to 10 s for the answer. A failure unmarks the params of that context so they
     * are packed again. Reports OK when nothing is left, TIMEOUT when time ran out, and device
     * errors at once.
     */
    private void runParams2Write() throws Exception {
        boolean run_first_req;
        try {
            mObuDataFunctionInUse = 0x03;
            Trace.d("BtDevConnService", "runParams2Write->start");
            if (IS_BLE_LOGFILE_ENABLED) {
                writeBytes2Logfile("runParams2Write", null);
            }

            // Pending reads are dropped first.
            if (mReadParamsRequest || mReadSignalsRequest) {
                cancelReadRequestsAtWriteStart();
            }

            Date firstrun = new Date();
            long autorun_maxMs = 1000*60; 				//no more then 60s procedure

            // Each round packs what stillMoreParamsInQueue reports as unsent, so a confirmed
            // packet needs no further bookkeeping here.
            while (mIsActive.get() && stillMoreParamsInQueue(mParams2Write) && (new Date().getTime() - firstrun.getTime())<=autorun_maxMs) {
                if (mObuDataBleCtx != -1)
                    mObuDataBleCtx++;
                else
                    mObuDataBleCtx = 1;

                Trace.d("BtDevConnService", "runParams2Write new mObuDataBleCtx:"+mObuDataBleCtx);

                //request obu write
                mNewErrorCode = 0x00;

                // The 390-byte bound applies to the packing estimate; the array built is the
                // estimate plus 5 bytes.
                if (requestParams2WriteFromQueue(mParams2Write, mObuDataBleCtx, MAX_LEN_PARAM_DATA_2_WRITE)) {
                    run_first_req = true;
                    //block until answer received or timeout
                    //read ble results
                    for (long timeLeft = 10*1000; mIsActive.get() && timeLeft > 0 && (mConfirmedObuDataBleCtx != mObuDataBleCtx) && (mNewErrorCode == 0x00);) {
                        if (mParams2Write_needReadRequest) {
                            // Only the first read of each attempt is delayed by 500 ms.
                            if (run_first_req) {
                                run_first_req = false;
                                Thread.sleep(500);
                            }

                            mParams2Write_needReadRequest = false;

                            if (!readParams2WriteResponseFromDevice()) {
                                Trace.d("BtDevConnService", "runParams2Write->readParams2WriteResponseFromDevice failed");
                                // The params are unmarked at once, so even if a later read
                                // confirms this context they are packed and sent again.
                                resetFailedContextParams(mParams2Write, mObuDataBleCtx, "runParams2Write->readRespFailed");
                                mParams2Write_needReadRequest = true;
                                //wait before the next read retry
                                Thread.sleep(3000);
                            }
                        }

                        Thread.sleep(50);
                        timeLeft -= 50;
                    }

                    // -2 comes from OnObuDataRequestBtDev after a failed write, which has already
                    // unmarked the params, so the next round sends them again.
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
                        // Unmarked before the report, so the params would go out again if the
                        // request were repeated.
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
                // left, TIMEOUT is reported and mWriteParamsRequest is cleared.
                if (!stillMoreParamsInQueue(mParams2Write)) {
                    Trace.d("BtDevConnService", "write params DONE for ctx:" + mWriteParamsCtx);
                    iCntResultOk++;
                    mWriteParamsRequest = false;
                    mBDevConnCallbacks.onParamsWritten(mWriteParamsCtx, IBtDevConnCallbacks.ble_result_code.OK);
                } else {
                    iCntTimeout++;
                    mWriteParamsRequest = false;
                    mBDevConnCallbacks.onParamsWritten(mWriteParamsCtx, IBtDevConnCallbacks.ble_result_code.TIMEOUT);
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

    /**
     * Builds one page of a single large param: context, function 7, app and db bytes, count 1,
     * delay byte at 5, then little-endian page at 6 and last page index at 8. Page 0 adds name
     * length at 10, total value length at 12, type at 14 and the name from 15 before its 300 value
     * bytes; later pages put the value slice at byte 10. The caller's estimate matches: a page 0
     * with a 10-char name is 1 + 10 + 309 + 5 = 325 = 15 + 10 + 300 bytes.
     */
    private byte[] buildLargeParamWriteRequestCha(byte ctx2use, ArrayList<BtParam> params2Request, int iTotalDataLen, byte delaySendConfig, int idxFirstTodoParam) {
        String reqInfo = "buildLargeParamWriteRequestCha - ctx2use:"+ctx2use
                +" params2Request:"+((params2Request != null) ? Integer.toString(params2Request.size()) : "null")
                +" iTotalDataLen:"+iTotalDataLen
                +" delaySendConfig:"+delaySendConfig
                +" idxFirstTodoParam:"+idxFirstTodoParam;
        Trace.d("BtDevConnService", reqInfo);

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
        int curPage = (oneParam.getBleReqOffset() != null) ? (oneParam.getBleReqOffset().intValue() / LARGE_PARAM_PAGE_DATA_SIZE) : 0;
        // The page is the offset divided by 300: offset 600 of a 700-char value is page 2 of last
        // index 2, carrying the remaining 100 bytes.
        int maxPage = (lenValue - 1) / LARGE_PARAM_PAGE_DATA_SIZE;

        abChData[5] = delaySendConfig;
        writeU16ToRequest(abChData, 6, curPage);
        writeU16ToRequest(abChData, 8, maxPage);

        int pos, len2Copy;
        // The offset is non-null here, as only a param with an offset makes the caller build a
        // large-param packet.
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
            len2Copy = LARGE_PARAM_PAGE_DATA_SIZE;
        } else {
            int lenLeft = lenValue - oneParam.getBleReqOffset().intValue();
            len2Copy = (lenLeft <= LARGE_PARAM_PAGE_DATA_SIZE) ? lenLeft : LARGE_PARAM_PAGE_DATA_SIZE;
            pos = 10;
        }

        if (len2Copy > 0) {
            // Copies from the offset; page 0 always has at least 300 bytes to copy because large
            // values exceed 350 characters.
            System.arraycopy(oneParam.getValue().getBytes(StandardCharsets.ISO_8859_1), oneParam.getBleReqOffset(), abChData, pos, len2Copy);
        }

        String pageInfo = "buildLargeParamWriteRequestCha - ctx2use:"+ctx2use+" curPage:"+curPage+" maxPage:"+maxPage+" lenValue:"+len2Copy;
        Trace.d("BtDevConnService", pageInfo);
        writeBytes2Logfile(reqInfo, null);
        writeBytes2Logfile(pageInfo, null);

        // Function 7 makes a confirmation advance the param to its next page in
        // OnObuDataResponseBtDev_ParamsWrite.
        mObuDataFunctionInUse = 0x07;
        return abChData;
    }

    /**
     * Packs several small params: context, function 3, app, db, count, delay byte, then for each
     * one name length and value length as little-endian u16, type, name and value. A param named
     * "a" with value "12" takes 5 + 1 + 2 = 8 bytes. The caller's estimate starts at 1 and adds
     * name + value + 5 per param, so estimate + 5 is exactly the size used.
     */
    private byte[] buildParamWriteRequestCha(byte ctx2use, ArrayList<BtParam> params2Request, int iTotalDataLen, byte delaySendConfig, int idxFirstTodoParam) {
        byte abChData[] = new byte[iTotalDataLen + 5];
        abChData[0] = ctx2use;
        abChData[1] = 0x03;
        abChData[2] = getTargetAppByteCode(mWriteParamsTargetApp);
        abChData[3] = getDbByteCodeFromDB2USE(mWriteParamsTargetDb);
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


    private boolean readParams2WriteResponseFromDevice() {
        if( IS_BLE_LOGFILE_ENABLED ) writeBytes2Logfile("readParams2WriteResponseFromDevice", null);
        return mDevConnection.requestReadBtCha(SIGNALS_SERVICE_GWPRO, OBU_DATA_RESPONSE);
    }

    /**
     * Returns getCopy() of each param in order, or null for a null or empty array; elements must
     * be non-null.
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

    /**
     * Requests the whole database under a fresh context and collects the paged answer: the write
     * callback flags the first read, each stored page flags a page request for the next, and the
     * last page is parsed and confirms the context. Each attempt may wait up to 30 s, and the
     * outer loop also stops once 30 s have passed. Reports the parsed params on OK, or the error
     * or TIMEOUT.
     */
    private void runParams2Read() throws Exception {
        try {
            this.mObuDataFunctionInUse = 2;
            if( IS_BLE_LOGFILE_ENABLED ) writeBytes2Logfile("runParams2Read", null);
            long iEnterTimeNs = new java.util.Date().getTime();
            final long T_TIMEOUT_MS = 30 * 1000;
            // run state machine until the request is finished, stopped or timed out
            while( mIsActive.get() && this.mReadParamsRequest ) {
                // abort after overall timeout
                long tRuntimeMs = new java.util.Date().getTime() - iEnterTimeNs;
                // The overall limit is checked only between attempts, so one long attempt can run
                // past it.
                if( tRuntimeMs > T_TIMEOUT_MS ) {
                    break;
                }
                byte newCtx = 0;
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
                // Page 0 has to come next; OnObuDataResponseBtDev_DataRead starts a new buffer
                // only for page 0 while this is 0.
                mObuDataResponsePageExpected = 0;
                // process data incoming
                // -> goal: stop (for loop) as soon as new ble_ctx has been confirmed or an error was reported
                for( long tRemainingMs = T_TIMEOUT_MS; this.mIsActive.get() && tRemainingMs > 0; tRemainingMs -= 50 ) {
                    // Confirmation or any error ends the collection; otherwise at most one read or
                    // page request is issued per 50 ms step.
                    if( mConfirmedObuDataBleCtx == mObuDataBleCtx || this.mNewErrorCode != 0 ) {
                        break;
                    }
                    if( this.mObuData2Read_needReadRequest ) {
                        this.mObuData2Read_needReadRequest = false;
                        this.mNeedAdditionalResponsePage = false;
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
                        // Asks for page mObuDataResponsePageExpected under the same context.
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
                if( this.mNewErrorCode == -2 ) {
                    Trace.d("BtDevConnService", "read params cycle failed mNewErrorCode:"+this.mNewErrorCode);
                    Thread.sleep(3 * 1000);
                }
                else if( this.mNewErrorCode == 3 ) {
                    // On an automatic retry the read stays pending and is repeated after the PIN
                    // has been set.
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
                    // A confirmed answer ends the request; the OK report with the parsed params
                    // follows after the loop.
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

    /**
     * Handles the answer to a set-PIN request: length, context and CRC checks as in the other
     * handlers, then a result byte at 10, where 1 means the PIN was taken and anything else is
     * reported as a wrong PIN. A header error code ends the worker's wait through mNewErrorCode
     * without confirming.
     */
    private synchronized void OnObuDataResponseBtDev_SetPin(byte[] resultData) {
        final int L_HEADER = 8; // header: CTX at 0, ANSWER_TYPE at 5, CRC16 at 6, data from 8
        if( !mSetPinRequestDC || mPin2Set == null || mObuDataBleCtx == 0 || resultData == null ) return;
        if(resultData.length < L_HEADER ) {
            // header incomplete
            iCntDataFormatError++;
            Trace.d("BtDevConnService", "OnObuDataResponseBtDev_RoutineRun: respo data len issue: "+resultData.length);
            mSetPin_needReadRequest = true; // retry next cycle
        }
        else {
            byte bAnswerType = this.readByteFromResponse(resultData, 5, (byte) -1);
            if( resultData[0] != (byte)(mObuDataBleCtx & 0xff) ) {
                iCntWrongCtxError++;
                Trace.d("BtDevConnService", "OnObuDataResponseBtDev_SetPin:wrong ctx - expected:"+mObuDataBleCtx+getHeaderTrace(resultData));
                mSetPin_needReadRequest = true; // retry next cycle
            }
            else {
                // CRC over the payload from byte 8 compared with the little-endian value at bytes
                // 6..7. mNewErrorCode takes the header code first, so a device error ends the wait
                // even when the CRC does not match.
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
                else if( bAnswerType == 8 ) {
                    // max request rate reached until rx timestamp
                    this.mLastPinAccepted = null;
                    // A rate limit time is taken only from an intact reply whose payload length at
                    // byte 8 is 6, with the seconds value at bytes 10..13; otherwise it is
                    // cleared.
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
                if( bAnswerType != 0 ) {
                    if( bAnswerType != 0 ) {
                        // process error
                        Trace.d("BtDevConnService", "OnObuDataResponseBtDev_SetPin: ERROR reported code:"+bAnswerType);
                    }
                    return;
                }
                // A success reply needs at least 11 bytes, header plus length plus result byte,
                // and a matching CRC. A bad CRC asks for another read; a short reply sets -1 in
                // mErrorCode only, leaving mNewErrorCode at 0, so runPinRequest times out.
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
                // Confirming ends runPinRequest's wait; mNewErrorCode then tells whether the PIN
                // was taken.
                mConfirmedObuDataBleCtx = mObuDataBleCtx;
                this.updateErrorCode(this.mErrorCode);
            }
        }
    }

    /**
     * Same checks as the set-PIN handler; result byte 10 must be 0, and any other value becomes
     * -1, reported as a data transfer error.
     */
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

    /**
     * Same checks; a result byte of 0 at 10 is success. For a large-param page the param is moved
     * to its next page before the context is confirmed, so stillMoreParamsInQueue sees any
     * remaining pages.
     */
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
                    // Only a large-param packet has offsets to advance; small params stay marked
                    // with their context and count as done.
                    if( mObuDataFunctionInUse == 7 ) {
                        this.advanceLargeParamWritePage(mObuDataBleCtx);
                    }
                    Trace.d("BtDevConnService", "OnObuDataResponseBtDev_ParamsWrite: SUCCESS reported");
                }
                else {
                    Trace.d("BtDevConnService", "OnObuDataResponseBtDev_ParamsWrite: ERROR reported"+getHeaderTrace(resultData));
                    this.mNewErrorCode = -1;
                }
                // Confirmed also on a nonzero result, where mNewErrorCode -1 then ends the request
                // with an error.
                mConfirmedObuDataBleCtx = mObuDataBleCtx;
                this.updateErrorCode(this.mErrorCode);
            }
        }
    }

    private static void parsePartialData(byte[] resultData, final int iOffsetData) {
        Trace.d("BtDevConnService", "parsePartialData: lenPartial:"+iOffsetData);
        int iOffsetPartialData = 2;
        int lenPartial = iOffsetData-2;
        // process entries while more than 2 bytes are left
        while( lenPartial > 2 ) {
            int u16DataLen = readU16FromResponse(resultData, iOffsetPartialData, 0);
            if( u16DataLen <= 0 ) {
                // entry without length -> no further entries can be located
                break;
            }
            if( u16DataLen >= 3 ) {
                int u8CheckSum = readByteFromResponse(resultData, iOffsetPartialData+2, (byte) 0);
                if( u16DataLen > 3 ) {
                    // take only the part of the entry present in the data
                    int lenParamDataPartial = iOffsetData - iOffsetPartialData - 3;
                    if( lenParamDataPartial >= u16DataLen-3 ) {
                        lenParamDataPartial = u16DataLen-3;
                    }
                    if( lenParamDataPartial > resultData.length - iOffsetPartialData - 3 ) {
                        lenParamDataPartial = resultData.length - iOffsetPartialData - 3;
                    }
                    String paramName = lenParamDataPartial > 0 ?
                            new String(resultData, iOffsetPartialData+3, lenParamDataPartial, StandardCharsets.ISO_8859_1) : "";
                    String paramValue = null;
                    int colonOffset = paramName.indexOf(":");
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

    /**
     * Moves every param sent under this context to its next page; once offset + 300 reaches the
     * value length the offset becomes null and the param is done. For 700 characters: 0, 300, 600,
     * then null.
     */
    private void advanceLargeParamWritePage(byte mObuDataBleCtx) {
        if( this.mParams2Write == null ) return;
        for(BtParam param : this.mParams2Write) {
            if( param.getBleReqCtx() != mObuDataBleCtx ) {
                continue;
            }
            if( param.getBleReqOffset() == null ) {
                // param finished - continue
                continue;
            }
            int valueLen = param.getValue() != null ? param.getValue().length() : 0;
            // Reaching or passing the end finishes: offset 600 + 300 = 900 >= 700 gives null.
            Integer newOffset = (param.getBleReqOffset()+LARGE_PARAM_PAGE_DATA_SIZE) >= valueLen ?
                    null : (param.getBleReqOffset()+LARGE_PARAM_PAGE_DATA_SIZE);
            Trace.d("BtDevConnService", "advanceLargeParamWritePage: mObuDataBleCtx:"+mObuDataBleCtx+" newOffset:"+(newOffset != null ? newOffset : "null"));
            if( IS_BLE_LOGFILE_ENABLED ) writeBytes2Logfile("advanceLargeParamWritePage: mObuDataBleCtx:"+mObuDataBleCtx+" newOffset:"+(newOffset != null ? newOffset : "null"), null);
            param.setBleReqOffset(newOffset);
        }
    }

    /**
     * A param is pending while unsent (context 0) or while a large param still has an offset;
     * false for a null queue.
     */
    private boolean stillMoreParamsInQueue(BtParam[] paramQueue) {
        if (paramQueue != null) {
            for(BtParam tmp : paramQueue) {
                if ((tmp.getBleReqCtx() == 0) || (tmp.getBleReqOffset() != null)) {
                    return true;
                }
            }
        }

        return false;
    }

	/**
	 * Unmarks every param sent under the given context and drops any large-param offset, so a
	 * large param starts over from page 0; a null list does nothing.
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
		// Writes the five-byte read request for the whole database named by db2read.
		boolean result = false;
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
			// Cleared before the write, so a flag left from an earlier request cannot trigger a
			// read before this write's result arrives.
			mObuData2Read_needReadRequest = false;
	    	result = mDevConnection.requestWriteBtCha(SIGNALS_SERVICE_GWPRO, OBU_DATA_REQUEST, data);
	    	
	    }
	    return result;
	}

	/**
	 * Packs the next packet from the queue in order. Unsent params, and a large param with pages
	 * left, are added while the payload estimate stays below iMaxPayloadLen. A large param always
	 * travels alone: if small params are packed already it waits for the next packet, and once
	 * packed nothing follows it. Whenever params are left over the delay byte is forced to 1. Each
	 * packed param gets the context, and a new large param gets offset 0.
	 */
	private boolean requestParams2WriteFromQueue(BtParam[] listParams, byte nBleCtx,int iMaxPayloadLen){
		if (IS_BLE_LOGFILE_ENABLED) {
			writeBytes2Logfile("requestParams2WriteFromQueue ->ctx2use:"+nBleCtx,null);
		}
		boolean result;
		if(listParams!=null && listParams.length>0) {
			ArrayList<BtParam> listQueuePartition = new ArrayList<>();
			byte delayString = (mbDelaySendConfig)?(byte)1:(byte)0;
			int iQueuePartitionPayloadLen = 1;
			int is1stParamIdx = -1;
			int nIdxParams = 0;
			boolean bisLargeLine = false;
			for(BtParam param:listParams) {
				// The large param packed in the previous iteration closes the packet.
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
					// A value over 350 characters becomes a large param on first sight; its offset
					// 0 also keeps it selectable while its pages are sent.
					if(param.getBleReqOffset()==null && iParamValueLen>MAX_LIMIT_SMALL_PARAM_VALUE_LENGTH){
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
					// A large param found after small params ends this packet; the small ones go
					// first, and the large one is picked up in the next round.
					if(param.getBleReqOffset()!=null){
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
						// Estimates for a large page: name plus 309 for page 0, or the value slice
						// of at most 300 plus 4 for a later page, which the builder's layout
						// matches byte for byte.
						int nLargeParamLen = iParamValueLen - param.getBleReqOffset();
						if(param.getBleReqOffset()==0){
							iParamPayloadLen+=309;
						}else{
							// following chunks of a large param carry at most 300 value chars
							iParamPayloadLen=((nLargeParamLen>300)?300:nLargeParamLen)+4;
						}
					}else{
						iParamPayloadLen+=iParamValueLen+1+1+1+1+1;
					}
					// Strictly below the limit: with a running total of 381, a 9-byte param would
					// make 390, which is refused, and the packet goes out with delay byte 1.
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

	/**
	 * Five bytes: context, function 2, app byte, db byte and 0xFF.
	 */
	private byte[] buildParamReadRequestCha(byte nBleCtx,byte appCodeDbCode, ArrayList<BtParam> paramList){
		byte[] data = new byte[5];
		data[0] = nBleCtx;
		data[1] = 2;
		data[2] = getTargetAppByteCode(mReadParamsTargetApp);
		data[3] = appCodeDbCode;
		data[4] = (byte)0xff; 
		return data;
	}

	/**
	 * Two passes: count the ids whose group and signal id are both non-zero, then wrap each in a
	 * new BtSignal in the same order. Returns an empty array when none qualify and null only for
	 * null or empty input.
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
	 * Same by name: signals with a non-empty name are kept as their getCopy() results, in order.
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
	
	/**
	 * Reads every requested signal within 45 s. Each round packs the signals still at context 0
	 * under a new context, at most 25 ids or names up to 390 bytes, and waits up to 10 s for the
	 * paged answer, whose parser writes values into mSignals2Read. Errors, timeouts and failed
	 * writes unmark that context's signals; write failures retry, other errors end the request
	 * with a callback. Reports OK with the array once every signal was requested and confirmed.
	 */
	private void runSignals2Read() throws Exception {
		try {
			mObuDataFunctionInUse = 1;
			if (IS_BLE_LOGFILE_ENABLED) {
				writeBytes2Logfile("runSignals2Read",null);
			}
			int signalsCycleTimeOut = 45000;
			long signalsCycleStartTime = new Date().getTime(); 
			Trace.d("BtDevConnService", "runSignals2Read =RSC= new start time:"+(new Date().getTime()-signalsCycleStartTime));
			while (mIsActive.get() && stillMoreSignals2Read(mSignals2Read) && (new Date().getTime()-signalsCycleStartTime)<=signalsCycleTimeOut){

				// int arithmetic, then a byte cast: 127 + 1 = 128 is stored as -128, and -1 jumps
				// to 1.
				int iCtx2Use = (mObuDataBleCtx != -1) ? mObuDataBleCtx + 1 : 1;
				mObuDataBleCtx = (byte)iCtx2Use;
				mNewErrorCode = (byte) 0;
				Trace.d("BtDevConnService", "stillMoreSignals2Read =RSC= appctx: " + mReadSignalsCtx + " newBleCtx:" + mObuDataBleCtx+" time:"+(new Date().getTime()-signalsCycleStartTime));
				if(requestSignals2Read(mSignals2Read, mObuDataBleCtx)){
					Trace.d("BtDevConnService", "stillMoreSignals2Read -> requested");
					mObuDataResponsePageExpected = 0;
					// This 10 s wait covers all pages of the answer, page requests included.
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
								mObuData2Read_needReadRequest = true;
								Thread.sleep(3000);
							}
						} else if (mNeedAdditionalResponsePage ) {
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
					// -2 was set by OnObuDataRequestBtDev, which already unmarked the signals, so
					// the next round requests them again.
					if (mNewErrorCode==-2){
						Trace.d("BtDevConnService", "=RSC= read signals cycle failed mNewErrorCode:" + mNewErrorCode);
						Thread.sleep(3000);
					} else if (mNewErrorCode==3){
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
						// Unmarks this request's signals before the error report ends the whole
						// read.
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
					resetFailedContext(mSignals2Read, mObuDataBleCtx);
					Thread.sleep(3000);
					continue;
				}
				Trace.d("BtDevConnService", "finished request cycle for ctx:" + mObuDataBleCtx+" time:"+(new Date().getTime()-signalsCycleStartTime));
			}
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
				// Back to 0, so a late response finds no function in use and
				// OnObuDataResponseBtDev drops it.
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
	 * True while any signal still has context 0, that is, has not been requested yet; false for a
	 * null array.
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
	
	/**
	 * Unmarks the signals of one request so the next round packs them again.
	 */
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

	/**
	 * Marks and packs the next signals still at context 0. By name each adds its length plus two
	 * bytes, and a name that would bring the request to 390 bytes or more is skipped this round;
	 * by id each adds two bytes, up to 25. Returns false when nothing was packed.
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
				// Signals already marked count as length 0 here, so they are skipped like unnamed
				// ones.
				if (sigNameLen <= 0 || requestCharsaLen + 2 + sigNameLen >= MAX_LEN_SIGNALS_REQUEST)
					continue;
				if (idx2start == -1)
					idx2start = idx;
				sig.setBleReqCtx(bleReqCtx);
				sig2read.add(sig);
				requestCharsaLen += sigNameLen + 2; // 2 for length
				numSignals2read++;
				if (requestCharsaLen >= MAX_LEN_SIGNALS_REQUEST)
					break;
			} else {
				// Already marked signals are skipped, so each round picks up where the last one
				// stopped.
				if (sig.getBleReqCtx() == 0 && numSignals2read < LIMIT_SIGNALS_PER_REQUEST) {
					if (idx2start == -1)
						idx2start = idx;
					sig.setBleReqCtx(bleReqCtx);
					sig2read.add(sig);
					numSignals2read++;
					requestCharsaLen += 2;
					if (numSignals2read >= LIMIT_SIGNALS_PER_REQUEST)
						break;
				}
			}
		}
		if (numSignals2read > 0) {
			Trace.d("BtDevConnService", "requestSignals2Read: =RSC= num2request:"+numSignals2read+" first:"+idx2start);
			if (IS_BLE_LOGFILE_ENABLED)
				writeBytes2Logfile("requestSignals2Read n:"+numSignals2read+" f:"+idx2start, null);
			byte[] values = buildSignalRequestCha(bleReqCtx, sig2read, requestCharsaLen);
			// Cleared before the write, so only this write's result can raise it.
			mObuData2Read_needReadRequest = false;
			return mDevConnection.requestWriteBtCha(SIGNALS_SERVICE_GWPRO, OBU_DATA_REQUEST, values);
		}
		return false;
	}

	/**
	 * The array is exactly the caller's length: 5 + 2n bytes by id, or 5 plus two length bytes and
	 * the name per signal by name, so names of 3 and 5 characters give 5 + 5 + 7 = 17 bytes. The
	 * payload length byte holds the number of entries, not bytes.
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
		if (length <= 5 || length > MAX_LEN_SIGNALS_REQUEST || (!mReadSignalsByName && (num2read <= 0 || num2read > LIMIT_SIGNALS_PER_REQUEST))) {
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
		// The count is the number of signals, at most 25 by id; the response timeout byte before
		// it is always 0.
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
					System.arraycopy(aSigName.getBytes(StandardCharsets.ISO_8859_1), 0, values, iTarget, nameLen);
					iTarget += nameLen;
				}
			}
		} else {
			for (idx = 0; idx < num2read; idx++) {
				idx2 = idx * 2; // 2 bytes per signal
				BtSignalIds sigid = sig2read.get(idx) != null ?  sig2read.get(idx).getIds() : null;
				if (sigid != null) {
					values[idx2 + 5] = sigid.groupId; // 2 bytes per ID, index starts at 5
					values[idx2 + 6] = sigid.signalId;
				}
			}
		}
		return values;
	}


	/**
	 * Write result for any full-set request, routed by mObuDataFunctionInUse. Success raises that
	 * function's need-read flag, which the worker turns into a read of the response
	 * characteristic; for an update it also adds the write time. Failure unmarks the signals or
	 * params sent under the current context.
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
			// -2 ends the worker's wait; the signal, read and write workers then retry after 3 s.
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
				// Write time of the current update packet, counted from the timestamp runObuUpdate
				// set before the write.
				long addedWriteTime = (new Date()).getTime() - mObuUpdateLastWriteStart;
				if (IS_BLE_LOGFILE_ENABLED)
					writeBytes2Logfile("addedWriteTime:" + addedWriteTime, null);
				mObuUpdateTotalWriteTime += addedWriteTime;
				mUpdate_needReadRequest = true;
			}
		}
	}

	/**
	 * Service not enabled (2) and the local negative codes all fall to DATA_TRANSFER_ERROR.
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
	 * Read result for any full-set request, routed the same way; each handler ignores null input.
	 * A function code of 0, after a finished signal read, drops the response.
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
		if (data == null) { // FALSE - ERROR
			Trace.d("BtDevConnService", "OnObuDataResponseBtDev: mObuDataFunctionInUse:" + mObuDataFunctionInUse + " NEW_ERROR_READ_FAILURE");
			// A failed read ends the worker's wait with -3, which the workers report as a data
			// transfer error or, for an update, as a rejection or abort.
			mNewErrorCode = -3; // read failure
		}
	}



	/**
	 * Drops a partly collected response; with -1 as the expected page no page is accepted as page
	 * 0 until a worker sets it to 0 again.
	 */
	private void clearObuDataRead() {
		mObuData2ReadRawData = null;
		mObuDataRawDataOffset = 0;
		mObuDataResponsePageMax = 0;
		mObuDataResponsePageExpected = -1;
		mObuData2Read_needReadRequest = false;
	}

	/**
	 * Collects a paged read answer. Page 0 carries the total size as u16 at byte 8 and allocates
	 * the buffer, and each page's payload from byte 8 on is appended. A page below the page count
	 * asks for the next; the page equal to the count is the last, triggers parsing and confirms
	 * the context if parsing left mErrorCode at 0. Wrong context or a short page asks for a
	 * re-read, a CRC error re-reads or re-requests, and a page out of order re-requests the
	 * expected one.
	 */
	private synchronized void OnObuDataResponseBtDev_DataRead(byte[] data)
	{
        boolean crcOk = false;
		if (mObuDataFunctionInUse != 0 && mObuDataBleCtx != 0 && data != null) {
			// the response header is 8 bytes long, the error code is at offset 5
			if (data.length < BLE_HEADER_LEN) {
				iCntDataFormatError++;
				Trace.d("BtDevConnService", "OnObuDataResponseBtDev_ParamsRead: respo data len issue: "+data.length+getHeaderTrace(data));
				mObuData2Read_needReadRequest = true; // needs new request
				return;
			}
            byte header_error_code = readByteFromResponse(data, BLE_HEADER_IDX_ERROR, (byte)-1);
			// header: [0] ctx, [1..2] page no, [3..4] page count, [5] error code, [6..7] crc16 of the payload
			if (data[0] != (byte)(mObuDataBleCtx & 255)) {
				if (IS_BLE_LOGFILE_ENABLED)
					writeBytes2Logfile("WRONG_CTX", data);
				iCntWrongCtxError++;
				Trace.d("BtDevConnService", "OnObuDataResponseBtDev_DataRead:wrong ctx - expected:"+mObuDataBleCtx+" read:"+data[0]+getHeaderTrace(data));
				mObuData2Read_needReadRequest = true; // needs new request
				return;
			}
			// The page count is the last page's number: a two-page answer has count 1, with pages
			// 0 and 1.
			int pageNo = readU16FromResponse(data, BLE_HEADER_IDX_PAGENUM, 0);
			int pageTotalNum = readU16FromResponse(data, BLE_HEADER_IDX_PAGEMAX, 0);
			int header_crc16 = readU16FromResponse(data, BLE_HEADER_IDX_CRC, 0);
            int data_crc16 = mCrcInst.calc(data, BLE_HEADER_LEN, data.length - BLE_HEADER_LEN);
            crcOk = data_crc16 == header_crc16;

			// Set before the CRC check, so a device error ends the wait even when the CRC does not
			// match.
			mNewErrorCode = header_error_code;
			// wrong pin: forget the last accepted one
			if (header_error_code != 0 && header_error_code != 2 && header_error_code == 4)
				mLastPinAccepted = null;
			if (header_error_code != 0) {
				Trace.d("BtDevConnService", "OnObuDataResponseBtDev_DataRead: ERROR reported code:"+header_error_code);
				clearObuDataRead();
				return;
			} else if (pageNo == 0 && mObuDataResponsePageExpected == 0) {
				// The total counts its own two bytes. Only a total of at least 2 with a matching
				// CRC and a valid page count allocates the buffer.
				int totalSizeResponse = readU16FromResponse(data, BLE_HEADER_LEN, 0);
				// first page ...
				if (header_error_code == 0 && totalSizeResponse >= 2 && pageTotalNum != U16_ERROR_CODE_PAGES && crcOk) {
					mObuData2ReadRawData = new byte[totalSizeResponse];
				}
				// mErrorCode is cleared for the new answer, and the page count becomes the
				// reference that every later page must repeat.
				mErrorCode = header_error_code;
				mObuDataRawDataOffset = 0;
				mObuDataResponsePageMax = pageTotalNum;
				Trace.d("BtDevConnService", "OnObuDataResponseBtDev_DataRead: new response" +
						" totalLen:"+totalSizeResponse+" partLen:"+data.length+" pages:"+pageNo+" / "+pageTotalNum);
			}
			// Checked on every page, not only the first.
			if (pageTotalNum == U16_ERROR_CODE_PAGES || pageNo == U16_ERROR_CODE_PAGES) {
				// 0xFFFF page values - data format error
                iCntDataFormatError++;
                mErrorCode = -1;
                clearObuDataRead();
                Trace.d("BtDevConnService", "OnObuDataResponseBtDev_DataRead: DATA FORMAT ERROR" +
                        " page error code:"+pageNo+" num:"+pageTotalNum+getHeaderTrace(data));
            } else if (!crcOk) {
				iCntDataFormatError++;
				Trace.d("BtDevConnService", "OnObuDataResponseBtDev_ParamsRead: CRC ERROR"+getHeaderTrace(data));
				// With page 0 expected the worker re-reads the response characteristic; otherwise
				// it re-requests the expected page by number.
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
				// Example: a 308-byte page at offset 300 of a 500-byte buffer brings 300 bytes
				// where 200 are free, so the collected data is discarded.
				mErrorCode = -1;
				Trace.d("BtDevConnService", "OnObuDataResponseBtDev_DataRead: DATA FORMAT ERROR" +
						" page exceeds total size - partLen:"+data.length+" offset:"+mObuDataRawDataOffset+
						" total:"+mObuData2ReadRawData.length+getHeaderTrace(data));
				clearObuDataRead();
			} else {
				// Example: a total of 500 sent as 300 + 200 over pages 0 and 1, count 1. Page 0
				// stores 300 bytes at offset 0 and asks for page 1, whose 200 bytes land at offset
				// 300 and complete the buffer.
				if (pageNo < pageTotalNum) {
					Trace.d("BtDevConnService", "OnObuDataResponseBtDev_DataRead: response partial data"+
							" - partLen:"+data.length+" page:"+pageNo+" / "+pageTotalNum);
					int partDataLen = data.length - 8;
					System.arraycopy(data, 8, mObuData2ReadRawData, mObuDataRawDataOffset, partDataLen);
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
					// Parsing may set mErrorCode to -1, which keeps the context unconfirmed so the
					// worker ends in TIMEOUT.
					OnObuData_ParseDataRead();
					if (mErrorCode == 0) {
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



    /**
     * The buffer starts with its own u16 length, which must equal both the buffer size and the
     * bytes received; otherwise mErrorCode becomes -1 and nothing is stored. Blocks follow. By id
     * a block is u16 block size, group, id, quality, type, value; by name it is u16 name length,
     * u16 value length, type, quality, name, value. Matching entries of mSignals2Read get state,
     * value, type and the context through updateDataWithBleCtx.
     */
    private synchronized void OnObuData_ParseSignalsRead() {
        Trace.d("BtDevConnService", "OnObuData_ParseSignalsRead:parsing data total len:" + mObuData2ReadRawData.length + " pages: " + mObuDataResponsePageMax);

        long timestamp = new Date().getTime();
        int signalsProcessed = 0;

        // With a total of 40 both the buffer length and the fill position must be 40.
        int expectedDataLen = readU16FromResponse(mObuData2ReadRawData, 0, 0);
        if (expectedDataLen != mObuData2ReadRawData.length || expectedDataLen != mObuDataRawDataOffset) {
            Trace.d("BtDevConnService", "OnObuData_ParseSignalsRead: DATA FORMAT ERROR expectedDataLen:" + expectedDataLen + " readLen:" + mObuData2ReadRawData.length
                    + " mObuDataRawDataOffset:" + mObuDataRawDataOffset);
            mErrorCode = -1;
            // Clear any data read already:
            clearObuDataRead();
            Trace.d("BtDevConnService", "OnObuData_ParseSignalsRead: parsed signals: " + signalsProcessed);
            return;
        }

        int offset = 2;// skip first two byte which specifies the length
        int bytesRemaining = mObuData2ReadRawData.length - offset;

        while (bytesRemaining > 6) {
            int signalBlockSize=0;

            if (mReadSignalsByName) {
                int signalLength = readU16FromResponse(mObuData2ReadRawData, offset, 0);
                int val_length = readU16FromResponse(mObuData2ReadRawData, offset + 2, 0);
                // A name block is six header bytes plus name and value: name length 3 and value
                // length 4 give 13.
                signalBlockSize = 6 + signalLength + val_length;
                byte actualVtype = readByteFromResponse(mObuData2ReadRawData, offset + 4, (byte) 0);
                byte vQuality = readByteFromResponse(mObuData2ReadRawData, offset + 5, (byte) 0);
                BtSignal.SignalState state;
                // Quality byte: 0 valid, 1 invalid, 2 not available, 4 target time, 0x1E timeout,
                // anything else invalid.
                if (vQuality == (byte) 0x00) {
                    state = BtSignal.SignalState.VALID;
                } else if (vQuality == (byte) 0x01) {
                    state = BtSignal.SignalState.INVALID;
                } else if (vQuality == (byte) 0x02) {
                    state = BtSignal.SignalState.NOT_AVAILABLE;
                } else if (vQuality == (byte) 0x04) {
                    state = BtSignal.SignalState.TARGETTIME;
                } else if (vQuality == (byte) 0x1E) {
                    state = BtSignal.SignalState.TIMEOUT;
                } else {
                    state = BtSignal.SignalState.INVALID;
                }
                // Read the name value:
                String signalName = null;
                if (signalLength > 0) {
                    if ((offset + 6 + signalLength) <= mObuData2ReadRawData.length) {
                        signalName = new String(mObuData2ReadRawData, (offset + 6), signalLength, StandardCharsets.ISO_8859_1);
                    }
                }
                // Read the value:
                String signalValue = null;
                if (signalBlockSize>0) {
                    int signalValPos = offset + 6 + signalLength;
                    if ((signalValPos + val_length) <= mObuData2ReadRawData.length) {
                        // Value types: 0 text and 1 list, both without a trailing zero byte; 2 and
                        // 0x82 read four bytes as a little-endian int; 9 raw bytes as hex. Other
                        // types leave the value null while the state is still stored.
                        if (actualVtype == 0x00) {
                            // This is just a string:
                            if (mObuData2ReadRawData[signalValPos + val_length - 1] == 0) {
                                // Skip the 0 terminating byte:
                                val_length = val_length - 1;
                            }
                            if (val_length > 0) {
                                signalValue = new String(mObuData2ReadRawData, signalValPos, val_length, StandardCharsets.ISO_8859_1);
                            }
                        } else if (actualVtype == 0x01) {
                            // This is a list - we just push the string / terminating 0 byte for now:
                            if (mObuData2ReadRawData[signalValPos + val_length - 1] == 0) {
                                // Skip the 0 terminating byte:
                                val_length = val_length - 1;
                            }
                            if (val_length > 0) {
                                signalValue = new String(mObuData2ReadRawData, signalValPos, val_length, StandardCharsets.ISO_8859_1);
                            }
                        } else if (actualVtype == 0x02 && val_length==4) {
                            signalValue = Integer.toString(readIntFromResponse(mObuData2ReadRawData, signalValPos, 0));
                        } else if (actualVtype == (byte)0x82 && val_length==4) {
                            signalValue = Integer.toString(readIntFromResponse(mObuData2ReadRawData, signalValPos, 0));
                        } else if (actualVtype == (byte)0x09) {
                            // This is an array value:
                            signalValue = "[";
                            for (int bytePos = signalValPos; bytePos < (signalValPos + val_length); bytePos++) {
                                signalValue += String.format(" %02X", mObuData2ReadRawData[bytePos]);
                            }
                            signalValue += " ]";
                        } else {
                            // NOT KNOWN
                            Trace.d("BtDevConnService", "OnObuData_ParseSignalsRead:signal type not supported: " + actualVtype);
                        }
                    }
                }

                updateSignalValue(mSignals2Read, signalName, state, signalValue, actualVtype, timestamp, mObuDataBleCtx);
                signalsProcessed++;
            } else {
                // The signal format if using id and group:
                signalBlockSize = readU16FromResponse(mObuData2ReadRawData, offset, 0);
                // Minimum size should be 6 just for the header - everything else is optional
                if (signalBlockSize >= 6 && signalBlockSize <= bytesRemaining) {
                    byte groupId = readByteFromResponse(mObuData2ReadRawData, offset + 2, (byte) 0);
                    byte id = readByteFromResponse(mObuData2ReadRawData, offset + 3, (byte) 0);
                    byte vQuality = readByteFromResponse(mObuData2ReadRawData, offset + 4, (byte) 0);
                    byte actualVtype = readByteFromResponse(mObuData2ReadRawData, offset + 5, (byte) 0);

                    BtSignal.SignalState state;
                    if (vQuality == (byte) 0x00) {
                        state = BtSignal.SignalState.VALID;
                    } else if (vQuality == (byte) 0x01) {
                        state = BtSignal.SignalState.INVALID;
                    } else if (vQuality == (byte) 0x02) {
                        state = BtSignal.SignalState.NOT_AVAILABLE;
                    } else if (vQuality == (byte) 0x04) {
                        state = BtSignal.SignalState.TARGETTIME;
                    } else if (vQuality == (byte) 0x1E) {
                        state = BtSignal.SignalState.TIMEOUT;
                    } else {
                        state = BtSignal.SignalState.INVALID;
                    }

                    String signalValue = null;
                    // The value is the block size minus the six header bytes: a block of 10 holds
                    // a 4-byte value.
                    int val_length = signalBlockSize - 6;
                    if (val_length > 0) {
                        if (actualVtype == 0x00) {
                            // This is just a string:
                            if (mObuData2ReadRawData[offset + 6 + val_length - 1] == 0) {
                                // Skip the 0 terminating byte:
                                val_length = val_length - 1;
                            }
                            if (val_length > 0) {
                                signalValue = new String(mObuData2ReadRawData, offset + 6, val_length, StandardCharsets.ISO_8859_1);
                            }
                        } else if (actualVtype == 0x01) {
                            // This is a list - we just push the string / terminating 0 byte for now:
                            if (mObuData2ReadRawData[offset + 6 + val_length - 1] == 0) {
                                // Skip the 0 terminating byte:
                                val_length = val_length - 1;
                            }
                            if (val_length > 0) {
                                signalValue = new String(mObuData2ReadRawData, offset + 6, val_length, StandardCharsets.ISO_8859_1);
                            }
                        } else if (actualVtype == 0x02 && val_length==4) {
                            signalValue = Integer.toString(readIntFromResponse(mObuData2ReadRawData, offset+6, 0));
                        } else if (actualVtype == (byte)0x82 && val_length==4) {
                            signalValue = Integer.toString(readIntFromResponse(mObuData2ReadRawData, offset+6, 0));
                        } else if (actualVtype == (byte)0x09) {
                            // This is an array value:
                            signalValue = "[";
                            for (int bytePos = offset + 6; bytePos < (offset + signalBlockSize); bytePos++) {
                                signalValue += String.format(" %02X", mObuData2ReadRawData[bytePos]);
                            }
                            signalValue += " ]";
                        } else {
                            // NOT KNOWN
                            Trace.d("BtDevConnService", "OnObuData_ParseSignalsRead:signal type not supported: " + actualVtype);
                        }
                    }

                    updateSignalValue(mSignals2Read, groupId, id, state, signalValue, actualVtype, timestamp, mObuDataBleCtx);
                    signalsProcessed++;
                } else {
                    // a block outside the valid size range cannot be skipped
                    break;
                }
            }

            offset += signalBlockSize;
            bytesRemaining -= signalBlockSize;
        }

        Trace.d("BtDevConnService", "OnObuData_ParseSignalsRead: parsed signals: " + signalsProcessed);
    }


    /**
     * After the same length check, the payload from byte 2 is XML text, decoded byte for byte and
     * unstreamed into an FvDataList. The list named after the target database becomes BtParams,
     * leaving out the two PIN parameters. Success replaces mParams2Read; an exception sets -1,
     * which blocks confirmation so the read ends in TIMEOUT.
     */
    private synchronized void OnObuData_ParseParamsRead() {
        Trace.d("BtDevConnService", "OnObuData_ParseParamsRead:parsing data total len:" + mObuData2ReadRawData.length + " pages: " + mObuDataResponsePageMax);

        int readLen = mObuData2ReadRawData.length ;
        int expectedDataLen = readU16FromResponse(mObuData2ReadRawData, 0, 0);
        if (readLen != expectedDataLen || expectedDataLen != mObuDataRawDataOffset) {
            Trace.d("BtDevConnService", "OnObuData_ParseParamsRead: DATA FORMAT ERROR expectedDataLen:" + expectedDataLen + " readLen:" + mObuData2ReadRawData.length
                    + " mObuDataRawDataOffset:" + mObuDataRawDataOffset);
            mErrorCode = -1;
            // Clear any data read already:
            clearObuDataRead();
            Trace.d("BtDevConnService", "OnObuDataResponseBtDev_ParamsRead: parsed params: 0");
            return;
        }


        int numParsedParams = 0;
        ArrayList<BtParam> parsedParams = null;
        try {

            // Skip the first 2 bytes - this is just the size info.
            // Now read the string which contains the XML for this:

            String dataXml;
            // A total of exactly 2 means an empty payload and yields an empty parameter array.
            if (expectedDataLen > 2) {
                // Convert the rest to a string using the ISO-8859 encoding which guarantees that 1:1 bytes<->characters map:
                dataXml = new String(mObuData2ReadRawData, 2, (expectedDataLen - 2), StandardCharsets.ISO_8859_1);

                // getItemOrThrow looks up the list named by getDbNameString; its exception is
                // caught below like a parse failure.
                FvDataList resultFvList = (FvDataList) FvDataXmlStreamer.unstreamLight(new StringReader(dataXml));
                FvDataList dbList = resultFvList != null ? resultFvList.getItemOrThrow(getDbNameString(mReadParamsTargetDb), FvDataList.class) : null;
                parsedParams = parseBtParamsFromFvList(dbList);
                numParsedParams = parsedParams != null ? parsedParams.size() : 0;

                if (IS_BLE_LOGFILE_ENABLED) {
                    // The parsed params, not the raw XML, so the PIN parameters left out there
                    // stay out of the logfile too.
                    StringBuilder paramsLog = new StringBuilder();
                    for (BtParam param : parsedParams) {
                        paramsLog.append(' ').append(param.getName()).append('=').append(param.getValue());
                    }
                    writeBytes2Logfile("OnObuData_ParseParamsRead params:" + paramsLog, null);
                }

                Trace.d("BtDevConnService", "OnObuData_ParseParamsRead: numParams parsed:" + (parsedParams != null ? parsedParams.size() : "-"));
            } else {
                Trace.d("BtDevConnService", "OnObuData_ParseParamsRead: numParams parsed:0" + " (total data len=2)");
            }

        } catch (Exception xex) {
            Trace.e("BtDevConnService", "OnObuData_ParseParamsRead: Failed due to exception: ", xex);
            mErrorCode = -1;
        }

        Trace.d("BtDevConnService", "OnObuDataResponseBtDev_ParamsRead: parsed params: " + numParsedParams);

        if (mErrorCode==0) {
            // We just finished parsing the data...
            mParams2Read = parsedParams != null ? parsedParams.toArray(new BtParam[0]) : new BtParam[0];
        }

    }




    /**
     * Updates the first signal with the same group and signal id; a response entry that matches
     * none is dropped. The guard tests mSignals2Read, which every caller also passes as
     * signalArray.
     */
    private void updateSignalValue(BtSignal[] signalArray, byte ids, byte idc, BtSignal.SignalState state, String strval, byte actualVtype, long timestamp, byte bleCtx) {
        if (mSignals2Read == null || mSignals2Read.length <= 0) {
            // Ignore signal update in case that mSignals2Read was not defined.
        } else {
            BtSignal signal2Update = null;
            int idx = 0;
            for (BtSignal curSig : signalArray) {
                if (curSig.hasSameIds(ids, idc)) {
                    signal2Update = curSig;
                    break;
                }
                idx++;
            }
            if (signal2Update != null) {
                Trace.d("BtDevConnService", "updateSignalValue idx: " + idx + " ctx:" + bleCtx + String.format(" ids:%02X-%02X", ids, idc) + " state:" + (state != null ? state : "null") + " type:" + actualVtype);
                signal2Update.updateDataWithBleCtx(state, strval, timestamp, actualVtype, bleCtx);
            }
        }
    }

    /**
     * Same by exact, case-sensitive name.
     */
    private void updateSignalValue(BtSignal[] signalArray, String name, BtSignal.SignalState state, String strval, byte actualVtype, long timestamp, byte bleCtx) {
        if (mSignals2Read == null || mSignals2Read.length <= 0) {
            // Ignore signal update in case that mSignals2Read was not defined.
        } else {
            BtSignal signal2Update = null;
            int idx = 0;
            for (BtSignal curSig : signalArray) {
                if (curSig.getName()!= null && curSig.getName().equals(name)) {
                    signal2Update = curSig;
                    break;
                }
                idx++;
            }
            if (signal2Update != null) {
                Trace.d("BtDevConnService", "updateSignalValue idx: " + idx + " ctx:" + bleCtx + " name:" + name + " state:" + (state != null ? state : "null") + " type:" + actualVtype);
                signal2Update.updateDataWithBleCtx(state, strval, timestamp, actualVtype, bleCtx);
            }
        }
    }

    //########### Read from the byte buffer helper methods:
    private static byte readByteFromResponse(byte[] buf4Read, int offset, byte deflt) {
        // Returns the default, not an exception, when the offset is past the end.
        return buf4Read.length >= (offset + 1) ?
                buf4Read[offset] : deflt;
    }

    /**
     * Little-endian u16 in 0..65535: bytes 34 12 give 0x1234 = 4660; the default when fewer than
     * two bytes remain.
     */
    private static int readU16FromResponse(byte[] buf4Read, int offset, int deflt) {
        return buf4Read.length >= (offset + 2) ?
                ((buf4Read[offset] & 0xFF) |
                        ((buf4Read[offset + 1] & 0xFF) << 8)) : deflt;
    }

    /**
     * Little-endian signed 32-bit value: FF FF FF FF gives -1.
     */
    private static int readIntFromResponse(byte[] buf4Read, int offset, int deflt) {
        return buf4Read.length >= (offset + 4) ?
                ((buf4Read[offset] & 0xFF) |
                        ((buf4Read[offset + 1] & 0xFF) << 8) |
                        ((buf4Read[offset + 2] & 0xFF) << 16) |
                        ((buf4Read[offset + 3] & 0xFF) << 24)) : deflt;
    }

    /**
     * The bytes are masked and shifted as long, so the seconds value is unsigned before it is
     * turned into milliseconds like Date.getTime(); null when four bytes are missing.
     */
    private static Long readTimestampFromResponse(byte[] buf4Read, int offset) {

        Long ret = null;
        if (buf4Read.length >= (offset + 4)) {

            long epoch = ((buf4Read[offset] & 0xFF) |
                    ((long) (buf4Read[offset + 1] & 0xFF) << 8) |
                    ((long) (buf4Read[offset + 2] & 0xFF) << 16) |
                    ((long) (buf4Read[offset + 3] & 0xFF) << 24));
            // The epoch is in seconds since 01/01/1970, must be multiplied by 1000 for setting to general timestamp function
            epoch *= 1000;
            ret = epoch;

        }

        return ret;
    }

    @SuppressWarnings("SameParameterValue")
    private static int readUnsignedByteAsIntFromResponse(byte[] buf4Read, int offset, int deflt) {
        return buf4Read.length >= (offset + 1) ?
                (buf4Read[offset] & 0xFF) : deflt;
    }


    /**
     * Writes the low 16 bits little-endian, so 300 becomes 2C 01; does nothing if two bytes do not
     * fit.
     */
    private static void writeU16ToRequest(byte[] buf4Write, int offset, int valToWrite) {
        if (buf4Write!=null && buf4Write.length>=(offset+2)) {
            buf4Write[offset] = (byte) (valToWrite & 0xFF);
            buf4Write[offset + 1] = (byte) ((valToWrite >> 8) & 0xFF);
        }
    }

    /**
     * Page request: context, 0x0F, u16 page number, four bytes. Context 0 or page 0 fail without
     * writing. The flag is cleared first; the callers raise it again when the write fails.
     */
    private boolean requestAdditionalPage(byte cmdId, byte pageNum) {
        // Currently just request the one page of information:
        mNeedAdditionalResponsePage = false;
        boolean writeSucceed;
        if (cmdId == 0 || pageNum == 0) {
            if (IS_BLE_LOGFILE_ENABLED) {
                writeBytes2Logfile("requestAdditionalPage page:" + pageNum, null);
            }
            writeSucceed = false;
        } else {
            byte[] reqData = new byte[4];
            reqData[0] = cmdId;
            reqData[1] = (byte) 0xF;
            writeU16ToRequest(reqData, 2, pageNum);
            writeSucceed = mDevConnection.requestWriteBtCha(SIGNALS_SERVICE_GWPRO, OBU_DATA_REQUEST, reqData);
        }
        return writeSucceed;
    }

    /**
     * Hex of at most the first eight bytes, for trace lines.
     */
    private static String getHeaderTrace(byte[] respData) {
        String ret = " header:";
        if (respData != null) {
            for (int headerIndex = 0; headerIndex < 8; headerIndex++) {
                if (headerIndex >= respData.length) {
                    break;
                }
                ret += String.format("%02X ", (byte) (respData[headerIndex] & 0xFF));
            }
        }
        return ret;
    }

    /**
     * Publishes a code to BleAuth and the transport; callers pass mErrorCode, so per-request
     * outcomes such as timeouts are not published here.
     */
    private void updateErrorCode(byte bleErrorCode) {
        if (mBleAuth!=null) {
            mBleAuth.updateBleErrorCode(bleErrorCode);
        }
        if (mDevConnection!=null) {
            mDevConnection.updateBleErrorCode(bleErrorCode);
        }
    }


    //######### Interface IBtDevConn


    @Override
    public boolean isDeviceConnected() {
        // Asks the transport's connected device, while isConnected only reports isActive().
        FleetDev connectedDevice = mDevConnection!=null ? mDevConnection.getConnectedDevice() : null;
        if (connectedDevice!=null) {
            return connectedDevice.isConnected();
        } else {
            return false;
        }
    }

    @Override
    public DevConnType getConnType() {
        return DevConnType.DEV_CONN_TYPE_BLE;
    }

    @Override
    public String getCurHostName() {
        FleetDev connectedDevice = mDevConnection!=null ? mDevConnection.getConnectedDevice() : null;
        if (connectedDevice!=null) {
            return connectedDevice.getDeviceName();
        } else {
            return "";
        }
    }

    @Override
    public OBU.OBUType getCurObuType() {
        FleetDev connectedDevice = mDevConnection!=null ? mDevConnection.getConnectedDevice() : null;
        if (connectedDevice!=null) {
            return connectedDevice.getObuType();
        } else {
            return null;
        }
    }

    /**
     * Null and unknown databases give 0.
     */
    private static byte getDbByteCodeFromDB2USE(DB2USE db) {
        if (db!=null) {
            switch (db) {
                case CPARAMS:
                    return (byte)0x1;
                case CPROCS:
                    return (byte)0x2;
                case CINSTALL:
                    return (byte)0x3;
                case CGEOFENCE:
                    return (byte)0x4;
                case CPROVPERM:
                    return (byte)0x5;
                case CPROVCONN:
                    return (byte)0x6;
                default:
                    return (byte)0x0;
            }
        } else {
            return (byte) 0;
        }
    }

    /**
     * Name of the list OnObuData_ParseParamsRead looks up in the unstreamed XML; null for null or
     * unknown databases.
     */
    private static String getDbNameString(DB2USE db) {
        if (db!=null) {
            switch (db) {
                case CPARAMS:
                    return "CPARAMS";
                case CPROCS:
                    return "CPROCS";
                case CINSTALL:
                    return "CINSTALL";
                case CGEOFENCE:
                    return "CGEOFENCE";
                case CPROVPERM:
                    return "CPROVPERM";
                case CPROVCONN:
                    return "CPROVCONN";
                default:
                    break;
            }
        }
        return null;
    }





    //############## Private Methods: Parsing/Writing:

    /**
     * Converts a Fv-list to BtParams.
     *
     * !!! Excludes the maintenance pin and the Bluetooth PIN.
     */
    private static ArrayList<BtParam> parseBtParamsFromFvList(FvDataList list) {
        ArrayList<BtParam> params = new ArrayList<>();
        if(list!=null) {
            String name;
            for(int idx=0;idx<list.getNumItems();++idx){
                IFvData fvItem= list.getItemAt(idx);
                name = fvItem.getFeature();
                // Skip any parameters of interest which are not to be transmitted!
                if("p_maint_pin".equals(name) || "p_BtPIN".equals(name)){
                    continue;
                }
                // Each kept item becomes a BtParam with the feature as name, the value as FvHelper
                // renders it and the type byte from translateByteTypeFromFvType.
                params.add(new BtParam(null, name, FvHelper.translateParamFvValue(fvItem, true), translateByteTypeFromFvType(fvItem)));
            }

        }
        return params;
    }



    /**
     * Maps Fv types to the type bytes the signal parser reads: long 2, string 0, float 0x82, list
     * 1, array 9, anything else 0xFF.
     */
    private static byte translateByteTypeFromFvType(IFvData fvItem) {
          byte ret;
          if(fvItem instanceof FvDataLong) {
              ret = (byte)0x02;
          } else if (fvItem instanceof FvDataString) {
              ret = (byte)0x00;
          } else if (fvItem instanceof FvDataFloat) {
              ret = (byte)0x82;  // this is just a 4 Byte value so the same as int:
          } else if (fvItem instanceof FvDataList) {
              ret = (byte)0x01;
          } else if (fvItem instanceof FvDataArray) {
              ret = (byte)0x09;
          } else {
              ret = (byte) 0xFF;
          }
          return ret;
    }


    ///////////////////////////////////////////////////////////////////////////////
    ///
    ///  obu data (updates with terminal commands)
    ///
    ///////////////////////////////////////////////////////////////////////////////



    private synchronized void createLogfile() {
        // Needs mounted external storage and the write permission granted at runtime; without
        // either no file is made and logging stays off.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Log.e("createLoggingFile", "No external storage available to read and write");
            return;
        }

        // runtime permission is required for writing external storage
        int permissionStorage = ContextCompat.checkSelfPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if(permissionStorage != PackageManager.PERMISSION_GRANTED)
        {
            Log.e("createLogfile", "No permission for writing external storage set");
            return;
        }
        else
        {
            Log.d("createLogfile", "Permission for writing external storage set");
        }

        // open existing logfile, or create it
        try
        {
            // One new file per instance, named by local time to the second, so names sort in
            // creation order.
            String logFileName="BleLog_"+new SimpleDateFormat("yyyy-MM-dd_HHmmss", Locale.US).format(System.currentTimeMillis())+".json";
            String cleanFileName = StringUtils.cleanFilenameFromString(logFileName);
            mBleLogfile = FileAccessHelper.getFile(FileAccessHelper.getExternalStoragePublicDirectory(FileAccessHelper.getEnvironmentDocuments()), cleanFileName);
            if (!mBleLogfile.exists())
            {
                mBleLogfile.createNewFile();
            }

            // open outputstream and append the file
            FileOutputStream fOut = FileAccessHelper.getFileOutputStream(mBleLogfile.getAbsolutePath(), true);
            String info="start of new logfile\n";
            // Opened in append mode and closed again, as writeBytes2Logfile also does for each
            // line, so no stream stays open.
            fOut.write(info.getBytes());
            fOut.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Appends one line: time with milliseconds, the text and, if given, the bytes as hex in
     * brackets. Not synchronized and called from both the worker and the callbacks; errors are
     * printed and otherwise ignored.
     */
    public void writeBytes2Logfile(String info,byte[]bytes) {
        try
        {
            if (mBleLogfile!=null) {
                // open file and write data
                FileOutputStream fOut = FileAccessHelper.getFileOutputStream(mBleLogfile.getAbsolutePath(), true);

                String timestamp=new SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(System.currentTimeMillis());
                if (bytes != null) {
                    fOut.write((timestamp + " " + info + ":[" + getHexStringFromBytes(bytes) + "]\n").getBytes());
                } else {
                    fOut.write((timestamp + " " + info + "\n").getBytes());
                }
                fOut.close();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Two uppercase hex digits and a space per byte: {1, -1} gives "01 FF ".
     */
    private static String getHexStringFromBytes(byte[] reqmsg)
    {
        final StringBuilder hexStringBuilder = new StringBuilder();
        for (byte byteToConvert : reqmsg) {
            hexStringBuilder.append(String.format("%02X ", byteToConvert));
        }
        return hexStringBuilder.toString();
    }


    ///////////////////////////////////////////////////////////////////////////
    ///
    ///
    ///                               OBU-UPDATE SEND
    ///
    ///
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public String getErrorString()
    {
        // The counters in one two-line string, labelled by short tags.
        String errCount=" conn:"+iCntConnected;
        errCount+=" r:"+iCntRead;
        errCount+=" w:"+iCntWrite;
        errCount+=" 133:"+iCnt133;
        errCount+="\nok:"+iCntResultOk;
        errCount+=" c:"+iCntWrongCtxError;
        errCount+=" p:"+iCntWrongPageError;
        errCount+=" f:"+iCntDataFormatError;
        errCount+=" t:"+iCntTimeout;

        return errCount;
    }



    /*
     * requests a firmware update; the update itself is run by runObuUpdate.
     * obuFilepathAndName identifies the update in the callbacks.
     * callback is for returning status to remote site.
     * return: true-started, false-inactive, invalid arguments or already running.
     */
    @Override
    public boolean updateObuFirmware(String obuFilepathAndName, ObuUpdate obuUpdate, IBtDevObuUpdateCallbacks callback)
    {
        // Unlike the other requests this needs the service active; registered callbacks alone are
        // not enough.
        if (!isActive())
        {
            return false;
        }
        else if ((StringUtils.isEmpty(obuFilepathAndName))||(callback==null)||(obuUpdate==null)||(obuUpdate.isReady(null)==false))
        {
            return false;
        }
        else if (mObuUpdateRunning)
        {
            return false;
        }
        else
        {
            // run() serves nothing else while mObuUpdateRunning is set.
            mObuUpdateCtx=obuFilepathAndName;
            mObuUpdate=obuUpdate;
            mObuUpdateCallbacks=callback;

            mObuUpdateRunning=true;
            return true;
        }
    }



    // is called in its own thread
    // it is loop through the update process
    private void runObuUpdate() {
        // Three phases, each one request and a wait of up to 10 s polled every
        // BLE_DELAY_UPDATE_HANDSHAKE_MS: start, info, then data packets of up to 388 bytes. The
        // response handler advances the phase flags and mostly the byte count; this loop checks
        // confirmation and errors, reports progress after each confirmed packet and finishes with
        // UPDATE_TRANSMITTED, all within one hour.
        try {
            // -1 routes write and read results to the update handlers.
            mObuDataFunctionInUse=-1;

            if (IS_BLE_LOGFILE_ENABLED)
            {
                writeBytes2Logfile("runObuUpdate",null);
                // The time totals are reset only with logging on, since they are written only to
                // the log.
                mObuUpdateTotalWriteTime=0;
                mObuUpdateTotalReadTime=0;
            }

            // The phase state starts over on every call, so an update interrupted by deactivation
            // restarts from the start request.
            mObuUpdateStarted=false;
            mObuUpdateInfoSend=false;
            mObuUpdateDataTransmitted=0;
            mObuUpdateWritePacketCounter=0;

            Date tStart=new Date();
            long timeoutMs=1000*60*60;  // 1h

            // do this while the update is running
            // mObuUpdateRunning is set to false if update was stopped or finished
            while (mIsActive.get()&&mObuUpdateRunning&&((new Date().getTime()-tStart.getTime())<=timeoutMs)) {

                // increments the update ID for every use
                if (mObuDataBleCtx != -1) {
                    mObuDataBleCtx += 1;
                } else {
                    mObuDataBleCtx = 1;
                }
                mNewErrorCode = 0;

                /////
                // if no start request was send => start requested
                /////

                if (!mObuUpdateStarted)
                {
                    Trace.d("BtDevConnService", "runObuUpdate - mObuUpdateStarted == false");

                    // reset states
                    resetObuUpdateStates();

                    long timeoutMs2 = 10000; // 10 sec timeout
                    mObuUpdateLastWriteStart=new Date().getTime();// performance
                    // The start request needs the ObuUpdate to report ready; otherwise nothing is
                    // sent and the round waits 3 s.
                    if (requestUpdateStart(mObuDataBleCtx)) {
                        int delayCount=0;
                        while (mIsActive.get() && (timeoutMs2 > 0) && (mConfirmedObuDataBleCtx != mObuDataBleCtx) && (mNewErrorCode == 0))
                        {

                            if (mUpdate_needReadRequest)
                            {
                                mUpdate_needReadRequest=false;
                                if (IS_BLE_LOGFILE_ENABLED)
                                {
                                    writeBytes2Logfile("readUpdateReponseFromDevice (start) delays:"+delayCount,null);
                                }
                                mObuUpdateLastReadStart=new Date().getTime();// performance
                                if (readUpdateReponseFromDevice()==false)
                                {
                                    mUpdate_needReadRequest=true;
                                    Thread.sleep(3000);
                                }
                            }
                            // The poll step is taken only while unconfirmed, so an answer that
                            // arrived during the read request ends the loop without another sleep.
                            if (mConfirmedObuDataBleCtx != mObuDataBleCtx)
                            {
                                Thread.sleep(BLE_DELAY_UPDATE_HANDSHAKE_MS);
                                timeoutMs2 -= BLE_DELAY_UPDATE_HANDSHAKE_MS;
                                delayCount++;
                            }
                        } // 10 sec timeout

                        // success
                        if ((mNewErrorCode == 0) && (mConfirmedObuDataBleCtx == mObuDataBleCtx))
                        {
                            // go on
                        }
                        // error received
                        else if (mNewErrorCode != 0)
                        {
                            Trace.d("BtDevConnService","runObuUpdate start failed mNewErrorCode:"+mNewErrorCode);
                            mObuUpdateRunning=false;
                            mObuUpdateCallbacks.onUpdateState(mObuUpdateCtx, IBtDevObuUpdateCallbacks.ble_result_code_update.UPDATE_REJECTED,null);
                            Thread.sleep(3000);
                            return;
                        }
                        // timeout
                        else if (mConfirmedObuDataBleCtx != mObuDataBleCtx)
                        {
                            iCntTimeout++;
                            mObuUpdateRunning=false;
                            mObuUpdateCallbacks.onUpdateState(mObuUpdateCtx, IBtDevObuUpdateCallbacks.ble_result_code_update.TIMEOUT,null);
                            return;
                        }
                    }
                    else
                    {
                        Thread.sleep(3000);
                    }
                }
                /////
                //caller callback: start update
                /////
                else if (!mObuUpdateInfoSend) {
                    Trace.d("BtDevConnService", "runObuUpdate - mObuUpdateInfoSend == false");

                    Thread.sleep(50);

                    long timeoutMs2 = 10000; // 10 sec timeout
                    mObuUpdateLastWriteStart=new Date().getTime();// performance
                    // Sent once the start is confirmed; its answer must carry success byte 1.
                    if (requestUpdateInfo(mObuDataBleCtx)) {
                        int delayCount=0;
                        while (mIsActive.get() && (timeoutMs2 > 0) && (mConfirmedObuDataBleCtx != mObuDataBleCtx) && (mNewErrorCode == 0)) {
                            if (mUpdate_needReadRequest) {
                                mUpdate_needReadRequest=false;
                                if (IS_BLE_LOGFILE_ENABLED)
                                {
                                    writeBytes2Logfile("readUpdateReponseFromDevice (info) delays:"+delayCount,null);
                                }
                                mObuUpdateLastReadStart=new Date().getTime();// performance
                                if (readUpdateReponseFromDevice()==false)
                                {
                                    mUpdate_needReadRequest=true;
                                    Thread.sleep(3000);
                                }
                            }

                            if (mConfirmedObuDataBleCtx != mObuDataBleCtx)
                            {
                                Thread.sleep(BLE_DELAY_UPDATE_HANDSHAKE_MS);
                                timeoutMs2 -= BLE_DELAY_UPDATE_HANDSHAKE_MS;
                                delayCount++;
                            }
                        }   // 10 sec timeout

                        // success
                        if ((mNewErrorCode == 0) && (mConfirmedObuDataBleCtx == mObuDataBleCtx)) {
                            // Reported as started only after the info was confirmed, with progress
                            // "0".
                            mObuUpdateCallbacks.onUpdateState(mObuUpdateCtx, IBtDevObuUpdateCallbacks.ble_result_code_update.UPDATE_STARTED,"0");
                        }
                        // error received
                        else if (mNewErrorCode != 0) {
                            Trace.d("BtDevConnService", "runObuUpdate start failed mNewErrorCode:" + mNewErrorCode);
                            mObuUpdateRunning = false;
                            mObuUpdateCallbacks.onUpdateState(mObuUpdateCtx, IBtDevObuUpdateCallbacks.ble_result_code_update.UPDATE_REJECTED, null);
                            Thread.sleep(3000);
                            return;
                        }
                        // timeout
                        else if (mConfirmedObuDataBleCtx != mObuDataBleCtx)
                        {
                            iCntTimeout++;
                            mObuUpdateRunning = false;
                            mObuUpdateCallbacks.onUpdateState(mObuUpdateCtx, IBtDevObuUpdateCallbacks.ble_result_code_update.TIMEOUT,null);
                            return;
                        }
                    }
                    else
                    {
                        Thread.sleep(3000);
                    }
                }
                /////
                //ok, start was accepted. send update data.
                //routine is called again and again with mObuUpdateDataTransmitted as index to the update data.
                // var: mObuUpdateDataTransmitted
                /////
                else
                {
                    // Data phase: the slice sent always begins at the confirmed byte count, so an
                    // unconfirmed packet is sent again from the same position.
                    if (stillMoreUpdateData2Send())
                    {
                        Trace.d("BtDevConnService","runObuUpdate - stillMoreUpdateData2Send");

                        long timeoutMs2 = 10000; // 10 sec timeout
                        mObuUpdateLastWriteStart=new Date().getTime();// performance
                        if (sendNextUpdatePacket(mObuDataBleCtx)) {
                            int delayCount=0;
                            while (mIsActive.get() && (timeoutMs2 > 0) && (mConfirmedObuDataBleCtx != mObuDataBleCtx) && (mNewErrorCode == 0)) {

                                if (mUpdate_needReadRequest)
                                {
                                    mUpdate_needReadRequest=false;
                                    // Every tenth packet, and the last, whose send resets the
                                    // counter to 0, is confirmed by reading the response; the
                                    // others count as confirmed once their write succeeded.
                                    // Packets 1 to 9 are not read, packet 10 is.
                                    if ((mObuUpdateWritePacketCounter%10)==0)
                                    {
                                        // read response from device each 10th write
                                        if (IS_BLE_LOGFILE_ENABLED)
                                        {
                                            writeBytes2Logfile("readUpdateReponseFromDevice (data) delays:"+delayCount,null);
                                        }
                                        mObuUpdateLastReadStart = new Date().getTime();// performance
                                        if (readUpdateReponseFromDevice()==false)
                                        {
                                            mUpdate_needReadRequest=true;
                                            Thread.sleep(3000);
                                        }
                                    }
                                    else
                                    {
                                        // other writes are taken as confirmed without reading the response
                                        mNewErrorCode = 0;
                                        mConfirmedObuDataBleCtx=mObuDataBleCtx;
                                        // For unread packets this loop advances the byte count
                                        // itself; for read ones the response handler does it on
                                        // success byte 2.
                                        mObuUpdateDataTransmitted+=mObuUpdateDataInLastRequest;
                                        Thread.sleep(50);
                                        break;
                                    }
                                }
                                if (mConfirmedObuDataBleCtx != mObuDataBleCtx)
                                {
                                    Thread.sleep(BLE_DELAY_UPDATE_HANDSHAKE_MS);
                                    timeoutMs2 -= BLE_DELAY_UPDATE_HANDSHAKE_MS;
                                    delayCount+=BLE_DELAY_UPDATE_HANDSHAKE_MS;
                                }
                            } // 10 sec timeout

                            // success
                            if ((mNewErrorCode == 0) && (mConfirmedObuDataBleCtx == mObuDataBleCtx))
                            {
                                if (IS_BLE_LOGFILE_ENABLED)
                                {
                                    writeBytes2Logfile("mObuUpdateTotalWriteTime:"+mObuUpdateTotalWriteTime+" mObuUpdateTotalReadTime:"+mObuUpdateTotalReadTime,null);
                                }

                                // was that the last package or is there more to send ?
                                if (!stillMoreUpdateData2Send()) {
                                    // All bytes confirmed: the update state is released, so run()
                                    // serves other requests again.
                                    Trace.d("BtDevConnService","runObuUpdate - stillMoreUpdateData2Send==false => update done");
                                    mObuUpdateCallbacks.onUpdateState(mObuUpdateCtx, IBtDevObuUpdateCallbacks.ble_result_code_update.UPDATE_TRANSMITTED, "100%");
                                    mObuUpdateCtx=null;
                                    mObuUpdate=null;
                                    mObuUpdateRunning = false;
                                    break;
                                }
                                else
                                {
                                    // more data to send
                                    int percentDone = ((mObuUpdateDataTransmitted*100)/mObuUpdate.getSize());
                                    Trace.d("BtDevConnService","runObuUpdate - stillMoreUpdateData2Send==true => advance to next packet percentDone:"+percentDone+"%");
                                    mObuUpdateCallbacks.onUpdateState(mObuUpdateCtx, IBtDevObuUpdateCallbacks.ble_result_code_update.UPDATE_PROGRESS,Integer.toString(percentDone));
                                }
                            }
                            // error received
                            else if (mNewErrorCode != 0) {
                                Trace.d("BtDevConnService", "runObuUpdate start failed mNewErrorCode:" + mNewErrorCode);
                                mObuUpdateRunning=false;
                                mObuUpdateCallbacks.onUpdateState(mObuUpdateCtx, IBtDevObuUpdateCallbacks.ble_result_code_update.UPDATE_ABORTED,null);
                                Thread.sleep(3000);
                                return;
                            }
                            // timeout
                            else if (mConfirmedObuDataBleCtx != mObuDataBleCtx)
                            {
                                iCntTimeout++;
                                mObuUpdateRunning = false;
                                mObuUpdateCallbacks.onUpdateState(mObuUpdateCtx, IBtDevObuUpdateCallbacks.ble_result_code_update.TIMEOUT,null);
                                return;
                            }
                        }
                        else
                        {
                            Thread.sleep(3000);
                        }
                    }
                }
            }

            if (!mIsActive.get())
            {
                // if shutdown updateRunning is not set to false
                resetObuDataStateMachine();
            }

        }
        catch (Exception e)
        {
            Trace.e("BtDevConnService", "runObuUpdate Exception:", e);

            if (IS_BLE_LOGFILE_ENABLED) {
                writeBytes2Logfile("runObuUpdate Exception: "+e.getMessage(),null);
            }
            resetObuDataStateMachine();
        }
    }







    /*
     * all update process states to start
     */
    private void resetObuUpdateStates()
    {
        mObuUpdateStarted=false;
        mObuUpdateInfoSend=false;
        mObuUpdateDataTransmitted=0;
        mObuUpdateDataInLastRequest=0;
    }




    /**
     * Sends nothing unless the update data reports ready.
     */
    private boolean requestUpdateStart(byte ctx)
    {
        if (IS_BLE_LOGFILE_ENABLED) writeBytes2Logfile("requestUpdateStart ready:"+((mObuUpdate!=null)?mObuUpdate.isReady(null):"null"),null);
        if ((mObuUpdate!=null)&&(mObuUpdate.isReady(null)==true)) {
            byte data[] = buildUpdateStartRequestCha(ctx);
            return mDevConnection.requestWriteBtCha(SIGNALS_SERVICE_GWPRO, OBU_DATA_REQUEST, data);
        }
        else
        {
            return false;
        }
    }



    @SuppressWarnings("cast")
    private byte[] buildUpdateStartRequestCha(byte ctx) {
        byte[] result;

        // Start request: context, 0xFF as the update function, 0 for the start step, then 1.
        result = new byte[] { ctx,(byte)-1,0,1};
        Trace.d("BtDevConnService","buildUpdateStartRequestCha - ctx2use:"+ctx);
        return result;
    }





    private boolean requestUpdateInfo(byte ctx)
    {
        if (IS_BLE_LOGFILE_ENABLED) writeBytes2Logfile("requestUpdateInfo ready:"+((mObuUpdate!=null)?mObuUpdate.isReady(null):"null"),null);
        if ((mObuUpdate!=null)&&(mObuUpdate.isReady(null)==true)) {
            String obuUpdateInfoString=mObuUpdate.getUpdateInfoString();
            byte data[] = buildUpdateInfoRequestCha(ctx,obuUpdateInfoString);
            return mDevConnection.requestWriteBtCha(SIGNALS_SERVICE_GWPRO, OBU_DATA_REQUEST, data);
        }
        else
        {
            return false;
        }
    }


    @SuppressWarnings("cast")
    private byte[] buildUpdateInfoRequestCha(byte ctx,String updateInfo) {
        int idx=0;
        byte[] result;

        // Info text must be 1..388 characters, otherwise null; a 20-character info gives 3 + 2 +
        // 20 = 25 bytes.
        if ((updateInfo==null)||(updateInfo.length()==0)||(updateInfo.length()>MAX_LEN_UPDATE_INFO))
        {
            return null;
        }
        else
        {
            result = new byte[3+2+updateInfo.length()];   // ctx,-1,type,u16 dataLen,dataIso8859_1
            result[idx++]=ctx;
            result[idx++]=(byte)-1;
            result[idx++]=1;

            // u16 dataLen
            writeU16ToRequest(result, idx, updateInfo.length());
            idx+=2;

            byte[] iso8859_1Bytes=updateInfo.getBytes(StandardCharsets.ISO_8859_1); // 1 char is 1 byte
            System.arraycopy(iso8859_1Bytes,0,result,idx,updateInfo.length());
            Trace.d("BtDevConnService","buildUpdateInfoRequestCha - ctx2use:"+ctx+" updateInfo:"+updateInfo);
            return result;
        }
    }







    private boolean readUpdateReponseFromDevice()
    {
        if (IS_BLE_LOGFILE_ENABLED) writeBytes2Logfile("readUpdateReponseFromDevice",null);
        return mDevConnection.requestReadBtCha(SIGNALS_SERVICE_GWPRO,OBU_DATA_RESPONSE);
    }

    /**
     * True while fewer bytes than getSize() are confirmed and the update is still ready.
     */
    private boolean stillMoreUpdateData2Send()
    {
        if (mObuUpdate != null && mObuUpdate.isReady(null))
        {
            if( IS_BLE_LOGFILE_ENABLED) {
                writeBytes2Logfile("stillMoreUpdateData2Send mObuUpdateDataTransmitted:" + mObuUpdateDataTransmitted + " size:" + mObuUpdate.getSize(), null);
            }

            if (mObuUpdateDataTransmitted < mObuUpdate.getSize())
                return true;
        }
        return false;
    }


    /**
     * Sends the slice from the confirmed position, 388 bytes or what is left: for 1000 bytes the
     * slices are 388, 388 and 224. The slice size is stored so the confirmation can advance the
     * position; nothing is advanced here.
     */
    private boolean sendNextUpdatePacket(byte ctx2Use)
    {
        if (mObuUpdate != null && mObuUpdate.isReady(null))
        {
            byte[] data2Send;
            int length2Send;
            int dataSize = mObuUpdate.getSize();
            if (mObuUpdateDataTransmitted + MAX_LEN_UPDATE_DATA > dataSize)
            {
                length2Send = (dataSize - mObuUpdateDataTransmitted);
            }
            else
                length2Send = MAX_LEN_UPDATE_DATA;
            mObuUpdateDataInLastRequest = length2Send;
            data2Send = buildUpdateDataTransCha(ctx2Use, mObuUpdate.getData(), mObuUpdateDataTransmitted, length2Send);
            // The last slice resets the packet counter, so runObuUpdate reads its response.
            if( (mObuUpdateDataTransmitted+ length2Send) == dataSize) {
                mObuUpdateWritePacketCounter = 0;
            }
            else
             mObuUpdateWritePacketCounter++;

            return mDevConnection.requestWriteBtCha(SIGNALS_SERVICE_GWPRO, OBU_DATA_REQUEST, data2Send);
        }
        return false;
    }

    /**
     * Builds an update data packet: context, two data context bytes, the remaining
     * update data length (U32) and the payload slice.
     *
     * @return the packet or null if the requested slice is out of range
     */
    private byte[] buildUpdateDataTransCha(byte ctx2Use, byte[] data, int startAtPos, int len2Send)
    {
        if( data != null &&
            (startAtPos + len2Send) <= data.length ) {
            byte[] bArrReturn = new byte[ 7 + (len2Send)];
            bArrReturn[0] = ctx2Use; //the context ...
            bArrReturn[1] = (byte) 0xFF;   //data context 1

            bArrReturn[2] = 0x02; //data context 2

            // Bytes still to come after this slice, little-endian: 612 for the first 388-byte
            // slice of 1000, 0 for the last.
            writeU32ToRequest(bArrReturn, 3, data.length - startAtPos - len2Send); //remaining update data
            System.arraycopy(data, startAtPos, bArrReturn, 7, len2Send);

            Trace.d("BtDevConnService", "buildUpdateDataTransCha - ctx2use:" + ctx2Use+ " offset:" + startAtPos + " len2send:" + len2Send);

            if( IS_BLE_LOGFILE_ENABLED)
                writeBytes2Logfile("buildUpdateDataTransCha - ctx2use:" + ctx2Use+ " offset:" + startAtPos + " len2send:" + len2Send,null);

            return bArrReturn;
        }
        return null;
    }

    /**
     * Low 32 bits little-endian, so 612 becomes 64 02 00 00; does nothing if four bytes do not
     * fit.
     */
    private static void writeU32ToRequest(byte[] bytes, int offset, int value)
    {
        if(bytes != null && bytes.length >= offset+4)
        {
            bytes[offset  ] = (byte) (value & 0xFF);
            bytes[offset+1] = (byte)((value >> 8)  & 0xFF);
            bytes[offset+2] = (byte)((value >> 16) & 0xFF);
            bytes[offset+3] = (byte)((value >> 24) & 0xFF);
        }
    }

    private synchronized void OnObuDataResponseBtDev_ObuUpdate(byte[] bArrReceived)
    {
        mObuDataFunctionInUse = -1;
        if( IS_BLE_LOGFILE_ENABLED)
            writeBytes2Logfile("OnObuDataResponseBtDev_ObuUpdate",null);

        if( mObuDataFunctionInUse != -1 ||
            mObuDataBleCtx == 0 ||
            bArrReceived == null )
        {
            return;
        }

        // After the length and context checks and the CRC, a status 0 reply of at least 11 bytes
        // carries a success byte at 10 that must fit the current phase: 0 for start, 1 for info, 2
        // for data. A match sets the phase flag or adds the last slice's size, a mismatch sets -1,
        // and either way the context is confirmed.
        if( bArrReceived.length >= 8 )
        {
            byte bStatus = readByteFromResponse(bArrReceived,5,(byte) 0xFF );
            if( bArrReceived[0] == (byte)(mObuDataBleCtx & 0xFF) )
            {
                //1)get crc from response
                int u16CrcFromOBU = readU16FromResponse(bArrReceived,6,0);
                //2)calc crc on responsed data
                int u16CalcCrcValue = mCrcInst.calc(bArrReceived,8, bArrReceived.length-8);
                boolean bCrcIsFine = u16CrcFromOBU == u16CalcCrcValue;

                // A nonzero status stays in mNewErrorCode and ends the worker's wait; status 4
                // also forgets the accepted PIN.
                mNewErrorCode = bStatus;
                if( bStatus != 2)
                {
                    if( bStatus == 4 ) {
                        mLastPinAccepted = null;
                    }
                }

                //handle data response on update
                if( bStatus == 0 )
                {
                    // An intact reply needs header, u16 length and the success byte, 11 bytes,
                    // plus a matching CRC.
                    if( bArrReceived.length >= 11 && bCrcIsFine == true)
                    {
                        int  iLenOfResponse = readU16FromResponse(bArrReceived,8,0);
                        byte bSuccessCode   = readByteFromResponse(bArrReceived,10,(byte) 0xFF);

                        if( mObuUpdateStarted == false )
                        {
                            if( IS_BLE_LOGFILE_ENABLED)
                                writeBytes2Logfile("OnObuDataResponseBtDev_ObuUpdate @start successByte:" + bSuccessCode,null);
                            if( bSuccessCode == 0 )
                            {
                                Trace.d("BtDevConnService","OnObuDataResponseBtDev_ObuUpdate: SUCCESS @start reported");
                                mNewErrorCode = 0;
                                mObuUpdateStarted = true;
                            }
                            else
                            {
                                Trace.d("BtDevConnService","OnObuDataResponseBtDev_ObuUpdate: ERROR @start reported" + getHeaderTrace(bArrReceived));
                                mNewErrorCode = -1;
                            }
                        }
                        else if( mObuUpdateInfoSend == false )
                        {
                            if( IS_BLE_LOGFILE_ENABLED)
                                writeBytes2Logfile("OnObuDataResponseBtDev_ObuUpdate @info successByte:" + bSuccessCode,null);
                            if( bSuccessCode == 1 )
                            {
                                Trace.d("BtDevConnService","OnObuDataResponseBtDev_ObuUpdate: SUCCESS @info reported");
                                mNewErrorCode = 0;
                                mObuUpdateInfoSend = true;
                            }
                            else
                            {
                                Trace.d("BtDevConnService","OnObuDataResponseBtDev_ObuUpdate: ERROR @info reported" + getHeaderTrace(bArrReceived));
                                mNewErrorCode = -1;
                            }
                        }
                        else
                        {
                            if( IS_BLE_LOGFILE_ENABLED)
                                writeBytes2Logfile("OnObuDataResponseBtDev_ObuUpdate @data successByte:" + bSuccessCode,null);
                            if( bSuccessCode == 2 )
                            {
                                Trace.d("BtDevConnService","OnObuDataResponseBtDev_ObuUpdate: SUCCESS @data reported");
                                mNewErrorCode = 0;
                                mObuUpdateDataTransmitted += mObuUpdateDataInLastRequest;
                            }
                            else
                            {
                                Trace.d("BtDevConnService","OnObuDataResponseBtDev_ObuUpdate: ERROR @data reported" + getHeaderTrace(bArrReceived));
                                mNewErrorCode = -1;
                            }
                        }

                        // Confirmed also on a mismatch, where -1 makes runObuUpdate report the
                        // rejection or abort.
                        mConfirmedObuDataBleCtx = mObuDataBleCtx;
                    }
                    else
                    {
                        if( bCrcIsFine == false )
                        {
                            iCntDataFormatError ++;
                            Trace.d("BtDevConnService","OnObuDataResponseBtDev_ObuUpdate: CRC ERROR" + getHeaderTrace(bArrReceived));
                            mUpdate_needReadRequest = true;
                            //mErrorCode remains unchanged
                        }
                        else
                        {
                            iCntDataFormatError ++;
                            mErrorCode = -1;
                            Trace.d("BtDevConnService", "OnObuDataResponseBtDev_ObuUpdate: ERROR DATA LEN ISSUE - len:" + bArrReceived.length);
                        }

                    }
                }
                else
                {
                    Trace.d("BtDevConnService","OnObuDataResponseBtDev_ObuUpdate: ERROR reported code:" + bStatus);
                    return;
                }

                updateErrorCode(mErrorCode);
            }
            else
            {
                iCntWrongCtxError ++;
                Trace.d("BtDevConnService","OnObuDataResponseBtDev_ObuUpdate:wrong ctx - expected:" + mObuDataBleCtx + getHeaderTrace(bArrReceived));
                mUpdate_needReadRequest = true;
            }
        }
        else
        {
            iCntDataFormatError ++;
            Trace.d("BtDevConnService","OnObuDataResponseBtDev_ObuUpdate: respo data len issue: " + bArrReceived.length);
            mUpdate_needReadRequest = true;
        }
    }

    /**
     * TEMPREC gives 2; any other value, null included, gives 1.
     */
    private static byte getTargetAppByteCode(IBtDevConn.APP2USE app2Use)
    {
        if( app2Use == IBtDevConn.APP2USE.TEMPREC)
        {
            return 2;
        }
        else
            return 1;
    }

}
