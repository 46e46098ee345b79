/*
 * Defines a binder interface for eight callbacks and both ends of its transport. The sending side
 * gets an IMLCallback from Stub.asInterface and calls it. If the binder lives in another process,
 * each call goes through Proxy, which writes the interface token and the arguments into a Parcel
 * and sends it one-way under a fixed transaction code. On the receiving side, Stub.onTransact
 * checks the token, reads the arguments back in the same order and calls the abstract method that
 * a subclass implements. The write order in each Proxy method and the read order in the matching
 * Stub case must stay identical, because a Parcel carries no field names.
 */
package com.teltario.semanticservice;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import java.util.List;
import android.os.Bundle;

/**
 * Callbacks from the semantic service (on-device language models) registered through
 * IMLBinder.registerCallback: downloaded models, download state and translated lines.
 * One-way: the service never waits for the app.
 */
public interface IMLCallback extends IInterface
{
  /**
   * Proxy writes this string as the interface token and Stub checks it with enforceInterface, so
   * both ends must use the same value; asInterface also looks up local objects by it.
   */
  public static final String DESCRIPTOR = "com.teltario.semanticservice.IMLCallback";

  public abstract void onIdentifiedLanguage(int resultCode, Bundle bundle, String originalText)
    throws RemoteException;

  public abstract void onTranslated(int resultCode, String language, String text, String originalText)
    throws RemoteException;

  public abstract void onCurrentLanguageAvailable(boolean isAvailable)
    throws RemoteException;

  public abstract void onAvailableModels(List<String> languageList)
    throws RemoteException;

  public abstract void onDownloadResult(int resultCode, String language)
    throws RemoteException;

  public abstract void onDownloadState(List<String> languageList)
    throws RemoteException;

  public abstract void onRemoveResult(int resultCode, List<String> languageList)
    throws RemoteException;

  public abstract void onTranslatedResult(int requestId, int resultCode, String srcLang, String destLang, String text)
    throws RemoteException;

  /**
   * No-op implementation, useful as a base that overrides only the callbacks it needs; its
   * asBinder returns null, so it cannot itself be sent across a binder.
   */
  public static class Default
    implements IMLCallback
  {
    public IBinder asBinder()
    {
      return null;
    }

    public void onIdentifiedLanguage(int resultCode, Bundle bundle, String originalText)
      throws RemoteException
    {
    }

    public void onTranslated(int resultCode, String language, String text, String originalText)
      throws RemoteException
    {
    }

    public void onCurrentLanguageAvailable(boolean isAvailable)
      throws RemoteException
    {
    }

    public void onAvailableModels(List<String> languageList)
      throws RemoteException
    {
    }

    public void onDownloadResult(int resultCode, String language)
      throws RemoteException
    {
    }

    public void onDownloadState(List<String> languageList)
      throws RemoteException
    {
    }

    public void onRemoveResult(int resultCode, List<String> languageList)
      throws RemoteException
    {
    }

    public void onTranslatedResult(int requestId, int resultCode, String srcLang, String destLang, String text)
      throws RemoteException
    {
    }

  }

  public static abstract class Stub extends Binder
    implements IMLCallback
  {
    /**
     * Both ends must agree on each number: a call sent under code 2 always runs the onTranslated
     * case, whatever the sender meant. The codes start at 1, the value of FIRST_CALL_TRANSACTION.
     */
    static final int TRANSACTION_onIdentifiedLanguage = 1;
    static final int TRANSACTION_onTranslated = 2;
    static final int TRANSACTION_onCurrentLanguageAvailable = 3;
    static final int TRANSACTION_onAvailableModels = 4;
    static final int TRANSACTION_onDownloadResult = 5;
    static final int TRANSACTION_onDownloadState = 6;
    static final int TRANSACTION_onRemoveResult = 7;
    static final int TRANSACTION_onTranslatedResult = 8;

    public Stub()
    {
      // Registering this object under DESCRIPTOR lets queryLocalInterface in asInterface find it
      // within the same process, so local calls skip parceling entirely.
      attachInterface(this, DESCRIPTOR);
    }

    /**
     * A binder living in this process is returned as is; any other is wrapped in a Proxy.
     */
    public static IMLCallback asInterface(IBinder obj)
    {
      if (obj == null)
        return null;
      IInterface local = obj.queryLocalInterface(DESCRIPTOR);
      if (local instanceof IMLCallback)
        return (IMLCallback) local;
      return new Proxy(obj);
    }

    public IBinder asBinder()
    {
      return this;
    }

    public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
      throws RemoteException
    {
      // The descriptor query is answered before the token check, because that transaction carries
      // no interface token.
      if (code == INTERFACE_TRANSACTION)
      {
        reply.writeString(DESCRIPTOR);
        return true;
      }
      // The token is the first thing in every call parcel, so it has to be consumed here before
      // any argument is read; a mismatch makes enforceInterface throw a SecurityException instead
      // of running the call.
      if (code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION)
        data.enforceInterface(DESCRIPTOR);
      switch (code)
      {
      case TRANSACTION_onIdentifiedLanguage:
      {
        int resultCode = data.readInt();
        // A leading int marks presence. Proxy writes 1 followed by the bundle, or just 0 for a
        // null bundle, which is read back here as null.
        Bundle bundle = data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null;
        String originalText = data.readString();
        // Nothing is written to reply: Proxy sends every call with FLAG_ONEWAY, so there is no
        // reply parcel to fill.
        onIdentifiedLanguage(resultCode, bundle, originalText);
        return true;
      }
      case TRANSACTION_onTranslated:
      {
        int resultCode = data.readInt();
        String language = data.readString();
        String text = data.readString();
        String originalText = data.readString();
        onTranslated(resultCode, language, text, originalText);
        return true;
      }
      case TRANSACTION_onCurrentLanguageAvailable:
      {
        // Booleans travel as ints; Proxy sends 1 or 0, and any nonzero value reads as true.
        boolean isAvailable = data.readInt() != 0;
        onCurrentLanguageAvailable(isAvailable);
        return true;
      }
      case TRANSACTION_onAvailableModels:
      {
        // Parcel stores a null list as a count of -1, which createStringArrayList turns back into
        // null, so implementations can receive a null list.
        List<String> languageList = data.createStringArrayList();
        onAvailableModels(languageList);
        return true;
      }
      case TRANSACTION_onDownloadResult:
      {
        int resultCode = data.readInt();
        String language = data.readString();
        onDownloadResult(resultCode, language);
        return true;
      }
      case TRANSACTION_onDownloadState:
      {
        List<String> languageList = data.createStringArrayList();
        onDownloadState(languageList);
        return true;
      }
      case TRANSACTION_onRemoveResult:
      {
        int resultCode = data.readInt();
        List<String> languageList = data.createStringArrayList();
        onRemoveResult(resultCode, languageList);
        return true;
      }
      case TRANSACTION_onTranslatedResult:
      {
        int requestId = data.readInt();
        int resultCode = data.readInt();
        String srcLang = data.readString();
        String destLang = data.readString();
        String text = data.readString();
        onTranslatedResult(requestId, resultCode, srcLang, destLang, text);
        return true;
      }
      default:
        // Codes outside the eight go to Binder.onTransact, which handles the framework's own codes
        // and returns false for anything else.
        return super.onTransact(code, data, reply, flags);
      }
    }

    private static class Proxy
      implements IMLCallback
    {
      /**
       * The binder of the receiving process; every call below is sent through it.
       */
      private final IBinder mRemote;

      Proxy(IBinder remote)
      {
        mRemote = remote;
      }

      public IBinder asBinder()
      {
        return mRemote;
      }

      public String getInterfaceDescriptor()
      {
        return DESCRIPTOR;
      }

      public void onIdentifiedLanguage(int resultCode, Bundle bundle, String originalText)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        try
        {
          // The token goes first so that the Stub's enforceInterface, which reads before any
          // argument, finds it in place.
          data.writeInterfaceToken(DESCRIPTOR);
          data.writeInt(resultCode);
          // Writes a presence flag before the bundle, matching the Stub's read: 1 and then the
          // bundle's contents, or 0 alone for null.
          if (bundle != null) {
            data.writeInt(1);
            bundle.writeToParcel(data, 0);
          } else {
            data.writeInt(0);
          }
          data.writeString(originalText);
          // With FLAG_ONEWAY, transact returns without waiting for the receiver and passes null
          // for the reply. Whatever happens inside the receiver's method is never reported back to
          // the caller.
          mRemote.transact(Stub.TRANSACTION_onIdentifiedLanguage, data, null, IBinder.FLAG_ONEWAY);
        }
        finally
        {
          // Recycling in finally returns the parcel to the pool even when transact throws.
          data.recycle();
        }
      }

      public void onTranslated(int resultCode, String language, String text, String originalText)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        try
        {
          data.writeInterfaceToken(DESCRIPTOR);
          data.writeInt(resultCode);
          data.writeString(language);
          data.writeString(text);
          data.writeString(originalText);
          mRemote.transact(Stub.TRANSACTION_onTranslated, data, null, IBinder.FLAG_ONEWAY);
        }
        finally
        {
          data.recycle();
        }
      }

      public void onCurrentLanguageAvailable(boolean isAvailable)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        try
        {
          data.writeInterfaceToken(DESCRIPTOR);
          // Encodes the boolean as 1 or 0, which is the form the Stub's nonzero test reads back.
          data.writeInt(isAvailable ? 1 : 0);
          mRemote.transact(Stub.TRANSACTION_onCurrentLanguageAvailable, data, null, IBinder.FLAG_ONEWAY);
        }
        finally
        {
          data.recycle();
        }
      }

      public void onAvailableModels(List<String> languageList)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        try
        {
          data.writeInterfaceToken(DESCRIPTOR);
          // writeStringList writes the element count followed by each string, or -1 for a null
          // list, which is the form createStringArrayList expects.
          data.writeStringList(languageList);
          mRemote.transact(Stub.TRANSACTION_onAvailableModels, data, null, IBinder.FLAG_ONEWAY);
        }
        finally
        {
          data.recycle();
        }
      }

      public void onDownloadResult(int resultCode, String language)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        try
        {
          data.writeInterfaceToken(DESCRIPTOR);
          data.writeInt(resultCode);
          data.writeString(language);
          mRemote.transact(Stub.TRANSACTION_onDownloadResult, data, null, IBinder.FLAG_ONEWAY);
        }
        finally
        {
          data.recycle();
        }
      }

      public void onDownloadState(List<String> languageList)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        try
        {
          data.writeInterfaceToken(DESCRIPTOR);
          data.writeStringList(languageList);
          mRemote.transact(Stub.TRANSACTION_onDownloadState, data, null, IBinder.FLAG_ONEWAY);
        }
        finally
        {
          data.recycle();
        }
      }

      public void onRemoveResult(int resultCode, List<String> languageList)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        try
        {
          data.writeInterfaceToken(DESCRIPTOR);
          data.writeInt(resultCode);
          // The int comes before the list here; the Stub reads resultCode first and then the list,
          // so the two must not be swapped.
          data.writeStringList(languageList);
          mRemote.transact(Stub.TRANSACTION_onRemoveResult, data, null, IBinder.FLAG_ONEWAY);
        }
        finally
        {
          data.recycle();
        }
      }

      public void onTranslatedResult(int requestId, int resultCode, String srcLang, String destLang, String text)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        try
        {
          data.writeInterfaceToken(DESCRIPTOR);
          // Both ints precede the three strings, in the same order the Stub's onTranslatedResult
          // case reads them: requestId, resultCode, srcLang, destLang, text.
          data.writeInt(requestId);
          data.writeInt(resultCode);
          data.writeString(srcLang);
          data.writeString(destLang);
          data.writeString(text);
          mRemote.transact(Stub.TRANSACTION_onTranslatedResult, data, null, IBinder.FLAG_ONEWAY);
        }
        finally
        {
          data.recycle();
        }
      }

    }
  }
}
