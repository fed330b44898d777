/*
 * Defines a developer driver task with one optional yes/no checklist entry and one compulsory
 * free-text problem entry. createTask turns both wrapper lists into a Task, and
 * handleChecklistItem stores an answer and rebuilds that task. When this task is submitted,
 * handleStatusChange composes a plain-text report of the answers, sends it as a message event and
 * resets the lists.
 */
package com.solmetor.lib.proxy.common.appmgr.drivertask;

import android.content.Context;
import android.os.Handler;
import android.text.Html;

import com.torlerel.android.util.GatsMacroSender;
import com.torlerel.rt.core.Trace;
import com.torlerel.rt.core.event.AppEvent;
import com.torlerel.rt.core.fvdata.FvDataList;
import com.torlerel.rt.core.msg.ETFMessage;
import com.torlerel.rt.core.msg.Messaging;

import eu.ralvara.app.R;
import eu.ralvara.common.model.ChecklistItem;
import eu.ralvara.common.model.DriverAction;
import eu.ralvara.common.model.Task;

import java.util.ArrayList;

public class DeveloperTest extends DriverTaskBase {

	private static final String TAG = "DeveloperTest";
	
	public DeveloperTest(Context context) {
		mContext = context;
		// Needs a non-null context, because the handler is bound to its main looper.
		mMainThreadHandler = new Handler(mContext.getMainLooper());
		initCheckList();
	}

	@Override
	public String getUniqueId() {
		return "develope_test";
	}

	@Override
	public Task createTask() {
		
		ArrayList<ChecklistItem> listItems = new ArrayList<ChecklistItem>();
		// Positions are 1-based: i is incremented before each createCLI call, so the first item
		// gets 1. The problem list restarts at 1.
		int i = 0;
		for(ChecklistItemWrapper w : mCheckList) {
			i++;
			listItems.add(w.createCLI(i));
		}

		ArrayList<ChecklistItem> listItemsProblem = new ArrayList<ChecklistItem>();
		i = 0;
		for(ChecklistItemWrapper w : mProblemChecklist) {
			i++;
			listItemsProblem.add(w.createCLI(i));
		}

		Task t = Task.createDummy(getUniqueId(),
				7, // type
				Task.Mode.CONFIRM_COMPLETE, // mode
				1, // state
				null, // title
				"DeveloperTest", // description
				"To fight the bug we must understand the bug!", // driverActionDetails
				"", // result
				listItems, // checklistItems
				new ArrayList<>(), // paramArray
				new ArrayList<>(), // resultParamArray
				false, // isLoadingTaskType
				1 /* counter */,
				listItemsProblem);

		t.setSuppressProblems(false);
		t.setIconRes(R.drawable.ic_quickaccess_departure_check);
		return t;
	}
	
	@Override
	public HandleCiResult handleChecklistItem(DriverAction da) {

		HandleCiResult r = super.handleChecklistItem(da);
		// A rebuild happens only when an item matched, so the caller receives a Task that reflects
		// the new answer.
		if (r.mHandledAction) {
			r.mChangedTask = createTask();
		}

		return r;
	}

	@Override
	public boolean handleStatusChange(DriverAction da) {
		
		if (da.getValue1().equals("Task") && da.getId().equals(getUniqueId())) {
			Trace.i(TAG, "developetest submitted");
			
			
			String passwd = "DeveloperTestOfD00m_";
			String value2 = da.getValue2();
			boolean problem = false;

			// value2 selects the closing phrase: "99" uses the done-with-problems text and also
			// adds the problem answers below, "3" uses the done text, and any other code is
			// appended after the done-with-code text.
			switch (value2) {
				case "99":
					passwd += " " + mContext.getString(com.solmetor.lib_string_res.R.string.drvtask_doneproblems);
					problem = true;
					break;
				case "3":
					passwd += " " + mContext.getString(com.solmetor.lib_string_res.R.string.drvtask_done);
					break;
				default:
					passwd += " " + mContext.getString(com.solmetor.lib_string_res.R.string.drvtask_donecode) + " " + da.getValue2();
					break;
			}

			passwd += ":\n";

			for(ChecklistItemWrapper w : mCheckList) {
				// Html.fromHtml strips markup from the title, and getValue gives the display form,
				// so a checked papers item adds a line ending in the localized yes.
				String title = Html.fromHtml(w.getTitle()).toString();
				passwd += title + ": " + w.getValue() + "\n";
			}

			if (problem) {
				for(ChecklistItemWrapper w : mProblemChecklist) {
					String title = Html.fromHtml(w.getTitle()).toString();
					passwd += title + ": " + w.getValue() + "\n";
				}
			}
			
			GatsMacroSender.sendDevTestAppMacro31();

			Messaging.trigger(
					ETFMessage.subscribedMessage(0,
							new AppEvent("Messages", "Send", "REQ",
									new FvDataList.Builder("List")
									.insertString("Ctx", "DepCheck")
									.insertList( new FvDataList.Builder("Message")
									.insertString("Sender", "you")
									.insertString("Recipient", "1")
									.insertString("Content", passwd)
									).toFvList()
									)
							)
					);

			// Clearing the answers after sending lets the next run start from the initial values.
			resetCheckList();
			
			return true;
		}
		
		return false;
	}

	/**
	 * papers starts as "false" and is optional, while problemDesc starts null and is compulsory.
	 * Neither passes valueResIds, so each given value is stored as it is.
	 */
	private void initCheckList() {
		mCheckList = new ArrayList<ChecklistItemWrapper>();
		mCheckList.add(
				new ChecklistItemWrapper("papers", com.solmetor.lib_string_res.R.string.depcheck_papers_ok, 0,
						ChecklistItem.ValueType.BOOLEAN, "false", false, null, mContext));

		mProblemChecklist = new ArrayList<ChecklistItemWrapper>();
		mProblemChecklist.add(
				new ChecklistItemWrapper("problemDesc", com.solmetor.lib_string_res.R.string.depcheck_problem_desc, 0,
						ChecklistItem.ValueType.STRING, null, true, null, mContext));
	}
}
