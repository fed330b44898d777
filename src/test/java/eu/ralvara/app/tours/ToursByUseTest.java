package eu.ralvara.app.tours;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import android.app.AlertDialog;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.cargofleet.standin.GatsGatewayStandIn;
import com.google.android.material.navigation.NavigationView;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import eu.ralvara.app.Application;
import eu.ralvara.app.R;
import eu.ralvara.app.activity.MainActivity;
import eu.ralvara.app.activity.ServiceStart;
import eu.ralvara.app.fragment.StopFragment;
import eu.ralvara.app.fragment.TourFragment;
import eu.ralvara.common.model.ListItem;

/**
 * Tours by use: the app started as the README starts it, the gateway stand-in sends tour T100
 * (macro 107) with its stops S1 (collect) and S2 (deliver) (macro 108).
 */
@RunWith(RobolectricTestRunner.class)
public class ToursByUseTest {

    private ServiceStart app;
    private MainActivity main;

    @Before
    public void start() throws Exception {
        app = new ServiceStart();
        main = app.main();
    }

    @After
    public void close() throws Exception {
        app.close();
    }

    long[] sendTour() {
        return sendTour(app.gateway);
    }

    /** tour T100 and its stops S1 (collect, jobtype 20) and S2 (deliver, 21), as the gateway sends them */
    public static long[] sendTour(GatsGatewayStandIn gateway) {
        return new long[] {send(gateway, 107, "\u00a0T100\u00a615.12.2026 08:00:00"),
                send(gateway, 108, "\u00a01\u00a4S1\u00a2T100\u001b,20\u00abCustomer A\u00acStreet 1\u00af12345\u00b1Town"),
                send(gateway, 108, "\u00a02\u00a4S2\u00a2T100\u001b,21\u00abCustomer B\u00acStreet 2\u00af54321\u00b1City")};
    }

    /**
     * A tour sent while the main screen is open shows on the dashboard (recent events) and in
     * the drawer's tour choice without leaving the screen; picked there, it opens with its stops.
     */
    @Test
    public void aTourSentWhileTheMainScreenIsOpenShowsOnTheDashboardAndInTheDrawer() throws Exception {
        sendTour();
        assertTrue(until(() -> ServiceStart.texts(shown().getView()).contains("Tour:\nT100")));

        drawer(R.id.nav_tour);
        ListView tours = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals("T100", ((ListItem) tours.getAdapter().getItem(1)).getDescription());
        tours.performItemClick(null, 1, 1);
        assertTrue(until(() -> shown() instanceof TourFragment
                && ServiceStart.texts(shown().getView()).contains("T100")
                && ((TextView) shown().getView().findViewById(R.id.stopcount)).getText().toString().endsWith(" 2")));
    }

    /**
     * With tours T100 and T8 (stop B1) sent, the drawer's tour choice shows each tour's name in
     * its row, as the list draws it.
     */
    @Test
    public void theDrawersTourChoiceShowsEachTourByName() throws Exception {
        sendTour();
        send(107, "\u00a0T8\u00a615.12.2026 09:00:00");
        send(108, "\u00a01\u00a4B1\u00a2T8\u001b,21\u00abCustomer C\u00acStreet 3\u00af11111\u00b1Village");
        assertTrue(until(() -> Application.getInstance().getDriver().getTours().size() == 3)); // "Jobs", T100 and T8

        drawer(R.id.nav_tour);
        ListView tours = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals(3, tours.getChildCount());
        assertEquals("T100", ((TextView) tours.getChildAt(1).findViewById(android.R.id.text1)).getText().toString());
        assertEquals("T8", ((TextView) tours.getChildAt(2).findViewById(android.R.id.text1)).getText().toString());
    }

    /**
     * The driver answers the departure check from the drawer's driver tasks (its start time, the
     * vehicle and each page's dropdown "ok", each answer redrawn by the service) and submits it:
     * its result and its PDF report reach the gateway.
     */
    @Test
    public void theDepartureCheckIsAnsweredAndSubmittedWithItsReport() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // as on a device
        drawer(R.id.nav_driver_tasks);
        laidOut(shown().getView().findViewById(R.id.task_list)).findViewHolderForAdapterPosition(0).itemView.performClick();
        ServiceStart.idle();

        row(0).findViewById(R.id.label).performClick(); // start time
        EditText vehicle = row(1).findViewById(R.id.value);
        vehicle.setText("Truck 1");
        vehicle.onEditorAction(EditorInfo.IME_ACTION_DONE);
        for (int i = 2; i < 16; i++) { // the pages: each "ok"
            AutoCompleteTextView answer = row(i).findViewById(R.id.value);
            ListView options = new ListView(main);
            options.setAdapter(answer.getAdapter());
            answer.getOnItemClickListener().onItemClick(options, null, 1, 1);
            ServiceStart.idle();
        }
        shown().getView().findViewById(R.id.done).performClick();

        assertTrue(until(() -> received(130, "\"task_type\":\"departure_check\"", "\"task_state\":\"ok\"", "Vehicle: Truck 1")));
        // its PDF report goes to the gateway (macro 57), which the file send manager then deletes here
        assertTrue(until(() -> received(57, "depcheck_", "%PDF")));
    }

    /**
     * The driver starts tour T100 and its stop S1 (collect), does the stop's tasks (arrived,
     * loading and waiting started and ended, the goods damage report), finishes the stop (back on
     * the tour screen, it shows done) and ends the tour: each status reaches the gateway as its ack
     * (macro = ack, order of the job's message).
     */
    @Test
    public void aStopStartsItsTasksAreDoneItFinishesAndTheTourEnds() throws Exception {
        long[] orders = sendTour();
        openTour();
        shown().getView().findViewById(R.id.start_tour).performClick();
        ServiceStart.idle();
        stopRow(3).performClick(); // S1
        assertTrue(until(() -> shown() instanceof StopFragment && ServiceStart.texts(shown().getView()).contains("Customer A")));

        press(null, R.id.start_stop);
        press(0, R.id.done); // arrived
        press(1, R.id.start); // loading
        press(1, R.id.done);
        press(2, R.id.start); // waiting
        press(2, R.id.done);
        press(3, R.id.done); // goods damage report
        press(4, R.id.done); // finish stop
        String done = main.getString(com.solmetor.lib_string_res.R.string.done);
        assertTrue(until(() -> done.contentEquals(((TextView) shown().getView().findViewById(R.id.stop_status)).getText())));
        main.onBackPressed();
        ServiceStart.idle();
        // back on the tour screen, S1 shows done at once, as the stop screen had it
        assertTrue(shown() instanceof TourFragment);
        assertEquals(done, ((TextView) stopRow(3).findViewById(R.id.stop_status)).getText().toString());
        View tourEnd = stopRow(5).findViewById(R.id.done);
        assertTrue(tourEnd.isShown() && tourEnd.isEnabled());
        tourEnd.performClick();
        ServiceStart.idle();

        assertTrue(until(() -> acks(orders[1]).equals(Arrays.asList(1L, 6L, 10L, 5L, 9L, 11L, 8L, 15L))));
        assertTrue(until(() -> acks(orders[0]).equals(Arrays.asList(1L, 15L))));
    }

    /**
     * Two shipments the gateway sends for S1 (macro 109) reach the stop: they show among its
     * tasks.
     */
    @Test
    public void shipmentsSentForAStopShowAtTheStop() throws Exception {
        sendTour();
        send(109, "\u00a4S1\u00f0\u00a5SH1\u00bbDock 1\u00b9Town\u00f0\u00a5SH2\u00bbDock 2\u00b9Town\u00f0");
        openTour();
        stopRow(3).performClick(); // S1
        assertTrue(until(() -> shown() instanceof StopFragment && ServiceStart.texts(shown().getView()).contains("Dock 1 Town")
                && ServiceStart.texts(shown().getView()).contains("Dock 2 Town")));
    }

    /** Lets the screens and the service run until the condition holds (at most 20 s). */
    static boolean until(BooleanSupplier condition) throws InterruptedException {
        return ServiceStart.await(condition, 20000);
    }

    Fragment shown() {
        return main.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** A macro message of the gateway: its tokens (TokenStringParser form); returns its order id. */
    private long send(int macro, String tokens) {
        return send(app.gateway, macro, tokens);
    }

    private static long send(GatsGatewayStandIn gateway, int macro, String tokens) {
        return gateway.sendMacro(macro, tokens.getBytes(StandardCharsets.ISO_8859_1));
    }

    /** Whether a message of the app with the macro whose text holds all the parts reached the gateway. */
    private boolean received(long macro, String... parts) {
        return app.gateway.received().stream().anyMatch(u -> u.macro == macro && Arrays.stream(parts).allMatch(u.text()::contains));
    }

    private void drawer(int entry) {
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(entry));
        ServiceStart.idle();
    }

    /** T100 picked in the drawer's tour choice, shown once the service answered */
    void openTour() throws Exception {
        assertTrue(until(() -> Application.getInstance().getDriver().getTours().size() == 2)); // "Jobs" and T100
        drawer(R.id.nav_tour);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        assertTrue(until(() -> shown() instanceof TourFragment && ServiceStart.texts(shown().getView()).contains("T100")));
    }

    /** Presses a button of the stop screen (task null) or of its task, shown and enabled; waits for the screen to change. */
    void press(Integer task, int button) throws Exception {
        View root = task == null ? shown().getView() : ((ViewGroup) shown().getView().findViewById(R.id.tasks)).getChildAt(task);
        View view = root.findViewById(button);
        assertTrue(view.isShown() && view.isEnabled());
        String before = ServiceStart.texts(shown().getView());
        view.performClick();
        assertTrue(until(() -> !ServiceStart.texts(shown().getView()).equals(before)));
    }

    /** the acks (macros) that reached the gateway for the job of the gateway's message, in order */
    private List<Long> acks(long order) {
        return app.gateway.received().stream().filter(u -> u.orderId == order).map(u -> u.macro).collect(Collectors.toList());
    }

    RecyclerView stops() {
        return laidOut(shown().getView().findViewById(android.R.id.list));
    }

    /** the tour screen's row at the position, once the list has laid it out */
    View stopRow(int position) throws Exception {
        assertTrue(until(() -> stops().findViewHolderForAdapterPosition(position) != null));
        return stops().findViewHolderForAdapterPosition(position).itemView;
    }

    private View row(int position) {
        return laidOut(shown().getView().findViewById(R.id.checklist)).findViewHolderForAdapterPosition(position).itemView;
    }

    private static RecyclerView laidOut(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1000, 20000);
        return list;
    }
}
