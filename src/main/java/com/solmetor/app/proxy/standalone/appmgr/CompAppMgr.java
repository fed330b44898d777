package com.solmetor.app.proxy.standalone.appmgr;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.torlerel.android.comp.config.CompConfig;
import com.torlerel.android.comp.config.ConfigErrorCodes;
import com.torlerel.android.comp.config.IConfig;
import com.torlerel.android.util.RestRequest;
import com.torlerel.rt.comp.datamgr.IDataMgr;
import com.torlerel.rt.comp.datamgr.Signal;
import com.torlerel.rt.comp.datamgr.SignalStatus;
import com.torlerel.rt.core.Trace;
import com.torlerel.rt.core.fvdata.FvDataFloat;
import com.torlerel.rt.core.fvdata.FvDataLong;
import com.torlerel.rt.core.fvdata.FvDataString;
import com.solmetor.app.proxy.standalone.appmgr.drivertask.DriverTaskFactory;
import com.solmetor.lib.proxy.common.appmgr.CompAppMgrBase;
import com.solmetor.lib.proxy.common.appmgr.QueryUtilities;
import com.solmetor.lib.proxy.common.remoterequest.IRemoteRequestClient;
import com.solmetor.lib.proxy.common.remoterequest.JsonToSignalParserAssetName;
import com.solmetor.lib.proxy.common.remoterequest.JsonToSignalParserBBV;
import com.solmetor.lib.proxy.common.remoterequest.JsonToSignalParserEBS;
import com.solmetor.lib.proxy.common.remoterequest.JsonToSignalParserTPMS;
import com.solmetor.lib.proxy.common.remoterequest.JsonToSignalParserTemperatures;
import com.solmetor.lib.proxy.common.rest.IRestConnMgr;
import com.solmetor.lib_string_res.R;
import eu.ralvara.common.model.Driver;
import eu.ralvara.common.model.TemperatureAsset;
import eu.ralvara.common.model.Temperatures;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * App manager for the standalone proxy. It answers navi requests (reply types 1 widget, 2 driver,
 * 3 communication state, 4 license info) and turns navi notifications into data manager signals.
 */
public class CompAppMgr extends CompAppMgrBase {
    public static final String DRIVER_UNIQUE_ID = "99";


    private boolean mNaviFeedbackEnabled = true;

    private int mDemoState = 0;

    private DemoMessages demoMessages;
    private DemoSysNotes demoSysNotes;
    private DemoAlarms demoAlarms;
    private DemoDrivingLicenceData demoDrivingLicenceData;

    // when the personalizationId is changed we have to reflect this change
    private SharedPreferences.OnSharedPreferenceChangeListener mSharedPreferencesChangedListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
            // Other preference changes are ignored. A removed key gives an empty driver id.
            if ("personalization_id".equals(key)) {
                setDriverId(prefs.getString("personalization_id", ""));
            }
        }
    };

    private int mNaviWidgetsMaxIndexAllowed = -1;
    private int[] mNaviWidgetTypes = null;
    private int mNumTemperatureAssets = -1;
    private boolean m_bIsScanCtrlMissing = false;

    private String mLastTruckName = null;
    private String mLastTrailerName = null;

    private boolean mRestReqDataSet = false;
    private boolean mDemoModeIgurtsAlarmsEnabled = false;

    private final IRemoteRequestClient mRemoteReqAll;
    private final IRemoteRequestClient mRemoteReqAssetName;

    public CompAppMgr(String proxyRole, Context context) {
        super(proxyRole, context);

        DriverTaskFactory.registerDriverTasks(context, mDriverTasks);

        final JsonToSignalParserTemperatures jsonToSignalParserTemperatures = new JsonToSignalParserTemperatures();
        final JsonToSignalParserEBS jsonToSignalParserEBS = new JsonToSignalParserEBS();
        final JsonToSignalParserTPMS jsonToSignalParserTPMS = new JsonToSignalParserTPMS();

        JsonToSignalParserBBV jsonToSignalParserBBV = null;
        if (mBbvHandler != null) {
            jsonToSignalParserBBV = new JsonToSignalParserBBV();
        }


        // The whitelist entries from all parsers are merged in a set, so an entry shared by
        // several parsers is requested once. The join order is not defined.
        Set<String> whitelistAll = new HashSet();
        whitelistAll.addAll(jsonToSignalParserTemperatures.getWhitelistEntries(true));

        whitelistAll.addAll(jsonToSignalParserEBS.getWhitelistEntries(true));
        whitelistAll.addAll(jsonToSignalParserTPMS.getWhitelistEntries(true));

        if (jsonToSignalParserBBV != null) {
            whitelistAll.addAll(jsonToSignalParserBBV.getWhitelistEntries(true));
        }

        String reqAll = "?fmt=DP&whitelist=" + TextUtils.join(",", whitelistAll);

        final JsonToSignalParserAssetName jsonToSignalParserAssetName = new JsonToSignalParserAssetName(true);

        Set<String> whitelistAssetName = new HashSet();
        whitelistAssetName.addAll(jsonToSignalParserAssetName.getWhitelistEntries(false));

        String reqAssetName = "?fmt=KV&whitelist=" + TextUtils.join(",", whitelistAssetName);

        IRestConnMgr restConnMgr = (IRestConnMgr) com.torlerel.rt.core.Runtime.getComponent("CompRestConnMgr");
        // Without the REST connection manager both request clients stay null, and every use of
        // them must check for null.
        if (restConnMgr != null) {
            mRemoteReqAll = restConnMgr.createRemoteRestRequestClient("All", new RestRequest("All", "/REST/v1/assets/latestData/" + reqAll), null);
            mRemoteReqAssetName = restConnMgr.createRemoteRestRequestClient("AssetName", new RestRequest("ReqAssetName", "/REST/v1/assets/latestData/" + reqAssetName), null);
        } else {
            mRemoteReqAll = null;
            mRemoteReqAssetName = null;
        }


        if (mRemoteReqAll != null) {
            mRemoteReqAll.addReplyParser(jsonToSignalParserTemperatures);
            mRemoteReqAll.addReplyParser(jsonToSignalParserEBS);
            mRemoteReqAll.addReplyParser(jsonToSignalParserTPMS);
            mRemoteReqAll.addReplyParser(jsonToSignalParserBBV);
            mRemoteReqAll.setRequestInterval(-1);
        }


        if (mRemoteReqAssetName != null) {
            mRemoteReqAssetName.addReplyParser(jsonToSignalParserAssetName);
            mRemoteReqAssetName.setRequestInterval(-1);
        }


    }

    @Override
    protected void handleNaviNotification(Intent i) {
        super.handleNaviNotification(i);

        // If the data manager is missing, the method returns here, so the version info below is
        // not stored either.
        IDataMgr dataMgr = (IDataMgr) com.torlerel.rt.core.Runtime.getComponent("DataMgr");
        if (dataMgr == null) {
            Trace.e("CompAppMgrBase", "handleNaviNotification: datamgr not found");
            return;
        }

        // Store navi and map version info
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor edit = prefs.edit();
        // Only the extras that are present are written. Versions that are not in this notification
        // keep their stored values.
        if (i.hasExtra("navi_version")) {
            edit.putString("navi_version", i.getStringExtra("navi_version"));
        }
        if (i.hasExtra("map_version_alk")) {
            edit.putString("map_version_alk", i.getStringExtra("map_version_alk"));
        }
        if (i.hasExtra("map_version_sygic")) {
            edit.putString("map_version_sygic", i.getStringExtra("map_version_sygic"));
        }
        if (i.hasExtra("map_version_tomtom")) {
            edit.putString("map_version_tomtom", i.getStringExtra("map_version_tomtom"));
        }
        edit.apply();

        if (FlavorConfig.isNaviFeedbackEnabled()) {
            mNaviFeedbackEnabled = true;

            String dest = "";
            long eta = -1;
            boolean coord_available = false;
            float lat = 0;
            float lon = 0;

            if (i.hasExtra("eta")) {
                eta = i.getLongExtra("eta", -1);
                Trace.d("CompAppMgrBase", "Received Navi Notification with ETA: " + eta);

                // check value if more than 72h into the future => assume invalid
                long nowInMillis = new Date().getTime();
                // 72 h is 259,200,000 ms. An ETA further out than that is treated as not
                // available, while a past ETA is still passed on.
                long maxTimeInFuture = nowInMillis + 72 * 60 * 60 * 1000;
                if (maxTimeInFuture < eta) {
                    Trace.d("CompAppMgrBase","ETA is more than 72h in the future => mark as invalid");
                    eta = -1;
                }

                if (eta != -1) {
                    // The ETA arrives in milliseconds and is stored in seconds.
                    dataMgr.setSignal("int_NavDestETA", new FvDataLong("int_NavDestETA", eta / 1000), "AppMgr");
                } else {
                    dataMgr.setSignalStatusNotAvailable("int_NavDestETA", "AppMgr");
                }
            }


            if (i.hasExtra("dest")) {
                dest = i.getStringExtra("dest");
                Trace.d("CompAppMgrBase", "Received Navi Notification with DEST: " + dest);

                if (dest != null) {
                    // format: lat:lon:item2:item3:item4:item5
                    StringTokenizer tokenizer = new StringTokenizer(dest, ":");
                    String[] destItems = new String[6];
                    int numItemsFound = 0;
                    while (tokenizer.hasMoreTokens() && numItemsFound < 6) {
                        destItems[numItemsFound] = tokenizer.nextToken();
                        ++numItemsFound;
                    }

                    // Items that are missing become "", so the code below never sees null.
                    for (int idx=0; idx<6; ++idx) {
                        if (destItems[idx] == null) {
                            destItems[idx] = "";
                        }
                    }
                    // A comma decimal separator is turned into a dot so that Float.parseFloat
                    // accepts values like "48,1".
                    destItems[0] = destItems[0].replace(',', '.');
                    destItems[1] = destItems[1].replace(',', '.');

                    if (!destItems[0].isEmpty() && !destItems[1].isEmpty()) {

                        try {
                            lat = Float.parseFloat(destItems[0]);
                            lon = Float.parseFloat(destItems[1]);
                            coord_available = true;
                        } catch (NumberFormatException e) {
                            Trace.e("CompAppMgrBase", "Can not convert ALK Lat/Lon to Float", e);
                        }
                    }

                    FvDataFloat destLat = new FvDataFloat("int_NavDestLat",lat);
                    FvDataFloat destLong = new FvDataFloat("int_NavDestLong",lon);
                    // Items 5, 3, 4 and 2 are sent in that order, each followed by ":". When all
                    // four are empty the result "::::" is sent as "".
                    String destStr = destItems[5] + ":" + destItems[3] + ":" + destItems[4] + ":" + destItems[2] + ":";
                    if (destStr.equals("::::")) {
                        destStr = "";
                    }
                    FvDataString destSig = new FvDataString("int_NavDest",destStr);

                    try {
                        // Lat and long are only set together. If either is missing or fails to
                        // parse, both are marked invalid, even when lat alone was parsed. The
                        // destination text is still sent.
                        if (!coord_available) {
                            dataMgr.setSignalStatusInvalid("int_NavDestLat", "AppMgr");
                            dataMgr.setSignalStatusInvalid("int_NavDestLong", "AppMgr");
                        } else {
                            dataMgr.setSignal("int_NavDestLat", destLat, "AppMgr");
                            dataMgr.setSignal("int_NavDestLong", destLong, "AppMgr");
                        }
                        dataMgr.setSignal("int_NavDest", destSig, "AppMgr");
                    } catch (Exception e) {
                        Trace.e("CompAppMgrBase", "Could not update signal", e);
                    }
                }
            }
        } else {
            // Because the flag starts as true, the first notification with feedback disabled
            // clears the destination signals. After that they are left untouched until feedback is
            // enabled again.
            if (mNaviFeedbackEnabled) {
                dataMgr.setSignalStatusNotAvailable("int_NavDestETA", "AppMgr");
                dataMgr.setSignalStatusInvalid("int_NavDestLat", "AppMgr");
                dataMgr.setSignalStatusInvalid("int_NavDestLong", "AppMgr");
                FvDataString destSig = new FvDataString("int_NavDest","");
                dataMgr.setSignal("int_NavDest", destSig, "AppMgr");
            }
            mNaviFeedbackEnabled = false;
        }
    }

    @Override
    protected Intent handleNaviRequestWidget(Intent i)
    {
        android.util.Log.d("CompAppMgrBase", "handleNaviRequestWidget");

        if (FlavorConfig.isDemoModeEnabled()){
            return getDemoWidgets(i);
        }

        String context = i.getStringExtra("context");
        boolean onInit = context != null && context.equals("init");
        int daynightmode = i.getIntExtra("daynightmode", 0);

        int numTemperatures = mTemperaturesHandler.getNumTemperatureAssets();
        // At most 6 temperature widgets fit, because their types are limited to 2..7.
        if (numTemperatures > 6) {
            numTemperatures = 6;
        }
        // A changed asset count forces the widget table to be rebuilt below.
        if (mNumTemperatureAssets == -1 || mNumTemperatureAssets != numTemperatures) {
            mNumTemperatureAssets = numTemperatures;
            mNaviWidgetsMaxIndexAllowed = -1; //number has changed: we have to setup the widget types again
        }

        // The type table is rebuilt when the asset count changes and on every init request. For
        // example, 3 assets plus driving times give a maximum index of 3 and the types [2, 3, 4,
        // 12]. With no assets and no driving times the maximum is -1, which becomes a single "no
        // data" widget of type 0.
        if ((mNaviWidgetsMaxIndexAllowed == -1) || (onInit)) {
            mNaviWidgetsMaxIndexAllowed = mNumTemperatureAssets - 1;
            boolean includeDrvTimes = FlavorConfig.isDrivingTimeEnabled();
            if (includeDrvTimes) {
                mNaviWidgetsMaxIndexAllowed++;
            }
            if(mNaviWidgetsMaxIndexAllowed < 0){
                //there is no available data: create an index and the array for the NO DATA available widget
                mNaviWidgetsMaxIndexAllowed = 0;
                mNaviWidgetTypes = new int[1];
                mNaviWidgetTypes[0] = 0;
            }else {
                mNaviWidgetTypes = new int[mNaviWidgetsMaxIndexAllowed + 1];

                numTemperatures = mTemperaturesHandler.getNumTemperatureAssets();
                if (numTemperatures > 6) {
                    numTemperatures = 6;
                }
                // temperature widget types are 2..7, driving times is 12
                int k = 0;
                for (int j = 0; j < numTemperatures; j++, k++) {
                    mNaviWidgetTypes[k] = 2 + j;
                }
                if (includeDrvTimes) {
                    mNaviWidgetTypes[k] = 12;
                }
            }
        }

        int requestedIdx = i.getIntExtra("index", 0);
        android.util.Log.d("CompAppMgrBase", "handleNaviRequestWidget idx=" + Integer.toString(requestedIdx) + " maxIdx=" + Integer.toString(mNaviWidgetsMaxIndexAllowed));
        // A stale or bogus index from the navi is reset to 0, so mNaviWidgetTypes is never indexed
        // out of range.
        if(requestedIdx < 0 || requestedIdx > mNaviWidgetsMaxIndexAllowed){
            //index out of range: start with the first widget
            requestedIdx = 0;
        }
        int idx = requestedIdx;
        boolean keepTrying = true;
        int firstFailedIndex = -1;
        // Each pass renders one widget. On init it walks from the requested index up to the last
        // one and sends every widget it gets. Otherwise it sends the first widget with data,
        // moving forward and wrapping to 0. It stops after one full cycle, when it is back at the
        // requested index.
        while (keepTrying)
        {
            android.widget.RemoteViews remoteView = null;
            switch (mNaviWidgetTypes[idx]) {
                case 0:
                    remoteView = getNoDataAvailableRemoteView(daynightmode);
                    break;

                case 2: case 3: case 4: case 5: case 6: case 7:
                {
                    TemperatureAsset asset = null;

                    try {
                        // Widget types 2..7 map back to temperature asset indexes 0..5.
                        Temperatures temperatures = mTemperaturesHandler.queryTemperatures(mNaviWidgetTypes[idx] - 2);
                        if (!temperatures.getDataFailure()) {
                            if(temperatures.getAssets() != null) {
                                asset = temperatures.getAssets()[0];
                            }
                        }
                    }catch(Exception ex){
                        Trace.e("CompAppMgrBase", "handleNaviRequestWidget: error getting temperature widget data ", ex);
                    }

                    // Outside init, a temperature asset without data gives no view, so the loop
                    // skips it. On init the widget is built even with a null asset, so every slot
                    // gets sent.
                    if ((asset == null)  && (!onInit)) {
                        android.util.Log.d("CompAppMgrBase", "Remoteview -notemps-");
                    } else {
                        android.util.Log.d("CompAppMgrBase", "getEcoRemoteViews");
                        remoteView = getTemperatureRemoteViews(asset, mNaviWidgetTypes[idx] - 1, mNaviWidgetsMaxIndexAllowed+1, idx, daynightmode);
                    }
                    break;
                }

                case 12:
                    remoteView = getDrvTimesRemoteView(mNaviWidgetsMaxIndexAllowed+1, idx, daynightmode);
                    break;

                // An unknown type ends the loop without sending anything.
                default:
                    Trace.e("CompAppMgrBase", "handleNaviRequestWidget: unknown NaviWidgetTypes requested: " + mNaviWidgetTypes[idx] + " index: " + idx);
                    keepTrying = false;
                    break;
            }

            if (remoteView != null){
                //send view to navi
                Intent intent = new Intent("com.zendazo.action.proxy.REPLY");
                intent.putExtra("type", 1);
                intent.putExtra("index", idx);
                intent.putExtra("num_widgets", mNaviWidgetsMaxIndexAllowed+1);
                intent.putExtra("display_time", 10);
                intent.putExtra("widget", remoteView);
                intent.putExtra("refresh", 0);
                if (context != null) {
                    intent.putExtra("context", context);
                }
                mContext.sendBroadcast(intent, "com.zendazo.permission.NAVI_INTERFACE");
                // A successful send clears the failure mark, so the check below ends the loop
                // outside init.
                if(firstFailedIndex != -1){
                    firstFailedIndex = -1;
                }
            }else{
                //it seems that this asset currently has no data available, lets try the next one
                if(!onInit){
                    if (idx != firstFailedIndex) {
                        if (idx < mNaviWidgetsMaxIndexAllowed) {
                            idx++;
                        } else idx = 0;
                        // The requested index is the stop mark, because the loop counts the cycle
                        // from where it started rather than from the index that failed first.
                        if (firstFailedIndex == -1) {
                            firstFailedIndex = requestedIdx;
                        }
                    } else {
                        keepTrying = false;
                        firstFailedIndex = -1;
                    }
                }
            }

            if(onInit && (idx < mNaviWidgetsMaxIndexAllowed)){
                idx++;
            }else{
                if(firstFailedIndex == -1){
                    keepTrying = false;
                }
            }
        }

        // Replies go out as broadcasts, so the caller gets nothing to send back.
        return null; //the reply intents are broadcast directly above
    }


    @Override
    protected Intent handleNaviRequestDriver()
    {
        try {
            Driver driver = null;
            if (FlavorConfig.isDemoModeEnabled()){
                driver = getDemoDriver();
            } else {
                driver = queryCurrentDriver();
            }

            Intent intent = new Intent("com.zendazo.action.proxy.REPLY");
            intent.putExtra("type", 2);
            intent.putExtra("display_time", FlavorConfig.getNaviSidebarSwitchInt());
            // If the driver query fails, this reply is skipped and the method returns null.
            intent.putExtra("custom_status", driver.getCustomStatus());
            intent.putExtra("num_new_alarms", driver.getNumNewAlarms());
            intent.putExtra("num_new_messages", driver.getNumNewMsgs());
            intent.putExtra("num_new_jobs", driver.getNumNewJobs());
            intent.putExtra("num_new_sysnotes", driver.getNumNewSysNotes());
            intent.putExtra("num_crit_new_sysnotes", driver.getNumCriticalNewSysNotes());
            intent.putExtra("crit_sysnote_msg", driver.getCriticalSysNoteMsg());

            return intent;
        } catch (QueryUtilities.QueryFailedException e) {
            Trace.e("CompAppMgrBase", "handleNaviRequestDriver: Failed to query current driver", e);
            return null;
        }
    }

    @Override
    protected Intent handleNaviRequestCommunicationState() {
        IDataMgr dataMgr = (IDataMgr) com.torlerel.rt.core.Runtime.getComponent("DataMgr");
        boolean allOk = false;
        if (dataMgr != null) {
            Signal sig_ConnOk = dataMgr.getSignal("int_ServerConnection");
            // all_ok is only true when the server connection signal is VALID and holds the long
            // value 1. It is false when the data manager is absent. The message is always added.
            if (sig_ConnOk.getStatus() == SignalStatus.VALID) {
                if (sig_ConnOk.getValue() instanceof FvDataLong &&
                        ((FvDataLong) sig_ConnOk.getValue()).mValue == 1) {
                    allOk = true;
                }
            }
        }

        Intent intent = new Intent("com.zendazo.action.proxy.REPLY");
        intent.putExtra("type", 3);
        intent.putExtra("all_ok", allOk);
        intent.putExtra("message", mContext.getString(R.string.no_connection_to_server));

        return intent;
    }


    @Override
    protected Intent handleNaviRequestLicenseInfo() {
        Intent intent = new Intent("com.zendazo.action.proxy.REPLY");
        intent.putExtra("type", 4);

        CompConfig compConfig = (CompConfig) com.torlerel.rt.core.Runtime.getComponent("Config");
        if (compConfig != null) {
            String navMaps = null;
            String navTruck = null;
            String navTraffic = null;

            IConfig.ConfigResult result = compConfig.getConfigItem("CPARAMS", "p_navlicALK_maps");
            if(result.mResultCode == ConfigErrorCodes.OK) {
                navMaps = result.mFvConfigItem.getValue();
            }

            result = compConfig.getConfigItem("CPARAMS", "p_navlicALK_truck");
            if(result.mResultCode == ConfigErrorCodes.OK) {
                navTruck = result.mFvConfigItem.getValue();
            }

            result = compConfig.getConfigItem("CPARAMS", "p_navlicALK_traffic");
            if(result.mResultCode == ConfigErrorCodes.OK) {
                navTraffic = result.mFvConfigItem.getValue();
            }

            // "set" needs all three license items to be read with OK. If any one is missing the
            // reply says "notset", and "na" means the config component itself is absent.
            if (navMaps != null && navTruck != null && navTraffic != null) {
                intent.putExtra("navi_state", "set");
                intent.putExtra("navi_maps", navMaps);
                intent.putExtra("navi_truck", navTruck);
                intent.putExtra("navi_traffic", navTraffic);
            } else {
                intent.putExtra("navi_state", "notset");
            }
        } else {
            intent.putExtra("navi_state", "na");
        }
        return intent;
    }

}
