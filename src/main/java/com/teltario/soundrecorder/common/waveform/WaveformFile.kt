/*
 * Keeps a recording's waveform as one byte per sample, SAMPLING_RATE bytes per second of audio, in
 * a private app directory under the recording id. loadInBackground reads a saved file on a worker
 * thread and fills byteArrList with per-second chunks, which getWaveform reads under the list's
 * own lock. extractInBackground waits for that loader, resumes from the last whole second on disk,
 * and appends each new second to both the file and byteArrList, so list index equals second. A
 * companion slot lets one extraction run at a time; starting another cancels and joins the one
 * before it.
 */
package com.teltario.soundrecorder.common.waveform

import android.content.Context
import com.teltario.soundrecorder.common.utils.AsusLog
import com.teltario.soundrecorder.repository.Recording
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.thread
import kotlin.concurrent.withLock
import kotlin.io.use
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.roundToInt

/**
 * Waveform of a recording, extracted in background and saved to disk.
 */
class WaveformFile(context: Context, val data: Recording) :
    File(context.getDir(DIR, Context.MODE_PRIVATE), "${data.id}$EXT") {

    /**
     * One chunk per second, index equal to the second; the loader, extractor and reader threads
     * all lock on this list itself.
     */
    internal val byteArrList = mutableListOf<ByteArray>()
    internal var loadThread: Thread? = null
    @Volatile
    internal var extractThread: Thread? = null
    @Volatile
    internal var isExtractCanceled = false

    /**
     * Integer division against the duration rounded up, e.g. 12300 ms gives endSec 13, so 65 bytes
     * is complete but 64 bytes (12 seconds) is not.
     */
    val isComplete: Boolean
        get() = length() / SAMPLING_RATE >= endSec(data.duration.toLong())

    /**
     * Duration is in milliseconds: 12300 becomes 12.3 and rounds up to 13, while 0 gives 0.
     */
    internal fun endSec(duration: Long): Int = ceil(abs(duration / 1000f)).toInt()

    /**
     * Returns false when that second is not loaded yet; array must hold at least SAMPLING_RATE
     * floats. Masking with 0xFF reads the byte as unsigned, so a stored 200 (held as -56) comes
     * back as 200/255.
     */
    fun getWaveform(second: Int, array: FloatArray): Boolean {
        return synchronized(byteArrList) {
            if (byteArrList.size > second) {
                byteArrList[second].forEachIndexed { i, b -> array[i] = (b.toInt() and 0xFF) / 255f }
                true
            } else {
                false
            }
        }
    }

    fun writeWaveforms(waveforms: FloatArray) {
        AsusLog.d(TAG, "writeWaveforms(): Write file $name with waveform length = ${waveforms.size}")

        try {
            // A non-empty existing file is replaced; the method gives up only when deleting it
            // fails.
            if (exists() && length() > 0 && !delete()) {
                AsusLog.w(TAG, "writeWaveforms(): File $name already exists and cannot be deleted.")
                return
            }
            // Values are taken as 0..1 and scaled to 0..255, e.g. 0.5 gives 127.5, which rounds to
            // 128.
            val byteArray = waveforms.map { (it * 255).roundToInt().toByte() }.toByteArray()
            writeBytes(byteArray)
        } catch (e: Exception) {
            AsusLog.e(TAG, "writeWaveforms(): Failed to write $name.", e)
        }
    }

    /**
     * Reads the saved file in a background thread and splits it into per-second chunks.
     */
    fun loadInBackground() {
        if (!exists()) {
            AsusLog.w(TAG, "loadInBackground(): File $name does not exist.")
            return
        }
        loadThread = thread(name = "WvLoader-$name") {
            try {
                // The whole file is read into memory at once.
                val len = length().toInt()
                val byteArray = ByteArray(len)
                FileInputStream(this).use {
                    if (it.read(byteArray) > 0) {
                        AsusLog.d(TAG, "loadInBackground(): Load $name successfully.")
                    } else {
                        AsusLog.e(TAG, "loadInBackground(): File $name has 0 length.")
                    }
                }
                // Walks the bytes in steps of one second; for a 12-byte file i is 0, 5 and 10, and
                // the last step throws because 15 is past the end. An empty file gives no chunks.
                for (i in 0..(len - 1) step SAMPLING_RATE) {
                    val temp = try {
                        byteArray.copyOfRange(i, i + SAMPLING_RATE)
                    } catch (e: IndexOutOfBoundsException) {
                        // Last chunk is shorter than a full second: pad it with zeros
                        val newArr = ByteArray(SAMPLING_RATE)
                        // For the 12-byte example this copies bytes 10 and 11, leaving the last
                        // three zero.
                        byteArray.copyInto(newArr, startIndex = i)
                        newArr
                    }
                    synchronized(byteArrList) { byteArrList.add(temp) }
                }
            } catch (e: Exception) {
                AsusLog.e(TAG, "loadInBackground(): Try to load file $name but error occurs.", e)
            }
            // Cleared so a later extraction's join on loadThread is skipped once loading is over.
            loadThread = null
        }
    }

    /**
     * Extracts the missing part of the waveform in a background thread and appends it to the file.
     */
    fun extractInBackground() {
        AsusLog.i(TAG, "extractInBackground(): data = [$data]")
        if (isComplete) {
            AsusLog.d(TAG, "Complete waveform file \"$name\" is found, no need to extract waveform.")
            return
        }

        // Taken before the field is overwritten, so the new thread can still join this file's own
        // earlier extractor.
        val ownPreviousThread = extractThread
        isExtractCanceled = false
        extractThread = thread(name = "WvExtractor-$name") {
            try {
                // Only one extraction runs at a time across all files. This one registers itself
                // in one step with taking the previous one, which is told to stop and waited for.
                val previous = synchronized(Companion) { sCurrentExtractingFile.also { sCurrentExtractingFile = this } }
                previous?.cancelExtracting()
                (if (previous === this) ownPreviousThread else previous?.extractThread)?.join()
                // When the previous extractor was this same file, cancelling it set the shared
                // flag on this object too; without the reset the new run would stop after its
                // first second.
                if (previous === this) isExtractCanceled = false
                // Disk chunks must enter byteArrList before extracted ones so indices stay aligned
                // with seconds.
                loadThread?.join()

                val startSec: Int
                if (exists()) {
                    // Resumes after the whole seconds already stored, e.g. 65 bytes gives startSec
                    // 13.
                    startSec = (length() / SAMPLING_RATE).toInt()
                    AsusLog.d(TAG, "Waveform file \"$name\" found but not complete, continue extracting from $startSec sec.")
                } else {
                    startSec = 0
                    AsusLog.d(TAG, "Waveform file \"$name\" not found, start extracting.")
                }
                // Opened in append mode so new seconds follow those already saved.
                FileOutputStream(this, true).use { output ->
                    val lock = ReentrantLock()
                    val condition = lock.newCondition()
                    var finished = false

                    val extractor = SimpleExtractor(data.path, null)
                    // The end second comes from the extractor's own duration, not from the
                    // recording's stored one.
                    val durationSec = endSec(extractor.duration)
                    extractor.setListener { _, waveform, timeSec ->
                        if (timeSec % 100 == 0 || timeSec == durationSec - 1) {
                            AsusLog.d(TAG, "extractInBackground(): data = [$data], extract timeSec = [$timeSec]")
                        }

                        val arr = ByteArray(SAMPLING_RATE)
                        // A shorter waveform leaves the remaining bytes at zero.
                        for (i in waveform.indices) arr[i] = (waveform[i] * 255).roundToInt().toByte()
                        try {
                            output.write(arr)
                            synchronized(byteArrList) { byteArrList.add(arr) }
                        } catch (e: IOException) {
                            AsusLog.e(TAG, "Write extracted waveform $data with sec=$timeSec failed.", e)
                            // Only raises the flag; the check below then ends the wait.
                            cancelExtracting()
                        }

                        // Any one of these three stop conditions wakes the waiting thread.
                        if (isExtractCanceled) {
                            AsusLog.d(TAG, "extractInBackground(): data = [$data], quit extracting since the task is canceled.")
                            lock.withLock { finished = true; condition.signalAll() }
                        } else if (!exists()) {
                            AsusLog.d(TAG, "extractInBackground(): data = [$data], quit extracting since the file $name is deleted.")
                            lock.withLock { finished = true; condition.signalAll() }
                        } else if (timeSec == durationSec - 1) {
                            AsusLog.d(TAG, "extractInBackground(): data = [$data], quit extracting by reaching the end of audio.")
                            lock.withLock { finished = true; condition.signalAll() }
                        }
                    }
                    // Queues one request per missing second; when startSec already reaches
                    // durationSec the list is empty and the wait below is skipped.
                    val tasks = (startSec until durationSec).map { i ->
                        extractor.obtainWaveform(i, FloatArray(SAMPLING_RATE))
                    }
                    if (tasks.isNotEmpty()) {
                        lock.withLock { while (!finished) condition.await() }
                    }
                    // Requests not done when extraction ended early are cancelled before the
                    // extractor is released.
                    tasks.filter { !it.isDone }.forEach { extractor.cancel(it) }
                    extractor.release()
                    AsusLog.d(TAG, "extractInBackground(): data = [$data], done")
                }
            } catch (e: Exception) {
                AsusLog.d(TAG, "extractInBackground(): Failed.", e)
            }
            // The check keeps a newer extraction that has already registered itself from being
            // cleared, also one of this same file.
            synchronized(Companion) {
                if (sCurrentExtractingFile == this && extractThread === Thread.currentThread()) sCurrentExtractingFile = null
            }
            extractThread = null
        }
    }

    /**
     * Cancels extract task if it is still running.
     */
    internal fun cancelExtracting() {
        // Only sets the flag; a running extraction notices it after its next delivered second.
        isExtractCanceled = true
    }

    companion object {
        private const val TAG = "WaveformFile"

        private const val DIR = "waveforms"
        private const val EXT = ".wf"
        @Volatile
        private var sCurrentExtractingFile: WaveformFile? = null
        /**
         * Number of bytes stored per second of audio.
         */
        const val SAMPLING_RATE = 5

        /**
         * Returns null when the directory cannot be listed, as File.listFiles does.
         */
        fun listFiles(context: Context): Array<File>? {
            val dir = context.getDir(DIR, Context.MODE_PRIVATE)
            return dir.listFiles { file -> file.name.endsWith(EXT) }
        }
    }
}
