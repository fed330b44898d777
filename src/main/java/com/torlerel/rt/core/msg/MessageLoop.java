package com.torlerel.rt.core.msg;

import com.torlerel.rt.core.Trace;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * The message queue of one thread: run() delivers messages and timer ticks on the calling thread
 * until a message with id -1 arrives.
 */
public class MessageLoop {
	private static final String TAG = "MessageLoop";

	private final LinkedBlockingQueue<Object> mQueue = new LinkedBlockingQueue<Object>();

	public void offer(ETFMessage message) {
		mQueue.offer(message);
	}

	public void onTimer(int id) {
		mQueue.offer(Integer.valueOf(id));
	}

	public void run() {
		while (true) {
			Object item;
			try {
				item = mQueue.take();
			} catch (InterruptedException e) {
				return;
			}
			try {
				if (item instanceof Integer) {
					Messaging.onTimer((Integer) item);
				} else {
					ETFMessage message = (ETFMessage) item;
					if (message.mMsgId == Messaging.ETF_MSGING_ID_SHUTDOWN) {
						return;
					}
					Messaging.deliverMessage(message);
				}
			} catch (RuntimeException e) {
				Trace.e(TAG, "delivery failed: " + item, e);
			}
		}
	}
}
