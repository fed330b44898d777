package com.solmetor.lib.proxy.common.appmgr.renderer;

import eu.ralvara.common.model.ChecklistItem;

/**
 * A checklist item registered in TourState.checkListItems, with the stop (problem checklists) or
 * the task (task checklists) it belongs to; the other id is null.
 */
class ChecklistItemContext {
    final String stopId;
    final String taskId;
    final ChecklistItem checklistItem;

    ChecklistItemContext(String stopId, String taskId, ChecklistItem checklistItem) {
        this.stopId = stopId;
        this.taskId = taskId;
        this.checklistItem = checklistItem;
    }
}
