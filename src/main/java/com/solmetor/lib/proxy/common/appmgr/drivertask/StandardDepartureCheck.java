/*
 * Runs a vehicle departure check for a truck and an optional trailer. A fixed list of checklist
 * rows is built once and then filtered and relabelled into a Task each time the driver changes
 * something. On submission the rows become a text message, a PDF report and an outgoing message
 * event. Each section has a header dropdown: choosing the not-OK option sets that section's show
 * flag in handleChecklistItem, and buildActualCheckList then reveals the boolean sub-items whose
 * ids share the section's prefix. handleStatusChange reads the same flags and the ticked sub-items
 * to choose between an OK and a NOK result and to decide on maintenance alarms. The show flags,
 * the driver-edited markers and the cached trailer flag are instance state shared by these paths,
 * and resetCheckList clears them after each submission.
 */
package com.solmetor.lib.proxy.common.appmgr.drivertask;

import android.content.Context;
import android.os.Handler;
import android.text.Html;
import android.util.Log;

import com.torlerel.android.comp.filesend.AttachmentMetaMsgHelper;
import com.torlerel.android.comp.filesend.IFileSendMgr;
import com.torlerel.android.comp.messages.ExtMessageHelper;
import com.torlerel.rt.core.Trace;
import com.torlerel.rt.core.event.AppEvent;
import com.torlerel.rt.core.fvdata.FvDataList;
import com.torlerel.rt.core.msg.ETFMessage;
import com.torlerel.rt.core.msg.Messaging;
import com.torlerel.rt.core.util.StringUtils;
import com.solmetor.lib_string_res.R;

import eu.ralvara.common.model.Attachment;
import eu.ralvara.common.model.ChecklistItem;
import eu.ralvara.common.model.DriverAction;
import eu.ralvara.common.model.DriverTask;
import eu.ralvara.common.model.Task;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Keeps its rows in the inherited mCheckList, which initCheckList fills once from the constructor.
 * The row order there is the display order and the source of every row number. Because dc_trailer
 * comes before all trailer rows, mTrailerExists is already current when those rows are filtered in
 * the same build.
 */
public class StandardDepartureCheck extends DriverTaskBase {
    private static final String TAG = "StdDepartureCheck";

    /**
     * Fixed task type handed to both the PDF report helper and the JSON message builder, so both
     * label their output with the departure-check type.
     */
    private final DriverTask.DriverTaskType mDriverTaskType = DriverTask.DriverTaskType.DEPARTURE_CHECK;

    /**
     * Asset selectors passed to getAssetName when buildActualCheckList presets the truck name row
     * and the trailer name and availability rows.
     */
    public static final int COUPLED_TRUCK = 1;
    public static final int COUPLED_TRAILER = 2;
    /**
     * Shared ref-id prefix. It is passed to the PDF helper and sent as the RefIdFilter of the
     * outgoing message. Both photo prefixes below are built from it, giving 'depcheck_tru_' and
     * 'depcheck_tra_', so truck and trailer photo ref ids fall under that same filter.
     */
    public static final String DEP_CHECK_REFID_MSG = "depcheck_";
    public static final String DEP_CHECK_REFID_MSG_PICTURES_TRUCK = DEP_CHECK_REFID_MSG + "tru_";
    public static final String DEP_CHECK_REFID_MSG_PICTURES_TRAILER = DEP_CHECK_REFID_MSG + "tra_";

    /**
     * Set once the driver touches the dc_trailer row. From then on buildActualCheckList stops
     * overwriting that row with the value derived from the coupled trailer. Only resetCheckList
     * clears it again.
     */
    Boolean mTrailerAvailableChanged = false;

    /**
     * Derived on every build of the checklist from the dc_trailer row. While it is false, every
     * row whose id starts with 'dc_tr_' is left out of both the on-screen task and the report
     * list.
     */
    boolean mTrailerExists = false;  // just cache for drawing the checklist

    /**
     * When true, each build asks getAssetName for the names of the coupled truck and trailer. When
     * false, both names stay null, so the name rows keep whatever value their wrappers already
     * hold.
     */
    boolean mUpdateAssetsOnOpen = true;
    /**
     * Set in handleChecklistItem when the driver edits the truck name row (vehicleName) or the
     * trailer name row (dc_tr_name). A set marker stops later builds from replacing the typed name
     * with the asset name until resetCheckList runs.
     */
    boolean mTruckNameChanged= false;
    boolean mTrailerNameChanged = false;

    // show additional check pages?
    boolean mShowFahrzeugDokumente = false;
    /**
     * One flag per truck section, true while that section's header dropdown holds the not-OK
     * option. A true flag makes buildActualCheckList show the section's sub-items and swap its
     * description for the fault text. It also makes handleStatusChange weigh the section toward a
     * NOK result or an alarm.
     */
    boolean mShowBeleuchtung = false;
    boolean mShowRaeder = false;
    boolean mShowBremsanlage = false;
    boolean mShowMotorantrieb = false;
    boolean mShowLenkanlage = false;
    boolean mShowFahrerassistenzsysteme = false;
    boolean mShowFuehrerhaus = false;
    boolean mShowAufbauRahmen = false;
    boolean mShowLadungssicherung = false;
    boolean mShowSonstigesZubehoer = false;
    boolean mShowWinterausruestung = false;
    boolean mShowKaelteanlage = false;
    boolean mShowSauberkeit = false;
    //trailer
    boolean mShowTrFahrzeugDokumente = false;
    /**
     * Trailer counterparts of the truck flags. They only matter while mTrailerExists is true,
     * because otherwise every 'dc_tr_' row, headers included, is dropped before any flag is
     * consulted.
     */
    boolean mShowTrBeleuchtung = false;
    boolean mShowTrRaeder = false;
    boolean mShowTrBremsanlage = false;
    boolean mShowTrFahrzeugausruestung = false;
    boolean mShowTrAufbauRahmen = false;
    boolean mShowTrLadungssicherung = false;
    boolean mShowTrSonstigesZubehoer = false;
    boolean mShowTrWinterausruestung = false;
    boolean mShowTrKaelteanlage = false;
    boolean mShowTrSauberkeit = false;


    /**
     * Shared static formatter for the start and finish lines of the text message. new Date reads
     * the parsed timestamps as milliseconds since the epoch, and the pattern prints day.month.year
     * followed by hours:minutes in the device's default locale.
     */
    final static SimpleDateFormat sdfDateAndTime = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault());

    /**
     * Creates the departure check driver task.
     * @param context
     */
    public StandardDepartureCheck(Context context) {
        // The context must be stored before the handler and initCheckList run, because both read
        // mContext and initCheckList hands it to every ChecklistItemWrapper it creates.
        mContext = context;
        mMainThreadHandler = new Handler(mContext.getMainLooper());
        initCheckList();
    }


    /**
     * Rebuilds the task from the current state. It takes the on-screen variant of the checklist
     * (forReport false) and a description made of the reminder text with the driver name or id on
     * a second line. Each call also runs buildActualCheckList, which refreshes mTrailerExists, the
     * name presets and the header descriptions. Callers such as handleChecklistItem and
     * resetCheckList rely on that side effect.
     */
    @Override
    public Task createTask() {
        ArrayList<ChecklistItem> clItems = buildActualCheckList(false);
        String description = mContext.getString(R.string.departurecheck_reminder) + "\n" + getDriverNameOrId(mContext, true);
        // The id comes from getUniqueId, the same value handleStatusChange compares with a
        // submitted action's id, so the task and its submission stay linked. The filtered
        // checklist built above is handed to the task together with the title and description
        // strings.
        Task t = Task.createDummy(getUniqueId(),
                7,
                Task.Mode.CONFIRM_COMPLETE,
                1,
                null,
                mContext.getString(R.string.departurecheck),
                description,
                "",
                clItems,
                new ArrayList<>(),
                new ArrayList<>(),
                false,
                1,
                null);
        // Marks the task so its problems are suppressed and gives it the departure-check
        // quick-access icon before it is returned.
        t.setSuppressProblems(true);
        t.setIconRes(eu.ralvara.app.R.drawable.ic_quickaccess_departure_check);
        return t;
    }

    @Override
    public String getUniqueId()  {
        // Constant id shared by createTask and the submission check in handleStatusChange.
        // Changing it here changes both in step, but any stored or external reference to this id
        // would no longer match.
        return "departure_check";
    }

    /**
     * Handles the given checklist item event.
     * Called if driver changed the settings of a given item.
     *
     * @param ca
     */
    @Override
    public DriverTask.HandleCiResult handleChecklistItem(final DriverAction ca) {
        // The base class decides first whether the action belongs to this task. Only when it
        // reports mHandledAction does this method inspect the item id and possibly rebuild the
        // task.
        DriverTask.HandleCiResult result = super.handleChecklistItem(ca);
        String itemId = ca.getId();
        if (result.mHandledAction) {
            // showPage is true exactly when the chosen option text equals the localized not-OK
            // string. Picking OK, the placeholder or not relevant therefore sets the flag back to
            // false and hides the section on the next build. The value is computed for every
            // handled item, but only the header cases use it.
            boolean showPage = ca.getValue1().equals(mContext.getString(R.string.spinner_nok));
            // Each header id maps to its section flag. The trailer toggle and both name rows only
            // set their driver-edited marker. For example, choosing not-OK on dc_bremsanlage sets
            // mShowBremsanlage, and the rebuilt task then lists the brake sub-items with the fault
            // description on the header.
            switch (itemId) {
                case "dc_fahrzeugDokumente": {
                    mShowFahrzeugDokumente = showPage;
                    break;
                }
                case "dc_beleuchtung": {
                    mShowBeleuchtung = showPage;
                    break;
                }
                case "dc_raeder": {
                    mShowRaeder = showPage;
                    break;
                }
                case "dc_bremsanlage": {
                    mShowBremsanlage = showPage;
                    break;
                }
                case "dc_motorantrieb": {
                    mShowMotorantrieb = showPage;
                    break;
                }
                case "dc_lenkanlage": {
                    mShowLenkanlage = showPage;
                    break;
                }
                case "dc_fahrerassistenzsysteme": {
                    mShowFahrerassistenzsysteme = showPage;
                    break;
                }
                case "dc_fuehrerhaus": {
                    mShowFuehrerhaus = showPage;
                    break;
                }
                case "dc_aufbau_rahmen": {
                    mShowAufbauRahmen = showPage;
                    break;
                }
                case "dc_ladungssicherung": {
                    mShowLadungssicherung = showPage;
                    break;
                }
                case "dc_sonstiges_zubehoer": {
                    mShowSonstigesZubehoer = showPage;
                    break;
                }
                case "dc_winterausruestung": {
                    mShowWinterausruestung = showPage;
                    break;
                }
                case "dc_kaelteanlage": {
                    mShowKaelteanlage = showPage;
                    break;
                }
                case "dc_sauberkeit": {
                    mShowSauberkeit = showPage;
                    break;
                }
                // Toggling the trailer row stops the coupled-trailer value from overwriting the
                // driver's choice. The rebuild then adds or drops every 'dc_tr_' row through the
                // recomputed mTrailerExists.
                case "dc_trailer": {
                    mTrailerAvailableChanged = true;
                    result.mChangedTask = createTask();
                    break;
                }
                case "dc_tr_name": {
                    mTrailerNameChanged = true;
                    break;
                }
                case "dc_tr_fahrzeugDokumente": {
                    mShowTrFahrzeugDokumente = showPage;
                    break;
                }
                case "dc_tr_beleuchtung": {
                    mShowTrBeleuchtung = showPage;
                    break;
                }
                case "dc_tr_raeder": {
                    mShowTrRaeder = showPage;
                    break;
                }
                case "dc_tr_bremsanlage": {
                    mShowTrBremsanlage = showPage;
                    break;
                }
                case "dc_tr_fahrzeugausruestung": {
                    mShowTrFahrzeugausruestung = showPage;
                    break;
                }
                case "dc_tr_aufbau_rahmen": {
                    mShowTrAufbauRahmen = showPage;
                    break;
                }
                case "dc_tr_ladungssicherung": {
                    mShowTrLadungssicherung = showPage;
                    break;
                }
                case "dc_tr_sonstiges_zubehoer": {
                    mShowTrSonstigesZubehoer = showPage;
                    break;
                }
                case "dc_tr_winterausruestung": {
                    mShowTrWinterausruestung = showPage;
                    break;
                }
                case "dc_tr_kaelteanlage": {
                    mShowTrKaelteanlage = showPage;
                    break;
                }
                case "dc_tr_sauberkeit": {
                    mShowTrSauberkeit = showPage;
                    break;
                }
                // vehicleName is the truck name row. Marking it as edited keeps later builds from
                // replacing the typed name with the asset name.
                case "vehicleName": {
                    mTruckNameChanged = true;
                    break;
                }
                // Any other handled item, such as a sub-item checkbox, the damage text or a
                // comment, returns without rebuilding, because it changes neither visibility nor
                // presets.
                default:
                    return result;
            }

            // Every recognised id ends here, so the caller receives a freshly filtered task that
            // reflects the flag or marker just changed.
            result.mChangedTask = createTask();
        }
        return result;
    }


    /**
     * Handles the submission of the departure check.
     *
     * @param ca
     * @return true, if ca was handled
     */
    @Override
    public boolean handleStatusChange(DriverAction ca) {
        // Is it a driver task?
        boolean isDrvTaskChange = ca.getValue1().equals("Task");
        // Only a 'Task' status for this task's own id is processed. Any other action returns false
        // without touching state.
        if (!isDrvTaskChange || !ca.getId().equals(getUniqueId())) {
            return false;
        }

        Trace.i(TAG, "Departure check submitted");
        // The driver is told the check is being sent before the message text, the PDF and the
        // message event are built.
        informUser(R.string.departure_check_send);

        // Create text message with the results of the departure check
        String textMsg = mContext.getString(R.string.departurecheck) + " ";
        String value2 = ca.getValue2();
        // value2 carries the submitted status code. '3' appends the done text, '99' appends the
        // done-with-problems text, and any other code is written after the generic done-code text;
        // for example, '5' gives that text followed by ' 5'.
        switch (value2) {
            case "3":
                textMsg += mContext.getString(R.string.drvtask_done);
                break;
            case "99":
                textMsg += mContext.getString(R.string.drvtask_doneproblems);
                break;
            default:
                textMsg += mContext.getString(R.string.drvtask_donecode) + " " + ca.getValue2();
                break;
        }
        textMsg += ":\n";
        // The driver name or id follows the status line. The text then grows one block per
        // reported row and ends with the timing block.
        textMsg += getDriverNameOrId(mContext, true, true) + "\n";


        // stopTime is the action's own timestamp. If it is absent or not a number, the exception
        // is swallowed and stopTime stays null. That suppresses the start, finish and duration
        // lines and passes null to the PDF and message builders.
        Long stopTime = null;
        try {
            stopTime = Long.parseLong(ca.getTimeStamp());
        } catch (Exception e) {
        }
        // startTime is set only from the start_timestamp row inside the loop below.
        Long startTime = null;

        List<Attachment> attachments = new ArrayList<>();
        // The file send manager is looked up by its runtime component name. When the lookup gives
        // null, photo rows add no attachments but the check is still reported and sent.
        IFileSendMgr fiSeMgr = (IFileSendMgr)com.torlerel.rt.core.Runtime.getComponent("FiSeMgr");

        // This is the report variant of the checklist. Closed sections are already gone, and
        // without a trailer so are all trailer rows. Unticked boolean sub-items other than the
        // trailer toggle are left out. The loop therefore sees headers, ticked findings, name,
        // time, text and photo rows.
        final ArrayList<ChecklistItem> actualCheckList = buildActualCheckList(true);
        // reportCL collects what the PDF shows. It is filled row by row in the loop and may hold
        // substitute items instead of the originals.
        ArrayList<ChecklistItem> reportCL = new ArrayList<>();

        // start, end and duration of the check, appended at the end of the text message
        String timeMsg = "";

        // storeProblemReason records a non-empty damage text. The e-flags record ticked sub-items.
        // The minor findings (berths, pedals, driver card, roof, underside, tank level) are
        // tracked apart from the rest of their section, so the alarm rules below can treat them as
        // not alarming on their own.
        boolean storeProblemReason = false;
        boolean eFuehrerhaus = false;
        boolean eLiegeplaetzeGesichert = false;
        boolean ePedaleFussmatten = false;
        boolean eFahrerkarte = false;
        boolean eAufbauRahmen = false;
        boolean eDach = false;
        boolean eFremdkoerperUnterseite = false;
        boolean eKaelteanlage = false;
        boolean eTankstandNiedrig = false;
        boolean eTrAufbauRahmen = false;
        boolean eTrDach = false;
        boolean eTrFremdkoerperUnterseite = false;
        boolean eTrKaelteanlage = false;
        boolean eTrTankstandNiedrig = false;

        // Filled from the name rows and passed to the PDF and to the maintenance events. They stay
        // null when the row is absent or its value is null.
        String truckName = null;
        String trailerName = null;

        // Walks the rows in checklist order, so the text message lists sections in the same order
        // as the screen.
        for (final ChecklistItem item: actualCheckList) {
            // skip items of pages not marked as faulty
            if (!mShowFahrzeugDokumente && item.getUniqueId().startsWith("dc_fd_")) continue;
            if (!mShowBeleuchtung && item.getUniqueId().startsWith("dc_beleuchtung_")) continue;
            if (!mShowRaeder && item.getUniqueId().startsWith("dc_raeder_")) continue;
            if (!mShowBremsanlage && item.getUniqueId().startsWith("dc_bremsanlage_")) continue;
            if (!mShowMotorantrieb && item.getUniqueId().startsWith("dc_ma_")) continue;
            if (!mShowLenkanlage && item.getUniqueId().startsWith("dc_lenkanlage_")) continue;
            if (!mShowFahrerassistenzsysteme && item.getUniqueId().startsWith("dc_fas_")) continue;
            if (!mShowFuehrerhaus && item.getUniqueId().startsWith("dc_fuehrerhaus_")) continue;
            if (!mShowAufbauRahmen && item.getUniqueId().startsWith("dc_ar_")) continue;
            if (!mShowLadungssicherung && item.getUniqueId().startsWith("dc_ladungssicherung_")) continue;
            if (!mShowSonstigesZubehoer && item.getUniqueId().startsWith("dc_sz_")) continue;
            if (!mShowWinterausruestung && item.getUniqueId().startsWith("dc_winterausruestung_")) continue;
            if (!mShowKaelteanlage && item.getUniqueId().startsWith("dc_kaelteanlage_")) continue;
            if (!mShowSauberkeit && item.getUniqueId().startsWith("dc_sauberkeit_")) continue;
            if (!mShowTrFahrzeugDokumente && item.getUniqueId().startsWith("dc_tr_fd_")) continue;
            if (!mShowTrBeleuchtung && item.getUniqueId().startsWith("dc_tr_beleuchtung_")) continue;
            if (!mShowTrRaeder && item.getUniqueId().startsWith("dc_tr_raeder_")) continue;
            if (!mShowTrBremsanlage && item.getUniqueId().startsWith("dc_tr_bremsanlage_")) continue;
            if (!mShowTrFahrzeugausruestung && item.getUniqueId().startsWith("dc_tr_fa_")) continue;
            if (!mShowTrAufbauRahmen && item.getUniqueId().startsWith("dc_tr_ar_")) continue;
            if (!mShowTrLadungssicherung && item.getUniqueId().startsWith("dc_tr_ladungssicherung_")) continue;
            if (!mShowTrSonstigesZubehoer && item.getUniqueId().startsWith("dc_tr_sz_")) continue;
            if (!mShowTrWinterausruestung && item.getUniqueId().startsWith("dc_tr_winterausruestung_")) continue;
            if (!mShowTrKaelteanlage && item.getUniqueId().startsWith("dc_tr_kaelteanlage_")) continue;
            if (!mShowTrSauberkeit && item.getUniqueId().startsWith("dc_tr_sauberkeit_")) continue;

            // Photo rows contribute only attachments. The manager resolves the row's ref id to
            // file names, and the helper adds them to the attachment list labelled with the photo
            // string as jpg photos. No text line or PDF row is produced.
            if (item.getValueType() == ChecklistItem.ValueType.PICTURE) {
                if (fiSeMgr != null) {
                    // expand Refs to list of Filenames
                    attachments = AttachmentMetaMsgHelper.buildAttachmentsFromRefIds(attachments, fiSeMgr.getFileNames(item.getRefId()), mContext.getString(R.string.photo), Attachment.attachmentType.photo, Attachment.attachmentFileType.jpg);
                }
            } else if (item.getUniqueId().equals("vehicleName") && item.getValue() != null) {
                // Name rows are written as their label, converted by Html.fromHtml so markup is
                // not printed, followed by the value. A name row with a null value skips this
                // branch and is written by the generic branch with an empty value.
                truckName = item.getValue();
                textMsg += "\n" + Html.fromHtml(item.getName()) + ": " + (truckName != null ? truckName : " ") + "\n";
            } else if (item.getUniqueId().equals("dc_tr_name") && item.getValue() != null) {
                trailerName = item.getValue();
                textMsg += "\n" + Html.fromHtml(item.getName()) + ": " + (trailerName != null ? trailerName : " ") + "\n";
            } else if (item.getUniqueId().equals("start_timestamp") && item.getValue() != null) {
                try {
                    startTime = Long.valueOf(item.getValue());
                } catch (Exception e) { }
                // Both ends must be known before start, finish and duration are printed. A start
                // parsed from the row plus a stop parsed from the action give two formatted lines
                // and a minute count from the report helper.
                if (startTime != null && stopTime != null) {
                    // display check start and end time
                    String pStartTime = null;
                    String pStopTime = null;
                    try {
                        pStartTime = sdfDateAndTime.format(new Date(startTime));
                        pStopTime = sdfDateAndTime.format(new Date(stopTime));
                    } catch (Exception e) {
                        Log.e(TAG,"Ungültiger Start-Timestamp: " + startTime, e);
                    }

                    if (pStartTime != null)
                        timeMsg += "\n" + Html.fromHtml(item.getName()) + " " + pStartTime + "\n";
                    if (pStopTime != null)
                        timeMsg += "\n" + Html.fromHtml(mContext.getString(R.string.departurecheck_finished)) + " " + pStopTime + "\n";

                    // Calculate and display duration (rounded)
                    Long duration = DrvTaskPdfReportHelper.calculateRoundedDuration(stopTime, startTime);
                    if (duration != null)
                        timeMsg += "\n" + Html.fromHtml(mContext.getString(R.string.departurecheck_duration)) + " " + duration + " " + mContext.getResources().getString(R.string.rlz_label_unit_minute) + "\n";
                }
            } else if (item.getValueType() == ChecklistItem.ValueType.DROPDOWN || item.getValueType() == ChecklistItem.ValueType.DROPDOWN_ADVANCED) {
                String itemValues = item.getValue();
                String itemSelectedValue = "";

                // the selected option is marked with a trailing '*'
                String[] itemArray = itemValues.split(",");
                for (String value : itemArray) {
                    if (value.endsWith("*")) {
                        itemSelectedValue = value.substring(0, value.length() - 1);
                    }
                }

                // The title comes from getDropdownTitle4TextMessage rather than the row label, and
                // the header row itself goes into the PDF list.
                textMsg += "\n" + Html.fromHtml(getDropdownTitle4TextMessage(item.getUniqueId())) + ": " + itemSelectedValue + "\n";
                reportCL.add(item);
            } else {
                // The generic branch first classifies the id and then writes the row. Exact ids
                // are tested before their section prefix, so a minor finding such as 'dc_ar_dach'
                // sets eDach and not eAufbauRahmen. Ids matching none of the tests, such as
                // comments, are only written out.
                String itemId = item.getUniqueId();
                if (itemId.equals("dc_fuehrerhaus_liegeplaetze_gesichert")) {
                    eLiegeplaetzeGesichert = true;
                } else if (itemId.equals("dc_fuehrerhaus_pedale_fussmatten")) {
                    ePedaleFussmatten = true;
                } else if (itemId.equals("dc_fuehrerhaus_fahrerkarte_eg_kontrollgeraet_schaublatt")) {
                    eFahrerkarte = true;
                } else if (itemId.startsWith("dc_fuehrerhaus_")) {
                    eFuehrerhaus = true;
                } else if (itemId.equals("dc_ar_dach")) {
                    eDach = true;
                } else if (itemId.equals("dc_ar_fremdkoerper_unterseite")) {
                    eFremdkoerperUnterseite = true;
                } else if (itemId.startsWith("dc_ar_")) {
                    eAufbauRahmen = true;
                } else if (itemId.equals("dc_tr_aufbau_rahmen_dach")) {
                    eTrDach = true;
                } else if (itemId.equals("dc_tr_aufbau_rahmen_fremdkoerper_unterseite")) {
                    eTrFremdkoerperUnterseite = true;
                } else if (itemId.startsWith("dc_tr_aufbau_rahmen")) {
                    eTrAufbauRahmen = true;
                } else if (itemId.equals("dc_tr_kaelteanlage_tankstand_zu_niedrig")) {
                    eTrTankstandNiedrig = true;
                } else if (itemId.startsWith("dc_tr_kaelteanlage_")) {
                    eTrKaelteanlage = true;
                } else if (itemId.equals("dc_kaelteanlage_tankstand_zu_niedrig")) {
                    eTankstandNiedrig = true;
                } else if (itemId.startsWith("dc_kaelteanlage_")) {
                    eKaelteanlage = true;
                } else if ((itemId.equals("dc_schadenerfassung") || itemId.equals("dc_tr_schadenerfassung"))
                        && !StringUtils.isEmpty(item.getValue())) {
                    // A non-empty truck or trailer damage text forces a NOK result even when no
                    // section was marked faulty.
                    storeProblemReason = true;
                }

                // Because the report build keeps only ticked booleans, apart from the trailer
                // toggle, every other boolean reaching this point is a finding.
                if (item.getValueType() == ChecklistItem.ValueType.BOOLEAN) {
                    if (itemId.equals("dc_trailer")) {
                        String displayValue;
                        // The trailer toggle reaches this point ticked or not and is written as
                        // localized yes or no, with the row itself kept for the PDF.
                        if (item.getBooleanValue() == Boolean.TRUE){
                            displayValue = mContext.getString(R.string.yes);
                        } else {
                            displayValue = mContext.getString(R.string.no);
                        }
                        textMsg += "\n" + Html.fromHtml(item.getName()) + ": " + displayValue + "\n";
                        reportCL.add(item);
                    } else {
                        // A finding is written as its bare name. The PDF list receives a STRING
                        // item with the same id, number and name and an empty value instead of the
                        // boolean row.
                        textMsg += Html.fromHtml(item.getName()) + "\n";
                        // generate FakeItem with value = ""
                        reportCL.add(ChecklistItem.createInstance(itemId, item.getNumber(), item.getName(), ChecklistItem.ValueType.STRING, "", false, null));
                    }
                } else {
                    // Other rows, such as comments or the damage text, are written as label and
                    // value, with a null value shown as empty.
                    String itemValue = item.getValue() != null ? item.getValue() : "";
                    textMsg += "\n" + Html.fromHtml(item.getName()) + ": " + itemValue + "\n";
                    reportCL.add(item);
                }
            }
        }

        // display check start and end time at the end of the text message
        if (startTime != null) {
            // The timing lines go last. timeMsg stays empty unless both times were known.
            textMsg += timeMsg;
        }

        // minor findings (berths, pedals, driver card, roof, underside, tank level) alone raise no alarm
        boolean truckAlert = false;
        // Any faulty safety section raises the truck alarm. Cab, structure and cooling raise it
        // only if something beyond their minor findings is ticked, or nothing is ticked at all.
        // Example: cab set to not-OK with only berths ticked gives no cab alarm, but ticking
        // mirrors too sets eFuehrerhaus and the alarm. Documents and cleanliness never raise it.
        if (mShowBeleuchtung ||
                mShowRaeder ||
                mShowBremsanlage ||
                mShowMotorantrieb ||
                mShowLenkanlage ||
                mShowFahrerassistenzsysteme ||
                (mShowFuehrerhaus && (eFuehrerhaus || !(eLiegeplaetzeGesichert || ePedaleFussmatten || eFahrerkarte))) ||
                (mShowAufbauRahmen && (eAufbauRahmen || !(eDach || eFremdkoerperUnterseite))) ||
                mShowLadungssicherung ||
                mShowSonstigesZubehoer ||
                mShowWinterausruestung ||
                (mShowKaelteanlage && (eKaelteanlage || !eTankstandNiedrig))) {
            truckAlert = true;
        }

        boolean trailerAlert = false;
        // The trailer uses the same rule. Its structure section exempts roof and underside, and
        // its cooling section exempts tank level. Trailer documents and cleanliness never raise
        // the alarm.
        if (mShowTrBeleuchtung ||
                mShowTrRaeder ||
                mShowTrBremsanlage ||
                mShowTrFahrzeugausruestung ||
                (mShowTrAufbauRahmen && (eTrAufbauRahmen || !(eTrDach || eTrFremdkoerperUnterseite))) ||
                mShowTrLadungssicherung ||
                mShowTrSonstigesZubehoer ||
                mShowTrWinterausruestung ||
                (mShowTrKaelteanlage && (eTrKaelteanlage || !eTrTankstandNiedrig))) {
            trailerAlert = true;
        }


        // The result is NOK if an alarm was raised, a documents or cleanliness section was marked
        // faulty, a minor finding was ticked, or damage text was entered; otherwise it is OK.
        // Example: only truck cooling set to not-OK with just tank level ticked gives no alarm but
        // a NOK result. A header left on its placeholder counts as not faulty.
        DriverTask.DriverTaskResult drvTaskRes = truckAlert || mShowFahrzeugDokumente || mShowSauberkeit || eTankstandNiedrig ||
                                                 eLiegeplaetzeGesichert || ePedaleFussmatten || eFahrerkarte || eDach || eFremdkoerperUnterseite ||
                                                 trailerAlert || mShowTrFahrzeugDokumente || mShowTrSauberkeit || eTrTankstandNiedrig ||
                                                 eTrDach || eTrFremdkoerperUnterseite || storeProblemReason
                                                 ? DriverTask.DriverTaskResult.NOK : DriverTask.DriverTaskResult.OK;

        // generate PDF report
        String pathPDF = DrvTaskPdfReportHelper.createPDFReport(mContext, reportCL, mDriverTaskType, DEP_CHECK_REFID_MSG, attachments,
                truckName, trailerName, getDriverNameOrId(mContext, true, true), startTime, stopTime,
                null, null, drvTaskRes
                , 11);

        // The PDF path is wrapped in a list for the attachment helper, which receives the photo
        // attachments collected above together with it. The returned list is what the message
        // content carries as attachments.
        ArrayList<String> pdfPaths = new ArrayList<>();
        pdfPaths.add(pathPDF);
        List<Attachment> directions = AttachmentMetaMsgHelper.buildAttachmentsFromRefIds(attachments, pdfPaths, mContext.getString(R.string.connect_pdf_report), Attachment.attachmentType.document, Attachment.attachmentFileType.pdf);

        // One ALARM event is added per vehicle with an alarm, carrying that vehicle's name, which
        // may be null. The list stays empty when neither alarm is raised, even for a NOK result.
        ArrayList<ExtMessageHelper.DrvTaskMaintenanceEvent> maintenanceEvents = new ArrayList<ExtMessageHelper.DrvTaskMaintenanceEvent>();
        if (truckAlert) {
            // maintenance alarm for the truck
            maintenanceEvents.add(new ExtMessageHelper.DrvTaskMaintenanceEvent(ExtMessageHelper.DrvTaskMaintenanceEvent.levelType.ALARM, truckName));
        }
        if (trailerAlert) {
            // maintenance alarm for the trailer
            maintenanceEvents.add(new ExtMessageHelper.DrvTaskMaintenanceEvent(ExtMessageHelper.DrvTaskMaintenanceEvent.levelType.ALARM, trailerName));
        }
        // The send request is an AppEvent with 'Messages', 'SendExt' and 'REQ', context
        // 'DepCheck'. Its content is the JSON built from the text, the attachments, the task type,
        // the result, the events and both times. RefIdFilter is the shared 'depcheck_' prefix that
        // both photo ref ids start with.
        Messaging.trigger(ETFMessage.subscribedMessage(0, new AppEvent(
            "Messages", "SendExt", "REQ",
            new FvDataList.Builder("List")
            .insertString("Ctx", "DepCheck")
            .insertList(new FvDataList.Builder("Message")
                .insertString("Sender", "you")
                .insertString("Recipient", "1")
                .insertString("Content", ExtMessageHelper.buildJsonStringFromDrvTask(textMsg, (ArrayList<Attachment>) directions, "departure_check", mDriverTaskType, drvTaskRes, maintenanceEvents, startTime, stopTime))
                .insertString("RefIdFilter", DEP_CHECK_REFID_MSG)
            ).toFvList()
        )));
        // reset checklist values and reload checklist
        resetCheckList();
        // The method returns true whatever the PDF path or the message trigger produced, since
        // neither result is checked.
        return true;
    }


    /**
     * Generates CheckList with texts and values of actual page.
     */
    public ArrayList<ChecklistItem> buildActualCheckList(boolean forReport) {
        // Builds either the on-screen list (forReport false) or the report list (forReport true)
        // from mCheckList. Both variants skip closed sections and, without a trailer, all trailer
        // rows. The report variant also keeps only ticked booleans plus the trailer toggle. The
        // method writes into the wrappers as well, and the name presets, trailer value and header
        // descriptions stay set for later builds.
        ArrayList<ChecklistItem> clItems = new ArrayList<>();

        // Asset names are fetched once per build and only for names the driver has not edited. A
        // typed name therefore survives every rebuild until resetCheckList clears the marker.
        String curTruckName = null;
        String curTrailerName = null;
        if (mUpdateAssetsOnOpen) {
            curTruckName = (!mTruckNameChanged ? getAssetName(COUPLED_TRUCK) : null);
            curTrailerName = (!mTrailerNameChanged ? getAssetName(COUPLED_TRAILER) : null);
        }
        // The counter advances for every wrapper, hidden or not, so a row keeps its number
        // whichever sections are open. For example, start_timestamp is 1, vehicleName 2, the
        // documents header 3, its sub-items 4 to 8 and the lighting header 9, even while the
        // document sub-items are hidden.
        int clItemNumber = 0;
        for (final ChecklistItemWrapper clItem: mCheckList) {
            clItemNumber++;
            // A row is dropped when its id carries the sub-item prefix of a closed section, or
            // when there is no trailer and its id starts with 'dc_tr_'. Header ids lack the
            // trailing underscore, so headers stay visible. 'dc_trailer' does not match 'dc_tr_',
            // so the toggle stays visible without a trailer.
            if ((!mShowFahrzeugDokumente && clItem.id.startsWith("dc_fd_")) ||
                (!mShowBeleuchtung && clItem.id.startsWith("dc_beleuchtung_")) ||
                 (!mShowRaeder && clItem.id.startsWith("dc_raeder_")) ||
                 (!mShowBremsanlage && clItem.id.startsWith("dc_bremsanlage_")) ||
                 (!mShowMotorantrieb && clItem.id.startsWith("dc_ma_")) ||
                 (!mShowLenkanlage && clItem.id.startsWith("dc_lenkanlage_")) ||
                 (!mShowFahrerassistenzsysteme && clItem.id.startsWith("dc_fas_")) ||
                 (!mShowFuehrerhaus && clItem.id.startsWith("dc_fuehrerhaus_")) ||
                 (!mShowAufbauRahmen && clItem.id.startsWith("dc_ar_")) ||
                 (!mShowLadungssicherung && clItem.id.startsWith("dc_ladungssicherung_")) ||
                 (!mShowSonstigesZubehoer && clItem.id.startsWith("dc_sz_")) ||
                 (!mShowWinterausruestung && clItem.id.startsWith("dc_winterausruestung_")) ||
                 (!mShowKaelteanlage && clItem.id.startsWith("dc_kaelteanlage_")) ||
                 (!mShowSauberkeit && clItem.id.startsWith("dc_sauberkeit_")) ||
                 (!mShowTrFahrzeugDokumente && clItem.id.startsWith("dc_tr_fd_")) ||
                 (!mShowTrBeleuchtung && clItem.id.startsWith("dc_tr_beleuchtung_")) ||
                 (!mShowTrRaeder && clItem.id.startsWith("dc_tr_raeder_")) ||
                 (!mShowTrBremsanlage && clItem.id.startsWith("dc_tr_bremsanlage_")) ||
                 (!mShowTrFahrzeugausruestung && clItem.id.startsWith("dc_tr_fahrzeugausruestung_")) ||
                 (!mShowTrAufbauRahmen && clItem.id.startsWith("dc_tr_aufbau_rahmen_")) ||
                 (!mShowTrLadungssicherung && clItem.id.startsWith("dc_tr_ladungssicherung_")) ||
                 (!mShowTrSonstigesZubehoer && clItem.id.startsWith("dc_tr_sz_")) ||
                 (!mShowTrWinterausruestung && clItem.id.startsWith("dc_tr_winterausruestung_")) ||
                 (!mShowTrKaelteanlage && clItem.id.startsWith("dc_tr_kaelteanlage_")) ||
                 (!mShowTrSauberkeit && clItem.id.startsWith("dc_tr_sauberkeit_")) ||
                 (!mTrailerExists && clItem.id.startsWith("dc_tr_"))) {
                continue;
            }

            // Per-row adjustments, made only for rows that survived the skip rule.
            switch (clItem.id) {
                case "vehicleName":
                    // assign truck name
                    if (curTruckName != null) {
                        clItem.setValue(curTruckName);
                    }
                    break;
                case "dc_tr_name":
                    // assign trailer name
                    if (mTrailerExists && curTrailerName != null) {
                        clItem.setValue(curTrailerName);
                    }
                    break;
                case "dc_trailer":
                    // Until the driver touches the toggle, its value is set on each build from
                    // whether a trailer asset name was found: 'true' for a non-empty name,
                    // otherwise 'false'.
                    if (!mTrailerAvailableChanged) {
                        // preset trailer availability from the coupled trailer
                        clItem.setValue(!StringUtils.isEmpty(curTrailerName) ? "true" : "false");
                    }
                    // mTrailerExists is recomputed on every build by comparing the toggle's value
                    // resource with the yes string. Because dc_trailer precedes every 'dc_tr_' row
                    // in mCheckList, the skip rule uses the new value for all of them.
                    mTrailerExists = clItem.getValueResId().equals(R.string.yes);

                    break;
                // Header rows of a faulty section get the fault description, using the report
                // wording when forReport is true and the on-screen wording otherwise. Headers of a
                // section that is not faulty get their own description back, so a wrapper does not
                // keep a fault text from an earlier build.
                case "dc_fahrzeugDokumente": {
                    if (mShowFahrzeugDokumente) {
                        clItem.resIdDescription = forReport ? R.string.drvtask_missing_or_faulty : R.string.drvtask_lc_descFault;
                    } else {
                        clItem.resIdDescription = R.string.drvtask_lc_dc_fd_desc;
                    }
                    break;
                }
                case "dc_beleuchtung": {
                    if (mShowBeleuchtung) {
                        clItem.resIdDescription = forReport ? R.string.drvtask_missing_or_faulty : R.string.drvtask_lc_descFault;
                    } else {
                        clItem.resIdDescription = R.string.depcheck_lighting_desc;
                    }
                    break;
                }
                case "dc_raeder": {
                    if (mShowRaeder) {
                        clItem.resIdDescription = forReport ? R.string.drvtask_missing_or_faulty : R.string.drvtask_lc_descFault;
                    } else {
                        clItem.resIdDescription = R.string.depcheck_wheels_desc;
                    }
                    break;
                }
                case "dc_bremsanlage": {
                    if (mShowBremsanlage) {
                        clItem.resIdDescription = forReport ? R.string.drvtask_missing_or_faulty : R.string.drvtask_lc_descFault;
                    } else {
                        clItem.resIdDescription = R.string.depcheck_brake_system_desc;
                    }
                    break;
                }
                case "dc_motorantrieb": {
                    if (mShowMotorantrieb) {
                        clItem.resIdDescription = forReport ? R.string.drvtask_missing_or_faulty : R.string.drvtask_lc_descFault;
                    } else {
                        clItem.resIdDescription = R.string.depcheck_engine_desc;
                    }
                    break;
                }
                case "dc_lenkanlage": {
                    if (mShowLenkanlage) {
                        clItem.resIdDescription = forReport ? R.string.drvtask_missing_or_faulty : R.string.drvtask_lc_descFault;
                    } else {
                        clItem.resIdDescription = R.string.depcheck_steering_system_desc;
                    }
                    break;
                }
                case "dc_fahrerassistenzsysteme": {
                    if (mShowFahrerassistenzsysteme) {
                        clItem.resIdDescription = forReport ? R.string.drvtask_missing_or_faulty : R.string.drvtask_lc_descFault;
                    } else {
                        clItem.resIdDescription = R.string.depcheck_driver_assistance_systems_desc;
                    }
                    break;
                }
                case "dc_fuehrerhaus": {
                    if (mShowFuehrerhaus) {
                        clItem.resIdDescription = forReport ? R.string.drvtask_missing_or_faulty : R.string.drvtask_lc_descFault;
                    } else {
                        clItem.resIdDescription = R.string.depcheck_drivers_cab_desc;
                    }
                    break;
                }
                case "dc_aufbau_rahmen": {
                    if (mShowAufbauRahmen) {
                        clItem.resIdDescription = forReport ? R.string.drvtask_missing_or_faulty : R.string.drvtask_lc_descFault;
                    } else {
                        clItem.resIdDescription = R.string.depcheck_structure_desc;
                    }
                    break;
                }
                case "dc_ladungssicherung": {
                    if (mShowLadungssicherung) {
                        clItem.resIdDescription = forReport ? R.string.drvtask_missing_or_faulty : R.string.drvtask_lc_descFault;
                    } else {
                        clItem.resIdDescription = R.string.depcheck_load_securing_desc;
                    }
                    break;
                }
                case "dc_sonstiges_zubehoer": {
                    if (mShowSonstigesZubehoer) {
                        clItem.resIdDescription = forReport ? R.string.drvtask_missing_or_faulty : R.string.drvtask_lc_descFault;
                    } else {
                        clItem.resIdDescription = R.string.depcheck_other_accessories_desc;
                    }
                    break;
                }
                case "dc_winterausruestung": {
                    if (mShowWinterausruestung) {
                        clItem.resIdDescription = forReport ? R.string.drvtask_missing_or_faulty : R.string.drvtask_lc_descFault;
                    } else {
                        clItem.resIdDescription = R.string.depcheck_winter_equipment_desc;
                    }
                    break;
                }
                case "dc_kaelteanlage": {
                    if (mShowKaelteanlage) {
                        clItem.resIdDescription = forReport ? R.string.drvtask_missing_or_faulty : R.string.drvtask_lc_descFault;
                    } else {
                        clItem.resIdDescription = R.string.depcheck_cooling_desc;
                    }
                    break;
                }
                case "dc_sauberkeit": {
                    if (mShowSauberkeit) {
                        clItem.resIdDescription = forReport ? R.string.drvtask_missing_or_faulty : R.string.drvtask_lc_descFault;
                    } else {
                        clItem.resIdDescription = R.string.depcheck_cleanliness_desc;
                    }
                    break;
                }
                // Trailer headers follow the same rule and are reached only while mTrailerExists
                // is true.
                case "dc_tr_fahrzeugDokumente": {
                    if (mShowTrFahrzeugDokumente) {
                        clItem.resIdDescription = forReport ? R.string.drvtask_missing_or_faulty : R.string.drvtask_lc_descFault;
                    } else {
                        clItem.resIdDescription = R.string.depcheck_vehicle_registration_card_trailer_desc;
                    }
                    break;
                }
                case "dc_tr_beleuchtung": {
                    if (mShowTrBeleuchtung) {
                        clItem.resIdDescription = forReport ? R.string.drvtask_missing_or_faulty : R.string.drvtask_lc_descFault;
                    } else {
                        clItem.resIdDescription = R.string.depcheck_lighting_trailer_desc;
                    }
                    break;
                }
                // The wheels, load securing, accessories, winter, cooling and cleanliness headers
                // of the trailer restore the same descriptions as their truck counterparts.
                // Documents, lighting, brakes and structure have trailer-specific descriptions.
                case "dc_tr_raeder": {
                    if (mShowTrRaeder) {
                        clItem.resIdDescription = forReport ? R.string.drvtask_missing_or_faulty : R.string.drvtask_lc_descFault;
                    } else {
                        clItem.resIdDescription = R.string.depcheck_wheels_desc;
                    }
                    break;
                }
                case "dc_tr_bremsanlage": {
                    if (mShowTrBremsanlage) {
                        clItem.resIdDescription = forReport ? R.string.drvtask_missing_or_faulty : R.string.drvtask_lc_descFault;
                    } else {
                        clItem.resIdDescription = R.string.depcheck_brake_system_trailer_desc;
                    }
                    break;
                }
                case "dc_tr_fahrzeugausruestung": {
                    if (mShowTrFahrzeugausruestung) {
                        clItem.resIdDescription = forReport ? R.string.drvtask_missing_or_faulty : R.string.drvtask_lc_descFault;
                    } else {
                        clItem.resIdDescription = R.string.depcheck_vehicle_equipment_desc;
                    }
                    break;
                }
                case "dc_tr_aufbau_rahmen": {
                    if (mShowTrAufbauRahmen) {
                        clItem.resIdDescription = forReport ? R.string.drvtask_missing_or_faulty : R.string.drvtask_lc_descFault;
                    } else {
                        clItem.resIdDescription = R.string.depcheck_structure_trailer_desc;
                    }
                    break;
                }
                case "dc_tr_ladungssicherung": {
                    if (mShowTrLadungssicherung) {
                        clItem.resIdDescription = forReport ? R.string.drvtask_missing_or_faulty : R.string.drvtask_lc_descFault;
                    } else {
                        clItem.resIdDescription = R.string.depcheck_load_securing_desc;
                    }
                    break;
                }
                case "dc_tr_sonstiges_zubehoer": {
                    if (mShowTrSonstigesZubehoer) {
                        clItem.resIdDescription = forReport ? R.string.drvtask_missing_or_faulty : R.string.drvtask_lc_descFault;
                    } else {
                        clItem.resIdDescription = R.string.depcheck_other_accessories_desc;
                    }
                    break;
                }
                case "dc_tr_winterausruestung": {
                    if (mShowTrWinterausruestung) {
                        clItem.resIdDescription = forReport ? R.string.drvtask_missing_or_faulty : R.string.drvtask_lc_descFault;
                    } else {
                        clItem.resIdDescription = R.string.depcheck_winter_equipment_desc;
                    }
                    break;
                }
                case "dc_tr_kaelteanlage": {
                    if (mShowTrKaelteanlage) {
                        clItem.resIdDescription = forReport ? R.string.drvtask_missing_or_faulty : R.string.drvtask_lc_descFault;
                    } else {
                        clItem.resIdDescription = R.string.depcheck_cooling_desc;
                    }
                    break;
                }
                case "dc_tr_sauberkeit": {
                    if (mShowTrSauberkeit) {
                        clItem.resIdDescription = forReport ? R.string.drvtask_missing_or_faulty : R.string.drvtask_lc_descFault;
                    } else {
                        clItem.resIdDescription = R.string.depcheck_cleanliness_desc;
                    }
                    break;
                }
            }

            // In the report list a boolean sub-item appears only when ticked, which lets
            // handleStatusChange treat every such boolean as a finding. The trailer toggle is
            // exempt so that its yes or no reaches the report. Screen rows and non-boolean report
            // rows use the two-argument createCLI, while ticked report booleans use the
            // one-argument form.
            if (forReport && clItem.getValueType() == ChecklistItem.ValueType.BOOLEAN && !clItem.id.equals("dc_trailer")) {
                // for reports add only checked items to the list
                if (clItem.getBooleanValue() == Boolean.TRUE) {
                    clItems.add(clItem.createCLI(clItemNumber));
                }
            } else {
                clItems.add(clItem.createCLI(clItemNumber, true));
            }
        }
        return clItems;
    }

    /**
     * Maps a header row id to the section title used in the text message. Trailer headers reuse
     * the truck titles, except trailer documents, which use its own string. Any other id yields
     * 'n/a'.
     */
    private String getDropdownTitle4TextMessage(String id) {
        String result = "n/a";

        int dropdownResId = 0;
        switch (id) {
            case "dc_fahrzeugDokumente": dropdownResId = R.string.depcheck_vehicle_documents; break;
            case "dc_beleuchtung": dropdownResId = R.string.depcheck_lighting; break;
            case "dc_raeder": dropdownResId = R.string.depcheck_wheels; break;
            case "dc_bremsanlage": dropdownResId = R.string.depcheck_brake_system; break;
            case "dc_motorantrieb": dropdownResId = R.string.depcheck_engine; break;
            case "dc_lenkanlage": dropdownResId = R.string.depcheck_steering_system; break;
            case "dc_fahrerassistenzsysteme": dropdownResId = R.string.depcheck_steering_system_driver_assistance_systems; break;
            case "dc_fuehrerhaus": dropdownResId = R.string.depcheck_drivers_cab; break;
            case "dc_aufbau_rahmen": dropdownResId = R.string.depcheck_structure; break;
            case "dc_ladungssicherung": dropdownResId = R.string.depcheck_load_securing; break;
            case "dc_sonstiges_zubehoer": dropdownResId = R.string.depcheck_other_accessories; break;
            case "dc_winterausruestung": dropdownResId = R.string.depcheck_winter_equipment; break;
            case "dc_kaelteanlage": dropdownResId = R.string.depcheck_cooling; break;
            case "dc_sauberkeit": dropdownResId = R.string.depcheck_cleanliness; break;
            case "dc_tr_fahrzeugDokumente": dropdownResId = R.string.drvtask_lc_dc_tr_fd; break;
            case "dc_tr_beleuchtung": dropdownResId = R.string.depcheck_lighting; break;
            case "dc_tr_raeder": dropdownResId = R.string.depcheck_wheels; break;
            case "dc_tr_bremsanlage": dropdownResId = R.string.depcheck_brake_system; break;
            case "dc_tr_fahrzeugausruestung": dropdownResId = R.string.depcheck_vehicle_equipment; break;
            case "dc_tr_aufbau_rahmen": dropdownResId = R.string.depcheck_structure; break;
            case "dc_tr_ladungssicherung": dropdownResId = R.string.depcheck_load_securing; break;
            case "dc_tr_sonstiges_zubehoer": dropdownResId = R.string.depcheck_other_accessories; break;
            case "dc_tr_winterausruestung": dropdownResId = R.string.depcheck_winter_equipment; break;
            case "dc_tr_kaelteanlage": dropdownResId = R.string.depcheck_cooling; break;
            case "dc_tr_sauberkeit": dropdownResId = R.string.depcheck_cleanliness; break;
        }
        // Android resource ids are never 0, so 0 here means no case matched and the 'n/a' default
        // stays.
        if(dropdownResId != 0) {
            result = mContext.getString(dropdownResId);
        }

        return result;
    }

    /**
     * Builds the fixed row list once. Its order is the display order, the numbering used by
     * buildActualCheckList and the order of the text message. Every sub-item id must start with
     * the prefix that its section's filters test, and dc_trailer must stay ahead of all 'dc_tr_'
     * rows.
     */
    private void initCheckList() {
        mCheckList = new ArrayList<>();
        ChecklistItemWrapper clItem;
        // Option sets for the header dropdowns. The longer one adds a not-relevant choice and is
        // used only by the winter equipment and cooling sections of truck and trailer. Only the
        // not-OK choice opens a section.
        int [] valuesWithoutNotRelevant = new int [] {R.string.spinner_please_select_option, R.string.spinner_ok, R.string.spinner_nok};
        int [] valuesWithNotRelevant = new int [] {R.string.spinner_please_select_option, R.string.spinner_ok, R.string.spinner_nok, R.string.spinner_not_relevant};

        // start time as the first row
        clItem = new ChecklistItemWrapper("start_timestamp", R.string.departurecheck_started, 0, ChecklistItem.ValueType.SET_TIME, null, true, null, mContext);
        mCheckList.add(clItem);

        // Truck name row. buildActualCheckList fills it from the coupled truck asset until the
        // driver edits it.
        clItem = new ChecklistItemWrapper("vehicleName", R.string.vehicleName, 0, ChecklistItem.ValueType.STRING, null, true, null, mContext);
        mCheckList.add(clItem);

        // Each section starts with a DROPDOWN_ADVANCED header carrying a description resource that
        // buildActualCheckList swaps for the fault text while the section is faulty.
        // handleChecklistItem sets the section flag from this header's choice.
        clItem = new ChecklistItemWrapper("dc_fahrzeugDokumente", R.string.depcheck_vehicle_documents, R.string.drvtask_lc_dc_fd_desc, ChecklistItem.ValueType.DROPDOWN_ADVANCED, null, true, valuesWithoutNotRelevant, mContext);
        mCheckList.add(clItem);

        // Sub-items are BOOLEAN rows starting at 'false'. Their 'dc_fd_' prefix ties them to the
        // documents header in both filters. Like every documents finding, they make the result NOK
        // but never raise an alarm.
        clItem = new ChecklistItemWrapper("dc_fd_fahrzeugausweis", R.string.drvtask_lc_dc_fd1, 0, ChecklistItem.ValueType.BOOLEAN, "false", false, null, mContext);
        mCheckList.add(clItem);

        clItem = new ChecklistItemWrapper("dc_fd_tachopruefbericht", R.string.drvtask_lc_dc_fd2, 0, ChecklistItem.ValueType.BOOLEAN, "false", false, null, mContext);
        mCheckList.add(clItem);

        clItem = new ChecklistItemWrapper("dc_fd_grueneVersicherungskarte", R.string.drvtask_lc_dc_fd3, 0, ChecklistItem.ValueType.BOOLEAN, "false", false, null, mContext);
        mCheckList.add(clItem);

        clItem = new ChecklistItemWrapper("dc_fd_leerfahrtenbewilligung", R.string.drvtask_lc_dc_fd4, 0, ChecklistItem.ValueType.BOOLEAN, "false", false, null, mContext);
        mCheckList.add(clItem);

        clItem = new ChecklistItemWrapper("dc_fd_europaeischesUnfallprotokoll", R.string.drvtask_lc_dc_fd5, 0, ChecklistItem.ValueType.BOOLEAN, "false", false, null, mContext);
        mCheckList.add(clItem);

        // Lighting section, prefix 'dc_beleuchtung_'. Marking this header faulty raises a truck
        // alarm on submission, whether or not any box is ticked.
        clItem = new ChecklistItemWrapper("dc_beleuchtung", R.string.depcheck_lighting, R.string.depcheck_lighting_desc, ChecklistItem.ValueType.DROPDOWN_ADVANCED, null, true, valuesWithoutNotRelevant, mContext);
        mCheckList.add(clItem);

        clItem = new ChecklistItemWrapper("dc_beleuchtung_scheinwerfer", R.string.depcheck_lighting_headlights, 0, ChecklistItem.ValueType.BOOLEAN, "false", false, null, mContext);
        mCheckList.add(clItem);

        clItem = new ChecklistItemWrapper("dc_beleuchtung_begrenzungsleuchten", R.string.depcheck_lighting_markerlights, 0, ChecklistItem.ValueType.BOOLEAN, "false", false, null, mContext);
        mCheckList.add(clItem);

        clItem = new ChecklistItemWrapper("dc_beleuchtung_blinker_warnblinkanlage", R.string.depcheck_lighting_indicator, 0, ChecklistItem.ValueType.BOOLEAN, "false", false, null, mContext);
        mCheckList.add(clItem);

        clItem = new ChecklistItemWrapper("dc_beleuchtung_nebelscheinwerfer", R.string.depcheck_lighting_foglights, 0, ChecklistItem.ValueType.BOOLEAN, "false", false, null, mContext);
        mCheckList.add(clItem);

        clItem = new ChecklistItemWrapper("dc_beleuchtung_umrissleuchten", R.string.depcheck_lighting_clearancelights, 0, ChecklistItem.ValueType.BOOLEAN, "false", false, null, mContext);
        mCheckList.add(clItem);

        clItem = new ChecklistItemWrapper("dc_beleuchtung_rueckstrahler", R.string.depcheck_lighting_reflectors, 0, ChecklistItem.ValueType.BOOLEAN, "false", false, null, mContext);
        mCheckList.add(clItem);

        clItem = new ChecklistItemWrapper("dc_beleuchtung_tagfahrlicht", R.string.depcheck_lighting_daytime_running_light, 0, ChecklistItem.ValueType.BOOLEAN, "false", false, null, mContext);
        mCheckList.add(clItem);

        clItem = new ChecklistItemWrapper("dc_beleuchtung_bremsleuchten", R.string.depcheck_lighting_brake_lights, 0, ChecklistItem.ValueType.BOOLEAN, "false", false, null, mContext);
        mCheckList.add(clItem);

        clItem = new ChecklistItemWrapper("dc_beleuchtung_schlussleuchten", R.string.depcheck_lighting_tail_lights, 0, ChecklistItem.ValueType.BOOLEAN, "false", false, null, mContext);
        mCheckList.add(clItem);

        clItem = new ChecklistItemWrapper("dc_beleuchtung_nummernschildbeleuchtung", R.string.depcheck_lighting_licence_plate_illumination, 0, ChecklistItem.ValueType.BOOLEAN, "false", false, null, mContext);
        mCheckList.add(clItem);

        clItem = new ChecklistItemWrapper("dc_beleuchtung_parkleuchten", R.string.depcheck_lighting_parking_lights, 0, ChecklistItem.ValueType.BOOLEAN, "false", false, null, mContext);
        mCheckList.add(clItem);

        clItem = new ChecklistItemWrapper("dc_beleuchtung_warnleuchten", R.string.depcheck_lighting_warning_lights, 0, ChecklistItem.ValueType.BOOLEAN, "false", false, null, mContext);
        mCheckList.add(clItem);

        // Wheels section, prefix 'dc_raeder_'. Marking it faulty raises a truck alarm.
        clItem = new ChecklistItemWrapper("dc_raeder", R.string.depcheck_wheels, R.string.depcheck_wheels_desc, ChecklistItem.ValueType.DROPDOWN_ADVANCED, null, true, valuesWithoutNotRelevant, mContext);
        mCheckList.add(clItem);

        clItem = new ChecklistItemWrapper("dc_raeder_felgen", R.string.depcheck_wheels_rims, 0, ChecklistItem.ValueType.BOOLEAN, "false", false, null, mContext);
        mCheckList.add(clItem);

        clItem = new ChecklistItemWrapper("dc_raeder_winterreifen", R.string.depcheck_wheels_winter_tyres, 0, ChecklistItem.ValueType.BOOLEAN, "false", false, null, mContext);
        mCheckList.add(clItem);

        clItem = new ChecklistItemWrapper("dc_raeder_reifenzustand", R.string.depcheck_wheels_tire_condition, 0, ChecklistItem.ValueType.BOOLEAN, "false", false, null, mContext);
        mCheckList.add(clItem);

        clItem = new ChecklistItemWrapper("dc_raeder_sichtpruefung", R.string.depcheck_wheels_visual_inspection, 0, ChecklistItem.ValueType.BOOLEAN, "false", false, null, mContext);
        mCheckList.add(clItem);

        clItem = new ChecklistItemWrapper("dc_raeder_ventilklappen", R.string.depcheck_wheels_valve_flaps, 0, ChecklistItem.ValueType.BOOLEAN, "false", false, null, mContext);
        mCheckList.add(clItem);

        clItem = new ChecklistItemWrapper("dc_raeder_fremdkoerper", R.string.depcheck_wheels_foreign_objects, 0, ChecklistItem.ValueType.BOOLEAN, "false", false, null, mContext);
        mCheckList.add(clItem);

        // Brake section, prefix 'dc_bremsanlage_'. Marking it faulty raises a truck alarm.
        clItem = new ChecklistItemWrapper("dc_bremsanlage", R.string.depcheck_brake_system, R.string.depcheck_brake_system_desc, ChecklistItem.ValueType.DROPDOWN_ADVANCED, null, true, valuesWithoutNotRelevant, mContext);
        mCheckList.add(clItem);

        clItem = new ChecklistItemWrapper("dc_bremsanlage_bremsfluessigkeit", R.string.depcheck_brake_system_brake_fluid, 0, ChecklistItem.ValueType.BOOLEAN, "false", false, null, mContext);
        mCheckList.add(clItem);

        clItem = new ChecklistItemWrapper("dc_bremsanlage_kontrolleinrichtungen", R.string.depcheck_brake_system_control_devices, 0, ChecklistItem.ValueType.BOOLEAN, "false", false, null, mContext);
        mCheckList.add(clItem);

        clItem = new ChecklistItemWrapper("dc_bremsanlage_frostschutz", R.string.depcheck_brake_system_frost_protection, 0, ChecklistItem.ValueType.BOOLEAN, "false", false, null, mContext);
        mCheckList.add(clItem);

        clItem = new ChecklistItemWrapper("dc_bremsanlage_luftbehaelter", R.string.depcheck_brake_system_air_tanks, 0, ChecklistItem.ValueType.BOOLEAN, "false", false, null, mContext);
        mCheckList.add(clItem);

        clItem = new ChecklistItemWrapper("dc_bremsanlage_feststellbremse", R.string.depcheck_brake_system_parking_brake, 0, ChecklistItem.ValueType.BOOLEAN, "false", false, null, mContext);
        mCheckList.add(clItem);

        clItem = new ChecklistItemWrapper("dc_bremsanlage_bremsdruck_warnanzeige", R.string.depcheck_brake_system_brake_pressure, 0, ChecklistItem.ValueType.BOOLEAN, "false", false, null, mContext);
        mCheckList.add(clItem);

        // Engine section with the short prefix 'dc_ma_', which must match the filters in
        // buildActualCheckList and handleStatusChange.
        clItem = new ChecklistItemWrapper("dc_motorantrieb", R.string.depcheck_engine, R.string.depcheck_engine_desc, ChecklistItem.ValueType.DROPDOWN_ADVANCED, null, true, valuesWithoutNotRelevant, mContext);
        mCheckList.add(clItem);

        clItem = new ChecklistItemWrapper("dc_ma_motoroel", R.string.depcheck_engine_oil, 0, ChecklistItem.ValueType.BOOLEAN, "false", false, null, mContext);
        mCheckList.add(clItem);

        clItem = new ChecklistItemWrapper("dc_ma_keilriemen", R.string.depcheck_engine_v_belt, 0, ChecklistItem.ValueType.BOOLEAN, "false", false, null, mContext);
        mCheckList.add(clItem);

        clItem = new ChecklistItemWrapper("dc_ma_kraftstoffreserven", R.string.depcheck_engine_fuel_reserves, 0, ChecklistItem.ValueType.BOOLEAN, "false", false, null, mContext);
        mCheckList.add(clItem);

        // Steering section, prefix 'dc_lenkanlage_'. Marking it faulty raises a truck alarm.
        clItem = new ChecklistItemWrapper("dc_lenkanlage", R.string.depcheck_steering_system, R.string.depcheck_steering_system_desc, ChecklistItem.ValueType.DROPDOWN_ADVANCED, null, true, valuesWithoutNotRelevant, mContext);
        mCheckList.add(clItem);

        clItem = new ChecklistItemWrapper("dc_lenkanlage_lenkspiel", R.string.depcheck_steering_system_steering_play, 0, ChecklistItem.ValueType.BOOLEAN, "false", false, null, mContext);
        mCheckList.add(clItem);

        clItem = new ChecklistItemWrapper("dc_lenkanlage_hydro_servolenkung", R.string.depcheck_steering_system_hydro_power_steering, 0, ChecklistItem.ValueType.BOOLEAN, "false", false, null, mContext);
        mCheckList.add(clItem);

        clItem = new ChecklistItemWrapper("dc_lenkanlage_bedienbarkeit", R.string.depcheck_steering_system_operability, 0, ChecklistItem.ValueType.BOOLEAN, "false", false, null, mContext);
        mCheckList.add(clItem);

        // Driver assistance section with the short prefix 'dc_fas_'. Marking it faulty raises a
        // truck alarm.
        clItem = new ChecklistItemWrapper("dc_fahrerassistenzsysteme", R.string.depcheck_steering_system_driver_assistance_systems, R.string.depcheck_driver_assistance_systems_desc, ChecklistItem.ValueType.DROPDOWN_ADVANCED, null, true, valuesWithoutNotRelevant, mContext);
        mCheckList.add(clItem);

        clItem = new ChecklistItemWrapper("dc_fas_kontrolleinrichtungen", R.string.depcheck_steering_system_control_devices, 0, ChecklistItem.ValueType.BOOLEAN, "false", false, null, mContext);
        mCheckList.add(clItem);

        clItem = new ChecklistItemWrapper("dc_fas_betriebsbereit", R.string.depcheck_steering_system_all_das_ready, 0, ChecklistItem.ValueType.BOOLEAN, "false", false, null, mContext);
        mCheckList.add(clItem);

        // Cab section, prefix 'dc_fuehrerhaus_'. Its first five sub-items count as general cab
        // findings that raise the alarm.
        clItem = new ChecklistItemWrapper("dc_fuehrerhaus", R.string.depcheck_drivers_cab, R.string.depcheck_drivers_cab_desc, ChecklistItem.ValueType.DROPDOWN_ADVANCED, null, true, valuesWithoutNotRelevant, mContext);
        mCheckList.add(clItem);

        clItem = new ChecklistItemWrapper("dc_fuehrerhaus_au\u00dfen_innenspiegel", R.string.depcheck_drivers_cab_mirrors, 0, ChecklistItem.ValueType.BOOLEAN, "false", false, null, mContext);
        mCheckList.add(clItem);

        clItem = new ChecklistItemWrapper("dc_fuehrerhaus_scheinwerfer_wasch_anlage", R.string.depcheck_drivers_cab_headlight, 0, ChecklistItem.ValueType.BOOLEAN, "false", false, null, mContext);
        mCheckList.add(clItem);

        clItem = new ChecklistItemWrapper("dc_fuehrerhaus_sichtfeld_einschraenkungen", R.string.depcheck_drivers_cab_vision_restrictions, 0, ChecklistItem.ValueType.BOOLEAN, "false", false, null, mContext);
        mCheckList.add(clItem);

        clItem = new ChecklistItemWrapper("dc_fuehrerhaus_hupe_kontrollleuchten", R.string.depcheck_drivers_cab_horn_indicator, 0, ChecklistItem.ValueType.BOOLEAN, "false", false, null, mContext);
        mCheckList.add(clItem);

        clItem = new ChecklistItemWrapper("dc_fuehrerhaus_sitz_kopfstuetze_lenkrad_gurt", R.string.depcheck_drivers_cab_seat_headrest_steering_belt, 0, ChecklistItem.ValueType.BOOLEAN, "false", false, null, mContext);
        mCheckList.add(clItem);

        // This row and the next two are minor cab findings that handleStatusChange recognises by
        // exact id. Renaming one would move it into the general cab flag and make it raise an
        // alarm.
        clItem = new ChecklistItemWrapper("dc_fuehrerhaus_liegeplaetze_gesichert", R.string.depcheck_drivers_cab_berths, 0, ChecklistItem.ValueType.BOOLEAN, "false", false, null, mContext);
        mCheckList.add(clItem);

        clItem = new ChecklistItemWrapper("dc_fuehrerhaus_pedale_fussmatten", R.string.depcheck_drivers_cab_pedals, 0, ChecklistItem.ValueType.BOOLEAN, "false", false, null, mContext);
        mCheckList.add(clItem);

        clItem = new ChecklistItemWrapper("dc_fuehrerhaus_fahrerkarte_eg_kontrollgeraet_schaublatt", R.string.depcheck_drivers_cab_driver_card, 0, ChecklistItem.ValueType.BOOLEAN, "false", false, null, mContext);
        mCheckList.add(clItem);

        // Structure section, prefix 'dc_ar_'. Roof and underside below are minor findings
        // recognised by exact id.
        clItem = new ChecklistItemWrapper("dc_aufbau_rahmen", R.string.depcheck_structure, R.string.depcheck_structure_desc, ChecklistItem.ValueType.DROPDOWN_ADVANCED, null, true, valuesWithoutNotRelevant, mContext);
        mCheckList.add(clItem);

        clItem = new ChecklistItemWrapper("dc_ar_amtliche_schilder", R.string.depcheck_structure_lic_plates, 0, ChecklistItem.ValueType.BOOLEAN, "false", false, null, mContext);
        mCheckList.add(clItem);

        clItem = new ChecklistItemWrapper("dc_ar_griffe_halterungen", R.string.depcheck_structure_handles, 0, ChecklistItem.ValueType.BOOLEAN, "false", false, null, mContext);
        mCheckList.add(clItem);

        clItem = new ChecklistItemWrapper("dc_ar_tueren_motorhaube", R.string.depcheck_structure_doors, 0, ChecklistItem.ValueType.BOOLEAN, "false", false, null, mContext);
        mCheckList.add(clItem);

        clItem = new ChecklistItemWrapper("dc_ar_dach", R.string.depcheck_structure_roof, 0, ChecklistItem.ValueType.BOOLEAN, "false", false, null, mContext);
        mCheckList.add(clItem);

        clItem = new ChecklistItemWrapper("dc_ar_fremdkoerper_unterseite", R.string.depcheck_structure_foreign_objects, 0, ChecklistItem.ValueType.BOOLEAN, "false", false, null, mContext);
        mCheckList.add(clItem);

        // Load securing section, prefix 'dc_ladungssicherung_'. Marking it faulty raises a truck
        // alarm.
        clItem = new ChecklistItemWrapper("dc_ladungssicherung", R.string.depcheck_load_securing, R.string.depcheck_load_securing_desc, ChecklistItem.ValueType.DROPDOWN_ADVANCED, null, true, valuesWithoutNotRelevant, mContext);
        mCheckList.add(clItem);

        clItem = new ChecklistItemWrapper("dc_ladungssicherung_sicherungseinrichtungen", R.string.depcheck_load_securing_safety_devices, 0, ChecklistItem.ValueType.BOOLEAN, "false", false, null, mContext);
        mCheckList.add(clItem);

        clItem = new ChecklistItemWrapper("dc_ladungssicherung_verteilung_sicherung", R.string.depcheck_load_securing_distributing, 0, ChecklistItem.ValueType.BOOLEAN, "false", false, null, mContext);
        mCheckList.add(clItem);

        clItem = new ChecklistItemWrapper("dc_ladungssicherung_kipp_behaelter_container", R.string.depcheck_load_securing_container, 0, ChecklistItem.ValueType.BOOLEAN, "false", false, null, mContext);
        mCheckList.add(clItem);

        clItem = new ChecklistItemWrapper("dc_ladungssicherung_verstauung_ersatzreifen", R.string.depcheck_load_securing_spare_tires, 0, ChecklistItem.ValueType.BOOLEAN, "false", false, null, mContext);
        mCheckList.add(clItem);

        clItem = new ChecklistItemWrapper("dc_ladungssicherung_verschluss_absperreinrichtungen", R.string.depcheck_load_securing_locking, 0, ChecklistItem.ValueType.BOOLEAN, "false", false, null, mContext);
        mCheckList.add(clItem);

        // Accessories section with the short prefix 'dc_sz_'. Marking it faulty raises a truck
        // alarm.
        clItem = new ChecklistItemWrapper("dc_sonstiges_zubehoer", R.string.depcheck_other_accessories, R.string.depcheck_other_accessories_desc, ChecklistItem.ValueType.DROPDOWN_ADVANCED, null, true, valuesWithoutNotRelevant, mContext);
        mCheckList.add(clItem);

        clItem = new ChecklistItemWrapper("dc_sz_bremskeile", R.string.depcheck_other_accessories_wedges, 0, ChecklistItem.ValueType.BOOLEAN, "false", false, null, mContext);
        mCheckList.add(clItem);

        clItem = new ChecklistItemWrapper("dc_sz_warndreieck", R.string.depcheck_other_accessories_warning, 0, ChecklistItem.ValueType.BOOLEAN, "false", false, null, mContext);
        mCheckList.add(clItem);

        clItem = new ChecklistItemWrapper("dc_sz_verbandskasten", R.string.depcheck_other_accessories_first_aid_kit, 0, ChecklistItem.ValueType.BOOLEAN, "false", false, null, mContext);
        mCheckList.add(clItem);

        clItem = new ChecklistItemWrapper("dc_sz_betriebsanleitungen", R.string.depcheck_other_accessories_manuals, 0, ChecklistItem.ValueType.BOOLEAN, "false", false, null, mContext);
        mCheckList.add(clItem);

        clItem = new ChecklistItemWrapper("dc_sz_feuerloescher", R.string.depcheck_other_accessories_fire_extinguisher, 0, ChecklistItem.ValueType.BOOLEAN, "false", false, null, mContext);
        mCheckList.add(clItem);

        clItem = new ChecklistItemWrapper("dc_sz_gefahrgutausruestung", R.string.depcheck_other_accessories_other_equipment, 0, ChecklistItem.ValueType.BOOLEAN, "false", false, null, mContext);
        mCheckList.add(clItem);

        clItem = new ChecklistItemWrapper("dc_sz_tachograph_ersatzrolle", R.string.depcheck_other_accessories_tachograph, 0, ChecklistItem.ValueType.BOOLEAN, "false", false, null, mContext);
        mCheckList.add(clItem);

        // Winter equipment offers the not-relevant choice, which, like OK, leaves the section
        // closed.
        clItem = new ChecklistItemWrapper("dc_winterausruestung", R.string.depcheck_winter_equipment, R.string.depcheck_winter_equipment_desc, ChecklistItem.ValueType.DROPDOWN_ADVANCED, null, true, valuesWithNotRelevant, mContext);
        mCheckList.add(clItem);

        clItem = new ChecklistItemWrapper("dc_winterausruestung_enteisungsmittel", R.string.depcheck_winter_equipment_de_icing_agent, 0, ChecklistItem.ValueType.BOOLEAN, "false", false, null, mContext);
        mCheckList.add(clItem);

        clItem = new ChecklistItemWrapper("dc_winterausruestung_streusalz", R.string.depcheck_winter_equipment_road_salt, 0, ChecklistItem.ValueType.BOOLEAN, "false", false, null, mContext);
        mCheckList.add(clItem);

        clItem = new ChecklistItemWrapper("dc_winterausruestung_schneeketten", R.string.depcheck_winter_equipment_snow_chains, 0, ChecklistItem.ValueType.BOOLEAN, "false", false, null, mContext);
        mCheckList.add(clItem);

        clItem = new ChecklistItemWrapper("dc_winterausruestung_schaufel_besen", R.string.depcheck_winter_equipment_shovel_broom, 0, ChecklistItem.ValueType.BOOLEAN, "false", false, null, mContext);
        mCheckList.add(clItem);

        // Cooling section, also with the not-relevant choice. The tank-level row is a minor
        // finding recognised by exact id, while the other two rows raise the alarm.
        clItem = new ChecklistItemWrapper("dc_kaelteanlage", R.string.depcheck_cooling, R.string.depcheck_cooling_desc, ChecklistItem.ValueType.DROPDOWN_ADVANCED, null, true, valuesWithNotRelevant, mContext);
        mCheckList.add(clItem);

        clItem = new ChecklistItemWrapper("dc_kaelteanlage_tankstand_zu_niedrig", R.string.depcheck_cooling_tank_level, 0, ChecklistItem.ValueType.BOOLEAN, "false", false, null, mContext);
        mCheckList.add(clItem);

        clItem = new ChecklistItemWrapper("dc_kaelteanlage_fehler_liegt_vor", R.string.depcheck_cooling_error, 0, ChecklistItem.ValueType.BOOLEAN, "false", false, null, mContext);
        mCheckList.add(clItem);

        clItem = new ChecklistItemWrapper("dc_kaelteanlage_trennwand", R.string.depcheck_cooling_partition_wall, 0, ChecklistItem.ValueType.BOOLEAN, "false", false, null, mContext);
        mCheckList.add(clItem);

        // Cleanliness section. Marking it faulty makes the result NOK but never raises an alarm.
        clItem = new ChecklistItemWrapper("dc_sauberkeit", R.string.depcheck_cleanliness, R.string.depcheck_cleanliness_desc, ChecklistItem.ValueType.DROPDOWN_ADVANCED, null, true, valuesWithoutNotRelevant, mContext);
        mCheckList.add(clItem);

        clItem = new ChecklistItemWrapper("dc_sauberkeit_fahrzeug", R.string.depcheck_cleanliness_vehicle, 0, ChecklistItem.ValueType.BOOLEAN, "false", false, null, mContext);
        mCheckList.add(clItem);

        clItem = new ChecklistItemWrapper("dc_sauberkeit_laderaum", R.string.depcheck_cleanliness_loading_space, 0, ChecklistItem.ValueType.BOOLEAN, "false", false, null, mContext);
        mCheckList.add(clItem);

        // Truck damage text. Its id matches no section prefix, so it is shown regardless of the
        // section flags, and a non-empty value makes the submitted result NOK.
        clItem = new ChecklistItemWrapper(2, "dc_schadenerfassung", R.string.depcheck_damage_desc, 0, ChecklistItem.ValueType.STRING, null, false, null, mContext);
        mCheckList.add(clItem);

        // Free comment for the truck, written to the message as label and value.
        clItem = new ChecklistItemWrapper("dc_kommentar", R.string.comment, 0, ChecklistItem.ValueType.STRING, null, false, null, mContext);
        mCheckList.add(clItem);

        // Truck photo row. The file send manager resolves its 'depcheck_tru_' ref id to file names
        // on submission.
        clItem = new ChecklistItemWrapper("dc_fotos", R.string.photo, 0, ChecklistItem.ValueType.PICTURE, null, false, null, mContext, DEP_CHECK_REFID_MSG_PICTURES_TRUCK);
        mCheckList.add(clItem);

        // trailer
        clItem = new ChecklistItemWrapper(3, "dc_trailer", R.string.drvtask_lc_dc_tr, 0, ChecklistItem.ValueType.BOOLEAN, null, false, null, mContext);
        mCheckList.add(clItem);

        // Trailer name row, preset from the coupled trailer asset until the driver edits it.
        clItem = new ChecklistItemWrapper("dc_tr_name", R.string.bartels_departurecheck_trailer, 0, ChecklistItem.ValueType.STRING, null, true, null, mContext);
        mCheckList.add(clItem);

        // Trailer documents header. Its sub-items use 'dc_tr_fd_', and like the truck documents it
        // only makes the result NOK.
        clItem = new ChecklistItemWrapper("dc_tr_fahrzeugDokumente", R.string.drvtask_lc_dc_tr_fd, R.string.depcheck_vehicle_registration_card_trailer_desc, ChecklistItem.ValueType.DROPDOWN_ADVANCED, null, true, valuesWithoutNotRelevant, mContext);
        mCheckList.add(clItem);

        clItem = new ChecklistItemWrapper("dc_tr_fd_fahrzeugausweis", R.string.drvtask_lc_dc_tr_fd1, 0, ChecklistItem.ValueType.BOOLEAN, "false", false, null, mContext);
        mCheckList.add(clItem);

        clItem = new ChecklistItemWrapper("dc_tr_fd_transportlizenz", R.string.drvtask_lc_dc_tr_fd2, 0, ChecklistItem.ValueType.BOOLEAN, "false", false, null, mContext);
        mCheckList.add(clItem);

        clItem = new ChecklistItemWrapper("dc_tr_fd_europaeischesUnfallprotokoll", R.string.drvtask_lc_dc_tr_fd3, 0, ChecklistItem.ValueType.BOOLEAN, "false", false, null, mContext);
        mCheckList.add(clItem);

        // Trailer lighting section, prefix 'dc_tr_beleuchtung_'. Marking it faulty raises a
        // trailer alarm.
        clItem = new ChecklistItemWrapper("dc_tr_beleuchtung", R.string.depcheck_lighting, R.string.depcheck_lighting_trailer_desc, ChecklistItem.ValueType.DROPDOWN_ADVANCED, null, true, valuesWithoutNotRelevant, mContext);
        mCheckList.add(clItem);

        clItem = new ChecklistItemWrapper("dc_tr_beleuchtung_begrenzungsleuchten", R.string.depcheck_lighting_markerlights, 0, ChecklistItem.ValueType.BOOLEAN, "false", false, null, mContext);
        mCheckList.add(clItem);

        clItem = new ChecklistItemWrapper("dc_tr_beleuchtung_blinker_warnblinkanlage", R.string.depcheck_lighting_indicator, 0, ChecklistItem.ValueType.BOOLEAN, "false", false, null, mContext);
        mCheckList.add(clItem);

        clItem = new ChecklistItemWrapper("dc_tr_beleuchtung_umrissleuchten", R.string.depcheck_lighting_clearancelights, 0, ChecklistItem.ValueType.BOOLEAN, "false", false, null, mContext);
        mCheckList.add(clItem);

        clItem = new ChecklistItemWrapper("dc_tr_beleuchtung_rueckstrahler", R.string.depcheck_lighting_reflectors, 0, ChecklistItem.ValueType.BOOLEAN, "false", false, null, mContext);
        mCheckList.add(clItem);

        clItem = new ChecklistItemWrapper("dc_tr_beleuchtung_bremsleuchten", R.string.depcheck_lighting_brake_lights, 0, ChecklistItem.ValueType.BOOLEAN, "false", false, null, mContext);
        mCheckList.add(clItem);

        clItem = new ChecklistItemWrapper("dc_tr_beleuchtung_schlussleuchten", R.string.depcheck_lighting_tail_lights, 0, ChecklistItem.ValueType.BOOLEAN, "false", false, null, mContext);
        mCheckList.add(clItem);

        clItem = new ChecklistItemWrapper("dc_tr_beleuchtung_nummernschildbeleuchtung", R.string.depcheck_lighting_licence_plate_illumination, 0, ChecklistItem.ValueType.BOOLEAN, "false", false, null, mContext);
        mCheckList.add(clItem);

        clItem = new ChecklistItemWrapper("dc_tr_beleuchtung_parkleuchten", R.string.depcheck_lighting_parking_lights, 0, ChecklistItem.ValueType.BOOLEAN, "false", false, null, mContext);
        mCheckList.add(clItem);

        clItem = new ChecklistItemWrapper("dc_tr_beleuchtung_warnleuchten", R.string.depcheck_lighting_warning_lights, 0, ChecklistItem.ValueType.BOOLEAN, "false", false, null, mContext);
        mCheckList.add(clItem);

        // Trailer wheels section, prefix 'dc_tr_raeder_'.
        clItem = new ChecklistItemWrapper("dc_tr_raeder", R.string.depcheck_wheels, R.string.depcheck_wheels_desc, ChecklistItem.ValueType.DROPDOWN_ADVANCED, null, true, valuesWithoutNotRelevant, mContext);
        mCheckList.add(clItem);

        clItem = new ChecklistItemWrapper("dc_tr_raeder_felgen", R.string.depcheck_wheels_rims, 0, ChecklistItem.ValueType.BOOLEAN, "false", false, null, mContext);
        mCheckList.add(clItem);

        clItem = new ChecklistItemWrapper("dc_tr_raeder_winterreifen", R.string.depcheck_wheels_winter_tyres, 0, ChecklistItem.ValueType.BOOLEAN, "false", false, null, mContext);
        mCheckList.add(clItem);

        clItem = new ChecklistItemWrapper("dc_tr_raeder_reifenzustand", R.string.depcheck_wheels_tire_condition, 0, ChecklistItem.ValueType.BOOLEAN, "false", false, null, mContext);
        mCheckList.add(clItem);

        clItem = new ChecklistItemWrapper("dc_tr_raeder_sichtpruefung", R.string.depcheck_wheels_visual_inspection, 0, ChecklistItem.ValueType.BOOLEAN, "false", false, null, mContext);
        mCheckList.add(clItem);

        clItem = new ChecklistItemWrapper("dc_tr_raeder_ventilklappen", R.string.depcheck_wheels_valve_flaps, 0, ChecklistItem.ValueType.BOOLEAN, "false", false, null, mContext);
        mCheckList.add(clItem);

        clItem = new ChecklistItemWrapper("dc_tr_raeder_fremdkoerper", R.string.depcheck_wheels_foreign_objects, 0, ChecklistItem.ValueType.BOOLEAN, "false", false, null, mContext);
        mCheckList.add(clItem);

        // Trailer brake section, prefix 'dc_tr_bremsanlage_'.
        clItem = new ChecklistItemWrapper("dc_tr_bremsanlage", R.string.depcheck_brake_system, R.string.depcheck_brake_system_desc, ChecklistItem.ValueType.DROPDOWN_ADVANCED, null, true, valuesWithoutNotRelevant, mContext);
        mCheckList.add(clItem);

        clItem = new ChecklistItemWrapper("dc_tr_bremsanlage_bremsfluessigkeit", R.string.depcheck_brake_system_brake_fluid, 0, ChecklistItem.ValueType.BOOLEAN, "false", false, null, mContext);
        mCheckList.add(clItem);

        clItem = new ChecklistItemWrapper("dc_tr_bremsanlage_kontrolleinrichtungen", R.string.depcheck_brake_system_trailer_control_devices, 0, ChecklistItem.ValueType.BOOLEAN, "false", false, null, mContext);
        mCheckList.add(clItem);

        clItem = new ChecklistItemWrapper("dc_tr_bremsanlage_frostschutz", R.string.depcheck_brake_system_frost_protection, 0, ChecklistItem.ValueType.BOOLEAN, "false", false, null, mContext);
        mCheckList.add(clItem);

        clItem = new ChecklistItemWrapper("dc_tr_bremsanlage_abreisseil_auflaufbremse", R.string.depcheck_brake_system_cable, 0, ChecklistItem.ValueType.BOOLEAN, "false", false, null, mContext);
        mCheckList.add(clItem);

        clItem = new ChecklistItemWrapper("dc_tr_bremsanlage_luftbehaelter_trockner_entwaesserung", R.string.depcheck_brake_system_air_tanks, 0, ChecklistItem.ValueType.BOOLEAN, "false", false, null, mContext);
        mCheckList.add(clItem);

        clItem = new ChecklistItemWrapper("dc_tr_bremsanlage_feststellbremse_uebertragungseinrichtung", R.string.depcheck_brake_system_parking_brake, 0, ChecklistItem.ValueType.BOOLEAN, "false", false, null, mContext);
        mCheckList.add(clItem);

        clItem = new ChecklistItemWrapper("dc_tr_bremsanlage_bremsdruck_warnanzeige", R.string.depcheck_brake_system_brake_pressure, 0, ChecklistItem.ValueType.BOOLEAN, "false", false, null, mContext);
        mCheckList.add(clItem);

        // Trailer equipment section. Its sub-items start with 'dc_tr_fahrzeugausruestung_', the
        // prefix buildActualCheckList hides them by.
        clItem = new ChecklistItemWrapper("dc_tr_fahrzeugausruestung", R.string.depcheck_vehicle_equipment, R.string.depcheck_vehicle_equipment_desc, ChecklistItem.ValueType.DROPDOWN_ADVANCED, null, true, valuesWithoutNotRelevant, mContext);
        mCheckList.add(clItem);

        clItem = new ChecklistItemWrapper("dc_tr_fahrzeugausruestung_gueltige_feuerloescher", R.string.depcheck_vehicle_equipment_fire_extinguisher, 0, ChecklistItem.ValueType.BOOLEAN, "false", false, null, mContext);
        mCheckList.add(clItem);

        clItem = new ChecklistItemWrapper("dc_tr_fahrzeugausruestung_unterlegekeil", R.string.depcheck_vehicle_equipment_chocks, 0, ChecklistItem.ValueType.BOOLEAN, "false", false, null, mContext);
        mCheckList.add(clItem);

        // Trailer structure section. Its sub-items start with 'dc_tr_aufbau_rahmen_'. Roof and
        // underside are recognised as minor findings by exact id, while every other ticked
        // sub-item raises the trailer alarm.
        clItem = new ChecklistItemWrapper("dc_tr_aufbau_rahmen", R.string.depcheck_structure, R.string.depcheck_structure_trailer_desc, ChecklistItem.ValueType.DROPDOWN_ADVANCED, null, true, valuesWithoutNotRelevant, mContext);
        mCheckList.add(clItem);

        clItem = new ChecklistItemWrapper("dc_tr_aufbau_rahmen_kupplung", R.string.depcheck_structure_trailer_clutch, 0, ChecklistItem.ValueType.BOOLEAN, "false", false, null, mContext);
        mCheckList.add(clItem);

        clItem = new ChecklistItemWrapper("dc_tr_aufbau_rahmen_kupplungssicherung", R.string.depcheck_structure_trailer_coupling_lock, 0, ChecklistItem.ValueType.BOOLEAN, "false", false, null, mContext);
        mCheckList.add(clItem);

        clItem = new ChecklistItemWrapper("dc_tr_aufbau_rahmen_anhaengeranschluss", R.string.depcheck_structure_trailer_trailer_connection, 0, ChecklistItem.ValueType.BOOLEAN, "false", false, null, mContext);
        mCheckList.add(clItem);

        clItem = new ChecklistItemWrapper("dc_tr_aufbau_rahmen_amtliche_schilder", R.string.depcheck_structure_lic_plates, 0, ChecklistItem.ValueType.BOOLEAN, "false", false, null, mContext);
        mCheckList.add(clItem);

        clItem = new ChecklistItemWrapper("dc_tr_aufbau_rahmen_griffe_halterungen", R.string.depcheck_structure_handles, 0, ChecklistItem.ValueType.BOOLEAN, "false", false, null, mContext);
        mCheckList.add(clItem);

        clItem = new ChecklistItemWrapper("dc_tr_aufbau_rahmen_tueren_waende_klappen", R.string.depcheck_structure_trailer_doors, 0, ChecklistItem.ValueType.BOOLEAN, "false", false, null, mContext);
        mCheckList.add(clItem);

        clItem = new ChecklistItemWrapper("dc_tr_aufbau_rahmen_dach", R.string.depcheck_structure_roof, 0, ChecklistItem.ValueType.BOOLEAN, "false", false, null, mContext);
        mCheckList.add(clItem);

        clItem = new ChecklistItemWrapper("dc_tr_aufbau_rahmen_fremdkoerper_unterseite", R.string.depcheck_structure_foreign_objects, 0, ChecklistItem.ValueType.BOOLEAN, "false", false, null, mContext);
        mCheckList.add(clItem);

        clItem = new ChecklistItemWrapper("dc_tr_aufbau_rahmen_hebebuehne_sicherheitsbolzen", R.string.depcheck_structure_trailer_safety_bolt, 0, ChecklistItem.ValueType.BOOLEAN, "false", false, null, mContext);
        mCheckList.add(clItem);

        clItem = new ChecklistItemWrapper("dc_tr_aufbau_rahmen_warnflaggen_ladebordwand", R.string.depcheck_structure_warning_flags, 0, ChecklistItem.ValueType.BOOLEAN, "false", false, null, mContext);
        mCheckList.add(clItem);

        // Trailer load securing section, prefix 'dc_tr_ladungssicherung_'.
        clItem = new ChecklistItemWrapper("dc_tr_ladungssicherung", R.string.depcheck_load_securing, R.string.depcheck_load_securing_desc, ChecklistItem.ValueType.DROPDOWN_ADVANCED, null, true, valuesWithoutNotRelevant, mContext);
        mCheckList.add(clItem);

        clItem = new ChecklistItemWrapper("dc_tr_ladungssicherung_sicherungseinrichtungen", R.string.depcheck_load_securing_safety_devices, 0, ChecklistItem.ValueType.BOOLEAN, "false", false, null, mContext);
        mCheckList.add(clItem);

        clItem = new ChecklistItemWrapper("dc_tr_ladungssicherung_verteilung_sicherung", R.string.depcheck_load_securing_distributing, 0, ChecklistItem.ValueType.BOOLEAN, "false", false, null, mContext);
        mCheckList.add(clItem);

        clItem = new ChecklistItemWrapper("dc_tr_ladungssicherung_kipp_behaelter_container", R.string.depcheck_load_securing_container, 0, ChecklistItem.ValueType.BOOLEAN, "false", false, null, mContext);
        mCheckList.add(clItem);

        clItem = new ChecklistItemWrapper("dc_tr_ladungssicherung_verstauung_ersatzreifen", R.string.depcheck_load_securing_spare_tires, 0, ChecklistItem.ValueType.BOOLEAN, "false", false, null, mContext);
        mCheckList.add(clItem);

        clItem = new ChecklistItemWrapper("dc_tr_ladungssicherung_verschluss_absperreinrichtungen", R.string.depcheck_load_securing_locking, 0, ChecklistItem.ValueType.BOOLEAN, "false", false, null, mContext);
        mCheckList.add(clItem);

        // Trailer accessories section, prefix 'dc_tr_sz_'.
        clItem = new ChecklistItemWrapper("dc_tr_sonstiges_zubehoer", R.string.depcheck_other_accessories, R.string.depcheck_other_accessories_desc, ChecklistItem.ValueType.DROPDOWN_ADVANCED, null, true, valuesWithoutNotRelevant, mContext);
        mCheckList.add(clItem);

        clItem = new ChecklistItemWrapper("dc_tr_sz_bremskeile_unterlegekeile", R.string.depcheck_other_accessories_wedges, 0, ChecklistItem.ValueType.BOOLEAN, "false", false, null, mContext);
        mCheckList.add(clItem);

        clItem = new ChecklistItemWrapper("dc_tr_sz_warndreieck_weste_leuchte", R.string.depcheck_other_accessories_warning, 0, ChecklistItem.ValueType.BOOLEAN, "false", false, null, mContext);
        mCheckList.add(clItem);

        clItem = new ChecklistItemWrapper("dc_tr_sz_verbandskasten", R.string.depcheck_other_accessories_first_aid_kit, 0, ChecklistItem.ValueType.BOOLEAN, "false", false, null, mContext);
        mCheckList.add(clItem);

        clItem = new ChecklistItemWrapper("dc_tr_sz_betriebsanleitungen_anweisungen", R.string.depcheck_other_accessories_manuals, 0, ChecklistItem.ValueType.BOOLEAN, "false", false, null, mContext);
        mCheckList.add(clItem);

        clItem = new ChecklistItemWrapper("dc_tr_sz_feuerloescher_gefahrguttransport", R.string.depcheck_other_accessories_fire_extinguisher, 0, ChecklistItem.ValueType.BOOLEAN, "false", false, null, mContext);
        mCheckList.add(clItem);

        clItem = new ChecklistItemWrapper("dc_tr_sz_weitere_ausruestung_gefahrguttransport", R.string.depcheck_other_accessories_other_equipment, 0, ChecklistItem.ValueType.BOOLEAN, "false", false, null, mContext);
        mCheckList.add(clItem);

        clItem = new ChecklistItemWrapper("dc_tr_sz_tachograph_ersatzrolle", R.string.depcheck_other_accessories_tachograph, 0, ChecklistItem.ValueType.BOOLEAN, "false", false, null, mContext);
        mCheckList.add(clItem);

        // Trailer winter equipment, with the not-relevant choice.
        clItem = new ChecklistItemWrapper("dc_tr_winterausruestung", R.string.depcheck_winter_equipment, R.string.depcheck_winter_equipment_desc, ChecklistItem.ValueType.DROPDOWN_ADVANCED, null, true, valuesWithNotRelevant, mContext);
        mCheckList.add(clItem);

        clItem = new ChecklistItemWrapper("dc_tr_winterausruestung_enteisungsmittel", R.string.depcheck_winter_equipment_de_icing_agent, 0, ChecklistItem.ValueType.BOOLEAN, "false", false, null, mContext);
        mCheckList.add(clItem);

        clItem = new ChecklistItemWrapper("dc_tr_winterausruestung_streusalz", R.string.depcheck_winter_equipment_road_salt, 0, ChecklistItem.ValueType.BOOLEAN, "false", false, null, mContext);
        mCheckList.add(clItem);

        clItem = new ChecklistItemWrapper("dc_tr_winterausruestung_schneeketten", R.string.depcheck_winter_equipment_snow_chains, 0, ChecklistItem.ValueType.BOOLEAN, "false", false, null, mContext);
        mCheckList.add(clItem);

        clItem = new ChecklistItemWrapper("dc_tr_winterausruestung_schaufel_besen", R.string.depcheck_winter_equipment_shovel_broom, 0, ChecklistItem.ValueType.BOOLEAN, "false", false, null, mContext);
        mCheckList.add(clItem);

        // Trailer cooling, with the not-relevant choice. Its tank-level row is the minor finding
        // recognised by exact id.
        clItem = new ChecklistItemWrapper("dc_tr_kaelteanlage", R.string.depcheck_cooling, R.string.depcheck_cooling_desc, ChecklistItem.ValueType.DROPDOWN_ADVANCED, null, true, valuesWithNotRelevant, mContext);
        mCheckList.add(clItem);

        clItem = new ChecklistItemWrapper("dc_tr_kaelteanlage_tankstand_zu_niedrig", R.string.depcheck_cooling_tank_level, 0, ChecklistItem.ValueType.BOOLEAN, "false", false, null, mContext);
        mCheckList.add(clItem);

        clItem = new ChecklistItemWrapper("dc_tr_kaelteanlage_fehler_liegt_vor", R.string.depcheck_cooling_error, 0, ChecklistItem.ValueType.BOOLEAN, "false", false, null, mContext);
        mCheckList.add(clItem);

        clItem = new ChecklistItemWrapper("dc_tr_kaelteanlage_trennwand", R.string.depcheck_cooling_partition_wall, 0, ChecklistItem.ValueType.BOOLEAN, "false", false, null, mContext);
        mCheckList.add(clItem);

        // Trailer cleanliness section, which only makes the result NOK.
        clItem = new ChecklistItemWrapper("dc_tr_sauberkeit", R.string.depcheck_cleanliness, R.string.depcheck_cleanliness_desc, ChecklistItem.ValueType.DROPDOWN_ADVANCED, null, true, valuesWithoutNotRelevant, mContext);
        mCheckList.add(clItem);

        clItem = new ChecklistItemWrapper("dc_tr_sauberkeit_fahrzeug", R.string.depcheck_cleanliness_vehicle, 0, ChecklistItem.ValueType.BOOLEAN, "false", false, null, mContext);
        mCheckList.add(clItem);

        clItem = new ChecklistItemWrapper("dc_tr_sauberkeit_laderaum", R.string.depcheck_cleanliness_loading_space, 0, ChecklistItem.ValueType.BOOLEAN, "false", false, null, mContext);
        mCheckList.add(clItem);

        // Trailer damage text. A non-empty value makes the result NOK, like the truck's.
        clItem = new ChecklistItemWrapper(4, "dc_tr_schadenerfassung", R.string.depcheck_damage_desc, 0, ChecklistItem.ValueType.STRING, null, false, null, mContext);
        mCheckList.add(clItem);

        // Free comment for the trailer.
        clItem = new ChecklistItemWrapper("dc_tr_kommentar", R.string.comment, 0, ChecklistItem.ValueType.STRING, null, false, null, mContext);
        mCheckList.add(clItem);

        // Trailer photo row, resolved through its 'depcheck_tra_' ref id.
        clItem = new ChecklistItemWrapper("dc_tr_fotos", R.string.photo, 0, ChecklistItem.ValueType.PICTURE, null, false, null, mContext, DEP_CHECK_REFID_MSG_PICTURES_TRAILER);
        mCheckList.add(clItem);

    }

    /**
     * Reset all settings of this checklist
     */
    @Override
    protected void resetCheckList() {
        // The driver-edited markers are cleared first, so the next build takes the names and the
        // trailer state from the assets again.
        mTrailerAvailableChanged = false;
        mTruckNameChanged = false;
        mTrailerNameChanged = false;
        // Closes every truck and trailer section, so the next task shows only headers and the
        // fixed rows.
        mShowFahrzeugDokumente = false;
        mShowBeleuchtung  = false;
        mShowRaeder  = false;
        mShowBremsanlage  = false;
        mShowMotorantrieb  = false;
        mShowLenkanlage  = false;
        mShowFahrerassistenzsysteme  = false;
        mShowFuehrerhaus  = false;
        mShowAufbauRahmen  = false;
        mShowLadungssicherung  = false;
        mShowSonstigesZubehoer  = false;
        mShowWinterausruestung  = false;
        mShowKaelteanlage  = false;
        mShowSauberkeit  = false;
        mShowTrFahrzeugDokumente  = false;
        mShowTrBeleuchtung = false;
        mShowTrRaeder = false;
        mShowTrBremsanlage = false;
        mShowTrFahrzeugausruestung = false;
        mShowTrAufbauRahmen = false;
        mShowTrLadungssicherung = false;
        mShowTrSonstigesZubehoer = false;
        mShowTrWinterausruestung = false;
        mShowTrKaelteanlage = false;
        mShowTrSauberkeit = false;
        super.resetCheckList();
        // createTask runs after both resets, so the rebuild it performs sees cleared flags and
        // recomputes mTrailerExists, the name presets and the header descriptions. Its returned
        // Task is not used.
        createTask();
    }
}
