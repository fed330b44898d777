/*
 * Immutable holder for the system notifications sent to EventBus subscribers; the getter returns
 * the very object passed in, so every subscriber shares it.
 */
package eu.ralvara.app.event;

import eu.ralvara.common.model.SysNotifications;

/**
 * Posted on the EventBus: the system notifications.
 */
public class SysNotificationsEvent {

    private final SysNotifications sysNotifications;

    public SysNotificationsEvent(SysNotifications sysNotifications) {
        this.sysNotifications = sysNotifications;
    }

    public SysNotifications getSysNotifications() {
        return sysNotifications;
    }
}
