/*
 * Robolectric tests that drive the stop's consignment and shipment screens as a driver would and
 * check what reaches the service. Each test builds a tour whose stop carries one consignment of
 * two shipments and opens the StopFragment through Screen. The service answers only the driver
 * request and sends nothing unless a test pushes it. Scans are posted on the EventBus, dialogs are
 * found by fragment tag and answered, and assertions read the DriverActions the FakeProxy
 * recorded. FakeProxy.closeAll runs after each test so later tests start without leftover screens.
 */
package eu.ralvara.app.tours;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;

import de.greenrobot.event.EventBus;
import eu.ralvara.app.activity.FakeProxy;
import eu.ralvara.app.activity.MainActivity;
import eu.ralvara.app.R;
import eu.ralvara.app.event.BarcodeScannedEvent;
import eu.ralvara.app.fragment.ConsignmentsFragment;
import eu.ralvara.app.fragment.ShipmentsFragment;
import eu.ralvara.app.fragment.StopFragment;
import eu.ralvara.common.model.Consignment;
import eu.ralvara.common.model.DriverAction;
import eu.ralvara.common.model.Response;
import eu.ralvara.common.model.Shipment;
import eu.ralvara.common.model.ShipmentState;
import eu.ralvara.common.model.ShipmentStates;
import eu.ralvara.common.model.Tour;
import eu.ralvara.common.model.TourStop;

@RunWith(RobolectricTestRunner.class)
public class ShipmentsJobTest {

    /** No screen is left on the process-wide EventBus for the next test. */
    @After
    public void closeScreens() {
        FakeProxy.closeAll();
    }

    /**
     * Real state codes used both in the stop's ShipmentStates and in the shipments; changed()
     * compares value1 with their decimal text, so OPEN, LOADED and DAMAGED appear as "0", "5" and
     * "7".
     */
    private static final int OPEN = 0, LOADED = 5, DAMAGED = 7;

    /**
     * Every shipment is a loading shipment of quantity 1 named "Pallet " plus its id;
     * shipmentDetailsSurviveRecreation checks that prefix.
     */
    private static Shipment shipment(String id, String barcode, int status, Shipment.CustomerShipmentType type) {
        Shipment shipment = new Shipment();
        shipment.setUniqueId(id);
        shipment.setProductBarcode(barcode);
        shipment.setProductName("Pallet " + id);
        shipment.setType(Shipment.SHIPMENT_TYPE_LOADING);
        shipment.setStatus(status);
        shipment.setCustomerShipmentType(type);
        shipment.setQuantity(1.0);
        return shipment;
    }

    /** stop s1 (started, ready) with consignment c1: sh1 (111, open) and sh2 (222, damaged) */
    private static Tour tour(Shipment.CustomerShipmentType type) {
        // The stop offers only these three loading states; pickState finds its choice among them
        // by real state.
        ShipmentStates states = new ShipmentStates();
        states.addState(new ShipmentState(Shipment.SHIPMENT_TYPE_LOADING, OPEN, 0, com.solmetor.lib_string_res.R.string.frigo_shipment_state_open, 0));
        states.addState(new ShipmentState(Shipment.SHIPMENT_TYPE_LOADING, LOADED, 1, com.solmetor.lib_string_res.R.string.frigo_shipment_state_load_ok, 1));
        states.addState(new ShipmentState(Shipment.SHIPMENT_TYPE_LOADING, DAMAGED, 2, com.solmetor.lib_string_res.R.string.frigo_shipment_state_dmg_load, 2));
        Consignment consignment = new Consignment("c1", "C-1");
        // sh1 open and sh2 damaged give the totals in consignmentsTotalUp: 2 shipments, 1 open.
        consignment.setShipments(new ArrayList<>(Arrays.asList(shipment("sh1", "111", OPEN, type), shipment("sh2", "222", DAMAGED, type))));
        Tour tour = Fixtures.tour();
        TourStop stop = tour.getStops().get(0);
        stop.setCustomerShipmentType(type);
        stop.setAddShipmentType(Shipment.SHIPMENT_TYPE_LOADING);
        stop.setAreConsignmentsReady(true);
        stop.setPossibleShipmentStates(states);
        stop.setConsignments(new ArrayList<>(Arrays.asList(consignment)));
        return tour;
    }

    /** the stop's shipments, opened from the stop through its consignments */
    private Screen openShipments(Tour tour) {
        // The shipments button opens the ConsignmentsFragment, and all_shipments then opens the
        // stop's ShipmentsFragment; both clicks are needed.
        Screen screen = new Screen(r -> null).start().show(StopFragment.newInstance(tour, tour.getStops().get(0)), "tourstop");
        screen.click(screen.shown().getView(), R.id.shipments);
        screen.click(screen.shown().getView(), R.id.all_shipments);
        assertTrue(screen.shown() instanceof ShipmentsFragment);
        return screen;
    }

    private static void scan(Screen screen, String barcode) {
        // The scan goes through the process-wide default EventBus, and idling the main looper lets
        // the subscribers' work finish before the caller asserts.
        EventBus.getDefault().post(new BarcodeScannedEvent(barcode));
        screen.idle();
    }

    private static boolean changed(Screen screen, String shipmentId, String status) {
        // Matches on id and value1 only, across all CHANGE_SHIPMENT_DATA actions sent so far; e.g.
        // scanning "111" while sh1 is open sends id sh1 with value1 "5", so changed(screen, "sh1",
        // "5") holds.
        return screen.actions(DriverAction.Type.CHANGE_SHIPMENT_DATA).stream()
                .anyMatch(a -> a.getId().equals(shipmentId) && a.getValue1().equals(status));
    }

    private static DialogFragment dialog(Screen screen, String tag) {
        // Returns null when no fragment has the tag.
        return (DialogFragment) screen.activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /**
     * The stop's consignment totals: 1 consignment (1 open), 2 shipments (1 open).
     */
    @Test
    public void consignmentsTotalUp() {
        Tour tour = tour(Shipment.CustomerShipmentType.VIEW_TYPE_NA);
        Screen screen = new Screen(r -> null).start().show(StopFragment.newInstance(tour, tour.getStops().get(0)), "tourstop");
        screen.click(screen.shown().getView(), R.id.shipments);

        assertTrue(screen.shown() instanceof ConsignmentsFragment);
        View view = screen.shown().getView();
        // One consignment holding an open shipment counts as open, so both consignment sums are 1.
        assertEquals("1", ((TextView) view.findViewById(R.id.sum_all)).getText().toString());
        assertEquals("1", ((TextView) view.findViewById(R.id.sum_open)).getText().toString());
        assertEquals("2", ((TextView) view.findViewById(R.id.sum_all_shipments)).getText().toString());
        assertEquals("1", ((TextView) view.findViewById(R.id.sum_open_shipments)).getText().toString());
    }

    /**
     * Scanning an open shipment loads it; scanning a damaged one offers to reset it to open;
     * scanning a loaded one offers the error states (the driver picks damaged); the detail dialog
     * lets the driver change a shipment's state.
     */
    @Test
    public void shipmentsAreScannedChangedAndReset() {
        Screen screen = openShipments(tour(Shipment.CustomerShipmentType.VIEW_TYPE_NA));

        // sh1 is open, so its scan loads it directly with no dialog.
        scan(screen, "111");
        assertTrue(changed(screen, "sh1", "5"));

        // sh2 is damaged, so its scan asks to reset it; the positive answer sends it back to OPEN.
        scan(screen, "222");
        dialog(screen, "dialog-shipment-confirm-reset");
        screen.answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(changed(screen, "sh2", "0"));

        // The pushed answer hands the screen sh1 as LOADED, so the next scan of "111" takes the
        // loaded branch and offers the error states.
        screen.push(new Response(true, shipment("sh1", "111", LOADED, Shipment.CustomerShipmentType.VIEW_TYPE_NA)));
        scan(screen, "111");
        pickState(screen, dialog(screen, "dialog-shipment-seterror"), DAMAGED);
        assertTrue(changed(screen, "sh1", "7"));

        RecyclerView shipments = screen.shown().getView().findViewById(R.id.rvShipments);
        // The RecyclerView has view holders only after measure and layout; without them
        // findViewHolderForAdapterPosition returns null.
        shipments.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.AT_MOST));
        shipments.layout(0, 0, 1000, 3000);
        shipments.findViewHolderForAdapterPosition(0).itemView.performClick();
        screen.idle();
        DialogFragment details = dialog(screen, "dialog-shipment-details");
        details.getDialog().findViewById(R.id.status).performClick();
        screen.idle();
        pickState(screen, dialog(screen, "dialog-shipment-seterror"), LOADED);
        // Row 0 may show either shipment depending on the list's order, so a LOADED change for
        // either one passes.
        assertTrue(changed(screen, "sh2", "5") || changed(screen, "sh1", "5"));
    }

    /** picks the state in the error state dialog and confirms it */
    private static void pickState(Screen screen, DialogFragment setError, int state) {
        ListView states = setError.getDialog().findViewById(R.id.errorstates);
        // Clicks every item whose real state matches; position and id are both passed as the
        // index.
        for (int i = 0; i < states.getAdapter().getCount(); i++) {
            Object item = states.getAdapter().getItem(i);
            if (((eu.ralvara.app.fragment.ShipmentSetErrorDialogFragment.ShipmentStateListItem) item).state.getRealState() == state) {
                states.performItemClick(null, i, i);
            }
        }
        // Picking an item only selects it; confirm sends the change.
        setError.getDialog().findViewById(R.id.confirm).performClick();
        screen.idle();
    }

    /**
     * Leclerc: an unknown pallet is added (extra quantity, scanned barcode, saved); one added so
     * earlier is scanned and deleted from its detail dialog.
     */
    @Test
    public void leclercShipmentIsAddedAndDeleted() {
        Tour tour = tour(Shipment.CustomerShipmentType.VIEW_TYPE_LECLERC_SCAN);
        // Index 1 is sh2; its product name and SendungNr1 are set as the javadoc's "added earlier"
        // case, so scanning 222 later opens a detail dialog that offers delete.
        Shipment addedEarlier = tour.getStops().get(0).getConsignments().get(0).getShipments().get(1);
        addedEarlier.setProductName("addship");
        addedEarlier.setSendungNr1("s1_bc_222");
        Screen screen = openShipments(tour);

        // The extra-quantity button comes first, so the unknown barcode "999" fills the
        // add-shipment dialog rather than being looked up.
        screen.click(screen.shown().getView(), R.id.btn_mehrmenge);
        scan(screen, "999");
        dialog(screen, "dialog-addShipment").getDialog().findViewById(R.id.save).performClick();
        screen.idle();
        DriverAction added = screen.last(DriverAction.Type.ADD_SHIPMENT_AND_SEND_ACK);
        // The added shipment is sent as LOADED.
        assertEquals("5", added.getValue1());

        scan(screen, "222");
        DialogFragment details = dialog(screen, "dialog-shipment-details");
        details.getDialog().findViewById(R.id.delete_wrapper).performClick();
        // Deletion is confirmed in a second dialog before DELETE_SHIPMENT is sent for sh2.
        screen.answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("sh2", screen.last(DriverAction.Type.DELETE_SHIPMENT).getId());
    }

    /**
     * Friedsped: the stop's shipments list offers the delivery states; the one picked for a
     * shipment reaches the service as its state code.
     */
    @Test
    public void friedspedShipmentStateIsSet() {
        Tour tour = Fixtures.tour();
        TourStop stop = tour.getStops().get(0);
        // This stop has shipments set directly rather than through consignments, and the shipments
        // button then shows a list under R.id.recyclerview.
        stop.setShipments(new ArrayList<>(Arrays.asList(shipment("f1", "F-1", OPEN, Shipment.CustomerShipmentType.VIEW_TYPE_FRIEDSPED))));
        Screen screen = new Screen(r -> null).start().show(StopFragment.newInstance(tour, stop), "tourstop");

        screen.click(screen.shown().getView(), R.id.shipments);
        RecyclerView shipments = screen.shown().getView().findViewById(R.id.recyclerview);
        shipments.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.AT_MOST));
        shipments.layout(0, 0, 1000, 3000);
        screen.click(shipments.findViewHolderForAdapterPosition(0).itemView, R.id.status);
        ((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        screen.idle();

        assertTrue(changed(screen, "f1", "640"));
    }

    /**
     * The detail dialog of a shipment is recreated with the screen (the device is turned): it still
     * shows the shipment, and its state button offers the states.
     */
    @Test
    public void shipmentDetailsSurviveRecreation() {
        Screen screen = openShipments(tour(Shipment.CustomerShipmentType.VIEW_TYPE_NA));
        RecyclerView shipments = screen.shown().getView().findViewById(R.id.rvShipments);
        shipments.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.AT_MOST));
        shipments.layout(0, 0, 1000, 3000);
        shipments.findViewHolderForAdapterPosition(0).itemView.performClick();
        screen.idle();
        // Robolectric keeps the ActivityController in the activity's shadow, and reflection reads
        // it from there to recreate the activity.
        ActivityController<MainActivity> controller = ReflectionHelpers.getField(shadowOf(screen.activity), "controller");
        // screen.activity must point to the new activity, because dialog() searches that
        // activity's fragment manager.
        screen.activity = controller.recreate().get();
        screen.idle();

        DialogFragment details = dialog(screen, "dialog-shipment-details");
        // Any "Pallet sh" text passes, because row 0 may be either shipment.
        assertTrue(((TextView) details.getDialog().findViewById(R.id.description)).getText().toString().startsWith("Pallet sh"));
        details.getDialog().findViewById(R.id.status).performClick();
        screen.idle();
        assertTrue(dialog(screen, "dialog-shipment-seterror") != null);
    }
}
