package eu.ralvara.app.event;

import eu.ralvara.common.model.Ebs;

/**
 * Posted on the EventBus: the EBS data.
 */
public class EBSEvent {

    private final Ebs ebs;

    public EBSEvent(Ebs ebs) {
        this.ebs = ebs;
    }

    public Ebs getEbs() {
        return ebs;
    }
}
