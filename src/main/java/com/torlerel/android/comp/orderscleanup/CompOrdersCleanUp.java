/*
 * Publishes order archive and cleanup requests once the runtime reports that all components are
 * loaded, then runs a tick countdown that periodically requests archiving of old orders. trigger
 * starts the countdown at zero, and onTimer decrements it until it reaches zero, calls
 * deleteOrders, and reloads it from mArchiveInterval.
 */
package com.torlerel.android.comp.orderscleanup;

import com.torlerel.rt.core.Component;
import com.torlerel.rt.core.Trace;
import com.torlerel.rt.core.event.AppEvent;
import com.torlerel.rt.core.msg.ETFMessage;

public class CompOrdersCleanUp extends Component implements ICompOrdersCleanUp {

	private static final String TAG = "CompDeleteOldTours";
	private final long mArchiveInterval;
	private long mCounter;
	private Boolean mArchiveOldOrders;
	private Boolean mArchiveAllOrdersOnStart = false;
	
	private static final long DEFAULT_REQUEST_NOW = 0l;
	
	public CompOrdersCleanUp(String id, Boolean archiveAllOnStart,
			Boolean deleteOldOrders, long archiveInterval) {
		super(id);
		mArchiveAllOrdersOnStart = archiveAllOnStart;
		mArchiveOldOrders = deleteOldOrders;
		mArchiveInterval = archiveInterval;
		// Minus one keeps onTimer idle until the ComponentsLoaded indication has been handled.
		mCounter = -1l;
	}
 
	@Override
	public void onLoad() {
	}

	@Override
	public void trigger(ETFMessage message) {
		AppEvent event = (AppEvent)message.getPayload();
		if (event.mService.equals("Runtime") && 
			event.mElement.equals("Indication") &&
			event.mEvent.equals("ComponentsLoaded")) {
			sendPublicAppEventMessage("Orders", "Archive", "REQ", null);
			sendPublicAppEventMessage("Orders", "Cleanup", "REQ", null);
			// Zero makes the very next timer tick call deleteOrders.
			mCounter = 0l;
			if (mArchiveAllOrdersOnStart) {
				sendPublicAppEventMessage("Orders", "ArchiveAll", "REQ", null);
			}
		}
	}

	@Override
	public void onTimer(int timerId) {
		try {
			if (mCounter > 0) {
				mCounter--;
			} else if (mCounter == 0) {
				// fire event counter reached 0
				deleteOrders();
				// With an interval of 3, the counter goes 3, 2, 1, 0, so ArchiveOld fires every
				// fourth tick.
				mCounter = mArchiveInterval;
			}
		}
		catch (Exception e) {
			Trace.e(TAG, "Unexpected exception in onTimer", e);
		}
	}

	@Override
	public void deleteOrders() {
		if (mArchiveOldOrders) {
			sendPublicAppEventMessage("Orders", "ArchiveOld", "REQ", null);
		}
	}

}
