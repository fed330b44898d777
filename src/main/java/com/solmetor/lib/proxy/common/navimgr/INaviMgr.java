package com.solmetor.lib.proxy.common.navimgr;

import android.content.Intent;

/**
 * State of the navigation app's route ("NaviMgr").
 */
public interface INaviMgr {
    /** a com.zendazo.action.navi.NOTIFICATION broadcast of a navigation app */
    void handleNaviNotification(Intent intent);

    /** asks the driver to cancel the route if one is active */
    void cancelRouteIfActive();
}
