package eu.ralvara.common.android.helper;

import android.os.Bundle;
import android.os.Message;
import eu.ralvara.common.model.Alert;
import eu.ralvara.common.model.CommunicationState;
import eu.ralvara.common.model.DriverAction;
import eu.ralvara.common.model.RequestData;
import eu.ralvara.common.model.Response;
import eu.ralvara.common.model.StatusNotification;

import java.io.Serializable;

/**
 * Builds and reads the Messenger messages between the driver UI and the service. The payload
 * travels in a Bundle (msg.obj) under the key "data"; the what code tells its kind:
 * 1/2 register/unregister client, 5 DriverAction, 7 RequestData (UI to service);
 * 9 Response, 6 StatusNotification, 10 Alert, 12 CommunicationState (service to UI); the service
 * acknowledges each message with 11.
 */
public class MessageHelper
{
    public static final int MSG_REGISTER_CLIENT = 1;
    public static final int MSG_UNREGISTER_CLIENT = 2;
    public static final int MSG_DRIVER_ACTION = 5;
    public static final int MSG_STATUS_NOTIFICATION = 6;
    public static final int MSG_REQUEST_DATA = 7;
    public static final int MSG_RESPONSE = 9;
    public static final int MSG_ALERT = 10;
    public static final int MSG_ACK = 11;
    public static final int MSG_COMMUNICATION_STATE = 12;

    public static final String KEY_DATA = "data";

    /**
     * A message without payload, e.g. register (1) or unregister (2).
     */
    public static Message createMessage(int what)
    {
        Message msg = Message.obtain();
        msg.what = what;
        return msg;
    }

    /**
     * A message carrying the payload, with the what code of its kind. Throws
     * IllegalArgumentException for a payload of no known kind.
     */
    public static Message createMessage(Serializable data)
    {
        Message msg = createMessage(getWhat(data));
        Bundle bundle = new Bundle();
        bundle.putSerializable(KEY_DATA, data);
        msg.obj = bundle;
        return msg;
    }

    /**
     * The payload of a message made by createMessage, or null when it has none.
     */
    public static Serializable extractData(Message msg)
    {
        if (msg == null || !(msg.obj instanceof Bundle))
            return null;
        return ((Bundle) msg.obj).getSerializable(KEY_DATA);
    }

    private static int getWhat(Serializable data)
    {
        if (data instanceof DriverAction)
            return MSG_DRIVER_ACTION;
        if (data instanceof RequestData)
            return MSG_REQUEST_DATA;
        if (data instanceof Response)
            return MSG_RESPONSE;
        if (data instanceof StatusNotification)
            return MSG_STATUS_NOTIFICATION;
        if (data instanceof Alert)
            return MSG_ALERT;
        if (data instanceof CommunicationState)
            return MSG_COMMUNICATION_STATE;
        throw new IllegalArgumentException("No message kind for " + (data != null ? data.getClass().getName() : "null"));
    }
}
