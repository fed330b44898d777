package com.solmetor.lib.proxy.common.appmgr;

import android.content.Context;
import android.os.Messenger;

import com.torlerel.rt.core.transaction.TransactionManager;

import java.io.Serializable;

/**
 * What the handlers may ask of the AppMgr: replies to one client, messages to all clients, the
 * transaction manager for queries and the driver/tour update notifications.
 */
public interface UiController {

	Context getContext();

	TransactionManager getTransactionManager();

	boolean isDemoModeEnabled();

	/** the unique id of the driver logged in */
	String getCurrentDriverUniqueId();

	void sendReplySuccess(Messenger replyTo, Serializable replyObject, int transactionId);

	void sendReplyFailure(Messenger replyTo);

	void sendToAllClients(Serializable object);

	/** messages of one category are throttled */
	void sendToAllClients(Serializable object, String category);

	/** messages of one category are sent at most once per intervalMs */
	void sendToAllClients(Serializable object, String category, Integer intervalMs);

	void sendDriverUpdateNotification();

	void sendTourJobCancelledNotification(String id);
}
