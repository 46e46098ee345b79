/*
 * Wraps a native diarization context handle. init stores the handle returned by the JNI layer, and
 * each later call passes it back, doing nothing or returning an empty result when no context
 * exists.
 */
package com.qualcomm.qti.voice.assist.speakerdiarization.sdk;

import android.os.Bundle;

public class SpeakerDiarizationNative {

  public static int SUCCESS = 0;
  public static int ERROR = -1;

  /**
   * 0 means no context; init sets it and free clears it, so a second free, or any call after free,
   * does nothing.
   */
  private long mNativeContext = 0;

  public int init(String modelPath, Bundle config) {
    mNativeContext = _init(modelPath, config);
    return mNativeContext != 0 ? SUCCESS : ERROR;
  }

  public boolean initialized() {
    return mNativeContext != 0;
  }

  /**
   * Never returns null: a missing context and a null native result both give an empty array.
   */
  public Segment[] process(short[] samples) {
    if (mNativeContext == 0) {
      return new Segment[0];
    }
    Segment[] segments = _process(mNativeContext, samples);
    return segments == null ? new Segment[0] : segments;
  }

  public void reset() {
    if (mNativeContext == 0) {
      return;
    }
    _reset(mNativeContext);
  }

  public void free() {
    if (mNativeContext == 0) {
      return;
    }
    _free(mNativeContext);
    mNativeContext = 0;
  }

  public void setParams(Bundle config) {
    if (mNativeContext == 0) {
      return;
    }
    _setParams(mNativeContext, config);
  }

  private static native long _init(String modelPath, Bundle config);
  private static native Segment[] _process(long nativeContext, short[] samples);
  private static native void _reset(long nativeContext);
  private static native void _free(long nativeContext);
  private static native void _setParams(long nativeContext, Bundle config);
}
