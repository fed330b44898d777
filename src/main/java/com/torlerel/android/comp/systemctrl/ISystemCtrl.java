package com.torlerel.android.comp.systemctrl;

/**
 * The "SystemCtrl" component: whether the system is active or idle (on charger or battery), and
 * the shutdown timer that stops the service when idle on battery and unbound. The shutdown timeout
 * counts the one-second timer ticks; the active timeout is set in seconds, kept (and got) in
 * milliseconds and compared with the milliseconds passed since the last activity.
 */
public interface ISystemCtrl {

	enum State {
		ACTIVE,
		IDLE_CHARGING,
		IDLE_BATTERY
	}

	State getCurrentState();

	boolean isServiceBound();

	boolean isCharging();

	boolean isActive();

	void setActiveTimeout(long timeout_s);

	long getActiveTimeout();

	void setShutdownTimeout(long timeout_s);

	long getShutdownTimeout();

	boolean isShutdownTimerRunning();

	long getTimeToShutdown();
}
