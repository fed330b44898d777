package com.solmetor.lib.proxy.common.appmgr.renderer;
import android.content.SharedPreferences;
import android.text.Html;
import android.text.TextUtils;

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

/**
 * Tour renderer that builds the goods damage report, transport and stop info tasks, maps job state
 * codes to labels and adds the extra ack for indices 20 to 23.
 */
class LeclercTourRenderer extends CargoFleetTourRenderer {

    /**
     * Static, so shared by all instances; each stop info list build appends " crSI:" and the stop
     * code.
     */
    private static String mDebugMsgActionsAndCreate;

    /**
     * Builds the goods damage report task with a nine-item checklist at positions 0 to 8. Only the
     * completion ack uses the goods damage formatter; the start, suspend and error acks use the
     * context's own ack document.
     */
    private TaskContext createTaskContextGoodsDamageReport(String jobId, FvDataList data, String stopItemNo, String tourItemNo) {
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

                        // The completion ack sends only the "Doc" sublist and extEventTime from
                        // the formatter output. With no formatter or a null document, no
                        // completion ack is sent. "12" matches job state "12", which
                        // jobStateToText labels as the goods damage report.
                        case 3:
                            if (mAckDocumentFormatterGoodsDmgReport != null) {
                                FvDataList ackDocument = mAckDocumentFormatterGoodsDmgReport.createAckDocument(newState, taskContext.getChecklist(), null, null, tourItemNo, stopItemNo, null, "12");
                                if (ackDocument != null) {
                                    FvDataString timeStamp = ackDocument.findItem("extEventTime", FvDataString.class);
                                    sendAllMissingAcks(String.valueOf(taskContext.jobID), String.valueOf(taskContext.ackCompleted), ackDocument.findItem("Doc", FvDataList.class), null, timeStamp != null ? timeStamp.getValue() : null);
                                }
                            }
                            break;

                        case 99:
                            sendAllMissingAcks(String.valueOf(taskContext.jobID), String.valueOf(taskContext.ackErrors), taskContext.createAckDocument(newState), null);
                            break;
                    }
                    // The returned value is a tour id: the job id itself for tour tasks, or else
                    // the tourID of the stop context keyed by the job id, or -1 if there is none.
                    // A non-numeric tourID throws NumberFormatException, and a job id beyond int
                    // range is truncated by the cast.
                    if (taskContext.isTourTask) {
                        return (int) taskContext.jobID;
                    } else {
                        StopContext stopContext = mState.stopContexts.get(String.valueOf(taskContext.jobID));
                        return stopContext != null ? Integer.parseInt(stopContext.tourID) : -1;
                    }
                }
            }
            , 0, 12, 0, 0, mAckDocumentFormatterGoodsDmgReport);

        String referenceId = StringUtils.createReferenceId();
        ArrayList<ChecklistItem> checkListItems = new ArrayList<>();

        checkListItems.add(ChecklistItem.createDummy(
                "gr_dateTime",
                0,
                mContext.getString(R.string.date) + " " + mContext.getString(R.string.cfc_templog_time),
                ChecklistItem.ValueType.DATE_TIME_PICKER,
                null, true));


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

        // The dropdown value is the comma-joined entries, and the entry ending in "*" is the
        // selection, so the first one is preselected. Labels must not contain a comma, or the
        // split in updateCheckListStringsGoodDamageReport shifts positions.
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
        // Picture and signature share one reference id and differ only by the _pho and _sig
        // suffixes.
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
     * Replaces item names with the current string resources, matching items by the part of their
     * unique id after the last "/". Example: "4711/goods_damage/gr_picture" matches "gr_picture".
     * An id with no "/", a "/" only at position 0, or a trailing "/" is used whole; a null id
     * matches nothing.
     */
    private void updateCheckListStringsGoodDamageReport(ArrayList<ChecklistItem> currentCheckList) {
        if (currentCheckList == null || currentCheckList.size() <= 0) {
            return;
        }
        String uniqueId = "";
        for (ChecklistItem item : currentCheckList) {
            if (item.getUniqueId() != null) {
                int pos = item.getUniqueId().lastIndexOf("/");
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
                    // Only the position of the starred entry is kept, and the labels are rebuilt
                    // from resources. With no value or no starred entry, the first entry is
                    // selected.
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
                    String[] userInputs =
                            {mContext.getString(R.string.drvtask_lc_dropdwn_0), mContext.getString(R.string.drvtask_lc_dr_cause_of_loss_4),
                                    mContext.getString(R.string.drvtask_lc_dr_cause_of_loss_6),
                                    mContext.getString(R.string.drvtask_lc_dr_cause_of_loss_10),
                                    mContext.getString(R.string.drvtask_lc_dr_cause_of_loss_11),
                                    mContext.getString(R.string.drvtask_lc_dr_cause_of_loss_12),
                                    mContext.getString(R.string.drvtask_lc_dr_cause_of_loss_9)};
                    // A starred position beyond the seven current entries leaves no entry
                    // selected.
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
     * Returns the text before the first '_', or the whole title if it has none or starts with '_'.
     * Example: "ABC_12" gives "ABC".
     */
    private static String extractReference(String title) {
        int index = title.indexOf('_');
        if (index > 0) {
            return title.substring(0, index);
        }
        return title;
    }

    /**
     * Converts HTML to plain text, drops colons, turns newlines into spaces and caps the result at
     * 30 characters. A 40-character title becomes its first 27 characters plus "...".
     */
    private static String cleanAndShortenTitle(String title) {
        title = Html.fromHtml(title).toString();
        title = title.replace(":", "");
        title = title.replace("\n", " ");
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
        // jobState must not be null, since a switch on a null String throws NullPointerException.
        // Any unlisted state, such as "2", is shown as new.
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


    /**
     * Only indices 20 to 23 with state 15 yield an extra ack, 6; every other combination returns
     * an empty list. currentState must not be null, because comparing it with 15 unboxes it.
     */
    @Override
    protected List<Integer> getMissingAcksToSend(int index, Integer currentState, Set<Integer> tasksToSend) {
        ArrayList<Integer> ackList = new ArrayList<>();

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
     * set and, when lhms is given, it waits for that task.
     */
    private Task createTaskTransport(String jobID, Set<Integer> jobAcks, FvDataList depIntData, boolean lhmNeeded, int taskTypeIndex, String lhms) {
        TaskContext taskContext = new TaskContext(mState, "transport_" + Integer.toString(taskTypeIndex), Long.parseLong(jobID), mTaskStatusChangeCallback, 0,
                7, 0, 0, mAckDocumentFormatterLeclercLHM);
        final int taskState = taskContext.getTaskState(jobAcks);
        ArrayList<ChecklistItem> checklist = createTransportChecklist();
        taskContext.setCheckList(checklist, true);

        final Task task = taskContext.createTask(128, Task.Mode.CONFIRM_COMPLETE, taskState, mContext.getString(R.string.loading_equipment), "", "");
        task.setSuppressProblems(true);
        task.setCompulsory(lhmNeeded);
        if (lhms != null) {
            ArrayList<String> dependencies = new ArrayList<>();
            dependencies.add(lhms);
            task.setPredecessors(dependencies);
        }

        // Stored under its task id so the context can be looked up by that id.
        mState.taskContexts.put(taskContext.getTaskId(), taskContext);
        return task;
    }

    private ArrayList<ChecklistItem> createTransportChecklist() {

        ArrayList<ChecklistItem> items = new ArrayList<>();

        items.add(ChecklistItem.createInstance("lhm_EUR", 0, mContext.getString(R.string.lc_eu_pal), ChecklistItem.ValueType.LHM_UP_DWN, "", false, ""));
        items.add(ChecklistItem.createInstance("lhm_ROLL", 1, mContext.getString(R.string.lc_rollcontainer), ChecklistItem.ValueType.LHM_UP_DWN, "", false, ""));
        items.add(ChecklistItem.createInstance("lhm_EWP", 2, mContext.getString(R.string.lc_one_way_pallet), ChecklistItem.ValueType.LHM_UP_DWN, "", false, ""));

        return items;
    }

    /**
     * Returns the text after the last '_', e.g. "lhm_EUR" gives "EUR". An id without '_' is
     * returned whole, and null gives "ERROR".
     */
    private static String getLeclercLhmAckIdFromUniqueId(String uniqueId) {
        if (uniqueId != null) {
            try {
                uniqueId = uniqueId.substring(uniqueId.lastIndexOf("_") + 1);
            } catch (Exception e) {
                uniqueId = "ERROR";
            }
        } else {
            uniqueId = "ERROR";
        }
        return uniqueId;
    }

    private Task createTaskStopInfo(FvDataList depIntData, final String jobID, Set<Integer> jobAcks, String address, String customerNo) {
        // Without shipments to confirm, the task carries no status line.
        return createTaskStopInfo(depIntData, jobID, jobAcks, address, customerNo, null, 0, 0);
    }

    // this method generates the stop info task for a job
    private Task createTaskStopInfo(FvDataList depIntData, final String jobId, Set<Integer> jobAcks, String address, String customerNo
            , List<Consignment> shipmentsToConfirm, int confirmedStatus, int notConfirmedStatus) {
        // Long.parseLong throws NumberFormatException for a non-numeric jobId.
        TaskContext taskContext = new TaskContext(mState, "dep_info", Long.parseLong(jobId), mDepInfoStatusChangeCallback, 0,
                15, 0, 0, mAckDocumentFormatter);
        String taskId = taskContext.getTaskId();
        int taskState;
        // Ack 15 marks the stop info as completed: the task gets state 3, an empty checklist and
        // no status line.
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
                // The stop code comes from DocTp/164 and feeds the photo and signature refIds. If
                // either entry is missing it stays null, and the captions then contain "null".
                FvDataList docType = (FvDataList) depIntData.getItemOrThrow("DocTp");
                stopCode = docType.getItemOrThrow("164").getValue();
            } catch (Exception ex) {
                Trace.e("LeclercTourRenderer", "Problem reading RefId for photo/signature checklistitems ", ex);
            }
            int confirmedItems = 0;
            // Only the first consignment's shipments are counted. Example: 2 of 5 confirmed gives
            // the orange text, 5 of 5 the green one. Without shipments, status stays null. The
            // status is an HTML font fragment.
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
            // Reads the checklist of the context stored earlier under "<jobId>/dep_info" so a
            // rebuild keeps entered values; it is null on the first build.
            TaskContext contextToUse = mState.taskContexts.get(jobId + "/dep_info");
            ArrayList<ChecklistItem> list = contextToUse != null ? contextToUse.getChecklist() : null;

            taskContext.setCheckList(createStopInfoCheckList(list, stopCode, customerNo), false);
        }

        final Task task = taskContext.createTask(128, Task.Mode.CONFIRM_COMPLETE, taskState, mContext.getString(R.string.lc_stopinfo), "", status);
        task.setSuppressProblems(true);
        // The stop info must be completed. When address is given, it waits for that task as its
        // predecessor.
        task.setCompulsory(true);
        if (address != null) {
            ArrayList<String> dependencies = new ArrayList<>();
            dependencies.add(address);
            task.setPredecessors(dependencies);
        }

        task.setDoneButtonTxtStrRes(R.string.tourstop_label_finish);
        task.setDoneButtonConfirmTxtStrRes(R.string.confirm_stop_completed_message);
        task.setDoneButtonAccentColor(true);

        // save the taskContext
        mState.taskContexts.put(taskId, taskContext);

        return task;
    }

    /**
     * True only for a dep_info task when the changed item is one of those that alter the stop info
     * layout. uniqueId and the task's unique id must not be null.
     */
    private static boolean requiresStopInfoUpdate(Task task, String uniqueId) {
        return task != null && task.getUniqueId().endsWith("/dep_info") && (uniqueId.endsWith("cb_oversized") || uniqueId.endsWith("cb_depo") || uniqueId.endsWith("signature"));
    }

    /**
     * Rebuilds the stop info checklist. Any item already in currentList is reused so the driver's
     * values survive, and only its name is refreshed; missing items are created. The layout
     * depends on cb_depo, signature and cb_oversized, which is why requiresStopInfoUpdate reacts
     * to exactly those three.
     */
    private synchronized ArrayList<ChecklistItem> createStopInfoCheckList(ArrayList<ChecklistItem> currentList, String uniqueId, String customerNo) {
        mDebugMsgActionsAndCreate = (mDebugMsgActionsAndCreate != null ? mDebugMsgActionsAndCreate : "") + " crSI:" + uniqueId;
        IFileSendMgr fileSendMgr = (IFileSendMgr) com.torlerel.rt.core.Runtime.getComponent("FiSeMgr");
        boolean isCheckDeposit = false;
        boolean isSignature = false;
        ArrayList<ChecklistItem> items = new ArrayList<>();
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
        isSignature = signatureItem != null && !StringUtils.isEmpty(signatureItem.getValue());

        // DEPOT
        ChecklistItem checkItem = ChecklistItemHelper.getItemFromList(currentList, "cb_depo");
        if (checkItem != null) {
            checkItem.setName(mContext.getString(R.string.lc_stop_deposit));
            items.add(checkItem);
            isCheckDeposit = "true".equals(checkItem.getValue());
            // Once a signature has a value, the deposit checkbox gets lc_stop_deposit_hint as its
            // disabled-state resource; otherwise it gets 0.
            checkItem.setiResIdDisabled(isSignature ? R.string.lc_stop_deposit_hint : 0);
        } else {
            // A new deposit checkbox is offered only when customerNo is set and is not "4". An
            // existing one is kept whatever customerNo is.
            if (customerNo != null && !customerNo.equals("4")) {
                items.add(ChecklistItem.createDummy("cb_depo", checkListIndex++, mContext.getString(R.string.lc_stop_deposit), ChecklistItem.ValueType.BOOLEAN, "false", false, isSignature ? R.string.lc_stop_deposit_hint : 0));
            }
        }

        // These captions must match the refIds given to the photo and signature items, because
        // deleteFiles uses them to remove the stored files. Stop code "A1" gives
        // "depo_A1_stopinfo" and "sign_A1_stopinfo"; a null stop code yields "depo_null_stopinfo".
        String imgCaption = "depo_" + uniqueId + "_stopinfo";
        String signCaption = "sign_" + uniqueId + "_stopinfo";
        // Deposit and signature exclude each other. With deposit checked, the signature item is
        // left out and its files are deleted. Otherwise the deposit photo files are deleted and
        // the deposit items are left out.
        if (isCheckDeposit) {
            // customer is optional, no signature necessary
            if (customerItem != null)
                customerItem.setCompulsory(false);

            // DELETE SIGNATURE
            signatureItem = ChecklistItemHelper.getItemFromList(currentList, "signature");
            if (signatureItem != null) {
                if (signatureItem != null && !StringUtils.isEmpty(signatureItem.getValue())) {
                    // fileSendMgr is null when no "FiSeMgr" component is found; then no files are
                    // deleted.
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
                // Allows up to three deposit photos.
                item.setMaxEntries(3);
                items.add(item);
            }
        } else {
            // Add signature
            // DELETE PICTURE
            ChecklistItem depoPhotoItem = ChecklistItemHelper.getItemFromList(currentList, "photo_depo");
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
            // The signed hardcopy checkbox is created only for customerNo "1"; once present it
            // stays.
            if (customerNo != null && customerNo.equals("1")) {
                items.add(ChecklistItem.createDummy("signedhc", checkListIndex++, mContext.getString(R.string.leclerc_sign_hardcopy), ChecklistItem.ValueType.BOOLEAN, "false", true));
            }
        }

        boolean isChecked = false;
        ChecklistItem oversizedItem = ChecklistItemHelper.getItemFromList(currentList, "cb_oversized");
        if (oversizedItem != null) {
            oversizedItem.setName(mContext.getString(R.string.leclerc_oversized_cb_label));
            items.add(oversizedItem);
            isChecked = "true".equals(oversizedItem.getValue());
        } else {
            items.add(ChecklistItem.createDummy("cb_oversized", checkListIndex++, mContext.getString(R.string.leclerc_oversized_cb_label), ChecklistItem.ValueType.BOOLEAN, "false", false));
        }

        // Only a checked oversized box adds the text item. Unchecking it drops that item from the
        // rebuilt list.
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


}
