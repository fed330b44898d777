/*
 * Runs each runtime query as a transaction of one Action and gets its answer from the transaction
 * context. start builds the transaction and starts it with an empty "Params" list. waitFor blocks
 * on the future for at most QUERY_TIMEOUT_MS and accepts only a context whose Status is "Success".
 * answer takes the data of the first response of the first action, and answerList takes a named
 * list from that data. Failures reach callers as QueryFailedException, except in queryTourView and
 * the runLogged change queries, which log them and return null.
 */
package com.solmetor.lib.proxy.common.appmgr;

import com.torlerel.rt.core.Trace;
import com.torlerel.rt.core.fvdata.FvDataList;
import com.torlerel.rt.core.fvdata.IFvData;
import com.torlerel.rt.core.transaction.Action;
import com.torlerel.rt.core.transaction.Transaction;
import com.torlerel.rt.core.transaction.TransactionManager;

import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * Queries of the runtime components (Orders, Messages, AlarmMgr, SysNotifications, IGurtMgr) as
 * one-action transactions built by ActionFactory. startQuery* starts a transaction and returns its
 * future, extract* waits for it and takes the answer's data; query* does both. The int argument
 * is the component id the request is sent from (the tour id for the tour view). The queries that
 * only change data wait for their answer too, but a failure there is only logged.
 */
public class QueryUtilities {
	private static final String TAG = "QueryUtilities";

	/** how long a synchronous query waits for its answer */
	static long QUERY_TIMEOUT_MS = 15000;

	/** A query did not succeed: no answer in time, a failure answer or an answer without data. */
	public static class QueryFailedException extends Exception {
		public QueryFailedException(String msg) {
			super(msg);
		}

		public QueryFailedException(String msg, Throwable cause) {
			super(msg, cause);
		}
	}

	// ---- running ------------------------------------------------------------------------------

	private static Future<FvDataList> start(TransactionManager tm, Action action) {
		// The transaction carries the action's name and only that one action, which is why answer
		// can always read action 0.
		Transaction t = new Transaction.Builder().setName(action.getName()).addAction(action).create();
		// The future delivers the transaction context, in which the runtime fills in Status and
		// the action results.
		return tm.startTransactionWithFuture(t, new FvDataList("Params"));
	}

	/** waits for the transaction and returns its context; throws unless its Status is Success */
	private static FvDataList waitFor(Future<FvDataList> future) throws QueryFailedException {
		// A null future counts as a failed query, so callers get a QueryFailedException and not a
		// NullPointerException.
		if (future == null) {
			throw new QueryFailedException("no query");
		}
		FvDataList ctx;
		try {
			// A timeout, an interrupt and a failed computation all end up as "no answer"; with the
			// default of 15000 ms, a component that answers after 20 s makes the query fail.
			ctx = future.get(QUERY_TIMEOUT_MS, TimeUnit.MILLISECONDS);
		} catch (Exception e) {
			throw new QueryFailedException("no answer", e);
		}
		// A missing Status reads as null and fails as well; the message then shows "query failed:
		// null".
		if (ctx == null || !"Success".equals(ctx.getValueAsString("Status", null))) {
			throw new QueryFailedException("query failed: " + (ctx != null ? ctx.getValueAsString("Status", null) : null));
		}
		return ctx;
	}

	/** the data of the (first) answer of the (first) action of a transaction context */
	private static FvDataList answer(FvDataList ctx) throws QueryFailedException {
		try {
			// Walks Actions[0].Results[0][0]; any missing level or wrong type throws here and is
			// turned into "answer without data" below.
			FvDataList actions = ctx.getItem("Actions", FvDataList.class);
			FvDataList action = (FvDataList) actions.getItemAt(0);
			FvDataList results = action.getItem("Results", FvDataList.class);
			FvDataList response = (FvDataList) results.getItemAt(0);
			return (FvDataList) response.getItemAt(0);
		} catch (Exception e) {
			throw new QueryFailedException("answer without data", e);
		}
	}

	/**
	 * Extends answer by one named list, so the extract methods built on it never return null.
	 */
	private static FvDataList answerList(FvDataList ctx, String listName) throws QueryFailedException {
		FvDataList list = answer(ctx).getItem(listName, FvDataList.class);
		if (list == null) {
			throw new QueryFailedException("answer without " + listName);
		}
		return list;
	}

	/**
	 * Starts the transaction and blocks in the calling thread until its answer comes or the
	 * timeout passes.
	 */
	private static FvDataList run(TransactionManager tm, Action action) throws QueryFailedException {
		return waitFor(start(tm, action));
	}

	/** for changes whose answer nobody reads: waits for it, a failure is only logged (null) */
	private static FvDataList runLogged(TransactionManager tm, Action action) {
		// Turns a failure into null after logging it under the action's name, for callers that do
		// not read the result.
		try {
			return run(tm, action);
		} catch (QueryFailedException e) {
			Trace.e(TAG, action.getName() + " failed", e);
			return null;
		}
	}

	// ---- Orders -------------------------------------------------------------------------------

	public static Future<FvDataList> startQueryTourView(TransactionManager tm, int tourId, String viewName) {
		return start(tm, ActionFactory.createRequestTourViewAction(String.valueOf(tourId), viewName));
	}

	/**
	 * Splitting start and extract lets a caller start several queries first and wait for them
	 * afterwards, so they run at the same time.
	 */
	public static FvDataList extractTourView(Future<FvDataList> query) throws QueryFailedException {
		return answer(waitFor(query));
	}

	/** the view, or null (logged) when it could not be had */
	public static FvDataList queryTourView(TransactionManager tm, int tourId, String viewName) {
		// Any failure of the view query gives null here, so callers must check for it.
		try {
			return extractTourView(startQueryTourView(tm, tourId, viewName));
		} catch (QueryFailedException e) {
			Trace.e(TAG, "tour view " + viewName + " failed", e);
			return null;
		}
	}

	/**
	 * Unlike the change queries further down, adding a shipment throws on failure, and the caller
	 * gets the whole transaction context.
	 */
	public static FvDataList queryAddShipment(TransactionManager tm, int compId, FvDataList shipmentData) throws QueryFailedException {
		return run(tm, ActionFactory.createRequestAddShipmentAction(compId, shipmentData));
	}

	/**
	 * Takes the context already waited for by queryAddShipment and only unwraps its answer data;
	 * it does not wait.
	 */
	public static FvDataList extractAddShipment(FvDataList result) throws QueryFailedException {
		return answer(result);
	}

	public static FvDataList queryDeleteShipment(TransactionManager tm, int compId, String jobId) throws QueryFailedException {
		return run(tm, ActionFactory.createRequestDeleteShipmentAction(compId, jobId));
	}

	/**
	 * Like queryAddShipment, returns the whole context and throws on failure; extractArchFinTour
	 * unwraps it.
	 */
	public static FvDataList queryArchFinTour(TransactionManager tm, int compId, String jobId) throws QueryFailedException {
		return run(tm, ActionFactory.createRequestArchFinTourAction(compId, jobId));
	}

	public static FvDataList extractArchFinTour(FvDataList result) throws QueryFailedException {
		return answer(result);
	}

	public static FvDataList queryChangeShipmentReq(TransactionManager tm, int compId, String shipmentId, String state) {
		// Uses the same action as queryChangeShipmentExtReq with no scan code and no extra data.
		return runLogged(tm, ActionFactory.createRequestChangeShipmentExtAction(compId, shipmentId, state, null, null));
	}

	public static FvDataList queryChangeShipmentExtReq(TransactionManager tm, int compId, String shipmentId, String state, String scanCode, FvDataList extraData) {
		return runLogged(tm, ActionFactory.createRequestChangeShipmentExtAction(compId, shipmentId, state, scanCode, extraData));
	}

	public static Future<FvDataList> startQueryShipmentById(TransactionManager tm, int compId, String shipmentId) {
		return start(tm, ActionFactory.createRequestShipmentById(compId, shipmentId));
	}

	public static FvDataList extractShipmentById(Future<FvDataList> query) throws QueryFailedException {
		// The shipment sits in the answer's "Shipment" list.
		return answerList(waitFor(query), "Shipment");
	}

	public static FvDataList queryDeleteAllTours(TransactionManager tm, int compId) {
		return runLogged(tm, ActionFactory.createRequestDeleteAllToursAction(compId));
	}

	// ---- Messages -----------------------------------------------------------------------------

	public static Future<FvDataList> startQueryReceivedMessages(TransactionManager tm, int compId) {
		return start(tm, ActionFactory.createRequestReceivedMessagesAction(compId));
	}

	public static FvDataList extractReceivedMessages(Future<FvDataList> query) throws QueryFailedException {
		return answerList(waitFor(query), "Messages");
	}

	public static Future<FvDataList> startQueryCntNewReceivedMessages(TransactionManager tm, int compId) {
		return start(tm, ActionFactory.createRequestCntNewReceivedMessagesAction(compId));
	}

	/**
	 * The count query's answer is read from the same "Messages" list as the full message query.
	 */
	public static FvDataList extractCntNewReceivedMessages(Future<FvDataList> query) throws QueryFailedException {
		return answerList(waitFor(query), "Messages");
	}

	public static FvDataList queryDeleteAllMsgs(TransactionManager tm, int compId) {
		return runLogged(tm, ActionFactory.createRequestDeleteAllMsgsAction(compId));
	}

	// ---- AlarmMgr -----------------------------------------------------------------------------

	public static Future<FvDataList> startQueryReceivedAlarms(TransactionManager tm, int compId) {
		return start(tm, ActionFactory.createRequestReceivedAlarmsAction(compId));
	}

	public static FvDataList extractReceivedAlarms(Future<FvDataList> query) throws QueryFailedException {
		return answerList(waitFor(query), "Alarms");
	}

	public static Future<FvDataList> startQueryCntNewReceivedAlarms(TransactionManager tm, int compId) {
		return start(tm, ActionFactory.createRequestCntNewReceivedAlarmsAction(compId));
	}

	public static FvDataList extractCntNewReceivedAlarms(Future<FvDataList> query) throws QueryFailedException {
		// As with messages, the count answer holds an "Alarms" list.
		return answerList(waitFor(query), "Alarms");
	}

	public static FvDataList queryDeleteAlarm(TransactionManager tm, int compId, String alarmId) {
		return runLogged(tm, ActionFactory.createRequestDeleteAlarmAction(compId, alarmId));
	}

	public static FvDataList queryDeleteAllAlarms(TransactionManager tm, int compId) {
		return runLogged(tm, ActionFactory.createRequestDeleteAllAlarmsAction(compId));
	}

	public static FvDataList querySetAlarmState(TransactionManager tm, int compId, String alarmId, String state) {
		return runLogged(tm, ActionFactory.createRequestSetAlarmStateAction(compId, alarmId, state));
	}

	// ---- SysNotifications ---------------------------------------------------------------------

	public static Future<FvDataList> startQueryReceivedSysNotes(TransactionManager tm, int compId) {
		return start(tm, ActionFactory.createRequestReceivedSysNotesAction(compId));
	}

	public static FvDataList extractReceivedSysNotes(Future<FvDataList> query) throws QueryFailedException {
		return answerList(waitFor(query), "SysNotes");
	}

	public static Future<FvDataList> startQueryCntNewReceivedSysNotes(TransactionManager tm, int compId) {
		return start(tm, ActionFactory.createRequestCntNewReceivedSysNotesAction(compId));
	}

	public static FvDataList extractCntNewReceivedSysNotes(Future<FvDataList> query) throws QueryFailedException {
		// The count answer holds a "SysNotes" list, like the full note query.
		return answerList(waitFor(query), "SysNotes");
	}

	public static FvDataList queryDeleteSysNote(TransactionManager tm, int compId, String sysNoteId) {
		return runLogged(tm, ActionFactory.createRequestDeleteSysNoteAction(compId, sysNoteId));
	}

	public static FvDataList queryDeleteAllSysNotes(TransactionManager tm, int compId) {
		return runLogged(tm, ActionFactory.createRequestDeleteAllSysNotesAction(compId));
	}

	public static FvDataList querySetSysNoteState(TransactionManager tm, int compId, String sysNoteId, String state) {
		return runLogged(tm, ActionFactory.createRequestSetSysNoteStateAction(compId, sysNoteId, state));
	}

	/**
	 * Changes every note in oldState to newState with one action.
	 */
	public static FvDataList querySetSysNoteStateAll(TransactionManager tm, int compId, String oldState, String newState) {
		return runLogged(tm, ActionFactory.createRequestSetSysNoteStateAllAction(compId, oldState, newState));
	}

	// ---- IGurtMgr -----------------------------------------------------------------------------

	public static Future<FvDataList> startQueryIGurts(TransactionManager tm, int compId) {
		return start(tm, ActionFactory.createRequestIGurtsAction(compId));
	}

	public static FvDataList extractIGurts(Future<FvDataList> query) throws QueryFailedException {
		// Returns the whole answer data, since this answer has no single named list to pick.
		return answer(waitFor(query));
	}
}
