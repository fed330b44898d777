package com.solmetor.lib.proxy.common.appmgr.renderer;

import com.torlerel.rt.core.msg.IAppEventSender;
import com.torlerel.rt.core.transaction.TransactionManager;

import eu.ralvara.common.model.TourStop;

/**
 * Called by the renderer's onStatusChange when the driver acts on a stop (start, reject,
 * complete, report problem).
 */
interface StopStatusChangeCallback {
    /** @return the id of the tour the stop belongs to */
    int onStatusChange(StopContext sc, TourStop.Action action, TransactionManager tm, IAppEventSender appEventSender);
}
