/*
 * Drives CompTourReq end to end under Robolectric. A client component sends a Mine_REQ tour
 * request, and the component acknowledges it with Req_IND and hands a macro message to a FakeComm.
 * A later M247_IND answer is then turned into an Available_IND notification. The shared
 * TestRuntime is stopped in tearDown, which ends the runtime thread after the test.
 */
package com.torlerel.android.comp.tourreq;

import static com.torlerel.android.comp.CompTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.torlerel.android.comp.CompTestSupport;
import com.torlerel.rt.core.TestRuntime;
import com.torlerel.rt.core.fvdata.FvDataList;
import com.torlerel.rt.core.fvdata.FvDataString;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CompTourReqTest {
    private final TestRuntime mRuntime = new TestRuntime();

    @After
    public void tearDown() throws InterruptedException {
        mRuntime.stop();
    }

    @Test
    public void tourRequestGoesOutAndItsAnswerIsAnnounced() throws Exception {
        CompTestSupport.FakeComm comm = new CompTestSupport.FakeComm();
        TestRuntime.Recorder client = CompTestSupport.client("client", "TourReq");
        // FakeComm is loaded as a component beside CompTourReq, so it catches the macro message
        // the tour component sends out, and the test can await it.
        mRuntime.start(new CompTourReq("CompTourReq"), comm, client);

        client.sendPublicAppEventMessage("TourReq", "Tours", "Mine_REQ", new FvDataList("List")
                .insertItem(new FvDataString("driver1Id", "D1")).insertItem(new FvDataString("distance", "50"))
                .insertItem(new FvDataString("driverIdFilter", "D1")));
        assertNotNull(await(client, "Tours", "Req_IND"));

        // Waits up to 5000 ms for one outgoing message. The asserts check that the three request
        // fields reappear as tokens 160, 165 and 171 of macro 246.
        FvDataList macro = comm.awaitMessage(1, 5000);
        assertEquals("246", macro.findValueAsString("MessageData/Macro", null));
        assertEquals("D1", macro.findValueAsString("MessageData/Tokens/160", null));
        assertEquals("50", macro.findValueAsString("MessageData/Tokens/165", null));
        assertEquals("D1", macro.findValueAsString("MessageData/Tokens/171", null));
        // TTL is compared with the current epoch milliseconds. A missing TTL falls back to "0" and
        // fails this check.
        assertTrue(Long.parseLong(macro.findValueAsString("ServiceData/TTL", "0")) > System.currentTimeMillis());

        // the backend's answer (macro 247, passed on by the tour handler)
        client.sendPublicAppEventMessage("TourReq", "Received", "M247_IND", new FvDataList("List")
                .insertItem(new FvDataString("NumTours", "2")).insertItem(new FvDataString("TourIds", "T1,T2")));
        // The cast holds only if the notification carries an FvDataList, and the TourIds string
        // must come through unchanged.
        FvDataList available = (FvDataList) await(client, "Notify", "Available_IND").mData;
        assertEquals("T1,T2", available.getValueAsString("TourIds", null));
    }
}
