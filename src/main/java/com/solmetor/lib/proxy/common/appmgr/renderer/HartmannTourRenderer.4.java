package com.solmetor.lib.proxy.common.appmgr.renderer;

import android.content.Context;
import android.text.TextUtils;
import com.torlerel.rt.core.Trace;
import com.torlerel.rt.core.fvdata.FvDataList;
import com.torlerel.rt.core.fvdata.FvDataString;
import com.torlerel.rt.core.fvdata.IFvData;
import com.torlerel.rt.core.util.StringUtils;
import com.solmetor.lib.proxy.common.appmgr.TourRenderer;
import com.solmetor.lib.proxy.common.appmgr.drivertask.ChecklistItemWrapper;
import com.solmetor.lib.proxy.common.drvdata.DrvData;
import com.solmetor.lib.proxy.common.drvdata.IDrvData;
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
 * Renderer that adds a repeatable tour interruption task, builds the tour-end tasks per job type
 * (1003/1004, 1005, 1006, otherwise the superclass default), and fills tour list entries and the
 * problem checklist.
 */
class HartmannTourRenderer extends CargoFleetTourRenderer {

    @Override
    public ArrayList<Task> createAddTourTasks(TourRenderer.TourAppState appState, final Tour tour, FvDataList additionalData) {

        ArrayList<Task> tourTasks = new ArrayList<>();

        String taskUniqueId = "interruption";
        // The ack pair 13/14 given to this context is also passed to
        // getTaskStateStartCompleteRepeat below. Change both together or the shown state won't
        // match the acks sent.
        TaskContext ctx = new TaskContext(mState, taskUniqueId, Long.parseLong(tour.getUniqueId()), new TaskStatusChangeCallback() {

            @Override
            public int onStatusChange(TaskContext context, int state) {
                switch (state) {
                    // Completion sends the context's own ack document. The STARTED enum name is
                    // passed in the url argument position.
                    case 3:
		                FvDataList ackDoc = context.createAckDocument(state);
		                String statusComDocType = context.ackCompleted + "";
		                String url = TourRenderer.TourAppState.STARTED.name();
		                sendAllMissingAcks(context.jobID + "", statusComDocType, ackDoc, url);
                        break;
                    // The start ack goes through the shared formatter. A "DocsList" result is
                    // unwrapped into its "Doc" and "extEventTime" parts; any other result is sent
                    // unchanged.
                    case 2:
                        ackDoc = mAckDocumentFormatter.createAckDocument(state, context.getChecklist(), context.getProblemChecklist(), context.getStartChecklist(), tour.getTourItemNo(), null, null, context.ackStarted + "");
                        FvDataString extEventTime = null;
                        if (ackDoc != null && "DocsList".equals(ackDoc.getFeature())) {
                            extEventTime = ackDoc.findItem("extEventTime", FvDataString.class);
                            ackDoc = ackDoc.findItem("Doc", FvDataList.class);
                        }
                        sendAllMissingAcks(context.jobID + "", context.ackStarted + "", ackDoc, null, extEventTime != null ? extEventTime.getValue() : null);

                        // reset the checklist
                        final ArrayList<ChecklistItem> updateList = createTourInterruptionChecklist();
                        context.setStartChecklist(updateList, false);
                }
                // The callback returns jobID narrowed to int.
                return (int) context.jobID;
            }
        }, 13, 14, 0, 0, mAckDocumentFormatter);

        ctx.isTourTask = true;
        final ArrayList<ChecklistItem> interruptionTaskStartChecklist = createTourInterruptionChecklist();
        ctx.setStartChecklist(interruptionTaskStartChecklist, true);
        ctx.setCheckList(null);
        ctx.setProblemCheckList(null);

        mState.taskContexts.put(ctx.getTaskId(), ctx);

        int taskState = getTaskStateStartCompleteRepeat(getTourAcksAlreadySent(additionalData), 13, 14);
        // State 1 shows the start label; any other state shows the end label.
        String taskName = mContext.getString(taskState == 1 ? R.string.friedsped_tourunterbr : R.string.friedsped_tourunterbr_end);

        Task task = ctx.createTask(128, Task.Mode.CONFIRM_START_AND_COMPLETE, taskState, taskName, "", "");
        task.setUniqueId(ctx.getTaskId());
        task.setCompulsory(false);
        task.setSuppressProblems(true);
        task.setAccentTask(false);
        // The task can only be used while the tour is STARTED. The reason string is only set when
        // the task is disabled, otherwise 0.
        task.setTaskDisabled(appState != TourRenderer.TourAppState.STARTED);
        task.setTaskDisabledStrRes(appState != TourRenderer.TourAppState.STARTED ? R.string.tourstate_not_active : 0);

        tourTasks.add(task);

        return tourTasks;
    }

    // -------------------- TOUR INTERRUPTION -----------------------------------------------

    @Override
    protected ArrayList<ChecklistItemWrapper> createInterruptionChecklist() {
        ArrayList<ChecklistItemWrapper> checkListItems = new ArrayList<ChecklistItemWrapper>();

        // The order of these resource ids is the order of the dropdown entries.
        int[] interruptionTypeValues = {R.string.drvtask_ccg_stdmsg_type_0, R.string.pistor_verification, R.string.drvtask_ccg_stdmsg_type_1,
                R.string.drvtask_ccg_stdmsg_type_3, R.string.drvtask_ccg_stdmsg_type_11};
        ChecklistItemWrapper interruptionCommentWrapper = new ChecklistItemWrapper(0, "reason",
                R.string.reason, 0, ChecklistItem.ValueType.DROPDOWN, null, true, interruptionTypeValues, mContext);
        checkListItems.add(interruptionCommentWrapper);

        interruptionCommentWrapper = new ChecklistItemWrapper(0, "interruption_comment",
                R.string.comment, 0, ChecklistItem.ValueType.STRING, null, false, null, mContext);
        checkListItems.add(interruptionCommentWrapper);

        interruptionCommentWrapper = new ChecklistItemWrapper(0, "add_text_interruption",
                R.string.add_text_1, 0, ChecklistItem.ValueType.STRING, null, false, null, mContext);
        checkListItems.add(interruptionCommentWrapper);


        ChecklistItemWrapper cliw = new ChecklistItemWrapper(0, "picture_interruption",
                R.string.photo, 0, ChecklistItem.ValueType.PICTURE, null, false, null, mContext, "pho");
        checkListItems.add(cliw);

        return checkListItems;
    }

    // -------------------- TOUR END --------------------------------------------------------

    protected ArrayList<Task> createTourEndTasksForTourType(Integer jobtypeId, ArrayList<Task> tourEndTasks, TaskContext ctx, TourRenderer.TourAppState appState, int sortOrder, Set<Integer> acksAlreadySent, String tourUniqueId, String tourItemNo, ArrayList<TourStop> stops) {
        // A missing job type gets the same end tasks as 1003/1004.
        if (jobtypeId == null) {
            return createEndTasksForTourType1003and1004(tourEndTasks, ctx, appState, sortOrder, tourUniqueId, acksAlreadySent, tourItemNo, stops);
        }

        switch (jobtypeId) {
            case 1003:
            case 1004:
                return createEndTasksForTourType1003and1004(tourEndTasks, ctx, appState, sortOrder, tourUniqueId, acksAlreadySent, tourItemNo, stops);
            case 1005:
                return createEndTasksForTourType1005(tourEndTasks, ctx, appState, sortOrder, acksAlreadySent, tourUniqueId, tourItemNo, stops);
            case 1006:
                return createEndTasksForTourType1006(tourEndTasks, ctx, appState, sortOrder, tourUniqueId, tourItemNo, acksAlreadySent, stops);
            default:
                // Unknown job types get one end task from the superclass. sortOrder is not
                // advanced here.
                tourEndTasks.add(super.createTourEndTasksForTourType(ctx, appState, sortOrder));

                return tourEndTasks;
        }
    }

    /**
     * sortOrder is a local copy that is pre-incremented for each task added. Example: 5 gives
     * cleaning 6 and the end task 7. uniqueId must parse as a long.
     */
    public ArrayList<Task> createEndTasksForTourType1003and1004(ArrayList<Task> tourEndTasks, TaskContext ctx, TourRenderer.TourAppState appState, int sortOrder, String uniqueId, Set<Integer> acksAlreadySent, String tourItemNo, ArrayList<TourStop> stops) {
        // create TASK CLEANING
        Task taskCleaning = createTaskCleaning(appState, Long.parseLong(uniqueId), acksAlreadySent, tourItemNo);
        if (taskCleaning != null) {
            taskCleaning.setSortOrder(++sortOrder);
            tourEndTasks.add(taskCleaning);
            disableTourTaskTourNotActiveOrStopsNotDone(taskCleaning, stops, appState);
        }

        // create END TASK
        Task t = new Task();
        // The end task waits for cleaning only while the tour is STARTED. In other states it has
        // no predecessors.
        if (taskCleaning != null && appState == TourRenderer.TourAppState.STARTED) {
            ArrayList<String> preds = new ArrayList<>();
            preds.add(taskCleaning.getUniqueId());
            t.setPredecessors(preds);
        }
        // A problem report on the end task is allowed even if the predecessors are still open.
        t.setProblemDisregardsPredsCheck(true);
        t.setUniqueId(ctx.getTaskId());
        t.setCompulsory(true);
        t.setMode(Task.Mode.CONFIRM_COMPLETE);
        t.setName(mContext.getString(R.string.tours_endtour));
        t.setNote("");

        // set state
        t.setSortOrder(++sortOrder);
        // COMPLETED maps to state 3 and COMPLETED_WITH_ERRORS to 99, both without problem
        // reporting. Every other app state leaves the task at 1.
        if (appState == TourRenderer.TourAppState.COMPLETED) {
            t.setState(3);
            t.setSuppressProblems(true);
        } else if (appState == TourRenderer.TourAppState.COMPLETED_WITH_ERRORS) {
            t.setState(99);
            t.setSuppressProblems(true);
        } else {
            t.setState(1);
        }

        tourEndTasks.add(t);
        return tourEndTasks;
    }

    /**
     * Disables the given tour task and sets the disabling reason, when either the state of the tour is not 'started' or if any stop is neither in final state nor deleted
     *
     * @param task  the reference to the tour task which will be updated
     * @param stops the list of all tour stops
     * @param state the state of the tour
     */
	public void disableTourTaskTourNotActiveOrStopsNotDone(Task task, ArrayList<TourStop> stops, TourRenderer.TourAppState state) {
        if (state == TourRenderer.TourAppState.STARTED) {
			// A stop blocks the task only if it is neither final nor DELETED. An empty stop list
			// never blocks. stops must be non-null.
			boolean disableTour = stops.stream().anyMatch(stop -> !stop.isInFinalState() && stop.getState() != TourStop.State.DELETED);
            task.setTaskDisabled(disableTour);
            task.setTaskDisabledStrRes(disableTour ? R.string.ccg_completestops_note : 0);
        } else {
            task.setTaskDisabled(true);
            task.setTaskDisabledStrRes(R.string.tourstate_not_active);
        }
    }

    /**
     * Order for 1005: load securing, then cleaning, then end tour. Each optional task takes the
     * next sort order.
     */
    public ArrayList<Task> createEndTasksForTourType1005(ArrayList<Task> tourEndTasks, TaskContext ctx, TourRenderer.TourAppState appState, int sortOrder, Set<Integer> acksAlreadySent, final String uniqueId, String tourItemNo, ArrayList<TourStop> stops) {

        // create TASK LOAD SECURING
        Task taskLs = createTaskLoadSecuring(appState, uniqueId, tourItemNo, acksAlreadySent);
        if (taskLs != null) {
            taskLs.setSortOrder(++sortOrder);
            tourEndTasks.add(taskLs);
            disableTourTaskTourNotActiveOrStopsNotDone(taskLs, stops, appState);
        }

        // create TASK CLEANING
        Task taskCleaning = createTaskCleaning(appState, Long.parseLong(uniqueId), acksAlreadySent, tourItemNo);
        if (taskCleaning != null) {
            taskCleaning.setSortOrder(++sortOrder);
            // Cleaning depends on load securing whatever the app state, unlike the end-task
            // predecessors below.
            if (taskLs != null) {
                ArrayList<String> preds = new ArrayList<>();
                preds.add(taskLs.getUniqueId());
                taskCleaning.setPredecessors(preds);
            }
            tourEndTasks.add(taskCleaning);
            disableTourTaskTourNotActiveOrStopsNotDone(taskCleaning, stops, appState);
        }

        // create END TASK
        Task t = new Task();
        // Predecessors are set only if both tasks exist. If just one exists, the end task has
        // none.
        if (taskLs != null && taskCleaning != null && appState == TourRenderer.TourAppState.STARTED) {
            ArrayList<String> preds = new ArrayList<>();
            preds.add(taskLs.getUniqueId());
            preds.add(taskCleaning.getUniqueId());
            t.setPredecessors(preds);
        }
        t.setProblemDisregardsPredsCheck(true);
        t.setUniqueId(ctx.getTaskId());
        t.setCompulsory(true);
        t.setMode(Task.Mode.CONFIRM_COMPLETE);
        t.setName(mContext.getString(R.string.tours_endtour));
        t.setNote("");

        // set state
        t.setSortOrder(++sortOrder);
        if (appState == TourRenderer.TourAppState.COMPLETED) {
            t.setState(3);
            t.setSuppressProblems(true);
        } else if (appState == TourRenderer.TourAppState.COMPLETED_WITH_ERRORS) {
            t.setState(99);
            t.setSuppressProblems(true);
        } else {
            t.setState(1);
        }

        tourEndTasks.add(t);
        return tourEndTasks;
    }

    /**
     * Type 1006 has no cleaning task, and its end task is not compulsory.
     */
    public ArrayList<Task> createEndTasksForTourType1006(ArrayList<Task> tourEndTasks, TaskContext ctx, TourRenderer.TourAppState appState, int sortOrder, String tourUniqueId, String tourItemNo, Set<Integer> acksAlreadySent, ArrayList<TourStop> stops) {
        // create TASK LOAD SECURING
        Task taskLs = createTaskLoadSecuring(appState, tourUniqueId, tourItemNo, acksAlreadySent);
        if (taskLs != null) {
            taskLs.setSortOrder(++sortOrder);
            tourEndTasks.add(taskLs);
            disableTourTaskTourNotActiveOrStopsNotDone(taskLs, stops, appState);
        }

        // create END TASK
        Task t = new Task();
        if (taskLs != null && appState == TourRenderer.TourAppState.STARTED) {
            ArrayList<String> preds = new ArrayList<>();
            preds.add(taskLs.getUniqueId());
            t.setPredecessors(preds);
        }
        t.setProblemDisregardsPredsCheck(true);
        t.setUniqueId(ctx.getTaskId());
        // Unlike 1003/1004 and 1005, ending this tour type is optional.
        t.setCompulsory(false);
        t.setMode(Task.Mode.CONFIRM_COMPLETE);
        t.setName(mContext.getString(R.string.tours_endtour));
        t.setNote("");

        // set state
        t.setSortOrder(++sortOrder);
        if (appState == TourRenderer.TourAppState.COMPLETED) {
            t.setState(3);
            t.setSuppressProblems(true);
        } else if (appState == TourRenderer.TourAppState.COMPLETED_WITH_ERRORS) {
            t.setState(99);
            t.setSuppressProblems(true);
        } else {
            t.setState(1);
        }

        tourEndTasks.add(t);
        return tourEndTasks;
    }

    private Task createTaskLoadSecuring(final TourRenderer.TourAppState appState, final String uniqueId, final String tourItemNo, final Set<Integer> acksAlreadySent) {
        // The task id comes from the same string resource as the displayed name.
        String taskUniqueId = mContext.getResources().getString(R.string.hartmann_load_securing);
        // uniqueId must parse as a long, or Long.parseLong throws NumberFormatException.
        TaskContext ctx = new TaskContext(mState, taskUniqueId, Long.parseLong(uniqueId), new TaskStatusChangeCallback() {
            @Override
            public int onStatusChange(TaskContext context, int state) {
                switch (state) {
                    case 3:
                        FvDataList ackDoc = mAckDocumentFormatter.createAckDocument(state, context.getChecklist(), context.getProblemChecklist(), context.getStartChecklist(), tourItemNo, null, null, context.ackCompleted + "");
                        FvDataString extEventTime = null;
                        if (ackDoc != null && "DocsList".equals(ackDoc.getFeature())) {
                            extEventTime = ackDoc.findItem("extEventTime", FvDataString.class);
                            ackDoc = ackDoc.findItem("Doc", FvDataList.class);
                        }
                        sendAllMissingAcks(context.jobID + "", context.ackCompleted + "", ackDoc, null, extEventTime != null ? extEventTime.getValue() : null);
                        break;
                }
                return (int) context.jobID;
            }
        }, 0, 12, 0, 0, mAckDocumentFormatter);

        ctx.isTourTask = true;
        // The checklist is built, and the context registered in mState, only while the tour is
        // STARTED and ack 12 has not been sent. Otherwise the task carries an empty checklist.
        if (!acksAlreadySent.contains(12) && appState == TourRenderer.TourAppState.STARTED) {
            ArrayList<ChecklistItem> checklist = new ArrayList<>();
            int idx = 0;
            for (ChecklistItemWrapper wrapper : createLoadSecuringChecklist()) {
                // Checklist items are numbered from 1.
                checklist.add(wrapper.createCLI(++idx));
            }
            ctx.setCheckList(checklist, true);
            ctx.setProblemCheckList(null);
            mState.taskContexts.put(ctx.getTaskId(), ctx);
        } else {
            ctx.setCheckList(new ArrayList<ChecklistItem>());
        }

        int taskState = ctx.getTaskState(acksAlreadySent);
        String taskName = mContext.getResources().getString(R.string.hartmann_load_securing);

        Task task = ctx.createTask(128, Task.Mode.CONFIRM_COMPLETE, taskState, taskName, "", "");
        task.setUniqueId(ctx.getTaskId());
        task.setCompulsory(false);
        task.setSuppressProblems(true);
        task.setAccentTask(false);

        return task;
    }

    private Task createTaskCleaning(final TourRenderer.TourAppState appState, final long uniqueId, Set<Integer> alreadyAcks, final String tourItemNo) {
        String taskUniqueId = "Cleaning";
        // Start sends the context's default document. Completion formats with the completion code
        // "8" and sends only if the result contains a "Doc" entry.
        TaskContext ctx = new TaskContext(mState, taskUniqueId, uniqueId, new TaskStatusChangeCallback() {
            @Override
            public int onStatusChange(TaskContext context, int state) {
                switch (state) {
                    case 2:
                        sendAllMissingAcks(context.jobID + "", context.ackStarted + "", context.createAckDocument(state), null);
                        break;
                    case 3:
                        FvDataList ackDoc = context.ackDocumentFormatter.createAckDocument(state, context.getChecklist(), null, null, tourItemNo, null, null, "8");
                        if (ackDoc != null) {
                            FvDataString extEventTime = ackDoc.findItem("extEventTime", FvDataString.class);
                            ackDoc = ackDoc.findItem("Doc", FvDataList.class);
                            if (ackDoc != null) {
                                sendAllMissingAcks(context.jobID + "", context.ackCompleted + "", ackDoc, null, extEventTime != null ? extEventTime.getValue() : null);
                            }
                        }
                        break;
                }
                return (int) context.jobID;
            }
        }, 7, 8, 0, 0, mAckDocumentFormatter);

        ctx.isTourTask = true;
        // Unlike load securing, this context is always registered.
        mState.taskContexts.put(ctx.getTaskId(), ctx);

        boolean ackCleaningStartSent = containsAck(alreadyAcks, 7);
        boolean ackCleaningCompletedSent = containsAck(alreadyAcks, 8);

        // Example: acks {7} give state 2 and the "end" label. {7, 8} or {8} give 3. No cleaning
        // ack gives 1.
        int taskState = ackCleaningCompletedSent ? 3 : (ackCleaningStartSent ? 2 : 1);
        String taskName = mContext.getString(ackCleaningCompletedSent ? R.string.sl_cleaning_done :
                (ackCleaningStartSent ? R.string.sl_cleaning_end : R.string.sl_cleaning_start));

        ArrayList<ChecklistItem> checklist = new ArrayList<>();
        // The photo item (up to 3 pictures, refId "cleaning") appears only between the start and
        // completion acks while the tour is STARTED.
        if (appState == TourRenderer.TourAppState.STARTED && ackCleaningStartSent && !ackCleaningCompletedSent) {
            ChecklistItem cliPic = ChecklistItem.createInstance("cleaning_photos", 0, mContext.getString(R.string.photo), ChecklistItem.ValueType.PICTURE, null, true, null);
            cliPic.setRefId("cleaning");
            cliPic.setMaxEntries(3);
            checklist.add(cliPic);
        }
        ctx.setCheckList(checklist);

        Task task = ctx.createTask(128, Task.Mode.CONFIRM_START_AND_COMPLETE, taskState, taskName, "", "");
        task.setCompulsory(true);
        task.setNote("");
        task.setSuppressProblems(true);
        task.setType(9);

        return task;
    }

    private boolean containsAck(Set<Integer> acksToCheck, int ack) {
        // A null set counts as no acks sent.
        return acksToCheck != null && acksToCheck.contains(ack);
    }

    Set<Integer> getAcksThatAreAlreadySentFromTourAckHist(FvDataList tourAckFromHist) {
        Set<Integer> tourAcksSent = new HashSet<>();
        if (tourAckFromHist != null) {
            for (IFvData docHistEntry : tourAckFromHist) {
                try {
                    // A missing ackState counts as 0. Non-list entries and non-numeric states are
                    // logged and skipped, so one bad entry doesn't drop the others.
                    String state = ((FvDataList) docHistEntry).getValueAsString("ackState", "0");
                    tourAcksSent.add(Integer.parseInt(state));
                } catch (Exception e) {
                    Trace.e(HartmannTourRenderer.class.getSimpleName(), "unexpected exception", e);
                }
            }
        }
        return tourAcksSent;
    }

    @Override
    public ArrayList<ListItem> createTourList(FvDataList data) {
        ArrayList<ListItem> listItems = new ArrayList<>();

        // No data or no job list gives an empty result.
        FvDataList list = data == null ? null : data.findItem("ViewBindings/JobList/Model", FvDataList.class);
        if (list != null) {

            for (IFvData entry : list) {

                if (entry instanceof FvDataList) {
                    FvDataList jobEntry = (FvDataList) entry;

                    // Job entries without an ItemNo are left out of the list.
                    FvDataString itemNodeData = jobEntry.getItem("ItemNo", FvDataString.class);

                    if (itemNodeData != null) {

                        ListItem listItem = new ListItem();
                        listItem.setUniqueId(entry.getFeature());

                        // A missing or empty job type falls back to 1002. A non-numeric value
                        // throws NumberFormatException.
                        String jobTypId = jobEntry.getValueAsString("tourJobtypID", "1002");
                        // The description reads "<tour type label>: <ItemNo>".
                        listItem.setDescription(getTourTypeLabel(Integer.parseInt(jobTypId.isEmpty() ? "1002" : jobTypId)) + ": " + itemNodeData.mValue);
                        listItem.setAppState(jobEntry.getValueAsString("AppState", ""));
                        listItem.setState(jobEntry.getValueAsString("StateID", ""));
                        listItem.setTokens(createTokenMap(jobEntry));
                        listItem.setLayoutRes("item_listitem_hm");

                        listItems.add(listItem);
                    }
                }
            }
        }
        return listItems;
    }

    /**
     * Only history entries with ackState "1" are looked at. The first such entry whose DocAck has
     * "170" equal to "19" decides. If its "174" value differs from the current trailer, that value
     * plus the changed-asset suffix is returned; if it is equal, the current trailer is returned.
     */
    private String getActualTourTrailer(FvDataList sentDoc, String curTorlerelTrailer, Context ctx) {
        boolean wasNotChangedInPistor = false;

        if (sentDoc != null) {
            for (IFvData docHistEntry : sentDoc) {
                if (docHistEntry instanceof FvDataList) {
                    FvDataList docHistEntryDataList = (FvDataList) docHistEntry;
                    String state = docHistEntryDataList.getValueAsString("ackState", "n/a");
                    if (state.equals("1")) {
                        FvDataList doc = docHistEntryDataList.getItem("DocAck", FvDataList.class);
                        if (doc != null) {
                            String docType = doc.getValueAsString("170", "");
                            String assetName = doc.getValueAsString("174", "");
                            if ("19".equals(docType)) {
                                if (!assetName.equals(curTorlerelTrailer)) {
                                    return assetName + " " + ctx.getResources().getString(R.string.lc_changed_asset);
                                } else {
                                    return curTorlerelTrailer;
                                }
                            }
                        }
                        // Set for every ackState "1" entry that didn't decide above. It also
                        // covers a missing DocAck.
                        wasNotChangedInPistor = true;
                    }
                }
            }
        }

        // If ackState "1" entries were found but none decided, a non-empty current trailer is
        // replaced by the no-trailer text plus the changed-asset suffix. Otherwise the current
        // trailer is returned as is, even if null.
        return wasNotChangedInPistor && !StringUtils.isEmpty(curTorlerelTrailer) ? ctx.getResources().getString(R.string.lc_no_trailer) + " " + ctx.getResources().getString(R.string.lc_changed_asset) : curTorlerelTrailer;
    }

    protected ArrayList<ChecklistItem> createProblemChecklist(FvDataList listData) {
        String photoRefid;
        try {
             // Any failure reading DocTp/164, including null listData, leaves the ref id empty, so
             // the photo refId becomes just "prob_".
             photoRefid = ((FvDataList) listData.getItemOrThrow("DocTp")).getItemOrThrow("164").getValue();
        } catch (Exception e) {
            Trace.e(HartmannTourRenderer.class.getSimpleName(), "Problem reading RefId for photo checklistitem in problem checklist", e);
            photoRefid = "";
        }

        ArrayList<ChecklistItem> problemCheckList = new ArrayList<>();

        // Comma-separated dropdown values in display order. The "*" is appended to the first entry
        // only.
        String reasons = mContext.getString(R.string.lc_cutomer_not_found) + "*," + mContext.getString(R.string.lc_shipment_refused) + "," + mContext.getString(R.string.lc_shipment_defective) + "," + mContext.getString(R.string.lc_misc);
        problemCheckList.add(ChecklistItem.createDummy("0", 0, mContext.getString(R.string.reason), ChecklistItem.ValueType.DROPDOWN_ADVANCED, reasons, false));
        problemCheckList.add(ChecklistItem.createDummy("1", 1, mContext.getString(R.string.lc_shipment_notes), ChecklistItem.ValueType.STRING, "", false));
        ChecklistItem q = ChecklistItem.createDummy("photo_prob", 2, mContext.getString(R.string.problem_photo), ChecklistItem.ValueType.PICTURE, null, false);
        q.setRefId("prob_" + photoRefid);
        q.setMaxEntries(3);
        problemCheckList.add(q);

        return problemCheckList;
    }

	/**
	 * Runs under the renderer's lock. The checklist goes to the task in any case, and to its
	 * context only if one is registered under the task's unique id. Null arguments do nothing.
	 */
	private synchronized void updateChecklistItems4Task(ArrayList<ChecklistItem> checklistItems, Task task) {
        if (checklistItems != null && task != null) {
            String uniqueId = task.getUniqueId();
            TaskContext cxt = mState.taskContexts.get(uniqueId);
            if (cxt != null) {
                cxt.setCheckList(checklistItems, false);
            }
            task.setChecklist(checklistItems);
        }
    }

    private static boolean requiresDepCheckUpdate(Task touStartTask, String checklistItemUniqueId) {
        // Only a task id ending in "/TourStart" qualifies. Items are matched by id suffix, and
        // checklistItemUniqueId must be non-null.
        return touStartTask != null && touStartTask.getUniqueId().endsWith("/TourStart")
                && (checklistItemUniqueId.endsWith("dc_trailer") || checklistItemUniqueId.endsWith("dc_tr_art") || checklistItemUniqueId.endsWith("dc_tr_schaden")
                || checklistItemUniqueId.endsWith("dc_tr_bem_schaden") || checklistItemUniqueId.endsWith("dc_tr_photos")
                || checklistItemUniqueId.endsWith("dc_tr_beladen") || checklistItemUniqueId.endsWith("dc_tr_standort")
                || checklistItemUniqueId.endsWith("dc_schaden") || checklistItemUniqueId.endsWith("dc_bem_schaden")
                 || checklistItemUniqueId.endsWith("dc_photos")
                || checklistItemUniqueId.endsWith("dc_sattelkupplung") || checklistItemUniqueId.endsWith("dc_lichttest")
                || checklistItemUniqueId.endsWith("dc_reifenzustand") || checklistItemUniqueId.endsWith("dc_dichtigkeit"));
    }

    /**
     * Prefers the driver name, then the driver 1 id, then a not-available text. Outgoing messages
     * use string resources; otherwise fixed literals are used.
     */
    public static String getDriverNameOrId(Context mContext, boolean forOutgoingMessage, boolean addLabel) {
        String driverName = null;
        String driverNo = null;
        // If the component or its data is missing, the not-available text is returned.
        IDrvData drvData = (IDrvData) com.torlerel.rt.core.Runtime.getComponent("CompDrvData");
        DrvData data = drvData != null ? drvData.getDrvDataFromLoginOrTruck() : null;
        if (data != null) {
            driverName = data.getCurDriverName();
            driverNo = data.getCurDriver1Id();
        }
        String notAvailableString = forOutgoingMessage ? mContext.getString(R.string.asset_not_available) : "not available";
        if (addLabel) {
            return (forOutgoingMessage ? mContext.getString(R.string.driver) : "Fahrer") + ": " + (TextUtils.isEmpty(driverName) ? (TextUtils.isEmpty(driverNo) ? notAvailableString : driverNo) : driverName);
        } else {
            return TextUtils.isEmpty(driverName) ? (TextUtils.isEmpty(driverNo) ? notAvailableString : driverNo) : driverName;
        }
    }
}
