/*
 * Decodes the first audio track of a file into 16-bit PCM shorts with MediaExtractor and
 * MediaCodec, and hands each decoded chunk to a callback. prepare must run first: it picks the
 * track, checks its encoding and channel count, and creates the extractor and codec that decode
 * then uses. decode feeds compressed samples in and pulls PCM out on the calling thread. It runs
 * until the decoder reports end of stream, or until stop clears the volatile running flag from
 * another thread. release frees both objects afterwards.
 */
package com.teltario.soundrecorder.common.transcriptor

import android.media.AudioFormat
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import com.teltario.soundrecorder.common.utils.AsusLog
import java.io.File
import java.io.IOException

private const val TAG = "AudioDecoder"

class AudioDecoder(private val resampleToMono16K: Boolean = false) {

    private var decoderCodec: MediaCodec? = null
    private var extractor: MediaExtractor? = null
    /**
     * Format of the selected track, set by prepare; decode configures the codec with it and reads
     * its channel count and sample rate.
     */
    var format: MediaFormat? = null
        private set
    /**
     * Volatile because stop may run on a different thread from the decode loop, which checks the
     * flag once per pass.
     */
    @Volatile
    private var isRunning: Boolean = false
    private var lastSeconds: Long = -1

    /**
     * Throws IOException, after releasing the extractor, when there is no audio track, when the
     * track's encoding is 8-bit or float, or when it has other than one or two channels.
     */
    fun prepare(file: File): MediaFormat? {
        AsusLog.d(TAG, "prepare(): file = [$file]")

        val extractor = MediaExtractor()
        extractor.setDataSource(file.path)

        for (index in 0 until extractor.trackCount) {
            val format = extractor.getTrackFormat(index)

            val mime = format.getString(MediaFormat.KEY_MIME)
            val duration = if (format.containsKey(MediaFormat.KEY_DURATION)) format.getLong(MediaFormat.KEY_DURATION) else -1L

            // Only the first track whose MIME type starts with audio is used; the break below ends
            // the search.
            if (mime?.startsWith("audio/") == true) {
                val encoding =
                    if (format.containsKey(MediaFormat.KEY_PCM_ENCODING))
                        format.getInteger(MediaFormat.KEY_PCM_ENCODING)
                    else
                        AudioFormat.ENCODING_DEFAULT

                AsusLog.d(TAG, "encoding = [$encoding]")
                // A track without the PCM encoding key falls back to ENCODING_DEFAULT, so it
                // counts as 16-bit and passes the check below.
                val bits = when (encoding) {
                    AudioFormat.ENCODING_PCM_8BIT -> 8
                    AudioFormat.ENCODING_PCM_FLOAT -> 32
                    else -> 16
                }

                if (bits != 16) {
                    extractor.release()
                    throw IOException("Unhandled PCM encoding [$bits].")
                }

                extractor.selectTrack(index)
                AsusLog.d(TAG, "initExtractor(): select track $index, MIME=$mime, duration = " + duration)
                this.format = format
                break
            }
        }

        val audioInfo = this.format ?: run {
            extractor.release()
            throw IOException("No valid audio track was found.")
        }

        val channelCount = audioInfo.getInteger(MediaFormat.KEY_CHANNEL_COUNT)

        if (channelCount !in 1..2) {
            extractor.release()
            throw IOException("Unsupported channel count: ${audioInfo.getInteger(MediaFormat.KEY_CHANNEL_COUNT)}")
        }

        AsusLog.d(TAG, "prepare(): audioInfo = $audioInfo")
        // Stored only after every check passes; each failure path above releases the local
        // extractor instead.
        this.extractor = extractor
        decoderCodec = MediaCodec.createDecoderByType(format?.getString(MediaFormat.KEY_MIME)!!)
        AsusLog.d(TAG, "prepare(): done")
        return this.format
    }

    fun decode(dataListener: (ShortArray) -> Unit) {
        AsusLog.d(TAG, "decode()")
        // Calling decode before prepare, or after release, fails here.
        val decoderCodec = this.decoderCodec ?: throw IllegalStateException("Codec is not initialized.")
        val extractor = this.extractor ?: throw IllegalStateException("Extractor is not initialized.")
        isRunning = true

        // Resetting first lets the same codec be configured again on a later decode call.
        decoderCodec.reset()
        decoderCodec.configure(format!!, null, null, 0)
        decoderCodec.start()

        var isEOS = false

        val bufferInfo = MediaCodec.BufferInfo()
        var chunk = ShortArray(0)

        val resampler = if (resampleToMono16K) Resampler(16000) else null
        val channelCount = format!!.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
        val inputSampleRate = format!!.getInteger(MediaFormat.KEY_SAMPLE_RATE)

        while (isRunning) {
            if (!isEOS) {
                // MediaCodec timeouts are in microseconds, so each pass waits at most 10 µs for a
                // free input buffer and the loop keeps checking the running flag.
                decoderCodec.dequeueInputBuffer(10).let { index ->
                    if (index >= 0) {
                        decoderCodec.getInputBuffer(index).let { inputBuffer ->
                            if (inputBuffer != null) {
                                val presentationTime = extractor.sampleTime
                                val sampleSize = extractor.readSampleData(inputBuffer, /* offset = */ 0)
                                // A negative size means the extractor has no more samples, so one
                                // empty buffer flagged end of stream is queued and input feeding
                                // stops.
                                if (sampleSize >= 0) {
                                    decoderCodec.queueInputBuffer(
                                        index,
                                        /* offset = */ 0,
                                        sampleSize,
                                        presentationTime,
                                        /* flags = */ 0
                                    )
                                    extractor.advance()
                                } else {
                                    AsusLog.e(TAG, "decode(): Extractor sends EOS")
                                    decoderCodec.queueInputBuffer(
                                        index,
                                        /* offset = */ 0,
                                        /* size = */ 0,
                                        /* presentationTimeUs = */ 0,
                                        /* flags = */ MediaCodec.BUFFER_FLAG_END_OF_STREAM
                                    )
                                    isEOS = true
                                }
                            }
                        }
                    }
                }
            }

            // Negative indexes, such as try-again or format-changed, are skipped and the loop
            // simply polls again.
            val outputIndex = decoderCodec.dequeueOutputBuffer(bufferInfo, 10)

            if (outputIndex >= 0) {
                decoderCodec.getOutputBuffer(outputIndex)!!.asShortBuffer().let { output ->
                    if (chunk.size != bufferInfo.size / 2) {
                        chunk = ShortArray(bufferInfo.size / 2)
                    }
                    output.get(chunk, 0, bufferInfo.size / 2)
                    output.clear()
                    // The buffer goes back to the codec right after copying, before the callback
                    // runs.
                    decoderCodec.releaseOutputBuffer(outputIndex, false)
                    val resampledData = resampler?.resample(chunk, inputSampleRate, channelCount) ?: chunk
                    dataListener(resampledData)
                }
            }

            // Checked on every pass using the info from the latest output dequeue, so the loop
            // ends as soon as the decoder reports end of stream.
            if ((bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                AsusLog.e(TAG, "decode(): Decoder receives EOS")
                break
            }
        }

        // Also reached when stop ended the loop early.
        isRunning = false
        AsusLog.d(TAG, "decode(): done")
    }

    fun stop() {
        AsusLog.d(TAG, "stop()")
        isRunning = false
    }

    /**
     * Nulling the fields makes a later decode throw instead of using freed objects.
     */
    fun release() {
        AsusLog.d(TAG, "release()")
        decoderCodec?.release()
        decoderCodec = null
        extractor?.release()
        extractor = null
    }
}
