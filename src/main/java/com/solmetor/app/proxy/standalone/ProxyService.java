/*
 * Android service that hosts the runtime. onCreate hands itself to a ProxyRuntimeMainThread and
 * starts it, registers two receivers for kill and notify actions, and tries to go foreground with
 * a closing notification. Client messages and client registration are forwarded to the
 * UiEventHandler found as the "AppMgr" component, looked up lazily. isReady stays false until the
 * thread's callback onComponentsLoaded sets the flag and calls onReady. Locale changes rebuild the
 * notification, and onDestroy shuts the runtime down before unregistering the receivers.
 */
package com.solmetor.app.proxy.standalone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;

import androidx.core.content.ContextCompat;

import com.torlerel.lib.fleet.IFleetService;
import com.torlerel.lib.fleet.RuntimeMainThread;
import com.torlerel.rt.core.Runtime;
import com.solmetor.app.proxy.standalone.appmgr.CompAppMgr;
import com.solmetor.app.proxy.standalone.appmgr.FlavorConfig;
import com.solmetor.lib.proxy.common.UiEventHandler;

import eu.ralvara.app.helper.ClosingNotification;
import eu.ralvara.app.helper.Common;
import eu.ralvara.common.android.helper.PermissionHelper;

public class ProxyService extends eu.ralvara.proxy.library.service.ProxyService implements IFleetService {

    /**
     * One runtime thread per service instance, wired and started in onCreate.
     */
    final RuntimeMainThread mRuntimeThread = new ProxyRuntimeMainThread();
    private boolean mIsBound = false;
    private UiEventHandler mUiHandler = null;
    private boolean mComponentsLoaded = false;
    /**
     * Locale string from the last seen configuration; it starts as the value read in onCreate and
     * is compared on each configuration change.
     */
    private String lastLocales = null;

    /**
     * Runs on the notify broadcast and rebuilds the notification, reposting it under the same id.
     */
    private void updateNotification() {
        startNotification();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        //Service.START_STICKY: Let service persist, even after killing the root activity
        return START_STICKY;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        String locales;

        // On N and later the whole locale list is compared; on older releases only the single
        // primary locale is compared, both as strings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            locales = newConfig.getLocales().toString();
        } else {
            locales = newConfig.locale.toString();
        }

        // Reposts only on a real change, for example "[en_US]" to "[de_DE]"; a null previous value
        // or an equal string leaves the notification alone.
        if(this.lastLocales != null && !this.lastLocales.equals(locales)){
            startNotification();
        }

        this.lastLocales = locales;
    }

    private boolean arePermissionsGranted() {
        String[] missingPermissions = PermissionHelper.getMissingPermissions(this, CompAppMgr.getRequiredPermissions(Build.VERSION.SDK_INT, this.getApplicationContext()));
        // Permissions count as granted only when the helper returns null for the missing list.
        return missingPermissions == null;
    }

    private void startNotification() {
        int closeMessageRes;

        // The close action text depends on the hardware flavor.
        if (FlavorConfig.isFleetboardHardware()) {
            closeMessageRes = com.solmetor.lib_string_res.R.string.notification_action_close_trailer_app;
        } else {
            closeMessageRes = com.solmetor.lib_string_res.R.string.notification_action_close_driver_check;
        }

        ClosingNotification closingNotification = new ClosingNotification(this)
                .setActionIcon(eu.ralvara.app.R.drawable.ic_notification_close_app)
                .setContentText(com.solmetor.lib_string_res.R.string.standalone_app_closing_notifcation)
                .setSmallIcon(R.drawable.ic_stat_ic_notification_transparent)
                .setActionCloseTextRessourceAndActionIconRessource(closeMessageRes, eu.ralvara.app.R.drawable.ic_notification_close_app);

        // The large icon is set only when isFleetboardHardware is true and Common.isFleetboardHub
        // is false.
        if (FlavorConfig.isFleetboardHardware()){
            // Set truck logo, except when running on HUB.
            if (!Common.isFleetboardHub()) {
                closingNotification.setLargeIcon(R.drawable.ic_stat_fleetboard_ic_notification_sl);
            }
        }

        // only start the notification if the permissions are granted
        if (this.arePermissionsGranted()) {
            // On Q and later the data sync, location and connected device service types are
            // declared together; both branches use id 1, so each repost replaces the same
            // notification.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(1, closingNotification.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
                        | ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION | ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE);
            } else {
                startForeground(1, closingNotification.build());
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The service is set before start, so the thread can reach the fleet service while it
        // loads components.
        mRuntimeThread.setFleetService(this);
        mRuntimeThread.start();

        IntentFilter filter = new IntentFilter("com.zendazo.action.kill");
        IntentFilter filter2 = new IntentFilter("com.zendazo.action.notify");
        // Both receivers are registered as not exported, so only broadcasts from this app reach
        // them; onDestroy unregisters them.
        ContextCompat.registerReceiver(this, mKillReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(this, mNotifyReceiver, filter2, ContextCompat.RECEIVER_NOT_EXPORTED);

        // Going foreground is attempted once at creation and skipped if permissions are missing; a
        // later locale change or notify broadcast tries again.
        startNotification();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            this.lastLocales = this.getContext().getResources().getConfiguration().getLocales().toString();
        } else {
            this.lastLocales = this.getContext().getResources().getConfiguration().locale.toString();
        }
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
    }

    @Override
    public void onDestroy() {
        // The runtime shuts down before the receivers are removed and before the superclass
        // teardown runs.
        Runtime.shutdown();

        unregisterReceiver(mKillReceiver);
        unregisterReceiver(mNotifyReceiver);

        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        mIsBound = true;
        return super.onBind(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind, not onBind, when a client binds again.
        mIsBound = false;
        return true;
    }

    @Override
    public void onRebind(Intent intent) {
        mIsBound = true;
    }

    @Override
    protected boolean isReady() {
        // Stays false until onComponentsLoaded runs.
        return mComponentsLoaded;
    }

    @Override
    protected void handleDriverAction(Message oMsg) {
        // A message is forwarded only if the AppMgr component is found; otherwise it is dropped.
        UiEventHandler uiEventHandler = getUiHandler();
        if (uiEventHandler != null) {
            uiEventHandler.handleDriverAction(oMsg);
        }
    }

    @Override
    protected void handleRequestData(Message oMsg) {
        UiEventHandler uiEventHandler = getUiHandler();
        if (uiEventHandler != null) {
            uiEventHandler.handleRequestData(oMsg);
        }
    }

    @Override
    protected void onClientRegistered(Messenger oClient) {
        UiEventHandler uiEventHandler = getUiHandler();
        if (uiEventHandler != null) {
            uiEventHandler.onClientRegistered(oClient);
        }
    }

    @Override
    protected void onClientUnregistered(Messenger oClient) {
        UiEventHandler uiEventHandler = getUiHandler();
        if (uiEventHandler != null) {
            uiEventHandler.onClientUnregistered(oClient);
        }
    }

    @Override
    public boolean isBound() {
        return mIsBound;
    }

    @Override
    public void stop() {
        stopSelf();
    }

    @Override
    public void onComponentsLoaded() {
        // The flag is set before onReady, so isReady already returns true while onReady runs.
        mComponentsLoaded = true;
        onReady();
    }

    private UiEventHandler getUiHandler() {
        if (mUiHandler == null) {
            // The lookup is cached once it is non-null; a null result is looked up again on the
            // next call.
            mUiHandler = (UiEventHandler) Runtime.getComponent("AppMgr");
        }

        return mUiHandler;
    }

    @Override
    public Context getContext() {
        return this;
    }

    /**
     * Stops the service when the kill action is received.
     */
    private final BroadcastReceiver mKillReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // stop the service on request
            stopSelf();
        }

    };

    /**
     * Rebuilds and reposts the foreground notification when the notify action is received.
     */
    private final BroadcastReceiver mNotifyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateNotification();
        }
    };

}
