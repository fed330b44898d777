package com.torlerel.rt.comp.datamgr;

import com.torlerel.rt.core.fvdata.FvDataList;
import com.torlerel.rt.core.fvdata.IFvData;

/** The signal store of the runtime, loaded as component "DataMgr". */
public interface IDataMgr {
    /** Never null: a signal nobody set reads as NOT_AVAILABLE with no value. */
    Signal getSignal(String name);

    void setSignal(String name, IFvData value, String source);

    /** Sets each item of the list as a signal named by its feature. */
    void setSignals(FvDataList signals, String source);

    void setSignalStatusInvalid(String name, String source);

    void setSignalStatusNotAvailable(String name, String source);

    void enablePersistency(String name);

    /** Changes of the signal are then published as DataMgr/Signal/Changed_IND {Name}. */
    void enableChangedNotification(String name);
}
