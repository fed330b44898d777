package com.quanotra.api.server;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Stand-in for the Quanotra terminal's ISerialManagerService (a system service of the device, bound by
 * com.quanotra.api.libs). Only the calls the wrappers make. A service stand-in extends Stub; the
 * binder handed to onServiceConnected then yields it through Stub.asInterface.
 */
public interface ISerialManagerService extends IInterface {

    boolean openSerialPort(String name, int baudrate) throws RemoteException;

    String[] getSerialPorts() throws RemoteException;

    boolean write(byte[] data, int length) throws RemoteException;

    int read(byte[] data) throws RemoteException;

    boolean close() throws RemoteException;

    boolean sendBreak() throws RemoteException;

    abstract class Stub extends Binder implements ISerialManagerService {

        private static final String DESCRIPTOR = "com.quanotra.api.server.ISerialManagerService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ISerialManagerService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            return (iin instanceof ISerialManagerService) ? (ISerialManagerService) iin : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
