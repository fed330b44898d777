/*
 * Bridges the app's messaging bus and a separate updater app through broadcast intents. The
 * constructor restores the last known update channel from default shared preferences and builds a
 * receiver. onLoad subscribes to 'UpdaterComm' app events, registers that receiver for three
 * actions and asks the updater for its channel. Incoming broadcasts refresh the cached channel,
 * the missing-permission list and the last-check timestamp, and each real change is announced on
 * the bus. A 'Channel' 'Set_REQ' event is passed on to the updater as a broadcast, and onShutdown
 * unregisters the receiver, so onLoad must have run first.
 */
package com.solmetor.lib.proxy.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.torlerel.rt.core.Component;
import com.torlerel.rt.core.event.AppEvent;
import com.torlerel.rt.core.fvdata.FvDataList;
import com.torlerel.rt.core.fvdata.FvDataString;
import com.torlerel.rt.core.msg.AppEventSubscriber;
import com.torlerel.rt.core.msg.ETFMessage;
import com.torlerel.rt.core.msg.Messaging;

import java.util.Arrays;

/**
 * Communicates with the remote updater app via broadcast intents.
 */
public class CompUpdaterCom extends Component implements ICompUpdaterCom {
    private static final String TAG = "CompUpdaterCom";
    private Context mContext;
    /**
     * Empty until a channel is loaded or received; the receiver compares each incoming channel
     * against it, so only a change is saved and triggers M126.
     */
    private String mCachedUpdateChannel = "";
    /**
     * Null until the first 'missing_permissions' broadcast; each accepted broadcast replaces the
     * whole array.
     */
    private String[] permissions_updater_app = null;
    /**
     * Null before the first 'last_update_check' broadcast, so the first one always counts as a
     * change, even with timestamp 0.
     */
    private Long timestamp_last_update = null;
    private BroadcastReceiver br;

    public CompUpdaterCom(String id, Context ctx) {
        super(id);
        mContext = ctx;

        // load previous update channel
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
        // Same key the receiver writes, so a channel learned in an earlier run survives a restart.
        mCachedUpdateChannel = sp.getString("cache.remoteupdate.channel", "");

        br = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                // Update Channel Received.
                String update_channel_received = intent.getStringExtra("intent_extra_update_channel");
                // This check runs for every registered action. A broadcast without the channel
                // extra, or one repeating the cached channel, skips the save and the M126 request.
                if ((update_channel_received != null) && !update_channel_received.equals(mCachedUpdateChannel)) {
                    // save it
                    mCachedUpdateChannel = update_channel_received;
                    // apply writes in the background; the field above already holds the new value
                    // for getUpdateChannel.
                    PreferenceManager.getDefaultSharedPreferences(mContext).edit().putString("cache.remoteupdate.channel", mCachedUpdateChannel).apply();
                    // necessitates a 126
                    sendMacro126();
                }

                if(intent.getAction() != null){
                    //timestamp last updater check
                    if (intent.getAction().equals("last_update_check")){
                        // A missing extra reads as 0 and is stored like any other value.
                        Long timestamp = intent.getLongExtra("timestamp_last_update", 0);
                        if (!timestamp.equals(timestamp_last_update)){
                            timestamp_last_update = timestamp;
                            // commit writes synchronously, unlike the apply used for the channel;
                            // the event that follows carries no data.
                            PreferenceManager.getDefaultSharedPreferences(ctx).edit().putLong("timestamp_last_update_check", timestamp).commit();
                            sendPublicAppEventMessage("UpdaterComm", "TimestampLastCheck", "IND", null);
                        }
                    }
                    //missing permissions for updater app
                    if (intent.getAction().equals("missing_permissions") && !Arrays.equals(intent.getStringArrayExtra("missing_permissions_updater"), permissions_updater_app)) {
                        permissions_updater_app = intent.getStringArrayExtra("missing_permissions_updater");
                        sendPublicAppEventMessage("UpdaterComm", "Permissions", "IND", null);
                    }
                }

                Log.d(TAG, "update_channel_received " + (update_channel_received == null ? "no update channel received" : update_channel_received) +
                           " permissions_updater_app" + (permissions_updater_app != null ? Arrays.toString(permissions_updater_app) : "no missing permissions received"));
            }
        };
    }

    private void sendMacro126() {
        // Sent with no data; called only when the stored channel changes.
        sendBroadcastAppEventMessage("SysState", "M126", "REQ", null);
    }

    @Override
    public void onLoad() {
        // This subscription to the 'UpdaterComm' service is what routes Channel Set_REQ events
        // into trigger.
        Messaging.addSubscriber(1, new AppEventSubscriber("UpdaterComm", this.mCompId, 0));

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.zendazo.action.updater.RES");
        intentFilter.addAction("missing_permissions");
        intentFilter.addAction("last_update_check");

        // RECEIVER_EXPORTED lets broadcasts sent by other apps, such as the updater, reach the
        // receiver.
        ContextCompat.registerReceiver(mContext, br, intentFilter, ContextCompat.RECEIVER_EXPORTED);

        // Registration comes first, so the reply to this request can be received.
        requestUpdateChannel();
    }

    @Override
    public void onShutdown() {
        if (br != null) {
            mContext.unregisterReceiver(br);
        }
        super.onShutdown();
    }

    @Override
    public void trigger(ETFMessage msg) {
        // The cast assumes every message delivered here carries an AppEvent payload.
        AppEvent event = (AppEvent) msg.getPayload();
        if (event.mService.equals("UpdaterComm") && event.mElement.equals("Channel") && event.mEvent.equals("Set_REQ")) {
            // set new channel
            FvDataString newChannel = ((FvDataList) event.mData).getItem("channel", FvDataString.class);
            // Without a usable 'channel' string, neither the broadcast nor the Set_RESP reply is
            // sent.
            if (newChannel != null && newChannel.getValue() != null) {
                // The cache is left untouched here; it changes only when the updater reports the
                // channel back through the receiver.
                sendUpdateChannelToUpdater(newChannel.getValue());
                // The reply echoes the request's data unchanged.
                sendReplyMessage(msg, event.mService, event.mElement, "Set_RESP", event.mData);
            }
        }
    }

    @Override
    public void onTimer(int timerId) {
    }

    @Override
    public void requestUpdateChannel() {
        Intent intent = new Intent();
        intent.setAction("com.zendazo.action.updater.REQ");

        // Implicit broadcast with no extras; the answer arrives later, through the receiver.
        mContext.sendBroadcast(intent);
    }

    @Override
    public void sendUpdateChannelToUpdater(String update_channel) {
        Intent intent = new Intent();
        intent.setAction("com.zendazo.action.updater.SEND");
        intent.putExtra("intent_extra_update_channel", update_channel);

        mContext.sendBroadcast(intent);
    }

    @Override
    public String getUpdateChannel() {
        // May lag behind a channel just sent with sendUpdateChannelToUpdater until the updater
        // reports it back.
        return mCachedUpdateChannel;
    }

    @Override
    public String[] getMissingUpdaterPermissions(){
        // Null until a list is received; this returns the stored array itself, so callers should
        // not modify it.
        return permissions_updater_app;
    }
}
