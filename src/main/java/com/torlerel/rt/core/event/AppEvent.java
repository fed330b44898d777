/*
 * Value carried as the payload of an ETFMessage; subscription managers match its service, element
 * and event names. toString gives, for example, "DataMgr/Signal/Changed_IND" followed by the data.
 */
package com.torlerel.rt.core.event;

import com.torlerel.rt.core.fvdata.IFvData;

/** An application event: service, element and event name, with optional data. */
public class AppEvent {
    public final String mService;
    public final String mElement;
    public final String mEvent;
    public final IFvData mData;

    public AppEvent(String service, String element, String event, IFvData data) {
        mService = service;
        mElement = element;
        mEvent = event;
        mData = data;
    }

    @Override
    public String toString() {
        return mService + "/" + mElement + "/" + mEvent + (mData != null ? " " + mData : "");
    }
}
