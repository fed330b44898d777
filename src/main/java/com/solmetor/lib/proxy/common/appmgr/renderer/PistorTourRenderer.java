/*
 * Turns the tour manager's data tree into Tour, TourStop and Task models for job types 63, 64 and
 * 65, and hands every other type to the superclass. createTour reads the tour header and the ack
 * history, then builds one stop per job; each builder registers its StopContext and TaskContexts
 * in mState so later status callbacks can find them. Anonymous formatters encode checklists into
 * ack documents, and parsers rebuild checklists from the history, so data already sent reappears
 * as finished tasks. The signature and confirmation callbacks store checklists per job id; rebuilt
 * stops read these maps to lock tasks, and the stop COMPLETE action sends them.
 */
package com.solmetor.lib.proxy.common.appmgr.renderer;

import android.text.TextUtils;

import com.torlerel.android.comp.config.ConfigErrorCodes;
import com.torlerel.android.comp.config.IConfig;
import com.torlerel.android.comp.filesend.IFileSendMgr;
import com.torlerel.android.util.DateTimeUtils;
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
import com.solmetor.lib.proxy.common.appmgr.TourRenderer.TourAppState;
import com.solmetor.lib.proxy.common.navimgr.INaviMgr;
import com.solmetor.lib_string_res.R;

import eu.ralvara.common.model.ChecklistItem;
import eu.ralvara.common.model.ListItem;
import eu.ralvara.common.model.Task;
import eu.ralvara.common.model.Tour;
import eu.ralvara.common.model.TourStop;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Extends the superclass renderer with three stop builders, its own task and stop callbacks and
 * alarm-validity rendering; all of these are instance fields, so the two saved-checklist maps live
 * exactly as long as this renderer object.
 */
public class PistorTourRenderer extends CargoFleetTourRenderer {

    /**
     * Runs the superclass loading first, then loads the ack-timing component through the runtime;
     * the same instance is asked to check timings later, when a stop completes.
     */
    @Override
    public void onLoad() {
        super.onLoad();
        com.torlerel.rt.core.Runtime.load(compCheckPistorAckTimings);
    }

    private static final String TAG = "PistorTourRenderer";
    /**
     * Created together with the renderer under the identifier "PISTACKTIME"; onLoad hands it to
     * the runtime, and the stop COMPLETE branch calls checkTimingsForStopId on it with the job id.
     */
    private CompCheckPistorAckTimings compCheckPistorAckTimings = new CompCheckPistorAckTimings("PISTACKTIME");

    /**
     * Used only by the begin-loading and begin-unloading tasks. When the reported state is 3 it
     * cancels a running route through the NaviMgr component and skips that step if the component
     * is absent. In every state it then delegates to mTaskStatusChangeCallback and returns that
     * callback's result unchanged, so ack sending stays with the shared callback.
     */
    TaskStatusChangeCallback mStopNaviStatusChangeCallback = new TaskStatusChangeCallback() {
        @Override
        public int onStatusChange(TaskContext taskContext, int taskState) {
            if (taskState == 3) {
                // work at the stop has begun, an active route is no longer needed
                INaviMgr naviMgr = (INaviMgr) com.torlerel.rt.core.Runtime.getComponent("NaviMgr");
                if (naviMgr != null) {
                    naviMgr.cancelRouteIfActive();
                }
            }
            return mTaskStatusChangeCallback.onStatusChange(taskContext, taskState);
        }
    };

    /**
     * Fills the single comment item of the location-issue checklist from field 170 of a sent ack
     * document. An empty comment leaves the item untouched, and a null document or list skips the
     * work. A missing field or an empty list (get(0) throws) ends in the catch, so the checklist
     * keeps its blank comment.
     */
    private AckDocumentParser mLocationIssueDocumentParser = new AckDocumentParser() {
        @Override
        public void parseAckDocument(FvDataList ackDoc, ArrayList<ChecklistItem> checkList) {
            try {
                if (ackDoc != null && checkList != null && checkList.get(0) != null) {
                    String comment = ackDoc.getItemOrThrow("170").getValue();
                    if (!StringUtils.isEmpty(comment)) {
                        checkList.get(0).setValue(comment);
                    }
                }
            } catch (Exception x) {
                // do nothing
            }
        }
    };

    /**
     * Wraps one job's properties into a JobContainer list with one Catalog entry and one JobItem.
     * The job id fills UniqueID and OrderID, field 164 fills AuftragNr1, and the props list is
     * inserted whole under Doc. Three named items from docContext go into DocContext; props and
     * docContext are both read directly, so neither may be null.
     */
    @Override
    public FvDataList getJobContainerTourStop(FvDataList docContext, long jobId, FvDataList props) {
        String ModelName = "JobContainer";

        // A missing field gives an empty JobtypID rather than an exception.
        String jobTypId = props.getValueAsString("27_44", "");
        // change jobs of type "63" with DocTp type "ED" to jobs of type "65"
        if ("63".equals(jobTypId)) {
            String docTpTypId = props.getValueAsString("27_38", "");
            if ("ED".equals(docTpTypId)) {
                jobTypId = "65";
            }
        }

        String vec = props.getValueAsString("27_41", "");
        String refItemNbr = props.getValueAsString("162", "");
        String orderNbr = props.getValueAsString("164", "");

        // ItemNo reads field 164 again instead of using orderNbr, so ItemNo and AuftragNr1 always
        // hold the same value. AckUri and both class ids are constants.
        return new FvDataList.Builder(ModelName)
        .insertList(new FvDataList.Builder("Catalog")
            .insertList(new FvDataList.Builder("CatalogItem")
                .insertString("UniqueID", String.valueOf(jobId))
                .insertString("AuftragNr1", orderNbr)
                .insertString("Type", "Job_Partial")
                .insertLong("Version", 1L)
            )
        )
        .insertList(new FvDataList.Builder("Items")
            .insertList(new FvDataList.Builder("JobItem")
                .insertString("UniqueID", String.valueOf(jobId))
                .insertString("JobtypID", jobTypId)
                .insertString("ClassID", "2")
                .insertString("OrderID", String.valueOf(jobId))
                .insertString("ItemNo", props.getValueAsString("164", ""))
                .insertString("SeqNo", props.getValueAsString("160", ""))
                .insertString("RefItemNo", refItemNbr)
                .insertString("RefClassID", "1")
                .insertString("AckUri", "fleetdev://")
                .insertString("EquipmentID", vec)
                .insertList(new FvDataList("DocContext")
                    .insertItem(docContext.getItem("OrderId"))
                    .insertItem(docContext.getItem("ApplId"))
                    .insertItem(docContext.getItem("GATSCtx")))
                .insertList(new FvDataList("Doc")
                    .insertAll(props)))).toFvList();
    }

    /**
     * Picks the stop builder by numeric job type. Types 63 and 64 also receive the configured
     * deposit entries, type 65 gets none, and only the superclass path receives tourItemNo.
     * Whatever the superclass returns for other types, including null, goes straight back to
     * createTour, which logs a null result as an unknown job type.
     */
    protected TourStop createTourStopForJobtyp(int jobTypId, int sortOrder, FvDataList jobList, FvDataList ack5Doc, String tourId, String pfandgebindeEntries[], String tourItemNo) throws FvDataException {

        switch (jobTypId) {
            case 63:
                return createTourStopForJobtyp63(sortOrder, jobList, ack5Doc, tourId, jobTypId, pfandgebindeEntries);
            case 64:
                return createTourStopForJobtyp64(sortOrder, jobList, ack5Doc, tourId, jobTypId, pfandgebindeEntries);
            case 65:
                return createTourStopForJobtyp65(sortOrder, jobList, ack5Doc, tourId, jobTypId);
            default:
                return super.createTourStopForJobtyp(jobTypId, sortOrder, jobList, ack5Doc, tourId, tourItemNo);
        }
    }

    /**
     * Signature checklists saved when a type 63 signature task reaches state 3, keyed by job id
     * string. An entry makes a rebuilt stop lock its transport and deposit tasks, blocks pausing
     * and shows the signature as done. The stop COMPLETE action reads the entry to build the
     * completion ack. Nothing in this class removes entries.
     */
    private Map<String, ArrayList<ChecklistItem>> stopSignatureChecklists = new HashMap<>();

    /**
     * The same for type 64 confirmation tasks: filled by mConfirmStatusChangeCallback and read by
     * the type 64 builder, createTaskConfirmStop and the COMPLETE action.
     */
    private Map<String, ArrayList<ChecklistItem>> stopConfirmChecklists = new HashMap<>();

    /**
     * Builds a type 63 stop, labelled with the job_deliver string. Task order: begin unloading,
     * break, coffee, complaint history and a new complaint, transport history and a new transport,
     * deposit history and a new deposit, location issue, signature. The complaint, transport,
     * deposit and signature tasks list begin unloading as their only predecessor. An
     * FvDataException or a number parse failure propagates, and createTour then skips this job.
     */
    private TourStop createTourStopForJobtyp63(int sortOrder, FvDataList jobList, FvDataList ack5Doc, String tourId, int jobTypId, String pfandgebindeEntries[]) throws FvDataException {

        // jobList: 0_ = JobID
        String jobId0_ = jobList.getFeature();

        // The list's feature is the job id string that keys every context and map in this class;
        // Long.valueOf throws later if it is not numeric. tpStateID is required: a missing item
        // throws here and the job is skipped. Its value drives the break and coffee states and the
        // stop's state text.
        String tpStateId = jobList.getItemOrThrow("tpStateID").getValue();
        // A missing tpAppState is read as OPEN; the second argument is the fallback handed to the
        // superclass parser.
        TourStop.State state = tourStopStateFromString(jobList.getValueAsString("tpAppState", TourStop.State.OPEN.name()), TourStop.State.OPEN);

        // ack5Doc: Acks and ReasonActions to build tasks
        Set<Integer> ackStateSet = getAcksThatAreAlreadySent(ack5Doc);
        // A saved signature checklist means the signature was taken locally, even when the
        // completion ack has not been sent yet.
        boolean disableStateHandlingTasks = false;

        ArrayList<ChecklistItem> checkList = stopSignatureChecklists.get(jobId0_);
        if(checkList != null){
            disableStateHandlingTasks = true;
        }

        // populate stop and tasks
        ArrayList<Task> tasks = new ArrayList<>();

        // begin unloading
        Task task = createTaskBeginUnloading(jobId0_, ackStateSet, ack5Doc);
        tasks.add(task);

        // Break and coffee are built from tpStateID and the stop state, not from the set of sent
        // acks.
        tasks.add(createTaskBreak(jobId0_, tpStateId, ack5Doc, state));

        tasks.add(createTaskCoffee(jobId0_, tpStateId, ack5Doc, state));

        // complaint
        int numHistory = 0;
        // Complaint history comes from ack state "14" documents; the result is only a presence
        // check that decides whether history tasks are added.
        FvDataList hist = findAckHistoryDoc(ack5Doc, "14");
        if (hist != null) {
            // The count becomes the suffix of the new complaint's id so that ids do not collide:
            // two history documents give complaint_0 and complaint_1, and the new task becomes
            // complaint_2.
            numHistory = addHistoryTaskComplaint(tasks, ack5Doc, "14", jobId0_);
        }
        Task tentry = createTaskComplaint(jobId0_, ackStateSet, ack5Doc, numHistory);
        ArrayList<String> predecessors = new ArrayList<>();
        predecessors.add(task.getUniqueId());
        tentry.setPredecessors(predecessors);
        tasks.add(tentry);

        // lhm/transporthilfsmittel
        numHistory = 0;
        // Transport history uses ack state "5"; addHistoryTaskTransport keeps only the documents
        // that carry field 170.
        hist = findAckHistoryDoc(ack5Doc, "5");
        if (hist != null) {
            numHistory = addHistoryTaskTransport(tasks, ack5Doc, "5", jobId0_);
        }
        // For type 63 the new transport task is never compulsory, unlike type 64.
        tentry = createTaskTransport(jobId0_, ackStateSet, ack5Doc, false, numHistory);
        predecessors = new ArrayList<>();
        predecessors.add(task.getUniqueId());
        tentry.setPredecessors(predecessors);
        // Once a signature is saved, the transport entry stays visible but is disabled with an
        // explanatory resource; the else branch resets both values explicitly.
        if (disableStateHandlingTasks) {
            tentry.setTaskDisabled(true);
            tentry.setTaskDisabledStrRes(R.string.pistor_diable_tasks_after_signature);
        } else {
            tentry.setTaskDisabled(false);
            tentry.setTaskDisabledStrRes(0);
        }
        tasks.add(tentry);

        // pfandgebinde
        numHistory = 0;
        // Deposit history shares ack state "5" with transport. addHistoryTaskPfand separates them
        // by keeping only documents with field 171, so one ack can yield both a transport and a
        // deposit history task.
        hist = findAckHistoryDoc(ack5Doc, "5");
        if(hist != null){
            numHistory = addHistoryTaskPfand(tasks, ack5Doc, "5", jobId0_);
        }
        // Not compulsory; the items come from pfandgebindeEntries, and a null or empty array
        // yields a task with no items.
        tentry = createTaskPfand(jobId0_, ackStateSet, ack5Doc, false, numHistory, pfandgebindeEntries);
        predecessors = new ArrayList<>();
        predecessors.add(task.getUniqueId());
        tentry.setPredecessors(predecessors);
        if (disableStateHandlingTasks) {
            tentry.setTaskDisabled(true);
            tentry.setTaskDisabledStrRes(R.string.pistor_diable_tasks_after_signature);
        } else {
            tentry.setTaskDisabled(false);
            tentry.setTaskDisabledStrRes(0);
        }
        tasks.add(tentry);

        // location issue
        tasks.add(createTaskStopLocationIssue(jobId0_, ackStateSet, ack5Doc));

        // Field 165 of DocTp becomes both the stop's displayed name and part of the signature
        // note; "n/a" when absent.
        String stopItemNo = jobList.findValueAsString("DocTp/165", "n/a");

        // The signature task waits for begin unloading and uses the set of sent acks to decide
        // whether it is open or done.
        Task signatureTask = createTaskSignature(jobList, jobId0_, ackStateSet, task.getUniqueId(), ack5Doc, stopItemNo);
        tasks.add(signatureTask);

        // compose data
        String stopName = createStopName(jobList, "DocTp", "tpItemNo");

        String stopStreet = jobList.findValueAsString("DocTp/166","n/a");

        String stopPostCode = jobList.findValueAsString("DocTp/169","n/a");

        String stopCity = jobList.findValueAsString("DocTp/170","n/a");

        String stopCountry = jobList.findValueAsString("DocTp/168","n/a");

        String stopContactPhone = jobList.findValueAsString("DocTp/27_37","n/a");
        String stopContactName = jobList.findValueAsString("DocTp/27_36","n/a");

        String stopScheduledStart = jobList.findValueAsString("DocTp/190","n/a");

        String stopScheduledEnd = jobList.findValueAsString("DocTp/27_50","n/a");

        // Without field 27_26 the item number falls back to the name built by createStopName.
        String stopSuppliersStopId = jobList.findValueAsString("DocTp/27_26", stopName);

        String stopNote = jobList.findValueAsString("DocTp/182", "");
        // Only the field values pass through htmlEncode; the colour and the string resources are
        // inserted as they are.
        String stopNoteHtml = "<big><font color=\"" + mTitleColor + "\">" + mContext.getString(R.string.job_deliver) + "</font></big><br><br>" +
                              mContext.getString(R.string.contact_name) + ": " + TextUtils.htmlEncode(stopContactName) + "<br>" +
                              mContext.getString(R.string.contact_phone) + ": " + TextUtils.htmlEncode(stopContactPhone) + "<br><br>" +
                              mContext.getString(R.string.job_scheduled_start) + ": " + TextUtils.htmlEncode(stopScheduledStart) + "<br>" +
                              mContext.getString(R.string.job_scheduled_end) + ": " + TextUtils.htmlEncode(stopScheduledEnd) + "<br>";
        // Newlines become <br> after encoding, so the encoding step cannot escape the inserted
        // tags.
        String stopExtendedNoteHtml = "<big><font color=\"" + mTitleColor + "\">" + mContext.getString(R.string.job_description) +
                "</font></big>" + " <br> <br>" + TextUtils.htmlEncode(stopNote).replace("\n", "<br>");
        String stopExtendedNoteHtmlShort = null;
        String noteShort = null;
        // Example: a 200-character note keeps its first 150 characters plus " ..."; a note of 150
        // characters or fewer leaves the short HTML null. The text is cut before encoding, so no
        // HTML entity is split.
        if (stopNote.length() > 150) {
            noteShort = stopNote.substring(0, 150) + " ...";
            stopExtendedNoteHtmlShort = "<big><font color=\"" + mTitleColor + "\">" + mContext.getString(R.string.job_description) +
                    "</font></big>" + " <br> <br>" + TextUtils.htmlEncode(noteShort).replace("\n", "<br>");
        }

        // Index 0 of the returned pair is used as latitude and index 1 as longitude below.
        Double[] latLng = parseLatLonFromTokens(jobList, "DocTp/185", "DocTp/183");

        // create new stopContext
        StopContext stopContext = new StopContext(mState, Long.valueOf(jobId0_), tourId, jobTypId, mCustomStopStatusChangeCallback, stopName);
        stopContext.setProblemCheckList(createProblemChecklist());
        // The context carries mCustomStopStatusChangeCallback, so pause, resume, complete and
        // problem actions run this class's ack logic. Putting it under the job id replaces any
        // context left from an earlier build of the same job.
        mState.stopContexts.put(jobId0_, stopContext);

        // create stop
        TourStop stop = new TourStop();
        stop.setUniqueId(jobId0_);
        stop.setStopType(mContext.getString(R.string.job_deliver));
        stop.setItemNo(stopSuppliersStopId);
        stop.setName(stopItemNo);
        stop.setStreet(stopStreet);
        stop.setPostcode(stopPostCode);
        stop.setCity(stopCity);
        stop.setCountry(stopCountry);
        stop.setPhoneNumbers(new ArrayList<String>());
        stop.setLat(latLng[0]);
        stop.setLng(latLng[1]);
        stop.setArrivalPlanned(null);
        stop.setDeparturePlanned(null);
        stop.setArrivalEta(null);
        stop.setDepartureEta(null);
        stop.setNote(stopNote);
        stop.setNoteHtml(stopNoteHtml);
        stop.setExtendedNoteHtml(stopExtendedNoteHtml);
        stop.setExtendedNoteHtmlShort(stopExtendedNoteHtmlShort);
        stop.setTasks(tasks);
        stop.setSortOrder(sortOrder);
        stop.setState(state);
        // Passing ack5Doc lets state "5" choose its text from the newest ack 5 document.
        stop.setStateText(jobStateToText(tpStateId, ack5Doc));
        stop.setProblemChecklist(stopContext.getProblemChecklist());
        // Pausing is offered only while no signature is saved.
        stop.setPausable(!disableStateHandlingTasks);
        stop.setPauseButtonTxtStrRes(R.string.label_stop_onhold);
        stop.setPauseStatusTxtStrRes(R.string.label_stop_state_onhold);
        // The problem checklist is attached even though the problem button is hidden.
        stop.problemButtonVisible = false;
        // The completion confirm popup is off here; only the type 65 builder turns it on.
        stop.setShowCompleteStopConfirmPopup(false);

        stopContext.setStop(stop);
        return stop;
    }

    /**
     * Builds a type 64 stop, labelled with job_collect. It starts with begin loading instead of
     * unloading, has no complaint task, and ends with a confirmation task instead of a signature.
     * Address, contact and schedule come from other DocTp fields than for types 63 and 65, the
     * displayed name is field 171, and the coordinates come from 188 and 187.
     */
    private TourStop createTourStopForJobtyp64(int sortOrder, FvDataList jobList, FvDataList ack5Doc, String tourId, int jobTypId, String pfandgebindeEntries[]) throws FvDataException {

        // JobList: 0_ = Jobs
        String jobId0_ = jobList.getFeature();

        String tpStateId = jobList.getItemOrThrow("tpStateID").getValue();
        TourStop.State state = tourStopStateFromString(jobList.getValueAsString("tpAppState", TourStop.State.OPEN.name()), TourStop.State.OPEN);

        // AckHistory: Acks and ReasonActions to build tasks
        Set<Integer> ackStateSet = getAcksThatAreAlreadySent(ack5Doc);


        boolean disableStateHandlingTasks = false;
        // A saved confirmation checklist locks tasks here the same way the signature map does for
        // type 63.
        ArrayList<ChecklistItem> checkList = stopConfirmChecklists.get(jobId0_);
        if(checkList != null){
            disableStateHandlingTasks = true;
        }

        // populate stop and tasks
        ArrayList<Task> tasks = new ArrayList<>();

        // begin loading
        Task task = createTaskBeginLoading(jobId0_, ackStateSet, ack5Doc);
        tasks.add(task);

        tasks.add(createTaskBreak(jobId0_, tpStateId, ack5Doc, state));

        tasks.add(createTaskCoffee(jobId0_, tpStateId, ack5Doc, state));

        // lhm/transporthilfsmittel
        int numHistory = 0;
        FvDataList hist = findAckHistoryDoc(ack5Doc, "5");
        if(hist != null){
            numHistory = addHistoryTaskTransport(tasks, ack5Doc, "5", jobId0_);
        }

        // The new transport task is compulsory only when there is no transport history: with zero
        // history documents compulsory is true, with one or more it is false.
        Task tentry = createTaskTransport(jobId0_, ackStateSet, ack5Doc, numHistory <= 0, numHistory);
        ArrayList<String> predecessors = new ArrayList<>();
        predecessors.add(task.getUniqueId());
        tentry.setPredecessors(predecessors);
        if (disableStateHandlingTasks) {
            tentry.setTaskDisabled(true);
            tentry.setTaskDisabledStrRes(R.string.pistor_disable_tasks_after_verify);
        } else {
            tentry.setTaskDisabled(false);
            tentry.setTaskDisabledStrRes(0);
        }
        tasks.add(tentry);
        // Kept so that the confirmation task depends on this transport task only when it is the
        // first one.
        int numTransportHistory = numHistory;
        Task transportTask = tentry;

        // pfandgebinde
        numHistory = 0;
        hist = findAckHistoryDoc(ack5Doc, "5");
        if(hist != null){
            numHistory = addHistoryTaskPfand(tasks, ack5Doc, "5", jobId0_);
        }
        tentry = createTaskPfand(jobId0_, ackStateSet, ack5Doc, false, numHistory, pfandgebindeEntries);
        predecessors = new ArrayList<>();
        predecessors.add(task.getUniqueId());
        tentry.setPredecessors(predecessors);
        // Locked entries use the verify resource rather than the signature resource used by type
        // 63.
        if (disableStateHandlingTasks) {
            tentry.setTaskDisabled(true);
            tentry.setTaskDisabledStrRes(R.string.pistor_disable_tasks_after_verify);
        } else {
            tentry.setTaskDisabled(false);
            tentry.setTaskDisabledStrRes(0);
        }
        tasks.add(tentry);

        // location issue
        tasks.add(createTaskStopLocationIssue(jobId0_, ackStateSet, ack5Doc));

        String stopItemNo = jobList.findValueAsString("DocTp/165","n/a");
        // Example: without transport history the confirmation task gets the new transport task as
        // predecessor; with history lastTransportId stays null and createTaskConfirmStop sets no
        // predecessor.
        String lastTransportId = null;
        if(numTransportHistory <= 0){
            lastTransportId = transportTask.getUniqueId();
        }
        tasks.add(createTaskConfirmStop(jobList, jobId0_, ackStateSet, lastTransportId, ack5Doc, stopItemNo));

        // compose data
        String stopName = createStopName(jobList, "DocTp", "tpItemNo");

        // For this type the customer name, not field 165, becomes the stop's displayed name; field
        // 165 only appears in the confirmation note.
        String stopCustomerName = jobList.findValueAsString("DocTp/171","n/a");

        String stopStreet = jobList.findValueAsString("DocTp/172","n/a");

        String stopPostCode = jobList.findValueAsString("DocTp/175","n/a");

        String stopCity = jobList.findValueAsString("DocTp/177","n/a");

        String stopCountry = jobList.findValueAsString("DocTp/174","n/a");

        String stopContactPhone = jobList.findValueAsString("DocTp/27_35","n/a");

        String stopContactName = jobList.findValueAsString("DocTp/27_34","n/a");

        String stopScheduledStart = jobList.findValueAsString("DocTp/178","n/a");
        String stopScheduledEnd = jobList.findValueAsString("DocTp/27_49","n/a");
        String stopSuppliersStopId = jobList.findValueAsString("DocTp/27_26", stopName);

        String stopNote = jobList.findValueAsString("DocTp/182", "");
        String stopNoteHtml = "<big><font color=\"" + mTitleColor + "\">" + mContext.getString(R.string.job_collect) + "</font></big><br><br>" +
                              mContext.getString(R.string.contact_name) + ": " + TextUtils.htmlEncode(stopContactName) + "<br>" +
                              mContext.getString(R.string.contact_phone) + ": " + TextUtils.htmlEncode(stopContactPhone) + "<br><br>" +
                              mContext.getString(R.string.job_scheduled_start) + ": " + TextUtils.htmlEncode(stopScheduledStart) + "<br>" +
                              mContext.getString(R.string.job_scheduled_end) + ": " + TextUtils.htmlEncode(stopScheduledEnd) + "<br>";

        // The coordinate fields differ from the ones used by the other two builders.
        Double[] latLng = parseLatLonFromTokens(jobList, "DocTp/188", "DocTp/187");

        // create new stopContext
        StopContext stopContext = new StopContext(mState, Long.valueOf(jobId0_), tourId, jobTypId, mCustomStopStatusChangeCallback, stopName);
        stopContext.setProblemCheckList(createProblemChecklist());
        mState.stopContexts.put(jobId0_, stopContext);

        // create stop
        String stopExtendedNoteHtml = "<big><font color=\"" + mTitleColor + "\">" + mContext.getString(R.string.job_description) +
                "</font></big>" + " <br> <br>" + TextUtils.htmlEncode(stopNote).replace("\n", "<br>");
        String stopExtendedNoteHtmlShort = null;
        String noteShort = null;
        // Same 150-character cut as in the type 63 builder.
        if (stopNote.length()> 150) {
            noteShort = stopNote.substring(0, 150) + " ...";
            stopExtendedNoteHtmlShort = "<big><font color=\"" + mTitleColor + "\">" + mContext.getString(R.string.job_description) +
                    "</font></big>" + " <br> <br>" + TextUtils.htmlEncode(noteShort).replace("\n", "<br>");
        }

        TourStop stop = new TourStop();
        stop.setUniqueId(jobId0_);
        stop.setStopType(mContext.getString(R.string.job_collect));
        stop.setItemNo(stopSuppliersStopId);
        stop.setName(stopCustomerName);
        stop.setStreet(stopStreet);
        stop.setPostcode(stopPostCode);
        stop.setCity(stopCity);
        stop.setCountry(stopCountry);
        stop.setPhoneNumbers(new ArrayList<String>());
        stop.setLat(latLng[0]);
        stop.setLng(latLng[1]);
        stop.setArrivalPlanned(null);
        stop.setDeparturePlanned(null);
        stop.setArrivalEta(null);
        stop.setDepartureEta(null);
        stop.setNote(stopNote);
        stop.setNoteHtml(stopNoteHtml);
        stop.setExtendedNoteHtml(stopExtendedNoteHtml);
        stop.setExtendedNoteHtmlShort(stopExtendedNoteHtmlShort);
        stop.setTasks(tasks);
        stop.setSortOrder(sortOrder);
        stop.setState(state);
        stop.setStateText(jobStateToText(tpStateId, ack5Doc));
        stop.setProblemChecklist(stopContext.getProblemChecklist());
        stop.setPausable(!disableStateHandlingTasks);
        stop.setPauseButtonTxtStrRes(R.string.label_stop_onhold);
        stop.setPauseStatusTxtStrRes(R.string.label_stop_state_onhold);
        stop.problemButtonVisible = false;
        stop.setShowCompleteStopConfirmPopup(false);

        stopContext.setStop(stop);
        return stop;
    }

    /**
     * Builds a type 65 stop, labelled with job_unload_depot; getJobContainerTourStop writes this
     * type for 63 jobs whose 27_38 is "ED". It has only begin unloading, break and location issue:
     * no coffee, no predecessors and no locking, so it is always pausable and asks for
     * confirmation on completion. It reads the same DocTp fields as type 63.
     */
    private TourStop createTourStopForJobtyp65(int sortOrder, FvDataList jobList, FvDataList ack5Doc, String tourId, int jobTypId) throws FvDataException {

        // JobList: 0_ = Jobs
        String jobId0_ = jobList.getFeature();

        String tpStateId = jobList.getItemOrThrow("tpStateID").getValue();
        TourStop.State state = tourStopStateFromString(jobList.getValueAsString("tpAppState", TourStop.State.OPEN.name()), TourStop.State.OPEN);


        // AckHistory: Acks and ReasonActions to build tasks
        Set<Integer> ackStateSet = getAcksThatAreAlreadySent(ack5Doc);

        // populate stop and tasks
        ArrayList<Task> tasks = new ArrayList<>();

        // begin unloading
        Task bltask = createTaskBeginUnloading(jobId0_, ackStateSet, ack5Doc);
        tasks.add(bltask);

        //pause
        tasks.add(createTaskBreak(jobId0_, tpStateId, ack5Doc, state));

        // location issue
        tasks.add(createTaskStopLocationIssue(jobId0_, ackStateSet, ack5Doc));

        // compose data
        String stopName = createStopName(jobList, "DocTp", "tpItemNo");

        String stopItemNo = jobList.findValueAsString("DocTp/165","n/a");

        String stopStreet = jobList.findValueAsString("DocTp/166","n/a");

        String stopPostCode = jobList.findValueAsString("DocTp/169","n/a");

        String stopCity = jobList.findValueAsString("DocTp/170","n/a");

        String stopCountry = jobList.findValueAsString("DocTp/168","n/a");

        String stopContactPhone = jobList.findValueAsString("DocTp/27_37","n/a");
        String stopContactName = jobList.findValueAsString("DocTp/27_36","n/a");

        String stopScheduledStart = jobList.findValueAsString("DocTp/190","n/a");

        String stopScheduledEnd = jobList.findValueAsString("DocTp/27_50","n/a");

        String stopSuppliersStopId = jobList.findValueAsString("DocTp/27_26", stopName);

        String stopNote = jobList.findValueAsString("DocTp/182", "");
        String stopNoteHtml = "<big><font color=\"" + mTitleColor + "\">" + mContext.getString(R.string.job_unload_depot) + "</font></big><br><br>" +
                              mContext.getString(R.string.contact_name) + ": " + TextUtils.htmlEncode(stopContactName) + "<br>" +
                              mContext.getString(R.string.contact_phone) + ": " + TextUtils.htmlEncode(stopContactPhone) + "<br><br>" +
                              mContext.getString(R.string.job_scheduled_start) + ": " + TextUtils.htmlEncode(stopScheduledStart) + "<br>" +
                              mContext.getString(R.string.job_scheduled_end) + ": " + TextUtils.htmlEncode(stopScheduledEnd) + "<br>";
        String stopExtendedNoteHtml = "<big><font color=\"" + mTitleColor + "\">" + mContext.getString(R.string.job_description) +
                "</font></big>" + " <br> <br>" + TextUtils.htmlEncode(stopNote).replace("\n", "<br>");
        String stopExtendedNoteHtmlShort = null;
        String noteShort = null;
        if (stopNote.length() > 150) {
            noteShort = stopNote.substring(0, 150) + " ...";
            stopExtendedNoteHtmlShort = "<big><font color=\"" + mTitleColor + "\">" + mContext.getString(R.string.job_description) +
                    "</font></big>" + " <br> <br>" + TextUtils.htmlEncode(noteShort).replace("\n", "<br>");
        }

        Double[] latLng = parseLatLonFromTokens(jobList, "DocTp/185", "DocTp/183");

        // create new stopContext
        StopContext stopContext = new StopContext(mState, Long.valueOf(jobId0_), tourId, jobTypId, mCustomStopStatusChangeCallback, stopName);
        stopContext.setProblemCheckList(createProblemChecklist());
        mState.stopContexts.put(jobId0_, stopContext);

        // create stop
        TourStop stop = new TourStop();
        stop.setUniqueId(jobId0_);
        stop.setStopType(mContext.getString(R.string.job_unload_depot));
        stop.setItemNo(stopSuppliersStopId);
        stop.setName(stopItemNo);
        stop.setStreet(stopStreet);
        stop.setPostcode(stopPostCode);
        stop.setCity(stopCity);
        stop.setCountry(stopCountry);
        stop.setPhoneNumbers(new ArrayList<String>());
        stop.setLat(latLng[0]);
        stop.setLng(latLng[1]);
        stop.setArrivalPlanned(null);
        stop.setDeparturePlanned(null);
        stop.setArrivalEta(null);
        stop.setDepartureEta(null);
        stop.setNote(stopNote);
        stop.setNoteHtml(stopNoteHtml);
        stop.setExtendedNoteHtml(stopExtendedNoteHtml);
        stop.setExtendedNoteHtmlShort(stopExtendedNoteHtmlShort);
        stop.setTasks(tasks);
        stop.setSortOrder(sortOrder);
        stop.setState(state);
        // The one-argument overload passes a null history, so state "5" always shows the plain ack
        // 5 text for this type.
        stop.setStateText(jobStateToText(tpStateId));
        stop.setProblemChecklist(stopContext.getProblemChecklist());
        stop.setPausable(true);
        stop.setPauseButtonTxtStrRes(R.string.label_stop_onhold);
        stop.setPauseStatusTxtStrRes(R.string.label_stop_state_onhold);
        stop.problemButtonVisible = false;
        // Only this builder turns on the confirm popup when the stop is completed.
        stop.setShowCompleteStopConfirmPopup(true);

        stopContext.setStop(stop);
        return stop;
    }

    /**
     * Creates the compulsory first task of a type 64 stop. The context is named begin_loading and
     * uses the route-cancelling callback. getTaskState derives its state from the acks already
     * sent, so a reloaded stop shows it done once its ack is in the set. It is registered under
     * its task id so later callbacks can find it.
     */
    Task createTaskBeginLoading(String jobId0_, Set<Integer> ackStateSet, FvDataList jobList) {
        TaskContext taskContext = new TaskContext(mState, "begin_loading", Long.valueOf(jobId0_), mStopNaviStatusChangeCallback, 9, 9, 0, 9, mAckDocumentFormatter);
        int taskState = taskContext.getTaskState(ackStateSet);

        // and task
        Task task = taskContext.createTask(128, Task.Mode.CONFIRM_COMPLETE, taskState, mContext.getString(R.string.pistor_start_loading), "", "");
        task.setSuppressProblems(true);
        task.setCompulsory(true);
        mState.taskContexts.put(taskContext.getTaskId(), taskContext);
        return task;
    }

    /**
     * Same as createTaskBeginLoading, used by types 63 and 65, with the name begin_unloading and
     * its own ack numbers.
     */
    Task createTaskBeginUnloading(String jobId0_, Set<Integer> ackStateSet, FvDataList jobList) {
        TaskContext taskContext = new TaskContext(mState, "begin_unloading", Long.valueOf(jobId0_), mStopNaviStatusChangeCallback, 6, 6, 0, 0, mAckDocumentFormatter);
        int taskState = taskContext.getTaskState(ackStateSet);
        // and task
        Task task = taskContext.createTask(128, Task.Mode.CONFIRM_COMPLETE, taskState, mContext.getString(R.string.pistor_start_unloading), "", "");
        task.setSuppressProblems(true);
        task.setCompulsory(true);
        mState.taskContexts.put(taskContext.getTaskId(), taskContext);
        return task;
    }

    /**
     * Builds the location-issue task for every stop type; it is not compulsory. When the sent acks
     * mark it done (state 3), its comment is refilled from the ack state "10" history documents.
     * Each matching document is parsed in turn, so the last one with a non-empty comment wins.
     * jobList here is the job's history subtree.
     */
    private Task createTaskStopLocationIssue(String jobId0_, Set<Integer> ackStateSet, FvDataList jobList) {
        TaskContext taskContext = new TaskContext(mState, "locissue", Long.valueOf(jobId0_), mTaskStatusChangeCallback, 10, 10, 0, 0, mAckDocumentFormatter);
        int taskState = taskContext.getTaskState(ackStateSet);

        // create checklist
        ArrayList<ChecklistItem> checkList = createLocationIssueChecklist();
        // An open task keeps the blank comment so that a new one can be typed.
        if (taskState == 3) {
            FvDataList subItems = jobList.getItem("SubItems", FvDataList.class);
            if (subItems != null) {
                for (IFvData hist : subItems) {
                    if (hist instanceof FvDataList) {
                        FvDataList ack = (FvDataList) hist;
                        if (ack.getValueAsString("ackState", "n/a").equals("10")) {
                            FvDataList docAck = ack.getItem("DocAck", FvDataList.class);
                            mLocationIssueDocumentParser.parseAckDocument(docAck, checkList);
                        }
                    }
                }
            }
        }
        taskContext.setCheckList(checkList);

        // and task
        Task task = taskContext.createTask(128, Task.Mode.CONFIRM_COMPLETE, taskState, mContext.getString(R.string.pistor_location_issue), "", "");
        task.setSuppressProblems(true);
        mState.taskContexts.put(taskContext.getTaskId(), taskContext);
        return task;
    }

    private ArrayList<ChecklistItem> createLocationIssueChecklist() {

        ArrayList<ChecklistItem> checkList = new ArrayList<>();

        // Number 0 matters: the location-issue parser writes into this item through get(0).
        ChecklistItem item = ChecklistItem.createDummy("locissue_01", 0, mContext.getString(R.string.comment), ChecklistItem.ValueType.STRING_ML, "", false);  // comment about location issue
        checkList.add(item);

        return checkList;
    }

    /**
     * Builds the break task, which is both started and completed by confirmation. State 2 appears
     * only when tpStateID is "7" and the stop is not PAUSED, matching the PAUSE action, which
     * sends the completion for a running break. Example: "7" with the stop STARTED gives state 2
     * and the running label; "7" with PAUSED gives state 1 and the plain label.
     */
    private Task createTaskBreak(String jobId0_, String tpStateId, FvDataList ack5Doc, TourStop.State state) {
        TaskContext taskContext = new TaskContext(mState, "break", Long.valueOf(jobId0_), mTaskStatusChangeCallback, 7, 8, 0, 0, mAckDocumentFormatter);

        boolean pausedRecords = false;
        if((state != TourStop.State.PAUSED) && "7".equals(tpStateId)){
            pausedRecords = true;
        }

        int taskState = 1;
        if(pausedRecords){
            taskState = 2;
        }

        String pauseTxt = pausedRecords ? mContext.getString(R.string.pistor_jobstate_8) : mContext.getString(R.string.pistor_break);
        //create task
        Task task = taskContext.createTask(128, Task.Mode.CONFIRM_START_AND_COMPLETE, taskState, pauseTxt, "", "");
        task.setSuppressProblems(true);
        mState.taskContexts.put(taskContext.getTaskId(), taskContext);
        return task;
    }

    /**
     * Same logic as createTaskBreak, with tpStateID "11", the coffee labels and its own ack
     * numbers.
     */
    private Task createTaskCoffee(String jobId0_, String tpStateId, FvDataList ack5Doc, TourStop.State state) {
        TaskContext taskContext = new TaskContext(mState, "coffee", Long.valueOf(jobId0_), mTaskStatusChangeCallback, 11, 12, 0, 0, mAckDocumentFormatter);

        boolean pausedRecords = false;
        if((state != TourStop.State.PAUSED) && "11".equals(tpStateId)){
            pausedRecords = true;
        }

        int taskState = 1;
        if(pausedRecords){
            taskState = 2;
        }

        String pauseTxt = pausedRecords ? mContext.getString(R.string.pistor_jobstate_12) : mContext.getString(R.string.pistor_coffee);
        Task task = taskContext.createTask(128, Task.Mode.CONFIRM_START_AND_COMPLETE, taskState, pauseTxt, "", "");
        task.setSuppressProblems(true);
        mState.taskContexts.put(taskContext.getTaskId(), taskContext);
        return task;
    }

    /**
     * Turns a sent complaint document back into nine checkbox values in the order of
     * createComplaintChecklist and writes them into the first items of the list. Only as many
     * values as the list has items are written.
     */
    private AckDocumentParser mComplaintDocumentParser = new AckDocumentParser() {
        @Override
        public void parseAckDocument(FvDataList ackDoc, ArrayList<ChecklistItem> checkList) {
            List<String> values = parseValues(ackDoc);
            int numValues = Math.min(values.size(), checkList.size());
            for (int i = 0; i < numValues; ++i) {
                checkList.get(i).setValue(values.get(i));
            }
        }

        // A missing field, a non-numeric field 175 or a null document makes the catch return nine
        // "false" values, so a broken history document shows as an empty complaint instead of
        // failing the stop.
        private List<String> parseValues(FvDataList props) {
            try {
                if (props == null) {
                    throw new NullPointerException();
                }
                List<String> values = new ArrayList<>(9);
                // A field counts as checked only for the exact value "1".
                values.add(props.getItemOrThrow("170").getValue().equals("1") ? "true" : "false");   // complaint_01
                values.add(props.getItemOrThrow("171").getValue().equals("1") ? "true" : "false");   // complaint_02
                values.add(props.getItemOrThrow("172").getValue().equals("1") ? "true" : "false");   // complaint_03
                values.add(props.getItemOrThrow("174").getValue().equals("1") ? "true" : "false");   // complaint_04
                // Example: 175 = "5" is binary 101, so complaint_05 and complaint_07 become "true"
                // and the other three "false"; bits above bit 4 are ignored.
                int value175 = Integer.parseInt(props.getItemOrThrow("175").getValue());                   // complaint_05 to complaint_09: value is parsed bitwise
                values.add((value175 & (1 << 0)) == 0 ? "false" : "true");                             // complaint_05
                values.add((value175 & (1 << 1)) == 0 ? "false" : "true");                             // complaint_06
                values.add((value175 & (1 << 2)) == 0 ? "false" : "true");                             // complaint_07
                values.add((value175 & (1 << 3)) == 0 ? "false" : "true");                             // complaint_08
                values.add((value175 & (1 << 4)) == 0 ? "false" : "true");                             // complaint_09
                return values;
            } catch (Exception x) {
                return Collections.nCopies(9, "false");
            }
        }
    };

    /**
     * Creates the open complaint task. Its initial state is always 1, whatever acks were sent, so
     * a new complaint can be entered after earlier ones; the complaint formatter encodes its
     * checklist into the ack document.
     */
    private Task createTaskComplaint(String jobId0_, Set<Integer> ackStateSet, FvDataList jobList, int numHistory) {
        // create task routine
        TaskContext taskContext = new TaskContext(mState, "complaint_" + Integer.toString(numHistory), Long.valueOf(jobId0_), mTaskStatusChangeCallback, 0, 14, 0, 0, mAckDocumentFormatterPistorComplaint);
        // create checklist
        ArrayList<ChecklistItem> checkList = createComplaintChecklist();
        taskContext.setCheckList(checkList, true);
        // and task
        Task task = taskContext.createTask(128, Task.Mode.CONFIRM_COMPLETE, 1, mContext.getString(R.string.pistor_complaint), "", "");
        task.setSuppressProblems(true);
        mState.taskContexts.put(taskContext.getTaskId(), taskContext);
        return task;
    }

    /**
     * Adds one finished, non-compulsory complaint task for each history entry whose ackState
     * equals the given value, in SubItems order, naming them complaint_0, complaint_1 and so on,
     * and returns how many it added. A null history or missing SubItems adds nothing and returns
     * 0.
     */
    private int addHistoryTaskComplaint(ArrayList<Task> tasks, FvDataList jobList, String ackState, String jobId0) {
        // check for history docs
        int numHistory = 0;
        if (jobList != null) {
            FvDataList subItems = jobList.getItem("SubItems", FvDataList.class);
            if (subItems != null) {
                // process all history docs
                for (IFvData hist : subItems) {
                    if (hist instanceof FvDataList) {
                        FvDataList ack = (FvDataList) hist;
                        if (ack.getValueAsString("ackState", "n/a").equals(ackState)) {
                            FvDataList docAck = ack.getItem("DocAck", FvDataList.class);

                            // create task routine
                            TaskContext taskContext = new TaskContext(mState, "complaint_" + Integer.toString(numHistory), Long.valueOf(jobId0), mTaskStatusChangeCallback, 0, 5, 0, 0, mAckDocumentFormatterPistorComplaint);
                            // create checklist
                            ArrayList<ChecklistItem> checkList = createComplaintChecklist();
                            // A missing DocAck reaches the parser as null and gives an all-false
                            // checklist.
                            mComplaintDocumentParser.parseAckDocument(docAck, checkList);
                            taskContext.setCheckList(checkList, true);
                            // and task
                            Task task = taskContext.createTask(128, Task.Mode.CONFIRM_COMPLETE, 3, mContext.getString(R.string.pistor_complaint), "", "");
                            task.setSuppressProblems(true);
                            task.setCompulsory(false);
                            mState.taskContexts.put(taskContext.getTaskId(), taskContext);
                            tasks.add(task);

                            ++numHistory;
                        }
                    }
                }
            }
        }
        return numHistory;
    }

    /**
     * Rebuilds the signature view from a sent completion document: sign date from field 170,
     * signer name from 172, and a fixed already-sent text in place of the image. Field 171 must be
     * present too, because its read throws when it is missing. The three items are added only
     * after every read, so a missing field leaves the list empty rather than half filled.
     */
    private AckDocumentParser mSignatureDocumentParser = new AckDocumentParser() {
        @Override
        public void parseAckDocument(FvDataList ackDoc, ArrayList<ChecklistItem> checkList) {
            try {
                if (ackDoc == null) {
                    throw new NullPointerException();
                }
                String signDate = ackDoc.getItemOrThrow("170").getValue();
                ackDoc.getItemOrThrow("171").getValue();
                String signerName = ackDoc.getItemOrThrow("172").getValue();
                checkList.add(ChecklistItem.createDummy("sign_date", 0, mContext.getString(R.string.pistor_sign_datetime), ChecklistItem.ValueType.STRING, signDate, false));
                checkList.add(ChecklistItem.createDummy("sig_name", 2, mContext.getString(R.string.name), ChecklistItem.ValueType.STRING, signerName, false));
                checkList.add(ChecklistItem.createDummy("signature", 3, mContext.getString(R.string.signature), ChecklistItem.ValueType.STRING, mContext.getString(R.string.pistor_sign_already_sent), false));
            } catch (Exception x) {
                // do nothing
            }
        }
    };

    /**
     * Rebuilds the confirmation view from a sent completion document by adding one date item from
     * field 170; a null document or a missing field adds nothing.
     */
    private AckDocumentParser mConfirmDocumentParser = new AckDocumentParser() {
        @Override
        public void parseAckDocument(FvDataList ackDoc, ArrayList<ChecklistItem> checkList) {
            try {
                if (ackDoc == null) {
                    throw new NullPointerException();
                }
                String confDate = ackDoc.getItemOrThrow("170").getValue();
                checkList.add(ChecklistItem.createDummy("conf_date", 0, mContext.getString(R.string.pistor_sign_datetime), ChecklistItem.ValueType.STRING, confDate, false));
            } catch (Exception x) {
                // do nothing
            }
        }
    };

    /**
     * Rebuilds a finished deposit checklist from field 171 of a history document. Example: "A,
     * 1,2,B,3" splits on commas and the spaces around them into A,1,2,B,3; item pfand_00 named A
     * gets value 1 and value2 2, and the incomplete trailing pair is dropped. Item ids and indices
     * count triples from zero.
     */
    private AckDocumentParser mPfandDocumentParser = new AckDocumentParser() {
        @Override
        public void parseAckDocument(FvDataList ackDoc, ArrayList<ChecklistItem> checkList) {
            try {
                if (ackDoc == null) {
                    throw new NullPointerException();
                }
                String pfandData = ackDoc.getItemOrThrow("171").getValue();
                if (!StringUtils.isEmpty(pfandData)) {
                    // entries are triples of name, value and value2
                    String[] values = pfandData.split("\\s*,\\s*");
                    for (int i = 0; i + 3 <= values.length; i += 3) {
                        ChecklistItem item = ChecklistItem.createInstance(String.format("pfand_%02d", Integer.valueOf(i / 3)), i / 3, values[i], ChecklistItem.ValueType.LHM_UP_DWN, "", false, "");
                        item.setValue(values[i + 1]);
                        item.setValue2(values[i + 2]);
                        checkList.add(item);
                    }
                }
            } catch (Exception x) {
                // do nothing
            }
        }
    };

    /**
     * Fills the eight transport items made by createTransportChecklist from field 170, finding
     * each item's localized name in the text. The list order must match the eight names used here;
     * a list with fewer items throws on get, and the catch stops filling the remaining ones.
     */
    private AckDocumentParser mTransportDocumentParser = new AckDocumentParser() {
        @Override
        public void parseAckDocument(FvDataList ackDoc, ArrayList<ChecklistItem> checkList) {
            try {
                if (ackDoc == null) {
                    throw new NullPointerException();
                }
                String lhmData = ackDoc.getItemOrThrow("170").getValue();
                if (!StringUtils.isEmpty(lhmData)) {
                    parseAndSetChecklistItem(checkList.get(0), lhmData, mContext.getString(R.string.PISTOR_LST_LHM_01));
                    parseAndSetChecklistItem(checkList.get(1), lhmData, mContext.getString(R.string.PISTOR_LST_LHM_02));
                    parseAndSetChecklistItem(checkList.get(2), lhmData, mContext.getString(R.string.PISTOR_LST_LHM_03));
                    parseAndSetChecklistItem(checkList.get(3), lhmData, mContext.getString(R.string.PISTOR_LST_LHM_04));
                    parseAndSetChecklistItem(checkList.get(4), lhmData, mContext.getString(R.string.PISTOR_LST_LHM_05));
                    parseAndSetChecklistItem(checkList.get(5), lhmData, mContext.getString(R.string.PISTOR_LST_LHM_06));
                    parseAndSetChecklistItem(checkList.get(6), lhmData, mContext.getString(R.string.PISTOR_LST_LHM_07));
                    parseAndSetChecklistItem(checkList.get(7), lhmData, mContext.getString(R.string.PISTOR_LST_LHM_08));
                }
            } catch (Exception x) {
                // do nothing
            }
        }

        // reads the two values following the given name ("name,value,value2")
        private void parseAndSetChecklistItem(ChecklistItem item, String lhmData, String lhmName) {
            // Uses the first occurrence of the name anywhere in the string. Example: for
            // "Box,3,4,Crate,1,0" and "Crate" the name starts at 8, comma1 is 13, comma2 is 15 and
            // comma3 is -1, so value is "1" and value2 "0", read to the end. comma2 is searched
            // from comma1 + 2, so the value is taken to be at least one character long; fewer than
            // two commas after the name make substring throw into the caller's catch.
            int nameIndex = lhmData.indexOf(lhmName);
            if (nameIndex >= 0) {
                nameIndex++;
                int comma1 = lhmData.indexOf(',', nameIndex);
                int valueStart = comma1 + 1;
                int comma2 = lhmData.indexOf(',', comma1 + 2);
                int value2Start = comma2 + 1;
                int comma3 = lhmData.indexOf(',', comma2 + 2);
                if (valueStart >= 0 && value2Start >= 0) {
                    String value = lhmData.substring(valueStart, comma2);
                    String value2 = comma3 < 0 ? lhmData.substring(value2Start) : lhmData.substring(value2Start, comma3);
                    item.setValue(value);
                    item.setValue2(value2);
                }
            }
        }
    };

    /**
     * Sends the acks for the stop-level actions of stops built here. START sends ack 1; PAUSE
     * closes a running break or coffee and sends ack 7; RESUME sends ack 8; COMPLETE sends ack 15
     * built from the saved signature or confirmation checklist; REPORT_PROBLEM sends ack 16 from
     * the problem checklist. The stop's tour id is parsed as the return value, so it must be
     * numeric; the job-list view's "-1" gives -1.
     */
    private StopStatusChangeCallback mCustomStopStatusChangeCallback = new StopStatusChangeCallback() {
        @Override
        public int onStatusChange(StopContext stopContext, TourStop.Action action, TransactionManager jobSeqMgr, IAppEventSender appMgr) {
            String jobId0_ = String.valueOf(stopContext.jobID);

            if (action == TourStop.Action.START) {              // send arrived ack
                sendAllMissingAcks(jobId0_, "1", null, TourStop.State.STARTED.name());
            } else if (action == TourStop.Action.PAUSE) {
                // set break task as completed
                TaskContext breakContext = mState.taskContexts.get(jobId0_ + "/break");
                if (breakContext != null && breakContext.getTask() != null) {
                    // Only a break shown as running (state 2) gets its completion ack, tagged with
                    // field 179 "autoclose", and that ack is sent before the pause ack.
                    if (breakContext.getTask().getState() == 2) {
                        FvDataList docAck = new FvDataList("Doc");
                        docAck.insertItem(new FvDataString("179", "autoclose"));
                        sendAllMissingAcks(jobId0_, Integer.toString(breakContext.ackCompleted), docAck, TourStop.State.PAUSED.name());
                    }
                }
                // set coffee task as completed
                TaskContext coffeeContext = mState.taskContexts.get(jobId0_ + "/coffee");
                if (coffeeContext != null && coffeeContext.getTask() != null) {
                    if (coffeeContext.getTask().getState() == 2) {
                        FvDataList docAck = new FvDataList("Doc");
                        docAck.insertItem(new FvDataString("179", "autoclose"));
                        sendAllMissingAcks(jobId0_, Integer.toString(coffeeContext.ackCompleted), docAck, TourStop.State.PAUSED.name());
                    }
                }

                // The pause ack carries 179 = "stop_paused"; then an Orders/Job SetAppState_REQ
                // event is triggered with the job id and PAUSED.
                FvDataList docAck = new FvDataList("Doc");
                docAck.insertItem(new FvDataString("179", "stop_paused"));
                sendAllMissingAcks(jobId0_, "7", docAck, TourStop.State.PAUSED.name());
                Messaging.trigger(ETFMessage.subscribedMessage(0, new AppEvent("Orders", "Job", "SetAppState_REQ", new FvDataList.Builder("List").insertString("Ctx", "Renderer").insertString("JobID", jobId0_).insertString("AppState", TourStop.State.PAUSED.name()).toFvList())));
            } else if (action == TourStop.Action.RESUME) {
                // Resume mirrors pause, with ack 8, 179 = "stop_resumed" and app state STARTED.
                FvDataList docAck = new FvDataList("Doc");
                docAck.insertItem(new FvDataString("179", "stop_resumed"));
                sendAllMissingAcks(jobId0_, "8", docAck, TourStop.State.STARTED.name());
                Messaging.trigger(ETFMessage.subscribedMessage(0, new AppEvent("Orders", "Job", "SetAppState_REQ", new FvDataList.Builder("List").insertString("Ctx", "Renderer").insertString("JobID", jobId0_).insertString("AppState", TourStop.State.STARTED.name()).toFvList())));
            } else if (action == TourStop.Action.COMPLETE) {  // send complete ack
                ArrayList<ChecklistItem> checkList = null;

                // Type 65 and the superclass types have no saved checklist, so the formatter
                // receives null for them.
                if (stopContext.jobTypID == 63) {
                    checkList = stopSignatureChecklists.get(jobId0_);
                } else if (stopContext.jobTypID == 64) {
                    checkList = stopConfirmChecklists.get(jobId0_);
                }

                // For type 63 the first item whose id ends in "signature" has its file uploaded by
                // refId through the FiSeMgr component, and its value becomes the first returned
                // URI or an empty string. The loop stops at that item even when it has no refId.
                if (stopContext.jobTypID == 63 && checkList != null && checkList.size() > 0) {
                    // use the signature pad image (uri) for sending to backend
                    for (ChecklistItem ci : checkList) {
                        if (ci.getUniqueId().endsWith("signature")) {
                            if (!TextUtils.isEmpty(ci.getRefId())) {
                                IFileSendMgr fileSendMgr = (IFileSendMgr) com.torlerel.rt.core.Runtime.getComponent("FiSeMgr");
                                if (fileSendMgr != null) {
                                    List<String> fileUris = fileSendMgr.sendFiles(ci.getRefId());
                                    ci.setValue(fileUris.isEmpty() ? "" : fileUris.get(0));
                                }
                            }
                            break;
                        }
                    }
                }

                // The superclass formatter builds the ack in mode 0; a null checklist is passed on
                // to it as it is.
                FvDataList ack = mAckDocumentFormatter.createAckDocument(0, checkList, null, null);
                // the ack content may be embedded in Doc, extEventTime is passed separately
                FvDataList doc = null;
                // Example: an ack holding a Doc child and an extEventTime string sends the Doc
                // child as content and the time separately; an ack without Doc is sent whole; a
                // null ack sends neither content nor time.
                if (ack != null) {
                    doc = ack.findItem("Doc", FvDataList.class);
                    if (doc == null) {
                        doc = ack;
                    }
                }
                FvDataString extEventTime = null;
                if (ack != null) {
                    extEventTime = ack.findItem("extEventTime", FvDataString.class);
                }
                sendAllMissingAcks(jobId0_, "15", doc, TourStop.State.COMPLETED.name(), extEventTime != null ? extEventTime.getValue() : null);
                // Timing checks run only after the completion ack has been handed to
                // sendAllMissingAcks.
                compCheckPistorAckTimings.checkTimingsForStopId(jobId0_);
            } else if (action == TourStop.Action.REPORT_PROBLEM) {  // send report problem ack
                // The problem ack uses the checklist from createProblemChecklist and moves the
                // stop to ERRORS.
                ArrayList<ChecklistItem> checkList = stopContext.getProblemChecklist();
                FvDataList ack = mAckDocumentFormatter.createAckDocument(0, checkList, null, null);
                // the ack content may be embedded in Doc, extEventTime is passed separately
                FvDataList doc = null;
                if (ack != null) {
                    doc = ack.findItem("Doc", FvDataList.class);
                    if (doc == null) {
                        doc = ack;
                    }
                }
                FvDataString extEventTime = null;
                if (ack != null) {
                    extEventTime = ack.findItem("extEventTime", FvDataString.class);
                }
                sendAllMissingAcks(jobId0_, "16", doc, TourStop.State.ERRORS.name(), extEventTime != null ? extEventTime.getValue() : null);
            }
            return Integer.valueOf(stopContext.tourID);
        }
    };

    /**
     * Runs for the type 63 signature task. On state 3 it saves a new checklist for the job: the
     * current time as sign_date, the shipment table as sign_pfand, then the task's name and
     * signature items. Example: rows header, [A,1,0], [B,2,3] give sign_pfand "A,1,0,B,2,3"; row 0
     * is skipped as the header, and rows without exactly three cells are dropped. Saving the list
     * locks the stop's tasks on the next build and feeds the COMPLETE ack.
     */
    private TaskStatusChangeCallback mSignatureStatusChangeCallback = new TaskStatusChangeCallback() {
        @Override
        public int onStatusChange(TaskContext context, int taskState) {
            ArrayList<ChecklistItem> checkList = context.getChecklist();
            if (taskState == 3) {
                ArrayList<ChecklistItem> newList = new ArrayList<>();
                // Formatted as dd.MM.yyyy HH:mm with the German locale, so seconds are not kept.
                SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.GERMANY);
                ChecklistItem signItem = ChecklistItem.createInstance("sign_date", 0, mContext.getString(R.string.pistor_sign_datetime), ChecklistItem.ValueType.DATE_TIME, sdf.format(new Date()), false, "");
                newList.add(signItem);

                ArrayList<ArrayList<String>> tableInputFromTask = context.getTask().getShipmentData();
                String pfandData ="";
                if ( tableInputFromTask != null && tableInputFromTask.size() > 1 ) {
                    for (int i = 1; i < tableInputFromTask.size(); i++) {
                        ArrayList<String> row = tableInputFromTask.get(i);
                        if(row != null && row.size() == 3) {
                            pfandData += (pfandData.length() > 0 ? "," : "") + row.get(0)+","+row.get(1)+","+row.get(2);
                        }
                    }
                }
                ChecklistItem pfandItem = ChecklistItem.createInstance("sign_pfand", 1, mContext.getString(R.string.pistor_pfandgebinde), ChecklistItem.ValueType.STRING, pfandData, false, "");
                newList.add(pfandItem);

                // Only the name and signature items are carried over, as the task's own item
                // objects.
                if (checkList != null) {
                    for (ChecklistItem ci : checkList) {
                        if (ci.getUniqueId().endsWith("sig_name")) {
                            newList.add(ci);
                        } else if (ci.getUniqueId().endsWith("signature")) {
                            newList.add(ci);
                        }
                    }
                }
                // A second completion overwrites the list saved earlier for the same job.
                stopSignatureChecklists.put(String.valueOf(context.jobID), newList);
            }

            // Tour tasks return their job id, which is the tour id; stop tasks return the tour id
            // of their stop context, which must already be registered under the job id.
            if (context.isTourTask) {
                return (int) context.jobID;
            } else {
                StopContext stopContext = mState.stopContexts.get(String.valueOf(context.jobID));
                return Integer.valueOf(stopContext.tourID);
            }
        }
    };

    /**
     * Same as the signature callback for the type 64 confirmation task, but it saves only
     * conf_date and conf_pfand into stopConfirmChecklists; nothing from the task's own checklist
     * is kept.
     */
    private TaskStatusChangeCallback mConfirmStatusChangeCallback = new TaskStatusChangeCallback() {
        @Override
        public int onStatusChange(TaskContext context, int taskState) {
            ArrayList<ChecklistItem> checkList = context.getChecklist();
            if (taskState == 3) {
                ArrayList<ChecklistItem> newList = new ArrayList<>();
                SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.GERMANY);
                ChecklistItem signItem = ChecklistItem.createInstance("conf_date", 0, mContext.getString(R.string.pistor_sign_datetime), ChecklistItem.ValueType.DATE_TIME, sdf.format(new Date()), false, "");
                newList.add(signItem);

                ArrayList<ArrayList<String>> tableInputFromTask = context.getTask().getShipmentData();
                String pfandData ="";

                if ( tableInputFromTask != null && tableInputFromTask.size() > 1 ) {
                    for (int i = 1; i < tableInputFromTask.size(); i++) {
                        ArrayList<String> row = tableInputFromTask.get(i);

                        if(row != null && row.size() == 3) {
                            pfandData += (pfandData.length() > 0 ? "," : "") + row.get(0)+","+row.get(1)+","+row.get(2);
                        }
                    }
                }

                ChecklistItem pfandItem = ChecklistItem.createInstance("conf_pfand", 1, mContext.getString(R.string.pistor_pfandgebinde), ChecklistItem.ValueType.STRING, pfandData, false, "");
                newList.add(pfandItem);

                stopConfirmChecklists.put(String.valueOf(context.jobID), newList);
            }

            if (context.isTourTask) {
                return (int) context.jobID;
            } else {
                StopContext stopContext = mState.stopContexts.get(String.valueOf(context.jobID));
                return Integer.valueOf(stopContext.tourID);
            }
        }
    };


    /**
     * Encodes the nine complaint checkboxes into an ack document, the inverse of
     * mComplaintDocumentParser. Items 0 to 3 become fields 170, 171, 172 and 174 as "1" or "0";
     * items 4 to 8 set bits 0 to 4 of field 175. Example: only items 4 and 6 checked gives 175 =
     * "5". Field 175 is always written, as "0" when no bit is set; a null or empty list returns
     * null.
     */
    AckDocumentFormatter mAckDocumentFormatterPistorComplaint = new AckDocumentFormatter() {
        @Override
        public FvDataList createAckDocument(int mode, ArrayList<ChecklistItem> checkList, ArrayList<ChecklistItem> problemList, ArrayList<ChecklistItem> extraList) {
            if (checkList != null && !checkList.isEmpty()) {
                FvDataList doc = new FvDataList("Doc");
                int value = 0;
                for (ChecklistItem i : checkList) {
                    int number = i.getNumber();
                    String itemValue = i.getValue();
                    // Items are matched by their number, not by list position, and any value other
                    // than "true" counts as unchecked.
                    switch (number) {
                        case 0:   // complaint_01
                            doc.insertItem(new FvDataString("170", "true".equals(itemValue) ? "1" : "0"));
                            break;
                        case 1:   // complaint_02
                            doc.insertItem(new FvDataString("171", "true".equals(itemValue) ? "1" : "0"));
                            break;
                        case 2:   // complaint_03
                            doc.insertItem(new FvDataString("172", "true".equals(itemValue) ? "1" : "0"));
                            break;
                        case 3:   // complaint_04
                            doc.insertItem(new FvDataString("174", "true".equals(itemValue) ? "1" : "0"));
                            break;
                        // --- complaint_05 to complaint_09 are combined bitwise in field 175 ---
                        case 4:   // complaint_05
                            if ("true".equals(itemValue)) {value += (1 << 0);}
                            break;
                        case 5:   // complaint_06
                            if ("true".equals(itemValue)) {value += (1 << 1);}
                            break;
                        case 6:   // complaint_07
                            if ("true".equals(itemValue)) {value += (1 << 2);}
                            break;
                        case 7:   // complaint_08
                            if ("true".equals(itemValue)) {value += (1 << 3);}
                            break;
                        case 8:   // complaint_09
                            if ("true".equals(itemValue)) {value += (1 << 4);}
                            break;
                        // Numbers outside 0 to 8 are ignored.
                        default:
                            break;
                    }
                }
                doc.insertItem(new FvDataString("175", "" + value));
                return doc;
            }
            return null;
        }
    };

    /**
     * Encodes deposit items into field 171 as name,value,value2 triples. Only LHM_UP_DWN items
     * with at least one non-empty value are included, and the empty side becomes "0". Example: A
     * with 2 and empty value2, B with both empty, C with 1 and 4 gives "A,2,0,C,1,4". Field 171 is
     * written even when it ends up empty; a null or empty list returns null.
     */
    AckDocumentFormatter mAckDocumentFormatterPistorPfand = new AckDocumentFormatter() {
        @Override
        public FvDataList createAckDocument(int mode, ArrayList<ChecklistItem> checkList, ArrayList<ChecklistItem> problemList, ArrayList<ChecklistItem> extraList) {
            if (checkList != null && !checkList.isEmpty()) {
                FvDataList doc = new FvDataList("Doc");
                String pfandData = "";
                for (ChecklistItem ci : checkList) {
                    if (ci.getValueType() == ChecklistItem.ValueType.LHM_UP_DWN && (!StringUtils.isEmpty(ci.getValue()) || !StringUtils.isEmpty(ci.getValue2()))) {
                        // triples of name, value and value2, missing values are sent as 0
                        pfandData += (StringUtils.isEmpty(pfandData) ? "" : ",") + ci.getName() + ","
                                + (StringUtils.isEmpty(ci.getValue()) ? "0" : ci.getValue()) + ","
                                + (StringUtils.isEmpty(ci.getValue2()) ? "0" : ci.getValue2());
                    }
                }
                doc.insertItem(new FvDataString("171", pfandData));
                return doc;
            }
            return null;
        }
    };

    /**
     * Same encoding for transport items, written to field 170, the field that
     * mTransportDocumentParser and the transport history reader look for.
     */
    AckDocumentFormatter mAckDocumentFormatterPistorLHM = new AckDocumentFormatter() {
        @Override
        public FvDataList createAckDocument(int mode, ArrayList<ChecklistItem> checkList, ArrayList<ChecklistItem> problemList, ArrayList<ChecklistItem> extraList) {
            if (checkList != null && !checkList.isEmpty()) {
                FvDataList doc = new FvDataList("Doc");
                String lhmData = "";
                for (ChecklistItem ci : checkList) {
                    if (ci.getValueType() == ChecklistItem.ValueType.LHM_UP_DWN && (!StringUtils.isEmpty(ci.getValue()) || !StringUtils.isEmpty(ci.getValue2()))) {
                        // triples of name, value and value2, missing values are sent as 0
                        lhmData += (StringUtils.isEmpty(lhmData) ? "" : ",") + ci.getName() + ","
                                + (StringUtils.isEmpty(ci.getValue()) ? "0" : ci.getValue()) + ","
                                + (StringUtils.isEmpty(ci.getValue2()) ? "0" : ci.getValue2());
                    }
                }
                doc.insertItem(new FvDataString("170", lhmData));
                return doc;
            }
            return null;
        }
    };

    /**
     * Builds the type 63 signature task in one of three modes. State 1 (open) applies when no
     * signature is saved locally and ack 15 was not sent: a name and a signature are entered, and
     * the deposit data from the history is shown. Otherwise the state is 3: after ack 15 the sent
     * data is parsed back, and with only a local save the saved items are shown. The table always
     * starts with a header row, and the task is compulsory.
     */
    private Task createTaskSignature(FvDataList jobList, String jobId0_, Set<Integer> ackStateSet, String predecessorId, FvDataList ack5Doc, String stopItemNo) {
        TaskContext taskContext = new TaskContext(mState, "sign_task", Long.valueOf(jobId0_), mSignatureStatusChangeCallback, 0, 0, 0, 0, mAckDocumentFormatter);
        boolean completeAckSent = ackStateSet.contains(15);
        String taskId = taskContext.getTaskId();
        int taskState;
        // Example: a saved checklist without ack 15 gives state 3 through the local branch;
        // neither gives state 1; ack 15 alone gives state 3 through the sent-data branch.
        if (!stopSignatureChecklists.containsKey(jobId0_) && !completeAckSent) {
            taskState = 1;
        } else {
            taskState = 3;
        }

        // table of lhm/pfand data, the first row is the header
        ArrayList<ArrayList<String>> tableData = new ArrayList<>();
        ArrayList<String> header = new ArrayList<>();
        header.add(mContext.getString(R.string.pistor_pfandgebinde_typ));
        header.add(mContext.getString(R.string.PISTOR_LST_UNLOAD));
        header.add(mContext.getString(R.string.PISTOR_LST_LOAD));
        tableData.add(header);

        if (taskState == 1 && !completeAckSent) {
            // create checklist with name and signature
            ArrayList<ChecklistItem> checkList = new ArrayList<>();
            checkList.add(ChecklistItem.createDummy("sig_name", 2, mContext.getString(R.string.name), ChecklistItem.ValueType.STRING, "", false));
            String orderNo;
            // Field 164 of DocTp keys the signature file; if it cannot be read, the refId is
            // "sign_" with nothing appended.
            try {
                orderNo = ((FvDataList) jobList.getItemOrThrow("DocTp")).getItemOrThrow("164").getValue();
            } catch (Exception e) {
                Trace.e(TAG, "Problem reading RefId for photo checklistitem ", e);
                orderNo = "";
            }
            String refId = "sign_" + orderNo;
            // A file already registered under the same refId is shown again as the initial
            // signature; without the FiSeMgr component the item starts empty.
            IFileSendMgr fileSendMgr = (IFileSendMgr) com.torlerel.rt.core.Runtime.getComponent("FiSeMgr");
            String signatureUri;
            if (fileSendMgr != null) {
                List<String> fileUris = fileSendMgr.getFileUris(refId);
                signatureUri = fileUris.isEmpty() ? "" : fileUris.get(0);
            } else {
                signatureUri = "";
            }
            ChecklistItem signatureItem = ChecklistItem.createDummy("signature", 3, mContext.getString(R.string.signature), ChecklistItem.ValueType.SIGNATURE, signatureUri, true);
            // The COMPLETE action later uses this refId to upload the signature file.
            signatureItem.setRefId(refId);
            checkList.add(signatureItem);
            taskContext.setCheckList(checkList, true);

            // ack5Doc may be null here, in which case the table keeps only its header.
            FvDataList subItems = ack5Doc != null ? ack5Doc.getItem("SubItems", FvDataList.class) : null;
            // Two passes put all transport rows (field 170) before all deposit rows (field 171),
            // even when one ack 5 document carries both.
            if (subItems != null) {
                // lhm data first
                for (IFvData hist : subItems) {
                    if (hist instanceof FvDataList) {
                        FvDataList ack = (FvDataList) hist;
                        if (ack.getValueAsString("ackState", "n/a").equals("5")) {
                            FvDataList docAck = ack.getItem("DocAck", FvDataList.class);
                            if (docAck.findItem("170") != null) {
                                try {
                                    tableData = createItemsForPfandDataList(docAck.getItemOrThrow("170").getValue(), tableData);
                                } catch (FvDataException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
                // then pfand data
                for (IFvData hist : subItems) {
                    if (hist instanceof FvDataList) {
                        FvDataList ack = (FvDataList) hist;
                        if (ack.getValueAsString("ackState", "n/a").equals("5")) {
                            FvDataList docAck = ack.getItem("DocAck", FvDataList.class);
                            if (docAck.findItem("171") != null) {
                                try {
                                    tableData = createItemsForPfandDataList(docAck.getItemOrThrow("171").getValue(), tableData);
                                } catch (FvDataException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
            }
        } else if (completeAckSent) {
            // signature already sent, show the sent data
            FvDataList subItems = ack5Doc.getItem("SubItems", FvDataList.class);
            // Each ack 15 document replaces the checklist, so the last one found is shown, while
            // the field 171 rows of every such document are appended to the table; a document
            // without 171 adds no rows.
            if (subItems != null) {
                for (IFvData hist : subItems) {
                    if (hist instanceof FvDataList) {
                        FvDataList ack = (FvDataList) hist;
                        if (ack.getValueAsString("ackState", "n/a").equals("15")) {
                            FvDataList docAck = ack.getItem("DocAck", FvDataList.class);
                            ArrayList<ChecklistItem> checkList = new ArrayList<>();
                            mSignatureDocumentParser.parseAckDocument(docAck, checkList);
                            taskContext.setCheckList(checkList, false);
                            try {
                                tableData = createItemsForPfandDataList(docAck.getItemOrThrow("171").getValue(), tableData);
                            } catch (Exception x) {
                                // do nothing
                            }
                        }
                    }
                }
            }
        } else {
            // signature done locally, the stop is not yet completed
            ArrayList<ChecklistItem> savedList = stopSignatureChecklists.get(jobId0_);
            // Items are picked from the saved list by id suffix; the sign_pfand string is turned
            // back into table rows instead of becoming a checklist item.
            ArrayList<ChecklistItem> checkList = new ArrayList<>();
            if (savedList != null) {
                for (ChecklistItem ci : savedList) {
                    if (ci.getUniqueId().endsWith("sign_date")) {
                        checkList.add(ci);
                    } else if (ci.getUniqueId().endsWith("sig_name")) {
                        checkList.add(ci);
                    } else if (ci.getUniqueId().endsWith("signature")) {
                        checkList.add(ci);
                    } else if (ci.getUniqueId().endsWith("sign_pfand")) {
                        tableData = createItemsForPfandDataList(ci.getValue(), tableData);
                    }
                }
            }
            taskContext.setCheckList(checkList, false);
        }

        Task task = taskContext.createTask(128, Task.Mode.CONFIRM_COMPLETE, taskState, mContext.getString(R.string.signature), "", "");
        String noteHtml = "<big><font color=\"" + mTitleColor + "\">" + mContext.getString(R.string.job_deliver) + "</font> " +
                TextUtils.htmlEncode(stopItemNo != null ? stopItemNo : "") +
                "<br><big><font color=\"" + mTitleColor + "\">" + mContext.getString(R.string.pistor_label_lhm) + "/" +
                mContext.getString(R.string.pistor_pfandgebinde) + "</font>";
        // With only the header row the note ends in " n/a"; with at least one data row the table
        // carries the content.
        task.setNoteHTML((tableData.size() <= 1 ? noteHtml + " n/a" : noteHtml) + "</big>");
        task.setShipmentData(tableData);
        task.setSuppressProblems(true);
        task.setCompulsory(true);
        // For type 63 the predecessor is always begin unloading.
        if (predecessorId != null) {
            ArrayList<String> predecessors = new ArrayList<>();
            predecessors.add(predecessorId);
            task.setPredecessors(predecessors);
        }
        mState.taskContexts.put(taskId, taskContext);
        return task;
    }

    /**
     * Builds the type 64 confirmation task with the same three modes and state rule as
     * createTaskSignature, using stopConfirmChecklists. The open checklist is empty, so confirming
     * needs no input, and the done views show only the confirmation date next to the table.
     */
    private Task createTaskConfirmStop(FvDataList jobList, String jobId0_, Set<Integer> ackStateSet, String predecessorId, FvDataList ack5Doc, String stopItemNo) {
        TaskContext taskContext = new TaskContext(mState, "conf_task", Long.valueOf(jobId0_), mConfirmStatusChangeCallback, 0, 0, 0, 0, mAckDocumentFormatter);
        boolean completeAckSent = ackStateSet.contains(15);
        String taskId = taskContext.getTaskId();
        int taskState;
        if (!stopConfirmChecklists.containsKey(jobId0_) && !completeAckSent) {
            taskState = 1;
        } else {
            taskState = 3;
        }

        // table of lhm/pfand data, the first row is the header
        ArrayList<ArrayList<String>> tableData = new ArrayList<>();
        ArrayList<String> header = new ArrayList<>();
        header.add(mContext.getString(R.string.pistor_pfandgebinde_typ));
        header.add(mContext.getString(R.string.PISTOR_LST_UNLOAD));
        header.add(mContext.getString(R.string.PISTOR_LST_LOAD));
        tableData.add(header);

        if (taskState == 1 && !completeAckSent) {
            taskContext.setCheckList(new ArrayList<ChecklistItem>(), true);
            FvDataList subItems = ack5Doc != null ? ack5Doc.getItem("SubItems", FvDataList.class) : null;
            // Table rows are collected in the same transport-then-deposit order as in
            // createTaskSignature.
            if (subItems != null) {
                // lhm data first
                for (IFvData hist : subItems) {
                    if (hist instanceof FvDataList) {
                        FvDataList ack = (FvDataList) hist;
                        if (ack.getValueAsString("ackState", "n/a").equals("5")) {
                            FvDataList docAck = ack.getItem("DocAck", FvDataList.class);
                            if (docAck.findItem("170") != null) {
                                try {
                                    tableData = createItemsForPfandDataList(docAck.getItemOrThrow("170").getValue(), tableData);
                                } catch (FvDataException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
                // then pfand data
                for (IFvData hist : subItems) {
                    if (hist instanceof FvDataList) {
                        FvDataList ack = (FvDataList) hist;
                        if (ack.getValueAsString("ackState", "n/a").equals("5")) {
                            FvDataList docAck = ack.getItem("DocAck", FvDataList.class);
                            if (docAck.findItem("171") != null) {
                                try {
                                    tableData = createItemsForPfandDataList(docAck.getItemOrThrow("171").getValue(), tableData);
                                } catch (FvDataException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
            }
        } else if (completeAckSent) {
            // confirmation already sent, show the sent data
            FvDataList subItems = ack5Doc.getItem("SubItems", FvDataList.class);
            // The date from the last ack 15 document is shown, and the field 171 rows of every ack
            // 15 document are appended.
            if (subItems != null) {
                for (IFvData hist : subItems) {
                    if (hist instanceof FvDataList) {
                        FvDataList ack = (FvDataList) hist;
                        if (ack.getValueAsString("ackState", "n/a").equals("15")) {
                            FvDataList docAck = ack.getItem("DocAck", FvDataList.class);
                            ArrayList<ChecklistItem> checkList = new ArrayList<>();
                            mConfirmDocumentParser.parseAckDocument(docAck, checkList);
                            taskContext.setCheckList(checkList, false);
                            try {
                                tableData = createItemsForPfandDataList(docAck.getItemOrThrow("171").getValue(), tableData);
                            } catch (Exception x) {
                                // do nothing
                            }
                        }
                    }
                }
            }
        } else {
            // confirmation done locally, the stop is not yet completed
            ArrayList<ChecklistItem> savedList = stopConfirmChecklists.get(jobId0_);
            ArrayList<ChecklistItem> checkList = new ArrayList<>();
            // Only conf_date is kept as an item; conf_pfand is expanded into table rows.
            if (savedList != null) {
                for (ChecklistItem ci : savedList) {
                    if (ci.getUniqueId().endsWith("conf_date")) {
                        checkList.add(ci);
                    } else if (ci.getUniqueId().endsWith("conf_pfand")) {
                        tableData = createItemsForPfandDataList(ci.getValue(), tableData);
                    }
                }
            }
            taskContext.setCheckList(checkList, false);
        }

        Task task = taskContext.createTask(128, Task.Mode.CONFIRM_COMPLETE, taskState, mContext.getString(R.string.pistor_verification), "", "");
        String noteHtml = "<big><font color=\"" + mTitleColor + "\">" + mContext.getString(R.string.job_collect) + "</font> " +
                TextUtils.htmlEncode(stopItemNo != null ? stopItemNo : "") +
                "<br><big><font color=\"" + mTitleColor + "\">" + mContext.getString(R.string.pistor_label_lhm) + "/" +
                mContext.getString(R.string.pistor_pfandgebinde) + "</font>";
        task.setNoteHTML((tableData.size() <= 1 ? noteHtml + " n/a" : noteHtml) + "</big>");
        task.setShipmentData(tableData);
        task.setSuppressProblems(true);
        task.setCompulsory(true);
        // A predecessor exists only when createTourStopForJobtyp64 found no transport history.
        if (predecessorId != null) {
            ArrayList<String> predecessors = new ArrayList<>();
            predecessors.add(predecessorId);
            task.setPredecessors(predecessors);
        }
        mState.taskContexts.put(taskId, taskContext);
        return task;
    }

    /**
     * Appends one table row per complete name,value,value2 triple and returns the same list it was
     * given, so callers may keep it or reassign it. Example: "A, 1 ,2,B" gives one row [A, 1, 2],
     * and the lone B is dropped. Spaces around commas are removed; spaces at the very start or end
     * stay. Empty input adds nothing.
     */
    private ArrayList<ArrayList<String>> createItemsForPfandDataList(String pfandData, ArrayList<ArrayList<String>> tableData) {
        if (!StringUtils.isEmpty(pfandData)) {
            // entries are triples matching the table header columns
            String[] values = pfandData.split("\\s*,\\s*");
            for (int i = 0; i + 3 <= values.length; i += 3) {
                ArrayList<String> row = new ArrayList<>();
                row.add(values[i]);
                row.add(values[i + 1]);
                row.add(values[i + 2]);
                tableData.add(row);
            }
        }
        return tableData;
    }

    /**
     * Creates the new editable deposit task, named pfand_N with N the number of deposit history
     * tasks so that ids stay unique. Its items come from the configured entries and it always
     * starts open; compulsory comes from the caller, and both stop types pass false.
     */
    private Task createTaskPfand(String jobId0_, Set<Integer> ackStateSet, FvDataList ack5Doc, boolean compulsory, int numHistory, String[] pfandgebindeEntries) {
        TaskContext taskContext = new TaskContext(mState, "pfand_" + Integer.toString(numHistory), Long.valueOf(jobId0_), mTaskStatusChangeCallback, 0, 5, 0, 0, mAckDocumentFormatterPistorPfand);
        taskContext.setCheckList(createPfandChecklist(pfandgebindeEntries), true);
        Task task = taskContext.createTask(128, Task.Mode.CONFIRM_COMPLETE, 1, mContext.getString(R.string.pistor_pfandgebinde), "", "");
        task.setSuppressProblems(true);
        task.setCompulsory(compulsory);
        mState.taskContexts.put(taskContext.getTaskId(), taskContext);
        return task;
    }

    /**
     * Adds a finished, non-compulsory deposit task for each history document with the given
     * ackState that carries field 171, in SubItems order, and returns the count. Documents without
     * 171 are left to the transport reader.
     */
    private int addHistoryTaskPfand(ArrayList<Task> tasks, FvDataList jobList, String ackState, String jobId0) {
        int numHistory = 0;
        if (jobList != null) {
            FvDataList subItems = jobList.getItem("SubItems", FvDataList.class);
            if (subItems != null) {
                for (IFvData hist : subItems) {
                    if (hist instanceof FvDataList) {
                        FvDataList ack = (FvDataList) hist;
                        if (ack.getValueAsString("ackState", "n/a").equals(ackState)) {
                            FvDataList docAck = ack.getItem("DocAck", FvDataList.class);
                            if (docAck.findItem("171") != null) {
                                TaskContext taskContext = new TaskContext(mState, "pfand_" + Integer.toString(numHistory), Long.valueOf(jobId0), mTaskStatusChangeCallback, 0, 5, 0, 0, mAckDocumentFormatterPistorPfand);
                                ArrayList<ChecklistItem> checkList = new ArrayList<>();
                                mPfandDocumentParser.parseAckDocument(docAck, checkList);
                                taskContext.setCheckList(checkList, false);
                                Task task = taskContext.createTask(128, Task.Mode.CONFIRM_COMPLETE, 3, mContext.getString(R.string.pistor_pfandgebinde), "", "");
                                task.setSuppressProblems(true);
                                task.setCompulsory(false);
                                mState.taskContexts.put(taskContext.getTaskId(), taskContext);
                                tasks.add(task);

                                ++numHistory;
                            }
                        }
                    }
                }
            }
        }
        return numHistory;
    }

    /**
     * Creates one LHM_UP_DWN item per non-empty configured entry. Numbering skips empty entries,
     * so ["A", "", "B"] gives pfand_00 named A and pfand_01 named B. A null or empty array gives
     * an empty list, which the deposit formatter turns into no ack document.
     */
    private ArrayList<ChecklistItem> createPfandChecklist(String[] pfandgebindeEntries) {
        ArrayList<ChecklistItem> checkList = new ArrayList<>();
        if (pfandgebindeEntries != null && pfandgebindeEntries.length > 0) {
            int index = 0;
            for (String entry : pfandgebindeEntries) {
                if (!StringUtils.isEmpty(entry)) {
                    checkList.add(ChecklistItem.createInstance(String.format("pfand_%02d", Integer.valueOf(index)), index, entry, ChecklistItem.ValueType.LHM_UP_DWN, "", false, ""));
                    index++;
                }
            }
        }
        return checkList;
    }

    /**
     * Creates the new editable transport task with its eight fixed items, named transport_N after
     * the history tasks; compulsory comes from the caller.
     */
    private Task createTaskTransport(String jobId0_, Set<Integer> ackStateSet, FvDataList ack5Doc, boolean compulsory, int numHistory) {
        TaskContext taskContext = new TaskContext(mState, "transport_" + Integer.toString(numHistory), Long.valueOf(jobId0_), mTaskStatusChangeCallback, 0, 5, 0, 0, mAckDocumentFormatterPistorLHM);
        taskContext.setCheckList(createTransportChecklist(), true);
        Task task = taskContext.createTask(128, Task.Mode.CONFIRM_COMPLETE, 1, mContext.getString(R.string.pistor_transport), "", "");
        task.setSuppressProblems(true);
        task.setCompulsory(compulsory);
        mState.taskContexts.put(taskContext.getTaskId(), taskContext);
        return task;
    }

    /**
     * Adds a finished, non-compulsory transport task for each matching history document that
     * carries field 170; its eight items are refilled by mTransportDocumentParser. Returns the
     * number added.
     */
    private int addHistoryTaskTransport(ArrayList<Task> tasks, FvDataList jobList, String ackState, String jobId0) {
        int numHistory = 0;
        if (jobList != null) {
            FvDataList subItems = jobList.getItem("SubItems", FvDataList.class);
            if (subItems != null) {
                for (IFvData hist : subItems) {
                    if (hist instanceof FvDataList) {
                        FvDataList ack = (FvDataList) hist;
                        if (ack.getValueAsString("ackState", "n/a").equals(ackState)) {
                            FvDataList docAck = ack.getItem("DocAck", FvDataList.class);
                            if (docAck.findItem("170") != null) {
                                TaskContext taskContext = new TaskContext(mState, "transport_" + Integer.toString(numHistory), Long.valueOf(jobId0), mTaskStatusChangeCallback, 0, 5, 0, 0, mAckDocumentFormatterPistorLHM);
                                ArrayList<ChecklistItem> checkList = createTransportChecklist();
                                mTransportDocumentParser.parseAckDocument(docAck, checkList);
                                taskContext.setCheckList(checkList, false);
                                Task task = taskContext.createTask(128, Task.Mode.CONFIRM_COMPLETE, 3, mContext.getString(R.string.pistor_transport), "", "");
                                task.setSuppressProblems(true);
                                task.setCompulsory(false);
                                mState.taskContexts.put(taskContext.getTaskId(), taskContext);
                                tasks.add(task);

                                ++numHistory;
                            }
                        }
                    }
                }
            }
        }
        return numHistory;
    }

    /**
     * Both tour-start items offer the same two options. The first option is marked with "*" and is
     * therefore preselected; the tour-start formatter turns the marked position into nok for the
     * first option and ok for the second.
     */
    private ArrayList<ChecklistItem> createTourStartChecklist() {
        ArrayList<ChecklistItem> checkList = new ArrayList<>();
        // dropdown options, the preselected option is marked with "*"
        String options = mContext.getString(R.string.pistor_tourstart_todo) + "*," + mContext.getString(R.string.pistor_tourstart_done);
        checkList.add(ChecklistItem.createDummy("tourstart_cooling", 0, mContext.getString(R.string.pistor_tourstart_vorkuehlung), ChecklistItem.ValueType.DROPDOWN, options, true));
        checkList.add(ChecklistItem.createDummy("tourstart_checks", 1, mContext.getString(R.string.pistor_tourstart_kontrolle), ChecklistItem.ValueType.DROPDOWN, options, true));
        return checkList;
    }

    /**
     * Eight fixed transport items numbered 0 to 7; their names must match the names
     * mTransportDocumentParser searches for, in the order it fills them.
     */
    private ArrayList<ChecklistItem> createTransportChecklist() {
        ArrayList<ChecklistItem> checkList = new ArrayList<>();
        checkList.add(ChecklistItem.createInstance("lhm_01", 0, mContext.getString(R.string.PISTOR_LST_LHM_01), ChecklistItem.ValueType.LHM_UP_DWN, "", false, ""));
        checkList.add(ChecklistItem.createInstance("lhm_02", 1, mContext.getString(R.string.PISTOR_LST_LHM_02), ChecklistItem.ValueType.LHM_UP_DWN, "", false, ""));
        checkList.add(ChecklistItem.createInstance("lhm_03", 2, mContext.getString(R.string.PISTOR_LST_LHM_03), ChecklistItem.ValueType.LHM_UP_DWN, "", false, ""));
        checkList.add(ChecklistItem.createInstance("lhm_04", 3, mContext.getString(R.string.PISTOR_LST_LHM_04), ChecklistItem.ValueType.LHM_UP_DWN, "", false, ""));
        checkList.add(ChecklistItem.createInstance("lhm_05", 4, mContext.getString(R.string.PISTOR_LST_LHM_05), ChecklistItem.ValueType.LHM_UP_DWN, "", false, ""));
        checkList.add(ChecklistItem.createInstance("lhm_06", 5, mContext.getString(R.string.PISTOR_LST_LHM_06), ChecklistItem.ValueType.LHM_UP_DWN, "", false, ""));
        checkList.add(ChecklistItem.createInstance("lhm_07", 6, mContext.getString(R.string.PISTOR_LST_LHM_07), ChecklistItem.ValueType.LHM_UP_DWN, "", false, ""));
        checkList.add(ChecklistItem.createInstance("lhm_08", 7, mContext.getString(R.string.PISTOR_LST_LHM_08), ChecklistItem.ValueType.LHM_UP_DWN, "", false, ""));
        return checkList;
    }

    /**
     * Nine checkboxes numbered 0 to 8, all starting at "false"; the numbers are the switch cases
     * of the complaint formatter, and the order matches the values of mComplaintDocumentParser.
     */
    private ArrayList<ChecklistItem> createComplaintChecklist() {
        ArrayList<ChecklistItem> checkList = new ArrayList<>();
        checkList.add(ChecklistItem.createDummy("complaint_01", 0, mContext.getString(R.string.pistor_complaint_01), ChecklistItem.ValueType.BOOLEAN, "false", false));
        checkList.add(ChecklistItem.createDummy("complaint_02", 1, mContext.getString(R.string.pistor_complaint_02), ChecklistItem.ValueType.BOOLEAN, "false", false));
        checkList.add(ChecklistItem.createDummy("complaint_03", 2, mContext.getString(R.string.pistor_complaint_03), ChecklistItem.ValueType.BOOLEAN, "false", false));
        checkList.add(ChecklistItem.createDummy("complaint_04", 3, mContext.getString(R.string.pistor_complaint_04), ChecklistItem.ValueType.BOOLEAN, "false", false));
        checkList.add(ChecklistItem.createDummy("complaint_05", 4, mContext.getString(R.string.pistor_complaint_05), ChecklistItem.ValueType.BOOLEAN, "false", false));
        checkList.add(ChecklistItem.createDummy("complaint_06", 5, mContext.getString(R.string.pistor_complaint_06), ChecklistItem.ValueType.BOOLEAN, "false", false));
        checkList.add(ChecklistItem.createDummy("complaint_07", 6, mContext.getString(R.string.pistor_complaint_07), ChecklistItem.ValueType.BOOLEAN, "false", false));
        checkList.add(ChecklistItem.createDummy("complaint_08", 7, mContext.getString(R.string.pistor_complaint_08), ChecklistItem.ValueType.BOOLEAN, "false", false));
        checkList.add(ChecklistItem.createDummy("complaint_09", 8, mContext.getString(R.string.pistor_complaint_09), ChecklistItem.ValueType.BOOLEAN, "false", false));
        return checkList;
    }

    /**
     * Returns the DocAck of the last history entry whose ackState equals the given value. It
     * returns null when there is no history, no SubItems or no match, or when the last match has
     * no DocAck. Callers use it only as a presence check before adding history tasks.
     */
    private FvDataList findAckHistoryDoc(FvDataList jobList, String ackState) {

        FvDataList docAck = null;
        // check for history docs
        if (jobList == null) {
            return null;
        }
        FvDataList subItems = jobList.getItem("SubItems", FvDataList.class);
        if (subItems == null) {
            return null;
        }

        // process all history docs, the last match wins
        for (IFvData hist : subItems) {
            if (hist instanceof FvDataList) {
                FvDataList ack = (FvDataList) hist;
                if (ack.getValueAsString("ackState", "n/a").equals(ackState)) {
                    docAck = ack.getItem("DocAck", FvDataList.class);
                }
            }
        }
        return docAck;
    }

    /**
     * Builds the whole tour for one view. The job-list view (id "-1") gets stops but no tour
     * tasks; a TourModel view reads its header from the first model entry and its jobs from that
     * entry's SubItems; any other view gets no stops. A real tour registers a TourContext and adds
     * a start task when OPEN, or an end task in any state other than OPEN and REJECTED. An
     * exception outside the per-job loop is logged, and the method returns null.
     */
    @Override
    public Tour createTour(FvDataList tpMgrData, ArrayList<ListItem> enabledAppCommands) {

        try {
            Tour tour = new Tour();

            // extract view name
            String viewName = tpMgrData.getValueAsString("ViewName", "");
            String ackState = TourAppState.OPEN.name();

            // set if this is the empty model
            boolean isEmptyModel = tpMgrData.getValueAsString("EmptyModel", "false").equals("true") ? true:false;
            FvDataList jobList =  tpMgrData.findItem("ViewBindings/JobList/Model", FvDataList.class);
            FvDataList ack5Doc = null;
            // Without an ack history an empty placeholder list is used, so the per-job lookups
            // below still have a list to query.
            try{ack5Doc =  tpMgrData.findItemOrThrow("ViewBindings/History/AckHistory", FvDataList.class);}
            catch(Exception e){
                ack5Doc = new FvDataList("Empty");
            }

            // ackstate summarized as tour
            boolean isJobListView = false;
            int tourstatus = 0;
            Date tourStartTime = null;
            int deleteTourStringRes = 0;

            // The job-list view name comes from getTourViewName for id "-1"; that view is treated
            // as an open pseudo-tour.
            if (viewName.equals(getTourViewName("-1"))) {
                tour.setUniqueId("-1");
                tour.setTourItemNo("");
                tour.setName(mContext.getString(R.string.jobs));
                ackState = TourAppState.OPEN.name();
                isJobListView = true;
            } else if (viewName.equals("TourModel")) {
                // extract view name and model
                if(isEmptyModel){
                    // An empty TourModel means the requested tour is unavailable, so null is
                    // returned.
                    Trace.w(TAG, "requested unavailable tour");
                    return null;
                }
                try {
                    // The first entry of the model is the tour header: its feature is the tour id,
                    // and its SubItems are the jobs.
                    FvDataList list0_ = (FvDataList) (jobList).getItemAt(0);
                    // read tour name and unique id from header
                    tour.setUniqueId(list0_.getFeature());
                    tour.setName(createTourName(list0_, "DocTour", "tourItemNo"));
                    tour.setTourItemNo(list0_.getValueAsString("tourItemNo", ""));
                    // The tour's app state stays OPEN when the header has none.
                    ackState = list0_.getValueAsString("tourAppState", ackState);

                    jobList = list0_.getItem("SubItems", FvDataList.class);

                    try{
                        // A non-numeric tourStateID is logged and leaves tourstatus at 0.
                        tourstatus = Integer.valueOf(list0_.getValueAsString("tourStateID", "0"));
                    }catch(Exception e){
                        Trace.e(TAG, "Could not get tour state", e);
                    }
                    try{
                        // Example: a tour that started yesterday at 23:00, read today at 00:30,
                        // lies in the past and on another calendar day, so the delete-old-tour
                        // button is offered; a tour that started today at 06:00 is not. Days are
                        // compared with the default locale and time zone.
                        tourStartTime = DateTimeUtils.parseMachineReadableDateTime(list0_.getValueAsString("tourStartDateTime", ""));

                        if(tourStartTime != null){
                            SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
                            Date now = new Date();
                            if(now.getTime() > tourStartTime.getTime() && !sdf.format(now).equals(sdf.format(tourStartTime))){
                                deleteTourStringRes = R.string.delete_old_tour;
                            }
                        }

                    }catch(Exception e){
                        Trace.e(TAG, "Could not get tour start date", e);
                    }
                } catch (Exception e) {
                    // If the header cannot be read, the tour is built without stops.
                    jobList = null;
                    Trace.e(TAG, "Unexpected Exception", e);
                }
            } else {
                jobList = null;
            }

            // create stops
            ArrayList<TourStop> stops = new ArrayList<>();
            ArrayList<Task> tasks = new ArrayList<>();
            int sortOrder = 1;

            if(jobList != null) {
                // The deposit entries are read from configuration once per build and shared by all
                // stops.
                String pfandgebindeEntries[] = getPfandgebindeEntries();
                // create stops and tasks for each job
                for (IFvData jt : jobList) {
                    if (jt instanceof FvDataList) {
                        FvDataList jobListItem = (FvDataList) jt;
                        String jobTypIdStr = jobListItem.getValueAsString("tpJobtypID", "");
                        // Each job's history is the child of the ack history whose name equals the
                        // job's feature; it may be null.
                        FvDataList ack5DocAsList = ack5Doc.getItem(jobListItem.getFeature(), FvDataList.class);
                        try {
                            // A failure for one job is logged and only that job is skipped, so the
                            // other stops still appear.
                            int jobTypId = Integer.valueOf(jobTypIdStr);
                            TourStop stop = createTourStopForJobtyp(jobTypId, sortOrder, jobListItem, ack5DocAsList, tour.getUniqueId(), pfandgebindeEntries, tour.getTourItemNo());
                            if (stop != null) {
                                stop.arrivedButtonTxtStrRes = getArrivedButtonTxtStringResource(jobTypId);
                                stop.problemButtonTxtStrRes = getProblemButtonTxtStringResource(jobTypId);
                                // sortOrder grows only for stops that were created, so the orders
                                // stay consecutive from 1.
                                sortOrder++;
                                stops.add(stop);
                            } else {
                                Trace.w(TAG, "Unknown jobtyp: " + jobTypIdStr + " in stop:" + jobListItem);
                            }
                        } catch (Exception e) {
                            Trace.e(TAG, "Unable to create stop for: " + jobListItem.toString(), e);
                        }
                    }
                }
            }

            // the job list view has no tour context
            if (isJobListView) {
                // The job-list pseudo-tour gets fixed status 100 and ack state 1 and has no tour
                // context.
                tour.setStatus(100);
                tour.setAckState(1);
                tour.setAckStateText(null);
            } else {
                // correctly set ack state
                String tourItemNo = tour.getTourItemNo();
                // A non-numeric tour id throws here, and the whole method returns null.
                int st = Integer.valueOf(tour.getUniqueId());

                TourContext tourContext = new TourContext(st, 1, 15, 16, tourItemNo, 2);
                // Copied into a final local so that the anonymous start callback below can use it.
                final String strTourIdText = tourItemNo;
                mState.tourContexts.put(String.valueOf(tourContext.jobID), tourContext);

                // An ackState that names no TourAppState throws here, and the method returns null.
                TourAppState tourAppState = TourAppState.valueOf(ackState);
                tour.setStatus(getUiStatus(tourAppState));
                tour.setAckState(tourstatus);
                tour.setAckStateText(getAckStateTextFromAppState(tourAppState));

                // Planned start and planned end are both set to the tour start time.
                tour.setStartPlanned(tourStartTime);
                tour.setEndPlanned(tourStartTime);

                // Only an OPEN tour gets the start task; a REJECTED tour gets neither a start nor
                // an end task.
                if (tourAppState == TourAppState.OPEN) {// create task for starting tour
                    TaskStatusChangeCallback tourStartStatusChangeCallback = new TaskStatusChangeCallback() {
                        @Override
                        public int onStatusChange(TaskContext taskContext, int taskState) {
                            // On completion it stores the tour item number with the data manager
                            // and sends the start ack with the document encoded from the start
                            // checklist.
                            if (taskState == 3) {
                                // tour started
                                setTourIdText2DataMgr(strTourIdText);
                                sendAllMissingAcks(String.valueOf(taskContext.jobID), String.valueOf(taskContext.ackCompleted), taskContext.createAckDocument(taskState), TourAppState.STARTED.name());
                            }
                            return (int) taskContext.jobID;
                        }
                    };

                    // Marked as a tour task, so the callbacks read its jobID as the tour id.
                    TaskContext taskContext = new TaskContext(mState, "TourStart", Long.valueOf(tour.getUniqueId()), tourStartStatusChangeCallback, 0, 1, 0, 0, mAckDocumentFormatterTourStart);
                    taskContext.isTourTask = true;
                    ArrayList<ChecklistItem> checkList = createTourStartChecklist();
                    taskContext.setCheckList(checkList, true);
                    taskContext.setProblemCheckList(null);
                    mState.taskContexts.put(taskContext.getTaskId(), taskContext);

                    // The start task has type 9 and the context's task id as its unique id; it is
                    // compulsory and shown as the accent task.
                    Task task = taskContext.createTask(9, Task.Mode.CONFIRM_COMPLETE, 1, mContext.getString(R.string.start_tour), "", "");
                    task.setUniqueId(taskContext.getTaskId());

                    task.setCompulsory(true);
                    task.setSuppressProblems(Boolean.TRUE);
                    task.setAccentTask(true);
                    tour.setTourStartTask(task);
                    tour.setTourRejectButtonStringRes(0);
                    tour.setTourDeleteButtonStringRes(deleteTourStringRes);
                } else if (tourAppState != TourAppState.OPEN && tourAppState != TourAppState.REJECTED) {
                    // task for ending tour, enabled if all stops of tour are completed
                    TaskStatusChangeCallback tourEndStatusChangeCallback = new TaskStatusChangeCallback() {
                        @Override
                        public int onStatusChange(TaskContext taskContext, int taskState) {
                            // State 3 sends the tour completion ack and state 99 the error ack
                            // from ackErrors; both first clear the tour and stop id texts. Other
                            // states send nothing but still return the tour id.
                            FvDataList ack = taskContext.createAckDocument(taskState);
                            FvDataList doc = null;
                            // the ack content may be embedded in Doc, extEventTime is passed separately
                            if (ack != null) {
                                doc = ack.findItem("Doc", FvDataList.class);
                                if (doc == null) {
                                    doc = ack;
                                }
                            }
                            FvDataString extEventTime = null;
                            if (ack != null) {
                                extEventTime = ack.findItem("extEventTime", FvDataString.class);
                            }
                            if (taskState == 3) {
                                // tour completed
                                setTourIdText2DataMgr("");
                                setStopIdText2DataMgr("");
                                sendAllMissingAcks(String.valueOf(taskContext.jobID), String.valueOf(taskContext.ackCompleted), doc, TourAppState.COMPLETED.name(), extEventTime != null ? extEventTime.getValue() : null);
                            } else if (taskState == 99) {
                                // tour completed with errors
                                setTourIdText2DataMgr("");
                                setStopIdText2DataMgr("");
                                sendAllMissingAcks(String.valueOf(taskContext.jobID), String.valueOf(taskContext.ackErrors), doc, TourAppState.COMPLETED_WITH_ERRORS.name(), extEventTime != null ? extEventTime.getValue() : null);
                            }
                            return (int) taskContext.jobID;
                        }
                    };

                    TaskContext taskContext = new TaskContext(mState, "TourEnd", Long.valueOf(tour.getUniqueId()), tourEndStatusChangeCallback, 0, 15, 0, 16, mAckDocumentFormatter);
                    taskContext.isTourTask = true;
                    mState.taskContexts.put(taskContext.getTaskId(), taskContext);

                    // end tour task manual
                    Task task = new Task();
                    // The end task is assembled directly rather than through the context and is
                    // never compulsory.
                    task.setUniqueId(taskContext.getTaskId());
                    task.setCompulsory(false);
                    task.setMode(Task.Mode.CONFIRM_COMPLETE);
                    task.setName(mContext.getString(R.string.tours_endtour));
                    task.setNote("");
                    // Example: three stops leave sortOrder at 4, so the end task gets sort order
                    // 5.
                    task.setSortOrder(sortOrder + 1);
                    task.setType(9);
                    // The task is enabled only when every stop is final or deleted.
                    disableTourTask(task, tour, stops);
                    tasks.add(task);
                    // A completed tour shows the task as done, and a tour completed with errors
                    // shows state 99; both hide the delete button, while a running tour keeps the
                    // old-tour delete option.
                    if (tourAppState == TourAppState.COMPLETED) {
                        task.setState(3);
                        task.setSuppressProblems(true);
                        tour.setTourDeleteButtonStringRes(0);
                    } else if (tourAppState == TourAppState.COMPLETED_WITH_ERRORS) {
                        task.setState(99);
                        task.setSuppressProblems(true);
                        tour.setTourDeleteButtonStringRes(0);
                    } else {
                        task.setState(1);
                        tour.setTourDeleteButtonStringRes(deleteTourStringRes);
                    }
                }
            }

            // finalize tour
            tour.setStops(stops);
            tour.setTasks(tasks);
            tour.setShipments(new ArrayList<>());
            // 1,000,000 milliseconds is about 16 minutes and 40 seconds before now.
            tour.setStartEarliest(new Date(System.currentTimeMillis() - 1000000));// to be able to start the tour immediately

            // disable tourstart if necessary
            disableTourStart(tour, enabledAppCommands);

            // finished
            return tour;
        }
        catch (Exception x) {
            Trace.e(TAG, "Unexpected Exception", x);
        }
        // failure
        return null;
    }


    /**
     * Enables the end-tour task only when every stop is in a final state or DELETED; a single
     * unfinished stop disables it with the complete-stops note. An empty stop list counts as all
     * done.
     */
    public void disableTourTask(Task task, Tour tour, ArrayList<TourStop> tourStops) {
        boolean allTdDone = true;
        for (TourStop ts : tourStops) {
            if (!ts.isInFinalState() && ts.getState() != TourStop.State.DELETED) {
                allTdDone = false;
                break;
            }
        }
        if (allTdDone) {
            task.setTaskDisabled(false);
            task.setTaskDisabledStrRes(0);
        } else {
            task.setTaskDisabled(true);
            task.setTaskDisabledStrRes(R.string.ccg_completestops_note);
        }
    }

    @Override
    protected String jobStateToText(String jobStateId) {
        return jobStateToText(jobStateId, null);
    }

    /**
     * Maps a tpStateID to its display text. "5" depends on the newest ack 5 document, "10" reuses
     * the location-issue label, and unknown ids show the new-stop label.
     */
    protected String jobStateToText(String jobStateId, FvDataList ack5Doc) {
        switch (jobStateId) {
            case "1":   return mContext.getString(R.string.pistor_jobstate_1);
            case "5":  return getPistorJobStateAck5(ack5Doc);
            case "6":  return mContext.getString(R.string.pistor_jobstate_6);
            case "7":  return mContext.getString(R.string.pistor_jobstate_7);
            case "8":  return mContext.getString(R.string.pistor_jobstate_8);
            case "9":  return mContext.getString(R.string.pistor_jobstate_9);
            case "10": return mContext.getString(R.string.pistor_location_issue);
            case "11": return mContext.getString(R.string.pistor_jobstate_11);
            case "12": return mContext.getString(R.string.pistor_jobstate_12);
            case "14": return mContext.getString(R.string.pistor_jobstate_14);
            case "15": return mContext.getString(R.string.done);
            case "16": return mContext.getString(R.string.tourstops_label_state_aborted);
            default:   return mContext.getString(R.string.tourstops_label_state_new);
        }
    }

    /**
     * Finds the ack 5 history entry with the latest parseable AckDateTime and returns the deposit
     * label if its document has field 171, else the ack 5 label. Entries with unparsable times are
     * skipped, and on equal times the first one found is kept because the comparison is strict.
     * With no usable entry or a null history, the ack 5 label is returned.
     */
    protected String getPistorJobStateAck5(FvDataList ack5Doc) {

        // the text depends on whether the latest ack 5 contained pfand data
        boolean isPfandgebinde = false;

        Date latestDate = null;
        if (ack5Doc != null) {
            FvDataList subItems = ack5Doc.getItem("SubItems", FvDataList.class);
            if (subItems != null) {
                for (IFvData hist : subItems) {
                    if (hist instanceof FvDataList) {
                        FvDataList ack = (FvDataList) hist;
                        if (ack.getValueAsString("ackState", "n/a").equals("5")) {
                            FvDataList docAck = ack.getItem("DocAck", FvDataList.class);
                            String ackTimeStr = ack.getValueAsString("AckDateTime", "");
                            Date ackTime = null;
                            try {
                                ackTime = DateTimeUtils.parseMachineReadableDateTime(ackTimeStr);
                            } catch (Exception x) {
                                // ignore unparsable dates
                            }
                            if (ackTime != null) {
                                if ((latestDate == null) || (ackTime.getTime() > latestDate.getTime())) {
                                    latestDate = ackTime;
                                    isPfandgebinde = (docAck.findItem("171") != null);
                                }
                            }

                        }
                    }
                }
            }
        }
        return mContext.getString((isPfandgebinde) ? R.string.pistor_pfandgebinde : R.string.pistor_jobstate_5);
    }


    /**
     * The alarm state is read from the view named TourState.
     */
    @Override
    public String getAlarmValidityViewName() {
        return "TourState";
    }

    /**
     * Names and ref ids are parallel arrays: index 0 pairs FRISCHE with "1", index 1 TIEFKUEHL
     * with "2", index 2 CARE with "3".
     */
    @Override
    public String[] getAlarmValidityCategoryNames() {
        return new String[] { "FRISCHE", "TIEFKUEHL", "CARE" };
    }

    @Override
    public String[] getAlarmValidityCategoryRefIds() {
        return new String[] {"1", "2", "3" };
    }

    /**
     * Returns one flag per category index, ORed over all tours in the model, or null when no tour
     * has an alarm, the model is empty or the job list is missing. The array has five slots, but
     * only as many as there are category names can be set, here the first three. Example: one tour
     * with FRISCHE and another with CARE give true, false, true, false, false.
     */
    @Override
    public boolean[] renderAlarmValidity(FvDataList fvTourStates) {

        if(fvTourStates.getValueAsString("EmptyModel", "false").equals("true")){
            Trace.w(TAG, "renderAlarmValidity: empty model");
            return null;
        }

        FvDataList jobList = fvTourStates.findItem("ViewBindings/JobList/Model", FvDataList.class);

        if (jobList == null) {
            Trace.e(TAG, "renderAlarmValidity: ViewBindings/JobList/Model not found");
            return null;
        }

        boolean[] result = {false, false, false, false, false};
        boolean anyAlarm = false;

        for (IFvData stop : jobList) {
            boolean[] stopResult = checkTour(stop);

            if (stopResult != null){
                anyAlarm = true;
                for (int i = 0; i < 5; i++) {
                    result[i] |= stopResult[i];
                }
            }
        }

        return anyAlarm ? result : null;
    }

    /**
     * Collects the alarm flags of one tour from its stops. Only type 63 stops that are not in
     * state 15 or 16 and have a non-empty tpAlarmCategories take part; each comma-separated name
     * sets the slot of the matching category, and unknown names are ignored. Returns null when
     * nothing matched or the entry is malformed.
     */
    private boolean[] checkTour(IFvData tourContainer) {

        if (!(tourContainer instanceof  FvDataList)) {
            Trace.e(TAG, "renderAlarmValidity: child of ViewBindings/JobList/Model is not a list");
            return null;
        }

        FvDataList tour = (FvDataList) tourContainer;
        FvDataList stopList = tour.getItem("SubItems", FvDataList.class);

        if (stopList == null) {
            Trace.e(TAG, "renderAlarmValidity: stop list not found");
            return null;
        }

        boolean[] tourResult = {false, false, false, false, false};
        boolean anyAlarm = false;

        for (IFvData stop : stopList) {
            if(!(stop instanceof FvDataList)) {
                continue;
            }

            FvDataList stopInfo = (FvDataList)stop;
            String stateId = stopInfo.getValueAsString("tpStateID", "");
            String jobId = stopInfo.getValueAsString("tpJobtypID", "");

            String alarmCategories = stopInfo.getValueAsString("tpAlarmCategories", "");

            if (!jobId.equals("63") || stateId.equals("15") || stateId.equals("16") || StringUtils.isEmpty(alarmCategories) || getAlarmValidityCategoryNames() == null) {
                continue;
            }

            String[] categories = alarmCategories.split("\\s*,\\s*");

            if (categories == null || categories.length <= 0) {
                continue;
            }

            // Map alarm category names to array indices
            for (String cat : categories) {
                // The match is exact and case-sensitive, and the first matching index wins.
                for (int i = 0; i < getAlarmValidityCategoryNames().length; ++i) {
                    if (cat.equals(getAlarmValidityCategoryNames()[i])) {
                        tourResult[i] = true;
                        anyAlarm = true;
                        break;
                    }
                }
            }
        }

        return anyAlarm ? tourResult : null;
    }

    /**
     * Encodes the tour-start checklist, in item order, into fields 170, 171, 172 and 174; items
     * after the fourth are dropped. For dropdowns the position of the option marked "*" picks nok,
     * ok or error. Example: "X*,Y" gives nok and "X,Y*" gives ok; a dropdown with no marked option
     * sends its raw value. A null or empty list returns null.
     */
    AckDocumentFormatter mAckDocumentFormatterTourStart = new AckDocumentFormatter() {
        @Override
        public FvDataList createAckDocument(int mode, ArrayList<ChecklistItem> checkList, ArrayList<ChecklistItem> problemList, ArrayList<ChecklistItem> extraList) {
            FvDataList doc = null;
            if (checkList != null && !checkList.isEmpty()) {
                doc = new FvDataList("Doc");
                String[] keyArray = {"170", "171", "172", "174"};
                String[] valueArray = {"nok", "ok", "error"};
                int index = 0;
                String valueStr = null;

                for (ChecklistItem ci : checkList) {
                    valueStr = ci.getValue();
                    if (ci.getValueType() == ChecklistItem.ValueType.DROPDOWN) {
                        // the selected option is marked with "*"
                        String[] valueList = ci.getValue().split(",");
                        int selectedIndex = 0;
                        for (String val : valueList) {
                            if (val.endsWith("*")) {
                                valueStr = valueArray[selectedIndex];
                                break;
                            } else {
                                if (selectedIndex < valueArray.length) {
                                    ++selectedIndex;
                                }
                            }
                        }
                    }

                    if (index < keyArray.length) {
                        // A null value is sent as an empty string.
                        valueStr = valueStr != null ? valueStr : "";
                        doc.insertItem(new FvDataString(keyArray[index++], valueStr));
                    }
                }

            }
            return doc;
        }
    };

    /**
     * Reads the deposit container names from config item p_pfandgebinde in CPARAMS, split on
     * commas and the spaces around them. When the Config component is missing or the lookup is not
     * OK, two built-in names are used instead, so the returned array is never null.
     */
    private static String[] getPfandgebindeEntries() {
        IConfig cfgMgr = (IConfig)com.torlerel.rt.core.Runtime.getComponent("Config");
        String pfandgebindeEntries[] = null;
        if (cfgMgr != null) {
            IConfig.ConfigResult configItem = cfgMgr.getConfigItem("CPARAMS", "p_pfandgebinde");
            if (configItem.mResultCode == ConfigErrorCodes.OK) {

                pfandgebindeEntries = configItem.mFvConfigItem.getValue().split("\\s*,\\s*");
            }
        }
        if(pfandgebindeEntries == null){
            pfandgebindeEntries = new String[]{"IFCO-1", "IFCO-2"};
        }
        return pfandgebindeEntries;
    }

    /**
     * Problem reports use the superclass's four-item checklist.
     */
    @Override
    protected ArrayList<ChecklistItem> createProblemChecklist() {
        return createChecklistWithFourItems();
    }


}
