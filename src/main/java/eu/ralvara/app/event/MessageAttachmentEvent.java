package eu.ralvara.app.event;

import java.io.File;

/**
 * Posted on the EventBus: a photo taken as a message attachment.
 */
public class MessageAttachmentEvent {

    public final File imageFile;

    public MessageAttachmentEvent(File imageFile) {
        this.imageFile = imageFile;
    }
}
