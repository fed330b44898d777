/*
 * Holds a feature with a text value that may not be null; FvDataFrwkStreamer reads every text-type
 * packet back as this class.
 */
package com.torlerel.rt.core.fvdata;

public class FvDataString extends FvDataBase {

    public String mValue = "";

    public FvDataString(String feature, String value) {
        super(feature);

        // Rejecting null here lets equals call mValue.equals and the streamer call getBytes
        // without null checks.
        if (value == null) {
            throw new NullPointerException("Value my not be null");
        }
        mValue = value;
    }

    @Override
    public String getValue() {
        return mValue;
    }

    @Override
    public String toString() {
        StringBuffer strBuf = new StringBuffer(TO_STRING_BUFFER_INIT_CAP);
        toStringIntern(strBuf);
        return strBuf.toString();
    }

    void toStringIntern(StringBuffer strBuf) {
        if (strBuf.length() < MAX_TO_STRING_BUFFER_SIZE - 50) {
            strBuf.append("S");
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
        return new FvDataString(mFeature, mValue);
    }

    @Override
    public boolean equals(Object obj) {
        // Equal only to another FvDataString with the same text, so an FvDataLong showing the same
        // decimal digits is not equal.
        return super.equals(obj) &&
                obj instanceof FvDataString &&
                ((FvDataString)obj).mValue.equals(mValue);
    }

}
