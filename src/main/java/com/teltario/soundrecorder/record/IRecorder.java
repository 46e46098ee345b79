/*
 * Defines the recorder lifecycle shared by implementations, which callers run through in this
 * order: prepare, start, pause/resume, stop, release. It also offers progress and amplitude
 * queries, a default recording time limit read from settings, and the callback used for prepare
 * results, info events and errors.
 */
package com.teltario.soundrecorder.record;

import android.content.Context;

import com.teltario.soundrecorder.settings.SettingsActivity;
import com.teltario.soundrecorder.utils.common.AsusLog;

import java.io.IOException;

public interface IRecorder {

    long progress();
    void prepare() throws RuntimeException, IOException;
    void start();
    void release();
    void stop();
    void resume();
    float amplitude();
    void pause();

    /**
     * Converts the configured hour limit to milliseconds, using 6 hours when the setting is
     * negative. For example, 2 gives 7,200,000 and a negative value gives 21,600,000.
     */
    default int getMaxRecordingTime(Context context) {
        int maxRecordTimeHour = SettingsActivity.Companion.getMaxRecordingTimeHour(context);
        if (maxRecordTimeHour < 0) {
            maxRecordTimeHour = 6;
        }
        AsusLog.d("IRecorder", "maxRecordingTime: "
                + maxRecordTimeHour + " hours.");
        return maxRecordTimeHour * 60 * 60 * 1000;
    }

    interface RecordingCallback {
        void onPrepareFinish(boolean success);
        void onInfo(int whatMsg);
        void onError(ErrorCode errorCode);
    }
}
