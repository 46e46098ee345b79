/*
 * The billing service's callback interface (another app's AIDL, written from the
 * app's calls): the service answers each request through one of these one-way calls.
 */
package com.teltario.billing;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IAsusBillingServiceCallback extends IInterface {
    String DESCRIPTOR = "com.teltario.billing.IAsusBillingServiceCallback";

    void onAsusBillingUsableCheckCallback(int asusBillingUsableState) throws RemoteException;

    void onRemainingPointsCallback(int remainingPointsState, int remainingPoints) throws RemoteException;

    void onPointsDeductedCallback(int reducePointsState, int remainingPoints) throws RemoteException;

    abstract class Stub extends Binder implements IAsusBillingServiceCallback {
        /**
         * The codes are 1 to 3 in declaration order. The range check in onTransact relies on them
         * being consecutive.
         */
        static final int TRANSACTION_usable = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_remaining = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_deducted = IBinder.FIRST_CALL_TRANSACTION + 2;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder and the object itself in-process. Otherwise it returns a
         * Proxy that sends each callback one-way.
         */
        public static IAsusBillingServiceCallback asInterface(IBinder obj) {
            if (obj == null) return null;
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IAsusBillingServiceCallback) return (IAsusBillingServiceCallback) local;
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // Any code outside the three call codes, including platform codes other than
            // INTERFACE_TRANSACTION, goes to Binder's default handling before the token is
            // checked.
            if (code < TRANSACTION_usable || code > TRANSACTION_deducted) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(DESCRIPTOR);
            // Every payload starts with the state int, so it is read once before branching. Only
            // the remaining and deducted cases read a second int, the point count.
            int first = data.readInt();
            if (code == TRANSACTION_usable) {
                onAsusBillingUsableCheckCallback(first);
            } else if (code == TRANSACTION_remaining) {
                onRemainingPointsCallback(first, data.readInt());
            } else {
                onPointsDeductedCallback(first, data.readInt());
            }
            // Nothing is written to reply, which matches the Proxy: it sends one-way with no reply
            // parcel.
            return true;
        }

        private static final class Proxy implements IAsusBillingServiceCallback {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            /**
             * Writes the token, then the ints in argument order. For example,
             * send(TRANSACTION_remaining, 0, 40) yields token, 0, 40, which the Stub reads back as
             * first = 0 and then readInt() = 40.
             */
            private void send(int code, int... values) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    for (int v : values) data.writeInt(v);
                    // FLAG_ONEWAY makes transact return without waiting for the receiver's method
                    // to run.
                    remote.transact(code, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    // Recycled in finally, so the pooled parcel is returned even when transact
                    // throws.
                    data.recycle();
                }
            }

            @Override
            public void onAsusBillingUsableCheckCallback(int state) throws RemoteException {
                send(TRANSACTION_usable, state);
            }

            @Override
            public void onRemainingPointsCallback(int state, int points) throws RemoteException {
                send(TRANSACTION_remaining, state, points);
            }

            @Override
            public void onPointsDeductedCallback(int state, int points) throws RemoteException {
                send(TRANSACTION_deducted, state, points);
            }
        }
    }
}
