package eu.ralvara.app.vehicle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.cargofleet.standin.TccRestStandIn;
import com.google.android.material.navigation.NavigationView;
import com.torlerel.android.util.DateTimeUtils;

import eu.ralvara.app.R;
import eu.ralvara.app.activity.ServiceStart;
import eu.ralvara.app.activity.FakeProxy;
import eu.ralvara.app.activity.MainActivity;
import eu.ralvara.app.fragment.DrivingTimeFragment;
import eu.ralvara.app.fragment.DrivingTimesDetailsFragment;
import eu.ralvara.app.fragment.IGurtDetailDialogFragment;
import eu.ralvara.app.fragment.IGurtFragment;
import eu.ralvara.app.fragment.TailLiftFragment;
import eu.ralvara.app.widget.iGurtProgress;
import eu.ralvara.app.widget.iGurtView;
import eu.ralvara.common.model.DriverAction;
import eu.ralvara.common.model.DrivingTime;
import eu.ralvara.common.model.DrivingTimeSL;
import eu.ralvara.common.model.IGurt;
import eu.ralvara.common.model.IGurts;
import eu.ralvara.common.model.LiftData;
import eu.ralvara.common.model.RequestData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class DriverScreensTest {

    @After
    public void closeScreens() {
        Screens.close();
    }

    public static String hoursAndMinutes(Context c, int h, int m) {
        return h + " " + c.getString(R.string.rlz_label_unit_hour) + "   " + m + " " + c.getString(R.string.rlz_label_unit_minute);
    }

    /**
     * The iGurt screen counts the straps and their alarms and draws each strap's tension; a tap
     * opens its detail; switching the alarms off asks the service to do so.
     */
    @Test
    public void iGurtTensionsAndAlarmToggle() {
        BluetoothAdapter bt = ((BluetoothManager) org.robolectric.RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(bt).setEnabled(true);
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        IGurts iGurts = new IGurts();
        iGurts.setTimeoutInterval(60000);
        iGurts.setUpdateInterval(30);
        iGurts.setAlarmsEnabled(true);
        IGurt ok = new IGurt("GURT0001", "00:11:22:33:44:01", 950, 1000, 80, 90, new Date(), new Date(), false);
        IGurt loose = new IGurt("GURT0002", "00:11:22:33:44:02", 300, 1000, 80, 90, new Date(), new Date(), true);
        iGurts.setIGurts(new ArrayList<>(Arrays.asList(ok, loose)));
        FakeProxy proxy = new FakeProxy(r -> r.getType() == RequestData.Type.IGURTS ? iGurts : null);
        MainActivity main = Screens.main(Screens.driver());
        IGurtFragment screen = Screens.show(main, IGurtFragment.newInstance());
        View root = screen.getView();

        assertEquals("1", ((TextView) root.findViewById(R.id.label_number_igurts_ok)).getText().toString());
        assertEquals("1", ((TextView) root.findViewById(R.id.label_number_igurt_alarms)).getText().toString());
        RecyclerView alarms = root.findViewById(R.id.grid_layout_alarms);
        alarms.measure(0, 0);
        alarms.layout(0, 0, 1000, 1000);
        View strap = alarms.getChildAt(0);
        assertEquals(iGurtProgress.State.ALARM, ((iGurtView) strap.findViewById(R.id.iGurtView)).getState());

        strap.performClick();
        Screens.idle();
        IGurtDetailDialogFragment detail = (IGurtDetailDialogFragment) main.getSupportFragmentManager().findFragmentByTag("dialog");
        assertEquals("GURT0002", ((TextView) detail.getDialog().findViewById(R.id.tvId)).getText().toString());

        ((Switch) root.findViewById(R.id.toggleBtn)).setChecked(false);
        Screens.idle();
        DriverAction toggle = proxy.actions.get(proxy.actions.size() - 1);
        assertEquals(DriverAction.Type.TOGGLE_IGURT_ALARMS, toggle.getType());
        assertEquals("request_alarms_off", toggle.getValue1());
    }

    /**
     * The tail lift screen shows whether the lift is locked and unlocks or locks it on a tap.
     */
    @Test
    public void tailLiftIsUnlocked() {
        LiftData locked = new LiftData(new Date(), "Dhollandia", "1", "0", "DH-LM", null, 120L, 3400L, "1.0", "2.3", "SN42", new Date());
        FakeProxy proxy = new FakeProxy(r -> r.getType() == RequestData.Type.LIFT_DATA ? locked : null);
        MainActivity main = Screens.main(Screens.driver());
        TailLiftFragment screen = Screens.show(main, TailLiftFragment.newInstance());
        View root = screen.getView();

        assertEquals(main.getString(com.solmetor.lib_string_res.R.string.tail_lift_unlock),
                ((TextView) root.findViewById(R.id.lock_tail_lift_label)).getText().toString());
        root.findViewById(R.id.lock_tail_lift_wrapper).performClick();
        Screens.idle();

        DriverAction unlock = proxy.actions.get(proxy.actions.size() - 1);
        assertEquals(DriverAction.Type.LIFT_DATA_LOCK_UNLOCK, unlock.getType());
        assertEquals("unlock", unlock.getValue1());
    }

    /**
     * The driving time screen shows the remaining times the service reports.
     */
    @Test
    public void drivingTimesAreShown() {
        MainActivity main = showDrivingTimes(times -> times.setAdTcoBlockDrvLeft(5400L));

        assertEquals(View.VISIBLE, main.findViewById(R.id.content).getVisibility());
        assertEquals(hoursAndMinutes(main, 1, 30), ((TextView) main.findViewById(R.id.value_driving_1)).getText().toString());
    }

    /**
     * Two hours of work today (the service reports seconds) is shown in the normal colour.
     */
    @Test
    public void normalWorkingTimeIsNoAlarm() {
        MainActivity main = showDrivingTimes(times -> times.setAdTcoDayWork(7200L));

        TextView work = main.findViewById(R.id.value_working_1);
        assertEquals(hoursAndMinutes(main, 2, 0), work.getText().toString());
        assertEquals(main.getResources().getColor(R.color.text_default), work.getCurrentTextColor());
    }

    /** The driving time screen with the driving times the service reports, filled in by {@code fill}. */
    private static MainActivity showDrivingTimes(Consumer<DrivingTimeSL> fill) {
        DrivingTimeSL times = new DrivingTimeSL();
        times.setDataReceivedState(DrivingTimeSL.DataReceivedState.OK);
        times.setUpdateInterval(60);
        fill.accept(times);
        new FakeProxy(r -> r.getType() == RequestData.Type.DRIVINGTIMES ? times : null);
        MainActivity main = Screens.main(Screens.driver());
        Screens.show(main, DrivingTimeFragment.newInstance());
        return main;
    }

    /**
     * By use: with driving times on, the service asks the TCC REST stand-in for the driver state
     * (DRIVERSTATE whitelist) of this phone's truck; the driving time screen shows the answer's
     * block driving, day work and week driving times left, the dashboard the day's work left.
     */
    @Test
    public void drivingTimesComeFromTheBackend() throws Exception {
        try (ServiceStart start = new ServiceStart()) {
            // the truck's state as of now; this phone is coupled to it as its fixed mobile
            MainActivity main = drivingTimeScreen(start, "ASSET:{NAME:'TRUCK-1'},DRIVERSTATE:{BD_DRV_ID:'DRV-1',"
                    + "AD_TCO_BLOCK_DRV_LEFT:'PT1H30M',AD_TCO_DAY_WORK_DRV_LEFT:'PT2H15M',AD_TCO_WEEK_DRV_LEFT:'PT20H5M'}", "D-1");

            TextView block = main.findViewById(R.id.value_driving_1);
            assertTrue(ServiceStart.await(() -> hoursAndMinutes(main, 1, 30).equals(block.getText().toString()), 60000));
            assertEquals(hoursAndMinutes(main, 2, 15), ((TextView) main.findViewById(R.id.value_driving_2a)).getText().toString());
            main.findViewById(R.id.label_week).performClick();
            ServiceStart.idle();
            assertEquals(hoursAndMinutes(main, 20, 5), block.getText().toString());
            main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_dashboard));
            // the dashboard's tile of the day's work driving time left
            String dayWorkLeft = "2:15 " + main.getString(R.string.rlz_label_unit_hour);
            assertTrue(ServiceStart.await(() -> ServiceStart.texts(main.findViewById(R.id.container)).contains(dayWorkLeft), 20000));
        }
    }

    /**
     * By use: the backend's driver state is of a truck another phone is coupled to, with another
     * driver, so it does not count for this phone: the driving time screen says so in words.
     */
    @Test
    public void drivingTimesOfAnotherPhonesTruckShowTheErrorInWords() throws Exception {
        try (ServiceStart start = new ServiceStart()) {
            MainActivity main = drivingTimeScreen(start, "ASSET:{NAME:'TRUCK-2'},DRIVERSTATE:{BD_DRV_ID:'DRV-2',AD_TCO_BLOCK_DRV_LEFT:'PT1H30M'}", "D-2");

            // the backend was asked for the driver state and answered
            assertTrue(ServiceStart.await(() -> start.tcc.requests().stream().anyMatch(r -> String.valueOf(r.query).contains("DRIVERSTATE")), 60000));
            TextView error = main.findViewById(R.id.driving_time_general_error);
            assertTrue(ServiceStart.await(() -> error.isShown() && !main.findViewById(R.id.content).isShown(), 20000));
            assertEquals(main.getString(com.solmetor.lib_string_res.R.string.no_data_available), error.getText().toString());
        }
    }

    /**
     * The main screen with driving times on, showing the driving time screen; the TCC stand-in
     * answers as {@link #answerDriverState} does.
     */
    private static MainActivity drivingTimeScreen(ServiceStart start, String truck, String coupled) throws Exception {
        MainActivity main = start.config("p_enable_drv_times", 1).main();
        answerDriverState(start.tcc, truck, coupled);
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_driving_times));
        ServiceStart.idle();
        return main;
    }

    /**
     * The TCC stand-in answers this phone's device D-1 and a truck (its asset and driver state
     * entries) whose fixed mobile, as of now, is the device coupled.
     */
    public static void answerDriverState(TccRestStandIn tcc, String truck, String coupled) {
        tcc.answer("assets/latestData/", 200, "{list:[]}").answer("assets/latestData/?whitelist=DRIVERSTATE", 200,
                "{list:[{ASSET:{TYPE:'DEVICE',ID:'D-1'}},{" + truck + ","
                        + "EVENT:{BD_TIME:'" + DateTimeUtils.formatMachineReadableDateTime(new Date()) + "',AD_COUPLED_ASSET_TYPES:['DEVICE'],"
                        + "AD_COUPLING_TYPES:['CHILD_FIXED_MOBILE'],AD_COUPLED_ASSETS:['" + coupled + "']}}]}");
    }

    /**
     * The driving time details switch from the day's to the week's values.
     */
    @Test
    public void drivingTimeDetailsShowTheWeek() {
        MainActivity main = showDrivingTimeDetails(times -> times.setDrivingTimeWeekLeft(2000));
        TextView value = main.findViewById(R.id.value_driving_1);
        assertEquals(hoursAndMinutes(main, 3, 20), value.getText().toString());

        main.findViewById(R.id.label_week).performClick();
        assertEquals(hoursAndMinutes(main, 33, 20), value.getText().toString());
    }

    /**
     * The driving time details name the rule that leaves the least driving time; block work
     * counts with its driving time left, not its work time left.
     */
    @Test
    public void drivingTimeDetailsNameTheLimitingRule() {
        MainActivity main = showDrivingTimeDetails(times -> {
            times.setBlockWorkTimeLeft(100);
            times.setBlockWorkDriveLeft(250);
        });
        TextView constraint = main.findViewById(R.id.constraint_driving_time);
        assertEquals(main.getString(com.solmetor.lib_string_res.R.string.rlu_driving_constraint_block), constraint.getText().toString());
    }

    /**
     * The main screen showing the driving time details, with {@link FakeProxy} answering driving
     * times of 200 minutes block driving time left, filled further by {@code fill}.
     */
    private static MainActivity showDrivingTimeDetails(Consumer<DrivingTime> fill) {
        DrivingTime times = new DrivingTime();
        times.setDataFailure(false);
        times.setBlockDrivingTimeLeft(200);
        times.setUpdateInterval(60);
        fill.accept(times);
        new FakeProxy(r -> r.getType() == RequestData.Type.DRIVINGTIMES ? times : null);
        MainActivity main = Screens.main(Screens.driver());
        Screens.show(main, DrivingTimesDetailsFragment.newInstance());
        return main;
    }

    /**
     * With no driving time extension left, the driving time details offer none.
     */
    @Test
    public void drivingTimeDetailsOfferNoExtensionWhenNoneIsLeft() {
        MainActivity main = showDrivingTimeDetails(times -> times.setAddDrivingTimeLeft(0));
        TextView hint = main.findViewById(R.id.hint_driving_time);
        assertEquals(main.getString(com.solmetor.lib_string_res.R.string.rlz_label_zero_driving_time_extensions_possible), hint.getText().toString());
    }
}
