/*
 * Checks, one factory key at a time, the behaviour in which TourRendererFactory's renderers
 * differ: backfilled acks, view names, button labels, tour list entries, blocked tour start and
 * tour end, and alarm validity. It also covers per-shipment tasks, the demo tour's stored state,
 * shipment address fields, trailer ack text and the departure check report. Most tests call
 * renderer methods directly on a new factory object. They cast to CargoFleetTourRenderer or
 * BodeTourRenderer where the method is declared there. Only the last test starts a TestRuntime, to
 * catch the request a completed check sends to Messages.
 */
package com.solmetor.lib.proxy.common.appmgr.renderer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.solmetor.lib.proxy.common.appmgr.TourRenderer;
import com.solmetor.lib_string_res.R;
import com.torlerel.rt.core.TestRuntime;
import com.torlerel.rt.core.event.AppEvent;
import com.torlerel.rt.core.fvdata.FvDataList;
import com.torlerel.rt.core.msg.AppEventSubscriber;
import com.torlerel.rt.core.msg.Messaging;

import eu.ralvara.common.model.ChecklistItem;
import eu.ralvara.common.model.ListItem;
import eu.ralvara.common.model.Shipment;
import eu.ralvara.common.model.Task;
import eu.ralvara.common.model.Tour;
import eu.ralvara.common.model.TourStop;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** What each renderer, chosen by its key, does differently from the CargoFleet renderer. */
@RunWith(RobolectricTestRunner.class)
public class TourRenderersTest {

    /**
     * Each call builds a new renderer, with the Robolectric application as its context.
     */
    private static TourRenderer create(String key) {
        return TourRendererFactory.createTourRenderer(key, RuntimeEnvironment.getApplication());
    }

    /**
     * Calls getMissingAcksToSend for the given job type with 15 and an empty set. An empty result
     * means nothing is backfilled; most tests here expect the single ack 6.
     */
    private static List<Integer> backfilledAcks(String key, int jobtyp) {
        return ((CargoFleetTourRenderer) create(key)).getMissingAcksToSend(jobtyp, 15, new HashSet<Integer>());
    }

    /** A tour with one stop still open and its tour end task. */
    private static Task tourEndWithOpenStop(TourRenderer renderer, boolean includeStops) {
        // Only the stop's OPEN state is set, because that is what can block or confirm the tour
        // end.
        TourStop stop = new TourStop();
        stop.setState(TourStop.State.OPEN);
        Tour tour = new Tour();
        tour.setStops(new ArrayList<>(Collections.singletonList(stop)));
        Task tourEnd = new Task();
        tourEnd.setState(1);
        // disableTourTask changes tourEnd in place. The callers read its disabled flag and string
        // resources afterwards.
        renderer.disableTourTask(tourEnd, tour, includeStops, false);
        return tourEnd;
    }

    @Test
    public void cargoFleetIsTheDefaultAndBackfillsArrivalOnlyForCollectAndDeliver() {
        assertEquals(CargoFleetTourRenderer.class, create("cargofleet").getClass());
        // Job type 20 yields ack 6 with the default renderer, while 36 yields nothing. Other keys
        // backfill 6 for 36, 31 and 23.
        assertEquals(Collections.singletonList(6), backfilledAcks("cargofleet", 20));
        assertTrue(backfilledAcks("cargofleet", 36).isEmpty());
    }

    @Test
    public void bodeBackfillsArrivalForTrailerTransport() {
        assertEquals(Collections.singletonList(6), backfilledAcks("bode", 36));
    }

    @Test
    public void hartmannBackfillsArrivalForUnloading() {
        assertEquals(Collections.singletonList(6), backfilledAcks("hartmann", 31));
    }

    @Test
    public void leclercBackfillsArrivalForItsJobType23() {
        assertEquals(Collections.singletonList(6), backfilledAcks("leclerc", 23));
    }

    @Test
    public void friedspedBackfillsLoadingEndAndDepartureOnCompletion() {
        // Unlike backfilledAcks, ack 5 is already in the set, and job type 71 then yields ack 7
        // alone.
        List<Integer> acks = ((CargoFleetTourRenderer) create("friedsped")).getMissingAcksToSend(71, 15, new HashSet<>(Collections.singletonList(5)));
        assertEquals(Collections.singletonList(7), acks);
    }

    @Test
    public void scalabrinDerivesNoEarlierAcks() {
        assertTrue(backfilledAcks("scalabrin", 20).isEmpty());
    }

    @Test
    public void ot2iDemoReadsLeclercsTourView() {
        // The view name follows the id: "4711" gives TourModel_Lc and "-1" gives JobModel.
        assertEquals("TourModel_Lc", create("ot2i_demo").getTourViewName("4711"));
        assertEquals("JobModel", create("ot2i_demo").getTourViewName("-1"));
    }

    @Test
    public void nagelLabelsTheDepotStopAsReturnTrip() {
        assertEquals(R.string.slapp_start_return_trip, ((CargoFleetTourRenderer) create("nagel")).getArrivedButtonTxtStringResource(33));
    }

    @Test
    public void nobiliaLabelsItsReturnTripStop() {
        assertEquals(R.string.nobilia_return_trip, ((CargoFleetTourRenderer) create("nobilia")).getArrivedButtonTxtStringResource(3));
        assertEquals(R.string.tourstop_label_accept, ((CargoFleetTourRenderer) create("nobilia")).getArrivedButtonTxtStringResource(2));
    }

    @Test
    public void haeckerEndsTheTourListWithTheRequestEntry() {
        // Even with null input the list has entries: id "-1" first and id "-2" last.
        ArrayList<ListItem> list = create("haecker").createTourList(null);
        assertEquals("-1", list.get(0).getUniqueId());
        assertEquals("-2", list.get(list.size() - 1).getUniqueId());
    }

    @Test
    public void geldhauserAllowsOnlyOneStartedTour() {
        // One listed tour, id "1", is in state STARTED, while the tour checked has id "2", so a
        // second tour would be started.
        ListItem started = ListItem.createDummy("1", "tour 1", null);
        started.setAppState(TourRenderer.TourAppState.STARTED.name());
        Tour tour = new Tour();
        tour.setUniqueId("2");

        create("geldhauser").disableTourStart(tour, new ArrayList<>(Arrays.asList(started)));
        assertTrue(tour.getStartDisabled());
        assertEquals(R.string.only1activetourallowed, tour.getStartDisabledStrRes());

        // The same Tour object is reused. The default renderer must clear the flag set by the
        // previous call, or assertFalse fails.
        create("cargofleet").disableTourStart(tour, new ArrayList<>(Arrays.asList(started)));
        assertFalse(tour.getStartDisabled());
    }

    @Test
    public void frigoAsksToConfirmTheTourEndInsteadOfBlockingIt() {
        // With the stops included, this renderer leaves the task enabled and attaches a
        // confirmation text instead.
        Task tourEnd = tourEndWithOpenStop(create("frigo"), true);
        assertFalse(tourEnd.isTaskDisabled());
        assertEquals(R.string.confirm_tour_end_open_stops, tourEnd.getDoneButtonConfirmTxtStrRes());
    }

    @Test
    public void ccgBlocksTheTourEndWhileAStopIsOpen() {
        // as createTour asks for the tour end: without the stops
        assertFalse(tourEndWithOpenStop(create("cargofleet"), false).isTaskDisabled());
        // Unlike the default renderer, this one disables the task even when the stops are not
        // included, and gives the reason as a string resource.
        Task tourEnd = tourEndWithOpenStop(create("ccg"), false);
        assertTrue(tourEnd.isTaskDisabled());
        assertEquals(R.string.ccg_completestops_note, tourEnd.getTaskDisabledStrRes());
    }

    @Test
    public void pistorRendersAlarmValidityOfOpenDeliveries() {
        TourRenderer pistor = create("pistor");
        // Stop 11 has job type 63, state 1 and the categories "TIEFKUEHL, CARE". It is wrapped
        // under the renderer's own alarm validity view name, so that renderAlarmValidity accepts
        // the view.
        FvDataList stop = new FvDataList.Builder("11").insertString("tpJobtypID", "63").insertString("tpStateID", "1")
                .insertString("tpAlarmCategories", "TIEFKUEHL, CARE").toFvList();
        FvDataList view = new FvDataList.Builder("View").insertString("ViewName", pistor.getAlarmValidityViewName())
                .insertList(new FvDataList("ViewBindings").insertItem(new FvDataList("JobList").insertItem(new FvDataList("Model")
                        .insertItem(new FvDataList("1").insertItem(new FvDataList("SubItems").insertItem(stop))))))
                .toFvList();

        // The five flags come out with positions 1 and 2 true for this stop. The default renderer
        // has no such view name and returns null.
        assertArrayEquals(new boolean[]{false, true, true, false, false}, pistor.renderAlarmValidity(view));
        assertNull(create("cargofleet").getAlarmValidityViewName());
    }

    @Test
    public void fiwaMakesOneConfirmTaskPerShipmentPosition() {
        // Job 4712 has one shipment, 99, whose DocShip 162 value "Pos 1" becomes the task name.
        // The task gets 8 problem checklist items.
        FvDataList job = new FvDataList("4712").insertItem(new FvDataList("SubItems").insertItem(
                new FvDataList("99").insertItem(new FvDataList.Builder("DocShip").insertString("162", "Pos 1").toFvList())));
        ArrayList<Task> tasks = new ArrayList<>();
        ((CargoFleetTourRenderer) create("fiwa")).insertTasksForShipments(job, "4712", 1, tasks);

        assertEquals(1, tasks.size());
        assertEquals("Pos 1", tasks.get(0).getName());
        assertEquals(8, tasks.get(0).getProblemChecklist().size());
    }

    @Test
    public void demoRendersItsOwnTourAndKeepsTheDriversAcks() throws Exception {
        TourRenderer demo = create("demo");
        // The default renderer builds no tour from a null view, while the demo renderer builds its
        // own tour without one.
        assertNull(create("cargofleet").createTour(null, null));
        // DemoTourRenderer keeps its tour in static state. Deleting it first makes the counts
        // below start from a fresh tour.
        DemoTourRenderer.deleteTour();

        Tour tour = demo.createTour(null, null);
        assertNotNull(tour);
        assertEquals(DemoTourRenderer.DEMO_TOUR_ID, tour.getUniqueId());
        assertEquals(2, tour.getStops().size());
        assertEquals(1, DemoTourRenderer.getNumNewTours());

        // Status "100" is stored on the demo tour and read back by the next createTour, and the
        // tour no longer counts as new.
        demo.onStatusChange("Tour", DemoTourRenderer.DEMO_TOUR_ID, "100", null, null);
        assertEquals(100, demo.createTour(null, null).getStatus());
        assertEquals(0, DemoTourRenderer.getNumNewTours());

        // deleteTour returns the removed tour with status 999, and the next tour counts as new
        // again.
        assertEquals(999, ((Tour) DemoTourRenderer.deleteTour()).getStatus());
        assertEquals(1, DemoTourRenderer.getNumNewTours());
    }

    @Test
    public void bodeShipmentKeepsItsStreetApartFromItsTown() throws Exception {
        FvDataList job = new FvDataList.Builder("4711").insertString("tpStateID", "1").toFvList().insertItem(new FvDataList("SubItems")
                .insertItem(new FvDataList("sh1").insertItem(new FvDataList.Builder("DocShip").insertString("27_7", "Dock Street 1")
                        .insertString("27_6", "Town").toFvList())));
        // Job type 30 with one shipment: street field 27_7 and town field 27_6 must land in
        // separate Shipment fields.
        TourStop stop = ((BodeTourRenderer) create("bode")).createTourStopForJobtyp(null, 30, 1, job, null, "1", "T1");

        Shipment shipment = stop.getConsignments().get(0).getShipments().get(0);
        assertEquals("Dock Street 1", shipment.getStreetAndNumber());
        assertEquals("Town", shipment.getTown());
    }

    @Test
    public void bodeTrailerCheckWritesAirSupplyAndFeedingHoseUnderTheirOwnColumns() {
        // In DROPDOWN_ADVANCED values the * marks the chosen option. Air supply is marked OK and
        // the hose NOK, as the expected text shows.
        ChecklistItem cooling = ChecklistItem.createInstance("dc_tr_confirm_cooling", 1, "Cooling", ChecklistItem.ValueType.STRING, "-20", true, null);
        ChecklistItem airSupply = ChecklistItem.createInstance("dc_tr_schlauch_dichtungen", 2, "Air", ChecklistItem.ValueType.DROPDOWN_ADVANCED, "-,OK*,NOK", true, null);
        ChecklistItem feedingHose = ChecklistItem.createInstance("dc_tr_foederschlauch", 3, "Hose", ChecklistItem.ValueType.DROPDOWN_ADVANCED, "-,OK,NOK*", true, null);
        // Doc/172 of the result holds one line: a fixed prefix, then LABEL:value for each item,
        // each ended by a semicolon.
        FvDataList doc = ((BodeTourRenderer) create("bode")).mAckDocumentFormatterTourStart_Trailer.createAckDocument(3,
                new ArrayList<>(Arrays.asList(cooling, airSupply, feedingHose)), null, null, "T1", null, null, "1");

        assertEquals("#BODE BESTAETIGUNG KUEHLTEMPERATUR:-20;DICHTUNGEN LUFTVERSORGUNG:OK;FOERDERSCHLAUCH:NOK;", doc.findValueAsString("Doc/172", ""));
    }

    /** The departure check done with every item OK reaches the supervisor as OK. */
    @Test
    public void hartmannDepartureCheckAllOkIsReportedOk() throws Exception {
        TestRuntime runtime = new TestRuntime();
        // Subscribes as "Messages" when loaded, so the request sent by the completed check reaches
        // this recorder.
        TestRuntime.Recorder messages = new TestRuntime.Recorder("Messages", r -> Messaging.addSubscriber(1, new AppEventSubscriber("Messages", r.getCompId(), 0L)));
        runtime.start(messages);
        // The runtime is stopped in finally, so a failed assertion does not leave it running.
        try {
            TourRenderer hartmann = create("hartmann");
            // A TourModel_Hm view with one open tour, T1. createTour makes its tour start task the
            // departure check.
            FvDataList view = new FvDataList.Builder("View").insertString("ViewName", "TourModel_Hm").insertList(new FvDataList("ViewBindings")
                    .insertItem(new FvDataList("JobList").insertItem(new FvDataList("Model").insertItem(new FvDataList.Builder("1001")
                            .insertString("tourItemNo", "T1").insertString("tourAppState", "OPEN").toFvList())))).toFvList();
            Task check = hartmann.createTour(view, null).getTourStartTask();
            for (ChecklistItem item : check.getChecklist()) {
                if (item.getUniqueId().endsWith("dc_vehicleName")) {
                    item.setValue("Truck 1");
                } else if (item.getValueType() == ChecklistItem.ValueType.DROPDOWN || item.getValueType() == ChecklistItem.ValueType.DROPDOWN_ADVANCED) {
                    // Existing marks are stripped, then index 2 is marked for items ending in
                    // "schaden" and index 1 for all others. For example, "-,OK,NOK*" becomes
                    // "-,OK*,NOK".
                    String[] options = item.getValue().replace("*", "").split(",");
                    options[item.getUniqueId().endsWith("schaden") ? 2 : 1] += "*"; // no damage, all else OK
                    item.setValue(String.join(",", options));
                }
            }

            // Value "3" for the check's task makes the renderer send the report request that is
            // awaited below. The request's content must include task_state ok.
            hartmann.onStatusChange("Task", check.getUniqueId(), "3", null, null);

            AppEvent sent = messages.await("REQ");
            assertTrue(((FvDataList) sent.mData).findValueAsString("Message/Content", "").contains("\"task_state\":\"ok\""));
        } finally {
            runtime.stop();
        }
    }
}
