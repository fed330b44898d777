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

public class BtDevConnService
    extends Thread
    implements BtClient, ActivationControl.ActivationResultHandler, IBtDevConn{

  private static final String TAG = "BtDevConnService";
  static final int MAX_LEN_SIGNALS_REQUEST = 390;
  /**
   * Parameter writes share the signals request limit, so changing MAX_LEN_SIGNALS_REQUEST changes
   * both.
   */
  static final int MAX_LEN_PARAM_DATA_2_WRITE = MAX_LEN_SIGNALS_REQUEST;
  static final int MAX_LEN_ROUTINE_2_RUN = 170;
  private static final long SLEEP_MS_DELAY_AFER_ERROR_WRITEPARAMS = 3000;
  private static final long SLEEP_MS_DELAY_AFER_ERROR_READPARAMS = 3000;
  private static final long SLEEP_MS_DELAY_AFER_ERROR_SIGNAL = 3000;
  private static final long SLEEP_MS_DELAY_AFER_ERROR_TEMPLOG = 10000;
  private static final int LIMIT_SIGNALS_PER_REQUEST = 25;
  /**
   * Values up to 350 characters go as small params; longer ones are split into pages of 300 bytes,
   * so a 700-byte value needs 3 pages.
   */
  private static final int MAX_LIMIT_SMALL_PARAM_VALUE_LENGTH = 350;
  private static final int LARGE_PARAM_PAGE_DATA_SIZE = 300;
  /**
   * The offsets leave two bytes each for page number and page max, one byte for the error and two
   * bytes for the CRC, ending at BLE_HEADER_LEN (6 + 2 = 8).
   */
  private static final int BLE_HEADER_LEN = 8;
  private static final int BLE_HEADER_IDX_PAGENUM = 1;
  private static final int BLE_HEADER_IDX_PAGEMAX = 3;
  private static final int BLE_HEADER_IDX_ERROR = 5;
  private static final int BLE_HEADER_IDX_CRC = 6;
  /**
   * 65535 is the largest unsigned 16-bit value, so it cannot collide with a real page count in the
   * two-byte page field.
   */
  private static final int U16_ERROR_CODE_PAGES = 65535;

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

  private static final byte BYTE_FUNCTION2_OBU_UPDATE_START_STOP = (byte) 0;
  private static final byte BYTE_FUNCTION2_OBU_UPDATE_INFO = (byte) 1;
  private static final byte BYTE_FUNCTION2_OBU_UPDATE_DATA = (byte) 2;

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

  private static final byte BYTE_DATABASE_NONE = (byte) 0;
  private static final byte BYTE_DATABASE_CPARAMS = (byte) 1;
  private static final byte BYTE_DATABASE_CPROCS = (byte) 2;
  private static final byte BYTE_DATABASE_CINSTALL = (byte) 3;
  private static final byte BYTE_DATABASE_CGEOFENCE = (byte) 4;
  private static final byte BYTE_DATABASE_CPROVPREM = (byte) 5;
  private static final byte BYTE_DATABASE_CPROVCONN = (byte) 6;

  private static final byte BYTE_APPLICATION_FLEET = (byte) 0x01;
  private static final byte BYTE_APPLICATION_TEMPREC = (byte) 0x02;

  private static final byte BYTE_DELAY_SEND_CONFIG_SENDNOW = (byte) 0x00;
  private static final byte BYTE_DELAY_SEND_CONFIG_WAIT4MORE = (byte) 0x01;

  private TempLogBLE.RequestParams mTempLogRequestParams=null;
  private boolean mBleNotificationsReady4TempLog=false;
  private boolean mTempLogNotificationStarted=false;
  private boolean mTempLogNotificationReceived=false;
  private int mTempLogNumNotifications=0;
  private Integer mTempLogNotifDataLen=null;
  private Integer mTempLogNotifDataLenExpected=null;
  private byte[] mTempLogNotifData=null;
  private boolean mTempLogReqError=false;
  private BtSignalIds mCurSignal2Read=null;
  private int mSignalRequestContext=0;
  private boolean mReadRequest=false;
  private ArrayList<BtSignalIds> mSignals2ReadQueue=new ArrayList<BtSignalIds>();
  private AtomicBoolean mIsActive=new AtomicBoolean(false);
  private AtomicBoolean mShutdownRequested=new AtomicBoolean(false);
  private byte mErrorCode=NEW_ERROR_OK;
  private byte mNewErrorCode=NEW_ERROR_OK;
  private String mSetPinRequest;
  private String mLastPinWritten;
  private BleAuth mBleAuth=new BleAuth(null,null,null,null);
  private BleAuth mLastBleAuth;
  private int mAuthRequestContext;
  private boolean mReadImeiRequested=false;

  private boolean mReadPinChangeResponse=false;
  private boolean mReadActivationResponse=false;
  private ActivationControl mActivationControl;
  private Context mContext=null;
  private BleFeatureSet.BleFeatureSetId mSelectedFeatureSetId=null;
  private IBtDevConnCallbacks mBDevConnCallbacks=null;

  private byte mObuDataBleCtx =0;
  private int mObuDataResponsePageExpected =-1;
  private int mObuDataResponsePageMax =0;
  private int mObuDataRawDataOffset =0;
  private byte[] mObuData2ReadRawData =null;
  private byte mConfirmedObuDataBleCtx =0;
  private byte mObuDataFunctionInUse=0;
  private boolean mNeedAdditionalResponsePage =false;

  private boolean mObuData2Read_needReadRequest=false;


  private boolean mSetPinRequestDC=false;
  private Boolean mIsPinRequired=null;
  private String mPin2Set=null;
  private String mLastPinAccepted=null;
  private Long mPinRateLimitTimeout=null;
  private String mSetPinCtx =null;
  private boolean mSetPin_needReadRequest=false;

  private boolean mRunRoutineRequest=false;
  private String mRunRoutineCtx=null;
  private APP2USE mRunRoutineTargetApp=null;
  private String mRoutine2Run=null;
  private boolean mRoutine2Run_needReadRequest=false;

  private boolean mWriteParamsRequest=false;
  private String mWriteParamsCtx=null;
  private boolean mbDelaySendConfig=false;
  private DB2USE mWriteParamsTargetDb=null;

  private APP2USE mWriteParamsTargetApp=null;
  private BtParam[] mParams2Write=null;
  private boolean mParams2Write_needReadRequest=false;

  private boolean mReadParamsRequest=false;
  private String mReadParamsCtx=null;
  private DB2USE mReadParamsTargetDb=null;
  private APP2USE mReadParamsTargetApp=null;
  private BtParam[] mParams2Read=null;

  private boolean mReadSignalsRequest=false;
  private String mReadSignalsCtx=null;
  private APP2USE mReadSignalsTargetApp=null;
  private BtSignal[] mSignals2Read=null;
  private boolean mReadSignalsByName=false;

  public int iCntConnected=0;
  public int iCntResultOk=0;
  public int iCntRead=0;
  public int iCntWrite=0;
  public int iCnt133=0;
  public int iCntWrongCtxError=0;
  public int iCntWrongPageError=0;
  public int iCntDataFormatError=0;
  public int iCntTimeout=0;

  private File mBleLogfile=null;
  private static final String LOGFILE_PREFIX="BleLog_";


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
   * These are static and mutable, so a change affects every instance in the process.
   */
  public static boolean ENABLE_BLE_DEBUG_SETTINGS= false;
  public static boolean IS_BLE_LOGFILE_ENABLED = false;
  public static boolean IS_BLE_DEBUG_STATS_ENABLED = false;
  private static int MAX_LEN_UPDATE_INFO = 388;
  private static int MAX_LEN_UPDATE_DATA =388;
  public static int  BLE_DELAY_UPDATE_HANDSHAKE_MS=50;
  public static int  BLE_DELAY_UPDATE_BEFORE_READ_MS=0;
  public static int  BLE_DELAY_UPDATE_BEFORE_WRITE_MS=0;

  private IDevBtConnection mDevConnection;
  private IBtTempLogStore mTempLogStore;
  private IBtSignalStore mSignalStore;

  public BtDevConnService(IDevBtConnection dev, IBtSignalStore signalStore, IBtTempLogStore tempLogStore, ActivationApiFactory.ActivationEnvironment actEnvironment, Context ctx){
    super("BtReadSignalsQueue");
    mTempLogStore=tempLogStore;
    mSignalStore =signalStore;
    mDevConnection=dev;
    // The activation client is created only when an environment is given; with null,
    // checkAuthQrCode does nothing and runAuthServices falls back to activation state NONE instead
    // of starting a check.
    mActivationControl = (actEnvironment!=null)?new ActivationControl(new ActivationClientImpl(ActivationApiFactory.createActivationApi(actEnvironment)), this):null;
    // The flag is read once here, so enabling the logfile after construction neither creates a
    // file nor sets mContext, which stays null.
    if(IS_BLE_LOGFILE_ENABLED){
      mContext=ctx;
      createLogfile();
    }
  }

  @Override
  public void activate() {
    mIsActive.set(true);
  }

  @Override
  public boolean isActive() {
    return mIsActive.get();
  }

  @Override
  public synchronized void deactivate() {
    mIsActive.set(false);
    mCurSignal2Read=null;
    resetObuDataStateMachine();
  }

  @Override
  public synchronized void shutdown(){
    mShutdownRequested.set(true);
    mIsActive.set(false);
  }

  @Override
  public synchronized byte getBtErrorCode(){
    return mErrorCode;
  }


  @Override
  public synchronized void enterBleDataPin(String pin){
    mSetPinRequest=pin;
    mBleAuth.setPin2Set(mSetPinRequest);

  }
  @Override
  public synchronized void clearBleDataPin(){
    mLastPinWritten=null;
    mSetPinRequest=null;
    mLastPinAccepted=null;
    mBleAuth.setPin2Set(null);

  }

  /**
   * Replaces the whole auth state for a newly seen IMEI. The old PIN is restored only if the
   * previous auth had the same IMEI, and it is written after the reassignment so it lands on the
   * new object.
   */
  private synchronized void initBleAuth(String mImei){
    mBleAuth=new BleAuth(mImei,null,null,null);
    // restore the pin entered for the same device before
    if((mLastBleAuth!=null) &&(mLastBleAuth.hasImei())&&(mLastBleAuth.getImei().equals(mImei))){
      if(mLastBleAuth.hasPin2Set()){
        enterBleDataPin(mLastBleAuth.getPin2Set());
      }
    }
    // The previous auth is consumed once; a second call with the same IMEI restores nothing.
    mLastBleAuth=null;
  }

  public void setAuthQrCode(String mQrCode){
    mBleAuth.setQrCode(mQrCode);
  }

  /**
   * Unlike runAuthServices, this starts a check without validating the code format or the reported
   * BLE error; it needs only an IMEI and a QR code.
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
   * Activation starts only when the device reported SERVICE_NOT_ENABLED and a code was set
   * (CODE_SET). The code must be exactly 12 characters and pass ActivationCodeUtil.checkCode,
   * otherwise the state becomes NOK_CODE_NOT_FOUND.
   */
  public synchronized void runAuthServices(String qrCode) {
    mBleAuth.setQrCode(qrCode);
    if(mBleAuth.getBleError()== FleetDev.ble_error_code.SERVICE_NOT_ENABLED) {
      if ((mBleAuth.hasImei()) && (mBleAuth.hasQrCode()) && (mBleAuth.getActState() == BleAuth.activation_state.CODE_SET)) {
        String mCode = mBleAuth.getQrCode();
        if ((mCode != null) && (mCode.length() == 12) && (ActivationCodeUtil.checkCode(mCode))) {
          if(mActivationControl!=null){
            // The service state moves to WAIT4ACT before the check starts, so a result arriving
            // during runCheck finds the request already marked as running.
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

  @Override
  public synchronized void runPinChange(String newPin){
    if(mBleAuth!=null){
      if(((mBleAuth.getBleError()!= FleetDev.ble_error_code.PIN_WRONG) && (mBleAuth.getBleError()!= FleetDev.ble_error_code.PIN_MISSING))
          ||(mBleAuth.getActState()== BleAuth.activation_state.OK)) {
        if (!StringUtils.isEmpty(newPin) && (newPin.length() < 255)) {
          mBleAuth.setNewPin(newPin);
          mBleAuth.setPinState(BleAuth.pin_state.CHANGING);
        }
      }
    }
  }
  @Override
  public synchronized void resetPinChange(){
    if(mBleAuth!=null){
      if(mBleAuth.getPinState()== BleAuth.pin_state.CHANGED) {
        mBleAuth.setPinState(BleAuth.pin_state.NONE);
      }
    }
  }


  /**
   * The initial value (short)-1 is 0xFFFF. The instance is static and is shared by all
   * connections.
   */
  private static Crc16_ccitt_false mCrcInst=new Crc16_ccitt_false(0x1021,(short)-1);

}
