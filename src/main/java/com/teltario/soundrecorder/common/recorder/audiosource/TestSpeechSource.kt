/*
 * Plays a bundled raw audio resource as if it were a live recording. Construction copies the
 * resource into the cache directory and asks AudioDecoder for its MediaFormat, which supplies
 * samplingRate and channelCount. prepare reports ready only if that format was found. Each
 * startRecording opens a new ShortStream whose callback sleeps, so data arrives no faster than
 * real time.
 */
package com.teltario.soundrecorder.common.recorder.audiosource

import android.content.Context
import android.media.MediaFormat

import com.teltario.soundrecorder.common.tools.AudioDecoder
import com.teltario.soundrecorder.common.tools.ShortStream
import com.teltario.soundrecorder.common.utils.AsusLog

import java.io.File
import java.io.FileOutputStream

class TestSpeechSource(private val context: Context) : IAudioSource() {

  private var mediaFormat: MediaFormat? = null
  private var audioDecoder: AudioDecoder? = null
  private var shortStream: ShortStream? = null

  private var startTime: Long = -1

  private var totalRead: Long = 0

  init {
    initialize()
  }

  override val samplingRate: Int
    get() = mediaFormat?.getInteger(MediaFormat.KEY_SAMPLE_RATE)
      ?: throw IllegalStateException("mediaFormat is null.")

  override val channelCount: Int
    get() = mediaFormat?.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
      ?: throw IllegalStateException("mediaFormat is null.")

  private fun initialize() {
    // The resource name is the file name before its first dot; 0 means no such raw resource
    // exists, which leaves mediaFormat null.
    val rawResId = context.resources.getIdentifier(FILE_NAME.split(".")[0], "raw", context.packageName)
    if (rawResId == 0) {
      AsusLog.e(TAG, "prepare(): rawResId not found.")
      return
    }

    val file = copyRawResourceIntoFileDir(rawResId, File(context.cacheDir, FILE_NAME))

    audioDecoder = AudioDecoder()
    // The return inside also leaves initialize before the assignment, so mediaFormat stays null
    // and prepare reports false.
    mediaFormat = audioDecoder?.prepare(file).also { if (it == null) {
        AsusLog.e(TAG, "prepare(): mediaFormat is null.")
        return
      } else {
        AsusLog.e(TAG, "initialize(): mediaFormat = $it")
      }
    }
  }

  override fun prepare(prepareCallback: PrepareCallback) {
    AsusLog.e(TAG, "prepare(): mediaFormat = $mediaFormat")
    prepareCallback.onPrepareFinish(mediaFormat != null)
  }

  override fun startRecording() {
    AsusLog.e(TAG, "startRecording()")
    // Reset so pacing restarts from the first callback of the new stream.
    startTime = -1
    totalRead = 0
    shortStream = audioDecoder?.asShortStream {
      if (startTime == -1L) {
        startTime = System.currentTimeMillis()
      }
      totalRead += it.toLong()
      // The target time for totalRead at this rate, minus the real time passed. With a total of
      // 32000 at 16000 Hz and one channel, the target is 2000 ms, so after 1500 ms it sleeps 500
      // ms.
      val calculateWaitTimeMillis = totalRead * 1000 / samplingRate / channelCount - (System.currentTimeMillis() - startTime)
      if (calculateWaitTimeMillis > 0) Thread.sleep(calculateWaitTimeMillis)
    }
  }

  override fun stopRecording() {
    AsusLog.e(TAG, "stopRecording()")
    audioDecoder?.stop()
    shortStream = null
  }

  override fun release() {
    AsusLog.e(TAG, "release()")
    audioDecoder?.release()
    audioDecoder = null
    shortStream = null
  }

  override fun readData(shorts: ShortArray): Int {
    return shortStream?.readBlocking(shorts) ?: -1
  }

  private fun copyRawResourceIntoFileDir(rawResId: Int, file: File): File {
    // An existing copy is reused as is, so the resource is copied only once per cache.
    if (file.exists()) return file

    file.parentFile?.mkdirs()

    val fileInputStream = context.resources.openRawResource(rawResId)
    val fileOutputStream: FileOutputStream = file.outputStream()
    try {
      fileInputStream.copyTo(fileOutputStream)
    } catch (e: Exception) {
      // The partial file is removed so the exists check above never reuses it.
      file.delete()
      throw e
    } finally {
      fileInputStream.close()
      fileOutputStream.close()
    }

    return file
  }

  companion object {
    private const val FILE_NAME = "id4.mp3"

    private const val TAG = "TestSpeechSource"
  }
}
