/*
 * A component that shuts the device down through the Quanotra Power service after external power
 * is removed. onLoad registers a battery-change receiver and creates Power, whose ready callback
 * sets mPowerCtrlIsReady. When the receiver sees the plug state go from powered to unpowered and
 * power control is ready, requestShutdown sets a deadline mShutdownDelay seconds ahead, and
 * plugging power back in clears it. onTimer, on sub-timer 1, polls that deadline, calls shutdown
 * once it has passed, then resets it to -1.
 */
package com.zendazo.lib_quanotra;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.util.Log;

import com.torlerel.rt.core.Component;
import com.torlerel.rt.core.Trace;
import com.torlerel.rt.core.msg.ETFMessage;
import com.quanotra.api.libs.Power;
import com.quanotra.api.libs.ServiceStatusCallback;

import java.util.Date;

public class CompQuanotraCtrl extends Component implements IQuanotraCtrl
{
    private static final String TAG = "CompQuanotraCtrl";

    private Context mContext;
    private Power mPower;

    private boolean mPowerCtrlIsReady = false;
    /**
     * Last seen plug state, 1 for powered and 0 for not. It starts at 0, so a first broadcast that
     * already reports no power is not a change and schedules nothing.
     */
    private int iPowerActivated = 0;

	private boolean mShutdownRequiresConfirm = true;
    private long mShutdownDelay = 1;
	/**
	 * Shutdown deadline in epoch milliseconds, or -1 when none is pending.
	 */
	private long shutDownTime = -1;

    public CompQuanotraCtrl(String name, Context context, boolean shutdownRequiresConfirm, long shutdownDelay)
    {
        super(name);
        mContext = context;

		mShutdownRequiresConfirm = shutdownRequiresConfirm;
        mShutdownDelay = shutdownDelay;
    }

    @Override
    public boolean canShutdownDevice()
    {
        return mPowerCtrlIsReady;
    }

    @Override
    public void requestShutdown()
    {
		if (mPowerCtrlIsReady)
		{
			// The delay is in seconds, e.g. a delay of 30 puts the deadline 30000 ms after now.
			// Before Power reports ready, a request is ignored.
			shutDownTime = new Date().getTime() + mShutdownDelay * 1000;
		}
    }

    @Override
    public void onLoad()
    {
		mContext.registerReceiver(this.broadcastReceiverBattery, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        mPower = new Power(mContext, new ServiceStatusCallback()
        {
            @Override
            public void ready()
            {
                CompQuanotraCtrl.this.powerIsReady();
            }
        });

        Log.i(TAG, "loaded.");
    }

    @Override
    public void onTimer(int iSubTimer)
    {
		if (iSubTimer == 1)
		{
			try {
				long nCurrentTime = new Date().getTime();
				// The check for a value above zero keeps the -1 "none pending" value from firing.
				if (shutDownTime <= nCurrentTime && shutDownTime > 0)
				{
					mPower.shutdown(mShutdownRequiresConfirm);
					// Clearing the deadline makes each request lead to one shutdown call.
					shutDownTime = -1;
				}
			} catch (Exception ex) {
				Trace.e(TAG, "Unexpected exception in onTimer", ex);
			}
		}
    }

    @Override
    public void onShutdown()
    {
		mContext.unregisterReceiver(this.broadcastReceiverBattery);
    }

    @Override
    public void trigger(ETFMessage msg)
    {
    }

    private BroadcastReceiver broadcastReceiverBattery = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			int iPlugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
			boolean bPower = iPlugged == BatteryManager.BATTERY_PLUGGED_USB || iPlugged == BatteryManager.BATTERY_PLUGGED_AC || iPlugged == BatteryManager.BATTERY_PLUGGED_WIRELESS;
			int iPower = bPower ? 1 : 0;
			if (iPower != iPowerActivated)
			{
				if (iPower == 0 && CompQuanotraCtrl.this.canShutdownDevice())
					CompQuanotraCtrl.this.requestShutdown();
				else if (iPower == 1)	// Power on -> abort shutdown
					shutDownTime = -1;
				iPowerActivated = iPower;
			}
		}
	};

    private void powerIsReady()
    {
        mPowerCtrlIsReady = true;
    }
}
