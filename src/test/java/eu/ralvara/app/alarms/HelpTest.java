/*
 * Tests the help screen. help() opens HelpInfoFragment in R.id.container for an app id, after
 * adding one config item to the driver object that the Cab's proxy returns for DRIVER. Dialogs are
 * read through ShadowDialog.getLatestDialog. The EULA test runs accept first and reject second,
 * because rejecting starts the closing activity and clears the launch-on-boot preference.
 */
package eu.ralvara.app.alarms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;

import eu.ralvara.app.Application;
import eu.ralvara.app.R;
import eu.ralvara.app.fragment.HelpInfoFragment;
import eu.ralvara.common.model.ConfigItem;

@RunWith(RobolectricTestRunner.class)
public class HelpTest extends CabTest {

    /**
     * The config is set on cab.driver, the object the proxy returns for DRIVER requests.
     */
    private static Cab help(String appId) {
        Cab cab = new Cab(r -> null);
        cab.driver.setConfig(new ArrayList<>(Arrays.asList(new ConfigItem(64, true))));
        cab.activity.getSupportFragmentManager().beginTransaction().replace(R.id.container,
                HelpInfoFragment.newInstance(appId, null, Application.getInstance()), "help").commit();
        cab.idle();
        return cab;
    }

    private static String dialogText() {
        // Reads the text of R.id.data in the most recent dialog.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.data)).getText().toString();
    }

    /**
     * On fleet hardware the licence agreement asks to be accepted: accepting only closes it,
     * rejecting clears the start on boot and closes the app.
     */
    @Test
    public void eulaIsAcceptedOrRejected() {
        // App id "cf" is the case in which the agreement shows a reject warning.
        Cab cab = help("cf");
        // Set so the test can show that rejecting removes it.
        PreferenceManager.getDefaultSharedPreferences(cab.activity).edit().putBoolean("launch.on.boot", true).commit();
        cab.click(R.id.btn_eula);
        assertTrue(dialogText().contains("licence agreement"));
        assertEquals(View.VISIBLE, ShadowDialog.getLatestDialog().findViewById(R.id.reject_warning).getVisibility());
        // Accepting closes the dialog and starts no activity.
        cab.answer(DialogInterface.BUTTON_POSITIVE);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(null, shadowOf(cab.activity).getNextStartedActivity());

        cab.click(R.id.btn_eula);
        // Rejecting removes "launch.on.boot" and starts the closing activity through the
        // application context.
        cab.answer(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(PreferenceManager.getDefaultSharedPreferences(cab.activity).contains("launch.on.boot"));
        assertEquals("com.solmetor.app.proxy.standalone.ClosingDialogActivity",
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * The service help shows the FAQ and the installed versions.
     */
    @Test
    public void faqAndVersionsAreShown() {
        // Registers an extra installed package with version 2.1, which the versions text must list
        // by package name in parentheses.
        PackageInfo scanApp = new PackageInfo();
        scanApp.packageName = "com.zendazo.scanctrl";
        scanApp.versionName = "2.1";
        scanApp.applicationInfo = new ApplicationInfo();
        scanApp.applicationInfo.packageName = scanApp.packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(scanApp);
        Cab cab = help("gw");
        String versions = ((TextView) cab.view(R.id.idem_app_versions)).getText().toString();
        assertTrue(versions, versions.contains("(com.zendazo.scanctrl)") && versions.contains("2.1"));
        // The FAQ opens in a dialog whose data text holds the questions.
        cab.click(R.id.show_faq);
        assertTrue(dialogText().contains("How do I update the app?"));
    }
}
