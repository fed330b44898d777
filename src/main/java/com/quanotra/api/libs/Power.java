/*
 * Wraps an Android bound service behind IPowerService to switch cradle 5V output, shut down,
 * reboot, sleep, and read the cradle input power state. Binding follows the same pattern as the
 * other service wrappers: constructing with a callback binds at once and ready() marks when
 * mService can be used. Each call forwards to mService and maps a RemoteException to false, or to
 * null for the status string.
 */
package com.quanotra.api.libs;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.quanotra.api.server.IPowerService;

public class Power extends ApiBindBase {

    private final static String SYSTEM_SERVICE_PACKAGE_NAME = "com.quanotra.api.server";
    private final static String SYSTEM_SERVICE_CLASS_NAME = ".PowerService";
    private static final String TAG = Power.class.getSimpleName();
    private IPowerService mService;

    public Power(Context context) {
        this.mServiceComponent = new ComponentName(this.SYSTEM_SERVICE_PACKAGE_NAME, this.SYSTEM_SERVICE_PACKAGE_NAME + SYSTEM_SERVICE_CLASS_NAME);
        this.mContext = context;
        this.checkContext();

    }

    public Power(Context context, ServiceStatusCallback serviceStatusCallback) {
        this.mServiceComponent = new ComponentName(this.SYSTEM_SERVICE_PACKAGE_NAME, this.SYSTEM_SERVICE_PACKAGE_NAME + SYSTEM_SERVICE_CLASS_NAME);
        this.mContext = context;
        this.mServiceStatusCallback = serviceStatusCallback;
        this.checkContext();
        this.checkCallback();
        this.bindService();
    }

    @Override
    public void bindService() {
        // The connection is rebuilt on each bindService call, and unbindService releases whichever
        // one was created last.
        mConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                mService = IPowerService.Stub.asInterface(iBinder);
                if (mServiceStatusCallback != null) {
                    mServiceStatusCallback.ready();
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                mService = null;
            }
        };
        try {
            // If this throws NullPointerException, the trace is printed and nothing is bound, so
            // mService stays null.
            mContext.bindService(new Intent().setComponent(this.mServiceComponent), this.mConnection, this.mContext.BIND_AUTO_CREATE);
        }catch (NullPointerException e){
            e.printStackTrace();
        }
    }

    @Override
    public void unbindService() {
        // The null check makes this harmless before bindService. mService is not cleared here;
        // only onServiceDisconnected resets it.
        if (mConnection != null)
            mContext.unbindService(mConnection);
    }

    public boolean setEnableCradle5vPower(boolean isTrue){
        try {
            return mService.setEnableCradle5vPower(isTrue);
        } catch (RemoteException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * The flag goes to the service unchanged, as it does for reboot; the service decides its
     * meaning.
     */
    public boolean shutdown(boolean isTrue){
        try {
            return mService.shutdown(isTrue);
        } catch (RemoteException e) {
            e.printStackTrace();
            return false;
        }
    }

    public boolean reboot(boolean isTrue){
        try {
            return mService.reboot(isTrue);
        } catch (RemoteException e) {
            e.printStackTrace();
            return false;
        }
    }

    public boolean goToSleep(){
        try {
            return mService.goToSleep();
        } catch (RemoteException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * The 5V and 12V queries are separate remote calls, and both give false on a RemoteException,
     * so two false results do not prove the cradle has no input power.
     */
    public boolean isCradleInputPower5V() {
        try {
            return mService.isCradleInputPower5V();
        } catch (RemoteException e) {
            e.printStackTrace();
            return false;
        }
    }

    public boolean isCradleInputPower12V() {
        try {
            return mService.isCradleInputPower12V();
        } catch (RemoteException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Returns null on a RemoteException, so callers must check before using the string.
     */
    public String getCradleInputPowerStatus() {
        try {
            return mService.getCradleInputPowerStatus();
        } catch (RemoteException e) {
            e.printStackTrace();
            return null;
        }
    }

}
