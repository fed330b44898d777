/*
 * Opens MainActivity with a driver that has one tour and a vehicle, then selects each drawer entry
 * in turn from a table of menu ids and expected screens. For a fragment it reads what the
 * container holds after the main looper is idled. For an activity it reads the next intent main
 * started. Last, the navigation entry must show the not-installed toast.
 */
package eu.ralvara.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;
import com.squareup.picasso.PicassoProvider;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import eu.ralvara.app.Application;
import eu.ralvara.app.R;
import eu.ralvara.app.fragment.AlarmsFragment;
import eu.ralvara.app.fragment.BleServiceActivationFragment;
import eu.ralvara.app.fragment.CommunicationFragment;
import eu.ralvara.app.fragment.DashboardFragment;
import eu.ralvara.app.fragment.DriverTasksFragment;
import eu.ralvara.app.fragment.DrivingLicenceCheckFragment;
import eu.ralvara.app.fragment.DrivingTimeFragment;
import eu.ralvara.app.fragment.DrivingTimesDetailsFragment;
import eu.ralvara.app.fragment.GarageMenuFragment;
import eu.ralvara.app.fragment.HelpInfoFragment;
import eu.ralvara.app.fragment.IGurtFragment;
import eu.ralvara.app.fragment.NotificationsFragment;
import eu.ralvara.app.fragment.PoiMgrFragment;
import eu.ralvara.app.fragment.SystemTestsFragment;
import eu.ralvara.app.fragment.TailLiftFragment;
import eu.ralvara.app.fragment.TourFragment;
import eu.ralvara.app.fragment.TrailerFragment;
import eu.ralvara.app.fragment.VehicleCouplingFragment;
import eu.ralvara.app.fragment.VehicleFragment;
import eu.ralvara.common.model.Driver;
import eu.ralvara.common.model.ListItem;
import eu.ralvara.common.model.Vehicle;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MainDrawerTest {

    @After
    public void closeScreens() {
        FakeProxy.closeAll();
    }

    /**
     * Each drawer entry puts its screen into the container or starts its activity.
     */
    @Test
    public void eachDrawerEntryOpensItsScreen() {
        Driver driver = new Driver();
        driver.setUniqueId("d1");
        // Sets one tour "t1", made by ListItem.createDummy, and an empty Vehicle on the driver
        // that every request returns.
        driver.setTours(new ArrayList<>(Arrays.asList(ListItem.createDummy("t1", "Tour 1", null))));
        driver.setActualVehicle(new Vehicle());
        // The instance is not kept, because its constructor already registers the binding, and
        // every request is answered with the driver.
        new FakeProxy(r -> driver);
        // Android creates the providers at start, Robolectric on demand: Picasso takes its context from its one
        Robolectric.setupContentProvider(PicassoProvider.class);
        Application.getInstance().updateDriver(driver);
        PreferenceManager.getDefaultSharedPreferences(Application.getInstance()).edit()
                .putString(Application.Preferences.LAST_CHAT_PARTNER_ID, "p1").commit();
        MainActivity main = FakeProxy.open(MainActivity.class, null).get();
        NavigationView nav = main.findViewById(R.id.nav_view);

        // Each row pairs a menu item id with the screen it must open: a Fragment subclass expected
        // in the container, or an Activity subclass expected to be started.
        Object[][] entries = {
                {R.id.nav_tour, TourFragment.class}, {R.id.nav_messages, CommunicationFragment.class},
                {R.id.nav_alarms, AlarmsFragment.class}, {R.id.nav_notifications, NotificationsFragment.class},
                {R.id.nav_driving_times, DrivingTimeFragment.class}, {R.id.nav_driving_times_details, DrivingTimesDetailsFragment.class},
                {R.id.nav_vehicle, VehicleFragment.class}, {R.id.nav_trailer, TrailerFragment.class},
                {R.id.nav_driver_tasks, DriverTasksFragment.class}, {R.id.nav_poi, PoiMgrFragment.class},
                {R.id.nav_igurt, IGurtFragment.class}, {R.id.nav_tail_lift, TailLiftFragment.class},
                {R.id.nav_driving_licence_check, DrivingLicenceCheckFragment.class},
                {R.id.nav_vehicle_coupling, VehicleCouplingFragment.class}, {R.id.nav_truck_box, GarageMenuFragment.class},
                {R.id.nav_ble_activation, BleServiceActivationFragment.class}, {R.id.nav_system_tests, SystemTestsFragment.class},
                {R.id.nav_help, HelpInfoFragment.class}, {R.id.nav_dashboard, DashboardFragment.class},
                {R.id.nav_diagnostics, BaseActivity.class}, {R.id.nav_settings, SettingsActivity.class}};
        for (Object[] entry : entries) {
            MenuItem item = nav.getMenu().findItem((Integer) entry[0]);
            // Each entry must report the selection as handled.
            assertTrue(main.onNavigationItemSelected(item));
            // Idling runs the queued fragment transaction or activity start before the result is
            // read.
            shadowOf(Looper.getMainLooper()).idle();
            Class<?> screen = (Class<?>) entry[1];
            // The expected class alone decides which check applies; the diagnostics entry, for
            // one, expects BaseActivity to be started.
            if (android.app.Activity.class.isAssignableFrom(screen)) {
                // Robolectric removes the intent it returns, so each activity entry reads its own
                // start and not an earlier one's.
                Intent started = shadowOf(main).getNextStartedActivity();
                // Using the item's title as the assertion message names the entry that failed.
                assertEquals(item.getTitle().toString(), screen.getName(), started.getComponent().getClassName());
            } else {
                // findFragmentById gives the fragment most recently added to the container, so
                // this reads the screen this entry just opened.
                Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.container);
                assertEquals(item.getTitle().toString(), screen, shown.getClass());
            }
        }

        // This entry opens no screen here, and the test expects only the toast that names the
        // navigation app as not installed.
        main.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_navigation));
        assertEquals(main.getString(com.solmetor.lib_string_res.R.string.navi_not_installed), ShadowToast.getTextOfLatestToast());
    }
}
