package eu.ralvara.app.helper;

import android.app.Activity;
import android.content.Context;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import eu.ralvara.app.R;
import eu.ralvara.common.helper.TccAlarmDataGsonDeserializer;
import eu.ralvara.common.model.Alarm;
import eu.ralvara.common.model.TccAlarm;
import eu.ralvara.common.model.TccAlarmData;
import eu.ralvara.common.model.TccEbsAlarmData;
import eu.ralvara.common.model.TccTemperatureAlarmData;
import eu.ralvara.common.model.TccTpmsAlarmData;

/**
 * Summary text, title and type icon of an alarm of the alarm store. Alarm type 1 is a cool unit
 * alarm, 2 a temperature range alarm, 7 an iGurt alarm and 8 a TCC alarm, whose message is the
 * TCC alarm group as JSON; every other type is shown as unknown.
 */
public class AlarmHelper {

    /**
     * The text of an alarm in one line: the asset (when known) and the message. A TCC alarm's JSON
     * message is turned into the texts of its alarms; if it can't be read, the raw message is used.
     */
    public static String getAlarmSummaryText(Context ctx, int type, String asset, String message) {
        String text = message != null ? message : "";
        if (type == 8) {
            String tccText = getTccAlarmText(ctx, message);
            if (tccText != null)
                text = tccText;
        }
        if (asset != null && !asset.isEmpty())
            return asset + ": " + text;
        return text;
    }

    public static void setAlarmPreviewView(Activity activity, TextView titleView, TextView contentView, ImageView typeIcon, Alarm alarm) {
        int titleRes;
        int iconRes;
        switch (alarm.getType()) {
            case 1:
                titleRes = com.solmetor.lib_string_res.R.string.alarms_type_coolunit;
                iconRes = R.drawable.ic_temperature_icon;
                break;
            case 2:
                titleRes = com.solmetor.lib_string_res.R.string.alarms_type_temprange;
                iconRes = R.drawable.ic_temp_monitor;
                break;
            case 7:
                titleRes = com.solmetor.lib_string_res.R.string.igurt_alarm_type_label;
                iconRes = R.drawable.ic_drawer_igurt;
                break;
            case 8:
                titleRes = com.solmetor.lib_string_res.R.string.alarm_tcc_message;
                iconRes = R.drawable.ic_alarm_msg_red;
                break;
            default:
                titleRes = com.solmetor.lib_string_res.R.string.alarms_type_unknown;
                iconRes = R.drawable.ic_warning;
                break;
        }
        if (titleView != null)
            titleView.setText(titleRes);
        if (contentView != null)
            contentView.setText(getAlarmSummaryText(activity, alarm.getType(), alarm.getAsset(), alarm.getMessage()));
        if (typeIcon != null)
            typeIcon.setImageResource(iconRes);
    }

    /**
     * The texts of the alarms of a TCC alarm group, one a line, or null when the message is no
     * alarm group.
     */
    private static String getTccAlarmText(Context ctx, String message) {
        if (message == null || message.isEmpty())
            return null;
        TccAlarm tccAlarm;
        try {
            Gson gson = new GsonBuilder().registerTypeAdapter(TccAlarm.class, new TccAlarmDataGsonDeserializer()).create();
            tccAlarm = gson.fromJson(message, TccAlarm.class);
        } catch (RuntimeException e) {
            return null;
        }
        if (tccAlarm == null || tccAlarm.getAlarms() == null)
            return null;
        StringBuilder sb = new StringBuilder();
        for (TccAlarmData data : tccAlarm.getAlarms()) {
            String line = null;
            if (data instanceof TccTemperatureAlarmData)
                line = AlarmHelperTemperatures.generateTemperatureAlarmMessage(ctx, (TccTemperatureAlarmData) data);
            else if (data instanceof TccEbsAlarmData)
                line = AlarmHelperEbs.generateAlarmText(ctx, (TccEbsAlarmData) data);
            else if (data instanceof TccTpmsAlarmData)
                line = AlarmHelperTpms.generateAlarmTypeTextList(ctx, (TccTpmsAlarmData) data);
            if (line == null || line.isEmpty())
                continue;
            if (sb.length() > 0)
                sb.append('\n');
            sb.append(line);
        }
        return sb.length() > 0 ? sb.toString() : null;
    }
}
