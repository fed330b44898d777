/*
 * Describes a subscriber to application events, narrowed by a service, by a service and element,
 * or by a service, element and event. The base fields hold the destination component and thread.
 * The type fixed at construction decides which strings equals compares, and equals compares them
 * only after the base class has matched component and thread.
 */
package com.torlerel.rt.core.msg;

public class AppEventSubscriber extends MessagingSubscriber {
	public final static int TYPE_SERVICE = 1;
	public final static int TYPE_SERV_ELEM = 2;
	public final static int TYPE_SERV_ELEM_EV = 3;
	
	public final String mService;
	public final String mElement;
	public final String mEvent;
	public final int mType;

	public AppEventSubscriber(String service, int destCompId, long destThreadId) {
		super(destCompId, destThreadId);
		mService = service;
		mElement = null;
		mEvent = null;
		mType = TYPE_SERVICE;
	}

	public AppEventSubscriber(String service, String element, int destCompId, long destThreadId) {
		super(destCompId, destThreadId);
		mService = service;
		mElement = element;
		mEvent = null;
		// Event is null here, so getType gives TYPE_SERVICE when element is null and
		// TYPE_SERV_ELEM otherwise.
		mType = getType(service, element, null);
	}

	public AppEventSubscriber(String service, String element, String event, int destCompId, long destThreadId) {
		super(destCompId, destThreadId);
		mService = service;
		mElement = element;
		mEvent = event;
		mType = getType(service, element, event);
	}

	@Override
	public boolean equals(Object o) {
		if (super.equals(o)) {
			if (o instanceof AppEventSubscriber) {
				AppEventSubscriber other = (AppEventSubscriber)o;
				// Subscribers of different types never match, even when the strings they share are
				// equal.
				if (mType == other.mType) {
					if (mType == TYPE_SERVICE) {
						return mService.equals(other.mService);
					} else if (mType == TYPE_SERV_ELEM) {
						return mService.equals(other.mService) && mElement.equals(other.mElement);						
					} else if (mType == TYPE_SERV_ELEM_EV) {
						return mService.equals(other.mService) && mElement.equals(other.mElement) 
								&& mEvent.equals(other.mEvent);						
					}
				}
			}
		}
		return false;
	}
	
	private int getType(String service, String element, String event) {
		if (element == null && event == null) {
			return TYPE_SERVICE;
		} else if (event == null) {
			return TYPE_SERV_ELEM;
		} else {
			return TYPE_SERV_ELEM_EV;
		}
	}
}
