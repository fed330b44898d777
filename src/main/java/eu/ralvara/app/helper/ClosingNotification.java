/*
 * Builds the ongoing notification of a service from resource ids held in a small builder. The
 * setters only store ids and can be chained in any order. build() reads them once, makes sure the
 * notification channel exists, and assembles a NotificationCompat notification whose single
 * optional action fires a broadcast to this app's own package. Call build() after the setters,
 * since later changes do not reach a notification already built.
 */
package eu.ralvara.app.helper;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;

import androidx.core.app.NotificationCompat;

/**
 * The ongoing notification of the proxy service: a text and one action that closes the app (the
 * broadcast "com.zendazo.action.kill", which ends the service and every connected screen).
 * Resources are given as ids; build() makes the notification on channel "default".
 */
public class ClosingNotification {

    public static final String CHANNEL_ID = "default";

    private final Context mContext;
    private int mContentTextRes;
    private int mSmallIconRes;
    private int mLargeIconRes;
    /**
     * Both setActionIcon and the combined setter write this field, so whichever runs last wins.
     */
    private int mActionIconRes;
    private int mActionTextRes;

    public ClosingNotification(Context context) {
        mContext = context;
    }

    public ClosingNotification setActionIcon(int iconRes) {
        mActionIconRes = iconRes;
        return this;
    }

    public ClosingNotification setContentText(int textRes) {
        mContentTextRes = textRes;
        return this;
    }

    public ClosingNotification setSmallIcon(int iconRes) {
        mSmallIconRes = iconRes;
        return this;
    }

    public ClosingNotification setLargeIcon(int iconRes) {
        mLargeIconRes = iconRes;
        return this;
    }

    public ClosingNotification setActionCloseTextRessourceAndActionIconRessource(int textRes, int iconRes) {
        mActionTextRes = textRes;
        mActionIconRes = iconRes;
        return this;
    }

    public Notification build() {
        // Channels exist only from API 26; before that the builder ignores the channel id. The
        // channel is created only once and reused by later builds, so its name and its low
        // importance (no sound) are fixed by the first run.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager nm = mContext.getSystemService(NotificationManager.class);
            if (nm != null && nm.getNotificationChannel(CHANNEL_ID) == null) {
                nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                        mContext.getApplicationInfo().loadLabel(mContext.getPackageManager()),
                        NotificationManager.IMPORTANCE_LOW));
            }
        }

        // setPackage limits the broadcast to receivers in this app. Request code 0 with
        // FLAG_UPDATE_CURRENT makes every build share one PendingIntent, updated in place.
        Intent kill = new Intent("com.zendazo.action.kill").setPackage(mContext.getPackageName());
        PendingIntent killIntent = PendingIntent.getBroadcast(mContext, 0, kill,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext, CHANNEL_ID)
                .setOngoing(true)
                .setSmallIcon(mSmallIconRes);
        // A zero id means the setter was not called, and that part is left out. The small icon is
        // set whatever its value.
        if (mContentTextRes != 0) {
            builder.setContentText(mContext.getString(mContentTextRes));
        }
        if (mLargeIconRes != 0) {
            builder.setLargeIcon(BitmapFactory.decodeResource(mContext.getResources(), mLargeIconRes));
        }
        if (mActionTextRes != 0) {
            builder.addAction(mActionIconRes, mContext.getString(mActionTextRes), killIntent);
        }
        return builder.build();
    }
}
