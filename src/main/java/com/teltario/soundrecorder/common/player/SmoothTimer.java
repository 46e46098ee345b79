/*
 * Keeps a playback clock on the elapsed-realtime base and smooths out jumps in it. start, pause
 * and realTime track the true position. setTime moves that position but records the jump as a
 * correction. time adds each correction in full until the true time passes the correction's decay
 * start, then fades it to zero over CORRECTION_DURATION. Corrections live in mDecayList, and every
 * method that touches it locks it; mRemoveList is scratch space used only under that lock.
 */
package com.teltario.soundrecorder.common.player;

import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;

public class SmoothTimer {

    /**
     * One pending correction: delta is the size of the jump in ms, and decayEnd is the true time
     * at which the correction reaches zero.
     */
    private static class DeltaDecay {
        public DeltaDecay(long delta, long decayEnd) {
            this.delta = delta;
            this.decayEnd = decayEnd;
        }

        long delta;
        long decayEnd;

        long decayStart() {
            return decayEnd - CORRECTION_DURATION;
        }

    }

    private static final long CORRECTION_DURATION = 2000L;
    private final List<DeltaDecay> mDecayList = new ArrayList<>();
    private final List<DeltaDecay> mRemoveList = new ArrayList<>();
    private long elapsedTime = 0L;
    private long startTime = Long.MIN_VALUE;
    private long lastGetElapseTime;
    private long lastGetTime;

    public boolean isRunning() {
        // A startTime of Long.MIN_VALUE means paused; a running start may be zero or negative.
        return startTime != Long.MIN_VALUE;
    }

    /**
     * Resumes from the paused elapsedTime by backdating startTime; for example, 3000 ms paused at
     * now 50000 gives startTime 47000.
     */
    public void start() {
        if (isRunning()) return;
        startTime = SystemClock.elapsedRealtime() - elapsedTime;
        elapsedTime = 0L;
    }

    public void pause() {
        if (!isRunning()) return;
        elapsedTime = SystemClock.elapsedRealtime() - startTime;
        startTime = Long.MIN_VALUE;
    }

    public void reset() {
        elapsedTime = 0L;
        startTime = Long.MIN_VALUE;
        synchronized (mDecayList) {
            mDecayList.clear();
        }
    }

    public void setTimeNoSmooth(long newTime) {
        if (isRunning()) {
            startTime = SystemClock.elapsedRealtime() - newTime;
        } else {
            elapsedTime = newTime;
        }
        synchronized (mDecayList) {
            mDecayList.clear();
        }
    }

    /**
     * Worked case: realTime 10000 and setTime(5000) give delta 5000, decaying from 5000 to 7000.
     * time() then reads 10000 at once, 8500 at true 6000 and 7000 at true 7000, after which the
     * entry is dropped. Older entries shift by the same delta so their windows stay on the new
     * timeline.
     */
    public void setTime(long newTime) {
        long timeDelta = realTime() - newTime;
        if (isRunning()) {
            startTime = SystemClock.elapsedRealtime() - newTime;
        } else {
            elapsedTime = newTime;
        }
        synchronized (mDecayList) {
            final long correctionDecayEnd = newTime + CORRECTION_DURATION;
            for (DeltaDecay deltaDecay : mDecayList) {
                deltaDecay.decayEnd -= timeDelta;
            }
            mDecayList.add(new DeltaDecay(timeDelta, correctionDecayEnd));
        }
    }

    public long realTime() {
        if (isRunning()) return SystemClock.elapsedRealtime() - startTime;
        return elapsedTime;
    }

    public long time() {
        long currentTimeMillis = SystemClock.elapsedRealtime();
        long elapsedDelta = currentTimeMillis - lastGetElapseTime;
        // Calls within the same millisecond reuse the last value. lastGetElapseTime starts at 0,
        // so the first call computes.
        if (elapsedDelta < 1L) {
            return lastGetTime;
        }
        lastGetElapseTime = currentTimeMillis;
        long originalTime;
        long newTime = originalTime = realTime();
        synchronized (mDecayList) {
            for (DeltaDecay deltaDecay : mDecayList) {
                if (originalTime > deltaDecay.decayEnd) {
                    mRemoveList.add(deltaDecay);
                } else if (originalTime > deltaDecay.decayStart()) {
                    // fade the correction out linearly over the decay window
                    newTime += (float) deltaDecay.delta * (deltaDecay.decayEnd - originalTime) / (deltaDecay.decayEnd - deltaDecay.decayStart());
                } else {
                    newTime += deltaDecay.delta;
                }
            }
            if (!mRemoveList.isEmpty()) {
                mDecayList.removeAll(mRemoveList);
                mRemoveList.clear();
            }
        }
        lastGetTime = newTime;
        return newTime;
    }
}
