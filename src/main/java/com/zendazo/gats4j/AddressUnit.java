/*
 * Binds an addressee's two bit fields to positions in a byte list: the 2-bit type, then the 16-bit
 * address directly after it, 18 bits in all.
 */
package com.zendazo.gats4j;

import java.util.ArrayList;

/**
 * One addressee: a 2-bit address type followed by a 16-bit address (0..65535).
 */
public class AddressUnit {

//	addressUnit ::=
//    SEQUENCE {
//        addressType   INTEGER (0..3),
//        address       INTEGER (0..65535)
//    }

    public BitValue addressType;
    public BitValue address;

    public AddressUnit() {
        // Unbound placeholders until formatUnitIn lays the fields over a buffer.
        addressType = new BitValue(null, 0, 0);
        address = new BitValue(null, 0, 0);
    }

    /**
     * Returns the bit after the unit: from startBit 10, the type takes 10..11 and the address
     * 12..27, giving 28.
     */
    public int formatUnitIn(ArrayList<Short> source, int startBit) {
        int bit = startBit;
        addressType = new BitValue(source, bit, 2);
        bit = addressType.getLastBit();
        address = new BitValue(source, bit, 16);
        bit = address.getLastBit();
        return bit;
    }

    public int formatUnitOut(ArrayList<Short> source, int startBit, int addr, int type) {
        // Lays out the same bits first, so the values land where a reader expects them.
        int bit = formatUnitIn(source, startBit);
        addressType.setValue(type);
        address.setValue(addr);
        return bit;
    }
}
