/*
 * Stand-in for the vendor key HAL's binder interface (written from the app's one call): the
 * interface and its proxy only. No such service is registered on a stock device or in the host,
 * so the app's lookup finds none and its key decryption answers null, as it does on such a device.
 */
package vendor.asus.hardware.asuskey;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IAsuskey extends IInterface {
    String DESCRIPTOR = "vendor.asus.hardware.asuskey.IAsuskey";

    /** Decrypts the key; the answer is the plain text as space-separated hex character codes. */
    String decrypt_aes(char[] input) throws RemoteException;

    abstract class Stub extends Binder implements IAsuskey {
        static final int TRANSACTION_decrypt_aes = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IAsuskey asInterface(IBinder obj) {
            if (obj == null) return null;
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IAsuskey) return (IAsuskey) local;
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == TRANSACTION_decrypt_aes) {
                data.enforceInterface(DESCRIPTOR);
                String result = decrypt_aes(data.createCharArray());
                reply.writeNoException();
                reply.writeString(result);
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static final class Proxy implements IAsuskey {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public String decrypt_aes(char[] input) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeCharArray(input);
                    remote.transact(TRANSACTION_decrypt_aes, data, reply, 0);
                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
