package com.solmetor.lib.proxy.common.appmgr.renderer;
import android.content.SharedPreferences;
import android.text.Html;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.preference.PreferenceManager;
import com.torlerel.android.comp.filesend.IFileSendMgr;
import com.torlerel.rt.core.Trace;
import com.torlerel.rt.core.fvdata.FvDataList;
import com.torlerel.rt.core.fvdata.FvDataString;
import com.torlerel.rt.core.util.StringUtils;
import com.solmetor.lib_string_res.R;

import eu.ralvara.app.helper.ChecklistItemHelper;
import eu.ralvara.common.model.ChecklistItem;
import eu.ralvara.common.model.Consignment;
import eu.ralvara.common.model.Shipment;
import eu.ralvara.common.model.Task;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

class OT2iDemoTourRenderer extends CargoFleetTourRenderer {

    /**
     * Builds the goods damage report context. Long.parseLong throws NumberFormatException for a
     * non-numeric jobId.
     */
    private TaskContext createTaskContextGoodsDamageReport(@NonNull String jobId, @NonNull FvDataList logistpoint, String shipmentNo, String asn) {
        TaskContext taskContext = new TaskContext(mState, "goods_damage", Long.parseLong(jobId), new TaskStatusChangeCallback() {
            @Override
            public int onStatusChange(TaskContext tc, int newState) {
                FvDataList ackDocument = null;
                String eventTs = null;

                // Only states 2, 3, 4 and 99 send an ack, each with its own ack id. Any other
                // state sends nothing but still returns the tour id.
                switch (newState) {
                    case 2:
                        sendAllMissingAcks(String.valueOf(tc.jobID), String.valueOf(tc.ackStarted), tc.createAckDocument(newState), null);
                        break;

                    case 3:
                        // The completion ack is sent only when the formatter exists and yields a
                        // document. Only its "Doc" sublist is sent, together with the
                        // "extEventTime" value if present.
                        if (mAckDocumentFormatterGoodsDmgReport != null) {
                            ackDocument = mAckDocumentFormatterGoodsDmgReport.createAckDocument(newState, tc.getChecklist(), null, null, asn, shipmentNo, null, "12");
                            if (ackDocument != null) {
                                FvDataString x1 = ackDocument.findItem("extEventTime", FvDataString.class);
                                eventTs = x1 != null ? x1.getValue() : null;
                                sendAllMissingAcks(String.valueOf(tc.jobID), String.valueOf(tc.ackCompleted), ackDocument.findItem("Doc", FvDataList.class), null, eventTs);
                            }
                        }
                        break;

                    case 99:
                        sendAllMissingAcks(String.valueOf(tc.jobID), String.valueOf(tc.ackErrors), tc.createAckDocument(newState), null);
                        break;

                    case 4:
                        sendAllMissingAcks(String.valueOf(tc.jobID), String.valueOf(tc.ackSuspended), tc.createAckDocument(newState), null);
                        break;
                }
                // Tour tasks report their own job id, truncated to int. Other tasks report the
                // tour id of their stop context, or -1 if the stop is unknown. A non-numeric
                // tourID throws NumberFormatException.
                if (tc.isTourTask) {
                    return (int) tc.jobID;
                }
                StopContext stopContext = mState.stopContexts.get(String.valueOf(tc.jobID));
                return stopContext != null ? Integer.parseInt(stopContext.tourID) : -1;
            }
        }, 0, 12, 0, 0, mAckDocumentFormatterGoodsDmgReport);

        // Picture and signature share one reference id and are told apart by the "_pho" and "_sig"
        // suffixes.
        String refId = StringUtils.createReferenceId();

        ArrayList<ChecklistItem> items = new ArrayList<>();
        items.add(ChecklistItem.createDummy("gr_dateTime",
            0,
            mContext.getString(R.string.date) + " " + mContext.getString(R.string.cfc_templog_time),
            ChecklistItem.ValueType.DATE_TIME_PICKER,
            null,
            true));
        items.add(ChecklistItem.createDummy("gr_shipmentNumber", 1, mContext.getString(R.string.shipment_number), ChecklistItem.ValueType.STRING, logistpoint.findValueAsString("tpItemNo", ""), false));
        // The trailing "*" on the first option marks the current selection.
        // updateCheckListStringsGoodDamageReport reads the same marker. Options are joined with
        // commas, so a label containing a comma would be read back as two options.
        String causeOfLossOptions[] = {
            mContext.getString(R.string.drvtask_lc_dropdwn_0)+"*",
            mContext.getString(R.string.drvtask_lc_dr_cause_of_loss_4),
            mContext.getString(R.string.drvtask_lc_dr_cause_of_loss_6),
            mContext.getString(R.string.drvtask_lc_dr_cause_of_loss_10),
            mContext.getString(R.string.drvtask_lc_dr_cause_of_loss_11),
            mContext.getString(R.string.drvtask_lc_dr_cause_of_loss_12),
            mContext.getString(R.string.drvtask_lc_dr_cause_of_loss_9)
        };
        items.add(ChecklistItem.createDummy("goods_damage_report", 2, mContext.getString(R.string.drvtask_lc_dr_cause_of_loss), ChecklistItem.ValueType.DROPDOWN, TextUtils.join(",", causeOfLossOptions), true));
        items.add(ChecklistItem.createDummy("further_additions", 3, mContext.getString(R.string.drvtask_lc_dr_cause_of_loss_remarks), ChecklistItem.ValueType.STRING, null, true));
        items.add(ChecklistItem.createDummy("amount_and_content", 4, mContext.getString(R.string.drvtask_lc_dr_amound_content), ChecklistItem.ValueType.STRING, null, false));
        items.add(ChecklistItem.createDummy("damage_reported_on_delivery_note", 5, mContext.getString(R.string.drvtask_lc_dr_damage_reported_on_delivery_note), ChecklistItem.ValueType.BOOLEAN, null, false));
        items.add(ChecklistItem.createDummy("location_damaged_good", 6, mContext.getString(R.string.drvtask_lc_dr_location_damaged_good), ChecklistItem.ValueType.STRING, null, true));

        ChecklistItem pictureItem = ChecklistItem.createDummy("gr_picture", 7, mContext.getString(R.string.depcheck_damage_pic), ChecklistItem.ValueType.PICTURE, null, true);
        pictureItem.setRefId(refId + "_pho");
        items.add(pictureItem);

        ChecklistItem signatureItem = ChecklistItem.createDummy("gr_signature", 8, mContext.getString(R.string.signature), ChecklistItem.ValueType.SIGNATURE, null, true);
        signatureItem.setRefId(refId + "_sig");
        items.add(signatureItem);

        taskContext.setCheckList(items);
        return taskContext;
    }

    /** Refreshes the localized names and the dropdown options of the goods damage report items. */
    private void updateCheckListStringsGoodDamageReport(ArrayList<ChecklistItem> checkListItems) {
        if (checkListItems != null && checkListItems.size() > 0) {
            for (ChecklistItem ci : checkListItems) {
                // The id may be path-like. Only the text after the last "/" is matched, e.g.
                // "5/goods_damage/gr_picture" gives "gr_picture". With no slash, a leading slash
                // or a trailing slash, the whole id is used. A null id gives "", which matches no
                // case.
                String fvUDVUniqueID = "";
                if (ci.getUniqueId() != null) {
                    int idx = ci.getUniqueId().lastIndexOf("/");
                    if ((idx > 0) && (idx + 1 < ci.getUniqueId().length())) {
                        fvUDVUniqueID = ci.getUniqueId().substring(idx+1);
                    }
                    else {
                        fvUDVUniqueID = ci.getUniqueId();
                    }
                }
                switch (fvUDVUniqueID) {
                    case "gr_shipmentNumber":
                        ci.setName(mContext.getString(R.string.shipment_number));
                        break;

                    case "further_additions":
                        ci.setName(mContext.getString(R.string.drvtask_lc_dr_cause_of_loss_remarks));
                        break;

                    case "gr_picture":
                        ci.setName(mContext.getString(R.string.depcheck_damage_pic));
                        break;

                    case "amount_and_content":
                        ci.setName(mContext.getString(R.string.drvtask_lc_dr_amound_content));
                        break;

                    case "damage_reported_on_delivery_note":
                        ci.setName(mContext.getString(R.string.drvtask_lc_dr_damage_reported_on_delivery_note));
                        break;

                    case "gr_dateTime":
                        ci.setName(mContext.getString(R.string.date_and_time));
                        break;

                    case "gr_signature":
                        ci.setName(mContext.getString(R.string.signature));
                        break;

                    case "location_damaged_good":
                        ci.setName(mContext.getString(R.string.drvtask_lc_dr_location_damaged_good));
                        break;

                    case "goods_damage_report":
                        ci.setName(mContext.getString(R.string.drvtask_lc_dr_cause_of_loss));
                        // Update der Wertelist
                        String optionList = ci.getValue();
                        // With no option marked, or no stored value, the first option becomes the
                        // selection. Otherwise the first option ending in "*" wins.
                        int actSelection = 0;
                        if (optionList != null ) {
                            String[] optionsArray = optionList.split(",");
                            for (int i = 0; i < optionsArray.length; i++) {
                                if (optionsArray[i].endsWith("*")) {
                                    actSelection = i;
                                    break;
                                }
                            }
                        }
                        // The labels are rebuilt without the marker, and the marker is put back at
                        // the same index. The selection is therefore kept by position when the
                        // language changes. For example, a stored "A,B*,C" marks the second new
                        // label.
                        String causeOfLossOptions[] = {
                            mContext.getString(R.string.drvtask_lc_dropdwn_0),
                            mContext.getString(R.string.drvtask_lc_dr_cause_of_loss_4),
                            mContext.getString(R.string.drvtask_lc_dr_cause_of_loss_6),
                            mContext.getString(R.string.drvtask_lc_dr_cause_of_loss_10),
                            mContext.getString(R.string.drvtask_lc_dr_cause_of_loss_11),
                            mContext.getString(R.string.drvtask_lc_dr_cause_of_loss_12),
                            mContext.getString(R.string.drvtask_lc_dr_cause_of_loss_9)
                        };
                        // This guards against a stored list that had more entries than the seven
                        // options now offered.
                        if (actSelection < causeOfLossOptions.length) {
                            causeOfLossOptions[actSelection] = causeOfLossOptions[actSelection]+"*";
                        }
                        optionList = TextUtils.join(",", causeOfLossOptions);
                        ci.setValue(optionList);
                        break;
                }
            }
        }
    }

    private static String mDebugMsgActionsAndCreate;

    /**
     * Returns the text before the first underscore, e.g. "4711_2" gives "4711". With no
     * underscore, or one at index 0, the id is returned unchanged.
     */
    private static String extractReference(String trpId) {
        int us = trpId.indexOf('_');
        return us > 0 ? trpId.substring(0, us) : trpId;
    }

    /**
     * Entfernt unerwünschte Zeichen und verkürzt die übergebe {@code title} deutlich.
     * Der übergebenn String kann auch HTML Elemente enthalten.
     */
    private static String cleanAndShortenTitle(String title) {
        // Markup is converted to plain text first, so tags do not count toward the length limit.
        title = Html.fromHtml(title).toString();
        title = title.replace(":", "");
        title = title.replace("\n", " ");
        // Longer titles are cut to 27 characters plus "...", so the result is at most 30
        // characters.
        if (title.length() > 30) {
            title = title.substring(0, 27) + "...";
        }
        return title;
    }

    /**
     * Returns "" when no driver id is stored.
     */
    private String getPreferenceDriverId() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        return prefs.getString("personalization_id", "");
    }

    /**
     * Returns "" when no driver name is stored.
     */
    private String getPreferenceDriverName() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        return prefs.getString("personalization_name", "");
    }

    @Override
    protected String jobStateToText(String jobStateCode) {
        String res;

        // A null code throws NullPointerException in this string switch. Unknown codes map to the
        // "new" label.
        switch (jobStateCode) {
            case "1":
                res = mContext.getString(R.string.arrived); // ankommen/arrived
                break;

            case "6":
                res = mContext.getString(R.string.job_arrived);
                break;

            case "9":
                res = mContext.getString(R.string.waiting_start);
                break;

            case "11":
                res = mContext.getString(R.string.waiting_end);
                break;

            case "10":
                res = mContext.getString(R.string.loading_start);
                break;

            case "5":
                res = mContext.getString(R.string.loading_end);
                break;

            case "7":
                res = mContext.getString(R.string.loading_equipment);
                break;

            case "13":
                res = mContext.getString(R.string.unloading_end);
                break;

            case "14":
                res = mContext.getString(R.string.departure);
                break;

            case "15":
                res = mContext.getString(R.string.done); // erledigt/done
                break;

            case "16":
                res = mContext.getString(R.string.tourstops_label_state_aborted); // abgebrochen/aborted
                break;

            case "12":
                 res = mContext.getString(R.string.lc_label_goods_damage_report);
                 break;

            default:
                res = mContext.getString(R.string.tourstops_label_state_new);  // neu/new
        }
        return res;
    }

    @Override
    protected List<Integer> getMissingAcksToSend(int taskType, Integer taskState, Set<Integer> missingAcks) {
        ArrayList<Integer> acksToSend = new ArrayList<>();

        // Only task types 30 to 33 in state 15 can queue ack 6. Every other combination returns an
        // empty list. taskState is unboxed only for these types.
        switch (taskType) {
            case 30:
            case 31:
            case 32:
            case 33:
                if (taskState.intValue() == 15) {
                    addIfNotAlreadySent(acksToSend, 6, missingAcks);
                }
                break;
        }
        return acksToSend;
    }

    private Task createTaskTransport(@NonNull String jobId, @NonNull Set<Integer> doneStates, @NonNull FvDataList logistpoint, boolean isUnloading, int tpUnitType, String taskDependedOn) {
        // The type name embeds the unit type, e.g. "transport_3".
        TaskContext tc = new TaskContext(mState, "transport_" + Integer.toString(tpUnitType), Long.parseLong(jobId), mTaskStatusChangeCallback, 0, 7, 0, 0, mAckDocumentFormatterLeclercLHM);
        int taskState = tc.getTaskState(doneStates);

        tc.setCheckList(createTransportChecklist());
        Task task = tc.createTask(128, Task.Mode.CONFIRM_COMPLETE, taskState, mContext.getString(R.string.loading_equipment), "", "");
        task.setSuppressProblems(true);
        // The transport task is compulsory only on unloading.
        task.setCompulsory(isUnloading);

        if (taskDependedOn != null) {
            ArrayList<String> preds = new ArrayList<>();
            preds.add(taskDependedOn);
            task.setPredecessors(preds);
        }

        // The context is registered under its task id so later status changes can find it.
        mState.taskContexts.put(tc.getTaskId(), tc);
        return task;
    }


    /**
     * Three load-carrier counters, all optional and starting empty.
     */
    private ArrayList<ChecklistItem> createTransportChecklist() {
        ArrayList<ChecklistItem> items = new ArrayList<>();
        items.add(ChecklistItem.createInstance("lhm_EUR", 0, mContext.getString(R.string.lc_eu_pal), ChecklistItem.ValueType.LHM_UP_DWN, "", false, ""));
        items.add(ChecklistItem.createInstance("lhm_ROLL", 1, mContext.getString(R.string.lc_rollcontainer), ChecklistItem.ValueType.LHM_UP_DWN, "", false, ""));
        items.add(ChecklistItem.createInstance("lhm_EWP", 2, mContext.getString(R.string.lc_one_way_pallet), ChecklistItem.ValueType.LHM_UP_DWN, "", false, ""));
        return items;
    }

    /**
     * Returns the text after the last underscore, e.g. "lhm_EUR" gives "EUR". Without an
     * underscore the whole id is returned, and null gives "ERROR".
     */
    private static String getLeclercLhmAckIdFromUniqueId(String uniqueId) {
        String res = "ERROR";
        try {
            if (uniqueId != null) {
                int sep = uniqueId.lastIndexOf("_");
                String ackId = uniqueId.substring(sep + 1);
                res = ackId;
            }
        } catch (Exception ex) {
            res = "ERROR";
        }
        return res;
    }

    private Task createTaskStopInfo(@NonNull FvDataList logistpoint, @NonNull String jobId, @NonNull Set<Integer> doneStates, String taskDependedOn_1, String logFile) {
        // This overload has no consignments, so the task shows no delivery summary.
        return createTaskStopInfo(logistpoint, jobId, doneStates, taskDependedOn_1, logFile, null, 0, 0);
    }

    private Task createTaskStopInfo(@NonNull FvDataList logistpoint, @NonNull String jobId, @NonNull Set<Integer> doneStates, String taskDependedOn_1, String logFile, List<Consignment> consignments, int deliveryStatus, int tpItemAvailCode) {
        TaskContext tc = new TaskContext(mState, "dep_info", Long.parseLong(jobId), mDepInfoStatusChangeCallback, 0, 15, 0, 0, mAckDocumentFormatter);
        String taskId = tc.getTaskId();
        ArrayList<ChecklistItem> items;
        String taskInfo = null;

        int taskState;
        // Done state 15 yields a completed task (3) with an empty checklist. Otherwise the task is
        // open (1) and its checklist is rebuilt.
        if (doneStates.contains(15)) {
            tc.setCheckList(new ArrayList<ChecklistItem>());
            taskState = 3;
        } else {
            taskState = 1;
        }
        if (taskState == 1 && !doneStates.contains(15)) {
            String refId = null;
            try {
                // The photo and signature references come from item "164" of "DocTp". If it is
                // missing, the error is logged and the checklist is still built.
                FvDataList docData = (FvDataList) logistpoint.getItemOrThrow("DocTp");
                refId = docData.getItemOrThrow("164").getValue();
            } catch (Exception ex) {
                Trace.e("OT2iDemoTourRenderer", "Problem reading RefId for photo/signature checklistitems ", ex);
            }

            // Only the first consignment is counted. The summary is orange while some shipments
            // lack deliveryStatus and green when all have it, e.g. "2/5" orange and "5/5" green.
            // An empty list shows "0/0" in green.
            if (consignments != null && consignments.size() > 0) {
                List<Shipment> shipmentsList = consignments.get(0).getShipments();
                int sentShipmentCount = 0;
                for (Shipment shipment : shipmentsList) {
                    if (shipment.getStatus() == deliveryStatus) {
                        sentShipmentCount++;
                    }
                }
                if (sentShipmentCount < shipmentsList.size()) {
                    taskInfo = "<font color=" + RendererUtils.convertColorToHex(mContext, eu.ralvara.app.R.color.text_orange) + ">" + mContext.getString(R.string.lc_delivery_cornfirm, Integer.toString(sentShipmentCount), Integer.toString(shipmentsList.size())) + "</font>";
                } else if (sentShipmentCount == shipmentsList.size()) {
                    taskInfo = "<font color=" + RendererUtils.convertColorToHex(mContext, eu.ralvara.app.R.color.text_green) + ">" + mContext.getString(R.string.lc_delivery_cornfirm, Integer.toString(sentShipmentCount), Integer.toString(shipmentsList.size())) + "</font>";
                } else {
                    taskInfo = mContext.getString(R.string.lc_delivery_cornfirm, Integer.toString(sentShipmentCount), Integer.toString(shipmentsList.size()));
                }
            }

            // The existing dep_info context supplies items already filled in, so entered values
            // survive the rebuild. Only their names are refreshed.
            TaskContext logistDepInfoTask = mState.taskContexts.get(jobId + "/dep_info");
            items = createStopInfoCheckList(
            		logistDepInfoTask != null ? logistDepInfoTask.getChecklist() : null,
            		refId, logFile);
            tc.setCheckList(items);
        }
        Task task = tc.createTask(128, Task.Mode.CONFIRM_COMPLETE, taskState, mContext.getString(R.string.lc_stopinfo), "", taskInfo);
        task.setSuppressProblems(true);
        task.setCompulsory(true);

        if (taskDependedOn_1 != null) {
            ArrayList<String> preds = new ArrayList<>();
            preds.add(taskDependedOn_1);
            task.setPredecessors(preds);
        }

        task.setDoneButtonTxtStrRes(R.string.tourstop_label_finish);
        task.setDoneButtonConfirmTxtStrRes(R.string.confirm_stop_completed_message);
        task.setDoneButtonAccentColor(true);

        mState.taskContexts.put(taskId, tc);
        return task;
    }

    // True if a change of the given checklist item affects the stop info summary
    private static boolean requiresStopInfoUpdate(Task task, String taskId) {
        // These three items change which items createStopInfoCheckList emits. The deposit checkbox
        // swaps the deposit and signature items, the oversized checkbox adds a text field, and the
        // signature toggles the deposit hint. Here taskId is the changed item's id.
        return task != null && task.getUniqueId().endsWith("/dep_info") && (taskId.endsWith("cb_oversized") || taskId.endsWith("cb_depo") || taskId.endsWith("signature"));
    }

    private synchronized ArrayList<ChecklistItem> createStopInfoCheckList(ArrayList<ChecklistItem> logistCheckList, String refId, String logFile) {
        // Dummy-Check-Liste
        int idx = 0;
        mDebugMsgActionsAndCreate = (mDebugMsgActionsAndCreate == null ? "" : mDebugMsgActionsAndCreate) + " crSI:" + refId;
        // The file send component may be absent, so every delete below checks it for null.
        IFileSendMgr fileSendMgr = (IFileSendMgr) com.torlerel.rt.core.Runtime.getComponent("FiSeMgr");
        ArrayList<ChecklistItem> items = new ArrayList<>();
        ChecklistItem item;

        ChecklistItem customerItem = ChecklistItemHelper.getItemFromList(logistCheckList, "customer");
        if (customerItem != null) {
            customerItem.setName(mContext.getString(R.string.label_customer));
            items.add(customerItem);
        } else {
            // idx numbers only newly created items, starting at 0. Reused items keep their own
            // positions.
            customerItem = ChecklistItem.createDummy("customer", idx++, mContext.getString(R.string.label_customer), ChecklistItem.ValueType.STRING, "", true);
            items.add(customerItem);
        }

        item = ChecklistItemHelper.getItemFromList(logistCheckList, "signature");
        // The signed state is read before the deposit checkbox is built. Once a signature exists,
        // the deposit checkbox carries a hint resource.
        boolean signed = item != null && !StringUtils.isEmpty(item.getValue());

        item = ChecklistItemHelper.getItemFromList(logistCheckList, "cb_depo");
        boolean deposited = false;
        if (item != null) {
            item.setName(mContext.getString(R.string.lc_stop_deposit));
            items.add(item);
            deposited = "true".equals(item.getValue());
            item.setiResIdDisabled(signed ? R.string.lc_stop_deposit_hint : 0);
        } else {
            // A new deposit checkbox is offered only when logFile is non-null and not "4".
            if (logFile != null && !logFile.equals("4")) {
                items.add(ChecklistItem.createDummy("cb_depo", idx++, mContext.getString(R.string.lc_stop_deposit), ChecklistItem.ValueType.BOOLEAN, "false", false, signed ? R.string.lc_stop_deposit_hint : 0));
            }
        }
        String photoRefId = "depo_"+refId+"_stopinfo";
        String sigRefId = "sign_"+refId+"_stopinfo";

        // Deposit and signature exclude each other. A deposited stop drops the signature files and
        // asks for deposit permission, a note and up to three photos. An undeposited stop drops
        // the deposit photos and asks for a signature.
        if (deposited) {
            if (customerItem != null) {
                customerItem.setCompulsory(false);
            }
            item = ChecklistItemHelper.getItemFromList(logistCheckList, "signature");
            if (item != null && !StringUtils.isEmpty(item.getValue())) {
                if (fileSendMgr != null) {
                    fileSendMgr.deleteFiles(sigRefId);
                }
            }

            item = ChecklistItemHelper.getItemFromList(logistCheckList, "cb_depoCheck");
            if (item != null) {
                item.setName(mContext.getString(R.string.lc_stop_deposit_allowed));
                items.add(item);
            } else {
                items.add(ChecklistItem.createDummy("cb_depoCheck", idx++, mContext.getString(R.string.lc_stop_deposit_allowed), ChecklistItem.ValueType.BOOLEAN, "false", true));
            }

            item = ChecklistItemHelper.getItemFromList(logistCheckList, "note_depo");
            if (item != null) {
                item.setName(mContext.getString(R.string.lc_stop_deposit_note));
                items.add(item);
            } else {
                items.add(ChecklistItem.createDummy("note_depo", idx++, mContext.getString(R.string.lc_stop_deposit_note), ChecklistItem.ValueType.STRING, "", true));
            }

            item = ChecklistItemHelper.getItemFromList(logistCheckList, "photo_depo");
            if (item != null) {
                item.setName(mContext.getString(R.string.lc_stop_deposit_photo));
                items.add(item);
            } else {
                ChecklistItem cli = ChecklistItem.createDummy("photo_depo", idx++, mContext.getString(R.string.lc_stop_deposit_photo), ChecklistItem.ValueType.PICTURE, "", true);
                cli.setRefId(photoRefId);
                cli.setMaxEntries(3);
                items.add(cli);
            }
        } else {
            item = ChecklistItemHelper.getItemFromList(logistCheckList, "photo_depo");
            if (item != null && !StringUtils.isEmpty(item.getValue())) {
                if (fileSendMgr != null) {
		            fileSendMgr.deleteFiles(photoRefId);
                }
            }

            item = ChecklistItemHelper.getItemFromList(logistCheckList, "signature");
            if (item != null) {
                item.setName(mContext.getString(R.string.signature));
                items.add(item);
            } else {
                ChecklistItem cli = ChecklistItem.createDummy("signature", idx++, mContext.getString(R.string.signature), ChecklistItem.ValueType.SIGNATURE, "", true);
                cli.setRefId(sigRefId);
                items.add(cli);
            }
        }
        item = ChecklistItemHelper.getItemFromList(logistCheckList, "signedhc");
        if (item != null) {
            item.setName(mContext.getString(R.string.leclerc_sign_hardcopy));
            items.add(item);
        } else if (logFile != null && logFile.equals("1")) {
            items.add(ChecklistItem.createDummy("signedhc", idx++, mContext.getString(R.string.leclerc_sign_hardcopy), ChecklistItem.ValueType.BOOLEAN, "false", true));
        }

        item = ChecklistItemHelper.getItemFromList(logistCheckList, "cb_oversized");
        boolean oversized = false;
        if (item != null) {
            item.setName(mContext.getString(R.string.leclerc_oversized_cb_label));
            items.add(item);
            oversized = "true".equals(item.getValue());
        } else {
            items.add(ChecklistItem.createDummy("cb_oversized", idx++, mContext.getString(R.string.leclerc_oversized_cb_label), ChecklistItem.ValueType.BOOLEAN, "false", false));
        }
        // The text field depends on the stored checkbox value. A newly created checkbox is
        // "false", so the field appears only on a later rebuild.
        if (oversized) {
            item = ChecklistItemHelper.getItemFromList(logistCheckList, "txt_oversized");
            if (item != null) {
                item.setName(mContext.getString(R.string.leclerc_oversized_text_label));
                items.add(item);
            } else {
                items.add(ChecklistItem.createDummy("txt_oversized", idx++, mContext.getString(R.string.leclerc_oversized_text_label), ChecklistItem.ValueType.STRING_ML, "", true));
            }
        }
        return items;
    }
}
