/*
 * Relays recorder service callbacks to the AsusRecorder's UI handler as messages 10000 from
 * onStateChanged, 10001 from onError and 10002 from onTick, with the service value in arg1 and 1
 * in arg2.
 */
package com.teltario.soundrecorder;

import android.os.Message;

import com.teltario.soundrecorder.service.RecorderServiceCallbackStub;

import java.lang.ref.WeakReference;

public final class RecorderCallback extends RecorderServiceCallbackStub {

    /**
     * A weak reference lets the recorder be collected while this callback is still referenced
     * elsewhere; after that, every callback is dropped.
     */
    private WeakReference recorderRef = null;

    public RecorderCallback(AsusRecorder recorder) {
        recorderRef = new WeakReference(recorder);
    }

    @Override
    public final void onTick(int what) {
        Message msg = Message.obtain(null, 10002, what, 1);
        AsusRecorder AsusRecorder = (AsusRecorder)recorderRef.get();
        if (AsusRecorder == null) return;
        // The message is handled later on the handler's thread, not inside this callback.
        AsusRecorder.uiHandler.sendMessage(msg);
    }

    @Override
    public final void onError(int what) {
        Message msg = Message.obtain(null, 10001, what, 1);
        AsusRecorder AsusRecorder = (AsusRecorder)recorderRef.get();
        if (AsusRecorder == null) return;
        AsusRecorder.uiHandler.sendMessage(msg);
    }

    @Override
    public final void onStateChanged(int what) {
        Message msg = Message.obtain(null, 10000, what, 1);
        AsusRecorder AsusRecorder = (AsusRecorder)recorderRef.get();
        if (AsusRecorder == null) return;
        AsusRecorder.uiHandler.sendMessage(msg);
    }
}
