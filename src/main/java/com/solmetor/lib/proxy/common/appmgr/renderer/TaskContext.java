/*
 * Holds the state of one task, keyed by job id and task type: the acknowledgement ids that mark
 * its progress, its start, main and problem checklists, and the Task built from them. Each
 * checklist setter gives the list's items unique ids that start with the task id plus a section
 * marker. It can copy values saved in the shared TourState into the items, then registers every
 * item in that state's checkListItems map. createTask reads the three lists as they are at call
 * time. getTaskState turns received ack ids into a numeric state, and createAckDocument passes the
 * raw lists to the optional formatter.
 */
package com.solmetor.lib.proxy.common.appmgr.renderer;

import com.torlerel.rt.core.fvdata.FvDataList;
import com.torlerel.rt.core.util.StringUtils;

import eu.ralvara.app.helper.ChecklistItemHelper;
import eu.ralvara.common.model.ChecklistItem;
import eu.ralvara.common.model.Task;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

class TaskContext
{
	/**
	 * Acknowledgement ids for this task; a value of zero is never matched by getTaskState, so zero
	 * means the event is not configured.
	 */
	final int ackStarted;
	final int ackCompleted;
	final int ackSuspended;
	final int ackErrors;

	final String taskType;
	final TourState mState;
	final long jobID;
	/**
	 * Not final, so it can be replaced after construction.
	 */
	TaskStatusChangeCallback statusChangeCallback;
	boolean isTourTask = false;
	Task task;
	FvDataList opaqueContext;

	private ArrayList<ChecklistItem> checklist;
	private ArrayList<ChecklistItem> problemChecklist;
	private ArrayList<ChecklistItem> startChecklist;

	final AckDocumentFormatter ackDocumentFormatter;

	TaskContext(TourState state, final String taskType, long jobID, final TaskStatusChangeCallback statusChangeCallback, final int ackStarted, final int ackCompleted,
	            final int ackSuspended, final int ackErrors, AckDocumentFormatter ackDocumentFormatter)
	{
		this.mState = state;
		this.taskType = taskType;
		this.jobID = jobID;
		this.statusChangeCallback = statusChangeCallback;
		this.ackStarted = ackStarted;
		this.ackCompleted = ackCompleted;
		this.ackSuspended = ackSuspended;
		this.ackErrors = ackErrors;

		this.ackDocumentFormatter = ackDocumentFormatter;
	}

	synchronized void setStartChecklist(ArrayList<ChecklistItem> startChecklist)
	{
		setStartChecklist(startChecklist, true);
	}

	/**
	 * With applyValues true, values already stored in the TourState for the same item id override
	 * the incoming item's values; with false, the incoming values are kept.
	 */
	synchronized void setStartChecklist(ArrayList<ChecklistItem> startChecklist, boolean applyValues)
	{
		this.startChecklist = startChecklist;
		updateAndSetCheckListItems(startChecklist, applyValues, "/start/");
	}

	synchronized ArrayList<ChecklistItem> getStartChecklist()
	{
		if (this.startChecklist == null)
			return new ArrayList<>();

		return this.startChecklist;
	}

	synchronized void setCheckList(ArrayList<ChecklistItem> checklist)
	{
		this.setCheckList(checklist, true);
	}

	synchronized void setCheckList(ArrayList<ChecklistItem> checklist, boolean applyValues)
	{
		this.checklist = checklist;
		updateAndSetCheckListItems(checklist, applyValues, "/");
	}

	/**
	 * Builds the id prefix from the task id plus a section marker. For example, jobID 42, taskType
	 * "load" and "/start/" give "42/load/start/", and an item id "sig" becomes
	 * "42/load/start/sig". Ids that already carry the prefix are left alone, so calling this again
	 * on the same list does not stack prefixes. A null list does nothing.
	 */
	private void updateAndSetCheckListItems(ArrayList<ChecklistItem> checklist, boolean applyValues, final String headerSequence)
	{
		if (checklist != null)
		{
			String tID = getTaskId();
			String idPrefix = tID + headerSequence;
			for (ChecklistItem ci : checklist)
			{
				if (!ci.getUniqueId().startsWith(idPrefix))
					ci.setUniqueId(idPrefix + ci.getUniqueId());

				if (applyValues)
				{
					// The lookup uses the rewritten id, so only values stored under the same job,
					// task and section are carried over.
					ChecklistItemContext storedItemCtx = this.mState.checkListItems.get(ci.getUniqueId());
					if (storedItemCtx != null && storedItemCtx.checklistItem != null)
					{
						String storedItemValue;
						String storedItemValue2;

						switch (ci.getValueType())
						{
							case DROPDOWN:
							case DROPDOWN_ADVANCED:
							{
								// For dropdowns, the stored item's selected index picks a token
								// from the new item's comma-separated value. For example,
								// "red,green,blue" with stored index 1 selects "green". A negative
								// index leaves the item unchanged.
								int selIdx = ChecklistItemHelper.getSelectedItemIdxFromDropdown(storedItemCtx.checklistItem);
								if (selIdx >= 0)
								{
									List<?> tokens = StringUtils.splitAtChar(ci.getValue(), ',', 0);
									ChecklistItemHelper.setChecklistItemValue(ci, (String) tokens.get(selIdx), null);
								}
							}
							break;

							default:
							{
								// Each value falls back to the new item's own value when the
								// stored one is null. The item is updated only if at least one
								// result is non-null.
								storedItemValue = storedItemCtx.checklistItem.getValue() != null ? storedItemCtx.checklistItem.getValue() : ci.getValue();
								storedItemValue2 = storedItemCtx.checklistItem.getValue2() != null ? storedItemCtx.checklistItem.getValue2() : ci.getValue2();
								if (storedItemValue != null || storedItemValue2 != null)
									ChecklistItemHelper.setChecklistItemValue(ci, storedItemValue, storedItemValue2);
							}
						}
					}
				}

				// Every item is registered with a fresh context, whatever applyValues is, and this
				// replaces any earlier entry under the same id.
				this.mState.checkListItems.put(ci.getUniqueId(), new ChecklistItemContext(null, tID, ci));
			}
		}
	}

	ArrayList<ChecklistItem> getChecklist()
	{
		if (this.checklist == null)
			return new ArrayList<>();

		return this.checklist;
	}

	void setProblemCheckList(ArrayList<ChecklistItem> problemChecklist)
	{
		this.setProblemCheckList(problemChecklist, true);
	}

	void setProblemCheckList(ArrayList<ChecklistItem> problemChecklist, boolean applyStoredValues)
	{
		this.problemChecklist = problemChecklist;
		updateAndSetCheckListItems(problemChecklist, applyStoredValues, "/problem/");
	}

	ArrayList<ChecklistItem> getProblemChecklist()
	{
		if (this.problemChecklist == null)
			return new ArrayList<>();

		return this.problemChecklist;
	}

	String getTaskId()
	{
		// For example, jobID 42 and taskType "unload" give "42/unload". The same string prefixes
		// every checklist item id.
		return Long.toString(jobID) + "/" + taskType;
	}

	int getTaskState(Set<Integer> ackIDs)
	{
		// Checks run in priority order: completed, then errors, then started. If the set holds
		// both the started and completed ids, the result is 3. With no match, the result is 1.
		if (ackCompleted != 0 && ackIDs.contains(ackCompleted))
			return 3;
		else if (ackErrors != 0 && ackIDs.contains(ackErrors))
			return 99;
		else if (ackStarted != 0 && ackIDs.contains(ackStarted))
			return 2;
		else
			return 1;
	}

	/**
	 * Also keeps the built task in the task field so getTask can return it. Null checklists are
	 * set as empty lists.
	 */
	Task createTask(int type, Task.Mode mode, int state, String name, String note, String noteHTML)
	{
		Task task = new Task();
		task.setUniqueId(getTaskId());
		task.setType(type);
		task.setMode(mode);
		task.setState(state);
		task.setRefId("");
		task.setName(name);
		task.setNote(note);
		task.setNoteHTML(noteHTML);

		task.setStartChecklist(getStartChecklist());
		task.setChecklist(getChecklist());
		task.setProblemChecklist(getProblemChecklist());

		this.task = task;

		return task;
	}

	Task getTask()
	{
		return task;
	}

	/**
	 * Returns null when no formatter is set. Unlike the getters, it passes the fields directly, so
	 * lists that were never set arrive as null.
	 */
	FvDataList createAckDocument(int ackId)
	{
		if (this.ackDocumentFormatter != null)
			return this.ackDocumentFormatter.createAckDocument(ackId, checklist, problemChecklist, startChecklist);

		return null;
	}
}
