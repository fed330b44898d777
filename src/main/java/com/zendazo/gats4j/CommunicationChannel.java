package com.zendazo.gats4j;

/**
 * Channel an outbound message goes over.
 */
public enum CommunicationChannel {
    IP,
    SMS
}
