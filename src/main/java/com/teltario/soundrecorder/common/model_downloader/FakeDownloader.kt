/*
 * Simulates a model download with no network: initDownloader resets state, waits half a second on
 * a background scope, marks the downloader bound and reports onInit on the main thread. download
 * then ramps a progress value from 0 to 1 over totalSeconds, reporting each step on the main
 * thread, and finally records its key as downloaded in a companion map shared by all instances. A
 * non-null downloadProgress is what marks a download as running. download does nothing until
 * initDownloader has created a scope.
 */
package com.teltario.soundrecorder.common.model_downloader

import android.os.Environment
import com.teltario.soundrecorder.common.utils.AsusLog
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class FakeDownloader(
    private val path: String,
    private val totalSeconds: Int = 10,
    private val modelDownloadedKey: String,
) : IDownloader {

    private var scope: CoroutineScope? = null

    private var isServiceBound = false

    /**
     * Non-null only while the download loop runs, in the range 0f to 1f.
     */
    private var downloadProgress: Float? = null

    override fun getDownloadedPath(): String? {
        return if (isDownloaded()) {
            path
        } else {
            null
        }
    }

    private var listener: IDownloader.DownloadListener? = null

    override fun setDownloadListener(downloadListener: IDownloader.DownloadListener?) {
        AsusLog.i(TAG, "setDownloadListener")
        listener = downloadListener
    }

    override fun initDownloader() {
        AsusLog.i(TAG, "initDownloader")
        scope?.cancel()
        downloadProgress = null
        // a cancelled scope can't launch again, so start from a fresh one
        scope = null
        if (null == scope) {
            scope = CoroutineScope(Dispatchers.Default)
        }
        scope?.launch {
            delay(500L)
            isServiceBound = true
            withContext(Dispatchers.Main) {
                listener?.onInit(true)
            }
        }
    }

    override fun deinitDownloader() {
        AsusLog.i(TAG, "deinitDownloader")
        isServiceBound = false
        // Cancelling stops a running loop before it records the key as downloaded.
        scope?.cancel()
        downloadProgress = null
        scope = null
    }

    override fun isDownloaderInit(): Boolean {
        return isServiceBound
    }

    override fun isDownloaded(): Boolean {
        // A key missing from the map counts as not downloaded.
        return isModelDownloadedMap[modelDownloadedKey] ?: false
    }

    override fun isDownloading(): Boolean {
        return null != downloadProgress
    }

    override fun download() {
        AsusLog.i(TAG, "download")
        // Ignores repeat calls while a download runs, and calls made before initDownloader or
        // after deinitDownloader, when scope is null.
        if (null != downloadProgress || null == scope) {
            return
        }
        downloadProgress = 0f
        scope?.launch {
            val start = System.currentTimeMillis()
            // Progress is elapsed time over the total; with totalSeconds 10 and 2500 ms elapsed it
            // is 0.25, and the cap at 1f ends the loop on the tick that reaches it.
            while ((downloadProgress ?: 0f) < 1f) {
                downloadProgress =
                    ((System.currentTimeMillis() - start) / (totalSeconds * 1000f)).coerceAtMost(1f)
                withContext(Dispatchers.Main) {
                    listener?.onUpdateDownloadProgress(downloadProgress ?: 0f)
                }
                // About 16 ms per step, roughly sixty updates a second.
                delay(16L)
            }
            // Stored in the companion map, so it outlives deinitDownloader and is seen by any
            // instance with the same key.
            isModelDownloadedMap[modelDownloadedKey] = true
            downloadProgress = null
            withContext(Dispatchers.Main) {
                listener?.onDownloaded(true)
            }
        }
    }

    override fun getDownloadProgress(): Float? {
        return downloadProgress
    }

    override fun isUpdatable(): Boolean {
        return false
    }

    companion object {
        private const val TAG = "FakeDownloader"

        /**
         * The preset entry makes DOWNLOADED report downloaded from the start.
         */
        private val isModelDownloadedMap: MutableMap<String, Boolean> = mutableMapOf(
            "FAKE_DOWNLOADED" to true,
        )

        val WHISPER_IN_DOWNLOADS = FakeDownloader(
            path = File(
                Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DOWNLOADS
                ),
                "whisper_float16"
            ).absolutePath,
            totalSeconds = 10,
            modelDownloadedKey = "whisper_float16_in_download_folder",
        )


        val DOWNLOADED = FakeDownloader(
            path = "",
            totalSeconds = 10,
            modelDownloadedKey = "FAKE_DOWNLOADED",
        )
    }
}
