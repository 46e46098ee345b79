package com.teltario.soundrecorder.common.tools

import android.media.AudioFormat
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat

import com.teltario.soundrecorder.common.utils.AsusLog

import java.io.File
import java.io.IOException
import java.nio.ByteBuffer

import kotlin.concurrent.thread

/**
 * An audio decoder that decodes an audio [File] as [ShortStream] per chunk.
 *
 * @param resampleToMono16K Whether to apply resampling to convert the output
 *        stream to 16 kHz mono.
 * @param useLeftChannelOnly If [resampleToMono16K] is true, whether to extract
 *        the left channel to convert a stereo audio into mono.
 */
class AudioDecoder(
    private val resampleToMono16K: Boolean = false,
    private val useLeftChannelOnly: Boolean = false
) {
    companion object {
        private const val TAG = "AudioDecoder"
    }

    var format: MediaFormat? = null
        private set

    var isRunning: Boolean = false
        private set

    private var decoderCodec: MediaCodec? = null
    private var extractor: MediaExtractor? = null
    private var shortStream: ShortStream? = null

    /**
     * Prepares for decoding by initializing a [MediaExtractor] for the given [file].
     * The media format information of the audio track will be sent as the return value.
     */
    fun prepare(file: File): MediaFormat? {
        AsusLog.d(TAG, "prepare(): file = [$file]")
        val extractor = MediaExtractor()
        extractor.setDataSource(file.path)

        for (i in 0 until extractor.trackCount) {
            val audioTrackFormat = extractor.getTrackFormat(i)
            val mime = audioTrackFormat.getString(MediaFormat.KEY_MIME)
            val durationMicroSec = audioTrackFormat.getLong(MediaFormat.KEY_DURATION)

            if (mime?.startsWith("audio/") != true) continue

            // A track without a PCM encoding key takes the default, which falls through to 16 bits
            // below.
            val encoding = if (audioTrackFormat.containsKey(MediaFormat.KEY_PCM_ENCODING)) {
                audioTrackFormat.getInteger(MediaFormat.KEY_PCM_ENCODING)
            } else AudioFormat.ENCODING_DEFAULT
            AsusLog.d(TAG, "encoding = [$encoding]")
            val bitsPerSample: Int = when (encoding) {
                AudioFormat.ENCODING_PCM_8BIT -> 8
                AudioFormat.ENCODING_PCM_FLOAT -> 32
                else -> 16
            }
            // Output buffers are read as 16-bit shorts further down, so any other sample width is
            // rejected.
            if (bitsPerSample != 16) {
                extractor.release()
                throw IOException("Unhandled PCM encoding [$bitsPerSample].")
            }

            // Only the first track with an audio MIME type is selected; later tracks are ignored.
            extractor.selectTrack(i)
            AsusLog.d(TAG, "initExtractor(): select track $i, MIME=$mime, duration = $durationMicroSec")
            format = audioTrackFormat
            break
        }

        val audioInfo = format ?: run {
            extractor.release()
            throw IOException("No valid audio track was found.")
        }
        val channels = audioInfo.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
        // Only mono or stereo input is accepted, because the resampler is given the channel count
        // as is.
        if (channels !in 1..2) {
            extractor.release()
            throw IOException("Unsupported channel count: ${audioInfo.getInteger(MediaFormat.KEY_CHANNEL_COUNT)}")
        }

        AsusLog.d(TAG, "prepare(): audioInfo = $format")
        this.extractor = extractor
        // The codec is configured in decode(), not here, so each decode() call can configure it
        // afresh.
        decoderCodec = MediaCodec.createDecoderByType(format?.getString(MediaFormat.KEY_MIME)!!)
        AsusLog.d(TAG, "prepare(): done")
        return format
    }

    /**
     * Decodes the audio track of the file prepared with [prepare]. This function is a blocking
     * call. The decoded output is delivered by the [dataListener] callback. A null output
     * indicates the last chunk.
     *
     * Use [stop] to end the decoding.
     */
    fun decode(dataListener: (output: ShortArray?) -> Unit) {
        AsusLog.d(TAG, "decode()")
        val decoderCodec = decoderCodec ?: throw IllegalStateException("Codec is not initialized.")
        val extractor = extractor ?: throw IllegalStateException("Extractor is not initialized.")

        isRunning = true
        // Resetting first lets a codec left started by an earlier decode() call be configured
        // again.
        decoderCodec.reset()
        decoderCodec.configure(format!!, null, null, 0)
        decoderCodec.start()

        var sawEOS = false
        val outputBufferInfo = MediaCodec.BufferInfo()
        // The short timeout keeps the loop alternating between feeding input and draining output,
        // and rechecks isRunning after stop().
        val timeoutUs = 10L

        var outputArray = ShortArray(0)
        val resampler = if (resampleToMono16K) Resampler(16000, useLeftChannelOnly) else null

        val channels = format!!.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
        val sampleRate = format!!.getInteger(MediaFormat.KEY_SAMPLE_RATE)
        try {
            while (isRunning) {
                // Once end of stream has been queued, no more input is fed and the loop only
                // drains output.
                if (!sawEOS) {
                    val inputBufferIndex = decoderCodec.dequeueInputBuffer(timeoutUs)
                    val inputBuffer: ByteBuffer? = if (inputBufferIndex >= 0) {
                        decoderCodec.getInputBuffer(inputBufferIndex)
                    } else null

                    if (inputBuffer != null) {
                        val presentationTimeUs = extractor.sampleTime
                        // A negative size means the extractor has no samples left.
                        val sampleSize = extractor.readSampleData(inputBuffer, 0)
                        if (sampleSize >= 0) {
                            decoderCodec.queueInputBuffer(
                                inputBufferIndex, 0, sampleSize, presentationTimeUs, 0
                            )
                            extractor.advance()
                        } else {
                            AsusLog.d(TAG, "decode(): Extractor sends EOS")
                            decoderCodec.queueInputBuffer(
                                inputBufferIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM
                            )
                            sawEOS = true
                        }
                    }
                }

                val outputBufferIndex = decoderCodec.dequeueOutputBuffer(outputBufferInfo, timeoutUs)

                // The loop ends as soon as the end-of-stream flag appears, and samples in that
                // last buffer are not delivered.
                if (outputBufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) {
                    AsusLog.d(TAG, "decode(): Decoder receives EOS")
                    break
                }

                if (outputBufferIndex >= 0) {
                    val outputBuffer = decoderCodec.getOutputBuffer(outputBufferIndex)!!
                    val shortBuffer = outputBuffer.asShortBuffer()
                    // The buffer size is in bytes, so 4096 bytes become 2048 samples. When the
                    // size is unchanged, the same array is reused, and the listener gets that one
                    // instance for every chunk, so it must consume or copy the data before
                    // returning.
                    if (outputArray.size != outputBufferInfo.size / 2) {
                        outputArray = ShortArray(outputBufferInfo.size / 2)
                    }
                    shortBuffer.get(outputArray, 0, outputBufferInfo.size / 2)
                    shortBuffer.clear()
                    // The buffer is handed back only after its data has been copied out.
                    decoderCodec.releaseOutputBuffer(outputBufferIndex, false)

                    // Converts from the track's own rate and channel count to 16 kHz mono.
                    val output = resampler?.resample(outputArray, sampleRate, channels) ?: outputArray
                    dataListener.invoke(output)
                }
            }
        }
        catch (e: IllegalStateException) {
            // For example, release() on another thread invalidates the codec. Decoding then ends
            // like a normal finish.
            AsusLog.w(TAG, "decode(): IllegalStateException, break.", e)
        }

        isRunning = false
        AsusLog.d(TAG, "decode(): done")
        // Null is always sent last, even after stop() or an exception, so stream consumers see the
        // end.
        dataListener.invoke(null)
    }

    fun stop() {
        AsusLog.d(TAG, "stop()")
        isRunning = false
        shortStream?.close()
        shortStream = null
    }

    fun release() {
        AsusLog.d(TAG, "release()")
        isRunning = false
        decoderCodec?.release()
        decoderCodec = null
        extractor?.release()
        extractor = null
        shortStream?.close()
        shortStream = null
    }

    /**
     * Decoding the stream via [ShortStream], a thread wrapping the [decode] function will
     * be started. A [ReadCountingShortStream] is returned and will be filled with the decoding
     * result as data becomes available.
     *
     * If something goes wrong and the stream cannot be populated anymore, [stop] must be called
     * to close the stream properly.
     */
    fun asShortStream(readListener: ((Int) -> Unit)? = null): ShortStream {
        val shortStream = ReadCountingShortStream(readListener)
        this.shortStream = shortStream
        // Decoding blocks, so it runs on its own thread, and the null chunk closes the stream to
        // mark its end.
        thread(name = "AudioDecoderIS") {
            decode {
                if (it == null) shortStream.close()
                else shortStream.writeBlocking(it)
            }
        }
        return shortStream
    }
}
