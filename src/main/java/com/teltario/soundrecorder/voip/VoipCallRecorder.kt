/*
 * Records audio from a MixedAudioSource into an AAC track of an MPEG-4 file written through the
 * content descriptor of the record item's uri. prepare builds the source, the encoder and the
 * muxer; start runs a polling thread that reads 16-bit samples, tracks the peak level and hands
 * them to encode, which feeds the codec and drains its output into the muxer. stop ends the loop
 * by stopping the source and nulling audioSource, then waits for the thread. The thread then
 * flushes the codec with end of stream and tears everything down, while release frees resources
 * itself only if start never ran.
 */
package com.teltario.soundrecorder.voip

import android.content.Context
import android.media.AudioFormat
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.MediaMuxer
import android.media.MediaRecorder
import android.os.ParcelFileDescriptor
import android.os.SystemClock
import com.teltario.soundrecorder.file.RecordItem
import com.teltario.soundrecorder.record.ErrorCode
import com.teltario.soundrecorder.record.IRecorder
import com.teltario.soundrecorder.utils.common.AsusLog
import com.teltario.soundrecorder.voip.audiosource.AudioConfig
import com.teltario.soundrecorder.voip.audiosource.IAudioSource
import com.teltario.soundrecorder.voip.audiosource.MixedAudioSource
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ShortBuffer
import kotlin.concurrent.thread
import kotlin.math.abs
import kotlin.math.min

class VoipCallRecorder(
    private val context: Context,
    private val recordItem: RecordItem,
    private val recordingCallback: IRecorder.RecordingCallback
) : IRecorder {
    companion object {
        private const val TAG = "VoipCallRecorder"

        // Timeout in microseconds for dequeuing codec input and output buffers.
        private const val POLLING_BUFFER_TIMEOUT_US = 500L
        private const val BUFFER_DATA_NULL = -1L // Marks that data has been received, so the empty-data timeout no longer applies.
    }

    /**
     * Compared on each loop pass against progress(), which is in milliseconds.
     */
    private val maxRecordingTimeMs = getMaxRecordingTime(context)

    private var thread: Thread? = null
    /**
     * Peak of the latest nonempty read, scaled by Short.MAX_VALUE to about 0 to 1; written by the
     * polling thread and returned by amplitude().
     */
    private var amplitude: Float = 0F
    /**
     * Volatile because stop() nulls this from another thread, and the polling loop and encode read
     * that null to finish.
     */
    @Volatile
    private var audioSource: IAudioSource? = null
    private var codec: MediaCodec? = null
    private var muxer: MediaMuxer? = null
    private var parcelFileDescriptor: ParcelFileDescriptor? = null
    /**
     * Assigned when the codec reports its output format; stays -1 until then, and also when there
     * is no muxer.
     */
    private var audioTrackId: Int = -1
    private var totalShorts: Long = 0L // Number of shorts queued to the encoder so far.
    private var presentationTimeUs: Long = 0L // Actual time recorded.
    /**
     * Start time for the 3000 ms empty-read timeout; replaced by BUFFER_DATA_NULL after the first
     * read with data.
     */
    private var startRecordSystemTime = 0L
    private var outputEnded = false // Set once the encoder has emitted its end-of-stream buffer.

    /**
     * Measures encoded audio time, not wall-clock time: a presentationTimeUs of 2,500,000 gives
     * 2500 ms.
     */
    override fun progress(): Long {
        return presentationTimeUs / 1000
    }

    @Throws(IOException::class)
    override fun prepare() {
        // Each part is built only while its field is null, so a second prepare creates only what
        // is missing; the source reports its result to onPrepareFinish.
        if (audioSource == null) {
            audioSource = MixedAudioSource(context)
            audioSource?.prepare { success ->
                recordingCallback.onPrepareFinish(success)
            }
            AsusLog.d(TAG, "prepare: AudioSource initialized.")
        }

        if (codec == null) {
            // The 48000 sample rate must match the 48000 divisor in encode's timestamp formula.
            val mediaFormat =
                MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 48000, AudioConfig.CHANNEL_COUNT)
            mediaFormat.run {
                setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC) // AAC-LC
                setInteger(MediaFormat.KEY_BIT_RATE, 96000)
                setInteger(
                    MediaFormat.KEY_PCM_ENCODING,
                    AudioFormat.ENCODING_PCM_16BIT
                )
            }

            codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC)
            codec?.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)

            AsusLog.d(TAG, "prepare: Codec initialized.")
        }

        if (muxer == null) {
            // With a null uri no descriptor or muxer is made, and encoded output is then not
            // written anywhere.
            this.parcelFileDescriptor = recordItem.uri?.let {
                context.contentResolver.openFileDescriptor(
                    it,
                    "w"
                )
            }
            parcelFileDescriptor?.let {
                muxer = MediaMuxer(it.fileDescriptor, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
                AsusLog.d(TAG, "prepare: Muxer initialized.")
            }
        }
    }

    override fun start() {
        AsusLog.d(TAG, "start")
        thread = thread(name = "AudioPollingThread") {
            var errorCode: ErrorCode? = null
            try {
                audioSource?.startRecording()
                codec?.start()

                // Half of the source's reported buffer: 3840 shorts gives an array of 1920; with
                // no source the array is empty.
                val bufferSize = audioSource?.bufferSizeInShorts()?.div(2) ?: 0
                val shortArray = ShortArray(bufferSize)

                startRecordSystemTime = SystemClock.elapsedRealtime()
                // The loop ends when stop() nulls audioSource, on a negative read, on the
                // empty-read timeout, or on an exception.
                while (audioSource != null) {
                    val audioReadResult = audioSource?.readData(shortArray)
                    if (audioReadResult == null) {
                        AsusLog.w(TAG, "polling(): audioSource is null, break.")
                        break
                    } else when {
                        audioReadResult == 0 -> {
                            AsusLog.w(TAG, "polling(): read data with length 0.")
                            // This only applies until data first arrives: zero-length reads for
                            // over 3000 ms right after start end recording without an error code.
                            if (startRecordSystemTime != BUFFER_DATA_NULL && SystemClock.elapsedRealtime() - startRecordSystemTime > 3000L) {
                                AsusLog.e(TAG, "polling(): read data with length 0 and timeout, break.")
                                break
                            }
                            Thread.sleep(10L)
                        }

                        audioReadResult < 0 -> {
                            AsusLog.w(TAG, "polling(): read data failed with error code=$audioReadResult, break.")
                            // -1234 is reported when the media projection is lost
                            errorCode = if (audioReadResult == -1234) ErrorCode.MEDIA_PROJECTION_LOST_ERROR else null
                            break
                        }

                        else -> {
                            startRecordSystemTime = BUFFER_DATA_NULL // data received, stop the empty-data timeout
                            amplitude = analyzeAmplitude(shortArray)
                        }
                    }
                    // Zero-length reads also pass through here; with a size of 0 the encode loop
                    // does not run.
                    encode(shortArray, audioReadResult)
                    // The callback repeats on every pass past the limit; the recorder does not
                    // stop itself.
                    if (progress() > maxRecordingTimeMs) {
                        recordingCallback.onInfo(MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) // Maximum recording duration reached
                    }
                }
            } catch (e: Exception) {
                AsusLog.w(TAG, "polling(): Something goes wrong.", e)
                // Replaces any code set earlier in the loop, since the catch runs last.
                errorCode = ErrorCode.INTERNAL_ERROR
            }

            // Teardown runs on the polling thread after the loop ends: codec drained, stopped and
            // released first, then the muxer released, then the descriptor closed, since the muxer
            // writes through it.
            try {
                drainEndOfStream()
            } catch (e: Exception) {
                AsusLog.w(TAG, "polling(): Unable to drain codec.", e)
            }
            try {
                codec?.stop()
            } catch (e: Exception) {
                AsusLog.w(TAG, "polling(): Unable to stop codec.", e)
            }
            // Release runs even when stop failed, and the field is cleared so release() will not
            // touch it again.
            codec?.release()
            codec = null

            try {
                muxer?.release()
            } catch (e: Exception) {
                AsusLog.w(TAG, "polling(): Unable to release muxer.", e)
            }
            muxer = null

            // Closed after the muxer is released, because the muxer writes through this
            // descriptor.
            parcelFileDescriptor?.close()
            parcelFileDescriptor = null

            // Notify error to callback
            errorCode?.let { recordingCallback.onError(it) }

            AsusLog.d(TAG, "polling(): done")
        }
    }

    override fun stop() {
        try {
            audioSource?.stopRecording()
        } catch (e: Exception) {
            AsusLog.w(TAG, "stop(): Unable to stop audioSource.", e)
        }
        audioSource = null

        // Waits up to 10 seconds so teardown on the polling thread usually finishes before stop
        // returns.
        thread?.join(10000L)
        thread = null
    }

    override fun pause() {
        throw UnsupportedOperationException("PAUSE is not supported in VOIP recording.")
    }

    override fun resume() {
        throw UnsupportedOperationException("RESUME is not supported in VOIP recording.")
    }

    override fun amplitude(): Float {
        return amplitude
    }

    override fun release() {
        // If start was never called, no thread will run the teardown, so the resources are freed
        // here instead.
        val started = thread != null
        stop()
        if (!started) {
            codec?.release()
            codec = null
            muxer?.release()
            muxer = null
            parcelFileDescriptor?.close()
            parcelFileDescriptor = null
        }
    }

    private fun analyzeAmplitude(buffer: ShortArray): Float {
        // Takes the largest absolute sample over the whole array, so a read of 0.5 full scale
        // gives 0.5.
        return buffer.map { abs(it.toFloat()) / Short.MAX_VALUE }.max()
    }

    /**
     * Splits the samples into chunks that fit codec input buffers; if no input buffer frees up
     * within the timeout, the rest of this read is dropped.
     */
    private fun encode(buffer: ShortArray, bufferSize: Int) {
        val codec = this.codec ?: return
        val audioSource = this.audioSource ?: return
        val shortsPerFrame = audioSource.shortsPerFrame()

        var remaining = bufferSize
        var offset = 0

        while (offset < bufferSize) {
            val bufferIdx = codec.dequeueInputBuffer(POLLING_BUFFER_TIMEOUT_US)
            if (bufferIdx < 0) {
                return
            }

            var byteBuffer: ByteBuffer? = codec.getInputBuffer(bufferIdx)
            val shortBuffer: ShortBuffer = byteBuffer!!.asShortBuffer()
            shortBuffer.clear()

            // With 1920 shorts and a 1024-short input buffer, the first pass puts 1024 and the
            // second 896.
            val sizeToPut = min(shortBuffer.capacity(), remaining)
            shortBuffer.put(buffer, offset, sizeToPut)

            // The size is in bytes, two per 16-bit sample; the timestamp is the time at the start
            // of this chunk.
            codec.queueInputBuffer(
                bufferIdx,
                0,
                sizeToPut * 2,
                presentationTimeUs,
                0
            )

            offset += sizeToPut
            remaining -= sizeToPut
            totalShorts += sizeToPut
            // Shorts divided by shortsPerFrame give frames, then frames over 48000 give seconds:
            // with 2 shorts per frame, 96000 shorts give 1,000,000 µs. Multiplying before dividing
            // keeps integer precision.
            presentationTimeUs =
                totalShorts * 1000000L / shortsPerFrame / 48000

            // Draining after each queued chunk frees output buffers so the codec can keep taking
            // input.
            writeCodecOutputIntoFile()
        }
    }

    /**
     * Moves every ready encoded buffer into the muxer until none is ready within the timeout or
     * end of stream is seen.
     */
    private fun writeCodecOutputIntoFile() {
        val codec = this.codec ?: return
        val bufferInfo = MediaCodec.BufferInfo()

        while (true) {
            val index = codec.dequeueOutputBuffer(bufferInfo, POLLING_BUFFER_TIMEOUT_US)
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                break
            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                AsusLog.i(TAG, "writeCodecOutputIntoFile: INFO_OUTPUT_FORMAT_CHANGED")
                // MediaMuxer needs its track added and started before writeSampleData, and the
                // codec reports its output format before giving encoded data.
                audioTrackId = muxer?.addTrack(codec.outputFormat) ?: -1
                muxer?.start()
                continue
            }

            val codecOutputBuffer = codec.getOutputBuffer(index)
            if (codecOutputBuffer != null) {
                muxer?.writeSampleData(
                    audioTrackId,
                    codecOutputBuffer,
                    bufferInfo
                )
            }
            // Output buffers must go back to the codec, or it stops producing new ones.
            codec.releaseOutputBuffer(index, false)
            if ((bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                outputEnded = true
                break
            }
        }
    }

    /**
     * Waits for a free input buffer while draining output, queues an empty buffer flagged end of
     * stream, then drains until writeCodecOutputIntoFile sees that flag.
     */
    private fun drainEndOfStream() {
        val codec = this.codec ?: return
        var bufferIdx = codec.dequeueInputBuffer(POLLING_BUFFER_TIMEOUT_US)
        while (bufferIdx < 0) {
            writeCodecOutputIntoFile()
            bufferIdx = codec.dequeueInputBuffer(POLLING_BUFFER_TIMEOUT_US)
        }
        codec.queueInputBuffer(bufferIdx, 0, 0, presentationTimeUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
        while (!outputEnded) {
            writeCodecOutputIntoFile()
        }
    }

}
