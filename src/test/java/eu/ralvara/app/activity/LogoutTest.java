/*
 * Opens MainActivity with a logged-in driver "d1" and chooses logout from the drawer. It checks
 * that a LOGOUT DriverAction reaches FakeProxy, that the stored session driver id and
 * Application's driver are cleared, and that LoginActivity is started.
 */
package eu.ralvara.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;

import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import eu.ralvara.app.Application;
import eu.ralvara.app.R;
import eu.ralvara.common.model.Driver;
import eu.ralvara.common.model.DriverAction;

@RunWith(RobolectricTestRunner.class)
public class LogoutTest {

    @After
    public void closeScreens() {
        FakeProxy.closeAll();
    }

    /**
     * Logout tells the service, ends the session and returns to the login screen.
     */
    @Test
    public void logoutEndsTheSessionAndReturnsToLogin() {
        Driver driver = new Driver();
        driver.setUniqueId("d1");
        // Every request, of any type, is answered with this driver.
        FakeProxy proxy = new FakeProxy(r -> driver);
        // The driver and the session id set here are what the asserts below expect to be gone
        // after logout.
        Application.getInstance().updateDriver(driver);
        PreferenceManager.getDefaultSharedPreferences(Application.getInstance()).edit()
                .putString(Application.Preferences.SESSION_DRIVER_ID, "d1").commit();
        MainActivity main = FakeProxy.open(MainActivity.class, null).get();
        shadowOf(Looper.getMainLooper()).idle();

        NavigationView nav = main.findViewById(R.id.nav_view);
        // Calls the drawer's handler directly with the logout item instead of tapping it.
        main.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_logout));
        shadowOf(Looper.getMainLooper()).idle();

        // FakeProxy records a DriverAction for each message with what 5, and the first one must be
        // the logout.
        assertEquals(DriverAction.Type.LOGOUT, proxy.actions.get(0).getType());
        assertNull(PreferenceManager.getDefaultSharedPreferences(main).getString(Application.Preferences.SESSION_DRIVER_ID, null));
        assertNull(Application.getInstance().getDriver());
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
