package eu.ralvara.app.event;

import eu.ralvara.common.model.StopPictureResponse;

/**
 * Posted on the EventBus: the answer to a stop picture upload.
 */
public class StopPictureUploadedEvent {

    private final StopPictureResponse response;

    public StopPictureUploadedEvent(StopPictureResponse response) {
        this.response = response;
    }

    public StopPictureResponse getResponse() {
        return response;
    }
}
