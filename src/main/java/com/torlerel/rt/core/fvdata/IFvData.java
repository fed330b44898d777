package com.torlerel.rt.core.fvdata;

/** A feature/value item: a leaf with a value, or a list of items. */
public interface IFvData {
    String getFeature();

    String getValue();

    Object clone();
}
