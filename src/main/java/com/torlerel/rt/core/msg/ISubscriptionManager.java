package com.torlerel.rt.core.msg;

import java.util.Collection;

/** Keeps the subscribers of one message id and picks those a message goes to. */
public interface ISubscriptionManager {
	void addSubscriber(MessagingSubscriber subscriber);

	void removeSubscriber(MessagingSubscriber subscriber);

	void removeSubscriber(int compId);

	Collection<MessagingSubscriber> getSubscribers(ETFMessage message);
}
