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
import eu.ralvara.common.model.DriverAction;
import eu.ralvara.common.model.Shipment;
import eu.ralvara.common.model.Task;
import eu.ralvara.common.model.TaskResult;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

class BodeTourRenderer extends CargoFleetTourRenderer {


    // Returns the text after ':' of the first ';'-separated token containing the key.
    private String splitStrToken172(String input, String delimeter){
        String framedDoorNum = "";
        String[] tokens;
        if((input != null)&&(!input.isEmpty())) {
            tokens = input.split(";");
            for (String token : tokens) {
                if (token.contains(delimeter)) {
                    final String pattern = ":";
                    int indexOfLable = token.indexOf(pattern);
                    // Needs a ':' with at least one character after it: "k:12" gives "12", while
                    // "k:" leaves the result unchanged.
                    if ((indexOfLable != -1)&&(indexOfLable + 1 < token.length())) {
                        framedDoorNum = token.substring(indexOfLable+1);
                    }
                    break;
                }
                // Reached only for tokens without the key, so "---" means no token matched. A
                // matching token with nothing after ':' keeps the earlier value: "" if it is the
                // first token, otherwise "---". Null or empty input returns "".
                framedDoorNum = "---";
            }
        }
        return framedDoorNum;
    }

    // Counts the shipments that still have status 0.
    private int countOpenShipmentsForScan(List<Consignment> consignments) {
        int openShipments = 0;
        if (consignments != null) {
            for (Consignment c : consignments) {
                if (c.getShipments() != null) {
                    for (Shipment s : c.getShipments()) {
                        if (s.getStatus() == 0) {
                            openShipments++;
                        }
                    }
                }
            }
        }
        return openShipments;
    }

    /**
     * Builds an HTML note with one "<count> <type>" line per shipment that has a pallet count,
     * with "-" for a missing type. Two shipments ("3", "EUR") and ("2", empty) give "<label>:<br>3
     * EUR<br>2 -".
     */
    private String getLoadingDescriptionFromShipments(List<Consignment> shipments) {
        String loadingDescription = null;
        if(shipments != null){
            for(Consignment c : shipments) {
                if (c.getShipments() != null) {
                    for (Shipment s : c.getShipments()) {
                        String shipmentTxt = null;
                        String nr = s.getNumberPallets();
                        String pt = s.getPalletType();
                        if (StringUtils.isEmpty(nr) == false) {
                            if (StringUtils.isEmpty(pt)) {
                                pt = "-";
                            }
                            shipmentTxt = nr + " " + pt;
                        }
                        if (shipmentTxt != null) {
                            if (loadingDescription == null) {
                                loadingDescription = shipmentTxt;
                            } else {
                                loadingDescription += "<br>" + shipmentTxt;
                            }
                        }
                    }
                }
            }
        }
        // Null when no shipment has a pallet count, so the task note stays null rather than
        // showing only the label.
        if(loadingDescription != null){
            loadingDescription =  mContext.getString(R.string.lhm_planned) + ":<br>" + loadingDescription;
        }
        return loadingDescription;
    }

    /**
     * jobID must parse as a long, or NumberFormatException is thrown before any task is built.
     */
    Task createTaskStartLoading(String jobID, Set<Integer> taskScope, String predecessorTaskID, List<Consignment> shipments) {
        TaskContext ctx = new TaskContext(mState, "start_loading", Long.parseLong(jobID), mTaskStatusChangeCallback, 10, 10, 0, 10, mAckDocumentFormatter);
        int state = ctx.getTaskState(taskScope);
        Task task = ctx.createTask(128, Task.Mode.CONFIRM_COMPLETE, state,
                            mContext.getString(R.string.loading_start), "", "");
        task.setSuppressProblems(true);
        task.setCompulsory(true);
        String shpToName = getLoadingDescriptionFromShipments(shipments);
        task.setNoteHTML(shpToName);

        if (predecessorTaskID != null) {
            ArrayList<String> pred = new ArrayList<>();
            pred.add(predecessorTaskID);
            task.setPredecessors(pred);
        }

        // Stored under its task id in mState.taskContexts, the map this class reads contexts back
        // from by id.
        mState.taskContexts.put(ctx.getTaskId(), ctx);
        return task;
    }



    Task createTaskStartUnloading(String jobID, Set<Integer> taskScope, String predecessorTaskID, List<Consignment> shipments) {
        TaskContext ctx = new TaskContext(mState, "start_unloading", Long.parseLong(jobID), mTaskStatusChangeCallback, 10, 10, 0, 10, mAckDocumentFormatter);
        int state = ctx.getTaskState(taskScope);
        Task task = ctx.createTask(128, Task.Mode.CONFIRM_COMPLETE, state,
                mContext.getString(R.string.unloading_start), "", "");
        task.setSuppressProblems(true);
        task.setCompulsory(true);

        String shpFromName = getLoadingDescriptionFromShipments(shipments);
        task.setNoteHTML(shpFromName);

        if (predecessorTaskID != null) {
            ArrayList<String> pred = new ArrayList<>();
            pred.add(predecessorTaskID);
            task.setPredecessors(pred);
        }

        mState.taskContexts.put(ctx.getTaskId(), ctx);
        return task;
    }

    /**
     * Consignments count as ready only when the tour scope contains 10 and the sort id is not 3. A
     * null scope means not ready.
     */
    protected boolean areConsignmentsReady(Set<Integer> tourTaskScope, int tourSortID) {
        return tourSortID != 3 && tourTaskScope != null && tourTaskScope.contains(10);
    }

    /**
     * The context id carries the LHM instance number, so each instance gets its own goods-damage
     * context and its own entry in taskContexts.
     */
    private Task createTaskGoodsDamageReport(String jobID, final FvDataList tourDoc, Set<Integer> tourTaskScope, FvDataList stopDoc, String stopSequenceNum, String tourIdText, int stopLHMInstanceInt) {


        // does not use status changes of others, does not send other documents or statuses, so use simple option to only send changes to server for this taskcontext

        TaskContext ctx = new TaskContext(mState, "goods_damage_" + stopLHMInstanceInt, Long.parseLong(jobID), new TaskStatusChangeCallback() {
            @Override public int onStatusChange(TaskContext taskContext, int taskState) {
                // Each listed state sends the ack id the context holds for it. Other states send
                // nothing but still return the tour id.
                switch (taskState) {
                    case 4:
                        FvDataList ackDocSuspended = taskContext.createAckDocument(taskState);
                        sendAllMissingAcks(String.valueOf(taskContext.jobID), String.valueOf(taskContext.ackSuspended),  ackDocSuspended, null);
                        break;
                    case 99:
                        FvDataList ackDocData = taskContext.createAckDocument(taskState);
                        sendAllMissingAcks(String.valueOf(taskContext.jobID), String.valueOf(taskContext.ackErrors), ackDocData, null);
                        break;
                    case 2:
                        FvDataList ackDocSelected = taskContext.createAckDocument(taskState);
                        sendAllMissingAcks(String.valueOf(taskContext.jobID), String.valueOf(taskContext.ackStarted), ackDocSelected, null);
                        break;
                    // Completion goes out only as the "Doc" part of the goods-damage document,
                    // with its extEventTime when present. Without the formatter or a "Doc" part,
                    // nothing is sent.
                    case 3:
                        // completion is sent with the goods damage report document
                        if ( null != mAckDocumentFormatterGoodsDmgReport )
                        {
                            FvDataList catchAck = mAckDocumentFormatterGoodsDmgReport.createAckDocument(0, taskContext.getChecklist(),null,null,tourIdText,stopSequenceNum,null,"12");
                            if ( null != catchAck )
                            {
                                FvDataString eventTime = catchAck.findItem("extEventTime", FvDataString.class);
                                FvDataList docList = catchAck.findItem("Doc", FvDataList.class);
                                if ( null != docList )
                                {
                                    sendAllMissingAcks(String.valueOf(taskContext.jobID), String.valueOf(taskContext.ackCompleted),  docList, TourRenderer.TourAppState.STARTED.name(), eventTime != null ? eventTime.getValue() : null );
                                }
                            }
                        }
                        break;
                }
                // The return value is the tour id. For tour tasks it is the job id itself;
                // otherwise it is the tour of the stop found under the job id, or -1 when that
                // stop is unknown. A non-numeric tourID throws NumberFormatException.
                if (taskContext.isTourTask == true) {
                    return (int) taskContext.jobID;
                }else{
                    StopContext stopctx = mState.stopContexts.get(String.valueOf(taskContext.jobID));
                    if (stopctx != null) {
                        return Integer.parseInt(stopctx.tourID);
                    }
                }
                return -1;
            }

        }, 0, 12, 0, 0, mAckDocumentFormatterGoodsDmgReport);

        ArrayList<ChecklistItem> checklist = createGoodsDamageReportChecklist(stopSequenceNum);
        ctx.setCheckList(checklist, true);
        // Starts in state 1 whatever the tour scope, unlike the start tasks, and is optional.
        Task task = ctx.createTask(128, Task.Mode.CONFIRM_COMPLETE, 1, mContext.getString(R.string.drvtask_lc_gr_goods_damage_report), "", "");
        task.setSuppressProblems(true);
        task.setCompulsory(false);
        mState.taskContexts.put(ctx.getTaskId(), ctx);
        return task;
    }

    private ArrayList<ChecklistItem> createGoodsDamageReportChecklist(String stopSequenceNum) {

        // The random reference id makes the photo and signature ref ids differ each time the
        // checklist is built, even for the same stop.
        String idPrefix = stopSequenceNum + "_" + StringUtils.createReferenceId();

        ArrayList<ChecklistItem> cl = new ArrayList<>();

        int index = 0;
        cl.add( ChecklistItem.createDummy("gr_dateTime", index++, mContext.getString(R.string.date) + " " + mContext.getString(R.string.cfc_templog_time), ChecklistItem.ValueType.DATE_TIME_PICKER, null, true));

        String[] goods_position_items = new String[]{
                mContext.getString(R.string.drvtask_lc_dropdwn_0),
                mContext.getString(R.string.tourstop_damaged_good_left_customer),
                mContext.getString(R.string.tourstop_damaged_good_left_on_loading_area)
        };

        String[] goods_reason_items = new String[]{
                mContext.getString(R.string.drvtask_lc_dropdwn_0),
                mContext.getString(R.string.tourstop_damaged_good_packaging_damaged),
                mContext.getString(R.string.problem_product_goods_damaged),
                mContext.getString(R.string.drvtask_lc_dr_cause_of_loss_11),
                mContext.getString(R.string.drvtask_lc_dr_cause_of_loss_12),
                mContext.getString(R.string.drvtask_lc_dr_cause_of_loss_9)
        };


        String[] goods_time_items = new String[]{
                mContext.getString(R.string.drvtask_lc_dropdwn_0),
                mContext.getString(R.string.drvtask_lc_dr_cause_of_loss_4),
                mContext.getString(R.string.drvtask_lc_dr_cause_of_loss_6),
                mContext.getString(R.string.drvtask_lc_dr_cause_of_loss_10),
                mContext.getString(R.string.drvtask_lc_dr_cause_of_loss_9)
        };

        cl.add( ChecklistItem.createDummy("amount_and_content", index++, mContext.getString(R.string.drvtask_lc_dr_amound_content), ChecklistItem.ValueType.STRING, null, false));
        // TextUtils.join uses ",", so a translated option containing a comma would show as two
        // entries.
        cl.add( ChecklistItem.createDummy("goods_damage_position", index++, mContext.getString(R.string.tourstop_whereabouts_damaged_good), ChecklistItem.ValueType.DROPDOWN_ADVANCED, TextUtils.join(",", goods_position_items), true));
        cl.add( ChecklistItem.createDummy("goods_damage_reason", index++, mContext.getString(R.string.tourstop_damaged_good_cause_of_damage), ChecklistItem.ValueType.DROPDOWN_ADVANCED, TextUtils.join(",", goods_reason_items), true));
        cl.add( ChecklistItem.createDummy("goods_damage_time", index++, mContext.getString(R.string.tourstop_damaged_good_time), ChecklistItem.ValueType.DROPDOWN_ADVANCED, TextUtils.join(",", goods_time_items), true));

        cl.add( ChecklistItem.createDummy("further_additions", index++, mContext.getString(R.string.drvtask_lc_dr_cause_of_loss_remarks), ChecklistItem.ValueType.STRING, null, false));
        cl.add( ChecklistItem.createDummy("damage_reported_on_delivery_note", index++, mContext.getString(R.string.tourstop_damage_noted), ChecklistItem.ValueType.BOOLEAN, null, false));

        ChecklistItem itemPho = ChecklistItem.createDummy("gr_picture", index++, mContext.getString(R.string.depcheck_damage_pic), ChecklistItem.ValueType.PICTURE, null, true);
        itemPho.setRefId(idPrefix + "_pho");
        cl.add(itemPho);

        ChecklistItem itemSig = ChecklistItem.createDummy( "gr_signature", index++, mContext.getString(R.string.signature), ChecklistItem.ValueType.SIGNATURE, null, true);
        itemSig.setRefId(idPrefix + "_sig");
        cl.add(itemSig);

        return cl;
    }

    /**
     * Remove non visible characters from text. (e.g. typical html format chars etc.)
     * and shorten it to at most 30 characters.
     * @param text the text to clear
     * @return the cleared text.
     */
    private static String cleanAndShortenTitle(String text){

        // Colons are dropped and newlines become spaces. A 40-character result is cut to 27
        // characters plus "...", giving 30.
        String ret = Html.fromHtml(text).toString().replace(":","").replace("\n"," ");
        final int maxSize = 30;
        if( ret.length() > maxSize){
            ret = ret.substring(0, maxSize-3) + "...";
        }

        return ret;
    }

    @Override
    protected String jobStateToText(String jobState) {
        String ret;
        // A null jobState throws NullPointerException in the switch. Any unlisted state shows the
        // "new" label.
        switch (jobState) {
            case "9":
                ret = mContext.getString(R.string.waiting_start);
                break;
            case "10":
                ret = mContext.getString(R.string.loading_start);
                break;
            case "11":
                ret = mContext.getString(R.string.waiting_end);
                break;
            case "5":
                ret = mContext.getString(R.string.loading_end);
                break;
            case "13":
                ret = mContext.getString(R.string.unloading_end);
                break;
            case "6":
                ret = mContext.getString(R.string.job_arrived);
                break;
            case "1":
                ret = mContext.getString(R.string.arrived);
                break;
            case "7":
                ret = mContext.getString(R.string.loading_equipment);
                break;
            case "12":
                ret = mContext.getString(R.string.lc_label_goods_damage_report);
                break;
            case "16":
                ret = mContext.getString(R.string.tourstops_label_state_aborted);
                break;
            case "15":
                ret = mContext.getString(R.string.done);
                break;
            case "14":
                ret = mContext.getString(R.string.departure);
                break;
            default:
                ret = mContext.getString(R.string.tourstops_label_state_new);
                break;
        }
        return ret;
    }

    @Override
    protected List<Integer> getMissingAcksToSend(int eventId, Integer newState, Set<Integer> presentAcks) {
        ArrayList<Integer> missingAllAcks = new ArrayList<>();

        switch (eventId) {
            case 30:
            case 31:
            case 32:
            case 33:
            case 36:
                // newState is unboxed here, so a null state throws NullPointerException for these
                // events. For events 30-33 and 36 reaching state 15, ack 6 is added unless
                // presentAcks already holds it.
                if (newState == 15) {
                    addIfNotAlreadySent(missingAllAcks, 6, presentAcks);
                }
                break;
        }

        return missingAllAcks;
    }

    private Task createTaskTransport(final FvDataList tourDoc, final String tourIdText, Set<Integer> tourTaskScope, final FvDataList stopDoc, boolean nextRDSDownloaded, int i, String predecessorTaskID, String refId, String sortId) {
        TaskContext ctx = createTaskContextTransport(tourIdText, tourDoc, refId, sortId, tourTaskScope, predecessorTaskID, nextRDSDownloaded);
        Task task;
        int state = ctx.getTaskState(tourTaskScope);
        task = ctx.createTask(128, Task.Mode.CONFIRM_COMPLETE, state, mContext.getResources().getString(R.string.loading_equipment),"", "");
        task.setSuppressProblems(true);
        task.setCompulsory(true);
        // createTaskContextTransport has already stored ctx under this id, except in the scope-7
        // case, which this put also covers.
        mState.taskContexts.put(ctx.getTaskId(), ctx);
        return task;
    }


    private TaskContext createTaskContextTransport(String tourId, final FvDataList tourDoc, String ebelnNumber, String mblnrNum, final Set<Integer> tourTaskScope, String predecessorTaskID, boolean nextRDSDownloaded){
        TaskContext ctx = createTaskContextWithPicturesForStops(tourId,
                "transport",
                ebelnNumber,
                mblnrNum,
                null,
                0,
                7,
                0,
                0,
                mAckDocumentFormatterLHM,
                false,
                true);
        final int state = ctx.getTaskState(tourTaskScope);
        // Scope 7 returns at once with an empty checklist. No task is built here and the context
        // is not put in taskContexts.
        if(tourTaskScope.contains(7)) { //task transport
            ctx.setCheckList(new ArrayList<ChecklistItem>(), false);
            return ctx;
        }else{
            String stopSeqNum = null;
            try {
                FvDataList stopDocTP = (FvDataList)tourDoc.getItemOrThrow("DocTp");
                stopSeqNum = stopDocTP.getItemOrThrow("164").getValue();
            } catch (Exception e) {
                Trace.e("BodeTourRenderer", "Problem reading RefId for photo/signature checklistitems ", e);
            }
            TaskContext lhmTaskContext = mState.taskContexts.get(tourId + "/" + "transport");
            ArrayList<ChecklistItem> lhmChecklist = null;
            if(lhmTaskContext != null){
                lhmChecklist = lhmTaskContext.getChecklist();
            }
            ArrayList<ChecklistItem> checklist = createLHMCheckList(tourDoc, lhmChecklist, stopSeqNum);
            ctx.setCheckList(checklist, false);
        }

        Task task = ctx.createTask(128, Task.Mode.CONFIRM_COMPLETE, state, mContext.getString(R.string.loading_equipment), "", "");
        task.setSuppressProblems(true);
        // Compulsory only when the next RDS is already downloaded.
        task.setCompulsory(nextRDSDownloaded);
        if (predecessorTaskID != null) {
            ArrayList<String> pred = new ArrayList<>();
            pred.add(predecessorTaskID);
            task.setPredecessors(pred);
        }
        mState.taskContexts.put(ctx.getTaskId(), ctx);
        return ctx;
    }


    @Override
    public synchronized TaskResult handleChecklistItemWithResult(DriverAction drvAction) {
        Task updateTask = null;
        Task parentTask = super.handleChecklistItem(drvAction);
        if(parentTask != null){
            ArrayList<ChecklistItem> existingChecklist = parentTask.getChecklist();
            ArrayList<ChecklistItem> updatedChecklist = null;
            if (parentTask.getUniqueId().endsWith("/transport")) {
                if(requiresLHMUpdate(parentTask, drvAction.getId()) == true) {
                    // endsWith("/transport") guarantees a '/', so the prefix before the first '/'
                    // is the stop id used to look up the stop context.
                    String drvIdTxt = parentTask.getUniqueId().substring(0,parentTask.getUniqueId().indexOf("/"));
                    StopContext stopContext = mState.stopContexts.get(drvIdTxt);
                    Trace.d("BodeTourRenderer", "StInfo:: handleChecklistItemWithResult drAction:" + drvAction.getId() + " stopId:" + drvIdTxt + " checklist:" + existingChecklist.hashCode());
                    // With a null tour document, the LHM list is rebuilt from the checklist
                    // already on the task.
                    updatedChecklist = createLHMCheckList(null, existingChecklist, (stopContext != null) ? stopContext.stopIdText : null);
                }
            }else if(parentTask.getUniqueId().endsWith("/TourStart")){
                if(requiresDepCheckUpdate(parentTask, drvAction.getId()) == true){
                    updatedChecklist = createTourStartChecklist(null, existingChecklist, true, null, null);
                }
            }
            if(updatedChecklist != null){
                updateChecklistItems4Task(updatedChecklist, parentTask);
                updateTask = parentTask;
            }
        }
        // UPDATE_UI_REQUIRED is returned only when a checklist was rebuilt. Otherwise the result
        // is NONE, with parentTask null when the base handler returned no task.
        if(updateTask != null){
            return new TaskResult(updateTask, TaskResult.ResultState.UPDATE_UI_REQUIRED);
        }else{
            return new TaskResult(parentTask, TaskResult.ResultState.NONE);
        }

    }

    /**
     * Returns the text after the last '_': "x_3" gives "3", an id without '_' comes back whole,
     * and null gives "ERROR".
     */
    private static String getBodeLhmAckIdFromUniqueId(String lhmTaskUniqueId){
        String lhmAckID = "ERROR";
        try{
            if(lhmTaskUniqueId != null) {
                lhmAckID = lhmTaskUniqueId.substring(lhmTaskUniqueId.lastIndexOf("_") + 1);
            }
        }catch(Exception ex){
        }
        return lhmAckID;
    }

    private Task createTaskStopInfo(Integer stopCount, FvDataList tourDoc, String jobID, Set<Integer> tourTaskScope, String predecessorTaskID, String ekrfInstanceStr, FvDataList stopDocAckList, String stopSeqNum, String taskType) {
        return createTaskStopInfo(stopCount, tourDoc, jobID, tourTaskScope, predecessorTaskID, ekrfInstanceStr, null, 0, 0, stopDocAckList, stopSeqNum, taskType);
    }

    private Task createTaskStopInfo(Integer stopCount, FvDataList tourDoc, String jobID, Set<Integer> tourTaskScope, String predecessorTaskID, String ekrfInstanceStr, List<Consignment> consignments, int i, int j, FvDataList stopDocAckList, String stopSeqNum, String taskType) {
        TaskContext ctx = new TaskContext(mState, taskType, Long.parseLong(jobID), mDepInfoStatusChangeCallback, 0, 15, 0, 0, mAckDocumentFormatter);
        String taskId = ctx.getTaskId();

        // Any taskType other than "loading_end" gets the unloading-end caption, including
        // "trailer_transport_end".
        String caption = taskType.equals("loading_end") ? mContext.getString(R.string.loading_end) : mContext.getString(R.string.unloading_end);
        // already confirmed: task without checklist
        if(tourTaskScope.contains(15) == true){
            ctx.setCheckList(new ArrayList<ChecklistItem>());
            return ctx.createTask(128, Task.Mode.CONFIRM_COMPLETE, 3, caption, "", "");
        }

        ArrayList<ArrayList<String>> itemDataList = new ArrayList<>();
        ArrayList<String> tmpellenCfg = new ArrayList<>();
        tmpellenCfg.add(mContext.getString(R.string.pistor_pfandgebinde_typ));
        tmpellenCfg.add(mContext.getString(R.string.PISTOR_LST_UNLOAD));
        tmpellenCfg.add(mContext.getString(R.string.PISTOR_LST_LOAD));
        itemDataList.add(tmpellenCfg);

        FvDataList SubListraw = null;
        if (stopDocAckList != null) {
            SubListraw = stopDocAckList.getItem("SubItems", FvDataList.class);
        }
        if(SubListraw != null){

            for (IFvData data : SubListraw) {
                if(data instanceof FvDataList){
                    FvDataList listItem = (FvDataList) data;
                    String ackState = listItem.getValueAsString("ackState", "n/a");
                    // Only sub-items in ack state "7" add pallet rows, read from their item "170".
                    // A read failure drops that item silently.
                    if (ackState.equals("7")) {
                        FvDataList DocAck = listItem.getItem("DocAck", FvDataList.class);
                        if (null != DocAck.findItem("170")) {
                            try {
                                String palette = DocAck.getItemOrThrow("170").getValue();
                                itemDataList = createItemsForPfandDataList(palette,itemDataList);
                            } catch (FvDataException e) {
                            }
                        }
                    }
                }
            }
        }

        String orderNumber = null;

        try {
            // The order number comes from DocTp item "164". On failure it stays null and the error
            // is logged.
            FvDataList stopDocTP = (FvDataList)tourDoc.getItemOrThrow("DocTp");
            orderNumber = stopDocTP.getItemOrThrow("164").getValue();

        } catch (Exception e) {
            Trace.e("BodeTourRenderer", "Problem reading auftrnr", e);
        }

        // The checklist of an earlier dep_info context for this job, if any, is passed in when
        // building the new one.
        TaskContext lhmTaskContext = mState.taskContexts.get(jobID + "/" + "dep_info");
        ArrayList<ChecklistItem> lhmChecklist = null;
        if(lhmTaskContext != null){
            lhmChecklist = lhmTaskContext.getChecklist();
        }
        ArrayList<ChecklistItem> checklist = createStopInfoCheckList(lhmChecklist, orderNumber, ekrfInstanceStr, stopCount, taskType);
        ctx.setCheckList(checklist, true);

        String shipDst;
        switch (taskType) {
            case "loading_end":
                shipDst = mContext.getString(R.string.tourstop_loading);
                break;
            case "trailer_transport_end":
                shipDst = mContext.getString(R.string.tourstop_trailer_transport);
                break;
            case "unloading_end":
                shipDst = mContext.getString(R.string.tourstop_unloading);
                break;
            default:
                shipDst = mContext.getString(R.string.tourstop_unloading);
                break;
        }
        String pallet = "<big><font color=\"" + mTitleColor + "\">" + shipDst + "</font> " + ((stopSeqNum != null)?stopSeqNum:"") + "<br><br>";
        pallet += "<font color=\""+mTitleColor+"\">" + mContext.getString(R.string.loading_equipment) + "</font>";
        // The first row of itemDataList is the header added above, so a size of 1 means the acks
        // gave no pallet rows.
        if(itemDataList.size() <= 1){
            pallet += " n/a";
        }

        pallet += "</big>";


        // Starts in state 1, with the finish button text and the confirmation message set below.
        Task task = ctx.createTask(128, Task.Mode.CONFIRM_COMPLETE, 1, caption, "", "");
        task.setNoteHTML(pallet);
        task.setShipmentData(itemDataList);
        task.setSuppressProblems(true);
        task.setCompulsory(true);
        if (predecessorTaskID != null) {
            ArrayList<String> pred = new ArrayList<>();
            pred.add(predecessorTaskID);
            task.setPredecessors(pred);
        }
        task.setDoneButtonTxtStrRes(R.string.tourstop_label_finish);
        task.setDoneButtonConfirmTxtStrRes(R.string.confirm_stop_completed_message);
        task.setDoneButtonAccentColor(true);

        mState.taskContexts.put(taskId, ctx);
        return task;
    }

}
