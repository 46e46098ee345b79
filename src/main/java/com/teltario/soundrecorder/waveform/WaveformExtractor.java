/*
 * Defines the asynchronous contract shared by the waveform extractors. obtainWaveform returns a
 * Task for one second of audio, whose float array is filled bin by bin. The Listener is called
 * with that task when its result is ready, and cancel and release end pending work.
 */
package com.teltario.soundrecorder.waveform;

abstract public class WaveformExtractor {

    protected Listener mListener;

    public interface Listener {
        void onWaveformGenerated(Task task, float[] data, int sec);
    }

    public static class Task {
        protected final int sec;
        protected final float[] data;
        /**
         * Index of the next bin to fill; the task is done once it reaches data.length.
         */
        protected int ptr = 0;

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

    abstract public Task obtainWaveform(int sec, float[] data);
    abstract public boolean cancel(Task t);
    abstract public void release();

    public void setListener(Listener listener) {
        mListener = listener;
    }
}
