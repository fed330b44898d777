/*
 * Keeps an activity bound to the app's proxy service and exchanges android.os.Message objects with
 * it through Messengers. Binding starts in onStart and also when a message is sent while unbound;
 * messages sent before the connection is up are queued together with their listeners and flushed
 * in onServiceConnected. Each sent message gets a random id in arg1, its listener is stored under
 * that id, and Message events from the EventBus are handed to the listeners whose id equals the
 * event's arg2. A "com.zendazo.action.kill" broadcast or a lost service connection finishes the
 * activity.
 */
package eu.ralvara.app.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.util.Pair;

import com.google.android.material.snackbar.Snackbar;
import com.solmetor.lib_string_res.R;

import de.greenrobot.event.EventBus;

import eu.ralvara.app.Application;
import eu.ralvara.app.comm.IncomingHandler;
import eu.ralvara.app.helper.Common;
import eu.ralvara.common.android.helper.MessageHelper;
import eu.ralvara.common.android.helper.PermissionHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class ServiceConnectedActivity extends AppCompatActivity
        implements FragmentInteraction {

    private static final String TAG = "SrvConnAct";

    /**
     * Maps a request id to the listeners registered for it, each with the time it was added.
     * Listeners stay after a response and are dropped only by removeTimedOutListeners.
     */
    private Map<Integer, List<Pair<Long, ResponseListener>>> mResponseListeners;

    /**
     * Messages waiting for a connection; mQueuedListeners holds their listeners keyed by the
     * message object, and the entry is removed when the message is flushed.
     */
    private List<Message> mMessageQueue = new ArrayList<>();
    private final Map<Message, ResponseListener> mQueuedListeners = new HashMap<>();

    private Messenger mServiceMessenger;
    private final Messenger mMessenger = new Messenger(new IncomingHandler());
    private boolean mIsConnected;
    /**
     * True after bindService succeeded; mIsConnected turns true later, when the connection
     * callback arrives.
     */
    protected boolean mIsBound;

    protected ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            mIsConnected = true;
            mServiceMessenger = new Messenger(service);

            // Registration goes out before the queued messages, so it is the first message the
            // service gets on this connection.
            registerClientWithProxy();

            ServiceConnectedActivity.this.onServiceConnected();

            if (!mMessageQueue.isEmpty()) {
                for (Message message : mMessageQueue) {
                    sendMessage(message, mQueuedListeners.remove(message));
                }
                mMessageQueue.clear();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            mIsConnected = false;
            mServiceMessenger = null;

            ServiceConnectedActivity.this.onServiceDisconnected();

            // Without its service the activity finishes. mIsBound stays true until onDestroy
            // unbinds.
            finish();
        }
    };

    @Override protected void onStart() {
        super.onStart();

        // Runs on every start; doBindService returns at once when already bound.
        doBindService();
    }

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mResponseListeners = new HashMap<>();

        // Registration here is needed for the Message events that onEventMainThread receives;
        // subclasses such as LoginActivity get their event handlers through the same registration.
        EventBus.getDefault().register(this);

        IntentFilter filter = new IntentFilter("com.zendazo.action.kill");
        // From API 26 the kill receiver is registered as not exported, so only broadcasts from
        // inside the app reach it.
        if (Build.VERSION.SDK_INT >= 26) {
            registerReceiver(mKillReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mKillReceiver, filter);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Checked first because a subclass may already have unregistered, for example before
        // navigating away.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }

        // Unbinding sends MSG_UNREGISTER_CLIENT before unbindService while the connection can
        // still carry it.
        doUnbindService();

        unregisterReceiver(mKillReceiver);
    }

    protected boolean doBindService() {
        if (!mIsBound) {
            Intent intent = new Intent("com.zendazo.action.START_PROXY");
            intent.setPackage(getPackageName());

            boolean result = false;

            try {
                // On API 26 and above the service is started in the foreground, and only when all
                // required permissions are granted. With any missing, a snackbar is shown and
                // false is returned with mIsBound left false.
                if (Build.VERSION.SDK_INT >= 26) {
                    String[] requiredPermissions = Application.getInstance().getRequiredPermissions();
                    String[] missingPermissions = (requiredPermissions != null && requiredPermissions.length > 0) ?
                            PermissionHelper.getMissingPermissions(getApplicationContext(), requiredPermissions) : null;

                    if (missingPermissions != null && missingPermissions.length > 0) {
                        Common.showIdemColoredSnackbar(findViewById(android.R.id.content),
                                getResources().getString(R.string.permission_status_info),
                                Snackbar.LENGTH_SHORT);
                        return false;
                    }

                    startForegroundService(intent);
                } else {
                    startService(intent);
                }

                result = bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
            } catch (final Exception e) {
                Log.e(TAG, "Unable to start/bind service", e);
            }

            // A failed bind or an exception leaves mIsBound false, so the next send or start tries
            // again.
            mIsBound = result;
            if (!result) {
                Common.showIdemColoredSnackbar(findViewById(android.R.id.content),
                        getResources().getString(R.string.toast_connect_service_error),
                        Snackbar.LENGTH_SHORT);
            }
            return result;
        }
        return true;
    }

    private void doUnbindService() {
        if (mIsBound) {
            unregisterClientFromProxy();

            unbindService(mServiceConnection);

            mIsBound = false;
        }
    }

    private void registerClientWithProxy() {
        sendMessage(MessageHelper.createMessage(MessageHelper.MSG_REGISTER_CLIENT));
    }

    private void unregisterClientFromProxy() {
        sendMessage(MessageHelper.createMessage(MessageHelper.MSG_UNREGISTER_CLIENT));
    }

    /**
     * static; only works with {@link ServiceConnectedActivity}
     */
    public static void sendMessageFromActivity(Activity activity, Message message) {
        if (activity != null && message != null) {
            ((ServiceConnectedActivity) activity).sendMessage(message, null, 0, true);
        }
    }

    /**
     * static; only works with {@link ServiceConnectedActivity}
     */
    public static void sendMessageFromActivity(Activity activity, Message message, ResponseListener listener, long startTime) {
        if (activity != null && message != null) {
            ((ServiceConnectedActivity) activity).sendMessage(message, listener, startTime, true);
        }
    }

    /**
     * static; only works with {@link ServiceConnectedActivity}
     */
    public static void sendMessageFromActivity(Activity activity, Message message, ResponseListener listener,
                                               long startTime, boolean queue) {
        if (activity != null && message != null) {
            ((ServiceConnectedActivity) activity).sendMessage(message, listener, startTime, queue);
        }
    }

    public void sendMessage(Message message) {
        sendMessage(message, null, 0, true);
    }

    public void sendMessage(Message message, @Nullable ResponseListener listener) {
        sendMessage(message, listener, 0, true);
    }

    public void sendMessage(Message message, @Nullable ResponseListener listener, long startTime) {
        sendMessage(message, listener, startTime, true);
    }

    /**
     * Unbound with queue true: binding is started and the message waits for onServiceConnected;
     * with queue false it is dropped. Bound but not yet connected: it is queued when queue is
     * true. Connected: it is sent at once. Any exception is logged and shown as a snackbar.
     */
    public void sendMessage(Message message, @Nullable ResponseListener listener, long startTime, boolean queue) {
        try {
            if (!mIsBound) {
                if (queue) {
                    doBindService();
                    mMessageQueue.add(message);
                    mQueuedListeners.put(message, listener);
                }
            } else if (mIsConnected) {
                message.replyTo = mMessenger;
                // The random id in arg1 is the key under which the listener waits for a response
                // carrying the same value in arg2.
                message.arg1 = UUID.randomUUID().hashCode();

                if (listener != null) {
                    addResponseListener(message.arg1, listener);
                }

                mServiceMessenger.send(message);

                // Stale listeners are pruned only after a successful send, not on a timer.
                removeTimedOutListeners();
            } else if (queue) {
                mMessageQueue.add(message);
                mQueuedListeners.put(message, listener);
            }
        } catch(Exception e) {
            Log.e("Idem App", "Error sending message", e);
            Common.showIdemColoredSnackbar(findViewById(android.R.id.content),
                    getResources().getString(R.string.toast_send_message_error),
                    Snackbar.LENGTH_SHORT);
        }
    }

    /**
     * A listener older than 60000 ms is dropped; for example, one added at t=0 is removed by a
     * send at t=60001. A second pass then removes ids whose lists became empty, using iterators so
     * the map can change while it is walked.
     */
    private void removeTimedOutListeners() {
        for (Map.Entry<Integer, List<Pair<Long, ResponseListener>>> entry : mResponseListeners.entrySet()) {
            for (Iterator<Pair<Long, ResponseListener>> iterator = entry.getValue().iterator(); iterator.hasNext();) {
                Pair<Long, ResponseListener> p = iterator.next();
                if (System.currentTimeMillis() - p.first > 60000) {
                    iterator.remove();
                }
            }
        }

        for (Iterator<Map.Entry<Integer, List<Pair<Long, ResponseListener>>>> iterator = mResponseListeners.entrySet().iterator();
             iterator.hasNext();) {
            Map.Entry<Integer, List<Pair<Long, ResponseListener>>> entry = iterator.next();
            if (entry.getValue().size() == 0) {
                iterator.remove();
            }
        }
    }

    /**
     * Every listener under the response's arg2 is called, and all of them stay registered, so a
     * later response with the same id reaches them again.
     */
    public void onEventMainThread(Message response) {
        if (mResponseListeners.containsKey(response.arg2)) {
            for (Pair<Long, ResponseListener> p : eu.ralvara.common.helper.Common.nonNullIterable(mResponseListeners.get(response.arg2))) {
                ResponseListener rl = p.second;
                rl.onResponse(response);
            }
        }
    }

    public void addResponseListener(int id, ResponseListener listener) {
        if (!mResponseListeners.containsKey(id)) {
            mResponseListeners.put(id, new ArrayList<>());
        }

        mResponseListeners.get(id).add(new Pair<>(System.currentTimeMillis(), listener));
    }

    protected void onServiceConnected() {
    }

    protected void onServiceDisconnected() {
    }

    /**
     * Empty base implementation.
     */
    @Override
    public void setDrawerIndicatorEnabled(boolean enable) {
    }

    /**
     * Finishes this activity on the "com.zendazo.action.kill" broadcast registered in onCreate;
     * onDestroy then unbinds and unregisters.
     */
    private final BroadcastReceiver mKillReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            ServiceConnectedActivity.this.finish();
        }
    };
}
