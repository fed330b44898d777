/*
 * Timekeeping driver task with the fixed id "timekeeping". Its checklist holds an integer odometer
 * item and a working-time dropdown. createTask builds the Task each time from the checklist and
 * subtitles it with the driver name and id stored in the default shared preferences. It also
 * copies the base class's force-open and communication-state flags onto the Task.
 * handleStatusChange runs on a "Task" action with this id: it maps the working-time choice to a
 * flag, sends a login/logout macro with the stored personalization id and odometer, then clears
 * the force-open flag and resets the checklist.
 */
package com.solmetor.app.proxy.standalone.appmgr.drivertask;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.torlerel.android.util.GatsMacroSender;
import com.torlerel.rt.core.Trace;
import com.solmetor.lib.proxy.common.appmgr.drivertask.ChecklistItemWrapper;
import com.solmetor.lib.proxy.common.appmgr.drivertask.DriverTaskBase;
import com.solmetor.lib_string_res.R;

import eu.ralvara.common.model.ChecklistItem;
import eu.ralvara.common.model.DriverAction;
import eu.ralvara.common.model.Task;

import java.util.ArrayList;

public class LeclercTimekeepingSL extends DriverTaskBase {
    private static final String TAG = "LeclercTimekeepingSL";

    public LeclercTimekeepingSL(Context appManagerContext) {
        mContext = appManagerContext;
        mMainThreadHandler = new Handler(mContext.getMainLooper());
        initCheckList();
    }

    @Override
    public Task createTask() {
        ArrayList<ChecklistItem> checkList = new ArrayList<>();
        // Items are numbered from 1 in the order initCheckList added them: odometer first, then
        // working time.
        int counter = 0;
        for (ChecklistItemWrapper cliw : mCheckList) {
            checkList.add(cliw.createCLI(++counter));
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        // Missing preferences default to empty strings. A stored name "X" with id "17" gives the
        // subtitle "<driver label>: X (17)", and with nothing stored it becomes "<driver label>:
        // ()".
        final String driver = prefs.getString("personalization_name", "");
        final String driverId = prefs.getString("personalization_id", "");
        final String driverNameAndID = (mContext != null ? mContext.getResources().getString(R.string.refuel_driver_name) + ": " : "") + driver + " (" + driverId + ")";
        Task task = Task.createDummy(
                getUniqueId(),
                7,
                Task.Mode.CONFIRM_COMPLETE,
                1,
                /*expires:*/null,
                mContext.getString(R.string.drvtask_lc_tk_timekeeping),
                driverNameAndID,
                "",
                checkList,
                new ArrayList<>(), new ArrayList<>(), false,
                1, new ArrayList<>());
        task.setSuppressProblems(true);
        // Both flags are read from the base class each time a Task is built, so a later createTask
        // reflects any change made in handleStatusChange.
        task.setForceTaskOpenEnabled(isForceTaskOpenEnabled());
        task.setCommStateNotificationRequested(isCommStateNotificationRequested());

        return task;
    }

    @Override
    public String getUniqueId() {
        return "timekeeping";
    }

    @Override
    public boolean handleStatusChange(DriverAction action) {
        boolean retVal = false;
        if (action.getValue1().equals("Task") &&
                (action.getId().equals(getUniqueId()))) {
            retVal = true;
            Trace.i(TAG, "Timekeeping submitted");

            // Always passed as true to the macro sender.
            Boolean startRes = true;

            String odometer = "";
            // Stays null unless the dropdown holds one of the two working-time texts. Choosing the
            // first entry therefore sends a null flag.
            Boolean activityFlag = null;
            for (ChecklistItemWrapper cliw : mCheckList) {
                switch (cliw.id) {
                    case "tk_working_time": {
                        String val = cliw.getValue();
                        // The comparison uses the current resource text, so the stored value must
                        // match the string in the active language.
                        if(val.equals(mContext.getString(R.string.drvtask_lc_tk_working_time_1)))
                            activityFlag = true;
                        else if(val.equals(mContext.getString(R.string.drvtask_lc_tk_working_time_2)))
                            activityFlag = false;
                        break;
                    }
                    case "tk_mileageInKm":
                        odometer = cliw.getValue();
                        break;
                }//switch
            }//for
            informUser(R.string.timekeeping_send);
            // The driver id is read again from preferences at submit time rather than taken from
            // the subtitle built in createTask. The "1" argument is fixed.
            GatsMacroSender.sendDriverLoginLogoutMacro112or113(PreferenceManager.getDefaultSharedPreferences(mContext).getString("personalization_id", ""), odometer, startRes, "1", activityFlag);

            // Cleared before the reset so the next createTask copies a false force-open flag onto
            // the Task.
            mForceTaskOpen = false;
            resetCheckList();
        }
        return retVal;
    }

    /**
     * Both items pass true where the refueling task passes false in the same argument position.
     * The dropdown choices come from the three string resources in the int array.
     */
    private void initCheckList() {
        mCheckList = new ArrayList<ChecklistItemWrapper>();
        mCheckList.add(new ChecklistItemWrapper("tk_mileageInKm", R.string.mileageInKm, 0,
                ChecklistItem.ValueType.INTEGER, null, true, null, mContext));

        mCheckList.add(new ChecklistItemWrapper("tk_working_time", R.string.drvtask_lc_tk_working_time, 0,
                ChecklistItem.ValueType.DROPDOWN,
                null, true,
                new int[]{R.string.drvtask_lc_dropdwn_0, R.string.drvtask_lc_tk_working_time_1, R.string.drvtask_lc_tk_working_time_2}, mContext));

    }//initCheckList
}
