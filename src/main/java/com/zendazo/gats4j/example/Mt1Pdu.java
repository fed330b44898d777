/*
 * Mt1Pdu builds an outbound fleet application PDU from an OutboundMessage. The constructor
 * allocates a zero-filled buffer, lays out units 0, 0_2, 1, 2 and 3_1 in it at running bit
 * offsets, fills each unit's fields, and then trims the buffer to the bytes used. Content longer
 * than 1000 bytes switches to long block support: unit 1 then carries only the text "mime/text",
 * and the real content goes to transparentData behind a 4-byte little-endian length. formatUnits
 * lays the same units over received data so they can be read.
 */
package com.zendazo.gats4j.example;

import com.zendazo.gats4j.FleetApplicationPdu;
import com.zendazo.gats4j.FleetUnit0_2;
import com.zendazo.gats4j.FleetUnit1;
import com.zendazo.gats4j.FleetUnit2;
import com.zendazo.gats4j.FleetUnit3_1;
import com.zendazo.gats4j.OutboundMessage;
import com.zendazo.gats4j.ShortTransportPdu;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.junit.Test;

public class Mt1Pdu extends FleetApplicationPdu {
  public FleetUnit0_2 unit02 = new FleetUnit0_2();
  public FleetUnit1 unit1 = new FleetUnit1();
  public FleetUnit2 unit2 = new FleetUnit2();
  public FleetUnit3_1 unit31 = new FleetUnit3_1();
  /**
   * Content longer than this many bytes switches the PDU to long block support, and fillUnit1 also
   * caps the copied text at this size.
   */
  private static final int SWITCH_TO_LBS_THRESHOLD = 1000;

  public Mt1Pdu() {
  }


  public Mt1Pdu(OutboundMessage message) {
    if (message.getMessageContent().length > SWITCH_TO_LBS_THRESHOLD) {
      lbs = true;
    }
    // The default is 100, and the checks below override it. It becomes 97 when no replies are
    // required, 99 when two are required and neither reply type is set, and 98 when one is
    // required and its type is not set. For example, two replies with types [true, false] keep
    // 100.
    applicationId = 100;
    if (message.getNumberOfRequiredReplies() == 0) {
      applicationId = 97;
    }
    if ((message.getNumberOfRequiredReplies() == 2)
        && (!message.getReplyTypes()[0])
        && (!message.getReplyTypes()[1])) {
      applicationId = 99;
    }
    if ((message.getNumberOfRequiredReplies() == 1)
        && (!message.getReplyTypes()[0])) {
      applicationId = 98;
    }
    initiativeFlag = true;
    mailboxFlag = false;

    // The buffer is sized to the content plus 200 zero entries so the units can be formatted in
    // place, and the excess is trimmed at the end.
    data = new ArrayList<Short>(message.getContentSize() + 200);
    for (int i = 0; i < message.getContentSize() + 200; i++) {
      data.add((short) 0);
    }
    int currentOffset = 0;
    // Each formatUnit call lays its unit out at the given bit offset and returns the offset after
    // it, so the units must be formatted in this order.
    currentOffset = unit0.formatUnit(data, currentOffset);
    unit0.protocolDiscriminator.setValue(7);
    unit0.bulkFlag.setValue(0);
    unit0.messageType.setValue(1);
    unit0.orderId.setValue(message.getOrderId().intValue());
    unit0.timestampUnit.setUTCTime(System.currentTimeMillis());
    unit0.priority.setValue(1);
    unit0.originatorIdentificationType.setValue(6);

    // The 6 matches the originator identification type set on unit 0 above, while formatUnits
    // reads that type back from unit 0 instead.
    currentOffset = unit02.formatUnit(data, 6, currentOffset);
    unit02.originatorEquipmentId.setValue(0);
    unit02.originatorFlag.setValue(1);
    unit02.poolId.setValue(message.getPoolId());

    if (!lbs) {
      currentOffset = unit1.formatUnitOut(data, currentOffset, message.getMessageContent(), message.getContentType());
      fillUnit1(message);
    } else {
      try {
        // In long block mode unit 1 holds only "mime/text". The catch covers the checked encoding
        // exception from getBytes and fillLbsUnit1.
        currentOffset = unit1.formatUnitOut(data, currentOffset, "mime/text".getBytes("US-ASCII"), message.getContentType());
        fillLbsUnit1(message);
      } catch (Exception e) {
        e.printStackTrace();
      }

    }

    currentOffset = unit2.formatUnit(data, currentOffset);
    fillUnit2(message);

    currentOffset = unit31.formatUnit(data, currentOffset);
    fillUnit31(message);

    // The final bit offset is converted to whole bytes, rounding up, so an offset of 203 gives 25
    // + 1 = 26 bytes and every entry beyond that is removed.
    int len = (currentOffset / 8) + ((currentOffset % 8 > 0) ? 1 : 0);
    while (data.size() > len) {
      data.remove(len);
    }
    if (isLbs()) {
      byte[] btxt = message.getMessageContent();
      transparentData = new ArrayList<Short>();
      // The length is written as four bytes, least significant first, so 1500 content bytes give
      // 0xDC, 0x05, 0x00, 0x00, followed by each content byte masked to 0..255.
      transparentData.add((short) (btxt.length & 0xFF));
      transparentData.add((short) ((btxt.length >>> 8) & 0xFF));
      transparentData.add((short) ((btxt.length >>> 16) & 0xFF));
      transparentData.add((short) ((btxt.length >>> 24) & 0xFF));
      for (int i = 0; i < btxt.length; i++) {
        transparentData.add((short) (btxt[i] & 0xFF));
      }
    }
  }

  public int formatUnits(ArrayList<Short> data) {
    int currentIndex = 0;
    currentIndex = unit0.formatUnit(data, currentIndex);
    // Unit 0 is read first because the layout of unit 0_2 depends on the originator identification
    // type decoded there.
    currentIndex = unit02.formatUnit(data, (int) unit0.originatorIdentificationType.getValue(), currentIndex);
    currentIndex = unit1.formatUnitIn(data, currentIndex);
    currentIndex = unit2.formatUnit(data, currentIndex);
    currentIndex = unit31.formatUnit(data, currentIndex);
    return currentIndex;
  }

  /**
   * At most SWITCH_TO_LBS_THRESHOLD bytes are copied, into text entries that formatUnitOut
   * created.
   */
  private int fillUnit1(OutboundMessage message) {
    unit1.updateFlag.setValue(message.getUpdate() ? 1 : 0);
    unit1.status.setValue(message.getStatus());
    unit1.macro.setValue(message.getMacro());
    int contentSize = message.getContentSize();
    if (contentSize > SWITCH_TO_LBS_THRESHOLD)
      contentSize = SWITCH_TO_LBS_THRESHOLD;
    unit1.textUnit.length.setValue(contentSize);
    unit1.textUnit.textRepresentation.setValue(message.getContentType());
    for (int i = 0; i < contentSize; i++) {
      unit1.textUnit.text.get(i).setValue(message.getMessageContent()[i]);
    }
    return 0;
  }

  private int fillLbsUnit1(OutboundMessage message) throws UnsupportedEncodingException {
    unit1.updateFlag.setValue(message.getUpdate() ? 1 : 0);
    unit1.status.setValue(message.getStatus());
    unit1.macro.setValue(message.getMacro());
    // 9 is the byte length of "mime/text" in US-ASCII, matching the text given to formatUnitOut.
    unit1.textUnit.length.setValue(9);
    unit1.textUnit.textRepresentation.setValue(message.getContentType());
    byte[] b = new String("mime/text").getBytes("US-ASCII");
    for (int i = 0; i < 9; i++) {
      unit1.textUnit.text.get(i).setValue(b[i]);
    }
    return 0;
  }

  private int fillUnit2(OutboundMessage message) {
    unit2.numberOfAcknowledges.setValue(message.getNumberOfRequiredReplies());
    // Exactly 15 reply types are copied, so getReplyTypes must hold at least 15 entries.
    for (int i = 0; i < 15; i++) {
      unit2.acknowledgeTypes[i].setValue(message.getReplyTypes()[i] ? 1 : 0);
    }
    return 0;
  }

  private int fillUnit31(OutboundMessage message) {
    unit31.firstAcknowledgeExpirationTime.setUTCTime(message.getTimestampFirstReplyExpires());
    unit31.lastAcknowledgeExpirationTime.setUTCTime(message.getTimestampLastReplyExpires());
    return 0;
  }

  @Test
  public void testGatsMessageAssemblation() throws Exception {
    byte[] content = new String("some data").getBytes("US-ASCII");
    OutboundMessage message = new OutboundMessage("theHostId", 1l, 0l, 120, content);
    message.setDeviceId("theHostId");
    Long orderId = 4711l;
    message.setOrderId(orderId.intValue());
    message.setSessionId(0l);
    message.setMacro(120);
    message.setPoolId(5);
    long TEN_MINUTES_IN_MILLIS = 10 * 60 * 1000;
    message.setTimestampFirstReplyExpires(System.currentTimeMillis() + TEN_MINUTES_IN_MILLIS);
    message.setTimestampLastReplyExpires(System.currentTimeMillis() + TEN_MINUTES_IN_MILLIS);
    message.setMessageContent(content);
    Mt1Pdu pdu = new Mt1Pdu(message);


    ShortTransportPdu spdu = new ShortTransportPdu();
    spdu.setLbs(pdu.isLbs());
    spdu.setDiscriminator((short) 0);
    spdu.setAdpVersion((short) 1);
    spdu.getBytes();

  }

  public int getType() {
    return 15;
  }
}
