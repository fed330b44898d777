/*
 * Builds the runtime's component set when the runtime thread starts. loadComponents calls
 * FlavorConfig.createFlavorConfig before reading any flavor flag, seeds the config component from
 * the DefaultConfig.xml asset, and loads it first. It then loads the data manager and, outside
 * demo mode, the communication stack, followed by components chosen by flavor flags or always
 * loaded. It finishes by triggering a ComponentsLoaded app event. Private factory helpers
 * configure single components and the AppMgr handlers, and the inner ConnectivityInfo lets the
 * communication component read network state through the fleet service's context.
 */
package com.solmetor.app.proxy.standalone;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;

import com.torlerel.android.comp.alarmmgr.CompAlarmMgr;
import com.torlerel.android.comp.comm.CompCommunication;
import com.torlerel.android.comp.comm.IConnectivityInfo;
import com.torlerel.android.comp.config.CompConfig;
import com.torlerel.android.comp.datamgr.DbPersistencyProvider;
import com.torlerel.android.comp.filesend.CompFileSendMgr;
import com.torlerel.android.comp.location.CompLocation;
import com.torlerel.android.comp.messages.CompMessages;
import com.torlerel.android.comp.orders.CompOrders;
import com.torlerel.android.comp.orderscleanup.CompOrdersCleanUp;
import com.torlerel.android.comp.remotesrv.CompRemoteSrv;
import com.torlerel.android.comp.sysnotifications.CompSysNotifications;
import com.torlerel.android.comp.systemctrl.CompSystemCtrl;
import com.torlerel.android.comp.tourreq.CompTourReq;
import com.torlerel.lib.fleet.RuntimeMainThread;
import com.torlerel.rt.comp.datamgr.CompDataMgr;
import com.torlerel.rt.core.Component;
import com.torlerel.rt.core.Runtime;
import com.torlerel.rt.core.event.AppEvent;
import com.torlerel.rt.core.fvdata.FvDataList;
import com.torlerel.rt.core.fvdata.IFvData;
import com.torlerel.rt.core.msg.ETFMessage;
import com.torlerel.rt.core.msg.Messaging;
import com.solmetor.app.android.core.util.FvDataXmlStreamer;
import com.solmetor.app.proxy.standalone.appmgr.CompAppMgr;
import com.solmetor.app.proxy.standalone.appmgr.FlavorConfig;
import com.solmetor.app.proxy.standalone.connection.CompCommKeepAlive;
import com.solmetor.app.proxy.standalone.connection.CompCommServiceGatsGw;
import com.solmetor.app.proxy.standalone.odometer.CompOdometer;
import com.solmetor.app.proxy.standalone.odometer.LocationRepository;
import com.solmetor.lib.proxy.common.CompUpdaterCom;
import com.solmetor.lib.proxy.common.appmgr.handler.BbvHandler;
import com.solmetor.lib.proxy.common.appmgr.handler.EbsHandler;
import com.solmetor.lib.proxy.common.appmgr.handler.MessagesHandler;
import com.solmetor.lib.proxy.common.appmgr.handler.TemperaturesHandler;
import com.solmetor.lib.proxy.common.appmgr.handler.TourHandler;
import com.solmetor.lib.proxy.common.appmgr.handler.TpmsHandler;
import com.solmetor.lib.proxy.common.appmgr.renderer.TourRendererFactory;
import com.solmetor.lib.proxy.common.couplingctrl.CompCouplingCtrl;
import com.solmetor.lib.proxy.common.drvdata.CompDrvData;
import com.solmetor.lib.proxy.common.igurtmgr.CompIGurtMgr;
import com.solmetor.lib.proxy.common.navimgr.CompNaviMgr;
import com.solmetor.lib.proxy.common.poimgr.CompPoiMgr;
import com.solmetor.lib.proxy.common.poimgr.IPoiMgr;
import com.solmetor.lib.proxy.common.rest.CompRestConnMgr;
import com.solmetor.lib.proxy.common.rest.TccRestClient;
import com.solmetor.lib.proxy.common.svrnavireq.CompSvrNaviReq;
import com.solmetor.lib.proxy.common.tccalarms.CompTccAlarmMgr;
import com.solmetor.lib.proxy.common.temperatureranges.CompTemperatureRanges;
import com.solmetor.lib.proxy.common.templog.CompTempLogMgr;
import com.zendazo.lib_activation.ActivationApiFactory;
import com.zendazo.lib_activation.CompActivationStatus;
import com.zendazo.lib_devmgr.btdevconn.BtDevConnService;
import com.zendazo.lib_devmgr.btdevconn.CompFleetDevBtConnection;
import com.zendazo.lib_devmgr.fleetdevmgr.CompFleetDevMgr;
import com.zendazo.lib_quanotra.CompQuanotraCtrl;

import eu.ralvara.common.model.BleFeatureSet;
import eu.ralvara.common.model.BleRequirement;
import eu.ralvara.common.model.OBU;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.UUID;

/**
 * Supplies the component list through loadComponents; mFleetService is inherited from
 * RuntimeMainThread and gives every component here its Context.
 */
class ProxyRuntimeMainThread extends RuntimeMainThread {

    private static final boolean MOCK_COMM_SERVICE = false;

    private static final String TAG = "PRMT";


    /**
     * One instance per runtime thread, handed to the communication component; as an inner class it
     * reads mFleetService only when checkConnectivity runs.
     */
    private final ConnectivityInfo mConnectivityInfo = new ConnectivityInfo();

    @Override
    protected void loadComponents() {
        // Called before any FlavorConfig query in this method, so every branch below reads flags
        // from the config it creates.
        FlavorConfig.createFlavorConfig();
        final CompConfig compConfig = new CompConfig("Config", mFleetService.getContext());
        // Null when the asset cannot be opened or parsed; the config component is then loaded
        // without saved defaults.
        FvDataList dfltCfgItems = loadDefaultConfigs(mFleetService.getContext());
        if (dfltCfgItems != null) {
            for (IFvData feature : dfltCfgItems) {
                // Only nested FvDataList entries are saved, each under its own feature name;
                // top-level entries of any other type are skipped.
                if (feature instanceof FvDataList) {
                    compConfig.saveListOfConfigItems(feature.getFeature(), (FvDataList) feature, true);
                }
            }
        }
        // The config component is the first one loaded, ahead of every other component in this
        // method.
        Runtime.load(compConfig);
        // Demo mode loads only the data manager, with no communication service, no communication
        // component and no connectivity check.
        if (FlavorConfig.isDemoModeEnabled()) {
            Runtime.load(createCompDataMgr(mFleetService.getContext()));
        } else {
            final CompCommunication compCommunication = new CompCommunication("Comm", mFleetService.getContext());
            compCommunication.setConnectivityInfo(mConnectivityInfo);// Let comm component check mobile data and wifi
            // Load order is data manager, then the communication service, then the communication
            // component, even though the component was created first.
            Runtime.load(createCompDataMgr(mFleetService.getContext()));
            Runtime.load(new CompCommServiceGatsGw("CommSrvFleetDev", mFleetService.getContext()));
            Runtime.load(compCommunication);
        }

        //OTA Activation
        final ActivationApiFactory.ActivationEnvironment activApiEnv = ActivationApiFactory.ActivationEnvironment.PROD;

        //Load BT device connection component
        if (FlavorConfig.isBleDataConnectionEnabled() || FlavorConfig.isBleLiveTemperaturesEnabled()) {
            // Feature sets are requested only when the BLE data connection is enabled; with only
            // live temperatures enabled, null is passed instead.
            final BleFeatureSet[] bleRequestedFeatures = FlavorConfig.isBleDataConnectionEnabled()?buildBleFeatureSetsForSLApp():null;
            // The OBU type list passed here contains only GW_PRO, and the live-temperature flag is
            // passed separately.
            Runtime.load(new CompFleetDevBtConnection("DevBtConn", mFleetService.getContext(), false, false, true, bleRequestedFeatures, activApiEnv, ProxyRuntimeMainThread.buildObuTypesSupportedArray(), FlavorConfig.isBleLiveTemperaturesEnabled()));

            // Load BT FleetDev-Connection-Manager only if bleDataConnection is enabled
            if (FlavorConfig.isBleDataConnectionEnabled()) {
                // Gated only on the data connection flag, so when only live temperatures are
                // enabled the BT connection loads without this manager.
                Runtime.load(new CompFleetDevMgr("FleetDevMgr", mFleetService.getContext(), false, true, false, null, true));
            }
        }

        //Load REST-Client-Component
        final TccRestClient.TccEnvironment tccEnv = TccRestClient.TccEnvironment.PROD;
        // The REST connection manager loads in every flavor and always targets the PROD
        // environment.
        Runtime.load(new CompRestConnMgr("CompRestConnMgr", mFleetService.getContext(), Boolean.TRUE, Boolean.FALSE, tccEnv));

        // Tours and location ids only needed for tours
        if (FlavorConfig.isToursEnabled()) {
            // Orders and tour requests share the isToursEnabled gate; the same flag is also passed
            // to the TourHandler in createCompAppMgr.
            Runtime.load(createCompOrders(mFleetService.getContext()));
            Runtime.load(new CompTourReq("CompTourReq"));
        }

        if (FlavorConfig.isMessagingEnabled()) {
            Runtime.load(new CompMessages("Messages", mFleetService.getContext(), FlavorConfig.isTest_OT2ifreetextmirror()));
        }
        // Location, system control, AppMgr, keep-alive and remote service load in every flavor, in
        // this order.
        Runtime.load(this.createCompLocation());
        Runtime.load(this.createCompSystemCtrl());
        Runtime.load(createCompAppMgr(mFleetService.getContext()));
        Runtime.load(new CompCommKeepAlive("KAL", mFleetService.getContext()));
        Runtime.load(new CompRemoteSrv("RemoteSrv", true, true));

        Runtime.load(new CompUpdaterCom("CompUpdaterCom", mFleetService.getContext()));

        // The system state message component loads in every flavor.
        Runtime.load(new CompSysStateMsg("SysStateMsg", mFleetService.getContext()));

        // Always load file send component
        Runtime.load(new CompFileSendMgr("FiSeMgr", mFleetService.getContext(), 0x4E20));

        // System notifications load in every flavor.
        Runtime.load(new CompSysNotifications("SysNotifications", mFleetService.getContext()));

        if (FlavorConfig.isFleetboardHardware()) {
            // The navigation control component comes from a separate loader and only on hardware
            // where isFleetboardHardware is true.
            Runtime.load(FleetboardNaviCtrlCompLoader.CreateComponent(mFleetService.getContext()));
        }

        if (FlavorConfig.isOdometerEnabled()) {
            Runtime.load(new CompOdometer("Odometer", mFleetService.getContext(), new LocationRepository()));
        }

        // Inverted flag: coupling control loads unless it is explicitly disabled, and the truck
        // and trailer flags are passed through.
        if (!FlavorConfig.isCouplingCtrlDisabled()) {
            Runtime.load(new CompCouplingCtrl("CouplingCtrl", mFleetService.getContext(), FlavorConfig.isTruckCouplingEnabled(), FlavorConfig.isTrailerCouplingEnabled()));
        }
        if (FlavorConfig.isAlarmsEnabled()) {
            Runtime.load(new CompAlarmMgr("AlarmMgr", mFleetService.getContext(), FlavorConfig.getAcceptedAlarms(), FlavorConfig.getConspicuousAlarmHintInterval()));
        }

        // Temperature ranges load when defaults exist or the TCC alarm manager is enabled, so
        // whenever that manager loads below, this component loads too, possibly with null
        // defaults.
        if (FlavorConfig.getDefaultTemperatureRanges() != null || FlavorConfig.isTccAlarmMgrEnabled()) {
            Runtime.load(new CompTemperatureRanges("TempRanges", mFleetService.getContext(), FlavorConfig.getDefaultTemperatureRanges()));
        }

        if (FlavorConfig.isTccAlarmMgrEnabled()) {
            Runtime.load(new CompTccAlarmMgr("CompTccAlarmMgr", mFleetService.getContext(), 30));
        }

        if (FlavorConfig.showTemperatureLog()) {
            Runtime.load(new CompTempLogMgr("TempLogMgr", mFleetService.getContext(), true, true));
        }

        if (FlavorConfig.isIGurtEnabled()) {
            Runtime.load(new CompIGurtMgr("IGurtMgr", mFleetService.getContext()));
        }

        if (FlavorConfig.isDrvDataEnabled()) {
            Runtime.load(new CompDrvData("CompDrvData",
                                         mFleetService.getContext(),
                                         true,
                                         FlavorConfig.isDrivingTimeEnabled(),
                                         FlavorConfig.isDriverIdFromTruckEnabled(),
                                         FlavorConfig.isPersonalizationSettings(),
                                         FlavorConfig.isDrivingLicenseCheckActivated(),
                                         FlavorConfig.getRequestDrivingTimesInterval()));
        }

        if (FlavorConfig.isPoiMgrEnabled()) {
            Runtime.load(new CompPoiMgr("CompPoiMgr", mFleetService.getContext(), IPoiMgr.AUTO_REFRESH_POI_DATA_MINIMUM_DELAY, IPoiMgr.MANUAL_REFRESH_POI_DATA_DISABLED));
        }

        // Chosen by an exact, case-sensitive match on the device manufacturer string, independent
        // of any flavor flag.
        if (Build.MANUFACTURER.equals("QuanoTra")) {
            Runtime.load(new CompQuanotraCtrl("QuanotraCtrl", mFleetService.getContext(), FlavorConfig.quanotraShutdownRequiresConfirm(), FlavorConfig.getQuanotraShutdownDelay()));
        }

        //Cleanup old orders
        Runtime.load(new CompOrdersCleanUp("DeleteOldOrders", FlavorConfig.archiveAllOrdersOnStart(), FlavorConfig.archiveOldOrders(), FlavorConfig.getmArchiveOldOrdersInterval()));
        
        //OTA-Check
        Runtime.load(CompActivationStatus.create("ActivationStatus", mFleetService.getContext(), activApiEnv));

        // The navigation manager loads in every flavor; the server navigation request component
        // below is optional.
        Runtime.load(new CompNaviMgr());

        if (FlavorConfig.useSvrNaviReq()) {
            Runtime.load(new CompSvrNaviReq());
        }

        // finally tell that all components are loaded
        Messaging.trigger(new ETFMessage(Component.MSG_ID_APP_EVENT, 0, 0, 0, 0, 0, new AppEvent(
                "Runtime", "Indication", "ComponentsLoaded", null)));
    }


    /**
     * Create the location component and explicitly enables/disables locations depending on the flavor config
     *
     * @return the component
     */
    private CompLocation createCompLocation() {
        CompLocation compLocation = new CompLocation("Location", mFleetService.getContext());
        // The flag is applied before the component is registered with the runtime.
        compLocation.enableLocations(FlavorConfig.arelocationsEnabled());
        return compLocation;
    }

    /**
     * Create the system controller with an unlimited shutdown timeout
     *
     * @return CompSystemCtrl instance
     */
    private CompSystemCtrl createCompSystemCtrl(){
        CompSystemCtrl sysCtrl = new CompSystemCtrl("SystemCtrl", mFleetService);
        long maxTimeSystemCtlWaitsAppErolls = Long.MAX_VALUE;
        sysCtrl.setShutdownTimeout(maxTimeSystemCtlWaitsAppErolls);
        return sysCtrl;
    }

    /**
     * The handler receives the remote TPMS update interval in seconds from the flavor.
     */
    private TpmsHandler getTpmsHandler(){
        return new TpmsHandler(FlavorConfig.getRemoteTpmsUpdateIntSeconds());
    }

    /**
     * The handler receives the remote EBS update interval in seconds from the flavor, together
     * with Boolean.TRUE.
     */
    private EbsHandler getEBSHandler(){
        return new EbsHandler(FlavorConfig.getRemoteEBSUpdateIntSeconds(), Boolean.TRUE);
    }

    private TemperaturesHandler getTemperaturesHandler(){
        // The interval comes first; configure then applies the local temperature data flag and
        // both BLE flags, matching the flags used to load the BT connection.
        TemperaturesHandler tempHandler = new TemperaturesHandler(FlavorConfig.getRemoteTemperatureUpdateIntSeconds());
        tempHandler.configure(FlavorConfig.useLocalTemperatureDataEnabled(), FlavorConfig.isBleDataConnectionEnabled(), FlavorConfig.isBleLiveTemperaturesEnabled());
        return tempHandler;
    }

    private BbvHandler getBbvHandler(){
        //Return null to deactivate bbv/ibc support
        return null;
    }

    /**
     * CompAppMgr is passed twice to both TourHandler and MessagesHandler, and the handlers are
     * injected in a fixed order: tour, messages, BBV (null), TPMS, EBS, temperatures.
     */
    private Component createCompAppMgr(Context context) {
        CompAppMgr compAmMgr = new CompAppMgr("AppMgr", context);

        // Inject handlers
        compAmMgr.injectHandlers(new TourHandler(TourRendererFactory.createTourRenderer("cargofleet", context), compAmMgr, compAmMgr, FlavorConfig.isToursEnabled()),
                new MessagesHandler(compAmMgr, compAmMgr, context, FlavorConfig.isTest_OT2ifreetextmirror()),
                getBbvHandler(),
                getTpmsHandler(),
                getEBSHandler(),
                getTemperaturesHandler());

        return compAmMgr;
    }

    private FvDataList loadDefaultConfigs(
            Context context) {
        //1. Read Defaultconfig.XML
        Reader in;
        // If opening fails, the method returns before a reader exists, so the finally block below
        // only runs once the asset is open.
        try {
            in = new InputStreamReader(context.getAssets().open("DefaultConfig.xml"));
        } catch (IOException e) {

            Log.e(TAG, "default config file not found");

            return null;
        }
        //2. Parse XML into FvDataList...
        try {
            // deserialize list of signals from xml
            FvDataList dfltCfgItems = (FvDataList) FvDataXmlStreamer.unstream(in);
            // The root element must deserialize to an FvDataList; any other type throws at the
            // cast and is handled by the catch below.
            return dfltCfgItems;
        } catch (Exception ex) {

            // Any parse or cast exception is logged and turned into a null result, so
            // loadComponents goes on without defaults.
            Log.e(TAG, "could not unstream default config", ex);

            return null;
        }
        finally {
            try {
                // Closes the reader after both a successful and a failed parse; an IOException
                // from close is caught and does not change the returned value.
                in.close();
            }
            catch(IOException e){
            }
        }
    }

    private Component createCompOrders(Context context) {
        CompOrders compOrders = new CompOrders("Orders", context);
        // immediately update view or not ?
        compOrders.setImmediateViewUpdate(false);
        return compOrders;
    }

    private Component createCompDataMgr(Context context) {
        CompDataMgr compDataMgr = new CompDataMgr();
        // Signals are stored in the database "signals.db"; this helper serves both the demo and
        // the non-demo branch.
        DbPersistencyProvider persproxProvider = new DbPersistencyProvider(context, "signals.db");
        compDataMgr.setPersistencyProvider(persproxProvider);
        return compDataMgr;
    }

    /**
     * @return requested bluetooth feature sets
     */
    private static BleFeatureSet[] buildBleFeatureSetsForSLApp() {
        // Each array lists the characteristic UUIDs required within one service; the signals array
        // covers request, response and IMEI read.
        final UUID[] requestedSignalsReqMsg = new UUID[]{BtDevConnService.SIGNALS_REQUEST_CHA_GWPRO, BtDevConnService.SIGNALS_RESPONSE_CHA_GWPRO, BtDevConnService.READ_IMEI_CHA_GWPRO, };
        final UUID[] requestedPinWriteMsg = new UUID[]{BtDevConnService.PIN_WRITE_CHA_GWPRO, BtDevConnService.PIN_CHANGE_REQUEST_CHA_GWPRO, BtDevConnService.PIN_CHANGE_RESPONSE_CHA_GWPRO};
        final UUID[] requestedActSrv = new UUID[]{BtDevConnService.ACTIVATION_REQUEST_CHA_GWPRO, BtDevConnService.ACTIVATION_RESPONSE_CHA_GWPRO};
        final UUID[] requestedTempLog = new UUID[]{BtDevConnService.TEMPLOG_REQEST_CHA_GWPRO, BtDevConnService.TEMPLOG_RESPONSE_CHA_GWPRO};

        // One legacy temp-log feature set that needs four services together: signals, temp log,
        // PIN and activation, each with its own characteristic list.
        final BleFeatureSet tempLogFeat = new BleFeatureSet(BleFeatureSet.BleFeatureSetId.CONNECT_APP_TEMPLOG_LEGACY,
                new BleRequirement[]{new BleRequirement(BtDevConnService.SIGNALS_SERVICE_GWPRO, requestedSignalsReqMsg),
                        new BleRequirement(BtDevConnService.TEMPLOG_SERVICE_GWPRO, requestedTempLog),
                        new BleRequirement(BtDevConnService.PIN_SERVICE_GWPRO, requestedPinWriteMsg),
                        new BleRequirement(BtDevConnService.ACTIVATION_SERVICE_GWPRO, requestedActSrv)
                });

        // Returns a one-element array; loadComponents passes it only when the BLE data connection
        // is enabled.
        return new BleFeatureSet[]{tempLogFeat};
    }

    /**
     * @return supported OBU types
     */
    private static OBU.OBUType[] buildObuTypesSupportedArray() {
        return new OBU.OBUType[]{OBU.OBUType.GW_PRO};
    }

    /**
     * Reports true only when an active network exists and is connected; the ConnectivityManager is
     * looked up on the first successful call and reused afterwards.
     */
    private class ConnectivityInfo implements IConnectivityInfo {

        private ConnectivityManager mConnectivity = null;

        @Override
        public boolean checkConnectivity() {
            boolean connected = false;

            try {
                if (mConnectivity == null) {
                    // With no fleet service yet, the method returns false without caching
                    // anything, so a later call tries the lookup again.
                    if (mFleetService == null) {
                        return false;
                    }
                    mConnectivity = (ConnectivityManager) mFleetService.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                }

                // getActiveNetworkInfo returns null when there is no active network, which gives
                // false.
                NetworkInfo networkInfo = mConnectivity.getActiveNetworkInfo();
                if (networkInfo != null && networkInfo.isConnected()) {
                    connected = true;
                }
                else {
                    connected = false;
                }

            } catch (Exception e) {
                // Any exception from the lookup or the query is reported as not connected instead
                // of being passed to the caller.
                connected = false;
            }
            return connected;
        }
    }
}
