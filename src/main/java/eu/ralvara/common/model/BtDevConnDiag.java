/*
 * Carries a diagnostic snapshot of a Bluetooth device connection in public fields, all null until
 * filled, next to the commands defined for such diagnostics.
 */
package eu.ralvara.common.model;

import java.io.Serializable;
import java.util.ArrayList;

public class BtDevConnDiag implements Serializable {

    public enum Cmd {
        BTDEVDIAG_RESET,
        BTDEVDIAG_ENABLE_WIFI_TIMED,
        BTDEVDIAG_ENABLE_WIFI,
        BTDEVDIAG_DISABLE_WIFI
    }

    public BtDevConnData mBtDevConnData = null;
    public ArrayList<String> mLogEntries = null;
    public String mImeiSignalValueFromDevice = null;
    public String mRTCuTime = null;
    public String mCurWifiState = null;
    public String mCurWifiHandlerState = null;
}
