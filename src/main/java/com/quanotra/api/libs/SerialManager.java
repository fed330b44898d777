/*
 * Drives a serial port held by an Android bound service behind ISerialManagerService: list port
 * names, open one with a baud rate, write and read through ByteBuffers, send a break and close.
 * This class keeps no port handle of its own, so which port read and write reach is decided by the
 * service. Binding and readiness follow the same callback pattern as the other wrappers.
 */
package com.quanotra.api.libs;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.quanotra.api.server.ISerialManagerService;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class SerialManager extends ApiBindBase {

    private final static String SYSTEM_SERVICE_PACKAGE_NAME = "com.quanotra.api.server";
    private final static String SYSTEM_SERVICE_CLASS_NAME = ".SerialManagerService";
    private static final String TAG = SerialManager.class.getSimpleName();
    private ISerialManagerService mService;

    public SerialManager(Context context) {
        this.mServiceComponent = new ComponentName(this.SYSTEM_SERVICE_PACKAGE_NAME, this.SYSTEM_SERVICE_PACKAGE_NAME + SYSTEM_SERVICE_CLASS_NAME);
        this.mContext = context;
        this.checkContext();
    }

    public SerialManager(Context context, ServiceStatusCallback serviceStatusCallback) {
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
                mService = ISerialManagerService.Stub.asInterface(iBinder);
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

    public boolean openSerialPort(String name, int baudrate) {
        try {
            return mService.openSerialPort(name, baudrate);
        } catch (RemoteException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Returns null on a RemoteException, which callers must tell apart from an empty array.
     */
    public String[] getSerialPorts() {
        try {
            return mService.getSerialPorts();
        } catch (RemoteException e) {
            e.printStackTrace();
            return null;
        }
    }

    public boolean write(ByteBuffer data, int length){
        if (data == null) throw new IllegalArgumentException("the data buffer cannot be null");
        try {
            // array() needs an accessible backing array, so a direct or read-only ByteBuffer
            // throws here. The whole array is sent along with length; position and arrayOffset are
            // not applied, so the bytes must start at index 0.
            return mService.write(data.array(), length);
        } catch (RemoteException e) {
            e.printStackTrace();
            return false;
        }
    }

    public int read(ByteBuffer data){

        if (data == null) throw new IllegalArgumentException("The data buffer cannot be null");
        int length = -1;
        try {
            ((Buffer) data).clear();
            byte[] bytes = data.array();
            length = mService.read(bytes);
            // put copies the array back through the buffer starting at position 0, so position
            // ends at the array's length; the returned length, not position, says how many bytes
            // are valid.
            data.put(bytes);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        // -1 means a RemoteException occurred, and by then the buffer has already been cleared.
        return length;

    }

    public boolean close(){
        try {
            return mService.close();
        } catch (RemoteException e) {
            e.printStackTrace();
            return false;
        }
    }

    public boolean sendBreak() {
        try {
            return mService.sendBreak();
        } catch (RemoteException e) {
            e.printStackTrace();
            return false;
        }
    }
}
