/*
 * Holds one diarization result: a speaker id, start and end values, an overlap flag and an audio
 * byte array. The native process call returns these in arrays, and callers read them through
 * getters.
 */
package com.qualcomm.qti.voice.assist.speakerdiarization.sdk;

import java.util.Arrays;
import java.util.Locale;

public class Segment {
  private int speakerId;
  private long start;
  private long end;
  private boolean hasOverlap;
  private byte[] audio;

  public Segment(int speakerId, long start, long end,
                 boolean hasOverlap, byte[] audio) {
    this.speakerId = speakerId;
    this.start = start;
    this.end = end;
    this.hasOverlap = hasOverlap;
    this.audio = audio;
  }

  /**
   * Copies each field, but the audio array is shared rather than duplicated, so a change made
   * through one segment's array shows in the other.
   */
  public Segment(Segment segment) {
    this.speakerId = segment.speakerId;
    this.start = segment.start;
    this.end = segment.end;
    this.hasOverlap = segment.hasOverlap;
    this.audio = segment.audio;
  }

  public long getStart() {
    return start;
  }

  public long getEnd() {
    return end;
  }

  public int getSpeakerId() {
    return speakerId;
  }

  public boolean hasOverlap() {
    return hasOverlap;
  }

  public byte[] getAudio() {
    return audio;
  }

  /**
   * Pads start and end to ten characters and prints every audio byte, so a segment with a lot of
   * audio gives a very long string.
   */
  @Override
  public String toString() {
    return String.format(Locale.getDefault(),
        "[%10d, %10d] SpeakerId=%d, has_overlap=%b, audio_data=%s",
        start, end, speakerId, hasOverlap, Arrays.toString(audio));
  }
}
