/*
 * Defines a one-call Binder interface that hands a single string to its implementer, possibly
 * across processes. Stub is the receiving side: asInterface picks the local object or a Proxy, and
 * onTransact unpacks the string and calls onFinished. Proxy is the sending side: it writes the
 * string and blocks on transact until the receiver answers.
 */
package com.teltario.keymaster;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IKeyMasterCallback extends IInterface
{
  public static final String DESCRIPTOR = "com.teltario.keymaster.IKeyMasterCallback";

  public abstract void onFinished(String result)
    throws RemoteException;

  public static class Default
    implements IKeyMasterCallback
  {
    public void onFinished(String result)
      throws RemoteException
    {
    }

    public IBinder asBinder()
    {
      return null;
    }
  }

  public static abstract class Stub extends Binder
    implements IKeyMasterCallback
  {
    static final int TRANSACTION_onFinished = 1;

    public Stub()
    {
      attachInterface(this, "com.teltario.keymaster.IKeyMasterCallback");
    }

    public static IKeyMasterCallback asInterface(IBinder obj)
    {
      if (obj == null)
        return null;
      // A binder from this process yields the Stub itself, so calls skip parceling; a remote
      // binder gets wrapped in a Proxy.
      IInterface localInterface = obj.queryLocalInterface("com.teltario.keymaster.IKeyMasterCallback");
      if ((localInterface != null) && ((localInterface instanceof IKeyMasterCallback)))
        return (IKeyMasterCallback)localInterface;
      return new IKeyMasterCallback.Stub.Proxy(obj);
    }

    public IBinder asBinder()
    {
      return this;
    }

    public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
      throws RemoteException
    {
      // Only the user call range is checked; if the token doesn't match the descriptor,
      // enforceInterface throws.
      if ((code >= 1) && (code <= 16777215))
        data.enforceInterface("com.teltario.keymaster.IKeyMasterCallback");
      switch (code)
      {
      default:
        return super.onTransact(code, data, reply, flags);
      // INTERFACE_TRANSACTION: answer with the descriptor
      case 1598968902:
        reply.writeString("com.teltario.keymaster.IKeyMasterCallback");
        return true;
      // Case 1 has no body, so it leaves the switch and runs the decoding below; every other code
      // has already returned.
      case 1:
      }
      String result = data.readString();
      onFinished(result);
      reply.writeNoException();
      return true;
    }

    private static class Proxy
      implements IKeyMasterCallback
    {
      private IBinder mRemote;

      Proxy(IBinder remote)
      {
        this.mRemote = remote;
      }

      public IBinder asBinder()
      {
        return this.mRemote;
      }

      public String getInterfaceDescriptor()
      {
        return "com.teltario.keymaster.IKeyMasterCallback";
      }

      public void onFinished(String result)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.teltario.keymaster.IKeyMasterCallback");
          data.writeString(result);
          // Flag 0 makes the call wait for the reply; readException then rethrows whatever the
          // receiver reported.
          this.mRemote.transact(1, data, reply, 0);
          reply.readException();
          return;
        }
        finally
        {
          // This runs in finally, so both pooled parcels go back even when transact throws.
          reply.recycle();
          data.recycle();
        }
      }
    }
  }
}
