package com.torlerel.android.comp.comm;

import com.torlerel.rt.core.fvdata.IFvData;

/**
 * The "Comm" component: persistent queue of outgoing messages.
 */
public interface ICommunication
{
	/**
	 * Queues a message: FvDataList with ServiceData{Name, Uri, Prio, Typ, TTL, Ctx} and MessageData.
	 * @return true when the message is queued
	 */
	boolean sendMessage(IFvData fvData);
}
