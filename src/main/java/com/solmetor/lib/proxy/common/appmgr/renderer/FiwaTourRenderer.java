/*
 * Builds shipment tasks for a job from its "SubItems" list, one task for each sub-item that is
 * itself a list. Each task gets a checklist prefilled from numbered "DocShip" fields and a fixed
 * problem checklist. It is created in confirm-complete mode and appended to the given task list.
 * Its TaskContext is stored in mState under the task's id. A single dropdown helper is shared by
 * all shipments, so its selection must be updated just before its value is read.
 */
package com.solmetor.lib.proxy.common.appmgr.renderer;

import com.torlerel.rt.core.fvdata.FvDataList;
import com.torlerel.rt.core.fvdata.IFvData;
import com.solmetor.lib.proxy.common.appmgr.DropdownChecklistItemHelper;

import eu.ralvara.common.model.ChecklistItem;
import eu.ralvara.common.model.Task;

import java.util.ArrayList;

public class FiwaTourRenderer extends CargoFleetTourRenderer {
    /**
     * One instance serves every shipment and every call; updateSelectedItem overwrites its
     * selection each time.
     */
    DropdownChecklistItemHelper dclihLadehilfsmittel = new DropdownChecklistItemHelper("Europaletten*,Gitterboxen,Cheppaletten,H1-Paletten");

    @Override
    protected void insertTasksForShipments(final FvDataList itemState, final String jobId, final int jobIdx, final ArrayList<Task> tasks) {
        // With no "SubItems" list, no tasks are added.
        final FvDataList record = itemState.getItem("SubItems", FvDataList.class);
        if (record != null) {
            for (IFvData subObject : record) {
                // Entries that are not lists are skipped and produce no task.
                if (subObject instanceof FvDataList) {
                    final FvDataList fvObj = (FvDataList) subObject;
                    // The task feature is the sub-item's feature with a "shipment/" prefix.
                    final String feature = "shipment/" + fvObj.getFeature();
                    // Missing shipment fields default to an empty string and are passed on
                    // unchanged.
                    final String positionId = fvObj.findValueAsString("DocShip/162", "");
                    final String weight = fvObj.findValueAsString("DocShip/168", "");
                    final String dclihLadehilfsmittelStr = fvObj.findValueAsString("DocShip/175", "");
                    final String quantityLadehilfsmittel = fvObj.findValueAsString("DocShip/186", "");
                    final String quantityContnt = fvObj.findValueAsString("DocShip/187", "");
                    final String description = fvObj.findValueAsString("DocShip/188", "");
                    final String packaging = fvObj.findValueAsString("DocShip/185", "");
                    // Long.valueOf throws NumberFormatException for a non-numeric jobId, and the
                    // exception leaves this method.
                    final TaskContext taskCtx = new TaskContext(mState, feature, Long.valueOf(jobId), null, 0, 0, 0, 0, mAckDocumentFormatter);

                    final ArrayList<ChecklistItem> cl = new ArrayList<>();
                    cl.add(ChecklistItem.createDummy("0", 0, "Menge Ladehilfsmittel", ChecklistItem.ValueType.QUANTITY_ACTUAL, quantityLadehilfsmittel, false));
                    // This must come before createChecklistValue; otherwise the dropdown would
                    // show the previous shipment's selection.
                    dclihLadehilfsmittel.updateSelectedItem(dclihLadehilfsmittelStr, mContext);
                    cl.add(ChecklistItem.createDummy("1", 1, "Ladehilfsmittel", ChecklistItem.ValueType.DROPDOWN, dclihLadehilfsmittel.createChecklistValue(mContext), false));

                    cl.add(ChecklistItem.createDummy("2", 2, "Menge Inhalt", ChecklistItem.ValueType.QUANTITY_ACTUAL, quantityContnt, false));
                    cl.add(ChecklistItem.createDummy("3", 3, "Inhalt", ChecklistItem.ValueType.STRING, description, false));
                    cl.add(ChecklistItem.createDummy("4", 4, "Einheit", ChecklistItem.ValueType.STRING, packaging, false));
                    // The weight string is passed through as read; it is not converted to a number
                    // here.
                    cl.add(ChecklistItem.createDummy("5", 5, "Gewicht [kg]", ChecklistItem.ValueType.INTEGER, weight, false));
                    taskCtx.setCheckList(cl);

                    final ArrayList<ChecklistItem> problemCl = new ArrayList<>();
                    // The problem checklist does not depend on the shipment: text fields start
                    // empty and the dropdowns start with fixed option strings.
                    problemCl.add(ChecklistItem.createDummy("0", 0, "Anzahl Verpackungseinheiten", ChecklistItem.ValueType.INTEGER, "", false));
                    problemCl.add(ChecklistItem.createDummy("1", 1, "Art der Verpackungseinheiten", ChecklistItem.ValueType.STRING, "", false));
                    problemCl.add(ChecklistItem.createDummy("2", 2, "Inhalt", ChecklistItem.ValueType.STRING, "", false));
                    problemCl.add(ChecklistItem.createDummy("3", 3, "Art des Schadens", ChecklistItem.ValueType.DROPDOWN, "Verlust*", false));
                    problemCl.add(ChecklistItem.createDummy("4", 4, "Ursache des Schadens", ChecklistItem.ValueType.DROPDOWN, "Verpackungsschaden*", false));
                    problemCl.add(ChecklistItem.createDummy("5", 5, "Verursacher der Schadens", ChecklistItem.ValueType.DROPDOWN, "Fremdverschulden*", false));
                    problemCl.add(ChecklistItem.createDummy("6", 6, "Schadenshergang aus Sicht des Fahrers", ChecklistItem.ValueType.STRING, "", false));
                    problemCl.add(ChecklistItem.createDummy("7", 7, "Verbleib der beschädigten Ware", ChecklistItem.ValueType.STRING, "", false));
                    taskCtx.setProblemCheckList(problemCl);

                    // The position id read from the shipment is passed to the new task.
                    final Task shipmentTask = taskCtx.createTask(jobIdx, Task.Mode.CONFIRM_COMPLETE, 1, positionId, "", "");
                    shipmentTask.setSuppressProblems(false);
                    tasks.add(shipmentTask);
                    // The context is stored under the id of the task just created, so it can later
                    // be found from that task.
                    mState.taskContexts.put(taskCtx.getTaskId(), taskCtx);
                }
            }
        }
    }
}
