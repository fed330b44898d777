/*
 * Checks that a remote server request arriving from Comm as a macro 127 message is handed to the
 * configuration component, and that its answer goes back to Comm as macro 127. The gateway
 * recorder plays Comm's incoming side, and the fake Comm collects the outgoing reply.
 */
package com.torlerel.android.comp.remotesrv;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.torlerel.android.comp.CompTestSupport;
import com.torlerel.android.comp.config.CompConfig;
import com.torlerel.rt.core.TestRuntime;
import com.torlerel.rt.core.fvdata.FvDataArray;
import com.torlerel.rt.core.fvdata.FvDataList;
import com.torlerel.rt.core.fvdata.FvDataLong;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CompRemoteSrvTest {
    private final TestRuntime mRuntime = new TestRuntime();

    @After
    public void tearDown() throws InterruptedException {
        mRuntime.stop();
    }

    @Test
    public void serverRequestIsAnsweredAsMacro127() throws Exception {
        CompTestSupport.FakeComm comm = new CompTestSupport.FakeComm();
        TestRuntime.Recorder gateway = CompTestSupport.client("gateway");
        // CompConfig is started as well, since the request addresses its ConfigDB write handler.
        mRuntime.start(new CompConfig("Config", RuntimeEnvironment.getApplication()),
                new CompRemoteSrv("RemoteSrv", true, false), comm, gateway);

        // The request is the same kind of write as in the config test, a message with Srv, Elem,
        // Evnt and Data, serialised after the xml::fv::srv:: prefix.
        String request = "xml::fv::srv::<d><l f=\"Message\"><s f=\"Srv\">SrvConfWriteParams</s><s f=\"Elem\">ConfigDB</s>"
                + "<s f=\"Evnt\">Write_REQ</s><l f=\"Data\"><s f=\"Ctx\">srv1</s><l f=\"DYNCFG\"><l f=\"CPARAMS\">"
                + "<u f=\"p_enable_msgs\">0</u></l></l></l></l></d>";
        // The request travels as raw bytes in ISO-8859-1, the same charset the reply is decoded
        // with below.
        gateway.sendPublicAppEventMessage("Comm", "GatsMsg", "Received_IND", new FvDataList("GatsMsg")
                .insertItem(new FvDataLong("MessageType", 1)).insertItem(new FvDataLong("Macro", 127))
                .insertItem(new FvDataArray("Binary", request.getBytes(StandardCharsets.ISO_8859_1))));

        FvDataList reply = comm.awaitMessage(1, 5000);
        assertNotNull(reply);
        String content = new String(reply.findItem("MessageData/Content", FvDataArray.class).mValue, StandardCharsets.ISO_8859_1);
        assertTrue(content, content.startsWith("xml::fv::srv::"));
        // The reply is the Write_IND event serialised the same way, with the written value echoed
        // back.
        assertTrue(content, content.contains("<s f=\"Evnt\">Write_IND</s>"));
        assertTrue(content, content.contains("<u f=\"p_enable_msgs\">0</u>"));
        assertTrue(reply.findValueAsString("MessageData/Macro", "").equals("127"));
    }
}
