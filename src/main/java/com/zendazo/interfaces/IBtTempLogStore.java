package com.zendazo.interfaces;

import eu.ralvara.common.model.connect.TempLogBLE;

/**
 * Collects a temperature log read from the device in steps.
 */
public interface IBtTempLogStore {

    /**
     * from and to bound the requested log range.
     */
    TempLogBLE requestTempLog(long from, long to);

    /**
     * Add temp log data
     */
    TempLogBLE.RequestParams updateTempLogData(TempLogBLE.TempLogState state, byte[] data);

    /**
     * clear all temp log data
     */
    void resetTempLogData();

    /**
     * Update temp log state
     */
    void updateTempLogState(TempLogBLE.TempLogState state);

    TempLogBLE getTempLog();
}
