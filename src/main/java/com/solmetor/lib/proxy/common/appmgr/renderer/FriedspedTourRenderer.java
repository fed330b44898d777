/*
 * Builds tour stops and tasks for job types 70 (collection) and 71 (delivery) from FvDataList job
 * data, and turns driver actions on those stops into numbered acknowledgements. Each stop gets an
 * arrival, a waiting and a loading or unloading task. Their TaskContexts go into
 * mState.taskContexts and the StopContext goes into mState.stopContexts, keyed by the job's
 * feature id. Stop-level callbacks send acks 1, 13, 15 and 16 through sendAllMissingAcks and pause
 * or resume events through Messaging. The formatters convert checklists into "Doc" lists tagged
 * 170 to 174. The field mJobTypId is written while stops are built and later read by
 * jobStateToText, so state texts follow the job type of the most recently built stop.
 */
package com.solmetor.lib.proxy.common.appmgr.renderer;

import android.text.TextUtils;

import com.torlerel.rt.core.Trace;
import com.torlerel.rt.core.event.AppEvent;
import com.torlerel.rt.core.fvdata.FvDataException;
import com.torlerel.rt.core.fvdata.FvDataList;
import com.torlerel.rt.core.fvdata.FvDataString;
import com.torlerel.rt.core.fvdata.IFvData;
import com.torlerel.rt.core.msg.ETFMessage;
import com.torlerel.rt.core.msg.IAppEventSender;
import com.torlerel.rt.core.msg.Messaging;
import com.torlerel.rt.core.transaction.TransactionManager;
import com.torlerel.rt.core.util.StringUtils;
import com.solmetor.lib.proxy.common.appmgr.QueryUtilities;
import com.solmetor.lib.proxy.common.appmgr.TourRenderer;
import com.solmetor.lib_string_res.R;

import eu.ralvara.common.model.ChecklistItem;
import eu.ralvara.common.model.Shipment;
import eu.ralvara.common.model.Task;
import eu.ralvara.common.model.Tour;
import eu.ralvara.common.model.TourStop;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Future;

/**
 * Renderer that adds the two job types, a tour-interruption task, abort handling and shipment
 * parsing on top of the inherited renderer behaviour.
 */
class FriedspedTourRenderer extends CargoFleetTourRenderer {

    private static final String TAG = FriedspedTourRenderer.class.getSimpleName();
    /**
     * Job type of the stop built most recently; createTourStopForJobtyp sets it and jobStateToText
     * uses it to choose between loading and unloading labels.
     */
    private int mJobTypId;

    /**
     * Formatter given to the tour-interruption task; it returns null or a "Doc" list with at most
     * four items, tagged "170", "171", "172" and "174" in checklist order.
     */
    AckDocumentFormatter mAckDocumentFormatterTourUnterbr = new AckDocumentFormatter() {
        @Override
        public FvDataList createAckDocument(int currentCode, ArrayList<ChecklistItem> checklist, ArrayList<ChecklistItem> startChecklist, ArrayList<ChecklistItem> anyTaskCheckList) {
            // The code picks which checklist to encode: 99 selects startChecklist and 2 selects
            // anyTaskCheckList, but only when that list is non-null; any other code keeps the
            // checklist argument.
            if (currentCode == 99) {
                if (startChecklist != null) {
                    checklist = startChecklist;
                }
            } else if (currentCode == 2) {
                if (anyTaskCheckList != null) {
                    checklist = anyTaskCheckList;
                }
            }

            // A null or empty list yields null rather than an empty "Doc" list, so callers receive
            // null when there is nothing to report.
            if (checklist == null || checklist.isEmpty()) {
                return null;
            }

            FvDataList ackDocData = new FvDataList("Doc");
            int nItems = 0;

            final String tagNames[] = {"170", "171", "172", "174"};
            final String optionsReasonCodes[] = {"0", "10", "20", "30", "40"};

            for (ChecklistItem item : checklist) {
                int indexOption = 0;
                String value = item.getValue();

                //If there is a dropdown: the option marked with an asterisk is mapped to its reason code
                if (item.getValueType() == ChecklistItem.ValueType.DROPDOWN) {
                    // The starred option's position is mapped to a code, so "a,b*,c" gives index 1
                    // and value "10", and a starred first (placeholder) option gives "0". If no
                    // option carries an asterisk, the raw option string is kept as the value.
                    for(String currentString: item.getValue().split(",")) {
                        if (currentString.endsWith("*")) {
                            value = optionsReasonCodes[indexOption];
                            break;
                        }
                        if (indexOption < 5) {
                            indexOption++;
                        }
                    }
                }

                // Items after the fourth are skipped because tagNames has only four entries; a
                // null value is sent as an empty string.
                if (nItems < 4) {
                    if (value == null) {
                        value = "";
                    }
                    ackDocData.insertItem(new FvDataString(tagNames[nItems++], value));
                }
            }

            return ackDocData;
        }
    };
    /**
     * Limits for the shipment-confirmation ack: each shipment id is cut to 64 characters, and a
     * batch is flushed once its text reaches 800 characters.
     */
    private static final int MAXLEN_SHIPMENT_ID = 64;
    private static final int MAXLEN_SHIPMENT_RESULTS = 800;


    /**
     * Lists earlier acks to send before latestAck for job types 70 and 71. Latest 6 or 8 proposes
     * 5, latest 15 proposes 5 and then 7, and each candidate goes through addIfNotAlreadySent with
     * the sent set. For other job types or ack values the list stays empty.
     */
    @Override
    protected List<Integer> getMissingAcksToSend(int jobTyp, Integer latestAck, Set<Integer> acksThatAreAlreadySent) {

        ArrayList<Integer> acksMissing = new ArrayList<>();

        if (jobTyp ==70 || jobTyp == 71) {
            switch (latestAck) {
                case 6:
                    addIfNotAlreadySent(acksMissing, 5, acksThatAreAlreadySent);
                    break;
                case 8:
                    addIfNotAlreadySent(acksMissing, 5, acksThatAreAlreadySent);
                    break;
                case 15:
                    addIfNotAlreadySent(acksMissing, 5, acksThatAreAlreadySent);
                    addIfNotAlreadySent(acksMissing, 7, acksThatAreAlreadySent);
                    break;
                default:
                    break;
            }
        }

        return acksMissing;
    }

    /**
     * Simple stop callback that maps START to ack "1", COMPLETE to ack "15" without a document,
     * and REPORT_PROBLEM to ack "16" with the problem checklist encoded by
     * mAckDocProblemFormatter.
     */
    protected StopStatusChangeCallback mStopStatusChangeCallback = new StopStatusChangeCallback() {
        @Override
        public int onStatusChange(StopContext sc, TourStop.Action action, TransactionManager tManager, IAppEventSender sender) {
            String jobId = String.valueOf(sc.jobID);
            if (action == TourStop.Action.START) {
                sendAllMissingAcks(jobId, "1", null, TourStop.State.STARTED.name());
            } else if (action == TourStop.Action.COMPLETE) {
                sendAllMissingAcks(jobId, "15", null, TourStop.State.COMPLETED.name());
            }
            else if (action == TourStop.Action.REPORT_PROBLEM) {
                ArrayList<ChecklistItem> checkList = sc.getProblemChecklist();
                sendAllMissingAcks(jobId, "16", mAckDocProblemFormatter.createAckDocument(0, checkList, null, null), TourStop.State.ERRORS.name());
            }
            // The tour id is returned as the callback result for every action, including ones not
            // handled above.
            return Integer.valueOf(sc.tourID);
        }

    };

    /**
     * For sending problems & aborts
     */
    private AckDocumentFormatter mAckDocProblemFormatter = new AckDocumentFormatter() {
        // Encodes a problem checklist. Each dropdown takes the text before its asterisk as its
        // value, and a matching localized problem text is then turned into a reason code under tag
        // "172".
        @Override
        public FvDataList createAckDocument(int currentCode, ArrayList<ChecklistItem> checklist, ArrayList<ChecklistItem> startChecklist, ArrayList<ChecklistItem> anyTaskCheckList) {
            // Without a checklist there is no problem document and null is returned.
            if(checklist == null || checklist.isEmpty()) {
                return null;
            }
            FvDataList ackDocData = new FvDataList("Doc");
            int nItems = 0;
            final String tagNames[] = { "170", "171", "172", "174"};
            String reasonCode = "";

            for(ChecklistItem item : checklist) {
                String value = item.getValue();
                //If there is a dropdown with asterisk: add the value of the text field in front of asterisk
                if(item.getValueType() == ChecklistItem.ValueType.DROPDOWN) {
                    // There is no break here, so if several options carry an asterisk the last one
                    // wins; for example "Choose,Too long*" gives the value "Too long".
                    for(String currentString: item.getValue().split(",")) {
                        if(currentString.endsWith("*")) {
                            value =  currentString.substring(0, currentString.length() - 1);
                        }
                    }
                }
                // As in the other formatter, only the first four items are inserted, under tags
                // 170, 171, 172 and 174.
                if (nItems < 4) {
                    if (value == null) {
                        value = "";
                    }
                    ackDocData.insertItem(new FvDataString(tagNames[nItems++], value));
                }
                // After each checklist item, every inserted value is compared with the localized
                // problem texts: refusal gives 10, outside opening hours 20, waiting too long 30,
                // not ready 40, miscellaneous 50. A later match overwrites an earlier one, and
                // with no match the code stays "".
                for(int count = 0; count < ackDocData.getNumItems(); count++) {
                    if(ackDocData.getItemAt(count).getValue().equals(mContext.getString(R.string.friedsped_problem_refusal_customer))) {
                        reasonCode = "10";
                    } else if(ackDocData.getItemAt(count).getValue().equals(mContext.getString(R.string.friedsped_problem_out_of_opening_hours))) {
                        reasonCode = "20";
                    } else if(ackDocData.getItemAt(count).getValue().equals(mContext.getString(R.string.friedsped_problem_waiting_time_too_long))) {
                        reasonCode = "30";
                    } else if(ackDocData.getItemAt(count).getValue().equals(mContext.getString(R.string.friedsped_problem_not_ready_for_loading))) {
                        reasonCode = "40";
                    } else if(ackDocData.getItemAt(count).getValue().equals(mContext.getString(R.string.lc_misc))) {
                        reasonCode = "50";
                    }
                }

            }
            // Reason code of the selected problem
            ackDocData.insertItem(new FvDataString(tagNames[2], reasonCode));
            return ackDocData;
        }
    };

    /**
     * Stop callback that the stops built here are registered with. It also handles pause and
     * resume, and on completion it sends the shipment results as ack 13 before ack 15.
     */
    private StopStatusChangeCallback mCustomStopStatusChangeCallback = new StopStatusChangeCallback() {

        @Override
        public int onStatusChange(StopContext sc, TourStop.Action action, TransactionManager tManager, IAppEventSender sender) {

            String jobId = String.valueOf(sc.jobID);

            if (action == TourStop.Action.START) {

                sendAllMissingAcks(jobId, "1", null, TourStop.State.STARTED.name());

            } else if (action == TourStop.Action.PAUSE) {

                // Pausing sends no ack; it triggers a SetAppState_REQ event that marks the job
                // PAUSED in the "Orders" module.
                Messaging.trigger(ETFMessage.subscribedMessage(0, new AppEvent("Orders", "Job", "SetAppState_REQ", new FvDataList.Builder("List")
                        .insertString("Ctx", "Renderer")
                        .insertString("JobID", jobId)
                        .insertString("AppState", TourStop.State.PAUSED.name()).toFvList())));

            } else if (action == TourStop.Action.RESUME) {

                // Resuming uses the same event but sets the app state back to STARTED.
                Messaging.trigger(ETFMessage.subscribedMessage(0, new AppEvent("Orders", "Job", "SetAppState_REQ", new FvDataList.Builder("List")
                        .insertString("Ctx", "Renderer")
                        .insertString("JobID", jobId)
                        .insertString("AppState", TourStop.State.STARTED.name()).toFvList())));

            } else if (action == TourStop.Action.COMPLETE) {

                // confNr counts how many ack-13 batches were sent, and shipmentAcks collects the
                // text of the current batch.
                int confNr = 0;
                String shipmentAcks = "";

                if (sc.getStop() != null) {
                    // A stop counts as a collection when its stop type equals the localized
                    // collect label, which createTourStopForJobtyp70 sets; this choice decides the
                    // default shipment state.
                    boolean isCollect = mContext.getString(R.string.job_collect).equals(sc.getStop().getStopType());
                    List<Shipment> shipments = sc.getStop().getShipments();
                    if (shipments != null && shipments.size() > 0) {

                        boolean firstShipmentInConf = true;

                        for (Shipment sh : shipments) {

                            //job collect: 530: angenommen von fahrer
                            //job deliver: 600: zugestellt
                            int state = 0;

                            // A shipment with status 0 is reported as 530 on a collection stop or
                            // 600 on a delivery stop, and any other status is sent unchanged.
                            if (sh.getStatus() == 0) {

                                state = isCollect ? 530 : 600;

                            } else {

                                state = sh.getStatus();

                            }

                            // Sendungs Id: Falls vor der Zahl ein Punkt ist, dann muss das abgeschnitten werden
                            // inix: sendId = "99999.10600643400401000001000001" --> sendId = "10600643400401000001000001"
                            // match2drive: sendId = "10600643400401000001000001" --> sendId = "10600643400401000001000001"

                            String sendId = "ErrorNoId";
                            if (!StringUtils.isEmpty(sh.getSendungNr1())) {

                                // Only a dot after the first character splits the id: "12.345"
                                // becomes "345", while ".345" or "12345" is kept whole. With no
                                // shipment number the id stays "ErrorNoId".
                                int index = sh.getSendungNr1().indexOf(".");
                                if (index > 0) {

                                    sendId = sh.getSendungNr1().substring(index + 1);

                                } else {

                                    sendId = sh.getSendungNr1();

                                }
                            }

                            // Sicherheitsabfrage, ob Sendungsnummer korrekte laenge hat
                            if (sendId.length() > MAXLEN_SHIPMENT_ID) {
                                sendId = sendId.substring(0, MAXLEN_SHIPMENT_ID);
                            }

                            // Entries are "id;state" joined by "#", for example "345;600#346;530".
                            // The flag leaves out the separator at the start of each new batch.
                            shipmentAcks += (firstShipmentInConf ? "" : "#") +
                                    sendId +
                                    ";" +
                                    Integer.toString(state);

                            firstShipmentInConf = false;

                            // Once the batch reaches 800 characters it is sent as ack 13, with the
                            // text under "170" and the batch number under "171". The counters are
                            // then reset so the next shipment starts a new batch.
                            if (shipmentAcks.length() >= MAXLEN_SHIPMENT_RESULTS) {

                                sendAllMissingAcks(jobId, "13", new FvDataList("Doc").insertItem(new FvDataString("170", shipmentAcks)).insertItem(new FvDataString("171", Integer.toString(confNr))), TourStop.State.STARTED.name());

                                confNr++;
                                firstShipmentInConf = true;
                                shipmentAcks = "";

                            }
                        }
                    }
                }

                // Any unsent remainder becomes the final batch. With two flushed batches and a
                // remainder, the numbers are 0, 1 and 2, and confNr ends at 3.
                if (shipmentAcks.length() > 0) {

                    sendAllMissingAcks(jobId, "13", new FvDataList("Doc").insertItem(new FvDataString("170", shipmentAcks)).insertItem(new FvDataString("171", Integer.toString(confNr))), TourStop.State.STARTED.name());

                    confNr++;

                }

                ArrayList<ChecklistItem> tmpChecklistAck13 = new ArrayList<>();

                // A single dummy checklist item carries the total batch count, so ack 15 tells the
                // receiver how many ack-13 messages to expect; the count is 0 when no shipments
                // exist.
                ChecklistItem tmpConfNumberItem = ChecklistItem.createDummy("num_ack13", 0, "num_ack13", ChecklistItem.ValueType.STRING, Integer.toString(confNr), false);
                tmpChecklistAck13.add(tmpConfNumberItem);

                // The count is encoded by the inherited mAckDocumentFormatter with code 0, and
                // that result is then searched for a nested "Doc" list and an extEventTime value.
                FvDataList stopComplete_AckList = mAckDocumentFormatter.createAckDocument(0, tmpChecklistAck13, null, null);
                FvDataList stopComplete_DocList = stopComplete_AckList;

                if(stopComplete_DocList != null) {

                    // If the formatter's result contains a nested "Doc" list, only that inner list
                    // is sent as the document; otherwise the result itself is sent.
                    if(stopComplete_DocList.findItem("Doc", FvDataList.class) != null) {
                        stopComplete_DocList = stopComplete_DocList.findItem("Doc", FvDataList.class);
                    }
                }

                FvDataString item_extEventTime = null;

                if(stopComplete_AckList != null) {

                    item_extEventTime = stopComplete_AckList.findItem("extEventTime", FvDataString.class);
                }


                // extEventTime is passed only when the formatter supplied it; otherwise null is
                // passed.
                sendAllMissingAcks(jobId, "15", stopComplete_DocList, TourStop.State.COMPLETED.name(), item_extEventTime != null? item_extEventTime.getValue():null);

            } else if (action == TourStop.Action.REPORT_PROBLEM) {

                // Problem reports send ack 16 with the encoded problem checklist and put the stop
                // in the ERRORS state.
                ArrayList<ChecklistItem> checkList = sc.getProblemChecklist();

                sendAllMissingAcks(jobId, "16", mAckDocProblemFormatter.createAckDocument(0, checkList, null, null), TourStop.State.ERRORS.name());

            }

            return Integer.valueOf(sc.tourID);

        }
    };

    /**
     * Builds the one-item start checklist for the tour interruption: a required dropdown of
     * interruption reasons whose first, starred entry is the "please select" placeholder.
     */
    private ArrayList<ChecklistItem> createTourUnterbrChecklist() {

        ArrayList<ChecklistItem> checkList = new ArrayList<>();

        // The asterisk marks the current selection, so a fresh list yields reason code "0" in
        // mAckDocumentFormatterTourUnterbr until the driver picks another option.
        String options = mContext.getString(R.string.spinner_please_select_option) + "*," +
                mContext.getString(R.string.friedsped_tourunterbr_stau) + "," +
                mContext.getString(R.string.friedsped_tourunterbr_bag) + "," +
                mContext.getString(R.string.friedsped_tourunterbr_panne) + "," +
                mContext.getString(R.string.friedsped_tourunterbr_other);

        ChecklistItem item = ChecklistItem.createDummy("tourunterbr_reason", 0,
                mContext.getString(R.string.friedsped_tourunterbr_grund),
                ChecklistItem.ValueType.DROPDOWN,
                options, true);
        checkList.add(item);

        return checkList;
    }


    @Override
    public ArrayList<Task> createAddTourTasks(TourRenderer.TourAppState stateAtRenderStart, Tour tour, FvDataList tourData) {
        ArrayList<Task> ret = new ArrayList<>();

        // The interruption task belongs to the tour rather than to a stop, and its context is
        // keyed by the tour's unique id. When the task state changes to 2 or 3, the callback sends
        // the context's start or completion ack with a document built from the current checklist.
        TaskContext tcTourUnterbr = new TaskContext(mState, "TourUnterbr", Long.valueOf(tour.getUniqueId()), new TaskStatusChangeCallback() {
            @Override
            public int onStatusChange(TaskContext currentTaskContext, int currentTaskState) {
                if (currentTaskState == 2) {
                    sendAllMissingAcks(String.valueOf(currentTaskContext.jobID), String.valueOf(currentTaskContext.ackStarted), currentTaskContext.createAckDocument(currentTaskState), TourRenderer.TourAppState.STARTED.name());
                    // After the start ack is sent, the start checklist is replaced with a new one,
                    // so the next interruption starts from the placeholder again.
                    currentTaskContext.setStartChecklist(createTourUnterbrChecklist(), false);
                } else if (currentTaskState == 3) {
                    sendAllMissingAcks(String.valueOf(currentTaskContext.jobID), String.valueOf(currentTaskContext.ackCompleted), currentTaskContext.createAckDocument(currentTaskState), TourRenderer.TourAppState.STARTED.name());
                }
                // The job id is narrowed from long to int for the callback's return value.
                return (int)currentTaskContext.jobID;
            }
        }, 5, 6, 0, 0, mAckDocumentFormatterTourUnterbr);
        tcTourUnterbr.isTourTask = true;
        tcTourUnterbr.setStartChecklist(createTourUnterbrChecklist(), true);
        tcTourUnterbr.setCheckList(null);
        tcTourUnterbr.setProblemCheckList(null);
        mState.taskContexts.put(tcTourUnterbr.getTaskId(), tcTourUnterbr);
        // The task state comes from the tour's acks already sent for codes 5 and 6, which lets the
        // task start and complete repeatedly.
        int taskState = getTaskStateStartCompleteRepeat(getTourAcksAlreadySent(tourData), 5, 6);
        // The title reads as the start label only when taskState is 1; any other state shows the
        // end label.
        Task taskTourUnterbrechung = tcTourUnterbr.createTask(128, Task.Mode.CONFIRM_START_AND_COMPLETE, taskState, mContext.getString((taskState == 1) ? R.string.friedsped_tourunterbr : R.string.friedsped_tourunterbr_end), "", "");
        taskTourUnterbrechung.setUniqueId(tcTourUnterbr.getTaskId());
        taskTourUnterbrechung.setCompulsory(false);
        taskTourUnterbrechung.setSuppressProblems(Boolean.TRUE);
        taskTourUnterbrechung.setAccentTask(false);
        // The task is disabled, with the "tour not active" text, whenever the tour was not STARTED
        // when rendering began; otherwise the text resource is 0.
        taskTourUnterbrechung.setTaskDisabled(stateAtRenderStart != TourRenderer.TourAppState.STARTED);
        taskTourUnterbrechung.setTaskDisabledStrRes((stateAtRenderStart != TourRenderer.TourAppState.STARTED) ? R.string.tourstate_not_active : 0);
        ret.add(taskTourUnterbrechung);
        return ret;
    }

    /**
     * Chooses the stop builder by job type; any type other than 70 or 71 yields null. The type is
     * stored first so that jobStateToText, called while the stop is built, already sees it.
     */
    protected TourStop createTourStopForJobtyp(int jobTyp, int sortOrder, FvDataList jobData, FvDataList acks, String jobId) throws FvDataException {

        mJobTypId = jobTyp;

        switch (jobTyp) {
            case 70: return createTourStopForJobtyp70(sortOrder, jobData, acks, jobId);
            case 71: return createTourStopForJobtyp71(sortOrder, jobData, acks, jobId);
            default: return null;
        }
    }

    /**
     * Builds a collection stop from jobData. The feature string is the stop id and must parse as a
     * long, and a missing "tpStateID" item throws FvDataException.
     */
    private TourStop createTourStopForJobtyp70(int sortOrder, FvDataList jobData, FvDataList acks, String jobId) throws FvDataException {

        String sId = jobData.getFeature();
        String strJobState = jobData.getItemOrThrow("tpStateID").getValue();
        String appState = jobData.getValueAsString("tpAppState", TourStop.State.OPEN.name());

        // The ack codes are read in two forms: a plain set for membership tests and a timestamped
        // list for start/complete task states.
        Set<Integer> acksThatAreAlreadySent = getAcksThatAreAlreadySent(acks);

        ArrayList<AckDataStandard> acksWithTimeStamp = getAcksWithTimeThatAreAlreadySent(acks);

        ArrayList<Task> arrayTasks = new ArrayList<>();

        // The arrival task is complete-only, and its state is derived from the set of acks already
        // sent.
        TaskContext tcArrived = new TaskContext(mState, "arrived", Long.valueOf(sId), mTaskStatusChangeCallback, 5, 5, 0, 6, mAckDocumentFormatter);
        int tStateArrived = tcArrived.getTaskState(acksThatAreAlreadySent);
        Task taskArrived = tcArrived.createTask(128, Task.Mode.CONFIRM_COMPLETE, tStateArrived, mContext.getString(R.string.friesped_arrived_loading_point), "", "");
        taskArrived.setSuppressProblems(Boolean.TRUE);
        taskArrived.setCompulsory(true);
        mState.taskContexts.put(tcArrived.getTaskId(), tcArrived);
        arrayTasks.add(taskArrived);

        TaskContext tcWaiting = new TaskContext(mState, "waiting", Long.valueOf(sId), mTaskStatusChangeCallback, 8, 9, 0, 11, mAckDocumentFormatter);
        // Waiting uses acks 8 and 9 for start and end; the title shows the start label only while
        // the state is 1.
        int tStateWait = getTaskStateStartComplete(acksWithTimeStamp, 8, 9);
        Task taskWaiting = tcWaiting.createTask(128, Task.Mode.CONFIRM_START_AND_COMPLETE, tStateWait, (tStateWait == 1) ? mContext.getString(R.string.waiting_start) : mContext.getString(R.string.waiting_end), "", "");
        taskWaiting.setSuppressProblems(Boolean.TRUE);
        // Waiting is disabled once loading-end ack 7 exists, and it can only follow the arrival
        // task.
        taskWaiting.setTaskDisabled(acksThatAreAlreadySent.contains(7));
        ArrayList<String> predecessorWaiting = new ArrayList<>();
        predecessorWaiting.add(taskArrived.getUniqueId());
        taskWaiting.setPredecessors(predecessorWaiting);
        arrayTasks.add(taskWaiting);
        mState.taskContexts.put(tcWaiting.getTaskId(), tcWaiting);

        TaskContext tcLoading = new TaskContext(mState, "loading", Long.valueOf(sId), mTaskStatusChangeCallback, 6, 7, 0, 0, mAckDocumentFormatter);
        // Loading uses acks 6 and 7, requires arrival first, and is disabled once ack 14 exists.
        int tStateLoad = getTaskStateStartComplete(acksWithTimeStamp, 6, 7);
        Task taskLoading = tcLoading.createTask(128, Task.Mode.CONFIRM_START_AND_COMPLETE, tStateLoad, (tStateLoad == 1) ? mContext.getString(R.string.loading_start) : mContext.getString(R.string.loading_end), "", "");
        taskLoading.setSuppressProblems(Boolean.TRUE);
        taskLoading.setTaskDisabled(acksThatAreAlreadySent.contains(14));
        taskLoading.setCompulsory(true);
        ArrayList<String> predecessorNav = new ArrayList<>();
        predecessorNav.add(taskArrived.getUniqueId());
        taskLoading.setPredecessors(predecessorNav);
        arrayTasks.add(taskLoading);
        mState.taskContexts.put(tcLoading.getTaskId(), tcLoading);


        //
        // Parse stop data
        //
        String sStopName = createStopName(jobData, "DocTp", "tpItemNo");

        // Address and contact fields are read from numbered tags under "DocTp", and a missing
        // value shows as "n/a".
        String sName = jobData.findValueAsString("DocTp/171", "n/a");
        String sStreet = jobData.findValueAsString("DocTp/172", "n/a");
        String sPlz = jobData.findValueAsString("DocTp/175", "n/a");
        String sLocality = jobData.findValueAsString("DocTp/177", "n/a");
        String sCountry = jobData.findValueAsString("DocTp/174", "n/a");
        String sPhone = jobData.findValueAsString("DocTp/27_34", "n/a");
        String sMail = jobData.findValueAsString("DocTp/178", "n/a");
        String sFax = jobData.findValueAsString("DocTp/27_49", "n/a");
        String sPriorityFlagCode = jobData.findValueAsString("DocTp/27_32", "");
        String sPriorityFlagTime = jobData.findValueAsString("DocTp/27_33", "");

        String priorityString = "";
        int priorityIconResId = 0;

        // Priority codes "0" to "4" set the clock icon: code "0" shows only the HTML-encoded time,
        // and the others prefix a localized label, as in "Label: 10:00". Any other code leaves an
        // empty note and icon id 0.
        if (sPriorityFlagCode.equals("0")) {

            priorityString = TextUtils.htmlEncode(sPriorityFlagTime);
            priorityIconResId = eu.ralvara.app.R.drawable.ic_priority_time;

        } else if (sPriorityFlagCode.equals("1")) {

            priorityString = mContext.getString(R.string.leclerc_priority_time_1) + ": " + TextUtils.htmlEncode(sPriorityFlagTime);
            priorityIconResId = eu.ralvara.app.R.drawable.ic_priority_time;

        } else if (sPriorityFlagCode.equals("2")) {

            priorityString = mContext.getString(R.string.leclerc_priority_time_2) + ": " + TextUtils.htmlEncode(sPriorityFlagTime);
            priorityIconResId = eu.ralvara.app.R.drawable.ic_priority_time;

        } else if (sPriorityFlagCode.equals("3")) {

            priorityString = mContext.getString(R.string.leclerc_priority_time_3) + ": " + TextUtils.htmlEncode(sPriorityFlagTime);
            priorityIconResId = eu.ralvara.app.R.drawable.ic_priority_time;

        } else if (sPriorityFlagCode.equals("4")) {

            priorityString = mContext.getString(R.string.leclerc_priority_time_11) + ": " + TextUtils.htmlEncode(sPriorityFlagTime);
            priorityIconResId = eu.ralvara.app.R.drawable.ic_priority_time;


        }

        String sRefNr = jobData.findValueAsString("DocTp/27_41", "");

        String sNoteTextOri = jobData.findValueAsString("DocTp/182", "");

        // The note HTML is a title in mTitleColor followed by three reference lines from tags
        // 27_55 to 27_57, each shown as "n/a" when absent.
        String loadingRefString = "<big><font color=\"" + mTitleColor + "\">" + mContext.getString(R.string.job_collect) + "</font></big><br><br>" +
                jobData.findValueAsString("DocTp/27_55", "n/a") + "<br>" +
                jobData.findValueAsString("DocTp/27_56", "n/a") + "<br>" +
                jobData.findValueAsString("DocTp/27_57", "n/a") + "<br>";

        // Coordinates are read from tags 188 and 187, and the result's index 0 is used as the
        // latitude and index 1 as the longitude.
        Double[] latLon = parseLatLonFromTokens(jobData, "DocTp/188", "DocTp/187");

        String sExtNoteTextHtml = TextUtils.htmlEncode(sNoteTextOri).replace("\n", "<br>");
        // The short note exists only for notes longer than 150 characters: it takes the first 150
        // characters plus " ...". For shorter notes it is null.
        String sExtNoteTextHtmlShort = (sNoteTextOri.length() > 150) ? TextUtils.htmlEncode(sNoteTextOri.substring(0, 150) + " ...").replace("\n", "<br>") : null;

        // Stop context
        StopContext sc = new StopContext(mState, Long.valueOf(sId), jobId, 20, mCustomStopStatusChangeCallback, sStopName);
        // The problem dropdown uses the collection reasons, which mAckDocProblemFormatter later
        // maps to reason codes.
        sc.setProblemCheckList(createProblemChecklist(70));

        // The abort button is shown only after ack 1. Example: {1,5} shows it, {1,5,8} hides it
        // because waiting started without ack 9, and any set containing 6 hides it. The last two
        // rules run after the others and so override them.
        boolean setAbortButtonVisible = false;

        // Wenn Nav Job gestartet, dann Button aktiviern
        if (acksThatAreAlreadySent.contains(1)) {

            // wenn nicht alle von Ankunft, Beladeanfang, Beladeende, Warten Anfang, Warten Ende vorhanden
            if (!acksThatAreAlreadySent.contains(5) ||
                    !acksThatAreAlreadySent.contains(6) ||
                    !acksThatAreAlreadySent.contains(7) ||
                    !acksThatAreAlreadySent.contains(8) ||
                    !acksThatAreAlreadySent.contains(9)
                    ) {

                setAbortButtonVisible = true;
            }

            // wenn Ankunft vorhanden, aber nicht Beladeanfang und nicht Beladeende und nicht Warten Anfang vorhanden
            if (acksThatAreAlreadySent.contains(5) &&
                    !acksThatAreAlreadySent.contains(6) &&
                    !acksThatAreAlreadySent.contains(7) &&
                    !acksThatAreAlreadySent.contains(8)
                    ) {

                setAbortButtonVisible = true;
            }

            // wenn Warten Ende vorhanden, aber weder Beladeanfang noch Beladeende
            if (acksThatAreAlreadySent.contains(9) &&
                    !acksThatAreAlreadySent.contains(6) &&
                    !acksThatAreAlreadySent.contains(7)
                    ) {

                setAbortButtonVisible = true;
            }

            // wenn warten Anfang, aber kein warten ende
            if (acksThatAreAlreadySent.contains(8) &&
                    !acksThatAreAlreadySent.contains(9)
                    ) {

                setAbortButtonVisible = false;
            }

            // wenn Beladeanfang
            if (acksThatAreAlreadySent.contains(6)) {

                setAbortButtonVisible = false;
            }

        }

        // The stop context is registered under the same id as the stop so that later actions on
        // the stop can find it.
        mState.stopContexts.put(sId, sc);
        TourStop stop = new TourStop();
        stop.setUniqueId(sId);
        stop.setStopType(mContext.getString(R.string.job_collect));
        stop.setItemNo(sRefNr);
        stop.setName(sName);
        stop.setStreet(sStreet);
        stop.setPostcode(sPlz);
        stop.setCity(sLocality);
        stop.setCountry(sCountry);
        stop.setPhoneNumbers(new ArrayList<>());
        stop.setLat(latLon[0]);
        stop.setLng(latLon[1]);
        stop.setArrivalPlanned(null);
        stop.setDeparturePlanned(null);
        stop.setArrivalEta(null);
        stop.setDepartureEta(null);
        stop.setNote(sNoteTextOri);
        stop.setNoteHtml(loadingRefString);
        stop.setExtendedNoteHtml(sExtNoteTextHtml);
        stop.setExtendedNoteHtmlShort(sExtNoteTextHtmlShort);
        stop.setTasks(arrayTasks);
        stop.setSortOrder(sortOrder);
        // An unrecognized or absent tpAppState falls back to OPEN.
        stop.setState(tourStopStateFromString(appState, TourStop.State.OPEN));
        stop.setStateText(jobStateToText(strJobState));
        stop.setProblemChecklist(sc.getProblemChecklist());
        stop.setPriorityNote(priorityString);
        stop.setPriorityIconResId(priorityIconResId);
        stop.problemButtonVisible = setAbortButtonVisible;

        // The stop and its context are linked last, so the completion callback can read the stop
        // type and shipments through sc.getStop().
        stop.setShipments(createShipmentListForStop(jobData));
        sc.setStop(stop);
        return stop;

    }

    /**
     * Builds a delivery stop. It mirrors the collection builder, but it uses unloading labels,
     * different address tags and the delivery problem reasons.
     */
    private TourStop createTourStopForJobtyp71(int sortOrder, FvDataList jobData, FvDataList acks, String jobId) throws FvDataException {

        String sId = jobData.getFeature();
        String strJobState = jobData.getItemOrThrow("tpStateID").getValue();
        String appState = jobData.getValueAsString("tpAppState", TourStop.State.OPEN.name());

        Set<Integer> acksThatAreAlreadySent = getAcksThatAreAlreadySent(acks);

        ArrayList<AckDataStandard> acksWithTimeStamp = getAcksWithTimeThatAreAlreadySent(acks);

        ArrayList<Task> arrayTasks = new ArrayList<>();

        TaskContext tcArrived = new TaskContext(mState, "arrived", Long.valueOf(sId), mTaskStatusChangeCallback, 5, 5, 0, 6, mAckDocumentFormatter);
        int tStateArrived = tcArrived.getTaskState(acksThatAreAlreadySent);
        Task taskArrived = tcArrived.createTask(128, Task.Mode.CONFIRM_COMPLETE, tStateArrived, mContext.getString(R.string.friesped_arrived_unloading_point), "", "");
        taskArrived.setSuppressProblems(Boolean.TRUE);
        taskArrived.setCompulsory(true);
        mState.taskContexts.put(tcArrived.getTaskId(), tcArrived);
        arrayTasks.add(taskArrived);

        TaskContext tcWaiting = new TaskContext(mState, "waiting", Long.valueOf(sId), mTaskStatusChangeCallback, 8, 9, 0, 11, mAckDocumentFormatter);
        int tStateWait = getTaskStateStartComplete(acksWithTimeStamp, 8, 9);
        Task taskWaiting = tcWaiting.createTask(128, Task.Mode.CONFIRM_START_AND_COMPLETE, tStateWait, (tStateWait == 1) ? mContext.getString(R.string.waiting_start) : mContext.getString(R.string.waiting_end), "", "");
        taskWaiting.setSuppressProblems(Boolean.TRUE);
        taskWaiting.setTaskDisabled(acksThatAreAlreadySent.contains(7));
        ArrayList<String> predecessorWaiting = new ArrayList<>();
        predecessorWaiting.add(taskArrived.getUniqueId());
        taskWaiting.setPredecessors(predecessorWaiting);
        arrayTasks.add(taskWaiting);
        mState.taskContexts.put(tcWaiting.getTaskId(), tcWaiting);

        // The unloading context differs from loading in its fourth ack argument, 13; task states
        // still come from acks 6 and 7.
        TaskContext tcUnloading = new TaskContext(mState, "unloading", Long.valueOf(sId), mTaskStatusChangeCallback, 6, 7, 0, 13, mAckDocumentFormatter);
        int tStateLoad = getTaskStateStartComplete(acksWithTimeStamp, 6, 7);
        Task taskUnloading = tcUnloading.createTask(128, Task.Mode.CONFIRM_START_AND_COMPLETE, tStateLoad, (tStateLoad == 1) ? mContext.getString(R.string.unloading_start) : mContext.getString(R.string.unloading_end), "", "");
        taskUnloading.setSuppressProblems(Boolean.TRUE);
        taskUnloading.setTaskDisabled(acksThatAreAlreadySent.contains(14));
        taskUnloading.setCompulsory(true);
        ArrayList<String> predecessorNav = new ArrayList<>();
        predecessorNav.add(taskArrived.getUniqueId());
        taskUnloading.setPredecessors(predecessorNav);
        arrayTasks.add(taskUnloading);
        mState.taskContexts.put(tcUnloading.getTaskId(), tcUnloading);


        //
        // Parse stop data
        //
        String sStopName = createStopName(jobData, "DocTp", "tpItemNo");

        // The delivery address comes from tags 165 to 170, not from the tags that the collection
        // stop uses.
        String sName = jobData.findValueAsString("DocTp/165", "n/a");
        String sStreet = jobData.findValueAsString("DocTp/166", "n/a");
        String sPlz = jobData.findValueAsString("DocTp/169", "n/a");
        String sLocality = jobData.findValueAsString("DocTp/170", "n/a");
        String sCountry = jobData.findValueAsString("DocTp/168", "n/a");
        String sPhone = jobData.findValueAsString("DocTp/27_37", "n/a");
        String sFax = jobData.findValueAsString("DocTp/27_36", "n/a");
        String sMail = jobData.findValueAsString("DocTp/190", "n/a");
        String sSchnittstelle = jobData.findValueAsString("DocTp/27_50", "n/a");
        String sRefNr = jobData.findValueAsString("DocTp/27_41", "");
        String sPriorityFlagCode = jobData.findValueAsString("DocTp/27_32", "");
        String sPriorityFlagTime = jobData.findValueAsString("DocTp/27_33", "");

        String priorityString = "";
        int priorityIconResId = 0;

        if (sPriorityFlagCode.equals("0")) {

            priorityString = TextUtils.htmlEncode(sPriorityFlagTime);
            priorityIconResId = eu.ralvara.app.R.drawable.ic_priority_time;

        } else if (sPriorityFlagCode.equals("1")) {

            priorityString = mContext.getString(R.string.leclerc_priority_time_1) + ": " + TextUtils.htmlEncode(sPriorityFlagTime);
            priorityIconResId = eu.ralvara.app.R.drawable.ic_priority_time;

        } else if (sPriorityFlagCode.equals("2")) {

            priorityString = mContext.getString(R.string.leclerc_priority_time_2) + ": " + TextUtils.htmlEncode(sPriorityFlagTime);
            priorityIconResId = eu.ralvara.app.R.drawable.ic_priority_time;

        } else if (sPriorityFlagCode.equals("3")) {

            priorityString = mContext.getString(R.string.leclerc_priority_time_3) + ": " + TextUtils.htmlEncode(sPriorityFlagTime);
            priorityIconResId = eu.ralvara.app.R.drawable.ic_priority_time;

        } else if (sPriorityFlagCode.equals("4")) {

            priorityString = mContext.getString(R.string.leclerc_priority_time_11) + ": " + TextUtils.htmlEncode(sPriorityFlagTime);
            priorityIconResId = eu.ralvara.app.R.drawable.ic_priority_time;


        }


        String sNoteTextOri = jobData.findValueAsString("DocTp/182", "");

        // The note title uses the delivery label, and createTourStopForJobtyp71 also sets that
        // label as the stop type, so completion reports status-0 shipments as 600.
        String loadingRefString = "<big><font color=\"" + mTitleColor + "\">" + mContext.getString(R.string.job_deliver) + "</font></big><br><br>" +
                jobData.findValueAsString("DocTp/27_55", "n/a") + "<br>" +
                jobData.findValueAsString("DocTp/27_56", "n/a") + "<br>" +
                jobData.findValueAsString("DocTp/27_57", "n/a") + "<br>";

        Double[] latLon = parseLatLonFromTokens(jobData, "DocTp/188", "DocTp/187");

        String sExtNoteTextHtml = TextUtils.htmlEncode(sNoteTextOri).replace("\n", "<br>");
        String sExtNoteTextHtmlShort = (sNoteTextOri.length() > 150) ? TextUtils.htmlEncode(sNoteTextOri.substring(0, 150) + " ...").replace("\n", "<br>") : null;

        // Stop context
        StopContext sc = new StopContext(mState, Long.valueOf(sId), jobId, 20, mCustomStopStatusChangeCallback, sStopName);
        // The delivery reasons replace the customer-refusal reason with the not-ready-for-loading
        // reason.
        sc.setProblemCheckList(createProblemChecklist(71));

        // The abort visibility rules are the same as for collection stops: shown only after ack 1,
        // and hidden while waiting is open or after unloading start.
        boolean setAbortButtonVisible = false;

        // Wenn Nav Job gestartet, dann Button aktiviern
        if (acksThatAreAlreadySent.contains(1)) {

            // wenn nicht alle von Ankunft, Entladeanfang, Entladeende, Warten Anfang, Warten Ende vorhanden
            if (!acksThatAreAlreadySent.contains(5) ||
                    !acksThatAreAlreadySent.contains(6) ||
                    !acksThatAreAlreadySent.contains(7) ||
                    !acksThatAreAlreadySent.contains(8) ||
                    !acksThatAreAlreadySent.contains(9)
                    ) {

                setAbortButtonVisible = true;
            }

            // wenn Ankunft vorhanden, aber nicht Entladeanfang und nicht Entladeende und nicht Warten Anfang vorhanden
            if (acksThatAreAlreadySent.contains(5) &&
                    !acksThatAreAlreadySent.contains(6) &&
                    !acksThatAreAlreadySent.contains(7) &&
                    !acksThatAreAlreadySent.contains(8)
                    ) {

                setAbortButtonVisible = true;
            }

            // wenn Warten Ende vorhanden, aber weder Entladeanfang noch Entladeende
            if (acksThatAreAlreadySent.contains(9) &&
                    !acksThatAreAlreadySent.contains(6) &&
                    !acksThatAreAlreadySent.contains(7)
                    ) {

                setAbortButtonVisible = true;
            }

            // wenn warten Anfang, aber kein warten ende
            if (acksThatAreAlreadySent.contains(8) &&
                    !acksThatAreAlreadySent.contains(9)
                    ) {

                setAbortButtonVisible = false;
            }

            // wenn Entladeanfang
            if (acksThatAreAlreadySent.contains(6)) {

                setAbortButtonVisible = false;
            }

        }

        mState.stopContexts.put(sId, sc);
        TourStop stop = new TourStop();
        stop.setUniqueId(sId);
        stop.setStopType(mContext.getString(R.string.job_deliver));
        stop.setItemNo(sRefNr);
        stop.setName(sName);
        stop.setStreet(sStreet);
        stop.setPostcode(sPlz);
        stop.setCity(sLocality);
        stop.setCountry(sCountry);
        stop.setPhoneNumbers(new ArrayList<>());
        stop.setLat(latLon[0]);
        stop.setLng(latLon[1]);
        stop.setArrivalPlanned(null);
        stop.setDeparturePlanned(null);
        stop.setArrivalEta(null);
        stop.setDepartureEta(null);
        stop.setNote(sNoteTextOri);
        stop.setNoteHtml(loadingRefString);
        stop.setExtendedNoteHtml(sExtNoteTextHtml);
        stop.setExtendedNoteHtmlShort(sExtNoteTextHtmlShort);
        stop.setTasks(arrayTasks);
        stop.setSortOrder(sortOrder);
        stop.setState(tourStopStateFromString(appState, TourStop.State.OPEN));
        stop.setStateText(jobStateToText(strJobState));
        stop.setProblemChecklist(sc.getProblemChecklist());
        stop.setPriorityNote(priorityString);
        stop.setPriorityIconResId(priorityIconResId);

        stop.setShipments(createShipmentListForStop(jobData));
        stop.problemButtonVisible = setAbortButtonVisible;
        sc.setStop(stop);
        return stop;

    }


    /**
     * Maps a job state code to a localized label; unknown codes fall back to the "new" label. A
     * null argument would throw in the string switch.
     */
    @Override
    protected String jobStateToText(String strJobstate) {

        switch (strJobstate) {

            case "1":
                return mContext.getString(R.string.tourstops_label_state_new);
            case "2":
                return mContext.getString(R.string.arrived);
            case "5":
                return mContext.getString(R.string.job_arrived);
            case "6":
                // Codes 6 and 7 read mJobTypId, so the label matches the job type of the most
                // recently built stop, not necessarily this one.
                if (mJobTypId ==70) {
                    return mContext.getString(R.string.loading_start);
                } else {
                    return mContext.getString(R.string.unloading_start);
                }
            case "7":
                if (mJobTypId ==70) {
                    return mContext.getString(R.string.loading_end);
                } else {
                    return mContext.getString(R.string.unloading_end);
                }
            case "8":
                return mContext.getString(R.string.waiting_start);
            case "9":
                return mContext.getString(R.string.waiting_end);
            case "13":
                return mContext.getString(R.string.friedsped_ack_shipment_state_feedback);
            case "15":
                return mContext.getString(R.string.done);
            case "16":
                return mContext.getString(R.string.tourstops_label_state_aborted);
            default:
                return mContext.getString(R.string.tourstops_label_state_new);
        }

    }

    /**
     * The problem button shows the abort label whatever the ack code.
     */
    @Override
    public int getProblemButtonTxtStringResource(int ackCode) {
        return R.string.tourstop_abort_button;
    }

    /**
     * Builds the one-item problem checklist; its dropdown starts on the starred "choose"
     * placeholder.
     */
    protected ArrayList<ChecklistItem> createProblemChecklist(int jobTyp) {
        ArrayList<ChecklistItem> problemChecklist = new ArrayList<>();
        String options = null;
        // For job types other than 70 and 71, options stays null and the item is created without
        // options.
        if(jobTyp == 70){
            options = mContext.getString(R.string.devconfig_report_spinner_chose) + "*," +
                    mContext.getString(R.string.friedsped_problem_refusal_customer) + "," +
                    mContext.getString(R.string.friedsped_problem_out_of_opening_hours) + "," +
                    mContext.getString(R.string.friedsped_problem_waiting_time_too_long);
        } else if(jobTyp == 71) {

            options =  mContext.getString(R.string.devconfig_report_spinner_chose) + "*," +
                    mContext.getString(R.string.friedsped_problem_not_ready_for_loading) + "," +
                    mContext.getString(R.string.friedsped_problem_out_of_opening_hours) + "," +
                    mContext.getString(R.string.friedsped_problem_waiting_time_too_long);

        }
        ChecklistItem problemReason = ChecklistItem.createDummy("0", 0, mContext.getString(R.string.reason), ChecklistItem.ValueType.DROPDOWN, options, false);
        problemChecklist.add(problemReason);
        return problemChecklist;
    }

    /**
     * Collects the shipments from the optional "SubItems" list; a missing list gives an empty
     * result.
     */
    private List<Shipment> createShipmentListForStop(FvDataList jobData) {

        List<Shipment> shipments = new ArrayList<>();
        FvDataList fvShipments = jobData.getItem("SubItems", FvDataList.class);

        if (fvShipments != null) {

            // Children that are not lists are skipped, and so are entries that parseShipment turns
            // into null.
            for (IFvData fvDataIfc : fvShipments) {

                if (fvDataIfc instanceof FvDataList) {

                    FvDataList fvShipment = (FvDataList) fvDataIfc;

                    Shipment shipment = parseShipment(fvShipment, false);

                    if (shipment != null) shipments.add(shipment);

                }
            }
        }

        return shipments;
    }

    /**
     * Sends a change request for the shipment, then queries it by id and parses the item stored
     * under the shipment id. Any exception is logged, and null is returned then or when nothing is
     * found.
     */
    @Override
    public Shipment onChangeShipmentData(TransactionManager tm, int requestor, String shipmentID, String orderID, String newStateId, FvDataList changedProperties, FvDataList original) {
        QueryUtilities.queryChangeShipmentReq(tm, requestor, shipmentID, orderID);
        Future<FvDataList> future = QueryUtilities.startQueryShipmentById(tm, requestor, shipmentID);
        try {
            FvDataList result = QueryUtilities.extractShipmentById(future);
            if (result != null) {
                // The query result is keyed by shipment id, and the item under that key is parsed
                // in query mode (fromRST true).
                result = (FvDataList) result.getItem(shipmentID);
                if (result != null) {
                    return parseShipment(result, true);
                }
            }
        } catch (Exception e) {
            Trace.e(TAG, "onChangeShipmentData: shipment query failed for " + shipmentID, e);
        }
        return null;
    }

    /**
     * Turns one shipment list into a Shipment; a null input gives null.
     */
    private Shipment parseShipment(FvDataList data, boolean fromRST) {

        if (data == null) return null;

        Shipment shipment = new Shipment();

        String sId = data.getFeature();

        String shipmentStateID;
        // Query results keep the state under "StateID", while job data uses "shipmentStateID";
        // both default to "0".
        if (fromRST) {
            shipmentStateID = data.findValueAsString("StateID", "0");
        } else {
            shipmentStateID = data.findValueAsString("shipmentStateID", "0");
        }
        String shipmentRef01 = data.findValueAsString("DocShip/162", "");
        String shipmentRef02 = data.findValueAsString("DocShip/177", "");
        String productName = data.findValueAsString("DocShip/188", "");
        String numberPallets = data.findValueAsString("DocShip/187", "0");

        // Art der Palietten! zB Europalette
        String palletType1 = data.findValueAsString("DocShip/175", "");
        String palletType2 = data.findValueAsString("DocShip/179", "");

        // Recepient
        String name1 = data.findValueAsString("DocShip/27_3", "");
        String name2 = data.findValueAsString("DocShip/27_4", "");
        String country = data.findValueAsString("DocShip/27_8", "");
        String zip = data.findValueAsString("DocShip/27_9", "");
        String town = data.findValueAsString("DocShip/27_6", "");

        // Sendungsnummer
        String sSendungsNr1 = data.findValueAsString("DocShip/165", "");

        String productBarcode = data.findValueAsString("DocShip/178", "");
        // The position number and the state are parsed with Integer.parseInt, so a non-numeric
        // value throws NumberFormatException out of this method.
        int nPositionsNr = Integer.parseInt(data.findValueAsString("DocShip/172", "0"));

        shipment.setUniqueId(sId);
        shipment.setStatus(Integer.parseInt(shipmentStateID));
        shipment.setNumberPallets(numberPallets);
        // The two pallet types are joined with a space, for example "EUR" and "X" give "EUR X"; an
        // empty second type leaves only the first.
        shipment.setPalletType(palletType1 + (StringUtils.isEmpty(palletType2) ? "" : " " + palletType2));
        shipment.setName1(name1);
        shipment.setName2(name2);
        shipment.setCountry(country);
        shipment.setZIP(zip);
        shipment.setTown(town);
        shipment.setProductName(productName);
        shipment.setShipmentRef01(shipmentRef01);
        shipment.setShipmentRef02(shipmentRef02);
        shipment.setSendungNr1(sSendungsNr1);
        shipment.setProductBarcode(productBarcode);
        shipment.setPositionsNr(nPositionsNr);
        shipment.setCustomerShipmentType(Shipment.CustomerShipmentType.VIEW_TYPE_FRIEDSPED);

        return shipment;
    }

    /**
     * Problems at tour level are suppressed for this renderer.
     */
    @Override
    public boolean suppressTourProblems() {
        return true;
    }
}
