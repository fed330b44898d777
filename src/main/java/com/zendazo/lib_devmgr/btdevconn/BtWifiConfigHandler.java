package com.zendazo.lib_devmgr.btdevconn;

import com.torlerel.rt.core.Trace;
import com.zendazo.interfaces.IDevBtConnection;

import java.util.UUID;

/**
 * BLE client that owns the link while the OBU is in Wi-Fi mode (see
 * CompFleetDevBtConnection.switchBleAccess). It tracks whether it is active and whether the user
 * asked for a Wi-Fi change of the OBU (IBtObuWifiConfig). The OBU's Wi-Fi configuration service is
 * not among the GATT services this code knows (signals, temp log, PIN, activation), so the handler
 * writes nothing to the OBU: a requested change stays pending and the OBU's Wi-Fi state stays as
 * last reported.
 */
public class BtWifiConfigHandler extends Thread implements BtClient {

    private static final String TAG = "BtWifiConfigHandler";
    private static final long LOOP_SLEEP_MS = 500;

    public enum HandlerState { INACTIVE, IDLE, CHANGE_PENDING, SHUTDOWN }

    private final IDevBtConnection mDevConnection;
    private final IBtObuWifiConfig mWifiConfig;
    private volatile boolean mIsActive = false;
    private volatile boolean mShutdownRequested = false;
    private volatile boolean mChangeRequested = false;
    private volatile HandlerState mHandlerState = HandlerState.INACTIVE;

    public BtWifiConfigHandler(IDevBtConnection devConnection, IBtObuWifiConfig wifiConfig) {
        super(TAG);
        mDevConnection = devConnection;
        mWifiConfig = wifiConfig;
    }

    @Override
    public void run() {
        while (!mShutdownRequested) {
            try {
                if (!mIsActive) {
                    mHandlerState = HandlerState.INACTIVE;
                } else {
                    BtObuWifiState state = mWifiConfig.getObuWifiState();
                    boolean pending = mChangeRequested || (state != null && state.isConfigChangeRequired());
                    mHandlerState = pending ? HandlerState.CHANGE_PENDING : HandlerState.IDLE;
                }
                Thread.sleep(LOOP_SLEEP_MS);
            } catch (InterruptedException e) {
                break;
            } catch (Exception e) {
                Trace.e(TAG, "Unexpected exception in run", e);
            }
        }
        mHandlerState = HandlerState.SHUTDOWN;
    }

    public void changeRequestedByUser() {
        mChangeRequested = true;
    }

    public HandlerState getHandlerState() {
        return mHandlerState;
    }

    @Override
    public void activate() {
        mIsActive = true;
    }

    @Override
    public void deactivate() {
        mIsActive = false;
        mChangeRequested = false;
    }

    @Override
    public boolean isActive() {
        return mIsActive;
    }

    @Override
    public void shutdown() {
        mShutdownRequested = true;
        interrupt();
    }

    @Override
    public byte getBtErrorCode() {
        return 0;
    }

    /** Wi-Fi mode needs no data PIN. */
    @Override
    public void enterBleDataPin(String pin) {
    }

    @Override
    public void clearBleDataPin() {
    }

    /** A PIN change runs in signal mode (BtDevConnService), not here. */
    @Override
    public void runPinChange(String newPin) {
    }

    @Override
    public void resetPinChange() {
    }

    @Override
    public void OnReadResult(UUID chaUid, boolean bSuccess, byte[] value) {
        Trace.d(TAG, "OnReadResult not handled: " + chaUid);
    }

    @Override
    public void OnWriteResult(UUID chaUid, boolean bSuccess, byte[] value) {
        Trace.d(TAG, "OnWriteResult not handled: " + chaUid);
    }

    @Override
    public void OnNotificationEnabledResult(UUID chaUid, boolean bSuccess) {
        Trace.d(TAG, "OnNotificationEnabledResult not handled: " + chaUid);
    }

    @Override
    public void onCharacteristicChanged(UUID chaUid, byte[] value) {
        Trace.d(TAG, "onCharacteristicChanged not handled: " + chaUid);
    }
}
