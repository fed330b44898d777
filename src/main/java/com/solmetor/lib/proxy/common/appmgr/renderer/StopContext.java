/*
 * Holds per-stop data for a rendered tour stop: identifiers, job type, the shared tour state, the
 * status callback and a link to the TourStop itself. setProblemCheckList rewrites each checklist
 * item's ID so it is unique per job and registers the item in mState.checkListItems. It must
 * therefore run before the list is handed to the TourStop.
 */
package com.solmetor.lib.proxy.common.appmgr.renderer;

import com.torlerel.rt.core.fvdata.FvDataList;

import eu.ralvara.common.model.ChecklistItem;
import eu.ralvara.common.model.TourStop;

import java.util.ArrayList;

class StopContext {
	final String tourID;
	final String stopIdText;

	final long jobID;
	final int jobTypID;
	final TourState mState;
	StopStatusChangeCallback statusChangeCallback;
	private TourStop stop;
	private ArrayList<ChecklistItem> checklist;
	final FvDataList jobAckHistory;

	StopContext(TourState state, long jobID, String tourID, int jobTypID, StopStatusChangeCallback statusChangeCallback, String stopIdText) {
		this.mState = state;
		this.jobID = jobID;
		this.tourID = tourID;
		this.jobTypID = jobTypID;
		this.statusChangeCallback = statusChangeCallback;
		this.stopIdText = stopIdText;
		// The constructor without a history leaves jobAckHistory null.
		jobAckHistory = null;
	}

	StopContext(TourState state, long jobID, String tourID, int jobTypID, StopStatusChangeCallback statusChangeCallback, String stopIdText, FvDataList jobAckHistory) {
		this.mState = state;
		this.jobID = jobID;
		this.tourID = tourID;
		this.jobTypID = jobTypID;
		this.statusChangeCallback = statusChangeCallback;
		this.stopIdText = stopIdText;
		this.jobAckHistory = jobAckHistory;
	}

	void setProblemCheckList(ArrayList<ChecklistItem> checklist) {
		this.checklist = checklist;
		if (checklist != null) {
			for (ChecklistItem it : checklist) {
				// Prefix the item ID with the job ID so that equal item IDs in different jobs stay unique
				String uid = jobID + "/ProblemChecklist/" + it.getUniqueId();
				it.setUniqueId(uid);
				// For example, job 4711 and item ID "7" give "4711/ProblemChecklist/7". Calling
				// this twice on the same items adds the prefix again, because the new ID is built
				// from the current one.
				mState.checkListItems.put(it.getUniqueId(), new ChecklistItemContext(String.valueOf(jobID), null, it));
			}
		}
	}

	ArrayList<ChecklistItem> getProblemChecklist() {
		// Never returns null: an unset checklist yields a fresh empty list, which is not stored.
		return checklist == null ? new ArrayList<ChecklistItem>() : checklist;
	}

	public TourStop getStop() {
		return stop;
	}

	public void setStop(TourStop stop) {
		this.stop = stop;
	}
}
