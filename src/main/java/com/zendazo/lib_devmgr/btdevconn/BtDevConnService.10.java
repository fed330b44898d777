package com.zendazo.lib_devmgr.btdevconn;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.torlerel.rt.core.Trace;
import com.torlerel.rt.core.util.StringUtils;
import com.solmetor.app.android.core.helper.FileAccessHelper;
import com.zendazo.interfaces.IBtDevConn;
import com.zendazo.interfaces.IBtDevObuUpdateCallbacks;
import com.zendazo.interfaces.IDevBtConnection;
import eu.ralvara.common.model.ObuUpdate;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Thread that runs the firmware update on SIGNALS_SERVICE_GWPRO in three steps: a start request,
 * an info request, then data packets. Each is written to OBU_DATA_REQUEST with a context byte. A
 * step counts as done only when mConfirmedObuDataBleCtx equals that byte.
 */
public class BtDevConnService extends Thread implements BtClient, ActivationControl.ActivationResultHandler, IBtDevConn {
    private Context mContext = null;        ///< Application Context
    private IDevBtConnection mDevConnection = null;

    public static final UUID SIGNALS_SERVICE_GWPRO = UUID.fromString("57ad0300-c52d-4719-9149-52a15daa5cab");
    public static final UUID OBU_DATA_REQUEST      = UUID.fromString("57ad0304-c52d-4719-9149-52a15daa5cab");
    public static final UUID OBU_DATA_RESPONSE     = UUID.fromString("57ad0305-c52d-4719-9149-52a15daa5cab");

    public static boolean IS_BLE_LOGFILE_ENABLED=false;

    /**
     * Upper limit for the info text in chars, which is also its byte count in the request.
     */
    private static int MAX_LEN_UPDATE_INFO = 388;
    /**
     * Sleep per handshake wait step; the 10 s budget divided by 50 ms gives 200 steps.
     */
    public static int BLE_DELAY_UPDATE_HANDSHAKE_MS=50;

    // flow control state machines
    private AtomicBoolean mIsActive = null;
    private byte mNewErrorCode = 0;                 ///< from Bluetooth
    // general data state machine - data from device
    private byte mObuDataBleCtx = -1;               ///< writeCha -> readResponseCha
    /**
     * Compared with mObuDataBleCtx to decide when a step is confirmed; -1 means nothing confirmed
     * yet.
     */
    private byte mConfirmedObuDataBleCtx = -1;      ///< last ID confirmed by GW ECU
    private byte mObuDataFunctionInUse = -1;
    private String mObuUpdateCtx = null;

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


    ///////////////////////////////////////////////////////////////////////////////
    ///
    ///  obu data (updates with terminal commands)
    ///
    ///////////////////////////////////////////////////////////////////////////////



    private synchronized void createLogfile() {
        // Each early return leaves mBleLogfile unchanged, so logging goes on into an earlier file
        // or stays off.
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
            // The name carries the creation time to the second, so each call normally starts a new
            // file. Two calls within the same second get the same file, which is then appended to.
            String logFileName="BleLog_"+new SimpleDateFormat("yyyy-MM-dd_HHmmss", Locale.US).format(System.currentTimeMillis())+".json";
            String cleanFileName = StringUtils.cleanFilenameFromString(logFileName);
            mBleLogfile = FileAccessHelper.getFile(FileAccessHelper.getExternalStoragePublicDirectory(FileAccessHelper.getEnvironmentDocuments()), cleanFileName);
            if (!mBleLogfile.exists())
            {
                mBleLogfile.createNewFile();
            }

            // open outputstream and append the file
            FileOutputStream f = FileAccessHelper.getFileOutputStream(mBleLogfile.getAbsolutePath(), true);
            String info="start of new logfile\n";
            f.write(info.getBytes());
            f.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public void writeBytes2Logfile(String info,byte[]bytes) {
        try
        {
            // Does nothing until createLogfile has set mBleLogfile, so a failed setup leaves
            // logging off without any error.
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

    private static String getHexStringFromBytes(byte[] reqmsg)
    {
        final StringBuilder hexStringBuilder = new StringBuilder();
        for (byte byteToConvert : reqmsg) {
            // "%02X" prints a byte as its unsigned value in two hex digits, so -1 becomes "FF".
            // Each byte is followed by a space, e.g. {5, -1} gives "05 FF ".
            hexStringBuilder.append(String.format("%02X ", byteToConvert));
        }
        return hexStringBuilder.toString();
    }

    ///////////////////////////////////////////////////////////////////////////
    ///
    ///
    ///                               OBU-UPDATE
    ///
    ///
    ///////////////////////////////////////////////////////////////////////////

    private boolean mObuUpdateRunning=false;
    private ObuUpdate mObuUpdate=null;                     // ObuUpdate structure with firmwareVersion, fileSize and the whole update as byte array.
    private IBtDevObuUpdateCallbacks mObuUpdateCallbacks=null;              // callback for update (per update there is one Callback)
    private boolean mObuUpdateStarted=false;                                // request for starting update was send
    private boolean mObuUpdateInfoSend=false;                               // update info
    private int mObuUpdateDataTransmitted=0;                                // update packet was send
    private int mObuUpdateDataInLastRequest=0;
    private boolean mUpdate_needReadRequest=false;
    private int mObuUpdateWritePacketCounter=0;
    private long mObuUpdateTotalWriteTime=0;
    private long mObuUpdateLastWriteStart=0;
    private long mObuUpdateTotalReadTime=0;
    private long mObuUpdateLastReadStart=0;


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
        // Example output: " conn:1 r:0 w:2 133:0\nok:2 c:0 p:0 f:0 t:1".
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
            // Context, update and callbacks are stored before mObuUpdateRunning is raised, since
            // runObuUpdate uses all three once the flag is true.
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
        try {
            mObuDataFunctionInUse=-1;

            if (IS_BLE_LOGFILE_ENABLED)
            {
                writeBytes2Logfile("runObuUpdate",null);
                mObuUpdateTotalWriteTime=0;
                mObuUpdateTotalReadTime=0;
            }

            mObuUpdateStarted=false;
            mObuUpdateInfoSend=false;
            mObuUpdateDataTransmitted=0;
            mObuUpdateWritePacketCounter=0;

            Date tStart=new Date();
            // 1000*60*60 = 3,600,000 ms. It is checked only at the top of each pass, so a step
            // already in progress runs to its own end first.
            long timeoutMs=1000*60*60;  // 1h

            // do this while the update is running
            // mObuUpdateRunning is set to false if update was stopped or finished
            while (mIsActive.get()&&mObuUpdateRunning&&((new Date().getTime()-tStart.getTime())<=timeoutMs)) {

                // increments the update ID for every use
                if (mObuDataBleCtx != -1) {
                    // The byte wraps from 127 to -128 and later climbs back to -1, which the check
                    // above turns into 1 on the next pass. So 0 is never sent, and each pass uses
                    // a context different from the one before.
                    mObuDataBleCtx += 1;
                } else {
                    mObuDataBleCtx = 1;
                }
                // Cleared on every pass so that an error code from the previous step cannot end
                // the new one.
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
                    if (requestUpdateStart(mObuDataBleCtx)) {
                        int delayCount=0;
                        // Waits until the device confirms this context or reports an error. Only
                        // the handshake sleeps are deducted, so with BLE_DELAY_UPDATE_HANDSHAKE_MS
                        // at 50 the budget is 200 sleeps. The 3 s pauses after a refused read
                        // request are not counted, so the real wait can exceed 10 s.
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
                                    // The read request was refused; the flag is raised again so
                                    // the read is retried on the next turn of the wait loop.
                                    Thread.sleep(3000);
                                }
                            }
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
                        // The start request was not written; after 3 s the next pass retries with
                        // a new context.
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
                                    // OBU_DATA_RESPONSE is read only when
                                    // mObuUpdateWritePacketCounter is a multiple of 10. For every
                                    // other packet the write is counted as confirmed and its bytes
                                    // are added to mObuUpdateDataTransmitted without any answer
                                    // from the device.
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
                                        mObuUpdateDataTransmitted+=mObuUpdateDataInLastRequest;
                                        Thread.sleep(50);
                                        break;
                                    }
                                }
                                if (mConfirmedObuDataBleCtx != mObuDataBleCtx)
                                {
                                    Thread.sleep(BLE_DELAY_UPDATE_HANDSHAKE_MS);
                                    timeoutMs2 -= BLE_DELAY_UPDATE_HANDSHAKE_MS;
                                    // Here delayCount sums milliseconds, while the start and info
                                    // steps count sleeps, so the logged "delays" values differ in
                                    // unit.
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
                                    Trace.d("BtDevConnService","runObuUpdate - stillMoreUpdateData2Send==false => update done");
                                    mObuUpdateCallbacks.onUpdateState(mObuUpdateCtx, IBtDevObuUpdateCallbacks.ble_result_code_update.UPDATE_TRANSMITTED, "100%");
                                    // With the context and update cleared, a new transfer has to
                                    // come in through updateObuFirmware.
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

            // When the loop ends by the 1 h limit instead, no callback is made and
            // mObuUpdateRunning is left as it is.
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
            // Also reached on InterruptedException from any of the sleeps and on exceptions thrown
            // by the callbacks.
            resetObuDataStateMachine();
        }
    }







    /*
     * all update process states to start
     */
    private void resetObuUpdateStates()
    {
        // mObuUpdateWritePacketCounter is not reset here; runObuUpdate clears it once at the
        // start.
        mObuUpdateStarted=false;
        mObuUpdateInfoSend=false;
        mObuUpdateDataTransmitted=0;
        mObuUpdateDataInLastRequest=0;
    }




    /**
     * False when no ready update is set or the write request is refused; the caller then pauses 3
     * s.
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

        // Four bytes: context, 0xFF, 0, 1; e.g. ctx 5 gives 05 FF 00 01.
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

        if ((updateInfo==null)||(updateInfo.length()==0)||(updateInfo.length()>MAX_LEN_UPDATE_INFO))
        {
            return null;
        }
        else
        {
            // Layout: context, 0xFF, type 1, 16-bit length, then the text. The text must be 1..388
            // chars, so the request is 6..393 bytes; e.g. "ABC" gives 8 bytes. Null, empty or
            // longer text yields null instead.
            result = new byte[3+2+updateInfo.length()];   // ctx,-1,type,u16 dataLen,dataIso8859_1
            result[idx++]=ctx;
            result[idx++]=(byte)-1;
            result[idx++]=1;

            // u16 dataLen
            writeU16ToRequest(result, idx, updateInfo.length());
            idx+=2;

            byte[] iso8859_1Bytes=updateInfo.getBytes(StandardCharsets.ISO_8859_1); // 1 char is 1 byte
            // Copies updateInfo.length() bytes, which matches the encoded array only while each
            // char encodes to exactly one byte.
            System.arraycopy(iso8859_1Bytes,0,result,idx,updateInfo.length());
            Trace.d("BtDevConnService","buildUpdateInfoRequestCha - ctx2use:"+ctx+" updateInfo:"+updateInfo);
            return result;
        }
    }







    private boolean readUpdateReponseFromDevice()
    {
        if (IS_BLE_LOGFILE_ENABLED) writeBytes2Logfile("readUpdateReponseFromDevice",null);
        // Only issues the read request; a false result makes the wait loops retry after 3 s.
        return mDevConnection.requestReadBtCha(SIGNALS_SERVICE_GWPRO,OBU_DATA_RESPONSE);
    }




}
