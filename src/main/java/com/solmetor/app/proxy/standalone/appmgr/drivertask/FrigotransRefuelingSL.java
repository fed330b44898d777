/*
 * Refueling driver task for a trailer (type "1") or a truck (type "2"). The type suffix is
 * appended to the task id and to every checklist key, so two instances of different types can
 * exist side by side. The constructor builds a five-item checklist. createTask turns the wrapped
 * items into a numbered checklist Task titled by type. handleStatusChange reacts to a "Task"
 * action carrying this task's id: it reads the entered values back by key, maps the fuel type text
 * to a number and sends everything through GatsMacroSender. It then rebuilds the checklist so the
 * next entry starts fresh.
 */
package com.solmetor.app.proxy.standalone.appmgr.drivertask;

import android.content.Context;
import android.os.Handler;

import com.torlerel.android.util.DriverIdHelper;
import com.torlerel.android.util.GatsMacroSender;
import com.torlerel.rt.core.Trace;
import com.torlerel.rt.core.util.StringUtils;
import com.solmetor.lib.proxy.common.appmgr.drivertask.ChecklistItemWrapper;
import com.solmetor.lib.proxy.common.appmgr.drivertask.DriverTaskBase;
import com.solmetor.lib_string_res.R;

import eu.ralvara.common.model.ChecklistItem;
import eu.ralvara.common.model.DriverAction;
import eu.ralvara.common.model.Task;

import java.util.ArrayList;

public class FrigotransRefuelingSL extends DriverTaskBase
{
	
	private static final String TAG = "FrigotransRefuelingSL";
	
	public static final String REFUELINGTYPE_TRAILER = "1";
	public static final String REFUELINGTYPE_TRUCK = "2";
	
	/**
	 * Suffix applied to the task id and all checklist keys; set once in the constructor.
	 */
	private String mRefuelingType = null;
	private String mKeyAmount = null;
	private String mKeyType = null;
	private String mKeyCost = null;
	private String mKeyCard = null;
	private String mKeyOdometer = null;

	public FrigotransRefuelingSL(Context appManagerContext, String refuelingType)
	{
		// A null or empty type falls back to truck, so the keys become "rf_amount2", "rf_type2"
		// and so on.
		mRefuelingType = StringUtils.isEmpty(refuelingType) ? REFUELINGTYPE_TRUCK : refuelingType;
		mKeyAmount = "rf_amount" + mRefuelingType;
		mKeyType = "rf_type" + mRefuelingType;
		mKeyCost = "rf_cost" + mRefuelingType;
		mKeyCard = "rf_card" + mRefuelingType;
		mKeyOdometer = "rf_odom" + mRefuelingType;
		
		// mContext has to be set first, because the handler and every checklist wrapper built in
		// initCheckList use it.
		mContext = appManagerContext;
		mMainThreadHandler = new Handler(mContext.getMainLooper());
		initCheckList();
	}

	@Override
	public Task createTask()
	{
		final ArrayList<ChecklistItem> checkList = new ArrayList<ChecklistItem>();
		int counter = 0;
		// Items are numbered from 1 in checklist order, so the odometer is item 1 and the card is
		// item 5.
		for (final ChecklistItemWrapper cliw : mCheckList)
		{
			checkList.add(cliw.createCLI(++counter));
		}

		// Only the type "2" gets the truck title; any other type, such as "1", gets the trailer
		// title.
		Task task = Task.createDummy(getUniqueId(), 8, Task.Mode.CONFIRM_COMPLETE, 1, null,
			(REFUELINGTYPE_TRUCK.equals(mRefuelingType) ? mContext.getString(R.string.refueling_truck) : mContext.getString(R.string.refueling_trailer)), "", "",
			checkList, new ArrayList<>(), new ArrayList<>(), false, 2, null);
		task.setSuppressProblems(true);
		task.setIconRes(eu.ralvara.app.R.drawable.ic_drivertask_refueling);
		return task;
	}

	@Override
	public String getUniqueId()
	{
		// Matches the id checked in handleStatusChange, e.g. "refueling1" for a trailer.
		return "refueling" + mRefuelingType;
	}

	@Override
	public boolean handleStatusChange(DriverAction action)
	{
		boolean retVal = false;
		// Both the action's value1 and its id must be non-null, since equals is called on them.
		if (action.getValue1().equals("Task") &&
			(action.getId().equals(getUniqueId())))
		{
			retVal = true;
			Trace.i(TAG, "Refueling submitted");
			informUser(R.string.refueling_send);

			String amount = "";
			int type = 0;

			String cost = "";
			String card = "";
			String odometer = "";
			for (ChecklistItemWrapper cliw : mCheckList)
			{
				if (cliw.id.equals(mKeyAmount))
				{
					amount = cliw.getValue();
				}
				else if (cliw.id.equals(mKeyType))
				{
					String val = cliw.getValue();
					// The dropdown value is compared with the current resource texts, giving
					// diesel 1, super 2, normal 3 and AdBlue 5. An unmatched value leaves type at
					// 0.
					if (val.equals(mContext.getString(R.string.refuel_type_diesel)))
						type = 1;
					else if (val.equals(mContext.getString(R.string.refuel_type_adblue)))
						type = 5;
					else if (val.equals(mContext.getString(R.string.refuel_type_super)))
						type = 2;
					else if (val.equals(mContext.getString(R.string.refuel_type_normal)))
						type = 3;
				}
				else if (cliw.id.equals(mKeyCost))
				{
					cost = cliw.getValue();
				}
				else if (cliw.id.equals(mKeyCard))
				{
					card = cliw.getValue();
				}
				else if (cliw.id.equals(mKeyOdometer))
					odometer = cliw.getValue();
			}
			// The odometer, amount, cost and card values go out as the raw entered strings,
			// together with the type suffix.
			GatsMacroSender.sendRefuelingDataAsMacro22(DriverIdHelper.getDriver1IdFromDataMgr(), odometer, amount, cost, type, card, mRefuelingType);

			// New wrappers replace the old ones, so the values just sent are not shown again.
			initCheckList();
			createTask();
		}
		return retVal;
	}

	/**
	 * The insertion order (odometer, amount, fuel type, cost, card) decides the item numbers that
	 * createTask assigns. Each dropdown's choices come from the string resources listed in its int
	 * array.
	 */
	private void initCheckList()
	{
		mCheckList = new ArrayList<ChecklistItemWrapper>();

		mCheckList.add(new ChecklistItemWrapper(mKeyOdometer, R.string.mileageInKm, 0,
			ChecklistItem.ValueType.INTEGER, null, false, null, mContext));
		mCheckList.add(new ChecklistItemWrapper(mKeyAmount, R.string.refuel_amount_with_unit, 0,
			ChecklistItem.ValueType.DOUBLE, null, false, null, mContext));
		mCheckList.add(new ChecklistItemWrapper(mKeyType, R.string.refuel_type, 0,
			ChecklistItem.ValueType.DROPDOWN,
			null, false,
			new int[] { R.string.refuel_type_diesel, R.string.refuel_type_super,
				R.string.refuel_type_normal	, R.string.refuel_type_adblue,
			}, mContext));
		mCheckList.add(new ChecklistItemWrapper(mKeyCost, R.string.refuel_price, 0,
			ChecklistItem.ValueType.DOUBLE,
			null, false,
			null, mContext));
		mCheckList.add(new ChecklistItemWrapper(mKeyCard, R.string.refuel_card, 0,
			ChecklistItem.ValueType.DROPDOWN,
			null, false,
			new int[] { R.string.refuel_card_ids, R.string.refuel_card_uta,
				R.string.refuel_card_as24, R.string.refuel_card_cash,  R.string.refuel_card_frigolausen, R.string.refuel_card_frigofgh,
				R.string.refuel_card_other }, mContext));

	}
}
