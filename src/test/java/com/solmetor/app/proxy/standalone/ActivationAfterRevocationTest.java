package com.solmetor.app.proxy.standalone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import eu.ralvara.app.activity.LoginActivity;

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

        Intent revoked = null;
        for (long end = System.currentTimeMillis() + ProxyServiceHarness.TIMEOUT_MS; revoked == null && System.currentTimeMillis() < end; Thread.sleep(20)) {
            h.idle();
            Intent started = shadowOf(h.app).getNextStartedActivity();
            if (started != null && ActivationRevokedActivity.class.getName().equals(started.getComponent().getClassName())) {
                revoked = started;
            }
        }
        Robolectric.buildActivity(ActivationRevokedActivity.class, revoked).setup().get().findViewById(R.id.btn_yes).performClick();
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
}
