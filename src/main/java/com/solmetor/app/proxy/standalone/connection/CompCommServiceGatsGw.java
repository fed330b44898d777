package com.solmetor.app.proxy.standalone.connection;

import android.content.Context;
import android.preference.PreferenceManager;

import com.torlerel.android.comp.comm.ICommService;
import com.torlerel.android.comp.comm.InvalidMessageFormatException;
import com.torlerel.android.comp.comm.InvalidUriException;
import com.torlerel.android.comp.comm.RecoverableException;
import com.torlerel.android.comp.config.ConfigErrorCodes;
import com.torlerel.android.comp.config.IConfig;
import com.torlerel.android.comp.config.ParamNames;
import com.torlerel.rt.comp.datamgr.IDataMgr;
import com.torlerel.rt.core.Component;
import com.torlerel.rt.core.Runtime;
import com.torlerel.rt.core.Trace;
import com.torlerel.rt.core.fvdata.FvDataException;
import com.torlerel.rt.core.fvdata.FvDataList;
import com.torlerel.rt.core.fvdata.FvDataLong;
import com.torlerel.rt.core.fvdata.IFvData;
import com.torlerel.rt.core.msg.ETFMessage;
import com.torlerel.rt.core.util.SettableFuture;
import com.solmetor.app.android.devids.AssetIdSupplier;
import com.solmetor.lib.proxy.common.connection.GatsPduHelper;
import com.zendazo.gats4j.FleetApplicationPdu;
import com.zendazo.gats4j.TransportPdu;

import java.util.concurrent.TimeUnit;

/**
 * Comm service ("CommSrvFleetDev") to the GATS gateway. The "Comm" component hands it each queued
 * message; it turns the message data into a GATS PDU and sends it on a new TCPClientRunnable to the
 * gateway at CPARAMS p_ServerName / p_ServerPort, under the activation host id as client id. That
 * connection then stays open for what the gateway sends back (published by TCPClientRunnable as
 * Comm/GatsMsg/Received_IND) until the gateway closes it or the next message is sent. Each result
 * is kept in the DataMgr signal int_ServerConnection (1 acknowledged, 0 failed).
 */
public class CompCommServiceGatsGw extends Component implements ICommService {

    private static final String TAG = "CommSrvGatsGw";

    /** seconds to wait for the gateway's acknowledgement of one message */
    private static final int SEND_TIMEOUT_SECONDS = 30;

    private final Context mContext;

    private TCPClientRunnable mClient = null;

    public CompCommServiceGatsGw(String id, Context context) {
        super(id);
        mContext = context;
    }

    @Override
    public synchronized IFvData sendMessage(String uri, IFvData data)
            throws InvalidUriException, RecoverableException, InvalidMessageFormatException {
        if (uri == null) {
            throw new InvalidUriException("no uri");
        }
        if (!(data instanceof FvDataList)) {
            throw new InvalidMessageFormatException("message data is not a list");
        }
        FvDataList msgData = (FvDataList) data;

        final String server = getServerSetting("server_ip", ParamNames.P_SERVER_NAME);
        int port = 0;
        try {
            port = Integer.parseInt(getServerSetting("server_port", ParamNames.P_SERVER_PORT));
        } catch (NumberFormatException e) {
            // no valid port configured
        }
        if (server == null || server.isEmpty() || port <= 0) {
            setServerConnection(false);
            throw new RecoverableException("gateway address not configured");
        }

        final long gatsCtx;
        final TransportPdu tPdu;
        final FleetApplicationPdu fleetPdu;
        try {
            gatsCtx = GatsPduHelper.getGatsCtx(msgData);
            fleetPdu = GatsPduHelper.createApplicationPdu(msgData, gatsCtx);
            tPdu = GatsPduHelper.createTransportPdu(fleetPdu, gatsCtx);
        } catch (FvDataException e) {
            throw new InvalidMessageFormatException("incomplete message data", e);
        }

        // the previous connection has delivered its message; the gateway sends on the new one
        closeClient();

        String clientId = AssetIdSupplier.getBestAssetId(mContext);
        SettableFuture<SendResult> sendResultPromise = new SettableFuture<>();
        mClient = new TCPClientRunnable(clientId.isEmpty() ? null : clientId, server, port, tPdu, fleetPdu.transparentData, sendResultPromise);
        new Thread(mClient, TAG).start();

        SendResult result;
        try {
            result = sendResultPromise.get(SEND_TIMEOUT_SECONDS, TimeUnit.SECONDS);
        } catch (Exception e) {
            Trace.e(TAG, "no answer from gateway " + server + ":" + port, e);
            closeClient();
            result = SendResult.SEND_FAILED;
        }

        setServerConnection(result == SendResult.SEND_SUCCESS);
        if (result != SendResult.SEND_SUCCESS) {
            throw new RecoverableException("gateway " + server + ":" + port + " did not accept the message");
        }
        return new FvDataList("ReplyData").insertItem(new FvDataLong("GATSCtx", gatsCtx));
    }

    @Override
    public void onShutdown() {
        synchronized (this) {
            closeClient();
        }
    }

    @Override
    public void trigger(ETFMessage message) {
    }

    @Override
    public void onTimer(int timerId) {
    }

    private void closeClient() {
        if (mClient != null) {
            mClient.close();
            mClient = null;
        }
    }

    /** The server address or port the driver entered in the settings, else the config item. */
    private String getServerSetting(String preference, String configName) {
        String value = PreferenceManager.getDefaultSharedPreferences(mContext).getString(preference, "");
        return value.isEmpty() ? getConfigValue(configName) : value;
    }

    private String getConfigValue(String name) {
        IConfig config = (IConfig) Runtime.getComponent("Config");
        if (config != null) {
            IConfig.ConfigResult result = config.getConfigItem(ParamNames.CATEGORY_CPARAMS, name);
            if (result != null && result.mResultCode == ConfigErrorCodes.OK && result.mFvConfigItem != null) {
                return result.mFvConfigItem.getValue();
            }
        }
        return null;
    }

    private void setServerConnection(boolean connected) {
        IDataMgr dataMgr = (IDataMgr) Runtime.getComponent("DataMgr");
        if (dataMgr != null) {
            dataMgr.setSignal("int_ServerConnection", new FvDataLong("int_ServerConnection", connected ? 1 : 0), getName());
        }
    }
}
