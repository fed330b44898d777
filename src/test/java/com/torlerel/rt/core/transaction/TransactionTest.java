/*
 * Tests TransactionManager with one-action transactions. A SimpleRequestResponseAction sends a
 * Query REQ from the client to the server, and the test feeds responses to the manager by hand
 * through onResult. It advances time with onTimer. Each future completes with a context list whose
 * Status is Success, Failure or Timeout.
 */
package com.torlerel.rt.core.transaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torlerel.rt.core.TestRuntime;
import com.torlerel.rt.core.event.AppEvent;
import com.torlerel.rt.core.fvdata.FvDataList;
import com.torlerel.rt.core.msg.AppEventSubscriber;
import com.torlerel.rt.core.msg.Messaging;

import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Transactions of SimpleRequestResponseActions, driven as a component drives its TransactionManager. */
public class TransactionTest {
    private final TestRuntime mRuntime = new TestRuntime();
    /**
     * The manager is not loaded into the runtime, so only the test's own onResult and onTimer
     * calls reach it.
     */
    private final TransactionManager mManager = new TransactionManager();
    private TestRuntime.Recorder mServer;
    private TestRuntime.Recorder mClient;

    @Before
    public void setUp() throws InterruptedException {
        mServer = new TestRuntime.Recorder("server",
                c -> Messaging.addSubscriber(1, new AppEventSubscriber("Srv", "Query", c.getCompId(), 0L)));
        mClient = new TestRuntime.Recorder("client", null);
        mRuntime.start(mServer, mClient);
    }

    @After
    public void tearDown() throws InterruptedException {
        mRuntime.stop();
    }

    /**
     * Builds transaction TA with one action Query, a 3000 ms timeout, sent as the client. Part_IND
     * is an intermediate response, RESP a success and FAIL a failure. The request's Ctx is what
     * responses must match, as the tests show.
     */
    private Future<FvDataList> start(String ctx) {
        Transaction transaction = new Transaction.Builder().setName("TA")
                .addAction(new SimpleRequestResponseAction.Builder("Query", 3000, mClient.getCompId())
                        .setRequest("Srv", "Query", "REQ", new FvDataList.Builder("Req").insertString("Ctx", ctx).toFvList())
                        .addResponse("Srv", "Query", "Part_IND", SimpleRequestResponseAction.RESPONSE_RESULT_INTERMEDIATE)
                        .addResponse("Srv", "Query", "RESP", SimpleRequestResponseAction.RESPONSE_RESULT_SUCCESS)
                        .addResponse("Srv", "Query", "FAIL", SimpleRequestResponseAction.RESPONSE_RESULT_FAIL)
                        .create())
                .create();
        return mManager.startTransactionWithFuture(transaction, null);
    }

    /**
     * Builds a response as the server would send it, carrying the Ctx that decides which
     * transaction it belongs to.
     */
    private static AppEvent answer(String event, String ctx) {
        return new AppEvent("Srv", "Query", event, new FvDataList.Builder("Resp").insertString("Ctx", ctx).toFvList());
    }

    @Test
    public void succeedsOnMatchingResponseAfterIntermediateOnes() throws Exception {
        Future<FvDataList> result = start("42");
        assertTrue(mServer.await("REQ") != null);
        mManager.onResult(answer("Part_IND", "42"));
        // A RESP with a different Ctx does not belong to this transaction, so the future stays
        // open.
        mManager.onResult(answer("RESP", "other"));
        assertEquals(false, result.isDone());
        mManager.onResult(answer("RESP", "42"));
        FvDataList context = result.get(1, TimeUnit.SECONDS);
        assertEquals("Success", context.getValueAsString("Status", ""));
        // Both matching responses, the intermediate and the final one, are kept under
        // Actions/Query/Results; the non-matching one is not.
        assertEquals(2, context.findItem("Actions/Query/Results", FvDataList.class).getNumItems());
    }

    @Test
    public void failsOnFailResponseAndTimesOutWithoutOne() throws Exception {
        Future<FvDataList> failed = start("1");
        // The FAIL is fed without first awaiting the REQ at the server, and it still completes the
        // future with Failure.
        mManager.onResult(answer("FAIL", "1"));
        assertEquals("Failure", failed.get(1, TimeUnit.SECONDS).getValueAsString("Status", ""));

        Future<FvDataList> timedOut = start("2");
        // Each call advances 1000 ms. After two calls, 2000 ms is under the 3000 ms timeout and
        // the future is open; after four, 4000 ms, it has ended with Timeout.
        mManager.onTimer(1000);
        mManager.onTimer(1000);
        assertEquals(false, timedOut.isDone());
        mManager.onTimer(1000);
        mManager.onTimer(1000);
        assertEquals("Timeout", timedOut.get(1, TimeUnit.SECONDS).getValueAsString("Status", ""));
    }
}
