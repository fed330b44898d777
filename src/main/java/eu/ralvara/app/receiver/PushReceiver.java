/*
 * Receives the app's push broadcasts and routes them by extra. An "alert" extra becomes a system
 * notification that opens MainActivity with the alert, while a "statusnotification" extra is
 * handed to IncomingHandler according to its type. Alerts share a counter kept in the default
 * shared preferences, which gives each notification its own id and PendingIntent request code.
 */
package eu.ralvara.app.receiver;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import eu.ralvara.app.R;
import eu.ralvara.app.activity.MainActivity;
import eu.ralvara.app.comm.IncomingHandler;
import eu.ralvara.common.model.Alert;
import eu.ralvara.common.model.StatusNotification;

public class PushReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("Idem App", "Received broadcast: " + intent);
        String action = intent.getAction();
        // Other actions are ignored, and when both extras are present only the alert is handled.
        if ("eu.ralvara.app.receiver.ACTION_PUSH".equals(action)) {
            if (intent.hasExtra("alert")) {
                final Alert alert = (Alert)intent.getSerializableExtra("alert");
                handleAlert(context, alert);
            } else if (intent.hasExtra("statusnotification")) {
                final StatusNotification statusNotification = (StatusNotification)intent.getSerializableExtra("statusnotification");
                handleStatusNotification(statusNotification);
            }
        }
    }

    private void handleStatusNotification(StatusNotification statusNotification) {
        // Only tour changes and new messages are forwarded; every other type is dropped.
        switch (statusNotification.getType()) {
            case CHANGED_OR_NEW_TOUR_RECEIVED:
                IncomingHandler.handleTourChanged(statusNotification);
                break;
            case NEW_MESSAGE_RECEIVED:
                IncomingHandler.handleNewMessage(statusNotification);
                break;
            default:
                break;
        }
    }

    private void handleAlert(Context context, Alert alert) {
		// Update the notification counter
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The counter wraps through 0 to 999: a stored 999 becomes (999 + 1) % 1000 = 0, and with
        // nothing stored the first alert gets 1.
        int notificationCounter = prefs.getInt("alert.notification.counter", 0);
        notificationCounter = (notificationCounter + 1) % 1000;
        // apply() writes in the background, while the new value is used right away for the ids
        // below.
        prefs.edit().putInt("alert.notification.counter", notificationCounter).apply();

        Intent resultIntent = new Intent(context, MainActivity.class);
        resultIntent.putExtra("alert", alert);
        // NEW_TASK is required when starting an activity from a receiver context, and CLEAR_TASK
        // replaces any existing task so MainActivity starts fresh with the alert extra.
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent resultPendingIntent;
        // FLAG_IMMUTABLE exists only from API 23, so older devices use FLAG_CANCEL_CURRENT. The
        // request code is the notification id, so each notification keeps its own alert.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            resultPendingIntent = PendingIntent.getActivity(context, 1337000 + notificationCounter, resultIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }else{
            resultPendingIntent = PendingIntent.getActivity(context, 1337000 + notificationCounter, resultIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        }
        // Posted on channel id "0"; auto-cancel removes the notification once it is tapped.
        Notification notification = new NotificationCompat.Builder(context, "0")
				.setAutoCancel(true)
				.setContentIntent(resultPendingIntent)
				.setContentTitle("Alert")
				.setContentText(alert.getMessage())
				.setSmallIcon(R.drawable.ic_stat_ic_notification_transparent)
				.setDefaults(Notification.DEFAULT_ALL)
				.build();

        NotificationManagerCompat nm = NotificationManagerCompat.from(context);
        // Ids run from 1337000 to 1337999, so after 1000 alerts an id comes round again and
        // replaces any older notification still showing under it.
        nm.notify(1337000 + notificationCounter, notification);
    }

}
