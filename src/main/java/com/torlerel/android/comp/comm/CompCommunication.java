/*
 * Keeps outgoing messages in a DatabaseQueue and delivers them per receiver URI through the
 * component whose name is stored with each message. Requests arrive as app events. A "Send"
 * request stores the message and posts a private trigger to the component's own messaging thread.
 * A repeating timer on that thread drains the queue every mCommInterval ticks and runs a fast
 * cleanup every mDbFastCleanupCheckInt ticks. The drain interval follows the SystemCtrl state and
 * grows while idle on battery. onLoad must run before anything else, since it creates the queue,
 * thread and timer.
 */
package com.torlerel.android.comp.comm;

import android.content.Context;
import android.database.Cursor;

import com.torlerel.android.comp.systemctrl.ISystemCtrl;
import com.torlerel.android.util.DatabaseQueue;
import com.torlerel.rt.core.Component;
import com.torlerel.rt.core.Runtime;
import com.torlerel.rt.core.Trace;
import com.torlerel.rt.core.event.AppEvent;
import com.torlerel.rt.core.fvdata.FvDataList;
import com.torlerel.rt.core.fvdata.FvDataLong;
import com.torlerel.rt.core.fvdata.FvDataString;
import com.torlerel.rt.core.fvdata.IFvData;
import com.torlerel.rt.core.msg.AppEventSubscriber;
import com.torlerel.rt.core.msg.ETFMessage;
import com.torlerel.rt.core.msg.Messaging;
import com.solmetor.app.android.core.util.FvDataXmlStreamer;

import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Date;

public class CompCommunication extends Component implements ICommunication 
{	
	public static final String TAG = "Comm";

	/**
	 * Counted in timer ticks; the shortest drain period, and the value restored whenever a drain
	 * delivers something.
	 */
	private static final int MIN_COMM_INTERVAL = 10;
	/**
	 * Used twice: as a tick count between fast cleanups, and (times 1000) as a millisecond age
	 * cutoff in runCleanup.
	 */
	private static final int mDbFastCleanupCheckInt = 60 * 60;

	private Context mContext;
	private boolean mIsRunning = false;
	/**
	 * Stays -1 until onLoad starts the thread; trigger compares it with the current thread so only
	 * that thread drains the queue.
	 */
	private long mCommThreadId = -1;
	private int mCommTimerId;
	private int mCommCounter = 0;
	/**
	 * Drain period in ticks, changed by updateCommInterval and reset on activity.
	 */
	private int mCommInterval = MIN_COMM_INTERVAL;
	
	private DatabaseQueue mDbQueue;
	private IConnectivityInfo mConnectivityInfo;

	public CompCommunication(String name, Context context)
	{
		super(name);
		mContext = context;
	}
	
	public void setConnectivityInfo(IConnectivityInfo connectivityInfo)
	{
		mConnectivityInfo = connectivityInfo;
	}
	
	public IConnectivityInfo getConnectivityInfo()
	{
		return mConnectivityInfo;
	}
	
	public void onLoad()
	{
		Messaging.addSubscriber(1, 
				new AppEventSubscriber("Comm", "Msg_REQ", 
				mCompId, 0L));
		Messaging.addSubscriber(1, 
				new AppEventSubscriber("Comm", "Cleanup", "REQ", 
				mCompId, 0L));
		Messaging.addSubscriber(1, 
				new AppEventSubscriber("SystemCtrl", "State_IND", 
				mCompId, 0L));
		
		mDbQueue = new DatabaseQueue(mContext, "comm.db");

		// The thread is started first because the timer is bound to its id.
		mCommThreadId = Messaging.startMessagingThread(TAG);
		mCommTimerId = Messaging.setTimer(mCommThreadId, 1000);
		// Set last, so onTimer and trigger ignore events until the queue, thread and timer exist.
		mIsRunning = true;
	}

	public void onShutdown()
	{
		// Cleared before closing the queue so later timer or trigger events are dropped instead of
		// reaching a closed queue.
		mIsRunning = false;
		mDbQueue.close();
	}

	public void onTimer(int timerId)
	{
		if (mIsRunning)
		{
			if (timerId == mCommTimerId)
			{
				mCommCounter++;

				// The test uses the running counter, so after an interval change the next drain
				// may come sooner than a full period: with the interval changed from 10 to 20 at
				// tick 10, the next drain is at tick 20.
				if (mCommCounter % mCommInterval == 0)
				{
					if (triggerCommQueue())
					{
						Trace.d(TAG, "Comm Queue is active");
						sendPublicAppEventMessage("SystemCtrl", "Update_REQ", "Active", null);
						mCommInterval = MIN_COMM_INTERVAL;
					}
					else
					{
						Trace.d(TAG, "Comm Queue is idle");
						// Only an idle drain lets the interval grow; activity resets it above.
						updateCommInterval();
					}
				}

				if (mCommCounter % mDbFastCleanupCheckInt == 0)
				{
					// The periodic check only announces a cleanup that deleted rows, while an
					// explicit Cleanup/REQ is always answered.
					int numDeleted = runCleanup(true /*doFastCheck*/);
					if (numDeleted > 0)
					{
						IFvData cleanupData = new FvDataList("List")
							.insertItem(new FvDataLong("NumRowsDeleted", numDeleted));
						sendPublicAppEventMessage(TAG, "Cleanup", "IND", cleanupData);
					}
				}
			}
		}
	}

	public void trigger(ETFMessage appMsg)
	{
		if (mIsRunning)
		{
			AppEvent appEvent = (AppEvent) appMsg.getPayload();
			Trace.d(TAG, "trigger: " + appEvent.mService + "/" + appEvent.mElement + "/" + appEvent.mEvent);

			if (appEvent.mService.equals(TAG))
			{
				if (appEvent.mElement.equals("Msg_REQ"))
				{
					if (appEvent.mEvent.equals("Send"))
					{
						// If enqueueing fails, no reply is sent; the failure is only traced.
						if (sendMessage(appEvent.mData))
						{
							sendReplyMessage(appMsg, TAG, "Msg_IND", "Queued", appEvent.mData);
							return;
						}
					}
				}
				else if (appEvent.mElement.equals("Cleanup"))
				{
					if (appEvent.mEvent.equals("REQ"))
					{
						int numDeleted = runCleanup(false /*doFastCheck*/);
						IFvData cleanupData = new FvDataList("List")
							.insertItem(new FvDataLong("NumRowsDeleted", numDeleted));
						sendReplyMessage(appMsg, TAG, "Cleanup", "IND", cleanupData);
					}
				}
			}
			else if (appEvent.mService.equals("SystemCtrl"))
			{
				if (appEvent.mElement.equals("State_IND"))
				{
					if (appEvent.mEvent.equals("Changed"))
					{
						updateCommInterval();
					}
				}
			}
			else if (appEvent.mService.equals("Private"))
			{
				if (appEvent.mElement.equals("CommQueue"))
				{
					if (appEvent.mEvent.equals("Trigger_REQ"))
					{
						// Draining happens only on the comm thread. Unlike the timer path, an idle
						// result here leaves the interval unchanged.
						if (Thread.currentThread().getId() == mCommThreadId)
						{
							if (triggerCommQueue())
							{
								Trace.d(TAG, "Comm Queue is active");
								sendPublicAppEventMessage("SystemCtrl", "Update_REQ", "Active", null);
								mCommInterval = MIN_COMM_INTERVAL;
							}
							else
							{
								Trace.d(TAG, "Comm Queue is idle");
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Expects a list with a "ServiceData" list and a "MessageData" item. Prio defaults to 1, Typ
	 * to 0, TTL to 0 and Ctx to null, while Name and Uri are required. Any exception, including a
	 * missing required item, makes it return false.
	 */
	public boolean sendMessage(IFvData fvData)
	{
		if (fvData instanceof FvDataList)
		{
			FvDataList mainList = (FvDataList) fvData;

			try
			{
				FvDataList serviceDataList = mainList.getItemOrThrow("ServiceData", FvDataList.class);
				IFvData applicationData = mainList.getItemOrThrow("MessageData");

				FvDataLong prioData = serviceDataList.getItem("Prio", FvDataLong.class);
				int prio = (int) (prioData != null ? prioData.mValue : 1);

				FvDataLong typData = serviceDataList.getItem("Typ", FvDataLong.class);
				int typ = (int) (typData != null ? typData.mValue : 0);

				FvDataLong timeToLiveData = serviceDataList.getItem("TTL", FvDataLong.class);
				long timeToLive = (timeToLiveData != null ? timeToLiveData.mValue : 0L);

				FvDataString contextData = serviceDataList.getItem("Ctx", FvDataString.class);
				String context = (contextData != null ? contextData.mValue : null);

				String serviceName = serviceDataList.getItemOrThrow("Name").getValue();
				String receiver = serviceDataList.getItemOrThrow("Uri").getValue();

				// Stored as an XML string; triggerCommQueue unstreams it before sending.
				String applicationDataString = FvDataXmlStreamer.stream(applicationData);

				mDbQueue.offer(prio, typ, timeToLive, context, serviceName, receiver, applicationDataString);

				// The trigger lets the comm thread drain at once instead of waiting for the next
				// interval tick.
				sendCommThreadMessage("Private", "CommQueue", "Trigger_REQ", null);
				Trace.i(TAG, "Message enqueued: " + mainList.toString());
				return true;
			}
			catch (Exception e)
			{
				Trace.e(TAG, "sendMessage failed", e);
				return false;
			}
		}

		Trace.e(TAG, "sendMessage: no data");
		return false;
	}

	private int runCleanup(boolean doFastCheck)
	{
		long nowTime = System.currentTimeMillis();
		// 604800000 ms is 7 × 24 × 3600 × 1000, so entries older than seven days count as expired.
		Date expired = new Date(nowTime - 604800000L);
		// 3600 × 1000 = 3600000 ms, one cleanup period before now, still within int range.
		Date problemTime = new Date(nowTime - mDbFastCleanupCheckInt * 1000);
		return mDbQueue.cleanup(expired, 1000, problemTime, doFastCheck);
	}

	/**
	 * For each pending URI, polls and sends one message at a time until the queue for that URI is
	 * empty or a send fails. Returns true only if at least one message was delivered.
	 */
	private boolean triggerCommQueue()
	{
		boolean commQueueWasActive = false;
		int numMessagesSent = 0;

		if (mConnectivityInfo != null && mConnectivityInfo.checkConnectivity())
		{
			String[] uris = mDbQueue.getPendingUris();

			for (int i = 0; i < uris.length; i++)
			{
				String uri = uris[i];
				Cursor cursor = mDbQueue.poll(uri);

				while (cursor != null) 
				{
					// Counts attempts, failed ones included, for the log line below.
					numMessagesSent++;
					boolean messageSent = false;

					try
					{
						long msgId = cursor.getLong(cursor.getColumnIndex("ID"));
						String context = "", serviceName = "";
						IFvData applicationData = null;

						// The mark codes used are 2 after a successful send, 0 for a missing
						// service, invalid URI or recoverable error, and 99 for an invalid format
						// or any other exception.
						try
						{
							serviceName = cursor.getString(cursor.getColumnIndex("Service"));
							context = cursor.getString(cursor.getColumnIndex("Ctx"));

							String applicationDataString = cursor.getString(cursor.getColumnIndex("Data"));
							applicationData = FvDataXmlStreamer.unstream(new StringReader(applicationDataString));

							ICommService commService = findService(serviceName);
							IFvData replyData = commService.sendMessage(uri, applicationData);

							// Successfully transmitted!
							mDbQueue.mark("ID=" + msgId, 2);
							sendMsgIndication("Sent", serviceName, uri, context, applicationData, replyData);
							messageSent = true;
						}
						catch (ServiceNotFoundException e)
						{
							Trace.e(TAG, "triggerCommQueue: service not found: serviceName", e);
							mDbQueue.mark("ID=" + msgId, 0);
							sendMsgIndication("SendError", serviceName, uri, context, applicationData, null);
						}
						catch (InvalidUriException e)
						{
							Trace.e(TAG, "triggerCommQueue: invalid uri", e);
							mDbQueue.mark("ID=" + msgId, 0, getExceptionString(e));
							sendMsgIndication("SendError", serviceName, uri, context, applicationData, null);
						}
						catch (RecoverableException e)
						{
							Trace.e(TAG, "triggerCommQueue: recoverable exception", e);
							mDbQueue.mark("ID=" + msgId, 0, getExceptionString(e));
							sendMsgIndication("SendError", serviceName, uri, context, applicationData, null);
						}
						catch (InvalidMessageFormatException e)
						{
							Trace.e(TAG, "triggerCommQueue: invalid message format", e);
							mDbQueue.mark("ID=" + msgId, 99, getExceptionString(e));
							sendMsgIndication("Failed", serviceName, uri, context, applicationData, null);
						}
						catch (Exception e)
						{
							Trace.e(TAG, "triggerCommQueue: fatal exception", e);
							mDbQueue.mark("ID=" + msgId, 99, getExceptionString(e));
							sendMsgIndication("Failed", serviceName, uri, context, applicationData, null);
						}
					}
					catch (Exception e)
					{
						// Reading the message id or handling a send error failed
						Trace.e(TAG, "triggerCommQueue: fatal exception", e);
					}
					finally
					{
						// The cursor is closed whether or not the send succeeded.
						cursor.close();
					}

					// After an error, stop processing the messages for this uri
					if (!messageSent)
					{
						// The rest of this URI's messages stay queued for a later drain; the
						// remaining URIs are still processed.
						break;
					}

					// A null cursor ends the loop for this URI.
					cursor = mDbQueue.poll(uri);
					commQueueWasActive = true;
				}
			}
		}
		else
		{
			Trace.d(TAG, "No connectivity");
		}

		if (numMessagesSent > 0)
		{
			Trace.i(TAG, "Trigger Comm Queue: " + numMessagesSent + " msg(s)");
		}

		return commQueueWasActive;
	}

	/**
	 * Lookup errors are logged and reported the same way as a missing component or one that is not
	 * an ICommService.
	 */
	private ICommService findService(String serviceName) throws ServiceNotFoundException
	{
		try
		{
			Component service = Runtime.getComponent(serviceName);
			if (service != null && service instanceof ICommService)
			{
				return (ICommService) service;
			}
		}
		catch (Exception e)
		{
			Trace.e(TAG, "findService", e);
		}

		throw new ServiceNotFoundException("Unable to find service: " + serviceName);
	}

	/**
	 * ServiceData mirrors the fields sendMessage read, leaving out null ones. applicationData and
	 * replyData are inserted as given, and replyData is null on every failure path.
	 */
	private void sendMsgIndication(String msgEvent, String serviceName, String uri, String context, 
			IFvData applicationData, IFvData replyData)
	{
		FvDataList appData = new FvDataList("MainList");
		FvDataList serviceData = new FvDataList("ServiceData");
		appData.insertItem(serviceData);
		appData.insertItem(applicationData);
		appData.insertItem(replyData);

		if (serviceName != null)
		{
			serviceData.insertItem(new FvDataString("Name", serviceName));
		}
		if (uri != null)
		{
			serviceData.insertItem(new FvDataString("Uri", uri));
		}
		if (context != null)
		{
			serviceData.insertItem(new FvDataString("Ctx", context));
		}

		sendPublicAppEventMessage("Comm", "Msg_IND", msgEvent, appData);
	}

	/**
	 * Outside IDLE_BATTERY, or when no SystemCtrl is found, ACTIVE and IDLE_CHARGING set the
	 * minimum and other states keep the value. On battery the interval doubles, capped at half the
	 * shutdown timeout and never above 120. With a shutdown timeout of 100, 10 becomes 20, then
	 * 40, then min(80, 50) = 50.
	 */
	private void updateCommInterval()
	{
		int commInterval = mCommInterval;

		ISystemCtrl systemCtrl = (ISystemCtrl) Runtime.getComponent("SystemCtrl");
		if (systemCtrl != null)
		{
			switch (systemCtrl.getCurrentState())
			{
			case ACTIVE:
			case IDLE_CHARGING:
				commInterval = MIN_COMM_INTERVAL;
				break;

			case IDLE_BATTERY:
				commInterval = mCommInterval * 2;
				long timeout = systemCtrl.getShutdownTimeout();
				timeout = timeout / 2;
				if (timeout >= 120) timeout = 120;
				if (commInterval > timeout) commInterval = (int)timeout;
				break;

			default:
				break;
			}
		}

		if (commInterval != mCommInterval)
		{
			Trace.d(TAG, "Setting comm interval to " + commInterval);
			mCommInterval = commInterval;
		}
	}

	/**
	 * Addressed to this component on the comm thread, so trigger's thread check passes when it
	 * arrives.
	 */
	private void sendCommThreadMessage(String service, String element, String event, IFvData data)
	{
		sendPrivateAppEventMessage(service, element, event, data, mCompId, mCommThreadId);
	}

	/**
	 * Joins the message and the full stack trace into one string, which mark stores with the
	 * failed row.
	 */
	private static String getExceptionString(Throwable e)
	{
		if (e == null) return "";

		StringWriter sw = new StringWriter();
		e.printStackTrace(new PrintWriter(sw));
		return e.getMessage() + ": " + sw.toString();
	}
}
