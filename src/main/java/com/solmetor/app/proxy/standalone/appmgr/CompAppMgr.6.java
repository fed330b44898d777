package com.solmetor.app.proxy.standalone.appmgr;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Messenger;
import android.preference.PreferenceManager;
import com.torlerel.android.comp.config.ConfigErrorCodes;
import com.torlerel.android.comp.config.IConfig;
import com.torlerel.rt.comp.datamgr.IDataMgr;
import com.torlerel.rt.comp.datamgr.Signal;
import com.torlerel.rt.comp.datamgr.SignalStatus;
import com.torlerel.rt.core.Runtime;
import com.torlerel.rt.core.Trace;
import com.torlerel.rt.core.fvdata.FvDataFloat;
import com.torlerel.rt.core.fvdata.FvDataLong;
import com.torlerel.rt.core.fvdata.FvDataString;
import com.solmetor.app.android.devids.AssetIdSupplier;
import com.solmetor.app.android.devids.helper.DeviceIdHelper;
import com.solmetor.lib.proxy.common.appmgr.CompAppMgrBase;
import com.solmetor.lib.proxy.common.couplingctrl.CouplingCtrlHelper;
import com.solmetor.lib.proxy.common.couplingctrl.ICouplingCtrl;
import com.solmetor.lib.proxy.common.remoterequest.IRemoteRequestClient;
import com.solmetor.lib.proxy.common.remoterequest.RemoteRequestBase;
import com.solmetor.lib.proxy.driver.util.SygicProxyHelper;
import com.solmetor.lib_string_res.R;
import eu.ralvara.common.model.CommunicationState;
import eu.ralvara.common.model.ConfigItem;
import eu.ralvara.common.model.CouplingState;
import eu.ralvara.common.model.Diagnose;
import eu.ralvara.common.model.DriverAction;
import eu.ralvara.common.model.InitResponse;
import eu.ralvara.common.model.LoginState;
import eu.ralvara.common.model.RequestData;
import eu.ralvara.common.model.StatusNotification;
import eu.ralvara.common.model.Vehicle;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Default App Manager.
 */
public class CompAppMgr extends CompAppMgrBase {

    private boolean m_bIsScanCtrlMissing = false;
    private final IRemoteRequestClient mRemoteReqAssetName;

    private Vehicle getCurrentVehicle(CouplingState state) {

        Vehicle vehicle = new Vehicle();

        // Get Current Vehicle and Request Values from the current coupling state
        if (state == null) {
            // A null state falls back to the CouplingCtrl component's current state. If that
            // component is missing, the returned Vehicle has none of its fields set.
            ICouplingCtrl icpc = (ICouplingCtrl) Runtime.getComponent("CouplingCtrl");
            if (icpc != null) {
                state = icpc.getCurrentCouplingState();
            }
        }

        // Requested name and state are copied even when no current truck name exists. A pending
        // request is still reported while nothing is coupled.
        if (state != null) {
            // Get Current Vehicle Name
            String name = CouplingCtrlHelper.getCurrentTruckNameFromCouplingState(state);

            // Also set the Requested Vehicle
            vehicle.setRequestedName(CouplingCtrlHelper.getRequestedTruckNameFromCouplingState(state));
            vehicle.setRequestedState(CouplingCtrlHelper.getRequestedTruckStateFromCouplingState(state));

            // The current truck name serves as both unique id and display name. Both are set to
            // null together when there is no current truck.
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

    private void updateDriverInfoAtStartup() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        // Personalization takes the driver id from preferences, using an empty string when none
        // was saved. The listener is registered on the same preferences so that later edits can be
        // followed.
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
        // truck. Config item 49 uses the same expression.
        initResponse.setLoginRequired(FlavorConfig.isLoginEnabled() && !FlavorConfig.isDriverIdFromTruckEnabled());

        initResponse.setDriverId("99");
        if(!FlavorConfig.isDemoModeEnabled()) {
            initResponse.setDriverId("99");
        }

        initResponse.setConfig(getConfigItems());
        sendReplySuccess(replyTo, initResponse, msgId);
    }

    @Override
    protected void handleRequestDiagnostics(Messenger replyTo, RequestData requestData, int msgId) {

        Trace.d("CompAppMgrBase", "APP: -> RequestData: Diagnostics");
        DiagnoseValues diagnose = new DiagnoseValues(mContext);
        // Set Communication Info
        String connected = mContext.getString(R.string.notconnected);
        if (RemoteRequestBase.isConnectedToServer()) {
            connected = mContext.getString(R.string.connected);
        }
        diagnose.value[diagnose.iConnectionToServer] = connected;

        // Asset Name from server
        IDataMgr dm = (IDataMgr) Runtime.getComponent("DataMgr");
        String asset_name = null;
        // A refresh request first invalidates the asset name signal and then starts the server
        // request. This reply therefore carries a null asset name, and the new name can only
        // appear in a later diagnostics reply.
        if ("REFRESH_ASSET_NAME".equals(requestData.getId()) && mRemoteReqAssetName != null) {
            if (dm != null) {
                dm.setSignalStatusInvalid("int_asset_name_slapp", "reset");
                Trace.d("CompAppMgrBase", "reset asset name signal for sl app");
            }
            mRemoteReqAssetName.runRequest();
        } else if (dm != null) {
            Signal sig = dm.getSignal("int_asset_name_slapp");
            // Only a VALID signal with a non-null value is shown. Any other status leaves the
            // asset name null.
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
        // Reading the SIM card id can throw. The exception is traced and the entry stays null, so
        // the diagnostics reply is still sent.
        try {
            iccid = DeviceIdHelper.getSimCardID(mContext);
        } catch(Exception e) {
            Trace.d("CompAppMgrBase", "DeviceIdHelper.getSimCardID ", e);
        }
        diagnose.value[diagnose.iSimCardID] = iccid;

        if (config != null) {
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
        // One "label:  value" line for each build field. The last line has no trailing newline.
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
                double gpsOdometer = ((FvDataFloat)sig.getValue()).mValue;
                // One decimal place, e.g. 12345.67 becomes "12345.7". The value is shown only when
                // the signal status is VALID.
                diagnose.value[diagnose.iGpsOdometer] = new DecimalFormat("0.0").format(gpsOdometer);
            }
        }

        Diagnose d = new Diagnose();
        // The reply asks the client to poll again at interval 3. This lets a refreshed asset name
        // or a newly valid odometer show up without another user action.
        d.setUpdateInterval(3);
        d.setValues(diagnose.getValues());
        sendReplySuccess(replyTo, d, msgId);
    }

    @Override
    protected void handleRequestCommunicationState(Messenger replyTo, RequestData requestData, int msgId) {
        // Check Server Connection
        boolean connected = false;
        IDataMgr dm = (IDataMgr) Runtime.getComponent("DataMgr");
        if (dm != null) {
            Signal sig = dm.getSignal("int_ServerConnection");
            // The server counts as connected only when the signal is VALID, holds an FvDataLong,
            // and that value is exactly 1. A value of 0, any other type, or an invalid status all
            // count as disconnected.
            if ((sig.getStatus() == SignalStatus.VALID)
                    && (sig.getValue() instanceof FvDataLong)
                    && ((FvDataLong) sig.getValue()).mValue == 1) {
                connected = true;
            }
        }

        CommunicationState communicationState;
        // Demo mode replies with the demo state and ignores the connection result computed above.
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

    @Override
    protected void handleRequestLoginState(Messenger replyTo, RequestData requestData, int msgId) {
        // The reply is always LOGIN_READY with an empty message.
        LoginState loginState = new LoginState(LoginState.LoginStateError.LOGIN_READY, "");

        sendReplySuccess(replyTo, loginState, msgId);
    }

    @Override
    protected void handleActionDrivingLicenceData(Messenger replyTo, DriverAction driverAction, int msgId) {
        if (FlavorConfig.isDemoModeEnabled()) {
            getDemoDrivingLicenceData().handleDrivingLicenceDataAction(driverAction);
            sendReplySuccess(replyTo, getDemoDrivingLicenceData().getDrivingLicenceData(), msgId);
        } else {
            super.handleActionDrivingLicenceData(replyTo, driverAction, msgId);
        }
    }

    @Override
    protected void handleRequestDrivingLicenceData(Messenger replyTo, RequestData requestData, int msgId) {
        Trace.d("CompAppMgrBase", "APP: -> RequestData: Driving Licence Data");

        // An exception from either the demo path or the base class is traced and answered with a
        // failure reply rather than thrown to the caller.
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
        // The fixed driver id "99" is the same value sent in the init response and in driver
        // update notifications.
        return "99";
    }

    // Feature flags reported to the app, keyed by config item id
    @Override
    protected ArrayList<ConfigItem> getConfigItems() {
        // Items are added in ascending id order. Ids 17 and 77 to 79 are not sent. Only items 92
        // and 95 carry a string value besides the flag.
        ArrayList<ConfigItem> items = new ArrayList<>();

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
        // Because && binds tighter than ||, demo mode alone turns item 18 on, whatever the login
        // and truck-driver-id flags say.
        items.add(ConfigItem.createDummy(18, FlavorConfig.isLoginEnabled() && !FlavorConfig.isDriverIdFromTruckEnabled() || FlavorConfig.isDemoModeEnabled()));
        items.add(ConfigItem.createDummy(19, true));
        items.add(ConfigItem.createDummy(20, false));
        items.add(ConfigItem.createDummy(21, false));
        items.add(ConfigItem.createDummy(22, false));
        // This line requires mTourHandler and its tour renderer to be set before config items are
        // built.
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
        // Item 44 is on when default temperature ranges exist or when the TCC alarm manager is
        // enabled.
        items.add(ConfigItem.createDummy(44, (FlavorConfig.getDefaultTemperatureRanges() != null || FlavorConfig.isTccAlarmMgrEnabled())));
        items.add(ConfigItem.createDummy(45, FlavorConfig.isSysNotificationsEnabled()));
        items.add(ConfigItem.createDummy(46, FlavorConfig.showTempMonitorActionButton()));
        items.add(ConfigItem.createDummy(47, FlavorConfig.isPersonalizationSettings()));
        items.add(ConfigItem.createDummy(48, FlavorConfig.isAdvancedSettingsEnabled()));
        items.add(ConfigItem.createDummy(49, FlavorConfig.isLoginEnabled() && !FlavorConfig.isDriverIdFromTruckEnabled()));
        items.add(ConfigItem.createDummy(50, FlavorConfig.hideNaviSidebar()));
        items.add(ConfigItem.createDummy(51, FlavorConfig.showNaviActionButton()));
        // Item 52 is true only when no default tour is configured.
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
        // A hint interval of zero or below turns item 94 off.
        items.add(ConfigItem.createDummy(94, (FlavorConfig.getConspicuousAlarmHintInterval() > 0) ? true : false ));
        // Values 30 and 45 are sent as "[30, 45]". When there are no values the flag is false and
        // Arrays.toString yields "null".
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
     * Value "1" announces a new communication state to all clients, followed by navi notification
     * 3.
     */
    private void sendConnectionStatus() {
        StatusNotification status = new StatusNotification();
        status.setType(StatusNotification.Type.NEW_COMMUNICATION_STATE);
        status.setValue("1");

        sendToAllClients(status);
        sendNaviNotification(3);
    }

    /**
     * The third argument to setSignal is passed as null. If DataMgr is missing, the id is dropped
     * and only an error is traced.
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
        // The runnable is passed to the throttled runner instead of sending at once. Each
        // notification kind uses its own key: "DRV" here and "ORDERS_CANCEL" below.
        Runnable runnable = new Runnable() {
            @Override
            public void run() {

                sendToAllClients(new StatusNotification(StatusNotification.Type.NEW_DRIVER_RECEIVED, "99"));
                sendNaviNotification(2);
            }
        };
        mThrottledRunner.runThrottled(runnable, "DRV");
    }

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

}
