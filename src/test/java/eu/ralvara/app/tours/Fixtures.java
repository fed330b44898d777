/*
 * Builds the tour, stop, task and checklist item objects the tour tests share, filling the fields
 * the screens show. tour() composes stop() and task(); each builder returns a new object whose
 * lists are mutable ArrayLists.
 */
package eu.ralvara.app.tours;

import java.util.ArrayList;
import java.util.Arrays;

import eu.ralvara.common.model.ChecklistItem;
import eu.ralvara.common.model.Task;
import eu.ralvara.common.model.Tour;
import eu.ralvara.common.model.TourStop;

/**
 * Tours as the service's renderer sends them.
 */
final class Fixtures {

    private Fixtures() {
    }

    /** tour t1 (new, status 10) with stops s1 (started, task k1) and s2 (open, task k2) */
    static Tour tour() {
        Tour tour = new Tour();
        tour.setUniqueId("t1");
        tour.setName("Tour 1");
        tour.setStatus(10);
        tour.setTourRejectButtonStringRes(com.solmetor.lib_string_res.R.string.tour_reject_confirm);
        // A mutable list, so tests can replace a stop, as ChecklistJobTest does with s1.
        tour.setStops(new ArrayList<>(Arrays.asList(stop("s1", 1, TourStop.State.STARTED, task("k1")), stop("s2", 2, TourStop.State.OPEN, task("k2")))));
        return tour;
    }

    static TourStop stop(String id, int order, TourStop.State state, Task... tasks) {
        TourStop stop = new TourStop();
        stop.setUniqueId(id);
        stop.setName("Stop " + id);
        // The id is also the stop's label; the order is both its item number and its sort order.
        stop.setStopLabelName(id);
        stop.setItemNo(String.valueOf(order));
        stop.setSortOrder(order);
        stop.setState(state);
        stop.setStreet("Street 1");
        stop.setPostcode("12345");
        stop.setCity("Town");
        stop.setTasks(new ArrayList<>(Arrays.asList(tasks)));
        return stop;
    }

    static Task task(String id, ChecklistItem... checklist) {
        Task task = new Task();
        task.setUniqueId(id);
        task.setName("Task " + id);
        // Every task starts in state 1 with mode CONFIRM_COMPLETE; with no items the checklist is
        // empty.
        task.setMode(Task.Mode.CONFIRM_COMPLETE);
        task.setState(1);
        task.setChecklist(new ArrayList<>(Arrays.asList(checklist)));
        return task;
    }

    static ChecklistItem item(String id, ChecklistItem.ValueType type, int sortOrder) {
        ChecklistItem item = new ChecklistItem();
        item.setUniqueId(id);
        item.setName("Item " + id);
        item.setValueType(type);
        item.setSortOrder(sortOrder);
        // refId equals the unique id, so tests find an item's sent value by the one id they gave.
        item.setRefId(id);
        return item;
    }
}
