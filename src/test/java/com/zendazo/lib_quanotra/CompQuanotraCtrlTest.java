/*
 * Checks that when the battery broadcasts go from AC power to unplugged, CompQuanotraCtrl calls
 * the bound power service's shutdown exactly once with true. Robolectric hands the test's
 * IPowerService binder to the controller's bindService, and the main looper is idled so the
 * connection and the broadcasts arrive. The shutdown is read only after one timer tick.
 */
package com.zendazo.lib_quanotra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;

import com.quanotra.api.server.IPowerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Loss of external power makes CompQuanotraCtrl ask the terminal's power service to shut down. */
@RunWith(RobolectricTestRunner.class)
public class CompQuanotraCtrlTest {

    /** The terminal's power service: records the shutdown requests. */
    private static class PowerServiceStandIn extends IPowerService.Stub {
        /**
         * Holds each shutdown argument in call order; it is compared with List.of(true), so a
         * second call or a false argument fails the test.
         */
        final List<Boolean> shutdowns = new ArrayList<>();
        /**
         * The other calls do nothing and report false or null, so only shutdown leaves a trace.
         */
        @Override public boolean setEnableCradle5vPower(boolean isTrue) { return false; }
        @Override public boolean shutdown(boolean confirm) { shutdowns.add(confirm); return true; }
        @Override public boolean reboot(boolean isTrue) { return false; }
        @Override public boolean goToSleep() { return false; }
        @Override public boolean isCradleInputPower5V() { return false; }
        @Override public boolean isCradleInputPower12V() { return false; }
        @Override public String getCradleInputPowerStatus() { return null; }
    }

    @Test
    public void powerLossShutsTheTerminalDown() {
        Application app = RuntimeEnvironment.getApplication();
        PowerServiceStandIn power = new PowerServiceStandIn();
        // Registers this binder for that component, so a bindService to it connects to this
        // object.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName("com.quanotra.api.server", "com.quanotra.api.server.PowerService"), power);

        CompQuanotraCtrl ctrl = new CompQuanotraCtrl("QuanotraCtrl", app, true, 0);
        ctrl.onLoad();
        // Robolectric posts the service connection to the main looper, and idling delivers it
        // before canShutdownDevice is asserted.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ctrl.canShutdownDevice());

        // The AC broadcast followed by one with plugged 0 gives the change from external power to
        // none.
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC));
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, 0));
        shadowOf(Looper.getMainLooper()).idle();
        ctrl.onTimer(1);

        assertEquals(List.of(true), power.shutdowns);
    }
}
