/*
 * Serves waveform requests for a recording from a WaveformFile while it can supply the requested
 * second. When the file is not complete at construction, it falls back to decoding the audio with
 * a SimpleExtractor. The constructor starts a handler thread and asks the WaveformFile to load in
 * the background, and to extract in the background when it is incomplete. Results taken from the
 * file are posted to the listener on that thread, so callers always get an asynchronous callback.
 * release stops the fallback decoder and the thread.
 */
package com.teltario.soundrecorder.waveform;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import com.teltario.soundrecorder.provider.LocalData;
import com.teltario.soundrecorder.utils.common.AsusLog;

import java.io.IOException;

public class CompoundExtractor extends WaveformExtractor {

    private final String LOG_TAG = "CompoundExtractor";
    private final LocalData mData;
    private final WaveformFile mWaveformFile;
    private HandlerThread mThread;
    private Handler mHandler;
    private SimpleExtractor mSimpleExtractor;

    public CompoundExtractor(Context context, LocalData data,
            Listener listener) throws IOException {

        mData = data;

        super.setListener(listener);
        mThread = new HandlerThread("MixExtractorThread");
        mThread.start();
        mHandler = new Handler(mThread.getLooper());
        mWaveformFile = new WaveformFile(context, data);
        mWaveformFile.loadInBackground();

        AsusLog.d(LOG_TAG, "CompoundExtractor(): Data duration = " + data.getDuration() +
                ", file size = " + mWaveformFile.length());

        if (mWaveformFile.isComplete()) {

            AsusLog.d(LOG_TAG, "CompoundExtractor(): Complete file detected.");

        } else {

            AsusLog.d(LOG_TAG, "CompoundExtractor(): File doesn't exist or " +
                    "is not complete, extract in background and initialize SimpleExtractor.");

            // The fallback is created only in this branch, so a null mSimpleExtractor elsewhere
            // means the file was complete at construction.
            mSimpleExtractor = new SimpleExtractor(data.getPath(), listener);
            mWaveformFile.extractInBackground();
        }
    }

    @Override
    public Task obtainWaveform(int sec, float[] data) {

        // When the file cannot fill data and a fallback exists, the fallback's own task is
        // returned, and that decoder calls the listener itself.
        if (!mWaveformFile.getWaveform(sec, data) && mSimpleExtractor != null) {
            return mSimpleExtractor.obtainWaveform(sec, data);
        }

        final Task task = new Task(sec, data);
        mHandler.post(() -> mListener.onWaveformGenerated(task, data, sec));
        return task;
    }

    /**
     * Tasks answered from the file are already posted and are not tracked here, so only fallback
     * tasks can be withdrawn.
     */
    @Override
    public boolean cancel(Task task) {

        if (mSimpleExtractor != null) {
            return mSimpleExtractor.cancel(task);
        }

        return false;
    }

    @Override
    public void release() {

        AsusLog.d(LOG_TAG, "release()");

        if (mSimpleExtractor != null) mSimpleExtractor.release();
        // Pending result posts are dropped before the thread quits, so no listener call comes from
        // this class after release.
        mHandler.removeCallbacksAndMessages(null);
        mThread.quitSafely();
        mThread = null;
        mHandler = null;
    }
}
