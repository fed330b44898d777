/*
 * Supplies shared behaviour for driver tasks. Subclasses fill mCheckList, and optionally
 * mProblemChecklist, with wrappers; the base routes incoming checklist answers to them by id,
 * resets them, and shows toasts through the main-thread handler. It also tracks a once-per-day
 * highlight in the default shared preferences, keyed by the task's unique id. Static helpers look
 * up the driver name and the coupled asset names through runtime components, and the remaining
 * DriverTask methods get neutral defaults.
 */
package com.solmetor.lib.proxy.common.appmgr.drivertask;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.solmetor.lib.proxy.common.couplingctrl.CouplingCtrlHelper;
import com.solmetor.lib.proxy.common.couplingctrl.ICouplingCtrl;
import com.solmetor.lib.proxy.common.drvdata.DrvData;
import com.solmetor.lib.proxy.common.drvdata.IDrvData;
import com.solmetor.lib_string_res.R;

import eu.ralvara.common.model.CouplingRequest;
import eu.ralvara.common.model.CouplingState;
import eu.ralvara.common.model.DriverAction;
import eu.ralvara.common.model.DriverTask;
import eu.ralvara.common.model.Task;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Baseclass for DriverTasks incl. standard functionality, such as HandleCiResult...
 */
public abstract class DriverTaskBase implements DriverTask {

	/**
	 * A subclass must set this before setChecklistItem or resetCheckList runs, since their loops
	 * iterate it without a null check; mProblemChecklist may stay null.
	 */
	protected ArrayList<ChecklistItemWrapper> mCheckList = null;
	protected ArrayList<ChecklistItemWrapper> mProblemChecklist = null;
	/**
	 * informUser does nothing unless both this handler and mContext are set.
	 */
	protected Handler mMainThreadHandler = null;
	protected Context mContext = null;
	protected boolean mForceTaskOpen = false;

	/**
	 * Selectors for getAssetName; any other number yields null.
	 */
	public static final int COUPLED_TRUCK = 1;
	public static final int COUPLED_TRAILER = 2;
	public static final int OWN_ASSET = 3;
	
	/**
	 * Sets the value of the item in {@link #mCheckList} or {@link #mProblemChecklist}
	 * matching the {@link DriverAction}. mHandledAction tells whether such an item was found;
	 * mChangedTask is left to overriding implementations.
	 */
	@Override
	public HandleCiResult handleChecklistItem(DriverAction da) {
		HandleCiResult r = new HandleCiResult();
		r.mHandledAction = setChecklistItem(da.getId(), da.getValue1());

		return r;
	}

	protected boolean setChecklistItem(String id, String value) {
		// The main list is searched first and the first id match wins, so an item in the problem
		// list that repeats an id from the main list is never reached.
		for (ChecklistItemWrapper w : mCheckList) {
			if (w.id.equals(id)) {
				w.setValue(value);
				return true;
			}
		}
		
		if (mProblemChecklist != null) {
			for (ChecklistItemWrapper w : mProblemChecklist) {
				if (w.id.equals(id)) {
					w.setValue(value);
					return true;
				}
			}
		}
		
		return false;
	}
	
	protected void resetCheckList() {
		for (ChecklistItemWrapper w : mCheckList) {
			w.reset();
		}
		if (mProblemChecklist != null) {
			for (ChecklistItemWrapper w : mProblemChecklist) {
				w.reset();
			}
		}
		// Rebuilds the task from the cleared wrappers; the returned Task is not kept here.
		createTask();
	}
	
	protected void informUser(final int messageRes) {
		if (mMainThreadHandler != null && mContext != null) {
			// Posting runs the toast on the handler's looper, so callers on other threads can use
			// this method.
			mMainThreadHandler.post(new Runnable() {
				@Override
				public void run() {
				    Toast.makeText(mContext, messageRes, Toast.LENGTH_LONG).show();
				}
			});
		}
	}

	@Override
	public boolean isForceTaskOpenEnabled() {
		return mForceTaskOpen;
	}

	public void updateDailyHighlightTime() {
		SharedPreferences sharedPrefs = PreferenceManager
				.getDefaultSharedPreferences(mContext);
		if(sharedPrefs !=null) {
			SharedPreferences.Editor prefEdit = sharedPrefs.edit();
			// Stores the current epoch milliseconds under a key built from the task id; apply
			// writes asynchronously.
			prefEdit.putLong("LAST_SENT_" + this.getUniqueId(), new java.util.Date().getTime());
			prefEdit.apply();
		}
	}

	public boolean supportsDailyHighlightCheck() {
		return false;
	}

	/**
	 * Optional method to implement by the lib-proxy level DriverTask to signal a boolean state to the tasklist to show a fs-button for this driverTask if not yet shown this day.
	 */
	public Boolean getDailyHighlightCheck() {
		// Returns null when the subclass does not opt in, true when nothing was stored or the
		// stored time falls on another calendar day, and false when it falls on today. For
		// example, a time stored at 23:50 and checked at 00:10 the next day gives different
		// ddMMyyyy strings, so the result is true.
		if(this.supportsDailyHighlightCheck()) {
			SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
			if(sharedPrefs !=null) {
				long lastDayTime = sharedPrefs.getLong("LAST_SENT_" + this.getUniqueId(), 0);
				if(lastDayTime != 0) {
					// compare calendar days only
					SimpleDateFormat sdf = new SimpleDateFormat("ddMMyyyy", Locale.GERMANY);
					if (sdf.format(new Date(lastDayTime)).equals(sdf.format(new Date()))) {
						return false;
					}
				}
				return true;
			}
		}
		return null;
	}

	public static String getDriverNameOrId(Context context, boolean localized) {
		return getDriverNameOrId(context, localized, true);
	}

    /**
     * Prefers the driver name, then the driver-1 id, then the not-available text, and each null or
     * empty value falls through to the next. For example, a prefix that is not localized, an empty
     * name and id 4711 give "Fahrer: 4711". context is read only when localized is true.
     */
    public static String getDriverNameOrId(Context context, boolean localized, boolean showPrefix) {
        IDrvData drvData = (IDrvData) com.torlerel.rt.core.Runtime
                .getComponent("CompDrvData");

        DrvData d = null;
        if (drvData != null) {
            d = drvData.getDrvDataFromLoginOrTruck();
        }

        String result = d != null ? d.getCurDriverName() : null;

        String drivertext = "";
        String errortext = "not available";
        String driverid = d != null ? d.getCurDriver1Id() : null;

        if (localized) {
            errortext = context.getString(R.string.asset_not_available);
        }
        if (showPrefix) {
            drivertext = localized ? context.getString(R.string.driver) : "Fahrer";
        }
        
        
        String resultWithId = "";

        if (showPrefix) {
            resultWithId += drivertext + ": ";
        }
        
        if (!TextUtils.isEmpty(result)) {
            resultWithId += result;
        } else if (!TextUtils.isEmpty(driverid)) {
            resultWithId += driverid;
        } else {
            resultWithId += errortext;
        }
        
        return resultWithId;
    }


	/**
	 * Returns null if the coupling component or the current state is missing, or for an unknown
	 * type. For truck and trailer, a pending coupling request gives the requested name, a decouple
	 * that is requested or done gives an empty string, and any other request state, or none, gives
	 * the current name.
	 */
	public static String getAssetName(int assetTye) {
		String result = null;

		ICouplingCtrl couplingCtrl =
				(ICouplingCtrl) com.torlerel.rt.core.Runtime.getComponent("CouplingCtrl");

		CouplingState currCoupling = null;
		if (couplingCtrl != null) {
			currCoupling = couplingCtrl.getCurrentCouplingState();
		}
		if (currCoupling != null) {
			switch (assetTye) {
				case COUPLED_TRUCK: {
					CouplingRequest.CouplingRequestState requestTruckState = CouplingCtrlHelper.getRequestedTruckStateFromCouplingState(currCoupling);
					if (requestTruckState != null) {
						switch(requestTruckState) {
							case REQUESTED:
								result = CouplingCtrlHelper.getRequestedTruckNameFromCouplingState(currCoupling);
								break;
							case DECOUPLE_REQUESTED:
							case DECOUPLE_SUCCESS:
								// Hier brauchen wir gar kein Kennzeichen mehr
								result = "";
								break;
							default:
								result = CouplingCtrlHelper.getCurrentTruckNameFromCouplingState(currCoupling);
						}
					} else {
						result = CouplingCtrlHelper.getCurrentTruckNameFromCouplingState(currCoupling);
					}
					break;
				}

				case COUPLED_TRAILER: {
					CouplingRequest.CouplingRequestState requestTrailerState = CouplingCtrlHelper.getRequestedTrailerStateFromCouplingState(currCoupling);
					if (requestTrailerState != null) {
						switch(requestTrailerState) {
							case REQUESTED:
								result = CouplingCtrlHelper.getRequestedTrailerNameFromCouplingState(currCoupling);
								break;
							case DECOUPLE_REQUESTED:
							case DECOUPLE_SUCCESS:
								// Hier brauchen wir gar kein Kennzeichen mehr
								result = "";
								break;
							default:
								result = CouplingCtrlHelper.getCurrentTrailerNameFromCouplingState(currCoupling);
						}
					} else {
						result = CouplingCtrlHelper.getCurrentTrailerNameFromCouplingState(currCoupling);
					}
					break;
				}

				case OWN_ASSET: {
					// result stays null when the coupling state has no own asset.
					if (currCoupling.getOwnAsset() != null) {
						result = currCoupling.getOwnAsset().getAssetName();
					}
				}
			}
		}

		return result;
	}

	@Override
	public String getUniqueId() {
		return null;
	}

	/**
	 * Subclasses not having any cyclic Ping do not need to override this.
	 */
	@Override
	public boolean isCommStateNotificationRequested() {
		return false;
	}

	/**
	 * @return null, no task is refreshed on open by default.
	 */
	@Override
	public Task refreshOnOpen() {
		return null;
	}
}
