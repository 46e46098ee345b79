// Stand-in for the vendor's speaker-diarization engine behind SpeakerDiarizationNative (the JNI
// library libspeaker_diarization_jni.so cannot be had; the first-commit wrapper, whose methods are
// native, stays out of the build). Same public members as that wrapper. The work is done here
// from the audio: 10 ms frames are marked voiced by their energy; every second of audio with
// enough voiced frames is described by its median pitch (autocorrelation), zero-crossing rate and
// spectral tilt, and assigned online to the nearest speaker cluster, or to a new one (up to
// max_speakers) when none is near. Each such second comes back as one Segment of its speaker.
// The model file is only checked to be readable.
package com.qualcomm.qti.voice.assist.speakerdiarization.sdk;

import android.os.Bundle;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SpeakerDiarizationNative {

  public static int SUCCESS = 0;
  public static int ERROR = -1;

  private static final int SAMPLE_RATE = 16000;
  private static final int FRAME = 160;              // 10 ms
  private static final int WINDOW_FRAMES = 100;      // 1 s per decision
  private static final int PITCH_SPAN = 512;
  private static final double MIN_SPEECH_RMS = 300.0;
  private static final double NEW_SPEAKER_DISTANCE = 0.45;

  private boolean initialized = false;
  private int maxSpeakers = 10;

  private final short[] history = new short[PITCH_SPAN];
  private final short[] frame = new short[FRAME];
  private int frameFill = 0;
  private long framesSeen = 0;

  private final List<Double> windowPitches = new ArrayList<>();
  private double windowZcr = 0;
  private double windowTilt = 0;
  private int windowVoiced = 0;
  private int windowFrames = 0;
  private long windowStartFrame = 0;

  private final List<double[]> centroids = new ArrayList<>();
  private final List<Integer> counts = new ArrayList<>();

  public int init(String modelPath, Bundle config) {
    if (modelPath == null || !new File(modelPath).canRead()) {
      initialized = false;
      return ERROR;
    }
    setParamsInternal(config);
    initialized = true;
    reset();
    return SUCCESS;
  }

  public boolean initialized() {
    return initialized;
  }

  public Segment[] process(short[] samples) {
    if (!initialized || samples == null) {
      return new Segment[0];
    }
    List<Segment> out = new ArrayList<>();
    for (short s : samples) {
      frame[frameFill++] = s;
      if (frameFill == FRAME) {
        frameFill = 0;
        Segment segment = processFrame();
        if (segment != null) out.add(segment);
      }
    }
    return out.toArray(new Segment[0]);
  }

  public void reset() {
    if (!initialized) {
      return;
    }
    Arrays.fill(history, (short) 0);
    frameFill = 0;
    framesSeen = 0;
    clearWindow(0);
    centroids.clear();
    counts.clear();
  }

  public void free() {
    initialized = false;
  }

  public void setParams(Bundle config) {
    if (!initialized) {
      return;
    }
    setParamsInternal(config);
  }

  private void setParamsInternal(Bundle config) {
    if (config != null) {
      maxSpeakers = Math.max(1, config.getInt("max_speakers", maxSpeakers));
    }
  }

  private void clearWindow(long startFrame) {
    windowPitches.clear();
    windowZcr = 0;
    windowTilt = 0;
    windowVoiced = 0;
    windowFrames = 0;
    windowStartFrame = startFrame;
  }

  private Segment processFrame() {
    System.arraycopy(history, FRAME, history, 0, PITCH_SPAN - FRAME);
    System.arraycopy(frame, 0, history, PITCH_SPAN - FRAME, FRAME);
    framesSeen++;
    windowFrames++;

    double energy = 0, lag1 = 0;
    int crossings = 0;
    for (int i = 0; i < FRAME; i++) {
      energy += (double) frame[i] * frame[i];
      if (i > 0) {
        lag1 += (double) frame[i] * frame[i - 1];
        if ((frame[i] >= 0) != (frame[i - 1] >= 0)) crossings++;
      }
    }
    double rms = Math.sqrt(energy / FRAME);
    if (rms > MIN_SPEECH_RMS) {
      double pitch = pitch();
      if (pitch > 0) {
        windowPitches.add(pitch);
        windowZcr += crossings / (double) FRAME;
        windowTilt += energy > 0 ? lag1 / energy : 0;
        windowVoiced++;
      }
    }
    if (windowFrames < WINDOW_FRAMES) {
      return null;
    }
    Segment segment = null;
    if (windowVoiced * 3 >= WINDOW_FRAMES) {
      double[] features = features();
      int speaker = assign(features);
      segment = new Segment(speaker, windowStartFrame * 10, framesSeen * 10, false, null);
    }
    clearWindow(framesSeen);
    return segment;
  }

  /** Pitch in Hz of the last 32 ms by normalized autocorrelation, or 0 when unvoiced. */
  private double pitch() {
    int minLag = SAMPLE_RATE / 400, maxLag = SAMPLE_RATE / 70;
    int n = PITCH_SPAN - maxLag;
    double[] r = new double[maxLag + 2];
    double best = 0;
    for (int lag = minLag; lag <= maxLag + 1; lag++) {
      double num = 0, e1 = 0, e2 = 0;
      for (int i = 0; i < n - 1; i++) {
        double a = history[i + maxLag + 1], b = history[i + maxLag + 1 - lag];
        num += a * b;
        e1 += a * a;
        e2 += b * b;
      }
      r[lag] = (e1 > 0 && e2 > 0) ? num / Math.sqrt(e1 * e2) : 0;
      best = Math.max(best, r[lag]);
    }
    if (best <= 0.5) return 0;
    // The shortest period that correlates almost as well as the best one, so that a multiple of
    // the period (an octave too low) is not taken for it.
    for (int lag = minLag + 1; lag <= maxLag; lag++) {
      if (r[lag] >= 0.9 * best && r[lag] >= r[lag - 1] && r[lag] >= r[lag + 1]) {
        return SAMPLE_RATE / (double) lag;
      }
    }
    return 0;
  }

  private double[] features() {
    Double[] pitches = windowPitches.toArray(new Double[0]);
    Arrays.sort(pitches);
    double median = pitches[pitches.length / 2];
    return new double[]{
        Math.log(median) / Math.log(2),
        windowZcr / windowVoiced * 4,
        windowTilt / windowVoiced,
    };
  }

  private int assign(double[] features) {
    int best = -1;
    double bestDistance = Double.MAX_VALUE;
    for (int i = 0; i < centroids.size(); i++) {
      double[] c = centroids.get(i);
      double d = 0;
      for (int k = 0; k < c.length; k++) d += Math.abs(c[k] - features[k]);
      if (d < bestDistance) {
        bestDistance = d;
        best = i;
      }
    }
    if (best < 0 || (bestDistance > NEW_SPEAKER_DISTANCE && centroids.size() < maxSpeakers)) {
      centroids.add(features.clone());
      counts.add(1);
      return centroids.size() - 1;
    }
    double[] c = centroids.get(best);
    int n = counts.get(best) + 1;
    for (int k = 0; k < c.length; k++) c[k] += (features[k] - c[k]) / n;
    counts.set(best, n);
    return best;
  }
}
