/*
 * Builds a washing checklist for drivers and, when it is submitted, sends the washing record as
 * one or two macro messages. The constructor fills the list with the vehicle, cleaner, date, truck
 * washing steps, a trailer dropdown and the trailer steps. The trailer dropdown sets
 * mTrailerExistent, which controls how many items createTask shows and whether a second,
 * trailer-only message is sent. After a submit, the flag and the list are reset and the date is
 * set to today again, ready for the next round.
 */
package com.solmetor.lib.proxy.common.appmgr.drivertask;

import android.content.Context;
import android.os.Handler;

import com.torlerel.android.util.GatsMacroSender;
import com.torlerel.rt.core.Trace;
import com.solmetor.lib_string_res.R;

import eu.ralvara.common.model.ChecklistItem;
import eu.ralvara.common.model.DriverAction;
import eu.ralvara.common.model.DriverTask;
import eu.ralvara.common.model.Task;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class HartmannWashing extends DriverTaskBase {
    private static final String TAG = "HartmannWashing";

    private static Context internalContext;

    /**
     * Maps title and value resource ids to fixed upper-case tokens, so the sent text does not
     * depend on the UI language; truck and trailer titles share tokens for the same step, and ids
     * missing from the map fall back to the shown title or value.
     */
    private static final Map<Integer, String> CSV_CONSTANTS = new HashMap<>();
    static {
        CSV_CONSTANTS.put(R.string.drvtask_lc_wp1, "LKW_WASCHEN_AUSSEN");
        CSV_CONSTANTS.put(R.string.drvtask_lc_wp2, "LADEFL_TROCKEN");
        CSV_CONSTANTS.put(R.string.drvtask_lc_wp3, "LADEFL_NASS");
        CSV_CONSTANTS.put(R.string.drvtask_lc_wp4, "LADEFL_DESI");
        CSV_CONSTANTS.put(R.string.drvtask_lc_wp6, "KABINE_INNEN");

        CSV_CONSTANTS.put(R.string.drvtask_lc_wp_tr1, "WASCHEN_AUSSEN");
        CSV_CONSTANTS.put(R.string.drvtask_lc_wp_tr2, "LADEFL_TROCKEN");
        CSV_CONSTANTS.put(R.string.drvtask_lc_wp_tr3, "LADEFL_NASS");
        CSV_CONSTANTS.put(R.string.drvtask_lc_wp_tr4, "LADEFL_DESI");

        CSV_CONSTANTS.put(R.string.drvtask_lc_wp5, "TRAILER");
        CSV_CONSTANTS.put(R.string.drvtask_lc_dropdwn_avail, "VORHANDEN");
        CSV_CONSTANTS.put(R.string.drvtask_lc_dropdwn_na, "NICHT VORHANDEN");

        CSV_CONSTANTS.put(R.string.date, "DATUM");
    }

    /**
     * Set only by the trailer dropdown and cleared after each submit; createTask and
     * handleStatusChange both read it.
     */
    boolean mTrailerExistent = false;

    /**
     * Passed unchanged as the second argument of both sends; nothing in this class assigns it
     * after initialisation.
     */
    public String int_TotalVehDist = "";

    public HartmannWashing(Context pContext) {
        internalContext = pContext;
        mContext = pContext;
        mMainThreadHandler = new Handler(mContext.getMainLooper());
        // Must run after mContext is set, because every wrapper is built with mContext.
        initCheckList();
    }

    @Override
    public Task createTask() {
        // Items are numbered from 1 in list order; without a trailer the loop stops right after
        // adding the dropdown, giving 9 items instead of 14.
        ArrayList<ChecklistItem> clis = new ArrayList<>();
        int ciId = 0;
        for (ChecklistItemWrapper ciw : mCheckList) {
            ciId++;
            clis.add(ciw.createCLI(ciId));
            if (!mTrailerExistent && ciw.id.equals("wa_trailerExistent")) {
                break;
            }
        }

        Task t = Task.createDummy(getUniqueId(),
                7,
                Task.Mode.CONFIRM_COMPLETE,
                1,
                null,
                mContext.getString(R.string.drvtask_lc_wp),
                mContext.getString(R.string.departurecheck_reminder),
                "",
                clis,
                new ArrayList<>(),
                new ArrayList<>(),
                false,
                1,
                new ArrayList<>());

        // Marks the task as washing-specific, with its icon and no problem reporting.
        t.setSuppressProblems(true);
        t.setIconRes(eu.ralvara.app.R.drawable.ic_drivertask_washing);

        return t;
    }

    @Override
    public String getUniqueId() {
        return "washing";
    }

    @Override
    public boolean handleStatusChange(DriverAction driverAction) {
        // Reacts only to a whole-task submit whose id matches this task; anything else returns
        // false and leaves state untouched.
        if (driverAction.getValue1().equals("Task") && driverAction.getId().equals(getUniqueId())) {
            Trace.i(TAG, "Washing submitted");
            informUser(R.string.washing_send);

            String veh = "";
            String trailer = "";
            String user = "";

            String vehicleDataStr = "#V2 ";
            String trailerDataStr = "#V2 ";

            // Vehicle, cleaner and trailer name go into separate arguments, not the data strings;
            // every other item becomes one "TOKEN" or "TOKEN:value" entry.
            for (ChecklistItemWrapper ciw : mCheckList){
                if (ciw.id.equals("wa_vehicleName")) {
                    veh = ciw.getValue();
                } else if (ciw.id.equals("wa_cleaner")) {
                    user = ciw.getValue();
                } else if (ciw.id.equals("wa_tr_trailerName")) {
                    if (mTrailerExistent){
                        trailer = ciw.getValue();
                    }
                } else if (mTrailerExistent || (!mTrailerExistent && !ciw.id.startsWith("wa_tr_"))) {
                    String escStr = "";

                    // A checkbox adds only its bare token, and only when ticked; an answer of
                    // "no", by resource id or by localized text, is left out entirely. Example: a
                    // ticked truck wash gives "LKW_WASCHEN_AUSSEN".
                    if (ciw.valueType == ChecklistItem.ValueType.BOOLEAN) {
                        if (ciw.getValueResId() == null || ciw.getValueResId() != R.string.no) {
                            if (!ciw.getValue().equals(mContext.getString(R.string.no))) {
                                if (CSV_CONSTANTS.get(ciw.resIdTitle) != null){
                                    escStr += CSV_CONSTANTS.get(ciw.resIdTitle);
                                } else {
                                    escStr += ciw.getTitle();
                                }
                            } else {
                                continue;
                            }
                        } else {
                            continue;
                        }
                    } else if (ciw.valueType == ChecklistItem.ValueType.DROPDOWN){
                        if (CSV_CONSTANTS.get(ciw.resIdTitle) != null){
                            escStr += CSV_CONSTANTS.get(ciw.resIdTitle) + ":";
                        } else {
                            escStr += ciw.getTitle() + ":";
                        }

                        if (ciw.getValueResId() != null && CSV_CONSTANTS.get(ciw.getValueResId()) != null) {
                            escStr += CSV_CONSTANTS.get(ciw.getValueResId());
                        } else {
                            escStr += ciw.getValue();
                        }
                    } else {
                        if (CSV_CONSTANTS.get(ciw.resIdTitle) != null){
                            escStr += CSV_CONSTANTS.get(ciw.resIdTitle) + ":";
                        } else {
                            escStr += ciw.getTitle() + ":";
                        }

                        if (ciw.getValueResId() != null && CSV_CONSTANTS.get(ciw.getValueResId()) != null) {
                            escStr += CSV_CONSTANTS.get(ciw.getValueResId());
                        } else {
                            escStr += ciw.getValue();
                        }
                    }
                    // Each entry is escaped on its own before its ";" separator is added, so
                    // separators added here are never escaped.
                    escStr = LeclercDepartureCheck.escapeCsvString(escStr)+";";

                    // The trailer message gets the trailer steps plus the date; the vehicle
                    // message gets every item without the wa_tr_ prefix, including the dropdown
                    // and the date.
                    if (mTrailerExistent && (ciw.id.startsWith("wa_tr_") || ciw.id.equals("date_clean"))) trailerDataStr += escStr;
                    if (!ciw.id.startsWith("wa_tr_")) vehicleDataStr += escStr;
                }
            }

            // The date item always adds an entry, so there is always a trailing ";" to cut.
            vehicleDataStr = vehicleDataStr.substring(0, vehicleDataStr.length() - 1); // Remove ; at the end
            GatsMacroSender.sendLeclercMacro31("", int_TotalVehDist, 22, veh, vehicleDataStr ,"", user); // 22: LKW-Waschung

            if (mTrailerExistent) {
                // Here too the date entry is present, so the cut is safe.
                trailerDataStr = trailerDataStr.substring(0, trailerDataStr.length() - 1);
                GatsMacroSender.sendLeclercMacro31("", int_TotalVehDist, 23, veh, trailerDataStr, trailer, user); // 23: Anhaenger-Waschung
            }

            // Cleared before resetting, so the next createTask hides the trailer items again.
            mTrailerExistent = false;
            resetCheckList();

            // After the reset, the date field is set to today again, as initCheckList does, so a
            // new round starts with the current day.
            for (ChecklistItemWrapper ciw : mCheckList) {
                if (ciw.id.equals("date_clean")) {
                    Date todayDate = new Date();
                    String todayDateStr = new SimpleDateFormat("dd.MM.yyyy").format(todayDate);
                    ciw.setValue(todayDateStr);
                    break;
                }
            }

            return true;
        }

        return false;
    }

    @Override
    public DriverTask.HandleCiResult handleChecklistItem(DriverAction pAction){
        // The base class handles the action first; the trailer flag changes only if the base
        // reports it handled the action.
        DriverTask.HandleCiResult result = super.handleChecklistItem(pAction);
        if (result.mHandledAction){
            if (pAction.getId().equals("wa_trailerExistent")){
                // Only the localized "available" text turns the trailer on; the placeholder and
                // "not available" both turn it off. The task is then rebuilt so the trailer items
                // appear or vanish.
                mTrailerExistent = pAction.getValue1().equals(mContext.getString(R.string.drvtask_lc_dropdwn_avail));
                result.mChangedTask = createTask();
            }
        }
        return result;
    }

    private void initCheckList(){
        // Order matters: createTask cuts the list at wa_trailerExistent, so every trailer item
        // must come after it, and the wa_tr_ prefix decides which message an item goes to.
        mCheckList = new ArrayList<>();

        mCheckList.add(new ChecklistItemWrapper("wa_vehicleName", R.string.selected_asset, 0, ChecklistItem.ValueType.STRING, null, true, null, mContext));
        mCheckList.add(new ChecklistItemWrapper("wa_cleaner", R.string.drvtask_lc_wp_cleaner, 0, ChecklistItem.ValueType.STRING, null, true, null, mContext));

        Date todayDate = new Date();
        String todayDateStr = new SimpleDateFormat("dd.MM.yyyy").format(todayDate);
        // Starts on today's date in dd.MM.yyyy format; the DATUM token labels it in the sent text.
        mCheckList.add(new ChecklistItemWrapper("date_clean", R.string.date, 0, ChecklistItem.ValueType.DATE_PICKER, todayDateStr, true, null, mContext));

        mCheckList.add(new ChecklistItemWrapper("wa_washOutsideTruck", R.string.drvtask_lc_wp1, 0, ChecklistItem.ValueType.BOOLEAN, "false", false, null, mContext));
        mCheckList.add(new ChecklistItemWrapper("wa_dryCleanTruck", R.string.drvtask_lc_wp2, 0, ChecklistItem.ValueType.BOOLEAN, "false", false, null, mContext));
        mCheckList.add(new ChecklistItemWrapper("wa_wetCleanTruck", R.string.drvtask_lc_wp3, 0, ChecklistItem.ValueType.BOOLEAN, "false", false, null, mContext));
        mCheckList.add(new ChecklistItemWrapper("wa_desinfectTruck", R.string.drvtask_lc_wp4, 0, ChecklistItem.ValueType.BOOLEAN, "false", false, null, mContext));
        mCheckList.add(new ChecklistItemWrapper("wa_driverscabInside", R.string.drvtask_lc_wp6, 0, ChecklistItem.ValueType.BOOLEAN, "false", false, null, mContext));

        // Dropdown options in display order: a placeholder, available, and not available; only the
        // last two have token mappings.
        int[] lRes = {R.string.drvtask_lc_dropdwn_0, R.string.drvtask_lc_dropdwn_avail, R.string.drvtask_lc_dropdwn_na };
        mCheckList.add(new ChecklistItemWrapper("wa_trailerExistent", R.string.drvtask_lc_wp5, 0, ChecklistItem.ValueType.DROPDOWN, null, true, lRes, mContext));

        // Uses the wa_tr_ prefix so it is hidden with the other trailer items, but
        // handleStatusChange reads it separately as the trailer name.
        mCheckList.add(new ChecklistItemWrapper("wa_tr_trailerName", R.string.bartels_departurecheck_trailer, 0, ChecklistItem.ValueType.STRING, null, true, null, mContext));

        mCheckList.add(new ChecklistItemWrapper("wa_tr_washOutsideTrailer", R.string.drvtask_lc_wp_tr1, 0, ChecklistItem.ValueType.BOOLEAN, "false", false, null, mContext));
        mCheckList.add(new ChecklistItemWrapper("wa_tr_dryCleanTrailer", R.string.drvtask_lc_wp_tr2, 0, ChecklistItem.ValueType.BOOLEAN, "false", false, null, mContext));
        mCheckList.add(new ChecklistItemWrapper("wa_tr_wetCleanTrailer", R.string.drvtask_lc_wp_tr3, 0, ChecklistItem.ValueType.BOOLEAN, "false", false, null, mContext));
        mCheckList.add(new ChecklistItemWrapper("wa_tr_desinfectTrailer", R.string.drvtask_lc_wp_tr4, 0, ChecklistItem.ValueType.BOOLEAN, "false", false, null, mContext));
    }
}
