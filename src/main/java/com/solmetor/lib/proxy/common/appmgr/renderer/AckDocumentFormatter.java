package com.solmetor.lib.proxy.common.appmgr.renderer;

import com.torlerel.rt.core.fvdata.FvDataList;

import eu.ralvara.common.model.ChecklistItem;

import java.util.ArrayList;

/**
 * Builds the document sent with an ack from a task's checklists. Each renderer overrides one of
 * the two forms; each form hands on to the other, the short one with no ids. The long form adds
 * the ids of the ack (tour, stop or task numbers and the ack) that attachment metadata needs.
 * The result is either the "Doc" itself or a "DocsList" holding the "Doc" (and "extEventTime").
 */
class AckDocumentFormatter {

    public FvDataList createAckDocument(int state, ArrayList<ChecklistItem> checklist,
                                        ArrayList<ChecklistItem> problemChecklist, ArrayList<ChecklistItem> startChecklist) {
        return createAckDocument(state, checklist, problemChecklist, startChecklist, null, null, null, null);
    }

    public FvDataList createAckDocument(int state, ArrayList<ChecklistItem> checklist,
                                        ArrayList<ChecklistItem> problemChecklist, ArrayList<ChecklistItem> startChecklist,
                                        String itemNo_1, String itemNo_2, String itemNo_3, String ack) {
        return createAckDocument(state, checklist, problemChecklist, startChecklist);
    }
}
