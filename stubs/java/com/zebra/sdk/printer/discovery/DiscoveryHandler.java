package com.zebra.sdk.printer.discovery;

/**
 * Stand-in for the Zebra printer SDK's DiscoveryHandler (the SDK is not served).
 */
public interface DiscoveryHandler {

    void foundPrinter(DiscoveredPrinter printer);

    void discoveryFinished();

    void discoveryError(String message);
}
