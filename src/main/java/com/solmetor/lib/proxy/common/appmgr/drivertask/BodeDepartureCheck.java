/*
 * Builds and submits a vehicle departure checklist as a driver task. The constructor fills the
 * base class's checklist with fixed items, and createTask turns the current item values into a
 * task whose name and icon follow the daily highlight state. Editing the vehicle name sets a flag
 * that stops the coupled truck's asset name from overwriting it, both in buildActualCheckList and
 * at submission. When the task is submitted, handleStatusChange turns the items into a German text
 * summary, file attachments and a PDF report, sends them as one external message, then resets the
 * checklist and the daily highlight time.
 */
package com.solmetor.lib.proxy.common.appmgr.drivertask;

import android.content.Context;
import android.os.Handler;
import android.text.Html;
import android.text.Spanned;

import com.torlerel.android.comp.filesend.AttachmentMetaMsgHelper;
import com.torlerel.android.comp.filesend.IFileSendMgr;
import com.torlerel.android.comp.messages.ExtMessageHelper;
import com.torlerel.rt.core.Trace;
import com.torlerel.rt.core.event.AppEvent;
import com.torlerel.rt.core.fvdata.FvDataList;
import com.torlerel.rt.core.msg.ETFMessage;
import com.torlerel.rt.core.msg.Messaging;
import com.solmetor.lib_string_res.R;

import eu.ralvara.common.model.Attachment;
import eu.ralvara.common.model.ChecklistItem;
import eu.ralvara.common.model.DriverAction;
import eu.ralvara.common.model.DriverTask;
import eu.ralvara.common.model.Task;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BodeDepartureCheck extends DriverTaskBase {
    /**
     * Asset index passed to getAssetName to read the name of the coupled truck.
     */
    public static final int COUPLED_TRUCK              = 1;
    /**
     * Reference prefix passed to the PDF report and used as the RefIdFilter of the outgoing
     * message.
     */
    public static final String DEP_CHECK_REFID_MSG     = "depcheck_";
    /**
     * Reference id under which the photo item's files are stored and later looked up through the
     * file send manager.
     */
    public static final String DEP_CHECK_REFID_MSG_PICTURES_TRUCK   = DEP_CHECK_REFID_MSG + "tru_";
    private static final String TAG                    = "StdDepartureCheck";
    /**
     * Reference id used to find the signature files when attachments are built.
     */
    private static final String SIGNATURE_REF_ID       = "Bd_departure_sig";


    /**
     * Maps checklist item ids to the German labels used in the sent text; an id missing here gives
     * a null label, so its line is sent with an empty label.
     */
    private static final Map<String, String> DEPARTURE_CHECK_CSV_CONSTANTS = new HashMap<>();
    /**
     * Maps string resource ids to fixed German texts, so dropdown choices and yes/no answers are
     * sent in German whatever the device language.
     */
    private static final Map<Integer, String> DEPARTURE_CHECK_CSV_CONSTANTS_FROM_RESID = new HashMap<>();

    static {

        DEPARTURE_CHECK_CSV_CONSTANTS.put("vehicleName", "Fahrzeugname");
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_hu", "HU");
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_sp", "SP");
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_tachoprüfung", "Tachoprüfung");
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_windschutzscheibe", "Windschutzscheibe");
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_fuehrerhaus_außen_innenspiegel", "Spiegel");
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_beleuchtung", "Beleuchtung");
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_sattelplatte", "Sattelplatte");
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_sz_verbandskasten", "Verbandskasten");
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_sz_verbandskasten_ablaufdatum", "Verbandskasten Ablaufdatum");
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_druckluft", "Druckluft");
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_lichtkabel", "Lichtkabel");
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_ebs_abs", "EBS/ABS");
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_sz_adr", "ADR");
        DEPARTURE_CHECK_CSV_CONSTANTS.put("date_departure_check", "Datum");

        DEPARTURE_CHECK_CSV_CONSTANTS_FROM_RESID.put(R.string.spinner_ok, "In Ordnung");
        DEPARTURE_CHECK_CSV_CONSTANTS_FROM_RESID.put(R.string.spinner_nok, "Nicht in Ordnung");
        DEPARTURE_CHECK_CSV_CONSTANTS_FROM_RESID.put(R.string.spinner_not_relevant, "Nicht relevant");
        DEPARTURE_CHECK_CSV_CONSTANTS_FROM_RESID.put(R.string.yes, "Ja");
        DEPARTURE_CHECK_CSV_CONSTANTS_FROM_RESID.put(R.string.no, "Nein");
        DEPARTURE_CHECK_CSV_CONSTANTS_FROM_RESID.put(R.string.spinner_please_select_option, "Bitte wählen");
    }


    private final DriverTask.DriverTaskType mDriverTaskType = DriverTask.DriverTaskType.DEPARTURE_CHECK;

    /**
     * While true, its initial value, buildActualCheckList fills the vehicle name from the coupled
     * truck's asset name.
     */
    boolean mUpdateAssetsOnOpen = true;
    /**
     * Set once the driver edits the vehicle name and cleared by resetCheckList; while set, the
     * asset name is no longer used for the truck.
     */
    boolean mTruckNameChanged = false;


    /**
     * mContext must be set before initCheckList, because every checklist wrapper is built with it.
     */
    public BodeDepartureCheck(Context context){
        mContext = context;
        mMainThreadHandler = new Handler(mContext.getMainLooper());
        initCheckList();
    }

    @Override
    public Task createTask(){

        // Build actual checklist
        ArrayList<ChecklistItem> lChecklist = buildActualCheckList();

        // Build task
        String lBrief = mContext.getString(R.string.departurecheck_reminder) + "\n" + getDriverNameOrId(mContext, true);

        // The checklist is rebuilt on each call, so the task always shows the current item values
        // and the current truck name.
        Task lDrvTask = Task.createDummy(getUniqueId(), 7, Task.Mode.CONFIRM_COMPLETE, 1, null,
                mContext.getString(R.string.departurecheck), lBrief, "", lChecklist, new ArrayList<>(), new ArrayList<>(), false, 1, null);

        lDrvTask.setSuppressProblems(true);

        // The daily highlight state has three cases: TRUE gives a to-do status and red icon, FALSE
        // a done status and green icon, anything else (such as null) no status suffix and the
        // plain icon.
        if (getDailyHighlightCheck() == Boolean.TRUE) {
            lDrvTask.setTaskHighlightName(lDrvTask.getName() + " (" + mContext.getString(R.string.label_status) + ": " + mContext.getString(R.string.task_state_todo) + ")");
            lDrvTask.setIconRes(eu.ralvara.app.R.drawable.ic_departure_red);
        } else if (getDailyHighlightCheck() == Boolean.FALSE) {
            lDrvTask.setTaskHighlightName(lDrvTask.getName() + " (" + mContext.getString(R.string.label_status) + ": " + mContext.getString(R.string.done) + ")");
            lDrvTask.setIconRes(eu.ralvara.app.R.drawable.ic_departure_green);
        } else {
            lDrvTask.setTaskHighlightName(null);
            lDrvTask.setIconRes(eu.ralvara.app.R.drawable.ic_quickaccess_departure_check);
        }

        return lDrvTask;
    }

    /**
     * Used as the task id, matched against incoming status actions and passed as the message id
     * when the result is serialized.
     */
    @Override
    public String getUniqueId() {
        return "departure_check";
    }

    @Override
    public DriverTask.HandleCiResult handleChecklistItem(DriverAction drvAction) {
        // The base class handles the action first; this class only reacts when the base reports it
        // as handled.
        DriverTask.HandleCiResult result = super.handleChecklistItem(drvAction);

        if (result.mHandledAction) {

            String lCiId = drvAction.getId();

            // Handle checklist items
            if (lCiId.equals("vehicleName")) {

                // Until the checklist is reset, asset 1's name is no longer used for the truck,
                // both when the list is built and when it is submitted.
                mTruckNameChanged = true;

                // Build updated task
                result.mChangedTask = createTask();
            }
        }

        return result;
    }

    @Override
    public boolean handleStatusChange(DriverAction lDrvAction) {

        // Only a "Task" status action for this task id counts as a submission; anything else
        // returns false so other handlers can take it.
        if (lDrvAction.getValue1().equals("Task") && lDrvAction.getId().equals(getUniqueId())) {
            Trace.i(TAG, "Departure check submitted");

            informUser(R.string.departure_check_send);

            // Build message
            String lDrvMsg = mContext.getString(R.string.departurecheck) + " ";

            // Value2 "3" picks the done text and "99" the done-with-problems text; any other code
            // is appended as is, so "5" gives the departure check title, the done-code text, then
            // "5:".
            switch (lDrvAction.getValue2()){
                case "3":
                    lDrvMsg += mContext.getString(R.string.drvtask_done); break;
                case "99":
                    lDrvMsg += mContext.getString(R.string.drvtask_doneproblems); break;
                default:
                    lDrvMsg += mContext.getString(R.string.drvtask_donecode) + " " + lDrvAction.getValue2();
            }
            lDrvMsg += ":";

            lDrvMsg += "\n" + getDriverNameOrId(mContext, false) + "\n";

            // The truck number starts as the coupled truck's asset name, unless the driver typed a
            // vehicle name, which the loop then reads from the checklist.
            String truckNumber = null;
            if (!mTruckNameChanged) {
                truckNumber = getAssetName(COUPLED_TRUCK);
            }
            String trailerNumber = getAssetName(OWN_ASSET);

            List<Attachment> lDrvMsgAtt = new ArrayList<>();
            boolean problemOccure = false;

            ArrayList<ChecklistItem> actCList = buildActualCheckList();

            // Build detail message from checklist
            for (ChecklistItem actCItem: actCList){
                // Photo and signature items add no text; each file stored under the item's
                // reference id becomes a jpg attachment, and nothing is added if the file send
                // manager component is not available.
                if(actCItem.getValueType()== ChecklistItem.ValueType.PICTURE){
                    IFileSendMgr mgr = (IFileSendMgr) com.torlerel.rt.core.Runtime.getComponent("FiSeMgr");
                    if (mgr != null) {
                        lDrvMsgAtt = AttachmentMetaMsgHelper.buildAttachmentsFromRefIds(lDrvMsgAtt, mgr.getFileNames(actCItem.getRefId()), mContext.getString(R.string.photo), Attachment.attachmentType.photo, Attachment.attachmentFileType.jpg);
                    }
                }else if(actCItem.getValueType()== ChecklistItem.ValueType.SIGNATURE){
                    IFileSendMgr mgr = (IFileSendMgr) com.torlerel.rt.core.Runtime.getComponent("FiSeMgr");
                    if (mgr != null) {
                        lDrvMsgAtt = AttachmentMetaMsgHelper.buildAttachmentsFromRefIds(lDrvMsgAtt, mgr.getFileNames(actCItem.getRefId()), mContext.getString(R.string.signature), Attachment.attachmentType.photo, Attachment.attachmentFileType.jpg);
                    }
                } else if(actCItem.getValue() == null || actCItem.getValue().isEmpty() || actCItem.getUniqueId().startsWith("anh_")) {
                    // Do nothing
                 } else {
                    if(actCItem.getUniqueId().equals("vehicleName") && mTruckNameChanged == true && actCItem.getValue() != null) {
                        truckNumber = actCItem.getValue();
                    }


                    String value = actCItem.getValue();

                    // The vehicle name gets the fixed label "Fahrzeug", ids ending in "_comment"
                    // get the localized problem label, and all other ids are looked up in the
                    // label map.
                    String humanReadableArgName = "Fahrzeug";
                    if(!actCItem.getUniqueId().equals("vehicleName")) {
                        if (actCItem.getUniqueId().endsWith("_comment"))
                            humanReadableArgName = mContext.getString(R.string.problem);
                        else
                            humanReadableArgName = DEPARTURE_CHECK_CSV_CONSTANTS.get(actCItem.getUniqueId());
                    }

                    // Dropdown values hold every option separated by commas, with the chosen one
                    // marked by a trailing "*"; for "A,B*,C" the sent value is the German text
                    // mapped from "B". If no option is starred the value stays empty, and if
                    // several are, the last one wins.
                    if (actCItem.getValueType() == ChecklistItem.ValueType.DROPDOWN || actCItem.getValueType() == ChecklistItem.ValueType.DROPDOWN_ADVANCED) {

                        String[] lChecks = actCItem.getValue().split(",");
                        value = "";

                        for (String lSingleCheck : lChecks) {
                            // If the item contains the *, it is checked
                            if (lSingleCheck.endsWith("*")) {
                                String readyStr = lSingleCheck.replace("*", "");
                                // Choosing the localized not-OK option anywhere marks the whole
                                // check as NOK.
                                if (readyStr.equals(mContext.getString(R.string.spinner_nok))) {
                                    problemOccure = true;
                                }

                                value = getSendMessageStringFromStringRes(mContext, readyStr);
                            }
                        }

                    } else if (actCItem.getValueType() == ChecklistItem.ValueType.BOOLEAN) {
                        value = actCItem.getValue();

                        // Only the exact text "true" becomes "Ja"; any other non-null value
                        // becomes "Nein".
                        if (value != null) {
                            value = value.equals("true") ? DEPARTURE_CHECK_CSV_CONSTANTS_FROM_RESID.get(R.string.yes) : DEPARTURE_CHECK_CSV_CONSTANTS_FROM_RESID.get(R.string.no);
                        }
                    } else {
                        // Comment text has its HTML removed and its line breaks replaced by
                        // spaces, so each entry stays on one line of the summary.
                        if(actCItem.getUniqueId().endsWith("comment")) {
                            value = cleanTextfields(actCItem.getValue());
                        }else {
                            value = actCItem.getValue();
                        }
                    }

                    // Add entry
                    lDrvMsg += (humanReadableArgName != null ? Html.fromHtml(humanReadableArgName) : "") + ": " + value + "\n";
                }
            }

            // The result is NOK only when a dropdown had the not-OK option selected; empty values
            // and photos never change it.
            DriverTask.DriverTaskResult lResult;
            if(problemOccure == true)
                lResult = DriverTask.DriverTaskResult.NOK;
            else
                lResult = DriverTask.DriverTaskResult.OK;

            // Generate attached PDF report
            String fileName = DrvTaskPdfReportHelper.createPDFReport(mContext, actCList, mDriverTaskType, DEP_CHECK_REFID_MSG, lDrvMsgAtt, truckNumber, null, getDriverNameOrId(mContext, true), null, trailerNumber, lResult);
            // The PDF is added after the photos and signature, so it is the last attachment and is
            // labelled "Bericht".
            ArrayList<String> pdfs = new ArrayList<>();
            pdfs.add(fileName);
            lDrvMsgAtt = AttachmentMetaMsgHelper.buildAttachmentsFromRefIds(lDrvMsgAtt, pdfs, "Bericht", eu.ralvara.common.model.Attachment.attachmentType.document, eu.ralvara.common.model.Attachment.attachmentFileType.pdf);

            // Serialize message
            String statusMessage = ExtMessageHelper.buildJsonStringFromDrvTask(lDrvMsg, (ArrayList) lDrvMsgAtt, getUniqueId(),
                    mDriverTaskType,
                    lResult,
                    null,
                    null,
                    new Date().getTime());

            // Trigger message
            Messaging.trigger(ETFMessage.subscribedMessage(0,
                    new AppEvent("Messages", "SendExt", "REQ",
                            new FvDataList.Builder("List")
                                    .insertString("Ctx", "AppMgr")
                                    .insertList(new FvDataList.Builder("Message")
                                            .insertString("Sender", "you")
                                            .insertString("Recipient", "1").insertString("Content", statusMessage).insertString("RefIdFilter", DEP_CHECK_REFID_MSG))
                                    .toFvList()
                    )));

            // Reset checklist
            resetCheckList();

            // Records that today's check was done, which the daily highlight state read in
            // createTask depends on.
            updateDailyHighlightTime();

            return true;
        }
        return false;
    }

    /**
     * Numbers the items from 1 in list order, so the position of an item in initCheckList sets its
     * place in the task.
     */
    public ArrayList<ChecklistItem> buildActualCheckList() {

        ArrayList<ChecklistItem> lChecklist = new ArrayList<>();

        String truckNumber = null;
        if (mUpdateAssetsOnOpen && !mTruckNameChanged) {
            truckNumber = getAssetName(COUPLED_TRUCK);
        }


        int lOrderCtr = 0;

        for (ChecklistItemWrapper ciw: mCheckList) {
            lOrderCtr++;

            // This changes the stored wrapper itself, so the truck title and asset name stay on
            // the item after this call returns.
            if(ciw.id.equals("vehicleName")){
                if(truckNumber != null){
                    ciw.resIdTitle = R.string.gw_pro_install_type_truck;
                    ciw.setValue(truckNumber);
                }
            }

            lChecklist.add(ciw.createCLI(lOrderCtr));
        }

        return lChecklist;
    }

    /**
     * Builds the fixed item order, each with its id, title resource, value type, default value,
     * options and reference id where needed; the ids must match the keys of the label map to get a
     * label in the sent text.
     */
    private void initCheckList(){
        mCheckList = new ArrayList<ChecklistItemWrapper>();

        mCheckList.add(new ChecklistItemWrapper("vehicleName", R.string.vehicleName, 0, ChecklistItem.ValueType.STRING, null, true, null, mContext));

        // Dropdown options
        int[] mandatoryArray = {R.string.spinner_please_select_option, R.string.spinner_ok, R.string.spinner_nok};

        mCheckList.add(new ChecklistItemWrapper("dc_hu", R.string.bode_hu_date,0, ChecklistItem.ValueType.DATE_PICKER_FUTURE, null, true, null, mContext));
        mCheckList.add(new ChecklistItemWrapper("dc_sp", R.string.bode_sp_date,0, ChecklistItem.ValueType.DATE_PICKER_FUTURE, null, true, null, mContext));
        mCheckList.add(new ChecklistItemWrapper("dc_tachoprüfung", R.string.sl_bode_speedometer,0, ChecklistItem.ValueType.DROPDOWN, null, false, mandatoryArray, mContext));
        mCheckList.add(new ChecklistItemWrapper("dc_windschutzscheibe", R.string.sl_bode_windshield,0, ChecklistItem.ValueType.DROPDOWN, null, true, mandatoryArray, mContext));
        mCheckList.add(new ChecklistItemWrapper("dc_fuehrerhaus_außen_innenspiegel", R.string.depcheck_drivers_cab_mirrors,0, ChecklistItem.ValueType.DROPDOWN, null, false, mandatoryArray, mContext));
        mCheckList.add(new ChecklistItemWrapper("dc_beleuchtung", R.string.sl_bode_lights,0, ChecklistItem.ValueType.DROPDOWN_ADVANCED, null, true, mandatoryArray, mContext));
        mCheckList.add(new ChecklistItemWrapper("dc_sattelplatte", R.string.sl_bode_sattelplatte,0, ChecklistItem.ValueType.DROPDOWN, null, true, mandatoryArray, mContext));
        mCheckList.add(new ChecklistItemWrapper("dc_sz_verbandskasten", R.string.depcheck_other_accessories_first_aid_kit,0, ChecklistItem.ValueType.DROPDOWN, null, true, mandatoryArray, mContext));
        mCheckList.add(new ChecklistItemWrapper("dc_sz_verbandskasten_ablaufdatum", R.string.sl_bode_expire_first_aid,0, ChecklistItem.ValueType.DATE_PICKER_FUTURE, null, true, null, mContext));
        mCheckList.add(new ChecklistItemWrapper("dc_druckluft", R.string.sl_bode_compressed_air,0, ChecklistItem.ValueType.DROPDOWN, null, true, mandatoryArray, mContext));
        mCheckList.add(new ChecklistItemWrapper("dc_lichtkabel", R.string.sl_bode_lichtkabel,0, ChecklistItem.ValueType.DROPDOWN, null, true, mandatoryArray, mContext));
        mCheckList.add(new ChecklistItemWrapper("dc_ebs_abs", R.string.sl_bode_ebs_abs_cable,0, ChecklistItem.ValueType.DROPDOWN, null, true, mandatoryArray, mContext));
        mCheckList.add(new ChecklistItemWrapper("dc_sz_adr", R.string.sl_bode_adr,0, ChecklistItem.ValueType.DROPDOWN_ADVANCED, null, true, mandatoryArray, mContext));
        mCheckList.add(new ChecklistItemWrapper("dc_fotos", R.string.sl_bode_photo_inside,0, ChecklistItem.ValueType.PICTURE, null, true, null, mContext, DEP_CHECK_REFID_MSG_PICTURES_TRUCK));

        //Add date
        Date actDate = new Date();
        // The date item defaults to the day the checklist is built, formatted as
        // day.month.four-digit year.
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
        String currentDate = sdf.format(actDate);
        mCheckList.add(new ChecklistItemWrapper("date_departure_check", R.string.date,0, ChecklistItem.ValueType.DATE_PICKER, currentDate, true, null, mContext));

        //add signature field
        mCheckList.add(new ChecklistItemWrapper("dc_signature", R.string.signature,0, ChecklistItem.ValueType.SIGNATURE, null, true, mContext, SIGNATURE_REF_ID));
    }

    /**
     * Compares the text against each mapped resource in the current language and returns its
     * German text; the localized OK text gives "In Ordnung", while text with no match is returned
     * unchanged and null gives an empty string.
     */
    private static String getSendMessageStringFromStringRes(Context context, String stringResString) {

        if (stringResString == null) {
            return "";
        }

        for (Map.Entry<Integer, String> entry : DEPARTURE_CHECK_CSV_CONSTANTS_FROM_RESID.entrySet()) {
            String stringRes = context.getString(entry.getKey());

            if (stringRes.equals(stringResString)) {
                return entry.getValue();
            }
        }
        return stringResString;
    }

    /**
     * Html.fromHtml turns markup such as line-break tags into plain text, so "a<br>b" ends up as
     * "a b" once the line breaks are replaced.
     */
    public static String cleanTextfields(String value) {
        Spanned spannedTxt = Html.fromHtml(value);
        value = spannedTxt.toString().replace("\r\n"," ");
        value = value.replace("\n"," ");

        return value;
    }

    @Override
    protected void resetCheckList(){
        // The flag is cleared so the next checklist takes the truck name from the asset again.
        mTruckNameChanged = false;
        super.resetCheckList();

        // Update tasks if necessary
        createTask();
    }

    @Override
    public boolean supportsDailyHighlightCheck() {
        return true;
    }

}
