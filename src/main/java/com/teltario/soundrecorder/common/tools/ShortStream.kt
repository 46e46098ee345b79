package com.teltario.soundrecorder.common.tools

import java.io.Closeable
import java.io.InputStream
import java.nio.ByteOrder
import java.util.concurrent.locks.Condition
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * A thread-safe stream that supports `ShortArray` read/write.
 */
open class ShortStream(private val capacity: Int = 100 * 1024) : Closeable {
    /**
     * Ring buffer: head is the next read slot and tail the next write slot. count tells full from
     * empty when head == tail.
     */
    private val buffer: ShortArray = ShortArray(capacity)
    private var head: Int = 0
    private var tail: Int = 0
    private var count: Int = 0
    private val lock = ReentrantLock()
    private val notEmpty: Condition = lock.newCondition()
    private val notFull: Condition = lock.newCondition()
    private var closed: Boolean = false

    /**
     * Writes elements to the stream without blocking.
     * @return `true` if all elements were written, `false` if the stream doesn't have enough space.
     */
    open fun write(data: ShortArray, len: Int = data.size): Boolean {
        lock.withLock {
            // All or nothing: a write never stores part of data. A closed stream rejects every
            // write.
            if (closed || (capacity - count) < len) return false
            writeInternal(data, len)
            notEmpty.signalAll()
            return true
        }
    }

    /**
     * Writes elements to the stream, blocking if necessary until enough space is available.
     * @return `true` if all elements were written, `false` if the stream is closed.
     */
    open fun writeBlocking(data: ShortArray, len: Int = data.size): Boolean {
        lock.withLock {
            // A len above capacity can never fit, so the wait ends only on close.
            while ((capacity - count) < len && !closed) {
                notFull.await()
            }
            // Once closed, data is not written even if space became free.
            if (closed) return false
            writeInternal(data, len)
            notEmpty.signalAll()
            return true
        }
    }

    private fun writeInternal(data: ShortArray, len: Int) {
        var offset = 0
        var remaining = len
        while (remaining > 0) {
            // Copies stop at the array end, so a wrapping write is split. For capacity 10, tail 8
            // and len 5, it copies 2 then 3, leaving tail at 3.
            val chunk = minOf(remaining, capacity - tail)
            System.arraycopy(data, offset, buffer, tail, chunk)
            tail = (tail + chunk) % capacity
            count += chunk
            offset += chunk
            remaining -= chunk
        }
    }

    /**
     * Reads elements from the stream, blocking if necessary until enough elements are available.
     * @return `len` if all elements were read, `-1` if the stream is closed.
     */
    open fun readBlocking(data: ShortArray, len: Int = data.size): Int {
        lock.withLock {
            // A len above capacity can never be satisfied, so the wait ends only on close.
            while (count < len && !closed) {
                notEmpty.await()
            }
            // After close, buffered data can still be read while at least len elements remain. A
            // shorter remainder returns -1 and stays unread.
            if (count < len) {
                return -1
            }
            readInternal(data, len)
            notFull.signalAll()
            return len
        }
    }

    private fun readInternal(data: ShortArray, len: Int) {
        var offset = 0
        var remaining = len
        while (remaining > 0) {
            val chunk = minOf(remaining, capacity - head)
            System.arraycopy(buffer, head, data, offset, chunk)
            head = (head + chunk) % capacity
            count -= chunk
            offset += chunk
            remaining -= chunk
        }
    }

    override fun close() {
        // A repeated close is a no-op.
        if (closed) return
        lock.withLock {
            closed = true
            notEmpty.signalAll()
            notFull.signalAll()
        }
    }

    /**
     * Converts the stream into an [InputStream]. Each element is converted to two bytes.
     *
     * For example, if the input element is `0x1234`:
     * - The result is 2 bytes: `0x12` and `0x34` (if `byteOrder == BigEndian`).
     * - The result is 2 bytes: `0x34` and `0x12` (if `byteOrder == LittleEndian`).
     */
    open fun asInputStream(byteOrder: ByteOrder = ByteOrder.BIG_ENDIAN) : InputStream {
        return object : InputStream() {
            private var shortBuffer: ShortArray? = null
            private val isBigEndian: Boolean = byteOrder == ByteOrder.BIG_ENDIAN

            override fun close() {
                // Closing the InputStream closes the whole ShortStream, which also releases
                // blocked writers.
                this@ShortStream.close()
            }

            override fun read(): Int {
                throw NotImplementedError("read() is not supported as it is a short stream and should be read in pairs.")
            }

            override fun read(b: ByteArray, off: Int, len: Int): Int {
                if (len == 0) {
                    return 0
                }
                // Each element is two bytes, so odd byte counts are rejected.
                if (len % 2 != 0) {
                    throw IllegalArgumentException("Length must be a multiple of 2.")
                }
                var remaining = len / 2
                var totalRead = 0
                // The buffer grows to the largest request seen and is reused afterwards.
                val shortBuffer = if (this.shortBuffer == null || this.shortBuffer!!.size < remaining) {
                    val newShortBuffer = ShortArray(remaining)
                    this.shortBuffer = newShortBuffer
                    newShortBuffer
                } else {
                    this.shortBuffer!!
                }
                var destPos = off
                while (remaining > 0) {
                    val chunk = minOf(remaining, shortBuffer.size)
                    // Blocks until the whole chunk is available. A partial result is returned only
                    // when the stream has closed.
                    if (this@ShortStream.readBlocking(shortBuffer, chunk) != chunk) {
                        return if (totalRead > 0) totalRead else -1
                    }

                    // Convert each short to two bytes
                    for (i in 0 until chunk) {
                        val shortValue = shortBuffer[i]
                        if (isBigEndian) {
                            // Write high byte first
                            b[destPos++] = ((shortValue.toInt() shr 8) and 0xFF).toByte()
                            b[destPos++] = (shortValue.toInt() and 0xFF).toByte()
                        } else {
                            // Write low byte first
                            b[destPos++] = (shortValue.toInt() and 0xFF).toByte()
                            b[destPos++] = ((shortValue.toInt() shr 8) and 0xFF).toByte()
                        }
                    }
                    totalRead += chunk * 2
                    remaining -= chunk
                }
                return totalRead
            }
        }
    }
}
