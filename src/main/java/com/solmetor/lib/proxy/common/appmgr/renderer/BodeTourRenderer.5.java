package com.solmetor.lib.proxy.common.appmgr.renderer;

import android.content.Context;
import com.torlerel.rt.core.Trace;
import com.torlerel.rt.core.fvdata.FvDataList;
import com.torlerel.rt.core.fvdata.FvDataString;
import com.torlerel.rt.core.fvdata.IFvData;
import com.torlerel.rt.core.util.StringUtils;
import com.solmetor.lib.proxy.common.appmgr.TourRenderer;
import com.solmetor.lib.proxy.common.appmgr.drivertask.ChecklistItemWrapper;
import com.solmetor.lib_string_res.R;
import eu.ralvara.common.model.ChecklistItem;
import eu.ralvara.common.model.ListItem;
import eu.ralvara.common.model.Task;
import eu.ralvara.common.model.Tour;
import eu.ralvara.common.model.TourStop;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * Tour renderer that adds an optional "interruption" tour task on top of the
 * CargoFleetTourRenderer behaviour.
 */
class BodeTourRenderer extends CargoFleetTourRenderer {

    // builds the checklist items of the interruption task, numbered from 1
    private ArrayList<ChecklistItem> createTourInterruptionChecklist() {
        ArrayList<ChecklistItem> checklist = new ArrayList<>();
        int position = 0;
        for (ChecklistItemWrapper wrapper : createInterruptionChecklist()) {
            // Positions start at 1, so four wrappers give items numbered 1 to 4.
            position++;
            checklist.add(wrapper.createCLI(position));
        }
        return checklist;
    }

    /**
     * creates a task "interruption"
     */
    @Override
    public ArrayList<Task> createAddTourTasks(TourRenderer.TourAppState state, final Tour tour, FvDataList ackList) {
        ArrayList<Task> newTasks = new ArrayList<>();

        TaskStatusChangeCallback callback = new TaskStatusChangeCallback() {
            @Override
            public int onStatusChange(TaskContext context, int newStatus) {
                if (newStatus == 2) {
                    // The ack document is built from the current start checklist, so it must be
                    // created before that checklist is replaced below.
                    final FvDataList document = mAckDocumentFormatter.createAckDocument(newStatus,
                            context.getChecklist(), context.getProblemChecklist(), context.getStartChecklist(), tour.getTourItemNo(), null, null, String.valueOf(context.ackStarted));
                    String eventTime = null;
                    FvDataString extEvTime = null;
                    // A "DocsList" result is unwrapped so that its inner "Doc" and its
                    // "extEventTime" are sent; any other document is sent as is, with no event
                    // time.
                    if (document != null && "DocsList".equals(document.getFeature())) {
                        extEvTime = document.findItem("extEventTime", FvDataString.class);
                        FvDataList docFvdt = document.findItem("Doc", FvDataList.class);
                        sendAllMissingAcks(String.valueOf(context.jobID), String.valueOf(context.ackStarted), docFvdt, null, extEvTime != null ? extEvTime.getValue() : eventTime);
                    } else {
                        sendAllMissingAcks(String.valueOf(context.jobID), String.valueOf(context.ackStarted), document, null, eventTime);
                    }
                    // Fresh, unfilled items replace the start checklist so the next interruption
                    // does not carry over the previous entries.
                    context.setStartChecklist(createTourInterruptionChecklist(), false);
                } else if (newStatus == 3) {
                    final FvDataList document = context.createAckDocument(newStatus);
                    sendAllMissingAcks(String.valueOf(context.jobID), String.valueOf(context.ackCompleted), document, TourRenderer.TourAppState.STARTED.name());
                }
                return (int) context.jobID;
            }
        };
        // Long.parseLong requires a numeric tour unique id; any other id throws
        // NumberFormatException here.
        final TaskContext context = new TaskContext(mState, "interruption", Long.parseLong(tour.getUniqueId()), callback, 13, 14, 0, 0, mAckDocumentFormatter);
        context.isTourTask = true;
        context.setStartChecklist(createTourInterruptionChecklist(), true);
        context.setCheckList(null);
        context.setProblemCheckList(null);
        mState.taskContexts.put(context.getTaskId(), context);

        Set<Integer> ackStatus = getTourAcksAlreadySent(ackList);
        // The ack states 13 and 14 must match those given to the TaskContext above, or the task
        // state is derived from the wrong acks.
        int taskState = getTaskStateStartCompleteRepeat(ackStatus, 13, 14);
        // Task state 1 shows the start text; every other state shows the end text.
        String description = mContext.getString(taskState == 1 ? R.string.friedsped_tourunterbr : R.string.friedsped_tourunterbr_end);
        Task task = context.createTask(128, Task.Mode.CONFIRM_START_AND_COMPLETE, taskState, description,"", "");
        task.setUniqueId(context.getTaskId());
        task.setCompulsory(false);
        task.setSuppressProblems(Boolean.TRUE);
        task.setAccentTask(false);
        task.setTaskDisabled(state != TourRenderer.TourAppState.STARTED);
        // A resource id of 0 means no disabled note is shown.
        task.setTaskDisabledStrRes(state == TourRenderer.TourAppState.STARTED ? 0 : R.string.tourstate_not_active);
        newTasks.add(task);
        return newTasks;
    }

    @Override
    protected ArrayList<ChecklistItemWrapper> createInterruptionChecklist() {
        ArrayList<ChecklistItemWrapper> wrappers = new ArrayList<>();
        int[] resId = {R.string.drvtask_ccg_stdmsg_type_0, R.string.pistor_verification, R.string.drvtask_ccg_stdmsg_type_1, R.string.drvtask_ccg_stdmsg_type_3, R.string.drvtask_ccg_stdmsg_type_11};
        ChecklistItemWrapper wrapper = new ChecklistItemWrapper(0, "reason", R.string.reason, 0, ChecklistItem.ValueType.DROPDOWN, null, true, resId, mContext);
        wrappers.add(wrapper);
        wrapper = new ChecklistItemWrapper(0, "interruption_comment", R.string.comment, 0, ChecklistItem.ValueType.STRING, null, false, null, mContext);
        wrappers.add(wrapper);
        wrapper = new ChecklistItemWrapper(0, "add_text_interruption", R.string.add_text_1, 0, ChecklistItem.ValueType.STRING, null, false, null, mContext);
        wrappers.add(wrapper);
        wrapper = new ChecklistItemWrapper(0, "picture_interruption", R.string.photo, 0, ChecklistItem.ValueType.PICTURE, null, false, null, mContext, "pho");
        wrappers.add(wrapper);
        return wrappers;
    }

    public void disableTourTaskTourNotActiveOrStopsNotDone(Task tourTask, ArrayList<TourStop> stops, TourRenderer.TourAppState state) {
        if (state != TourRenderer.TourAppState.STARTED) {
            tourTask.setTaskDisabled(true);
            tourTask.setTaskDisabledStrRes(R.string.tourstate_not_active);
        } else {
            // the tour cannot be completed while stops are open that are neither in a final state nor deleted
            boolean incompleteStopsExists = false;
            for (TourStop s : stops) {
                if (!s.isInFinalState() && s.getState() != TourStop.State.DELETED) {
                    incompleteStopsExists = true;
                    break;
                }
            }
            if (incompleteStopsExists) {
                tourTask.setTaskDisabled(true);
                tourTask.setTaskDisabledStrRes(R.string.ccg_completestops_note);
            } else {
                tourTask.setTaskDisabled(false);
                tourTask.setTaskDisabledStrRes(0);
            }
        }
    }

    private boolean containsAck(Set<Integer> ackStatus, int stopStateStatus) {
        // A null set counts as no acks sent.
        return ackStatus != null && ackStatus.contains(stopStateStatus);
    }

    Set<Integer> getAcksThatAreAlreadySentFromTourAckHist(FvDataList ackList) {
        Set<Integer> result = new HashSet<>();
        if (ackList != null) {
            for (IFvData item : ackList) {
                try {
                    FvDataList ackEntry = (FvDataList) item;
                    // An entry without "ackState" is recorded as 0. A non-list entry or a
                    // non-numeric state is logged and skipped. Repeated states collapse into one
                    // set entry, and a null list gives an empty set.
                    String ackState = ackEntry.getValueAsString("ackState", "0");
                    int code = Integer.parseInt(ackState);
                    result.add(code);
                } catch (Exception e) {
                    Trace.e("BodeTourRenderer", "unexpected exception", e);
                }
            }
        }
        return result;
    }

    @Override
    public ArrayList<ListItem> createTourList(FvDataList jobList) {
        ArrayList<ListItem> list = new ArrayList<>();
        FvDataList jobModel = jobList != null? jobList.findItem("ViewBindings/JobList/Model", FvDataList.class) : null;
        if (jobModel != null) {
            for (IFvData fvData : jobModel) {
                // Only list entries that carry an "ItemNo" become rows; the row id is the entry's
                // feature name.
                if (fvData instanceof FvDataList) {
                    FvDataList job = (FvDataList) fvData;
                    FvDataString itemNoItem = job.getItem("ItemNo", FvDataString.class);
                    if (itemNoItem != null) {
                        String itemNo = itemNoItem.mValue;
                        ListItem item = new ListItem();
                        item.setUniqueId(fvData.getFeature());
                        item.setDescription(itemNo);
                        item.setAppState(job.getValueAsString("AppState", ""));
                        item.setState(job.getValueAsString("StateID", ""));
                        item.setTokens(createTokenMap(job));
                        item.setLayoutRes("item_listitem_hm");
                        list.add(item);
                    }
                }
            }
        }
        return list;
    }

    private String getActualTourTrailer(FvDataList ackHist, String trailerNo, Context c) {
        String actualTrailerNo = trailerNo;
        boolean bRefTyp20NotFound = false;
        if (ackHist != null)
            for (IFvData item : ackHist) {
                if (item instanceof FvDataList) {
                    FvDataList fv = (FvDataList) item;
                    // The first entry with ackState "1" whose DocAck has "170" equal to "19"
                    // decides the result. Example: trailerNo "A1" with refID "B2" gives "B2 " plus
                    // the changed-asset text; refID "A1" gives "A1".
                    String ackState = fv.getValueAsString("ackState", "n/a");
                    if (ackState.equals("1")) {
                        FvDataList doc = fv.getItem("DocAck", FvDataList.class);
                        if (doc != null) {
                            String refTp = doc.getValueAsString("170", "");
                            String refID = doc.getValueAsString("174", "");
                            if ("19".equals(refTp)) {
                                if (!refID.equals(trailerNo)) {
                                    actualTrailerNo = refID + " " + c.getResources().getString(R.string.lc_changed_asset);
                                } else {
                                    actualTrailerNo = trailerNo;
                                }
                                return actualTrailerNo;
                            }
                        }
                        // Set when an ackState "1" entry has no DocAck or a different "170" value.
                        bRefTyp20NotFound = true;
                    }
                }
            }
        // If no matching entry was found but one was checked and a trailer was expected, the
        // result becomes the no-trailer text plus the changed-asset text. A null history or no
        // ackState "1" entry returns trailerNo unchanged.
        if (bRefTyp20NotFound == true &&  !StringUtils.isEmpty(trailerNo)) {
            actualTrailerNo = c.getResources().getString(R.string.lc_no_trailer) + " " + c.getResources().getString(R.string.lc_changed_asset);
        }
        return actualTrailerNo;
    }

    protected ArrayList<ChecklistItem> createProblemChecklist(FvDataList tourData){
        String driverInfoId="";
        try {
            // A missing "DocTp" or "164", or a null tourData, is caught and leaves the photo ref
            // id as "prob_".
            FvDataList docTp = (FvDataList) tourData.getItemOrThrow("DocTp");
            driverInfoId = docTp.getItemOrThrow("164").getValue();
        } catch (Exception e) {
            Trace.e("BodeTourRenderer", "Problem reading RefId for photo checklistitem in problem checklist", e);
            driverInfoId = "";
        }
        ArrayList<ChecklistItem> checklist = new ArrayList<>();
        String[] reasons =new String[4];
        // The "*" marks only the first reason.
        reasons[0]=mContext.getString(R.string.lc_cutomer_not_found)+"*";
        reasons[1]=mContext.getString(R.string.lc_shipment_refused);
        reasons[2]=mContext.getString(R.string.lc_shipment_defective);
        reasons[3]=mContext.getString(R.string.lc_misc);
        String completeReasonString="";
        // Joined with commas and no trailing comma, e.g. "r0*,r1,r2,r3".
        for(int i=0;i<reasons.length;i++)
        {
            completeReasonString+=reasons[i];
            if(i+1!=reasons.length)
            {
                completeReasonString+=",";
            }
        }
        checklist.add(ChecklistItem.createDummy("0", 0, mContext.getString(R.string.reason), ChecklistItem.ValueType.DROPDOWN_ADVANCED, completeReasonString, false));
        checklist.add(ChecklistItem.createDummy("1", 1, mContext.getString(R.string.lc_shipment_notes), ChecklistItem.ValueType.STRING, "", false));
        ChecklistItem pictureChecklistItem = ChecklistItem.createDummy("photo_prob", 2, mContext.getString(R.string.problem_photo), ChecklistItem.ValueType.PICTURE, null, false);
        pictureChecklistItem.setRefId("prob_"+driverInfoId);
        pictureChecklistItem.setMaxEntries(3);
        checklist.add(pictureChecklistItem);
        return checklist;
    }

    private synchronized void updateChecklistItems4Task(ArrayList<ChecklistItem> items, Task task) {
        if (items != null && task != null) {
            String taskID = task.getUniqueId();
            TaskContext context = mState.taskContexts.get(taskID);
            // The task's checklist is updated even when no context is registered for its id.
            if (context != null) {
                context.setCheckList(items, false);
            }
            task.setChecklist(items);
        }
    }

    private static boolean requiresDepCheckUpdate(Task task, String uniqueId) {
        // Short-circuiting means uniqueId is only read for a non-null "/TourStart" task, so it
        // must be non-null only in that case; the task's own unique id must never be null.
        return task != null
                && task.getUniqueId().endsWith("/TourStart")
                && (uniqueId.endsWith("_damage")
                    || uniqueId.endsWith("_plombe")
                    || uniqueId.endsWith("_ladungssicherungsmaterial"));
    }
}
