/*
 * Has the same three notifications as IRecorderServiceCallback, as plain Java calls without binder
 * or RemoteException.
 */
package com.teltario.soundrecorder.service;

public interface LocalRecorderCallback {
	void onStateChanged(int state);

	void onError(int error);

	void onTick(int progress);
}
