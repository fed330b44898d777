package eu.ralvara.app.helper;

import android.content.Context;

import com.zendazo.lib_zebra_printer.GenericZebraPrintHelper;

import eu.ralvara.common.model.TemperatureLog;
import eu.ralvara.common.model.TemperatureLogEntry;
import eu.ralvara.common.model.TemperatureLogFilter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Prints a filtered cloud temperature log on a Zebra Bluetooth printer: the asset, the OBU serial
 * number and a line per entry with the values the filter enables. Like
 * TemperatureLogBlePrinterHelper, the text is built and sent on a thread of its own.
 */
public class TempLogPrintDocHelper {

    public static void print(final String deviceAddress, final Context context, final TemperatureLog filtered,
                             final TemperatureLogFilter filter, final String assetName, final String obuSn, final int assetIdx) {
        new Thread(() -> GenericZebraPrintHelper.connectAndPrint(deviceAddress, getPrintText(filtered, filter, assetName, obuSn, assetIdx))).start();
    }

    static String getPrintText(TemperatureLog filtered, TemperatureLogFilter filter, String assetName, String obuSn, int assetIdx) {
        StringBuilder sb = new StringBuilder();
        sb.append(assetName != null ? assetName : "").append("\r\n");
        sb.append(obuSn != null ? obuSn : "").append("\r\n");
        ArrayList<TemperatureLogEntry> entries = filtered != null ? filtered.getLogEntries(assetIdx) : null;
        if (entries != null) {
            SimpleDateFormat df = new SimpleDateFormat("dd.MM.yy HH:mm", Locale.getDefault());
            for (TemperatureLogEntry entry : entries) {
                sb.append(entry.getTimestamp() != null ? df.format(entry.getTimestamp()) : "-");
                for (String value : TemperatureLogPreviewHelper.getValues(entry, filter))
                    sb.append(' ').append(value);
                sb.append("\r\n");
            }
        }
        return sb.toString();
    }
}
