/*
 * Robolectric tests of the trailer temperatures tab. The first two tests give a FakeProxy a lambda
 * that answers TRAILER and TEMPERATURES requests. They click through the tab and its dialogs, then
 * read the driver action the proxy recorded last. The last two tests start the app through
 * ServiceStart, whose tcc object answers REST paths with JSON. They poll with ServiceStart.await
 * until the card or an EventBus subscriber has the values. The static helpers build the model
 * objects and open the tab, and Screens.close runs after every test.
 */
package eu.ralvara.app.vehicle;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import com.google.android.material.navigation.NavigationView;
import com.torlerel.android.util.DateTimeUtils;

import de.greenrobot.event.EventBus;

import eu.ralvara.app.R;
import eu.ralvara.app.activity.FakeProxy;
import eu.ralvara.app.activity.ServiceStart;
import eu.ralvara.app.activity.Reach;
import eu.ralvara.app.activity.MainActivity;
import eu.ralvara.app.event.TemperaturesEvent;
import eu.ralvara.app.fragment.TemperatureDetailsFragment;
import eu.ralvara.app.fragment.TemperaturesFragment;
import eu.ralvara.app.fragment.TrailerFragment;
import eu.ralvara.common.model.ConfigItem;
import eu.ralvara.common.model.Driver;
import eu.ralvara.common.model.DriverAction;
import eu.ralvara.common.model.RequestData;
import eu.ralvara.common.model.TemperatureAsset;
import eu.ralvara.common.model.TemperatureRange;
import eu.ralvara.common.model.Temperatures;

@RunWith(RobolectricTestRunner.class)
public class TemperaturesTest {

    @After
    public void closeScreens() {
        Screens.close();
    }

    /**
     * Builds a range whose name is passed twice to setName and whose bounds go lower first, then
     * upper, e.g. range("r2", "Chilled", 0.0, 7.0).
     */
    static TemperatureRange range(String id, String name, double min, double max) {
        TemperatureRange r = new TemperatureRange(id);
        r.setName(name, name);
        r.setTemperatures(min, max);
        return r;
    }

    /**
     * Starts from Temperatures.createDummy and overrides only what the tests read: two ranges with
     * ids r1 and r2, and asset 0 with id a1, ambient 21.0 and favourite alarms on.
     */
    static Temperatures temperatures() {
        Temperatures temps = Temperatures.createDummy();
        temps.setSignalState(0);
        TemperatureRange frozen = range("r1", "Frozen", -25.0, -15.0);
        temps.setTemperatureRanges(new TemperatureRange[]{frozen, range("r2", "Chilled", 0.0, 7.0)});
        TemperatureAsset asset = temps.getAsset(0);
        asset.setAssetId("a1");
        asset.setAmbientTemperature(21.0);
        asset.setAssetHasFavoriteAlarms(true);
        // Indexes 0 to 3 are set, so the dummy asset must have at least four sensors; each starts
        // in the Frozen range, r1.
        for (int i = 0; i < 4; i++)
            asset.getTemperatureSensors()[i].setTemperatureRange(frozen);
        return temps;
    }

    static Driver driver() {
        Driver driver = Screens.driver();
        // Arrays.asList is wrapped in an ArrayList so the driver gets a resizable config list
        // holding the one item.
        driver.setConfig(new ArrayList<>(Arrays.asList(ConfigItem.createDummy(44, true))));
        return driver;
    }

    /**
     * Reads index size() - 1, so it must only be called after at least one action was recorded;
     * with none the index is -1.
     */
    static DriverAction last(FakeProxy proxy) {
        return proxy.actions.get(proxy.actions.size() - 1);
    }

    /**
     * The cast holds only if the trailer's first tab shows a TemperaturesFragment, which is what
     * the tests' trailer(8) answer leads to.
     */
    static TemperaturesFragment openTemperaturesTab(MainActivity main) {
        TrailerFragment trailer = Screens.show(main, TrailerFragment.newInstance("tr1", false));
        return (TemperaturesFragment) TrailerScreenTest.content(trailer);
    }

    /**
     * The temperature tab shows the sensors; the driver picks a sensor's range, sets the
     * favourite ranges and opens the cool unit's details.
     */
    @Test
    public void rangesFavouritesAndDetails() {
        // TRAILER requests get a trailer with the single tab entry 8, TEMPERATURES requests get
        // temperatures(), and every other type gets null.
        FakeProxy proxy = new FakeProxy(r -> r.getType() == RequestData.Type.TRAILER ? TrailerScreenTest.trailer(8)
                : r.getType() == RequestData.Type.TEMPERATURES ? temperatures() : null);
        MainActivity main = Screens.main(driver());
        TemperaturesFragment screen = openTemperaturesTab(main);
        View root = screen.getView();

        ((ViewGroup) root.findViewById(R.id.tempasset_temps_grid)).getChildAt(0).performClick();
        Screens.idle();
        // getLatestDialog returns the dialog shown most recently, so this relies on the click
        // above having opened one.
        ListView ranges = ShadowDialog.getLatestDialog().findViewById(android.R.id.list);
        ranges.performItemClick(null, 1, 1);
        Screens.idle();
        assertEquals(DriverAction.Type.SET_TEMPERATURE_RANGE, last(proxy).getType());
        assertEquals("r2", last(proxy).getId());

        // The favourites dialog's set_favs button records SET_TEMP_RANGE_FAVS with the asset id a1
        // as value1.
        root.findViewById(R.id.tempasset_favs).performClick();
        Screens.idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.set_favs).performClick();
        Screens.idle();
        assertEquals(DriverAction.Type.SET_TEMP_RANGE_FAVS, last(proxy).getType());
        assertEquals("a1", last(proxy).getValue1());

        // The details button swaps the trailer's tab content, so the TrailerFragment is looked up
        // again through the activity's container.
        root.findViewById(R.id.detailsBtn).performClick();
        Screens.idle();
        TrailerFragment trailer = (TrailerFragment) main.getSupportFragmentManager().findFragmentById(R.id.container);
        Fragment details = TrailerScreenTest.content(trailer);
        assertTrue(details instanceof TemperatureDetailsFragment);
        // The 21.0 from temperatures() is shown with a sign, one decimal and the unit.
        assertEquals("+21.0 °C", ((TextView) details.getView().findViewById(R.id.ambient_temperature)).getText().toString());
    }

    /**
     * With alarm groups on, the driver chooses the group of ranges for the asset.
     */
    @Test
    public void alarmGroupIsChosen() {
        // commit writes the alarmGroups flag synchronously, before the activity is created.
        PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication()).edit().putBoolean("alarmGroups", true).commit();
        FakeProxy proxy = new FakeProxy(r -> r.getType() == RequestData.Type.TRAILER ? TrailerScreenTest.trailer(8)
                : r.getType() == RequestData.Type.TEMPERATURES ? temperatures() : null);
        MainActivity main = Screens.main(driver());
        TemperaturesFragment screen = openTemperaturesTab(main);

        screen.getView().findViewById(R.id.alarm_groups).performClick();
        Screens.idle();
        ListView groups = ShadowDialog.getLatestDialog().findViewById(android.R.id.list);
        // The first group is picked; the resulting action is keyed by the asset id a1.
        groups.performItemClick(null, 0, 0);
        Screens.idle();

        assertEquals(DriverAction.Type.SET_ALARM_GROUP_TEMPERATURES, last(proxy).getType());
        assertEquals("a1", last(proxy).getId());
    }

    /**
     * By use: the TCC REST stand-in answers trailer KR-4477's latest data with its temperatures and
     * its cool unit (setpoint, unit on, door closed), and its temperature log. The driver opens the
     * trailer: the card shows the temperatures and the setpoint, also when the trailer is opened
     * again, both sensors' values side by side inside the card on a 720x1280 screen; the log opens
     * from the card and shows the backend's two entries.
     */
    @Test
    public void coolUnitTrailerShowsItsCardAndLog() throws Exception {
        // t0 lies 1200000 ms (20 minutes) in the past; t stamps every latest value with now (t0 +
        // 1200000), while the two log entries fall at t0 and t0 + 600000.
        long t0 = System.currentTimeMillis() - 1200000;
        String t = "t:'" + DateTimeUtils.formatMachineReadableDateTime(new Date(t0 + 1200000)) + "'";
        // the log's interval spinner reports a selection as Android does (on a change), not on every setSelection
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        // The ServiceStart is closed by try-with-resources, and the finally clause clears the
        // spinner property even if an assertion fails.
        try (ServiceStart start = new ServiceStart()) {
            // The plain latestData path gives an empty list. The TEMPERATURES whitelist gives
            // asset 4477 (KR-4477) two sensor values, setpoint -22.0, unit on and door closed. The
            // templog path gives two entries.
            start.tcc.answer("assets/latestData/", 200, "{list:[]}")
                    .answer("assets/latestData/?whitelist=TEMPERATURES", 200, "{list:[{ASSET:{NAME:{v:'KR-4477'},ID:{v:'4477'}},"
                            + "TEMPERATURES:{BD_TEMP1:{v:-21.3," + t + "},BD_TEMP2:{v:2.7," + t + "}},"
                            + "REEFER:{BD_REEFER_SETPOINT_1:{v:-22.0," + t + "},BD_REEFER_ON:{v:true," + t + "}},EVENT:{BD_DOOR_OPEN:{v:false," + t + "}}}]}")
                    .answer("assets/4477/templog", 200, "{list:[" + TempLogTest.logEntry(t0, -21.0, 2.5, -22.0, false) + ","
                            + TempLogTest.logEntry(t0 + 600000, -21.3, 2.7, -22.0, false) + "]}");
            // p_enable_templog is set to 1 before the activity starts, so the temperature log can
            // be opened from the card.
            MainActivity main = start.config("p_enable_templog", 1).main();
            MenuItem trailer = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_trailer);
            // The trailer is opened twice, and both passes must show -21.3, +2.7 and the setpoint
            // -22.0 within 60000 ms.
            for (int opened = 0; opened < 2; opened++) {
                main.onNavigationItemSelected(trailer);
                ServiceStart.idle();
                assertTrue(ServiceStart.await(() -> {
                    View card = main.findViewById(R.id.tempasset_temps_grid);
                    // Until the grid exists the text is empty and the condition stays false; once
                    // it does, the texts of the grid's parent, the card, are collected.
                    String texts = card != null ? ServiceStart.texts((View) card.getParent()) : "";
                    return texts.contains("-21.3 °C\n") && texts.contains("+2.7 °C\n") && texts.contains("-22.0 °C\n");
                }, 60000));
            }
            View screen = main.getWindow().getDecorView();
            // Measuring and laying out the decor view at exactly 720x1280 gives the rectangles
            // read below real positions.
            screen.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
            screen.layout(0, 0, 720, 1280);
            ViewGroup grid = main.findViewById(R.id.tempasset_temps_grid);
            Rect card = Reach.place((View) grid.getParent()), first = Reach.place(grid.getChildAt(0).findViewById(R.id.temperature)),
                    second = Reach.place(grid.getChildAt(1).findViewById(R.id.temperature));
            // The two values are side by side when both are non-empty and inside the card, share
            // the same top, and the first ends at or before the second's left edge; the message
            // prints all three rectangles.
            assertTrue(card + " " + first + " " + second, !first.isEmpty() && !second.isEmpty() && card.contains(first)
                    && card.contains(second) && first.top == second.top && first.right <= second.left);

            // Opens the log, asks for the cloud data and waits up to 30000 ms for the state text
            // to end with " CLOUD_SUCCESS" before requesting the report.
            main.findViewById(R.id.temp_log_btn_wrapper).performClick();
            ServiceStart.idle();
            main.findViewById(R.id.templog_request_cloud).performClick();
            ServiceStart.idle();
            TextView state = main.findViewById(R.id.state);
            assertTrue(ServiceStart.await(() -> state.getText().toString().endsWith(" CLOUD_SUCCESS"), 30000));
            main.findViewById(R.id.temp_log_cloud_filter_view1).findViewById(R.id.btn_report).performClick();
            ServiceStart.idle();
            // Two table rows match the two entries the templog path returned.
            assertEquals(2, ((TableLayout) main.findViewById(R.id.table_preview_cloud)).getChildCount());
        } finally {
            // Clearing the property leaves later tests with the default spinner behaviour.
            System.clearProperty("robolectric.useRealSpinnerSelection");
        }
    }

    /** The temperatures the service sends to the screens, as the EventBus hands them on. */
    public static class TemperaturesReceived {
        /**
         * volatile, because the event may arrive on a thread other than the one polling in await.
         */
        public volatile Temperatures last;

        /**
         * This EventBus calls methods named onEvent for events of their parameter type; each event
         * overwrites the temperatures kept from the one before.
         */
        public void onEvent(TemperaturesEvent event) {
            last = event.getTemperatures();
        }
    }

    /**
     * By use: the TCC REST stand-in answers trailer KR-4477's cool unit with its three evaporator
     * coil readings; the temperatures the service sends to the screens hold all three.
     */
    @Test
    public void coolUnitSendsAllThreeEvaporatorCoils() throws Exception {
        // Only BD_TEMP1 and the three coil readings are answered, all stamped with the current
        // time.
        String t = "t:'" + DateTimeUtils.formatMachineReadableDateTime(new Date()) + "'";
        TemperaturesReceived received = new TemperaturesReceived();
        // The subscriber is registered on the shared default bus before the service starts, and
        // the finally clause unregisters it so it does not outlive this test.
        EventBus.getDefault().register(received);
        try (ServiceStart start = new ServiceStart()) {
            start.tcc.answer("assets/latestData/", 200, "{list:[]}")
                    .answer("assets/latestData/?whitelist=TEMPERATURES", 200, "{list:[{ASSET:{NAME:{v:'KR-4477'},ID:{v:'4477'}},"
                            + "TEMPERATURES:{BD_TEMP1:{v:-21.3," + t + "}},REEFER:{BD_REEFER_EVAPORATOR_COIL:{v:-3.5," + t + "},"
                            + "BD_REEFER_EVAPORATOR_COIL_2:{v:-4.5," + t + "},BD_REEFER_EVAPORATOR_COIL_3:{v:-5.5," + t + "}}}]}");
            MainActivity main = start.main();
            main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_trailer));
            ServiceStart.idle();
            // The wait ends once asset 0 has an evaporator array with its first entry set; then
            // all three values must be present, in the order -3.5, -4.5, -5.5.
            assertTrue(ServiceStart.await(() -> received.last != null && received.last.getAsset(0) != null
                    && received.last.getAsset(0).getEvaporatorTemperatures() != null
                    && received.last.getAsset(0).getEvaporatorTemperatures()[0] != null, 60000));
            assertArrayEquals(new Double[]{-3.5, -4.5, -5.5}, received.last.getAsset(0).getEvaporatorTemperatures());
        } finally {
            EventBus.getDefault().unregister(received);
        }
    }
}
