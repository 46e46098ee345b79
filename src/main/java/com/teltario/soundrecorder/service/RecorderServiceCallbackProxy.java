/*
 * Sending side of IRecorderServiceCallback. Each call writes the descriptor token and one int into
 * a Parcel, makes a blocking transact on the remote binder, and rethrows any exception the other
 * side reported. Codes 1, 2 and 3 must match the switch in RecorderServiceCallbackStub.onTransact:
 * 1 for onStateChanged, 2 for onError, 3 for onTick.
 */
package com.teltario.soundrecorder.service;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

final class RecorderServiceCallbackProxy implements IRecorderServiceCallback {
	private IBinder remote;

	RecorderServiceCallbackProxy(IBinder remote) {
		this.remote = remote;
	}

	public final void onTick(int progress) throws RemoteException {
		Parcel data = Parcel.obtain();
		// Both parcels come from the Parcel pool and are returned in finally, also when transact
		// or readException throws.
		Parcel reply = Parcel.obtain();

		try {
			data.writeInterfaceToken("com.teltario.soundrecorder.service.IRecorderServiceCallback");
			data.writeInt(progress);
			// Flags 0 makes this a two-way call, so the caller blocks until the other side has
			// handled the tick.
			remote.transact(3, data, reply, 0);
			reply.readException();
		} finally {
			reply.recycle();
			data.recycle();
		}

	}

	/**
	 * Returns the wrapped binder instead of this object, so proxies built for the same remote
	 * callback give the same asBinder().
	 */
	public final IBinder asBinder() {
		return remote;
	}

	public final void onError(int error) throws RemoteException {
		Parcel data = Parcel.obtain();
		Parcel reply = Parcel.obtain();

		try {
			data.writeInterfaceToken("com.teltario.soundrecorder.service.IRecorderServiceCallback");
			data.writeInt(error);
			remote.transact(2, data, reply, 0);
			reply.readException();
		} finally {
			reply.recycle();
			data.recycle();
		}

	}

	public final void onStateChanged(int state) throws RemoteException {
		Parcel data = Parcel.obtain();
		Parcel reply = Parcel.obtain();

		try {
			data.writeInterfaceToken("com.teltario.soundrecorder.service.IRecorderServiceCallback");
			data.writeInt(state);
			remote.transact(1, data, reply, 0);
			reply.readException();
		} finally {
			reply.recycle();
			data.recycle();
		}

	}
}
