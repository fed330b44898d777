package com.solmetor.lib.proxy.common.navimgr;

import android.content.Intent;

import com.torlerel.rt.core.Component;
import com.torlerel.rt.core.Trace;
import com.torlerel.rt.core.msg.ETFMessage;

/**
 * Follows whether the navigation app has a route: a navigation start (type 14) makes it active,
 * a cancelled route (type 13) ends it. cancelRouteIfActive asks the UI (through AppMgr/Navi/
 * CancelRoute_CALL) to let the driver cancel it.
 */
public class CompNaviMgr extends Component implements INaviMgr {
    private static final String TAG = "NaviMgr";

    static final int TYPE_CANCEL_ROUTE = 13;
    static final int TYPE_START_NAVI = 14;

    private boolean mRouteActive = false;

    public CompNaviMgr() {
        super("NaviMgr");
    }

    @Override
    public void trigger(ETFMessage message) {
    }

    @Override
    public void onTimer(int timerId) {
    }

    @Override
    public synchronized void handleNaviNotification(Intent intent) {
        if (intent == null) {
            return;
        }
        int type = intent.getIntExtra("type", -1);
        Trace.d(TAG, "navi notification type " + type);
        if (type == TYPE_START_NAVI) {
            mRouteActive = true;
        } else if (type == TYPE_CANCEL_ROUTE) {
            mRouteActive = false;
        }
    }

    @Override
    public void cancelRouteIfActive() {
        boolean active;
        synchronized (this) {
            active = mRouteActive;
        }
        if (active) {
            sendPublicAppEventMessage("AppMgr", "Navi", "CancelRoute_CALL", null);
        }
    }
}
