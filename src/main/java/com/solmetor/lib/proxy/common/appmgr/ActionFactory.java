/*
 * Static factory methods that each build one SimpleRequestResponseAction: a named action that
 * sends a single request, addressed by a three-part target and carrying an FvDataList payload or
 * null, and waits for the listed response messages. No state is kept between calls; each call
 * builds a fresh payload list and a fresh action, so results can be used independently. Parameters
 * go into the payload as named string items in the order they are inserted, and many view requests
 * also carry a Ctx string. Callers pass the representation value through unchanged, except for the
 * tour view action, which fixes it at 0.
 */
package com.solmetor.lib.proxy.common.appmgr;

import com.torlerel.rt.core.fvdata.FvDataList;
import com.torlerel.rt.core.fvdata.FvDataString;
import com.torlerel.rt.core.transaction.Action;
import com.torlerel.rt.core.transaction.SimpleRequestResponseAction;
import com.torlerel.rt.core.util.StringUtils;

import java.util.Date;

public class ActionFactory
{
	/**
	 * Builds the tour view request with a fixed representation of 0 rather than a caller-supplied
	 * one. The request context path Name points at the view name inserted below, and the response
	 * context path ViewName is where the matching value is read from the Update_IND reply. For
	 * example, viewName "Summary" is sent as Name=Summary and expected back under ViewName.
	 */
	public static Action createRequestTourViewAction(String tourId, String viewName)
	{
		return new SimpleRequestResponseAction.Builder(
				"RequestTourView",
				3000,
				0)
		.setRequest(
				"Orders",
				"View",
				"Update_REQ",
				new FvDataList.Builder("ViewParameters")
						.insertString("Name", viewName)
						.insertString("Id", tourId)
						.toFvList())
				.addResponse(
						"Orders",
						"View",
						"Update_IND",
						1)
				.setRequestContextPath("Name")
				.setResponseContextPath("ViewName")
				.create();
	}

	/**
	 * Only view request here that sends caller data alongside Ctx: the User and Partner strings
	 * are inserted after Ctx, in that order, and the action waits for All_IND.
	 */
	public static Action createRequestAllMessagesAction(int representation, String userId, String partnerId) {

		return new SimpleRequestResponseAction.Builder("RequestAllMessages", 3000, representation)
				.setRequest("Messages", "View", "All_REQ",
						new FvDataList.Builder("List").insertString("Ctx", "RequestAllMessages")
						.insertString("User", userId)
						.insertString("Partner", partnerId).toFvList())
				.addResponse("Messages", "View", "All_IND", 1).create();

	}

	public static Action createRequestReceivedMessagesAction(int representation) {

		return new SimpleRequestResponseAction.Builder("RequestReceivedMessages", 3000, representation)
				.setRequest("Messages", "View", "Received_REQ",
						new FvDataList.Builder("List").insertString("Ctx", "RequestReceivedMessages").toFvList())
				.addResponse("Messages", "View", "Received_IND", 1).create();

	}

	public static Action createRequestCntNewReceivedMessagesAction(int representation) {

		return new SimpleRequestResponseAction.Builder("RequestCntNewReceivedMessages", 3000,
				representation)
						.setRequest("Messages", "View", "ReceivedCntNew_REQ",
								new FvDataList.Builder("List").insertString("Ctx", "RequestCntNewReceivedMessages").toFvList())
						.addResponse("Messages", "View", "ReceivedCntNew_IND", 1).create();

	}

	public static Action createRequestCntNewReceivedAlarmsAction(int representation) {

		return new SimpleRequestResponseAction.Builder("RequestCntNewReceivedAlarms", 3000,
				representation)
						.setRequest("AlarmMgr", "View", "ReceivedCntNew_REQ",
								new FvDataList.Builder("List").insertString("Ctx", "RequestCntNewReceivedAlarms").toFvList())
						.addResponse("AlarmMgr", "View", "ReceivedCntNew_IND", 1).create();

	}

	public static Action createRequestReceivedAlarmsAction(int representation) {

		return new SimpleRequestResponseAction.Builder("RequestReceivedAlarms", 3000,
				representation)
						.setRequest("AlarmMgr", "View", "Received_REQ",
								new FvDataList.Builder("List").insertString("Ctx", "RequestReceivedAlarms").toFvList())
						.addResponse("AlarmMgr", "View", "Received_IND", 1).create();
	}

	/**
	 * The message argument fills the middle part of both the request and the expected response
	 * target, so the same string selects the operation on both sides. The request carries no
	 * payload, and the expected response comes from Builder rather than from LiftData.
	 */
	public static Action createRequestToggleLiftDataLock(int representation, String message) {

		return new SimpleRequestResponseAction.Builder("RequesToggleLiftDataLock", 3000, representation)
				.setRequest("LiftData", message, "REQ", null)
				.addResponse("Builder", message, "Success_IND", 1).create();

	}

	public static Action createRequestDeleteAlarmAction(int representation, String alarmId) {

		return new SimpleRequestResponseAction.Builder("RequestDeleteAlarm", 3000, representation)
				.setRequest("AlarmMgr", "Delete", "REQ",
						new FvDataList.Builder("List").insertString("AlarmId", alarmId).toFvList())
				.addResponse("AlarmMgr", "Delete", "Success_IND", 1).create();
	}

	/**
	 * Sends an empty list named List instead of null, unlike the delete-all tours and messages
	 * actions further down, which send no payload at all.
	 */
	public static Action createRequestDeleteAllAlarmsAction(int representation) {

		return new SimpleRequestResponseAction.Builder("RequestDeleteAllAlarms", 3000, representation)
				.setRequest("AlarmMgr", "DeleteAll", "REQ",
						new FvDataList.Builder("List").toFvList())
				.addResponse("AlarmMgr", "DeleteAll", "Success_IND", 1).create();
	}

	public static Action createRequestSetAlarmStateAction(int representation, String alarmId, String state) {

		return new SimpleRequestResponseAction.Builder("RequestSetAlarmState", 3000, representation)
				.setRequest("AlarmMgr", "SetState", "REQ",
						new FvDataList.Builder("List")
								.insertString("AlarmId", alarmId)
								.insertString("NewState", state).toFvList())
				.addResponse("AlarmMgr", "SetState", "Success_IND", 1).create();
	}

	public static Action createRequestCntNewReceivedSysNotesAction(int representation) {

		return new SimpleRequestResponseAction.Builder("RequestCntNewReceivedSysNotes", 3000,
				representation).setRequest("SysNotifications", "View",
						"ReceivedCntNew_REQ",
						new FvDataList.Builder("List").insertString("Ctx", "RequestCntNewReceivedSysNotes").toFvList())
				.addResponse("SysNotifications", "View",
						"ReceivedCntNew_IND", 1)
				.create();
	}

	public static Action createRequestReceivedSysNotesAction(int representation) {

		return new SimpleRequestResponseAction.Builder("RequestReceivedSysNotes", 3000, representation)
				.setRequest("SysNotifications", "View", "Received_REQ",
						new FvDataList.Builder("List").insertString("Ctx", "RequestReceivedSysNotes").toFvList())
				.addResponse("SysNotifications", "View", "Received_IND", 1)
				.create();
	}

	public static Action createRequestDeleteSysNoteAction(int representation, String sysNoteId) {

		return new SimpleRequestResponseAction.Builder("RequestDeleteSysNote", 3000, representation)
				.setRequest("SysNotifications", "Delete", "REQ",
						new FvDataList.Builder("List").insertString("SysNoteId", sysNoteId).toFvList())
				.addResponse("SysNotifications", "Delete",
						"Success_IND", 1)
				.create();
	}

	public static Action createRequestDeleteAllSysNotesAction(int representation) {

		return new SimpleRequestResponseAction.Builder("RequestDeleteAllSysNotes", 3000, representation)
				.setRequest("SysNotifications", "DeleteAll", "REQ",
						new FvDataList.Builder("List").toFvList())
				.addResponse("SysNotifications", "DeleteAll",
						"Success_IND", 1)
				.create();
	}

	/**
	 * The alarmId argument is sent under the key SysNoteId, which is the same key the single-note
	 * delete uses.
	 */
	public static Action createRequestSetSysNoteStateAction(int representation, String alarmId, String state) {

		return new SimpleRequestResponseAction.Builder("RequestSetSysNoteState", 3000, representation)
				.setRequest("SysNotifications", "SetState", "REQ",
						new FvDataList.Builder("List")
								.insertString("SysNoteId", alarmId)
								.insertString("NewState", state).toFvList())
				.addResponse("SysNotifications", "SetState",
						"Success_IND", 1)
				.create();

	}

	/**
	 * Changes the state of every system note whose state equals oldState to newState, sending both
	 * values as named strings.
	 */
	public static Action createRequestSetSysNoteStateAllAction(int representation, String oldState, String newState) {

		return new SimpleRequestResponseAction.Builder("RequestSetSysNoteStateAll", 3000, representation)
				.setRequest("SysNotifications", "SetStateAll", "REQ",
						new FvDataList.Builder("List")
								.insertString("OldState", oldState)
								.insertString("NewState", newState).toFvList())
				.addResponse("SysNotifications", "SetStateAll",
						"Success_IND", 1)
				.create();

	}

	public static Action createRequestIGurtsAction(int representation) {

		return new SimpleRequestResponseAction.Builder("RequestIGurts", 3000, representation)
				.setRequest("IGurtMgr", "View", "All_REQ",
						new FvDataList.Builder("List").insertString("Ctx", "RequestIGurts").toFvList())
				.addResponse("IGurtMgr", "View", "All_IND", 1).create();
	}

	public static Action createRequestLiftDataAction(int representation) {

		return new SimpleRequestResponseAction.Builder("RequestLiftData", 3000, representation)
				.setRequest("LiftData", "View", "All_REQ",
						new FvDataList.Builder("List").insertString("Ctx", "RequestLiftData").toFvList())
				.addResponse("LiftData", "View", "All_IND", 1).create();
	}

	/**
	 * Request and response both use the Cleanup operation with a null payload; the request is
	 * ClearDB_REQ and completion is signalled by ClearDB_IND.
	 */
	public static Action createRequestDeleteAllToursAction(int representation) {

		return new SimpleRequestResponseAction.Builder("RequestDeleteAllTours", 3000, representation)
				.setRequest("Orders", "Cleanup", "ClearDB_REQ", null)
				.addResponse("Orders", "Cleanup", "ClearDB_IND", 1).create();
	}

	public static Action createRequestDeleteAllMsgsAction(int representation) {

		return new SimpleRequestResponseAction.Builder("RequestDeleteAllMsgs", 3000, representation)
				.setRequest("Messages", "DeleteAll", "REQ", null)
				.addResponse("Messages", "DeleteAll", "IND", 1).create();
	}

	/**
	 * Builds the Ctx list first and then appends signals to it, because the number of items
	 * depends on the array. A null array throws a NullPointerException in the for-each loop, while
	 * an empty array sends only the Ctx item.
	 */
	public static Action createRequestSignalListAction(int representation, String[] signals)
	{
		FvDataList request = new FvDataList.Builder("List")
				.insertString("Ctx", "RequestSignalList")
				.toFvList();

		// Each signal becomes its own item with the same name DI, so the receiver sees repeated DI
		// entries in array order. For example, {"A","B"} gives Ctx, DI=A, DI=B.
		for ( String signal : signals )
		{
			request.insertItem( new FvDataString( "DI", signal ) );
		}

		// Uses 10000 instead of the 3000 used by most factories, and registers two responses:
		// ListInd with the value 1 and GetListFailed with the value 3, so the action can end on
		// either reply.
		return new SimpleRequestResponseAction.Builder("RequestSignalList", 10000, representation)
				.setRequest("Signals",
						"Request",
						"GetList",
						request)
				.addResponse("Signals",
						"Reply" ,
						"ListInd", 1)
				.addResponse("Signals",
								"Reply" ,
								"GetListFailed", 3)
				.create();
	}


	/**
	 * Begin and end must be non-null, since getTime() is called on both; each is sent as its
	 * millisecond count in decimal. For example, a Date whose getTime() is 1500 is sent as the
	 * string 1500. Granularity is sent as its decimal string, and keys is passed through
	 * unchanged.
	 */
	public static Action createRequestTemperatureLogAction(int representation, int priority, String ctx, String trailerName, Date begin, Date end, int granularity, String keys) {

		// Uses 120000, the largest value in this class. The extra priority argument to setRequest
		// is passed only here. The caller's ctx is sent as Token171_Ctx, which is also the request
		// context path, and the reply is matched through its ctx field. The response is expected
		// from AppMgr, not from TelematicSrv.
		return new SimpleRequestResponseAction.Builder("RequestTemperatureLog", 120000, representation)
				.setRequest("TelematicSrv", "RemoteData", "Macro123_REQ",
				new FvDataList.Builder("Data")
						.insertString("TrailerName",trailerName)
						.insertString("Token171_Ctx",ctx)
						.insertString("Token172_Begin",String.valueOf(begin.getTime()))
						.insertString("Token174_End",String.valueOf(end.getTime()))
						.insertString("Token177_Granularity",String.valueOf(granularity))
						.insertString("Token175_Keys",keys)
						.toFvList(),
					priority)
				.setRequestContextPath("Token171_Ctx")
				.setResponseContextPath("ctx")
				.addResponse( "AppMgr" , "RemoteData" ,"Macro123_IND", 1 )
				.create();
	}

	/**
	 * The caller's shipmentData list is nested as one item after the fixed Ctx value
	 * AppMgr_addship, so its internal structure reaches the Import_REQ receiver as it is.
	 */
	public static Action createRequestAddShipmentAction(int representation, FvDataList shipmentData) {
		return new SimpleRequestResponseAction.Builder("RequestAddShipment", 3000, representation)
				.setRequest("Orders", "Job", "Import_REQ",
						new FvDataList.Builder("List")
								.insertString("Ctx", "AppMgr_addship")
								.insertList(shipmentData).toFvList())
				.addResponse("Orders", "Job", "ImportSuccess_IND", 1).create();

	}

	/**
	 * Besides the JobID, the request carries the fixed Ctx value AppMgr_deleteship.
	 */
	public static Action createRequestDeleteShipmentAction(int representation, String jobID) {
		return new SimpleRequestResponseAction.Builder("RequestDeleteShipment", 3000, representation)
				.setRequest("Orders", "Shipment", "Delete_REQ",
						new FvDataList.Builder("List")
								.insertString("Ctx", "AppMgr_deleteship")
								.insertString("JobID", jobID).toFvList())
				.addResponse("Orders", "Shipment", "Delete_IND", 1).create();
	}

	/**
	 * Sends only the JobID as a Job Delete_REQ and waits for Delete_IND on the same Job target.
	 */
	public static Action createRequestArchFinTourAction(int representation, String jobID) {
		return new SimpleRequestResponseAction.Builder("RequestArchFinTour", 3000, representation)
				.setRequest("Orders", "Job", "Delete_REQ",
						new FvDataList.Builder("List")
								.insertString("JobID", jobID)
								.toFvList())
				.addResponse("Orders", "Job", "Delete_IND", 1).create();
	}

	/**
	 * Builds the payload step by step so that optional fields are left out instead of being sent
	 * blank. For example, shipId "S1", set_state "" and set_scancode "X9" give shipmentId=S1 and
	 * scancode2Set=X9 with no state2set. A non-null extraData list is nested last, after the
	 * optional strings.
	 */
	public static Action createRequestChangeShipmentExtAction(int representation, String shipId, String set_state, String set_scancode, FvDataList extraData) {
		FvDataList payLoad = new FvDataList.Builder("List").insertString("shipmentId", shipId).toFvList();
		if (payLoad != null) {
			// Each optional string is added only when StringUtils.isEmpty reports it as not empty,
			// so the receiver only sees fields the caller meant to change.
			if (!StringUtils.isEmpty(set_state)) payLoad.insertItem(new FvDataString("state2set", set_state));
			if (!StringUtils.isEmpty(set_scancode)) payLoad.insertItem(new FvDataString("scancode2Set", set_scancode));
			if (extraData != null) payLoad.insertItem(extraData);
		}
		return new SimpleRequestResponseAction.Builder("RequestChangeShipment", 3000, representation)
				.setRequest("Orders", "Shipment", "Change_REQ", payLoad)
				.addResponse("Orders", "Shipment", "Change_IND", 1).create();
	}

	/**
	 * Works like the shipment change above with jobId as the key and no state field: the scan code
	 * is added only when not empty, and extraData is nested last when not null.
	 */
	public static Action createRequestChangeJobExtAction(int representation, String jobID, String set_scancode, FvDataList extraData) {
		FvDataList payLoad = new FvDataList.Builder("List").insertString("jobId", jobID).toFvList();
		if (payLoad != null) {
			if (!StringUtils.isEmpty(set_scancode)) payLoad.insertItem(new FvDataString("scancode2Set", set_scancode));
			if (extraData != null) payLoad.insertItem(extraData);
		}
		return new SimpleRequestResponseAction.Builder("RequestChangeShipment", 3000, representation)
				.setRequest("Orders", "Job", "Change_REQ", payLoad)
				.addResponse("Orders", "Job", "Change_IND", 1).create();
	}

	/**
	 * Uses 10000 like the signal list. It sends the fixed Ctx RequestShipmentByIdList, which
	 * matches the action name, together with one shipmentId, and waits for ViewById_IND.
	 */
	public static Action createRequestShipmentById(int representation, String shipID) {
		return new SimpleRequestResponseAction.Builder("RequestShipmentByIdList", 10000, representation)
				.setRequest("Orders", "Shipment", "ViewById_REQ",
						new FvDataList.Builder("List")
								.insertString("Ctx", "RequestShipmentByIdList")
								.insertString("shipmentId", shipID).toFvList())
				.addResponse("Orders", "Shipment", "ViewById_IND", 1).create();
	}

}
