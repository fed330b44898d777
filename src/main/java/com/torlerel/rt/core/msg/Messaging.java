/*
 * Runs a process-wide messaging hub held in static state. Components register as receivers by id
 * and name, and threads register message loops by thread id. trigger queues each message on the
 * loop of every destination thread, and deliverMessage resolves a message to receivers and calls
 * their trigger. init must run first, on the thread that will own the framework loop; start then
 * blocks in that loop and calls shutdownInternal once it returns. A read-write lock guards the
 * maps: ordinary calls take the read lock and only teardown takes the write lock. A one-thread
 * scheduler drives a one-second framework timer and any caller timers, each posting onTimer to its
 * thread's loop.
 */
package com.torlerel.rt.core.msg;

import com.torlerel.rt.core.Trace;

import java.util.concurrent.ConcurrentHashMap;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class Messaging {
	public static final String TAG = "Messaging";
	/**
	 * trigger sends messages whose destination thread id is 0 to the framework loop without
	 * looking it up.
	 */
	public static final long ETF_MSGING_ETFTASKID = 0L;
	/**
	 * Destination component id meaning every registered receiver except the sender.
	 */
	public static final int ETF_MSGING_ID_ETF_BROADCAST = 0;
	/**
	 * Destination component id meaning the subscribers chosen by the subscription manager
	 * registered for the message id.
	 */
	public static final int ETF_MSGING_ID_ETF_SUBSCRIBE = 0xFFFF;
	public static final int ETF_MSGING_ID_SHUTDOWN = -1;
	/**
	 * Id of the one-second framework timer; setTimer pre-increments the counter, so caller timers
	 * start at 2.
	 */
	public static final int ETF_TIMER_ID = 1;

	/**
	 * The read lock is held by normal calls and the write lock only by shutdownInternal, so
	 * teardown waits for running calls and they cannot meet nulled maps.
	 */
	private static final ReadWriteLock rwLockMessaging = new ReentrantReadWriteLock();
	/**
	 * start reads this without the lock; volatile makes the latest value visible there.
	 */
	private static volatile boolean isInitialized = false;
	private static Thread frwkThread = null;
	private static Map<Integer, IMessageReceiver> messageReceiversById;
	private static Map<String, IMessageReceiver> messageReceiversByName;
	private static Map<Long, MessageLoop> messageLoops;
	private static Map<Long, MessagingThread> messagingThreads;
	private static Map<Integer, ISubscriptionManager> subscriptionManagers;
	private static MessageLoop messageLoop;
	private static ScheduledThreadPoolExecutor timer = null;
	private static int timerIdCounter = ETF_TIMER_ID;
	
	/**
	 * Futures of caller timers by timer id, kept so killTimer can cancel them.
	 */
	private static Map<Integer, ScheduledFuture<?>> timerTasks = null;

	public static void init() throws IllegalStateException {
		rwLockMessaging.readLock().lock();
		try {
			if (isInitialized) {
				throw new IllegalStateException();
			}
			// The calling thread becomes the framework thread; its id keys the framework loop and
			// is where the framework timer and the shutdown message go.
			frwkThread = Thread.currentThread();
			messageReceiversById = new ConcurrentHashMap<Integer, IMessageReceiver>();
			messageReceiversByName = new ConcurrentHashMap<String, IMessageReceiver>();
			messageLoops = new ConcurrentHashMap<Long, MessageLoop>();
			messagingThreads = new ConcurrentHashMap<Long, MessagingThread>();
			subscriptionManagers = new ConcurrentHashMap<Integer, ISubscriptionManager>();
			messageLoop = new MessageLoop();
			messageLoops.put(frwkThread.getId(), messageLoop);
			timerTasks = new ConcurrentHashMap<Integer, ScheduledFuture<?>>();
			// A single core and maximum thread runs timer tasks one at a time.
			timer = new ScheduledThreadPoolExecutor(1);
			timer.setMaximumPoolSize(1);
			// Set only after every map and the timer exist.
			isInitialized = true;
		} finally {
			rwLockMessaging.readLock().unlock();
		}
	}

	public static boolean isInitialized() {
		boolean result = false;
		rwLockMessaging.readLock().lock();
		try {
			result = isInitialized;
		} finally {
			rwLockMessaging.readLock().unlock();
		}
		return result;
	}

	public static void start() throws IllegalStateException {
		if (!isInitialized) {
			throw new IllegalStateException();
		}
		// Fires at once, then every 1000 ms, posting onTimer with ETF_TIMER_ID to the framework
		// thread's loop.
		timer.scheduleAtFixedRate(new FrwkTimerTask(ETF_TIMER_ID, frwkThread.getId()), 0, 1000, TimeUnit.MILLISECONDS);
		// Blocks this thread in the framework loop; teardown runs only after run returns.
		messageLoop.run();
		shutdownInternal();
	}

	public static void shutdown() throws IllegalStateException {
		rwLockMessaging.readLock().lock();
		try {
			if (!isInitialized) {
				throw new IllegalStateException();
			}
			ETFMessage shutdownMessage = new ETFMessage(ETF_MSGING_ID_SHUTDOWN, 
					0, 0, 0, 0L, frwkThread.getId(), null);
			// shutdown only queues a message; the teardown itself is shutdownInternal, which start
			// calls once the framework loop returns.
			trigger(shutdownMessage);
		} finally {
			rwLockMessaging.readLock().unlock();
		}
	}

	private static void shutdownInternal() throws IllegalStateException {
		rwLockMessaging.writeLock().lock();
		try {
			// Threads are cancelled under the write lock, so no call holding the read lock is in
			// progress.
			for (MessagingThread thread : messagingThreads.values()) {
				thread.cancel();
			}
			// Cleared before the maps are nulled, so later calls return or throw on the flag
			// instead of reaching null maps.
			isInitialized = false;
			// shutdownNow stops the framework timer and all caller timers.
			timer.shutdownNow();
			timer = null;
			messageReceiversById = null;
			messageReceiversByName = null;
			messageLoops = null;
			subscriptionManagers = null;
			messageLoop = null;
			timerTasks = null;
		} finally {
			rwLockMessaging.writeLock().unlock();
		}
		// messagingThreads is still set here. Joining happens after the write lock is released, so
		// an ending thread that calls into Messaging is not blocked on the lock. Interrupts are
		// swallowed and the join is retried until each thread ends.
		for (MessagingThread thread : messagingThreads.values()) {
			boolean joined = false;
			while (!joined) {
				try {
					thread.join();
					joined = true;
				} catch (InterruptedException ie) {
					//do nothing, just enforce the thread to join/finish
				}
			}
		}
	}

	public static Thread getFrwkThread() {
		rwLockMessaging.readLock().lock();
		try {
			if (!isInitialized) {
				throw new IllegalStateException();
			}
			return frwkThread;
		} finally {
			rwLockMessaging.readLock().unlock();
		}
	}
	
	//returns the compId for a component with the given name
	public static int getCompIdByName(String name) {
		rwLockMessaging.readLock().lock();
		try {
			if (!isInitialized) {
				throw new IllegalStateException();
			}
			IMessageReceiver receiver = messageReceiversByName.get(name);
			if (receiver != null) {
				return receiver.getCompId();
			}
		} finally {
			rwLockMessaging.readLock().unlock();
		}
		// -1 when no receiver has that name.
		return -1;
	}

	/**
	 * Registers an message receiver
	 * @param messageReceiver
	 * @throws IllegalStateException
	 */
	public static void register(IMessageReceiver messageReceiver) {
		rwLockMessaging.readLock().lock();
		try {
			if (!isInitialized) {
				throw new IllegalStateException();
			}
			if (messageReceiver != null) {
				// Registering under an id or name that is already used replaces the earlier entry
				// in that map.
				messageReceiversById.put(messageReceiver.getCompId(), messageReceiver);
				messageReceiversByName.put(messageReceiver.getName(), messageReceiver);
			}
		} finally {
			rwLockMessaging.readLock().unlock();
		}
	}

	/**
	 * Unregister a message receiver from the messaging component
	 * @param messageReceiver
	 */
	public static void unregister(IMessageReceiver messageReceiver) {
		rwLockMessaging.readLock().lock();
		try {
			if (!isInitialized) {
				// The unregister methods return quietly when messaging is not running, while the
				// register methods throw.
				return;
			}
			if (messageReceiver != null) {
				messageReceiversById.remove(messageReceiver.getCompId());
				messageReceiversByName.remove(messageReceiver.getName());
				// The receiver is also dropped, by component id, from every subscription manager.
				for (ISubscriptionManager manager : subscriptionManagers.values()) {
					manager.removeSubscriber(messageReceiver.getCompId());
				}
			}
		} finally {
			rwLockMessaging.readLock().unlock();
		}
	}

	public static void registerMessageLoop(final long threadId, MessageLoop messageLoop) {
		rwLockMessaging.readLock().lock();
		try {
			if (!isInitialized) {
				throw new IllegalStateException();
			}
			if (messageLoop != null) {
				// Keyed by thread id; trigger looks loops up by the message's destination thread
				// id.
				messageLoops.put(threadId, messageLoop);
			}
		} finally {
			rwLockMessaging.readLock().unlock();
		}
	}

	public static void unregisterMessageLoop(final long threadId) {
		rwLockMessaging.readLock().lock();
		try {
			if (!isInitialized) {
				return;
			}
			messageLoops.remove(threadId);
		} finally {
			rwLockMessaging.readLock().unlock();
		}
	}

	public static void registerMessagingThread(final long threadId, MessagingThread messagingThread) {
		rwLockMessaging.readLock().lock();
		try {
			if (!isInitialized) {
				throw new IllegalStateException();
			}
			if (messagingThread != null) {
				messagingThreads.put(threadId, messagingThread);
			}
		} finally {
			rwLockMessaging.readLock().unlock();
		}
	}

	public static void unregisterMessagingThread(final long threadId) {
		rwLockMessaging.readLock().lock();
		try {
			if (!isInitialized) {
				return;
			}
			messagingThreads.remove(threadId);
		} finally {
			rwLockMessaging.readLock().unlock();
		}
	}

	public static void registerSubscription(int msgId, ISubscriptionManager manager) {
		rwLockMessaging.readLock().lock();
		try {
			if (!isInitialized) {
				throw new IllegalStateException();
			}
			if (manager != null) {
				// One manager per message id; a later registration replaces the earlier one.
				subscriptionManagers.put(msgId, manager);
			}
		} finally {
			rwLockMessaging.readLock().unlock();
		}
	}

	public static void unregisterSubscription(int msgId) {
		rwLockMessaging.readLock().lock();
		try {
			if (!isInitialized) {
				return;
			}
			subscriptionManagers.remove(msgId);
		} finally {
			rwLockMessaging.readLock().unlock();
		}
	}

	public static void addSubscriber(int msgId, MessagingSubscriber subscriber) {
		rwLockMessaging.readLock().lock();
		try {
			if (!isInitialized) {
				throw new IllegalStateException();
			}
			if (subscriber != null) {
				ISubscriptionManager manager = subscriptionManagers.get(msgId);
				if (manager != null) {
					// With no manager for msgId, the subscriber is not stored anywhere.
					manager.addSubscriber(subscriber);
				}
			}
		} finally {
			rwLockMessaging.readLock().unlock();
		}
	}

	public static void removeSubscriber(int msgId, MessagingSubscriber subscriber) {
		rwLockMessaging.readLock().lock();
		try {
			if (!isInitialized) {
				return;
			}
			if (subscriber != null) {
				ISubscriptionManager manager = subscriptionManagers.get(msgId);
				if (manager != null) {
					manager.removeSubscriber(subscriber);
				}
			}
		} finally {
			rwLockMessaging.readLock().unlock();
		}
	}

	public static int setTimer(final long threadId, final long timeMs) {
		rwLockMessaging.readLock().lock();
		try {
			if (!isInitialized) {
				throw new IllegalStateException();
			}
			final int timerId;
			synchronized (Messaging.class) {
				// Several callers can hold the read lock at once, so the counter is bumped under
				// the class monitor; for example, the first two caller timers get ids 2 and 3.
				timerId = ++timerIdCounter;
			}
			final FrwkTimerTask task = new FrwkTimerTask(timerId, threadId);
			// the returned future is kept, since the executor wraps the task and cannot remove it directly
			final ScheduledFuture<?> future = timer.scheduleAtFixedRate(task, 0, timeMs, TimeUnit.MILLISECONDS);
			timerTasks.put(timerId, future);
			return timerId;
		} finally {
			rwLockMessaging.readLock().unlock();
		}
	}

	public static void killTimer(int timerId) {
		rwLockMessaging.readLock().lock();
		try {
			if (!isInitialized) {
				throw new IllegalStateException();
			}
			final ScheduledFuture<?> future = timerTasks.get(timerId);
			if (future != null) {
				// cancel(false) lets a tick already running finish; an unknown id does nothing.
				future.cancel(false);
			}
		} finally {
			rwLockMessaging.readLock().unlock();
		}
	}

	public static long startMessagingThread(final String name) {
		rwLockMessaging.readLock().lock();
		try {
			if (!isInitialized) {
				throw new IllegalStateException();
			}
			MessagingThread thread = new MessagingThread(name);
			thread.start();
			return thread.getId();
		} finally {
			rwLockMessaging.readLock().unlock();
		}
	}

	public static void trigger(ETFMessage message) {
		rwLockMessaging.readLock().lock();
		try {
			if (!isInitialized) {
				Trace.w(TAG, "trigger: messaging is not running. Message: " + message);
				return;
			}
			if (message != null) {
				Trace.v("MessageTrace", message.toString());
			} else {
				return;
			}
			// Three slots. toArray reuses this array only when the set fits and otherwise
			// allocates one of the set's size. When the set is smaller, it nulls the slot after
			// the last id, which the loop below treats as the end.
			Long[] destThreadIds = new Long[3];
			if (message.mDestCompId == ETF_MSGING_ID_ETF_SUBSCRIBE) {
				// The manager picks the subscribers for this message. The list is kept on the
				// message for deliverMessage, and the message is queued once per distinct
				// subscriber thread.
				final ISubscriptionManager subManager = subscriptionManagers.get(message.mMsgId);
				if (subManager != null) {
					message.subscribers = subManager.getSubscribers(message);
					final Set<Long> threadIds = new HashSet<Long>();
					for (MessagingSubscriber subscriber : message.subscribers) {
						threadIds.add(subscriber.mDestThreadId);
					}
					if (threadIds.size() == 0) {
						Trace.w(TAG, "No subscribers found for " + message.toString());
					} else {
						destThreadIds = threadIds.toArray(destThreadIds);
					}
				} else {
					Trace.w(TAG, "No subscription manager found for " + message.toString());
				}
			} else {
				// A direct message goes to the single thread named on it.
				destThreadIds[0] = message.mDestThreadId; 
			}
			for (Long destThreadId : destThreadIds) {
				// Null marks the end of the filled slots; with no subscribers every slot is null
				// and nothing is queued.
				if (destThreadId == null) {
					break;
				}
				if (destThreadId == ETF_MSGING_ETFTASKID) {
					messageLoop.offer(message);
				} else {
					final MessageLoop messageLoop = messageLoops.get(destThreadId);
					// A message for a thread with no registered loop is dropped without a warning.
					if (messageLoop != null) {
						messageLoop.offer(message);
					}
				}
			}
		} finally {
			rwLockMessaging.readLock().unlock();
		}
	}

	/**
	 * Delivers an etf message to its destination components
	 * @param message
	 */
	static void deliverMessage(ETFMessage message) {
		rwLockMessaging.readLock().lock();
		try {
			if (!isInitialized) {
				return;
			}
			if (message == null) {
				return;
			} 
			final Set<Integer> destComps = new HashSet<Integer>();
			if (message.mDestCompId == ETF_MSGING_ID_ETF_BROADCAST) {
				destComps.addAll(messageReceiversById.keySet());
				// Broadcast reaches every registered receiver id except the sender's.
				destComps.remove(message.mSrcCompId);
			} else if (message.mDestCompId == ETF_MSGING_ID_ETF_SUBSCRIBE && message.subscribers != null) {
				// Subscribers on the sending component are skipped, and the set makes a component
				// with several matching subscriptions receive the message once.
				for (MessagingSubscriber subscriber : message.subscribers) {
					if (subscriber.mDestCompId != message.mSrcCompId) {
						destComps.add(subscriber.mDestCompId);
					}
				}
			} else {
				destComps.add(message.mDestCompId);
			}
			for (Integer destId : destComps) {
				// Receivers that unregistered after the message was queued are skipped.
				final IMessageReceiver target = messageReceiversById.get(destId);
				if (target != null) {
					target.trigger(message);
				}
			}
		} finally {
			rwLockMessaging.readLock().unlock();
		}
	}
	
	//call all ETF components onTimer
	static void onTimer(int id) {
		rwLockMessaging.readLock().lock();
		try {
			if (!isInitialized) {
				return;
			}
			for (IMessageReceiver messageReceiver : messageReceiversById.values()) {
				// Every registered receiver gets every timer id, including the framework's
				// ETF_TIMER_ID ticks.
				messageReceiver.onTimer(id);
			}
		} finally {
			rwLockMessaging.readLock().unlock();
		}
	}
	
	//implements a timer task, which triggers onTimer on the message loop of the target thread
	private static class FrwkTimerTask implements Runnable {
		private final int id;
		private final long threadId;
		
		public FrwkTimerTask(int id, long threadId) {
			this.id = id;
			this.threadId = threadId;
		}
		
		@Override
		public void run() {
			// Runs on the timer thread without the lock, so it checks for the null map left by
			// shutdownInternal.
			if (messageLoops != null) {
				MessageLoop loop = messageLoops.get(threadId);
				if (loop != null) {
					loop.onTimer(id);
				}
			}
		}
		
	}
}
