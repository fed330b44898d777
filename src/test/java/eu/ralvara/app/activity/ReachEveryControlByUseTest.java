package eu.ralvara.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import eu.ralvara.app.R;
import eu.ralvara.app.fragment.DrivingLicenceCheckFragment;
import eu.ralvara.app.fragment.EBSFragment;
import eu.ralvara.app.fragment.StopFragment;
import eu.ralvara.app.fragment.TPMSFragment;
import eu.ralvara.app.fragment.TourFragment;
import eu.ralvara.app.fragment.TrailerFragment;
import eu.ralvara.app.tours.ToursByUseTest;
import eu.ralvara.app.vehicle.DriverScreensTest;
import eu.ralvara.app.vehicle.TrailerScreenTest;

/**
 * By use on a 720x1280 phone: the README's start, the stand-ins sending tour T100, ten
 * dispatcher texts, two system notifications and an alarm, the TCC stand-in trailer TR-100, the
 * truck's driver state and a POI. Each screen a driver opens shows each control the code wires up
 * so that a finger reaches it ({@link Reach}), and the jobs are done by taps.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReachEveryControlByUseTest {
    private ServiceStart app;
    private MainActivity main;

    @Before
    public void start() throws Exception {
        app = new ServiceStart();
        for (String feature : new String[] {"p_enable_drv_times", "p_enable_trailers", "p_show_trailers_action_button", "p_enable_poi_mgr",
                "p_enable_drvliccheck", "p_enable_igurt", "p_enable_liftdata", "p_enable_templog", "p_enable_ble_temps"}) {
            app.config(feature, 1);
        }
        TrailerScreenTest.answerTrailer(app.tcc);
        app.tcc.answer("geofences/", 200, "{list:[{GEOFENCE:{NAME:'Depot North',CITY:'Hamburg',LATITUDE:'53.54',LONGITUDE:'9.98'}}]}");
        main = app.main();
        DriverScreensTest.answerDriverState(app.tcc, "ASSET:{NAME:'TRUCK-1'},DRIVERSTATE:{BD_DRV_ID:'DRV-1',"
                + "AD_TCO_BLOCK_DRV_LEFT:'PT1H30M',AD_TCO_DAY_WORK_DRV_LEFT:'PT2H15M',AD_TCO_WEEK_DRV_LEFT:'PT20H5M'},DRIVER:{FULL_NAME:'Max Driver'}", "D-1");
        ToursByUseTest.sendTour(app.gateway);
        for (int i = 1; i <= 10; i++) {
            app.gateway.sendText("Dispatch text " + i);
        }
        for (String title : new String[] {"Update", "New tour"}) {
            app.gateway.sendRemoteServerRequest("SysNotifications", "Received", "REQ",
                    "<l f=\"message\"><s f=\"Title\">" + title + "</s><s f=\"Content\">" + title + " tonight</s></l>");
        }
        app.gateway.sendAlarm(7, "Chamber 1 above range");
    }

    @After
    public void close() throws Exception {
        app.close();
    }

    /**
     * Each screen of the drawer, the tour T100 and its stop S1: each control the code made
     * clickable shows, has a size and can be scrolled into the window.
     */
    @Test
    public void eachScreenOfTheDrawerLetsAFingerReachEachControl() throws Exception {
        until(() -> eu.ralvara.app.Application.getInstance().getDriver().getTours().size() == 2); // "Jobs" and T100
        List<String> faults = new ArrayList<>();
        Menu drawer = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();
        for (int i = 0; i < drawer.size(); i++) {
            MenuItem entry = drawer.getItem(i);
            // the entries that leave the main screen
            if (!entry.isVisible() || entry.getItemId() == R.id.nav_logout || entry.getItemId() == R.id.nav_settings
                    || entry.getItemId() == R.id.nav_navigation || entry.getItemId() == R.id.nav_diagnostics) {
                continue;
            }
            main.onNavigationItemSelected(entry);
            ServiceStart.idle();
            if (entry.getItemId() == R.id.nav_tour) {
                ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
                until(() -> shown() instanceof TourFragment && count(shown().getView().findViewById(android.R.id.list)) > 3); // its rows up to S1
                check(faults, "tour");
                Reach.tap(main, row(android.R.id.list, 3)); // S1
                until(() -> shown() instanceof StopFragment && ServiceStart.texts(shown().getView()).contains("Customer A"));
            } else {
                ServiceStart.await(() -> false, 2000); // the screen gets the service's answers
            }
            if (entry.getItemId() == R.id.nav_driving_times) {
                until(() -> ((TextView) main.findViewById(R.id.value_driving_1)).getText().length() > 0);
            }
            check(faults, entry.getTitle() + " " + shown().getClass().getSimpleName());
        }
        assertTrue(String.join("\n", faults), faults.isEmpty());
    }

    /**
     * By taps: a message is sent after ten, then all are deleted; a notification is deleted; from
     * the driver tasks menu the licence check opens and the departure check is submitted.
     */
    @Test
    public void theDriversJobsAreDoneByTaps() throws Exception {
        drawer(R.id.nav_messages);
        RecyclerView messages = shown().getView().findViewById(android.R.id.list);
        until(() -> count(messages) == 10);
        Reach.checkScreen(main);
        ((EditText) main.findViewById(R.id.input)).setText("Stuck in traffic");
        Reach.tap(main, main.findViewById(R.id.send));
        until(() -> count(messages) == 11 && app.gateway.received().stream().anyMatch(u -> u.macro == 0 && u.text().equals("Stuck in traffic")));
        Reach.checkScreen(main);
        Reach.tap(main, main.findViewById(R.id.deleteAll));
        Reach.tap(main, ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        until(() -> count(messages) == 0);

        drawer(R.id.nav_notifications);
        RecyclerView notes = shown().getView().findViewById(R.id.list);
        until(() -> count(notes) == 2);
        Reach.checkScreen(main);
        Reach.tap(main, row(R.id.list, 0).findViewById(R.id.delete));
        until(() -> count(notes) == 1);

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // as on a device
        drawer(R.id.nav_driver_tasks);
        Reach.checkScreen(main);
        Reach.tap(main, main.findViewById(R.id.button_driving_licence_check));
        assertTrue(shown() instanceof DrivingLicenceCheckFragment);
        Reach.checkScreen(main);
        main.onBackPressed();
        ServiceStart.idle();

        // the departure check: its start time, the vehicle, each page "ok" (as ToursByUseTest answers
        // it, each answer once the service has redrawn the task with the one before), submitted
        Reach.tap(main, row(R.id.task_list, 0));
        Reach.tap(main, row(R.id.checklist, 0).findViewById(R.id.label));
        EditText vehicle = row(R.id.checklist, 1).findViewById(R.id.value);
        vehicle.setText("Truck 1");
        vehicle.onEditorAction(EditorInfo.IME_ACTION_DONE);
        for (int i = 2; i < 16; i++) {
            AutoCompleteTextView answer = row(R.id.checklist, i).findViewById(R.id.value);
            ListView options = new ListView(main);
            options.setAdapter(answer.getAdapter());
            String ok = options.getItemAtPosition(1).toString().replace("*", "").trim();
            answer.getOnItemClickListener().onItemClick(options, null, 1, 1);
            long answered = i - 1;
            until(() -> Arrays.stream(ServiceStart.texts(main.findViewById(R.id.checklist)).split("\n")).filter(ok::equals).count() == answered);
        }
        Reach.checkScreen(main);
        Reach.tap(main, main.findViewById(R.id.done));
        until(() -> app.gateway.received().stream().anyMatch(u -> u.macro == 130
                && u.text().contains("\"task_type\":\"departure_check\"") && u.text().contains("\"task_state\":\"ok\"")));
    }

    /**
     * The driving time screen's Day and Week tabs show their words, readable in either state (a
     * screenshot as target/driving-time-screen.png); the Week tab shows the week. The trailer from
     * the dashboard's tile switches by taps to its EBS and tyre tabs.
     */
    @Test
    public void theVehicleScreensTabsAreReadAndTapped() throws Exception {
        drawer(R.id.nav_driving_times);
        TextView block = main.findViewById(R.id.value_driving_1);
        until(() -> DriverScreensTest.hoursAndMinutes(main, 1, 30).equals(block.getText().toString()));
        Reach.checkScreen(main);
        TextView day = main.findViewById(R.id.label_day);
        TextView week = main.findViewById(R.id.label_week);
        ServiceStart.screenshot(main.getWindow().getDecorView(), new File("target/driving-time-screen.png"));
        for (TextView tab : new TextView[] {day, week}) {
            String name = main.getResources().getResourceEntryName(tab.getId());
            assertTrue(name + " shows no word", tab.isShown() && tab.getWidth() > 0 && tab.getHeight() > 0 && tab.getText().length() > 0);
            assertNotEquals(name + " text in its background's colour", ((ColorDrawable) tab.getBackground()).getColor(), tab.getCurrentTextColor());
        }
        assertNotEquals("selected and unselected tab alike", ((ColorDrawable) day.getBackground()).getColor(), ((ColorDrawable) week.getBackground()).getColor());
        Reach.tap(main, week);
        assertEquals(DriverScreensTest.hoursAndMinutes(main, 20, 5), block.getText().toString());

        drawer(R.id.nav_dashboard);
        // the dashboard draws its tiles anew with each driver update of the service, which may take a tap
        for (int i = 0; i < 3 && !(shown() instanceof TrailerFragment); i++) {
            Reach.tap(main, tile(main.getString(com.solmetor.lib_string_res.R.string.label_vehicledata)));
        }
        TrailerFragment trailer = (TrailerFragment) shown();
        until(() -> TrailerScreenTest.content(trailer) != null && ServiceStart.texts(TrailerScreenTest.content(trailer).getView()).contains("-18.5 °C\n"));
        Reach.checkScreen(main);
        ViewGroup tabs = trailer.getView().findViewById(R.id.tabs);
        Reach.tap(main, tabs.getChildAt(1));
        until(() -> TrailerScreenTest.content(trailer) instanceof EBSFragment
                && "WSM123".equals(((TextView) TrailerScreenTest.content(trailer).getView().findViewById(R.id.chassis_number)).getText().toString()));
        Reach.checkScreen(main);
        Reach.tap(main, tabs.getChildAt(2));
        until(() -> TrailerScreenTest.content(trailer) instanceof TPMSFragment
                && ((ViewGroup) TrailerScreenTest.content(trailer).getView().findViewById(R.id.tpms)).getChildCount() > 0);
        Reach.checkScreen(main);
    }

    private Fragment shown() {
        return main.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private void drawer(int entry) {
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(entry));
        ServiceStart.idle();
    }

    private void check(List<String> faults, String screen) {
        try {
            Reach.checkScreen(main);
        } catch (AssertionError e) {
            faults.add(screen + ": " + e.getMessage());
        }
    }

    private static void until(BooleanSupplier condition) throws InterruptedException {
        assertTrue(ServiceStart.await(condition, 60000));
    }

    private static int count(RecyclerView list) {
        return list.getAdapter() == null ? -1 : list.getAdapter().getItemCount();
    }

    /** The row at the position of the shown screen's list, scrolled to and laid out (the screen may redraw meanwhile). */
    private View row(int listId, int position) {
        RecyclerView list = null;
        RecyclerView.ViewHolder row = null;
        for (int i = 0; i < 100 && row == null; i++) {
            main.<RecyclerView>findViewById(listId).scrollToPosition(position);
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            list = main.findViewById(listId);
            row = list.isLayoutRequested() ? null : list.findViewHolderForAdapterPosition(position);
        }
        assertNotNull("row " + position + " not shown by " + Reach.name(list) + " (" + list.getWidth() + "x" + list.getHeight() + ")", row);
        return row.itemView;
    }

    /** The dashboard's action tile that shows the label. */
    private View tile(String label) {
        RecyclerView actions = main.findViewById(R.id.actions);
        for (int i = 0; i < count(actions); i++) {
            View tile = row(R.id.actions, i);
            if (ServiceStart.texts(tile).contains(label)) {
                return tile;
            }
        }
        throw new AssertionError("no tile " + label);
    }
}
