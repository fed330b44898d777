package com.torlerel.rt.core.fvdata;

/**
 * Holds a feature with a signed 64-bit number, printed as "I:feature:value" and equal only to an
 * FvDataLong with the same number after the base comparison.
 */
public class FvDataLong extends FvDataBase {

    /**
     * Read directly by FvDataFrwkStreamer, which writes it as an unsigned 32-bit little-endian
     * field.
     */
    public long mValue;

    public FvDataLong(String feature, long value) {
        super(feature);
        mValue = value;
    }

    
    @Override
    public String getValue() {
        return Long.toString(mValue);
    }

    @Override
    public String toString() {
        StringBuffer strBuf = new StringBuffer(TO_STRING_BUFFER_INIT_CAP);
        toStringIntern(strBuf);
        return strBuf.toString();
    }

    void toStringIntern(StringBuffer strBuf) {
        if (strBuf.length() < MAX_TO_STRING_BUFFER_SIZE - 50) {
            strBuf.append("I");
            if (mAttributes != null) {
                strBuf.append(mAttributes.toString());
            }
            strBuf.append(":" + mFeature + ":" + mValue);
        } else if (strBuf.length() < MAX_TO_STRING_BUFFER_SIZE) {
            strBuf.append('.');
        }
    }


    @Override
    public Object clone() {
        // The copy is built from the feature and the number alone.
        return new FvDataLong(mFeature, mValue);
    }

    @Override
    public boolean equals(Object obj) {
        return super.equals(obj) &&
                (obj instanceof FvDataLong) &&
                (((FvDataLong) obj).mValue == mValue);
    }



}
