/*
 * Handles the boot broadcast by deciding whether to open the app's main entry activity. It reads a
 * stored service class name from the default shared preferences and does nothing if that service
 * is already running. Otherwise launching still depends on the "launch.on.boot" preference and on
 * the Android version.
 */
package eu.ralvara.app.receiver;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import com.solmetor.app.android.core.helper.IntentHelper;

public class BootReceiver extends BroadcastReceiver {

    /**
     * Preference key that holds the class name of the service to look for; without a stored value
     * the running check is skipped and launching is attempted directly.
     */
    public static final String SERVICE_CLASSNAME = "service_classname";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("Idem App", "BOOT_COMPLETED received");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        String serviceClassName = prefs.getString(SERVICE_CLASSNAME, null);
        Log.d("Idem App", "ServiceClassName: " + serviceClassName);

        if (serviceClassName != null) {
            // start MainActivity only if
            // service is not already running
            if (!isMyServiceRunning(serviceClassName, context)) {
                launchActivity(context);
            }
        } else {
            // no service known --> always start MainActivity
            launchActivity(context);
        }
    }

    /**
     * Applies the remaining gates: both the preference check and the version check must pass
     * before any intent is built.
     */
    private void launchActivity(Context context) {
        // Check if app should be launched after boot
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        // Defaults to false, so nothing launches unless the preference has been set to true.
        if (prefs.getBoolean("launch.on.boot", false)) {
            // Only up to Android 9
            if (Build.VERSION.SDK_INT <=  Build.VERSION_CODES.P) {
                Intent action_intent = IntentHelper.makeAppMainEntryIntent(context, context.getPackageName());

                // A null intent from IntentHelper means no entry point was resolved, so nothing is
                // started.
                if (action_intent != null) {
                    try {
                        // Starts from the receiver's context; any exception is caught and ignored,
                        // so the receiver still returns normally.
                        context.startActivity(action_intent);
                    } catch (Exception e ) {
                    }
                }
            }
        }
    }

    private boolean isMyServiceRunning(String serviceClassName, Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Compares the full class name against each running service reported by ActivityManager,
        // and the first match ends the scan.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClassName.equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
