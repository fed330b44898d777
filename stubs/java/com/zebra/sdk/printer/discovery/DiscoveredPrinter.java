package com.zebra.sdk.printer.discovery;

/**
 * Stand-in for the Zebra printer SDK's DiscoveredPrinter (the SDK is not served).
 */
public class DiscoveredPrinter {

    public final String address;

    public DiscoveredPrinter(String address) {
        this.address = address;
    }
}
