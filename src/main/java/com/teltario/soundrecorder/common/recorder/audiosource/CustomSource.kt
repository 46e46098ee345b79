/*
 * Records 16-bit PCM from the given AudioRecord source through the prepare, start, read, stop and
 * release cycle of IAudioSource. The AudioRecord only exists between prepare and release, so
 * readData returns -1 outside that window. With combineStereo, each interleaved left/right pair is
 * replaced by its average, so both channels carry the same value.
 */
package com.teltario.soundrecorder.common.recorder.audiosource

import android.media.AudioFormat
import android.media.AudioRecord

class CustomSource(
  private val source: Int,
  override val channelCount: Int = 1,
  private val combineStereo: Boolean = false,
  override val samplingRate: Int = 16_000,
) : IAudioSource() {

  @Suppress("MemberVisibilityCanBePrivate")
  private var audioRecord: AudioRecord? = null

  init {
    // Averaging works on interleaved pairs, so combining is allowed only with exactly two
    // channels.
    if (combineStereo && channelCount != 2) throw IllegalArgumentException("channelCount must be 2 when combineStereo is true.")
  }

  override fun prepare(prepareCallback: PrepareCallback) {
    audioRecord = AudioRecord(
      source,
      samplingRate,
      channelConfig,
      AudioFormat.ENCODING_PCM_16BIT,
      bufferSize
    )
    prepareCallback.onPrepareFinish(audioRecord?.state == AudioRecord.STATE_INITIALIZED)
  }

  override fun startRecording() {
    audioRecord?.startRecording()
  }

  override fun stopRecording() {
    audioRecord?.stop()
  }

  override fun release() {
    audioRecord?.release()
    audioRecord = null
  }

  override fun readData(shorts: ShortArray): Int {
    return audioRecord?.read(shorts, 0, shorts.size)?.also {
      if (combineStereo) {
        for (i in shorts.indices step 2) {
          val left = shorts[i]
          val right = shorts[i + 1]
          // Average the two channel.
          val combine = ((left + right) / 2).toShort()
          shorts[i + 1] = combine
          shorts[i] = combine
        }
      }
    } ?: -1
  }
}
