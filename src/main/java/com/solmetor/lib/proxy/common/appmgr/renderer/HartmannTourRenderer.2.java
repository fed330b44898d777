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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class HartmannTourRenderer extends CargoFleetTourRenderer {
    private static final Map<String, String> DEPARTURE_CHECK_CSV_CONSTANTS = new HashMap<>(); //<uniqueID of checklist, value for CSV>
    private static final Map<String, String> GOODS_DMG_CSV_CONSTANTS;
    private static final Map<String, Integer> GOODS_DMG_CSV_REASONS_REVERSE; //<CSV reason, string resource id>
    AckDocumentFormatter mAckDocumentFormatterGoodsDmgReport = new AckDocumentFormatter() {
        @Override
        public FvDataList createAckDocument(int actionToken, ArrayList<ChecklistItem> checklistStop, ArrayList<ChecklistItem> checklistTransportIdent, ArrayList<ChecklistItem> problemChecklist, String orderId, String tourId, String stopItemNo, String uriParam) {
            IFileSendMgr fileSendm = (IFileSendMgr) com.torlerel.rt.core.Runtime.getComponent("FiSeMgr");
            // The result is "#HM " followed by one "KEY:value;" per item. Example: a BOOLEAN item
            // with uniqueId ".../damage_reported_on_delivery_note" and value "true" adds
            // "LIEFERSCHEIN_VERM:yes;".
            String checklistdata = "#HM ";  //first item before checklist data
            String dateTime = "";
            String pictureRefId = "";
            String signatureRefId = "";
            List<Attachment> attachments = null;

            // Only checklistStop is read here. The transport-ident and problem lists passed in are
            // ignored.
            for (ChecklistItem checklistEntry : checklistStop) {
                if (checklistEntry.getValueType() == ChecklistItem.ValueType.PICTURE) {
                    // Without the "FiSeMgr" component, picture and signature items add nothing to
                    // the CSV and no attachments.
                    if (fileSendm != null) {
                        final List<String> refIds = fileSendm.sendFiles(checklistEntry.getRefId());
                        // The CSV gets the number of sent pictures, not their ids. Two files give
                        // e.g. "...:2;".
                        int noPictures = refIds.size();
                        // note about CSV Constants: use uniqueID to get CSV key string
                        String csvConstantItem = GOODS_DMG_CSV_CONSTANTS.get(getCsvKeySubstring(checklistEntry.getUniqueId()));
                        if (csvConstantItem == null) //failsafe
                            csvConstantItem = checklistEntry.getName();
                        checklistdata += cleanAndShortenTitle(csvConstantItem) + ":" + noPictures + ";";

                        if (refIds.size() > 0) {
                            pictureRefId = checklistEntry.getRefId();   //will be filled into 174
                            attachments = AttachmentMetaMsgHelper.buildAttachmentsFromRefIds(attachments, refIds, csvConstantItem, Attachment.attachmentType.photo, Attachment.attachmentFileType.jpg);
                        }
                    }
                } else if (checklistEntry.getValueType() == ChecklistItem.ValueType.SIGNATURE) {
                    if (fileSendm != null) {
                        final List<String> refIds = fileSendm.sendFiles(checklistEntry.getRefId());
                        String valueItem = refIds.get(0);   // only one signature per item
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

                        if (GOODS_DMG_CSV_CONSTANTS.get(value) != null) { //reasons are translated via GOODS_DMG_CSV_CONSTANTS
                            checklistdata += GOODS_DMG_CSV_CONSTANTS.get(getCsvKeySubstring(checklistEntry.getUniqueId())) + ":" + GOODS_DMG_CSV_CONSTANTS.get(value) + ";";
                        } else //not sure if can happen
                            checklistdata += GOODS_DMG_CSV_CONSTANTS.get(getCsvKeySubstring(checklistEntry.getUniqueId())) + ":" + value + ";";
                    } else {
                        if (checklistEntry.getValueType() == ChecklistItem.ValueType.BOOLEAN) {
                            // Values other than "true"/"false", including the empty string, are
                            // written unchanged.
                            if (value.equals("true"))
                                value = "yes";      //should be yes / no for CSV instead of true / false
                            else if (value.equals("false"))
                                value = "no";
                            checklistdata += GOODS_DMG_CSV_CONSTANTS.get(getCsvKeySubstring(checklistEntry.getUniqueId())) + ":" + value + ";";
                        } else if (checklistEntry.getValueType() == ChecklistItem.ValueType.DATE_TIME_PICKER) {
                            // The date goes into field 171 instead of the CSV. If several
                            // DATE_TIME_PICKER items exist, the last one wins.
                            dateTime = value;
                            // don't append value to checklistdata here
                        } else if (checklistEntry.getValueType() == ChecklistItem.ValueType.STRING) {
                            checklistdata += GOODS_DMG_CSV_CONSTANTS.get(getCsvKeySubstring(checklistEntry.getUniqueId())) + ":" + value + ";";
                        }
                    }
                }
            }

            FvDataList answer = new FvDataList("DocsList");     // main list
            // AttachmentMeta will be sent separately...

            FvDataList ackDocData = new FvDataList("Doc");      // sub list
            answer.insertItem(ackDocData);

            if (attachments != null) {
                // Milliseconds are divided down to whole seconds, e.g. 1700000000123 gives
                // "1700000000".
                String extEventTime = Long.toString(new Date().getTime() / 1000);

                // Metadata is sent only when at least one picture or signature produced ref ids.
                // The same extEventTime is put into the answer, so both carry one timestamp.
                AttachmentMetaMsgHelper.buildAndSendMetadata(orderId, tourId, stopItemNo, uriParam, null, extEventTime, attachments);

                answer.insertItem(new FvDataString("extEventTime", extEventTime));
            }

            // Field 170 is always the constant 25 for this document.
            ackDocData.insertItem(new FvDataString("170", String.valueOf(25)));
            ackDocData.insertItem(new FvDataString("171", dateTime));        // checklist item for date & time
            ackDocData.insertItem(new FvDataString("172", checklistdata));
            // If several picture items sent files, the refId of the last one is used. The same
            // holds for signatures in 175.
            ackDocData.insertItem(new FvDataString("174", pictureRefId));
            ackDocData.insertItem(new FvDataString("175", signatureRefId));

            return answer;
        }
    };
    AckDocumentFormatter mAckDocumentFormatterLHM = new AckDocumentFormatter() {
        @Override
        public FvDataList createAckDocument(int actionToken,
                                            ArrayList<ChecklistItem> checklistStart,
                                            ArrayList<ChecklistItem> checklistTransportIdent,
                                            ArrayList<ChecklistItem> checklistEnd,
                                            String orderId, String tourItemNo, String stopItemNo, String uri) {
            // A missing or empty start checklist yields null, so no document is built.
            if (checklistStart == null || checklistStart.isEmpty()) {
                return null;
            }
            FvDataList answer = new FvDataList("Doc");
            FvDataList mainAnswer = new FvDataList("DocsList");

            // all CF1 field ids in correct order
            String ids[] = new String[]{"170", "171", "172", "174", "175", "177", "179"};
            int cf1FieldIdx = 0;

            // first 170 always takes whole thing
            String allLhmUpDwnItems = "";
            for (ChecklistItem checklistEntry : checklistStart) {
                if (checklistEntry.getValueType() == ChecklistItem.ValueType.LHM_UP_DWN) {
                    //only send data not empty
                    if (!StringUtils.isEmpty(checklistEntry.getValue()) || !StringUtils.isEmpty(checklistEntry.getValue2())) {
                        String ackId = getHartmannLhmAckIdFromUniqueId(checklistEntry.getUniqueId());
                        // Each non-empty LHM item adds "ackId,value,value2", with groups joined by
                        // commas and an empty side written as "0". Example: ack ids a and b with
                        // values (3, empty) and (empty, 2) give "a,3,0,b,0,2".
                        allLhmUpDwnItems += (StringUtils.isEmpty(allLhmUpDwnItems) ? "" : ",") + ackId + ",";
                        allLhmUpDwnItems += (StringUtils.isEmpty(checklistEntry.getValue()) ? "0" : checklistEntry.getValue()) + ",";
                        allLhmUpDwnItems += (StringUtils.isEmpty(checklistEntry.getValue2()) ? "0" : checklistEntry.getValue2());
                    }
                }
            }
            // Field 170 is written even when no LHM item had data, as an empty string.
            answer.insertItem(new FvDataString(ids[cf1FieldIdx++], allLhmUpDwnItems));

            // create checklist
            List<Attachment> attachments = null;
            for (ChecklistItem checklistEntry : checklistStart) {
                String value = checklistEntry.getValue();
                if (checklistEntry.getValueType() == ChecklistItem.ValueType.PICTURE ||
                        checklistEntry.getValueType() == ChecklistItem.ValueType.SIGNATURE) {
                    IFileSendMgr fileSendm = (IFileSendMgr) com.torlerel.rt.core.Runtime.getComponent("FiSeMgr");
                    if (fileSendm != null) {
                        final List<String> refIds = fileSendm.sendFiles(checklistEntry.getRefId());
                        value = "";
                        // At most three ref ids go into the field, joined with ';'. The attachment
                        // metadata still gets all of them.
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
                    // Anything other than "true" gives an empty value, but the item still takes a
                    // field id.
                    if (value.equals("true"))
                        value = "defekt";
                    else //false; only show "defekt" if true
                        value = "";
                } else if (checklistEntry.getUniqueId().endsWith("lhm_EUR_needed") || checklistEntry.getValueType() == ChecklistItem.ValueType.TEXT_VIEW) {
                    // Skipped before a field id is consumed, so these items never shift the
                    // following fields.
                    continue; //dont show "need EUR" and text views in the ACK
                }
                //do not insert LHM_UP_DWN a second time
                if (checklistEntry.getValueType() != ChecklistItem.ValueType.LHM_UP_DWN) {
                    if (cf1FieldIdx < ids.length) { //only the available field ids are filled, further items are dropped
                        if (value == null)
                            value = "";
                        answer.insertItem(new FvDataString(ids[cf1FieldIdx++], value));
                    }
                }
            }
            if (attachments != null) {
                String extEventTime = Long.toString(new Date().getTime() / 1000); // event time in seconds

                // Unlike the goods damage formatter, no stop item number is passed here.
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
        // Synchronized, so status changes on this callback run one at a time.
        @Override
        public synchronized int onStatusChange(final TaskContext context, final int newState) {

            final ArrayList<ChecklistItem> genericChecklist = context.getTask().getChecklist();
            String checklistUnifiedUID = String.valueOf(context.jobID);

            // Only state 3 completes the stop, cancels any active route and clears the stop id
            // text. Every state still reaches the return below.
            if (newState == 3) {
                completeTourStop(checklistUnifiedUID, genericChecklist);

                final INaviMgr aNaviMgr = (INaviMgr) com.torlerel.rt.core.Runtime.getComponent("NaviMgr");
                if (aNaviMgr != null) {
                    aNaviMgr.cancelRouteIfActive();
                }
                setStopIdText2DataMgr("");
            }

            // Stop tasks answer with the tour id from their StopContext, and tourID must be a
            // decimal integer string. Tour tasks answer with their own jobID.
            if (!context.isTourTask){
                StopContext tsContext = mState.stopContexts.get(checklistUnifiedUID);
                if (tsContext != null)
                    return Integer.parseInt(tsContext.tourID);
                else{
                    Trace.e("HartmannTourRenderer", "onStatusChange called for stop task without a StopContext");
                    // -42 is returned when a stop task has no StopContext for its job id.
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
        @Override
        public int onStatusChange(final StopContext context, final TourStop.Action action, final TransactionManager transactionManager, final IAppEventSender appEventSender) {

            String checklistUnifiedUID = String.valueOf(context.jobID);

            if (action == TourStop.Action.START) {
                // send the acks that are still open
                sendAllMissingAcks(checklistUnifiedUID, "1", null, TourStop.State.STARTED.name());
            } else if (action == TourStop.Action.PAUSE) {
                // PAUSE and RESUME only set the app state of the job, and no ack is sent.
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
                ArrayList<ChecklistItem> problemChecklist = context.getProblemChecklist();
                TourContext tourCtx = mState.tourContexts.get(context.tourID);
                // "n/a" stands in when the tour context or the stop is missing, so the problem
                // document can still be built.
                String tourItemNo = tourCtx != null ? tourCtx.tourIdText : "n/a";
                String problemJobItemNo = context.getStop() != null ? context.getStop().getItemNo() : "n/a";
                FvDataList problemAckDoc = mAckDocProblemFormatter.createAckDocument(0, null, problemChecklist, null, tourItemNo, problemJobItemNo, null, "16");
                // If the problem formatter returns null, no ack is sent for the report.
                if(problemAckDoc != null) {
                    // The extEventTime is forwarded only when the formatter put one into the
                    // document, otherwise null is passed.
                    FvDataString extEventTimeItem = problemAckDoc.findItem("extEventTime", FvDataString.class);
                    sendAllMissingAcks(checklistUnifiedUID, "16", problemAckDoc.findItem("Doc", FvDataList.class),
                            TourStop.State.ERRORS.name(), extEventTimeItem != null ? extEventTimeItem.getValue() : null);
                }
            }

            // tourID must parse as an int, or NumberFormatException is thrown.
            return Integer.parseInt(context.tourID);
        }
    };

    static {
        // Keys are the last '/' segment of a checklist uniqueId, as returned by
        // getCsvKeySubstring.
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
        if (uniqueId != null) {
            int start = uniqueId.lastIndexOf('/') + 1;
            // start is 0 when there is no '/', and equals the length when '/' is the last
            // character. In both cases the id is returned unchanged. Example: "a/b/gr_picture"
            // gives "gr_picture", while "gr_picture" and "a/" stay as they are. Null returns null.
            if (start > 0 && start < uniqueId.length()) {
                uniqueId = uniqueId.substring(start);
            }
        }
        return uniqueId;
    }

    /**
     * dCtxSh must not be null. Field 165 fills both SendungNr1 and ItemNo, and field 174 becomes
     * the Scancode. Missing fields become empty strings.
     */
    @Override
    public FvDataList getJobContainerShipment(final FvDataList aShipment,
                                              final long aJobId,
                                              final String aVehicleNo,
                                              final FvDataList dCtxSh,
                                              final String aJobUID) {
        final String shipmentNo = dCtxSh.getValueAsString("165", "");
        final String shipmentType = dCtxSh.getValueAsString("174", "");

        // The whole of dCtxSh is copied into the job's "Doc" list. DocContext takes OrderId,
        // ApplId and GATSCtx from aShipment.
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

}
