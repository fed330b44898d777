package eu.ralvara.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import eu.ralvara.app.Application;
import eu.ralvara.common.model.ConfigItem;
import eu.ralvara.common.model.Driver;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private final int mNightMode = AppCompatDelegate.getDefaultNightMode();

    /**
     * The night mode is process-wide: the next test's activities start with the one found.
     */
    @After
    public void restoreNightMode() {
        AppCompatDelegate.setDefaultNightMode(mNightMode);
    }

    private SettingsActivity open(ConfigItem... config) {
        Driver driver = new Driver();
        driver.setUniqueId("d1");
        driver.setAppFlavor("fsk");
        driver.setConfig(new ArrayList<>(Arrays.asList(config)));
        Application.getInstance().updateDriver(driver);
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    /**
     * Language opens the system's language list, night mode switches the app to night, launch on
     * boot is stored switched on, the diagnostics report asks first.
     */
    @Test
    public void generalSettingsTakeEffect() {
        SettingsActivity settings = open();

        Preference language = settings.findPreference("language");
        language.getOnPreferenceClickListener().onPreferenceClick(language);
        assertNotNull(shadowOf(settings).getNextStartedActivity());

        settings.findPreference("night_manually").getOnPreferenceChangeListener().onPreferenceChange(null, true);
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());

        assertTrue(PreferenceManager.getDefaultSharedPreferences(settings).getBoolean("launch.on.boot", false));

        Preference report = settings.findPreference("diagnostics_report");
        report.getOnPreferenceClickListener().onPreferenceClick(report);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * The server address and port stay hidden behind the advanced settings until the password is
     * given; a wrong one changes nothing.
     */
    @Test
    public void serverAddressAppearsOnlyAfterTheAdvancedSettingsPassword() {
        SettingsActivity settings = open(new ConfigItem(48, true), new ConfigItem(31, true));
        assertNull(settings.findPreference("serverIPAndPort"));

        enterPassword(settings, "secret");
        assertNull(settings.findPreference("serverIPAndPort"));

        enterPassword(settings, "etadmin");
        assertNotNull(settings.findPreference("serverIPAndPort"));
        assertNotNull(settings.findPreference("server_ip"));
        assertNotNull(settings.findPreference("server_port"));
    }

    /**
     * On fleet hardware the Wi-Fi entry is not offered, not even after the advanced settings
     * password.
     */
    @Test
    public void wifiStaysHiddenOnFleetHardwareAfterTheAdvancedSettingsPassword() {
        SettingsActivity settings = open(new ConfigItem(48, true), new ConfigItem(64, true));
        assertNull(settings.findPreference("wifi"));

        enterPassword(settings, "etadmin");
        assertNull(settings.findPreference("wifi"));
    }

    private static void enterPassword(SettingsActivity settings, String password) {
        Preference advanced = settings.findPreference("advanced_settings");
        advanced.getOnPreferenceClickListener().onPreferenceClick(advanced);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(android.R.id.edit)).setText(password);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A password the device's config sets unlocks the advanced settings in any case; the built-in
     * one then does not.
     */
    @Test
    public void configuredAdvancedSettingsPasswordTakesThePlaceOfTheBuiltInOne() {
        SettingsActivity settings = open(ConfigItem.createInstance(48, true, "Depot7"), new ConfigItem(31, true));

        enterPassword(settings, "etadmin");
        assertNull(settings.findPreference("serverIPAndPort"));

        enterPassword(settings, "depot7");
        assertNotNull(settings.findPreference("serverIPAndPort"));
    }
}
