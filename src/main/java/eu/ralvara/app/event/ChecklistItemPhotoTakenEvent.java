package eu.ralvara.app.event;

/**
 * Posted on the EventBus: the result code of the camera activity that took a checklist item photo.
 */
public class ChecklistItemPhotoTakenEvent {

    public final int resultCode;

    public ChecklistItemPhotoTakenEvent(int resultCode) {
        this.resultCode = resultCode;
    }
}
