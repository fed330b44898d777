/*
 * Declares the contract for a driver task that reacts to DriverAction events and creates or
 * refreshes a Task. It also defines the enums and the result holder that contract uses.
 */
package eu.ralvara.common.model;

public interface DriverTask{

	enum DriverTaskResult {
		OK,
		NOK,
		WARNING,
		ALARM
	}
	
	public static enum DriverTaskType {
		DEPARTURE_CHECK,
		ARRIVAL_CHECK,
		REFUELING,
		WASHING,
		DAMAGE_REPORT
	}
	
	/**
	 * Pairs whether a checklist-item action was consumed with the Task it changed; the no-argument
	 * form means not handled and no change.
	 */
	public static class HandleCiResult {
		public boolean mHandledAction = false;
		public Task mChangedTask = null; 

		public HandleCiResult() {
			// Do not handle the action
			mHandledAction = false;
			mChangedTask = null;
		}

		public HandleCiResult(boolean handle, Task task) {
			mHandledAction = handle;
			mChangedTask = task;
		}
	}
	
	public boolean handleStatusChange(DriverAction data);
	public HandleCiResult handleChecklistItem(DriverAction da);
	public Task refreshOnOpen();

	public boolean isForceTaskOpenEnabled();
	public boolean isCommStateNotificationRequested();
	public String getUniqueId();

	public Task createTask();
}
