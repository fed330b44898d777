package com.solmetor.app.proxy.standalone.connection;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.torlerel.android.comp.config.ConfigErrorCodes;
import com.torlerel.android.comp.config.IConfig;
import com.torlerel.android.comp.config.ParamNames;
import com.torlerel.android.util.GatsMacroSender;
import com.torlerel.rt.core.Component;
import com.torlerel.rt.core.Runtime;
import com.torlerel.rt.core.Trace;
import com.torlerel.rt.core.event.AppEvent;
import com.torlerel.rt.core.fvdata.FvDataLong;
import com.torlerel.rt.core.msg.AppEventSubscriber;
import com.torlerel.rt.core.msg.ETFMessage;
import com.torlerel.rt.core.msg.Messaging;

/**
 * Keep-alive ("KAL") of the gateway link. The gateway delivers its messages on the connection of a
 * message the app sends (see CompCommServiceGatsGw), so after a quiet interval this component
 * queues an empty GATS message of type 7 (no reply wanted). The interval in seconds is
 * CPARAMS p_hTrackInterval in the home network and p_rTrackInterval while roaming; 0 turns the
 * keep-alive off. Every message sent resets the quiet time.
 */
public class CompCommKeepAlive extends Component {

    private static final String TAG = "KAL";

    private static final long DEFAULT_INTERVAL_SECONDS = 300;

    private final Context mContext;

    /** seconds since the last message went to the gateway */
    private long mQuietSeconds = 0;

    public CompCommKeepAlive(String name, Context context) {
        super(name);
        mContext = context;
    }

    @Override
    public void onLoad() {
        Messaging.addSubscriber(1, new AppEventSubscriber("Comm", "Msg_IND", "Sent", mCompId, 0L));
    }

    @Override
    public void trigger(ETFMessage message) {
        AppEvent appEvent = (AppEvent) message.getPayload();
        if (appEvent.mService.equals("Comm") && appEvent.mElement.equals("Msg_IND") && appEvent.mEvent.equals("Sent")) {
            mQuietSeconds = 0;
        }
    }

    @Override
    public void onTimer(int timerId) {
        // the framework tick, once a second
        if (timerId != Messaging.ETF_TIMER_ID) {
            return;
        }
        mQuietSeconds++;
        long interval = getInterval();
        if (interval > 0 && mQuietSeconds >= interval) {
            mQuietSeconds = 0;
            Trace.d(TAG, "sending keep-alive");
            GatsMacroSender.sendGatsMessageToBackend(0L, 7L, TAG, 0, null);
        }
    }

    private long getInterval() {
        TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        boolean roaming = tm != null && tm.isNetworkRoaming();
        String name = roaming ? ParamNames.P_KEEPALIVE_INTERVAL_ROAMING : ParamNames.P_KEEPALIVE_INTERVAL;

        IConfig config = (IConfig) Runtime.getComponent("Config");
        if (config != null) {
            IConfig.ConfigResult result = config.getConfigItem(ParamNames.CATEGORY_CPARAMS, name);
            if (result != null && result.mResultCode == ConfigErrorCodes.OK && result.mFvConfigItem instanceof FvDataLong) {
                return ((FvDataLong) result.mFvConfigItem).mValue;
            }
        }
        return DEFAULT_INTERVAL_SECONDS;
    }
}
