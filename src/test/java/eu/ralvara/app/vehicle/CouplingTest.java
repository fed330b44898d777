/*
 * Robolectric tests that open the trailer, vehicle and coupling dialogs on the main screen and
 * check the driver actions recorded by a FakeProxy. The driver has two trailers and one vehicle.
 * Each test creates the FakeProxy first, answering every request with null, and then builds the
 * main screen through Screens. After each click, Screens.idle runs the main looper so that dialogs
 * and fragment transactions take effect before anything is asserted. The After method tears the
 * screen down between tests.
 */
package eu.ralvara.app.vehicle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import de.greenrobot.event.EventBus;
import eu.ralvara.app.R;
import eu.ralvara.app.activity.FakeProxy;
import eu.ralvara.app.activity.MainActivity;
import eu.ralvara.app.event.BarcodeScannedEvent;
import eu.ralvara.app.fragment.ConfirmDecoupleTrailerDialogFragment;
import eu.ralvara.app.fragment.SelectTrailerDialogFragment;
import eu.ralvara.app.fragment.SelectVehicleDialogFragment;
import eu.ralvara.app.fragment.TrailerFragment;
import eu.ralvara.app.fragment.VehicleCouplingFragment;
import eu.ralvara.common.model.ConfigItem;
import eu.ralvara.common.model.Driver;
import eu.ralvara.common.model.DriverAction;
import eu.ralvara.common.model.ListItem;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CouplingTest {

    /**
     * Destroys the activity after every test so it does not stay on the process-wide event bus and
     * receive the next test's events.
     */
    @After
    public void closeScreens() {
        Screens.close();
    }

    /**
     * Wrapped in ArrayList because Arrays.asList is fixed-size. List order matters to the tests:
     * position 0 is tr1 and position 1 is tr2.
     */
    static Driver driverWithAssets() {
        Driver driver = Screens.driver();
        driver.setTrailers(new ArrayList<>(Arrays.asList(ListItem.createDummy("tr1", "Reefer 7", null), ListItem.createDummy("tr2", "Box 2", null))));
        driver.setVehicles(new ArrayList<>(Arrays.asList(ListItem.createDummy("v1", "Truck 1", null))));
        driver.setConfig(new ArrayList<>(Arrays.asList(ConfigItem.createDummy(63, true))));
        return driver;
    }

    /**
     * The most recent action. If nothing was recorded, the index is -1 and get throws, so the test
     * fails.
     */
    static DriverAction last(FakeProxy proxy) {
        return proxy.actions.get(proxy.actions.size() - 1);
    }

    /**
     * Choosing one of the driver's trailers selects it at the service and opens its screen.
     */
    @Test
    public void selectedTrailerIsReportedAndOpened() {
        FakeProxy proxy = new FakeProxy(r -> null);
        MainActivity main = Screens.main(driverWithAssets());
        SelectTrailerDialogFragment.newInstance(true, true).show(main.getSupportFragmentManager(), "dialog-select-trailer");
        Screens.idle();

        ListView list = ShadowDialog.getLatestDialog().findViewById(android.R.id.list);
        // Position 1 is the second trailer, tr2 ("Box 2"), which the assertions below expect.
        list.performItemClick(list.getChildAt(1), 1, 1);
        Screens.idle();

        // Index 0, not last: the selection must be the first action sent for the click.
        DriverAction selected = proxy.actions.get(0);
        assertEquals(DriverAction.Type.SELECTED_DRIVER_ITEM_CHANGED, selected.getType());
        assertEquals("trailer", selected.getValue1());
        assertEquals("tr2", selected.getValue2());
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof TrailerFragment);
    }

    /**
     * A trailer name entered by hand goes to the service as a new manual trailer.
     */
    @Test
    public void enteredTrailerGoesToTheService() {
        FakeProxy proxy = new FakeProxy(r -> null);
        MainActivity main = Screens.main(driverWithAssets());
        SelectTrailerDialogFragment.newInstance(false, true).show(main.getSupportFragmentManager(), "dialog-select-trailer");
        Screens.idle();
        // Opens a separate input dialog, which is then looked up by its tag rather than as the
        // latest dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.inputTrailerName).performClick();
        Screens.idle();

        DialogFragment add = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("dialog-add-trailer");
        AlertDialog dialog = (AlertDialog) add.getDialog();
        ((EditText) dialog.findViewById(R.id.input)).setText("KA-XY 123");
        // The positive button submits the typed name. The expected value is the text exactly as
        // entered.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.idle();

        assertEquals(DriverAction.Type.NEW_MANUAL_VEHICLE_OR_TRAILER, last(proxy).getType());
        assertEquals("trailer", last(proxy).getValue1());
        assertEquals("KA-XY 123", last(proxy).getValue2());
    }

    /**
     * A scanned trailer code ("trailer:" and the id) couples that trailer.
     */
    @Test
    public void scannedTrailerGoesToTheService() {
        FakeProxy proxy = new FakeProxy(r -> null);
        MainActivity main = Screens.main(driverWithAssets());
        SelectTrailerDialogFragment.newInstance(false, true).show(main.getSupportFragmentManager(), "dialog-select-trailer");
        Screens.idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.scanTrailerName).performClick();
        Screens.idle();

        // Posted on the default EventBus as a scanner result would be. Only the id after
        // "trailer:" reaches the service, as the T9 assertion checks.
        EventBus.getDefault().post(new BarcodeScannedEvent("trailer:T9"));
        Screens.idle();

        assertEquals(DriverAction.Type.NEW_MANUAL_VEHICLE_OR_TRAILER, last(proxy).getType());
        assertEquals("T9", last(proxy).getValue2());
    }

    /**
     * Choosing a vehicle selects it for the logged-in driver.
     */
    @Test
    public void selectedVehicleIsReported() {
        FakeProxy proxy = new FakeProxy(r -> null);
        MainActivity main = Screens.main(driverWithAssets());
        SelectVehicleDialogFragment.newInstance(false).show(main.getSupportFragmentManager(), "dialog-select-vehicle");
        Screens.idle();

        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // No child view is passed, only position 0, which is v1, the driver's only vehicle.
        list.performItemClick(null, 0, 0);
        Screens.idle();

        // anyMatch instead of last, so other actions recorded for the same click do not break the
        // check.
        assertTrue(proxy.actions.stream().anyMatch(a -> a.getType() == DriverAction.Type.NEW_VEHICLE_SELECTED && "v1".equals(a.getId())));
    }

    /**
     * The coupling screen couples the trailer the driver chooses; decoupling is confirmed first.
     */
    @Test
    public void trailerIsCoupledAndDecoupled() {
        FakeProxy proxy = new FakeProxy(r -> null);
        MainActivity main = Screens.main(driverWithAssets());
        VehicleCouplingFragment.show(main.getSupportFragmentManager());
        Screens.idle();
        // Opens the trailer list. Item 0 below is tr1, which the coupling request must carry in
        // value2.
        main.findViewById(R.id.start_coupling).performClick();
        Screens.idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        Screens.idle();

        // The request's id is NONE_COUPLE and its value2 is the chosen trailer.
        assertEquals(DriverAction.Type.COUPLING_REQ, last(proxy).getType());
        assertEquals("NONE_COUPLE", last(proxy).getId());
        assertEquals("tr1", last(proxy).getValue2());

        // The confirm dialog is shown directly, not through the coupling screen. Only the positive
        // button should lead to TRAILER_DECOUPLED.
        ConfirmDecoupleTrailerDialogFragment.newInstance().show(main.getSupportFragmentManager(), "confirm-decouple-trailer");
        Screens.idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.idle();

        assertTrue(proxy.actions.stream().anyMatch(a -> a.getType() == DriverAction.Type.TRAILER_DECOUPLED));
    }
}
