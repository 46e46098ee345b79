/*
 * Defines the calls the app makes to the chatbot backend and the marshalling on both ends. Proxy
 * turns each method into a synchronous transaction: it writes the interface token, then the
 * arguments in declaration order. Stub.onTransact reads them back in the same order, runs the
 * implementation and replies with a no-exception header and the result. Each text method takes a
 * session id and a token string and answers immediately with a boolean sent as an int. The
 * callback given to getModel crosses as a binder, and the backend's Stub wraps it for its later
 * calls.
 */
package com.teltario.chatbotbackend;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder contract of the chatbot backend (another app holding the language model): load and
 * release a model, and summarize or translate text under a model token. Results come back
 * through IResponseCallBack; getRemainingAsusPoints answers [code, points].
 */
public interface IChatbotAidlInterface extends IInterface
{
  /**
   * Written as the token by every Proxy call and checked by enforceInterface in onTransact. It is
   * also the key for queryLocalInterface.
   */
  public static final String DESCRIPTOR = "com.teltario.chatbotbackend.IChatbotAidlInterface";

  public abstract boolean getModel(long sessionId, String packageName, String modelName, IResponseCallBack callback)
    throws RemoteException;

  public abstract boolean releaseModel(long sessionId, String token)
    throws RemoteException;

  public abstract boolean summarizeText(long sessionId, String token, String text, int maxWordCount)
    throws RemoteException;

  public abstract boolean summarizeToItems(long sessionId, String token, String text, int itemCount, String style)
    throws RemoteException;

  public abstract boolean segmentSummarize(long sessionId, String token, String text, int mode, String locale, String level)
    throws RemoteException;

  public abstract boolean summarizeItemsOfLocaleWithTimestamp(long sessionId, String token, String text, String locale)
    throws RemoteException;

  public abstract boolean summarizeTitleOnly(long sessionId, String token, String text, String style)
    throws RemoteException;

  public abstract boolean translate(long sessionId, String token, String text, String srcLang, String destLang)
    throws RemoteException;

  public abstract boolean translateWithTimestamp(long sessionId, String token, String text, String srcLang, String destLang)
    throws RemoteException;

  public abstract int[] getRemainingAsusPoints()
    throws RemoteException;

  /**
   * Sends nothing and wraps no binder. asBinder is null, every boolean method returns false and
   * getRemainingAsusPoints returns null.
   */
  public static class Default
    implements IChatbotAidlInterface
  {
    public IBinder asBinder()
    {
      return null;
    }

    public boolean getModel(long sessionId, String packageName, String modelName, IResponseCallBack callback)
      throws RemoteException
    {
      return false;
    }

    public boolean releaseModel(long sessionId, String token)
      throws RemoteException
    {
      return false;
    }

    public boolean summarizeText(long sessionId, String token, String text, int maxWordCount)
      throws RemoteException
    {
      return false;
    }

    public boolean summarizeToItems(long sessionId, String token, String text, int itemCount, String style)
      throws RemoteException
    {
      return false;
    }

    public boolean segmentSummarize(long sessionId, String token, String text, int mode, String locale, String level)
      throws RemoteException
    {
      return false;
    }

    public boolean summarizeItemsOfLocaleWithTimestamp(long sessionId, String token, String text, String locale)
      throws RemoteException
    {
      return false;
    }

    public boolean summarizeTitleOnly(long sessionId, String token, String text, String style)
      throws RemoteException
    {
      return false;
    }

    public boolean translate(long sessionId, String token, String text, String srcLang, String destLang)
      throws RemoteException
    {
      return false;
    }

    public boolean translateWithTimestamp(long sessionId, String token, String text, String srcLang, String destLang)
      throws RemoteException
    {
      return false;
    }

    public int[] getRemainingAsusPoints()
      throws RemoteException
    {
      return null;
    }

  }

  public static abstract class Stub extends Binder
    implements IChatbotAidlInterface
  {
    /**
     * The literal codes 1 to 10 start at FIRST_CALL_TRANSACTION, so all of them fall inside the
     * range in which onTransact enforces the token. The backend must number its methods
     * identically, or calls land on the wrong method.
     */
    static final int TRANSACTION_getModel = 1;
    static final int TRANSACTION_releaseModel = 2;
    static final int TRANSACTION_summarizeText = 3;
    static final int TRANSACTION_summarizeToItems = 4;
    static final int TRANSACTION_segmentSummarize = 5;
    static final int TRANSACTION_summarizeItemsOfLocaleWithTimestamp = 6;
    static final int TRANSACTION_summarizeTitleOnly = 7;
    static final int TRANSACTION_translate = 8;
    static final int TRANSACTION_translateWithTimestamp = 9;
    static final int TRANSACTION_getRemainingAsusPoints = 10;

    public Stub()
    {
      // Registers this object under DESCRIPTOR, so asInterface called with this binder in-process
      // returns it without marshalling.
      attachInterface(this, DESCRIPTOR);
    }

    /**
     * A binder living in this process is returned as is; any other is wrapped in a Proxy.
     */
    public static IChatbotAidlInterface asInterface(IBinder obj)
    {
      // A null binder gives a null interface rather than a Proxy wrapping null.
      if (obj == null)
        return null;
      IInterface local = obj.queryLocalInterface(DESCRIPTOR);
      if (local instanceof IChatbotAidlInterface)
        return (IChatbotAidlInterface) local;
      return new Proxy(obj);
    }

    public IBinder asBinder()
    {
      return this;
    }

    /**
     * Runs with the caller's parcels on a binder thread. INTERFACE_TRANSACTION is answered with
     * the descriptor without any token check.
     */
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
      throws RemoteException
    {
      if (code == INTERFACE_TRANSACTION)
      {
        reply.writeString(DESCRIPTOR);
        return true;
      }
      // Only codes in the call range are checked. A wrong token makes enforceInterface throw
      // SecurityException before any argument is read.
      if (code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION)
        data.enforceInterface(DESCRIPTOR);
      switch (code)
      {
      case TRANSACTION_getModel:
      {
        // The reads mirror the Proxy's writes: the session long, two strings, then the callback
        // binder, which asInterface wraps in a Proxy or leaves null for a null binder.
        long sessionId = data.readLong();
        String packageName = data.readString();
        String modelName = data.readString();
        IResponseCallBack callback = IResponseCallBack.Stub.asInterface(data.readStrongBinder());
        boolean result = getModel(sessionId, packageName, modelName, callback);
        // The exception header goes before the result, so the Proxy's readException consumes it
        // and its readInt then sees the result.
        reply.writeNoException();
        // Booleans cross as ints, true as 1 and false as 0. The Proxy treats any nonzero value as
        // true.
        reply.writeInt(result ? 1 : 0);
        return true;
      }
      case TRANSACTION_releaseModel:
      {
        long sessionId = data.readLong();
        String token = data.readString();
        boolean result = releaseModel(sessionId, token);
        reply.writeNoException();
        reply.writeInt(result ? 1 : 0);
        return true;
      }
      case TRANSACTION_summarizeText:
      {
        long sessionId = data.readLong();
        String token = data.readString();
        String text = data.readString();
        // maxWordCount is an int read after the two strings. Swapping it with a string read would
        // misalign every later field.
        int maxWordCount = data.readInt();
        boolean result = summarizeText(sessionId, token, text, maxWordCount);
        reply.writeNoException();
        reply.writeInt(result ? 1 : 0);
        return true;
      }
      case TRANSACTION_summarizeToItems:
      {
        long sessionId = data.readLong();
        String token = data.readString();
        String text = data.readString();
        // itemCount sits between text and style, matching the Proxy's write order.
        int itemCount = data.readInt();
        String style = data.readString();
        boolean result = summarizeToItems(sessionId, token, text, itemCount, style);
        reply.writeNoException();
        reply.writeInt(result ? 1 : 0);
        return true;
      }
      case TRANSACTION_segmentSummarize:
      {
        long sessionId = data.readLong();
        String token = data.readString();
        String text = data.readString();
        // mode is the only int, read between text and locale, and level comes last. Six fields in
        // all, each in the Proxy's order.
        int mode = data.readInt();
        String locale = data.readString();
        String level = data.readString();
        boolean result = segmentSummarize(sessionId, token, text, mode, locale, level);
        reply.writeNoException();
        reply.writeInt(result ? 1 : 0);
        return true;
      }
      case TRANSACTION_summarizeItemsOfLocaleWithTimestamp:
      {
        long sessionId = data.readLong();
        String token = data.readString();
        String text = data.readString();
        // Four fields: the session, the token, the text and the locale, with no numeric argument.
        String locale = data.readString();
        boolean result = summarizeItemsOfLocaleWithTimestamp(sessionId, token, text, locale);
        reply.writeNoException();
        reply.writeInt(result ? 1 : 0);
        return true;
      }
      case TRANSACTION_summarizeTitleOnly:
      {
        long sessionId = data.readLong();
        String token = data.readString();
        String text = data.readString();
        // style is the last string, after text.
        String style = data.readString();
        boolean result = summarizeTitleOnly(sessionId, token, text, style);
        reply.writeNoException();
        reply.writeInt(result ? 1 : 0);
        return true;
      }
      case TRANSACTION_translate:
      {
        long sessionId = data.readLong();
        String token = data.readString();
        String text = data.readString();
        // The languages follow the text. The result callback onTranslatedResult sends them before
        // the text instead.
        String srcLang = data.readString();
        String destLang = data.readString();
        boolean result = translate(sessionId, token, text, srcLang, destLang);
        reply.writeNoException();
        reply.writeInt(result ? 1 : 0);
        return true;
      }
      case TRANSACTION_translateWithTimestamp:
      {
        long sessionId = data.readLong();
        String token = data.readString();
        String text = data.readString();
        String srcLang = data.readString();
        String destLang = data.readString();
        // Same layout as translate: the session, the token, the text, the source language and the
        // target language.
        boolean result = translateWithTimestamp(sessionId, token, text, srcLang, destLang);
        reply.writeNoException();
        reply.writeInt(result ? 1 : 0);
        return true;
      }
      case TRANSACTION_getRemainingAsusPoints:
      {
        // No argument follows the token. writeIntArray stores a length and then the elements, with
        // length -1 for a null array.
        int[] result = getRemainingAsusPoints();
        reply.writeNoException();
        reply.writeIntArray(result);
        return true;
      }
      default:
        // Unknown codes, including platform ones, get Binder's default handling.
        return super.onTransact(code, data, reply, flags);
      }
    }

    /**
     * Used for binders from another process. Each method blocks the calling thread until the
     * backend's onTransact returns, because flags are 0.
     */
    private static class Proxy
      implements IChatbotAidlInterface
    {
      private final IBinder mRemote;

      Proxy(IBinder remote)
      {
        mRemote = remote;
      }

      public IBinder asBinder()
      {
        return mRemote;
      }

      /**
       * Not part of the interface. It returns the same string written as each request's token.
       */
      public String getInterfaceDescriptor()
      {
        return DESCRIPTOR;
      }

      public boolean getModel(long sessionId, String packageName, String modelName, IResponseCallBack callback)
        throws RemoteException
      {
        // Both parcels come from the platform pool and are recycled in finally, including when
        // transact or readException throws.
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken(DESCRIPTOR);
          data.writeLong(sessionId);
          data.writeString(packageName);
          data.writeString(modelName);
          // A null callback becomes a null binder, which the backend's Stub maps back to a null
          // callback.
          data.writeStrongBinder(callback != null ? callback.asBinder() : null);
          mRemote.transact(Stub.TRANSACTION_getModel, data, reply, 0);
          // Rethrows any exception the backend recorded in the reply header, before the result int
          // is read.
          reply.readException();
          return reply.readInt() != 0;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      public boolean releaseModel(long sessionId, String token)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken(DESCRIPTOR);
          data.writeLong(sessionId);
          data.writeString(token);
          mRemote.transact(Stub.TRANSACTION_releaseModel, data, reply, 0);
          // Same reply handling as getModel: the header is checked, then the int is turned back
          // into a boolean.
          reply.readException();
          return reply.readInt() != 0;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      public boolean summarizeText(long sessionId, String token, String text, int maxWordCount)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken(DESCRIPTOR);
          data.writeLong(sessionId);
          data.writeString(token);
          data.writeString(text);
          // The word limit is written after both strings, the position at which onTransact reads
          // it.
          data.writeInt(maxWordCount);
          mRemote.transact(Stub.TRANSACTION_summarizeText, data, reply, 0);
          reply.readException();
          return reply.readInt() != 0;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      public boolean summarizeToItems(long sessionId, String token, String text, int itemCount, String style)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken(DESCRIPTOR);
          data.writeLong(sessionId);
          data.writeString(token);
          data.writeString(text);
          data.writeInt(itemCount);
          // style comes after the int, so the write order here is long, string, string, int,
          // string.
          data.writeString(style);
          mRemote.transact(Stub.TRANSACTION_summarizeToItems, data, reply, 0);
          reply.readException();
          return reply.readInt() != 0;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      public boolean segmentSummarize(long sessionId, String token, String text, int mode, String locale, String level)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken(DESCRIPTOR);
          data.writeLong(sessionId);
          data.writeString(token);
          data.writeString(text);
          // mode is written between text and locale to match the read order in onTransact's
          // segmentSummarize case.
          data.writeInt(mode);
          data.writeString(locale);
          data.writeString(level);
          mRemote.transact(Stub.TRANSACTION_segmentSummarize, data, reply, 0);
          reply.readException();
          return reply.readInt() != 0;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      public boolean summarizeItemsOfLocaleWithTimestamp(long sessionId, String token, String text, String locale)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken(DESCRIPTOR);
          data.writeLong(sessionId);
          data.writeString(token);
          data.writeString(text);
          data.writeString(locale);
          // The method name selects the code. The payload itself has the same shape as
          // summarizeTitleOnly's, so only the code tells the two apart.
          mRemote.transact(Stub.TRANSACTION_summarizeItemsOfLocaleWithTimestamp, data, reply, 0);
          reply.readException();
          return reply.readInt() != 0;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      public boolean summarizeTitleOnly(long sessionId, String token, String text, String style)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken(DESCRIPTOR);
          data.writeLong(sessionId);
          data.writeString(token);
          data.writeString(text);
          data.writeString(style);
          mRemote.transact(Stub.TRANSACTION_summarizeTitleOnly, data, reply, 0);
          reply.readException();
          return reply.readInt() != 0;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      public boolean translate(long sessionId, String token, String text, String srcLang, String destLang)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken(DESCRIPTOR);
          data.writeLong(sessionId);
          data.writeString(token);
          data.writeString(text);
          // Written after the text. IResponseCallBack.onTranslatedResult uses the opposite order,
          // so the two layouts must not be mixed up.
          data.writeString(srcLang);
          data.writeString(destLang);
          mRemote.transact(Stub.TRANSACTION_translate, data, reply, 0);
          reply.readException();
          return reply.readInt() != 0;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      public boolean translateWithTimestamp(long sessionId, String token, String text, String srcLang, String destLang)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken(DESCRIPTOR);
          data.writeLong(sessionId);
          data.writeString(token);
          data.writeString(text);
          data.writeString(srcLang);
          data.writeString(destLang);
          mRemote.transact(Stub.TRANSACTION_translateWithTimestamp, data, reply, 0);
          reply.readException();
          return reply.readInt() != 0;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      public int[] getRemainingAsusPoints()
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken(DESCRIPTOR);
          // The request carries only the token.
          mRemote.transact(Stub.TRANSACTION_getRemainingAsusPoints, data, reply, 0);
          reply.readException();
          // createIntArray reads a length, then that many ints. A length of -1 yields null, so
          // callers must check for null before indexing.
          return reply.createIntArray();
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
