/*
 * Fills a TableLayout with one row per log entry of one asset: a time cell, then value cells.
 * getValues decides which values appear and is shared with TempLogPrintDocHelper, so the printed
 * text and the preview keep the same columns.
 */
package eu.ralvara.app.helper;

import android.content.Context;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import eu.ralvara.common.model.TemperatureLog;
import eu.ralvara.common.model.TemperatureLogEntry;
import eu.ralvara.common.model.TemperatureLogFilter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Preview of a filtered cloud temperature log as a table: a row per entry with its time and the
 * temperatures, set points and door states the filter enables (the columns of the PDF report).
 */
public class TemperatureLogPreviewHelper {

    public static void generatePreview(Context context, int assetIdx, TableLayout table, TemperatureLogFilter filter, TemperatureLog filtered) {
        // Old rows are removed first, so a second call redraws instead of appending. With no log,
        // or no entries for the asset, the table stays empty.
        table.removeAllViews();
        ArrayList<TemperatureLogEntry> entries = filtered != null ? filtered.getLogEntries(assetIdx) : null;
        if (entries == null)
            return;
        SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault());
        for (TemperatureLogEntry entry : entries) {
            TableRow row = new TableRow(context);
            addCell(context, row, entry.getTimestamp() != null ? df.format(entry.getTimestamp()) : "-");
            for (String value : getValues(entry, filter))
                addCell(context, row, value);
            table.addView(row);
        }
    }

    /** The values of an entry the filter enables, in the order temperatures, set points, doors. */
    static ArrayList<String> getValues(TemperatureLogEntry entry, TemperatureLogFilter filter) {
        ArrayList<String> values = new ArrayList<>();
        // A null filter passes null arrays, which shows every value.
        addEnabled(values, entry.getTemperatures(), filter != null ? filter.getTemperatureEnabled() : null);
        addEnabled(values, entry.getSetpoints(), filter != null ? filter.getSetpointEnabled() : null);
        addEnabled(values, entry.getDoorOpenStates(), filter != null ? filter.getDoorOpenStateEnabled() : null);
        return values;
    }

    private static void addEnabled(ArrayList<String> values, Object[] data, Boolean[] enabled) {
        if (data == null)
            return;
        for (int i = 0; i < data.length; i++) {
            // Example: data {3.0, null, 5} with enabled {TRUE, TRUE} gives "3.0" and "-". Index 2
            // is skipped because the enabled array is shorter, and a null flag counts as off.
            if (enabled != null && (i >= enabled.length || !Boolean.TRUE.equals(enabled[i])))
                continue;
            // Doubles get one decimal in the device locale, so -18.04 shows as "-18,0" under a
            // German locale. Other values use toString.
            values.add(data[i] == null ? "-" : data[i] instanceof Double ? String.format(Locale.getDefault(), "%.1f", (Double) data[i]) : data[i].toString());
        }
    }

    private static void addCell(Context context, TableRow row, String text) {
        TextView tv = new TextView(context);
        tv.setText(text);
        // The padding is in pixels, not dp.
        tv.setPadding(4, 0, 4, 0);
        row.addView(tv);
    }
}
