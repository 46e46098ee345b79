/*
 * Captures other apps' playback tagged as voice communication or signalling through a media
 * projection, on Android Q and later. prepare only starts the projection. The AudioRecord is built
 * when the handle calls back onPrepareFinish, which then forwards readiness to the caller's
 * callback. Losing the projection releases everything, after which readData returns
 * ERROR_MEDIA_PROJECTION_LOST.
 */
package com.teltario.soundrecorder.common.recorder.audiosource

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioPlaybackCaptureConfiguration
import android.media.AudioRecord
import android.os.Build
import androidx.annotation.RequiresApi

import com.teltario.soundrecorder.common.utils.AsusLog
import com.teltario.soundrecorder.voip.mediaproj.MediaProjectionHandle
import com.teltario.soundrecorder.voip.mediaproj.MediaProjectionListener
import com.teltario.soundrecorder.voip.mediaproj.PrepareResult

@RequiresApi(Build.VERSION_CODES.Q)
class InternalAudioSource(
  context: Context,
  override val channelCount: Int = 1,
) : IAudioSource(), MediaProjectionListener {

  @Suppress("MemberVisibilityCanBePrivate")
  private var audioRecord: AudioRecord? = null

  private val mediaProjectionHandle: MediaProjectionHandle = MediaProjectionHandle(context)
  private var prepareCallback: PrepareCallback? = null

  init {
    mediaProjectionHandle.registerListener(this)
  }

  override fun prepare(prepareCallback: PrepareCallback) {
    // Kept so the later, listener-driven onPrepareFinish can answer this caller.
    this.prepareCallback = prepareCallback
    mediaProjectionHandle.prepare()
  }

  private fun initializeAudioRecord() {
    try {
      audioRecord = AudioRecord.Builder()
        .setAudioFormat(
          AudioFormat.Builder()
            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
            .setSampleRate(samplingRate)
            .setChannelMask(channelConfig)
            .build()
        )
        .setBufferSizeInBytes(bufferSize)
        .setAudioPlaybackCaptureConfig(
          AudioPlaybackCaptureConfiguration.Builder(mediaProjectionHandle.mediaProjection!!)
            .addMatchingUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
            .addMatchingUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION_SIGNALLING)
            .build()
        )
        .build()
    } catch (e: Exception) {
      audioRecord = null
      AsusLog.e(TAG, "Initialize AudioRecord failed.", e)
      // Nothing will use the projection after a failed build, so it is closed; audioRecord stays
      // null, so onPrepareFinish reports not ready.
      mediaProjectionHandle.close()
    }
  }

  override fun startRecording() {
    audioRecord?.startRecording()
  }

  override fun stopRecording() {
    audioRecord?.stop()
    mediaProjectionHandle.close()
  }

  override fun release() {
    audioRecord?.release()
    audioRecord = null
    mediaProjectionHandle.close()
    // After this, events from the handle no longer reach this instance.
    mediaProjectionHandle.unregisterListener(this)
  }

  override fun readData(shorts: ShortArray): Int {
    // A distinct negative code lets callers tell a lost or missing recorder apart from the -1 the
    // other sources return.
    return audioRecord?.read(shorts, 0, shorts.size) ?: ERROR_MEDIA_PROJECTION_LOST
  }

  override fun onPrepareFinish(prepareResult: PrepareResult) {
    AsusLog.d(TAG, "onPrepareFinish(): prepareResult = $prepareResult")
    if (prepareResult == PrepareResult.Ready) {
      initializeAudioRecord()
    }
    // A Ready result alone is not enough; if building the AudioRecord failed, false is reported.
    prepareCallback?.onPrepareFinish(prepareResult == PrepareResult.Ready && audioRecord != null)
  }

  override fun onProjectionLost() {
    AsusLog.d(TAG, "onProjectionLost()")
    release()
  }

  companion object {

    private const val TAG = "InternalAudioSource"

    const val ERROR_MEDIA_PROJECTION_LOST = -1234
  }
}
