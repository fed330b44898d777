/*
 * Connects client requests about the driver's chat to the Messages component through public app
 * events, and turns the component's events into status notifications for all clients. Sending a
 * chat or extended message publishes a REQ event and then replies to the client with the whole
 * conversation. That conversation comes from a transaction, queryPartner, which waits for the
 * result. mUserId is shared state: the last driver id seen is the sender of later messages and the
 * user the conversation is read for. onTimer must be called once a second for the hourly picture
 * cleanup to keep its timing.
 */
package com.solmetor.lib.proxy.common.appmgr.handler;

import android.content.Context;
import android.os.Messenger;

import com.torlerel.android.comp.messages.ExtMessageHelper;
import com.torlerel.rt.core.Trace;
import com.torlerel.rt.core.event.AppEvent;
import com.torlerel.rt.core.fvdata.FvDataList;
import com.torlerel.rt.core.fvdata.FvDataString;
import com.torlerel.rt.core.fvdata.IFvData;
import com.torlerel.rt.core.msg.ETFMessage;
import com.torlerel.rt.core.msg.IAppEventSender;
import com.torlerel.rt.core.transaction.Transaction;
import com.torlerel.rt.core.util.StringUtils;
import com.solmetor.lib.proxy.common.appmgr.ActionFactory;
import com.solmetor.lib.proxy.common.appmgr.UiController;
import com.solmetor.lib_string_res.R;

import eu.ralvara.common.model.DriverAction;
import eu.ralvara.common.model.Message;
import eu.ralvara.common.model.Partner;
import eu.ralvara.common.model.RequestData;
import eu.ralvara.common.model.StatusNotification;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * Chat between the driver and a partner (dispatch "1") through the Messages component: sends
 * chat and extended (picture) messages, answers the partner's conversation, deletes messages and
 * tells the clients when messages change.
 */
public class MessagesHandler {
	private static final String TAG = "MessagesHandler";

	/** Messages table type of a chat message and of an extended message */
	private static final String TYPE_CHAT = "1";
	/**
	 * Rows of this type hold JSON, which queryPartner turns into readable text.
	 */
	private static final String TYPE_EXT = "3";
	/** Messages table state of a read message, and the state the screens know a read message by */
	private static final int STATE_READ = 2;
	/**
	 * queryPartner turns state 2 into 4 and passes every other state through unchanged.
	 */
	private static final int UI_STATE_READ = 4;
	/** the user the conversation is read for until a driver has sent a message */
	private static final String DEFAULT_USER = "99";
	/** the dispatch partner */
	private static final String PARTNER_DISPATCH = "1";
	/** message pictures are kept for 7 days */
	private static final long MSG_PICTURE_MAX_AGE_MS = 7L * 24 * 3600 * 1000;
	private static final String MSG_PICTURE_DIR = "files_cap/";
	/**
	 * Cleanup deletes only files with this prefix in MSG_PICTURE_DIR, so other files there are
	 * kept.
	 */
	private static final String MSG_PICTURE_PREFIX = "msg_pic_";
	/** pictures are cleaned up once an hour (timer ticks of one second) */
	private static final int CLEANUP_INTERVAL_TICKS = 3600;
	/**
	 * If the query takes longer, the wait throws, and replyPartner sends a failure reply.
	 */
	private static final long QUERY_TIMEOUT_MS = 15000;

	private final IAppEventSender mAppEventSender;
	private final UiController mUiController;
	private final Context mContext;
	private final boolean mIsTest_OT2ifreetextmirror;
	/**
	 * Persists across calls: once a driver id arrives, it stays the sender and query user until a
	 * different non-empty id replaces it.
	 */
	private String mUserId = DEFAULT_USER;
	private int mTimerTicks = 0;

	public MessagesHandler(IAppEventSender appEventSender, UiController uiController, Context context, boolean isTest_OT2ifreetextmirror) {
		mAppEventSender = appEventSender;
		mUiController = uiController;
		mContext = context;
		mIsTest_OT2ifreetextmirror = isTest_OT2ifreetextmirror;
	}

	/**
	 * Ignores payloads that are not app events and services other than Messages. Every
	 * notification names the dispatch partner, whoever the message is with.
	 */
	public void trigger(ETFMessage msg) {
		if (!(msg.getPayload() instanceof AppEvent)) {
			return;
		}
		AppEvent e = (AppEvent) msg.getPayload();
		if (!e.mService.equals("Messages")) {
			return;
		}
		if (e.mElement.equals("Received") && e.mEvent.equals("Success_IND")) {
			mUiController.sendToAllClients(new StatusNotification(StatusNotification.Type.NEW_MESSAGE_RECEIVED, PARTNER_DISPATCH));
		} else if ((e.mElement.equals("Update") && e.mEvent.equals("IND")) || (e.mElement.equals("DeleteAll") && e.mEvent.equals("IND"))) {
			mUiController.sendToAllClients(new StatusNotification(StatusNotification.Type.MESSAGE_STATUS_CHANGED, PARTNER_DISPATCH));
		}
	}

	public void onTimer() {
		// The pre-increment runs cleanup on the 3600th call, not at start, then restarts the
		// count.
		if (++mTimerTicks >= CLEANUP_INTERVAL_TICKS) {
			mTimerTicks = 0;
			cleanupMsgPictures();
		}
	}

	/** value1: the text, id: the partner */
	public void handleChatMessage(Messenger replyTo, DriverAction action, int transactionId) {
		// The client's reply is the partner's full conversation from a new query, not an answer
		// about this send alone.
		sendMessage("Send", action, TYPE_CHAT, null);
		replyPartner(replyTo, action.getId(), transactionId);
	}

	/** value1: the message with its attachments (JSON), value2: the file filter of its pictures */
	public void handleExtChatMessage(Messenger replyTo, DriverAction action, int transactionId) {
		sendMessage("SendExt", action, TYPE_EXT, action.getValue2());
		replyPartner(replyTo, action.getId(), transactionId);
	}

	private void sendMessage(String element, DriverAction action, String type, String refIdFilter) {
		// mUserId is updated before the message is built, so the sender and the following query
		// use the same id.
		if (!StringUtils.isEmpty(action.getUniqueIdDriver())) {
			mUserId = action.getUniqueIdDriver();
		}
		// A null or empty partner id sends to dispatch.
		String partner = !StringUtils.isEmpty(action.getId()) ? action.getId() : PARTNER_DISPATCH;
		FvDataList.Builder msg = new FvDataList.Builder("Msg")
				.insertString("Type", type)
				.insertString("Sender", mUserId)
				.insertString("Recipient", partner)
				.insertString("Content", Message.limitMessageTextLength(action.getValue1() != null ? action.getValue1() : ""));
		if (refIdFilter != null) {
			msg.insertString("RefIdFilter", refIdFilter);
		}
		// The request context becomes "AppMgr_Send" or "AppMgr_SendExt", after the element.
		mAppEventSender.sendPublicAppEventMessage("Messages", element, "REQ",
				new FvDataList.Builder("List").insertString("Ctx", "AppMgr_" + element).insertList(msg).toFvList());
	}

	/** RequestData PARTNER: id is the partner */
	public void handleRequestData(Messenger replyTo, RequestData requestData, int transactionId) {
		replyPartner(replyTo, requestData.getId(), transactionId);
	}

	private void replyPartner(Messenger replyTo, String partnerId, int transactionId) {
		try {
			// Every failure, whether a timeout, a non-success status or a bad row, becomes a
			// failure reply to the client.
			mUiController.sendReplySuccess(replyTo, queryPartner(partnerId != null ? partnerId : PARTNER_DISPATCH), transactionId);
		} catch (Exception e) {
			Trace.e(TAG, "query partner failed", e);
			mUiController.sendReplyFailure(replyTo);
		}
	}

	private Partner queryPartner(String partnerId) throws Exception {
		// compId is 0 when the sender is not a runtime component.
		int compId = (mAppEventSender instanceof com.torlerel.rt.core.Component) ? ((com.torlerel.rt.core.Component) mAppEventSender).getCompId() : 0;
		com.torlerel.rt.core.transaction.Action action = ActionFactory.createRequestAllMessagesAction(compId, mUserId, partnerId);
		Transaction t = new Transaction.Builder().setName(action.getName()).addAction(action).create();
		Future<FvDataList> f = mUiController.getTransactionManager().startTransactionWithFuture(t, new FvDataList("Params"));
		FvDataList ctx = f.get(QUERY_TIMEOUT_MS, TimeUnit.MILLISECONDS);
		// A missing status fails as well, since only the exact "Success" passes.
		if (!"Success".equals(ctx.getValueAsString("Status", null))) {
			throw new Exception("messages query: " + ctx.getValueAsString("Status", null));
		}
		// The transaction has a single action, so the answer is the first result of the first
		// action.
		FvDataList answer = (FvDataList) ((FvDataList) ((FvDataList) ctx.getItem("Actions", FvDataList.class).getItemAt(0))
				.getItem("Results", FvDataList.class).getItemAt(0)).getItemAt(0);
		FvDataList rows = answer.getItem("Messages", FvDataList.class);

		ArrayList<Message> messages = new ArrayList<>();
		if (rows != null) {
			for (IFvData row : rows) {
				if (row instanceof FvDataList) {
					// each row is named by its ID
					FvDataList r = (FvDataList) row;
					// CreationTime is read as milliseconds since the epoch, and a missing value
					// gives the epoch. The same date is used for both dates of the message.
					Date created = new Date(Long.parseLong(r.getValueAsString("CreationTime", "0")));
					int state = Integer.parseInt(r.getValueAsString("State", "0"));
					// The row's feature name, its message ID, becomes the message's id.
					Message message = Message.createInstance(r.getFeature(), r.getValueAsString("Sender", ""),
							r.getValueAsString("Recipient", ""), Integer.parseInt(r.getValueAsString("Type", TYPE_CHAT)),
							state == STATE_READ ? UI_STATE_READ : state, created, created, null,
							r.getValueAsString("Content", ""), 0);
					// Extended messages show the text from their JSON, and attachments are named
					// with the localized attachment label.
					if (TYPE_EXT.equals(r.getValueAsString("Type", TYPE_CHAT))) {
						// the text and the attachments' names of the message's JSON
						message.setContent(ExtMessageHelper.getMessageFromJson(message.getContent(),
								mContext.getString(R.string.cfd_msg_attachment)).getContent());
					}
					messages.add(message);
				}
			}
		}
		Partner partner = new Partner();
		partner.setUniqueId(partnerId);
		// Dispatch gets its localized name; any other partner is shown by its id.
		partner.setName(PARTNER_DISPATCH.equals(partnerId) ? mContext.getString(R.string.dispatch) : partnerId);
		partner.setMessages(messages);
		return partner;
	}

	/** ids: the message ids, separated by commas */
	public void handleDeleteMessage(String ids) {
		if (StringUtils.isEmpty(ids)) {
			return;
		}
		FvDataList list = new FvDataList("List");
		// Ids are trimmed and blank parts are skipped: " 12, ,13" requests deletion of 12 and 13.
		for (String id : ids.split(",")) {
			if (!id.trim().isEmpty()) {
				list.insertItem(new FvDataString("MessageId", id.trim()));
			}
		}
		mAppEventSender.sendPublicAppEventMessage("Messages", "Delete", "REQ", list);
		// Clients are notified right away, without waiting for the Messages component's answer.
		mUiController.sendToAllClients(new StatusNotification(StatusNotification.Type.MESSAGE_STATUS_CHANGED, PARTNER_DISPATCH));
	}

	public void handleDeleteAllMessages() {
		// This sends no notification itself; clients learn of the change when the component's
		// DeleteAll IND reaches trigger.
		mAppEventSender.sendPublicAppEventMessage("Messages", "DeleteAll", "REQ", null);
	}

	/** deletes the message pictures older than 7 days */
	public void cleanupMsgPictures() {
		try {
			File dir = new File(mContext.getExternalFilesDir(null), MSG_PICTURE_DIR);
			File[] files = dir.listFiles();
			// listFiles gives null when the directory is missing or unreadable, and then nothing
			// is deleted.
			if (files == null) {
				return;
			}
			long limit = System.currentTimeMillis() - MSG_PICTURE_MAX_AGE_MS;
			for (File f : files) {
				// With limit at now minus 7 days, a picture last changed 8 days ago is deleted and
				// one changed 6 days ago is kept.
				if (f.getName().startsWith(MSG_PICTURE_PREFIX) && f.lastModified() < limit) {
					if (!f.delete()) {
						Trace.d(TAG, "could not delete " + f);
					}
				}
			}
		} catch (Exception e) {
			// Errors are only logged, so a failed cleanup does not break the timer that calls it.
			Trace.e(TAG, "cleanupMsgPictures failed", e);
		}
	}
}
