/*
 * Runs the messages flow of MainActivity from the drawer against a request handler that answers
 * PARTNER requests with one message, m1. openMessages sets the driver's chat partners, custom
 * texts and config, starts the screen and selects the messages entry. Each test then picks a
 * partner or uses the open chat and checks the DriverActions sent: a read status, text, predefined
 * text with a photo, audio, and delete-all. The handler returns m1 as read once the screen has
 * sent its read status, and every chat send is followed by a pushed status notification.
 */
package eu.ralvara.app.tours;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import com.google.android.material.navigation.NavigationView;

import eu.ralvara.app.activity.FakeProxy;
import eu.ralvara.app.R;
import eu.ralvara.app.fragment.CommunicationFragment;
import eu.ralvara.common.model.ConfigItem;
import eu.ralvara.common.model.DriverAction;
import eu.ralvara.common.model.ListItem;
import eu.ralvara.common.model.Message;
import eu.ralvara.common.model.Partner;
import eu.ralvara.common.model.RequestData;
import eu.ralvara.common.model.StatusNotification;

/**
 * The driver's conversation with dispatch: what the service answers for partner p1 (one unread
 * message) and what the chat screen sends back.
 */
@RunWith(RobolectricTestRunner.class)
public class MessagesJobTest {

    /** No screen is left on the process-wide EventBus for the next test. */
    @After
    public void closeScreens() {
        FakeProxy.closeAll();
    }

    /**
     * A partner as listed in the driver's data; only the id and description are set.
     */
    private static ListItem partner(String id) {
        ListItem item = new ListItem();
        item.setUniqueId(id);
        item.setDescription("Partner " + id);
        return item;
    }

    /** message m1 to the driver, unread until the driver's screen marked it read (state 4) */
    private static Partner conversation(RequestData request, boolean read) {
        // The partner takes the requested id, so each partner asked for gets the same message m1.
        Partner partner = new Partner();
        partner.setUniqueId(request.getId());
        partner.setMessages(new ArrayList<>(Arrays.asList(
                Message.createInstance("m1", request.getId(), "d1", 1, read ? 4 : 1, new Date(), new Date(), null, "Please call", 1))));
        return partner;
    }

    /** MainActivity with the driver's partners; the drawer's messages entry selected */
    private Screen openMessages(String... partners) {
        // A one-element array lets the handler lambda refer to the screen before it exists; it is
        // filled before start(), so the first request already sees it.
        Screen[] service = new Screen[1];
        Screen screen = new Screen(r -> r.getType() == RequestData.Type.PARTNER
                ? conversation(r, service[0].sent(DriverAction.Type.CHANGE_OF_STATUS, "m1", "4")) : null);
        service[0] = screen;
        // Each send whose value1 is "ChatMessage" is followed by a MESSAGE_STATUS_CHANGED push, so
        // the screen sees a status change after each chat send.
        screen.onAction = a -> {
            if ("ChatMessage".equals(a.getValue1())) {
                screen.proxy.push(new StatusNotification(StatusNotification.Type.MESSAGE_STATUS_CHANGED, "1"));
            }
        };
        ArrayList<ListItem> items = new ArrayList<>();
        for (String p : partners) {
            items.add(partner(p));
        }
        // Partners, custom texts and config must be set before start() for the drawer entry to use
        // them.
        screen.driver.setChatPartners(items);
        screen.driver.setCustomMessages(new ArrayList<>(Arrays.asList("On my way", "Arrived")));
        screen.driver.setConfig(new ArrayList<>(Arrays.asList(new ConfigItem(62, true), new ConfigItem(10, true))));
        screen.start();
        // With one partner the chat opens at once; with several a dialog lists them to pick from.
        screen.activity.onNavigationItemSelected(((NavigationView) screen.activity.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_messages));
        screen.idle();
        return screen;
    }

    @Test
    public void conversationIsReadAfterPickingThePartner() {
        Screen screen = openMessages("p1", "p2");

        ListView partners = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Position 1 is p2, which the last assertion finds among the PARTNER requests.
        partners.performItemClick(null, 1, 1);
        screen.idle();

        assertTrue(screen.shown() instanceof CommunicationFragment);
        RecyclerView messages = screen.shown().getView().findViewById(android.R.id.list);
        assertEquals(1, messages.getAdapter().getItemCount());
        // The single message is marked read once it is shown, with status "4" for m1.
        assertTrue(screen.sent(DriverAction.Type.CHANGE_OF_STATUS, "m1", "4"));
        assertTrue(screen.proxy.requests.stream().anyMatch(r -> r.getType() == RequestData.Type.PARTNER && "p2".equals(r.getId())));
    }

    @Test
    public void textPredefinedTextWithPhotoAndAudioAreSent() throws Exception {
        Screen screen = openMessages("p1");
        android.view.View chat = screen.shown().getView();

        ((EditText) chat.findViewById(R.id.input)).setText("Stuck in traffic");
        screen.click(chat, R.id.send);
        DriverAction text = screen.last(DriverAction.Type.CHAT_MESSAGE);
        assertEquals("p1", text.getId());
        assertEquals("Stuck in traffic", text.getValue1());

        screen.click(chat, R.id.attachments);
        screen.click(chat, R.id.custom_texts);
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        screen.idle();
        screen.takePhoto(chat.findViewById(R.id.add_new_photo));
        RecyclerView photos = chat.findViewById(R.id.image_list);
        // The photo is added asynchronously; waits until the list holds it.
        screen.await(() -> photos.getAdapter().getItemCount() == 1);
        screen.click(chat, R.id.btn_send_extmsg);
        DriverAction ext = screen.last(DriverAction.Type.EXT_CHAT_MESSAGE);
        // The extended message is JSON holding the picked text and the photo's refid, which starts
        // with msg_pic_.
        assertTrue(ext.getValue1(), ext.getValue1().contains("\"text\":\"On my way"));
        assertTrue(ext.getValue1(), ext.getValue1().contains("\"refid\":\"msg_pic_"));

        screen.click(chat, R.id.record_audio);
        androidx.fragment.app.DialogFragment recorder = (androidx.fragment.app.DialogFragment)
                screen.activity.getSupportFragmentManager().findFragmentByTag("dialog-record-audio");
        // Saving in the recorder dialog sends an AUDIO_MESSAGE whose value is a .3gp file name.
        screen.click(recorder.getView(), R.id.save);
        assertTrue(screen.last(DriverAction.Type.AUDIO_MESSAGE).getValue1().endsWith(".3gp"));
    }

    @Test
    public void typedTextStaysWhenTheConversationIsUpdated() {
        Screen screen = openMessages("p1");
        EditText input = screen.shown().getView().findViewById(R.id.input);

        input.setText("Running late");
        // A new message makes the conversation reload; what the driver typed must survive it.
        screen.push(new StatusNotification(StatusNotification.Type.NEW_MESSAGE_RECEIVED, "m2"));

        assertEquals("Running late", input.getText().toString());
    }

    @Test
    public void messagesAreDeleted() {
        Screen screen = openMessages("p1");

        screen.click(screen.shown().getView(), R.id.deleteAll);
        // Confirms the delete dialog: exactly one DELETE_ALL_MESSAGE_REQUEST is sent and the list
        // is emptied.
        screen.answer(DialogInterface.BUTTON_POSITIVE);

        assertEquals(1, screen.actions(DriverAction.Type.DELETE_ALL_MESSAGE_REQUEST).size());
        RecyclerView messages = screen.shown().getView().findViewById(android.R.id.list);
        assertEquals(0, messages.getAdapter().getItemCount());
    }
}
