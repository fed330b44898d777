package com.solmetor.lib.proxy.common.appmgr.renderer;
import android.text.TextUtils;
import com.torlerel.rt.core.fvdata.FvDataException;
import com.torlerel.rt.core.fvdata.FvDataList;
import com.torlerel.rt.core.fvdata.FvDataString;
import com.torlerel.rt.core.util.StringUtils;
import com.solmetor.lib_string_res.R;
import eu.ralvara.common.model.ChecklistItem;
import eu.ralvara.common.model.Consignment;
import eu.ralvara.common.model.Shipment;
import eu.ralvara.common.model.ShipmentState;
import eu.ralvara.common.model.ShipmentStates;
import eu.ralvara.common.model.Task;
import eu.ralvara.common.model.TourStop;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Builds tour stops for job types 33 and 35. Both are unloading stops with scanned consignments,
 * and the job type is passed to StopContext.
 */
class OT2iDemoTourRenderer extends CargoFleetTourRenderer {

    /**
     * Job type 33 is delivery with scan. The stop type and subtype come from job_deliver and
     * lc_job_with_scan, and the item number keeps the full jobNo.
     */
    private TourStop createTourStopForJobtyp33(int sort, FvDataList stop, FvDataList ackDocument,
                                               String tourUniqueId, String tourItemNo) throws FvDataException {
        String stopUniqueId = stop.getFeature();
        // Unlike the other fields, a missing tpStateID is not defaulted: getItemOrThrow raises
        // FvDataException and no stop is built.
        String tpStateID = stop.getItemOrThrow("tpStateID").getValue();
        // A missing app state defaults to the OPEN name, and tourStopStateFromString falls back to
        // OPEN as well.
        String tpAppState = stop.getValueAsString("tpAppState",  TourStop.State.OPEN.name());
        Set<Integer> acksAlreadySent = getAcksThatAreAlreadySent(ackDocument);
        String jobNo = stop.findValueAsString("tpItemNo", "n/a");

        List<Consignment> consignments = createConsignments(stop, Shipment.SHIPMENT_TYPE_UNLOADING, null);
        int openShipmentsCount = countOpenShipmentsForScan(consignments);

        ArrayList<Task> tasks = new ArrayList<>();

        // These tasks form a chain. Start-unloading waits for arrived, and both transport and stop
        // info wait for start-unloading. The damage report is given no predecessor.
        Task arrivedTask = createTaskArrived(stopUniqueId, acksAlreadySent);
        tasks.add(arrivedTask);

        Task startUnloadingTask = createTaskStartUnloading(stopUniqueId, acksAlreadySent, arrivedTask.getUniqueId());
        tasks.add(startUnloadingTask);

        Task transportTask = createTaskTransport(stopUniqueId, acksAlreadySent, null,
                false, 0, startUnloadingTask.getUniqueId());
        tasks.add(transportTask);

        Task createTaskGoodsDamageReport = createTaskGoodsDamageReport(stopUniqueId, stop, acksAlreadySent, jobNo, tourItemNo);
        tasks.add(createTaskGoodsDamageReport);

        String shipmentListShipViaClient = stop.findValueAsString("DocTp/27_38", "0");
        Task stopInfoTask = createTaskStopInfo(stop, stopUniqueId, acksAlreadySent,
                startUnloadingTask.getUniqueId(), shipmentListShipViaClient, consignments, 600, 640);

        // The stop-info task stays blocked while any consignment is still open for scanning. The
        // else branch sets both flags explicitly, and string resource 0 means no disabled message.
        if (openShipmentsCount > 0) {
            stopInfoTask.setTaskDisabled(true);
            stopInfoTask.setTaskDisabledStrRes(R.string.lc_open_shipment_error);
        } else {
            stopInfoTask.setTaskDisabled(false);
            stopInfoTask.setTaskDisabledStrRes(0);
        }

        tasks.add(stopInfoTask);

        String name = stop.findValueAsString("DocTp/165", "n/a");
        String street = stop.findValueAsString("DocTp/166", "n/a");
        String zipCode = stop.findValueAsString("DocTp/169", "n/a");
        String city = stop.findValueAsString("DocTp/170", "n/a");
        String country = stop.findValueAsString("DocTp/168", "n/a");
        String contactPhoneNo = stop.findValueAsString("DocTp/27_37", "n/a");
        String contactName = stop.findValueAsString("DocTp/27_36", "n/a");
        String tp90 = stop.findValueAsString("DocTp/190", "n/a");
        String tpPlanEnd = stop.findValueAsString("DocTp/27_50", "n/a");
        String tp97 = stop.findValueAsString("DocTp/27_32", "0");
        String tp98 = stop.findValueAsString("DocTp/27_33", "");

        String priorityNote;
        // The icon is preset and cleared only in the final branch. Codes 1, 2, 3 and 11 append the
        // encoded DocTp/27_33 text, while 5, 6 and 12 show the label alone. The default "0" and
        // any unlisted code give no note and icon 0.
        int priorityIconRes = eu.ralvara.app.R.drawable.ic_priority_time;

        if (tp97.equals("1")) {
            priorityNote = mContext.getString(R.string.leclerc_priority_time_1) + ": "+ TextUtils.htmlEncode(tp98);
        } else if (tp97.equals("2")) {
            priorityNote = mContext.getString(R.string.leclerc_priority_time_2) + ": "+ TextUtils.htmlEncode(tp98);
        } else if (tp97.equals("3")) {
            priorityNote = mContext.getString(R.string.leclerc_priority_time_3) + ": "+ TextUtils.htmlEncode(tp98);
        } else if (tp97.equals("5")) {
            priorityNote = mContext.getString(R.string.leclerc_priority_time_5z);
        } else if (tp97.equals("6")) {
            priorityNote = mContext.getString(R.string.leclerc_priority_time_6z);
        } else if (tp97.equals("11")) {
            priorityNote = mContext.getString(R.string.leclerc_priority_time_11) + ": "+ TextUtils.htmlEncode(tp98);
        } else if (tp97.equals("12")) {
            priorityNote = mContext.getString(R.string.leclerc_priority_time_12z);
        } else {
            priorityNote = "";
            priorityIconRes = 0;
        }

        String tempRangeStr = getTempRangeText(consignments);
        int priority2IconResId = StringUtils.isEmpty(tempRangeStr) ? 0 : eu.ralvara.app.R.drawable.ic_snowflake_gray;

        String shortDescription = stop.findValueAsString("DocTp/182", "");

        String description =
                "<big><font color=\"" + mTitleColor + "\">" +
                        mContext.getString(R.string.job_deliver) + " " + mContext.getString(R.string.lc_job_with_scan) +
                        "</font></big><br><br>" +
                        mContext.getString(R.string.contact_name) + ": " + TextUtils.htmlEncode(contactName) + "<br>" +
                        mContext.getString(R.string.contact_phone) + ": " + TextUtils.htmlEncode(contactPhoneNo) + "<br><br>" +
                        mContext.getString(R.string.job_scheduled_start) + ": " + TextUtils.htmlEncode(tp90) + "<br>" +
                        mContext.getString(R.string.job_scheduled_end) + ": " + TextUtils.htmlEncode(tpPlanEnd) + "<br>";

        if (!StringUtils.isEmpty(shortDescription)) {
            // The text is HTML-encoded before newlines become <br>, so the inserted tags are not
            // escaped. Doing the replace first would show a literal "&lt;br&gt;".
            description += "<br><big><font color=\"" + mTitleColor + "\">" +
                    mContext.getString(R.string.job_description) +
                    "</font></big> <br> <br>" + TextUtils.htmlEncode(shortDescription).replace("\n", "<br>");
        }
        // The temperature heading is always written. The no-specification text follows it only
        // when no range was found.
        if(!StringUtils.isEmpty(tempRangeStr)) {
            description += "<br><big><font color=\""+mTitleColor+"\">"+
                    mContext.getString(R.string.frigo_temperaturbereich)+
                    "</font></big>";
        } else {
            description += "<br><big><font color=\""+mTitleColor+"\">"+
                    mContext.getString(R.string.frigo_temperaturbereich)+
                    "</font></big> <br> <br>"+mContext.getString(R.string.lc_stop_temprange_no_specification);
            tempRangeStr=null;

        }

        Double[] latLng = parseLatLonFromTokens(stop, "DocTp/185", "DocTp/183");

        String infoLink = stop.findValueAsString("DocTp/27_56", "");

        // Long.parseLong throws NumberFormatException if the stop feature is not numeric, before
        // anything is registered in mState.
        StopContext stopContext = new StopContext(
                mState,
                Long.parseLong(stopUniqueId),
                tourUniqueId,
                33,
                mCustomStopStatusChangeCallback,
                jobNo
        );
        stopContext.setProblemCheckList(createProblemChecklist(stop));
        // This replaces any context stored earlier for the same stop id.
        mState.stopContexts.put(stopUniqueId, stopContext);

        TourStop tourStop = new TourStop();
        tourStop.setUniqueId(stopUniqueId);
        tourStop.setStopType(mContext.getString(R.string.job_deliver));
        tourStop.setStopSubType(mContext.getString(R.string.lc_job_with_scan));
        tourStop.setItemNo(jobNo);
        tourStop.setName(name);
        tourStop.setStreet(street);
        tourStop.setPostcode(zipCode);
        tourStop.setCity(city);
        tourStop.setCountry(country);
        tourStop.setPhoneNumbers(new ArrayList<>());
        tourStop.setLat(latLng[0]);
        tourStop.setLng(latLng[1]);
        tourStop.setArrivalPlanned(null);
        tourStop.setDeparturePlanned(null);
        tourStop.setArrivalEta(null);
        tourStop.setDepartureEta(null);
        tourStop.setNote(shortDescription);
        tourStop.setNoteHtml(description);
        tourStop.setTasks(tasks);
        tourStop.setSortOrder(sort);
        tourStop.setState(tourStopStateFromString(tpAppState, TourStop.State.OPEN));
        tourStop.setStateText(jobStateToText(tpStateID));
        tourStop.setProblemChecklist(stopContext.getProblemChecklist());
        tourStop.setPausable(true);
        tourStop.setPriorityIconResId(priorityIconRes);
        tourStop.setPriorityNote(priorityNote);
        tourStop.setPriorityIcon2ResId(priority2IconResId);
        tourStop.setPriorityNote2(tempRangeStr);
        tourStop.setShipments(null);
        tourStop.setConsignments(consignments);
        tourStop.setNumConsignments2Show(0);
        tourStop.setAreConsignmentsReady(areConsignmentsReady(acksAlreadySent, stopInfoTask.getState()));
        tourStop.setInfoLink(infoLink);

        ShipmentStates shipmentStates = new ShipmentStates();
        // Codes 600 and 640 are the same values passed to createTaskStopInfo above. 650 appears
        // only in this list.
        shipmentStates.addState(new ShipmentState(Shipment.SHIPMENT_TYPE_UNLOADING, 0, 0, R.string.frigo_shipment_state_open, 0));
        shipmentStates.addState(new ShipmentState(Shipment.SHIPMENT_TYPE_UNLOADING, 600, 1, R.string.shipments_lc_state_zugest, 1));
        shipmentStates.addState(new ShipmentState(Shipment.SHIPMENT_TYPE_UNLOADING, 640, 2, R.string.shipments_lc_state_teilzug, 2));
        shipmentStates.addState(new ShipmentState(Shipment.SHIPMENT_TYPE_UNLOADING, 650, 2, R.string.shipments_lc_state_nichtzug, 3));

        tourStop.setPossibleShipmentStates(shipmentStates);
        tourStop.setCustomerShipmentType(Shipment.CustomerShipmentType.VIEW_TYPE_LECLERC_SCAN);
        // Consignments open only after the start-unloading task, the same task that gates
        // transport and stop info.
        tourStop.setOpenConsignmentsAfterTask(startUnloadingTask.getUniqueId());
        stopContext.setStop(tourStop);

        return tourStop;
    }

    /**
     * Job type 35 is delivery with added shipments. It has no subtype, drops the job-number prefix
     * and allows adding unloading shipments.
     */
    private TourStop createTourStopForJobtyp35(int sort, FvDataList stop, FvDataList ackDocument, String tourUniqueId, String tourItemNo) throws FvDataException {

        String stopUniqueId = stop.getFeature();
        // A missing tpStateID aborts the stop with FvDataException; the other fields fall back to
        // defaults.
        String tpStateID = stop.getItemOrThrow("tpStateID").getValue();
        String tpAppState = stop.getValueAsString("tpAppState", TourStop.State.OPEN.name());
        Set<Integer> acksAlreadySent = getAcksThatAreAlreadySent(ackDocument);
        String jobNo = stop.findValueAsString("tpItemNo", "n/a");

        List<Consignment> consignments = createConsignments(stop, Shipment.SHIPMENT_TYPE_UNLOADING, null);
        int openShipmentsCount = countOpenShipmentsForScan(consignments);

        ArrayList<Task> tasks = new ArrayList<>();

        Task arrivedTask = createTaskArrived(stopUniqueId, acksAlreadySent);
        tasks.add(arrivedTask);

        Task startUnloadingTask = createTaskStartUnloading(stopUniqueId, acksAlreadySent, arrivedTask.getUniqueId());
        tasks.add(startUnloadingTask);

        Task transportTask = createTaskTransport(stopUniqueId, acksAlreadySent, null,
                false, 0, startUnloadingTask.getUniqueId());
        tasks.add(transportTask);

        Task createTaskGoodsDamageReport = createTaskGoodsDamageReport(stopUniqueId, stop, acksAlreadySent, jobNo, tourItemNo);
        tasks.add(createTaskGoodsDamageReport);

        String shipmentListShipViaClient = stop.findValueAsString("DocTp/27_38", "0");
        Task stopInfoTask = createTaskStopInfo(stop, stopUniqueId,
                acksAlreadySent, startUnloadingTask.getUniqueId(), shipmentListShipViaClient,
                consignments, 600, 640);
        // Same blocking rule as type 33: any consignment still open for scan disables the
        // stop-info task.
        if (openShipmentsCount > 0) {
            stopInfoTask.setTaskDisabled(true);
            stopInfoTask.setTaskDisabledStrRes(R.string.lc_open_shipment_error);
        } else {
            stopInfoTask.setTaskDisabled(false);
            stopInfoTask.setTaskDisabledStrRes(0);
        }
        tasks.add(stopInfoTask);

        // Type 35 shows and stores the job number without its prefix. The damage report below
        // still receives the full jobNo.
        String jobNoWithoutPrefix = RendererUtils.cutPrefixFromJobNumber(jobNo);
        String name = stop.findValueAsString("DocTp/165", "n/a");
        String street = stop.findValueAsString("DocTp/166", "n/a");
        String zipCode = stop.findValueAsString("DocTp/169", "n/a");
        String city = stop.findValueAsString("DocTp/170", "n/a");
        String country = stop.findValueAsString("DocTp/168", "n/a");
        String contactPhoneNo = stop.findValueAsString("DocTp/27_37", "n/a");
        String contactName = stop.findValueAsString("DocTp/27_36", "n/a");
        String tp90 = stop.findValueAsString("DocTp/190", "n/a");
        String tpPlanEnd = stop.findValueAsString("DocTp/27_50", "n/a");
        String tp97 = stop.findValueAsString("DocTp/27_32", "0");
        String tp98 = stop.findValueAsString("DocTp/27_33", "");

        String priorityNote;
        // Same priority mapping as type 33. An unlisted or missing DocTp/27_32 clears both the
        // note and the icon.
        int priorityIconRes = eu.ralvara.app.R.drawable.ic_priority_time;

        if (tp97.equals("1")) {
            priorityNote = mContext.getString(R.string.leclerc_priority_time_1) + ": " + TextUtils.htmlEncode(tp98);
        } else if (tp97.equals("2")) {
            priorityNote = mContext.getString(R.string.leclerc_priority_time_2) + ": " + TextUtils.htmlEncode(tp98);
        } else if (tp97.equals("3")) {
            priorityNote = mContext.getString(R.string.leclerc_priority_time_3) + ": " + TextUtils.htmlEncode(tp98);
        } else if (tp97.equals("5")) {
            priorityNote = mContext.getString(R.string.leclerc_priority_time_5z);
        } else if (tp97.equals("6")) {
            priorityNote = mContext.getString(R.string.leclerc_priority_time_6z);
        } else if (tp97.equals("11")) {
            priorityNote = mContext.getString(R.string.leclerc_priority_time_11) + ": " + TextUtils.htmlEncode(tp98);
        } else if (tp97.equals("12")) {
            priorityNote = mContext.getString(R.string.leclerc_priority_time_12z);
        } else {
            priorityNote = "";
            priorityIconRes = 0;
        }

        String tempRangeStr = getTempRangeText(consignments);
        int priority2IconResId = StringUtils.isEmpty(tempRangeStr) ? 0 : eu.ralvara.app.R.drawable.ic_snowflake_gray;

        String shortDescription = stop.findValueAsString("DocTp/182", "");

        String description =
                "<big><font color=\"" + mTitleColor + "\">" +
                        mContext.getString(R.string.lc_delivery_addship) +
                        "</font></big><br><br>" +
                        mContext.getString(R.string.contact_name) + ": " + TextUtils.htmlEncode(contactName) +
                        "<br>" + mContext.getString(R.string.contact_phone) + ": " + TextUtils.htmlEncode(contactPhoneNo) + "<br><br>" +
                        mContext.getString(R.string.job_scheduled_start) + ": " + TextUtils.htmlEncode(tp90) + "<br>" +
                        mContext.getString(R.string.job_scheduled_end) + ": " + TextUtils.htmlEncode(tpPlanEnd) + "<br>";

        if (!StringUtils.isEmpty(shortDescription)) {
            // Encode first, then replace newlines, so the added <br> tags survive as markup.
            description += "<br><big><font color=\"" + mTitleColor + "\">" +
                    mContext.getString(R.string.job_description) +
                    "</font></big> <br> <br>" + TextUtils.htmlEncode(shortDescription).replace("\n", "<br>");
        }
        // The heading is added in both branches. Only an empty range adds the fallback text.
        if (!StringUtils.isEmpty(tempRangeStr)) {
            description += "<br><big><font color=\"" + mTitleColor + "\">" +
                    mContext.getString(R.string.frigo_temperaturbereich) +
                    "</font></big>";
        } else {
            description += "<br><big><font color=\"" + mTitleColor + "\">" +
                    mContext.getString(R.string.frigo_temperaturbereich) +
                    "</font></big> <br> <br>" + mContext.getString(R.string.lc_stop_temprange_no_specification);
            tempRangeStr = null;
        }

        Double[] latLng = parseLatLonFromTokens(stop, "DocTp/185", "DocTp/183");

        String infoLink = stop.findValueAsString("DocTp/27_56", "");

        StopContext stopContext = new StopContext(
                mState,
                Long.parseLong(stopUniqueId),
                tourUniqueId,
                35,
                mCustomStopStatusChangeCallback,
                jobNoWithoutPrefix
        );
        stopContext.setProblemCheckList(createProblemChecklist(stop));
        // This replaces any earlier context registered for this stop id.
        mState.stopContexts.put(stopUniqueId, stopContext);

        TourStop tourStop = new TourStop();
        tourStop.setUniqueId(stopUniqueId);
        tourStop.setStopType(mContext.getString(R.string.lc_delivery_addship));
        tourStop.setStopSubType(null);
        tourStop.setItemNo(jobNoWithoutPrefix);
        tourStop.setName(name);
        tourStop.setStreet(street);
        tourStop.setPostcode(zipCode);
        tourStop.setCity(city);
        tourStop.setCountry(country);
        tourStop.setPhoneNumbers(new ArrayList<>());
        tourStop.setLat(latLng[0]);
        tourStop.setLng(latLng[1]);
        tourStop.setArrivalPlanned(null);
        tourStop.setDeparturePlanned(null);
        tourStop.setArrivalEta(null);
        tourStop.setDepartureEta(null);
        tourStop.setNote(shortDescription);
        tourStop.setNoteHtml(description);
        tourStop.setTasks(tasks);
        tourStop.setSortOrder(sort);
        tourStop.setState(tourStopStateFromString(tpAppState, TourStop.State.OPEN));
        tourStop.setStateText(jobStateToText(tpStateID));
        tourStop.setProblemChecklist(stopContext.getProblemChecklist());
        tourStop.setPausable(true);
        tourStop.setPriorityIconResId(priorityIconRes);
        tourStop.setPriorityNote(priorityNote);
        tourStop.setPriorityIcon2ResId(priority2IconResId);
        tourStop.setPriorityNote2(tempRangeStr);
        tourStop.setShipments(null);
        stopContext.setStop(tourStop);
        tourStop.setConsignments(consignments);
        tourStop.setNumConsignments2Show(0);
        tourStop.setAreConsignmentsReady(areConsignmentsReady(acksAlreadySent, stopInfoTask.getState()));
        tourStop.setAddShipmentType(Shipment.SHIPMENT_TYPE_UNLOADING);
        tourStop.setInfoLink(infoLink);

        // Same state list as type 33. The 600 and 640 entries match the values given to
        // createTaskStopInfo above.
        ShipmentStates shipmentStates = new ShipmentStates();
        shipmentStates.addState(new ShipmentState(Shipment.SHIPMENT_TYPE_UNLOADING, 0, 0, R.string.frigo_shipment_state_open, 0));
        shipmentStates.addState(new ShipmentState(Shipment.SHIPMENT_TYPE_UNLOADING, 600, 1, R.string.shipments_lc_state_zugest, 1));
        shipmentStates.addState(new ShipmentState(Shipment.SHIPMENT_TYPE_UNLOADING, 640, 2, R.string.shipments_lc_state_teilzug, 2));
        shipmentStates.addState(new ShipmentState(Shipment.SHIPMENT_TYPE_UNLOADING, 650, 2, R.string.shipments_lc_state_nichtzug, 3));

        tourStop.setPossibleShipmentStates(shipmentStates);
        tourStop.setCustomerShipmentType(Shipment.CustomerShipmentType.VIEW_TYPE_LECLERC_SCAN);
        tourStop.setOpenConsignmentsAfterTask(startUnloadingTask.getUniqueId());
        return tourStop;
    }

    /**
     * The ack document carries item "170" as "defaultShipmentState=<n>", or "-" when no default is
     * given. The value is captured when the task is created.
     */
    Task createTaskStartLoading(
            String stopUniqueId,
            Set<Integer> acksAlreadySent,
            String predecessor,
            final Integer defaultShipmentState) {
        TaskContext taskContext = new TaskContext(
                mState,
                "start_loading",
                Long.parseLong(stopUniqueId),
                mTaskStatusChangeCallback,
                10,
                10,
                0,
                10,
                new AckDocumentFormatter() {
                    @Override
                    public FvDataList createAckDocument(
                            int ack,
                            ArrayList<ChecklistItem> checkListA,
                            ArrayList<ChecklistItem> checkListB,
                            ArrayList<ChecklistItem> checkListC) {
                        FvDataList doc = new FvDataList("Doc");
                        doc.insertItem(new FvDataString("170", "defaultShipmentState=" +
                                (defaultShipmentState != null ? defaultShipmentState.toString() : "-")));
                        return doc;
                    }
                }
        );

        int state = taskContext.getTaskState(acksAlreadySent);

        Task task = taskContext.createTask(
                128,
                Task.Mode.CONFIRM_COMPLETE,
                state,
                mContext.getString(R.string.loading_start),
                "",
                ""
        );

        // A compulsory task with problem reporting suppressed.
        task.setSuppressProblems(true);
        task.setCompulsory(true);

        // Without a predecessor the task carries no predecessor list at all.
        if (predecessor != null) {
            ArrayList<String> predecessors = new ArrayList<>();
            predecessors.add(predecessor);
            task.setPredecessors(predecessors);
        }

        // A context with the same task id replaces the earlier one.
        mState.taskContexts.put(taskContext.getTaskId(), taskContext);
        return task;
    }

    /**
     * Same as createTaskStartLoading, but it uses the shared mAckDocumentFormatter instead of
     * adding a defaultShipmentState item.
     */
    Task createTaskStartUnloading(String stopUniqueId, Set<Integer> acksAlreadySent, String predecessor) {
        TaskContext taskContext = new TaskContext(
                mState,
                "start_unloading",
                Long.parseLong(stopUniqueId),
                mTaskStatusChangeCallback,
                10,
                10,
                0,
                10,
                mAckDocumentFormatter
        );
        int state = taskContext.getTaskState(acksAlreadySent);

        Task task = taskContext.createTask(
                128,
                Task.Mode.CONFIRM_COMPLETE,
                state,
                mContext.getString(R.string.unloading_start),
                "",
                ""
        );
        task.setSuppressProblems(true);
        task.setCompulsory(true);

        if (predecessor != null) {
            ArrayList<String> predecessors = new ArrayList<>();
            predecessors.add(predecessor);
            task.setPredecessors(predecessors);
        }

        // This replaces any earlier context with the same task id.
        mState.taskContexts.put(taskContext.getTaskId(), taskContext);
        return task;
    }

    protected boolean areConsignmentsReady(Set<Integer> acksAlreadySent, int tasStopStateInfoState) {
        // A stop-info task in state 3 always means the consignments are not ready, whatever acks
        // were sent. Otherwise they are ready only once ack 10 is in the set. A null set counts as
        // not ready.
        if (tasStopStateInfoState == 3) return false;
        return acksAlreadySent != null && acksAlreadySent.contains(10);
    }

    private Task createTaskGoodsDamageReport(String stopUniqueId, FvDataList stop, Set<Integer> acksAlreadySent, String jobNo, String tourItemNo) {
        Task task = null;
        TaskContext taskContext = null;
        // The goods-damage context is kept across renders under "<stopUniqueId>/goods_damage". A
        // reused one keeps its checklist and only has its strings refreshed. If the map holds null
        // under that key, no task is built and this method returns null.
        if (mState.taskContexts.containsKey(stopUniqueId + "/goods_damage")) {
            taskContext = mState.taskContexts.get(stopUniqueId + "/goods_damage");
            ArrayList<ChecklistItem> tmpCheckList = taskContext != null ? taskContext.getChecklist() : null;
            updateCheckListStringsGoodDamageReport(tmpCheckList);
        } else {
            taskContext = createTaskContextGoodsDamageReport(stopUniqueId, stop, jobNo, tourItemNo);
            mState.taskContexts.put(stopUniqueId + "/goods_damage", taskContext);
        }
        int taskState;
        // Ack 12 marks the report as sent: state 3 with an emptied checklist. Otherwise it stays
        // at state 1. acksAlreadySent must not be null here, unlike in areConsignmentsReady.
        if (acksAlreadySent.contains(12)) {
            if (taskContext != null)
                // remove checklist for task state done
                taskContext.setCheckList(new ArrayList<ChecklistItem>());
            taskState = 3;
        } else {
            taskState = 1;
        }
        // Example: "<label>: Jane (42)". The label prefix is dropped only when mContext is null,
        // but the name and id parts are always appended.
        String completeReportText =(mContext!=null ?mContext.getResources().getString(R.string.refuel_driver_name)+": ":"")+getPreferenceDriverName()+" ("+getPreferenceDriverId()+")";
        if (taskContext != null) {
            task = taskContext.createTask(
                    128,
                    Task.Mode.CONFIRM_COMPLETE,
                    taskState,
                    mContext.getString(R.string.drvtask_lc_gr_goods_damage_report),
                    completeReportText,
                    ""
            );
        }

        // task is null only when no context was available above.
        if (task != null) {
            task.setSuppressProblems(true);
            task.setCompulsory(false);
        }
        return task;
    }

}
