/*
 * Mixes several sources that share one sampling rate and channel count into a single stream.
 * prepare hands one shared callback to every source and answers only after all have replied, with
 * true only if each one was ready. readData reads each source into its own reusable buffer, then
 * sums the buffers sample by sample, clamped to the 16-bit range.
 */
package com.teltario.soundrecorder.common.recorder.audiosource

import com.teltario.soundrecorder.common.utils.AsusLog

/**
 * Allow reading data from multiple [IAudioSource] and combine them.
 */
class MultiAudioSource(
  private vararg val audioSources: IAudioSource,
) : IAudioSource() {

  init {
    if (audioSources.isEmpty()) throw IllegalArgumentException("Audio sources is empty.")
    // This also rejects an empty list; mixing needs at least two sources.
    if (audioSources.size < 2) throw IllegalArgumentException("Audio sources size must be greater than 1.")

    val samplingRates = audioSources.map { it.samplingRate }
    if (samplingRates.distinct().size != 1) throw IllegalArgumentException("Audio sources sampling rate not match.")

    val channelCounts = audioSources.map { it.channelCount }
    if (channelCounts.distinct().size != 1) throw IllegalArgumentException("Audio sources channel count not match.")
  }

  override val channelCount: Int
    get() = audioSources.first().channelCount

  private val buffers = arrayOfNulls<ShortArray>(size = audioSources.size)

  override fun prepare(prepareCallback: PrepareCallback) {
    val isReadyList = ArrayList<Boolean>()
    val callback = PrepareCallback { ready ->
      val allReady = synchronized(isReadyList) {
        isReadyList.add(ready)
        isReadyList.size == audioSources.size
      }
      if (allReady) prepareCallback.onPrepareFinish(isReadyList.all { it })
    }
    audioSources.forEach { it.prepare(callback) }
  }

  override fun startRecording() {
    audioSources.forEach { it.startRecording() }
  }

  override fun stopRecording() {
    audioSources.forEach { it.stopRecording() }
  }

  override fun release() {
    audioSources.forEach { it.release() }
  }

  override fun readData(shorts: ShortArray): Int {
    val readCounts = ArrayList<Int>(audioSources.size)
    audioSources.forEachIndexed { index, source ->

      // Get buffer from buffers, if buffer is null, create a new one.
      val buffer = buffers[index] ?: ShortArray(shorts.size).apply { buffers[index] = this }

      // If buffer exists but size is unmatched, re-create it.
      val bufferToUse = if (shorts.size != buffer.size) ShortArray(shorts.size).apply { buffers[index] = this } else buffer

      // Read data to buffer.
      val read = source.readData(bufferToUse)

      // Read count must be positive.
      if (read <= 0) {
        AsusLog.e(TAG, "readData(): Failed to read from source=$source with read=$read")
        // One failing source aborts the whole read, and its code, such as -1 or
        // ERROR_MEDIA_PROJECTION_LOST, is passed up unchanged.
        return read
      }

      readCounts.add(read)
    }

    // Only samples that every source filled are mixed, so reads of 1024 and 960 give 960.
    val acceptableReadCount = readCounts.min()

    // Mixing audio data from multiple sources.
    for (i in 0 until acceptableReadCount) {
      val combineSum = buffers.fold(0) { acc, buffer -> acc + buffer!![i] }
      // Summing in Int and then clamping means 30000 and 10000 give 40000, which is stored as
      // 32767.
      shorts[i] = combineSum.coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt()).toShort()
    }

    return acceptableReadCount
  }

  companion object {
    private const val TAG = "MultiAudioSource"
  }
}
