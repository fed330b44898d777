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

import j$.util.Objects;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class HartmannTourRenderer extends CargoFleetTourRenderer {

    public static final String DEP_CHECK_REFID_MSG = "depcheck_";

    /**
     * Written to tag 170 to tell the truck and trailer departure-check documents apart.
     */
    private static final String ID_DEPARTURE_CHECK_TRUCK = "18";
    private static final String ID_DEPARTURE_CHECK_TRAILER = "19";

    private static final String TAG = "HartmannTourRenderer";

    private final DriverTask.DriverTaskType mDriverTaskType = DriverTask.DriverTaskType.DEPARTURE_CHECK;

    private final static String default_tourtype = "1002";

    private final static Map<String, String> DEPARTURE_CHECK_CSV_CONSTANTS = new HashMap<>();

    private final static Map<String, String> GOODS_DMG_CSV_CONSTANTS;

    private final static Map<String, Integer> GOODS_DMG_CSV_REASONS_REVERSE;


    /**
     * Builds the problem acknowledgement: the selected reason (170), remarks (171), reason code
     * (172) and up to three photo refs (174).
     */
    private final AckDocumentFormatter mAckDocProblemFormatter = new AckDocumentFormatter() {
        @Override
        public FvDataList createAckDocument(int unusedDocumentType, ArrayList<ChecklistItem> allItems, ArrayList<ChecklistItem> problemItems,
                                            ArrayList<ChecklistItem> notChecklistItems,
                                            String docType, String docInFrom, String docKind, String docSubject) {
            // No problem items means no document, even if other items carry values.
            if (problemItems == null || problemItems.isEmpty()) {
                return null;
            }
            FvDataList doc = new FvDataList("Doc");
            List<Attachment> listAttachments = null;
            String problemStr = "";
            String remarks = "";
            String problemCode = "";
            String attachIds = "";
            // problemStr, remarks and problemCode are not reset per item, so when several items
            // share a value type the last one wins.
            for (ChecklistItem item : problemItems) {
                if (item.getValueType() == ChecklistItem.ValueType.DROPDOWN_ADVANCED) {
                    // the selected entry is marked with a trailing '*'
                    String[] values = item.getValue().split(",");
                    // If several entries carry '*', the last one wins. If none does, problemStr
                    // keeps its value from an earlier item. For example, "a,b*,c" gives "b".
                    for (String s : values) {
                        if (s.endsWith("*")) {
                            problemStr = s.substring(0, s.length() - 1);
                        }
                    }
                    // The text is compared with localized resource strings. A text that matches
                    // none of them leaves problemCode empty.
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
                    if (mgr != null) {
                        // only use the first 3 attachments!
                        List<String> listRef = mgr.sendFiles(item.getRefId());
                        // attachIds is reset for each picture item, so only the last picture
                        // item's ids reach tag 174. The attachment list, however, is handed on
                        // from one picture item to the next.
                        attachIds = "";
                        // Only the first three refs are joined. For example, refs a,b,c,d,e give
                        // "a;b;c", and a single ref gives no separator.
                        for (int attachId = 0; attachId < 3 && listRef.size() > attachId; attachId++) {
                            attachIds = attachIds + (attachId == 0 ? "" : ";") + listRef.get(attachId);
                        }
                        if (listRef.isEmpty()) {
                            attachIds = "";
                        }
                        // Metadata is built from every returned ref, not only the first three
                        // written to tag 174.
                        if (listRef.size() > 0) {
                            listAttachments = AttachmentMetaMsgHelper.buildAttachmentsFromRefIds(listAttachments, listRef, "Foto",
                                    Attachment.attachmentType.photo, Attachment.attachmentFileType.jpg);
                        }
                    }
                }
            }
            // Tags 170 to 174 are always written, as empty strings when nothing was found. Tag 173
            // is never set here.
            doc.insertItem(new FvDataString("170", problemStr));
            doc.insertItem(new FvDataString("171", remarks));
            doc.insertItem(new FvDataString("172", problemCode));
            doc.insertItem(new FvDataString("174", attachIds));
            FvDataList docsList = new FvDataList("DocsList");
            docsList.insertItem(doc);
            // extEventTime is only added when some picture item produced attachments.
            if (listAttachments != null) {
                // Whole seconds since the epoch; for example, 1700000000123 ms gives "1700000000".
                // The same string goes into the metadata and into the docs list, so both carry one
                // time.
                String extEventTime = Long.toString(new Date().getTime() / 1000L);
                AttachmentMetaMsgHelper.buildAndSendMetadata(docType, docInFrom, docKind, docSubject, null, extEventTime, listAttachments);
                docsList.insertItem(new FvDataString("extEventTime", extEventTime));
            }
            return docsList;
        }
    };

    /**
     * Builds the truck departure-check document: vehicle name (171), item CSV (172) and photo refs
     * (175).
     */
    AckDocumentFormatter mAckDocumentFormatterTourStart_Truck = new AckDocumentFormatter() {
        // truck items only, trailer items ("dc_tr_") are left out
        private boolean includeItemInAckDoc(String csvKey) {
            // "dc_trailer" does not start with "dc_tr_", so the trailer dropdown passes this
            // filter and ends up in the truck's item string.
            return csvKey != null && csvKey.startsWith("dc_") && !csvKey.startsWith("dc_tr_");
        }

        @Override
        public FvDataList createAckDocument(int unusedDocumentType, ArrayList<ChecklistItem> allItems, ArrayList<ChecklistItem> problemItems,
                                            ArrayList<ChecklistItem> notChecklistItems,
                                            String docType, String docInFrom, String docKind, String docSubject) {
            // An empty checklist yields no document.
            if (allItems == null || allItems.isEmpty()) {
                return null;
            }
            String itemsStr = "#HM ";
            String vehicleName = "";
            String damagePhotos = "";
            String cabCleaningPic = "";
            for (ChecklistItem item : allItems) {
                // The CSV key is the part after the last '/'. For example, "a/b/dc_brakes" gives
                // "dc_brakes", and an id without '/' is used whole.
                String csvKey = item.getUniqueId().substring(item.getUniqueId().lastIndexOf("/") + 1);
                if (includeItemInAckDoc(csvKey) && item.getValueType() != ChecklistItem.ValueType.TEXT_VIEW) {
                    if (item.getUniqueId().endsWith("dc_vehicleName")) {
                        vehicleName = item.getValue();
                    } else if (item.getUniqueId().endsWith("dc_photos")) {
                        damagePhotos = item.getValue();
                    } else if (item.getUniqueId().endsWith("dc_cab_cleaning_pic")) {
                        cabCleaningPic = item.getValue();
                    } else {
                        // Every remaining item is appended after the "#HM " prefix, in list order.
                        itemsStr = itemsStr + parseCsvDataItem4DepCheck(item, csvKey);
                    }
                }
            }
            FvDataList docsList = new FvDataList("DocsList");
            FvDataList doc = new FvDataList("Doc");
            docsList.insertItem(doc);
            doc.insertItem(new FvDataString("170", ID_DEPARTURE_CHECK_TRUCK));
            doc.insertItem(new FvDataString("171", vehicleName));
            doc.insertItem(new FvDataString("172", itemsStr));
            String extEventTime = Long.toString(new Date().getTime() / 1000L);
            // null means no photo group returned refs. It stays null and tag 175 is left out.
            String attachIds = null;
            if (!StringUtils.isEmpty(damagePhotos)) {
                IFileSendMgr mgr = (IFileSendMgr) com.torlerel.rt.core.Runtime.getComponent("FiSeMgr");
                // Files are requested by a fixed group name, not by the item's ref id.
                List<String> listRef = (mgr != null) ? mgr.sendFiles("dc_truck") : null;
                if (listRef != null) {
                    // only use the first 3 attachments!
                    attachIds = "";
                    for (int attachId = 0; attachId < 3 && listRef.size() > attachId; attachId++) {
                        attachIds = attachIds + (attachId == 0 ? "" : ";") + listRef.get(attachId);
                    }
                    // Metadata gets the full ref list, while attachIds holds at most the first
                    // three.
                    if (listRef.size() > 0) {
                        List<Attachment> listAttachments = AttachmentMetaMsgHelper.buildAttachmentsFromRefIds(null, listRef,
                                "Schaden an Zugmaschine", Attachment.attachmentType.photo, Attachment.attachmentFileType.jpg);
                        if (listAttachments != null) {
                            AttachmentMetaMsgHelper.buildAndSendMetadata(docType, docInFrom, docKind, docSubject, null, extEventTime, listAttachments);
                        }
                    }
                }
            }
            if (!StringUtils.isEmpty(cabCleaningPic)) {
                IFileSendMgr mgr = (IFileSendMgr) com.torlerel.rt.core.Runtime.getComponent("FiSeMgr");
                List<String> listRef = (mgr != null) ? mgr.sendFiles("dc_cab") : null;
                if (listRef != null) {
                    if (attachIds == null) {
                        attachIds = "";
                    }
                    for (int attachId = 0; attachId < 3 && listRef.size() > attachId; attachId++) {
                        // Later photo groups test for an empty string instead of index 0, so their
                        // ids join the earlier groups with ';'. For example, damage refs ["a","b"]
                        // and cab refs ["c"] give "a;b;c". Each group adds at most 3 ids.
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
            // Tag 175 and extEventTime are only added when at least one id was collected. Groups
            // that returned empty lists leave "" and are skipped.
            if (!StringUtils.isEmpty(attachIds)) {
                doc.insertItem(new FvDataString("175", attachIds));
                docsList.insertItem(new FvDataString("extEventTime", extEventTime));
            }
            return docsList;
        }
    };

    /**
     * Builds the trailer departure-check document, or returns null when no trailer was chosen.
     */
    AckDocumentFormatter mAckDocumentFormatterTourStart_Trailer = new AckDocumentFormatter() {
        private boolean includeItemInAckDoc(String csvKey) {
            // The "dc_tr" prefix, with no trailing underscore, matches both "dc_trailer" and every
            // "dc_tr_" item. The vehicle name is the only other item allowed.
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
            // Also reached when the checklist has no "dc_trailer" item at all.
            if (!hasTrailer) {
                return null;
            }
            FvDataList docsList = new FvDataList("DocsList");
            FvDataList doc = new FvDataList("Doc");
            docsList.insertItem(doc);
            doc.insertItem(new FvDataString("170", ID_DEPARTURE_CHECK_TRAILER));
            doc.insertItem(new FvDataString("171", vehicleName));
            doc.insertItem(new FvDataString("172", itemsStr));
            // Only the trailer document fills tag 174, with the trailer name.
            doc.insertItem(new FvDataString("174", trailerName));
            String extEventTime = Long.toString(new Date().getTime() / 1000L);
            String attachIds = null;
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
        // All tags and CSV tokens are read before the first item is added, so a missing tag or a
        // failed lookup adds no items at all rather than a partial list.
        try {
            if (doc == null) {
                // A null document is turned into an exception so that the catch below handles it
                // like any other unreadable document.
                throw new NullPointerException();
            }
            String date_time = doc.getItemOrThrow("171").getValue();
            String goodsDamageCsv = doc.getItemOrThrow("172").getValue();
            Map<String, String> csvConstants = GOODS_DMG_CSV_CONSTANTS;
            String amount_and_content = splitStrToken172(goodsDamageCsv, csvConstants.get(getCsvKeySubstring("amount_and_content")));
            String goods_damage_position = splitStrToken172(goodsDamageCsv, csvConstants.get(getCsvKeySubstring("goods_damage_position")));
            String goods_damage_reason = getStringFromDropdownItemConst(splitStrToken172(goodsDamageCsv,
                    csvConstants.get(getCsvKeySubstring("goods_damage_reason"))));
            String goods_damage_time = getStringFromDropdownItemConst(splitStrToken172(goodsDamageCsv,
                    csvConstants.get(getCsvKeySubstring("goods_damage_time"))));
            String further_additions = splitStrToken172(goodsDamageCsv, csvConstants.get(getCsvKeySubstring("further_additions")));
            // Only the exact token "yes" shows as yes. A missing token or any other value shows as
            // no.
            String damaged_reported_on_delivery_note = (Objects.equals(splitStrToken172(goodsDamageCsv,
                    csvConstants.get(getCsvKeySubstring("damage_reported_on_delivery_note"))), "yes"))
                    ? mContext.getString(R.string.yes) : mContext.getString(R.string.no);

            // The second argument fixes the display order, 0 to 8.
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
            // The picture and signature rows always show the "sent" text, whatever the document
            // holds.
            productItems.add(ChecklistItem.createDummy("gr_picture", 7,
                    mContext.getString(R.string.depcheck_damage_pic), ChecklistItem.ValueType.STRING, mContext.getString(R.string.cli_photos_sent), false));
            productItems.add(ChecklistItem.createDummy("gr_signature", 8,
                    mContext.getString(R.string.signature), ChecklistItem.ValueType.STRING, mContext.getString(R.string.cli_signature_sent), false));
        } catch (Exception e) {
            // an incomplete document yields no items
        }
    };
}
