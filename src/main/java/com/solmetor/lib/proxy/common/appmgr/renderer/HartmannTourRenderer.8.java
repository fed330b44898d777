package com.solmetor.lib.proxy.common.appmgr.renderer;

import android.text.TextUtils;
import com.torlerel.rt.core.Trace;
import com.torlerel.rt.core.fvdata.FvDataException;
import com.torlerel.rt.core.fvdata.FvDataList;
import com.torlerel.rt.core.fvdata.FvDataString;
import com.torlerel.rt.core.fvdata.IFvData;
import com.torlerel.rt.core.util.StringUtils;
import com.solmetor.lib_string_res.R;

import eu.ralvara.app.helper.ChecklistItemHelper;
import eu.ralvara.common.model.ChecklistItem;
import eu.ralvara.common.model.Consignment;
import eu.ralvara.common.model.DriverAction;
import eu.ralvara.common.model.Shipment;
import eu.ralvara.common.model.Task;
import eu.ralvara.common.model.TaskResult;
import eu.ralvara.common.model.TourStop;

import j$.util.Objects;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 *
 * A renderer for tours.
 *
 */
class HartmannTourRenderer extends CargoFleetTourRenderer {

    private static final Map<String, String> GOODS_DMG_CSV_CONSTANTS;

    /**
     * Lets the base class apply the action first, then rebuilds the dependent checklist when the
     * action changes which items are shown or required.
     */
    @Override
    public synchronized TaskResult handleChecklistItemWithResult(DriverAction drAction) {
        Task parent = super.handleChecklistItem(drAction);

        String stopId;
        StopContext stopCtx;

        if (parent != null) {
            ArrayList<ChecklistItem> checkList = parent.getChecklist();
            ArrayList<ChecklistItem> subChkLst = null;

            if (parent.getUniqueId().endsWith("/transport")) {


                if (requiresLHMUpdate(parent, drAction.getId())) {
                    // stopId is the prefix before the first '/'. For example, "4711/transport"
                    // gives "4711".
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
                // Without a task context, the checklist is built with state 1 and no problems.
                Set<Integer> problems = new HashSet<>();
                TaskContext taskContext = this.mState.taskContexts.get(parent.getUniqueId());
                int taskState = 1;
                if (taskContext != null) {
                    taskState = taskContext.getTaskState(problems);
                }
                subChkLst = createTourStartChecklist(null, null, parent.getChecklist(), problems, taskState);
            }
            if (parent.getUniqueId().endsWith("_end") && requiresTourEndTaskUpdate(parent, drAction.getId())) {
                stopId = parent.getUniqueId().substring(0, parent.getUniqueId().indexOf("/"));
                stopCtx = mState.stopContexts.get(stopId);
                if (stopCtx != null) {
                    TourContext tourCtx = mState.tourContexts.get(stopCtx.tourID);

                    Trace.d("HartmannTourRenderer",
                            "StInfo:: handleChecklistItemWithResult drAction:"
                                    + drAction.getId() + " stopId:"
                                    + stopId + " checklist:" + checkList.hashCode());

                    // The last '/' segment of the unique id is the task name, e.g. "loading_end",
                    // which selects loading versus unloading texts.
                    subChkLst = createStopInfoCheckList(parent.getChecklist(), stopCtx.stopIdText, "",
                            tourCtx != null ? tourCtx.jobTypID : null,
                            parent.getUniqueId().substring(parent.getUniqueId().lastIndexOf('/') + 1), stopCtx.jobAckHistory);
                }
            }

            // A UI update is reported only when a checklist was rebuilt. Otherwise the parent,
            // which may be null, is returned with state NONE.
            if (subChkLst != null) {
                updateChecklistItems4Task(subChkLst, parent);
                return new TaskResult(parent, TaskResult.ResultState.UPDATE_UI_REQUIRED);
            }
        }

        return new TaskResult(parent, TaskResult.ResultState.NONE);
    }

    /**
     * Returns the part after the last '_', e.g. "stop/ack_42" gives "42". Without any '_', the
     * whole id is returned; for null, "ERROR".
     */
    private static String getHartmannLhmAckIdFromUniqueId(final String uniqueId) {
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

    /**
     * Convenience overload with no existing consignments and both numbers 0.
     */
    private Task createTaskStopInfo(Integer jobTypeId, FvDataList data, String stopId, Set<Integer> blockingProblems,
                                      String predecessorUniqueId, String stopIdText, FvDataList jobAckData,
                                      String address, String taskDesc) {
        return createTaskStopInfo(jobTypeId, data, stopId, blockingProblems,
                predecessorUniqueId, stopIdText, null, 0, 0, jobAckData, address, taskDesc);
    }

    private Task createTaskStopInfo(Integer jobTypeId, FvDataList data, String stopId, Set<Integer> blockingProblems,
                                      String predecessorUniqueId, String stopIdText, List<Consignment> existingConsignements,
                                      int consignmentNumber, int shipmentNumber, FvDataList jobAckData, String address, String taskDesc) {
        // stopId must be numeric, since Long.parseLong throws NumberFormatException otherwise.
        TaskContext ctx = new TaskContext(mState, taskDesc, Long.parseLong(stopId), this.mDepInfoStatusChangeCallback,
                0, 15, 0, 0, mAckDocumentFormatter);
        String taskId = ctx.getTaskId();

        // Any taskDesc other than "loading_end" is labelled as unloading.
        String strJobLabel = taskDesc.equals("loading_end") ? mContext.getString(R.string.loading_end) : mContext.getString(R.string.unloading_end);
        ArrayList<ArrayList<String>> lst = null;
        // When blocking problem 15 is present, the task is built with state 3 and an empty
        // checklist and returned early. Its context is then never put into mState.taskContexts;
        // only the other branch registers it.
        if (blockingProblems.contains(15)) {
            ArrayList<ChecklistItem> checkList = new ArrayList<ChecklistItem>();
            ctx.setCheckList(checkList);
            Task end = ctx.createTask(128, Task.Mode.CONFIRM_COMPLETE, 3, strJobLabel,
                    "", "");
            return end;
        } else {
            FvDataList doc = null;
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
                        // Only sub items with ackState "7" contribute deposit rows, taken from
                        // DocAck field "170". Parse failures for an item are ignored.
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
            // If DocTp or field "164" is absent, auftrnr stays null and is used as is in the
            // picture reference ids built below.
            try {
                doc = (FvDataList) data.getItemOrThrow("DocTp");
                auftrnr = doc.getItemOrThrow("164").getValue();
            } catch (Exception e) {
                Trace.e("HartmannTourRenderer", "Problem reading auftrnr", e);
            }

            // Existing answers of the same stop's dep_info checklist are passed in so that
            // rebuilding keeps the driver's values.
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


            if (predecessorUniqueId != null) {
                ArrayList<String> pre = new ArrayList<>();
                pre.add(predecessorUniqueId);
                end.setPredecessors(pre);
            }

            end.setDoneButtonTxtStrRes(R.string.tourstop_label_finish);
            end.setDoneButtonConfirmTxtStrRes(R.string.confirm_stop_completed_message);
            end.setDoneButtonAccentColor(true);

            // The context is registered under its own task id so later driver actions on this task
            // can find it.
            mState.taskContexts.put(taskId, ctx);

            return end;
        }
    }

    private ArrayList<ArrayList<String>> createItemsForPfandDataList(String input, ArrayList<ArrayList<String>> list) {
        if (!StringUtils.isEmpty(input)) {
            String[] inputArr = input.split("\\s*,\\s*");
            int printedItems = 0;

            // Tokens are taken in groups of three (item name, unload count, load count); a
            // trailing incomplete group is dropped. For example, "A, 1, 2, B, 3" gives one row
            // [translated A, 1, 2], and "B, 3" is ignored. The split also trims whitespace around
            // each comma. Null or empty input returns the list unchanged.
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

    /**
     * Only toggling the defect or the EUR-needed box changes which LHM items are visible, so only
     * these actions trigger a rebuild.
     */
    private static boolean requiresLHMUpdate(Task parent, String drAction) {
        return
                parent != null &&
                        parent.getUniqueId().endsWith("/transport") &&
                        (drAction.endsWith("cb_lhm_defekt") || drAction.endsWith("lhm_EUR_needed"));
    }

    /**
     * Rebuilds the LHM checklist and reuses existing items so the driver's entered values survive.
     * count only advances for newly created items, while reused items keep their own order.
     */
    private synchronized ArrayList<ChecklistItem> createLHMCheckList(FvDataList depdoc, ArrayList<ChecklistItem> existingCheckList, String stopIdText) {
        ArrayList<ChecklistItem> cl = new ArrayList<>();
        ChecklistItem lhmPal = ChecklistItemHelper.getItemFromList(existingCheckList, "lhm_pallet_exchange");
        String palNo = lhmPal != null ? lhmPal.getValue() : null;
        // With a depdoc, the pallet number comes from DocTp/27_53; otherwise the earlier item's
        // value is carried over. An empty number omits the item entirely.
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

        // When the EUR-needed flag is set, only the pallet number and that flag are shown. The EUR
        // counter and the defect block are left out.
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

            // A defect adds a mandatory count field and up to 3 photos, referenced by
            // "broken_lhm_" plus stopIdText.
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
                    // Damage is only read from sub items with ackState "12", from the CSV in
                    // DocAck field "172". Once one reports "yes", later sub items are skipped.
                    // Parse errors leave damage false.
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

            String title = strTask.equals("loading_end") ? mContext.getString(R.string.tourstop_goods_accepted_unloading) :
                    mContext.getString(R.string.tourstop_goods_accepted);
            cl.add(ChecklistItem.createDummy("goods_accepted", count++, title,
                    ChecklistItem.ValueType.DROPDOWN_ADVANCED, TextUtils.join(",", selectOptions), true));
        }

        String[] selectOptions = {mContext.getString(R.string.spinner_please_select_option),
                mContext.getString(R.string.drvtask_cg_dropdown_jn_1),
                mContext.getString(R.string.drvtask_cg_dropdown_jn_2)
        };

        ChecklistItem comment = ChecklistItemHelper.getItemFromList(existingCheckList, "comment");
        if (comment != null) {
            String title = strTask.equals("loading_end") ? mContext.getString(R.string.tourstop_goods_accepted_unloading) :
                    mContext.getString(R.string.tourstop_goods_accepted);
            comment.setName(title);
            cl.add(comment);
        } else {
            cl.add(ChecklistItem.createDummy("comment", count++,
                    mContext.getString(R.string.devconfig_report_examiner_comment), ChecklistItem.ValueType.STRING,
                    "", false));
        }

        if (strTask.equals("loading_end")) {
            // For job type 1006 the cargo securing item is a photo (up to 3); for other job types
            // it is a yes/no dropdown. An existing item is reused as it is in either case.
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

        // signUnload can only become true from an already existing item. On the first build both
        // compulsory flags below start from "not signed".
        ChecklistItem sign = ChecklistItemHelper.getItemFromList(existingCheckList, "sign_on_del_note");
        if (sign != null) {
            sign.setName(mContext.getString(R.string.cb_signature_on_delivery_note));
            cl.add(sign);
            signUnload = "true".equals(sign.getValue());
        } else {
            cl.add(ChecklistItem.createDummy("sign_on_del_note", count++, mContext.getString(R.string.cb_signature_on_delivery_note),
                    ChecklistItem.ValueType.BOOLEAN, "false", false, 0));
        }

        // The delivery note photo becomes compulsory as soon as the driver confirms a signature on
        // the delivery note, or a sub item reported damage on the delivery note.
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
            // The separate signature is compulsory only while no signature on the delivery note is
            // confirmed, so the two items act as alternatives.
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

    /**
     * A rebuild is needed when sign_on_del_note is toggled on an "_end" task, because the
     * compulsory flags of the photo and signature items depend on it.
     */
    private static boolean requiresTourEndTaskUpdate(Task parent, String drAction) {
        return (parent != null && parent.getUniqueId().endsWith("_end")
                && drAction.endsWith("sign_on_del_note") ? true : false);
    }

    // Returns the dc_tr_art value from the TourStart checklist
    private String getDcTrArtFromTourStartChecklist() {
        TaskContext taskCtx = null;
        String uniqueId = null;
        String dcTrArt = null;
        if (this.mState != null && this.mState.taskContexts != null) {
            for (Map.Entry<String, TaskContext> entry : mState.taskContexts.entrySet()) {
                uniqueId = entry.getKey();
                taskCtx = entry.getValue();
                if (uniqueId != null && taskCtx != null && taskCtx.getChecklist() != null) {
                    // Any key containing "TourStart" matches. With several matches, the first one
                    // in the map's iteration order that has a dc_tr_art item wins.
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

        // The acknowledgement uses state 3 and code "15". If the formatter wraps it in a DocsList,
        // the inner "Doc" is sent and its extEventTime is passed along.
        FvDataList acknowledge_document = mAckDocumentFormatter.createAckDocument(3, stopInfoCheckList, null, null, tourIdText, stopItemNo, null, String.valueOf(15));
        FvDataString st = null;
        if (acknowledge_document != null && "DocsList".equals(acknowledge_document.getFeature())) {
            st = acknowledge_document.findItem("extEventTime", FvDataString.class);
            acknowledge_document = acknowledge_document.findItem("Doc", FvDataList.class);
        }
        // Sends every acknowledgement still missing for the stop and marks it COMPLETED.
        sendAllMissingAcks(stopId, String.valueOf(15), acknowledge_document
                , TourStop.State.COMPLETED.name(), st != null ? st.getValue() : null);
    }

    /**
     * Any failure while parsing shipments yields an empty list rather than a partly filled
     * consignment.
     */
    private List<Consignment> createConsignments(FvDataList stopData, int jobNumber, Integer jobType) {
        List<Consignment> add = new ArrayList<>();

        try {
            Consignment e = new Consignment(null, null);

            List<Shipment> shipmentList = createShipmentListForStop(stopData, jobNumber, jobType);
            e.setShipments(shipmentList);
            add.add(e);

        } catch (Exception ex) {
            Trace.e("HartmannTourRenderer", "createConsignments", ex);
            add.clear();
        }

        return add;
    }

    private List<Shipment> createShipmentListForStop(FvDataList stopInfo, int jobNumber, Integer jobType) {
        List<Shipment> shipList = new ArrayList<>();

        FvDataList subItems = stopInfo.getItem("SubItems", FvDataList.class);
        if (subItems != null) {
            for (IFvData subItem : subItems) {
                if (subItem instanceof FvDataList) {
                    // Sub items that are not lists, or that parse to null, are skipped.
                    Shipment shipment = parseHartmannShipment((FvDataList) subItem, false, jobNumber, jobType);
                    if (shipment != null) {
                        shipList.add(shipment);
                    }
                }
            }
        }
        return shipList;
    }
}
