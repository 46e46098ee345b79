/*
 * Caches each recording's waveform on disk as five bytes per second of audio, each a 0..1
 * amplitude scaled to 0..255, in the app-private "waveforms" directory under the data id.
 * writeWaveforms replaces the file in one go. extractInBackground appends the missing seconds
 * produced by a SimpleExtractor, resuming from the bytes already on disk. loadInBackground splits
 * the file into five-byte chunks that getWaveform serves by second index. An extraction first
 * waits for any running load, and a shared companion field lets each new extraction cancel and
 * join the one before it.
 */
package com.teltario.soundrecorder.waveform

import android.content.Context
import com.teltario.soundrecorder.provider.LocalData
import com.teltario.soundrecorder.utils.common.AsusLog
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.util.Collections
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.thread
import kotlin.concurrent.withLock
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.roundToInt

private const val TAG = "WaveformFile"
/**
 * Bytes stored per second of audio; file length divided by this gives the number of whole seconds
 * already stored.
 */
private const val EXTRACT_SAMPLE = 5

class WaveformFile(context: Context, val data: LocalData) : File(context.getDir("waveforms", Context.MODE_PRIVATE), "${data.id}.wf") {
    /**
     * One entry per second, where the index is the second; both the load and the extract threads
     * add to it, so the list is synchronized.
     */
    private val byteArrList: MutableList<ByteArray> = Collections.synchronizedList(mutableListOf())

    private var loadThread: Thread? = null
    @Volatile
    private var extractThread: Thread? = null
    @Volatile
    private var isExtractCanceled = false

    /**
     * Example: a duration of 12300 ms gives endSec 13, so the file needs at least 65 bytes;
     * integer division ignores a partial trailing chunk.
     */
    fun isComplete(): Boolean = length() / EXTRACT_SAMPLE >= endSec(data.duration)

    private fun endSec(l: Long): Int {
        // Rounds milliseconds up to whole seconds, so 12001 ms gives 13; abs turns a negative
        // duration positive.
        return ceil(abs(l / 1000f)).toInt()
    }

    /**
     * Returns false while the second is not yet loaded; array must hold at least five elements.
     */
    fun getWaveform(timeSec:Int, array: FloatArray): Boolean {
        if(byteArrList.size > timeSec) {
            var waveformIndex = 0
            for(i in byteArrList[timeSec]){
                // Bytes above 127 are stored as negatives, so reading them unsigned keeps the
                // range 0..1; byte 0xFF gives 1.0.
                array[waveformIndex++] = (i.toUByte().toFloat() / 255)
            }

            return true
        } else
            return false
    }

    fun writeWaveforms(waveforms:FloatArray) {
        AsusLog.d(TAG, "writeWaveforms(): Write file $name with waveform length = ${waveforms.size}")
        try {
            // A non-empty file is deleted first; if that fails, the old file stays and nothing is
            // written. An empty file is simply overwritten.
            if(exists() && length() > 0 && !delete()) {
                AsusLog.w(TAG, "writeWaveforms(): File $name already exists and cannot be deleted.")
                return
            }

            // Example: 0.5 scales to 127.5, rounds to 128 and is stored as byte -128, which
            // getWaveform reads back as 128/255.
            writeBytes(waveforms.map { (it * 255).roundToInt().toByte() }.toByteArray())
        } catch (e: Exception) {
            AsusLog.e(TAG, "writeWaveforms(): Failed to write $name.", e)
        }
    }

    fun loadInBackground() {
        if(!exists()) {
            AsusLog.w(TAG, "loadInBackground(): File $name does not exist.")
            return
        }
        loadThread = thread(name = "WvLoader-${name}") {
            try{
                // Buffer is sized to the file length at the moment the thread starts and filled by
                // a single read call.
                var buffer = ByteArray(length().toInt())
                FileInputStream(this).use {
                    if (it.read(buffer) > 0) {
                        AsusLog.d(TAG, "loadInBackground(): Load $name successfully.")
                    } else {
                        AsusLog.e(TAG, "loadInBackground(): File $name has 0 length.")
                    }
                }

                // Example: a 12-byte file gives chunks starting at 0, 5 and 10; the last one is
                // partial.
                for (readCount in 0 until buffer.size step EXTRACT_SAMPLE) {
                    val endCount = readCount + EXTRACT_SAMPLE
                    var buffer2: ByteArray
                    try{
                        // Kotlin's copyOfRange throws when endCount passes the buffer size, which
                        // sends the partial last chunk to the catch branch.
                        buffer2 = buffer.copyOfRange(readCount, endCount)
                    }catch (e: IndexOutOfBoundsException) {
                        buffer2 = ByteArray(EXTRACT_SAMPLE)
                        // Copies the remaining bytes from readCount to the end and leaves the rest
                        // of the chunk zero.
                        buffer.copyInto(buffer2, startIndex = readCount)
                    }
                    byteArrList.add(buffer2)
                }
            }catch (e: Exception) {
                AsusLog.e(TAG, "loadInBackground(): Try to load file $name but error occurs.", e)
            }
            loadThread = null
        }
    }

    fun extractInBackground(){
        AsusLog.i(TAG, "extractInBackground(): data = [$data]")
        if (isComplete()) {
            AsusLog.d(TAG, "Complete waveform file \"$name\" is found, no need to extract waveform.")
            return
        }
        if (extractThread?.isAlive == true) {
            AsusLog.d(TAG, "extractInBackground(): Waveform file \"$name\" is already being extracted.")
            return
        }

        // Reset before starting so that a cancel aimed at an earlier run does not stop this one.
        isExtractCanceled = false
        extractThread = thread(name = "WvExtractor-${name}") {
            try {
                // Swaps in this file under the companion lock; the previous run only notices
                // cancellation in its listener, so join waits until its thread has exited.
                val previous = synchronized(Companion) {
                    sCurrentExtractingFile.also { sCurrentExtractingFile = this@WaveformFile }
                }
                previous?.cancelExtracting()
                previous?.extractThread?.join()

                // Lets the load finish reading first, so byteArrList indexes stay aligned with
                // seconds before extraction appends more.
                loadThread?.join() // Avoid concurrency issue.

                // Resume point is the number of whole seconds on disk, e.g. 47 bytes gives 9.
                val from = if (exists()) {
                    (length() / EXTRACT_SAMPLE).toInt().also {
                        AsusLog.d(TAG, "Waveform file \"$name\" found but not complete, continue extracting from $it sec.")
                    }
                } else {
                    AsusLog.d(TAG, "Waveform file \"$name\" not found, start extracting.")
                    0
                }
                // Opened in append mode so new seconds follow the existing bytes.
                FileOutputStream(this@WaveformFile, true).use {
                    val lock = ReentrantLock()
                    val isDone = lock.newCondition()
                    var finished = false

                    val extractor = SimpleExtractor(data.path, null)
                    // End is taken from the extractor's own duration, not from data.duration.
                    val end = endSec(extractor.getDuration())
                    extractor.apply {
                        // Runs once per extracted second: writes and caches five bytes, then wakes
                        // the waiting thread on cancel, file deletion or the last second.
                        setListener{ _, waveform, timeSec ->
                            if (timeSec % 100 == 0 || (timeSec == end - 1)) {
                                AsusLog.d(TAG, "extractInBackground(): data = [$data], extract timeSec = [$timeSec]")
                            }
                            val byteArray = ByteArray(EXTRACT_SAMPLE)
                            for(i in waveform.indices)
                                byteArray[i] = (waveform[i] * 255).roundToInt().toByte()
                            try {
                                it.write(byteArray)
                                byteArrList.add(byteArray)
                            } catch (e: IOException) {
                                AsusLog.e(TAG, "Write extracted waveform $data with sec=$timeSec failed.", e)
                            }
                            when {
                                isExtractCanceled -> {
                                    AsusLog.d(TAG, "extractInBackground(): data = [$data], quit extracting since the task is canceled.")
                                    lock.withLock {
                                        finished = true
                                        isDone.signalAll()
                                    }
                                }
                                !exists() -> {
                                    AsusLog.d(TAG, "extractInBackground(): data = [$data], quit extracting since the file $name is deleted.")
                                    lock.withLock {
                                        finished = true
                                        isDone.signalAll()
                                    }
                                }
                                timeSec == end - 1 -> {
                                    AsusLog.d(TAG, "extractInBackground(): data = [$data], quit extracting by reaching the end of audio.")

                                    lock.withLock {
                                        finished = true
                                        isDone.signalAll()
                                    }
                                }
                            }
                        }
                    }

                    // One request per missing second; if from is at or past end, the list is empty
                    // and no wait happens.
                    val requests = (from until end).map { extractor.obtainWaveform(it, FloatArray(EXTRACT_SAMPLE)) }
                    if (requests.isNotEmpty()) {
                        lock.withLock {
                            // The loop rechecks finished to guard against spurious wakeups.
                            while (!finished) isDone.await() // If extractor reaches end or is canceled, lock will be released.
                        }
                    }

                    // Drops requests still pending, e.g. after a cancel or a deleted file, before
                    // releasing the extractor.
                    requests.filterNot { it.isDone }.forEach { extractor.cancel(it) }
                    extractor.release()
                    AsusLog.d(TAG, "extractInBackground(): data = [$data], done")
                }
            } catch (e: Exception) {
                AsusLog.d(TAG, "extractInBackground(): Failed.", e)
            }

            synchronized(Companion) {
                // Cleared only if still this file, because a later extraction may already have
                // replaced it.
                if (sCurrentExtractingFile == this@WaveformFile) {
                    sCurrentExtractingFile = null
                }
            }
            extractThread = null
        }
    }

    private fun cancelExtracting() {
        isExtractCanceled = true
    }

    override fun delete(): Boolean {
        AsusLog.d(TAG, "delete(): $name")
        return super.delete()
    }

    companion object {
        fun listFiles(context: Context): Array<File>? {
            // Returns the ".wf" files in the waveforms directory, or null if the listing fails.
            val fileList = context.getDir("waveforms", Context.MODE_PRIVATE).listFiles { file ->
                file.name.endsWith(".wf")
            }
            return fileList
        }

        // Ensure only one file is extracting at the same time.
        @Volatile
        private var sCurrentExtractingFile: WaveformFile? = null
    }
}
