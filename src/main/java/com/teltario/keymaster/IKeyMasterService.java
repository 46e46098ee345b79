/*
 * Defines a Binder interface with one call, getKey, which sends a string index together with a
 * callback object to the implementer. getKey returns nothing through the reply, so anything the
 * implementer hands back has to travel through the IKeyMasterCallback it receives. Stub and Proxy
 * split the work into receiving and sending, as in the callback interface, and the callback
 * crosses as a strong binder reference.
 */
package com.teltario.keymaster;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IKeyMasterService extends IInterface
{
  public static final String DESCRIPTOR = "com.teltario.keymaster.IKeyMasterService";

  public abstract void getKey(String index, IKeyMasterCallback keyMasterCallback)
    throws RemoteException;

  public static class Default
    implements IKeyMasterService
  {
    public IBinder asBinder()
    {
      return null;
    }

    public void getKey(String index, IKeyMasterCallback keyMasterCallback)
      throws RemoteException
    {
    }
  }

  public static abstract class Stub extends Binder
    implements IKeyMasterService
  {
    /**
     * This must match the code Proxy.getKey passes to transact and the case handled in onTransact.
     */
    static final int TRANSACTION_getKey = 1;

    public Stub()
    {
      attachInterface(this, "com.teltario.keymaster.IKeyMasterService");
    }

    public static IKeyMasterService asInterface(IBinder obj)
    {
      if (obj == null)
        return null;
      IInterface localInterface = obj.queryLocalInterface("com.teltario.keymaster.IKeyMasterService");
      if ((localInterface != null) && ((localInterface instanceof IKeyMasterService)))
        return (IKeyMasterService)localInterface;
      return new IKeyMasterService.Stub.Proxy(obj);
    }

    public IBinder asBinder()
    {
      return this;
    }

    public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
      throws RemoteException
    {
      if ((code >= 1) && (code <= 16777215))
        data.enforceInterface("com.teltario.keymaster.IKeyMasterService");
      switch (code)
      {
      default:
        return super.onTransact(code, data, reply, flags);
      // INTERFACE_TRANSACTION: answer with the descriptor
      case 1598968902:
        reply.writeString("com.teltario.keymaster.IKeyMasterService");
        return true;
      case 1:
      }
      String index = data.readString();
      // The callback arrives as a raw binder. asInterface gives the Stub itself when caller and
      // service share a process and a Proxy otherwise, and null stays null.
      IKeyMasterCallback keyMasterCallback = IKeyMasterCallback.Stub.asInterface(data.readStrongBinder());
      getKey(index, keyMasterCallback);
      reply.writeNoException();
      return true;
    }

    private static class Proxy
      implements IKeyMasterService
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
        return "com.teltario.keymaster.IKeyMasterService";
      }

      public void getKey(String index, IKeyMasterCallback keyMasterCallback)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.teltario.keymaster.IKeyMasterService");
          // The write order, index first and callback second, must match the order in which
          // onTransact reads them.
          data.writeString(index);
          // Writes the callback's binder so the receiving process gets a live reference it can
          // call back into.
          data.writeStrongInterface(keyMasterCallback);
          this.mRemote.transact(1, data, reply, 0);
          reply.readException();
          return;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
    }
  }
}
