package com.solmetor.lib.proxy.common.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.cargofleet.standin.TccRestStandIn;
import com.torlerel.android.comp.CompTestSupport;
import com.torlerel.rt.comp.datamgr.CompDataMgr;
import com.torlerel.rt.core.TestRuntime;
import com.torlerel.rt.core.fvdata.FvDataList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** A latest-data request of CompRestConnMgr, pointed at the TCC REST stand-in by its setting, is answered. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CompRestConnMgrTest {
    private final TestRuntime mRuntime = new TestRuntime();

    @After
    public void tearDown() throws InterruptedException {
        mRuntime.stop();
    }

    @Test
    public void latestDataRequestIsAnsweredOnceTheTokenIsThere() throws Exception {
        try (TccRestStandIn backend = new TccRestStandIn().pointAppAtIt()) {
            // Any call to this path gets status 200 and this body.
            backend.answer("assets/latestData/", 200, "{\"list\":[{\"ASSET\":{\"NAME\":{\"v\":\"TR-1\"}}}]}");
            CompTestSupport.FakeComm comm = new CompTestSupport.FakeComm();
            CompRestConnMgr mgr = new CompRestConnMgr("CompRestConnMgr", RuntimeEnvironment.getApplication(), true, false,
                    TccRestClient.TccEnvironment.PROD);
            mRuntime.start(new CompDataMgr(), comm, mgr);
            LinkedBlockingQueue<RestResponse> answers = new LinkedBlockingQueue<>();
            // The answer reaches the test through the queue that the callback fills.
            mgr.reqLatestData("A1", "TPMS", answers::add, 60L);

            // about 20 s after the start GatsAuth asks for the token (macro 31, type 39); the answer names its ctx
            FvDataList tokens = comm.awaitMessage(1, 30000).findItem("MessageData/Tokens", FvDataList.class);
            assertEquals("39", tokens.getValueAsString("170", null));
            // TTL is in epoch seconds, 600 s ahead, so the token counts as valid.
            mgr.OnM31Response("{\"GatsAuth\":{\"Ctx\":\"" + tokens.getValueAsString("177", null)
                    + "\",\"AssetId\":\"A1\",\"Token\":\"tok\",\"TTL\":\"" + (System.currentTimeMillis() / 1000 + 600) + "\"}}");

            RestResponse answer = answers.poll(10, TimeUnit.SECONDS);
            assertNotNull(answer);
            assertEquals(RestResponse.ResponseCode.OK, answer.getCode());
            assertEquals("TR-1", answer.getData().getJSONArray("list").getJSONObject(0).getJSONObject("ASSET")
                    .getJSONObject("NAME").getString("v"));
            // The recorded call puts the asset id A1 in whitelist and TPMS in filter, with fmt=DP.
            assertEquals("GET assets/latestData/?fmt=DP&whitelist=A1&filter=TPMS", backend.requests().get(0).toString());
            // The token from the answer is sent as a bearer token.
            assertEquals("Bearer tok", backend.requests().get(0).authToken);
        }
    }
}
