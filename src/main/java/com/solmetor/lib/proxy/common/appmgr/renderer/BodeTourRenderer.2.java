package com.solmetor.lib.proxy.common.appmgr.renderer;

import com.torlerel.android.comp.filesend.AttachmentMetaMsgHelper;
import com.torlerel.android.comp.filesend.IFileSendMgr;
import com.torlerel.rt.core.Trace;
import com.torlerel.rt.core.event.AppEvent;
import com.torlerel.rt.core.fvdata.FvDataList;
import com.torlerel.rt.core.fvdata.FvDataString;
import com.torlerel.rt.core.msg.ETFMessage;
import com.torlerel.rt.core.msg.IAppEventSender;
import com.torlerel.rt.core.msg.Messaging;
import com.torlerel.rt.core.transaction.TransactionManager;
import com.torlerel.rt.core.util.StringUtils;
import com.solmetor.lib.proxy.common.appmgr.DropdownChecklistItemHelper;
import com.solmetor.lib.proxy.common.navimgr.INaviMgr;
import com.solmetor.lib_string_res.R;
import eu.ralvara.common.model.Attachment;
import eu.ralvara.common.model.ChecklistItem;
import eu.ralvara.common.model.TourStop;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Bode-specific renderer. It replaces the ack documents for goods-damage reports and LHM counts,
 * and adds its own task and stop status callbacks.
 */
class BodeTourRenderer extends CargoFleetTourRenderer {
    private static final Map<String, String> GOODS_DMG_CSV_CONSTANTS;

    /**
     * Builds one "Doc" with field 170 always "25" and field 171 the picked date/time. Field 172 is
     * "#HM " followed by one "label:value;" entry per item, e.g. "#HM label1:yes;label2:3;".
     * Fields 174/175 hold the item refId of the last picture/signature item that sent at least one
     * file.
     */
    AckDocumentFormatter mAckDocumentFormatterGoodsDmgReport = new AckDocumentFormatter() {
        public FvDataList createAckDocument(final int ackFlexField1Value, final ArrayList<ChecklistItem> ackChecklist, final ArrayList<ChecklistItem> mRevFeedChecklist, final ArrayList<ChecklistItem> mResultChecklist, final String taskID, final String itemNo, final String mHisProjNo , final String mHisEvtType) {
            // Looked up on every call. If this is null, PICTURE and SIGNATURE items add nothing to
            // the report and build no attachments.
            IFileSendMgr fileSendMgr = (IFileSendMgr) com.torlerel.rt.core.Runtime.getComponent("FiSeMgr");

            List<String> refIds;

            String damageReport = "#HM ";
            String timeStamp = "";
            String pictureRefIds = "";
            String signatureRefId = "";

            List<Attachment> attachments = null;

            for (ChecklistItem item : ackChecklist) {
                String itemValue = "";

                switch(item.getValueType()) {
                    case BOOLEAN:
                        if (item.getValue() != null) {
                            itemValue = item.getValue();
                        }
                        // Only exact "true"/"false" become yes/no; a null value is written as an
                        // empty string.
                        switch (itemValue) {
                            case "true":
                                itemValue = "yes";
                                break;
                            case "false":
                                itemValue = "no";
                                break;
                        }
                        // The label comes from the constants map, keyed by a substring of the
                        // unique ID.
                        damageReport += GOODS_DMG_CSV_CONSTANTS.get(getCsvKeySubstring(item.getUniqueId())) + ":" + itemValue + ";";
                        break;
                    case PICTURE:
                        if (fileSendMgr != null) {
                            refIds = fileSendMgr.sendFiles(item.getRefId());
                            int numPictures = refIds.size();
                            String name = GOODS_DMG_CSV_CONSTANTS.get(getCsvKeySubstring(item.getUniqueId()));
                            // Pictures and signatures fall back to the item name when no constant
                            // exists.
                            if (name == null) {
                                name = item.getName();
                            }
                            // A picture entry records how many files were sent, e.g. 3 files give
                            // "label:3;".
                            damageReport += cleanAndShortenTitle(name) + ":" + numPictures + ";";

                            if (refIds.size() > 0) {
                                // Each later picture item with files overwrites the earlier refId.
                                pictureRefIds = item.getRefId();
                                attachments = AttachmentMetaMsgHelper.buildAttachmentsFromRefIds(attachments, refIds, name, Attachment.attachmentType.photo, Attachment.attachmentFileType.jpg);
                            }
                        }
                        break;
                    case SIGNATURE:
                        if (fileSendMgr != null) {
                            refIds = fileSendMgr.sendFiles(item.getRefId());
                            String refId = refIds.get(0);
                            String name = GOODS_DMG_CSV_CONSTANTS.get(getCsvKeySubstring(item.getUniqueId()));
                            if (name == null) {
                                name = item.getName();
                            }
                            // A signature entry records the first sent ref ID, not a count.
                            damageReport += cleanAndShortenTitle(name) + ":" + refId + ";";

                            if (refIds.size() > 0) {
                                signatureRefId = item.getRefId();
                                attachments = AttachmentMetaMsgHelper.buildAttachmentsFromRefIds(attachments, refIds, name, Attachment.attachmentType.signature, Attachment.attachmentFileType.png);
                            }
                        }
                        break;
                    case DATE_TIME_PICKER:
                        // Falls through on purpose. Since this type is neither dropdown nor
                        // STRING, the default branch adds nothing to the report.
                        timeStamp = item.getValue() != null ? item.getValue() : "";
                        // falls through
                    default:
                        if (item.getValue() != null) {
                            itemValue = item.getValue();
                        }
                        // From here, only dropdown and STRING items reach the report; any other
                        // type is dropped.
                        if (item.getValueType() == ChecklistItem.ValueType.DROPDOWN || item.getValueType() == ChecklistItem.ValueType.DROPDOWN_ADVANCED) {
                            DropdownChecklistItemHelper chkl_Item_Helper = new DropdownChecklistItemHelper(item.getValue());
                            itemValue = chkl_Item_Helper.getSelectedItemValue(mContext);

                            // The selected display text is compared against localized resources
                            // and mapped to fixed keys (reasonN, reasonhmN). A selection that
                            // matches none keeps its display text.
                            if (itemValue.equals(mContext.getString(R.string.drvtask_lc_dr_cause_of_loss_4))) {
                                itemValue = "reason1";
                            } else if (itemValue.equals(mContext.getString(R.string.drvtask_lc_dr_cause_of_loss_6))) {
                                itemValue = "reason2";
                            } else if (itemValue.equals(mContext.getString(R.string.drvtask_lc_dr_cause_of_loss_10))) {
                                itemValue = "reason3";
                            } else if (itemValue.equals(mContext.getString(R.string.drvtask_lc_dr_cause_of_loss_11))) {
                                itemValue = "reason4";
                            } else if (itemValue.equals(mContext.getString(R.string.drvtask_lc_dr_cause_of_loss_12))) {
                                itemValue = "reason5";
                            } else if (itemValue.equals(mContext.getString(R.string.drvtask_lc_dr_cause_of_loss_9))) {
                                itemValue = "reason6";
                            } else if (itemValue.equals(mContext.getString(R.string.tourstop_damaged_good_packaging_damaged))) {
                                itemValue = "reasonhm1";
                            } else if (itemValue.equals(mContext.getString(R.string.problem_product_goods_damaged))) {
                                itemValue = "reasonhm2";
                            }

                            // A mapped key with a constant writes that constant; otherwise the raw
                            // selected text is written.
                            if (GOODS_DMG_CSV_CONSTANTS.get(itemValue) != null) {
                                damageReport += GOODS_DMG_CSV_CONSTANTS.get(getCsvKeySubstring(item.getUniqueId())) + ":" + GOODS_DMG_CSV_CONSTANTS.get(itemValue) + ";";
                            } else {
                                damageReport += GOODS_DMG_CSV_CONSTANTS.get(getCsvKeySubstring(item.getUniqueId())) + ":" + itemValue + ";";
                            }
                        }
                        if (item.getValueType() == ChecklistItem.ValueType.STRING) {
                            damageReport += GOODS_DMG_CSV_CONSTANTS.get(getCsvKeySubstring(item.getUniqueId())) + ":" + itemValue + ";";
                        }
                        break;
                }
            }

            final FvDataList ackDocs = new FvDataList("DocsList");
            final FvDataList ackDoc = new FvDataList("Doc");

            ackDocs.insertItem(ackDoc);

            String extEventTimeStr = null;
            if(attachments != null) {
                // Seconds since the epoch. The same string goes into the attachment metadata and
                // into the list as "extEventTime", which ties the two together.
                Long extEventTime = new Date().getTime() / 1000;
                extEventTimeStr = Long.toString(extEventTime);
                AttachmentMetaMsgHelper.buildAndSendMetadata(taskID, itemNo, mHisProjNo, mHisEvtType, null, extEventTimeStr, attachments);
                // extEventTime sits beside the Doc in DocsList, not inside it.
                ackDocs.insertItem(new FvDataString("extEventTime", extEventTimeStr));
            }

            ackDoc.insertItem(new FvDataString("170", String.valueOf(25)));
            ackDoc.insertItem(new FvDataString("171", timeStamp));
            ackDoc.insertItem(new FvDataString("172", damageReport));
            ackDoc.insertItem(new FvDataString("174", pictureRefIds));
            ackDoc.insertItem(new FvDataString("175", signatureRefId));

            return ackDocs;
        }
    };

    /**
     * Returns null for a null or empty checklist. Field 170 holds comma-joined triples
     * "id,value,value2" from the LHM_UP_DWN items, e.g. "3,2,0,5,0,1". All other kept items fill
     * 171 to 179 in checklist order; items after the sixth are dropped.
     */
    AckDocumentFormatter mAckDocumentFormatterLHM = new AckDocumentFormatter() {
        public FvDataList createAckDocument(final int ackFlexField1Value, final ArrayList<ChecklistItem> ackChecklist, final ArrayList<ChecklistItem> mRevFeedChecklist, final ArrayList<ChecklistItem> mResultChecklist, final String taskID, final String itemNo, final String extId, final String event) {
            if (ackChecklist == null || ackChecklist.isEmpty()) {
                return null;
            }

            FvDataList ackDocsList = null;
            FvDataList ackDoc = new FvDataList("Doc");
            ackDocsList = new FvDataList("DocsList");

            List<String> refIds;

            int count = 1;

            String[] base_ids = new String[]{"170", "171", "172", "174", "175", "177", "179"};

            String ackNumbers = "";
            for (ChecklistItem item : ackChecklist) {
                if (item.getValueType() == ChecklistItem.ValueType.LHM_UP_DWN) {
                    // Items with both counts empty are left out entirely. If only one is empty,
                    // that side is written as "0".
                    if (StringUtils.isEmpty(item.getValue()) && StringUtils.isEmpty(item.getValue2())) {
                        continue;
                    }
                    // A comma is added only between triples, never in front of the first.
                    ackNumbers += StringUtils.isEmpty(ackNumbers) ? "" : ",";
                    ackNumbers += getBodeLhmAckIdFromUniqueId(item.getUniqueId());
                    ackNumbers += ",";
                    ackNumbers += StringUtils.isEmpty(item.getValue()) ? "0" : item.getValue();
                    ackNumbers += ",";
                    ackNumbers += StringUtils.isEmpty(item.getValue2()) ? "0" : item.getValue2();
                }
            } // end of for(ChecklistItem item : ackChecklist)

            ackDoc.insertItem(new FvDataString(base_ids[0], ackNumbers));

            List<Attachment> attachments = null;

            for (ChecklistItem item : ackChecklist) {
                String itemValue = item.getValue();

                if (item.getValueType() == ChecklistItem.ValueType.PICTURE || item.getValueType() == ChecklistItem.ValueType.SIGNATURE) {
                    // Without a file sender, the item's own value is used as the field value.
                    IFileSendMgr fileSendMgr = (IFileSendMgr) com.torlerel.rt.core.Runtime.getComponent("FiSeMgr");
                    if (fileSendMgr != null) {
                        refIds = fileSendMgr.sendFiles(item.getRefId());
                        itemValue = "";
                        // at most three reference IDs per item
                        int i = 0;
                        // At most three IDs are joined with ";", e.g. "a;b;c". All sent IDs still
                        // go into the attachments.
                        while (i < 3 &&
                                refIds.size() > i) {
                            itemValue += (i == 0 ? "" : ";") + refIds.get(i);
                            i += 1;
                        }
                        if (refIds.isEmpty()) {
                            itemValue = "";
                        }
                        if (refIds.size() > 0) {
                            String name = getDefaultAttmNameForValueType(item.getValueType());
                            attachments = AttachmentMetaMsgHelper.buildAttachmentsFromRefIds(attachments, refIds, name, getAttmTypeForValueType(item.getValueType()), Attachment.attachmentFileType.jpg);
                        }
                    }
                } else {
                    // Any value other than "true", including null, becomes an empty string.
                    if (item.getUniqueId().endsWith("cb_lhm_defekt")) {
                        if("true".equals(itemValue)) {
                            itemValue = "defekt";
                        } else {
                            itemValue = "";
                        }
                    } else if (item.getUniqueId().endsWith("lhm_EUR_needed")) {
                        //ignore current  EUR_needed field and go to next one ...
                        continue;
                    }
                }

                if (item.getValueType() != ChecklistItem.ValueType.LHM_UP_DWN) {
                    // count starts at 1 because slot 0 already carries the LHM triples.
                    if(count <= base_ids.length -1 ) {
                        // Null values are written as "" so every used slot is present.
                        if (itemValue == null) {
                            itemValue = "";
                        }
                        ackDoc.insertItem(new FvDataString(base_ids[count++], itemValue));
                    } // end of if (count <= base_ids.length - 1) ...
                } // end of if (item.getValueType() != ChecklistItem.ValueType.LHM_UP_DWN)
            } // end of for(ChecklistItem item : ackChecklist)

            if(attachments != null) {
                Long extEventTime = new Date().getTime() / 1000;
                String extEventTimeStr = Long.toString(extEventTime);
                AttachmentMetaMsgHelper.buildAndSendMetadata(taskID, itemNo, null, event, null, extEventTimeStr, attachments);
                ackDocsList.insertItem(new FvDataString("extEventTime", extEventTimeStr));
                Trace.d("m130_pic_metadata", "buildAndSendMetadata with extTime:" + extEventTimeStr);
            }

            // When attachments exist, the Doc is inserted after extEventTime.
            ackDocsList.insertItem(ackDoc);

            return ackDocsList;
        }
    };

    /**
     * Returns the tour ID as an int, or -42 when it can't be found. Synchronized, so status
     * changes are handled one at a time.
     */
    private final TaskStatusChangeCallback mDepInfoStatusChangeCallback = new TaskStatusChangeCallback() {
        public synchronized int onStatusChange(TaskContext tCtx, int newStatus) {
            int result = -42;

            ArrayList<ChecklistItem> checklist = tCtx.getTask().getChecklist();
            String jobId = String.valueOf(tCtx.jobID);

            if (newStatus == 3) {
                // Task finished: complete the stop with the task's checklist items
                completeTourStop(jobId, checklist);

                // The route is cancelled only when the navigation component is available. The stop
                // ID text is cleared either way.
                INaviMgr naviMgr = (INaviMgr) com.torlerel.rt.core.Runtime.getComponent("NaviMgr");
                if (naviMgr != null) {
                    naviMgr.cancelRouteIfActive();
                }
                setStopIdText2DataMgr("");
            }

            if (tCtx.isTourTask) {
                // For a tour task the tour ID is the job ID
                result = (int) tCtx.jobID;
            } else {
                // For a stop task return the tour ID of the stop context
                StopContext stopCtx = mState.stopContexts.get(jobId);
                if (stopCtx != null) {
                    // Throws NumberFormatException if tourID is not numeric.
                    result = Integer.parseInt(stopCtx.tourID);
                } else {
                    Trace.e("BodeTourRenderer", "onStatusChange called for stop task without a StopContext");
                    result = -42;
                }

            }
            return result;
        }
    };

    /**
     * START sends the outstanding acks with event "1". PAUSE and RESUME only report the app state.
     * COMPLETE does nothing here. The return value is the numeric tour ID.
     */
    private final StopStatusChangeCallback mCustomStopStatusChangeCallback = new StopStatusChangeCallback() {
        @Override
        public int onStatusChange(StopContext stopCtx, TourStop.Action stopAction, TransactionManager taMgr, IAppEventSender appEventSender) {

            String jobId = String.valueOf(stopCtx.jobID);

            if (stopAction == TourStop.Action.START) {
                sendAllMissingAcks(jobId, "1", null, TourStop.State.STARTED.name());
            } else if (stopAction == TourStop.Action.PAUSE) {
                Messaging.trigger(ETFMessage.subscribedMessage(0,
                        new AppEvent("Orders", "Job", "SetAppState_REQ",
                                new FvDataList.Builder("List")
                                        .insertString("Ctx", "Renderer")
                                        .insertString("JobID", jobId)
                                        .insertString("AppState", TourStop.State.PAUSED.name())
                                        .toFvList())));
            } else if (stopAction == TourStop.Action.RESUME) {
                Messaging.trigger(ETFMessage.subscribedMessage(0,
                        new AppEvent("Orders", "Job", "SetAppState_REQ",
                                new FvDataList.Builder("List")
                                        .insertString("Ctx", "Renderer")
                                        .insertString("JobID", jobId)
                                        .insertString("AppState", TourStop.State.STARTED.name())
                                        .toFvList())));
            } else if (stopAction == TourStop.Action.COMPLETE) {

            } else if (stopAction == TourStop.Action.REPORT_PROBLEM) {

                ArrayList<ChecklistItem> problemChecklist = stopCtx.getProblemChecklist();
                TourContext tourCtx = mState.tourContexts.get(stopCtx.tourID);
                // Falls back to "n/a" when the tour or stop is unknown, so the formatter always
                // receives strings.
                String tourID = (tourCtx != null) ? tourCtx.tourIdText : "n/a";
                String itemNo = (stopCtx.getStop() != null) ? stopCtx.getStop().getItemNo() : "n/a";
                // The problem checklist is passed in the second list position, with no ack
                // checklist. "16" is the event code that is also used for the acks.
                FvDataList ackDocs = mAckDocProblemFormatter.createAckDocument(0, null, problemChecklist, null, tourID, itemNo, null, "16");
                // A null result means no acks are sent for the problem.
                if (ackDocs != null) {
                    FvDataString extEventTimeFVStr = ackDocs.findItem("extEventTime", FvDataString.class);
                    // The acks reuse the timestamp the formatter put into the metadata, so both
                    // carry the same extEventTime.
                    String extEventTimeStr = extEventTimeFVStr != null ? extEventTimeFVStr.getValue() : null;
                    sendAllMissingAcks(jobId, "16", ackDocs.findItem("Doc", FvDataList.class), TourStop.State.ERRORS.name(), extEventTimeStr);
                }

            }
            return Integer.parseInt(stopCtx.tourID);
        }
    };

}
