package eu.ralvara.app.event;

import eu.ralvara.common.model.Task;

/**
 * Posted on the EventBus: one task.
 */
public class TaskEvent {

    private final Task task;

    public TaskEvent(Task task) {
        this.task = task;
    }

    public Task getTask() {
        return task;
    }
}
