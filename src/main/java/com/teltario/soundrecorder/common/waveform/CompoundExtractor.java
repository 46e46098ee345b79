/*
 * Supplies waveform data for a recording from a stored waveform file when that file is complete.
 * Otherwise a SimpleExtractor reads the audio while the file is built in the background. Results
 * served from the file reach the listener through a private HandlerThread. Results from the
 * fallback path come from SimpleExtractor itself. release must be the last call, since it quits
 * the thread and clears the handler.
 */
package com.teltario.soundrecorder.common.waveform;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import com.teltario.soundrecorder.common.utils.AsusLog;
import com.teltario.soundrecorder.repository.Recording;

import java.io.IOException;

public class CompoundExtractor extends WaveformExtractor {
    private final static String TAG = "CompoundExtractor";

    private final WaveformFile mWaveformFile;
    private final Recording mData;
    /**
     * Set only when the waveform file was incomplete at construction. While null, every request is
     * served from the file.
     */
    private SimpleExtractor mSimpleExtractor;

    private HandlerThread mThread;
    private Handler mHandler;

    public CompoundExtractor(Context context, Recording data, Listener listener) throws IOException {
        mData = data;
        setListener(listener);

        mThread = new HandlerThread("MixExtractorThread");
        mThread.start();
        mHandler = new Handler(mThread.getLooper());
        mWaveformFile = new WaveformFile(context, data);
        mWaveformFile.loadInBackground();
        AsusLog.d(TAG, "CompoundExtractor(): Data duration = " + data.getDuration() +
                ", file size = " + mWaveformFile.length());
        if (mWaveformFile.isComplete()) {
            AsusLog.d(TAG, "CompoundExtractor(): Complete file detected.");
        } else {
            AsusLog.d(TAG, "CompoundExtractor(): File doesn't exist or is not complete," +
                    " extract in background and initialize SimpleExtractor.");
            mSimpleExtractor = new SimpleExtractor(data.getPath(), listener);
            mWaveformFile.extractInBackground();
        }
    }

    @Override
    public long getDuration() {
        if (mSimpleExtractor != null) {
            return mSimpleExtractor.getDuration();
        }
        // Math.abs makes the duration non-negative even if the stored recording duration is
        // negative.
        return Math.abs(mData.getDuration());
    }

    @Override
    public Task obtainWaveform(int timeSecond, float[] waveformOut) {
        // The file is tried first. Its result is sent to the listener on the background thread,
        // never during this call. The fallback extractor is used only when the file has no data
        // for that second.
        if (mWaveformFile.getWaveform(timeSecond, waveformOut) || mSimpleExtractor == null) {
            Task task = new Task(timeSecond, waveformOut);
            mHandler.post(() -> mListener.onWaveformGenerated(task, waveformOut, timeSecond));
            return task;
        } else {
            return mSimpleExtractor.obtainWaveform(timeSecond, waveformOut);
        }
    }

    @Override
    public boolean cancel(Task task) {
        if (mSimpleExtractor != null) {
            return mSimpleExtractor.cancel(task);
        }
        // Tasks served from the file cannot be cancelled, so this returns false when no fallback
        // extractor exists.
        return false;
    }

    @Override
    public void release() {
        AsusLog.d(TAG, "release()");
        if (mSimpleExtractor != null) {
            mSimpleExtractor.release();
        }
        // Pending listener posts are dropped before the thread quits, so no callback arrives after
        // release.
        mHandler.removeCallbacksAndMessages(null);
        mThread.quitSafely();
        mThread = null;
        mHandler = null;
    }
}
