/*
 * Converts an AppEvent to and from the framework binary stream. It wraps the event in an
 * FvDataList and lets FvDataFrwkStreamer write or read that list. unstream reads all remaining
 * input first, so the stream must end after the event.
 */
package com.torlerel.rt.core.event;

import com.torlerel.rt.core.fvdata.FvDataFrwkStreamer;
import com.torlerel.rt.core.fvdata.FvDataList;
import com.torlerel.rt.core.fvdata.FvDataString;
import com.torlerel.rt.core.fvdata.IFvData;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * An AppEvent in the framework stream format: one list "AppEvent" with the items Service, Element,
 * Event and, when the event has data, the data item itself.
 */
public class AppEventFrwkStreamer {
    private static final String FEATURE_EVENT = "AppEvent";

    public static void stream(AppEvent event, OutputStream os) throws IOException {
        FvDataList list = new FvDataList(FEATURE_EVENT);
        list.insertItem(new FvDataString("Service", event.mService));
        list.insertItem(new FvDataString("Element", event.mElement));
        list.insertItem(new FvDataString("Event", event.mEvent));
        if (event.mData != null) {
            // The data item goes in as the fourth item, which is the position unstream reads it
            // back from.
            list.insertItem(event.mData);
        }
        DataOutputStream dos = new DataOutputStream(os);
        FvDataFrwkStreamer.streamItem(list, dos, true);
        dos.flush();
    }

    public static AppEvent unstream(InputStream is) throws IOException {
        byte[] bytes = is.readAllBytes();
        IFvData item;
        try {
            item = FvDataFrwkStreamer.unstreamItem(new DataInputStream(new ByteArrayInputStream(bytes)), true);
        } catch (IllegalStateException e) {
            // The item reader reports parse errors as IllegalStateException; these are turned into
            // IOException, so callers handle one exception type.
            throw new IOException(e.getMessage());
        }
        if (!(item instanceof FvDataList) || !FEATURE_EVENT.equals(item.getFeature())) {
            throw new IOException("No AppEvent in stream");
        }
        FvDataList list = (FvDataList) item;
        // Anything beyond the fourth item is ignored, and the three names are read with an empty
        // default.
        IFvData data = list.getNumItems() > 3 ? list.getItemAt(3) : null;
        return new AppEvent(list.getValueAsString("Service", ""), list.getValueAsString("Element", ""),
                list.getValueAsString("Event", ""), data);
    }
}
