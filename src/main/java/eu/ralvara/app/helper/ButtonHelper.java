/*
 * Static checks decide whether tour, stop and task buttons, compulsory-field hints and task input
 * fields are shown or enabled. Each check reads the Tour, TourStop and Task states it is given,
 * and a few also read the clock or the driver's configuration, then returns a boolean without
 * changing anything. The enabling rules are layered. Stop actions need the tour at status 100,
 * which the comments call running. Most task actions need their stop STARTED, and a task cannot be
 * started or resumed while another start-style task sits at state 2. Each method accepts null
 * differently, so check before passing one.
 */
package eu.ralvara.app.helper;

import eu.ralvara.common.model.ChecklistItem;
import eu.ralvara.common.model.Driver;
import eu.ralvara.common.model.Task;
import eu.ralvara.common.model.Tour;
import eu.ralvara.common.model.TourStop;

import java.util.ArrayList;
import java.util.List;

public class ButtonHelper {

   // Tour-buttons
    public static boolean isTourStartButtonVisible(Tour tour)
    {
        // A tour at status 100 or above gets no start button. For example, status 0 returns true,
        // while 100 or 150 returns false.
        if (tour.getStatus() >= 100)
        {
            return false;
        }
        return true;
    }

    public static boolean isTourStartButtonEnabled(Tour tour, List<Tour> tourList)
    {
        // The per-tour disable flag is checked first and overrides every later condition.
        if(tour.getStartDisabled())
        {
            return false;
        }

        // check if some other tour is running
        for(Tour t : eu.ralvara.common.helper.Common.nonNullIterable(tourList))
        {
            // Any tour in the list at status 100 disables starting, so only one tour can be
            // running at a time.
            if (t.getStatus() == 100)
            {
                return false;
            }
        }

        // check if start-time for this tour is not reached
        if(tour.getStartEarliest() != null && tour.getStartEarliest().getTime() >= System.currentTimeMillis())
        {
            return false;
        }

        return true;
    }

    // --------------------
    // Stop-Buttons
    // --------------------

    public static boolean isStopStartButtonVisible(TourStop stop, Tour tour, Driver driver)
    {
        return stop != null && stop.getState() == TourStop.State.OPEN;
    }

    public static boolean isStopRejectButtonVisible(TourStop stop, Tour tour, Driver driver)
    {
        // Besides the OPEN state, the stop needs a nonzero reject text resource; when it is 0 the
        // button is hidden.
        return stop != null && stop.getState() == TourStop.State.OPEN && stop.rejectedButtonTxtStrRes != 0;
    }

    public static boolean isStopStartButtonEnabled(TourStop stop, Tour tour, Driver driver) {
        // The checks run in this order: a running stop in the tour, tour status, a running tour
        // task, the stop state, then the stop sequence. The first failing check returns false.
        if (tour == null || stop == null || driver == null) {
            return false;
        }

        // check if any stop is currently running!
        for (TourStop cstop : eu.ralvara.common.helper.Common.nonNullIterable(tour.getStops())) {
            // This scan also covers the stop itself, so a STARTED stop returns false here, even
            // though the state check below lets STARTED through.
            if (cstop.getState() == TourStop.State.STARTED) {
                return false;
            }
        }

        // check if tour is running
        if(tour.getStatus() != 100)
        {
            return false;
        }

        // check if some task within the tour is currently running.
        if (tour.hasTourTaskActiveAndWaiting())
        {
            // While the tour reports a task active and waiting, every stop action in this class is
            // disabled.
            return false;
        }

        // check if stop is open or started
        if (stop.getState() != TourStop.State.OPEN
                && stop.getState() != TourStop.State.STARTED) {
            return false;
        }

        // Once the earlier checks pass, the stop that Common.isActiveStop picks is always enabled.
        // Any other open stop is enabled only when the driver's configuration does not fix the
        // stop sequence. For example, with stops A (active) and B: in a fixed sequence A is
        // enabled and B is not; without it, both are.
        if (Common.isActiveStop(tour, stop)) {
            return true;
        }

        if (new ConfigHelper(driver).stopSequenceFixed()) {
            return false;
        }

        return true;
    }

    /**
     * Reject shares start's tour-status and running-task checks, but it skips the running-stop
     * scan and the sequence rule and accepts only an OPEN stop.
     */
    public static boolean isStopRejectButtonEnabled(TourStop stop, Tour tour, Driver driver) {
        if (tour == null || stop == null || driver == null) {
            return false;
        }

        if(stop.rejectedButtonTxtStrRes == 0)
        {
            return false;
        }

        // check if tour is running
        if(tour.getStatus() != 100)
        {
            return false;
        }

        // check if some task within the tour is currently running.
        if (tour.hasTourTaskActiveAndWaiting())
        {
            return false;
        }

        // check if stop-state is OPEN
        if (stop.getState() != TourStop.State.OPEN) {
            return false;
        }

        return true;
    }

    public static boolean isStopProblemButtonVisible(TourStop stop, Tour tour, Driver driver)
    {
        // Visibility is taken straight from the stop's flag, so stop must not be null here.
        return stop.problemButtonVisible;
    }

    public static boolean isStopProblemButtonEnabled(TourStop stop, Tour tour, Driver driver)
    {
        // check current tour-state
        if(tour != null && tour.hasTourTaskActiveAndWaiting())
        {
            return false;
        }

        return stop.getState() == TourStop.State.STARTED;
    }

    public static boolean isStopCompleteButtonVisible(TourStop stop)
    {
        if(!stop.bCompleteButtonVisible)
        {
            return false;
        }
        return true;
    }

    public static boolean isStopCompleteButtonEnabled(TourStop stop, Tour tour)
    {
        // A null stop returns true without checking anything.
        if (stop != null) {
            // tour-task running?
            if(tour != null && tour.hasTourTaskActiveAndWaiting())
            {
                return false;
            }

            // stop must be started
            if (stop.getState() != TourStop.State.STARTED)
            {
                return false;
            }

            // Tasks that are mandatory?
            for(Task task : eu.ralvara.common.helper.Common.nonNullIterable(stop.getTasks()))
            {
                // Only compulsory tasks still open or started block completion. For example, tasks
                // [compulsory completed, optional open] give true.
                if(task.isCompulsory() && task.isStateOpenOrStarted())
                {
                    return false;
                }
            }

            // no mandatory tasks found
            return true;
        }
        return true;
    }

    public static boolean isCompulsoryTextVisible(ArrayList<ChecklistItem> checklist, TourStop stop)
    {
        // The hint shows when any compulsory item fails validation. The state check below can only
        // hide it, never show it.
        boolean bVisible = !ChecklistItemHelper.areAllCompulsoryItemsValid(checklist);

        // block errors if the stop is paused, open, completed, faulty or rejected
        if (stop != null && (stop.getState() == TourStop.State.COMPLETED
                || stop.getState() == TourStop.State.PAUSED || stop.getState() == TourStop.State.OPEN
                || stop.getState() == TourStop.State.ERRORS || stop.getState() == TourStop.State.REJECTED)) {
            bVisible = false;
        }

        return bVisible;
    }

    public static boolean isCompulsoryTextVisible(Task task, TourStop stop)
    {
        // The complete-checklist hint applies only at state 1 for CONFIRM_COMPLETE and at state 2
        // for the two modes that have a start step. Any other mode gives false. For example,
        // CONFIRM_START_AND_COMPLETE at state 1 is false here, though isStartCompulsoryTextVisible
        // may then be true.
        boolean bVisible = task != null && task.getChecklist() != null && !task.isTaskDisabled() && ((task.getMode() == Task.Mode.CONFIRM_COMPLETE && task.getState() == 1) || (task.getMode() == Task.Mode.CONFIRM_START_AND_COMPLETE && task.getState() == 2) || (task.getMode() == Task.Mode.CONFIRM_START_BREAK_AND_COMPLETE && task.getState() == 2)) && !ChecklistItemHelper.areAllCompulsoryItemsValid(task.getChecklist());

        // block errors if the stop is paused, open, completed, faulty or rejected
        if (stop != null && (stop.getState() == TourStop.State.COMPLETED
                || stop.getState() == TourStop.State.PAUSED || stop.getState() == TourStop.State.OPEN
                || stop.getState() == TourStop.State.ERRORS || stop.getState() == TourStop.State.REJECTED)) {
            bVisible = false;
        }

        return bVisible;
    }

    public static boolean isStartCompulsoryTextVisible(Task task, TourStop stop)
    {
        // This is the start-checklist counterpart of the method above: it applies only to the two
        // start modes at state 1 and uses the start checklist.
        boolean bVisible = task != null && task.getStartChecklist() != null && !task.isTaskDisabled() && ((task.getMode() == Task.Mode.CONFIRM_START_AND_COMPLETE && task.getState() == 1) || (task.getMode() == Task.Mode.CONFIRM_START_BREAK_AND_COMPLETE && task.getState() == 1)) && !ChecklistItemHelper.areAllCompulsoryItemsValid(task.getStartChecklist());

        // block errors if the stop is paused, open, completed, faulty or rejected
        if (stop != null && (stop.getState() == TourStop.State.COMPLETED
                || stop.getState() == TourStop.State.PAUSED || stop.getState() == TourStop.State.OPEN
                || stop.getState() == TourStop.State.ERRORS || stop.getState() == TourStop.State.REJECTED)) {
            bVisible = false;
        }

        return bVisible;
    }

    public static boolean isProblemCompulsoryTextVisible(Task task, TourStop stop)
    {
        // Unlike the other hint checks, there is no mode, state or disabled filter here, only
        // checklist presence and validity.
        boolean bVisible = task != null && task.getProblemChecklist() != null &&  !ChecklistItemHelper.areAllCompulsoryItemsValid(task.getProblemChecklist());

        // block errors if the stop is paused, open, completed, faulty or rejected
        if (stop != null && (stop.getState() == TourStop.State.COMPLETED
                || stop.getState() == TourStop.State.PAUSED || stop.getState() == TourStop.State.OPEN
                || stop.getState() == TourStop.State.ERRORS || stop.getState() == TourStop.State.REJECTED)) {
            bVisible = false;
        }

        return bVisible;
    }

    public static boolean isStopProblemCompleteButtonVisible()
    {
        return true;
    }

    public static boolean isStopProblemCompleteButtonEnabled(TourStop stop)
    {
        // all mandatory problem-checklist items valid?
        if(!ChecklistItemHelper.areAllCompulsoryItemsValid(stop.getProblemChecklist()))
        {
            return false;
        }
        return true;
    }

    // --------------------
    // Task-Buttons
    // --------------------

    public static boolean isTaskBackButtonVisible()
    {
        return true;
    }

    public static boolean isTaskBackButtonEnabled()
    {
        return true;

    }

    public static boolean isTaskProblemButtonVisible(TourStop stop)
    {
        return true;
    }

    public static boolean isTaskProblemButtonEnabled(TourStop stop)
    {
        // A null stop means the task is not tied to a stop, which always allows it.
        return stop == null || stop.getState() == TourStop.State.STARTED;
    }

    public static boolean isTaskCompleteButtonVisible(Task task)
    {
        // Only states 3 and 99 hide the button; every other state, including 1, 2 and 4, shows it.
        return task.getState() != 3 && task.getState() != 99;
    }

    public static boolean isTaskCompleteButtonEnabled(Task task, TourStop stop, Boolean bGeneratePickAndScan)
    {
        // task must not be null; its completion checklist is validated first.
        if(!ChecklistItemHelper.areAllCompulsoryItemsValid(task.getChecklist()))
        {
            return false;
        }

        // This is an identity comparison with Boolean.FALSE, so null and TRUE both pass. An
        // autoboxed false or Boolean.valueOf(false) is that same instance and blocks.
        if(bGeneratePickAndScan == Boolean.FALSE)
        {
            return false;
        }

        return stop == null || stop.getState() == TourStop.State.STARTED;
    }

    public static boolean isTaskStartButtonVisible(Task task, Tour tour, TourStop stop)
    {
        // For the two start modes the button shows at state 1 when the task is not disabled; any
        // other mode never shows it.
        return task.getMode() == Task.Mode.CONFIRM_START_AND_COMPLETE
                || task.getMode() == Task.Mode.CONFIRM_START_BREAK_AND_COMPLETE ? task.getState() == 1 && !task.isTaskDisabled() : false;
    }

    /**
     * The parameter order is (task, stop, tour), unlike the visibility method's (task, tour,
     * stop). The running-task scans return at once, while the predecessor result is only used
     * after the state checks.
     */
    public static boolean isTaskStartButtonEnabled(Task task, TourStop stop, Tour tour)
    {
        // all mandatory start-checklist items valid?
        if(!ChecklistItemHelper.areAllCompulsoryItemsValid(task.getStartChecklist()))
        {
            return false;
        }

        // check if sth else is running.
        if(stop != null)
        {
            for(Task other : eu.ralvara.common.helper.Common.nonNullIterable(stop.getTasks()))
            {
                // Tasks are told apart by unique id, so the task itself is excluded. Each other
                // task's id must be non-null for equals to be called.
                if(!other.getUniqueId().equals(task.getUniqueId())
                        && (other.getMode() == Task.Mode.CONFIRM_START_AND_COMPLETE
                        || other.getMode() == Task.Mode.CONFIRM_START_BREAK_AND_COMPLETE)
                        && other.getState() == 2)
                {
                    return false;
                }
            }
        }

        // Predecessors are unique-id strings, looked up among the stop's and then the tour's
        // tasks. The flag is set rather than returned so the remaining checks still run. For
        // example, predecessors ["A"] with task A open in either list disables start.
        boolean predecessorsNotFinished = false;
        if(stop != null) {
            for (String predecessor : eu.ralvara.common.helper.Common.nonNullIterable(task.getPredecessors())) {
                for (Task predTask : eu.ralvara.common.helper.Common.nonNullIterable(stop.getTasks())) {
                    if (predTask.getUniqueId().equals(predecessor) && predTask.isStateOpenOrStarted()) {
                        predecessorsNotFinished = true;
                    }
                }
            }
        }
        if(tour != null)
        {
            for(Task other : eu.ralvara.common.helper.Common.nonNullIterable(tour.getTasks()))
            {
                if(!other.getUniqueId().equals(task.getUniqueId())
                        && (other.getMode() == Task.Mode.CONFIRM_START_BREAK_AND_COMPLETE
                        || other.getMode() == Task.Mode.CONFIRM_START_AND_COMPLETE)
                        && other.getState() == 2)
                {
                    return false;
                }
            }
            for (String predecessor : eu.ralvara.common.helper.Common.nonNullIterable(task.getPredecessors())) {
                for (Task predTask : eu.ralvara.common.helper.Common.nonNullIterable(tour.getTasks())) {
                    if (predTask.getUniqueId().equals(predecessor) && predTask.isStateOpenOrStarted()) {
                        predecessorsNotFinished = true;
                    }
                }
            }
        }

        // The state checks come last. A null tour or a null stop skips its own check, so a task
        // with neither only needs state 1.
        if (task.getState() != 1)return false;
        if (tour!= null && tour.getStatus() != 100) return false;
        if(stop != null && stop.getState() != TourStop.State.STARTED) return false;
        if(predecessorsNotFinished) return  false;
        return true;
    }

    public static boolean isTaskBreakButtonVisible(Task task, Tour tour, TourStop stop)
    {
        return task.getState() == 2 && task.getMode() == Task.Mode.CONFIRM_START_BREAK_AND_COMPLETE && !task.isTaskDisabled();
    }

    public static boolean isTaskBreakButtonEnabled(Task task, Tour tour, TourStop stop)
    {
        // Break looks for unfinished predecessors only among the tour's tasks, not the stop's, and
        // does not scan for other running tasks.
        boolean predecessorsNotFinished = false;
        if(tour != null)
        {
            for(String predecessor : eu.ralvara.common.helper.Common.nonNullIterable(task.getPredecessors()))
            {
                for (Task predTask : eu.ralvara.common.helper.Common.nonNullIterable(tour.getTasks()))
                {
                    if(predTask.getUniqueId().equals(predecessor) && predTask.isStateOpenOrStarted())
                    {
                        predecessorsNotFinished = true;
                    }
                }
            }
        }

        // The task needs break mode and state 2. The tour must be at 100 or absent, and the stop
        // STARTED or absent.
        return task.getMode() == Task.Mode.CONFIRM_START_BREAK_AND_COMPLETE && task.getState() == 2
                && (tour== null || tour.getStatus() == 100)
                && (stop==null || stop.getState() == TourStop.State.STARTED)
                && !predecessorsNotFinished;
    }

    public static boolean isTaskResumeButtonVisible(Task task, Tour tour, TourStop stop)
    {
        // State 4 shows resume, and only for the break-capable mode.
        return task.getMode() == Task.Mode.CONFIRM_START_BREAK_AND_COMPLETE && task.getState() == 4 && !task.isTaskDisabled();
    }

    public static boolean isTaskResumeButtonEnabled(Task task, TourStop stop, Tour tour)
    {
        // The resumable flag ends up false only through an unfinished predecessor. A running other
        // task in the stop or tour returns false at once instead.
        boolean resumable = true;
        // check if sth else is running.
        if(stop != null)
        {
            for(Task other : eu.ralvara.common.helper.Common.nonNullIterable(stop.getTasks()))
            {
                if(!other.getUniqueId().equals(task.getUniqueId())
                        && (other.getMode() == Task.Mode.CONFIRM_START_AND_COMPLETE
                        || other.getMode() == Task.Mode.CONFIRM_START_BREAK_AND_COMPLETE)
                        && other.getState() == 2)
                {
                    return false;
                }
            }
        }
        if(tour != null)
        {
            for(Task other : eu.ralvara.common.helper.Common.nonNullIterable(tour.getTasks()))
            {
                if(!other.getUniqueId().equals(task.getUniqueId())
                        && (other.getMode() == Task.Mode.CONFIRM_START_AND_COMPLETE
                        || other.getMode() == Task.Mode.CONFIRM_START_BREAK_AND_COMPLETE)
                        && other.getState() == 2)
                {
                    return false;
                }
            }

            // As with break, predecessors are looked up only among the tour's tasks.
            for (String predecessor : eu.ralvara.common.helper.Common.nonNullIterable(task.getPredecessors()))
            {
                for (Task predTask : eu.ralvara.common.helper.Common.nonNullIterable(tour.getTasks()))
                {
                    if (predTask.getUniqueId().equals(predecessor) && predTask.isStateOpenOrStarted())
                    {
                        resumable = false;
                    }
                }
            }
        }

        // The task must still be in break mode at state 4. The tour and stop conditions match the
        // break button's.
        return task.getMode() == Task.Mode.CONFIRM_START_BREAK_AND_COMPLETE && task.getState() == 4
                && (tour== null || tour.getStatus() == 100)
                && (stop==null || stop.getState() == TourStop.State.STARTED)
                && resumable;
    }

    public static boolean isTaskProblemCompleteButtonVisible(Task task)
    {
        // getSuppressProblems is a Boolean: null or false shows the button, and only TRUE hides
        // it.
        return task.getSuppressProblems() == null || !task.getSuppressProblems();
    }

    public static boolean isTaskProblemCompleteButtonEnabled(Task task)
    {
        // A null task enables the button; otherwise its problem checklist must be valid.
        return task == null || ChecklistItemHelper.areAllCompulsoryItemsValid(task.getProblemChecklist());
    }

    public static boolean areTaskInputFieldsEnabled(TourStop stop, Task task)
    {
        // Any stop that is not STARTED locks inputs; a null stop skips this check.
        if(stop != null && stop.getState() != TourStop.State.STARTED)
        {
            return false;
        }

        // task and its mode must be non-null, because a switch on a null enum throws
        // NullPointerException.
        switch (task.getMode())
        {
            case CONFIRM_START_AND_COMPLETE:
            case CONFIRM_START_BREAK_AND_COMPLETE:
                // The two start modes accept input only at state 2. Every other mode follows
                // isStateOpenOrStarted.
                return task.getState() == 2;
            default:
                return task.isStateOpenOrStarted();
        }
    }

    public static boolean isStartStopButtonContainerVisible(TourStop stop, Tour tour)
    {
        // Only pausable stops get the container. It shows, for example, for a STARTED or PAUSED
        // stop while the tour is at 100.
        if(stop.isPausable()) {
            TourStop.State state = stop.getState();
            return state != TourStop.State.COMPLETED && state != TourStop.State.OPEN && state != TourStop.State.ERRORS  && state != TourStop.State.REJECTED && tour.getStatus() == 100;
        }
        return false;
    }

    public static boolean istStopContinueButtonEnabled(TourStop stop, Tour tour)
    {
        if(stop.isPausable() )
        {
            // check if any stop is currently running!
            boolean canResume = true;
            // A STARTED stop anywhere in the tour blocks continuing. tour must not be null.
            for(TourStop stop2 : eu.ralvara.common.helper.Common.nonNullIterable(tour.getStops()))
            {
                if (stop2.getState() == TourStop.State.STARTED)
                {
                    canResume = false;
                }
            }

            // Only a PAUSED pausable stop can continue, e.g. a paused stop in a tour whose other
            // stops are OPEN or COMPLETED.
            return canResume && stop.getState() == TourStop.State.PAUSED;
        }
        return false;
    }

    public static boolean istStopPauseButtonEnabled(TourStop stop)
    {
        return stop.isPausable() && stop.getState() == TourStop.State.STARTED;
    }

    /**
     * Only the state is consulted. COMPLETED and ERRORS disable the button; any other value,
     * including null, enables it.
     */
    public static boolean isOpenShipmentsButtonEnabled(TourStop.State state)
    {
        if (state == TourStop.State.COMPLETED) {
            return false;
        }

        if (state == TourStop.State.ERRORS) {
            return false;
        }
        return true;
    }
}
