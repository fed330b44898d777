package eu.ralvara.app.helper;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Whether the driver should look for an update of the app.
 */
public class UpdateCheckHelper {

    /**
     * An installed version older than this asks for an update check.
     */
    private static final long MAX_VERSION_AGE_MS = 30L * 24 * 60 * 60 * 1000;

    /**
     * True when the installed version of this app was installed or updated more than 30 days
     * ago; false when that is not known.
     */
    public static boolean isCheckForUpdateNeeded(Context context) {
        if (context == null) {
            return false;
        }
        try {
            long lastUpdate = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).lastUpdateTime;
            return System.currentTimeMillis() - lastUpdate > MAX_VERSION_AGE_MS;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
