package com.solmetor.lib.proxy.common.appmgr.renderer;

import android.text.Html;
import android.text.TextUtils;
import com.torlerel.rt.core.Trace;
import com.torlerel.rt.core.fvdata.FvDataException;
import com.torlerel.rt.core.fvdata.FvDataList;
import com.torlerel.rt.core.fvdata.FvDataString;
import com.torlerel.rt.core.fvdata.IFvData;
import com.torlerel.rt.core.util.StringUtils;
import com.solmetor.lib.proxy.common.appmgr.TourRenderer;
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
import java.util.Map;
import java.util.Set;

class HartmannTourRenderer extends CargoFleetTourRenderer {

    private static final Map<String, Integer> GOODS_DMG_CSV_REASONS_REVERSE;

    private TourStop createTourStopForJobtyp31(Integer tourStopPos, int sortOrder, FvDataList tourStop, FvDataList ackHistory, String tourID, String tourItemNo) throws FvDataException {
        String stopId = tourStop.getFeature();

        String tpStateId = tourStop.getItemOrThrow("tpStateID").getValue();
        String tpAppState = tourStop.getValueAsString("tpAppState", TourStop.State.OPEN.name());

        // This set comes from getAcksThatAreAlreadySent. Every task state below and the
        // consignments-ready flag are derived from it.
        Set<Integer> missingAcks = getAcksThatAreAlreadySent(ackHistory);
        String stopItemNo = tourStop.findValueAsString("tpItemNo", "n/a");
        String stopLabel = tourStop.findValueAsString("DocTp/27_71",  null);
        Integer maxCompartments = 600;

        List<Consignment> consignments = createConsignments(tourStop, Shipment.SHIPMENT_TYPE_UNLOADING, maxCompartments);
        int openShipments = countOpenShipmentsForScan(consignments);

        ArrayList<Task> tasks = new ArrayList<>();
        Task arrivedTask = createTaskArrived(stopId, missingAcks);
        tasks.add(arrivedTask);
        Task startUnloadingTask = createTaskStartUnloading(stopId, missingAcks, arrivedTask.getUniqueId());
        tasks.add(startUnloadingTask);
        // The transport task follows start unloading. No ack history is passed.
        Task transportTask = createTaskTransport(tourStop, stopId, missingAcks, null, false, 0, startUnloadingTask.getUniqueId(), stopItemNo, tourItemNo);
        tasks.add(transportTask);

        int nFailedGoodsDamages = 0;

        // Earlier goods damage reports are listed only when the history holds an ack with state
        // "12". nFailedGoodsDamages receives the number of history tasks added, and that number
        // becomes the suffix of the new report's context id. With two earlier reports, the history
        // tasks use goods_damage_0 and goods_damage_1 and the new report uses goods_damage_2, so
        // the ids never collide.
        FvDataList successfulGoodsDamageReport = findAckHistoryDoc(ackHistory, "12");
        if (successfulGoodsDamageReport != null) {
            nFailedGoodsDamages = addHistoryTaskGoodsDamage(tasks, ackHistory, stopId);
        }

        Task goodsDamageReportTask = createTaskGoodsDamageReport(stopId, tourStop, missingAcks, ackHistory, stopItemNo, tourItemNo, nFailedGoodsDamages);

        {
            ArrayList<String> goodsDamageReportPredecessors = new ArrayList<>();
            goodsDamageReportPredecessors.add(startUnloadingTask.getUniqueId());
            goodsDamageReportTask.setPredecessors(goodsDamageReportPredecessors);
        }
        tasks.add(goodsDamageReportTask);

        String tpStopId = tourStop.findValueAsString("DocTp/27_38", "0");
        String title = tourStop.findValueAsString("DocTp/165",  "n/a");

        Task stopInfoTask = createTaskStopInfo(tourStopPos, tourStop, stopId, missingAcks, startUnloadingTask.getUniqueId(), tpStopId, consignments, 600, 640, ackHistory, title, "unloading_end");

        // The stop info task stays disabled while any shipment has status 0. Otherwise it is
        // explicitly re-enabled with no message resource.
        if (openShipments > 0) {
            stopInfoTask.setTaskDisabled(true);
            stopInfoTask.setTaskDisabledStrRes(R.string.lc_open_shipment_error);
        } else {
            stopInfoTask.setTaskDisabled(false);
            stopInfoTask.setTaskDisabledStrRes(0);
        }

        tasks.add(stopInfoTask);

        String street = tourStop.findValueAsString("DocTp/166",  "n/a");
        String postcode = tourStop.findValueAsString("DocTp/169", "n/a");
        String city = tourStop.findValueAsString("DocTp/170",  "n/a");
        String country = tourStop.findValueAsString("DocTp/168", "n/a");

        String priority = tourStop.findValueAsString("DocTp/27_33", "");
        String timeslotNumber = tourStop.findValueAsString("DocTp/27_51", "");
        // The "<br>" is always present. Priority "A" with no timeslot gives "A<br>".
        String priorityNote = priority + "<br>" + (!timeslotNumber.isEmpty() ? mContext.getString(R.string.sl_hm_time_slot_ref) + " " + timeslotNumber : "");

        String palletExchangeNumber = tourStop.findValueAsString("DocTp/27_53", "");
        String deliveryNoteNumberList = TextUtils.join(", ", createDeliveryNoteNumberList(tourStop));
        // Each part is left out when its field is empty. If both are empty, the stop note is empty
        // and the HTML note holds only the job description.
        String priorityNoteCaptionBase = (!palletExchangeNumber.isEmpty() ? mContext.getString(R.string.sl_hm_pallet_exchange_number) + " " + palletExchangeNumber + "<br>" : "") +
                (!deliveryNoteNumberList.isEmpty() ? mContext.getString(R.string.sl_hm_delivery_note_number) + " " + deliveryNoteNumberList : "" ) ;
        String infoLink = tourStop.findValueAsString("DocTp/27_55", "");

        int priorityIcon = eu.ralvara.app.R.drawable.ic_priority_time;
        String jobDescription =
                "<big><font color=\"" + mTitleColor + "\">" + mContext.getString(R.string.tourstop_unloading) + "</font></big>" +
                        "<br><br><br>";
        String noteWithTitle = StringUtils.isEmpty(priorityNoteCaptionBase) ? jobDescription :
                jobDescription +
                        "<br><big>" + "<font color=\"" + mTitleColor + "\">" +
                        mContext.getString(R.string.job_description) + "</font>" +
                        "</big> <br> <br>" + priorityNoteCaptionBase;

        // Index 0 is used as latitude and index 1 as longitude.
        Double[] coords = parseLatLonFromTokens(tourStop, "DocTp/185", "DocTp/183");

        // The stop id must be numeric, or Long.parseLong throws NumberFormatException.
        StopContext stopContext = new StopContext(mState, Long.parseLong(stopId), tourID, 31, mCustomStopStatusChangeCallback, stopItemNo, ackHistory);

        ArrayList<ChecklistItem> problemChecklist = createProblemChecklist(tourStop);
        stopContext.setProblemCheckList(problemChecklist);
        // Registering the stop context lets task callbacks look up the tour id for this stop
        // later.
        mState.stopContexts.put(stopId, stopContext);

        TourStop result = new TourStop();
        result.setUniqueId(stopId);
        result.setStopType(mContext.getString(R.string.tourstop_unloading));
        result.setStopSubType(null);
        result.setItemNo(stopItemNo);
        result.setStopLabelName(stopLabel);
        result.setName(title);
        result.setStreet(street);
        result.setPostcode(postcode);
        result.setCity(city);
        result.setCountry(country);
        result.setPhoneNumbers(new ArrayList<String>());
        result.setLat(coords[0]);
        result.setLng(coords[1]);
        result.setArrivalPlanned(null);
        result.setDeparturePlanned(null);
        result.setArrivalEta(null);
        result.setDepartureEta(null);
        result.setNote(priorityNoteCaptionBase);
        result.setNoteHtml(noteWithTitle);
        result.setTasks(tasks);
        result.setSortOrder(sortOrder);
        result.setState(tourStopStateFromString(tpAppState, TourStop.State.OPEN));
        result.setStateText(jobStateToText(tpStateId));
        result.setProblemChecklist(stopContext.getProblemChecklist());
        result.setPausable(true);
        result.setPriorityIconResId(priorityIcon);
        result.setPriorityNote(priorityNote);

        result.setShipments(null);
        stopContext.setStop(result);
        result.setConsignments(consignments);
        result.setNumConsignments2Show(0);

        result.setAreConsignmentsReady(areConsignmentsReady(missingAcks, stopInfoTask.getState()));

        result.setInfoLink(infoLink, mContext.getString(R.string.leclerc_stop_info_link) + " " + mContext.getString(R.string.sl_stopdocs));

        ShipmentStates possibleShipmentStates = new ShipmentStates();
        possibleShipmentStates.addState(new ShipmentState(Shipment.SHIPMENT_TYPE_UNLOADING, maxCompartments, 1, R.string.shipments_lc_state_zugest, 1));
        result.setPossibleShipmentStates(possibleShipmentStates);
        result.setCustomerShipmentType(Shipment.CustomerShipmentType.VIEW_TYPE_HARTMANN);

        // Consignments open only once the start-unloading task is reached.
        result.setOpenConsignmentsAfterTask(startUnloadingTask.getUniqueId());

        return result;
    }

    /**
     * Turns every "12" ack in the history whose DocAck holds item "170" into a completed, optional
     * report task, and returns how many were added. Returns 0 when the history or its SubItems
     * list is null. Despite the parameter name, the caller passes the stop id, and it must parse
     * as a long.
     */
    private int addHistoryTaskGoodsDamage(ArrayList<Task> tasks, FvDataList ackHistory, String tourID) {
        int nAdded = 0;

        if (ackHistory == null) return nAdded;

        FvDataList ackHistoryList = ackHistory.getItem("SubItems", FvDataList.class);
        if (ackHistoryList == null) return nAdded;

        int index = 0;

        for (IFvData item : ackHistoryList) {
            if (item instanceof FvDataList == false) continue;

            FvDataList ackStateInfo = (FvDataList) item;
            String ackStateInfoState = ackStateInfo.getValueAsString("ackState", "n/a");
            if (ackStateInfoState.equals("12") == false) {
                continue;
            }

            FvDataList doc = ackStateInfo.getItem("DocAck", FvDataList.class);
            // Only ack documents containing item "170" become history tasks.
            if (doc.findItem("170") == null) continue;

            // create a new goods damage report
            TaskContext grTaskContext = new TaskContext(mState, "goods_damage_" + index, Long.parseLong(tourID), mTaskStatusChangeCallback, 0, 12, 0, 0, mAckDocumentFormatterGoodsDmgReport);
            ArrayList<ChecklistItem> grCheckList = new ArrayList<>();
            mGoodsDamageReportDocumentParser.parseAckDocument(doc, grCheckList);

            // set goods damage report checklist
            grTaskContext.setCheckList(grCheckList, false);
            Task grTask = grTaskContext.createTask(128,
                    Task.Mode.CONFIRM_COMPLETE,
                    3,
                    mContext.getString(R.string.drvtask_lc_gr_goods_damage_report), "", "");
            grTask.setSuppressProblems(true);
            grTask.setCompulsory(false);
            mState.taskContexts.put(grTaskContext.getTaskId(), grTaskContext);

            tasks.add(grTask);
            index++;
        }
        return index;
    }

    /**
     * Returns the localized text for a known dropdown constant. An unknown constant is returned
     * unchanged.
     */
    private String getStringFromDropdownItemConst(String itemConst) {
        Integer resIdIfPresent = GOODS_DMG_CSV_REASONS_REVERSE.get(itemConst);
        return resIdIfPresent != null ? mContext.getString(resIdIfPresent) : itemConst;
    }

    /**
     * Returns the text after the first ':' of the first ';'-separated item that contains
     * identifierString. Matching uses contains, not equality. With "pos:left;rsn:torn" and "rsn"
     * the result is "torn". With "pos:left" and "rsn" no item matches and the result is "---".
     * With "rsn:" the result is "". Null or empty input also gives "".
     */
    private String splitStrToken172(String dropDownItemIdentifiers, String identifierString) {
        if(dropDownItemIdentifiers == null || dropDownItemIdentifiers.isEmpty()){
            return "";
        }

        String result = "";
        String[] items = dropDownItemIdentifiers.split(";");
        for(String item: items){
            if(item.contains(identifierString)){
                int start = item.indexOf(":");
                if(start!= -1 && (start +1 < item.length())){
                    result = item.substring(start +1);
                }
                return result;
            } else {
                result = "---";
            }
        }

        return result;
    }


    @SuppressWarnings("SameParameterValue")
    private static String cleanAndShortenTitle(String title) {
        // Strips HTML, drops colons and turns newlines into spaces. Results over 30 characters are
        // cut to 27 and given "...", so a 40-character title becomes exactly 30 characters.
        String clean = Html.fromHtml(title).toString().replace(":", "").replace("\n", " ");
        if (clean.length() > 30)
            return clean.substring(0, 27) + "...";
        else
            return clean;
    }

    /**
     * Counts shipments with status 0. A null consignment list or shipment list counts as zero.
     */
    private int countOpenShipmentsForScan(List<Consignment> consignments) {

        int openShipments = 0;
        if (consignments != null)
            for (Consignment c : consignments)
                if (c.getShipments() != null)
                    for (Shipment s : c.getShipments()) {
                        if (s.getStatus() == 0)
                            openShipments++;
                    }
        return openShipments;
    }

    Task createTaskStartLoading(String stopId, Set<Integer> missingAcks, String taskPredecessor) {
        TaskContext ctxt = new TaskContext(mState, "start_loading", Long.parseLong(stopId), mTaskStatusChangeCallback, 10, 10, 0, 10, mAckDocumentFormatter);
        int state = ctxt.getTaskState(missingAcks);
        Task task = ctxt.createTask(128, Task.Mode.CONFIRM_COMPLETE, state, mContext.getString(R.string.loading_start), "", "");
        task.setSuppressProblems(true);
        task.setCompulsory(true);
        {
            if (taskPredecessor != null) {
                ArrayList<String> predecessors = new ArrayList<>();
                predecessors.add(taskPredecessor);
                task.setPredecessors(predecessors);
            }
        }
        mState.taskContexts.put(ctxt.getTaskId(), ctxt);
        return task;
    }

    /**
     * A compulsory task; it is linked to the predecessor only when one is given.
     */
    Task createTaskStartUnloading(String stopId, Set<Integer> missingAcks, String taskPredecessor) {
        TaskContext ctxt = new TaskContext(mState, "start_unloading", Long.parseLong(stopId), mTaskStatusChangeCallback, 10, 10, 0, 10, mAckDocumentFormatter);
        int state = ctxt.getTaskState(missingAcks);
        Task task = ctxt.createTask(128, Task.Mode.CONFIRM_COMPLETE, state, mContext.getString(R.string.unloading_start), "", "");
        task.setSuppressProblems(true);
        task.setCompulsory(true);
        {
            if (taskPredecessor != null) {
                ArrayList<String> predecessors = new ArrayList<>();
                predecessors.add(taskPredecessor);
                task.setPredecessors(predecessors);
            }
        }
        mState.taskContexts.put(ctxt.getTaskId(), ctxt);
        return task;
    }

    /**
     * Consignments count as ready only when ack 10 is in the set and the stop task is not in state
     * 3. A null set gives false.
     */
    protected boolean areConsignmentsReady(Set<Integer> missingAcks, int stopTaskState) {
        return stopTaskState != 3 && missingAcks != null && missingAcks.contains(10);
    }

    private Task createTaskGoodsDamageReport(String stopId, FvDataList tourStop, Set<Integer> missingAcks, FvDataList ackHistory,
            final String stopItemNo, final String tourItemNo, int index) {
        // The new report gets its own callback. Status 2 sends the started ack, 4 the suspended
        // ack and 99 the error ack. Status 3 sends the filled checklist as an ack document with
        // state "12", using that document's extEventTime when present. If the formatter or the
        // document is null, nothing is sent on completion.
        TaskContext grTaskContext = new TaskContext(mState, "goods_damage_" + index, Long.parseLong(stopId), new TaskStatusChangeCallback() {
            @Override
            public int onStatusChange(TaskContext ctxt, int status) {
                switch (status) {
                    case 2:
                        sendAllMissingAcks(String.valueOf(ctxt.jobID), String.valueOf(ctxt.ackStarted), ctxt.createAckDocument(status), null);
                        break;
                    case 3:
                        // completed: send the filled in report as ack document
                        if (mAckDocumentFormatterGoodsDmgReport != null) {
                            FvDataList ackDoc = mAckDocumentFormatterGoodsDmgReport.createAckDocument(0, ctxt.getChecklist(), null, null, tourItemNo, stopItemNo, null, "12");
                            if (ackDoc != null) {
                                FvDataString eventTime = ackDoc.findItem("extEventTime", FvDataString.class);
                                FvDataList doc = ackDoc.findItem("Doc", FvDataList.class);
                                if (doc != null) {
                                    sendAllMissingAcks(String.valueOf(ctxt.jobID), String.valueOf(ctxt.ackCompleted), doc,
                                            TourRenderer.TourAppState.STARTED.name(),
                                            eventTime != null ? eventTime.getValue() : null);
                                }
                            }
                        }
                        break;
                    case 4:
                        sendAllMissingAcks(String.valueOf(ctxt.jobID), String.valueOf(ctxt.ackSuspended), ctxt.createAckDocument(status), null);
                        break;
                    case 99:
                        sendAllMissingAcks(String.valueOf(ctxt.jobID), String.valueOf(ctxt.ackErrors), ctxt.createAckDocument(status), null);
                        break;
                }

                // The return value is the tour id. For a stop task it is read from
                // mState.stopContexts under the stop id, which is filled near the end of
                // createTourStopForJobtyp31. When no stop context exists the callback returns -1.
                if (ctxt.isTourTask) {
                    return (int) ctxt.jobID;
                }
                StopContext stopContext = mState.stopContexts.get(String.valueOf(ctxt.jobID));
                if (stopContext != null) {
                    return Integer.parseInt(stopContext.tourID);
                }
                return -1;
            }
        }, 0, 12, 0, 0, mAckDocumentFormatterGoodsDmgReport);

        grTaskContext.setCheckList(createGoodsDamageReportChecklist(stopItemNo), true);
        Task grTask = grTaskContext.createTask(128, Task.Mode.CONFIRM_COMPLETE, 1,
                mContext.getString(R.string.drvtask_lc_gr_goods_damage_report), "", "");
        grTask.setSuppressProblems(true);
        grTask.setCompulsory(false);
        mState.taskContexts.put(grTaskContext.getTaskId(), grTaskContext);
        return grTask;
    }

    private ArrayList<ChecklistItem> createGoodsDamageReportChecklist(String stopItemNo) {
        // The picture and signature items share one reference id, and each gets its own suffix.
        // For stop item "7" both start with "7_", followed by the generated id and then "_pho" or
        // "_sig".
        String refId = stopItemNo + "_" + StringUtils.createReferenceId();
        ArrayList<ChecklistItem> checklist = new ArrayList<>();

        checklist.add(ChecklistItem.createDummy("gr_dateTime", 0,
                mContext.getString(R.string.date) + " " + mContext.getString(R.string.cfc_templog_time),
                ChecklistItem.ValueType.DATE_TIME_PICKER, null, true));

        String[] positions = {mContext.getString(R.string.drvtask_lc_dropdwn_0),
                mContext.getString(R.string.tourstop_damaged_good_left_customer),
                mContext.getString(R.string.tourstop_damaged_good_left_on_loading_area)};
        String[] reasons = {mContext.getString(R.string.drvtask_lc_dropdwn_0),
                mContext.getString(R.string.tourstop_damaged_good_packaging_damaged),
                mContext.getString(R.string.problem_product_goods_damaged),
                mContext.getString(R.string.drvtask_lc_dr_cause_of_loss_11),
                mContext.getString(R.string.drvtask_lc_dr_cause_of_loss_12),
                mContext.getString(R.string.drvtask_lc_dr_cause_of_loss_9)};
        String[] times = {mContext.getString(R.string.drvtask_lc_dropdwn_0),
                mContext.getString(R.string.drvtask_lc_dr_cause_of_loss_4),
                mContext.getString(R.string.drvtask_lc_dr_cause_of_loss_6),
                mContext.getString(R.string.drvtask_lc_dr_cause_of_loss_10_short_version),
                mContext.getString(R.string.drvtask_lc_dr_cause_of_loss_9)};

        checklist.add(ChecklistItem.createDummy("amount_and_content", 1,
                mContext.getString(R.string.drvtask_lc_dr_amound_content), ChecklistItem.ValueType.STRING, null, false));
        checklist.add(ChecklistItem.createDummy("goods_damage_position", 2,
                mContext.getString(R.string.tourstop_whereabouts_damaged_good),
                ChecklistItem.ValueType.DROPDOWN_ADVANCED, TextUtils.join(",", positions), true));
        checklist.add(ChecklistItem.createDummy("goods_damage_reason", 3,
                mContext.getString(R.string.tourstop_damaged_good_cause_of_damage),
                ChecklistItem.ValueType.DROPDOWN_ADVANCED, TextUtils.join(",", reasons), true));
        checklist.add(ChecklistItem.createDummy("goods_damage_time", 4,
                mContext.getString(R.string.tourstop_damaged_good_time), ChecklistItem.ValueType.DROPDOWN_ADVANCED,
                TextUtils.join(",", times), true));
        checklist.add(ChecklistItem.createDummy("further_additions", 5,
                mContext.getString(R.string.drvtask_lc_dr_cause_of_loss_remarks), ChecklistItem.ValueType.STRING, null,
                false));
        checklist.add(ChecklistItem.createDummy("damage_reported_on_delivery_note", 6,
                mContext.getString(R.string.tourstop_damage_noted), ChecklistItem.ValueType.BOOLEAN, null, false));

        ChecklistItem pictureItem = ChecklistItem.createDummy("gr_picture", 7,
                mContext.getString(R.string.depcheck_damage_pic), ChecklistItem.ValueType.PICTURE, null, true);
        pictureItem.setRefId(refId + "_pho");
        checklist.add(pictureItem);

        ChecklistItem signatureItem = ChecklistItem.createDummy("gr_signature", 8, mContext.getString(R.string.signature),
                ChecklistItem.ValueType.SIGNATURE, null, true);
        signatureItem.setRefId(refId + "_sig");
        checklist.add(signatureItem);

        return checklist;
    }

    @Override
    protected String jobStateToText(String jobState) {
        // Maps tpStateID to a label. Any value not listed shows as the "new" label.
        switch (jobState) {
            case "1":
                return mContext.getString(R.string.arrived);
            case "5":
                return mContext.getString(R.string.loading_end);
            case "6":
                return mContext.getString(R.string.job_arrived);
            case "7":
                return mContext.getString(R.string.loading_equipment);
            case "9":
                return mContext.getString(R.string.waiting_start);
            case "10":
                return mContext.getString(R.string.loading_start);
            case "11":
                return mContext.getString(R.string.waiting_end);
            case "12":
                return mContext.getString(R.string.lc_label_goods_damage_report);
            case "13":
                return mContext.getString(R.string.unloading_end);
            case "14":
                return mContext.getString(R.string.departure);
            case "15":
                return mContext.getString(R.string.done);
            case "16":
                return mContext.getString(R.string.tourstops_label_state_aborted);

            default:
                return mContext.getString(R.string.tourstops_label_state_new);
        }
    }

    /**
     * The only ack added here is 6, sent when job type 30–33 reaches state 15 and ack 6 is not yet
     * sent. Every other case returns an empty list.
     */
    @Override
    protected List<Integer> getMissingAcksToSend(int jobTyp, Integer state, Set<Integer> missingAcks) {
        ArrayList<Integer> toSend = new ArrayList<>();

        if ((jobTyp == 30 || jobTyp == 31 || jobTyp == 32 || jobTyp == 33) && state == 15)
            addIfNotAlreadySent(toSend, 6, missingAcks);

        return toSend;
    }

    /**
     * needAllPhotos receives linkWithPredecessor, but the Task returned here comes from its own
     * createTask call and is always compulsory.
     */
    private Task createTaskTransport(FvDataList tourStop, String stopId, Set<Integer> missingAcks, FvDataList ackHistory, boolean linkWithPredecessor, int predecessorIndex, String uniqueID, String stopItemNo, String tourItemNo) {
        TaskContext ctxt = createTaskContextTransport(stopId, tourStop, stopItemNo, tourItemNo, missingAcks, uniqueID, linkWithPredecessor);
        int state = ctxt.getTaskState(missingAcks);
        Task task = ctxt.createTask(128, Task.Mode.CONFIRM_COMPLETE, state,
                mContext.getResources().getString(R.string.loading_equipment), "", "");
        task.setSuppressProblems(true);
        task.setCompulsory(true);
        mState.taskContexts.put(ctxt.getTaskId(), ctxt);
        return task;
    }

    private TaskContext createTaskContextTransport(String stopId, FvDataList tour, String stopItemNo, String tourItemNo, Set<Integer> missingAcks, String shipmentTaskPredecessor, boolean needAllPhotos) {
        TaskContext ctxt = createTaskContextWithPicturesForStops(stopId, "transport", stopItemNo, tourItemNo, null, 0, 7, 0, 0, mAckDocumentFormatterLHM, false, true);

        int state = ctxt.getTaskState(missingAcks);
        // When ack 7 is in the set, the transport checklist is left empty. Otherwise the LHM
        // checklist is rebuilt.
        if (missingAcks.contains(7)) {
            ctxt.setCheckList(new ArrayList<ChecklistItem>(), false);
            return ctxt;
        } else {
            String refId = null;
            try {
                // A missing DocTp, a missing item 164, or a DocTp that is not a list is only
                // logged here. The checklist is then built with a null refId.
                refId = ((FvDataList) tour.getItemOrThrow("DocTp")).getItemOrThrow("164").getValue();
            } catch (Exception e) {
                Trace.e("HartmannTourRenderer", "Problem reading RefId for photo/signature checklistitems ", e);
            }
            TaskContext transportCtx = mState.taskContexts.get(stopId + "/transport");
            ArrayList<ChecklistItem> checklistWithPhotos = createLHMCheckList(tour, transportCtx != null ? transportCtx.getChecklist() : null, refId);
            ctxt.setCheckList(checklistWithPhotos, false);
        }

        Task task = ctxt.createTask(128,
                Task.Mode.CONFIRM_COMPLETE, state,
                mContext.getString(R.string.loading_equipment), "", "");
        task.setSuppressProblems(true);
        task.setCompulsory(needAllPhotos);

        if (shipmentTaskPredecessor != null) {
            ArrayList<String> predecessors = new ArrayList<>();
            predecessors.add(shipmentTaskPredecessor);
            task.setPredecessors(predecessors);
        }

        mState.taskContexts.put(ctxt.getTaskId(), ctxt);
        return ctxt;
    }
}
