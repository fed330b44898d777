package com.solmetor.lib.proxy.common.appmgr.renderer;
import android.text.TextUtils;
import com.torlerel.rt.core.fvdata.FvDataException;
import com.torlerel.rt.core.fvdata.FvDataList;
import com.torlerel.rt.core.util.StringUtils;
import com.solmetor.lib_string_res.R;

import eu.ralvara.app.helper.ChecklistItemHelper;
import eu.ralvara.common.model.ChecklistItem;
import eu.ralvara.common.model.Consignment;
import eu.ralvara.common.model.Shipment;
import eu.ralvara.common.model.ShipmentState;
import eu.ralvara.common.model.ShipmentStates;
import eu.ralvara.common.model.Task;
import eu.ralvara.common.model.TourStop;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Renderer that builds tour stops for the Leclerc job types.
 */
class LeclercTourRenderer extends CargoFleetTourRenderer
{
	// maps departure check task names to their CSV constants
	private static final Map<String, String> DEPARTURE_CHECK_CSV_CONSTANTS;


	private static String getReferenceForMultiPartMacros()
	{
		return StringUtils.createReferenceId();
	}

	/**
	 * Builds one CSV field for a departure check item, ending in ";". A null item, or a BOOLEAN
	 * item whose value is not "true", returns "" with no separator, so the field is dropped. Any
	 * other value type, or a dropdown with no selection, leaves res empty and still returns ";" as
	 * an empty field.
	 */
	private static String parseCsvDataItem4DepCheck(ChecklistItem item, String taskName)
	{
		String res = "";

		if (item != null)
		{
			if (item.getValueType() == ChecklistItem.ValueType.BOOLEAN)
			{
				// -> add only on true
				if ("true".equals(item.getValue()))
				{
					// The CSV constant mapped to the task name takes precedence. A task with no
					// mapping falls back to the item's own name.
					String csvConst = DEPARTURE_CHECK_CSV_CONSTANTS.get(taskName);
					if (csvConst != null)
						res += csvConst;
					else
						res += item.getName();
				}
				else
					return "";
			}
			else if (item.getValueType() == ChecklistItem.ValueType.DROPDOWN || item.getValueType() == ChecklistItem.ValueType.DROPDOWN_ADVANCED)
			{
				int selIdx = ChecklistItemHelper.getSelectedItemIdxFromDropdown(item);
				// Only indexes 1 and 2 are translated. Any other non-negative index writes the
				// item's raw value. For example, a mapped task with index 2 yields its constant
				// followed by ":NOK;".
				if (selIdx >= 0)
				{
					String csvConst = DEPARTURE_CHECK_CSV_CONSTANTS.get(taskName);
					if (csvConst != null)
						res += csvConst + ":";
					else
						res += item.getName() + ":";

					// trailer dropdown maps to availability instead of OK / NOK
					if ("dc_trailer".equals(taskName))
					{
						if (selIdx == 1)
							res += "VORHANDEN";
						else if (selIdx == 2)
							res += "NICHT_VORHANDEN";
						else
							res += item.getValue();
					}
					else
					{
						if (selIdx == 1)
							res += "OK";
						else if (selIdx == 2)
							res += "NOK";
						else
							res += item.getValue();
					}
				}
			}
			// Escaping applies to the assembled name and value. The ";" is appended afterwards, so
			// the separator itself is never escaped.
			return StringUtils.escapeCsvString(res) + ";";
		}
		else
			return "";
	}

	/**
	 * Job types 20 to 25 are built here. Every other type is passed to the base renderer
	 * unchanged.
	 */
	@Override
	protected TourStop createTourStopForJobtyp(int jobtyp, int stopNumber, FvDataList dataList, FvDataList extraDataList, String myProjectToken, String myWebserviceToken) throws FvDataException {
		switch (jobtyp)
		{
			case 20:
				return createTourStopForJobtyp20(stopNumber, dataList, extraDataList, myProjectToken, myWebserviceToken);

			case 21:
				return createTourStopForJobtyp21(stopNumber, dataList, extraDataList, myProjectToken, myWebserviceToken);

			case 22:
				return createTourStopForJobtyp22(stopNumber, dataList, extraDataList, myProjectToken, myWebserviceToken);

			case 23:
				return createTourStopForJobtyp23(stopNumber, dataList, extraDataList, myProjectToken, myWebserviceToken);

			case 24:
				return createTourStopForJobtyp24(stopNumber, dataList, extraDataList, myProjectToken, myWebserviceToken);

			case 25:
				return createTourStopForJobtyp25(stopNumber, dataList, extraDataList, myProjectToken, myWebserviceToken);

			default:
				return super.createTourStopForJobtyp(jobtyp, stopNumber, dataList, extraDataList, myProjectToken, myWebserviceToken);
		}
	}

	/**
	 * Builds a pickup stop for job type 20. tpStateID must be present or FvDataException is
	 * thrown. Other fields fall back to "n/a", "0" or "".
	 */
	private TourStop createTourStopForJobtyp20(int stopNumber, FvDataList dataList, FvDataList extraDataList, String myProjectToken, String myWebserviceToken) throws FvDataException
	{
		String feature				= dataList.getFeature();
		String projectId			= dataList.getItemOrThrow("tpStateID").getValue();
		String appState				= dataList.getValueAsString("tpAppState", TourStop.State.OPEN.name());
		Set<Integer> acksThatAreAlreadySent	= getAcksThatAreAlreadySent(extraDataList);

		String stopName				= dataList.findValueAsString("tpItemNo", "n/a");

		Integer shipmentStateOverloading;
		// With scan-first loading, the first stop gets no preset state, so its shipments must be
		// scanned. Every other pickup presets 530, which is one of the loading states registered
		// below.
		if (isScanFirstLoadingEnabled() && stopNumber == 1)
			shipmentStateOverloading = null;
		else
			shipmentStateOverloading = 530;
		List<Consignment> consignments		= createConsignments(dataList, Shipment.SHIPMENT_TYPE_LOADING, shipmentStateOverloading);
		// This count is taken before the tasks are built. Any shipment still in status 0 disables
		// the stop info task below.
		int cntOpenShipments			= countOpenShipmentsForScan(consignments);
		ArrayList<Task> tasks			= new ArrayList<>();

		Task taskArrived 			= createTaskArrived(feature, acksThatAreAlreadySent);
		tasks.add(taskArrived);
		// Each task receives its predecessor's unique id. This chains arrived, start loading,
		// transport and stop info in that order.
		Task taskStartLoading 			= createTaskStartLoading(feature, acksThatAreAlreadySent, taskArrived.getUniqueId(), shipmentStateOverloading);
		tasks.add(taskStartLoading);
		tasks.add(createTaskTransport(feature, acksThatAreAlreadySent, null, false, 0,
						taskStartLoading.getUniqueId()));
		tasks.add(createTaskGoodsDamageReport(feature, dataList,acksThatAreAlreadySent,
						stopName, myWebserviceToken));

		Task taskStopInfo = createTaskStopInfo(dataList, feature, acksThatAreAlreadySent,
				taskStartLoading.getUniqueId(), null);
		// Both branches set the flag and the message, so the task reflects only the current count.
		// A message id of 0 clears any earlier error text.
		if (cntOpenShipments > 0)
		{
			taskStopInfo.setTaskDisabled(true);
			taskStopInfo.setTaskDisabledStrRes(R.string.lc_open_shipment_error);
		}
		else
		{
			taskStopInfo.setTaskDisabled(false);
			taskStopInfo.setTaskDisabledStrRes(0);
		}
		tasks.add(taskStopInfo);

		String description			= dataList.findValueAsString("DocTp/171", "n/a");
		String street 				= dataList.findValueAsString("DocTp/172", "n/a");
		String zipCode 				= dataList.findValueAsString("DocTp/175", "n/a");
		String city 				= dataList.findValueAsString("DocTp/177", "n/a");
		String country 				= dataList.findValueAsString("DocTp/174", "n/a");
		String contactPhone			= dataList.findValueAsString("DocTp/27_35", "n/a");
		String contactName 			= dataList.findValueAsString("DocTp/27_34", "n/a");
		String start 				= dataList.findValueAsString("DocTp/178", "n/a");
		String end 					= dataList.findValueAsString("DocTp/27_49", "n/a");
		String prioTime 			= dataList.findValueAsString("DocTp/27_32", "0");
		String prioText 			= dataList.findValueAsString("DocTp/27_33", "");

		int priorityTimeIconResId 		= eu.ralvara.app.R.drawable.ic_priority_time;
		String priorityTimeNote 		= "";
		// Codes 1, 2, 3 and 11 append the HTML-encoded priority text. Codes 5, 6 and 12 use fixed
		// texts, the "a" variants on pickups. Any other code, including the default "0", removes
		// the icon and leaves the note empty.
		if (prioTime.equals("1"))
			priorityTimeNote 		= this.mContext.getString(R.string.leclerc_priority_time_1) + ": " + TextUtils.htmlEncode(prioText);
		else if (prioTime.equals("2"))
			priorityTimeNote 		= this.mContext.getString(R.string.leclerc_priority_time_2) + ": " + TextUtils.htmlEncode(prioText);
		else if (prioTime.equals("3"))
			priorityTimeNote 		= this.mContext.getString(R.string.leclerc_priority_time_3) + ": " + TextUtils.htmlEncode(prioText);
		else if (prioTime.equals("5"))
			priorityTimeNote 		= this.mContext.getString(R.string.leclerc_priority_time_5a);
		else if (prioTime.equals("6"))
			priorityTimeNote 		= this.mContext.getString(R.string.leclerc_priority_time_6a);
		else if (prioTime.equals("11"))
			priorityTimeNote 		= this.mContext.getString(R.string.leclerc_priority_time_11) + ": " + TextUtils.htmlEncode(prioText);
		else if (prioTime.equals("12"))
			priorityTimeNote 		= this.mContext.getString(R.string.leclerc_priority_time_12a);
		else
			priorityTimeIconResId		= 0;

		String temprangeText		= getTempRangeText(consignments);
		int priorityIcon2ResId;
		// The snowflake icon appears only when a temperature range exists. The note shown beside
		// it is nulled below in the same case where the icon is 0.
		if (!StringUtils.isEmpty(temprangeText))
			priorityIcon2ResId = eu.ralvara.app.R.drawable.ic_snowflake_gray;
		else
			priorityIcon2ResId = 0;

		String orderNote 			= dataList.findValueAsString("DocTp/182", "");
		String stopAddress 			= "<big><font color=\"" + mTitleColor + "\">" + mContext.getString(R.string.job_collect) + "</font></big><br><br>"
							  	+ mContext.getString(R.string.contact_name) + ": " + TextUtils.htmlEncode(contactName) + "<br>"
							  	+ mContext.getString(R.string.contact_phone) + ": " + TextUtils.htmlEncode(contactPhone) + "<br><br>"
							  	+ mContext.getString(R.string.job_scheduled_start) + ": " + TextUtils.htmlEncode(start) + "<br>"
							  	+ mContext.getString(R.string.job_scheduled_end) + ": " + TextUtils.htmlEncode(end) + "<br>";
		// The order note is HTML-encoded before newlines become <br>. That way only the tags
		// generated here reach the markup.
		if (!StringUtils.isEmpty(orderNote))
			stopAddress				+= "<br>" + "<big><font color=\""+mTitleColor+"\">"+mContext.getString(R.string.job_description)+"</font></big> <br> <br>"+ TextUtils.htmlEncode(orderNote).replace("\n", "<br>");
		// Both branches add the temperature heading. Without a range, the HTML gets the
		// no-specification text instead, and temprangeText becomes null so the stop carries no
		// second priority note.
		String orderNoteHtml;
		if (!StringUtils.isEmpty(temprangeText))
		{
			orderNoteHtml			= stopAddress;
			orderNoteHtml 			+= "<br>" + "<big><font color=\"" + mTitleColor + "\">" + mContext.getString(R.string.frigo_temperaturbereich) + "</font></big>";
		}
		else
		{
			orderNoteHtml			= stopAddress;
			orderNoteHtml 			+= "<br>" + "<big><font color=\"" + mTitleColor + "\">" + mContext.getString(R.string.frigo_temperaturbereich) + "</font></big>"+
					" <br> <br>"+mContext.getString(R.string.lc_stop_temprange_no_specification);
			temprangeText = null;
		}

		Double[] geo				= parseLatLonFromTokens(dataList, "DocTp/188", "DocTp/187");
		Double lat					= geo[0];
		Double lon					= geo[1];
		String uploadUrl 			= dataList.findValueAsString("DocTp/27_56", "");

		// Long.parseLong throws NumberFormatException unless the feature is a decimal number. The
		// context is stored by feature, replacing any earlier context for the same stop.
		StopContext stopContext 		= new StopContext(mState, Long.parseLong(feature),
				myProjectToken, 20, mCustomStopStatusChangeCallback, stopName);
		stopContext.setProblemCheckList(createProblemChecklist(dataList));
		mState.stopContexts.put(feature, stopContext);

		TourStop tourStop 				= new TourStop();
		tourStop.setUniqueId(feature);
		tourStop.setStopType(mContext.getString(R.string.job_collect));
		tourStop.setStopSubType(null);
		tourStop.setItemNo(stopName);
		tourStop.setName(description);
		tourStop.setStreet(street);
		tourStop.setPostcode(zipCode);
		tourStop.setCity(city);
		tourStop.setCountry(country);
		tourStop.setPhoneNumbers(new ArrayList<>());
		tourStop.setLat(lat);
		tourStop.setLng(lon);
		tourStop.setArrivalPlanned(null);
		tourStop.setDeparturePlanned(null);
		tourStop.setArrivalEta(null);
		tourStop.setDepartureEta(null);
		tourStop.setNote(orderNote);
		tourStop.setNoteHtml(orderNoteHtml);
		tourStop.setTasks(tasks);
		tourStop.setSortOrder(stopNumber);
		tourStop.setState(tourStopStateFromString(appState, TourStop.State.OPEN));
		tourStop.setStateText(jobStateToText(projectId));
		tourStop.setProblemChecklist(stopContext.getProblemChecklist());
		tourStop.setPausable(true);
		tourStop.setPriorityIconResId(priorityTimeIconResId);
		tourStop.setPriorityNote(priorityTimeNote);
		tourStop.setPriorityIcon2ResId(priorityIcon2ResId);
		tourStop.setPriorityNote2(temprangeText);
		tourStop.setShipments(null);
		tourStop.setInfoLink(uploadUrl);
		tourStop.setConsignments(consignments);
		tourStop.setNumConsignments2Show(0);
		// Readiness depends on the acks already sent and on the stop info task state. That state
		// already reflects the open-shipment check above.
		tourStop.setAreConsignmentsReady(areConsignmentsReady(acksThatAreAlreadySent, taskStopInfo.getState()));
		// Status codes offered for a pickup are 0 (open), 530, 535 and 540. 530 must remain in
		// this list because it is the state preset for consignments above.
		ShipmentStates possibleShipmentStates = new ShipmentStates();
		possibleShipmentStates.addState(
				new ShipmentState(Shipment.SHIPMENT_TYPE_LOADING, 0, 0, 
				R.string.frigo_shipment_state_open, 0));
		possibleShipmentStates.addState(
				new ShipmentState(Shipment.SHIPMENT_TYPE_LOADING, 530, 1, 
				R.string.shipments_lc_state_verladen, 1));
		possibleShipmentStates.addState(
				new ShipmentState(Shipment.SHIPMENT_TYPE_LOADING, 535, 2, 
				R.string.shipments_lc_state_teilverl, 2));
		possibleShipmentStates.addState(
				new ShipmentState(Shipment.SHIPMENT_TYPE_LOADING, 540, 2, 
				R.string.shipments_lc_state_nichtverl, 3));
		tourStop.setPossibleShipmentStates(possibleShipmentStates);
		tourStop.setCustomerShipmentType(Shipment.CustomerShipmentType.VIEW_TYPE_LECLERC_SCAN);
		// The consignment view is tied to the start-loading task, which is the same task the
		// transport and stop info tasks follow.
		tourStop.setOpenConsignmentsAfterTask(taskStartLoading.getUniqueId());
		stopContext.setStop(tourStop);
		return tourStop;
	}

	/**
	 * Builds a delivery stop for job type 21. It mirrors job type 20 but uses unloading tasks and
	 * states, different address and geo tokens, and the "z" priority texts.
	 */
	private TourStop createTourStopForJobtyp21(int stopNumber, FvDataList dataList, FvDataList extraDataList, String myProjectToken, String myWebserviceToken) throws FvDataException
	{
		String feature				= dataList.getFeature();
		String projectId 			= dataList.getItemOrThrow("tpStateID").getValue();
		String appState				= dataList.getValueAsString("tpAppState", TourStop.State.OPEN.name());
		Set<Integer> acksThatAreAlreadySent	= getAcksThatAreAlreadySent(extraDataList);

		String stopName				= dataList.findValueAsString("tpItemNo", "n/a");

		// Deliveries always preset 600. There is no scan-first exception for the first stop.
		Integer shipmentStateOverloading = 600;
		List<Consignment> consignments		= createConsignments(dataList, Shipment.SHIPMENT_TYPE_UNLOADING, shipmentStateOverloading);
		int cntOpenShipments			= countOpenShipmentsForScan(consignments);
		ArrayList<Task> tasks			= new ArrayList<>();

		Task taskArrived 			= createTaskArrived(feature, acksThatAreAlreadySent);
		tasks.add(taskArrived);
		Task taskStartUnloading 		= createTaskStartUnloading(feature, acksThatAreAlreadySent, taskArrived.getUniqueId());
		tasks.add(taskStartUnloading);
		tasks.add(createTaskTransport(feature, acksThatAreAlreadySent, null, false, 0,
						taskStartUnloading.getUniqueId()));
		tasks.add(createTaskGoodsDamageReport(feature, dataList, acksThatAreAlreadySent, stopName,
				myWebserviceToken));

		// Falls back to "0" when the token is absent.
		String infoText			= dataList.findValueAsString("DocTp/27_38", "0");
		// 600 and 640 are the same codes registered below with the labels
		// shipments_lc_state_zugest and shipments_lc_state_teilzug. Changing one side means
		// changing the other.
		Task taskStopInfo = createTaskStopInfo(dataList, feature, acksThatAreAlreadySent,
				taskStartUnloading.getUniqueId(), infoText, consignments,
				600, 640);
		if (cntOpenShipments > 0)
		{
			taskStopInfo.setTaskDisabled(true);
			taskStopInfo.setTaskDisabledStrRes(R.string.lc_open_shipment_error);
		}
		else
		{
			taskStopInfo.setTaskDisabled(false);
			taskStopInfo.setTaskDisabledStrRes(0);
		}
		tasks.add(taskStopInfo);

		String name 				= dataList.findValueAsString("DocTp/165", "n/a");
		String street 				= dataList.findValueAsString("DocTp/166", "n/a");
		String zipCode 				= dataList.findValueAsString("DocTp/169", "n/a");
		String city 				= dataList.findValueAsString("DocTp/170", "n/a");
		String country 				= dataList.findValueAsString("DocTp/168", "n/a");
		String phone				= dataList.findValueAsString("DocTp/27_37", "n/a");
		String contact 				= dataList.findValueAsString("DocTp/27_36", "n/a");
		String start 				= dataList.findValueAsString("DocTp/190", "n/a");
		String end 					= dataList.findValueAsString("DocTp/27_50", "n/a");
		String prioTime 			= dataList.findValueAsString("DocTp/27_32", "0");
		String prioText 			= dataList.findValueAsString("DocTp/27_33", "");

		int priorityTimeIconResId 		= eu.ralvara.app.R.drawable.ic_priority_time;
		String priorityTimeNote 		= "";
		if (prioTime.equals("1"))
			priorityTimeNote 		= this.mContext.getString(R.string.leclerc_priority_time_1) + ": " + TextUtils.htmlEncode(prioText);
		else if (prioTime.equals("2"))
			priorityTimeNote 		= this.mContext.getString(R.string.leclerc_priority_time_2) + ": " + TextUtils.htmlEncode(prioText);
		else if (prioTime.equals("3"))
			priorityTimeNote 		= this.mContext.getString(R.string.leclerc_priority_time_3) + ": " + TextUtils.htmlEncode(prioText);
		else if (prioTime.equals("5"))
			priorityTimeNote		= this.mContext.getString(R.string.leclerc_priority_time_5z);
		else if (prioTime.equals("6"))
			priorityTimeNote		= this.mContext.getString(R.string.leclerc_priority_time_6z);
		else if (prioTime.equals("11"))
			priorityTimeNote		= this.mContext.getString(R.string.leclerc_priority_time_11) + ": " + TextUtils.htmlEncode(prioText);
		else if (prioTime.equals("12"))
			priorityTimeNote		= this.mContext.getString(R.string.leclerc_priority_time_12z);
		else
			priorityTimeIconResId		= 0;

		String temprangeText		= getTempRangeText(consignments);
		int priorityIcon2ResId;
		if (!StringUtils.isEmpty(temprangeText))
			priorityIcon2ResId = eu.ralvara.app.R.drawable.ic_snowflake_gray;
		else
			priorityIcon2ResId = 0;

		String orderNote 			= dataList.findValueAsString("DocTp/182", "");
		String stopAddress 			= "<big><font color=\"" + mTitleColor + "\">" + mContext.getString(R.string.job_deliver) + "</font></big><br><br>"
									+ mContext.getString(R.string.contact_name) + ": " + TextUtils.htmlEncode(contact) + "<br>"
									+ mContext.getString(R.string.contact_phone) + ": " + TextUtils.htmlEncode(phone) + "<br><br>"
									+ mContext.getString(R.string.job_scheduled_start) + ": " + TextUtils.htmlEncode(start) + "<br>"
									+ mContext.getString(R.string.job_scheduled_end) + ": " + TextUtils.htmlEncode(end) + "<br>";
		if (!StringUtils.isEmpty(orderNote))
			stopAddress				+= "<br>" + "<big><font color=\""+mTitleColor+"\">"+mContext.getString(R.string.job_description)+"</font></big> <br> <br>"+ TextUtils.htmlEncode(orderNote).replace("\n", "<br>");
		String orderNoteHtml;
		if (!StringUtils.isEmpty(temprangeText))
		{
			orderNoteHtml			= stopAddress;
			orderNoteHtml 			+= "<br>" + "<big><font color=\"" + mTitleColor + "\">" + mContext.getString(R.string.frigo_temperaturbereich) + "</font></big>";
		}
		else
		{
			orderNoteHtml			= stopAddress;
			orderNoteHtml 			+= "<br>" + "<big><font color=\"" + mTitleColor + "\">" + mContext.getString(R.string.frigo_temperaturbereich) + "</font></big>"+
					" <br> <br>"+mContext.getString(R.string.lc_stop_temprange_no_specification);
			temprangeText = null;
		}

		// Delivery coordinates are read from different tokens than pickup coordinates.
		Double[] geo				= parseLatLonFromTokens(dataList, "DocTp/185", "DocTp/183");
		Double lat					= geo[0];
		Double lon					= geo[1];
		String uploadUrl 			= dataList.findValueAsString("DocTp/27_56", "");

		StopContext stopContext 		= new StopContext(mState, Long.parseLong(feature),
				myProjectToken, 21, mCustomStopStatusChangeCallback, stopName);
		stopContext.setProblemCheckList(createProblemChecklist(dataList));
		mState.stopContexts.put(feature, stopContext);

		TourStop tourStop 				= new TourStop();
		tourStop.setUniqueId(feature);
		tourStop.setStopType(mContext.getString(R.string.job_deliver));
		tourStop.setStopSubType(null);
		tourStop.setItemNo(stopName);
		tourStop.setName(name);
		tourStop.setStreet(street);
		tourStop.setPostcode(zipCode);
		tourStop.setCity(city);
		tourStop.setCountry(country);
		tourStop.setPhoneNumbers(new ArrayList<>());
		tourStop.setLat(lat);
		tourStop.setLng(lon);
		tourStop.setArrivalPlanned(null);
		tourStop.setDeparturePlanned(null);
		tourStop.setArrivalEta(null);
		tourStop.setDepartureEta(null);
		tourStop.setNote(orderNote);
		tourStop.setNoteHtml(orderNoteHtml);
		tourStop.setTasks(tasks);
		tourStop.setSortOrder(stopNumber);
		tourStop.setState(tourStopStateFromString(appState, TourStop.State.OPEN));
		tourStop.setStateText(jobStateToText(projectId));
		tourStop.setProblemChecklist(stopContext.getProblemChecklist());
		tourStop.setPausable(true);
		tourStop.setPriorityIconResId(priorityTimeIconResId);
		tourStop.setPriorityNote(priorityTimeNote);
		tourStop.setPriorityIcon2ResId(priorityIcon2ResId);
		tourStop.setPriorityNote2(temprangeText);
		tourStop.setShipments(null);
		// The context holds this same TourStop object. The setters that follow therefore remain
		// visible through the context.
		stopContext.setStop(tourStop);
		tourStop.setConsignments(consignments);
		tourStop.setNumConsignments2Show(0);
		tourStop.setAreConsignmentsReady(areConsignmentsReady(acksThatAreAlreadySent, taskStopInfo.getState()));
		tourStop.setInfoLink(uploadUrl);
		// Status codes offered for a delivery are 0 (open), 600, 640 and 650. 600 must remain
		// because consignments are preset to it above.
		ShipmentStates possibleShipmentStates = new ShipmentStates();
		possibleShipmentStates.addState(
				new ShipmentState(Shipment.SHIPMENT_TYPE_UNLOADING, 0, 0, 
				R.string.frigo_shipment_state_open, 0));
		possibleShipmentStates.addState(
				new ShipmentState(Shipment.SHIPMENT_TYPE_UNLOADING, 600, 1, 
				R.string.shipments_lc_state_zugest, 1));
		possibleShipmentStates.addState(
				new ShipmentState(Shipment.SHIPMENT_TYPE_UNLOADING, 640, 2, 
				R.string.shipments_lc_state_teilzug, 2));
		possibleShipmentStates.addState(
				new ShipmentState(Shipment.SHIPMENT_TYPE_UNLOADING, 650, 2, 
				R.string.shipments_lc_state_nichtzug, 3));
		tourStop.setPossibleShipmentStates(possibleShipmentStates);
		tourStop.setCustomerShipmentType(Shipment.CustomerShipmentType.VIEW_TYPE_LECLERC_SCAN);
		tourStop.setOpenConsignmentsAfterTask(taskStartUnloading.getUniqueId());
		return tourStop;
	}

	/**
	 * Counts shipments still in status 0, the open state registered for both stop types. A null
	 * list, or a consignment with null shipments, counts as zero.
	 */
	private int countOpenShipmentsForScan(List<Consignment> consignments)
	{
		int cntOpenShipments = 0;
		if (consignments != null)
			for (Consignment consignment : consignments)
				if (consignment.getShipments() != null)
					for (Shipment shipment : consignment.getShipments())
						if (shipment.getStatus() == 0)
							cntOpenShipments++;
		return cntOpenShipments;
	}
}
