/*
 * Turns broadcasts with action "com.torlerel.REMOTE_APP_EVENT", which other apps may send, into
 * app events inside the runtime. onLoad registers the receiver and onShutdown unregisters it.
 * Because the permission is read at registration, setPermission must be called before onLoad to
 * apply. Each broadcast's service, element and event extras, plus optional compact-streamed data,
 * go to sendPublicAppEventMessage. trigger and onTimer do nothing.
 */
package com.torlerel.lib.fleet;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.torlerel.rt.core.Component;
import com.torlerel.rt.core.fvdata.FvDataCompactStreamer;
import com.torlerel.rt.core.fvdata.IFvData;
import com.torlerel.rt.core.msg.ETFMessage;

import java.io.IOException;

/**
 * This component receives AppEvents by broadcast
 * and forwards the received events to AppEvent subscribers.
 */
public class CompRemoteAppEventReceiver extends Component {

    private final static String TAG = "RemoteAppEventReceiver";

    /**
     * Stays null until onLoad, so a shutdown without a prior load skips unregistering.
     */
    BroadcastReceiver mRemoteAppEventBroadcastReceiver = null;
    Context mContext;
    /**
     * Null means broadcasters need no permission.
     */
    private String permission;

    public CompRemoteAppEventReceiver(String componentId, Context context) {
        super(componentId);
        mContext = context;
    }

    public void setPermission(String permission) {
        this.permission = permission;
    }

    // -------------------- extends Component --------------

    @Override
    public void trigger(ETFMessage etfmsg) {
    }

    @Override
    public void onTimer(int first) {
    }

    @Override
    public void onLoad() {
        Log.d(TAG, "onLoad");

        IntentFilter filter = new IntentFilter("com.torlerel.REMOTE_APP_EVENT");
        mRemoteAppEventBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String service = intent.getStringExtra("service"); // String
                String element = intent.getStringExtra("element"); // String
                String event = intent.getStringExtra("event"); // String
                String data_compactstring = intent.getStringExtra("data"); // String

                IFvData data_fvdata = null;
                // Data is optional; without the "data" extra the event is sent with null data.
                if (data_compactstring != null) {
                    try {
                        // On a parse error the error is logged and the event is still sent, with
                        // null data.
                        data_fvdata = FvDataCompactStreamer.unstream(data_compactstring);
                    } catch (IllegalStateException e) {
                        Log.e(TAG, "unstream", e);
                    } catch (IOException e) {
                        Log.e(TAG, "unstream", e);
                    }
                }

                // A broadcast missing any of the three names is dropped.
                if (service != null && element != null && event != null) {
                    sendPublicAppEventMessage(service, element, event, data_fvdata);
                }
            }
        };
        // RECEIVER_EXPORTED lets other apps deliver broadcasts, subject to the permission if set. The null scheduler
        // runs onReceive on the main thread.
        ContextCompat.registerReceiver(mContext, mRemoteAppEventBroadcastReceiver, filter, permission, null,
                ContextCompat.RECEIVER_EXPORTED);

    }

    @Override
    public void onShutdown() {
        Log.d(TAG, "onShutdown");
        if (mRemoteAppEventBroadcastReceiver != null) {
            Log.d(TAG, "unregisterReceiver");
            mContext.unregisterReceiver(mRemoteAppEventBroadcastReceiver);
        }
    }
}
