package eu.ralvara.app.helper;

import android.content.Context;
import android.text.format.DateFormat;
import android.text.format.DateUtils;

import java.util.Date;

/**
 * Texts of the system notification list.
 */
public class NotificationsHelper {

    /**
     * The time of a notification: only the time of day for today, else the date and time, as the
     * device formats them; "" for none.
     */
    public static String dateToString(Date date, Context context) {
        if (date == null) {
            return "";
        }
        String time = DateFormat.getTimeFormat(context).format(date);
        if (DateUtils.isToday(date.getTime())) {
            return time;
        }
        return DateFormat.getDateFormat(context).format(date) + " " + time;
    }
}
