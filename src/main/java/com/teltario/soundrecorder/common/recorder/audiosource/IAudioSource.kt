/*
 * Defines the contract every audio source follows: prepare reports readiness through a callback,
 * then startRecording, readData, stopRecording and release. readData fills a ShortArray and
 * returns a count, or a non-positive value on failure.
 */
package com.teltario.soundrecorder.common.recorder.audiosource

import android.media.AudioFormat
import android.media.AudioRecord

/**
 * Base class for providing audio data.
 */
abstract class IAudioSource {

  open val samplingRate: Int = 16_000

  val channelConfig: Int
    get() = when (channelCount) {
      1 -> AudioFormat.CHANNEL_IN_MONO
      2 -> AudioFormat.CHANNEL_IN_STEREO
      else -> throw IllegalArgumentException("Unsupported channels: $channelCount")
    }

  /**
   * Computed once on first access, so samplingRate and channelCount must already be valid by then;
   * any count other than 1 or 2 throws from channelConfig.
   */
  val bufferSize: Int by lazy {
    AudioRecord.getMinBufferSize(samplingRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT)
  }

  abstract val channelCount: Int

  abstract fun prepare(prepareCallback: PrepareCallback)

  abstract fun startRecording()

  abstract fun stopRecording()

  abstract fun release()

  abstract fun readData(shorts: ShortArray): Int

  fun interface PrepareCallback {
    fun onPrepareFinish(ready: Boolean)
  }
}
