/*
 * Gathers thin static wrappers, each of which forwards its arguments unchanged to one framework
 * call on the given object and returns that call's result. Several of these calls exist only on
 * newer API levels, so callers guard them with an SDK_INT check, as IncomingHandler does before
 * building a notification channel.
 */
package eu.ralvara.app.comm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiNetworkSpecifier;

import androidx.fragment.app.FragmentActivity;

import com.solmetor.app.proxy.standalone.ProxyService;

import eu.ralvara.app.activity.LoginActivity;
import eu.ralvara.app.activity.MainActivity;
import eu.ralvara.app.activity.ServiceConnectedActivity;

public final class ApiCompat {

    /**
     * Only constructs the channel object and returns it; registering it with the
     * NotificationManager is left to the caller.
     */
    static public NotificationChannel createNotificationChannel(
            String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }

    static public ComponentName startForegroundService(
            ServiceConnectedActivity ctx, Intent intent) {
        return ctx.startForegroundService(intent);
    }

    static public Intent registerReceiver(ServiceConnectedActivity ctx,
                                          BroadcastReceiver receiver, IntentFilter filter, int flags) {
        return ctx.registerReceiver(receiver, filter, flags);
    }

    static public WifiNetworkSpecifier.Builder newWifiNetworkSpecifierBuilder() {
        return new WifiNetworkSpecifier.Builder();
    }

    static public void requestPermissions(FragmentActivity a, String[] permissions, int requestCode) {
        a.requestPermissions(permissions, requestCode);
    }

    /**
     * Uses the three-argument startForeground overload, which also passes the foreground service
     * type.
     */
    static public void startForeground(ProxyService s, int startId, Notification notification, int foregroundServiceType) {
        s.startForeground(startId, notification, foregroundServiceType);
    }

    static public boolean shouldShowPermissionRationale(LoginActivity a, String permission) {
        return a.shouldShowRequestPermissionRationale(permission);
    }

    static public boolean shouldShowPermissionRationale(MainActivity a, String permission) {
        return a.shouldShowRequestPermissionRationale(permission);
    }

}
