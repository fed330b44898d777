/*
 * Sends a REST request as a radio message through a fake Comm component and builds the backend's
 * JSON answer from the context that went out. The answer is fed back into the REST connection
 * manager, and DataMgr and the TPMS handler are then checked. The runtime is started for each test
 * and stopped afterwards.
 */
package com.solmetor.lib.proxy.common.remoterequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;

import com.torlerel.android.comp.CompTestSupport;
import com.torlerel.android.util.RestRequest;
import com.torlerel.rt.comp.datamgr.CompDataMgr;
import com.torlerel.rt.comp.datamgr.IDataMgr;
import com.torlerel.rt.comp.datamgr.SignalStatus;
import com.torlerel.rt.core.Runtime;
import com.torlerel.rt.core.TestRuntime;
import com.torlerel.rt.core.fvdata.FvDataArray;
import com.torlerel.rt.core.fvdata.FvDataList;
import com.solmetor.lib.proxy.common.appmgr.handler.TpmsHandler;
import com.solmetor.lib.proxy.common.rest.CompRestConnMgr;
import com.solmetor.lib.proxy.common.rest.IRestConnMgr;

import eu.ralvara.common.model.TPMS;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;

/** A REST request sent as macro 125: its JSON answer is parsed into DataMgr signals, which the TPMS handler reads. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MacroRestAnswerTest {
    private final TestRuntime mRuntime = new TestRuntime();

    @After
    public void tearDown() throws InterruptedException {
        mRuntime.stop();
    }

    @Test
    public void backendJsonBecomesTheTpmsSignal() throws Exception {
        CompTestSupport.FakeComm comm = new CompTestSupport.FakeComm();
        // The three components share one runtime, and the manager is looked up by the name it is
        // given here.
        mRuntime.start(new CompDataMgr(), comm,
                new CompRestConnMgr("CompRestConnMgr", RuntimeEnvironment.getApplication(), false, false, null));
        IRestConnMgr rest = (IRestConnMgr) Runtime.getComponent("CompRestConnMgr");
        TpmsHandler tpmsHandler = new TpmsHandler(60);

        IRemoteRequestClient client = rest.createRemoteRequestClient("TPMS", new RestRequest("ReqTpms", "/REST/v1/assets/latestData/?whitelist=TPMS"), null);
        client.addReplyParser(new JsonToSignalParserTPMS());
        client.runRequest();
        // Waits up to 2 s for the first message handed to the fake Comm.
        FvDataList request = comm.awaitMessage(1, 2000);
        assertEquals("125", request.findValueAsString("MessageData/Macro", null));
        // The request's context is prefixed with "M125:". Stripping it, as in "M125:abc" to "abc",
        // yields the Ctx that the answer must carry so that it is matched to this client.
        String ctx = request.findValueAsString("ServiceData/Ctx", "").substring("M125:".length());

        // One asset with two tire pressures, 1L and 1R, under the TPMS block.
        String json = "{\"Ctx\":\"" + ctx + "\",\"R\":[{\"D\":{\"list\":[{\"ASSET\":{\"NAME\":{\"v\":\"TR-1\"}},\"TPMS\":{"
                + "\"BD_TPMS_WARNING_GLOBAL\":{\"v\":0,\"t\":\"2026-12-15T12:00:00.000Z\"},"
                + "\"BD_TPMS_PRESSURES\":{\"t\":\"2026-12-15T12:00:00.000Z\",\"v\":{\"1L\":8.5,\"1R\":8.4}}}}]}}]}";
        // The answer arrives as the Binary item of a message list, encoded like the radio
        // payloads.
        rest.saveServerAnswerToDataMgr(new FvDataList("Msg").insertItem(new FvDataArray("Binary", json.getBytes(StandardCharsets.ISO_8859_1))));

        IDataMgr dataMgr = (IDataMgr) Runtime.getComponent("DataMgr");
        assertEquals(SignalStatus.VALID, dataMgr.getSignal("int_trailerdata_tpms").getStatus());
        TPMS tpms = (TPMS) tpmsHandler.queryTpms();
        assertEquals("TR-1", tpms.getAssetName());
        assertEquals(2, tpms.getTires().size());
        // The tires come out in JSON order, so the first is 1L at 8.5.
        assertEquals(Double.valueOf(8.5), tpms.getTires().get(0).getPressure());
    }
}
