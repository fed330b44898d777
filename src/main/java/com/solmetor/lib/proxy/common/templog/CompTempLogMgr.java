package com.solmetor.lib.proxy.common.templog;

import android.content.Context;

import com.torlerel.android.util.RestRequest;
import com.torlerel.rt.core.Component;
import com.torlerel.rt.core.Runtime;
import com.torlerel.rt.core.Trace;
import com.torlerel.rt.core.msg.ETFMessage;
import com.solmetor.lib.proxy.common.remoterequest.IRemoteRequestClient;
import com.solmetor.lib.proxy.common.rest.IRestConnCallback;
import com.solmetor.lib.proxy.common.rest.IRestConnMgr;
import com.solmetor.lib.proxy.common.rest.RestResponse;

import eu.ralvara.common.model.templog.TempLog;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * Temperature log requests: the cloud log comes from REST "TempLog" (assets/{asset}/templog); a BLE
 * log needs a BLE temperature recorder. The end of a request is published as TempLogMgr/Update/IND.
 */
public class CompTempLogMgr extends Component implements ITempLogMgr, IRestConnCallback {
    private static final String TAG = "TempLogMgr";
    static final String REQ_ID = "TempLog";
    private static final long REQUEST_TIMEOUT_SECONDS = 120;

    private final Context mContext;
    private final boolean mCloudEnabled;
    private final boolean mBleEnabled;
    private IRemoteRequestClient mRemoteReq;
    private TempLog mTempLog = new TempLog();
    private JSONObject mCloudData;
    private boolean mRequestActive = false;

    public CompTempLogMgr(String name, Context context, boolean cloudEnabled, boolean bleEnabled) {
        super(name);
        mContext = context;
        mCloudEnabled = cloudEnabled;
        mBleEnabled = bleEnabled;
    }

    @Override
    public void onLoad() {
        IRestConnMgr restConnMgr = (IRestConnMgr) Runtime.getComponent("CompRestConnMgr");
        if (restConnMgr != null && mCloudEnabled) {
            mRemoteReq = restConnMgr.createRemoteRestRequestClient(REQ_ID, new RestRequest(REQ_ID, "/REST/v1/assets/"), this);
            mRemoteReq.setRequestInterval(-1);
        }
    }

    @Override
    public void trigger(ETFMessage message) {
    }

    @Override
    public void onTimer(int timerId) {
    }

    @Override
    public synchronized Serializable requestTempLogCloud(String asset, String begin, String end) {
        if (mRemoteReq != null && asset != null) {
            String path = "/REST/v1/assets/" + asset + "/templog?filter=" + (begin != null ? begin : "") + "&chipOrTcoId=" + (end != null ? end : "");
            mRequestActive = true;
            mRemoteReq.requestAtServer(new RestRequest(REQ_ID, path), REQUEST_TIMEOUT_SECONDS, null);
        } else {
            Trace.d(TAG, "cloud temperature log not available");
        }
        return mTempLog;
    }

    @Override
    public synchronized Serializable requestTempLogBle(String asset, String begin, String end) {
        // no BLE temperature recorder is connected through this component
        Trace.d(TAG, "BLE temperature log " + (mBleEnabled ? "has no recorder" : "disabled"));
        return mTempLog;
    }

    @Override
    public synchronized Serializable abortActiveRequest() {
        mRequestActive = false;
        return mTempLog;
    }

    @Override
    public synchronized Serializable resetData() {
        mRequestActive = false;
        mCloudData = null;
        mTempLog = new TempLog();
        sendPublicAppEventMessage("TempLogMgr", "Update", "IND", null);
        return mTempLog;
    }

    @Override
    public synchronized Serializable getTempLog() {
        return mTempLog;
    }

    @Override
    public void OnRestResponse(RestResponse response) {
        synchronized (this) {
            if (!mRequestActive) {
                return;
            }
            mRequestActive = false;
            if (response != null && response.getCode() == RestResponse.ResponseCode.OK) {
                mCloudData = response.getData();
            }
        }
        sendPublicAppEventMessage("TempLogMgr", "Update", "IND", null);
    }
}
