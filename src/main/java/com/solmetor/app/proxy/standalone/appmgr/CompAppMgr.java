/*
 * Acts as the standalone app-manager component on top of CompAppMgrBase. It answers requests from
 * client apps through the inherited Messenger handlers and from the navigation sidebar through
 * reply broadcasts, and it turns runtime AppEvents into throttled status notifications. The
 * constructor wires two REST latest-data clients. onLoad makes signals persistent and subscribes
 * to the services whose events trigger later dispatches. queryCurrentDriver assembles the Driver
 * object from database queries started together, plus DataMgr, coupling and driver-data
 * components. When FlavorConfig enables demo mode, most handlers answer from lazily built demo
 * holders whose content rotates with mDemoState. The widget fields cache the sidebar's widget list
 * between requests, and the last truck and trailer names decide when fresh remote data is fetched.
 */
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
import android.content.ComponentName;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;
import com.torlerel.rt.core.fvdata.FvDataList;
import com.torlerel.rt.core.msg.AppEventSubscriber;
import com.torlerel.rt.core.msg.Messaging;
import com.solmetor.app.android.core.helper.IntentHelper;
import com.solmetor.lib.proxy.common.appmgr.handler.TemperaturesHandler;
import com.solmetor.lib.proxy.common.drvdata.IDrvData;
import eu.ralvara.app.Application;
import eu.ralvara.app.helper.DrivingTimeHelper;
import eu.ralvara.common.model.DrivingTimeSL;
import eu.ralvara.common.model.TemperatureRange;
import eu.ralvara.common.model.TemperatureSensor;
import java.util.List;
import android.os.Environment;
import android.os.Message;
import android.os.Messenger;
import com.torlerel.android.util.GatsMacroSender;
import com.torlerel.rt.core.event.AppEvent;
import com.torlerel.rt.core.fvdata.FvDataArray;
import com.torlerel.rt.core.msg.ETFMessage;
import com.torlerel.rt.core.transaction.ActionFailedException;
import com.torlerel.rt.core.transaction.SimpleRequestResponseAction;
import com.torlerel.rt.core.transaction.Transaction;
import com.torlerel.rt.core.util.StringUtils;
import com.solmetor.app.android.core.util.FvDataXmlStreamer;
import com.solmetor.app.proxy.standalone.ActivationRevokedActivity;
import com.solmetor.lib.proxy.common.couplingctrl.CouplingCtrlHelper;
import com.solmetor.lib.proxy.common.couplingctrl.ICouplingCtrl;
import com.solmetor.lib.proxy.common.poimgr.IPoiMgr;
import com.solmetor.lib.proxy.common.remoterequest.MacroAndTokenData;
import com.solmetor.lib.proxy.common.remoterequest.RemoteRequestBase;
import eu.ralvara.common.android.helper.MessageHelper;
import eu.ralvara.common.model.CouplingRequest;
import eu.ralvara.common.model.CouplingState;
import eu.ralvara.common.model.DriverAction;
import eu.ralvara.common.model.RequestData;
import eu.ralvara.common.model.StatusNotification;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import android.Manifest;
import android.os.Build;
import com.solmetor.lib.proxy.common.tccalarms.ITccAlarmMgr;
import eu.ralvara.common.android.helper.PermissionHelper;
import java.util.ArrayList;
import com.torlerel.rt.core.fvdata.IFvData;
import com.solmetor.lib.proxy.common.appmgr.TourRenderer;
import com.solmetor.lib.proxy.common.drvdata.DrvData;
import eu.ralvara.app.helper.AlarmHelper;
import eu.ralvara.common.model.DriverTask;
import eu.ralvara.common.model.HistoryItem;
import eu.ralvara.common.model.ListItem;
import eu.ralvara.common.model.Task;
import eu.ralvara.common.model.Trailer;
import java.util.Calendar;
import java.util.Collections;
import java.util.concurrent.Future;
import com.torlerel.rt.core.Runtime;
import com.solmetor.app.android.devids.AssetIdSupplier;
import com.solmetor.app.android.devids.helper.DeviceIdHelper;
import com.solmetor.lib.proxy.driver.util.SygicProxyHelper;
import eu.ralvara.common.model.CommunicationState;
import eu.ralvara.common.model.ConfigItem;
import eu.ralvara.common.model.Diagnose;
import eu.ralvara.common.model.InitResponse;
import eu.ralvara.common.model.LoginState;
import eu.ralvara.common.model.Vehicle;
import java.text.DecimalFormat;
import java.util.Arrays;
import com.solmetor.app.proxy.standalone.ICompDrivingTime;
import com.solmetor.lib.proxy.common.appmgr.renderer.DemoTourRenderer;
import eu.ralvara.common.model.Alarm;
import eu.ralvara.common.model.DrivingTime;
import eu.ralvara.common.model.Ebs;
import eu.ralvara.common.model.SystNotification;
import eu.ralvara.common.model.Tour;
import java.util.TimeZone;
import java.text.SimpleDateFormat;
import java.util.Locale;
import eu.ralvara.common.model.AirsaveState;
import eu.ralvara.common.model.BrakePadWear;
import eu.ralvara.common.model.Brakes;
import eu.ralvara.common.model.TPMS;
import eu.ralvara.common.model.Tire;
import com.torlerel.android.util.DateTimeUtils;
import com.torlerel.rt.core.fvdata.FvDataException;
import com.solmetor.lib.proxy.common.temperatureranges.ITemperatureRanges;
import java.text.ParseException;
import android.widget.RemoteViews;
import com.solmetor.lib.proxy.common.ConstantValues;
import eu.ralvara.common.model.IGurt;
import eu.ralvara.common.model.IGurts;
import eu.ralvara.common.model.Partner;
import com.zendazo.interfaces.IBtSignalStore;
import com.zendazo.interfaces.IBtTempLogStore;
import com.zendazo.interfaces.IDevBtConnection;
import com.zendazo.interfaces.IFleetDevMgr;
import eu.ralvara.common.model.DevConnData;
import eu.ralvara.common.model.DevMgrData;
import eu.ralvara.common.model.DrivingLicenceCheck;
import eu.ralvara.common.model.FleetDev;
import eu.ralvara.common.model.SysNotifications;
import eu.ralvara.common.model.connect.BleAuth;
import eu.ralvara.common.model.connect.BleData;
import eu.ralvara.common.model.connect.BtSignal;
import eu.ralvara.common.model.connect.TempLogBLE;
import java.io.Serializable;
import eu.ralvara.common.model.Alarms;

/**
 * Many overridden request handlers follow one pattern. In demo mode they reply from local demo
 * state; otherwise they defer to the CompAppMgrBase implementation or to a runtime component
 * looked up by name. A missing component is skipped, or answered with null data, rather than
 * raising an error.
 */
public class CompAppMgr extends CompAppMgrBase {
    /**
     * The value "99" is also written as a literal wherever this class sets a driver or
     * notification id: driver objects, status notifications, the init response and
     * getCurrentDriverUniqueId.
     */
    public static final String DRIVER_UNIQUE_ID = "99";


    /**
     * Remembers whether the previous navigation notification ran with feedback enabled. Switching
     * the feature off then clears the destination signals once, on the first notification after
     * the switch. The field starts true, so the first notification that arrives with feedback off
     * also clears them.
     */
    private boolean mNaviFeedbackEnabled = true;

    /**
     * Selects demo scenarios; each demo builder reads it modulo its own period: 7 for TPMS, 4 for
     * brakes, % 4 for the device list, % 2 for the server connection, 5 for licence dates and 4
     * for system notes. At 0, each uses its first scenario.
     */
    private int mDemoState = 0;

    /**
     * Created by getDemoMessages on first use, and only while messaging is enabled, so callers
     * must expect null.
     */
    private DemoMessages demoMessages;
    /**
     * Created by getDemoSysNotes on first use. Its note list depends on mDemoState at creation and
     * at each reset.
     */
    private DemoSysNotes demoSysNotes;
    /**
     * Created by getDemoAlarms on first use. Its content is rebuilt in place by resetAlarms, while
     * the holder itself stays for the component's lifetime.
     */
    private DemoAlarms demoAlarms;
    /**
     * Created by getDemoDrivingLicenceData on first use. It keeps the demo check state machine
     * between requests, so each action continues from the previous step.
     */
    private DemoDrivingLicenceData demoDrivingLicenceData;

    // when the personalizationId is changed we have to reflect this change
    private SharedPreferences.OnSharedPreferenceChangeListener mSharedPreferencesChangedListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        // Registered in updateDriverInfoAtStartup and unregistered in onShutdown, both only when
        // personalization settings are enabled.
        @Override
        public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
            // Other preference keys are ignored. A key that has been removed reads as the empty
            // default, so the driver id signal then becomes an empty string.
            if ("personalization_id".equals(key)) {
                setDriverId(prefs.getString("personalization_id", ""));
            }
        }
    };

    /** index of last allowed element */
    private int mNaviWidgetsMaxIndexAllowed = -1;
    /**
     * Holds the widget type for each sidebar index and has length mNaviWidgetsMaxIndexAllowed + 1.
     * It is rebuilt when the asset count changes or a request arrives in the init context, and it
     * is shared by the live and demo widget paths.
     */
    private int[] mNaviWidgetTypes = null;
    /**
     * Temperature asset count the widget list was built for, capped at 6. It is -1 until the first
     * widget request, which forces the first build.
     */
    private int mNumTemperatureAssets = -1;
    /**
     * Set by runScanCtrlMissingCheck when scanner hardware is configured but the scanner control
     * package is not installed. It is reported to clients as config item 84 and is never cleared
     * in this class.
     */
    private boolean m_bIsScanCtrlMissing = false;

    /**
     * Truck and trailer names last used for a latest-data request. requestAllLatestData compares
     * the current names against these and updates them only when it accepts a change.
     */
    private String mLastTruckName = null;
    private String mLastTrailerName = null;

    private boolean mRestReqDataSet = false;
    /**
     * Demo-only flag written by handleToggleIGurtAlarms and copied into every demo IGurts reply.
     */
    private boolean mDemoModeIgurtsAlarmsEnabled = false;

    /**
     * Both clients are final and are null when no CompRestConnMgr component was registered at
     * construction time, so every use checks for null first.
     */
    private final IRemoteRequestClient mRemoteReqAll;
    private final IRemoteRequestClient mRemoteReqAssetName;

    /**
     * Builds the REST request clients once. The parsers registered here turn replies into signals.
     * In the shown code the requests themselves are started through runRequest from onLoad, from
     * requestAllLatestData and from the diagnostics handler.
     */
    public CompAppMgr(String proxyRole, Context context) {
        super(proxyRole, context);

        // Fills the inherited mDriverTasks list. queryCurrentDriver and the demo driver turn each
        // entry into a Task for clients.
        DriverTaskFactory.registerDriverTasks(context, mDriverTasks);

        final JsonToSignalParserTemperatures jsonToSignalParserTemperatures = new JsonToSignalParserTemperatures();
        final JsonToSignalParserEBS jsonToSignalParserEBS = new JsonToSignalParserEBS();
        final JsonToSignalParserTPMS jsonToSignalParserTPMS = new JsonToSignalParserTPMS();

        // The BBV parser is created only when the base class set up a BBV handler; otherwise its
        // whitelist entries are not requested.
        JsonToSignalParserBBV jsonToSignalParserBBV = null;
        if (mBbvHandler != null) {
            jsonToSignalParserBBV = new JsonToSignalParserBBV();
        }


        // A set merges the parsers' whitelist entries, so a key named by several parsers is
        // requested once. HashSet has no defined iteration order, so the order of names in the
        // joined whitelist is not fixed.
        Set<String> whitelistAll = new HashSet();
        whitelistAll.addAll(jsonToSignalParserTemperatures.getWhitelistEntries(true));

        whitelistAll.addAll(jsonToSignalParserEBS.getWhitelistEntries(true));
        whitelistAll.addAll(jsonToSignalParserTPMS.getWhitelistEntries(true));

        if (jsonToSignalParserBBV != null) {
            whitelistAll.addAll(jsonToSignalParserBBV.getWhitelistEntries(true));
        }

        // For entries a and b this yields "?fmt=DP&whitelist=a,b", in whatever order the set
        // iterates. An empty set yields "?fmt=DP&whitelist=".
        String reqAll = "?fmt=DP&whitelist=" + TextUtils.join(",", whitelistAll);

        final JsonToSignalParserAssetName jsonToSignalParserAssetName = new JsonToSignalParserAssetName(true);

        Set<String> whitelistAssetName = new HashSet();
        whitelistAssetName.addAll(jsonToSignalParserAssetName.getWhitelistEntries(false));

        // Same construction as above for the asset-name request, but in the KV format and with
        // only the asset-name parser's entries.
        String reqAssetName = "?fmt=KV&whitelist=" + TextUtils.join(",", whitelistAssetName);

        // A null lookup leaves both clients null; construction still completes.
        IRestConnMgr restConnMgr = (IRestConnMgr) com.torlerel.rt.core.Runtime.getComponent("CompRestConnMgr");
        if (restConnMgr != null) {
            // The "All" client feeds temperature, EBS, TPMS and, when present, BBV data. The
            // "AssetName" client feeds only the asset name.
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
            // With the interval set to -1, the shown code starts this request itself through
            // runRequest in requestAllLatestData after a truck or trailer change.
            mRemoteReqAll.setRequestInterval(-1);
        }


        if (mRemoteReqAssetName != null) {
            mRemoteReqAssetName.addReplyParser(jsonToSignalParserAssetName);
            // Started once in onLoad, and again whenever diagnostics are requested with the
            // REFRESH_ASSET_NAME id.
            mRemoteReqAssetName.setRequestInterval(-1);
        }


    }

    /**
     * Runs the base handling first, then records navigation and map versions in the default
     * preferences. When navigation feedback is enabled, it turns the intent's ETA and destination
     * into DataMgr signals. When feedback is disabled, it clears those signals on the first
     * notification after the switch.
     */
    @Override
    protected void handleNaviNotification(Intent intent) {
        super.handleNaviNotification(intent);

        // Without DataMgr the method returns before storing versions, so nothing beyond the base
        // handling is kept from this intent.
        IDataMgr dataMgr = (IDataMgr) com.torlerel.rt.core.Runtime.getComponent("DataMgr");
        if (dataMgr == null) {
            Trace.e("CompAppMgrBase", "handleNaviNotification: datamgr not found");
            return;
        }

        // Store navi and map version info
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        // Only extras present in the intent are written; absent ones keep their previously stored
        // values. apply() persists asynchronously.
        SharedPreferences.Editor edit = prefs.edit();
        if (intent.hasExtra("navi_version")) {
            edit.putString("navi_version", intent.getStringExtra("navi_version"));
        }
        if (intent.hasExtra("map_version_alk")) {
            edit.putString("map_version_alk", intent.getStringExtra("map_version_alk"));
        }
        if (intent.hasExtra("map_version_sygic")) {
            edit.putString("map_version_sygic", intent.getStringExtra("map_version_sygic"));
        }
        if (intent.hasExtra("map_version_tomtom")) {
            edit.putString("map_version_tomtom", intent.getStringExtra("map_version_tomtom"));
        }
        edit.apply();

        if (FlavorConfig.isNaviFeedbackEnabled()) {
            mNaviFeedbackEnabled = true;

            // Defaults for fields the intent lacks: an eta of -1 means no valid ETA, and
            // coord_available stays false unless both coordinates parse.
            String dest = "";
            long eta = -1;
            boolean coord_available = false;
            float lat = 0;
            float lon = 0;

            // Signals are only touched when the extra is present, so an intent without "eta"
            // leaves int_NavDestETA as it was.
            if (intent.hasExtra("eta")) {
                eta = intent.getLongExtra("eta", -1);
                Trace.d("CompAppMgrBase", "Received Navi Notification with ETA: " + eta);

                // check value if more than 72h into the future => assume invalid
                long nowInMillis = new Date().getTime();
                // 72 h is 72 * 60 * 60 * 1000 = 259,200,000 ms. That fits int arithmetic before
                // the sum with the long. ETAs in the past are not rejected, only those beyond this
                // bound.
                long maxTimeInFuture = nowInMillis + 72 * 60 * 60 * 1000;
                if (maxTimeInFuture < eta) {
                    Trace.d("CompAppMgrBase","ETA is more than 72h in the future => mark as invalid");
                    eta = -1;
                }

                if (eta != -1) {
                    // The extra is in milliseconds and the signal in whole seconds: 90,500 ms
                    // becomes 90 s by integer division.
                    dataMgr.setSignal("int_NavDestETA", new FvDataLong("int_NavDestETA", eta / 1000), "AppMgr");
                } else {
                    dataMgr.setSignalStatusNotAvailable("int_NavDestETA", "AppMgr");
                }
            }


            if (intent.hasExtra("dest")) {
                dest = intent.getStringExtra("dest");
                Trace.d("CompAppMgrBase", "Received Navi Notification with DEST: " + dest);

                if (dest != null) {
                    // format: lat:lon:item2:item3:item4:item5
                    StringTokenizer tokenizer = new StringTokenizer(dest, ":");
                    String[] destItems = new String[6];
                    int numItemsFound = 0;
                    // StringTokenizer collapses consecutive colons, so an empty field loses its
                    // slot and the later fields move one position forward. At most six tokens are
                    // kept; anything after the sixth is ignored.
                    while (tokenizer.hasMoreTokens() && numItemsFound < 6) {
                        destItems[numItemsFound] = tokenizer.nextToken();
                        ++numItemsFound;
                    }

                    // Missing trailing items become empty strings, so the replace calls and the
                    // concatenation below never see null.
                    for (int idx=0; idx<6; ++idx) {
                        if (destItems[idx] == null) {
                            destItems[idx] = "";
                        }
                    }
                    // Accepts a comma as the decimal separator: "48,5" becomes "48.5" before
                    // parsing.
                    destItems[0] = destItems[0].replace(',', '.');
                    destItems[1] = destItems[1].replace(',', '.');

                    // Both coordinates must be present. If one parse fails, coord_available stays
                    // false, and a value already parsed is not published.
                    if (!destItems[0].isEmpty() && !destItems[1].isEmpty()) {

                        try {
                            lat = Float.parseFloat(destItems[0]);
                            lon = Float.parseFloat(destItems[1]);
                            coord_available = true;
                        } catch (NumberFormatException e) {
                            Trace.e("CompAppMgrBase", "Can not convert ALK Lat/Lon to Float", e);
                        }
                    }

                    // These are built even without coordinates, holding 0, but only the branch
                    // with coord_available publishes them.
                    FvDataFloat destLat = new FvDataFloat("int_NavDestLat",lat);
                    FvDataFloat destLong = new FvDataFloat("int_NavDestLong",lon);
                    // Reorders the four text items as 5:3:4:2 with a trailing colon. Items [lat,
                    // lon, a, b, c, d] give "d:b:c:a:".
                    String destStr = destItems[5] + ":" + destItems[3] + ":" + destItems[4] + ":" + destItems[2] + ":";
                    // When all four text items are empty the join would be "::::". It is replaced
                    // by an empty string so the destination signal reads as empty.
                    if (destStr.equals("::::")) {
                        destStr = "";
                    }
                    FvDataString destSig = new FvDataString("int_NavDest",destStr);

                    try {
                        // Missing coordinates mark lat and lon invalid instead of publishing
                        // zeros. The text destination is written in both cases.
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
            // Because the field starts true, the first notification with feedback disabled resets
            // ETA, coordinates and destination. Later notifications skip the reset until feedback
            // has been enabled again.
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

    /**
     * Builds the widget list for the navigation sidebar and broadcasts one RemoteViews reply per
     * widget sent. Outside the init context at most one widget is sent: the search starts at the
     * requested index and moves forward cyclically until it finds a widget with data. In the init
     * context every index from the requested one up to the last is sent.
     */
    @Override
    protected Intent handleNaviRequestWidget(Intent i)
    {
        android.util.Log.d("CompAppMgrBase", "handleNaviRequestWidget");

        // Demo mode uses getDemoWidgets, which builds its list from demo temperature data and has
        // no driving-time widget.
        if (FlavorConfig.isDemoModeEnabled()){
            return getDemoWidgets(i);
        }

        String context = i.getStringExtra("context");
        boolean onInit = context != null && context.equals("init");
        int daynightmode = i.getIntExtra("daynightmode", 0);

        // The count is capped at 6 because temperature widget types span 2..7, one per asset.
        int numTemperatures = mTemperaturesHandler.getNumTemperatureAssets();
        if (numTemperatures > 6) {
            numTemperatures = 6;
        }
        // A changed count, or the first call, invalidates the cached list so that it is rebuilt
        // below.
        if (mNumTemperatureAssets == -1 || mNumTemperatureAssets != numTemperatures) {
            mNumTemperatureAssets = numTemperatures;
            mNaviWidgetsMaxIndexAllowed = -1; //number has changed: we have to setup the widget types again
        }

        if ((mNaviWidgetsMaxIndexAllowed == -1) || (onInit)) {
            // The count minus one gives the last temperature index, and the driving-time widget
            // adds one more. Example: 3 assets with driving times give max index 3 and types [2,
            // 3, 4, 12]. No assets and no driving times give -1, which is handled just below.
            mNaviWidgetsMaxIndexAllowed = mNumTemperatureAssets - 1;
            boolean includeDrvTimes = FlavorConfig.isDrivingTimeEnabled();
            if (includeDrvTimes) {
                mNaviWidgetsMaxIndexAllowed++;
            }
            // A single type-0 entry stands in for an empty list, so the sidebar still receives one
            // widget.
            if(mNaviWidgetsMaxIndexAllowed < 0){
                //there is no available data: create an index and the array for the NO DATA available widget
                mNaviWidgetsMaxIndexAllowed = 0;
                mNaviWidgetTypes = new int[1];
                mNaviWidgetTypes[0] = 0;
            }else {
                mNaviWidgetTypes = new int[mNaviWidgetsMaxIndexAllowed + 1];

                // The asset count is read from the handler again and capped the same way before
                // the array is filled.
                numTemperatures = mTemperaturesHandler.getNumTemperatureAssets();
                if (numTemperatures > 6) {
                    numTemperatures = 6;
                }
                // temperature widget types are 2..7, driving times is 12
                int k = 0;
                // k continues after the temperature entries, so the driving-time type lands in the
                // last slot.
                for (int j = 0; j < numTemperatures; j++, k++) {
                    mNaviWidgetTypes[k] = 2 + j;
                }
                if (includeDrvTimes) {
                    mNaviWidgetTypes[k] = 12;
                }
            }
        }

        // Out-of-range indices, including negative ones, restart at index 0.
        int requestedIdx = i.getIntExtra("index", 0);
        android.util.Log.d("CompAppMgrBase", "handleNaviRequestWidget idx=" + Integer.toString(requestedIdx) + " maxIdx=" + Integer.toString(mNaviWidgetsMaxIndexAllowed));
        if(requestedIdx < 0 || requestedIdx > mNaviWidgetsMaxIndexAllowed){
            //index out of range: start with the first widget
            requestedIdx = 0;
        }
        int idx = requestedIdx;
        boolean keepTrying = true;
        // firstFailedIndex records where a search for a widget with data began. Reaching that
        // index again means a full cycle found nothing.
        int firstFailedIndex = -1;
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
                        // The widget type minus 2 selects the asset index, and only the first
                        // asset of the returned set is shown.
                        Temperatures temperatures = mTemperaturesHandler.queryTemperatures(mNaviWidgetTypes[idx] - 2);
                        if (!temperatures.getDataFailure()) {
                            if(temperatures.getAssets() != null) {
                                asset = temperatures.getAssets()[0];
                            }
                        }
                    }catch(Exception ex){
                        Trace.e("CompAppMgrBase", "handleNaviRequestWidget: error getting temperature widget data ", ex);
                    }

                    // Outside init, an asset without data produces no view, so the loop moves on
                    // to the next index. During init a view is built even for a null asset.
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

                // An unexpected type code ends the loop without sending anything for this index.
                default:
                    Trace.e("CompAppMgrBase", "handleNaviRequestWidget: unknown NaviWidgetTypes requested: " + mNaviWidgetTypes[idx] + " index: " + idx);
                    keepTrying = false;
                    break;
            }

            // The reply carries the index, the widget count, a fixed display time of 10 and a
            // refresh of 0. The context extra is echoed back only when the request had one.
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
                // A success clears the search marker, so outside init the check further down ends
                // the loop after this one widget.
                if(firstFailedIndex != -1){
                    firstFailedIndex = -1;
                }
            }else{
                //it seems that this asset currently has no data available, lets try the next one
                if(!onInit){
                    // Steps cyclically to the next index. Example with max index 2, request 1 and
                    // no data anywhere: 1 fails and the marker becomes 1; then 2 fails; then 0
                    // fails; back at 1, which equals the marker, the loop stops without sending.
                    if (idx != firstFailedIndex) {
                        if (idx < mNaviWidgetsMaxIndexAllowed) {
                            idx++;
                        } else idx = 0;
                        if (firstFailedIndex == -1) {
                            firstFailedIndex = requestedIdx;
                        }
                    } else {
                        keepTrying = false;
                        firstFailedIndex = -1;
                    }
                }
            }

            // During init the index simply advances until the last one. Once the last index is
            // reached, the loop ends unless a search is still in progress.
            if(onInit && (idx < mNaviWidgetsMaxIndexAllowed)){
                idx++;
            }else{
                if(firstFailedIndex == -1){
                    keepTrying = false;
                }
            }
        }

        return null; //the reply intents are broadcast directly above
    }


    /**
     * Reports the driver's status text and new-item counters to the sidebar as reply type 2. A
     * failed driver query yields null instead of a reply.
     */
    @Override
    protected Intent handleNaviRequestDriver()
    {
        try {
            Driver driver = null;
            if (FlavorConfig.isDemoModeEnabled()){
                // getDemoDriver also sets the trailer signal and sends a connection-status
                // notification as side effects.
                driver = getDemoDriver();
            } else {
                // queryCurrentDriver waits for several database queries and also sends a
                // connection-status notification.
                driver = queryCurrentDriver();
            }

            Intent intent = new Intent("com.zendazo.action.proxy.REPLY");
            intent.putExtra("type", 2);
            // The display time here comes from FlavorConfig, not the fixed 10 used for widget
            // replies.
            intent.putExtra("display_time", FlavorConfig.getNaviSidebarSwitchInt());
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

    /**
     * all_ok is true only when int_ServerConnection is VALID and holds an FvDataLong of 1; any
     * other status, type or value reports false. The no-connection message is included in both
     * cases, and the receiver decides whether to show it.
     */
    @Override
    protected Intent handleNaviRequestCommunicationState() {
        IDataMgr dataMgr = (IDataMgr) com.torlerel.rt.core.Runtime.getComponent("DataMgr");
        boolean allOk = false;
        if (dataMgr != null) {
            Signal sig_ConnOk = dataMgr.getSignal("int_ServerConnection");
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


    /**
     * Reports the navigation licence configuration as reply type 4. navi_state is "set" when all
     * three CPARAMS licence items were read, "notset" when any is missing, and "na" when the
     * Config component is absent.
     */
    @Override
    protected Intent handleNaviRequestLicenseInfo() {
        Intent intent = new Intent("com.zendazo.action.proxy.REPLY");
        intent.putExtra("type", 4);

        CompConfig compConfig = (CompConfig) com.torlerel.rt.core.Runtime.getComponent("Config");
        if (compConfig != null) {
            String navMaps = null;
            String navTruck = null;
            String navTraffic = null;

            // A read counts only with ConfigErrorCodes.OK. Any other result code leaves the value
            // null and leads to "notset".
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



    // Builds the widget update with temperature and fuel data of up to two assets plus driving times
    @Override
    protected Intent handleNaviRequestDataUpdate() {
        // -999 marks an empty slot in every six-element sensor and range array and in the fuel
        // values. A sensor at index k of an asset fills slot k of that asset's arrays.
        double[] temp = { -999, -999, -999, -999, -999, -999 };
        double[] temp2 = { -999, -999, -999, -999, -999, -999 };
        double[] rangeMin1 = { -999, -999, -999, -999, -999, -999 };
        double[] rangeMin2 = { -999, -999, -999, -999, -999, -999 };
        double[] rangeMax1 = { -999, -999, -999, -999, -999, -999 };
        double[] rangeMax2 = { -999, -999, -999, -999, -999, -999 };
        String asset = "";
        String asset2 = "";
        long timestmap = 0;
        long timestmap2 = 0;
        int t_timeout = 0;
        int t_timeout2 = 0;
        // Range arrays are filled only when default ranges or the TCC alarm manager are
        // configured. The same condition drives config item 44.
        boolean hasTempConfig = FlavorConfig.getDefaultTemperatureRanges() != null || FlavorConfig.isTccAlarmMgrEnabled();
        boolean t_surveillance = false;
        boolean t_surveillance2 = false;
        Intent reply = new Intent("com.zendazo.action.proxy.REPLY");
        reply.putExtra("type", 11);
        reply.putExtra("display_time", FlavorConfig.getNaviSidebarSwitchInt());
        Temperatures temperatures = null;
        double fuelLevelPercentage = -999, fuelLevelPercentage2 = -999;
        double fuelLevelAbsolute = -999, fuelLevelAbsolute2 = -999;

        // Demo data comes from the current demo temperature scenario.
        if (FlavorConfig.isDemoModeEnabled()) {
            temperatures = getDemoDataTemperature();
        }
        else {
            try {
                // A failed query only prints the stack trace and leaves temperatures null. The
                // reply then carries no asset extras, only the driving-time part.
                temperatures = mTemperaturesHandler.queryTemperatures(null);
            } catch (TemperaturesHandler.QueryFailedException e) {
                e.printStackTrace();
            }
        }

        // Only the first two assets are sent; any further ones are ignored.
        int assetsSize = temperatures != null && temperatures.getAssets() != null ? temperatures.getAssets().length : 0;
        if (assetsSize > 2) {
            assetsSize = 2;
        }

        for (int assetIndex = 0; assetIndex < assetsSize; assetIndex++) {
            try {
                TemperatureAsset tempObj = temperatures.getAssets()[assetIndex];
                if (tempObj != null) {
                    // Throughout this loop, index 0 fills the "1" fields and index 1 fills the "2"
                    // fields.
                    if (assetIndex == 0) {
                        asset = tempObj.getDisplayName();
                    } else if (assetIndex == 1) {
                        asset2 = tempObj.getDisplayName();
                    }

                    if (tempObj.getTimestamp() != null) {
                        if (assetIndex == 0) {
                            timestmap = tempObj.getTimestamp().getTime();
                        } else if (assetIndex == 1) {
                            timestmap2 = tempObj.getTimestamp().getTime();
                        }
                    }

                    TemperatureSensor[] sensors = tempObj.getTemperatureSensors();
                    Log.d("CompAppMgrBase", "asset " + assetIndex + " Anzahl Temp Sensoren " + (sensors != null ? sensors.length : 0));
                    if (sensors != null) {
                        // A seventh sensor would index past the six-element arrays. The exception
                        // is caught further down, and the extras are still put with the values
                        // gathered up to that point.
                        if (sensors != null && sensors.length > 0) {
                            for (int sensorIndex = 0; sensorIndex < sensors.length; sensorIndex++) {
                                TemperatureSensor sensor = sensors[sensorIndex];
                                if (sensor != null) {
                                    if (assetIndex == 0) {
                                        temp[sensorIndex] = sensor.getTemperature();
                                        Log.d("CompAppMgrBase", "asset " + assetIndex + "Temp: " + sensorIndex + " = " + temp[sensorIndex]);
                                    }
                                    else if (assetIndex == 1) {
                                        temp2[sensorIndex] = sensor.getTemperature();
                                        Log.d("CompAppMgrBase", "asset " + assetIndex + "Temp: " + sensorIndex + " = " + temp2[sensorIndex]);
                                    }
                                }

                                // A range is copied only when both bounds are set. A sensor with
                                // one bound keeps -999 for both.
                                if (hasTempConfig) {
                                    sensor = sensors[sensorIndex];
                                    if (sensor != null) {
                                        TemperatureRange tempRange = sensor.getTemperatureRange();
                                        if (tempRange != null) {
                                            if (tempRange.getMinTemperature() != null && tempRange.getMaxTemperature() != null) {
                                                if (assetIndex == 0) {
                                                    rangeMin1[sensorIndex] = tempRange.getMinTemperature();
                                                    rangeMax1[sensorIndex] = tempRange.getMaxTemperature();
                                                } else if (assetIndex == 1) {
                                                    rangeMin2[sensorIndex] = tempRange.getMinTemperature();
                                                    rangeMax2[sensorIndex] = tempRange.getMaxTemperature();
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                    /* fuel */
                    if (assetIndex == 0) {
                        // Missing fuel values are sent as -999.0, the same as empty sensor slots.
                        if (tempObj.getFuelLevel() != null) {
                            fuelLevelPercentage = tempObj.getFuelLevel();
                        } else {
                            fuelLevelPercentage = -999.0;
                        }

                        if (tempObj.getFuelAbsolute() != null) {
                            fuelLevelAbsolute = tempObj.getFuelAbsolute().doubleValue();
                        } else {
                            fuelLevelAbsolute = -999.0;
                        }
                    } else if (assetIndex == 1) {
                        if (tempObj.getFuelLevel() != null) {
                            fuelLevelPercentage2 = tempObj.getFuelLevel();
                        } else {
                            fuelLevelPercentage2 = -999.0;
                        }

                        if (tempObj.getFuelAbsolute() != null) {
                            fuelLevelAbsolute2 = tempObj.getFuelAbsolute().doubleValue();
                        } else {
                            fuelLevelAbsolute2 = -999.0;
                        }
                    }
                    /* fuel */

                    if (assetIndex == 0) {
                        // A missing timeout leaves the initial 0.
                        if (tempObj.getTemperaturesTimeout() != null) {
                            t_timeout = tempObj.getTemperaturesTimeout();
                        }
                    } else if (assetIndex == 1) {
                        if (tempObj.getTemperaturesTimeout() != null) {
                            t_timeout2 = tempObj.getTemperaturesTimeout();
                        }
                    }

                    if (assetIndex == 0) {
                        t_surveillance = tempObj.isTemperatureSurveillanceActive();
                    } else if (assetIndex == 1) {
                        t_surveillance2 = tempObj.isTemperatureSurveillanceActive();
                    }
                }

            } catch (Exception e) {
                // A failure while reading one asset is logged and does not stop the loop. That
                // asset's extras below are still put with whatever was read.
                Trace.e("CompAppMgrBase", "handleNaviRequestWidget: error getting temperature widget data ", e);
            }

            // Extras for the second asset appear only when a second asset exists, so a receiver
            // must expect them to be absent.
            if (assetIndex == 0) {
                reply.putExtra("asset", asset);
                reply.putExtra("timestmap1", timestmap);
                reply.putExtra("temp_asset1", temp);
                reply.putExtra("temp_timeout1", t_timeout);
                reply.putExtra("temp_surveillance_asset1", t_surveillance);
                reply.putExtra("min_range_temp_asset1", rangeMin1);
                reply.putExtra("max_range_temp_asset1", rangeMax1);

                reply.putExtra("fuel_level_percentage1", fuelLevelPercentage);
                reply.putExtra("fuel_level_absolute1", fuelLevelAbsolute);
            } else if (assetIndex == 1) {
                reply.putExtra("asset2", asset2);
                reply.putExtra("timestmap2", timestmap2);
                reply.putExtra("temp_asset2", temp2);
                reply.putExtra("temp_timeout2", t_timeout2);
                reply.putExtra("temp_surveillance_asset2", t_surveillance2);
                reply.putExtra("min_range_temp_asset2", rangeMin2);
                reply.putExtra("max_range_temp_asset2", rangeMax2);

                reply.putExtra("fuel_level_percentage2", fuelLevelPercentage2);
                reply.putExtra("fuel_level_absolute2", fuelLevelAbsolute2);
            }
        }

        // Driving-time extras are added after the asset loop, also when no temperature data was
        // found.
        addDrivingTimeSl2WidgetDataUpdate(reply);

        return reply;
    }

    /**
     * Adds driving-time extras from CompDrvData in one of three ways. With a known OBU update
     * time, it fills three item values, titles and types from the configured item types, plus the
     * AdTcoState value. With data but no update time, it only sets drvtime_state to "UNKNOWN".
     * Without data it adds nothing.
     */
    private void addDrivingTimeSl2WidgetDataUpdate(final Intent intent) {
        if (intent != null) {
            final IDrvData mIDrvData = (IDrvData) com.torlerel.rt.core.Runtime.getComponent("CompDrvData");
            DrivingTimeSL drivingTimeSl = mIDrvData != null ? mIDrvData.getDrivingTime(null, false) : null;

            if (drivingTimeSl != null) {
                final Date last14AdObuUpdateTime = drivingTimeSl.getAdObuUpdateTime();
                if (last14AdObuUpdateTime != null) {
                    final String last14AdTcoState = drivingTimeSl.getAdTcoState();

                    Long[] drvTimeArray = new Long[3];
                    String[] drvTimeTitle = new String[3];
                    // The item types come from configuration. Each non-null type fills its slot i
                    // in the value and title arrays through DrivingTimeHelper.setWidgetData.
                    DrivingTimeHelper.drvTimeItemType[] drvTimeItemType = DrivingTimeHelper.getDrvTimeItemTypeFromConfig();

                    // Without configured item types no drvtime extras are added at all, not even
                    // the state.
                    if (drvTimeItemType != null) {
                        for (int i = 0; i < drvTimeItemType.length; i++) {
                            if (drvTimeItemType[i] != null) {
                                DrivingTimeHelper.setWidgetData(drivingTimeSl, drvTimeItemType[i], i, drvTimeArray, drvTimeTitle, getContext());
                            }
                        }

                        // The update time is sent in milliseconds since the epoch. Slots whose
                        // type is null keep null values and get a null type string.
                        intent.putExtra("drvtime_time", last14AdObuUpdateTime.getTime());
                        intent.putExtra("drvtime_item1", drvTimeArray[0]);
                        intent.putExtra("drvtime_item2", drvTimeArray[1]);
                        intent.putExtra("drvtime_item3", drvTimeArray[2]);
                        intent.putExtra("drvtime_item1_title", drvTimeTitle[0]);
                        intent.putExtra("drvtime_item2_title", drvTimeTitle[1]);
                        intent.putExtra("drvtime_item3_title", drvTimeTitle[2]);
                        intent.putExtra("drvtime_item1_type", drvTimeItemType[0] != null ? drvTimeItemType[0].toString() : null);
                        intent.putExtra("drvtime_item2_type", drvTimeItemType[1] != null ? drvTimeItemType[1].toString() : null);
                        intent.putExtra("drvtime_item3_type", drvTimeItemType[2] != null ? drvTimeItemType[2].toString() : null);
                        intent.putExtra("drvtime_state", last14AdTcoState);
                    }
                } else {
                    intent.putExtra("drvtime_state", "UNKNOWN");
                }
            }
        }
    }

    /**
     * Runs only with scanner hardware. When no installed package carries the scanner control
     * package name, it sets the missing flag and, if configured, posts a critical system
     * notification. Any failure during the check is only logged.
     */
    private void runScanCtrlMissingCheck() {
        if (FlavorConfig.hasScannerHardware()) {
            try {
                final PackageManager mPackageManager = mContext.getPackageManager();
                final List<PackageInfo> arPkgInfo = mPackageManager.getInstalledPackages(0);

                // Returns at the first match, leaving the flag untouched.
                for (PackageInfo pkgInfo : arPkgInfo) {
                    if (pkgInfo.applicationInfo.packageName.equals("com.zendazo.scanctrl")) {
                        return;
                    }
                }

                // The flag is never reset here, so once set it stays set for the rest of this
                // component's life.
                m_bIsScanCtrlMissing = true;

                if (FlavorConfig.createScanCtrlMissingSysNote()) {
                    // Published as a SysNotifications Received REQ event with type 0, level
                    // "critical", resource texts and the current time in milliseconds as
                    // EventTime.
                    sendPublicAppEventMessage("SysNotifications", "Received", "REQ", new FvDataList.Builder("List").insertList(
                            new FvDataList.Builder("message")
                                    .insertString("Type", Integer.toString(0))
                                    .insertString("Title", mContext.getResources().getString(R.string.sysnote_title_scanctrl_missing))
                                    .insertString("Level", "critical")
                                    .insertString("Content", mContext.getResources().getString(R.string.sysnote_content_scanctrl_missing))
                                    .insertString("EventTime", Long.toString(new Date().getTime()))
                    ).toFvList());
                }
            }
            catch (Exception e) {
                Log.e("CompAppMgrBase", "exception trying to check for scanctrl: ", e);
            }
        }
    }

    /**
     * Order matters here. The base class loads first, and DataMgr must already be registered or
     * this throws. Persistency and change notifications are enabled next, the asset-name request
     * and driver setup follow, and the event subscriptions come last.
     */
    @Override
    public void onLoad() {
        super.onLoad();

        // Broadcasts a request for a quick-launch button that opens this app's launcher activity.
        // This is skipped on the hardware flavor, and failures are only logged.
        if (!FlavorConfig.isFleetboardHardware()) {
            try {
                Intent intent = new Intent();
                intent.setAction("tomtom.intent.action.SET_QUICKLAUNCHBUTTON");
                intent.putExtra("button", 0);
                final String packageName = Application.getInstance().getPackageName();
                final ComponentName componentName = IntentHelper.findAppMainEntryComponent(mContext, packageName);

                if (componentName != null) {
                    // The extra names the launcher component in Intent URI syntax. When no
                    // launcher entry is found, nothing is sent.
                    intent.putExtra("intent_uri", "#Intent;action=android.intent.action.MAIN;category=android.intent.category.LAUNCHER;component=" + componentName.flattenToString() + ";end");
                    mContext.sendBroadcast(intent);
                }
            } catch (Exception e) {
                Log.e("CompAppMgrBase", "TomTom exception, trying to SET_QUICKLAUNCHBUTTON: ", e);
            }
        }

        final IDataMgr idm = (IDataMgr) com.torlerel.rt.core.Runtime.getComponent("DataMgr");
        if (idm == null) {
            // Fails immediately because everything after this point depends on DataMgr. The
            // message names component registration order as the cause.
            throw new NullPointerException("AppMgr needs DataMgr loaded. Please adjust order of component registration.");
        }

        // Runs only when no valid coupled-assets value exists yet. The trailer signal is first set
        // to "automatic" and then made persistent; once a valid value exists, later loads skip
        // this initialisation.
        if (idm.getSignal("int_coupled_assets_app").getStatus() != SignalStatus.VALID) {
            updateTrailerIdSignal("automatic");
            idm.enablePersistency("int_coupled_assets_app");
        }

        // These signals are kept through DataMgr persistency. Changes of the driver name cache
        // raise Changed_IND events, which trigger answers with a driver update.
        idm.enablePersistency("int_curTour");
        idm.enablePersistency("int_curTourStop");
        idm.enablePersistency("int_Driv1Id");
        idm.enablePersistency("int_driver_name_cache");
        idm.enableChangedNotification("int_driver_name_cache");
        idm.enableChangedNotification("int_asset_name_slapp");

        // First asset-name request of this run.
        if (mRemoteReqAssetName != null) {
            mRemoteReqAssetName.runRequest();
        }

        // Must run after the DataMgr check because it may write the driver id signal.
        updateDriverInfoAtStartup();

        /* Subscribe for all events */
        Messaging.addSubscriber(1, new AppEventSubscriber("Config", "DB", "Changed_IND", mCompId, 0L));
        // These subscriptions, together with the Config one just above, cover the services that
        // trigger dispatches on. Where an element and event are given, only those are requested.
        Messaging.addSubscriber(1, new AppEventSubscriber("Orders", mCompId, 0L));
        Messaging.addSubscriber(1, new AppEventSubscriber("Debug", mCompId, 0L));
        Messaging.addSubscriber(1, new AppEventSubscriber("Comm", "GatsMsg", mCompId, 0L));
        Messaging.addSubscriber(1, new AppEventSubscriber("Messages", mCompId, 0L));
        Messaging.addSubscriber(1, new AppEventSubscriber("DataMgr", "Signal", "Changed_IND", mCompId, 0L));
        Messaging.addSubscriber(1, new AppEventSubscriber("AlarmMgr", mCompId, 0L));
        Messaging.addSubscriber(1, new AppEventSubscriber("SysNotifications", mCompId, 0L));
        Messaging.addSubscriber(1, new AppEventSubscriber("IGurtMgr", mCompId, 0L));
        Messaging.addSubscriber(1, new AppEventSubscriber("TourReq", mCompId, 0L));
        Messaging.addSubscriber(1, new AppEventSubscriber("UpdaterComm", "Permissions", "IND", mCompId, 0L));
        Messaging.addSubscriber(1, new AppEventSubscriber("DrvData", "Data", "Update_IND", mCompId, 0L));
        Messaging.addSubscriber(1, new AppEventSubscriber("CouplingCtrl", "State", "Changed_IND", mCompId, 0L));
        Messaging.addSubscriber(1, new AppEventSubscriber("CompPoiMgr", "Update", "IND", mCompId, 0L));
    }

    /**
     * Sends navigation notification 6 before tearing down. The preference listener is unregistered
     * under the same condition under which it was registered, and the base shutdown runs last.
     */
    @Override
    public void onShutdown() {
        sendNaviNotification(6);

        if (FlavorConfig.isPersonalizationSettings()) {
            PreferenceManager.getDefaultSharedPreferences(mContext).unregisterOnSharedPreferenceChangeListener(mSharedPreferencesChangedListener);
        }

        super.onShutdown();
    }

    @Override
    public void onTimer(int timerID) {
        super.onTimer(timerID);
    }



	/**
	 * Dispatches runtime events after the base class has handled them. Signal changes, driver
	 * data, coupling, message, alarm, system-note, permission and POI events end in throttled
	 * client notifications. GATS messages are decoded by macro number, and Debug events export or
	 * import database files.
	 */
	@Override
	public void trigger(final ETFMessage msg) {
		super.trigger(msg);

		// Assumes every payload delivered here is an AppEvent; any other payload type would throw
		// ClassCastException.
		final AppEvent appEvent = (AppEvent) msg.getPayload();
		if (appEvent.mService.equals("Runtime")) {
			if (appEvent.mElement.equals("Indication")) {
				// Runs once the runtime reports that all components are loaded. It enables change
				// notifications for the server-connection and activation signals, requests
				// database cleanups, removes old message pictures and runs the scanner check.
				if (appEvent.mEvent.equals("ComponentsLoaded")) {
					// Register for "Changed_IND" events at Datamgr
					IDataMgr dataMgr = (IDataMgr) com.torlerel.rt.core.Runtime.getComponent("DataMgr");
					if (dataMgr != null) {
						dataMgr.enableChangedNotification("int_ServerConnection");
						dataMgr.enableChangedNotification("int_activation_status");
					}

					// cleanup message and comm db
					sendPublicAppEventMessage("Messages", "Cleanup", "REQ", null);
					sendPublicAppEventMessage("Comm", "Cleanup", "REQ", null);

					if (mMessagesHandler != null) {
						mMessagesHandler.cleanupMsgPictures();
					}

					runScanCtrlMissingCheck();
				}
			}
		} else if (appEvent.mService.equals("DataMgr")) {
			if (appEvent.mElement.equals("Signal") && appEvent.mEvent.equals("Changed_IND")) {
				if (appEvent.mData instanceof FvDataList) {
					// A list without a Name item yields "", which matches no branch.
					String signalName = ((FvDataList) appEvent.mData).getValueAsString("Name", "");
					if (signalName.equals("int_ServerConnection")) {
						sendConnectionStatus();
					} else if (signalName.equals("int_activation_status")) {
						IDataMgr dataMgr = (IDataMgr) com.torlerel.rt.core.Runtime.getComponent("DataMgr");
						if (dataMgr != null) {
							Signal sig = dataMgr.getSignal("int_activation_status");
							// Only a VALID FvDataLong of 0 opens the revoked-activation screen;
							// any other value, type or status does nothing.
							if (sig.getStatus() == SignalStatus.VALID) {
								if (sig.getValue() instanceof FvDataLong) {
									FvDataLong fvlong = (FvDataLong) sig.getValue();
									if (fvlong.mValue == 0L) {
										Trace.w("CompAppMgrBase", "activation revoked. closing app!");
										Intent intent = new Intent(mContext, ActivationRevokedActivity.class);
										// FLAG_ACTIVITY_NEW_TASK is required when an activity is
										// started from a non-activity Context.
										intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
										mContext.startActivity(intent);
									}
								}
							}
						}
					} else if (signalName.equals("int_driver_name_cache")) {
						sendDriverUpdateNotification();
					}
				}
			}

		} else if (appEvent.mService.equals("DrvData")) {
			if (appEvent.mElement.equals("Data") && appEvent.mEvent.equals("Update_IND")) {
				sendDriverUpdateNotification();
			}
		} else if (appEvent.mService.equals("CouplingCtrl")) {
			// A coupling change refreshes clients and may start a latest-data request.
			// requestAllLatestData decides whether the truck or trailer actually changed.
			if (appEvent.mElement.equals("State") && appEvent.mEvent.equals("Changed_IND")) {
				sendDriverUpdateNotification();
				requestAllLatestData();
			}
		} else if (appEvent.mService.equals("Comm")) {
			if (appEvent.mElement.equals("GatsMsg") && appEvent.mEvent.equals("Received_IND")) {
				if (appEvent.mData instanceof FvDataList) {
					FvDataList msgfv = (FvDataList) appEvent.mData;
					try {
						// getItemOrThrow fails on a missing or wrongly typed item. The catch below
						// logs such messages as format errors and drops them.
						FvDataLong type = msgfv.getItemOrThrow("MessageType", FvDataLong.class);

						// Only messages of type 1 are read as a macro with a binary payload; other
						// types are ignored.
						if (type.mValue == 1) {
							FvDataLong macro = msgfv.getItemOrThrow("Macro", FvDataLong.class);
							FvDataArray binary = msgfv.getItemOrThrow("Binary", FvDataArray.class);
							Trace.d("CompAppMgrBase", "GATS Macro " + macro.mValue + " Data received: "
									+ StringUtils.bytesToHex(binary.mValue));
							// Macro 31 content is decoded as UTF-8 and handed to the REST
							// connection manager, and also to driver data as a DrvLicCheck event.
							if (macro.mValue == 31) {
								String m31 = new String(binary.mValue, java.nio.charset.StandardCharsets.UTF_8);
								IRestConnMgr restConnMgr = (IRestConnMgr) com.torlerel.rt.core.Runtime.getComponent("CompRestConnMgr");
								if (restConnMgr != null) {
									restConnMgr.OnM31Response(m31);
								}
								// and to CompDrvData, the driving licence check's; each takes the answers to its own Ctx
								sendPublicAppEventMessage("DrvData", "DrvLicCheck", "IND", new FvDataString("content", m31));
							}

							// The same event is parsed again into a macro number and tokens, and
							// macro 31 also passes through this step. A parse error skips the
							// token handling.
							MacroAndTokenData resultData = new MacroAndTokenData(appEvent.mData);
							if (!resultData.hasError()) {
								// For macros 124 and 125 the server tokens are written to DataMgr,
								// and macro 49 starts a remote navigation request. All other
								// macros stop here.
								if (resultData.mMacroNumber == 125 || resultData.mMacroNumber == 124) {
									IRestConnMgr comp = (IRestConnMgr) com.torlerel.rt.core.Runtime
											.getComponent("CompRestConnMgr");
									if (comp != null) {
										comp.saveServerAnswerToDataMgr(resultData.mFvTokens);
									}
								} else if (resultData.mMacroNumber == 49) {
									onRemoteNaviRequest(resultData);
								}
							}
						}
					} catch (Exception e) {
						Trace.e("CompAppMgrBase", "GatsMsg format error", e);
					}
				}
			}
		} else if (appEvent.mService.equals("Messages")) { // Messages Update
			if (appEvent.mElement.equals("Received")) {
				if (appEvent.mEvent.equals("Success_IND")) {
					sendDriverUpdateNotification();
				}
			} else if (appEvent.mElement.equals("Update")) {
				if (appEvent.mEvent.equals("IND")) {
					sendDriverUpdateNotification();
				}
			}
		} else if (appEvent.mService.equals("AlarmMgr")) { // AlarmMgr Update
			if (appEvent.mElement.equals("Received")) {
				if (appEvent.mEvent.equals("Success_IND")) {
					sendDriverUpdateNotification();
				}
			} else if (appEvent.mElement.equals("Update")) {
				if (appEvent.mEvent.equals("IND")) {
					sendDriverUpdateNotification();
				}
			} else if (appEvent.mElement.equals("DeleteAll")) {
				sendDriverUpdateNotification();
			}
		} else if (appEvent.mService.equals("SysNotifications")) { // SysNotification Update
			if (appEvent.mElement.equals("Received")) {
				if (appEvent.mEvent.equals("Success_IND")) {
					sendNewSysNotificationNotification();
					sendDriverUpdateNotification();
				}
			} else if (appEvent.mElement.equals("Update")) {
				if (appEvent.mEvent.equals("IND")) {
					sendDriverUpdateNotification();
				}
			} else if (appEvent.mElement.equals("DeleteAll")) {
				sendDriverUpdateNotification();
			}

		} else if (appEvent.mService.equals("IGurtMgr")) {
			if (appEvent.mElement.equals("View") && appEvent.mEvent.equals("Update_IND")) {
				// In demo mode IGurt updates are ignored, so the demo device list stays as built.
				if (!FlavorConfig.isDemoModeEnabled()) {
					handleIGurtUpdateInd(appEvent.mData);
				}
			}
		} else if (appEvent.mService.equals("Debug")) {
			if (appEvent.mElement.equals("Export")) {
				if (appEvent.mEvent.equals("Databases")) {
					// Copies five database files to the root of external storage. A failed copy is
					// logged inside copy and does not stop the remaining ones.
					copy(mContext.getDatabasePath("comm.db"),
							new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/comm.db"));
					copy(mContext.getDatabasePath("orders.db"),
							new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/orders.db"));
					copy(mContext.getDatabasePath("messages.db"),
							new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/messages.db"));
					copy(mContext.getDatabasePath("config.db"),
							new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/config.db"));
					copy(mContext.getDatabasePath("signals.db"),
							new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/signals.db"));
				}
			} else if (appEvent.mElement.equals("Import")) {
				// Import covers only messages, orders and config, and each import overwrites the
				// app's database file.
				if (appEvent.mEvent.equals("Messages")) {
					copy(new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/messages.db"),
							mContext.getDatabasePath("messages.db"));
				} else if (appEvent.mEvent.equals("Orders")) {
					copy(new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/orders.db"),
							mContext.getDatabasePath("orders.db"));
				} else if (appEvent.mEvent.equals("Config")) {
					copy(new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/config.db"),
							mContext.getDatabasePath("config.db"));
				}
			} else if (appEvent.mElement.equals("Test")) {
				if (appEvent.mEvent.equals("ActivationRevokedDlg")) {
					Intent intent = new Intent(mContext, ActivationRevokedActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					mContext.startActivity(intent);
				}
			}
		} else if (appEvent.mService.equals("UpdaterComm")) {
			if (appEvent.mElement.equals("Permissions") && appEvent.mEvent.equals("IND")) {
				sendDriverUpdateNotification();
				Log.d("CompAppMgrBase", "UpdaterComm sendDriverUpdateNotification");
			}
		} else if (appEvent.mService.equals("CompPoiMgr")) {
			if (appEvent.mElement.equals("Update") && appEvent.mEvent.equals("IND")) {
				sendNewPoiDataNotification();
				Log.d("CompAppMgrBase", "CompPoiMgr sendDriverUpdateNotification");
			}
		}
	}

	/**
	 * Runs through the throttled runner under its own key "POIDATA", so it is throttled separately
	 * from the driver, system-note and alarm notifications.
	 */
	private void sendNewPoiDataNotification() {
		mThrottledRunner.runThrottled(new Runnable() {
			@Override
			public void run() {
				sendToAllClients(new StatusNotification(StatusNotification.Type.NEW_POI_DATA_RECEIVED, "99"));
			}
		}, "POIDATA");
	}

	/**
	 * Same pattern under the key "SYSNOTE". trigger calls it together with
	 * sendDriverUpdateNotification when a note is received.
	 */
	private void sendNewSysNotificationNotification() {
		mThrottledRunner.runThrottled(new Runnable() {
			@Override
			public void run() {
				sendToAllClients(new StatusNotification(StatusNotification.Type.NEW_SYSNOTIFICATION_RECEIVED,
						"99"));
			}
		}, "SYSNOTE");
	}

	/**
	 * Streams source to dest in 1 KB chunks. On any failure it logs and returns false, and
	 * FileOutputStream creates or truncates dest. Example: a 2,500-byte file is written as 1,024 +
	 * 1,024 + 452 bytes before read returns -1.
	 */
	public boolean copy(File source, File dest) {
		try {
			// try-with-resources closes both streams, also when a read or write throws.
			try (InputStream is = new FileInputStream(source);
				 OutputStream os = new FileOutputStream(dest)) {
				byte[] buffer = new byte[1024];
				int length;
				while ((length = is.read(buffer)) > 0) {
					os.write(buffer, 0, length);
				}
			}
			return true;
		} catch (Exception e) {
			Trace.e("CompAppMgrBase", "copy file src:" + source + ", dst:" + dest, e);
			return false;
		}

	}

	/**
	 * Stores the login value as the driver id and answers with LOGIN_RESULT; arg2 echoes the
	 * client version. A failed send is only logged, and the driver id stays set.
	 */
	@Override
	protected void handleLogin(Messenger sender, DriverAction action, int clientVersion) {
		Trace.d("CompAppMgrBase", "APP: -> DriverAction: Login Driver");
		setDriverId(action.getValue1());
		Message reply = MessageHelper.createMessage(
				new StatusNotification(StatusNotification.Type.LOGIN_RESULT, "99"));
		reply.arg2 = clientVersion;
		try {
			sender.send(reply);
		} catch (Exception e) {
			Trace.e("CompAppMgrBase", "Error sending message", e);
		}
	}

	/**
	 * Clears the driver id signal, the driver data and the personalization preferences, then sends
	 * navigation notification 6.
	 */
	@Override
	protected void handleLogout(Messenger sender, DriverAction action, int clientVersion) {
		IDataMgr dataMgr = (IDataMgr) com.torlerel.rt.core.Runtime.getComponent("DataMgr");
		if (dataMgr != null) {
			dataMgr.setSignalStatusNotAvailable("int_Driv1Id", "Logout");
		} else {
			Trace.e("CompAppMgrBase", "DataMgr not found!");
		}

		IDrvData compDrvData = (IDrvData) com.torlerel.rt.core.Runtime.getComponent("CompDrvData");
		if (compDrvData != null) {
			compDrvData.clearDriverData();
		}

		// remove personalization id
		PreferenceManager.getDefaultSharedPreferences(mContext).edit().remove("personalization_id").commit();
		// commit() writes synchronously, so both keys are gone before the navigation notification.
		// While the personalization listener is registered, removing personalization_id just above
		// fires it, and the listener rewrites the driver id signal with an empty string.
		PreferenceManager.getDefaultSharedPreferences(mContext).edit().remove("personalization_name").commit();

		sendNaviNotification(6);

	}

	/**
	 * Writes the new asset name into CPARAMS through a config-database write transaction. On
	 * success it forwards the write result to the backend as macro 127 content. Failures and
	 * timeouts are only logged, and the client gets no reply from here.
	 */
	@Override
	protected void handleActionAssetNameChanged(Messenger sender, DriverAction action, int clientVersion) {
		Trace.d("CompAppMgrBase", "APP: -> DriverAction: Asset Name Changed");
		IConfig config = (IConfig) com.torlerel.rt.core.Runtime.getComponent("Config");

		try {

			// Request layout: Data{Ctx=AppCfg, DYNCFG{CPARAMS{p_AssetName=value1}}}.
			FvDataList anc_xml = new FvDataList("Data");
			anc_xml.insertItem(new FvDataString("Ctx", "AppCfg"));

			FvDataList dyncfg = new FvDataList("DYNCFG");
			FvDataList cparams = new FvDataList("CPARAMS");
			cparams.insertItem(new FvDataString("p_AssetName", action.getValue1()));
			dyncfg.insertItem(cparams);
			anc_xml.insertItem(dyncfg);

			// The transaction has a single request/response action, AssetNameCh, sent to ConfigDB
			// as Write_REQ. This method returns right after starting it, and the listener handles
			// the outcome later.
			mTransactionMgr.startTransaction(new Transaction.Builder().setName("TA_ANC")
					.addAction( //
							new SimpleRequestResponseAction.Builder("AssetNameCh", 10000, mCompId) //
									.setRequest("SrvConfWriteParams", "ConfigDB", "Write_REQ", anc_xml) //
									.addResponse("SrvConfWriteParams", "", "", 1).create())
					.setListener(new Transaction.Listener() {
						@Override
						public void onTransactionSuccess(String trxFeature, FvDataList result) {
							try {
								// The first result's feature is split at '-' into service, element
								// and event. A feature "A-B-C" gives Srv A, Elem B and Evnt C, and
								// the result's first item becomes the message body.
								FvDataList reply = result.findItemOrThrow(
										"Actions/AssetNameCh/Results", FvDataList.class);
								reply = (FvDataList) reply.getItemAt(0);
								List tokens = StringUtils.splitAtChar(reply.getFeature(), '-', 3);
								// The message list is streamed to light XML and prefixed with
								// "xml::fv::srv::" before sending.
								String xml = "xml::fv::srv::"
										+ FvDataXmlStreamer.streamLight(new FvDataList.Builder("Message")
												.insertString("Srv", (String) tokens.get(0)).insertString("Elem", (String) tokens.get(1))
												.insertString("Evnt", (String) tokens.get(2)).insertList((FvDataList) reply.getItemAt(0))
												.toFvList());
								Trace.i("CompAppMgrBase", "sending response: " + xml);
								// String.getBytes with ISO-8859-1 writes one byte per character
								// and replaces characters outside that set with '?'.
								GatsMacroSender.sendGatsMessageToBackend(127L, 2L, "ANameSL", 0,
										new FvDataArray("Content", xml.getBytes(StandardCharsets.ISO_8859_1)));
							} catch (Exception e) {
								Trace.e("CompAppMgrBase", "Failed to parse result of transaction '"
										+ trxFeature + "': " + result.toString(), e);
							}
						}

						@Override
						public void onTransactionFailed(String trxFeature, FvDataList result,
								ActionFailedException e) {
							Trace.e("CompAppMgrBase",
									"Transaction '" + trxFeature + "' failed: " + result.toString() + "", e);
						}

						@Override
						public void onTransactionTimeout(String trxFeature, FvDataList result) {
							Trace.e("CompAppMgrBase", "Transaction '" + trxFeature + "' timed out: " + result.toString() + "");
						}
					}).create(), null);

		} catch (Exception e) {
			Trace.e("CompAppMgrBase", "onXmlFvSrv: failed to handle", e);
		}
	}

	/**
	 * Replies with the POI manager's data, or with null data when no POI manager is registered. An
	 * exception from the manager becomes a failure reply.
	 */
	@Override
	protected void handleRequestPoiData(Messenger sender, RequestData data, int clientVersion) {
		Trace.d("CompAppMgrBase", "APP: -> RequestData: PoiData");
		try {
			IPoiMgr poimgr = (IPoiMgr) com.torlerel.rt.core.Runtime.getComponent("CompPoiMgr");
			sendReplySuccess(sender, poimgr != null ? poimgr.getPoiData() : null, clientVersion);
		} catch (Exception e) {
			Trace.e("CompAppMgrBase", "Error Request PoiData", e);
			sendReplyFailure(sender);
		}
	}

	/**
	 * Triggers a POI list update without replying. trigger sends the POI notification when the
	 * CompPoiMgr update event arrives.
	 */
	@Override
	protected void handleActionPoiMgr(Messenger sender, DriverAction data, int clientVersion) {
		Trace.d("CompAppMgrBase", "APP: -> DriverAction: handleActionPoiMgr");
		IPoiMgr poimgr = (IPoiMgr) com.torlerel.rt.core.Runtime.getComponent("CompPoiMgr");
		if (poimgr != null) {
			poimgr.updatePoiList();
		}
	}

	/**
	 * Requests the latest data of truck and trailer once after (de-)coupling is done.
	 */
	@Override
	protected void requestAllLatestData() {
		// Requires a server connection. Without one nothing is compared or requested, and the
		// stored names stay unchanged.
		if (RemoteRequestBase.isConnectedToServer()) {
			ICouplingCtrl couplingCtrl = (ICouplingCtrl) com.torlerel.rt.core.Runtime.getComponent("CouplingCtrl");
			if (couplingCtrl != null) {
				CouplingState couplingState = couplingCtrl.getCurrentCouplingState();
				if (couplingState != null) {
					String truckName = CouplingCtrlHelper.getCurrentTruckNameFromCouplingState(couplingState);
					String trailerName = CouplingCtrlHelper.getCurrentTrailerNameFromCouplingState(couplingState);

					boolean reRequest = false;
					// Counts as a change either when a first name appears or when the name
					// differs, including a change to null.
					if ((mLastTruckName == null && truckName != null) || (mLastTruckName != null && !mLastTruckName
							.equals(truckName))) {
						// While a coupling or decoupling request is pending, the stored name is
						// not updated, so the change is seen again on a later call. Example:
						// stored trailer null and current "X" in state REQUESTED gives no request;
						// a later call with "X" in another state triggers one.
						CouplingRequest.CouplingRequestState requestState = CouplingCtrlHelper
								.getRequestedTruckStateFromCouplingState(couplingState);
						// re-request only if no (de-)coupling request is pending for the truck
						if (requestState != CouplingRequest.CouplingRequestState.REQUESTED
								&& requestState != CouplingRequest.CouplingRequestState.DECOUPLE_REQUESTED) {
							Trace.d("CompAppMgrBase", "requestAllLatestData -> truck changed to " + truckName + " state:"
									+ (requestState != null ? requestState.toString() : "null"));
							reRequest = true;
							mLastTruckName = truckName;
						}
					}
					if ((mLastTrailerName == null && trailerName != null) || (mLastTrailerName != null && !mLastTrailerName
							.equals(trailerName))) {
						CouplingRequest.CouplingRequestState requestState = CouplingCtrlHelper
								.getRequestedTrailerStateFromCouplingState(couplingState);
						// re-request only if no (de-)coupling request is pending for the trailer
						if (requestState != CouplingRequest.CouplingRequestState.REQUESTED
								&& requestState != CouplingRequest.CouplingRequestState.DECOUPLE_REQUESTED) {
							Trace.d("CompAppMgrBase", "requestAllLatestData -> trailer changed to " + trailerName + " state:"
									+ (requestState != null ? requestState.toString() : "null"));
							reRequest = true;
							mLastTrailerName = trailerName;
						}
					}

					// The signals are invalidated before the request starts, so the previous
					// truck's or trailer's values no longer read as valid.
					if (reRequest) {
						IDataMgr dataMgr = (IDataMgr) com.torlerel.rt.core.Runtime.getComponent("DataMgr");
						if (dataMgr != null) {
							// mark temperature and trailer data as invalid
							dataMgr.setSignalStatusInvalid("int_temperatures", "invalidateTemperatureData");
							dataMgr.setSignalStatusInvalid("int_trailerdata_ebs", "invalidateTrailerDataEBS");
							dataMgr.setSignalStatusInvalid("int_trailerdata_tpms", "invalidateTrailerDataTPMS");
						}

						if (mRemoteReqAll != null) {
							mRemoteReqAll.runRequest();
						}
					}
				}
			}
		}
	}

    
    /**
     * Couples truck and trailer in one coupling-control call, then updates the trailer signal and
     * the TCC alarm list for the trailer. Without the component or an action nothing happens, and
     * no reply is sent from here.
     */
    @Override
    protected void handleCouplingRequest(Messenger messenger, DriverAction driverAction, int replyToId) {
        ICouplingCtrl couplingCtrl = (ICouplingCtrl) com.torlerel.rt.core.Runtime.getComponent("CouplingCtrl");
        if (couplingCtrl != null && driverAction != null) {
            // the action id holds "<tractionAction>_<trailerAction>"
            String[] couplingActions = driverAction.getId() != null ? driverAction.getId().split("_") : null;
            // An id "X_Y" gives traction action X and trailer action Y. Names that are not
            // CouplingAction constants, or a missing part, leave NONE because the valueOf
            // exceptions are swallowed.
            CouplingRequest.CouplingAction tractionAction = CouplingRequest.CouplingAction.NONE;
            CouplingRequest.CouplingAction trailerAction = CouplingRequest.CouplingAction.NONE;
            if (couplingActions != null) {
                if (couplingActions.length > 0) {
                    try { tractionAction = CouplingRequest.CouplingAction.valueOf(couplingActions[0]); }
                    catch (Exception e) {}
                }
                if (couplingActions.length > 1) {
                    try { trailerAction = CouplingRequest.CouplingAction.valueOf(couplingActions[1]); }
                    catch (Exception e) {}
                }
            }
            couplingCtrl.couple(driverAction.getValue1(), null, tractionAction, driverAction.getValue2(), null, trailerAction);
            // value2 is the trailer id. Null becomes "" for both the signal and the alarm list.
            String trailerId = driverAction.getValue2() != null ? driverAction.getValue2() : "";
            updateTrailerIdSignal(trailerId);
            ITccAlarmMgr tccAlarmMgr = (ITccAlarmMgr) com.torlerel.rt.core.Runtime.getComponent("CompTccAlarmMgr");
            if (tccAlarmMgr != null) {
                tccAlarmMgr.updateAlarmList(trailerId);
            }
        }
    }
    
    /**
     * Decouples the current or requested trailer, then replies with the resulting trailer state.
     */
    @Override
    protected void handleTrailerDecoupled(Messenger messenger, DriverAction driverAction, int replyToId) {
        decoupleTrailer();      
        replyWithTrailer(messenger, "", replyToId);
    }
    
    /**
     * Only logs; no coupling change is made for this internal request.
     */
    @Override
    protected void handleTrailerChangeRequestInternal(String trailerId) {
        Trace.d("CompAppMgrBase", "handleTrailerChangeRequestInternal: this should no longer be happening");
    }
    
    /**
     * Steps run in this order: trailer signal, MRU list, coupling, alarm list, reply.
     * coupleTrailer itself ends by reloading alarms with "", so the later call reloads them for
     * this trailer.
     */
    @Override
    protected void handleNewManualTrailer(Messenger messenger, DriverAction driverAction, int replyToId) {
        
        Trace.d("CompAppMgrBase", "APP: -> DriverAction: New Manual Trailer");
        
        String trailerId = driverAction.getValue2();
        updateTrailerIdSignal(trailerId);
        
        updateMostRecentlyUsedTrailers(trailerId);
        
        coupleTrailer(trailerId);

        ITccAlarmMgr tccAlarmMgr = (ITccAlarmMgr) com.torlerel.rt.core.Runtime.getComponent("CompTccAlarmMgr");
        if (tccAlarmMgr != null) {
            tccAlarmMgr.updateAlarmList(trailerId);
        }
        
        replyWithTrailer(messenger, trailerId, replyToId);
    }

    /**
     * Sends a TourReq event that uses the driver id both as driver and as filter, with distance
     * "0" and the configured filter type. value1 "TOUR_REQ_ALL" asks for All_REQ; any other value
     * asks for Mine_REQ.
     */
    @Override
    protected void handleRequestToursFromServer(Messenger messenger, DriverAction driverAction, int replyToId) {
        Trace.d("CompAppMgrBase", "APP: -> handleRequestToursFromServer");
        
        IDataMgr dataMgr = (IDataMgr) com.torlerel.rt.core.Runtime.getComponent("DataMgr");
        if ( dataMgr != null ) {
            Signal driverIdSignal = dataMgr.getSignal("int_Driv1Id");
            // An unset driver id signal sends "" as the driver id.
            String driverId = driverIdSignal.getStatus() == SignalStatus.VALID 
                    ? driverIdSignal.getValue().getValue() : "";
            FvDataList fv = new FvDataList.Builder("List")
                    .insertString("driver1Id", driverId)
                    .insertString("distance", "0")
                    .insertString("driverIdFilter", driverId)
                    .insertString("filterType", String.format("%d", FlavorConfig.getTourRequestFilterType()))
                    .toFvList();
            sendPublicAppEventMessage("TourReq", "Tours", "TOUR_REQ_ALL".equals(driverAction.getValue1()) ? "All_REQ" : "Mine_REQ", fv);
        }
        else
            Trace.e("CompAppMgrBase", "handleRequestToursFromServer: datamgr not found");
    }

    /**
     * Lift data is not supported in this app: the action is only logged and no reply is sent.
     */
    @Override
    protected void handleActionLiftData(Messenger messenger, DriverAction driverAction, int replyToId) {
        Trace.d("CompAppMgrBase", "APP: -> DriverAction: LiftData => Not supported!");
    }

    @Override
    protected void handleRequestLiftData(Messenger messenger, RequestData reqCfg, int replyToId) {
        Trace.d("CompAppMgrBase", "APP: -> RequestData: LiftData => Not supported!");
    }

    /**
     * Replies with a freshly queried driver; a query failure becomes a failure reply.
     */
    @Override
    protected void handleRequestDriver(Messenger messenger, RequestData reqCfg, int replyToId) {
        Trace.d("CompAppMgrBase", "APP: -> RequestData: Driver");
        try {
            sendReplySuccess(messenger, queryCurrentDriver(), replyToId);
        } catch (QueryUtilities.QueryFailedException e) {
            Trace.e("CompAppMgrBase", "Error Request Driver", e);
            sendReplyFailure(messenger);
        }
    }
    
    /**
     * Evaluated for the API level of the running device.
     */
    @Override
    protected String[] getRequiredPermissions() {
        return getRequiredPermissions(Build.VERSION.SDK_INT, mContext);
    }
    
    /**
     * Picks candidate permissions by flavor and API level, then keeps only those the manifest also
     * requests, in candidate order. It returns null, not an empty array, when the manifest list is
     * unavailable or nothing matches. Example on API 31 with a manifest requesting coarse
     * location, fine location and BLUETOOTH_SCAN: [ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION,
     * BLUETOOTH_SCAN].
     */
    public static String[] getRequiredPermissions(int osVersion, Context context) {
        String[] allPerm;
        // The hardware-flavor branch returns its fixed list directly, without the manifest filter
        // below.
        if (FlavorConfig.isFleetboardHardware()) {
            return new String[] {Manifest.permission.ACCESS_COARSE_LOCATION, 
                    Manifest.permission.ACCESS_FINE_LOCATION, 
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE};
        }
        else if (osVersion >= Build.VERSION_CODES.Q) {
            // API 33 and later add the notification permission. API 31 and 32 add Bluetooth scan
            // and connect. API 29 and 30 request only location, background location and phone
            // state.
            if (osVersion >= Build.VERSION_CODES.TIRAMISU) {
                // For API 33
                allPerm = new String[] { 
                        Manifest.permission.ACCESS_COARSE_LOCATION, 
                        Manifest.permission.ACCESS_FINE_LOCATION, 
                        Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                        Manifest.permission.BLUETOOTH_CONNECT,
                        Manifest.permission.BLUETOOTH_SCAN,
                        Manifest.permission.READ_PHONE_STATE,
                        Manifest.permission.POST_NOTIFICATIONS
                };
            } else if (osVersion >= Build.VERSION_CODES.S)
                allPerm = new String[] {
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                    Manifest.permission.READ_PHONE_STATE,
                    Manifest.permission.BLUETOOTH_SCAN,
                    Manifest.permission.BLUETOOTH_CONNECT
                };
            else
                allPerm = new String[] {
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                        Manifest.permission.READ_PHONE_STATE
                };
        }
        else {
            // Below API 29, external storage permissions are requested instead of background
            // location.
            allPerm = new String[] {Manifest.permission.ACCESS_COARSE_LOCATION, 
                    Manifest.permission.ACCESS_FINE_LOCATION, 
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.READ_PHONE_STATE};
        }
        
        // keep only the permissions that the manifest requests
        String[] requestedPermissions = PermissionHelper.getRequestedPermissionsFromManifest(osVersion, context);
        String[] result = null;
        if (requestedPermissions != null) {
            List<String> res = new ArrayList<>();
            for (String permA : allPerm) {
                // The inner loop stops at the first match, so each candidate appears at most once
                // in the result.
                for (String permB : requestedPermissions) {
                    if (permA.equals(permB)) {
                        res.add(permA);
                        break;
                    }
                }
            }
            if (res.size() > 0) {
                result = res.toArray(new String[0]);
            }
        }
        return result;
    }



    /**
     * Queries tours, messages, alarms and system notes and builds the current driver object.
     *
     * @return the current driver object
     * @throws QueryUtilities.QueryFailedException
     */
    @Override
    protected Driver queryCurrentDriver() throws QueryUtilities.QueryFailedException {
        Future<FvDataList> fTourList = null;
        Future<FvDataList> fJobHistory = null;
        Future fMsgList = null;
        Future fNewMsgCnt = null;
        Future fNewAlarmCnt = null;
        Future fNewSysNoteCnt = null;
        Future fNewSysNotes = null;
        Future fAlarmList = null;
        Future<FvDataList> fActualTour = null;

        FvDataList tourList = null;
        FvDataList msgList = null;
        FvDataList jobHistory = null;
        FvDataList newMsgCnt = null;
        FvDataList newAlarmCnt = null;
        FvDataList alarmList = null;
        FvDataList newSysNoteCnt = null;
        FvDataList sysNoteList = null;
        FvDataList actualTour = null;

        // Demo mode returns the demo driver before any query is started.
        if (FlavorConfig.isDemoModeEnabled())
            return getDemoDriver();

        // start all queries
        if (FlavorConfig.isToursEnabled()) {
            // The tour list and the job history both come from tour-view queries with id 1.
            fTourList = QueryUtilities.startQueryTourView(mTransactionMgr, 1, mTourHandler.getTourRenderer().getTourListViewName());

            // query also job history over tour view
            fJobHistory = QueryUtilities.startQueryTourView(mTransactionMgr, 1, "JobHistory");
        }
        // Each query is started only when its feature is enabled. All of them are started before
        // the first result is awaited further down.
        fMsgList = FlavorConfig.isMessagingEnabled() ? QueryUtilities.startQueryReceivedMessages(mTransactionMgr, mCompId) : null;
        fNewMsgCnt = FlavorConfig.isMessagingEnabled() ? QueryUtilities.startQueryCntNewReceivedMessages(mTransactionMgr, mCompId) : null;
        fNewAlarmCnt = FlavorConfig.isAlarmsEnabled() ? QueryUtilities.startQueryCntNewReceivedAlarms(mTransactionMgr, mCompId) : null;
        fAlarmList = FlavorConfig.isAlarmsEnabled() ? QueryUtilities.startQueryReceivedAlarms(mTransactionMgr, mCompId) : null;
        fNewSysNoteCnt = FlavorConfig.isSysNotificationsEnabled() ? QueryUtilities.startQueryCntNewReceivedSysNotes(mTransactionMgr, mCompId) : null;
        fNewSysNotes = FlavorConfig.isSysNotificationsEnabled() ? QueryUtilities.startQueryReceivedSysNotes(mTransactionMgr, mCompId) : null;
        // The actual tour id is parsed with Integer.valueOf, so a non-numeric id throws
        // NumberFormatException out of this method.
        if (mTourHandler.getActualTourId() != null) {
            fActualTour = QueryUtilities.startQueryTourView(mTransactionMgr, Integer.valueOf(mTourHandler.getActualTourId()), mTourHandler.getTourRenderer().getTourViewName(mTourHandler.getActualTourId()));
        }

        // wait for query results
        if (fTourList != null && fJobHistory != null) {
            tourList = QueryUtilities.extractTourView(fTourList);
            jobHistory = QueryUtilities.extractTourView(fJobHistory);
        }
        msgList = FlavorConfig.isMessagingEnabled() ? QueryUtilities.extractReceivedMessages(fMsgList) : null;
        newMsgCnt = FlavorConfig.isMessagingEnabled() ? QueryUtilities.extractCntNewReceivedMessages(fNewMsgCnt) : null;
        newAlarmCnt = FlavorConfig.isAlarmsEnabled() ? QueryUtilities.extractCntNewReceivedAlarms(fNewAlarmCnt) : null;
        alarmList = FlavorConfig.isAlarmsEnabled() ? QueryUtilities.extractReceivedAlarms(fAlarmList) : null;
        newSysNoteCnt = FlavorConfig.isSysNotificationsEnabled() ? QueryUtilities.extractCntNewReceivedSysNotes(fNewSysNoteCnt) : null;
        sysNoteList = FlavorConfig.isSysNotificationsEnabled() ? QueryUtilities.extractReceivedSysNotes(fNewSysNotes) : null;
        if (fActualTour != null) {
            actualTour = QueryUtilities.extractTourView(fActualTour);
        }

        Driver driverData = new Driver();
        driverData.setUniqueId("99");
        // The status text is the online string from resources, whatever the actual connection
        // state.
        driverData.setCustomStatus(mContext.getString(R.string.status_online));
        driverData.setCustomStatusColor(FlavorConfig.getCustomStatusColor());
        driverData.setMissingPermissions(getMissingPermissions());
        driverData.setMissingUpdaterPermissions(getMissingUpdaterPermissions());

        IDrvData drvDataCore = (IDrvData) com.torlerel.rt.core.Runtime.getComponent("CompDrvData");
        // Licence data comes from the login or from the truck. Without it, name, tag and next
        // check date are cleared.
        DrvData curDrvLicData = (drvDataCore != null ? drvDataCore.getDrvDataFromLoginOrTruck() : null);
        if (curDrvLicData != null) {
            driverData.setDriverCardNumber(curDrvLicData.getCurDriver1Id());
            driverData.setName(curDrvLicData.getCurDriverName());
            driverData.setTagIdDLCheck(curDrvLicData.getCurDrvLicTag());
            Date lastDrvLicCheck = (curDrvLicData.getLastDrvLicCheck() != null ? curDrvLicData.getLastDrvLicCheck() : null);
            Integer drvLicCheckIntDays = (curDrvLicData.getDrvLicCheckInt() != null ? curDrvLicData.getDrvLicCheckInt() : null);
            // The next check date is the last check plus the interval in days: a check 10 days ago
            // with a 14-day interval is due in 4 days. Without both values but with a tag, the
            // check is due now. Without a tag, or with the hint disabled, no date is set.
            if (FlavorConfig.showDrivingLicenseCheckDueDateHint())
                if ((lastDrvLicCheck != null) && (drvLicCheckIntDays != null)) {
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(lastDrvLicCheck);
                    cal.add(Calendar.DAY_OF_YEAR, drvLicCheckIntDays);
                    driverData.setDateNextDLCheck(cal.getTime());
                } else if (!StringUtils.isEmpty(curDrvLicData.getCurDrvLicTag()))
                    driverData.setDateNextDLCheck(new Date());    // force check, if interval is no available
                else
                    driverData.setDateNextDLCheck(null);    // no driver swiped
            else
                driverData.setDateNextDLCheck(null);    // dont use automatic DL interval check
        } else {
            driverData.setName(null);    // no driver swiped
            driverData.setTagIdDLCheck(null);    // no driver swiped
            driverData.setDateNextDLCheck(null);
        }

        ICouplingCtrl dev = (ICouplingCtrl) com.torlerel.rt.core.Runtime.getComponent("CouplingCtrl");
        // Without the coupling component the driver has no actual trailer, no actual vehicle and
        // no MRU lists.
        if (dev != null) {
            CouplingState cplState = dev.getCurrentCouplingState();
            if (cplState != null) {
                driverData.setActualTrailer(getCurrentTrailer(cplState));
                driverData.setActualVehicle(getCurrentVehicle(cplState));
            }
            driverData.setTrailers(CouplingCtrlHelper.getLegacyAssetList(dev.getTrailerMruList()));
            driverData.setVehicles(CouplingCtrlHelper.getLegacyAssetList(dev.getTruckMruList()));
        }
        if (FlavorConfig.isTruckCouplingEnabled())
            driverData.setTruckCouplingEnabled(true);
        if (FlavorConfig.isTrailerCouplingEnabled())
            driverData.setTrailerCouplingEnabled(true);

        // createTourList also receives null when tours are disabled or the query returned nothing.
        driverData.setTours(mTourHandler.getTourRenderer().createTourList(tourList));
        if (actualTour != null) {
            driverData.setActualTour(mTourHandler.getTourRenderer().createTour(actualTour, driverData.getTours()));
        }

        // event history
        ArrayList<HistoryItem> eventHistoryData = new ArrayList<>();

        // number of new messages
        int newMsgCount = 0;
        // Each entry overwrites the count, so the last entry's "cnt" wins. A bad value is logged
        // and the previous count is kept.
        if (newMsgCnt != null) {
            for (IFvData fvEntry : newMsgCnt)
                try {
                    newMsgCount = Integer.valueOf((((FvDataList) fvEntry).getValueAsString("cnt", "0")));
                } catch (Exception ex) {
                    Trace.e("CompAppMgrBase", "Failed to read new message count", ex);
                }
        }


        // Each message becomes a type-1 history item with at most 100 characters of text, unread
        // when its State is "1". A malformed entry is logged and skipped.
        if (msgList != null) {
            for (IFvData fvEntry : msgList) {
                try {
                    FvDataList fvList = (FvDataList) fvEntry;
                    String msgText = fvList.getValueAsString("Content", "");
                    long creationTime = Long.valueOf(fvList.getValueAsString("CreationTime", "0"));
                    Date msgDate = new Date(creationTime);
                    msgText = msgText.substring(0, Math.min(100, msgText.length()));  // limit text length for history
                    boolean unread = fvList.getValueAsString("State", "2").equals("1");
                    HistoryItem hi = new HistoryItem(msgDate, 1, msgText, unread, null, null);
                    eventHistoryData.add(hi);
                } catch (Exception ex) {
                    Trace.e("CompAppMgrBase", "Failed to insert message in history", ex);
                }
            }
        }

        // insert jobs in event history list
        FvDataList jobNodeModel = jobHistory != null ? jobHistory.findItem("ViewBindings/JobList/Model", FvDataList.class) : null;
        TourRenderer rnd = jobNodeModel != null ? mTourHandler.getTourRenderer() : null;
        int newJobCount = 0;
        if ((jobNodeModel != null) && (rnd != null)) {
            for (IFvData fvEntry : jobNodeModel) {
                try {
                    FvDataList fvList = (FvDataList) fvEntry;
                    // ClassID "1" entries are tours (item type 3, with a tour name); anything else
                    // is a stop (type 2, with a stop name). StateID "0" marks a new job, and such
                    // jobs are counted.
                    int hiType = fvList.getValueAsString("ClassID", "1").equals("1") ? 3 : 2;
                    String jobText = (hiType == 3) ? rnd.createTourName(fvList, "Doc", "ItemNo") : rnd.createStopName(fvList, "Doc", "ItemNo", null);
                    boolean newJob = fvList.getValueAsString("StateID", "0").equals("0");
                    String itemNo = fvList.getValueAsString("ItemNo", "");
                    String state = fvList.getValueAsString("StateID", "0");
                    long creationTime = Long.valueOf(fvList.getValueAsString("CreationTime", "0"));
                    Date entryDate = new Date(creationTime);
                    HistoryItem hi = new HistoryItem(entryDate, hiType, jobText, newJob, itemNo, state);
                    eventHistoryData.add(hi);
                    if (fvList.getValueAsString("StateID", "0").equals("0"))    // count new jobs
                        newJobCount++;
                } catch (Exception ex) {
                    Trace.e("CompAppMgrBase", "Failed to insert job in history", ex);
                }
            }
        }

        // number of new alarms
        int newAlarmCount = 0;
        if (newAlarmCnt != null) {
            for (IFvData fvEntry : newAlarmCnt)
                try {
                    newAlarmCount = Integer.valueOf((((FvDataList) fvEntry).getValueAsString("cnt", "0")));
                } catch (Exception ex) {
                    Trace.e("CompAppMgrBase", "Failed to read new alarm count", ex);
                }
        }

        // Alarm item types are mapped 1 → 5, 2 → 6, 8 → 10, and any other value → 4. The summary
        // text is built first and then cut to 100 characters.
        if (FlavorConfig.isAlarmsEnabled() && (alarmList != null)) {
            for (IFvData fvEntry : alarmList) {
                try {
                    FvDataList fvList = (FvDataList) fvEntry;
                    String asset = fvList.getValueAsString("Asset", "");
                    String alarmText = fvList.getValueAsString("Content", "");
                    int dsTyp = Integer.valueOf(fvList.getValueAsString("Type", "0"));
                    int typ = 4;
                    if (dsTyp == 1) typ = 5;
                    else if (dsTyp == 2) typ = 6;
                    else if (dsTyp == 8) typ = 10;
                    alarmText = AlarmHelper.getAlarmSummaryText(getContext(), dsTyp, asset, alarmText);
                    boolean newAlarm = fvList.getValueAsString("State", "0").equals("1");
                    long creationTime = Long.valueOf(fvList.getValueAsString("CreationTime", "0"));
                    Date entryDate = new Date(creationTime);
                    alarmText = alarmText.substring(0, Math.min(100, alarmText.length()));  // limit text length for history
                    HistoryItem hi = new HistoryItem(entryDate, typ, alarmText, newAlarm, null, null);
                    eventHistoryData.add(hi);
                } catch (Exception ex) {
                    Trace.e("CompAppMgrBase", "Failed to insert alarm in history", ex);
                }
            }
        }

        // number of new sysnotes
        int newSysNoteCount = 0;
        if (newSysNoteCnt != null) {
            for (IFvData fvEntry : newSysNoteCnt)
                try {
                    newSysNoteCount = Integer.valueOf((((FvDataList) fvEntry).getValueAsString("cnt", "0")));
                } catch (Exception ex) {
                    Trace.e("CompAppMgrBase", "Failed to read new sysnote count", ex);
                }
        }

        String criticalSysNote = null;
        int numCriticalSysNotes = 0;
        // Notes of Type "1" use item type 8 and all others 7. A note is new when its State is "1".
        if (FlavorConfig.isSysNotificationsEnabled() && (sysNoteList != null)) {
            for (IFvData fvEntry : sysNoteList) {
                try {
                    FvDataList fvList = (FvDataList) fvEntry;
                    String sysNoteText = fvList.getValueAsString("Content", "");
                    String sysNoteLevel = fvList.getValueAsString("Level", "standard");
                    int typ = 7;
                    if (fvList.getValueAsString("Type", "0").equals("1")) typ = 8;
                    boolean newSysNote = fvList.getValueAsString("State", "0").equals("1");
                    // Only new critical notes are counted. The first one sets the message to the
                    // critical prefix plus its text, and a second replaces it with the generic
                    // text for several notes. Example: two new critical notes give a count of 2
                    // and the multiple-notes message.
                    if (newSysNote && !StringUtils.isEmpty(sysNoteLevel) && sysNoteLevel.equals("critical")) {
                        numCriticalSysNotes++;
                        if (criticalSysNote == null)
                            criticalSysNote = mContext.getResources().getString(R.string.sysnote_critical) + " " + sysNoteText;
                        else
                            criticalSysNote = mContext.getResources().getString(R.string.sysnote_critical_multiple);
                    }
                    long creationTime = Long.valueOf(fvList.getValueAsString("CreationTime", "0"));
                    Date entryDate = new Date(creationTime);
                    sysNoteText = sysNoteText.substring(0, Math.min(100, sysNoteText.length()));  // limit message length for history
                    HistoryItem hi = new HistoryItem(entryDate, typ, sysNoteText, newSysNote, null, null);
                    eventHistoryData.add(hi);
                } catch (Exception ex) {
                    Trace.e("CompAppMgrBase", "Failed to insert sysnote in history", ex);
                }
            }
        }

        // Messages, jobs, alarms and notes are merged into one list and ordered by
        // HistoryItem.DateComparator.
        Collections.sort(eventHistoryData, new HistoryItem.DateComparator());
        driverData.setEventHistory(eventHistoryData);
        driverData.setNumNewMsgs(newMsgCount);
        driverData.setNumNewJobs(newJobCount);
        driverData.setNumNewAlarms(newAlarmCount);
        driverData.setNumNewSysNotes(newSysNoteCount, numCriticalSysNotes, criticalSysNote);

        ArrayList<Task> taskList = new ArrayList<Task>();
        for (DriverTask driverTask : mDriverTasks)
            taskList.add(driverTask.createTask());
        driverData.setTasks(taskList);
        driverData.setConfig(getConfigItems());
        // A fixed flavor string, also set on the demo driver.
        driverData.setAppFlavor("fsk");

        if (FlavorConfig.getCustomMessages() != null)
            driverData.setCustomMessages(transformResourcesToStrings(FlavorConfig.getCustomMessages()));

        ArrayList<ListItem> chatPartners = new ArrayList<>();
        // A single fixed chat partner with id "1", named by the dispatch string.
        chatPartners.add(ListItem.createDummy("1", mContext.getString(R.string.dispatch), null));
        driverData.setChatPartners(chatPartners);

        // Every driver query also sends a communication-state notification to clients and to the
        // navigation app.
        sendConnectionStatus();

        return driverData;
    }

    /**
     * Resolves each resource id to its string, keeping list order.
     */
    private ArrayList<String> transformResourcesToStrings(ArrayList<Integer> messageResIds) {
        ArrayList<String> result = new ArrayList<>();
        for (Integer resId : messageResIds)
            result.add(mContext.getString(resId));
        return result;
    }

    /**
     * replies with the current driving time data
     */
    @Override
    protected void handleRequestDrivingTimes(Messenger replyTo, RequestData requestData, int replyToId) {
        // Demo mode answers with demo driving times. Otherwise CompDrvData is asked, with the
        // second argument true only for the INIT request id. Without the component the reply
        // carries null data, and any exception becomes a failure reply.
        Trace.d("CompAppMgrBase", "APP: -> RequestData: DrivingTimes");
        try {
            if (FlavorConfig.isDemoModeEnabled()) {
                sendReplySuccess(replyTo, getDemoDrivingData(), replyToId);
                return;
            }
            IDrvData drvDataCore = (IDrvData) com.torlerel.rt.core.Runtime.getComponent("CompDrvData");
            sendReplySuccess(replyTo, (drvDataCore != null ? drvDataCore.getDrivingTime(null, DrivingTimeSL.DataRequests.INIT.toString().equals(requestData.getId())) : null), replyToId);
        } catch (Exception e) {
            Trace.e("CompAppMgrBase", "Error Request DrivingTimes", e);
            sendReplyFailure(replyTo);
        }
    }

    /**
     * replies with the current trailer data
     */
    @Override
    protected void handleRequestTrailer(Messenger replyTo, RequestData requestData, int replyToId) {
        // replyWithTrailer builds the reply from the current coupling state.
        Trace.d("CompAppMgrBase", "APP: -> RequestData: Trailer");
        replyWithTrailer(replyTo, requestData.getId(), replyToId);
    }

    /**
     * coupling a trailer
     *
     * @param trailerId the trailer-id that should be coupled
     */
    private void coupleTrailer(String trailerId) {
        // A non-empty id is coupled and that trailer's cached data invalidated; an empty or null
        // id decouples instead. The trailer signal and the alarm list (reloaded with "") are
        // updated even without the coupling component.
        ICouplingCtrl dev = (ICouplingCtrl) com.torlerel.rt.core.Runtime.getComponent("CouplingCtrl");
        if (dev != null) {
            if (!StringUtils.isEmpty(trailerId)) {
                dev.couple(null, null, trailerId, null);
                invalidateTrailerData(trailerId);
            } else
                decoupleTrailer();
        }

        updateTrailerIdSignal(trailerId);

        // update current alarms
        ITccAlarmMgr compTccAlarmMgr = (ITccAlarmMgr) com.torlerel.rt.core.Runtime.getComponent("CompTccAlarmMgr");
        if (compTccAlarmMgr != null)
            compTccAlarmMgr.updateAlarmList("");
    }

    /**
     * decoupling the current or requested trailer
     */
    private void decoupleTrailer() {
        // Prefers the currently coupled trailer and falls back to a pending requested one. The
        // signal is cleared and the alarms reloaded in every case.
        ICouplingCtrl dev = (ICouplingCtrl) com.torlerel.rt.core.Runtime.getComponent("CouplingCtrl");
        CouplingState cplState = (dev != null ? dev.getCurrentCouplingState() : null);
        if (cplState != null) {
            String actTrailer = CouplingCtrlHelper.getCurrentTrailerNameFromCouplingState(cplState);
            String requestedTrailer = CouplingCtrlHelper.getRequestedTrailerNameFromCouplingState(cplState);
            if (!StringUtils.isEmpty(actTrailer)) {
                dev.decoupleTrailer(actTrailer);
                invalidateTrailerData(actTrailer);
            } else if (!StringUtils.isEmpty(requestedTrailer)) {
                dev.decoupleTrailer(requestedTrailer);
                invalidateTrailerData(requestedTrailer);
            }
        }

        updateTrailerIdSignal("");

        // update current alarms
        ITccAlarmMgr compTccAlarmMgr = (ITccAlarmMgr) com.torlerel.rt.core.Runtime.getComponent("CompTccAlarmMgr");
        if (compTccAlarmMgr != null)
            compTccAlarmMgr.updateAlarmList("");
    }

    /**
     * returns the actual trailer (registered in coupling-ctrl plugin)
     */
    private Trailer getCurrentTrailer(CouplingState cplState) {
        // Returns a Trailer even without coupling data. Name and id come from the current coupling
        // state, the requested name and state from the pending request, and the tab list from the
        // flavor flags, added in the order temperature, EBS, TPMS, BBV.
        Trailer trl = new Trailer();

        // A null argument means the state is looked up here. queryCurrentDriver passes a state it
        // has already fetched.
        if (cplState == null) {
            ICouplingCtrl dev = (ICouplingCtrl) com.torlerel.rt.core.Runtime.getComponent("CouplingCtrl");
            cplState = (dev != null ? dev.getCurrentCouplingState() : null);
        }

        if (cplState != null) {
            String currentTraileName = CouplingCtrlHelper.getCurrentTrailerNameFromCouplingState(cplState);
            trl.setRequestedName(CouplingCtrlHelper.getRequestedTrailerNameFromCouplingState(cplState));
            trl.setRequestedState(CouplingCtrlHelper.getRequestedTrailerStateFromCouplingState(cplState));
            trl.setUseCouplingCtrl(true);
            if (currentTraileName != null) {
                trl.setUniqueId(currentTraileName);
                trl.setName(currentTraileName);
            } else {
                trl.setUniqueId(null);
                trl.setName(null);
            }
        }

        ArrayList<Integer> tabs = new ArrayList<>();
        if (FlavorConfig.showTrailerTemperature())
            tabs.add(8);
        if (FlavorConfig.showTrailerEBS())
            tabs.add(1);
        if (FlavorConfig.showTrailerTPMS())
            tabs.add(4);
        if (FlavorConfig.showTrailerBBV())
            tabs.add(5);
        trl.setTabs(tabs);

        return trl;
    }

    /**
     * sends a reply-message with the current trailer
     */
    private void replyWithTrailer(Messenger replyTo, String requestId, int replyToId) {
        // The trailer is always rebuilt from the current coupling state, so the reply reflects any
        // coupling call made just before.
        sendReplySuccess(replyTo, getCurrentTrailer(null), replyToId);
    }




    /**
     * Same shape as getCurrentTrailer, but for the truck, without tabs and without the
     * coupling-control flag.
     */
    private Vehicle getCurrentVehicle(CouplingState state) {

        Vehicle vehicle = new Vehicle();

        // Get Current Vehicle and Request Values from the current coupling state
        if (state == null) {
            ICouplingCtrl icpc = (ICouplingCtrl) Runtime.getComponent("CouplingCtrl");
            if (icpc != null) {
                state = icpc.getCurrentCouplingState();
            }
        }

        if (state != null) {
            // Get Current Vehicle Name
            String name = CouplingCtrlHelper.getCurrentTruckNameFromCouplingState(state);

            // Also set the Requested Vehicle
            vehicle.setRequestedName(CouplingCtrlHelper.getRequestedTruckNameFromCouplingState(state));
            vehicle.setRequestedState(CouplingCtrlHelper.getRequestedTruckStateFromCouplingState(state));

            if (name != null) {
                vehicle.setUniqueId(name);
                vehicle.setName(name);
            } else {
                vehicle.setUniqueId(null);
                vehicle.setName(null);
            }
        }

        return vehicle;
    }

    /**
     * With personalization, the driver id comes from preferences and the change listener is
     * registered. Without app login, or with the driver id taken from the truck, the driver id
     * signal is marked not available and cached login data is removed. Otherwise nothing changes.
     */
    private void updateDriverInfoAtStartup() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        if(FlavorConfig.isPersonalizationSettings()) {
            setDriverId(prefs.getString("personalization_id", ""));
            prefs.registerOnSharedPreferenceChangeListener(mSharedPreferencesChangedListener);
        } else if(!FlavorConfig.isLoginEnabled() || FlavorConfig.isDriverIdFromTruckEnabled()) {
            IDataMgr dm = (IDataMgr) Runtime.getComponent("DataMgr");
            if (dm != null) {
                dm.setSignalStatusNotAvailable("int_Driv1Id", "no_app_login");
            }

            // Drop cached login data
            prefs.edit()
                    .remove("cache.username")
                    .remove("cache.logintime")
                    .apply();
        }
    }

    // ##################################################################################
    // ### Request Handlers
    // ##################################################################################

    @Override
    protected void handleRequestInit(Messenger replyTo, RequestData requestData, int msgId) {

        InitResponse initResponse = new InitResponse();
        // Login is required only when login is enabled and the driver id does not come from the
        // truck. The driver id is "99" in every mode.
        initResponse.setLoginRequired(FlavorConfig.isLoginEnabled() && !FlavorConfig.isDriverIdFromTruckEnabled());

        initResponse.setDriverId("99");
        if(!FlavorConfig.isDemoModeEnabled()) {
            initResponse.setDriverId("99");
        }

        initResponse.setConfig(getConfigItems());
        sendReplySuccess(replyTo, initResponse, msgId);
    }

    /**
     * Fills the DiagnoseValues slots one by one from connection state, signals, configuration and
     * device helpers. It then sends them as a Diagnose object that asks the client to refresh with
     * interval 3.
     */
    @Override
    protected void handleRequestDiagnostics(Messenger replyTo, RequestData requestData, int msgId) {

        Trace.d("CompAppMgrBase", "APP: -> RequestData: Diagnostics");
        DiagnoseValues diagnose = new DiagnoseValues(mContext);
        // Set Communication Info
        String connected = mContext.getString(R.string.notconnected);
        if (RemoteRequestBase.isConnectedToServer()) {
            connected = mContext.getString(R.string.connected);
        }
        // The connection text reflects RemoteRequestBase.isConnectedToServer at the moment of the
        // request.
        diagnose.value[diagnose.iConnectionToServer] = connected;

        // Asset Name from server
        IDataMgr dm = (IDataMgr) Runtime.getComponent("DataMgr");
        String asset_name = null;
        // A REFRESH_ASSET_NAME request invalidates the cached asset name and starts a new request.
        // This reply then carries a null server asset name.
        if ("REFRESH_ASSET_NAME".equals(requestData.getId()) && mRemoteReqAssetName != null) {
            if (dm != null) {
                dm.setSignalStatusInvalid("int_asset_name_slapp", "reset");
                Trace.d("CompAppMgrBase", "reset asset name signal for sl app");
            }
            mRemoteReqAssetName.runRequest();
        } else if (dm != null) {
            Signal sig = dm.getSignal("int_asset_name_slapp");
            // The server asset name is shown only from a VALID signal.
            if (sig != null && sig.getStatus() == SignalStatus.VALID && sig.getValue() != null) {
                asset_name = sig.getValue().getValue();
            }
        }
        diagnose.value[diagnose.iAssetName] = asset_name;

        // Asset Name from configuration p_AssetName
        IConfig config = (IConfig) Runtime.getComponent("Config");
        if (config != null) {
            IConfig.ConfigResult res = config.getConfigItem("CPARAMS", "p_AssetName");
            if (res != null && res.mResultCode == ConfigErrorCodes.OK && res.mFvConfigItem != null) {
                diagnose.value[diagnose.iAssetNameApp] = res.mFvConfigItem.getValue();
            }
        }

        // Best available device ID as asset ID
        diagnose.value[diagnose.iAssetId] = AssetIdSupplier.getBestAssetId(mContext).toUpperCase();

        // Sygic Activation ID
        diagnose.value[diagnose.iSygicActivationId] = SygicProxyHelper.getSygicActivationId(mContext).toUpperCase();

        // Call Sim Card ID and handle if not available
        String iccid = null;
        try {
            // A failing SIM lookup is logged at debug level and leaves the slot null.
            iccid = DeviceIdHelper.getSimCardID(mContext);
        } catch(Exception e) {
            Trace.d("CompAppMgrBase", "DeviceIdHelper.getSimCardID ", e);
        }
        diagnose.value[diagnose.iSimCardID] = iccid;

        if (config != null) {
            // Server name and port come from CPARAMS; a non-OK result leaves the slot unset.
            IConfig.ConfigResult result = config.getConfigItem("CPARAMS", "p_ServerName");
            if (result.mResultCode == ConfigErrorCodes.OK) {
                diagnose.value[diagnose.iCurrentServerAddress] = result.mFvConfigItem.getValue();
            }

            result = config.getConfigItem("CPARAMS", "p_ServerPort");
            if (result.mResultCode == ConfigErrorCodes.OK) {
                diagnose.value[diagnose.iCurrentServerPort] = result.mFvConfigItem.getValue();
            }
        }

        // Build info
        String sBuildInfo = "";
        // Builds four labelled lines (manufacturer, model, device, OS release) separated by
        // newlines, with no newline after the last.
        sBuildInfo += mContext.getString(R.string.diag_device_info_manu) + ":  " + Build.MANUFACTURER + "\n";
        sBuildInfo += mContext.getString(R.string.diag_device_info_model) + ":  " + Build.MODEL + "\n";
        sBuildInfo += mContext.getString(R.string.diag_device_info_device) + ":  " + Build.DEVICE + "\n";
        sBuildInfo += mContext.getString(R.string.diag_device_info_android) + ":  " + Build.VERSION.RELEASE;
        diagnose.value[diagnose.iBuildInfo] = sBuildInfo;

        // Delete local user data
        diagnose.value[diagnose.iDeleteUserData] = null;

        // GPS Odometer
        if (dm != null) {
            Signal sig = dm.getSignal("int_TotalVehDist");
            SignalStatus sigStatus = sig.getStatus();
            if (sigStatus == SignalStatus.VALID) {
                // The odometer signal is read as an FvDataFloat. The pattern "0.0" keeps one
                // decimal, so 12345.67 becomes "12345.7".
                double gpsOdometer = ((FvDataFloat)sig.getValue()).mValue;
                diagnose.value[diagnose.iGpsOdometer] = new DecimalFormat("0.0").format(gpsOdometer);
            }
        }

        Diagnose d = new Diagnose();
        d.setUpdateInterval(3);
        d.setValues(diagnose.getValues());
        sendReplySuccess(replyTo, d, msgId);
    }

    /**
     * The connection flag uses the same test as the navigation reply. Demo mode replaces the whole
     * state, and the message is set only when not connected.
     */
    @Override
    protected void handleRequestCommunicationState(Messenger replyTo, RequestData requestData, int msgId) {
        // Check Server Connection
        boolean connected = false;
        IDataMgr dm = (IDataMgr) Runtime.getComponent("DataMgr");
        if (dm != null) {
            Signal sig = dm.getSignal("int_ServerConnection");
            if ((sig.getStatus() == SignalStatus.VALID)
                    && (sig.getValue() instanceof FvDataLong)
                    && ((FvDataLong) sig.getValue()).mValue == 1) {
                connected = true;
            }
        }

        CommunicationState communicationState;
        if (FlavorConfig.isDemoModeEnabled()) {
            communicationState = getDemoCommunicationState();
        } else {
            communicationState = new CommunicationState();
            communicationState.setUniqueId("1");
            communicationState.setAllOk(connected);
            if (!connected) {
                communicationState.setMessage(mContext.getString(R.string.no_connection_to_server));
            }
        }
        sendReplySuccess(replyTo, communicationState, msgId);
    }

    /**
     * Always reports LOGIN_READY with an empty text, whatever the request contains.
     */
    @Override
    protected void handleRequestLoginState(Messenger replyTo, RequestData requestData, int msgId) {
        LoginState loginState = new LoginState(LoginState.LoginStateError.LOGIN_READY, "");

        sendReplySuccess(replyTo, loginState, msgId);
    }

    /**
     * In demo mode each action advances the demo check state machine by one step, and the reply
     * carries the updated data.
     */
    @Override
    protected void handleActionDrivingLicenceData(Messenger replyTo, DriverAction driverAction, int msgId) {
        if (FlavorConfig.isDemoModeEnabled()) {
            getDemoDrivingLicenceData().handleDrivingLicenceDataAction(driverAction);
            sendReplySuccess(replyTo, getDemoDrivingLicenceData().getDrivingLicenceData(), msgId);
        } else {
            super.handleActionDrivingLicenceData(replyTo, driverAction, msgId);
        }
    }

    /**
     * Answers from the demo data or the base handler; an exception in either becomes a failure
     * reply.
     */
    @Override
    protected void handleRequestDrivingLicenceData(Messenger replyTo, RequestData requestData, int msgId) {
        Trace.d("CompAppMgrBase", "APP: -> RequestData: Driving Licence Data");

        try {
            if (FlavorConfig.isDemoModeEnabled()) {
                sendReplySuccess(replyTo, getDemoDrivingLicenceData().getDrivingLicenceData(), msgId);
            } else {
                super.handleRequestDrivingLicenceData(replyTo, requestData, msgId);
            }
        } catch (Exception e) {
            Trace.e("CompAppMgrBase", "Error Request Driving Licence Data", e);
            // Error
            sendReplyFailure(replyTo);
        }
    }

    @Override
    public String getCurrentDriverUniqueId() {
        return "99";
    }

    // Feature flags reported to the app, keyed by config item id
    @Override
    protected ArrayList<ConfigItem> getConfigItems() {
        // Items are added in ascending id order. Ids 17 and 77 to 79 are not sent. Only items 48,
        // 92 and 95 carry a string value besides the flag.
        ArrayList<ConfigItem> items = new ArrayList<>();

        // Each ConfigItem.createDummy pairs an id with a flag. Ids given a literal true or false
        // report the same value for every flavor.
        items.add(ConfigItem.createDummy(1, true));
        items.add(ConfigItem.createDummy(2, false));
        items.add(ConfigItem.createDummy(3, false));
        items.add(ConfigItem.createDummy(4, false));
        items.add(ConfigItem.createDummy(5, false));
        items.add(ConfigItem.createDummy(6, false));
        items.add(ConfigItem.createDummy(7, false));
        items.add(ConfigItem.createDummy(8, FlavorConfig.isTrailersEnabled()));
        items.add(ConfigItem.createDummy(9, false));
        items.add(ConfigItem.createDummy(10, false));
        items.add(ConfigItem.createDummy(11, true));
        items.add(ConfigItem.createDummy(12, false));
        items.add(ConfigItem.createDummy(13, false));
        items.add(ConfigItem.createDummy(14, true));
        items.add(ConfigItem.createDummy(15, FlavorConfig.isToursEnabled()));
        items.add(ConfigItem.createDummy(16, false));
        // && binds tighter than ||, so this is (login enabled and id not from truck) or demo mode.
        // Example: login off and demo on gives true.
        items.add(ConfigItem.createDummy(18, FlavorConfig.isLoginEnabled() && !FlavorConfig.isDriverIdFromTruckEnabled() || FlavorConfig.isDemoModeEnabled()));
        items.add(ConfigItem.createDummy(19, true));
        items.add(ConfigItem.createDummy(20, false));
        items.add(ConfigItem.createDummy(21, false));
        items.add(ConfigItem.createDummy(22, false));
        // Reads the tour renderer, so mTourHandler and its renderer must exist whenever config
        // items are built.
        items.add(ConfigItem.createDummy(23, mTourHandler.getTourRenderer().IsStopSequenceFixed()));
        items.add(ConfigItem.createDummy(24, false));
        items.add(ConfigItem.createDummy(25, true));
        items.add(ConfigItem.createDummy(26, false));
        items.add(ConfigItem.createDummy(27, false));
        items.add(ConfigItem.createDummy(28, false));
        items.add(ConfigItem.createDummy(29, FlavorConfig.showTrailerActionButton()));
        items.add(ConfigItem.createDummy(30, false));
        items.add(ConfigItem.createDummy(31, FlavorConfig.setConnectionParamsInSettings()));
        items.add(ConfigItem.createDummy(32, true));
        items.add(ConfigItem.createDummy(33, FlavorConfig.isDemoModeEnabled()));
        items.add(ConfigItem.createDummy(34, FlavorConfig.isDefaultStartOnBootDisabled()));
        items.add(ConfigItem.createDummy(35, false));
        items.add(ConfigItem.createDummy(36, false));
        items.add(ConfigItem.createDummy(37, false));
        items.add(ConfigItem.createDummy(38, false));
        items.add(ConfigItem.createDummy(39, false));
        items.add(ConfigItem.createDummy(40, FlavorConfig.showTrailerSelectActionButton()));
        items.add(ConfigItem.createDummy(41, FlavorConfig.isAlarmsEnabled()));
        items.add(ConfigItem.createDummy(42, false));
        items.add(ConfigItem.createDummy(43, FlavorConfig.allowDeleteAllAlarms()));
        // Same condition as hasTempConfig in handleNaviRequestDataUpdate.
        items.add(ConfigItem.createDummy(44, (FlavorConfig.getDefaultTemperatureRanges() != null || FlavorConfig.isTccAlarmMgrEnabled())));
        items.add(ConfigItem.createDummy(45, FlavorConfig.isSysNotificationsEnabled()));
        items.add(ConfigItem.createDummy(46, FlavorConfig.showTempMonitorActionButton()));
        items.add(ConfigItem.createDummy(47, FlavorConfig.isPersonalizationSettings()));
        // The advanced-settings password travels as this item's string value.
        items.add(ConfigItem.createInstance(48, FlavorConfig.isAdvancedSettingsEnabled(), FlavorConfig.getAdvancedSettingsPassword()));
        items.add(ConfigItem.createDummy(49, FlavorConfig.isLoginEnabled() && !FlavorConfig.isDriverIdFromTruckEnabled()));
        items.add(ConfigItem.createDummy(50, FlavorConfig.hideNaviSidebar()));
        items.add(ConfigItem.createDummy(51, FlavorConfig.showNaviActionButton()));
        items.add(ConfigItem.createDummy(52, FlavorConfig.getDefaultTourSelected() == null));
        items.add(ConfigItem.createDummy(53, FlavorConfig.showTemperatureLog()));
        items.add(ConfigItem.createDummy(54, FlavorConfig.isIGurtEnabled() ));
        items.add(ConfigItem.createDummy(55, FlavorConfig.isLiftDataEnabled() ));
        items.add(ConfigItem.createDummy(56, FlavorConfig.isDeviceConfigEnabled() ));
        items.add(ConfigItem.createDummy(57, FlavorConfig.showAlarmsActionButton() ));
        items.add(ConfigItem.createDummy(58, FlavorConfig.showMessagesActionButton() ));
        items.add(ConfigItem.createDummy(59, FlavorConfig.displayDocumentsEnabled() ));
        items.add(ConfigItem.createDummy(60, FlavorConfig.isEnabled1ClickAckAndDeleteAlarmMsgs() ));
        items.add(ConfigItem.createDummy(61, FlavorConfig.isPasswordForConfigRequired() ));
        items.add(ConfigItem.createDummy(62, FlavorConfig.isMessagingEnabled() ));
        items.add(ConfigItem.createDummy(63, FlavorConfig.isTrailerScanEnabled() ));
        items.add(ConfigItem.createDummy(64, FlavorConfig.isFleetboardHardware() ));
        items.add(ConfigItem.createDummy(65, FlavorConfig.isDrivingLicenseCheckActivated() ));
        items.add(ConfigItem.createDummy(66, false));
        items.add(ConfigItem.createDummy(67, false));
        items.add(ConfigItem.createDummy(68, false));
        items.add(ConfigItem.createDummy(69, false));
        items.add(ConfigItem.createDummy(70, FlavorConfig.showCompactTemperaturesByDefault() ));
        items.add(ConfigItem.createDummy(71, FlavorConfig.isTccAlarmMgrEnabled() ));
        items.add(ConfigItem.createDummy(72, FlavorConfig.isMiLockEnabled() ));
        items.add(ConfigItem.createDummy(73, false ));
        items.add(ConfigItem.createDummy(74, FlavorConfig.useSvrNaviReq()));
        items.add(ConfigItem.createDummy(75, FlavorConfig.hideLanguageSelection()));
        items.add(ConfigItem.createDummy(76, false));
        items.add(ConfigItem.createDummy(80, FlavorConfig.showZoomedTemperaturesByDefault() ));
        items.add(ConfigItem.createDummy(81, FlavorConfig.enableZoomedTemperatureViewToggle() ));
        items.add(ConfigItem.createDummy(82, FlavorConfig.showNFCLoginByDefault() ));
        items.add(ConfigItem.createDummy(83, FlavorConfig.hasScannerHardware() ));
        // Reads the scanner check result. Until the ComponentsLoaded event has run that check,
        // this reports false.
        items.add(ConfigItem.createDummy(84, m_bIsScanCtrlMissing ));
        items.add(ConfigItem.createDummy(85, FlavorConfig.isDrivingTimeEnabled() ));
        items.add(ConfigItem.createDummy(86, FlavorConfig.isDriverIdFromTruckEnabled() ));
        items.add(ConfigItem.createDummy(87, FlavorConfig.enableAutoLogout()));
        items.add(ConfigItem.createDummy(88, FlavorConfig.isTruckCouplingEnabled()));
        items.add(ConfigItem.createDummy(89, FlavorConfig.isTrailerCouplingEnabled()));
        items.add(ConfigItem.createDummy(90, FlavorConfig.isBleDataConnectionEnabled()));
        items.add(ConfigItem.createDummy(91, FlavorConfig.isPoiMgrEnabled()));
        items.add(ConfigItem.createInstance(92, FlavorConfig.isPasswordUserDataNeeded(), FlavorConfig.passwordUserData()));
        items.add(ConfigItem.createDummy(93, FlavorConfig.isAlarmGroupsEnabled() ));
        // True for any positive interval; zero or a negative interval turns it off.
        items.add(ConfigItem.createDummy(94, (FlavorConfig.getConspicuousAlarmHintInterval() > 0) ? true : false ));
        // Arrays.toString gives "[1, 2]" for two values. With a null array the flag is false and
        // the string is "null".
        items.add(ConfigItem.createInstance(95, (FlavorConfig.getDashboardDrivingTimesValues() == null) ? false : true, Arrays.toString(FlavorConfig.getDashboardDrivingTimesValues())));
        items.add(ConfigItem.createDummy(96, FlavorConfig.isDrivingTimesCustomizable()));
        items.add(ConfigItem.createDummy(97, FlavorConfig.isBleLiveTemperaturesEnabled()));
        items.add(ConfigItem.createDummy(98, FlavorConfig.showDriverDataOnDashboardEnabled()));
        items.add(ConfigItem.createDummy(99, FlavorConfig.showLogoutButton()));
        items.add(ConfigItem.createDummy(100, FlavorConfig.showNavDrawerHeader()));
        items.add(ConfigItem.createDummy(101, FlavorConfig.showSplashscreen()));

        return items;
    }

    /**
     * Announces a communication-state change to clients with the fixed value "1" rather than the
     * connection state, then sends navigation notification 3.
     */
    private void sendConnectionStatus() {
        StatusNotification status = new StatusNotification();
        status.setType(StatusNotification.Type.NEW_COMMUNICATION_STATE);
        status.setValue("1");

        sendToAllClients(status);
        sendNaviNotification(3);
    }

    /**
     * Writes the given id, possibly empty, to int_Driv1Id with a null source. Without DataMgr only
     * an error is logged.
     */
    private void setDriverId(String driverID) {
        IDataMgr dm = (IDataMgr) Runtime.getComponent("DataMgr");
        if (dm != null) {
            dm.setSignal("int_Driv1Id", new FvDataString("int_Driv1Id", driverID), null);
        } else {
            Trace.e("CompAppMgrBase", "DataMgr not found!");
        }
    }

    // ##################################################################################
    // ### Send Updates
    // ##################################################################################

    @Override
    public void sendDriverUpdateNotification() {
        // Throttled under the key "DRV". When it runs, clients get NEW_DRIVER_RECEIVED and the
        // navigation app gets notification 2. Many branches in trigger end here.
        Runnable runnable = new Runnable() {
            @Override
            public void run() {

                sendToAllClients(new StatusNotification(StatusNotification.Type.NEW_DRIVER_RECEIVED, "99"));
                sendNaviNotification(2);
            }
        };
        mThrottledRunner.runThrottled(runnable, "DRV");
    }

    /**
     * Throttled under its own key, so it is not merged with driver updates. The id of the
     * cancelled tour or job is passed through to clients.
     */
    @Override
    public void sendTourJobCancelledNotification(final String id) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                sendToAllClients(new StatusNotification(StatusNotification.Type.TOUR_OR_JOB_CANCELLED, id));
                sendNaviNotification(2);
            }
        };
        mThrottledRunner.runThrottled(runnable, "ORDERS_CANCEL");
    }

    @Override
    public Context getContext() {
        return mContext;
    }



    /**
     * Only workStatus is read in the shown code. A value of 4 makes the demo driver report a
     * cancelled-order critical note.
     */
    private static class DemoDriverParameters {
        final int workStatus;
        final int workStatusHourOffset;
        final int workStatusMinuteOffset;

        private DemoDriverParameters(int wStatus, int hourOffset, int minuteOffset) {
            workStatus = wStatus;
            workStatusHourOffset = hourOffset;
            workStatusMinuteOffset = minuteOffset;
        }
    }

    /**
     * The four parameter sets rotate with mDemoState % 4. For example, mDemoState 7 picks the
     * fourth set, whose work status is 4.
     */
    private Driver getDemoDriver() {
        List<DemoDriverParameters> list = new ArrayList<>();

        list.add(new DemoDriverParameters(1,    0, -53));
        list.add(new DemoDriverParameters(2,   -2, -25));
        list.add(new DemoDriverParameters(3,   -1, -27));
        list.add(new DemoDriverParameters(4,   -2, -23));

        DemoDriverParameters demoParams = list.get(mDemoState % list.size());
        return getSpecificDemoDriver(demoParams);
    }

    /**
     * Builds a complete driver from the demo holders and fixed values. As side effects it sets the
     * trailer signal to the demo trailer and sends a connection-status notification.
     */
    private Driver getSpecificDemoDriver(final DemoDriverParameters demoParams) {
        Driver driver = new Driver();
        driver.setUniqueId("99");
        driver.setMissingPermissions(getMissingPermissions());
        driver.setAppFlavor("fsk");

        // Shows the cached login name, or "n/a" when none is cached.
        String username = PreferenceManager.getDefaultSharedPreferences(mContext
                ).getString("cache.username", "n/a");

        new DrivingTime();

        driver.setName(username);
        driver.setDriverCardNumber(null);

        driver.setCustomStatus(mContext.getString(R.string.status_online));

        Calendar.getInstance();

        driver.setDrivingTimeData(getDemoDrivingData());

        String demoTrailerId = "GM-BA 2016";
        // Writes the real trailer signal, so demo mode also changes DataMgr state.
        updateTrailerIdSignal(demoTrailerId);
        Trailer newTrailer = new Trailer();
        newTrailer.setUniqueId(demoTrailerId);
        newTrailer.setName(demoTrailerId);
        newTrailer.setTabs(new ArrayList<>());
        driver.setActualTrailer(newTrailer);

        ArrayList<ListItem> list = new ArrayList<>();
        list.add(ListItem.createDummy("automatic", mContext.getString(R.string.automatic), null));
        driver.setTrailers(list);

        Vehicle actualVehicle = new Vehicle();
        actualVehicle.setUniqueId("UL-ET 1008");
        actualVehicle.setName("UL-ET 1008");
        driver.setActualVehicle(actualVehicle);

        ArrayList<HistoryItem> eventHistory = new ArrayList<>();

        // The demo tour counts as new when its status is at most 12.
        Tour actualTour = mTourHandler.getTourRenderer().createTour(null, null);
        eventHistory.add(new HistoryItem(
                new Date(), 3, actualTour.getName(),
                actualTour.getStatus() <= 12, null, null));

        HistoryItem[] alarm_hist_items = null,
                sysnote_hist_items = null,
                message_hist_items = null;

        DemoAlarms demoAlarms = getDemoAlarms();
        if (demoAlarms.getAlarms().getAlarms() != null && demoAlarms.getAlarms().getAlarms().size() > 0) {
            alarm_hist_items = new HistoryItem[demoAlarms.getAlarms().getAlarms().size()];
            int n = 0;
            for (Alarm a : demoAlarms.getAlarms().getAlarms()) {
                int icon_id = 4;
                // Demo alarm icons are mapped 1 → 5, 2 → 6, 7 → 9, 8 → 10, and any other type → 4.
                // Unlike queryCurrentDriver, this also maps type 7.
                switch (a.getType()) {
                    case 1:
                        icon_id = 5;
                        break;
                    case 2:
                        icon_id = 6;
                        break;
                    case 7:
                        icon_id = 9;
                        break;
                    case 8:
                        icon_id = 10;
                        break;
                }
                String rawText = AlarmHelper.getAlarmSummaryText(getContext(), a.getType(), a.getAsset(), a.getMessage());
                boolean is_active = a.getState() == 1;
                String summaryText = rawText.substring(0, Math.min(100, rawText.length()));
                alarm_hist_items[n++] = new HistoryItem(
                        a.getTimestamp(), icon_id, summaryText,
                        is_active, null, null);
            }
        }

        DemoSysNotes demoSysNotes = getDemoSysNotes();
        if (demoSysNotes.getSysNotes().getSysNotes() != null && demoSysNotes.getSysNotes().getSysNotes().size() > 0) {
            sysnote_hist_items = new HistoryItem[demoSysNotes.getSysNotes().getSysNotes().size()];
            int n = 0;
            for (final SystNotification sn : demoSysNotes.getSysNotes().getSysNotes()) {
                // Type 1 notes use icon 8 and all others 7. Texts are cut to 100 characters, as in
                // the live history.
                int icon_id = sn.getType() == 1 ? 8 : 7;
                boolean is_active = sn.getState() == 1;
                String rawText = sn.getMessage();
                String summaryText = rawText.substring(0, Math.min(100, rawText.length()));
                HistoryItem sysNoteHistItem = new HistoryItem(
                        sn.getTimestamp(), icon_id, summaryText,
                        is_active, null, null);
                sysnote_hist_items[n++] = sysNoteHistItem;
            }
        }

        DemoMessages demoMessages = getDemoMessages();
        // Messages are included only when messaging is enabled, since getDemoMessages returns null
        // otherwise.
        if (demoMessages != null && demoMessages.getMessages() != null && demoMessages.getMessages().size() > 0) {
            message_hist_items = new HistoryItem[demoMessages.getMessages().size()];
            int n = 0;
            for (final eu.ralvara.common.model.Message m: demoMessages.getMessages()) {
                boolean is_active = m.getState() == 1;
                String rawText = m.getContent();
                String summaryText = rawText.substring(0, Math.min(100, rawText.length()));
                HistoryItem histItem = new HistoryItem(
                        m.getCreateTime(), 1, summaryText,
                        is_active, null, null);
                message_hist_items[n++] = histItem;
            }
        }

        if (alarm_hist_items != null) eventHistory.addAll(Arrays.asList(alarm_hist_items));
        if (sysnote_hist_items != null) eventHistory.addAll(Arrays.asList(sysnote_hist_items));
        if (message_hist_items != null) eventHistory.addAll(Arrays.asList(message_hist_items));
        // Tour, alarm, note and message items are merged and sorted with the same comparator as
        // the live driver.
        Collections.sort(eventHistory, new HistoryItem.DateComparator());

        driver.setEventHistory(eventHistory);

        driver.setNumNewJobs(DemoTourRenderer.getNumNewTours());
        driver.setNumNewAlarms(getDemoAlarms().getNumNewAlarms());
        driver.setNumNewMsgs(demoMessages != null ?  demoMessages.getNumNewMessages() : 0);
        // Work status 4 reports one critical note with a fixed German text; any other status
        // reports none.
        if (demoParams.workStatus == 4) {
            // check ob Auftrag storniert
            String sysnoteOrderCancelMsgText = "Der aktive Auftrag wurde storniert!";
            int sysnoteOrderCancelSeverity = 1;
            driver.setNumNewSysNotes(getDemoSysNotes().getNumNewSysNotes(), sysnoteOrderCancelSeverity, sysnoteOrderCancelMsgText);
        }
        else {
            driver.setNumNewSysNotes(getDemoSysNotes().getNumNewSysNotes(), 0, null);
        }

        ArrayList<Task> tasks = new ArrayList<Task>();
        for (DriverTask driverTask : mDriverTasks) {
            tasks.add(driverTask.createTask());
        }
        driver.setTasks(tasks);

        // set demo config
        driver.setConfig(getConfigItems());

        // List of custom message types
        ArrayList<String> typeList = new ArrayList<>();
        typeList.add(mContext.getString(R.string.police_check));
        typeList.add(mContext.getString(R.string.break_start));
        typeList.add(mContext.getString(R.string.break_end));
        typeList.add(mContext.getString(R.string.accident));
        typeList.add(mContext.getString(R.string.customs));
        driver.setCustomMessages(typeList);

        ArrayList<ListItem> chatPartners = new ArrayList<ListItem>();
        chatPartners.add(ListItem.createDummy("1", mContext.getString(R.string.dispatch), null));
        driver.setChatPartners(chatPartners);

        driver.setTours(mTourHandler.getTourRenderer().createTourList(null));
        driver.setActualTour(mTourHandler.getTourRenderer().createTour(null, null));

        sendConnectionStatus();

        return driver;
    }

    /**
     * Returns the DRVTime component's data with an update interval of 10. When the component or
     * its data is missing, it returns an empty object flagged as a failure rather than null.
     */
    private DrivingTime getDrivingTimeData() {
        DrivingTime dt = null;

        ICompDrivingTime drvTimeComp = (ICompDrivingTime) com.torlerel.rt.core.Runtime.getComponent("DRVTime");

        if (drvTimeComp != null)
            dt = drvTimeComp.getCurrentDrivingTimeData();

        if (dt != null) {
            dt.setUpdateInterval(10);
        } else {
            /*
             * If there is no data, still return an empty object and set
             * failure flag!
             */
            dt = new DrivingTime();
            dt.setDataFailure(true);
            dt.setUpdateInterval(10);
        }

        return dt;
    }

    /**
     * Two fixed scenarios alternate with mDemoState % 2. OBU and TCO work status cycle with
     * mDemoState % 5, and the shift runs from 6 hours ago to 3 hours ahead.
     */
    private DrivingTime getDemoDrivingData() {
        DrivingTime dt = new DrivingTime();

        dt.setUpdateInterval(1);
        dt.setDataFailure(false);
        if (mDemoState%2 == 0) {
            dt.setBlockDrivingTimeLeft(160);
            dt.setDrivingTimeTodayLeft(402);
            dt.setAddDrivingTimeLeft(1);
            dt.setBlockBreakTimeLeft(45);
            dt.setRestTimeDay(660);
            dt.setRestTimeReductionLeft(1);
            dt.setSumWorkTimeToday(98);
            dt.setSumWorkTimeAndDriveToday(428);
            dt.setDrivingTimeWeekLeft(612);
            dt.setDrivingTime2WeeksLeft(1423);
            dt.setWorkTimeWeek(234);
            dt.setBlockWorkDriveUsed(133);
            dt.setBlockWorkTimeLeft(160);
            // For example, mDemoState 7 gives status 2 in both work-status fields.
            dt.setOBUWorkStatus(mDemoState%5);
            dt.setOBUWorkStatusTimestamp((new Date()).getTime());
            dt.setTCOWorkStatus(mDemoState%5);
            dt.setTcoStateSince((new Date()).getTime());
            dt.setDayWorkDrvLeft(320);
            dt.setBlockWorkDriveLeft(120);
            dt.setBlockWorkUsed(89);

            Calendar shiftStart = Calendar.getInstance();
            shiftStart.add(Calendar.HOUR_OF_DAY, -6);
            Calendar shiftEnd = Calendar.getInstance();
            shiftEnd.add(Calendar.HOUR_OF_DAY, 3);

            // Shift bounds are stored in epoch seconds, while the status timestamps above are in
            // milliseconds.
            dt.setShiftStart(shiftStart.getTimeInMillis() / 1000);
            dt.setShiftEnd(shiftEnd.getTimeInMillis() / 1000);

        } else if (mDemoState%2 == 1) {
            dt.setBlockDrivingTimeLeft(87);
            dt.setDrivingTimeTodayLeft(123);
            dt.setAddDrivingTimeLeft(0);
            dt.setBlockBreakTimeLeft(13);
            dt.setRestTimeDay(786);
            dt.setRestTimeReductionLeft(2);
            dt.setSumWorkTimeToday(156);
            dt.setSumWorkTimeAndDriveToday(574);
            dt.setDrivingTimeWeekLeft(454);
            dt.setDrivingTime2WeeksLeft(876);
            dt.setWorkTimeWeek(143);
            dt.setBlockWorkDriveUsed(183);
            dt.setBlockWorkTimeLeft(53);
            dt.setDayWorkDrvLeft(123);
            dt.setBlockWorkDriveLeft(53);
            dt.setBlockWorkUsed(0);
            dt.setOBUWorkStatus(mDemoState%5);
            dt.setOBUWorkStatusTimestamp((new Date()).getTime());
            dt.setTCOWorkStatus(mDemoState%5);
            dt.setTcoStateSince((new Date()).getTime());
            Calendar shiftStart = Calendar.getInstance();
            shiftStart.add(Calendar.HOUR_OF_DAY, -6);
            Calendar shiftEnd = Calendar.getInstance();
            shiftEnd.add(Calendar.HOUR_OF_DAY, 3);

            dt.setShiftStart(shiftStart.getTimeInMillis() / 1000);
            dt.setShiftEnd(shiftEnd.getTimeInMillis() / 1000);

        }

        return dt;
    }

    /**
     * Copies server-calculated remaining driving times into the driver's DrivingTime after a chain
     * of checks. The data block must exist, and its cleaned DriverId must equal the driver card
     * number. The calculation time must parse and be no older than a day, and both remaining times
     * must be numbers. A failed check logs and returns without changes.
     */
    private void setDriveTimes(Driver driver, FvDataList data) {
        final FvDataList fvRemainingDriveTimeData =
                data.getItem("int_RemainingDriveTimeData", FvDataList.class);
        if (fvRemainingDriveTimeData == null) {
            Trace.e("CompAppMgrBase", "setDriveTimes: fvRemainingDriveTimeData == null");
            return;
        }

        String driverId = fvRemainingDriveTimeData.getValueAsString("DriverId", null);
        if (driverId == null) {
            Trace.e("CompAppMgrBase", "setDriveTimes: driverId == null");
            return;
        }

        driverId = StringUtils.cleanMoreInvalidCharsFromString(driverId);
        if (!driverId.equals(driver.getDriverCardNumber())) {
            Trace.e("CompAppMgrBase", "setDriveTimes: driver id mismatch");
            return;
        }

        // The lookup default is the text "null", so a missing field fails the date parse below and
        // returns early. "-" is rejected explicitly.
        String SrvCalcTimeStr = fvRemainingDriveTimeData.getValueAsString(
                "SrvCalcTime", "null");
        long SrvCalcTimeSeconds = 0;
        if (SrvCalcTimeStr != null) {
            if (SrvCalcTimeStr.equals("-")) {
                Trace.e("CompAppMgrBase", "setDriveTimes: SrvCalcTime invalid");
                return;
            }

            // The calculation time is read as day.month.year hours:minutes in UTC.
            SimpleDateFormat sdfSrvCalTime = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.US);
            sdfSrvCalTime.setTimeZone(TimeZone.getTimeZone("UTC"));
            try {
                SrvCalcTimeSeconds = sdfSrvCalTime.parse(SrvCalcTimeStr).getTime() / 1000;
            } catch (Exception e) {
                Trace.e("CompAppMgrBase", "Could not parse SrvCalcTime: " + SrvCalcTimeStr, e);
                return;
            }
        }

        // Outdated means more than 86,400 s old. Example: now at 100,000 s and a calc time of
        // 13,000 s gives 100,000 − 86,400 = 13,600 > 13,000, so the data is rejected.
        if (System.currentTimeMillis() / 1000 - 86400 > SrvCalcTimeSeconds) {
            Trace.e("CompAppMgrBase", "setDriveTimes: SrvCalcTime outdated: " + SrvCalcTimeSeconds);
            return;
        }

        String RemainingDRVTimeStr = fvRemainingDriveTimeData.getValueAsString(
                "RemainingDRVTime", "null");
        long remainingDRVTime = 0L;
        if (RemainingDRVTimeStr != null) {
            if (RemainingDRVTimeStr.equals("-")) {
                Trace.e("CompAppMgrBase", "setDriveTimes: RemainingDRVTime invalid");
                return;
            }

            try {
                remainingDRVTime = Long.valueOf(RemainingDRVTimeStr);
            } catch (Exception e) {
                Trace.e("CompAppMgrBase", "Could not convert RemainingDRVTime=" + RemainingDRVTimeStr + " to Long", e);
                return;
            }
        }

        String RemainingDRVTimeUntilBreak = fvRemainingDriveTimeData.getValueAsString(
                "RemainingDRVTimeUntilBreak", "null");
        long remainingDRVTimeUntilBreak = 0L;
        if (RemainingDRVTimeUntilBreak != null) {
            if (RemainingDRVTimeUntilBreak.equals("-")) {
                Trace.e("CompAppMgrBase", "setDriveTimes: RemainingDRVTimeUntilBreak invalid");
                return;
            }

            try {
                remainingDRVTimeUntilBreak = Long.valueOf(RemainingDRVTimeUntilBreak);
            } catch (Exception e) {
                Trace.e("CompAppMgrBase", "Could not convert RemainingDRVTimeUntilBreak=" +
                        RemainingDRVTimeUntilBreak + " to Long", e);
                return;
            }
        }

        DrivingTime dt = driver.getDrivingTimeData();
        if (dt != null) {
            // The cast binds to remainingDRVTime before the multiplication, so the stored value is
            // the remaining time times 60. The time until the break is stored unchanged.
            dt.setDrivingTimeTodayLeft((int) remainingDRVTime * 60);
            dt.setBlockDrivingTimeLeft((int) remainingDRVTimeUntilBreak);
        }
    }

    /**
     * Two scenarios by mDemoState % 2: red lamp at standstill, or yellow lamp at speed 42. Both
     * use the same mileage, axle load and voltage.
     */
    private Ebs getDemoDataEBS() {
        Ebs ebs = new Ebs();
        ebs.setDataFailure(false);
        ebs.setSignalState(0);
        ebs.setUpdateInterval(1);
        ebs.setAssetName("GM-BA 2016");
        int mileage = 234711;
        int axleLoadSum = 9050;
        double voltageOut = 23.7;
        if (mDemoState%2 == 0) {
            ebs.setTimestamp(new Date());
            ebs.setType("WABCO EBS E");
            ebs.setMileage(mileage);
            ebs.setControlLampRed(true);
            ebs.setControlLampYellow(false);
            ebs.setAxleLoadSum(axleLoadSum);
            ebs.setVoltageOut(voltageOut);
            ebs.setLoadStatus("30%");
            ebs.setChassisNumber("12345678901234567");
            ebs.setSpeed(0);
        } else if (mDemoState%2 == 1) {
            ebs.setTimestamp(new Date());
            ebs.setType("WABCO EBS E");
            ebs.setMileage(mileage);
            ebs.setControlLampRed(false);
            ebs.setControlLampYellow(true);
            ebs.setAxleLoadSum(axleLoadSum);
            ebs.setVoltageOut(voltageOut);
            ebs.setLoadStatus("30%");
            ebs.setChassisNumber("12345678901234567");
            ebs.setSpeed(42);
        }
        else {
            final Date currentTime = new Date();
            final Date random_past_time = new Date();
            random_past_time.setTime(currentTime.getTime() - 3600 * 1000L);
            ebs.setTimestamp(random_past_time);
            ebs.setType("Eh bee es");
            ebs.setMileage(mileage);
            ebs.setControlLampRed(false);
            ebs.setControlLampYellow(true);
            ebs.setAxleLoadSum(axleLoadSum);
            ebs.setVoltageOut(9000.123);
            ebs.setLoadStatus("10%");
            ebs.setChassisNumber("K.I.T.T.");
            ebs.setSpeed(42);
        }
        return ebs;
    }

    /**
     * Demo mode answers with the demo partner and its messages; otherwise the base handler
     * answers.
     */
    @Override
    protected void handleRequestPartner(final Messenger messenger, final RequestData data, final int requestId) {
        if (FlavorConfig.isDemoModeEnabled()) {
            sendReplySuccess(messenger, getDemoPartner(), requestId);
        }
        else
            super.handleRequestPartner(messenger, data, requestId);
    }

    /**
     * In demo mode the state change is applied locally and no reply is sent.
     */
    @Override
    protected void handleChangeStatusChatMessage(final Messenger messenger, final DriverAction action, final int requestId) {
        if (FlavorConfig.isDemoModeEnabled()) {
            DemoMessages localDemoMsgs = getDemoMessages();
            if(localDemoMsgs != null)
                localDemoMsgs.handleMessageReq("setState", action);
        }
        else
            super.handleChangeStatusChatMessage(messenger, action, requestId);
    }

    /**
     * Demo deletion takes comma-separated ids from value1, again without a reply.
     */
    @Override
    protected void handleDeleteMessage(final Messenger messenger, final DriverAction action, final int requestId) {
        if (FlavorConfig.isDemoModeEnabled()) {
            DemoMessages localDemoMsgs = getDemoMessages();
            if(localDemoMsgs != null)
                localDemoMsgs.handleMessageReq("delete", action);
        }
        else
            super.handleDeleteMessage(messenger, action, requestId);
    }

    /**
     * Outside demo mode this goes straight to the messages handler, not to the base class.
     */
    @Override
    protected void handleDeleteAllMessages(final Messenger messenger, final DriverAction action, final int requestId) {
        if (FlavorConfig.isDemoModeEnabled()) {
            DemoMessages localDemoMsgs = getDemoMessages();
            if(localDemoMsgs != null)
                localDemoMsgs.handleMessageReq("deleteAll", action);
        }
        else
            mMessagesHandler.handleDeleteAllMessages();
    }

    /**
     * Demo EBS data, or the base handler.
     */
    @Override
    protected void handleRequestEbs(final Messenger messenger, final RequestData data, int requestId) {
        Trace.d("CompAppMgrBase", "APP: -> RequestData: EBS");
        if (FlavorConfig.isDemoModeEnabled()) {
            Ebs record = getDemoDataEBS();
            sendReplySuccess(messenger, record, requestId);
        }
        else
            super.handleRequestEbs(messenger, data, requestId);
    }

    @Override
    protected void handleRequestTPMS(final Messenger messenger, final RequestData data, int requestId) {
        if (FlavorConfig.isDemoModeEnabled()) {
            sendReplySuccess(messenger, getDemoDataTPMS(), requestId);
        }
        else
            super.handleRequestTPMS(messenger, data, requestId);
    }




    // Builds demo TPMS data; mDemoState selects one of several fixed scenarios.
    private TPMS getDemoDataTPMS() {
        // mDemoState % 7 chooses the scenario. 0 gives eight tires and 1 twelve. 2 gives twelve
        // and 3 twenty. 4 to 6 give no tire list but an airsave state.
        TPMS tpmsData = new TPMS();
        tpmsData.setDataFailure(false);
        tpmsData.setSignalState(0);
        tpmsData.setUpdateInterval(1);
        TPMS.TpmsSetPressures setPressures = new TPMS.TpmsSetPressures();
        // The same five set pressures are used in every scenario.
        setPressures.setValues(9d, 8d, 10d, 6d, 12d);
        tpmsData.setSetPressures(setPressures);
        tpmsData.setAssetName("GM-BA 2016");
        
        if (mDemoState % 7 <= 1) {

            tpmsData.setTimestamp(new Date());
            tpmsData.setTpmsState(0);
            tpmsData.setTpmsType("tpmsDemo");

            ArrayList<Tire> tires = new ArrayList<Tire>();
            tires.add(Tire.createTire(0, 1, 21.4, 9.1, 9d, 0, 2, 1, 0, true));
            tires.add(Tire.createTire(0, 2, 21.3, 9.2, 9d, 0, 2, 1, 0, true));
            tires.add(Tire.createTire(1, 1, 21d, 8.9, 9d, 0, 2, 1, 0, false));
            tires.add(Tire.createTire(1, 4, 41.1, 8.8, 9d, 1, 2, 0, 0, false));
            tires.add(Tire.createTire(2, 1, 21.2, 8.7, 9d, 0, 2, 1, 0, false));
            tires.add(Tire.createTire(2, 4, 21.3, 8.6, 9d, 0, 2, 1, 0, false));
            tires.add(Tire.createTire(3, 1, 21.4, 8.5, 9d, 0, 2, 1, 0, false));
            tires.add(Tire.createTire(3, 4, 21.5, 8.4, 9d, 0, 2, 1, 0, false));
            if (mDemoState % 7 == 1) {
                tires.add(Tire.createTire(4, 1, 21.4, 8.5, 9d, 0, 2, 1, 0, false));
                tires.add(Tire.createTire(4, 4, 21.5, 8.4, 9d, 0, 2, 1, 0, false));
                tires.add(Tire.createTire(5, 1, 21.4, 8.5, 9d, 0, 2, 1, 0, false));
                tires.add(Tire.createTire(5, 4, 21.5, 8.4, 9d, 0, 2, 1, 0, false));
            }

            tpmsData.setTires(tires);
        }
        else if (mDemoState % 7 <= 3) {
            tpmsData.setTimestamp(new Date());
            tpmsData.setTpmsState(0);
            tpmsData.setTpmsType("tpmsDemo");

            ArrayList<Tire> tires = new ArrayList<Tire>();
            tires.add(Tire.createTire(1, 1, 21d, 8.9, 9d, 0, 2, 1, 0, false));
            tires.add(Tire.createTire(1, 2, 21.1, 8.8, 9d, 0, 2, 1, 0, false));
            tires.add(Tire.createTire(1, 3, 21.2, 8.7, 9d, 0, 2, 1, 0, false));
            tires.add(Tire.createTire(1, 4, 21.3, 8.6, 9d, 0, 2, 1, 0, false));
            tires.add(Tire.createTire(2, 1, 22d,  8.5, 9d, 0, 2, 1, 8, false));
            tires.add(Tire.createTire(2, 2, 22.1, 7.9 ,9d, 1, 3, 1, 0, false));
            tires.add(Tire.createTire(2, 3, 22.2, 8.7, 9d, 0, 2, 1, 0, false));
            tires.add(Tire.createTire(2, 4, 22.3, 8.8, 9d, 0, 2, 1, 0, false));
            tires.add(Tire.createTire(3, 1, 23d, 8.9, 9d, 0, 2, 1, 0, false));
            tires.add(Tire.createTire(3, 2, 23.1, 8.8, 9d, 0, 2, 1, 0, false));
            tires.add(Tire.createTire(3, 3, 23.2, 8.4, 9d, 2, 2,  1, 4, false));
            tires.add(Tire.createTire(3, 4, 23.3, 6d,  9d, 2, 4, 1, 0, false));
            if (mDemoState % 7 == 3) {
                tires.add(Tire.createTire(4, 1, 23d, 8.9, 9d, 0, 2, 1, 0, false));
                tires.add(Tire.createTire(4, 2, 23.1, 8.8, 9d, 0, 2, 1, 0, false));
                tires.add(Tire.createTire(4, 3, 23.2, 8.4, 9d, 2, 2,  1, 4, false));
                tires.add(Tire.createTire(4, 4, 23.3, 6d,  9d, 2, 4, 1, 0, false));
                tires.add(Tire.createTire(5, 1, 23d, 8.9, 9d, 0, 2, 1, 0, false));
                tires.add(Tire.createTire(5, 2, 23.1, 8.8, 9d, 0, 2, 1, 0, false));
                tires.add(Tire.createTire(5, 3, 23.2, 8.4, 9d, 2, 2,  1, 4, false));
                tires.add(Tire.createTire(5, 4, 23.3, 6d,  9d, 2, 4, 1, 0, false));
            }

            tpmsData.setTires(tires);
        }
        if (mDemoState % 7 == 4) {
            Date d1 = new Date(System.currentTimeMillis());
            // values()[0], [1] and [2] pick AirsaveState constants by declaration order, so
            // reordering that enum changes the demo.
            AirsaveState.State s1 = AirsaveState.State.values()[0];
            AirsaveState mState1 = new AirsaveState(d1, s1);
            tpmsData.setAirsaveState(mState1);
        }
        else if (mDemoState % 7 == 5) {
            Date d2 = new Date(System.currentTimeMillis());
            AirsaveState.State s2 = AirsaveState.State.values()[1];
            AirsaveState mState2 = new AirsaveState(d2, s2);
            tpmsData.setAirsaveState(mState2);
        }
        else if (mDemoState % 7 == 6) {
            Date d3 = new Date(System.currentTimeMillis());
            AirsaveState.State s3 = AirsaveState.State.values()[2];
            AirsaveState mState3 = new AirsaveState(d3, s3);
            tpmsData.setAirsaveState(mState3);
        }

        return  tpmsData;

    }

    // -----------------------------------------------------------------------------------------------------------------
    // handleRequestBBV: answers with demo data when demo mode is enabled
    // -----------------------------------------------------------------------------------------------------------------
    @Override
    protected void handleRequestBBV(Messenger msgr, RequestData data, int requestId) {

        // The demo brake data follows mDemoState % 4; otherwise the base handler answers.
        if (FlavorConfig.isDemoModeEnabled()) {
            sendReplySuccess(msgr, getDemoDataBBV(), requestId);
        }
        else {
            super.handleRequestBBV(msgr, data, requestId);
        }

    }

    // -----------------------------------------------------------------------------------------------------------------
    // get BBV demo data
    // -----------------------------------------------------------------------------------------------------------------

    private Brakes getDemoDataBBV() {

        // mDemoState % 4 chooses the scenario. 0 and 1 give six axles on two hubs: pads of axles 1
        // to 3 take hub 1 values, and axles 4 to 6 take hub 2. 1 dates the overall and hub 2
        // timestamps a day back and marks hub 2 in initial operation. 2 and 3 give three axles on
        // hub 1, with null hub 2 values.
        Brakes brakesData = new Brakes();
        brakesData.setDataFailure(false);
        brakesData.setUpdateInterval(1);
        brakesData.setSignalState(0);
        brakesData.setAssetName("GM-BA 2016");
        Date tsNow = new Date();

        if (mDemoState % 4 == 0) {

            // ----------------------------
            // 6 Axles / both hubs 1-2
            // ----------------------------
            brakesData.setTimestamp(tsNow);
            brakesData.setHubTimestamps(tsNow, tsNow);
            brakesData.setStatus(0, 0);
            brakesData.setInitalOperation(false, false);
            brakesData.setHubsAvailable(true, true);
            brakesData.setCountAxes(6);
            brakesData.setBbvType("bbvDemo");

            ArrayList<BrakePadWear> pads = new ArrayList<BrakePadWear>();
            pads.add(BrakePadWear.createBrakePad(1, 1, 85, BrakePadWear.SensorState.noError, BrakePadWear.MobilityState.ok, BrakePadWear.ClearanceState.ok, brakesData.getStatus1(), brakesData.getInitalOperation1(), brakesData.getTimestamp1()));
            pads.add(BrakePadWear.createBrakePad(1, 2, 75, BrakePadWear.SensorState.noError, BrakePadWear.MobilityState.ok, BrakePadWear.ClearanceState.tooNarrowOrOverheated, brakesData.getStatus1(), brakesData.getInitalOperation1(), brakesData.getTimestamp1()));
            pads.add(BrakePadWear.createBrakePad(2, 1, 62, BrakePadWear.SensorState.noError, BrakePadWear.MobilityState.ok, BrakePadWear.ClearanceState.ok, brakesData.getStatus1(), brakesData.getInitalOperation1(), brakesData.getTimestamp1()));
            pads.add(BrakePadWear.createBrakePad(2, 2, 83, BrakePadWear.SensorState.noError, BrakePadWear.MobilityState.constrained, BrakePadWear.ClearanceState.ok, brakesData.getStatus1(), brakesData.getInitalOperation1(), brakesData.getTimestamp1()));
            pads.add(BrakePadWear.createBrakePad(3, 1, 91, BrakePadWear.SensorState.notConnected, BrakePadWear.MobilityState.ok, BrakePadWear.ClearanceState.ok, brakesData.getStatus1(), brakesData.getInitalOperation1(), brakesData.getTimestamp1()));
            pads.add(BrakePadWear.createBrakePad(3, 2, 98, BrakePadWear.SensorState.notConnected, BrakePadWear.MobilityState.ok, BrakePadWear.ClearanceState.ok, brakesData.getStatus1(), brakesData.getInitalOperation1(), brakesData.getTimestamp1()));
            pads.add(BrakePadWear.createBrakePad(4, 1, 80, BrakePadWear.SensorState.noError, BrakePadWear.MobilityState.ok, BrakePadWear.ClearanceState.ok, brakesData.getStatus2(), brakesData.getInitalOperation2(), brakesData.getTimestamp2()));
            pads.add(BrakePadWear.createBrakePad(4, 2, 95, BrakePadWear.SensorState.noError, BrakePadWear.MobilityState.ok, BrakePadWear.ClearanceState.ok, brakesData.getStatus2(), brakesData.getInitalOperation2(), brakesData.getTimestamp2()));
            pads.add(BrakePadWear.createBrakePad(5, 1, 37, BrakePadWear.SensorState.noError, BrakePadWear.MobilityState.ok, BrakePadWear.ClearanceState.ok, brakesData.getStatus2(), brakesData.getInitalOperation2(), brakesData.getTimestamp2()));
            pads.add(BrakePadWear.createBrakePad(5, 2, 95, BrakePadWear.SensorState.noError, BrakePadWear.MobilityState.ok, BrakePadWear.ClearanceState.ok, brakesData.getStatus2(), brakesData.getInitalOperation2(), brakesData.getTimestamp2()));
            pads.add(BrakePadWear.createBrakePad(6, 1, 78, BrakePadWear.SensorState.noError, BrakePadWear.MobilityState.ok, BrakePadWear.ClearanceState.ok, brakesData.getStatus2(), brakesData.getInitalOperation2(), brakesData.getTimestamp2()));
            pads.add(BrakePadWear.createBrakePad(6, 2, 82, BrakePadWear.SensorState.noError, BrakePadWear.MobilityState.ok, BrakePadWear.ClearanceState.ok, brakesData.getStatus2(), brakesData.getInitalOperation2(), brakesData.getTimestamp2()));

            brakesData.setBrakes(pads);


        } else if (mDemoState % 4 == 1) {

            // ----------------------------
            // 6 Axles / both hubs 1-2
            // ----------------------------
            Date tsYesterday = new Date(tsNow.getTime() - (1000*3600*24));
            brakesData.setTimestamp(tsYesterday);
            brakesData.setHubTimestamps(tsNow, tsYesterday);
            brakesData.setStatus(0, 0);
            brakesData.setInitalOperation(false, true);
            brakesData.setHubsAvailable(true, true);
            brakesData.setCountAxes(6);
            brakesData.setBbvType("bbvDemo");

            ArrayList<BrakePadWear> pads = new ArrayList<BrakePadWear>();
            pads.add(BrakePadWear.createBrakePad(1, 1, 40, BrakePadWear.SensorState.noError, BrakePadWear.MobilityState.ok, BrakePadWear.ClearanceState.ok, brakesData.getStatus1(), brakesData.getInitalOperation1(), brakesData.getTimestamp1()));
            pads.add(BrakePadWear.createBrakePad(1, 2, 75, BrakePadWear.SensorState.noError, BrakePadWear.MobilityState.ok, BrakePadWear.ClearanceState.tooNarrowOrOverheated, brakesData.getStatus1(), brakesData.getInitalOperation1(), brakesData.getTimestamp1()));
            pads.add(BrakePadWear.createBrakePad(2, 1, 62, BrakePadWear.SensorState.noError, BrakePadWear.MobilityState.ok, BrakePadWear.ClearanceState.ok, brakesData.getStatus1(), brakesData.getInitalOperation1(), brakesData.getTimestamp1()));
            pads.add(BrakePadWear.createBrakePad(2, 2, 83, BrakePadWear.SensorState.noError, BrakePadWear.MobilityState.constrained, BrakePadWear.ClearanceState.ok, brakesData.getStatus1(), brakesData.getInitalOperation1(), brakesData.getTimestamp1()));
            pads.add(BrakePadWear.createBrakePad(3, 1, 91, BrakePadWear.SensorState.notConnected, BrakePadWear.MobilityState.ok, BrakePadWear.ClearanceState.ok, brakesData.getStatus1(), brakesData.getInitalOperation1(), brakesData.getTimestamp1()));
            pads.add(BrakePadWear.createBrakePad(3, 2, 98, BrakePadWear.SensorState.notConnected, BrakePadWear.MobilityState.ok, BrakePadWear.ClearanceState.ok, brakesData.getStatus1(), brakesData.getInitalOperation1(), brakesData.getTimestamp1()));
            pads.add(BrakePadWear.createBrakePad(4, 1, 80, BrakePadWear.SensorState.noError, BrakePadWear.MobilityState.ok, BrakePadWear.ClearanceState.ok, brakesData.getStatus2(), brakesData.getInitalOperation2(), brakesData.getTimestamp2()));
            pads.add(BrakePadWear.createBrakePad(4, 2, 95, BrakePadWear.SensorState.noError, BrakePadWear.MobilityState.ok, BrakePadWear.ClearanceState.ok, brakesData.getStatus2(), brakesData.getInitalOperation2(), brakesData.getTimestamp2()));
            pads.add(BrakePadWear.createBrakePad(5, 1, 90, BrakePadWear.SensorState.noError, BrakePadWear.MobilityState.ok, BrakePadWear.ClearanceState.ok, brakesData.getStatus2(), brakesData.getInitalOperation2(), brakesData.getTimestamp2()));
            pads.add(BrakePadWear.createBrakePad(5, 2, 95, BrakePadWear.SensorState.noError, BrakePadWear.MobilityState.ok, BrakePadWear.ClearanceState.ok, brakesData.getStatus2(), brakesData.getInitalOperation2(), brakesData.getTimestamp2()));
            pads.add(BrakePadWear.createBrakePad(6, 1, 78, BrakePadWear.SensorState.noError, BrakePadWear.MobilityState.ok, BrakePadWear.ClearanceState.ok, brakesData.getStatus2(), brakesData.getInitalOperation2(), brakesData.getTimestamp2()));
            pads.add(BrakePadWear.createBrakePad(6, 2, 82, BrakePadWear.SensorState.noError, BrakePadWear.MobilityState.ok, BrakePadWear.ClearanceState.ok, brakesData.getStatus2(), brakesData.getInitalOperation2(), brakesData.getTimestamp2()));

            brakesData.setBrakes(pads);

        } else if (mDemoState % 4 == 2) {

            // ----------------------------
            // 3 Axles / one hub 1
            // ----------------------------
            brakesData.setTimestamp(tsNow);
            brakesData.setStatus(0, null);
            brakesData.setInitalOperation(false, null);
            brakesData.setHubsAvailable(true, false);
            brakesData.setCountAxes(3);
            brakesData.setBbvType("bbvDemo");

            ArrayList<BrakePadWear> pads = new ArrayList<BrakePadWear>();
            // These pads take the overall timestamp, since no hub timestamps are set in this
            // scenario.
            pads.add(BrakePadWear.createBrakePad(1, 1, 10, BrakePadWear.SensorState.noError, BrakePadWear.MobilityState.ok, BrakePadWear.ClearanceState.ok, brakesData.getStatus1(), brakesData.getInitalOperation1(), brakesData.getTimestamp()));
            pads.add(BrakePadWear.createBrakePad(1, 2, 30, BrakePadWear.SensorState.noError, BrakePadWear.MobilityState.ok, BrakePadWear.ClearanceState.ok, brakesData.getStatus1(), brakesData.getInitalOperation1(), brakesData.getTimestamp()));
            pads.add(BrakePadWear.createBrakePad(2, 1, 42, BrakePadWear.SensorState.noError, BrakePadWear.MobilityState.ok, BrakePadWear.ClearanceState.ok, brakesData.getStatus1(), brakesData.getInitalOperation1(), brakesData.getTimestamp()));
            pads.add(BrakePadWear.createBrakePad(2, 2, 40, BrakePadWear.SensorState.noError, BrakePadWear.MobilityState.constrained, BrakePadWear.ClearanceState.ok, brakesData.getStatus1(), brakesData.getInitalOperation1(), brakesData.getTimestamp()));
            pads.add(BrakePadWear.createBrakePad(3, 1, 61, BrakePadWear.SensorState.noError, BrakePadWear.MobilityState.ok, BrakePadWear.ClearanceState.ok, brakesData.getStatus1(), brakesData.getInitalOperation1(), brakesData.getTimestamp()));
            pads.add(BrakePadWear.createBrakePad(3, 2, 98, BrakePadWear.SensorState.noError, BrakePadWear.MobilityState.ok, BrakePadWear.ClearanceState.ok, brakesData.getStatus1(), brakesData.getInitalOperation1(), brakesData.getTimestamp()));

            brakesData.setBrakes(pads);

        } else {

            // ----------------------------
            // 3 Axles / one hub 1
            // ----------------------------
            brakesData.setTimestamp(tsNow);
            brakesData.setStatus(0, null);
            brakesData.setInitalOperation(false, null);
            brakesData.setHubsAvailable(true, false);
            brakesData.setCountAxes(3);
            brakesData.setBbvType("bbvDemo");

            ArrayList<BrakePadWear> pads = new ArrayList<BrakePadWear>();
            pads.add(BrakePadWear.createBrakePad(1, 1, 85, BrakePadWear.SensorState.noError, BrakePadWear.MobilityState.ok, BrakePadWear.ClearanceState.ok, brakesData.getStatus1(), brakesData.getInitalOperation1(), brakesData.getTimestamp()));
            pads.add(BrakePadWear.createBrakePad(1, 2, 75, BrakePadWear.SensorState.noError, BrakePadWear.MobilityState.ok, BrakePadWear.ClearanceState.tooWide, brakesData.getStatus1(), brakesData.getInitalOperation1(), brakesData.getTimestamp()));
            pads.add(BrakePadWear.createBrakePad(2, 1, 42, BrakePadWear.SensorState.noError, BrakePadWear.MobilityState.constrained, BrakePadWear.ClearanceState.ok, brakesData.getStatus1(), brakesData.getInitalOperation1(), brakesData.getTimestamp()));
            pads.add(BrakePadWear.createBrakePad(2, 2, 20, BrakePadWear.SensorState.noError, BrakePadWear.MobilityState.stuck, BrakePadWear.ClearanceState.tooNarrowOrOverheated, brakesData.getStatus1(), brakesData.getInitalOperation1(), brakesData.getTimestamp()));
            pads.add(BrakePadWear.createBrakePad(3, 1, 3, BrakePadWear.SensorState.noError, BrakePadWear.MobilityState.ok, BrakePadWear.ClearanceState.ok, brakesData.getStatus1(), brakesData.getInitalOperation1(), brakesData.getTimestamp()));
            pads.add(BrakePadWear.createBrakePad(3, 2, null, BrakePadWear.SensorState.disrupted, BrakePadWear.MobilityState.ok, BrakePadWear.ClearanceState.ok, brakesData.getStatus1(), brakesData.getInitalOperation1(), brakesData.getTimestamp()));

            brakesData.setBrakes(pads);
        }

        return brakesData;
    }




	/**
	 * Builds demo temperatures, with ranges from the TempRanges component. mDemoState % 4 chooses
	 * one of four sets. 0 is one trailer with four sensors and 1 is one trailer with six sensors
	 * and low fuel. 2 is truck plus trailer, and 3 is truck plus trailer with the trailer on
	 * reader index 1.
	 */
	private Temperatures getDemoDataTemperature() {
		
	    Temperatures temperatures = new Temperatures();
	    temperatures.setDataFailure(false);
	    temperatures.setSignalState(0);
	    temperatures.setUpdateInterval(1);
		
		ITemperatureRanges tempRanges = (ITemperatureRanges) com.torlerel.rt.core.Runtime.getComponent("TempRanges");
		
		if(tempRanges != null) {
			List<TemperatureRange> trs = tempRanges.getRanges();
			// Without the component the set carries no ranges, and each sensor's range stays null.
			temperatures.setTemperatureRanges(trs.toArray(new TemperatureRange[trs.size()]));
		}

		TemperatureAsset[] assets = null;
		
		if(mDemoState % 4 == 0) {
		    assets = new TemperatureAsset[1];
		    
		    assets[0] = new TemperatureAsset();
		    assets[0].setDoorStatusOpen(new Boolean [] { true, false, true });
		    assets[0].setTemperatureIndex(1);
		    assets[0].setAssetType("Trailer");
		    assets[0].setAssetName("GM-BA 2016");
            assets[0].setAssetId("12345");
		    assets[0].setAssetReaderIdx(0);
		    assets[0].setTimestamp(new Date());
		    assets[0].setTimestampCoolUnit(new Date());
			assets[0].setIsTemperatureLocalData(true);
		    TemperatureSensor temperatureSensors [] = new TemperatureSensor[6];
			temperatureSensors[0] = new TemperatureSensor(1);
            temperatureSensors[0].setTemperature(-12.4);
		    temperatureSensors[1] = new TemperatureSensor(2);
		    temperatureSensors[1].setTemperature(-2.5);
		    temperatureSensors[2] = new TemperatureSensor(3);
		    temperatureSensors[2].setTemperature(-2.1);
		    temperatureSensors[3] = new TemperatureSensor(4);
		    temperatureSensors[3].setTemperature(8.7);
		    // Null entries model unused sensor slots, which the range loop below skips.
		    temperatureSensors[4] = null;
		    temperatureSensors[5] = null;
		    assets[0].setTemperatureSensors(temperatureSensors);
			assets[0].setFuelLevel(62.0);
		    assets[0].setAmbientTemperature(12.2);
			assets[0].setSetPoints(new Double[]  { 20.0, 10.0 } );
			assets[0].setSupplyAirTemperatures(new Double [] { 21.0, 21.0, 21.0, 21.0 } );
			assets[0].setReturnAirTemperatures(new Double [] { 22.0, 23.0, -5.0, -11.0 } );
			assets[0].setEvaporatorTemperatures(new Double [] { 22.0, 22.0, -5.0, -10.0} );
			assets[0].setCoolUnitActive(true);
			assets[0].setPowerElectric(false);
			assets[0].setRunContinuous(true);
			assets[0].setOperatingModes(new Integer [] { 0, 1, 2 } );
			assets[0].setDurations(42, 9001, 11);
			
			ArrayList<String> c15 = new ArrayList<String>();
			c15.add("c16");
			ArrayList<String> c11 = new ArrayList<String>();
			c11.add("c11");
			c11.add("c12");
			ArrayList<String> c3 = new ArrayList<String>();
			c3.add("c3");
			
			assets[0].setErrorMsgs(c15, c11, c3);
		}
		else if(mDemoState % 4 == 1){
			assets = new TemperatureAsset[1];
			assets[0] = new TemperatureAsset();
		    assets[0].setTemperatureIndex(1);
		    assets[0].setAssetType("Trailer");
		    assets[0].setAssetName("GM-BA 2016");
            assets[0].setAssetId("12345");
		    assets[0].setAssetReaderIdx(0);
		    assets[0].setTimestamp(new Date());
		    assets[0].setTimestampCoolUnit(new Date());
		    TemperatureSensor temperatureSensors [] = new TemperatureSensor[6];
			temperatureSensors[0] = new TemperatureSensor(1);
			temperatureSensors[0].setTemperature(-12.4);
		    temperatureSensors[1] = new TemperatureSensor(2);
		    temperatureSensors[1].setTemperature(-2.5);
		    temperatureSensors[2] = new TemperatureSensor(3);
		    temperatureSensors[2].setTemperature(-2.1);
		    temperatureSensors[3] = new TemperatureSensor(4);
		    temperatureSensors[3].setTemperature(8.7);
		    temperatureSensors[4] = new TemperatureSensor(5);
		    temperatureSensors[4].setTemperature(4.6);
		    temperatureSensors[5] = new TemperatureSensor(6);
		    temperatureSensors[5].setTemperature(2.9);
		    assets[0].setTemperatureSensors(temperatureSensors);
		    assets[0].setFuelLevel(8.0);
		    assets[0].setAmbientTemperature(12.2);
			assets[0].setSetPoints(new Double [] { 20.0, 10.0, -5.0, -10.0 } );
			assets[0].setSupplyAirTemperatures(new Double [] { 21.0, 21.0, null } );
			assets[0].setReturnAirTemperatures(new Double [] { null, 23.0, null } );
			assets[0].setEvaporatorTemperatures(new Double [] { 22.0, 22.0, null } );
			assets[0].setCoolUnitActive(false);
			assets[0].setPowerElectric(true);
			assets[0].setRunContinuous(false);
			assets[0].setOperatingModes(new Integer [] { null, 1, null } );
			assets[0].setDurations(42, 9001, 11);
			ArrayList<String> c15 = new ArrayList<String>();
			c15.add("c16");
			ArrayList<String> c11 = new ArrayList<String>();
			c11.add("c11");
			c11.add("c12");
			ArrayList<String> c3 = new ArrayList<String>();
			c3.add("c3");
			assets[0].setErrorMsgs(c15, c11, c3);
		} else if(mDemoState % 4 == 2){
			assets = new TemperatureAsset[2];

			assets[0] = new TemperatureAsset();
		    assets[0].setTemperatureIndex(1);
		    assets[0].setAssetType("Truck");
		    assets[0].setAssetName("UL-ET 1008");
            assets[0].setAssetId("123456");
		    assets[0].setAssetReaderIdx(0);
		    assets[0].setTimestamp(new Date());
		    assets[0].setTimestampCoolUnit(new Date());
		    TemperatureSensor temperatureSensors [] = new TemperatureSensor[6];
		    temperatureSensors[0] = new TemperatureSensor(1);
			temperatureSensors[0].setTemperature(-12.4);
		    temperatureSensors[1] = new TemperatureSensor(2);
		    temperatureSensors[1].setTemperature(-2.5);
		    temperatureSensors[2] = new TemperatureSensor(3);
		    temperatureSensors[2].setTemperature(-2.1);
		    temperatureSensors[3] = new TemperatureSensor(4);
		    temperatureSensors[3].setTemperature(8.7);
		    temperatureSensors[4] = new TemperatureSensor(5);
		    temperatureSensors[4].setTemperature(4.6);
		    temperatureSensors[5] = new TemperatureSensor(6);
		    temperatureSensors[5].setTemperature(2.9);
		    assets[0].setTemperatureSensors(temperatureSensors);
		    assets[0].setFuelLevel(null);
		    assets[0].setAmbientTemperature(12.2);
			assets[0].setSetPoints(new Double [] { 20.0, 10.0, -5.0, -10.0 } );
			assets[0].setSupplyAirTemperatures(new Double [] { 21.0, 21.0, 21.0, 21.0 } );
			assets[0].setReturnAirTemperatures(new Double [] { 22.0, 23.0, -5.0, -11.0 } );
			assets[0].setEvaporatorTemperatures(new Double [] { 22.0, 22.0, -5.0, -10.0} );
			assets[0].setCoolUnitActive(false);
			assets[0].setPowerElectric(false);
			assets[0].setRunContinuous(false);
			assets[0].setOperatingModes(new Integer [] { 0, 1, 2} );
			assets[0].setDurations(42, 9001, 11);
			ArrayList<String> c15 = new ArrayList<String>();
			c15.add("c16");
			ArrayList<String> c11 = new ArrayList<String>();
			c11.add("c11");
			c11.add("c12");
			ArrayList<String> c3 = new ArrayList<String>();
			c3.add("c3");
			assets[0].setErrorMsgs(c15, c11, c3);
			
			assets[1] = new TemperatureAsset();
		    assets[1].setTemperatureIndex(2);
		    assets[1].setAssetType("Trailer");
		    assets[1].setAssetName("GM-BA 2016");
            assets[1].setAssetId("12345");
		    assets[1].setAssetReaderIdx(0);
		    assets[1].setTimestamp(new Date());
		    assets[1].setTimestampCoolUnit(new Date());
		    TemperatureSensor temperatureSensors1 [] = new TemperatureSensor[6];
			temperatureSensors1[0] = new TemperatureSensor(1);
			temperatureSensors1[0].setTemperature(-12.4);
		    temperatureSensors1[1] = new TemperatureSensor(2);
		    temperatureSensors1[1].setTemperature(-2.5);
		    temperatureSensors1[2] = new TemperatureSensor(3);
		    temperatureSensors1[2].setTemperature(-2.1);
		    temperatureSensors1[3] = new TemperatureSensor(4);
		    temperatureSensors1[3].setTemperature(8.7);
		    temperatureSensors1[4] = null;
		    temperatureSensors1[5] = null;
		    assets[1].setTemperatureSensors(temperatureSensors1);
		    assets[1].setFuelAbsolute(42.0);
			assets[1].setCoolUnitActive(true);
		}
		else {
			assets = new TemperatureAsset[2];

		assets[0] = new TemperatureAsset();
	    assets[0].setTemperatureIndex(1);
	    assets[0].setAssetType("Truck");
	    assets[0].setAssetName("UL-ET 1008");
        assets[0].setAssetId("123456");
	    assets[0].setAssetReaderIdx(0);
	    assets[0].setTimestamp(new Date());
	    assets[0].setTimestampCoolUnit(new Date());
	    TemperatureSensor temperatureSensors [] = new TemperatureSensor[6];
	    temperatureSensors[0] = new TemperatureSensor(1);
		temperatureSensors[0].setTemperature(-12.4);
	    temperatureSensors[1] = new TemperatureSensor(2);
	    temperatureSensors[1].setTemperature(-2.5);
	    temperatureSensors[2] = new TemperatureSensor(3);
	    temperatureSensors[2].setTemperature(-2.1);
	    temperatureSensors[3] = new TemperatureSensor(4);
	    temperatureSensors[3].setTemperature(8.7);
	    temperatureSensors[4] = null;
	    temperatureSensors[5] = null;
	    assets[0].setTemperatureSensors(temperatureSensors);
	    assets[0].setFuelLevel(100.0);
	    assets[0].setAmbientTemperature(12.2);
		assets[0].setSetPoints(new Double [] { 20.0, 10.0, -5.0, -10.0 } );
		assets[0].setSupplyAirTemperatures(new Double [] { 21.0, 21.0, 21.0, 21.0 } );
		assets[0].setReturnAirTemperatures(new Double [] { 22.0, 23.0, -5.0, -11.0 } );
		assets[0].setEvaporatorTemperatures(new Double [] { 22.0, 22.0, -5.0, -10.0} );
		assets[0].setCoolUnitActive(false);
		assets[0].setPowerElectric(false);
		assets[0].setRunContinuous(false);
		assets[0].setOperatingModes(new Integer [] { 0, 1, 2} );
		assets[0].setDurations(42, 9001, 11);
		ArrayList<String> c15 = new ArrayList<String>();
		c15.add("c16");
		ArrayList<String> c11 = new ArrayList<String>();
		c11.add("c11");
		c11.add("c12");
		ArrayList<String> c3 = new ArrayList<String>();
		c3.add("c3");
		assets[0].setErrorMsgs(c15, c11, c3);
		
		assets[1] = new TemperatureAsset();
	    assets[1].setTemperatureIndex(2);
	    assets[1].setAssetType("Trailer");
	    assets[1].setAssetName("GM-BA 2016");
        assets[1].setAssetId("12345");
	    assets[1].setAssetReaderIdx(1);
	    assets[1].setTimestamp(new Date());
	    assets[1].setTimestampCoolUnit(new Date());
	    TemperatureSensor temperatureSensors1 [] = new TemperatureSensor[6];
		temperatureSensors1[0] = new TemperatureSensor(1);
		temperatureSensors1[0].setTemperature(-12.4);
	    temperatureSensors1[1] = new TemperatureSensor(2);
	    temperatureSensors1[1].setTemperature(-2.5);
	    temperatureSensors1[2] = new TemperatureSensor(3);
	    temperatureSensors1[2].setTemperature(-2.1);
	    temperatureSensors1[3] = new TemperatureSensor(4);
	    temperatureSensors1[3].setTemperature(8.7);
	    temperatureSensors1[4] = new TemperatureSensor(5);
	    temperatureSensors1[4].setTemperature(4.6);
	    temperatureSensors1[5] = new TemperatureSensor(6);
	    temperatureSensors1[5].setTemperature(2.9);
	    assets[1].setTemperatureSensors(temperatureSensors1);
	    assets[1].setFuelAbsolute(142.0);
		}
		
	    // attach the configured range to each sensor; sensor numbers run on across readers, 6 per reader
	    if(assets != null && assets.length > 0) {
	    	for(TemperatureAsset asset : assets) {
	    		TemperatureSensor[] sensors = asset.getTemperatureSensors();
	    		// The sensor number is reader index * 6 + k: reader 1, slot 3 gives 9. Every demo
	    		// asset has a six-slot sensor array, which this loop needs.
	    		for(int k = 1; k <= 6; k++) {
	    			TemperatureSensor s = sensors[ k - 1 ];
	    			if(s != null) {
	    				TemperatureRange tr = (tempRanges != null) 
	    						? tempRanges.getTemperatureRange(asset.getAssetName(), asset.getAssetReaderIdx() * 6 + k)
	    						: null;
	    				s.setTemperatureRange(tr);
	    			}
	    		}
	    	}
	    }
	    
	    temperatures.setAssets(assets);
	    
        return temperatures;
	}

	/**
	 * Demo mode replies with the current demo temperatures; otherwise the base handler answers.
	 */
	@Override
	protected void handleRequestTemperatures(Messenger replyTo, RequestData requestData, int msgId) {
		
		Trace.d("CompAppMgrBase", "APP: -> RequestData: Temperatures");
		
		if(FlavorConfig.isDemoModeEnabled()) {
			sendReplySuccess(replyTo, getDemoDataTemperature(), msgId);
		} else {
			super.handleRequestTemperatures(replyTo, requestData, msgId);
		}
	}
	
	/**
	 * Reads the timestamp text at int_RTMP_DataT1/179 and parses it. A missing item or bad format
	 * is logged and gives null.
	 */
	private Date getTemperatureTimestamp(FvDataList list) {
		try {
			String t = list.findItemOrThrow("int_RTMP_DataT1/179", FvDataString.class).mValue;
			return DateTimeUtils.parseMachineReadableDateTime(t);
		} catch (FvDataException | ParseException e) {
			Trace.e("CompAppMgrBase", "Could not extract temperature timestamp from: " + list, e);
		}
		
		return null;
	}

	/**
	 * Acts only in demo mode. "request_alarm_notification" rebuilds the alarms including the
	 * navigation alarm and sends a throttled new-alarm notification. Any other value advances
	 * mDemoState and resets alarms, notes and messages, so all demo data moves to the next
	 * scenario.
	 */
	@Override
	protected void handleRequestDemoToggle(Messenger replyTo, DriverAction action, int msgId) {
		if(FlavorConfig.isDemoModeEnabled()) {
		    Trace.d("CompAppMgrBase", "APP: -> handleRequestDemoToggle");
			String type2 = action.getValue1();
			if("request_alarm_notification".equals(type2)) {
				getDemoAlarms().addAlarm();
				
				mThrottledRunner.runThrottled(new Runnable() {
					@Override
	                public void run() {
		        		sendToAllClients(
		        				new StatusNotification(StatusNotification.Type.NEW_ALARM_RECEIVED, "99"));
	                }				
				}, "ALARM");				
			} else {
	    	    mDemoState++;

	    	    getDemoAlarms().resetAlarms(false);
				// Reset after the increment because the note list depends on mDemoState % 4.
				getDemoSysNotes().resetSysNotes();
				
				DemoMessages demoMessages = getDemoMessages();
				if(demoMessages != null)
					demoMessages.resetMessages();
				

	    	    sendDriverUpdateNotification();
			}
		}
	}

	@Override
    protected void handleRequestAlarms(Messenger replyTo, RequestData requestData, int msgId) {
        Trace.d("CompAppMgrBase", "APP: -> RequestData: Alarms");
		if(FlavorConfig.isDemoModeEnabled()) {
			sendReplySuccess(replyTo, getDemoAlarms().getAlarms(), msgId);
		} else {
			super.handleRequestAlarms(replyTo, requestData, msgId);
		}
	}

	@Override
    protected void handleRequestSysNotifications(Messenger replyTo, RequestData requestData, int msgId) {
        Trace.d("CompAppMgrBase", "APP: -> RequestData: SysNotifications");
		if(FlavorConfig.isDemoModeEnabled()) {
			sendReplySuccess(replyTo, getDemoSysNotes().getSysNotes(), msgId);
		} else {
			super.handleRequestSysNotifications(replyTo, requestData, msgId);
		}
	}
	

	/**
	 * Demo mode only stores the flag: "request_alarms_on" enables it, and any other value disables
	 * it. No reply is sent in demo mode.
	 */
	@Override
	protected void handleToggleIGurtAlarms(Messenger replyTo, DriverAction action, int msgId) {
		Trace.d("CompAppMgrBase", "APP: -> handleToggleIGurtAlarms");
		if(FlavorConfig.isDemoModeEnabled()) {
			mDemoModeIgurtsAlarmsEnabled = "request_alarms_on".equals(action.getValue1());
		} else {
			super.handleToggleIGurtAlarms(replyTo, action, msgId);
		}
	}
	
	@Override
	protected void handleRequestIGurts(Messenger replyTo, RequestData requestData, int msgId) {
        Trace.d("CompAppMgrBase", "APP: -> RequestData: iGurts");
		if(FlavorConfig.isDemoModeEnabled()) {
			sendReplySuccess(replyTo, getDemoDataIGurt(), msgId);
		} else {	
			super.handleRequestIGurts(replyTo, requestData, msgId);
		}
	}
	





    /**
     * Builds eleven demo devices whose last-connected times are today from 06:00 to 06:10, local
     * time. mDemoState % 4 picks one of four value sets. The first and last device carry a record
     * time 30 minutes old, against a 5-minute timeout.
     */
    private IGurts getDemoDataIGurt() {
        IGurts igurts = new IGurts();
        Date lastTimeConnectedDate;
        Date lastTimeConnectedDate1, lastTimeConnectedDate2, lastTimeConnectedDate3;
        Date lastTimeConnectedDate4, lastTimeConnectedDate5, lastTimeConnectedDate6;
        Date lastTimeConnectedDate7, lastTimeConnectedDate8, lastTimeConnectedDate9;
        Date lastTimeConnectedDate10;
        int offset1 = 1;
        igurts.setUpdateInterval(offset1);
        // 5 * 60 * 1000 = 300,000 ms.
        igurts.setTimeoutInterval(5 * 60 * 1000L);

        igurts.setAlarmsEnabled(mDemoModeIgurtsAlarmsEnabled);

        lastTimeConnectedDate = new Date();
        lastTimeConnectedDate.setHours(6);
        lastTimeConnectedDate.setMinutes(0);

        lastTimeConnectedDate1 = new Date();
        lastTimeConnectedDate1.setHours(6);
        lastTimeConnectedDate1.setMinutes(1);

        lastTimeConnectedDate2 = new Date();
        lastTimeConnectedDate2.setHours(6);
        lastTimeConnectedDate2.setMinutes(2);

        lastTimeConnectedDate3 = new Date();
        lastTimeConnectedDate3.setHours(6);
        lastTimeConnectedDate3.setMinutes(3);

        lastTimeConnectedDate4 = new Date();
        lastTimeConnectedDate4.setHours(6);
        lastTimeConnectedDate4.setMinutes(4);

        lastTimeConnectedDate5 = new Date();
        lastTimeConnectedDate5.setHours(6);
        lastTimeConnectedDate5.setMinutes(5);

        lastTimeConnectedDate6 = new Date();
        lastTimeConnectedDate6.setHours(6);
        lastTimeConnectedDate6.setMinutes(6);

        lastTimeConnectedDate7 = new Date();
        lastTimeConnectedDate7.setHours(6);
        lastTimeConnectedDate7.setMinutes(7);

        lastTimeConnectedDate8 = new Date();
        lastTimeConnectedDate8.setHours(6);
        lastTimeConnectedDate8.setMinutes(8);

        lastTimeConnectedDate9 = new Date();
        lastTimeConnectedDate9.setHours(6);
        lastTimeConnectedDate9.setMinutes(9);

        lastTimeConnectedDate10 = new Date();
        lastTimeConnectedDate10.setHours(6);
        lastTimeConnectedDate10.setMinutes(10);
        long nowMillis = new Date().getTime();
        long myTime = 30 * 60 * 1000;
        final Date oldRecord = new Date(nowMillis - myTime);

        // The same modulo as the iGurt entry in the mDemoState field comment; the later branches
        // test mDemoState % 4 directly.
        int state = mDemoState % 4;
        if (state == 0) {
            final ArrayList<IGurt> gurtList = new ArrayList<IGurt>();
            final IGurt gurtSA = new IGurt("65-B7-8A", "12345", 0, 130, 66, 95, oldRecord, lastTimeConnectedDate, false);
            gurtList.add(gurtSA);
            final IGurt gurtSB = new IGurt("33-F8-A2", "12346", 500, 500, 70, 42, new Date(), lastTimeConnectedDate1, false);
            gurtList.add(gurtSB);
            final IGurt gurtSC = new IGurt("AC-C5-04", "12347", 182, 200, 57, 78, new Date(), lastTimeConnectedDate2, false);
            gurtList.add(gurtSC);
            final IGurt gurtSD = new IGurt("CD-A2-03", "12348", 220, 245, 87, 80, new Date(), lastTimeConnectedDate3, false);
            gurtList.add(gurtSD);
            final IGurt gurtSE = new IGurt("D7-66-36", "12349", 62, 100, 90, 30, new Date(), lastTimeConnectedDate4, false);
            gurtList.add(gurtSE);
            final IGurt gurtSF = new IGurt("B1-24-E7", "12350", 320, 320, 85, 10, new Date(), lastTimeConnectedDate5, false);
            gurtList.add(gurtSF);
            final IGurt gurtSG = new IGurt("FF-D7-F0", "12351", 450, 455, 42, 34, new Date(), lastTimeConnectedDate6, false);
            gurtList.add(gurtSG);
            final IGurt gurtSH = new IGurt("E9-E3-D5", "12352", 80, 60, 56, 77, new Date(), lastTimeConnectedDate7, false);
            gurtList.add(gurtSH);
            final IGurt gurtSI = new IGurt("1C-C9-73", "12353", 287, 322, 46, 52, new Date(), lastTimeConnectedDate8, false);
            gurtList.add(gurtSI);
            final IGurt gurtSJ = new IGurt("3B-19-1F", "12354", 140, 160, 58, 40, new Date(), lastTimeConnectedDate9, false);
            gurtList.add(gurtSJ);
            final IGurt gurtSK = new IGurt("8A-77-B6", "12355", 220, 280, 40, 90, oldRecord, lastTimeConnectedDate10, false);
            gurtList.add(gurtSK);
            igurts.setIGurts(gurtList);
        } else if (mDemoState % 4 == 1) {
            final ArrayList<IGurt> gurtList = new ArrayList<IGurt>();
            final IGurt gurtSA = new IGurt("65-B7-8A", "12345", 100, 130, 66, 95, oldRecord, lastTimeConnectedDate, false);
            gurtList.add(gurtSA);
            final IGurt gurtSB = new IGurt("33-F8-A2", "12346", 176, 180, 70, 42, new Date(), lastTimeConnectedDate1, false);
            gurtList.add(gurtSB);
            final IGurt gurtSC = new IGurt("AC-C5-04", "12347", 182, 200, 57, 78, new Date(), lastTimeConnectedDate2, false);
            gurtList.add(gurtSC);
            final IGurt gurtSD = new IGurt("CD-A2-03", "12348", 112, 245, 87, 80, new Date(), lastTimeConnectedDate3, true);
            gurtList.add(gurtSD);
            final IGurt gurtSE = new IGurt("D7-66-36", "12349", 62, 100, 90, 30, new Date(), lastTimeConnectedDate4, false);
            gurtList.add(gurtSE);
            final IGurt gurtSF = new IGurt("B1-24-E7", "12350", 320, 320, 85, 10, new Date(), lastTimeConnectedDate5, false);
            gurtList.add(gurtSF);
            final IGurt gurtSG = new IGurt("FF-D7-F0", "12351", 450, 455, 42, 34, new Date(), lastTimeConnectedDate6, false);
            gurtList.add(gurtSG);
            final IGurt gurtSH = new IGurt("E9-E3-D5", "12352", 60, 60, 56, 77, new Date(), lastTimeConnectedDate7, false);
            gurtList.add(gurtSH);
            final IGurt gurtSI = new IGurt("1C-C9-73", "12353", 75, 322, 46, 52, new Date(), lastTimeConnectedDate8, true);
            gurtList.add(gurtSI);
            final IGurt gurtSJ = new IGurt("3B-19-1F", "12354", 140, 160, 58, 40, new Date(), lastTimeConnectedDate9, false);
            gurtList.add(gurtSJ);
            final IGurt gurtSK = new IGurt("8A-77-B6", "12355", 130, 280, 40, 90, oldRecord, lastTimeConnectedDate10, true);
            gurtList.add(gurtSK);
            igurts.setIGurts(gurtList);
        } else if (mDemoState % 4 == 2) {
            final ArrayList<IGurt> gurtList = new ArrayList<IGurt>();
            final IGurt gurtSA = new IGurt("65-B7-8A", "12345", 90, 130, 66, 95, oldRecord, lastTimeConnectedDate, false);
            gurtList.add(gurtSA);
            final IGurt gurtSB = new IGurt("33-F8-A2", "12346", 176, 180, 70, 42, new Date(), lastTimeConnectedDate1, false);
            gurtList.add(gurtSB);
            final IGurt gurtSC = new IGurt("AC-C5-04", "12347", 182, 200, 57, 78, new Date(), lastTimeConnectedDate2, false);
            gurtList.add(gurtSC);
            final IGurt gurtSD = new IGurt("CD-A2-03", "12348", 112, 245, 87, 80, new Date(), lastTimeConnectedDate3, true);
            gurtList.add(gurtSD);
            final IGurt gurtSE = new IGurt("D7-66-36", "12349", 42, 100, 90, 30, new Date(), lastTimeConnectedDate4, false);
            gurtList.add(gurtSE);
            final IGurt gurtSF = new IGurt("B1-24-E7", "12350", 320, 320, 85, 10, new Date(), lastTimeConnectedDate5, false);
            gurtList.add(gurtSF);
            final IGurt gurtSG = new IGurt("FF-D7-F0", "12351", 450, 455, 42, 34, new Date(), lastTimeConnectedDate6, false);
            gurtList.add(gurtSG);
            final IGurt gurtSH = new IGurt("E9-E3-D5", "12352", 60, 60, 56, 77, new Date(), lastTimeConnectedDate7, false);
            gurtList.add(gurtSH);
            final IGurt gurtSI = new IGurt("1C-C9-73", "12353", 75, 322, 46, 52, new Date(), lastTimeConnectedDate8, true);
            gurtList.add(gurtSI);
            final IGurt gurtSJ = new IGurt("3B-19-1F", "12354", 140, 160, 58, 40, new Date(), lastTimeConnectedDate9, false);
            gurtList.add(gurtSJ);
            final IGurt gurtSK = new IGurt("8A-77-B6", "12355", 130, 280, 40, 90, oldRecord, lastTimeConnectedDate10, true);
            gurtList.add(gurtSK);
            igurts.setIGurts(gurtList);

        } else {
            final ArrayList<IGurt> gurtList = new ArrayList<IGurt>();
            final IGurt gurtSA = new IGurt("65-B7-8A", "12345", 92, 130, 66, 95, oldRecord, lastTimeConnectedDate, false);
            gurtList.add(gurtSA);
            final IGurt gurtSB = new IGurt("33-F8-A2", "12346", 176, 180, 70, 42, new Date(), lastTimeConnectedDate1, false);
            gurtList.add(gurtSB);
            final IGurt gurtSC = new IGurt("AC-C5-04", "12347", 182, 200, 57, 78, new Date(), lastTimeConnectedDate2, false);
            gurtList.add(gurtSC);
            final IGurt gurtSD = new IGurt("CD-A2-03", "12348", 112, 245, 87, 80, new Date(), lastTimeConnectedDate3, true);
            gurtList.add(gurtSD);
            final IGurt gurtSE = new IGurt("D7-66-36", "12349", 62, 100, 90, 30, new Date(), lastTimeConnectedDate4, false);
            gurtList.add(gurtSE);
            final IGurt gurtSF = new IGurt("B1-24-E7", "12350", 320, 320, 85, 10, new Date(), lastTimeConnectedDate5, false);
            gurtList.add(gurtSF);
            final IGurt gurtSG = new IGurt("FF-D7-F0", "12351", 450, 455, 42, 34, new Date(), lastTimeConnectedDate6, false);
            gurtList.add(gurtSG);
            final IGurt gurtSH = new IGurt("E9-E3-D5", "12352", 60, 60, 56, 77, new Date(), lastTimeConnectedDate7, false);
            gurtList.add(gurtSH);
            final IGurt gurtSI = new IGurt("1C-C9-73", "12353", 75, 322, 46, 52, new Date(), lastTimeConnectedDate8, true);
            gurtList.add(gurtSI);
            final IGurt gurtSJ = new IGurt("3B-19-1F", "12354", 140, 160, 58, 40, new Date(), lastTimeConnectedDate9, false);
            gurtList.add(gurtSJ);
            final IGurt gurtSK = new IGurt("8A-77-B6", "12355", 130, 280, 40, 90, oldRecord, lastTimeConnectedDate10, true);
            gurtList.add(gurtSK);
            igurts.setIGurts(gurtList);
        }
        return igurts;
    }

    /**
     * Always reports all OK, while the server-connection flag alternates with mDemoState % 2.
     */
    private CommunicationState getDemoCommunicationState() {
        CommunicationState state = new CommunicationState();
        state.setUniqueId("1");
        state.setAllOk(true);
        state.setConnectedToServer(mDemoState % 2 == 0);
        return state;
    }


    @Override
    public boolean isDemoModeEnabled() {
        return FlavorConfig.isDemoModeEnabled();
    }



    private DemoAlarms getDemoAlarms() {
        if(demoAlarms == null) {
            demoAlarms = new DemoAlarms();
        }
        return demoAlarms;
    }


    private DemoSysNotes getDemoSysNotes() {
        if(demoSysNotes == null) {
            demoSysNotes = new DemoSysNotes();
        }
        return demoSysNotes;
    }

    /**
     * Demo mode handles only tours, answering with DemoTourRenderer.deleteTour(). Jobs and all
     * non-demo requests go to the base class.
     */
    @Override
    protected void handleArchiveFinishedTourOrJob(final Messenger messenger,
                                                final DriverAction driverAction,
                                                final int reqId) {
        if(FlavorConfig.isDemoModeEnabled() &&
                "Tour".equals(driverAction.getValue1())) {
            sendReplySuccess(messenger, DemoTourRenderer.deleteTour(), reqId);
        } else {
            super.handleArchiveFinishedTourOrJob(messenger, driverAction, reqId);
        }
    }


    /**
     * Returns null whenever messaging is disabled, even if an instance was created earlier.
     */
    private DemoMessages getDemoMessages() {
        if(FlavorConfig.isMessagingEnabled()) {
            if(demoMessages == null) {
                demoMessages = new DemoMessages();
            }
            return demoMessages;
        } else {
            return null;
        }
    }

    /**
     * The partner gets a shallow copy of the message list, so the Message objects themselves are
     * shared with the demo holder.
     */
    private Partner getDemoPartner() {
        Partner partner = new Partner();
        partner.setName(mContext.getString(R.string.dispatch));
        partner.setUniqueId("1");

        DemoMessages data = getDemoMessages();

        if(data != null) {
            final ArrayList messages = data.getMessages();
            partner.setMessages((ArrayList) messages.clone());
        }

        return partner;
    }

    /**
     * extract driver 1 work status and clamp 15
     * @param sysNoticeDatas feature values to scan
     * @return the app work status, 0 if the work state status is invalid
     */
    private int getWorkStatus(final FvDataList sysNoticeDatas) {
        final byte typDriverWorkStateInt = 0;
        final byte typHwClampInt = 1;
        final byte typInvalidInt = -1;
        int typDriverWorkStateFd = -999;
        int typDriverWorkStateStatus = -999;
        int typHwClampStatus = -999;
        boolean typHwClampOn = false;
        byte currentState = typInvalidInt;
        // A work-state or clamp value is followed by its status element "st". The element after a
        // value sets that value's status, or 255 when it is not an "st" long. The scan stops at
        // the first unrelated element once both statuses are known.
        for (final IFvData data : sysNoticeDatas) {
            if(data.getFeature().equals("int_Driv1WorkState") && data instanceof FvDataLong) {
                typDriverWorkStateFd = (int) ((FvDataLong) data).mValue;
                currentState = typDriverWorkStateInt;
                continue;
            }
            if(data.getFeature().equals("hw_clamp15") && data instanceof FvDataLong) {
                typHwClampOn = ((FvDataLong) data).mValue != 0L;
                currentState = typHwClampInt;
                continue;
            }
            // the record following a work state or clamp value carries its status
            if(currentState == typDriverWorkStateInt) {
                if(data.getFeature().equals("st") && data instanceof FvDataLong) {
                    typDriverWorkStateStatus = (int) ((FvDataLong) data).mValue;
                } else {
                    typDriverWorkStateStatus = 255;
                }
            } else if(currentState == typHwClampInt) {
                if(data.getFeature().equals("st") && data instanceof FvDataLong) {
                    typHwClampStatus = (int) ((FvDataLong) data).mValue;
                } else {
                    typHwClampStatus = 255;
                }
            } else if(typDriverWorkStateStatus != -999 && typHwClampStatus != -999) {
                break;
            }
            currentState = typInvalidInt;
        }
        // A status of 0, or none found, counts as valid. Status 30 on the work state allows a
        // fallback: the state is still used when the clamp is off with a valid status. Example:
        // work state 3 with st 30 and clamp 0 with st 0 give the converted value of 3; the same
        // with the clamp on gives 0.
        final boolean isDriverWorkStateInvalid = (typDriverWorkStateStatus != 0) && (typDriverWorkStateStatus != -999);
        final boolean isHwClampInvalid         = (typHwClampStatus != 0) && (typHwClampStatus != -999);
        final boolean hasHwClampFd             = (typDriverWorkStateStatus == 30);
        if(isDriverWorkStateInvalid && (!hasHwClampFd || typHwClampOn || isHwClampInvalid)) {
            return 0;
        }
        return ConstantValues.workStatusTruckBoxValueToAppValue(typDriverWorkStateFd);
    }

    /**
     * Returns the first int_Driv1WorkStateTime value converted from seconds to milliseconds, so
     * 1,000 becomes 1,000,000. This happens when the next element is not a status or is a status
     * of 0. Any other status gives null.
     */
    private Long getWorkStatusTime(final FvDataList sysNoticeDatas) {
        Long typFd = null;
        int typFdStatus = -999;
        for (final IFvData data : sysNoticeDatas) {
            if (typFd == null) {
                final String feature = data.getFeature();
                if (feature.equals("int_Driv1WorkStateTime")) {
                    if (data instanceof FvDataLong) {
                        typFd = ((FvDataLong) data).mValue * 1000L;
                    }
                }
            } else {
                final String feature = data.getFeature();
                if (feature.equals("st") && data instanceof FvDataLong) {
                    typFdStatus = (int) ((FvDataLong) data).mValue;
                }
                break;
            }
        }
        if (typFd != null && (typFdStatus == 0 || typFdStatus == -999)) {
            return typFd;
        }
        return null;
    }

    /**
     * Demo variant of the sidebar widget loop. When the sidebar temperature flag is on, the widget
     * list holds only temperature types 2..7 for the demo assets. Display and refresh times come
     * from FlavorConfig, and the same cyclic search and init sweep decide which widgets are
     * broadcast.
     */
    private Intent getDemoWidgets(final Intent intent) {
        final String context = intent.getStringExtra("context");
        final int nightMode = intent.getIntExtra("daynightmode", 0);
        final boolean clear = context != null && context.equals("init");

        final int mNaviSidebarRefreshInt = FlavorConfig.getNaviSidebarRefreshInt();

        final int mNaviSidebarSwitchInt = FlavorConfig.getNaviSidebarSwitchInt();

        final Temperatures data = getDemoDataTemperature();

        // With the sidebar temperature flag off the count is 0, and no temperature widget is
        // listed.
        int demoNumTpmAssets = FlavorConfig.getNaviSidebarTemperature() ? data.getAssets().length : 0;
        final int maxAssets = 6;
        if(demoNumTpmAssets > maxAssets) {
            demoNumTpmAssets = maxAssets;
        }

        if(mNumTemperatureAssets == -1 || mNumTemperatureAssets != demoNumTpmAssets) {
            mNumTemperatureAssets = demoNumTpmAssets;
            mNaviWidgetsMaxIndexAllowed = -1;
        }

        if(mNaviWidgetsMaxIndexAllowed == -1 || clear) {
            if(FlavorConfig.getNaviSidebarTemperature()) {
                // The last index is the count minus one. For example, 3 assets
                // give 2 and an array of length 3 holding types 2, 3 and 4.
                mNaviWidgetsMaxIndexAllowed = mNumTemperatureAssets - 1;
            }

            if(mNaviWidgetsMaxIndexAllowed >= 0) {
                mNaviWidgetTypes = new int[mNaviWidgetsMaxIndexAllowed+1];

                int indexInWidgetArray = 0;

                if(FlavorConfig.getNaviSidebarTemperature()) {
                    for(int i = 0; i < demoNumTpmAssets; i++) {
                        mNaviWidgetTypes[indexInWidgetArray++] = 2+i;
                    }
                }
            }
        }

        // An index beyond the last widget restarts at 0.
        int index = intent.getIntExtra("index", 0);

        // ensure the requested index is in valid range
        if(index > mNaviWidgetsMaxIndexAllowed) {
            index = 0;
        }

        int initialIndex = -1;

        boolean widgetsLoopRunning = true;
        while(widgetsLoopRunning) {
            RemoteViews remoteViews = null;
            switch (mNaviWidgetTypes[index]) {
                case 1:
                    widgetsLoopRunning = false;
                    break;
                case 2:
                    // fall through
                case 3:
                    // fall through
                case 4:
                    // fall through
                case 5:
                    // fall through
                case 6:
                    // fall through
                case 7:
                {
                    TemperatureAsset demoModeTemperatureAsset = null;
                    try {
                        if (!data.getDataFailure() && data.getAssets() != null) {
                            // The type minus 2 is the demo asset index, so type 3 shows the second
                            // asset.
                            final int assetIndex = mNaviWidgetTypes[index] - 2;
                            demoModeTemperatureAsset = data.getAssets()[assetIndex];
                        }
                    } catch (Exception e) {
                        Trace.e("CompAppMgrBase", "handleNaviRequestWidget: error getting temperature widget data ", e);
                    }

                    if(demoModeTemperatureAsset != null || clear) {
                        remoteViews = getTemperatureRemoteViews(demoModeTemperatureAsset,
                                mNaviWidgetTypes[index] - 1, mNaviWidgetsMaxIndexAllowed+1,
                                                                index, nightMode);
                    }
                }
                break;
                default:
                    Trace.e("CompAppMgrBase", "handleNaviRequestWidget: unknown NaviWidgetTypes " +
                            "requested: "+mNaviWidgetTypes[index]+" index: "+index);
                    remoteViews = null;
                    widgetsLoopRunning = false;
            }

            if(remoteViews != null) {
                final Intent replyIntent = new Intent("com.zendazo.action.proxy.REPLY");
                replyIntent.putExtra("type",          1);
                replyIntent.putExtra("index",         index);
                replyIntent.putExtra("num_widgets",   mNaviWidgetsMaxIndexAllowed + 1);
                replyIntent.putExtra("display_time",  mNaviSidebarSwitchInt);
                replyIntent.putExtra("widget",        remoteViews);
                replyIntent.putExtra("refresh",       mNaviSidebarRefreshInt);
                if(context!=null)
                    replyIntent.putExtra("context", context);

                mContext.sendBroadcast(replyIntent, "com.zendazo.permission.NAVI_INTERFACE");
                if(initialIndex!=-1) {
                    initialIndex = -1;
                }
            } else {
                if(!clear) {
                    if (index != initialIndex) {
                        // Steps to the next index and wraps after the last one, while the first
                        // failure remembers where the search began. Example with max 1 starting at
                        // 1: 1 fails, then 0 fails, then 1 equals the start and the loop ends.
                        final int widgetIndex = (index < mNaviWidgetsMaxIndexAllowed) ? index + 1 : 0;
                        if (initialIndex == -1) {
                            initialIndex = index; // loop if we need to check all widgets
                            index = widgetIndex;
                        } else {
                            index = widgetIndex;
                        }
                    } else {
                        initialIndex = -1;
                        widgetsLoopRunning = false;
                    }
                }
            }

            if(clear && index<mNaviWidgetsMaxIndexAllowed) {
                index++;
            } else {
                if(initialIndex == -1) {
                    widgetsLoopRunning = false;
                }
            }
        }

        return null;
    }

    /**
     * Demo mode appends the message to the demo list and replies with the partner, whose list now
     * includes it.
     */
    @Override
    protected void handleChatMessage(final Messenger messenger, final DriverAction driverAction,
                                     final int reqId) {
        if(FlavorConfig.isDemoModeEnabled()) {
            DemoMessages demoMessages = getDemoMessages();
            if(demoMessages != null) {
                demoMessages.handleMessageReq("newmsg", driverAction);
            }
            sendReplySuccess(messenger, getDemoPartner(), reqId);
        } else {
            super.handleChatMessage(messenger, driverAction, reqId);
        }
    }

    /**
     * Demo alarms are changed locally, and the whole alarm list is returned.
     */
    @Override
    protected void handleAlarmReq(final Messenger messenger, final DriverAction driverAction,
                                  final int reqId) {
        Trace.d("CompAppMgrBase", "APP: -> DriverAction: AlarmRequest");
        if(FlavorConfig.isDemoModeEnabled()) {
            getDemoAlarms().handleAlarmReq(driverAction);
            sendReplySuccess(messenger, getDemoAlarms().getAlarms(), reqId);
        } else{
            super.handleAlarmReq(messenger, driverAction, reqId);
        }
    }

    /**
     * Demo notes are changed locally, and the whole note list is returned.
     */
    @Override
    protected void handleSysNotificationReq(final Messenger messenger, final DriverAction driverAction,
                                            final int reqId) {
        Trace.d("CompAppMgrBase", "APP: -> DriverAction: SysNoteRequest");
        if(FlavorConfig.isDemoModeEnabled()) {
            getDemoSysNotes().handleSysNoteReq(driverAction);
            sendReplySuccess(messenger, getDemoSysNotes().getSysNotes(), reqId);
        } else{
            super.handleSysNotificationReq(messenger, driverAction, reqId);
        }
    }


    private DemoDrivingLicenceData getDemoDrivingLicenceData() {
        if(demoDrivingLicenceData == null) {
            demoDrivingLicenceData = new DemoDrivingLicenceData();
        }
        return demoDrivingLicenceData;
    }


    private final static String TAG = "CompAppMgrBase";


    //////////////////////////////////////////////////////////////////////////
    // Log objects
    ////////////////////////////////////////////////////////////////////////////
    protected void logObject(final String prefix, Serializable msg)
    {

    }

    /**
     * Replies with BLE status plus the data for the requested type. Dashboard requests add the
     * imei and rtc signals, temp-log requests add the imei signal and the stored temperature log,
     * and state-data requests add no signals. Without the Bluetooth component the reply reports
     * BLE as not available with an update interval of 10. A null request sends nothing.
     */
    protected void handleRequestBleData(Messenger mClient, RequestData reqData, int nDataSetId)
    {
        if (reqData != null) {
            try {
                BleData bleData = null;
                IDevBtConnection btConnection = (IDevBtConnection) com.torlerel.rt.core.Runtime.getComponent("DevBtConn");
                if (btConnection != null) {
                    // Get the connected fleetdevice and bleError
                    FleetDev fleetDev = btConnection.getConnectedDevice();
                    // Without a connected device the error code is NOT_CONNECTED, whatever the
                    // device object reports itself.
                    FleetDev.ble_error_code errCode = (fleetDev != null) && fleetDev.isConnected()
                            ? fleetDev.getBleErrorCode() : FleetDev.ble_error_code.NOT_CONNECTED;
                    BleAuth bleAuth = btConnection.getBleAuth();

                    ArrayList<BtSignal> btSignals = null;
                    TempLogBLE templog = null;
                    // get appropriate data (depending on requested data type)
                    if (BleData.DataReqType.GWPRO_DASHBOARD.toString().equals(reqData.getId())) {
                        IBtSignalStore signalStore = btConnection.getSignalStore();
                        if (signalStore != null) {
                            btSignals = new ArrayList<BtSignal>();
                            BtSignal dataRec;
                            if ((dataRec = signalStore.getSignal("imei")) != null) {
                                btSignals.add(dataRec);
                            }
                            if ((dataRec = signalStore.getSignal("rtc")) != null) {
                                btSignals.add(dataRec);
                            }
                        }
                    }
                    else if (BleData.DataReqType.TEMPLOG.toString().equals(reqData.getId())) {
                        IBtSignalStore signalStore = btConnection.getSignalStore();
                        if (signalStore != null) {
                            btSignals = new ArrayList<BtSignal>();
                            BtSignal dataRec;
                            if ((dataRec = signalStore.getSignal("imei")) != null) {
                                btSignals.add(dataRec);
                            }
                        }
                        IBtTempLogStore tempStore = btConnection.getTempLogStore();
                        if (tempStore != null) {
                            templog = tempStore.getTempLog();
                        }
                    }
                    else if (BleData.DataReqType.STATEDATA.toString().equals(reqData.getId())) {
                    }

                    // create object to return
                    bleData = new BleData(btSignals, errCode, templog, fleetDev, bleAuth);
                    // Connected replies ask for an update interval of 5, unavailable ones for 10.
                    bleData.setUpdateInterval(5);
                }
                else {
                    bleData = new BleData(null, FleetDev.ble_error_code.BLE_NOT_AVAILABLE, null, null, null);
                    bleData.setUpdateInterval(10);
                }
                sendReplySuccess(mClient, bleData, nDataSetId);
            } catch (Exception e) {
                com.torlerel.rt.core.Trace.e(TAG, "handleRequestBleData: failed to get data", e);
                sendReplyFailure(mClient);
            }
        }
    }


    // DeviceMgr
    //
    protected void handleRequestDevMgrData(Messenger mClient, RequestData reqData, int nDataSetId)
    {
        // Replies with the device manager's connection data, or with null data when no manager is
        // registered.
        try {
            IFleetDevMgr devMgr = (IFleetDevMgr) com.torlerel.rt.core.Runtime.getComponent("FleetDevMgr");
            sendReplySuccess(mClient, devMgr != null ? devMgr.getDevConnData() : null, nDataSetId);
        } catch (Exception e) {
            com.torlerel.rt.core.Trace.e(TAG, "handleRequestBtDevConnData: failed to get data", e);
            sendReplyFailure(mClient);
        }
    }

    /**
     * DEV_ actions drive the fleet device manager and are answered with its current data, except
     * after a list reset. BLE_DATA_ actions drive the Bluetooth connection and are answered with a
     * BleData snapshot. That snapshot carries a temperature log only after the temp-log command.
     */
    protected void handleActionDevConn(Messenger mClient, DriverAction action, int nReqId)
    {
        if (action != null) {
            if (action.getId().startsWith("DEV_")) {
                // DeviceMgr actions (e.g. search, connect, disconnect, ...)
                IFleetDevMgr devMgr = (IFleetDevMgr) com.torlerel.rt.core.Runtime.getComponent("FleetDevMgr");
                if (devMgr != null) {
                    if (DevConnData.Cmd.DEV_CONNECT.toString().equals(action.getId())) {
                        devMgr.connectDevice(action.getValue1(), action.getValue2(), null);
                    } else if (DevConnData.Cmd.DEV_DISCONNECT.toString().equals(action.getId())) {
                        devMgr.disconnectDevice(action.getValue1(), action.getValue2(), null);
                    } else if (DevConnData.Cmd.DEV_SEARCH_START.toString().equals(action.getId())) {
                        devMgr.enableSearch(true);
                    } else if (DevConnData.Cmd.DEV_SEARCH_STOP.toString().equals(action.getId())) {
                        devMgr.enableSearch(false);
                    } else if (DevConnData.Cmd.DEV_LIST_RESET.toString().equals(action.getId())) {
                        devMgr.resetFoundDevices();
                        // no reply after a list reset
                        return;
                    }
                    // Also reached for DEV_ ids that match no command. No reply is sent when the
                    // manager returns null.
                    DevMgrData dmData = devMgr.getDevConnData();
                    if (dmData != null) {
                        sendReplySuccess(mClient, dmData, nReqId);
                    }
                }
            }
            else if (action.getId().startsWith("BLE_DATA_")) {
                // BLE data actions
                // get the accompanying data object
                IDevBtConnection btConnection = (IDevBtConnection) com.torlerel.rt.core.Runtime.getComponent("DevBtConn");
                if (btConnection != null) {
                    TempLogBLE tempLog = null;
                    if (BleData.Cmd.BLE_DATA_ENTER_PIN.toString().equals(action.getId())) {             // "Save" Pin command
                        btConnection.enterBleDataPin(action.getValue1());
                    }
                    else if (BleData.Cmd.BLE_DATA_AUTH_SET_QR.toString().equals(action.getId())) {  // "Save" Qr Data
                        btConnection.setAuthQrCode(action.getValue1());
                    }
                    else if (BleData.Cmd.BLE_DATA_AUTH_CHECK_QR.toString().equals(action.getId())) {  // "Check" Qr Data
                        btConnection.checkAuthQrCode(action.getValue1());
                    }
                    else if (BleData.Cmd.BLE_DATA_AUTH_SERVICES.toString().equals(action.getId())) {  // "Request services" command
                        btConnection.runAuthServices(action.getValue1());
                    }
                    else if (BleData.Cmd.BLE_DATA_AUTH_PIN.toString().equals(action.getId())) {  // "Change Pin" command
                        btConnection.runPinChange(action.getValue1());
                    }
                    else if (BleData.Cmd.BLE_DATA_AUTH_RESET_PINCHANGE.toString().equals(action.getId())) {  // "Reset Pin/Check status" command
                        btConnection.resetPinChange();
                    }
                    else if (BleData.Cmd.BLE_DATA_REQ_TEMPLOG.toString().equals(action.getId())) { // "TempLog" command
                        // get tempLogStore
                        IBtTempLogStore tempLogStore = btConnection.getTempLogStore();
                        if (tempLogStore != null) {
                            try {
                                // Missing bounds become 0. A non-numeric bound falls back to the
                                // store's current log.
                                long startTime = (action.getValue1() != null) ? Long.parseLong(action.getValue1()) : 0;
                                long endTime = (action.getValue2() != null) ? Long.parseLong(action.getValue2()) : 0;
                                tempLog = tempLogStore.requestTempLog(startTime, endTime);
                            } catch (Exception e) {
                                Trace.e(TAG, "handleActionDevConn: failed to parse templog request", e);
                                tempLog = tempLogStore.getTempLog();
                            }
                        }
                    }
                    // get current data
                    // Get the connected fleetdevice and bleError
                    FleetDev fleetDev = btConnection.getConnectedDevice();
                    FleetDev.ble_error_code errCode = (fleetDev != null) && fleetDev.isConnected()
                            ? fleetDev.getBleErrorCode() : FleetDev.ble_error_code.NOT_CONNECTED;
                    BleAuth bleAuth = btConnection.getBleAuth();
                    // create object to return
                    BleData bleData = new BleData(null, errCode, tempLog, fleetDev, bleAuth);
                    bleData.setUpdateInterval(5);
                    sendReplySuccess(mClient, bleData, nReqId);
                }
            }
        }
    }

    protected void handleActionDeviceConfigReportMgr(Messenger mClient, DriverAction action, int nReqId)
    {
    }

    protected void handleActionDeviceConfigMgr(Messenger mClient, DriverAction action, int nReqId)
    {
    }

    protected void handleActionMaintenance(Messenger mClient, DriverAction action, int nReqId)
    {
    }

    protected void handleNewManualVehicle(Messenger mClient, DriverAction action, int nReqId)
    {
    }

    protected void handleRequestVehicle(Messenger mClient, RequestData dataReq, int nReqId)
    {
    }

    protected void handleRequestChamber(Messenger mClient, RequestData dataReq, int nReqId)
    {
    }

    protected void handleRequestEcoresponse(Messenger mClient, RequestData dataReq, int nReqId)
    {
    }

    protected void handleRequestDeviceConfigUi(Messenger mClient, RequestData dataReq, int nReqId)
    {
    }

    protected void handleRequestDeviceConfigReportUi(Messenger mClient, RequestData dataReq, int nReqId)
    {
    }

    protected void handleRequestMaintenanceData(Messenger mClient, RequestData dataReq, int nReqId)
    {
    }

    protected void handleRequestMaintenanceParamsData(Messenger mClient, RequestData dataReq, int nReqId)
    {
    }

    protected void handleRequestMaintenanceConfigData(Messenger mClient, RequestData dataReq, int nReqId)
    {
    }

    protected void handleRequestMaintenanceSignalsData(Messenger mClient, RequestData dataReq, int nReqId)
    {
    }

    protected void handleRequestMaintenanceDiagnosticsData(Messenger mClient, RequestData dataReq, int nReqId)
    {
    }

    protected void handleRequestMaintenanceTRCalibrationData(Messenger mClient, RequestData dataReq, int nReqId)
    {
    }

    protected void handleRequestRestMacro(Messenger mClient, DriverAction action, int nReqId)
    {
    }

    ////////////////////////////////////////////////////////////////////////////
    //
    // Demo only - private inner classes for different data sets
    //
    ////////////////////////////////////////////////////////////////////////////
    private class DemoMessages {
        // message list
        private int mLastNewId = 1336;
        /**
         * Demo chat history, rebuilt by resetMessages. Ids of messages sent from the app come from
         * mLastNewId, which restarts at 1336 after each reset.
         */
        private ArrayList<eu.ralvara.common.model.Message> messages;

        /**
         * The list must exist before resetMessages clears and fills it.
         */
        DemoMessages() {
            messages = new ArrayList<eu.ralvara.common.model.Message>();
            resetMessages();
        }

        /**
         * Three fixed messages with ids 42 to 44, created 24 h, 18 h and 6 min before now.
         */
        public void resetMessages() {
            mLastNewId = 1336;
            messages.clear();
            long now = new Date().getTime();
            messages.add(eu.ralvara.common.model.Message.createInstance("42","sender","you", 1, 4, new Date(now - 86400000L), new Date(), new Date(), "Zugmaschine heute Abend vor Werkstatt abstellen.", 55));
            messages.add(eu.ralvara.common.model.Message.createInstance("43","you","sender", 1, 4, new Date(now - 64800000L), new Date(), new Date(), "Wurde erledigt", 55));
            messages.add(eu.ralvara.common.model.Message.createInstance("44","sender","you", 1, 1, new Date(now - 360000L), new Date(), new Date(), "Bitte schnellstmöglich in der Zentrale melden!", 55));

        }

        public ArrayList<eu.ralvara.common.model.Message> getMessages() {
            return messages;
        }

        /**
         * Handler for the message based requests.
         *
         * @param action the action string for the message request
         * @param value the value for the message request
         */
        void handleMessageReq(String action, DriverAction value) {
            // The value object carries the details. newmsg takes its text from value1, and
            // setState takes the id from getId and the numeric state from value2. delete takes a
            // comma-separated id list from value1. An empty action does nothing.
            if (!StringUtils.isEmpty(action)) {
                switch (action) {

                    case "newmsg":
                        // new message request (send)
                        messages.add(eu.ralvara.common.model.Message.createInstance(Integer.toString(mLastNewId++),"you","sender", 1, 4, new Date(), new Date(), new Date(), value.getValue1(), 55));
                        break;


                    case "setState":
                        // message state change request
                        int state = Integer.parseInt(value.getValue2());
                        // Integer.parseInt above throws on a missing or non-numeric state. Only
                        // state 4 is applied; any other state is ignored.
                        if (state == 4) {
                            // find record
                            eu.ralvara.common.model.Message msg = findMessage(value.getId());
                            if (msg != null) {
                                msg.setState(state);
                            }
                        }
                        break;

                    case "delete":
                        // message delete request
                        for (String nextId : StringUtils.splitAtChar(value.getValue1(), ',', 0)) {
                            // "42,44" removes two messages; unknown ids are skipped.
                            eu.ralvara.common.model.Message nextMsg = findMessage(nextId);
                            if (nextMsg != null) {
                                messages.remove(nextMsg);
                            }
                        }
                        break;

                    case "deleteAll":
                        messages.clear();
                        break;

                }
            }
        }

        /**
         * Linear search that returns the first message with the id, or null.
         */
        private eu.ralvara.common.model.Message findMessage(String uniqueId) {
            if (messages.size() > 0) {
                for (eu.ralvara.common.model.Message msg : messages) {
                    if (msg.getUniqueId().equals(uniqueId)) {
                        return msg;
                    }
                }
            }
            return null;
        }

        /**
         * Counts messages in state 1, which become the demo new-message count.
         */
        int getNumNewMessages() {
            int ret = 0;
            if (messages.size() > 0) {
                for (eu.ralvara.common.model.Message msg : messages) {
                    if (msg.getState() == 1) {
                        ret++;
                    }
                }
            }
            return ret;
        }

    }

    ////////////////////////////////////////////////////////////////////////////
    //
    // Demo only - private inner class for demo parameters
    //
    ////////////////////////////////////////////////////////////////////////////

    private class DemoDrivingLicenceData {
        private DrivingLicenceCheck drivingLicenceCheck;
        private eu.ralvara.common.model.DrivingLicenceCheck.State mCurState;

        /**
         * Starts in the tag-request state with an interval of 14 and a last check 20 days back.
         * The last check date is recomputed on every read.
         */
        DemoDrivingLicenceData() {
            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.DAY_OF_YEAR, -20);
            mCurState = DrivingLicenceCheck.State.REQUEST_TAG; // initial demo state
            drivingLicenceCheck = DrivingLicenceCheck.createDrivingLicenceCheck("3100000005474000",
                    cal.getTime(),
                    "12345",
                    mCurState,
                    14);
        }

        /**
         * mDemoState % 5 sets the last control: 0 gives none, 1 gives 5 days ago, 2 gives 12, 3
         * gives 14 and 4 gives 20.
         */
        DrivingLicenceCheck getDrivingLicenceData() {
            Calendar cal = Calendar.getInstance();
            if (mDemoState%5 == 1) {
                cal.add(Calendar.DAY_OF_YEAR, -5);
            } else if (mDemoState%5 == 2) {
                cal.add(Calendar.DAY_OF_YEAR, -12);
            } else if (mDemoState%5 == 3) {
                cal.add(Calendar.DAY_OF_YEAR, -14);
            } else if (mDemoState%5 == 4) {
                cal.add(Calendar.DAY_OF_YEAR, -20);
            }
            if (mDemoState%5 != 0) {
                drivingLicenceCheck.setLastControl(cal.getTime());
            } else {
                drivingLicenceCheck.setLastControl(null);
            }
            drivingLicenceCheck.setControlState(mCurState);

            return drivingLicenceCheck;
        }

        /**
         * Each action advances one step through REQUEST_TAG, CHECK_DATA, CONTROL_SUCCESSFUL,
         * ERROR_LICENCE_EXPIRED and ERROR_WRONG_TAG, then back to the start. The action's contents
         * are ignored.
         */
        public void handleDrivingLicenceDataAction(DriverAction action) {
            if (mCurState == DrivingLicenceCheck.State.REQUEST_TAG) {
                mCurState = DrivingLicenceCheck.State.CHECK_DATA;
            } else if (mCurState == DrivingLicenceCheck.State.CHECK_DATA) {
                mCurState = DrivingLicenceCheck.State.CONTROL_SUCCESSFUL;
            } else if (mCurState == DrivingLicenceCheck.State.CONTROL_SUCCESSFUL) {
                mCurState = DrivingLicenceCheck.State.ERROR_LICENCE_EXPIRED;
            } else if (mCurState == DrivingLicenceCheck.State.ERROR_LICENCE_EXPIRED) {
                mCurState = DrivingLicenceCheck.State.ERROR_WRONG_TAG;
            } else if (mCurState == DrivingLicenceCheck.State.ERROR_WRONG_TAG) {
                mCurState = DrivingLicenceCheck.State.REQUEST_TAG;
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////////
    //
    // Demo only - private inner class for system notes data
    //
    ////////////////////////////////////////////////////////////////////////////
    private class DemoSysNotes {
        /**
         * The list is rebuilt in place, so a reference handed out earlier also sees later resets.
         */
        private final SysNotifications sysnotes = new SysNotifications();

        DemoSysNotes() {
            resetSysNotes();
        }

        /**
         * The critical cancellation note is added only when mDemoState % 4 == 3, dated 10 min ago.
         * Three standard notes follow, 1 h, 70 min and 5 h old.
         */
        public void resetSysNotes() {
            sysnotes.clearSysNotes();
            long now = new Date().getTime();
            if (mDemoState%4 == 3) {
                sysnotes.addSysNote(SystNotification.createInstance("1", "1", 1, 1, "Auftragsänderung", "Der aktive Auftrag wurde storniert.", new Date(now - 600000L), "critical"));
            }
            sysnotes.addSysNote(SystNotification.createInstance("2", "2", 1, 1, "Auftragsänderung", "Der Auftrag Nr. 12345 wurde storniert.", new Date(now - 3600000L), "standard"));
            sysnotes.addSysNote(SystNotification.createInstance("3", "3", 1, 1, "Auftragsänderung", "Die Tour TH01245 wurde storniert.", new Date(now - 4200000L), "standard"));
            sysnotes.addSysNote(SystNotification.createInstance("4", "4", 1, 2, "Auftragsänderung", "Der Auftrag Nr. 54321 wurde storniert.", new Date(now - 18000000L), "standard"));
        }

        SysNotifications getSysNotes() {
            return sysnotes;
        }

        /**
         * Counts notes in state 1 as new.
         */
        int getNumNewSysNotes() {
            int ret = 0;
            for (SystNotification sysNote : sysnotes.getSysNotes()) {
                if (sysNote.getState() == 1) {
                    ret++;
                }
            }
            return ret;
        }

        /**
         * Handler for the less complicated system notification action events.
         *
         * @param actionData the <code>DriverAction</code> that triggered it
         */
        void handleSysNoteReq(DriverAction actionData) {
            // The action name is in value1 and the note id in getId. setState also triggers a
            // driver update, while setStateAll, delete and deleteAll change the list without one.
            String action = actionData.getValue1();
            if (!StringUtils.isEmpty(action)) {
                switch (action) {

                    case "setState":
                        String newState = actionData.getValue2();
                        if (!StringUtils.isEmpty(newState)) {
                            // state change of one notification
                            SystNotification note = findSysNote(actionData.getId());
                            if (note != null) {
                                note.setState(ack2State(newState));
                                sendDriverUpdateNotification();
                            }
                        }
                        break;

                    case "setStateAll":
                        // replace one state by another in all notifications
                        String stateToReplace = actionData.getValue3();
                        // value3 names the state to replace and value2 the new one, both mapped by
                        // ack2State. For example, value3 "New" and value2 "Read" move every
                        // state-1 note to state 2.
                        int oldStatus = ack2State(stateToReplace);
                        int newStatus = ack2State(actionData.getValue2());
                        if ((sysnotes.getSysNotes() != null) && sysnotes.getSysNotes().size() > 0) {
                            for (SystNotification sysNote : sysnotes.getSysNotes()) {
                                if (sysNote.getState() == oldStatus) {
                                    sysNote.setState(newStatus);
                                }
                            }
                        }
                        break;

                    case "delete":
                        // explicit delete of one notification
                        SystNotification note = findSysNote(actionData.getId());
                        if (note != null) {
                            sysnotes.getSysNotes().remove(note);
                        }
                        break;

                    case "deleteAll":
                        sysnotes.clearSysNotes();
                        break;

                }
            }
        }

        // "Read" maps to state 2, anything else to state 1
        private int ack2State(String state) {
            int ret = 1;
            switch (state) {
                case "Read": ret = 2; break;
            }
            return ret;
        }

        /**
         * Returns the first note with the given database id, or null.
         */
        private SystNotification findSysNote(String dbId) {
            for (SystNotification note : sysnotes.getSysNotes()) {
                if (note.getDbId().equals(dbId)) {
                    return note;
                }
            }
            return null;
        }

    }




    private class DemoAlarms {


        /**
         * Rebuilt in place by resetAlarms, so the object returned by getAlarms stays the same.
         */
        private final Alarms alarms = new Alarms();

        DemoAlarms() {
            // Setup initial alarms
            resetAlarms(false);
        }

        /**
         * Rebuilds the list with the navigation alarm included, then notifies clients through a
         * driver update.
         */
        public void addAlarm() {
            resetAlarms(true);
            sendDriverUpdateNotification();
        }

        /**
         * Clears and refills the list in a fixed order. First comes the optional navigation alarm
         * (id 42), then five basic alarms unless the hardware flavor is active, then four type-8
         * alarms with JSON details. Alarm 9 reuses alarm 7's timestamp.
         */
        public void resetAlarms(boolean addNavAlarm) {
            alarms.clearAlarms();

            long now = new Date().getTime();

            if (addNavAlarm) {
                final String help =
                        "{\n" +
                        "  \"assetId\": \"3720661\",\n" +
                        "  \"assetName\": \"UL-ET 1006\",\n" +
                        "  \"time\": \"2019-06-03T12:12:00.000+0200\",\n" +
                        "  \"alarmDescription\": \"Demo Alarm nach Wechsel zur Navi ist eingetreten.\"\n" +
                        "}\n";
                alarms.addAlarm(Alarm.createInstance("42", "1337", 8, 1, "", help, new Date()));
            }

            if(!FlavorConfig.isFleetboardHardware()) {
                // Add a simple initial alarms
                alarms.addAlarm(Alarm.createInstance("1", "1234", 1, 1, "UL-ET 1006", "124;Temperatursensor des Verdampferschlangenauslasses (CR) überprüfen", new Date(now)));
                alarms.addAlarm(Alarm.createInstance("2", "1235", 2, 1, "UL-ET 1006", "{\"sensor\":\"Temp 3\",\"msg\":\"Temperatur zu hoch\",\"temp\":42.0,\"range\":\"Tiefkühl\",\"rmin\":-35.0,\"rmax\":-18.0}", new Date(now - 10 * 60 * 1000)));
                alarms.addAlarm(Alarm.createInstance("5", "9868", 7, 1, "", "{\"igurtID\":\"A1-B2-C3\",\"msg\":\"Spannkraft zu niedrig\",\"igurtAdr\":\"AA:BB:CC:DD:EE:FF\",\"curTension\":\"42\",\"tarTension\":\"150\",\"timestamp\":\"20.09.2017 - 18:00:42\"}", new Date(now - 30 * 60 * 1000)));
                alarms.addAlarm(Alarm.createInstance("3", "1236", 1, 3, "UL-ET 1006", "112;Abgesetzte Ventilatoren überprüfen", new Date(now - 90 * 60 * 1000)));
                alarms.addAlarm(Alarm.createInstance("4", "1237", 2, 3, "UL-ET 1006", "Temperaturüberwachung außer Funktion\nMesszeitpunkt veraltet: 20.09.2017 - 18:00", new Date(now - 120 * 60 * 1000)));
            }

            final String helpAlarm6 =
                    "{\n" +
                            "  \"assetId\": \"3720661\",\n" +
                            "  \"assetName\": \"UL-ET 1006\",\n" +
                            "  \"alarmDescription\": \"Temperature deviation: TEMPERATURES.BD_TEMP7=0.0 °C (greater than -5.0 °C)\\n" +
                            "Temperature deviation: TEMPERATURES.BD_TEMP10=0.0 °C (greater than -1.0 °C)\\n" +
                            "\",\n" +
                            "  \"alarms\": [\n" +
                            "    {\n" +
                            "      \"type\": \"temp\",\n" +
                            "      \"firstSensorName\": \"TEMPERATURES_BD_TEMP7\",\n" +
                            "      \"timestamp\": \"Wed Feb 20 15:08:28 CET 2019\",\n" +
                            "      \"actualFirstTemperature\": \"-3.2\",\n" +
                            "      \"thresholdTemperature\": \"-5.0\",\n" +
                            "      \"violationType\": \"GREATER_THAN\"\n" +
                            "    },\n" +
                            "    {\n" +
                            "      \"type\": \"temp\",\n" +
                            "      \"firstSensorName\": \"TEMPERATURES_BD_TEMP10\",\n" +
                            "      \"timestamp\": \"Wed Feb 20 15:08:28 CET 2019\",\n" +
                            "      \"actualFirstTemperature\": \"2.4\",\n" +
                            "      \"thresholdTemperature\": \"-1.0\",\n" +
                            "      \"violationType\": \"GREATER_THAN\"\n" +
                            "    }\n" +
                            "  ]\n" +
                            "}\n";
            alarms.addAlarm(Alarm.createInstance("6", "1238", 8, 1, "", helpAlarm6, new Date(now -120 * 60 * 1000)));

            final String helpAlarm7 =
                    "{\n" +
                            "  \"assetId\": \"3720661\",\n" +
                            "  \"assetName\": \"UL-ET 1006\",\n" +
                            "  \"alarmDescription\": \"Temperature deviation: TEMPERATURES.BD_TEMP7=0.0 °C (greater than -5.0 °C)\\n" +
                            "\",\n" +
                            "  \"alarms\": [\n" +
                            "    {\n" +
                            "      \"firstSensorName\": \"TEMPERATURES_BD_TEMP7\",\n" +
                            "      \"timestamp\": \"Wed Feb 20 15:08:28 CET 2019\",\n" +
                            "      \"actualFirstTemperature\": \"-2.4\",\n" +
                            "      \"thresholdTemperature\": \"-5.0\",\n" +
                            "      \"violationType\": \"GREATER_THAN\"\n" +
                            "    }\n" +
                            "  ]\n" +
                            "}\n";
            long alarm7Timestamp = now - 125 * 1000 * 60;
            alarms.addAlarm(Alarm.createInstance("7", "1239", 8, 1, "", helpAlarm7, new Date(alarm7Timestamp)));

            final String helpAlarm8 =
                    "{\n" +
                            "  \"assetId\": \"3720661\",\n" +
                            "  \"assetName\": \"UL-ET 1006\",\n" +
                            "  \"time\": \"2019-04-10T12:17:00.000+0200\",\n" +
                            "  \"alarmDescription\": \"Tpms Alarm2Replace\",\n" +
                            "  \"alarms\": [\n" +
                            "    {\n" +
                            "      \"type\": \"tpms\",\n" +
                            "      \"tireId\": \"17\",\n" +
                            "      \"hasTwinTires\": \"false\",\n" +
                            "      \"tirePressure\": \"6.4\",\n" +
                            "      \"setPressure\": \"9.0\",\n" +
                            "      \"thresholdPressureMin\": \"7.0\",\n" +
                            "      \"tireTemperature\": \"42.0\",\n" +
                            "      \"tpmsAlarmType\": \"PRESSURE_VALUE_LOW\",\n" +
                            "      \"time\": \"2019-04-10T12:16:10.000+0200\"\n" +
                            "    },\n" +
                            "    {\n" +
                            "      \"type\": \"tpms\",\n" +
                            "      \"tireId\": \"17\",\n" +
                            "      \"hasTwinTires\": \"false\",\n" +
                            "      \"tirePressure\": \"6.4\",\n" +
                            "      \"tireTemperature\": \"42.0\",\n" +
                            "      \"tpmsAlarmType\": \"EVENT_LOW_PRESSURE_ALERT\",\n" +
                            "      \"time\": \"2019-04-10T12:16:10.000+0200\"\n" +
                            "    },\n" +
                            "    {\n" +
                            "      \"type\": \"tpms\",\n" +
                            "      \"tireId\": \"01\",\n" +
                            "      \"hasTwinTires\": \"false\",\n" +
                            "      \"tirePressure\": \"12.0\",\n" +
                            "      \"setPressure\": \"9.0\",\n" +
                            "      \"thresholdPressureMax\": \"11.0\",\n" +
                            "      \"tireTemperature\": \"42.0\",\n" +
                            "      \"tpmsAlarmType\": \"EVENT_SENSOR_DEFECT\",\n" +
                            "      \"time\": \"2019-04-10T12:16:10.000+0200\"\n" +
                            "    },\n" +
                            "    {\n" +
                            "      \"type\": \"tpms\",\n" +
                            "      \"tireId\": \"01\",\n" +
                            "      \"hasTwinTires\": \"false\",\n" +
                            "      \"tirePressure\": \"12.0\",\n" +
                            "      \"setPressure\": \"9.0\",\n" +
                            "      \"thresholdPressureMax\": \"11.0\",\n" +
                            "      \"tireTemperature\": \"42.0\",\n" +
                            "      \"tpmsAlarmType\": \"EVENT_BATTERY_ALERT\",\n" +
                            "      \"time\": \"2019-04-10T12:16:10.000+0200\"\n" +
                            "    },\n" +
                            "    {\n" +
                            "      \"type\": \"tpms\",\n" +
                            "      \"tireId\": \"19\",\n" +
                            "      \"hasTwinTires\": \"false\",\n" +
                            "      \"tirePressure\": \"12.0\",\n" +
                            "      \"setPressure\": \"9.0\",\n" +
                            "      \"thresholdPressureMax\": \"11.0\",\n" +
                            "      \"tireTemperature\": \"42.0\",\n" +
                            "      \"tpmsAlarmType\": \"EVENT_BATTERY_ALERT\",\n" +
                            "      \"time\": \"2019-04-10T12:16:10.000+0200\"\n" +
                            "    }\n" +
                            "  ]\n" +
                            "}\n";
            alarms.addAlarm(Alarm.createInstance("8", "1240", 8, 1, "", helpAlarm8, new Date(now - 110 * 60 * 1000)));

            final String helpAlarm9 =
                    "{\n" +
                            "    \"assetId\": \"3720661\",\n" +
                            "    \"assetName\": \"asset1\",\n" +
                            "    \"alarmDescription\": \"Temperaturbereich: Temperatur 7=0,0 °C (Temperatur liegt außerhalb des Temperaturbereichs: -10,0 °C - -1,0 °C)\\n" +
                            "\",\n" +
                            "    \"time\": \"2019-09-02T17:22:41.000+0200\",\n" +
                            "    \"alarms\": [\n" +
                            "        {\n" +
                            "            \"type\": \"temp\",\n" +
                            "            \"firstSensorName\": \"TEMPERATURES_BD_TEMP7\",\n" +
                            "            \"actualFirstTemperature\": \"0.0\",\n" +
                            "            \"time\": \"2019-09-02T17:17:43.000+0200\",\n" +
                            "            \"timestamp\": \"Mon Sep 02 17:17:43 CEST 2019\",\n" +
                            "            \"thresholdTemperature\": \"-10.0\",\n" +
                            "            \"violationType\": \"NOT_IN\",\n" +
                            "            \"firstRangeValue\": \"-10.0\",\n" +
                            "            \"secondRangeValue\": \"-1.0\",\n" +
                            "            \"alarmId\": \"7738\",\n" +
                            "            \"alarmName\": \"asset1_range\"\n" +
                            "        }\n" +
                            "    ]\n" +
                            "}";
            alarms.addAlarm(Alarm.createInstance("9", "1241", 8, 1, "", helpAlarm9, new Date(alarm7Timestamp)));
        }

        Alarms getAlarms() {
            return alarms;
        }

        /**
         * value1 holds the command and getId the alarm's database id. A missing command does
         * nothing.
         */
        void handleAlarmReq(DriverAction action) {
            final String cmd = action.getValue1();
            if(StringUtils.isEmpty(cmd)) {
                return;
            }

            switch (cmd) {
                case "deleteAll":
                    alarms.clearAlarms();
                    break;
                // setStateAndDelete removes the alarm just like delete, without setting a state
                // first.
                case "setStateAndDelete":
                case "delete":
                    Alarm alarm = findAlarm(action.getId());
                    if(alarm != null) {
                        alarms.getAlarms().remove(alarm);
                    }
                    break;
                case "setState":
                    String param = action.getValue2();
                    if(StringUtils.isEmpty(param)) {
                        break;
                    }
                    alarm = findAlarm(action.getId());
                    if(alarm != null) {
                        // "Read" maps to 2, "AckSent" to 3 and anything else to 1. The driver
                        // update then refreshes the new-alarm count.
                        int state = ack2State(param);
                        alarm.setState(state);
                        sendDriverUpdateNotification();
                    }
                    break;
            }
        }

        private int ack2State(String ack) {
            switch (ack) {
                case "Read":
                    return 2;
                case "AckSent":
                    return 3;
            }
            return 1;
        }

        /**
         * Returns the first alarm with the given database id, or null.
         */
        private Alarm findAlarm(String id) {
            Alarm ret = null;
            for (Alarm alarm : alarms.getAlarms()) {
                if(alarm.getDbId().equals(id)) {
                    ret = alarm;
                    break;
                }
            }
            return ret;
        }

        /**
         * Counts alarms in state 1 as new.
         */
        int getNumNewAlarms() {
            int ret = 0;
            for(Alarm alarm : alarms.getAlarms()) {
                if(alarm.getState() == 1) {
                    ret++;
                }
            }
            return ret;
        }
    }

}
