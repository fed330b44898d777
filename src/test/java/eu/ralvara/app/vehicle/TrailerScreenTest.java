/*
 * Robolectric tests of the trailer screen and its tabs. Most tests give a FakeProxy a lambda that
 * returns one model object for one RequestData type and show a fragment through Screens. They then
 * check texts, child counts, dialogs and the requests the proxy recorded. trailer() builds the
 * Trailer these screens take, content() reads the fragment in a TrailerFragment's tab_content, and
 * TemperaturesTest uses both. answerTrailer sets the JSON answers that
 * trailerTabsShowTheBackendsLatestData reads through a started service, polling with
 * ServiceStart.await.
 */
package eu.ralvara.app.vehicle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.cargofleet.standin.TccRestStandIn;
import com.torlerel.android.util.DateTimeUtils;

import eu.ralvara.app.R;
import eu.ralvara.app.activity.ServiceStart;
import eu.ralvara.app.activity.FakeProxy;
import eu.ralvara.app.activity.MainActivity;
import eu.ralvara.app.fragment.BrakePadWearFragment;
import eu.ralvara.app.fragment.CoolingFuelFragment;
import eu.ralvara.app.fragment.DoorLockFragment;
import eu.ralvara.app.fragment.EBSFragment;
import eu.ralvara.app.fragment.ElevatingRoofFragment;
import eu.ralvara.app.fragment.TPMSFragment;
import eu.ralvara.app.fragment.TrailerFragment;
import eu.ralvara.app.fragment.VehicleDataFragment;
import eu.ralvara.common.model.BrakePadWear;
import eu.ralvara.common.model.Brakes;
import eu.ralvara.common.model.CoolingFuel;
import eu.ralvara.common.model.DoorLock;
import eu.ralvara.common.model.Ebs;
import eu.ralvara.common.model.ElevatingRoof;
import eu.ralvara.common.model.RequestData;
import eu.ralvara.common.model.Response;
import eu.ralvara.common.model.TPMS;
import eu.ralvara.common.model.Tire;
import eu.ralvara.common.model.Trailer;
import eu.ralvara.common.model.VehicleData;
import eu.ralvara.common.model.VehicleDataAsset;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class TrailerScreenTest {

    @After
    public void closeScreens() {
        Screens.close();
    }

    /**
     * Every trailer gets id tr1 and name Reefer 7; the tab list keeps the argument order, and
     * TrailerFragment builds one tab per entry, so trailer(1, 4) gives two tabs.
     */
    static Trailer trailer(Integer... tabs) {
        Trailer trailer = new Trailer();
        trailer.setUniqueId("tr1");
        trailer.setName("Reefer 7");
        trailer.setTabs(new ArrayList<>(Arrays.asList(tabs)));
        return trailer;
    }

    /**
     * The trailer screen asks for the trailer, builds a tab per entry of its tabs and shows the
     * first tab's screen; a click on another tab shows that one.
     */
    @Test
    public void tabsShowTheTrailersScreens() {
        Ebs ebs = new Ebs();
        ebs.setTimestamp(new Date());
        ebs.setUpdateInterval(30);
        // TRAILER gets tabs 1 and 4 and EBS gets the ebs above; the assertions expect the first
        // tab to show EBSFragment and the second TPMSFragment.
        FakeProxy proxy = new FakeProxy(r -> r.getType() == RequestData.Type.TRAILER ? trailer(1, 4) : r.getType() == RequestData.Type.EBS ? ebs : null);
        MainActivity main = Screens.main(Screens.driver());
        TrailerFragment screen = Screens.show(main, TrailerFragment.newInstance("tr1", false));

        ViewGroup tabs = screen.getView().findViewById(R.id.tabs);
        assertEquals(2, tabs.getChildCount());
        assertEquals("EBSData", ((TextView) tabs.getChildAt(0).findViewById(R.id.title)).getText().toString());
        assertTrue(content(screen) instanceof EBSFragment);
        // The last recorded request shows which data the visible tab asked for: EBS at first,
        // TIRES_TPMS after the click.
        assertEquals(RequestData.Type.EBS, proxy.requests.get(proxy.requests.size() - 1).getType());

        tabs.getChildAt(1).performClick();
        Screens.idle();
        assertTrue(content(screen) instanceof TPMSFragment);
        assertEquals(RequestData.Type.TIRES_TPMS, proxy.requests.get(proxy.requests.size() - 1).getType());
    }

    /**
     * The tyre tab draws the trailer's tyres from the TPMS data; a tap on a tyre shows its
     * pressure and temperature.
     */
    @Test
    public void tyreTapShowsItsDetail() {
        TPMS tpms = new TPMS();
        tpms.setTimestamp(new Date());
        tpms.setUpdateInterval(30);
        tpms.setTires(new ArrayList<>(Arrays.asList(Tire.createTire(1, 1, 21.5, 8.25, 9.0, 0, 0, 1, 0, false),
                Tire.createTire(1, 2, 20.0, 9.0, 9.0, 0, 0, 1, 0, false))));
        // The proxy is built but not stored, because this test reads none of its recorded
        // requests.
        new FakeProxy(r -> r.getType() == RequestData.Type.TIRES_TPMS ? tpms : null);
        MainActivity main = Screens.main(Screens.driver());
        TPMSFragment screen = Screens.show(main, TPMSFragment.newInstance(trailer(4)));

        ViewGroup tyres = screen.getView().findViewById(R.id.tpms);
        // The tpms view holds one child per axle, and both tyres sit on axle 1, so the first child
        // has two.
        ViewGroup axle = (ViewGroup) tyres.getChildAt(0);
        assertEquals(2, axle.getChildCount());
        axle.getChildAt(0).performClick();
        Screens.idle();

        // The tyre detail is a DialogFragment in the screen's child fragment manager under the tag
        // tpms-detail.
        DialogFragment detail = (DialogFragment) screen.getChildFragmentManager().findFragmentByTag("tpms-detail");
        // The first tyre's 8.25 shows as 8.3 and its 21.5 as +22 °C, rounded to one and to no
        // decimals.
        assertEquals("8.3", ((TextView) detail.getDialog().findViewById(R.id.pressure)).getText().toString());
        assertEquals("+22 °C", ((TextView) detail.getDialog().findViewById(R.id.temperature)).getText().toString());
    }

    /**
     * The brake pad tab draws a wheel end per pad; a tap on one opens its detail.
     */
    @Test
    public void brakePadTapShowsItsDetail() {
        Date now = new Date();
        Brakes brakes = new Brakes();
        brakes.setStatus(Brakes.BBV_APPSTATE_NOERROR, Brakes.BBV_APPSTATE_NOERROR);
        brakes.setInitalOperation(false, false);
        brakes.setTimestamp(now);
        brakes.setHubTimestamps(now, now);
        brakes.setHubsAvailable(true, true);
        brakes.setCountAxes(2);
        brakes.setUpdateInterval(30);
        brakes.setSignalState(0);
        brakes.setBrakes(new ArrayList<>(Arrays.asList(
                BrakePadWear.createBrakePad(1, 1, 35, BrakePadWear.SensorState.noError, BrakePadWear.MobilityState.ok, BrakePadWear.ClearanceState.ok, 0, false, now),
                BrakePadWear.createBrakePad(1, 2, 5, BrakePadWear.SensorState.wornOut, BrakePadWear.MobilityState.ok, BrakePadWear.ClearanceState.ok, 0, false, now))));
        new FakeProxy(r -> r.getType() == RequestData.Type.BBV_BRAKE_PAD_WEAR ? brakes : null);
        MainActivity main = Screens.main(Screens.driver());
        BrakePadWearFragment screen = Screens.show(main, BrakePadWearFragment.newInstance(trailer(5)));

        ViewGroup axle = (ViewGroup) ((ViewGroup) screen.getView().findViewById(R.id.brakes)).getChildAt(0);
        // This detail opens in the activity's fragment manager under the tag dialog, not in the
        // screen's child manager as the tyre detail does.
        axle.getChildAt(2).performClick();
        Screens.idle();

        DialogFragment detail = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("dialog");
        assertEquals(main.getString(com.solmetor.lib_string_res.R.string.title_alarm),
                ((TextView) detail.getDialog().findViewById(R.id.title)).getText().toString());
    }

    /**
     * The EBS tab shows the trailer's EBS values as the service sends them.
     */
    @Test
    public void ebsTabShowsTheValues() {
        Ebs ebs = new Ebs();
        ebs.setTimestamp(new Date());
        ebs.setUpdateInterval(30);
        ebs.setChassisNumber("WSM123");
        ebs.setControlLampRed(true);
        new FakeProxy(r -> r.getType() == RequestData.Type.EBS ? ebs : null);
        MainActivity main = Screens.main(Screens.driver());
        EBSFragment screen = Screens.show(main, EBSFragment.newInstance(trailer(1)));

        assertEquals("WSM123", ((TextView) screen.getView().findViewById(R.id.chassis_number)).getText().toString());
        // setControlLampRed(true) is shown as the library's on string.
        assertEquals(main.getString(com.solmetor.lib_string_res.R.string.on),
                ((TextView) screen.getView().findViewById(R.id.control_lamp_red)).getText().toString());
    }

    /**
     * The vehicle data tab shows each asset of the vehicle data.
     */
    @Test
    public void vehicleDataTabShowsTheAssets() {
        VehicleDataAsset asset = new VehicleDataAsset();
        asset.setAssetName("Truck 1");
        asset.setTimestamp(new Date());
        asset.setVin("WDB9634031L123456");
        VehicleData data = VehicleData.createInstance();
        // The vehicle data holds an array of one asset; its VIN must reach the vin view.
        data.setAssets(new VehicleDataAsset[]{asset});
        data.setUpdateInterval(30);
        data.setSignalState(0);
        new FakeProxy(r -> r.getType() == RequestData.Type.VEHICLE_DATA ? data : null);
        MainActivity main = Screens.main(Screens.driver());
        VehicleDataFragment screen = Screens.show(main, VehicleDataFragment.newInstance(trailer(43)));

        assertEquals("WDB9634031L123456", ((TextView) screen.getView().findViewById(R.id.vin)).getText().toString());
    }

    /**
     * The fuel, door lock and elevating roof tabs wait for their data and show it once the
     * service has sent it.
     */
    @Test
    public void fuelDoorLockAndRoofTabsShowTheirData() {
        FakeProxy proxy = new FakeProxy(r -> r.getType() == RequestData.Type.TRAILER ? trailer(3, 6, 7) : null);
        MainActivity main = Screens.main(Screens.driver());
        TrailerFragment screen = Screens.show(main, TrailerFragment.newInstance("tr1", false));
        ViewGroup tabs = screen.getView().findViewById(R.id.tabs);
        // Each row holds the tab index, the fragment class that tab must show, and the empty model
        // object pushed to it, for trailer tabs 3, 6 and 7 in that order.
        Object[][] pages = {{0, CoolingFuelFragment.class, new CoolingFuel()}, {1, DoorLockFragment.class, new DoorLock()},
                {2, ElevatingRoofFragment.class, new ElevatingRoof()}};
        for (Object[] page : pages) {
            tabs.getChildAt((Integer) page[0]).performClick();
            Screens.idle();
            Fragment tab = content(screen);
            assertEquals(page[1], tab.getClass());
            // Before the push the content view is GONE; once proxy.push delivers a successful
            // Response it is VISIBLE, even for an empty model object.
            assertEquals(View.GONE, tab.getView().findViewById(R.id.content).getVisibility());
            // The cast to Serializable is needed because the row is an Object array.
            proxy.push(new Response(true, (Serializable) page[2]));
            Screens.idle();
            assertEquals(View.VISIBLE, tab.getView().findViewById(R.id.content).getVisibility());
        }
    }

    /**
     * The TCC REST stand-in answers the latest data of trailer TR-100: temperatures, EBS and TPMS,
     * each for its own whitelist.
     */
    public static void answerTrailer(TccRestStandIn tcc) {
        // All values share one timestamp for now, and every answer uses the same asset prefix, so
        // the three blocks describe one trailer, id 4711.
        String t = "t:'" + DateTimeUtils.formatMachineReadableDateTime(new Date()) + "'";
        String asset = "ASSET:{NAME:{v:'TR-100'},ID:{v:'4711'}},";
        // Each whitelist path gets only its own block: two temperatures, the chassis number with
        // the axle load, or a TPMS warning value with pressures keyed 1L and 1R. The plain
        // latestData path gets an empty list.
        tcc.answer("assets/latestData/", 200, "{list:[]}")
                .answer("assets/latestData/?whitelist=TEMPERATURES", 200, "{list:[{" + asset
                        + "TEMPERATURES:{BD_TEMP1:{v:-18.5," + t + "},BD_TEMP2:{v:4.2," + t + "}}}]}")
                .answer("assets/latestData/?whitelist=EBS_BD_EBS_CHASSIS_NUMBER", 200, "{list:[{" + asset
                        + "EBS:{BD_EBS_CHASSIS_NUMBER:{v:'WSM123'," + t + "},BD_EBS_AXLE_LOAD_SUM:{v:7000," + t + "}}}]}")
                .answer("assets/latestData/?whitelist=TPMS", 200, "{list:[{" + asset
                        + "TPMS:{BD_TPMS_WARNING_GLOBAL:{v:0," + t + "},BD_TPMS_PRESSURES:{v:{'1L':8.25,'1R':9.0}," + t + "}}}]}");
    }

    /**
     * By use: the TCC REST stand-in answers the latest data of trailer TR-100 ({@link #answerTrailer});
     * the driver opens the trailer from the dashboard and its tabs show the values.
     */
    @Test
    public void trailerTabsShowTheBackendsLatestData() throws Exception {
        try (ServiceStart start = new ServiceStart()) {
            answerTrailer(start.tcc);
            // p_show_trailers_action_button is set to 1 before the activity starts, so the
            // dashboard has the action that the click below finds by its label.
            MainActivity main = start.config("p_show_trailers_action_button", 1).main();
            // the dashboard's vehicle data tile opens the trailer with its tabs (temperatures, EBS, TPMS)
            ServiceStart.click(main.findViewById(R.id.actions), main.getString(com.solmetor.lib_string_res.R.string.label_vehicledata));
            TrailerFragment screen = (TrailerFragment) main.getSupportFragmentManager().findFragmentById(R.id.container);
            ViewGroup tabs = screen.getView().findViewById(R.id.tabs);

            // the tab opens once the service has answered the trailer
            assertTrue(ServiceStart.await(() -> content(screen) != null
                    && ServiceStart.texts(content(screen).getView()).contains("-18.5 °C\n"), 60000));
            // Checked only after the await, when the tab's texts are already filled.
            assertTrue(ServiceStart.texts(content(screen).getView()).contains("+4.2 °C\n"));

            tabs.getChildAt(1).performClick();
            ServiceStart.idle();
            // content is read again on every poll, because clicking a tab replaces the fragment in
            // tab_content.
            assertTrue(ServiceStart.await(() -> content(screen) != null && "WSM123".equals(((TextView) content(screen).getView().findViewById(R.id.chassis_number)).getText().toString()), 30000));

            tabs.getChildAt(2).performClick();
            ServiceStart.idle();
            TPMSFragment tpms = (TPMSFragment) content(screen);
            // The wait lasts until at least one axle row exists; then the first tyre of the first
            // row is clicked, and its pressure must show as 8.3.
            assertTrue(ServiceStart.await(() -> ((ViewGroup) tpms.getView().findViewById(R.id.tpms)).getChildCount() > 0, 30000));
            ((ViewGroup) ((ViewGroup) tpms.getView().findViewById(R.id.tpms)).getChildAt(0)).getChildAt(0).performClick();
            ServiceStart.idle();
            DialogFragment detail = (DialogFragment) tpms.getChildFragmentManager().findFragmentByTag("tpms-detail");
            assertEquals("8.3", ((TextView) detail.getDialog().findViewById(R.id.pressure)).getText().toString());
        }
    }

    /**
     * Returns null while tab_content holds no fragment, which is why the awaits test for null
     * first.
     */
    public static Fragment content(TrailerFragment screen) {
        return screen.getChildFragmentManager().findFragmentById(R.id.tab_content);
    }
}
