package com.solmetor.lib.proxy.common.appmgr.renderer;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * The contexts a renderer registers while it builds a tour, looked up again when the driver
 * changes a status or answers a checklist item. Every map is keyed by the id the UI sends back:
 * tour id, stop id, task id and checklist item id; ackHistory holds the acks sent per job id.
 */
class TourState {
    final Map<String, TourContext> tourContexts = new HashMap<>();
    final Map<String, StopContext> stopContexts = new HashMap<>();
    final Map<String, TaskContext> taskContexts = new HashMap<>();
    final Map<String, ChecklistItemContext> checkListItems = new HashMap<>();
    final Map<String, Set<Integer>> ackHistory = new HashMap<>();
}
