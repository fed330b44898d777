package com.zendazo.interfaces;

import eu.ralvara.common.model.connect.BtSignal;
import eu.ralvara.common.model.connect.BtSignalIds;

import java.util.ArrayList;

/**
 * Collects signal values read from the connected device. Updates can address a signal by parameter
 * name or by BtSignalIds.
 */
public interface IBtSignalStore {

    /**
     * Add signal to be collected if connection device
     */
    BtSignal addSignal(String featInsts, long featId);

    /**
     * Get signal corresponding to feature
     */
    BtSignal getSignal(String featInstString);

    /**
     * just return signal list to read from device
     */
    ArrayList<BtSignalIds> getSignals2Read();

    /**
     * Add new signal data
     */
    void updateSignalData(String paramName, BtSignal.SignalState state, String data, long ts, byte errorCode);

    /**
     * Same as the name-based overload, but the signal is addressed by its id.
     */
    void updateSignalData(BtSignalIds signalId, BtSignal.SignalState state, String data, long ts, byte errorCode);

    /**
     * clear all signal data
     */
    void clearData();
}
