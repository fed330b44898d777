/*
 * Holds AppEvent subscribers and, for each AppEvent message, returns a new list of the subscribers
 * whose filter matches. Messages with any other payload get an empty list. The list is
 * copy-on-write, so matching can iterate it while subscribers are added or removed.
 */
package com.torlerel.rt.core.msg;

import com.torlerel.rt.core.event.AppEvent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The subscription manager of AppEvents (message id 1): an AppEventSubscriber gets the events of
 * its service, of its service and element, or of its service, element and event.
 */
public class AppEventSubscriptionManager implements ISubscriptionManager {
	private final List<AppEventSubscriber> mSubscribers = new CopyOnWriteArrayList<AppEventSubscriber>();

	@Override
	public void addSubscriber(MessagingSubscriber subscriber) {
		// Other subscriber types are ignored, and an equal subscriber is added only once.
		if (subscriber instanceof AppEventSubscriber && !mSubscribers.contains(subscriber)) {
			mSubscribers.add((AppEventSubscriber) subscriber);
		}
	}

	@Override
	public void removeSubscriber(MessagingSubscriber subscriber) {
		mSubscribers.remove(subscriber);
	}

	@Override
	public void removeSubscriber(int compId) {
		// The copy-on-write iterator works on a snapshot, so removing entries inside this loop
		// does not fail.
		for (AppEventSubscriber subscriber : mSubscribers) {
			if (subscriber.mDestCompId == compId) {
				mSubscribers.remove(subscriber);
			}
		}
	}

	@Override
	public Collection<MessagingSubscriber> getSubscribers(ETFMessage message) {
		List<MessagingSubscriber> result = new ArrayList<MessagingSubscriber>();
		if (!(message.getPayload() instanceof AppEvent)) {
			return result;
		}
		AppEvent event = (AppEvent) message.getPayload();
		for (AppEventSubscriber subscriber : mSubscribers) {
			if (matches(subscriber, event)) {
				result.add(subscriber);
			}
		}
		return result;
	}

	private static boolean matches(AppEventSubscriber subscriber, AppEvent event) {
		if (!subscriber.mService.equals(event.mService)) {
			return false;
		}
		if (subscriber.mType == AppEventSubscriber.TYPE_SERVICE) {
			return true;
		}
		if (subscriber.mElement == null || !subscriber.mElement.equals(event.mElement)) {
			return false;
		}
		// Example: a service-and-element subscriber for DataMgr/Signal receives
		// DataMgr/Signal/Changed_IND whatever the event name. Any other type must also match the
		// event name.
		return subscriber.mType == AppEventSubscriber.TYPE_SERV_ELEM || subscriber.mEvent.equals(event.mEvent);
	}
}
