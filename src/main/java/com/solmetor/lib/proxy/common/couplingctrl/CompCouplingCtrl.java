/*
 * Keeps the latest truck and trailer coupling state and lets callers ask for a coupling change.
 * onLoad registers a REST request client with the REST manager. Timer 1 then polls through that
 * client while either coupling kind is enabled. OnRestResponse builds a fresh CouplingState,
 * re-attaches any pending request and publishes Changed_IND only when the state string differs.
 * couple stores the request, attaches it to the state, records coupled names in the recently-used
 * lists, sends macro 31 for the trailer, publishes the event and fires an immediate request.
 * mState and mRequest are guarded by this object's lock, and the recently-used lists live in the
 * default shared preferences.
 */
package com.solmetor.lib.proxy.common.couplingctrl;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.torlerel.android.util.GatsMacroSender;
import com.torlerel.android.util.RestRequest;
import com.torlerel.rt.core.Component;
import com.torlerel.rt.core.Runtime;
import com.torlerel.rt.core.Trace;
import com.torlerel.rt.core.msg.ETFMessage;
import com.solmetor.lib.proxy.common.remoterequest.IRemoteRequestClient;
import com.solmetor.lib.proxy.common.rest.IRestConnCallback;
import com.solmetor.lib.proxy.common.rest.IRestConnMgr;
import com.solmetor.lib.proxy.common.rest.RestResponse;

import eu.ralvara.common.model.BaseAsset;
import eu.ralvara.common.model.CouplingRequest;
import eu.ralvara.common.model.CouplingState;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;

/**
 * Coupling of truck and trailer: the state comes from REST "CouSt" (polled), coupling requests
 * go out as macro 31 (trailer couple/decouple). Every change of the state is published as
 * CouplingCtrl/State/Changed_IND. The assets used last are kept in the preferences.
 */
public class CompCouplingCtrl extends Component implements ICouplingCtrl, IRestConnCallback {
    private static final String TAG = "CouplingCtrl";

    /**
     * Id under which the request client is created; it is package-visible.
     */
    static final String REQ_ID = "CouSt";
    private static final String REQ_PATH = "/REST/v1/assets/latestData/?fmt=KV&whitelist=ASSET_NAME,ASSET_ID,ASSET_TYPE,ASSET_IS_TRUCK,EVENT_AD_COUPLED_ASSETS,EVENT_AD_COUPLING_TYPES";
    /** poll interval in timer ticks (seconds) */
    private static final int REQUEST_INTERVAL = 60;
    /**
     * addToMru trims each list to this many names.
     */
    private static final int MRU_SIZE = 5;
    /**
     * Each key stores its names joined by "\n", newest first.
     */
    private static final String PREF_MRU_TRAILERS = "couplingctrl.mru.trailers";
    private static final String PREF_MRU_TRUCKS = "couplingctrl.mru.trucks";

    private final Context mContext;
    private final boolean mTruckCouplingEnabled;
    private final boolean mTrailerCouplingEnabled;
    /**
     * Stays null when CompRestConnMgr is not found; onTimer and couple then send no REST request.
     */
    private IRemoteRequestClient mRemoteReq;
    /**
     * Stays null until the first OK answer or the first couple call.
     */
    private CouplingState mState;
    /**
     * Assigned only in couple and never cleared in this class, so every later answer carries it
     * with a refreshed check timestamp.
     */
    private CouplingRequest mRequest;

    public CompCouplingCtrl(String name, Context context, boolean truckCouplingEnabled, boolean trailerCouplingEnabled) {
        super(name);
        mContext = context;
        mTruckCouplingEnabled = truckCouplingEnabled;
        mTrailerCouplingEnabled = trailerCouplingEnabled;
    }

    @Override
    public void onLoad() {
        IRestConnMgr restConnMgr = (IRestConnMgr) Runtime.getComponent("CompRestConnMgr");
        if (restConnMgr != null) {
            mRemoteReq = restConnMgr.createRemoteRestRequestClient(REQ_ID, new RestRequest(REQ_ID, REQ_PATH), this);
            mRemoteReq.setRequestInterval(REQUEST_INTERVAL);
        }
    }

    @Override
    public void trigger(ETFMessage message) {
    }

    @Override
    public void onTimer(int timerId) {
        // Only timer 1 polls. update asks the server only once the interval has passed, and
        // exceptions are logged so the timer keeps running.
        if (timerId == 1 && mRemoteReq != null && (mTruckCouplingEnabled || mTrailerCouplingEnabled)) {
            try {
                mRemoteReq.update();
            } catch (Exception e) {
                Trace.e(TAG, "Unexpected exception in onTimer", e);
            }
        }
    }

    @Override
    public void OnRestResponse(RestResponse response) {
        // Failed or empty answers leave the previous state in place.
        if (response == null || response.getCode() != RestResponse.ResponseCode.OK || response.getData() == null) {
            return;
        }
        JSONObject data = response.getData();
        CouplingState state = CouplingCtrlHelper.getCouplingStateFromResponse(data.optJSONArray("list"));
        String changed;
        synchronized (this) {
            // The new state replaces mState, so the pending request is copied onto it or it would
            // vanish from the UI.
            if (mRequest != null) {
                mRequest.updateCheckTimestamp(new Date().getTime());
                state.setRequest(mRequest);
            }
            String old = mState != null ? mState.getStateString() : null;
            mState = state;
            // If the old and new strings are both "A", changed is null and no event is sent; on
            // the first answer old is null, so any non-null string counts as a change.
            changed = TextUtils.equals(old, state.getStateString()) ? null : state.getStateString();
            // Runs on every answer, but addToMru returns early when the name is already first, so
            // repeated polls don't rewrite the preferences.
            addToMru(PREF_MRU_TRAILERS, CouplingCtrlHelper.getCurrentTrailerNameFromCouplingState(state));
            addToMru(PREF_MRU_TRUCKS, CouplingCtrlHelper.getCurrentTruckNameFromCouplingState(state));
        }
        if (changed != null) {
            Trace.d(TAG, "coupling state changed: " + changed);
            sendPublicAppEventMessage("CouplingCtrl", "State", "Changed_IND", null);
        }
    }

    @Override
    public synchronized CouplingState getCurrentCouplingState() {
        // A copy, so callers cannot alter the shared state.
        return mState != null ? mState.getCopy() : null;
    }

    @Override
    public void couple(String truckName, String truckId, CouplingRequest.CouplingAction truckAction,
                       String trailerName, String trailerId, CouplingRequest.CouplingAction trailerAction) {
        // A side counts only if its coupling kind is enabled and its action is neither null nor
        // NONE; with trailer coupling disabled, decoupleTrailer returns here without effect.
        boolean truck = mTruckCouplingEnabled && truckAction != null && truckAction != CouplingRequest.CouplingAction.NONE;
        boolean trailer = mTrailerCouplingEnabled && trailerAction != null && trailerAction != CouplingRequest.CouplingAction.NONE;
        if (!truck && !trailer) {
            return;
        }
        synchronized (this) {
            // The unused side's name, id and request state are null.
            mRequest = new CouplingRequest(truck ? truckName : null, truck ? truckId : null,
                    truck ? CouplingCtrlHelper.getRequestStateFromAction(truckAction) : null,
                    trailer ? trailerName : null, trailer ? trailerId : null,
                    trailer ? CouplingCtrlHelper.getRequestStateFromAction(trailerAction) : null);
            mRequest.onRunRequest(new Date().getTime());
            if (mState == null) {
                // Empty placeholder, so the pending request is visible before the first server
                // answer.
                mState = new CouplingState(null);
            }
            mState.setRequest(mRequest);
            // Only COUPLE adds a name to the list; DECOUPLE leaves it unchanged.
            if (truck && truckAction == CouplingRequest.CouplingAction.COUPLE) {
                addToMru(PREF_MRU_TRUCKS, truckName);
            }
            if (trailer && trailerAction == CouplingRequest.CouplingAction.COUPLE) {
                addToMru(PREF_MRU_TRAILERS, trailerName);
            }
        }
        if (trailer) {
            // Only the trailer side is sent as a macro; a truck request is only recorded in the
            // state.
            GatsMacroSender.sendCoupleDecoupleTrailerMacro31(null, null, trailerAction == CouplingRequest.CouplingAction.COUPLE, trailerName);
        }
        // Published unconditionally, so listeners see the new pending request at once.
        sendPublicAppEventMessage("CouplingCtrl", "State", "Changed_IND", null);
        if (mRemoteReq != null) {
            // Asks the server now instead of waiting up to a full interval.
            mRemoteReq.runRequest();
        }
    }

    @Override
    public void couple(String truckName, String truckId, String trailerName, String trailerId) {
        // A null name maps to NONE: couple("T1", id, null, null) requests truck COUPLE and leaves
        // the trailer unchanged.
        couple(truckName, truckId, truckName != null ? CouplingRequest.CouplingAction.COUPLE : CouplingRequest.CouplingAction.NONE,
                trailerName, trailerId, trailerName != null ? CouplingRequest.CouplingAction.COUPLE : CouplingRequest.CouplingAction.NONE);
    }

    @Override
    public void decoupleTrailer(String trailerName) {
        couple(null, null, CouplingRequest.CouplingAction.NONE, trailerName, null, CouplingRequest.CouplingAction.DECOUPLE);
    }

    @Override
    public ArrayList<BaseAsset> getTrailerMruList() {
        return readMru(PREF_MRU_TRAILERS, BaseAsset.AssetType.TRAILER);
    }

    @Override
    public ArrayList<BaseAsset> getTruckMruList() {
        return readMru(PREF_MRU_TRUCKS, BaseAsset.AssetType.TRUCK);
    }

    private LinkedList<String> readNames(String pref) {
        LinkedList<String> names = new LinkedList<>();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        String stored = prefs.getString(pref, "");
        // An empty preference splits into one empty string, which is skipped, giving an empty
        // list.
        for (String n : stored.split("\n")) {
            if (!n.isEmpty()) {
                names.add(n);
            }
        }
        return names;
    }

    /**
     * With [A,B,C,D,E], adding F gives [F,A,B,C,D], and adding C gives [C,A,B,D,E].
     */
    private void addToMru(String pref, String name) {
        if (name == null || name.isEmpty()) {
            return;
        }
        LinkedList<String> names = readNames(pref);
        if (!names.isEmpty() && names.getFirst().equals(name)) {
            return;
        }
        names.remove(name);
        names.addFirst(name);
        while (names.size() > MRU_SIZE) {
            names.removeLast();
        }
        // apply updates the in-memory preferences at once and writes to disk in the background.
        PreferenceManager.getDefaultSharedPreferences(mContext).edit().putString(pref, TextUtils.join("\n", names)).apply();
    }

    private ArrayList<BaseAsset> readMru(String pref, BaseAsset.AssetType type) {
        ArrayList<BaseAsset> assets = new ArrayList<>();
        for (String n : readNames(pref)) {
            // Only the name, type and type name come from storage; the asset id is null.
            assets.add(new BaseAsset(n, null, type, type.name()));
        }
        return assets;
    }
}
