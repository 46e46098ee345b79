package com.teltario.soundrecorder.common.tools

/**
 * A [ShortStream] that provides reading progress updates.
 *
 * close() must be called to indicate an EOS if no more data is to be sent.
 */
class ReadCountingShortStream(private val readListener: ((Int) -> Unit)?) : ShortStream() {
    override fun readBlocking(data: ShortArray, size: Int): Int {
        // Negative read results are not reported, so the listener only receives non-negative
        // counts.
        return super.readBlocking(data, size).also { len ->
            if (len >= 0) readListener?.invoke(len)
        }
    }
}
