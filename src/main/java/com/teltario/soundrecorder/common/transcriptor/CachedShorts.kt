/*
 * Fixed-size ring buffer of shorts that passes audio from a writing thread to a reading thread,
 * blocking each side by polling every 10 ms. offset marks the oldest stored sample and length the
 * number stored, so end is where the next write lands. finish releases any waiting side: after it,
 * writes are dropped, and reads drain what remains and then return -1.
 */
package com.teltario.soundrecorder.common.transcriptor

class CachedShorts(capacity: Int = 100 * 1024 /* 100k */) {
    private val cache = ShortArray(capacity)

    private var offset = 0
    @Volatile
    private var length = 0

    private val end: Int
        get() = (offset + length) % cache.size

    @Volatile
    private var isFinished = false

    fun write(dataBuffer: ShortArray, dataLength: Int = dataBuffer.size) {
        if (isFinished) return
        // Waits for enough free room; if finish is called meanwhile, or the room is still short,
        // the data is dropped without error.
        while (!isFinished && dataLength > (cache.size - length)) {
            Thread.sleep(10)
        }
        synchronized(this) {
            if (dataLength > (cache.size - length)) return
            var remaining = dataLength
            // Copies in at most two pieces: with capacity 10, offset 8 and length 0, writing 5
            // puts 2 into slots 8-9 and then 3 into slots 0-2.
            while (remaining > 0) {
                val std = Math.min(cache.size - end, remaining)
                System.arraycopy(dataBuffer, dataLength - remaining, cache, end, std)
                length += std
                remaining -= std
            }
        }
    }

    fun read(dataBuffer: ShortArray, dataLength: Int = dataBuffer.size): Int {
        if (isFinished && length == 0) {
            return -1
        }
        // Returns fewer than dataLength shorts only after finish; the value returned is the count
        // actually copied.
        while (!isFinished && dataLength > length) {
            Thread.sleep(10)
        }
        synchronized(this) {
            var remaining = dataLength
            while (remaining > 0 && length > 0) {
                val std = Math.min(cache.size - offset, Math.min(remaining, length))
                System.arraycopy(cache, offset, dataBuffer, dataLength - remaining, std)
                offset = (offset + std) % cache.size // Move offset forward.
                length -= std
                remaining -= std
            }
            return dataLength - remaining
        }
    }

    fun finish() {
        isFinished = true
    }
}
