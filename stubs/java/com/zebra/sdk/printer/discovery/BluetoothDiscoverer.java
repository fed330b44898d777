package com.zebra.sdk.printer.discovery;

import android.content.Context;

import com.zebra.sdk.comm.BluetoothConnection;

import java.util.Map;

/**
 * Stand-in for the Zebra printer SDK's BluetoothDiscoverer (the SDK is not served): reports the
 * printer stand-ins registered with BluetoothConnection.addPrinter, then finishes.
 */
public class BluetoothDiscoverer {

    public static void findPrinters(Context context, DiscoveryHandler handler) {
        for (Map.Entry<String, String> printer : BluetoothConnection.getPrinters().entrySet()) {
            handler.foundPrinter(new DiscoveredPrinterBluetooth(printer.getKey(), printer.getValue()));
        }
        handler.discoveryFinished();
    }
}
