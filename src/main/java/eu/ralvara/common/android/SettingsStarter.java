package eu.ralvara.common.android;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;

/**
 * Opens the system settings screens that the app's settings link to.
 */
public class SettingsStarter
{
    public static void OpenStandardWifiList(Activity activity)
    {
        activity.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
    }

    public static void OpenDeviceSpecificLanguageList(Activity activity)
    {
        activity.startActivity(new Intent(Settings.ACTION_LOCALE_SETTINGS));
    }
}
