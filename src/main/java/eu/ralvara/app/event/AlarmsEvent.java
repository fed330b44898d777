package eu.ralvara.app.event;

import eu.ralvara.common.model.Alarms;

/**
 * Posted on the EventBus: the alarm list the service answered.
 */
public class AlarmsEvent {

    private final Alarms alarms;

    public AlarmsEvent(Alarms alarms) {
        this.alarms = alarms;
    }

    public Alarms getAlarms() {
        return alarms;
    }
}
