/*
 * Converts the application data lists (FvDataList trees) received from the server into the tour,
 * stop, task and shipment model shown to the driver, and builds the job container that sends a
 * shipment document back. createTourList builds the selectable list, and createTour reads the
 * chosen view's model and turns each child into a stop through createTourStopForJobtyp. The stop
 * builder registers task, stop and tour contexts in the shared mState maps, keyed by their ids, so
 * later status-change callbacks can find them. Job types 7 and 21 get an arrived, an unloading and
 * a departure task, consignments with shipments, and a fixed set of shipment states; other job
 * types go to the superclass. onChangeShipmentData sends a change request, then queries the
 * changed shipment and maps it the same way.
 */
package com.solmetor.lib.proxy.common.appmgr.renderer;

import android.text.TextUtils;

import com.torlerel.rt.core.Trace;
import com.torlerel.rt.core.fvdata.FvDataException;
import com.torlerel.rt.core.fvdata.FvDataList;
import com.torlerel.rt.core.fvdata.FvDataString;
import com.torlerel.rt.core.fvdata.IFvData;
import com.torlerel.rt.core.transaction.TransactionManager;
import com.torlerel.rt.core.util.StringUtils;
import com.solmetor.lib.proxy.common.appmgr.QueryUtilities;
import com.solmetor.lib.proxy.common.appmgr.TourRenderer;
import com.solmetor.lib_string_res.R;

import eu.ralvara.common.model.ChecklistItem;
import eu.ralvara.common.model.Consignment;
import eu.ralvara.common.model.ListItem;
import eu.ralvara.common.model.Shipment;
import eu.ralvara.common.model.ShipmentState;
import eu.ralvara.common.model.ShipmentStates;
import eu.ralvara.common.model.Task;
import eu.ralvara.common.model.Tour;
import eu.ralvara.common.model.TourStop;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Future;

/**
 * Variant of the CargoFleet renderer that overrides view naming, tour naming, tour and stop
 * building, shipment refresh and the problem checklist, and uses the base class's mState, mContext
 * and callbacks.
 */
class HaeckerTourRenderer extends CargoFleetTourRenderer {
	
    /**
     * Log tag passed to every Trace call in this class.
     */
    private static final String TAG = "HaeckerTourRenderer";

    /**
     * Builds a job container holding a reference job item and a shipment job item
     * which carries the given document.
     */
    @Override
    public FvDataList getJobContainerShipment(final FvDataList template, final long orderId, final String appState,
                                              final FvDataList doc, final String uniqueId) {
        // The reference id joins appState with the document's "175" value; for example, appState
        // "A" and value "123" give "A123". It becomes UniqueID and ItemNo of the reference job
        // item and RefItemNo of the shipment item, which links the two items.
        String docId = doc.getValueAsString("175", "");
        String stdUniqueId = appState + docId;

        String haeckerUniqueId = doc.getValueAsString("188", "");

        // Scancode is the text after the last '.' of field "165"; "12.34.567" gives "567". With no
        // dot, lastIndexOf returns -1 and the whole string is used. A trailing dot makes i+1 equal
        // the length, so the ending stays empty.
        String seqNo = doc.getValueAsString("165", "");
        String ending = "";
        if(!StringUtils.isEmpty(seqNo)) {
            int i = seqNo.lastIndexOf(".");
            if(i+1 < seqNo.length()) {
                ending = seqNo.substring(i+1);
            }
        }

        // Catalog lists both job items by UniqueID. The ClassID "3" item carries only field "175",
        // while the ClassID "4" item carries the whole doc. Both copy OrderId, ApplId and GATSCtx
        // from the template.
        return new FvDataList.Builder("JobContainer")
                .insertList(new FvDataList.Builder("Catalog")
                        .insertList(new FvDataList.Builder("CatalogItem")
                                .insertString("UniqueID", stdUniqueId)
                                .insertString("SendungNr1", seqNo)
                                .insertString("Type", "Job_Partial")
                                .insertLong("Version", 1))
                        .insertList(new FvDataList.Builder("CatalogItem")
                                .insertString("UniqueID", uniqueId)
                                .insertString("Type", "Job_Partial")
                                .insertLong("Version", 1)))
                .insertList(new FvDataList.Builder("Items")
                        .insertList(new FvDataList.Builder("JobItem")
                                .insertString("UniqueID", stdUniqueId)
                                .insertString("ClassID", "3")
                                .insertString("OrderID", String.valueOf(orderId))
                                .insertString("ItemNo", stdUniqueId)
                                .insertString("RefItemNo", appState)
                                .insertString("AckUri", "fleetdev://")
                                .insertList(new FvDataList("DocContext")
                                        .insertItem(template.getItem("OrderId"))
                                        .insertItem(template.getItem("ApplId"))
                                        .insertItem(template.getItem("GATSCtx")))
                                .insertList(new FvDataList("Doc")
                                        .insertItem(new FvDataString("175", docId))))
                        .insertList(new FvDataList.Builder("JobItem")
                                .insertString("UniqueID", uniqueId)
                                .insertString("ClassID", "4")
                                .insertString("OrderID", String.valueOf(orderId))
                                .insertString("ItemNo", haeckerUniqueId)
                                .insertString("RefItemNo", stdUniqueId)
                                .insertString("Scancode", ending)
                                .insertString("SeqNo", doc.getValueAsString("172", ""))
                                .insertString("AckUri", "fleetdev://")
                                .insertList(new FvDataList("DocContext")
                                        .insertItem(template.getItem("OrderId"))
                                        .insertItem(template.getItem("ApplId"))
                                        .insertItem(template.getItem("GATSCtx")))
                                .insertList(new FvDataList("Doc")
                                        .insertAll(doc))))
                .toFvList();
    }

    /**
     * "-1" is the id of the jobs pseudo-tour used by createTourList and createTour; every other id
     * maps to the tour view. A null id makes the String switch throw NullPointerException.
     */
    @Override
    public String getTourViewName(String tourUniqueId) {
        switch (tourUniqueId) {
            case "-1":return "JobModel";
            default: return "TourModel_HK";
        }
    }

    /**
     * A null uniqueId falls back to the field "ItemNo". Ids of 9 or more characters are cut to the
     * four characters at indexes 5 to 8, so "ABCDE1234XYZ" gives "1234"; shorter ids are returned
     * whole.
     */
    @Override
    public String createTourName(FvDataList item, String key, String uniqueId) {
        if(uniqueId == null)
            uniqueId = "ItemNo";
        String id = item.findValueAsString(uniqueId, "");
        if(id.length() >= 9) {
            id = id.substring(5,9);
        }
        return id;
    }

    @Override
    public ArrayList<ListItem> createTourList(FvDataList rootItem) {
        final ArrayList<ListItem> tours = new ArrayList<ListItem>();

        final ListItem listItemJobs = ListItem.createDummy("-1", mContext.getString(R.string.jobs), null);
        tours.add(listItemJobs);

        FvDataList list = null;
        // A null root, or one without the JobList model, yields only the two dummy entries.
        if(rootItem != null) {
            list = rootItem.findItem("ViewBindings/JobList/Model", FvDataList.class);
        }
        if(list != null) {
            for(IFvData item : list) {
                if(item instanceof FvDataList) {
                    FvDataList content = (FvDataList) item;
                    FvDataString itemNo = content.getItem("ItemNo", FvDataString.class);
                    // Children without a string ItemNo are left out of the list.
                    if(itemNo != null) {
                        ListItem li = new ListItem();
                        // The entry's id is the child's feature name, which createTour later
                        // receives back as the tour id.
                        li.setUniqueId(item.getFeature());
                        li.setAppState(content.getValueAsString("AppState", ""));
                        li.setState(content.getValueAsString("StateID", ""));
                        li.setDescription(createTourName(content, "Doc", "ItemNo"));
                        li.setTokens(createTokenMap(content));
                        tours.add(li);
                    }
                }
            }
        }

        final ListItem listItemAction = ListItem.createDummy("-2", mContext.getString(R.string.tour_request), null);
        // The action entry gets its own layout so it renders as a button-style row.
        listItemAction.setLayoutRes("item_listitem_action");
        tours.add(listItemAction);

        return tours;
    }

    @Override
    public Tour createTour(FvDataList rootItem, ArrayList<ListItem> tours) {
        try {

            Tour tour = new Tour();

            String viewName = rootItem.getValueAsString("ViewName", "");
            // Only the exact text "true" marks the model as empty.
            boolean isEmptyModel = rootItem.getValueAsString("EmptyModel", "false").equals("true");
            FvDataList list = rootItem.findItem("ViewBindings/JobList/Model", FvDataList.class);
            FvDataList ackhistory = null;
            // A missing ack history is replaced by an empty list, so the per-stop ack lookup below
            // always has a list to query.
            try {
                ackhistory = rootItem.findItemOrThrow("ViewBindings/History/AckHistory", FvDataList.class);
            }catch (Exception ex) {
                ackhistory = new FvDataList("Empty");
            }

            FvDataList tourItem = null;
            int tourAckState = 0;
            boolean isJobsView = false;

            String tourAppState = TourRenderer.TourAppState.OPEN.name();

            // Jobs view keeps the JobList model as its stop list, the tour view swaps it for
            // SubItems, and any other view builds a tour with no stops.
            if (viewName.equals(getTourViewName("-1"))) {
                isJobsView = true;
                tour.setUniqueId("-1");
                tour.setTourItemNo("");
                tour.setName(mContext.getString(R.string.jobs));
            } else if (viewName.equals("TourModel_HK")) {
                if (isEmptyModel) {
                    Trace.w(TAG, "requested unavailable tour");
                    return null;
                }

                // errors while reading the tour item are logged and the tour is built with what was read
                try {
                    // The list is cleared before reading the tour item, so a failure leaves no
                    // stops instead of treating the job list itself as stops.
                    FvDataList tourList = list;
                    list = null;
                    tourItem = (FvDataList) tourList.getItemAt(0);
                    tour.setUniqueId(tourItem.getFeature());
                    tour.setName(createTourName(tourItem, "DocTour", "tourItemNo"));
                    tour.setTourItemNo(tourItem.getValueAsString("tourItemNo", ""));
                    // Keeps OPEN when the item has no tourAppState.
                    tourAppState = tourItem.getValueAsString("tourAppState", tourAppState);
                    list = tourItem.getItem("SubItems", FvDataList.class);

                    try {
                        // Non-numeric state text is logged and the ack state stays 0.
                        tourAckState = Integer.valueOf(tourItem.getValueAsString("tourStateID", "0"));
                    } catch (Exception e) {
                        Trace.e(TAG, "Could not get tour state", e);
                    }
                } catch (Exception ex) {
                    Trace.e(TAG, "Unexpected Exception", ex);
                }
            } else {
                list = null;
            }

            ArrayList<Task> tourTasks = new ArrayList<Task>();
            ArrayList<TourStop> stops = new ArrayList<TourStop>();
            int sortOrder = 1;
            Date startDate = null;
            Date endDate = null;

            // Stop dates are read in the pattern "dd.MM.yyyy HH:mm:ss"; an empty or malformed
            // value throws ParseException, which is logged, and the date stays null.
            SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.GERMANY);

            if (list != null) {
                for (Iterator<IFvData> it = list.iterator(); it.hasNext(); ) {
                    IFvData item = it.next();

                    if (!(item instanceof FvDataList))
                        continue;

                    FvDataList subItem = (FvDataList) item;
                    String jobTypIdStr = subItem.getValueAsString("tpJobtypID", "");

                    Date stopStart = null;
                    try {
                        stopStart = sdf.parse(subItem.findValueAsString("DocTp/190", ""));
                    } catch (Exception ex) {
                        Trace.e(TAG, "Could not get stop start date", ex);
                    }
                    Date stopEnd = null;
                    try {
                        stopEnd = sdf.parse(subItem.findValueAsString("DocTp/27_50", ""));
                    } catch (Exception ex) {
                        Trace.e(TAG, "Could not get stop end date", ex);
                    }

                    // startDate carries the earliest start seen so far and replaces a later or
                    // missing stop start; for example, 08:00 so far against a stop at 09:00 keeps
                    // 08:00. The end date works the same way with the latest end.
                    if (startDate != null) {
                        if (stopStart == null || startDate.getTime() <= stopStart.getTime()) {
                            stopStart = startDate;
                        }
                    }

                    if (endDate != null) {
                        if (stopEnd == null || endDate.getTime() >= stopEnd.getTime()) {
                            stopEnd = endDate;
                        }
                    }

                    // Ack history entries are keyed by the stop's feature name; a null result
                    // means no acks are recorded for that stop.
                    FvDataList ack = ackhistory.getItem(subItem.getFeature(), FvDataList.class);

                    TourStop tourStop = null;
                    try {
                        // A non-numeric job type throws NumberFormatException and that stop is
                        // skipped, as is any stop whose builder throws.
                        int jobTypId = Integer.valueOf(jobTypIdStr);

                        tourStop = createTourStopForJobtyp(jobTypId, sortOrder, subItem, ack, tour.getUniqueId());
                        if (tourStop != null) {
                            tourStop.arrivedButtonTxtStrRes = getArrivedButtonTxtStringResource(jobTypId);
                            tourStop.problemButtonTxtStrRes = getProblemButtonTxtStringResource(jobTypId);
                            // sortOrder advances only for created stops, so the stop orders run
                            // 1..n without gaps.
                            sortOrder++;
                            stops.add(tourStop);
                        } else {
                            Trace.w(TAG, "Unknown jobtyp: " + jobTypIdStr + " in stop:" + subItem);
                        }
                    } catch (Exception ex) {
                        Trace.e(TAG, "Unable to create stop for: " + subItem.toString(), ex);
                    }

                    // Running dates are updated even when the stop was skipped, so the tour's
                    // planned times span every parseable child.
                    startDate = stopStart;
                    endDate = stopEnd;
                }
            }

            Task endTourTsk = null;
            if (isJobsView) {
                // The jobs pseudo-tour always gets status 100 and ack state 1, with no context and
                // no end task.
                tour.setStatus(100);
                tour.setAckState(1);
                tour.setAckStateText(null);
            } else {
                // Integer.valueOf throws for a non-numeric tour id, which makes the outer catch
                // return null. The context is stored under its jobID text.
                TourContext tCtx = new TourContext(Integer.valueOf(tour.getUniqueId()), 1, 15, 16, tour.getName(), 2);
                mState.tourContexts.put(String.valueOf(tCtx.jobID), tCtx);

                // valueOf throws IllegalArgumentException for an unknown state name, which also
                // ends in a null tour.
                TourRenderer.TourAppState ts = TourRenderer.TourAppState.valueOf(tourAppState);
                tour.setStatus(getUiStatus(ts));
                tour.setAckState(tourAckState);
                tour.setAckStateText(getAckStateTextFromAppState(ts));
                if (startDate != null) {
                    tour.setStartPlanned(startDate);
                }
                if (endDate != null) {
                    tour.setEndPlanned(endDate);
                }
                tour.setIncludeTimePlanned(true);

                // tourItem stays null when reading the first model item failed, and the info texts
                // are then left unset.
                if(tourItem != null) {
                    String text1_1 = tourItem.findValueAsString("DocTp/27_1", "");
                    String text1_2 = tourItem.findValueAsString("DocTp/27_2", "");
                    String text1_3 = tourItem.findValueAsString("DocTp/27_3", "");
                    String text1_4 = tourItem.findValueAsString("DocTp/27_4", "");
                    String text1_5 = tourItem.findValueAsString("DocTp/27_5", "");

                    String full = "";
                    if (text1_3.length() + text1_4.length() + text1_5.length() > 0) {
                        String nl = "";
                        if (text1_1.length() > 0) {
                            full += text1_1;
                            nl = "\n";
                        }
                        if (text1_2.length() > 0) {
                            full += nl + text1_2;
                            nl = "\n";
                        }
                        if (text1_3.length() > 0) {
                            full += nl + text1_3;
                            nl = "\n";
                        }
                        if (text1_4.length() > 0) {
                            full += nl + text1_4;
                            nl = "\n";
                        }
                        if (text1_5.length() > 0) {
                            full += nl + text1_5;
                        }
                    }
                    tour.setInfoText1(text1_1);
                    tour.setInfoText2(text1_2);
                    tour.setInfoTextFull(full);
                }

                // An end-tour task exists only once the tour has left OPEN.
                if (ts != TourRenderer.TourAppState.OPEN) {
                    TaskContext tskCtx = new TaskContext(mState, "TourEnd", Long.valueOf(tour.getUniqueId()), new TaskStatusChangeCallback() {
                        @Override
                        public int onStatusChange(TaskContext tskCtx, int newState) {
                            String stateTo = null;
                            switch (newState) {
                                case 3:
                                    stateTo = TourRenderer.TourAppState.COMPLETED.name();
                                    sendAllMissingAcks(String.valueOf(tskCtx.jobID), String.valueOf(tskCtx.ackCompleted), tskCtx.createAckDocument(newState), stateTo);
                                    break;
                                case 99:
                                    stateTo = TourRenderer.TourAppState.COMPLETED_WITH_ERRORS.name();
                                    sendAllMissingAcks(String.valueOf(tskCtx.jobID), String.valueOf(tskCtx.ackErrors), tskCtx.createAckDocument(newState), stateTo);
                                    break;
                            }
                            return (int) tskCtx.jobID;
                        }
                    }, 0, 15, 0, 16, mAckDocumentFormatter);
                    tskCtx.isTourTask = true;
                    mState.taskContexts.put(tskCtx.getTaskId(), tskCtx);

                    endTourTsk = new Task();
                    endTourTsk.setUniqueId(tskCtx.getTaskId());
                    endTourTsk.setCompulsory(false);
                    endTourTsk.setMode(Task.Mode.CONFIRM_COMPLETE);
                    endTourTsk.setName(mContext.getString(R.string.tours_endtour));
                    endTourTsk.setNote("");
                    // After the loop, sortOrder is one past the last stop, so with 3 stops it is 4
                    // and the end task gets 5.
                    endTourTsk.setSortOrder(sortOrder + 1);
                    endTourTsk.setType(9);
                    tourTasks.add(endTourTsk);

                    // Task state mirrors the tour state: 3 for completed, 99 for completed with
                    // errors, and 1 otherwise; finished states also suppress problem reporting.
                    if (ts == TourRenderer.TourAppState.COMPLETED) {
                        endTourTsk.setState(3);
                        endTourTsk.setSuppressProblems(true);
                    } else if (ts == TourRenderer.TourAppState.COMPLETED_WITH_ERRORS) {
                        endTourTsk.setState(99);
                        endTourTsk.setSuppressProblems(true);
                    } else {
                        endTourTsk.setState(1);
                    }
                }
            }

            tour.setStops(stops);
            tour.setTasks(tourTasks);

            // Runs after stops and tasks are set on the tour, because it is handed the whole tour.
            if (endTourTsk != null)
                disableTourTask(endTourTsk, tour, false, false);

            tour.setShipments(new ArrayList<Shipment>());
            // Earliest start is now minus 1,000,000 ms, about 16.7 minutes; the int product does
            // not overflow.
            tour.setStartEarliest(new Date(System.currentTimeMillis() - 1000 * 1000));

            // Receives the tour list from createTourList so the start can be judged against the
            // other tours.
            disableTourStart(tour, tours);

            return tour;

        } catch (Exception e) {
            Trace.e(TAG, "Unexpected Exception", e);
            return null;
        }
    }
    
    /**
     * Job types 7 and 21 share one builder. Others go to the superclass with a null last argument,
     * and a null result there is logged by createTour as an unknown job type.
     */
    protected TourStop createTourStopForJobtyp(final int jobTypId, final int sortOrder, final FvDataList item, final FvDataList ack, final String tourId) throws FvDataException {
        switch (jobTypId) {
            case 7:
                return createTourStopForJobtyp7(sortOrder, item, ack, tourId);
            case 21:
                return createTourStopForJobtyp7(sortOrder, item, ack, tourId);
            default:
                return super.createTourStopForJobtyp(jobTypId, sortOrder, item, ack, tourId, null);

        }
    }

    /**
     * Throws FvDataException when tpStateID is missing; createTour catches this and skips the
     * stop.
     */
    private TourStop createTourStopForJobtyp7(final int sortOrder, final FvDataList item, final FvDataList ack, final String tourId) throws FvDataException {

        String stopId = item.getFeature();
        String jobStateId = item.getItemOrThrow("tpStateID").getValue();
        String stopAppState = item.getValueAsString("tpAppState", TourStop.State.OPEN.name());

        // Set of acks already sent; each task context uses it to derive its current task state.
        final Set<Integer> acksThatAreAlreadySent = getAcksThatAreAlreadySent(ack);

        ArrayList<Task> tasks = new ArrayList<Task>();

        // Arrived task comes first, and the unloading task below lists it as its predecessor.
        Task t = createTaskArrived(stopId, acksThatAreAlreadySent);
        tasks.add(t);

        TaskContext tskCtxUnloading = new TaskContext(mState, "unloading", Long.valueOf(stopId), mTaskStatusChangeCallback, 12, 13, 0, 13, mAckDocumentFormatter);
        // The four-item checklist is attached only when the unloading state is 2.
        int tskStateUnloading = tskCtxUnloading.getTaskState(acksThatAreAlreadySent);
        if (tskStateUnloading == 2)
            tskCtxUnloading.setCheckList(createChecklistWithFourItems());
        Task tUnloading = tskCtxUnloading.createTask(128, Task.Mode.CONFIRM_START_AND_COMPLETE, tskStateUnloading, mContext.getString(R.string.unloading), "", "");
        tUnloading.setSuppressProblems(true);
        ArrayList<String> predecessorUnload = new ArrayList<String>();
        predecessorUnload.add(t.getUniqueId());
        tUnloading.setPredecessors(predecessorUnload);
        tasks.add(tUnloading);
        // Context is registered under its task id so the status-change callback can reach it
        // later.
        mState.taskContexts.put(tskCtxUnloading.getTaskId(), tskCtxUnloading);

        // Departure task is given the arrived task's id.
        Task tDepart = createTaskDeparture(stopId, acksThatAreAlreadySent, t.getUniqueId());
        tasks.add(tDepart);

        // A non-numeric shipmentStateID is not caught in createShipments or here, so it aborts the
        // whole stop.
        List<Consignment> consignments = createConsignments(item);

        // Missing address fields show "n/a"; time and info text default to empty.
        String itemNo = item.findValueAsString("tpItemNo", "n/a");
        String customer = item.findValueAsString("DocTp/165", "n/a");
        String street = item.findValueAsString("DocTp/166", "n/a");
        String zip = item.findValueAsString("DocTp/169", "n/a");
        String city = item.findValueAsString("DocTp/170", "n/a");
        String country = item.findValueAsString("DocTp/168", "n/a");
        String time = item.findValueAsString("DocTp/27_33", "");
        String infotext = item.findValueAsString("DocTp/182", "");

        String jobType = mContext.getString(R.string.job_deliver);
        // Time and info text are HTML-encoded before being embedded. Newlines in the info text
        // become <br> after encoding, so the inserted tags are not escaped.
        String infoText = "<big><font color=\"" + mTitleColor +"\">" + jobType + "</font></big>"
                + "<br><br>"
                + mContext.getString(R.string.haecker_label_time) + ": " + TextUtils.htmlEncode(time)
                + "<br><br><big><font color=\"" + mTitleColor + "\">" + mContext.getString(R.string.haecker_infotext) + "</font></big> <br> <br>" + TextUtils.htmlEncode(infotext).replace("\n", "<br>");

        // The parser is expected to return latitude at index 0 and longitude at index 1.
        Double[] latLongArr = parseLatLonFromTokens(item, "DocTp/185", "DocTp/183");

        // Stop context is stored in mState.stopContexts under the stop id and gets the stop once
        // it is built.
        StopContext stopCtx = new StopContext(mState, Long.valueOf(stopId), tourId, 21, mStopStatusChangeCallback, itemNo);
        stopCtx.setProblemCheckList(createProblemChecklist());
        mState.stopContexts.put(stopId, stopCtx);

        TourStop stop = new TourStop();
        stop.setUniqueId(stopId);
        stop.setStopType(jobType);
        stop.setItemNo(itemNo);
        stop.setName(customer);
        stop.setStreet(street);
        stop.setPostcode(zip);
        stop.setCity(city);
        stop.setCountry(country);
        stop.setPhoneNumbers(new ArrayList<String>());
        stop.setLat(latLongArr[0]);
        stop.setLng(latLongArr[1]);
        stop.setArrivalPlanned(null);
        stop.setDeparturePlanned(null);
        stop.setArrivalEta(null);
        stop.setDepartureEta(null);
        stop.setNote(infotext);
        stop.setNoteHtml(infoText);
        stop.setTimePlannedInfoText(time);
        stop.setTasks(tasks);
        stop.setSortOrder(sortOrder);
        // OPEN is passed as the fallback for the stop's tpAppState text.
        stop.setState(tourStopStateFromString(stopAppState, TourStop.State.OPEN));
        stop.setStateText(jobStateToText(jobStateId));
        stop.setProblemChecklist(stopCtx.getProblemChecklist());
        stop.setPausable(false);
        stop.setConsignments(consignments);
        stopCtx.setStop(stop);

        // Shipment states offered for this stop: one open state, one ok state and four error
        // states, each with its own string resource.
        ShipmentStates shipmentStates = new ShipmentStates();
        shipmentStates.addState(new ShipmentState(0, 0, 0, R.string.haecker_shipment_state_open, 0));
        shipmentStates.addState(new ShipmentState(0, 1, 1, R.string.haecker_shipment_state_ok, 0));
        shipmentStates.addState(new ShipmentState(0, 3, 2, R.string.haecker_shipment_state_error_notfound, 0));
        shipmentStates.addState(new ShipmentState(0, 4, 2, R.string.haecker_shipment_state_error_dmg, 1));
        shipmentStates.addState(new ShipmentState(0, 5, 2, R.string.haecker_shipment_state_error_dmgreturn, 2));
        shipmentStates.addState(new ShipmentState(0, 2, 2, R.string.haecker_shipment_state_error_rejected, 3));
        stop.setPossibleShipmentStates(shipmentStates);

        return stop;
    }

    /**
     * Registers the arrived context in mState.taskContexts and marks the task compulsory, with
     * problem reporting suppressed.
     */
    Task createTaskArrived(String stopId, Set<Integer> acksThatAreAlreadySent) {
        TaskContext tskCtxArrived = new TaskContext(mState, "arrived", Long.valueOf(stopId), mTaskStatusChangeCallback, 6, 6, 0, 6, mAckDocumentFormatter);
        int tskStateArrived = tskCtxArrived.getTaskState(acksThatAreAlreadySent);
        Task t = tskCtxArrived.createTask(128, Task.Mode.CONFIRM_COMPLETE, tskStateArrived, mContext.getString(R.string.job_arrived), "", "");
        t.setSuppressProblems(true);
        t.setCompulsory(true);
        mState.taskContexts.put(tskCtxArrived.getTaskId(), tskCtxArrived);
        return t;
    }

    /**
     * Each list child of SubItems becomes a consignment named by its feature, with the
     * "DocConsignment/175" value as its reference ("n/a" when absent). A missing SubItems list is
     * logged and gives an empty result, and clear() also drops anything already added.
     */
    private List<Consignment> createConsignments(final FvDataList item) {
        final List<Consignment> consignments = new ArrayList<>();

        try {
            final FvDataList subItems = item.getItemOrThrow("SubItems", FvDataList.class);

            for (IFvData subItem : subItems) {
                if (subItem instanceof FvDataList) {
                    final FvDataList consItem = (FvDataList) subItem;

                    final String consignmentNumber = consItem.getFeature();
                    final String itemRef = consItem.findValueAsString("DocConsignment/175", "n/a");
                    final Consignment consignment = new Consignment(consignmentNumber, itemRef);
                    consignment.setShipments(createShipments(itemRef, consItem));
                    consignments.add(consignment);
                }
            }
        } catch (FvDataException e) {
            Trace.e(TAG, "createConsignments", e);
            consignments.clear();
        }

        return consignments;
    }

    /**
     * Each list child of the consignment's SubItems becomes a shipment tagged with the consignment
     * reference. A missing SubItems list yields an empty list, and the consignment is still kept.
     */
    private List<Shipment> createShipments(String consItemRef, FvDataList consItem) {
        final List<Shipment> shipments = new ArrayList<>();
        try {
            final FvDataList subItems = consItem.getItemOrThrow("SubItems", FvDataList.class);

            for (IFvData subItem : subItems) {
                if (subItem instanceof FvDataList) {
                    final FvDataList shipItem = (FvDataList) subItem;
                    final Shipment shipment = new Shipment();

                    shipment.setUniqueId(shipItem.getFeature());
                    shipment.setShipmentRef01(consItemRef);

                    // First switch maps a field name to an index and the second applies that
                    // index, so unknown fields are ignored. A repeated field overwrites the
                    // earlier value.
                    for (IFvData item : shipItem) {
                        int matchIndex = -1;
                        final String feature = item.getFeature();

                        switch (feature) {
                            case "shipmentStateID":
                                matchIndex = 0;
                                break;
                            case "shipmentItemNo":
                                matchIndex = 1;
                                break;
                            case "shipmentScancode":
                                matchIndex = 2;
                                break;
                            case "shipmentSeqNo":
                                matchIndex = 3;
                                break;
                        }

                        switch (matchIndex) {
                            case 0:
                                // Integer.valueOf throws NumberFormatException for non-numeric
                                // text; the FvDataException catch below does not handle it.
                                shipment.setStatus(Integer.valueOf(item.getValue()));
                                break;
                            case 1:
                                shipment.setProductName(item.getValue());
                                break;
                            case 2:
                                shipment.setProductBarcode(item.getValue());
                                break;
                            case 3:
                                shipment.setNote(item.getValue());
                                break;
                        }
                    }
                    shipments.add(shipment);
                }
            }
        } catch (FvDataException e) {
            Trace.e(TAG, "createShipments", e);
            shipments.clear();
        }

        return shipments;
    }

    @Override
    public Shipment onChangeShipmentData(
            final TransactionManager txnMgr,
            final int changeReqId,
            final String docUniqueId,
            final String fieldId,
            final String fieldValue,
            final FvDataList doc,
            final FvDataList docCtx) {

        QueryUtilities.queryChangeShipmentReq(txnMgr, changeReqId, docUniqueId, fieldId);
        final Future<FvDataList> futureUpdatedShipment = QueryUtilities.startQueryShipmentById(txnMgr, changeReqId, docUniqueId);

        try {
            final FvDataList updatedShipmentList = QueryUtilities.extractShipmentById(futureUpdatedShipment);
            if ((updatedShipmentList != null) && (updatedShipmentList != null)) {
                final FvDataList extractedShipment = (FvDataList) updatedShipmentList.getItem(docUniqueId);
                if (extractedShipment != null) {

                    final Shipment shipment = new Shipment();
                    shipment.setUniqueId(extractedShipment.getFeature());
                    // Fields are mapped like createShipments: reference from "Doc/175", note from
                    // SeqNo, and product name from ItemNo.
                    shipment.setShipmentRef01(extractedShipment.findValueAsString("Doc/175", ""));
                    shipment.setNote(extractedShipment.findValueAsString("SeqNo", ""));

                    // Barcode uses the same after-last-dot ending as getJobContainerShipment's
                    // Scancode; "12.34.567" gives "567".
                    String seqNo = extractedShipment.findValueAsString("Doc/165", "");
                    String ending = "";
                    if(!StringUtils.isEmpty(seqNo)) {
                        int i = seqNo.lastIndexOf(".");
                        if(i+1 < seqNo.length()) {
                            ending = seqNo.substring(i+1);
                        }
                    }

                    shipment.setProductBarcode(ending);
                    // An empty or non-numeric StateID throws here, and the catch below turns it
                    // into a null result.
                    shipment.setStatus(Integer.valueOf(extractedShipment.findValueAsString("StateID", "")));
                    shipment.setProductName(extractedShipment.findValueAsString("ItemNo", ""));

                    return shipment;
                }
            }
        } catch (Exception ex) {
            // logged, null is returned
            Trace.e(TAG, "Could not get updated shipment", ex);
        }

        return null;
    }

    @Override
    protected ArrayList<ChecklistItem> createProblemChecklist() {
        ArrayList<ChecklistItem> items = new ArrayList<>();
        String itemsDroptdown = mContext.getString(R.string.lc_cutomer_not_found) + "*,"
                + mContext.getString(R.string.lc_shipment_refused) + ","
                + mContext.getString(R.string.lc_shipment_defective);
        items.add(ChecklistItem.createDummy("0", 0, mContext.getString(R.string.reason), ChecklistItem.ValueType.DROPDOWN, itemsDroptdown, false));
        items.add(ChecklistItem.createDummy("1", 1, mContext.getString(R.string.another), ChecklistItem.ValueType.STRING, "", false));
        return items;
    }

}
