/*
 * Drives TourHandler with the renderer made for "cargofleet", as the app does, against the Orders
 * component defined here. Orders records each AppEvent it receives and answers view updates and
 * imports. The UiController is a dynamic proxy that returns the context and the shared
 * TransactionManager and collects successful replies. Orders feeds its answers into that same
 * TransactionManager from a scheduled thread, which completes the handler's waiting transactions.
 * Each test requests the tour, changes a stop or task status, or adds a shipment. It then checks
 * the rendered Tour, or the ack or import requests that Orders received.
 */
package com.solmetor.lib.proxy.common.appmgr.renderer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;

import com.solmetor.app.android.core.util.FvDataXmlStreamer;
import com.solmetor.lib.proxy.common.appmgr.UiController;
import com.solmetor.lib_string_res.R;
import com.solmetor.lib.proxy.common.appmgr.handler.TourHandler;
import com.torlerel.rt.core.Component;
import com.torlerel.rt.core.TestRuntime;
import com.torlerel.rt.core.event.AppEvent;
import com.torlerel.rt.core.fvdata.FvDataList;
import com.torlerel.rt.core.msg.AppEventSubscriber;
import com.torlerel.rt.core.msg.ETFMessage;
import com.torlerel.rt.core.msg.Messaging;
import com.torlerel.rt.core.transaction.TransactionManager;

import eu.ralvara.common.model.DriverAction;
import eu.ralvara.common.model.RequestData;
import eu.ralvara.common.model.Task;
import eu.ralvara.common.model.Tour;
import eu.ralvara.common.model.TourStop;

import java.io.Serializable;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The app's renderer ("cargofleet") driven by TourHandler as AppMgr drives it; a stand-in Orders
 * component answers the view and import queries and receives the acks.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = eu.ralvara.app.Application.class)
public class CargoFleetTourRendererTest {

    private final TestRuntime mRuntime = new TestRuntime();
    /**
     * The single TransactionManager used both by the handler, through the proxy, and by Orders'
     * answers. Answers fed to any other manager would never reach the waiting transactions.
     */
    private final TransactionManager mTm = new TransactionManager();
    /**
     * Every reply object passed to sendReplySuccess, newest last.
     */
    private final List<Serializable> mReplies = new CopyOnWriteArrayList<>();
    /**
     * One thread runs the delayed answers. tearDown shuts it down before stopping the runtime.
     */
    private final ScheduledExecutorService mAnswers = Executors.newSingleThreadScheduledExecutor();
    private Orders mOrders;
    private TourHandler mHandler;
    /** the stop's job type: 20 collect, 21 delivery */
    private String mStopJobtyp = "20";

    /** Orders with one tour (1001) holding one stop (2001), a collect stop unless set otherwise. */
    private class Orders extends Component {
        /**
         * Every event Orders receives, in arrival order, including those it does not answer, such
         * as MultipleAck_REQ.
         */
        final List<AppEvent> events = new CopyOnWriteArrayList<>();

        Orders() {
            super("Orders");
        }

        @Override
        public void onLoad() {
            // Subscribes Orders under its component id, so that events addressed to "Orders" reach
            // trigger.
            Messaging.addSubscriber(1, new AppEventSubscriber("Orders", getCompId(), 0L));
        }

        @Override
        public void trigger(ETFMessage msg) {
            AppEvent e = (AppEvent) msg.getPayload();
            events.add(e);
            // Update_REQ is answered with the view from tourView. Import_REQ is answered with
            // ImportSuccess_IND, naming job 3001 as inserted under the context AppMgr_addship.
            if ("Update_REQ".equals(e.mEvent)) {
                answer(new AppEvent("Orders", "View", "Update_IND", tourView()));
            } else if ("Import_REQ".equals(e.mEvent)) {
                answer(new AppEvent("Orders", "Job", "ImportSuccess_IND", new FvDataList.Builder("List")
                        .insertString("Ctx", "AppMgr_addship")
                        .insertList(new FvDataList.Builder("JobsInserted").insertString("JobId", "3001")).toFvList()));
            }
        }

        /** a little later, as the transaction manager keeps a transaction only once its request is out */
        private void answer(AppEvent answer) {
            mAnswers.schedule(() -> mTm.onResult(answer), 100, TimeUnit.MILLISECONDS);
        }

        @Override
        public void onTimer(int timerId) {
        }

        /**
         * Polls up to 200 times at 25 ms intervals, about 5 s, and returns the first recorded
         * event with that name. It returns null if none arrives in time.
         */
        AppEvent await(String event) throws InterruptedException {
            for (int i = 0; i < 200; i++) {
                for (AppEvent e : events) {
                    if (e.mEvent.equals(event)) {
                        return e;
                    }
                }
                Thread.sleep(25);
            }
            return null;
        }
    }

    /**
     * Builds the Update_IND view: ViewName TourModel, with JobList/Model holding tour 1001, whose
     * SubItems hold stop 2001. mStopJobtyp is read on every call, so a test that sets it before
     * requesting the tour changes the stop's job type.
     */
    private FvDataList tourView() {
        FvDataList stop = new FvDataList.Builder("2001").insertString("tpJobtypID", mStopJobtyp).insertString("tpStateID", "0")
                .insertString("tpItemNo", "1")
                .insertList(new FvDataList.Builder("DocTp").insertString("164", "S1").insertString("171", "Sender GmbH")
                        .insertString("177", "Ulm")).toFvList();
        // tourItemNo "T1" and DocTour value "Frische" come back together as the tour name "T1 -
        // Frische" in the first test.
        FvDataList tour = new FvDataList.Builder("1001").insertString("tourItemNo", "T1").insertString("tourAppState", "OPEN")
                .insertList(new FvDataList.Builder("DocTour").insertString("188", "Frische"))
                .insertList(new FvDataList("SubItems").insertItem(stop)).toFvList();
        return new FvDataList.Builder("View").insertString("ViewName", "TourModel")
                .insertList(new FvDataList("ViewBindings").insertItem(new FvDataList("JobList")
                        .insertItem(new FvDataList("Model").insertItem(tour)))).toFvList();
    }

    @Before
    public void setUp() throws InterruptedException {
        // Only Orders is started in the runtime. The handler uses it as the component it sends to.
        mOrders = new Orders();
        mRuntime.start(mOrders);
        Context context = RuntimeEnvironment.getApplication();
        // AppMgr's part: context, transactions, and the replies to the client
        UiController ui = (UiController) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{UiController.class},
                (proxy, method, args) -> {
                    // Any method not matched returns null. For a method with a primitive return
                    // type, a null from a proxy handler throws a NullPointerException at the call.
                    switch (method.getName()) {
                        case "getContext": return context;
                        case "getTransactionManager": return mTm;
                        case "isDemoModeEnabled": return false;
                        // args[1] is the reply; replyTo and the request id are dropped.
                        case "sendReplySuccess": mReplies.add((Serializable) args[1]); return null;
                        default: return null;
                    }
                });
        mHandler = new TourHandler(TourRendererFactory.createTourRenderer("cargofleet", context), mOrders, ui, true);
        // onLoad is called by hand here, because the runtime starts only Orders.
        mHandler.onLoad();
    }

    @After
    public void tearDown() throws InterruptedException {
        // Pending answers are cancelled first, so none reaches mTm after the runtime has stopped.
        mAnswers.shutdownNow();
        mRuntime.stop();
    }

    private Tour requestTour() {
        // The reply is taken as the last entry of mReplies. handleRequestData must therefore have
        // got the Update_IND answer and replied before it returns.
        mHandler.handleRequestData(null, new RequestData(RequestData.Type.TOUR, "1001"), 1);
        return (Tour) mReplies.get(mReplies.size() - 1);
    }

    @Test
    public void tourFromTheBackendIsRendered() {
        Tour tour = requestTour();

        assertEquals("1001", tour.getUniqueId());
        assertEquals("T1 - Frische", tour.getName());
        assertEquals(12, tour.getStatus());
        TourStop stop = tour.getStops().get(0);
        assertEquals("2001", stop.getUniqueId());
        assertEquals("Sender GmbH", stop.getName());
        assertEquals(TourStop.State.OPEN, stop.getState());
        // arrived, loading, waiting time, goods damage report, complete
        assertEquals(5, stop.getTasks().size());
        assertEquals(2, tour.getTasks().size());
    }

    @Test
    public void stopStatusChangeIsAcknowledged() throws Exception {
        requestTour();

        // Sends START for stop 2001. The handler answers by sending MultipleAck_REQ to Orders,
        // whose first item carries the stop's JobID, Ack "1" and AppState STARTED.
        mHandler.handleChangeStatus(null, DriverAction.createDummy(DriverAction.Type.CHANGE_OF_STATUS, "2001", "Stop", "START"), 2);

        FvDataList acks = (FvDataList) mOrders.await("MultipleAck_REQ").mData;
        FvDataList ack = (FvDataList) acks.getItemAt(0);
        assertEquals("2001", ack.getValueAsString("JobID", ""));
        assertEquals("1", ack.getValueAsString("Ack", ""));
        assertEquals("STARTED", ack.getValueAsString("AppState", ""));
    }

    /** Unloading started at a delivery stop whose arrival was not acknowledged: the arrival ack goes first. */
    @Test
    public void unloadingStartSendsTheMissingArrivalAck() throws Exception {
        // Set before requestTour, so that tourView renders stop 2001 with job type 21 and the stop
        // offers an unloading start task.
        mStopJobtyp = "21";
        String unloadingStart = RuntimeEnvironment.getApplication().getString(R.string.unloading_start);
        Task unloading = null;
        // The task is found by its localized name; if several tasks match, the last one is kept.
        for (Task task : requestTour().getStops().get(0).getTasks()) {
            if (unloadingStart.equals(task.getName())) {
                unloading = task;
            }
        }
        assertNotNull(unloading);

        mHandler.handleChangeStatus(null, DriverAction.createDummy(DriverAction.Type.CHANGE_OF_STATUS, unloading.getUniqueId(), "Task", "2"), 2);

        FvDataList acks = (FvDataList) mOrders.await("MultipleAck_REQ").mData;
        // Both acks come in one MultipleAck_REQ, in this order: Ack "6" first, then "12".
        assertEquals(2, acks.getNumItems());
        assertEquals("6", ((FvDataList) acks.getItemAt(0)).getValueAsString("Ack", ""));
        assertEquals("12", ((FvDataList) acks.getItemAt(1)).getValueAsString("Ack", ""));
    }

    @Test
    public void addedShipmentIsImportedAsAJobOfTheStop() throws Exception {
        // The shipment data carries uniqueId 2001_7, tour 1001, reference item S1 and token 165 =
        // SH-7. It is streamed to XML and becomes the action's payload.
        FvDataList data = new FvDataList.Builder("Data").insertString("uniqueId", "2001_7").insertString("consOrderId", "1001")
                .insertString("refItemNo", "S1").insertString("tourUniqueId", "1001")
                .insertList(new FvDataList.Builder("tokens").insertString("165", "SH-7")).toFvList();
        DriverAction action = new DriverAction("1", DriverAction.Type.ADD_SHIPMENT_AND_SEND_ACK, "2001_7", "3",
                FvDataXmlStreamer.streamLight(data));

        // The handler sends Import_REQ and, after the ImportSuccess_IND answer, sends Update_REQ
        // and replies with the re-rendered tour.
        mHandler.handleCreateAddShipment(mTm, 0, null, action, 3);

        FvDataList container = ((FvDataList) mOrders.await("Import_REQ").mData).findItem("JobContainer", FvDataList.class);
        FvDataList job = container.findItem("Items/JobItem", FvDataList.class);
        // ClassID and StateID both come back as "3", the same value as the action's fourth
        // argument. ItemNo comes from the token SH-7.
        assertEquals("3", job.getValueAsString("ClassID", ""));
        assertEquals("SH-7", job.getValueAsString("ItemNo", ""));
        assertEquals("S1", job.getValueAsString("RefItemNo", ""));
        assertEquals("3", job.getItem("StateID").getValue());
        assertNotNull(mOrders.await("Update_REQ"));
        // The last reply is tour 1001, rendered again from the view that answered the Update_REQ.
        assertEquals("1001", ((Tour) mReplies.get(mReplies.size() - 1)).getUniqueId());
    }
}
