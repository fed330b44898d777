/*
 * Builds the daily departure check for a driver and sends its answers as an external message. The
 * constructor fills mCheckList once with paired status and comment items for the motor vehicle, a
 * trailer switch, trailer items, and a closing photo and comment. buildActualCheckList filters and
 * pre-fills those items on every rebuild, from the coupling state and from flags the driver's
 * edits set in handleChecklistItem. When the task is submitted, handleStatusChange turns the
 * answers into a text with fixed German labels, optionally adds a PDF report and photos, sends it,
 * then clears all answers and flags.
 */
package com.solmetor.lib.proxy.common.appmgr.drivertask;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.text.Html;

import androidx.preference.PreferenceManager;

import com.torlerel.android.comp.filesend.AttachmentMetaMsgHelper;
import com.torlerel.android.comp.filesend.IFileSendMgr;
import com.torlerel.android.comp.messages.ExtMessageHelper;
import com.torlerel.rt.core.Trace;
import com.torlerel.rt.core.event.AppEvent;
import com.torlerel.rt.core.fvdata.FvDataList;
import com.torlerel.rt.core.msg.ETFMessage;
import com.torlerel.rt.core.msg.Messaging;
import com.torlerel.rt.core.util.StringUtils;
import com.solmetor.lib.proxy.common.couplingctrl.ICouplingCtrl;
import com.solmetor.lib_string_res.R;

import eu.ralvara.common.model.Attachment;
import eu.ralvara.common.model.BaseAsset;
import eu.ralvara.common.model.ChecklistItem;
import eu.ralvara.common.model.CouplingState;
import eu.ralvara.common.model.DriverAction;
import eu.ralvara.common.model.DriverTask;
import eu.ralvara.common.model.Task;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BartelsDepartureCheck extends DriverTaskBase {

    private static final String TAG = "BartelsDepartureCheck";

    /**
     * Prefix used as the reference id of the PDF report and as the RefIdFilter of the outgoing
     * message.
     */
    public static final String DEP_CHECK_REFID_MSG = "depcheck_";

    /**
     * Reference id prefix given to the picture item; handleStatusChange reads it back through
     * getRefId to find the photo files.
     */
    public static final String DEP_CHECK_REFID_MSG_PICTURES = "depcheck_pic_";
    /**
     * Fixed German labels per item id for the sent text, so the message does not depend on the UI
     * language; the per-item comment ids are missing on purpose because handleStatusChange labels
     * them separately.
     */
    private static final Map<String, String> DEPARTURE_CHECK_CSV_CONSTANTS = new HashMap<String, String>();
    static {
      DEPARTURE_CHECK_CSV_CONSTANTS.put("mw_name", "Motorwagen / Sattelzug");
      DEPARTURE_CHECK_CSV_CONSTANTS.put("mw_kuehlmaschine_status", "Kühlmaschine");
      DEPARTURE_CHECK_CSV_CONSTANTS.put("mw_beleuchtung_status", "Beleuchtung");
      DEPARTURE_CHECK_CSV_CONSTANTS.put("mw_bremsen_status", "Bremsen");
      DEPARTURE_CHECK_CSV_CONSTANTS.put("mw_tank_status", "Tank");
      DEPARTURE_CHECK_CSV_CONSTANTS.put("mw_raeder_status", "Räder");
      DEPARTURE_CHECK_CSV_CONSTANTS.put("mw_verbandskasten_status", "Verbandskasten");
      DEPARTURE_CHECK_CSV_CONSTANTS.put("mw_obu_status", "Obu");
      DEPARTURE_CHECK_CSV_CONSTANTS.put("mw_hebebuehne_status", "Hebebühne");
      DEPARTURE_CHECK_CSV_CONSTANTS.put("mw_kabine_status", "Kabine");
      DEPARTURE_CHECK_CSV_CONSTANTS.put("mw_ladeflaeche_status", "Ladefläche");
      DEPARTURE_CHECK_CSV_CONSTANTS.put("mw_trennwaende_thermovorhang_status", "Trennwände/Thermovorhang");
      DEPARTURE_CHECK_CSV_CONSTANTS.put("mw_warnflaggen_ladebordwand_status", "Warnflaggen Ladebordwand");
      DEPARTURE_CHECK_CSV_CONSTANTS.put("anhaenger_vorhanden", "Anhänger vorhanden?");
      DEPARTURE_CHECK_CSV_CONSTANTS.put("anh_name", "Anhänger / Auflieger");
      DEPARTURE_CHECK_CSV_CONSTANTS.put("anh_kuehlmaschine_status", "Kühlmaschine");
      DEPARTURE_CHECK_CSV_CONSTANTS.put("anh_beleuchtung_status", "Beleuchtung");
      DEPARTURE_CHECK_CSV_CONSTANTS.put("anh_bremsen_status", "Bremsen");
      DEPARTURE_CHECK_CSV_CONSTANTS.put("anh_raeder_status", "Räder");
      DEPARTURE_CHECK_CSV_CONSTANTS.put("anh_hebebuehne_status", "Hebebühne");
      DEPARTURE_CHECK_CSV_CONSTANTS.put("anh_ladeflaeche_status", "Ladefläche");
      DEPARTURE_CHECK_CSV_CONSTANTS.put("anh_trennwaende_thermovorhang_status", "Trennwände/Thermovorhang");
      DEPARTURE_CHECK_CSV_CONSTANTS.put("anh_warnflaggen_ladebordwand_status", "Warnflaggen Ladebordwand");
      DEPARTURE_CHECK_CSV_CONSTANTS.put("comment", "Bemerkung");
    }

    /**
     * Maps the resource ids of the dropdown and yes/no texts to fixed German words, so localized
     * answers can be turned back into one wording for the message.
     */
    private static final Map<Integer, String> DEPARTURE_CHECK_CSV_CONSTANTS_FROM_RESID = new HashMap<Integer, String>();
    static {
      DEPARTURE_CHECK_CSV_CONSTANTS_FROM_RESID.put(R.string.spinner_ok, "In Ordnung");
      DEPARTURE_CHECK_CSV_CONSTANTS_FROM_RESID.put(R.string.spinner_nok, "Nicht in Ordnung");
      DEPARTURE_CHECK_CSV_CONSTANTS_FROM_RESID.put(R.string.spinner_not_relevant, "Nicht relevant");
      DEPARTURE_CHECK_CSV_CONSTANTS_FROM_RESID.put(R.string.yes, "Ja");
      DEPARTURE_CHECK_CSV_CONSTANTS_FROM_RESID.put(R.string.no, "Nein");
      DEPARTURE_CHECK_CSV_CONSTANTS_FROM_RESID.put(R.string.spinner_please_select_option, "Bitte wählen");
    }

    private final DriverTask.DriverTaskType mDriverTaskType = DriverTask.DriverTaskType.DEPARTURE_CHECK;
    /**
     * Set once the driver toggles the trailer switch, after which buildActualCheckList stops
     * overwriting the switch with its asset-based default.
     */
    Boolean mTrailerAvailableChanged = false;
    /**
     * Recomputed by buildActualCheckList from the trailer switch on each rebuild; true hides and
     * clears every item whose id starts with anh_.
     */
    boolean mDisableTrailer = true;

    /**
     * While true, every rebuild re-reads the truck flag and asset names; refreshOnOpen sets it
     * again.
     */
    boolean mUpdateAssetsOnOpen = true;
    /**
     * The two name flags mark a name the driver typed, so asset lookups no longer overwrite it and
     * the typed value is sent instead.
     */
    boolean mTruckNameChanged = false;
    boolean mTrailerNameChanged = false;
    /**
     * True when the parent asset is a tractor unit; then five motor vehicle status items and their
     * comments are left out.
     */
    boolean mIsTruck = false;
    /**
     * Chooses between a standalone report (PDF plus driver task JSON) and a plain text message
     * when submitting.
     */
    boolean mIsStandalone = false;


    /**
     * The context must be set before initCheckList, which reads preferences and resolves item
     * titles through it.
     */
    public BartelsDepartureCheck(Context pContext, boolean pIsStandalone) {
        mContext = pContext;
        mMainThreadHandler = new Handler(mContext.getMainLooper());
        mIsStandalone = pIsStandalone;
        initCheckList();
    }

    @Override
    public Task createTask() {
        ArrayList<ChecklistItem> cl = buildActualCheckList();
        String taskDescription = mContext.getString(R.string.departurecheck_reminder) + "\n" + getDriverNameOrId(mContext, true);
        Task dummyTask = Task.createDummy(getUniqueId(), 7, Task.Mode.CONFIRM_COMPLETE, 1, null,
                                          mContext.getString(R.string.departurecheck), taskDescription, "", cl, new ArrayList<>(), new ArrayList<>(), false, 1, null);
        dummyTask.setSuppressProblems(true);
        // The daily highlight state has three cases: TRUE shows the to-do status with the red
        // icon, FALSE shows done with the green icon, and any other value (such as null) drops the
        // status suffix and uses the plain icon.
        if (getDailyHighlightCheck() == Boolean.TRUE) {
            dummyTask.setTaskHighlightName(dummyTask.getName() + " (" + mContext.getString(R.string.label_status) + ": " + mContext.getString(R.string.task_state_todo) + ")");
            dummyTask.setIconRes(eu.ralvara.app.R.drawable.ic_departure_red);
        } else if (getDailyHighlightCheck() == Boolean.FALSE) {
            dummyTask.setTaskHighlightName(dummyTask.getName() + " (" + mContext.getString(R.string.label_status) + ": " + mContext.getString(R.string.done) + ")");
            dummyTask.setIconRes(eu.ralvara.app.R.drawable.ic_departure_green);
        } else {
            dummyTask.setTaskHighlightName(null);
            dummyTask.setIconRes(eu.ralvara.app.R.drawable.ic_quickaccess_departure_check);
        }

        return dummyTask;
    }

    /**
     * Walks mCheckList in its fixed order and returns only the items to show, pre-filling names
     * and the trailer switch on the way; hidden items are cleared so stale answers are not sent
     * later.
     */
    public ArrayList<ChecklistItem> buildActualCheckList() {
        ArrayList<ChecklistItem> clItems = new ArrayList<>();
        String truckName = null;
        String trailerName = null;
        if (mUpdateAssetsOnOpen) {
            // The truck flag is refreshed here because both the item filter and the name title
            // depend on it.
            mIsTruck = isTruck(mContext);
            truckName = !mTruckNameChanged ? getAssetName(COUPLED_TRUCK) : null ;
            // The trailer name is looked up whatever the trailer switch says, because the switch
            // default below depends on it; mDisableTrailer is recomputed further down.
            trailerName = !mTrailerNameChanged ? getAssetName(COUPLED_TRAILER) : null;
        }
        // Counts every item of mCheckList, shown or not, so each shown item keeps its place from
        // the full list; for a tractor unit the first status item would be skipped as 2 and its
        // comment as 3, and the next shown item gets 4.
        int position = 0;
        /* Comments are only shown directly after a status marked as not OK */
        boolean disableComment = true;

        // The order of mCheckList matters: each comment item must follow its status item, and the
        // trailer switch must come before all anh_ items so mDisableTrailer is current when they
        // are reached.
        outerloop:
        for (ChecklistItemWrapper item : mCheckList) {
            /* Possibly skip item */
            position++;
            // Setting disableComment here also hides the comment item that follows a skipped
            // status item.
            if (mIsTruck && disableItem(item.id)) {
                disableComment = true;
                continue outerloop;
            }
            // Only an asset-derived name is written; a typed name leaves truckName null, so the
            // item falls through to the else branch and keeps the driver's text.
            if (item.id.equals("mw_name") && truckName != null) {
                item.resIdTitle = (mIsTruck ?  R.string.gw_pro_install_type_truck : R.string.gw_pro_install_type_motorwagen);
                item.setValue(truckName);
            } else if (item.id.equals("anhaenger_vorhanden")) {
                if (!mTrailerAvailableChanged) {
                    item.setValue(StringUtils.isEmpty(trailerName) && !mIsTruck ? "false" : "true");
                }
                // Read after the default is applied, so the flag follows either the default or the
                // driver's own choice.
                mDisableTrailer = item.getValueResId().equals(R.string.no);
            } else if (item.id.equals("anh_name") && !mDisableTrailer && trailerName != null) {
                item.setValue(trailerName);
            } else if (item.id.startsWith("anh_") && mDisableTrailer) {
                reset(item);
                continue outerloop;
            } else {
                // Each status item decides whether the comment right after it is shown: only a
                // "not OK" answer opens it.
                if (item.id.endsWith("_status")) {
                    if (item.getValueResId().equals(R.string.spinner_nok)) {
                        disableComment = false;
                    } else {
                        disableComment = true;
                    }
                } else if (item.id.endsWith("_comment")) {
                    // A comment whose status is not "not OK" is cleared, so an old problem text is
                    // not sent after the status was changed back; the closing "comment" item does
                    // not end with _comment and is always shown.
                    if (disableComment) {
                        reset(item);
                        continue outerloop;
                    }
                }
            }

            // createCLI gets the counted position, so shown items can have gaps in their
            // positions.
            clItems.add(item.createCLI(position));

        }
        return clItems;
    }

    @Override
    public String getUniqueId() {
        // Used as the task id of the dummy task and matched in handleStatusChange to recognise
        // this task's submission.
        return "departure_check";
    }

    /**
     * Turns a displayed answer back into its fixed German word by comparing it with the localized
     * text of each known resource; null gives an empty string and an unknown text, such as a typed
     * value, is returned unchanged.
     */
    private static String getSendMessageStringFromStringRes(Context pContext, String pValue) {
        if (pValue == null) {
            return "";
        }
        for (Integer resId : DEPARTURE_CHECK_CSV_CONSTANTS_FROM_RESID.keySet()) {
            if (pContext.getString(resId).equals(pValue)) {
                return DEPARTURE_CHECK_CSV_CONSTANTS_FROM_RESID.get(resId);
            }
        }
        return pValue;
    }

    @Override
    public DriverTask.HandleCiResult handleChecklistItem(DriverAction da) {
        DriverTask.HandleCiResult handleCiResult = super.handleChecklistItem(da);
        String id = da.getId();
        if (handleCiResult.mHandledAction && id != null) {
            // Any status change rebuilds the task, since it can show or hide the following comment
            // item.
            if (id.endsWith("status")) {
                handleCiResult.mChangedTask = createTask();
            } else if (id.equals("anhaenger_vorhanden")) {
                // From now on the driver's trailer choice is kept, and the rebuild adds or removes
                // the trailer items.
                mTrailerAvailableChanged = true;
                handleCiResult.mChangedTask = createTask();
            } else if (id.equals("mw_name")) {
                // Name edits only set the flags; the typed value stays in the item and is picked
                // up on submit.
                mTruckNameChanged = true;
            } else if (id.equals("anh_name")) {
                mTrailerNameChanged = true;
            } else if (id.equals("picture")) {
                handleCiResult.mChangedTask = createTask();
            }
        }
        return handleCiResult;
    }

    @Override
    public boolean handleStatusChange(DriverAction da) {
        if (da.getValue1().equals("Task") && da.getId().equals(getUniqueId())) {
            Trace.i(TAG, "Departure check submitted");
            informUser(R.string.departure_check_send);
            String title;
            // Code "3" is treated as completed; any other code is written into the title as is.
            switch (da.getValue2()) {
                case "3":
                    title = "Abfahrtskontrolle erledigt";
                    break;
                default:
                    title = "Abfahrtskontrolle mit Code " + da.getValue2();
                    break;
            }
            title += ":";
            String contentClipBoard = title + "\n"
                                      + getDriverNameOrId(mContext, false) + "\n";
            String truckName = null;
            String trailerName = null;
            boolean foundNotOKStatus = false;

            List<Attachment> attachments = new ArrayList<Attachment>();
            List<Attachment> attachments_strings = new ArrayList<Attachment>();

            // The trailer name uses mDisableTrailer from the last rebuild, since
            // buildActualCheckList runs only afterwards.
            truckName = !mTruckNameChanged ? getAssetName(COUPLED_TRUCK) : null;
            trailerName = !mDisableTrailer && !mTrailerNameChanged ? getAssetName(COUPLED_TRAILER) : null;
            // Passed to the PDF report as the trailer type.
            String trailerType = getAssetName(OWN_ASSET);

            // Rebuilding here also clears hidden comments and trailer items before their values
            // are read.
            ArrayList<ChecklistItem> clItems = buildActualCheckList();

            for (ChecklistItem clItem : clItems) {
                /* Possibly skip item */
                if (mIsTruck && disableItem(clItem.getUniqueId())) {
                    continue;
                }

                /* Check for pictures */
                if (clItem.getUniqueId().equals("picture")) {
                    // Photos are looked up through the file send component by the picture item's
                    // reference id; without that component no photo attachments are built.
                    IFileSendMgr fileSendMgr = (IFileSendMgr) com.torlerel.rt.core.Runtime.getComponent("FiSeMgr");
                    if (fileSendMgr != null) {
                        List<String> picList = fileSendMgr.getFileNames(clItem.getRefId());
                        attachments_strings = AttachmentMetaMsgHelper.buildAttachmentsFromRefIds(
                            attachments_strings, picList, "Foto",
                            Attachment.attachmentType.photo, Attachment.attachmentFileType.jpg);
                    }
                } else {
                  /* Build message string */
                  if (clItem.getValue() == null
                            || clItem.getValue().isEmpty()
                            || (clItem.getUniqueId().startsWith("anh_") && mDisableTrailer)) {
                        // Empty answers and, with the trailer off, all trailer items are left out
                        // of the text.
                        continue;
                    }

                    // A typed name replaces the asset name for the report.
                    if (clItem.getUniqueId().equals("mw_name") && mTruckNameChanged && clItem.getValue() != null) {
                        truckName = clItem.getValue();
                    }
                    if (clItem.getUniqueId().equals("anh_name") && mTrailerNameChanged && clItem.getValue() != null) {
                        trailerName = clItem.getValue();
                    }

                    // Every non-picture id has a label either in the map or from the two special
                    // cases below.
                    String ciName = DEPARTURE_CHECK_CSV_CONSTANTS.get(clItem.getUniqueId());
                    if (clItem.getUniqueId().equals("mw_name")) {
                        ciName = (mIsTruck) ? "Sattelzug" : "Motorwagen";
                    } else if (clItem.getUniqueId().endsWith("_comment")) {
                            ciName = mContext.getString(R.string.problem);
                    }

                    String ciValue;
                    // Dropdown values hold all options separated by commas with the chosen one
                    // ending in "*"; for "A,B*" the sent value is the German word for B, and with
                    // no marked option it stays empty.
                    if (clItem.getValueType() == ChecklistItem.ValueType.DROPDOWN
                            || clItem.getValueType() == ChecklistItem.ValueType.DROPDOWN_ADVANCED) {
                        ciValue = "";
                        String[] splited = clItem.getValue().split(",");
                        for (String val : splited) {

                            if (val.endsWith("*")) {
                                String s = val.replace("*", "");
                                // Any chosen "not OK" marks the whole check as NOK for the report
                                // and JSON.
                                if (s.equals(mContext.getString(R.string.spinner_nok))) {
                                    foundNotOKStatus = true;
                                }
                                ciValue = getSendMessageStringFromStringRes(mContext, s);
                            }
                        }
                    } else if (clItem.getValueType() == ChecklistItem.ValueType.BOOLEAN) {
                        // "true" becomes "Ja", any other non-null value "Nein".
                        ciValue = clItem.getValue();
                        if (ciValue != null) {
                            ciValue = clItem.getValue().equals("true") ?
                                      DEPARTURE_CHECK_CSV_CONSTANTS_FROM_RESID.get(R.string.yes) :
                                      DEPARTURE_CHECK_CSV_CONSTANTS_FROM_RESID.get(R.string.no);
                        }
                    } else {
                        // Both per-item problem texts and the closing comment are flattened to one
                        // line; other text items, such as names, are sent raw.
                        ciValue = clItem.getUniqueId().endsWith("comment") ? cleanTextfields(clItem.getValue()) : clItem.getValue();
                    }
                    // Html.fromHtml strips any markup from the label before it is added to the
                    // text.
                    contentClipBoard += Html.fromHtml(ciName) + ": " + ciValue + "\n";
                }
            }

            DriverTask.DriverTaskResult overallResult = foundNotOKStatus ? DriverTask.DriverTaskResult.NOK : DriverTask.DriverTaskResult.OK;
            // Only in standalone mode is a PDF report built and added, together with the photos,
            // to the attachments.
            if (mIsStandalone) {
                String pdfPath = DrvTaskPdfReportHelper.createPDFReport(
                                    mContext, clItems, mDriverTaskType, DEP_CHECK_REFID_MSG, attachments_strings, truckName, trailerName,
                                    getDriverNameOrId(mContext, true), null,
                                    trailerType, overallResult
                                );
                ArrayList<String> reportStrings = new ArrayList<>();
                reportStrings.add(pdfPath);

                attachments = AttachmentMetaMsgHelper.buildAttachmentsFromRefIds(
                        attachments_strings, reportStrings, "Bericht",
                        Attachment.attachmentType.document, Attachment.attachmentFileType.pdf
                );
            }
            // Standalone sends the full driver task with result and current time; otherwise the
            // text is sent with the attachments ExtMessageHelper reports as active.
            String jsonString = mIsStandalone ?
                                ExtMessageHelper.buildJsonStringFromDrvTask(contentClipBoard, (ArrayList<Attachment>) attachments, getUniqueId(), mDriverTaskType, overallResult, null, null, new Date().getTime())
                                :
                                ExtMessageHelper.buildJsonStringFromMessage(contentClipBoard, ExtMessageHelper.getActiveAttachments());

            //Build Message and send
            Messaging.trigger(ETFMessage.subscribedMessage(0,
                    new AppEvent("Messages", "SendExt", "REQ",
                            new FvDataList.Builder("List")
                                    .insertString("Ctx", "AppMgr")
                                    .insertList(new FvDataList.Builder("Message")
                                            .insertString("Sender", "you")
                                            .insertString("Recipient", "1")
                                            .insertString("Content", jsonString)
                                            .insertString("RefIdFilter", BartelsDepartureCheck.DEP_CHECK_REFID_MSG))
                                    .toFvList()
                    )));
            // Clearing answers and flags after sending starts the next check from the defaults;
            // the highlight time update records that today's check is done.
            resetCheckList();
            updateDailyHighlightTime();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Builds the full item list once; the order set here is what buildActualCheckList relies on.
     */
    private void initCheckList() {
        // Lifting platform, cabin, loading area, partition walls and warning flags may also be
        // answered "not relevant"; the other status items only allow OK or not OK.
        int[] checkListRes =
                {R.string.spinner_ok, R.string.spinner_nok, R.string.spinner_not_relevant};
        int[] checkListRes2 =
                {R.string.spinner_ok, R.string.spinner_nok};
        mIsTruck = isTruck(mContext);

        mCheckList = new ArrayList<>();
        // Without a stored parent asset type the generic truck title is used, since the truck flag
        // would only be the default.
        boolean asstestFound = PreferenceManager.getDefaultSharedPreferences(mContext).contains("ParentAssetType");
        int parentNameId = R.string.bartels_departurecheck_truck;
        if (asstestFound) {
            parentNameId = mIsTruck ? R.string.gw_pro_install_type_truck : R.string.gw_pro_install_type_motorwagen;
        }
        // The first argument is 1 for motor vehicle items, 2 for the trailer switch and trailer
        // items, and 3 for the photo and closing comment.
        mCheckList.add(new ChecklistItemWrapper(1, "mw_name", parentNameId, 0, ChecklistItem.ValueType.STRING, null, true, null, mContext));
        mCheckList.add(new ChecklistItemWrapper(1, "mw_kuehlmaschine_status", R.string.bartels_departurecheck_coolunit, 0, ChecklistItem.ValueType.DROPDOWN_ADVANCED, null, false, checkListRes2, mContext));
        mCheckList.add(new ChecklistItemWrapper(1, "mw_kuehlmaschine_comment", R.string.problem, 0, ChecklistItem.ValueType.STRING, null, false, null, mContext));
        mCheckList.add(new ChecklistItemWrapper(1, "mw_beleuchtung_status", R.string.bartels_departurecheck_lights, 0, ChecklistItem.ValueType.DROPDOWN_ADVANCED, null, false, checkListRes2, mContext));
        mCheckList.add(new ChecklistItemWrapper(1, "mw_beleuchtung_comment", R.string.problem, 0, ChecklistItem.ValueType.STRING, null, false, null, mContext));
        mCheckList.add(new ChecklistItemWrapper(1, "mw_bremsen_status", R.string.bartels_departurecheck_brake, 0, ChecklistItem.ValueType.DROPDOWN, null, false, checkListRes2, mContext));
        mCheckList.add(new ChecklistItemWrapper(1, "mw_bremsen_comment", R.string.problem, 0, ChecklistItem.ValueType.STRING, null, false, null, mContext));
        mCheckList.add(new ChecklistItemWrapper(1, "mw_tank_status", R.string.bartels_departurecheck_fuel, 0, ChecklistItem.ValueType.DROPDOWN, null, false, checkListRes2, mContext));
        mCheckList.add(new ChecklistItemWrapper(1, "mw_tank_comment", R.string.problem, 0, ChecklistItem.ValueType.STRING, null, false, null, mContext));
        mCheckList.add(new ChecklistItemWrapper(1, "mw_raeder_status", R.string.bartels_departurecheck_wheels, 0, ChecklistItem.ValueType.DROPDOWN_ADVANCED, null, false, checkListRes2, mContext));
        mCheckList.add(new ChecklistItemWrapper(1, "mw_raeder_comment", R.string.problem, 0, ChecklistItem.ValueType.STRING, null, false, null, mContext));
        mCheckList.add(new ChecklistItemWrapper(1, "mw_verbandskasten_status", R.string.bartels_departurecheck_firstaidkit, 0, ChecklistItem.ValueType.DROPDOWN, null, false, checkListRes2, mContext));
        mCheckList.add(new ChecklistItemWrapper(1, "mw_verbandskasten_comment", R.string.problem, 0, ChecklistItem.ValueType.STRING, null, false, null, mContext));
        mCheckList.add(new ChecklistItemWrapper(1, "mw_obu_status", R.string.bartels_departurecheck_obu, 0, ChecklistItem.ValueType.DROPDOWN_ADVANCED, null, false, checkListRes2, mContext));
        mCheckList.add(new ChecklistItemWrapper(1, "mw_obu_comment", R.string.problem, 0, ChecklistItem.ValueType.STRING, null, false, null, mContext));
        mCheckList.add(new ChecklistItemWrapper(1, "mw_hebebuehne_status", R.string.bartels_departurecheck_liftingplatform, 0, ChecklistItem.ValueType.DROPDOWN_ADVANCED, null, false, checkListRes, mContext));
        mCheckList.add(new ChecklistItemWrapper(1, "mw_hebebuehne_comment", R.string.problem, 0, ChecklistItem.ValueType.STRING, null, false, null, mContext));
        mCheckList.add(new ChecklistItemWrapper(1, "mw_kabine_status", R.string.bartels_departurecheck_cabin, 0, ChecklistItem.ValueType.DROPDOWN, null, false, checkListRes, mContext));
        mCheckList.add(new ChecklistItemWrapper(1, "mw_kabine_comment", R.string.problem, 0, ChecklistItem.ValueType.STRING, null, false, null, mContext));
        mCheckList.add(new ChecklistItemWrapper(1, "mw_ladeflaeche_status", R.string.bartels_departurecheck_loadingarea, 0, ChecklistItem.ValueType.DROPDOWN_ADVANCED, null, false, checkListRes, mContext));
        mCheckList.add(new ChecklistItemWrapper(1, "mw_ladeflaeche_comment", R.string.problem, 0, ChecklistItem.ValueType.STRING, null, false, null, mContext));
        mCheckList.add(new ChecklistItemWrapper(1, "mw_trennwaende_thermovorhang_status", R.string.bartels_departurecheck_partitionwalls_thermalcurtain, 0, ChecklistItem.ValueType.DROPDOWN_ADVANCED, null, false, checkListRes, mContext));
        mCheckList.add(new ChecklistItemWrapper(1, "mw_trennwaende_thermovorhang_comment", R.string.problem, 0, ChecklistItem.ValueType.STRING, null, false, null, mContext));
        mCheckList.add(new ChecklistItemWrapper(1, "mw_warnflaggen_ladebordwand_status", R.string.bartels_departurecheck_warning_flags_tail_lift, 0, ChecklistItem.ValueType.DROPDOWN, null, false, checkListRes, mContext));
        mCheckList.add(new ChecklistItemWrapper(1, "mw_warnflaggen_ladebordwand_comment", R.string.problem, 0, ChecklistItem.ValueType.STRING, null, false, null, mContext));
        mCheckList.add(new ChecklistItemWrapper(2, "anhaenger_vorhanden", R.string.bartels_departurecheck_trailer_available, 0, ChecklistItem.ValueType.BOOLEAN, null, false, null, mContext));
        mCheckList.add(new ChecklistItemWrapper(2, "anh_name", R.string.bartels_departurecheck_trailer, 0, ChecklistItem.ValueType.STRING, null, true, null, mContext));
        mCheckList.add(new ChecklistItemWrapper(2, "anh_kuehlmaschine_status", R.string.bartels_departurecheck_coolunit, 0, ChecklistItem.ValueType.DROPDOWN_ADVANCED, null, false, checkListRes2, mContext));
        mCheckList.add(new ChecklistItemWrapper(2, "anh_kuehlmaschine_comment", R.string.problem, 0, ChecklistItem.ValueType.STRING, null, false, null, mContext));
        mCheckList.add(new ChecklistItemWrapper(2, "anh_beleuchtung_status", R.string.bartels_departurecheck_lights, 0, ChecklistItem.ValueType.DROPDOWN_ADVANCED, null, false, checkListRes2, mContext));
        mCheckList.add(new ChecklistItemWrapper(2, "anh_beleuchtung_comment", R.string.problem, 0, ChecklistItem.ValueType.STRING, null, false, null, mContext));
        mCheckList.add(new ChecklistItemWrapper(2, "anh_bremsen_status", R.string.bartels_departurecheck_brake, 0, ChecklistItem.ValueType.DROPDOWN, null, false, checkListRes2, mContext));
        mCheckList.add(new ChecklistItemWrapper(2, "anh_bremsen_comment", R.string.problem, 0, ChecklistItem.ValueType.STRING, null, false, null, mContext));
        mCheckList.add(new ChecklistItemWrapper(2, "anh_raeder_status", R.string.bartels_departurecheck_wheels, 0, ChecklistItem.ValueType.DROPDOWN_ADVANCED, null, false, checkListRes2, mContext));
        mCheckList.add(new ChecklistItemWrapper(2, "anh_raeder_comment", R.string.problem, 0, ChecklistItem.ValueType.STRING, null, false, null, mContext));
        mCheckList.add(new ChecklistItemWrapper(2, "anh_hebebuehne_status", R.string.bartels_departurecheck_liftingplatform, 0, ChecklistItem.ValueType.DROPDOWN_ADVANCED, null, false, checkListRes, mContext));
        mCheckList.add(new ChecklistItemWrapper(2, "anh_hebebuehne_comment", R.string.problem, 0, ChecklistItem.ValueType.STRING, null, false, null, mContext));
        mCheckList.add(new ChecklistItemWrapper(2, "anh_ladeflaeche_status", R.string.bartels_departurecheck_loadingarea, 0, ChecklistItem.ValueType.DROPDOWN_ADVANCED, null, false, checkListRes, mContext));
        mCheckList.add(new ChecklistItemWrapper(2, "anh_ladeflaeche_comment", R.string.problem, 0, ChecklistItem.ValueType.STRING, null, false, null, mContext));
        mCheckList.add(new ChecklistItemWrapper(2, "anh_trennwaende_thermovorhang_status", R.string.bartels_departurecheck_partitionwalls_thermalcurtain, 0, ChecklistItem.ValueType.DROPDOWN_ADVANCED, null, false, checkListRes, mContext));
        mCheckList.add(new ChecklistItemWrapper(2, "anh_trennwaende_thermovorhang_comment", R.string.problem, 0, ChecklistItem.ValueType.STRING, null, false, null, mContext));
        mCheckList.add(new ChecklistItemWrapper(2, "anh_warnflaggen_ladebordwand_status", R.string.bartels_departurecheck_warning_flags_tail_lift, 0, ChecklistItem.ValueType.DROPDOWN_ADVANCED, null, false, checkListRes, mContext));
        mCheckList.add(new ChecklistItemWrapper(2, "anh_warnflaggen_ladebordwand_comment", R.string.problem, 0, ChecklistItem.ValueType.STRING, null, false, null, mContext));
        // Only the picture item gets a reference id prefix, which ties its files to this check.
        mCheckList.add(new ChecklistItemWrapper(3, "picture", R.string.photo, 0, ChecklistItem.ValueType.PICTURE, null, false, null, mContext, DEP_CHECK_REFID_MSG_PICTURES));
        mCheckList.add(new ChecklistItemWrapper(3, "comment", R.string.comment, 0, ChecklistItem.ValueType.STRING, null, false, null, mContext));
    }

    @Override
    public Task refreshOnOpen() {
        // Makes the next rebuild re-read the truck flag and the asset names that the driver has
        // not edited.
        mUpdateAssetsOnOpen = true;
        return createTask();
    }

    /**
     * Text items are cleared to null; all other types use the wrapper's own reset.
     */
    private void reset(ChecklistItemWrapper p_item) {
        if (p_item.valueType == ChecklistItem.ValueType.STRING) {
            p_item.setValue(null);
        } else {
            p_item.reset();
        }

    }

    @Override
    protected void resetCheckList() {
        // The trailer flag and the name-edit flags are cleared along with the answers.
        mTrailerAvailableChanged = false;
        mTruckNameChanged = false;
        mTrailerNameChanged = false;
        for (ChecklistItemWrapper clItem : mCheckList) {
            reset(clItem);
        }
        // The task is rebuilt right away so the cleared list gets its asset-based names and
        // trailer default again; the returned task is not used.
        createTask();
    }

    /**
     * Strips HTML and joins lines with spaces; "\r\n" is replaced before "\n" so "a\r\nb\nc"
     * becomes "a b c" with no stray carriage return.
     */
    public static String cleanTextfields(String sValue) {
        sValue = Html.fromHtml(sValue).toString();
        return sValue.replace("\r\n", " ").replace("\n", " ");
    }

    /**
     * Names the five motor vehicle status items that are left out for a tractor unit.
     */
    private static boolean disableItem(String itemId) {
        switch(itemId) {
            case "mw_ladeflaeche_status":
            case "mw_trennwaende_thermovorhang_status":
            case "mw_kuehlmaschine_status":
            case "mw_warnflaggen_ladebordwand_status":
            case "mw_hebebuehne_status":
                return true;
            default:
                return false;
        }
    }

    /**
     * Starts from the stored parent asset type, which counts as a truck only when it is "TRUCK",
     * so a missing preference gives false.
     */
    private static boolean isTruck(Context context) {
        ICouplingCtrl coupling_ctrl = (ICouplingCtrl) com.torlerel.rt.core.Runtime.getComponent("CouplingCtrl");
        CouplingState state = coupling_ctrl != null ? coupling_ctrl.getCurrentCouplingState() : null;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        boolean isTruck = "TRUCK".equals(preferences.getString("ParentAssetType", ""));
        // The parent asset type of the current coupling state wins over the stored one and updates it
        if (state != null && state.getOwnAsset() != null && state.getOwnAsset().getParentAsset() != null && state.getOwnAsset().getParentAsset().getAssetType() != null) {
            BaseAsset.AssetType parentAssetType = state.getOwnAsset().getParentAsset().getAssetType();
            boolean tempIsTruck = "TRUCK".equals(parentAssetType.name());
            // The stored type is written only when it differs, which keeps the preference in line
            // with the latest coupling state.
            if (tempIsTruck != isTruck) {
                preferences.edit().putString("ParentAssetType", parentAssetType.name()).apply();
            }
            isTruck = tempIsTruck;
        }
        return isTruck;
    }

    @Override
    public boolean supportsDailyHighlightCheck() {
        return true;
    }
}
