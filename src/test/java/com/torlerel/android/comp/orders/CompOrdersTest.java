/*
 * Feeds the orders component a tour and one stop as job containers, the way the tour handler
 * would. It then checks views, a change, archiving and cleanup through a recorder client. The
 * second test adds a fake Comm and a fixed location, so an acknowledgement of the stop can be
 * checked for its position and document context. Each Import_REQ yields one ImportSuccess_IND
 * carrying the new job id. Views are requested with a name and an id and answered by Update_IND
 * events, which are counted across the whole test.
 */
package com.torlerel.android.comp.orders;

import static com.torlerel.android.comp.CompTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.location.Location;

import com.torlerel.android.comp.CompTestSupport;
import com.torlerel.android.comp.location.ILocation;
import com.torlerel.rt.core.Component;
import com.torlerel.rt.core.TestRuntime;
import com.torlerel.rt.core.event.AppEvent;
import com.torlerel.rt.core.fvdata.FvDataList;
import com.torlerel.rt.core.fvdata.FvDataLong;
import com.torlerel.rt.core.fvdata.FvDataString;
import com.torlerel.rt.core.msg.ETFMessage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

/** Orders as the tour handler feeds them: a tour and its stop imported as job containers. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CompOrdersTest {
    /**
     * The runtime, the component and the client are fields, so each test gets new ones and starts
     * them in its own combination.
     */
    private final TestRuntime mRuntime = new TestRuntime();
    private final CompOrders mOrders = new CompOrders("Orders", RuntimeEnvironment.getApplication());
    private final TestRuntime.Recorder mClient = CompTestSupport.client("client", "Orders");

    @After
    public void tearDown() throws InterruptedException {
        mRuntime.stop();
    }

    /** Stands in for the location component. */
    static class FixedLocation extends Component implements ILocation {
        /**
         * Uses the same component name, Location, that the location test registers CompLocation
         * under.
         */
        FixedLocation() {
            super("Location");
        }

        /**
         * Returns a new fix on each call at 48.5, 11.25 with time 5000, which the ack in the
         * second test reports as PosLat 48.500000 and PosTime 5000.
         */
        public Location getCurrentBestLocation() {
            Location l = new Location("gps");
            l.setLatitude(48.5);
            l.setLongitude(11.25);
            l.setTime(5000L);
            return l;
        }

        public void enableLocations(boolean enable) {
        }

        public boolean areLocationsEnabled() {
            return true;
        }

        public void trigger(ETFMessage msg) {
        }

        public void onTimer(int timerId) {
        }
    }

    /**
     * Wraps one job item in a job container. The catalog item carries the unique id, the key field
     * under keyName, type Job_Partial and version 1. The item itself gets the same unique id, an
     * ack target and a DocContext whose GATSCtx of 131 comes back in the acknowledgement, and Ctx
     * is set to test.
     */
    private static FvDataList container(String uniqueId, String keyName, String key, FvDataList item) {
        return new FvDataList("List").insertItem(new FvDataString("Ctx", "test")).insertItem(new FvDataList("JobContainer")
                .insertItem(new FvDataList("Catalog").insertItem(new FvDataList("CatalogItem")
                        .insertItem(new FvDataString("UniqueID", uniqueId)).insertItem(new FvDataString(keyName, key))
                        .insertItem(new FvDataString("Type", "Job_Partial")).insertItem(new FvDataLong("Version", 1))))
                .insertItem(new FvDataList("Items").insertItem(item
                        .insertItem(new FvDataString("UniqueID", uniqueId))
                        .insertItem(new FvDataString("AckUri", "fleetdev://"))
                        .insertItem(new FvDataList("DocContext").insertItem(new FvDataLong("OrderId", 9))
                                .insertItem(new FvDataLong("ApplId", 100)).insertItem(new FvDataLong("GATSCtx", 131))))));
    }

    /** Imports tour T1 and its stop S1; returns their job ids. */
    private String[] importTour() throws Exception {
        // The tour is class 1 and is keyed by TourNr T1.
        mClient.sendPublicAppEventMessage("Orders", "Job", "Import_REQ", container("1001", "TourNr", "T1",
                new FvDataList("JobItem").insertItem(new FvDataString("ClassID", "1")).insertItem(new FvDataString("JobtypID", "1"))
                        .insertItem(new FvDataString("ItemNo", "T1"))
                        .insertItem(new FvDataString("StartDateTime", "2026-12-15T06:00:00.000+0000"))
                        .insertItem(new FvDataList("Doc").insertItem(new FvDataString("160", "T1")))));
        // The stop is class 2 and points to the tour through RefItemNo T1 and RefClassID 1, which
        // places it as a sub-item of the tour in the TourModel view.
        mClient.sendPublicAppEventMessage("Orders", "Job", "Import_REQ", container("1002", "AuftragNr1", "S1",
                new FvDataList("JobItem").insertItem(new FvDataString("ClassID", "2")).insertItem(new FvDataString("JobtypID", "20"))
                        .insertItem(new FvDataString("ItemNo", "S1")).insertItem(new FvDataString("SeqNo", "1"))
                        .insertItem(new FvDataString("RefItemNo", "T1")).insertItem(new FvDataString("RefClassID", "1"))
                        .insertItem(new FvDataList("Doc").insertItem(new FvDataString("164", "S1")))));
        // The two success indications are taken in import order, so the first id is the tour and
        // the second is the stop.
        String tour = ((FvDataList) await(mClient, "Job", "ImportSuccess_IND", 1, 5000).mData).findValueAsString("JobsInserted/JobId", null);
        String stop = ((FvDataList) await(mClient, "Job", "ImportSuccess_IND", 2, 5000).mData).findValueAsString("JobsInserted/JobId", null);
        return new String[]{tour, stop};
    }

    /**
     * Requests the named view for a job id and returns the data of the n-th Update_IND, or null if
     * await gave no event.
     */
    private FvDataList view(String name, String id, int n) throws InterruptedException {
        mClient.sendPublicAppEventMessage("Orders", "View", "Update_REQ", new FvDataList("ViewParameters")
                .insertItem(new FvDataString("Name", name)).insertItem(new FvDataString("Id", id)));
        AppEvent e = await(mClient, "View", "Update_IND", n, 5000);
        return e == null ? null : (FvDataList) e.mData;
    }

    @Test
    public void importedTourIsViewedChangedArchivedAndCleanedUp() throws Exception {
        mRuntime.start(mOrders, mClient);
        String[] ids = importTour();

        // This is the first view of the test, so n is 1, and TourList needs no id.
        FvDataList tours = view("TourList", "", 1);
        assertEquals("TourList", tours.getValueAsString("ViewName", null));
        assertEquals("T1", tours.findValueAsString("ViewBindings/JobList/Model/" + ids[0] + "/ItemNo", null));

        FvDataList tour = view("TourModel", ids[0], 2);
        // The stop sits under the tour's SubItems, keyed by its job id; its fields carry a tp
        // prefix and its document appears as DocTp.
        FvDataList stop = tour.findItem("ViewBindings/JobList/Model/" + ids[0] + "/SubItems/" + ids[1], FvDataList.class);
        assertEquals("20", stop.getValueAsString("tpJobtypID", null));
        assertEquals("S1", stop.findValueAsString("DocTp/164", null));

        mClient.sendPublicAppEventMessage("Orders", "Job", "Change_REQ", new FvDataList("List")
                .insertItem(new FvDataString("jobId", ids[1])).insertItem(new FvDataString("scancode2Set", "4711")));
        assertNotNull(await(mClient, "Job", "Change_IND"));

        mClient.sendPublicAppEventMessage("Orders", "ArchiveAll", "REQ", null);
        assertNotNull(await(mClient, "ArchiveAll", "Success_IND"));
        // the cached tour list follows the change: no tour left
        FvDataList emptied = null;
        // After archiving, the component pushes further Update_IND events on its own, not only
        // TourList ones, so the loop takes them in order from the third until one names TourList.
        for (int n = 3; emptied == null; n++) {
            FvDataList update = (FvDataList) await(mClient, "View", "Update_IND", n, 5000).mData;
            if ("TourList".equals(update.getValueAsString("ViewName", null))) {
                emptied = update;
            }
        }
        assertEquals("true", emptied.getValueAsString("EmptyModel", null));

        mClient.sendPublicAppEventMessage("Orders", "Cleanup", "REQ", null);
        assertNotNull(await(mClient, "Cleanup", "Success_IND"));
    }

    @Test
    public void ackGetsThePositionAndGoesToComm() throws Exception {
        CompTestSupport.FakeComm comm = new CompTestSupport.FakeComm();
        mRuntime.start(mOrders, comm, new FixedLocation(), mClient);
        String[] ids = importTour();

        mClient.sendPublicAppEventMessage("Orders", "Job", "Ack_REQ", new FvDataList("List")
                .insertItem(new FvDataString("JobID", ids[1])).insertItem(new FvDataString("Ack", "6"))
                .insertItem(new FvDataString("AppState", "STARTED")));

        FvDataList ack = comm.awaitMessage(1, 15000);
        assertNotNull(ack);
        assertEquals("Orders:1", ack.findValueAsString("ServiceData/Ctx", null));
        // The macro is the Ack value 6 from the request, and GATSCtx is the 131 from the stop's
        // DocContext. The position fields come from FixedLocation, with the latitude written to
        // six decimals.
        assertEquals("6", ack.findValueAsString("MessageData/Macro", null));
        assertEquals("4", ack.findValueAsString("MessageData/MessageType", null));
        assertEquals("131", ack.findValueAsString("MessageData/Context/GATSCtx", null));
        assertEquals("48.500000", ack.findValueAsString("MessageData/PosLat", null));
        assertEquals("5000", ack.findValueAsString("MessageData/PosTime", null));
    }
}
