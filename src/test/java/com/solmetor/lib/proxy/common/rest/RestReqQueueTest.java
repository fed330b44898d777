/*
 * Runs a RestReqQueue against a local HTTP server that fails the first call with 503 and answers
 * every later one. A queued latest-data request must wait for the GatsAuth token, then be retried
 * after the failure until the callback receives the answer. The RestErrorTracker must count the
 * failure once.
 */
package com.solmetor.lib.proxy.common.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.sun.net.httpserver.HttpServer;
import com.torlerel.android.util.RestRequest;
import com.solmetor.lib.proxy.common.remoterequest.RemoteRequestTccRest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Interceptor;

/** A queued TCC REST request waits for the GatsAuth token, is retried after a failed call (which is counted) and answers its callback. */
@RunWith(RobolectricTestRunner.class)
public class RestReqQueueTest {
    private HttpServer mServer;

    @After
    public void tearDown() {
        // Stop delay 0 closes the server at once.
        if (mServer != null) mServer.stop(0);
    }

    @Test
    public void failedCallIsRetriedUntilTheBackendAnswers() throws Exception {
        AtomicInteger calls = new AtomicInteger();
        List<String> queries = new CopyOnWriteArrayList<>();
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", ex -> {
            queries.add(ex.getRequestURI().toString());
            // The first call sees count 1 and fails with 503; every later call sees more than 1
            // and gets 200 with the asset list.
            boolean ok = calls.incrementAndGet() > 1;
            byte[] body = (ok ? "{\"list\":[{\"ASSET\":{\"NAME\":{\"v\":\"TR-1\"}}}]}" : "{}").getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(ok ? 200 : 503, body.length);
            try (OutputStream os = ex.getResponseBody()) { os.write(body); }
        });
        mServer.start();
        int port = mServer.getAddress().getPort();
        // the test points the client at the loopback server
        Interceptor loopback = chain -> chain.proceed(chain.request().newBuilder()
                .url(chain.request().url().newBuilder().scheme("http").host("127.0.0.1").port(port).build()).build());

        GatsAuth auth = new GatsAuth(validTo -> "ctx-1", false);
        RestReqQueue.RETRY_DELAY_MS = 100;
        RestErrorTracker errors = new RestErrorTracker();
        RestReqQueue queue = new RestReqQueue(auth, new TccRestClient(loopback, auth, errors, false, TccRestClient.TccEnvironment.STAGING));
        queue.start();

        LinkedBlockingQueue<RestResponse> answers = new LinkedBlockingQueue<>();
        RemoteRequestTccRest client = new RemoteRequestTccRest("TPMS", new RestRequest("ReqTpms", "/REST/v1/assets/latestData/?fmt=DP&whitelist=TPMS,ASSET_NAME"),
                answers::add, queue, QueuedRestReq.QueuedRestReqType.LD_GET);
        client.setRequestInterval(30);
        client.runRequest();

        // no call before the token is there
        Thread.sleep(300);
        // After 300 ms the server has still seen no call.
        assertEquals(0, calls.get());
        auth.runRequest();
        // The TTL is given in epoch seconds, 600 s ahead.
        auth.onRepsonse("{\"GatsAuth\":{\"Ctx\":\"ctx-1\",\"AssetId\":\"A1\",\"Token\":\"t\",\"TTL\":\"" + (System.currentTimeMillis() / 1000 + 600) + "\"}}");

        RestResponse answer = answers.poll(10, TimeUnit.SECONDS);
        assertNotNull(answer);
        assertEquals(RestResponse.ResponseCode.OK, answer.getCode());
        assertEquals("TPMS", answer.getReqId());
        assertEquals("TR-1", answer.getData().getJSONArray("list").getJSONObject(0).getJSONObject("ASSET").getJSONObject("NAME").getString("v"));
        // Two calls in all: the failed one and one retry.
        assertEquals(2, calls.get());
        // The retried call goes to the request path with a prefix put in front of it.
        assertEquals("/api/tcc-rest/tcc/REST/v1/assets/latestData/?fmt=DP&whitelist=TPMS,ASSET_NAME", queries.get(1));
        // the failed call is counted for the system state, once
        com.torlerel.rt.core.fvdata.FvDataList counted = errors.getAndResetErrorMap();
        // The 503 of the latest-data call is stored under "ld_503" with count 1.
        assertEquals("1", counted.getValueAsString("ld_503", null));
        // getAndResetErrorMap empties the map, so a second read has no items.
        assertEquals(0, errors.getAndResetErrorMap().getNumItems());
    }
}
