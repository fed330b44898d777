package com.zendazo.lib_devmgr.btdevconn;

/**
 * Wi-Fi state of the connected OBU: the state wanted by the app (target), the state last written
 * to the OBU's configuration (config) and the state the OBU reports (detected), each with the time
 * it was taken.
 */
public class BtObuWifiState {

    public enum wifiState { UNKNOWN, DISABLED, ENABLED }

    private wifiState mTargetState;
    private boolean mForcePwdSet;
    private wifiState mConfigState;
    private long mConfigTimeStamp;
    private wifiState mDetectedState;
    private long mDetectedTimeStamp;

    public BtObuWifiState() {
        resetData();
    }

    public synchronized void resetData() {
        mTargetState = wifiState.UNKNOWN;
        mForcePwdSet = false;
        mConfigState = wifiState.UNKNOWN;
        mConfigTimeStamp = 0;
        mDetectedState = wifiState.UNKNOWN;
        mDetectedTimeStamp = 0;
    }

    /**
     * forcePwdSet asks for the Wi-Fi password to be written again even when the OBU's Wi-Fi is
     * already on.
     */
    public synchronized void enableWifi(boolean forcePwdSet) {
        mTargetState = wifiState.ENABLED;
        mForcePwdSet = forcePwdSet;
    }

    public synchronized void disableWifi() {
        mTargetState = wifiState.DISABLED;
        mForcePwdSet = false;
    }

    /** Ready once the OBU has reported both its configured and its detected Wi-Fi state. */
    public synchronized boolean isReady() {
        return mConfigState != wifiState.UNKNOWN && mDetectedState != wifiState.UNKNOWN;
    }

    /** A wanted state that differs from the OBU's configuration (or a forced password set). */
    public synchronized boolean isConfigChangeRequired() {
        return mTargetState != wifiState.UNKNOWN && (mTargetState != mConfigState || mForcePwdSet);
    }

    /** null while the OBU has not reported its Wi-Fi state. */
    public synchronized Boolean isWifiEnabled() {
        return mDetectedState == wifiState.UNKNOWN ? null : mDetectedState == wifiState.ENABLED;
    }

    public synchronized wifiState getTargetState() {
        return mTargetState;
    }

    public synchronized wifiState getDetectedState() {
        return mDetectedState;
    }

    public synchronized void updateConfigState(wifiState state, long timeStamp) {
        mConfigState = state;
        mConfigTimeStamp = timeStamp;
        if (mTargetState == state) {
            mForcePwdSet = false;
        }
    }

    public synchronized void updateDetectedState(wifiState state, long timeStamp) {
        mDetectedState = state;
        mDetectedTimeStamp = timeStamp;
    }

    public synchronized String getDiagString() {
        return "target:" + mTargetState + (mForcePwdSet ? "(pwd)" : "")
                + " config:" + mConfigState + "@" + mConfigTimeStamp
                + " detected:" + mDetectedState + "@" + mDetectedTimeStamp;
    }
}
