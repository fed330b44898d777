/*
 * Tests MessagesHandler's chat path with a real CompMessages component and the AppMgr class below,
 * both running in a TestRuntime. A chat message is stored and answered with the partner
 * conversation. After the message is deleted, a partner request returns an empty conversation.
 * AppMgr passes every event it receives to its TransactionManager, so the Messages component's
 * answers complete the handler's transactions. It also records each reply the handler sends, in
 * order, for the test to read.
 */
package com.solmetor.lib.proxy.common.appmgr.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.os.Messenger;

import com.torlerel.android.comp.messages.CompMessages;
import com.torlerel.rt.core.Component;
import com.torlerel.rt.core.TestRuntime;
import com.torlerel.rt.core.event.AppEvent;
import com.torlerel.rt.core.msg.ETFMessage;
import com.torlerel.rt.core.transaction.TransactionManager;
import com.solmetor.lib.proxy.common.appmgr.UiController;

import eu.ralvara.common.model.DriverAction;
import eu.ralvara.common.model.Partner;
import eu.ralvara.common.model.RequestData;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.Serializable;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The chat of the driver with dispatch goes through the Messages component and is answered with the conversation. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MessagesHandlerTest {
    private final TestRuntime mRuntime = new TestRuntime();

    @After
    public void tearDown() throws InterruptedException {
        mRuntime.stop();
    }

    /** Stands in for the AppMgr: feeds the answers to its transactions and keeps the replies. */
    static class AppMgr extends Component implements UiController {
        /**
         * Handed to the handler through getTransactionManager. trigger feeds every incoming
         * AppEvent into it through onResult.
         */
        final TransactionManager tm = new TransactionManager();
        /**
         * Replies in arrival order: index 0 answers the chat message and index 1 the partner
         * request. A failure is stored as the string "failure".
         */
        final List<Serializable> replies = new CopyOnWriteArrayList<>();

        AppMgr() { super("AppMgr"); }
        /**
         * Each delivered message must carry an AppEvent payload, or the cast throws.
         */
        @Override public void trigger(ETFMessage message) { tm.onResult((AppEvent) message.getPayload()); }
        @Override public void onTimer(int timerId) { }
        @Override public Context getContext() { return RuntimeEnvironment.getApplication(); }
        @Override public TransactionManager getTransactionManager() { return tm; }
        @Override public boolean isDemoModeEnabled() { return false; }
        /**
         * A fixed driver id, while the chat below sets its own driver id, 4711. The assertions
         * expect 4711 as the sender.
         */
        @Override public String getCurrentDriverUniqueId() { return "99"; }
        /**
         * Only the reply object is kept; replyTo and id are ignored.
         */
        @Override public void sendReplySuccess(Messenger replyTo, Serializable reply, int id) { replies.add(reply); }
        @Override public void sendReplyFailure(Messenger replyTo) { replies.add("failure"); }
        @Override public void sendToAllClients(Serializable o) { }
        @Override public void sendToAllClients(Serializable o, String category) { }
        @Override public void sendToAllClients(Serializable o, String category, Integer intervalMs) { }
        @Override public void sendDriverUpdateNotification() { }
        @Override public void sendTourJobCancelledNotification(String id) { }
    }

    @Test
    public void chatMessageIsStoredAndTheConversationAnswered() throws Exception {
        AppMgr appMgr = new AppMgr();
        // Both components run so that the handler's requests have a Messages component to answer
        // them and AppMgr to receive the answers.
        mRuntime.start(new CompMessages("Messages", RuntimeEnvironment.getApplication(), false), appMgr);
        MessagesHandler handler = new MessagesHandler(appMgr, appMgr, RuntimeEnvironment.getApplication(), false);

        DriverAction chat = new DriverAction();
        chat.setType(DriverAction.Type.CHAT_MESSAGE);
        chat.setId("1");
        chat.setValue1("Arrived at the depot");
        chat.setUniqueIdDriver("4711");
        // replies.get(0) is read right after this call, so the handler must have sent its reply
        // before returning.
        handler.handleChatMessage(null, chat, 1);

        // The reply is a Partner holding the conversation, with the action's value as content and
        // its driver id as sender.
        Partner partner = (Partner) appMgr.replies.get(0);
        assertEquals(1, partner.getMessages().size());
        assertEquals("Arrived at the depot", partner.getMessages().get(0).getContent());
        assertEquals("4711", partner.getMessages().get(0).getSender());

        // Deletes by the stored message's own unique id, then asks for partner "1", the id set on
        // the chat action.
        handler.handleDeleteMessage(partner.getMessages().get(0).getUniqueId());
        handler.handleRequestData(null, new RequestData(RequestData.Type.PARTNER, "1"), 2);
        assertTrue(((Partner) appMgr.replies.get(1)).getMessages().isEmpty());
    }
}
