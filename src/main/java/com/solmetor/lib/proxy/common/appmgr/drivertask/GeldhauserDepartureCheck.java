/*
 * Defines the departure-check driver task: createTask builds a dummy task carrying this check's
 * fixed unique id, localized title and text, and icon, and handleStatusChange reacts when that
 * task is submitted. On submission the user is informed and a localized success message is sent
 * through Messaging in the DepCheck context. Checklist item handling is passed to DriverTaskBase.
 */
package com.solmetor.lib.proxy.common.appmgr.drivertask;

import android.content.Context;
import android.os.Handler;

import com.torlerel.rt.core.Trace;
import com.torlerel.rt.core.event.AppEvent;
import com.torlerel.rt.core.fvdata.FvDataList;
import com.torlerel.rt.core.msg.ETFMessage;
import com.torlerel.rt.core.msg.Messaging;
import com.solmetor.lib_string_res.R;

import eu.ralvara.common.model.DriverAction;
import eu.ralvara.common.model.DriverTask;
import eu.ralvara.common.model.Task;

import java.util.ArrayList;

public class GeldhauserDepartureCheck extends DriverTaskBase {

	private static final String TAG = "GHDepartureCheck";

	/**
	 * The handler is bound to the context's main looper, so the context must be non-null;
	 * createTask and handleStatusChange both read the stored context.
	 */
	public GeldhauserDepartureCheck(Context mContext) {
		this.mContext = mContext;
		mMainThreadHandler = new Handler(this.mContext.getMainLooper());
	}

	@Override
	public Task createTask() {

        /* Create a new 'dummy' task */
        Task task = Task.createDummy(
                getUniqueId(),
                7,
                Task.Mode.CONFIRM_COMPLETE,
                1,
                null,
                mContext.getString(R.string.departurecheck),
                mContext.getString(R.string.gh_departure_check_text),
                "",
                null,
                new ArrayList<>(),
                new ArrayList<>(),
                false,
                1,
                null
        );
        // Problems are suppressed on the task and the departure-check icon is set before it is
        // returned.
        task.setSuppressProblems(true);
        task.setIconRes(eu.ralvara.app.R.drawable.ic_quickaccess_departure_check);
		return  task;
	}

	@Override
	public String getUniqueId() {
		// This id is given to the created task, and handleStatusChange compares action ids against
		// it.
		return "departure_check_gh";
	}

	@Override
	public DriverTask.HandleCiResult handleChecklistItem(DriverAction action) {

		return super.handleChecklistItem(action);
	}

	@Override
	public boolean handleStatusChange(DriverAction action) {

		// Only an action whose first value is Task and whose id matches this check's id is
		// handled; any other action returns false.
		if (action.getValue1().equals("Task") && action.getId().equals(getUniqueId())) {
			Trace.i(TAG, "Departure check submitted");
			informUser(R.string.departure_check_send);

			String messageText = mContext
					.getResources().getString(R.string.gw_msg_departure_check_successful);

			// Posted as a Messages Send REQ event whose list carries the context DepCheck and one
			// Message with sender, recipient and the success text.
			Messaging.trigger(
					ETFMessage.subscribedMessage(
							0,
							new AppEvent("Messages", "Send", "REQ", new FvDataList.Builder("List")
									.insertString("Ctx", "DepCheck")
									.insertList(new FvDataList.Builder("Message")
                                            .insertString("Sender", "you")
											.insertString("Recipient", "1")
											.insertString("Content", messageText)
                                    )
                                    .toFvList()
							)
					)
			);

			return true;
		} else {
			return false;
		}
	}
}
