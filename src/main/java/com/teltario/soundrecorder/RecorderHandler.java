/*
 * Forwards recorder service events to the main fragment on the handler's thread; arg1 carries the
 * state or error code, ticks ignore it, and recordMainFragment must be set first.
 */
package com.teltario.soundrecorder;

import android.os.Handler;
import android.os.Message;

final class RecorderHandler extends Handler {
    private AsusRecorder recorder;

    RecorderHandler(AsusRecorder recorder) {
        this.recorder = recorder;
    }

    @Override
    public final void handleMessage(Message msg) {
        switch(msg.what) {
            case 10000: // state changed
                recorder.recordMainFragment.onStateChanged(msg.arg1);
                break;
            case 10001: // error
                recorder.recordMainFragment.onError(msg.arg1);
                break;
            case 10002: // timer tick
                recorder.recordMainFragment.onTimerTick();
                break;
        }
    }
}
