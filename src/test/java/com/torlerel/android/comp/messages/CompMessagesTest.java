/*
 * Drives the messages component through a recorder client and a fake Comm. Received messages are
 * stored and listed, reading one sends an acknowledgement, and a sent text goes to Comm and
 * changes state once Comm reports it sent; DeleteAll then empties the store. The view helper asks
 * for the list between one user and one partner, while the second test adds a type filter to that
 * request. Replies of the same kind are counted, so each call to await passes how many replies of
 * that kind the test has already asked for.
 */
package com.torlerel.android.comp.messages;

import static com.torlerel.android.comp.CompTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.torlerel.android.comp.CompTestSupport;
import com.torlerel.rt.core.TestRuntime;
import com.torlerel.rt.core.fvdata.FvDataArray;
import com.torlerel.rt.core.fvdata.FvDataList;
import com.torlerel.rt.core.fvdata.FvDataLong;
import com.torlerel.rt.core.fvdata.FvDataString;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CompMessagesTest {
    private final TestRuntime mRuntime = new TestRuntime();

    @After
    public void tearDown() throws InterruptedException {
        mRuntime.stop();
    }

    /**
     * Builds a message of type 1 from sender to recipient; the first test adds a DocContext to it,
     * and its GATSCtx later shows up in the acknowledgement.
     */
    private static FvDataList message(String sender, String recipient, String content) {
        return new FvDataList("Message").insertItem(new FvDataString("Type", "1"))
                .insertItem(new FvDataString("Sender", sender)).insertItem(new FvDataString("Recipient", recipient))
                .insertItem(new FvDataString("Content", content));
    }

    /**
     * Sends a view request for user drv and partner disp and returns the Messages list of the
     * reply; n must be the running count of that reply kind, for example 2 for the second
     * Received_IND.
     */
    private FvDataList view(TestRuntime.Recorder client, String request, String reply, int n) throws InterruptedException {
        client.sendPublicAppEventMessage("Messages", "View", request, new FvDataList("List")
                .insertItem(new FvDataString("User", "drv")).insertItem(new FvDataString("Partner", "disp")));
        return ((FvDataList) await(client, "View", reply, n, 5000).mData).getItem("Messages", FvDataList.class);
    }

    @Test
    public void messagesAreReceivedReadSentAndDeleted() throws Exception {
        CompTestSupport.FakeComm comm = new CompTestSupport.FakeComm();
        TestRuntime.Recorder client = CompTestSupport.client("client", "Messages");
        mRuntime.start(new CompMessages("Messages", RuntimeEnvironment.getApplication(), false), comm, client);

        client.sendPublicAppEventMessage("Messages", "Received", "REQ", new FvDataList("List").insertItem(
                message("disp", "drv", "hello").insertItem(new FvDataList("DocContext").insertItem(new FvDataLong("OrderId", 3))
                        .insertItem(new FvDataLong("ApplId", 100)).insertItem(new FvDataLong("GATSCtx", 140)))));
        assertNotNull(await(client, "Received", "Success_IND"));
        assertEquals("1", view(client, "ReceivedCntNew_REQ", "ReceivedCntNew_IND", 1).findValueAsString("row0/cnt", null));
        // The test uses the feature of the first listed item as the MessageId for SetRead.
        String received = view(client, "Received_REQ", "Received_IND", 1).getItemAt(0).getFeature();

        // reading a message acknowledges it to the backend (macro 1, type 4) in its context
        client.sendPublicAppEventMessage("Messages", "SetRead", "REQ", new FvDataList("List").insertItem(new FvDataString("MessageId", received)));
        assertNotNull(await(client, "Update", "IND"));
        // The fake Comm numbers messages in arrival order, so the acknowledgement is message 1 and
        // the outgoing text is message 2.
        FvDataList ack = comm.awaitMessage(1, 5000);
        assertEquals("4", ack.findValueAsString("MessageData/MessageType", null));
        assertEquals("140", ack.findValueAsString("MessageData/Context/GATSCtx", null));

        // a text goes out as macro 0 and is marked sent when Comm reports it sent
        client.sendPublicAppEventMessage("Messages", "Send", "REQ", new FvDataList("List").insertItem(message("drv", "disp", "on my way")));
        assertNotNull(await(client, "Send", "Success_IND"));
        FvDataList text = comm.awaitMessage(2, 5000);
        assertEquals("0", text.findValueAsString("MessageData/Macro", null));
        // Content leaves as a byte array, and decoding it as ISO-8859-1 gives back the text.
        assertEquals("on my way", new String(text.findItem("MessageData/Content", FvDataArray.class).mValue, StandardCharsets.ISO_8859_1));
        // Feeding the outgoing message's own ServiceData back as a Sent indication lets the
        // component match it to the stored text, which yields the second Update IND.
        client.sendPublicAppEventMessage("Comm", "Msg_IND", "Sent", new FvDataList("MainList").insertItem(text.getItem("ServiceData")));
        assertNotNull(await(client, "Update", "IND", 2, 5000));
        FvDataList all = view(client, "All_REQ", "All_IND", 1);
        assertEquals(2, all.getNumItems());
        for (int i = 0; i < all.getNumItems(); i++) {
            FvDataList m = (FvDataList) all.getItemAt(i);
            // The sent text and the received message end up with different State values, 12 and 2.
            assertEquals("on my way".equals(m.getValueAsString("Content", null)) ? "12" : "2", m.getValueAsString("State", null));
        }

        client.sendPublicAppEventMessage("Messages", "DeleteAll", "REQ", null);
        assertNotNull(await(client, "DeleteAll", "IND"));
        // The n of 2 is needed because All_IND was already answered once before the delete.
        assertEquals(0, view(client, "All_REQ", "All_IND", 2).getNumItems());
    }

    @Test
    public void receivedListHoldsOnlyTheRequestedType() throws Exception {
        TestRuntime.Recorder client = CompTestSupport.client("client", "Messages");
        mRuntime.start(new CompMessages("Messages", RuntimeEnvironment.getApplication(), false), new CompTestSupport.FakeComm(), client);

        client.sendPublicAppEventMessage("Messages", "Received", "REQ", new FvDataList("List")
                .insertItem(message("disp", "drv", "text"))
                .insertItem(new FvDataList("Message").insertItem(new FvDataString("Type", "3")).insertItem(new FvDataString("Content", "task"))));
        assertNotNull(await(client, "Received", "Success_IND"));
        // Asking with Type 3 and no user or partner lists the type 3 message, whose id the test
        // then marks as read.
        client.sendPublicAppEventMessage("Messages", "View", "Received_REQ", new FvDataList("List").insertItem(new FvDataString("Type", "3")));
        String task = ((FvDataList) await(client, "View", "Received_IND", 1, 5000).mData).getItem("Messages", FvDataList.class).getItemAt(0).getFeature();
        client.sendPublicAppEventMessage("Messages", "SetRead", "REQ", new FvDataList("List").insertItem(new FvDataString("MessageId", task)));
        assertNotNull(await(client, "Update", "IND"));

        // the read message of type 3 is not in the list of type 1
        FvDataList received = view(client, "Received_REQ", "Received_IND", 2);
        // The view is the second Received_IND reply, hence the n of 2, and it holds a single item.
        assertEquals(1, received.getNumItems());
        assertEquals("text", ((FvDataList) received.getItemAt(0)).getValueAsString("Content", null));
    }
}
