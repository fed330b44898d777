package com.solmetor.lib.proxy.common.appmgr.renderer;
import android.text.TextUtils;

import com.torlerel.android.comp.filesend.AttachmentMetaMsgHelper;
import com.torlerel.android.comp.filesend.IFileSendMgr;
import com.torlerel.rt.core.Trace;
import com.torlerel.rt.core.fvdata.FvDataList;
import com.torlerel.rt.core.fvdata.FvDataString;
import com.torlerel.rt.core.util.StringUtils;
import com.solmetor.lib.proxy.common.appmgr.DropdownChecklistItemHelper;
import com.solmetor.lib.proxy.common.navimgr.INaviMgr;
import com.solmetor.lib_string_res.R;

import eu.ralvara.app.helper.ChecklistItemHelper;
import eu.ralvara.common.model.Attachment;
import eu.ralvara.common.model.ChecklistItem;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class LeclercTourRenderer extends CargoFleetTourRenderer {
    private static final String ID_DEPARTURE_CHECK_TRAILER = "19";
    private static final String ID_DEPARTURE_CHECK_TRAILER_DMG = "29";
    private static final String ID_DEPARTURE_CHECK_TRUCK = "18";
    private static final String ID_DEPARTURE_CHECK_TRUCK_DMG = "28";
    private static final String TAG = "LeclercTourRenderer";
    private static final int MAXLEN_SHIPMENT_ID = 64;
    private static final int MAXLEN_SHIPMENT_RESULTS = 800;

    private static String mDebugMsgActionsAndCreate;
    private static String mDebugMsgChecklist;

    private static final Map<String, String> GOODS_DMG_CSV_CONSTANTS = new HashMap<>();
    private static final Map<String, String> DEPARTURE_CHECK_CSV_CONSTANTS;

    /**
     * Builds a single "Doc" from dmgItems only; items and miItems are ignored. Returns null when
     * dmgItems is null or empty.
     */
    final private AckDocumentFormatter mAckDocProblemFormatter = new AckDocumentFormatter() {
        @Override
        public FvDataList createAckDocument(int docType, ArrayList<ChecklistItem> items, ArrayList<ChecklistItem> dmgItems, ArrayList<ChecklistItem> miItems, String ackUID, String category, String eTradeName, String ackDesc) {
            FvDataList fdCombinedAckDocList = null;
            if (dmgItems != null && !dmgItems.isEmpty()) {
                FvDataList fvDocList = new FvDataList("Doc");
                List<Attachment> attachments = null;
                String leclercReason = "";
                String leclercNote = "";
                String leclercForCarId = "";
                String uniquePhotoIds = "";
                for (ChecklistItem ci : dmgItems) {
                    if (ci.getValueType() == ChecklistItem.ValueType.DROPDOWN) {
                        // A dropdown value is a comma-separated option list in which the chosen
                        // option ends with "*". For example "A,B*,C" gives "B". If several options
                        // are starred, the last one wins. If none is starred, the reason keeps its
                        // earlier value.
                        String[] selectionItems = ci.getValue().split(",");
                        for (String selectionItem : selectionItems) {
                            if (selectionItem.endsWith("*")) {
                                leclercReason = selectionItem.substring(0, selectionItem.length() - 1);
                            }
                        }
                        // The reason is matched against localized string resources. A reason that
                        // matches none of them leaves the code field unchanged, which is empty
                        // unless an earlier dropdown set it.
                        if (!StringUtils.isEmpty(leclercReason)) {
                            if (leclercReason.equals(mContext.getString(R.string.lc_cutomer_not_found))) {
                                leclercForCarId = "671";
                            } else if (leclercReason.equals(mContext.getString(R.string.lc_shipment_refused))) {
                                leclercForCarId = "672";
                            } else if (leclercReason.equals(mContext.getString(R.string.lc_shipment_defective))) {
                                leclercForCarId = "655";
                            } else if (leclercReason.equals(mContext.getString(R.string.lc_misc))) {
                                leclercForCarId = "699";
                            }
                        }
                    } else if (ci.getValueType() == ChecklistItem.ValueType.STRING) {
                        leclercNote = ci.getValue();
                    } else if (ci.getValueType() == ChecklistItem.ValueType.PICTURE) {
                        IFileSendMgr fileSendMgr = (IFileSendMgr) com.torlerel.rt.core.Runtime.getComponent("FiSeMgr");
                        if (fileSendMgr != null) {
                            List<String> photoIds = fileSendMgr.sendFiles(ci.getRefId());
                            // The photo id string is reset for each PICTURE item, so field 174
                            // ends up with the ids of the last picture item only. Attachments, by
                            // contrast, accumulate across all picture items.
                            uniquePhotoIds = "";
                            // At most the first three ids are joined with ";", for example [a, b,
                            // c, d] gives "a;b;c". The attachment metadata still receives every
                            // id.
                            for (int i=0; i<3 && (photoIds.size() > i); i++) {
                                uniquePhotoIds += ((i == 0) ? "" : ";") + photoIds.get(i);
                            }
                            if (photoIds.isEmpty()) {
                                uniquePhotoIds = "";
                            }
                            if (photoIds.size() > 0) {
                                attachments = AttachmentMetaMsgHelper.buildAttachmentsFromRefIds(attachments, photoIds, "Foto",
                                        Attachment.attachmentType.photo, Attachment.attachmentFileType.jpg);
                            }
                        }
                    }
                }
                fvDocList.insertItem(new FvDataString("170", leclercReason));
                fvDocList.insertItem(new FvDataString("171", leclercNote));
                fvDocList.insertItem(new FvDataString("172", leclercForCarId));
                fvDocList.insertItem(new FvDataString("174", uniquePhotoIds));

                fdCombinedAckDocList = new FvDataList("DocsList");
                fdCombinedAckDocList.insertItem(fvDocList);
                // Metadata is sent only if some picture produced attachments. The same
                // seconds-based time goes both into the metadata and into "extEventTime", which
                // ties the two together. For example 1700000000123 ms becomes "1700000000".
                if (attachments != null) {
                    String eventTime = Long.toString(new Date().getTime() / 1000);
                    AttachmentMetaMsgHelper.buildAndSendMetadata(ackUID, category, eTradeName, ackDesc, null, eventTime, attachments);
                    fdCombinedAckDocList.insertItem(new FvDataString("extEventTime", eventTime));
                }
            }
            return fdCombinedAckDocList;
        }
    };

    AckDocumentFormatter mAckDocumentFormatterTourStart_Truck = new AckDocumentFormatter() {

        private boolean includeItemInAckDoc(String checklistItemUID) {
            // Ids starting with "dc_tr_" belong to the trailer. The selector "dc_trailer" does not
            // start with "dc_tr_", so it passes this filter and goes into the CSV part of the
            // truck document.
            return checklistItemUID != null && checklistItemUID.startsWith("dc_") && !checklistItemUID.startsWith("dc_tr_");
        }

        @Override
        public FvDataList createAckDocument(int docType, ArrayList<ChecklistItem> items, ArrayList<ChecklistItem> dmgItems, ArrayList<ChecklistItem> miItems, String ackUID, String ackCat, String linkedTaskUID, String description) {
            FvDataList fvDataDocList = null;
            if (items != null && !items.isEmpty()) {
                String lcDepCheckDoc = "#V2 ";
                String lcMileageString = "";
                String lcVehicleName = "";
                String photoIdList = "";
                String lcDamageString = "";

                for (ChecklistItem ci : items) {
                    // Filtering uses only the part after the last "/": "a/b/dc_photos" gives
                    // "dc_photos". An id without "/" is used whole, because lastIndexOf returns
                    // -1.
                    String uniqueId = ci.getUniqueId().substring(ci.getUniqueId().lastIndexOf("/") + 1);
                    if (! includeItemInAckDoc(uniqueId)) {
                        continue;
                    }
                    // Named fields are matched with endsWith on the full id. Every other kept item
                    // is appended to the "#V2 " CSV string.
                    if (ci.getUniqueId().endsWith("dc_vehicleName")) {
                        lcVehicleName = ci.getValue();
                    } else if (ci.getUniqueId().endsWith("dc_mileageInKm")) {
                        lcMileageString = ci.getValue();
                    } else if (ci.getUniqueId().endsWith("dc_fs_beschreibungBeschaedigung")) {
                        lcDamageString = ci.getValue();
                    } else if (ci.getUniqueId().endsWith("dc_photos")) {
                        // This value only decides whether photos are sent at all. The ids actually
                        // reported come from the file manager under the "dc_truck" reference.
                        photoIdList = ci.getValue();
                    } else {
                        String entry = parseCsvDataItem4DepCheck(ci, uniqueId);
                        lcDepCheckDoc += entry;
                    }
                }

                fvDataDocList = new FvDataList("DocsList");
                FvDataList fvDocList = new FvDataList("Doc");
                fvDataDocList.insertItem(fvDocList);
                if (lcMileageString != null) {
                    fvDocList.insertItem(new FvDataString("165", lcMileageString));
                }
                fvDocList.insertItem(new FvDataString("170", ID_DEPARTURE_CHECK_TRUCK));
                fvDocList.insertItem(new FvDataString("171", lcVehicleName));
                fvDocList.insertItem(new FvDataString("172", lcDepCheckDoc));

                if (! StringUtils.isEmpty(photoIdList)) {
                    IFileSendMgr fSM = (IFileSendMgr) com.torlerel.rt.core.Runtime.getComponent("FiSeMgr");
                    final List<String> photoIds = fSM != null ? fSM.sendFiles("dc_truck") : null;

                    // add all photos available at send creation
                    if (photoIds != null) {
                        String photoIdListToSend = "";
                        // Only the first three ids go into field 175; the attachments carry all of
                        // them.
                        for (int i=0; i<3 && (photoIds.size() > i); i++) {
                            photoIdListToSend += ((i == 0) ? "" : ";") + photoIds.get(i);
                        }
                        if (! StringUtils.isEmpty(photoIdListToSend)) {
                            fvDocList.insertItem(new FvDataString("175", photoIdListToSend));
                        }
                        if (photoIds.size() > 0) {
                            List<Attachment> attachments = AttachmentMetaMsgHelper.buildAttachmentsFromRefIds(null, photoIds, "DC Truck",
                                    Attachment.attachmentType.photo, Attachment.attachmentFileType.jpg);
                            if (attachments != null) {
                                String eventTime = Long.toString(new Date().getTime() / 1000);
                                AttachmentMetaMsgHelper.buildAndSendMetadata(ackUID, ackCat, linkedTaskUID, description, null, eventTime, attachments);
                                fvDataDocList.insertItem(new FvDataString("extEventTime", eventTime));
                            }
                        }
                    }
                }

                // A damage description adds a second "DmgDoc" list. Both lists get the same
                // reference in field 177 so they can be matched.
                if (!StringUtils.isEmpty(lcDamageString)) {
                    String lcTmpDamageRef = getReferenceForMultiPartMacros();
                    fvDocList.insertItem(new FvDataString("177", lcTmpDamageRef));
                    FvDataList fvDmgDocList = new FvDataList("DmgDoc");
                    fvDataDocList.insertItem(fvDmgDocList);
                    if (lcMileageString != null) {
                        fvDmgDocList.insertItem(new FvDataString("165", lcMileageString));
                    }
                    fvDmgDocList.insertItem(new FvDataString("170", ID_DEPARTURE_CHECK_TRUCK_DMG));
                    fvDmgDocList.insertItem(new FvDataString("171", lcVehicleName));
                    fvDmgDocList.insertItem(new FvDataString("172", lcDamageString));
                    fvDmgDocList.insertItem(new FvDataString("177", lcTmpDamageRef));
                }
            }
            return fvDataDocList;
        }
    };

    AckDocumentFormatter mAckDocumentFormatterTourStart_Trailer = new AckDocumentFormatter() {

        private boolean includeItemInAckDoc(String checklistItemUID) {
            // Only vehicle name, mileage and ids starting with "dc_tr" are kept. That prefix also
            // matches the "dc_trailer" selector, which the loop handles first.
            return (checklistItemUID != null) && (checklistItemUID.equals("dc_vehicleName")
                    || checklistItemUID.equals("dc_mileageInKm")
                    || checklistItemUID.startsWith("dc_tr"));
        }

        @Override
        public FvDataList createAckDocument(int docType, ArrayList<ChecklistItem> items, ArrayList<ChecklistItem> dmgItems, ArrayList<ChecklistItem> miItems, String ackUID, String ackCat, String linkedTaskUID, String description) {
            FvDataList fvDataDocList = null;
            if (items != null && !items.isEmpty()) {
                boolean usesTrailer = false;
                String lcDepCheckDoc = "#V2 ";
                String lcMileageString = "";
                String lcVehicleName = "";
                String lcTrailerName = "";
                String photoListTrailer = "";
                String lcDamageString = "";

                for (ChecklistItem ci : items) {
                    String uniqueId = ci.getUniqueId().substring(ci.getUniqueId().lastIndexOf("/") + 1);
                    if (! includeItemInAckDoc(uniqueId)) {
                        continue;
                    }
                    // The trailer selector counts as "used" only when its dropdown index is
                    // exactly 1. Any other index ends the loop, and the method then returns null.
                    // Items listed before the selector have already been collected, but they are
                    // dropped along with everything else.
                    if (uniqueId.equals("dc_trailer")) {
                        usesTrailer = ChecklistItemHelper.getSelectedItemIdxFromDropdown(ci) == 1;
                        if (! usesTrailer) {
                            // skip all remaining items and abort
                            break;
                        }
                        // The continue keeps the selector itself out of the CSV string in the
                        // trailer document.
                        continue;
                    }
                    if (ci.getUniqueId().endsWith("dc_mileageInKm")) {
                        lcMileageString = ci.getValue();
                    } else if (uniqueId.equals("dc_vehicleName")) {
                        lcVehicleName = ci.getValue();
                    } else if (uniqueId.equals("dc_tr_trailerName")) {
                        lcTrailerName = ci.getValue();
                    } else if (ci.getUniqueId().endsWith("dc_tr_fs_beschreibungBeschaedigung")) {
                        lcDamageString = ci.getValue();
                    } else if (ci.getUniqueId().endsWith("dc_tr_photos")) {
                        photoListTrailer = ci.getValue();
                    } else {
                        String entry = parseCsvDataItem4DepCheck(ci, uniqueId);
                        lcDepCheckDoc += entry;
                    }
                }

                // When no trailer is selected, or the checklist has no selector, the result stays
                // null.
                if (usesTrailer) {
                    fvDataDocList = new FvDataList("DocsList");
                    FvDataList fvDocList = new FvDataList("Doc");
                    fvDataDocList.insertItem(fvDocList);
                    if (lcMileageString != null) {
                        fvDocList.insertItem(new FvDataString("165", lcMileageString));
                    }
                    fvDocList.insertItem(new FvDataString("170", ID_DEPARTURE_CHECK_TRAILER));
                    fvDocList.insertItem(new FvDataString("171", lcVehicleName));
                    fvDocList.insertItem(new FvDataString("172", lcDepCheckDoc));
                    fvDocList.insertItem(new FvDataString("174", lcTrailerName));

                    if (! StringUtils.isEmpty(photoListTrailer)) {
                        IFileSendMgr fSM = (IFileSendMgr) com.torlerel.rt.core.Runtime.getComponent("FiSeMgr");
                        // Photos are fetched under the "dc_trailer" reference regardless of the
                        // ids held in photoListTrailer.
                        final List<String> photoIds = fSM != null ? fSM.sendFiles("dc_trailer") : null;

                        // add all photos available at send creation
                        if (photoIds != null) {
                            String photoIdListToSend = "";
                            for (int i=0; i<3 && (photoIds.size() > i); i++) {
                                photoIdListToSend += ((i == 0) ? "" : ";") + photoIds.get(i);
                            }
                            if (!StringUtils.isEmpty(photoIdListToSend)) {
                                fvDocList.insertItem(new FvDataString("175", photoIdListToSend));
                            }
                            if (photoIds.size() > 0) {
                                List<Attachment> attachments = AttachmentMetaMsgHelper.buildAttachmentsFromRefIds(null, photoIds, "DC Trailer",
                                        Attachment.attachmentType.photo, Attachment.attachmentFileType.jpg);
                                if (attachments != null) {
                                    String eventTime = Long.toString(new Date().getTime() / 1000);
                                    AttachmentMetaMsgHelper.buildAndSendMetadata(ackUID, ackCat, linkedTaskUID, description, null, eventTime, attachments);
                                    fvDataDocList.insertItem(new FvDataString("extEventTime", eventTime));
                                }
                            }
                        }
                    }

                    if (!StringUtils.isEmpty(lcDamageString)) {
                        String lcTmpDamageRef = getReferenceForMultiPartMacros();
                        fvDocList.insertItem(new FvDataString("177", lcTmpDamageRef));
                        FvDataList fvDmgDocList = new FvDataList("DmgDoc");
                        fvDataDocList.insertItem(fvDmgDocList);
                        if (lcMileageString != null) {
                            fvDmgDocList.insertItem(new FvDataString("165", lcMileageString));
                        }
                        fvDmgDocList.insertItem(new FvDataString("170", ID_DEPARTURE_CHECK_TRAILER_DMG));
                        fvDmgDocList.insertItem(new FvDataString("171", lcVehicleName));
                        fvDmgDocList.insertItem(new FvDataString("172", lcDamageString));
                        fvDmgDocList.insertItem(new FvDataString("174", lcTrailerName));
                        fvDmgDocList.insertItem(new FvDataString("177", lcTmpDamageRef));
                    }
                }
            }
            return fvDataDocList;
        }
    };

    AckDocumentFormatter mAckDocumentFormatterGoodsDmgReport = new AckDocumentFormatter() {
        @Override
        public FvDataList createAckDocument(int docType, ArrayList<ChecklistItem> items, ArrayList<ChecklistItem> dmgItems, ArrayList<ChecklistItem> miItems, String ackUID, String ackCat, String linkedTaskUID, String description) {
            // Unlike the other formatters, this one always returns a "DocsList", even when no item
            // produced an entry.
            IFileSendMgr fSM = (IFileSendMgr) com.torlerel.rt.core.Runtime.getComponent("FiSeMgr");
            List<ChecklistItem> checklistItems = items;
            List<Attachment> attachments = null;
            String fvLeclercDamageReport = "#V2 ";
            String lcTmpDamageRef = "";
            for (ChecklistItem ci : checklistItems) {
                // The default branch comes first in this switch, so its break is what keeps it
                // from falling through into the PICTURE case. Every value type other than PICTURE
                // and SIGNATURE is handled here.
                switch (ci.getValueType()) {
                    default:
                        String checklistItemValue = ci.getValue() != null ? ci.getValue() : "";
                        // The selected dropdown text is mapped to the neutral keys reason1 to
                        // reason6 through localized strings. The key is then looked up in
                        // GOODS_DMG_CSV_CONSTANTS.
                        if (ci.getValueType() == ChecklistItem.ValueType.DROPDOWN) {
                            checklistItemValue = new DropdownChecklistItemHelper(ci.getValue()).getSelectedItemValue(mContext);

                            if (checklistItemValue.equals(mContext.getString(R.string.drvtask_lc_dr_cause_of_loss_4))) {
                                checklistItemValue = "reason1";
                            } else if (checklistItemValue.equals(mContext.getString(R.string.drvtask_lc_dr_cause_of_loss_6))) {
                                checklistItemValue = "reason2";
                            } else if (checklistItemValue.equals(mContext.getString(R.string.drvtask_lc_dr_cause_of_loss_10))) {
                                checklistItemValue = "reason3";
                            } else if (checklistItemValue.equals(mContext.getString(R.string.drvtask_lc_dr_cause_of_loss_11))) {
                                checklistItemValue = "reason4";
                            } else if (checklistItemValue.equals(mContext.getString(R.string.drvtask_lc_dr_cause_of_loss_12))) {
                                checklistItemValue = "reason5";
                            } else if (checklistItemValue.equals(mContext.getString(R.string.drvtask_lc_dr_cause_of_loss_9))) {
                                checklistItemValue = "reason6";
                            }
                        }
                        // Values found in the map are written as their mapped text, all others as
                        // typed. Each entry has the form "key:value;", giving for example "#V2
                        // k1:v1;k2:v2;". Concatenating a key missing from the map writes the text
                        // "null".
                        if (GOODS_DMG_CSV_CONSTANTS.get(checklistItemValue) != null) {
                            fvLeclercDamageReport += GOODS_DMG_CSV_CONSTANTS.get(getCsvKeySubstring(ci.getUniqueId())) + ":" + GOODS_DMG_CSV_CONSTANTS.get(checklistItemValue) + ";";
                        }
                        else {
                            fvLeclercDamageReport += GOODS_DMG_CSV_CONSTANTS.get(getCsvKeySubstring(ci.getUniqueId())) + ":" + checklistItemValue  + ";";
                        }
                        break;
                    case PICTURE: {
                        // The shared reference is taken from the first picture or signature item
                        // that yields a non-empty one.
                        if (TextUtils.isEmpty(lcTmpDamageRef)) {
                            lcTmpDamageRef = extractReference(ci.getRefId());
                        }
                        if (fSM != null) {
                            List<String> photoIds = fSM.sendFiles(ci.getRefId());
                            final int cntPhotos = photoIds.size();
                            String photoTitle = GOODS_DMG_CSV_CONSTANTS.get(getCsvKeySubstring(ci.getUniqueId()));
                            photoTitle = photoTitle != null ? photoTitle : ci.getName();
                            // Picture entries record how many files were sent, for example
                            // "title:3;". Only the written title is cleaned and shortened; the
                            // attachment keeps the raw title.
                            fvLeclercDamageReport += cleanAndShortenTitle(photoTitle) + ":" + cntPhotos + ";";
                            if (photoIds.size() > 0) {
                                attachments = AttachmentMetaMsgHelper.buildAttachmentsFromRefIds(attachments, photoIds, photoTitle,
                                        Attachment.attachmentType.photo, Attachment.attachmentFileType.jpg);
                            }
                        }
                        break;
                    }
                    case SIGNATURE: {
                        if (TextUtils.isEmpty(lcTmpDamageRef)) {
                            lcTmpDamageRef = extractReference(ci.getRefId());
                        }
                        if (fSM != null) {
                            List<String> photoIds = fSM.sendFiles(ci.getRefId());
                            // Signature entries record the first returned id rather than a count.
                            final String cntPhotos = photoIds.get(0);
                            String photoTitle = GOODS_DMG_CSV_CONSTANTS.get(getCsvKeySubstring(ci.getUniqueId()));
                            photoTitle = photoTitle != null ? photoTitle : ci.getName();
                            fvLeclercDamageReport += cleanAndShortenTitle(photoTitle) + ":" + cntPhotos + ";";
                            if (photoIds.size() > 0) {
                                attachments = AttachmentMetaMsgHelper.buildAttachmentsFromRefIds(attachments, photoIds, photoTitle,
                                        Attachment.attachmentType.signature, Attachment.attachmentFileType.png);
                            }
                        }
                        break;
                    }
                }
            }

            FvDataList fvDataDocList = new FvDataList("DocsList");
            FvDataList fvDocList = new FvDataList("Doc");
            fvDataDocList.insertItem(fvDocList);

            if (attachments != null) {
                String eventTime = Long.toString(new Date().getTime() / 1000);
                AttachmentMetaMsgHelper.buildAndSendMetadata(ackUID, ackCat, linkedTaskUID, description, null, eventTime, attachments);
                fvDataDocList.insertItem(new FvDataString("extEventTime", eventTime));
            }

            fvDocList.insertItem(new FvDataString("170", String.valueOf(25)));
            fvDocList.insertItem(new FvDataString("172", fvLeclercDamageReport));

            // Field 177 stays empty when the checklist has no picture or signature item.
            fvDocList.insertItem(new FvDataString("177", lcTmpDamageRef));
            return fvDataDocList;
        }
    };

    AckDocumentFormatter mAckDocumentFormatterLeclercLHM = new AckDocumentFormatter() {
        @Override
        public FvDataList createAckDocument(int docType, ArrayList<ChecklistItem> items, ArrayList<ChecklistItem> dmgItems, ArrayList<ChecklistItem> miItems) {
            List<ChecklistItem> checklistItems = items;
            if (checklistItems != null && !checklistItems.isEmpty()) {
                FvDataList fvDataDocList = new FvDataList("Doc");
                String lhmValuesList = "";
                for (ChecklistItem ci : checklistItems) {
                    if (ci.getValueType() == ChecklistItem.ValueType.LHM_UP_DWN) {
                        // Only LHM_UP_DWN items with at least one filled value are written, and an
                        // empty side becomes "0". Triplets are joined flat with commas, for
                        // example "idA,2,0,idB,0,5". An empty result string is still inserted.
                        if (!StringUtils.isEmpty(ci.getValue()) || !StringUtils.isEmpty(ci.getValue2())) {
                            lhmValuesList += (StringUtils.isEmpty(lhmValuesList) ? "" : ",") + getLeclercLhmAckIdFromUniqueId(ci.getUniqueId()) + "," +
                                    (StringUtils.isEmpty(ci.getValue()) ? "0" : ci.getValue()) + "," + (StringUtils.isEmpty(ci.getValue2()) ? "0" : ci.getValue2());
                        }
                    }
                }
                fvDataDocList.insertItem(new FvDataString("170", lhmValuesList));
                return fvDataDocList;
            }
            return null;
        }
    };

    private final TaskStatusChangeCallback mDepInfoStatusChangeCallback = new TaskStatusChangeCallback() {

        @Override
        public synchronized int onStatusChange(TaskContext taskContext, int status) {
            final ArrayList<ChecklistItem> checklistItems = taskContext.getTask().getChecklist();
            final String stopID = String.valueOf(taskContext.jobID);
            // On status 3 the stop is completed before any active route is cancelled and the stop
            // id text is cleared.
            if (status == 3) {
                completeTourStop(stopID, checklistItems);

                INaviMgr naviMgr = (INaviMgr) com.torlerel.rt.core.Runtime.getComponent("NaviMgr");
                if (naviMgr != null) {
                    naviMgr.cancelRouteIfActive();
                }
                setStopIdText2DataMgr("");
            }

            // -42 is returned for a stop task without a StopContext. A non-numeric tourID in the
            // context makes Integer.parseInt throw NumberFormatException.
            int tourID = -42; // value may be changed in the below cases

            if (taskContext.isTourTask) {
                tourID = (int) taskContext.jobID;
            } else {
                StopContext stopContext = mState.stopContexts.get(stopID);
                if (stopContext != null) {
                    tourID = Integer.parseInt(stopContext.tourID);
                } else {
                    Trace.e(TAG, "onStatusChange called for stop task without a StopContext");
                }
            }
            return tourID;
        }

    };

}
