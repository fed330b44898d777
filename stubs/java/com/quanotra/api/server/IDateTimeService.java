package com.quanotra.api.server;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Stand-in for the Quanotra terminal's IDateTimeService (a system service of the device, bound by
 * com.quanotra.api.libs). Only the calls the wrappers make. A service stand-in extends Stub; the
 * binder handed to onServiceConnected then yields it through Stub.asInterface.
 */
public interface IDateTimeService extends IInterface {

    boolean setDate(int year, int month, int day) throws RemoteException;

    boolean setTime(int hourOfDay, int minute) throws RemoteException;

    boolean setAutoTime(boolean isTrue) throws RemoteException;

    boolean setAutoTimeZone(boolean isTrue) throws RemoteException;

    boolean set24Hour(boolean isTrue) throws RemoteException;

    abstract class Stub extends Binder implements IDateTimeService {

        private static final String DESCRIPTOR = "com.quanotra.api.server.IDateTimeService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IDateTimeService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            return (iin instanceof IDateTimeService) ? (IDateTimeService) iin : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
