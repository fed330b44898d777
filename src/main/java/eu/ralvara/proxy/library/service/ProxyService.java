/*
 * Base for an Android bound service that takes client messages through a Messenger over a handler
 * and dispatches register, unregister, data-request and driver-action codes to subclass hooks.
 * Every incoming message is acknowledged. While isReady is false, messages are copied into a
 * queue. The subclass calls onReady, which posts a drain of that queue onto the same handler, so
 * queued messages run in arrival order on the handler's thread. Outgoing messages get a random
 * arg1 as an id and may carry in arg2 the id of the message they answer.
 */
package eu.ralvara.proxy.library.service;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import eu.ralvara.common.android.helper.MessageHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public abstract class ProxyService extends Service
{
    private static final String LOG_TAG = "x4fleet Proxy";

    /**
     * Modified only on the handler thread; a repeated register adds the same messenger again, and
     * unregister removes one occurrence.
     */
    protected List<Messenger> mClients = new ArrayList<>();
    /**
     * The weak reference keeps the handler, which the binder holds, from keeping the service
     * alive; once the service is gone, incoming messages are dropped.
     */
    private final IncomingHandler incomingHandler = new IncomingHandler(new WeakReference<>(this));
    private final Messenger mMessenger = new Messenger(incomingHandler);

    private static class IncomingHandler extends Handler
    {
        final WeakReference<ProxyService> outer;
        /**
         * Messages that arrived before the service was ready; touched only on the handler thread,
         * by handleMessage and by the drain posted from onReady.
         */
        private final List<Message> mMessageQueue = new ArrayList<>();

        private IncomingHandler(WeakReference<ProxyService> proxyService)
        {
            outer = proxyService;
        }

        @Override
        public void handleMessage(Message msg)
        {
            ProxyService service = outer.get();
            if (service == null)
            {
                return;
            }

            if (!service.isReady())
            {
                // The framework recycles msg after handleMessage returns, so a copy is stored
                // instead of the message itself.
                Message copy = new Message();
                copy.copyFrom(msg);
                mMessageQueue.add(copy);
            }
            else
            {
                handleMessageImpl(service, msg);
            }

            // The ack is sent whether the message was handled or queued; sendMessage then assigns
            // the reply its own arg1 id.
            Message reply = Message.obtain();
            reply.what = MessageHelper.MSG_ACK;
            reply.arg1 = UUID.randomUUID().hashCode();
            reply.arg2 = msg.arg1; // acknowledge the original request
            service.sendMessage(msg.replyTo, reply);
        }

        void handleStoredMessages()
        {
            ProxyService service = outer.get();
            // Runs the messages in arrival order, then empties the queue so none is handled twice.
            if (!mMessageQueue.isEmpty())
            {
                for (Message m : mMessageQueue)
                {
                    handleMessageImpl(service, m);
                }
                mMessageQueue.clear();
            }
        }

        private void handleMessageImpl(ProxyService service, Message msg)
        {
            switch (msg.what)
            {
                case MessageHelper.MSG_REGISTER_CLIENT: // register client

                    service.mClients.add(msg.replyTo);

                    Log.d(LOG_TAG, String.format(Locale.US, "%1$d clients connected", service.mClients.size()));

                    service.onClientRegistered(msg.replyTo);
                    break;
                case MessageHelper.MSG_UNREGISTER_CLIENT: // unregister client

                    service.mClients.remove(msg.replyTo);

                    Log.d(LOG_TAG, String.format(Locale.US, "%1$d clients connected", service.mClients.size()));

                    service.onClientUnregistered(msg.replyTo);
                    break;
                case MessageHelper.MSG_REQUEST_DATA: // request data
                    service.handleRequestData(msg);
                    break;
                case MessageHelper.MSG_DRIVER_ACTION: // driver action
                    service.handleDriverAction(msg);
                    break;
                default:
                    // Unknown codes fall through to the base Handler, which does nothing with
                    // them.
                    super.handleMessage(msg);
                    break;
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Each binding client gets the binder of mMessenger, so all client messages arrive at
        // incomingHandler.
        return mMessenger.getBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The same Message goes to each client in turn; a failed send is logged and the loop goes on
     * to the rest.
     */
    public final void sendToAllConnectedClients(Message msg)
    {
        for (Messenger m : mClients)
        {
            try
            {
                m.send(msg);
            }
            catch (Exception e)
            {
                Log.e(LOG_TAG,
                        String.format(Locale.US, "Error sending message to client (%s)", m.toString()),
                        e);
            }
        }
    }

    protected Stats getStats()
    {
        Stats result = new Stats();
        result.numClients = mClients == null ? 0 : mClients.size();
        return result;
    }

    protected final void sendMessage(Messenger m, Message msg)
    {
        try
        {
            // Sets a new arg1 id on every send, replacing any arg1 already set; send errors are
            // logged, not thrown.
            msg.arg1 = UUID.randomUUID().hashCode(); // for acknowledgment
            m.send(msg);
        }
        catch (Exception e)
        {
            Log.e(LOG_TAG, "Error sending message", e);
        }
    }

    protected final void sendMessage(Messenger m, Message msg, Message response)
    {
        // store response.arg1 for acknowledgment if applicable
        if (response != null)
        {
            // E.g. a response with arg1 42 gives msg.arg2 = 42, and msg then gets a new arg1 of
            // its own.
            msg.arg2 = response.arg1;
        }

        sendMessage(m, msg);
    }

    protected final void sendPushMessage(Bundle pushData)
    {
        // Explicit broadcast to one receiver class in this app's package, carrying pushData as
        // extras.
        Intent i = new Intent();
        i.setComponent(new ComponentName(getPackageName(),
                "eu.ralvara.app.receiver.PushReceiver"));

        i.putExtras(pushData);
        sendBroadcast(i);
    }

    /**
     * Override in subclass to check if ready. If not ready, messages are added to a queue and
     * handled after {@link #onReady()}.
     *
     * @return true if incoming messages can be handled now.
     */
    protected abstract boolean isReady();

    /**
     * Call when the service is ready. Queued messages are then handled on the incoming handler.
     */
    protected void onReady()
    {
        // Posting runs the drain on the handler thread, after handleMessage calls already queued
        // there. isReady should be true by then, or messages arriving later are queued until
        // another onReady.
        incomingHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                incomingHandler.handleStoredMessages();
            }
        });
    }

    protected abstract void handleRequestData(Message msg);

    protected abstract void handleDriverAction(Message msg);

    protected void onClientRegistered(Messenger client)
    {
    }

    protected void onClientUnregistered(Messenger client)
    {
    }

}
