/*
 * Stores the runtime's signals by name and routes every write through one update step. That step
 * replaces the stored Signal and hands it to the PersistencyProvider when persistency is enabled
 * for the name. It then publishes DataMgr/Signal/Changed_IND when notification is enabled for the
 * name and the status or value differs from before. The provider must be set before Runtime.load
 * calls onLoad, because stored signals are read back only there.
 */
package com.torlerel.rt.comp.datamgr;

import com.torlerel.rt.core.Component;
import com.torlerel.rt.core.Trace;
import com.torlerel.rt.core.fvdata.FvDataList;
import com.torlerel.rt.core.fvdata.IFvData;
import com.torlerel.rt.core.msg.ETFMessage;

import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Component "DataMgr": keeps the signals, announces changes of those whose notification is enabled,
 * and hands those whose persistency is enabled to its PersistencyProvider, from which they are
 * read back on load.
 */
public class CompDataMgr extends Component implements IDataMgr {
    public static final String TAG = "DataMgr";

    private final Map<String, Signal> mSignals = new ConcurrentHashMap<>();
    private final Set<String> mPersistent = ConcurrentHashMap.newKeySet();
    private final Set<String> mNotified = ConcurrentHashMap.newKeySet();
    private PersistencyProvider mPersistencyProvider;

    public CompDataMgr() {
        super(TAG);
    }

    public void setPersistencyProvider(PersistencyProvider provider) {
        mPersistencyProvider = provider;
    }

    @Override
    public void onLoad() {
        if (mPersistencyProvider != null) {
            for (Signal signal : mPersistencyProvider.queryStoredSignals()) {
                // Stored signals go straight into the map and bypass update(), so loading neither
                // persists them again nor sends notifications. Persistency for a loaded name still
                // has to be enabled before later writes are stored.
                mSignals.put(signal.getName(), signal);
            }
        }
        Trace.i(TAG, "loaded, " + mSignals.size() + " stored signals");
    }

    @Override
    public void onShutdown() {
        if (mPersistencyProvider != null) {
            mPersistencyProvider.onShutdown();
        }
    }

    @Override
    public void trigger(ETFMessage message) {
    }

    @Override
    public void onTimer(int timerId) {
    }

    @Override
    public Signal getSignal(String name) {
        Signal signal = mSignals.get(name);
        // An unknown name gets a fresh placeholder with timestamp 0 that is not stored, so reading
        // never creates a signal.
        return signal != null ? signal : new Signal(name, 0L, SignalStatus.NOT_AVAILABLE, 0, null, null);
    }

    @Override
    public void setSignal(String name, IFvData value, String source) {
        update(new Signal(name, System.currentTimeMillis(), SignalStatus.VALID, 0, source, value));
    }

    @Override
    public void setSignals(FvDataList signals, String source) {
        if (signals != null) {
            for (IFvData item : signals) {
                // The feature of each item becomes the signal name, and the item itself becomes
                // the value.
                setSignal(item.getFeature(), item, source);
            }
        }
    }

    @Override
    public void setSignalStatusInvalid(String name, String source) {
        setStatus(name, SignalStatus.INVALID, source);
    }

    @Override
    public void setSignalStatusNotAvailable(String name, String source) {
        setStatus(name, SignalStatus.NOT_AVAILABLE, source);
    }

    private void setStatus(String name, SignalStatus status, String source) {
        Signal old = mSignals.get(name);
        // The previous value is kept so that a status change does not lose it; an unknown name
        // gets a null value.
        update(new Signal(name, System.currentTimeMillis(), status, 0, source, old != null ? old.getValue() : null));
    }

    @Override
    public void enablePersistency(String name) {
        // Only later writes are persisted; the current value is not written here.
        mPersistent.add(name);
    }

    @Override
    public void enableChangedNotification(String name) {
        mNotified.add(name);
    }

    private void update(Signal signal) {
        Signal old = mSignals.put(signal.getName(), signal);
        if (mPersistencyProvider != null && mPersistent.contains(signal.getName())) {
            mPersistencyProvider.persistSignal(signal);
        }
        // Example: setting F:Speed:5.0 twice gives the same VALID status and equal values, so the
        // second write is persisted again but sends no notification. The first write of a name
        // always counts as a change.
        boolean changed = old == null || old.getStatus() != signal.getStatus()
                || !Objects.equals(old.getValue(), signal.getValue());
        if (changed && mNotified.contains(signal.getName())) {
            // The event carries only the name, so receivers read the value back with getSignal.
            sendPublicAppEventMessage("DataMgr", "Signal", "Changed_IND",
                    new FvDataList.Builder("Signal").insertString("Name", signal.getName()).toFvList());
        }
    }
}
