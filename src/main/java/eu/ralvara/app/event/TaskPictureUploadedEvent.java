package eu.ralvara.app.event;

import eu.ralvara.common.model.TaskPictureResponse;

/**
 * Posted on the EventBus: the answer to a task picture upload.
 */
public class TaskPictureUploadedEvent {

    private final TaskPictureResponse response;

    public TaskPictureUploadedEvent(TaskPictureResponse response) {
        this.response = response;
    }

    public TaskPictureResponse getResponse() {
        return response;
    }
}
