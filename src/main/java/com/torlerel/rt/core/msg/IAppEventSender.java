/*
 * Sends an AppEvent to every subscribed component; Component implements this interface.
 */
package com.torlerel.rt.core.msg;

import com.torlerel.rt.core.fvdata.IFvData;

public interface IAppEventSender {
	void sendPublicAppEventMessage(String service, String element, String event, IFvData data);
}
