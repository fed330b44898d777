/*
 * Covers the POI manager in two ways. The first test uses a Cab whose service answers POI_DATA
 * with two fixed destinations, then checks filtering, the refresh action and the navigation
 * hand-off. The second test runs the service through ServiceStart against a scripted REST server
 * and waits for the list to fill. Both tests install a navigation package first, so pressing
 * navigate starts a service in it; the tests clear started services just before that press.
 */
package eu.ralvara.app.alarms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import eu.ralvara.app.R;
import eu.ralvara.app.activity.MainActivity;
import eu.ralvara.app.activity.Reach;
import eu.ralvara.app.activity.ServiceStart;
import eu.ralvara.app.fragment.PoiMgrFragment;
import eu.ralvara.common.model.DriverAction;
import eu.ralvara.common.model.NavDest;
import eu.ralvara.common.model.PoiData;
import eu.ralvara.common.model.RequestData;

@RunWith(RobolectricTestRunner.class)
public class PoiTest extends CabTest {

    /**
     * The POI list is filtered by what the driver types, refreshed from the server (a tap on the
     * refresh button of a 720x1280 phone: the service here never offers a manual refresh), and a
     * POI is handed to the installed navigation control app.
     */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void poisAreFilteredRefreshedAndNavigatedTo() {
        // The installed package is the expected target of the navigation hand-off.
        PackageInfo navi = new PackageInfo();
        navi.packageName = "com.zendazo.app_navictrl_tomtom";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(navi);
        PoiData pois = new PoiData();
        // Two destinations, one in Hamburg and one in Munich, with their coordinates; the last
        // NavDest argument is null.
        pois.setPoiData(new ArrayList<>(Arrays.asList(
                new NavDest("d", "Depot North", "Hafenstr. 1", "20457", "Hamburg", "DE", 53.54, 9.98, null),
                new NavDest("w", "Workshop", "Ring 2", "80331", "Munich", "DE", 48.13, 11.57, null))), 1L, 1L);
        // Manual refresh is allowed, so the refresh button can send an update request.
        pois.setManualRefreshAllowed(true);
        Cab cab = new Cab(r -> r.getType() == RequestData.Type.POI_DATA ? pois : null);
        PoiMgrFragment.show(cab.activity.getSupportFragmentManager(), null);
        cab.idle();

        ((EditText) cab.view(R.id.filter)).setText("hamburg");
        // "hamburg" matches only the Depot North entry, so the entry count reads "1" and row 0 is
        // Depot North.
        cab.idle();
        assertEquals("1", ((TextView) cab.view(R.id.num_entries)).getText().toString());
        assertEquals("Depot North", ((TextView) cab.row(R.id.poi_entries_list, 0).findViewById(R.id.nav_dest_name)).getText().toString());

        // Reach.tap presses the refresh button; it must send POI_MGR_ACTION with id "update_req".
        Reach.tap(cab.activity, cab.view(R.id.refresh_button));
        assertEquals("update_req", cab.last(DriverAction.Type.POI_MGR_ACTION).getId());

        // Clearing started services makes the next started service the one caused by the navigate
        // press.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        cab.row(R.id.poi_entries_list, 0).findViewById(R.id.navigate_nav_dest).performClick();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("com.zendazo.app_navictrl_tomtom", started.getComponent().getPackageName());
        // The latitude extra must equal 53.54 exactly, with zero tolerance.
        assertEquals(53.54, started.getDoubleExtra("lat", 0), 0.0);
    }

    /**
     * By use: with the POI manager on, the service reads the geofences of the TCC REST stand-in;
     * the POI list from the drawer shows both and a tap hands one to the navigation app.
     */
    @Test
    public void poisComeFromTheBackendAndOneIsNavigatedTo() throws Exception {
        PackageInfo navi = new PackageInfo();
        navi.packageName = "com.zendazo.app_navictrl_tomtom";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(navi);
        // try-with-resources closes ServiceStart when the test ends, including when an assertion
        // fails.
        try (ServiceStart start = new ServiceStart()) {
            // Scripted REST answers: an empty list for the latest data, and two geofences for the
            // POIs, the second being a polygon with a single vertex.
            start.tcc.answer("assets/latestData/", 200, "{list:[]}").answer("geofences/", 200, "{list:["
                    + "{GEOFENCE:{NAME:'Depot North',STREET:'Hafenstr. 1',ZIP:'20457',CITY:'Hamburg',COUNTRY:'DE',LATITUDE:'53.54',LONGITUDE:'9.98'}},"
                    + "{GEOFENCE:{NAME:'Workshop',TYPE:'POLYGON',CITY:'Munich',POLYGON_VERTICES:[{LATITUDE:'48.13',LONGITUDE:'11.57'}]}}]}");
            // Turns the POI manager config on, then opens the main activity.
            MainActivity main = start.config("p_enable_poi_mgr", 1).main();
            // Picks the POI entry of the navigation drawer directly.
            main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_poi));
            ServiceStart.idle();

            RecyclerView list = main.findViewById(R.id.poi_entries_list);
            // Waits up to 60000 ms for the service to fetch both geofences and for the count to
            // read "2".
            assertTrue(ServiceStart.await(() -> "2".equals(((TextView) main.findViewById(R.id.num_entries)).getText().toString()), 60000));
            list.measure(0, 0);
            list.layout(0, 0, 1000, 2000);
            // Row 1 is the polygon geofence, whose only vertex gives the 48.13 latitude expected
            // at the end.
            assertEquals("Workshop", ((TextView) list.getChildAt(1).findViewById(R.id.nav_dest_name)).getText().toString());
            shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
            list.getChildAt(1).findViewById(R.id.navigate_nav_dest).performClick();
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            assertEquals("com.zendazo.app_navictrl_tomtom", started.getComponent().getPackageName());
            assertEquals(48.13, started.getDoubleExtra("lat", 0), 0.0);
        }
    }
}
