/*
 * Shows a text summary of the cloud part of a TempLog in one TextView. update rebuilds that text
 * from scratch on each call, and getStateText reads back whatever was last shown.
 */
package eu.ralvara.app.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import eu.ralvara.common.model.TemperatureLog;
import eu.ralvara.common.model.templog.TempLog;

import java.text.DateFormat;
import java.util.ArrayList;

/**
 * State of the temperature log from the cloud: the time range the backend answered for and how
 * many entries each of its logs holds.
 */
public class TempLogCloudStatusView extends LinearLayout {
    private final TextView mStateText;

    public TempLogCloudStatusView(Context context) {
        this(context, null);
    }

    public TempLogCloudStatusView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        mStateText = new TextView(context);
        addView(mStateText);
    }

    public void update(TempLog tempLog) {
        // A missing TempLog and a TempLog without cloud data both clear the text.
        TemperatureLog cloud = tempLog != null ? tempLog.getCloudData() : null;
        if (cloud == null) {
            mStateText.setText("");
            return;
        }
        StringBuilder sb = new StringBuilder();
        DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
        // The range line appears only when both ends are set, in the short date-time format of the
        // default locale.
        if (cloud.getIntervalStart() != null && cloud.getIntervalEnd() != null)
            sb.append(df.format(cloud.getIntervalStart())).append(" - ").append(df.format(cloud.getIntervalEnd()));
        // Adds one line per log index whose list is not null, numbered from 1. For example, logs 0
        // and 2 holding 5 and 0 entries give "1: 5" and "3: 0". An empty list still shows 0, and a
        // newline is added only after earlier text.
        for (int i = 0; i < TemperatureLog.NUM_LOGS; i++) {
            ArrayList<?> entries = cloud.getLogEntries(i);
            if (entries != null)
                sb.append(sb.length() > 0 ? "\n" : "").append(i + 1).append(": ").append(entries.size());
        }
        mStateText.setText(sb.toString());
    }

    public CharSequence getStateText() {
        return mStateText.getText();
    }
}
