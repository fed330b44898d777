package com.zendazo.gats4j;

/**
 * Mobile originated message of type 7 that asks for no replies: units 0, 0_1 and 1 as in Mt2Pdu,
 * under the application id of a message without replies.
 */
public class Mt7Pdu extends Mt2Pdu {

    public Mt7Pdu(OutboundMessage m) {
        initMacPdu(m);
        initApplicationPdu(m);

        int bit;
        bit = fillUnit0(m, 7L);
        bit = fillUnit01(bit, m);
        bit = fillUnit1(bit, m, isLbs());
        finalizeApplicationPdu(bit, m);
    }

    @Override
    public int getType() {
        return 21;
    }
}
