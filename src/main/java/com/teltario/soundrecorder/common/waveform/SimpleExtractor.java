/*
 * Decodes the first audio track of a file, which must be 16-bit PCM, and turns requested seconds
 * into arrays of peak amplitudes. Callers queue tasks with obtainWaveform, and a handler thread
 * serves only the head of that queue. It seeks the extractor to the task's second, feeds the
 * MediaCodec one input buffer per message, and maps each decoded chunk onto the task's slots by
 * presentation time. A finished task is removed and passed to the listener on that thread. At end
 * of stream the codec stops, the head task is padded with zeros, and a new push restarts the codec
 * for the tasks left.
 */
package com.teltario.soundrecorder.common.waveform;

import android.media.AudioFormat;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.HandlerThread;

import com.teltario.soundrecorder.common.utils.AsusLog;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ShortBuffer;
import java.util.Arrays;
import java.util.LinkedList;

public class SimpleExtractor extends WaveformExtractor {

    private static final String TAG = "SimpleExtractor";

    private static final long MICROS_PER_SECOND = 1_000_000L;

    /**
     * Tag on every posted push message, so that a running push can drop the ones still queued.
     */
    private final Object mToken = new Object();

    private final String mFilePath;
    private final MediaExtractor mExtractor;
    private MediaCodec mCodec;
    private MediaFormat mFormat;
    /**
     * True from configure until end of stream is queued. While it is false, input callbacks are
     * ignored and the next push reconfigures the codec.
     */
    private boolean mIsCodecRunning = false;
    /**
     * Interleaved samples per second across all channels, read from the first output buffer; 0
     * means not yet known.
     */
    private int mSampleRate = 0;
    /**
     * Milliseconds: the track's KEY_DURATION in microseconds divided by 1000.
     */
    private long mDuration;
    private final HandlerThread mThread;
    private final Handler mHandler;
    private String mMimeType;
    private final LinkedList<Task> mTaskList = new LinkedList<>();

    private boolean mIsDestroyed = false;

    private final MyCallback mCallback = new MyCallback();

    public SimpleExtractor(String filePath, Listener listener) throws IOException {
        mFilePath = filePath;
        setListener(listener);

        mExtractor = initExtractor();

        mThread = new HandlerThread("PlaybackCodec");
        mThread.start();
        mHandler = new Handler(mThread.getLooper());
        // The codec is created on the handler thread, where every push also runs. If creation
        // fails, mCodec stays null and pushes return early.
        mHandler.post(() -> {
            try {
                AsusLog.d(TAG, "SimpleExtractor(): init codec.");
                mCodec = MediaCodec.createDecoderByType(mMimeType);
                AsusLog.d(TAG, "SimpleExtractor(): init codec done.");
            } catch (IOException e) {
                AsusLog.e(TAG, "SimpleExtractor(): init codec failed.", e);
            }
        });
    }

    private MediaExtractor initExtractor() throws IOException {
        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(mFilePath);
        } catch (IOException e) {
            extractor.release();
            throw e;
        }

        // Each inspected track overwrites mFormat, mMimeType and mDuration, so after the break
        // they describe the selected track.
        for (int i = 0; i < extractor.getTrackCount(); i++) {
            final MediaFormat format;
            format = extractor.getTrackFormat(i);
            mFormat = format;
            mMimeType = format.getString(MediaFormat.KEY_MIME);
            mDuration = format.getLong(MediaFormat.KEY_DURATION) / 1000L;

            if (mMimeType.startsWith("audio/")) {
                final int encoding = format.containsKey(MediaFormat.KEY_PCM_ENCODING) ?
                        format.getInteger(MediaFormat.KEY_PCM_ENCODING) :
                        AudioFormat.ENCODING_DEFAULT;
                AsusLog.d(TAG, "encoding = [" + encoding + "]");

                // Only 16-bit input is accepted. A missing or unknown encoding is treated as
                // 16-bit, while float and 8-bit PCM throw.
                final int bitWidth;
                switch (encoding) {
                    case AudioFormat.ENCODING_PCM_FLOAT: {
                        bitWidth = 32;
                        break;
                    }
                    case AudioFormat.ENCODING_DEFAULT:
                    case AudioFormat.ENCODING_PCM_16BIT: {
                        bitWidth = 16;
                        break;
                    }
                    case AudioFormat.ENCODING_PCM_8BIT: {
                        bitWidth = 8;
                        break;
                    }
                    default: {
                        bitWidth = 16;
                        break;
                    }
                }

                if (bitWidth == 16) {
                    extractor.selectTrack(i);
                    AsusLog.d(TAG, "initExtractor(): select track " + i + ", MIME=" + mMimeType
                            + ", duration = " + mDuration);
                    break;
                } else {
                    extractor.release();
                    throw new IOException("Unhandled PCM encoding [" + bitWidth + "].");
                }
            }
        }
        // mMimeType holds the last inspected track, so it must also be an audio one
        if (mMimeType == null || !mMimeType.startsWith("audio/")) {
            extractor.release();
            throw new IOException("No valid audio track was found.");
        }
        return extractor;
    }

    @Override
    public long getDuration() {
        return mDuration;
    }

    /**
     * reset returns the codec to its uninitialized state, so the callback and format can be set
     * again after an end-of-stream stop. Callbacks arrive on mHandler.
     */
    private void configureAndStartCodec() {
        if (mExtractor != null && mCodec != null) {
            mIsCodecRunning = true;
            mCodec.reset();
            mCodec.setCallback(mCallback, mHandler);
            mCodec.configure(mFormat, null, null, 0);

            mCodec.start();
        }
    }

    @Override
    public Task obtainWaveform(int timeSecond, float[] data) {
        final Task task = new Task(timeSecond, data);

        synchronized (mTaskList) {
            mTaskList.add(task);
        }

        // The mToken tag lets pushDataIntoCodec remove duplicate pending pushes, so a burst of
        // requests collapses into one pass.
        mHandler.postDelayed(mCallback::pushDataIntoCodec, mToken, 0L);

        return task;
    }

    @Override
    public boolean cancel(Task task) {
        boolean res = false;

        synchronized (mTaskList) {
            res = mTaskList.remove(task);
        }

        return res;
    }

    @Override
    public void release() {
        AsusLog.d(TAG, "release()");
        mIsDestroyed = true;
        mListener = null;
        synchronized (mTaskList) {
            mTaskList.clear();
        }
        mHandler.removeCallbacks(null);
        // Runs on the handler thread after the work already queued, so the extractor and codec are
        // freed where they are used; the looper then quits.
        mHandler.post(() -> {
            if (mExtractor != null) {
                mExtractor.release();
            }
            if (mCodec != null) {
                mCodec.release();
            }
            mThread.quitSafely();
        });
    }

    private class MyCallback extends MediaCodec.Callback {

        /**
         * Reused copy of the latest decoded buffer, as interleaved 16-bit samples.
         */
        private short[] chunk;
        /**
         * Running peak of the slot being filled, carried across chunks until that slot closes.
         */
        private float maxV = 0f;
        /**
         * Free input buffer indices handed out by the codec, consumed one per push.
         */
        private final LinkedList<Integer> inputBuffers = new LinkedList<>();

        @Override
        public void onInputBufferAvailable(MediaCodec codec, int index) {
            // Indices from a stopped run are dropped, because reset invalidates them.
            if (!mIsCodecRunning) {
                return;
            }

            inputBuffers.add(index);

            pushDataIntoCodec();
        }

        private void pushDataIntoCodec() {
            mHandler.removeCallbacksAndMessages(mToken);
            if (mIsDestroyed || mExtractor == null || mCodec == null) {
                return;
            }

            final Task task;
            synchronized (mTaskList) {
                task = mTaskList.peek();
            }

            if (task == null) {
                return;
            }

            final long pos = mExtractor.getSampleTime();
            final long targetSec = task.sec;
            // Integer division gives the whole second of the current sample, and the test is true
            // when it differs from the target. For pos 4_300_000 and target 4 it is false, so no
            // seek.
            if (pos == -1L || pos / MICROS_PER_SECOND <= targetSec - 1
                    || pos / MICROS_PER_SECOND >= targetSec + 1) {
                // At end of data (pos -1), no seek happens when the target is the last second.
                // With mDuration 5000 that is second (4999)/1000 = 4.
                if (pos != -1L || targetSec < (mDuration - 1L) / 1000L) {
                    // The peak gathered before the jump belongs to other audio, so it is cleared.
                    maxV = 0f;
                    mExtractor.seekTo(targetSec * MICROS_PER_SECOND,
                                      MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
                } else {
                    AsusLog.v(TAG, "pushDataIntoCodec(): EOS reached.");
                }
            }

            if (!mIsCodecRunning) {
                AsusLog.d(TAG, "pushDataIntoCodec(): start codec.");
                configureAndStartCodec();
                // No buffer is fed here; onInputBufferAvailable calls back into this method once
                // the started codec offers buffers.
                return;
            }

            final Integer index = inputBuffers.poll();
            if (index == null) {
                return;
            }
            final ByteBuffer buffer = mCodec.getInputBuffer(index);

            if (buffer != null) {
                final int size = mExtractor.readSampleData(buffer, 0);

                // A size of 0 or less means no sample is left, so end of stream is queued instead
                // and the codec counts as stopped.
                if (size > 0) {
                    mCodec.queueInputBuffer(index, 0, size, mExtractor.getSampleTime(), 0);
                    mExtractor.advance();
                } else {
                    mIsCodecRunning = false;
                    inputBuffers.clear();

                    mCodec.queueInputBuffer(index, 0, 0, pos,
                                            MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                }
            }

            if (!inputBuffers.isEmpty()) {
                // Feeding one buffer per message lets output callbacks on the same thread run in
                // between.
                mHandler.postDelayed(mCallback::pushDataIntoCodec, mToken, 0L);
            }
        }

        @Override
        public void onOutputBufferAvailable(MediaCodec codec, int index, MediaCodec.BufferInfo info) {
            if (mSampleRate == 0) {
                MediaFormat outputMediaFormat = codec.getOutputFormat();
                // Rate times channels, since chunk holds interleaved samples; 44100 Hz stereo
                // gives 88200.
                mSampleRate = outputMediaFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                        * outputMediaFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                AsusLog.i(TAG, "onOutputBufferAvailable(): Output sampleRate = ["
                        + mSampleRate + "]");
            }

            final long timestamp = info.presentationTimeUs;
            if (mIsDestroyed) { return; }

            // flags is compared for equality, not tested as a bit.
            if (info.flags == MediaCodec.BUFFER_FLAG_END_OF_STREAM) {
                try {
                    codec.releaseOutputBuffer(index, false);
                } catch (Exception e) {
                    AsusLog.e(TAG, "onOutputBufferAvailable(): "
                            + "Error occurs while releasing output buffer [" + index + "].", e);
                }
                final Task task;
                synchronized (mTaskList) {
                    task= mTaskList.peek();
                }

                if (task != null) {
                    fillRestWithZero(task);
                    sendTaskIfDone(task);
                    // The codec stopped at end of stream; a new push starts it for the tasks left.
                    mHandler.postDelayed(mCallback::pushDataIntoCodec, mToken, 0L);
                }

                return;
            }
            final ByteBuffer buffer = codec.getOutputBuffer(index);

            if (buffer != null) {
                final ShortBuffer data = buffer.asShortBuffer();
                // The array is reallocated only when the buffer size changes.
                if (chunk == null || chunk.length != data.remaining()) {
                    chunk = new short[data.remaining()];
                }
                data.get(chunk);
                data.clear();
            }
            codec.releaseOutputBuffer(index, false);

            boolean again = true;
            Task task;
            // The loop repeats only while a task completes inside this chunk, since the next
            // queued task may also begin in it.
            while (again) {
                synchronized (mTaskList) {
                    task = mTaskList.peek();
                }

                if (task == null) {
                    break;
                }

                again = fillTaskFromChunk(task, chunk, timestamp);

                sendTaskIfDone(task);
            }
        }

        private void sendTaskIfDone(Task task) {
            // The listener is read once because release can set it to null meanwhile.
            Listener l = mListener;
            final int sec;
            final float[] data;
            if (task != null && task.isDone()) {
                sec = task.sec;
                data = task.data;
                synchronized (mTaskList) {
                    mTaskList.remove(task);
                }
                if (l != null) {
                    l.onWaveformGenerated(task, data, sec);
                }
            }
        }

        /**
         * Each slot covers 1/data.length of the task's second, and its time offset from the
         * chunk's timestamp becomes a sample index. For sec 3, length 100, ptr 10, timestamp
         * 3_080_000 and rate 88200, the slot spans samples 1764 to 2645. Returns true only if the
         * task completes in this chunk.
         */
        private boolean fillTaskFromChunk(Task task, short[] chunk, long timestamp) {
            if (task == null || chunk == null) { return false; }

            int endPtr = 0;

            while (!task.isDone()) {
                final int startPtr = Math.round(
                        ((task.sec * MICROS_PER_SECOND + task.ptr * MICROS_PER_SECOND / task.data.length)
                                - timestamp)
                                * mSampleRate / (float) MICROS_PER_SECOND);
                endPtr = Math.round(
                        ((task.sec * MICROS_PER_SECOND + (task.ptr + 1) * MICROS_PER_SECOND / task.data.length)
                                - timestamp)
                                * mSampleRate / (float) MICROS_PER_SECOND);

                for (int i = Math.max(0, startPtr); i < endPtr && i < chunk.length; i++) {
                    maxV = Math.max(maxV, Math.abs(chunk[i] / (float) Short.MAX_VALUE));
                }

                // The slot lies before this chunk or runs past its end, so it stays open and maxV
                // carries over to the next chunk.
                if (endPtr < 0 || endPtr >= chunk.length) {
                    return false;
                }

                task.data[task.ptr++] = maxV;
                maxV = 0f;
            }

            // Samples after the last slot are folded into maxV.
            while (endPtr < chunk.length) {
                maxV = Math.max(maxV, Math.abs(chunk[endPtr++] / (float) Short.MAX_VALUE));
            }

            return true;
        }

        /**
         * Zeros the slots left unfilled and moves ptr to the end, so isDone turns true.
         */
        private void fillRestWithZero(Task task) {
            if (task == null) {
                return;
            }

            Arrays.fill(task.data, task.ptr, task.data.length, 0f);
            task.ptr = task.data.length;
        }

        @Override
        public void onError(MediaCodec codec, MediaCodec.CodecException e) {
        }

        @Override
        public void onOutputFormatChanged(MediaCodec codec, MediaFormat format) {
            // Nothing to do.
        }
    }
}
