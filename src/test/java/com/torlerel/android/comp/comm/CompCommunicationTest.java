/*
 * Runs CompCommunication with a test service that fails its first send with a
 * RecoverableException. A message that fails stays queued and reports SendError. The next queued
 * message triggers another pass that sends the old message first, then the new one. A second test
 * names a service that is not running and expects a SendError.
 */
package com.torlerel.android.comp.comm;

import static com.torlerel.android.comp.CompTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.torlerel.android.comp.CompTestSupport;
import com.torlerel.rt.core.Component;
import com.torlerel.rt.core.TestRuntime;
import com.torlerel.rt.core.event.AppEvent;
import com.torlerel.rt.core.fvdata.FvDataList;
import com.torlerel.rt.core.fvdata.FvDataLong;
import com.torlerel.rt.core.fvdata.FvDataString;
import com.torlerel.rt.core.fvdata.IFvData;
import com.torlerel.rt.core.msg.ETFMessage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CompCommunicationTest {
    private final TestRuntime mRuntime = new TestRuntime();

    @After
    public void tearDown() throws InterruptedException {
        mRuntime.stop();
    }

    /** A comm service whose first transmission fails for a passing reason. */
    static class FlakyService extends Component implements ICommService {
        /**
         * Holds one "uri value" entry for each successful send, in the order they went out.
         */
        final List<String> sent = new CopyOnWriteArrayList<>();
        /**
         * Counts every call, including the failing one.
         */
        int calls;

        FlakyService() {
            super("FlakySrv");
        }

        @Override
        public IFvData sendMessage(String uri, IFvData data) throws RecoverableException {
            // The post-increment sees 0 only on the first call, so only that call throws.
            if (calls++ == 0) {
                throw new RecoverableException("no link");
            }
            sent.add(uri + " " + data.getValue());
            // This reply comes back to the client as the Reply item of the Sent event.
            return new FvDataString("Reply", "ok");
        }

        @Override
        public void trigger(ETFMessage msg) {
        }

        @Override
        public void onTimer(int timerId) {
        }
    }

    /**
     * The Name must match the service component's name, FlakySrv. Ctx lets the test tell the
     * messages apart in the events.
     */
    private static FvDataList message(String ctx, String text) {
        return new FvDataList("MainList")
                .insertItem(new FvDataList("ServiceData")
                        .insertItem(new FvDataString("Name", "FlakySrv"))
                        .insertItem(new FvDataString("Uri", "test://dest"))
                        .insertItem(new FvDataString("Ctx", ctx)))
                .insertItem(new FvDataString("MessageData", text));
    }

    @Test
    public void queuedMessagesGoThroughTheNamedServiceWithRetry() throws Exception {
        CompCommunication comm = new CompCommunication("Comm", RuntimeEnvironment.getApplication());
        // Connectivity always reports true, so only the service decides whether a send fails.
        comm.setConnectivityInfo(() -> true);
        FlakyService service = new FlakyService();
        TestRuntime.Recorder client = CompTestSupport.client("client", "Comm");
        mRuntime.start(service, comm, client);

        client.sendPublicAppEventMessage("Comm", "Msg_REQ", "Send", message("m1", "first"));
        // The message is queued before it fails: Queued is awaited first, then SendError.
        assertNotNull(await(client, "Msg_IND", "Queued"));
        AppEvent error = await(client, "Msg_IND", "SendError");
        assertEquals("m1", ((FvDataList) error.mData).findValueAsString("ServiceData/Ctx", null));

        // the next message triggers the queue again: the first one is retried before it
        client.sendPublicAppEventMessage("Comm", "Msg_REQ", "Send", message("m2", "second"));
        AppEvent sent1 = await(client, "Msg_IND", "Sent", 1, 5000);
        AppEvent sent2 = await(client, "Msg_IND", "Sent", 2, 5000);
        assertEquals("m1", ((FvDataList) sent1.mData).findValueAsString("ServiceData/Ctx", null));
        // The service's reply is attached to the Sent event of m1.
        assertEquals("ok", ((FvDataList) sent1.mData).getValueAsString("Reply", null));
        assertEquals("m2", ((FvDataList) sent2.mData).findValueAsString("ServiceData/Ctx", null));
        // Only the two successful sends are recorded, m1 before m2.
        assertEquals("[test://dest first, test://dest second]", service.sent.toString());

        client.sendPublicAppEventMessage("Comm", "Cleanup", "REQ", null);
        FvDataList cleanup = (FvDataList) await(client, "Cleanup", "IND").mData;
        // After both sends the cleanup reports 0 rows deleted.
        assertEquals(0, cleanup.getItem("NumRowsDeleted", FvDataLong.class).mValue);
    }

    @Test
    public void messageForAnUnknownServiceIsReportedAsSendError() throws Exception {
        CompCommunication comm = new CompCommunication("Comm", RuntimeEnvironment.getApplication());
        comm.setConnectivityInfo(() -> true);
        TestRuntime.Recorder client = CompTestSupport.client("client", "Comm");
        // No FlakySrv is started, so the named service does not exist.
        mRuntime.start(comm, client);

        client.sendPublicAppEventMessage("Comm", "Msg_REQ", "Send", message("m1", "x"));
        assertNotNull(await(client, "Msg_IND", "SendError"));
    }
}
