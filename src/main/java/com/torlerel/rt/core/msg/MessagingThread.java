package com.torlerel.rt.core.msg;

/** A thread with its own message loop; messages with its id as destination thread run on it. */
public class MessagingThread extends Thread {
	private final MessageLoop mMessageLoop = new MessageLoop();

	public MessagingThread(String name) {
		super(name);
	}

	@Override
	public synchronized void start() {
		super.start();
		// registered before start() returns, so messages sent to its id right away are not lost
		Messaging.registerMessageLoop(getId(), mMessageLoop);
		Messaging.registerMessagingThread(getId(), this);
	}

	@Override
	public void run() {
		try {
			mMessageLoop.run();
		} finally {
			Messaging.unregisterMessageLoop(getId());
			Messaging.unregisterMessagingThread(getId());
		}
	}

	public void cancel() {
		mMessageLoop.offer(new ETFMessage(Messaging.ETF_MSGING_ID_SHUTDOWN, 0, 0, 0, 0L, getId(), null));
	}
}
