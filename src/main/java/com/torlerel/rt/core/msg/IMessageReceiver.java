/*
 * What Messaging delivers to: component id, name, messages and timer ticks.
 */
package com.torlerel.rt.core.msg;

public interface IMessageReceiver {
	int getCompId();

	String getName();

	void trigger(ETFMessage message);

	void onTimer(int timerId);
}
