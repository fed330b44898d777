/*
 * Converts between the program's FvDataList messages and GATS fleet PDUs from the gats4j library.
 * On the outbound path, getGatsCtx picks a context number for the message type.
 * createApplicationPdu then builds the typed application PDU from the message fields, and
 * createTransportPdu wraps it in a short transport PDU carrying the same context.
 * createGatsTransportData frames raw data with a service header and client id into a byte array.
 * decodeApplicationPdu parses inbound fleet units into a flat FvDataList, and a static counter
 * shared by all callers supplies new context numbers.
 */
package com.solmetor.lib.proxy.common.connection;

import com.torlerel.android.comp.comm.InvalidMessageFormatException;
import com.torlerel.rt.core.Trace;
import com.torlerel.rt.core.fvdata.FvDataArray;
import com.torlerel.rt.core.fvdata.FvDataException;
import com.torlerel.rt.core.fvdata.FvDataList;
import com.torlerel.rt.core.fvdata.FvDataLong;
import com.torlerel.rt.core.fvdata.FvDataString;
import com.torlerel.rt.core.util.TokenStringParser;
import com.zendazo.gats4j.BitValue;
import com.zendazo.gats4j.FleetApplicationPdu;
import com.zendazo.gats4j.FleetUnit0;
import com.zendazo.gats4j.FleetUnit0_2;
import com.zendazo.gats4j.FleetUnit1;
import com.zendazo.gats4j.FleetUnit2;
import com.zendazo.gats4j.FleetUnit3_1;
import com.zendazo.gats4j.Mt2Pdu;
import com.zendazo.gats4j.Mt4Pdu;
import com.zendazo.gats4j.Mt7Pdu;
import com.zendazo.gats4j.OutboundMessage;
import com.zendazo.gats4j.ShortTransportPdu;
import com.zendazo.gats4j.TransportPdu;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class GatsPduHelper {
    private static final String TAG = "GatsPduHelper";
    /**
     * Shared context counter. createGatsCtx increments it before returning, so the first value
     * handed out is 129.
     */
    private static int mGatsCtx = 128;

    /**
     * Layout: service 0 and the client id length, each as 4 little-endian bytes (int arguments
     * resolve to the long overload). Then come the client id bytes, one sequence byte, a datagram
     * count of 1 as 4 bytes, a combined length as 4 bytes, the data and any transparent data. For
     * example, client id "AB" with 3 data items and no transparent data gives 4+4+2+1+4+4+3 = 22
     * bytes.
     */
    static public byte[] createGatsTransportData(String clientId, List<Short> data, List<Short> transparentData) {
        List<Short> msgData = new ArrayList<Short>();

        addToMsgDataOut(msgData, 0);                        // Service: GATS
        addToMsgDataOut(msgData, clientId.length());        // ClientId Length
        addToMsgDataOut(msgData, clientId);                 // ClientId

        Trace.d(TAG, "myClient.connect "+clientId);

        int lengthTransparentData = 0;
        // 0xFF marks no transparent data. 0xFD is used whenever a transparent list is passed, even
        // an empty one, in which case nothing extra is appended.
        short seqData = 0xFF;
        if(transparentData != null)
        {
            seqData = 0xFD;
            lengthTransparentData = transparentData.size();
        }

        addToMsgDataOut(msgData, seqData);      // Sequence/Transparent Indicator for transparent data

        Trace.d(TAG, "myClient.connect SeqData "+seqData);

        addToMsgDataOut(msgData, 0x01);     // #Datagrams

        // The length counts both the data and the transparent data.
        addToMsgDataOut(msgData, data.size() + lengthTransparentData);  // Data Length
        addToMsgDataOut(msgData, data);  // Data

        if(lengthTransparentData > 0)
        {
            addToMsgDataOut(msgData, transparentData);
            Trace.d(TAG, "myClient.connect transparent data "+lengthTransparentData);
        }

        byte[] bytes = new byte[msgData.size()];
        for (int i = 0; i < msgData.size(); i ++)
        {
            // Keeps the low 8 bits of each element. This restores bytes of 0x80 and above, which
            // were sign-extended to negative shorts when the client id was added.
            bytes[i] = (byte)(msgData.get(i) & 0xFF);
        }
        return bytes;
    }

    static public long getGatsCtx(FvDataList msgData) throws FvDataException, InvalidMessageFormatException {
        int messageType = (int)msgData.getItemOrThrow("MessageType", FvDataLong.class).mValue;
        long gatsCtx;

        // Types 2 and 7 take a new value from the shared counter. Type 4 reuses the context
        // carried in Context/GATSCtx, and any other type is rejected.
        switch(messageType)
        {
            case 2:
                gatsCtx = GatsPduHelper.createGatsCtx();
                break;

            case 4:
                gatsCtx = msgData.findItemOrThrow("Context/GATSCtx", FvDataLong.class).mValue;
                break;

            case 7:
                gatsCtx = GatsPduHelper.createGatsCtx();
                break;

            default:
                throw new InvalidMessageFormatException("Unknown message type: " + messageType);
        }

        return gatsCtx;
    }

    static public FleetApplicationPdu createApplicationPdu(FvDataList msgData, long gatsCtx) throws FvDataException, InvalidMessageFormatException
    {
        FleetApplicationPdu fleetPdu = null;

        int messageType = (int)msgData.getItemOrThrow("MessageType", FvDataLong.class).mValue;

        // Always construct a binary message content, no matter what.
        boolean isBinary = false;
        // A Binary item is used as-is and marks the content as binary. Otherwise Content is
        // written, followed by " * " and the generated token string when Tokens exist. For
        // example, Content "ABC" with tokens gives "ABC * " plus the tokens. With neither item,
        // the content is empty.
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try {
            FvDataArray payload = msgData.getItem("Binary", FvDataArray.class);
            if (payload != null) {
                buf.write(payload.mValue);
                isBinary = true;
            } else {
                payload = msgData.getItem("Content", FvDataArray.class);
                FvDataList tokens = msgData.getItem("Tokens", FvDataList.class);
                if (payload != null)
                    buf.write(payload.mValue);
                if (tokens != null) {
                    buf.write(" * ".getBytes(StandardCharsets.ISO_8859_1));
                    buf.write(TokenStringParser.generate(tokens));
                }
            }
        } catch (Exception e) {
            // A failure here is logged and the message is not built.
            Trace.e(TAG, "Unable to create messageContent", e);
            throw new InvalidMessageFormatException("Unable to create messageContent: " + e);
        }

        OutboundMessage outboundMessage = new OutboundMessage();
        // The order id is read from the nested Context path and narrowed to int.
        int orderId = (int)msgData.findItemOrThrow("Context/OrderId", FvDataLong.class).mValue;
        outboundMessage.setOrderId(orderId);

        FvDataLong macro = msgData.getItem("Macro", FvDataLong.class);
        FvDataLong status = msgData.getItem("Status", FvDataLong.class);
        FvDataLong eventTime = msgData.getItem("EventTime", FvDataLong.class);
        FvDataLong posTime = msgData.getItem("PosTime", FvDataLong.class);
        FvDataString lat = msgData.getItem("PosLat", FvDataString.class);
        FvDataString lon = msgData.getItem("PosLon", FvDataString.class);
        if (macro != null)
            outboundMessage.setMacro((int)macro.mValue);
        if (status != null)
            outboundMessage.setStatus((int)status.mValue);
        if (eventTime != null)
            outboundMessage.setTimestamp(eventTime.mValue);
        if (posTime != null)
            outboundMessage.setPositionTimestamp(posTime.mValue);
        if (lat != null) {
            // A latitude or longitude that does not parse as a number is skipped, and the position
            // field stays unset.
            try { outboundMessage.setPositionLat(Double.valueOf(lat.mValue)); } catch (Exception e) { }
        }
        if (lon != null) {
            try { outboundMessage.setPositionLon(Double.valueOf(lon.mValue)); } catch (Exception e) {}
        }

        outboundMessage.setMessageContent(buf.toByteArray());
        // Content type 3 is set only for Binary payloads. Text content keeps whatever default
        // OutboundMessage has.
        if (isBinary)
            outboundMessage.setContentType(3);

        switch (messageType) {
            case 2: {
                fleetPdu = new Mt2Pdu(outboundMessage);
                break;
            }

            case 4: {
                // Only type 4 carries the application id and the context number, both narrowed to
                // short.
                short applId = (short)msgData.findItemOrThrow("Context/ApplId", FvDataLong.class).mValue;
                fleetPdu = new Mt4Pdu(outboundMessage, applId, (short)gatsCtx);
                break;
            }

            case 7: {
                fleetPdu = new Mt7Pdu(outboundMessage);
                break;
            }

            default: {
                throw new InvalidMessageFormatException("Unknown message type: " + messageType);
            }
        }

        return fleetPdu;
    }

    /**
     * Marks the PDU as initiated by this side and copies the application PDU's user data into a
     * new list as the user address. Counter values from 128 to 255 survive the cast to short
     * unchanged.
     */
    static public TransportPdu createTransportPdu(FleetApplicationPdu fleetPdu, long gatsCtx)
    {
        TransportPdu transPdu = new ShortTransportPdu();
        transPdu.setApplicationId(fleetPdu.getApplicationId());
        transPdu.setAdpVersion((short)1);
        transPdu.setInitiativeFlag(true);
        transPdu.setContextNumber((short)gatsCtx);
        transPdu.setLbs(fleetPdu.isLbs());
        transPdu.setUsrAdr(new ArrayList<Short>(fleetPdu.getUserData()), 0);
        return transPdu;
    }

    /**
     * Header items are written first. Each formatUnit call returns the index just past its unit,
     * and that index is threaded into the next unit. Type 1 decodes four more units and stores the
     * macro and a Binary payload. Type 22 reads the 32-bit order id to cancel. Other types get
     * only the header items.
     */
    public static FvDataList decodeApplicationPdu(String ctxId, long applId, long gatsCtx, ArrayList<Short> data, int binaryStart)
    {
        FvDataList msgData = new FvDataList("GatsMsg");
        msgData.insertItem(new FvDataString("Ctx", ctxId));
        msgData.insertItem(new FvDataLong("ApplId", applId));
        msgData.insertItem(new FvDataLong("GATSCtx", gatsCtx));

        FleetUnit0 fleetUnitZero = new FleetUnit0();
        int idx = fleetUnitZero.formatUnit(data, 0);
        long messageType = fleetUnitZero.messageType.getValue();

        msgData.insertItem(new FvDataLong("Unit0Time", fleetUnitZero.timestampUnit.getUtcMillis()));
        msgData.insertItem(new FvDataLong("OrderId", fleetUnitZero.orderId.getValue()));
        msgData.insertItem(new FvDataLong("MessageType", messageType));

        if (messageType == 1) {
            FleetUnit0_2 fleetUnitZeroTwo = new FleetUnit0_2();
            FleetUnit1 fleetUnitOne = new FleetUnit1();
            FleetUnit2 fleetUnitTwo = new FleetUnit2();
            FleetUnit3_1 fleetUnitThree = new FleetUnit3_1();

            int originatorType = (int)fleetUnitZero.originatorIdentificationType.getValue();
            idx = fleetUnitZeroTwo.formatUnit(data, originatorType, idx);
            idx = fleetUnitOne.formatUnitIn(data, idx);
            idx = fleetUnitTwo.formatUnit(data, idx);
            idx = fleetUnitThree.formatUnit(data, idx);

            msgData.insertItem(new FvDataLong("Macro", fleetUnitOne.macro.getValue()));
            List<Short> binary = null;
            // Uses raw data from binaryStart+4 when the data extends past that point, and
            // otherwise uses the text unit's data. For example, binaryStart 10 and size 20 take
            // elements 14 to 19, which is 6 bytes.
            if(binaryStart > 0 && data.size() > binaryStart+4)
            {
                binary =  data.subList(binaryStart+4, data.size());
            }
            else
            {
                binary =  fleetUnitOne.textUnit.getData();
            }

            byte[] bytes = new byte[binary.size()];
            for (int i = 0; i < bytes.length; i ++)
            {
                bytes[i] = (byte)(binary.get(i) & 0xFF);
            }
            msgData.insertItem(new FvDataArray("Binary", bytes));
        }

        else if(messageType == 22)
        {
            FleetUnit0_2 fleetUnitZeroTwo = new FleetUnit0_2();

            int originatorType = (int)fleetUnitZero.originatorIdentificationType.getValue();
            idx = fleetUnitZeroTwo.formatUnit(data, originatorType, idx);
            BitValue orderId = new BitValue(data, idx, 32);

            msgData.insertItem(new FvDataLong("OrderIdOfOrderToCancel", orderId.getValue()));


        }

        return msgData;
    }

    /**
     * Synchronized so concurrent callers each get their own increment. The counter wraps from 255
     * back to 128, so returned values always lie in 128..255. For example, 255 becomes 256, which
     * exceeds 0xFF, so 128 is returned.
     */
    private static synchronized long createGatsCtx()
    {
        if(++mGatsCtx > 0xFF)
        {
            mGatsCtx = 128;
        }

        return mGatsCtx;
    }

    /**
     * Writes the low 32 bits as 4 elements, least significant first. For example, 0x01020304
     * becomes 04, 03, 02, 01.
     */
    private static void addToMsgDataOut(List<Short> msgDataOut, long value)
    {
        if(msgDataOut != null)
        {
            msgDataOut.add((short)(value &  0xFF));
            msgDataOut.add((short)((value >>> 8) & 0xFF));
            msgDataOut.add((short)((value >>> 16) & 0xFF));
            msgDataOut.add((short)((value >>> 24) & 0xFF));
        }
    }

    /**
     * Adds the value as one element without masking.
     */
    private static void addToMsgDataOut(List<Short> msgDataOut, short value)
    {
        if(msgDataOut != null)
        {
            msgDataOut.add(value);
        }
    }

    /**
     * Encodes one element per character in ISO-8859-15. Bytes are sign-extended when cast to
     * short, and the final masking in createGatsTransportData undoes this. If the charset is
     * unavailable, nothing is added.
     */
    private static void addToMsgDataOut(List<Short> msgDataOut, String text)
    {
        if(msgDataOut != null)
        {
            byte[] textBytes;
            try {
                textBytes = text.getBytes("ISO-8859-15");

                for(byte b : textBytes)
                {
                    msgDataOut.add((short)b);
                }
            } catch (UnsupportedEncodingException e) {
                // do nothing
            }
        }
    }

    /**
     * Appends the elements as they are. Unlike the other overloads, it has no null check.
     */
    private static void addToMsgDataOut(List<Short> msgData, List<Short> data)
    {
        msgData.addAll(data);
    }
}
