package com.solmetor.lib.proxy.common.appmgr.renderer;

import com.torlerel.rt.core.fvdata.FvDataList;

import eu.ralvara.common.model.ChecklistItem;

import java.util.ArrayList;

/**
 * Turns an ack document from the ack history back into checklist items (read-only rows of a
 * task that is already done).
 */
interface AckDocumentParser {
    void parseAckDocument(FvDataList ackDoc, ArrayList<ChecklistItem> checkList);
}
