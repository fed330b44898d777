/*
 * Singleton that colours an activity's status bar on API 21 and above, and does nothing on older
 * devices, where the window lacks that call.
 */
package eu.ralvara.app.compat;

import android.app.Activity;
import android.os.Build;
import android.view.WindowManager;

/**
 * Colours the status bar where the platform allows it (API 21+).
 */
public class ActionBarCompat {

    private static final ActionBarCompat INSTANCE = new ActionBarCompat();

    public static ActionBarCompat getInstance() {
        return INSTANCE;
    }

    public void setStatusBarColor(Activity activity, int color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The window draws the system bar background only with this flag set; without it the
            // colour set next has no visible effect.
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            activity.getWindow().setStatusBarColor(color);
        }
    }
}
