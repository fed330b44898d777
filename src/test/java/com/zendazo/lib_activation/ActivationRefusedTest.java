/*
 * Runs an activation under Robolectric against an ActivationStandIn server that refuses it. The
 * test grants READ_PHONE_STATE, stubs the IMEI and builds the view model over the activation
 * client. It then checks the request sent, a single view update, the error flag, and that no host
 * id was stored. The success callback throws, so reaching success fails the test.
 */
package com.zendazo.lib_activation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import com.cargofleet.standin.ActivationStandIn;
import com.cargofleet.standin.HttpStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** An activation attempt goes to the activation server stand-in, which refuses; the screen model shows it. */
@RunWith(RobolectricTestRunner.class)
public class ActivationRefusedTest {

    @Test
    public void refusalReachesTheScreenModel() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setImei("356938035643809");

        // try-with-resources closes the server after the test. pointAppAtIt directs the app's
        // activation calls to it, so the PROD environment below reaches it.
        try (ActivationStandIn server = new ActivationStandIn().pointAppAtIt()) {
            final int[] updates = {0};
            ActivationFragmentViewModel model = new ActivationFragmentViewModel(
                    new ActivationClientImpl(ActivationApiFactory.createActivationApi(ActivationApiFactory.ActivationEnvironment.PROD)),
                    new ActivationFragmentViewModel.View() {
                        @Override public Context getContext() { return app; }
                        @Override public boolean isPermissionMissing() { return false; }
                        @Override public void onUpdate() { updates[0]++; }
                    },
                    () -> { throw new AssertionError("activation must not succeed"); });

            // A twelve-character code that isValid accepts, so activate goes on to send a request.
            model.setActivationCode("A1B2C3D4E5F6");
            assertTrue(model.isValid());
            model.activate();

            List<HttpStandIn.Request> requests = server.awaitRequests(1, 10000);
            assertEquals("cf-app/activation", requests.get(0).path);
            // The JSON body's deviceId must contain the IMEI stubbed above.
            assertTrue(requests.get(0).body.contains("\"deviceId\":\"A!356938035643809\""));
            // The update is expected on the main looper, which Robolectric runs only when idled.
            // This loop idles it every 20 ms until the view updates or ten seconds pass.
            for (long end = System.currentTimeMillis() + 10000; updates[0] == 0 && System.currentTimeMillis() < end; ) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }

            assertEquals(1, updates[0]);
            assertFalse(model.isActivating());
            assertTrue(model.isCodeNotAcceptedError());
            // A refused activation must leave no activation.hostid in the default shared
            // preferences.
            assertNull(PreferenceManager.getDefaultSharedPreferences(app).getString("activation.hostid", null));
        }
    }
}
