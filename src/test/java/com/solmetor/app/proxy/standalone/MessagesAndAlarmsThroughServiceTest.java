package com.solmetor.app.proxy.standalone;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cargofleet.standin.GatsGatewayStandIn;
import com.google.android.material.navigation.NavigationView;

import de.greenrobot.event.EventBus;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

import eu.ralvara.app.R;
import eu.ralvara.app.activity.MainActivity;
import eu.ralvara.app.activity.ServiceStart;
import eu.ralvara.app.event.DriverUpdatedEvent;
import eu.ralvara.common.model.Message;

import static org.robolectric.Shadows.shadowOf;

/**
 * The chat, the dashboard and the alarms bound to the real ProxyService, with the GATS gateway
 * stand-in as the backend: the dispatcher's texts reach the open screens, the driver's messages
 * reach the backend, an alarm from the backend is read, acknowledged and deleted.
 */
@RunWith(RobolectricTestRunner.class)
public class MessagesAndAlarmsThroughServiceTest {
    private final ProxyServiceHarness h = new ProxyServiceHarness();
    private final DriverUpdates mUpdates = new DriverUpdates();

    /** counts the driver updates the screens get */
    public static class DriverUpdates {
        int count;

        public void onEventMainThread(DriverUpdatedEvent event) {
            count++;
        }
    }

    @After
    public void tearDown() throws Exception {
        EventBus.getDefault().unregister(mUpdates);
        h.stop();
    }

    /** the service started, MainActivity (the dashboard) open with the service's driver */
    private MainActivity open() throws Exception {
        h.start();
        assertNotNull(h.gateway.awaitReceived(u -> u.macro == 127, ProxyServiceHarness.TIMEOUT_MS));
        MainActivity main = h.openMain("99");
        await(() -> eu.ralvara.app.Application.getInstance().getDriver() != null);
        return main;
    }

    private void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + ProxyServiceHarness.TIMEOUT_MS;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            h.idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private void runFor(long ms) throws InterruptedException {
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(50)) {
            h.idle();
        }
    }

    /** whether a text view of the screen, laid out, shows the text */
    private static boolean shows(MainActivity main, String text) {
        View root = main.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 4000);
        return shows(root, text);
    }

    private static boolean shows(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
            return view.isShown();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static String newMessagesBadge(MainActivity main) {
        return ((TextView) ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_messages)
                .getActionView().findViewById(R.id.badge_count)).getText().toString();
    }

    private static RecyclerView openChat(MainActivity main) {
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_messages));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return main.getSupportFragmentManager().findFragmentByTag("communication").getView().findViewById(android.R.id.list);
    }

    /**
     * A dispatcher's text reaches the open dashboard (the new messages counted), a second one the
     * open chat; once read, the chat asks the service for nothing more, and the dashboard lists
     * both.
     */
    @Test
    public void dispatchTextsReachTheOpenScreensAndTheReadChatSettles() throws Exception {
        MainActivity main = open();

        h.gateway.sendText("Please call dispatch");
        await(() -> "1".equals(newMessagesBadge(main)) && shows(main, "Please call dispatch"));

        RecyclerView messages = openChat(main);
        await(() -> messages.getAdapter().getItemCount() == 1);
        h.gateway.sendText("Gate 3 is free");
        await(() -> messages.getAdapter().getItemCount() == 2);

        // read (no new messages counted), then quiet
        await(() -> "0".equals(newMessagesBadge(main)));
        runFor(1000);
        EventBus.getDefault().register(mUpdates);
        runFor(6000);
        assertTrue("driver updates in 6 s: " + mUpdates.count, mUpdates.count <= 2);

        main.getSupportFragmentManager().popBackStack();
        await(() -> shows(main, "Please call dispatch") && shows(main, "Gate 3 is free") && "0".equals(newMessagesBadge(main)));
    }

    /**
     * The driver's text and a predefined text with a photo reach the backend (macro 0, macro 130
     * with the picture's name) and show in the chat as text, the photo as its name.
     */
    @Test
    public void driversTextAndPhotoMessageReachTheBackendAndShowReadably() throws Exception {
        MainActivity main = open();
        RecyclerView messages = openChat(main);
        View chat = main.getSupportFragmentManager().findFragmentByTag("communication").getView();

        ((EditText) chat.findViewById(R.id.input)).setText("Stuck in traffic");
        chat.findViewById(R.id.send).performClick();
        h.idle();
        assertNotNull(h.gateway.awaitReceived(u -> u.macro == 0 && u.text().equals("Stuck in traffic"), ProxyServiceHarness.TIMEOUT_MS));

        chat.findViewById(R.id.attachments).performClick();
        chat.findViewById(R.id.custom_texts).performClick();
        h.idle();
        android.widget.ListView texts = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        String predefined = texts.getAdapter().getItem(0).toString();
        texts.performItemClick(null, 0, 0);
        h.idle();
        ServiceStart.takePhoto(main, chat.findViewById(R.id.add_new_photo));
        RecyclerView photos = chat.findViewById(R.id.image_list);
        await(() -> photos.getAdapter().getItemCount() == 1);
        chat.findViewById(R.id.btn_send_extmsg).performClick();
        h.idle();
        assertNotNull(h.gateway.awaitReceived(u -> u.macro == 130 && u.text().contains(predefined) && u.text().contains("msg_pic_"),
                ProxyServiceHarness.TIMEOUT_MS));

        await(() -> messages.getAdapter().getItemCount() == 2 && shows(main, "Stuck in traffic") && shows(main, predefined));
        Message photoMessage = ((eu.ralvara.app.adapter.CommunicationAdapter) messages.getAdapter()).getMessages().get(1);
        assertFalse(photoMessage.getContent(), photoMessage.getContent().startsWith("{"));
        assertTrue(photoMessage.getContent(), photoMessage.getContent().contains(h.app.getString(com.solmetor.lib_string_res.R.string.photo) + " 1"));
    }

    /**
     * The backend hears the answer to what it sends (macro 127): an alarm and a system
     * notification are stored (Success_IND), an alarm of a type the app does not take is not
     * (Failed_IND).
     */
    @Test
    public void alarmsAndSystemNotificationsAreAnsweredToTheBackend() throws Exception {
        h.start();
        assertNotNull(h.gateway.awaitReceived(u -> u.macro == 127, ProxyServiceHarness.TIMEOUT_MS));
        h.gateway.sendAlarm(7, "Chamber 1 above range");
        assertNotNull(awaitAnswer("AlarmMgr", "Success_IND"));
        h.gateway.sendRemoteServerRequest("SysNotifications", "Received", "REQ",
                "<l f=\"message\"><s f=\"Title\">Update</s><s f=\"Content\">New tour app tonight</s></l>");
        assertNotNull(awaitAnswer("SysNotifications", "Success_IND"));
        h.gateway.sendAlarm(3, "Tyre pressure low");
        assertNotNull(awaitAnswer("AlarmMgr", "Failed_IND"));
    }

    /** The app's answer to a remote server request of the service, as the gateway receives it. */
    private GatsGatewayStandIn.Uplink awaitAnswer(String srv, String evnt) throws InterruptedException {
        return h.gateway.awaitReceived(u -> u.macro == 127 && u.text().contains("<s f=\"Srv\">" + srv + "</s>")
                && u.text().contains("<s f=\"Evnt\">" + evnt + "</s>"), ProxyServiceHarness.TIMEOUT_MS);
    }

    /**
     * An alarm from the backend (type 7, with the context of its GATS message) is listed; opening
     * it marks it read, the driver's acknowledgement reaches the backend and shows, and the
     * deleted alarm leaves the list.
     */
    @Test
    public void alarmIsReadAcknowledgedAndDeleted() throws Exception {
        MainActivity main = open();
        h.gateway.sendRemoteServerRequest("AlarmMgr", "Received", "REQ", "<l f=\"message\"><s f=\"Type\">7</s>"
                + "<s f=\"Asset\">TRUCK-1</s><s f=\"Content\">Chamber 1 above range</s><s f=\"EventTime\">" + System.currentTimeMillis() + "</s>"
                + "<l f=\"DocContext\"><u f=\"OrderId\">41</u><u f=\"ApplId\">1</u><u f=\"GATSCtx\">5</u></l></l>");
        await(() -> "1".equals(((TextView) ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_alarms)
                .getActionView().findViewById(R.id.badge_count)).getText().toString()));
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_alarms));
        h.idle();
        RecyclerView list = main.findViewById(R.id.list);
        await(() -> shows(main, "Chamber 1 above range"));
        TextView state = main.findViewById(R.id.detail_state);

        list.getChildAt(0).performClick();
        await(() -> h.app.getString(com.solmetor.lib_string_res.R.string.alarms_state_read).equals(state.getText().toString()));
        main.findViewById(R.id.btn_ack).performClick();
        h.idle();
        assertNotNull(h.gateway.awaitReceived(u -> u.messageType == 4 && u.text().contains("Ack_AlarmType_7"), ProxyServiceHarness.TIMEOUT_MS));
        await(() -> h.app.getString(com.solmetor.lib_string_res.R.string.alarms_state_ack_sent).equals(state.getText().toString()));

        main.findViewById(R.id.btn_delete).performClick();
        h.idle();
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> list.getAdapter().getItemCount() == 0 && main.findViewById(R.id.noData).getVisibility() == View.VISIBLE);
    }
}
