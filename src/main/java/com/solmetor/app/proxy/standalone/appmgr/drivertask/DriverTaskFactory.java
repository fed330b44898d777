/*
 * Decides, from the runtime "Config" component, which driver tasks are added to a caller's list.
 * registerDriverTasks goes on only when CPARAMS/p_enable_driver_tasks is a long item equal to 1.
 * It then hands a StandardDepartureCheck to addTaskCheck, where a per-task item can switch that
 * task off or on. Every other outcome only logs that driver tasks are disabled. Exceptions are
 * logged and not rethrown.
 */
package com.solmetor.app.proxy.standalone.appmgr.drivertask;

import android.content.Context;

import com.torlerel.android.comp.config.ConfigErrorCodes;
import com.torlerel.android.comp.config.IConfig;
import com.torlerel.rt.core.Trace;
import com.torlerel.rt.core.fvdata.FvDataLong;
import com.solmetor.lib.proxy.common.appmgr.drivertask.StandardDepartureCheck;

import eu.ralvara.common.model.DriverTask;

import java.util.List;

/**
 * Register all flavor specific DriverTasks
 */
public class DriverTaskFactory {

    private static final String TAG = "DriverTaskFactory";

	public static void registerDriverTasks(Context context, List<DriverTask> drTaskList)
	{
		// A missing component leaves config null, and control falls through to the "disabled"
		// trace.
		IConfig config = (IConfig) com.torlerel.rt.core.Runtime.getComponent("Config");
		try {
			if (config != null) {
				IConfig.ConfigResult configResult;

                configResult = config.getConfigItem("CPARAMS", "p_enable_driver_tasks");
                // A result code other than OK, or an item that is not a long, also leaves tasks
                // disabled.
                if(configResult.mResultCode == ConfigErrorCodes.OK && (configResult.mFvConfigItem instanceof FvDataLong))
                {
                    FvDataLong fvItem = (FvDataLong) configResult.mFvConfigItem;
                    if(fvItem != null && fvItem.mValue != 0 && fvItem.mValue == 1)
                    {
                        addTaskCheck(drTaskList, config, new StandardDepartureCheck(context), true);
                        // Returning here is what keeps the "disabled" trace from being logged
                        // after a task was registered.
                        return;
                    }
                }
            }
            Trace.i(TAG,"Driver Tasks disabled by config/flavor");
		} catch (Exception e) {
			Trace.e(TAG, "error during registerDriverTasks->aborted", e);
		}
	}


    /**
     * Add one DriverTask to the task list if enabled by config
     * @param defaultEnabled default is true, false disables the task unless enabled via config
     */
    private static void addTaskCheck(List<DriverTask> drTaskList, IConfig taskConfig, DriverTask checkIfTaskIsEnabled, boolean defaultEnabled)
    {
        // Without a unique id there is no per-task config key, so such a task is never added; a
        // null list is ignored the same way.
        if (checkIfTaskIsEnabled.getUniqueId() == null || drTaskList == null)
            return;
        IConfig.ConfigResult configResult;
        boolean enabled = defaultEnabled;
        if (taskConfig != null)
        {
            // The key is built from the task id, so an id of "refueling2" is looked up as
            // "p_drvtask_refueling2".
            configResult = taskConfig.getConfigItem("CPARAMS", "p_drvtask_" + checkIfTaskIsEnabled.getUniqueId());
            if (configResult != null && configResult.mResultCode == ConfigErrorCodes.OK && (configResult.mFvConfigItem instanceof FvDataLong)) {
                FvDataLong fvItem = (FvDataLong) configResult.mFvConfigItem;
                if (fvItem != null)
                {
                    // Only 0 and 1 override the default. Any other number, a missing item or an
                    // error result keeps defaultEnabled.
                    if (fvItem.mValue == 0)
                        enabled = false;
                    else if (fvItem.mValue == 1)
                        enabled = true;
                }
            }
        }
        if (enabled)
        {
            drTaskList.add(checkIfTaskIsEnabled);
        }
    }
}
