/*
 * Builds application PDUs from a message data list and its Context sub-list through GatsPduHelper,
 * then parses the user data with the Fleet unit classes. Each unit is fed the bit offset that the
 * previous unit returned. msg assembles the input list. checkUnits0To1 reads the three leading
 * units used by the MT2, MT4 and MT7 cases and returns the offset after unit 1, so that callers
 * can go on with later units. Further tests wrap a PDU in a short transport PDU and read its bytes
 * back, and run an outbound MT1 PDU through the decoder.
 */
package com.solmetor.lib.proxy.common.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.torlerel.rt.core.fvdata.FvDataArray;
import com.torlerel.rt.core.fvdata.FvDataList;
import com.torlerel.rt.core.fvdata.FvDataLong;
import com.zendazo.gats4j.FleetApplicationPdu;
import com.zendazo.gats4j.FleetUnit0;
import com.zendazo.gats4j.FleetUnit0_1;
import com.zendazo.gats4j.FleetUnit1;
import com.zendazo.gats4j.FleetUnit2;
import com.zendazo.gats4j.FleetUnit3;
import com.zendazo.gats4j.FleetUnit4;
import com.zendazo.gats4j.OutboundMessage;
import com.zendazo.gats4j.ShortTransportPdu;
import com.zendazo.gats4j.TransportPdu;
import com.zendazo.gats4j.example.Mt1Pdu;

import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/** Each PDU kind the helper builds, read back unit by unit at the bit offsets its units define. */
public class GatsPduHelperTest {

    /**
     * The Context carries order id 4711, GATS context 77 and application id 100. getGatsCtx
     * returns the 77, and unit 0 reports the order id.
     */
    private static FvDataList msg(long type, long macro, byte[] content) {
        FvDataList ctx = new FvDataList("Context");
        ctx.insertItem(new FvDataLong("OrderId", 4711));
        ctx.insertItem(new FvDataLong("GATSCtx", 77));
        ctx.insertItem(new FvDataLong("ApplId", 100));
        FvDataList m = new FvDataList("MessageData");
        m.insertItem(new FvDataLong("MessageType", type));
        m.insertItem(new FvDataLong("Macro", macro));
        m.insertItem(new FvDataArray("Content", content));
        m.insertItem(ctx);
        return m;
    }

    /** Reads units 0, 0_1 and 1 of a mobile originated PDU and checks them. */
    private static int checkUnits0To1(ArrayList<Short> data, long type, long macro, String text) {
        FleetUnit0 u0 = new FleetUnit0();
        // Unit 0 starts at bit 0 and must end at bit 84. Every later unit starts at the offset its
        // predecessor returned, so these calls must keep this order.
        int bit = u0.formatUnit(data, 0);
        assertEquals(84, bit);
        assertEquals(7, u0.protocolDiscriminator.getValue());
        assertEquals(type, u0.messageType.getValue());
        assertEquals(4711, u0.orderId.getValue());
        assertEquals(6, u0.originatorIdentificationType.getValue());
        FleetUnit0_1 u01 = new FleetUnit0_1();
        // The 6 passed here is the originator identification type asserted just above.
        bit = u01.formatUnit(data, 6, bit);
        assertEquals(1, u01.poolId.getValue());
        FleetUnit1 u1 = new FleetUnit1();
        bit = u1.formatUnitIn(data, bit);
        assertEquals(macro, u1.macro.getValue());
        // Decoded as ISO-8859-1, the same charset the tests use to build the content bytes.
        assertEquals(text, u1.textUnit.getText("ISO-8859-1"));
        return bit;
    }

    @Test
    public void mt2EncodesUnits0To4() throws Exception {
        FvDataList m = msg(2, 246, "tour".getBytes(StandardCharsets.ISO_8859_1));
        long ctx = GatsPduHelper.getGatsCtx(m);
        FleetApplicationPdu pdu = GatsPduHelper.createApplicationPdu(m, ctx);
        // For message type 2 the PDU carries application id 97, not the 100 from the Context list;
        // the MT4 test gets 100.
        assertEquals(97, pdu.getApplicationId());
        ArrayList<Short> data = new ArrayList<>(pdu.getUserData());
        int bit = checkUnits0To1(data, 2, 246, "tour");
        FleetUnit2 u2 = new FleetUnit2();
        bit = u2.formatUnit(data, bit);
        assertEquals(0, u2.numberOfAcknowledges.getValue());
        // Unit 3 is parsed only to move the offset past it.
        bit = new FleetUnit3().formatUnit(data, bit);
        FleetUnit4 u4 = new FleetUnit4();
        bit = u4.formatUnitMO(data, bit);
        assertEquals(1, u4.numberOfPoolIds.getValue());
        assertEquals(1, u4.poolAddressUnits[0].addressingCode.getValue());
        // (bit + 7) / 8 rounds the end offset up to whole bytes, so 85 bits would give 11 bytes.
        // The check proves that no bytes follow unit 4.
        assertEquals((bit + 7) / 8, data.size());

        // Wrapped in the short transport PDU: header fields, then the units behind the separator.
        TransportPdu tpdu = GatsPduHelper.createTransportPdu(pdu, ctx);
        byte[] bytes = tpdu.getBytes();
        ShortTransportPdu in = new ShortTransportPdu();
        ArrayList<Short> raw = new ArrayList<>();
        // Masking turns each signed byte into 0..255, so (byte) -56 becomes 200, which is the form
        // setData reads.
        for (byte b : bytes) raw.add((short) (b & 0xFF));
        in.setData(raw);
        assertEquals(97, in.getApplicationId());
        assertEquals(ctx, in.getContextNumber());
        assertTrue(in.getInitiativeFlag());
        ArrayList<Short> user = new ArrayList<>(in.getUserData());
        // Only the tail is compared, because the short PDU's user data holds more bytes before the
        // application units.
        assertEquals(data, user.subList(user.size() - data.size(), user.size()));
    }

    @Test
    public void mt4AnswersUnderTheContextOfTheRequest() throws Exception {
        FvDataList m = msg(4, 127, "ok".getBytes(StandardCharsets.ISO_8859_1));
        long ctx = GatsPduHelper.getGatsCtx(m);
        assertEquals(77, ctx);
        FleetApplicationPdu pdu = GatsPduHelper.createApplicationPdu(m, ctx);
        assertEquals(100, pdu.getApplicationId());
        assertEquals(77, pdu.getContextNumber());
        ArrayList<Short> data = new ArrayList<>(pdu.getUserData());
        int bit = checkUnits0To1(data, 4, 127, "ok");
        // For MT4 nothing follows unit 1: the bytes end where unit 1 ends.
        assertEquals((bit + 7) / 8, data.size());
    }

    @Test
    public void mt7LongContentGoesAsTransparentData() throws Exception {
        byte[] content = new byte[1500];
        // Only the last content byte is non-zero, so its position in the output shows where the
        // content ended up.
        content[1499] = 9;
        FvDataList m = new FvDataList("MessageData");
        m.insertItem(new FvDataLong("MessageType", 7));
        m.insertItem(new FvDataArray("Binary", content));
        // This Context holds only the order id, with no GATSCtx or ApplId.
        m.insertItem(new FvDataList("Context").insertItem(new FvDataLong("OrderId", 4711)));
        FleetApplicationPdu pdu = GatsPduHelper.createApplicationPdu(m, GatsPduHelper.getGatsCtx(m));
        assertTrue(pdu.isLbs());
        ArrayList<Short> data = new ArrayList<>(pdu.getUserData());
        // Unit 1 carries macro 0 and the text "mime/text" instead of the content, which travels in
        // transparentData.
        checkUnits0To1(data, 7, 0, "mime/text");
        assertEquals(1504, pdu.transparentData.size());
        // The first two bytes hold the length low byte first: 1500 = 220 + 256 * 5.
        assertEquals(1500, pdu.transparentData.get(0) + 256 * pdu.transparentData.get(1));
        // A 4-byte prefix comes before the content, so content index 1499 lands at 1503.
        assertEquals(9, (int) pdu.transparentData.get(1503));
    }

    @Test
    public void mt1IsReadBackByTheDecoder() throws Exception {
        OutboundMessage message = new OutboundMessage("host", 4711L, 0L, 120, "hello".getBytes(StandardCharsets.ISO_8859_1));
        Mt1Pdu pdu = new Mt1Pdu(message);
        // Unlike the MT7 PDU, this outbound PDU is not marked as LBS.
        assertFalse(pdu.isLbs());
        // The decoder turns the raw user data back into a flat list with MessageType, OrderId,
        // Macro and the text as Binary.
        FvDataList decoded = GatsPduHelper.decodeApplicationPdu("c", 100, 130, new ArrayList<>(pdu.getUserData()), 0);
        assertEquals(1, decoded.getItem("MessageType", FvDataLong.class).mValue);
        assertEquals(4711, decoded.getItem("OrderId", FvDataLong.class).mValue);
        assertEquals(120, decoded.getItem("Macro", FvDataLong.class).mValue);
        FvDataArray binary = decoded.getItem("Binary", FvDataArray.class);
        assertNotNull(binary);
        assertEquals("hello", new String(binary.mValue, StandardCharsets.ISO_8859_1));
    }

    @Test
    public void transportPduBytesReadBackToTheSameUserData() throws Exception {
        FvDataList m = msg(2, 246, "tour".getBytes(StandardCharsets.ISO_8859_1));
        long ctx = GatsPduHelper.getGatsCtx(m);
        TransportPdu tpdu = GatsPduHelper.createTransportPdu(GatsPduHelper.createApplicationPdu(m, ctx), ctx);
        ShortTransportPdu in = new ShortTransportPdu();
        ArrayList<Short> raw = new ArrayList<>();
        for (byte b : tpdu.getBytes()) raw.add((short) (b & 0xFF));
        in.setData(raw);
        assertEquals(tpdu.getUserData(), in.getUserData());
        // The transport PDU's user data length is one more than the number of user data bytes read
        // back.
        assertEquals(tpdu.getLengthUserData(), in.getUserData().size() + 1);
    }
}
