/*
 * Decodes the first audio track of a file with MediaExtractor and an asynchronous MediaCodec, and
 * reduces the decoded 16-bit samples to per-bin peak levels for one-second requests.
 * obtainWaveform queues a Task and schedules pushDataIntoCodec on the handler thread. Only the
 * head of the queue is worked on, and the extractor is sought to its second when needed.
 * MyCallback feeds input buffers as the codec frees them and folds each output chunk into the head
 * task through max. It delivers and dequeues a task once every bin is filled. mTaskList is shared
 * with caller threads under its own lock.
 */
package com.teltario.soundrecorder.waveform;

import android.media.AudioFormat;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.HandlerThread;

import com.teltario.soundrecorder.utils.common.AsusLog;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ShortBuffer;
import java.util.Arrays;
import java.util.LinkedList;

public class SimpleExtractor extends WaveformExtractor {

    private final String LOG_TAG = "SimpleExtractor";

    /**
     * Every posted pushDataIntoCodec carries this token, so each run can first drop queued
     * duplicates by token.
     */
    private final Object mToken = new Object();
    private final String mFilePath;
    private MediaFormat mFormat;
    private String mMimeType;
    private final HandlerThread mThread;
    private final Handler mHandler;
    private final MediaExtractor mExtractor;
    private MediaCodec mCodec;
    /**
     * Set before the codec starts and cleared when end-of-stream input is queued. While false,
     * input callbacks are ignored and the next push reconfigures and restarts the codec.
     */
    private boolean mIsCodecRunning = false;
    /**
     * Interleaved samples per second over all channels, read once from the first output format;
     * for example, 44,100 Hz stereo gives 88,200.
     */
    private int mSampleRate = 0;
    /**
     * Milliseconds, derived from the track's KEY_DURATION in microseconds.
     */
    private long mDuration;
    private final LinkedList<Task> mTaskList = new LinkedList<>();
    private boolean mIsDestroyed = false;
    private final MyCallback mCallback = new MyCallback();

    private class MyCallback extends MediaCodec.Callback {

        /**
         * Reused between output buffers and reallocated only when the decoded size changes.
         */
        private short[] chunk;
        /**
         * Running peak of the bin being built, carried over to the next chunk when a bin spans a
         * chunk boundary.
         */
        private float maxV = 0;
        /**
         * Ids of input buffers the codec has handed over that have not yet been filled.
         */
        private final LinkedList<Integer> inputBuffers = new LinkedList<>();

        private void pushDataIntoCodec() {

            mHandler.removeCallbacksAndMessages(mToken);

            // Tolerates a codec that failed to be created: with mCodec null, pushes do nothing.
            if (mIsDestroyed || mExtractor == null || mCodec == null) return;

            Task t;
            synchronized (mTaskList) {
                t = mTaskList.peek();
            }

            if (t == null) return;

            final long sampleTime = mExtractor.getSampleTime();
            // sampleTime is truncated to whole seconds, so the check holds only when that second
            // equals t.sec; for sec 5, 5.3 s passes, while 4.9 s or end of stream (-1) fails.
            boolean isCurrentTimeOk = (sampleTime != -1) &&
                    ((t.sec - 1) < sampleTime / 1_000_000) && (sampleTime / 1_000_000 < (t.sec + 1));

            if (!isCurrentTimeOk) {
                // Seeks when samples remain, or at end of stream when the request lies before the
                // last whole second of mDuration; with 10,500 ms, sec 9 seeks and sec 10 does not.
                // Otherwise the codec drains to end of stream and the task is zero-filled.
                if ((sampleTime != -1) || (t.sec < ((mDuration - 1) / 1_000))) {
                    // Reset stats for not EOS.
                    maxV = 0;
                    mExtractor.seekTo(t.sec * 1_000_000L, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
                } else {
                    // File is at EOS and the request is past the end of the file.
                    AsusLog.v(LOG_TAG, "pushDataIntoCodec(): EOS reached.");
                }
            }

            // The first input buffers arrive through onInputBufferAvailable, which calls back into
            // this method, so nothing more is done now.
            if (!mIsCodecRunning) {
                AsusLog.d(LOG_TAG, "pushDataIntoCodec(): start codec.");
                configureAndStartCodec();
                return;
            }

            Integer inputBufferId = inputBuffers.poll();
            if (inputBufferId == null) return;

            final ByteBuffer inputBuffer = mCodec.getInputBuffer(inputBufferId);
            if (inputBuffer != null) {
                int sampleSize = mExtractor.readSampleData(inputBuffer, 0);
                if (sampleSize > 0) {
                    mCodec.queueInputBuffer(inputBufferId, 0, sampleSize, mExtractor.getSampleTime(), 0);
                    mExtractor.advance();
                } else {
                    // Stop codec if EOS reached.
                    mIsCodecRunning = false;
                    // Buffers still queued belong to the stopped run, and reset in
                    // configureAndStartCodec hands out new ones. The end-of-stream flag makes the
                    // codec emit its final output, which completes the head task.
                    inputBuffers.clear();
                    mCodec.queueInputBuffer(inputBufferId, 0, 0, sampleTime, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                }
            }

            if (!inputBuffers.isEmpty()) {
                // Posting instead of looping lets codec callbacks interleave with input feeding on
                // the same thread.
                mHandler.postDelayed(mCallback::pushDataIntoCodec, mToken, 0);
            }
        }

        @Override
        public void onInputBufferAvailable(MediaCodec codec, int index) {

            if (!mIsCodecRunning) return;

            inputBuffers.add(index);
            pushDataIntoCodec();
        }

        @Override
        public void onOutputBufferAvailable(MediaCodec codec, int index,
                MediaCodec.BufferInfo info) {

            if (mSampleRate == 0) {
                MediaFormat format = codec.getOutputFormat();
                mSampleRate = (format.getInteger(MediaFormat.KEY_SAMPLE_RATE) *
                        format.getInteger(MediaFormat.KEY_CHANNEL_COUNT));
                AsusLog.i(LOG_TAG, "onOutputBufferAvailable(): Output "
                        + "sampleRate = [" + mSampleRate + "]");
            }

            final long t = info.presentationTimeUs;
            if (mIsDestroyed) return;

            // Decoded data is copied into chunk before the buffer is released, since the codec may
            // reuse the buffer.
            if (info.flags != MediaCodec.BUFFER_FLAG_END_OF_STREAM) {

                ByteBuffer outputBuffer = codec.getOutputBuffer(index);
                if (outputBuffer != null) {
                    ShortBuffer buffer = outputBuffer.asShortBuffer();
                    if (chunk == null || chunk.length != buffer.remaining()) {
                        chunk = new short[buffer.remaining()];
                    }

                    buffer.get(chunk).clear();
                }
                codec.releaseOutputBuffer(index, false);

                Task chunkTask = null;
                boolean retry = true;
                // max returns true only when it completes the head task, which sendTaskIfDone then
                // removes. The same chunk is then offered to the next queued task, until a task
                // stays incomplete or the queue is empty.
                while (retry) {
                    synchronized (mTaskList) {
                        chunkTask = mTaskList.peek();
                    }
                    if (chunkTask == null) return;

                    retry = max(chunkTask, chunk, t);
                    sendTaskIfDone(chunkTask);
                }

            } else {

                // This output marks end of stream and carries no samples to fold.
                try {
                    codec.releaseOutputBuffer(index, false);
                } catch (Exception e) {
                    AsusLog.e(LOG_TAG, "onOutputBufferAvailable(): Error occurs while " +
                            "releasing output buffer [" + index + "].", e);
                }

                Task eosTask = null;
                synchronized (mTaskList) {
                    eosTask = mTaskList.peek();
                }
                if (eosTask == null) return;

                // Bins past the end of the file become zero so the head task completes; the push
                // that follows restarts the codec for the next task.
                fillRestWithZero(eosTask);
                sendTaskIfDone(eosTask);
                mHandler.postDelayed(mCallback::pushDataIntoCodec, mToken, 0);
            }
        }

        @Override
        public void onError(MediaCodec codec, MediaCodec.CodecException e) { }

        @Override
        public void onOutputFormatChanged(MediaCodec codec, MediaFormat format) { }

        private void sendTaskIfDone(Task task) {
            if ((task != null) && task.isDone()) {
                // Copied first because release can clear mListener from another thread between the
                // check and the call.
                Listener l = mListener;
                synchronized (mTaskList) {
                    mTaskList.remove(task);
                }
                if (l != null) {
                    l.onWaveformGenerated(task, task.data, task.sec);
                }
            }
        }

        /**
         * Bin ptr spans sec + ptr/len to sec + (ptr+1)/len seconds; it maps to sample indices s to
         * e of a chunk starting at presentationTime µs. Example: sec 2, 10 bins, mSampleRate
         * 16,000, a 1,024-sample chunk at 2,000,000 µs gives s 0 and e 1,600, so all samples are
         * scanned and false is returned. A next chunk at 2,064,000 µs gives s -1,024 and e 576,
         * which finishes bin 0.
         */
        private boolean max(Task task, short[] chunk, long presentationTime) {

            if (task == null || chunk == null) return false;

            int s = 0, e = 0;

            while (!task.isDone()) {
                s = Math.round((task.sec * 1_000_000L +
                        (long) task.ptr * 1_000_000L / task.data.length -
                        presentationTime) * mSampleRate / 1E6f);
                e = Math.round((task.sec * 1_000_000L +
                        (long) (task.ptr + 1) * 1_000_000L / task.data.length -
                        presentationTime) * mSampleRate / 1E6f);

                for (int i = Math.max(0, s); i < e && i < chunk.length; i++) {
                    maxV = Math.max(maxV, Math.abs(chunk[i] / 32767f));
                }

                // The bin ends beyond this chunk, or its end lies before it, so maxV keeps the
                // partial peak for the next chunk.
                if (!(e >= 0 && e < chunk.length)) return false;

                task.data[task.ptr++] = maxV;
                maxV = 0;
            }

            // Samples after the last bin are folded into maxV as the start of whatever task comes
            // next.
            for (int i = e; i < chunk.length; i++) {
                maxV = Math.max(maxV, Math.abs(chunk[i] / 32767f));
            }

            return true;
        }

        private void fillRestWithZero(Task task) {
            if (task == null) return;
            Arrays.fill(task.data, task.ptr, task.data.length, 0);
            task.ptr = task.data.length;
        }
    }

    public SimpleExtractor(String filePath, Listener listener) throws IOException {

        mFilePath = filePath;

        super.setListener(listener);
        mThread = new HandlerThread("PlaybackCodec");
        mThread.start();
        mHandler = new Handler(mThread.getLooper());
        // The extractor is opened synchronously so a bad file fails the constructor; the thread is
        // stopped before rethrowing.
        try {
            mExtractor = initExtractor();
        } catch (IOException e) {
            mThread.quit();
            throw e;
        }
        // Created on the handler thread. If creation fails, mCodec stays null and queued tasks are
        // never served.
        mHandler.post(() -> {
            try {
                AsusLog.d(LOG_TAG, "SimpleExtractor(): init codec.");
                mCodec = MediaCodec.createDecoderByType(mMimeType);
                AsusLog.d(LOG_TAG, "SimpleExtractor(): init codec done.");
            } catch (IOException e) {
                AsusLog.e(LOG_TAG, "SimpleExtractor(): init codec failed.", e);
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

        // mFormat, mMimeType and mDuration are overwritten per track, so after the loop they
        // describe the selected track or the last one inspected.
        for (int i = 0; i < extractor.getTrackCount(); ++i) {
            mFormat = extractor.getTrackFormat(i);
            mMimeType = mFormat.getString(MediaFormat.KEY_MIME);
            mDuration = mFormat.getLong(MediaFormat.KEY_DURATION) / 1000;

            if (mMimeType.startsWith("audio/")) {

                // A track without a PCM encoding key is treated as 16-bit, as are unknown
                // encodings. 8-bit and float are rejected below because max reads the output as
                // shorts.
                final int encoding = mFormat.containsKey(MediaFormat.KEY_PCM_ENCODING)
                                        ? mFormat.getInteger(MediaFormat.KEY_PCM_ENCODING)
                                        : AudioFormat.ENCODING_DEFAULT;

                AsusLog.d(LOG_TAG, "encoding = [" + encoding + "]");

                final int bitsPerSample;
                switch (encoding) {
                    case AudioFormat.ENCODING_PCM_16BIT:
                        bitsPerSample = 16;
                        break;
                    case AudioFormat.ENCODING_PCM_8BIT:
                        bitsPerSample = 8;
                        break;
                    case AudioFormat.ENCODING_PCM_FLOAT:
                        bitsPerSample = 32;
                        break;
                    case AudioFormat.ENCODING_DEFAULT:
                        bitsPerSample = 16;
                        break;
                    default:
                        bitsPerSample = 16;
                }

                switch (bitsPerSample) {
                    case 16:
                        break;

                    default:
                        extractor.release();
                        throw new IOException("Unhandled PCM encoding [" + bitsPerSample + "].");
                }

                extractor.selectTrack(i);
                AsusLog.d(LOG_TAG, "initExtractor(): select track " + i + ", MIME=" +
                        mMimeType + ", duration = " + mDuration);
                break;
            }
        }

        // Also covers files with no tracks, where mMimeType stays null.
        if (mMimeType == null || !mMimeType.startsWith("audio/")) {
            extractor.release();
            throw new IOException("No valid audio track was found.");
        }

        return extractor;
    }

    public long getDuration() {
        return mDuration;
    }

    private void configureAndStartCodec() {

        if (mExtractor == null || mCodec == null) return;

        mIsCodecRunning = true;
        // Reset makes the codec reusable after an end-of-stream run or a seek to another task.
        mCodec.reset();
        // Callbacks run on mHandler, the same thread as pushDataIntoCodec, so MyCallback state
        // needs no locking.
        mCodec.setCallback(mCallback, mHandler);
        mCodec.configure(mFormat, null, null, 0);
        mCodec.start();
    }

    @Override
    public Task obtainWaveform(int sec, float[] data) {

        // Tasks are served in arrival order; a new task waits until every earlier one is delivered
        // or cancelled.
        final Task newTask = new Task(sec, data);
        synchronized (mTaskList) {
            mTaskList.add(newTask);
        }

        mHandler.postDelayed(mCallback::pushDataIntoCodec, mToken, 0);
        return newTask;
    }

    @Override
    public boolean cancel(Task task) {

        synchronized (mTaskList) {
            // Returns false when the task was already delivered or never queued.
            return mTaskList.remove(task);
        }
    }

    @Override
    public void release() {

        AsusLog.d(LOG_TAG, "release()");

        // Flags and the cleared queue make any callback still running return early. The codec and
        // extractor are released on the handler thread after the work already queued there.
        mIsDestroyed = true;
        mListener = null;
        synchronized (mTaskList) {
            mTaskList.clear();
        }
        mHandler.removeCallbacks(null);

        mHandler.post(() -> {
            if (mExtractor != null) mExtractor.release();
            if (mCodec != null) mCodec.release();
            mThread.quitSafely();
        });
    }
}
