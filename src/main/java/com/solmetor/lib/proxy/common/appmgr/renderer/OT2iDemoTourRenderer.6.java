package com.solmetor.lib.proxy.common.appmgr.renderer;
import android.text.TextUtils;
import com.torlerel.rt.core.fvdata.FvDataException;
import com.torlerel.rt.core.fvdata.FvDataList;
import com.torlerel.rt.core.util.StringUtils;
import com.solmetor.lib_string_res.R;
import eu.ralvara.common.model.Consignment;
import eu.ralvara.common.model.Shipment;
import eu.ralvara.common.model.ShipmentState;
import eu.ralvara.common.model.ShipmentStates;
import eu.ralvara.common.model.Task;
import eu.ralvara.common.model.TourStop;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

// Builds tour stops for the loading job types 32 and 34, together with their tasks, texts and shipment states.
class OT2iDemoTourRenderer extends CargoFleetTourRenderer {

    /**
     * Builds a loading stop for job type 32 with its tasks, HTML info text, priority notes and
     * scan shipment states, and registers its StopContext under the job id.
     */
    @SuppressWarnings("unused")
    private TourStop createTourStopForJobtyp32(int sortOrder, FvDataList jobData, FvDataList acknowledgeDataList, String tourId, String sDamage) throws FvDataException {
        String jobId = jobData.getFeature();
        // Only the state id has no fallback here. The other fields default to values such as
        // "n/a", "0" or OPEN.
        String jobStateIdStr = jobData.getItemOrThrow("tpStateID").getValue();
        String appJobState = jobData.getValueAsString("tpAppState", TourStop.State.OPEN.name());
        Set<Integer> acksThatAreAlreadySent = getAcksThatAreAlreadySent(acknowledgeDataList);
        String jobItemNo = jobData.findValueAsString("tpItemNo", "n/a");
        List<Consignment> consignments = createConsignments(jobData, Shipment.SHIPMENT_TYPE_LOADING, null);
        int cntOpenShipments = countOpenShipmentsForScan(consignments);
        ArrayList<Task> tasks = new ArrayList<>();
        // Arrived
        Task taskArrived = createTaskArrived(jobId, acksThatAreAlreadySent);
        tasks.add(taskArrived);
        // Loading
        Task taskStartLoading = createTaskStartLoading(jobId, acksThatAreAlreadySent, taskArrived.getUniqueId(), null);
        tasks.add(taskStartLoading);
        // Transport
        tasks.add(createTaskTransport(jobId, acksThatAreAlreadySent, null, false, 0, taskStartLoading.getUniqueId()));
        // Report Goods Damage
        Task taskGoodsDamageReport = createTaskGoodsDamageReport(jobId, jobData, acksThatAreAlreadySent, jobItemNo, sDamage);
        tasks.add(taskGoodsDamageReport);
        // Current Shipments / Stop Information, disabled while shipments are still open for scanning
        Task taskStopInfo = createTaskStopInfo(jobData, jobId, acksThatAreAlreadySent, taskStartLoading.getUniqueId(), null);
        // While any consignment is still open for scanning, the stop info task is disabled and
        // shows an error text. Resource id 0 means no such text.
        if (cntOpenShipments > 0) {
            taskStopInfo.setTaskDisabled(true);
            taskStopInfo.setTaskDisabledStrRes(R.string.lc_open_shipment_error);
        } else {
            taskStopInfo.setTaskDisabled(false);
            taskStopInfo.setTaskDisabledStrRes(0);
        }
        tasks.add(taskStopInfo);
        // Information of stop
        String docTp = "DocTp";
        String addrName = jobData.findValueAsString(docTp + "/171","n/a");
        String addrStreet = jobData.findValueAsString(docTp + "/172","n/a");
        String addrPostcode = jobData.findValueAsString(docTp + "/175","n/a");
        String addrCity = jobData.findValueAsString(docTp + "/177","n/a");
        String addrCountry = jobData.findValueAsString(docTp + "/174","n/a");
        String addrPhone = jobData.findValueAsString(docTp + "/27_35","n/a");
        String addrContact = jobData.findValueAsString(docTp + "/27_34","n/a");
        String addrSchedStart = jobData.findValueAsString(docTp + "/178","n/a");
        String addrSchedEnd = jobData.findValueAsString(docTp + "/27_49","n/a");
        String addrPrioId = jobData.findValueAsString(docTp + "/27_32","0");
        String addrPrioGivenTime = jobData.findValueAsString(docTp + "/27_33","");
        String prioTxtHtml = "";
        // The time icon is the default and is cleared only in the final branch. The default id "0"
        // and any unlisted id, for example "4", therefore show neither icon nor note.
        int prioIcon = eu.ralvara.app.R.drawable.ic_priority_time;
        if (addrPrioId.equals("1")) {
            // Ids 1, 2, 3 and 11 append the encoded given time. If that time is absent, the text
            // ends in ": ".
            prioTxtHtml = mContext.getString(R.string.leclerc_priority_time_1) + ": " + TextUtils.htmlEncode(addrPrioGivenTime);
        } else if (addrPrioId.equals("2")) {
            prioTxtHtml = mContext.getString(R.string.leclerc_priority_time_2) + ": " + TextUtils.htmlEncode(addrPrioGivenTime);
        } else if (addrPrioId.equals("3")) {
            prioTxtHtml = mContext.getString(R.string.leclerc_priority_time_3) + ": " + TextUtils.htmlEncode(addrPrioGivenTime);
        } else if (addrPrioId.equals("5")) {
            prioTxtHtml = mContext.getString(R.string.leclerc_priority_time_5a);
        } else if (addrPrioId.equals("6")) {
            prioTxtHtml = mContext.getString(R.string.leclerc_priority_time_6a);
        } else if (addrPrioId.equals("11")) {
            prioTxtHtml = mContext.getString(R.string.leclerc_priority_time_11) + ": " + TextUtils.htmlEncode(addrPrioGivenTime);
        } else if (addrPrioId.equals("12")) {
            prioTxtHtml = mContext.getString(R.string.leclerc_priority_time_12a);
        } else {
            prioTxtHtml = "";
            prioIcon = 0;
        }
        String tempRange = getTempRangeText(consignments);
        // The snowflake icon is chosen before tempRange may be set to null below. An empty range
        // gives icon 0 and later a null second priority note.
        int prioIcon2 = StringUtils.isEmpty(tempRange) ? 0 : eu.ralvara.app.R.drawable.ic_snowflake_gray;
        String consignmentsTxtHtml = jobData.findValueAsString(docTp + "/182","");

        String jobInfoTxtHtml =
                "<big><font color=\"" + mTitleColor + "\">" + mContext.getString(R.string.job_collect_addship) + "</font></big><br><br>"
                        + mContext.getString(R.string.contact_name) + ": " + TextUtils.htmlEncode(addrContact) + "<br>"
                        + mContext.getString(R.string.contact_phone) + ": " + TextUtils.htmlEncode(addrPhone) + "<br><br>"
                        + mContext.getString(R.string.job_scheduled_start) + ": " + TextUtils.htmlEncode(addrSchedStart) + "<br>"
                        + mContext.getString(R.string.job_scheduled_end) + ": " + TextUtils.htmlEncode(addrSchedEnd) + "<br>";
        if (!StringUtils.isEmpty(consignmentsTxtHtml)) {
            // The text must be HTML-encoded before newlines become <br>, or the inserted tags
            // would be escaped as well; "a<b\nc" becomes "a&lt;b<br>c".
            jobInfoTxtHtml += "<br><big><font color=\"" + mTitleColor + "\">" + mContext.getString(R.string.job_description) + "</font></big> <br> <br>" + TextUtils.htmlEncode(consignmentsTxtHtml).replace("\n", "<br>");
        }
        if (!StringUtils.isEmpty(tempRange)) {
            // When a range exists, only the heading is added here. The range text itself is shown
            // through the second priority note.
            jobInfoTxtHtml += "<br><big><font color=\"" + mTitleColor + "\">" + mContext.getString(R.string.frigo_temperaturbereich) + "</font></big>";
        } else {
            jobInfoTxtHtml += "<br><big><font color=\"" + mTitleColor + "\">" + mContext.getString(R.string.frigo_temperaturbereich) + "</font></big> <br> <br>" + mContext.getString(R.string.lc_stop_temprange_no_specification);
            // An empty range is nulled so that setPriorityNote2 gets null rather than "". The
            // no-specification text appears only in the HTML note.
            tempRange = null;
        }
        Double[] jobPos = parseLatLonFromTokens(jobData, docTp + "/188", docTp + "/187");
        String infoLink = jobData.findValueAsString(docTp + "/27_56", "");

        // Long.parseLong throws NumberFormatException if the job feature is not a decimal number,
        // and then no stop is built. The 32 passed here must match this method's job type.
        StopContext context = new StopContext(mState, Long.parseLong(jobId), tourId, 32, mCustomStopStatusChangeCallback, jobItemNo);
        context.setProblemCheckList(createProblemChecklist(jobData));
        mState.stopContexts.put(jobId, context);

        TourStop stop = new TourStop();
        stop.setUniqueId(jobId);
        stop.setStopType(mContext.getString(R.string.job_collect_addship));
        stop.setStopSubType(null);
        stop.setItemNo(jobItemNo);
        stop.setName(addrName);
        stop.setStreet(addrStreet);
        stop.setPostcode(addrPostcode);
        stop.setCity(addrCity);
        stop.setCountry(addrCountry);
        // The phone list stays empty, so the contact phone appears only inside the HTML note.
        stop.setPhoneNumbers(new ArrayList<>());
        stop.setLat(jobPos[0]);
        stop.setLng(jobPos[1]);
        stop.setArrivalPlanned(null);
        stop.setDeparturePlanned(null);
        stop.setArrivalEta(null);
        stop.setDepartureEta(null);
        // The plain note keeps the raw text. Only the HTML note holds the encoded form.
        stop.setNote(consignmentsTxtHtml);
        stop.setNoteHtml(jobInfoTxtHtml);
        stop.setTasks(tasks);
        stop.setSortOrder(sortOrder);
        // A missing tpAppState reads as the name of OPEN, and tourStopStateFromString also falls
        // back to OPEN.
        stop.setState(tourStopStateFromString(appJobState, TourStop.State.OPEN));
        stop.setStateText(this.jobStateToText(jobStateIdStr));
        stop.setProblemChecklist(context.getProblemChecklist());
        stop.setPausable(true);
        stop.setPriorityIconResId(prioIcon);
        stop.setPriorityNote(prioTxtHtml);
        stop.setPriorityIcon2ResId(prioIcon2);
        stop.setPriorityNote2(tempRange);
        stop.setShipments(null);
        stop.setConsignments(consignments);
        stop.setNumConsignments2Show(0);
        // Readiness depends on the state of the stop info task, so taskStopInfo must exist before
        // this call.
        stop.setAreConsignmentsReady(areConsignmentsReady(acksThatAreAlreadySent, taskStopInfo.getState()));
        stop.setAddShipmentType(Shipment.SHIPMENT_TYPE_LOADING);
        stop.setInfoLink(infoLink);

        ShipmentStates possibleStates = new ShipmentStates();
        // Job type 34 uses the same state table, with the fourth argument running 0 to 3. A change
        // here needs the same change there.
        possibleStates.addState(new ShipmentState(Shipment.SHIPMENT_TYPE_LOADING, 0, 0, R.string.frigo_shipment_state_open, 0));
        possibleStates.addState(new ShipmentState(Shipment.SHIPMENT_TYPE_LOADING, 530, 1, R.string.shipments_lc_state_verladen, 1));
        possibleStates.addState(new ShipmentState(Shipment.SHIPMENT_TYPE_LOADING, 535, 2, R.string.shipments_lc_state_teilverl, 2));
        possibleStates.addState(new ShipmentState(Shipment.SHIPMENT_TYPE_LOADING, 540, 2, R.string.shipments_lc_state_nichtverl, 3));
        stop.setPossibleShipmentStates(possibleStates);
        stop.setCustomerShipmentType(Shipment.CustomerShipmentType.VIEW_TYPE_LECLERC_SCAN);
        stop.setOpenConsignmentsAfterTask(taskStartLoading.getUniqueId());
        // Until this line, the context already registered in mState.stopContexts has no stop.
        context.setStop(stop);
        return (stop);
    }

    /**
     * Follows the same steps as type 32. It differs in the heading, the stop type and subtype, the
     * job type given to the context, and the missing add-shipment type.
     */
    @SuppressWarnings("unused")
    private TourStop createTourStopForJobtyp34(int sortOrder, FvDataList jobData, FvDataList acknowledgeDataList, String tourId, String sDamage) throws FvDataException {
        String jobId = jobData.getFeature();
        String jobStateIdStr = jobData.getItemOrThrow("tpStateID").getValue();
        String appJobState = jobData.getValueAsString("tpAppState", TourStop.State.OPEN.name());
        Set<Integer> acksThatAreAlreadySent = getAcksThatAreAlreadySent(acknowledgeDataList);
        String jobItemNo = jobData.findValueAsString("tpItemNo", "n/a");
        List<Consignment> consignments = createConsignments(jobData, Shipment.SHIPMENT_TYPE_LOADING, null);
        int cntOpenShipments = countOpenShipmentsForScan(consignments);
        ArrayList<Task> tasks = new ArrayList<>();
        // Arrived
        Task taskArrived = createTaskArrived(jobId, acksThatAreAlreadySent);
        tasks.add(taskArrived);
        // Loading
        Task taskStartLoading = createTaskStartLoading(jobId, acksThatAreAlreadySent, taskArrived.getUniqueId(), null);
        tasks.add(taskStartLoading);
        // Transport
        tasks.add(createTaskTransport(jobId, acksThatAreAlreadySent, null, false, 0, taskStartLoading.getUniqueId()));
        // Report Goods Damage
        Task taskGoodsDamageReport = createTaskGoodsDamageReport(jobId, jobData, acksThatAreAlreadySent, jobItemNo, sDamage);
        tasks.add(taskGoodsDamageReport);
        // Current Shipments / Stop Information, disabled while shipments are still open for scanning
        Task taskStopInfo = createTaskStopInfo(jobData, jobId, acksThatAreAlreadySent, taskStartLoading.getUniqueId(), null);
        if (cntOpenShipments > 0) {
            taskStopInfo.setTaskDisabled(true);
            taskStopInfo.setTaskDisabledStrRes(R.string.lc_open_shipment_error);
        } else {
            taskStopInfo.setTaskDisabled(false);
            taskStopInfo.setTaskDisabledStrRes(0);
        }
        tasks.add(taskStopInfo);
        // Information of stop
        String docTp = "DocTp";
        String addrName = jobData.findValueAsString(docTp + "/171","n/a");
        String addrStreet = jobData.findValueAsString(docTp + "/172","n/a");
        String addrPostcode = jobData.findValueAsString(docTp + "/175","n/a");
        String addrCity = jobData.findValueAsString(docTp + "/177","n/a");
        String addrCountry = jobData.findValueAsString(docTp + "/174","n/a");
        String addrPhone = jobData.findValueAsString(docTp + "/27_35","n/a");
        String addrContact = jobData.findValueAsString(docTp + "/27_34","n/a");
        String addrSchedStart = jobData.findValueAsString(docTp + "/178","n/a");
        String addrSchedEnd = jobData.findValueAsString(docTp + "/27_49","n/a");
        String addrPrioId = jobData.findValueAsString(docTp + "/27_32","0");
        String addrPrioGivenTime = jobData.findValueAsString(docTp + "/27_33","");
        String prioTxtHtml = "";
        int prioIcon = eu.ralvara.app.R.drawable.ic_priority_time;
        if (addrPrioId.equals("1")) {
            prioTxtHtml = mContext.getString(R.string.leclerc_priority_time_1) + ": " + TextUtils.htmlEncode(addrPrioGivenTime);
        } else if (addrPrioId.equals("2")) {
            prioTxtHtml = mContext.getString(R.string.leclerc_priority_time_2) + ": " + TextUtils.htmlEncode(addrPrioGivenTime);
        } else if (addrPrioId.equals("3")) {
            prioTxtHtml = mContext.getString(R.string.leclerc_priority_time_3) + ": " + TextUtils.htmlEncode(addrPrioGivenTime);
        } else if (addrPrioId.equals("5")) {
            prioTxtHtml = mContext.getString(R.string.leclerc_priority_time_5a);
        } else if (addrPrioId.equals("6")) {
            prioTxtHtml = mContext.getString(R.string.leclerc_priority_time_6a);
        } else if (addrPrioId.equals("11")) {
            prioTxtHtml = mContext.getString(R.string.leclerc_priority_time_11) + ": " + TextUtils.htmlEncode(addrPrioGivenTime);
        } else if (addrPrioId.equals("12")) {
            prioTxtHtml = mContext.getString(R.string.leclerc_priority_time_12a);
        } else {
            prioTxtHtml = "";
            prioIcon = 0;
        }
        String tempRange = getTempRangeText(consignments);
        int prioIcon2 = StringUtils.isEmpty(tempRange) ? 0 : eu.ralvara.app.R.drawable.ic_snowflake_gray;
        String consignmentsTxtHtml = jobData.findValueAsString(docTp + "/182","");

        String jobInfoTxtHtml =
                "<big><font color=\"" + mTitleColor + "\">" + mContext.getString(R.string.job_deliver) + " " + mContext.getString(R.string.lc_job_with_scan) + "</font></big><br><br>"
                        + mContext.getString(R.string.contact_name) + ": " + TextUtils.htmlEncode(addrContact) + "<br>"
                        + mContext.getString(R.string.contact_phone) + ": " + TextUtils.htmlEncode(addrPhone) + "<br><br>"
                        + mContext.getString(R.string.job_scheduled_start) + ": " + TextUtils.htmlEncode(addrSchedStart) + "<br>"
                        + mContext.getString(R.string.job_scheduled_end) + ": " + TextUtils.htmlEncode(addrSchedEnd) + "<br>";
        if (!StringUtils.isEmpty(consignmentsTxtHtml)) {
            // The text must be encoded before newlines become <br>, for the same reason as in type
            // 32.
            jobInfoTxtHtml += "<br><big><font color=\"" + mTitleColor + "\">" + mContext.getString(R.string.job_description) + "</font></big> <br> <br>" + TextUtils.htmlEncode(consignmentsTxtHtml).replace("\n", "<br>");
        }
        if (!StringUtils.isEmpty(tempRange)) {
            jobInfoTxtHtml += "<br><big><font color=\"" + mTitleColor + "\">" + mContext.getString(R.string.frigo_temperaturbereich) + "</font></big>";
        } else {
            jobInfoTxtHtml += "<br><big><font color=\"" + mTitleColor + "\">" + mContext.getString(R.string.frigo_temperaturbereich) + "</font></big> <br> <br>" + mContext.getString(R.string.lc_stop_temprange_no_specification);
            tempRange = null;
        }
        Double[] jobPos = parseLatLonFromTokens(jobData, docTp + "/188", docTp + "/187");
        String infoLink = jobData.findValueAsString(docTp + "/27_56", "");

        // The 34 passed here must match this method's job type. Long.parseLong throws on a
        // non-numeric job id.
        StopContext context = new StopContext(mState, Long.parseLong(jobId), tourId, 34, mCustomStopStatusChangeCallback, jobItemNo);
        context.setProblemCheckList(createProblemChecklist(jobData));
        mState.stopContexts.put(jobId, context);

        TourStop stop = new TourStop();
        stop.setUniqueId(jobId);
        stop.setStopType(mContext.getString(R.string.job_collect));
        stop.setStopSubType(mContext.getString(R.string.lc_job_with_scan));
        stop.setItemNo(jobItemNo);
        stop.setName(addrName);
        stop.setStreet(addrStreet);
        stop.setPostcode(addrPostcode);
        stop.setCity(addrCity);
        stop.setCountry(addrCountry);
        stop.setPhoneNumbers(new ArrayList<>());
        stop.setLat(jobPos[0]);
        stop.setLng(jobPos[1]);
        stop.setArrivalPlanned(null);
        stop.setDeparturePlanned(null);
        stop.setArrivalEta(null);
        stop.setDepartureEta(null);
        stop.setNote(consignmentsTxtHtml);
        stop.setNoteHtml(jobInfoTxtHtml);
        stop.setTasks(tasks);
        stop.setSortOrder(sortOrder);
        stop.setState(tourStopStateFromString(appJobState, TourStop.State.OPEN));
        stop.setStateText(this.jobStateToText(jobStateIdStr));
        stop.setProblemChecklist(context.getProblemChecklist());
        stop.setPausable(true);
        stop.setPriorityIconResId(prioIcon);
        stop.setPriorityNote(prioTxtHtml);
        stop.setPriorityIcon2ResId(prioIcon2);
        stop.setPriorityNote2(tempRange);
        stop.setShipments(null);
        stop.setConsignments(consignments);
        stop.setNumConsignments2Show(0);
        stop.setAreConsignmentsReady(areConsignmentsReady(acksThatAreAlreadySent, taskStopInfo.getState()));
        // Unlike type 32, no add-shipment type is set for this stop.
        stop.setInfoLink(infoLink);

        ShipmentStates possibleStates = new ShipmentStates();
        // This table must be kept equal to the one for job type 32.
        possibleStates.addState(new ShipmentState(Shipment.SHIPMENT_TYPE_LOADING, 0, 0, R.string.frigo_shipment_state_open, 0));
        possibleStates.addState(new ShipmentState(Shipment.SHIPMENT_TYPE_LOADING, 530, 1, R.string.shipments_lc_state_verladen, 1));
        possibleStates.addState(new ShipmentState(Shipment.SHIPMENT_TYPE_LOADING, 535, 2, R.string.shipments_lc_state_teilverl, 2));
        possibleStates.addState(new ShipmentState(Shipment.SHIPMENT_TYPE_LOADING, 540, 2, R.string.shipments_lc_state_nichtverl, 3));
        stop.setPossibleShipmentStates(possibleStates);
        stop.setCustomerShipmentType(Shipment.CustomerShipmentType.VIEW_TYPE_LECLERC_SCAN);
        stop.setOpenConsignmentsAfterTask(taskStartLoading.getUniqueId());
        context.setStop(stop);
        return (stop);
    }
}
