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
     * Adapts pulled PCM chunks to a byte stream; a null chunk ends the stream.
     */
    fun start(shortArrayFetcher: () -> ShortArray?) {
        val inputStream = object : InputStream() {
            override fun read(): Int {
                return -1
            }

            private var buffer: ByteBuffer? = null
            override fun read(b: ByteArray, off: Int, len: Int): Int {
                val shortArray = shortArrayFetcher() ?: return -1

                // For example, 160 samples need 320 bytes.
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

                // 4. Output (ByteBuffer -> ByteArray)
                // Get(dst, offset, length)
                buffer!!.get(b, off, len)

                // 5. Return the number of bytes requested
                return len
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
