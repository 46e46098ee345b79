/*
 * Callbacks SpeakerDiarization raises: errors on the calling thread, speech and segment events on
 * its handler thread.
 */
package com.qualcomm.qti.voice.assist.speakerdiarization.sdk;

import java.util.List;

public interface SpeakerDiarizationListener {

  void onError(int error, String message);
  void onSpeakerSpeechStart(int speakerId, long timeMs);
  void onSpeakerSpeechEnd(int speakerId, long timeMs);
  void onSegmentUpdate(List<Segment> segments);
  void onFinished();
}
