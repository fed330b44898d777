/*
 * Checks that the cleanup component, once the runtime broadcasts ComponentsLoaded, asks the orders
 * component to archive and clean up, and then to archive all and archive old entries. No Android
 * context is used, so the test runs without Robolectric.
 */
package com.torlerel.android.comp.orderscleanup;

import static com.torlerel.android.comp.CompTestSupport.await;
import static org.junit.Assert.assertNotNull;

import com.torlerel.android.comp.CompTestSupport;
import com.torlerel.rt.core.TestRuntime;
import com.torlerel.rt.core.event.AppEvent;
import com.torlerel.rt.core.msg.ETFMessage;
import com.torlerel.rt.core.msg.Messaging;

import org.junit.After;
import org.junit.Test;

public class CompOrdersCleanUpTest {
    private final TestRuntime mRuntime = new TestRuntime();

    @After
    public void tearDown() throws InterruptedException {
        mRuntime.stop();
    }

    @Test
    public void componentsLoadedStartsArchiveAndCleanupThenArchiveOldOnTimer() throws Exception {
        TestRuntime.Recorder orders = CompTestSupport.client("Orders", "Orders");
        // The recorder is registered as Orders, so the requests the cleanup component addresses to
        // Orders arrive at it and no real orders component is needed.
        mRuntime.start(new CompOrdersCleanUp("DeleteOldOrders", true, true, 60), orders);

        // as the runtime thread broadcasts it once every component is loaded
        Messaging.trigger(new ETFMessage(1, 0, 0, 0, 0, 0, new AppEvent("Runtime", "Indication", "ComponentsLoaded", null)));

        assertNotNull(await(orders, "Archive", "REQ"));
        assertNotNull(await(orders, "Cleanup", "REQ"));
        assertNotNull(await(orders, "ArchiveAll", "REQ"));
        assertNotNull(await(orders, "ArchiveOld", "REQ"));
    }
}
