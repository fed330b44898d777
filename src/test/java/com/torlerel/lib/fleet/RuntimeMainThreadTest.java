/*
 * Checks the life cycle of RuntimeMainThread. An anonymous subclass loads a single Recorder named
 * Config, and a fleet service's onComponentsLoaded callback records the lookup of that component
 * and releases a latch. The thread must still be running after loading and must end within ten
 * seconds once Runtime.shutdown is called.
 */
package com.torlerel.lib.fleet;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.torlerel.rt.core.Runtime;
import com.torlerel.rt.core.TestRuntime;

import org.junit.Test;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class RuntimeMainThreadTest {

    @Test
    public void componentsAreLoadedReportedAndServedUntilShutdown() throws Exception {
        CountDownLatch loaded = new CountDownLatch(1);
        // A one-element array lets the anonymous callback hand its result back to the test thread.
        final Object[] seen = new Object[1];
        RuntimeMainThread thread = new RuntimeMainThread() {
            @Override
            protected void loadComponents() {
                Runtime.load(new TestRuntime.Recorder("Config", null));
            }
        };
        thread.setFleetService(new IFleetService() {
            public Context getContext() { return null; }
            public boolean isBound() { return false; }
            public void stop() { }
            public void onComponentsLoaded() {
                seen[0] = Runtime.getComponent("Config");
                loaded.countDown();
            }
        });
        thread.start();

        assertTrue(loaded.await(10, TimeUnit.SECONDS));
        assertNotNull(seen[0]);
        assertTrue(thread.isAlive());
        Runtime.shutdown();
        thread.join(10000);
        assertTrue(!thread.isAlive());
    }
}
