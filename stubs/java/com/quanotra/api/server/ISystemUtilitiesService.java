package com.quanotra.api.server;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Stand-in for the Quanotra terminal's ISystemUtilitiesService (a system service of the device, bound by
 * com.quanotra.api.libs). Only the calls the wrappers make. A service stand-in extends Stub; the
 * binder handed to onServiceConnected then yields it through Stub.asInterface.
 */
public interface ISystemUtilitiesService extends IInterface {

    boolean setUsbAdbDebug(boolean enable) throws RemoteException;

    boolean setDefaultInputMethod(String imeId) throws RemoteException;

    abstract class Stub extends Binder implements ISystemUtilitiesService {

        private static final String DESCRIPTOR = "com.quanotra.api.server.ISystemUtilitiesService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ISystemUtilitiesService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            return (iin instanceof ISystemUtilitiesService) ? (ISystemUtilitiesService) iin : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
