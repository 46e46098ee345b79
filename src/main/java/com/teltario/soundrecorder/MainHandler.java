/*
 * Runs SoundRecorder work posted as messages with codes 100 to 105 on the handler's thread; other
 * codes are ignored.
 */
package com.teltario.soundrecorder;

import android.os.Handler;
import android.os.Message;

import com.teltario.soundrecorder.utils.common.AsusCommon;

final class MainHandler extends Handler {
    private SoundRecorder recorder;

    MainHandler(SoundRecorder recorder) {
        this.recorder = recorder;
    }

    @Override
    public final void handleMessage(Message msg) {
        switch(msg.what) {
            case 100:
                // Code 100 either goes through a prompt step or initializes the recorder directly,
                // depending on AsusCommon.shouldShowPrompt.
                if (AsusCommon.shouldShowPrompt()) {
                    SoundRecorder.access$2700(recorder);
                } else {
                    recorder.initRecorder();
                }
                break;
            case 101:
                SoundRecorder.access$2900(recorder);
                break;
            case 102:
                // Code 102 stops playback, clears the sample length and resets before finishing
                // the activity; recorderEngine must be set by then.
                recorder.recorderEngine.stopPlayback();
                recorder.recorderEngine.durationSeconds = 0;
                recorder.resetRecording();
                recorder.finish();
                break;
            case 103:
                SoundRecorder.access$3100(recorder);
                break;
            case 104:
                SoundRecorder.access$3200(recorder);
                break;
            case 105:
                SoundRecorder.access$3300(recorder);
                break;
        }
    }
}
