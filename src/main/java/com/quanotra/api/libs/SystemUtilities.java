/*
 * Wraps an Android bound service behind ISystemUtilitiesService to switch USB debugging and to
 * pick the default input method. setDefaultInputMethod first resolves the given component to an
 * installed input method id in this process with InputMethodManager, then passes that id through
 * setDefaultInputMethodInternal to the service. Binding and readiness follow the same callback
 * pattern as the other wrappers.
 */
package com.quanotra.api.libs;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;

import com.quanotra.api.server.ISystemUtilitiesService;

import java.util.Iterator;
import java.util.List;

public class SystemUtilities extends ApiBindBase {

    private final static String SYSTEM_SERVICE_PACKAGE_NAME = "com.quanotra.api.server";
    private final static String SYSTEM_SERVICE_CLASS_NAME = ".SystemUtilitiesService";
    private static final String TAG = SystemUtilities.class.getSimpleName();
    private ISystemUtilitiesService mService;

    public SystemUtilities(Context context) {
        this.mServiceComponent = new ComponentName(this.SYSTEM_SERVICE_PACKAGE_NAME, this.SYSTEM_SERVICE_PACKAGE_NAME + SYSTEM_SERVICE_CLASS_NAME);
        this.mContext = context;
        this.checkContext();
    }

    public SystemUtilities(Context context, ServiceStatusCallback serviceStatusCallback) {
        this.mServiceComponent = new ComponentName(this.SYSTEM_SERVICE_PACKAGE_NAME, this.SYSTEM_SERVICE_PACKAGE_NAME + SYSTEM_SERVICE_CLASS_NAME);
        this.mContext = context;
        this.mServiceStatusCallback = serviceStatusCallback;
        this.checkContext();
        this.checkCallback();
        this.bindService();
    }

    @Override
    public void bindService() {
        mConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                // Until this assignment runs, mService is null, so both public operations belong
                // after ready().
                mService = ISystemUtilitiesService.Stub.asInterface(iBinder);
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
            // A NullPointerException here is only printed, which leaves the instance unbound
            // without telling the caller.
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

    /**
     * Enable/Disable the USB debugging feature.
     * @param enable - to enable USB debugging : TRUE. to disable : FALSE.
     * @return the result reported by the service, FALSE on a remote error.
     */
    public boolean setUsbAdbDebug(boolean enable){
        try {
            return mService.setUsbAdbDebug(enable);
        } catch (RemoteException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Set the default input method
     * @param name - ComponentName of the input method service
     * @return the result reported by the service, FALSE if the input method is not installed or on a remote error.
     */
    public boolean setDefaultInputMethod(ComponentName name){
        if (name == null) throw new IllegalArgumentException("Component name cannot be null");

        // The lookup runs locally, so an input method that is not installed is rejected without a
        // remote call, and the service receives the system's own id string, not the caller's
        // spelling of it.
        String imeId = getImeId(name);
        if (imeId != null)
            return setDefaultInputMethodInternal(imeId);
        else {
            Log.e(TAG,"InputMethod: "+ name.flattenToString()+" is not installed");
            return false;
        }
    }

    private boolean setDefaultInputMethodInternal(String imeId){
        try {
            return mService.setDefaultInputMethod(imeId);
        } catch (RemoteException e) {
            e.printStackTrace();
            return false;
        }
    }

    // Returns the id of the installed input method matching the full or short component name, or null.
    private String getImeId(ComponentName name){

        InputMethodManager inputMethodManager = (InputMethodManager)mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        // getInputMethodList covers installed input methods whether enabled or not, so a disabled
        // one still resolves to an id.
        List<InputMethodInfo> inputMethodList = inputMethodManager.getInputMethodList();

        for (Iterator<InputMethodInfo> iterator = inputMethodList.iterator(); iterator.hasNext(); ) {
            InputMethodInfo inputMethodInfo = iterator.next();
            String imeId = inputMethodInfo.getId();
            String fullName = name.flattenToString();
            String shortName = name.flattenToShortString();

            // For ComponentName("com.example.ime", "com.example.ime.Service") the full form is
            // "com.example.ime/com.example.ime.Service" and the short form
            // "com.example.ime/.Service", so either id format matches. The first match wins.
            if (imeId.equals(fullName) || imeId.equals(shortName)){
                return imeId;
            }
        }
        // Reached when the list is empty or no id equals either form.
        return null;
    }
}
