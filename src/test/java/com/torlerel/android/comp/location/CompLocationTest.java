/*
 * Checks that the location component reports the provider's last known position as soon as it
 * starts, and replaces it with a newer fix delivered later. Robolectric's shadow location manager
 * supplies both positions, so no device is involved.
 */
package com.torlerel.android.comp.location;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.torlerel.rt.core.Runtime;
import com.torlerel.rt.core.TestRuntime;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CompLocationTest {
    private final TestRuntime mRuntime = new TestRuntime();

    @After
    public void tearDown() throws InterruptedException {
        mRuntime.stop();
    }

    /**
     * Only latitude and time vary between fixes; longitude and accuracy are the same for every
     * fix, so the test tells the fixes apart by latitude alone.
     */
    private static Location fix(String provider, double lat, long time) {
        Location l = new Location(provider);
        l.setLatitude(lat);
        l.setLongitude(11.0);
        l.setAccuracy(10f);
        l.setTime(time);
        return l;
    }

    @Test
    public void lastKnownPositionAndNewerFixesAreReported() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Both location permissions are granted before the component starts, so its location
        // requests are allowed.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        long now = System.currentTimeMillis();
        // The stored network fix is one second older than now, so the GPS fix at now is the newer
        // one.
        shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(LocationManager.NETWORK_PROVIDER, 48.0, now - 1000));

        mRuntime.start(new CompLocation("Location", app));
        ILocation location = (ILocation) Runtime.getComponent("Location");
        assertEquals(48.0, location.getCurrentBestLocation().getLatitude(), 0);

        shadowOf(lm).simulateLocation(fix(LocationManager.GPS_PROVIDER, 49.0, now));
        // Running the main looper's queue delivers the simulated fix to the component's listener
        // before the assertion reads the best location.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(49.0, location.getCurrentBestLocation().getLatitude(), 0);
    }
}
