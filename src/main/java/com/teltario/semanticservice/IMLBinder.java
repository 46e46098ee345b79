/*
 * Defines a Binder interface for language work. A client can ask a service to register or drop
 * callback objects, download or remove models per language, query supported and downloaded
 * languages, identify or translate text, and set or read a CTA internet flag and a confidence
 * threshold. Stub is the receiving side: onTransact maps each transaction code to one interface
 * method, reading arguments from the request parcel and writing results into the reply. Proxy is
 * the sending side: it encodes arguments in the same order and blocks on each call until the reply
 * arrives. Default implements every method as a no-op that returns null or false.
 */
package com.teltario.semanticservice;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

public interface IMLBinder extends IInterface
{
  public static final String DESCRIPTOR = "com.teltario.semanticservice.IMLBinder";

  public abstract void downloadModel(String language)
    throws RemoteException;

  public abstract List<String> getDownloadedLanguages()
    throws RemoteException;

  public abstract List<String> getSupportedLanguageList()
    throws RemoteException;

  public abstract void identifyLanguage(String text)
    throws RemoteException;

  public abstract boolean isCtaInternetEnabled()
    throws RemoteException;

  public abstract boolean isCurrentLanguageAvailable()
    throws RemoteException;

  public abstract boolean isSupportedLanguage(String language)
    throws RemoteException;

  public abstract boolean registerCallback(IMLCallback callback)
    throws RemoteException;

  public abstract void removeModel(List<String> languageList)
    throws RemoteException;

  public abstract void setConfidenceThreshold(float threshold)
    throws RemoteException;

  public abstract void setCtaInternetEnabled(boolean enable)
    throws RemoteException;

  public abstract void translate(int requestId, String srcLang, String destLang, String text)
    throws RemoteException;

  public abstract void translateEngText(String destLanguage, String text)
    throws RemoteException;

  public abstract void translateText(String language, String text)
    throws RemoteException;

  public abstract void translateUnknownText(String text)
    throws RemoteException;

  public abstract boolean unregisterCallback(IMLCallback callback)
    throws RemoteException;

  public static class Default
    implements IMLBinder
  {
    public IBinder asBinder()
    {
      return null;
    }

    public void downloadModel(String language)
      throws RemoteException
    {
    }

    public List<String> getDownloadedLanguages()
      throws RemoteException
    {
      return null;
    }

    public List<String> getSupportedLanguageList()
      throws RemoteException
    {
      return null;
    }

    public void identifyLanguage(String text)
      throws RemoteException
    {
    }

    public boolean isCtaInternetEnabled()
      throws RemoteException
    {
      return false;
    }

    public boolean isCurrentLanguageAvailable()
      throws RemoteException
    {
      return false;
    }

    public boolean isSupportedLanguage(String language)
      throws RemoteException
    {
      return false;
    }

    public boolean registerCallback(IMLCallback callback)
      throws RemoteException
    {
      return false;
    }

    public void removeModel(List<String> languageList)
      throws RemoteException
    {
    }

    public void setConfidenceThreshold(float threshold)
      throws RemoteException
    {
    }

    public void setCtaInternetEnabled(boolean enable)
      throws RemoteException
    {
    }

    public void translate(int requestId, String srcLang, String destLang, String text)
      throws RemoteException
    {
    }

    public void translateEngText(String destLanguage, String text)
      throws RemoteException
    {
    }

    public void translateText(String language, String text)
      throws RemoteException
    {
    }

    public void translateUnknownText(String text)
      throws RemoteException
    {
    }

    public boolean unregisterCallback(IMLCallback callback)
      throws RemoteException
    {
      return false;
    }
  }

  public static abstract class Stub extends Binder
    implements IMLBinder
  {
    /**
     * The codes follow no declaration order. Each must equal both the number its Proxy method
     * passes to transact and the onTransact case that reads its arguments, or calls reach the
     * wrong method.
     */
    static final int TRANSACTION_downloadModel = 4;
    static final int TRANSACTION_getDownloadedLanguages = 14;
    static final int TRANSACTION_getSupportedLanguageList = 12;
    static final int TRANSACTION_identifyLanguage = 7;
    static final int TRANSACTION_isCtaInternetEnabled = 10;
    static final int TRANSACTION_isCurrentLanguageAvailable = 3;
    static final int TRANSACTION_isSupportedLanguage = 13;
    static final int TRANSACTION_registerCallback = 1;
    static final int TRANSACTION_removeModel = 5;
    static final int TRANSACTION_setConfidenceThreshold = 6;
    static final int TRANSACTION_setCtaInternetEnabled = 11;
    static final int TRANSACTION_translate = 16;
    static final int TRANSACTION_translateEngText = 15;
    static final int TRANSACTION_translateText = 9;
    static final int TRANSACTION_translateUnknownText = 8;
    static final int TRANSACTION_unregisterCallback = 2;

    public Stub()
    {
      attachInterface(this, "com.teltario.semanticservice.IMLBinder");
    }

    /**
     * Null maps to null. A binder from this process whose local interface is an IMLBinder returns
     * that object directly, so calls run without parceling; anything else is wrapped in a Proxy.
     */
    public static IMLBinder asInterface(IBinder obj)
    {
      if (obj == null)
        return null;
      IInterface localInterface = obj.queryLocalInterface("com.teltario.semanticservice.IMLBinder");
      if ((localInterface != null) && ((localInterface instanceof IMLBinder)))
        return (IMLBinder)localInterface;
      return new IMLBinder.Stub.Proxy(obj);
    }

    public IBinder asBinder()
    {
      return this;
    }

    public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
      throws RemoteException
    {
      // Only case 11 uses this; it stays false unless the incoming int is nonzero.
      boolean enable = false;
      // Codes 1 through 16777215 are user calls and must carry this interface's token, or
      // enforceInterface throws before any argument is read. The descriptor query below lies
      // outside that range.
      if ((code >= 1) && (code <= 16777215))
        data.enforceInterface("com.teltario.semanticservice.IMLBinder");
      switch (code)
      {
      default:
        return super.onTransact(code, data, reply, flags);
      // INTERFACE_TRANSACTION: answer with the descriptor
      case 1598968902:
        reply.writeString("com.teltario.semanticservice.IMLBinder");
        return true;
      // asInterface turns a null binder into a null callback, which is passed to registerCallback
      // as is.
      case 1:
        boolean registered = registerCallback(IMLCallback.Stub.asInterface(data.readStrongBinder()));
        reply.writeNoException();
        // Booleans cross as ints, 1 for true and 0 for false; Proxy reads any nonzero value back
        // as true.
        int registeredValue;
        if (registered)
          registeredValue = 1;
        else
          registeredValue = 0;
        reply.writeInt(registeredValue);
        return true;
      case 2:
        boolean unregistered = unregisterCallback(IMLCallback.Stub.asInterface(data.readStrongBinder()));
        reply.writeNoException();
        int unregisteredValue;
        if (unregistered)
          unregisteredValue = 1;
        else
          unregisteredValue = 0;
        reply.writeInt(unregisteredValue);
        return true;
      case 3:
        // The method runs before writeNoException, so the success header is written only once the
        // implementation has returned.
        boolean available = isCurrentLanguageAvailable();
        reply.writeNoException();
        int availableValue;
        if (available)
          availableValue = 1;
        else
          availableValue = 0;
        reply.writeInt(availableValue);
        return true;
      // Void methods write only the no-exception header, so the Proxy side reads nothing after
      // readException.
      case 4:
        downloadModel(data.readString());
        reply.writeNoException();
        return true;
      case 5:
        // The list is rebuilt as a new ArrayList from the count and strings that Proxy.removeModel
        // wrote; a count of -1 yields null.
        removeModel(data.createStringArrayList());
        reply.writeNoException();
        return true;
      case 6:
        setConfidenceThreshold(data.readFloat());
        reply.writeNoException();
        return true;
      case 7:
        identifyLanguage(data.readString());
        reply.writeNoException();
        return true;
      case 8:
        translateUnknownText(data.readString());
        reply.writeNoException();
        return true;
      case 9:
        // Java evaluates arguments left to right, so the first string read is the language and the
        // second the text, matching the write order in Proxy.translateText.
        translateText(data.readString(), data.readString());
        reply.writeNoException();
        return true;
      case 10:
        boolean ctaEnabled = isCtaInternetEnabled();
        reply.writeNoException();
        int ctaEnabledValue;
        if (ctaEnabled)
          ctaEnabledValue = 1;
        else
          ctaEnabledValue = 0;
        reply.writeInt(ctaEnabledValue);
        return true;
      case 11:
        // Any nonzero int means true. Proxy writes 1 or 0, so enable=false sends 0 and leaves
        // enable false here.
        if (data.readInt() != 0)
          enable = true;
        setCtaInternetEnabled(enable);
        reply.writeNoException();
        return true;
      case 12:
        // This is a raw List as returned by the implementation; a null result is written as a
        // count of -1 and reaches the Proxy as null.
        List supportedLanguages = getSupportedLanguageList();
        reply.writeNoException();
        reply.writeStringList(supportedLanguages);
        return true;
      case 13:
        boolean supported = isSupportedLanguage(data.readString());
        reply.writeNoException();
        int supportedValue;
        if (supported)
          supportedValue = 1;
        else
          supportedValue = 0;
        reply.writeInt(supportedValue);
        return true;
      case 14:
        List downloadedLanguages = getDownloadedLanguages();
        reply.writeNoException();
        reply.writeStringList(downloadedLanguages);
        return true;
      case 15:
        // As in case 9, the first string is the destination language and the second the text.
        translateEngText(data.readString(), data.readString());
        reply.writeNoException();
        return true;
      // Case 16 has no body and leaves the switch, so the decoding after it serves only this code;
      // every other case has already returned.
      case 16:
      }
      // The reads must follow the write order in Proxy.translate: the int request id, then source
      // language, destination language and text. Swapping two would hand strings to the wrong
      // parameters.
      int requestId = data.readInt();
      String srcLang = data.readString();
      String destLang = data.readString();
      String text = data.readString();
      translate(requestId, srcLang, destLang, text);
      reply.writeNoException();
      return true;
    }

    /**
     * Proxy holds only the remote binder. Each method builds a fresh request and reply parcel per
     * call, so instances keep no per-call state.
     */
    private static class Proxy
      implements IMLBinder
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

      public void downloadModel(String language)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          // The token must come before the arguments, since Stub.onTransact checks it first with
          // enforceInterface.
          data.writeInterfaceToken("com.teltario.semanticservice.IMLBinder");
          data.writeString(language);
          this.mRemote.transact(4, data, reply, 0);
          // readException throws whatever exception the service wrote in place of
          // writeNoException, and returns normally otherwise.
          reply.readException();
          return;
        }
        finally
        {
          // Recycling in finally returns both parcels to the pool even when transact or
          // readException throws.
          reply.recycle();
          data.recycle();
        }
      }

      public List<String> getDownloadedLanguages()
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.teltario.semanticservice.IMLBinder");
          // No arguments follow the token; the reply carries the exception header and then the
          // list.
          this.mRemote.transact(14, data, reply, 0);
          reply.readException();
          // This returns null when the service wrote a null list, since the count then reads as
          // -1.
          List languages = reply.createStringArrayList();
          return languages;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      public List<String> getSupportedLanguageList()
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.teltario.semanticservice.IMLBinder");
          // The layout is the same as getDownloadedLanguages, but under code 12.
          this.mRemote.transact(12, data, reply, 0);
          reply.readException();
          List languages = reply.createStringArrayList();
          return languages;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      /**
       * Returns the same descriptor the token carries, naming the interface without calling the
       * service.
       */
      public String getInterfaceDescriptor()
      {
        return "com.teltario.semanticservice.IMLBinder";
      }

      public void identifyLanguage(String text)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.teltario.semanticservice.IMLBinder");
          data.writeString(text);
          this.mRemote.transact(7, data, reply, 0);
          reply.readException();
          return;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      public boolean isCtaInternetEnabled()
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.teltario.semanticservice.IMLBinder");
          this.mRemote.transact(10, data, reply, 0);
          reply.readException();
          // The int is valid to read only after readException has returned, because the status
          // header comes first in the reply.
          int value = reply.readInt();
          boolean result;
          if (value != 0)
            result = true;
          else
            result = false;
          return result;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      public boolean isCurrentLanguageAvailable()
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.teltario.semanticservice.IMLBinder");
          // Only the token is sent; the answer comes back as the int written by case 3.
          this.mRemote.transact(3, data, reply, 0);
          reply.readException();
          int value = reply.readInt();
          boolean result;
          if (value != 0)
            result = true;
          else
            result = false;
          return result;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      public boolean isSupportedLanguage(String language)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.teltario.semanticservice.IMLBinder");
          // The language string is the only argument; the reply holds the status header followed
          // by the int answer.
          data.writeString(language);
          this.mRemote.transact(13, data, reply, 0);
          reply.readException();
          int value = reply.readInt();
          boolean result;
          if (value != 0)
            result = true;
          else
            result = false;
          return result;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      public boolean registerCallback(IMLCallback callback)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.teltario.semanticservice.IMLBinder");
          // Sends the callback's binder as a strong reference so the service side gets a live
          // object; a null callback is written as a null binder.
          data.writeStrongInterface(callback);
          this.mRemote.transact(1, data, reply, 0);
          reply.readException();
          int value = reply.readInt();
          boolean result;
          if (value != 0)
            result = true;
          else
            result = false;
          return result;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      public void removeModel(List<String> languageList)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.teltario.semanticservice.IMLBinder");
          // Writes the element count, then each string; a null list is written as -1 and reaches
          // removeModel as null.
          data.writeStringList(languageList);
          this.mRemote.transact(5, data, reply, 0);
          reply.readException();
          return;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      public void setConfidenceThreshold(float threshold)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.teltario.semanticservice.IMLBinder");
          data.writeFloat(threshold);
          // Flag 0 makes every call here synchronous: the thread waits until the service's
          // onTransact has finished.
          this.mRemote.transact(6, data, reply, 0);
          reply.readException();
          return;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      public void setCtaInternetEnabled(boolean enable)
        throws RemoteException
      {
        // value starts at 1 and drops to 0 only for false, so true sends 1 and false sends 0,
        // which case 11 decodes back.
        int value = 1;
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.teltario.semanticservice.IMLBinder");
          if (!enable)
            value = 0;
          data.writeInt(value);
          this.mRemote.transact(11, data, reply, 0);
          reply.readException();
          return;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      public void translate(int requestId, String srcLang, String destLang, String text)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.teltario.semanticservice.IMLBinder");
          // The int request id goes first and the three strings follow in parameter order; case 16
          // reads them back in exactly this order.
          data.writeInt(requestId);
          data.writeString(srcLang);
          data.writeString(destLang);
          data.writeString(text);
          this.mRemote.transact(16, data, reply, 0);
          reply.readException();
          return;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      public void translateEngText(String destLanguage, String text)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.teltario.semanticservice.IMLBinder");
          // Destination language comes before text, matching the read order of case 15.
          data.writeString(destLanguage);
          data.writeString(text);
          this.mRemote.transact(15, data, reply, 0);
          reply.readException();
          return;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      public void translateText(String language, String text)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.teltario.semanticservice.IMLBinder");
          // Language comes before text, matching the read order of case 9.
          data.writeString(language);
          data.writeString(text);
          this.mRemote.transact(9, data, reply, 0);
          reply.readException();
          return;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      public void translateUnknownText(String text)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.teltario.semanticservice.IMLBinder");
          data.writeString(text);
          // Code 8 must match the onTransact case that calls translateUnknownText.
          this.mRemote.transact(8, data, reply, 0);
          reply.readException();
          return;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      public boolean unregisterCallback(IMLCallback callback)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.teltario.semanticservice.IMLBinder");
          // This passes the same kind of strong binder as registerCallback. The service decides
          // whether a match is found, and the answer comes back as an int.
          data.writeStrongInterface(callback);
          this.mRemote.transact(2, data, reply, 0);
          reply.readException();
          int value = reply.readInt();
          boolean result;
          if (value != 0)
            result = true;
          else
            result = false;
          return result;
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
