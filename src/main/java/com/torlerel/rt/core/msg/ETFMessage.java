package com.torlerel.rt.core.msg;

import com.torlerel.rt.core.Component;
import com.torlerel.rt.core.event.AppEvent;

import java.util.Collection;

/**
 * A message between components. Destination component 0 is a broadcast, 0xFFFF goes to the
 * subscribers of the message id; destination thread 0 is the framework thread.
 */
public class ETFMessage {
	public final int mMsgId;
	public final int mFlags;
	public final int mSrcCompId;
	public final int mDestCompId;
	public final long mSrcThreadId;
	public final long mDestThreadId;
	private final Object mPayload;

	/** Filled by Messaging for messages to subscribers. */
	Collection<MessagingSubscriber> subscribers;

	public ETFMessage(int msgId, int flags, int srcCompId, int destCompId, long srcThreadId, long destThreadId,
			Object payload) {
		mMsgId = msgId;
		mFlags = flags;
		mSrcCompId = srcCompId;
		mDestCompId = destCompId;
		mSrcThreadId = srcThreadId;
		mDestThreadId = destThreadId;
		mPayload = payload;
	}

	public static ETFMessage subscribedMessage(int srcCompId, AppEvent event) {
		return subscribedMessage(srcCompId, Messaging.ETF_MSGING_ETFTASKID, event);
	}

	public static ETFMessage subscribedMessage(int srcCompId, long srcThreadId, AppEvent event) {
		return new ETFMessage(Component.MSG_ID_APP_EVENT, 0, srcCompId, Messaging.ETF_MSGING_ID_ETF_SUBSCRIBE, srcThreadId,
				Messaging.ETF_MSGING_ETFTASKID, event);
	}

	public Object getPayload() {
		return mPayload;
	}

	@Override
	public String toString() {
		return "ETFMessage[id=" + mMsgId + ", src=" + mSrcCompId + "/" + mSrcThreadId + ", dest=" + mDestCompId
				+ "/" + mDestThreadId + ", payload=" + mPayload + "]";
	}
}
