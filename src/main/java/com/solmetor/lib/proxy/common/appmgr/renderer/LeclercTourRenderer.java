/*
 * Turns server job data into the driver app's tour model and turns the driver's answers back into
 * acknowledgement documents. createTour reads the first tour of the job state and builds a stop
 * for each job of types 20 to 25, plus tour-start and tour-end tasks. Every TourContext,
 * StopContext and TaskContext goes into the shared mState maps, where the status-change callbacks
 * find them again by id. handleChecklistItemWithResult rebuilds the departure-check and stop-info
 * checklists when a controlling answer changes. The formatters and completeTourStop package the
 * answers, hand photos and signatures to the file-send component, and send the acks through
 * sendAllMissingAcks.
 */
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
import com.torlerel.rt.core.event.AppEvent;
import com.torlerel.rt.core.msg.ETFMessage;
import com.torlerel.rt.core.msg.IAppEventSender;
import com.torlerel.rt.core.msg.Messaging;
import com.torlerel.rt.core.transaction.TransactionManager;
import eu.ralvara.common.model.TourStop;
import android.content.Context;
import com.torlerel.android.util.DateTimeUtils;
import com.torlerel.rt.core.fvdata.IFvData;
import com.solmetor.lib.proxy.common.appmgr.TourRenderer;
import com.solmetor.lib.proxy.common.couplingctrl.ICouplingCtrl;
import eu.ralvara.common.model.CouplingRequest;
import eu.ralvara.common.model.ListItem;
import eu.ralvara.common.model.Task;
import eu.ralvara.common.model.Tour;
import com.torlerel.rt.core.fvdata.FvDataException;
import eu.ralvara.common.model.Consignment;
import eu.ralvara.common.model.Shipment;
import eu.ralvara.common.model.ShipmentState;
import eu.ralvara.common.model.ShipmentStates;
import java.util.Set;
import android.content.SharedPreferences;
import android.text.Html;
import androidx.preference.PreferenceManager;
import com.torlerel.android.comp.messages.ExtMessageHelper;
import com.solmetor.lib.proxy.common.appmgr.QueryUtilities;
import eu.ralvara.common.model.DriverAction;
import eu.ralvara.common.model.TaskResult;
import java.util.HashSet;
import java.util.Iterator;
import java.util.concurrent.Future;

/**
 * Specialises the superclass renderer. It replaces the tour, stop and task layout, the
 * departure-check and goods-damage documents and the stop-completion upload. Methods it does not
 * override, such as sendAllMissingAcks, disableTourTask and parseLatLonFromTokens, come from the
 * superclass.
 */
class LeclercTourRenderer extends CargoFleetTourRenderer {
    /**
     * These values go into key 170 of the departure-check documents. getActualTourVehicle looks
     * for "18" and getActualTourTrailer looks for "19" in the ack history to find the truck and
     * trailer documents, so the values must stay in step with those checks.
     */
    private static final String ID_DEPARTURE_CHECK_TRAILER = "19";
    /**
     * Key 170 value for the separate trailer damage document. It is sent only when the trailer
     * check has a damage description.
     */
    private static final String ID_DEPARTURE_CHECK_TRAILER_DMG = "29";
    private static final String ID_DEPARTURE_CHECK_TRUCK = "18";
    /**
     * Key 170 value for the separate truck damage document. It is sent only when the truck check
     * has a damage description.
     */
    private static final String ID_DEPARTURE_CHECK_TRUCK_DMG = "28";
    private static final String TAG = "LeclercTourRenderer";
    /**
     * Upper bound for one product id in the ack 13 status text. completeTourStop cuts longer ids
     * to the first 64 characters.
     */
    private static final int MAXLEN_SHIPMENT_ID = 64;
    /**
     * Threshold for one ack 13 chunk. A chunk is sent once the text reaches 800 characters or
     * more, so it can run past 800 by the length of its last entry.
     */
    private static final int MAXLEN_SHIPMENT_RESULTS = 800;

    /**
     * Static, so every instance shares it. It collects a trace of driver actions and stop-info
     * rebuilds. completeTourStop copies it into its log message and then sets it back to null.
     */
    private static String mDebugMsgActionsAndCreate;
    /**
     * Holds the "name:value;" dump of the last rebuilt stop-info checklist. completeTourStop puts
     * it into its error log text and then clears it.
     */
    private static String mDebugMsgChecklist;

    /**
     * Holds two kinds of keys. Item keys have the form getCsvKeySubstring returns, which is the id
     * after its first slash. Value keys are "true", "false" and the neutral reason1 to reason6.
     * Example: id "4711/goods_damage/gr_picture" becomes "goods_damage/gr_picture", which maps to
     * "FOTO".
     */
    private static final Map<String, String> GOODS_DMG_CSV_CONSTANTS = new HashMap<>();


    /**
     * Keyed by the last path segment of a departure-check item id, which is what
     * parseCsvDataItem4DepCheck receives as taskName. Many truck and trailer keys map to the same
     * token, and the surrounding document tells truck and trailer apart.
     */
    private static final Map<String, String> DEPARTURE_CHECK_CSV_CONSTANTS = new HashMap<>();

    /**
     * Builds the problem-report document from the stop's problem checklist, which REPORT_PROBLEM
     * passes in as dmgItems. It returns null when that list is null or empty, and the caller then
     * sends no ack 16.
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
                        // A dropdown value is a comma-separated list of options, with the chosen
                        // one marked by a trailing '*'. Example: "A,B*,C" gives "B". If several
                        // entries are marked, the last one wins.
                        String[] selectionItems = ci.getValue().split(",");
                        for (String selectionItem : selectionItems) {
                            if (selectionItem.endsWith("*")) {
                                leclercReason = selectionItem.substring(0, selectionItem.length() - 1);
                            }
                        }
                        // The chosen text is compared with the same localized strings
                        // createProblemChecklist put into the dropdown. If the text matches none
                        // of them, key 172 stays empty while key 170 still carries the reason
                        // text.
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
                        // Only the value of the last STRING item is kept, because each STRING item
                        // overwrites the previous one.
                        leclercNote = ci.getValue();
                    } else if (ci.getValueType() == ChecklistItem.ValueType.PICTURE) {
                        // The file-send component is looked up by name. When it is not available,
                        // no photo ids or attachments are produced and key 174 stays empty.
                        IFileSendMgr fileSendMgr = (IFileSendMgr) com.torlerel.rt.core.Runtime.getComponent("FiSeMgr");
                        if (fileSendMgr != null) {
                            // sendFiles takes the item's refId, which createProblemChecklist set
                            // to "prob_" plus the stop reference. It returns the ids of the files
                            // sent for that refId.
                            List<String> photoIds = fileSendMgr.sendFiles(ci.getRefId());
                            // The id string is reset for every picture item, so key 174 reflects
                            // only the last picture item. The attachments list below, however,
                            // grows across all of them.
                            uniquePhotoIds = "";
                            // Joins at most the first three ids with ';'. Example: ids [a, b, c,
                            // d] give "a;b;c", and a single id [a] gives "a".
                            for (int i=0; i<3 && (photoIds.size() > i); i++) {
                                uniquePhotoIds += ((i == 0) ? "" : ";") + photoIds.get(i);
                            }
                            if (photoIds.isEmpty()) {
                                uniquePhotoIds = "";
                            }
                            if (photoIds.size() > 0) {
                                // The earlier list is passed back in, so attachments accumulate
                                // across picture items instead of replacing one another.
                                attachments = AttachmentMetaMsgHelper.buildAttachmentsFromRefIds(attachments, photoIds, "Foto",
                                        Attachment.attachmentType.photo, Attachment.attachmentFileType.jpg);
                            }
                        }
                    }
                }
                // All four keys are always inserted, even when empty, so the receiver gets a fixed
                // layout for the problem document.
                fvDocList.insertItem(new FvDataString("170", leclercReason));
                fvDocList.insertItem(new FvDataString("171", leclercNote));
                fvDocList.insertItem(new FvDataString("172", leclercForCarId));
                fvDocList.insertItem(new FvDataString("174", uniquePhotoIds));

                // The Doc is wrapped in a DocsList because the caller looks up "Doc" and
                // "extEventTime" inside the returned list.
                fdCombinedAckDocList = new FvDataList("DocsList");
                fdCombinedAckDocList.insertItem(fvDocList);
                if (attachments != null) {
                    // Unix time in whole seconds. The same string goes into the attachment
                    // metadata and into the returned list, so the later ack can carry the matching
                    // event time.
                    String eventTime = Long.toString(new Date().getTime() / 1000);
                    AttachmentMetaMsgHelper.buildAndSendMetadata(ackUID, category, eTradeName, ackDesc, null, eventTime, attachments);
                    fdCombinedAckDocList.insertItem(new FvDataString("extEventTime", eventTime));
                }
            }
            return fdCombinedAckDocList;
        }
    };

    AckDocumentFormatter mAckDocumentFormatterTourStart_Truck = new AckDocumentFormatter() {

        // Accepts "dc_" ids except those starting "dc_tr_". This means "dc_trailer" itself passes,
        // because its sixth character is 'a', not '_'. Its availability therefore shows up in the
        // truck CSV as an AUFLIEGER entry.
        private boolean includeItemInAckDoc(String checklistItemUID) {
            return checklistItemUID != null && checklistItemUID.startsWith("dc_") && !checklistItemUID.startsWith("dc_tr_");
        }

        @Override
        public FvDataList createAckDocument(int docType, ArrayList<ChecklistItem> items, ArrayList<ChecklistItem> dmgItems, ArrayList<ChecklistItem> miItems, String ackUID, String ackCat, String linkedTaskUID, String description) {
            // Returns null when there are no items. Otherwise it returns a DocsList holding "Doc",
            // plus "DmgDoc" and "extEventTime" when present.
            FvDataList fvDataDocList = null;
            if (items != null && !items.isEmpty()) {
                // The CSV text starts with a "#V2 " marker. parseCsvDataItem4DepCheck then appends
                // one "TOKEN;" or "TOKEN:STATE;" entry per answered item.
                String lcDepCheckDoc = "#V2 ";
                String lcMileageString = "";
                String lcVehicleName = "";
                String photoIdList = "";
                String lcDamageString = "";

                for (ChecklistItem ci : items) {
                    // Keeps only the part after the last '/', for example
                    // "123/TourStart/dc_fs_reifen" becomes "dc_fs_reifen". The filter and the CSV
                    // token lookup both work on this short id.
                    String uniqueId = ci.getUniqueId().substring(ci.getUniqueId().lastIndexOf("/") + 1);
                    if (! includeItemInAckDoc(uniqueId)) {
                        continue;
                    }
                    // These four items carry values of their own and are not turned into CSV
                    // entries. Matching uses endsWith on the full id.
                    if (ci.getUniqueId().endsWith("dc_vehicleName")) {
                        lcVehicleName = ci.getValue();
                    } else if (ci.getUniqueId().endsWith("dc_mileageInKm")) {
                        lcMileageString = ci.getValue();
                    } else if (ci.getUniqueId().endsWith("dc_fs_beschreibungBeschaedigung")) {
                        lcDamageString = ci.getValue();
                    } else if (ci.getUniqueId().endsWith("dc_photos")) {
                        photoIdList = ci.getValue();
                    } else {
                        // Every other item becomes a CSV entry. An unchecked boolean yields "" and
                        // adds nothing.
                        String entry = parseCsvDataItem4DepCheck(ci, uniqueId);
                        lcDepCheckDoc += entry;
                    }
                }

                fvDataDocList = new FvDataList("DocsList");
                FvDataList fvDocList = new FvDataList("Doc");
                fvDataDocList.insertItem(fvDocList);
                // Mileage goes into key 165 whenever the value is not null, including when it is
                // empty.
                if (lcMileageString != null) {
                    fvDocList.insertItem(new FvDataString("165", lcMileageString));
                }
                // Key 170 tells the receiver this is the truck document. Key 171 holds the vehicle
                // number, which the tour-start callback also uses for coupling. Key 172 holds the
                // CSV text.
                fvDocList.insertItem(new FvDataString("170", ID_DEPARTURE_CHECK_TRUCK));
                fvDocList.insertItem(new FvDataString("171", lcVehicleName));
                fvDocList.insertItem(new FvDataString("172", lcDepCheckDoc));

                // Files are sent only when the photo item has a value. The refId "dc_truck" is the
                // one createTourStartChecklist gives the truck photo item.
                if (! StringUtils.isEmpty(photoIdList)) {
                    IFileSendMgr fSM = (IFileSendMgr) com.torlerel.rt.core.Runtime.getComponent("FiSeMgr");
                    final List<String> photoIds = fSM != null ? fSM.sendFiles("dc_truck") : null;

                    // add all photos available at send creation
                    if (photoIds != null) {
                        String photoIdListToSend = "";
                        // Key 175 gets at most three ids joined by ';'. The attachment list below
                        // is built from all returned ids, not just three.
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
                                // The metadata uses the same ack id, category, linked task and
                                // description as the caller's arguments. The tour-start callback
                                // passes the tour item number and the description "1".
                                AttachmentMetaMsgHelper.buildAndSendMetadata(ackUID, ackCat, linkedTaskUID, description, null, eventTime, attachments);
                                fvDataDocList.insertItem(new FvDataString("extEventTime", eventTime));
                            }
                        }
                    }
                }

                // A damage description produces a second document, DmgDoc. A fresh reference id
                // goes into key 177 of both documents so the receiver can pair them.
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

        // Accepts the vehicle name and mileage, which the trailer document repeats, and every id
        // starting "dc_tr". That prefix includes the "dc_trailer" availability dropdown as well as
        // all "dc_tr_" items.
        private boolean includeItemInAckDoc(String checklistItemUID) {
            return (checklistItemUID != null) && (checklistItemUID.equals("dc_vehicleName")
                    || checklistItemUID.equals("dc_mileageInKm")
                    || checklistItemUID.startsWith("dc_tr"));
        }

        @Override
        public FvDataList createAckDocument(int docType, ArrayList<ChecklistItem> items, ArrayList<ChecklistItem> dmgItems, ArrayList<ChecklistItem> miItems, String ackUID, String ackCat, String linkedTaskUID, String description) {
            FvDataList fvDataDocList = null;
            if (items != null && !items.isEmpty()) {
                // Stays false unless the trailer dropdown is found with index 1. In that case the
                // method returns null and no trailer ack is sent.
                boolean usesTrailer = false;
                String lcDepCheckDoc = "#V2 ";
                String lcMileageString = "";
                String lcVehicleName = "";
                String lcTrailerName = "";
                String photoListTrailer = "";
                String lcDamageString = "";

                for (ChecklistItem ci : items) {
                    // Keeps only the last path segment so it can be compared with the plain ids
                    // below.
                    String uniqueId = ci.getUniqueId().substring(ci.getUniqueId().lastIndexOf("/") + 1);
                    if (! includeItemInAckDoc(uniqueId)) {
                        continue;
                    }
                    // The availability dropdown is not written to the CSV. Index 1 means a trailer
                    // is present. Any other index stops the loop, because createTourStartChecklist
                    // adds no trailer items in that case.
                    if (uniqueId.equals("dc_trailer")) {
                        usesTrailer = ChecklistItemHelper.getSelectedItemIdxFromDropdown(ci) == 1;
                        if (! usesTrailer) {
                            // skip all remaining items and abort
                            break;
                        }
                        continue;
                    }
                    // Mileage is matched by suffix on the full id. The name items are matched by
                    // exact short id.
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

                // Without a present trailer nothing is produced, even if some items were read
                // before the dropdown.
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
                    // Key 174 holds the trailer number. getActualTourTrailer reads 174 from
                    // acknowledged documents whose key 170 is "19", and the tour-start callback
                    // reads it for coupling.
                    fvDocList.insertItem(new FvDataString("174", lcTrailerName));

                    if (! StringUtils.isEmpty(photoListTrailer)) {
                        IFileSendMgr fSM = (IFileSendMgr) com.torlerel.rt.core.Runtime.getComponent("FiSeMgr");
                        // "dc_trailer" is the refId of the trailer photo item. The same refId is
                        // deleted in createTourStartChecklist when no trailer is chosen.
                        final List<String> photoIds = fSM != null ? fSM.sendFiles("dc_trailer") : null;

                        // add all photos available at send creation
                        if (photoIds != null) {
                            String photoIdListToSend = "";
                            // Caps the ids written to key 175 at three, joined by ';'.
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

                    // Works like the truck damage document, but DmgDoc also repeats the trailer
                    // number in key 174.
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
            // The goods-damage document is built from every checklist item. The item list must not
            // be null because it is iterated directly. This formatter always returns a DocsList,
            // never null.
            IFileSendMgr fSM = (IFileSendMgr) com.torlerel.rt.core.Runtime.getComponent("FiSeMgr");
            List<ChecklistItem> checklistItems = items;
            List<Attachment> attachments = null;
            // Entries are appended as "TOKEN:VALUE;" after the "#V2 " marker. Picture and
            // signature entries use a cleaned title instead of a map token.
            String fvLeclercDamageReport = "#V2 ";
            // Stays empty unless a picture or signature item is present. In that case it holds the
            // part of that item's refId before the first underscore.
            String lcTmpDamageRef = "";
            for (ChecklistItem ci : checklistItems) {
                // default is listed first but only catches types other than PICTURE and SIGNATURE.
                // Strings, booleans, dates and dropdowns all go through it.
                switch (ci.getValueType()) {
                    default:
                        // A null value is treated as "" so the concatenation below never prints
                        // "null" for the value.
                        String checklistItemValue = ci.getValue() != null ? ci.getValue() : "";
                        if (ci.getValueType() == ChecklistItem.ValueType.DROPDOWN) {
                            // Gets the chosen option text, then maps the localized cause-of-loss
                            // strings to the neutral keys reason1 to reason6. Example: the
                            // cause_of_loss_6 text becomes "reason2", which the map turns into
                            // "BELADEN".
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
                        // Values with a map entry, meaning true, false and reasonN, are replaced
                        // by their token, and all other values are written as typed. Example:
                        // damage_reported_on_delivery_note with "true" gives
                        // "LIEFERSCHEIN_VERM:TRUE;".
                        if (GOODS_DMG_CSV_CONSTANTS.get(checklistItemValue) != null) {
                            fvLeclercDamageReport += GOODS_DMG_CSV_CONSTANTS.get(getCsvKeySubstring(ci.getUniqueId())) + ":" + GOODS_DMG_CSV_CONSTANTS.get(checklistItemValue) + ";";
                        }
                        else {
                            fvLeclercDamageReport += GOODS_DMG_CSV_CONSTANTS.get(getCsvKeySubstring(ci.getUniqueId())) + ":" + checklistItemValue  + ";";
                        }
                        break;
                    case PICTURE: {
                        // Only the first picture or signature sets the reference. Both refIds
                        // share one prefix from createTaskContextGoodsDamageReport, so either item
                        // gives the same value.
                        if (TextUtils.isEmpty(lcTmpDamageRef)) {
                            lcTmpDamageRef = extractReference(ci.getRefId());
                        }
                        if (fSM != null) {
                            List<String> photoIds = fSM.sendFiles(ci.getRefId());
                            // For pictures the entry records how many files were sent, for example
                            // "FOTO:2;", not their ids.
                            final int cntPhotos = photoIds.size();
                            String photoTitle = GOODS_DMG_CSV_CONSTANTS.get(getCsvKeySubstring(ci.getUniqueId()));
                            // Falls back to the item's display name when the key has no token.
                            // That name may contain HTML, which cleanAndShortenTitle removes.
                            photoTitle = photoTitle != null ? photoTitle : ci.getName();
                            // Colons are stripped from the title so the "TITLE:VALUE" pair can
                            // still be split at its colon.
                            fvLeclercDamageReport += cleanAndShortenTitle(photoTitle) + ":" + cntPhotos + ";";
                            if (photoIds.size() > 0) {
                                // Passing the running list in lets picture and signature
                                // attachments collect into one list for a single metadata message.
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
                            // For signatures the entry holds the first file id, or "" when nothing
                            // was sent.
                            final String cntPhotos = photoIds.isEmpty() ? "" : photoIds.get(0);
                            String photoTitle = GOODS_DMG_CSV_CONSTANTS.get(getCsvKeySubstring(ci.getUniqueId()));
                            photoTitle = photoTitle != null ? photoTitle : ci.getName();
                            fvLeclercDamageReport += cleanAndShortenTitle(photoTitle) + ":" + cntPhotos + ";";
                            if (photoIds.size() > 0) {
                                // Signatures are announced as png signature attachments, while
                                // pictures are jpg photos.
                                attachments = AttachmentMetaMsgHelper.buildAttachmentsFromRefIds(attachments, photoIds, photoTitle,
                                        Attachment.attachmentType.signature, Attachment.attachmentFileType.png);
                            }
                        }
                        break;
                    }
                }
            }

            // The document is always created, even without items, so the completion callback
            // always has a "Doc" to send.
            FvDataList fvDataDocList = new FvDataList("DocsList");
            FvDataList fvDocList = new FvDataList("Doc");
            fvDataDocList.insertItem(fvDocList);

            // Metadata is sent only when at least one file was sent. Without files no extEventTime
            // is added, and the ack goes out without an event time.
            if (attachments != null) {
                String eventTime = Long.toString(new Date().getTime() / 1000);
                AttachmentMetaMsgHelper.buildAndSendMetadata(ackUID, ackCat, linkedTaskUID, description, null, eventTime, attachments);
                fvDataDocList.insertItem(new FvDataString("extEventTime", eventTime));
            }

            // Key 170 is fixed to 25 for the goods-damage report.
            fvDocList.insertItem(new FvDataString("170", String.valueOf(25)));
            fvDocList.insertItem(new FvDataString("172", fvLeclercDamageReport));

            // Key 177 is written even when empty.
            fvDocList.insertItem(new FvDataString("177", lcTmpDamageRef));
            return fvDataDocList;
        }
    };

    AckDocumentFormatter mAckDocumentFormatterLeclercLHM = new AckDocumentFormatter() {
        @Override
        public FvDataList createAckDocument(int docType, ArrayList<ChecklistItem> items, ArrayList<ChecklistItem> dmgItems, ArrayList<ChecklistItem> miItems) {
            // Builds a flat list of counter triples from the LHM_UP_DWN items. It returns the Doc
            // itself, not a DocsList, and returns null for an empty or missing list.
            List<ChecklistItem> checklistItems = items;
            if (checklistItems != null && !checklistItems.isEmpty()) {
                FvDataList fvDataDocList = new FvDataList("Doc");
                String lhmValuesList = "";
                for (ChecklistItem ci : checklistItems) {
                    // Only up/down counter items count, and those with both values empty are
                    // skipped.
                    if (ci.getValueType() == ChecklistItem.ValueType.LHM_UP_DWN) {
                        if (!StringUtils.isEmpty(ci.getValue()) || !StringUtils.isEmpty(ci.getValue2())) {
                            // Each counter adds "ID,value,value2", with an empty half written as
                            // "0". Example: lhm_EUR with values "3" and "" gives "EUR,3,0", and a
                            // second counter is joined with a leading comma.
                            lhmValuesList += (StringUtils.isEmpty(lhmValuesList) ? "" : ",") + getLeclercLhmAckIdFromUniqueId(ci.getUniqueId()) + "," +
                                    (StringUtils.isEmpty(ci.getValue()) ? "0" : ci.getValue()) + "," + (StringUtils.isEmpty(ci.getValue2()) ? "0" : ci.getValue2());
                        }
                    }
                }
                // Key 170 is inserted even when no counter was filled, in which case it holds an
                // empty string.
                fvDataDocList.insertItem(new FvDataString("170", lhmValuesList));
                return fvDataDocList;
            }
            return null;
        }
    };

    private final TaskStatusChangeCallback mDepInfoStatusChangeCallback = new TaskStatusChangeCallback() {

        // Callback for the stop-info task. It is synchronized, so two completions of stop-info
        // tasks on this renderer cannot overlap.
        @Override
        public synchronized int onStatusChange(TaskContext taskContext, int status) {
            // Reads the checklist before anything else, because completeTourStop consumes this
            // list.
            final ArrayList<ChecklistItem> checklistItems = taskContext.getTask().getChecklist();
            final String stopID = String.valueOf(taskContext.jobID);
            // State 3 completes the stop. It uploads the results and ack 15, cancels any active
            // route and clears the stop id text held by the data manager.
            if (status == 3) {
                completeTourStop(stopID, checklistItems);

                INaviMgr naviMgr = (INaviMgr) com.torlerel.rt.core.Runtime.getComponent("NaviMgr");
                if (naviMgr != null) {
                    naviMgr.cancelRouteIfActive();
                }
                setStopIdText2DataMgr("");
            }

            // -42 is returned only when a stop task has no StopContext, so callers can tell that
            // case apart from a real tour id.
            int tourID = -42; // value may be changed in the below cases

            // A tour task's job id is the tour id itself. A stop task gets its tour id from its
            // StopContext, which the createTourStopForJobtyp methods registered under the stop's
            // feature.
            if (taskContext.isTourTask) {
                tourID = (int) taskContext.jobID;
            } else {
                StopContext stopContext = mState.stopContexts.get(stopID);
                if (stopContext != null) {
                    // tourID is stored as text, so a non-numeric value would throw
                    // NumberFormatException out of the callback.
                    tourID = Integer.parseInt(stopContext.tourID);
                } else {
                    Trace.e(TAG, "onStatusChange called for stop task without a StopContext");
                }
            }
            return tourID;
        }

    };
    static {
        // The item keys have the form "goods_damage/<item>" because getCsvKeySubstring drops
        // everything up to the first '/' of an item id.
        GOODS_DMG_CSV_CONSTANTS.put("goods_damage/gr_dateTime", "DATUM");
        GOODS_DMG_CSV_CONSTANTS.put("goods_damage/gr_shipmentNumber", "SENDUNG");
        GOODS_DMG_CSV_CONSTANTS.put("goods_damage/goods_damage_report", "SCHADEN");
        GOODS_DMG_CSV_CONSTANTS.put("goods_damage/further_additions", "SCHADEN_ERG");
        GOODS_DMG_CSV_CONSTANTS.put("goods_damage/amount_and_content", "ANZAHL_INHALT");
        GOODS_DMG_CSV_CONSTANTS.put("goods_damage/damage_reported_on_delivery_note", "LIEFERSCHEIN_VERM");
        GOODS_DMG_CSV_CONSTANTS.put("goods_damage/location_damaged_good", "STANDORT");
        GOODS_DMG_CSV_CONSTANTS.put("goods_damage/gr_picture", "FOTO");
        GOODS_DMG_CSV_CONSTANTS.put("goods_damage/gr_signature", "UNTERSCHRIFT");

        // Boolean answers become TRUE or FALSE tokens instead of the raw text.
        GOODS_DMG_CSV_CONSTANTS.put("true", "TRUE");
        GOODS_DMG_CSV_CONSTANTS.put("false", "FALSE");

        // These reasonN keys are only produced inside the goods-damage formatter, which first
        // translates the chosen localized text.
        GOODS_DMG_CSV_CONSTANTS.put("reason1", "ENTLADEN");
        GOODS_DMG_CSV_CONSTANTS.put("reason2", "BELADEN");
        GOODS_DMG_CSV_CONSTANTS.put("reason3", "WAEHREND_FAHRT");
        GOODS_DMG_CSV_CONSTANTS.put("reason4", "TEMPERATUR");
        GOODS_DMG_CSV_CONSTANTS.put("reason5", "FEUCHT_NASS");
        GOODS_DMG_CSV_CONSTANTS.put("reason6", "ANDERE");
    }
    static {
        // Each key is the last path segment of a departure-check item id. Section dropdowns and
        // their boolean sub-items get separate tokens.
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_fahrzeugDokumente", "FZG_DOKUMENTE");
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_fd_fahrzeugausweis", "FZG_AUSWEIS");
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_fd_tachopruefbericht", "TCO_PRUEFBERICHT");
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_fd_grueneVersicherungskarte", "GRUENE_KARTE");
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_fd_leerfahrtenbewilligung", "LEERFAHRTBEW");
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_fd_europaeischesUnfallprotokoll", "EU_UNFALLPROTOKOLL");

        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_fahrzeugausruestung", "FZG_AUSRUESTUNG");
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_fa_adrAusruestung", "ADR_AUSRUESTUNG");
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_fa_warnweste", "WARNWESTE");
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_fa_gueltigeFeuerloescher", "FEUERLOESCHER");
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_fa_unterlegekeil", "KEIL");
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_fa_pannendreieck", "DREIECK");
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_fa_verbandskasten", "VERBAND");
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_fa_tachographErsatzrollen", "TCO_ROLLE");
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_fa_winterausruestung", "WINTERAUSRUESTUNG");

        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_ladungssicherungsmittel", "LADUNGSSICHERUNG");
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_lm_spannset", "SPANNSET");
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_lm_hochstangen", "HOCHSTANGEN");
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_lm_querstangen", "QUERSTANGEN");

        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_fahrzeugSichtpruefung", "FZG_SICHTPRUEFUNG");
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_fs_niveaukontrolle", "NIVEAUKONTROLLE");
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_fs_dieseltank", "DIESELTANK");
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_fs_adblueTank", "ADBLUETANK");
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_fs_reifen", "REIFEN");
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_fs_beleuchtung", "LEUCHTEN");
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_fs_bremsanlage", "BREMSEN");
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_fs_türverschlüsse", "TUEREN");
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_fs_beschaedigungKarosserie", "SCHADEN_KAROSSERIE");

        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_fs_fzSauberkeit", "FZG_SAUBERKEIT");
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_fs_laderaum", "LADERAUM_FISCH");

        // The trailer availability dropdown. parseCsvDataItem4DepCheck writes it as
        // AUFLIEGER:VORHANDEN or AUFLIEGER:NICHT_VORHANDEN instead of OK or NOK.
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_trailer", "AUFLIEGER");
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_tr_fahrzeugDokumente", "FZG_DOKUMENTE");
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_tr_fd_fahrzeugausweis", "FZG_AUSWEIS");
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_tr_fd_transportlizenz", "TRANSPORTLIZENZ");
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_tr_fd_europaeischesUnfallprotokoll", "EU_UNFALLPROTOKOLL");

        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_tr_fahrzeugausruestung", "FZG_AUSRUESTUNG");
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_tr_fa_gueltigeFeuerloescher", "FEUERLOESCHER");
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_tr_fa_unterlegekeil", "KEIL");

        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_tr_ladungssicherungsmittel", "LADUNGSSICHERUNG");
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_tr_lm_spannset", "SPANNSET");
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_tr_lm_hochstangen", "HOCHSTANGEN");
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_tr_lm_querstangen", "QUERSTANGEN");

        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_tr_fahrzeugSichtpruefung", "FZG_SICHTPRUEFUNG");
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_tr_fs_niveaukontrolle", "NIVEAUKONTROLLE");
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_tr_fs_dieseltank", "DIESELTANK");
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_tr_fs_reifen", "REIFEN");
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_tr_fs_beleuchtung", "LEUCHTEN");
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_tr_fs_bremsanlage", "BREMSEN");
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_tr_fs_türverschlüsse", "TUEREN");
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_tr_fs_beschaedigungKarosserie", "SCHADEN_KAROSSERIE");

        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_tr_reinigung", "REINIGUNG");
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_tr_rn_fzSauberkeit", "FZG_SAUBERKEIT");
    }

    private final StopStatusChangeCallback mCustomStopStatusChangeCallback = new StopStatusChangeCallback() {
        // Handles driver actions on a whole stop. START and REPORT_PROBLEM send acks, PAUSE and
        // RESUME only change the app state, and COMPLETE does nothing here because completion runs
        // through the stop-info task.
        @Override
        public int onStatusChange(StopContext stopContext, TourStop.Action action, TransactionManager txManager, IAppEventSender event) {
            // stopContext.jobID is the stop's feature id, used as the job id for acks and
            // app-state requests.
            String jobId = String.valueOf(stopContext.jobID);

            // Starting a stop sends ack 1 together with the STARTED stop state.
            if(action == TourStop.Action.START) {
                sendAllMissingAcks(jobId, "1", null, TourStop.State.STARTED.name());
            } else if(action == TourStop.Action.PAUSE) {
                // Pausing sends only an app-state change for this job, with no ack. RESUME below
                // sets the state back to STARTED the same way.
                Messaging.trigger(ETFMessage.subscribedMessage(0,
                        new AppEvent("Orders", "Job", "SetAppState_REQ",
                                new FvDataList.Builder("List")
                                        .insertString("Ctx", "Renderer")
                                        .insertString("JobID", jobId)
                                        .insertString("AppState", TourStop.State.PAUSED.name())
                                        .toFvList())));
            } else if(action == TourStop.Action.RESUME) {
                Messaging.trigger(ETFMessage.subscribedMessage(0,
                        new AppEvent("Orders", "Job", "SetAppState_REQ",
                                new FvDataList.Builder("List")
                                        .insertString("Ctx", "Renderer")
                                        .insertString("JobID", jobId)
                                        .insertString("AppState", TourStop.State.STARTED.name())
                                        .toFvList())));
            } else if(action == TourStop.Action.COMPLETE) {

            } else if(action == TourStop.Action.REPORT_PROBLEM) {
                // The problem checklist was set by createProblemChecklist when the stop was built.
                ArrayList<ChecklistItem> problems = stopContext.getProblemChecklist();
                TourContext tourContext = mState.tourContexts.get(stopContext.tourID);
                // "n/a" is used when the tour or stop is unknown, so the metadata always gets a
                // non-null id and category.
                String tourId = (tourContext != null) ? tourContext.tourIdText : "n/a";
                String itemno = (stopContext.getStop() != null) ? stopContext.getStop().getItemNo() : "n/a";
                // The problems go in as dmgItems. The tour id is used as the ack id, the stop item
                // number as the category, and "16" as the description for the attachment metadata.
                FvDataList doc = mAckDocProblemFormatter.createAckDocument(0, null, problems, null, tourId, itemno, null, "16");
                // A null document means the problem list was empty, and then no ack 16 is sent at
                // all.
                if(doc != null) {
                    FvDataString time = doc.findItem("extEventTime", FvDataString.class);
                    // Only the inner "Doc" goes out. The event time is passed separately so the
                    // ack matches the attachment metadata.
                    sendAllMissingAcks(jobId, "16", doc.findItem("Doc", FvDataList.class), TourStop.State.ERRORS.name(), (time != null) ? time.getValue() : null);
                }
            }

            // Throws NumberFormatException if the StopContext holds a non-numeric tour id.
            return Integer.parseInt(stopContext.tourID);
        }
    };


    /**
     * Returns the text after the first '/'. Examples: "a/b/c" gives "b/c", while "abc" and "abc/"
     * both give "".
     */
    private String getCsvKeySubstring(String csvContextKey) {
        int idx;
        String substring = "";
        // (idx + 1) > 0 is the same as idx >= 0. The second test rejects a slash in the last
        // position, which would leave nothing after it.
        if(csvContextKey != null && (idx = csvContextKey.indexOf('/')) + 1 > 0 && idx + 1 < csvContextKey.length()) {
            substring = csvContextKey.substring(idx + 1);
        }
        return substring;
    }

    /**
     * Wraps one partial job item in the JobContainer structure. It has a catalog entry and a
     * JobItem that refers to its parent by parentItemNo and carries the item's data as its Doc.
     */
    @Override
    public FvDataList getJobContainerShipment(FvDataList odata, long jobID, String parentItemNo, FvDataList itemData, final String uniqueId) {

        // The scan code comes from key 174 and the item number from key 165 of the item data. Both
        // default to "" when missing.
        String scancode = itemData.getValueAsString("174", "");
        String itemNo = itemData.getValueAsString("165", "");

        // gemäß Definition übernehmen: OrderId, ApplId, GATSCtx
        FvDataList docContext = new FvDataList("DocContext").insertItem(odata.getItem("OrderId"))
                .insertItem(odata.getItem("ApplId"))
                .insertItem(odata.getItem("GATSCtx"));

        // UniqueID is written twice, once in the catalog and once in the JobItem, with the same
        // value.
        return new FvDataList.Builder("JobContainer")
                .insertList(new FvDataList.Builder("Catalog")
                        .insertList(new FvDataList.Builder("CatalogItem")
                                .insertString("UniqueID", uniqueId)
                                .insertString("SendungNr1", itemNo)
                                .insertString("Type", "Job_Partial")
                                .insertLong("Version", 1L)))
                .insertList(new FvDataList.Builder("Items")
                        .insertList(new FvDataList.Builder("JobItem")
                                .insertString("UniqueID", uniqueId)
                                .insertString("ClassID", "3")
                                .insertString("OrderID", String.valueOf(jobID))
                                .insertString("ItemNo", itemNo)
                                .insertString("RefItemNo", parentItemNo)
                                .insertString("Scancode", scancode)
                                .insertString("RefClassID", "2")
                                .insertString("AckUri", "fleetdev://")
                                .insertList(docContext)
                                .insertList(new FvDataList("Doc").insertAll(itemData))
                        )).toFvList();
    }


    @Override
    public String getTourViewName(String settingValue) {
        // A null settingValue would throw here, since a switch on a String dereferences it.
        switch(settingValue)
        {
            // "-1" selects the job-list view. createTour compares the active view name with this
            // result to spot the jobs pseudo tour.
            case "-1":
                // Wenn der JobListenmodus ausgewählt ist, dann braucht es das Model nicht.
                return "JobModel";
            // Every other setting value, not just "0", selects the tour view.
            case "0":
            default:
                return "TourModel_Lc";
        }
    }


    /**
     * Builds a Tour from the job state. It returns null when the tour view reports an empty model
     * or when any step throws, because the outer catch handles every exception.
     */
    @Override
    public Tour createTour(FvDataList jobState, ArrayList<ListItem> tours) {

        try
        {
            // The tour's unique id must be numeric, because TourContext and TaskContext parse it
            // as a long below.
            Tour tour = new Tour();
            String activeViewName = jobState.getValueAsString("ViewName", "");
            // The flag counts as set only when its text is exactly "true".
            boolean isEmptyModel = jobState.getValueAsString("EmptyModel", "false").equals("true");
            FvDataList jobs = jobState.findItem("ViewBindings/JobList/Model", FvDataList.class);

            FvDataList ackHist = null;
            // A missing history is replaced by an empty list, so the lookups and loops below find
            // nothing instead of failing.
            try { ackHist = jobState.findItemOrThrow("ViewBindings/History/AckHistory", FvDataList.class); }
            catch (Exception e) { ackHist = new FvDataList("Empty"); }

            FvDataList tourAckHist = null;
            try { tourAckHist = jobState.findItemOrThrow("ViewBindings/TourHist/TourAckHist", FvDataList.class); }
            catch (Exception e) { tourAckHist = new FvDataList("Empty"); }

            String tourAppState = TourRenderer.TourAppState.OPEN.name();
            boolean isJobsView = false;
            Date tourStartDate = null;
            int ackState = 0;

            String sPlanTractor = null;
            String sPlanTrailer = null;
            String sInfoFull = null;

            // First test if this is actually the "jobs" pseudo tour
            if (activeViewName.equals(getTourViewName("-1"))) {
                // The jobs pseudo tour gets the id "-1" and an empty item number. Its stops come
                // from the job list directly, and no tour contexts or tour tasks are created for
                // it.
                tour.setUniqueId("-1");

                tour.setTourItemNo("");
                tour.setName(mContext.getString(R.string.jobs));
                isJobsView = true;
            }
            // Otherwise, it's a "real" tour
            else if (activeViewName.equals("TourModel_Lc")) {
                // An empty tour model means the requested tour is not available, so no Tour is
                // built.
                if (isEmptyModel) {
                    Trace.w("LeclercTourRenderer", "requested unavailable tour");
                    return null;
                }

                FvDataList jobModel = jobs;
                // jobs is cleared here so that a tour without SubItems, or one that throws,
                // produces no stops.
                jobs = null;
                try {
                    // Get the tour info
                    FvDataList firstTour = (FvDataList) jobModel.getItemAt(0);

                    // Only the first entry of the model is used as the tour. Its SubItems are the
                    // stops.
                    if (firstTour != null) {
                        tour.setUniqueId(firstTour.getFeature());
                        // createTourName comes from the superclass and builds the name from the
                        // DocTour document and tourItemNo.
                        tour.setName(createTourName(firstTour, "DocTour", "tourItemNo"));
                        tour.setTourItemNo(firstTour.getValueAsString("tourItemNo", ""));
                        // Defaults to OPEN when the tour has no tourAppState. valueOf later needs
                        // this to be a valid enum name.
                        tourAppState = firstTour.getValueAsString("tourAppState", tourAppState);
                        jobs = firstTour.getItem("SubItems", FvDataList.class);

                        // ack-state of the tour
                        try { ackState = Integer.parseInt(firstTour.getValueAsString("tourStateID", "0")); }
                        catch (Exception ex) { Trace.e("LeclercTourRenderer", "Could not get tour state", ex); }

                        try {
                            // An unparsable or missing date is logged. tourStartDate then stays
                            // null, and the planned start and end are set to null.
                            String dateStr = firstTour.getValueAsString("tourStartDateTime", "");
                            tourStartDate = DateTimeUtils.parseMachineReadableDateTime(dateStr);
                        } catch (Exception ex) { Trace.e("LeclercTourRenderer", "Could not get tour start date", ex); }

                        // Planned vehicle/trailer and notes from the DocTour document.
                        // The actual asset values are taken from the tour-start acks.
                        sPlanTractor = firstTour.findValueAsString("DocTour/27_1", "");
                        // The planned tractor and trailer also prefill the departure checklist in
                        // createTourStartChecklist.
                        sPlanTrailer = firstTour.findValueAsString("DocTour/27_2", "");

                        String sNote1 = firstTour.findValueAsString("DocTour/27_3", "");
                        String sNote2 = firstTour.findValueAsString("DocTour/27_4", "");
                        String sNote3 = firstTour.findValueAsString("DocTour/27_5", "");

                        sInfoFull = "";
                        // The full info text is built only when at least one note is present. It
                        // joins the non-empty planned values and notes with newlines. Example:
                        // tractor "T1", no trailer, note1 "N" gives "T1\nN".
                        if (sNote1.length()+sNote2.length()+sNote3.length()>0)
                        {
                            String lf_str = "";
                            if (sPlanTractor.length() > 0) { sInfoFull += lf_str + sPlanTractor; lf_str = "\n"; }
                            if (sPlanTrailer.length() > 0) { sInfoFull += lf_str + sPlanTrailer; lf_str = "\n"; }
                            if (sNote1.length() > 0)       { sInfoFull += lf_str + sNote1; lf_str = "\n"; }
                            if (sNote2.length() > 0)       { sInfoFull += lf_str + sNote2; lf_str = "\n"; }
                            if (sNote3.length() > 0)       { sInfoFull += lf_str + sNote3; }
                        }

                        // Info texts with the actual vehicle/trailer values
                        tour.setInfoText1StringRes(R.string.leclerc_info1_label_fzg);
                        // The info texts show the actual assets from acknowledged tour-start acks,
                        // falling back to the planned ones.
                        tour.setInfoText1(getActualTourVehicle(tourAckHist, sPlanTractor, mContext));
                        tour.setInfoText2StringRes(R.string.leclerc_info2_label_trailer);
                        tour.setInfoText2(getActualTourTrailer(tourAckHist, sPlanTrailer, mContext));
                        tour.setInfoTextFull(sInfoFull);
                    }
                } catch (Exception ex) {
                    // the tour is still built, without the missing tour details
                    sPlanTractor = null;
                    // When the tour details fail, both planned values are nulled. The tour-start
                    // checklist then starts with no vehicle number and the trailer dropdown on its
                    // third option.
                    sPlanTrailer = null;
                    Trace.e("LeclercTourRenderer", "Unexpected Exception", ex);
                }
            }
            else {
                // Unknown view names get no stops. The code then goes on, and parsing the unset
                // tour id decides whether a Tour is returned.
                jobs = null;
            }

            ArrayList<Task> tasks = new ArrayList<Task>();
            ArrayList<TourStop> stops = new ArrayList<TourStop>();

            // Starts at 1 and advances only for stops that were built, so sort orders stay
            // consecutive even when a job is skipped. Job type 20 uses stop number 1 to detect the
            // first loading stop.
            int sortOrder = 1;
            // If there are any jobs fill them into the stops
            if (jobs != null) {
                for (IFvData iJob : jobs) {
                    if (iJob instanceof FvDataList) {

                        FvDataList job = (FvDataList) iJob;
                        // The job type is read as text and parsed inside the try, so a non-numeric
                        // type is logged and the job skipped.
                        String jobTypeStr = job.getValueAsString("tpJobtypID", "");
                        // The ack history of each job is stored under the job's feature id and
                        // passed on as the stop's already-sent acks.
                        FvDataList ackList = ackHist.getItem(job.getFeature(), FvDataList.class);

                        try {
                            int jobType = Integer.parseInt(jobTypeStr);
                            TourStop stop;

                            stop = createTourStopForJobtyp(jobType, sortOrder, job, ackList, tour.getUniqueId(), tour.getTourItemNo());

                            if (stop != null) {
                                // The button labels depend only on the job type and come from the
                                // superclass.
                                stop.arrivedButtonTxtStrRes = getArrivedButtonTxtStringResource(jobType);
                                stop.problemButtonTxtStrRes = getProblemButtonTxtStringResource(jobType);
                                sortOrder++;
                                stops.add(stop);
                            } else {
                                // A null stop means the job type has no builder. The job is logged
                                // and left out.
                                Trace.w("LeclercTourRenderer", "Unknown jobtyp: " + jobTypeStr + " in stop:" + job);
                            }
                        } catch (Exception ex) {
                            // One broken job is logged and skipped while the others are still
                            // built.
                            Trace.e("LeclercTourRenderer", "Unable to create stop for: " + job.toString(), ex);
                        }
                    }
                }
            }

            // tour start and tour end task
            Task tourStartTask = null;
            Task tourEndTask = null;

            if (isJobsView)
            {
                // The jobs view gets fixed status values and no contexts, because there is no real
                // tour id to attach them to.
                tour.setStatus(100);
                tour.setAckState(1);
                tour.setAckStateText(null);
            }
            else
            {
                // Registers the tour under its id as text, which is how the stop and problem
                // callbacks look it up through stopContext.tourID.
                TourContext tc = new TourContext(Long.parseLong(tour.getUniqueId()),
                        1, 15, 16, tour.getName(), 2);
                mState.tourContexts.put(String.valueOf(tc.jobID), tc);

                // Throws on an unknown state name. The outer catch then makes createTour return
                // null.
                TourRenderer.TourAppState appState = TourRenderer.TourAppState.valueOf(tourAppState);
                tour.setStatus(getUiStatus(appState));
                tour.setAckState(ackState);
                tour.setAckStateText(getAckStateTextFromAppState(appState));

                // Only one date is known, so both the planned start and the planned end are set to
                // it.
                tour.setStartPlanned(tourStartDate);
                tour.setEndPlanned(tourStartDate);

                // If the tour has not been started yet we create the TourStartTask.
                if (appState == TourRenderer.TourAppState.OPEN) {

                    // The tour-start task only exists while the tour is OPEN. Its checklist is the
                    // departure check, and completing it with state 3 starts the tour.
                    TaskContext tcStart = new TaskContext(mState, "TourStart", Long.parseLong(tour.getUniqueId()),
                            new TaskStatusChangeCallback() {
                        @Override
                        public int onStatusChange(TaskContext ctx, int status) {
                            // Other states send nothing. Both formatters read the same checklist,
                            // and each one keeps only its own items.
                            if (status == 3) {
                                // Perform the doc-processing for Tractor- and Trailer-Documents.
                                String strTractorPS = null;
                                String strTrailerPS = null;

                                if (mAckDocumentFormatterTourStart_Truck != null) {
                                    // The truck document is built first. The ack id is the tour
                                    // item number and the description "1" is used for the
                                    // attachment metadata.
                                    FvDataList doc = mAckDocumentFormatterTourStart_Truck.createAckDocument(
                                            status, ctx.getChecklist(), null, null, tour.getTourItemNo(),
                                            null, null, "1");

                                    if (doc != null) {
                                        FvDataString dtExtEventTime = doc.findItem("extEventTime", FvDataString.class);
                                        FvDataList docTruck = doc.findItem("Doc", FvDataList.class);
                                        if (docTruck != null) {
                                            // Key 171 holds the vehicle number the driver
                                            // confirmed. It is kept for the coupling request at
                                            // the end.
                                            strTractorPS = docTruck.getValueAsString("171", "");

                                            // Sends the truck document with the task's completed
                                            // ack and moves the tour to STARTED, reusing the event
                                            // time of any photo metadata.
                                            sendAllMissingAcks(String.valueOf(ctx.jobID),
                                                    String.valueOf(ctx.ackCompleted),
                                                    docTruck,
                                                    TourRenderer.TourAppState.STARTED.name(),
                                                    (dtExtEventTime != null) ? dtExtEventTime.getValue() : null);
                                        }


                                        // The DmgDoc entries are copied into a new list named
                                        // "Doc" so that the damage report goes out in the same
                                        // shape as a normal document, as a separate ack.
                                        FvDataList special_docs = doc.findItem("DmgDoc", FvDataList.class);
                                        if (special_docs != null) {
                                            if (special_docs.getNumItems() > 0) {
                                                FvDataList docTruckDmg = new FvDataList("Doc");
                                                for (int i = 0; i < special_docs.getNumItems(); i++) {
                                                    docTruckDmg.insertItem(special_docs.getItemAt(i));
                                                }
                                                sendAllMissingAcks(String.valueOf(ctx.jobID),
                                                        String.valueOf(ctx.ackCompleted),
                                                        docTruckDmg,
                                                        TourRenderer.TourAppState.STARTED.name(),
                                                        (dtExtEventTime != null) ? dtExtEventTime.getValue() : null);
                                            }
                                        }
                                    }
                                }

                                // The trailer formatter returns null when no trailer is present,
                                // so then no trailer ack and no trailer number follow.
                                if (mAckDocumentFormatterTourStart_Trailer != null) {
                                    FvDataList doc = mAckDocumentFormatterTourStart_Trailer.createAckDocument(
                                            status, ctx.getChecklist(), null, null, tour.getTourItemNo(),
                                            null, null, "1");

                                    if (doc != null) {
                                        FvDataString dtExtEventTime = doc.findItem("extEventTime", FvDataString.class);
                                        FvDataList docTrailer = doc.findItem("Doc", FvDataList.class);
                                        if (docTrailer != null) {
                                            // Key 174 holds the confirmed trailer number used for
                                            // coupling.
                                            strTrailerPS = docTrailer.getValueAsString("174", "");

                                            sendAllMissingAcks(String.valueOf(ctx.jobID),
                                                    String.valueOf(ctx.ackCompleted),
                                                    docTrailer,
                                                    TourRenderer.TourAppState.STARTED.name(),
                                                    (dtExtEventTime != null) ? dtExtEventTime.getValue() : null);
                                        }

                                        FvDataList special_docs = doc.findItem("DmgDoc", FvDataList.class);
                                        if (special_docs != null) {
                                            if (special_docs.getNumItems() > 0) {
                                                FvDataList docTrailerDmg = new FvDataList("Doc");
                                                for (int i = 0; i < special_docs.getNumItems(); i++) {
                                                    docTrailerDmg.insertItem(special_docs.getItemAt(i));
                                                }
                                                sendAllMissingAcks(String.valueOf(ctx.jobID),
                                                        String.valueOf(ctx.ackCompleted),
                                                        docTrailerDmg,
                                                        TourRenderer.TourAppState.STARTED.name(),
                                                        (dtExtEventTime != null) ? dtExtEventTime.getValue() : null);
                                            }
                                        }
                                    }
                                }

                                // Coupling is requested only if at least one asset number is
                                // known. An empty side is sent as DECOUPLE. Example: tractor "T1"
                                // with no trailer couples T1 and decouples the trailer.
                                if (!StringUtils.isEmpty(strTractorPS) || !StringUtils.isEmpty(strTrailerPS)) {
                                    ICouplingCtrl coupCtrl = (ICouplingCtrl) com.torlerel.rt.core.Runtime.getComponent("CouplingCtrl");
                                    if (coupCtrl != null) {
                                        coupCtrl.couple(strTractorPS, null,
                                                StringUtils.isEmpty(strTractorPS) ? CouplingRequest.CouplingAction.DECOUPLE: CouplingRequest.CouplingAction.COUPLE,
                                                strTrailerPS, null,
                                                StringUtils.isEmpty(strTrailerPS) ? CouplingRequest.CouplingAction.DECOUPLE: CouplingRequest.CouplingAction.COUPLE);
                                    }
                                }
                            }

                            // Tour tasks return their own job id, which is the tour id.
                            return (int) ctx.jobID;
                        }
                    }, 0, 1, 0, 0, null);

                    // Marks the context as a tour task, so it is treated as belonging to the tour
                    // instead of to a stop.
                    tcStart.isTourTask = true;

                    // reuse the checklist of an already existing tour start task
                    TaskContext tcPresent = mState.taskContexts.get(tcStart.getTaskId());
                    // If a tour-start context already exists under the same task id, its checklist
                    // is passed on so the driver's earlier answers are kept when the tour is
                    // rebuilt.
                    ArrayList<ChecklistItem> chkList = null;
                    if (tcPresent != null) {
                        chkList = tcPresent.getChecklist();
                    }

                    // Planned values prefill the vehicle and trailer numbers, but saved answers in
                    // chkList take priority.
                    chkList = createTourStartChecklist(sPlanTractor, sPlanTrailer, chkList);

                    tcStart.setCheckList(chkList, false);
                    tcStart.setProblemCheckList(null);

                    // The context is stored under the task id, where handleChecklistItemWithResult
                    // and updateChecklistItems4Task look it up.
                    mState.taskContexts.put(tcStart.getTaskId(), tcStart);

                    tourStartTask = tcStart.createTask(9, Task.Mode.CONFIRM_COMPLETE, 1,
                            mContext.getString(R.string.departurecheck), "", "");
                    // The task's id is set to the context's task id, which ends in "/TourStart".
                    // requiresDepCheckUpdate and handleChecklistItemWithResult rely on that
                    // suffix.
                    tourStartTask.setUniqueId(tcStart.getTaskId());

                    // The departure check must be done, problem reporting is hidden, and the task
                    // is shown accented.
                    tourStartTask.setCompulsory(true);
                    tourStartTask.setSuppressProblems(Boolean.TRUE);
                    tourStartTask.setAccentTask(true);
                    tour.setTourStartTask(tourStartTask);

                    // Disable the reject and delete buttons
                    tour.setTourRejectButtonStringRes(0);
                    // A resource id of 0 hides the reject and delete buttons while the tour start
                    // is still pending.
                    tour.setTourDeleteButtonStringRes(0);
                }
                else if (appState != TourRenderer.TourAppState.OPEN && appState != TourRenderer.TourAppState.REJECTED) {
                    // Every state other than OPEN and REJECTED gets a tour-end task. A rejected
                    // tour gets neither a start task nor an end task.
                    TaskContext tcEnd = new TaskContext(mState, "TourEnd",
                            Long.parseLong(tour.getUniqueId()),
                            new TaskStatusChangeCallback() {
                                @Override
                                public int onStatusChange(TaskContext context, int status) {
                                    // Uses the context's own formatter, the superclass
                                    // mAckDocumentFormatter, for the task's status.
                                    FvDataList doc = context.createAckDocument(status);

                                    FvDataList docTour = null;
                                    if (doc != null) {
                                        // The "Doc" is unwrapped when the formatter nested it.
                                        // Otherwise the result is sent as it is.
                                        if (doc.findItem("Doc", FvDataList.class) != null) {
                                            docTour = doc.findItem("Doc", FvDataList.class);
                                        }
                                        else {
                                            docTour = doc;
                                        }
                                    }

                                    FvDataString dtExtEventTime = null;
                                    if (doc != null) {
                                        dtExtEventTime = doc.findItem("extEventTime", FvDataString.class);
                                    }

                                    // Completing the tour-end task sends the completed ack and
                                    // COMPLETED, and state 99 sends the error ack and
                                    // COMPLETED_WITH_ERRORS. Other states send nothing.
                                    if (status == 3)
                                    {
                                        // send all missing acks..
                                        sendAllMissingAcks(String.valueOf(context.jobID),
                                                           String.valueOf(context.ackCompleted),
                                                           docTour,
                                                           TourRenderer.TourAppState.COMPLETED.name(),
                                                          (dtExtEventTime != null) ? dtExtEventTime.getValue() : null);
                                    }
                                    else if (status == 99)
                                    {
                                        // send all missing acks..
                                        sendAllMissingAcks(String.valueOf(context.jobID),
                                                           String.valueOf(context.ackErrors),
                                                           docTour,
                                                           TourRenderer.TourAppState.COMPLETED_WITH_ERRORS.name(),
                                                          (dtExtEventTime != null) ? dtExtEventTime.getValue() : null);
                                    }

                                    return (int) context.jobID;
                                }
                    }, 0, 15, 0, 16, mAckDocumentFormatter);

                    tcEnd.isTourTask = true;

                    mState.taskContexts.put(tcEnd.getTaskId(), tcEnd);

                    // The tour-end task is filled in by hand instead of through createTask. Its
                    // sort order comes after all stops.
                    tourEndTask = new Task();
                    tourEndTask.setUniqueId(tcEnd.getTaskId());
                    tourEndTask.setCompulsory(false);
                    tourEndTask.setMode(Task.Mode.CONFIRM_COMPLETE);
                    tourEndTask.setName(mContext.getString(R.string.tours_endtour));
                    tourEndTask.setNote("");
                    sortOrder++;
                    tourEndTask.setSortOrder(sortOrder);
                    tourEndTask.setType(9);
                    tasks.add(tourEndTask);

                    // The task state follows the tour's app state, 3 for completed, 99 for
                    // completed with errors and 1 otherwise. Finished tasks hide problem
                    // reporting.
                    if (appState == TourRenderer.TourAppState.COMPLETED) {
                        tourEndTask.setState(3);
                        tourEndTask.setSuppressProblems(true);
                    }
                    else if (appState == TourRenderer.TourAppState.COMPLETED_WITH_ERRORS) {
                        tourEndTask.setState(99);
                        tourEndTask.setSuppressProblems(true);
                    }
                    else {
                        tourEndTask.setState(1);
                    }
                }
            }



            tour.setStops(stops);
            tour.setTasks(tasks);


            if (tourEndTask != null) {
                // The superclass helper is called only when a tour-end task exists, which is never
                // the case for OPEN or REJECTED tours.
                disableTourTask(tourEndTask, tour, false, false);
            }


            tour.setShipments(new ArrayList<>());
            // 1000 * 1000 ms is 1000 seconds, so the earliest start lies about 16.7 minutes before
            // now.
            tour.setStartEarliest(new Date(System.currentTimeMillis()-1000 * 1000));

            disableTourStart(tour, tours);

            return tour;
        }
        catch (Exception e) {
            // Any failure while building the tour, including id parsing and enum lookup, ends here
            // and returns null.
            Trace.e("LeclercTourRenderer", "Unexpected Exception", e);
            return null;
        }
    }


    @Override
    public ArrayList<ListItem> createTourList(FvDataList toursAvail) {
        // A null toursAvail or a missing model path gives an empty list, not null.
        ArrayList<ListItem> tours = new ArrayList<ListItem>();

        FvDataList toursList = null;
        if (toursAvail != null)
        {
            // Parse tour available...
            toursList = toursAvail.findItem("ViewBindings/JobList/Model", FvDataList.class);
        }

        if (toursList != null) {
            // Every entry with an ItemNo becomes a list item
            for (IFvData tour : toursList) {
                if (tour instanceof FvDataList) {
                    FvDataList feature = (FvDataList) tour;
                    // Only entries with an ItemNo string become list items. Other entries are
                    // skipped without notice.
                    FvDataString itemNo = feature.getItem("ItemNo", FvDataString.class);

                    if (itemNo != null) {
                        ListItem item = new ListItem();
                        // The list item keeps the entry's feature id as its unique id, and
                        // createTour later uses that as the tour id.
                        item.setUniqueId(tour.getFeature());
                        item.setDescription(itemNo.mValue);
                        item.setAppState(feature.getValueAsString("AppState", ""));
                        item.setState(feature.getValueAsString("StateID", ""));
                        item.setTokens(createTokenMap(feature));

                        // Every item uses the same fixed layout name.
                        item.setLayoutRes("item_listitem_leclerc");
                        tours.add(item);
                    }
                }
            }
        }
        return tours;
    }

    /* Returns the tractor of the first acknowledged tour-start ack
     * (marked as changed if it differs from the planned one).
     */
    private String getActualTourVehicle(FvDataList ackHist, String sRequestedTourTractor, Context context) {
        // Walks the history in order and only considers acks whose ackState is the string "1". It
        // returns the planned value unchanged when no matching truck document exists, even if that
        // value is null.
        if (null != ackHist) {
            for (IFvData iAck : ackHist) {
                if (iAck instanceof FvDataList) {
                    FvDataList ackList = (FvDataList) iAck;

                    // get ackstate (String)
                    if (ackList.getValueAsString("ackState", "n/a").equals("1")) {
                        // now get the choice-value & the corresponding ack-state value
                        FvDataList docAck = ackList.getItem("DocAck", FvDataList.class);
                        if (docAck != null) {
                            // Key 170 identifies the document kind, and key 171 holds the vehicle
                            // number the driver confirmed, as written by the truck formatter.
                            String docAckFirstOption = docAck.getValueAsString("170", "");
                            String docAckFirstSelectedValue = docAck.getValueAsString("171", "");
                            if ("18".equals(docAckFirstOption)) {
                                String sActualTourVehicle = sRequestedTourTractor;
                                // Example: planned "T1" with confirmed "T2" gives "T2" plus the
                                // changed-asset label, while confirmed "T1" gives "T1".
                                if (!docAckFirstSelectedValue.equals(sRequestedTourTractor)) {
                                    sActualTourVehicle = docAckFirstSelectedValue + " " + context.getResources().getString(R.string.lc_changed_asset);
                                }
                                return sActualTourVehicle;
                            }
                        }
                    }
                }
            }
        }
        return sRequestedTourTractor;
    }

    private String getActualTourTrailer(FvDataList ackHist, String sRequestedTourTrailer, Context context) {
        // Set by any acknowledged ack in the history, not only by trailer documents.
        boolean bFoundAtLeastOneTourStartAckDoc = false;
        if (null != ackHist) {
            for (IFvData iAck : ackHist) {
                if (iAck instanceof FvDataList) {
                    FvDataList ackList = (FvDataList) iAck;

                    // get ackstate (String)
                    if (ackList.getValueAsString("ackState", "n/a").equals("1")) {
                        bFoundAtLeastOneTourStartAckDoc = true;

                        // now get the choice-value & the corresponding ack-state value
                        FvDataList docAck = ackList.getItem("DocAck", FvDataList.class);
                        if (docAck != null) {
                            String docAckFirstOption = docAck.getValueAsString("170", "");
                            String docAckFirstSelectedValue = docAck.getValueAsString("174", "");
                            // Only trailer documents, with key 170 equal to "19", decide the
                            // result. The first one found wins.
                            if ("19".equals(docAckFirstOption)) {
                                // Compares the confirmed trailer number in key 174 with the
                                // planned one. A difference adds the changed-asset label.
                                if (!docAckFirstSelectedValue.equals(sRequestedTourTrailer)) {
                                    return docAckFirstSelectedValue + " " + context.getResources().getString(R.string.lc_changed_asset);
                                }
                                return sRequestedTourTrailer;
                            }
                        }
                    }
                }
            }
        }

        // Acknowledged acks without a trailer entry while a trailer was planned:
        // show that the trailer was changed to "no trailer"
        if (bFoundAtLeastOneTourStartAckDoc &&
            !StringUtils.isEmpty(sRequestedTourTrailer)) {
            // Example: planned trailer "A1" and acknowledged acks without any trailer document
            // give the no-trailer label plus the changed-asset label.
            return context.getResources().getString(R.string.lc_no_trailer) + " " + context.getResources().getString(R.string.lc_changed_asset);
        }
        return sRequestedTourTrailer;
    }


    /**
     * Builds the three-item problem checklist that every stop type uses. Its texts and order must
     * match what mAckDocProblemFormatter compares against.
     */
    protected ArrayList<ChecklistItem> createProblemChecklist(FvDataList stopData) {
        String refId = "";
        try {
            // The stop reference comes from DocTp/164. If it is missing, the error is logged and
            // refId stays "", so the photo refId becomes just "prob_".
            refId = ((FvDataList) stopData.getItemOrThrow("DocTp")).getItemOrThrow("164").getValue();
        } catch (Exception e) {
            Trace.e("LeclercTourRenderer", "Problem reading RefId for photo checklistitem in problem checklist", e);
        }

        ArrayList<ChecklistItem> checklist = new ArrayList<>();
        // The first reason is preselected with '*'. The texts are compared again in the problem
        // formatter to pick the code in key 172.
        String reasons = mContext.getString(R.string.lc_cutomer_not_found) + "*,"
                + mContext.getString(R.string.lc_shipment_refused) + ","
                + mContext.getString(R.string.lc_shipment_defective) + ","
                + mContext.getString(R.string.lc_misc);
        checklist.add(ChecklistItem.createDummy("0", 0, mContext.getString(R.string.reason),
                ChecklistItem.ValueType.DROPDOWN, reasons, false));
        checklist.add(ChecklistItem.createDummy("1", 1, mContext.getString(R.string.lc_shipment_notes),
                ChecklistItem.ValueType.STRING, "", false));
        ChecklistItem photoItem = ChecklistItem.createDummy("photo_prob", 2, mContext.getString(R.string.problem_photo),
                ChecklistItem.ValueType.PICTURE, null, false);
        // The refId ties the photos to this stop. The formatter passes it to sendFiles.
        photoItem.setRefId("prob_" + refId);
        // Caps the item at three photos, matching the three ids the formatter writes.
        photoItem.setMaxEntries(3);
        checklist.add(photoItem);
        return checklist;
    }

    /**
     * Synchronized with the other checklist methods. It puts the same list into both the context
     * and the task, so later ack formatting and the UI see the same items.
     */
    private synchronized void updateChecklistItems4Task(ArrayList<ChecklistItem> cl, Task task) {
        if (cl != null && task != null) {
            String uniqueId = task.getUniqueId();
            TaskContext tc = mState.taskContexts.get(uniqueId);
            if (tc != null) {
                tc.setCheckList(cl, false);
            }
            task.setChecklist(cl);
        }
    }

    private static boolean requiresDepCheckUpdate(Task chkTask, String ciId) {
        // Only a tour-start task qualifies, and only for items whose answer shows or hides others.
        // Those are the section dropdowns of truck and trailer (matched by suffix), the trailer
        // availability dropdown and the bodywork-damage box that controls the description item.
        return chkTask != null &&
                chkTask.getUniqueId().endsWith("/TourStart") &&
                (ciId.endsWith("_fahrzeugDokumente") ||
                        ciId.endsWith("_fahrzeugausruestung") ||
                        ciId.endsWith("_ladungssicherungsmittel") ||
                        ciId.endsWith("_fahrzeugSichtpruefung") ||
                        ciId.endsWith("_reinigung") ||
                        ciId.endsWith("dc_trailer") ||
                        ciId.endsWith("_fs_beschaedigungKarosserie"));
    }

    /**
     * Builds the whole departure checklist. Earlier answers are read from clItems, and new items
     * are created with those answers. Each section dropdown shows its boolean sub-items only when
     * its third option, index 2, is chosen.
     */
    private ArrayList<ChecklistItem> createTourStartChecklist(String vehicleNr, String trailerNr, ArrayList<ChecklistItem> clItems) {
        int savedFzDokIdx = 0;
        int savedFahrzeugausIdx = 0;
        int savedLadungssicherungIdx = 0;
        int savedFahrzeugSptIdx = 0;
        // without a stored selection, trailer availability follows the given trailer nr
        int savedTrailerIdx = StringUtils.isEmpty(trailerNr) ? 2 : 1;
        // Section indexes start at 0, the first option of the three.
        int savedTrailerDocIdx = 0;
        int savedTrailerAusrIdx = 0;
        int savedTrailerLadSichIdx = 0;
        int savedTrailerSptIdx = 0;
        int savedTrailerReinigungIdx = 0;

        // The saved values start as null or as the planned numbers, and stay that way when clItems
        // has no matching item.
        String savedMileage = null;
        String savedVehicleNr = vehicleNr;
        String savedTrailerNr = trailerNr;
        String savedFzAusweis = null, savedFzPruefBericht = null, savedVersKarte = null, savedLeerfahrtenBew = null;
        String savedEuropaeischesProt = null, savedAdrAusruestung = null, savedWarnweste = null, savedFeuerloescherGueltig = null;
        String savedUnterlegkeil = null, savedPannendreieck = null, savedVerbandskasten = null, savedTachographRollen = null;
        String savedWinterAusruestung = null, savedSpannset = null, savedHochstangen = null, savedQuerstangen = null;
        String savedNiveauKontrolle = null, savedDieseltank = null, savedAdblueTank = null, savedReifen = null;
        String savedBeleuchtung = null, savedBremsanlage = null, savedTuerverschluesse = null, savedBeschaedigungKarosserie = null;
        String savedDamageDescription = null, savedFzSauberkeit = null, savedLaderaum = null;
        String savedTrFzAusweis = null, savedTrTransportLicence = null, savedTrEuropProt = null;
        String savedTrFeuerloescherGueltig = null, savedTrUnterlegkeil = null, savedTrSpannset = null, savedTrHochstangen = null;
        String savedTrQuerstangen = null, savedTrNiveauKontrolle = null, savedTrDieseltank = null, savedTrReifen = null, savedTrBeleuchtung = null;
        String savedTrBremsanlage = null, savedTrTuerverschluesse = null, savedTrBeschaedigungKarosserie = null, savedTrBeschreibungBeschaedigung = null;
        String savedTrFzSauberkeit = null;

        if (clItems != null) {
            // A non-empty earlier vehicle number overrides the planned one.
            ChecklistItem vItem = ChecklistItemHelper.getItemFromList(clItems, "dc_vehicleName");
            if (vItem != null && !StringUtils.isEmpty(vItem.getValue())) {
                savedVehicleNr = vItem.getValue(); // get former chosen vehicle nr
            }
            // An earlier trailer choice overrides the default only when it is index 1 or 2. Index
            // 0 or "not found" keeps the default taken from trailerNr.
            int selectedTrailerIdx = ChecklistItemHelper.getSelectedItemIdxFromDropdown(ChecklistItemHelper.getItemFromList(clItems, "dc_trailer"));
            if (selectedTrailerIdx >= 1) savedTrailerIdx = selectedTrailerIdx;
            // The earlier trailer number is reused only while a trailer is present.
            if (savedTrailerIdx == 1) {
                ChecklistItem trItem = ChecklistItemHelper.getItemFromList(clItems, "dc_tr_trailerName");
                if (trItem != null && !StringUtils.isEmpty(trItem.getValue())) {
                    savedTrailerNr = trItem.getValue(); // get former chosen trailer nr
                }
            }
            savedFzDokIdx = ChecklistItemHelper.getSelectedItemIdxFromDropdown(ChecklistItemHelper.getItemFromList(clItems, "dc_fahrzeugDokumente"));
            // Indexes below 1 are normalised to 0, so the array lookup below cannot go negative.
            // Example: -1 becomes 0.
            if (savedFzDokIdx < 1) savedFzDokIdx = 0;
            savedFahrzeugausIdx = ChecklistItemHelper.getSelectedItemIdxFromDropdown(ChecklistItemHelper.getItemFromList(clItems, "dc_fahrzeugausruestung"));
            if (savedFahrzeugausIdx < 1) savedFahrzeugausIdx = 0;
            savedLadungssicherungIdx = ChecklistItemHelper.getSelectedItemIdxFromDropdown(ChecklistItemHelper.getItemFromList(clItems, "dc_ladungssicherungsmittel"));
            if (savedLadungssicherungIdx < 1) savedLadungssicherungIdx = 0;
            savedFahrzeugSptIdx = ChecklistItemHelper.getSelectedItemIdxFromDropdown(ChecklistItemHelper.getItemFromList(clItems, "dc_fahrzeugSichtpruefung"));
            if (savedFahrzeugSptIdx < 1) savedFahrzeugSptIdx = 0;
            savedTrailerDocIdx = ChecklistItemHelper.getSelectedItemIdxFromDropdown(ChecklistItemHelper.getItemFromList(clItems, "dc_tr_fahrzeugDokumente"));
            if (savedTrailerDocIdx < 1) savedTrailerDocIdx = 0;
            savedTrailerAusrIdx = ChecklistItemHelper.getSelectedItemIdxFromDropdown(ChecklistItemHelper.getItemFromList(clItems, "dc_tr_fahrzeugausruestung"));
            if (savedTrailerAusrIdx < 1) savedTrailerAusrIdx = 0;
            savedTrailerLadSichIdx = ChecklistItemHelper.getSelectedItemIdxFromDropdown(ChecklistItemHelper.getItemFromList(clItems, "dc_tr_ladungssicherungsmittel"));
            if (savedTrailerLadSichIdx < 1) savedTrailerLadSichIdx = 0;
            savedTrailerSptIdx = ChecklistItemHelper.getSelectedItemIdxFromDropdown(ChecklistItemHelper.getItemFromList(clItems, "dc_tr_fahrzeugSichtpruefung"));
            if (savedTrailerSptIdx < 1) savedTrailerSptIdx = 0;
            savedTrailerReinigungIdx = ChecklistItemHelper.getSelectedItemIdxFromDropdown(ChecklistItemHelper.getItemFromList(clItems, "dc_tr_reinigung"));
            if (savedTrailerReinigungIdx < 1) savedTrailerReinigungIdx = 0;
        }


        ArrayList<ChecklistItem> clist = new ArrayList<>();

        // Vehicle Nr.
        ChecklistItem item = ChecklistItem.createInstance("dc_vehicleName", 0, mContext.getString(R.string.vehicleNumber),
                ChecklistItem.ValueType.LECLERC_VEHICLE_NR, StringUtils.isEmpty(savedVehicleNr) ? null : savedVehicleNr, true, null);
        // The prefix "truck:" is the refId of the vehicle-number item.
        item.setRefId("truck:");
        clist.add(item);

        // Mileage
        ChecklistItem milItem = ChecklistItemHelper.getItemFromList(clItems, "dc_mileageInKm");
        // Mileage keeps any earlier value. No default is filled in.
        if (milItem != null) {
            savedMileage = milItem.getValue();
        }
        clist.add(ChecklistItem.createInstance("dc_mileageInKm", 1, mContext.getString(R.string.mileageInKm),
                ChecklistItem.ValueType.INTEGER, savedMileage, false, null));

        // One running index gives every added item its position, so items that are left out leave
        // no gaps.
        int idx = 2;

        // Dokumente im Fahrzeug
        String[] dwnOptions1 = new String[]{mContext.getString(R.string.drvtask_lc_dropdwn_0) + "*",
                mContext.getString(R.string.drvtask_lc_dropdwn_1),
                mContext.getString(R.string.drvtask_lc_dropdwn_2)};
        // dwnOptions[i] is the same three-option list with option i marked by '*'. Example: index
        // 2 gives "o0,o1,o2*".
        String[] dwnOptions2 = new String[]{mContext.getString(R.string.drvtask_lc_dropdwn_0),
                mContext.getString(R.string.drvtask_lc_dropdwn_1) + "*",
                mContext.getString(R.string.drvtask_lc_dropdwn_2)};
        String[] dwnOptions3 = new String[]{mContext.getString(R.string.drvtask_lc_dropdwn_0),
                mContext.getString(R.string.drvtask_lc_dropdwn_1),
                mContext.getString(R.string.drvtask_lc_dropdwn_2) + "*"};
        String[][] dwnOptions = new String[][]{dwnOptions1, dwnOptions2, dwnOptions3 };
        // The label joins title and description with an HTML line break.
        clist.add(ChecklistItem.createInstance("dc_fahrzeugDokumente", idx++, mContext.getString(R.string.drvtask_lc_dc_fd) + "<br>" + mContext.getString(R.string.drvtask_lc_dc_fd_desc),
                ChecklistItem.ValueType.DROPDOWN_ADVANCED, TextUtils.join(",", dwnOptions[savedFzDokIdx]), true, null));
        // The sub-items appear only for index 2, which parseCsvDataItem4DepCheck reports as NOK.
        // The dropdown's id suffix triggers a rebuild when the choice changes.
        if (savedFzDokIdx == 2) {

            // Fahrzeugausweis
            ChecklistItem clItem2 = ChecklistItemHelper.getItemFromList(clItems, "dc_fd_fahrzeugausweis");
            if (clItem2 != null) {
                savedFzAusweis = clItem2.getValue();
            }
            clist.add(ChecklistItem.createInstance("dc_fd_fahrzeugausweis", idx++, mContext.getString(R.string.drvtask_lc_dc_fd1),
                    ChecklistItem.ValueType.BOOLEAN, savedFzAusweis, false, null));

            // Tachoprüfbericht
            clItem2 = ChecklistItemHelper.getItemFromList(clItems, "dc_fd_tachopruefbericht");
            if (clItem2 != null) {
                savedFzPruefBericht = clItem2.getValue();
            }
            clist.add(ChecklistItem.createInstance("dc_fd_tachopruefbericht", idx++, mContext.getString(R.string.drvtask_lc_dc_fd2),
                    ChecklistItem.ValueType.BOOLEAN, savedFzPruefBericht, false, null));

            // Versicherungskarte
            clItem2 = ChecklistItemHelper.getItemFromList(clItems, "dc_fd_grueneVersicherungskarte");
            if (clItem2 != null) {
                savedVersKarte = clItem2.getValue();
            }
            clist.add(ChecklistItem.createInstance("dc_fd_grueneVersicherungskarte", idx++, mContext.getString(R.string.drvtask_lc_dc_fd3),
                    ChecklistItem.ValueType.BOOLEAN, savedVersKarte, false, null));

            // Leerfahrtenbewilligung
            clItem2 = ChecklistItemHelper.getItemFromList(clItems, "dc_fd_leerfahrtenbewilligung");
            if (clItem2 != null) {
                savedLeerfahrtenBew = clItem2.getValue();
            }
            clist.add(ChecklistItem.createInstance("dc_fd_leerfahrtenbewilligung", idx++, mContext.getString(R.string.drvtask_lc_dc_fd4),
                    ChecklistItem.ValueType.BOOLEAN, savedLeerfahrtenBew, false, null));

            // Europäisches Unfallprotokoll
            clItem2 = ChecklistItemHelper.getItemFromList(clItems, "dc_fd_europaeischesUnfallprotokoll");
            if (clItem2 != null) {
                savedEuropaeischesProt = clItem2.getValue();
            }
            clist.add(ChecklistItem.createInstance("dc_fd_europaeischesUnfallprotokoll", idx++, mContext.getString(R.string.drvtask_lc_dc_fd5),
                    ChecklistItem.ValueType.BOOLEAN, savedEuropaeischesProt, false, null));
        }

        // Fahrzeugausruestung
        clist.add(ChecklistItem.createInstance("dc_fahrzeugausruestung", idx++, mContext.getString(R.string.drvtask_lc_dc_fa) + "<br>" + mContext.getString(R.string.drvtask_lc_dc_fa_desc),
                ChecklistItem.ValueType.DROPDOWN_ADVANCED, TextUtils.join(",", dwnOptions[savedFahrzeugausIdx]), true, null));
        // Same pattern for the equipment section. Its eight boolean sub-items appear only for
        // index 2.
        if (savedFahrzeugausIdx == 2) {

            // ADR-Ausrüstung
            ChecklistItem clItem2 = ChecklistItemHelper.getItemFromList(clItems, "dc_fa_adrAusruestung");
            if (clItem2 != null) {
                savedAdrAusruestung = clItem2.getValue();
            }
            clist.add(ChecklistItem.createInstance("dc_fa_adrAusruestung", idx++, mContext.getString(R.string.drvtask_lc_dc_fa1),
                    ChecklistItem.ValueType.BOOLEAN, savedAdrAusruestung, false, null));

            // Warnweste
            clItem2 = ChecklistItemHelper.getItemFromList(clItems, "dc_fa_warnweste");
            if (clItem2 != null) {
                savedWarnweste = clItem2.getValue();
            }
            clist.add(ChecklistItem.createInstance("dc_fa_warnweste", idx++, mContext.getString(R.string.drvtask_lc_dc_fa2),
                    ChecklistItem.ValueType.BOOLEAN, savedWarnweste, false, null));

            // gültiger Feuerlöscher
            clItem2 = ChecklistItemHelper.getItemFromList(clItems, "dc_fa_gueltigeFeuerloescher");
            if (clItem2 != null) {
                savedFeuerloescherGueltig = clItem2.getValue();
            }
            clist.add(ChecklistItem.createInstance("dc_fa_gueltigeFeuerloescher", idx++, mContext.getString(R.string.drvtask_lc_dc_fa3),
                    ChecklistItem.ValueType.BOOLEAN, savedFeuerloescherGueltig, false, null));

            // Unterlegkeil
            clItem2 = ChecklistItemHelper.getItemFromList(clItems, "dc_fa_unterlegekeil");
            if (clItem2 != null) {
                savedUnterlegkeil = clItem2.getValue();
            }
            clist.add(ChecklistItem.createInstance("dc_fa_unterlegekeil", idx++, mContext.getString(R.string.drvtask_lc_dc_fa4),
                    ChecklistItem.ValueType.BOOLEAN, savedUnterlegkeil, false, null));

            // Pannendreieck
            clItem2 = ChecklistItemHelper.getItemFromList(clItems, "dc_fa_pannendreieck");
            if (clItem2 != null) {
                savedPannendreieck = clItem2.getValue();
            }
            clist.add(ChecklistItem.createInstance("dc_fa_pannendreieck", idx++, mContext.getString(R.string.drvtask_lc_dc_fa5),
                    ChecklistItem.ValueType.BOOLEAN, savedPannendreieck, false, null));

            // Verbandskasten
            clItem2 = ChecklistItemHelper.getItemFromList(clItems, "dc_fa_verbandskasten");
            if (clItem2 != null) {
                savedVerbandskasten = clItem2.getValue();
            }
            clist.add(ChecklistItem.createInstance("dc_fa_verbandskasten", idx++, mContext.getString(R.string.drvtask_lc_dc_fa6),
                    ChecklistItem.ValueType.BOOLEAN, savedVerbandskasten, false, null));

            // Tachographen-Ersatzrollen
            clItem2 = ChecklistItemHelper.getItemFromList(clItems, "dc_fa_tachographErsatzrollen");
            if (clItem2 != null) {
                savedTachographRollen = clItem2.getValue();
            }
            clist.add(ChecklistItem.createInstance("dc_fa_tachographErsatzrollen", idx++, mContext.getString(R.string.drvtask_lc_dc_fa7),
                    ChecklistItem.ValueType.BOOLEAN, savedTachographRollen, false, null));

            // Winterausrüstung
            clItem2 = ChecklistItemHelper.getItemFromList(clItems, "dc_fa_winterausruestung");
            if (clItem2 != null) {
                savedWinterAusruestung = clItem2.getValue();
            }
            clist.add(ChecklistItem.createInstance("dc_fa_winterausruestung", idx++, mContext.getString(R.string.drvtask_lc_dc_fa8),
                ChecklistItem.ValueType.BOOLEAN, savedWinterAusruestung, false, null));
        }

        // Hilfsmittel zur Ladungssicherung
        clist.add(ChecklistItem.createInstance("dc_ladungssicherungsmittel", idx++, mContext.getString(R.string.drvtask_lc_dc_lm) + "<br>" + mContext.getString(R.string.drvtask_lc_dc_lm_desc),
                ChecklistItem.ValueType.DROPDOWN_ADVANCED, TextUtils.join(",", dwnOptions[savedLadungssicherungIdx]), true, null));
        // Same pattern for load-securing aids, which have three sub-items.
        if (savedLadungssicherungIdx == 2) {

            // Spannset
            ChecklistItem clItem2 = ChecklistItemHelper.getItemFromList(clItems, "dc_lm_spannset");
            if (clItem2 != null) {
                savedSpannset = clItem2.getValue();
            }
            clist.add(ChecklistItem.createInstance("dc_lm_spannset", idx++, mContext.getString(R.string.drvtask_lc_dc_lm1),
                    ChecklistItem.ValueType.BOOLEAN, savedSpannset, false, null));

            // Hochstangen
            clItem2 = ChecklistItemHelper.getItemFromList(clItems, "dc_lm_hochstangen");
            if (clItem2 != null) {
                savedHochstangen = clItem2.getValue();
            }
            clist.add(ChecklistItem.createInstance("dc_lm_hochstangen", idx++, mContext.getString(R.string.drvtask_lc_dc_lm2),
                    ChecklistItem.ValueType.BOOLEAN, savedHochstangen, false, null));

            // Querstangen
            clItem2 = ChecklistItemHelper.getItemFromList(clItems, "dc_lm_querstangen");
            if (clItem2 != null) {
                savedQuerstangen = clItem2.getValue();
            }
            clist.add(ChecklistItem.createInstance("dc_lm_querstangen", idx++, mContext.getString(R.string.drvtask_lc_dc_lm3),
                    ChecklistItem.ValueType.BOOLEAN, savedQuerstangen, false, null));
        }

        // Fahrzeug-Sichtprüfung
        clist.add(ChecklistItem.createInstance("dc_fahrzeugSichtpruefung", idx++, mContext.getString(R.string.drvtask_lc_dc_fs) + "<br>" + mContext.getString(R.string.drvtask_lc_dc_fs_desc),
                ChecklistItem.ValueType.DROPDOWN_ADVANCED, TextUtils.join(",", dwnOptions[savedFahrzeugSptIdx]), true, null));
        // Same pattern for the visual inspection. Inside it, the damage description depends on the
        // bodywork-damage box.
        if (savedFahrzeugSptIdx == 2) {

            // Nivaukontrolle
            ChecklistItem clItem2 = ChecklistItemHelper.getItemFromList(clItems, "dc_fs_niveaukontrolle");
            if (clItem2 != null) {
                savedNiveauKontrolle = clItem2.getValue();
            }
            clist.add(ChecklistItem.createInstance("dc_fs_niveaukontrolle", idx++, mContext.getString(R.string.drvtask_lc_dc_fs1),
                    ChecklistItem.ValueType.BOOLEAN, savedNiveauKontrolle, false, null));

            // Dieseltank
            clItem2 = ChecklistItemHelper.getItemFromList(clItems, "dc_fs_dieseltank");
            if (clItem2 != null) {
                savedDieseltank = clItem2.getValue();
            }
            clist.add(ChecklistItem.createInstance("dc_fs_dieseltank", idx++, mContext.getString(R.string.drvtask_lc_dc_fs2),
                    ChecklistItem.ValueType.BOOLEAN, savedDieseltank, false, null));

            // AdBlue-Tank
            clItem2 = ChecklistItemHelper.getItemFromList(clItems, "dc_fs_adblueTank");
            if (clItem2 != null) {
                savedAdblueTank = clItem2.getValue();
            }
            clist.add(ChecklistItem.createInstance("dc_fs_adblueTank", idx++, mContext.getString(R.string.drvtask_lc_dc_fs3),
                    ChecklistItem.ValueType.BOOLEAN, savedAdblueTank, false, null));

            // Reifen
            clItem2 = ChecklistItemHelper.getItemFromList(clItems, "dc_fs_reifen");
            if (clItem2 != null) {
                savedReifen = clItem2.getValue();
            }
            clist.add(ChecklistItem.createInstance("dc_fs_reifen", idx++, mContext.getString(R.string.drvtask_lc_dc_fs4),
                    ChecklistItem.ValueType.BOOLEAN, savedReifen, false, null));

            // Beleuchtung
            clItem2 = ChecklistItemHelper.getItemFromList(clItems, "dc_fs_beleuchtung");
            if (clItem2 != null) {
                savedBeleuchtung = clItem2.getValue();
            }
            clist.add(ChecklistItem.createInstance("dc_fs_beleuchtung", idx++, mContext.getString(R.string.drvtask_lc_dc_fs5),
                    ChecklistItem.ValueType.BOOLEAN, savedBeleuchtung, false, null));

            // Bremsanlage
            clItem2 = ChecklistItemHelper.getItemFromList(clItems, "dc_fs_bremsanlage");
            if (clItem2 != null) {
                savedBremsanlage = clItem2.getValue();
            }
            clist.add(ChecklistItem.createInstance("dc_fs_bremsanlage", idx++, mContext.getString(R.string.drvtask_lc_dc_fs6),
                    ChecklistItem.ValueType.BOOLEAN, savedBremsanlage, false, null));

            // Türverschlüsse
            clItem2 = ChecklistItemHelper.getItemFromList(clItems, "dc_fs_türverschlüsse");
            if (clItem2 != null) {
                savedTuerverschluesse = clItem2.getValue();
            }
            clist.add(ChecklistItem.createInstance("dc_fs_türverschlüsse", idx++, mContext.getString(R.string.drvtask_lc_dc_fs7),
                    ChecklistItem.ValueType.BOOLEAN, savedTuerverschluesse, false, null));

            // Beschädigung der Karosserie
            clItem2 = ChecklistItemHelper.getItemFromList(clItems, "dc_fs_beschaedigungKarosserie");
            if (clItem2 != null) {
                savedBeschaedigungKarosserie = clItem2.getValue();
            }
            clist.add(ChecklistItem.createInstance("dc_fs_beschaedigungKarosserie", idx++, mContext.getString(R.string.drvtask_lc_dc_fs8),
                    ChecklistItem.ValueType.BOOLEAN, savedBeschaedigungKarosserie, false, null));

            // Beschreibung der Beschädigung
            if ("true".equals(savedBeschaedigungKarosserie)) {
                // The description item exists only while the bodywork-damage box reads "true", and
                // it is compulsory then. The truck formatter turns it into the separate damage
                // document.
                clItem2 = ChecklistItemHelper.getItemFromList(clItems, "dc_fs_beschreibungBeschaedigung");
                if (clItem2 != null) {
                    savedDamageDescription = clItem2.getValue();
                }
                clist.add(ChecklistItem.createInstance("dc_fs_beschreibungBeschaedigung", idx++, mContext.getString(R.string.drvtask_lc_dc_fs_description_of_damage),
                        ChecklistItem.ValueType.STRING, savedDamageDescription, true, null));
            }

            // Fahrzeugsauberkeit
            clItem2 = ChecklistItemHelper.getItemFromList(clItems, "dc_fs_fzSauberkeit");
            if (clItem2 != null) {
                savedFzSauberkeit = clItem2.getValue();
            }
            clist.add(ChecklistItem.createInstance("dc_fs_fzSauberkeit", idx++, mContext.getString(R.string.drvtask_lc_dc_fs9),
                    ChecklistItem.ValueType.BOOLEAN, savedFzSauberkeit, false, null));

            // Laderaum
            clItem2 = ChecklistItemHelper.getItemFromList(clItems, "dc_fs_laderaum");
            if (clItem2 != null) {
                savedLaderaum = clItem2.getValue();
            }
            clist.add(ChecklistItem.createInstance("dc_fs_laderaum", idx++, mContext.getString(R.string.drvtask_lc_dc_fs10),
                    ChecklistItem.ValueType.BOOLEAN, savedLaderaum, false, null));
        }

        // Fotos Fahrzeug
        item = ChecklistItemHelper.getItemFromList(clItems, "dc_photos");
        // Earlier photo values are kept when the list is rebuilt.
        ChecklistItem photoItem = ChecklistItem.createInstance("dc_photos", idx++, mContext.getString(R.string.lc_dc_photos_truck),
                ChecklistItem.ValueType.PICTURE, (item != null ? item.getValue() : null), false, null);
        // "dc_truck" is the refId the truck formatter passes to sendFiles.
        photoItem.setRefId("dc_truck");
        photoItem.setMaxEntries(3);
        clist.add(photoItem);


        // Trailer
        dwnOptions1 = new String[]{mContext.getString(R.string.drvtask_lc_dropdwn_0) + "*",
                mContext.getString(R.string.drvtask_lc_dropdwn_avail),
                mContext.getString(R.string.drvtask_lc_dropdwn_na)};
        // The trailer dropdown follows the same three-variant pattern. Index 1 means present and
        // index 2 not present.
        dwnOptions2 = new String[]{mContext.getString(R.string.drvtask_lc_dropdwn_0),
                mContext.getString(R.string.drvtask_lc_dropdwn_avail) + "*",
                mContext.getString(R.string.drvtask_lc_dropdwn_na)};
        dwnOptions3 = new String[]{mContext.getString(R.string.drvtask_lc_dropdwn_0),
                mContext.getString(R.string.drvtask_lc_dropdwn_avail),
                mContext.getString(R.string.drvtask_lc_dropdwn_na) + "*"};
        String[][] trailerOptions = new String[][]{dwnOptions1, dwnOptions2, dwnOptions3};
        // A plain DROPDOWN, unlike the section dropdowns. Its id "dc_trailer" triggers a rebuild
        // when it changes.
        clist.add(ChecklistItem.createInstance("dc_trailer", idx++, mContext.getString(R.string.drvtask_lc_dc_tr),
                ChecklistItem.ValueType.DROPDOWN, TextUtils.join(",", trailerOptions[savedTrailerIdx]), true, null));
        // The trailer number, sections and photos are added only when a trailer is present.
        if (savedTrailerIdx == 1) {

            // Trailer Nr.
            item = ChecklistItem.createInstance("dc_tr_trailerName", idx++, mContext.getString(R.string.trailerNumber),
                    ChecklistItem.ValueType.LECLERC_VEHICLE_NR, StringUtils.isEmpty(savedTrailerNr) ? null : savedTrailerNr, true, null);
            // The prefix "trailer:" is the refId of the trailer-number item.
            item.setRefId("trailer:");
            clist.add(item);

            // Dokumente
            clist.add(ChecklistItem.createInstance("dc_tr_fahrzeugDokumente", idx++, mContext.getString(R.string.drvtask_lc_dc_tr_fd) + "<br>" + mContext.getString(R.string.drvtask_lc_dc_tr_fd_desc),
                    ChecklistItem.ValueType.DROPDOWN_ADVANCED, TextUtils.join(",", dwnOptions[savedTrailerDocIdx]), true, null));
            // Trailer sections reuse dwnOptions, so they have the same three choices and detail on
            // index 2 as the truck sections.
            if (savedTrailerDocIdx == 2) {

                // Fahrzeugausweis
                ChecklistItem clItem2 = ChecklistItemHelper.getItemFromList(clItems, "dc_tr_fd_fahrzeugausweis");
                if (clItem2 != null) {
                    savedTrFzAusweis = clItem2.getValue();
                }
                clist.add(ChecklistItem.createInstance("dc_tr_fd_fahrzeugausweis", idx++, mContext.getString(R.string.drvtask_lc_dc_tr_fd1),
                        ChecklistItem.ValueType.BOOLEAN, savedTrFzAusweis, false, null));

                // Transportlizenz
                clItem2 = ChecklistItemHelper.getItemFromList(clItems, "dc_tr_fd_transportlizenz");
                if (clItem2 != null) {
                    savedTrTransportLicence = clItem2.getValue();
                }
                clist.add(ChecklistItem.createInstance("dc_tr_fd_transportlizenz", idx++, mContext.getString(R.string.drvtask_lc_dc_tr_fd2),
                        ChecklistItem.ValueType.BOOLEAN, savedTrTransportLicence, false, null));

                // Europäisches Unfallprotokoll
                clItem2 = ChecklistItemHelper.getItemFromList(clItems, "dc_tr_fd_europaeischesUnfallprotokoll");
                if (clItem2 != null) {
                    savedTrEuropProt = clItem2.getValue();
                }
                clist.add(ChecklistItem.createInstance("dc_tr_fd_europaeischesUnfallprotokoll", idx++, mContext.getString(R.string.drvtask_lc_dc_tr_fd3),
                        ChecklistItem.ValueType.BOOLEAN, savedTrEuropProt, false, null));
            }

            // Ausrüstung
            clist.add(ChecklistItem.createInstance("dc_tr_fahrzeugausruestung", idx++, mContext.getString(R.string.drvtask_lc_dc_tr_fa) + "<br>" + mContext.getString(R.string.drvtask_lc_dc_tr_fa_desc),
                    ChecklistItem.ValueType.DROPDOWN_ADVANCED, TextUtils.join(",", dwnOptions[savedTrailerAusrIdx]), true, null));
            if (savedTrailerAusrIdx == 2) {

                // gültiger Feuerlöscher
                ChecklistItem clItem2 = ChecklistItemHelper.getItemFromList(clItems, "dc_tr_fa_gueltigeFeuerloescher");
                if (clItem2 != null) {
                    savedTrFeuerloescherGueltig = clItem2.getValue();
                }
                clist.add(ChecklistItem.createInstance("dc_tr_fa_gueltigeFeuerloescher", idx++, mContext.getString(R.string.drvtask_lc_dc_tr_fa1),
                        ChecklistItem.ValueType.BOOLEAN, savedTrFeuerloescherGueltig, false, null));

                // Unterlegkeil
                clItem2 = ChecklistItemHelper.getItemFromList(clItems, "dc_tr_fa_unterlegekeil");
                if (clItem2 != null) {
                    savedTrUnterlegkeil = clItem2.getValue();
                }
                clist.add(ChecklistItem.createInstance("dc_tr_fa_unterlegekeil", idx++, mContext.getString(R.string.drvtask_lc_dc_tr_fa2),
                        ChecklistItem.ValueType.BOOLEAN, savedTrUnterlegkeil, false, null));
            }

            // Ladungssicherung
            clist.add(ChecklistItem.createInstance("dc_tr_ladungssicherungsmittel", idx++, mContext.getString(R.string.drvtask_lc_dc_tr_lm) + "<br>" + mContext.getString(R.string.drvtask_lc_dc_tr_lm_desc),
                    ChecklistItem.ValueType.DROPDOWN_ADVANCED, TextUtils.join(",", dwnOptions[savedTrailerLadSichIdx]), true, null));
            if (savedTrailerLadSichIdx == 2) {

                // Spannset
                ChecklistItem clItem2 = ChecklistItemHelper.getItemFromList(clItems, "dc_tr_lm_spannset");
                if (clItem2 != null) {
                    savedTrSpannset = clItem2.getValue();
                }
                clist.add(ChecklistItem.createInstance("dc_tr_lm_spannset", idx++, mContext.getString(R.string.drvtask_lc_dc_tr_lm1),
                        ChecklistItem.ValueType.BOOLEAN, savedTrSpannset, false, null));

                // Hochstangen
                clItem2 = ChecklistItemHelper.getItemFromList(clItems, "dc_tr_lm_hochstangen");
                if (clItem2 != null) {
                    savedTrHochstangen = clItem2.getValue();
                }
                clist.add(ChecklistItem.createInstance("dc_tr_lm_hochstangen", idx++, mContext.getString(R.string.drvtask_lc_dc_tr_lm2),
                        ChecklistItem.ValueType.BOOLEAN, savedTrHochstangen, false, null));

                // Querstangen
                clItem2 = ChecklistItemHelper.getItemFromList(clItems, "dc_tr_lm_querstangen");
                if (clItem2 != null) {
                    savedTrQuerstangen = clItem2.getValue();
                }
                clist.add(ChecklistItem.createInstance("dc_tr_lm_querstangen", idx++, mContext.getString(R.string.drvtask_lc_dc_tr_lm3),
                        ChecklistItem.ValueType.BOOLEAN, savedTrQuerstangen, false, null));
            }

            // Fahrzeug-Sichtprüfung
            clist.add(ChecklistItem.createInstance("dc_tr_fahrzeugSichtpruefung", idx++, mContext.getString(R.string.drvtask_lc_dc_tr_fs) + "<br>" + mContext.getString(R.string.drvtask_lc_dc_tr_fs_desc),
                    ChecklistItem.ValueType.DROPDOWN_ADVANCED, TextUtils.join(",", dwnOptions[savedTrailerSptIdx]), true, null));
            if (savedTrailerSptIdx == 2) {

                // Nivaukontrolle
                ChecklistItem clItem2 = ChecklistItemHelper.getItemFromList(clItems, "dc_tr_fs_niveaukontrolle");
                if (clItem2 != null) {
                    savedTrNiveauKontrolle = clItem2.getValue();
                }
                clist.add(ChecklistItem.createInstance("dc_tr_fs_niveaukontrolle", idx++, mContext.getString(R.string.drvtask_lc_dc_tr_fs1),
                        ChecklistItem.ValueType.BOOLEAN, savedTrNiveauKontrolle, false, null));

                // Dieseltank
                clItem2 = ChecklistItemHelper.getItemFromList(clItems, "dc_tr_fs_dieseltank");
                if (clItem2 != null) {
                    savedTrDieseltank = clItem2.getValue();
                }
                clist.add(ChecklistItem.createInstance("dc_tr_fs_dieseltank", idx++, mContext.getString(R.string.drvtask_lc_dc_tr_fs2),
                        ChecklistItem.ValueType.BOOLEAN, savedTrDieseltank, false, null));

                // Reifen
                clItem2 = ChecklistItemHelper.getItemFromList(clItems, "dc_tr_fs_reifen");
                if (clItem2 != null) {
                    savedTrReifen = clItem2.getValue();
                }
                clist.add(ChecklistItem.createInstance("dc_tr_fs_reifen", idx++, mContext.getString(R.string.drvtask_lc_dc_tr_fs3),
                        ChecklistItem.ValueType.BOOLEAN, savedTrReifen, false, null));

                // Beleuchtung
                clItem2 = ChecklistItemHelper.getItemFromList(clItems, "dc_tr_fs_beleuchtung");
                if (clItem2 != null) {
                    savedTrBeleuchtung = clItem2.getValue();
                }
                clist.add(ChecklistItem.createInstance("dc_tr_fs_beleuchtung", idx++, mContext.getString(R.string.drvtask_lc_dc_tr_fs4),
                        ChecklistItem.ValueType.BOOLEAN, savedTrBeleuchtung, false, null));

                // Bremsanlage
                clItem2 = ChecklistItemHelper.getItemFromList(clItems, "dc_tr_fs_bremsanlage");
                if (clItem2 != null) {
                    savedTrBremsanlage = clItem2.getValue();
                }
                clist.add(ChecklistItem.createInstance("dc_tr_fs_bremsanlage", idx++, mContext.getString(R.string.drvtask_lc_dc_tr_fs5),
                        ChecklistItem.ValueType.BOOLEAN, savedTrBremsanlage, false, null));

                // Türverschlüsse
                clItem2 = ChecklistItemHelper.getItemFromList(clItems, "dc_tr_fs_türverschlüsse");
                if (clItem2 != null) {
                    savedTrTuerverschluesse = clItem2.getValue();
                }
                clist.add(ChecklistItem.createInstance("dc_tr_fs_türverschlüsse", idx++, mContext.getString(R.string.drvtask_lc_dc_tr_fs6),
                        ChecklistItem.ValueType.BOOLEAN, savedTrTuerverschluesse, false, null));

                // Beschädigung der Karosserie
                clItem2 = ChecklistItemHelper.getItemFromList(clItems, "dc_tr_fs_beschaedigungKarosserie");
                if (clItem2 != null) {
                    savedTrBeschaedigungKarosserie = clItem2.getValue();
                }
                clist.add(ChecklistItem.createInstance("dc_tr_fs_beschaedigungKarosserie", idx++, mContext.getString(R.string.drvtask_lc_dc_tr_fs7),
                        ChecklistItem.ValueType.BOOLEAN, savedTrBeschaedigungKarosserie, false, null));

                // Beschreibung der Beschädigung
                if ("true".equals(savedTrBeschaedigungKarosserie)) {
                    clItem2 = ChecklistItemHelper.getItemFromList(clItems, "dc_tr_fs_beschreibungBeschaedigung");
                    if (clItem2 != null) {
                        savedTrBeschreibungBeschaedigung = clItem2.getValue();
                    }
                    clist.add(ChecklistItem.createInstance("dc_tr_fs_beschreibungBeschaedigung", idx++, mContext.getString(R.string.drvtask_lc_dc_tr_fs_description_of_damage),
                            ChecklistItem.ValueType.STRING, savedTrBeschreibungBeschaedigung, true, null));
                }
            }

            // Reinigungsnachweis
            clist.add(ChecklistItem.createInstance("dc_tr_reinigung", idx++, mContext.getString(R.string.drvtask_lc_dc_tr_rn) + "<br>" + mContext.getString(R.string.drvtask_lc_dc_tr_rn_desc),
                    ChecklistItem.ValueType.DROPDOWN_ADVANCED, TextUtils.join(",", dwnOptions[savedTrailerReinigungIdx]), true, null));
            if (savedTrailerReinigungIdx == 2) {

                // Fahrzeugsauberkeit
                ChecklistItem clItem2 = ChecklistItemHelper.getItemFromList(clItems, "dc_tr_rn_fzSauberkeit");
                if (clItem2 != null) {
                    savedTrFzSauberkeit = clItem2.getValue();
                }
                clist.add(ChecklistItem.createInstance("dc_tr_rn_fzSauberkeit", idx++, mContext.getString(R.string.drvtask_lc_dc_tr_rn1),
                        ChecklistItem.ValueType.BOOLEAN, savedTrFzSauberkeit, false, null));
            }

            // Fotos Trailer
            ChecklistItem clItem2 = ChecklistItemHelper.getItemFromList(clItems, "dc_tr_photos");
            photoItem = ChecklistItem.createInstance("dc_tr_photos", idx++, mContext.getString(R.string.lc_dc_photos_trailer),
                    ChecklistItem.ValueType.PICTURE, (clItem2 != null ? clItem2.getValue() : null), false, null);
            // "dc_trailer" is the refId the trailer formatter passes to sendFiles.
            photoItem.setRefId("dc_trailer");
            photoItem.setMaxEntries(3);
            clist.add(photoItem);

        } else {

            // kein Trailer, eventuell zurückgelassene Trailerbilder löschen
            IFileSendMgr fvm = (IFileSendMgr) com.torlerel.rt.core.Runtime.getComponent("FiSeMgr");
            // Without a trailer, files stored under "dc_trailer" are deleted, so earlier trailer
            // photos cannot be sent later.
            if (fvm != null) {
                fvm.deleteFiles("dc_trailer");
            }

        }

        return clist;
    }



	private static String getReferenceForMultiPartMacros()
	{
		// A new id on every call. The truck and trailer formatters put the same value into both
		// documents of one damage pair.
		return StringUtils.createReferenceId();
	}

	/**
	 * Turns one departure-check answer into a CSV entry. An unchecked boolean or a null item gives
	 * "". Other answers give the escaped entry followed by ';'.
	 */
	private static String parseCsvDataItem4DepCheck(ChecklistItem item, String taskName)
	{
		String res = "";

		if (item != null)
		{
			if (item.getValueType() == ChecklistItem.ValueType.BOOLEAN)
			{
				// -> add only on true
				if ("true".equals(item.getValue()))
				{
					// Example: "dc_fs_reifen" checked gives "REIFEN", which is escaped and
					// followed by ';'. Without a token, the item's name is written instead.
					String csvConst = DEPARTURE_CHECK_CSV_CONSTANTS.get(taskName);
					if (csvConst != null)
						res += csvConst;
					else
						res += item.getName();
				}
				else
					return "";
			}
			else if (item.getValueType() == ChecklistItem.ValueType.DROPDOWN || item.getValueType() == ChecklistItem.ValueType.DROPDOWN_ADVANCED)
			{
				// Only a found selection produces an entry. A negative index leaves res empty.
				int selIdx = ChecklistItemHelper.getSelectedItemIdxFromDropdown(item);
				if (selIdx >= 0)
				{
					String csvConst = DEPARTURE_CHECK_CSV_CONSTANTS.get(taskName);
					if (csvConst != null)
						res += csvConst + ":";
					else
						res += item.getName() + ":";

					// trailer dropdown maps to availability instead of OK / NOK
					if ("dc_trailer".equals(taskName))
					{
						// Example: "dc_trailer" with index 2 gives "AUFLIEGER:NICHT_VORHANDEN".
						// Index 0 appends the raw dropdown value instead.
						if (selIdx == 1)
							res += "VORHANDEN";
						else if (selIdx == 2)
							res += "NICHT_VORHANDEN";
						else
							res += item.getValue();
					}
					else
					{
						// Example: "dc_fahrzeugDokumente" with index 1 gives "FZG_DOKUMENTE:OK".
						if (selIdx == 1)
							res += "OK";
						else if (selIdx == 2)
							res += "NOK";
						else
							res += item.getValue();
					}
				}
			}
			// The whole "TOKEN:STATE" text is escaped as one CSV field before the separator is
			// added.
			return StringUtils.escapeCsvString(res) + ";";
		}
		else
			return "";
	}

	@Override
	protected TourStop createTourStopForJobtyp(int jobtyp, int stopNumber, FvDataList dataList, FvDataList extraDataList, String tourUniqueId, String tourItemNo) throws FvDataException {
		// Job types 20 to 25 get builders in this class. Any other type goes to the superclass,
		// which may return null.
		switch (jobtyp)
		{
			case 20:
				return createTourStopForJobtyp20(stopNumber, dataList, extraDataList, tourUniqueId, tourItemNo);

			case 21:
				return createTourStopForJobtyp21(stopNumber, dataList, extraDataList, tourUniqueId, tourItemNo);

			case 22:
				return createTourStopForJobtyp22(stopNumber, dataList, extraDataList, tourUniqueId, tourItemNo);

			case 23:
				return createTourStopForJobtyp23(stopNumber, dataList, extraDataList, tourUniqueId, tourItemNo);

			case 24:
				return createTourStopForJobtyp24(stopNumber, dataList, extraDataList, tourUniqueId, tourItemNo);

			case 25:
				return createTourStopForJobtyp25(stopNumber, dataList, extraDataList, tourUniqueId, tourItemNo);

			default:
				return super.createTourStopForJobtyp(jobtyp, stopNumber, dataList, extraDataList, tourUniqueId, tourItemNo);
		}
	}

	/**
	 * Builds a loading stop. Its tasks are arrived, start loading, transport and goods damage,
	 * then stop info, which stays disabled while shipments are open.
	 */
	private TourStop createTourStopForJobtyp20(int stopNumber, FvDataList dataList, FvDataList extraDataList, String tourUniqueId, String tourItemNo) throws FvDataException
	{
		String feature				= dataList.getFeature();
		String jobStateId			= dataList.getItemOrThrow("tpStateID").getValue();
		String appState				= dataList.getValueAsString("tpAppState", TourStop.State.OPEN.name());
		// The ack numbers in the job's history decide which tasks are already done.
		Set<Integer> acksThatAreAlreadySent	= getAcksThatAreAlreadySent(extraDataList);

		String stopName				= dataList.findValueAsString("tpItemNo", "n/a");

		Integer shipmentStateOverloading;
		// With scan-first on, the first stop keeps unscanned shipments at state 0, so they count
		// as open. Otherwise state 0 becomes 530 and no shipment counts as open.
		if (isScanFirstLoadingEnabled() && stopNumber == 1)
			shipmentStateOverloading = null;
		else
			shipmentStateOverloading = 530;
		List<Consignment> consignments		= createConsignments(dataList, Shipment.SHIPMENT_TYPE_LOADING, shipmentStateOverloading);
		// Counted after the override. With 530 applied the count is 0, so the stop-info task is
		// disabled only when shipments were really left at 0.
		int cntOpenShipments			= countOpenShipmentsForScan(consignments);
		ArrayList<Task> tasks			= new ArrayList<>();

		// Task chain: start loading waits for arrived, and transport and stop info wait for start
		// loading. Goods damage has no predecessor.
		Task taskArrived 			= createTaskArrived(feature, acksThatAreAlreadySent);
		tasks.add(taskArrived);
		// The override is passed on so the start-loading ack records which default state was used.
		Task taskStartLoading 			= createTaskStartLoading(feature, acksThatAreAlreadySent, taskArrived.getUniqueId(), shipmentStateOverloading);
		tasks.add(taskStartLoading);
		tasks.add(createTaskTransport(feature, acksThatAreAlreadySent, null, false, 0,
						taskStartLoading.getUniqueId()));
		tasks.add(createTaskGoodsDamageReport(feature, dataList,acksThatAreAlreadySent,
						stopName, tourItemNo));

		Task taskStopInfo = createTaskStopInfo(dataList, feature, acksThatAreAlreadySent,
				taskStartLoading.getUniqueId(), null);
		// The disabled text tells the driver why the stop cannot be finished yet.
		if (cntOpenShipments > 0)
		{
			taskStopInfo.setTaskDisabled(true);
			taskStopInfo.setTaskDisabledStrRes(R.string.lc_open_shipment_error);
		}
		else
		{
			taskStopInfo.setTaskDisabled(false);
			taskStopInfo.setTaskDisabledStrRes(0);
		}
		tasks.add(taskStopInfo);

		String description			= dataList.findValueAsString("DocTp/171", "n/a");
		String street 				= dataList.findValueAsString("DocTp/172", "n/a");
		String zipCode 				= dataList.findValueAsString("DocTp/175", "n/a");
		String city 				= dataList.findValueAsString("DocTp/177", "n/a");
		String country 				= dataList.findValueAsString("DocTp/174", "n/a");
		String contactPhone			= dataList.findValueAsString("DocTp/27_35", "n/a");
		String contactName 			= dataList.findValueAsString("DocTp/27_34", "n/a");
		String start 				= dataList.findValueAsString("DocTp/178", "n/a");
		String end 					= dataList.findValueAsString("DocTp/27_49", "n/a");
		String prioTime 			= dataList.findValueAsString("DocTp/27_32", "0");
		String prioText 			= dataList.findValueAsString("DocTp/27_33", "");

		// The icon is cleared only when the priority code is not listed. Codes 1, 2, 3 and 11 add
		// the priority text, while 5, 6 and 12 use fixed labels.
		int priorityTimeIconResId 		= eu.ralvara.app.R.drawable.ic_priority_time;
		String priorityTimeNote 		= "";
		if (prioTime.equals("1"))
			priorityTimeNote 		= this.mContext.getString(R.string.leclerc_priority_time_1) + ": " + TextUtils.htmlEncode(prioText);
		else if (prioTime.equals("2"))
			priorityTimeNote 		= this.mContext.getString(R.string.leclerc_priority_time_2) + ": " + TextUtils.htmlEncode(prioText);
		else if (prioTime.equals("3"))
			priorityTimeNote 		= this.mContext.getString(R.string.leclerc_priority_time_3) + ": " + TextUtils.htmlEncode(prioText);
		else if (prioTime.equals("5"))
			priorityTimeNote 		= this.mContext.getString(R.string.leclerc_priority_time_5a);
		else if (prioTime.equals("6"))
			priorityTimeNote 		= this.mContext.getString(R.string.leclerc_priority_time_6a);
		else if (prioTime.equals("11"))
			priorityTimeNote 		= this.mContext.getString(R.string.leclerc_priority_time_11) + ": " + TextUtils.htmlEncode(prioText);
		else if (prioTime.equals("12"))
			priorityTimeNote 		= this.mContext.getString(R.string.leclerc_priority_time_12a);
		else
			priorityTimeIconResId		= 0;

		// The text is null when no shipment has a temperature, and then no snowflake icon is
		// shown.
		String temprangeText		= getTempRangeText(consignments);
		int priorityIcon2ResId;
		if (!StringUtils.isEmpty(temprangeText))
			priorityIcon2ResId = eu.ralvara.app.R.drawable.ic_snowflake_gray;
		else
			priorityIcon2ResId = 0;

		String orderNote 			= dataList.findValueAsString("DocTp/182", "");
		// All values from the server are HTML-encoded before they go into the note markup.
		String stopAddress 			= "<big><font color=\"" + mTitleColor + "\">" + mContext.getString(R.string.job_collect) + "</font></big><br><br>"
							  	+ mContext.getString(R.string.contact_name) + ": " + TextUtils.htmlEncode(contactName) + "<br>"
							  	+ mContext.getString(R.string.contact_phone) + ": " + TextUtils.htmlEncode(contactPhone) + "<br><br>"
							  	+ mContext.getString(R.string.job_scheduled_start) + ": " + TextUtils.htmlEncode(start) + "<br>"
							  	+ mContext.getString(R.string.job_scheduled_end) + ": " + TextUtils.htmlEncode(end) + "<br>";
		// The order note is HTML-encoded, and its newlines are turned into line breaks.
		if (!StringUtils.isEmpty(orderNote))
			stopAddress				+= "<br>" + "<big><font color=\""+mTitleColor+"\">"+mContext.getString(R.string.job_description)+"</font></big> <br> <br>"+ TextUtils.htmlEncode(orderNote).replace("\n", "<br>");
		String orderNoteHtml;
		// With a temperature range only the heading is added, and the range shows as priority note
		// 2. Without one, a "no specification" line is added and priority note 2 is set to null.
		if (!StringUtils.isEmpty(temprangeText))
		{
			orderNoteHtml			= stopAddress;
			orderNoteHtml 			+= "<br>" + "<big><font color=\"" + mTitleColor + "\">" + mContext.getString(R.string.frigo_temperaturbereich) + "</font></big>";
		}
		else
		{
			orderNoteHtml			= stopAddress;
			orderNoteHtml 			+= "<br>" + "<big><font color=\"" + mTitleColor + "\">" + mContext.getString(R.string.frigo_temperaturbereich) + "</font></big>"+
					" <br> <br>"+mContext.getString(R.string.lc_stop_temprange_no_specification);
			temprangeText = null;
		}

		// Coordinates come from DocTp/188 and DocTp/187 for loading stops. Delivery stops use 185
		// and 183.
		Double[] geo				= parseLatLonFromTokens(dataList, "DocTp/188", "DocTp/187");
		Double lat					= geo[0];
		Double lon					= geo[1];
		String uploadUrl 			= dataList.findValueAsString("DocTp/27_56", "");

		// The StopContext uses the custom stop callback and job type 20. It is stored under the
		// feature id so the task callbacks can find the tour id.
		StopContext stopContext 		= new StopContext(mState, Long.parseLong(feature),
				tourUniqueId, 20, mCustomStopStatusChangeCallback, stopName);
		stopContext.setProblemCheckList(createProblemChecklist(dataList));
		mState.stopContexts.put(feature, stopContext);

		TourStop tourStop 				= new TourStop();
		tourStop.setUniqueId(feature);
		tourStop.setStopType(mContext.getString(R.string.job_collect));
		tourStop.setStopSubType(null);
		tourStop.setItemNo(stopName);
		tourStop.setName(description);
		tourStop.setStreet(street);
		tourStop.setPostcode(zipCode);
		tourStop.setCity(city);
		tourStop.setCountry(country);
		tourStop.setPhoneNumbers(new ArrayList<>());
		tourStop.setLat(lat);
		tourStop.setLng(lon);
		tourStop.setArrivalPlanned(null);
		tourStop.setDeparturePlanned(null);
		tourStop.setArrivalEta(null);
		tourStop.setDepartureEta(null);
		tourStop.setNote(orderNote);
		tourStop.setNoteHtml(orderNoteHtml);
		tourStop.setTasks(tasks);
		tourStop.setSortOrder(stopNumber);
		tourStop.setState(tourStopStateFromString(appState, TourStop.State.OPEN));
		tourStop.setStateText(jobStateToText(jobStateId));
		tourStop.setProblemChecklist(stopContext.getProblemChecklist());
		tourStop.setPausable(true);
		tourStop.setPriorityIconResId(priorityTimeIconResId);
		tourStop.setPriorityNote(priorityTimeNote);
		tourStop.setPriorityIcon2ResId(priorityIcon2ResId);
		tourStop.setPriorityNote2(temprangeText);
		tourStop.setShipments(null);
		tourStop.setInfoLink(uploadUrl);
		tourStop.setConsignments(consignments);
		tourStop.setNumConsignments2Show(0);
		// Ready only while ack 10 is in the history and the stop-info task is not yet done.
		tourStop.setAreConsignmentsReady(areConsignmentsReady(acksThatAreAlreadySent, taskStopInfo.getState()));
		// The shipment states the driver can choose for a loading stop are 0, 530, 535 and 540.
		// 530 is also the default applied to unset shipments above.
		ShipmentStates possibleShipmentStates = new ShipmentStates();
		possibleShipmentStates.addState(
				new ShipmentState(Shipment.SHIPMENT_TYPE_LOADING, 0, 0, 
				R.string.frigo_shipment_state_open, 0));
		possibleShipmentStates.addState(
				new ShipmentState(Shipment.SHIPMENT_TYPE_LOADING, 530, 1, 
				R.string.shipments_lc_state_verladen, 1));
		possibleShipmentStates.addState(
				new ShipmentState(Shipment.SHIPMENT_TYPE_LOADING, 535, 2, 
				R.string.shipments_lc_state_teilverl, 2));
		possibleShipmentStates.addState(
				new ShipmentState(Shipment.SHIPMENT_TYPE_LOADING, 540, 2, 
				R.string.shipments_lc_state_nichtverl, 3));
		tourStop.setPossibleShipmentStates(possibleShipmentStates);
		tourStop.setCustomerShipmentType(Shipment.CustomerShipmentType.VIEW_TYPE_LECLERC_SCAN);
		// The consignment view opens after the start-loading task.
		tourStop.setOpenConsignmentsAfterTask(taskStartLoading.getUniqueId());
		// The stop is linked back into its context so the stop callbacks and completeTourStop can
		// read its type, item number and consignments.
		stopContext.setStop(tourStop);
		return tourStop;
	}

	/**
	 * Builds a delivery stop. Unset shipments default to 600. The stop-info task gets the
	 * consignments, with 600 counted as confirmed, and the customer number from DocTp/27_38.
	 */
	private TourStop createTourStopForJobtyp21(int stopNumber, FvDataList dataList, FvDataList extraDataList, String tourUniqueId, String tourItemNo) throws FvDataException
	{
		String feature				= dataList.getFeature();
		String jobStateId 			= dataList.getItemOrThrow("tpStateID").getValue();
		String appState				= dataList.getValueAsString("tpAppState", TourStop.State.OPEN.name());
		Set<Integer> acksThatAreAlreadySent	= getAcksThatAreAlreadySent(extraDataList);

		String stopName				= dataList.findValueAsString("tpItemNo", "n/a");

		// Because state 0 always becomes 600 here, no shipment counts as open and the stop-info
		// task starts enabled.
		Integer shipmentStateOverloading = 600;
		List<Consignment> consignments		= createConsignments(dataList, Shipment.SHIPMENT_TYPE_UNLOADING, shipmentStateOverloading);
		int cntOpenShipments			= countOpenShipmentsForScan(consignments);
		ArrayList<Task> tasks			= new ArrayList<>();

		Task taskArrived 			= createTaskArrived(feature, acksThatAreAlreadySent);
		tasks.add(taskArrived);
		Task taskStartUnloading 		= createTaskStartUnloading(feature, acksThatAreAlreadySent, taskArrived.getUniqueId());
		tasks.add(taskStartUnloading);
		tasks.add(createTaskTransport(feature, acksThatAreAlreadySent, null, false, 0,
						taskStartUnloading.getUniqueId()));
		tasks.add(createTaskGoodsDamageReport(feature, dataList, acksThatAreAlreadySent, stopName,
				tourItemNo));

		// Defaults to "0" when missing. createStopInfoCheckList treats "4" and "1" specially.
		String infoText			= dataList.findValueAsString("DocTp/27_38", "0");
		Task taskStopInfo = createTaskStopInfo(dataList, feature, acksThatAreAlreadySent,
				taskStartUnloading.getUniqueId(), infoText, consignments,
				600, 640);
		if (cntOpenShipments > 0)
		{
			taskStopInfo.setTaskDisabled(true);
			taskStopInfo.setTaskDisabledStrRes(R.string.lc_open_shipment_error);
		}
		else
		{
			taskStopInfo.setTaskDisabled(false);
			taskStopInfo.setTaskDisabledStrRes(0);
		}
		tasks.add(taskStopInfo);

		// Delivery stops read the recipient block (keys 165 to 170) instead of the loading address
		// keys.
		String name 				= dataList.findValueAsString("DocTp/165", "n/a");
		String street 				= dataList.findValueAsString("DocTp/166", "n/a");
		String zipCode 				= dataList.findValueAsString("DocTp/169", "n/a");
		String city 				= dataList.findValueAsString("DocTp/170", "n/a");
		String country 				= dataList.findValueAsString("DocTp/168", "n/a");
		String phone				= dataList.findValueAsString("DocTp/27_37", "n/a");
		String contact 				= dataList.findValueAsString("DocTp/27_36", "n/a");
		String start 				= dataList.findValueAsString("DocTp/190", "n/a");
		String end 					= dataList.findValueAsString("DocTp/27_50", "n/a");
		String prioTime 			= dataList.findValueAsString("DocTp/27_32", "0");
		String prioText 			= dataList.findValueAsString("DocTp/27_33", "");

		int priorityTimeIconResId 		= eu.ralvara.app.R.drawable.ic_priority_time;
		String priorityTimeNote 		= "";
		// Same code table as the loading stops, but codes 5, 6 and 12 use the delivery variants of
		// their labels.
		if (prioTime.equals("1"))
			priorityTimeNote 		= this.mContext.getString(R.string.leclerc_priority_time_1) + ": " + TextUtils.htmlEncode(prioText);
		else if (prioTime.equals("2"))
			priorityTimeNote 		= this.mContext.getString(R.string.leclerc_priority_time_2) + ": " + TextUtils.htmlEncode(prioText);
		else if (prioTime.equals("3"))
			priorityTimeNote 		= this.mContext.getString(R.string.leclerc_priority_time_3) + ": " + TextUtils.htmlEncode(prioText);
		else if (prioTime.equals("5"))
			priorityTimeNote		= this.mContext.getString(R.string.leclerc_priority_time_5z);
		else if (prioTime.equals("6"))
			priorityTimeNote		= this.mContext.getString(R.string.leclerc_priority_time_6z);
		else if (prioTime.equals("11"))
			priorityTimeNote		= this.mContext.getString(R.string.leclerc_priority_time_11) + ": " + TextUtils.htmlEncode(prioText);
		else if (prioTime.equals("12"))
			priorityTimeNote		= this.mContext.getString(R.string.leclerc_priority_time_12z);
		else
			priorityTimeIconResId		= 0;

		String temprangeText		= getTempRangeText(consignments);
		int priorityIcon2ResId;
		if (!StringUtils.isEmpty(temprangeText))
			priorityIcon2ResId = eu.ralvara.app.R.drawable.ic_snowflake_gray;
		else
			priorityIcon2ResId = 0;

		String orderNote 			= dataList.findValueAsString("DocTp/182", "");
		String stopAddress 			= "<big><font color=\"" + mTitleColor + "\">" + mContext.getString(R.string.job_deliver) + "</font></big><br><br>"
									+ mContext.getString(R.string.contact_name) + ": " + TextUtils.htmlEncode(contact) + "<br>"
									+ mContext.getString(R.string.contact_phone) + ": " + TextUtils.htmlEncode(phone) + "<br><br>"
									+ mContext.getString(R.string.job_scheduled_start) + ": " + TextUtils.htmlEncode(start) + "<br>"
									+ mContext.getString(R.string.job_scheduled_end) + ": " + TextUtils.htmlEncode(end) + "<br>";
		if (!StringUtils.isEmpty(orderNote))
			stopAddress				+= "<br>" + "<big><font color=\""+mTitleColor+"\">"+mContext.getString(R.string.job_description)+"</font></big> <br> <br>"+ TextUtils.htmlEncode(orderNote).replace("\n", "<br>");
		String orderNoteHtml;
		if (!StringUtils.isEmpty(temprangeText))
		{
			orderNoteHtml			= stopAddress;
			orderNoteHtml 			+= "<br>" + "<big><font color=\"" + mTitleColor + "\">" + mContext.getString(R.string.frigo_temperaturbereich) + "</font></big>";
		}
		else
		{
			orderNoteHtml			= stopAddress;
			orderNoteHtml 			+= "<br>" + "<big><font color=\"" + mTitleColor + "\">" + mContext.getString(R.string.frigo_temperaturbereich) + "</font></big>"+
					" <br> <br>"+mContext.getString(R.string.lc_stop_temprange_no_specification);
			temprangeText = null;
		}

		// Delivery coordinates come from DocTp/185 and DocTp/183.
		Double[] geo				= parseLatLonFromTokens(dataList, "DocTp/185", "DocTp/183");
		Double lat					= geo[0];
		Double lon					= geo[1];
		String uploadUrl 			= dataList.findValueAsString("DocTp/27_56", "");

		StopContext stopContext 		= new StopContext(mState, Long.parseLong(feature),
				tourUniqueId, 21, mCustomStopStatusChangeCallback, stopName);
		stopContext.setProblemCheckList(createProblemChecklist(dataList));
		mState.stopContexts.put(feature, stopContext);

		TourStop tourStop 				= new TourStop();
		tourStop.setUniqueId(feature);
		tourStop.setStopType(mContext.getString(R.string.job_deliver));
		tourStop.setStopSubType(null);
		tourStop.setItemNo(stopName);
		tourStop.setName(name);
		tourStop.setStreet(street);
		tourStop.setPostcode(zipCode);
		tourStop.setCity(city);
		tourStop.setCountry(country);
		tourStop.setPhoneNumbers(new ArrayList<>());
		tourStop.setLat(lat);
		tourStop.setLng(lon);
		tourStop.setArrivalPlanned(null);
		tourStop.setDeparturePlanned(null);
		tourStop.setArrivalEta(null);
		tourStop.setDepartureEta(null);
		tourStop.setNote(orderNote);
		tourStop.setNoteHtml(orderNoteHtml);
		tourStop.setTasks(tasks);
		tourStop.setSortOrder(stopNumber);
		tourStop.setState(tourStopStateFromString(appState, TourStop.State.OPEN));
		tourStop.setStateText(jobStateToText(jobStateId));
		tourStop.setProblemChecklist(stopContext.getProblemChecklist());
		tourStop.setPausable(true);
		tourStop.setPriorityIconResId(priorityTimeIconResId);
		tourStop.setPriorityNote(priorityTimeNote);
		tourStop.setPriorityIcon2ResId(priorityIcon2ResId);
		tourStop.setPriorityNote2(temprangeText);
		tourStop.setShipments(null);
		stopContext.setStop(tourStop);
		tourStop.setConsignments(consignments);
		tourStop.setNumConsignments2Show(0);
		tourStop.setAreConsignmentsReady(areConsignmentsReady(acksThatAreAlreadySent, taskStopInfo.getState()));
		tourStop.setInfoLink(uploadUrl);
		// Unloading states are 0, 600, 640 and 650.
		ShipmentStates possibleShipmentStates = new ShipmentStates();
		possibleShipmentStates.addState(
				new ShipmentState(Shipment.SHIPMENT_TYPE_UNLOADING, 0, 0, 
				R.string.frigo_shipment_state_open, 0));
		possibleShipmentStates.addState(
				new ShipmentState(Shipment.SHIPMENT_TYPE_UNLOADING, 600, 1, 
				R.string.shipments_lc_state_zugest, 1));
		possibleShipmentStates.addState(
				new ShipmentState(Shipment.SHIPMENT_TYPE_UNLOADING, 640, 2, 
				R.string.shipments_lc_state_teilzug, 2));
		possibleShipmentStates.addState(
				new ShipmentState(Shipment.SHIPMENT_TYPE_UNLOADING, 650, 2, 
				R.string.shipments_lc_state_nichtzug, 3));
		tourStop.setPossibleShipmentStates(possibleShipmentStates);
		tourStop.setCustomerShipmentType(Shipment.CustomerShipmentType.VIEW_TYPE_LECLERC_SCAN);
		tourStop.setOpenConsignmentsAfterTask(taskStartUnloading.getUniqueId());
		return tourStop;
	}

	/**
	 * Counts shipments with status 0 across all consignments. Null consignment or shipment lists
	 * count as none.
	 */
	private int countOpenShipmentsForScan(List<Consignment> consignments)
	{
		int cntOpenShipments = 0;
		if (consignments != null)
			for (Consignment consignment : consignments)
				if (consignment.getShipments() != null)
					for (Shipment shipment : consignment.getShipments())
						if (shipment.getStatus() == 0)
							cntOpenShipments++;
		return cntOpenShipments;
	}


    /**
     * Builds a pre-collect stop. Without a default state override, unscanned shipments stay at 0
     * and keep the stop-info task disabled until they are scanned.
     */
    private TourStop createTourStopForJobtyp22(int ordinality, FvDataList liste221list /*liste221*/, FvDataList reportedDataList, String tourUniqueId, String tourItemNo) throws FvDataException {

        String stF_ID = liste221list.getFeature();

        String stJobState = liste221list.getItemOrThrow("tpStateID").getValue();

        String stAppState = liste221list.getValueAsString("tpAppState", TourStop.State.OPEN.name());

        Set<Integer> setOfAcksThatAreAlreadySent = getAcksThatAreAlreadySent(reportedDataList);

        String stDocTpItemNo = liste221list.findValueAsString("tpItemNo", "n/a");

        // load consignments BEFORE createTaskStopInfo() is called - so numConsignmentsToScan can be set!
        List<Consignment> consignments = createConsignments(liste221list, Shipment.SHIPMENT_TYPE_LOADING, null);

        // a stop can not be closed (-> task "Stop info") while there are open consignments!
        int numConsignmentsToScan = countOpenShipmentsForScan(consignments);

        ArrayList<Task> taskList = new ArrayList<Task>();
        Task arrivedTask = createTaskArrived(stF_ID, setOfAcksThatAreAlreadySent);
        taskList.add(arrivedTask);
        // A null default state makes the start-loading ack record "-".
        Task startTask = createTaskStartLoading(stF_ID, setOfAcksThatAreAlreadySent, arrivedTask.getUniqueId(), null);
        taskList.add(startTask);
        taskList.add(createTaskTransport(stF_ID, setOfAcksThatAreAlreadySent, null, false, 0, startTask.getUniqueId()));
        taskList.add(createTaskGoodsDamageReport(stF_ID, liste221list, setOfAcksThatAreAlreadySent, stDocTpItemNo, tourItemNo));
        // Unlike the delivery stops, the stop info gets no consignments, so its task shows no
        // confirmation count.
        Task stopInfoTask = createTaskStopInfo(liste221list, stF_ID, setOfAcksThatAreAlreadySent, startTask.getUniqueId(), null);
        if (numConsignmentsToScan>0) {
            stopInfoTask.setTaskDisabled(true);
            stopInfoTask.setTaskDisabledStrRes(R.string.lc_open_shipment_error);
        } else {
            stopInfoTask.setTaskDisabled(false);
            stopInfoTask.setTaskDisabledStrRes(0);
        }
        taskList.add(stopInfoTask);

        String stDocTp171 = liste221list.findValueAsString("DocTp/171", "n/a"); // stop name
        String stDocTp172 = liste221list.findValueAsString("DocTp/172", "n/a"); // street
        String stDocTp175 = liste221list.findValueAsString("DocTp/175", "n/a"); // postcode
        String stDocTp177 = liste221list.findValueAsString("DocTp/177", "n/a"); // city
        String stDocTp174 = liste221list.findValueAsString("DocTp/174", "n/a"); // country

        String docTp27_35 = liste221list.findValueAsString("DocTp/27_35", "n/a"); // contact (phone)
        String docTp27_34 = liste221list.findValueAsString("DocTp/27_34", "n/a"); // contact (name)
        String docTp178 = liste221list.findValueAsString("DocTp/178", "n/a");     // scheduled start
        String docTp27_49 = liste221list.findValueAsString("DocTp/27_49", "n/a"); // scheduled end

        String docTp27_32 = liste221list.findValueAsString("DocTp/27_32", "0");  // priority
        String docTp27_33 = liste221list.findValueAsString("DocTp/27_33", "");   // priority text

        String stPrioText="";
        int prioResId=0;
        if (docTp27_32.equals("1")) {
            prioResId = eu.ralvara.app.R.drawable.ic_priority_time;
            stPrioText = mContext.getString(R.string.leclerc_priority_time_1) + ": " + TextUtils.htmlEncode(docTp27_33);
        } else if (docTp27_32.equals("2")) {
            prioResId = eu.ralvara.app.R.drawable.ic_priority_time;
            stPrioText = mContext.getString(R.string.leclerc_priority_time_2) + ": " + TextUtils.htmlEncode(docTp27_33);
        } else if (docTp27_32.equals("3")) {
            prioResId = eu.ralvara.app.R.drawable.ic_priority_time;
            stPrioText = mContext.getString(R.string.leclerc_priority_time_3) + ": " + TextUtils.htmlEncode(docTp27_33);
        } else if (docTp27_32.equals("5")) {
            prioResId = eu.ralvara.app.R.drawable.ic_priority_time;
            stPrioText = mContext.getString(R.string.leclerc_priority_time_5a);
        } else if (docTp27_32.equals("6")) {
            prioResId = eu.ralvara.app.R.drawable.ic_priority_time;
            stPrioText = mContext.getString(R.string.leclerc_priority_time_6a);
        } else if (docTp27_32.equals("11")) {
            prioResId = eu.ralvara.app.R.drawable.ic_priority_time;
            stPrioText = mContext.getString(R.string.leclerc_priority_time_11) + ": " + TextUtils.htmlEncode(docTp27_33);
        } else if (docTp27_32.equals("12")) {
            prioResId = eu.ralvara.app.R.drawable.ic_priority_time;
            stPrioText = mContext.getString(R.string.leclerc_priority_time_12a);
        }

        // next we do prioNote2 which will display the temperature range
        int prioResId2 = 0;
        // Null when no shipment has a temperature, and then priority note 2 stays empty with no
        // icon.
        String stPrioText2 = getTempRangeText(consignments);
        if (!StringUtils.isEmpty(stPrioText2)) {
            prioResId2 = eu.ralvara.app.R.drawable.ic_snowflake_gray;
        }

        // task description
        String taskDescription = liste221list.findValueAsString("DocTp/182","");

        String note = "<big><font color=\"" + mTitleColor + "\">" + mContext.getString(R.string.job_pre_collect) + "</font></big><br><br>";
        note += mContext.getString(R.string.contact_name) + ": " + TextUtils.htmlEncode(docTp27_34) + "<br>";
        note += mContext.getString(R.string.contact_phone) + ": " + TextUtils.htmlEncode(docTp27_35) + "<br><br>";
        note += mContext.getString(R.string.job_scheduled_start) + ": " + TextUtils.htmlEncode(docTp178) + "<br>";
        note += mContext.getString(R.string.job_scheduled_end) + ": " + TextUtils.htmlEncode(docTp27_49) + "<br>";

        // if there is text in DocTp/182 (task description) -> add it after the HTML payload
        if (!StringUtils.isEmpty(taskDescription)) {
            note += "<br><big><font color=\"" + mTitleColor + "\">" + mContext.getString(R.string.job_description) + "</font></big> <br> <br>"+TextUtils.htmlEncode(taskDescription).replace("\n","<br>");
        }

        // a temperature range is shown as priority note 2; without one, a hint is added to the note
        if (!StringUtils.isEmpty(stPrioText2)) {
            note += "<br><big><font color=\"" + mTitleColor + "\">" + mContext.getString(R.string.frigo_temperaturbereich) + "</font></big>";
        } else {
            // no temperature range specified
            note += "<br><big><font color=\"" + mTitleColor + "\">" + mContext.getString(R.string.frigo_temperaturbereich) + "</font></big> <br> <br>" + mContext.getString(R.string.lc_stop_temprange_no_specification);
            stPrioText2=null;
        }

        // parse lat/lon coordinates as double values
        Double[] latLon = parseLatLonFromTokens(liste221list, "DocTp/188", "DocTp/187");

        // extract embedded link tag (if any)
        String stInfoLink = liste221list.findValueAsString("DocTp/27_56", "");

        // Registered under job type 22 with the same custom stop callback as the other stops.
        StopContext stopContext = new StopContext(mState, Long.parseLong(stF_ID), tourUniqueId, 22, mCustomStopStatusChangeCallback, stDocTpItemNo);
        stopContext.setProblemCheckList(createProblemChecklist(liste221list));
        mState.stopContexts.put(stF_ID, stopContext); // store the created StopContext

        TourStop stop = new TourStop();
        stop.setUniqueId(stF_ID);
        stop.setStopType(mContext.getString(R.string.job_pre_collect));
        stop.setStopSubType(null);
        stop.setItemNo(stDocTpItemNo);
        stop.setName(stDocTp171);
        stop.setStreet(stDocTp172);
        stop.setPostcode(stDocTp175);
        stop.setCity(stDocTp177);
        stop.setCountry(stDocTp174);
        stop.setPhoneNumbers(new ArrayList<>());
        stop.setLat(latLon[0]);
        stop.setLng(latLon[1]);
        stop.setArrivalPlanned(null);
        stop.setDeparturePlanned(null);
        stop.setArrivalEta(null);
        stop.setDepartureEta(null);
        stop.setNote(taskDescription);
        stop.setNoteHtml(note);
        stop.setTasks(taskList);
        stop.setSortOrder(ordinality);
        stop.setState(tourStopStateFromString(stAppState, TourStop.State.OPEN));
        stop.setStateText(jobStateToText(stJobState));
        stop.setProblemChecklist(stopContext.getProblemChecklist());
        stop.setPausable(true);
        stop.setPriorityIconResId(prioResId);
        stop.setPriorityNote(stPrioText);
        stop.setPriorityIcon2ResId(prioResId2);
        stop.setPriorityNote2(stPrioText2);
        stop.setShipments(null);
        stop.setConsignments(consignments);
        stop.setNumConsignments2Show(0);
        stop.setAreConsignmentsReady(areConsignmentsReady(setOfAcksThatAreAlreadySent, stopInfoTask.getState()));
        // Lets the driver add extra shipments of the loading type at this stop.
        stop.setAddShipmentType(Shipment.SHIPMENT_TYPE_LOADING);
        stop.setInfoLink(stInfoLink);

        ShipmentStates possibleShipmentStates = new ShipmentStates();
        possibleShipmentStates.addState(new ShipmentState(Shipment.SHIPMENT_TYPE_LOADING, 0,   0, R.string.frigo_shipment_state_open, 0));
        possibleShipmentStates.addState(new ShipmentState(Shipment.SHIPMENT_TYPE_LOADING, 530, 1, R.string.shipments_lc_state_verladen, 1));
        possibleShipmentStates.addState(new ShipmentState(Shipment.SHIPMENT_TYPE_LOADING, 535, 2, R.string.shipments_lc_state_teilverl, 2));
        possibleShipmentStates.addState(new ShipmentState(Shipment.SHIPMENT_TYPE_LOADING, 540, 2, R.string.shipments_lc_state_nichtverl, 3));
        stop.setPossibleShipmentStates(possibleShipmentStates);
        stop.setCustomerShipmentType(Shipment.CustomerShipmentType.VIEW_TYPE_LECLERC_SCAN);

        stop.setOpenConsignmentsAfterTask(startTask.getUniqueId());

        stopContext.setStop(stop);
        return stop;
    }


    private TourStop createTourStopForJobtyp24(int ordinality, FvDataList liste241list /*liste241*/, FvDataList reportedDataList, String tourUniqueId, String tourItemNo) throws FvDataException  {

        String stF_ID = liste241list.getFeature();

        String stJobState = liste241list.getItemOrThrow("tpStateID").getValue();

        String stAppState = liste241list.getValueAsString("tpAppState", TourStop.State.OPEN.name());

        Set<Integer> setOfAcksThatAreAlreadySent = getAcksThatAreAlreadySent(reportedDataList);

        String stDocTpItemNo = liste241list.findValueAsString("tpItemNo", "n/a");

        // load consignments BEFORE createTaskStopInfo() is called - so numConsignmentsToScan can be set!
        List<Consignment> consignments = createConsignments(liste241list, Shipment.SHIPMENT_TYPE_LOADING, null);

        // a stop can not be closed (-> task "Stop info") while there are open consignments!
        int numConsignmentsToScan = countOpenShipmentsForScan(consignments);

        // Builds a pharma-collect stop. The task chain matches job type 22, but no add-shipment
        // type is set.
        ArrayList<Task> taskList = new ArrayList<>();
        Task arrivedTask = createTaskArrived(stF_ID, setOfAcksThatAreAlreadySent);
        taskList.add(arrivedTask);
        Task startTask = createTaskStartLoading(stF_ID, setOfAcksThatAreAlreadySent, arrivedTask.getUniqueId(), null);
        taskList.add(startTask);
        taskList.add(createTaskTransport(stF_ID, setOfAcksThatAreAlreadySent, null, false, 0, startTask.getUniqueId()));
        taskList.add(createTaskGoodsDamageReport(stF_ID, liste241list, setOfAcksThatAreAlreadySent, stDocTpItemNo, tourItemNo));

        Task stopInfoTask = createTaskStopInfo(liste241list, stF_ID, setOfAcksThatAreAlreadySent, startTask.getUniqueId(), null);
        if (numConsignmentsToScan>0) {
            stopInfoTask.setTaskDisabled(true);
            stopInfoTask.setTaskDisabledStrRes(R.string.lc_open_shipment_error);
        } else {
            stopInfoTask.setTaskDisabled(false);
            stopInfoTask.setTaskDisabledStrRes(0);
        }

        taskList.add(stopInfoTask);

        String stDocTp171 = liste241list.findValueAsString("DocTp/171", "n/a"); // stop name
        String stDocTp172 = liste241list.findValueAsString("DocTp/172", "n/a"); // street
        String stDocTp175 = liste241list.findValueAsString("DocTp/175", "n/a"); // postcode
        String stDocTp177 = liste241list.findValueAsString("DocTp/177", "n/a"); // city
        String stDocTp174 = liste241list.findValueAsString("DocTp/174", "n/a"); // country

        String docTp27_35 = liste241list.findValueAsString("DocTp/27_35", "n/a"); // contact (phone)
        String docTp27_34 = liste241list.findValueAsString("DocTp/27_34", "n/a"); // contact (name)
        String docTp178 = liste241list.findValueAsString("DocTp/178", "n/a");     // scheduled start
        String docTp27_49 = liste241list.findValueAsString("DocTp/27_49", "n/a"); // scheduled end

        String docTp27_32 = liste241list.findValueAsString("DocTp/27_32", "0");  // priority
        String docTp27_33 = liste241list.findValueAsString("DocTp/27_33", "");   // priority text

        String stPrioText="";
        int prioResId=0;
        if (docTp27_32.equals("1")) {
            prioResId = eu.ralvara.app.R.drawable.ic_priority_time;
            stPrioText = mContext.getString(R.string.leclerc_priority_time_1) + ": " + TextUtils.htmlEncode(docTp27_33);
        } else if (docTp27_32.equals("2")) {
            prioResId = eu.ralvara.app.R.drawable.ic_priority_time;
            stPrioText = mContext.getString(R.string.leclerc_priority_time_2) + ": " + TextUtils.htmlEncode(docTp27_33);
        } else if (docTp27_32.equals("3")) {
            prioResId = eu.ralvara.app.R.drawable.ic_priority_time;
            stPrioText = mContext.getString(R.string.leclerc_priority_time_3) + ": " + TextUtils.htmlEncode(docTp27_33);
        } else if (docTp27_32.equals("5")) {
            prioResId = eu.ralvara.app.R.drawable.ic_priority_time;
            stPrioText = mContext.getString(R.string.leclerc_priority_time_5a);
        } else if (docTp27_32.equals("6")) {
            prioResId = eu.ralvara.app.R.drawable.ic_priority_time;
            stPrioText = mContext.getString(R.string.leclerc_priority_time_6a);
        } else if (docTp27_32.equals("11")) {
            prioResId = eu.ralvara.app.R.drawable.ic_priority_time;
            stPrioText = mContext.getString(R.string.leclerc_priority_time_11) + ": " + TextUtils.htmlEncode(docTp27_33);
        } else if (docTp27_32.equals("12")) {
            prioResId = eu.ralvara.app.R.drawable.ic_priority_time;
            stPrioText = mContext.getString(R.string.leclerc_priority_time_12a);
        }

        // next we do prioNote2 which will display the temperature range
        int prioResId2 = 0;
        String stPrioText2 = getTempRangeText(consignments);
        if (!StringUtils.isEmpty(stPrioText2)) {
            prioResId2 = eu.ralvara.app.R.drawable.ic_snowflake_gray;
        }

        // task description
        String taskDescription = liste241list.findValueAsString("DocTp/182","");

        // The heading uses the pharma-collect label, which completeTourStop also treats as a
        // collect type.
        String note = "<big><font color=\"" + mTitleColor + "\">" + mContext.getString(R.string.job_pharma_collect) + "</font></big><br><br>";
        note += mContext.getString(R.string.contact_name) + ": " + TextUtils.htmlEncode(docTp27_34) + "<br>";
        note += mContext.getString(R.string.contact_phone) + ": " + TextUtils.htmlEncode(docTp27_35) + "<br><br>";
        note += mContext.getString(R.string.job_scheduled_start) + ": " + TextUtils.htmlEncode(docTp178) + "<br>";
        note += mContext.getString(R.string.job_scheduled_end) + ": " + TextUtils.htmlEncode(docTp27_49) + "<br>";

        // if there is text in DocTp/182 (task description) -> add it after the HTML payload
        if (!StringUtils.isEmpty(taskDescription)) {
            note += "<br><big><font color=\"" + mTitleColor + "\">" + mContext.getString(R.string.job_description) + "</font></big> <br> <br>"+TextUtils.htmlEncode(taskDescription).replace("\n","<br>");
        }

        // a temperature range is shown as priority note 2; without one, a hint is added to the note
        if (!StringUtils.isEmpty(stPrioText2)) {
            note += "<br><big><font color=\"" + mTitleColor + "\">" + mContext.getString(R.string.frigo_temperaturbereich) + "</font></big>";
        } else {
            // no temperature range specified
            note += "<br><big><font color=\"" + mTitleColor + "\">" + mContext.getString(R.string.frigo_temperaturbereich) + "</font></big> <br> <br>" + mContext.getString(R.string.lc_stop_temprange_no_specification);
            stPrioText2=null;
        }

        // parse lat/lon coordinates as double values
        Double[] latLon = parseLatLonFromTokens(liste241list, "DocTp/188", "DocTp/187");

        // extract embedded link tag (if any)
        String stInfoLink = liste241list.findValueAsString("DocTp/27_56", "");

        StopContext stopContext = new StopContext(mState, Long.parseLong(stF_ID), tourUniqueId, 24, mCustomStopStatusChangeCallback, stDocTpItemNo);
        stopContext.setProblemCheckList(createProblemChecklist(liste241list));
        mState.stopContexts.put(stF_ID, stopContext); // store the created StopContext

        TourStop stop = new TourStop();
        stop.setUniqueId(stF_ID);
        stop.setStopType(mContext.getString(R.string.job_pharma_collect));
        stop.setStopSubType(null);
        stop.setItemNo(stDocTpItemNo);
        stop.setName(stDocTp171);
        stop.setStreet(stDocTp172);
        stop.setPostcode(stDocTp175);
        stop.setCity(stDocTp177);
        stop.setCountry(stDocTp174);
        stop.setPhoneNumbers(new ArrayList<>());
        stop.setLat(latLon[0]);
        stop.setLng(latLon[1]);
        stop.setArrivalPlanned(null);
        stop.setDeparturePlanned(null);
        stop.setArrivalEta(null);
        stop.setDepartureEta(null);
        stop.setNote(taskDescription);
        stop.setNoteHtml(note);
        stop.setTasks(taskList);
        stop.setSortOrder(ordinality);
        stop.setState(tourStopStateFromString(stAppState, TourStop.State.OPEN));
        stop.setStateText(jobStateToText(stJobState));
        stop.setProblemChecklist(stopContext.getProblemChecklist());
        stop.setPausable(true);
        stop.setPriorityIconResId(prioResId);
        stop.setPriorityNote(stPrioText);
        stop.setPriorityIcon2ResId(prioResId2);
        stop.setPriorityNote2(stPrioText2);
        stop.setShipments(null);
        stop.setConsignments(consignments);
        stop.setNumConsignments2Show(0);
        stop.setAreConsignmentsReady(areConsignmentsReady(setOfAcksThatAreAlreadySent, stopInfoTask.getState()));
        stop.setInfoLink(stInfoLink);

        ShipmentStates possibleShipmentStates = new ShipmentStates();
        possibleShipmentStates.addState(new ShipmentState(Shipment.SHIPMENT_TYPE_LOADING, 0,   0, R.string.frigo_shipment_state_open, 0));
        possibleShipmentStates.addState(new ShipmentState(Shipment.SHIPMENT_TYPE_LOADING, 530, 1, R.string.shipments_lc_state_verladen, 1));
        possibleShipmentStates.addState(new ShipmentState(Shipment.SHIPMENT_TYPE_LOADING, 535, 2, R.string.shipments_lc_state_teilverl, 2));
        possibleShipmentStates.addState(new ShipmentState(Shipment.SHIPMENT_TYPE_LOADING, 540, 2, R.string.shipments_lc_state_nichtverl, 3));
        stop.setPossibleShipmentStates(possibleShipmentStates);
        stop.setCustomerShipmentType(Shipment.CustomerShipmentType.VIEW_TYPE_LECLERC_SCAN);

        stop.setOpenConsignmentsAfterTask(startTask.getUniqueId());

        stopContext.setStop(stop);
        return stop;
    }


    /**
     * Builds a delivery stop with scanning. Without an override, unscanned shipments stay at 0 and
     * block the stop-info task until confirmed.
     */
    private TourStop createTourStopForJobtyp23(int sortOrder,
                                               FvDataList tp, FvDataList item0,
                                               String tourUniqueId, String tourItemNo) throws FvDataException {
        String taskIdPrefix = tp.getFeature();
        String jobApiStateId = tp.getItemOrThrow("tpStateID").getValue();
        String appState = tp.getValueAsString("tpAppState", TourStop.State.OPEN.name());
        Set<Integer> acksOfStop = getAcksThatAreAlreadySent(item0);
        String stopItemNo = tp.findValueAsString("tpItemNo", "n/a");

        List<Consignment> consignments = createConsignments(tp, Shipment.SHIPMENT_TYPE_UNLOADING, null);

        int openScanDockShipments = countOpenShipmentsForScan(consignments);

        ArrayList<Task> tasks = new ArrayList<>();
        Task taskFirstArr = createTaskArrived(taskIdPrefix, acksOfStop);
        tasks.add(taskFirstArr);
        Task taskLoad = createTaskStartUnloading(taskIdPrefix, acksOfStop, taskFirstArr.getUniqueId());
        tasks.add(taskLoad);
        tasks.add(createTaskTransport(taskIdPrefix, acksOfStop, null, false, 0, taskLoad.getUniqueId()));
        tasks.add(createTaskGoodsDamageReport(taskIdPrefix, tp, acksOfStop, stopItemNo, tourItemNo));

        String infoMail = tp.findValueAsString("DocTp/27_38", "0");
        // The stop-info status counts shipments at 600 as confirmed, against the total in the
        // first consignment.
        Task taskInfo2 = createTaskStopInfo(tp, taskIdPrefix, acksOfStop, taskLoad.getUniqueId(), infoMail,
                consignments, 600, 640);

        if (openScanDockShipments > 0) {
            taskInfo2.setTaskDisabled(true);
            taskInfo2.setTaskDisabledStrRes(R.string.lc_open_shipment_error);
        } else {
            taskInfo2.setTaskDisabled(false);
            taskInfo2.setTaskDisabledStrRes(0);
        }
        tasks.add(taskInfo2);

        String recipientName = tp.findValueAsString("DocTp/165", "n/a");
        String recipientStreet = tp.findValueAsString("DocTp/166", "n/a");
        String recipientZIP = tp.findValueAsString("DocTp/169", "n/a");
        String recipientCity = tp.findValueAsString("DocTp/170", "n/a");
        String recipientCountry = tp.findValueAsString("DocTp/168", "n/a");
        String contactPhone = tp.findValueAsString("DocTp/27_37", "n/a");
        String contactName = tp.findValueAsString("DocTp/27_36", "n/a");
        String scheduledStart = tp.findValueAsString("DocTp/190", "n/a");
        String scheduledEnd = tp.findValueAsString("DocTp/27_50", "n/a");

        String priority = tp.findValueAsString("DocTp/27_32", "0");
        String prioritizedDate = tp.findValueAsString("DocTp/27_33", "");
        int priorityIcon = 0;
        String priorityNote = "";
        if (priority.equals("1")) {
            priorityNote = mContext.getString(R.string.leclerc_priority_time_1) + ": " + TextUtils.htmlEncode(prioritizedDate);
            priorityIcon = eu.ralvara.app.R.drawable.ic_priority_time;
        } else if (priority.equals("2")) {
            priorityNote = mContext.getString(R.string.leclerc_priority_time_2) + ": " + TextUtils.htmlEncode(prioritizedDate);
            priorityIcon = eu.ralvara.app.R.drawable.ic_priority_time;
        } else if (priority.equals("3")) {
            priorityNote = mContext.getString(R.string.leclerc_priority_time_3) + ": " + TextUtils.htmlEncode(prioritizedDate);
            priorityIcon = eu.ralvara.app.R.drawable.ic_priority_time;
        } else if (priority.equals("5")) {
            priorityNote = mContext.getString(R.string.leclerc_priority_time_5z);
            priorityIcon = eu.ralvara.app.R.drawable.ic_priority_time;
        } else if (priority.equals("6")) {
            priorityNote = mContext.getString(R.string.leclerc_priority_time_6z);
            priorityIcon = eu.ralvara.app.R.drawable.ic_priority_time;
        } else if (priority.equals("11")) {
            priorityNote = mContext.getString(R.string.leclerc_priority_time_11) + ": " + TextUtils.htmlEncode(prioritizedDate);
            priorityIcon = eu.ralvara.app.R.drawable.ic_priority_time;
        } else if (priority.equals("12")) {
            priorityNote = mContext.getString(R.string.leclerc_priority_time_12z);
            priorityIcon = eu.ralvara.app.R.drawable.ic_priority_time;
        }

        String temprange = getTempRangeText(consignments);
        // The temperature text and the snowflake icon are set together.
        int tempRangeIcon = StringUtils.isEmpty(temprange) ? 0 : eu.ralvara.app.R.drawable.ic_snowflake_gray;

        String note = tp.findValueAsString("DocTp/182", "");
        // hier nun die HTML Ausgabe regenerieren
        String noteHtml = "<big><font color=\"" + mTitleColor + "\">" + mContext.getString(R.string.job_deliver) + " "
                + mContext.getString(R.string.lc_job_with_scan) + "</font></big><br><br>"
                + (mContext.getString(R.string.contact_name) + ": " + TextUtils.htmlEncode(contactName)) + "<br>"
                + (mContext.getString(R.string.contact_phone) + ": " + TextUtils.htmlEncode(contactPhone)) + "<br><br>"
                + mContext.getString(R.string.job_scheduled_start) + ": " + TextUtils.htmlEncode(scheduledStart) + "<br>"
                + mContext.getString(R.string.job_scheduled_end) + ": " + TextUtils.htmlEncode(scheduledEnd) + "<br>"
                ;

        if (!StringUtils.isEmpty(note)) {
            noteHtml += "<br><big><font color=\"" + mTitleColor + "\">" + mContext.getString(R.string.job_description)
                    + "</font></big> <br> <br>"
                    + TextUtils.htmlEncode(note).replace("\n", "<br>");
        }
        if (!StringUtils.isEmpty(temprange)) {
            noteHtml += "<br><big><font color=\"" + mTitleColor + "\">" + mContext.getString(R.string.frigo_temperaturbereich)
                    + "</font></big>"
            ;
        } else {
            noteHtml += "<br><big><font color=\"" + mTitleColor + "\">" + mContext.getString(R.string.frigo_temperaturbereich)
                    + "</font></big> <br> <br>"
                    + mContext.getString(R.string.lc_stop_temprange_no_specification);
            temprange = null;
        }

        Double[] latlng = parseLatLonFromTokens(tp, "DocTp/185", "DocTp/183");

        String packageLabelImage = tp.findValueAsString("DocTp/27_56", "");

        StopContext stopContext = new StopContext(mState, Long.parseLong(taskIdPrefix), tourUniqueId, 23,
                mCustomStopStatusChangeCallback, stopItemNo);
        stopContext.setProblemCheckList(createProblemChecklist(tp));
        mState.stopContexts.put(taskIdPrefix, stopContext);

        TourStop stop2 = new TourStop();
        stop2.setUniqueId(taskIdPrefix);
        stop2.setStopType(mContext.getString(R.string.job_deliver));
        // The sub-type marks the stop as a delivery with scan. The stop type itself stays the
        // plain delivery label.
        stop2.setStopSubType(mContext.getString(R.string.lc_job_with_scan));
        stop2.setItemNo(stopItemNo);
        stop2.setName(recipientName);
        stop2.setStreet(recipientStreet);
        stop2.setPostcode(recipientZIP);
        stop2.setCity(recipientCity);
        stop2.setCountry(recipientCountry);
        stop2.setPhoneNumbers(new ArrayList<String>());
        stop2.setLat(latlng[0]);
        stop2.setLng(latlng[1]);
        stop2.setArrivalPlanned(null);
        stop2.setDeparturePlanned(null);
        stop2.setArrivalEta(null);
        stop2.setDepartureEta(null);
        stop2.setNote(note);
        stop2.setNoteHtml(noteHtml);
        stop2.setTasks(tasks);
        stop2.setSortOrder(sortOrder);
        stop2.setState(tourStopStateFromString(appState, TourStop.State.OPEN));
        stop2.setStateText(jobStateToText(jobApiStateId));
        stop2.setProblemChecklist(stopContext.getProblemChecklist());
        stop2.setPausable(true);
        stop2.setPriorityIconResId(priorityIcon);
        stop2.setPriorityNote(priorityNote);
        stop2.setPriorityIcon2ResId(tempRangeIcon);
        stop2.setPriorityNote2(temprange);
        stop2.setShipments(null);
        stop2.setConsignments(consignments);
        stop2.setNumConsignments2Show(0);
        stop2.setAreConsignmentsReady(areConsignmentsReady(acksOfStop, taskInfo2.getState()));
        stop2.setInfoLink(packageLabelImage);

        ShipmentStates possibleShipmentStates = new ShipmentStates();
        possibleShipmentStates.addState(new ShipmentState(Shipment.SHIPMENT_TYPE_UNLOADING, 0, 0, R.string.frigo_shipment_state_open, 0));
        possibleShipmentStates.addState(new ShipmentState(Shipment.SHIPMENT_TYPE_UNLOADING, 600, 1, R.string.shipments_lc_state_zugest, 1));
        possibleShipmentStates.addState(new ShipmentState(Shipment.SHIPMENT_TYPE_UNLOADING, 640, 2, R.string.shipments_lc_state_teilzug, 2));
        possibleShipmentStates.addState(new ShipmentState(Shipment.SHIPMENT_TYPE_UNLOADING, 650, 2, R.string.shipments_lc_state_nichtzug, 3));
        stop2.setPossibleShipmentStates(possibleShipmentStates);

        stop2.setCustomerShipmentType(Shipment.CustomerShipmentType.VIEW_TYPE_LECLERC_SCAN);

        stop2.setOpenConsignmentsAfterTask(taskLoad.getUniqueId());

        stopContext.setStop(stop2);

        return stop2;
    }


    /**
     * Builds a stop for added shipments. Its task chain and consignment handling match job type
     * 23, and drivers may add unloading shipments.
     */
    private TourStop createTourStopForJobtyp25(int sortOrder,
                                               FvDataList tp, FvDataList item0,
                                               String tourUniqueId, String tourItemNo) throws FvDataException {
        String taskIdPrefix = tp.getFeature();
        String jobApiStateId = tp.getItemOrThrow("tpStateID").getValue();
        String appState = tp.getValueAsString("tpAppState", TourStop.State.OPEN.name());
        Set<Integer> acksOfStop = getAcksThatAreAlreadySent(item0);
        String stopItemNo = tp.findValueAsString("tpItemNo", "n/a");

        List<Consignment> consignments = createConsignments(tp, Shipment.SHIPMENT_TYPE_UNLOADING, null);

        int openScanDockShipments = countOpenShipmentsForScan(consignments);

        ArrayList<Task> tasks = new ArrayList<>();
        Task taskFirstArr = createTaskArrived(taskIdPrefix, acksOfStop);
        tasks.add(taskFirstArr);
        Task taskLoad = createTaskStartUnloading(taskIdPrefix, acksOfStop, taskFirstArr.getUniqueId());
        tasks.add(taskLoad);
        tasks.add(createTaskTransport(taskIdPrefix, acksOfStop, null, false, 0, taskLoad.getUniqueId()));
        tasks.add(createTaskGoodsDamageReport(taskIdPrefix, tp, acksOfStop, stopItemNo, tourItemNo));

        String infoMail = tp.findValueAsString("DocTp/27_38", "0");
        Task taskInfo2 = createTaskStopInfo(tp, taskIdPrefix, acksOfStop, taskLoad.getUniqueId(), infoMail,
                consignments, 600, 640);


        if (openScanDockShipments > 0) {
            taskInfo2.setTaskDisabled(true);
            taskInfo2.setTaskDisabledStrRes(R.string.lc_open_shipment_error);
        } else {
            taskInfo2.setTaskDisabled(false);
            taskInfo2.setTaskDisabledStrRes(0);
        }
        tasks.add(taskInfo2);

        // The item number is shortened only after the tasks are built. The goods-damage task
        // therefore keeps the full number, while the stop and its context get the shortened one.
        stopItemNo = RendererUtils.cutPrefixFromJobNumber(stopItemNo);
        String recipientName = tp.findValueAsString("DocTp/165", "n/a");
        String recipientStreet = tp.findValueAsString("DocTp/166", "n/a");
        String recipientZIP = tp.findValueAsString("DocTp/169", "n/a");
        String recipientCity = tp.findValueAsString("DocTp/170", "n/a");
        String recipientCountry = tp.findValueAsString("DocTp/168", "n/a");
        String contactPhone = tp.findValueAsString("DocTp/27_37", "n/a");
        String contactName = tp.findValueAsString("DocTp/27_36", "n/a");
        String scheduledStart = tp.findValueAsString("DocTp/190", "n/a");
        String scheduledEnd = tp.findValueAsString("DocTp/27_50", "n/a");

        String priority = tp.findValueAsString("DocTp/27_32", "0");
        String prioritizedDate = tp.findValueAsString("DocTp/27_33", "");
        int priorityIcon = 0;
        String priorityNote = "";
        if (priority.equals("1")) {
            priorityNote = mContext.getString(R.string.leclerc_priority_time_1) + ": " + TextUtils.htmlEncode(prioritizedDate);
            priorityIcon = eu.ralvara.app.R.drawable.ic_priority_time;
        } else if (priority.equals("2")) {
            priorityNote = mContext.getString(R.string.leclerc_priority_time_2) + ": " + TextUtils.htmlEncode(prioritizedDate);
            priorityIcon = eu.ralvara.app.R.drawable.ic_priority_time;
        } else if (priority.equals("3")) {
            priorityNote = mContext.getString(R.string.leclerc_priority_time_3) + ": " + TextUtils.htmlEncode(prioritizedDate);
            priorityIcon = eu.ralvara.app.R.drawable.ic_priority_time;
        } else if (priority.equals("5")) {
            priorityNote = mContext.getString(R.string.leclerc_priority_time_5z);
            priorityIcon = eu.ralvara.app.R.drawable.ic_priority_time;
        } else if (priority.equals("6")) {
            priorityNote = mContext.getString(R.string.leclerc_priority_time_6z);
            priorityIcon = eu.ralvara.app.R.drawable.ic_priority_time;
        } else if (priority.equals("11")) {
            priorityNote = mContext.getString(R.string.leclerc_priority_time_11) + ": " + TextUtils.htmlEncode(prioritizedDate);
            priorityIcon = eu.ralvara.app.R.drawable.ic_priority_time;
        } else if (priority.equals("12")) {
            priorityNote = mContext.getString(R.string.leclerc_priority_time_12z);
            priorityIcon = eu.ralvara.app.R.drawable.ic_priority_time;
        }

        String temprange = getTempRangeText(consignments);
        int tempRangeIcon = StringUtils.isEmpty(temprange) ? 0 : eu.ralvara.app.R.drawable.ic_snowflake_gray;

        String note = tp.findValueAsString("DocTp/182", "");
        // hier nun die HTML Ausgabe regenerieren
        String noteHtml = "<big><font color=\"" + mTitleColor + "\">" + mContext.getString(R.string.lc_delivery_addship)
                + "</font></big>"
                + "<br>" + "<br>"
                + mContext.getString(R.string.contact_name) + ": " + TextUtils.htmlEncode(contactName) + "<br>"
                + mContext.getString(R.string.contact_phone) + ": " + TextUtils.htmlEncode(contactPhone) + "<br>" + "<br>"
                + mContext.getString(R.string.job_scheduled_start) + ": " + TextUtils.htmlEncode(scheduledStart) + "<br>"
                + mContext.getString(R.string.job_scheduled_end) + ": " + TextUtils.htmlEncode(scheduledEnd) + "<br>"
                ;

        if (!StringUtils.isEmpty(note)) {
            noteHtml += "<br><big><font color=\"" + mTitleColor + "\">" + mContext.getString(R.string.job_description)
                    + "</font></big> <br> <br>"
                    + TextUtils.htmlEncode(note).replace("\n", "<br>");
        }
        if (!StringUtils.isEmpty(temprange)) {
            noteHtml += "<br><big><font color=\"" + mTitleColor + "\">" + mContext.getString(R.string.frigo_temperaturbereich)
                    + "</font></big>"
            ;
        } else {
            noteHtml += "<br><big><font color=\"" + mTitleColor + "\">" + mContext.getString(R.string.frigo_temperaturbereich)
                    + "</font></big> <br> <br>"
                    + mContext.getString(R.string.lc_stop_temprange_no_specification);
            temprange = null;
        }

        Double[] latlng = parseLatLonFromTokens(tp, "DocTp/185", "DocTp/183");

        String packageLabelImage = tp.findValueAsString("DocTp/27_56", "");

        StopContext stopContext = new StopContext(mState, Long.parseLong(taskIdPrefix), tourUniqueId, 25,
                mCustomStopStatusChangeCallback, stopItemNo);
        stopContext.setProblemCheckList(createProblemChecklist(tp));
        mState.stopContexts.put(taskIdPrefix, stopContext);

        TourStop stop2 = new TourStop();
        stop2.setUniqueId(taskIdPrefix);
        stop2.setStopType(mContext.getString(R.string.lc_delivery_addship));
        stop2.setStopSubType(null);
        stop2.setItemNo(stopItemNo);
        stop2.setName(recipientName);
        stop2.setStreet(recipientStreet);
        stop2.setPostcode(recipientZIP);
        stop2.setCity(recipientCity);
        stop2.setCountry(recipientCountry);
        stop2.setPhoneNumbers(new ArrayList<String>());
        stop2.setLat(latlng[0]);
        stop2.setLng(latlng[1]);
        stop2.setArrivalPlanned(null);
        stop2.setDeparturePlanned(null);
        stop2.setArrivalEta(null);
        stop2.setDepartureEta(null);
        stop2.setNote(note);
        stop2.setNoteHtml(noteHtml);
        stop2.setTasks(tasks);
        stop2.setSortOrder(sortOrder);
        stop2.setState(tourStopStateFromString(appState, TourStop.State.OPEN));
        stop2.setStateText(jobStateToText(jobApiStateId));
        stop2.setProblemChecklist(stopContext.getProblemChecklist());
        stop2.setPausable(true);
        stop2.setPriorityIconResId(priorityIcon);
        stop2.setPriorityNote(priorityNote);
        stop2.setPriorityIcon2ResId(tempRangeIcon);
        stop2.setPriorityNote2(temprange);
        stop2.setShipments(null);
        stopContext.setStop(stop2);
        stop2.setConsignments(consignments);
        stop2.setNumConsignments2Show(0);
        stop2.setAreConsignmentsReady(areConsignmentsReady(acksOfStop, taskInfo2.getState()));
        // Allows adding shipments of the unloading type at this stop.
        stop2.setAddShipmentType(Shipment.SHIPMENT_TYPE_UNLOADING);
        stop2.setInfoLink(packageLabelImage);

        ShipmentStates possibleShipmentStates = new ShipmentStates();
        possibleShipmentStates.addState(new ShipmentState(Shipment.SHIPMENT_TYPE_UNLOADING, 0, 0, R.string.frigo_shipment_state_open, 0));
        possibleShipmentStates.addState(new ShipmentState(Shipment.SHIPMENT_TYPE_UNLOADING, 600, 1, R.string.shipments_lc_state_zugest, 1));
        possibleShipmentStates.addState(new ShipmentState(Shipment.SHIPMENT_TYPE_UNLOADING, 640, 2, R.string.shipments_lc_state_teilzug, 2));
        possibleShipmentStates.addState(new ShipmentState(Shipment.SHIPMENT_TYPE_UNLOADING, 650, 2, R.string.shipments_lc_state_nichtzug, 3));
        stop2.setPossibleShipmentStates(possibleShipmentStates);

        stop2.setCustomerShipmentType(Shipment.CustomerShipmentType.VIEW_TYPE_LECLERC_SCAN);

        stop2.setOpenConsignmentsAfterTask(taskLoad.getUniqueId());

        return stop2;
    }

    Task createTaskStartLoading(String taskIdPrefix, Set<Integer> acksOfStop, String idDependsOn, Integer defaultShipmentState) {
        // Start-loading context. The numbers configure its ack numbers, and 10 is the ack
        // areConsignmentsReady looks for.
        TaskContext taskContext = new TaskContext(mState,
                "start_loading", Long.parseLong(taskIdPrefix),
                mTaskStatusChangeCallback,
                10, 10,
                0,
                10,
                new AckDocumentFormatter() {
                    @Override
                    public FvDataList createAckDocument(int ackNum, ArrayList<ChecklistItem> checklist1, ArrayList<ChecklistItem> checklist2, ArrayList<ChecklistItem> checklist3) {
                    FvDataList ackDocument = new FvDataList("Doc");
                    // Records which default state was used. Example: 530 gives
                    // "defaultShipmentState=530", and null gives "defaultShipmentState=-".
                    String shipmentStateText = (defaultShipmentState != null ? defaultShipmentState.toString() : "-");
                    ackDocument.insertItem(new FvDataString("170", "defaultShipmentState=" + shipmentStateText));
                    return ackDocument;
                    }
                });
        // The task state is derived from the acks already in the stop's history, so a rebuilt tour
        // shows finished tasks as done.
        int taskState = taskContext.getTaskState(acksOfStop);
        Task taskBeg = taskContext.createTask(128,
                Task.Mode.CONFIRM_COMPLETE, taskState, mContext.getString(R.string.loading_start), "", "");
        taskBeg.setSuppressProblems(true);
        taskBeg.setCompulsory(true);
        // The predecessor makes the task wait for the given task, which is the arrived task here.
        if (idDependsOn != null) {
            ArrayList<String> predecessors = new ArrayList<String>();
            predecessors.add(idDependsOn);
            taskBeg.setPredecessors(predecessors);
        }
        // Stored under its task id so status changes reach mTaskStatusChangeCallback with this
        // context.
        mState.taskContexts.put(taskContext.getTaskId(), taskContext);
        return taskBeg;
    }

    /**
     * Works like createTaskStartLoading, but uses the shared superclass formatter and records no
     * default state.
     */
    Task createTaskStartUnloading(String taskIdPrefix, Set<Integer> acksOfStop, String idDependsOn) {
        TaskContext taskContext = new TaskContext(mState,
                "start_unloading", Long.parseLong(taskIdPrefix),
                mTaskStatusChangeCallback,
                10,
                10,
                0,
                10,
                mAckDocumentFormatter);
        int taskState = taskContext.getTaskState(acksOfStop);
        Task taskBeg = taskContext.createTask(128,
                Task.Mode.CONFIRM_COMPLETE, taskState, mContext.getString(R.string.unloading_start), "", "");
        taskBeg.setSuppressProblems(true);
        taskBeg.setCompulsory(true);
        if (idDependsOn != null) {
            ArrayList<String> predecessors = new ArrayList<String>();
            predecessors.add(idDependsOn);
            taskBeg.setPredecessors(predecessors);
        }
        mState.taskContexts.put(taskContext.getTaskId(), taskContext);
        return taskBeg;
    }

    protected boolean areConsignmentsReady(Set<Integer> acksOfStop, int infoTaskState)
    {
        // ready once ack 10 was sent, unless the info task is done (state 3)
        boolean areConsignmentsReady = infoTaskState != 3 &&
                acksOfStop != null && acksOfStop.contains(10);
        // Example: acks {6, 10} with stop-info state 1 give true, state 3 gives false, and null
        // acks give false.
        return areConsignmentsReady;
    }

    /**
     * Returns the goods-damage task for a stop. acksOfStop must not be null. The context is reused
     * if one exists, so a report in progress survives a rebuilt tour.
     */
    private Task createTaskGoodsDamageReport(String taskIdPrefix, FvDataList tp, Set<Integer> acksOfStop, String stopItemNo, String tourItemNo) {

        TaskContext taskContext = null;

        // Wenn bereits ein GoodsDamageReport erstellt wurde, dann weiterverwenden
        if (mState.taskContexts.containsKey(taskIdPrefix + "/goods_damage")) {
            // When reused, only the labels are refreshed. The driver's entered values stay as they
            // were.
            taskContext = mState.taskContexts.get(taskIdPrefix + "/goods_damage");
            updateCheckListStringsGoodDamageReport((taskContext != null) ? taskContext.getChecklist() : null);
        } else {
            taskContext = createTaskContextGoodsDamageReport(taskIdPrefix, tp, stopItemNo, tourItemNo);
            mState.taskContexts.put(taskIdPrefix + "/goods_damage", taskContext);
        }

        // derive task state
        int taskState = 1;
        // Ack 12 means the report was sent, so the task is shown as done with an empty checklist.
        if (acksOfStop.contains(12)) {
            taskState = 3;
            if (taskContext != null) {
                taskContext.setCheckList(new ArrayList<ChecklistItem>());
            }
        }

        // Example note: label, then "N (7)" for driver name "N" and id "7". Missing preferences
        // give " ()".
        String driverName = mContext != null ? (mContext.getResources().getString(R.string.refuel_driver_name) + ": ") : "";
        driverName += getPreferenceDriverName() + " (" + getPreferenceDriverId() + ")";
        Task task = (taskContext != null) ? taskContext.createTask(128,
                Task.Mode.CONFIRM_COMPLETE, taskState, mContext.getString(R.string.drvtask_lc_gr_goods_damage_report), driverName, "") : null;

        if (task != null) {
            task.setSuppressProblems(true);
            // The report is optional, and problem reporting is hidden.
            task.setCompulsory(false);
        }
        return task;
    }


    private TaskContext createTaskContextGoodsDamageReport(String jobId, FvDataList data, String stopItemNo, String tourItemNo) {
        // The callback sends state 2 as started, 4 as suspended, 3 as the formatted report and 99
        // as the error ack. Any other state sends nothing.
        TaskContext taskContext = new TaskContext(mState, "goods_damage", Long.parseLong(jobId), new TaskStatusChangeCallback() {
                @Override
                public int onStatusChange(TaskContext taskContext, int newState) {
                    switch (newState) {
                        case 2:
                            sendAllMissingAcks(String.valueOf(taskContext.jobID), String.valueOf(taskContext.ackStarted), taskContext.createAckDocument(newState), null);
                            break;

                        case 4:
                            sendAllMissingAcks(String.valueOf(taskContext.jobID), String.valueOf(taskContext.ackSuspended), taskContext.createAckDocument(newState), null);
                            break;

                        case 3:
                            if (mAckDocumentFormatterGoodsDmgReport != null) {
                                // The report's metadata uses the tour item number as the ack id,
                                // the stop item number as the category and "12" as the
                                // description.
                                FvDataList ackDocument = mAckDocumentFormatterGoodsDmgReport.createAckDocument(newState, taskContext.getChecklist(), null, null, tourItemNo, stopItemNo, null, "12");
                                if (ackDocument != null) {
                                    FvDataString timeStamp = ackDocument.findItem("extEventTime", FvDataString.class);
                                    // Only the inner "Doc" is sent, with the metadata's event time
                                    // when photos or signatures were sent.
                                    sendAllMissingAcks(String.valueOf(taskContext.jobID), String.valueOf(taskContext.ackCompleted), ackDocument.findItem("Doc", FvDataList.class), null, timeStamp != null ? timeStamp.getValue() : null);
                                }
                            }
                            break;

                        case 99:
                            sendAllMissingAcks(String.valueOf(taskContext.jobID), String.valueOf(taskContext.ackErrors), taskContext.createAckDocument(newState), null);
                            break;
                    }
                    // The return value is the tour id, or -1 for a stop without a context.
                    if (taskContext.isTourTask) {
                        return (int) taskContext.jobID;
                    } else {
                        StopContext stopContext = mState.stopContexts.get(String.valueOf(taskContext.jobID));
                        return stopContext != null ? Integer.parseInt(stopContext.tourID) : -1;
                    }
                }
            }
            , 0, 12, 0, 0, mAckDocumentFormatterGoodsDmgReport);

        // One reference for both files. refIds are this value plus "_pho" or "_sig", and
        // extractReference takes the part before the first underscore.
        String referenceId = StringUtils.createReferenceId();
        ArrayList<ChecklistItem> checkListItems = new ArrayList<>();

        checkListItems.add(ChecklistItem.createDummy(
                "gr_dateTime",
                0,
                mContext.getString(R.string.date) + " " + mContext.getString(R.string.cfc_templog_time),
                ChecklistItem.ValueType.DATE_TIME_PICKER,
                null, true));


        // Prefilled with the stop's item number.
        checkListItems.add(ChecklistItem.createDummy(
                "gr_shipmentNumber",
                1,
                mContext.getString(R.string.shipment_number),
                ChecklistItem.ValueType.STRING,
                data.findValueAsString("tpItemNo", ""), false));

        //DROPDOWN
        String[] userInputs =
                {mContext.getString(R.string.drvtask_lc_dropdwn_0) + "*", mContext.getString(R.string.drvtask_lc_dr_cause_of_loss_4),
                        mContext.getString(R.string.drvtask_lc_dr_cause_of_loss_6),
                        mContext.getString(R.string.drvtask_lc_dr_cause_of_loss_10),
                        mContext.getString(R.string.drvtask_lc_dr_cause_of_loss_11),
                        mContext.getString(R.string.drvtask_lc_dr_cause_of_loss_12),
                        mContext.getString(R.string.drvtask_lc_dr_cause_of_loss_9)};

        // The dropdown starts with the placeholder option marked. The formatter maps the other six
        // texts to reason keys.
        checkListItems.add(ChecklistItem.createDummy(
                "goods_damage_report",
                2,
                mContext.getString(R.string.drvtask_lc_dr_cause_of_loss),
                ChecklistItem.ValueType.DROPDOWN,
                TextUtils.join(",", userInputs), true));


        checkListItems.add(ChecklistItem.createDummy(
                "further_additions",
                3,
                mContext.getString(R.string.drvtask_lc_dr_cause_of_loss_remarks),
                ChecklistItem.ValueType.STRING, null, true));


        checkListItems.add(ChecklistItem.createDummy(
                "amount_and_content",
                4,
                mContext.getString(R.string.drvtask_lc_dr_amound_content),
                ChecklistItem.ValueType.STRING,
                null, false));

        //BOOLEAN
        checkListItems.add(ChecklistItem.createDummy(
                "damage_reported_on_delivery_note",
                5,
                mContext.getString(R.string.drvtask_lc_dr_damage_reported_on_delivery_note),
                ChecklistItem.ValueType.BOOLEAN, null, false));

        checkListItems.add(ChecklistItem.createDummy(
                "location_damaged_good",
                6,
                mContext.getString(R.string.drvtask_lc_dr_location_damaged_good),
                ChecklistItem.ValueType.STRING,
                null, true));

        ChecklistItem item = ChecklistItem.createDummy(
                "gr_picture",
                7,
                mContext.getString(R.string.depcheck_damage_pic),
                ChecklistItem.ValueType.PICTURE, null, true);
        // The picture refId is what the formatter passes to sendFiles to upload the photos.
        item.setRefId(referenceId + "_pho");
        checkListItems.add(item);

        item = ChecklistItem.createDummy(
                "gr_signature",
                8,
                mContext.getString(R.string.signature),
                ChecklistItem.ValueType.SIGNATURE, null, true);

        item.setRefId(referenceId + "_sig");
        checkListItems.add(item);

        taskContext.setCheckList(checkListItems, true);

        return taskContext;
    }


    /**
     * Reapplies the current localized labels to a reused goods-damage checklist. The dropdown
     * options are rebuilt with the current texts while the chosen index is kept.
     */
    private void updateCheckListStringsGoodDamageReport(ArrayList<ChecklistItem> currentCheckList) {
        // An empty or null list is left alone.
        if (currentCheckList == null || currentCheckList.size() <= 0) {
            return;
        }
        String uniqueId = "";
        for (ChecklistItem item : currentCheckList) {
            if (item.getUniqueId() != null) {
                int pos = item.getUniqueId().lastIndexOf("/");
                // A slash at position 0, at the end, or no slash at all keeps the whole id for the
                // switch below.
                if (pos > 0) {
                    pos++;
                    if (pos < item.getUniqueId().length())
                        uniqueId = item.getUniqueId().substring(pos);
                    else
                        uniqueId = item.getUniqueId();
                } else
                    uniqueId = item.getUniqueId();

            } else
                uniqueId = "";
            switch (uniqueId) {
                case "gr_dateTime":
                    item.setName(mContext.getString(R.string.date_and_time));
                    break;

                case "gr_shipmentNumber":
                    item.setName(mContext.getString(R.string.shipment_number));
                    break;

                case "goods_damage_report":
                    item.setName(mContext.getString(R.string.drvtask_lc_dr_cause_of_loss));
                    // keep the selected entry (marked with '*'), default is the first one
                    int index = 0;
                    // Finds the marked option. Example: "x,y*,z" gives index 1, and no mark gives
                    // index 0.
                    if (item.getValue() != null) {
                        String[] settingArray = item.getValue().split(",");
                        for (index = 0; index < settingArray.length; index++) {
                            if (settingArray[index].endsWith("*")) {
                                break;
                            }
                        }
                        if (index == settingArray.length) {
                            index = 0;
                        }
                    }
                    // The options are rebuilt with the current texts, and the old index marks the
                    // matching entry. The placeholder here has no '*' of its own.
                    String[] userInputs =
                            {mContext.getString(R.string.drvtask_lc_dropdwn_0), mContext.getString(R.string.drvtask_lc_dr_cause_of_loss_4),
                                    mContext.getString(R.string.drvtask_lc_dr_cause_of_loss_6),
                                    mContext.getString(R.string.drvtask_lc_dr_cause_of_loss_10),
                                    mContext.getString(R.string.drvtask_lc_dr_cause_of_loss_11),
                                    mContext.getString(R.string.drvtask_lc_dr_cause_of_loss_12),
                                    mContext.getString(R.string.drvtask_lc_dr_cause_of_loss_9)};
                    if (index < userInputs.length) {
                        userInputs[index] = userInputs[index] + "*";
                    }
                    item.setValue(TextUtils.join(",", userInputs));
                    break;

                case "further_additions":
                    item.setName(mContext.getString(R.string.drvtask_lc_dr_cause_of_loss_remarks));
                    break;

                case "amount_and_content":
                    item.setName(mContext.getString(R.string.drvtask_lc_dr_amound_content));
                    break;

                case "damage_reported_on_delivery_note":
                    item.setName(mContext.getString(R.string.drvtask_lc_dr_damage_reported_on_delivery_note));
                    break;

                case "location_damaged_good":
                    item.setName(mContext.getString(R.string.drvtask_lc_dr_location_damaged_good));
                    break;

                case "gr_picture":
                    item.setName(mContext.getString(R.string.depcheck_damage_pic));
                    break;

                case "gr_signature":
                    item.setName(mContext.getString(R.string.signature));
                    break;
            }
        }
    }

    /**
     * Returns the text before the first underscore. Example: "ab12_pho" gives "ab12". Without an
     * underscore, or with one at index 0, the whole text is returned.
     */
    private static String extractReference(String title) {
        int index = title.indexOf('_');
        if (index > 0) {
            return title.substring(0, index);
        }
        return title;
    }

    /**
     * Produces a title that cannot break the "TITLE:VALUE;" format. It removes HTML, colons and
     * newlines and caps the length at 30.
     */
    private static String cleanAndShortenTitle(String title) {
        title = Html.fromHtml(title).toString();
        title = title.replace(":", "");
        title = title.replace("\n", " ");
        // Example: a 35-character title becomes its first 27 characters plus "...", which is 30 in
        // total.
        if (title.length() > 30) {
            title = title.substring(0, 27) + "...";
        }
        return title;
    }


    /**
     * @return returns DriverID from preferences, return empty string if not set
     */
    private String getPreferenceDriverId() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        return preferences.getString("personalization_id", "");
    }

    /**
     * @return returns Driver name from preferences, return empty string if not set
     */
    private String getPreferenceDriverName() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        return preferences.getString("personalization_name", "");

    }

    @Override
    protected String jobStateToText(String jobState) {
        // Maps stop state ids from tpStateID to labels. Any id not listed shows the new-stop
        // label.
        switch (jobState) {
            case "6":
                return mContext.getString(R.string.job_arrived);
            case "9":
                return mContext.getString(R.string.waiting_start);
            case "10":
                return mContext.getString(R.string.loading_start);
            case "7":
                return mContext.getString(R.string.loading_equipment);
            case "12":
                return mContext.getString(R.string.lc_label_goods_damage_report);
            case "5":
                return mContext.getString(R.string.loading_end);
            case "11":
                return mContext.getString(R.string.waiting_end);
            case "14":
                return mContext.getString(R.string.departure);
            case "1":
                return mContext.getString(R.string.arrived);
            case "13":
                return mContext.getString(R.string.unloading_end);
            case "15":
                return mContext.getString(R.string.done);
            case "16":
                return mContext.getString(R.string.tourstops_label_state_aborted);
            default:
                return mContext.getString(R.string.tourstops_label_state_new);
        }
    }


    @Override
    protected List<Integer> getMissingAcksToSend(int index, Integer currentState, Set<Integer> tasksToSend) {
        ArrayList<Integer> ackList = new ArrayList<>();

        // Job types 20 to 23 add ack 6 when moving to state 15, unless it was already sent. Types
        // 24, 25 and all others add nothing.
        switch (index) {
            case 20:
            case 21:
            case 22:
            case 23:
                if (currentState == 15) {
                    addIfNotAlreadySent(ackList, 6, tasksToSend);
                }
        }
        return ackList;
    }


    /**
     * The transport task holds the three lhm_ counters. It is compulsory only when lhmNeeded is
     * set and, when predecessorId is given, it waits for that task.
     */
    private Task createTaskTransport(String jobID, Set<Integer> jobAcks, FvDataList depIntData, boolean lhmNeeded, int taskTypeIndex, String predecessorId) {
        // The context name ends in the type index, "transport_0" for every caller here. The
        // numbers configure the acks, and the LHM formatter builds the counter document.
        TaskContext taskContext = new TaskContext(mState, "transport_" + Integer.toString(taskTypeIndex), Long.parseLong(jobID), mTaskStatusChangeCallback, 0,
                7, 0, 0, mAckDocumentFormatterLeclercLHM);
        // The task state comes from the job's already-sent acks.
        final int taskState = taskContext.getTaskState(jobAcks);
        // A fresh checklist is built each time, so counters entered before a tour rebuild are not
        // carried over.
        ArrayList<ChecklistItem> checklist = createTransportChecklist();
        taskContext.setCheckList(checklist, true);

        final Task task = taskContext.createTask(128, Task.Mode.CONFIRM_COMPLETE, taskState, mContext.getString(R.string.loading_equipment), "", "");
        task.setSuppressProblems(true);
        // Every caller here passes false, so the transport task is optional.
        task.setCompulsory(lhmNeeded);
        if (predecessorId != null) {
            ArrayList<String> dependencies = new ArrayList<>();
            dependencies.add(predecessorId);
            task.setPredecessors(dependencies);
        }

        mState.taskContexts.put(taskContext.getTaskId(), taskContext);
        return task;
    }

    private ArrayList<ChecklistItem> createTransportChecklist() {

        ArrayList<ChecklistItem> items = new ArrayList<>();

        // Counter ids end in EUR, ROLL and EWP. The suffix after the last underscore becomes the
        // id in the counter document.
        items.add(ChecklistItem.createInstance("lhm_EUR", 0, mContext.getString(R.string.lc_eu_pal), ChecklistItem.ValueType.LHM_UP_DWN, "", false, ""));
        items.add(ChecklistItem.createInstance("lhm_ROLL", 1, mContext.getString(R.string.lc_rollcontainer), ChecklistItem.ValueType.LHM_UP_DWN, "", false, ""));
        items.add(ChecklistItem.createInstance("lhm_EWP", 2, mContext.getString(R.string.lc_one_way_pallet), ChecklistItem.ValueType.LHM_UP_DWN, "", false, ""));

        return items;
    }

    private static String getLeclercLhmAckIdFromUniqueId(String uniqueId) {
        if (uniqueId != null) {
            try {
                // Takes the text after the last '_'. Example: "…/lhm_ROLL" gives "ROLL", and an id
                // without '_' stays whole.
                uniqueId = uniqueId.substring(uniqueId.lastIndexOf("_") + 1);
            } catch (Exception e) {
                uniqueId = "ERROR";
            }
        } else {
            uniqueId = "ERROR";
        }
        return uniqueId;
    }

    private Task createTaskStopInfo(FvDataList depIntData, final String jobID, Set<Integer> jobAcks, String predecessorId, String customerNo) {
        // Without consignments no confirmation count is computed, so the task has no status text.
        return createTaskStopInfo(depIntData, jobID, jobAcks, predecessorId, customerNo, null, 0, 0);
    }

    // this method generates the stop info task for a job
    private Task createTaskStopInfo(FvDataList depIntData, final String jobId, Set<Integer> jobAcks, String predecessorId, String customerNo
            , List<Consignment> shipmentsToConfirm, int confirmedStatus, int notConfirmedStatus) {
        // The stop-info context uses mDepInfoStatusChangeCallback, which completes the stop on
        // state 3.
        TaskContext taskContext = new TaskContext(mState, "dep_info", Long.parseLong(jobId), mDepInfoStatusChangeCallback, 0,
                15, 0, 0, mAckDocumentFormatter);
        String taskId = taskContext.getTaskId();
        int taskState;
        // Ack 15 in the history means the stop was completed, so the task shows as done with an
        // empty checklist.
        if (jobAcks.contains(15)) { // task is completed already
            ArrayList<ChecklistItem> checklist = new ArrayList<>();
            taskContext.setCheckList(checklist);
            taskState = 3;
        } else {
            taskState = 1;
        }
        String status = null;
        if (taskState == 1 && !jobAcks.contains(15)) {
            String stopCode = null;
            try {
                // The stop code comes from DocTp/164 and is used in the file refIds. If it is
                // missing, the text "null" ends up in those refIds.
                FvDataList docType = (FvDataList) depIntData.getItemOrThrow("DocTp");
                stopCode = docType.getItemOrThrow("164").getValue();
            } catch (Exception ex) {
                Trace.e("LeclercTourRenderer", "Problem reading RefId for photo/signature checklistitems ", ex);
            }
            int confirmedItems = 0;
            // Only the first consignment is counted. Example: 3 of 5 shipments at 600 gives an
            // orange count, and 5 of 5 gives a green one.
            if (shipmentsToConfirm != null && !shipmentsToConfirm.isEmpty()) {
                List<Shipment> itemsToConfirm = shipmentsToConfirm.get(0).getShipments();

                for (Shipment item : itemsToConfirm) {
                    if (item.getStatus() == confirmedStatus)
                        confirmedItems++;
                }

                if (confirmedItems < itemsToConfirm.size()) {
                    status = "<font color=" + RendererUtils.convertColorToHex(mContext, eu.ralvara.app.R.color.text_orange) + ">"
                            + mContext.getString(R.string.lc_delivery_cornfirm, Integer.toString(confirmedItems), Integer.toString(itemsToConfirm.size()))
                            + "</font>";
                } else if (confirmedItems == itemsToConfirm.size()) {
                    status = "<font color=" + RendererUtils.convertColorToHex(mContext, eu.ralvara.app.R.color.text_green) + ">"
                            + mContext.getString(R.string.lc_delivery_cornfirm, Integer.toString(confirmedItems), Integer.toString(itemsToConfirm.size()))
                            + "</font>";
                } else {
                    status = mContext.getString(R.string.lc_delivery_cornfirm, Integer.toString(confirmedItems), Integer.toString(itemsToConfirm.size()));

                }

            }
            // Reuses the checklist of any context already stored under "<jobId>/dep_info", so
            // earlier answers survive a rebuilt tour.
            TaskContext contextToUse = mState.taskContexts.get(jobId + "/dep_info");
            ArrayList<ChecklistItem> list = contextToUse != null ? contextToUse.getChecklist() : null;

            taskContext.setCheckList(createStopInfoCheckList(list, stopCode, customerNo), false);
        }

        // The status text, if any, becomes part of the task.
        final Task task = taskContext.createTask(128, Task.Mode.CONFIRM_COMPLETE, taskState, mContext.getString(R.string.lc_stopinfo), "", status);
        task.setSuppressProblems(true);
        // The stop info must be completed. When predecessorId is given, it waits for that task as its
        // predecessor.
        task.setCompulsory(true);
        if (predecessorId != null) {
            ArrayList<String> dependencies = new ArrayList<>();
            dependencies.add(predecessorId);
            task.setPredecessors(dependencies);
        }

        // The done button gets its own label, a confirmation prompt and accent colouring, since
        // pressing it finishes the whole stop.
        task.setDoneButtonTxtStrRes(R.string.tourstop_label_finish);
        task.setDoneButtonConfirmTxtStrRes(R.string.confirm_stop_completed_message);
        task.setDoneButtonAccentColor(true);

        // save the taskContext
        mState.taskContexts.put(taskId, taskContext);

        return task;
    }

    private static boolean requiresStopInfoUpdate(Task task, String uniqueId) {
        // Rebuilds the stop info only when the deposit box, the oversized box or the signature
        // changes, because these show or hide other items.
        return task != null && task.getUniqueId().endsWith("/dep_info") && (uniqueId.endsWith("cb_oversized") || uniqueId.endsWith("cb_depo") || uniqueId.endsWith("signature"));
    }

    /**
     * Builds the stop-info checklist, reusing existing items with their values and only renaming
     * them. Deposit mode swaps the signature for a confirmation box, a note and photos. The
     * oversized box controls a text item.
     */
    private synchronized ArrayList<ChecklistItem> createStopInfoCheckList(ArrayList<ChecklistItem> currentList, String stopCode, String customerNo) {
        // Adds to the shared debug trace that completeTourStop includes in its log message.
        mDebugMsgActionsAndCreate = (mDebugMsgActionsAndCreate != null ? mDebugMsgActionsAndCreate : "") + " crSI:" + stopCode;
        IFileSendMgr fileSendMgr = (IFileSendMgr) com.torlerel.rt.core.Runtime.getComponent("FiSeMgr");
        boolean isCheckDeposit = false;
        boolean isSignature = false;
        ArrayList<ChecklistItem> items = new ArrayList<>();
        // Only newly created items take and advance this index. Reused items keep their own.
        int checkListIndex = 0;
        // Customer
        ChecklistItem customerItem = ChecklistItemHelper.getItemFromList(currentList, "customer");
        if (customerItem != null) {
            customerItem.setName(mContext.getString(R.string.label_customer));
            items.add(customerItem);
        } else {
            customerItem = ChecklistItem.createDummy("customer", checkListIndex++, mContext.getString(R.string.label_customer), ChecklistItem.ValueType.STRING, "", true);
            items.add(customerItem);
        }

        ChecklistItem signatureItem = ChecklistItemHelper.getItemFromList(currentList, "signature");
        // An existing signature value disables the deposit box with a hint.
        isSignature = signatureItem != null && !StringUtils.isEmpty(signatureItem.getValue());

        // DEPOT
        ChecklistItem checkItem = ChecklistItemHelper.getItemFromList(currentList, "cb_depo");
        if (checkItem != null) {
            checkItem.setName(mContext.getString(R.string.lc_stop_deposit));
            items.add(checkItem);
            isCheckDeposit = "true".equals(checkItem.getValue());
            checkItem.setiResIdDisabled(isSignature ? R.string.lc_stop_deposit_hint : 0);
        } else {
            // A new deposit box is offered only when customerNo is known and not "4". The rebuild
            // from handleChecklistItemWithResult passes null, so it only keeps a box that already
            // exists.
            if (customerNo != null && !customerNo.equals("4")) {
                items.add(ChecklistItem.createDummy("cb_depo", checkListIndex++, mContext.getString(R.string.lc_stop_deposit), ChecklistItem.ValueType.BOOLEAN, "false", false, isSignature ? R.string.lc_stop_deposit_hint : 0));
            }
        }

        // The refIds use the stop code. The deletes below and completeTourStop's sendFiles address
        // files through them.
        String imgCaption = "depo_" + stopCode + "_stopinfo";
        String signCaption = "sign_" + stopCode + "_stopinfo";
        // In deposit mode the customer becomes optional, and any stored signature files are
        // deleted. The signature item is not carried into the new list.
        if (isCheckDeposit) {
            // customer is optional, no signature necessary
            if (customerItem != null)
                customerItem.setCompulsory(false);

            // DELETE SIGNATURE
            signatureItem = ChecklistItemHelper.getItemFromList(currentList, "signature");
            if (signatureItem != null) {
                if (signatureItem != null && !StringUtils.isEmpty(signatureItem.getValue())) {
                    if (fileSendMgr != null) {
                        fileSendMgr.deleteFiles(signCaption);
                    }
                }
            }

            // Checkbox (dummy)
            ChecklistItem checkItemDummy = ChecklistItemHelper.getItemFromList(currentList, "cb_depoCheck");
            if (checkItemDummy != null) {
                checkItemDummy.setName(mContext.getString(R.string.lc_stop_deposit_allowed));
                items.add(checkItemDummy);
            } else {
                items.add(ChecklistItem.createDummy("cb_depoCheck", checkListIndex++, mContext.getString(R.string.lc_stop_deposit_allowed), ChecklistItem.ValueType.BOOLEAN, "false", true));
            }

            ChecklistItem depoNoteItem = ChecklistItemHelper.getItemFromList(currentList, "note_depo");
            if (depoNoteItem != null) {
                depoNoteItem.setName(mContext.getString(R.string.lc_stop_deposit_note));
                items.add(depoNoteItem);
            } else {
                items.add(ChecklistItem.createDummy("note_depo", checkListIndex++, mContext.getString(R.string.lc_stop_deposit_note), ChecklistItem.ValueType.STRING, "", true));
            }

            // DEPO PICTURE
            ChecklistItem depoPhotoItem = ChecklistItemHelper.getItemFromList(currentList, "photo_depo");
            if (depoPhotoItem != null) {
                depoPhotoItem.setName(mContext.getString(R.string.lc_stop_deposit_photo));
                items.add(depoPhotoItem);
            } else {
                // Add depo photo
                ChecklistItem item = ChecklistItem.createDummy("photo_depo", checkListIndex++, mContext.getString(R.string.lc_stop_deposit_photo), ChecklistItem.ValueType.PICTURE, "", true);
                item.setRefId(imgCaption);
                item.setMaxEntries(3);
                items.add(item);
            }
        } else {
            // Add signature
            // DELETE PICTURE
            ChecklistItem depoPhotoItem = ChecklistItemHelper.getItemFromList(currentList, "photo_depo");
            // Without deposit, photo files from an earlier deposit choice are deleted before the
            // signature item is added or kept.
            if (depoPhotoItem != null) {
                if (depoPhotoItem != null && !StringUtils.isEmpty(depoPhotoItem.getValue())) { //has picture? delete
                    if (fileSendMgr != null) {
                        fileSendMgr.deleteFiles(imgCaption);
                    }
                }
            }
            ChecklistItem item = ChecklistItemHelper.getItemFromList(currentList, "signature");
            if (item != null) {
                item.setName(mContext.getString(R.string.signature));
                items.add(item);

            } else {
                item = ChecklistItem.createDummy("signature", checkListIndex++, mContext.getString(R.string.signature), ChecklistItem.ValueType.SIGNATURE, "", true);
                item.setRefId(signCaption);
                items.add(item);
            }
        }

        // signed hardcopy
        ChecklistItem item = ChecklistItemHelper.getItemFromList(currentList, "signedhc");
        if (item != null) {
            item.setName(mContext.getString(R.string.leclerc_sign_hardcopy));
            items.add(item);
        } else {
            // The hardcopy confirmation is added only for customer "1", or kept if it already
            // exists.
            if (customerNo != null && customerNo.equals("1")) {
                items.add(ChecklistItem.createDummy("signedhc", checkListIndex++, mContext.getString(R.string.leclerc_sign_hardcopy), ChecklistItem.ValueType.BOOLEAN, "false", true));
            }
        }

        boolean isChecked = false;
        ChecklistItem oversizedItem = ChecklistItemHelper.getItemFromList(currentList, "cb_oversized");
        // The oversized box is always present. Its value decides whether the text item follows.
        if (oversizedItem != null) {
            oversizedItem.setName(mContext.getString(R.string.leclerc_oversized_cb_label));
            items.add(oversizedItem);
            isChecked = "true".equals(oversizedItem.getValue());
        } else {
            items.add(ChecklistItem.createDummy("cb_oversized", checkListIndex++, mContext.getString(R.string.leclerc_oversized_cb_label), ChecklistItem.ValueType.BOOLEAN, "false", false));
        }

        if (isChecked) {
            ChecklistItem oversizedTextItem = ChecklistItemHelper.getItemFromList(currentList, "txt_oversized");
            if (oversizedTextItem != null) {
                oversizedTextItem.setName(mContext.getString(R.string.leclerc_oversized_text_label));
                items.add(oversizedTextItem);
            } else {
                items.add(ChecklistItem.createDummy("txt_oversized", checkListIndex++, mContext.getString(R.string.leclerc_oversized_text_label), ChecklistItem.ValueType.STRING_ML, "", true));
            }
        }
        return items;
    }


  @Override
  public synchronized TaskResult handleChecklistItemWithResult(DriverAction driverAction) {
    // The superclass applies the driver's action first. This method only decides whether the
    // changed item requires a new checklist.
    Task task = super.handleChecklistItem(driverAction);
    ArrayList<ChecklistItem> checklistItems_2Upload = null;

    if (task != null) {
      ArrayList<ChecklistItem> existingChecklist = task.getChecklist();
      if (task.getUniqueId().endsWith("/dep_info")) {
        if (requiresStopInfoUpdate(task, driverAction.getId())) {
          // The job id is the part of the task id before the first '/', which is the key the
          // StopContext was stored under.
          String jobId = task.getUniqueId().substring(0, task.getUniqueId().indexOf("/"));
          StopContext stopContext = mState.stopContexts.get(jobId);
          String stopIdText = ((stopContext != null) ? stopContext.stopIdText : null);
          // The stop's id text is used as the stop code for the refIds. customerNo is null, so
          // deposit and hardcopy items survive only if they already exist.
          checklistItems_2Upload = createStopInfoCheckList(existingChecklist, stopIdText, null);
          // Adds the action to the shared debug trace, and the rebuilt items are dumped into
          // mDebugMsgChecklist for the completion log.
          String msg = "drA:" + driverAction.getId() + " i1: " + driverAction.getValue1();
          mDebugMsgActionsAndCreate = (((mDebugMsgActionsAndCreate != null) ? mDebugMsgActionsAndCreate : "") + msg);
          msg = "";
          for (ChecklistItem ci : checklistItems_2Upload) {
            msg += ci.getName() + ":" + ci.getValue() + ";";
          }
          mDebugMsgChecklist = msg;
        } else {
          String msg = "drA:" + driverAction.getId() + " i1: " + driverAction.getValue1();
          mDebugMsgActionsAndCreate = (((mDebugMsgActionsAndCreate != null) ? mDebugMsgActionsAndCreate : "") + msg);
        }
      } else if (task.getUniqueId().endsWith("/TourStart")) {
        if (requiresDepCheckUpdate(task, driverAction.getId())) {
          // Passing null numbers makes the rebuild rely on the vehicle and trailer answers already
          // in the list.
          checklistItems_2Upload = createTourStartChecklist(null, null, existingChecklist);
        }
      }

      // Die vorher erstellte Checkliste zuweisen
      if (checklistItems_2Upload != null) {
        // The rebuilt list replaces the old one in both the context and the task, and the UI is
        // asked to redraw.
        updateChecklistItems4Task(checklistItems_2Upload, task);
        return new TaskResult(task, TaskResult.ResultState.UPDATE_UI_REQUIRED);
      }

    }
    // Returns the task unchanged, or null when the superclass found none.
    return new TaskResult(task, TaskResult.ResultState.NONE);
  }


  // Sends the ack13 status documents, the picture metadata and the ack15 for a completed stop;
  // problems are reported as a log message.
  private synchronized void completeTourStop(String jobId, ArrayList<ChecklistItem> checklistItems) {
    StopContext stopContext = mState.stopContexts.get(jobId);
    ArrayList<ChecklistItem> itemsToUpload = new ArrayList<ChecklistItem>();
    boolean isCollectType = false;

    // An empty checklist is logged, but completion still goes on with no uploaded items.
    String errorMsg = ((checklistItems == null || checklistItems.size() == 0) ?
        "COMPLETE jobID:" + jobId + " nullerror + msg: " + mDebugMsgChecklist + " act:" + mDebugMsgActionsAndCreate : null);

    List<Attachment> picAndSignatureAttachments=null;
    String picAndSignatureMetadataTimestamp = null;
    if ((checklistItems != null) && (checklistItems.size() > 0)) {
      // Deposit mode decides which refId is sent and what the depo_flag item says. Every lookup
      // here passes remove=false, so the items stay in the list.
      boolean depoFlag = "true".equals(getValueAndRemoveItemFromChecklist(checklistItems, "cb_depo", false));
      try {
        getValueAndRemoveItemFromChecklist(checklistItems,"cb_depoCheck",false);
      }
      catch (Exception ex) {
        //Checkbox depoCheck is optional. So error may be ignored.
      }
      String depositNote = null;
      try {
        depositNote = getValueAndRemoveItemFromChecklist(checklistItems, "note_depo", false);
      }
      catch (Exception ex) {
        //Any error may be ignored.
      }
      String depositPicRefId = null;
      try {
        depositPicRefId = getRefIdAndRemoveItemFromChecklist(checklistItems, "photo_depo", false);
      }
      catch (Exception ex) {
        //Any error may be ignored.
      }
      String signaturePicRefId = null;
      try {
        signaturePicRefId = getRefIdAndRemoveItemFromChecklist(checklistItems, "signature", false);
      }
      catch (Exception ex) {
        //Any error may be ignored.
      }
      try {
        getValueAndRemoveItemFromChecklist(checklistItems, "signedhc", false);
      }
      catch (Exception ex) {
        //Any error may be ignored.
      }
      try {
        getValueAndRemoveItemFromChecklist(checklistItems, "cb_oversized", false);
      }
      catch (Exception ex) {
        //Any error may be ignored.
      }

      // Slice up the status info for the shipments of this stop into several ack13 documents, if
      // the text exceeds a certain length

      String statusInfo = "";
      // The shipment states are joined as "id;state" entries separated by '#'. Example:
      // "A1;530#B2;540".
      boolean startNewInfo = true;
      int ack13Idx = 0;
      try {
        if ((stopContext != null) && (stopContext.getStop() != null)) {
          String stopType = stopContext.getStop().getStopType();
          // Collect-type stops are recognised by their localized stop-type label.
          isCollectType =  mContext.getString(R.string.job_collect).equals(stopType) ||
              mContext.getString(R.string.job_pre_collect).equals(stopType) ||
              mContext.getString(R.string.job_pharma_collect).equals(stopType);

          List<Consignment> consignments = stopContext.getStop().getConsignments();
          if (consignments != null && consignments.size() > 0) {
            for (Consignment consignment : consignments) {
              List<Shipment> shipments = consignment.getShipments();
              if (shipments != null && shipments.size() > 0) {
                for (Shipment shipment : shipments) {
                  int stateId = shipment.getStatus();
                  // Untouched shipments are reported as 530 on collect stops and 600 otherwise.
                  if (stateId == 0) {
                    stateId = isCollectType ? 530 : 600;
                  }

                  String productId;
                  if (!StringUtils.isEmpty(shipment.getSendungNr1())) {
                    // Added shipments whose number ends in "_bc_" plus their barcode are reported
                    // as "BC_" plus the barcode. Added shipments in state 540 are left out
                    // completely.
                    if ("addship".equals(shipment.getProductName()) &&
                        shipment.getSendungNr1().endsWith("_bc_" + shipment.getProductBarcode()) ) {
                      if (shipment.getStatus() != 540) {
                        productId = "BC_" + shipment.getProductBarcode();
                      } else {
                        // Add-ships in state 540 are not reported
                        continue;
                      }
                    } else {
                      // Otherwise the part after the first '.' is used. Example: "12.345" gives
                      // "345", and a leading dot keeps the whole number.
                      int idx = shipment.getSendungNr1().indexOf(".");
                      if (idx > 0) {
                        productId = shipment.getSendungNr1().substring(idx + 1);
                      } else {
                        productId = shipment.getSendungNr1();
                      }
                    }
                  } else {
                    productId = "ErrorNoId";
                  }
                  // Long ids are cut to 64 characters so that one entry cannot grow too large.
                  if (productId.length() > MAXLEN_SHIPMENT_ID) {
                    productId = productId.substring(0, MAXLEN_SHIPMENT_ID);
                  }
                  statusInfo += (startNewInfo ? "" : "#") + productId + ";" + Integer.toString(stateId);
                  startNewInfo = false;
                  // Once the text reaches the limit, it goes out as ack 13 with its chunk number
                  // in key 171, starting at 0, and a new chunk begins.
                  if (statusInfo.length() >= MAXLEN_SHIPMENT_RESULTS) {
                    sendAllMissingAcks(jobId, "13", new FvDataList("Doc")
                            .insertItem(new FvDataString("170", statusInfo))
                            .insertItem(new FvDataString("171", Integer.toString(ack13Idx))),
                        TourStop.State.STARTED.name());
                    ack13Idx++;
                    statusInfo = "";
                    startNewInfo = true;
                  }
                }
              }
            }
          }
        }
      }
      catch (Exception ex) {
        // A failure while building chunks is logged. Chunks already sent stay sent, and the
        // remainder below is still sent.
        errorMsg = "COMPLETE jobID:" + jobId + " Exception ack13s: " + ex.getMessage() + " msg:" + mDebugMsgChecklist + " act:" + mDebugMsgActionsAndCreate;
      }

      // Any remaining text goes out as the last chunk, so ack13Idx ends up as the number of chunks
      // sent.
      if (statusInfo.length() > 0) {
        sendAllMissingAcks(jobId, "13", new FvDataList("Doc")
            .insertItem(new FvDataString("170", statusInfo))
            .insertItem(new FvDataString("171",Integer.toString(ack13Idx))), TourStop.State.STARTED.name());
        ack13Idx++;
      }
      // End of ack13 handling

      // Customer, number of ack13 documents and error code come first in the ack15 items.
      String customer = getValueAndRemoveItemFromChecklist(checklistItems,"customer", false);
      final int POSITION_DUMMY_FV_ITEM = 0;
      // The first four items always appear in this order: customer, chunk count, error code "600"
      // and refids.
      itemsToUpload.add(POSITION_DUMMY_FV_ITEM, ChecklistItem.createDummy(
          "customer", 0, "customer",
          ChecklistItem.ValueType.STRING, customer, false));
      itemsToUpload.add(POSITION_DUMMY_FV_ITEM+1, ChecklistItem.createDummy(
          "num_ack13", 0, "num_ack13",
          ChecklistItem.ValueType.STRING, Integer.toString(ack13Idx), false));
      itemsToUpload.add(POSITION_DUMMY_FV_ITEM+2, ChecklistItem.createDummy(
          "errorcode", 0, "ec_success",
          ChecklistItem.ValueType.STRING, "600", false));

      // Move 'RefIds' into a separate item
      try {
        ChecklistItem clItem = ChecklistItem.createDummy(
            "refids_send", 2, "refids",
            ChecklistItem.ValueType.STRING, null, false);
        IFileSendMgr fsm = (IFileSendMgr)com.torlerel.rt.core.Runtime.getComponent("FiSeMgr");
        List<String> refids = null;
        if (fsm != null) {
          // Deposit sends the deposit photos and joins up to three ids with ';'. Otherwise the
          // signature is sent and its first id is used.
          refids = fsm.sendFiles(depoFlag ? depositPicRefId : signaturePicRefId);
          if (refids != null) {
            if (depoFlag) {
              String idsString = "";
              for (int i = 0; (i < 3) && (refids.size() > i); i++) {
                idsString += ((i == 0) ? "" : ";") + refids.get(i);
              }
              clItem.setValue(refids.isEmpty()?"":idsString);
              picAndSignatureAttachments = refids.size() > 0
                  ? AttachmentMetaMsgHelper.buildAttachmentsFromRefIds(null, refids,
                      "DEPONIERT", Attachment.attachmentType.photo, Attachment.attachmentFileType.jpg)
                  : null;
            }
            else {
              if (refids.size() > 0) {
                clItem.setValue(refids.get(0)); // Just use the first id
                picAndSignatureAttachments =  AttachmentMetaMsgHelper.buildAttachmentsFromRefIds(null, refids, "SIGNED", Attachment.attachmentType.signature, Attachment.attachmentFileType.png);
              }
            }
          }
        }
        // Added only when no exception occurred. The catch adds an empty refids item at the same
        // position instead.
        itemsToUpload.add(POSITION_DUMMY_FV_ITEM+3, clItem);
      }
      catch (Exception ex) {
        itemsToUpload.add(POSITION_DUMMY_FV_ITEM+3, ChecklistItem.createDummy(
            "refids_send", 2, "refids",
            ChecklistItem.ValueType.STRING, "", false));
        errorMsg = "COMPLETE jobID:" + jobId + " Exception pics: " + ex.getMessage() + " msg: " + mDebugMsgChecklist + " act:" + mDebugMsgActionsAndCreate;
      }

      try {
        boolean done = false;
        for (ChecklistItem cItem : checklistItems) {
          // Newlines in the oversized text become ';'. An empty item is added when the text item
          // is missing.
          if (cItem.getUniqueId().endsWith("txt_oversized")) {
            itemsToUpload.add(ChecklistItem.createDummy(
                "oversized_send", 0, "oversized",
                ChecklistItem.ValueType.STRING, cItem.getValue().replace("\n", ";"), false));
            done = true;
            break;
          }
        }
        if (!done) {
          itemsToUpload.add(ChecklistItem.createDummy(
              "oversized_send", 0, "oversized",
              ChecklistItem.ValueType.STRING, "", false));
        }
      }
      catch (Exception ex) {
        itemsToUpload.add(ChecklistItem.createDummy(
            "oversized_send", 0, "oversized",
            ChecklistItem.ValueType.STRING, "", false));
        errorMsg = "COMPLETE jobID:" + jobId + " Exception oversized: " + ex.getMessage() + " msg: " + mDebugMsgChecklist + " act:" + mDebugMsgActionsAndCreate;
      }
      // The item reads "DEPONIERT;" plus the deposit note, or "SIGNED".
      itemsToUpload.add(ChecklistItem.createDummy(
          "depo_flag_send", 0, "depo_flag",
          ChecklistItem.ValueType.STRING, depoFlag ? ("DEPONIERT;" + depositNote) : "SIGNED" , false));

      // Reuse timestamp for deposit and signature record
      if (picAndSignatureAttachments != null) {
        try {
          // The timestamp goes into the metadata and into ack 15, so both refer to the same event.
          picAndSignatureMetadataTimestamp = Long.toString(new Date().getTime() / 1000L);
          TourContext tourContext = (stopContext != null)? mState.tourContexts.get(stopContext.tourID):null;
          // Uses the tour's id text and the stop's item number, or "n/a" when either is missing.
          AttachmentMetaMsgHelper.buildAndSendMetadata(
              (tourContext != null)? tourContext.tourIdText:"n/a",
              ((stopContext != null) && (stopContext.getStop() != null))?stopContext.getStop().getItemNo():"n/a",
              null,"15",null,picAndSignatureMetadataTimestamp,picAndSignatureAttachments);
        } catch (Exception e) {
          errorMsg = "COMPLETE jobID:" + jobId + " Exception m130_pic_metadata: " + e.getMessage() + " msg:" + mDebugMsgChecklist + " act:" + mDebugMsgActionsAndCreate;
        }
      }
    }

    // Prepare the ack15 resulting from the completion.
    FvDataList ackDoc = mAckDocumentFormatter.createAckDocument(0, itemsToUpload, null, null);
    // The ack 15 document is built by the superclass formatter, and a nested "Doc" is unwrapped.
    if (ackDoc != null) {
      FvDataList extractedAckDoc = ackDoc.findItem("Doc", FvDataList.class);
      if (extractedAckDoc != null) {
        ackDoc = extractedAckDoc;
      }
    }
    // An empty document sends no ack 15 and leads to the log message instead.
    if ((ackDoc == null) || (ackDoc.getNumItems() == 0)) {
      if (errorMsg == null) {
        errorMsg = "COMPLETE jobID:" + jobId + " ackDoc:" + ((ackDoc != null) ? ackDoc.getNumItems() : "null") + " msg:" + mDebugMsgChecklist + " act:" + mDebugMsgActionsAndCreate;
      }
    } else {
      sendAllMissingAcks(jobId, "15", ackDoc, TourStop.State.COMPLETED.name(), picAndSignatureMetadataTimestamp);
    }
    if (errorMsg != null) {
      String itemNo = ((stopContext != null) && (stopContext.getStop() != null)) ?
          stopContext.getStop().getItemNo() : "n/a";
      // Errors are sent as a log message, built from the error text and the stop's item number.
      Messaging.trigger(ETFMessage.subscribedMessage(0, new AppEvent("Messages", "SendLogMsg", "REQ",
          new FvDataList.Builder("List")
              .insertString("Ctx",  "LogMsg")
              .insertList(new FvDataList.Builder("Message")
                  .insertString("Sender", "you")
                  .insertString("Recipient",  "1")
                  .insertString("Content", ExtMessageHelper.buildLogMsgJsonString(errorMsg, itemNo))
              ).toFvList()
      )));
    }
    // The debug traces are cleared after each completion, so the next stop starts empty.
    mDebugMsgActionsAndCreate = null;
    mDebugMsgChecklist = null;
  }

  private String getValueAndRemoveItemFromChecklist(ArrayList<ChecklistItem> checklistItems, String uniqueIdSuffix, boolean remove) {
    // Returns the value of the first item whose id ends with the suffix, or null. Every call here
    // passes false, so nothing is removed.
    if (checklistItems != null && checklistItems.size() > 0 && !StringUtils.isEmpty(uniqueIdSuffix)) {
      int i = 0;
      for (ChecklistItem ci : checklistItems) {
        if (ci.getUniqueId().endsWith(uniqueIdSuffix)) {
          if (remove) {
            checklistItems.remove(i);
          }
          return ci.getValue();
        }
        i++;
      }
    }
    return null;
  }

  /**
   * Same lookup, but returns the item's refId.
   */
  private String getRefIdAndRemoveItemFromChecklist(ArrayList<ChecklistItem> checklistItems, String uniqueIdSuffix, boolean remove) {
    if (checklistItems != null && checklistItems.size() > 0 && !StringUtils.isEmpty(uniqueIdSuffix)) {
      int i = 0;
      for (ChecklistItem ci : checklistItems) {
        if (ci.getUniqueId().endsWith(uniqueIdSuffix)) {
          if (remove) {
            checklistItems.remove(i);
          }
          return ci.getRefId();
        }
        i++;
      }
    }
    return null;
  }

  private List<Consignment> createConsignments(FvDataList doc, int type, Integer shipmentState) {
    List<Consignment> consignments = new ArrayList<Consignment>();
    try {
      // All shipments go into one consignment without ids.
      Consignment c = new Consignment(null, null);
      c.setShipments(createShipmentListForStop(doc, type, shipmentState));
      consignments.add(c);
    }
    catch (Exception ex) {
      Trace.e("LeclercTourRenderer", "createConsignments", ex);
      // If parsing fails, the stop shows no consignments, so the open-shipment count is 0.
      consignments.clear();
    }
    return consignments;
  }

  private List<Shipment> createShipmentListForStop(FvDataList doc, int type, Integer shipmentState) {
    List<Shipment> shipments = new ArrayList<>();
    // Each list entry under SubItems becomes a shipment. Other entry types are skipped.
    FvDataList subItems = doc.getItem("SubItems", FvDataList.class);
    if (subItems != null) {
      for (IFvData subItem : subItems) {
        if (subItem instanceof FvDataList) {
          Shipment shipment = parseLeclercShipment((FvDataList) subItem, false, type, shipmentState);
          if (shipment != null) {
            shipments.add(shipment);
          }
        }
      }
    }
    return shipments;
  }

  @Override
  public Shipment onChangeShipmentData(TransactionManager queryMgr, int item,
                                       String old_state, String new_feature, String new_id,
                                       FvDataList shipmentUpdate1, FvDataList shipmentUpdate2) {
    // Sends the change request, then fetches the shipment again so the returned object shows the
    // server's state.
    QueryUtilities.queryChangeShipmentReq(queryMgr, item, old_state, new_feature);  // Startet den Update
    // Fetch the changed shipment
    Future<FvDataList> shipmentById = QueryUtilities.startQueryShipmentById(queryMgr, item, old_state);
    try {
      // The result is read under old_state, parsed in the query layout with type NONE, and
      // failures give null.
      FvDataList resultList = QueryUtilities.extractShipmentById(shipmentById);
      if (resultList != null) {
        return parseLeclercShipment((FvDataList) resultList.getItem(old_state), true, Shipment.SHIPMENT_TYPE_NONE, null);
      }
    }
    catch (Exception ex) {
      Trace.e(TAG, "onChangeShipmentData: shipment query failed for " + old_state, ex);
    }
    return null;
  }

  /**
   * Reads a shipment in one of two layouts. Query results use StateID, "Doc/" and Scancode, while
   * tour SubItems use shipmentStateID, "DocShip/" and shipmentScancode.
   */
  private Shipment parseLeclercShipment(FvDataList shipmentInfo, boolean differentNodes, int type, Integer shipmentState) {
    Shipment shipment = null;
    if (shipmentInfo != null) {
      shipment = new Shipment();
      String uniqueId =shipmentInfo.getFeature();

      // Must manage different representations for state/shipment-state
      int state = Integer.parseInt(shipmentInfo.findValueAsString(differentNodes ? "StateID" : "shipmentStateID", "0"));
      // Only an unset state of 0 is replaced by the stop's default.
      if (shipmentState != null && state == 0) {
        state = shipmentState; // use the given parameter instead of 0 state
      }

      // Different subnodes depending on that we deal with a
      // shipment-format based on Doc(Fvdata) or SubItems (Fvdata)
      String subDoc = (differentNodes ? "Doc/" : "DocShip/");
      String refId1 = shipmentInfo.findValueAsString(subDoc + "162","");
      String refId2 = shipmentInfo.findValueAsString(subDoc + "177","");
      String description = shipmentInfo.findValueAsString(subDoc + "188","");
      String quantity = shipmentInfo.findValueAsString(subDoc + "170","0");
      String pallet_count = shipmentInfo.findValueAsString(subDoc + "186","0");
      String pallet_pos = shipmentInfo.findValueAsString(subDoc + "175","");
      String temp = shipmentInfo.findValueAsString(subDoc + "179","");
      String ch_no = shipmentInfo.findValueAsString(subDoc + "166","");
      String dep_info = shipmentInfo.findValueAsString(subDoc + "171","");  // note
      String troopcode = shipmentInfo.findValueAsString(subDoc + "27_5","");
      String barcode = shipmentInfo.findValueAsString(differentNodes ? "Scancode" : "shipmentScancode","");
      String company = shipmentInfo.findValueAsString(subDoc + "27_3","");
      String subCompany = shipmentInfo.findValueAsString(subDoc + "27_4","");
      String country = shipmentInfo.findValueAsString(subDoc + "27_8","");
      String zip = shipmentInfo.findValueAsString(subDoc + "27_9","");
      String city = shipmentInfo.findValueAsString(subDoc + "27_6","");
      String orderNr1 = shipmentInfo.findValueAsString(subDoc + "165","");
      // Position, quantity and state are parsed as numbers, so bad values throw and
      // createConsignments drops the whole list.
      int pos_no = Integer.parseInt(shipmentInfo.findValueAsString(subDoc + "172","0"));

      // Fill unique id and the needed internal fields of the shipment object

      shipment.setUniqueId(uniqueId);
      shipment.setType(type);
      shipment.setStatus(state);
      shipment.setProductBarcode(barcode);
      shipment.setNumberPallets(pallet_count);
      shipment.setPalletType(pallet_pos);
      shipment.setName1(company);
      shipment.setName2(subCompany);
      shipment.setCountry(country);
      shipment.setZIP(zip);
      shipment.setTown(city);
      shipment.setProductName(description);
      shipment.setShipmentRef01(refId1);
      shipment.setShipmentRef02(refId2);
      shipment.setQuantity(Double.parseDouble(quantity));
      shipment.setSendungNr1(orderNr1);
      shipment.setPositionsNr(pos_no);
      shipment.setTempMin(temp);
      // Only the single temperature value is stored as the minimum. getTempRangeText reads it
      // back.
      shipment.setTempMax(null);
      shipment.setCustomerShipmentType(Shipment.CustomerShipmentType.VIEW_TYPE_LECLERC_SCAN);

      // Also fill the custom infos of the shipment
      shipment.setNote(dep_info);
      shipment.setExtInfo(troopcode);
      shipment.setExtInfo2(ch_no);
    }
    return shipment;
  }

  @SuppressWarnings("StringConcatenationMissingWhitespace")
  private String getTempRangeText(List<Consignment> consignmentList) {
    String tempInfo = null;
    // Duplicate temperatures are shown once. The HashSet decides their order.
    Set<String> distinctTemps = new HashSet<>();
    if ((consignmentList != null)) {
      for (Consignment cons : consignmentList) {
        if ((cons.getShipments() != null)) {
          for (Shipment ship : cons.getShipments()) {
            if (!StringUtils.isEmpty(ship.getTempMin())) {
              distinctTemps.add(ship.getTempMin());
            }
          }
        }
      }
    }
    // Each value is followed by a line break. Example: {"2-8"} gives "2-8<br>", and no values give
    // null.
    if (!distinctTemps.isEmpty()) {
      tempInfo = "";
      Iterator<String> iterator = distinctTemps.iterator();
      while (iterator.hasNext()) {
        tempInfo += (iterator.next() + "<br>");
      }
    }
    return tempInfo;
  }

  private boolean isScanFirstLoadingEnabled() {
    SharedPreferences preferenceStore = PreferenceManager.getDefaultSharedPreferences(mContext);
    // The scan-first option is off when it has never been set.
    return preferenceStore.getBoolean("scan_first_loading", false);
  }

  Task createTaskArrived(String jobIdText, Set<Integer> acksAlreadySent) {
    String seq = "arrived";
    long jobId = Long.parseLong(jobIdText);
    // Arrived context. The numbers configure its ack numbers, and ack 6 is what
    // getMissingAcksToSend adds.
    TaskContext taskContext = new TaskContext(mState, seq, jobId,
        mTaskStatusChangeCallback, 6, 6, 0, 6, mAckDocumentFormatter);
    int taskState = taskContext.getTaskState(acksAlreadySent);

    Task arrivedTask = taskContext.createTask(128, Task.Mode.CONFIRM_COMPLETE, taskState, mContext.getString(R.string.job_arrived), "", "");
    // No problems are reported for "arrived".
    arrivedTask.setSuppressProblems(true);
    // Arrival is compulsory, and start loading or start unloading waits for it.
    arrivedTask.setCompulsory(true);
    String taskId = taskContext.getTaskId();
    mState.taskContexts.put(taskId, taskContext);

    return arrivedTask;
  }

}
