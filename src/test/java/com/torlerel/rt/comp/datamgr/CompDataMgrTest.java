/*
 * Tests CompDataMgr as a signal store. One test checks status, value and Changed_IND notifications
 * through IDataMgr. The other checks that only signals marked persistent come back after the
 * runtime stops and a new manager opens the same database file. Both tests stop their runtime in a
 * finally block, so a failed assert still ends the runtime thread.
 */
package com.torlerel.rt.comp.datamgr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.robolectric.RuntimeEnvironment;

import com.torlerel.android.comp.datamgr.DbPersistencyProvider;
import com.torlerel.rt.core.Runtime;
import com.torlerel.rt.core.TestRuntime;
import com.torlerel.rt.core.event.AppEvent;
import com.torlerel.rt.core.fvdata.FvDataList;
import com.torlerel.rt.core.fvdata.FvDataLong;
import com.torlerel.rt.core.fvdata.FvDataString;
import com.torlerel.rt.core.msg.AppEventSubscriber;
import com.torlerel.rt.core.msg.Messaging;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CompDataMgrTest {

    /**
     * Each call makes a fresh manager over the same signals.db in the Robolectric application,
     * which is what lets the second instance see what the first one wrote.
     */
    private static CompDataMgr newDataMgr() {
        CompDataMgr dataMgr = new CompDataMgr();
        dataMgr.setPersistencyProvider(new DbPersistencyProvider(RuntimeEnvironment.getApplication(), "signals.db"));
        return dataMgr;
    }

    @Test
    public void setsGetsAndAnnouncesChangedSignals() throws Exception {
        TestRuntime runtime = new TestRuntime();
        // On load the listener subscribes to DataMgr Signal Changed_IND, so every event it records
        // is a change notification.
        TestRuntime.Recorder listener = new TestRuntime.Recorder("listener",
                c -> Messaging.addSubscriber(1, new AppEventSubscriber("DataMgr", "Signal", "Changed_IND", c.getCompId(), 0L)));
        runtime.start(new CompDataMgr(), listener);
        try {
            IDataMgr dataMgr = (IDataMgr) Runtime.getComponent("DataMgr");
            // getSignal returns a signal object even for a name never set, with NOT_AVAILABLE
            // status.
            assertEquals(SignalStatus.NOT_AVAILABLE, dataMgr.getSignal("int_ServerConnection").getStatus());
            // Notification is switched on only for this name, so setting "silent" below adds no
            // event.
            dataMgr.enableChangedNotification("int_ServerConnection");
            dataMgr.setSignal("int_ServerConnection", new FvDataLong("int_ServerConnection", 1), "test");
            dataMgr.setSignal("int_ServerConnection", new FvDataLong("int_ServerConnection", 1), "test");
            dataMgr.setSignal("silent", new FvDataString("silent", "x"), "test");
            dataMgr.setSignalStatusInvalid("int_ServerConnection", "test");

            Signal signal = dataMgr.getSignal("int_ServerConnection");
            assertEquals(SignalStatus.INVALID, signal.getStatus());
            assertEquals(1, ((FvDataLong) signal.getValue()).mValue);
            assertEquals("x", dataMgr.getSignal("silent").getValue().getValue());
            // Notifications arrive asynchronously, so this polls up to 100 times at 20 ms, about
            // two seconds, for the two expected events.
            for (int i = 0; i < 100 && listener.events.size() < 2; i++) {
                Thread.sleep(20);
            }
            assertEquals(2, listener.events.size()); // set, then invalid; the repeat is no change
            AppEvent changed = listener.events.get(0);
            assertEquals("int_ServerConnection", ((FvDataList) changed.mData).getValueAsString("Name", ""));
        } finally {
            runtime.stop();
        }
    }

    @Test
    public void persistentSignalsSurviveARestart() throws Exception {
        TestRuntime runtime = new TestRuntime();
        CompDataMgr first = newDataMgr();
        runtime.start(first);
        // Persistency is enabled before the set and only for int_activation_status, so "volatile"
        // is not written to the database.
        first.enablePersistency("int_activation_status");
        first.setSignal("int_activation_status", new FvDataLong("int_activation_status", 1), "test");
        first.setSignal("volatile", new FvDataLong("volatile", 2), "test");
        // The same TestRuntime is reused: each start creates a new thread that runs Runtime.init
        // again before loading the second manager.
        runtime.stop();

        CompDataMgr second = newDataMgr();
        runtime.start(second);
        try {
            Signal restored = second.getSignal("int_activation_status");
            assertEquals(SignalStatus.VALID, restored.getStatus());
            assertEquals(1, ((FvDataLong) restored.getValue()).mValue);
            // Besides status and value, the restored signal must carry a note. The volatile
            // signal, never persisted, comes back with no value.
            assertNotNull(restored.getNote());
            assertNull(second.getSignal("volatile").getValue());
        } finally {
            runtime.stop();
        }
    }
}
