/*
 * A transport PDU of type 11 with a 7-unit header, whose user-data length sits in a 9-bit field
 * that starts at bit 47.
 */
package com.zendazo.gats4j;

import java.util.ArrayList;

public class ShortTransportPdu extends TransportPdu {

    private static final int HEADER_SIZE = 7;

    public ShortTransportPdu() {
        super();
        // Pre-fills HEADER_SIZE + 1 zero entries, so the header fields exist before any payload is
        // added.
        data = new ArrayList<>(HEADER_SIZE + 1);
        for (int i = 0; i < (HEADER_SIZE + 1); i++){
            data.add((short)0);
        }
    }

    @Override
    public int getLengthUserData() {
        if(data != null) {
            int length = (int) new BitValue(data, 47, 9).getValue();
            // Raw values above 256 count in steps of 4: raw 300 means 256 + 44*4 = 432.
            if (length > 256)
                length = 256 + (length - 256) * 4;
            return length;
        }
        return 0;
    }

    @Override
    public void setLengthUserData(int len) {
        if(data != null)
            new BitValue(data, 47, 9).setValue(len);
    }

    @Override
    public int getHeaderSize() {
        return HEADER_SIZE;
    }

    @Override
    public int getType() {
        return 11;
    }
}
