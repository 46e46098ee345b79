/*
 * Callback a client hands to IRecorderService.registerCallback; each method takes one int and
 * arrives over binder through RecorderServiceCallbackStub.
 */
package com.teltario.soundrecorder.service;

import android.os.IInterface;
import android.os.RemoteException;

public interface IRecorderServiceCallback extends IInterface {
	void onTick(int progress) throws RemoteException;

	void onError(int errCode) throws RemoteException;

	void onStateChanged(int state) throws RemoteException;
}
