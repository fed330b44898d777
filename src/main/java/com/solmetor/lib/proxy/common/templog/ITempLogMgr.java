package com.solmetor.lib.proxy.common.templog;

import java.io.Serializable;

/**
 * Temperature log of the coupled asset, read from the cloud or over BLE ("TempLogMgr").
 * The answers are the current TempLog.
 */
public interface ITempLogMgr {
    Serializable requestTempLogBle(String asset, String begin, String end);

    Serializable requestTempLogCloud(String asset, String begin, String end);

    Serializable abortActiveRequest();

    Serializable resetData();

    Serializable getTempLog();
}
