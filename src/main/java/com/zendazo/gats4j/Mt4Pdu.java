package com.zendazo.gats4j;

/**
 * Reply to a received message (message type 4): sent under the application id and context number
 * of the message it answers, without initiative. Units 0, 0_1 and 1 as in Mt2Pdu.
 */
public class Mt4Pdu extends Mt2Pdu {

    public Mt4Pdu(OutboundMessage m, short applId, short ctx) {
        applicationId = applId;
        contextNumber = ctx;
        initiativeFlag = false;
        mailboxFlag = false;
        initApplicationPdu(m);

        int bit;
        bit = fillUnit0(m, 4L);
        bit = fillUnit01(bit, m);
        bit = fillUnit1(bit, m, isLbs());
        finalizeApplicationPdu(bit, m);
    }

    @Override
    public int getType() {
        return 18;
    }
}
