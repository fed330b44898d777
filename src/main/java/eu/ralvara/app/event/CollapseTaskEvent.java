package eu.ralvara.app.event;

import eu.ralvara.common.model.Task;

/**
 * Posted on the EventBus: the task whose view is to collapse.
 */
public class CollapseTaskEvent {

    private final Task task;

    public CollapseTaskEvent(Task task) {
        this.task = task;
    }

    public Task getTask() {
        return task;
    }
}
