package com.solmetor.app.proxy.standalone;

import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import eu.ralvara.app.R;
import eu.ralvara.app.activity.MainActivity;

/** The help screen, opened from the drawer of the main screen bound to the real ProxyService. */
@RunWith(RobolectricTestRunner.class)
public class HelpThroughServiceTest {
    private final ProxyServiceHarness h = new ProxyServiceHarness();

    @After
    public void tearDown() throws Exception {
        h.stop();
    }

    /** The versions line names the installed app by BuildConfig's application id and version. */
    @Test
    public void helpListsTheAppWithItsVersion() throws Exception {
        h.start();
        MainActivity main = h.openMain();
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_help));
        h.idle();

        String versions = ((TextView) main.findViewById(R.id.idem_app_versions)).getText().toString();
        assertTrue(versions, versions.startsWith("CargoFleet (com.zendazo.cargofleet.standalone.fsk)") && versions.contains("3.62.1-111"));
    }
}
