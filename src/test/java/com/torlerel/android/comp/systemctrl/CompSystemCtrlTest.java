/*
 * Checks that the system control component, started while the battery is discharging and the
 * service is not bound, reports a change to IDLE_BATTERY and stops the service. It then checks
 * that an Active update request brings the component back to ACTIVE. The fake service counts down
 * a latch in stop, and the recorder client receives the state change and info replies.
 */
package com.torlerel.android.comp.systemctrl;

import static com.torlerel.android.comp.CompTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

import com.torlerel.android.comp.CompTestSupport;
import com.torlerel.lib.fleet.IFleetService;
import com.torlerel.rt.core.TestRuntime;
import com.torlerel.rt.core.fvdata.FvDataList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CompSystemCtrlTest {
    private final TestRuntime mRuntime = new TestRuntime();

    @After
    public void tearDown() throws InterruptedException {
        mRuntime.stop();
    }

    @Test
    public void idleOnBatteryIsReportedAndStopsTheUnboundService() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // A sticky broadcast stays available to receivers registered later, so the component sees
        // the discharging state when it starts.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING));
        CountDownLatch stopped = new CountDownLatch(1);
        IFleetService service = new IFleetService() {
            public Context getContext() { return app; }
            public boolean isBound() { return false; }
            public void stop() { stopped.countDown(); }
            public void onComponentsLoaded() { }
        };
        CompSystemCtrl systemCtrl = new CompSystemCtrl("SystemCtrl", service);
        // Both timeouts are lowered to 1 before start, so the idle change and the stop fall within
        // the test's waits.
        systemCtrl.setActiveTimeout(1);
        systemCtrl.setShutdownTimeout(1);
        TestRuntime.Recorder client = CompTestSupport.client("client", "SystemCtrl");
        mRuntime.start(systemCtrl, client);

        FvDataList changed = (FvDataList) await(client, "State_IND", "Changed", 1, 10000).mData;
        assertEquals("IDLE_BATTERY", changed.getValueAsString("NewState", null));
        assertTrue(stopped.await(10, TimeUnit.SECONDS));

        // The Active update yields the second Changed event, hence the n of 2 below.
        client.sendPublicAppEventMessage("SystemCtrl", "Update_REQ", "Active", null);
        FvDataList active = (FvDataList) await(client, "State_IND", "Changed", 2, 5000).mData;
        assertEquals("ACTIVE", active.getValueAsString("NewState", null));
        // The state query is answered by Info_IND State, whose State field matches the latest
        // change.
        client.sendPublicAppEventMessage("SystemCtrl", "Info_REQ", "State", null);
        assertEquals("ACTIVE", ((FvDataList) await(client, "Info_IND", "State").mData).getValueAsString("State", null));
    }
}
