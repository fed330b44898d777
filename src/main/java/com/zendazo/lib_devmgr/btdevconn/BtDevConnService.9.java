package com.zendazo.lib_devmgr.btdevconn;

import com.torlerel.rt.core.Trace;
import com.torlerel.rt.core.fvdata.FvDataArray;
import com.torlerel.rt.core.fvdata.FvDataFloat;
import com.torlerel.rt.core.fvdata.FvDataList;
import com.torlerel.rt.core.fvdata.FvDataLong;
import com.torlerel.rt.core.fvdata.FvDataString;
import com.torlerel.rt.core.fvdata.FvHelper;
import com.torlerel.rt.core.fvdata.IFvData;
import com.solmetor.app.android.core.util.FvDataXmlStreamer;
import com.zendazo.interfaces.IBtDevConn;
import com.zendazo.interfaces.IDevBtConnection;
import eu.ralvara.common.model.DevConnType;
import eu.ralvara.common.model.FleetDev;
import eu.ralvara.common.model.OBU;
import eu.ralvara.common.model.connect.BleAuth;
import eu.ralvara.common.model.connect.BtParam;
import eu.ralvara.common.model.connect.BtSignal;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

public class BtDevConnService extends Thread implements BtClient, ActivationControl.ActivationResultHandler, IBtDevConn {

    public static final UUID SIGNALS_SERVICE_GWPRO = UUID.fromString("57ad0300-c52d-4719-9149-52a15daa5cab");
    public static final UUID OBU_DATA_REQUEST = UUID.fromString("57ad0304-c52d-4719-9149-52a15daa5cab");

    public static boolean IS_BLE_LOGFILE_ENABLED = false;

    private int mObuDataRawDataOffset;
    private int mObuDataResponsePageMax;
    private byte[] mObuData2ReadRawData;
    private boolean mNeedAdditionalResponsePage;

    private IDevBtConnection mDevConnection;

    private BtParam[] mParams2Read;
    private DB2USE mReadParamsTargetDb;
    private BtSignal[] mSignals2Read;
    private byte mObuDataBleCtx;
    private boolean mReadSignalsByName;
    private byte mErrorCode;
    private BleAuth mBleAuth;



    private synchronized void OnObuData_ParseSignalsRead() {
        Trace.d("BtDevConnService", "OnObuData_ParseSignalsRead:parsing data total len:" + mObuData2ReadRawData.length + " pages: " + mObuDataResponsePageMax);

        long timestamp = new Date().getTime();
        int signalsProcessed = 0;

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
                signalBlockSize = 6 + signalLength + val_length;
                byte actualVtype = readByteFromResponse(mObuData2ReadRawData, offset + 4, (byte) 0);
                byte vQuality = readByteFromResponse(mObuData2ReadRawData, offset + 5, (byte) 0);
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
                }
            }

            offset += signalBlockSize;
            bytesRemaining -= signalBlockSize;
        }

        Trace.d("BtDevConnService", "OnObuData_ParseSignalsRead: parsed signals: " + signalsProcessed);
    }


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
            if (expectedDataLen > 2) {
                // Convert the rest to a string using the ISO-8859 encoding which guarantees that 1:1 bytes<->characters map:
                dataXml = new String(mObuData2ReadRawData, 2, (expectedDataLen - 2), StandardCharsets.ISO_8859_1);

                if (IS_BLE_LOGFILE_ENABLED) {
                    writeBytes2Logfile("OnObuData_ParseParamsRead xmlContent:" + dataXml, null);
                }

                FvDataList resultFvList = (FvDataList) FvDataXmlStreamer.unstreamLight(new StringReader(dataXml));
                FvDataList dbList = resultFvList != null ? resultFvList.getItemOrThrow(getDbNameString(mReadParamsTargetDb), FvDataList.class) : null;
                parsedParams = parseBtParamsFromFvList(dbList);
                numParsedParams = parsedParams != null ? parsedParams.size() : 0;

                Trace.d("BtDevConnService", "OnObuData_ParseParamsRead: numParams parsed:" + (parsedParams != null ? parsedParams.size() : "-"));
            } else {
                Trace.d("BtDevConnService", "OnObuData_ParseParamsRead: numParams parsed:0" + " (total data len=2)");
            }

        } catch (Exception xex) {
            Trace.e("BtDevConnService", "OnObuData_ParseParamsRead: Failed due to exception: ", xex);
        }

        Trace.d("BtDevConnService", "OnObuDataResponseBtDev_ParamsRead: parsed params: " + numParsedParams);

        if (mErrorCode==0) {
            // We just finished parsing the data...
            mParams2Read = parsedParams != null ? parsedParams.toArray(new BtParam[0]) : new BtParam[0];
        }

    }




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
        return buf4Read.length >= (offset + 1) ?
                buf4Read[offset] : deflt;
    }

    private static int readU16FromResponse(byte[] buf4Read, int offset, int deflt) {
        return buf4Read.length >= (offset + 2) ?
                ((buf4Read[offset] & 0xFF) |
                        ((buf4Read[offset + 1] & 0xFF) << 8)) : deflt;
    }

    private static int readIntFromResponse(byte[] buf4Read, int offset, int deflt) {
        return buf4Read.length >= (offset + 4) ?
                ((buf4Read[offset] & 0xFF) |
                        ((buf4Read[offset + 1] & 0xFF) << 8) |
                        ((buf4Read[offset + 2] & 0xFF) << 16) |
                        ((buf4Read[offset + 3] & 0xFF) << 24)) : deflt;
    }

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


    private static void writeU16ToRequest(byte[] buf4Write, int offset, int valToWrite) {
        if (buf4Write!=null && buf4Write.length>=(offset+2)) {
            buf4Write[offset] = (byte) (valToWrite & 0xFF);
            buf4Write[offset + 1] = (byte) ((valToWrite >> 8) & 0xFF);
        }
    }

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
                params.add(new BtParam(null, name, FvHelper.translateParamFvValue(fvItem, true), translateByteTypeFromFvType(fvItem)));
            }

        }
        return params;
    }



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
}
