/*
 * Keeps a millisecond clock that runs from elapsedRealtime while started and holds a fixed value
 * while paused. setTime corrects the clock but records the jump as a decaying offset, and time()
 * blends that offset out over 2000 ms so displayed values glide rather than jump.
 */
package com.teltario.soundrecorder.player;

import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;

public class SmoothTimer {
    public SmoothTimer() {

    }

    public boolean isRunning() {
        // tStart is Long.MIN_VALUE when stopped; a running base may be zero or negative.
        return tStart != Long.MIN_VALUE;
    }

    public void start() {
        if (isRunning()) return;
        // Carries paused time over: paused at t=5000 and started at now=100000 gives tStart=95000.
        tStart = SystemClock.elapsedRealtime() - t;
        t = 0;
    }

    public void pause() {
        if (!isRunning()) return;
        t = SystemClock.elapsedRealtime() - tStart;
        tStart = Long.MIN_VALUE;
    }

    public void reset() {
        t = 0;
        tStart = Long.MIN_VALUE;
        synchronized (mDecayList) {
            mDecayList.clear();
        }
    }

    public void setTimeNoSmooth(long time) {
        if (isRunning()) {
            tStart = SystemClock.elapsedRealtime() - time;
        } else {
            t = time;
        }
        synchronized (mDecayList) {
            mDecayList.clear();
        }
    }

    public void setTime(long time) {
        // Positive when the clock ran ahead of the given true time.
        long delta = realTime() - time;
        if (isRunning()) {
            tStart = SystemClock.elapsedRealtime() - time;
        } else {
            t = time;
        }
        synchronized (mDecayList) {
            for (DeltaDecay deltaDecay : mDecayList) {
                // Every earlier window is shifted by the same jump so it stays aligned with the
                // corrected clock.
                deltaDecay.tEnd -= delta;
            }
            // Example: clock at 10300, true 10000 gives delta 300 over 10000..12000; time() shows
            // 10300 at 10000, 11150 at 11000, and plain time after 12000.
            mDecayList.add(new DeltaDecay(delta, time + 2000));
        }
    }

    public long realTime() {
        return isRunning() ? SystemClock.elapsedRealtime() - tStart : t;
    }

    private long lastGetElapseTime;

    private long lastGetTime;

    public long time() {
        long elapseTime = SystemClock.elapsedRealtime();
        // Calls within the same millisecond return the cached result.
        if ((elapseTime - lastGetElapseTime) < 1) return lastGetTime;
        lastGetElapseTime = elapseTime;
        long realTime = realTime();
        synchronized (mDecayList) {
            long result = realTime;
            for (DeltaDecay deltaDecay : mDecayList) {
                if (realTime > deltaDecay.tEnd) {
                    mRemoveList.add(deltaDecay);
                } else if (realTime > deltaDecay.tStart()) {
                    // Linear fade: the full delta at the window start, zero at its end; the
                    // compound assignment casts back to long.
                    result += (float) deltaDecay.delta * (deltaDecay.tEnd - realTime) / (deltaDecay.tEnd - deltaDecay.tStart());
                } else {
                    result += deltaDecay.delta;
                }
            }
            if (!mRemoveList.isEmpty()) {
                mDecayList.removeAll(mRemoveList);
                mRemoveList.clear();
            }
            lastGetTime = result;
            return result;
        }
    }

    private final List<DeltaDecay> mDecayList = new ArrayList<>();

    private final List<DeltaDecay> mRemoveList = new ArrayList<>();

    private long t = 0, tStart = Long.MIN_VALUE;

    /**
     * The window always spans the 2000 ms ending at tEnd.
     */
    private static class DeltaDecay {
        long delta, tEnd;

        public DeltaDecay(long delta, long tDecayEnd) {
            this.delta = delta;
            this.tEnd = tDecayEnd;
        }

        long tStart() {
            return tEnd - 2000;
        }
    }
}
