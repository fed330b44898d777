/*
 * Checks that the odometer component zeroes the stored metres when a requester sends Reset REQ,
 * once with fine-location permission granted and once without. Both cases share one helper that
 * builds its own TestRuntime and stops it in finally, so a failed assertion still stops it.
 */
package com.solmetor.app.proxy.standalone.odometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import com.torlerel.rt.core.TestRuntime;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = eu.ralvara.app.Application.class)
public class CompOdometerTest {

    @Test
    public void resetsTheMetresDrivenOnRequest() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        assertResetIsDoneAndAnswered(app);
    }

    /** Without the location permission there are no fixes, but a reset is still done and answered. */
    @Test
    public void resetsWithoutLocationPermission() throws Exception {
        assertResetIsDoneAndAnswered(RuntimeEnvironment.getApplication());
    }

    private static void assertResetIsDoneAndAnswered(Application app) throws Exception {
        LocationRepository repository = new LocationRepository();
        TestRuntime.Recorder requester = new TestRuntime.Recorder("Requester", null);
        TestRuntime runtime = new TestRuntime();
        runtime.start(new CompOdometer("Odometer", app, repository), requester);
        try {
            // Saving 1234.5 first means a later 0.0 proves the reset rather than a start value;
            // the RESP is awaited before reading, and the comparison allows no delta.
            repository.accessData().saveMetresDriven(1234.5f);
            requester.sendPublicAppEventMessage("Odometer", "Reset", "REQ", null);
            assertNotNull(requester.await("RESP"));
            assertEquals(0.0f, repository.accessData().loadMetresDriven(), 0.0f);
        } finally {
            runtime.stop();
        }
    }
}
