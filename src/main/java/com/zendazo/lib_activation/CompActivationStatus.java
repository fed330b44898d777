/*
 * Couples an asynchronous Retrofit request with the component's timer: the callback only stores
 * the answer in mAnswer, and a later tick of timer 1 takes it and writes the DataMgr signal. The
 * same tick counter starts a check on the first tick and then every CHECK_INTERVAL_TICKS ticks,
 * skipped while a request is still in flight. mRequestRunning is set before enqueue and cleared on
 * every callback path.
 */
package com.zendazo.lib_activation;

import android.content.Context;
import android.preference.PreferenceManager;

import com.solmetor.app.android.devids.AssetIdSupplier;
import com.torlerel.rt.comp.datamgr.IDataMgr;
import com.torlerel.rt.core.Component;
import com.torlerel.rt.core.Runtime;
import com.torlerel.rt.core.Trace;
import com.torlerel.rt.core.fvdata.FvDataLong;
import com.torlerel.rt.core.msg.ETFMessage;
import com.torlerel.rt.core.util.StringUtils;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Asks the activation server, at load and then every CHECK_INTERVAL_TICKS seconds, which hosts are
 * activated for this device (GET cf-app/activation?deviceId) and keeps the answer in the DataMgr
 * signal "int_activation_status": 1 while the stored host id (pref "activation.hostid") is among
 * them, 0 once the server no longer lists it. Without a stored host id or a device id nothing is
 * asked; a failed request leaves the signal as it is.
 */
public class CompActivationStatus extends Component {

    private static final String TAG = "ActivationStatus";
    public static final String SIGNAL_ACTIVATION_STATUS = "int_activation_status";
    private static final int CHECK_INTERVAL_TICKS = 3600;

    private final Context mContext;
    private final ActivationApi mActivationApi;
    /**
     * Hand-off from the callback to the timer: 1 or 0, or null when there is nothing new;
     * getAndSet(null) takes each answer once.
     */
    private final AtomicReference<Long> mAnswer = new AtomicReference<>();
    /**
     * Volatile because the timer sets it and the Retrofit callback clears it.
     */
    private volatile boolean mRequestRunning = false;
    /**
     * Ticks of timer 1; with an interval of 3600, ticks 0, 3600 and 7200 start a check.
     */
    private int mTicks = 0;

    private CompActivationStatus(String name, Context context, ActivationApi activationApi) {
        super(name);
        mContext = context;
        mActivationApi = activationApi;
    }

    public static Component create(String name, Context context, ActivationApiFactory.ActivationEnvironment environment) {
        return new CompActivationStatus(name, context, ActivationApiFactory.createActivationApi(environment));
    }

    @Override
    public void trigger(ETFMessage message) {
    }

    @Override
    public void onTimer(int timerId) {
        // Only timer 1 drives this component; other timer ids are ignored.
        if (timerId != 1) {
            return;
        }
        try {
            // A pending answer is published before a new check starts, so a result reaches the
            // signal on the tick after it arrives.
            Long status = mAnswer.getAndSet(null);
            if (status != null) {
                IDataMgr dataMgr = (IDataMgr) Runtime.getComponent("DataMgr");
                if (dataMgr != null) {
                    dataMgr.setSignal(SIGNAL_ACTIVATION_STATUS, new FvDataLong(SIGNAL_ACTIVATION_STATUS, status), getName());
                }
            }
            // Post-increment compares the old value, so the very first tick (0 % 3600 == 0) starts
            // a check.
            if (mTicks++ % CHECK_INTERVAL_TICKS == 0) {
                runCheck();
            }
        } catch (Exception e) {
            Trace.e(TAG, "Unexpected exception in onTimer", e);
        }
    }

    private void runCheck() {
        // Allows at most one request at a time; a due check is dropped, not queued.
        if (mRequestRunning) {
            return;
        }
        // Final so that the callback compares the answer with the host id read at request time.
        final String hostId = PreferenceManager.getDefaultSharedPreferences(mContext).getString(AssetIdSupplier.ACTIVATION_HOSTID, null);
        if (StringUtils.isEmpty(hostId)) {
            return;
        }
        String deviceId = AssetIdSupplier.getBestDeviceId(mContext);
        if (StringUtils.isEmpty(deviceId)) {
            return;
        }
        mRequestRunning = true;
        mActivationApi.getHostIdsForDeviceId(deviceId).enqueue(new Callback<List<String>>() {
            @Override
            public void onResponse(Call<List<String>> call, Response<List<String>> response) {
                if (response.isSuccessful() && response.body() != null) {
                    // An answer that is unsuccessful or has an empty body stores nothing, leaving
                    // the signal unchanged.
                    mAnswer.set(response.body().contains(hostId) ? 1L : 0L);
                } else {
                    Trace.w(TAG, "activation status request returned " + response.code());
                }
                // Cleared on both paths so that the next due tick can ask again.
                mRequestRunning = false;
            }

            @Override
            public void onFailure(Call<List<String>> call, Throwable t) {
                Trace.w(TAG, "activation status request failed: " + t);
                mRequestRunning = false;
            }
        });
    }
}
