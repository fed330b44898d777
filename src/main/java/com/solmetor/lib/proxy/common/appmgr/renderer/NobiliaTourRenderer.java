/*
 * Builds the tour's job list and the tour stops for two job types: type 2 delivery stops, each
 * with a chain of six tasks, and type 3 return-trip stops with no tasks. createTourList turns the
 * JobList model from the view bindings into list items placed between a header entry and a
 * request-by-number action entry. createTourStopForJobtyp picks a builder by job type. Each
 * builder reads address, schedule and note fields from the job's DocTp sub-tree, renders an HTML
 * note, and stores a StopContext in mState.stopContexts. It also stores each task's TaskContext in
 * mState.taskContexts. Task states, enabled flags and state texts all come from the job's
 * tpStateID string.
 */
package com.solmetor.lib.proxy.common.appmgr.renderer;

import android.text.TextUtils;

import com.torlerel.rt.core.fvdata.FvDataException;
import com.torlerel.rt.core.fvdata.FvDataList;
import com.torlerel.rt.core.fvdata.FvDataString;
import com.torlerel.rt.core.fvdata.IFvData;
import com.solmetor.lib_string_res.R;

import eu.ralvara.common.model.ChecklistItem;
import eu.ralvara.common.model.ListItem;
import eu.ralvara.common.model.Task;
import eu.ralvara.common.model.TourStop;

import java.util.ArrayList;
import java.util.Set;

/**
 * Tour renderer for a customer-specific delivery and return-trip job flow.
 */
class NobiliaTourRenderer extends CargoFleetTourRenderer {

	private static final String TAG = NobiliaTourRenderer.class.getSimpleName();

	/**
	 * Returns at least two entries even when viewBindings is null or the model is missing: the
	 * header dummy with ID "-1" is always first and the action dummy with ID "-4" always last, so
	 * job rows sit between them in model order.
	 */
	@Override
	public ArrayList<ListItem> createTourList(final FvDataList viewBindings) {
		ArrayList<ListItem> tours = new ArrayList<>();
		ListItem listItem;

		// Erster Eintrag fuer die Header-Zeile der Tabelle!
		tours.add(ListItem.createDummy("-1", mContext.getString(R.string.jobs), null));

		// The null check lets a missing binding tree fall through to the two fixed entries instead
		// of throwing.
		final FvDataList jobListModel = (viewBindings != null) ? viewBindings.findItem("ViewBindings/JobList/Model", FvDataList.class) : null;

		if (jobListModel != null) {
			for (IFvData item : jobListModel) {
				// Entries that are not nested lists are skipped, since every field below is read
				// as a child of the job's list.
				if (!(item instanceof FvDataList)) {
					continue;
				}
				final FvDataList jobDataList = (FvDataList) item;
				final FvDataString jobItemNo = jobDataList.getItem("ItemNo", FvDataString.class);
				// Only jobs with an ItemNo child become rows; a job without one is left out
				// silently. The row ID is the job's feature, and AppState and StateID default to
				// empty strings when absent.
				if (jobItemNo != null) {
					// Den echten Auftrag anhaengen
					listItem = new ListItem();
					// die ID des Auftrags
					listItem.setUniqueId(item.getFeature());
					// der Status als AppState
					listItem.setAppState(jobDataList.getValueAsString("AppState", ""));
					// der Status als StateID. Welchen Status hat der Auftrag naemlich
					listItem.setState(jobDataList.getValueAsString("StateID", ""));
					// Als Description Aufbau wie in der App
					listItem.setDescription(createTourName(jobDataList, "Doc", "ItemNo"));
					listItem.setTokens(createTokenMap(jobDataList));
					tours.add(listItem);
				}
			}
		}

		// Den Eintrag fuer "AuftragsID eingeben" anhaengen
		listItem = ListItem.createDummy("-4", mContext.getString(R.string.tourreq_by_number), null);
		// Switches this dummy to the action row layout instead of the layout used for job rows.
		listItem.setLayoutRes("item_listitem_action");
		tours.add(listItem);

		return tours;
	}

	/**
	 * Returns null for any job type other than 2 or 3, so callers must handle a missing stop. For
	 * example, jobTypID 2 yields a delivery stop with six tasks and jobTypID 3 a return-trip stop
	 * with an empty task list.
	 */
	protected TourStop createTourStopForJobtyp(int jobTypID, int stopCounter, final FvDataList jobDataList, final FvDataList jobAckHistory, final String tourUID) throws FvDataException {
		if (jobTypID == 2) {
			return createTourStopForJobtyp2(stopCounter, jobDataList, jobAckHistory, tourUID);
		} else if (jobTypID == 3) {
			return createTourStopForJobtyp3(stopCounter, jobDataList, jobAckHistory, tourUID);
		} else {
			return null;
		}
	}

	/*******************************************************************************************************************
	 * Create tour stop for "Job delivery"
	 ******************************************************************************************************************/

	private TourStop createTourStopForJobtyp2(int stopCounter, FvDataList jobDataList, final FvDataList jobAckHistory, final String tourUID)  throws FvDataException {
		// The feature string is both the stop ID and, parsed with Long.valueOf, the numeric job
		// number for the StopContext and every TaskContext; a non-numeric feature throws
		// NumberFormatException.
		final String stopUID = jobDataList.getFeature();
		// tpStateID is required: getItemOrThrow raises FvDataException when it is missing, which
		// aborts the whole stop. Its value drives every task's state and enabled flag and the
		// stop's state text.
		final String jobStateID = jobDataList.getItemOrThrow("tpStateID").getValue();
		// Defaults to the OPEN enum name when tpAppState is absent.
		final String stopState = jobDataList.getValueAsString("tpAppState", TourStop.State.OPEN.name());


		// Only the arrived and customer break tasks use these already-sent ack IDs to compute
		// their starting state.
		final Set<Integer> ackHistory = getAcksThatAreAlreadySent(jobAckHistory);
		final ArrayList<Task> taskList = new ArrayList<>();


		// Task "arrived" anlegen
		final Task taskArrived = createTaskArrived(stopUID, jobStateID, ackHistory);
		taskList.add(taskArrived);

		// Task "unloadingstart" anlegen
		final Task taskUnloadingStart = createTaskUnloadingStart(stopUID, jobStateID);
		// One predecessor list holding only the arrived task's ID is given to all five later
		// tasks, so each of them depends on the arrived task and not on one another.
		ArrayList<String> pred = new ArrayList<>();
		pred.add(taskArrived.getUniqueId());
		taskUnloadingStart.setPredecessors(pred);
		taskList.add(taskUnloadingStart);

		// Task "unloadingend" anlegen
		final Task taskUnloadingEnd = createTaskUnloadingEnd(stopUID, jobStateID);
		taskUnloadingEnd.setPredecessors(pred);
		taskList.add(taskUnloadingEnd);

		// Task "Wartezeit" anlegen
		final Task taskNobiliaWaiting = createTaskIntermediateTourWaiting(stopUID, jobStateID);
		taskNobiliaWaiting.setPredecessors(pred);
		taskList.add(taskNobiliaWaiting);

		// Task "Entladen" anlegen
		final Task taskNobiliaUnloading = createTaskIntermediateTourUnLoading(stopUID, jobStateID);
		taskNobiliaUnloading.setPredecessors(pred);
		taskList.add(taskNobiliaUnloading);

		// Task "customer break" anlegen
		final Task taskNobiliaCustomerBreak = createTaskCustomerBreak(stopUID, jobStateID, ackHistory);
		taskNobiliaCustomerBreak.setPredecessors(pred);
		taskList.add(taskNobiliaCustomerBreak);


		// Address fields and phone fall back to "n/a", while contact person, remarks, loadings and
		// collis fall back to an empty string, so missing ones render as blanks in the HTML note.
		final String stopName = createStopName(jobDataList, "DocTp", "tpItemNo");
		final String name1 = jobDataList.findValueAsString("DocTp/165", "n/a");
		final String street = jobDataList.findValueAsString("DocTp/166", "n/a");
		final String zip = jobDataList.findValueAsString("DocTp/169", "n/a");
		final String city = jobDataList.findValueAsString("DocTp/170", "n/a");
		final String countryShort = jobDataList.findValueAsString("DocTp/168", "n/a");
		final String phone1 = jobDataList.findValueAsString("DocTp/27_37", "n/a");
		final String contactPerson = jobDataList.findValueAsString("DocTp/27_55", "");


		final String plannedStart = jobDataList.findValueAsString("DocTp/190", "n/a");
		final String plannedEnd = jobDataList.findValueAsString("DocTp/27_50", "n/a");
		final String delivermarks = jobDataList.findValueAsString("DocTp/27_56", "");
		final String loadings = jobDataList.findValueAsString("DocTp/27_33", "");
		final String collis = jobDataList.findValueAsString("DocTp/27_32", "");

		// Used twice: unchanged as the plain note and, HTML-encoded with line breaks converted,
		// inside the HTML note.
		final String timeslots = jobDataList.findValueAsString("DocTp/182", "");

		// Every job value is HTML-encoded before it is spliced into markup, so characters such as
		// < or & show as text. In the time slot section the literal $13$$10$ marker and newlines
		// become <br> after encoding; for example "8-10$13$$10$12-14" renders as "8-10<br>12-14".
		final String contentMsg = "<big><font color=\"" + mTitleColor + "\">" + mContext.getString(R.string.job_deliver) + "</font></big><br><br>"
				+ mContext.getString(R.string.contact_name) + ": " + TextUtils.htmlEncode(contactPerson) + "<br>"
				+ TextUtils.htmlEncode(phone1) + "<br><br>"
				+ mContext.getString(R.string.job_scheduled_start) + ": " + TextUtils.htmlEncode(plannedStart) + "<br>"
				+ mContext.getString(R.string.job_scheduled_end) + ": " + TextUtils.htmlEncode(plannedEnd) + "<br><br>"
				+ "<font color=\"" + mTitleColor + "\">" + mContext.getString(R.string.nobilia_zeiten) + ":</font><br>" + TextUtils.htmlEncode(timeslots).replace("$13$$10$", "<br>").replace("\n", "<br>")
				+ "<br><br>"
				+ "<font color=\"" + mTitleColor + "\">" + mContext.getString(R.string.nobilia_bemerkung) + ": </font>" + TextUtils.htmlEncode(delivermarks) + "<br><br>"
				+ "<font color=\"" + mTitleColor + "\">" + mContext.getString(R.string.nobilia_ladung) + ": </font>" + TextUtils.htmlEncode(loadings)
				+ "<font color=\"" + mTitleColor + "\">" + "    " + mContext.getString(R.string.nobilia_collis) + ": </font>" + TextUtils.htmlEncode(collis);

		// Index 0 of the result is used as latitude and index 1 as longitude without a length
		// check, so parseLatLonFromTokens must return two elements.
		Double[] latLng = parseLatLonFromTokens(jobDataList, "DocTp/185", "DocTp/183");

		// The problem checklist is set on the context before it is stored, so setProblemCheckList
		// has already prefixed each item ID with the job number and registered it in
		// mState.checkListItems.
		final StopContext stopContext = new StopContext(mState, Long.valueOf(stopUID), tourUID, 21, mStopStatusChangeCallback, stopName);
		stopContext.setProblemCheckList(createProblemChecklist());
		mState.stopContexts.put(stopUID, stopContext);


		TourStop tps = new TourStop();
		tps.setUniqueId(stopUID);
		tps.setStopType(mContext.getString(R.string.job_deliver));
		tps.setItemNo(stopName);
		tps.setName(name1);
		tps.setStreet(street);
		tps.setPostcode(zip);
		tps.setCity(city);
		tps.setCountry(countryShort);
		// The phone number list stays empty, so phone1 appears only in the HTML note.
		tps.setPhoneNumbers(new ArrayList<String>());
		tps.setLat(latLng[0]);
		tps.setLng(latLng[1]);
		// Planned and estimated times stay null; the planned start and end show only as text
		// inside the HTML note.
		tps.setArrivalPlanned(null);
		tps.setDeparturePlanned(null);
		tps.setArrivalEta(null);
		tps.setDepartureEta(null);
		tps.setNote(timeslots);
		tps.setNoteHtml(contentMsg);
		tps.setTasks(taskList);
		tps.setSortOrder(stopCounter);
		tps.setState(tourStopStateFromString(stopState, TourStop.State.OPEN));
		tps.setStateText(jobStateToText(jobStateID));
		// Hands the stop the same list the context holds, or a fresh empty list when none was set.
		tps.setProblemChecklist(stopContext.getProblemChecklist());
		stopContext.setStop(tps);
		return tps;
	}

	/**
	 * Maps delivery-job tpStateID strings to display text. Codes "9" and "12" to "14" all give the
	 * unknown text, and any unlisted value, such as "0" or an empty string, falls to the new-stop
	 * label; for example "7" gives the unloading-end text. A null jobState throws
	 * NullPointerException in the string switch.
	 */
	@Override
	protected String jobStateToText(String jobState) {

		switch (jobState){
			case "1":
				return mContext.getString(R.string.accepted);
			case "5":
				return mContext.getString(R.string.arrived);
			case "6":
				return mContext.getString(R.string.unloading);
			case "7":
				return mContext.getString(R.string.unloading_end);
			case "8":
				return mContext.getString(R.string.nobilia_start_custbreak);
			case "9":
				return mContext.getString(R.string.unknown);
			case "10":
				return mContext.getString(R.string.nobilia_zfahrt_entlade);
			case "11":
				return mContext.getString(R.string.nobilia_zfahrt_warte);
			case "12":
				return mContext.getString(R.string.unknown);
			case "13":
				return mContext.getString(R.string.unknown);
			case "14":
				return mContext.getString(R.string.unknown);
			case "15":
				return mContext.getString(R.string.done);
			case "16":
				return mContext.getString(R.string.tourstops_label_state_aborted);
			default:
				return mContext.getString(R.string.tourstops_label_state_new);
		}
	}

	/*******************************************************************************************************************
	 * Create tour stop for "Leerfahrt/back to depot"
	 ******************************************************************************************************************/

	private TourStop createTourStopForJobtyp3(int stopCounter, FvDataList jobDataList,
											  final FvDataList jobAckHistory, final String tourUID) throws FvDataException {
		final String stopUID = jobDataList.getFeature();
		final String stopStateID = jobDataList.getItemOrThrow("tpStateID").getValue();
		final String stopState = jobDataList.getValueAsString("tpAppState", TourStop.State.OPEN.name());

		final Set<Integer> ackHistory = getAcksThatAreAlreadySent(jobAckHistory);
		// Stays empty, so a return-trip stop offers no tasks to the driver.
		final ArrayList<Task> taskList = new ArrayList<>();

		final String stopName = createStopName(jobDataList, "DocTp", "tpItemNo");
		final String name1 = jobDataList.findValueAsString("DocTp/165", "n/a");
		final String street = jobDataList.findValueAsString("DocTp/166", "n/a");
		final String zip = jobDataList.findValueAsString("DocTp/169", "n/a");
		final String city = jobDataList.findValueAsString("DocTp/170", "n/a");
		final String countryShort = jobDataList.findValueAsString("DocTp/168", "n/a");
		final String phone1 = jobDataList.findValueAsString("DocTp/27_37", "n/a");
		final String contactPerson = jobDataList.findValueAsString("DocTp/27_55", "n/a");


		final String plannedStart = jobDataList.findValueAsString("DocTp/190", "n/a");
		final String plannedEnd = jobDataList.findValueAsString("DocTp/27_50", "n/a");
		final String delivermarks = jobDataList.findValueAsString("DocTp/27_56", "");
		final String loadings = jobDataList.findValueAsString("DocTp/27_33", "");
		final String collis = jobDataList.findValueAsString("DocTp/27_32", "");

		final String timeslots = jobDataList.findValueAsString("DocTp/182", "");

		// The return-trip note shows only the scheduled start and end and the remarks; contact,
		// phone, time slots, loadings and collis are not rendered here.
		final String contentMsg = "<big><font color=\"" + mTitleColor + "\">" + mContext.getString(R.string.nobilia_laststop) + "</font></big><br><br>"
				+ mContext.getString(R.string.job_scheduled_start) + ": " + TextUtils.htmlEncode(plannedStart) + "<br>"
				+ mContext.getString(R.string.job_scheduled_end) + ": " + TextUtils.htmlEncode(plannedEnd) + "<br><br>"
				+ "<font color=\"" + mTitleColor + "\">" + mContext.getString(R.string.nobilia_bemerkung) + ": </font>" + TextUtils.htmlEncode(delivermarks)+ "<br><br>";

		Double[] latLng = parseLatLonFromTokens(jobDataList, "DocTp/185", "DocTp/183");

		final StopContext stopContext = new StopContext(mState, Long.valueOf(stopUID), tourUID, 3, mStopStatusChangeCallback, stopName);
		// An empty checklist means no problem items are registered in mState.checkListItems for
		// this stop.
		stopContext.setProblemCheckList(createEmptyCheckList());
		mState.stopContexts.put(stopUID, stopContext);

		TourStop tps = new TourStop();
		tps.setUniqueId(stopUID);
		tps.setStopType(mContext.getString(R.string.nobilia_laststop));
		tps.setItemNo(stopName);
		tps.setName(name1);
		tps.setStreet(street);
		tps.setPostcode(zip);
		tps.setCity(city);
		tps.setCountry(countryShort);
		tps.setPhoneNumbers(new ArrayList<String>());
		tps.setLat(latLng[0]);
		tps.setLng(latLng[1]);
		tps.setArrivalPlanned(null);
		tps.setDeparturePlanned(null);
		tps.setArrivalEta(null);
		tps.setDepartureEta(null);
		// The plain note still carries the time slots even though the HTML note does not show
		// them.
		tps.setNote(timeslots);
		tps.setNoteHtml(contentMsg);
		tps.setTasks(taskList);
		tps.setSortOrder(stopCounter);
		tps.setState(tourStopStateFromString(stopState, TourStop.State.OPEN));
		// Uses the type-3 mapping, where only "1", "15" and "16" have their own text.
		tps.setStateText(jobStateToTextType3(stopStateID));
		tps.setProblemChecklist(stopContext.getProblemChecklist());
		stopContext.setStop(tps);
		return tps;
	}

	/**
	 * For example "1" gives the return-trip text, while "5" falls to the default new-stop label; a
	 * null jobState throws NullPointerException.
	 */
	protected String jobStateToTextType3(String jobState) {
		switch (jobState){
			case "1":
				return mContext.getString(R.string.nobilia_return_trip);
			case "15":
				return mContext.getString(R.string.done);
			case "16":
				return mContext.getString(R.string.tourstops_label_state_aborted);
			default:
				return mContext.getString(R.string.tourstops_label_state_new);
		}
	}

	/**
	 * Type 3 stops relabel the arrived button with the return-trip text; every other type keeps
	 * the parent's label.
	 */
	@Override
	public int getArrivedButtonTxtStringResource(int jobTypID) {
		if (jobTypID == 3){
			// Back-to-depot stop gets its own label
			return R.string.nobilia_return_trip;
		} else {
			return super.getArrivedButtonTxtStringResource(jobTypID);
		}
	}

	/*******************************************************************************************************************
	 * Create a single tasks
	 ******************************************************************************************************************/

	Task createTaskArrived(final String jobNumber, final String jobStateId, Set<Integer> acksThatAreAlreadySent) {

		// The starting state comes from the ack history through getTaskState; job states "1" and
		// "11" then force state 1, whatever acks were already sent. For example, a job in state
		// "11" whose arrived ack is recorded still gets state 1.
		final TaskContext taskContext = new TaskContext(mState, "arrived", Long.valueOf(jobNumber), mTaskStatusChangeCallback, 5, 5, 0, 5, mAckDocumentFormatter);
		int state = taskContext.getTaskState(acksThatAreAlreadySent);

		if ("1".equals(jobStateId) || "11".equals(jobStateId)) {
			// Wenn der Auftragstatus ACCEPTED  ist
			state = 1;
		}
		final Task taskArrived = taskContext.createTask(128, Task.Mode.CONFIRM_COMPLETE, state, mContext.getString(R.string.job_arrived), "", "");
		taskArrived.setSuppressProblems(true);
		// Arrived is the only task in a delivery stop marked compulsory; the waiting, intermediate
		// unloading and customer break tasks are set optional, and the unloading start and end
		// tasks keep whatever createTask set.
		taskArrived.setCompulsory(true);
		mState.taskContexts.put(taskContext.getTaskId(), taskContext);
		return taskArrived;
	}

	private Task createTaskUnloadingStart(final String jobNumber, final String jobStateId) {

		final TaskContext taskContext = new TaskContext(mState, "unloading", Long.valueOf(jobNumber), mTaskStatusChangeCallback, 6, 6, 0, 6, mAckDocumentFormatter);
		int state;
		// State 1 for "5", "7", "8" or "10", state 3 while in "6", and state 4 otherwise; for
		// example "15" gives 4.
		if ("5".equals(jobStateId) || "7".equals(jobStateId) || "8".equals(jobStateId) || "10".equals(jobStateId)){
			// Wenn der Auftragstatus ARRIVED  ist
			state = 1;
		} else if ("6".equals(jobStateId)) {
			state = 3;
		} else {
			state = 4;
		}
		final String title = mContext.getString(R.string.unloading);
		final Task taskArrived = taskContext.createTask(128, Task.Mode.CONFIRM_COMPLETE, state, title, "", "");
		taskArrived.setSuppressProblems(true);
		// Disabled only while the job is in state "11", which jobStateToText shows as the waiting
		// text.
		taskArrived.setTaskDisabled("11".equals(jobStateId));
		mState.taskContexts.put(taskContext.getTaskId(), taskContext);
		return taskArrived;
	}

	private Task createTaskUnloadingEnd(final String jobNumber, final String jobStateId) {

		final TaskContext taskContext = new TaskContext(mState, "unloadingEnd", Long.valueOf(jobNumber), mTaskStatusChangeCallback, 7, 8, 0, 7, mAckDocumentFormatter);
		final int state;
		// State 1 in "6", state 3 in "7", otherwise state 4; the task is enabled only in those two
		// states and disabled in every other.
		if ("6".equals(jobStateId)) {
			// Wenn der Auftragstatus UNLOADING_START  ist
			state = 1;
		} else if ("7".equals(jobStateId)) {
			state = 3;
		} else {
			state = 4;
		}
		final String title = mContext.getString(R.string.unloading_end);
		final Task taskArrived = taskContext.createTask(128, Task.Mode.CONFIRM_COMPLETE, state, title, "", "");
		taskArrived.setSuppressProblems(true);
		taskArrived.setTaskDisabled(!("6".equals(jobStateId) || "7".equals(jobStateId)));
		mState.taskContexts.put(taskContext.getTaskId(), taskContext);
		return taskArrived;
	}

	private Task createTaskIntermediateTourWaiting(final String jobNumber, final String jobStateId) {

		final TaskContext taskContext = new TaskContext(mState, "intermediate_time_waiting", Long.valueOf(jobNumber), mTaskStatusChangeCallback, 11, 11, 0, 11, mAckDocumentFormatter);
		final int state;
		// State 1 in "5", state 3 in "11", otherwise 4. The task is enabled only in these two
		// states, so for example "6" gives state 4 and a disabled task.
		if ("5".equals(jobStateId)) {
			// Wenn der Auftragstatus ARRIVED  ist
			state = 1;
		} else if ("11".equals(jobStateId)) {
			state = 3;
		} else {
			state = 4;
		}
		final String title = mContext.getString(R.string.nobilia_zfahrt_warte);
		final Task taskWaiting = taskContext.createTask(128, Task.Mode.CONFIRM_COMPLETE, state, title, "", "");
		taskWaiting.setSuppressProblems(true);
		taskWaiting.setCompulsory(false);
		final boolean taskDisabled;
		if ("5".equals(jobStateId) || "11".equals(jobStateId)) {
			taskDisabled = false;
		} else {
			taskDisabled = true;
		}
		taskWaiting.setTaskDisabled(taskDisabled);
		mState.taskContexts.put(taskContext.getTaskId(), taskContext);
		return taskWaiting;
	}

	private Task createTaskIntermediateTourUnLoading(final String jobNumber, final String jobStateId) {

		final TaskContext taskContext = new TaskContext(mState, "intermediate_time_unloading", Long.valueOf(jobNumber), mTaskStatusChangeCallback, 10, 10, 0, 10, mAckDocumentFormatter);
		final int state;
		// State 1 in "6", state 3 in "10", otherwise 4; the task is enabled only in "6" or "10",
		// so "5" gives state 4 and a disabled task.
		if ("6".equals(jobStateId)) {
			// Wenn der Auftragstatus UNLOADING_START  ist
			state = 1;
		} else if ("10".equals(jobStateId)) {
			state = 3;
		} else {
			state = 4;
		}
		final String title = mContext.getString(R.string.nobilia_zfahrt_entlade);
		final Task taskWaiting = taskContext.createTask(128, Task.Mode.CONFIRM_COMPLETE, state, title, "", "");
		taskWaiting.setSuppressProblems(true);
		taskWaiting.setCompulsory(false);
		final boolean taskDisabled;
		if ("6".equals(jobStateId) || "10".equals(jobStateId)) {
			taskDisabled = false;
		} else {
			taskDisabled = true;
		}
		taskWaiting.setTaskDisabled(taskDisabled);
		mState.taskContexts.put(taskContext.getTaskId(), taskContext);
		return taskWaiting;
	}

	private Task createTaskCustomerBreak(final String jobNumber, final String jobStateId, final Set<Integer> acksThatAreAlreadySent) {
		final TaskContext taskContext = new TaskContext(mState, "customer_break", Long.valueOf(jobNumber), mTaskStatusChangeCallback, 8, 8, 0, 8, mAckDocumentFormatter);
		// Like the arrived task, this starts from the ack history, but it forces state 1 only in
		// "6". Its enabled flag is never set here, so it keeps what createTask gives.
		int state = taskContext.getTaskState(acksThatAreAlreadySent);
		if ("6".equals(jobStateId)) {
			// Wenn der Auftragstatus UNLOADING  ist
			state = 1;
		}
		final String title = mContext.getString(R.string.nobilia_start_custbreak);
		final Task taskWaiting = taskContext.createTask(128, Task.Mode.CONFIRM_COMPLETE, state, title, "", "");
		taskWaiting.setSuppressProblems(true);
		taskWaiting.setCompulsory(false);
		mState.taskContexts.put(taskContext.getTaskId(), taskContext);
		return taskWaiting;
	}

	/**
	 * Returns a new list on each call, so each return-trip stop gets its own list.
	 */
	private ArrayList<ChecklistItem> createEmptyCheckList() {
		return new ArrayList<>();
	}
}
