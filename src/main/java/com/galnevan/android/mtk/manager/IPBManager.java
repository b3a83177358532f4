/*
 * Declares a Binder interface with one call that returns a list of connected device descriptions
 * and reports status through an error object the caller supplies. Stub is the service-side base:
 * it answers incoming transactions, runs the implementation and writes the reply. Proxy is the
 * client side: it writes the request into a Parcel, sends it through the remote IBinder and reads
 * the reply back. Both sides depend on the same reply order: exception header, typed device list,
 * a flag int, then the error object.
 */
package com.galnevan.android.mtk.manager;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

/**
 * Internal interface for the manager
 * service to handle access to devices.
 */
public interface IPBManager extends IInterface {

    /**
     * The error argument works as an output: the service fills a new instance and the proxy copies
     * the reply into the caller's object, so a remote caller must pass a non-null one.
     */
    public List<PBDeviceType> listConnectedDevices(ManagerErrorCode error) throws RemoteException;

    abstract class Stub extends Binder implements IPBManager {

        /**
         * Stub.onTransact and Proxy both use this code, so the two sides stay matched only while
         * they share it.
         */
        static final int TRANSACTION_listConnectedDevices = (IBinder.FIRST_CALL_TRANSACTION + 0);
        private static final String DESCRIPTOR = "com.galnevan.android.mtk.manager.IPBManager";

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder, and the object itself when the binder lives in this
         * process and carries this descriptor. Any other binder is wrapped in a Proxy that
         * forwards calls across processes.
         */
        public static IPBManager asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }

            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if ((iin != null) && (iin instanceof IPBManager)) {
                return (IPBManager) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }

                case TRANSACTION_listConnectedDevices: {
                    // Rejects the call unless the request starts with the token the proxy writes
                    // through writeInterfaceToken.
                    data.enforceInterface(DESCRIPTOR);
                    // The caller's error object is never sent, so a fresh one is filled here and
                    // written after the list, preceded by the flag 1 that the proxy checks before
                    // reading it.
                    ManagerErrorCode res = new ManagerErrorCode();
                    List<PBDeviceType> result = listConnectedDevices(res);
                    reply.writeNoException();
                    reply.writeTypedList(result);
                    reply.writeInt(1);
                    res.writeToParcel(reply, 1);
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        private static class Proxy implements IPBManager {

            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public List<PBDeviceType> listConnectedDevices(ManagerErrorCode error)
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                List<PBDeviceType> devices = null;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_listConnectedDevices, data, reply, 0);
                    // Must come first because the stub writes the exception header before the
                    // list; if the service reported an exception, it is rethrown here and no list
                    // is read.
                    reply.readException();
                    devices = reply.createTypedArrayList(PBDeviceType.CREATOR);
                    if ((0 != reply.readInt())) {
                        error.readFromParcel(reply);
                    }
                } finally {
                    // Runs even when transact or a read throws, so both parcels always go back to
                    // the pool.
                    reply.recycle();
                    data.recycle();
                }
                return devices;
            }
        }
    }
}
