/*
 * Drives CompAlarmMgr only through app events from a recording client, with a fake Comm catching
 * what the manager sends. A single test stores alarms, then lists and counts them. It then sets
 * the alarm's state to Read and to AckSent, which makes the manager send an answer message.
 * Finally it deletes the alarm. Because the recorder keeps every event, each wait names the n-th
 * reply of its kind.
 */
package com.torlerel.android.comp.alarmmgr;

import static com.torlerel.android.comp.CompTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.torlerel.android.comp.CompTestSupport;
import com.torlerel.rt.core.TestRuntime;
import com.torlerel.rt.core.fvdata.FvDataList;
import com.torlerel.rt.core.fvdata.FvDataLong;
import com.torlerel.rt.core.fvdata.FvDataString;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CompAlarmMgrTest {
    private final TestRuntime mRuntime = new TestRuntime();

    @After
    public void tearDown() throws InterruptedException {
        mRuntime.stop();
    }

    /**
     * The DocContext holds order id 7, application id 100 and GATS context 130. The 130 comes back
     * in the acknowledgement message.
     */
    private static FvDataList alarm(String type, String content) {
        return new FvDataList("Alarm")
                .insertItem(new FvDataString("Type", type))
                .insertItem(new FvDataString("Asset", "TRUCK-1"))
                .insertItem(new FvDataString("Content", content))
                .insertItem(new FvDataString("EventTime", "1000"))
                .insertItem(new FvDataList("DocContext")
                        .insertItem(new FvDataLong("OrderId", 7))
                        .insertItem(new FvDataLong("ApplId", 100))
                        .insertItem(new FvDataLong("GATSCtx", 130)));
    }

    /**
     * n must count the earlier replies of the same name. All_IND is awaited as 1, 2 and 3 across
     * the test.
     */
    private FvDataList view(TestRuntime.Recorder client, String request, String reply, int n) throws InterruptedException {
        client.sendPublicAppEventMessage("AlarmMgr", "View", request, new FvDataList("List").insertItem(new FvDataString("Ctx", "c")));
        // Waits up to 5 s, and returns the Alarms sub-list of the reply.
        return ((FvDataList) await(client, "View", reply, n, 5000).mData).getItem("Alarms", FvDataList.class);
    }

    @Test
    public void alarmsAreStoredListedCountedReadAckedAndDeleted() throws Exception {
        // Types 1 and 2 are the accepted list, so the type "5" alarm sent below is dropped.
        CompAlarmMgr alarms = new CompAlarmMgr("AlarmMgr", RuntimeEnvironment.getApplication(), new ArrayList<>(Arrays.asList(1, 2)), 0);
        CompTestSupport.FakeComm comm = new CompTestSupport.FakeComm();
        TestRuntime.Recorder client = CompTestSupport.client("client", "AlarmMgr");
        mRuntime.start(alarms, comm, client);

        // the same alarm twice and one of a type not accepted: one alarm is stored
        client.sendPublicAppEventMessage("AlarmMgr", "Received", "REQ", new FvDataList("List")
                .insertItem(alarm("1", "Door open")).insertItem(alarm("1", "Door open")).insertItem(alarm("5", "x")));
        // The reply is awaited before listing, so the store has finished.
        assertNotNull(await(client, "Received", "Success_IND"));

        FvDataList all = view(client, "All_REQ", "All_IND", 1);
        assertEquals(1, all.getNumItems());
        // Each entry of the Alarms list is named by the alarm's id, which then serves as the path
        // prefix for its fields.
        String id = all.getItemAt(0).getFeature();
        assertEquals("Door open", all.findValueAsString(id + "/Content", null));
        // One new alarm is counted, under row0/cnt.
        assertEquals("1", view(client, "ReceivedCntNew_REQ", "ReceivedCntNew_IND", 1).findValueAsString("row0/cnt", null));

        client.sendPublicAppEventMessage("AlarmMgr", "SetState", "REQ", new FvDataList("List")
                .insertItem(new FvDataString("AlarmId", id)).insertItem(new FvDataString("NewState", "Read")));
        // the requester (the app manager's set-state query) gets its answer
        assertNotNull(await(client, "SetState", "Success_IND"));
        // After Read the count of new alarms drops to 0; this is the second ReceivedCntNew reply.
        assertEquals("0", view(client, "ReceivedCntNew_REQ", "ReceivedCntNew_IND", 2).findValueAsString("row0/cnt", null));

        // acknowledging an alarm of type 1 answers the backend's message (macro 1, type 4) in its context
        client.sendPublicAppEventMessage("AlarmMgr", "SetState", "REQ", new FvDataList("List")
                .insertItem(new FvDataString("AlarmId", id)).insertItem(new FvDataString("NewState", "AckSent")));
        // The acknowledgement is the first message that the fake Comm receives.
        FvDataList ack = comm.awaitMessage(1, 5000);
        assertEquals("4", ack.findValueAsString("MessageData/MessageType", null));
        assertEquals("1", ack.findValueAsString("MessageData/Macro", null));
        assertEquals("130", ack.findValueAsString("MessageData/Context/GATSCtx", null));
        assertEquals("Ack_AlarmType_1", ack.findValueAsString("MessageData/Tokens/170", null));
        // After AckSent the listed State reads "3".
        assertEquals("3", view(client, "All_REQ", "All_IND", 2).findValueAsString(id + "/State", null));

        client.sendPublicAppEventMessage("AlarmMgr", "Delete", "REQ", new FvDataList("List").insertItem(new FvDataString("AlarmId", id)));
        assertNotNull(await(client, "Delete", "Success_IND"));
        // After the delete the list has no items.
        assertEquals(0, view(client, "All_REQ", "All_IND", 3).getNumItems());
    }
}
