package com.zendazo.gats4j;

/**
 * Format of an outbound message's content.
 */
public enum MessageFormat {
    GATS,
    TEXT
}
