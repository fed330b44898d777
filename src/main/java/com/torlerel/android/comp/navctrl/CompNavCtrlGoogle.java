package com.torlerel.android.comp.navctrl;

import android.util.Log;

import com.torlerel.rt.core.Component;
import com.torlerel.rt.core.event.AppEvent;
import com.torlerel.rt.core.fvdata.FvDataList;
import com.torlerel.rt.core.fvdata.FvDataString;
import com.torlerel.rt.core.msg.AppEventSubscriber;
import com.torlerel.rt.core.msg.ETFMessage;
import com.torlerel.rt.core.msg.Messaging;

public class CompNavCtrlGoogle extends Component {
	public static final String TAG = "NavCtrlGoogle";
	
	/**
	 * Create a navigation control component and register with the given id.
	 */
	public CompNavCtrlGoogle(String id) {
		super(id);
	}

	/**
	 * Subscribe for StartNav requests to activate Google-maps navigation.
	 */
	@Override
	public void onLoad() {
		Messaging.addSubscriber(1, 
				new AppEventSubscriber("NavCtrl", mCompId, 0L));
	}

	@Override
	public void onTimer(int timerId) {
	}

	/**
	 * Handle StartNav event. 
	 */
	@Override
	public void trigger(ETFMessage message) {
		AppEvent event = (AppEvent)message.getPayload();
		Log.d(TAG, "trigger: " + event.mService + "/" + event.mElement + "/" + event.mEvent);
		// Any other event is ignored and gets no reply.
		if (event.mService.equals("NavCtrl") &&	event.mElement.equals("Nav") && event.mEvent.equals("Start_REQ")) {
			String cmd = "android.intent.action.VIEW";
			FvDataList actntRq = new FvDataList("StartActivity");
			
			/* Construct action request for activity:
			 * e.g. for google maps navigation:
			 * <Activity Action="Exec_REQ">
			 *  <StartActivity>
			 *   <Intent>
			 *    <Action><![CDATA[android.intent.action.VIEW]]></Action>
			 *    <Data><![CDATA[google.navigation:q=street+zip+city]]></Data>
			 *   </Intent>
			 *  </StartActivity>
			 * </Activity>
			 */
			FvDataList intent = new FvDataList("Intent").insertItem(
					new FvDataString("Action", cmd));
			actntRq.insertItem(intent);

			StringBuffer sbDestTxt = new StringBuffer();
			sbDestTxt.append("google.navigation");
			
			if (event.mData instanceof FvDataList) {
				FvDataList destData = (FvDataList)event.mData;
				String sStreet = destData.getValueAsString("Street", null);
				String sZip = destData.getValueAsString("Zip", null);
				String sCity = destData.getValueAsString("City", null);
				boolean bNoStreet = isEmpty(sStreet);
				boolean bNoZip = isEmpty(sZip);
				boolean bNoCity = isEmpty(sCity);
				// The ":q=" query is added only when at least one of street, zip or city is
				// non-empty. Otherwise the data stays plain "google.navigation" with no
				// destination.
				if (!bNoStreet || !bNoZip || !bNoCity) {
					sbDestTxt.append(":q=");
					StringBuffer sbLoc = new StringBuffer();
					if (!bNoStreet)
						sbLoc.append(sStreet);
					if (!bNoZip) {
						// A "+" goes in only after an earlier part, so missing parts leave no
						// leading or doubled separator. For example, zip "1000" and city "X" give
						// "1000+X".
						if (sbLoc.length() > 0) 
							sbLoc.append("+");
						sbLoc.append(sZip);
					}
					if (!bNoCity) {
						if (sbLoc.length() > 0) 
							sbLoc.append("+");
						sbLoc.append(sCity);
					}
					sbDestTxt.append(sbLoc);
				}
			} else {
				Log.w(TAG, "No destination data.");
			}

			// Data is always inserted, even without destination data. The parts are used exactly
			// as received.
			intent.insertItem(new FvDataString("Data", sbDestTxt.toString()));
			
			// Answers the request message with an Activity/Action/Exec_REQ event that carries the
			// StartActivity list.
			sendReplyMessage(message, "Activity", "Action", "Exec_REQ", actntRq);
		}
	}

	/**
	 * Check if string is empty.
	 * @param s String to check.
	 * @return true if string is null or empty
	 */
	private static boolean isEmpty(final String s) {
		if (s == null)
			return true;
		if (s.length() == 0)
			return true;
		return false; 
	}
	
}
