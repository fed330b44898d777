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
 * Renders stops for job types 30 to 35. All other job types go through the parent renderer.
 */
class OT2iDemoTourRenderer extends CargoFleetTourRenderer {
    /**
     * Maps checklist keys to CSV labels. A key with no entry falls back to the item's own name.
     */
    private static final Map<String, String> DEPARTURE_CHECK_CSV_CONSTANTS;

    private static String getReferenceForMultiPartMacros() {
        return StringUtils.createReferenceId();
    }

    /* Converts a departure check item into an escaped CSV token terminated by ';' */
    private static String parseCsvDataItem4DepCheck(ChecklistItem item, String key) {
        String csvValue = "";
        if (item != null) {
            if (item.getValueType() == ChecklistItem.ValueType.BOOLEAN) {
                if (!"true".equals(item.getValue())) {
                    return "";
                }
                // Only ticked items get here, because unticked ones returned above.
                String constant = DEPARTURE_CHECK_CSV_CONSTANTS.get(key);
                csvValue = constant != null ? "" + constant : "" + item.getName();
            } else if (item.getValueType() == ChecklistItem.ValueType.DROPDOWN) {
                int selectedIdx = ChecklistItemHelper.getSelectedItemIdxFromDropdown(item);
                if (selectedIdx >= 0) {
                    String constant = DEPARTURE_CHECK_CSV_CONSTANTS.get(key);
                    String prefix;
                    if (constant != null) {
                        prefix = constant + ":";
                    } else {
                        prefix = item.getName() + ":";
                    }
                    // The "dc_trailer" key reports presence instead of OK/NOK. For every key, only
                    // indexes 1 and 2 are translated, and any other index writes the raw item
                    // value.
                    if ("dc_trailer".equals(key)) {
                        if (selectedIdx == 1) {
                            csvValue = prefix + "VORHANDEN";
                        } else if (selectedIdx == 2) {
                            csvValue = prefix + "NICHT_VORHANDEN";
                        } else {
                            csvValue = prefix + item.getValue();
                        }
                    } else {
                        if (selectedIdx == 1) {
                            csvValue = prefix + "OK";
                        } else if (selectedIdx == 2) {
                            csvValue = prefix + "NOK";
                        } else {
                            csvValue = prefix + item.getValue();
                        }
                    }
                }
            }
            // The whole token, prefix included, is escaped first. The ';' is appended afterwards
            // so it stays the only unescaped separator.
            return StringUtils.escapeCsvString(csvValue) + ";";
        }
        return "";
    }

    @Override
    protected TourStop createTourStopForJobtyp(int jobTyp, int sortOrder,
                                               FvDataList cf_tp, FvDataList cf_tpAcks, String url, String trackingNumber) throws FvDataException {
        // An unknown job type is never rejected here; it is handed to the parent unchanged.
        switch (jobTyp) {
            case 30:
                return createTourStopForJobtyp30(sortOrder, cf_tp, cf_tpAcks, url, trackingNumber);
            case 31:
                return createTourStopForJobtyp31(sortOrder, cf_tp, cf_tpAcks, url, trackingNumber);
            case 32:
                return createTourStopForJobtyp32(sortOrder, cf_tp, cf_tpAcks, url, trackingNumber);
            case 33:
                return createTourStopForJobtyp33(sortOrder, cf_tp, cf_tpAcks, url, trackingNumber);
            case 34:
                return createTourStopForJobtyp34(sortOrder, cf_tp, cf_tpAcks, url, trackingNumber);
            case 35:
                return createTourStopForJobtyp35(sortOrder, cf_tp, cf_tpAcks, url, trackingNumber);
            default:
                return super.createTourStopForJobtyp(jobTyp, sortOrder, cf_tp, cf_tpAcks, url, trackingNumber);
        }
    }

    /**
     * Builds a loading (collect) stop. The tasks, shipment states and stop context must agree on
     * the loading codes 530/535/540.
     */
    private TourStop createTourStopForJobtyp30(int sortOrder, FvDataList cf_tp, FvDataList cf_tpAcks, String url, String trackingNumber) throws FvDataException {

        String docRef = cf_tp.getFeature();
        // tpStateID is mandatory. A missing item throws FvDataException and no stop is built.
        String netId = cf_tp.getItemOrThrow("tpStateID").getValue();
        String appState = cf_tp.getValueAsString("tpAppState", TourStop.State.OPEN.name());

        Set<Integer> alreadyAckedSids = getAcksThatAreAlreadySent(cf_tpAcks);
        String itemNo = cf_tp.findValueAsString("tpItemNo", "n/a");
        // On the first stop with scan-first loading enabled, consignments start with no preset
        // state so the driver has to scan them. Otherwise every consignment starts as loaded.
        Integer initialState = isScanFirstLoadingEnabled() && sortOrder == 1 ?
                null : 530;
        /*"530" - loaded.  "535" - Teilverl.  "540" - Nicht verl.*/


        List<Consignment> consignments = createConsignments(cf_tp, Shipment.SHIPMENT_TYPE_LOADING, initialState);
        // Counts shipments still at status 0, the "open" state registered below. Any open shipment
        // blocks the info task.
        int numOpenConsignments = countOpenShipmentsForScan(consignments);

        ArrayList<Task> tasks = new ArrayList<>();

        // Each following task receives the unique id of the task before it. This chains the order
        // arrival, loading, then transport and stop info, so reordering these calls changes the
        // chain.
        Task tArrival = createTaskArrived(docRef, alreadyAckedSids);
        tasks.add(tArrival);

        Task tUload = createTaskStartLoading(docRef, alreadyAckedSids, tArrival.getUniqueId(), initialState);
        tasks.add(tUload);

        Task tTransportTask = createTaskTransport(docRef, alreadyAckedSids, null, false, 0, tUload.getUniqueId());
        tasks.add(tTransportTask);

        Task tReportDamage = createTaskGoodsDamageReport(docRef, cf_tp, alreadyAckedSids, itemNo, trackingNumber);
        tasks.add(tReportDamage);

        Task tinfo = createTaskStopInfo(cf_tp, docRef, alreadyAckedSids, tUload.getUniqueId(), null);
        // The disabled flag and its message are set together in both branches. The message id 0
        // clears a message left from an earlier render.
        if (numOpenConsignments > 0)
        {
            tinfo.setTaskDisabled(true);
            tinfo.setTaskDisabledStrRes(R.string.lc_open_shipment_error);
        }
        else
        {
            tinfo.setTaskDisabled(false);
            tinfo.setTaskDisabledStrRes(0);
        }
        tasks.add(tinfo);

        // Missing address and contact fields show as "n/a". A missing priority is "0", which falls
        // through to the no-icon branch.
        String stopName = cf_tp.findValueAsString("DocTp/171", "n/a");
        String stopStreet = cf_tp.findValueAsString("DocTp/172", "n/a");
        String stopPostcode = cf_tp.findValueAsString("DocTp/175", "n/a");
        String stopCity = cf_tp.findValueAsString("DocTp/177", "n/a");
        String stopCountry = cf_tp.findValueAsString("DocTp/174", "n/a");
        String contactPhone = cf_tp.findValueAsString("DocTp/27_35", "n/a");
        String contactName = cf_tp.findValueAsString("DocTp/27_34", "n/a");
        String startDateTime = cf_tp.findValueAsString("DocTp/178", "n/a");
        String endDateTime = cf_tp.findValueAsString("DocTp/27_49", "n/a");
        String priority = cf_tp.findValueAsString("DocTp/27_32", "0");
        String prioritySecondField = cf_tp.findValueAsString("DocTp/27_33", "");
        int priorityIcon = eu.ralvara.app.R.drawable.ic_priority_time;
        String priorityNote = "";

        // Priorities 1, 2, 3 and 11 append the HTML-encoded second field. Priorities 5, 6 and 12
        // use fixed texts, in the loading variants. Any other value removes the icon and leaves
        // the note empty.
        if (priority.equals("1")) {
            priorityNote =
                    mContext.getString(R.string.leclerc_priority_time_1) + ": " + TextUtils.htmlEncode(prioritySecondField);
        } else if (priority.equals("2")) {
            priorityNote =
                    mContext.getString(R.string.leclerc_priority_time_2) + ": " + TextUtils.htmlEncode(prioritySecondField);
        } else if (priority.equals("3")) {
            priorityNote =
                    mContext.getString(R.string.leclerc_priority_time_3) + ": " + TextUtils.htmlEncode(prioritySecondField);
        } else if (priority.equals("5")) {
            priorityNote = mContext.getString(R.string.leclerc_priority_time_5a);
        } else if (priority.equals("6")) {
            priorityNote = mContext.getString(R.string.leclerc_priority_time_6a);
        } else if (priority.equals("11")) {
            priorityNote =
                    mContext.getString(R.string.leclerc_priority_time_11) + ": " + TextUtils.htmlEncode(prioritySecondField);
        } else if (priority.equals("12")) {
            priorityNote = mContext.getString(R.string.leclerc_priority_time_12a);
        } else {
            priorityIcon = 0;
        }

        String notificationText2 = getTempRangeText(consignments);
        // The snowflake icon appears only when a temperature range text exists.
        int priorityIcon2 = StringUtils.isEmpty(notificationText2) ? 0 : eu.ralvara.app.R.drawable.ic_snowflake_gray;

        String jobDescription = cf_tp.findValueAsString("DocTp/182","");
        // All field text is HTML-encoded before it is placed in the markup. mTitleColor and the
        // string resources are inserted as they are.
        String noteHtml = "<big><font color=\"" + mTitleColor + "\">" + mContext.getString(R.string.job_collect) + "</font></big><br><br>" +
                mContext.getString(R.string.contact_name) + ": " + TextUtils.htmlEncode(contactName) + "<br>" +
                mContext.getString(R.string.contact_phone) + ": " + TextUtils.htmlEncode(contactPhone) + "<br><br>" +
                mContext.getString(R.string.job_scheduled_start) + ": " + TextUtils.htmlEncode(startDateTime) + "<br>" +
                mContext.getString(R.string.job_scheduled_end) + ": " + TextUtils.htmlEncode(endDateTime) + "<br>";

        if (!StringUtils.isEmpty(jobDescription))
        {
            // Newlines become <br> only after encoding, so the added tags are not escaped.
            noteHtml += "<br><big><font color=\"" + mTitleColor + "\">" +
                    mContext.getString(R.string.job_description) + "</font></big> <br> <br>" +
                    TextUtils.htmlEncode(jobDescription).replace("\n","<br>");
        }

        // With a range present, only the heading is added here, because the range text itself is
        // shown as the second priority note.
        if (!StringUtils.isEmpty(notificationText2))
        {
            noteHtml += "<br><big><font color=\"" + mTitleColor + "\">" + mContext.getString(R.string.frigo_temperaturbereich) + "</font></big>";
        }
        else
        {
            noteHtml += "<br><big><font color=\"" + mTitleColor + "\">" + mContext.getString(R.string.frigo_temperaturbereich) + "</font></big> <br> <br>" + mContext.getString(R.string.lc_stop_temprange_no_specification);
            // When there is no range, the second note is set to null instead of left as an empty
            // string.
            notificationText2 = null;
        }

        // coords[0] is used as latitude and coords[1] as longitude.
        Double[] coords = parseLatLonFromTokens(cf_tp, "DocTp/188", "DocTp/187");

        String infoLink = cf_tp.findValueAsString("DocTp/27_56", "");

        /* Register stop-context and assign initial and possible shipment states */

        StopContext stopctx = new StopContext(mState,
                Long.parseLong(docRef),
                url,
                30, mCustomStopStatusChangeCallback, itemNo);


        ArrayList<ChecklistItem> problemChecklist = createProblemChecklist(cf_tp);

        stopctx.setProblemCheckList(problemChecklist);
        // The context is registered under docRef before the stop exists. The stop is attached to
        // it at the end.
        mState.stopContexts.put(docRef, stopctx);
        TourStop stop = new TourStop();


        stop.setUniqueId(docRef);
        stop.setStopType(mContext.getString(R.string.job_collect));
        stop.setStopSubType(null);
        stop.setItemNo(itemNo);
        stop.setName(stopName);
        stop.setStreet(stopStreet);
        stop.setPostcode(stopPostcode);
        stop.setCity(stopCity);
        stop.setCountry(stopCountry);
        stop.setPhoneNumbers(new ArrayList<String>());
        stop.setLat(coords[0]);
        stop.setLng(coords[1]);
        stop.setArrivalPlanned(null);
        stop.setDeparturePlanned(null);
        stop.setArrivalEta(null);
        stop.setDepartureEta(null);
        stop.setNote(jobDescription);
        stop.setNoteHtml(noteHtml);
        stop.setTasks(tasks);
        stop.setSortOrder(sortOrder);
        stop.setState(tourStopStateFromString(appState, TourStop.State.OPEN));
        stop.setStateText(jobStateToText(netId));
        // The checklist is taken back from the context so the stop and the context hold the same
        // list.
        stop.setProblemChecklist(stopctx.getProblemChecklist());
        stop.setPausable(true);
        stop.setPriorityIconResId(priorityIcon);
        stop.setPriorityNote(priorityNote);
        stop.setPriorityIcon2ResId(priorityIcon2);
        stop.setPriorityNote2(notificationText2);
        stop.setShipments(null);
        stop.setInfoLink(infoLink);
        stop.setConsignments(consignments);
        stop.setNumConsignments2Show(0);
        // Readiness depends on the acks already sent and on the state of the info task.
        stop.setAreConsignmentsReady(areConsignmentsReady(alreadyAckedSids, tinfo.getState()));

        ShipmentStates states = new ShipmentStates();
        // Code 0 is the open state counted by countOpenShipmentsForScan. Code 530 matches the
        // preset initialState.
        states.addState(new ShipmentState(Shipment.SHIPMENT_TYPE_LOADING, 0, 0, R.string.frigo_shipment_state_open, 0));
        states.addState(new ShipmentState(Shipment.SHIPMENT_TYPE_LOADING, 530, 1, R.string.shipments_lc_state_verladen, 1));
        states.addState(new ShipmentState(Shipment.SHIPMENT_TYPE_LOADING, 535, 2, R.string.shipments_lc_state_teilverl, 2));
        states.addState(new ShipmentState(Shipment.SHIPMENT_TYPE_LOADING, 540, 2, R.string.shipments_lc_state_nichtverl, 3));
        stop.setPossibleShipmentStates(states);
        stop.setCustomerShipmentType(Shipment.CustomerShipmentType.VIEW_TYPE_LECLERC_SCAN);

        // Consignments become editable only after the loading task.
        stop.setOpenConsignmentsAfterTask(tUload.getUniqueId());

        stopctx.setStop(stop);

        return stop;
    }

    /**
     * Builds an unloading (deliver) stop. Unlike loading, every consignment always starts as 600,
     * and there is no scan-first exception.
     */
    private TourStop createTourStopForJobtyp31(int sortOrder, FvDataList cf_tp, FvDataList cf_tpAcks, String url, String trackingNumber) throws FvDataException {
        String docRef = cf_tp.getFeature();
        String netId = cf_tp.getItemOrThrow("tpStateID").getValue();
        String appState = cf_tp.getValueAsString("tpAppState", TourStop.State.OPEN.name());

        Set<Integer> alreadyAckedSids = getAcksThatAreAlreadySent(cf_tpAcks);
        String itemNo = cf_tp.findValueAsString("tpItemNo", "n/a");
        Integer initialState = 600;

        /*
        "600" - unloaded
        "640" - partialy unloaded
        "650" - did not unload
   */
        List<Consignment> consignments = createConsignments(cf_tp, Shipment.SHIPMENT_TYPE_UNLOADING, initialState);
        int numOpenConsignments = countOpenShipmentsForScan(consignments);

        ArrayList<Task> tasks = new ArrayList<>();

        Task tArrival = createTaskArrived(docRef, alreadyAckedSids);
        tasks.add(tArrival);

        Task tUload = createTaskStartUnloading(docRef, alreadyAckedSids, tArrival.getUniqueId());
        tasks.add(tUload);


        Task tTransportTask = createTaskTransport(docRef, alreadyAckedSids, null, false, 0, tUload.getUniqueId());
        tasks.add(tTransportTask);

        Task tReportDamage = createTaskGoodsDamageReport(docRef, cf_tp, alreadyAckedSids, itemNo, trackingNumber);
        tasks.add(tReportDamage);

        // DocTp/27_38 defaults to "0" and is passed to the info task together with the
        // consignments and codes 600 and 640.
        String notificationText = cf_tp.findValueAsString("DocTp/27_38", "0");
        Task tinfo = createTaskStopInfo(cf_tp, docRef, alreadyAckedSids, tUload.getUniqueId(), notificationText, consignments, 600, 640);
        if (numOpenConsignments > 0)
        {
            tinfo.setTaskDisabled(true);
            tinfo.setTaskDisabledStrRes(R.string.lc_open_shipment_error);
        }
        else
        {
            tinfo.setTaskDisabled(false);
            tinfo.setTaskDisabledStrRes(0);
        }

        tasks.add(tinfo);


        // The delivery address uses its own DocTp fields. The description still comes from
        // DocTp/182, the same as for collect stops.
        String stopName = cf_tp.findValueAsString("DocTp/165", "n/a");
        String stopStreet = cf_tp.findValueAsString("DocTp/166", "n/a");
        String stopPostcode = cf_tp.findValueAsString("DocTp/169", "n/a");
        String stopCity = cf_tp.findValueAsString("DocTp/170", "n/a");
        String stopCountry = cf_tp.findValueAsString("DocTp/168", "n/a");
        String contactPhone = cf_tp.findValueAsString("DocTp/27_37", "n/a");
        String contactName = cf_tp.findValueAsString("DocTp/27_36", "n/a");
        String startDateTime = cf_tp.findValueAsString("DocTp/190", "n/a");
        String endDateTime = cf_tp.findValueAsString("DocTp/27_50", "n/a");
        String priority = cf_tp.findValueAsString("DocTp/27_32", "0");
        String prioritySecondField = cf_tp.findValueAsString("DocTp/27_33", "");
        int priorityIcon = eu.ralvara.app.R.drawable.ic_priority_time;
        String priorityNote = "";

        if (priority.equals("1")) {
            priorityNote =
                    mContext.getString(R.string.leclerc_priority_time_1) + ": " + TextUtils.htmlEncode(prioritySecondField);
        } else if (priority.equals("2")) {
            priorityNote =
                    mContext.getString(R.string.leclerc_priority_time_2) + ": " + TextUtils.htmlEncode(prioritySecondField);
        } else if (priority.equals("3")) {
            priorityNote =
                    mContext.getString(R.string.leclerc_priority_time_3) + ": " + TextUtils.htmlEncode(prioritySecondField);
        } else if (priority.equals("5")) {
            // Priorities 5, 6 and 12 use the unloading text variants here.
            priorityNote = mContext.getString(R.string.leclerc_priority_time_5z);
        } else if (priority.equals("6")) {
            priorityNote = mContext.getString(R.string.leclerc_priority_time_6z);
        } else if (priority.equals("11")) {
            priorityNote =
                    mContext.getString(R.string.leclerc_priority_time_11) + ": " + TextUtils.htmlEncode(prioritySecondField);
        } else if (priority.equals("12")) {
            priorityNote = mContext.getString(R.string.leclerc_priority_time_12z);
        } else {
            priorityIcon = 0;
        }

        String notificationText2 = getTempRangeText(consignments);
        int priorityIcon2 = StringUtils.isEmpty(notificationText2) ? 0 : eu.ralvara.app.R.drawable.ic_snowflake_gray;


        String jobDescription = cf_tp.findValueAsString("DocTp/182","");
        String noteHtml = "<big><font color=\"" + mTitleColor + "\">" + mContext.getString(R.string.job_deliver) + "</font></big><br><br>" +
                mContext.getString(R.string.contact_name) + ": " + TextUtils.htmlEncode(contactName) + "<br>" +
                mContext.getString(R.string.contact_phone) + ": " + TextUtils.htmlEncode(contactPhone) + "<br><br>" +
                mContext.getString(R.string.job_scheduled_start) + ": " + TextUtils.htmlEncode(startDateTime) + "<br>" +
                mContext.getString(R.string.job_scheduled_end) + ": " + TextUtils.htmlEncode(endDateTime) + "<br>";

        if (!StringUtils.isEmpty(jobDescription))
        {
            noteHtml += "<br><big><font color=\"" + mTitleColor + "\">" +
                    mContext.getString(R.string.job_description) + "</font></big> <br> <br>" +
                    TextUtils.htmlEncode(jobDescription).replace("\n","<br>");
        }

        if (!StringUtils.isEmpty(notificationText2))
        {
            noteHtml += "<br><big><font color=\"" + mTitleColor + "\">" + mContext.getString(R.string.frigo_temperaturbereich) + "</font></big>";
        }
        else
        {
            noteHtml += "<br><big><font color=\"" + mTitleColor + "\">" + mContext.getString(R.string.frigo_temperaturbereich) + "</font></big> <br> <br>" + mContext.getString(R.string.lc_stop_temprange_no_specification);
            notificationText2 = null;
        }

        // The coordinate fields differ from the collect stop.
        Double[] coords = parseLatLonFromTokens(cf_tp, "DocTp/185", "DocTp/183");

        String infoLink = cf_tp.findValueAsString("DocTp/27_56", "");


        /* Register stop-context and assign initial and possible shipment states */
        StopContext stopctx = new StopContext(mState,
                Long.parseLong(docRef),
                url,
                31, mCustomStopStatusChangeCallback, itemNo);

        ArrayList<ChecklistItem> problemChecklist = createProblemChecklist(cf_tp);

        stopctx.setProblemCheckList(problemChecklist);
        mState.stopContexts.put(docRef, stopctx);
        TourStop stop = new TourStop();

        stop.setUniqueId(docRef);
        stop.setStopType(mContext.getString(R.string.job_deliver));
        stop.setStopSubType(null);
        stop.setItemNo(itemNo);
        stop.setName(stopName);
        stop.setStreet(stopStreet);
        stop.setPostcode(stopPostcode);
        stop.setCity(stopCity);
        stop.setCountry(stopCountry);
        stop.setPhoneNumbers(new ArrayList<String>());
        stop.setLat(coords[0]);
        stop.setLng(coords[1]);
        stop.setArrivalPlanned(null);
        stop.setDeparturePlanned(null);
        stop.setArrivalEta(null);
        stop.setDepartureEta(null);
        stop.setNote(jobDescription);
        stop.setNoteHtml(noteHtml);
        stop.setTasks(tasks);
        stop.setSortOrder(sortOrder);
        stop.setState(tourStopStateFromString(appState, TourStop.State.OPEN));
        stop.setStateText(jobStateToText(netId));
        stop.setProblemChecklist(stopctx.getProblemChecklist());
        stop.setPausable(true);
        stop.setPriorityIconResId(priorityIcon);
        stop.setPriorityNote(priorityNote);
        stop.setPriorityIcon2ResId(priorityIcon2);
        stop.setPriorityNote2(notificationText2);
        stop.setShipments(null);
        stopctx.setStop(stop);
        stop.setConsignments(consignments);
        stop.setNumConsignments2Show(0);
        stop.setAreConsignmentsReady(areConsignmentsReady(alreadyAckedSids, tinfo.getState()));
        stop.setInfoLink(infoLink);

        ShipmentStates states = new ShipmentStates();
        // Code 0 is the open state counted for the info-task lock. Code 600 matches initialState.
        states.addState(new ShipmentState(Shipment.SHIPMENT_TYPE_UNLOADING, 0, 0, R.string.frigo_shipment_state_open, 0));
        states.addState(new ShipmentState(Shipment.SHIPMENT_TYPE_UNLOADING, 600, 1, R.string.shipments_lc_state_zugest, 1));
        states.addState(new ShipmentState(Shipment.SHIPMENT_TYPE_UNLOADING, 640, 2, R.string.shipments_lc_state_teilzug, 2));
        states.addState(new ShipmentState(Shipment.SHIPMENT_TYPE_UNLOADING, 650, 2, R.string.shipments_lc_state_nichtzug, 3));
        stop.setPossibleShipmentStates(states);
        stop.setCustomerShipmentType(Shipment.CustomerShipmentType.VIEW_TYPE_LECLERC_SCAN);

        // Consignments become editable only after the unloading task.
        stop.setOpenConsignmentsAfterTask(tUload.getUniqueId());
        return stop;
    }

    /**
     * Counts shipments with status 0 across all consignments. A null list, or a consignment with
     * no shipment list, adds nothing, so the result is 0 in the empty case.
     */
    private int countOpenShipmentsForScan(List<Consignment> consignments)
    {
        int numOpenShipments = 0;
        if (consignments != null)
        {
            for (Consignment cs : consignments)
            {
                if (cs.getShipments() != null)
                {
                    for (Shipment shipment : cs.getShipments())
                    {
                        if (shipment.getStatus() == 0)
                        {
                            numOpenShipments++;
                        }
                    }
                }

            }
        }

        return numOpenShipments;
    }

}
