/*
 * Checks that the system notifications component stores a batch of notes, drops a repeated note
 * and counts unread notes, all through a recorder client. It also checks that notes can be moved
 * to Read one at a time or all at once, and then deleted. The second test shows that a batch is
 * stored whole or not at all: one bad note fails the batch and leaves the store empty. Replies of
 * one kind are counted, so each view passes the number of replies of that kind seen so far.
 */
package com.torlerel.android.comp.sysnotifications;

import static com.torlerel.android.comp.CompTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.torlerel.android.comp.CompTestSupport;
import com.torlerel.rt.core.TestRuntime;
import com.torlerel.rt.core.fvdata.FvDataList;
import com.torlerel.rt.core.fvdata.FvDataString;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CompSysNotificationsTest {
    private final TestRuntime mRuntime = new TestRuntime();

    @After
    public void tearDown() throws InterruptedException {
        mRuntime.stop();
    }

    /**
     * Every note built here has the same type, content and event time, so two notes with the same
     * title are identical.
     */
    private static FvDataList note(String title) {
        return new FvDataList("SysNote").insertItem(new FvDataString("Type", "1"))
                .insertItem(new FvDataString("Title", title)).insertItem(new FvDataString("Content", "text"))
                .insertItem(new FvDataString("EventTime", "1000"));
    }

    /**
     * Sends an empty view request and returns the SysNotes list of the n-th reply of the given
     * kind.
     */
    private FvDataList view(TestRuntime.Recorder client, String request, String reply, int n) throws InterruptedException {
        client.sendPublicAppEventMessage("SysNotifications", "View", request, new FvDataList("List"));
        return ((FvDataList) await(client, "View", reply, n, 5000).mData).getItem("SysNotes", FvDataList.class);
    }

    @Test
    public void notificationsAreStoredListedCountedReadAndDeleted() throws Exception {
        CompSysNotifications notes = new CompSysNotifications("SysNotifications", RuntimeEnvironment.getApplication());
        TestRuntime.Recorder client = CompTestSupport.client("client", "SysNotifications");
        mRuntime.start(notes, client);

        client.sendPublicAppEventMessage("SysNotifications", "Received", "REQ",
                new FvDataList("List").insertItem(note("A")).insertItem(note("B")).insertItem(note("A")));
        assertNotNull(await(client, "Received", "Success_IND"));
        FvDataList received = view(client, "Received_REQ", "Received_IND", 1);
        // Three notes go in but only two are listed, because the second A repeats the first.
        assertEquals(2, received.getNumItems());
        // Both stored notes count as new until their state changes; marking the first listed note
        // Read by its feature drops the count to 1.
        assertEquals("2", view(client, "ReceivedCntNew_REQ", "ReceivedCntNew_IND", 1).findValueAsString("row0/cnt", null));

        // the requesters (the app manager's set-state queries) get their answers
        client.sendPublicAppEventMessage("SysNotifications", "SetState", "REQ", new FvDataList("List")
                .insertItem(new FvDataString("SysNoteId", received.getItemAt(0).getFeature())).insertItem(new FvDataString("NewState", "Read")));
        assertNotNull(await(client, "SetState", "Success_IND"));
        assertEquals("1", view(client, "ReceivedCntNew_REQ", "ReceivedCntNew_IND", 2).findValueAsString("row0/cnt", null));

        // Moving every note still in Received to Read takes the last new one, so the count drops
        // from 1 to 0.
        client.sendPublicAppEventMessage("SysNotifications", "SetStateAll", "REQ", new FvDataList("List")
                .insertItem(new FvDataString("OldState", "Received")).insertItem(new FvDataString("NewState", "Read")));
        assertNotNull(await(client, "SetStateAll", "Success_IND"));
        assertEquals("0", view(client, "ReceivedCntNew_REQ", "ReceivedCntNew_IND", 3).findValueAsString("row0/cnt", null));

        client.sendPublicAppEventMessage("SysNotifications", "DeleteAll", "REQ", null);
        assertNotNull(await(client, "DeleteAll", "Success_IND"));
        assertEquals(0, view(client, "All_REQ", "All_IND", 1).getNumItems());
    }

    @Test
    public void aBatchThatIsNotStoredIsReportedFailed() throws Exception {
        TestRuntime.Recorder client = CompTestSupport.client("client", "SysNotifications");
        mRuntime.start(new CompSysNotifications("SysNotifications", RuntimeEnvironment.getApplication()), client);

        // EventTime here is not a number, and Type and Content are missing, unlike the notes built
        // by note().
        FvDataList late = new FvDataList("SysNote").insertItem(new FvDataString("Title", "B")).insertItem(new FvDataString("EventTime", "later"));
        client.sendPublicAppEventMessage("SysNotifications", "Received", "REQ", new FvDataList("List").insertItem(note("A")).insertItem(late));
        // Note A is valid, yet nothing is stored, as the empty All list shows.
        assertNotNull(await(client, "Received", "Failed_IND"));
        assertEquals(0, view(client, "All_REQ", "All_IND", 1).getNumItems());
    }
}
