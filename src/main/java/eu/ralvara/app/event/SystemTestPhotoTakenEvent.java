package eu.ralvara.app.event;

/**
 * Posted on the EventBus: the result code of the camera activity that took a system test photo.
 */
public class SystemTestPhotoTakenEvent {

    public final int resultCode;

    public SystemTestPhotoTakenEvent(int resultCode) {
        this.resultCode = resultCode;
    }
}
