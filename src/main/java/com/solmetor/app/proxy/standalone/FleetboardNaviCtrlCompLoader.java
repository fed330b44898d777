package com.solmetor.app.proxy.standalone;

import android.content.Context;

import com.torlerel.rt.core.Component;

/**
 * Creates the navigation control component of Fleetboard hardware. That component comes with the
 * Fleetboard navigation library, which this app does not include; without it there is no component
 * to create, and Runtime.load ignores the null this then returns.
 */
public class FleetboardNaviCtrlCompLoader {

    public static Component CreateComponent(Context context) {
        return null;
    }
}
