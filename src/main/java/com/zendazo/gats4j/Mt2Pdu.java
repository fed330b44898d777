/*
 * Builds an outbound GATS application PDU of type 16 from an OutboundMessage. The constructor sets
 * the MAC header fields and then lays out the units in a fixed order. Each fill step takes the bit
 * offset where the previous unit ended and returns where its own unit ends. The fill steps defined
 * here each format their unit over the shared data buffer at that offset and then write the
 * message's values into the unit's fields. The final offset goes to finalizeApplicationPdu.
 */
package com.zendazo.gats4j;

import java.io.UnsupportedEncodingException;

public class Mt2Pdu extends FleetApplicationPdu {
	
//		UNIT_0 : SEQUENCE {
//	        +A  protocolId                TYPE(POSITIVE(8)),
//	        -A  applicationHeaderUnit     [1] TYPE(applicationHeaderUnit_0 {2}),
//	        +B  unit_01                   [2] TYPE(fleetUnit_0_1 {100,12345}),
//	        +B  unit_1                    [3] TYPE(fleetUnit_1),
//	        +B  unit_2                    [4] TYPE(fleetUnit_2),
//	        +B  unit_3                    [5] TYPE(fleetUnit_3),
//	       -A-B unit_4                    [6] TYPE(fleetUnit_4)
//	    }
	
	public FleetUnit0_1 unit01 = new FleetUnit0_1();
	public FleetUnit1 unit1 = new FleetUnit1();
	public FleetUnit2 unit2 = new FleetUnit2();
	public FleetUnit3 unit3 = new FleetUnit3();
	public FleetUnit4 unit4 = new FleetUnit4();
	
	
	public Mt2Pdu() {
	}
	
	/**
	 * Call order matters: both init methods run before any unit is filled, and the units are laid
	 * out in the order 0, 01, 1, 2, 3, 4 so that each offset chains into the next call.
	 */
	public Mt2Pdu(OutboundMessage m)
	{
		// Init the Fleet-Specific GATS Headers
		initMacPdu(m);
		initApplicationPdu(m);
		
		int bit;
		bit = fillUnit0(m, 2L);
		bit = fillUnit01(bit, m);
		bit = fillUnit1(bit, m, isLbs());
		bit = fillUnit2(bit, m);
		bit = fillUnit3(bit, m);
		bit = fillUnit4(bit, m);
		finalizeApplicationPdu(bit, m);
	}
	
	/**
	 * Picks applicationId from the reply setup: 97 with no required replies, 98 for one reply
	 * whose first type flag is false, 99 for two replies with both first flags false, and 100
	 * otherwise. For example, two replies with replyTypes {false, true} keep 100. The conditions
	 * exclude each other by reply count, so the order of the ifs does not change the result.
	 */
	protected void initMacPdu(OutboundMessage m)
	{
		applicationId = 100;
		if (m.getNumberOfRequiredReplies() == 0)
		{
			applicationId = 97;
		}
		if (m.getNumberOfRequiredReplies() == 2 && !m.getReplyTypes()[0] && !m.getReplyTypes()[1])
		{
			applicationId = 99;
		}
		if (m.getNumberOfRequiredReplies() == 1 && !m.getReplyTypes()[0])
		{
			applicationId = 98;
		}
		initiativeFlag = true;
		mailboxFlag = false;
	}
	
	protected int fillUnit01(int offset, OutboundMessage m)
	{
		int bit = offset;
		bit = unit01.formatUnit(data, 6,bit);
		unit01.originatorEquipmentId.setValue(0);
		unit01.poolId.setValue(m.getPoolId());
		
		return bit;
	}
	
	/**
	 * With lbs false, the message bytes are formatted as the text. With lbs true, the fixed ASCII
	 * text "mime/text" takes the place of the content. If the LBS branch throws, the stack trace
	 * is printed and the incoming offset is returned.
	 */
	protected int fillUnit1(int offset, OutboundMessage m, boolean lbs)
	{
		int bit = offset;
		
		if (!lbs)
		{
			bit = unit1.formatUnitOut(data, bit, m.getMessageContent(), m.getContentType());
			fillNonLbsUnit1(m);
		}
		else
		{
			try
			{
				bit = unit1.formatUnitOut(data, bit, "mime/text".getBytes("US-ASCII"), m.getContentType());
				fillLbsUnit1(m);
			} 
			catch (Exception e)
			{
				e.printStackTrace();
			}
			
		}
			
		return bit;
	}
	
	private int fillNonLbsUnit1(OutboundMessage m)
	{
		int bit;
		
		unit1.updateFlag.setValue(m.getUpdate() ?  1 : 0);
		unit1.status.setValue(m.getStatus());
		unit1.macro.setValue(m.getMacro());
		
		int contentLen = m.getContentSize();
		// Text is capped at 1000 bytes, and the loop below copies exactly this many, so
		// contentSize must not exceed the length of the message array.
		if (contentLen > 1000) contentLen = 1000;
		unit1.textUnit.length.setValue(contentLen);
		unit1.textUnit.textRepresentation.setValue(m.getContentType());
		
		for (int c = 0; c < contentLen; c++)
			unit1.textUnit.text.get(c).setValue(m.getMessageContent()[c]);
		
		bit = 0;
		return bit;
	}
	
	private int fillLbsUnit1(OutboundMessage m) throws UnsupportedEncodingException
	{
		int bit;
		
		unit1.updateFlag.setValue(m.getUpdate() ?  1 : 0);
		unit1.status.setValue(m.getStatus());
		unit1.macro.setValue(m.getMacro());
		
		String dialogname = "mime/text";
		unit1.textUnit.length.setValue(dialogname.length());
		unit1.textUnit.textRepresentation.setValue(m.getContentType());
		
		byte[] dialogAsBytes = new String(dialogname).getBytes("US-ASCII");
		for (int c = 0; c < dialogname.length(); c++)
			unit1.textUnit.text.get(c).setValue(dialogAsBytes[c]);
		
		bit = 0;
		return bit;
	}
	
	protected int fillUnit2(int offset, OutboundMessage m)
	{
		int bit = offset;
		
		bit = unit2.formatUnit(data, bit);
		
		unit2.numberOfAcknowledges.setValue(m.getNumberOfRequiredReplies());
		// Copies all 15 reply flags, so replyTypes needs at least 15 entries, which is the size
		// both OutboundMessage constructors allocate.
		for (int i = 0; i < 15; i++)
			unit2.acknowledgeTypes[i].setValue(m.getReplyTypes()[i] ? 1 : 0);
		
		
		return bit;
	}
	
	protected int fillUnit3(int offset, OutboundMessage m)
	{
		int bit = offset;
		
		bit = unit3.formatUnit(data, bit);
		
		// setUTCTime reads its argument as epoch milliseconds, while the other three times are
		// written unchanged.
		unit3.startTimeUnit.setUTCTime(m.getTimestampStart());
		
		unit3.expirationTime.setValue(m.getTimestampExpiration());
		unit3.firstAcknowledgeTime.setValue(m.getTimestampFirstReplyExpires());
		unit3.lastAcknowledgeTime.setValue(m.getTimestampLastReplyExpires());		
		
		return bit;
	}
	
	protected int fillUnit4(int offset, OutboundMessage m)
	{
		int bit = offset;
		
		bit = unit4.formatUnitMO(data, bit);
		
		// Always addresses exactly one pool, with addressing code 1 and the message's pool id.
		unit4.numberOfPoolIds.setValue(1);
		unit4.poolAddressUnits[0].addressingCode.setValue(1); 
		unit4.poolAddressUnits[0].poolId.setValue(m.getPoolId());
		
		return bit;
	}

	@Override
	public int getType() {
		return 16;
	}
}
