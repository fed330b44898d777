/*
 * Exercises core Runtime messaging with TestRuntime.Recorder components. It covers filtering by
 * service alone versus service, object and event, and replies routed to the requester. It also
 * covers private messages reaching only their target, and timers on a separate messaging thread.
 * The per-instance TestRuntime is stopped after each test, which shuts the Runtime down and joins
 * its thread.
 */
package com.torlerel.rt.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.torlerel.rt.core.event.AppEvent;
import com.torlerel.rt.core.fvdata.FvDataString;
import com.torlerel.rt.core.msg.AppEventSubscriber;
import com.torlerel.rt.core.msg.Messaging;

import org.junit.After;
import org.junit.Test;

public class RuntimeTest {
    private final TestRuntime mRuntime = new TestRuntime();

    @After
    public void tearDown() throws InterruptedException {
        mRuntime.stop();
    }

    @Test
    public void subscribedEventsReachOnlyMatchingSubscribers() throws Exception {
        TestRuntime.Recorder byService = new TestRuntime.Recorder("byService",
                c -> Messaging.addSubscriber(1, new AppEventSubscriber("Orders", c.getCompId(), 0L)));
        TestRuntime.Recorder byEvent = new TestRuntime.Recorder("byEvent",
                c -> Messaging.addSubscriber(1, new AppEventSubscriber("Orders", "Job", "Ack_REQ", c.getCompId(), 0L)));
        TestRuntime.Recorder sender = new TestRuntime.Recorder("sender", null);
        mRuntime.start(byService, byEvent, sender);

        sender.sendPublicAppEventMessage("Orders", "Job", "Delete_REQ", null);
        sender.sendPublicAppEventMessage("Orders", "Job", "Ack_REQ", null);
        // Same object and event but service Messages, which no subscriber matches.
        sender.sendPublicAppEventMessage("Messages", "Job", "Ack_REQ", null);

        assertNotNull(byEvent.await("Ack_REQ"));
        // Counting after Ack_REQ arrives relies on Delete_REQ, sent first, having been delivered
        // before it, which gives the count of 2 below.
        assertNotNull(byService.await("Ack_REQ"));
        assertEquals(2, byService.events.size());
        assertEquals(1, byEvent.events.size());
        // The sender never subscribed, so it receives none of its own messages.
        assertTrue(sender.events.isEmpty());
    }

    @Test
    public void replyReachesRequesterAndPrivateMessageOnlyItsTarget() throws Exception {
        TestRuntime.Recorder server = new TestRuntime.Recorder("server",
                c -> Messaging.addSubscriber(1, new AppEventSubscriber("Srv", c.getCompId(), 0L)));
        TestRuntime.Recorder client = new TestRuntime.Recorder("client", null);
        TestRuntime.Recorder other = new TestRuntime.Recorder("other", null);
        mRuntime.start(server, client, other);
        assertNotEquals(client.getCompId(), other.getCompId());
        assertEquals(client, Runtime.getComponent("client"));

        client.sendPublicAppEventMessage("Srv", "Read", "REQ", new FvDataString("Ctx", "1"));
        assertNotNull(server.await("REQ"));
        // server.last is the message that carried REQ, so the reply goes back to the client
        // without naming it.
        server.sendReplyMessage(server.last, "Srv", "Read", "RESP", null);
        // The last two arguments are the target component id and, as the timer test shows, the
        // thread to deliver on.
        client.sendPrivateAppEventMessage("Priv", "To", "Other", null, other.getCompId(), 0L);

        AppEvent reply = client.await("RESP");
        assertNotNull(reply);
        assertNotNull(other.await("Other"));
        assertEquals(1, other.events.size());
        // delivered in order on the framework thread: had it reached the server, it would be there now
        assertEquals(1, server.events.size());
    }

    @Test
    public void timerCallsOnTimerAndMessagingThreadDeliversOnItsOwnThread() throws Exception {
        final long[] threadId = {0};
        // On load the worker starts its own messaging thread and a 50 ms timer on it. The array
        // carries the returned thread id out of the lambda.
        TestRuntime.Recorder worker = new TestRuntime.Recorder("worker", c -> {
            threadId[0] = Messaging.startMessagingThread("worker");
            Messaging.setTimer(threadId[0], 50);
        });
        mRuntime.start(worker);

        // Passing threadId[0] routes the message to the worker's thread. The assert below checks
        // that trigger ran on a thread with that id.
        worker.sendPrivateAppEventMessage("W", "E", "Go", null, worker.getCompId(), threadId[0]);
        assertNotNull(worker.await("Go"));
        assertEquals(threadId[0], (long) worker.threads.get(0));
        // Waits up to about two seconds for a timer callback with id 2, the id this test expects
        // setTimer on that thread to produce.
        for (int i = 0; i < 100 && !worker.timers.contains(2); i++) {
            Thread.sleep(20);
        }
        assertTrue(worker.timers.contains(2));
    }
}
