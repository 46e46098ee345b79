package com.teltario.soundrecorder.host

import android.media.AudioFormat
import android.media.MediaExtractor
import android.media.MediaFormat
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * The host's part for reading recordings back: the device's media extractor finds the one audio
 * track of a 16-bit PCM WAV file (raw PCM at the file's own rate and channels), and its decoder
 * hands the samples on unchanged. It lives with the tests; nothing of it is in the app.
 */
object RecordingDecoderStandIn {

    fun install() {
        ShadowMediaCodec.addDecoder(
            MediaFormat.MIMETYPE_AUDIO_RAW,
            ShadowMediaCodec.CodecConfig(64 * 1024, 64 * 1024, object : ShadowMediaCodec.CodecConfig.Codec {
                override fun process(input: ByteBuffer, output: ByteBuffer) {
                    // The samples come in little-endian and go out in the output buffer's order.
                    val samples = input.order(ByteOrder.LITTLE_ENDIAN)
                    while (samples.remaining() >= 2) output.putShort(samples.short)
                }
            })
        )
    }

    /** Makes [wav] readable as a recording; returns its duration in milliseconds. */
    fun register(wav: File): Int {
        val bytes = wav.readBytes()
        val header = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        var channels = 1
        var rate = 16000
        var offset = 12
        while (offset + 8 <= bytes.size) {
            val id = String(bytes, offset, 4, Charsets.US_ASCII)
            val size = header.getInt(offset + 4)
            if (id == "fmt ") {
                channels = header.getShort(offset + 10).toInt()
                rate = header.getInt(offset + 12)
            } else if (id == "data") {
                return addTrack(wav, bytes.copyOfRange(offset + 8, minOf(bytes.size, offset + 8 + size)), rate, channels)
            }
            offset += 8 + size + (size and 1)
        }
        error("no data chunk in $wav")
    }

    private fun addTrack(file: File, pcm: ByteArray, rate: Int, channels: Int): Int {
        val durationUs = pcm.size * 1_000_000L / (rate * channels * 2)
        val format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_RAW, rate, channels).apply {
            setLong(MediaFormat.KEY_DURATION, durationUs)
            setInteger(MediaFormat.KEY_PCM_ENCODING, AudioFormat.ENCODING_PCM_16BIT)
        }
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(file.path), format, pcm)
        return (durationUs / 1000).toInt()
    }

    /**
     * The extractor opens a recording by path as the device does (robolectric.properties): a file no
     * track was registered for is read when first opened, a WAV file by its header, else as the raw
     * PCM the host's pass-through encoder wrote at its format.
     */
    @Implements(MediaExtractor::class)
    class ExtractorShadow : ShadowMediaExtractor() {
        @Implementation
        override fun setDataSource(path: String) {
            super.setDataSource(path)
            val file = File(path)
            if (trackCount > 0 || !file.isFile) return
            if (HostDevice.readWavHeader(file) != null) {
                register(file)
            } else {
                val (rate, channels) = HostDevice.recordedFormat()
                addTrack(file, file.readBytes(), rate, channels)
            }
            super.setDataSource(path)
        }
    }
}
