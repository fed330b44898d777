/*
 * Turns tour data trees (FvDataList) into Tour, TourStop and Task models for the app, and builds
 * the job-container and ack documents sent back. createTourList lists the tours, and createTour
 * builds one tour from its view model and ack history. Each job goes through
 * createTourStopForJobtyp: job types 30 and 32 are handled here and the rest go to the superclass.
 * Loading stops are then linked to matching unloading stops, and the tour's start, end,
 * departure-check and 24h-check tasks are added. Every stop and task registers a context in the
 * shared mState maps, whose callbacks later turn checklist answers into ack documents through the
 * two formatters and send them with sendAllMissingAcks. Shipment edits go through QueryUtilities,
 * and single shipment acks go out as Messaging events.
 */
package com.solmetor.lib.proxy.common.appmgr.renderer;

import android.text.TextUtils;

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
import com.solmetor.lib.proxy.common.appmgr.QueryUtilities;
import com.solmetor.lib.proxy.common.appmgr.TourRenderer;
import com.solmetor.lib_string_res.R;

import eu.ralvara.app.Application;
import eu.ralvara.common.model.ChecklistItem;
import eu.ralvara.common.model.Consignment;
import eu.ralvara.common.model.Customer;
import eu.ralvara.common.model.Driver;
import eu.ralvara.common.model.ListItem;
import eu.ralvara.common.model.Shipment;
import eu.ralvara.common.model.ShipmentState;
import eu.ralvara.common.model.ShipmentStates;
import eu.ralvara.common.model.Task;
import eu.ralvara.common.model.Tour;
import eu.ralvara.common.model.TourStop;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;

/**
 * Special renderer that extends {@link CargoFleetTourRenderer} to add 24 hour checklist and
 * departure check capabilities
 */
class FrigoTourRenderer extends CargoFleetTourRenderer {
    /**
     * Log tag passed to every Trace call in this class.
     */
    private static final String TAG = "FrigoTourRenderer";

    /**
     * Stop context callback to notify status change and sent to fleet
     */
    protected StopStatusChangeCallback mStopStatusChangeCallback = new StopStatusChangeCallback() {
        // Each createTourStopForJobtyp30/32 call passes this shared callback to its StopContext.
        // START sends ack code "5", COMPLETE sends "15" and REPORT_PROBLEM sends "16", each with a
        // one-field document built from the stop's ref data. job30StateToText and job32StateToText
        // show the same three codes as start, end and aborted. Any other action sends nothing.
        @Override
        public int onStatusChange(StopContext stopContext, TourStop.Action targetAction, TransactionManager txnManager,
                                  IAppEventSender appEventSender) {
            String jobId = String.valueOf(stopContext.jobID);
            if (targetAction == TourStop.Action.START) {
                sendAllMissingAcks(jobId, "5", createStopAckDoc(stopContext.getStop()),
                        TourStop.State.STARTED.name());
            } else if (targetAction == TourStop.Action.COMPLETE) {
                sendAllMissingAcks(jobId, "15", createStopAckDoc(stopContext.getStop()),
                        TourStop.State.COMPLETED.name());
            } else if (targetAction == TourStop.Action.REPORT_PROBLEM) {
                sendAllMissingAcks(jobId, "16", createStopAckDoc(stopContext.getStop()),
                        TourStop.State.ERRORS.name());
            }
            // The return value is the tour id parsed from the context's tourID string, so a
            // non-numeric tour id throws NumberFormatException here.
            return Integer.valueOf(stopContext.tourID);
        }
    };

    // translation of checklist unique ids in the frigo depature check mapped to the format used in the fleet
    private static final Map<String, String> transldepcheck = new HashMap<String, String>();

    static {
        // Keys are the last path segment of a checklist item's unique id, as created in
        // createTourDepartureChecklist. Only the first two ids get a field of their own; the other
        // eight all map to "175". The formatter therefore joins their answers in checklist order
        // with commas, for example "Ja,Nein,Ja,Ja,Ja,Ja,Ja,Ja".
        transldepcheck.put("depcheck_stvo", "172");
        transldepcheck.put("depcheck_schaden", "174");
        transldepcheck.put("depcheck_kmtank", "175");
        transldepcheck.put("depcheck_tuerkralle", "175");
        transldepcheck.put("depcheck_logger", "175");
        transldepcheck.put("depcheck_tempeinst", "175");
        transldepcheck.put("depcheck_trennwand", "175");
        transldepcheck.put("depcheck_klappen", "175");
        transldepcheck.put("depcheck_paletten", "175");
        transldepcheck.put("depcheck_sauber", "175");
    }

    /**
     * Converts the frigo depature checklist to the ack button answer used by NOTime Fleet
     */
    AckDocumentFormatter mAckDocumentFormatterDepCheck = new AckDocumentFormatter() {
        // Builds the departure-check ack document. It adds a fixed document-type field "170" and a
        // trailer field "171", then one field per mapped key holding the translated answers.
        // targetState, problemItems and problemsEntered are not read.
        @Override
        public FvDataList createAckDocument(int targetState, ArrayList<ChecklistItem> checkListItems,
                                            ArrayList<ChecklistItem> problemItems, ArrayList<ChecklistItem> problemsEntered) {

            // null checklist data?
            if (checkListItems == null || checkListItems.isEmpty()) {
                // A null or empty checklist produces no document at all, so callers of
                // createAckDocument must handle null.
                return null;
            }

            FvDataList ret = new FvDataList("Doc");

            // Maps the position of the selected dropdown entry to the value sent. Position 0 gives
            // "", 1 gives "Ja", 2 gives "Nein", and any later position gives "".
            String[] options = {"", "Ja", "Nein"}; // empty, yes, no

            // add frigo depature check doc type
            ret.insertItem(new FvDataString("170", "16_V2"));

            String trailer = "";
            boolean isValidTrailer = true;
            // The trailer counts as invalid when there is no driver, no actual trailer, an empty
            // trailer name, or a trailer whose unique id is "automatic". In all of these cases
            // field "171" is still sent, but empty.
            Driver driver = Application.getInstance().getDriver();
            if (driver == null ||
                    driver.getActualTrailer() == null ||
                    StringUtils.isEmpty(driver.getActualTrailer().getName()) ||
                    "automatic".equals(driver.getActualTrailer().getUniqueId())) {
                isValidTrailer = false;
            }

            // add trailer name
            if (isValidTrailer) {
                // A pending requested trailer wins over the current one. With name "T1",
                // requestedName "T2" and a non-null requestedState, "T2" is sent. If requestedName
                // equals the name or requestedState is null, "T1" is sent.
                if (driver.getActualTrailer() != null) {
                    trailer = driver.getActualTrailer().getName() != null ? driver.getActualTrailer().getName() : "";
                    if (driver.getActualTrailer().getRequestedName() != null &&
                            driver.getActualTrailer().getRequestedState() != null) {
                        if (!driver.getActualTrailer().getRequestedName().equals(driver.getActualTrailer().getName())) {
                            trailer = driver.getActualTrailer().getRequestedName();
                        }
                    }
                }
                ret.insertItem(new FvDataString("171", trailer));
            } else {
                ret.insertItem(new FvDataString("171", ""));
            }

            for (ChecklistItem ci : checkListItems) {
                String value = ci.getValue();
                String key;

                // translate dropdown values
                if (ci.getValueType() == ChecklistItem.ValueType.DROPDOWN ||
                        ci.getValueType() == ChecklistItem.ValueType.DROPDOWN_ADVANCED) {

                    // The dropdown value is a comma-separated option list in which the chosen
                    // entry ends with "*". For "Bitte*,Ja,Nein" the loop stops at index 0 and
                    // sends "". For "Bitte,Ja*,Nein" it sends "Ja". If no entry has a "*", the
                    // whole raw option string is sent unchanged.
                    String[] possibleVals = ci.getValue().split(",");
                    int valIndex = 0;
                    for (String str : possibleVals) {
                        if (str.endsWith("*")) {
                            value = valIndex < options.length ? options[valIndex] : "";
                            break;
                        }
                        valIndex++;
                    }
                }

                // Takes the text after the last "/" of the unique id; an id without "/" is used
                // whole, since lastIndexOf returns -1. For example, "tour/depcheck_kmtank" gives
                // "depcheck_kmtank", which maps to "175".
                key = transldepcheck.get(ci.getUniqueId().substring(ci.getUniqueId().lastIndexOf("/") + 1));

                // If an earlier item already created this key, the new answer is appended after a
                // comma, so items sharing a key end up in one field instead of several.
                FvDataString fs = (FvDataString) ret.getItem(key);
                if (fs != null) {
                    fs.mValue = fs.mValue + "," + value;

                } else {
                    if (value == null) {
                        value = "";
                    }
                    ret.insertItem(new FvDataString(key, value));
                }
            }
            return ret;
        }
    };

    // translation of checklist unique ids in the frigo new tour 24h check mapped to the format used in the fleet
    private static final Map<String, String> transl24hcheck = new HashMap<String, String>();

    static {
        // The four 24h-check ids map to four different keys, so unlike the departure check no
        // answers are merged. The trailer goes to key "177" in this document.
        transl24hcheck.put("24h_check_tank", "171");
        transl24hcheck.put("24h_check_kralle", "172");
        transl24hcheck.put("24h_check_stvo", "174");
        transl24hcheck.put("24h_check_maengel", "175");
    }

    /**
     * Converts the frigo 24h checklist to the ack button answer used by NOTime Fleet
     */
    AckDocumentFormatter mAckDocumentFormatterTour24h = new AckDocumentFormatter() {
        // Builds the 24h-check ack document the same way as the departure-check formatter, with
        // three differences: document type "24hCheckListe", the trailer in "177" with no
        // requested-name substitution, and translation of plain DROPDOWN items only. The STRING
        // defects item is therefore sent as typed.
        @Override
        public FvDataList createAckDocument(int targetState, ArrayList<ChecklistItem> checkListItems,
                                            ArrayList<ChecklistItem> problemItems, ArrayList<ChecklistItem> problemsEntered) {
            // null checklist data?
            if (checkListItems == null || checkListItems.isEmpty()) {
                return null;
            }

            FvDataList ret = new FvDataList("Doc");

            String[] options = {"", "Ja", "Nein"}; // empty, yes, no

            // add frigo 24 checkkliste doc type
            ret.insertItem(new FvDataString("170", "24hCheckListe"));

            // add checked trailer
            Driver driver = Application.getInstance().getDriver();
            // The actual trailer's name is sent only if a driver, trailer and name exist and the
            // trailer is not the "automatic" one. Otherwise "177" is sent empty, so the field is
            // always present.
            if (driver != null && driver.getActualTrailer() != null && driver.getActualTrailer().getName() != null &&
                    !"automatic".equals(driver.getActualTrailer().getUniqueId())) {
                String trailerName = driver.getActualTrailer().getName();
                ret.insertItem(new FvDataString("177", trailerName));
            } else {
                ret.insertItem(new FvDataString("177", ""));
            }

            for (ChecklistItem ci : checkListItems) {
                String key;
                String value = ci.getValue();

                // translate dropdown values
                if (ci.getValueType() == ChecklistItem.ValueType.DROPDOWN) {
                    String[] possibleVals = ci.getValue().split(",");
                    int valIndex = 0;
                    for (String str : possibleVals) {
                        if (str.endsWith("*")) {
                            value = valIndex < options.length ? options[valIndex] : "";
                            break;
                        }
                        valIndex++;
                    }
                }

                // Same key derivation as in the departure check: the last path segment of the
                // unique id is looked up in transl24hcheck.
                key = transl24hcheck.get(ci.getUniqueId().substring(ci.getUniqueId().lastIndexOf("/") + 1));

                FvDataString fs = (FvDataString) ret.getItem(key);
                if (fs != null) {
                    fs.mValue = fs.mValue + "," + value;

                } else {
                    if (value == null) {
                        value = "";
                    }
                    ret.insertItem(new FvDataString(key, value));
                }
            }

            return ret;
        }
    };

    // Create the job container for a tour stop
    @Override
    public FvDataList getJobContainerTourStop(FvDataList appmgrRequest, long jobId, FvDataList jobContainerRequestList) {
        // Reads three request fields with defaults. A missing "27_34" gives scan code "0", and
        // missing "162" or "164" give empty strings, so the container is always complete.
        String scanCode = jobContainerRequestList.getValueAsString("27_34", "0");
        String shipmentRefData = jobContainerRequestList.getValueAsString("162", "");
        String auftragNr1 = jobContainerRequestList.getValueAsString("164", "");
        // Builds JobContainer with a Catalog holding one CatalogItem and an Items list holding one
        // JobItem, both keyed by jobId. The JobItem copies OrderId, ApplId and GATSCtx from the
        // app-manager request into DocContext, and copies every field of the request list into
        // Doc.
        FvDataList ret =
                new FvDataList.Builder("JobContainer")
                        .insertList(new FvDataList.Builder("Catalog").insertList(
                                new FvDataList.Builder("CatalogItem").
                                        insertString("UniqueID", String.valueOf(jobId)).
                                        insertString("AuftragNr1", auftragNr1).
                                        insertString("Type", "Job_Partial").
                                        insertLong("Version", 1L)))
                        .insertList(new FvDataList.Builder("Items")
                                .insertList(new FvDataList.Builder("JobItem")
                                        .insertString("UniqueID", String.valueOf(jobId))
                                        .insertString("JobtypID", jobContainerRequestList.getValueAsString("27_44", ""))
                                        .insertString("ClassID", "2")
                                        .insertString("OrderID", String.valueOf(jobId))
                                        .insertString("ItemNo", jobContainerRequestList.getValueAsString("164", ""))
                                        .insertString("SeqNo", jobContainerRequestList.getValueAsString("160", ""))
                                        .insertString("Scancode", scanCode)
                                        .insertString("RefItemNo", shipmentRefData)
                                        .insertString("RefClassID", "1")
                                        .insertString("AckUri", "fleetdev://")
                                        .insertList(new FvDataList("DocContext")
                                                .insertItem(appmgrRequest.getItem("OrderId"))
                                                .insertItem(appmgrRequest.getItem("ApplId"))
                                                .insertItem(appmgrRequest.getItem("GATSCtx")))
                                        .insertList(new FvDataList("Doc").insertAll(jobContainerRequestList))))
                        .toFvList();
        return ret;
    }

    @Override
    public FvDataList getJobContainerShipment(FvDataList appmgrRequest, long jobId, String refData,
                                              FvDataList appmgrrRequestList, String parentStopID) {
        // The first catalog id is refData with the shipment item number appended; refData "R" and
        // "186" = "12" give "R12". The second id is the parent stop id. A missing scan code falls
        // back to "n/a".
        String shipmentItemNo = appmgrrRequestList.getValueAsString("186", "");
        String shipmentScanCode = appmgrrRequestList.getValueAsString("166", "n/a");
        String catalogItemShipment1Id = refData + shipmentItemNo;
        String shipmentPackageSeqNo = appmgrrRequestList.getValueAsString("188", "");
        String catalogItemShipment2Id = parentStopID;
        String shipmentRef01 = appmgrrRequestList.getValueAsString("165", "");
        String shipmentRef02 = appmgrrRequestList.getValueAsString("174", "");
        // Builds two catalog items and two job items. The first JobItem (class "3") points to
        // refData. The second (class "4") points back to the first through RefItemNo and carries
        // the full request list as its Doc. Both use the same DocContext fields and AckUri.
        FvDataList ret =
                new FvDataList.Builder("JobContainer")
                        .insertList(
                                new FvDataList.Builder("Catalog")
                                        .insertList(
                                                new FvDataList.Builder("CatalogItem")
                                                        .insertString("UniqueID", catalogItemShipment1Id)
                                                        .insertString("SendungNr1", shipmentRef01)
                                                        .insertString("Type", "Job_Partial")
                                                        .insertLong("Version", 1L))
                                        .insertList(
                                                new FvDataList.Builder("CatalogItem")
                                                        .insertString("UniqueID", catalogItemShipment2Id)
                                                        .insertString("Type", "Job_Partial")
                                                        .insertLong("Version", 1L)))
                        .insertList(new FvDataList.Builder("Items")
                                .insertList(new FvDataList.Builder("JobItem")
                                        .insertString("UniqueID", catalogItemShipment1Id)
                                        .insertString("ClassID", "3")
                                        .insertString("OrderID", String.valueOf(jobId))
                                        .insertString("ItemNo", catalogItemShipment1Id)
                                        .insertString("RefItemNo", refData)
                                        .insertString("AckUri", "fleetdev://")
                                        .insertList(new FvDataList("DocContext")
                                                .insertItem(appmgrRequest.getItem("OrderId"))
                                                .insertItem(appmgrRequest.getItem("ApplId"))
                                                .insertItem(appmgrRequest.getItem("GATSCtx")))
                                        .insertList(new FvDataList("Doc")
                                                .insertItem(new FvDataString("166", shipmentScanCode))))
                                .insertList(new FvDataList.Builder("JobItem")
                                        .insertString("UniqueID", catalogItemShipment2Id)
                                        .insertString("ClassID", "4")
                                        .insertString("OrderID", String.valueOf(jobId))
                                        .insertString("ItemNo", shipmentPackageSeqNo)
                                        .insertString("RefItemNo", catalogItemShipment1Id)
                                        .insertString("Scancode", shipmentRef02)
                                        .insertString("SeqNo", appmgrrRequestList.getValueAsString("179", ""))
                                        .insertString("AckUri", "fleetdev://")
                                        .insertList(new FvDataList("DocContext")
                                                .insertItem(appmgrRequest.getItem("OrderId"))
                                                .insertItem(appmgrRequest.getItem("ApplId"))
                                                .insertItem(appmgrRequest.getItem("GATSCtx")))
                                        .insertList(new FvDataList("Doc").insertAll(appmgrrRequestList))))
                        .toFvList();
        return ret;
    }

    /**
     * A tasks view for tours
     */
    private final static String TourTasksView = "JobModel";

    /**
     * A stops view
     */
    private final static String TourStopsView = "TourModel_FT";

    /**
     * Get tour view name
     *
     * @param tourId The tour id
     * @return The view name
     */
    @Override
    public String getTourViewName(String tourId) {
        // Only tour id "-1" selects the job-list view "JobModel". Every other id, including empty,
        // selects "TourModel_FT". createTour compares the response's ViewName against these two
        // names to pick its branch.
        String viewName = TourStopsView;
        switch (tourId) {
            case "-1":
                viewName = TourTasksView;
                break;
            default:
                break;
        }
        return viewName;
    }

    @Override
    public String createTourName(FvDataList route, String tourDocTag, String service) {
        if (route != null) {

            // The name is read from tag "188" under the given document tag, or under "Doc" when
            // tourDocTag is null, so null gives "Doc/188". A non-empty value is returned;
            // otherwise the result is null.
            String tourName = route.findValueAsString((tourDocTag != null ? tourDocTag : "Doc") + "" + "/188", "");

            if (!StringUtils.isEmpty(tourName)) {
                return tourName;
            }

            super.createTourName(route, tourDocTag, service);
        }

        return null;
    }

    @Override
    public ArrayList<ListItem> createTourList(FvDataList getJobListRsp) {
        FvDataList jobList = null;
        ArrayList<ListItem> list = new ArrayList<>();

        // Find ViewBindings->JobList->Model
        if (getJobListRsp != null) {
            // The list is read from ViewBindings/JobList/Model. A null response or a missing path
            // leaves jobList null and gives an empty list, never null.
            jobList = getJobListRsp.findItem("ViewBindings/JobList/Model", FvDataList.class);
        }

        if (jobList != null) {
            for (IFvData item : jobList) {
                if (item instanceof FvDataList) {
                    FvDataList jl = (FvDataList) item;
                    FvDataString itemNo = jl.getItem("ItemNo", FvDataString.class);
                    // Only list entries that carry an ItemNo string become tour items; other
                    // children are skipped silently.
                    if (itemNo != null) {
                        ListItem li = new ListItem();
                        // The item's unique id is the entry's feature, which createTour later uses
                        // as the tour id and as the key into the context maps.
                        li.setUniqueId(item.getFeature());
                        li.setAppState(jl.getValueAsString("AppState", ""));
                        li.setState(jl.getValueAsString("StateID", ""));
                        li.setDescription(createTourName(jl, "Doc", "ItemNo"));

                        // Tokenize description
                        li.setTokens(createTokenMap(jl));
                        list.add(li);
                    }
                }
            }
        }
        return list;
    }

    @Override
    public Tour createTour(FvDataList tourDoc, ArrayList<ListItem> tourList) {
        // Builds the Tour from a view response. The job-list view becomes a pseudo tour "-1" whose
        // jobs are shown as stops. The stops view becomes a real tour with stops, extra tasks,
        // trailer info and a start or end task. Any exception thrown inside returns null instead
        // of a partial tour.
        Tour ret = null;

        try {
            ret = new Tour();

            String viewName = tourDoc.getValueAsString("ViewName", "");
            String tourAppState = TourRenderer.TourAppState.OPEN.name();
            // Only the exact string "true" counts as an empty model; missing or any other value
            // counts as false.
            boolean emptyModel = tourDoc.getValueAsString("EmptyModel", "false").equals("true");
            FvDataList tm = tourDoc.findItem("ViewBindings/JobList/Model", FvDataList.class);
            FvDataList ackHistory;
            // A missing ack history is replaced by an empty list, so the per-job and per-tour
            // lookups below run against an empty list instead of failing.
            try {
                ackHistory = tourDoc.findItemOrThrow("ViewBindings/History/AckHistory", FvDataList.class);
            } catch (Exception ex) {
                ackHistory = new FvDataList("Empty");
            }
            boolean isJobList = false;
            int tourState = 0;
            Date startDate = null;
            FvDataList tourStart = null;
            FvDataList jl = null;
            // The job-list view is detected through getTourViewName("-1"), so changing the view
            // names there also changes this branch.
            if (viewName.equals(getTourViewName("-1"))) {
                ret.setUniqueId("-1");
                ret.setTourItemNo("");
                String tourDescription = mContext.getString(R.string.jobs);
                ret.setName(tourDescription);
                // the jobs of the job list are created as stops
                jl = tm;
                isJobList = true;
            } else if (viewName.equals(TourStopsView)) {
                // An empty stops model means the requested tour is unavailable. The method returns
                // null before any context is registered.
                if (emptyModel) {
                    Trace.w(TAG, "requested unavailable tour");
                    return null;
                }
                try {
                    // The first model item is the tour header: its feature is the tour id and its
                    // SubItems are the jobs. Any failure here is only logged, which leaves jl null
                    // and gives a tour without stops.
                    tourStart = (FvDataList) tm.getItemAt(0);
                    ret.setUniqueId(tourStart.getFeature());
                    ret.setName(createTourName(tourStart, "DocTour", "tourItemNo"));
                    ret.setTourItemNo(tourStart.getValueAsString("tourItemNo", ""));
                    tourAppState = tourStart.getValueAsString("tourAppState", tourAppState);
                    jl = tourStart.getItem("SubItems", FvDataList.class);
                    try {
                        // An unparsable tour state stays 0, and an unparsable start date stays
                        // null. Neither error stops the tour from being built.
                        tourState = Integer.valueOf(tourStart.getValueAsString("tourStateID", "0"));
                    } catch (Exception ex) {
                        Trace.e(TAG, "Could not get tour state", ex);
                    }
                    try {
                        startDate = DateTimeUtils.parseMachineReadableDateTime(tourStart.getValueAsString("tourStartDateTime", ""));
                    } catch (Exception ex) {
                        Trace.e(TAG, "Could not get tour start date", ex);
                    }
                } catch (Exception e) {
                    Trace.e(TAG, "Unexpected Exception", e);
                }
            }

            ArrayList<Task> tasks = new ArrayList<>();
            ArrayList<TourStop> stops = new ArrayList<>();
            int stopSeq = 1;

            // Each job list becomes a stop through createTourStopForJobtyp. stopSeq grows only
            // when a stop is created, so sort orders stay contiguous: three jobs with an unknown
            // middle type give stops 1 and 2.
            if (jl != null) {
                for (IFvData item : jl) {
                    if (item instanceof FvDataList) {
                        FvDataList jobTp = (FvDataList) item;
                        TourStop stop = null;
                        String jobtypId = jobTp.getValueAsString("tpJobtypID", "");
                        // The ack history entry for a job is found by the job's feature. It is
                        // passed to the stop builder as its ack data, and it may be null.
                        FvDataList appStateList = ackHistory.getItem(jobTp.getFeature(), FvDataList.class);
                        try {
                            int jobType = Integer.valueOf(jobtypId);
                            String partUniqueID = ret.getUniqueId();
                            stop = createTourStopForJobtyp(jobType, stopSeq, jobTp, appStateList, partUniqueID, ret.getTourItemNo());
                            if (stop != null) {
                                stop.arrivedButtonTxtStrRes = getArrivedButtonTxtStringResource(jobType);
                                stop.completedButtonTxtStrRes = getCompletedButtonTxtStringResource(jobType);
                                stop.problemButtonTxtStrRes = getProblemButtonTxtStringResource(jobType);
                                stopSeq++;
                                stops.add(stop);
                            } else {
                                Trace.w(TAG, "Unknown jobtyp: " + jobtypId + " in stop:" + jobTp);
                            }
                        } catch (Exception ex) {
                            Trace.e(TAG, "Unable to create stop for: " + jobTp.toString(), ex);
                        }
                    }
                }
                // Loading stops are linked in a second pass, after all stops exist, because the
                // matching unloading stop may appear later in the job list.
                for (TourStop stop : stops) {
                    // connect loading & unloading shipments from one stop to another
                    if (stop.getAddShipmentType() == Shipment.SHIPMENT_TYPE_LOADING) {
                        connectLoadingUnloading(stop, stops);
                    }
                }
            }

            Task taskTourDone = null;
            // The job-list pseudo tour gets fixed status 100, ack state 1 and no ack text. It gets
            // no tasks and no tour context.
            if (isJobList) {
                ret.setStatus(100);
                ret.setAckState(1);
                ret.setAckStateText(null);
            } else {

                // A TourContext is registered under the tour id string, so task callbacks can
                // later fetch its tourIdText by jobID. A non-numeric tour id throws here and the
                // tour becomes null.
                TourContext tourContext = new TourContext(Integer.valueOf(ret.getUniqueId()),
                        1, 15, 16, ret.getName(), 2);
                mState.tourContexts.put(String.valueOf(tourContext.jobID), tourContext);

                // valueOf throws for a tourAppState name that is not in TourAppState. The outer
                // catch then turns the whole tour into null.
                TourRenderer.TourAppState tas = TourRenderer.TourAppState.valueOf(tourAppState);
                ret.setStatus(getUiStatus(tas));
                ret.setAckState(tourState);
                ret.setAckStateText(getAckStateTextFromAppState(tas));
                ret.setTourRejectButtonStringRes(tas == TourRenderer.TourAppState.OPEN ?
                        R.string.tour_reject_button : 0);

                ret.setTourCoupleTrailerStringRes(tas == TourRenderer.TourAppState.OPEN ?
                        R.string.select_trailer : 0);

                if (startDate != null) {
                    ret.setStartPlanned(startDate);
                }
                ret.setEndPlanned(null);
                ret.setIncludeTimePlanned(false);

                FvDataList depDataList = ackHistory.getItem(ret.getUniqueId(), FvDataList.class);

                //add missing actions
                ArrayList<Task> addTasks = createAddTourTasks(tas, ret, depDataList);
                // The override below returns two tasks, so the else branch adds both to the tour's
                // tasks with sort orders 1 and 2. Each stop is then shifted by 2: with three
                // stops, 1, 2, 3 become 3, 4, 5, and stopSeq goes from 4 to 6. A single task would
                // instead be stored as an add-tour task with order 1.
                if (addTasks != null) {
                    int taskSort;
                    if (addTasks.size() == 1) {
                        addTasks.get(0).setSortOrder(1);
                        ret.setAddTourTasks(addTasks);
                        taskSort = 1;
                    } else {
                        taskSort = 0;
                        for (Task task : addTasks) {
                            tasks.add(task);
                            task.setSortOrder(++taskSort);
                        }
                    }
                    if (taskSort > 0) {
                        // the additional tour tasks are sorted before the stops
                        for (TourStop stop : stops) {
                            stop.setSortOrder(stop.getSortOrder() + taskSort);
                        }
                        stopSeq += taskSort;
                    }
                }

                if (tourStart != null) {
                    String plannedTrailer = tourStart.findValueAsString("DocTour/165", "");
                    String trailerInfo;

                    String infoTxt = "";
                    String additionalInfoLine1 = tourStart.findValueAsString("DocTour/27_3", "");
                    String additionalInfoLine2 = tourStart.findValueAsString("DocTour/27_4", "");
                    String additionalInfoLine3 = tourStart.findValueAsString("DocTour/27_5", "");
                    // The three info lines are joined with newlines, skipping empty ones. Lines
                    // "A", "" and "C" give "A\nC"; three empty lines give "".
                    if ((additionalInfoLine1.length() + additionalInfoLine2.length() + additionalInfoLine3.length()) > 0) {
                        String sep = "";
                        if (additionalInfoLine1.length() > 0) {
                            infoTxt += additionalInfoLine1;
                            sep = "\n";
                        }
                        if (additionalInfoLine2.length() > 0) {
                            infoTxt += sep + additionalInfoLine2;
                            sep = "\n";
                        }
                        if (additionalInfoLine3.length() > 0) {
                            infoTxt += sep + additionalInfoLine3;
                        }
                    }
                    ret.setInfoTextFull(infoTxt);
                    ret.setInfoText2StringRes(R.string.leclerc_info2_label_trailer);

                    ret.setPlannedTrailer(plannedTrailer);

                    // set info text with actual trailer if available
                    Driver driver = Application.getInstance().getDriver();
                    // The second info line shows the trailer. The automatic trailer shows its
                    // label plus the planned trailer in parentheses. A trailer with an empty name,
                    // or no driver or trailer, shows only the planned trailer. Otherwise it shows
                    // the actual trailer name and the planned one.
                    if (driver != null && driver.getActualTrailer() != null) {
                        if ("automatic".equals(driver.getActualTrailer().getUniqueId())) {
                            trailerInfo = mContext.getResources().getString(R.string.automatic);
                            trailerInfo += " (" + mContext.getResources().getString(R.string.frigo_stop_planned) + " " +
                                    plannedTrailer + ")";
                            ret.setInfoText2(trailerInfo);
                        } else {
                            // if actual trailer info is empty add just planned trailer info
                            String actTrailer = driver.getActualTrailer().getName();
                            if (StringUtils.isEmpty(actTrailer)) {
                                trailerInfo = mContext.getResources().getString(R.string.frigo_stop_planned) + " " +
                                        plannedTrailer;
                                ret.setInfoText2(trailerInfo);
                            } else {
                                // actual trailer info is not empty create info with actual trailer and planned trailer
                                trailerInfo = null;
                                if (driver.getActualTrailer() != null) {
                                    trailerInfo = driver.getActualTrailer().getName() != null ? driver.getActualTrailer().getName() : "";
                                    if (driver.getActualTrailer().getRequestedName() != null &&
                                            driver.getActualTrailer().getRequestedState() != null) {
                                        if (!driver.getActualTrailer().getRequestedName().equals(driver.getActualTrailer().getName())) {
                                            trailerInfo = driver.getActualTrailer().getRequestedName();
                                        }
                                    }
                                }
                                trailerInfo += " (" + mContext.getResources().getString(R.string.frigo_stop_planned) + " " +
                                        plannedTrailer + ")";

                                ret.setInfoText2(trailerInfo);
                            }
                        }
                    } else {
                        trailerInfo = mContext.getResources().getString(R.string.frigo_stop_planned) + " " +
                                plannedTrailer;
                        ret.setInfoText2(trailerInfo);
                    }
                }

                // add start task
                if (tas == TourRenderer.TourAppState.OPEN) {
                    // Only an OPEN tour gets a start task. When it reaches state 3, the callback
                    // adds the tour's id text under "179" to the departure-check ack and sends all
                    // missing acks with state STARTED. The task id is returned as an int.
                    TaskContext taskContext = new TaskContext(mState, "TourStart",
                            Long.valueOf(ret.getUniqueId()), new TaskStatusChangeCallback() {
                        @Override
                        public int onStatusChange(TaskContext taskContext, int targetState) {
                            if (targetState == 3) {
                                FvDataList ack = taskContext.createAckDocument(targetState);
                                TourContext tc = mState.tourContexts.get(Long.toString(taskContext.jobID));
                                if (tc != null && ack != null) {
                                    ack.insertItem(new FvDataString("179", tc.tourIdText));
                                }

                                sendAllMissingAcks(String.valueOf(taskContext.jobID), String.valueOf(taskContext.ackCompleted),
                                        ack, TourRenderer.TourAppState.STARTED.name());
                            }
                            return (int) taskContext.jobID;
                        }

                    }, 0, 1, 0, 0, mAckDocumentFormatterDepCheck);

                    // Marks the context as belonging to the tour rather than to a stop.
                    taskContext.isTourTask = true;

                    // set checklist
                    taskContext.setCheckList(createTourDepartureChecklist(), true); // must be OK
                    taskContext.setProblemCheckList(null);

                    // Registered by task id so later status changes from the UI can find this
                    // context and its checklist.
                    mState.taskContexts.put(taskContext.getTaskId(), taskContext);

                    // The start task is compulsory and accented, and problems are suppressed, so
                    // the driver can only confirm the departure check.
                    Task tourStartTask = taskContext.createTask(128,
                            Task.Mode.CONFIRM_COMPLETE, 1, mContext.getString(R.string.departurecheck), "", "");
                    tourStartTask.setUniqueId(taskContext.getTaskId());
                    tourStartTask.setCompulsory(true);
                    tourStartTask.setSuppressProblems(Boolean.TRUE);
                    tourStartTask.setAccentTask(true);
                    ret.setTourStartTask(tourStartTask);
                }

                // add tour end task
                if (tas != TourRenderer.TourAppState.OPEN) {
                    // Tours that are not OPEN get an end task. State 3 sends the acks as COMPLETED
                    // and state 99 as COMPLETED_WITH_ERRORS, each with the ack's extEventTime
                    // value if present. Other states send nothing.
                    TaskContext taskContext = new TaskContext(mState, "TourEnd",
                            Long.valueOf(ret.getUniqueId()), new TaskStatusChangeCallback() {
                        @Override
                        public int onStatusChange(TaskContext taskContext, int targetState) {
                            FvDataList ack = taskContext.createAckDocument(targetState);
                            FvDataList doc = null;
                            FvDataString extEventTime = null;
                            if (ack != null) {
                                // If the ack contains a nested "Doc" list, that list is sent;
                                // otherwise the ack itself is sent.
                                doc = (ack != null && ack.findItem("Doc", FvDataList.class) != null) ? ack.findItem("Doc", FvDataList.class) : ack;
                            }
                            if (ack != null) {
                                extEventTime = ack.findItem("extEventTime", FvDataString.class);
                            }
                            switch (targetState) {
                                case 3:
                                    sendAllMissingAcks(String.valueOf(taskContext.jobID), String.valueOf(taskContext.ackCompleted),
                                            doc, TourRenderer.TourAppState.COMPLETED.name(), extEventTime != null ? extEventTime.getValue() : null);
                                    break;
                                case 99:
                                    sendAllMissingAcks(String.valueOf(taskContext.jobID), String.valueOf(taskContext.ackErrors),
                                            doc, TourRenderer.TourAppState.COMPLETED_WITH_ERRORS.name(), extEventTime != null ? extEventTime.getValue() : null);
                                    break;
                                default:
                                    break;
                            }
                            return (int) taskContext.jobID;
                        }
                    }, 0, 15, 0, 16, mAckDocumentFormatter);

                    taskContext.isTourTask = true;
                    mState.taskContexts.put(taskContext.getTaskId(), taskContext);
                    // The end task is built directly, not through taskContext.createTask, and it
                    // is linked to its context only through the shared task id.
                    taskTourDone = new Task();

                    taskTourDone.setUniqueId(taskContext.getTaskId());
                    taskTourDone.setCompulsory(false);
                    taskTourDone.setMode(Task.Mode.CONFIRM_COMPLETE);
                    taskTourDone.setName(mContext.getString(R.string.tours_endtour));
                    taskTourDone.setNote("");
                    // The end task follows the stops and the extra tasks. With three stops and two
                    // extra tasks stopSeq is 6, so it gets sort order 7.
                    taskTourDone.setSortOrder(++stopSeq);
                    taskTourDone.setType(128);
                    tasks.add(taskTourDone);
                    taskTourDone.setSuppressProblems(true);

                    // The end task's state mirrors the tour: COMPLETED gives 3,
                    // COMPLETED_WITH_ERRORS gives 99, and any other state gives 1.
                    if (tas == TourRenderer.TourAppState.COMPLETED) {
                        taskTourDone.setState(3);
                    } else if (tas == TourRenderer.TourAppState.COMPLETED_WITH_ERRORS) {
                        taskTourDone.setState(99);
                    } else {
                        taskTourDone.setState(1);
                    }
                }
            }
            ret.setStops(stops);
            ret.setTasks(tasks);

            // Runs after setStops because disableTourTask reads the stops from the tour to decide
            // on the confirmation text.
            if (taskTourDone != null) {
                disableTourTask(taskTourDone, ret, true, false);
            }

            ret.setShipments(new ArrayList<Shipment>());

            // tours, jobs and stops are always visible
            ret.setStartEarliest(new Date(System.currentTimeMillis() - 1000000L));
            // The earliest start set just above lies 1,000,000 ms (about 16.7 minutes) in the
            // past. disableTourStart then receives the full tour list together with the new tour.
            disableTourStart(ret, tourList);

        } catch (Exception ex) {
            // Any failure during building discards the tour. Contexts already put into mState
            // before the failure stay registered.
            Trace.e(TAG, "Unexpected Exception", ex);
            ret = null;
        }
        return ret;
    }

    /**
     * Find the shipment connected to the given shipment id in the consignments
     *
     * @param connectedShipmentId The connected shipment id
     * @param consignments        The consignments to search
     * @return The matching {@link Shipment} or null
     */
    private Shipment findMatchingShipment(String connectedShipmentId, List<Consignment> consignments) {
        // Returns the first shipment, in consignment order, whose connected shipment id equals the
        // given id. Null consignments and null shipments are skipped.
        if (consignments == null || StringUtils.isEmpty(connectedShipmentId)) {
            return null;
        }
        for (Consignment consignment : consignments) {
            List<Shipment> shipments = consignment != null ? consignment.getShipments() : null;
            if (shipments != null) {
                for (Shipment shipment : shipments) {
                    if (shipment != null && connectedShipmentId.equals(shipment.getConnectedShipmentId())) {
                        return shipment;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Find the customer connected to the given customer id
     *
     * @param connectedCustomerId The connected customer id
     * @param customers           The customers to search
     * @return The matching {@link Customer} or null
     */
    private Customer findMatchingCustomer(String connectedCustomerId, List<Customer> customers) {
        // Returns the first customer with an equal connected id. Matching uses the consignment
        // name set in getCustomerFromFvList.
        if (customers == null || StringUtils.isEmpty(connectedCustomerId)) {
            return null;
        }
        for (Customer customer : customers) {
            if (customer != null && connectedCustomerId.equals(customer.getConnectedCustomerId())) {
                return customer;
            }
        }
        return null;
    }

    /**
     * Connect loading and unloading stops
     *
     * @param stop  The loading stop
     * @param stops All stops of the tour
     */
    private void connectLoadingUnloading(TourStop stop, ArrayList<TourStop> stops) {
        // Only loading stops that have ref data can be linked; anything else returns at once.
        if (stop.getAddShipmentType() != Shipment.SHIPMENT_TYPE_LOADING ||
                StringUtils.isEmpty(stop.getStopRefData())) {
            return; // nothing to do
        }

        for (TourStop unloadingStop : stops) {
            if (unloadingStop.getAddShipmentType() == Shipment.SHIPMENT_TYPE_UNLOADING) {
                String[] conIdsA = null;
                String[] conIdsB = null;
                boolean stopRefDataMatches = false;
                if (stop.getStopRefData() != null) {
                    // Ref data is split on "-" with optional spaces around it. "100 - 200" gives
                    // ["100", "200"]. Loading "100-200" and unloading "200-300" share "200", so
                    // the two stops are linked.
                    conIdsA = stop.getStopRefData().split("\\s*-\\s*");
                }
                if (unloadingStop.getStopRefData() != null) {
                    conIdsB = unloadingStop.getStopRefData().split("\\s*-\\s*");
                }
                // The stops are linked if any id of one equals any id of the other. The labelled
                // break ends both loops at the first match.
                if (conIdsA != null && conIdsA.length > 0 &&
                        conIdsB != null && conIdsB.length > 0) {
                    // check for at least one match !
                    theOuterLoop:
                    for (String id2 : conIdsB) {
                        for (String id1 : conIdsA) {
                            if (id1.equals(id2)) {
                                stopRefDataMatches = true;
                                break theOuterLoop;
                            }
                        }
                    }
                }
                // An unloading stop with no shared id is skipped with continue.
                if (stopRefDataMatches != true) {
                    continue; // not connected
                }
                // both stops are connected

                List<Consignment> consignmentsA = stop.getConsignments();
                List<Consignment> consignmentsB = unloadingStop.getConsignments();

                // connect the consignments ?
                if (consignmentsA != null && consignmentsB != null) {
                    // A loading consignment matches if its ref data ends with any id of the
                    // unloading stop. With consRefData "A-200" and id "200" it matches. Only
                    // shipments of matching consignments are linked.
                    for (Consignment con1 : consignmentsA) {
                        String conRefData = con1.getConsRefData();
                        boolean isMatching = false;
                        for (String id2 : conIdsB) {
                            if (conRefData.endsWith(id2)) {
                                isMatching = true;
                                break;
                            }
                        }
                        if (isMatching == true) {
                            // both contain the same item id (code)
                            List<Shipment> shipments1 = con1 != null ? con1.getShipments() : null;
                            if (shipments1 != null) {
                                for (Shipment shipment1 : shipments1) {
                                    // connect shipments
                                    Shipment shipment2 = findMatchingShipment(shipment1.getConnectedShipmentId(), consignmentsB);
                                    if (shipment2 != null) {
                                        shipment1.setConnectedShipmentDbId(shipment2.getUniqueId());
                                    }
                                }
                            }
                        }
                    }
                }
                // now connect the customers
                List<Customer> customersA = stop.getCustomers();
                List<Customer> customersB = unloadingStop.getCustomers();
                // Without customer lists on both sides only the shipments are linked, and the loop
                // goes on to the next unloading stop.
                if (customersA == null || customersB == null) {
                    continue;
                }

                for (Customer cust1 : customersA) {
                    if (cust1 == null) {
                        continue;
                    }
                    // A matched customer copies the unloading customer's consignment order id,
                    // item number, stop id and max position number. A later matching unloading
                    // stop overwrites these values.
                    Customer cust2 = findMatchingCustomer(cust1.getConnectedCustomerId(), customersB);
                    if (cust2 != null) {
                        cust1.setConnectedCustomerConsOrderId(cust2.getConsignmentOrderId());
                        cust1.setConnectedCustomerConsItemNo(cust2.getConsignmentItemNo());
                        cust1.setConnStopUniqueId(cust2.getStopUniqueId());
                        cust1.setConnectedMaxAufPosNr(cust2.getMaxAufPosNr());
                    }
                }
            }

        } // for stop
    }

    @Override
    public void disableTourTask(Task taskTourDone, Tour curTour, boolean hasBeenStarted, boolean isLastPart) {
        // Affects only an end task that is not yet done (state 3 or 99). It resets the
        // confirmation text and enables the task. If the tour has started and any stop is neither
        // final nor deleted, the done button asks for confirmation about open stops.
        if (taskTourDone != null && curTour != null) {
            if (taskTourDone.getState() != 3 && taskTourDone.getState() != 99) {
                taskTourDone.setDoneButtonConfirmTxtStrRes(0);
                taskTourDone.setTaskDisabled(false);
                taskTourDone.setTaskDisabledStrRes(0);
                ArrayList<TourStop> stops = curTour.getStops();
                if (stops != null && hasBeenStarted) {
                    for (TourStop stop : stops) {
                        if (!stop.isInFinalState() && stop.getState() != TourStop.State.DELETED) {
                            taskTourDone.setDoneButtonConfirmTxtStrRes(R.string.confirm_tour_end_open_stops);
                            break;
                        }
                    }
                }
            }
        }
    }

    @Override
    protected TourStop createTourStopForJobtyp(int jobtyp, int sortOrder, FvDataList jobTp,
                                               FvDataList depDataList, String tourUniqueID, String tourItemNo) throws FvDataException {
        // Job types 30 and 32 get their own stops here. Every other type goes to the superclass,
        // which may return null; createTour logs that as an unknown job type.
        switch (jobtyp) {
            case 30:
                return createTourStopForJobtyp30(sortOrder, jobTp, depDataList, tourUniqueID);
            case 32:
                return createTourStopForJobtyp32(sortOrder, jobTp, depDataList, tourUniqueID);
            default:
                return super.createTourStopForJobtyp(jobtyp, sortOrder, jobTp, depDataList, tourUniqueID, tourItemNo);
        }
    }

    @Override
    public int getArrivedButtonTxtStringResource(int jobtyp) {
        // Job type 30 shows a loading-start label and 32 an unloading-start label; other types use
        // the superclass label.
        switch (jobtyp) {
            case 30:
                return R.string.loading_start;
            case 32:
                return R.string.unloading_start;
            default:
                return super.getArrivedButtonTxtStringResource(jobtyp);
        }
    }

    public int getCompletedButtonTxtStringResource(int jobtyp) {
        switch (jobtyp) {
            case 30:
                return R.string.loading_end;
            case 32:
                return R.string.unloading_end;
            default:
                return super.getArrivedButtonTxtStringResource(jobtyp);
        }
    }
    @Override
    public int getProblemButtonTxtStringResource(int jobtyp) {
        // Every job type gets the same abort label, regardless of jobtyp.
        return R.string.tourstop_abort_button;
    }

    /**
     * Create ack document with the stop reference data.
     */
    private FvDataList createStopAckDoc(TourStop stop) {
        // The document always contains field "170", set to the stop's ref data or to "" when the
        // stop or its ref data is null.
        FvDataList doc = new FvDataList("Doc");

        doc.insertItem(new FvDataString("170", stop != null && stop.getStopRefData() != null ? stop.getStopRefData() : ""));
        return doc;
    }

    /**
     * Check if consignments are ready
     *
     * @param orderState
     * @return {@code boolean}true if ready
     */
    protected boolean areConsignmentsReady(String orderState) {
        // Consignments are ready only for order states "5", "6" and "7". Every other state,
        // including "15" and "16", returns false. A null state throws, since a switch on a null
        // String throws NullPointerException.
        switch (orderState) {
            case "5":
            case "6":
            case "7":
                return true;
        }
        return false;
    }

    /**
     * Convert orderState to text
     *
     * @param orderState
     * @return {@link String} as text
     */
    protected String job30StateToText(String orderState) {
        // States "6" and "7" share one text. Any state not listed, including "0", shows the "new"
        // label.
        switch (orderState) {
            case "5":
                return mContext.getString(R.string.loading_start);
            case "6":
                return mContext.getString(R.string.loading);
            case "7":
                return mContext.getString(R.string.loading);
            case "16":
                return mContext.getString(R.string.tourstops_label_state_aborted);
            case "15":
                return mContext.getString(R.string.loading_end);
            default:
                return mContext.getString(R.string.tourstops_label_state_new);
        }
    }

    /**
     * Convert orderState to text
     *
     * @param orderState
     * @return {@link String} as text
     */
    protected String job32StateToText(String orderState) {
        switch (orderState) {
            case "5":
                return mContext.getString(R.string.unloading_start);
            case "6":
                return mContext.getString(R.string.unloading);
            case "7":
                return mContext.getString(R.string.unloading);
            case "16":
                return mContext.getString(R.string.tourstops_label_state_aborted);
            case "15":
                return mContext.getString(R.string.unloading_end);
            default:
                return mContext.getString(R.string.tourstops_label_state_new);
        }
    }

    private boolean isShipmentStateLoaded(String shipmentState) {
        // Only shipment states "0" and "1" count as loaded; null and any other value do not.
        if (shipmentState != null &&
                (shipmentState.equals("0") ||
                shipmentState.equals("1")))
        {
            return true;
        }
        return false;
    }

    /**
     * Return DefaultShipmentChamber from LoadingCompleted stop
     */
    private String getDefaultShipmentChamber(Set<Integer> ackList, FvDataList jQry) {
        // Runs only if ack 6 or 7 was already sent. It returns the chamber from the first job item
        // with ack state 6 or 7 whose DocAck has a non-empty "172" and a loaded state in "174",
        // and returns null otherwise.
        if (ackList.contains(6) || ackList.contains(7)) {
            FvDataList jl = (jQry != null) ? jQry.getItem("SubItems", FvDataList.class) : null;
            if (jl != null) { //return first stop with shipment chamber from ack and loadingstate
                for (IFvData item : jl) {
                    try {
                        FvDataList jobQryItem = (FvDataList) item;
                        // A missing ackState counts as "0", which never matches 6 or 7.
                        int jobQryItemState = Integer.parseInt(jobQryItem.getValueAsString("ackState", "0"));
                        if (jobQryItemState == 6 || jobQryItemState == 7) {
                            FvDataList ack = jobQryItem.getItem("DocAck", FvDataList.class);
                            if (ack != null) {
                                String shState = ack.getValueAsString("174", "");
                                String chamberName = ack.getValueAsString("172", "");
                                if (!StringUtils.isEmpty(chamberName)) { //get only chamber if something loaded
                                    if (isShipmentStateLoaded(shState)) {
                                        return chamberName;
                                    }
                                }
                            }
                        }
                    } catch (Exception ex) {
                        // A child that is not a list, or whose ackState is not a number, is logged
                        // and skipped, and the search goes on with the next item.
                        Trace.e(TAG, "unexpected exception", ex);
                    }
                }
            }
        }
        return null;
    }

    /**
     * Create tour stop Jobtyp-30
     *
     * @param sortOrder
     * @param jobTp
     * @return {@link TourStop}
     * @throws FvDataException
     */
    private TourStop createTourStopForJobtyp30(int sortOrder, FvDataList jobTp, FvDataList jQry, String tourUniqueId) throws FvDataException {
        String itemNo;
        String stopRefData;
        String connectedStopId;
        String auftragNr1;
        String defaultShipmentStateChamber;
        String stopName;
        String street;
        String plz;
        String city;
        String country;
        String recallDescription;
        String timePlannedInfoText;
        String stopType = mContext.getString(R.string.job_collect);
        String stopSubType;
        String itemUniqueId = jobTp.getFeature();

        // tpStateID is required; a missing value throws FvDataException out of this builder, and
        // createTour logs it and skips the job.
        String stateID = jobTp.getItemOrThrow("tpStateID").getValue();
        TourStop.State ttsState = TourStop.State.OPEN;
        // A missing or unknown tpAppState falls back to OPEN through tourStopStateFromString.
        String stateAsString = jobTp.getValueAsString("tpAppState", ttsState.name());
        ttsState = tourStopStateFromString(stateAsString, ttsState);

        Set<Integer> acksAlreadySentDict = getAcksThatAreAlreadySent(jQry);

        ArrayList<Task> tasks = new ArrayList<>(); // no tasks in job30

        // Consignments are built before customers because createCustomerList takes each customer's
        // max position number from the consignment at the same index.
        List<Consignment> consignments = createConsignments(jobTp, Shipment.SHIPMENT_TYPE_LOADING);

        String strMaxAufPosNr = jobTp.findValueAsString("tpMaxAufPosNr", "0");
        int maxAufPosNr = 0;
        // A missing or non-numeric tpMaxAufPosNr leaves the max position number at 0.
        try {
            maxAufPosNr = Integer.valueOf(strMaxAufPosNr);
        } catch (Exception ex) {
            // ignore
        }
        List<Customer> customers = createCustomerList(jobTp, itemUniqueId, maxAufPosNr, consignments);

        connectedStopId = jobTp.findValueAsString("DocTp/27_35", "");
        auftragNr1 = jobTp.findValueAsString("DocTp/164", "");
        stopRefData = jobTp.findValueAsString("DocTp/27_55", "");

        // Without its own ref data the stop uses the connected stop id, which
        // connectLoadingUnloading then splits and compares.
        if (StringUtils.isEmpty(stopRefData)) {
            stopRefData = connectedStopId;
        }

        // The chamber is set only when a loaded shipment was already acknowledged for this stop,
        // and it appears in the note and on the stop.
        defaultShipmentStateChamber = getDefaultShipmentChamber(acksAlreadySentDict, jQry);

        // Missing name or address fields show "n/a" rather than empty text.
        itemNo = jobTp.findValueAsString("tpItemNo", "n/a");
        stopName = jobTp.findValueAsString("DocTp/171", "n/a");
        street = jobTp.findValueAsString("DocTp/172", "n/a");
        plz = jobTp.findValueAsString("DocTp/175", "n/a");
        city = jobTp.findValueAsString("DocTp/177", "n/a");
        country = jobTp.findValueAsString("DocTp/174", "n/a");

        timePlannedInfoText = jobTp.findValueAsString("DocTp/178", "");

        recallDescription = jobTp.findValueAsString("DocTp/182", ""); // actually this is the info text field

        String descTempRange = "";
        String descTemperatureRange = "";
        int priorityIconResId = 0;
        // Range "1" gives the red labels and icon, "2" green, "3" yellow. Any other value leaves
        // the subtype empty and the icon at 0, and the note shows "-" as the range.
        String prioDocTemprange = jobTp.findValueAsString("DocTp/27_42", "");
        if (!StringUtils.isEmpty(prioDocTemprange)) {
            if (Integer.toString(1).equals(prioDocTemprange)) {
                descTempRange = mContext.getString(R.string.frigo_temprange_red);
                descTemperatureRange = mContext.getString(R.string.frigo_temprange_red_long);
                priorityIconResId = eu.ralvara.app.R.drawable.ic_snowflake_red;
            } else if (Integer.toString(2).equals(prioDocTemprange)) {
                descTempRange = mContext.getString(R.string.frigo_temprange_green);
                descTemperatureRange = mContext.getString(R.string.frigo_temprange_green_long);
                priorityIconResId = eu.ralvara.app.R.drawable.ic_snowflake_green;
            } else if (Integer.toString(3).equals(prioDocTemprange)) {
                descTempRange = mContext.getString(R.string.frigo_temprange_yellow);
                descTemperatureRange = mContext.getString(R.string.frigo_temprange_yellow_long);
                priorityIconResId = eu.ralvara.app.R.drawable.ic_snowflake_yellow;
            }
        }

        stopSubType = descTempRange;
        // Only the first 10 characters of the planned time are shown, so a 16-character value is
        // cut to its first 10. The text is HTML-encoded before it goes into the note.
        String noteHtml = "<big><font color=\"" + mTitleColor + "\">" + mContext.getString(R.string.job_collect) + "</font></big><br>" +
                mContext.getString(R.string.date) + ": " + TextUtils.htmlEncode(timePlannedInfoText.length() > 10 ?
                timePlannedInfoText.substring(0, 10) : timePlannedInfoText) + "<br>";

        // Add info text as a separate html region
        if (!StringUtils.isEmpty(recallDescription)) {
            // The info text is HTML-encoded and its newlines become <br>, so a two-line text shows
            // as two lines.
            noteHtml +=
                    "<br>" +
                            "<big><font color=\"" + mTitleColor + "\">" +
                            mContext.getString(R.string.haecker_infotext) +
                            "</font></big> <br>" +
                            TextUtils.htmlEncode(recallDescription).replace("\n", "<br>")
                            + "<br>";
        }

        // Add temperature range info as a separate html region
        if (!StringUtils.isEmpty(descTemperatureRange)) {
            noteHtml +=
                    "<br>" +
                            "<big><font color=\"" + mTitleColor + "\">" +
                            mContext.getString(R.string.frigo_temperaturbereich) +
                            "</font></big> <br>" +
                            descTemperatureRange +
                            "<br>";
        } else {
            noteHtml +=
                    "<br>" +
                            "<big><font color=\"" + mTitleColor + "\">" +
                            mContext.getString(R.string.frigo_temperaturbereich) +
                            "</font></big> <br>" +
                            "-" +
                            "<br>";
        }

        // Add default shipment state chamber as a separate html region
        if (defaultShipmentStateChamber != null) {
            // The chamber line is appended as plain text without HTML encoding.
            noteHtml += "Kammer: " + defaultShipmentStateChamber + "<br>";
        }

        // The tags for the first and second coordinate differ between job types 30 and 32; loc[0]
        // is used as latitude and loc[1] as longitude.
        Double[] loc = parseLatLonFromTokens(jobTp, "DocTp/188", "DocTp/187");
        // The stop context is keyed by the stop's unique id and carries job type 30 and the shared
        // status callback. A non-numeric id throws here.
        StopContext stopContext = new StopContext(mState, Long.valueOf(itemUniqueId),
                tourUniqueId, 30, mStopStatusChangeCallback, itemNo);

        // no problem checklist for this type
        stopContext.setProblemCheckList(null);

        mState.stopContexts.put(itemUniqueId, stopContext);

        TourStop stop = new TourStop();
        stop.setUniqueId(itemUniqueId);
        stop.setStopType(stopType);
        stop.setStopSubType(stopSubType);
        stop.setItemNo(itemNo);
        stop.setAuftragNr1(auftragNr1);
        stop.setStopRefData(stopRefData);
        stop.setName(stopName);
        stop.setStreet(street);
        stop.setPostcode(plz);
        stop.setCity(city);
        stop.setCountry(country);
        stop.setPhoneNumbers(new ArrayList<String>());
        stop.setLat(loc[0]);
        stop.setLng(loc[1]);
        stop.setArrivalPlanned(null);
        stop.setDeparturePlanned(null);
        stop.setArrivalEta(null);
        stop.setDepartureEta(null);
        stop.setNote(recallDescription);
        stop.setNoteHtml(noteHtml);
        stop.setTimePlannedInfoText(timePlannedInfoText);
        stop.setPriorityIconResId(priorityIconResId);
        stop.setTasks(tasks);
        stop.setSortOrder(sortOrder);
        stop.setState(ttsState);
        stop.setStateText(job30StateToText(stateID));
        stop.setProblemChecklist(null);  // NO CHECKLIST
        stop.problemButtonVisible = false;
        stop.setPausable(false);
        stop.setConsignments(consignments);
        stop.setNumConsignments2Show(0);
        // Readiness comes from tpStateID, while the displayed stop state comes from tpAppState.
        stop.setAreConsignmentsReady(areConsignmentsReady(stateID));
        stop.setDefaultShipmentChamber(defaultShipmentStateChamber);
        // The loading type marks this stop as a source for connectLoadingUnloading.
        stop.setAddShipmentType(Shipment.SHIPMENT_TYPE_LOADING);
        stop.setConnectedStopId(connectedStopId);
        stop.setCustomers(customers); // additional customer list (loading and unloading)

        // Links the context back to the stop, so mStopStatusChangeCallback can build the stop's
        // ack document from it.
        stopContext.setStop(stop);

        // Six selectable loading states, with ids 0 to 5, each tied to a label. States 2 to 5
        // share the same second value.
        ShipmentStates possibleStates = new ShipmentStates();
        possibleStates.addState(new ShipmentState(Shipment.SHIPMENT_TYPE_LOADING,
                0, 0, R.string.frigo_shipment_state_open, 0));
        possibleStates.addState(new ShipmentState(Shipment.SHIPMENT_TYPE_LOADING,
                1, 1, R.string.frigo_shipment_state_load_ok, 1));
        possibleStates.addState(new ShipmentState(Shipment.SHIPMENT_TYPE_LOADING,
                2, 2, R.string.frigo_shipment_state_dmg_load, 2));
        possibleStates.addState(new ShipmentState(Shipment.SHIPMENT_TYPE_LOADING,
                3, 2, R.string.frigo_shipment_state_dmg_reject, 3));
        possibleStates.addState(new ShipmentState(Shipment.SHIPMENT_TYPE_LOADING,
                4, 2, R.string.frigo_shipment_state_not_found, 4));
        possibleStates.addState(new ShipmentState(Shipment.SHIPMENT_TYPE_LOADING,
                5, 2, R.string.frigo_shipment_state_no_rom, 5));

        stop.setPossibleShipmentStates(possibleStates);
        stop.setCustomerShipmentType(Shipment.CustomerShipmentType.VIEW_TYPE_FRIGOTRANS);


        return stop;
    }

    /**
     * Create tour stop Jobtyp-32 for unloading
     *
     * @param sortOrder
     * @param jobTp     The part of the data tree with to form the stop
     * @return {@link TourStop}
     * @throws FvDataException
     */
    private TourStop createTourStopForJobtyp32(int sortOrder, FvDataList jobTp, FvDataList jQry, String tourUniqueId) throws FvDataException {
        // Unloading counterpart of job type 30. It reads name, address, time and coordinates from
        // other DocTp tags, registers job type 32, and sets no default chamber.
        String itemNo;
        String stopRefData;
        String connectedStopId;
        String auftragNr1;
        String stopName;
        String street;
        String plz;
        String city;
        String country;
        String recallDescription;
        String timePlannedInfoText;
        String stopType = mContext.getString(R.string.job_deliver);
        String stopSubType;

        String itemUniqueId = jobTp.getFeature();

        String stateID = jobTp.getItemOrThrow("tpStateID").getValue();
        TourStop.State ttsState = TourStop.State.OPEN;
        String stateAsString = jobTp.getValueAsString("tpAppState", ttsState.name());
        ttsState = tourStopStateFromString(stateAsString, ttsState);

        getAcksThatAreAlreadySent(jQry);

        ArrayList<Task> tasks = new ArrayList<>();

        List<Consignment> consignments = createConsignments(jobTp, Shipment.SHIPMENT_TYPE_UNLOADING);

        String strMaxAufPosNr = jobTp.findValueAsString("tpMaxAufPosNr", "0");
        int maxAufPosNr = 0;
        try {
            maxAufPosNr = Integer.valueOf(strMaxAufPosNr);
        } catch (Exception ex) {
            // ignore
        }
        List<Customer> customers = createCustomerList(jobTp, itemUniqueId, maxAufPosNr, consignments);

        connectedStopId = jobTp.findValueAsString("DocTp/27_35", "");
        auftragNr1 = jobTp.findValueAsString("DocTp/164", "");
        stopRefData = jobTp.findValueAsString("DocTp/27_55", "");
        if (StringUtils.isEmpty(stopRefData)) {
            stopRefData = connectedStopId;
        }

        itemNo = jobTp.findValueAsString("tpItemNo", "n/a");
        // Address tags for unloading differ from those for loading (165 to 170 instead of 171 to
        // 177).
        stopName = jobTp.findValueAsString("DocTp/165", "n/a");
        street = jobTp.findValueAsString("DocTp/166", "n/a");
        plz = jobTp.findValueAsString("DocTp/169", "n/a");
        city = jobTp.findValueAsString("DocTp/170", "n/a");
        country = jobTp.findValueAsString("DocTp/168", "n/a");

        timePlannedInfoText = jobTp.findValueAsString("DocTp/190", "");
        recallDescription = jobTp.findValueAsString("DocTp/182", ""); // actually this is the info text field

        String descTempRange = "";
        String descTemperatureRange = "";
        int priorityIconResId = 0;
        String prioDocTemprange = jobTp.findValueAsString("DocTp/27_42", "");
        if (!StringUtils.isEmpty(prioDocTemprange)) {
            if (Integer.toString(1).equals(prioDocTemprange)) {
                descTempRange = mContext.getString(R.string.frigo_temprange_red);
                descTemperatureRange = mContext.getString(R.string.frigo_temprange_red_long);
                priorityIconResId = eu.ralvara.app.R.drawable.ic_snowflake_red;
            } else if (Integer.toString(2).equals(prioDocTemprange)) {
                descTempRange = mContext.getString(R.string.frigo_temprange_green);
                descTemperatureRange = mContext.getString(R.string.frigo_temprange_green_long);
                priorityIconResId = eu.ralvara.app.R.drawable.ic_snowflake_green;
            } else if (Integer.toString(3).equals(prioDocTemprange)) {
                descTempRange = mContext.getString(R.string.frigo_temprange_yellow);
                descTemperatureRange = mContext.getString(R.string.frigo_temprange_yellow_long);
                priorityIconResId = eu.ralvara.app.R.drawable.ic_snowflake_yellow;
            }
        }

        stopSubType = descTempRange;
        String noteHtml = "<big><font color=\"" + mTitleColor + "\">" + mContext.getString(R.string.job_deliver) + "</font></big><br>" +
                mContext.getString(R.string.date) + ": " + TextUtils.htmlEncode(timePlannedInfoText.length() > 10 ?
                timePlannedInfoText.substring(0, 10) : timePlannedInfoText) + "<br>";

        // Add info text as a separate html region
        if (!StringUtils.isEmpty(recallDescription)) {
            noteHtml +=
                    "<br>" +
                            "<big><font color=\"" + mTitleColor + "\">" +
                            mContext.getString(R.string.haecker_infotext) +
                            "</font></big> <br>" +
                            TextUtils.htmlEncode(recallDescription).replace("\n", "<br>")
                            + "<br>";
        }

        // Add temperature range info as a separate html region
        if (!StringUtils.isEmpty(descTemperatureRange)) {
            noteHtml +=
                    "<br>" +
                            "<big><font color=\"" + mTitleColor + "\">" +
                            mContext.getString(R.string.frigo_temperaturbereich) +
                            "</font></big> <br>" +
                            descTemperatureRange +
                            "<br>";
        } else {
            noteHtml +=
                    "<br>" +
                            "<big><font color=\"" + mTitleColor + "\">" +
                            mContext.getString(R.string.frigo_temperaturbereich) +
                            "</font></big> <br>" +
                            "-" +
                            "<br>";
        }

        // Unloading coordinates come from "DocTp/185" and "DocTp/183".
        Double[] loc = parseLatLonFromTokens(jobTp, "DocTp/185", "DocTp/183");
        StopContext stopContext = new StopContext(mState, Long.valueOf(itemUniqueId),
                tourUniqueId, 32, mStopStatusChangeCallback, itemNo);

        // no problem checklist for this type
        stopContext.setProblemCheckList(null);
        mState.stopContexts.put(itemUniqueId, stopContext);

        TourStop stop = new TourStop();
        stop.setUniqueId(itemUniqueId);
        stop.setStopType(stopType);
        stop.setStopSubType(stopSubType);
        stop.setItemNo(itemNo);
        stop.setAuftragNr1(auftragNr1);
        stop.setStopRefData(stopRefData);
        stop.setName(stopName);
        stop.setStreet(street);
        stop.setPostcode(plz);
        stop.setCity(city);
        stop.setCountry(country);
        stop.setPhoneNumbers(new ArrayList<String>());
        stop.setLat(loc[0]);
        stop.setLng(loc[1]);
        stop.setArrivalPlanned(null);
        stop.setDeparturePlanned(null);
        stop.setArrivalEta(null);
        stop.setDepartureEta(null);
        stop.setNote(recallDescription);
        stop.setNoteHtml(noteHtml);
        stop.setTimePlannedInfoText(timePlannedInfoText);
        stop.setPriorityIconResId(priorityIconResId);
        stop.setTasks(tasks);
        stop.setSortOrder(sortOrder);
        stop.setState(ttsState);
        stop.setStateText(job32StateToText(stateID));
        stop.setProblemChecklist(null); // NO CHECKLIST
        stop.problemButtonVisible = false;
        stop.setPausable(false);
        stop.setConsignments(consignments);
        stop.setNumConsignments2Show(0);
        stop.setAreConsignmentsReady(areConsignmentsReady(stateID));
        // The unloading type makes this stop a link target for loading stops in
        // connectLoadingUnloading.
        stop.setAddShipmentType(Shipment.SHIPMENT_TYPE_UNLOADING);
        stop.setConnectedStopId(connectedStopId);
        stop.setCustomers(customers); // additional customer list (loading and unloading)

        stopContext.setStop(stop);

        // Six unloading states mirror the loading ones, with unloading labels for states 1 to 3
        // and 5.
        ShipmentStates possibleStates = new ShipmentStates();
        possibleStates.addState(new ShipmentState(Shipment.SHIPMENT_TYPE_UNLOADING,
                0, 0, R.string.frigo_shipment_state_open, 0));
        possibleStates.addState(new ShipmentState(Shipment.SHIPMENT_TYPE_UNLOADING,
                1, 1, R.string.frigo_shipment_state_unload_ok, 1));
        possibleStates.addState(new ShipmentState(Shipment.SHIPMENT_TYPE_UNLOADING,
                2, 2, R.string.frigo_shipment_state_dmg_unload, 2));
        possibleStates.addState(new ShipmentState(Shipment.SHIPMENT_TYPE_UNLOADING,
                3, 2, R.string.frigo_shipment_state_dmg_reject_unload, 3));
        possibleStates.addState(new ShipmentState(Shipment.SHIPMENT_TYPE_UNLOADING,
                4, 2, R.string.frigo_shipment_state_not_found, 4));
        possibleStates.addState(new ShipmentState(Shipment.SHIPMENT_TYPE_UNLOADING,
                5, 2, R.string.frigo_shipment_state_refused, 5));
        stop.setPossibleShipmentStates(possibleStates);
        stop.setCustomerShipmentType(Shipment.CustomerShipmentType.VIEW_TYPE_FRIGOTRANS);

        return stop;
    }

    // ==============================================================
    // Custom helpers
    // ==============================================================

    /**
     * Creates an unique id string for a customer (based on most of the important attributes)
     *
     * @param customer The customer
     * @return {@link String} representing the customer
     */
    private String getCombinedCustomerIdString(Customer customer) {
        // Concatenates ten customer fields, using "" for null, with no separator; equal strings
        // mean the same customer.
        String ret =
                (customer.getConsignmentName() != null ? customer.getConsignmentName() : "") +
                        (customer.getConsignmentUniqueId() != null ? customer.getConsignmentUniqueId() : "") +
                        (customer.getConsignmentItemNo() != null ? customer.getConsignmentItemNo() : "") +
                        (customer.getConsignmentOrderId() != null ? customer.getConsignmentOrderId() : "") +
                        (customer.getName1() != null ? customer.getName1() : "") +
                        (customer.getName2() != null ? customer.getName2() : "") +
                        (customer.getCountry() != null ? customer.getCountry() : "") +
                        (customer.getZip() != null ? customer.getZip() : "") +
                        (customer.getTown() != null ? customer.getTown() : "") +
                        (customer.getStreetAndNumber() != null ? customer.getStreetAndNumber() : "");
        return ret;
    }

    /**
     * Creates a customer list for the given consignment fv data list
     *
     * @param jobTp  Part of the data tree
     * @param stopId The stop id
     * @return A list with customers
     */
    private List<Customer> createCustomerList(FvDataList jobTp, String stopId, int maxAufPosNr, List<Consignment> consignments) {
        // Walks consignments and their shipment entries and builds one customer per shipment,
        // keeping only the first of any equal customers. Any FvDataException empties the whole
        // list rather than returning part of it.
        List<Customer> ret = new ArrayList<>();
        FvDataList fl = null;
        try {
            fl = jobTp.getItemOrThrow("SubItems", FvDataList.class);

            int cnt = 0;
            for (IFvData f : fl) {
                if (f instanceof FvDataList) {
                    FvDataList di = (FvDataList) f;
                    String conUniqueID = di.getFeature();
                    String conRefData = di.findValueAsString("DocConsignment/166", "n/a");
                    String conItemNo = di.findValueAsString("conItemNo", "n/a");
                    String conOrderID = di.findValueAsString("conOrderID", "n/a");
                    int maxAufPosNrCon = 0;
                    if (consignments != null) {
                        try {
                            // cnt counts only list children, in the same order createConsignments
                            // uses, so index cnt finds the matching consignment. Any failure gives
                            // 0.
                            maxAufPosNrCon = consignments.get(cnt).getMaxPosNr();
                        } catch (Exception ex) {
                            maxAufPosNrCon = 0;
                        }
                    }
                    cnt++;
                    // A consignment without its own SubItems throws, which ends the loop and
                    // clears the list.
                    for (IFvData sf : di.getItemOrThrow("SubItems", FvDataList.class)) {
                        if (sf instanceof FvDataList) {
                            // DocShip
                            Customer customer = getCustomerFromFvList((FvDataList) sf, conRefData, conUniqueID, conItemNo,
                                    conOrderID, "DocShip/", stopId, maxAufPosNrCon);
                            // check if customer does not exists yet in the list
                            String idString = getCombinedCustomerIdString(customer);
                            // Duplicates are found by scanning the whole result for each new
                            // customer, so the cost grows with the square of the number of
                            // customers.
                            boolean customerExists = false;
                            for (Customer cu2 : ret) {
                                if (getCombinedCustomerIdString(cu2).equals(idString)) {
                                    customerExists = true;
                                    break;
                                }
                            }
                            if (!customerExists) {
                                ret.add(customer);
                            }
                        }
                    }
                }
            }

        } catch (FvDataException ex) {
            Trace.e(TAG, "createCustomerList", ex);
            // After an error the list is cleared, so the stop gets no customers at all.
            ret.clear();
        }
        return ret;
    }

    /**
     * Get customer from data tree element
     *
     * @param se                 The {@link FvDataList}
     * @param consignmentName    The consignment name
     * @param consignmentId      The consignment id
     * @param consignmentItemNo  The consignment item number
     * @param consignmentOrderId The consignment order id
     * @param prefix             prefix for fields -> Doc
     * @param stopUniqueId       The uniqueId of the stop for this customer
     * @return The customer
     */
    private Customer getCustomerFromFvList(FvDataList se, String consignmentName, String consignmentId, String consignmentItemNo,
                                           String consignmentOrderId, String prefix, String stopUniqueId, int maxAufPosNr) {
        Customer ret = null;

        // All customer fields are read below the given prefix, for example "DocShip/27_3", and
        // default to "".
        String name1 = se.findValueAsString(prefix + "27_3", "");
        String name2 = se.findValueAsString(prefix + "27_7", "");
        String country = se.findValueAsString(prefix + "27_8", "");
        String zip = se.findValueAsString(prefix + "27_9", "");
        String city = se.findValueAsString(prefix + "27_6", "");
        String street = se.findValueAsString(prefix + "171", "");
        String customerOrderId = se.findValueAsString(prefix + "186", "");
        se.findValueAsString(prefix + "27_4", "");

        // The customer gets the consignment name, id, item number and order id passed in by the
        // caller, along with the address fields read from the shipment entry.
        ret = new Customer(consignmentName, consignmentId, consignmentItemNo, consignmentOrderId, street,
                customerOrderId, null, name1, null, country, zip, city, name2);

        // The consignment name becomes the connected id, so findMatchingCustomer pairs customers
        // across stops that share the same consignment name.
        ret.setConnectedCustomerId(consignmentName);
        ret.setStopUniqueId(stopUniqueId);
        ret.setMaxAufPosNr(maxAufPosNr);
        return ret;
    }

    /**
     * Creates a consignment list for the given data list
     *
     * @param jobTp
     * @return A list with conignments
     */
    private List<Consignment> createConsignments(FvDataList jobTp, int shipmentType) {
        // Each consignment list becomes a Consignment with its shipments and the highest numeric
        // package item as max position. An error clears the whole list.
        List<Consignment> ret = new ArrayList<>();
        FvDataList fl = null;
        try {
            fl = jobTp.getItemOrThrow("SubItems", FvDataList.class);

            for (IFvData f : fl) {
                if (f instanceof FvDataList) {
                    FvDataList di = (FvDataList) f;
                    String conUniqueID = di.getFeature();
                    // The consignment's ref data is its conItemNo, the value
                    // connectLoadingUnloading tests with endsWith.
                    String conRefData = di.findValueAsString("conItemNo", "");
                    String conRefData01 = di.findValueAsString("DocConsignment/166", "n/a");
                    Consignment consignment = new Consignment(conUniqueID, conRefData01);
                    List<Shipment> shipments = createShipments(conRefData01, di, shipmentType);
                    consignment.setShipments(shipments);
                    // calculate the max position number
                    int maxPosNr = 0;
                    // Package items "3", "7" and "x" give a max position of 7, since unparsable
                    // values count as 0.
                    if (shipments != null && shipments.size() > 0) {
                        for (Shipment shipment : shipments) {
                            int posNr = 0;
                            try {
                                posNr = Integer.valueOf(shipment.getPackageItem());
                            } catch (Exception ex) {
                                // ignore
                            }
                            if (posNr > maxPosNr) {
                                maxPosNr = posNr;
                            }
                        }
                    }
                    consignment.setMaxPosNr(maxPosNr);
                    consignment.setConsRefData(conRefData);
                    ret.add(consignment);
                }
            }

        } catch (FvDataException ex) {
            Trace.e(TAG, "createConsignments", ex);
            ret.clear();
        }
        return ret;
    }

    /**
     * Get shipment from FvDataList
     *
     * @param se
     */
    private Shipment getShipmentFromFvList(FvDataList se, String conRefData01, String prefix, String f1, String f2,
                                           String f3, String f4, int shipmentType) {
        // Builds a Shipment from one shipment entry. f1 to f4 name the item-number, barcode, state
        // and unit tags, and prefix is the document path for the other fields, so stop data and
        // single-shipment queries can share this code.
        Shipment ret = new Shipment();
        ret.setCustomerShipmentType(Shipment.CustomerShipmentType.VIEW_TYPE_FRIGOTRANS);
        ret.setType(shipmentType);
        ret.setUniqueId(se.getFeature());
        ret.setShipmentRef01(conRefData01);
        // The product name is read with getValueAsString and the other tags with
        // findValueAsString.
        String productName = se.getValueAsString(f1, "");
        String codeBar01 = se.findValueAsString(f2, "");
        // A barcode of " " and a unit of "_" are both treated as empty.
        codeBar01 = " ".equals(codeBar01) ? "" : codeBar01;
        String unit = se.findValueAsString(f4, "");
        unit = "_".equals(unit) ? "" : unit;
        String shipmentRef02 = se.findValueAsString(prefix + "166", "");
        String connectedStopId = se.findValueAsString(prefix + "186", "");
        String packageItem = se.findValueAsString(prefix + "171", "");
        String palletType = se.findValueAsString(prefix + "175", "");
        String tempMin = se.findValueAsString(prefix + "177", "");
        String tempMax = se.findValueAsString(prefix + "178", "");

        String name1 = se.findValueAsString(prefix + "27_3", "");
        String name2 = se.findValueAsString(prefix + "27_7", "");
        String country = se.findValueAsString(prefix + "27_8", "");
        String zip = se.findValueAsString(prefix + "27_9", "");
        String city = se.findValueAsString(prefix + "27_6", "");
        // A missing state counts as 0. A non-numeric state throws NumberFormatException, which the
        // FvDataException catches around this call do not handle.
        int shipmentState = Integer.valueOf(se.getValueAsString(f3, "0"));

        String shipmentUniqueID = se.findValueAsString("shipmentUniqueID", "");

        // The "27_4" value becomes the connected shipment id, which findMatchingShipment compares
        // across stops.
        ret.setConnectedShipmentId(se.findValueAsString(prefix + "27_4", ""));
        ret.setConnectedStopId(connectedStopId);
        ret.setUniqueIdDb(shipmentUniqueID);
        ret.setStatus(shipmentState);
        ret.setProductBarcode(codeBar01);

        ret.setProductName(productName);
        ret.setShipmentRef02(shipmentRef02);
        ret.setProductUnit(unit);
        ret.setPackageItem(packageItem);
        ret.setName1(name1);
        ret.setName2(name2);
        ret.setCountry(country);
        ret.setZIP(zip);
        ret.setTown(city);
        ret.setPalletType(palletType);
        ret.setTempMin(tempMin);
        ret.setTempMax(tempMax);

        return ret;
    }

    /**
     * Creates a shipment list for the given data list
     *
     * @param conRefData
     * @param jobTp
     * @return A list with shipments
     */
    private List<Shipment> createShipments(String conRefData, FvDataList jobTp, int shipmentType) {
        // Each list child of SubItems becomes one shipment read with the "DocShip/" prefix. A
        // missing SubItems clears the list.
        List<Shipment> ret = new ArrayList<>();
        FvDataList fl = null;
        try {
            fl = jobTp.getItemOrThrow("SubItems", FvDataList.class);

            for (IFvData f : fl) {
                if (f instanceof FvDataList) {
                    // DocShip
                    ret.add(getShipmentFromFvList((FvDataList) f, conRefData, "DocShip/", "shipmentItemNo", "shipmentScancode", "shipmentStateID", "shipmentSeqNo", shipmentType));
                }
            }

        } catch (FvDataException ex) {
            Trace.e(TAG, "createShipments", ex);
            ret.clear();
        }
        return ret;
    }

    // =================== Shipment acknowledgement ==============================

    @Override
    public Shipment onChangeShipmentData(TransactionManager txnm, int orderId, String refData, String scanCode,
                                         String jobtypId, FvDataList shipmentList, FvDataList ackList) {
        // Sends the change request first and then queries the shipment by refData. The result is
        // built with "Doc/" tags and no shipment type. Any exception, or a missing entry, returns
        // null.
        Shipment shipment = null;
        FvDataList getShipmentRsp = null;
        QueryUtilities.queryChangeShipmentExtReq(txnm, orderId, refData, scanCode, jobtypId, shipmentList);
        Future<FvDataList> getShipmentReqFuture = QueryUtilities.startQueryShipmentById(txnm, orderId, refData);
        try {
            getShipmentRsp = QueryUtilities.extractShipmentById(getShipmentReqFuture);
            if (getShipmentRsp != null) {
                FvDataList sfl = getShipmentRsp;
                if (sfl != null) {
                    // The response is looked up by refData, so the query must return the shipment
                    // under that key.
                    FvDataList sl = (FvDataList) sfl.getItem(refData);
                    if (sl != null) // The shipment should be found
                    {
                        shipment = getShipmentFromFvList(sl, sl.findValueAsString("Doc/166", ""),
                                "Doc/", "ItemNo", "Scancode", "StateID", "SeqNo", Shipment.SHIPMENT_TYPE_NONE);
                        if (ackList != null && shipment != null) {
                            // The connected shipment id is copied from the ack list only when
                            // "connShipDbId" is present; otherwise the parsed value stays.
                            String scDbId = ackList.getValueAsString("connShipDbId", null);
                            if (scDbId != null) {
                                shipment.setConnectedShipmentDbId(scDbId);
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            // ignore
        }
        return shipment;
    }

    @Override
    public boolean onSendShipmentAck(TransactionManager txnm, int orderId, String refData, String jobtypId, FvDataList shipmentList) {
        // The result of sendOneAck is ignored, so true is returned even when no ack was sent.
        sendOneAck(refData, jobtypId, shipmentList);
        return true;
    }

    /**
     * Send only one ack to fleet
     *
     * @param refData
     * @param jobtypId
     * @param shipmentList
     */
    private boolean sendOneAck(String refData, String jobtypId, FvDataList shipmentList) {
        boolean ret = false;
        // A refData of "0" sends nothing and returns false.
        if (!"0".equals(refData) && !"0".equals(refData)) {
            // Now we must send the ack
            FvDataList list = new FvDataList.Builder("List")
                    .insertString("shipmentId", refData)
                    .insertString("ackClassId", "2")
                    .insertString("Ack", jobtypId)
                    .insertList(shipmentList)
                    .toFvList();
            // The ack goes out as an Orders/Shipment/Ack_REQ app event, carrying refData as
            // shipmentId, ack class "2", the jobtyp as Ack, and the shipment list.
            Messaging.trigger(ETFMessage.subscribedMessage(0, new AppEvent("Orders", "Shipment", "Ack_REQ", list)));
            ret = true;
        }
        return ret;
    }

    /**
     * Create the departure check custom checklist.
     */
    private ArrayList<ChecklistItem> createTourDepartureChecklist() {

        // The first option is marked with "*", so an untouched item is at index 0 and the
        // formatter sends "". The not-confirmed list has only two entries, so those items can only
        // send "" or "Ja".
        final String yesNoOptions = mContext.getString(R.string.spinner_please_select_option) + "*," + mContext.getString(R.string.Yes) + "," + mContext.getString(R.string.No);
        final String notConfirmedYesOptions = mContext.getString(R.string.checklist_item_not_confirmed) + "*," + mContext.getString(R.string.Yes);

        ArrayList<ChecklistItem> ret = new ArrayList<>();

        // The ids must match the keys of transldepcheck, since the formatter looks them up by the
        // last path segment. The numbers 0 to 9 give the item order.
        ret.add(ChecklistItem.createDummy("depcheck_stvo", 0, mContext.getResources().getString(R.string.frigo_dep_check_control_done), ChecklistItem.ValueType.DROPDOWN_ADVANCED, notConfirmedYesOptions, true));
        ret.add(ChecklistItem.createDummy("depcheck_schaden", 1, mContext.getResources().getString(R.string.frigo_dep_check_no_damage), ChecklistItem.ValueType.DROPDOWN_ADVANCED, notConfirmedYesOptions, true));
        ret.add(ChecklistItem.createDummy("depcheck_kmtank", 2, mContext.getResources().getString(R.string.frigo_dep_check_enough_fuel), ChecklistItem.ValueType.DROPDOWN_ADVANCED, yesNoOptions, true));
        ret.add(ChecklistItem.createDummy("depcheck_tuerkralle", 3, mContext.getResources().getString(R.string.frigo_dep_check_door_claw), ChecklistItem.ValueType.DROPDOWN_ADVANCED, yesNoOptions, true));
        ret.add(ChecklistItem.createDummy("depcheck_logger", 4, mContext.getResources().getString(R.string.frigo_dep_check_data_logger), ChecklistItem.ValueType.DROPDOWN_ADVANCED, yesNoOptions, true));
        ret.add(ChecklistItem.createDummy("depcheck_tempeinst", 5, mContext.getResources().getString(R.string.frigo_dep_check_setpoints), ChecklistItem.ValueType.DROPDOWN_ADVANCED, notConfirmedYesOptions, true));
        ret.add(ChecklistItem.createDummy("depcheck_trennwand", 6, mContext.getResources().getString(R.string.frigo_dep_check_partition), ChecklistItem.ValueType.DROPDOWN_ADVANCED, yesNoOptions, true));
        ret.add(ChecklistItem.createDummy("depcheck_klappen", 7, mContext.getResources().getString(R.string.frigo_dep_check_ventilation), ChecklistItem.ValueType.DROPDOWN_ADVANCED, yesNoOptions, true));
        ret.add(ChecklistItem.createDummy("depcheck_paletten", 8, mContext.getResources().getString(R.string.frigo_dep_check_pallets), ChecklistItem.ValueType.DROPDOWN_ADVANCED, yesNoOptions, true));
        ret.add(ChecklistItem.createDummy("depcheck_sauber", 9, mContext.getResources().getString(R.string.frigo_dep_check_clean_loading_area), ChecklistItem.ValueType.DROPDOWN_ADVANCED, yesNoOptions, true));

        return ret;
    }

    /**
     * Create the 24h frigo checklist
     */
    private ArrayList<ChecklistItem> createTour24hChecklist() {
        // Uses the same option layout as the departure check, so DROPDOWN answers translate
        // through the same index table.
        final String yesNoOptions = mContext.getString(R.string.spinner_please_select_option) + "*," + mContext.getString(R.string.Yes) + "," + mContext.getString(R.string.No);

        ArrayList<ChecklistItem> ret = new ArrayList<>();

        ret.add(ChecklistItem.createDummy("24h_check_tank", 0, mContext.getResources().getString(R.string.frigo_check_enough_fuel), ChecklistItem.ValueType.DROPDOWN, yesNoOptions, true));
        ret.add(ChecklistItem.createDummy("24h_check_kralle", 1, mContext.getResources().getString(R.string.frigo_dep_check_door_claw), ChecklistItem.ValueType.DROPDOWN, yesNoOptions, true));
        ret.add(ChecklistItem.createDummy("24h_check_stvo", 2, mContext.getResources().getString(R.string.frigo_check_road_worthy), ChecklistItem.ValueType.DROPDOWN, yesNoOptions, true));
        // The defects item is free text with no options and passes false instead of true, unlike
        // the three dropdowns.
        ret.add(ChecklistItem.createDummy("24h_check_maengel", 3, mContext.getResources().getString(R.string.frigo_check_list_defects), ChecklistItem.ValueType.STRING, null, false));

        return ret;
    }

    @Override
    public ArrayList<Task> createAddTourTasks(TourRenderer.TourAppState tas, Tour tour, FvDataList depDataList) {
        // Builds the departure-check task and the 24h-check task. Both are registered in
        // mState.taskContexts, and both are disabled with an explanatory text unless the tour is
        // STARTED.
        ArrayList<Task> tasks = new ArrayList<>();
        // add  'Abfahrt' task
        TaskContext taskContext = new TaskContext(mState, "Abfahrtskontrolle",
                Long.valueOf(tour.getUniqueId()), new TaskStatusChangeCallback() {

            @Override
            public int onStatusChange(TaskContext taskContext, int targetState) {

                // On state 3 the callback adds the tour's id text under "179" and sends the acks
                // as STARTED. It then installs a fresh checklist passing false, unlike the initial
                // true.
                if (targetState == 3) {
                    FvDataList ack = taskContext.createAckDocument(targetState);
                    TourContext tc = mState.tourContexts.get(Long.toString(taskContext.jobID));
                    if (tc != null && ack != null) {
                        ack.insertItem(new FvDataString("179", tc.tourIdText));
                    }
                    sendAllMissingAcks(String.valueOf(taskContext.jobID), String.valueOf(taskContext.ackCompleted),
                            ack, TourRenderer.TourAppState.STARTED.name());

                    // set the departure checklist again to allow the user to change the data later on
                    taskContext.setCheckList(createTourDepartureChecklist(), false);
                }

                return (int) taskContext.jobID;
            }

        }, 0, 1, 0, 0, mAckDocumentFormatterDepCheck);


        taskContext.isTourTask = true;

        // set checklist
        taskContext.setCheckList(createTourDepartureChecklist(), true);
        taskContext.setProblemCheckList(null);

        mState.taskContexts.put(taskContext.getTaskId(), taskContext);

        // Unlike the start task, this departure check is optional and not accented.
        Task taskDepCheck = taskContext.createTask(128,
                Task.Mode.CONFIRM_COMPLETE, 1,
                mContext.getResources().getString(R.string.departurecheck), "", "");
        taskDepCheck.setUniqueId(taskContext.getTaskId());
        taskDepCheck.setCompulsory(false);
        taskDepCheck.setSuppressProblems(Boolean.TRUE);
        taskDepCheck.setAccentTask(false);

        // is this task currently disabled?
        boolean taskDisabled = tas != TourRenderer.TourAppState.STARTED;
        // Every state except STARTED disables the task, including OPEN and the completed states.
        taskDepCheck.setTaskDisabled(taskDisabled);

        // set the info text for disabled task to show the reason why this task is disabled
        taskDepCheck.setTaskDisabledStrRes(taskDisabled ? R.string.tourstate_not_active : 0);

        tasks.add(taskDepCheck);

        // 24h checkliste
        TaskContext taskContext24h = new TaskContext(mState, "24h Checkliste",
                Long.valueOf(tour.getUniqueId()), new TaskStatusChangeCallback() {

            // Mirrors the departure-check callback but uses the 24h formatter and a fresh 24h
            // checklist after completion.
            @Override
            public int onStatusChange(TaskContext taskContext, int targetState) {

                if (targetState == 3) {
                    FvDataList ack = taskContext.createAckDocument(targetState);
                    TourContext tc = mState.tourContexts.get(Long.toString(taskContext.jobID));
                    if (tc != null && ack != null) {
                        ack.insertItem(new FvDataString("179", tc.tourIdText));
                    }
                    sendAllMissingAcks(String.valueOf(taskContext.jobID), String.valueOf(taskContext.ackCompleted),
                            ack, TourRenderer.TourAppState.STARTED.name());

                    // set the checklist again to allow the user to change the data later on
                    taskContext.setCheckList(createTour24hChecklist(), false);
                }

                return (int) taskContext.jobID;
            }

        }, 0, 6, 0, 0, mAckDocumentFormatterTour24h);


        taskContext24h.isTourTask = true;

        // set checklist
        taskContext24h.setCheckList(createTour24hChecklist(), true);
        taskContext24h.setProblemCheckList(null);

        mState.taskContexts.put(taskContext24h.getTaskId(), taskContext24h);

        // Same task type and mode as the departure check; only the title and context differ.
        Task task24hCheck = taskContext24h.createTask(128,
                Task.Mode.CONFIRM_COMPLETE, 1,
                mContext.getResources().getString(R.string.frigo_title_check), "", "");
        task24hCheck.setUniqueId(taskContext24h.getTaskId());
        task24hCheck.setCompulsory(false);
        task24hCheck.setSuppressProblems(Boolean.TRUE);
        task24hCheck.setAccentTask(false);
        // is this task currently disabled?
        taskDisabled = tas != TourRenderer.TourAppState.STARTED;
        // Disabled under the same rule as the departure-check task, with the same reason text.
        task24hCheck.setTaskDisabled(taskDisabled);
        // set the info text for disabled task to show the reason why this task is disabled
        task24hCheck.setTaskDisabledStrRes(tas != TourRenderer.TourAppState.STARTED ? R.string.tourstate_not_active : 0);

        tasks.add(task24hCheck);

        // Always returns the departure-check task first and the 24h task second; createTour
        // numbers them 1 and 2 in that order.
        return tasks;
    }
}
