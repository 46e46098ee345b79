/*
 * Receiving side of IRecorderServiceCallback. Subclasses implement the three methods, and
 * onTransact unpacks binder transactions into calls on them. asInterface turns a binder received
 * over IPC back into an IRecorderServiceCallback: the same object when it lives in this process,
 * or a RecorderServiceCallbackProxy otherwise.
 */
package com.teltario.soundrecorder.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class RecorderServiceCallbackStub extends Binder implements IRecorderServiceCallback {
	public RecorderServiceCallbackStub() {
        // Attaching the descriptor is what lets queryLocalInterface on this binder return this
        // object.
        this.attachInterface(this, "com.teltario.soundrecorder.service.IRecorderServiceCallback");
    }

    public static IRecorderServiceCallback asInterface(IBinder binder) {
        // A null binder yields null, so a caller that sends no callback reaches the service as
        // null.
        if (binder == null) {
            return null;
        }
        // Use the local object directly when in the same process, otherwise wrap the remote binder
        IInterface localInterface = binder.queryLocalInterface("com.teltario.soundrecorder.service.IRecorderServiceCallback");
        return localInterface != null && localInterface instanceof IRecorderServiceCallback ? (IRecorderServiceCallback) localInterface : new RecorderServiceCallbackProxy(binder);
    }

    public IBinder asBinder() {
        return this;
    }

    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        String request = "com.teltario.soundrecorder.service.IRecorderServiceCallback";
        switch(code) {
        case 1:
        	// Each case checks the descriptor token before it reads the single int that the proxy
        	// wrote.
        	data.enforceInterface(request);
			onStateChanged(data.readInt());
			reply.writeNoException();
			return true;
        case 2:
        	data.enforceInterface(request);
			onError(data.readInt());
			reply.writeNoException();
			return true;
        case 3:
        	data.enforceInterface(request);
			onTick(data.readInt());
			reply.writeNoException();
			return true;
        // This is the binder interface query; it is answered with the descriptor string and no
        // token check.
        case 1598968902:
        	reply.writeString(request);
        	return true;
        }
        // Codes not listed here go to Binder's default handling.
        return super.onTransact(code, data, reply, flags);
    }
}
