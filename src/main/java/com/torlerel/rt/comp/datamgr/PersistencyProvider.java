package com.torlerel.rt.comp.datamgr;

import java.util.Collection;

/** Where the DataMgr keeps the signals whose persistency is enabled. */
public interface PersistencyProvider {
    void persistSignal(Signal signal);

    void deleteSignal(String signalName);

    Collection<Signal> queryStoredSignals();

    void onShutdown();
}
