/*
 * Builds the driver-facing model for one customer variant of the fleet client: tours, stops, tasks
 * and checklists, plus the ack documents sent back when the driver finishes a step. createTour
 * turns a tour or job-list model into a Tour, creating the departure-check start task,
 * interruption task, end tasks and stops for job types 30 and 31. Each task or stop registers a
 * TaskContext or StopContext in mState, keyed by its id, and its status callback later builds a
 * document with one of the AckDocumentFormatter fields and passes it to sendAllMissingAcks.
 * Because the callbacks and handleChecklistItemWithResult look those contexts up by id, createTour
 * must have run before any of them can find the state they need.
 */
package com.solmetor.lib.proxy.common.appmgr.renderer;

import com.torlerel.android.comp.filesend.AttachmentMetaMsgHelper;
import com.torlerel.android.comp.filesend.IFileSendMgr;
import com.torlerel.rt.core.fvdata.FvDataList;
import com.torlerel.rt.core.fvdata.FvDataString;
import com.torlerel.rt.core.util.StringUtils;
import com.solmetor.lib_string_res.R;

import eu.ralvara.app.helper.ChecklistItemHelper;
import eu.ralvara.common.model.Attachment;
import eu.ralvara.common.model.ChecklistItem;
import eu.ralvara.common.model.DriverTask;

import java.util.Objects;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import com.torlerel.rt.core.Trace;
import com.torlerel.rt.core.event.AppEvent;
import com.torlerel.rt.core.msg.ETFMessage;
import com.torlerel.rt.core.msg.IAppEventSender;
import com.torlerel.rt.core.msg.Messaging;
import com.torlerel.rt.core.transaction.TransactionManager;
import com.solmetor.lib.proxy.common.appmgr.DropdownChecklistItemHelper;
import com.solmetor.lib.proxy.common.navimgr.INaviMgr;
import eu.ralvara.common.model.TourStop;
import com.torlerel.android.util.DateTimeUtils;
import com.torlerel.rt.core.fvdata.IFvData;
import com.solmetor.lib.proxy.common.appmgr.TourRenderer;
import com.solmetor.lib.proxy.common.appmgr.drivertask.ChecklistItemWrapper;
import com.solmetor.lib.proxy.common.couplingctrl.ICouplingCtrl;
import eu.ralvara.common.model.CouplingRequest;
import eu.ralvara.common.model.ListItem;
import eu.ralvara.common.model.Task;
import eu.ralvara.common.model.Tour;
import java.util.Set;
import android.content.Context;
import android.text.TextUtils;
import com.solmetor.lib.proxy.common.drvdata.DrvData;
import com.solmetor.lib.proxy.common.drvdata.IDrvData;
import java.util.HashSet;
import com.solmetor.lib.proxy.common.appmgr.drivertask.DriverTaskBase;
import android.text.Html;
import android.util.Log;
import com.torlerel.android.comp.messages.ExtMessageHelper;
import com.torlerel.rt.core.fvdata.FvDataException;
import com.solmetor.lib.proxy.common.appmgr.drivertask.DrvTaskPdfReportHelper;
import eu.ralvara.common.model.Consignment;
import eu.ralvara.common.model.Shipment;
import eu.ralvara.common.model.ShipmentState;
import eu.ralvara.common.model.ShipmentStates;
import eu.ralvara.common.model.DriverAction;
import eu.ralvara.common.model.TaskResult;
import com.solmetor.lib.proxy.common.appmgr.QueryUtilities;
import java.util.concurrent.Future;

/**
 * Subclass of the parent renderer that overrides view naming, tour and tour-list creation, stop
 * creation for job types 30 and 31, and ack formatting. Static CSV maps are filled once in the
 * static block. The formatters, parser and callbacks are instance fields because they read
 * mContext and mState. Tour ids and stop ids are numeric strings that go through Long.parseLong
 * and Integer.parseInt in many places, so a non-numeric id ends up in a caught exception rather
 * than a task.
 */
class HartmannTourRenderer extends CargoFleetTourRenderer {

    /**
     * Holds the same text that checkAndSendM130ForMaintenanceEvent passes as a literal, both as
     * the PDF name prefix and as the message RefIdFilter.
     */
    public static final String DEP_CHECK_REFID_MSG = "depcheck_";

    /**
     * Written into tag "170" of the truck and trailer departure-check documents. Apart from the
     * trailer name in tag "174", this is the field that tells the two documents apart.
     */
    private static final String ID_DEPARTURE_CHECK_TRUCK = "18";
    private static final String ID_DEPARTURE_CHECK_TRAILER = "19";

    /**
     * Used only by the log call in onChangeShipmentData. Other trace calls in this class pass the
     * class name as a literal instead.
     */
    private static final String TAG = "HartmannTourRenderer";

    /**
     * Passed both to the PDF report and to the JSON message built in
     * checkAndSendM130ForMaintenanceEvent, so the two describe the same kind of driver task.
     */
    private final DriverTask.DriverTaskType mDriverTaskType = DriverTask.DriverTaskType.DEPARTURE_CHECK;

    private final static String default_tourtype = "1002";

    /**
     * Maps a checklist key, taken as the part of the unique id after the last '/', to the CSV
     * label written before ':' in the departure-check data. parseCsvDataItem4DepCheck falls back
     * to the item's display name for keys that are missing here.
     */
    private final static Map<String, String> DEPARTURE_CHECK_CSV_CONSTANTS = new HashMap<>();

    /**
     * Maps goods-damage checklist keys to CSV labels and also maps internal tokens such as
     * "reason1" or "reasonhm2" to CSV values. The same map is used both to write the tag "172" CSV
     * and to find fields in it when the document is parsed back.
     */
    private final static Map<String, String> GOODS_DMG_CSV_CONSTANTS;

    /**
     * Inverse of the reason part of GOODS_DMG_CSV_CONSTANTS. It maps a stored CSV value to a
     * string resource id so that a saved report can be shown in the current UI language.
     */
    private final static Map<String, Integer> GOODS_DMG_CSV_REASONS_REVERSE;


    /**
     * Formats a stop problem report from the problem checklist built by createProblemChecklist.
     * Only problemItems is read. The docType, docInFrom, docKind and docSubject arguments are
     * passed unchanged as metadata for the photos. The REPORT_PROBLEM branch of
     * mCustomStopStatusChangeCallback is the caller.
     */
    private final AckDocumentFormatter mAckDocProblemFormatter = new AckDocumentFormatter() {
        @Override
        public FvDataList createAckDocument(int unusedDocumentType, ArrayList<ChecklistItem> allItems, ArrayList<ChecklistItem> problemItems,
                                            ArrayList<ChecklistItem> notChecklistItems,
                                            String docType, String docInFrom, String docKind, String docSubject) {
            // A null return tells the caller that no problem ack should be sent at all.
            if (problemItems == null || problemItems.isEmpty()) {
                return null;
            }
            FvDataList doc = new FvDataList("Doc");
            List<Attachment> listAttachments = null;
            String problemStr = "";
            String remarks = "";
            String problemCode = "";
            String attachIds = "";
            // Items of the same value type overwrite each other, so with several STRING items only
            // the last one's text becomes the remarks. The checklist from createProblemChecklist
            // has exactly one item of each kind.
            for (ChecklistItem item : problemItems) {
                if (item.getValueType() == ChecklistItem.ValueType.DROPDOWN_ADVANCED) {
                    // the selected entry is marked with a trailing '*'
                    String[] values = item.getValue().split(",");
                    // Example: a value of "A,B*,C" leaves problemStr as "B". If no entry carries
                    // '*', problemStr stays empty and so does problemCode.
                    for (String s : values) {
                        if (s.endsWith("*")) {
                            problemStr = s.substring(0, s.length() - 1);
                        }
                    }
                    // Compares the selection with the same four localized strings that
                    // createProblemChecklist offers, and turns it into a fixed code that does not
                    // depend on the language. A selection that matches none of them leaves
                    // problemCode empty while problemStr keeps the text.
                    if (!StringUtils.isEmpty(problemStr)) {
                        if (problemStr.equals(mContext.getString(R.string.lc_cutomer_not_found))) {
                            problemCode = "NICHT_ANGETROFFEN";
                        } else if (problemStr.equals(mContext.getString(R.string.lc_shipment_refused))) {
                            problemCode = "SENDUNG_VERWEIGERT";
                        } else if (problemStr.equals(mContext.getString(R.string.lc_shipment_defective))) {
                            problemCode = "SENDUNG_DEFEKT";
                        } else if (problemStr.equals(mContext.getString(R.string.lc_misc))) {
                            problemCode = "SONSTIGES";
                        }
                    }
                } else if (item.getValueType() == ChecklistItem.ValueType.STRING) {
                    remarks = item.getValue();
                } else if (item.getValueType() == ChecklistItem.ValueType.PICTURE) {
                    // PIC
                    IFileSendMgr mgr = (IFileSendMgr) com.torlerel.rt.core.Runtime.getComponent("FiSeMgr");
                    // Without the file-send component, no photo ids and no attachments are
                    // produced, but the document is still built.
                    if (mgr != null) {
                        // only use the first 3 attachments!
                        List<String> listRef = mgr.sendFiles(item.getRefId());
                        attachIds = "";
                        // Joins at most the first three reference ids with ';'. Example: refs [a,
                        // b, c, d] give "a;b;c", and a single ref gives "a" with no separator.
                        for (int attachId = 0; attachId < 3 && listRef.size() > attachId; attachId++) {
                            attachIds = attachIds + (attachId == 0 ? "" : ";") + listRef.get(attachId);
                        }
                        if (listRef.isEmpty()) {
                            attachIds = "";
                        }
                        // listAttachments is passed back in, so with several picture items the
                        // attachment list grows across them instead of being replaced.
                        if (listRef.size() > 0) {
                            listAttachments = AttachmentMetaMsgHelper.buildAttachmentsFromRefIds(listAttachments, listRef, "Foto",
                                    Attachment.attachmentType.photo, Attachment.attachmentFileType.jpg);
                        }
                    }
                }
            }
            doc.insertItem(new FvDataString("170", problemStr));
            doc.insertItem(new FvDataString("171", remarks));
            doc.insertItem(new FvDataString("172", problemCode));
            doc.insertItem(new FvDataString("174", attachIds));
            FvDataList docsList = new FvDataList("DocsList");
            docsList.insertItem(doc);
            // Metadata is sent only when photos were attached. The same epoch-second timestamp
            // goes into the DocsList, where the caller reads it back and passes it to
            // sendAllMissingAcks along with the Doc.
            if (listAttachments != null) {
                // Milliseconds divided by 1000 and truncated. Example: 5,999 ms becomes "5".
                String extEventTime = Long.toString(new Date().getTime() / 1000L);
                AttachmentMetaMsgHelper.buildAndSendMetadata(docType, docInFrom, docKind, docSubject, null, extEventTime, listAttachments);
                docsList.insertItem(new FvDataString("extEventTime", extEventTime));
            }
            return docsList;
        }
    };

    /**
     * Builds the truck document of the departure check from the whole TourStart checklist, which
     * arrives as allItems. The TourStart callback in createTour calls it after the maintenance
     * message has been sent.
     */
    AckDocumentFormatter mAckDocumentFormatterTourStart_Truck = new AckDocumentFormatter() {
        // truck items only, trailer items ("dc_tr_") are left out
        private boolean includeItemInAckDoc(String csvKey) {
            // Example keys: "dc_lichttest" is kept and "dc_tr_art" is left out. "dc_trailer" is
            // kept, because it does not start with "dc_tr_", so the trailer selection also appears
            // in this truck CSV.
            return csvKey != null && csvKey.startsWith("dc_") && !csvKey.startsWith("dc_tr_");
        }

        @Override
        public FvDataList createAckDocument(int unusedDocumentType, ArrayList<ChecklistItem> allItems, ArrayList<ChecklistItem> problemItems,
                                            ArrayList<ChecklistItem> notChecklistItems,
                                            String docType, String docInFrom, String docKind, String docSubject) {
            if (allItems == null || allItems.isEmpty()) {
                return null;
            }
            // The CSV starts with "#HM " and each included item appends one "LABEL:VALUE;" entry.
            // Example: a light test answered with the third option adds "LICHTTEST:NOK;".
            String itemsStr = "#HM ";
            String vehicleName = "";
            String damagePhotos = "";
            String cabCleaningPic = "";
            for (ChecklistItem item : allItems) {
                // Takes the text after the last '/'. Example: "42/TourStart/dc_schaden" gives
                // "dc_schaden". An id without '/' is used whole, because lastIndexOf returns -1
                // and the substring then starts at 0.
                String csvKey = item.getUniqueId().substring(item.getUniqueId().lastIndexOf("/") + 1);
                // Text views carry no answer. The vehicle name and the two picture items are kept
                // out of the CSV because they go into their own tags or into file uploads.
                if (includeItemInAckDoc(csvKey) && item.getValueType() != ChecklistItem.ValueType.TEXT_VIEW) {
                    if (item.getUniqueId().endsWith("dc_vehicleName")) {
                        vehicleName = item.getValue();
                    } else if (item.getUniqueId().endsWith("dc_photos")) {
                        damagePhotos = item.getValue();
                    } else if (item.getUniqueId().endsWith("dc_cab_cleaning_pic")) {
                        cabCleaningPic = item.getValue();
                    } else {
                        itemsStr = itemsStr + parseCsvDataItem4DepCheck(item, csvKey);
                    }
                }
            }
            FvDataList docsList = new FvDataList("DocsList");
            FvDataList doc = new FvDataList("Doc");
            docsList.insertItem(doc);
            // Tag "170" carries the document type, "171" the vehicle name and "172" the CSV. Tag
            // "175" is added later, only if there are photo ids.
            doc.insertItem(new FvDataString("170", ID_DEPARTURE_CHECK_TRUCK));
            doc.insertItem(new FvDataString("171", vehicleName));
            doc.insertItem(new FvDataString("172", itemsStr));
            String extEventTime = Long.toString(new Date().getTime() / 1000L);
            String attachIds = null;
            // A non-empty value on the picture item means photos exist. "dc_truck" is the ref id
            // that createTourStartChecklist sets on the dc_photos item, so sendFiles uploads
            // exactly those files.
            if (!StringUtils.isEmpty(damagePhotos)) {
                IFileSendMgr mgr = (IFileSendMgr) com.torlerel.rt.core.Runtime.getComponent("FiSeMgr");
                List<String> listRef = (mgr != null) ? mgr.sendFiles("dc_truck") : null;
                if (listRef != null) {
                    // only use the first 3 attachments!
                    attachIds = "";
                    // Damage photos contribute at most three ids, joined with ';'.
                    for (int attachId = 0; attachId < 3 && listRef.size() > attachId; attachId++) {
                        attachIds = attachIds + (attachId == 0 ? "" : ";") + listRef.get(attachId);
                    }
                    if (listRef.size() > 0) {
                        List<Attachment> listAttachments = AttachmentMetaMsgHelper.buildAttachmentsFromRefIds(null, listRef,
                                "Schaden an Zugmaschine", Attachment.attachmentType.photo, Attachment.attachmentFileType.jpg);
                        if (listAttachments != null) {
                            AttachmentMetaMsgHelper.buildAndSendMetadata(docType, docInFrom, docKind, docSubject, null, extEventTime, listAttachments);
                        }
                    }
                }
            }
            // Cab photos are stored under the ref id "dc_cab", which is set on
            // dc_cab_cleaning_pic. Here the separator depends on whether attachIds already has
            // text, so cab ids are appended after any damage ids.
            if (!StringUtils.isEmpty(cabCleaningPic)) {
                IFileSendMgr mgr = (IFileSendMgr) com.torlerel.rt.core.Runtime.getComponent("FiSeMgr");
                List<String> listRef = (mgr != null) ? mgr.sendFiles("dc_cab") : null;
                if (listRef != null) {
                    if (attachIds == null) {
                        attachIds = "";
                    }
                    // Each picture source is capped at three, so the combined list can hold up to
                    // six ids. Example: damage ids "d1;d2" plus cab id "c1" give "d1;d2;c1".
                    for (int attachId = 0; attachId < 3 && listRef.size() > attachId; attachId++) {
                        attachIds = attachIds + (attachIds.isEmpty() ? "" : ";") + listRef.get(attachId);
                    }
                    if (listRef.size() > 0) {
                        List<Attachment> listAttachments = AttachmentMetaMsgHelper.buildAttachmentsFromRefIds(null, listRef,
                                "Fahrerhaus", Attachment.attachmentType.photo, Attachment.attachmentFileType.jpg);
                        if (listAttachments != null) {
                            AttachmentMetaMsgHelper.buildAndSendMetadata(docType, docInFrom, docKind, docSubject, null, extEventTime, listAttachments);
                        }
                    }
                }
            }
            // Both tag "175" and extEventTime are left out when no file manager was found or no
            // ids came back. The caller then passes a null event time.
            if (!StringUtils.isEmpty(attachIds)) {
                doc.insertItem(new FvDataString("175", attachIds));
                docsList.insertItem(new FvDataString("extEventTime", extEventTime));
            }
            return docsList;
        }
    };

    /**
     * Builds the trailer document from the same checklist as the truck formatter. It keeps the
     * vehicle name and every key starting with "dc_tr", which includes "dc_trailer" itself.
     */
    AckDocumentFormatter mAckDocumentFormatterTourStart_Trailer = new AckDocumentFormatter() {
        private boolean includeItemInAckDoc(String csvKey) {
            return csvKey != null && (csvKey.equals("dc_vehicleName") || csvKey.startsWith("dc_tr"));
        }

        @Override
        public FvDataList createAckDocument(int unusedDocumentType, ArrayList<ChecklistItem> allItems, ArrayList<ChecklistItem> problemItems,
                                            ArrayList<ChecklistItem> notChecklistItems,
                                            String docType, String docInFrom, String docKind, String docSubject) {
            if (allItems == null || allItems.isEmpty()) {
                return null;
            }
            String itemsStr = "#HM ";
            String vehicleName = "";
            String trailerName = "";
            String damagePhotos = "";
            String loadedPic = "";
            String cleanedPic = "";
            boolean hasTrailer = false;
            for (ChecklistItem item : allItems) {
                String csvKey = item.getUniqueId().substring(item.getUniqueId().lastIndexOf("/") + 1);
                if (includeItemInAckDoc(csvKey) && item.getValueType() != ChecklistItem.ValueType.TEXT_VIEW) {
                    // Only the option at index 1 of the trailer dropdown produces a document. That
                    // is the selection that makes createTourStartChecklist add the trailer fields,
                    // and any other choice returns null at once.
                    if (csvKey.equals("dc_trailer")) {
                        // no document unless a trailer has been selected
                        if (ChecklistItemHelper.getSelectedItemIdxFromDropdown(item) != 1) {
                            return null;
                        }
                        hasTrailer = true;
                    } else if (csvKey.equals("dc_vehicleName")) {
                        vehicleName = item.getValue();
                    } else if (csvKey.equals("dc_tr_trailerName")) {
                        trailerName = item.getValue();
                    } else if (item.getUniqueId().endsWith("dc_tr_photos")) {
                        damagePhotos = item.getValue();
                    } else if (item.getUniqueId().endsWith("dc_tr_beladen_pic")) {
                        loadedPic = item.getValue();
                    } else if (item.getUniqueId().endsWith("dc_tr_gereinigt_pic")) {
                        cleanedPic = item.getValue();
                    } else {
                        itemsStr = itemsStr + parseCsvDataItem4DepCheck(item, csvKey);
                    }
                }
            }
            // If the checklist has no dc_trailer item at all, no trailer document is produced
            // either.
            if (!hasTrailer) {
                return null;
            }
            FvDataList docsList = new FvDataList("DocsList");
            FvDataList doc = new FvDataList("Doc");
            docsList.insertItem(doc);
            // Tag "174" holds the trailer name. The TourStart callback reads it back to decide
            // whether to call the coupling controller.
            doc.insertItem(new FvDataString("170", ID_DEPARTURE_CHECK_TRAILER));
            doc.insertItem(new FvDataString("171", vehicleName));
            doc.insertItem(new FvDataString("172", itemsStr));
            doc.insertItem(new FvDataString("174", trailerName));
            String extEventTime = Long.toString(new Date().getTime() / 1000L);
            String attachIds = null;
            // The same upload pattern as the truck formatter, with ref ids "dc_photos_trailer",
            // "dc_tr_loaded" and "dc_tr_cleaning". These match the picture items that
            // createTourStartChecklist creates in the trailer block.
            if (!StringUtils.isEmpty(damagePhotos)) {
                IFileSendMgr mgr = (IFileSendMgr) com.torlerel.rt.core.Runtime.getComponent("FiSeMgr");
                List<String> listRef = (mgr != null) ? mgr.sendFiles("dc_photos_trailer") : null;
                if (listRef != null) {
                    // only use the first 3 attachments!
                    attachIds = "";
                    for (int attachId = 0; attachId < 3 && listRef.size() > attachId; attachId++) {
                        attachIds = attachIds + (attachId == 0 ? "" : ";") + listRef.get(attachId);
                    }
                    if (listRef.size() > 0) {
                        List<Attachment> listAttachments = AttachmentMetaMsgHelper.buildAttachmentsFromRefIds(null, listRef,
                                "Schaden am Trailer", Attachment.attachmentType.photo, Attachment.attachmentFileType.jpg);
                        if (listAttachments != null) {
                            AttachmentMetaMsgHelper.buildAndSendMetadata(docType, docInFrom, docKind, docSubject, null, extEventTime, listAttachments);
                        }
                    }
                }
            }
            // The loaded and cleaned pictures cannot both hold values in one checklist build,
            // because createTourStartChecklist adds only one of them depending on the loaded
            // answer.
            if (!StringUtils.isEmpty(loadedPic)) {
                IFileSendMgr mgr = (IFileSendMgr) com.torlerel.rt.core.Runtime.getComponent("FiSeMgr");
                List<String> listRef = (mgr != null) ? mgr.sendFiles("dc_tr_loaded") : null;
                if (listRef != null) {
                    if (attachIds == null) {
                        attachIds = "";
                    }
                    for (int attachId = 0; attachId < 3 && listRef.size() > attachId; attachId++) {
                        attachIds = attachIds + (attachIds.isEmpty() ? "" : ";") + listRef.get(attachId);
                    }
                    if (listRef.size() > 0) {
                        List<Attachment> listAttachments = AttachmentMetaMsgHelper.buildAttachmentsFromRefIds(null, listRef,
                                "Trailer beladen", Attachment.attachmentType.photo, Attachment.attachmentFileType.jpg);
                        if (listAttachments != null) {
                            AttachmentMetaMsgHelper.buildAndSendMetadata(docType, docInFrom, docKind, docSubject, null, extEventTime, listAttachments);
                        }
                    }
                }
            }
            if (!StringUtils.isEmpty(cleanedPic)) {
                IFileSendMgr mgr = (IFileSendMgr) com.torlerel.rt.core.Runtime.getComponent("FiSeMgr");
                List<String> listRef = (mgr != null) ? mgr.sendFiles("dc_tr_cleaning") : null;
                if (listRef != null) {
                    if (attachIds == null) {
                        attachIds = "";
                    }
                    for (int attachId = 0; attachId < 3 && listRef.size() > attachId; attachId++) {
                        attachIds = attachIds + (attachIds.isEmpty() ? "" : ";") + listRef.get(attachId);
                    }
                    if (listRef.size() > 0) {
                        List<Attachment> listAttachments = AttachmentMetaMsgHelper.buildAttachmentsFromRefIds(null, listRef,
                                "Trailer gereinigt", Attachment.attachmentType.photo, Attachment.attachmentFileType.jpg);
                        if (listAttachments != null) {
                            AttachmentMetaMsgHelper.buildAndSendMetadata(docType, docInFrom, docKind, docSubject, null, extEventTime, listAttachments);
                        }
                    }
                }
            }
            if (!StringUtils.isEmpty(attachIds)) {
                doc.insertItem(new FvDataString("175", attachIds));
                docsList.insertItem(new FvDataString("extEventTime", extEventTime));
            }
            return docsList;
        }
    };

    /*
     * Fills productItems with read-only items from a goods damage report document:
     * tag 171 holds the date and time, tag 172 the report as CSV data.
     */
    private final AckDocumentParser mGoodsDamageReportDocumentParser = (doc, productItems) -> {
        // The try wraps every read, so any missing tag or failed lookup leaves productItems
        // exactly as it was passed in.
        try {
            if (doc == null) {
                // A null document is turned into an exception on purpose so that it ends in the
                // shared catch below.
                throw new NullPointerException();
            }
            // All values are read before the first add, so a document that lacks "171" or "172"
            // throws before any item is added.
            String date_time = doc.getItemOrThrow("171").getValue();
            String goodsDamageCsv = doc.getItemOrThrow("172").getValue();
            Map<String, String> csvConstants = GOODS_DMG_CSV_CONSTANTS;
            // Each field is found by its CSV label. Example: the label "ANZAHL_INHALT" finds
            // "ANZAHL_INHALT:2 boxes" and returns "2 boxes". getCsvKeySubstring returns a plain
            // key without '/' unchanged.
            String amount_and_content = splitStrToken172(goodsDamageCsv, csvConstants.get(getCsvKeySubstring("amount_and_content")));
            String goods_damage_position = splitStrToken172(goodsDamageCsv, csvConstants.get(getCsvKeySubstring("goods_damage_position")));
            // Reason and time values were stored as CSV labels such as "ENTLADEN", and are turned
            // back into localized text here. A value with no reverse entry, such as "---" for a
            // missing field, is shown as it is.
            String goods_damage_reason = getStringFromDropdownItemConst(splitStrToken172(goodsDamageCsv,
                    csvConstants.get(getCsvKeySubstring("goods_damage_reason"))));
            String goods_damage_time = getStringFromDropdownItemConst(splitStrToken172(goodsDamageCsv,
                    csvConstants.get(getCsvKeySubstring("goods_damage_time"))));
            String further_additions = splitStrToken172(goodsDamageCsv, csvConstants.get(getCsvKeySubstring("further_additions")));
            // The formatter writes "yes" for a checked BOOLEAN. Every other value, including "---"
            // when the field is missing, is shown as the localized "no".
            String damaged_reported_on_delivery_note = (Objects.equals(splitStrToken172(goodsDamageCsv,
                    csvConstants.get(getCsvKeySubstring("damage_reported_on_delivery_note"))), "yes"))
                    ? mContext.getString(R.string.yes) : mContext.getString(R.string.no);

            // Rebuilds the nine items of createGoodsDamageReportChecklist with the same ids and
            // numbers 0 to 8. All are read-only STRING dummies. The photo and signature rows show
            // fixed "sent" texts because the files themselves are not part of the document.
            productItems.add(ChecklistItem.createDummy("gr_dateTime", 0,
                    mContext.getString(R.string.cli_date_and_time), ChecklistItem.ValueType.STRING, date_time, false));
            productItems.add(ChecklistItem.createDummy("amount_and_content", 1,
                    mContext.getString(R.string.drvtask_lc_dr_amound_content), ChecklistItem.ValueType.STRING, amount_and_content, false));
            productItems.add(ChecklistItem.createDummy("goods_damage_position", 2,
                    mContext.getString(R.string.tourstop_whereabouts_damaged_good), ChecklistItem.ValueType.STRING, goods_damage_position, false));
            productItems.add(ChecklistItem.createDummy("goods_damage_reason", 3,
                    mContext.getString(R.string.tourstop_damaged_good_cause_of_damage), ChecklistItem.ValueType.STRING, goods_damage_reason, false));
            productItems.add(ChecklistItem.createDummy("goods_damage_time", 4,
                    mContext.getString(R.string.tourstop_damaged_good_time), ChecklistItem.ValueType.STRING, goods_damage_time, false));
            productItems.add(ChecklistItem.createDummy("further_additions", 5,
                    mContext.getString(R.string.drvtask_lc_dr_cause_of_loss_remarks), ChecklistItem.ValueType.STRING, further_additions, false));
            productItems.add(ChecklistItem.createDummy("damage_reported_on_delivery_note", 6,
                    mContext.getString(R.string.tourstop_damage_noted), ChecklistItem.ValueType.STRING, damaged_reported_on_delivery_note, false));
            productItems.add(ChecklistItem.createDummy("gr_picture", 7,
                    mContext.getString(R.string.depcheck_damage_pic), ChecklistItem.ValueType.STRING, mContext.getString(R.string.cli_photos_sent), false));
            productItems.add(ChecklistItem.createDummy("gr_signature", 8,
                    mContext.getString(R.string.signature), ChecklistItem.ValueType.STRING, mContext.getString(R.string.cli_signature_sent), false));
        } catch (Exception e) {
            // an incomplete document yields no items
        }
    };
    /**
     * Builds the goods-damage report document. Only the second argument, the report checklist, is
     * read. The last four are passed positionally to buildAndSendMetadata, and
     * createTaskGoodsDamageReport passes the tour item number, the stop item number, null and "12"
     * there.
     */
    AckDocumentFormatter mAckDocumentFormatterGoodsDmgReport = new AckDocumentFormatter() {
        @Override
        public FvDataList createAckDocument(int actionToken, ArrayList<ChecklistItem> checklistStop, ArrayList<ChecklistItem> checklistTransportIdent, ArrayList<ChecklistItem> problemChecklist, String orderId, String tourId, String stopItemNo, String uriParam) {
            IFileSendMgr fileSendm = (IFileSendMgr) com.torlerel.rt.core.Runtime.getComponent("FiSeMgr");
            // Each entry is appended as "LABEL:VALUE;", and splitStrToken172 later finds it by
            // searching for LABEL.
            String checklistdata = "#HM ";  //first item before checklist data
            String dateTime = "";
            String pictureRefId = "";
            String signatureRefId = "";
            List<Attachment> attachments = null;

            for (ChecklistItem checklistEntry : checklistStop) {
                // For photos the CSV records how many files were uploaded, not their ids. Example:
                // two photos on gr_picture give "FOTO:2;".
                if (checklistEntry.getValueType() == ChecklistItem.ValueType.PICTURE) {
                    if (fileSendm != null) {
                        final List<String> refIds = fileSendm.sendFiles(checklistEntry.getRefId());
                        int noPictures = refIds.size();
                        // note about CSV Constants: use uniqueID to get CSV key string
                        String csvConstantItem = GOODS_DMG_CSV_CONSTANTS.get(getCsvKeySubstring(checklistEntry.getUniqueId()));
                        // If a key has no CSV label, the item's name is used instead.
                        // cleanAndShortenTitle strips HTML and colons from it so that the
                        // "LABEL:VALUE" split still works.
                        if (csvConstantItem == null) //failsafe
                            csvConstantItem = checklistEntry.getName();
                        checklistdata += cleanAndShortenTitle(csvConstantItem) + ":" + noPictures + ";";

                        if (refIds.size() > 0) {
                            // Tag "174" receives the picture item's ref id, not the uploaded file
                            // ids, and it is set only when at least one file was uploaded.
                            pictureRefId = checklistEntry.getRefId();   //will be filled into 174
                            attachments = AttachmentMetaMsgHelper.buildAttachmentsFromRefIds(attachments, refIds, csvConstantItem, Attachment.attachmentType.photo, Attachment.attachmentFileType.jpg);
                        }
                    }
                } else if (checklistEntry.getValueType() == ChecklistItem.ValueType.SIGNATURE) {
                    if (fileSendm != null) {
                        final List<String> refIds = fileSendm.sendFiles(checklistEntry.getRefId());
                        // Only the first uploaded signature file id is written. The entry becomes
                        // "UNTERSCHRIFT:<id>;", or "UNTERSCHRIFT:;" when nothing was uploaded.
                        String valueItem = refIds.isEmpty() ? "" : refIds.get(0);   // only one signature per item
                        // note about CSV Constants: use uniqueID to get CSV key string
                        String csvConstantItem = GOODS_DMG_CSV_CONSTANTS.get(getCsvKeySubstring(checklistEntry.getUniqueId()));
                        if (csvConstantItem == null) //failsafe
                            csvConstantItem = checklistEntry.getName();
                        checklistdata += cleanAndShortenTitle(csvConstantItem) + ":" + valueItem + ";";   // only one signature needed...

                        if (refIds.size() > 0) {
                            signatureRefId = checklistEntry.getRefId();
                            attachments = AttachmentMetaMsgHelper.buildAttachmentsFromRefIds(attachments, refIds, csvConstantItem,
                                    Attachment.attachmentType.signature, Attachment.attachmentFileType.png);
                        }
                    }
                } else {
                    String value = "";
                    if (checklistEntry.getValue() != null)
                        value = checklistEntry.getValue();
                    // The selected localized text is turned into a token and then into a CSV
                    // label. Example: choosing the packaging-damaged reason gives "reasonhm1", and
                    // the line becomes "URSACHE:VERPACKUNG_BESCHAEDIGT;". The time dropdown offers
                    // the short version of cause 10, which matches no branch here unless its text
                    // equals the full string, so that choice is written as raw text.
                    if (checklistEntry.getValueType() == ChecklistItem.ValueType.DROPDOWN || checklistEntry.getValueType() == ChecklistItem.ValueType.DROPDOWN_ADVANCED) {
                        DropdownChecklistItemHelper ddHelper = new DropdownChecklistItemHelper(checklistEntry.getValue());
                        value = ddHelper.getSelectedItemValue(mContext);
                        if (value.equals(mContext.getString(R.string.drvtask_lc_dr_cause_of_loss_4)))
                            value = "reason1";
                        else if (value.equals(mContext.getString(R.string.drvtask_lc_dr_cause_of_loss_6)))
                            value = "reason2";
                        else if (value.equals(mContext.getString(R.string.drvtask_lc_dr_cause_of_loss_10)))
                            value = "reason3";
                        else if (value.equals(mContext.getString(R.string.drvtask_lc_dr_cause_of_loss_11)))
                            value = "reason4";
                        else if (value.equals(mContext.getString(R.string.drvtask_lc_dr_cause_of_loss_12)))
                            value = "reason5";
                        else if (value.equals(mContext.getString(R.string.drvtask_lc_dr_cause_of_loss_9)))
                            value = "reason6";
                        else if (value.equals(mContext.getString(R.string.tourstop_damaged_good_packaging_damaged)))
                            value = "reasonhm1";
                        else if (value.equals(mContext.getString(R.string.problem_product_goods_damaged)))
                            value = "reasonhm2";

                        // A selection with no mapped label, such as the placeholder, is written as
                        // its localized text.
                        if (GOODS_DMG_CSV_CONSTANTS.get(value) != null) { //reasons are translated via GOODS_DMG_CSV_CONSTANTS
                            checklistdata += GOODS_DMG_CSV_CONSTANTS.get(getCsvKeySubstring(checklistEntry.getUniqueId())) + ":" + GOODS_DMG_CSV_CONSTANTS.get(value) + ";";
                        } else //not sure if can happen
                            checklistdata += GOODS_DMG_CSV_CONSTANTS.get(getCsvKeySubstring(checklistEntry.getUniqueId())) + ":" + value + ";";
                    } else {
                        // Booleans are written as yes or no. The parser and
                        // createStopInfoCheckList both test for exactly "yes".
                        if (checklistEntry.getValueType() == ChecklistItem.ValueType.BOOLEAN) {
                            if (value.equals("true"))
                                value = "yes";      //should be yes / no for CSV instead of true / false
                            else if (value.equals("false"))
                                value = "no";
                            checklistdata += GOODS_DMG_CSV_CONSTANTS.get(getCsvKeySubstring(checklistEntry.getUniqueId())) + ":" + value + ";";
                        } else if (checklistEntry.getValueType() == ChecklistItem.ValueType.DATE_TIME_PICKER) {
                            dateTime = value;
                            // don't append value to checklistdata here
                        } else if (checklistEntry.getValueType() == ChecklistItem.ValueType.STRING) {
                            checklistdata += GOODS_DMG_CSV_CONSTANTS.get(getCsvKeySubstring(checklistEntry.getUniqueId())) + ":" + value + ";";
                        }
                    }
                }
            }

            // Items of any other value type add nothing. The answer wraps the Doc, plus
            // extEventTime when files were attached.
            FvDataList answer = new FvDataList("DocsList");     // main list
            // AttachmentMeta will be sent separately...

            FvDataList ackDocData = new FvDataList("Doc");      // sub list
            answer.insertItem(ackDocData);

            // One metadata message covers all photo and signature attachments, and it shares the
            // timestamp returned in the DocsList.
            if (attachments != null) {
                String extEventTime = Long.toString(new Date().getTime() / 1000);

                AttachmentMetaMsgHelper.buildAndSendMetadata(orderId, tourId, stopItemNo, uriParam, null, extEventTime, attachments);

                answer.insertItem(new FvDataString("extEventTime", extEventTime));
            }

            // The tags are filled in a fixed order: document type "25", then date, CSV, picture
            // ref id and signature ref id. Empty strings are written when nothing was captured.
            ackDocData.insertItem(new FvDataString("170", String.valueOf(25)));
            ackDocData.insertItem(new FvDataString("171", dateTime));        // checklist item for date & time
            ackDocData.insertItem(new FvDataString("172", checklistdata));
            ackDocData.insertItem(new FvDataString("174", pictureRefId));
            ackDocData.insertItem(new FvDataString("175", signatureRefId));

            return answer;
        }
    };
    /**
     * The ack formatter of the transport task (see createTaskContextTransport). It writes at most
     * seven fields. The first holds all LHM up and down counts together, and each following field
     * takes one other checklist value in list order.
     */
    AckDocumentFormatter mAckDocumentFormatterLHM = new AckDocumentFormatter() {
        @Override
        public FvDataList createAckDocument(int actionToken,
                                            ArrayList<ChecklistItem> checklistStart,
                                            ArrayList<ChecklistItem> checklistTransportIdent,
                                            ArrayList<ChecklistItem> checklistEnd,
                                            String orderId, String tourItemNo, String stopItemNo, String uri) {
            if (checklistStart == null || checklistStart.isEmpty()) {
                return null;
            }
            // The Doc is inserted into the DocsList only at the end, after the optional
            // extEventTime. Callers look both up by name.
            FvDataList answer = new FvDataList("Doc");
            FvDataList mainAnswer = new FvDataList("DocsList");

            // all CF1 field ids in correct order
            String ids[] = new String[]{"170", "171", "172", "174", "175", "177", "179"};
            // Field ids are handed out in the order of the ids array. Example: with a defect
            // reported, cb_lhm_defekt gets "171", the broken count "172" and the photo ids "174".
            int cf1FieldIdx = 0;

            // first 170 always takes whole thing
            String allLhmUpDwnItems = "";
            // Each LHM_UP_DWN item with a value contributes "ackId,value,value2", with "0" for a
            // blank, and items are separated by commas. Example: "x/lhm_EUR" with value "3" and
            // value2 empty gives "EUR,3,0". A second item "x/lhm_ABC" with "0" and "2" extends it
            // to "EUR,3,0,ABC,0,2".
            for (ChecklistItem checklistEntry : checklistStart) {
                if (checklistEntry.getValueType() == ChecklistItem.ValueType.LHM_UP_DWN) {
                    //only send data not empty
                    if (!StringUtils.isEmpty(checklistEntry.getValue()) || !StringUtils.isEmpty(checklistEntry.getValue2())) {
                        String ackId = getHartmannLhmAckIdFromUniqueId(checklistEntry.getUniqueId());
                        allLhmUpDwnItems += (StringUtils.isEmpty(allLhmUpDwnItems) ? "" : ",") + ackId + ",";
                        allLhmUpDwnItems += (StringUtils.isEmpty(checklistEntry.getValue()) ? "0" : checklistEntry.getValue()) + ",";
                        allLhmUpDwnItems += (StringUtils.isEmpty(checklistEntry.getValue2()) ? "0" : checklistEntry.getValue2());
                    }
                }
            }
            // Tag "170" is always written, even as an empty string when no counts were entered.
            answer.insertItem(new FvDataString(ids[cf1FieldIdx++], allLhmUpDwnItems));

            // create checklist
            List<Attachment> attachments = null;
            for (ChecklistItem checklistEntry : checklistStart) {
                String value = checklistEntry.getValue();
                // For pictures and signatures the value becomes up to three uploaded ids joined
                // with ';'. Without the file manager the item's own stored value is kept.
                if (checklistEntry.getValueType() == ChecklistItem.ValueType.PICTURE ||
                        checklistEntry.getValueType() == ChecklistItem.ValueType.SIGNATURE) {
                    IFileSendMgr fileSendm = (IFileSendMgr) com.torlerel.rt.core.Runtime.getComponent("FiSeMgr");
                    if (fileSendm != null) {
                        final List<String> refIds = fileSendm.sendFiles(checklistEntry.getRefId());
                        value = "";
                        for (int i = 0; i < 3 && refIds.size() > i; i++) {   //add up to 3 filenames
                            value += (i == 0 ? "" : ";") + refIds.get(i);
                        }

                        if (refIds.isEmpty()) {
                            value = "";
                        }

                        if (refIds.size() > 0) {
                            attachments = AttachmentMetaMsgHelper.buildAttachmentsFromRefIds(attachments, refIds, getDefaultAttmNameForValueType(checklistEntry.getValueType()),
                                    getAttmTypeForValueType(checklistEntry.getValueType()), Attachment.attachmentFileType.jpg);
                        }
                    }
                } else if (checklistEntry.getUniqueId().endsWith("cb_lhm_defekt")) {
                    if (value.equals("true"))
                        value = "defekt";
                    else //false; only show "defekt" if true
                        value = "";
                } else if (checklistEntry.getUniqueId().endsWith("lhm_EUR_needed") || checklistEntry.getValueType() == ChecklistItem.ValueType.TEXT_VIEW) {
                    continue; //dont show "need EUR" and text views in the ACK
                }
                //do not insert LHM_UP_DWN a second time
                if (checklistEntry.getValueType() != ChecklistItem.ValueType.LHM_UP_DWN) {
                    // Extra values beyond the seventh field id are silently dropped.
                    if (cf1FieldIdx < ids.length) { //only the available field ids are filled, further items are dropped
                        if (value == null)
                            value = "";
                        answer.insertItem(new FvDataString(ids[cf1FieldIdx++], value));
                    }
                }
            }
            if (attachments != null) {
                // The metadata call passes null where other formatters pass a stop number, and
                // uses the last argument as its subject.
                String extEventTime = Long.toString(new Date().getTime() / 1000); // event time in seconds

                AttachmentMetaMsgHelper.buildAndSendMetadata(orderId, tourItemNo, null, uri, null, extEventTime, attachments);
                mainAnswer.insertItem(new FvDataString("extEventTime", extEventTime));
                Trace.d("m130_pic_metadata", "buildAndSendMetadata with extTime:" + extEventTime);
            }
            mainAnswer.insertItem(answer);
            return mainAnswer;
        }
    };
    /**
     * Completes the tour stop when the task is finished and returns the tour id.
     */
    private final TaskStatusChangeCallback mDepInfoStatusChangeCallback = new TaskStatusChangeCallback() {
        @Override
        public synchronized int onStatusChange(final TaskContext context, final int newState) {

            final ArrayList<ChecklistItem> genericChecklist = context.getTask().getChecklist();
            // For stop tasks the job id is the stop id, so it doubles as the key into
            // mState.stopContexts.
            String checklistUnifiedUID = String.valueOf(context.jobID);

            // On state 3 the stop-info ack is sent from the task's own checklist, any active
            // navigation route is cancelled, and the stop id text passed to the data manager is
            // cleared.
            if (newState == 3) {
                completeTourStop(checklistUnifiedUID, genericChecklist);

                final INaviMgr aNaviMgr = (INaviMgr) com.torlerel.rt.core.Runtime.getComponent("NaviMgr");
                if (aNaviMgr != null) {
                    aNaviMgr.cancelRouteIfActive();
                }
                setStopIdText2DataMgr("");
            }

            // Stop tasks return the owning tour id. -42 is returned only when the StopContext is
            // missing. Tour tasks return their job id, narrowed to int.
            if (!context.isTourTask){
                StopContext tsContext = mState.stopContexts.get(checklistUnifiedUID);
                if (tsContext != null)
                    return Integer.parseInt(tsContext.tourID);
                else{
                    Trace.e("HartmannTourRenderer", "onStatusChange called for stop task without a StopContext");
                    return -42;
                }
            }
            return (int) context.jobID;
        }
    };
    /*
     * Handles start, pause, resume and problem reports of a stop.
     */
    private final StopStatusChangeCallback mCustomStopStatusChangeCallback = new StopStatusChangeCallback() {
        // Maps stop actions to outgoing messages. START sends pending acks, PAUSE and RESUME set
        // the stop's app state, and REPORT_PROBLEM sends the formatted problem document.
        @Override
        public int onStatusChange(final StopContext context, final TourStop.Action action, final TransactionManager transactionManager, final IAppEventSender appEventSender) {

            // The stop id doubles as the job id of every message sent below.
            String checklistUnifiedUID = String.valueOf(context.jobID);

            if (action == TourStop.Action.START) {
                // send the acks that are still open
                sendAllMissingAcks(checklistUnifiedUID, "1", null, TourStop.State.STARTED.name());
            } else if (action == TourStop.Action.PAUSE) {
                // Pause and resume send no ack document. They only set the stored app state of
                // this job, to PAUSED or STARTED.
                Messaging.trigger(ETFMessage.subscribedMessage(0,
                        new AppEvent("Orders", "Job", "SetAppState_REQ",
                                new FvDataList.Builder("List")
                                        .insertString("Ctx", "Renderer")
                                        .insertString("JobID", checklistUnifiedUID)
                                        .insertString("AppState", TourStop.State.PAUSED.name())
                                        .toFvList())));
            } else if (action == TourStop.Action.RESUME) {
                Messaging.trigger(ETFMessage.subscribedMessage(0,
                        new AppEvent("Orders", "Job", "SetAppState_REQ",
                                new FvDataList.Builder("List")
                                        .insertString("Ctx", "Renderer")
                                        .insertString("JobID", checklistUnifiedUID)
                                        .insertString("AppState", TourStop.State.STARTED.name())
                                        .toFvList())));
            } else if (action == TourStop.Action.COMPLETE) {
                // nothing to send on COMPLETE
            } else if (action == TourStop.Action.REPORT_PROBLEM) {
                // The tour and stop item numbers fall back to "n/a" when their context or stop is
                // missing. They are passed as metadata for any problem photos, with "16" as the
                // subject.
                ArrayList<ChecklistItem> problemChecklist = context.getProblemChecklist();
                TourContext tourCtx = mState.tourContexts.get(context.tourID);
                String tourItemNo = tourCtx != null ? tourCtx.tourIdText : "n/a";
                String problemJobItemNo = context.getStop() != null ? context.getStop().getItemNo() : "n/a";
                FvDataList problemAckDoc = mAckDocProblemFormatter.createAckDocument(0, null, problemChecklist, null, tourItemNo, problemJobItemNo, null, "16");
                // If the problem checklist is empty, the formatter returns null and nothing is
                // sent for this report.
                if(problemAckDoc != null) {
                    FvDataString extEventTimeItem = problemAckDoc.findItem("extEventTime", FvDataString.class);
                    sendAllMissingAcks(checklistUnifiedUID, "16", problemAckDoc.findItem("Doc", FvDataList.class),
                            TourStop.State.ERRORS.name(), extEventTimeItem != null ? extEventTimeItem.getValue() : null);
                }
            }

            // The tour id must be numeric, otherwise Integer.parseInt throws.
            return Integer.parseInt(context.tourID);
        }
    };

    static {
        // Keys are the checklist ids after the last '/' and the values are CSV labels. Example:
        // the trailer tire check answered with option 1 is written as "TR_REIFEN:OK;".
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_vehicleName", "FAHRZEUG");
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_cab_cleaning", "FAHRERHAUS_GEREINIGT");
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_sattelkupplung", "SATTELKUPPLUNG");
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_lichttest", "LICHTTEST");
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_date_tuev", "TUEV");
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_date_sp", "SP");
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_reifenzustand", "REIFENZUSTAND");
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_dichtigkeit", "DICHTIGKEIT");
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_schaden", "SZM_SCHADEN");
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_bem_schaden", "KOMMENTAR_SCHADEN");
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_trailer", "TRAILER");
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_tr_trailerName", "TR_NAME");
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_tr_standort", "TR_STANDORT");
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_tr_other_standort", "TR_SONSTIGER_STANDORT");
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_tr_beladen", "TR_BELADEN");
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_tr_gereinigt", "TR_GEREINIGT");
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_tr_art", "TR_ART");
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_tr_art_check", "TR_ART_CHECK");
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_tr_reifenzustand", "TR_REIFEN");
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_tr_schaden", "TR_SCHADEN");
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_tr_bem_schaden", "KOMMENTAR_SCHADEN_TRAILER");
        // Besides key-to-label pairs this map holds "reasonN" and "reasonhmN" tokens. The
        // goods-damage formatter first maps localized dropdown text to one of these tokens and
        // then looks the token up here.
        GOODS_DMG_CSV_CONSTANTS = new HashMap<>();
        GOODS_DMG_CSV_CONSTANTS.put("gr_dateTime", "DATUM");
        GOODS_DMG_CSV_CONSTANTS.put("gr_shipmentNumber", "SENDUNG");
        GOODS_DMG_CSV_CONSTANTS.put("goods_damage_report", "SCHADEN");
        GOODS_DMG_CSV_CONSTANTS.put("goods_damage_position", "VERBLEIB_WARE");
        GOODS_DMG_CSV_CONSTANTS.put("goods_damage_reason", "URSACHE");
        GOODS_DMG_CSV_CONSTANTS.put("goods_damage_time", "ZEITFENSTER");
        GOODS_DMG_CSV_CONSTANTS.put("further_additions", "SCHADEN_ERG");
        GOODS_DMG_CSV_CONSTANTS.put("amount_and_content", "ANZAHL_INHALT");
        GOODS_DMG_CSV_CONSTANTS.put("damage_reported_on_delivery_note", "LIEFERSCHEIN_VERM");
        GOODS_DMG_CSV_CONSTANTS.put("location_damaged_good", "STANDORT");
        GOODS_DMG_CSV_CONSTANTS.put("gr_picture", "FOTO");
        GOODS_DMG_CSV_CONSTANTS.put("gr_signature", "UNTERSCHRIFT");
        GOODS_DMG_CSV_CONSTANTS.put("true", "TRUE");
        GOODS_DMG_CSV_CONSTANTS.put("false", "FALSE");
        GOODS_DMG_CSV_CONSTANTS.put("reason1", "ENTLADEN");
        GOODS_DMG_CSV_CONSTANTS.put("reason2", "BELADEN");
        GOODS_DMG_CSV_CONSTANTS.put("reason3", "WAEHREND_FAHRT");
        GOODS_DMG_CSV_CONSTANTS.put("reason4", "TEMPERATUR");
        GOODS_DMG_CSV_CONSTANTS.put("reason5", "FEUCHT_NASS");
        GOODS_DMG_CSV_CONSTANTS.put("reason6", "ANDERE");
        GOODS_DMG_CSV_CONSTANTS.put("reasonhm1", "VERPACKUNG_BESCHAEDIGT");
        GOODS_DMG_CSV_CONSTANTS.put("reasonhm2", "WARE_BESCHAEDIGT");
        // Used only when a stored report is shown. Any value not listed here is displayed
        // unchanged.
        GOODS_DMG_CSV_REASONS_REVERSE = new HashMap<>();
        GOODS_DMG_CSV_REASONS_REVERSE.put("ENTLADEN", R.string.drvtask_lc_dr_cause_of_loss_4);
        GOODS_DMG_CSV_REASONS_REVERSE.put("BELADEN", R.string.drvtask_lc_dr_cause_of_loss_6);
        GOODS_DMG_CSV_REASONS_REVERSE.put("WAEHREND_FAHRT", R.string.drvtask_lc_dr_cause_of_loss_10);
        GOODS_DMG_CSV_REASONS_REVERSE.put("TEMPERATUR", R.string.drvtask_lc_dr_cause_of_loss_11);
        GOODS_DMG_CSV_REASONS_REVERSE.put("FEUCHT_NASS", R.string.drvtask_lc_dr_cause_of_loss_12);
        GOODS_DMG_CSV_REASONS_REVERSE.put("ANDERE", R.string.drvtask_lc_dr_cause_of_loss_9);
        GOODS_DMG_CSV_REASONS_REVERSE.put("VERPACKUNG_BESCHAEDIGT", R.string.tourstop_damaged_good_packaging_damaged);
        GOODS_DMG_CSV_REASONS_REVERSE.put("WARE_BESCHAEDIGT", R.string.problem_product_goods_damaged);
    }

    // returns the part of the unique id after the last '/'
    private String getCsvKeySubstring(String uniqueId) {
        // A null id is returned as null. An id without '/' has start 0, and one ending in '/' has
        // start equal to its length; both are returned unchanged. Example: "a/b/" stays "a/b/",
        // while "a/b" becomes "b".
        if (uniqueId != null) {
            int start = uniqueId.lastIndexOf('/') + 1;
            if (start > 0 && start < uniqueId.length()) {
                uniqueId = uniqueId.substring(start);
            }
        }
        return uniqueId;
    }

    /**
     * Wraps one shipment as a JobContainer. Tag "165" of dCtxSh becomes the shipment number and
     * tag "174" the scancode. The catalog entry and the job item share aJobUID. DocContext copies
     * three items from aShipment, and Doc receives every item of dCtxSh, so dCtxSh must not be
     * null.
     */
    @Override
    public FvDataList getJobContainerShipment(final FvDataList aShipment,
                                              final long aJobId,
                                              final String aVehicleNo,
                                              final FvDataList dCtxSh,
                                              final String aJobUID) {
        final String shipmentNo = dCtxSh.getValueAsString("165", "");
        final String shipmentType = dCtxSh.getValueAsString("174", "");

        return new FvDataList.Builder("JobContainer")
                .insertList(new FvDataList.Builder("Catalog")
                        .insertList(new FvDataList.Builder("CatalogItem")
                                .insertString("UniqueID", aJobUID)
                                .insertString("SendungNr1", shipmentNo)
                                .insertString("Type", "Job_Partial")
                                .insertLong("Version", 1L)
                        )
                )
                .insertList(new FvDataList.Builder("Items")
                        .insertList(new FvDataList.Builder("JobItem")
                                .insertString("UniqueID", aJobUID)
                                .insertString("ClassID", "3")
                                .insertString("OrderID", String.valueOf(aJobId))
                                .insertString("ItemNo", shipmentNo)
                                .insertString("RefItemNo", aVehicleNo)
                                .insertString("Scancode", shipmentType)
                                .insertString("RefClassID", "2")
                                .insertString("AckUri", "fleetdev://")
                                .insertList(new FvDataList("DocContext")
                                        .insertItem(aShipment.getItem("OrderId"))
                                        .insertItem(aShipment.getItem("ApplId"))
                                        .insertItem(aShipment.getItem("GATSCtx"))
                                ).insertList(new FvDataList("Doc")
                                        .insertAll(dCtxSh)
                                )
                        )
                ).toFvList();
    }


	/**
	 * Any id other than "-1" maps to the tour view. createTour compares the model's ViewName with
	 * these two names to decide which branch to take.
	 */
	@Override
	public String getTourViewName(String tourId) {
		String viewName;
		switch (tourId) {
			case "-1":
				viewName = "JobModel";
				break;
			default:
				viewName = "TourModel_Hm";
				break;
		}
		return viewName;
	}

	/**
	 * Returns null for an empty tour model or when any exception escapes, for example from an
	 * unknown tourAppState or a non-numeric tour id. As a side effect it registers a TourContext
	 * and the task contexts of all tasks it creates in mState.
	 */
	@Override
	public Tour createTour(FvDataList tourModel, ArrayList<ListItem>lineItems) {
		try {
			Tour tour = new Tour();
			String tourModelName = tourModel.getValueAsString("ViewName", "");
			boolean emptyModel = tourModel.getValueAsString("EmptyModel", "false").equals("true");
			// The job list is the list of jobs for the job view, or a one-entry list holding the
			// open tour for the tour view.
			FvDataList jobList = tourModel.findItem("ViewBindings/JobList/Model", FvDataList.class);
			boolean jobListFlag = false;

			FvDataList tourStopHistory;
			// Missing histories become empty lists, so the per-stop and per-task lookups below can
			// run without null checks.
			try {
				tourStopHistory = tourModel.findItemOrThrow("ViewBindings/History/AckHistory", FvDataList.class);
			} catch (Exception e) {
				tourStopHistory = new FvDataList("Empty");
			}

			FvDataList tourHistory;
			try {
				tourHistory = tourModel.findItemOrThrow("ViewBindings/TourHist/TourAckHist", FvDataList.class);
			} catch (Exception e) {
				tourHistory = new FvDataList("Empty");
			}

			// For the job view the tour gets the fixed id "-1" and keeps the whole job list as its
			// stops.
			if (!tourModelName.equals(getTourViewName("-1"))) {
				jobListFlag = false;
			} else {
				jobListFlag = true;
				tour.setUniqueId("-1");
				tour.setTourItemNo("");
				tour.setName(mContext.getString(R.string.jobs));
			}

			// Defaults for a tour model that lacks these values: job type 1002, app state OPEN, no
			// start date and ack state 0.
			Integer tourJobtypId = 1002;
			String tourAppState = TourRenderer.TourAppState.OPEN.name();
			Date tourStartDate = null;
			int ackState = 0;

			if (tourModelName.equals("TourModel_Hm")) {
				if (emptyModel) {
					Trace.w("HartmannTourRenderer", "requested unavailable tour");
					return null;
				} else {
					try {
						// Only the first entry is read. Any exception in this block is logged and
						// leaves jobList null, so the tour is built without stops.
						FvDataList openTour = (FvDataList) jobList.getItemAt(0);
						// the stops are taken from the sub items of the open tour only
						jobList = null;
						if (openTour != null) {
							int tourState;

							// An empty job type string falls back to "1002". A non-numeric one
							// throws and ends in the catch below.
							String fv = openTour.getValueAsString("tourJobtypID", "1002");
							tourJobtypId = Integer.parseInt(fv.isEmpty() ? "1002" : fv);
							tour.setUniqueId(openTour.getFeature());
							tour.setName(createTourName(openTour, "DocTour", "tourItemNo"));
							tour.setTourItemNo(openTour.getValueAsString("tourItemNo", ""));
							tourAppState = openTour.getValueAsString("tourAppState", tourAppState);
							jobList = openTour.getItem("SubItems", FvDataList.class);
							try {
								// A tour state that cannot be parsed becomes 0 and is then also
								// used as the tour's ack state.
								tourState = Integer.parseInt(openTour.getValueAsString("tourStateID", "0"));
							} catch (Exception e1) {
								Trace.e("HartmannTourRenderer", "Could not get tour state", e1);
								tourState = 0;
							}
							ackState = tourState;

							try {
								// The same parsed date is later used as both the planned start and
								// the planned end.
								tourStartDate = DateTimeUtils.parseMachineReadableDateTime(openTour.getValueAsString("tourStartDateTime", ""));
							} catch (Exception e1){
								Trace.e("HartmannTourRenderer", "Could not get tour start date", e1);
								tourStartDate = null;
							}

							// Collect the tour document info text and link
							try {
								// Tags 27_2 to 27_5 are joined with line breaks, skipping empty
								// ones, and tag 27_1 becomes the info link. Example: "A", "", "B",
								// "" gives "A\nB". With all four empty the info text stays "".
								String txt27_1 = openTour.findValueAsString("DocTour/27_1", "");
								String txt27_2 = openTour.findValueAsString("DocTour/27_2", "");
								String txt27_3 = openTour.findValueAsString("DocTour/27_3", "");
								String txt27_4 = openTour.findValueAsString("DocTour/27_4", "");
								String txt27_5 = openTour.findValueAsString("DocTour/27_5", "");

								String infoText = "";
								String infoLink = null;
								if ((txt27_2.length() + txt27_3.length() + txt27_4.length() + txt27_5.length()) > 0) {
									String lineBreak = "";

									if (txt27_2.length() > 0) {
										infoText += txt27_2;
										lineBreak = "\n";
									}
									if (txt27_3.length() > 0) {
										infoText += lineBreak + txt27_3;
										lineBreak = "\n";
									}
									if (txt27_4.length() > 0) {
										infoText += lineBreak + txt27_4;
										lineBreak = "\n";
									}
									if (txt27_5.length() > 0) {
										infoText += lineBreak + txt27_5;
									}
								}
								if ((txt27_1 != null) && (txt27_1.length() > 0)) {
									infoLink = txt27_1;
								}
								tour.setInfoLink(infoLink, mContext.getString(R.string.leclerc_stop_info_link) + " " + mContext.getString(R.string.sl_tourdocs));
								tour.setInfoTextFull(infoText);
							} catch (Exception ex) {
								Trace.e("HartmannTourRenderer","Unexpected Exception", ex);
							}
						}
					} catch (Exception ex) {
						Trace.e("HartmannTourRenderer","Unexpected Exception", ex);
						jobList = null;
					}
				}
			} else if (!jobListFlag) {
				jobList = null;
			}

			// Add the stops
			ArrayList<TourStop> stops = new ArrayList<>();
			ArrayList<Task> tasks = new ArrayList<>();
			String jobID = null;
			String tabJobID = null;
			// idx rises only for stops that were actually created, so their sort orders have no
			// gaps. Its final value is the first sort number of the tour end tasks.
			int idx = 1;

			if (jobList != null) {
				String jobtypID;

				for (IFvData entry : jobList) {
					if (!(entry instanceof FvDataList)) {
						continue;
					}

					FvDataList stop = (FvDataList)entry;
					// A non-numeric job type throws inside the try, and only that stop is skipped.
					jobtypID = stop.getValueAsString("tpJobtypID", "");

					// The ack history of a stop is found under the stop's feature name in
					// AckHistory.
					FvDataList currentStopHistory = tourStopHistory.getItem(stop.getFeature(), FvDataList.class);
					try {
						int jobtypIdInt = Integer.parseInt(jobtypID);
						TourStop tourStop = createTourStopForJobtyp(tourJobtypId, jobtypIdInt, idx, stop, currentStopHistory, tour.getUniqueId(), tour.getTourItemNo());
						if (tourStop != null) {
							// Types not handled here or by the parent return null and are logged
							// as unknown.
							tourStop.arrivedButtonTxtStrRes = getArrivedButtonTxtStringResource(jobtypIdInt);
							tourStop.problemButtonTxtStrRes = getProblemButtonTxtStringResource(jobtypIdInt);
							idx++;
							stops.add(tourStop);
						} else {
							Trace.w("HartmannTourRenderer", "Unknown jobtyp: " + jobtypID + " in stop:" + stop);
						}
					} catch (Exception ex) {
						Trace.e("HartmannTourRenderer", "Unable to create stop for: " + stop, ex);
					}
				}
			}

			// Job-list tours get fixed status values and no ack text.
			if (jobListFlag) {
				tour.setStatus(100);
				tour.setAckState(1);
				tour.setAckStateText(null);

			} else {
				jobID = tour.getUniqueId();
				tabJobID = jobID;

				String jobName = tour.getName();

				int ackId = 16;
				int extEventId = 15;

				// Registered under the tour id, so stop callbacks can later fetch tourIdText and
				// jobTypID through a stop's tourID.
				TourContext tourContext = new TourContext(Long.parseLong(tabJobID), 1, extEventId, ackId, jobName, 2, tourJobtypId);
				String jobIDStr = String.valueOf(tourContext.jobID);
				mState.tourContexts.put(jobIDStr, tourContext);

				// valueOf throws for an app state name that is not in the enum, and the outer
				// catch then returns null for the whole tour.
				TourRenderer.TourAppState appState = TourRenderer.TourAppState.valueOf(tourAppState);
				tour.setStatus(getUiStatus(appState));
				tour.setAckState(ackState);
				tour.setAckStateText(getAckStateTextFromAppState(appState));
				tour.setStartPlanned(tourStartDate);
				tour.setEndPlanned(tourStartDate);

				// Tasks
				switch(appState) {
					case OPEN:
						FvDataList taskHist = tourHistory;
						// On state 3 the TourStart callback sends the maintenance message first,
						// then the truck document, then the trailer document. If a trailer name
						// was captured, it finally asks the coupling controller to couple it.
						TaskContext tourStartTaskContext = new TaskContext(mState, "TourStart", Long.parseLong(jobID), new TaskStatusChangeCallback() {
							@Override
							public int onStatusChange(TaskContext taskContext, int taskStatus) {
								switch (taskStatus) {
									case 3:
										String msgParam1 = null;
										checkAndSendM130ForMaintenanceEvent(taskContext.getChecklist());
										if(mAckDocumentFormatterTourStart_Truck != null) {
											// The tour item number and "1" are passed only as
											// attachment metadata. The ack id that is sent comes
											// from the context's ackCompleted.
											FvDataList ackDoc1 = mAckDocumentFormatterTourStart_Truck.createAckDocument(taskStatus, taskContext.getChecklist(), null, null, tour.getTourItemNo(), null, null, "1");
											if (ackDoc1 != null) {
												FvDataString extEventTime = ackDoc1.findItem("extEventTime", FvDataString.class);
												FvDataList eventIdDoc = ackDoc1.findItem("Doc", FvDataList.class);
												if (eventIdDoc != null) {
													sendAllMissingAcks(String.valueOf(taskContext.jobID), String.valueOf(taskContext.ackCompleted), eventIdDoc, TourRenderer.TourAppState.STARTED.name(), (extEventTime != null) ? extEventTime.getValue() : null);
												}
												FvDataList dmgDoc = ackDoc1.findItem("DmgDoc", FvDataList.class);
												if (dmgDoc != null && dmgDoc.getNumItems() > 0) {
													FvDataList fv = new FvDataList("Doc");
													for (int i = 0; i < dmgDoc.getNumItems(); i++) {
														fv.insertItem(dmgDoc.getItemAt(i));
													}
													sendAllMissingAcks(String.valueOf(taskContext.jobID), String.valueOf(taskContext.ackCompleted), fv, TourRenderer.TourAppState.STARTED.name(), (extEventTime != null) ? extEventTime.getValue() : null);
												}
											}
										}
										if(mAckDocumentFormatterTourStart_Trailer != null) {
											FvDataList ackDoc2 = mAckDocumentFormatterTourStart_Trailer.createAckDocument(taskStatus, taskContext.getChecklist(), null, null, tour.getTourItemNo(), null, null, "1");
											if (ackDoc2 != null) {
												FvDataString extEventTime = ackDoc2.findItem("extEventTime", FvDataString.class);
												FvDataList eventIdDoc = ackDoc2.findItem("Doc", FvDataList.class);
												if (eventIdDoc != null) {
													String str;
													// An empty tag "174" becomes null, so the coupling
													// step below is skipped when no trailer name was
													// entered.
													msgParam1 = (str = eventIdDoc.getValueAsString("174", "")).equals("") ? null : str;
													sendAllMissingAcks(String.valueOf(taskContext.jobID), String.valueOf(taskContext.ackCompleted), eventIdDoc, TourRenderer.TourAppState.STARTED.name(), (extEventTime != null) ? extEventTime.getValue() : null);
												}
												FvDataList dmgDoc = ackDoc2.findItem("DmgDoc", FvDataList.class);
												if (dmgDoc != null && dmgDoc.getNumItems() > 0) {
													FvDataList fv = new FvDataList("Doc");
													for (int i = 0; i < dmgDoc.getNumItems(); i++) {
														fv.insertItem(dmgDoc.getItemAt(i));
													}
													sendAllMissingAcks(String.valueOf(taskContext.jobID), String.valueOf(taskContext.ackCompleted), fv, TourRenderer.TourAppState.STARTED.name(), (extEventTime != null) ? extEventTime.getValue() : null);
												}
											}
										}
										// Inside this branch msgParam1 is non-empty, so the last
										// argument of couple always evaluates to COUPLE.
										if (!StringUtils.isEmpty(msgParam1)) {
											ICouplingCtrl couplingCtrl = (ICouplingCtrl)com.torlerel.rt.core.Runtime.getComponent("CouplingCtrl");
											if (couplingCtrl != null) {
												couplingCtrl.couple(null, null, CouplingRequest.CouplingAction.NONE, msgParam1, null, (StringUtils.isEmpty(msgParam1)) ? CouplingRequest.CouplingAction.DECOUPLE : CouplingRequest.CouplingAction.COUPLE);
											}

										}
										break;
								}
								return (int)taskContext.jobID;
							}
						}, 0, 1, 0, 0, null);

						tourStartTaskContext.isTourTask = true;
						// An existing TourStart context from an earlier build supplies its
						// checklist as editedList, so the driver's answers survive when the tour
						// is rebuilt. Without one, the state defaults to 1.
						Set<Integer> set = getAcksThatAreAlreadySentFromTourAckHist(taskHist);
						TaskContext firstTaskContext = mState.taskContexts.get(tourStartTaskContext.getTaskId());
						int startTaskState = firstTaskContext != null ? firstTaskContext.getTaskState(set) : 1;
						// Null plate and tractor values make createTourStartChecklist start with
						// the trailer block hidden until the driver selects index 1 in the trailer
						// dropdown.
						tourStartTaskContext.setCheckList(createTourStartChecklist(null, null, (firstTaskContext != null) ? firstTaskContext.getChecklist() : null, set, startTaskState), false);
						tourStartTaskContext.setProblemCheckList(null);
						mState.taskContexts.put(tourStartTaskContext.getTaskId(), tourStartTaskContext);
						// The start task is compulsory and does not allow problem reports. Reject
						// and delete buttons get resource 0.
						Task startTask = tourStartTaskContext.createTask(9, Task.Mode.CONFIRM_COMPLETE,1,
								mContext.getString(R.string.departurecheck), "", "");
						startTask.setUniqueId(tourStartTaskContext.getTaskId());
						startTask.setCompulsory(true);
						startTask.setSuppressProblems(true);
						startTask.setAccentTask(true);
						tour.setTourStartTask(startTask);
						tour.setTourRejectButtonStringRes(0);
						tour.setTourDeleteButtonStringRes(0);
						break;
					case REJECTED:
						break;
					default:
						if (appState == TourRenderer.TourAppState.OPEN)
							break;

						// Add step tasks
						ArrayList<Task> tourStepTasks = createAddTourTasks(appState, tour, tourHistory);
						for(Task task : tourStepTasks) {
							tasks.add(task);
						}

						// The TourEnd callback formats its own checklist, unwraps the Doc from a
						// DocsList when one is present, and sends the completed or error ack with
						// the app state for state 3 or 99 respectively.
						TaskContext tourEndTaskContext = new TaskContext(mState, "TourEnd", Long.parseLong(jobID), new TaskStatusChangeCallback() {
							@Override
							public int onStatusChange(TaskContext taskContext, int taskStatus) {
								// create ack
								FvDataList ackDoc = taskContext.createAckDocument(taskStatus);
								FvDataList eventDoc = ackDoc;

								String extEventTime = null;
								FvDataString eventTime;
								if (ackDoc != null) {
									if (ackDoc.findItem("Doc", FvDataList.class) != null) {
										eventDoc = ackDoc.findItem("Doc", FvDataList.class);
									}
								}
								if (ackDoc != null) {
									eventTime = ackDoc.findItem("extEventTime", FvDataString.class);
								} else {
									eventTime = null;
								}
								// send all remaining acks
								switch (taskStatus) {
									case 3:
										sendAllMissingAcks(String.valueOf(taskContext.jobID), String.valueOf(taskContext.ackCompleted), eventDoc, TourRenderer.TourAppState.COMPLETED.name(), (eventTime != null) ? eventTime.getValue() : extEventTime);
										break;
									case 99:
										sendAllMissingAcks(String.valueOf(taskContext.jobID), String.valueOf(taskContext.ackErrors), eventDoc, TourRenderer.TourAppState.COMPLETED_WITH_ERRORS.name(), (eventTime != null) ? eventTime.getValue() : extEventTime);
										break;
								}
								return (int)taskContext.jobID;
							}
						}, 0, 15, 0, 16, mAckDocumentFormatter);

						tourEndTaskContext.isTourTask = true;
						mState.taskContexts.put(tourEndTaskContext.getTaskId(), tourEndTaskContext);

						// The tour ack history decides which end tasks are already done, for
						// example whether cleaning acks 7 and 8 were sent.
						Set<Integer> acksWithDate = getAcksThatAreAlreadySentFromTourAckHist(tourHistory);

						// Create the tour end tasks
						ArrayList<Task> finalTasks = createTourEndTasksForTourType(tourJobtypId, tasks, tourEndTaskContext, appState, idx, acksWithDate, tour.getUniqueId(), tour.getTourItemNo(), stops);

						tasks = finalTasks;
						break;
				}
			}

			tour.setStops(stops);
			tour.setTasks(tasks);
			// Only run when there are tasks. It can disable tasks while another ongoing task is
			// already started.
			if(tasks != null && tasks.size() > 0){
				checkAndDisableTasksBecauseOtherOngoingTasksAreStarted(tour, true);
			}

			tour.setShipments(new ArrayList<>());

			// Set 1,000,000 ms (16 min 40 s) before now, so the earliest start always lies in the
			// past.
			tour.setStartEarliest(new Date(System.currentTimeMillis() - 1000000L));
			disableTourStart(tour, lineItems);
			return tour;
		} catch(Exception e){
			Trace.e("HartmannTourRenderer", "Unexpected Exception",e);
		}
		return null;
	}

	private ArrayList<ChecklistItem> createTourInterruptionChecklist() {
		// Wrappers are numbered from 1 in list order.
		ArrayList<ChecklistItem> result = new ArrayList<>();
		int itemnum = 0;
		ArrayList<ChecklistItemWrapper> wrappers = createInterruptionChecklist();
		for (ChecklistItemWrapper wrapper : wrappers) {
			itemnum++;
			result.add(wrapper.createCLI(itemnum));
		}
		return result;
	}


    @Override
    public ArrayList<Task> createAddTourTasks(TourRenderer.TourAppState appState, final Tour tour, FvDataList additionalData) {

        // Creates the single repeatable interruption task. Its start checklist asks for a reason
        // and is sent on state 2, and state 3 sends the end ack.
        ArrayList<Task> tourTasks = new ArrayList<>();

        String taskUniqueId = "interruption";
        TaskContext ctx = new TaskContext(mState, taskUniqueId, Long.parseLong(tour.getUniqueId()), new TaskStatusChangeCallback() {

            @Override
            public int onStatusChange(TaskContext context, int state) {
                // On state 3 the context's own document is sent with app state STARTED. On state 2
                // the start checklist is formatted, unwrapped from its DocsList and sent with the
                // started ack.
                switch (state) {
                    case 3:
		                FvDataList ackDoc = context.createAckDocument(state);
		                String statusComDocType = context.ackCompleted + "";
		                String url = TourRenderer.TourAppState.STARTED.name();
		                sendAllMissingAcks(context.jobID + "", statusComDocType, ackDoc, url);
                        break;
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
                return (int) context.jobID;
            }
        }, 13, 14, 0, 0, mAckDocumentFormatter);

        ctx.isTourTask = true;
        final ArrayList<ChecklistItem> interruptionTaskStartChecklist = createTourInterruptionChecklist();
        ctx.setStartChecklist(interruptionTaskStartChecklist, true);
        ctx.setCheckList(null);
        ctx.setProblemCheckList(null);

        mState.taskContexts.put(ctx.getTaskId(), ctx);

        // The state is derived from how often acks 13 and 14 appear in the history, and the label
        // switches between the start and end text.
        int taskState = getTaskStateStartCompleteRepeat(getTourAcksAlreadySent(additionalData), 13, 14);
        String taskName = mContext.getString(taskState == 1 ? R.string.friedsped_tourunterbr : R.string.friedsped_tourunterbr_end);

        Task task = ctx.createTask(128, Task.Mode.CONFIRM_START_AND_COMPLETE, taskState, taskName, "", "");
        task.setUniqueId(ctx.getTaskId());
        task.setCompulsory(false);
        task.setSuppressProblems(true);
        task.setAccentTask(false);
        // The task is disabled unless the tour is STARTED, and the same condition selects the
        // disabled text.
        task.setTaskDisabled(appState != TourRenderer.TourAppState.STARTED);
        task.setTaskDisabledStrRes(appState != TourRenderer.TourAppState.STARTED ? R.string.tourstate_not_active : 0);

        tourTasks.add(task);

        return tourTasks;
    }

    // -------------------- TOUR INTERRUPTION -----------------------------------------------

    @Override
    protected ArrayList<ChecklistItemWrapper> createInterruptionChecklist() {
        // Four items: a compulsory reason dropdown, two optional text fields and an optional photo
        // item whose extra argument is "pho".
        ArrayList<ChecklistItemWrapper> checkListItems = new ArrayList<ChecklistItemWrapper>();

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
        // A missing type is treated like 1003 and 1004. 1005 adds load securing and cleaning, 1006
        // adds load securing only, and every other type gets the parent's single end task.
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
                tourEndTasks.add(super.createTourEndTasksForTourType(ctx, appState, sortOrder));

                return tourEndTasks;
        }
    }

    /**
     * Tasks take sort numbers after sortOrder. Example: sortOrder 4 gives cleaning 5 and end 6.
     * The end task waits for cleaning only while the tour is STARTED.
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
        if (taskCleaning != null && appState == TourRenderer.TourAppState.STARTED) {
            ArrayList<String> preds = new ArrayList<>();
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
        // A finished tour shows its end task as state 3 or 99 with problems suppressed. Every
        // other app state leaves it at 1.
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
			// Deleted stops and stops in a final state do not block. Example: stops [completed,
			// deleted] leave the task enabled, while one open stop disables it with the note text.
			boolean disableTour = stops.stream().anyMatch(stop -> !stop.isInFinalState() && stop.getState() != TourStop.State.DELETED);
            task.setTaskDisabled(disableTour);
            task.setTaskDisabledStrRes(disableTour ? R.string.ccg_completestops_note : 0);
        } else {
            task.setTaskDisabled(true);
            task.setTaskDisabledStrRes(R.string.tourstate_not_active);
        }
    }

    /**
     * Order is load securing, cleaning and end, with consecutive sort numbers. Cleaning waits for
     * load securing, and the end task waits for both only when both exist and the tour is STARTED.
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
     * Like 1005 without cleaning. This end task is the only one that is not compulsory.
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
        // The task id is built from a localized string, so it depends on the device language.
        String taskUniqueId = mContext.getResources().getString(R.string.hartmann_load_securing);
        TaskContext ctx = new TaskContext(mState, taskUniqueId, Long.parseLong(uniqueId), new TaskStatusChangeCallback() {
            @Override
            public int onStatusChange(TaskContext context, int state) {
                // On state 3 the checklist is formatted, unwrapped from its DocsList and sent with
                // the completed ack.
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
        // The checklist is filled and the context registered only while ack 12 is unsent and the
        // tour is STARTED. Otherwise the task gets an empty checklist and its context is not put
        // into mState.
        if (!acksAlreadySent.contains(12) && appState == TourRenderer.TourAppState.STARTED) {
            ArrayList<ChecklistItem> checklist = new ArrayList<>();
            int idx = 0;
            for (ChecklistItemWrapper wrapper : createLoadSecuringChecklist()) {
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
        // Cleaning is a start-and-complete task. State 2 sends the started ack, and state 3
        // formats the photo checklist with "8" as the metadata subject.
        String taskUniqueId = "Cleaning";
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
        mState.taskContexts.put(ctx.getTaskId(), ctx);

        boolean ackCleaningStartSent = containsAck(alreadyAcks, 7);
        boolean ackCleaningCompletedSent = containsAck(alreadyAcks, 8);

        // Example: ack 7 sent and ack 8 not sent gives state 2 and the end-of-cleaning label. Both
        // sent gives 3, and neither gives 1.
        int taskState = ackCleaningCompletedSent ? 3 : (ackCleaningStartSent ? 2 : 1);
        String taskName = mContext.getString(ackCleaningCompletedSent ? R.string.sl_cleaning_done :
                (ackCleaningStartSent ? R.string.sl_cleaning_end : R.string.sl_cleaning_start));

        ArrayList<ChecklistItem> checklist = new ArrayList<>();
        // The photo item exists only between start and completion of cleaning, with up to three
        // photos under ref id "cleaning".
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
        // A null set counts as not containing the ack.
        return acksToCheck != null && acksToCheck.contains(ack);
    }

    Set<Integer> getAcksThatAreAlreadySentFromTourAckHist(FvDataList tourAckFromHist) {
        // Every history entry adds its ackState as an int, and a missing ackState adds 0. An entry
        // that is not a list, or that holds a non-numeric state, is logged and skipped.
        Set<Integer> tourAcksSent = new HashSet<>();
        if (tourAckFromHist != null) {
            for (IFvData docHistEntry : tourAckFromHist) {
                try {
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
        // Only job entries with an ItemNo become list items. Example: job type "1005" with ItemNo
        // "77" is shown as the 1005 type label followed by ": 77", and an empty type falls back to
        // 1002.
        ArrayList<ListItem> listItems = new ArrayList<>();

        FvDataList list = data == null ? null : data.findItem("ViewBindings/JobList/Model", FvDataList.class);
        if (list != null) {

            for (IFvData entry : list) {

                if (entry instanceof FvDataList) {
                    FvDataList jobEntry = (FvDataList) entry;

                    FvDataString itemNodeData = jobEntry.getItem("ItemNo", FvDataString.class);

                    if (itemNodeData != null) {

                        ListItem listItem = new ListItem();
                        listItem.setUniqueId(entry.getFeature());

                        String jobTypId = jobEntry.getValueAsString("tourJobtypID", "1002");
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
                        wasNotChangedInPistor = true;
                    }
                }
            }
        }

        return wasNotChangedInPistor && !StringUtils.isEmpty(curTorlerelTrailer) ? ctx.getResources().getString(R.string.lc_no_trailer) + " " + ctx.getResources().getString(R.string.lc_changed_asset) : curTorlerelTrailer;
    }

    protected ArrayList<ChecklistItem> createProblemChecklist(FvDataList listData) {
        String photoRefid;
        // The stop's DocTp tag "164" becomes part of the photo ref id. If it is missing, the ref
        // id is just "prob_".
        try {
             photoRefid = ((FvDataList) listData.getItemOrThrow("DocTp")).getItemOrThrow("164").getValue();
        } catch (Exception e) {
            Trace.e(HartmannTourRenderer.class.getSimpleName(), "Problem reading RefId for photo checklistitem in problem checklist", e);
            photoRefid = "";
        }

        ArrayList<ChecklistItem> problemCheckList = new ArrayList<>();

        // The first reason carries '*', so it is preselected. These four texts are the ones
        // mAckDocProblemFormatter maps to fixed codes.
        String reasons = mContext.getString(R.string.lc_cutomer_not_found) + "*," + mContext.getString(R.string.lc_shipment_refused) + "," + mContext.getString(R.string.lc_shipment_defective) + "," + mContext.getString(R.string.lc_misc);
        problemCheckList.add(ChecklistItem.createDummy("0", 0, mContext.getString(R.string.reason), ChecklistItem.ValueType.DROPDOWN_ADVANCED, reasons, false));
        problemCheckList.add(ChecklistItem.createDummy("1", 1, mContext.getString(R.string.lc_shipment_notes), ChecklistItem.ValueType.STRING, "", false));
        ChecklistItem photoItem = ChecklistItem.createDummy("photo_prob", 2, mContext.getString(R.string.problem_photo), ChecklistItem.ValueType.PICTURE, null, false);
        photoItem.setRefId("prob_" + photoRefid);
        photoItem.setMaxEntries(3);
        problemCheckList.add(photoItem);

        return problemCheckList;
    }

	private synchronized void updateChecklistItems4Task(ArrayList<ChecklistItem> checklistItems, Task task) {
        // Keeps the registered context and the shown task on the same list, so later callbacks
        // format what the driver sees.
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
        // Lists the items whose answers show or hide other TourStart items. Because endsWith is
        // used, "dc_photos" also matches "dc_tr_photos".
        return touStartTask != null && touStartTask.getUniqueId().endsWith("/TourStart")
                && (checklistItemUniqueId.endsWith("dc_trailer") || checklistItemUniqueId.endsWith("dc_tr_art") || checklistItemUniqueId.endsWith("dc_tr_schaden")
                || checklistItemUniqueId.endsWith("dc_tr_bem_schaden") || checklistItemUniqueId.endsWith("dc_tr_photos")
                || checklistItemUniqueId.endsWith("dc_tr_beladen") || checklistItemUniqueId.endsWith("dc_tr_standort")
                || checklistItemUniqueId.endsWith("dc_schaden") || checklistItemUniqueId.endsWith("dc_bem_schaden")
                 || checklistItemUniqueId.endsWith("dc_photos")
                || checklistItemUniqueId.endsWith("dc_sattelkupplung") || checklistItemUniqueId.endsWith("dc_lichttest")
                || checklistItemUniqueId.endsWith("dc_reifenzustand") || checklistItemUniqueId.endsWith("dc_dichtigkeit")
                || checklistItemUniqueId.endsWith("dc_tr_reifenzustand"));
    }

    public static String getDriverNameOrId(Context mContext, boolean forOutgoingMessage, boolean addLabel) {
        // Prefers the driver name, then the driver id, then a not-available text. The flags choose
        // localized or fixed texts. Example: addLabel true, empty name and id "17" give the label
        // plus ": 17".
        String driverName = null;
        String driverNo = null;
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

    private ArrayList<ChecklistItem> createTourStartChecklist(String licensePlate, String tractorUnit, ArrayList<ChecklistItem> editedList, Set<Integer> checkedItems, int taskState)
    {
        // Rebuilds the whole TourStart checklist from the earlier answers in editedList. The value
        // of each dropdown selects one of the prebuilt option strings, and some answers decide
        // whether photo, comment and trailer items appear.
        ArrayList<ChecklistItem> checklist = new ArrayList<>();

        // default vars
        String licensePlateEditText = licensePlate;
        int cabCleaned, sattelkupplung, lichttest, schaden = 0, tireState = 0, dichtigkeit = 0;
        // With no tractor unit the trailer dropdown starts at index 2, so the trailer block is
        // hidden until index 1 is chosen.
        int hasTrailer = !StringUtils.isEmpty(tractorUnit) ? 1 : 2;
        int trailerState = hasTrailer;
        // trailer values keep their defaults unless a trailer is available (trailerState == 1)
        int trailerLoaded, trailerCleaned, trailerType, trailerLocation = 0;
        int trailerArt = 0, trailerDamage = 0, trailerTireState = 0;
        String date_tuev = null, date_sp = null, otherLocationStr = null, trailerLicensePlate = tractorUnit, trailerCommentStr = null, stdComment = null;

        cabCleaned = sattelkupplung = lichttest = 0;
        trailerCleaned = trailerType = trailerLoaded = 0;

        boolean takePicOfBrokenLight = false;
        boolean takePicOfTrailerDamage = false;

        IFileSendMgr fileSendMgr = (IFileSendMgr) com.torlerel.rt.core.Runtime.getComponent("FiSeMgr");

        if (editedList != null) {
            ChecklistItem tmp = ChecklistItemHelper.getItemFromList(editedList, "dc_vehicleName");
            if (tmp != null && !StringUtils.isEmpty(tmp.getValue())) {
                licensePlateEditText = tmp.getValue();
            }
            tmp = ChecklistItemHelper.getItemFromList(editedList, "dc_cab_cleaning");
            // getSelectedItemIdxFromDropdown results below 1, such as a missing selection, are
            // clamped to 0, which selects the placeholder variant.
            cabCleaned = ChecklistItemHelper.getSelectedItemIdxFromDropdown(tmp);
            if (cabCleaned < 1)
                cabCleaned = 0;
            tmp = ChecklistItemHelper.getItemFromList(editedList, "dc_sattelkupplung");
            sattelkupplung = ChecklistItemHelper.getSelectedItemIdxFromDropdown(tmp);
            if (sattelkupplung < 1)
                sattelkupplung = 0;
            tmp = ChecklistItemHelper.getItemFromList(editedList, "dc_lichttest");
            lichttest = ChecklistItemHelper.getSelectedItemIdxFromDropdown(tmp);
            if (lichttest < 1)
                lichttest = 0;
            tmp = ChecklistItemHelper.getItemFromList(editedList, "dc_date_tuev");
            date_tuev = tmp.getValue();
            if (StringUtils.isEmpty(date_tuev)) {
                date_tuev = null;
            }
            tmp = ChecklistItemHelper.getItemFromList(editedList, "dc_date_sp");
            date_sp = tmp.getValue();
            if (StringUtils.isEmpty(date_sp)) {
                date_sp = null;
            }
            tmp = ChecklistItemHelper.getItemFromList(editedList, "dc_reifenzustand");
            tireState = ChecklistItemHelper.getSelectedItemIdxFromDropdown(tmp);
            if (tireState < 1)
                tireState = 0;
            tmp = ChecklistItemHelper.getItemFromList(editedList, "dc_dichtigkeit");
            dichtigkeit = ChecklistItemHelper.getSelectedItemIdxFromDropdown(tmp);
            if (dichtigkeit < 1)
                dichtigkeit = 0;

            tmp = ChecklistItemHelper.getItemFromList(editedList, "dc_trailer");
            int trailerSelection = ChecklistItemHelper.getSelectedItemIdxFromDropdown(tmp);
            // A placeholder selection keeps the default from tractorUnit instead of resetting it.
            if (trailerSelection >= 1)
                trailerState = trailerSelection;
            tmp = ChecklistItemHelper.getItemFromList(editedList, "dc_bem_schaden");
            stdComment = tmp != null ? tmp.getValue() : null;
            if (StringUtils.isEmpty(stdComment)) {
                stdComment = null;
            }
            tmp = ChecklistItemHelper.getItemFromList(editedList, "dc_schaden");
            schaden = ChecklistItemHelper.getSelectedItemIdxFromDropdown(tmp);

            if (schaden < 1)
                schaden = 0;
            // damage reported or any check marked as not ok
            if (schaden == 1 ||
                    sattelkupplung == 2 ||
                    lichttest == 2 ||
                    tireState == 2 ||
                    dichtigkeit == 2) {
                takePicOfBrokenLight = true;
            }

            // Trailer answers are read only when the trailer block is visible. Otherwise they keep
            // their zero defaults.
            if (trailerState == 1) {
                tmp = ChecklistItemHelper.getItemFromList(editedList, "dc_tr_trailerName");
                if (tmp != null && !StringUtils.isEmpty(tmp.getValue())) {
                    trailerLicensePlate = tmp.getValue();
                } else {
                    trailerLicensePlate = tractorUnit;
                }
                tmp = ChecklistItemHelper.getItemFromList(editedList, "dc_tr_standort");
                trailerLocation = ChecklistItemHelper.getSelectedItemIdxFromDropdown(tmp);
                if (trailerLocation < 1)
                    trailerLocation = 0;
                tmp = ChecklistItemHelper.getItemFromList(editedList, "dc_tr_other_standort");
                otherLocationStr = tmp != null ? tmp.getValue() : null;
                if (StringUtils.isEmpty(otherLocationStr)) {
                    otherLocationStr = null;
                }
                tmp = ChecklistItemHelper.getItemFromList(editedList, "dc_tr_beladen");
                trailerLoaded = ChecklistItemHelper.getSelectedItemIdxFromDropdown(tmp);
                if (trailerLoaded < 1)
                    trailerLoaded = 0;
                tmp = ChecklistItemHelper.getItemFromList(editedList, "dc_tr_gereinigt");
                trailerCleaned = ChecklistItemHelper.getSelectedItemIdxFromDropdown(tmp);
                if (trailerCleaned < 1)
                    trailerCleaned = 0;
                tmp = ChecklistItemHelper.getItemFromList(editedList, "dc_tr_art");
                trailerType = ChecklistItemHelper.getSelectedItemIdxFromDropdown(tmp);
                if (trailerType < 1)
                    trailerType = 0;
                tmp = ChecklistItemHelper.getItemFromList(editedList, "dc_tr_art_check");
                trailerArt = ChecklistItemHelper.getSelectedItemIdxFromDropdown(tmp);
                if (trailerArt < 1)
                    trailerArt = 0;
                tmp = ChecklistItemHelper.getItemFromList(editedList, "dc_tr_reifenzustand");
                trailerTireState = ChecklistItemHelper.getSelectedItemIdxFromDropdown(tmp);
                if (trailerTireState < 1)
                    trailerTireState = 0;
                tmp = ChecklistItemHelper.getItemFromList(editedList, "dc_tr_schaden");
                trailerDamage = ChecklistItemHelper.getSelectedItemIdxFromDropdown(tmp);
                if (trailerDamage < 1)
                    trailerDamage = 0;
                tmp = ChecklistItemHelper.getItemFromList(editedList, "dc_tr_bem_schaden");
                trailerCommentStr = tmp != null ? tmp.getValue() : null;
                if (StringUtils.isEmpty(trailerCommentStr)) {
                    trailerCommentStr = null;
                }

                // Trailer photos are required for reported damage (index 1) or a not-ok tire check
                // (index 2).
                if (trailerDamage == 1 ||
                        trailerTireState == 2) {
                    takePicOfTrailerDamage = true;
                }
            }
        }

        // Each group holds one option string per possible selection, with '*' on the selected
        // position. Example: index 2 selects the third variant, which joins to "opt0,opt1,opt2*".
        String[] gerneralOptions_yes_no = {
                this.mContext.getString(R.string.drvtask_lc_dropdwn_0) + "*",
                this.mContext.getString(R.string.drvtask_lc_dropdwn_1),
                this.mContext.getString(R.string.drvtask_lc_dropdwn_2)
        };
        String[] gerneralOptions_yes_no_ok = {
                this.mContext.getString(R.string.drvtask_lc_dropdwn_0),
                this.mContext.getString(R.string.drvtask_lc_dropdwn_1) + "*",
                this.mContext.getString(R.string.drvtask_lc_dropdwn_2)
        };
        String[] gerneralOptions_yes_no_nok = {
                this.mContext.getString(R.string.drvtask_lc_dropdwn_0),
                this.mContext.getString(R.string.drvtask_lc_dropdwn_1),
                this.mContext.getString(R.string.drvtask_lc_dropdwn_2) + "*"
        };
        String[] generalOptions_yes_no_selections_grouped[] = {
                gerneralOptions_yes_no,
                gerneralOptions_yes_no_ok,
                gerneralOptions_yes_no_nok
        };
        String[] yes_no_options = {
                this.mContext.getString(R.string.drvtask_lc_dropdwn_0) + "*",
                this.mContext.getString(R.string.Yes),
                this.mContext.getString(R.string.No)
        };
        String[] yes_no_rot_selections = {
                this.mContext.getString(R.string.drvtask_lc_dropdwn_0),
                this.mContext.getString(R.string.Yes) + "*",
                this.mContext.getString(R.string.No)
        };
        String[] yes_no_gruen_selections = {
                this.mContext.getString(R.string.drvtask_lc_dropdwn_0),
                this.mContext.getString(R.string.Yes),
                this.mContext.getString(R.string.No) + "*"
        };
        String[] yes_no_selections_grouped[] = {
                yes_no_options,
                yes_no_rot_selections,
                yes_no_gruen_selections
        };
        // Seven variants for seven options. Index 6, the last option, also adds the free-text
        // location item.
        String[] trailer_location_options = {
                this.mContext.getString(R.string.drvtask_lc_dropdwn_0) + "*",
                "Intime",
                "Schlindwein",
                "Logistik",
                "Tankhof",
                "Pharma Ötigheim",
                "Sonstiges"
        };
        String[] trailer_location_rot_selected = {
                this.mContext.getString(R.string.drvtask_lc_dropdwn_0),
                "Intime*",
                "Schlindwein",
                "Logistik",
                "Tankhof",
                "Pharma Ötigheim",
                "Sonstiges"
        };
        String[] trailer_location_grun_selected = {
                this.mContext.getString(R.string.drvtask_lc_dropdwn_0),
                "Intime",
                "Schlindwein*",
                "Logistik",
                "Tankhof",
                "Pharma Ötigheim",
                "Sonstiges"
        };
        String[] trailer_location_pink_selected = {
                this.mContext.getString(R.string.drvtask_lc_dropdwn_0),
                "Intime",
                "Schlindwein",
                "Logistik*",
                "Tankhof",
                "Pharma Ötigheim",
                "Sonstiges"
        };
        String[] trailer_location_gelb_selected = {
                this.mContext.getString(R.string.drvtask_lc_dropdwn_0),
                "Intime",
                "Schlindwein",
                "Logistik",
                "Tankhof*",
                "Pharma Ötigheim",
                "Sonstiges"
        };
        String[] trailer_location_braun_selected = {
                this.mContext.getString(R.string.drvtask_lc_dropdwn_0),
                "Intime",
                "Schlindwein",
                "Logistik",
                "Tankhof",
                "Pharma Ötigheim*",
                "Sonstiges"
        };
        String[] trailer_location_dunkel_blau_selected = {
                this.mContext.getString(R.string.drvtask_lc_dropdwn_0),
                "Intime",
                "Schlindwein",
                "Logistik",
                "Tankhof",
                "Pharma Ötigheim",
                "Sonstiges*"
        };
        String[] trailer_location_selections_grouped[] = {
                trailer_location_options,
                trailer_location_rot_selected,
                trailer_location_grun_selected,
                trailer_location_pink_selected,
                trailer_location_gelb_selected,
                trailer_location_braun_selected,
                trailer_location_dunkel_blau_selected
        };
        // Indexes 1 to 4 match the CSV codes KUE, TL, TLM and TLC in parseCsvDataItem4DepCheck and
        // the four preparation texts of dc_tr_art_check.
        String[] trailer_type_options = {
                this.mContext.getString(R.string.drvtask_lc_dropdwn_0) + "*",
                "Kühler/Koffer (KÜ)",
                "Tautliner (TL)",
                "Tautliner Mega (TLM)",
                "Tautliner Coil (TLC)"
        };
        String[] trailer_type_rot_selected = {
                this.mContext.getString(R.string.drvtask_lc_dropdwn_0),
                "Kühler/Koffer (KÜ)*",
                "Tautliner (TL)",
                "Tautliner Mega (TLM)",
                "Tautliner Coil (TLC)"
        };
        String[] trailer_type_gruen_selected = {
                this.mContext.getString(R.string.drvtask_lc_dropdwn_0),
                "Kühler/Koffer (KÜ)",
                "Tautliner (TL)*",
                "Tautliner Mega (TLM)",
                "Tautliner Coil (TLC)"
        };
        String[] trailer_type_blau_selected = {
                this.mContext.getString(R.string.drvtask_lc_dropdwn_0),
                "Kühler/Koffer (KÜ)",
                "Tautliner (TL)",
                "Tautliner Mega (TLM)*",
                "Tautliner Coil (TLC)"
        };
        String[] trailer_type_schwartz_selected = {
                this.mContext.getString(R.string.drvtask_lc_dropdwn_0),
                "Kühler/Koffer (KÜ)",
                "Tautliner (TL)",
                "Tautliner Mega (TLM)",
                "Tautliner Coil (TLC)*"
        };
        String[] trailer_type_selections_grouped[] = {
                trailer_type_options,
                trailer_type_rot_selected,
                trailer_type_gruen_selected,
                trailer_type_blau_selected,
                trailer_type_schwartz_selected
        };
        String[] driver_reusable_options = {
                this.mContext.getString(R.string.drvtask_lc_dropdwn_0) + "*",
                this.mContext.getString(R.string.drvtask_lc_dropdwn_avail),
                this.mContext.getString(R.string.drvtask_lc_dropdwn_na)
        };
        String[] driver_reusable_options_rot_selection = {
                this.mContext.getString(R.string.drvtask_lc_dropdwn_0),
                this.mContext.getString(R.string.drvtask_lc_dropdwn_avail) + "*",
                this.mContext.getString(R.string.drvtask_lc_dropdwn_na)
        };
        String[] driver_reusable_options_grun_selection = {
                this.mContext.getString(R.string.drvtask_lc_dropdwn_0),
                this.mContext.getString(R.string.drvtask_lc_dropdwn_avail),
                this.mContext.getString(R.string.drvtask_lc_dropdwn_na) + "*"
        };
        String[] driver_reusable_selections_grouped[] = {
                driver_reusable_options,
                driver_reusable_options_rot_selection,
                driver_reusable_options_grun_selection
        };

        // If no plate was edited, the name of the coupled truck asset is prefilled.
        String vehicleName = DriverTaskBase.getAssetName(DriverTaskBase.COUPLED_TRUCK);

        checklist.add(ChecklistItem.createInstance("dc_vehicleName", 0,
                this.mContext.getString(R.string.sl_hartmann_registration_number_truck),
                ChecklistItem.ValueType.STRING,
                StringUtils.isEmpty(licensePlateEditText) ? vehicleName : licensePlateEditText, true, null));
        checklist.add(ChecklistItem.createInstance("dc_cab_cleaning", 1,
                this.mContext.getString(R.string.hm_cab_cleaned),
                ChecklistItem.ValueType.DROPDOWN, TextUtils.join(",", yes_no_selections_grouped[cabCleaned]), true, null));
        // The cab picture keeps its previous value and is stored under "dc_cab", where the truck
        // formatter looks for it.
        ChecklistItem tmp = ChecklistItemHelper.getItemFromList(editedList, "dc_cab_cleaning_pic");
        ChecklistItem tmpPic = ChecklistItem.createInstance("dc_cab_cleaning_pic", 2, null, ChecklistItem.ValueType.PICTURE, tmp == null ? null : tmp.getValue(), true, null);
        tmpPic.setRefId("dc_cab");
        tmpPic.setMaxEntries(3);
        checklist.add(tmpPic);
        checklist.add(ChecklistItem.createInstance("dc_sattelkupplung", 3,
                this.mContext.getString(R.string.dc_sattelkupplung),
                ChecklistItem.ValueType.DROPDOWN, TextUtils.join(",", generalOptions_yes_no_selections_grouped[sattelkupplung]), true, null));
        checklist.add(ChecklistItem.createInstance("dc_lichttest", 4,
                this.mContext.getString(R.string.dc_lichttest),
                ChecklistItem.ValueType.DROPDOWN, TextUtils.join(",", generalOptions_yes_no_selections_grouped[lichttest]), true, null));
        checklist.add(ChecklistItem.createInstance("dc_date_tuev", 5,
                this.mContext.getString(R.string.sl_hartmann_tuv),
                ChecklistItem.ValueType.DATE_PICKER_FUTURE,
                date_tuev, true, null));
        checklist.add(ChecklistItem.createInstance("dc_date_sp", 6,
                this.mContext.getString(R.string.sl_hartmann_sp),
                ChecklistItem.ValueType.DATE_PICKER_FUTURE,
                date_sp, true, null));
        checklist.add(ChecklistItem.createInstance("dc_reifenzustand", 7,
                this.mContext.getString(R.string.dc_tire_state_visual),
                ChecklistItem.ValueType.DROPDOWN_ADVANCED, TextUtils.join(",", generalOptions_yes_no_selections_grouped[tireState]), true, null));
        checklist.add(ChecklistItem.createInstance("dc_dichtigkeit", 8,
                this.mContext.getString(R.string.dc_dichtigkeit),
                ChecklistItem.ValueType.DROPDOWN_ADVANCED, TextUtils.join(",", generalOptions_yes_no_selections_grouped[dichtigkeit]), true, null));


        ///// DAMAGE /////

        checklist.add(ChecklistItem.createInstance("dc_schaden", 9,
                this.mContext.getString(R.string.dc_damage_truck),
                ChecklistItem.ValueType.DROPDOWN, TextUtils.join(",", yes_no_selections_grouped[schaden]), true, null));
        // Photos and comment require each other. The photo is compulsory while the comment is
        // empty, and the comment is compulsory while no photo exists. Example: a typed comment
        // makes the photo optional on the next rebuild.
        if (takePicOfBrokenLight) {
            tmp = ChecklistItemHelper.getItemFromList(editedList, "dc_photos");
            String textTmp = null;
            if (tmp != null) {
                textTmp = tmp.getValue();
            }
            boolean isTouched1 = StringUtils.isEmpty(textTmp);
            boolean isTouched2 = StringUtils.isEmpty(stdComment);
            tmpPic = ChecklistItem.createInstance("dc_photos", 10, this.mContext.getString(R.string.lc_dc_photos_truck), ChecklistItem.ValueType.PICTURE, textTmp, isTouched2, null);
            tmpPic.setRefId("dc_truck");
            tmpPic.setMaxEntries(4);
            checklist.add(tmpPic);
            checklist.add(ChecklistItem.createInstance("dc_bem_schaden", 11,
                    this.mContext.getString(R.string.comment),
                    ChecklistItem.ValueType.STRING, stdComment, isTouched1, null));
        } else {
            // note: we don't care about what files were taken. If we don't have damage/broken parts
            // we delete the pictures in any case.
            if (fileSendMgr != null) {
                fileSendMgr.deleteFiles("dc_truck");
            }
        }

        // Damage items take numbers 10 and 11, so the trailer dropdown is numbered 12 when they
        // exist and 10 otherwise.
        int i = 10;

        if (takePicOfBrokenLight) {
            i += 2;
        }


        ////// TRAILER /////

        checklist.add(ChecklistItem.createInstance("dc_trailer", i,
                this.mContext.getString(R.string.drvtask_lc_dc_tr),
                ChecklistItem.ValueType.DROPDOWN_ADVANCED, TextUtils.join(",", driver_reusable_selections_grouped[trailerState]), true, null));
        ++i;


        // Trailer items are numbered consecutively from i, so hidden items leave no gaps.
        if (trailerState == 1) {
            checklist.add(ChecklistItem.createInstance("dc_tr_trailerName", i,
                    this.mContext.getString(R.string.sl_hartmann_license_plate_trailer),
                    ChecklistItem.ValueType.STRING,
                    StringUtils.isEmpty(trailerLicensePlate) ? null : trailerLicensePlate, true, null));
            ++i;

            checklist.add(ChecklistItem.createInstance("dc_tr_standort", i,
                    this.mContext.getString(R.string.dc_location),
                    ChecklistItem.ValueType.DROPDOWN, TextUtils.join(",", trailer_location_selections_grouped[trailerLocation]), true, null));
            ++i;

            // Index 6 of the location dropdown is the last option, and only that choice adds the
            // free-text field.
            if (trailerLocation == 6) {
                checklist.add(ChecklistItem.createInstance("dc_tr_other_standort", i,
                        this.mContext.getString(R.string.dc_location),
                        ChecklistItem.ValueType.STRING,
                        otherLocationStr, true, null));
                ++i;
            }

            checklist.add(ChecklistItem.createInstance("dc_tr_beladen", i,
                    this.mContext.getString(R.string.dc_trailer_loaded),
                    ChecklistItem.ValueType.DROPDOWN, TextUtils.join(",", yes_no_selections_grouped[trailerLoaded]), true, null));
            ++i;
            // Index 1 adds the loaded photo. Index 2 adds the cleaned dropdown and the cleaned
            // photo.
            if (trailerLoaded == 1) {
                tmp = ChecklistItemHelper.getItemFromList(editedList, "dc_tr_beladen_pic");
                tmpPic = ChecklistItem.createInstance("dc_tr_beladen_pic", i, null, ChecklistItem.ValueType.PICTURE, tmp == null ? null : tmp.getValue(), true, null);
                tmpPic.setRefId("dc_tr_loaded");
                tmpPic.setMaxEntries(3);
                checklist.add(tmpPic);
                ++i;
            } else if (trailerLoaded == 2) { // trailer empty
                checklist.add(ChecklistItem.createInstance("dc_tr_gereinigt", i,
                        this.mContext.getString(R.string.hm_trailer_cleaned),
                        ChecklistItem.ValueType.DROPDOWN, TextUtils.join(",", yes_no_selections_grouped[trailerCleaned]), true, null));
                ++i;
                tmp = ChecklistItemHelper.getItemFromList(editedList, "dc_tr_gereinigt_pic");
                tmpPic = ChecklistItem.createInstance("dc_tr_gereinigt_pic", i, null, ChecklistItem.ValueType.PICTURE, tmp == null ? null : tmp.getValue(), true, null);
                tmpPic.setRefId("dc_tr_cleaning");
                tmpPic.setMaxEntries(3);
                checklist.add(tmpPic);
                ++i;
            }
            // note: second picture is only defined and allocated in one of the two ifs above
            // there is no common picture for loaded/unloaded
            checklist.add(ChecklistItem.createInstance("dc_tr_art", i,
                    this.mContext.getString(R.string.dc_trailer_type),
                    ChecklistItem.ValueType.DROPDOWN, TextUtils.join(",", trailer_type_selections_grouped[trailerType]), true, null));
            ++i;

            // preparation check for the selected trailer type, shown only for an empty trailer
            if (trailerType >= 1 && trailerLoaded == 2) {
                // The item name is HTML. It is rendered with Html.fromHtml in the maintenance
                // report, and the preparation text chosen depends on the trailer type index.
                checklist.add(ChecklistItem.createInstance("dc_tr_art_check", i,
                        trailerType == 1 ? "<b>Trailer ist vollständig vorbereitet</b><br>Kühlaggregat 1 Stunde laufen lassen<br>4x Spannstangen" :
                                trailerType == 2 ? "<b>Trailer ist vollständig vorbereitet</b><br>20x Spanngurte 7,5m<br>2x Klemmbalken<br>2x Rollen 8mm Antirutschmatten<br>40x Kantenschoner<br>2x Zollschnur<br>24x Einsteckbretter/Spriegel" :
                                        trailerType == 3 ? "<b>Trailer ist vollständig vorbereitet</b><br>20x Spanngurte 9,5m<br>3x Klemmbalken<br>2x Rollen 8mm Antirutschmatten<br>40x Kantenschoner<br>2x Zollschnur<br>20x Spanngurte 9,5m<br>8x Einsteckbretter/Spriegel" :
                                                trailerType == 4 ? "<b>Trailer ist vollständig vorbereitet</b><br>20x Spanngurte 7,5m<br>2x Rollen 8mm Antirutschmatten<br>20x Metall-Kantenschoner<br>6x blaue Ketten<br>6x blaue Ratschen<br>6x Stützen (Einsteckrungen)<br>24x Zollschnur<br>24x Einsteckbretter/Spriegel" :
                                                        // this case should never appear, but anyway
                                                        "<b>Trailer ist vollständig vorbereitet</b><br>",
                        ChecklistItem.ValueType.DROPDOWN_ADVANCED,
                        TextUtils.join(",", generalOptions_yes_no_selections_grouped[trailerArt]), true, null));
                ++i;
            }

            // Index 2 of this check triggers the trailer photo block on the next rebuild.
            checklist.add(ChecklistItem.createInstance("dc_tr_reifenzustand", i,
                    this.mContext.getString(R.string.dc_tire_state_visual),
                    ChecklistItem.ValueType.DROPDOWN_ADVANCED, TextUtils.join(",", generalOptions_yes_no_selections_grouped[trailerTireState]), true, null));
            ++i;
            checklist.add(ChecklistItem.createInstance("dc_tr_schaden", i,
                    this.mContext.getString(R.string.dc_damage_trailer),
                    ChecklistItem.ValueType.DROPDOWN, TextUtils.join(",", yes_no_selections_grouped[trailerDamage]), true, null));
            ++i;
            // Mirrors the truck damage block. When photos are not needed, files stored under
            // "dc_photos_trailer" are deleted.
            if (takePicOfTrailerDamage) {
                tmp = ChecklistItemHelper.getItemFromList(editedList, "dc_tr_photos");
                String textTmp = null;
                if (tmp != null) {
                    textTmp = tmp.getValue();
                }
                boolean isTouched1 = StringUtils.isEmpty(textTmp);
                boolean isTouched2 = StringUtils.isEmpty(trailerCommentStr);
                tmpPic = ChecklistItem.createInstance("dc_tr_photos", i, this.mContext.getString(R.string.lc_dc_photos_trailer), ChecklistItem.ValueType.PICTURE, textTmp, isTouched2, null);
                tmpPic.setRefId("dc_photos_trailer");
                tmpPic.setMaxEntries(3);
                checklist.add(tmpPic);
                ++i;
                // the comment is required if no photo was taken
                checklist.add(ChecklistItem.createInstance("dc_tr_bem_schaden", i,
                        this.mContext.getString(R.string.comment),
                        ChecklistItem.ValueType.STRING, trailerCommentStr, isTouched1, null));
            } else {
                if (fileSendMgr != null) {
                    fileSendMgr.deleteFiles("dc_photos_trailer");
                }
            }
        } else {
            // Without a trailer, any stored trailer damage photos are deleted.
            if (fileSendMgr != null) {
                fileSendMgr.deleteFiles("dc_photos_trailer");
            }
        }
        return checklist;
    }


    //------------------------------------------------------------------------------------------------------------------


    //----- Other methods --------------------------------------------------------------------------------------------------


    private void checkAndSendM130ForMaintenanceEvent(ArrayList<ChecklistItem> checklists) {
        // Called before the departure-check acks. Each answer becomes a line of a text summary and
        // of a PDF report, and the message to recipient "1" carries ALARM events when the truck or
        // trailer has problems.
        Log.d("HartmannTourRenderer", "checkAndSendM130ForMaintenanceEvent()");

        // Each flag is true when isDropdownProblem reports a problem for that item.
        boolean sattelkupplungOK = isDropdownProblem(checklists, "dc_sattelkupplung");
        boolean lichttestOK = isDropdownProblem(checklists, "dc_lichttest");
        boolean reifenZustandOK = isDropdownProblem(checklists, "dc_reifenzustand");
        boolean dichtigkeitOK = isDropdownProblem(checklists, "dc_dichtigkeit");
        boolean schadenOK = isDropdownProblem(checklists, "dc_schaden");

        boolean trallerReifenzustandOK = isDropdownProblem(checklists, "dc_tr_reifenzustand");
        boolean trallerSchadenOK = isDropdownProblem(checklists, "dc_tr_schaden");
        boolean vehicleProblemsExist = false;
        boolean trallerProblemsExist = false;

        if (sattelkupplungOK || lichttestOK || reifenZustandOK || dichtigkeitOK || schadenOK)
            vehicleProblemsExist = true;
        if (trallerReifenzustandOK || trallerSchadenOK)
            trallerProblemsExist = true;

        // The names come from a substring match, so an id such as "x/dc_vehicleName" is found. The
        // result is null when no item matches.
        String vehicleName = this.getValueFromDepartureCheck(checklists, "dc_vehicleName");
        String trallerName = this.getValueFromDepartureCheck(checklists, "dc_tr_trailerName");

        List<Attachment> attachments = new ArrayList<>();
        IFileSendMgr fileSendMgr = (IFileSendMgr) com.torlerel.rt.core.Runtime.getComponent("FiSeMgr");
        ArrayList<ChecklistItem> reportItems = new ArrayList<>();


        ArrayList<ExtMessageHelper.DrvTaskMaintenanceEvent> maintenanceEvents = new ArrayList<>();
        if (vehicleProblemsExist || trallerProblemsExist) {
            if (vehicleProblemsExist) {
                maintenanceEvents.add(new ExtMessageHelper.DrvTaskMaintenanceEvent(ExtMessageHelper.DrvTaskMaintenanceEvent.levelType.ALARM, vehicleName));
            }
            if (trallerProblemsExist) {
                maintenanceEvents.add(new ExtMessageHelper.DrvTaskMaintenanceEvent(ExtMessageHelper.DrvTaskMaintenanceEvent.levelType.ALARM, trallerName));
            }
        }

        String title = mContext.getString(R.string.departurecheck) + " " +
                ((vehicleProblemsExist || trallerProblemsExist) ? mContext.getString(R.string.drvtask_doneproblems) : mContext.getString(R.string.drvtask_done)) + ":\n";

        DriverTask.DriverTaskResult drvTaskResult = (vehicleProblemsExist || trallerProblemsExist) ? DriverTask.DriverTaskResult.NOK : DriverTask.DriverTaskResult.OK;

        // Dropdowns show their starred option, BOOLEAN dc_trailer shows yes or no, and other
        // booleans show only their name. Pictures become attachments and every other type shows
        // its raw value.
        for (ChecklistItem checklistItem : checklists) {
            if (checklistItem == null || checklistItem.getValueType() == null)
                continue;

            String uniqueId = checklistItem.getUniqueId();

            if (checklistItem.getValueType() == ChecklistItem.ValueType.DROPDOWN
                    || checklistItem.getValueType() == ChecklistItem.ValueType.DROPDOWN_ADVANCED) {
                String value = "";

                // the selected option is marked with a trailing '*'
                String[] parts = checklistItem.getValue().split(",");
                for (String part : parts) {
                    if (part.endsWith("*"))
                        value = part.substring(0, part.length() - 1);
                }
                title += "\n" + Html.fromHtml(checklistItem.getName()) + ": " + value + "\n";
                reportItems.add(checklistItem);
            } else if (checklistItem.getValueType() == ChecklistItem.ValueType.BOOLEAN) {
                if (uniqueId.equals("dc_trailer")) {
                    String value = (checklistItem.getBooleanValue() == Boolean.TRUE) ? mContext.getString(R.string.yes) : mContext.getString(R.string.no);
                    title += "\n" + Html.fromHtml(checklistItem.getName()) + ": " + value + "\n";
                    reportItems.add(checklistItem);
                } else {
                    title += Html.fromHtml(checklistItem.getName()) + "\n";
                    // Other booleans are listed as STRING items with an empty value, so the report
                    // shows only their names.
                    checklistItem = ChecklistItem.createInstance(checklistItem.getUniqueId(), checklistItem.getNumber(), checklistItem.getName(), ChecklistItem.ValueType.STRING, "", false, null);
                    reportItems.add(checklistItem);
                }
            } else if (checklistItem.getValueType() == ChecklistItem.ValueType.PICTURE) {
                // pictures are only collected as attachments, not listed in the report
                if (fileSendMgr != null) {
                    // getFileNames lists the stored files without uploading them. The paths become
                    // photo attachments labelled with the ref id.
                    List<String> picPaths = fileSendMgr.getFileNames(checklistItem.getRefId());
                    String refId = mContext.getString(R.string.photo) + (StringUtils.isEmpty(checklistItem.getRefId()) ? "" : " (" + checklistItem.getRefId() + ")");
                    attachments = AttachmentMetaMsgHelper.buildAttachmentsFromRefIds(attachments, picPaths, refId, Attachment.attachmentType.photo,
                            Attachment.attachmentFileType.jpg);
                }
            } else {
                title += "\n" + Html.fromHtml(checklistItem.getName()) + ": " + (checklistItem.getValue() != null ? checklistItem.getValue() : "") + "\n";
                reportItems.add(checklistItem);
            }
        }

        // The PDF's file name is added to the same attachment list as the photos, so the message
        // refers to both.
        String filename = DrvTaskPdfReportHelper.createPDFReport(mContext, reportItems, mDriverTaskType, "depcheck_", attachments, vehicleName, trallerName,
                getDriverNameOrId(mContext, true, true), null, null, null, null, drvTaskResult, 11);

        ArrayList<String> imgPaths = new ArrayList<>();
        imgPaths.add(filename);
        List<Attachment> documentAttachments = AttachmentMetaMsgHelper.buildAttachmentsFromRefIds(attachments, imgPaths, mContext.getString(R.string.connect_pdf_report),
                Attachment.attachmentType.document, Attachment.attachmentFileType.pdf);
        String msgContent = ExtMessageHelper.buildJsonStringFromDrvTask(title, (ArrayList) documentAttachments, "departure_check", mDriverTaskType, drvTaskResult, maintenanceEvents, null, null);
        FvDataList.Builder msg2SupervisorBuilder = new FvDataList.Builder("List")
                .insertString("Ctx", "DepCheck")
                .insertList(new FvDataList.Builder("Message").insertString("Sender", "you").insertString("Recipient", "1")
                        .insertString("Content", msgContent).insertString("RefIdFilter", "depcheck_"));

        AppEvent appEvent = new AppEvent("Messages", "SendExt", "REQ", msg2SupervisorBuilder.toFvList());
        ETFMessage reportDrvTaskMsg = ETFMessage.subscribedMessage(0, appEvent);
        Messaging.trigger(reportDrvTaskMsg);
    }

    private String getValueFromDepartureCheck(ArrayList<ChecklistItem> checklists, String uniqueId) {
        // Matching ignores case and uses contains. The first match returns its trimmed value, a
        // blank value returns "", and no match returns null.
        if (checklists == null || checklists.size() == 0)
            return null;
        for (ChecklistItem item : checklists) {
            if (item == null || item.getUniqueId() == null)
                continue;
            if (item.getUniqueId().toLowerCase().contains(uniqueId.toLowerCase())) {
                String value = item.getValue();
                if (value == null || value.trim().isEmpty()) return "";
                else return value.trim();
            }
        }
        return null;
    }

    private boolean isDropdownProblem(ArrayList<ChecklistItem> checklists, String uniqueId) {
    	// Example: dc_lichttest at index 2 is a problem, while dc_schaden is one at index 1.
    	ChecklistItem item = ChecklistItemHelper.getItemFromList(checklists, uniqueId);
    	int selectedIdx = ChecklistItemHelper.getSelectedItemIdxFromDropdown(item);
        // damage items report a problem with the first option, all others with the second
        return "dc_schaden".equals(uniqueId) || "dc_tr_schaden".equals(uniqueId) ? (selectedIdx == 1) : (selectedIdx == 2);
    }

    private static String parseCsvDataItem4DepCheck(ChecklistItem checklistItem, String uniqueName) {
        // Returns one "LABEL:VALUE;" entry, CSV-escaped. An unchecked BOOLEAN returns "" with no
        // separator, and a checked one writes only its label. Example: dc_tr_art at index 3 gives
        // "TR_ART:TLM" before escaping.
        String csvField = "";
        if (checklistItem == null)
            return csvField;

        if (checklistItem.getValueType() == ChecklistItem.ValueType.BOOLEAN) {

            if(!"true".equals(checklistItem.getValue()))
                return csvField;

            final String csvConstant = DEPARTURE_CHECK_CSV_CONSTANTS.get(uniqueName);
            if(csvConstant != null) {
                csvField += csvConstant;
            }
            else {
                csvField += checklistItem.getName();
            }
        }
        else if(checklistItem.getValueType() == ChecklistItem.ValueType.TEXT_VIEW
                || checklistItem.getValueType() == ChecklistItem.ValueType.STRING
                || checklistItem.getValueType() == ChecklistItem.ValueType.DATE_TIME_PICKER
                || checklistItem.getValueType() == ChecklistItem.ValueType.DATE_PICKER
                || checklistItem.getValueType() == ChecklistItem.ValueType.DATE_PICKER_FUTURE) {



            final String csvConstant = DEPARTURE_CHECK_CSV_CONSTANTS.get(uniqueName);
            String colon = "";
            if(csvConstant != null) {
                colon = csvConstant + ":";
            }
            else {
                colon = checklistItem.getName() + ":";
            }

            csvField += colon + ((checklistItem.getValue() != null) ? checklistItem.getValue() : "");
        }
        else if(checklistItem.getValueType() == ChecklistItem.ValueType.DROPDOWN
        || checklistItem.getValueType() == ChecklistItem.ValueType.DROPDOWN_ADVANCED) {


            // Without a selection only ";" plus the escaped empty field is returned, so the label
            // is left out.
            int selPos = ChecklistItemHelper.getSelectedItemIdxFromDropdown(checklistItem);
            if(selPos < 0)
                return StringUtils.escapeCsvString(csvField) + ";";

            final String csvConstant = DEPARTURE_CHECK_CSV_CONSTANTS.get(uniqueName);
            String colon = "";
            if(csvConstant != null) {
                colon = csvConstant + ":";
            }
            else {
                colon = checklistItem.getName() + ":";
            }

            // Each dropdown is written as a fixed code. An index with no code, for example the
            // placeholder at 0, writes the raw option list.
            if("dc_trailer".equals(uniqueName)) {
                if(selPos == 1) {
                    csvField += colon + "VORHANDEN";
                }
                else if(selPos == 2) {
                    csvField += colon + "NICHT_VORHANDEN";
                }
                else {
                    csvField += colon + checklistItem.getValue();
                }
            }
            else if("dc_tr_art".equals(uniqueName)) {
                if(selPos == 1) {
                    csvField += colon + "KUE";
                }
                else if(selPos == 2) {
                    csvField += colon + "TL";
                }
                else if(selPos == 3) {
                    csvField += colon + "TLM";
                }
                else if(selPos == 4) {
                    csvField += colon + "TLC";
                }
                else {
                    csvField += colon + checklistItem.getValue();
                }

            }
            else if("dc_tr_beladen".equals(uniqueName)
                    || "dc_schaden".equals(uniqueName)
                    || "dc_tr_schaden".equals(uniqueName)) {
                if(selPos == 1) {
                    csvField += colon + "JA";
                }
                else if(selPos == 2) {
                    csvField += colon + "NEIN";
                }
                else {
                    csvField += colon + checklistItem.getValue();
                }
            }
            else if("dc_tr_standort".equals(uniqueName)) {
                if(selPos == 1) {
                    csvField += colon + "INTIME";
                }
                else if(selPos == 2) {
                    csvField += colon + "SCHLINDWEIN";
                }
                else if(selPos == 3) {
                    csvField += colon + "LOGISTIK";
                }
                else if(selPos == 4) {
                    csvField += colon + "TANKHOF";
                }
                else if(selPos == 5) {
                    csvField += colon + "PHARMA OETIGHEIM";
                }
                else if(selPos == 6) {
                    csvField += colon + "SONSTIGES";
                }
                else {
                    csvField += colon + checklistItem.getValue();
                }
            }
            else {


                // Any dropdown not named above uses index 1 as "OK" and index 2 as "NOK".
                if(selPos == 1) {
                    csvField += colon + "OK";
                }
                else if(selPos == 2) {
                    csvField += colon + "NOK";
                }
                else {
                    csvField += colon + checklistItem.getValue();
                }
            }
        }

        return StringUtils.escapeCsvString(csvField) + ";";

    }

    protected TourStop createTourStopForJobtyp(Integer tourJobtypId, int jobType, int sortOrder, final FvDataList td, FvDataList ack, String tourId, String tourItemNo)
            throws FvDataException {
        // Job types 30 and 31 are built here. All other types go to the parent, which does not
        // receive tourJobtypId.
        switch (jobType) {
            case 31: {
                return createTourStopForJobtyp31(tourJobtypId, sortOrder, td, ack, tourId, tourItemNo);
            }
            case 30: {
                return createTourStopForJobtyp30(tourJobtypId, sortOrder, td, ack, tourId, tourItemNo);
            }
            default: {
                break;
            }
        }

        return super.createTourStopForJobtyp(jobType, sortOrder, td, ack, tourId, tourItemNo);
    }

    private TourStop createTourStopForJobtyp30(Integer tourJobtypId, int sortOrder, final FvDataList td, FvDataList ack, String tourId, String tourItemNo)
            throws FvDataException {
        // Builds a loading stop with tasks in this order: arrived, start loading, transport,
        // earlier damage reports, a new damage report and the loading-end info. The StopContext is
        // registered under the stop id so that the stop callbacks can find it.
        String strTpID = td.getFeature();

        String tpStateID = td.getItemOrThrow("tpStateID").getValue();

		TourStop.State state = tourStopStateFromString(td.getValueAsString("tpAppState", TourStop.State.OPEN.name()), TourStop.State.OPEN);
		Set<Integer> ackSet = getAcksThatAreAlreadySent(ack);
        String stopItemNo = td.findValueAsString("tpItemNo", "n/a");
        String shipmentNumberExternal = td.findValueAsString("DocTp/27_71", null);

        // All shipments go into one consignment, and a shipment without a state defaults to 530.
        List<Consignment> consignments = createConsignments(td, Shipment.SHIPMENT_TYPE_LOADING, Integer.valueOf(530));

        ArrayList<Task> tasks = new ArrayList<>();

        Task taskArrived = createTaskArrived(strTpID, ackSet);
        tasks.add(taskArrived);

        Task taskStartLoading = createTaskStartLoading(strTpID, ackSet, taskArrived.getUniqueId());
        tasks.add(taskStartLoading);

        // the transport task follows directly on the start of loading
        Task taskTransport = createTaskTransport(td, strTpID, ackSet, null, true, 0, taskStartLoading.getUniqueId(), stopItemNo, tourItemNo);
        tasks.add(taskTransport);

        // The number of earlier reports becomes the index of the new report's id. Example: two
        // reports in the history take goods_damage_0 and _1, and the new task becomes
        // goods_damage_2.
        int numOldGoodsDamageConfirms = 0;
        FvDataList ackForSendGoodsDamageReport = findAckHistoryDoc(ack, "12");
        if (ackForSendGoodsDamageReport != null) {
            numOldGoodsDamageConfirms = addHistoryTaskGoodsDamage(tasks, ack, strTpID);
        }

        Task taskGoodsDamageReport = createTaskGoodsDamageReport(strTpID, td, ackSet, ack, stopItemNo, tourItemNo, numOldGoodsDamageConfirms);
        ArrayList<String> predecessors = new ArrayList<>();
        predecessors.add(taskStartLoading.getUniqueId());
        taskGoodsDamageReport.setPredecessors(predecessors);
        tasks.add(taskGoodsDamageReport);

        String externalInfo = td.findValueAsString("DocTp/165", "n/a");
        Task taskStopInfo = createTaskStopInfo(tourJobtypId, td, strTpID, ackSet, taskStartLoading.getUniqueId(), null, ack, externalInfo, "loading_end");
        tasks.add(taskStopInfo);

        String name = td.findValueAsString("DocTp/171", "n/a");
        String street = td.findValueAsString("DocTp/172", "n/a");
        String postCode = td.findValueAsString("DocTp/175", "n/a");
        String city = td.findValueAsString("DocTp/177", "n/a");
        String country = td.findValueAsString("DocTp/174", "n/a");

        String deliveryTimeSlot = td.findValueAsString("DocTp/27_33", "");
        String deliveryReference = td.findValueAsString("DocTp/27_51", "");
        // Example: a slot "8-10" with reference "R1" gives "8-10<br>" followed by the reference
        // label and " R1". Without a reference only "8-10<br>" remains.
        String priorityNote = deliveryTimeSlot + "<br>" + (deliveryReference.isEmpty() ? "" : mContext.getString(R.string.sl_hm_time_slot_ref) + " " + deliveryReference);

        String loadingFurtheNotes = td.findValueAsString("DocTp/27_53", "");
        // The numbers come from a HashSet, so their order in the joined text is not fixed.
        String deliveryNoteNumbers = TextUtils.join(", ", createDeliveryNoteNumberList(td));
        String note = (!loadingFurtheNotes.isEmpty() ? mContext.getString(R.string.sl_hm_pallet_exchange_number) + " " + loadingFurtheNotes + "<br>" : "")
                + (!deliveryNoteNumbers.isEmpty() ? mContext.getString(R.string.sl_hm_delivery_note_number) + " " + deliveryNoteNumbers : "");

        String loadingWebLink = td.findValueAsString("DocTp/27_55", "");

        int priorityIcon = eu.ralvara.app.R.drawable.ic_priority_time;

        String noteHtml = "<big><font color=\"" + mTitleColor + "\">" + mContext.getString(R.string.tourstop_loading) + "</font></big><br>";
        if(!StringUtils.isEmpty(note)) {
            noteHtml += "<br><big><font color=\"" + mTitleColor + "\">" + mContext.getString(R.string.job_description) + "</font></big> <br> <br>" + note;
        }

        Double[] latLong = parseLatLonFromTokens(td, "DocTp/188", "DocTp/187");


        // The problem checklist is set on the context before the stop is registered, and the stop
        // is given the same list.
        StopContext stopContext = new StopContext(mState, Long.parseLong(strTpID), tourId, 30, mCustomStopStatusChangeCallback, stopItemNo, ack);
        stopContext.setProblemCheckList(createProblemChecklist(td));
        mState.stopContexts.put(strTpID, stopContext);

        TourStop tourStop = new TourStop();
        tourStop.setUniqueId(strTpID);

        tourStop.setStopType(mContext.getString(R.string.tourstop_loading));
        tourStop.setStopSubType(null);

        tourStop.setItemNo(stopItemNo);
        tourStop.setStopLabelName(shipmentNumberExternal);

        tourStop.setName(name);
        tourStop.setStreet(street);
        tourStop.setPostcode(postCode);
        tourStop.setCity(city);
        tourStop.setCountry(country);
        tourStop.setPhoneNumbers(new ArrayList<>());
        tourStop.setLat(latLong[0]);
        tourStop.setLng(latLong[1]);

        tourStop.setArrivalPlanned(null);
        tourStop.setDeparturePlanned(null);
        tourStop.setArrivalEta(null);
        tourStop.setDepartureEta(null);


        tourStop.setPriorityNote(priorityNote);
        tourStop.setNote(note);
        tourStop.setNoteHtml(noteHtml);

        tourStop.setTasks(tasks);
        tourStop.setSortOrder(sortOrder);
        tourStop.setState(state);
        tourStop.setStateText(jobStateToText(tpStateID));
        tourStop.setProblemChecklist(stopContext.getProblemChecklist());

        tourStop.setPausable(true);
        tourStop.setPriorityIconResId(priorityIcon);

        tourStop.setShipments(null);
        tourStop.setConsignments(consignments);
        tourStop.setNumConsignments2Show(0);
        // Consignments count as ready after ack 10 while the stop-info task is not yet in state 3.
        tourStop.setAreConsignmentsReady(areConsignmentsReady(ackSet, taskStopInfo.getState()));
        tourStop.setInfoLink(loadingWebLink, mContext.getString(R.string.leclerc_stop_info_link) + " " + mContext.getString(R.string.sl_stopdocs));
        // only the "loaded" state can be selected for shipments
        ShipmentStates possShipState = new ShipmentStates();
        possShipState.addState(new ShipmentState(Shipment.SHIPMENT_TYPE_LOADING,
                530, 1, R.string.shipments_lc_state_verladen, 1));
        tourStop.setPossibleShipmentStates(possShipState);
        tourStop.setCustomerShipmentType(Shipment.CustomerShipmentType.VIEW_TYPE_HARTMANN);
        tourStop.setOpenConsignmentsAfterTask(taskStartLoading.getUniqueId());

        stopContext.setStop(tourStop);

        return tourStop;
    }


    private TourStop createTourStopForJobtyp31(Integer tourJobtypId, int sortOrder, FvDataList tourStop, FvDataList ackHistory, String tourID, String tourItemNo) throws FvDataException {
        // Unloading counterpart of job type 30. It uses different DocTp tags for the address, a
        // default shipment state of 600, and blocks the stop-info task while shipments are open.
        String stopId = tourStop.getFeature();

        String tpStateId = tourStop.getItemOrThrow("tpStateID").getValue();
        String tpAppState = tourStop.getValueAsString("tpAppState", TourStop.State.OPEN.name());

        Set<Integer> missingAcks = getAcksThatAreAlreadySent(ackHistory);
        String stopItemNo = tourStop.findValueAsString("tpItemNo", "n/a");
        String stopLabel = tourStop.findValueAsString("DocTp/27_71",  null);
        Integer maxCompartments = 600;

        List<Consignment> consignments = createConsignments(tourStop, Shipment.SHIPMENT_TYPE_UNLOADING, maxCompartments);
        // Shipments with status 0 count as open.
        int openShipments = countOpenShipmentsForScan(consignments);

        ArrayList<Task> tasks = new ArrayList<>();
        Task arrivedTask = createTaskArrived(stopId, missingAcks);
        tasks.add(arrivedTask);
        Task startUnloadingTask = createTaskStartUnloading(stopId, missingAcks, arrivedTask.getUniqueId());
        tasks.add(startUnloadingTask);
        Task transportTask = createTaskTransport(tourStop, stopId, missingAcks, null, false, 0, startUnloadingTask.getUniqueId(), stopItemNo, tourItemNo);
        tasks.add(transportTask);

        int nFailedGoodsDamages = 0;

        FvDataList successfulGoodsDamageReport = findAckHistoryDoc(ackHistory, "12");
        if (successfulGoodsDamageReport != null) {
            nFailedGoodsDamages = addHistoryTaskGoodsDamage(tasks, ackHistory, stopId);
        }

        Task goodsDamageReportTask = createTaskGoodsDamageReport(stopId, tourStop, missingAcks, ackHistory, stopItemNo, tourItemNo, nFailedGoodsDamages);

        {
            ArrayList<String> goodsDamageReportPredecessors = new ArrayList<>();
            goodsDamageReportPredecessors.add(startUnloadingTask.getUniqueId());
            goodsDamageReportTask.setPredecessors(goodsDamageReportPredecessors);
        }
        tasks.add(goodsDamageReportTask);

        String tpStopId = tourStop.findValueAsString("DocTp/27_38", "0");
        String title = tourStop.findValueAsString("DocTp/165",  "n/a");

        Task stopInfoTask = createTaskStopInfo(tourJobtypId, tourStop, stopId, missingAcks, startUnloadingTask.getUniqueId(), tpStopId, consignments, 600, 640, ackHistory, title, "unloading_end");

        // Open shipments disable the end-of-unloading task with an explanatory text.
        if (openShipments > 0) {
            stopInfoTask.setTaskDisabled(true);
            stopInfoTask.setTaskDisabledStrRes(R.string.lc_open_shipment_error);
        } else {
            stopInfoTask.setTaskDisabled(false);
            stopInfoTask.setTaskDisabledStrRes(0);
        }

        tasks.add(stopInfoTask);

        String street = tourStop.findValueAsString("DocTp/166",  "n/a");
        String postcode = tourStop.findValueAsString("DocTp/169", "n/a");
        String city = tourStop.findValueAsString("DocTp/170",  "n/a");
        String country = tourStop.findValueAsString("DocTp/168", "n/a");

        String priority = tourStop.findValueAsString("DocTp/27_33", "");
        String timeslotNumber = tourStop.findValueAsString("DocTp/27_51", "");
        // Built the same way as the loading stop's priority note.
        String priorityNote = priority + "<br>" + (!timeslotNumber.isEmpty() ? mContext.getString(R.string.sl_hm_time_slot_ref) + " " + timeslotNumber : "");

        String palletExchangeNumber = tourStop.findValueAsString("DocTp/27_53", "");
        String deliveryNoteNumberList = TextUtils.join(", ", createDeliveryNoteNumberList(tourStop));
        String priorityNoteCaptionBase = (!palletExchangeNumber.isEmpty() ? mContext.getString(R.string.sl_hm_pallet_exchange_number) + " " + palletExchangeNumber + "<br>" : "") +
                (!deliveryNoteNumberList.isEmpty() ? mContext.getString(R.string.sl_hm_delivery_note_number) + " " + deliveryNoteNumberList : "" ) ;
        String infoLink = tourStop.findValueAsString("DocTp/27_55", "");

        int priorityIcon = eu.ralvara.app.R.drawable.ic_priority_time;
        String jobDescription =
                "<big><font color=\"" + mTitleColor + "\">" + mContext.getString(R.string.tourstop_unloading) + "</font></big>" +
                        "<br><br><br>";
        String noteWithTitle = StringUtils.isEmpty(priorityNoteCaptionBase) ? jobDescription :
                jobDescription +
                        "<br><big>" + "<font color=\"" + mTitleColor + "\">" +
                        mContext.getString(R.string.job_description) + "</font>" +
                        "</big> <br> <br>" + priorityNoteCaptionBase;

        // Coordinates come from tags 185 and 183 here, where the loading stop uses 188 and 187.
        Double[] coords = parseLatLonFromTokens(tourStop, "DocTp/185", "DocTp/183");

        StopContext stopContext = new StopContext(mState, Long.parseLong(stopId), tourID, 31, mCustomStopStatusChangeCallback, stopItemNo, ackHistory);

        ArrayList<ChecklistItem> problemChecklist = createProblemChecklist(tourStop);
        stopContext.setProblemCheckList(problemChecklist);
        mState.stopContexts.put(stopId, stopContext);

        TourStop result = new TourStop();
        result.setUniqueId(stopId);
        result.setStopType(mContext.getString(R.string.tourstop_unloading));
        result.setStopSubType(null);
        result.setItemNo(stopItemNo);
        result.setStopLabelName(stopLabel);
        result.setName(title);
        result.setStreet(street);
        result.setPostcode(postcode);
        result.setCity(city);
        result.setCountry(country);
        result.setPhoneNumbers(new ArrayList<String>());
        result.setLat(coords[0]);
        result.setLng(coords[1]);
        result.setArrivalPlanned(null);
        result.setDeparturePlanned(null);
        result.setArrivalEta(null);
        result.setDepartureEta(null);
        result.setNote(priorityNoteCaptionBase);
        result.setNoteHtml(noteWithTitle);
        result.setTasks(tasks);
        result.setSortOrder(sortOrder);
        result.setState(tourStopStateFromString(tpAppState, TourStop.State.OPEN));
        result.setStateText(jobStateToText(tpStateId));
        result.setProblemChecklist(stopContext.getProblemChecklist());
        result.setPausable(true);
        result.setPriorityIconResId(priorityIcon);
        result.setPriorityNote(priorityNote);

        result.setShipments(null);
        stopContext.setStop(result);
        result.setConsignments(consignments);
        result.setNumConsignments2Show(0);

        result.setAreConsignmentsReady(areConsignmentsReady(missingAcks, stopInfoTask.getState()));

        result.setInfoLink(infoLink, mContext.getString(R.string.leclerc_stop_info_link) + " " + mContext.getString(R.string.sl_stopdocs));

        ShipmentStates possibleShipmentStates = new ShipmentStates();
        possibleShipmentStates.addState(new ShipmentState(Shipment.SHIPMENT_TYPE_UNLOADING, maxCompartments, 1, R.string.shipments_lc_state_zugest, 1));
        result.setPossibleShipmentStates(possibleShipmentStates);
        result.setCustomerShipmentType(Shipment.CustomerShipmentType.VIEW_TYPE_HARTMANN);

        result.setOpenConsignmentsAfterTask(startUnloadingTask.getUniqueId());

        return result;
    }

    /**
     * Turns every "12" ack in the history whose DocAck holds item "170" into a completed, optional
     * report task, and returns how many were added. Returns 0 when the history or its SubItems
     * list is null. The stop id must parse
     * as a long.
     */
    private int addHistoryTaskGoodsDamage(ArrayList<Task> tasks, FvDataList ackHistory, String stopId) {
        // The count returned equals index, and the new report task in the callers starts from it.
        int nAdded = 0;

        if (ackHistory == null) return nAdded;

        FvDataList ackHistoryList = ackHistory.getItem("SubItems", FvDataList.class);
        if (ackHistoryList == null) return nAdded;

        int index = 0;

        for (IFvData item : ackHistoryList) {
            if (item instanceof FvDataList == false) continue;

            FvDataList ackStateInfo = (FvDataList) item;
            String ackStateInfoState = ackStateInfo.getValueAsString("ackState", "n/a");
            if (ackStateInfoState.equals("12") == false) {
                continue;
            }

            // Entries whose DocAck has no "170" are not shown as reports.
            FvDataList doc = ackStateInfo.getItem("DocAck", FvDataList.class);
            if (doc.findItem("170") == null) continue;

            // create a new goods damage report
            TaskContext grTaskContext = new TaskContext(mState, "goods_damage_" + index, Long.parseLong(stopId), mTaskStatusChangeCallback, 0, 12, 0, 0, mAckDocumentFormatterGoodsDmgReport);
            ArrayList<ChecklistItem> grCheckList = new ArrayList<>();
            mGoodsDamageReportDocumentParser.parseAckDocument(doc, grCheckList);

            // set goods damage report checklist
            grTaskContext.setCheckList(grCheckList, false);
            Task grTask = grTaskContext.createTask(128,
                    Task.Mode.CONFIRM_COMPLETE,
                    3,
                    mContext.getString(R.string.drvtask_lc_gr_goods_damage_report), "", "");
            grTask.setSuppressProblems(true);
            grTask.setCompulsory(false);
            mState.taskContexts.put(grTaskContext.getTaskId(), grTaskContext);

            tasks.add(grTask);
            index++;
        }
        return index;
    }

    private String getStringFromDropdownItemConst(String itemConst) {
        // Example: "ENTLADEN" returns the localized text of cause 4, while "---" is returned
        // unchanged.
        Integer resIdIfPresent = GOODS_DMG_CSV_REASONS_REVERSE.get(itemConst);
        return resIdIfPresent != null ? mContext.getString(resIdIfPresent) : itemConst;
    }

    private String splitStrToken172(String dropDownItemIdentifiers, String identifierString) {
        // Splits the CSV on ';' and returns the text after the first ':' of the first segment that
        // contains the label. A segment with nothing after ':' gives "". No matching segment gives
        // "---", and empty input gives "". Example: in "#HM URSACHE:BELADEN;FOTO:2;", "FOTO" gives
        // "2" and "DATUM" gives "---".
        if(dropDownItemIdentifiers == null || dropDownItemIdentifiers.isEmpty()){
            return "";
        }

        String result = "";
        String[] items = dropDownItemIdentifiers.split(";");
        for(String item: items){
            // contains is a substring test, so a label that is part of another label also matches
            // the longer one.
            if(item.contains(identifierString)){
                int start = item.indexOf(":");
                if(start!= -1 && (start +1 < item.length())){
                    result = item.substring(start +1);
                }
                return result;
            } else {
                result = "---";
            }
        }

        return result;
    }


    @SuppressWarnings("SameParameterValue")
    private static String cleanAndShortenTitle(String title) {
        // Example: a 35-character title is cut to 27 characters plus "...", exactly 30. Colons are
        // removed so the value split stays unambiguous.
        String clean = Html.fromHtml(title).toString().replace(":", "").replace("\n", " ");
        if (clean.length() > 30)
            return clean.substring(0, 27) + "...";
        else
            return clean;
    }

    private int countOpenShipmentsForScan(List<Consignment> consignments) {

        int openShipments = 0;
        if (consignments != null)
            for (Consignment c : consignments)
                if (c.getShipments() != null)
                    for (Shipment s : c.getShipments()) {
                        if (s.getStatus() == 0)
                            openShipments++;
                    }
        return openShipments;
    }

    Task createTaskStartLoading(String stopId, Set<Integer> missingAcks, String taskPredecessor) {
        // The task's state comes from the acks in missingAcks. Its predecessor is the arrived task
        // when an id is given.
        TaskContext ctxt = new TaskContext(mState, "start_loading", Long.parseLong(stopId), mTaskStatusChangeCallback, 10, 10, 0, 10, mAckDocumentFormatter);
        int state = ctxt.getTaskState(missingAcks);
        Task task = ctxt.createTask(128, Task.Mode.CONFIRM_COMPLETE, state, mContext.getString(R.string.loading_start), "", "");
        task.setSuppressProblems(true);
        task.setCompulsory(true);
        {
            if (taskPredecessor != null) {
                ArrayList<String> predecessors = new ArrayList<>();
                predecessors.add(taskPredecessor);
                task.setPredecessors(predecessors);
            }
        }
        mState.taskContexts.put(ctxt.getTaskId(), ctxt);
        return task;
    }

    Task createTaskStartUnloading(String stopId, Set<Integer> missingAcks, String taskPredecessor) {
        // Same as createTaskStartLoading, with the unloading label and the id "start_unloading".
        TaskContext ctxt = new TaskContext(mState, "start_unloading", Long.parseLong(stopId), mTaskStatusChangeCallback, 10, 10, 0, 10, mAckDocumentFormatter);
        int state = ctxt.getTaskState(missingAcks);
        Task task = ctxt.createTask(128, Task.Mode.CONFIRM_COMPLETE, state, mContext.getString(R.string.unloading_start), "", "");
        task.setSuppressProblems(true);
        task.setCompulsory(true);
        {
            if (taskPredecessor != null) {
                ArrayList<String> predecessors = new ArrayList<>();
                predecessors.add(taskPredecessor);
                task.setPredecessors(predecessors);
            }
        }
        mState.taskContexts.put(ctxt.getTaskId(), ctxt);
        return task;
    }

    protected boolean areConsignmentsReady(Set<Integer> missingAcks, int stopTaskState) {
        // Example: acks {6, 10} with stop-info state 1 give true. The same acks with state 3 give
        // false, and a null set gives false.
        return stopTaskState != 3 && missingAcks != null && missingAcks.contains(10);
    }

    private Task createTaskGoodsDamageReport(String stopId, FvDataList tourStop, Set<Integer> missingAcks, FvDataList ackHistory,
            final String stopItemNo, final String tourItemNo, int index) {
        TaskContext grTaskContext = new TaskContext(mState, "goods_damage_" + index, Long.parseLong(stopId), new TaskStatusChangeCallback() {
            @Override
            public int onStatusChange(TaskContext ctxt, int status) {
                switch (status) {
                    case 2:
                        sendAllMissingAcks(String.valueOf(ctxt.jobID), String.valueOf(ctxt.ackStarted), ctxt.createAckDocument(status), null);
                        break;
                    case 3:
                        // completed: send the filled in report as ack document
                        if (mAckDocumentFormatterGoodsDmgReport != null) {
                            // On completion the filled report is formatted with "12" as the
                            // metadata subject and sent with app state STARTED.
                            FvDataList ackDoc = mAckDocumentFormatterGoodsDmgReport.createAckDocument(0, ctxt.getChecklist(), null, null, tourItemNo, stopItemNo, null, "12");
                            if (ackDoc != null) {
                                FvDataString eventTime = ackDoc.findItem("extEventTime", FvDataString.class);
                                FvDataList doc = ackDoc.findItem("Doc", FvDataList.class);
                                if (doc != null) {
                                    sendAllMissingAcks(String.valueOf(ctxt.jobID), String.valueOf(ctxt.ackCompleted), doc,
                                            TourRenderer.TourAppState.STARTED.name(),
                                            eventTime != null ? eventTime.getValue() : null);
                                }
                            }
                        }
                        break;
                    case 4:
                        sendAllMissingAcks(String.valueOf(ctxt.jobID), String.valueOf(ctxt.ackSuspended), ctxt.createAckDocument(status), null);
                        break;
                    case 99:
                        sendAllMissingAcks(String.valueOf(ctxt.jobID), String.valueOf(ctxt.ackErrors), ctxt.createAckDocument(status), null);
                        break;
                }

                if (ctxt.isTourTask) {
                    return (int) ctxt.jobID;
                }
                StopContext stopContext = mState.stopContexts.get(String.valueOf(ctxt.jobID));
                if (stopContext != null) {
                    return Integer.parseInt(stopContext.tourID);
                }
                return -1;
            }
        }, 0, 12, 0, 0, mAckDocumentFormatterGoodsDmgReport);

        grTaskContext.setCheckList(createGoodsDamageReportChecklist(stopItemNo), true);
        Task grTask = grTaskContext.createTask(128, Task.Mode.CONFIRM_COMPLETE, 1,
                mContext.getString(R.string.drvtask_lc_gr_goods_damage_report), "", "");
        grTask.setSuppressProblems(true);
        grTask.setCompulsory(false);
        mState.taskContexts.put(grTaskContext.getTaskId(), grTaskContext);
        return grTask;
    }

    private ArrayList<ChecklistItem> createGoodsDamageReportChecklist(String stopItemNo) {
        // All photos and signatures of one report share a ref id made of the stop number and a
        // fresh reference. The suffixes "_pho" and "_sig" keep them apart.
        String refId = stopItemNo + "_" + StringUtils.createReferenceId();
        ArrayList<ChecklistItem> checklist = new ArrayList<>();

        checklist.add(ChecklistItem.createDummy("gr_dateTime", 0,
                mContext.getString(R.string.date) + " " + mContext.getString(R.string.cfc_templog_time),
                ChecklistItem.ValueType.DATE_TIME_PICKER, null, true));

        // The dropdown lists carry no '*', so nothing is preselected. The first entry is the
        // placeholder.
        String[] positions = {mContext.getString(R.string.drvtask_lc_dropdwn_0),
                mContext.getString(R.string.tourstop_damaged_good_left_customer),
                mContext.getString(R.string.tourstop_damaged_good_left_on_loading_area)};
        String[] reasons = {mContext.getString(R.string.drvtask_lc_dropdwn_0),
                mContext.getString(R.string.tourstop_damaged_good_packaging_damaged),
                mContext.getString(R.string.problem_product_goods_damaged),
                mContext.getString(R.string.drvtask_lc_dr_cause_of_loss_11),
                mContext.getString(R.string.drvtask_lc_dr_cause_of_loss_12),
                mContext.getString(R.string.drvtask_lc_dr_cause_of_loss_9)};
        String[] times = {mContext.getString(R.string.drvtask_lc_dropdwn_0),
                mContext.getString(R.string.drvtask_lc_dr_cause_of_loss_4),
                mContext.getString(R.string.drvtask_lc_dr_cause_of_loss_6),
                mContext.getString(R.string.drvtask_lc_dr_cause_of_loss_10_short_version),
                mContext.getString(R.string.drvtask_lc_dr_cause_of_loss_9)};

        checklist.add(ChecklistItem.createDummy("amount_and_content", 1,
                mContext.getString(R.string.drvtask_lc_dr_amound_content), ChecklistItem.ValueType.STRING, null, false));
        checklist.add(ChecklistItem.createDummy("goods_damage_position", 2,
                mContext.getString(R.string.tourstop_whereabouts_damaged_good),
                ChecklistItem.ValueType.DROPDOWN_ADVANCED, TextUtils.join(",", positions), true));
        // Reason choices map to the "reasonN" tokens in the goods-damage formatter. Cause 11 and
        // cause 12, for example, become TEMPERATUR and FEUCHT_NASS.
        checklist.add(ChecklistItem.createDummy("goods_damage_reason", 3,
                mContext.getString(R.string.tourstop_damaged_good_cause_of_damage),
                ChecklistItem.ValueType.DROPDOWN_ADVANCED, TextUtils.join(",", reasons), true));
        checklist.add(ChecklistItem.createDummy("goods_damage_time", 4,
                mContext.getString(R.string.tourstop_damaged_good_time), ChecklistItem.ValueType.DROPDOWN_ADVANCED,
                TextUtils.join(",", times), true));
        checklist.add(ChecklistItem.createDummy("further_additions", 5,
                mContext.getString(R.string.drvtask_lc_dr_cause_of_loss_remarks), ChecklistItem.ValueType.STRING, null,
                false));
        checklist.add(ChecklistItem.createDummy("damage_reported_on_delivery_note", 6,
                mContext.getString(R.string.tourstop_damage_noted), ChecklistItem.ValueType.BOOLEAN, null, false));

        ChecklistItem pictureItem = ChecklistItem.createDummy("gr_picture", 7,
                mContext.getString(R.string.depcheck_damage_pic), ChecklistItem.ValueType.PICTURE, null, true);
        pictureItem.setRefId(refId + "_pho");
        checklist.add(pictureItem);

        ChecklistItem signatureItem = ChecklistItem.createDummy("gr_signature", 8, mContext.getString(R.string.signature),
                ChecklistItem.ValueType.SIGNATURE, null, true);
        signatureItem.setRefId(refId + "_sig");
        checklist.add(signatureItem);

        return checklist;
    }

    @Override
    protected String jobStateToText(String jobState) {
        // Any state not listed, including null-free unknown strings, shows the new-stop label.
        switch (jobState) {
            case "1":
                return mContext.getString(R.string.arrived);
            case "5":
                return mContext.getString(R.string.loading_end);
            case "6":
                return mContext.getString(R.string.job_arrived);
            case "7":
                return mContext.getString(R.string.loading_equipment);
            case "9":
                return mContext.getString(R.string.waiting_start);
            case "10":
                return mContext.getString(R.string.loading_start);
            case "11":
                return mContext.getString(R.string.waiting_end);
            case "12":
                return mContext.getString(R.string.lc_label_goods_damage_report);
            case "13":
                return mContext.getString(R.string.unloading_end);
            case "14":
                return mContext.getString(R.string.departure);
            case "15":
                return mContext.getString(R.string.done);
            case "16":
                return mContext.getString(R.string.tourstops_label_state_aborted);

            default:
                return mContext.getString(R.string.tourstops_label_state_new);
        }
    }

    @Override
    protected List<Integer> getMissingAcksToSend(int jobTyp, Integer state, Set<Integer> missingAcks) {
        // Stops of job types 30 to 33 reaching state 15 also send ack 6 if it has not been sent
        // yet. Every other combination adds nothing.
        ArrayList<Integer> toSend = new ArrayList<>();

        if ((jobTyp == 30 || jobTyp == 31 || jobTyp == 32 || jobTyp == 33) && state == 15)
            addIfNotAlreadySent(toSend, 6, missingAcks);

        return toSend;
    }

    /**
     * compulsory receives linkWithPredecessor, but the Task returned here comes from its own
     * createTask call and is always compulsory.
     */
    private Task createTaskTransport(FvDataList tourStop, String stopId, Set<Integer> missingAcks, FvDataList ackHistory, boolean linkWithPredecessor, int predecessorIndex, String predecessorId, String stopItemNo, String tourItemNo) {
        // The context is built and registered by createTaskContextTransport. This method then
        // creates the task that is actually shown.
        TaskContext ctxt = createTaskContextTransport(stopId, tourStop, stopItemNo, tourItemNo, missingAcks, predecessorId, linkWithPredecessor);
        int state = ctxt.getTaskState(missingAcks);
        Task task = ctxt.createTask(128, Task.Mode.CONFIRM_COMPLETE, state,
                mContext.getResources().getString(R.string.loading_equipment), "", "");
        task.setSuppressProblems(true);
        task.setCompulsory(true);
        mState.taskContexts.put(ctxt.getTaskId(), ctxt);
        return task;
    }

    private TaskContext createTaskContextTransport(String stopId, FvDataList tourStop, String stopItemNo, String tourItemNo, Set<Integer> missingAcks, String shipmentTaskPredecessor, boolean compulsory) {
        // The transport context completes with ack 7 and formats through mAckDocumentFormatterLHM.
        TaskContext ctxt = createTaskContextWithPicturesForStops(stopId, "transport", stopItemNo, tourItemNo, null, 0, 7, 0, 0, mAckDocumentFormatterLHM, false, true);

        int state = ctxt.getTaskState(missingAcks);
        // Once ack 7 was sent, the task keeps an empty checklist, and the context is returned
        // without being registered here.
        if (missingAcks.contains(7)) {
            ctxt.setCheckList(new ArrayList<ChecklistItem>(), false);
            return ctxt;
        } else {
            String refId = null;
            try {
                refId = ((FvDataList) tourStop.getItemOrThrow("DocTp")).getItemOrThrow("164").getValue();
            } catch (Exception e) {
                Trace.e("HartmannTourRenderer", "Problem reading RefId for photo/signature checklistitems ", e);
            }
            // A context registered earlier under the same id supplies its checklist, so entered
            // counts survive a rebuild. Tag "164" becomes the ref id suffix for broken-item
            // photos.
            TaskContext transportCtx = mState.taskContexts.get(stopId + "/transport");
            ArrayList<ChecklistItem> checklistWithPhotos = createLHMCheckList(tourStop, transportCtx != null ? transportCtx.getChecklist() : null, refId);
            ctxt.setCheckList(checklistWithPhotos, false);
        }

        Task task = ctxt.createTask(128,
                Task.Mode.CONFIRM_COMPLETE, state,
                mContext.getString(R.string.loading_equipment), "", "");
        task.setSuppressProblems(true);
        task.setCompulsory(compulsory);

        if (shipmentTaskPredecessor != null) {
            ArrayList<String> predecessors = new ArrayList<>();
            predecessors.add(shipmentTaskPredecessor);
            task.setPredecessors(predecessors);
        }

        mState.taskContexts.put(ctxt.getTaskId(), ctxt);
        return ctxt;
    }


    @Override
    public synchronized TaskResult handleChecklistItemWithResult(DriverAction drAction) {
        // After the parent has stored the action, some items cause the checklist to be rebuilt.
        // For the transport task these are the LHM checkboxes, for TourStart the departure-check
        // answers, and for the end tasks the delivery-note signature checkbox.
        Task parent = super.handleChecklistItem(drAction);

        String stopId;
        StopContext stopCtx;

        if (parent != null) {
            ArrayList<ChecklistItem> checkList = parent.getChecklist();
            ArrayList<ChecklistItem> subChkLst = null;

            if (parent.getUniqueId().endsWith("/transport")) {


                if (requiresLHMUpdate(parent, drAction.getId())) {
                    // The stop id is the text before the first '/'. Example: "42/transport" gives
                    // "42".
                    stopId = parent.getUniqueId().substring(0, parent.getUniqueId().indexOf("/"));
                    stopCtx = mState.stopContexts.get(stopId);

                    Trace.d("HartmannTourRenderer",
                            "StInfo:: handleChecklistItemWithResult drAction:"
                                    + drAction.getId() + " stopId:"
                                    + stopId + " checklist:" + checkList.hashCode());

                    subChkLst = createLHMCheckList(null, parent.getChecklist(), stopCtx != null ? stopCtx.stopIdText : null);
                }
            }
            else if (parent.getUniqueId().endsWith("/TourStart") && requiresDepCheckUpdate(parent, drAction.getId())) {
                // An empty ack set is passed when the TourStart task state is read.
                Set<Integer> problems = new HashSet<>();
                TaskContext taskContext = this.mState.taskContexts.get(parent.getUniqueId());
                int taskState = 1;
                if (taskContext != null) {
                    taskState = taskContext.getTaskState(problems);
                }
                subChkLst = createTourStartChecklist(null, null, parent.getChecklist(), problems, taskState);
            }
            // End tasks are "loading_end" and "unloading_end". The text after the last '/' tells
            // createStopInfoCheckList which kind it is.
            if (parent.getUniqueId().endsWith("_end") && requiresTourEndTaskUpdate(parent, drAction.getId())) {
                stopId = parent.getUniqueId().substring(0, parent.getUniqueId().indexOf("/"));
                stopCtx = mState.stopContexts.get(stopId);
                if (stopCtx != null) {
                    TourContext tourCtx = mState.tourContexts.get(stopCtx.tourID);

                    Trace.d("HartmannTourRenderer",
                            "StInfo:: handleChecklistItemWithResult drAction:"
                                    + drAction.getId() + " stopId:"
                                    + stopId + " checklist:" + checkList.hashCode());

                    subChkLst = createStopInfoCheckList(parent.getChecklist(), stopCtx.stopIdText, "",
                            tourCtx != null ? tourCtx.jobTypID : null,
                            parent.getUniqueId().substring(parent.getUniqueId().lastIndexOf('/') + 1), stopCtx.jobAckHistory);
                }
            }

            // UPDATE_UI_REQUIRED is returned only when a new checklist was built.
            if (subChkLst != null) {
                updateChecklistItems4Task(subChkLst, parent);
                return new TaskResult(parent, TaskResult.ResultState.UPDATE_UI_REQUIRED);
            }
        }

        return new TaskResult(parent, TaskResult.ResultState.NONE);
    }

    private static String getHartmannLhmAckIdFromUniqueId(final String uniqueId) {
        // Returns the text after the last '_'. Example: "7/transport/lhm_EUR" gives "EUR", an id
        // without '_' is returned whole, and null gives "ERROR".
        String ackId = "ERROR";
        if (uniqueId != null) {
            try {
                ackId = uniqueId.substring(uniqueId.lastIndexOf("_") + 1);
            } catch (Exception e) {
                ackId = "ERROR";
            }
        }
        return ackId;
    }

    private Task createTaskStopInfo(Integer jobTypeId, FvDataList data, String stopId, Set<Integer> ackSet,
                                      String predecessorUniqueId, String stopIdText, FvDataList jobAckData,
                                      String address, String taskDesc) {
        // Passes no consignments and zero counts to the full version.
        return createTaskStopInfo(jobTypeId, data, stopId, ackSet,
                predecessorUniqueId, stopIdText, null, 0, 0, jobAckData, address, taskDesc);
    }

    private Task createTaskStopInfo(Integer jobTypeId, FvDataList data, String stopId, Set<Integer> ackSet,
                                      String predecessorUniqueId, String stopIdText, List<Consignment> existingConsignements,
                                      int consignmentNumber, int shipmentNumber, FvDataList jobAckData, String address, String taskDesc) {
        // The end-of-stop task completes with ack 15. Its callback mDepInfoStatusChangeCallback
        // sends the stop's final ack and returns the tour id.
        TaskContext ctx = new TaskContext(mState, taskDesc, Long.parseLong(stopId), this.mDepInfoStatusChangeCallback,
                0, 15, 0, 0, mAckDocumentFormatter);
        String taskId = ctx.getTaskId();

        String strJobLabel = taskDesc.equals("loading_end") ? mContext.getString(R.string.loading_end) : mContext.getString(R.string.unloading_end);
        ArrayList<ArrayList<String>> lst = null;
        // With ack 15 already sent, a completed task with an empty checklist is returned, and its
        // context is not registered.
        if (ackSet.contains(15)) {
            ArrayList<ChecklistItem> checkList = new ArrayList<ChecklistItem>();
            ctx.setCheckList(checkList);
            Task end = ctx.createTask(128, Task.Mode.CONFIRM_COMPLETE, 3, strJobLabel,
                    "", "");
            return end;
        } else {
            FvDataList doc = null;
            // The shipment-data table starts with one header row of three column titles. Every
            // ack-7 history document then adds rows parsed from its tag "170".
            lst = new ArrayList<>();

            ArrayList<String> line = new ArrayList<>();

            line.add(mContext.getString(R.string.pistor_pfandgebinde_typ));
            line.add(mContext.getString(R.string.PISTOR_LST_UNLOAD));
            line.add(mContext.getString(R.string.PISTOR_LST_LOAD));
            lst.add(line);

            FvDataList SubItems = null;
            if (jobAckData != null) {
                SubItems = jobAckData.getItem("SubItems", FvDataList.class);
            }

            if (SubItems != null) {
                for (IFvData SubItem : SubItems) {
                    if (SubItem instanceof FvDataList) {
                        FvDataList mLoadEquipment = (FvDataList) SubItem;
                        String ackState = mLoadEquipment.getValueAsString("ackState", "n/a");
                        if (ackState.equals("7")) {
                            FvDataList DocAck = mLoadEquipment.getItem("DocAck", FvDataList.class);
                            if (DocAck.findItem("170") != null) {
                                try {
                                    lst = createItemsForPfandDataList(DocAck.getItemOrThrow("170").getValue(), lst);
                                } catch (FvDataException e) {
                                    //ignore
                                }

                            }
                        }
                    }
                }
            }
            String auftrnr = null;
            try {
                doc = (FvDataList) data.getItemOrThrow("DocTp");
                auftrnr = doc.getItemOrThrow("164").getValue();
            } catch (Exception e) {
                Trace.e("HartmannTourRenderer", "Problem reading auftrnr", e);
            }

            // A registered context with id stopId + "/dep_info" supplies earlier answers.
            TaskContext depInfoCtx = this.mState.taskContexts.get(stopId + "/dep_info");
            ArrayList<ChecklistItem> depInfoChecklist = null;

            if (depInfoCtx != null) {
                depInfoChecklist = depInfoCtx.getChecklist();
            }

            ArrayList<ChecklistItem> stopInfoCheckList = createStopInfoCheckList(depInfoChecklist, auftrnr, stopIdText, jobTypeId, taskDesc, jobAckData);
            ctx.setCheckList(stopInfoCheckList, true);

            String strTitle = taskDesc.equals("loading_end") ? mContext.getString(R.string.tourstop_loading) : mContext.getString(R.string.tourstop_unloading);
            String noteHtml = "<big><font color=\"" + mTitleColor + "\">" + strTitle + "</font> " +
                    (address != null ? address : "") + "<br><br>" + "<font color=\"" + mTitleColor + "\">"
                    + mContext.getString(R.string.loading_equipment) + "</font>";

            // only the header line present: no loading equipment
            if (lst.size() <= 1) {
                noteHtml += " n/a";
            }

            noteHtml += "</big>";

            Task end = ctx.createTask(128, Task.Mode.CONFIRM_COMPLETE, 1, strJobLabel,
                    "", "");
            end.setNoteHTML(noteHtml);

            end.setShipmentData(lst);
            end.setSuppressProblems(true);
            end.setCompulsory(true);


            // The end task can only start after its predecessor, the start of loading or
            // unloading, is done.
            if (predecessorUniqueId != null) {
                ArrayList<String> pre = new ArrayList<>();
                pre.add(predecessorUniqueId);
                end.setPredecessors(pre);
            }

            // The done button uses the finish-stop text with an accent colour and asks for
            // confirmation.
            end.setDoneButtonTxtStrRes(R.string.tourstop_label_finish);
            end.setDoneButtonConfirmTxtStrRes(R.string.confirm_stop_completed_message);
            end.setDoneButtonAccentColor(true);

            mState.taskContexts.put(taskId, ctx);

            return end;
        }
    }

    private ArrayList<ArrayList<String>> createItemsForPfandDataList(String input, ArrayList<ArrayList<String>> list) {
        // Splits on commas with any surrounding spaces and reads groups of three: name, then two
        // counts. An incomplete trailing group is ignored. Example: "EUR, 3, 0, ABC,1" gives one
        // row, the translated "EUR" with "3" and "0". This is the format the LHM formatter writes
        // into tag "170".
        if (!StringUtils.isEmpty(input)) {
            String[] inputArr = input.split("\\s*,\\s*");
            int printedItems = 0;

            while (printedItems+3 <= inputArr.length) {
                ArrayList<String> newLine = new ArrayList<>();
                newLine.add(translatePfandItemName(inputArr[printedItems++]));
                newLine.add(inputArr[printedItems++]);
                newLine.add(inputArr[printedItems++]);
                list.add(newLine);
            }
        }

        return list;
    }

    private static boolean requiresLHMUpdate(Task parent, String drAction) {
        // Only the two LHM checkboxes change which transport items exist.
        return
                parent != null &&
                        parent.getUniqueId().endsWith("/transport") &&
                        (drAction.endsWith("cb_lhm_defekt") || drAction.endsWith("lhm_EUR_needed"));
    }

    private synchronized ArrayList<ChecklistItem> createLHMCheckList(FvDataList depdoc, ArrayList<ChecklistItem> existingCheckList, String stopIdText) {
        // On the first build the pallet exchange number comes from DocTp/27_53, and on rebuilds
        // from the existing item. The number is shown as a text view only when it is non-empty.
        ArrayList<ChecklistItem> cl = new ArrayList<>();
        ChecklistItem lhmPal = ChecklistItemHelper.getItemFromList(existingCheckList, "lhm_pallet_exchange");
        String palNo = lhmPal != null ? lhmPal.getValue() : null;
        String palletNumber = depdoc != null ? depdoc.findValueAsString("DocTp/27_53", "") : palNo;
        int count = 0;

        if (!StringUtils.isEmpty(palletNumber)) {
            cl.add(ChecklistItem.createInstance("lhm_pallet_exchange",
                    count, mContext.getString(R.string.sl_hm_pallet_exchange_number),
                    ChecklistItem.ValueType.TEXT_VIEW, palletNumber, false, null));
            count++;
        }

        ChecklistItem addItemLhm1 = ChecklistItem.createInstance("lhm_EUR_needed", count++,
                mContext.getString(R.string.sl_hm_no_pallet_exchange),
                ChecklistItem.ValueType.BOOLEAN, null, false, null);
        cl.add(addItemLhm1);

        ChecklistItem lhm_eur_needed = ChecklistItemHelper.getItemFromList(existingCheckList, "lhm_EUR_needed");

        // Checking "lhm_EUR_needed" hides all other LHM items. When it is unchecked, existing
        // items are reused with their values, so only their names are refreshed.
        if (lhm_eur_needed != null && "true".equalsIgnoreCase(lhm_eur_needed.getValue())) {
            addItemLhm1.setValue("true");
        } else {
            ChecklistItem lc_eu_pal = ChecklistItemHelper.getItemFromList(existingCheckList, "lhm_EUR");
            if (lc_eu_pal != null) {
                lc_eu_pal.setName(mContext.getString(R.string.lc_eu_pal));
                cl.add(lc_eu_pal);
            } else {
                cl.add(ChecklistItem.createDummy("lhm_EUR", count++,
                        mContext.getString(R.string.lc_eu_pal),
                        ChecklistItem.ValueType.LHM_UP_DWN, "", true)
                );
            }

            boolean defekt = false;

            ChecklistItem cb_lhm_defekt = ChecklistItemHelper.getItemFromList(existingCheckList, "cb_lhm_defekt");
            if (cb_lhm_defekt != null) {
                cb_lhm_defekt.setName(mContext.getString(R.string.tourstopp_broken_lhm));
                cl.add(cb_lhm_defekt);
                defekt = "true".equals(cb_lhm_defekt.getValue());
            } else {
                cl.add(ChecklistItem.createDummy("cb_lhm_defekt", count++,
                        mContext.getString(R.string.tourstopp_broken_lhm), ChecklistItem.ValueType.BOOLEAN, "false", false, 0));
            }

            // A checked defect box adds a count field and up to three photos under "broken_lhm_"
            // plus the stop id text.
            if (defekt) {
                cl.add(ChecklistItem.createInstance("lhm__broken_number", count++,
                        mContext.getString(R.string.tourstop_number_broken_lhm),
                        ChecklistItem.ValueType.STRING, null, true, null));

                ChecklistItem ci = ChecklistItem.createInstance("lhm_broken_photos", count, mContext.getString(R.string.depcheck_damage_pic),
                        ChecklistItem.ValueType.PICTURE, null, true, null);
                ci.setRefId("broken_lhm_" + stopIdText);
                ci.setMaxEntries(3);
                cl.add(ci);
            }
        }

        return cl;
    }

    private synchronized ArrayList<ChecklistItem> createStopInfoCheckList(ArrayList<ChecklistItem> existingCheckList, String auftrnr, String
            tourIdText, Integer jobType, String strTask, FvDataList jobAckData) {
        ArrayList<ChecklistItem> cl = new ArrayList<ChecklistItem>();

        getDcTrArtFromTourStartChecklist();

        FvDataList SubItems = null;
        if (jobAckData != null) {
            SubItems = jobAckData.getItem("SubItems", FvDataList.class);
        }

        boolean damage = false;
        boolean signUnload = false;
        if (SubItems != null) {
            for (IFvData SubItem : SubItems) {
                if (SubItem instanceof FvDataList) {
                    FvDataList mLoadEquipment = (FvDataList) SubItem;
                    String ackState = mLoadEquipment.getValueAsString("ackState", "n/a");
                    // Scanning stops testing reports once one of them says the damage was noted on
                    // the delivery note.
                    if (ackState.equals("12") && !damage) {
                        FvDataList DocAck = mLoadEquipment.getItem("DocAck", FvDataList.class);
                        if (DocAck.findItem("172") != null) {
                            try {
                                String csvValue = splitStrToken172(DocAck.getItemOrThrow("172").getValue(),
                                        GOODS_DMG_CSV_CONSTANTS.get(getCsvKeySubstring("damage_reported_on_delivery_note")));
                                if (Objects.equals(csvValue, "yes")) {
                                    damage = true;
                                }
                            } catch (Exception e) {
                                //ignore
                            }
                        }
                    }
                }
            }
        }

        int count = 0;

        ChecklistItem goods_accepted = ChecklistItemHelper.getItemFromList(existingCheckList, "goods_accepted");

        if (goods_accepted != null) {
            String title = strTask.equals("loading_end") ? mContext.getString(R.string.tourstop_goods_accepted_loading) :
                    mContext.getString(R.string.tourstop_goods_accepted_unloading);
            goods_accepted.setName(title);
            cl.add(goods_accepted);
        } else {
            String[] selectOptions = {mContext.getString(R.string.spinner_please_select_option),
                    mContext.getString(R.string.drvtask_cg_dropdown_jn_1),
                    mContext.getString(R.string.tourstop_dropdown_no_damage_report)};

            String title = strTask.equals("loading_end") ? mContext.getString(R.string.tourstop_goods_accepted_loading) :
                    mContext.getString(R.string.tourstop_goods_accepted_unloading);
            cl.add(ChecklistItem.createDummy("goods_accepted", count++, title,
                    ChecklistItem.ValueType.DROPDOWN_ADVANCED, TextUtils.join(",", selectOptions), true));
        }

        String[] selectOptions = {mContext.getString(R.string.spinner_please_select_option),
                mContext.getString(R.string.drvtask_cg_dropdown_jn_1),
                mContext.getString(R.string.drvtask_cg_dropdown_jn_2)
        };

        ChecklistItem comment = ChecklistItemHelper.getItemFromList(existingCheckList, "comment");
        if (comment != null) {
            String title = mContext.getString(R.string.devconfig_report_examiner_comment);
            comment.setName(title);
            cl.add(comment);
        } else {
            cl.add(ChecklistItem.createDummy("comment", count++,
                    mContext.getString(R.string.devconfig_report_examiner_comment), ChecklistItem.ValueType.STRING,
                    "", false));
        }

        // Only loading ends ask for load securing. Tour type 1006 asks for a photo, and all others
        // ask for a dropdown.
        if (strTask.equals("loading_end")) {
            if (jobType != null && jobType == 1006) {
                ChecklistItem pic_loadequip = ChecklistItemHelper.getItemFromList(existingCheckList,
                        "cargo_secured");
                if (pic_loadequip != null) {
                    pic_loadequip.setName(mContext.getString(R.string.sl_load_secure));
                    cl.add(pic_loadequip);
                } else {
                    ChecklistItem item = ChecklistItem.createDummy("cargo_secured", count++, mContext.getString(R.string.sl_load_secure),
                            ChecklistItem.ValueType.PICTURE, null, true);
                    item.setRefId("cargo_secured_" + auftrnr);
                    item.setMaxEntries(3);
                    cl.add(item);
                }
            } else {
                ChecklistItem cargo_secured = ChecklistItemHelper.getItemFromList(existingCheckList,
                        "cargo_secured");
                if (cargo_secured != null) {
                    cargo_secured.setName(mContext.getString(R.string.sl_load_secure));
                    cl.add(cargo_secured);
                } else {

                    String[] selec = {mContext.getString(R.string.spinner_please_select_option),
                            mContext.getString(R.string.drvtask_cg_dropdown_jn_1),
                            mContext.getString(R.string.drvtask_cg_dropdown_jn_2)};
                    cl.add(ChecklistItem.createDummy("cargo_secured", count++, mContext.getString(R.string.sl_load_secure),
                            ChecklistItem.ValueType.DROPDOWN, TextUtils.join(",", selec), true));
                }
            }
        }

        ChecklistItem sign = ChecklistItemHelper.getItemFromList(existingCheckList, "sign_on_del_note");
        if (sign != null) {
            sign.setName(mContext.getString(R.string.cb_signature_on_delivery_note));
            cl.add(sign);
            signUnload = "true".equals(sign.getValue());
        } else {
            cl.add(ChecklistItem.createDummy("sign_on_del_note", count++, mContext.getString(R.string.cb_signature_on_delivery_note),
                    ChecklistItem.ValueType.BOOLEAN, "false", false, 0));
        }

        // Example: checkbox checked gives photo compulsory and signature optional. Unchecked, with
        // no damage report, gives photo optional and signature compulsory.
        boolean isDelNoteCompulsory = signUnload || damage;

        ChecklistItem delnote = ChecklistItemHelper.getItemFromList(existingCheckList, "photo_delivery_note");
        if (delnote != null) {
            delnote.setName(mContext.getString(R.string.tourstop_photo_delivery_note));
            delnote.setCompulsory(isDelNoteCompulsory);
            cl.add(delnote);
        } else {
            ChecklistItem item = ChecklistItem.createDummy("photo_delivery_note", count++, mContext.getString(R.string.tourstop_photo_delivery_note),
                    ChecklistItem.ValueType.PICTURE, null, isDelNoteCompulsory);
            item.setRefId("del_note_" + auftrnr);
            item.setMaxEntries(3);
            cl.add(item);
        }

        ChecklistItem gr_signature = ChecklistItemHelper.getItemFromList(existingCheckList,
                "gr_signature");
        if (gr_signature != null) {
            gr_signature.setName(mContext.getString(R.string.signature));
            gr_signature.setCompulsory(!signUnload);
            cl.add(gr_signature);
        } else {
            ChecklistItem item = ChecklistItem.createDummy("gr_signature",
                    count++, mContext.getString(R.string.signature),
                    ChecklistItem.ValueType.SIGNATURE, null, !signUnload);
            item.setRefId("stop_end_sig_" + auftrnr);
            cl.add(item);
        }

        return cl;
    }

    private static boolean requiresTourEndTaskUpdate(Task parent, String drAction) {
        // Only the delivery-note signature checkbox triggers a rebuild of an end task.
        return (parent != null && parent.getUniqueId().endsWith("_end")
                && drAction.endsWith("sign_on_del_note") ? true : false);
    }

    // Returns the dc_tr_art value from the TourStart checklist
    private String getDcTrArtFromTourStartChecklist() {
        // Returns the stored dc_tr_art value of the first TourStart-like context found, or null.
        TaskContext taskCtx = null;
        String uniqueId = null;
        String dcTrArt = null;
        if (this.mState != null && this.mState.taskContexts != null) {
            for (Map.Entry<String, TaskContext> entry : mState.taskContexts.entrySet()) {
                uniqueId = entry.getKey();
                taskCtx = entry.getValue();
                if (uniqueId != null && taskCtx != null && taskCtx.getChecklist() != null) {
                    if (uniqueId.endsWith("/TourStart") || uniqueId.contains("/TourStart") || uniqueId.contains("TourStart")) {
                        ChecklistItem itemDcTrArt = ChecklistItemHelper.getItemFromList(taskCtx.getChecklist(),"dc_tr_art");
                        if (itemDcTrArt != null) {
                            dcTrArt = itemDcTrArt.getValue();
                            return dcTrArt;
                        }
                    }
                }
            }
        }
        return dcTrArt;
    }

    private synchronized void completeTourStop(String stopId, ArrayList<ChecklistItem> stopInfoCheckList) {
        // Builds the stop's final ack 15 from the end checklist. Tour and stop item numbers, "n/a"
        // when unknown, are passed as attachment metadata, and the ack is sent with app state
        // COMPLETED.
        StopContext stopCtx = mState.stopContexts.get(stopId);

        TourContext tourCtx = null;

        // determine tour info
        if (stopCtx != null) {
            tourCtx = mState.tourContexts.get(stopCtx.tourID);
        }

        String tourIdText = "n/a";
        String stopItemNo = "n/a";
        if (tourCtx != null) {
            tourIdText = tourCtx.tourIdText;
        }
        if (stopCtx != null && stopCtx.getStop() != null) {
            stopItemNo = stopCtx.getStop().getItemNo();
        }

        FvDataList acknowledge_document = mAckDocumentFormatter.createAckDocument(3, stopInfoCheckList, null, null, tourIdText, stopItemNo, null, String.valueOf(15));
        FvDataString st = null;
        // A DocsList is unwrapped to its Doc, and its event time is passed along.
        if (acknowledge_document != null && "DocsList".equals(acknowledge_document.getFeature())) {
            st = acknowledge_document.findItem("extEventTime", FvDataString.class);
            acknowledge_document = acknowledge_document.findItem("Doc", FvDataList.class);
        }
        sendAllMissingAcks(stopId, String.valueOf(15), acknowledge_document
                , TourStop.State.COMPLETED.name(), st != null ? st.getValue() : null);
    }

    private List<Consignment> createConsignments(FvDataList stopData, int shipmentType, Integer defaultState) {
        // A single consignment with null ids holds all shipments. Any parsing failure, such as a
        // non-numeric quantity, leaves an empty list.
        List<Consignment> consignments = new ArrayList<>();

        try {
            Consignment consignment = new Consignment(null, null);

            List<Shipment> shipmentList = createShipmentListForStop(stopData, shipmentType, defaultState);
            consignment.setShipments(shipmentList);
            consignments.add(consignment);

        } catch (Exception ex) {
            Trace.e("HartmannTourRenderer", "createConsignments", ex);
            consignments.clear();
        }

        return consignments;
    }

    private List<Shipment> createShipmentListForStop(FvDataList stopInfo, int shipmentType, Integer defaultState) {
        List<Shipment> shipList = new ArrayList<>();

        FvDataList subItems = stopInfo.getItem("SubItems", FvDataList.class);
        // Non-list sub-items are skipped. parseHartmannShipment returns null only for null input.
        if (subItems != null) {
            for (IFvData subItem : subItems) {
                if (subItem instanceof FvDataList) {
                    Shipment shipment = parseHartmannShipment((FvDataList) subItem, false, shipmentType, defaultState);
                    if (shipment != null) {
                        shipList.add(shipment);
                    }
                }
            }
        }
        return shipList;
    }


    @Override
    public Shipment onChangeShipmentData(TransactionManager transactionManager, int transactionId, String shipmentNumber, String scanCode, String trunk, FvDataList allCallParams, FvDataList allInParams) {
        QueryUtilities.queryChangeShipmentReq(transactionManager, transactionId, shipmentNumber, scanCode);

        Future<FvDataList> shipmentFuture = QueryUtilities.startQueryShipmentById(transactionManager, transactionId, shipmentNumber);
        try {
            FvDataList shipment = QueryUtilities.extractShipmentById(shipmentFuture);
            if((shipment != null)){
                FvDataList shipmentData = (FvDataList) shipment.getItem(shipmentNumber);
                return parseHartmannShipment(shipmentData, true, Shipment.SHIPMENT_TYPE_NONE, null);
            }
        } catch (Exception x) {
            Trace.e(TAG, "onChangeShipmentData: shipment query failed for " + shipmentNumber, x);
        }
        return null;
    }


    private Shipment parseHartmannShipment(FvDataList shipmentParams, boolean isDoc, int shipmentType, Integer defaultMode){
        // isDoc selects the key names: "Doc/" fields with StateID and Scancode, or "DocShip/"
        // fields with shipmentStateID and shipmentScancode. Numeric fields throw
        // NumberFormatException when they are not numbers.
        if(shipmentParams != null){
            String prefix = null;
            Shipment shipment = new Shipment();
            String feature = shipmentParams.getFeature();
            int mode = Integer.parseInt(shipmentParams.findValueAsString(isDoc?"StateID":"shipmentStateID", "0"));
            // Example: state 0 with default 530 becomes 530, while state 2 stays 2.
            if(defaultMode != null && mode == 0){
                // no state delivered: fall back to the given default
                mode = defaultMode;
            }
            prefix = isDoc?"Doc/":"DocShip/";
            String shipmentRef01 = shipmentParams.findValueAsString(prefix + "162", "");
            String shipmentRef02 = shipmentParams.findValueAsString(prefix + "177", "");
            String productName = shipmentParams.findValueAsString(prefix + "188", "");
            String quantity = shipmentParams.findValueAsString(prefix + "170", "0");
            String deliveryNoteNumber = shipmentParams.findValueAsString(prefix + "174", "0");
            String numberPallets = shipmentParams.findValueAsString(prefix + "186", "0");
            String palletType = shipmentParams.findValueAsString(prefix + "175", "");
            String tempMin = shipmentParams.findValueAsString(prefix + "179", "");
            // Tag 27_3 is read both as the info link and as name1.
            String infoLink = shipmentParams.findValueAsString(prefix + "27_3", "");
            String extInfo2 = shipmentParams.findValueAsString(prefix + "166", "");
            String note1 = shipmentParams.findValueAsString(prefix + "171", "");
            String note2 = shipmentParams.findValueAsString(prefix + "27_5", "");
            String productScanCode = shipmentParams.findValueAsString(isDoc?"Scancode":"shipmentScancode", "");
            String name1 = shipmentParams.findValueAsString(prefix + "27_3", "");
            String name2 = shipmentParams.findValueAsString(prefix + "27_4", "");
            String country = shipmentParams.findValueAsString(prefix + "27_8", "");
            String zip = shipmentParams.findValueAsString(prefix + "27_9", "");
            String town = shipmentParams.findValueAsString(prefix + "27_6", "");
            String sendNr1 = shipmentParams.findValueAsString(prefix + "165", "");
            int positionsNr = Integer.parseInt(shipmentParams.findValueAsString(prefix + "172", "0"));

            shipment.setUniqueId(feature);
            shipment.setType(shipmentType);
            shipment.setStatus(mode);
            shipment.setProductBarcode(productScanCode);
            shipment.setNumberPallets(numberPallets);
            shipment.setPalletType(palletType);
            shipment.setName1(name1);
            shipment.setName2(name2);
            shipment.setCountry(country);
            shipment.setZIP(zip);
            shipment.setTown(town);
            shipment.setProductName(productName);
            shipment.setShipmentRef01(shipmentRef01);
            shipment.setShipmentRef02(shipmentRef02);
            shipment.setQuantity(Double.parseDouble(quantity));
            shipment.setDeliveryNoteNumber(deliveryNoteNumber);
            shipment.setSendungNr1(sendNr1);
            shipment.setPositionsNr(positionsNr);

            shipment.setTempMin(tempMin);
            shipment.setTempMax(null);
            shipment.setCustomerShipmentType(Shipment.CustomerShipmentType.VIEW_TYPE_HARTMANN);
            shipment.setInfoLink((infoLink!=null && infoLink.length()>0) ? infoLink : null, mContext.getString(R.string.leclerc_stop_info_link) + " " + mContext.getString(R.string.sl_hm_delivery_note));
            shipment.setNote(note1);
            shipment.setExtInfo(note2);
            shipment.setExtInfo2(extInfo2);

            return shipment;
        }
        return null;
    }



    private Task createTaskArrived(String stopId, Set<Integer> possibleStepStates) {
        // The task state comes from the acks. The task is compulsory and does not allow problem
        // reports.
        TaskContext context = createTaskContextArrived(stopId, possibleStepStates);
        int curState = context.getTaskState(possibleStepStates);
        Task task = context.createTask(128, Task.Mode.CONFIRM_COMPLETE, curState, mContext.getResources().getString(R.string.job_arrived), "", "");
        task.setSuppressProblems(true);
        task.setCompulsory(true);
        mState.taskContexts.put(context.getTaskId(), context);
        return task;
    }


    private TaskContext createTaskContextArrived(String stopId, Set<Integer> possibleStepStates) {
        TaskContext context = new TaskContext(mState, String.valueOf("arrived"), Long.parseLong(stopId), mTaskStatusChangeCallback, 6, 6, 0, 5, mAckDocumentFormatter);
        // Once ack 6 was sent, the arrival checklist is empty. Otherwise it offers an optional
        // pager-number field.
        if(possibleStepStates.contains(6)) {
            context.setCheckList(new ArrayList<ChecklistItem>());
        } else {
            ArrayList<ChecklistItem> list = new ArrayList<>();
            list.add(ChecklistItem.createInstance("pager_number", 0, mContext.getString(R.string.tourstop_pager_nr), ChecklistItem.ValueType.STRING, null, false, null));
            context.setCheckList(list, true);
        }
        return context;
    }


    private FvDataList findAckHistoryDoc(FvDataList historyList, String state){
        // If several history entries carry the same state, the DocAck of the last one wins. The
        // result is null when there is no history or no match.
        if(historyList == null) {
            return null;
        }
        FvDataList subItems = historyList.getItem("SubItems", FvDataList.class);
        if(subItems == null) {
            return null;
        }
        FvDataList rv = null;
        for (IFvData item : subItems) {
            if (item instanceof FvDataList) {
                FvDataList subItemList = (FvDataList) item;
                String ackState = subItemList.getValueAsString("ackState", "n/a");
                if(ackState.equals(state))  {
                    rv = subItemList.getItem("DocAck", FvDataList.class);
                }
            }
        }
        return rv;
    }


    public String getTourTypeLabel(Integer jobType) {
        // Types without their own label, including 1002, show the generic tour label. A null
        // jobType would throw on unboxing.
        String tourTypeLabel;
        switch (jobType) {
            case 1003:
                tourTypeLabel = mContext.getString(R.string.sl_hm_cold);
                break;
            case 1004:
                tourTypeLabel = mContext.getString(R.string.sl_hm_pharma);
                break;
            case 1005:
                tourTypeLabel = mContext.getString(R.string.sl_hm_trocken);
                break;
            case 1006:
                tourTypeLabel = mContext.getString(R.string.sl_hm_coil);
                break;
            case 1002:
            default:
                tourTypeLabel = mContext.getString(R.string.tour);
                break;
        }
        return tourTypeLabel;
    }



    @Override
    public String createTourName(FvDataList doc, String prefix, String tourName) {
        String content = null;
        if(doc != null) {
            String jobType = doc.getValueAsString("tourJobtypID", "1002");
            if(jobType.isEmpty()) {
                jobType = "1002";
            }
            String tourTypeLabel = getTourTypeLabel(Integer.parseInt(jobType));
            String docPrefix = prefix != null ? prefix : "Doc";
            String tourReference = doc.findValueAsString(docPrefix + "/188", "");
            if(!TextUtils.isEmpty(tourReference)) {
                if(tourTypeLabel != null) {
                    tourTypeLabel = tourTypeLabel + "-";
                }else {
                    tourTypeLabel = "";
                }
                content = tourTypeLabel + tourReference;
            }
        }
        return (content != null) ? content : super.createTourName(doc, prefix, tourName);
    }


    protected ArrayList<ChecklistItemWrapper> createLoadSecuringChecklist() {
        // One compulsory dropdown offering select, OK and not-OK.
        ArrayList<ChecklistItemWrapper> list = new ArrayList<>();
        int[] dropDownItems = {R.string.spinner_please_select_option, R.string.spinner_ok, R.string.spinner_nok};
        list.add(new ChecklistItemWrapper("dc_ladungssicherung", R.string.depcheck_load_securing, R.string.depcheck_load_securing_desc, ChecklistItem.ValueType.DROPDOWN_ADVANCED, null, true, dropDownItems, mContext));
        return list;
    }


    private Set<String> createDeliveryNoteNumberList(FvDataList parameters) {
        // A missing number is added as "0", and the set removes duplicates. Example: numbers 100,
        // 100 and one missing give {"100", "0"}.
        FvDataList shipmentList = parameters.getItem("SubItems", FvDataList.class);
        Set<String> nameList = new HashSet<>();
        if(shipmentList != null) {
            for (IFvData item : shipmentList) {
                if (item instanceof FvDataList) {
                    FvDataList itemList = (FvDataList) item;
                    String deliveryNoteNumber = itemList.findValueAsString("DocShip/174", "0");
                    if (deliveryNoteNumber != null) {
                        nameList.add(deliveryNoteNumber);
                    }
                }
            }
        }
        return nameList;
    }

}
