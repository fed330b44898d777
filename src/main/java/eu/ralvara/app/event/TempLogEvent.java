package eu.ralvara.app.event;

import eu.ralvara.common.model.templog.TempLog;

/**
 * Posted on the EventBus: a temperature log.
 */
public class TempLogEvent {

    private final TempLog tempLog;

    public TempLogEvent(TempLog tempLog) {
        this.tempLog = tempLog;
    }

    public TempLog getTempLog() {
        return tempLog;
    }
}
