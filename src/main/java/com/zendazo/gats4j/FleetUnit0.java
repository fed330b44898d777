package com.zendazo.gats4j;

import java.util.ArrayList;

/**
 * Unit 0 opens every fleet application PDU: 8-bit protocol discriminator, 1-bit bulk flag, 5-bit
 * message type, 32-bit order id, the 32-bit time unit, 2-bit priority and the 4-bit originator
 * identification type (the fleet flags that lay out unit 0_1 / 0_2), 84 bits in all.
 */
public class FleetUnit0 {

//	fleetUnit_0 ::=
//    SEQUENCE {
//        protocolDiscriminator          INTEGER (0..255),
//        bulkFlag                       INTEGER (0..1),
//        messageType                    INTEGER (0..31),
//        orderId                        INTEGER (0..4294967295),
//        timestamp                      timeUnit,
//        priority                       INTEGER (0..3),
//        originatorIdentificationType   INTEGER (0..15)
//    }

    public BitValue protocolDiscriminator;
    public BitValue bulkFlag;
    public BitValue messageType;
    public BitValue orderId;
    public TimeUnit timestampUnit;
    public BitValue priority;
    public BitValue originatorIdentificationType;

    public FleetUnit0() {
        protocolDiscriminator = new BitValue(null, 0, 0);
        bulkFlag = new BitValue(null, 0, 0);
        messageType = new BitValue(null, 0, 0);
        orderId = new BitValue(null, 0, 0);
        timestampUnit = new TimeUnit();
        priority = new BitValue(null, 0, 0);
        originatorIdentificationType = new BitValue(null, 0, 0);
    }

    public int formatUnit(ArrayList<Short> source, int startBit) {
        int bit = startBit;
        protocolDiscriminator = new BitValue(source, bit, 8);
        bit = protocolDiscriminator.getLastBit();
        bulkFlag = new BitValue(source, bit, 1);
        bit = bulkFlag.getLastBit();
        messageType = new BitValue(source, bit, 5);
        bit = messageType.getLastBit();
        orderId = new BitValue(source, bit, 32);
        bit = orderId.getLastBit();
        bit = timestampUnit.formatUnit(source, bit);
        priority = new BitValue(source, bit, 2);
        bit = priority.getLastBit();
        originatorIdentificationType = new BitValue(source, bit, 4);
        bit = originatorIdentificationType.getLastBit();
        return bit;
    }
}
