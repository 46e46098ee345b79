/*
 * Carries results from the chatbot backend back to the app, one transaction per result kind. The
 * backend's side of getModel wraps the app's binder with Stub.asInterface, and each Proxy method
 * there sends the session id, the token and the result fields with FLAG_ONEWAY and no reply
 * parcel. The app's Stub subclass reads the same fields in the same order and calls its handler.
 * Since no reply exists, a handler cannot return a value, and an exception it throws does not
 * reach the sender.
 */
package com.teltario.chatbotbackend;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Callbacks from the chatbot backend, one per result kind, each naming its session and token.
 * One-way: the backend never waits for the app.
 */
public interface IResponseCallBack extends IInterface
{
  /**
   * The token every Proxy send writes first, which onTransact checks. It is also the key
   * asInterface uses to find an in-process object.
   */
  public static final String DESCRIPTOR = "com.teltario.chatbotbackend.IResponseCallBack";

  public abstract void onGetModel(long sessionId, String token)
    throws RemoteException;

  public abstract void onInjectMeta(long sessionId, String token, String response)
    throws RemoteException;

  public abstract void onGenerate(long sessionId, String token, String response)
    throws RemoteException;

  public abstract void onTranslatedResult(long sessionId, String token, String srcLang, String destLang, String text)
    throws RemoteException;

  public abstract void onSummarizeResult(long sessionId, String token, String response)
    throws RemoteException;

  public abstract void onSummarizeProgressUpdate(long sessionId, String token, long estimatedDuration, int estimatedRounds, int currentRound)
    throws RemoteException;

  public abstract void onSegmentSummarizeUpdate(long sessionId, String token, int currentRound, String response)
    throws RemoteException;

  public abstract void onSessionStateUpdate(long sessionId, String token, int state)
    throws RemoteException;

  public abstract void onReleaseModel(long sessionId, String token)
    throws RemoteException;

  public abstract void onCancel(long sessionId, String token)
    throws RemoteException;

  public abstract void onError(long sessionId, String token, int errCode)
    throws RemoteException;

  /**
   * Every handler ignores its arguments and asBinder returns null. Passing this to the chatbot
   * Proxy's getModel would therefore send a null binder.
   */
  public static class Default
    implements IResponseCallBack
  {
    public IBinder asBinder()
    {
      return null;
    }

    public void onGetModel(long sessionId, String token)
      throws RemoteException
    {
    }

    public void onInjectMeta(long sessionId, String token, String response)
      throws RemoteException
    {
    }

    public void onGenerate(long sessionId, String token, String response)
      throws RemoteException
    {
    }

    public void onTranslatedResult(long sessionId, String token, String srcLang, String destLang, String text)
      throws RemoteException
    {
    }

    public void onSummarizeResult(long sessionId, String token, String response)
      throws RemoteException
    {
    }

    public void onSummarizeProgressUpdate(long sessionId, String token, long estimatedDuration, int estimatedRounds, int currentRound)
      throws RemoteException
    {
    }

    public void onSegmentSummarizeUpdate(long sessionId, String token, int currentRound, String response)
      throws RemoteException
    {
    }

    public void onSessionStateUpdate(long sessionId, String token, int state)
      throws RemoteException
    {
    }

    public void onReleaseModel(long sessionId, String token)
      throws RemoteException
    {
    }

    public void onCancel(long sessionId, String token)
      throws RemoteException
    {
    }

    public void onError(long sessionId, String token, int errCode)
      throws RemoteException
    {
    }

  }

  public static abstract class Stub extends Binder
    implements IResponseCallBack
  {
    /**
     * The codes 1 to 11 follow declaration order and must match the numbering used by the sending
     * side.
     */
    static final int TRANSACTION_onGetModel = 1;
    static final int TRANSACTION_onInjectMeta = 2;
    static final int TRANSACTION_onGenerate = 3;
    static final int TRANSACTION_onTranslatedResult = 4;
    static final int TRANSACTION_onSummarizeResult = 5;
    static final int TRANSACTION_onSummarizeProgressUpdate = 6;
    static final int TRANSACTION_onSegmentSummarizeUpdate = 7;
    static final int TRANSACTION_onSessionStateUpdate = 8;
    static final int TRANSACTION_onReleaseModel = 9;
    static final int TRANSACTION_onCancel = 10;
    static final int TRANSACTION_onError = 11;

    public Stub()
    {
      // Registers this object under DESCRIPTOR, so asInterface called with its binder in-process
      // returns it directly.
      attachInterface(this, DESCRIPTOR);
    }

    /**
     * A binder living in this process is returned as is; any other is wrapped in a Proxy.
     */
    public static IResponseCallBack asInterface(IBinder obj)
    {
      // A null binder yields null, which is how a null callback given to getModel reaches the
      // backend's implementation.
      if (obj == null)
        return null;
      IInterface local = obj.queryLocalInterface(DESCRIPTOR);
      if (local instanceof IResponseCallBack)
        return (IResponseCallBack) local;
      return new Proxy(obj);
    }

    public IBinder asBinder()
    {
      return this;
    }

    /**
     * Because every Proxy send is one-way, each case returns true without writing to reply.
     */
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
      throws RemoteException
    {
      if (code == INTERFACE_TRANSACTION)
      {
        reply.writeString(DESCRIPTOR);
        return true;
      }
      // Codes 1 to 11 lie in the call range, so each is token-checked. A mismatch makes
      // enforceInterface throw SecurityException before any field is read.
      if (code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION)
        data.enforceInterface(DESCRIPTOR);
      switch (code)
      {
      case TRANSACTION_onGetModel:
      {
        // Every case starts by reading the session long and the token string, in that order.
        long sessionId = data.readLong();
        String token = data.readString();
        onGetModel(sessionId, token);
        return true;
      }
      case TRANSACTION_onInjectMeta:
      {
        long sessionId = data.readLong();
        String token = data.readString();
        String response = data.readString();
        onInjectMeta(sessionId, token, response);
        return true;
      }
      case TRANSACTION_onGenerate:
      {
        long sessionId = data.readLong();
        String token = data.readString();
        String response = data.readString();
        onGenerate(sessionId, token, response);
        return true;
      }
      case TRANSACTION_onTranslatedResult:
      {
        long sessionId = data.readLong();
        String token = data.readString();
        // The languages come before the text here, unlike the argument order of
        // IChatbotAidlInterface.translate.
        String srcLang = data.readString();
        String destLang = data.readString();
        String text = data.readString();
        onTranslatedResult(sessionId, token, srcLang, destLang, text);
        return true;
      }
      case TRANSACTION_onSummarizeResult:
      {
        long sessionId = data.readLong();
        String token = data.readString();
        String response = data.readString();
        onSummarizeResult(sessionId, token, response);
        return true;
      }
      case TRANSACTION_onSummarizeProgressUpdate:
      {
        long sessionId = data.readLong();
        String token = data.readString();
        // estimatedDuration is a long between the token and the two ints. Reading it as an int
        // would leave half of it to be read as estimatedRounds and shift currentRound as well.
        long estimatedDuration = data.readLong();
        int estimatedRounds = data.readInt();
        int currentRound = data.readInt();
        onSummarizeProgressUpdate(sessionId, token, estimatedDuration, estimatedRounds, currentRound);
        return true;
      }
      case TRANSACTION_onSegmentSummarizeUpdate:
      {
        long sessionId = data.readLong();
        String token = data.readString();
        // The round int comes before the response string, the reverse of the Proxy's argument
        // names only if the write order changes.
        int currentRound = data.readInt();
        String response = data.readString();
        onSegmentSummarizeUpdate(sessionId, token, currentRound, response);
        return true;
      }
      case TRANSACTION_onSessionStateUpdate:
      {
        long sessionId = data.readLong();
        String token = data.readString();
        // state is a bare int. This code gives it no named values.
        int state = data.readInt();
        onSessionStateUpdate(sessionId, token, state);
        return true;
      }
      case TRANSACTION_onReleaseModel:
      {
        long sessionId = data.readLong();
        String token = data.readString();
        onReleaseModel(sessionId, token);
        return true;
      }
      case TRANSACTION_onCancel:
      {
        long sessionId = data.readLong();
        String token = data.readString();
        onCancel(sessionId, token);
        return true;
      }
      case TRANSACTION_onError:
      {
        long sessionId = data.readLong();
        String token = data.readString();
        // errCode is a bare int passed through unchanged.
        int errCode = data.readInt();
        onError(sessionId, token, errCode);
        return true;
      }
      default:
        // Other codes, including platform ones, get Binder's default handling.
        return super.onTransact(code, data, reply, flags);
      }
    }

    /**
     * Each send here is fire-and-forget: the caller continues as soon as transact returns,
     * whatever the handler then does.
     */
    private static class Proxy
      implements IResponseCallBack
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
       * Not part of the interface. It returns the string written as each call's token.
       */
      public String getInterfaceDescriptor()
      {
        return DESCRIPTOR;
      }

      public void onGetModel(long sessionId, String token)
        throws RemoteException
      {
        // Only a request parcel is needed because one-way calls take no reply. It is recycled in
        // finally even when transact throws.
        Parcel data = Parcel.obtain();
        try
        {
          data.writeInterfaceToken(DESCRIPTOR);
          data.writeLong(sessionId);
          data.writeString(token);
          // A null reply goes with FLAG_ONEWAY. transact does not wait for onGetModel to run in
          // the receiving process.
          mRemote.transact(Stub.TRANSACTION_onGetModel, data, null, IBinder.FLAG_ONEWAY);
        }
        finally
        {
          data.recycle();
        }
      }

      public void onInjectMeta(long sessionId, String token, String response)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        try
        {
          data.writeInterfaceToken(DESCRIPTOR);
          data.writeLong(sessionId);
          data.writeString(token);
          data.writeString(response);
          // The response string follows the token, matching the Stub's read order for
          // onInjectMeta.
          mRemote.transact(Stub.TRANSACTION_onInjectMeta, data, null, IBinder.FLAG_ONEWAY);
        }
        finally
        {
          data.recycle();
        }
      }

      public void onGenerate(long sessionId, String token, String response)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        try
        {
          data.writeInterfaceToken(DESCRIPTOR);
          data.writeLong(sessionId);
          data.writeString(token);
          data.writeString(response);
          // The same three fields as onInjectMeta. Only the transaction code distinguishes the
          // two.
          mRemote.transact(Stub.TRANSACTION_onGenerate, data, null, IBinder.FLAG_ONEWAY);
        }
        finally
        {
          data.recycle();
        }
      }

      public void onTranslatedResult(long sessionId, String token, String srcLang, String destLang, String text)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        try
        {
          data.writeInterfaceToken(DESCRIPTOR);
          data.writeLong(sessionId);
          data.writeString(token);
          data.writeString(srcLang);
          data.writeString(destLang);
          // The text is written last, after both languages, as the Stub reads it.
          data.writeString(text);
          mRemote.transact(Stub.TRANSACTION_onTranslatedResult, data, null, IBinder.FLAG_ONEWAY);
        }
        finally
        {
          data.recycle();
        }
      }

      public void onSummarizeResult(long sessionId, String token, String response)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        try
        {
          data.writeInterfaceToken(DESCRIPTOR);
          data.writeLong(sessionId);
          data.writeString(token);
          data.writeString(response);
          // The payload has the same shape as onGenerate, under its own code.
          mRemote.transact(Stub.TRANSACTION_onSummarizeResult, data, null, IBinder.FLAG_ONEWAY);
        }
        finally
        {
          data.recycle();
        }
      }

      public void onSummarizeProgressUpdate(long sessionId, String token, long estimatedDuration, int estimatedRounds, int currentRound)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        try
        {
          data.writeInterfaceToken(DESCRIPTOR);
          data.writeLong(sessionId);
          data.writeString(token);
          // Written as a long to match the Stub's readLong, before the two ints.
          data.writeLong(estimatedDuration);
          data.writeInt(estimatedRounds);
          data.writeInt(currentRound);
          mRemote.transact(Stub.TRANSACTION_onSummarizeProgressUpdate, data, null, IBinder.FLAG_ONEWAY);
        }
        finally
        {
          data.recycle();
        }
      }

      public void onSegmentSummarizeUpdate(long sessionId, String token, int currentRound, String response)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        try
        {
          data.writeInterfaceToken(DESCRIPTOR);
          data.writeLong(sessionId);
          data.writeString(token);
          // currentRound is written before the response string, the order the Stub reads them.
          data.writeInt(currentRound);
          data.writeString(response);
          mRemote.transact(Stub.TRANSACTION_onSegmentSummarizeUpdate, data, null, IBinder.FLAG_ONEWAY);
        }
        finally
        {
          data.recycle();
        }
      }

      public void onSessionStateUpdate(long sessionId, String token, int state)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        try
        {
          data.writeInterfaceToken(DESCRIPTOR);
          data.writeLong(sessionId);
          data.writeString(token);
          // The state int follows the token.
          data.writeInt(state);
          mRemote.transact(Stub.TRANSACTION_onSessionStateUpdate, data, null, IBinder.FLAG_ONEWAY);
        }
        finally
        {
          data.recycle();
        }
      }

      public void onReleaseModel(long sessionId, String token)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        try
        {
          data.writeInterfaceToken(DESCRIPTOR);
          data.writeLong(sessionId);
          data.writeString(token);
          // Only the session and token are sent, as for onGetModel and onCancel.
          mRemote.transact(Stub.TRANSACTION_onReleaseModel, data, null, IBinder.FLAG_ONEWAY);
        }
        finally
        {
          data.recycle();
        }
      }

      public void onCancel(long sessionId, String token)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        try
        {
          data.writeInterfaceToken(DESCRIPTOR);
          data.writeLong(sessionId);
          data.writeString(token);
          // Carries just the session and token, under the onCancel code.
          mRemote.transact(Stub.TRANSACTION_onCancel, data, null, IBinder.FLAG_ONEWAY);
        }
        finally
        {
          data.recycle();
        }
      }

      public void onError(long sessionId, String token, int errCode)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        try
        {
          data.writeInterfaceToken(DESCRIPTOR);
          data.writeLong(sessionId);
          data.writeString(token);
          data.writeInt(errCode);
          // The error code is the final int after the token and reaches onError as written.
          mRemote.transact(Stub.TRANSACTION_onError, data, null, IBinder.FLAG_ONEWAY);
        }
        finally
        {
          data.recycle();
        }
      }

    }
  }
}
