/*
 * Bridges one bound client, reached through its Messenger, and the runtime's messaging in both
 * directions. Outgoing, trigger streams an AppEvent payload into a Bundle byte array under
 * "appEvent" and sends it as a FleetService.MSG_APP_EVENT message. If that send fails, the proxy
 * unloads itself. Incoming, onActivityMessage unstreams the same key. It then either turns an
 * "ActProxy" Subscribe REQ into subscriptions for this component, or forwards the event to
 * subscribers or to the component named under "dest". mCompId marks this proxy as the sender and
 * as the subscriber.
 */
package com.torlerel.lib.fleet;

import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.torlerel.rt.core.Component;
import com.torlerel.rt.core.Runtime;
import com.torlerel.rt.core.event.AppEvent;
import com.torlerel.rt.core.event.AppEventFrwkStreamer;
import com.torlerel.rt.core.fvdata.FvDataList;
import com.torlerel.rt.core.msg.AppEventSubscriber;
import com.torlerel.rt.core.msg.ETFMessage;
import com.torlerel.rt.core.msg.Messaging;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Component representing an Activity, to which the {@link FleetService} has a binding.
 */
public class CompActivityProxy extends Component {

    /**
     * Kept per instance so each log line names its client: client "map" logs as "ACTProxy:map".
     */
    private final String TAG;

    // Messenger for sending to the client
    private final Messenger mClientMessenger;

    /**
     * clientName is the component name, which FleetService later uses to find this proxy with
     * Runtime.getComponent.
     */
    public CompActivityProxy(String clientName, Messenger clientMessenger) {
        super(clientName);
        TAG = "ACTProxy:" + clientName;
        mClientMessenger = clientMessenger;
    }

    @Override
    public void onTimer(int first) {
    }

    @Override
    public void trigger(ETFMessage etfmsg) {
        Message message;
        // Only app event messages are relayed to the client; any other message id is ignored.
        if (etfmsg.mMsgId == MSG_ID_APP_EVENT) {
            message = Message.obtain(null, FleetService.MSG_APP_EVENT);
            // Serialize AppEvent and put into bundle
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            try {
                AppEventFrwkStreamer.stream((AppEvent) etfmsg.getPayload(), byteStream);
            } catch (IOException e) {
                Log.e(TAG, "Unable to stream AppEvent", e);
                // When streaming fails nothing is sent, and the proxy stays loaded.
                return;
            }
            Bundle bundle = new Bundle();
            bundle.putByteArray("appEvent", byteStream.toByteArray());
            message.setData(bundle);
            try {
                mClientMessenger.send(message);
            } catch (RemoteException e) {
                Log.w(TAG, "Client unreachable", e);
                // client is gone: remove this proxy from the runtime
                Runtime.unload(this);
            }
        }
    }

    /**
     * Unserialize a received {@link AppEvent} and forward to the appropriate subscribers or to the one given.
     * @param message the message received from the Activity
     */
    public void onActivityMessage(Message message) {
        // get the AppEvent
        AppEvent appEvent;
        String dest;
        try {
            Bundle received = message.getData();
            // A missing "appEvent" key hands a null array to ByteArrayInputStream, which throws;
            // the broad catch below turns that into a logged drop.
            appEvent = AppEventFrwkStreamer.unstream(new ByteArrayInputStream(received.getByteArray("appEvent")));
            // "dest" is optional; null or "SUBSCRIBE" means delivery to all subscribers instead of
            // one component.
            dest = message.getData().getString("dest");
        } catch (Exception e) {
            Log.e(TAG, "Could not unstream AppEvent", e);
            return;
        }
        // debug
        Log.d(TAG, "onActivityMessage: " + appEvent);
        // Messages to this component -> do not forward
        if (appEvent.mService.equals("ActProxy")) {
            // A Subscribe request counts only when the event is "REQ" and the data is an
            // FvDataList; other "ActProxy" events are dropped without forwarding.
            if (appEvent.mElement.equals("Subscribe")
                    && appEvent.mEvent.equals("REQ")
                    && appEvent.mData instanceof FvDataList) {
                FvDataList fvdl = (FvDataList) appEvent.mData;
                String service = fvdl.getValueAsString("service", null);
                String element = fvdl.getValueAsString("element", null);
                String event = fvdl.getValueAsString("event", null);
                // The subscriber is built from the longest prefix of given fields. With service
                // "Nav", element "Route" and no event, the second branch is taken. Without a
                // service, nothing is added.
                if (service != null && element != null && event != null) {
                    Messaging.addSubscriber(MSG_ID_APP_EVENT,
                            new AppEventSubscriber(service, element, event, mCompId, 0L));
                }
                else if (service != null && element != null) {
                    Messaging.addSubscriber(MSG_ID_APP_EVENT,
                            new AppEventSubscriber(service, element, mCompId, 0L));
                }
                else if (service != null) {
                    Messaging.addSubscriber(MSG_ID_APP_EVENT,
                            new AppEventSubscriber(service, mCompId, 0L));
                }
            }
        }
        // forward the message
        else if (dest == null || dest.equals("SUBSCRIBE")) {
            // forward to all subscribers
            Messaging.trigger(ETFMessage.subscribedMessage(mCompId, appEvent));
        }
        else {
            // forward to specific component
            int destId = Messaging.getCompIdByName(dest);
            // Only a positive id is treated as a found component; otherwise the event is dropped
            // with a warning.
            if (destId > 0) {
                Messaging.trigger(new ETFMessage(MSG_ID_APP_EVENT, 0, mCompId, destId, 0L, 0L, appEvent));
            }
            else {
                Log.w(TAG, "onActivityMessage: Destination Component not found: " + dest);
            }
        }
    }
}
