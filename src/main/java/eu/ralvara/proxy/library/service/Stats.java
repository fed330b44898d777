package eu.ralvara.proxy.library.service;

/**
 * Figures of the running proxy service, as ProxyService.getStats reports them.
 */
public class Stats {
    /** number of registered clients */
    public int numClients;
}
