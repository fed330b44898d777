package com.quanotra.api.server;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Stand-in for the Quanotra terminal's IPowerService (a system service of the device, bound by
 * com.quanotra.api.libs). Only the calls the wrappers make. A service stand-in extends Stub; the
 * binder handed to onServiceConnected then yields it through Stub.asInterface.
 */
public interface IPowerService extends IInterface {

    boolean setEnableCradle5vPower(boolean isTrue) throws RemoteException;

    boolean shutdown(boolean isTrue) throws RemoteException;

    boolean reboot(boolean isTrue) throws RemoteException;

    boolean goToSleep() throws RemoteException;

    boolean isCradleInputPower5V() throws RemoteException;

    boolean isCradleInputPower12V() throws RemoteException;

    String getCradleInputPowerStatus() throws RemoteException;

    abstract class Stub extends Binder implements IPowerService {

        private static final String DESCRIPTOR = "com.quanotra.api.server.IPowerService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IPowerService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            return (iin instanceof IPowerService) ? (IPowerService) iin : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
