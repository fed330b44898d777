/*
 * Turns a tour view and its acknowledgement history, both FvDataList trees, into a Tour of
 * passenger pick and drop stops with per-passenger tasks, plus cleaning, refuelling and tour-end
 * tasks. createTour drives the flow. It reads the tour header, builds each stop through
 * createTourStopForJobtyp and adds the tour tasks. It then links pick stops to drop stops by
 * passenger id and finally decides which tour tasks are disabled. Every stop and task registers a
 * context in the shared mState maps, whose status callbacks later send acks. Passenger state comes
 * from history entries whose DocAck/170 holds one id or a comma-separated list.
 */
package com.solmetor.lib.proxy.common.appmgr.renderer;

import android.text.TextUtils;

import com.torlerel.android.util.DateTimeUtils;
import com.torlerel.rt.core.Trace;
import com.torlerel.rt.core.fvdata.FvDataException;
import com.torlerel.rt.core.fvdata.FvDataList;
import com.torlerel.rt.core.fvdata.FvDataString;
import com.torlerel.rt.core.fvdata.IFvData;
import com.torlerel.rt.core.msg.IAppEventSender;
import com.torlerel.rt.core.transaction.TransactionManager;
import com.torlerel.rt.core.util.StringUtils;
import com.solmetor.lib.proxy.common.appmgr.QueryUtilities;
import com.solmetor.lib.proxy.common.appmgr.TourRenderer;
import com.solmetor.lib_string_res.R;

import eu.ralvara.common.model.ChecklistItem;
import eu.ralvara.common.model.ListItem;
import eu.ralvara.common.model.Task;
import eu.ralvara.common.model.Tour;
import eu.ralvara.common.model.TourStop;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

/**
 * Rendert Touren mit Pick- und Drop-Stops fuer Fahrgaeste
 */
class GeldhauserTourRenderer extends CargoFleetTourRenderer
{
    private static final String TAG = "GeldhauserTourRenderer";

    /**
     * Returns null when the tour view is flagged unavailable or when anything throws, including a
     * non-numeric tour id or an unknown tourAppState name; otherwise it returns a fully populated
     * Tour. The steps run in a fixed order. Stops are built first, so stopCount already counts
     * them when the tour tasks get their sort orders. Pick/drop linking needs the complete stop
     * list. disableTourTask runs only after setStops and setTasks, because it reads both back from
     * the tour.
     */
    @Override
    public Tour createTour(FvDataList tourData, ArrayList<ListItem> tours)
    {
        try {
            Tour tour = new Tour();    // Rueckgabewert
            // An absent ViewName gives the empty string, which matches neither view name below, so
            // the tour ends up without stops.
            String tourViewName = tourData.getValueAsString("ViewName", "");
            // Only the exact text "true" marks the model as empty; any other value, or none,
            // counts as available.
            boolean tourModelUnavailable = tourData.getValueAsString("EmptyModel", "false").equals("true");
            // For the job list the items of this model are the stops themselves. For a real tour
            // it is replaced below by the SubItems of its first item, and for any other view it is
            // cleared.
            FvDataList tourModel = tourData.findItem("ViewBindings/JobList/Model", FvDataList.class);
            FvDataList ackHistory;
            try
            {
                // Without a history, every lookup below runs against an empty list, so all stops
                // and tasks start in their initial states instead of the whole tour failing.
                ackHistory = tourData.findItemOrThrow("ViewBindings/History/AckHistory", FvDataList.class);
            }
            catch (Exception e)
            {
                ackHistory = new FvDataList("Empty");
            }
            // Tourstatus definieren, mit Default-Wert Open
            String tpAppState = TourRenderer.TourAppState.OPEN.name();
            Integer tpStateId = 0;
            Date startDateTime = null;
            boolean isJobList = false;

            // getTourViewName("-1") yields "JobModel_GH", so this branch is the standalone job
            // list, shown as a pseudo tour with id "-1".
            if (tourViewName.equals(getTourViewName("-1")))
            {
                // JobModel einer "Dummy"-Tour zuordnen, damit die Jobs in der Tourenliste
                // angezeigt werden.
                tour.setUniqueId("-1");
                tour.setTourItemNo("");
                tour.setName(mContext.getString(R.string.jobs));
                isJobList = true;
            }
            else
            {
                if (tourViewName.equals("TourModel_GH"))
                {
                    // An empty model for a real tour yields null before any context is registered.
                    if (tourModelUnavailable)
                    {
                        // Tour ist nicht (mehr) verfuegbar
                        Trace.w(TAG, "requested unavailable tour");
                        return null;
                    }
                    else
                    {
                        // Reads the first model item, which holds the tour header and whose
                        // SubItems are the stops. Any failure here is caught below and leaves the
                        // tour with no stops, but with whatever header fields were already set.
                        try
                        {
                            // Tourdaten aus Datamodel SubItem 0 merken
                            FvDataList curTour = (FvDataList)tourModel.getItemAt(0);

                            // The item's feature becomes the tour id. It must be numeric, because
                            // the TourContext and the cleaning, refuelling and tour-end code parse
                            // it with Integer.valueOf or Long.valueOf, and a parse failure there
                            // makes createTour return null.
                            tour.setUniqueId(curTour.getFeature());
                            tour.setName(createTourName(curTour, "DocTour", "tourItemNo"));
                            tour.setTourItemNo(curTour.getValueAsString("tourItemNo", ""));
                            // This value is later passed to TourAppState.valueOf, so it must be an
                            // exact enum constant name; anything else throws and createTour
                            // returns null.
                            tpAppState = curTour.getValueAsString("tourAppState", tpAppState); // tpAppState nur fuer Tour, nicht fuer Stops
                            tourModel = curTour.getItem("SubItems", FvDataList.class);
                            try
                            {
                                // A non-numeric tourStateID is only logged; the ack state then
                                // stays 0.
                                tpStateId = Integer.valueOf(curTour.getValueAsString("tourStateID", "0"));
                            }
                            catch (Exception e)
                            {
                                Trace.e(TAG, "Could not get tour state", e);
                            }
                            try
                            {
                                // An unparsable start time leaves startDateTime null, and both
                                // planned start and planned end are then null.
                                startDateTime = DateTimeUtils.parseMachineReadableDateTime(curTour.getValueAsString("tourStartDateTime", ""));
                            }
                            catch (Exception e)
                            {
                                Trace.e(TAG, "Could not get tour start date", e);
                            }
                        }
                        catch (Exception e)
                        {
                            // Clearing tourModel drops all stops, while the tour itself is still
                            // built from the defaults and any header fields already set.
                            tourModel = null;
                            Trace.e(TAG, "Unexpected Exception", e);
                        }
                    }
                }
                else
                {
                    // Any other view name yields a tour with no stops.
                    tourModel = null;
                }
            }

            // StopListe anlegen, wird spaeter der Tour per tour.setStops hinzugefuegt
            ArrayList<Task> tasks = new ArrayList<>();
            ArrayList<TourStop> stops = new ArrayList<>();
            Task taskCleaning = null;
            Task taskRefueling = null;
            Task taskTourEnd = null;
            // Stops take sort orders 1..n, after which the counter sits at n+1. Cleaning and
            // refuelling each pre-increment it, and the tour-end task uses counter+1. So with 3
            // stops the orders are 1, 2 and 3, then 5, 6 and 7; order 4 is not assigned.
            int stopCount = 1; // SortOrder-Zaehler fuer Stops und Tour-Tasks

            if (tourModel != null)
            {
                // Entries that are not lists are skipped without affecting stop numbering.
                for (IFvData data : tourModel)
                {
                    if (data instanceof FvDataList)
                    {
                        FvDataList stopData = (FvDataList)data;
                        String jobtypId = stopData.getValueAsString("tpJobtypID", "");
                        // The stop's own history entry is looked up by its feature id; it may be
                        // null when nothing was acknowledged yet.
                        FvDataList jobHistoryItem = ackHistory.getItem(stopData.getFeature(), FvDataList.class);
                        try
                        {
                            // A missing or non-numeric tpJobtypID throws here and is caught below.
                            // Only that stop is skipped and logged, and the rest of the tour is
                            // still built.
                            int jobTypeId = Integer.valueOf(jobtypId);
                            TourStop stop = createTourStopForJobtyp(jobTypeId, stopCount, stopData, jobHistoryItem,
                                    tour.getUniqueId(), ackHistory, tour.getTourItemNo());
                            // A null result means neither this renderer nor its superclass knows
                            // the job type. Only accepted stops advance stopCount, so stop sort
                            // orders stay gapless.
                            if (stop != null)
                            {
                                stop.arrivedButtonTxtStrRes = getArrivedButtonTxtStringResource(jobTypeId);
                                stop.problemButtonTxtStrRes = getProblemButtonTxtStringResource(jobTypeId);
                                stopCount++;
                                stops.add(stop);
                            }
                            else
                            {
                                Trace.w(TAG, "Unknown jobtyp: " + jobtypId + " in stop:" + stopData);
                            }
                        }
                        catch (Exception e)
                        {
                            Trace.e(TAG, "Unable to create stop for: " + stopData.toString(), e);
                        }
                    }
                }
            }

            // The job list has no tour header, so it gets fixed status and ack values and neither
            // a TourContext nor any tour tasks.
            if (isJobList)
            {
                // Jobliste (ohne Tour) als einzelne Tour darstellen
                tour.setStatus(100);
                tour.setAckState(1);
                tour.setAckStateText(null);
            }
            else
            {
                TourContext tourContext = new TourContext(Integer.valueOf(tour.getUniqueId()).intValue(), 1, 15, 16,
                        tour.getName(), 2);
                // Registered in mState.tourContexts under the string form of its jobID.
                mState.tourContexts.put(String.valueOf(tourContext.jobID), tourContext);
                // Tour status je nach tpAppState setzen
                TourRenderer.TourAppState tourAppState = TourRenderer.TourAppState.valueOf(tpAppState);
                // Status and ack text both derive from the app state, while the ack state is the
                // numeric tourStateID read from the header.
                tour.setStatus(getUiStatus(tourAppState));
                tour.setAckState(tpStateId);
                tour.setAckStateText(getAckStateTextFromAppState(tourAppState));
                tour.setStartPlanned(startDateTime);
                // Only one timestamp is available, so planned start and planned end are the same
                // instant.
                tour.setEndPlanned(startDateTime);
                FvDataList ackHistoryForTour = ackHistory.getItem(tour.getUniqueId(), FvDataList.class);
                // createAddTourTasks returns null here, so the tour carries no additional tour
                // tasks. Its ack history entry is used only for cleaning and refuelling.
                tour.setAddTourTasks(createAddTourTasks(tourAppState, tour, ackHistoryForTour));
                // Cleaning and refuelling are added for every real tour, whatever its state. Each
                // reads its own state from the tour's history entry, found under the tour id; that
                // entry may be null.
                taskCleaning = createTaskCleaning(Long.valueOf(tour.getUniqueId()), ackHistoryForTour);
                if (taskCleaning != null)
                {
                    stopCount++;
                    taskCleaning.setSortOrder(stopCount);
                    tasks.add(taskCleaning);
                }
                taskRefueling = createTaskRefueling(Long.valueOf(tour.getUniqueId()), ackHistoryForTour);
                if (taskRefueling != null)
                {
                    stopCount++;
                    taskRefueling.setSortOrder(stopCount);
                    tasks.add(taskRefueling);
                }
                // Tourende-Task nur, wenn die Tour nicht mehr offen ist
                if (tourAppState != TourRenderer.TourAppState.OPEN)
                {
                    // The tour-end task exists only once the tour has left OPEN. Its context is
                    // stored in mState.taskContexts under getTaskId, together with the status
                    // callback below.
                    TaskContext taskTourEndContext = new TaskContext(mState, "TourEnd", Long.valueOf(tour.getUniqueId()),
                            new TaskStatusChangeCallback()
                            {
                                @Override
                                public int onStatusChange(TaskContext cxt, int status)
                                {
                                    // The ack document may wrap its payload in a nested Doc list.
                                    // When present, that list is sent instead of the whole
                                    // document, and an optional extEventTime string is forwarded
                                    // as the event time.
                                    FvDataList ackData = cxt.createAckDocument(status);
                                    FvDataList doc = null;
                                    FvDataString extEventTime = null;
                                    if (ackData != null)
                                    {
                                        doc = ackData;
                                        if (ackData.findItem("Doc", FvDataList.class) != null)
                                        {
                                            doc = ackData.findItem("Doc", FvDataList.class);
                                        }
                                        extEventTime = ackData.findItem("extEventTime", FvDataString.class);
                                    }
                                    // Status 3 sends the context's completion ack with app state
                                    // COMPLETED, and 99 sends its error ack with
                                    // COMPLETED_WITH_ERRORS; any other status sends nothing. In
                                    // every case the tour id is returned narrowed to int.
                                    switch (status)
                                    {
                                        case 3:
                                            sendAllMissingAcks(String.valueOf(cxt.jobID), String.valueOf(cxt.ackCompleted), doc, TourRenderer.TourAppState.COMPLETED.name(), extEventTime != null ? extEventTime.getValue() : null);
                                            break;
                                        case 99:
                                            sendAllMissingAcks(String.valueOf(cxt.jobID), String.valueOf(cxt.ackErrors), doc, TourRenderer.TourAppState.COMPLETED_WITH_ERRORS.name(), extEventTime != null ? extEventTime.getValue() : null);
                                            break;
                                    }
                                    return (int)cxt.jobID;
                                }
                            }, 0, 15, 0, 16, mAckDocumentFormatter);
                    // Marks the context as belonging to the tour rather than to a stop.
                    taskTourEndContext.isTourTask = true;

                    mState.taskContexts.put(taskTourEndContext.getTaskId(), taskTourEndContext);
                    taskTourEnd = new Task();
                    taskTourEnd.setUniqueId(taskTourEndContext.getTaskId());
                    taskTourEnd.setCompulsory(false);
                    taskTourEnd.setMode(Task.Mode.CONFIRM_COMPLETE);
                    taskTourEnd.setName(mContext.getString(R.string.tours_endtour));
                    taskTourEnd.setNote("");
                    // One past the last counter value, so it sorts after stops, cleaning and
                    // refuelling.
                    taskTourEnd.setSortOrder(stopCount + 1); 					// immer ganz unten
                    taskTourEnd.setType(9);
                    tasks.add(taskTourEnd);

                    // Finished states are copied into the task: COMPLETED gives 3,
                    // COMPLETED_WITH_ERRORS gives 99, and every other non-open state leaves the
                    // task open at 1. Finished tasks suppress problems; an open one follows
                    // suppressTourProblems, which returns true in this renderer.
                    if (tourAppState == TourRenderer.TourAppState.COMPLETED)
                    {
                        taskTourEnd.setSuppressProblems(true);
                        taskTourEnd.setState(3);
                    }
                    else
                    {
                        if (tourAppState == TourRenderer.TourAppState.COMPLETED_WITH_ERRORS)
                        {
                            taskTourEnd.setState(99);
                            taskTourEnd.setSuppressProblems(true);

                        }
                        else
                        {
                            taskTourEnd.setState(1);
                            taskTourEnd.setSuppressProblems(suppressTourProblems());

                        }
                    }
                }
            }
            // Linking runs once all stops exist, because a pick stop may refer to a drop stop that
            // comes after it in the list.
            connectPickAndDropStops(stops);
            tour.setStops(stops);
            tour.setTasks(tasks);
            // Cleaning and refuelling are blocked only by another started task. The tour-end task
            // is also blocked by unfinished or started stops. Each call reads the stops and tasks
            // just stored on the tour.
            if (taskCleaning != null)
            {
                disableTourTask(taskCleaning, tour, false, false);
            }
            if (taskRefueling != null)
            {
                disableTourTask(taskRefueling, tour, false, false);
            }
            if (taskTourEnd != null)
            {
                disableTourTask(taskTourEnd, tour, true, true);
            }
            tour.setShipments(new ArrayList<>());
            tour.setShowPlannedDateAndTime(true);
            // The earliest start lies 1,000,000 ms, about 16.7 minutes, before the current time.
            tour.setStartEarliest(new Date(System.currentTimeMillis() - 1000000));
            // Runs last, once stops, tasks and the start window are set, and receives the full
            // list of tours being rendered.
            disableTourStart(tour, tours);
            return tour;

        }
        catch (Exception e)
        {
            // Any exception not handled above is logged and makes the method return null.
            Trace.e(TAG, "Unexpected Exception", e);

        }
        return null;
    }

    /**
     * Registers a context for the refuelling task on the tour id and creates its task. The context
     * is built with 9 and 10, the same numbers the history lookups use. Ack "10" in the history
     * gives state 3 with name "Tanken erledigt"; otherwise ack "9" gives 2 with "Tanken Ende";
     * otherwise the state is 1 with "Tanken Start". For example, a history holding only "9" yields
     * state 2.
     */
    private Task createTaskRefueling(long tourId,FvDataList ackData)
    {
        TaskContext taskHRefuelingContext = new TaskContext(
                mState, "Refuelling", tourId,
                new TaskStatusChangeCallback()
                {
                    // Status 2 sends the context's start ack and status 3 its completion ack, each
                    // with no app state. The nested Doc payload and the event time are extracted
                    // as in the tour-end callback, and other statuses send nothing.
                    public int onStatusChange(TaskContext cxt, int status)
                    {
                        FvDataList ackData = cxt.createAckDocument(status);
                        FvDataList doc = null;
                        FvDataString extEventTime = null;
                        if (ackData != null)
                        {
                            doc = ackData;
                            if (ackData.findItem("Doc", FvDataList.class) != null)
                            {
                                doc = ackData.findItem("Doc", FvDataList.class);
                            }
                            extEventTime = ackData.findItem("extEventTime", FvDataString.class);
                        }

                        switch (status)
                        {

                            case 2:
                                sendAllMissingAcks(String.valueOf(cxt.jobID), String.valueOf(cxt.ackStarted), doc, null, extEventTime != null ? extEventTime.getValue() : null);
                                break;
                            case 3:
                                sendAllMissingAcks(String.valueOf(cxt.jobID), String.valueOf(cxt.ackCompleted), doc, null, extEventTime != null ? extEventTime.getValue() : null);
                                break;
                        }
                        return (int)cxt.jobID;
                    }
                },
                9, 10, 0, 0, mAckDocumentFormatter);
        taskHRefuelingContext.isTourTask = true;
        // Context in Statehashtabelle halten
        mState.taskContexts.put(taskHRefuelingContext.getTaskId(), taskHRefuelingContext);
        // ACK-Daten abklaeren bezueglich durchgefuehrter Aktion
        boolean ackOfStart = containsAck(ackData, "9");
        // ackData is null when the tour has no history entry; containsAck then reports false for
        // both numbers, giving state 1.
        boolean ackOfCompleted = containsAck(ackData, "10");
        // Refueling Task anlegen
        int taskState = ackOfCompleted ? 3 : ackOfStart ? 2 : 1;
        String name = ackOfCompleted ? "Tanken erledigt" : (ackOfStart ? "Tanken Ende" : "Tanken Start");
        // Created with 128 and CONFIRM_START_AND_COMPLETE, so it has a start step and a completion
        // step. Its sort order is set by createTour afterwards.
        Task refuelingTask = taskHRefuelingContext.createTask(128, Task.Mode.CONFIRM_START_AND_COMPLETE, taskState,
                name, "", "");
        refuelingTask.setCompulsory(false);
        refuelingTask.setNote("");
        refuelingTask.setSuppressProblems(true);
        refuelingTask.setType(8);
        return refuelingTask;
    }

    /**
     * Follows the refuelling pattern with 7 and 8: ack "8" in the history gives state 3, otherwise
     * "7" gives 2, otherwise 1. Unlike refuelling, the callback passes the ack document unchanged
     * and uses the sendAllMissingAcks overload without an event time.
     */
    private Task createTaskCleaning(long tourId,FvDataList ackData)
    {
        // TaskContext fuer Reinigung Start/Ende anlegen
        TaskContext taskHCleaningContext = new TaskContext(
                mState, "Cleaning", tourId ,
                new TaskStatusChangeCallback()
                {
                    public int onStatusChange(TaskContext cxt, int status)
                    {

                        // Only statuses 2 and 3 send acks; the document is built for the status
                        // being reported.
                        switch (status)
                        {

                            case 2:
                                sendAllMissingAcks(String.valueOf(cxt.jobID), String.valueOf(cxt.ackStarted), cxt.createAckDocument(status), null);
                                break;
                            case 3:
                                sendAllMissingAcks(String.valueOf(cxt.jobID), String.valueOf(cxt.ackCompleted), cxt.createAckDocument(status), null);
                                break;
                        }
                        return (int)cxt.jobID;
                    }
                },
                7, 8, 0, 0, mAckDocumentFormatter);
        taskHCleaningContext.isTourTask = true;
        // Context in Statehashtabelle halten
        mState.taskContexts.put(taskHCleaningContext.getTaskId(), taskHCleaningContext);

        // ACK-Daten abklaeren bezueglich durchgefuehrter Aktion
        boolean ackOfStart = containsAck(ackData, "7");
        boolean ackOfCompleted = containsAck(ackData, "8");

        int taskState = ackOfCompleted ? 3 : ackOfStart ? 2 : 1;
        String name = ackOfCompleted ? "Reining erledigt" : (ackOfStart ? "Reinigung Ende" : "Reinigung Start");

        Task cleaningTask = taskHCleaningContext.createTask(
                128,
                Task.Mode.CONFIRM_START_AND_COMPLETE,
                taskState,
                name,
                "", // mNote
                "");
        cleaningTask.setCompulsory(false);
        cleaningTask.setNote("");
        cleaningTask.setSuppressProblems(true);
        cleaningTask.setType(9);
        return cleaningTask;
    }

    /**
     * True when any list entry in ackData's SubItems has an ackState exactly equal to the given
     * text. A null ackData, missing SubItems or no match give false. Entries without ackState
     * compare as "n/a" and never match a numeric state.
     */
    private boolean containsAck(FvDataList ackData, String ackState)
    {
        boolean result = false;
        if (ackData != null)
        {
            FvDataList history = ackData.getItem("SubItems", FvDataList.class);
            if (history != null)
            {
                for (IFvData data : history)
                {
                    if (data instanceof FvDataList)
                    {
                        FvDataList ackHistoryItem = (FvDataList)data;
                        if (ackHistoryItem.getValueAsString("ackState", "n/a").equals(ackState))
                        {
                            result = true;
                            break;
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * createTour relies on "-1" mapping to the job-list view to recognise it. Every other name,
     * including real tour ids, maps to the tour view. A null tourName would throw from the string
     * switch.
     */
    @Override
    public String getTourViewName(String tourName)
    {
        switch (tourName)
        {
            case "-1":
                return "JobModel_GH";
            default:
                return "TourModel_GH";
        }
    }

    @Override
    public String getTourListViewName()
    {
        return "TourList_GH";
    }

    /**
     * Values come from fixed keys of jobData: "162" becomes RefItemNo, "164" both AuftragNr1 and
     * ItemNo, "160" SeqNo and "27_44" JobtypID; missing keys give empty strings. The order id
     * fills both UniqueID and OrderID. jobData's items are inserted into Doc, and tourData's
     * OrderId, ApplId and GATSCtx items into DocContext.
     */
    @Override
    public FvDataList getJobContainerTourStop(FvDataList tourData, long orderId, FvDataList jobData)
    {
        String refItemNoStr = jobData.getValueAsString("162", "");
        String tpItemNoStr = jobData.getValueAsString("164", "");

        FvDataList.Builder jobContainer = new FvDataList.Builder("JobContainer").insertList(
                new FvDataList.Builder("Catalog").insertList(new FvDataList.Builder("CatalogItem")
                        .insertString("UniqueID", String.valueOf(orderId))
                        .insertString("AuftragNr1", tpItemNoStr).insertString("Type", "Job_Partial")
                        .insertString("UpdateCheck", "KeepOrderId").insertLong("Version", 1L)))
                .insertList(new FvDataList.Builder("Items").insertList(
                        new FvDataList.Builder("JobItem").insertString("UniqueID", String.valueOf(orderId))
                                .insertString("JobtypID",
                                        jobData.getValueAsString("27_44", ""))
                                .insertString("ClassID", "2").insertString("OrderID", String.valueOf(orderId))
                                .insertString("ItemNo", jobData.getValueAsString("164", ""))
                                .insertString("SeqNo", jobData.getValueAsString("160", ""))
                                .insertString("RefItemNo", refItemNoStr).insertString("RefClassID", "1")
                                .insertString("AckUri", "fleetdev://")
                                .insertList(new FvDataList("DocContext")
                                        .insertItem(tourData.getItem("OrderId"))
                                        .insertItem(tourData.getItem("ApplId"))
                                        .insertItem(tourData.getItem("GATSCtx")))
                                .insertList(new FvDataList("Doc").insertAll(jobData))));
        return jobContainer.toFvList();
    }

    /**
     * Types 34 and 20 are rendered here, and only type 34 also receives the full ackHistory for
     * passenger cancellation checks. Other types go to the superclass, which receives
     * tourStartDate instead. createTour treats a null result as an unknown job type and skips the
     * stop.
     */
    protected TourStop createTourStopForJobtyp(int jobTypeId, int stopCount, FvDataList stopData, FvDataList jobHistoryItem, String tourId, FvDataList ackHistory, String tourStartDate)
            throws FvDataException
    {
        switch(jobTypeId)
        {
            case 34:
                return createTourStopForJobtyp34(stopCount, stopData, jobHistoryItem, tourId, ackHistory);
            case 20:
                return createTourStopForJobtyp20(stopCount, stopData, jobHistoryItem, tourId);
            default:
                return super.createTourStopForJobtyp(jobTypeId, stopCount, stopData, jobHistoryItem, tourId, tourStartDate);
        }
    }

    /**
     * Always returns a new empty list, whatever the job type, the ack and the acks already sent.
     */
    @Override
    protected List<Integer> getMissingAcksToSend(int jobTypeId, Integer ackToSend, Set<Integer> sentAcks)
    {
        return new ArrayList<>();
    }

    /**
     * Status callback for type 20 stops. START sends ack "1" with STARTED, and COMPLETE sends "15"
     * with COMPLETED. REPORT_PROBLEM sends "16" with ERRORS, plus a document built from the stop's
     * problem checklist. After a completion or problem report on a pick stop, linked drop stops
     * may be closed automatically. The tour id is returned parsed from cxt.tourID.
     */
    protected StopStatusChangeCallback mStopStatusChangeCallbackGH = new StopStatusChangeCallback()
    {
        @Override
        public int onStatusChange(StopContext cxt, TourStop.Action action, TransactionManager tm, IAppEventSender appMgr)
        {

            String jobId = String.valueOf(cxt.jobID);
            if (action == TourStop.Action.START)
            {
                sendAllMissingAcks(jobId, "1", null, TourStop.State.STARTED.name());
            }
            else if ((action == TourStop.Action.COMPLETE) || (action == TourStop.Action.REPORT_PROBLEM))
            {
                if (action == TourStop.Action.COMPLETE)
                    sendAllMissingAcks(jobId, "15", null, TourStop.State.COMPLETED.name());
                else
                {
                    ArrayList<ChecklistItem> list = cxt.getProblemChecklist();
                    // The formatter is called with status 0 and only the problem checklist. The
                    // nested Doc and extEventTime are extracted the same way as in the tour-task
                    // callbacks.
                    FvDataList ackData = mAckDocumentFormatter.createAckDocument(0, list, null, null);
                    FvDataList ackDoc = null;
                    FvDataString evTime = null;
                    if (ackData != null)
                    {
                        ackDoc = ackData;
                        if (ackData.findItem("Doc", FvDataList.class) != null)
                            ackDoc = ackData.findItem("Doc", FvDataList.class);
                        evTime = ackData.findItem("extEventTime", FvDataString.class);
                    }
                    sendAllMissingAcks(jobId, "16", ackDoc, TourStop.State.ERRORS.name(), evTime != null ? evTime.getValue() : null);
                }
                // Type 20 stops carry either "Pick" or the localized unknown text as stop type, so
                // the lowercase comparison below selects the pick stops.
                TourStop stop = cxt.getStop();
                // Beim Pick-Stop wird auch geprueft, ob die zugehoerigen
                // Drop-Stops in der AckHistory storniert sind
                if ("pick".equals(stop.getStopType().toLowerCase()))
                {
                    // nur wenn Ack 6 bereits versendet wurde, dann Storno-Verarbeitung
                    Set<Integer> acksThatAreSent = mState.ackHistory.get(jobId);
                    // mState.ackHistory holds the acks already sent per job id. The automatic
                    // closing runs only when 6 is among those sent for this pick stop.
                    if ((acksThatAreSent != null) && acksThatAreSent.contains(6))
                    {
                        List<String> dropStopliste = (stop != null) ? stop.getConnectedStopIdList() : null;
                        // The list comes from connectPickAndDropStops. It is empty when no
                        // passenger of this pick has a drop stop.
                        if ((dropStopliste != null) && (dropStopliste.size() > 0))
                        {
                            // The tour view is read again through the transaction manager, using
                            // the view name from getTourViewName, to get its ack history. Without
                            // a history an empty list is used, in which no passenger counts as
                            // cancelled.
                            FvDataList tourView = QueryUtilities.queryTourView(tm, Integer.valueOf(cxt.tourID), getTourViewName(cxt.tourID));
                            FvDataList ErrorsHistory;
                            try
                            {
                                ErrorsHistory = tourView.findItemOrThrow("ViewBindings/History/AckHistory", FvDataList.class);
                            }
                            catch (Exception e)
                            {
                                ErrorsHistory = new FvDataList("Empty");
                            }
                            for (int i = 0; i < dropStopliste.size(); i++)
                            {
                                String id = dropStopliste.get(i);
                                TourStop dropStop = null;
                                // Drop stops are found through their registered contexts. An id
                                // without a context gives null, which areAllDropsInvalid treats as
                                // not invalid.
                                StopContext dropLegs = mState.stopContexts.get(id);
                                if (dropLegs != null)
                                    dropStop = dropLegs.getStop();
                                // A drop stop qualifies when every passenger task on it is found
                                // with ack 6 in the history. It is closed only if no ack has been
                                // sent for it yet: ack "2" goes out with ERRORS, followed by a
                                // system notification naming its item number.
                                if (areAllDropsInvalid(dropStop, ErrorsHistory))
                                {
                                    Set<Integer> acks = mState.ackHistory.get(id);

                                    if ((acks == null) || (acks.size() == 0))
                                    {
                                        sendAllMissingAcks(id, "2", null, TourStop.State.ERRORS.name());
                                        addStopAutoRejectedSysNote(appMgr, dropStop.getItemNo());
                                    }

                                }
                            }
                        }
                    }
                }
            }
            return Integer.valueOf(cxt.tourID);
        }
    };

    /**
     * Each call returns a new list, so stop contexts do not share a problem checklist.
     */
    private ArrayList<ChecklistItem> createEmptyCheckList()
    {
        return new ArrayList<ChecklistItem>();
    }

    /**
     * Builds a type 20 stop with one task per passenger and no collective task.
     * insertTasksForShipments is called without an ack history, so no passenger is marked
     * cancelled. The stop type is forced to "Pick" or the localized unknown text. The context uses
     * mStopStatusChangeCallbackGH, so completing or rejecting a pick can close linked drop stops.
     */
    private TourStop createTourStopForJobtyp20(int jobIdCount, FvDataList jobData, FvDataList jobHistoryItem, String tourId) throws FvDataException
    {
        // ID
        String jobID = jobData.getFeature();
        // A missing tpStateID throws FvDataException; createTour catches it and skips only this
        // stop.
        String jobStateID = jobData.getItemOrThrow("tpStateID").getValue();
        String tpAppState = jobData.getValueAsString("tpAppState", TourStop.State.OPEN.name());
        getAcksThatAreAlreadySent(jobHistoryItem);

        // Job Tasks
        ArrayList<Task> tasks = new ArrayList<Task>();
        int jobIdTask = 1;
        // insert tasks (shipments)
        String jobtypId = jobData.findValueAsString("DocTp/27_33", "n/a");
        // The raw DocTp/27_33 value is passed here, before it is normalised below, so task ids and
        // pick/drop wording follow the value as delivered.
        insertTasksForShipments(jobID, jobIdTask, tasks, jobData, jobHistoryItem, jobtypId, null);

        // Item Nr
        String itemNo = createStopName(jobData, "DocTp", "tpItemNo");
        // Name
        String name = jobData.findValueAsString("DocTp/165", "n/a");
        // Adresse
        String address = jobData.findValueAsString("DocTp/166", "n/a");
        String zip = jobData.findValueAsString("DocTp/169", "n/a");
        String city = jobData.findValueAsString("DocTp/27_38", "n/a");
        // mapCountry normalises the country; a missing value arrives as "n/a" and becomes "DE".
        String country = mapCountry(jobData.findValueAsString("DocTp/168", "n/a"));
        String jBezeichnung = jobData.findValueAsString("DocTp/27_36", "");

        String extJobBezeichnung = renderNote(jobData);
        // Stoptyp ist entweder "Pick" oder unbekannt
        String unknownType = mContext.getString(R.string.unknown);
        // The check is case-sensitive. "Pick" is kept, while "pick", "Drop" or an empty value all
        // become the unknown text. The shipment tasks above were already created with the raw
        // value.
        if (StringUtils.isEmpty(jobtypId) || !jobtypId.equals("Pick"))
        {
            jobtypId = unknownType;
        }
        // The HTML note shows the stop type in the title colour, with the description on a second
        // line. The optional info block adds a label and the multi-line note, HTML-encoded and
        // with newlines turned into <br>.
        String noteHtml = "<big><font color=\"" + mTitleColor + "\">" + jobtypId + "</font>" +
                (StringUtils.isEmpty(jBezeichnung) ? "" : ("<br>" + jBezeichnung));

        if (!TextUtils.isEmpty(extJobBezeichnung))
        {
            noteHtml += "<br><br><font color=\"" + mTitleColor + "\">" + mContext.getString(R.string.tourstop_info_label) + "</font></big>";
            noteHtml += "<br>" + TextUtils.htmlEncode(extJobBezeichnung).replace("\n", "<br>");
        }

        // Long/Lat
        Double[] latLng = parseLatLonFromTokens(jobData, "DocTp/185", "DocTp/183");
        // The context is stored under the stop id in mState.stopContexts, where the pick callback
        // looks up drop stops. setStop below completes the link back to the TourStop.
        StopContext jobLegs = new StopContext(mState, Long.valueOf(jobID), tourId, 20,
                mStopStatusChangeCallbackGH, itemNo);
        jobLegs.setProblemCheckList(createEmptyCheckList());
        mState.stopContexts.put(jobID, jobLegs);

        TourStop tourStop = new TourStop();
        tourStop.setUniqueId(jobID);
        tourStop.setStopType(jobtypId);
        tourStop.setItemNo(itemNo);
        tourStop.setName(name);
        tourStop.setStreet(address);
        tourStop.setPostcode(zip);
        tourStop.setCity(city);
        tourStop.setCountry(country);
        // Index 0 of the parsed pair is used as latitude and index 1 as longitude.
        tourStop.setLat(latLng[0]);
        tourStop.setLng(latLng[1]);
        tourStop.setPhoneNumbers(new ArrayList<>());
        tourStop.setArrivalPlanned(null);
        tourStop.setDeparturePlanned(null);
        tourStop.setArrivalEta(null);
        tourStop.setDepartureEta(null);
        tourStop.setNote(extJobBezeichnung);
        tourStop.setNoteHtml(noteHtml);
        tourStop.setTasks(tasks);
        // The sort order is the position handed in by createTour.
        tourStop.setSortOrder(jobIdCount);
        // OPEN is given as the fallback state for tpAppState.
        tourStop.setState(tourStopStateFromString(tpAppState, TourStop.State.OPEN));
        // For state codes "5" and "6", jobStateToText shows the stop type instead of a state word.
        tourStop.setStateText(jobStateToText(jobStateID, jobtypId));
        tourStop.setProblemChecklist(jobLegs.getProblemChecklist());
        // The stop-level problem button is hidden; each passenger task carries its own problem
        // button text.
        tourStop.problemButtonVisible = false;
        jobLegs.setStop(tourStop);
        return tourStop;
    }

    /**
     * Builds a type 34 stop. Only a stop whose DocTp/27_33 equals "drop", ignoring case, gets
     * tasks: one per passenger, with cancellation taken from the tour's ack history, plus a
     * collective task when at least two passengers are still open. Any other type gets none. The
     * stop type keeps the raw text, and the context uses the inherited mStopStatusChangeCallback.
     */
    private TourStop createTourStopForJobtyp34(int jobIdCount, FvDataList jobData, FvDataList jobHistoryItem, String tourId, FvDataList ackHistory) throws FvDataException
    {
        // ID
        String jobID = jobData.getFeature();
        String jobStateID = jobData.getItemOrThrow("tpStateID").getValue();
        String tpAppState = jobData.getValueAsString("tpAppState", TourStop.State.OPEN.name());
        getAcksThatAreAlreadySent(jobHistoryItem);

        // Job Tasks
        ArrayList<Task> tasks = new ArrayList<Task>();
        int jobIdTask = 1;
        // insert tasks (shipments)
        String jobtypId = jobData.findValueAsString("DocTp/27_33", "n/a");
        if ("drop".equals(jobtypId.toLowerCase()))
        {
            insertTasksForShipments(jobID, jobIdTask, tasks, jobData, jobHistoryItem, jobtypId, ackHistory);
            insertOneTaskForAllOpenShipments(jobID, jobIdTask, tasks, jobData, jobHistoryItem, jobtypId, ackHistory);
        }
        // Item Nr
        String itemNo = createStopName(jobData, "DocTp", "tpItemNo");
        // Name
        String name = jobData.findValueAsString("DocTp/165", "n/a");
        // Adresse
        String address = jobData.findValueAsString("DocTp/166", "n/a");
        String zip = jobData.findValueAsString("DocTp/169", "n/a");
        String city = jobData.findValueAsString("DocTp/27_38", "n/a");
        String country = mapCountry(jobData.findValueAsString("DocTp/168", "n/a"));
        String jBezeichnung = jobData.findValueAsString("DocTp/27_36", "");

        String extJobBezeichnung = renderNote(jobData);

        // Unlike type 20, the raw job type text is shown in the title.
        String noteHtml = "<big><font color=\"" + mTitleColor + "\">" + jobtypId + "</font>" +
                (StringUtils.isEmpty(jBezeichnung) ? "" : ("<br>" + jBezeichnung));

        if (!TextUtils.isEmpty(extJobBezeichnung))
        {
            noteHtml += "<br><br><font color=\"" + mTitleColor + "\">" + mContext.getString(R.string.tourstop_info_label) + "</font></big>";
            noteHtml += "<br>" + TextUtils.htmlEncode(extJobBezeichnung).replace("\n", "<br>");
        }

        // Long/Lat
        Double[] latLng = parseLatLonFromTokens(jobData, "DocTp/185", "DocTp/183");
        // Registered under the stop id, so the pick callback can resolve this drop stop from a
        // pick stop's connected id list.
        StopContext jobLegs = new StopContext(mState, Long.valueOf(jobID), tourId, 34, mStopStatusChangeCallback, itemNo);
        jobLegs.setProblemCheckList(createEmptyCheckList());
        mState.stopContexts.put(jobID, jobLegs);


        TourStop tourStop = new TourStop();
        tourStop.setUniqueId(jobID);
        tourStop.setStopType(jobtypId);
        tourStop.setItemNo(itemNo);
        tourStop.setName(name);
        tourStop.setStreet(address);
        tourStop.setPostcode(zip);
        tourStop.setCity(city);
        tourStop.setCountry(country);
        tourStop.setLat(latLng[0]);
        tourStop.setLng(latLng[1]);
        tourStop.setPhoneNumbers(new ArrayList<>());
        tourStop.setArrivalPlanned(null);
        tourStop.setDeparturePlanned(null);
        tourStop.setArrivalEta(null);
        tourStop.setDepartureEta(null);
        tourStop.setNote(extJobBezeichnung);
        tourStop.setNoteHtml(noteHtml);
        tourStop.setTasks(tasks);
        tourStop.setSortOrder(jobIdCount);
        tourStop.setState(tourStopStateFromString(tpAppState, TourStop.State.OPEN));
        tourStop.setStateText(jobStateToText(jobStateID, jobtypId));
        tourStop.setProblemChecklist(jobLegs.getProblemChecklist());
        tourStop.problemButtonVisible = false;
        jobLegs.setStop(tourStop);
        return tourStop;
    }

    /**
     * Splits DocTp/182 at '#', trims every piece, drops the empty ones and joins the rest with
     * newlines; for pieces " A ", " " and "B " the result is "A\nB".
     */
    private String renderNote(FvDataList jobData)
    {

        String extJobBezeichnung = jobData.findValueAsString("DocTp/182", "");
        List<String> lines = StringUtils.splitAtChar(extJobBezeichnung, '#', 0);

        // trim lines
        ListIterator<String> iter = lines.listIterator();
        while (iter.hasNext())
        {
            String line = iter.next();
            line = line.trim();

            if (TextUtils.isEmpty(line))
            {
                iter.remove();
            }
            else
            {
                iter.set(line);
            }
        }

        return TextUtils.join("\n", lines);
    }

    /**
     * Null, "n/a", "deutschland", "d", "de" and the empty string all map to "DE", compared
     * case-insensitively. Any other value is returned unchanged, so "De" gives "DE" while "AT"
     * stays "AT".
     */
    private String mapCountry(String country)
    {
        if (country == null)
        {
            return "DE";
        }

        switch (country.toLowerCase())
        {
            case "n/a":
            case "deutschland":
            case "d":
            case "de":
            case "":
                return "DE";
        }

        return country;
    }

    /**
     * The same text resource is used for every stop type.
     */
    @Override
    public int getArrivedButtonTxtStringResource(int anStopTypeId)
    {
        return R.string.job_arrived;
    }

    /**
     * The same text resource is used for every stop type.
     */
    @Override
    public int getProblemButtonTxtStringResource(int anStopTypeId)
    {
        return R.string.tourstop_cancel_button;
    }

    /**
     * Uses an empty fallback, so codes "5" and "6" show no text.
     */
    @Override
    protected String jobStateToText(String jobStatus)
    {
        return jobStateToText(jobStatus, "");
    }

    /**
     * Maps state codes to display text: "0" new, "1" arrived, "15" done, "2" and "16" cancelled,
     * and "5" and "6" the fallback text. Any other code, such as "42", is returned as it is.
     */
    protected String jobStateToText(String jobStatus, String fallbackText)
    {
        switch (jobStatus)
        {
            case "5":
            case "6":
                return fallbackText;
            case "15":
                return mContext.getString(R.string.done);
            case "1":
                return mContext.getString(R.string.job_arrived);
            case "2":
            case "16":
                return mContext.getString(R.string.tourstops_label_state_cancelled);
            case "0":
                return mContext.getString(R.string.tourstops_label_state_new);
        }
        return jobStatus;
    }

    /**
     * Returns null for a null document. Otherwise the value at <docIdentifier>/188 wins; failing
     * that, the job number read from jobNoField with its prefix cut; failing that, the empty
     * string. Null arguments default to "Doc" and "ItemNo". createTour passes "DocTour" and
     * "tourItemNo".
     */
    @Override
    public String createTourName(FvDataList documentTp, String docIdentifier, String jobNoField)
    {
        if (documentTp != null)
        {
            String jobNo = documentTp.findValueAsString((jobNoField != null) ? jobNoField : "ItemNo", "");
            String tourNo = documentTp.findValueAsString(((docIdentifier == null) ? "Doc" : docIdentifier) + "/188", "");
            return createTourNameInternal(jobNo, tourNo);
        }
        return null;
    }

    /**
     * Static, so it can be called without a renderer instance. tourNo has priority even when jobNo
     * is set.
     */
    public static String createTourNameInternal(String jobNo,String tourNo)
    {
        if (!TextUtils.isEmpty(tourNo))
        {
            return tourNo;
        }
        else if (!TextUtils.isEmpty(jobNo))
        {
            return RendererUtils.cutPrefixFromJobNumber(jobNo);
        }
        else
        {
            return "";
        }
    }

    /**
     * Returns null for a null document. A 19-character value in <docIdentifier>/190 puts its
     * characters 11 to 15 before the description from 27_36, so a value ending in "08:30:00" gives
     * "08:30 " plus the description. Any other length gives the description alone. jobtypId is not
     * read.
     */
    @Override
    public String createStopName(FvDataList documentTp, String docIdentifier, String jobNoField, String jobtypId)
    {
        if (documentTp != null)
        {
            String tourStartPlanned = documentTp.findValueAsString(((docIdentifier != null) ? docIdentifier : "Doc") + "/190", "");
            String date = tourStartPlanned;
            String jName = documentTp.findValueAsString(((docIdentifier == null) ? "Doc" : docIdentifier) + "/27_36", "");
            if (date.length() == 19)
                return (date.substring(11, 16) + " " + jName);
            else
                return jName;
        }
        return null;
    }

    /**
     * Returns true when any history entry's SubItems hold an item with ackState equal to
     * minicomAckNo whose DocAck/170 is the given id or contains it in a comma-separated list. So
     * "12,34" matches "34", but "12, 34" does not. A null history or an empty id gives false, and
     * logged failures also give false.
     */
    private boolean check4FahrgastIdStorno(String fahrgastId, FvDataList ackHistory, int minicomAckNo)
    {
        // Ist die fahrgastId bereits storniert?
        if ((ackHistory != null) && !StringUtils.isEmpty(fahrgastId))
        {
            // A non-list item ends the whole search with false, even if a later entry would
            // match. Entries without SubItems or ackState are skipped.
            try
            {
                int size = ackHistory.getNumItems();
                for (int i = 0; i < size; i++)
                {
                    FvDataList thisAckHistoryItem = (FvDataList)ackHistory.getItemAt(i);
                    if (thisAckHistoryItem == null)
                        continue;
                    FvDataList subItems = thisAckHistoryItem.getItem("SubItems", FvDataList.class);
                    if (subItems == null)
                        continue;
                    Iterator it = subItems.iterator();
                    while (it.hasNext())
                    {
                        IFvData item = (IFvData)it.next();
                        FvDataList ackHistoryTaskItem = (FvDataList)item;
                        FvDataString ackState = ackHistoryTaskItem.findItem("ackState", FvDataString.class);
                        if ((ackState != null) && ackState.mValue.equals(String.valueOf(minicomAckNo)))
                        {
                            String ackFahrgastId = ackHistoryTaskItem.findValueAsString("DocAck/170", null);
                            if (ackFahrgastId != null)
                            {
                                if (ackFahrgastId.equals(fahrgastId))
                                {
                                    return true; // Gefunden
                                }
                                if (ackFahrgastId.contains(","))
                                {
                                    // mehrere fahrgastIds, durch Komma getrennt
                                    String[] idl = ackFahrgastId.split(",");
                                    if (idl.length > 0)
                                    {
                                        for (String id : idl)
                                        {
                                            if (id.equals(fahrgastId))
                                            {
                                                return true; // Gefunden
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            catch (Exception e)
            {
                Trace.e(TAG, "check4FahrgastIdStorno failed", e);
            }
        }
        return false;
    }

    // Rendert pro Fahrgast einen Task
    private void insertTasksForShipments(String stopId, int jobIdTask, ArrayList<Task> tasks,
                                         FvDataList jobData, FvDataList jobHistoryItem, String jobtyp, FvDataList ackHistory)
    {
        // Tasks are gathered locally and appended to the caller's list at the end, all with the
        // same jobIdTask. Each passenger is a list item under SubItems, with id DocShip/179 and
        // name DocShip/188, both "n/a" when missing. Its state comes from getAuftragTaskState with
        // 5 and 6: 3 after ack 5, 99 after ack 6, otherwise 1. On a drop stop, a passenger found
        // with ack 6 anywhere in the tour history is forced to 99.
        ArrayList<Task> shipmentTasks = new ArrayList<Task>();
        FvDataList shipmentList = jobData.getItem("SubItems", FvDataList.class);
        if (shipmentList != null)
        {
            for (IFvData shipment : shipmentList)
            {
                if (shipment instanceof FvDataList)
                {
                    FvDataList fvShipment = (FvDataList)shipment;
                    String fahrgastId = fvShipment.findValueAsString("DocShip/179", "n/a");
                    String shipmentName = fvShipment.findValueAsString("DocShip/188", "n/a");
                    ArrayList<ArrayList<String>> shipTaskDataEnhanced = createShipData(
                            fvShipment.findValueAsString("DocShip/27_5", ""),
                            fvShipment.findValueAsString("DocShip/177", ""),
                            fvShipment.findValueAsString("DocShip/178", ""),
                            fvShipment.findValueAsString("DocShip/27_3", ""),
                            fvShipment.findValueAsString("DocShip/27_4", ""));
                    // Boolean wegen moeglichem Storno
                    boolean isAktuellCancelled = "drop".equals(jobtyp.toLowerCase()) ? check4FahrgastIdStorno(fahrgastId, ackHistory, 6) : false;
                    // The task name combines the lowercased job type and the passenger id, e.g.
                    // "shipment/drop/12". The context is registered under its task id once the
                    // task is built.
                    String taskStopIdString = "shipment/" + jobtyp.toLowerCase() + "/" + fahrgastId;
                    // Each context gets its own formatter. Its ack document is a Doc list holding
                    // only this passenger's id under "170", the same key the history lookups read
                    // as DocAck/170.
                    TaskContext taskStopContext = new TaskContext(
                            mState, taskStopIdString, Long.valueOf(stopId),
                            mTaskStatusChangeCallback,
                            0, 5, 0, 6,
                            new AckDocumentFormatter()
                            {
                                @Override
                                public FvDataList createAckDocument(int i, ArrayList<ChecklistItem> checkList, ArrayList<ChecklistItem> incidentList, ArrayList<ChecklistItem> notificationList)
                                {
                                    FvDataList ackMessage = new FvDataList("Doc");
                                    ackMessage.insertItem(new FvDataString("170", fahrgastId));
                                    return ackMessage;
                                }
                            }
                    );
                    taskStopContext.setProblemCheckList(null);
                    // Pick wording is chosen only for "pick", ignoring case; every other type,
                    // including the unknown text, gets drop wording.
                    boolean isPickup = "pick".equals(jobtyp.toLowerCase());
                    int completeStatus = getAuftragTaskState(
                            jobHistoryItem,
                            fahrgastId,
                            5,
                            6);
                    String nodeText = "";
                    // Cancellation is checked only on drop stops, and there it shows the
                    // not-picked text with state 99.
                    if (isAktuellCancelled)
                    {
                        nodeText = mContext.getResources().getString(R.string.job_gh_notpicked_passenger);
                        completeStatus = 99;
                    }
                    else
                    {
                        nodeText = (completeStatus == 3) ?
                                (isPickup ?
                                        mContext.getResources().getString(R.string.job_gh_picked_passenger) :
                                        mContext.getResources().getString(R.string.job_gh_droped_passenger)) :
                                (completeStatus == 99 ?
                                        (isPickup ?
                                                mContext.getResources().getString(R.string.job_gh_notpicked_passenger) :
                                                mContext.getResources().getString(R.string.job_gh_notdroped_passenger)) :
                                        (isPickup ?
                                                mContext.getResources().getString(R.string.job_gh_pick_passenger) :
                                                mContext.getResources().getString(R.string.job_gh_drop_passenger)));
                    }
                    Task calledName = taskStopContext.createTask(
                            jobIdTask,
                            Task.Mode.CONFIRM_COMPLETE,
                            completeStatus,
                            shipmentName,
                            nodeText,
                            "");
                    calledName.setProblemText(
                            mContext.getResources().getString(isPickup
                                    ? R.string.job_gh_notpick_passenger
                                    : R.string.job_gh_notdrop_passenger));
                    // FahrgastId fuer die Zuordnung von Pick und Drop
                    calledName.setRefId(fahrgastId);
                    // Each passenger task is compulsory and has a single confirmation step. Its
                    // shipment data is null when the passenger has no info lines.
                    calledName.setCompulsory(true);
                    calledName.setShipmentData(shipTaskDataEnhanced);
                    calledName.setPredecessors(null);
                    calledName.setCloseProblemsOnSubmit(false);
                    calledName.setDoneButtonTxtStrRes(
                            isPickup
                                    ? R.string.gh_pick_done
                                    : R.string.gh_drop_done);
                    calledName.setProblemButtonTxtStrRes(
                            isPickup
                                    ? R.string.gh_pick_problem
                                    : R.string.gh_drop_problem);
                    calledName.setSubmitProblemButtonTxtStrRes(
                            isPickup
                                    ? R.string.gh_pick_problem_confirm
                                    : R.string.gh_drop_problem_confirm);
                    calledName.setDoneButtonImageRes(eu.ralvara.app.R.drawable.check_bold);
                    calledName.setProblemButtonImageRes(eu.ralvara.app.R.drawable.close_thick);
                    shipmentTasks.add(calledName);
                    mState.taskContexts.put(taskStopContext.getTaskId(), taskStopContext);
                }
            }
        }
        tasks.addAll(shipmentTasks);
    }
    /**
     * Returns a header row followed by one single-value row per non-empty argument, in argument
     * order; with only line2 and line4 set, the result has three rows. When every line is empty
     * only the header would remain, so null is returned instead.
     */
    private ArrayList<ArrayList<String>> createShipData(String line1, String line2, String line3, String line4, String line5)
    {
        ArrayList<ArrayList<String>> shipTaskData = new ArrayList<>();
        ArrayList<String> shipTitles = new ArrayList<>();
        // Header
        shipTitles.add(mContext.getResources().getString(R.string.gh_fahrgastinformationen));
        shipTaskData.add(shipTitles);
        // Die Felder
        if (!StringUtils.isEmpty(line1))
        {
            ArrayList<String> shipTaskValues = new ArrayList<>();
            shipTaskValues.add(line1);
            shipTaskData.add(shipTaskValues);
        }
        if (!StringUtils.isEmpty(line2))
        {
            ArrayList<String> shipTaskValues = new ArrayList<>();
            shipTaskValues.add(line2);
            shipTaskData.add(shipTaskValues);
        }
        if (!StringUtils.isEmpty(line3))
        {
            ArrayList<String> shipTaskValues = new ArrayList<>();
            shipTaskValues.add(line3);
            shipTaskData.add(shipTaskValues);
        }
        if (!StringUtils.isEmpty(line4))
        {
            ArrayList<String> shipTaskValues = new ArrayList<>();
            shipTaskValues.add(line4);
            shipTaskData.add(shipTaskValues);
        }
        if (!StringUtils.isEmpty(line5))
        {
            ArrayList<String> shipTaskValues = new ArrayList<>();
            shipTaskValues.add(line5);
            shipTaskData.add(shipTaskValues);
        }
        if (shipTaskData.size() <= 1)
            shipTaskData = null;
        return shipTaskData;
    }
    /**
     * Scans the stop's history SubItems in order and returns at the first entry whose ackState is
     * pickAckNo or dropAckNo and whose DocAck/170 equals the passenger id or lists it among
     * comma-separated ids. It returns 3 for pickAckNo and 99 for dropAckNo; no history or no match
     * gives 1. A missing SubItems or ackState, a non-list entry, or a matching entry without
     * DocAck/170 throws, is logged and also gives 1.
     */
    private int getAuftragTaskState(FvDataList ackHistoryItem, String fahrgastId, int pickAckNo, int dropAckNo)
    {
        try
        {
            if (ackHistoryItem != null)
            {
                FvDataList subItems = ackHistoryItem.getItemOrThrow("SubItems", FvDataList.class);
                Iterator it = subItems.iterator();
                while (it.hasNext())
                {
                    IFvData item = (IFvData)it.next();
                    FvDataList ackHistoryTaskItem = (FvDataList)item;
                    FvDataString ackState = ackHistoryTaskItem.findItemOrThrow("ackState", FvDataString.class);
                    if (   ackState.mValue.equals(String.valueOf(pickAckNo))
                            || ackState.mValue.equals(String.valueOf(dropAckNo))
                            )
                    {
                        FvDataString fahrgastIdFromAckHistory = ackHistoryTaskItem.findItemOrThrow("DocAck/170", FvDataString.class);
                        if (fahrgastIdFromAckHistory.mValue.equals(fahrgastId))
                        {
                            return ackState.mValue.equals(String.valueOf(pickAckNo)) ? 3 : 99;
                        }
                        if (fahrgastIdFromAckHistory.mValue.contains(","))
                        {
                            String[] idl = fahrgastIdFromAckHistory.mValue.split(",");
                            if (idl.length > 0)
                            {
                                for (String id : idl)
                                {
                                    if (id.equals(fahrgastId))
                                    {
                                        return ackState.mValue.equals(String.valueOf(pickAckNo)) ? 3 : 99;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        catch (Exception ex)
        {
            Trace.e(TAG, "getAuftragTaskState failed", ex);
        }
        return 1;
    }
    // Rendert einen Task fuer ALLE Fahrgaeste, die noch offen und nicht storniert sind
    private void insertOneTaskForAllOpenShipments(String stopId, int jobIdTask, ArrayList<Task> tasks,
                                                  FvDataList jobData, FvDataList jobHistoryItemshipmentList, String jobtyp, FvDataList ackHistory)
    {
        // Collects the passengers that getAuftragTaskState reports as open (1) and that
        // check4FahrgastIdStorno does not find with ack 6. The collective task is added only for
        // two or more such passengers. Its formatter joins their ids with commas, e.g. "12,34,56",
        // and the comma handling in getAuftragTaskState and check4FahrgastIdStorno then assigns
        // that one ack to every listed passenger.
        ArrayList<String> todoFahrgastIds = new ArrayList<String>();
        ArrayList<String> todoFahrgastNames = new ArrayList<String>();
        FvDataList shipmentList = jobData.getItem("SubItems", FvDataList.class);
        if (shipmentList != null)
        {
            for (IFvData shipment : shipmentList)
            {
                if (shipment instanceof FvDataList)
                {
                    FvDataList fvShipment = (FvDataList)shipment;
                    String shipmentName = fvShipment.findValueAsString("DocShip/188", "n/a");
                    String fahrgastId = fvShipment.findValueAsString("DocShip/179", "n/a");
                    int OpenOrCompletedState = getAuftragTaskState(
                            jobHistoryItemshipmentList,
                            fahrgastId,
                            5,
                            6);
                    // Nur offene, nicht stornierte Fahrgaeste sammeln
                    if (   (OpenOrCompletedState == 1)
                            && !this.check4FahrgastIdStorno(fahrgastId, ackHistory, 6)
                            )
                    {
                        todoFahrgastIds.add(fahrgastId);
                        todoFahrgastNames.add(shipmentName);
                    }
                }
            }
        }
        // Es werden nur Tasks ab 2 Fahrgaesten gebildet
        if (todoFahrgastIds.size() > 1)
        {
            String nodeText = mContext.getResources().getString(R.string.job_gh_todo_passengers);
            TaskContext allTaskStopContext = new TaskContext(
                    mState, "shipment/allOpen", Long.valueOf(stopId),
                    mTaskStatusChangeCallback,
                    0, 5, 0, 6,
                    new AckDocumentFormatter()
                    {
                        @Override
                        public FvDataList createAckDocument(int status, ArrayList<ChecklistItem> checkList, ArrayList<ChecklistItem> incidentList, ArrayList<ChecklistItem> notificationList)
                        {
                            FvDataList ackData = new FvDataList("Doc");
                            String ids = null;
                            for (String id : todoFahrgastIds)
                            {
                                ids = (ids == null) ? id : ids + "," + id;
                            }
                            ackData.insertItem(new FvDataString("170", ids));
                            return ackData;
                        }
                    }
            );
            allTaskStopContext.setProblemCheckList(null);
            // The collective task is created open (state 1) and compulsory, with problems
            // suppressed. Its refId stays null, so pick/drop linking and drop checks ignore it.
            Task allFahrgaesteName = allTaskStopContext.createTask(
                    jobIdTask,
                    Task.Mode.CONFIRM_COMPLETE,
                    1,
                    nodeText,
                    "",
                    "");
            allFahrgaesteName.setRefId(null);
            boolean isPick = "pick".equals(jobtyp.toLowerCase());
            allFahrgaesteName.setNote(
                    mContext.getResources().getString(isPick
                            ? R.string.job_gh_pick_all_passengers
                            : R.string.job_gh_drop_all_passengers));
            allFahrgaesteName.setProblemText(
                    mContext.getResources().getString(isPick
                            ? R.string.job_gh_notpick_all_passengers
                            : R.string.job_gh_notdrop_all_passengers));
            allFahrgaesteName.setShipmentData(null);
            allFahrgaesteName.setPredecessors(null);
            allFahrgaesteName.setCompulsory(true);
            allFahrgaesteName.setSuppressProblems(true);
            allFahrgaesteName.setDoneButtonTxtStrRes(
                    isPick
                            ? R.string.gh_pick_done
                            : R.string.gh_drop_done);
            allFahrgaesteName.setDoneButtonImageRes(eu.ralvara.app.R.drawable.check_bold);
            mState.taskContexts.put(allTaskStopContext.getTaskId(), allTaskStopContext);
            tasks.add(allFahrgaesteName);
        }
    }

    /**
     * Returns the first stop whose type is "drop", ignoring case, and which has a task whose refId
     * equals the passenger id. A null list or an empty id gives null. Collective tasks have a null
     * refId and never match.
     */
    private TourStop findDropStopWithFahgastId(ArrayList<TourStop> stops, String fahrgastId)
    {
        if ((stops != null) && !StringUtils.isEmpty(fahrgastId))
        {
            for(TourStop stop : stops)
            {
                if(stop != null)
                {
                    if("drop".equals(stop.getStopType().toLowerCase()))
                    {
                        ArrayList<Task> tasks = stop.getTasks();
                        if(tasks != null)
                        {
                            for(Task task : tasks)
                            {
                                if(task != null)
                                {
                                    if(fahrgastId.equals(task.getRefId()))
                                        return stop;
                                }
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * For every pick stop, collects the ids of drop stops that share a passenger, without
     * duplicates and in task order. Passengers A and C dropped at D1 and B at D2 give [D1, D2].
     * Every other stop gets a null list, and a pick with no matches gets an empty one.
     */
    private void connectPickAndDropStops(ArrayList<TourStop> stops)
    {
        if(stops != null)
        {
            for(TourStop stop : stops)
            {
                if(stop != null)
                {
                    ArrayList<String> stopNo = null;
                    if("pick".equals(stop.getStopType().toLowerCase()))
                    {
                        stopNo = new ArrayList<String>();
                        ArrayList<Task> pickfahrgaeste = stop.getTasks();
                        if(pickfahrgaeste != null)
                        {
                            for(Task task : pickfahrgaeste)
                            {
                                if(task != null)
                                {
                                    TourStop dropStop = findDropStopWithFahgastId(stops, task.getRefId());
                                    if(dropStop != null)
                                    {
                                        if(!stopNo.contains(dropStop.getUniqueId()))
                                            stopNo.add(dropStop.getUniqueId());
                                    }
                                }
                            }
                        }
                    }
                    stop.setConnectedStopIdList(stopNo);
                }
            }
        }
    }
    /**
     * True only when the drop stop has a task list and every task with a refId belongs to a
     * passenger found with ack 6 in the given history. Tasks without a refId are ignored, so a
     * stop with no tasks, or with only the collective task, counts as all invalid. A null stop or
     * a null task list gives false.
     */
    private boolean areAllDropsInvalid(TourStop dropStop, FvDataList ackHistoryItemshipmentList)
    {
        ArrayList<Task> drops = dropStop!= null ? dropStop.getTasks() : null;
        if(drops != null)
        {
            for(Task task : drops)
            {
                if((task.getRefId() != null) && !check4FahrgastIdStorno(task.getRefId(), ackHistoryItemshipmentList, 6))
                    return false;
            }
            return true;
        }
        return false;
    }
    /**
     * Posts a critical system notification whose content names the stop number and the reason for
     * the automatic cancellation; the event time is the current epoch milliseconds. Nothing is
     * sent without an event sender.
     */
    private void addStopAutoRejectedSysNote(IAppEventSender appMgr, String stopNo)
    {
        if (appMgr != null)
        {
            // sysnote
            String lang_string = mContext.getResources().getString(R.string.sysnote_msg_stop_cancelled) + " " + stopNo + "\n" + mContext.getResources().getString(R.string.job_gh_autocancel_nonepicked);
            FvDataList sysnote = new FvDataList.Builder("List")
                    .insertList(new FvDataList.Builder("message")
                            .insertString("Type", "1")
                            .insertString("Level", "critical")
                            .insertString("Title", mContext.getResources().getString(R.string.sysnote_type_orders))
                            .insertString("Content", lang_string)
                            .insertString("EventTime", Long.toString(new Date().getTime())))
                    .toFvList();
            appMgr.sendPublicAppEventMessage("SysNotifications", "Received", "REQ", sysnote);

        }
    }
    /**
     * Finished tasks (state 3 or 99) are returned unchanged. With checkState, any stop that is
     * neither final nor deleted disables the task; with checkStateStarted, a started stop does,
     * and the first check is tried first for each stop. Next, any other task in the add-tour or
     * tour lists that is in a start-and-complete mode and in state 2 disables it. Otherwise the
     * task is enabled with resource 0, so a started refuelling task can disable cleaning and tour
     * end.
     */
    @Override
    public void disableTourTask(Task task, Tour tour, boolean checkState, boolean checkStateStarted)
    {
        if ((task == null) || (tour == null))
        {
            return;
        }
        if ((task.getState() == 3) || (task.getState() == 99))
        {
            return;
        }

        ArrayList<TourStop> stops = tour.getStops();
        if ((stops != null) && (checkState || checkStateStarted))
        {
            for (TourStop stop : stops)
            {
                if (checkState && !stop.isInFinalState() && (stop.getState() != TourStop.State.DELETED))
                {
                    task.setTaskDisabled(true);
                    task.setTaskDisabledStrRes(R.string.gh_completestops_note);
                    return;
                }
                else if (checkStateStarted && (stop.getState() == TourStop.State.STARTED))
                {
                    task.setTaskDisabled(true);
                    task.setTaskDisabledStrRes(R.string.gh_completeactivestop_note);
                    return;
                }
            }
        }

        // AddTourTasks
        ArrayList<Task> addTourTasks = tour.getAddTourTasks();
        // For tours built by createTour in this renderer the list is null, because
        // createAddTourTasks returns null.
        if (addTourTasks!= null && addTourTasks.size() > 0)
        {
            for (Task t : addTourTasks)
            {
                if (   t != task)
                {
                    if(( t.getMode() == Task.Mode.CONFIRM_START_AND_COMPLETE)  || (t.getMode() == Task.Mode.CONFIRM_START_BREAK_AND_COMPLETE))
                    {
                        if(t.getState() == 2)
                        {
                            task.setTaskDisabled(true);
                            task.setTaskDisabledStrRes(R.string.tour_finish_open_tasks);
                            return;
                        }
                    }
                }
            }
        }

        ArrayList<Task> tasks = tour.getTasks();
        // ein anderer gestarteter Tour-Task sperrt diesen Task
        if (tasks != null && tasks.size() > 0)
        {
            for (Task t : tasks)
            {
                // The identity comparison excludes only the task being checked.
                if (   t != task)
                {
                    if(( t.getMode() == Task.Mode.CONFIRM_START_AND_COMPLETE)  || (t.getMode() == Task.Mode.CONFIRM_START_BREAK_AND_COMPLETE))
                    {
                        if(t.getState() == 2)
                        {
                            task.setTaskDisabled(true);
                            task.setTaskDisabledStrRes(R.string.tour_finish_open_tasks);
                            return;
                        }
                    }
                }
            }
        }

        // Resets an earlier disabled flag when no blocking condition applies, so calling this
        // again after state changes re-enables the task.
        task.setTaskDisabled(false);
        task.setTaskDisabledStrRes(0);
    }

    // immer nur 1 Tour darf aktiv sein
    @Override
    public boolean allowMoreThan1ActiveTour(){
        return false;
    }

    /**
     * Returning null leaves a tour built here without add-tour tasks, so disableTourTask skips
     * that list.
     */
    @Override
    public ArrayList<Task> createAddTourTasks(TourRenderer.TourAppState tourAppState, Tour tour, FvDataList ackHistory)
    {
        return null;
    }

    /**
     * Makes an open tour-end task suppress problems too, as the finished states already do.
     */
    @Override
    public boolean suppressTourProblems()
    {
        return true;
    }
}
