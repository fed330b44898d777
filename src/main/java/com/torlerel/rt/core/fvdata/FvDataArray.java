/*
 * Feature/value item holding raw bytes. Its value and text form show the bytes as uppercase hex,
 * which FvDataCompactStreamer parses back under type letter A.
 */
package com.torlerel.rt.core.fvdata;

import java.util.Arrays;

public class FvDataArray extends FvDataBase {

    public byte[] mValue;

    public FvDataArray(String feature, byte[] value) {
        super(feature);
        mValue = value;
    }

    /** The bytes as hex digits, two a byte. */
    @Override
    public String getValue() {
        StringBuilder hex = new StringBuilder(mValue == null ? 0 : mValue.length * 2);
        if (mValue != null) {
            for (byte b : mValue) {
                // Masking with 0xFF prints negative bytes as two digits: bytes 0x0A and 0xFF give
                // "0AFF", and a null array gives "".
                hex.append(String.format("%02X", b & 0xFF));
            }
        }
        return hex.toString();
    }

    @Override
    public String toString() {
        StringBuffer strBuf = new StringBuffer(TO_STRING_BUFFER_INIT_CAP);
        toStringIntern(strBuf);
        return strBuf.toString();
    }

    void toStringIntern(StringBuffer strBuf) {
        // Output stops growing once the shared buffer nears 4096 chars: below 4046 the whole item
        // is appended, then only '.' markers until the limit is reached.
        if (strBuf.length() < MAX_TO_STRING_BUFFER_SIZE - 50) {
            strBuf.append("A");
            if (mAttributes != null) {
                strBuf.append(mAttributes.toString());
            }
            strBuf.append(":" + mFeature + ":" + getValue());
        } else if (strBuf.length() < MAX_TO_STRING_BUFFER_SIZE) {
            strBuf.append('.');
        }
    }

    @Override
    public Object clone() {
        // The byte array is copied, so the clone shares no bytes with this item.
        return new FvDataArray(mFeature, mValue == null ? null : mValue.clone());
    }

    @Override
    public boolean equals(Object obj) {
        return super.equals(obj) && (obj instanceof FvDataArray) && Arrays.equals(((FvDataArray) obj).mValue, mValue);
    }
}
