/*
 * Wraps an Android bound service behind IDateTimeService so app code can set date, time, automatic
 * time, automatic time zone and 24-hour format with plain calls. The two-argument constructor
 * binds at once and signals ready() on the callback; the one-argument constructor leaves binding
 * to a later bindService() call. Every setter goes through mService, which only the connection
 * callbacks set and clear, so calls belong after ready() and before unbindService().
 */
package com.quanotra.api.libs;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.quanotra.api.server.IDateTimeService;

public class DateTime extends ApiBindBase {

    private final static String SYSTEM_SERVICE_PACKAGE_NAME = "com.quanotra.api.server";
    private final static String SYSTEM_SERVICE_CLASS_NAME = ".DateTimeService";
    private static final String TAG = Power.class.getSimpleName();
    /**
     * Stays null from construction until onServiceConnected runs, and goes back to null when the
     * service disconnects.
     */
    private IDateTimeService mService;

    public DateTime(Context context) {
        // The component resolves to "com.quanotra.api.server" + ".DateTimeService" =
        // "com.quanotra.api.server.DateTimeService".
        this.mServiceComponent = new ComponentName(this.SYSTEM_SERVICE_PACKAGE_NAME, this.SYSTEM_SERVICE_PACKAGE_NAME + SYSTEM_SERVICE_CLASS_NAME);
        this.mContext = context;
        this.checkContext();
    }

    public DateTime(Context context, ServiceStatusCallback serviceStatusCallback) {
        this.mServiceComponent = new ComponentName(this.SYSTEM_SERVICE_PACKAGE_NAME, this.SYSTEM_SERVICE_PACKAGE_NAME + SYSTEM_SERVICE_CLASS_NAME);
        this.mContext = context;
        this.mServiceStatusCallback = serviceStatusCallback;
        this.checkContext();
        this.checkCallback();
        this.bindService();
    }

    @Override
    public void bindService() {
        // Binding is asynchronous: bindService returns before onServiceConnected runs, which is
        // why readiness is reported through the callback and not by a return value.
        mConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                // asInterface gives the AIDL proxy for a remote binder, or the local object when
                // the service runs in this process.
                mService = IDateTimeService.Stub.asInterface(iBinder);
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
            // BIND_AUTO_CREATE starts the service if it is not running. A NullPointerException,
            // such as from a null mContext, is only printed, so no binding happens and ready()
            // never fires.
            mContext.bindService(new Intent().setComponent(this.mServiceComponent), this.mConnection, this.mContext.BIND_AUTO_CREATE);
        }catch (NullPointerException e){
            e.printStackTrace();
        }
    }

    @Override
    public void unbindService() {
        if (mConnection != null)
            mContext.unbindService(mConnection);
    }

    public boolean setDate(int year, int month, int day) {
        // Bounds are inclusive: 2007 and 2037 pass, while 2038 throws before any remote call. Day
        // is only checked against 31, so setDate(2023, 2, 30) reaches the service and its answer
        // decides.
        if (year < 2007 || year >2037)
            throw new IllegalArgumentException("year input value "+year+" is not in the range of 2007 ~ 2037");
        if (month < 0 || month >12)
            throw new IllegalArgumentException("month input value "+month+" is not in the range of 1 ~ 12");
        if (day <1 || day >31)
            throw new IllegalArgumentException("day input value "+day+" is not in the range of 1 ~ 31");
        try {
            // A RemoteException turns into false, so false means either a refusal by the service
            // or a failed call.
            return mService.setDate(year, month, day);
        } catch (RemoteException e) {
            e.printStackTrace();
            return false;
        }
    }

    public boolean setTime(int hourOfDay, int minute) {
        // These IllegalArgumentExceptions are unchecked and thrown before mService is touched;
        // only RemoteException becomes false.
        if (hourOfDay <0 || hourOfDay >23)
            throw new IllegalArgumentException("hourOfDay input value "+hourOfDay+" is not in the range of 0 ~ 23");
        if (minute <0 || minute >59)
            throw new IllegalArgumentException("minute input value "+minute+" is not in the range of 0 ~ 59");
        try {
            return mService.setTime(hourOfDay, minute);
        } catch (RemoteException e) {
            e.printStackTrace();
            return false;
        }
    }

    public boolean setAutoTime(boolean isTrue){
        try {
            return mService.setAutoTime(isTrue);
        } catch (RemoteException e) {
            e.printStackTrace();
            return false;
        }
    }

    public boolean setAutoTimeZone(boolean isTrue){
        try {
            return mService.setAutoTimeZone(isTrue);
        } catch (RemoteException e) {
            e.printStackTrace();
            return false;
        }
    }

    public boolean set24Hour(boolean isTrue){
        try {
            return mService.set24Hour(isTrue);
        } catch (RemoteException e) {
            e.printStackTrace();
            return false;
        }
    }

}
