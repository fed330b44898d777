package com.solmetor.app.proxy.standalone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.ComponentName;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import eu.ralvara.app.R;
import eu.ralvara.app.activity.MainActivity;

import static org.robolectric.Shadows.shadowOf;

/**
 * The chat screen bound to the real ProxyService, with the GATS gateway stand-in as the backend:
 * a message from dispatch shows in the conversation, the driver's answer reaches the backend.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatThroughServiceTest {
    private final ProxyServiceHarness h = new ProxyServiceHarness();
    private ActivityController<MainActivity> mMain;

    /** the screen lets go of the service before the service stops */
    @After
    public void tearDown() throws Exception {
        if (mMain != null) {
            mMain.pause().stop().destroy();
            h.idle();
        }
        h.stop();
    }

    @Test
    public void dispatchMessageShowsAndTheAnswerReachesTheBackend() throws Exception {
        h.start();
        h.gateway.awaitReceived(u -> u.macro == 127, ProxyServiceHarness.TIMEOUT_MS);
        h.gateway.sendRemoteServerRequest("Messages", "Received", "REQ",
                "<l f=\"message\"><s f=\"Sender\">1</s><s f=\"Recipient\">99</s><s f=\"Content\">Please call dispatch</s></l>");
        assertNotNull(h.gateway.awaitReceived(u -> u.text().contains("Success_IND"), ProxyServiceHarness.TIMEOUT_MS));

        shadowOf(h.app).setComponentNameAndServiceForBindService(new ComponentName(h.app.getPackageName(), ProxyService.class.getName()),
                h.service.onBind(new Intent("com.zendazo.action.START_PROXY").setPackage(h.app.getPackageName())));
        PreferenceManager.getDefaultSharedPreferences(h.app).edit()
                .putString(eu.ralvara.app.Application.Preferences.SESSION_DRIVER_ID, "99")
                .putString(eu.ralvara.app.Application.Preferences.LAST_CHAT_PARTNER_ID, "1").commit();
        mMain = Robolectric.buildActivity(MainActivity.class, new Intent(h.app, MainActivity.class).putExtra("target", "newmsgs")).setup();
        MainActivity main = mMain.get();

        RecyclerView messages = null;
        long end = System.currentTimeMillis() + ProxyServiceHarness.TIMEOUT_MS;
        while (System.currentTimeMillis() < end && (messages == null || messages.getAdapter() == null || messages.getAdapter().getItemCount() == 0)) {
            Thread.sleep(50);
            h.idle();
            if (main.getSupportFragmentManager().findFragmentByTag("communication") != null) {
                messages = main.getSupportFragmentManager().findFragmentByTag("communication").getView().findViewById(android.R.id.list);
            }
        }
        assertEquals(1, messages.getAdapter().getItemCount());

        ((EditText) main.findViewById(R.id.input)).setText("Stuck in traffic");
        main.findViewById(R.id.send).performClick();
        h.idle();
        assertNotNull(h.gateway.awaitReceived(u -> u.text().contains("Stuck in traffic"), ProxyServiceHarness.TIMEOUT_MS));
    }
}
