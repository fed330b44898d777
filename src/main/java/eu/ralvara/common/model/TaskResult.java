package eu.ralvara.common.model;

import java.io.Serializable;

/**
 * Result of handling a task: the task to show and whether the UI must be updated.
 */
public class TaskResult implements Serializable
{
    private static final long serialVersionUID = 1L;

    public enum ResultState { NONE, UPDATE_UI_REQUIRED }

    private final Task task;
    private final ResultState result;

    public TaskResult(Task task, ResultState result)
    {
        this.task = task;
        this.result = result;
    }

    public Task getTask()
    {
        return task;
    }

    public ResultState getResult()
    {
        return result;
    }
}
