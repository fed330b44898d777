package com.zendazo.gats4j;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the fleet application PDUs (Mt1, Mt2, Mt4, Mt7). data holds the encoded units, one byte
 * per element; a subclass fills them unit by unit, each step starting at the bit where the
 * previous one ended. Content longer than LBS_THRESHOLD bytes goes in long block mode: unit 1
 * then carries only "mime/text" and the content travels as transparentData (4-byte little-endian
 * length, then the bytes).
 */
public abstract class FleetApplicationPdu extends MacPdu {

    public static final int LBS_THRESHOLD = 1000;
    /** Bytes reserved beyond the content for the unit headers; trimmed when finalized. */
    private static final int HEADER_RESERVE = 200;

    public ArrayList<Short> data;
    public ArrayList<Short> transparentData;
    public boolean lbs = false;
    public FleetUnit0 unit0 = new FleetUnit0();

    /**
     * Sets long block mode from the content size and makes data a zero filled list large enough
     * for every unit.
     */
    protected void initApplicationPdu(OutboundMessage m) {
        lbs = m.getContentSize() > LBS_THRESHOLD;
        transparentData = null;
        data = new ArrayList<Short>(m.getContentSize() + HEADER_RESERVE);
        for (int i = 0; i < m.getContentSize() + HEADER_RESERVE; i++) {
            data.add((short) 0);
        }
    }

    /**
     * Lays out unit 0 at bit 0 and fills it: protocol 7, no bulk, msgType, the message's order id,
     * its timestamp (now when unset), priority 1 and originator type 6 (pool id follows in unit 0_1).
     * @return the bit after unit 0
     */
    protected int fillUnit0(OutboundMessage m, long msgType) {
        int bit = unit0.formatUnit(data, 0);
        unit0.protocolDiscriminator.setValue(7);
        unit0.bulkFlag.setValue(0);
        unit0.messageType.setValue(msgType);
        unit0.orderId.setValue(m.getOrderId() != null ? m.getOrderId() : 0);
        unit0.timestampUnit.setUTCTime(m.getTimestamp() > 0 ? m.getTimestamp() : System.currentTimeMillis());
        unit0.priority.setValue(1);
        unit0.originatorIdentificationType.setValue(6);
        return bit;
    }

    /**
     * Cuts data to the bytes the units took (bit rounded up to whole bytes) and, in long block
     * mode, builds transparentData from the content.
     */
    protected void finalizeApplicationPdu(int bit, OutboundMessage m) {
        int len = (bit / 8) + ((bit % 8 > 0) ? 1 : 0);
        while (data.size() > len) {
            data.remove(data.size() - 1);
        }
        if (isLbs()) {
            byte[] btxt = m.getMessageContent();
            transparentData = new ArrayList<Short>();
            transparentData.add((short) (btxt.length & 0xFF));
            transparentData.add((short) ((btxt.length >>> 8) & 0xFF));
            transparentData.add((short) ((btxt.length >>> 16) & 0xFF));
            transparentData.add((short) ((btxt.length >>> 24) & 0xFF));
            for (int i = 0; i < btxt.length; i++) {
                transparentData.add((short) (btxt[i] & 0xFF));
            }
        }
    }

    public boolean isLbs() {
        return lbs;
    }

    /**
     * @return the encoded units: the user data of the transport PDU
     */
    public List<Short> getUserData() {
        return data;
    }

    @Override
    public ArrayList<Short> getHeader() {
        return data;
    }

    @Override
    public short getApplicationId() {
        return applicationId;
    }

    @Override
    public void setApplicationId(short aId) {
        applicationId = aId;
    }

    @Override
    public short getContextNumber() {
        return contextNumber;
    }

    @Override
    public void setContextNumber(short cntxt) {
        contextNumber = cntxt;
    }

    @Override
    public void setInitiativeFlag(boolean iFlag) {
        initiativeFlag = iFlag;
    }

    @Override
    public void setMailboxFlag(boolean mbxFlag) {
        mailboxFlag = mbxFlag;
    }

    @Override
    public abstract int getType();
}
