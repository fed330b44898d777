package com.solmetor.lib.proxy.common.appmgr.renderer;

import com.solmetor.lib_string_res.R;

import eu.ralvara.common.model.Task;
import eu.ralvara.common.model.Tour;
import eu.ralvara.common.model.TourStop;

import java.util.ArrayList;

/**
 * CargoFleet renderer with the CCG rule for tour tasks: a tour task (the tour end) stays disabled
 * while a stop is neither in a final state nor deleted.
 */
class CcgTourRenderer extends CargoFleetTourRenderer {

    @Override
    public void disableTourTask(Task task, Tour tour, boolean bIncludeStops, boolean bDisableIfHasActiveTasks) {
        super.disableTourTask(task, tour, bIncludeStops, bDisableIfHasActiveTasks);

        if (task == null || tour == null || task.getState() == 3 || task.getState() == 99 || task.isTaskDisabled()) {
            return;
        }
        ArrayList<TourStop> stops = tour.getStops();
        if (stops != null) {
            for (TourStop stop : stops) {
                if (!stop.isInFinalState() && stop.getState() != TourStop.State.DELETED) {
                    task.setTaskDisabled(true);
                    task.setTaskDisabledStrRes(R.string.ccg_completestops_note);
                    return;
                }
            }
        }
    }
}
