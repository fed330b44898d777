package com.torlerel.lib.fleet;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.torlerel.rt.core.Component;
import com.torlerel.rt.core.Runtime;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Service binding UI clients to the runtime. It forwards AppEvents
 * to and from the proxy components of registered clients.
 */
public class FleetService extends Service implements IFleetService {

    /** debug string */
    public final static String TAG = "FleetService";

    /**
     * Command to register an activity with this service.
     * The message carries the client name (String) under "name".
     * The client gets {@link #MSG_REGISTRATION_OK} or {@link #MSG_REGISTRATION_FAILED} as reply.
     */
    public static final int MSG_REGISTER_CLIENT = 2;
    /**
     * Command to unregister a client from this service.
     * The message carries the client name (String) under "name".
     * No response is sent.
     */
    public static final int MSG_UNREGISTER_CLIENT = 3;
    /**
     * Command to send an AppEvent from a client
     */
    public static final int MSG_APP_EVENT = 1;

    /**
     *  Reply saying the registration has been deferred.
     */
    public static final int MSG_DEFER_REGISTRATION = 4;
    /**
     * Sent to a client as a reply saying it has been registered
     */
    public static final int MSG_REGISTRATION_OK = 5;
    /**
     * Sent to a client as a reply saying it has not been registered
     */
    public static final int MSG_REGISTRATION_FAILED = 6;
    /**
     * Handler of incoming Messages from clients
     */
    static class IncomingHandler extends Handler {
        private final static String TAG = "FSIncomingHandler";
        @Override
        public void handleMessage(Message msg){
            switch (msg.what) {
                case MSG_REGISTER_CLIENT:
                    onRegisterClient(msg);
                    break;
                case MSG_UNREGISTER_CLIENT:
                    onUnregisterClient(msg);
                    break;
                case MSG_APP_EVENT:
                    onAppEvent(msg);
                    break;
                default:
                    super.handleMessage(msg);
            }
        }

        /**
         * Register a new Activity -> Construct a proxy component.
         * @param msg a message containing information about the client
         */
        void onRegisterClient(Message msg) {
            String clientName;
            try {
                Bundle nameBundle = msg.getData();
                clientName = nameBundle.getString("name");
            }
            catch (Exception e) {
                Log.e(TAG, "MSG_REGISTER_CLIENT: Could not get name of client", e);
                return;
            }
            // The registration is retried every second, with no limit, until the runtime is up.
            // The client gets no reply until then.
            if (!Runtime.isInitialized()) {
                Log.w(TAG, "MSG_REGISTER_CLIENT: Runtime not yet initialized");
                // retry with a copy, the message being handled cannot be re-sent
                sendMessageDelayed(Message.obtain(msg), 1000);
                return;
            }
            // A null name gets MSG_REGISTRATION_FAILED. An unreadable bundle gets no reply at all.
            if (clientName != null) {
                // Any loaded component with this name blocks registration, not only another client
                // proxy.
                if (Runtime.getComponent(clientName) != null) {
                    Log.e(TAG, "MSG_REGISTER_CLIENT: Activity '" + clientName + "' already registered");
                    try {
                        msg.replyTo.send(Message.obtain(null, MSG_REGISTRATION_FAILED));
                    } catch (RemoteException e) {
                        // no reply
                    }
                    return;
                }
                // The client name becomes the component id. The client must send the same name
                // under "name" with MSG_APP_EVENT and MSG_UNREGISTER_CLIENT.
                Component clientProxy = new CompActivityProxy(clientName, msg.replyTo);
                // The proxy is loaded before the OK reply, so events the client sends after the
                // reply find it.
                Runtime.load(clientProxy);
                try {
                    Log.d(TAG, "Registered client: " + clientName);
                    msg.replyTo.send(Message.obtain(null, MSG_REGISTRATION_OK));
                } catch (RemoteException e) {
                    // Unsubscribe from ETF
                    Runtime.unload(clientProxy);
                }
            }
            else {
                Log.e(TAG, "MSG_REGISTER_CLIENT: client name is null");
                try {
                    msg.replyTo.send(Message.obtain(null, MSG_REGISTRATION_FAILED));
                } catch (RemoteException e) {
                    // no reply
                }
            }
        }

        /**
         * Unregister an Activity.
         * Unloads the respective component from the ETF runtime.
         * @param msg a message containing information about the client
         */
        void onUnregisterClient(Message msg) {
            String name;
            try {
                Bundle idBundle = msg.getData();
                name = idBundle.getString("name");
            }
            catch (Exception e) {
                Log.e(TAG, "MSG_UNREGISTER_CLIENT: Could not get name of client", e);
                return;
            }
            // An unknown name is ignored apart from the log line. The client never gets a reply
            // here.
            if (name != null) {
                // Unsubscribe from ETF
                Component clientProxy = Runtime.getComponent(name);
                if (clientProxy != null) {
                    Runtime.unload(clientProxy);
                }
                Log.d(TAG, "Unregistered client: " + name);
            }
            else {
                Log.e(TAG, "MSG_UNREGISTER_CLIENT: client name is null");
            }
        }

        /**
         * Handle received AppEvent from client.
         * Forwards the event to the proper proxy component for serialization.
         * @param msg containing an AppEvent
         */
        void onAppEvent(Message msg) {
            String componentId;
            try {
                Bundle idBundle = msg.getData();
                componentId = idBundle.getString("name");
            }
            catch (Exception e) {
                Log.e(TAG, "MSG_APP_EVENT: Could not get name of client", e);
                return;
            }
            // The name must belong to a proxy created by onRegisterClient. Events under unknown
            // names are dropped.
            CompActivityProxy proxy = (CompActivityProxy) Runtime.getComponent(componentId);
            if (proxy != null) {
                proxy.onActivityMessage(msg);
            }
        }
    }

    /**
     * A Handler made without a Looper uses the constructing thread's Looper. Client messages are
     * handled there one at a time, in arrival order.
     */
    final Messenger mMessenger = new Messenger(new IncomingHandler());

    final RuntimeMainThread mRuntimeThread;

    /** used to determine if we are bound to an Activity */
    boolean mIsBound;

    /**
     * @param mainThread the runtime thread, started in {@link #onCreate()}
     */
    public FleetService(RuntimeMainThread mainThread) {
        super();
        mRuntimeThread = mainThread;
        mIsBound = false;
    }

    @Override
    public boolean isBound() {
        return mIsBound;
    }


    @Override
    public void stop() {
        this.stopSelf();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent means the system restarted the sticky service after its process was
        // killed.
        if (intent != null) {
            Log.i(TAG, "Starting Fleet Service...");
        }
        else {
            Log.i(TAG, "Fleet Service restarted.");
        }
        // START_STICKY
        return 1;
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.i(TAG, "onBind");
        mIsBound = true;
        return mMessenger.getBinder();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.i(TAG, "onUnbind");
        mIsBound = false;
        // Returning true makes the system call onRebind, not onBind, when clients bind again.
        return true;
    }

    @Override
    public void onRebind(Intent intent) {
        Log.i(TAG, "onRebind");
        mIsBound = true;
    }

    @Override
    public void onCreate() {
        // The runtime thread gets this service before it is started, so it never runs without it.
        super.onCreate();
        // Inform the runtime about our existence
        mRuntimeThread.setFleetService(this);
        // Start Runtime Thread
        mRuntimeThread.start();
    }

    public void copy(File src, File dst) throws IOException {
        InputStream in = new FileInputStream(src);
        try {
            OutputStream out = new FileOutputStream(dst);
            try {
                // Transfer bytes from in to out
                byte[] buf = new byte[1024];
                int len;
                // read returns -1 at end of file, which ends the loop.
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }


    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy");
        Runtime.shutdown();
        super.onDestroy();
    }

    @Override
    public void onComponentsLoaded() {
    }

    @Override
    public Context getContext() {
        return this;
    }
}
