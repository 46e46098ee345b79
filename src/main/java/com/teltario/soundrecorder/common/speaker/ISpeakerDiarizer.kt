/*
 * Contract for a speaker diarizer. Callers set listener, call initializeModel, feed audio through
 * start and call releaseModel at the end. Results, completion and errors come back through
 * Listener, whose methods default to no-ops. The default start overload turns a pull source of
 * 16-bit PCM ShortArrays into a native-order byte InputStream, so implementations need only the
 * stream overload.
 */
package com.teltario.soundrecorder.common.speaker

import com.teltario.soundrecorder.repository.SpeakerId
import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

interface ISpeakerDiarizer {

    var listener: Listener?

    fun initializeModel()

    fun releaseModel()

    fun start(inputStream: InputStream)

    /**
     * A null from shortArrayFetcher marks the end of audio, and read then returns -1.
     */
    fun start(shortArrayFetcher: () -> ShortArray?) {
        val inputStream = object : InputStream() {
            override fun read(): Int {
                return -1
            }

            private var buffer: ByteBuffer? = null
            override fun read(b: ByteArray, off: Int, len: Int): Int {
                // Loops so that an empty ShortArray is skipped instead of returning 0; a
                // 160-sample chunk yields 320 bytes that reads drain across calls.
                while (buffer == null || !buffer!!.hasRemaining()) {
                    val shortArray = shortArrayFetcher() ?: return -1

                    val requiredCapacity = shortArray.size * 2 // Int16 = 2 Bytes

                    // 1. Initialize or Grow (Only when size > capacity)
                    if (buffer == null || buffer!!.capacity() < requiredCapacity) {
                        buffer = ByteBuffer.allocateDirect(requiredCapacity).order(ByteOrder.nativeOrder())
                    }

                    // 2. Reset/Clear
                    // Reset position/mark before reuse
                    buffer!!.clear()

                    // 3. Write Data
                    // Short -> ByteBuffer
                    buffer!!.asShortBuffer().put(shortArray)
                    // A reused buffer can be larger than this chunk; with capacity 640 and 160
                    // samples, the limit keeps only 320 bytes readable.
                    buffer!!.limit(requiredCapacity)
                }

                // 4. Output (ByteBuffer -> ByteArray)
                // Get(dst, offset, length)
                val count = minOf(len, buffer!!.remaining())
                buffer!!.get(b, off, count)

                // 5. Return the number of bytes copied
                return count
            }
        }

        start(inputStream)
    }

    interface Listener {
        fun onError(errorCode: Int, errorMessage: String) {}

        fun onSpeakerIdentifyResult(speakerId: SpeakerId) {}

        fun onFinished() {}
    }
}
