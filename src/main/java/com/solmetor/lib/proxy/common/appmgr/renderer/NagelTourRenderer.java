/*
 * Renders tour data that arrives as FvDataList view bindings into the app's Tour, TourStop, Task
 * and checklist models, and turns the driver's checklist answers back into acknowledgement
 * documents. createTour walks the tour's SubItems and hands each stop, by job type, to a builder:
 * types 30 to 33 are built here and any other type goes to the superclass. Each builder registers
 * TaskContext and StopContext objects in the shared mState maps, keyed by task id or job id.
 * Status-change callbacks later look those contexts up, format their checklists through the
 * AckDocumentFormatter fields into numbered Doc fields, and send them with sendAllMissingAcks.
 * Rendering must therefore register a context before any callback for the same id runs.
 */
package com.solmetor.lib.proxy.common.appmgr.renderer;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;

import com.torlerel.android.comp.filesend.AttachmentMetaMsgHelper;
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
import com.solmetor.lib.proxy.common.appmgr.DropdownChecklistItemHelper;
import com.solmetor.lib.proxy.common.appmgr.QueryUtilities;
import com.solmetor.lib.proxy.common.appmgr.TourRenderer;
import com.solmetor.lib.proxy.common.couplingctrl.ICouplingCtrl;
import com.solmetor.lib.proxy.common.drvdata.DrvData;
import com.solmetor.lib.proxy.common.drvdata.IDrvData;
import com.solmetor.lib.proxy.common.navimgr.INaviMgr;
import com.solmetor.lib_string_res.R;

import eu.ralvara.app.helper.ChecklistItemHelper;
import eu.ralvara.common.model.Attachment;
import eu.ralvara.common.model.ChecklistItem;
import eu.ralvara.common.model.Consignment;
import eu.ralvara.common.model.CouplingRequest;
import eu.ralvara.common.model.DriverAction;
import eu.ralvara.common.model.ListItem;
import eu.ralvara.common.model.Shipment;
import eu.ralvara.common.model.ShipmentState;
import eu.ralvara.common.model.ShipmentStates;
import eu.ralvara.common.model.Task;
import eu.ralvara.common.model.TaskResult;
import eu.ralvara.common.model.Tour;
import eu.ralvara.common.model.TourStop;

import java.util.Objects;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;

/**
 * Extends CargoFleetTourRenderer and relies on the inherited mState, mContext, mTitleColor,
 * mTaskStatusChangeCallback and mAckDocumentFormatter members. Contexts stored in mState while
 * rendering are what the anonymous callbacks below find again when a task or stop changes state.
 */
class NagelTourRenderer extends CargoFleetTourRenderer {

    private static final String TAG = "NagelTourRenderer";
    /**
     * Tour type value read from tourJobtypID. Only this type fills the two vehicle info texts,
     * plans a vehicle coupling at tour start, and gets this class's interruption task instead of
     * the superclass tour tasks.
     */
    private static final int TOURTYPE_FRUCHTHOF_NAGEL = 1017;
    /**
     * Each shipment id in an ack 13 list is cut to this many characters before it is joined into
     * the list.
     */
    private static final int MAXLEN_SHIPMENT_ID = 64;
    /**
     * Once the joined shipment list reaches this many characters, sendShipmentStateAcks sends it
     * as its own ack 13 and starts a new list, so one stop can produce several ack 13 documents.
     */
    private static final int MAXLEN_SHIPMENT_RESULTS = 800;

    /**
     * Shipment status codes. OPEN (0) marks an unhandled shipment, the pickup codes are offered on
     * loading stops (job type 30) and the delivery codes on delivery stops (31) through
     * ShipmentStates. parseNagelShipment replaces a server state of 0 with the stop's initial
     * state when one is given.
     */
    private static final int SHIPMENT_STATE_NAGEL_OPEN = 0;
    private static final int SHIPMENT_STATE_NAGEL_PICKUP_OK = 300;
    private static final int SHIPMENT_STATE_NAGEL_PICKUP_FAILED = 400;
    private static final int SHIPMENT_STATE_NAGEL_PICKUP_PARTIAL = 350;
    private static final int SHIPMENT_STATE_NAGEL_DELIVERY_OK = 100;
    private static final int SHIPMENT_STATE_NAGEL_DELIVERY_PARTIAL = 150;
    private static final int SHIPMENT_STATE_NAGEL_DELIVERY_FAILED = 200;

    /**
     * Fallback used when tourJobtypID is absent or empty; it is parsed to the int 1002.
     */
    private static final String default_tourtype = "1002";

    /**
     * Returns the text after the last '/', so "a/b/gr_picture" yields "gr_picture", and the CSV
     * label maps can then be queried with scoped item ids. An id without '/', an id ending in '/',
     * and null all come back unchanged; for example "abc/" gives index 4, which is not below the
     * length, so "abc/" is returned.
     */
    private static String getCsvKeySubstring(String uniqueId) {
        int index = 0;
        if (uniqueId != null) {
            index = uniqueId.lastIndexOf('/') + 1;
        }
        // For null input the index stays 0, so the short-circuit stops before uniqueId.length() is
        // called and null is returned.
        if (index > 0 && index < uniqueId.length()) {
            return uniqueId.substring(index);
        } else {
            return uniqueId;
        }
    }
    /**
     * Maps goods damage checklist item ids, boolean texts and the internal reasonN keys to the
     * labels and codes written into the ack 12 CSV text (field 172). The parser finds values in
     * that text again by the same labels through splitStrToken172, so changing a label here
     * affects both writing and reading.
     */
    private static final Map<String, String> GOODS_DMG_CSV_CONSTANTS= new HashMap<String, String>() {{
        put("gr_dateTime", "DATUM");
        put("gr_shipmentNumber", "SENDUNG");
        put("goods_damage_report", "SCHADEN");
        put("goods_damage_position", "VERBLEIB_WARE");
        put("goods_damage_reason", "URSACHE");
        put("goods_damage_time", "ZEITFENSTER");
        put("further_additions", "SCHADEN_ERG");
        put("amount_and_content", "ANZAHL_INHALT");
        put("damage_reported_on_delivery_note", "LIEFERSCHEIN_VERM");
        put("location_damaged_good", "STANDORT");
        put("gr_picture", "FOTO");
        put("gr_signature", "UNTERSCHRIFT");
        put("true", "TRUE");
        put("false", "FALSE");
        // goods_damage_reason
        put("reason1", "ENTLADEN");
        put("reason2", "BELADEN");
        put("reason3", "WAEHREND_FAHRT");
        put("reason4", "TEMPERATUR");
        put("reason5", "FEUCHT_NASS");
        put("reason6", "ANDERE");
        put("reasonhm1", "VERPACKUNG_BESCHAEDIGT");
        put("reasonhm2", "WARE_BESCHAEDIGT");
    }};
    /**
     * Reverse map from the reason codes stored in a damage report to string resources, used by
     * getStringFromDropdownItemConst to show history entries; codes that are not listed are shown
     * exactly as stored.
     */
    private static final Map<String, Integer> GOODS_DMG_CSV_REASONS_REVERSE = new HashMap<String, Integer>() {{
        put("ENTLADEN", R.string.drvtask_lc_dr_cause_of_loss_4);
        put("BELADEN", R.string.drvtask_lc_dr_cause_of_loss_6);
        put("WAEHREND_FAHRT", R.string.drvtask_lc_dr_cause_of_loss_10);
        put("TEMPERATUR", R.string.drvtask_lc_dr_cause_of_loss_11);
        put("FEUCHT_NASS", R.string.drvtask_lc_dr_cause_of_loss_12);
        put("ANDERE", R.string.drvtask_lc_dr_cause_of_loss_9);
        put("VERPACKUNG_BESCHAEDIGT", R.string.tourstop_damaged_good_packaging_damaged);
        put("WARE_BESCHAEDIGT", R.string.problem_product_goods_damaged);
    }};
    /**
     * Maps LHM checklist item ids to the numeric codes sent in field 170 of the transport ack;
     * getNagelLhmAckIdFromUniqueId reports an id that is missing here as "ERROR".
     */
    private static final Map<String, String> LHM_CONSTANTS = new HashMap<String, String>() {{
        put("lhm_nagel_931", "931");
        put("lhm_nagel_932", "932");
        put("lhm_nagel_934", "934");
        put("lhm_nagel_938", "938");
        put("lhm_nagel_939", "939");
        put("lhm_nagel_940", "940");
        put("lhm_nagel_941", "941");
        put("lhm_nagel_942", "942");
        put("lhm_nagel_960", "960");
        put("lhm_nagel_962", "962");
        put("lhm_nagel_971", "971");
        put("lhm_nagel_972", "972");
        put("lhm_nagel_973", "973");
        put("lhm_nagel_974", "974");
        put("lhm_nagel_995", "995");
        put("lhm_nagel_999", "999");
    }};
    /**
     * Decides which items the transport checklist shows, because createLHMCheckList builds one
     * LHM_UP_DWN item per entry. createItemsForPfandDataList also uses it to label history codes
     * by prefixing "lhm_nagel_". Being a HashMap, it iterates in hash order, not in the order of
     * the puts, and the checklist follows that order.
     */
    private static final Map<String, Integer> LHM_STRINGRES = new HashMap<String, Integer>() {{
        put("lhm_nagel_931", R.string.lhm_nagel_931);
        put("lhm_nagel_932", R.string.lhm_nagel_932);
        put("lhm_nagel_934", R.string.lhm_nagel_934);
        put("lhm_nagel_938", R.string.lhm_nagel_938);
        put("lhm_nagel_939", R.string.lhm_nagel_939);
        put("lhm_nagel_940", R.string.lhm_nagel_940);
        put("lhm_nagel_941", R.string.lhm_nagel_941);
        put("lhm_nagel_942", R.string.lhm_nagel_942);
        put("lhm_nagel_960", R.string.lhm_nagel_960);
        put("lhm_nagel_962", R.string.lhm_nagel_962);
        put("lhm_nagel_971", R.string.lhm_nagel_971);
        put("lhm_nagel_972", R.string.lhm_nagel_972);
        put("lhm_nagel_973", R.string.lhm_nagel_973);
        put("lhm_nagel_974", R.string.lhm_nagel_974);
        put("lhm_nagel_995", R.string.lhm_nagel_995);
        put("lhm_nagel_999", R.string.lhm_nagel_999);
    }};
    /**
     * Product names that a shipment's getProductName must equal exactly for its pallet count to be
     * added to the planned value of the matching LHM item in getPlannedLhmFromShipments.
     */
    private static final Map<String, String> LHM_SHIPMENT_TEXT = new HashMap<String, String>() {{
        put("lhm_nagel_931", "Holzeuropaletten");
        put("lhm_nagel_932", "D\u00fcsseldorfer Paletten");
        put("lhm_nagel_934", "Einwegpaletten");
        put("lhm_nagel_938", "Ifco-Box");
        put("lhm_nagel_939", "Gitterbox");
        put("lhm_nagel_940", "DC Boden mit R\u00e4dern 56,5x135cm");
        put("lhm_nagel_941", "EC-Container");
        put("lhm_nagel_942", "Rollcontainer");
        put("lhm_nagel_960", "Europal. H1");
        put("lhm_nagel_962", "Blumenstaender");
        put("lhm_nagel_971", "Chep-D\u00fcsseldorfer Paletten");
        put("lhm_nagel_972", "Heilbronner Halbpaletten");
        put("lhm_nagel_973", "Gro\u00df-Box Kunststoff IP");
        put("lhm_nagel_974", "Chep-Europaletten");
        put("lhm_nagel_995", "Neckarsulmer Europal.");
        put("lhm_nagel_999", "Kunststoffeuropaletten");
    }};

    /**
     * Wraps a scanned stop document into a JobContainer with one Catalog item and one JobItem,
     * both keyed by the scan code. The shipment number comes from field 165 and the scan code from
     * field 174 of stopDoc. The JobItem refers back to the parent through RefItemNo, copies
     * OrderId, ApplId and GATSCtx from the order's DocContext, and carries every item of stopDoc
     * under Doc.
     */
    @Override
    public FvDataList getJobContainerShipment(final FvDataList orderDocContext, final long orderId, final String jobitemNo, FvDataList stopDoc, final String scanCode) {
        final String SendungNr1 = stopDoc.getValueAsString("165", "");
        final String sScancode = stopDoc.getValueAsString("174", "");
        return new FvDataList.Builder("JobContainer")
            .insertList(new FvDataList.Builder("Catalog")
                .insertList(new FvDataList.Builder("CatalogItem")
                    .insertString("UniqueID", scanCode)
                    .insertString("SendungNr1", SendungNr1)
                    .insertString("Type", "Job_Partial")
                    .insertLong("Version", 1L)))
            .insertList(new FvDataList.Builder("Items")
                .insertList(new FvDataList.Builder("JobItem")
                    .insertString("UniqueID", scanCode)
                    .insertString("ClassID", "3")
                    .insertString("OrderID", String.valueOf(orderId))
                    .insertString("ItemNo", SendungNr1)
                    .insertString("RefItemNo", jobitemNo)
                    .insertString("Scancode", sScancode)
                    .insertString("RefClassID", "2")
                    .insertString("AckUri", "fleetdev://")
                    .insertList(new FvDataList("DocContext")
                        .insertItem(orderDocContext.getItem("OrderId"))
                        .insertItem(orderDocContext.getItem("ApplId"))
                        .insertItem(orderDocContext.getItem("GATSCtx")))
                    .insertList(new FvDataList("Doc")
                        .insertAll(stopDoc))))
            .toFvList();
    }

    /**
     * Only the pseudo id "-1" maps to the job list view; any other id maps to "TourModel_Hm",
     * which createTour treats as a real tour.
     */
    @Override
    public String getTourViewName(final String tourItemNo) {
        switch (tourItemNo)
        {
            case "-1": // pseudo ID for the job list
                return "JobModel";
        }
        return "TourModel_Hm";
    }

    /**
     * Builds a Tour in one of three ways, chosen by ViewName. The job list model becomes a pseudo
     * tour with id "-1"; TourModel_Hm reads the first JobList entry as the tour; any other name
     * gives a tour without stops. Stops come from the SubItems, built by job type. A real tour
     * also gets a start task while OPEN, or interruption and end tasks once running. Any exception
     * that escapes the outer try is logged and null is returned.
     */
    @Override
    public Tour createTour(final FvDataList bindings, final ArrayList<ListItem> tourListItem) {
        try
        {
            final Tour tour = new Tour();
            String tourviewName = bindings.getValueAsString("ViewName", "");
            // Only the exact text "true" counts. When it is set for TourModel_Hm, null is returned
            // before anything is built.
            boolean emptyModel = bindings.getValueAsString("EmptyModel", "false").equals("true");
            FvDataList tours = bindings.findItem("ViewBindings/JobList/Model", FvDataList.class);
            FvDataList bindAckHist;
            // Both ack histories are optional in the bindings. A missing path falls back to an
            // empty list, so the per-stop lookups and ack-set builders below see no acks instead
            // of failing.
            try
            {
                bindAckHist = bindings.findItemOrThrow("ViewBindings/History/AckHistory", FvDataList.class);
            }
            catch (Exception e)
            {
                bindAckHist = new FvDataList("Empty");
            }
            FvDataList bindTourAckHist;
            try
            {
                bindTourAckHist = bindings.findItemOrThrow("ViewBindings/TourHist/TourAckHist", FvDataList.class);
            }
            catch (Exception e)
            {
                bindTourAckHist = new FvDataList("Empty");
            }
            // Defaults that stay in effect when the tour info is missing or unreadable: the tour
            // counts as OPEN with the default type, ack state 0, no start time and no planned
            // vehicles.
            String tourAppState = TourRenderer.TourAppState.OPEN.name();
            // In the job list case the stops are the JobList model entries themselves. The other
            // two branches replace this with the tour's SubItems or with null.
            FvDataList tourSubItems = tours;
            String plannedTruck = null;
            String plannedTrailer = null;
            Date tourStartDateTime = null;
            boolean isEmptyTour = false;
            int tourType = Integer.parseInt(default_tourtype);
            int tourstateID = 0;
            // Job list pseudo tour: isEmptyTour later gives it status 100 and ack state 1, and it
            // gets no tour tasks.
            if (tourviewName.equals(getTourViewName("-1"))) {
                tour.setUniqueId("-1");
                tour.setTourItemNo("");
                tour.setName(mContext.getString(R.string.jobs));
                isEmptyTour = true;
            }
            else if (tourviewName.equals("TourModel_Hm"))
            {
                if (emptyModel)
                {
                    Trace.w(TAG, "requested unavailable tour");
                    return null;
                }
                // Reset first, so a tour info that cannot be read leaves the tour without stops
                // instead of listing the raw model entries.
                tourSubItems = null;
                try
                {
                    // Only the first JobList entry is read. A failure anywhere in this block,
                    // including a missing JobList model, is logged and leaves the defaults and any
                    // fields already set, so a partly filled tour can still come out.
                    FvDataList currentTourInfo = (FvDataList) tours.getItemAt(0);
                    if (currentTourInfo != null)
                    {
                        String tourJobtypId = currentTourInfo.getValueAsString("tourJobtypID", default_tourtype);
                        // An empty tourJobtypID falls back to 1002. A non-numeric value throws
                        // into the catch below, which skips every remaining tour field.
                        tourType = Integer.parseInt(!tourJobtypId.isEmpty() ? tourJobtypId : default_tourtype);
                        tour.setUniqueId(currentTourInfo.getFeature());
                        tour.setName(createTourName(currentTourInfo, "DocTour", "tourItemNo"));
                        tour.setTourItemNo(currentTourInfo.getValueAsString("tourItemNo", ""));
                        tourAppState = currentTourInfo.getValueAsString("tourAppState", tourAppState);
                        tourSubItems = currentTourInfo.getItem("SubItems", FvDataList.class);
                        try
                        {
                            // A missing or non-numeric tourStateID only resets the ack state to 0;
                            // the rest of the tour is still read.
                            tourstateID = Integer.parseInt(currentTourInfo.getValueAsString("tourStateID", "0"));
                        }
                        catch (Exception e)
                        {
                            Trace.e(TAG, "Could not get tour state", e);
                            tourstateID = 0;
                        }
                        try
                        {
                            // An empty or unparseable start time leaves both planned start and
                            // planned end null.
                            tourStartDateTime = DateTimeUtils.parseMachineReadableDateTime(currentTourInfo.getValueAsString("tourStartDateTime", ""));
                        }
                        catch (Exception e)
                        {
                            Trace.e(TAG, "Could not get tour start date", e);
                            tourStartDateTime = null;
                        }
                        String trailer_rnr = currentTourInfo.findValueAsString("DocTour/27_1", "");
                        String fzglage = currentTourInfo.findValueAsString("DocTour/27_2", "");
                        String savedMessageText1 = currentTourInfo.findValueAsString("DocTour/27_3", "");
                        String savedMessageText2 = currentTourInfo.findValueAsString("DocTour/27_4", "");
                        String savedMessageText3 = currentTourInfo.findValueAsString("DocTour/27_5", "");
                        String infoTextFull = "";
                        // Joins the non-empty texts from 27_3, 27_4 and 27_5 with newlines and
                        // skips empty ones. For example "A", "" and "C" give "A\nC", with no blank
                        // line; three empty texts leave infoTextFull empty.
                        if (savedMessageText1.length() + savedMessageText2.length() + savedMessageText3.length() > 0) {
                            String multiline_delim = "";
                            if (savedMessageText1.length() > 0)
                            {
                                infoTextFull += savedMessageText1;
                                multiline_delim = "\n";
                            }
                            if (savedMessageText2.length() > 0)
                            {
                                infoTextFull += multiline_delim + savedMessageText2;
                                multiline_delim = "\n";
                            }
                            if (savedMessageText3.length() > 0)
                            {
                                infoTextFull += multiline_delim + savedMessageText3;
                            }
                        }
                        // For tour types other than 1017, plannedTruck and plannedTrailer stay
                        // null, so the start callback below requests no coupling.
                        switch (tourType) {
                        case TOURTYPE_FRUCHTHOF_NAGEL:
                            tour.setInfoText1StringRes(R.string.leclerc_info1_label_fzg);
                            tour.setInfoText1(trailer_rnr);
                            tour.setInfoText2StringRes(R.string.leclerc_info2_label_trailer);
                            tour.setInfoText2(fzglage);
                            // vehicles to couple on tour start
                            plannedTruck = trailer_rnr;
                            plannedTrailer = fzglage;
                            break;
                        }
                        tour.setInfoTextFull(infoTextFull);
                    }
                }
                catch (Exception e)
                {
                    Trace.e(TAG, "Unexpected Exception", e);
                }
            }
            else
            {
                tourSubItems = null;
            }

            ArrayList<TourStop> stops = new ArrayList<>();
            ArrayList<Task> tasksForAddTour = new ArrayList<>();

            // sortOrder only advances for stops that were actually created, so positions stay
            // contiguous when a sub-item is skipped. Its final value is also handed to the tour
            // end task builder.
            int sortOrder = 1;
            if (tourSubItems != null)
            {
                for (IFvData iFvData : tourSubItems)
                {
                    if (iFvData instanceof FvDataList)
                    {
                        FvDataList job = (FvDataList) iFvData;
                        String stopTypeId = job.getValueAsString("tpJobtypID", "");
                        // The per-stop history is matched by the job's feature in the tour's
                        // AckHistory; it is null while no ack exists for that job.
                        FvDataList histItem = bindAckHist.getItem(job.getFeature(), FvDataList.class);
                        try
                        {
                            // A non-numeric or missing job type throws and drops only this stop;
                            // the other stops are still built.
                            int stopTypeIdInt = Integer.parseInt(stopTypeId);
                            final String orderID = tour.getUniqueId();
                            String jobItemNumber = tour.getTourItemNo();
                            // The tour's unique id is passed as the order id that each StopContext
                            // stores as its tourID.
                            TourStop stop = createTourStopForJobtyp(tourType, stopTypeIdInt, sortOrder, job, histItem, orderID, jobItemNumber);
                            if (stop != null)
                            {
                                stop.arrivedButtonTxtStrRes = getArrivedButtonTxtStringResource(stopTypeIdInt);
                                stop.problemButtonTxtStrRes = getProblemButtonTxtStringResource(stopTypeIdInt);
                                ++sortOrder;
                                stops.add(stop);
                            }
                            else
                            {
                                Trace.w(TAG, "Unknown jobtyp: " + stopTypeId + " in stop:" + job);
                            }
                        }
                        catch (Exception e)
                        {
                            Trace.e(TAG, "Unable to create stop for: " + job, e);
                        }
                    }
                }
            }

            // The job list pseudo tour gets a fixed status and ack state and no tasks; only real
            // tours continue into the else branch.
            if (isEmptyTour)
            {
                tour.setStatus(100);
                tour.setAckState(1);
                tour.setAckStateText(null);
            }
            else
            {
                final String orderID = tour.getUniqueId();
                // Long.parseLong throws for a non-numeric tour id, which reaches the outer catch
                // and makes createTour return null. The context is stored under
                // String.valueOf(jobID); mCustomStopStatusChangeCallback looks it up by
                // stopContext.tourID to find the tour text for problem reports.
                final TourContext tourContext4Renderer = new TourContext(Long.parseLong(orderID), 1, 15, 16, tour.getName(), 2, tourType);
                mState.tourContexts.put(String.valueOf(tourContext4Renderer.jobID), tourContext4Renderer);

                // valueOf throws for an unknown tourAppState text, which also ends in the outer
                // catch and a null tour.
                TourRenderer.TourAppState state = TourRenderer.TourAppState.valueOf(tourAppState);
                tour.setStatus(getUiStatus(state));
                tour.setAckState(tourstateID);
                tour.setAckStateText(getAckStateTextFromAppState(state));
                tour.setStartPlanned(tourStartDateTime);
                // Planned end is set to the same value as planned start.
                tour.setEndPlanned(tourStartDateTime);

                // While the tour is OPEN, the only tour task is a compulsory, accented start task.
                // Its callback sends the tour-start ack and asks for the planned vehicles to be
                // coupled.
                if (state == TourRenderer.TourAppState.OPEN)
                {
                    // Copied into effectively final locals so the anonymous callback can capture
                    // them.
                    final String truck2Couple = plannedTruck;
                    final String trailer2Couple = plannedTrailer;
                    TaskContext tc = new TaskContext(mState, "TourStart", Long.parseLong(orderID), new TaskStatusChangeCallback() {
                        @Override
                        public int onStatusChange(TaskContext taskContext, int state) {
                            // Only state 3 acts; other states just return the job id. Tasks whose
                            // ack is already in the history are created in state 3 elsewhere in
                            // this class.
                            if (state == 3) {
                                sendAllMissingAcks(String.valueOf(taskContext.jobID), String.valueOf(tourContext4Renderer.ackStarted), null, TourRenderer.TourAppState.STARTED.name());

                                // A truck id gives COUPLE and no truck id gives a null action; a
                                // trailer id gives COUPLE and no trailer id gives DECOUPLE. For
                                // example truck "T1" with no trailer couples T1 and decouples the
                                // trailer. Nothing happens when both ids are empty or the
                                // CouplingCtrl component is missing.
                                if (!StringUtils.isEmpty(truck2Couple) || !StringUtils.isEmpty(trailer2Couple)) {
                                    ICouplingCtrl couplingCtrl = (ICouplingCtrl) com.torlerel.rt.core.Runtime.getComponent("CouplingCtrl");
                                    if (couplingCtrl != null) {
                                        CouplingRequest.CouplingAction truckCpAction = null;
                                        CouplingRequest.CouplingAction trailerCpAction;
                                        if (!StringUtils.isEmpty(truck2Couple)) {
                                            truckCpAction = CouplingRequest.CouplingAction.COUPLE;
                                        }
                                        if (!StringUtils.isEmpty(trailer2Couple)) {
                                            trailerCpAction = CouplingRequest.CouplingAction.COUPLE;
                                        } else {
                                            trailerCpAction = CouplingRequest.CouplingAction.DECOUPLE;
                                        }
                                        couplingCtrl.couple(truck2Couple, null, truckCpAction, trailer2Couple, null, trailerCpAction);
                                    }
                                }

                            }
                            return (int)taskContext.jobID;
                        }
                    }, 0, 1, 0, 0, null);
                    tc.isTourTask = true;

                    // The task state comes from a context that already exists under the same task
                    // id, evaluated against the acks in the tour history; a first render uses
                    // state 1. That context has to be read before the put below replaces it.
                    Set<Integer> ackSts = getAcksThatAreAlreadySentFromTourAckHist(bindTourAckHist);
                    int taskState = 1;
                    TaskContext tourTaskContext = mState.taskContexts.get(tc.getTaskId());
                    if (tourTaskContext != null) {
                        taskState = tourTaskContext.getTaskState(ackSts);
                    }
                    // The start checklist holds only one read-only text listing the planned
                    // vehicle and trailer.
                    tc.setCheckList(createTourStartChecklist(truck2Couple, trailer2Couple, null, ackSts, taskState), false);
                    tc.setProblemCheckList(null);

                    // Replaces any earlier context with this id, so later status changes run this
                    // callback and see this checklist.
                    mState.taskContexts.put(tc.getTaskId(), tc);

                    Task tourStartTask;
                    tourStartTask = tc.createTask(
                            9, Task.Mode.CONFIRM_COMPLETE,
                            1,
                            mContext.getString(R.string.start),
                            "",
                            "");
                    tourStartTask.setUniqueId(tc.getTaskId());
                    tourStartTask.setCompulsory(true);
                    tourStartTask.setSuppressProblems(true);
                    tourStartTask.setAccentTask(true);
                    tour.setTourStartTask(tourStartTask);
                    tour.setTourRejectButtonStringRes(0);
                    tour.setTourDeleteButtonStringRes(0);
                }
                else if (state != TourRenderer.TourAppState.OPEN && state != TourRenderer.TourAppState.REJECTED)
                {
                    List<Task> tt;
                    // Type 1017 uses this class's interruption task; every other type uses the
                    // superclass tasks.
                    if (tourType == TOURTYPE_FRUCHTHOF_NAGEL) {
                        tt = createAddTourTasks(state, tour, bindTourAckHist);
                    } else {
                        tt = super.createAddTourTasks(state, tour, bindTourAckHist);
                    }
                    for (Task t : tt) {
                        tasksForAddTour.add(t);
                    }

                    // Tour end callback. State 3 sends the COMPLETED ack with ackCompleted and
                    // state 99 sends the COMPLETED_WITH_ERRORS ack with ackErrors. The document is
                    // unwrapped to its Doc item when it has one, and extEventTime, which the
                    // formatter adds only when it sent attachments, is passed along.
                    TaskContext tc = new TaskContext(mState, "TourEnd", Long.parseLong(orderID), new TaskStatusChangeCallback() {
                        @Override
                        public int onStatusChange(TaskContext taskContext, int state) {
                            FvDataList ack = taskContext.createAckDocument(state);
                            FvDataList ackDoc = null;
                            if(ack != null) {
                                ackDoc = ack.findItem("Doc", FvDataList.class) != null
                                        ? ack.findItem("Doc", FvDataList.class)
                                        : ack;
                            }
                            FvDataString eventTime = null;
                            if (ack != null) {
                                eventTime = ack.findItem("extEventTime", FvDataString.class);
                            }

                            switch (state) {
                                case 3:
                                    sendAllMissingAcks(String.valueOf(taskContext.jobID), String.valueOf(taskContext.ackCompleted), ackDoc, TourRenderer.TourAppState.COMPLETED.name(), eventTime != null ? eventTime.getValue() : null);
                                    break;

                                case 99:
                                    sendAllMissingAcks(String.valueOf(taskContext.jobID), String.valueOf(taskContext.ackErrors), ackDoc, TourRenderer.TourAppState.COMPLETED_WITH_ERRORS.name(), eventTime != null ? eventTime.getValue() : null);
                                    break;
                            }
                            return (int)taskContext.jobID;
                        }
                    }, 0, 15, 0, 16, mAckDocumentFormatter);
                    tc.isTourTask = true;

                    mState.taskContexts.put(tc.getTaskId(), tc);
                    // Appends the end task after the interruption tasks; the list that comes back
                    // replaces tasksForAddTour.
                    tasksForAddTour = createTourEndTasksForTourType(tourType, tasksForAddTour, tc, state, sortOrder, getAcksThatAreAlreadySentFromTourAckHist(bindTourAckHist), tour.getUniqueId(), tour.getTourItemNo(), stops);
                }
            }

            tour.setStops(stops);
            tour.setTasks(tasksForAddTour);

            // Runs only when the tour has tour tasks, so the job list pseudo tour and REJECTED
            // tours skip it.
            if (tasksForAddTour != null && tasksForAddTour.size() > 0) {
                checkAndDisableTasksBecauseOtherOngoingTasksAreStarted(tour, true);
            }

            tour.setShipments(new ArrayList<Shipment>());
            // Earliest start is set 1,000,000 ms, about 16.7 minutes, before the current time.
            tour.setStartEarliest(new Date(System.currentTimeMillis() - 1000000L));
            disableTourStart(tour, tourListItem); // prevent duplicate tours started (typical mistake)
            return tour;
        }
        catch (Exception e)
        {
            Trace.e(TAG, "Unexpected Exception", e);
            return null;
        }
    }

    /**
     * Builds the single tour interruption task for type 1017. In CONFIRM_START_AND_COMPLETE mode
     * it alternates between start and end: starting sends the start ack with the reason, comment
     * and photo document and then resets the start checklist, while ending sends the completed ack
     * with app state STARTED. The task is enabled only while the tour is STARTED.
     */
    @Override
    public ArrayList<Task> createAddTourTasks(final TourRenderer.TourAppState state, final Tour tour, final FvDataList bindAckHist) {
        final ArrayList<Task> tourTasks = new ArrayList<>();
        Task tourInterruption;
        // The 13 and 14 given to the context are the same ack ids that
        // getTaskStateStartCompleteRepeat uses below to tell start from end.
        TaskContext tc = new TaskContext(mState, "interruption", Long.parseLong(tour.getUniqueId()), new TaskStatusChangeCallback() {
            @Override
            public int onStatusChange(TaskContext taskContext, int state) {
                switch (state) {
                    case 3:  // tour interruption end
                        // The end ack passes STARTED as the app state, so the tour counts as
                        // running again once the interruption is over.
                        sendAllMissingAcks(String.valueOf(taskContext.jobID), String.valueOf(taskContext.ackCompleted), taskContext.createAckDocument(state), TourRenderer.TourAppState.STARTED.name());
                        break;
                    case 2: // tour interruption started
                        // On start the document comes from the start checklist through
                        // mAckDocumentFormatterInterruption. Doc and extEventTime are unpacked
                        // only when the result is a DocsList; a null result is sent as a null
                        // document.
                        FvDataList ackDoc = mAckDocumentFormatterInterruption.createAckDocument(state, taskContext.getChecklist(), taskContext.getProblemChecklist(), taskContext.getStartChecklist(), tour.getTourItemNo(), null, null, String.valueOf(taskContext.ackStarted));
                        FvDataString eventTime = null;
                        if (ackDoc != null && "DocsList".equals(ackDoc.getFeature())) {
                            eventTime = ackDoc.findItem("extEventTime", FvDataString.class);
                            ackDoc = ackDoc.findItem("Doc", FvDataList.class);
                        }
                        sendAllMissingAcks(String.valueOf(taskContext.jobID), String.valueOf(taskContext.ackStarted), ackDoc, null, eventTime != null ? eventTime.getValue() : null);
                        // After the start ack has gone out, the start checklist is rebuilt without
                        // the previous answers, so the next interruption does not carry over the
                        // last comment or photo.
                        taskContext.setStartChecklist(createTourInterruptionChecklist(null), false);
                        break;
                }
                return (int)taskContext.jobID;
            }
        }, 13, 14, 0, 0, mAckDocumentFormatter);
        tc.isTourTask = true;
        // A context already registered under this id supplies the previous reason, comment and
        // photo, so a re-render keeps what the driver entered. It is read before the put below
        // replaces it.
        TaskContext tourTaskContext = mState.taskContexts.get(tc.getTaskId());

        tc.setStartChecklist(createTourInterruptionChecklist(tourTaskContext != null ? tourTaskContext.getStartChecklist() : null), true);
        tc.setCheckList(null);
        tc.setProblemCheckList(null);

        mState.taskContexts.put(tc.getTaskId(), tc);

        // The state comes from the tour history, with 13 as the start ack and 14 as the end ack.
        // State 1 selects the start title and any other state the end title.
        int taskState = getTaskStateStartCompleteRepeat(getTourAcksAlreadySent(bindAckHist), 13, 14);
        tourInterruption = tc.createTask(
                128, Task.Mode.CONFIRM_START_AND_COMPLETE,
                taskState,
                mContext.getString(taskState == 1
                        ? R.string.friedsped_tourunterbr
                        : R.string.friedsped_tourunterbr_end),
                "",
                "");
        tourInterruption.setUniqueId(tc.getTaskId());
        tourInterruption.setCompulsory(false);
        tourInterruption.setSuppressProblems(true);
        tourInterruption.setAccentTask(false);
        // The task is disabled, with the tourstate_not_active hint, for every tour state except
        // STARTED.
        tourInterruption.setTaskDisabled((state == TourRenderer.TourAppState.STARTED) ? false : true);
        tourInterruption.setTaskDisabledStrRes((state == TourRenderer.TourAppState.STARTED) ? 0 : R.string.tourstate_not_active);
        tourTasks.add(tourInterruption);
        return tourTasks;
    }

    /**
     * Rebuilds the interruption checklist from the previous one: a reason dropdown that keeps the
     * prior selection, the prior comment, and a photo item only for reasons at index 5 or higher.
     * handleChecklistItemWithResult calls it again whenever the reason changes, so the photo item
     * appears or disappears with the selection.
     */
    protected ArrayList<ChecklistItem> createTourInterruptionChecklist(ArrayList<ChecklistItem> oldChecklist) {
        ArrayList<ChecklistItem> checklist = new ArrayList<>();
        // The position of each entry matters. Indexes 5 and 6 require a photo and 7 and 8 allow an
        // optional one, and mAckDocumentFormatterInterruption maps the same labels to codes, so
        // reordering this array changes both.
        int[] reasons = {
            R.string.drvtask_ccg_stdmsg_type_0,
            R.string.pause,
            R.string.refuel,
            R.string.slapp_unterbr_warten,
            R.string.slapp_unterbr_mfpause,
            R.string.drvtask_ccg_stdmsg_type_1,
            R.string.slapp_unterbr_techprob,
            R.string.accident,
            R.string.drvtask_ccg_stdmsg_type_11
        };
        int selectedIdx = ChecklistItemHelper.getSelectedItemIdxFromDropdown(ChecklistItemHelper.getItemFromList(oldChecklist, "reason"));
        boolean showPhoto;
        boolean photoCompulsory;
        // For example index 6 gives a compulsory photo, index 8 an optional photo, and index 3 no
        // photo item.
        if (selectedIdx >= 5) {
            // traffic jam and technical problems need a photo, the remaining reasons allow one
            showPhoto = true;
            photoCompulsory = selectedIdx < 7;
        } else {
            // A negative index, meaning no prior selection could be found, preselects the first
            // entry.
            if (selectedIdx < 0) {
                selectedIdx = 0;
            }
            showPhoto = false;
            photoCompulsory = false;
        }
        String dropdownValue = "";
        for (int i = 0; i < reasons.length; i++) {
            // Builds the dropdown text as comma-separated labels with '*' after the selected one;
            // with index 1 it reads "label0,label1*,label2,...".
            dropdownValue += (i == 0 ? "" : ",") + mContext.getString(reasons[i]) + (i == selectedIdx ? "*" : "");
        }
        checklist.add(ChecklistItem.createInstance("reason", 0, mContext.getString(R.string.reason), ChecklistItem.ValueType.DROPDOWN, dropdownValue, true, null));

        ChecklistItem oldComment = ChecklistItemHelper.getItemFromList(oldChecklist, "interruption_comment");
        String comment = oldComment != null ? oldComment.getValue() : null;
        checklist.add(ChecklistItem.createInstance("interruption_comment", 1, mContext.getString(R.string.comment), ChecklistItem.ValueType.STRING, comment, false, null));

        ChecklistItem oldPicture = ChecklistItemHelper.getItemFromList(oldChecklist, "picture_interruption");
        String picture = oldPicture != null ? oldPicture.getValue() : null;
        boolean hasPicture = !StringUtils.isEmpty(picture);
        // The early return adds the photo item last, after the reason and the comment.
        if (showPhoto) {
            ChecklistItem pictureItem = ChecklistItem.createInstance("picture_interruption", 2, mContext.getString(R.string.photo), ChecklistItem.ValueType.PICTURE, picture, photoCompulsory, null);
            pictureItem.setRefId("inter_pho");
            checklist.add(pictureItem);
            return checklist;
        }
        // When the new reason needs no photo but one was taken, the stored files under ref id
        // inter_pho are deleted through the FiSeMgr component, if that component is available.
        if (hasPicture) {
            // photo no longer needed for the selected reason
            IFileSendMgr fiSeMgr = (IFileSendMgr) com.torlerel.rt.core.Runtime.getComponent("FiSeMgr");
            if (fiSeMgr != null) {
                fiSeMgr.deleteFiles("inter_pho");
            }
        }
        return checklist;
    }

    /**
     * Appends the superclass's tour end task, built from tc, state and sortOrder, to the given
     * list and returns that same list.
     */
    protected ArrayList<Task> createTourEndTasksForTourType(Integer tourType, ArrayList<Task> tasks, TaskContext tc, TourRenderer.TourAppState state, int sortOrder, Set<Integer> acksAlreadySent, String tourId, String tourItemNo, ArrayList<TourStop> stops) {
        tasks.add(super.createTourEndTasksForTourType(tc, state, sortOrder));
        return tasks;
    }

    /**
     * Collects the ackState numbers of all entries in the tour ack history. An entry without
     * ackState adds 0, and an entry that is not a list or holds a non-numeric value is logged and
     * skipped; a null history gives an empty set.
     */
    Set<Integer> getAcksThatAreAlreadySentFromTourAckHist(FvDataList bindTourAckHist) {
        Set<Integer> acks = new HashSet<>();
        if (bindTourAckHist != null) {
            for (IFvData iFvData : bindTourAckHist) {
                try {
                    acks.add(Integer.parseInt(((FvDataList) iFvData).getValueAsString("ackState", "0")));
                } catch (Exception e) {
                    Trace.e(TAG, "unexpected exception", e);
                }
            }
        }
        return acks;
    }

    /**
     * Builds one list row per JobList model entry that has an ItemNo string. Each row takes the
     * entry's feature as id, a tour name from its Doc, its app state, state id and tokens, and the
     * item_listitem_hm layout. Null bindings or a missing model give an empty list.
     */
    @Override
    public ArrayList<ListItem> createTourList(FvDataList bindings) {
        ArrayList<ListItem> tourList = new ArrayList<>();
        FvDataList tours = bindings != null ? bindings.findItem("ViewBindings/JobList/Model", FvDataList.class) : null;
        if (tours != null) {
            for (IFvData iFvData : tours) {
                if (iFvData instanceof FvDataList) {
                    FvDataList tourData = (FvDataList) iFvData;
                    if (tourData.getItem("ItemNo", FvDataString.class) != null) {
                        ListItem item = new ListItem();
                        item.setUniqueId(iFvData.getFeature());
                        item.setDescription(createTourName(tourData, "Doc", "ItemNo"));
                        item.setAppState(tourData.getValueAsString("AppState", ""));
                        item.setState(tourData.getValueAsString("StateID", ""));
                        item.setTokens(createTokenMap(tourData));
                        item.setLayoutRes("item_listitem_hm");
                        tourList.add(item);
                    }
                }
            }
        }
        return tourList;
    }

    /**
     * Problem checklist for loading stops: a reason dropdown with its placeholder preselected, a
     * notes field, and up to three photos. The photo ref id is "prob_" followed by field 164 of
     * DocTp, or just "prob_" when that field cannot be read.
     */
    protected ArrayList<ChecklistItem> createProblemChecklist(FvDataList jobtypStop) {
        String refId;
        try {
            refId = ((FvDataList) jobtypStop.getItemOrThrow("DocTp")).getItemOrThrow("164").getValue();
        } catch (Exception e) {
            Trace.e(TAG, "Problem reading RefId for photo checklistitem in problem checklist", e);
            refId = "";
        }
        ArrayList<ChecklistItem> checklist = new ArrayList<>();
        // The '*' marks the preselected placeholder; mAckDocProblemFormatter later takes the
        // starred entry as the chosen reason.
        String reasons = mContext.getString(R.string.spinner_please_select_option) + "*," + mContext.getString(R.string.slapp_nogoodsavailable);
        checklist.add(ChecklistItem.createDummy("0", 0, mContext.getString(R.string.reason), ChecklistItem.ValueType.DROPDOWN_ADVANCED, reasons, true));
        checklist.add(ChecklistItem.createDummy("1", 1, mContext.getString(R.string.lc_shipment_notes), ChecklistItem.ValueType.STRING, "", false));
        ChecklistItem photo = ChecklistItem.createDummy("photo_prob", 2, mContext.getString(R.string.problem_photo), ChecklistItem.ValueType.PICTURE, null, false);
        photo.setRefId("prob_" + refId);
        photo.setMaxEntries(3);
        checklist.add(photo);
        return checklist;
    }

    /**
     * Installs a rebuilt checklist on both the task and its registered context, as start checklist
     * or main checklist. Both must stay in step, because callbacks read the context while the UI
     * shows the task. Without a registered context only the task is updated; a null checklist or
     * task changes nothing.
     */
    private synchronized void updateChecklistItems4Task(ArrayList<ChecklistItem> checklist, Task task, boolean isStartChecklist) {
        if (checklist != null && task != null) {
            TaskContext tc = mState.taskContexts.get(task.getUniqueId());
            if (tc != null) {
                if (isStartChecklist) {
                    tc.setStartChecklist(checklist, false);
                } else {
                    tc.setCheckList(checklist, false);
                }
            }
            if (isStartChecklist) {
                task.setStartChecklist(checklist);
            } else {
                task.setChecklist(checklist);
            }
        }
    }

    /**
     * Formats a stop problem report. The starred dropdown entry goes to 170, the string item to
     * 171, a fixed code for the four known reasons to 172, and up to three sent photo ids joined
     * by ';' to 174. A null or empty problem checklist returns null. When photos were sent,
     * attachment metadata is sent and extEventTime is added beside the Doc in the returned
     * DocsList.
     */
    private final AckDocumentFormatter mAckDocProblemFormatter = new AckDocumentFormatter() {
        @Override
        public FvDataList createAckDocument(int state, ArrayList<ChecklistItem> checklist, ArrayList<ChecklistItem> problemChecklist, ArrayList<ChecklistItem> startChecklist, String tourItemNo, String orderNo, String jobtypId, String ackStateString) {
            if(problemChecklist == null || problemChecklist.isEmpty()){
                return null;
            }
            final FvDataList fvDoc = new FvDataList("Doc");
            FvDataList docsList = null;

            final String extEventTime;
            List<Attachment> attachments = null;
            String tourProblem170 = "";
            String tourProblem171 = "";
            String tourProblem172 = "";
            String tourProblem174 = "";
            for ( ChecklistItem problemChecklistItem : problemChecklist){
                if(problemChecklistItem.getValueType() == ChecklistItem.ValueType.DROPDOWN_ADVANCED){
                    String[] items = problemChecklistItem.getValue().split(",");
                    for(String item : items){
                        // The last starred entry wins. Because the placeholder starts out starred,
                        // leaving it selected sends the placeholder label in 170 and leaves 172
                        // empty.
                        if(item.endsWith("*")){
                            tourProblem170 = item.substring(0, item.length()-1);
                        }
                    }
                    if (!StringUtils.isEmpty(tourProblem170))
                    {
                        // Reasons are compared with localized labels; a label other than these
                        // four leaves 172 empty.
                        if (tourProblem170.equals(mContext.getString(R.string.lc_cutomer_not_found)))
                        {
                            tourProblem172 = "NICHT_ANGETROFFEN";
                        }
                        else if (tourProblem170.equals(mContext.getString(R.string.lc_shipment_refused)))
                        {
                            tourProblem172 = "SENDUNG_VERWEIGERT";
                        }
                        else if (tourProblem170.equals(mContext.getString(R.string.lc_shipment_defective)))
                        {
                            tourProblem172 = "SENDUNG_DEFEKT";
                        }
                        else if (tourProblem170.equals(mContext.getString(R.string.lc_misc)))
                        {
                            tourProblem172 = "SONSTIGES";
                        }
                    }
                }
                else if(problemChecklistItem.getValueType() == ChecklistItem.ValueType.STRING)
                {
                    tourProblem171 = problemChecklistItem.getValue();
                }
                else
                {
                    if (problemChecklistItem.getValueType() == ChecklistItem.ValueType.PICTURE)
                    {
                        IFileSendMgr fiSeMgr = (IFileSendMgr) com.torlerel.rt.core.Runtime.getComponent("FiSeMgr");
                        if (fiSeMgr != null)
                        {
                            // At most the first three returned ids are written, so ids a, b, c, d
                            // give "a;b;c", but every id goes into the attachment list.
                            List<String> photoIds = fiSeMgr.sendFiles(problemChecklistItem.getRefId());
                            int photosToAdd = 3;
                            tourProblem174 = "";
                            for (int i = 0; i < photosToAdd && photoIds.size() > i; i++)
                            {
                                tourProblem174 += (i == 0 ? "" : ";") + photoIds.get(i);
                            }
                            if (photoIds.isEmpty())
                            {
                                tourProblem174 = "";
                            }
                            if (photoIds.size() > 0)
                            {
                                attachments = AttachmentMetaMsgHelper.buildAttachmentsFromRefIds(attachments, photoIds, "Foto", Attachment.attachmentType.photo, Attachment.attachmentFileType.jpg);
                            }
                        }
                    }
                }
            }
            fvDoc.insertItem(new FvDataString("170", tourProblem170));
            fvDoc.insertItem(new FvDataString("171", tourProblem171));
            fvDoc.insertItem(new FvDataString("172", tourProblem172));
            fvDoc.insertItem(new FvDataString("174", tourProblem174));
            docsList = new FvDataList("DocsList");
            docsList.insertItem(fvDoc);
            if (attachments != null) {
                // Event time is the current Unix time in seconds, and the same value goes into the
                // metadata message and into the DocsList.
                extEventTime = Long.toString(new Date().getTime() / 1000);
                AttachmentMetaMsgHelper.buildAndSendMetadata(tourItemNo, orderNo, jobtypId, ackStateString, null, extEventTime, attachments);

                docsList.insertItem(new FvDataString("extEventTime", extEventTime));
            }
            return docsList;
        }
    };

    /**
     * Writes the interruption checklist into fields 170, 171, 172, 174, 175, 177 and 179, one
     * field per item in list order; items after the seventh get no field. State 99 prefers the
     * problem checklist and state 2 the start checklist, each falling back to the main checklist.
     * An empty or null chosen list returns null.
     */
    AckDocumentFormatter mAckDocumentFormatterInterruption = new AckDocumentFormatter() {
        @Override
        public FvDataList createAckDocument(int state, ArrayList<ChecklistItem> checklist, ArrayList<ChecklistItem> problemChecklist, ArrayList<ChecklistItem> startChecklist, String tourItemNo, String orderNo, String jobtypId, String ackStateString) {
            final FvDataList fvDoc;
            final ArrayList<ChecklistItem> checklistToUse;
            switch (state) {
                case 99:
                    if (problemChecklist != null) {
                        checklistToUse = problemChecklist;
                    } else {
                        checklistToUse = checklist;
                    }
                    break;
                case 2:
                    if (startChecklist != null) {
                        checklistToUse = startChecklist;
                    } else {
                        checklistToUse = checklist;
                    }
                    break;
                default:
                    checklistToUse = checklist;
                    break;
            }
            if (checklistToUse == null || checklistToUse.isEmpty()) {
                return null;
            }
            fvDoc = new FvDataList("Doc");
            FvDataList docsList = new FvDataList("DocsList");

            final String extEventTime;

            String[] tagsForAppBefore = {
                "170",
                "171",
                "172",
                "174",
                "175",
                "177",
                "179"
            };

            int tagsForAppBeforeIdx = 0;
            List<Attachment> attachments = null;
            for (ChecklistItem checklistItem : checklistToUse)
            {
                String value = checklistItem.getValue();
                switch (checklistItem.getValueType()) {
                    case DROPDOWN:
                    case DROPDOWN_ADVANCED:
                        String[] items = checklistItem.getValue().split(",");
                        // Selected dropdown labels are replaced by fixed codes. A label without a
                        // mapping, such as the first entry, is sent as displayed, and a dropdown
                        // with no starred entry sends its whole text.
                        for (String item : items) {
                            if (item.endsWith("*")) {
                                value = item.substring(0, item.length() - 1);
                                if (value.equals(mContext.getString(R.string.pause))) {
                                    value = "PAUSE";
                                } else if (value.equals(mContext.getString(R.string.refuel))) {
                                    value = "TANKEN";
                                } else if (value.equals(mContext.getString(R.string.slapp_unterbr_warten))) {
                                    value = "WARTEN";
                                } else if (value.equals(mContext.getString(R.string.slapp_unterbr_mfpause))) {
                                    value = "MITFAHRERPAUSE";
                                } else if (value.equals(mContext.getString(R.string.drvtask_ccg_stdmsg_type_1))) {
                                    value = "STAU";
                                } else if (value.equals(mContext.getString(R.string.slapp_unterbr_techprob))) {
                                    value = "TECHNISCHES_PROBLEM";
                                } else if (value.equals(mContext.getString(R.string.accident))) {
                                    value = "UNFALL";
                                } else if (value.equals(mContext.getString(R.string.drvtask_ccg_stdmsg_type_11))) {
                                    value = " CCV'\u00d6  \u00c4";
                                }
                            }
                        }
                        break;
                    case STRING:
                        value = checklistItem.getValue();
                        break;
                    case PICTURE:
                    case SIGNATURE:
                        // Pictures and signatures are replaced by up to three sent file ids joined
                        // by ';', or "" when none were sent. Without the FiSeMgr component the
                        // item's raw value is written.
                        IFileSendMgr fiSeMgr = (IFileSendMgr) com.torlerel.rt.core.Runtime.getComponent("FiSeMgr");
                        if (fiSeMgr != null) {
                            List<String> refIds = fiSeMgr.sendFiles(checklistItem.getRefId());
                            int photosToAdd = 3;
                            value = "";
                            for (int i = 0; i < photosToAdd && refIds.size() > i; i++) {
                                value += (i == 0 ? "" : ";") + refIds.get(i);
                            }
                            if (refIds.isEmpty()) {
                                value = "";
                            }

                            if (refIds.size() > 0) {
                                attachments = AttachmentMetaMsgHelper.buildAttachmentsFromRefIds(attachments, refIds, getDefaultAttmNameForValueType(checklistItem.getValueType()), getAttmTypeForValueType(checklistItem.getValueType()), Attachment.attachmentFileType.jpg);
                            }
                            break;
                        }
                }
                // Items after the seventh take no field but can still add files to the attachments
                // above.
                if (tagsForAppBeforeIdx < tagsForAppBefore.length) {
                    if (value == null) {
                        value = "";
                    }
                    fvDoc.insertItem(new FvDataString(tagsForAppBefore[tagsForAppBeforeIdx], value));
                    ++tagsForAppBeforeIdx;
                }
            }

            if (attachments != null) {
                extEventTime = Long.toString(new Date().getTime() / 1000);
                AttachmentMetaMsgHelper.buildAndSendMetadata(tourItemNo, orderNo, null, ackStateString, null, extEventTime, attachments);
                docsList.insertItem(new FvDataString("extEventTime", extEventTime));
                Trace.d("m130_pic_metadata", "buildAndSendMetadata with extTime:" + extEventTime);
            }

            docsList.insertItem(fvDoc);
            return docsList;
        }
    };

    /**
     * Turns a stored goods damage ack back into read-only string items for a history task: the
     * date comes from 171, and every other value is picked from the CSV text in 172 by its label.
     * Reason and time codes are shown through GOODS_DMG_CSV_REASONS_REVERSE, and the delivery note
     * flag becomes a localized yes or no. Any failure, including a null document, is swallowed
     * before the items are added, leaving the checklist without them.
     */
    private final AckDocumentParser mGoodsDamageReportDocumentParser = (ackDoc, checklist) -> {
        try {
            if (ackDoc == null) {
                throw new NullPointerException();
            }

            final String dateAndTime = ackDoc.getItemOrThrow("171").getValue();
            final String txt172Value = ackDoc.getItemOrThrow("172").getValue();
            // The plain keys passed to getCsvKeySubstring come back unchanged, so the label is
            // just the map value; amount_and_content, for example, looks up ANZAHL_INHALT.
            final String amountAndContent = splitStrToken172(txt172Value, GOODS_DMG_CSV_CONSTANTS.get(getCsvKeySubstring("amount_and_content")));
            final String goodDamagePos = splitStrToken172(txt172Value, GOODS_DMG_CSV_CONSTANTS.get(getCsvKeySubstring("goods_damage_position")));
            final String goodsDamageReason = getStringFromDropdownItemConst(splitStrToken172(txt172Value, GOODS_DMG_CSV_CONSTANTS.get(getCsvKeySubstring("goods_damage_reason"))));
            final String goodsDamageTime = getStringFromDropdownItemConst(splitStrToken172(txt172Value, GOODS_DMG_CSV_CONSTANTS.get(getCsvKeySubstring("goods_damage_time"))));
            final String furtherAdds = splitStrToken172(txt172Value, GOODS_DMG_CSV_CONSTANTS.get(getCsvKeySubstring("further_additions")));
            final String deliFree = splitStrToken172(txt172Value, GOODS_DMG_CSV_CONSTANTS.get(getCsvKeySubstring("damage_reported_on_delivery_note")));
            // Only the exact text "yes" shows yes; a missing field ("" or "---") shows no.
            final String deliFreeAnswer = Objects.equals(deliFree, "yes") ? mContext.getString(R.string.yes) : mContext.getString(R.string.no);

            checklist.add(ChecklistItem.createDummy("gr_dateTime", 0, mContext.getString(R.string.cli_date_and_time), ChecklistItem.ValueType.STRING, dateAndTime, false));
            checklist.add(ChecklistItem.createDummy("amount_and_content", 1, mContext.getString(R.string.drvtask_lc_dr_amound_content), ChecklistItem.ValueType.STRING, amountAndContent, false));
            checklist.add(ChecklistItem.createDummy("goods_damage_position", 2, mContext.getString(R.string.tourstop_whereabouts_damaged_good), ChecklistItem.ValueType.STRING, goodDamagePos, false));
            checklist.add(ChecklistItem.createDummy("goods_damage_reason", 3, mContext.getString(R.string.tourstop_damaged_good_cause_of_damage), ChecklistItem.ValueType.STRING, goodsDamageReason, false));
            checklist.add(ChecklistItem.createDummy("goods_damage_time", 4, mContext.getString(R.string.tourstop_damaged_good_time), ChecklistItem.ValueType.STRING, goodsDamageTime, false));
            checklist.add(ChecklistItem.createDummy("further_additions", 5, mContext.getString(R.string.drvtask_lc_dr_cause_of_loss_remarks), ChecklistItem.ValueType.STRING, furtherAdds, false));
            checklist.add(ChecklistItem.createDummy("damage_reported_on_delivery_note", 6, mContext.getString(R.string.tourstop_damage_noted), ChecklistItem.ValueType.STRING, deliFreeAnswer, false));
            checklist.add(ChecklistItem.createDummy("gr_picture", 7,  mContext.getString(R.string.depcheck_damage_pic), ChecklistItem.ValueType.STRING, mContext.getString(R.string.cli_photos_sent), false));
            checklist.add(ChecklistItem.createDummy("gr_signature", 8,  mContext.getString(R.string.signature), ChecklistItem.ValueType.STRING, mContext.getString(R.string.cli_signature_sent), false));
        } catch (Exception ex) {
            // nop
        }
    };

    /**
     * Builds the goods damage ack. Field 170 is fixed to 25, 171 holds the date picker value, and
     * 172 holds a CSV text that starts with "#HM " and continues with LABEL:value; pairs. 174 and
     * 175 hold the ref ids of the photo and signature items that had files. Labels come from
     * GOODS_DMG_CSV_CONSTANTS by the last segment of the item id, and sent files become
     * attachments whose metadata shares one extEventTime.
     */
    AckDocumentFormatter mAckDocumentFormatterGoodsDmgReport = new AckDocumentFormatter() {
        @Override
        public FvDataList createAckDocument(int state, ArrayList<ChecklistItem> checklist, ArrayList<ChecklistItem> problemChecklist, ArrayList<ChecklistItem> startChecklist, String tourItemNo, String orderNo, String jobtypId, String ackStateString) {

            IFileSendMgr fiSeMgr = (IFileSendMgr) com.torlerel.rt.core.Runtime.getComponent("FiSeMgr");

            String csvValues = "#HM ";
            String title;
            String dateAndTime = "";
            List<String> refIds;
            List<Attachment> attachments = null;

            String refId174 = "";
            String refId175 = "";

            for (ChecklistItem i : checklist) {
                switch (i.getValueType()) {
                    case PICTURE:
                        if (fiSeMgr != null) {
                            refIds = fiSeMgr.sendFiles(i.getRefId());
                            // Photos record only their count; two sent photos add "FOTO:2;".
                            // Without the FiSeMgr component the item adds nothing.
                            int num = refIds.size();
                            title = GOODS_DMG_CSV_CONSTANTS.get(getCsvKeySubstring(i.getUniqueId()));
                            if (title == null) {
                                title = i.getName();
                            }
                            // cleanAndShortenTitle removes ':' from the label, so the first colon
                            // in the pair still separates label and value for splitStrToken172.
                            csvValues += cleanAndShortenTitle(title) + ":" + num + ";";
                            if (refIds.size() > 0) {
                                refId174 = i.getRefId();
                                attachments = AttachmentMetaMsgHelper.buildAttachmentsFromRefIds(attachments, refIds, title, Attachment.attachmentType.photo, Attachment.attachmentFileType.jpg);
                            }
                        }
                        break;
                    case SIGNATURE:
                        if (fiSeMgr != null) {
                            refIds = fiSeMgr.sendFiles(i.getRefId());
                            // Signatures record the first sent id, or nothing after the colon when
                            // none was sent.
                            String refid = refIds.isEmpty() ? "" : refIds.get(0);
                            title = GOODS_DMG_CSV_CONSTANTS.get(getCsvKeySubstring(i.getUniqueId()));
                            if (title == null) {
                                title = i.getName();
                            }
                            csvValues += cleanAndShortenTitle(title) + ":" + refid + ";";
                            if (refIds.size() > 0) {
                                refId175 = i.getRefId();
                                attachments = AttachmentMetaMsgHelper.buildAttachmentsFromRefIds(attachments, refIds, title, Attachment.attachmentType.signature, Attachment.attachmentFileType.png);
                            }
                        }
                        break;
                    // true and false become "yes" and "no", the texts that the parser and
                    // createStopInfoCheckList compare against, giving for example
                    // "LIEFERSCHEIN_VERM:yes;".
                    case BOOLEAN: {
                        String value = i.getValue() != null ? i.getValue() : "";
                        if (value.equals("true")) {
                            value = "yes";
                        } else if (value.equals("false")) {
                            value = "no";
                        }
                        csvValues += GOODS_DMG_CSV_CONSTANTS.get(getCsvKeySubstring(i.getUniqueId())) + ":" + value + ";";
                        break;
                    }
                    // The picker value is kept for field 171 before falling through.
                    // DATE_TIME_PICKER is neither a dropdown nor STRING, so nothing is added to
                    // the CSV for it.
                    case DATE_TIME_PICKER:
                        dateAndTime = i.getValue() != null ? i.getValue() : "";
                        // fall through
                    default: {
                        String value = i.getValue() != null ? i.getValue() : "";
                        if (i.getValueType() == ChecklistItem.ValueType.DROPDOWN || i.getValueType() == ChecklistItem.ValueType.DROPDOWN_ADVANCED) {
                            // The selected label is turned into a reasonN key and then into its
                            // CSV code. A selection without a key, such as a position choice, is
                            // written as its label.
                            DropdownChecklistItemHelper helper = new DropdownChecklistItemHelper(i.getValue());
                            value = helper.getSelectedItemValue(mContext);
                            if (value.equals(mContext.getString(R.string.drvtask_lc_dr_cause_of_loss_4))) {
                                value = "reason1";
                            } else if (value.equals(mContext.getString(R.string.drvtask_lc_dr_cause_of_loss_6))) {
                                value = "reason2";
                            } else if (value.equals(mContext.getString(R.string.drvtask_lc_dr_cause_of_loss_10))) {
                                value = "reason3";
                            } else if (value.equals(mContext.getString(R.string.drvtask_lc_dr_cause_of_loss_11))) {
                                value = "reason4";
                            } else if (value.equals(mContext.getString(R.string.drvtask_lc_dr_cause_of_loss_12))) {
                                value = "reason5";
                            } else if (value.equals(mContext.getString(R.string.drvtask_lc_dr_cause_of_loss_9))) {
                                value = "reason6";
                            } else if (value.equals(mContext.getString(R.string.tourstop_damaged_good_packaging_damaged))) {
                                value = "reasonhm1";
                            } else if (value.equals(mContext.getString(R.string.problem_product_goods_damaged))) {
                                value = "reasonhm2";
                            }
                            // The lookup by value succeeds for the reasonN keys, and for any label
                            // that happens to equal a map key.
                            if (GOODS_DMG_CSV_CONSTANTS.get(value) != null) {
                                csvValues += GOODS_DMG_CSV_CONSTANTS.get(getCsvKeySubstring(i.getUniqueId())) + ":" +
                                    GOODS_DMG_CSV_CONSTANTS.get(value) + ";";
                            } else {
                                csvValues += GOODS_DMG_CSV_CONSTANTS.get(getCsvKeySubstring(i.getUniqueId())) + ":" + value + ";";
                            }
                        }
                        if (i.getValueType() == ChecklistItem.ValueType.STRING) {
                            csvValues += GOODS_DMG_CSV_CONSTANTS.get(getCsvKeySubstring(i.getUniqueId())) + ":" + value + ";";
                        }
                        break;
                    }
                }
            }

            FvDataList docsList = new FvDataList("DocsList");
            FvDataList doc = new FvDataList("Doc");
            docsList.insertItem(doc);
            if (attachments != null) {
                String extEventTime = Long.toString(new Date().getTime() / 1000);
                AttachmentMetaMsgHelper.buildAndSendMetadata(tourItemNo, orderNo, jobtypId, ackStateString, null, extEventTime, attachments);
                docsList.insertItem(new FvDataString("extEventTime", extEventTime));
            }

            doc.insertItem(new FvDataString("170", String.valueOf(25)));
            doc.insertItem(new FvDataString("171", dateAndTime));
            doc.insertItem(new FvDataString("172", csvValues));
            doc.insertItem(new FvDataString("174", refId174));
            doc.insertItem(new FvDataString("175", refId175));

            return docsList;
        }
    };

    /**
     * Encodes the LHM counts into 170 as a flat comma list of code,value,value2 triples, writing
     * an empty side as 0; code 931 with value "3" and an empty value2 gives "931,3,0". Items with
     * both sides empty are left out. Other items, except TEXT_VIEW, then fill 171, 172, 174 and so
     * on in order. An empty or null checklist returns null.
     */
    AckDocumentFormatter mAckDocumentFormatterLHM = new AckDocumentFormatter() {
        @Override
        public FvDataList createAckDocument(int state, ArrayList<ChecklistItem> checklist, ArrayList<ChecklistItem> problemChecklist, ArrayList<ChecklistItem> startChecklist, String tourItemNo, String orderNo, String jobtypId, String ackStateString) {
            if(checklist == null || checklist.isEmpty()){
                return null;
            }
            final FvDataList fvDoc = new FvDataList("Doc");
            FvDataList docsList = new FvDataList("DocsList");

            String[] tagsForAppBefore = {
                    "170",
                    "171",
                    "172",
                    "174",
                    "175",
                    "177",
                    "179"
            };

            String value = "";
            for (ChecklistItem i : checklist) {
                if (i.getValueType() == ChecklistItem.ValueType.LHM_UP_DWN) {
                    if (!StringUtils.isEmpty(i.getValue()) || !StringUtils.isEmpty(i.getValue2())) {
                        value += (StringUtils.isEmpty(value) ? "" : ",") +
                                getNagelLhmAckIdFromUniqueId(i.getUniqueId()) + "," +
                                (StringUtils.isEmpty(i.getValue()) ? "0" : i.getValue()) + "," +
                                (StringUtils.isEmpty(i.getValue2()) ? "0" : i.getValue2());
                    }
                }
            }
            fvDoc.insertItem(new FvDataString("170", value));
            // Starts at 1 because 170 already holds the triple list.
            int tagsForAppBeforeIdx = 1;
            for (ChecklistItem i : checklist) {
                value = i.getValue();
                switch (i.getValueType()) {
                    case TEXT_VIEW:
                        break;
                    case LHM_UP_DWN:
                        break;
                    case PICTURE:
                    case SIGNATURE:
                    default:
                        if (tagsForAppBeforeIdx < tagsForAppBefore.length) {
                            if (value == null) {
                                value = "";
                            }
                            fvDoc.insertItem(new FvDataString(tagsForAppBefore[tagsForAppBeforeIdx], value));
                            ++tagsForAppBeforeIdx;
                        }
                        break;
                }
            }

            docsList.insertItem(fvDoc);
            return docsList;
        }
    };

    /**
     * Writes "suffix:yes;" or "suffix:no;" into 170 for each BOOLEAN item, where the suffix is the
     * item id after its last '_'. createCheckKeysCheckList builds ids as "key<idx>_<name2>", so
     * the suffix is the key's barcode. createKeyList4Description parses this text again from the
     * history.
     */
    AckDocumentFormatter mAckDocumentFormatterCheckKeys = new AckDocumentFormatter() {
        @Override
        public FvDataList createAckDocument(int state, ArrayList<ChecklistItem> checklist, ArrayList<ChecklistItem> problemChecklist,
                                            ArrayList<ChecklistItem> startchecklist, String tourItemNo, String orderNo, String jobtypId, String ackStateString) {
            String value = "";
            for (ChecklistItem i : checklist) {
                switch (i.getValueType()) {
                    case BOOLEAN:
                        String uid = i.getUniqueId();
                        String checked = i.getValue() != null ? i.getValue() : "";
                        if (checked.equals("true")) {
                            checked = "yes";
                        } else if (checked.equals("false")) {
                            checked = "no";
                        }
                        value += uid.substring(uid.lastIndexOf("_") + 1) + ":" + checked + ";";
                        break;
                }
            }

            FvDataList docsList = new FvDataList("DocsList");
            FvDataList fvDoc = new FvDataList("Doc");
            docsList.insertItem(fvDoc);
            fvDoc.insertItem(new FvDataString("170", value));

            return docsList;
        }
    };

    /**
     * TaskStatusChangeCallback for the tasks that complete a tour stop.
     */
    private final TaskStatusChangeCallback mStopEndStatusChangeCallback = new TaskStatusChangeCallback() {
        // The method is synchronized on this callback object, so stop completions through it run
        // one at a time.
        @Override
        public synchronized int onStatusChange(TaskContext taskContext, int state) {
            final ArrayList<ChecklistItem> checkList = taskContext.getTask().getChecklist();
            final String orderID = String.valueOf(taskContext.jobID);
            // State 3 completes the stop: shipment acks and the ack 15 document are sent, an
            // active route is cancelled, and the stop id text is cleared.
            if (state == 3)
            {
                completeTourStop(orderID, taskContext, checkList);
                // route is cancelled as soon as the tour stop is completed
                INaviMgr naviMgr = (INaviMgr) com.torlerel.rt.core.Runtime.getComponent("NaviMgr");
                if (naviMgr != null)
                {
                    naviMgr.cancelRouteIfActive();
                }
                setStopIdText2DataMgr("");
            }

            // Returns the tour id: the task's own job id for tour tasks, otherwise the tourID of
            // the StopContext registered under the job id. -42 marks a stop task that has no
            // registered context.
            if (taskContext.isTourTask) {
                return (int)taskContext.jobID;
            }
            StopContext stopContext = mState.stopContexts.get(orderID);
            if (stopContext != null)
            {
                return Integer.parseInt(stopContext.tourID);
            }
            Trace.e(TAG, "onStatusChange called for stop task without a StopContext");
            return -42;
        }
    };

    /**
     * Stop-level actions. START and REJECT send acks 1 and 2 with the matching state names; PAUSE
     * and RESUME send a SetAppState_REQ event to Orders instead of an ack; REPORT_PROBLEM formats
     * the stop's problem checklist and sends it as ack 16 with state ERRORS. It returns the tour
     * id parsed from the StopContext.
     */
    private final StopStatusChangeCallback mCustomStopStatusChangeCallback = new StopStatusChangeCallback() {
        @Override
        public int onStatusChange(StopContext stopContext, TourStop.Action action, TransactionManager tm, IAppEventSender sender) {
            final String orderID = String.valueOf(stopContext.jobID);
            if (action == TourStop.Action.START) {
                sendAllMissingAcks(orderID, "1", null, TourStop.State.STARTED.name());
            } else if (action == TourStop.Action.REJECT) {
                sendAllMissingAcks(orderID, "2", null, TourStop.State.REJECTED.name());
            } else if (action == TourStop.Action.PAUSE) {
                Messaging.trigger(ETFMessage.subscribedMessage(0, new AppEvent("Orders", "Job", "SetAppState_REQ",
                        new FvDataList.Builder("List")
                                .insertString("Ctx", "Renderer")
                                .insertString("JobID", orderID)
                                .insertString("AppState", TourStop.State.PAUSED.name())
                                .toFvList())));
            } else if (action == TourStop.Action.RESUME) {
                Messaging.trigger(ETFMessage.subscribedMessage(0, new AppEvent("Orders", "Job", "SetAppState_REQ",
                        new FvDataList.Builder("List")
                                .insertString("Ctx", "Renderer")
                                .insertString("JobID", orderID)
                                .insertString("AppState", TourStop.State.STARTED.name())
                                .toFvList())));
            } else if (action == TourStop.Action.REPORT_PROBLEM) {
                ArrayList<ChecklistItem> problemChecklist = stopContext.getProblemChecklist();
                TourContext tourContext = mState.tourContexts.get(stopContext.tourID);
                // A missing tour context or stop puts "n/a" into the attachment metadata.
                String tourIdText = tourContext != null ? tourContext.tourIdText : "n/a";
                String stopItemNo = stopContext.getStop() != null ? stopContext.getStop().getItemNo() : "n/a";
                FvDataList docsList = mAckDocProblemFormatter.createAckDocument(0, null, problemChecklist, null, tourIdText, stopItemNo, null, "16");
                // No document means the problem checklist was null or empty, and no ack is sent.
                if (docsList != null) {
                    FvDataString eventTime = docsList.findItem("extEventTime", FvDataString.class);
                    sendAllMissingAcks(orderID, "16", docsList.findItem("Doc", FvDataList.class), TourStop.State.ERRORS.name(), eventTime != null ? eventTime.getValue() : null);
                }
            }
            return Integer.parseInt(stopContext.tourID);
        }
    };

    /**
     * Returns the current driver name, or else the driver 1 id, or else a not-available text,
     * optionally with a driver label in front. localized picks resource strings over the fixed
     * literals; with no name, id "42", withLabel set and localized false the result is "Fahrer:
     * 42".
     */
    public static String getDriverNameOrId(Context context, boolean localized, boolean withLabel) {
        IDrvData compDrvData = (IDrvData) com.torlerel.rt.core.Runtime.getComponent("CompDrvData");
        DrvData driverData = compDrvData != null ? compDrvData.getDrvDataFromLoginOrTruck() : null;
        String driverNames = driverData != null ? driverData.getCurDriverName() : null;
        String driverId = driverData != null ? driverData.getCurDriver1Id() : null;

        String nyye = localized ? context.getString(R.string.asset_not_available) : "not available";
        if (TextUtils.isEmpty(driverNames)) {
            if (!TextUtils.isEmpty(driverId)) {
                driverNames = driverId;
            } else {
                driverNames = nyye;
            }
        }

        if (withLabel) {
            String driver = localized ? context.getString(R.string.driver) : "Fahrer";
            return driver + ": " + driverNames;
        }
        return driverNames;
    }

    /**
     * Builds one read-only text item that lists the planned vehicle and trailer ids, each on its
     * own line after a label; a missing id shows as nothing after its label.
     */
    private ArrayList<ChecklistItem> createTourStartChecklist(String truck2Couple, String trailer2Couple, ArrayList<ChecklistItem> checklist, Set<Integer> acksAlreadySent, int state) {
        ArrayList<ChecklistItem> tourStart = new ArrayList<>();
        final String vehicleName = "\n" +
                mContext.getString(R.string.label_vehicle) + " " +
                (StringUtils.isEmpty(truck2Couple) ? "" : truck2Couple) +
                "\n" +
                mContext.getString(R.string.label_trailer_semi) + " " +
                (StringUtils.isEmpty(trailer2Couple) ? "" : trailer2Couple);

        tourStart.add(ChecklistItem.createInstance("dc_vehicleName", 0, mContext.getString(R.string.slapp_planned_vehicles), ChecklistItem.ValueType.TEXT_VIEW, vehicleName, false, null));
        return tourStart;
    }

    /**
     * Job types 30 to 33 use this class's builders; any other type goes to the superclass, which
     * takes no tour type. createTour logs a null result as an unknown job type, and an
     * FvDataException, for example from a missing tpStateID, drops only that stop.
     */
    protected TourStop createTourStopForJobtyp(Integer tourType, int jobtypIntId, int jobPos, FvDataList jobtypStop, FvDataList histItem, final String orderID, final String jobItemNumber) throws FvDataException
    {
        switch (jobtypIntId) {
        case 30:
            return createTourStopForJobtyp30(tourType, jobPos, jobtypStop, histItem, orderID, jobItemNumber);

        case 31:
            return createTourStopForJobtyp31(tourType, jobPos, jobtypStop, histItem, orderID, jobItemNumber);

        case 32:
            return createTourStopForJobtyp32(tourType, jobPos, jobtypStop, histItem, orderID, jobItemNumber);

        case 33:
            return createTourStopForJobtyp33(tourType, jobPos, jobtypStop, histItem, orderID, jobItemNumber);

        default:
            return super.createTourStopForJobtyp(jobtypIntId, jobPos, jobtypStop, histItem, orderID, jobItemNumber);
        }
    }

    /**
     * Joins the non-empty parts with ", ": ("", "08:00", "10:00") gives "08:00, 10:00" and ("Mo",
     * "", "10:00") gives "Mo, 10:00".
     */
    private String buildTimeText(String firstText, String time1, String time2)
    {
        String result = "";

        if (StringUtils.isEmpty(firstText)) {
            firstText = "";
        }
        result = firstText;
        if (!StringUtils.isEmpty(time1))
        {
            result = result + (result.length() > 0 ? ", " + time1 : time1);
        }
        if (!StringUtils.isEmpty(time2))
        {
            result = result + (result.length() > 0 ? ", " + time2 : time2);
        }

        return result;
    }

    /**
     * Builds a loading stop. Its tasks are arrived, waiting time, start loading, transport (LHM
     * counts), any earlier goods damage reports from the history, a new damage report and loading
     * end. Address, priority and note fields follow. A server state of 0 becomes PICKUP_OK in the
     * parsed shipments. The StopContext, with a problem checklist, is registered under the job id.
     */
    private TourStop createTourStopForJobtyp30(Integer tourType, int jobPos, FvDataList jobtypStop, FvDataList histItem, final String orderID, final String jobItemNumber) throws FvDataException
    {
        final String jobId = jobtypStop.getFeature();
        final String stateID = jobtypStop.getItemOrThrow("tpStateID").getValue();
        final String appState = jobtypStop.getValueAsString("tpAppState", TourStop.State.OPEN.name());
        final Set<Integer> acksAlreadySent = getAcksThatAreAlreadySent(histItem);
        final String itemNo = jobtypStop.findValueAsString("tpItemNo", "n/a");
        final String stopLabelName = jobtypStop.findValueAsString("DocTp/27_71", null);
        final int type = Shipment.SHIPMENT_TYPE_LOADING;
        final Integer initialState = SHIPMENT_STATE_NAGEL_PICKUP_OK;
        List<Consignment> consignments = createConsignments(jobtypStop, type, initialState);
        final int openShipments = countOpenShipmentsForScan(consignments);

        ArrayList<Task> tasks = new ArrayList<>();
        Task taskArrived = createTaskArrived(jobId, acksAlreadySent);
        tasks.add(taskArrived);

        Task taskWaitingTime = createTaskWaitingTime(jobId, acksAlreadySent, taskArrived.getUniqueId());
        // Waiting is disabled with a hint once ack 10, the start loading ack, is in the history
        // but ack 11, the waiting end ack, is not.
        if (acksAlreadySent != null && acksAlreadySent.contains(10) && !acksAlreadySent.contains(11)) {
            taskWaitingTime.setTaskDisabled(true);
            taskWaitingTime.setTaskDisabledStrRes(R.string.nagel_wait_disabled_loading_hint);
        }
        tasks.add(taskWaitingTime);

        Task taskStartLoading = createTaskStartLoading(jobId, acksAlreadySent, taskArrived.getUniqueId());
        tasks.add(taskStartLoading);

        Task taskTransport = createTaskTransport(jobtypStop, jobId, acksAlreadySent, null, true, 0, taskStartLoading.getUniqueId(), itemNo, jobItemNumber, consignments, false);
        tasks.add(taskTransport);

        int numberOfGoodsDmg = 0;

        // Each earlier damage report in the history becomes a completed read-only task. The
        // returned count becomes the new report's id suffix, goods_damage_<count>, so the new task
        // does not take a history task's id.
        if ( findAckHistoryDoc(histItem, "12") != null) {
            numberOfGoodsDmg = addHistoryTaskGoodsDamage(tasks, histItem, jobId);
        }
        final Task taskGoodsDamage = createTaskGoodsDamageReport(jobId, jobtypStop, acksAlreadySent, histItem, itemNo, jobItemNumber, numberOfGoodsDmg);
        final ArrayList<String> taskGoodsDamage_predecessors = new ArrayList<>();
        taskGoodsDamage_predecessors.add(taskStartLoading.getUniqueId());
        // The new damage report can only be done after start loading.
        taskGoodsDamage.setPredecessors(taskGoodsDamage_predecessors);
        tasks.add(taskGoodsDamage);


        final String stopName = jobtypStop.findValueAsString("DocTp/165", "n/a");

        Task taskWarenTransportDocument = createTaskStopInfo(tourType, jobtypStop, jobId, acksAlreadySent, taskStartLoading.getUniqueId(), null, histItem, stopName, "loading_end");
        // The loading end task is disabled, with an open shipment hint, while any shipment is
        // still OPEN.
        if (openShipments>0) {
            taskWarenTransportDocument.setTaskDisabled(true);
            taskWarenTransportDocument.setTaskDisabledStrRes(R.string.lc_open_shipment_error);
        } else {
            taskWarenTransportDocument.setTaskDisabled(false);
            taskWarenTransportDocument.setTaskDisabledStrRes(0);
        }
        tasks.add(taskWarenTransportDocument);

        final String name = jobtypStop.findValueAsString("DocTp/171", "n/a");
        final String street = jobtypStop.findValueAsString("DocTp/172", "n/a");
        final String postcode = jobtypStop.findValueAsString("DocTp/175", "n/a");
        final String city = jobtypStop.findValueAsString("DocTp/177", "n/a");
        final String country = jobtypStop.findValueAsString("DocTp/174", "n/a");
        final ArrayList<String> phoneNumbers = new ArrayList<>();
        // Priority codes 1, 2, 3 and 11 show their label followed by the HTML-encoded time text,
        // while 5, 6 and 12 show a label only. Each of these sets the priority icon; the default
        // "0" or an unknown code leaves both note and icon empty.
        final String priorityTime = jobtypStop.findValueAsString("DocTp/27_32", "0");
        final String delivery_time2cust = buildTimeText(jobtypStop.findValueAsString("DocTp/27_33", ""), jobtypStop.findValueAsString("DocTp/27_41", ""), jobtypStop.findValueAsString("DocTp/27_42", ""));
        int stopPriorityIconResId = 0;
        String priorityNote = "";
        String deliveryNote = "";
        if (priorityTime.equals("1")) {
            deliveryNote = mContext.getString(R.string.leclerc_priority_time_1) + ": " + TextUtils.htmlEncode(delivery_time2cust);
            stopPriorityIconResId = eu.ralvara.app.R.drawable.ic_priority_time;
        } else if (priorityTime.equals("2")) {
            deliveryNote = mContext.getString(R.string.leclerc_priority_time_2) + ": " + TextUtils.htmlEncode(delivery_time2cust);
            stopPriorityIconResId = eu.ralvara.app.R.drawable.ic_priority_time;
        } else if (priorityTime.equals("3")) {
            deliveryNote = mContext.getString(R.string.leclerc_priority_time_3) + ": " + TextUtils.htmlEncode(delivery_time2cust);
            stopPriorityIconResId = eu.ralvara.app.R.drawable.ic_priority_time;
        } else if (priorityTime.equals("5")) {
            deliveryNote = mContext.getString(R.string.leclerc_priority_time_5a);
            stopPriorityIconResId = eu.ralvara.app.R.drawable.ic_priority_time;
        } else if (priorityTime.equals("6")) {
            deliveryNote = mContext.getString(R.string.leclerc_priority_time_6a);
            stopPriorityIconResId = eu.ralvara.app.R.drawable.ic_priority_time;
        } else if (priorityTime.equals("11")) {
            deliveryNote = mContext.getString(R.string.leclerc_priority_time_11) + ": " + TextUtils.htmlEncode(delivery_time2cust);
            stopPriorityIconResId = eu.ralvara.app.R.drawable.ic_priority_time;
        } else if (priorityTime.equals("12")) {
            deliveryNote = mContext.getString(R.string.leclerc_priority_time_12a);
            stopPriorityIconResId = eu.ralvara.app.R.drawable.ic_priority_time;
        }
        // The result always starts with "<br>", so the default "0" gives exactly "<br>".
        priorityNote = "<br>" + (priorityTime.isEmpty() ? "" : deliveryNote);

        final String note = jobtypStop.findValueAsString("DocTp/182", "");
        // The note is HTML-escaped before newlines become <br>, so markup typed into the note is
        // shown as text.
        final String noteHtml = "<big><font color=\"" + mTitleColor + "\">" + mContext.getString(R.string.job_collect) + "</font></big>" +
                "<br><br>" +
                "<big><font color=\"" + mTitleColor + "\">" + mContext.getString(R.string.job_description) + "</font></big> <br> <br>" +
                TextUtils.htmlEncode(note).replace("\n", "<br>");

        // Field names are passed as 188, then 187, and the result is read as [0] for latitude and
        // [1] for longitude.
        final Double[] lonLat = parseLatLonFromTokens(jobtypStop, "DocTp/188", "DocTp/187");

        // Registered under the job id, where mStopEndStatusChangeCallback and completeTourStop
        // find it when the stop is completed.
        final StopContext stopContext = new StopContext(mState, Long.parseLong(jobId), orderID, 30, mCustomStopStatusChangeCallback, itemNo, histItem);

        stopContext.setProblemCheckList(createProblemChecklist(jobtypStop));

        mState.stopContexts.put(jobId, stopContext);

        TourStop ts = new TourStop();
        ts.rejectedButtonTxtStrRes = R.string.scalabrin_reject_job;
        ts.rejectedConfirmTxtStrRes = R.string.sclabrin_reject_stop_confirm;
        ts.setUniqueId(jobId);
        ts.setStopType(mContext.getString(R.string.job_collect));
        ts.setStopSubType(null);
        ts.setItemNo(itemNo);
        ts.setStopLabelName(stopLabelName);
        ts.setName(name);
        ts.setStreet(street);
        ts.setPostcode(postcode);
        ts.setCity(city);
        ts.setCountry(country);
        ts.setPhoneNumbers(phoneNumbers);
        ts.setLat(lonLat[0]);
        ts.setLng(lonLat[1]);
        ts.setArrivalPlanned(null);
        ts.setDeparturePlanned(null);
        ts.setArrivalEta(null);
        ts.setDepartureEta(null);
        ts.setPriorityNote(priorityNote);
        ts.setNote(note);
        ts.setNoteHtml(noteHtml);
        ts.setTasks(tasks);
        ts.setSortOrder(jobPos);
        ts.setState(tourStopStateFromString(appState, TourStop.State.OPEN));
        ts.setStateText(jobStateToText(stateID, 30));
        ts.setProblemChecklist(stopContext.getProblemChecklist());
        ts.setPausable(true);
        ts.setPriorityIconResId(stopPriorityIconResId);
        ts.setShipments(null);
        ts.setConsignments(consignments);
        ts.setNumConsignments2Show(0);
        // Consignments are ready only after ack 10 was sent and while the end task is not in state
        // 3.
        ts.setAreConsignmentsReady(areConsignmentsReady(acksAlreadySent, taskWarenTransportDocument.getState()));
        // The shipment states the driver can choose on a loading stop: open plus the three pickup
        // results.
        ShipmentStates possibleShipmentStates = new ShipmentStates();
        possibleShipmentStates.addState(new ShipmentState(type, SHIPMENT_STATE_NAGEL_OPEN, 0, R.string.frigo_shipment_state_open, 0));
        possibleShipmentStates.addState(new ShipmentState(type, SHIPMENT_STATE_NAGEL_PICKUP_OK, 1, R.string.shipments_lc_state_verladen, 1));
        possibleShipmentStates.addState(new ShipmentState(type, SHIPMENT_STATE_NAGEL_PICKUP_PARTIAL, 2, R.string.shipments_lc_state_teilverl, 2));
        possibleShipmentStates.addState(new ShipmentState(type, SHIPMENT_STATE_NAGEL_PICKUP_FAILED, 2, R.string.shipments_lc_state_nichtverl, 3));
        ts.setPossibleShipmentStates(possibleShipmentStates);
        ts.setCustomerShipmentType(Shipment.CustomerShipmentType.VIEW_TYPE_NAGEL);
        stopContext.setStop(ts);
        return ts;
    }

    /**
     * Builds a delivery stop with the same task order as loading, but with start unloading and
     * with the LHM planned values prefilled on the unloading side. Its end task shows how many
     * shipments are in DELIVERY_OK compared with the total. There is no problem checklist, the
     * problem button is hidden, and consignments open after start unloading.
     */
    private TourStop createTourStopForJobtyp31(Integer tourType, int jobPos, FvDataList jobtypStop, FvDataList histItem, final String orderID, final String jobItemNumber) throws FvDataException
    {
        final String jobId = jobtypStop.getFeature();
        final String stateID = jobtypStop.getItemOrThrow("tpStateID").getValue();
        final String appState = jobtypStop.getValueAsString("tpAppState", TourStop.State.OPEN.name());
        final Set<Integer> acksAlreadySent = getAcksThatAreAlreadySent(histItem);
        final String itemNo = jobtypStop.findValueAsString("tpItemNo", "n/a");
        final String stopLabelName = jobtypStop.findValueAsString("DocTp/27_71", null);
        final int type = Shipment.SHIPMENT_TYPE_UNLOADING;
        final Integer initialState = SHIPMENT_STATE_NAGEL_DELIVERY_OK;
        List<Consignment> consignments = createConsignments(jobtypStop, type, initialState);
        final int openShipments = countOpenShipmentsForScan(consignments);

        ArrayList<Task> tasks = new ArrayList<>();
        Task taskArrived = createTaskArrived(jobId, acksAlreadySent);
        tasks.add(taskArrived);

        Task taskWaitingTime = createTaskWaitingTime(jobId, acksAlreadySent, taskArrived.getUniqueId());
        if (acksAlreadySent != null && acksAlreadySent.contains(10) && !acksAlreadySent.contains(11)) {
            taskWaitingTime.setTaskDisabled(true);
            taskWaitingTime.setTaskDisabledStrRes(R.string.nagel_wait_disabled_hint);
        }
        tasks.add(taskWaitingTime);

        Task taskStartUnloading = createTaskStartUnloading(jobId, acksAlreadySent, taskArrived.getUniqueId());
        tasks.add(taskStartUnloading);

        Task taskTransport = createTaskTransport(jobtypStop, jobId, acksAlreadySent, null, true, 0, taskStartUnloading.getUniqueId(), itemNo, jobItemNumber, consignments, true);
        tasks.add(taskTransport);

        int numberOfGoodsDmg = 0;
        if ( findAckHistoryDoc(histItem, "12") != null) {
            numberOfGoodsDmg = addHistoryTaskGoodsDamage(tasks, histItem, jobId);
        }
        final Task taskGoodsDamage = createTaskGoodsDamageReport(jobId, jobtypStop, acksAlreadySent, histItem, itemNo, jobItemNumber, numberOfGoodsDmg);
        final ArrayList<String> taskGoodsDamage_predecessors = new ArrayList<>();
        taskGoodsDamage_predecessors.add(taskStartUnloading.getUniqueId());
        taskGoodsDamage.setPredecessors(taskGoodsDamage_predecessors);
        tasks.add(taskGoodsDamage);

        String cabinet = jobtypStop.findValueAsString("DocTp/27_38", "0");
        final String stopName = jobtypStop.findValueAsString("DocTp/165", "n/a");
        // DELIVERY_OK is passed as the state counted as delivered, and the cabinet value from
        // 27_38 is passed as the type argument.
        Task taskWarenTransportDocument = createTaskStopInfo(tourType, jobtypStop, jobId, acksAlreadySent, taskStartUnloading.getUniqueId(), cabinet, consignments, SHIPMENT_STATE_NAGEL_DELIVERY_OK, SHIPMENT_STATE_NAGEL_DELIVERY_PARTIAL, histItem, stopName, "unloading_end");
        if (openShipments>0) {
            taskWarenTransportDocument.setTaskDisabled(true);
            taskWarenTransportDocument.setTaskDisabledStrRes(R.string.lc_open_shipment_error);
        } else {
            taskWarenTransportDocument.setTaskDisabled(false);
            taskWarenTransportDocument.setTaskDisabledStrRes(0);
        }
        // Unlike loading, the delivery end task also waits for the transport task.
        ArrayList<String> taskWarenTransportDocument_predecessors = new ArrayList<>();
        taskWarenTransportDocument_predecessors.add(taskTransport.getUniqueId());
        taskWarenTransportDocument.setPredecessors(taskWarenTransportDocument_predecessors);
        tasks.add(taskWarenTransportDocument);

        final String name = stopName;
        final String street = jobtypStop.findValueAsString("DocTp/166", "n/a");
        final String postcode = jobtypStop.findValueAsString("DocTp/169", "n/a");
        final String city = jobtypStop.findValueAsString("DocTp/170", "n/a");
        final String country = jobtypStop.findValueAsString("DocTp/168", "n/a");
        final ArrayList<String> phoneNumbers = new ArrayList<>();
        final String priorityTime = jobtypStop.findValueAsString("DocTp/27_32", "0");
        final String delivery_time2cust = buildTimeText(jobtypStop.findValueAsString("DocTp/27_33", ""), jobtypStop.findValueAsString("DocTp/27_41", ""), jobtypStop.findValueAsString("DocTp/27_42", ""));
        int stopPriorityIconResId = 0;
        String priorityNote = "";
        String deliveryNote = "";
        if (priorityTime.equals("1")) {
            deliveryNote = mContext.getString(R.string.leclerc_priority_time_1) + ": " + TextUtils.htmlEncode(delivery_time2cust);
            stopPriorityIconResId = eu.ralvara.app.R.drawable.ic_priority_time;
        } else if (priorityTime.equals("2")) {
            deliveryNote = mContext.getString(R.string.leclerc_priority_time_2) + ": " + TextUtils.htmlEncode(delivery_time2cust);
            stopPriorityIconResId = eu.ralvara.app.R.drawable.ic_priority_time;
        } else if (priorityTime.equals("3")) {
            deliveryNote = mContext.getString(R.string.leclerc_priority_time_3) + ": " + TextUtils.htmlEncode(delivery_time2cust);
            stopPriorityIconResId = eu.ralvara.app.R.drawable.ic_priority_time;
        } else if (priorityTime.equals("5")) {
            deliveryNote = mContext.getString(R.string.leclerc_priority_time_5a);
            stopPriorityIconResId = eu.ralvara.app.R.drawable.ic_priority_time;
        } else if (priorityTime.equals("6")) {
            deliveryNote = mContext.getString(R.string.leclerc_priority_time_6a);
            stopPriorityIconResId = eu.ralvara.app.R.drawable.ic_priority_time;
        } else if (priorityTime.equals("11")) {
            deliveryNote = mContext.getString(R.string.leclerc_priority_time_11) + ": " + TextUtils.htmlEncode(delivery_time2cust);
            stopPriorityIconResId = eu.ralvara.app.R.drawable.ic_priority_time;
        } else if (priorityTime.equals("12")) {
            deliveryNote = mContext.getString(R.string.leclerc_priority_time_12a);
            stopPriorityIconResId = eu.ralvara.app.R.drawable.ic_priority_time;
        }
        priorityNote = "<br>" + (priorityTime.isEmpty() ? "" : deliveryNote);

        final String note = jobtypStop.findValueAsString("DocTp/182", "");
        final String noteHtml = "<big><font color=\"" + mTitleColor + "\">" + mContext.getString(R.string.job_deliver) + "</font></big>" +
                "<br><br>" +
                "<big><font color=\"" + mTitleColor + "\">" + mContext.getString(R.string.job_description) + "</font></big> <br> <br>" +
                TextUtils.htmlEncode(note).replace("\n", "<br>");

        // The coordinates come from fields 185 and 183, unlike the loading stop's 188 and 187.
        final Double[] lonLat = parseLatLonFromTokens(jobtypStop, "DocTp/185", "DocTp/183");

        final StopContext stopContext = new StopContext(mState, Long.parseLong(jobId), orderID, 31, mCustomStopStatusChangeCallback, itemNo, histItem);

        stopContext.setProblemCheckList(null);

        mState.stopContexts.put(jobId, stopContext);

        TourStop ts = new TourStop();
        ts.setUniqueId(jobId);
        ts.setStopType(mContext.getString(R.string.job_deliver));
        ts.setStopSubType(null);
        ts.setItemNo(itemNo);
        ts.setStopLabelName(stopLabelName);
        ts.setName(name);
        ts.setStreet(street);
        ts.setPostcode(postcode);
        ts.setCity(city);
        ts.setCountry(country);
        ts.setPhoneNumbers(phoneNumbers);
        ts.setLat(lonLat[0]);
        ts.setLng(lonLat[1]);
        ts.setArrivalPlanned(null);
        ts.setDeparturePlanned(null);
        ts.setArrivalEta(null);
        ts.setDepartureEta(null);
        ts.setPriorityNote(priorityNote);
        ts.setNote(note);
        ts.setNoteHtml(noteHtml);
        ts.setTasks(tasks);
        ts.setSortOrder(jobPos);
        ts.setState(tourStopStateFromString(appState, TourStop.State.OPEN));
        ts.setStateText(jobStateToText(stateID, 31));
        ts.setProblemChecklist(null);
        ts.problemButtonVisible = false;
        ts.setPausable(true);
        ts.setPriorityIconResId(stopPriorityIconResId);
        ts.setShipments(null);
        stopContext.setStop(ts);
        ts.setConsignments(consignments);
        ts.setNumConsignments2Show(0);
        ts.setAreConsignmentsReady(areConsignmentsReady(acksAlreadySent, taskWarenTransportDocument.getState()));
        ShipmentStates possibleShipmentStates = new ShipmentStates();
        possibleShipmentStates.addState(new ShipmentState(type, SHIPMENT_STATE_NAGEL_OPEN, 0, R.string.frigo_shipment_state_open, 0));
        possibleShipmentStates.addState(new ShipmentState(type, SHIPMENT_STATE_NAGEL_DELIVERY_OK, 1, R.string.shipments_lc_state_zugest, 1));
        possibleShipmentStates.addState(new ShipmentState(type, SHIPMENT_STATE_NAGEL_DELIVERY_PARTIAL, 2, R.string.shipments_lc_state_teilzug, 2));
        possibleShipmentStates.addState(new ShipmentState(type, SHIPMENT_STATE_NAGEL_DELIVERY_FAILED, 2, R.string.shipments_lc_state_nichtzug, 3));
        ts.setPossibleShipmentStates(possibleShipmentStates);
        ts.setCustomerShipmentType(Shipment.CustomerShipmentType.VIEW_TYPE_NAGEL);
        // Consignments open after the start unloading task.
        ts.setOpenConsignmentsAfterTask(taskStartUnloading.getUniqueId());
        return ts;
    }

    /**
     * Builds a key check stop whose single check-keys task also completes the stop. Shipments keep
     * their server state and feed only the key checklist and the description; they are not shown
     * as consignments. The description lists the keys, or, after completion, each key with its
     * checked status from the history.
     */
    private TourStop createTourStopForJobtyp32(Integer tourType, int jobPos, FvDataList jobtypStop, FvDataList histItem, final String orderID, final String jobItemNumber) throws FvDataException
    {
        final String jobId = jobtypStop.getFeature();
        final String stateID = jobtypStop.getItemOrThrow("tpStateID").getValue();
        final String appState = jobtypStop.getValueAsString("tpAppState", TourStop.State.OPEN.name());
        final Set<Integer> acksAlreadySent = getAcksThatAreAlreadySent(histItem);
        final String itemNo = jobtypStop.findValueAsString("tpItemNo", "n/a");
        final String stopLabelName = jobtypStop.findValueAsString("DocTp/27_71", null);

        List<Consignment> consignments = createConsignments(jobtypStop, Shipment.SHIPMENT_TYPE_LOADING, null);

        ArrayList<Task> tasks = new ArrayList<>();
        final Task taskCheckKeys = createTaskCheckKeys(tourType, jobtypStop, jobId, acksAlreadySent, null, consignments, histItem);
        tasks.add(taskCheckKeys);

        final String name = jobtypStop.findValueAsString("DocTp/171", "n/a");
        final String street = jobtypStop.findValueAsString("DocTp/172", "n/a");
        final String postcode = jobtypStop.findValueAsString("DocTp/175", "n/a");
        final String city = jobtypStop.findValueAsString("DocTp/177", "n/a");
        final String country = jobtypStop.findValueAsString("DocTp/174", "n/a");
        final ArrayList<String> phoneNumbers = new ArrayList<>();
        final String priorityTime = jobtypStop.findValueAsString("DocTp/27_32", "0");
        final String delivery_time2cust = buildTimeText(jobtypStop.findValueAsString("DocTp/27_33", ""), jobtypStop.findValueAsString("DocTp/27_41", ""), jobtypStop.findValueAsString("DocTp/27_42", ""));
        int stopPriorityIconResId = 0;
        String priorityStringPart = "";
        String deliveryNote = "";
        if (priorityTime.equals("1")) {
            deliveryNote = mContext.getString(R.string.leclerc_priority_time_1) + ": " + TextUtils.htmlEncode(delivery_time2cust);
            stopPriorityIconResId = eu.ralvara.app.R.drawable.ic_priority_time;
        } else if (priorityTime.equals("2")) {
            deliveryNote = mContext.getString(R.string.leclerc_priority_time_2) + ": " + TextUtils.htmlEncode(delivery_time2cust);
            stopPriorityIconResId = eu.ralvara.app.R.drawable.ic_priority_time;
        } else if (priorityTime.equals("3")) {
            deliveryNote = mContext.getString(R.string.leclerc_priority_time_3) + ": " + TextUtils.htmlEncode(delivery_time2cust);
            stopPriorityIconResId = eu.ralvara.app.R.drawable.ic_priority_time;
        } else if (priorityTime.equals("5")) {
            deliveryNote = mContext.getString(R.string.leclerc_priority_time_5a);
            stopPriorityIconResId = eu.ralvara.app.R.drawable.ic_priority_time;
        } else if (priorityTime.equals("6")) {
            deliveryNote = mContext.getString(R.string.leclerc_priority_time_6a);
            stopPriorityIconResId = eu.ralvara.app.R.drawable.ic_priority_time;
        } else if (priorityTime.equals("11")) {
            deliveryNote = mContext.getString(R.string.leclerc_priority_time_11) + ": " + TextUtils.htmlEncode(delivery_time2cust);
            stopPriorityIconResId = eu.ralvara.app.R.drawable.ic_priority_time;
        } else if (priorityTime.equals("12")) {
            deliveryNote = mContext.getString(R.string.leclerc_priority_time_12a);
            stopPriorityIconResId = eu.ralvara.app.R.drawable.ic_priority_time;
        }
        priorityStringPart = "<br>" + (priorityTime.isEmpty() ? "" : deliveryNote);

        // Before ack 15 this is the list of key names; after it, the per-key status from the
        // stored check result.
        final String customerItemNumber = createKeyList4Description(consignments, histItem);
        final String note = jobtypStop.findValueAsString("DocTp/182", "");
        final String noteHtml = "<big><font color=\"" + mTitleColor + "\">" + mContext.getString(R.string.job_keys) + "</font></big>" +
                "<br>" +
                customerItemNumber +
                "<br><br>" +
                "<big><font color=\"" + mTitleColor + "\">" + mContext.getString(R.string.job_description) + "</font></big> <br> <br>" +
                TextUtils.htmlEncode(note).replace("\n", "<br>");

        final Double[] lonLat = parseLatLonFromTokens(jobtypStop, "DocTp/188", "DocTp/187");

        final StopContext stopContext = new StopContext(mState, Long.parseLong(jobId), orderID, 32, mCustomStopStatusChangeCallback, itemNo, histItem);

        stopContext.setProblemCheckList(null);

        taskCheckKeys.setSuppressProblems(true);

        mState.stopContexts.put(jobId, stopContext);

        TourStop ts = new TourStop();
        ts.setUniqueId(jobId);
        ts.setStopType(mContext.getString(R.string.job_keys));
        ts.setStopSubType(null);
        ts.setItemNo(itemNo);
        ts.setStopLabelName(stopLabelName);
        ts.setName(name);
        ts.setStreet(street);
        ts.setPostcode(postcode);
        ts.setCity(city);
        ts.setCountry(country);
        ts.setPhoneNumbers(phoneNumbers);
        ts.setLat(lonLat[0]);
        ts.setLng(lonLat[1]);
        ts.setArrivalPlanned(null);
        ts.setDeparturePlanned(null);
        ts.setArrivalEta(null);
        ts.setDepartureEta(null);
        ts.setPriorityNote(priorityStringPart);
        ts.setNote(note);
        ts.setNoteHtml(noteHtml);
        ts.setTasks(tasks);
        ts.setSortOrder(jobPos);
        ts.setState(tourStopStateFromString(appState, TourStop.State.OPEN));
        ts.setStateText(jobStateToText(stateID, 32));
        ts.setProblemChecklist(null);
        ts.problemButtonVisible = false;
        ts.setPausable(true);
        ts.setPriorityIconResId(stopPriorityIconResId);
        ts.setShipments(null);
        ts.setConsignments(null);
        ts.setNumConsignments2Show(0);
        stopContext.setStop(ts);
        return ts;
    }

    /**
     * Builds the key list for the stop description, from the ack history once the keys were checked.
     */
    private String createKeyList4Description(final List<Consignment> keys, final FvDataList histItem){
        // Only the first ack 15 entry that has a DocAck is used. Its 170 text, such as
        // "B1:yes;B2:no;", becomes one line per key, "name (B1) Status: OK" or "name (B2) Status:
        // -", joined by <br>. A token without exactly one colon shows as an ERROR line.
        final FvDataList subitems = (histItem != null) ? histItem.getItem("SubItems", FvDataList.class) : null;
        if (subitems != null) {
            for (IFvData subitem : subitems) {
                FvDataList subItemDataList = (FvDataList) subitem;
                final String ackState = subItemDataList.getValueAsString("ackState", "n/a");
                switch (ackState) {
                    case "15": {
                        final FvDataList ackDodListFromHist = subItemDataList.getItem("DocAck", FvDataList.class);
                        if (ackDodListFromHist != null) {
                            String notes170 = ackDodListFromHist.getValueAsString("170", "");
                            String[] keys170 = notes170.split(";");
                            String customerItemNumber = "";
                            for (String key : keys170) {
                                String[] keyElements = key.split(":");
                                if (keyElements.length == 2) {
                                    customerItemNumber +=
                                        (customerItemNumber.length() > 0 ? "<br>" : "") +
                                            findKeyNameFromBarcode(keyElements[0], keys) + " " +
                                            mContext.getString(R.string.label_status) + ": " +
                                            translateKeyStatus(keyElements[1]);
                                } else {
                                    customerItemNumber +=
                                        (customerItemNumber.length() > 0 ? "<br>" : "") +
                                            "ERROR: " + key;
                                }
                            }
                            return customerItemNumber;
                        }
                    }
                    // A 15 entry without DocAck falls through to default and the search goes on.
                    default:
                        break;
                }
            }
        }
        // Without a stored result, each shipment's key name is listed, separated by ",<br>"; null
        // keys give an empty string.
        if (keys == null) {
            return "";
        }
        String result = "";
        List<Consignment> consignmentKeys = keys;
        for (Consignment consignment : consignmentKeys) {
            for (Shipment shipment : consignment.getShipments()) {
                final String keyName = getKeyNameFromShipment(shipment);
                result += ((result.length() > 0) ? ",<br>" : "") + keyName;
            }
        }
        return result;
    }

    /**
     * Only "yes" maps to the OK label; anything else, including "no", shows "-".
     */
    private String translateKeyStatus(final String keyStatus) {
        if ("yes".equals(keyStatus)) {
            return mContext.getString(R.string.option_ok);
        } else {
            return "-";
        }
    }

    /**
     * Looks for the shipment whose name2 equals the barcode and returns its display name; an
     * unmatched or empty barcode, or null keys, return the barcode itself.
     */
    private String findKeyNameFromBarcode(final String barcode, final List<Consignment> keys) {
        if (keys != null) {
            if (!StringUtils.isEmpty(barcode)) {
                List<Consignment> consignmentKeys = keys;
                for (Consignment consignment : consignmentKeys) {
                    for (Shipment shipment : consignment.getShipments()) {
                        final String name2 = shipment.getName2();
                        if (barcode.equals(name2)) {
                            return getKeyNameFromShipment(shipment);
                        }
                    }
                }
            }
        }
        return barcode;
    }

    /**
     * The display name is "product (name2)"; a null shipment gives null.
     */
    private String getKeyNameFromShipment(final Shipment shipment) {
        return shipment == null ? null : shipment.getProductName() + " (" + shipment.getName2() + ")";
    }

    /**
     * Job type 33 uses the return trip label; every other type uses the accept label.
     */
    @Override
    public int getArrivedButtonTxtStringResource(int jobType)
    {
        switch (jobType) {
            case 33:
                return R.string.slapp_start_return_trip;
        }
        return R.string.tourstop_label_accept;
    }

    /**
     * Builds the depot stop, whose single depot-reached task completes the stop. Consignments,
     * shipment states, problem checklist and plain note are all null; only the HTML note is
     * filled.
     */
    private TourStop createTourStopForJobtyp33(Integer tourType, int jobPos, FvDataList jobtypStop, FvDataList histItem, final String orderID, final String jobItemNumber) throws FvDataException {
        final String jobId = jobtypStop.getFeature();
        final String stateID = jobtypStop.getItemOrThrow("tpStateID").getValue();
        final String appState = jobtypStop.getValueAsString("tpAppState", TourStop.State.OPEN.name());
        final Set<Integer> acksAlreadySent = getAcksThatAreAlreadySent(histItem);
        final String itemNo = jobtypStop.findValueAsString("tpItemNo", "n/a");
        final String stopLabelName = jobtypStop.findValueAsString("DocTp/27_71", null);
        ArrayList<Task> tasks = new ArrayList<>();

        final Task taskDepotReached = createTaskDepotReached(tourType, jobtypStop, jobId, acksAlreadySent, null, histItem);
        tasks.add(taskDepotReached);

        final String name = jobtypStop.findValueAsString("DocTp/165", "n/a");
        final String street = jobtypStop.findValueAsString("DocTp/166", "n/a");
        final String postcode = jobtypStop.findValueAsString("DocTp/169", "n/a");
        final String city = jobtypStop.findValueAsString("DocTp/170", "n/a");
        final String country = jobtypStop.findValueAsString("DocTp/168", "n/a");
        final ArrayList<String> phoneNumbers = new ArrayList<>();
        final String priorityTime = jobtypStop.findValueAsString("DocTp/27_32", "0");
        final String delivery_time2cust = buildTimeText(jobtypStop.findValueAsString("DocTp/27_33", ""), jobtypStop.findValueAsString("DocTp/27_41", ""), jobtypStop.findValueAsString("DocTp/27_42", ""));
        int stopPriorityIconResId = 0;
        String priorityStringPart = "";
        String deliveryNote = "";
        if (priorityTime.equals("1")) {
            deliveryNote = mContext.getString(R.string.leclerc_priority_time_1) + ": " + TextUtils.htmlEncode(delivery_time2cust);
            stopPriorityIconResId = eu.ralvara.app.R.drawable.ic_priority_time;
        } else if (priorityTime.equals("2")) {
            deliveryNote = mContext.getString(R.string.leclerc_priority_time_2) + ": " + TextUtils.htmlEncode(delivery_time2cust);
            stopPriorityIconResId = eu.ralvara.app.R.drawable.ic_priority_time;
        } else if (priorityTime.equals("3")) {
            deliveryNote = mContext.getString(R.string.leclerc_priority_time_3) + ": " + TextUtils.htmlEncode(delivery_time2cust);
            stopPriorityIconResId = eu.ralvara.app.R.drawable.ic_priority_time;
        } else if (priorityTime.equals("5")) {
            deliveryNote = mContext.getString(R.string.leclerc_priority_time_5a);
            stopPriorityIconResId = eu.ralvara.app.R.drawable.ic_priority_time;
        } else if (priorityTime.equals("6")) {
            deliveryNote = mContext.getString(R.string.leclerc_priority_time_6a);
            stopPriorityIconResId = eu.ralvara.app.R.drawable.ic_priority_time;
        } else if (priorityTime.equals("11")) {
            deliveryNote = mContext.getString(R.string.leclerc_priority_time_11) + ": " + TextUtils.htmlEncode(delivery_time2cust);
            stopPriorityIconResId = eu.ralvara.app.R.drawable.ic_priority_time;
        } else if (priorityTime.equals("12")) {
            deliveryNote = mContext.getString(R.string.leclerc_priority_time_12a);
            stopPriorityIconResId = eu.ralvara.app.R.drawable.ic_priority_time;
        }
        priorityStringPart = "<br>" + (priorityTime.isEmpty() ? "" : deliveryNote);

        final String note = jobtypStop.findValueAsString("DocTp/182", "");
        final String noteHtml = "<big><font color=\"" + mTitleColor + "\">" + mContext.getString(R.string.job_depot) + "</font></big>" +
                "<br><br>" +
                "<big><font color=\"" + mTitleColor + "\">" + mContext.getString(R.string.job_description) + "</font></big> <br> <br>" +
                TextUtils.htmlEncode(note).replace("\n", "<br>");

        final Double[] lonLat = parseLatLonFromTokens(jobtypStop, "DocTp/185", "DocTp/183");

        final StopContext stopContext = new StopContext(mState, Long.parseLong(jobId), orderID, 30, mCustomStopStatusChangeCallback, itemNo, histItem);

        stopContext.setProblemCheckList(null);

        mState.stopContexts.put(jobId, stopContext);
        TourStop ts = new TourStop();
        ts.setUniqueId(jobId);
        ts.setStopType(mContext.getString(R.string.job_depot));
        ts.setStopSubType(null);
        ts.setItemNo(itemNo);
        ts.setStopLabelName(stopLabelName);
        ts.setName(name);
        ts.setStreet(street);
        ts.setPostcode(postcode);
        ts.setCity(city);
        ts.setCountry(country);
        ts.setPhoneNumbers(phoneNumbers);
        ts.setLat(lonLat[0]);
        ts.setLng(lonLat[1]);
        ts.setArrivalPlanned(null);
        ts.setDeparturePlanned(null);
        ts.setArrivalEta(null);
        ts.setDepartureEta(null);
        ts.setPriorityNote(priorityStringPart);
        ts.setNote(null);
        ts.setNoteHtml(noteHtml);
        ts.setTasks(tasks);
        ts.setSortOrder(jobPos);
        ts.setState(tourStopStateFromString(appState, TourStop.State.OPEN));
        ts.setStateText(jobStateToText(stateID, 33));
        ts.setProblemChecklist(null);
        ts.problemButtonVisible = false;
        ts.setPausable(true);
        ts.setPriorityIconResId(stopPriorityIconResId);
        ts.setShipments(null);
        ts.setConsignments(null);
        ts.setNumConsignments2Show(0);
        ts.setAreConsignmentsReady(false);
        ts.setPossibleShipmentStates(null);
        ts.setCustomerShipmentType(null);
        stopContext.setStop(ts);
        return ts;
    }

    /**
     * Once ack 15 is in the history, returns a completed task with an empty checklist without
     * registering its context. Otherwise it returns a compulsory open task whose completion runs
     * mStopEndStatusChangeCallback, registered under its task id.
     */
    private Task createTaskDepotReached(Integer tourType, FvDataList jobtypStop, String jobId, Set<Integer> acksAlreadySent, String taskPredecessor, FvDataList histItem)
    {
        final TaskContext tc = new TaskContext(mState, "reached_depot", Long.parseLong(jobId), mStopEndStatusChangeCallback, 0, 15, 0, 0, mAckDocumentFormatter);
        final String taskID = tc.getTaskId();
        final String taskTitle = mContext.getString(R.string.slapp_reached_depot);

        if (acksAlreadySent.contains(15))
        {
            tc.setCheckList(new ArrayList<ChecklistItem>());
            return tc.createTask(
                128, Task.Mode.CONFIRM_COMPLETE,
                3,
                taskTitle,
                "",
                "");
        }
        tc.setCheckList(null);

        Task task = tc.createTask(
            128, Task.Mode.CONFIRM_COMPLETE,
            1,
            taskTitle,
            "",
            "");
        task.setSuppressProblems(true);
        task.setCompulsory(true);

        if (taskPredecessor != null)
        {
            ArrayList<String> predecessors = new ArrayList<>();
            predecessors.add(taskPredecessor);
            task.setPredecessors(predecessors);
        }
        task.setDoneButtonTxtStrRes(R.string.tourstop_label_finish);
        task.setDoneButtonConfirmTxtStrRes(R.string.confirm_stop_completed_message);
        task.setDoneButtonAccentColor(true);
        mState.taskContexts.put(taskID, tc);
        return task;
    }

    /**
     * Adds one completed read-only goods damage task for each ack 12 history entry whose DocAck
     * has a 170 field. Ids run goods_damage_0, goods_damage_1 and so on, and the checklists are
     * rebuilt by mGoodsDamageReportDocumentParser. Returns how many were added, 0 when the history
     * or its SubItems are missing.
     */
    private int addHistoryTaskGoodsDamage(ArrayList<Task> tasks, FvDataList bindAckHist, String jobId) {
        int data;
        if (bindAckHist != null) {
            final FvDataList subitems = bindAckHist.getItem("SubItems", FvDataList.class);
            if (subitems != null) {
                int idx = 0;
                for (IFvData subitem : subitems) {
                    if (subitem instanceof FvDataList) {
                        FvDataList subItemDataList = (FvDataList) subitem;
                        final String ackState = subItemDataList.getValueAsString("ackState", "n/a");
                        switch (ackState) {
                            case "12": {
                                FvDataList ackDoc = subItemDataList.getItem("DocAck", FvDataList.class);
                                if ( ackDoc.findItem("170") != null){
                                    final TaskContext tc = new TaskContext(mState, "goods_damage_" + idx, Long.parseLong(jobId), mTaskStatusChangeCallback, 0, 12, 0, 0, mAckDocumentFormatterGoodsDmgReport);
                                    ArrayList<ChecklistItem> checklist = new ArrayList<>();
                                    mGoodsDamageReportDocumentParser.parseAckDocument(ackDoc, checklist);
                                    tc.setCheckList(checklist, false);
                                    final Task task = tc.createTask(
                                            128, Task.Mode.CONFIRM_COMPLETE,
                                            3,
                                            mContext.getString(R.string.drvtask_lc_gr_goods_damage_report),
                                            "",// descrTxt
                                            "" // descrHtml
                                    );
                                    task.setSuppressProblems(true);
                                    task.setCompulsory(false);
                                    mState.taskContexts.put(tc.getTaskId(), tc);
                                    tasks.add(task);
                                    idx++;
                                }
                                break;
                            }
                            default:
                                break;
                        }
                    }
                }
                data = idx;
            }

            else {
                data = 0;
            }
        }
        else {
            data = 0;
        }
        return data;
    }

    /**
     * Maps a stored reason code to its localized label; unknown values, including "" and "---",
     * pass through unchanged.
     */
    private String getStringFromDropdownItemConst(final String value) {
        final Integer it = GOODS_DMG_CSV_REASONS_REVERSE.get(value);
        return it != null ? mContext.getString(it) : value;
    }

    /**
     * Returns the text after the first ':' in the first ';'-separated token that contains
     * category; "#HM DATUM:x;SENDUNG:y;" with SENDUNG gives "y". Tokens checked before the match
     * set "---", so no match gives "---", and null or empty input gives "". A match with nothing
     * after its colon stops the search and keeps the previous value. Matching uses contains, so
     * SCHADEN also matches a SCHADEN_ERG token that comes earlier.
     */
    private String splitStrToken172(final String txt172, final String category) {
        String result = ""; // default: something went wrong
        if(txt172 != null && !txt172.isEmpty()) {
            String splittedStr[] = txt172.split(";");
            for(String token : splittedStr) {
                if(token.contains(category)) {
                    int colonPos = token.indexOf(":");
                    if(colonPos == -1 || colonPos+1 >= token.length()) {
                        break;
                    }
                    result = token.substring(colonPos + 1);
                    break;
                } else {
                    result = "---"; // wrong category
                }
            }
        }
        return result;
    }

    /**
     * Counts shipments whose status is OPEN across all consignments; null lists are skipped.
     */
    private int countOpenShipmentsForScan(final List<Consignment> listOfConsignment) {
        int numberOfOpenShipments = 0;
        if(listOfConsignment != null) {
            for(Consignment consignment : listOfConsignment) {
                final List<Shipment> listOfShipments = consignment.getShipments();
                if(listOfShipments != null) {
                    for(Shipment shipment : listOfShipments) {
                        if(shipment.getStatus() == SHIPMENT_STATE_NAGEL_OPEN) {
                            ++numberOfOpenShipments;
                        }
                    }
                }
            }
        }
        return numberOfOpenShipments;
    }

    /**
     * Compulsory start loading task that follows the arrived task. Its state comes from the stop's
     * ack history through its context, and the shared mTaskStatusChangeCallback handles its
     * changes.
     */
    Task createTaskStartLoading(String jobId, Set<Integer> acksAlreadySent, String taskPredecessor)
    {
        final TaskContext tc = new TaskContext(mState, "start_loading", Long.parseLong(jobId), mTaskStatusChangeCallback, 10, 10, 0, 10, mAckDocumentFormatter);
        final int taskState = tc.getTaskState(acksAlreadySent);
        final Task task = tc.createTask(
                128, Task.Mode.CONFIRM_COMPLETE,
                taskState,
                mContext.getString(R.string.loading_start),
                "",
                ""
        );

        task.setSuppressProblems(true);
        task.setCompulsory(true);

        if (taskPredecessor != null)
        {
            ArrayList<String> predecessors = new ArrayList<>();
            predecessors.add(taskPredecessor);
            task.setPredecessors(predecessors);
        }

        mState.taskContexts.put(tc.getTaskId(), tc);
        return task;
    }

    /**
     * Same as createTaskStartLoading, except for the start_unloading id suffix and the unloading
     * title.
     */
    Task createTaskStartUnloading(String jobId, Set<Integer> acksAlreadySent, String taskPredecessor)
    {
        final TaskContext tc = new TaskContext(mState, "start_unloading", Long.parseLong(jobId), mTaskStatusChangeCallback, 10, 10, 0, 10, mAckDocumentFormatter);
        final int taskState = tc.getTaskState(acksAlreadySent);
        final Task task = tc.createTask(
                128, Task.Mode.CONFIRM_COMPLETE,
                taskState,
                mContext.getString(R.string.unloading_start),
                "",
                ""
        );

        task.setSuppressProblems(true);
        task.setCompulsory(true);

        if (taskPredecessor != null)
        {
            ArrayList<String> predecessors = new ArrayList<>();
            predecessors.add(taskPredecessor);
            task.setPredecessors(predecessors);
        }

        mState.taskContexts.put(tc.getTaskId(), tc);
        return task;
    }

    /**
     * True only when ack 10 was sent and the given task state is not 3; acks {6,10} with state 1
     * give true, and acks {6} give false.
     */
    protected boolean areConsignmentsReady(final Set<Integer> acksAlreadySent, final int taskState) {
        return taskState != 3 && acksAlreadySent != null && acksAlreadySent.contains(10);
    }

    /**
     * Creates the optional new goods damage report task. On state 3 its callback formats the
     * checklist with mAckDocumentFormatterGoodsDmgReport, using jobItemNumber and orderNo for the
     * metadata, and sends ack 12 with app state STARTED. States 99, 4 and 2 send the context's
     * error, suspend and start acks with the context's own document.
     */
    private Task createTaskGoodsDamageReport(final String jobId, FvDataList jobtypStop, final Set<Integer> acksAlreadySent, FvDataList histItem, final String orderNo, final String jobItemNumber, int nextHistoryGoodsDmgTaskWillBeGoodsDmg) {
        final TaskContext tc = new TaskContext(mState, "goods_damage_" + nextHistoryGoodsDmgTaskWillBeGoodsDmg, Long.parseLong(jobId), new TaskStatusChangeCallback() {
            @Override
            public int onStatusChange(TaskContext taskContext, int state) {
                switch (state) {
                    case 3:
                        if (mAckDocumentFormatterGoodsDmgReport != null) {
                            FvDataList ackDoc = mAckDocumentFormatterGoodsDmgReport.createAckDocument(0, taskContext.getChecklist(), null, null, jobItemNumber, orderNo, null, "12");
                            if (ackDoc != null) {
                                FvDataString eventTime = ackDoc.findItem("extEventTime", FvDataString.class);
                                ackDoc = ackDoc.findItem("Doc", FvDataList.class);
                                if(ackDoc != null) {
                                    sendAllMissingAcks(String.valueOf(taskContext.jobID), String.valueOf(taskContext.ackCompleted), ackDoc, TourRenderer.TourAppState.STARTED.name(), eventTime != null ? eventTime.getValue() : null);
                                }
                            }
                        }
                        break;
                    case 99:
                        sendAllMissingAcks(String.valueOf(taskContext.jobID), String.valueOf(taskContext.ackErrors), taskContext.createAckDocument(state), null);
                        break;
                    case 4:
                        sendAllMissingAcks(String.valueOf(taskContext.jobID), String.valueOf(taskContext.ackSuspended), taskContext.createAckDocument(state), null);
                        break;
                    case 2:
                        sendAllMissingAcks(String.valueOf(taskContext.jobID), String.valueOf(taskContext.ackStarted), taskContext.createAckDocument(state), null);
                        break;
                }

                // Returns the tour id, as mStopEndStatusChangeCallback does, but -1 when no
                // StopContext is registered.
                if (taskContext.isTourTask) {
                    return (int) taskContext.jobID;
                }
                StopContext stopContext = mState.stopContexts.get(String.valueOf(taskContext.jobID));
                if (stopContext != null) {
                    return Integer.parseInt(stopContext.tourID);
                }
                return -1;
            }
        }, 0, 12, 0, 0, mAckDocumentFormatterGoodsDmgReport);

        // A new checklist on every render, with ref ids built from orderNo and
        // StringUtils.createReferenceId(); no earlier context is consulted, so entered answers are
        // not carried over.
        tc.setCheckList(createGoodsDamageReportChecklist(orderNo), true);

        final Task task = tc.createTask(
                128, Task.Mode.CONFIRM_COMPLETE,
                1,
                mContext.getString(R.string.drvtask_lc_gr_goods_damage_report),
                "", // descrTxt
                "" // descrHtml
        );

        task.setSuppressProblems(true);
        task.setCompulsory(false);

        mState.taskContexts.put(tc.getTaskId(), tc);
        return task;
    }

    /**
     * Item ids must match keys of GOODS_DMG_CSV_CONSTANTS, because the formatter derives the CSV
     * labels from them. Photo and signature ref ids are "<refString>_<ref>_pho" and "..._sig".
     * Each dropdown starts with the drvtask_lc_dropdwn_0 entry, and none is starred.
     */
    private ArrayList<ChecklistItem> createGoodsDamageReportChecklist(final String refString) {
        final String _ref = refString + "_" + StringUtils.createReferenceId();
        ArrayList<ChecklistItem> checklistItems = new ArrayList<>();
        checklistItems.add(ChecklistItem.createDummy("gr_dateTime", 0, mContext.getString(R.string.date) + " "+ mContext.getString(R.string.cfc_templog_time), ChecklistItem.ValueType.DATE_TIME_PICKER, null, true));
        String[] dropdownOptionsSchwerpunkt = {
            mContext.getString(R.string.drvtask_lc_dropdwn_0),
            mContext.getString(R.string.tourstop_damaged_good_left_customer),
            mContext.getString(R.string.tourstop_damaged_good_left_on_loading_area)
        };
        String[] dropdownOptionsCause = {
            mContext.getString(R.string.drvtask_lc_dropdwn_0),
            mContext.getString(R.string.tourstop_damaged_good_packaging_damaged),
            mContext.getString(R.string.problem_product_goods_damaged),
            mContext.getString(R.string.drvtask_lc_dr_cause_of_loss_11),
            mContext.getString(R.string.drvtask_lc_dr_cause_of_loss_12),
            mContext.getString(R.string.drvtask_lc_dr_cause_of_loss_9)
        };
        String[] dropdownZeitfenster = {
            mContext.getString(R.string.drvtask_lc_dropdwn_0),
            mContext.getString(R.string.drvtask_lc_dr_cause_of_loss_4),
            mContext.getString(R.string.drvtask_lc_dr_cause_of_loss_6),
            mContext.getString(R.string.drvtask_lc_dr_cause_of_loss_10_short_version),
            mContext.getString(R.string.drvtask_lc_dr_cause_of_loss_9)
        };
        checklistItems.add(ChecklistItem.createDummy("amount_and_content", 1, mContext.getString(R.string.drvtask_lc_dr_amound_content), ChecklistItem.ValueType.STRING, null, false));
        checklistItems.add(ChecklistItem.createDummy("goods_damage_position", 2, mContext.getString(R.string.tourstop_whereabouts_damaged_good), ChecklistItem.ValueType.DROPDOWN_ADVANCED, TextUtils.join(",", dropdownOptionsSchwerpunkt), true));
        checklistItems.add(ChecklistItem.createDummy("goods_damage_reason", 3, mContext.getString(R.string.tourstop_damaged_good_cause_of_damage), ChecklistItem.ValueType.DROPDOWN_ADVANCED, TextUtils.join(",", dropdownOptionsCause), true));
        checklistItems.add(ChecklistItem.createDummy("goods_damage_time", 4, mContext.getString(R.string.tourstop_damaged_good_time), ChecklistItem.ValueType.DROPDOWN_ADVANCED, TextUtils.join(",", dropdownZeitfenster), true));
        checklistItems.add(ChecklistItem.createDummy("further_additions", 5, mContext.getString(R.string.drvtask_lc_dr_cause_of_loss_remarks), ChecklistItem.ValueType.STRING, null, false));
        checklistItems.add(ChecklistItem.createDummy("damage_reported_on_delivery_note", 6, mContext.getString(R.string.tourstop_damage_noted), ChecklistItem.ValueType.BOOLEAN, null, false));
        ChecklistItem pic = ChecklistItem.createDummy("gr_picture", 7, mContext.getString(R.string.depcheck_damage_pic), ChecklistItem.ValueType.PICTURE, null, true);
        pic.setRefId(_ref + "_pho");
        checklistItems.add(pic);
        ChecklistItem sig = ChecklistItem.createDummy("gr_signature", 8, mContext.getString(R.string.signature), ChecklistItem.ValueType.SIGNATURE, null, true);
        sig.setRefId(_ref + "_sig");
        checklistItems.add(sig);
        return checklistItems;
    }

    /**
     * Strips HTML, removes colons and turns newlines into spaces. A result longer than 30
     * characters is cut to 27 characters plus "...", so a 40-character title becomes 30
     * characters.
     */
    private static String cleanAndShortenTitle(String title) {
        String result = Html.fromHtml(title).toString().replace(":", "").replace("\n", " ");
        if (result.length() > 30) {
            result = result.substring(0, 27) + "...";
        }
        return result;
    }

    /**
     * Maps job state ids to labels. Ids 10 and 13 depend on the job type (loading for 30,
     * unloading for 31) and fall back to the superclass label for other types, as unknown ids do.
     */
    protected String jobStateToText(final String jobStateID, int jobtype)
    {
        switch (jobStateID) {
        case "1":
            return mContext.getString(R.string.arrived);

        case "2":
            return mContext.getString(R.string.rejected);

        case "6":
            return mContext.getString(R.string.job_arrived);

        case "7":
            return mContext.getString(R.string.loading_equipment);

        case "9":
            return mContext.getString(R.string.waiting_start);

        case "10":
            if (jobtype == 30)
            {
                return mContext.getString(R.string.loading_start);
            }
            if (jobtype == 31)
            {
                return mContext.getString(R.string.unloading_start);
            }
            return super.jobStateToText(jobStateID);

        case "11":
            return mContext.getString(R.string.waiting_end);

        case "12":
            return mContext.getString(R.string.lc_label_goods_damage_report);

        case "13":
            if (jobtype == 30)
            {
                return mContext.getString(R.string.loading);
            }
            if (jobtype == 31)
            {
                return mContext.getString(R.string.unloading);
            }
            return super.jobStateToText(jobStateID);

        case "14":
            return mContext.getString(R.string.departure);

        case "15":
            return mContext.getString(R.string.done);

        case "16":
            return mContext.getString(R.string.tourstops_label_state_aborted);
        }
        return super.jobStateToText(jobStateID);
    }

    /**
     * For job types 30 to 33, when state 15 is sent, ack 6 is added if it is not in the history
     * yet, so completing a stop also sends a missing arrived ack. Other types and states add
     * nothing.
     */
    @Override
    protected List<Integer> getMissingAcksToSend(int jobtypeId, Integer jobstateId, Set<Integer> acksAlreadySent)
    {
        ArrayList<Integer> missingAcks = new ArrayList<>();
        switch (jobtypeId) {
            case 30:
            case 31:
            case 32:
            case 33:
            {
                if (jobstateId == 15) {
                    addIfNotAlreadySent(missingAcks, 6, acksAlreadySent); // arrived
                }
                break;
            }
        }
        return missingAcks;
    }

    /**
     * Creates the compulsory transport task titled with the loading equipment label. Its state
     * comes from the ack history, and its context, built by createTaskContextTransport, is
     * registered under the task id.
     */
    private Task createTaskTransport(
            FvDataList jobtypStop,
            String jobId,
            Set<Integer> acksAlreadySent,
            FvDataList bindAckHist,
            boolean compulsory,
            int problems,
            String taskPredecessor,
            String txt164,
            String jobItemNumber,
        List<Consignment> consignments,
        boolean unloading)
    {
        final TaskContext tc = createTaskContextTransport(jobId, jobtypStop, txt164, jobItemNumber, acksAlreadySent, taskPredecessor, compulsory, consignments, unloading);
        int taskState = tc.getTaskState(acksAlreadySent);
        final Task task = tc.createTask(
                128, Task.Mode.CONFIRM_COMPLETE,
                taskState,
                mContext.getResources().getString(R.string.loading_equipment),
                "",     // descrTxt
                ""); // descrHtml
        task.setSuppressProblems(true);
        task.setCompulsory(true);
        mState.taskContexts.put(tc.getTaskId(), tc);
        return task;
    }

    /**
     * Creates the transport context with mAckDocumentFormatterLHM. Once ack 7 is in the history it
     * gets an empty checklist. Otherwise the LHM checklist is built, reusing the values from the
     * context registered under "<jobId>/transport" so that a re-render keeps the counts already
     * entered.
     */
    private TaskContext createTaskContextTransport(String jobId, FvDataList jobtypStop, String getWarenbegleitBezeichnung, String getWarenbegleitNummer, Set<Integer> acksAlreadySent, String taskPredecessor, boolean compulsory, List<Consignment> consignments, boolean unloading)
    {
        final TaskContext tc = createTaskContextWithPicturesForStops(jobId, "transport", getWarenbegleitBezeichnung, getWarenbegleitNummer, null, 0, 7, 0, 0, mAckDocumentFormatterLHM, false, true);
        int taskState = tc.getTaskState(acksAlreadySent);
        if (acksAlreadySent.contains(7))
        {
            tc.setCheckList(new ArrayList<ChecklistItem>(), false);
            return tc;
        }

        String refIdWarenBegleitDocument;
        try
        {
            // Field 164 of DocTp is read for the document ref id; on failure null is passed on.
            refIdWarenBegleitDocument = ((FvDataList) jobtypStop.getItemOrThrow("DocTp")).getItemOrThrow("164").getValue();
        }
        catch (Exception ex)
        {
            Trace.e(TAG, "Problem reading RefId for photo/signature checklistitems ", ex);
            refIdWarenBegleitDocument = null;
        }
        final TaskContext tourStopTaskContext = mState.taskContexts.get(jobId + "/transport");
        final ArrayList<ChecklistItem> checklist = createLHMCheckList(jobtypStop, tourStopTaskContext != null ? tourStopTaskContext.getChecklist() : null, refIdWarenBegleitDocument, consignments, unloading);
        tc.setCheckList(checklist, false);
        final Task task = tc.createTask(
                128, Task.Mode.CONFIRM_COMPLETE,
                taskState,
                mContext.getString(R.string.loading_equipment),
                "",     // descrTxt
                ""); // descrHtml
        task.setSuppressProblems(true);
        task.setCompulsory(compulsory);

        if (taskPredecessor != null)
        {
            ArrayList<String> predecessors = new ArrayList<>();
            predecessors.add(taskPredecessor);
            task.setPredecessors(predecessors);
        }
        mState.taskContexts.put(tc.getTaskId(), tc);
        return tc;
    }

    /**
     * After the superclass has applied the driver's change, a change to the reason item of an
     * interruption task rebuilds the interruption checklist, so the photo item follows the
     * selection, and asks for a UI update. Every other change returns NONE.
     */
    @Override
    public synchronized TaskResult handleChecklistItemWithResult(DriverAction action) {
        Task task = super.handleChecklistItem(action);
        if (task != null) {
            boolean isStartChecklist = false;
            ArrayList<ChecklistItem> copyOfCarrierTeamInterruptionChecklist = null;
            if (task.getUniqueId().endsWith("/interruption")) {
                if (requiresInterruptionUpdate(task, action.getId())) {
                    isStartChecklist = true;
                    copyOfCarrierTeamInterruptionChecklist = createTourInterruptionChecklist(task.getStartChecklist());
                }
            }

            if (copyOfCarrierTeamInterruptionChecklist != null) {
                updateChecklistItems4Task(copyOfCarrierTeamInterruptionChecklist, task, isStartChecklist);
                return new TaskResult(task, TaskResult.ResultState.UPDATE_UI_REQUIRED);
            }
        }
        return new TaskResult(task, TaskResult.ResultState.NONE);
    }

    /**
     * Takes the part after the last '/' and looks up its code: "x/lhm_nagel_931" and
     * "lhm_nagel_931" both give "931". Unknown ids and null give "ERROR".
     */
    private static String getNagelLhmAckIdFromUniqueId(final String uniqueID)
    {
        String lhm = null;
        if (uniqueID != null) {
            try {
                lhm = uniqueID.substring(uniqueID.lastIndexOf("/") + 1);
            } catch (Exception ex) {
                // nop
            }
        }
        if (lhm != null) {
            lhm = LHM_CONSTANTS.get(lhm);
        }
        return StringUtils.isEmpty(lhm) ? "ERROR" : lhm;
    }

    /**
     * Key check task that completes the stop through mStopEndStatusChangeCallback and formats its
     * ack with mAckDocumentFormatterCheckKeys. After ack 15 it is returned completed, with an
     * empty checklist and without registering its context. Otherwise it offers one unchecked
     * BOOLEAN item per key shipment.
     */
    private Task createTaskCheckKeys(
            final Integer tourType,
            FvDataList jobtypStop,
            String jobId,
            Set<Integer> acksAlreadySent,
            String taskPredecessor,
            List<Consignment> consignments,
            FvDataList bindAckHist
    ) {
        final TaskContext tc = new TaskContext(mState, "check_keys", Long.parseLong(jobId), mStopEndStatusChangeCallback, 0, 15, 0, 0, mAckDocumentFormatterCheckKeys);
        final String taskID = tc.getTaskId();
        final String taskTitle = mContext.getString(R.string.job_keys);

        if (acksAlreadySent.contains(15))
        {
            tc.setCheckList(new ArrayList<ChecklistItem>());
            return tc.createTask(
                128, Task.Mode.CONFIRM_COMPLETE,
                3,
                taskTitle,
                "",
                "");
        }

        String customerItemnumber = null;
        try
        {
            // Field 164 of DocTp is read here; a read failure is logged and null is passed on.
            customerItemnumber = ((FvDataList) jobtypStop.getItemOrThrow("DocTp")).getItemOrThrow("164").getValue();
        }
        catch (Exception e)
        {
            Trace.e(TAG, "Problem reading auftrnr", e);
        }
        tc.setCheckList(createCheckKeysCheckList(customerItemnumber, consignments), true);

        Task task = tc.createTask(
            128, Task.Mode.CONFIRM_COMPLETE,
            1,
            taskTitle,
            "",
            "");
        task.setSuppressProblems(true);
        task.setCompulsory(true);

        if (taskPredecessor != null)
        {
            ArrayList<String> predecessors = new ArrayList<>();
            predecessors.add(taskPredecessor);
            task.setPredecessors(predecessors);
        }

        task.setDoneButtonTxtStrRes(R.string.tourstop_label_finish);
        task.setDoneButtonConfirmTxtStrRes(R.string.confirm_stop_completed_message);
        task.setDoneButtonAccentColor(true);

        mState.taskContexts.put(taskID, tc);
        return task;
    }

    /**
     * Item ids are "key<idx>_<name2>", with idx counting across all consignments, so the second
     * key with name2 B2 gets "key1_B2". Every item starts as "false"; null keys give an empty
     * list.
     */
    private ArrayList<ChecklistItem> createCheckKeysCheckList(final String customerItemNumber, final List<Consignment> keyList)
    {
        ArrayList<ChecklistItem> checkList = new ArrayList<>();
        if (keyList != null)
        {
            int idx = 0;
            List<Consignment> keyListC = keyList;
            for (Consignment consignment : keyListC)
            {
                for (Shipment shipment : consignment.getShipments())
                {
                    final String keyName = getKeyNameFromShipment(shipment);
                    checkList.add(ChecklistItem.createDummy(
                        "key" + idx + "_" + shipment.getName2(),
                        idx,
                        keyName,
                        ChecklistItem.ValueType.BOOLEAN, "false", false, 0)
                    );
                    ++idx;
                }
            }
        }
        return checkList;
    }

    /**
     * Variant without consignments, so the end task shows no delivered count line.
     */
    private Task createTaskStopInfo(final Integer tourType, FvDataList jobtypStop, String jobId, Set<Integer> acksAlreadySent, String taskPredecessor, final String type, FvDataList bindAckHist, final String stopName, String stopType)
    {
        return createTaskStopInfo(tourType, jobtypStop, jobId, acksAlreadySent, taskPredecessor, type, null, 0, 0, bindAckHist, stopName, stopType);
    }

    /**
     * Builds the loading or unloading end task that completes the stop through
     * mStopEndStatusChangeCallback. When ack 15 was sent, it returns a completed task with an
     * empty checklist and leaves the context unregistered. Otherwise the description shows the
     * stop name, an optional delivered count and the LHM table from the ack 7 history, and the
     * checklist asks for a delivery note photo, a name and a signature.
     */
    private Task createTaskStopInfo(final Integer tourType, FvDataList jobtypStop, String jobId, Set<Integer> acksAlreadySent, String taskPredecessor, final String type, List<Consignment> oldConsignments, int consignmentOldState, int consignmentNewState, FvDataList bindAckHist, final String stopName, String stopType)
    {
        final TaskContext tc = new TaskContext(mState, stopType, Long.parseLong(jobId), mStopEndStatusChangeCallback, 0, 15, 0, 0, mAckDocumentFormatter);
        final String taskID = tc.getTaskId();
        // Any stopType other than "loading_end" gets the unloading title.
        final String taskTitle = mContext.getString(stopType.equals("loading_end") ? R.string.loading_end : R.string.unloading_end);
        if (acksAlreadySent.contains(15))
        {
            tc.setCheckList(new ArrayList<ChecklistItem>());
            return tc.createTask(
                128, Task.Mode.CONFIRM_COMPLETE,
                3,
                taskTitle,
                "",
                "");
        }

        // The first row is the header, and data rows are added from the history, so a size of 1
        // means no LHM data and " n/a" is shown.
        ArrayList<ArrayList<String>> palleteList = new ArrayList<>();
        ArrayList<String> lstHeadline = new ArrayList<>();
        lstHeadline.add(mContext.getString(R.string.pistor_pfandgebinde_typ));
        lstHeadline.add(mContext.getString(R.string.PISTOR_LST_UNLOAD));
        lstHeadline.add(mContext.getString(R.string.PISTOR_LST_LOAD));
        palleteList.add(lstHeadline);

        String deliveryConfirm = null;
        if (!acksAlreadySent.contains(15))
        {
            try
            {
                ((FvDataList) jobtypStop.getItemOrThrow("DocTp")).getItemOrThrow("164").getValue();
            }
            catch (Exception e) {
                Trace.e(TAG, "Problem reading RefId for photo/signature checklistitems ", e);
            }
            // Counts the shipments of the first consignment that are in consignmentOldState. Fewer
            // than all are shown in orange and all of them in green; 3 of 5 gives
            // lc_delivery_cornfirm formatted with "3" and "5" in orange.
            if (oldConsignments != null && oldConsignments.size() > 0) {
                int shipmentsDelivered = 0;
                Consignment consignment = oldConsignments.get(0);
                List<Shipment> listOfShipment = consignment.getShipments();
                for (Shipment shipment:listOfShipment) {
                    if (shipment.getStatus() == consignmentOldState) {
                        ++shipmentsDelivered;
                    }
                }
                if (shipmentsDelivered < listOfShipment.size()) {
                    deliveryConfirm = "<font color=" + RendererUtils.convertColorToHex(mContext, eu.ralvara.app.R.color.text_orange) + ">" + mContext.getString(R.string.lc_delivery_cornfirm, Integer.toString(shipmentsDelivered), Integer.toString(listOfShipment.size())) + "</font>";
                } else if (shipmentsDelivered == listOfShipment.size()) {
                    deliveryConfirm = "<font color=" + RendererUtils.convertColorToHex(mContext, eu.ralvara.app.R.color.text_green) + ">" + mContext.getString(R.string.lc_delivery_cornfirm, Integer.toString(shipmentsDelivered), Integer.toString(listOfShipment.size())) + "</font>";
                } else {
                    deliveryConfirm = mContext.getString(R.string.lc_delivery_cornfirm, Integer.toString(shipmentsDelivered), Integer.toString(listOfShipment.size()));
                }
            }
            FvDataList acks = bindAckHist != null ? bindAckHist.getItem("SubItems", FvDataList.class) : null;
            if (acks != null)
            {
                for (IFvData iFvData : acks)
                {
                    if (iFvData instanceof FvDataList)
                    {
                        FvDataList ack = (FvDataList) iFvData;
                        String ackStateId = ack.getValueAsString("ackState", "n/a");
                        switch (ackStateId)
                        {
                        // Ack 7 entries hold the LHM triples in 170, and each one adds table rows,
                        // so a later ack 7 adds rows after an earlier one.
                        case "7":
                            final FvDataList ackDoc170 = ack.getItem("DocAck", FvDataList.class);
                            if ( ackDoc170.findItem("170") != null) {
                                try
                                {
                                    String lhmList = ackDoc170.getItemOrThrow("170").getValue();
                                    palleteList = createItemsForPfandDataList(lhmList, palleteList);
                                }
                                catch (FvDataException fe)
                                {
                                    // keep the list as it is
                                }
                            }
                            break;
                        }
                    }
                }
            }
        }
        String auftrNr;
        try
        {
            auftrNr = ((FvDataList) jobtypStop.getItemOrThrow("DocTp")).getItemOrThrow("164").getValue();
        }
        catch (Exception e)
        {
            Trace.e(TAG, "Problem reading auftrnr", e);
            auftrNr = null;
        }
        // Reuses the previous checklist under the same task id, so photo, name and signature
        // survive a re-render.
        final TaskContext tourStopTaskContext = mState.taskContexts.get(taskID);
        tc.setCheckList(createStopInfoCheckList(tourStopTaskContext != null ? tourStopTaskContext.getChecklist() : null, auftrNr, type, tourType, stopType, bindAckHist), true);

        final String taskTitleOnce = mContext.getString(stopType.equals("loading_end") ? R.string.tourstop_loading : R.string.tourstop_unloading);
        String descrHtml = "<big><font color=\"" + mTitleColor + "\">" + taskTitleOnce + "</font> " + (stopName != null ? stopName : "") + "<br><br>" + (deliveryConfirm == null ? "" : deliveryConfirm) + "<br><br><font color=\"" + mTitleColor + "\">" + mContext.getString(R.string.loading_equipment) + "</font>";
        // The table itself goes through setShipmentData below; the description only gains " n/a"
        // when the table is empty.
        descrHtml = ((palleteList.size() <= 1) ? descrHtml + " n/a" : descrHtml) + "</big>";

        final Task task = tc.createTask(128, Task.Mode.CONFIRM_COMPLETE, 1, taskTitle,
            "", descrHtml);
        task.setShipmentData(palleteList);
        task.setSuppressProblems(true);
        task.setCompulsory(true);
        if (taskPredecessor != null)
        {
            ArrayList<String> predecessors = new ArrayList<>();
            predecessors.add(taskPredecessor);
            task.setPredecessors(predecessors);
        }
        task.setDoneButtonTxtStrRes(R.string.tourstop_label_finish);
        task.setDoneButtonConfirmTxtStrRes(R.string.confirm_stop_completed_message);
        task.setDoneButtonAccentColor(true);

        mState.taskContexts.put(taskID, tc);
        return task;
    }

    /**
     * Splits the comma list from an ack 7 document into code,value,value2 triples and appends one
     * row per triple, showing the LHM label for known codes and the raw code otherwise. Items that
     * do not fill a last triple are ignored: "931,3,0, 999,1,2" gives two rows and "931,3" gives
     * none.
     */
    private ArrayList<ArrayList<String>> createItemsForPfandDataList(final String txtValue, ArrayList<ArrayList<String>> data) {
        if(!StringUtils.isEmpty(txtValue)) {
            String[] items = txtValue.split("\\s*,\\s*");
            for (int i=0;i + 3 <= items.length;i+=3) {
                ArrayList<String> tempData = new ArrayList<String>();
                String lhm = null;
                try {
                    Integer strId = LHM_STRINGRES.get("lhm_nagel_" + items[i]);
                    if (strId != null) {
                        lhm = mContext.getString(strId);
                    }
                } catch (Exception ex) {
                    // nop
                }
                if (lhm == null) {
                    lhm = items[i];
                }
                tempData.add(lhm);
                tempData.add(items[i+1]);
                tempData.add(items[i+2]);
                data.add(tempData);
            }
        }
        return data;
    }

    /**
     * Creates one LHM_UP_DWN item per LHM_STRINGRES entry. An item from the old checklist is
     * reused with a refreshed label; a new one is prefilled with the planned count from the
     * shipments, into value when unloading and into value2 when loading. index advances only for
     * new items.
     */
    private synchronized ArrayList<ChecklistItem> createLHMCheckList(FvDataList jobtypStop, ArrayList<ChecklistItem> oldchecklist, String refIdWarenBegleitDocument, List<Consignment> consignments, boolean unloading)
    {
        ArrayList<ChecklistItem> checklist = new ArrayList<>();
        int index = 0;
        for (Map.Entry<String, Integer> item : LHM_STRINGRES.entrySet()) {
            String uniqueId = item.getKey();
            Integer stringRes = item.getValue();
            ChecklistItem oldItem = ChecklistItemHelper.getItemFromList(oldchecklist, uniqueId);
            if(oldItem != null) {
                oldItem.setName(mContext.getString(stringRes));
                checklist.add(oldItem);
            } else {
                ChecklistItem newItem = ChecklistItem.createDummy(uniqueId, index++, mContext.getString(stringRes), ChecklistItem.ValueType.LHM_UP_DWN, "", false);
                if (unloading) {
                    newItem.setValue(getPlannedLhmFromShipments(uniqueId, consignments));
                } else {
                    newItem.setValue2(getPlannedLhmFromShipments(uniqueId, consignments));
                }
                checklist.add(newItem);
            }
        }
        return checklist;
    }

    /**
     * Sums getNumberPallets over shipments whose product name equals this LHM's text, skipping
     * non-numeric counts; two matches with 4 and 2 give "6". Returns null when nothing matches or
     * the sum is 0.
     */
    private String getPlannedLhmFromShipments(final String uniqueId, final List<Consignment> consignments) {
        String lhm = null;
        if (uniqueId != null) {
            lhm = LHM_SHIPMENT_TEXT.get(uniqueId);
        }
        int sumOfShipment = 0;
        if (!StringUtils.isEmpty(lhm)) {
            for (Consignment consignment : consignments) {
                List<Shipment> ship = consignment.getShipments();
                for (Shipment singleShip : ship) {
                    if (lhm.equals(singleShip.getProductName())) {
                        try {
                            sumOfShipment += Integer.parseInt(singleShip.getNumberPallets());
                        } catch (Exception ex) {
                            // nop
                        }
                    }
                }
            }
        }
        return sumOfShipment > 0 ? Integer.toString(sumOfShipment) : null;
    }

    /**
     * Returns a delivery note photo (up to 3, ref "del_note_<auftrNr>"), a name and a signature
     * (ref "stop_end_sig_<auftrNr>"), reusing items from the previous checklist by id. It first
     * scans the ack 12 history for a damage report marked "yes" on the delivery note and stops at
     * the first one.
     */
    private synchronized ArrayList<ChecklistItem> createStopInfoCheckList(ArrayList<ChecklistItem> checklist, String auftrNr, String type, Integer tourType, final String stopItemType, FvDataList bindAckHist)
    {
        ArrayList<ChecklistItem> newList = new ArrayList<>();
        boolean deliFree = false;
        FvDataList subitems = (bindAckHist != null) ? bindAckHist.getItem("SubItems", FvDataList.class) : null;
        if (subitems != null) {
            for (IFvData subitem : subitems) {
                if (subitem instanceof FvDataList) {
                    FvDataList subItemDataList = (FvDataList) subitem;
                    final String ackState = subItemDataList.getValueAsString("ackState", "n/a");
                    switch (ackState) {
                        case "12": {
                            if(!deliFree) {
                                final FvDataList ackDoc = subItemDataList.getItem("DocAck", FvDataList.class);
                                if ( ackDoc.findItem("172") != null) {
                                    try {
                                        final String txt172Value = ackDoc.getItemOrThrow("172").getValue();
                                        final String data =  splitStrToken172(txt172Value, GOODS_DMG_CSV_CONSTANTS.get(getCsvKeySubstring("damage_reported_on_delivery_note")));
                                        deliFree = Objects.equals(data, "yes");
                                    } catch(Exception ex) {
                                        // nop
                                    }
                                }
                            }
                        }
                        break;
                        default:
                        break;
                    }
                }
            }
        }
        int index = 0;
        ChecklistItem photo = ChecklistItemHelper.getItemFromList(checklist, "photo_delivery_note");
        if (photo != null) {
            photo.setName(mContext.getString(R.string.tourstop_photo_delivery_note));
            newList.add(photo);
        } else {
            // index advances only for new items, so reused items keep their own positions.
            photo = ChecklistItem.createDummy("photo_delivery_note", index++, mContext.getString(R.string.tourstop_photo_delivery_note), ChecklistItem.ValueType.PICTURE, null, false);
            photo.setRefId( "del_note_" + auftrNr );
            photo.setMaxEntries(3);
            newList.add(photo);
        }
        ChecklistItem name = ChecklistItemHelper.getItemFromList(checklist, "name");
        if (name != null) {
            name.setName(mContext.getString(R.string.name));
            newList.add(name);
        } else {
            newList.add(ChecklistItem.createDummy("name", index++, mContext.getString(R.string.name), ChecklistItem.ValueType.STRING, "", false));
        }
        ChecklistItem sign = ChecklistItemHelper.getItemFromList(checklist, "gr_signature");
        if (sign != null) {
            sign.setName(mContext.getString(R.string.signature));
            newList.add(sign);
        } else {
            ChecklistItem signFull = ChecklistItem.createDummy("gr_signature", index++, mContext.getString(R.string.signature), ChecklistItem.ValueType.SIGNATURE, null, false);
            signFull.setRefId("stop_end_sig_" + auftrNr);
            newList.add(signFull);
        }
        return newList;
    }

    /**
     * True only for a task whose id ends with "/interruption" when the changed item id ends with
     * "reason".
     */
    static private boolean requiresInterruptionUpdate(Task task, String id) {
        if (task != null && task.getUniqueId().endsWith("/interruption")) {
            if (id.endsWith("reason")) {
                return true;
            }
        }
        return false;
    }

    /**
     * True only for a task whose id ends with "_end" when the changed item id ends with
     * "sign_on_del_note".
     */
    static private boolean requiresTourEndTaskUpdate(Task task, String id) {
        if (task != null && task.getUniqueId().endsWith("_end")) {
            if (id.endsWith("sign_on_del_note")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Order matters. Shipment state acks (13) go out first, then the number of ack 13 documents
     * sent is written into the first free field of the stop's ack 15 document, and only after that
     * is ack 15 sent with state COMPLETED.
     */
    private synchronized void completeTourStop(final String orderID, final TaskContext taskContext, final ArrayList<ChecklistItem> checkList) {
        final StopContext stopContext = mState.stopContexts.get(orderID);

        int shipmentsSent = sendShipmentStateAcks(orderID, stopContext);
        FvDataList ack = taskContext.createAckDocument(15);
        FvDataList ackDoc = ack;
        FvDataString eventTime = null;
        if(ack != null && "DocsList".equals(ack.getFeature())) {
            eventTime = ack.findItem("extEventTime", FvDataString.class);
            ackDoc = ack.findItem("Doc", FvDataList.class);
        }
        if (ackDoc != null) {
            addAck13Count2AckDoc(ackDoc, shipmentsSent);
        }
        sendAllMissingAcks(orderID, String.valueOf(15), ackDoc, TourStop.State.COMPLETED.name(), eventTime != null ? eventTime.getValue() : null);
    }

    /**
     * Writes the count into the first of 170, 171, 172, 174, 175, 177 and 179 that is not present
     * yet; a document with 170 and 171 gets it as 172. A document that has all seven is left
     * unchanged.
     */
    private void addAck13Count2AckDoc(final FvDataList ack, final int shipmentsSent) {
        if (ack != null) {
            for (String finder : new String[] {"170", "171", "172", "174", "175", "177", "179"}) {
                if (ack.findItem(finder) == null) {
                    ack.insertItem(new FvDataString(finder, Integer.toString(shipmentsSent)));
                    return;
                }
            }
        }
    }

    /**
     * Reports each shipment as "id;status", joined by '#', in field 170 of an ack 13, with a
     * running document index in 171. A list that reaches 800 characters is sent at once and a new
     * one begins, and the remainder is sent at the end. Returns how many ack 13 documents were
     * sent. An exception midway stops the loop, but what was collected is still sent.
     */
    private int sendShipmentStateAcks(String orderID, StopContext context4Stop) {
        int cntAcks = 0;
        String shipmentList = "";
        try {
            if (context4Stop != null) {
                if (context4Stop.getStop() != null) {
                    String stopType = context4Stop.getStop().getStopType();
                    // A loading stop is recognised by its type text matching the job_collect label
                    // that the loading stop builder sets.
                    boolean isLoading = mContext.getString(R.string.job_collect).equals(stopType);
                    List<Consignment> listOfConsignment = context4Stop.getStop().getConsignments();
                    if (listOfConsignment != null && listOfConsignment.size() > 0) {
                        boolean firstShipment = true;
                        for (Consignment consignment : listOfConsignment) {
                            List<Shipment> listOfShipment = consignment.getShipments();
                            if (listOfShipment != null && listOfShipment.size() > 0) {
                                for (Shipment shipment : listOfShipment) {
                                    int status = shipment.getStatus();
                                    if(status == SHIPMENT_STATE_NAGEL_OPEN) {
                                        // open shipments are reported as delivered on delivery stops
                                        status = isLoading ? SHIPMENT_STATE_NAGEL_OPEN : SHIPMENT_STATE_NAGEL_DELIVERY_OK;
                                    }
                                    String sendungsNr = shipment.getSendungNr1();
                                    String shortenedShipmentNr;
                                    if (!StringUtils.isEmpty(sendungsNr)) {

                                        // Scanned extra shipments carry "addship" as product name
                                        // and a number ending in "_bc_<barcode>". They are
                                        // reported as "BC_<barcode>" and skipped when their status
                                        // is PICKUP_FAILED.
                                        if ("addship".equals(shipment.getProductName()) && sendungsNr.endsWith("_bc_" + shipment.getProductBarcode())) {
                                            if (shipment.getStatus() == SHIPMENT_STATE_NAGEL_PICKUP_FAILED) {
                                                continue;
                                            }
                                            shortenedShipmentNr = "BC_" + shipment.getProductBarcode();
                                        } else {
                                            // Otherwise the part after the first '.' is used, so
                                            // "A.123.4" gives "123.4"; without a '.' or with one
                                            // at index 0, the full number is kept.
                                            int indexStartId = sendungsNr.indexOf(".");
                                            if (indexStartId > 0) {
                                                shortenedShipmentNr = sendungsNr.substring(indexStartId + 1);
                                            } else {
                                                shortenedShipmentNr = sendungsNr;
                                            }
                                        }
                                    } else {
                                        shortenedShipmentNr = "ErrorNoId";
                                    }
                                    if (shortenedShipmentNr.length() > MAXLEN_SHIPMENT_ID) {
                                        shortenedShipmentNr = shortenedShipmentNr.substring(0, MAXLEN_SHIPMENT_ID);
                                    }
                                    // The first entry gives "123;100" and the next adds
                                    // "#456;300".
                                    shipmentList += (firstShipment ? "" : "#") + shortenedShipmentNr + ";" + Integer.toString(status);
                                    if (shipmentList.length() >= MAXLEN_SHIPMENT_RESULTS) {
                                        // send Ack13 with less shipments when reach size
                                        FvDataList ack13List = new FvDataList("Doc")
                                            .insertItem(new FvDataString("170", shipmentList))
                                            .insertItem(new FvDataString("171", Integer.toString(cntAcks)));
                                        sendAllMissingAcks(orderID, "13", ack13List, TourStop.State.STARTED.name());
                                        ++cntAcks;
                                        shipmentList = "";
                                        firstShipment = true;
                                    } else {
                                        firstShipment = false;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        catch (Exception ex) {
            // nop
        }
        if (shipmentList.length() > 0) {
            FvDataList ack13List = new FvDataList("Doc")
                .insertItem(new FvDataString("170", shipmentList))
                .insertItem(new FvDataString("171", Integer.toString(cntAcks)));
            sendAllMissingAcks(orderID, "13", ack13List, TourStop.State.STARTED.name());
            ++cntAcks;
        }
        return cntAcks;
    }

    /**
     * Puts all parsed shipments of the stop into one consignment with null ids. Any exception
     * while parsing gives an empty list.
     */
    private List<Consignment> createConsignments(final FvDataList jobtypStop, final int type, final Integer new_shipment_status)
    {
        List<Consignment> listOfConsignments = new ArrayList<>();
        try {
            Consignment consignment = new Consignment(null, null);
            consignment.setShipments(createShipmentListForStop(jobtypStop, type, new_shipment_status));
            listOfConsignments.add(consignment);
        }
        catch (Exception ex) {
            Trace.e(TAG, "createConsignments", ex);
            listOfConsignments.clear();
        }
        return listOfConsignments;
    }

    /**
     * Parses each list entry of the stop's SubItems as a shipment; null results are skipped and
     * missing SubItems give an empty list.
     */
    private List<Shipment> createShipmentListForStop(final FvDataList jobtypStop, final int type, final Integer new_shipment_status) {
        List<Shipment> listOfShipment = new ArrayList<>();
        final FvDataList subItems = jobtypStop.getItem("SubItems", FvDataList.class);
        if (subItems != null) {
            for (IFvData iFvData : subItems) {
                if (iFvData instanceof FvDataList) {
                    FvDataList subItem = (FvDataList) iFvData;
                    Shipment shipment = parseNagelShipment(subItem, false, type, new_shipment_status);
                    if (shipment != null) {
                        listOfShipment.add(shipment);
                    }
                }
            }
        }
        return listOfShipment;
    }

    /**
     * Sends a change request for the shipment first, then queries the shipment by referenceItemNo
     * and parses the reply entry under that key with the Doc/ paths and type NONE. Returns null
     * when the reply is empty or the query fails.
     */
    @Override
    public Shipment onChangeShipmentData(final TransactionManager tm, final int catalogId, final String referenceItemNo, final String shipmentRef, final String shipmentStatus, final FvDataList bindings, final FvDataList jobtypStop) {
        QueryUtilities.queryChangeShipmentReq(tm, catalogId, referenceItemNo, shipmentRef);
        Future<FvDataList> shipmentFuture = QueryUtilities.startQueryShipmentById(tm, catalogId, referenceItemNo);
        FvDataList shipmentReply = null;
        try {
            shipmentReply = QueryUtilities.extractShipmentById(shipmentFuture);
            if (shipmentReply != null) {
                FvDataList shipmentForId = (FvDataList) shipmentReply.getItem(referenceItemNo);
                return parseNagelShipment(shipmentForId, true, Shipment.SHIPMENT_TYPE_NONE, null);
            }
        }
        catch (Exception ex) {
            Trace.e(TAG, "onChangeShipmentData: shipment query failed for " + referenceItemNo, ex);
        }
        return null;
    }

    /**
     * isModify selects the field layout: query replies use StateID, Scancode and Doc/ paths, and
     * stop sub-items use shipmentStateID, shipmentScancode and DocShip/ paths. A state of 0
     * becomes new_shipment_status when one is given. Non-numeric state, 172 or 170 values throw to
     * the caller, so createConsignments returns no shipments at all.
     */
    private Shipment parseNagelShipment(FvDataList shipmentData, boolean isModify, final int type, final Integer new_shipment_status) {
        if (shipmentData != null) {
            Shipment shipment = new Shipment();
            String uniqueID = shipmentData.getFeature();
            int shipmentState = Integer.parseInt(shipmentData.findValueAsString(isModify ? "StateID" : "shipmentStateID", "0"));
            if (new_shipment_status != null && shipmentState == 0) {
                shipmentState = new_shipment_status;
            }

            final String sinsChange = isModify ? "Doc/" : "DocShip/";
            final String uaKz = shipmentData.findValueAsString(sinsChange + "162", "");
            final String rsnr = shipmentData.findValueAsString(sinsChange + "177", "");
            final String name = shipmentData.findValueAsString(sinsChange + "188", "");
            final String weight = shipmentData.findValueAsString(sinsChange + "170", "0");
            final String warenWeight = shipmentData.findValueAsString(sinsChange + "174", "0");
            final String palletCount = shipmentData.findValueAsString(sinsChange + "186", "0");
            final String productName = shipmentData.findValueAsString(sinsChange + "175", "");
            final String temp = shipmentData.findValueAsString(sinsChange + "179", "");
            final String infoLink = shipmentData.findValueAsString(sinsChange + "27_3", "");
            final String shipmentCountry = shipmentData.findValueAsString(sinsChange + "166", "");
            final String noteFromHQ = shipmentData.findValueAsString(sinsChange + "171", "");
            final String extInfo = shipmentData.findValueAsString(sinsChange + "27_5", "");
            final String productBarCode = shipmentData.findValueAsString(isModify ? "Scancode" : "shipmentScancode", "");
            final String shipitemName1 = shipmentData.findValueAsString(sinsChange + "27_3", "");
            final String shipitemName2 = shipmentData.findValueAsString(sinsChange + "27_4", "");
            final String shipitemStreet = shipmentData.findValueAsString(sinsChange + "27_8", "");
            final String shipitemZIP = shipmentData.findValueAsString(sinsChange + "27_9", "");
            final String shipitemTown = shipmentData.findValueAsString(sinsChange + "27_6", "");
            final String sendungsNr1 = shipmentData.findValueAsString(sinsChange + "165", "");
            int positionsNr = Integer.parseInt(shipmentData.findValueAsString(sinsChange + "172", "0"));
            shipment.setUniqueId(uniqueID);
            shipment.setType(type);
            shipment.setStatus(shipmentState);
            shipment.setProductBarcode(productBarCode);
            shipment.setNumberPallets(palletCount);
            shipment.setPalletType(productName);
            shipment.setName1(shipitemName1);
            shipment.setName2(shipitemName2);
            shipment.setCountry(shipitemStreet);
            shipment.setZIP(shipitemZIP);
            shipment.setTown(shipitemTown);
            shipment.setProductName(name);
            shipment.setShipmentRef01(uaKz);
            shipment.setShipmentRef02(rsnr);
            shipment.setQuantity(Double.parseDouble(weight));
            shipment.setDeliveryNoteNumber(warenWeight);
            shipment.setSendungNr1(sendungsNr1);
            shipment.setPositionsNr(positionsNr);
            shipment.setTempMin(temp);
            shipment.setTempMax(null);
            shipment.setCustomerShipmentType(Shipment.CustomerShipmentType.VIEW_TYPE_NAGEL);
            // The info link is null when 27_3 is empty; its label joins two resource strings with
            // a space.
            shipment.setInfoLink(infoLink != null && infoLink.length() > 0 ? infoLink : null, mContext.getString(R.string.leclerc_stop_info_link) + " " + mContext.getString(R.string.sl_hm_delivery_note));
            shipment.setNote(noteFromHQ);
            shipment.setExtInfo(extInfo);
            shipment.setExtInfo2(shipmentCountry);
            return shipment;
        }
        return null;
    }

    /**
     * Compulsory arrived task, the first task of loading and delivery stops and the predecessor of
     * the waiting and start tasks; the ack history decides its state.
     */
    private Task createTaskArrived(String jobId, Set<Integer> acksAlreadySent)
    {
        final TaskContext tc = createTaskContextArrived(jobId, acksAlreadySent);

        final int taskState = tc.getTaskState(acksAlreadySent);
        final Task task = tc.createTask(
                128, Task.Mode.CONFIRM_COMPLETE,
                taskState,
                mContext.getResources().getString(R.string.job_arrived),
                "", //descrTxt
                ""); //descrHtml
        task.setSuppressProblems(true);
        task.setCompulsory(true);

        mState.taskContexts.put(tc.getTaskId(), tc);
        return task;
    }

    /**
     * Context for the arrived task, handled by the shared mTaskStatusChangeCallback and formatted
     * by the default mAckDocumentFormatter.
     */
    private TaskContext createTaskContextArrived(String jobId, Set<Integer> acksAlreadySent) {
        return new TaskContext(mState, "arrived", Long.parseLong(jobId), mTaskStatusChangeCallback, 6, 6, 0, 5, mAckDocumentFormatter);
    }

    /**
     * Start-and-complete task that is not compulsory. State 1 shows the waiting start title and
     * any other state the waiting end title.
     */
    private Task createTaskWaitingTime(String jobId, Set<Integer> acksAlreadySent, String taskPredecessor)
    {
        final TaskContext tc = new TaskContext(mState, "wait_time", Long.valueOf(jobId), mTaskStatusChangeCallback, 9, 11, 0, 11, mAckDocumentFormatter);
        final int taskState = tc.getTaskState(acksAlreadySent);
        final Task task = tc.createTask(
                128, Task.Mode.CONFIRM_START_AND_COMPLETE,
                taskState,
                mContext.getResources().getString((taskState == 1) ? R.string.waiting_start : R.string.waiting_end),
                "",     // descrTxt
                "");    // descrHtml
        task.setSuppressProblems(true);
        if (taskPredecessor != null)
        {
            ArrayList<String> predecessors = new ArrayList<>();
            predecessors.add(taskPredecessor);
            task.setPredecessors(predecessors);
        }
        mState.taskContexts.put(tc.getTaskId(), tc);
        return task;
    }

    /**
     * Returns the DocAck of the last history entry with the given ackState, which is null if that
     * entry has none. Returns null when the history or its SubItems are missing or no entry
     * matches.
     */
    private FvDataList findAckHistoryDoc(FvDataList bindAckHist, final String stateId) {
        if (bindAckHist == null) {
            return null;
        }
        FvDataList subitems = bindAckHist.getItem("SubItems", FvDataList.class);
        if (subitems == null) {
            return null;
        }
        FvDataList doc = null;
        for (IFvData iFvData : subitems) {
            if (iFvData instanceof FvDataList) {
                FvDataList ack = (FvDataList) iFvData;
                String ackState = ack.getValueAsString("ackState", "n/a");
                if (ackState.equals(stateId)) {
                    doc = ack.getItem("DocAck", FvDataList.class);
                }
            }
        }
        return doc;
    }

    /**
     * Uses field 188 of the tour doc (DocTour or Doc, with Doc when tourDocPath is null) as the
     * display name. When it is empty or the tour is null, the superclass builds the name from the
     * id field.
     */
    @Override
    public String createTourName(final FvDataList tour, final String tourDocPath, final String tourIdFieldName) {
        String docPrefix = tourDocPath != null ? tourDocPath :"Doc";
        if (tour != null) {
            final String tourIdDisplay = tour.findValueAsString(docPrefix+"/188", "");
            if (!TextUtils.isEmpty(tourIdDisplay)) {
                return tourIdDisplay;
            }
        }
        return super.createTourName(tour, tourDocPath, tourIdFieldName);
    }
}
