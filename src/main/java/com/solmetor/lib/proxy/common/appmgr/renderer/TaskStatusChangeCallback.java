package com.solmetor.lib.proxy.common.appmgr.renderer;

/**
 * Called by the renderer's onStatusChange when a task changes to a new state (2 started,
 * 3 completed, 4 suspended, 99 completed with errors).
 */
interface TaskStatusChangeCallback {
    /** @return the id of the tour the task belongs to */
    int onStatusChange(TaskContext tc, int state);
}
