/*
 * A base class for asynchronous waveform producers. A caller queues a Task for a second, a
 * subclass fills the Task's array, and the Listener then receives the result.
 */
package com.teltario.soundrecorder.common.waveform;

public abstract class WaveformExtractor {

    protected Listener mListener;

    public abstract Task obtainWaveform(int second, float[] data);

    public abstract boolean cancel(Task task);

    public abstract void release();

    public abstract long getDuration();

    public void setListener(Listener listener) {
        this.mListener = listener;
    }

    public interface Listener {
        void onWaveformGenerated(Task task, float[] data, int second);
    }

    /**
     * Holds the requested second and the destination array; ptr is the next slot to fill, and the
     * task is done once it reaches the array length.
     */
    public static class Task {
        protected int ptr = 0;
        protected final int sec;
        protected final float[] data;

        public Task(int sec, float[] data) {
            this.sec = sec;
            this.data = data;
        }

        protected boolean isDone() {
            return ptr >= data.length;
        }

        public float[] getData() {
            return data;
        }
    }
}
