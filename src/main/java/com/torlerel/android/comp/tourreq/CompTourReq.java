/*
 * Runs one tour request at a time for TourReq events. A Tours request starts a GatsMacroSender
 * request macro only when none is pending, and each request carrying list data is answered with a
 * Req_IND echoing it. The pending request is held as its start time in mTourReqStarted. It ends
 * when a Tour_IND or JobWOTour_IND arrives, when an M247_IND reports a non-negative tour count, or
 * when the once-per-second timer finds it three minutes old and publishes Timeout_IND.
 */
package com.torlerel.android.comp.tourreq;

import android.util.Log;

import com.torlerel.android.util.GatsMacroSender;
import com.torlerel.rt.core.Component;
import com.torlerel.rt.core.Trace;
import com.torlerel.rt.core.event.AppEvent;
import com.torlerel.rt.core.fvdata.FvDataList;
import com.torlerel.rt.core.msg.AppEventSubscriber;
import com.torlerel.rt.core.msg.ETFMessage;
import com.torlerel.rt.core.msg.Messaging;

import java.util.Date;

public class CompTourReq extends Component {

	private static final String TAG = "CompTourReq";
	/**
	 * Local wait limit, checked by checkTimeout.
	 */
	private static final long TOUR_REQ_TIMEOUT_MS = 3 * 60 * 1000; // 3 min
	/**
	 * Added to the start time to form the absolute epoch-millisecond deadline passed to the macro
	 * sender; shorter than the local wait limit.
	 */
	private static final long MSG_TIMEOUT_MS = 2 * 60 * 1000; // 2 min
	/**
	 * Null means no request is pending; a non-null value blocks further macros until cleared.
	 */
	private Date mTourReqStarted = null;

	public CompTourReq(String compId) {
		super(compId);
	}

	@Override
	public void onLoad() {

		Messaging.addSubscriber(1, new AppEventSubscriber(
				"TourReq", mCompId, 0));

		Log.i(TAG, "loaded.");
	}

	@Override
	public void onShutdown() { }

	@Override
	public void trigger(ETFMessage msg) {
		AppEvent event = (AppEvent) msg.getPayload();

		if (event.mService.equals("TourReq")) {
			if (event.mElement.equals("Tours")) {
				if (event.mEvent.equals("All_REQ")) {
					onToursReq(msg, event, false); // all driver's tours
				} else if (event.mEvent.equals("Mine_REQ")) {
					onToursReq(msg, event, true); // my tours
				} else if (event.mEvent.equals("ByNo_REQ")) {
					onTourByNumberReq(msg, event); // m247
				}
			} else if (event.mElement.equals("Received")) {
				if (event.mEvent.equals("Tour_IND")) {
					onTourReceived();
				} else if (event.mEvent.equals("JobWOTour_IND")) {
					onTourReceived();
				} else if (event.mEvent.equals("M247_IND")) {
					onM247I(event);
				}
			}
		}
	}

	@Override
	public void onTimer(int id) {
		// timer 1 fires once per second
		if (id == 1) {
			checkTimeout();
		}
	}

	private void onToursReq(ETFMessage msg, AppEvent event, boolean myTours) {
		String driver1Id = null;
		String driverIdFilter = null;
		String distance = null;
		String filterType = "1";

		// Requests whose data is not an FvDataList, including null, get neither a macro nor a
		// reply.
		if (event.mData instanceof FvDataList) {
			FvDataList data = (FvDataList)event.mData;
			driver1Id = data.getValueAsString("driver1Id", null);
			distance = data.getValueAsString("distance", null);
			filterType = data.getValueAsString("filterType", "1");
			
			// Only Mine_REQ reads a driver filter; for All_REQ it is passed on as null.
			if (myTours)
				driverIdFilter = data.getValueAsString("driverIdFilter", null);
			
			// A request arriving while one is pending sends no macro but is still acknowledged,
			// and does not restart the three-minute wait.
			if (mTourReqStarted == null) {
				mTourReqStarted = new Date();
				long timeout = mTourReqStarted.getTime() + MSG_TIMEOUT_MS;
				GatsMacroSender.sendTourRequestMacro246(driverIdFilter, driver1Id, distance, timeout, filterType);
			}
			
			sendReplyMessage(msg, "TourReq", "Tours", "Req_IND", data);
		}
	}

	private void onTourByNumberReq(ETFMessage msg, AppEvent event) {
		String tourNumber = null;
		if (event.mData instanceof FvDataList) {
			FvDataList data = (FvDataList)event.mData;
			// A missing tourNumber is passed on as an empty string.
			tourNumber = data.getValueAsString("tourNumber", "");
			
			if (mTourReqStarted == null) {
				mTourReqStarted = new Date();
				long timeout = mTourReqStarted.getTime() + MSG_TIMEOUT_MS;
				GatsMacroSender.sendTourRequestMacro247(tourNumber, timeout);
			}
			
			sendReplyMessage(msg, "TourReq", "Tours", "Req_IND", data);
		}
	}

	private void onTourReceived() {
		if (mTourReqStarted != null) {
			mTourReqStarted = null;
		}
	}

	private void checkTimeout() {
		if (mTourReqStarted != null) {
			Date now = new Date();
			
			// Measured from the first request: started at t and checked at t+180000 ms or later,
			// the request is cleared and Timeout_IND is published once.
			if ((now.getTime() - mTourReqStarted.getTime()) >= TOUR_REQ_TIMEOUT_MS) {
				mTourReqStarted = null;
				sendPublicAppEventMessage("TourReq", "Notify", "Timeout_IND", null);
			}
		}
	}

	private void onM247I(AppEvent event) {
		// Indications arriving with nothing pending are ignored.
		if (mTourReqStarted != null) {
			if (event.mData instanceof FvDataList) {

				FvDataList data = (FvDataList)event.mData;
				String numToursStr = data.getValueAsString("NumTours", null);

				// A missing or non-numeric NumTours makes Integer.valueOf throw; the exception is
				// traced and the request stays pending.
				try {
					int numTours = Integer.valueOf(numToursStr);

					// A negative count leaves the request pending for a later indication; 0 gives
					// NoTours_IND and any positive count Available_IND, both carrying the received
					// data.
					if (numTours >= 0) {

						mTourReqStarted = null;
						String type;
						if (numTours > 0)
							type = "Available_IND";
						else
							type = "NoTours_IND";
						sendPublicAppEventMessage("TourReq", "Notify", type, data);
					} // else - ignore message, wait for other.
				} catch (Exception e) {
					Trace.e("CompTourReq","Unexpected", e);
				}
			}
		}
	}
}
