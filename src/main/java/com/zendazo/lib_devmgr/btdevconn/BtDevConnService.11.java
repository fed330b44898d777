package com.zendazo.lib_devmgr.btdevconn;

import com.torlerel.rt.core.Trace;
import com.zendazo.interfaces.IBtDevConn;
import com.zendazo.interfaces.IDevBtConnection;
import com.zendazo.lib_devmgr.util.Crc16_ccitt_false;
import eu.ralvara.common.model.ObuUpdate;
import java.util.UUID;

/**
 * Service to communicate with a Bluetooth device
 */
public class BtDevConnService extends Thread implements BtClient, ActivationControl.ActivationResultHandler, IBtDevConn
{
    final public static UUID SIGNALS_SERVICE_GWPRO = UUID.fromString("57ad0300-c52d-4719-9149-52a15daa5cab");
    final public static UUID OBU_DATA_REQUEST  = UUID.fromString("57ad0304-c52d-4719-9149-52a15daa5cab");

    /**
     * CRC-16 with polynomial 0x1021 and initial value 0xFFFF, used to check update responses.
     */
    private static Crc16_ccitt_false mCrcInst = new Crc16_ccitt_false(0x1021, (short) 0xFFFF);

    public static boolean IS_BLE_LOGFILE_ENABLED = false;

    static private int MAX_LEN_UPDATE_DATA   = 388;
    private byte           mErrorCode;
    private byte           mNewErrorCode;
    private byte           mObuDataBleCtx           = 0;
    private byte           mConfirmedObuDataBleCtx  = 0; //the context of confirmed data response
    private byte           mObuDataFunctionInUse;
    private String         mLastPinAccepted       = null;

    public  int iCntWrongCtxError  = 0;
    public  int iCntDataFormatError = 0;

    //members firmware update
    private ObuUpdate mObuUpdate;
    private boolean mObuUpdateStarted     = false;
    private boolean mObuUpdateInfoSend    = false;

    private boolean mUpdate_needReadRequest = false;
    private int mObuUpdateWritePacketCounter;
    private int mObuUpdateDataTransmitted;
    private int mObuUpdateDataInLastRequest;

    private IDevBtConnection mDevConnection;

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


    private boolean sendNextUpdatePacket(byte ctx2Use)
    {
        if (mObuUpdate != null && mObuUpdate.isReady(null))
        {
            byte[] data2Send;
            int length2Send;
            int dataSize = mObuUpdate.getSize();
            // The last slice is shortened to what is left. For example, with size 1000 and 776
            // already sent, 224 bytes are sent instead of 388.
            if (mObuUpdateDataTransmitted + MAX_LEN_UPDATE_DATA > dataSize)
            {
                length2Send = (dataSize - mObuUpdateDataTransmitted);
            }
            else
                length2Send = MAX_LEN_UPDATE_DATA;
            mObuUpdateDataInLastRequest = length2Send;
            data2Send = buildUpdateDataTransCha(ctx2Use, mObuUpdate.getData(), mObuUpdateDataTransmitted, length2Send);
            // The counter restarts at 0 once the packet that reaches the end of the data has been
            // built.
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
            // There is a 7-byte header before the payload, so a full packet is 395 bytes.
            byte[] bArrReturn = new byte[ 7 + (len2Send)];
            bArrReturn[0] = ctx2Use; //the context ...
            bArrReturn[1] = (byte) 0xFF;   //data context 1

            bArrReturn[2] = 0x02; //data context 2

            // This is the count left after this slice. For 1000 bytes, offset 776 and length 224,
            // it is 0, which marks the last packet.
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
     * The value is written little-endian. For example, 612 (0x264) becomes 64 02 00 00. Nothing is
     * written if the array is null or too short.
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

        // Responses are ignored while no request context is set (0) or when nothing was received.
        if( mObuDataFunctionInUse != -1 ||
            mObuDataBleCtx == 0 ||
            bArrReceived == null )
        {
            return;
        }

        if( bArrReceived.length >= 8 )
        {
            byte bStatus = readByteFromResponse(bArrReceived,5,(byte) 0xFF );
            // Byte 0 must echo the context of the pending request. A mismatch is counted and flags
            // a read request instead of being handled.
            if( bArrReceived[0] == (byte)(mObuDataBleCtx & 0xFF) )
            {
                //1)get crc from response
                int u16CrcFromOBU = readU16FromResponse(bArrReceived,6,0);
                //2)calc crc on responsed data
                int u16CalcCrcValue = mCrcInst.calc(bArrReceived,8, bArrReceived.length-8);
                boolean bCrcIsFine = u16CrcFromOBU == u16CalcCrcValue;

                mNewErrorCode = bStatus;
                if( bStatus != 2)
                {
                    if( bStatus == 4 ) {
                        // Status 4 drops the remembered PIN, so no PIN counts as accepted
                        // afterwards.
                        mLastPinAccepted = null;
                    }
                }

                //handle data response on update
                if( bStatus == 0 )
                {
                    // Offsets 8 to 9 hold the response length and offset 10 holds the success
                    // code, so at least 11 bytes are needed.
                    if( bArrReceived.length >= 11 && bCrcIsFine == true)
                    {
                        int  iLenOfResponse = readU16FromResponse(bArrReceived,8,0);
                        byte bSuccessCode   = readByteFromResponse(bArrReceived,10,(byte) 0xFF);

                        // The update runs in three phases in fixed order: start (success code 0),
                        // info (1), then data packets (2). Any other code in a phase sets the
                        // error code to -1 and keeps the phase.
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
                                // The offset advances only when the device confirms a data packet,
                                // so a packet that fails or gets no reply is sent again from the
                                // same offset by the next sendNextUpdatePacket call.
                                mObuUpdateDataTransmitted += mObuUpdateDataInLastRequest;
                            }
                            else
                            {
                                Trace.d("BtDevConnService","OnObuDataResponseBtDev_ObuUpdate: ERROR @data reported" + getHeaderTrace(bArrReceived));
                                mNewErrorCode = -1;
                            }
                        }

                        // Set whenever a well-formed, CRC-valid response arrives, even if the
                        // device reported an error in it.
                        mConfirmedObuDataBleCtx = mObuDataBleCtx;
                    }
                    else
                    {
                        if( bCrcIsFine == false )
                        {
                            iCntDataFormatError ++;
                            Trace.d("BtDevConnService","OnObuDataResponseBtDev_ObuUpdate: CRC ERROR" + getHeaderTrace(bArrReceived));
                            // A corrupted response leaves the update state untouched and asks for
                            // the response to be read again.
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
                    // A non-zero status has already been stored in mNewErrorCode above. This path
                    // returns before updateErrorCode is called.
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

    private static byte getTargetAppByteCode(IBtDevConn.APP2USE app2Use)
    {
        // Only TEMPREC maps to 2. Every other value, null included, maps to 1.
        if( app2Use == IBtDevConn.APP2USE.TEMPREC)
        {
            return 2;
        }
        else
            return 1;
    }



}
