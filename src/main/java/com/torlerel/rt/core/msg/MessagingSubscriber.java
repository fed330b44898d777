/*
 * Names where a message goes: a component id plus the id of the thread whose message loop runs it.
 * equals and hashCode both use these two fields, so equal subscribers hash alike.
 */
package com.torlerel.rt.core.msg;

public class MessagingSubscriber {
	public final int mDestCompId;
	public final long mDestThreadId;

	MessagingSubscriber(int destCompId, long destThreadId) {
		mDestCompId = destCompId;
		mDestThreadId = destThreadId;
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof MessagingSubscriber) {
			final MessagingSubscriber other = (MessagingSubscriber)o;
			if (other.mDestCompId == mDestCompId && other.mDestThreadId == mDestThreadId) {
				return true;
			}
		}
		return false;
	}

	@Override
	public int hashCode() {
		return 31 * mDestCompId + (int)(mDestThreadId ^ (mDestThreadId >>> 32));
	}
}
