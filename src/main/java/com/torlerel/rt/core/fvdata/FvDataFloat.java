/*
 * Feature/value item holding a float. Its text form is type letter F, the feature and
 * Float.toString of the value, such as F:Speed:1.5, which FvDataCompactStreamer reads back with
 * Float.parseFloat.
 */
package com.torlerel.rt.core.fvdata;

public class FvDataFloat extends FvDataBase {

    public float mValue;

    public FvDataFloat(String feature, float value) {
        super(feature);
        mValue = value;
    }

    @Override
    public String getValue() {
        return Float.toString(mValue);
    }

    @Override
    public String toString() {
        StringBuffer strBuf = new StringBuffer(TO_STRING_BUFFER_INIT_CAP);
        toStringIntern(strBuf);
        return strBuf.toString();
    }

    void toStringIntern(StringBuffer strBuf) {
        // Same size cap as the other items: the full item is appended while the buffer is below
        // 4046 chars, then only '.' markers up to 4096.
        if (strBuf.length() < MAX_TO_STRING_BUFFER_SIZE - 50) {
            strBuf.append("F");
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
        return new FvDataFloat(mFeature, mValue);
    }

    @Override
    public boolean equals(Object obj) {
        // Equal only to another float item with the same feature and the same value.
        return super.equals(obj) && (obj instanceof FvDataFloat) && (((FvDataFloat) obj).mValue == mValue);
    }
}
