package com.zendazo.gats4j;

import java.util.ArrayList;

/**
 * Unit 3 of a mobile originated message: the start time unit (32 bits), then 32 bits each for
 * the expiration time and the first and last acknowledge time.
 */
public class FleetUnit3 {

    public TimeUnit startTimeUnit;
    public BitValue expirationTime;
    public BitValue firstAcknowledgeTime;
    public BitValue lastAcknowledgeTime;

    public FleetUnit3() {
        startTimeUnit = new TimeUnit();
        expirationTime = new BitValue(null, 0, 0);
        firstAcknowledgeTime = new BitValue(null, 0, 0);
        lastAcknowledgeTime = new BitValue(null, 0, 0);
    }

    public int formatUnit(ArrayList<Short> source, int startBit) {
        int bit = startTimeUnit.formatUnit(source, startBit);
        expirationTime = new BitValue(source, bit, 32);
        bit = expirationTime.getLastBit();
        firstAcknowledgeTime = new BitValue(source, bit, 32);
        bit = firstAcknowledgeTime.getLastBit();
        lastAcknowledgeTime = new BitValue(source, bit, 32);
        bit = lastAcknowledgeTime.getLastBit();
        return bit;
    }
}
