package com.zendazo.gats4j;

import java.util.ArrayList;

/**
 * Unit 3_1 of a mobile terminated message: two time units (32 bits each), the expiry of the first
 * and of the last acknowledge.
 */
public class FleetUnit3_1 {

    public TimeUnit firstAcknowledgeExpirationTime;
    public TimeUnit lastAcknowledgeExpirationTime;

    public FleetUnit3_1() {
        firstAcknowledgeExpirationTime = new TimeUnit();
        lastAcknowledgeExpirationTime = new TimeUnit();
    }

    public int formatUnit(ArrayList<Short> source, int startBit) {
        int bit = firstAcknowledgeExpirationTime.formatUnit(source, startBit);
        bit = lastAcknowledgeExpirationTime.formatUnit(source, bit);
        return bit;
    }
}
