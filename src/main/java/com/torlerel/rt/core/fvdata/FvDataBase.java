package com.torlerel.rt.core.fvdata;

public abstract class FvDataBase implements IFvData, Cloneable {
    static final int TO_STRING_BUFFER_INIT_CAP = 256;
    static final int MAX_TO_STRING_BUFFER_SIZE = 4096;

    protected String mFeature;
    /** Optional attributes, shown by toString() after the type letter. */
    protected Object mAttributes;

    public FvDataBase(String feature) {
        mFeature = feature;
    }

    @Override
    public String getFeature() {
        return mFeature;
    }

    /** A list has no single value: it reads as its text form. */
    @Override
    public String getValue() {
        return toString();
    }

    @Override
    public abstract Object clone();

    abstract void toStringIntern(StringBuffer strBuf);

    @Override
    public boolean equals(Object obj) {
        return (obj instanceof IFvData) && mFeature != null && mFeature.equals(((IFvData) obj).getFeature());
    }

    @Override
    public int hashCode() {
        return mFeature == null ? 0 : mFeature.hashCode();
    }
}
