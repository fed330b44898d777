package com.solmetor.app.proxy.standalone.appmgr;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.util.Log;
import com.torlerel.rt.comp.datamgr.IDataMgr;
import com.torlerel.rt.comp.datamgr.SignalStatus;
import com.torlerel.rt.core.Trace;
import com.torlerel.rt.core.fvdata.FvDataList;
import com.torlerel.rt.core.msg.AppEventSubscriber;
import com.torlerel.rt.core.msg.Messaging;
import com.solmetor.app.android.core.helper.IntentHelper;
import com.solmetor.lib.proxy.common.appmgr.CompAppMgrBase;
import com.solmetor.lib.proxy.common.appmgr.handler.TemperaturesHandler;
import com.solmetor.lib.proxy.common.drvdata.IDrvData;
import com.solmetor.lib.proxy.common.remoterequest.IRemoteRequestClient;
import com.solmetor.lib_string_res.R;

import eu.ralvara.app.Application;
import eu.ralvara.app.helper.DrivingTimeHelper;
import eu.ralvara.common.model.DrivingTimeSL;
import eu.ralvara.common.model.TemperatureAsset;
import eu.ralvara.common.model.TemperatureRange;
import eu.ralvara.common.model.TemperatureSensor;
import eu.ralvara.common.model.Temperatures;
import java.util.Date;
import java.util.List;

public class CompAppMgr extends CompAppMgrBase {
    private boolean m_bIsScanCtrlMissing = false;
    private final IRemoteRequestClient mRemoteReqAssetName;

    // Builds the widget update with temperature and fuel data of up to two assets plus driving times
    @Override
    protected Intent handleNaviRequestDataUpdate() {
        // Each array holds six sensor slots per asset, and -999 marks a slot with no value. The
        // receiver gets the whole array, so unfilled slots arrive as -999.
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
        // Range limits are copied only when default ranges are configured or the alarm manager is
        // enabled. Otherwise both range arrays stay at -999.
        boolean hasTempConfig = FlavorConfig.getDefaultTemperatureRanges() != null || FlavorConfig.isTccAlarmMgrEnabled();
        boolean t_surveillance = false;
        boolean t_surveillance2 = false;
        // Type 11 tells the receiver which kind of reply this is.
        Intent reply = new Intent("com.zendazo.action.proxy.REPLY");
        reply.putExtra("type", 11);
        reply.putExtra("display_time", FlavorConfig.getNaviSidebarSwitchInt());
        Temperatures temperatures = null;
        double fuelLevelPercentage = -999, fuelLevelPercentage2 = -999;
        double fuelLevelAbsolute = -999, fuelLevelAbsolute2 = -999;

        // Demo mode replaces the live query with demo data.
        if (FlavorConfig.isDemoModeEnabled()) {
            temperatures = getDemoDataTemperature();
        }
        else {
            // A failed query leaves temperatures null, which yields zero assets below.
            try {
                temperatures = mTemperaturesHandler.queryTemperatures(null);
            } catch (TemperaturesHandler.QueryFailedException e) {
                e.printStackTrace();
            }
        }

        int assetsSize = temperatures != null && temperatures.getAssets() != null ? temperatures.getAssets().length : 0;
        // The reply has keys for two assets only, so any further assets are ignored.
        if (assetsSize > 2) {
            assetsSize = 2;
        }

        for (int assetIndex = 0; assetIndex < assetsSize; assetIndex++) {
            try {
                TemperatureAsset tempObj = temperatures.getAssets()[assetIndex];
                // A null asset entry keeps all its defaults, but its extras are still put below.
                if (tempObj != null) {
                    if (assetIndex == 0) {
                        asset = tempObj.getDisplayName();
                    } else if (assetIndex == 1) {
                        asset2 = tempObj.getDisplayName();
                    }

                    // Without a timestamp the value stays 0, the epoch.
                    if (tempObj.getTimestamp() != null) {
                        if (assetIndex == 0) {
                            timestmap = tempObj.getTimestamp().getTime();
                        } else if (assetIndex == 1) {
                            timestmap2 = tempObj.getTimestamp().getTime();
                        }
                    }

                    TemperatureSensor[] sensors = tempObj.getTemperatureSensors();
                    Log.d("CompAppMgrBase", "asset " + assetIndex + " Anzahl Temp Sensoren " + sensors.length);
                    if (sensors != null) {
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

                                if (hasTempConfig) {
                                    sensor = sensors[sensorIndex];
                                    if (sensor != null) {
                                        TemperatureRange tempRange = sensor.getTemperatureRange();
                                        if (tempRange != null) {
                                            // A range is taken only when both bounds are present.
                                            // A one-sided range leaves min and max at -999
                                            // together.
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
                        // A missing timeout leaves 0, not -999 like the other numeric fields.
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
                Trace.e("CompAppMgrBase", "handleNaviRequestWidget: error getting temperature widget data ", e);
            }

            // Extras are written only for assets that were iterated. With no temperatures or an
            // empty asset list, no asset keys are put at all and the reply holds only the
            // driving-time data.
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

        addDrivingTimeSl2WidgetDataUpdate(reply);

        return reply;
    }

    /**
     * Adds the driving times to the widget reply. A null intent is ignored.
     */
    private void addDrivingTimeSl2WidgetDataUpdate(final Intent intent) {
        if (intent != null) {
            final IDrvData mIDrvData = (IDrvData) com.torlerel.rt.core.Runtime.getComponent("CompDrvData");
            DrivingTimeSL drivingTimeSl = mIDrvData != null ? mIDrvData.getDrivingTime(null, false) : null;

            // Without driving-time data no drvtime extras are added. Without an update time only
            // the state is sent, as "UNKNOWN".
            if (drivingTimeSl != null) {
                final Date last14AdObuUpdateTime = drivingTimeSl.getAdObuUpdateTime();
                if (last14AdObuUpdateTime != null) {
                    final String last14AdTcoState = drivingTimeSl.getAdTcoState();

                    // Three slots map to the extras drvtime_item1 to drvtime_item3. setWidgetData
                    // fills slot i for the configured item type i, and a null type leaves its slot
                    // null.
                    Long[] drvTimeArray = new Long[3];
                    String[] drvTimeTitle = new String[3];
                    DrivingTimeHelper.drvTimeItemType[] drvTimeItemType = DrivingTimeHelper.getDrvTimeItemTypeFromConfig();

                    // With no configured item types, nothing is added, not even the tachograph
                    // state.
                    if (drvTimeItemType != null) {
                        for (int i = 0; i < drvTimeItemType.length; i++) {
                            if (drvTimeItemType[i] != null) {
                                DrivingTimeHelper.setWidgetData(drivingTimeSl, drvTimeItemType[i], i, drvTimeArray, drvTimeTitle, getContext());
                            }
                        }

                        intent.putExtra("drvtime_time", last14AdObuUpdateTime.getTime());
                        intent.putExtra("drvtime_item1", drvTimeArray[0]);
                        intent.putExtra("drvtime_item2", drvTimeArray[1]);
                        intent.putExtra("drvtime_item3", drvTimeArray[2]);
                        intent.putExtra("drvtime_item1_title", drvTimeTitle[0]);
                        intent.putExtra("drvtime_item2_title", drvTimeTitle[1]);
                        intent.putExtra("drvtime_item3_title", drvTimeTitle[2]);
                        intent.putExtra("drvtime_item1_type", drvTimeItemType[0].toString());
                        intent.putExtra("drvtime_item2_type", drvTimeItemType[1].toString());
                        intent.putExtra("drvtime_item3_type", drvTimeItemType[2].toString());
                        intent.putExtra("drvtime_state", last14AdTcoState);
                    }
                } else {
                    intent.putExtra("drvtime_state", "UNKNOWN");
                }
            }
        }
    }

    /**
     * Runs only on devices with scanner hardware. It returns as soon as the scanctrl package is
     * found, so the flag is only ever set to true here and never cleared.
     */
    private void runScanCtrlMissingCheck() {
        if (FlavorConfig.hasScannerHardware()) {
            try {
                final PackageManager mPackageManager = mContext.getPackageManager();
                final List<PackageInfo> arPkgInfo = mPackageManager.getInstalledPackages(0);

                for (PackageInfo pkgInfo : arPkgInfo) {
                    if (pkgInfo.applicationInfo.packageName.equals("com.zendazo.scanctrl")) {
                        return;
                    }
                }

                // This is reached only after the full package list was searched without a match.
                m_bIsScanCtrlMissing = true;

                if (FlavorConfig.createScanCtrlMissingSysNote()) {
                    // Posts a critical system notification of type 0. EventTime is the current
                    // epoch milliseconds as a decimal string.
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
                // A failure while checking leaves the flag unchanged.
                Log.e("CompAppMgrBase", "exception trying to check for scanctrl: ", e);
            }
        }
    }

    @Override
    public void onLoad() {
        super.onLoad();

        // Asks the TomTom navigation to set quick-launch button 0 to this app's launcher entry.
        // This is skipped on Fleetboard hardware.
        if (!FlavorConfig.isFleetboardHardware()) {
            try {
                Intent intent = new Intent();
                intent.setAction("tomtom.intent.action.SET_QUICKLAUNCHBUTTON");
                intent.putExtra("button", 0);
                final String packageName = Application.getInstance().getPackageName();
                final ComponentName componentName = IntentHelper.findAppMainEntryComponent(mContext, packageName);

                // The broadcast is sent only when a main entry component is found, because the URI
                // needs its flattened name.
                if (componentName != null) {
                    intent.putExtra("intent_uri", "#Intent;action=android.intent.action.MAIN;category=android.intent.category.LAUNCHER;component=" + componentName.flattenToString() + ";end");
                    mContext.sendBroadcast(intent);
                }
            } catch (Exception e) {
                Log.e("CompAppMgrBase", "TomTom exception, trying to SET_QUICKLAUNCHBUTTON: ", e);
            }
        }

        // DataMgr has to be registered before this component. Failing fast here avoids null
        // dereferences in the signal setup below.
        final IDataMgr idm = (IDataMgr) com.torlerel.rt.core.Runtime.getComponent("DataMgr");
        if (idm == null) {
            throw new NullPointerException("AppMgr needs DataMgr loaded. Please adjust order of component registration.");
        }

        // The coupled-assets signal is seeded with "automatic" only when it has no valid value,
        // and persistency is then enabled for it. When the signal is already valid, this branch is
        // skipped entirely.
        if (idm.getSignal("int_coupled_assets_app").getStatus() != SignalStatus.VALID) {
            updateTrailerIdSignal("automatic");
            idm.enablePersistency("int_coupled_assets_app");
        }

        idm.enablePersistency("int_curTour");
        idm.enablePersistency("int_curTourStop");
        idm.enablePersistency("int_Driv1Id");
        idm.enablePersistency("int_driver_name_cache");
        // These changed notifications arrive through the DataMgr Signal Changed_IND subscription
        // below.
        idm.enableChangedNotification("int_driver_name_cache");
        idm.enableChangedNotification("int_asset_name_slapp");

        // The asset-name request runs only when a client was provided.
        if (mRemoteReqAssetName != null) {
            mRemoteReqAssetName.runRequest();
        }

        updateDriverInfoAtStartup();

        /* Subscribe for all events */
        Messaging.addSubscriber(1, new AppEventSubscriber("Config", "DB", "Changed_IND", mCompId, 0L));
        // Every subscription routes to this component's id.
        Messaging.addSubscriber(1, new AppEventSubscriber("Orders", mCompId, 0L));
        Messaging.addSubscriber(1, new AppEventSubscriber("Debug", mCompId, 0L));
        Messaging.addSubscriber(1, new AppEventSubscriber("Comm", "GatsMsg", mCompId, 0L));
        Messaging.addSubscriber(1, new AppEventSubscriber("Messages", "Update", "IND", mCompId, 0L));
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

    @Override
    public void onShutdown() {
        // The navigation app is notified before the base shutdown runs.
        sendNaviNotification(6);

        // The preference listener is unregistered only when personalization settings are enabled.
        if (FlavorConfig.isPersonalizationSettings()) {
            PreferenceManager.getDefaultSharedPreferences(mContext).unregisterOnSharedPreferenceChangeListener(mSharedPreferencesChangedListener);
        }

        super.onShutdown();
    }

    @Override
    public void onTimer(int timerID) {
        // Adds nothing beyond the base timer handling.
        super.onTimer(timerID);
    }
}
