/*
 * Checks CompActivationStatus. With a host id already stored in preferences, the component queries
 * the ActivationStandIn server about this device after being loaded. Because the answer does not
 * list that host, int_activation_status in the data manager, loaded in the same runtime, becomes
 * valid with value 0.
 */
package com.zendazo.lib_activation;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import com.cargofleet.standin.ActivationStandIn;
import com.torlerel.rt.comp.datamgr.CompDataMgr;
import com.torlerel.rt.comp.datamgr.IDataMgr;
import com.torlerel.rt.comp.datamgr.Signal;
import com.torlerel.rt.comp.datamgr.SignalStatus;
import com.torlerel.rt.core.Runtime;
import com.torlerel.rt.core.TestRuntime;
import com.torlerel.rt.core.fvdata.FvDataLong;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The activation server no longer lists the stored host for this device: int_activation_status becomes 0. */
@RunWith(RobolectricTestRunner.class)
public class CompActivationStatusTest {

    @Test
    public void hostNotListedByTheServerSetsStatusZero() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setImei("356938035643809");
        // commit writes synchronously, so the stored host id is in place before the component is
        // loaded.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("activation.hostid", "a!4711").commit();

        TestRuntime runtime = new TestRuntime();
        try (ActivationStandIn server = new ActivationStandIn().pointAppAtIt()) {
            runtime.start(new CompDataMgr(), CompActivationStatus.create("ActivationStatus", app, ActivationApiFactory.ActivationEnvironment.PROD));
            // The query carries the deviceId with its '!' percent-encoded as %21.
            assertEquals("deviceId=A%21356938035643809", server.awaitRequests(1, 10000).get(0).query);

            IDataMgr dataMgr = (IDataMgr) Runtime.getComponent("DataMgr");
            Signal status = dataMgr.getSignal(CompActivationStatus.SIGNAL_ACTIVATION_STATUS);
            // Polls up to 50 times at 100 ms, about five seconds, re-reading the signal each time
            // until its status turns VALID.
            for (int i = 0; i < 50 && status.getStatus() != SignalStatus.VALID; i++) {
                Thread.sleep(100);
                status = dataMgr.getSignal(CompActivationStatus.SIGNAL_ACTIVATION_STATUS);
            }
            assertEquals(SignalStatus.VALID, status.getStatus());
            assertEquals(0L, ((FvDataLong) status.getValue()).mValue);
        } finally {
            runtime.stop();
        }
    }
}
