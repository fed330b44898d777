package com.solmetor.app.proxy.standalone;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import eu.ralvara.app.R;
import eu.ralvara.app.activity.MainActivity;

/** The help screen, opened from the drawer of the main screen bound to the real ProxyService. */
@RunWith(RobolectricTestRunner.class)
public class HelpThroughServiceTest {
    private final ProxyServiceHarness h = new ProxyServiceHarness();
    private ActivityController<MainActivity> mMain;

    @After
    public void tearDown() throws Exception {
        if (mMain != null) {
            mMain.pause().stop().destroy();
            h.idle();
        }
        h.stop();
    }

    /** The versions line names the installed app by BuildConfig's application id and version. */
    @Test
    public void helpListsTheAppWithItsVersion() throws Exception {
        h.start();
        shadowOf(h.app).setComponentNameAndServiceForBindService(new ComponentName(h.app.getPackageName(), ProxyService.class.getName()),
                h.service.onBind(new Intent("com.zendazo.action.START_PROXY").setPackage(h.app.getPackageName())));
        mMain = Robolectric.buildActivity(MainActivity.class, new Intent(h.app, MainActivity.class)).setup();
        MainActivity main = mMain.get();
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_help));
        h.idle();

        String versions = ((TextView) main.findViewById(R.id.idem_app_versions)).getText().toString();
        assertTrue(versions, versions.startsWith("CargoFleet (com.zendazo.cargofleet.standalone.fsk)") && versions.contains("3.62.1-111"));
    }
}
