/*
 * Turns tour, stop and shipment data lists into JobContainer documents and into the Tour, TourStop
 * and Task objects the driver sees, then turns the driver's status changes back into
 * acknowledgement messages. createTour reads a view and builds one TourStop per supported job type
 * (2, 20 or 21), each with its tasks. It registers a TourContext, StopContext or TaskContext for
 * each in mState, so later callbacks can find them by id. onStatusChange routes a UI event by its
 * tag to the matching context's callback, which builds an ack document from the task's checklists
 * and passes it to sendAllMissingAcks. sendAllMissingAcks records each ack per job in
 * mState.ackHistory, adds skipped acks for job types 20 and 21, and triggers one MultipleAck_REQ
 * event. setContext must run before any method that reads string resources or mTitleColor.
 */
package com.solmetor.lib.proxy.common.appmgr.renderer;

import android.content.Context;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import com.torlerel.android.comp.filesend.AttachmentMetaMsgHelper;
import com.torlerel.android.comp.filesend.IFileSendMgr;
import com.torlerel.android.util.DateTimeUtils;
import com.torlerel.rt.comp.datamgr.IDataMgr;
import com.torlerel.rt.comp.datamgr.Signal;
import com.torlerel.rt.comp.datamgr.SignalStatus;
import com.torlerel.rt.core.Trace;
import com.torlerel.rt.core.event.AppEvent;
import com.torlerel.rt.core.fvdata.FvDataException;
import com.torlerel.rt.core.fvdata.FvDataList;
import com.torlerel.rt.core.fvdata.FvDataLong;
import com.torlerel.rt.core.fvdata.FvDataString;
import com.torlerel.rt.core.fvdata.IFvData;
import com.torlerel.rt.core.msg.ETFMessage;
import com.torlerel.rt.core.msg.IAppEventSender;
import com.torlerel.rt.core.msg.Messaging;
import com.torlerel.rt.core.transaction.TransactionManager;
import com.torlerel.rt.core.util.StringUtils;
import com.solmetor.lib.proxy.common.appmgr.TourRenderer;
import com.solmetor.lib.proxy.common.appmgr.drivertask.ChecklistItemWrapper;
import com.solmetor.lib.proxy.common.navimgr.INaviMgr;
import com.solmetor.lib_string_res.R;

import eu.ralvara.common.model.Attachment;
import eu.ralvara.common.model.ChecklistItem;
import eu.ralvara.common.model.DriverAction;
import eu.ralvara.common.model.ListItem;
import eu.ralvara.common.model.Shipment;
import eu.ralvara.common.model.Task;
import eu.ralvara.common.model.TaskResult;
import eu.ralvara.common.model.Temperature;
import eu.ralvara.common.model.Tour;
import eu.ralvara.common.model.TourStop;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

class CargoFleetTourRenderer implements TourRenderer {

    private static final String TAG = "CargoFleetTourRenderer";
    /**
     * Set only by setContext. Almost every builder calls getString on it, so those builders throw
     * a NullPointerException until setContext has run.
     */
    Context mContext;

    /**
     * Holds a "#RRGGBB" colour computed once in setContext and pasted into the HTML stop notes, so
     * the resource is not resolved again for every stop.
     */
    String mTitleColor; // cache
    /**
     * Shared callback for simple stop tasks, used here by the waiting-time and departure tasks. It
     * maps the task state to the context's matching ack code and returns the tour id that the
     * caller needs.
     */
    TaskStatusChangeCallback mTaskStatusChangeCallback = new TaskStatusChangeCallback() {
        @Override
        public int onStatusChange(TaskContext tc, int state) {
            // States other than 2, 3, 4 and 99 keep ack at 0, so no message is sent for them. A
            // context built with 0 for a slot is silent for that state as well.
            int ack = 0;
            switch (state) {
                case 2:
                    ack = tc.ackStarted;
                    break;
                case 3:
                    ack = tc.ackCompleted;
                    break;
                case 4:
                    ack = tc.ackSuspended;
                    break;
                case 99:
                    ack = tc.ackErrors;
                    break;
            }

            if (ack != 0) {
                // The TaskContext builds the document. When it is a DocsList wrapper, the inner
                // Doc is sent and extEventTime is lifted out, so the attachment metadata and the
                // ack share one event time.
                FvDataList docList = tc.createAckDocument(state);
                FvDataList doc = null;
                FvDataString extTimeItem = null;
                if (docList != null) {
                    // use the inner doc if the document is encapsulated
                    doc = docList.findItem("Doc", FvDataList.class);
                    if (doc == null) {
                        doc = docList;
                    }
                    extTimeItem = docList.findItem("extEventTime", FvDataString.class);
                }
                CargoFleetTourRenderer.this.sendAllMissingAcks(String.valueOf(tc.jobID), String.valueOf(ack), doc, null, (extTimeItem != null ? extTimeItem.getValue() : null));
            }

            // return tour id
            if (tc.isTourTask) {
                return (int) tc.jobID;
            } else {
                StopContext sc = mState.stopContexts.get(String.valueOf(tc.jobID));
                if (sc != null) {
                    return Integer.parseInt(sc.tourID);
                }
                return 0; // unknown tour id
            }
        }
    };
    /**
     * Handles stop-level actions raised through onStatusChange with the "Stop" tag. Each action
     * maps to a fixed ack code and a TourStop.State name sent as AppState.
     */
    protected StopStatusChangeCallback mStopStatusChangeCallback = new StopStatusChangeCallback() {
        @Override
        public int onStatusChange(StopContext sc, TourStop.Action action, TransactionManager tm, IAppEventSender appEventSender) {
            String jobId = String.valueOf(sc.jobID);
            // use mapping of actions to acks
            if (action == TourStop.Action.START) {
                // Start sends ack 1 and reject sends ack 2, both without a document. For job types
                // 20 and 21, neither code has a case in getMissingAcksToSend, so only that single
                // ack goes out.
                CargoFleetTourRenderer.this.sendAllMissingAcks(jobId, "1", null, TourStop.State.STARTED.name());
            } else if (action == TourStop.Action.REJECT) {
                CargoFleetTourRenderer.this.sendAllMissingAcks(jobId, "2", null, TourStop.State.REJECTED.name());
            } else if (action == TourStop.Action.COMPLETE) {
                // The formatter picks the problem list only for state 99. With state 3 it uses the
                // first list, which is null here, so the completion ack 15 is sent with a null
                // document.
                FvDataList docList = mAckDocumentFormatter.createAckDocument(3, null, sc.getProblemChecklist(), null, String.valueOf(sc.tourID), sc.stopIdText, null, "15");
                FvDataString extTimeItem = null;
                // Unwraps the DocsList envelope so that only the inner Doc goes into the ack
                // entry, and keeps its extEventTime for the metadata link.
                if (docList != null && "DocsList".equals(docList.getFeature())) {
                    extTimeItem = docList.findItem("extEventTime", FvDataString.class);
                    docList = docList.findItem("Doc", FvDataList.class);
                }
                sendAllMissingAcks(jobId, "15", docList, TourStop.State.COMPLETED.name(), (extTimeItem != null ? extTimeItem.getValue() : null));
            } else if (action == TourStop.Action.REPORT_PROBLEM) {
                // State 99 selects the stop's problem checklist, which createProblemChecklist
                // fills with four text fields and one picture, so the problem ack 16 carries the
                // driver's entries.
                FvDataList docList = mAckDocumentFormatter.createAckDocument(99, null, sc.getProblemChecklist(), null, String.valueOf(sc.tourID), sc.stopIdText, null, "16");
                FvDataString extTimeItem = null;
                if (docList != null && "DocsList".equals(docList.getFeature())) {
                    extTimeItem = docList.findItem("extEventTime", FvDataString.class);
                    docList = docList.findItem("Doc", FvDataList.class);
                }
                sendAllMissingAcks(jobId, "16", docList, TourStop.State.ERRORS.name(), (extTimeItem != null ? extTimeItem.getValue() : null));
            }

            // tourID is stored as text in the StopContext. A non-numeric value throws here, and
            // onStatusChange passes that exception on to its caller.
            return Integer.parseInt(sc.tourID);
        }
    };
    /**
     * Builds the ack payload from one checklist. It returns null when the chosen list is null or
     * empty. Otherwise it returns a DocsList holding an optional extEventTime string and a Doc
     * with up to seven string fields, filled in checklist order.
     */
    AckDocumentFormatter mAckDocumentFormatter = new AckDocumentFormatter() {
        @Override
        public FvDataList createAckDocument(int state, ArrayList<ChecklistItem> checklist,
                                            ArrayList<ChecklistItem> problemChecklist, ArrayList<ChecklistItem> startChecklist, String itemNo_1, String itemNo_2, String itemNo_3, String jobID) {
            // pick list to use
            ArrayList<ChecklistItem> theList = checklist;
            // The list is chosen per state. For state 99 it is the problem list if non-null, for
            // state 2 the start list if non-null, and otherwise the default list. For example,
            // state 2 with a null startChecklist falls back to checklist.
            if (state == 99) {
                if (problemChecklist != null) {
                    theList = problemChecklist;
                }
            } else if (state == 2 && startChecklist != null) {
                theList = startChecklist;
            }
            // A null result tells every caller that there is nothing to attach. Most callers still
            // send the ack with a null document, but the arrived callback sends nothing at all.
            if (theList == null || theList.isEmpty()) {
                return null;
            }

            FvDataList doc = new FvDataList("Doc");
            FvDataList docsList = new FvDataList("DocsList");

            // Fixed output field ids, used in checklist order. The first item goes to the first
            // id, the second to the second, and so on. Any item past the seventh is not written.
            String[] idsToTimes = {"170", "171", "172", "174", "175", "177", "179"};
            int iCurFVString = 0;
            List<Attachment> attachmentList = null;
            // create data
            for (ChecklistItem item : theList) {
                // The raw value is the default result. Only dropdown and picture/signature items
                // rewrite it. Types such as STRING_ML or LHM_UP_DWN are sent as stored.
                String res = item.getValue();

                // pick checked element in dropdown
                if (item.getValueType() == ChecklistItem.ValueType.DROPDOWN
                        || item.getValueType() == ChecklistItem.ValueType.DROPDOWN_ADVANCED) {
                    // Dropdown values are comma-separated and the chosen entry carries a trailing
                    // "*", as set by handleChecklistItem. For example, "a,b*,c" yields "b". With
                    // no starred entry, the whole raw string is kept.
                    String[] values = item.getValue().split(",");

                    for (String value : values) {
                        if (value.endsWith("*")) {
                            res = value.substring(0, value.length() - 1);
                        }
                    }
                } else if (item.getValueType() == ChecklistItem.ValueType.STRING) {
                    res = item.getValue();
                } else if (item.getValueType() == ChecklistItem.ValueType.PICTURE
                        || item.getValueType() == ChecklistItem.ValueType.SIGNATURE) {
                    // Sends the files for the item's reference id and replaces the value with the
                    // returned ids. If the component is not registered, res stays the raw item
                    // value.
                    IFileSendMgr fileSendMgr = (IFileSendMgr) com.torlerel.rt.core.Runtime.getComponent("FiSeMgr");
                    if (fileSendMgr != null) {
                        List<String> refIdList = fileSendMgr.sendFiles(item.getRefId());
                        // join up to three ref ids, i.e. ref123;ref234;ref345
                        res = "";
                        // Joins at most three ids with ";". For ids [r1, r2, r3, r4] the result is
                        // "r1;r2;r3", though all four are still passed on to the attachment list
                        // below.
                        for (int i = 0; i < 3; i++) {
                            if (refIdList.size() > i) {
                                res += i == 0 ? "" : ";";
                                res += refIdList.get(i);
                            }
                        }
                        if (refIdList.isEmpty()) {
                            res = "";
                        }
                        // attachmentList is passed back in and grows across all picture and
                        // signature items of the list, so one metadata message can cover every
                        // attachment of the document.
                        if (refIdList.size() > 0) {
                            attachmentList = AttachmentMetaMsgHelper.buildAttachmentsFromRefIds(attachmentList, refIdList,
                                    getDefaultAttmNameForValueType(item.getValueType()),
                                    getAttmTypeForValueType(item.getValueType()), Attachment.attachmentFileType.jpg);
                        }
                    }
                }
                // iCurFVString advances only when a field is written, so field ids stay dense and
                // in checklist order.
                if (iCurFVString < idsToTimes.length) {
                    doc.insertItem(new FvDataString(idsToTimes[iCurFVString++], res != null ? res : ""));
                }
            }

            if (attachmentList != null) {
                // add metadata and send attachments
                String extTimeString = Long.toString(new Date().getTime() / 1000);
                AttachmentMetaMsgHelper.buildAndSendMetadata(itemNo_1, itemNo_2, null, jobID, null, extTimeString, attachmentList);
                docsList.insertItem(new FvDataString("extEventTime", extTimeString));
                Trace.d("m130_pic_metadata", "buildAndSendMetadata with extTime:" + extTimeString);
            }
            // encapsulate doc for sending with metadata support
            docsList.insertItem(doc);
            return docsList;
        }
    };
    /**
     * Registry shared by every context and callback: tour, stop, task and checklist-item contexts
     * keyed by id, plus the per-job set of acks already sent.
     */
    TourState mState = new TourState();

    /**
     * Default attachment name for the file-type item. Any type other than PICTURE or SIGNATURE
     * gets the generic "Attachment".
     */
    protected String getDefaultAttmNameForValueType(ChecklistItem.ValueType valueType) {
        if (valueType == ChecklistItem.ValueType.PICTURE) {
            return "Foto";
        } else if (valueType == ChecklistItem.ValueType.SIGNATURE) {
            return "Unterschrift";
        }
        return "Attachment";
    }

    /**
     * Maps SIGNATURE to the signature type. PICTURE and every other type map to photo.
     */
    protected Attachment.attachmentType getAttmTypeForValueType(ChecklistItem.ValueType valueType) {
        if (valueType == ChecklistItem.ValueType.PICTURE) {
            return Attachment.attachmentType.photo;
        } else if (valueType == ChecklistItem.ValueType.SIGNATURE) {
            return Attachment.attachmentType.signature;
        }
        return Attachment.attachmentType.photo;
    }

    /**
     * Four free-text fields plus one picture that accepts up to three images. The picture's
     * reference id is new on each call, so every stop gets its own photo reference.
     */
    protected ArrayList<ChecklistItem> createProblemChecklist() {
        ArrayList<ChecklistItem> checkList = createChecklistWithFourItems();

        ChecklistItem problemPictureItem = ChecklistItem.createDummy("picture_problem", 2, mContext.getString(R.string.photo), ChecklistItem.ValueType.PICTURE, null, false);
        problemPictureItem.setRefId(StringUtils.createReferenceId() + "_pho");
        problemPictureItem.setMaxEntries(3);
        checkList.add(problemPictureItem);

        return checkList;
    }

    /**
     * Wrappers are turned into ChecklistItems by createAddTourTasks, which numbers them from 1 in
     * this order.
     */
    protected ArrayList<ChecklistItemWrapper> createDamageChecklist() {
        ArrayList<ChecklistItemWrapper> checkList = new ArrayList<ChecklistItemWrapper>();

        checkList.add(new ChecklistItemWrapper(0, "cause_damage", R.string.drvtask_lc_dr_cause_of_loss,
                0, ChecklistItem.ValueType.STRING_ML, null, false, null, this.mContext));

        checkList.add(new ChecklistItemWrapper(0, "add_text_damage", R.string.drvtask_lc_dr_cause_of_loss_remarks,
                0, ChecklistItem.ValueType.STRING, null, false, null, this.mContext));

        checkList.add(new ChecklistItemWrapper(0, "participants_damage", R.string.participants,
                0, ChecklistItem.ValueType.STRING_ML, null, false, null, this.mContext));

        checkList.add(new ChecklistItemWrapper(0, "picture_abort", R.string.depcheck_damage_pic,
                0, ChecklistItem.ValueType.PICTURE, null, false, null, this.mContext, "pho"));

        return checkList;
    }

    /**
     * The reason dropdown is the only entry built with true as its seventh argument. The four
     * items become the interruption task's start checklist.
     */
    protected ArrayList<ChecklistItemWrapper> createInterruptionChecklist() {
        ArrayList<ChecklistItemWrapper> checkList = new ArrayList<ChecklistItemWrapper>();

        // Dropdown choices for the interruption reason, shown in this order.
        int[] stringArray = {R.string.drvtask_ccg_stdmsg_type_0, R.string.pistor_verification, R.string.drvtask_ccg_stdmsg_type_1, R.string.drvtask_ccg_stdmsg_type_3, R.string.drvtask_ccg_stdmsg_type_11};
        checkList.add(new ChecklistItemWrapper(0, "reason", R.string.reason,
                0, ChecklistItem.ValueType.DROPDOWN, null, true, stringArray, this.mContext));

        checkList.add(new ChecklistItemWrapper(0, "interruption_comment", R.string.comment,
                0, ChecklistItem.ValueType.STRING, null, false, null, this.mContext));

        checkList.add(new ChecklistItemWrapper(0, "add_text_interruption", R.string.add_text_1,
                0, ChecklistItem.ValueType.STRING, null, false, null, this.mContext));

        checkList.add(new ChecklistItemWrapper(0, "picture_interruption", R.string.photo,
                0, ChecklistItem.ValueType.PICTURE, null, false, null, this.mContext, "pho"));
        return checkList;
    }

    @Override
    public FvDataList getJobContainerTourHead(FvDataList dc, long orderId, FvDataList job) {
        // Wraps the tour job in a JobContainer. ClassID "1" marks the tour, which stops refer to
        // through RefClassID "1". Catalog and JobItem share orderId as UniqueID.
        String tourNum = job.getValueAsString("160", "");
        // The tour head has one Catalog with one CatalogItem and one Items list with one JobItem.
        // The stop and shipment builders below repeat this layout with their own ClassID and
        // references.
        FvDataList.Builder jcb = new FvDataList.Builder("JobContainer");

        FvDataList.Builder catalogb = new FvDataList.Builder("Catalog");
        FvDataList.Builder catalogItemsb = new FvDataList.Builder("CatalogItem");

        catalogItemsb.insertString("UniqueID", String.valueOf(orderId));
        catalogItemsb.insertString("TourNr", tourNum);
        catalogItemsb.insertString("Type", "Job_Partial");
        catalogItemsb.insertLong("Version", 1L);
        catalogb.insertList(catalogItemsb);
        jcb.insertList(catalogb);

        FvDataList.Builder itemsb = new FvDataList.Builder("Items");
        FvDataList.Builder jibb = new FvDataList.Builder("JobItem");

        jibb.insertString("UniqueID", String.valueOf(orderId));
        jibb.insertString("ClassID", "1");
        jibb.insertString("OrderID", String.valueOf(orderId));
        // Job fields with no value become empty strings rather than being left out, so the JobItem
        // always has the same keys.
        jibb.insertString("JobtypID", job.getValueAsString("27_44", ""));
        jibb.insertString("ItemNo", job.getValueAsString("160", ""));
        jibb.insertString("AckUri", "fleetdev://");

        // Copies the three context entries from the incoming container so replies can be matched
        // to the original order.
        jibb.insertList(new FvDataList("DocContext").insertItem(dc.getItem("OrderId"))
                .insertItem(dc.getItem("ApplId")).insertItem(dc.getItem("GATSCtx")));

        // The whole job list is copied into Doc, so every original field travels with the
        // container.
        jibb.insertList(new FvDataList("Doc").insertAll(job));
        itemsb.insertList(jibb);
        jcb.insertList(itemsb);

        FvDataList result = jcb.toFvList();
        // extract the tour date
        try {
            // Expects the form "31.12.2024 08:30:00" in field "166". When the field is missing or
            // malformed, parse throws, the warning is logged, and the container is returned
            // without StartDateTime.
            SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.GERMANY);
            Date d = formatter.parse(job.getValueAsString("166", ""));

            String machineReadableDateTime = DateTimeUtils.formatMachineReadableDateTime(d);
            FvDataList theJobItem = result.findItemOrThrow("Items/JobItem", FvDataList.class);
            theJobItem.insertItem(new FvDataString("StartDateTime", machineReadableDateTime));
        } catch (Exception e) {
            Trace.w(TAG, "Could not parse tour date", e);
        }

        return result;
    }

    @Override
    public FvDataList getJobContainerTourStop(FvDataList dc, long orderId, FvDataList stop) {
        // Field "160" becomes SeqNo and "164" becomes ItemNo. RefItemNo comes from "162" and
        // points at the tour's ItemNo, which the tour head also takes from field "160".
        String stopItemNo = stop.getValueAsString("160", "");
        String stopCustomerNumber = stop.getValueAsString("164", "");

        String refTourItemNo = stop.getValueAsString("162", "");

        FvDataList.Builder jcb = new FvDataList.Builder("JobContainer");

        FvDataList.Builder catalogb = new FvDataList.Builder("Catalog");
        FvDataList.Builder catalogItemsb = new FvDataList.Builder("CatalogItem");

        catalogItemsb.insertString("UniqueID", String.valueOf(orderId));
        catalogItemsb.insertString("AuftragNr1", stopCustomerNumber);
        catalogItemsb.insertString("Type", "Job_Partial");
        catalogItemsb.insertLong("Version", 1L);
        catalogb.insertList(catalogItemsb);
        jcb.insertList(catalogb);

        FvDataList.Builder itemsb = new FvDataList.Builder("Items");
        FvDataList.Builder jibb = new FvDataList.Builder("JobItem");

        jibb.insertString("UniqueID", String.valueOf(orderId));
        jibb.insertString("JobtypID", stop.getValueAsString("27_44", ""));
        jibb.insertString("ClassID", "2");
        jibb.insertString("OrderID", String.valueOf(orderId));
        jibb.insertString("ItemNo", stopCustomerNumber);
        jibb.insertString("SeqNo", stopItemNo);
        jibb.insertString("RefItemNo", refTourItemNo);
        jibb.insertString("RefClassID", "1");
        jibb.insertString("AckUri", "fleetdev://");

        jibb.insertList(new FvDataList("DocContext").insertItem(dc.getItem("OrderId"))
                .insertItem(dc.getItem("ApplId")).insertItem(dc.getItem("GATSCtx")));

        jibb.insertList(new FvDataList("Doc").insertAll(stop));
        itemsb.insertList(jibb);
        jcb.insertList(itemsb);

        return jcb.toFvList();
    }

    @Override
    public FvDataList getJobContainerShipment(FvDataList dc, long orderId, String refItemNo, FvDataList shipment, String stopUniqueId) {

        // ClassID "3" marks a shipment. Its UniqueID is the stop's id, not orderId, and it is linked to
        // the stop by RefClassID "2".
        String itemNo = shipment.getValueAsString("165", "");

        FvDataList.Builder jcb = new FvDataList.Builder("JobContainer");

        FvDataList.Builder catalogb = new FvDataList.Builder("Catalog");
        FvDataList.Builder catalogItemsb = new FvDataList.Builder("CatalogItem");

        catalogItemsb.insertString("UniqueID", stopUniqueId);
        catalogItemsb.insertString("SendungNr1", itemNo);
        catalogItemsb.insertString("Type", "Job_Partial");
        catalogItemsb.insertLong("Version", 1L);
        catalogb.insertList(catalogItemsb);
        jcb.insertList(catalogb);

        FvDataList.Builder itemsb = new FvDataList.Builder("Items");
        FvDataList.Builder jibb = new FvDataList.Builder("JobItem");

        jibb.insertString("UniqueID", stopUniqueId);
        jibb.insertString("ClassID", "3");
        jibb.insertString("OrderID", String.valueOf(orderId));
        jibb.insertString("ItemNo", itemNo);
        jibb.insertString("RefItemNo", refItemNo);
        jibb.insertString("RefClassID", "2");
        jibb.insertString("AckUri", "fleetdev://");

        jibb.insertList(new FvDataList("DocContext").insertItem(dc.getItem("OrderId"))
                .insertItem(dc.getItem("ApplId")).insertItem(dc.getItem("GATSCtx")));

        jibb.insertList(new FvDataList("Doc").insertAll(shipment));
        itemsb.insertList(jibb);
        jcb.insertList(itemsb);

        return jcb.toFvList();
    }

    @Override
    public String getTourListViewName() {
        return "TourList";
    }

    @Override
    public String getTourViewName(String tourId) {
        // "-1" is the id of the pseudo-tour that createTourList puts first, so it opens the plain
        // job view. Any other id opens the tour view. A null id throws.
        if (tourId.equals("-1")) {
            return "JobModel";
        } else {
            return "TourModel";
        }
    }

    @Override
    public void onLoad() {
    }

    @Override
    public void setContext(Context context) {
        mContext = context;
        // Masking with 0xFFFFFF drops the alpha byte. For example, the colour 0xFF336699 becomes
        // "#336699".
        mTitleColor = String.format("#%06X" , (0xFFFFFF & ContextCompat.getColor(mContext, eu.ralvara.app.R.color.title_tour_renderer)));
    }

    @Override
    public ArrayList<ListItem> createTourList(FvDataList viewData) {
        ArrayList<ListItem> listItems = new ArrayList<ListItem>();

        // The jobs pseudo-entry with id "-1" always comes first. disableTourStart and createTour
        // treat a negative or "-1" id as this entry.
        ListItem listitem = ListItem.createDummy("-1", mContext.getString(R.string.jobs), null);
        listItems.add(listitem);

        FvDataList dataList = null;
        if (viewData != null) {
            // A null view or a missing path gives a list holding only the pseudo-entry.
            dataList = viewData.findItem("ViewBindings/JobList/Model", FvDataList.class);
        }
        if (dataList != null) {
            for (IFvData data : dataList) {
                if (data instanceof FvDataList) {
                    FvDataList jobData = (FvDataList) data;
                    // Only list entries that have an ItemNo string become tours. Any other child
                    // is skipped without a log entry.
                    if (jobData.getItem("ItemNo", FvDataString.class) != null) {
                        ListItem item = new ListItem();
                        // The entry's feature name is the tour id, which getTourViewName and
                        // createTour later use.
                        item.setUniqueId(data.getFeature());
                        item.setAppState(jobData.getValueAsString("AppState", ""));
                        item.setState(jobData.getValueAsString("StateID", ""));
                        item.setDescription(createTourName(jobData, "Doc", "ItemNo"));
                        item.setTokens(createTokenMap(jobData));
                        listItems.add(item);
                    }
                }
            }
        }
        return listItems;
    }

    /**
     * Flattens the job's Doc into feature-to-value pairs. A missing Doc gives null, not an empty
     * map.
     */
    Map<String, String> createTokenMap(FvDataList job) {
        try {
            Map<String, String> map = new HashMap<String, String>();
            FvDataList doc = job.getItemOrThrow("Doc", FvDataList.class);
            for (IFvData field : doc) {
                map.put(field.getFeature(), field.getValue());
            }
            return map;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns the same resource for every job type. A subclass can override it per type, as
     * createTour passes the jobtyp.
     */
    public int getArrivedButtonTxtStringResource(int jobtyp) {
        return R.string.tourstop_label_accept;
    }

    public int getProblemButtonTxtStringResource(int jobtyp) {
        return R.string.tourstop_label_problem;
    }

    @Override
    public Tour createTour(FvDataList viewData, ArrayList<ListItem> items) {

        try {

            Tour tour = new Tour();

            // The view name picks the branch below. EmptyModel is compared as the exact text
            // "true".
            String viewName = viewData.getValueAsString("ViewName", "");
            boolean emptyModel = viewData.getValueAsString("EmptyModel", "false").equals("true");

            // get jobs list
            FvDataList jobListModel = viewData.findItem("ViewBindings/JobList/Model", FvDataList.class);
            // A missing history falls back to an empty list, so every ack lookup below returns
            // nothing and all tasks start unsent.
            FvDataList ack_History;
            try {
                ack_History = viewData.findItemOrThrow("ViewBindings/History/AckHistory", FvDataList.class);
            } catch (Exception e) {
                ack_History = new FvDataList("Empty");
            }
            FvDataList ack_History_for_tour;
            try {
                ack_History_for_tour = viewData.findItemOrThrow("ViewBindings/TourHist/TourAckHist", FvDataList.class);
            } catch (Exception e) {
                ack_History_for_tour = new FvDataList("Empty");
            }

            // new empty tour
            boolean emptyTour = false;
            int ackTour = 0;
            Date tourStartPlanned = null;
            // start with open implicitly
            String tourAppState = TourAppState.OPEN.name();

            // The plain job view yields the "-1" pseudo-tour with no stops and no tour tasks.
            if (viewName.equals(getTourViewName("-1"))) {
                tour.setUniqueId("-1");
                tour.setTourItemNo("");
                tour.setName(mContext.getString(R.string.jobs));
                emptyTour = true;
            } else if (viewName.equals("TourModel")) {
                // The tour view was requested but the server had no data, so no Tour is returned.
                if (emptyModel) {
                    Trace.w(TAG, "requested unavailable tour");
                    return null;
                }

                try {
                    // The tour view holds exactly one tour as the first model entry. Its feature
                    // is the tour id, and its SubItems are the stops.
                    FvDataList jobListItem = (FvDataList) jobListModel.getItemAt(0);
                    String tripID = jobListItem.getFeature();

                    tour.setUniqueId(tripID);
                    tour.setName(createTourName(jobListItem, "DocTour", "tourItemNo"));
                    tour.setTourItemNo(jobListItem.getValueAsString("tourItemNo", ""));
                    // The app state is stored as an enum name and defaults to OPEN. It is
                    // converted by TourAppState.valueOf further down.
                    tourAppState = jobListItem.getValueAsString("tourAppState", tourAppState);
                    // From here on, jobListModel holds the stops, not the tour entry.
                    jobListModel = jobListItem.getItem("SubItems", FvDataList.class);

                    // tour state from jump list
                    try {
                        String tourState = jobListItem.getValueAsString("tourStateID", "0");
                        // An unparseable or missing state is logged and leaves ackTour at 0.
                        ackTour = Integer.parseInt(tourState);
                    } catch (Exception e) {
                        Trace.e(TAG, "Could not get tour state", e);
                    }

                    // start date
                    try {
                        String tourStartDate = jobListItem.getValueAsString("tourStartDateTime", "");
                        tourStartPlanned = DateTimeUtils.parseMachineReadableDateTime(tourStartDate);
                    } catch (Exception e) {
                        Trace.e(TAG, "Could not get tour start date", e);
                    }
                } catch (Exception e) {
                    Trace.e(TAG, "Unexpected Exception", e);
                    jobListModel = null;
                }
            } else {
                // unknown view: no stops
                jobListModel = null;
            }

            // Sort order for stops starts at 1 and grows only when a stop is actually built, so
            // unknown job types leave no gaps.
            int stopCount = 1;
            ArrayList<Task> addTasks = new ArrayList<Task>();
            ArrayList<TourStop> stops = new ArrayList<TourStop>();
            if (jobListModel != null) {
                for (IFvData data : jobListModel) {
                    if (data instanceof FvDataList) {
                        FvDataList jobData = (FvDataList) data;
                        String jobtyp = jobData.getValueAsString("tpJobtypID", "");
                        // The per-job ack history is found by the job's feature name. When it is
                        // missing it is null, which getAcksThatAreAlreadySent treats as nothing
                        // sent.
                        FvDataList ack_History_for_job = ack_History.getItem(jobData.getFeature(), FvDataList.class);
                        try {
                            int jobtypID = Integer.parseInt(jobtyp);
                            // A non-numeric tpJobtypID throws, is logged, and skips only this
                            // stop.
                            TourStop stop = createTourStopForJobtyp(jobtypID, stopCount, jobData, ack_History_for_job, tour.getUniqueId(), tour.getTourItemNo());
                            if (stop != null) {
                                // allow jobtyp to change the text of the button to accept...reject...problem
                                stop.arrivedButtonTxtStrRes = getArrivedButtonTxtStringResource(jobtypID);
                                stop.rejectedButtonTxtStrRes = getRejectButtonTxtStringResource(jobtypID);
                                stop.problemButtonTxtStrRes = getProblemButtonTxtStringResource(jobtypID);
                                stopCount++;
                                stops.add(stop);
                            } else {
                                Trace.w(TAG, "Unknown jobtyp: " + jobtyp + " in stop:" + jobData);
                            }
                        } catch (Exception e) {
                            Trace.e(TAG, "Unable to create stop for: " + jobData.toString(), e);
                        }
                    }
                }
            }

            Task tourEndTask = null;
            // The pseudo-tour gets fixed status and ack values and no TourContext.
            if (emptyTour) {
                tour.setStatus(100);
                tour.setAckState(1);
                tour.setAckStateText(null);
            } else {
                // set tour context
                int jobId = Integer.parseInt(tour.getUniqueId());
                // Registers the tour under its id, so onStatusChange with the "Tour" tag can find
                // it. A non-numeric tour id throws, and createTour then returns null.
                TourContext tc = new TourContext(jobId, 1, 15, 16, tour.getName(), 2);
                mState.tourContexts.put(String.valueOf(tc.jobID), tc);

                // An app state that is not a TourAppState name throws, and createTour returns
                // null.
                TourAppState tourState = TourAppState.valueOf(tourAppState);
                tour.setStatus(this.getUiStatus(tourState));
                tour.setAckState(ackTour);
                tour.setAckStateText(getAckStateTextFromAppState(tourState));
                tour.setStartPlanned(tourStartPlanned);
                // No planned end is read, so the planned start doubles as the end.
                tour.setEndPlanned(tourStartPlanned);

                // add tour tasks (damage report, interruption)
                ArrayList<Task> tourTasks = createAddTourTasks(tourState, tour, ack_History_for_tour);
                // The damage report and interruption tasks always come before the tour-end task in
                // the task list.
                for (Task task : tourTasks) {
                    addTasks.add(task);
                }

                // An OPEN tour has no tour-end task. Started, finished and rejected tours do.
                if (tourState != TourAppState.OPEN) {
                    // Completion sends ack 15 with AppState COMPLETED, and errors send ack 16 with
                    // COMPLETED_WITH_ERRORS. The constructor order matches
                    // createTaskContextWithPictures: start, complete, suspended, error.
                    TaskContext taskContextTourEnd = new TaskContext(this.mState, "TourEnd", Long.parseLong(tour.getUniqueId()), new TaskStatusChangeCallback() {
                        @Override
                        public int onStatusChange(TaskContext tc, int state) {
                            switch (state) {
                                case 3: {
                                    CargoFleetTourRenderer.this.sendAllMissingAcks(String.valueOf(tc.jobID), String.valueOf(tc.ackCompleted), tc.createAckDocument(state), TourRenderer.TourAppState.COMPLETED.name());
                                    break;
                                }
                                case 99: {
                                    CargoFleetTourRenderer.this.sendAllMissingAcks(String.valueOf(tc.jobID), String.valueOf(tc.ackErrors), tc.createAckDocument(state), TourRenderer.TourAppState.COMPLETED_WITH_ERRORS.name());
                                    break;
                                }
                            }

                            // return tour id
                            return (int) tc.jobID;
                        }
                    }, 0, 15, 0, 16, mAckDocumentFormatter);

                    // mark them as tour task
                    taskContextTourEnd.isTourTask = true;
                    this.mState.taskContexts.put(taskContextTourEnd.getTaskId(), taskContextTourEnd);
                    // Places the end task after all stops. For 3 stops, stopCount ends at 4, the
                    // method gets 5, and it sets sort order 6.
                    tourEndTask = createTourEndTasksForTourType(taskContextTourEnd, tourState, stopCount + 1);
                    addTasks.add(tourEndTask);
                }
            }
            tour.setStops(stops);
            tour.setTasks(addTasks);

            if (tourEndTask != null) {
                // tour end has no predecessor tasks, so check its disabled state here
                this.disableTourTask(tourEndTask, tour, false, false);
            }

            if (addTasks.size() > 0) {
                // disable other tasks while a tour task is started
                this.checkAndDisableTasksBecauseOtherOngoingTasksAreStarted(tour, true);
            }

            tour.setShipments(new ArrayList<Shipment>());
            // Earliest start is set 1,000,000 ms (about 16.7 minutes) before now, so the start is
            // already allowed when the tour is built.
            tour.setStartEarliest(new Date(System.currentTimeMillis() - 1000000));

            // Must run after setStops and setTasks, because it only reads the tour id and the list
            // items.
            disableTourStart(tour, items);

            return tour;

        } catch (Exception e) {
            Trace.e(TAG, "Unexpected Exception", e);
            return null;
        }
    }

    /**
     * The task state mirrors the tour: COMPLETED gives 3, COMPLETED_WITH_ERRORS gives 99, and any
     * other state gives 1. Problems are suppressed once the tour is finished, and otherwise follow
     * suppressTourProblems.
     */
    public Task createTourEndTasksForTourType(TaskContext taskEndTour, TourAppState tourState, int nextStopSortOrder) {
        Task task = new Task();
        task.setUniqueId(taskEndTour.getTaskId());
        task.setCompulsory(false);
        task.setMode(Task.Mode.CONFIRM_COMPLETE);
        task.setName(mContext.getString(R.string.tours_endtour));
        task.setNote("");
        task.setSortOrder(nextStopSortOrder + 1);
        task.setType(9);

        // States 3 and 99 match the cases the tour-end callback sends acks for, and
        // disableTourTask skips tasks in those states.
        if (tourState == TourAppState.COMPLETED) {
            task.setSuppressProblems(true);
            task.setState(3);
        } else if (tourState == TourAppState.COMPLETED_WITH_ERRORS) {
            task.setState(99);
            task.setSuppressProblems(true);
        } else {
            task.setState(1);
            task.setSuppressProblems(suppressTourProblems());
        }
        return task;
    }

    /**
     * Resets the flag first, so a tour that was blocked earlier is enabled again unless the scan
     * below finds another started tour.
     */
    @Override
    public void disableTourStart(Tour tour, ArrayList<ListItem> items) {
        tour.setStartDisabled(false);
        tour.setStartDisabledStrRes(0);

        // This class allows more than one active tour, so the scan runs only when an override
        // returns false. List item ids must be numeric; "-1" parses to -1.
        if (!allowMoreThan1ActiveTour() && items != null) {
            String tid = tour.getUniqueId();
            int tourId = Integer.parseInt(tid);
            for (ListItem item : items) {
                int itemId = Integer.parseInt(item.getUniqueId());
                // Skips the pseudo-entry and the tour itself. Any other tour whose app state is
                // STARTED blocks the start, and the first match ends the scan.
                if (itemId < 0 || itemId == tourId) {
                    // dummy -1
                } else if (TourAppState.STARTED.toString().equals((item.getAppState()))) {
                    tour.setStartDisabled(true);
                    tour.setStartDisabledStrRes(R.string.only1activetourallowed);
                    break;
                }
            }
        }
    }

    /**
     * Checks run in a fixed order and the first hit wins. If stops are included, an unfinished,
     * non-deleted stop comes first. Otherwise, if asked, a started stop. Then a started
     * start/complete task among the additional tour tasks, then one in the tour tasks. With no
     * hit, the task is enabled.
     */
    @Override
    public void disableTourTask(Task task, Tour tour, boolean bIncludeStops, boolean bDisableIfHasActiveTasks) {

        // A null argument or a finished task (state 3 or 99) is left untouched, so its disabled
        // flag keeps its earlier value.
        if (task == null || tour == null
                || task.getState() == 3 || task.getState() == 99) {

            // do nothing. Task already done or invalid
        } else {
            ArrayList<TourStop> stops = tour.getStops();
            // let's see if we have a tour-end task selected when it should not be
            if (stops != null && (bIncludeStops || bDisableIfHasActiveTasks)) {
                for (TourStop stop : stops) {
                    // For example, stops in states COMPLETED, DELETED and OPEN disable the task
                    // because of the OPEN stop. DELETED stops never count.
                    if (bIncludeStops && !stop.isInFinalState() && stop.getState() != TourStop.State.DELETED) {
                        // we have an active stop, which is neither completed nor aborted
                        // then disable tour end
                        task.setTaskDisabled(true);
                        task.setTaskDisabledStrRes(R.string.gh_completestops_note);
                        return;
                    } else if (bDisableIfHasActiveTasks && stop.getState() == TourStop.State.STARTED) {
                        // we have an active stop
                        // then disable tour end
                        task.setTaskDisabled(true);
                        task.setTaskDisabledStrRes(R.string.gh_completeactivestop_note);
                        return;
                    }
                }
            }
            // check if there are tour based tasks active when tour end is started
            ArrayList<Task> addtourTasks = tour.getAddTourTasks();
            // Only start/complete style tasks in state 2 block. A CONFIRM_COMPLETE task cannot be
            // in progress, so it never blocks.
            if (addtourTasks != null && addtourTasks.size() > 0) {
                for (Task afilter : addtourTasks) {
                    if (afilter == task) {
                        // no need to check against self
                        continue;
                    }

                    if (afilter.getMode() == Task.Mode.CONFIRM_START_AND_COMPLETE
                            || afilter.getMode() == Task.Mode.CONFIRM_START_BREAK_AND_COMPLETE) {
                        if (afilter.getState() == 2) {
                            task.setTaskDisabled(true);
                            task.setTaskDisabledStrRes(R.string.tour_finish_open_tasks);
                            return;
                        }
                    }
                }
            }
            ArrayList<Task> tasks = tour.getTasks();
            if (tasks != null && tasks.size() > 0) {
                for (Task task2 : tasks) {
                    if (task2 == task) {
                        // no need to check against self
                        continue;
                    }

                    if (task2.getMode() == Task.Mode.CONFIRM_START_AND_COMPLETE
                            || task2.getMode() == Task.Mode.CONFIRM_START_BREAK_AND_COMPLETE) {
                        if (task2.getState() == 2) {
                            task.setTaskDisabled(true);
                            task.setTaskDisabledStrRes(R.string.tour_finish_open_tasks);
                            return;
                        }
                    }
                }
            }

            // Reached only when no blocker was found, so any earlier disabled note is cleared.
            task.setTaskDisabled(false);
            task.setTaskDisabledStrRes(0);
        }
    }

    /**
     * Disables the first task that has a started start/complete peer, then returns, so at most one
     * task is marked per call. Tasks with no started peer are never re-enabled here.
     */
    public void checkAndDisableTasksBecauseOthersAreStarted(ArrayList<Task> tasks) {
        if (tasks == null) {
            return;
        }
        for (Task task : tasks) {
            for (Task afilter : tasks) {
                if (task == afilter) {
                    // no need to check against self
                    continue;
                }

                if (afilter.getMode() == Task.Mode.CONFIRM_START_AND_COMPLETE
                        || afilter.getMode() == Task.Mode.CONFIRM_START_BREAK_AND_COMPLETE) {
                    if (afilter.getState() == 2) {
                        // found an ongoing task
                        // mark given task as disabled
                        task.setTaskDisabled(true);
                        task.setTaskDisabledStrRes(R.string.tour_finish_open_tasks);
                        // stop here
                        return;
                    }
                }
            }
        }
    }

    /**
     * Any start/complete task in state 2 disables every other task in the tour's list. The started
     * task itself stays enabled, because self-comparison is skipped.
     */
    public void checkAndDisableTasksBecauseOtherOngoingTasksAreStarted(Tour tour, boolean bIncludeStops) {
        if (tour == null) {
            return;
        }
        ArrayList<Task> tasks = tour.getTasks();
        if (tasks == null) {
            return;
        }
        boolean bHasStartedTasks = false;
        for (Task task : tasks) {
            for (Task afilter : tasks) {
                if (task == afilter) {
                    // no need to check against self
                    continue;
                }

                if (afilter.getMode() == Task.Mode.CONFIRM_START_AND_COMPLETE
                        || afilter.getMode() == Task.Mode.CONFIRM_START_BREAK_AND_COMPLETE) {
                    if (afilter.getState() == 2) {
                        // found an ongoing task
                        // mark given task as disabled
                        task.setTaskDisabled(true);
                        task.setTaskDisabledStrRes(R.string.tour_finish_open_tasks);
                        bHasStartedTasks = true;
                        // stop here. One ongoing task is enough to disable the given task
                        break;
                    }
                }
                // Also sets the flag when a started task is seen, so the stop pass below runs as
                // soon as any task in the list is in progress.
                if (!bHasStartedTasks && (afilter.getMode() == Task.Mode.CONFIRM_START_AND_COMPLETE
                        || afilter.getMode() == Task.Mode.CONFIRM_START_BREAK_AND_COMPLETE)) {
                    if (afilter.getState() == 2) {
                        bHasStartedTasks = true;
                    }
                }
            }
        }
        // The tour flag is only ever set to true here, never cleared. Every task of a started stop
        // is disabled while a tour task runs.
        if (bHasStartedTasks && bIncludeStops) {
            tour.setHasTourTaskActiveAndWaitingFlag(bHasStartedTasks);
            ArrayList<TourStop> stops = tour.getStops();
            if (stops != null) {
                for (TourStop stop : stops) {
                    if (stop.getState() == TourStop.State.STARTED) {
                        ArrayList<Task> stasks = stop.getTasks();
                        if (stasks != null) {
                            for (Task sub_task : stasks) {
                                sub_task.setTaskDisabled(true);
                                sub_task.setTaskDisabledStrRes(R.string.tour_finish_open_tasks);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds two tour-level tasks, the damage report and the interruption. Each gets its own
     * TaskContext registered in mState under the task id, and each is marked as a tour task so its
     * callback returns the tour id directly.
     */
    @Override
    public ArrayList<Task> createAddTourTasks(TourAppState tourState, Tour tour, FvDataList ack_History_for_tour) {
        // add implicit tour tasks: damage report and interruption
        ArrayList<Task> tasks = new ArrayList<Task>();

        // The damage report sends only a completion ack, 12. The start, suspend and error slots
        // are 0, so sendAllMissingAcks ignores those states.
        final TaskContext taskContextDamage = new TaskContext(this.mState, mContext.getResources().getString(R.string.sl_app_tour_damage_report), Long.parseLong(tour.getUniqueId()),
                new TaskStatusChangeCallback() {
                    @Override
                    public int onStatusChange(TaskContext tc, int state) {
                        switch (state) {
                            case 3: {
                                // The tour item number goes in as the first item number, which the
                                // formatter passes to the attachment metadata.
                                FvDataList docList = CargoFleetTourRenderer.this.mAckDocumentFormatter.createAckDocument(state, tc.getChecklist(), tc.getProblemChecklist(), tc.getStartChecklist(), tour.getTourItemNo(), null, null, String.valueOf(tc.ackCompleted));
                                // check if at least one attachments is found, in order to check if an m130 metadata message has to be sent
                                FvDataString extTimeItem = null;
                                if (docList != null && "DocsList".equals(docList.getFeature())) {
                                    extTimeItem = docList.findItem("extEventTime", FvDataString.class);
                                    docList = docList.findItem("Doc", FvDataList.class);
                                }
                                CargoFleetTourRenderer.this.sendAllMissingAcks(String.valueOf(tc.jobID), String.valueOf(tc.ackCompleted), docList, null, (extTimeItem != null ? extTimeItem.getValue() : null));
                                break;
                            }
                            default:
                                break;
                        }
                        // return tour id
                        return (int) tc.jobID;
                    }
                }, 0, 12, 0, 0, mAckDocumentFormatter
        );
        taskContextDamage.isTourTask = true;

        ArrayList<ChecklistItem> theList = new ArrayList<ChecklistItem>();
        int pos = 0;
        // Positions start at 1. For example, the four damage wrappers become items 1 to 4.
        for (ChecklistItemWrapper wrap : createDamageChecklist()) {
            theList.add(wrap.createCLI(++pos));
        }
        taskContextDamage.setCheckList(theList);
        taskContextDamage.setProblemCheckList(null); // not used
        this.mState.taskContexts.put(taskContextDamage.getTaskId(), taskContextDamage);

        // Both tour tasks use type 128, the same value used for the stop tasks below.
        Task tempCamera = taskContextDamage.createTask(
                128, // hex_type,
                Task.Mode.CONFIRM_COMPLETE, // mode,
                1, // state,
                mContext.getResources().getString(R.string.sl_app_tour_damage_report), // name,
                "", // list,
                "" // trackingRef
        );
        tempCamera.setUniqueId(taskContextDamage.getTaskId());
        tempCamera.setCompulsory(false);
        tempCamera.setSuppressProblems(true);
        tempCamera.setAccentTask(false);

        // Both tour tasks can only be used on a STARTED tour. Otherwise a not-active note is
        // shown.
        tempCamera.setTaskDisabled(tourState != TourAppState.STARTED);
        tempCamera.setTaskDisabledStrRes(tourState != TourAppState.STARTED ? R.string.tourstate_not_active : 0);

        tasks.add(tempCamera);

        // The interruption sends 13 when started and 14 when ended. Its reason dropdown goes in as
        // the start checklist, so the formatter uses it for state 2.
        final TaskContext taskContextInterruption = new TaskContext(this.mState, mContext.getResources().getString(R.string.sl_app_tour_interruption), Long.parseLong(tour.getUniqueId()),
                new TaskStatusChangeCallback() {
                    @Override
                    public int onStatusChange(TaskContext tc, int state) {
                        switch (state) {
                            case 2: {
                                // The start ack carries the interruption form. The formatter picks
                                // the start list because state is 2.
                                FvDataList docList = CargoFleetTourRenderer.this.mAckDocumentFormatter.createAckDocument(state, tc.getChecklist(), tc.getProblemChecklist(), tc.getStartChecklist(), tour.getTourItemNo(), null, null, String.valueOf(tc.ackStarted));
                                // check if at least one attachments is found, in order to check if an m130 metadata message has to be sent
                                FvDataString extTimeItem = null;
                                if (docList != null && "DocsList".equals(docList.getFeature())) {
                                    extTimeItem = docList.findItem("extEventTime", FvDataString.class);
                                    docList = docList.findItem("Doc", FvDataList.class);
                                }
                                CargoFleetTourRenderer.this.sendAllMissingAcks(String.valueOf(tc.jobID), String.valueOf(tc.ackStarted), docList, null, (extTimeItem != null ? extTimeItem.getValue() : null));
                                break;
                            }
                            case 3: {
                                // Completion sends ack 14 with the document from the TaskContext
                                // and AppState STARTED, since the tour keeps running after a
                                // break.
                                CargoFleetTourRenderer.this.sendAllMissingAcks(String.valueOf(tc.jobID), String.valueOf(tc.ackCompleted), tc.createAckDocument(state), TourRenderer.TourAppState.STARTED.name());
                                break;
                            }
                            default:
                                break;
                        }
                        // return tour id
                        return (int) tc.jobID;
                    }
                }, 13, 14, 0, 0, mAckDocumentFormatter
        );
        taskContextInterruption.isTourTask = true;

        theList = new ArrayList<ChecklistItem>();
        pos = 0;
        for (ChecklistItemWrapper wrap : createInterruptionChecklist()) {
            theList.add(wrap.createCLI(++pos));
        }
        // Only the start list is set, because the form is filled in when the break begins.
        taskContextInterruption.setStartChecklist(theList);
        taskContextInterruption.setCheckList(null); // not used
        taskContextInterruption.setProblemCheckList(null); // not used
        this.mState.taskContexts.put(taskContextInterruption.getTaskId(), taskContextInterruption);

        // get the last received ack and set the repeat field of the button accordingly
        ArrayList<AckDataStandard> arrayAckDataForTour = this.getTourAcksAlreadySent(ack_History_for_tour);
        // The interruption can repeat, so its state follows the last start or end ack in history
        // order. For example, acks [13, 14, 13] give state 2 (running), and [13, 14] give 1.
        int taskState = this.getTaskStateStartCompleteRepeat(arrayAckDataForTour, 13, 14);


        // State 1 shows the start label and any other state shows the end label.
        Task tempInterruption = taskContextInterruption.createTask(
                128, // hex_type,
                Task.Mode.CONFIRM_START_AND_COMPLETE, // mode,
                taskState, // state,
                mContext.getString(taskState == 1 ? R.string.friedsped_tourunterbr : R.string.friedsped_tourunterbr_end), // name,
                "", // list,
                "" // trackingRef
        );
        tempInterruption.setUniqueId(taskContextInterruption.getTaskId());
        tempInterruption.setCompulsory(false);
        tempInterruption.setSuppressProblems(true);
        tempInterruption.setAccentTask(false);
        tempInterruption.setTaskDisabled(tourState != TourAppState.STARTED);
        tempInterruption.setTaskDisabledStrRes(tourState != TourAppState.STARTED ? R.string.tourstate_not_active : 0);

        tasks.add(tempInterruption);

        return tasks;
    }

    @Override
    public boolean[] renderAlarmValidity(FvDataList alarmItem) {
        return null;
    }

    /**
     * The last matching ack in list order wins. For example, [start, complete] gives 3, and
     * [complete, start] gives 2. With a null or empty list the result is 1.
     */
    protected int getTaskStateStartComplete(ArrayList<AckDataStandard> arrayAckDataForTour, int startState, int completeState) {
        int taskState = 1;

        if (arrayAckDataForTour != null) {
            for (AckDataStandard ackData : arrayAckDataForTour) {

                if (ackData.iAck == startState) {
                    taskState = 2;
                } else if (ackData.iAck == completeState) {
                    taskState = 3;
                }
            }
        }
        return taskState;
    }

    /**
     * A completion resets the state to 1 so the task can start again.
     */
    protected int getTaskStateStartCompleteRepeat(ArrayList<AckDataStandard> arrayAckDataForTour, int startState, int completeState) {
        int taskState = 1;
        if (arrayAckDataForTour != null) {
            for (AckDataStandard ack : arrayAckDataForTour) {
                if (ack.iAck == startState) {
                    taskState = 2;
                    continue;
                }
                if (ack.iAck == completeState) {
                    taskState = 1;
                }
            }
        }
        return taskState;
    }

    /**
     * Reads entries from the SubItems child. Any entry that throws while its ack code or
     * AckDateTime is read, for example a non-numeric code, is logged and skipped.
     */
    protected ArrayList<AckDataStandard> getAcksWithTimeThatAreAlreadySent(FvDataList ackHist) {
        ArrayList<AckDataStandard> arrayRet = new ArrayList<AckDataStandard>();

        if (ackHist != null) {
            FvDataList ackHistItems = ackHist.getItem("SubItems", FvDataList.class);
            if (ackHistItems != null) {
                for (IFvData item : ackHistItems) {
                    try {
                        FvDataList listitem = (FvDataList) item;
                        String ack = listitem.getValueAsString("ackState", "0");
                        String strDate = listitem.getValueAsString("AckDateTime", "");
                        Date ack_time = DateTimeUtils.parseMachineReadableDateTime(strDate);
                        arrayRet.add(new AckDataStandard(Integer.parseInt(ack), ack_time.getTime()));
                    } catch (Exception e) {
                        Trace.e(TAG, "unexpected exception", e);
                    }
                }
            }
        }
        return arrayRet;
    }

    /**
     * Like getAcksWithTimeThatAreAlreadySent, but it walks the list's direct children, which fits
     * the tour history view.
     */
    protected ArrayList<AckDataStandard> getTourAcksAlreadySent(FvDataList ackHist) {
        ArrayList<AckDataStandard> arraysig = new ArrayList<AckDataStandard>();

        if (ackHist != null) {
            for (IFvData item : ackHist) {
                try {
                    FvDataList listitem = (FvDataList) item;
                    String ack = listitem.getValueAsString("ackState", "0");

                    String strDate = listitem.getValueAsString("AckDateTime", "");
                    Date ack_time = DateTimeUtils.parseMachineReadableDateTime(strDate);
                    arraysig.add(new AckDataStandard(Integer.parseInt(ack), ack_time.getTime()));
                } catch (Exception e) {
                    Trace.e(TAG, "unexpected exception", e);
                }
            }
        }
        return arraysig;
    }

    /**
     * 100 and 400 are the same UI statuses that onStatusChange turns into start and reject acks
     * for a tour.
     */
    public int getUiStatus(TourAppState tourState) {
        switch (tourState) {
            case STARTED:
                return 100;
            case COMPLETED:
            case COMPLETED_WITH_ERRORS:
                return 300;
            case REJECTED:
                return 400;
            case OPEN:
            default:
                return 12;
        }
    }

    /**
     * Every enum value has a case, so the default branch runs only for a value added to
     * TourAppState later.
     */
    public String getAckStateTextFromAppState(TourAppState tourState) {
        switch (tourState) {
            case OPEN:
                return mContext.getString(R.string.tourstate_new);
            case STARTED:
                return mContext.getString(R.string.tourstate_started);
            case COMPLETED:
                return mContext.getString(R.string.tourstate_done);
            case COMPLETED_WITH_ERRORS:
                return mContext.getString(R.string.tourstate_aborted);
            case REJECTED:
                return mContext.getString(R.string.tour_status_rejected);
            default:
                // return something unique
                return mContext.getString(R.string.unknown) + " " + tourState;
        }
    }

    /**
     * Dispatches on uiTag. "Tour" sends a tour ack directly, while "Stop" and "Task" go to the
     * stored context's callback. Any case not handled ends in the exception at the end of the
     * method.
     */
    @Override
    public int onStatusChange(String uiTag, String uiId, String strStatus, TransactionManager tm, IAppEventSender appEventSender) throws Exception {

        if ("Tour".equals(uiTag)) {
            int iStatus = Integer.parseInt(strStatus);
            TourContext tc = this.mState.tourContexts.get(uiId);
            if (tc != null) {
                // Status 100 writes the tour's id text to the current-tour signal. Any other
                // status clears it.
                String strNoTime = (iStatus == 100 ? tc.tourIdText : "");
                setTourIdText2DataMgr(strNoTime);
                if (iStatus == 100) {
                    // send start ack
                    CargoFleetTourRenderer.this.sendAllMissingAcks(uiId, String.valueOf(tc.ackStarted), null, TourAppState.STARTED.name());
                } else if (iStatus == 400) {
                    // send reject ack
                    CargoFleetTourRenderer.this.sendAllMissingAcks(uiId, String.valueOf(tc.ackRejected), null, TourAppState.REJECTED.name());
                }
            }
            // For a "Tour" event, the id is returned even when no TourContext was found. A
            // non-numeric uiId throws.
            return Integer.parseInt(uiId);
        } else if ("Stop".equals(uiTag)) {
            // An action name that is not a TourStop.Action throws IllegalArgumentException, which
            // goes to the caller.
            TourStop.Action action = TourStop.Action.valueOf(strStatus);
            StopContext sc = this.mState.stopContexts.get(uiId);

            // A stop already in a final state, or one without a stop or callback, falls through to
            // the exception.
            if (sc != null && sc.statusChangeCallback != null && sc.getStop() != null && !sc.getStop().isInFinalState()) {
                // Completion and problem reports clear the current-stop signal. Other actions
                // write the stop's id text.
                String strNoTime = (action == TourStop.Action.COMPLETE || action == TourStop.Action.REPORT_PROBLEM ? "" : sc.stopIdText);
                setStopIdText2DataMgr(strNoTime);
                return sc.statusChangeCallback.onStatusChange(sc, action, tm, appEventSender);
            }
        } else if ("Task".equals(uiTag)) {
            int state = Integer.parseInt(strStatus);
            TaskContext tc = this.mState.taskContexts.get(uiId);
            // reset date/time in int_curTour
            if (tc != null && tc.isTourTask && (state == 3 || state == 99)) {
                setTourIdText2DataMgr("");
                setStopIdText2DataMgr("");
            }
            if (tc != null && tc.statusChangeCallback != null) {
                return tc.statusChangeCallback.onStatusChange(tc, state);
            }
        }

        // Also reached for an unknown uiTag, an unknown task id, or a stop that cannot change
        // anymore.
        throw new Exception("unhandled status change");
    }

    @Override
    public void setTourIdText2DataMgr(String strNoTime) {
        // If the data manager component is not registered, the call does nothing.
        IDataMgr dataMgr = (IDataMgr) com.torlerel.rt.core.Runtime.getComponent("DataMgr");
        if (dataMgr != null) {
            FvDataString infoTourText = new FvDataString("int_curTour", strNoTime);
            dataMgr.setSignal("int_curTour", infoTourText, "StateChange");
        }
    }

    @Override
    public void setStopIdText2DataMgr(String strNoTime) {
        IDataMgr dataMgr = (IDataMgr) com.torlerel.rt.core.Runtime.getComponent("DataMgr");
        if (dataMgr != null) {
            FvDataString infoStopText = new FvDataString("int_curTourStop", strNoTime);
            dataMgr.setSignal("int_curTourStop", infoStopText, "StateChange");
        }
    }

    /**
     * Wraps handleChecklistItem's task and always reports ResultState.NONE.
     */
    @Override
    public TaskResult handleChecklistItemWithResult(DriverAction action) {
        return new TaskResult(handleChecklistItem(action), TaskResult.ResultState.NONE);
    }

    @Override
    public Task handleChecklistItem(DriverAction action) {

        // Works only for items registered in mState.checkListItems. An unknown id returns null and
        // changes nothing.
        ChecklistItemContext clic = mState.checkListItems.get(action.getId());
        if (clic != null && clic.checklistItem != null) {
            // check for dropdown
            if (clic.checklistItem.getValueType() == ChecklistItem.ValueType.DROPDOWN
                    || clic.checklistItem.getValueType() == ChecklistItem.ValueType.DROPDOWN_ADVANCED) {
                // Moves the "*" marker to the chosen entry. For example, "x*,y,z" with value1 "z"
                // becomes "x,y,z*". If nothing matches, all markers are removed.
                String[] values = clic.checklistItem.getValue().split(",");
                StringBuilder finalValue = new StringBuilder();
                for (int i = 0; i < values.length; i++) {
                    if (values[i].endsWith("*")) {
                        values[i] = values[i].substring(0, values[i].length() - 1);
                    }
                    if (values[i].equals(action.getValue1())) {
                        values[i] += "*";
                    }
                    if (i != 0) {
                        finalValue.append(",");
                    }
                    finalValue.append(values[i]);
                }
                clic.checklistItem.setValue(finalValue.toString());
                // LHM
            } else if (clic.checklistItem.getValueType() == ChecklistItem.ValueType.LHM_UP_DWN) {
                // LHM items store two values, and every other type stores value1 only.
                clic.checklistItem.setValue(action.getValue1());
                clic.checklistItem.setValue2(action.getValue2());
            } else {
                clic.checklistItem.setValue(action.getValue1());
            }

            // Returns the owning task so the caller can redraw it. The result is null when the
            // item has no task id.
            if (clic.taskId != null) {
                TaskContext taskContext = mState.taskContexts.get(clic.taskId);
                if (taskContext != null) {
                    return taskContext.getTask();
                }
            }
        }
        return null;
    }

    // just calls the real send but without ext time
    void sendAllMissingAcks(String tripId, String ack, FvDataList doc, String strTourState) {
        this.sendAllMissingAcks(tripId, ack, doc, strTourState, null);
    }

    /**
     * Sends one MultipleAck_REQ holding any skipped acks first and then this ack, and records
     * every code sent in mState.ackHistory. For example, job type 21 with history {6, 12} and ack
     * "15" sends 13 and then 15.
     */
    void sendAllMissingAcks(String tripId, String ack, FvDataList doc, String strTourState, String strExtevents) {
        // Ack code 0 marks an unused slot in a TaskContext, and trip id "0" has no job, so both
        // send nothing.
        if ("0".equals(tripId) || "0".equals(ack)) {
            return;
        }

        // The set is created on first use and is shared with the contexts, so later calls see the
        // codes recorded here.
        Set<Integer> acksSentAlready = this.mState.ackHistory.get(tripId);
        if (acksSentAlready == null) {
            acksSentAlready = new HashSet<Integer>();
            this.mState.ackHistory.put(tripId, acksSentAlready);
        }

        // create an ack list
        FvDataList ackList = new FvDataList("AckList");
        // check state of trip and send missing acks for skipped states
        StopContext context = mState.stopContexts.get(tripId);
        // Filling skipped acks needs the job type, which only a StopContext has, so tour tasks
        // never get them. A non-numeric ack throws here.
        if (context != null) {
            List<Integer> listOfAcks2Send = this.getMissingAcksToSend(context.jobTypID, Integer.valueOf(ack), acksSentAlready);
            for (int ackToSend : listOfAcks2Send) {
                FvDataList item = new FvDataList.Builder("List")
                        .insertString("JobID", tripId)
                        .insertString("Ack", String.valueOf(ackToSend)).toFvList();
                ackList.insertItem(item);
                acksSentAlready.add(ackToSend);
            }
        }

        // now add current ack to list
        FvDataList.Builder b = new FvDataList.Builder("List").insertString("JobID", tripId).insertString("Ack", ack).insertList(doc);
        if (strTourState != null) {
            b.insertString("AppState", strTourState);
        }
        if (strExtevents != null) {
            b.insertString("extEventTime", strExtevents);
        }
        FvDataList entry = b.toFvList();
        ackList.insertItem(entry);
        // The current ack is recorded even when it was already in the set, and it is still sent
        // again.
        acksSentAlready.add(Integer.valueOf(ack));

        // All entries go out in a single message, so skipped acks and the current ack arrive
        // together and in order.
        Messaging.trigger(ETFMessage.subscribedMessage(0, new AppEvent("Orders", "Job",
                "MultipleAck_REQ", ackList)));
    }

    // check if we shall send missing acks
    protected List<Integer> getMissingAcksToSend(int jobtypID, Integer numAck, Set<Integer> acksSentAlready) {
        // For job types 20 and 21, a start of waiting, loading or unloading (9, 10, 12) or a
        // completion (15) first needs arrival 6. Completion also closes what was started: 9 adds
        // 11, 10 adds 5, and 12 adds 13. Codes already sent are skipped.
        List<Integer> listOfAcks2Send = new ArrayList<Integer>();

        // Service jobs (type 2) and every other type get no extra acks.
        if ((jobtypID != 20 && jobtypID != 21) ) {
            return listOfAcks2Send; // empty list
        }

        // if jobtype = 20 Collect or 21 Delivery
        switch (numAck) {
            case 9: // ack for wait start is send: make sure that arrive is send
                this.addIfNotAlreadySent(listOfAcks2Send, 6, acksSentAlready);
                break;
            case 10: // ack for load start is send: make sure that arrive is send
                this.addIfNotAlreadySent(listOfAcks2Send, 6, acksSentAlready);
                break;
            case 12: // ack for unload start is send: make sure that arrive is send
                this.addIfNotAlreadySent(listOfAcks2Send, 6, acksSentAlready);
                break;
            case 15: // ack for complete job is send: make sure that arrive is send too
                this.addIfNotAlreadySent(listOfAcks2Send, 6, acksSentAlready);
                // add also the end acks of started wait/load/unload tasks
                if (acksSentAlready.contains(9)) {
                    this.addIfNotAlreadySent(listOfAcks2Send, 11, acksSentAlready);
                }
                if (acksSentAlready.contains(10)) {
                    this.addIfNotAlreadySent(listOfAcks2Send, 5, acksSentAlready);
                }
                if (acksSentAlready.contains(12)) {
                    this.addIfNotAlreadySent(listOfAcks2Send, 13, acksSentAlready);
                }
                break;
        }
        return listOfAcks2Send;
    }

    /**
     * Skips codes already in the set, so a repeated call does not send the same skipped ack twice.
     */
    protected void addIfNotAlreadySent(List<Integer> listOfAcks2Send, int numAck, Set<Integer> acksSentAlready) {
        if (!acksSentAlready.contains(numAck)) {
            listOfAcks2Send.add(numAck);
        }
    }

    //
    // data conversion functions
    //
    protected TourStop createTourStopForJobtyp(int jobtyp, int stopCount, FvDataList job, FvDataList ack_History_for_job, String uniqueID, String tourItemNo) throws FvDataException {
        // Only job types 2, 20 and 21 produce stops. Any other type returns null, which createTour
        // logs and skips.
        switch (jobtyp) {
            case 2:  // jobtype : ServiceJob
                return createTourStopForJobtyp2(stopCount, job, ack_History_for_job, uniqueID, tourItemNo);
            case 20: // jobtype: Collect
                return createTourStopForJobtyp20(stopCount, job, ack_History_for_job, uniqueID, tourItemNo);
            case 21: // jobtype: Deliver
                return createTourStopForJobtyp21(stopCount, job, ack_History_for_job, uniqueID, tourItemNo);
        }
        return null;
    }

    /**
     * A service stop has three tasks: arrived, waiting time and complete. Complete lists arrived
     * as its predecessor. The partial flag true trims the text fields in the arrived and complete
     * checklists.
     */
    private TourStop createTourStopForJobtyp2(int stopCount, FvDataList job, FvDataList ack_History_for_job, String uniqueID, String tourItemNo) throws FvDataException {

        // get important field for tour stop
        String uniqueId = job.getFeature();
        // A missing tpStateID, DocTp or field "164" throws FvDataException, which makes createTour
        // skip this stop.
        String appState = job.getValueAsString("tpAppState", TourStop.State.OPEN.name());
        String stateID = job.getItemOrThrow("tpStateID").getValue();

        // get the ack history that is already handled
        Set<Integer> ackHist = getAcksThatAreAlreadySent(ack_History_for_job);

        FvDataList jobDoc = job.getItemOrThrow("DocTp", FvDataList.class);
        String stopItemNo = jobDoc.getItemOrThrow("164").getValue();
        // Replaces any earlier history for this job, so a reload resets the sent-ack set to the
        // server's history.
        mState.ackHistory.put(uniqueId, ackHist);

        // create all tasks
        ArrayList<Task> tasks = new ArrayList<Task>();
        Task task_arrived = createTaskArrived(uniqueId, ackHist, job, stopItemNo, tourItemNo, true);
        tasks.add(task_arrived);
        tasks.add(createTaskWaitingTime(uniqueId, ackHist, task_arrived.getUniqueId()));
        Task task_complete = createTaskComplete(uniqueId, ackHist, job, stopItemNo, tourItemNo, true);
        ArrayList<String> predecessors = new ArrayList<String>();
        predecessors.add(task_arrived.getUniqueId());
        task_complete.setPredecessors(predecessors);
        task_complete.setDoneButtonTxtStrRes(R.string.tourstop_label_finish);
        tasks.add(task_complete);

        // set fields
        String name = createStopName(job, "DocTp", "tpItemNo", "27_71");
        String contact_name = job.findValueAsString("DocTp/165", "n/a");
        String phone = job.findValueAsString("DocTp/27_37", "n/a");
        String street = job.findValueAsString("DocTp/166", "n/a");
        String city = job.findValueAsString("DocTp/170", "n/a");
        String country = job.findValueAsString("DocTp/168", "n/a");
        String postcode = job.findValueAsString("DocTp/169", "n/a");
        String contact_person = job.findValueAsString("DocTp/27_36", "n/a");
        String start = job.findValueAsString("DocTp/190", "n/a");
        String end = job.findValueAsString("DocTp/27_50", "n/a");

        String note = job.findValueAsString("DocTp/182", "");

        // Every value taken from the job is HTML-encoded before it goes into the markup. Line
        // breaks in the note then become <br> so the layout is kept.
        String noteHtml = "<big><font color=\"" + mTitleColor + "\">" + mContext.getString(R.string.contact_name) + "</font></big> <br> <br>"
                + TextUtils.htmlEncode(contact_person) + "<br><br>"
                + mContext.getString(R.string.job_scheduled_start) + ": " + TextUtils.htmlEncode(start) + "<br>"
                + mContext.getString(R.string.job_scheduled_end) + ": " + TextUtils.htmlEncode(end)
                + "<br><br><big><font color=\"" + mTitleColor + "\">" + mContext.getString(R.string.job_description) + "</font></big> <br> <br>" + TextUtils.htmlEncode(note).replace("\n", "<br>");

        // The array is filled in argument order, so index 0 holds the value of "DocTp/185" and
        // index 1 that of "DocTp/183". Both are null when either field is missing.
        Double[] lonlat = parseLatLonFromTokens(job, "DocTp/185", "DocTp/183");
        Double lat = lonlat[0];
        Double longitude = lonlat[1];

        ArrayList<String> phones = new ArrayList<String>();
        // The "n/a" placeholder is not treated as a phone number, so the list may be empty.
        if (phone.length() > 0 && !"n/a".equals(phone)) {
            phones.add(phone);
        }

        // The StopContext joins the stop id, the tour id, job type 2 and the stop callback.
        // onStatusChange and sendAllMissingAcks find it by the stop id.
        StopContext sc = new StopContext(this.mState, Long.parseLong(uniqueId), uniqueID, 2, mStopStatusChangeCallback, stopItemNo);
        sc.setProblemCheckList(createProblemChecklist());
        this.mState.stopContexts.put(uniqueId, sc);

        TourStop stop = new TourStop();
        stop.setUniqueId(uniqueId);
        stop.setStopType(mContext.getString(R.string.job_service));
        stop.setItemNo(name);
        stop.setName(contact_name);
        stop.setStreet(street);
        stop.setPostcode(postcode);
        stop.setCity(city);
        stop.setCountry(country);
        stop.setPhoneNumbers(phones);
        stop.setLat(lat);
        stop.setLng(longitude);
        stop.setArrivalPlanned(null);
        stop.setDeparturePlanned(null);
        stop.setArrivalEta(null);
        stop.setDepartureEta(null);
        stop.setNote(note);
        stop.setNoteHtml(noteHtml);
        stop.setTasks(tasks);

        // no sequence field
        stop.setSortOrder(stopCount);

        // An unknown or missing app state falls back to OPEN rather than failing.
        stop.setState(tourStopStateFromString(appState, TourStop.State.OPEN));
        stop.setStateText(jobStateToText(stateID));
        stop.setProblemChecklist(sc.getProblemChecklist());
        sc.setStop(stop);

        return stop;
    }

    /**
     * Returns a two-element array, where index 0 is parsed from the first token and index 1 from
     * the second. A comma decimal is accepted, so "48,137" parses as 48.137. If either value is
     * empty or unparseable, both stay null.
     */
    Double[] parseLatLonFromTokens(FvDataList jobData, String latToken, String lonToken) {
        Double[] lonlat = new Double[2];
        String lat = jobData.findValueAsString(latToken, "");
        String longitude = jobData.findValueAsString(lonToken, "");
        if (StringUtils.isEmpty(lat) || StringUtils.isEmpty(longitude)) {
        } else {
            try {
                lonlat[0] = Double.parseDouble(lat.replace(',', '.'));
                lonlat[1] = Double.parseDouble(longitude.replace(',', '.'));
            } catch (Exception e) {
                Trace.e(TAG, "Could not parse lat or lon", e);
                lonlat[0] = null;
                lonlat[1] = null;
            }
        }
        return lonlat;
    }

    /**
     * A collect stop adds loading, goods damage and one task per shipment to the service-stop
     * tasks. Its checklists are not partial.
     */
    private TourStop createTourStopForJobtyp20(int stopCount, FvDataList job, FvDataList ack_History_for_job, String uniqueID, String tourItemNo) throws FvDataException {

        // get important field for tour stop
        String uniqueId = job.getFeature();
        String appState = job.getValueAsString("tpAppState", TourStop.State.OPEN.name());
        String stateID = job.getItemOrThrow("tpStateID").getValue();

        // get the ack history that is already handled
        Set<Integer> ackHist = getAcksThatAreAlreadySent(ack_History_for_job);

        FvDataList jobDoc = job.getItemOrThrow("DocTp", FvDataList.class);
        String stopItemNo = jobDoc.getItemOrThrow("164").getValue();
        mState.ackHistory.put(uniqueId, ackHist);

        // create all tasks
        ArrayList<Task> tasks = new ArrayList<Task>();
        Task task_arrived = createTaskArrived(uniqueId, ackHist, job, stopItemNo, tourItemNo, false);
        tasks.add(task_arrived);
        tasks.add(createTaskLoading(uniqueId, ackHist, job, stopItemNo, tourItemNo));
        tasks.add(createTaskWaitingTime(uniqueId, ackHist, task_arrived.getUniqueId()));
        tasks.add(createTaskGoodsDamageReport(uniqueId, ackHist, job, stopItemNo, tourItemNo));

        // Shipment tasks get type 1 here and type 2 in delivery stops, and they sit before the
        // complete task.
        insertTasksForShipments(job, uniqueId, 1, tasks);

        Task task_complete = createTaskComplete(uniqueId, ackHist, job, stopItemNo, tourItemNo, false);
        ArrayList<String> predecessors = new ArrayList<String>();
        predecessors.add(task_arrived.getUniqueId());
        task_complete.setPredecessors(predecessors);
        task_complete.setDoneButtonTxtStrRes(R.string.tourstop_label_finish);
        tasks.add(task_complete);

        // set fields
        String name = createStopName(job, "DocTp", "tpItemNo", "27_71");
        String customerName = job.findValueAsString("DocTp/171", "n/a");
        String street = job.findValueAsString("DocTp/172", "n/a");
        String postcode = job.findValueAsString("DocTp/175", "n/a");
        String city = job.findValueAsString("DocTp/177", "n/a");
        String country = job.findValueAsString("DocTp/174", "n/a");
        String phone = job.findValueAsString("DocTp/27_35", "n/a");
        String contactPerson = job.findValueAsString("DocTp/27_34", "n/a");

        String start = job.findValueAsString("DocTp/178", "n/a");
        String end = job.findValueAsString("DocTp/27_49", "n/a");

        String note = job.findValueAsString("DocTp/182", "");

        String noteHtml = "<big><font color=\"" + mTitleColor + "\">" + mContext.getString(R.string.job_collect) + "</font></big><br><br>"
                + mContext.getString(R.string.contact_name) + ": " + TextUtils.htmlEncode(contactPerson) + "<br><br>"
                + mContext.getString(R.string.job_scheduled_start) + ": " + TextUtils.htmlEncode(start) + "<br>"
                + mContext.getString(R.string.job_scheduled_end) + ": " + TextUtils.htmlEncode(end) + "<br><br>"
                + TextUtils.htmlEncode(note).replace("\n", "<br>");

        // Collect fields
        Double[] lonlat = parseLatLonFromTokens(job, "DocTp/188", "DocTp/187");
        Double lat = lonlat[0];
        Double longitude = lonlat[1];

        ArrayList<String> phones = new ArrayList<String>();
        if (phone.length() > 0 && !"n/a".equals(phone)) {
            phones.add(phone);
        }

        // Job type 20 stored here is the value getMissingAcksToSend checks.
        StopContext sc = new StopContext(this.mState, Long.parseLong(uniqueId), uniqueID, 20, mStopStatusChangeCallback, stopItemNo);
        sc.setProblemCheckList(createProblemChecklist());
        this.mState.stopContexts.put(uniqueId, sc);

        TourStop stop = new TourStop();
        stop.setUniqueId(uniqueId);
        stop.setStopType(mContext.getString(R.string.job_collect));
        stop.setItemNo(name);
        stop.setName(customerName);
        stop.setStreet(street);
        stop.setPostcode(postcode);
        stop.setCity(city);
        stop.setCountry(country);
        stop.setPhoneNumbers(phones);
        stop.setLat(lat);
        stop.setLng(longitude);
        stop.setArrivalPlanned(null);
        stop.setDeparturePlanned(null);
        stop.setArrivalEta(null);
        stop.setDepartureEta(null);
        stop.setNote(note);
        stop.setNoteHtml(noteHtml);
        stop.setTasks(tasks);

        // no sequence field
        stop.setSortOrder(stopCount);

        stop.setState(tourStopStateFromString(appState, TourStop.State.OPEN));
        stop.setStateText(jobStateToText(stateID));
        stop.setProblemChecklist(sc.getProblemChecklist());
        sc.setStop(stop);

        return stop;
    }

    /**
     * Turns a numeric state id into display text. Unknown ids, including "0", show the new-stop
     * text.
     */
    protected String jobStateToText(String stateID) {
        String stateTxt;
        switch (stateID) {
            case "1":
                stateTxt = mContext.getString(R.string.arrived);
                break;
            case "2":
                stateTxt = mContext.getString(R.string.rejected);
                break;
            case "5":
                stateTxt = mContext.getString(R.string.loading_end);
                break;
            case "6":
                stateTxt = mContext.getString(R.string.job_arrived);
                break;
            case "8":
                stateTxt = mContext.getString(R.string.lc_label_goods_damage_report);
                break;
            case "9":
                stateTxt = mContext.getString(R.string.waiting_start);
                break;
            case "10":
                stateTxt = mContext.getString(R.string.loading_start);
                break;
            case "11":
                stateTxt = mContext.getString(R.string.waiting_end);
                break;
            case "12":
                stateTxt = mContext.getString(R.string.unloading_start);
                break;
            case "13":
                stateTxt = mContext.getString(R.string.unloading_end);
                break;
            case "14":
                stateTxt = mContext.getString(R.string.departure);
                break;
            case "15":
                stateTxt = mContext.getString(R.string.done);
                break;
            case "16":
                stateTxt = mContext.getString(R.string.tourstops_label_state_aborted);
                break;
            default:
                stateTxt = mContext.getString(R.string.tourstops_label_state_new);
        }
        return stateTxt;
    }

    /**
     * The arrived task is always compulsory. Its state comes from the ack history through the
     * context, and the context is registered under its task id.
     */
    private Task createTaskArrived(String uniqueID, Set<Integer> acks_sent_already, FvDataList job, String itemNo_1, String itemNo_2, boolean isPartial) {
        TaskContext tc = createTaskContextArrived(uniqueID, job, itemNo_1, itemNo_2, acks_sent_already, isPartial);
        int state = tc.getTaskState(acks_sent_already);

        String start = mContext.getResources().getString(R.string.job_arrived);

        Task task = tc.createTask(128,
                Task.Mode.CONFIRM_COMPLETE, state, start, "", "");
        task.setSuppressProblems(true);
        task.setCompulsory(true);
        this.mState.taskContexts.put(tc.getTaskId(), tc);
        return task;
    }

    /**
     * Arrival sends 6 for both start and completion, 5 on errors, and nothing when suspended. If
     * ack 6 is already in the history, the checklist is empty.
     */
    private TaskContext createTaskContextArrived(String uniqueID, FvDataList job, String stopItemNo, String tourItemNo, Set<Integer> acks_sent_already, boolean isPartial) {
        // create TaskContext
        TaskContext tc = new TaskContext(this.mState, "arrived", Long.parseLong(uniqueID), new TaskStatusChangeCallback() {
            @Override
            public int onStatusChange(TaskContext tc, int state) {
                switch (state) {
                    case 2:
                        CargoFleetTourRenderer.this.sendAllMissingAcks(String.valueOf(tc.jobID), String.valueOf(tc.ackStarted), tc.createAckDocument(state), null);
                        break;
                    case 3:
                        if (mAckDocumentFormatter != null) {
                            // The tour number goes first and the stop number second, matching the
                            // order the formatter passes to the attachment metadata.
                            FvDataList docList = mAckDocumentFormatter.createAckDocument(state, tc.getChecklist(), null, null, tourItemNo, stopItemNo, null, String.valueOf(tc.ackCompleted));
                            // If the checklist is empty, the formatter returns null and no
                            // completion ack is sent. This is the case once arrival was already
                            // acknowledged.
                            if (docList != null) {
                                FvDataString extTimeItem = docList.findItem("extEventTime", FvDataString.class);
                                CargoFleetTourRenderer.this.sendAllMissingAcks(String.valueOf(tc.jobID), String.valueOf(tc.ackCompleted), docList.findItem("Doc", FvDataList.class), null, (extTimeItem != null ? extTimeItem.getValue() : null));
                            }
                        }
                        break;
                    case 4:
                        CargoFleetTourRenderer.this.sendAllMissingAcks(String.valueOf(tc.jobID), String.valueOf(tc.ackSuspended), tc.createAckDocument(state), null);
                        break;
                    case 99:
                        CargoFleetTourRenderer.this.sendAllMissingAcks(String.valueOf(tc.jobID), String.valueOf(tc.ackErrors), tc.createAckDocument(state), null);
                        break;
                }

                if (tc.isTourTask) {
                    return (int) tc.jobID;
                } else {
                    StopContext sc = CargoFleetTourRenderer.this.mState.stopContexts.get(String.valueOf(tc.jobID));
                    if (sc != null) {
                        return Integer.parseInt(sc.tourID);
                    }
                    // Unlike the other callbacks, which return 0 or -42, this one returns -1 for
                    // an unknown tour.
                    return -1; // unknown tour id
                }
            }
        }, 6, 6, 0, 5, mAckDocumentFormatter);

        // hide checklist if ack already sent
        if (acks_sent_already.contains(6)) {
            tc.setCheckList(new ArrayList<ChecklistItem>());
        } else {
            String img_id;
            try {
                FvDataList doc = job.getItemOrThrow("DocTp", FvDataList.class);
                img_id = doc.getItemOrThrow("164").getValue();
            } catch (Exception e) {
                Trace.e(TAG, "Problem reading RefId for photo checklistitem ", e);
                img_id = "";
            }

            ArrayList<ChecklistItem> cli = new ArrayList<ChecklistItem>();

            // arrived: add additional text1, additional text2, picture
            cli.add(ChecklistItem.createDummy("arrived_additional_text1",
                    0,
                    mContext.getString(R.string.add_text_1),
                    ChecklistItem.ValueType.STRING,
                    null,
                    false));
            // Partial (service) stops get one text field. The others get two.
            if (isPartial == false) {
                cli.add(ChecklistItem.createDummy("arrived_additional_text2",
                        1,
                        mContext.getString(R.string.add_text_2),
                        ChecklistItem.ValueType.STRING,
                        null,
                        false));
            }
            final ChecklistItem item = ChecklistItem.createDummy("photo_arrived",
                    2,
                    mContext.getString(R.string.photo),
                    ChecklistItem.ValueType.PICTURE,
                    null,
                    false);
            // The photo reference is built from the stop's field "164". If that could not be read,
            // it falls back to the empty-string path above.
            item.setRefId(img_id + "_pho");
            item.setMaxEntries(3);
            cli.add(item);

            tc.setCheckList(cli);
        }

        return tc;
    }


    /**
     * The loading state from the history chooses between the start and end labels, and the task is
     * optional.
     */
    private Task createTaskLoading(String uniqueID, Set<Integer> acks_sent_already, FvDataList job, String itemNo_1, String itemNo_2) {
        TaskContext tc = createTaskContextTaskLoading(uniqueID, job, itemNo_1, itemNo_2, acks_sent_already);
        int state_loading = tc.getTaskState(acks_sent_already);
        String start = this.mContext.getResources().getString((state_loading == 1 ? R.string.loading_start : R.string.loading_end));

        Task task = tc.createTask(128,
                Task.Mode.CONFIRM_START_AND_COMPLETE, state_loading, start, "", "");
        task.setSuppressProblems(true);
        task.setCompulsory(false);
        this.mState.taskContexts.put(tc.getTaskId(), tc);
        return task;
    }

    // create for loading: checklist as pictures, task state
    private TaskContext createTaskContextTaskLoading(String uniqueID, FvDataList job, String itemNo_1, String itemNo_2, Set<Integer> acks_sent_already) {
        // Loading sends 10 when started and 5 when completed or on errors. isStopStatusTask is
        // true, so completion also clears the current-stop signal.
        TaskContext tc = createTaskContextWithPicturesForStops(uniqueID, "start_loading", itemNo_1, itemNo_2, null, 10, 5, 0, 5, mAckDocumentFormatter, false, true);
        // hide checklist if ack already sent
        if (acks_sent_already.contains(5)) {
            // Once loading ended (5), only the main checklist is emptied. The start checklist
            // keeps whatever setStartChecklist stored before.
            tc.setCheckList(new ArrayList<ChecklistItem>());
        } else {
            ArrayList<ChecklistItem> cliStart = new ArrayList<ChecklistItem>();
            String img_id;
            try {
                FvDataList doc = job.getItemOrThrow("DocTp", FvDataList.class);
                img_id = doc.getItemOrThrow("164").getValue();
            } catch (Exception e) {
                Trace.e(TAG, "Problem reading RefId for photo checklistitem ", e);
                img_id = "";
            }
            // The start form is shown only before loading starts. The end form is shown only while
            // it runs, and the other list is left empty.
            if (tc.getTaskState(acks_sent_already) == 1) {                    // add items only when we start the process

                cliStart = this.createChecklistWithFourItems();

                ChecklistItem item5 = ChecklistItem.createDummy("photo_start_loading",
                        2,
                        mContext.getString(R.string.photo),
                        ChecklistItem.ValueType.PICTURE,
                        null,
                        false);
                item5.setRefId(img_id + "_pho_start");
                item5.setMaxEntries(3);
                cliStart.add(item5);
            }
            ArrayList<ChecklistItem> cliEnd = new ArrayList<ChecklistItem>();

            if (tc.getTaskState(acks_sent_already) == 2) {                    // add items only while the process is ongoing
                cliEnd = this.createChecklistWithFourItems();

                ChecklistItem item5 = ChecklistItem.createDummy("photo_end_loading",
                        2,
                        mContext.getString(R.string.photo),
                        ChecklistItem.ValueType.PICTURE,
                        null,
                        false);
                // The end photo gets a new reference id, so its images do not share the start
                // photo's reference.
                item5.setRefId(StringUtils.createReferenceId() + "_pho_end");
                item5.setMaxEntries(3);
                cliEnd.add(item5);

            }
            tc.setStartChecklist(cliStart);
            tc.setCheckList(cliEnd);
        }
        return tc;
    }

    /**
     * Same flow as loading, with unloading codes and labels.
     */
    private Task createTaskUnloading(String uniqueID, Set<Integer> acks_sent_already, FvDataList job, String itemNo_1, String itemNo_2) {
        TaskContext tc = createTaskContextTaskUnloading(uniqueID, job, itemNo_1, itemNo_2, acks_sent_already);
        int state_unloading = tc.getTaskState(acks_sent_already);
        String start = this.mContext.getResources().getString((state_unloading == 1 ? R.string.unloading_start : R.string.unloading_end));

        Task task = tc.createTask(128,
                Task.Mode.CONFIRM_START_AND_COMPLETE, state_unloading, start, "", "");
        task.setSuppressProblems(true);
        task.setCompulsory(false);
        this.mState.taskContexts.put(tc.getTaskId(), tc);
        return task;
    }

    // create for unloading: checklist as pictures, task state
    private TaskContext createTaskContextTaskUnloading(String uniqueID, FvDataList job, String itemNo_1, String itemNo_2, Set<Integer> acks_sent_already) {
        // Unloading sends 12 when started and 13 when completed or on errors.
        TaskContext tc = createTaskContextWithPicturesForStops(uniqueID, "start_unloading", itemNo_1, itemNo_2, null, 12, 13, 0, 13, mAckDocumentFormatter, false, true);
        // hide checklist if ack already sent
        if (acks_sent_already.contains(13)) {
            tc.setCheckList(new ArrayList<ChecklistItem>());
        } else {
            ArrayList<ChecklistItem> cliStart = new ArrayList<ChecklistItem>();
            String img_id;
            try {
                FvDataList doc = job.getItemOrThrow("DocTp", FvDataList.class);
                img_id = doc.getItemOrThrow("164").getValue();
            } catch (Exception e) {
                Trace.e(TAG, "Problem reading RefId for photo checklistitem ", e);
                img_id = "";
            }
            if (tc.getTaskState(acks_sent_already) == 1) {                    // add items only when we start the process

                cliStart = this.createChecklistWithFourItems();

                ChecklistItem item5 = ChecklistItem.createDummy("photo_start_unloading",
                        2,
                        mContext.getString(R.string.photo),
                        ChecklistItem.ValueType.PICTURE,
                        null,
                        false);
                item5.setRefId(img_id + "_pho_start");
                item5.setMaxEntries(3);
                cliStart.add(item5);
            }
            ArrayList<ChecklistItem> cliEnd = new ArrayList<ChecklistItem>();

            if (tc.getTaskState(acks_sent_already) == 2) {                    // add items only while the process is ongoing
                cliEnd = this.createChecklistWithFourItems();

                ChecklistItem item5 = ChecklistItem.createDummy("photo_end_loading",
                        2,
                        mContext.getString(R.string.photo),
                        ChecklistItem.ValueType.PICTURE,
                        null,
                        false);
                item5.setRefId(StringUtils.createReferenceId() + "_pho_end");
                item5.setMaxEntries(3);
                cliEnd.add(item5);

            }
            tc.setStartChecklist(cliStart);
            tc.setCheckList(cliEnd);
        }
        return tc;
    }

    /**
     * Waiting sends 9 when started and 11 when completed or on errors, through the shared
     * mTaskStatusChangeCallback.
     */
    private Task createTaskWaitingTime(String uniqueID, Set<Integer> acks_sent_already, String idPredecessor) {
        TaskContext tc = new TaskContext(this.mState, "wait_time", Long.parseLong(uniqueID), this.mTaskStatusChangeCallback, 9, 11, 0, 11, mAckDocumentFormatter);
        int state_waiting = tc.getTaskState(acks_sent_already);

        String start = this.mContext.getResources().getString((state_waiting == 1 ? R.string.waiting_start : R.string.waiting_end));

        Task task = tc.createTask(128,
                Task.Mode.CONFIRM_START_AND_COMPLETE, state_waiting, start, "", "");
        task.setSuppressProblems(true);

        // The predecessor is the arrived task, so waiting can only be used after arrival.
        if (idPredecessor != null) {
            ArrayList<String> predecessors = new ArrayList<String>();
            predecessors.add(idPredecessor);
            task.setPredecessors(predecessors);
        }

        this.mState.taskContexts.put(tc.getTaskId(), tc);
        return task;
    }

    // create for tour finish: checklist as pictures, task state
    private Task createTaskComplete(String uniqueID, Set<Integer> acks_sent_already, FvDataList job, String itemNo_1, String itemNo_2, boolean isPartial) {
        // Also registered under "<stop id>/complete", not under the context's own task id.
        TaskContext tc = createTaskContextComplete(uniqueID, job, itemNo_1, itemNo_2, acks_sent_already, isPartial);
        this.mState.taskContexts.put(uniqueID + "/complete", tc);
        // hide checklist if ack already sent
        int statetask_complete = 1;
        // An ack 15 already in the history marks the task done (3) and empties its checklist.
        if (acks_sent_already.contains(15)) {
            tc.setCheckList(new ArrayList<ChecklistItem>());
            statetask_complete = 3;
       }

        Task task = tc.createTask(128,
                Task.Mode.CONFIRM_COMPLETE, statetask_complete,
                mContext.getResources().getString(R.string.finish_stop),
                null, "");
        task.setSuppressProblems(true);
        // If the stop already reported a problem (16), finishing it becomes optional.
        if (acks_sent_already.contains(16)) {
            task.setCompulsory(false);
        } else {

            task.setCompulsory(true);
        }
        return task;
    }

    // create for complete: checklist as pictures
    private TaskContext createTaskContextComplete(String uniqueID, FvDataList job, String itemNo_1, String itemNo_2, Set<Integer> acks_sent_already, boolean isPartial) {
        // Completion sends 15 both when started and when completed, and nothing on suspend or
        // errors. It uses the variant that passes the COMPLETED AppState.
        TaskContext tc = createTaskContextWithPictures(uniqueID, "complete", itemNo_1, itemNo_2, null, 15, 15, 0, 0, mAckDocumentFormatter, false, true);
        // hide checklist if ack already sent
        if (acks_sent_already.contains(15)) {
            tc.setCheckList(new ArrayList<ChecklistItem>());
        } else {
            // get refID
            String img_id;
            try {
                FvDataList doc = job.getItemOrThrow("DocTp", FvDataList.class);
                img_id = doc.getItemOrThrow("164").getValue();
            } catch (Exception e) {
                Trace.e(TAG, "Problem reading RefId for photo checklistitem ", e);
                img_id = "";
            }

            // complete: add additional text1, additional text2, picture, name, signature
            ArrayList<ChecklistItem> cli = new ArrayList<ChecklistItem>();
            cli.add(ChecklistItem.createDummy("complete_additional_text1",
                    0,
                    mContext.getString(R.string.add_text_1),
                    ChecklistItem.ValueType.STRING,
                    null,
                    false));
            // Non-partial stops add a second text field and, after the photo, a name field and a
            // signature.
            if (isPartial == false) {
                cli.add(ChecklistItem.createDummy("complete_additional_text2",
                        1,
                        mContext.getString(R.string.add_text_2),
                        ChecklistItem.ValueType.STRING,
                        null,
                        false));
            }
            ChecklistItem item = ChecklistItem.createDummy("photo_complete",
                    2,
                    mContext.getString(R.string.photo),
                    ChecklistItem.ValueType.PICTURE,
                    null,
                    false);
            item.setRefId(StringUtils.createReferenceId() + "_pho");
            item.setMaxEntries(3);
            cli.add(item);
            if (isPartial == false) {
                cli.add(ChecklistItem.createDummy("name",
                        0,
                        mContext.getString(R.string.name),
                        ChecklistItem.ValueType.STRING,
                        null,
                        false));
                final ChecklistItem item2 = ChecklistItem.createDummy("signature_complete",
                        1,
                        mContext.getString(R.string.signature),
                        ChecklistItem.ValueType.SIGNATURE,
                        null,
                        false);
                // The signature reference is built from the stop's field "164" with a "_sig"
                // suffix.
                item2.setRefId(img_id + "_sig");
                cli.add(item2);
            }

            tc.setCheckList(cli);
        }
        return tc;
    }

    // create for goods damage report: checklist as pictures, task state
    private Task createTaskGoodsDamageReport(String uniqueID, Set<Integer> acks_sent_already, FvDataList job, String itemNo_1, String itemNo_2) {
        // An optional task that sends ack 8 on start and completion. Its state comes from the
        // history.
        TaskContext tc = createTaskContextGoodsDamageReport(uniqueID, job, itemNo_1, itemNo_2, acks_sent_already);

        int taskState = tc.getTaskState(acks_sent_already);
        String start = mContext.getResources().getString(R.string.drvtask_lc_gr_goods_damage_report);

        Task task = tc.createTask(128,
                Task.Mode.CONFIRM_COMPLETE, taskState, start, "", "");
        task.setSuppressProblems(true);
        task.setCompulsory(false);
        this.mState.taskContexts.put(tc.getTaskId(), tc);
        return task;
    }

    private TaskContext createTaskContextGoodsDamageReport(String uniqueID, FvDataList job, String itemNo_1, String itemNo_2, Set<Integer> acks_sent_already) {
        // Once 8 was sent, the checklist is empty.
        TaskContext tc = createTaskContextWithPicturesForStops(uniqueID, "goods_damage", itemNo_1, itemNo_2, null, 8, 8, 0, 0, mAckDocumentFormatter, false, true);

        // hide checklist if ack already sent
        if (acks_sent_already.contains(8)) {
            tc.setCheckList(new ArrayList<ChecklistItem>());
        } else {
            // get refID
            String img_id;
            try {
                FvDataList doc = job.getItemOrThrow("DocTp", FvDataList.class);
                img_id = doc.getItemOrThrow("164").getValue();
            } catch (Exception e) {
                Trace.e(TAG, "Problem reading RefId for photo checklistitem ", e);
                img_id = "";
            }

            // goods damage: add additional text1, additional text2, picture
            ArrayList<ChecklistItem> cli = new ArrayList<ChecklistItem>();
            cli.add(ChecklistItem.createDummy("goods_damage_additional_text1",
                    0,
                    mContext.getString(R.string.add_text_1),
                    ChecklistItem.ValueType.STRING,
                    null,
                    false));
            cli.add(ChecklistItem.createDummy("goods_damage_additional_text2",
                    1,
                    mContext.getString(R.string.add_text_2),
                    ChecklistItem.ValueType.STRING,
                    null,
                    false));
            ChecklistItem item = ChecklistItem.createDummy("gr_picture",
                    0,
                    mContext.getString(R.string.depcheck_damage_pic),
                    ChecklistItem.ValueType.PICTURE,
                    null,
                    false);
            item.setRefId(img_id + "_pho");
            cli.add(item);

            tc.setCheckList(cli);
        }
        return tc;
    }

    /**
     * Departure sends 14 in the start, complete and error slots, and it depends on the given
     * predecessor. None of the stop builders here add it.
     */
    Task createTaskDeparture(String uniqueID, Set<Integer> acks_sent_already, String idPredecessor) {
        TaskContext tc = new TaskContext(this.mState, "departure", Long.parseLong(uniqueID), this.mTaskStatusChangeCallback, 14, 14, 0, 14, mAckDocumentFormatter);
        int state_departure = tc.getTaskState(acks_sent_already);

        String start = this.mContext.getString(R.string.departure);

        Task task = tc.createTask(128,
                Task.Mode.CONFIRM_COMPLETE, state_departure, start, "", "");
        task.setSuppressProblems(true);
        task.setCompulsory(true);
        if (idPredecessor != null) {
            ArrayList<String> predecessors = new ArrayList<String>();
            predecessors.add(idPredecessor);
            task.setPredecessors(predecessors);
        }
        this.mState.taskContexts.put(tc.getTaskId(), tc);
        return task;
    }

    /**
     * A delivery stop mirrors the collect stop, but with unloading instead of loading and type 2
     * for shipment tasks.
     */
    private TourStop createTourStopForJobtyp21(int stopCount, FvDataList job, FvDataList ack_History_for_job, String uniqueID, String tourItemNo) throws FvDataException {
        // get important field for tour stop
        String uniqueId = job.getFeature();
        String appState = job.getValueAsString("tpAppState", TourStop.State.OPEN.name());
        String stateID = job.getItemOrThrow("tpStateID").getValue();

        // get the ack history that is already handled
        Set<Integer> ackHist = getAcksThatAreAlreadySent(ack_History_for_job);

        FvDataList jobDoc = job.getItemOrThrow("DocTp", FvDataList.class);
        String stopItemNo = jobDoc.getItemOrThrow("164").getValue();
        mState.ackHistory.put(uniqueId, ackHist);

        // create all tasks
        ArrayList<Task> tasks = new ArrayList<Task>();
        Task task_arrived = createTaskArrived(uniqueId, ackHist, job, stopItemNo, tourItemNo, false);
        tasks.add(task_arrived);
        tasks.add(createTaskUnloading(uniqueId, ackHist, job, stopItemNo, tourItemNo));
        tasks.add(createTaskWaitingTime(uniqueId, ackHist, task_arrived.getUniqueId()));
        tasks.add(createTaskGoodsDamageReport(uniqueId, ackHist, job, stopItemNo, tourItemNo));
        // Shipment tasks sit between the goods damage task and the complete task.
        insertTasksForShipments(job, uniqueId, 2, tasks);

        Task task_complete = createTaskComplete(uniqueId, ackHist, job, stopItemNo, tourItemNo, false);
        ArrayList<String> predecessors = new ArrayList<String>();
        predecessors.add(task_arrived.getUniqueId());
        task_complete.setPredecessors(predecessors);
        task_complete.setDoneButtonTxtStrRes(R.string.tourstop_label_finish);
        tasks.add(task_complete);

        // set fields
        String name = createStopName(job, "DocTp", "tpItemNo", "27_71");
        // Delivery reads the same address and coordinate fields as service stops, not the collect
        // fields.
        String customerName = job.findValueAsString("DocTp/165", "n/a");
        String street =  job.findValueAsString("DocTp/166", "n/a");
        String postcode = job.findValueAsString("DocTp/169","n/a");
        String city = job.findValueAsString("DocTp/170", "n/a");
        String country =  job.findValueAsString("DocTp/168", "n/a");
        String phone = job.findValueAsString("DocTp/27_37", "n/a");
        String contactPerson = job.findValueAsString("DocTp/27_36", "n/a");

        String start = job.findValueAsString("DocTp/190", "n/a");
        String end = job.findValueAsString("DocTp/27_50", "n/a");

        String note = job.findValueAsString("DocTp/182", "");

        String noteHtml = "<big><font color=\"" + mTitleColor + "\">" + mContext.getString(R.string.job_deliver) + "</font></big><br><br>"
                + mContext.getString(R.string.contact_name) + ": " + TextUtils.htmlEncode(contactPerson)  + "<br><br>"
                + mContext.getString(R.string.job_scheduled_start) + ": " + TextUtils.htmlEncode(start) + "<br>"
                + mContext.getString(R.string.job_scheduled_end) + ": " + TextUtils.htmlEncode(end)
                + "<br><br><big><font color=\"" + mTitleColor + "\">" + mContext.getString(R.string.job_description) + "</font></big> <br> <br>" + TextUtils.htmlEncode(note).replace("\n", "<br>");

        Double[] lonlat = parseLatLonFromTokens(job, "DocTp/185", "DocTp/183");
        Double lat = lonlat[0];
        Double longitude = lonlat[1];

        ArrayList<String> phones = new ArrayList<String>();
        if (phone.length() > 0 && !"n/a".equals(phone)) {
            phones.add(phone);
        }

        StopContext sc = new StopContext(this.mState, Long.parseLong(uniqueId), uniqueID, 21, mStopStatusChangeCallback, stopItemNo);
        sc.setProblemCheckList(createProblemChecklist());
        this.mState.stopContexts.put(uniqueId, sc);

        TourStop stop = new TourStop();
        stop.setUniqueId(uniqueId);
        stop.setStopType(mContext.getString(R.string.job_deliver));
        stop.setItemNo(name);
        stop.setName(customerName);
        stop.setStreet(street);
        stop.setPostcode(postcode);
        stop.setCity(city);
        stop.setCountry(country);
        stop.setPhoneNumbers(phones);
        stop.setLat(lat);
        stop.setLng(longitude);
        stop.setArrivalPlanned(null);
        stop.setDeparturePlanned(null);
        stop.setArrivalEta(null);
        stop.setDepartureEta(null);
        stop.setNote(note);
        stop.setNoteHtml(noteHtml);
        stop.setTasks(tasks);

        // no sequence field
        stop.setSortOrder(stopCount);

        stop.setState(tourStopStateFromString(appState, TourStop.State.OPEN));
        stop.setStateText(jobStateToText(stateID));
        stop.setProblemChecklist(sc.getProblemChecklist());
        sc.setStop(stop);

        return stop;
    }

    /**
     * Adds one confirm-only task per shipment child. Each context has a null callback and all ack
     * slots at 0, so onStatusChange has no callback to run for them and sends nothing.
     */
    protected void insertTasksForShipments(FvDataList job, String stopGuid, int hex_type_pu_or_ul, ArrayList<Task> tasks) {
        FvDataList shipList = job.getItem("SubItems", FvDataList.class);
        if (shipList != null) {
            for (IFvData itemData : shipList) {
                if (itemData instanceof FvDataList) {
                    FvDataList shipData = (FvDataList) itemData;
                    // The task id is namespaced with "shipment/" so it cannot match a stop task's
                    // context id.
                    String unique_id = "shipment/" + shipData.getFeature();

                    // set fields
                    String city = shipData.findValueAsString("DocShip/185", "");
                    String country = shipData.findValueAsString("DocShip/186", "");
                    String street = shipData.findValueAsString("DocShip/187", "");
                    String postcode = shipData.findValueAsString("DocShip/188", "");

                    // For example, street "Main 1", city "Town", postcode "12345" and country "DE"
                    // give "Main 1 Town 12345 DE". Missing parts stay as empty strings between the
                    // spaces.
                    String shipName = street + " " + city + " " + postcode + " " + country;
                    String shipNameHtml = street + "<br>" + city + "<br>" + postcode + "<br>" + country + "<br>";
                    TaskContext tc = new TaskContext(mState, unique_id, Long.parseLong(stopGuid), null, 0, 0, 0, 0, mAckDocumentFormatter);
                    Task task = tc.createTask(hex_type_pu_or_ul, // hex_type,
                            Task.Mode.CONFIRM_COMPLETE, // mode,
                            1, // state,
                            shipName, // name,
                            "", // list,
                            shipNameHtml // trackingRef
                    );
                    task.setSuppressProblems(true);
                    tasks.add(task);
                    this.mState.taskContexts.put(tc.getTaskId(), tc);
                }
            }
        }
    }

    /**
     * Collects only the ack codes from the job history. Non-numeric entries are logged and
     * skipped, and a null history gives an empty set.
     */
    Set<Integer> getAcksThatAreAlreadySent(FvDataList ack_History) {
        Set<Integer> sigs = new HashSet<Integer>();
        if (ack_History != null) {
            FvDataList acks_already_sent = ack_History.getItem("SubItems", FvDataList.class);
            if (acks_already_sent != null) {
                for (IFvData ack_entry : acks_already_sent) {
                    try {
                        FvDataList entry = (FvDataList) ack_entry;
                        String ack = entry.getValueAsString("ackState", "0");
                        sigs.add(Integer.parseInt(ack));
                    }
                    catch (Exception e) {
                        Trace.e(TAG, "unexpected exception", e);
                    }
                }
            }
        }
        return sigs;
    }

    // ==== HELPER FUNCTIONS ==== //

    ArrayList<ChecklistItem> createChecklistWithFourItems() {
        // Four empty text fields with positions 0 to 3, used at the start of loading and unloading
        // forms and in the problem form.
        ArrayList<ChecklistItem> cliStart = new ArrayList<ChecklistItem>();
        cliStart.add(ChecklistItem.createDummy("0",
                0,
                mContext.getString(R.string.add_text_1),
                ChecklistItem.ValueType.STRING,
                "",
                false));
        cliStart.add(ChecklistItem.createDummy("1",
                1,
                mContext.getString(R.string.add_text_2),
                ChecklistItem.ValueType.STRING,
                "",
                false));
        cliStart.add(ChecklistItem.createDummy("2",
                2,
                mContext.getString(R.string.add_text_3),
                ChecklistItem.ValueType.STRING,
                "",
                false));
        cliStart.add(ChecklistItem.createDummy("3",
                3,
                mContext.getString(R.string.add_text_4),
                ChecklistItem.ValueType.STRING,
                "",
                false));
        return cliStart;
    }

    /**
     * Any value that is not a State name, including null, gives the fallback.
     */
    static TourStop.State tourStopStateFromString(String stateString, TourStop.State defaultState) {
        try {
            return TourStop.State.valueOf(stateString);
        } catch (Exception e) {
            return defaultState;
        }
    }

    /**
     * Reads twelve temperature signals, six of each kind, into a fixed array. Sensors 1 to 6 of
     * the first kind fill slots 0 to 5 and those of the second kind fill slots 6 to 11. A slot
     * stays null when its signal is not VALID or has no value.
     */
    public Temperature[] getLiveTemperatures() {
        IDataMgr dataMgr = (IDataMgr) com.torlerel.rt.core.Runtime.getComponent("DataMgr");
        Temperature[] temperatureArray = new Temperature[12];
        if (dataMgr != null) {
            for (int i = 1; i <= 6; i++) {
                Signal sig = dataMgr.getSignal(String.format("int_ValueTemperatureSensor%d", i));
                if (sig.getStatus() == SignalStatus.VALID) {
                    IFvData val = sig.getValue();
                    if (val != null) {
                        Temperature temp = new Temperature();
                        // The raw value is in tenths of a degree. For example, 235 becomes 23.5,
                        // because the long is cast to int before dividing by 10.0.
                        temp.setTemperature((int) ((FvDataLong) val).mValue / 10.0);
                        temp.setTimestamp(new Date(sig.getTimestamp()));
                        temperatureArray[i - 1] = temp;
                    }
                }
            }
            for (int i = 1; i <= 6; i++) {
                Signal sig = dataMgr.getSignal(String.format("int_ValueTemperatureSens%d_2", i));
                if (sig.getStatus() == SignalStatus.VALID) {
                    IFvData val = sig.getValue();
                    if (val != null) {
                        Temperature temp = new Temperature();
                        temp.setTemperature((int) ((FvDataLong) val).mValue / 10.0);
                        temp.setTimestamp(new Date(sig.getTimestamp()));
                        temperatureArray[i + 5] = temp;
                    }
                }
            }
        }
        return temperatureArray;
    }

    @Override
    public String[] getAlarmValidityCategoryNames() {
        return null;
    }

    @Override
    public String getAlarmValidityViewName() {
        return null;
    }
    @Override
    public String[] getAlarmValidityCategoryRefIds() {return null;}

    /**
     * Falls back to "ItemNo" and "Doc" when either name is null, and reads field "188" of the
     * document as the type part of the name.
     */
    @Override
    public String createTourName(FvDataList root, String docname, String tourNrElement) {
        // nothing to do if root is null
        if (root == null) {
            return null;
        }
        String itemnr = root.findValueAsString(tourNrElement == null ? "ItemNo" : tourNrElement, "");
        String docType = root.findValueAsString((docname == null ? "Doc" : docname) + "/188", "");
        return RendererUtils.createTourName(itemnr, docType, false);
    }

    /**
     * The short form adds no customer number.
     */
    public String createStopName(FvDataList stopData, String docName, String stopNoElement) {
        return createStopName(stopData, docName, stopNoElement, null);
    }
    /**
     * The customer number is read only when both the document name and the field name are given.
     * An item number that cannot be found becomes "n/a".
     */
    @Override
    public String createStopName(FvDataList stopData, String docName, String stopNoElement, String custNoElement) {
        if (stopData == null) {
            return null;
        }
        String customernr = null;
        // slightly hacky check of proper doc/custno parameters
        if (docName == null || custNoElement == null) {
            // no customer number
        } else {
            customernr = stopData.findValueAsString(docName + "/" + custNoElement, "");
        }
        String itemno = stopData.getValueAsString(stopNoElement == null ? "ItemNo" : stopNoElement, "n/a");
        return RendererUtils.createStopName(itemno, customernr, false);
    }

    /**
     * The short form gives no navigation cancel and no stop-status handling.
     */
    protected TaskContext createTaskContextWithPictures(String uniqueID, String taskName, String itemNo_1, String itemNo_2, String itemNo_3, int start_state, int complete_state, int suspended_state, int error_state, AckDocumentFormatter ackDocFormatter) {
        return createTaskContextWithPictures(uniqueID, taskName, itemNo_1, itemNo_2, itemNo_3, start_state, complete_state, suspended_state, error_state, ackDocFormatter, false, false);
    }

    /**
     * Like the ForStops variant, but it also sends STARTED, COMPLETED or ERRORS as the AppState
     * when isStopStatusTask is true. Suspend never sends an AppState.
     */
    protected TaskContext createTaskContextWithPictures(String uniqueID, String taskName, final String itemNo_1, final String itemNo_2, final String itemNo_3, int start_state, int complete_state, int suspended_state, int error_state, AckDocumentFormatter ackDocFormatter, final boolean bCancelNavigationOnComplete, final boolean isStopStatusTask) {
        return new TaskContext(this.mState, taskName, Long.parseLong(uniqueID), new TaskStatusChangeCallback() {
            @Override
            public int onStatusChange(TaskContext tc, int state) {

                int ack = 0;
                String strNoTime = null;
                switch (state) {
                    case 2:
                        ack = tc.ackStarted;
                        if (isStopStatusTask) {
                            strNoTime = TourStop.State.STARTED.name();
                        }
                        break;
                    case 3:
                        ack = tc.ackCompleted;
                        if (isStopStatusTask) {
                            strNoTime = TourStop.State.COMPLETED.name();
                        }
                        break;
                    case 4:
                        ack = tc.ackSuspended;
                        break;
                    case 99:
                        ack = tc.ackErrors;
                        if (isStopStatusTask) {
                            strNoTime = TourStop.State.ERRORS.name();
                        }
                        break;
                }

                // The item numbers are passed in reverse order, so callers that give (stop, tour)
                // make the formatter receive the tour number first.
                FvDataList docList = ackDocFormatter.createAckDocument(state, tc.getChecklist(), tc.getProblemChecklist(), tc.getStartChecklist(), itemNo_2, itemNo_1, itemNo_3, String.valueOf(ack));
                FvDataString extTimeString = null;
                if (docList != null && "DocsList".equals(docList.getFeature())) {
                    extTimeString = docList.findItem("extEventTime", FvDataString.class);
                    docList = docList.findItem("Doc", FvDataList.class);
                }
                CargoFleetTourRenderer.this.sendAllMissingAcks(String.valueOf(tc.jobID), String.valueOf(ack), docList, strNoTime, (extTimeString != null ? extTimeString.getValue() : null));
                // Completion can also cancel an active route and clear the current-stop signal.
                if (state == 3) {
                    if (bCancelNavigationOnComplete) {
                        // be sure to cancel a route in NaviMgr if one is active
                        INaviMgr naviMgr = (INaviMgr) com.torlerel.rt.core.Runtime.getComponent("NaviMgr");
                        if (naviMgr != null) {
                            naviMgr.cancelRouteIfActive();
                        }
                    }
                    if (isStopStatusTask) {
                        // reset date/time in int_curTourStop
                        CargoFleetTourRenderer.this.setStopIdText2DataMgr("");
                    }
                }

                // return tour id
                if (tc.isTourTask) {
                    return (int) tc.jobID;
                } else {
                    StopContext sc = CargoFleetTourRenderer.this.mState.stopContexts.get(String.valueOf(tc.jobID));
                    if (sc != null) {
                        return Integer.parseInt(sc.tourID);
                    }
                    // Returns -42 when the stop context is missing, so the caller gets a value
                    // that is not a tour id.
                    Trace.e(TAG, "onStatusChange called for stop task without a StopContext");
                    return -42;
                }
            }


        }, start_state, complete_state, suspended_state, error_state, ackDocFormatter);
    }

    /**
     * Stop task context without AppState. Started, completed, suspended and error states map to
     * the matching ack code. Completion may cancel navigation and clear the current-stop signal.
     */
    protected TaskContext createTaskContextWithPicturesForStops(String uniqueID, String taskName, final String itemNo_1, final String itemNo_2, final String itemNo_3, int start_state, int complete_state, int suspended_state, int error_state, AckDocumentFormatter ackDocFormatter, final boolean bCancelNavigationOnComplete, final boolean isStopStatusTask) {
        return new TaskContext(this.mState, taskName, Long.parseLong(uniqueID), new TaskStatusChangeCallback() {
            @Override
            public int onStatusChange(TaskContext tc, int state) {

                int ack = 0;
                switch (state) {
                    case 2:
                        ack = tc.ackStarted;
                        break;
                    case 3:
                        ack = tc.ackCompleted;
                        break;
                    case 4:
                        ack = tc.ackSuspended;
                        break;
                    case 99:
                        ack = tc.ackErrors;
                        break;
                }

                FvDataList docList = ackDocFormatter.createAckDocument(state, tc.getChecklist(), tc.getProblemChecklist(), tc.getStartChecklist(), itemNo_2, itemNo_1, itemNo_3, String.valueOf(ack));
                FvDataString extTimeString = null;
                if (docList != null && "DocsList".equals(docList.getFeature())) {
                    extTimeString = docList.findItem("extEventTime", FvDataString.class);
                    docList = docList.findItem("Doc", FvDataList.class);
                }
                CargoFleetTourRenderer.this.sendAllMissingAcks(String.valueOf(tc.jobID), String.valueOf(ack), docList, null, (extTimeString != null ? extTimeString.getValue() : null));
                if (state == 3) {
                    if (bCancelNavigationOnComplete) {
                        // be sure to cancel a route in NaviMgr if one is active
                        INaviMgr naviMgr = (INaviMgr) com.torlerel.rt.core.Runtime.getComponent("NaviMgr");
                        if (naviMgr != null) {
                            naviMgr.cancelRouteIfActive();
                        }
                    }
                    if (isStopStatusTask) {
                        // reset date/time in int_curTourStop
                        CargoFleetTourRenderer.this.setStopIdText2DataMgr("");
                    }
                }

                // return tour id
                if (tc.isTourTask) {
                    return (int) tc.jobID;
                } else {
                    StopContext sc = CargoFleetTourRenderer.this.mState.stopContexts.get(String.valueOf(tc.jobID));
                    if (sc != null) {
                        return Integer.parseInt(sc.tourID);
                    }
                    Trace.e(TAG, "onStatusChange called for stop task without a StopContext");
                    return -42;
                }
            }
        }, start_state, complete_state, suspended_state, error_state, ackDocFormatter);
    }


    /**
     * Stops can be reordered.
     */
    @Override
    public boolean IsStopSequenceFixed() {
        return false;
    }

    @Override
    public boolean allowMoreThan1ActiveTour() {
        // Returns true, which makes disableTourStart skip its scan of other tours.
        return true;
    }

    @Override
    public Integer getNewJobEventGuardTime() {
        return null;
    }

    @Override
    public Shipment onChangeShipmentData(TransactionManager tm, int orgId, String uniqueId, String action, String state, FvDataList pickupList, FvDataList deliveryList) {
        // may be implemented by sub-classes
        return null;
    }

    @Override
    public boolean onSendShipmentAck(TransactionManager tm, int status, String uniqueId, String senderAppId, FvDataList pickupList) {
        // may be implemented by sub-classes
        return false;
    }

    // ack number with its time stamp
    protected static class AckDataStandard {
        /**
         * The ack code read from the history entry's ackState.
         */
        public int iAck;
        /**
         * Epoch milliseconds parsed from the entry's AckDateTime.
         */
        public long lTimeStamp;

        AckDataStandard(int ack, long timestamp) {
            iAck = ack;
            lTimeStamp = timestamp;
        }
    }

    // replace in case of inheritance
    public int getRejectButtonTxtStringResource(int jobtyp) {return 0;}

    /**
     * Maps known keys to display strings. Any other name is returned unchanged.
     */
    public String translatePfandItemName(String itemName) {
        switch (itemName) {
            case "industrial": return mContext.getString(R.string.sl_hm_industrial_pallet);
            case "disposable": return mContext.getString(R.string.sl_hm_disposable_pallet);
            case "chep": return mContext.getString(R.string.sl_hm_chep_pal);
            case "duesseldorfer": return mContext.getString(R.string.sl_hm_duesseldorfer);
            case "EUR": return mContext.getString(R.string.lc_eu_pal);
            case "h1": return mContext.getString(R.string.sl_hm_euro_h1);
        }
        return itemName;
    }

    /**
     * State 2 prefers the start list and 99 the problem list, each falling back to the default
     * list. Every other state uses the default list.
     */
    protected ArrayList<ChecklistItem> pickChecklist2Use(ArrayList<ChecklistItem> defaultList, ArrayList<ChecklistItem> startList, ArrayList<ChecklistItem> problemList, int state) {

        ArrayList<ChecklistItem> theList;
        switch (state) {
            case 2:
                theList = startList != null ? startList : defaultList; break;
            case 99:
                theList = problemList != null ? problemList : defaultList; break;
            case 3:
            default:
                theList = defaultList; break;
        }
        return theList;
    }

    /**
     * Tour problems are shown by default, and createTourEndTasksForTourType uses this value for
     * tours that are not finished.
     */
    @Override
    public boolean suppressTourProblems() {
        return false;
    }
}
