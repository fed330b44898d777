/*
 * Builds Android status-bar notifications for two events: a sensor entering the high or low
 * temperature state, and an asset whose last communication time is old. Both use the "default"
 * channel id, the warning icon and the default notification sound. Both post through
 * NotificationManager using a per-instance id counter, so each call adds a new notification rather
 * than replacing an earlier one.
 */
package com.solmetor.lib.proxy.common.temperaturenotification;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;

import com.torlerel.rt.core.Component;
import com.torlerel.rt.core.Trace;
import com.solmetor.lib_string_res.R;

import eu.ralvara.common.model.TemperatureSensor;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Sends notifications to the statusbar
 * for temperature and asset notifications
 */
public class AndroidNotificationSender implements INotificationSender {
    private final static String TAG = "ANotifSender";

    private final Context context;
    /**
     * Starts at 300 and goes up by one after every post, so the ids are distinct within one
     * instance.
     */
    private int notificationIdCounter = 300;

    public AndroidNotificationSender(Context context) {
        this.context = context;
    }

    @Override
    public void sendNotification(Component component, String assetName, TemperatureSensor temperatureSensor, ITemperatureStateMachine.TemperatureState temperatureState, Date timestamp) {

        String notificationText = context.getString(R.string.temprange_alert_sensor) + " " + Integer.toString(temperatureSensor.getIndex()) + " ";

        switch (temperatureState) {
            case TEMPERATURE_STATE_HIGH:
                notificationText += context.getString(R.string.temprange_alert_high);
                break;
            case TEMPERATURE_STATE_LOW:
                notificationText += context.getString(R.string.temprange_alert_low);
                break;
            // Any other state is only traced, and nothing is posted.
            default:
                Trace.e(TAG, "sendNotification: no notification defined for state " + temperatureState);
                return;
        }

        // Double.toString prints the raw value, so 8 shows as "8.0" and 8.25 as "8.25".
        notificationText += ": " + Double.toString(temperatureSensor.getTemperature()) + " °C";

        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(context, "default")
                        .setSmallIcon(eu.ralvara.app.R.drawable.ic_warning)
                        .setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
                        .setContentTitle(assetName)
                        .setContentText(notificationText);

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = notificationBuilder.build();
        notificationManager.notify(notificationIdCounter++, notification);
    }

    @Override
    public void sendAssetNotification(Component component, String assetName, Date lastThermoComTimestamp, Date timestamp) {

        String notificationText = context.getString(R.string.temprange_timestamp_old) + " " + SimpleDateFormat.getDateTimeInstance().format(lastThermoComTimestamp);

        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(context, "default")
                        .setSmallIcon(eu.ralvara.app.R.drawable.ic_warning)
                        .setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
                        .setContentTitle(assetName)
                        .setContentText(notificationText)
                        .setContentInfo(context.getString(R.string.temprange_surveillance_off));

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = notificationBuilder.build();
        notificationManager.notify(notificationIdCounter++, notification);
    }
}
