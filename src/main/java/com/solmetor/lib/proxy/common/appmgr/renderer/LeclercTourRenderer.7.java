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

class LeclercTourRenderer extends CargoFleetTourRenderer {

    /**
     * Builds the stop for job type 23, an unloading with scan. It registers a StopContext under
     * the feature id, replacing any earlier one with that key. The feature id must parse as a
     * long, or a NumberFormatException ends the build after tasks were already registered.
     */
    private TourStop createTourStopForJobtyp23(int sortOrder,
                                               FvDataList tp, FvDataList item0,
                                               String vehicle, String driver) throws FvDataException {
        String taskIdPrefix = tp.getFeature();
        // A missing tpStateID throws FvDataException out of this method. The other fields fall
        // back to defaults such as "n/a" or OPEN.
        String jobApiStateId = tp.getItemOrThrow("tpStateID").getValue();
        String appState = tp.getValueAsString("tpAppState", TourStop.State.OPEN.name());
        Set<Integer> acksOfStop = getAcksThatAreAlreadySent(item0);
        String stopItemNo = tp.findValueAsString("tpItemNo", "n/a");

        List<Consignment> consignments = createConsignments(tp, Shipment.SHIPMENT_TYPE_UNLOADING, null);

        int openScanDockShipments = countOpenShipmentsForScan(consignments);

        ArrayList<Task> tasks = new ArrayList<>();
        Task taskFirstArr = createTaskArrived(taskIdPrefix, acksOfStop);
        tasks.add(taskFirstArr);
        // Tasks are chained by unique id: arrived, then start unloading, then transport, and the
        // stop info task also depends on start unloading.
        Task taskLoad = createTaskStartUnloading(taskIdPrefix, acksOfStop, taskFirstArr.getUniqueId());
        tasks.add(taskLoad);
        tasks.add(createTaskTransport(taskIdPrefix, acksOfStop, null, false, 0, taskLoad.getUniqueId()));
        tasks.add(createTaskGoodsDamageReport(taskIdPrefix, tp, acksOfStop, stopItemNo, driver));

        String infoMail = tp.findValueAsString("DocTp/27_38", "0");
        // 600 and 640 are the same codes as the zugest and teilzug states registered below. 650
        // (nichtzug) is not passed here.
        Task taskInfo2 = createTaskStopInfo(tp, taskIdPrefix, acksOfStop, taskLoad.getUniqueId(), infoMail,
                consignments, 600, 640);

        // While any scan shipment is still open, the info task is disabled and shows
        // lc_open_shipment_error. Both branches set the flag and resource explicitly, so the
        // result never depends on what createTaskStopInfo left there.
        if (openScanDockShipments > 0) {
            taskInfo2.setTaskDisabled(true);
            taskInfo2.setTaskDisabledStrRes(R.string.lc_open_shipment_error);
        } else {
            taskInfo2.setTaskDisabled(false);
            taskInfo2.setTaskDisabledStrRes(0);
        }
        tasks.add(taskInfo2);

        String recipientName = tp.findValueAsString("DocTp/165", "n/a");
        String recipientStreet = tp.findValueAsString("DocTp/166", "n/a");
        String recipientZIP = tp.findValueAsString("DocTp/169", "n/a");
        String recipientCity = tp.findValueAsString("DocTp/170", "n/a");
        String recipientCountry = tp.findValueAsString("DocTp/168", "n/a");
        String contactPhone = tp.findValueAsString("DocTp/27_37", "n/a");
        String contactName = tp.findValueAsString("DocTp/27_36", "n/a");
        String scheduledStart = tp.findValueAsString("DocTp/190", "n/a");
        String scheduledEnd = tp.findValueAsString("DocTp/27_50", "n/a");

        // Codes 1, 2, 3 and 11 append the encoded prioritized date to the text. Codes 5, 6 and 12
        // show the text alone. Any other value, including the default "0", leaves icon 0 and an
        // empty note.
        String priority = tp.findValueAsString("DocTp/27_32", "0");
        String prioritizedDate = tp.findValueAsString("DocTp/27_33", "");
        int priorityIcon = 0;
        String priorityNote = "";
        if (priority.equals("1")) {
            priorityNote = mContext.getString(R.string.leclerc_priority_time_1) + ": " + TextUtils.htmlEncode(prioritizedDate);
            priorityIcon = eu.ralvara.app.R.drawable.ic_priority_time;
        } else if (priority.equals("2")) {
            priorityNote = mContext.getString(R.string.leclerc_priority_time_2) + ": " + TextUtils.htmlEncode(prioritizedDate);
            priorityIcon = eu.ralvara.app.R.drawable.ic_priority_time;
        } else if (priority.equals("3")) {
            priorityNote = mContext.getString(R.string.leclerc_priority_time_3) + ": " + TextUtils.htmlEncode(prioritizedDate);
            priorityIcon = eu.ralvara.app.R.drawable.ic_priority_time;
        } else if (priority.equals("5")) {
            priorityNote = mContext.getString(R.string.leclerc_priority_time_5z);
            priorityIcon = eu.ralvara.app.R.drawable.ic_priority_time;
        } else if (priority.equals("6")) {
            priorityNote = mContext.getString(R.string.leclerc_priority_time_6z);
            priorityIcon = eu.ralvara.app.R.drawable.ic_priority_time;
        } else if (priority.equals("11")) {
            priorityNote = mContext.getString(R.string.leclerc_priority_time_11) + ": " + TextUtils.htmlEncode(prioritizedDate);
            priorityIcon = eu.ralvara.app.R.drawable.ic_priority_time;
        } else if (priority.equals("12")) {
            priorityNote = mContext.getString(R.string.leclerc_priority_time_12z);
            priorityIcon = eu.ralvara.app.R.drawable.ic_priority_time;
        }

        String temprange = getTempRangeText(consignments);
        // No temperature range means no snowflake icon (resource id 0).
        int tempRangeIcon = StringUtils.isEmpty(temprange) ? 0 : eu.ralvara.app.R.drawable.ic_snowflake_gray;

        String note = tp.findValueAsString("DocTp/182", "");
        // hier nun die HTML Ausgabe regenerieren
        String noteHtml = "<big><font color=\"" + mTitleColor + "\">" + mContext.getString(R.string.job_deliver) + " "
                + mContext.getString(R.string.lc_job_with_scan) + "</font></big><br><br>"
                + (mContext.getString(R.string.contact_name) + ": " + TextUtils.htmlEncode(contactName)) + "<br>"
                + (mContext.getString(R.string.contact_phone) + ": " + TextUtils.htmlEncode(contactPhone)) + "<br><br>"
                + mContext.getString(R.string.job_scheduled_start) + ": " + TextUtils.htmlEncode(scheduledStart) + "<br>"
                + mContext.getString(R.string.job_scheduled_end) + ": " + TextUtils.htmlEncode(scheduledEnd) + "<br>"
                ;

        // The note is HTML-encoded before newlines become <br>. Swapping the two steps would
        // escape the inserted <br> tags and show them as literal text.
        if (!StringUtils.isEmpty(note)) {
            noteHtml += "<br><big><font color=\"" + mTitleColor + "\">" + mContext.getString(R.string.job_description)
                    + "</font></big> <br> <br>"
                    + TextUtils.htmlEncode(note).replace("\n", "<br>");
        }
        // With a temperature range, only the heading goes into the HTML; the range text itself is
        // shown through priorityNote2. Without one, the heading is followed by the
        // no-specification text, and temprange becomes null so priorityNote2 is null rather than
        // empty.
        if (!StringUtils.isEmpty(temprange)) {
            noteHtml += "<br><big><font color=\"" + mTitleColor + "\">" + mContext.getString(R.string.frigo_temperaturbereich)
                    + "</font></big>"
            ;
        } else {
            noteHtml += "<br><big><font color=\"" + mTitleColor + "\">" + mContext.getString(R.string.frigo_temperaturbereich)
                    + "</font></big> <br> <br>"
                    + mContext.getString(R.string.lc_stop_temprange_no_specification);
            temprange = null;
        }

        // Index 0 is used as latitude and index 1 as longitude.
        Double[] latlng = parseLatLonFromTokens(tp, "DocTp/185", "DocTp/183");

        String packageLabelImage = tp.findValueAsString("DocTp/27_56", "");

        StopContext stopContext = new StopContext(mState, Long.parseLong(taskIdPrefix), vehicle, 23,
                mCustomStopStatusChangeCallback, stopItemNo);
        stopContext.setProblemCheckList(createProblemChecklist(tp));
        mState.stopContexts.put(taskIdPrefix, stopContext);

        TourStop stop2 = new TourStop();
        stop2.setUniqueId(taskIdPrefix);
        stop2.setStopType(mContext.getString(R.string.job_deliver));
        stop2.setStopSubType(mContext.getString(R.string.lc_job_with_scan));
        stop2.setItemNo(stopItemNo);
        stop2.setName(recipientName);
        stop2.setStreet(recipientStreet);
        stop2.setPostcode(recipientZIP);
        stop2.setCity(recipientCity);
        stop2.setCountry(recipientCountry);
        // The contact phone appears only in the note HTML, not in this list.
        stop2.setPhoneNumbers(new ArrayList<String>());
        stop2.setLat(latlng[0]);
        stop2.setLng(latlng[1]);
        stop2.setArrivalPlanned(null);
        stop2.setDeparturePlanned(null);
        stop2.setArrivalEta(null);
        stop2.setDepartureEta(null);
        stop2.setNote(note);
        stop2.setNoteHtml(noteHtml);
        stop2.setTasks(tasks);
        stop2.setSortOrder(sortOrder);
        stop2.setState(tourStopStateFromString(appState, TourStop.State.OPEN));
        stop2.setStateText(jobStateToText(jobApiStateId));
        stop2.setProblemChecklist(stopContext.getProblemChecklist());
        stop2.setPausable(true);
        stop2.setPriorityIconResId(priorityIcon);
        stop2.setPriorityNote(priorityNote);
        stop2.setPriorityIcon2ResId(tempRangeIcon);
        stop2.setPriorityNote2(temprange);
        stop2.setShipments(null);
        stop2.setConsignments(consignments);
        stop2.setNumConsignments2Show(0);
        // Depends on taskInfo2's state, so it must stay after the info task is created.
        stop2.setAreConsignmentsReady(areConsignmentsReady(acksOfStop, taskInfo2.getState()));
        stop2.setInfoLink(packageLabelImage);

        // Possible shipment states for this stop. Only 600 and 640 are tied to the info task
        // above.
        ShipmentStates possibleShipmentStates = new ShipmentStates();
        possibleShipmentStates.addState(new ShipmentState(Shipment.SHIPMENT_TYPE_UNLOADING, 0, 0, R.string.frigo_shipment_state_open, 0));
        possibleShipmentStates.addState(new ShipmentState(Shipment.SHIPMENT_TYPE_UNLOADING, 600, 1, R.string.shipments_lc_state_zugest, 1));
        possibleShipmentStates.addState(new ShipmentState(Shipment.SHIPMENT_TYPE_UNLOADING, 640, 2, R.string.shipments_lc_state_teilzug, 2));
        possibleShipmentStates.addState(new ShipmentState(Shipment.SHIPMENT_TYPE_UNLOADING, 650, 2, R.string.shipments_lc_state_nichtzug, 3));
        stop2.setPossibleShipmentStates(possibleShipmentStates);

        stop2.setCustomerShipmentType(Shipment.CustomerShipmentType.VIEW_TYPE_LECLERC_SCAN);

        // Consignments open once the start unloading task is reached.
        stop2.setOpenConsignmentsAfterTask(taskLoad.getUniqueId());

        stopContext.setStop(stop2);

        return stop2;
    }


    /**
     * Builds the stop for job type 23's sibling, job type 25. It uses the same task chain,
     * priority handling and shipment states as job type 23. Differences: the item number loses its
     * prefix, the stop type is lc_delivery_addship with no subtype, and unloading shipments can be
     * added on the stop.
     */
    private TourStop createTourStopForJobtyp25(int sortOrder,
                                               FvDataList tp, FvDataList item0,
                                               String vehicle, String driver) throws FvDataException {
        String taskIdPrefix = tp.getFeature();
        String jobApiStateId = tp.getItemOrThrow("tpStateID").getValue();
        String appState = tp.getValueAsString("tpAppState", TourStop.State.OPEN.name());
        Set<Integer> acksOfStop = getAcksThatAreAlreadySent(item0);
        String stopItemNo = tp.findValueAsString("tpItemNo", "n/a");

        List<Consignment> consignments = createConsignments(tp, Shipment.SHIPMENT_TYPE_UNLOADING, null);

        int openScanDockShipments = countOpenShipmentsForScan(consignments);

        ArrayList<Task> tasks = new ArrayList<>();
        Task taskFirstArr = createTaskArrived(taskIdPrefix, acksOfStop);
        tasks.add(taskFirstArr);
        Task taskLoad = createTaskStartUnloading(taskIdPrefix, acksOfStop, taskFirstArr.getUniqueId());
        tasks.add(taskLoad);
        tasks.add(createTaskTransport(taskIdPrefix, acksOfStop, null, false, 0, taskLoad.getUniqueId()));
        tasks.add(createTaskGoodsDamageReport(taskIdPrefix, tp, acksOfStop, stopItemNo, driver));

        String infoMail = tp.findValueAsString("DocTp/27_38", "0");
        Task taskInfo2 = createTaskStopInfo(tp, taskIdPrefix, acksOfStop, taskLoad.getUniqueId(), infoMail,
                consignments, 600, 640);


        if (openScanDockShipments > 0) {
            taskInfo2.setTaskDisabled(true);
            taskInfo2.setTaskDisabledStrRes(R.string.lc_open_shipment_error);
        } else {
            taskInfo2.setTaskDisabled(false);
            taskInfo2.setTaskDisabledStrRes(0);
        }
        tasks.add(taskInfo2);

        // The prefix is cut only after the tasks are built. The goods damage report still gets the
        // full item number, while the StopContext and the stop itself get the shortened one.
        stopItemNo = RendererUtils.cutPrefixFromJobNumber(stopItemNo);
        String recipientName = tp.findValueAsString("DocTp/165", "n/a");
        String recipientStreet = tp.findValueAsString("DocTp/166", "n/a");
        String recipientZIP = tp.findValueAsString("DocTp/169", "n/a");
        String recipientCity = tp.findValueAsString("DocTp/170", "n/a");
        String recipientCountry = tp.findValueAsString("DocTp/168", "n/a");
        String contactPhone = tp.findValueAsString("DocTp/27_37", "n/a");
        String contactName = tp.findValueAsString("DocTp/27_36", "n/a");
        String scheduledStart = tp.findValueAsString("DocTp/190", "n/a");
        String scheduledEnd = tp.findValueAsString("DocTp/27_50", "n/a");

        String priority = tp.findValueAsString("DocTp/27_32", "0");
        String prioritizedDate = tp.findValueAsString("DocTp/27_33", "");
        int priorityIcon = 0;
        String priorityNote = "";
        if (priority.equals("1")) {
            priorityNote = mContext.getString(R.string.leclerc_priority_time_1) + ": " + TextUtils.htmlEncode(prioritizedDate);
            priorityIcon = eu.ralvara.app.R.drawable.ic_priority_time;
        } else if (priority.equals("2")) {
            priorityNote = mContext.getString(R.string.leclerc_priority_time_2) + ": " + TextUtils.htmlEncode(prioritizedDate);
            priorityIcon = eu.ralvara.app.R.drawable.ic_priority_time;
        } else if (priority.equals("3")) {
            priorityNote = mContext.getString(R.string.leclerc_priority_time_3) + ": " + TextUtils.htmlEncode(prioritizedDate);
            priorityIcon = eu.ralvara.app.R.drawable.ic_priority_time;
        } else if (priority.equals("5")) {
            priorityNote = mContext.getString(R.string.leclerc_priority_time_5z);
            priorityIcon = eu.ralvara.app.R.drawable.ic_priority_time;
        } else if (priority.equals("6")) {
            priorityNote = mContext.getString(R.string.leclerc_priority_time_6z);
            priorityIcon = eu.ralvara.app.R.drawable.ic_priority_time;
        } else if (priority.equals("11")) {
            priorityNote = mContext.getString(R.string.leclerc_priority_time_11) + ": " + TextUtils.htmlEncode(prioritizedDate);
            priorityIcon = eu.ralvara.app.R.drawable.ic_priority_time;
        } else if (priority.equals("12")) {
            priorityNote = mContext.getString(R.string.leclerc_priority_time_12z);
            priorityIcon = eu.ralvara.app.R.drawable.ic_priority_time;
        }

        String temprange = getTempRangeText(consignments);
        int tempRangeIcon = StringUtils.isEmpty(temprange) ? 0 : eu.ralvara.app.R.drawable.ic_snowflake_gray;

        String note = tp.findValueAsString("DocTp/182", "");
        // hier nun die HTML Ausgabe regenerieren
        String noteHtml = "<big><font color=\"" + mTitleColor + "\">" + mContext.getString(R.string.lc_delivery_addship)
                + "</font></big>"
                + "<br>" + "<br>"
                + mContext.getString(R.string.contact_name) + ": " + TextUtils.htmlEncode(contactName) + "<br>"
                + mContext.getString(R.string.contact_phone) + ": " + TextUtils.htmlEncode(contactPhone) + "<br>" + "<br>"
                + mContext.getString(R.string.job_scheduled_start) + ": " + TextUtils.htmlEncode(scheduledStart) + "<br>"
                + mContext.getString(R.string.job_scheduled_end) + ": " + TextUtils.htmlEncode(scheduledEnd) + "<br>"
                ;

        if (!StringUtils.isEmpty(note)) {
            noteHtml += "<br><big><font color=\"" + mTitleColor + "\">" + mContext.getString(R.string.job_description)
                    + "</font></big> <br> <br>"
                    + TextUtils.htmlEncode(note).replace("\n", "<br>");
        }
        if (!StringUtils.isEmpty(temprange)) {
            noteHtml += "<br><big><font color=\"" + mTitleColor + "\">" + mContext.getString(R.string.frigo_temperaturbereich)
                    + "</font></big>"
            ;
        } else {
            noteHtml += "<br><big><font color=\"" + mTitleColor + "\">" + mContext.getString(R.string.frigo_temperaturbereich)
                    + "</font></big> <br> <br>"
                    + mContext.getString(R.string.lc_stop_temprange_no_specification);
            temprange = null;
        }

        Double[] latlng = parseLatLonFromTokens(tp, "DocTp/185", "DocTp/183");

        String packageLabelImage = tp.findValueAsString("DocTp/27_56", "");

        StopContext stopContext = new StopContext(mState, Long.parseLong(taskIdPrefix), vehicle, 25,
                mCustomStopStatusChangeCallback, stopItemNo);
        stopContext.setProblemCheckList(createProblemChecklist(tp));
        mState.stopContexts.put(taskIdPrefix, stopContext);

        TourStop stop2 = new TourStop();
        stop2.setUniqueId(taskIdPrefix);
        stop2.setStopType(mContext.getString(R.string.lc_delivery_addship));
        stop2.setStopSubType(null);
        stop2.setItemNo(stopItemNo);
        stop2.setName(recipientName);
        stop2.setStreet(recipientStreet);
        stop2.setPostcode(recipientZIP);
        stop2.setCity(recipientCity);
        stop2.setCountry(recipientCountry);
        stop2.setPhoneNumbers(new ArrayList<String>());
        stop2.setLat(latlng[0]);
        stop2.setLng(latlng[1]);
        stop2.setArrivalPlanned(null);
        stop2.setDeparturePlanned(null);
        stop2.setArrivalEta(null);
        stop2.setDepartureEta(null);
        stop2.setNote(note);
        stop2.setNoteHtml(noteHtml);
        stop2.setTasks(tasks);
        stop2.setSortOrder(sortOrder);
        stop2.setState(tourStopStateFromString(appState, TourStop.State.OPEN));
        stop2.setStateText(jobStateToText(jobApiStateId));
        stop2.setProblemChecklist(stopContext.getProblemChecklist());
        stop2.setPausable(true);
        stop2.setPriorityIconResId(priorityIcon);
        stop2.setPriorityNote(priorityNote);
        stop2.setPriorityIcon2ResId(tempRangeIcon);
        stop2.setPriorityNote2(temprange);
        stop2.setShipments(null);
        stopContext.setStop(stop2);
        stop2.setConsignments(consignments);
        stop2.setNumConsignments2Show(0);
        stop2.setAreConsignmentsReady(areConsignmentsReady(acksOfStop, taskInfo2.getState()));
        stop2.setAddShipmentType(Shipment.SHIPMENT_TYPE_UNLOADING);
        stop2.setInfoLink(packageLabelImage);

        ShipmentStates possibleShipmentStates = new ShipmentStates();
        possibleShipmentStates.addState(new ShipmentState(Shipment.SHIPMENT_TYPE_UNLOADING, 0, 0, R.string.frigo_shipment_state_open, 0));
        possibleShipmentStates.addState(new ShipmentState(Shipment.SHIPMENT_TYPE_UNLOADING, 600, 1, R.string.shipments_lc_state_zugest, 1));
        possibleShipmentStates.addState(new ShipmentState(Shipment.SHIPMENT_TYPE_UNLOADING, 640, 2, R.string.shipments_lc_state_teilzug, 2));
        possibleShipmentStates.addState(new ShipmentState(Shipment.SHIPMENT_TYPE_UNLOADING, 650, 2, R.string.shipments_lc_state_nichtzug, 3));
        stop2.setPossibleShipmentStates(possibleShipmentStates);

        stop2.setCustomerShipmentType(Shipment.CustomerShipmentType.VIEW_TYPE_LECLERC_SCAN);

        stop2.setOpenConsignmentsAfterTask(taskLoad.getUniqueId());

        return stop2;
    }

    /**
     * Like createTaskStartUnloading, but its ack document carries item "170" with
     * "defaultShipmentState=<n>", or "-" when no default state is given.
     */
    Task createTaskStartLoading(String taskIdPrefix, Set<Integer> acksOfStop, String idDependsOn, Integer defaultShipmentState) {
        TaskContext taskContext = new TaskContext(mState,
                "start_loading", Long.parseLong(taskIdPrefix),
                mTaskStatusChangeCallback,
                10, 10,
                0,
                10,
                (ackNum, checklist1, checklist2, checklist3) -> {
                    FvDataList ackDocument = new FvDataList("Doc");
                    String shipmentStateText = (defaultShipmentState != null ? defaultShipmentState.toString() : "-");
                    ackDocument.insertItem(new FvDataString("170", "defaultShipmentState=" + shipmentStateText));
                    return ackDocument;
                });
        // The state comes from the acks already sent for this stop, so a re-render keeps completed
        // steps.
        int taskState = taskContext.getTaskState(acksOfStop);
        Task taskBeg = taskContext.createTask(128,
                Task.Mode.CONFIRM_COMPLETE, taskState, mContext.getString(R.string.loading_start), "", "");
        taskBeg.setSuppressProblems(true);
        taskBeg.setCompulsory(true);
        // A null idDependsOn leaves the task without predecessors.
        if (idDependsOn != null) {
            ArrayList<String> predecessors = new ArrayList<String>();
            predecessors.add(idDependsOn);
            taskBeg.setPredecessors(predecessors);
        }
        // Registered under the context's task id. A later call for the same stop replaces the
        // earlier context.
        mState.taskContexts.put(taskContext.getTaskId(), taskContext);
        return taskBeg;
    }

    /**
     * Compulsory start-of-unloading task that uses the shared mAckDocumentFormatter. Problem
     * reporting is suppressed on it.
     */
    Task createTaskStartUnloading(String taskIdPrefix, Set<Integer> acksOfStop, String idDependsOn) {
        TaskContext taskContext = new TaskContext(mState,
                "start_unloading", Long.parseLong(taskIdPrefix),
                mTaskStatusChangeCallback,
                10,
                10,
                0,
                10,
                mAckDocumentFormatter);
        int taskState = taskContext.getTaskState(acksOfStop);
        Task taskBeg = taskContext.createTask(128,
                Task.Mode.CONFIRM_COMPLETE, taskState, mContext.getString(R.string.unloading_start), "", "");
        taskBeg.setSuppressProblems(true);
        taskBeg.setCompulsory(true);
        if (idDependsOn != null) {
            ArrayList<String> predecessors = new ArrayList<String>();
            predecessors.add(idDependsOn);
            taskBeg.setPredecessors(predecessors);
        }
        mState.taskContexts.put(taskContext.getTaskId(), taskContext);
        return taskBeg;
    }

    /**
     * A null ack set counts as not ready.
     */
    protected boolean areConsignmentsReady(Set<Integer> acksOfStop, int infoTaskState)
    {
        // ready once ack 10 was sent, unless the info task is done (state 3)
        boolean areConsignmentsReady = infoTaskState != 3 &&
                acksOfStop != null && acksOfStop.contains(10);
        return areConsignmentsReady;
    }

    /**
     * The context is kept in mState under "<prefix>/goods_damage". Re-rendering a stop reuses it
     * with its checklist, and only the checklist strings are refreshed.
     */
    private Task createTaskGoodsDamageReport(String taskIdPrefix, FvDataList tp, Set<Integer> acksOfStop, String stopItemNo, String driver) {

        TaskContext taskContext = null;

        // Wenn bereits ein GoodsDamageReport erstellt wurde, dann weiterverwenden
        if (mState.taskContexts.containsKey(taskIdPrefix + "/goods_damage")) {
            // A null value stored under the key flows through as a null checklist and finally a
            // null task.
            taskContext = mState.taskContexts.get(taskIdPrefix + "/goods_damage");
            updateCheckListStringsGoodDamageReport((taskContext != null) ? taskContext.getChecklist() : null);
        } else {
            taskContext = createTaskContextGoodsDamageReport(taskIdPrefix, tp, stopItemNo, driver);
            mState.taskContexts.put(taskIdPrefix + "/goods_damage", taskContext);
        }

        // derive task state
        int taskState = 1;
        // Unlike areConsignmentsReady, this needs a non-null ack set. Once ack 12 was sent, the
        // task is done (state 3) and its checklist is emptied.
        if (acksOfStop.contains(12)) {
            taskState = 3;
            if (taskContext != null) {
                taskContext.setCheckList(new ArrayList<ChecklistItem>());
            }
        }

        String driverName = mContext != null ? (mContext.getResources().getString(R.string.refuel_driver_name) + ": ") : "";
        driverName += getPreferenceDriverName() + " (" + getPreferenceDriverId() + ")";
        Task task = (taskContext != null) ? taskContext.createTask(128,
                Task.Mode.CONFIRM_COMPLETE, taskState, mContext.getString(R.string.drvtask_lc_gr_goods_damage_report), driverName, "") : null;

        if (task != null) {
            task.setSuppressProblems(true);
            // Optional, unlike the compulsory start tasks, so it does not have to be completed.
            task.setCompulsory(false);
        }
        return task;
    }

}
