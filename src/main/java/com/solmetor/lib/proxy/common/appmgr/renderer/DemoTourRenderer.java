package com.solmetor.lib.proxy.common.appmgr.renderer;

import com.torlerel.android.util.DateTimeUtils;
import com.torlerel.rt.core.fvdata.FvDataList;

import eu.ralvara.common.model.ListItem;
import eu.ralvara.common.model.Tour;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Renderer of the demo mode: TourHandler and the demo driver ask it for a tour without data
 * (null view), and it renders one built-in demo tour (a collect and a deliver stop) the way the
 * CargoFleet renderer renders a tour of the backend. The driver's acks go to no backend: they
 * are kept here and move the demo tour on. The state is static, as CompAppMgr reads it without
 * a renderer (getNumNewTours, deleteTour).
 */
public class DemoTourRenderer extends CargoFleetTourRenderer {

    static final String DEMO_TOUR_ID = "4711";
    static final String DEMO_STOP_COLLECT_ID = "47111";
    static final String DEMO_STOP_DELIVER_ID = "47112";

    private static TourAppState sTourAppState = TourAppState.OPEN;
    private static final Map<String, String> sStopAppStates = new HashMap<>();
    private static final Map<String, List<Integer>> sAcksSent = new LinkedHashMap<>();

    /** 1 while the demo tour has not been started (or rejected) yet, else 0. */
    public static synchronized int getNumNewTours() {
        return sTourAppState == TourAppState.OPEN ? 1 : 0;
    }

    /**
     * Archives the demo tour: the reply tells the client that the tour is gone (status 999), and
     * the demo starts again with a new tour of the same id.
     */
    public static synchronized Serializable deleteTour() {
        Tour t = new Tour();
        t.setUniqueId(DEMO_TOUR_ID);
        t.setStatus(999); // 999 - not found (like 404 in HTML)

        sTourAppState = TourAppState.OPEN;
        sStopAppStates.clear();
        sAcksSent.clear();
        return t;
    }

    @Override
    public Tour createTour(FvDataList viewData, ArrayList<ListItem> items) {
        // demo mode: no view data, the demo tour is rendered
        return super.createTour(viewData != null ? viewData : createDemoTourView(), items);
    }

    @Override
    public ArrayList<ListItem> createTourList(FvDataList viewData) {
        return super.createTourList(viewData != null ? viewData : createDemoTourListView());
    }

    /**
     * Keeps the ack instead of sending it: the ack goes into the job's history and the app state
     * (of the tour or the stop, by id) into the demo tour.
     */
    @Override
    void sendAllMissingAcks(String tripId, String ack, FvDataList doc, String strTourState, String strExtevents) {
        if ("0".equals(tripId) || "0".equals(ack)) {
            return;
        }
        synchronized (DemoTourRenderer.class) {
            List<Integer> acks = sAcksSent.get(tripId);
            if (acks == null) {
                acks = new ArrayList<>();
                sAcksSent.put(tripId, acks);
            }
            acks.add(Integer.valueOf(ack));

            if (strTourState != null) {
                if (DEMO_TOUR_ID.equals(tripId)) {
                    sTourAppState = TourAppState.valueOf(strTourState);
                } else {
                    sStopAppStates.put(tripId, strTourState);
                }
            }
        }
    }

    private static synchronized FvDataList createDemoTourListView() {
        FvDataList entry = new FvDataList.Builder(DEMO_TOUR_ID)
                .insertString("ItemNo", DEMO_TOUR_ID)
                .insertString("AppState", sTourAppState.name())
                .insertString("StateID", String.valueOf(lastAck(DEMO_TOUR_ID)))
                .insertList(new FvDataList.Builder("Doc").insertString("188", "Demo"))
                .toFvList();
        return new FvDataList.Builder("View")
                .insertList(new FvDataList("ViewBindings")
                        .insertItem(new FvDataList("JobList")
                                .insertItem(new FvDataList("Model").insertItem(entry))))
                .toFvList();
    }

    /** The demo tour as the Orders view "TourModel" would hold it. */
    private static synchronized FvDataList createDemoTourView() {
        FvDataList stops = new FvDataList("SubItems")
                .insertItem(createDemoStop(DEMO_STOP_COLLECT_ID, "20", "1",
                        new FvDataList.Builder("DocTp").insertString("164", "1").insertString("171", "Demo Sender")
                                .insertString("172", "Hauptstrasse 1").insertString("175", "89073").insertString("177", "Ulm")
                                .insertString("174", "DE").insertString("188", "48,3984").insertString("187", "9,9916")))
                .insertItem(createDemoStop(DEMO_STOP_DELIVER_ID, "21", "2",
                        new FvDataList.Builder("DocTp").insertString("164", "2").insertString("165", "Demo Empfaenger")
                                .insertString("166", "Bahnhofstrasse 2").insertString("169", "86150").insertString("170", "Augsburg")
                                .insertString("168", "DE").insertString("185", "48,3705").insertString("183", "10,8978")));

        FvDataList tour = new FvDataList.Builder(DEMO_TOUR_ID)
                .insertString("tourItemNo", DEMO_TOUR_ID)
                .insertString("tourAppState", sTourAppState.name())
                .insertString("tourStateID", String.valueOf(lastAck(DEMO_TOUR_ID)))
                .insertString("tourStartDateTime", DateTimeUtils.formatMachineReadableDateTime(new Date()))
                .insertList(new FvDataList.Builder("DocTour").insertString("188", "Demo"))
                .insertList(stops)
                .toFvList();

        FvDataList ackHistory = new FvDataList("AckHistory");
        for (Map.Entry<String, List<Integer>> e : sAcksSent.entrySet()) {
            if (!DEMO_TOUR_ID.equals(e.getKey())) {
                ackHistory.insertItem(new FvDataList(e.getKey()).insertItem(createAckList("SubItems", e.getValue())));
            }
        }
        List<Integer> tourAcks = sAcksSent.get(DEMO_TOUR_ID);

        return new FvDataList.Builder("View")
                .insertString("ViewName", "TourModel")
                .insertString("EmptyModel", "false")
                .insertList(new FvDataList("ViewBindings")
                        .insertItem(new FvDataList("JobList").insertItem(new FvDataList("Model").insertItem(tour)))
                        .insertItem(new FvDataList("History").insertItem(ackHistory))
                        .insertItem(new FvDataList("TourHist").insertItem(
                                createAckList("TourAckHist", tourAcks != null ? tourAcks : new ArrayList<Integer>()))))
                .toFvList();
    }

    private static FvDataList createDemoStop(String stopId, String jobtyp, String itemNo, FvDataList.Builder doc) {
        String appState = sStopAppStates.get(stopId);
        return new FvDataList.Builder(stopId)
                .insertString("tpJobtypID", jobtyp)
                .insertString("tpAppState", appState != null ? appState : "OPEN")
                .insertString("tpStateID", String.valueOf(lastAck(stopId)))
                .insertString("tpItemNo", itemNo)
                .insertList(doc)
                .toFvList();
    }

    private static FvDataList createAckList(String name, List<Integer> acks) {
        FvDataList list = new FvDataList(name);
        String now = DateTimeUtils.formatMachineReadableDateTime(new Date());
        for (Integer ack : acks) {
            list.insertItem(new FvDataList.Builder("Ack").insertString("ackState", String.valueOf(ack))
                    .insertString("AckDateTime", now).toFvList());
        }
        return list;
    }

    private static int lastAck(String jobId) {
        List<Integer> acks = sAcksSent.get(jobId);
        return acks == null || acks.isEmpty() ? 0 : acks.get(acks.size() - 1);
    }
}
