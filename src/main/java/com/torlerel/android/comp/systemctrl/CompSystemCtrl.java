/*
 * Tracks whether the device is active, idle on charger or idle on battery. Each change of that
 * state is published as a State_IND/Changed event. The fleet service is stopped after enough
 * seconds idle on battery while the service is unbound. onLoad seeds the charging flag from the
 * sticky battery broadcast and registers a power connect/disconnect receiver, which onShutdown
 * unregisters. The once-per-second timer 1 ages the active flag and drives the shutdown counter.
 * Update_REQ/Active events re-arm activity, and Info_REQ/State events are answered with the
 * current state name.
 */
package com.torlerel.android.comp.systemctrl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.util.Log;

import com.torlerel.lib.fleet.IFleetService;
import com.torlerel.rt.core.Component;
import com.torlerel.rt.core.event.AppEvent;
import com.torlerel.rt.core.fvdata.FvDataList;
import com.torlerel.rt.core.fvdata.FvDataString;
import com.torlerel.rt.core.msg.AppEventSubscriber;
import com.torlerel.rt.core.msg.ETFMessage;
import com.torlerel.rt.core.msg.Messaging;

public class CompSystemCtrl extends Component implements ISystemCtrl {

	public static final String TAG = "SystemCtrl";

	//--------------------------------------------------------------------------------------------
	public static final long SHUTDOWN_TIMEOUT_INFINITE = Long.MAX_VALUE;

	//--------------------------------------------------------------------------------------------
	private IFleetService mFleetService = null;
	/**
	 * Holds the active, charging and bound flags plus the derived State; every public getter below
	 * reads through it.
	 */
	private final SystemState mSystemState;
	private final PowerConnectionReceiver mPowerConnReceiver;
	/**
	 * Counts idle-on-battery seconds; only onTimer ticks or resets it.
	 */
	private final ShutdownTimer mShutdownTimer;


	////////////////////////////////////////////////////////////////////////////////////////////////
	//
	// ctor and lifecycle
	//
	//////////////////////////////////////////////////////////////////////////////////////////////

	public CompSystemCtrl(String compId, IFleetService fleetService) {
		super(compId);
		mFleetService = fleetService;
		mSystemState = new SystemState();
		mPowerConnReceiver = new PowerConnectionReceiver();
		mShutdownTimer = new ShutdownTimer();
	}

	@Override
	public void onLoad() {
		// Both subscriptions route to trigger under the SystemCtrl service name; only the Active
		// event of Update_REQ and the State event of Info_REQ are acted on.
		Messaging.addSubscriber(1,
				new AppEventSubscriber(TAG, "Update_REQ", mCompId, 0));
		Messaging.addSubscriber(1,
				new AppEventSubscriber(TAG, "Info_REQ", mCompId, 0));

		// get current charging state
		IntentFilter if_battery = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		// Passing a null receiver returns the last sticky ACTION_BATTERY_CHANGED intent without
		// registering anything, giving the charging state at load time before any connect or
		// disconnect broadcast arrives.
		Intent intent = mFleetService.getContext().registerReceiver(null, if_battery);
		mSystemState.setCharging(checkIsCharging(intent));

		// register receiver for charging state change
		IntentFilter if_charging = new IntentFilter();
		if_charging.addAction(Intent.ACTION_POWER_CONNECTED);
		if_charging.addAction(Intent.ACTION_POWER_DISCONNECTED);
		// From here on PowerConnectionReceiver keeps the charging flag current; onShutdown
		// unregisters it from the same context.
		mFleetService.getContext().registerReceiver(mPowerConnReceiver, if_charging);
	}

	@Override
	public void onShutdown() {
		Log.d(TAG, "unregistering Power Connection Receiver");
		mFleetService.getContext().unregisterReceiver(mPowerConnReceiver);
	}

	//////////////////////////////////////////////////////////////////////////////////////////////
	//
	// messages / events
	//
	//////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public void trigger(ETFMessage msg) {
		AppEvent event = (AppEvent) msg.getPayload();
		Log.d(TAG, "trigger: "+event.mService+"/"+event.mElement+"/"+event.mEvent);

		if (event.mService.equals(TAG)) {
			if (event.mElement.equals("Update_REQ")) {
				if (event.mEvent.equals("Active")) {
					// Marks activity and resets the active timer to 0, so a sender must repeat
					// this request within the active timeout (60 s by default) to stay ACTIVE.
					mSystemState.setActive(true);
				}
			} else if (event.mElement.equals("Info_REQ")) {
				if (event.mEvent.equals("State")) {
					// The reply list carries the request's data first, when present, followed by a
					// State entry holding the enum name, such as IDLE_BATTERY.
					FvDataList retVal = new FvDataList("List");
					if (event.mData != null) {
						retVal.insertItem(event.mData);
					}
					retVal.insertItem(new FvDataString("State", mSystemState.getSystemState().name()));
					sendReplyMessage(msg, TAG, "Info_IND", "State", retVal);
				}
			}
		}
	}

	//////////////////////////////////////////////////////////////////////////////////////////////
	//
	// timer
	//
	//////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public void onTimer(int id) {
		// timer 1 fires once per second
		if (id == 1) {
			// Each call adds 1000 ms to the active timer; with the default 60000 ms timeout the
			// flag drops to idle on the 61st tick, because the check is strictly greater than.
			mSystemState.onTimer(1000);
			// The bound flag is polled here once per tick rather than pushed, and it feeds only
			// the shutdown condition, not the derived State.
			mSystemState.setServiceBound(mFleetService.isBound());

			// shutdown timer, when in IDLE_BATTERY state
			// shutdown timeout expired => stop fleet service to shut down the runtime
			if ((mSystemState.getSystemState() == State.IDLE_BATTERY) && !mSystemState.isServiceBound()) {
				// The counter starts at -1, so the first tick makes it 0 and the time left equals
				// the full timeout; with the default 600 it reaches 0 on the 601st consecutive
				// tick, and since it stays 0 afterwards stop is called again on each later tick
				// while the condition holds.
				mShutdownTimer.onTick();
				if (mShutdownTimer.getTimeToShutdown() == 0) {
					Log.i(TAG, "Shutdown timeout expired. Stopping service");
					mFleetService.stop();
				}
			} else {
				// Any tick outside IDLE_BATTERY, or with the service bound, restarts the countdown
				// from the full timeout.
				mShutdownTimer.reset();
			}
		}
	}

	//////////////////////////////////////////////////////////////////////////////////////////////
	//
	// getter
	//
	//////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public State getCurrentState() {
		return mSystemState.getSystemState();
	}

	@Override
	public boolean isServiceBound() {
		return mSystemState.isServiceBound();
	}

	@Override
	public boolean isCharging() {
		return mSystemState.isCharging();
	}

	@Override
	public boolean isActive() {
		return mSystemState.isActive();
	}

	@Override
	public void setActiveTimeout(long timeout_s) {
		// Callers pass seconds but SystemState counts milliseconds, so getActiveTimeout returns
		// the stored millisecond value, e.g. 30 in gives 30000 back.
		mSystemState.setActiveTimeout(timeout_s * 1000);
	}

	@Override
	public long getActiveTimeout() {
		return mSystemState.getActiveTimeout();
	}

	@Override
	public void setShutdownTimeout(long timeout_s) {
		// Stored unconverted: ShutdownTimer counts one unit per onTimer tick, which is one second.
		mShutdownTimer.setShutdownTimeout(timeout_s);
	}

	@Override
	public long getShutdownTimeout() {
		return mShutdownTimer.getShutdownTimeout();
	}

	@Override
	public boolean isShutdownTimerRunning() {
		return mShutdownTimer.isShutdownTimerRunning();
	}

	@Override
	public long getTimeToShutdown() {
		return mShutdownTimer.getTimeToShutdown();
	}

	//////////////////////////////////////////////////////////////////////////////////////////////
	//
	// other
	//
	//////////////////////////////////////////////////////////////////////////////////////////////

	boolean checkIsCharging(Intent intent) {
		// returns, whether the device is charging from battery status
		if (!intent.hasExtra(BatteryManager.EXTRA_STATUS)) {
			Log.w(TAG, "checkIsCharging: ACTION_BATTERY_CHANGED - no extra status");
		}
		// A missing status extra yields -1, which matches neither constant and so reads as not
		// charging.
		int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
		// A full battery is treated as charging, the same as one that is actively charging.
		return status == BatteryManager.BATTERY_STATUS_CHARGING
				|| status == BatteryManager.BATTERY_STATUS_FULL;
	}

	/**
	 * Called from SystemState.updateSystemState while that object's lock is held, and only when
	 * the derived State differs; publishes the OldState and NewState names to subscribers.
	 */
	void onSystemStateChanged(State old, State mew) {
		Log.i(TAG, "System State changed from "+old.toString()+" to "+mew.toString());

		FvDataList data = new FvDataList("List");
		data.insertItem(new FvDataString("OldState", old.name()));
		data.insertItem(new FvDataString("NewState", mew.name()));
		sendPublicAppEventMessage(TAG, "State_IND", "Changed", data);
	}

	//////////////////////////////////////////////////////////////////////////////////////////////
	//
	// System State Handling
	//
	//////////////////////////////////////////////////////////////////////////////////////////////

	private class SystemState {

		private boolean mIsServiceBound = false;
		/**
		 * Assumed charging until onLoad reads the battery broadcast.
		 */
		private boolean mIsCharging = true;
		private boolean mIsActive = true;
		/**
		 * These defaults make the starting State ACTIVE; this field is initialized after the flags
		 * it reads, and no change event is sent for this initial value.
		 */
		private State mSystemState = determineSystemState();

		private long mActiveTimer = 0;
		/**
		 * Milliseconds; 60 s by default.
		 */
		private long mActiveTimeout = 60 * 1000;

		synchronized void setServiceBound(boolean isBound) {
			// Logs only on a change since it is called every second; it never calls
			// updateSystemState because binding does not affect the State.
			if (isBound != mIsServiceBound) {
				Log.d(TAG, "Set Service Bind State: "+(isBound ? "bound" : "unbound"));
			}
			mIsServiceBound = isBound;
		}

		synchronized boolean isServiceBound() {
			return mIsServiceBound;
		}

		synchronized void setCharging(boolean isCharging) {
			Log.d(TAG, "Set Charging State: "+(isCharging ? "charging" : "battery"));
			mIsCharging = isCharging;
			updateSystemState();
		}

		synchronized boolean isCharging() {
			return mIsCharging;
		}

		synchronized void setActive(boolean active) {
			Log.d(TAG, "Set Active State: "+(active ? "active" : "idle"));
			mIsActive = active;
			// Clearing the timer here means both an explicit Active request and the timeout path
			// start counting from zero.
			mActiveTimer = 0;
			updateSystemState();
		}

		synchronized void setActiveTimeout(long timeout) {
			Log.d(TAG, "Set Active Timeout: "+timeout);
			mActiveTimeout = timeout;
		}

		synchronized long getActiveTimeout() {
			return mActiveTimeout;
		}

		synchronized boolean isActive() {
			return mIsActive;
		}

		synchronized void onTimer(long interval_ms) {
			if (mIsActive) {
				mActiveTimer += interval_ms;
				if (mActiveTimer > mActiveTimeout) {
					Log.d(TAG, "Active State timed out");
					// Re-enters setActive under the same lock, which Java monitors allow; the
					// State then becomes IDLE_CHARGING or IDLE_BATTERY.
					setActive(false);
				}
			}
		}

		synchronized ISystemCtrl.State getSystemState() {
			return mSystemState;
		}

		private ISystemCtrl.State determineSystemState() {
			// Activity takes precedence over power: an active device reports ACTIVE whatever the
			// charging flag.
			if (mIsActive)
				return ISystemCtrl.State.ACTIVE;

			if (mIsCharging)
				return State.IDLE_CHARGING;
			else
				return State.IDLE_BATTERY;
		}

		private void updateSystemState() {
			State oldSystemState = mSystemState;
			State newSystemState = determineSystemState();
			// Unchanged results are ignored, so repeated setCharging or setActive calls send no
			// duplicate events.
			if (newSystemState != oldSystemState)  {
				mSystemState = newSystemState;
				onSystemStateChanged(oldSystemState, newSystemState);
			}
		}

	}

	//////////////////////////////////////////////////////////////////////////////////////////////
	//
	// Broadcast Receiver - Charging State Change
	//
	//////////////////////////////////////////////////////////////////////////////////////////////

	public class PowerConnectionReceiver extends BroadcastReceiver {

		/**
		 * Only the two power actions are registered, so any action other than
		 * ACTION_POWER_CONNECTED is taken as running on battery.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			// the charge state changed
			mSystemState.setCharging(intent.getAction().equals(Intent.ACTION_POWER_CONNECTED));
		}
	}

	//////////////////////////////////////////////////////////////////////////////////////////////
	//
	// Shutdown Counter
	//
	//////////////////////////////////////////////////////////////////////////////////////////////

	private static class ShutdownTimer {

		// Shutdown timer
		// The shutdown timer is only active while the system is in IDLE_BATTERY state
		// it is started, when the system enters IDLE_BATTERY state
		// should the system enter a different state the timer will be stopped
		// expiration of the timer stops the fleet service, which will shut down the runtime
		// an infinite timeout value means, we always stay in battery idle state and never shut down

		private long mShutdownCounter = -1;
		private long mShutdownTimeout = 10 * 60; // default is: 10 minutes (timer is checked 1x/sec)

		synchronized void setShutdownTimeout(long timeout) {
			mShutdownTimeout = timeout;
		}

		synchronized long getShutdownTimeout() {
			return mShutdownTimeout;
		}

		synchronized boolean isShutdownTimerRunning() {
			// An infinite timeout never reports a running timer; otherwise it reads true only once
			// the counter passes 0, so right after the first tick, with the counter at 0, it still
			// reads false.
			if (mShutdownTimeout == SHUTDOWN_TIMEOUT_INFINITE) {
				return false;
			}
			return mShutdownCounter > 0;
		}

		synchronized long getTimeToShutdown() {
			if (mShutdownTimeout == SHUTDOWN_TIMEOUT_INFINITE)
				return SHUTDOWN_TIMEOUT_INFINITE;
			// Covers a counter that has run past the timeout, e.g. after setShutdownTimeout lowers
			// it below the current count, so the result never goes negative.
			if (mShutdownCounter > mShutdownTimeout)
				return 0;
			return mShutdownTimeout - mShutdownCounter;
		}

		synchronized void onTick() {
			// With an infinite timeout the counter is left unchanged.
			if (mShutdownTimeout != SHUTDOWN_TIMEOUT_INFINITE) {
				++mShutdownCounter;
			}
		}

		synchronized void reset() {
			// -1 rather than 0 so that the first tick after a reset leaves the full timeout
			// remaining.
			mShutdownCounter = -1;
		}
	}
}
