/*
 * The billing service's interface (another app's AIDL, bound with the action
 * "com.teltario.billing.IAsusBillingService"; written from the app's calls). Requests answer
 * through an IAsusBillingServiceCallback.
 */
package com.teltario.billing;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Every request returns void and takes the callback as its last argument, so any answer reaches
 * the caller only through that callback.
 */
public interface IAsusBillingService extends IInterface {
    /**
     * Serves as the interface token written first into every request parcel and as the key for
     * queryLocalInterface. The service side must use the same string, or enforceInterface rejects
     * the call.
     */
    String DESCRIPTOR = "com.teltario.billing.IAsusBillingService";

    void isAsusBillingUsable(IAsusBillingServiceCallback callback) throws RemoteException;

    void getRemainingPoints(String packageName, IAsusBillingServiceCallback callback) throws RemoteException;

    void deductPoints(int points, String packageName, int functionId, String extra,
            IAsusBillingServiceCallback callback) throws RemoteException;

    abstract class Stub extends Binder implements IAsusBillingService {
        /**
         * The codes are positional: FIRST_CALL_TRANSACTION (1), then 2 and 3. They must match the
         * numbering the remote service uses. A mismatch dispatches to the wrong method and
         * misreads its arguments.
         */
        static final int TRANSACTION_isUsable = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_getRemainingPoints = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_deductPoints = IBinder.FIRST_CALL_TRANSACTION + 2;

        public Stub() {
            // Registers this object under DESCRIPTOR, so asInterface called with this binder in
            // the same process gets the object back without marshalling.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder and the registered object itself when the binder lives in
         * this process. Otherwise it returns a Proxy that parcels every call.
         */
        public static IAsusBillingService asInterface(IBinder obj) {
            if (obj == null) return null;
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IAsusBillingService) return (IAsusBillingService) local;
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_isUsable:
                    data.enforceInterface(DESCRIPTOR);
                    isAsusBillingUsable(IAsusBillingServiceCallback.Stub.asInterface(data.readStrongBinder()));
                    break;
                case TRANSACTION_getRemainingPoints: {
                    data.enforceInterface(DESCRIPTOR);
                    String pkg = data.readString();
                    getRemainingPoints(pkg, IAsusBillingServiceCallback.Stub.asInterface(data.readStrongBinder()));
                    break;
                }
                case TRANSACTION_deductPoints: {
                    data.enforceInterface(DESCRIPTOR);
                    int points = data.readInt();
                    String pkg = data.readString();
                    int functionId = data.readInt();
                    String extra = data.readString();
                    deductPoints(points, pkg, functionId, extra,
                            IAsusBillingServiceCallback.Stub.asInterface(data.readStrongBinder()));
                    break;
                }
                default:
                    return super.onTransact(code, data, reply, flags);
            }
            // A one-way caller passes no reply parcel, hence the null check. Otherwise the empty
            // no-exception header lets the Proxy's readException return normally.
            if (reply != null) reply.writeNoException();
            return true;
        }

        private static final class Proxy implements IAsusBillingService {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            /**
             * Takes ownership of data: it is recycled here after the synchronous transact (flags
             * 0), even when transact throws, so callers must not touch it afterwards.
             * readException rethrows any exception the remote side wrote into the reply.
             */
            private void call(int code, Parcel data) throws RemoteException {
                Parcel reply = Parcel.obtain();
                try {
                    remote.transact(code, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * A null callback is written as a null binder, which the receiving Stub turns back
             * into a null callback through asInterface.
             */
            private static IBinder binder(IAsusBillingServiceCallback callback) {
                return callback != null ? callback.asBinder() : null;
            }

            @Override
            public void isAsusBillingUsable(IAsusBillingServiceCallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                data.writeStrongBinder(binder(callback));
                call(TRANSACTION_isUsable, data);
            }

            @Override
            public void getRemainingPoints(String packageName, IAsusBillingServiceCallback callback)
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                data.writeString(packageName);
                data.writeStrongBinder(binder(callback));
                call(TRANSACTION_getRemainingPoints, data);
            }

            @Override
            public void deductPoints(int points, String packageName, int functionId, String extra,
                    IAsusBillingServiceCallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                // The write order (points, packageName, functionId, extra, then callback) must
                // stay in step with the reads in onTransact's deductPoints case.
                data.writeInt(points);
                data.writeString(packageName);
                data.writeInt(functionId);
                data.writeString(extra);
                data.writeStrongBinder(binder(callback));
                call(TRANSACTION_deductPoints, data);
            }
        }
    }
}
