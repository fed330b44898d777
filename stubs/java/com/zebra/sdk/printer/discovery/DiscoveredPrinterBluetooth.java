package com.zebra.sdk.printer.discovery;

/**
 * Stand-in for the Zebra printer SDK's DiscoveredPrinterBluetooth (the SDK is not served).
 */
public class DiscoveredPrinterBluetooth extends DiscoveredPrinter {

    public final String friendlyName;

    public DiscoveredPrinterBluetooth(String address, String friendlyName) {
        super(address);
        this.friendlyName = friendlyName;
    }
}
