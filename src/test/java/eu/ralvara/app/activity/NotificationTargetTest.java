/*
 * Sets the device model to the hub's, opens MainActivity and has FakeProxy push a
 * NEW_MESSAGE_RECEIVED status. It checks that the posted notification's tap intent carries target
 * "newmsgs". Delivering that intent to the running activity must then put the fragment tagged
 * "communication" into the container.
 */
package eu.ralvara.app.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;

import eu.ralvara.app.Application;
import eu.ralvara.app.R;
import eu.ralvara.common.model.Driver;
import eu.ralvara.common.model.StatusNotification;

@RunWith(RobolectricTestRunner.class)
public class NotificationTargetTest {

    @After
    public void closeScreens() {
        FakeProxy.closeAll();
    }

    /**
     * On the hub a new message gives a notification; tapping it (target "newmsgs") opens the chat
     * with the last partner.
     */
    @Test
    public void newMessageNotificationOpensTheChat() {
        // Set before MainActivity opens, so the model is in place from the activity's creation.
        ShadowBuild.setModel("TOMTOM HUB");
        Driver driver = new Driver();
        driver.setUniqueId("d1");
        FakeProxy proxy = new FakeProxy(r -> driver);
        Application.getInstance().updateDriver(driver);
        PreferenceManager.getDefaultSharedPreferences(Application.getInstance()).edit()
                .putString(Application.Preferences.LAST_CHAT_PARTNER_ID, "p1").commit();
        ActivityController<MainActivity> controller = FakeProxy.open(MainActivity.class, null);
        // push sends to FakeProxy's client Messenger, which is set only when a message with what 1
        // arrives. Idling here lets the opened activity's messages arrive first.
        shadowOf(Looper.getMainLooper()).idle();

        proxy.push(new StatusNotification(StatusNotification.Type.NEW_MESSAGE_RECEIVED, "m1"));
        shadowOf(Looper.getMainLooper()).idle();

        NotificationManager nm = (NotificationManager) Application.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
        // Reads the notification posted with id 0.
        Notification notification = shadowOf(nm).getNotification(0);
        // This is the Intent wrapped by the notification's PendingIntent, the one a tap would
        // send.
        Intent tapped = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("newmsgs", tapped.getStringExtra("target"));

        // Delivers the intent to the already open activity as a new intent.
        controller.newIntent(tapped);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("communication", controller.get().getSupportFragmentManager().findFragmentById(R.id.container).getTag());
    }
}
