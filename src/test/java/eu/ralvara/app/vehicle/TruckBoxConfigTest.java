/*
 * Robolectric tests drive MainActivity through the drawer's truck box entry and check which
 * fragment ends up in the container and what it shows. openTruckBoxEntry builds a driver whose
 * config makes the entry visible, selects it, lays out the resulting list and clicks one row by
 * position. Each test first creates a FakeProxy whose lambda answers only one request type, then
 * opens row 1 or row 2. The @After hook runs Screens.close after every test.
 */
package eu.ralvara.app.vehicle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import eu.ralvara.app.R;
import eu.ralvara.app.activity.FakeProxy;
import eu.ralvara.app.activity.MainActivity;
import eu.ralvara.app.fragment.TruckBoxConfigFragment;
import eu.ralvara.app.fragment.TruckBoxConfigReportFragment;
import eu.ralvara.common.model.ConfigItem;
import eu.ralvara.common.model.DeviceConfig;
import eu.ralvara.common.model.Driver;
import eu.ralvara.common.model.RequestData;
import eu.ralvara.common.model.boxconfig.report.DeviceConfigReport;
import eu.ralvara.common.model.boxconfig.tct.HeaderModel;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class TruckBoxConfigTest {

    @After
    public void closeScreens() {
        Screens.close();
    }

    /** The driver opens the truck box menu from the drawer and taps one of its entries. */
    static MainActivity openTruckBoxEntry(int position) {
        Driver driver = Screens.driver();
        // The dummy config item 56 with true is what the visibility assertion below depends on;
        // with a driver lacking it, the nav_truck_box entry is expected to be hidden.
        driver.setConfig(new ArrayList<>(Arrays.asList(ConfigItem.createDummy(56, true))));
        MainActivity main = Screens.main(driver);
        MenuItem entry = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_truck_box);
        assertTrue(entry.isVisible());
        main.onNavigationItemSelected(entry);
        // Selecting the item only queues the fragment transaction, so the main looper is drained
        // before the list is looked up.
        Screens.idle();
        RecyclerView menu = main.findViewById(R.id.list);
        // Robolectric does not lay views out by itself, so without measure and a fixed 1000x2000
        // layout the RecyclerView has no bound children and getChildAt would return null.
        menu.measure(0, 0);
        menu.layout(0, 0, 1000, 2000);
        menu.getChildAt(position).performClick();
        Screens.idle();
        return main;
    }

    /**
     * The truck box menu's configuration entry shows the box's configuration as the service reports
     * it: IMEI, sending intervals and shutdown delay.
     */
    @Test
    public void configurationShowsTheBoxHeader() {
        HeaderModel header = new HeaderModel();
        header.boxImei = "356938035643809";
        header.sending_interval_seconds = 120;
        header.sending_interval_seconds_roaming = -1;
        header.shutdown_delay_minutes = 15;
        // Any request other than DEVCFGUI gets null, so only the config read is answered, in READ
        // state with the header above.
        FakeProxy proxy = new FakeProxy(r -> r.getType() == RequestData.Type.DEVCFGUI ? new DeviceConfig(DeviceConfig.State.READ, header) : null);
        MainActivity main = openTruckBoxEntry(1);

        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof TruckBoxConfigFragment);
        String minutes = main.getString(com.solmetor.lib_string_res.R.string.devcfg_temp_minutes);
        assertEquals("356938035643809", ((TextView) main.findViewById(R.id.imei)).getText().toString());
        // The 120 second interval is shown in minutes: 120 / 60 gives "2" followed by the
        // localized minutes label.
        assertEquals("2 " + minutes, ((TextView) main.findViewById(R.id.sending_interval)).getText().toString());
        assertEquals("15 " + minutes, ((TextView) main.findViewById(R.id.shutdown_delay)).getText().toString());
    }

    /**
     * The truck box menu's report entry asks the service for the configuration report and shows it.
     */
    @Test
    public void reportIsRequestedAndShown() {
        FakeProxy proxy = new FakeProxy(r -> r.getType() == RequestData.Type.DEVRPTUI ? new DeviceConfigReport() : null);
        MainActivity main = openTruckBoxEntry(2);

        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof TruckBoxConfigReportFragment);
        assertEquals(View.VISIBLE, main.findViewById(R.id.content).getVisibility());
        // Only the newest recorded request is checked, so earlier requests made while opening the
        // screen do not matter.
        assertEquals(RequestData.Type.DEVRPTUI, proxy.requests.get(proxy.requests.size() - 1).getType());
    }
}
