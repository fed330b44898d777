package com.solmetor.app.proxy.standalone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import eu.ralvara.app.activity.LoginActivity;
import eu.ralvara.app.activity.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class ActivationAfterRevocationTest {
    private final ProxyServiceHarness h = new ProxyServiceHarness();

    @After
    public void tearDown() throws Exception {
        h.stop();
    }

    /**
     * Started behind a stored activation, the activation status check revokes it (the server's
     * stand-in lists no host) and the revoked screen closes the app; the next launch shows the
     * activation screen again, and the code entered there is refused by the server's stand-in.
     */
    @Test
    public void nextLaunchAfterARevocationAsksForACodeWhichTheServerRefuses() throws Exception {
        shadowOf(h.app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) h.app.getSystemService(Context.TELEPHONY_SERVICE)).setImei("350000000000001");
        h.start();
        Intent launch = h.app.getPackageManager().getLaunchIntentForPackage(h.app.getPackageName());
        Robolectric.buildActivity(ActivationActivity.class, launch).create();
        assertEquals(LoginActivity.class.getName(), shadowOf(h.app).getNextStartedActivity().getComponent().getClassName());

        Robolectric.buildActivity(ActivationRevokedActivity.class, awaitRevokedScreen()).setup().get().findViewById(R.id.btn_yes).performClick();
        h.idle();

        ActivationActivity next = Robolectric.buildActivity(ActivationActivity.class, launch).setup().get();
        assertNull(shadowOf(h.app).getNextStartedActivity());
        ((EditText) next.findViewById(R.id.editTextActivationCode1)).setText("A1B2C3D4E5F6");
        next.findViewById(R.id.buttonActivate).performClick();
        View refused = next.findViewById(R.id.codeNotAcceptedMessage);
        for (long end = System.currentTimeMillis() + ProxyServiceHarness.TIMEOUT_MS; refused.getVisibility() != View.VISIBLE && System.currentTimeMillis() < end; Thread.sleep(20)) {
            h.idle();
        }
        assertEquals(View.VISIBLE, refused.getVisibility());
        assertTrue(h.activation.requests().stream().anyMatch(r -> r.method.equals("POST") && r.path.equals("cf-app/activation")));
    }

    /**
     * Back on the revoked screen closes the app as "OK" does: the main screen finishes and the
     * service stops, so nothing goes on behind the revoked activation.
     */
    @Test
    public void backOnTheRevokedScreenClosesTheApp() throws Exception {
        h.start();
        MainActivity main = h.openMain("d1");
        ActivationRevokedActivity revoked = Robolectric.buildActivity(ActivationRevokedActivity.class, awaitRevokedScreen()).setup().get();

        revoked.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        revoked.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        h.idle();

        assertTrue(revoked.isFinishing());
        assertTrue(main.isFinishing());
        assertTrue(shadowOf(h.service).isStoppedBySelf());
    }

    /** The revoked screen the activation status check opens once it reports the activation revoked. */
    private Intent awaitRevokedScreen() throws InterruptedException {
        for (long end = System.currentTimeMillis() + ProxyServiceHarness.TIMEOUT_MS; System.currentTimeMillis() < end; Thread.sleep(20)) {
            h.idle();
            Intent started = shadowOf(h.app).getNextStartedActivity();
            if (started != null && ActivationRevokedActivity.class.getName().equals(started.getComponent().getClassName())) {
                return started;
            }
        }
        throw new AssertionError("no revoked screen");
    }
}
