/*
 * States of a Signal; names never set read back as NOT_AVAILABLE.
 */
package com.torlerel.rt.comp.datamgr;

public enum SignalStatus {
    VALID,
    INVALID,
    NOT_AVAILABLE
}
