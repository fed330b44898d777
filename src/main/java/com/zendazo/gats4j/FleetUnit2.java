package com.zendazo.gats4j;

import java.util.ArrayList;

/**
 * Unit 2 names the replies a message asks for: a 4-bit number of acknowledges and 15 one-bit
 * acknowledge types, 19 bits in all.
 */
public class FleetUnit2 {

    public static final int NUM_ACKNOWLEDGE_TYPES = 15;

    public BitValue numberOfAcknowledges;
    public BitValue[] acknowledgeTypes = new BitValue[NUM_ACKNOWLEDGE_TYPES];

    public FleetUnit2() {
        numberOfAcknowledges = new BitValue(null, 0, 0);
        for (int i = 0; i < NUM_ACKNOWLEDGE_TYPES; i++) {
            acknowledgeTypes[i] = new BitValue(null, 0, 0);
        }
    }

    public int formatUnit(ArrayList<Short> source, int startBit) {
        int bit = startBit;
        numberOfAcknowledges = new BitValue(source, bit, 4);
        bit = numberOfAcknowledges.getLastBit();
        for (int i = 0; i < NUM_ACKNOWLEDGE_TYPES; i++) {
            acknowledgeTypes[i] = new BitValue(source, bit, 1);
            bit = acknowledgeTypes[i].getLastBit();
        }
        return bit;
    }
}
