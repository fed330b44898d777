package com.zendazo.lib_activation;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.torlerel.rt.core.util.StringUtils;
import com.solmetor.app.android.devids.AssetIdSupplier;

import eu.ralvara.common.android.helper.PermissionHelper;

/**
 * Helper class that will check if you have already performed activation and/or setting change
 */
public class ActivationDeviceCheckHelper {

    /**
     * Will check if you have already performed activation and/or setting change
     * @param context android context
     * @return true if activated (opt. deviceID matches and activation has run trough
     */
    public static boolean hasHostAndDeviceCheckIsOk(Context context) {

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        // No stored host id means activation never completed on this install.
        if (!settings.contains("activation.hostid")) {
            return false;
        }
        if (PermissionHelper.getMissingPermissions(context, new String[] {Manifest.permission.READ_PHONE_STATE}) != null) {
            // we cant verify due to missing permission
            return false;
        }
        String currentDeviceid = AssetIdSupplier.getBestDeviceId(context);
        // An empty id cannot be compared, so the check fails.
        if (StringUtils.isEmpty(currentDeviceid)) {
            return false;
        }
        if (!settings.contains("activation.deviceid")) {
            // first time check: remember the current device id
            settings.edit().putString("activation.deviceid", currentDeviceid).apply();
            // The first passing check fixes the stored id, and later calls compare against it.
            return true;
        }
        // Any later change of the best device id fails the check until a new activation stores the
        // new id.
        return currentDeviceid.equals(settings.getString("activation.deviceid", ""));
    }
}
