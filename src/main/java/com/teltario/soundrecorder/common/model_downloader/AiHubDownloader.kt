/*
 * Tracks and triggers the download of one named model held by an external content provider.
 * initDownloader starts a dedicated HandlerThread, registers a ContentObserver on the model's URI
 * and posts a first status check. Every change notification reruns checkAndUpdateModelStatus on
 * that thread, which queries the provider, recomputes the downloading and updatable flags and
 * reports to the listener. download only launches a transparent activity, and later progress comes
 * back through the observer. Call initDownloader before relying on the flags, and deinitDownloader
 * to stop notifications.
 */
package com.teltario.soundrecorder.common.model_downloader

import android.content.Context
import android.content.Intent
import android.database.ContentObserver
import android.net.Uri
import android.os.Handler
import android.os.HandlerThread
import com.teltario.soundrecorder.common.utils.AsusLog
import com.teltario.soundrecorder.common.utils.Utils
import com.teltario.verifylib.ChecksumUtil
import com.teltario.verifylib.HubUtil
import java.io.File

class AiHubDownloader(
    private val context: Context,
    private val modelName: String
) : IDownloader {
    /**
     * Non-null exactly while an observer is registered, and isDownloaderInit uses it as the
     * initialised marker.
     */
    private var aiHubObserver: ContentObserver? = null
    /**
     * Both flags are written only by checkAndUpdateModelStatus on the work thread and read by
     * callers of isDownloading and isUpdatable.
     */
    private var isModelDownloading: Boolean = false
    private var isUpdatable: Boolean = false
    private var workThread: HandlerThread? = null
    /**
     * May be null, and every callback goes through a safe call, so status checks made before a
     * listener is set report nothing.
     */
    private var listener: IDownloader.DownloadListener? = null

    override fun setDownloadListener(downloadListener: IDownloader.DownloadListener?) {
        listener = downloadListener
    }

    override fun initDownloader() {
        // Returning early keeps a second call from starting another thread and registering a
        // second observer.
        if (isDownloaderInit()) { return }
        val threadName = "SoundRecorder-AiHub-$modelName"
        workThread = HandlerThread(threadName).also { it.start() }
        val workHandler = Handler(workThread!!.looper)
        // Bound to the work handler, so onChange and its provider query run on the background
        // thread, not the caller's.
        aiHubObserver = object : ContentObserver(workHandler) {
            override fun onChange(selfChange: Boolean) {
                checkAndUpdateModelStatus(modelName)
            }
        }
        val contentUri = HubUtil.getModelUri(context, modelName)
        if (Utils.isRunInPrivateSpace(context)) {
            AsusLog.d(TAG, "initDownloader(): is from private space, userId = \"${Utils.getCurrentUserId()}\" ")
            // notifyForDescendants is false, so only changes to this exact URI trigger a recheck.
            context.contentResolver.registerContentObserver(contentUri, false, aiHubObserver!!)
        } else {
            context.contentResolver.registerContentObserver(contentUri, false, aiHubObserver!!)
        }
        // Posted rather than waiting for a change, so the listener learns the current state right
        // after init.
        workHandler.post { checkAndUpdateModelStatus(modelName) }
    }

    override fun deinitDownloader() {
        try {
            aiHubObserver?.let {
                context.contentResolver.unregisterContentObserver(it)
            }
            // quitSafely lets status checks already queued finish before the looper stops.
            workThread?.quitSafely()
        } catch (e: Exception) {
            AsusLog.w(TAG, "deinitDownloader: ", e)
        }
        // Cleared outside the try, so isDownloaderInit returns false afterwards even if
        // unregistering threw.
        aiHubObserver = null
    }

    override fun isDownloaded(): Boolean {
        if (Utils.isRunInPrivateSpace(context)) {
            AsusLog.d(TAG, "isDownloaded(): is from private space, userId = \"${Utils.getCurrentUserId()}\" ")
        }
        val queryUri = CONTENT_URI
        AsusLog.d(TAG, "isDownloaded(): CONTENT_URI = \"$queryUri\"")
        // Any bundle returned for this model counts as downloaded, while a null bundle or an
        // exception counts as not downloaded.
        val bundle = try {
            context.contentResolver.call(queryUri, EXTRA_MODEL_NAME, modelName, null)
        } catch (e: Exception) {
            AsusLog.w(TAG, "isDownloaded(): call error: ", e)
            null
        }
        return bundle != null
    }

    override fun isDownloading(): Boolean {
        return isModelDownloading
    }

    override fun isDownloaderInit(): Boolean {
        return aiHubObserver != null
    }

    override fun isUpdatable(): Boolean {
        return isUpdatable
    }

    override fun getDownloadProgress(): Float? {
        val modelStatus = queryModelProvider(modelName)
        AsusLog.d(TAG, "getModelDownloadProgress(): $modelName checkModelStatus: $modelStatus")
        // Example: not ready with dl_prog 42 gives 0.42; not ready at 100 gives 0.99, so callers
        // see 1 only once the provider marks the model ready; no row gives null.
        return when {
            modelStatus == null -> null
            modelStatus.isReady -> 1f
            modelStatus.dlProgress != 100 -> modelStatus.dlProgress / 100f
            else -> 0.99f
        }
    }

    override fun doChecksum(): Boolean {
        val path = getDownloadedPath()
        // Without a path there is nothing to verify, so the checksum fails.
        if (path == null) {
            return false
        }
        return ChecksumUtil.verify(context, path)
    }

    override fun download() {
        AsusLog.d(TAG, "download(): $modelName")
        // FLAG_ACTIVITY_NEW_TASK is needed because the context need not be an Activity.
        val intent = Intent(context, AiHubTransparentActivity::class.java).apply {
            putExtra(EXTRA_MODEL_NAME, modelName)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(intent)
    }

    override fun getDownloadedPath(): String? {
        return try {
            // The labelled return exits the whole function with the bundle's path, which is null
            // if the key is absent. Only a null bundle falls through to the warning.
            context.contentResolver.call(CONTENT_URI, EXTRA_MODEL_NAME, modelName, null)?.let { bundle ->
                val path = bundle.getString(EXTRA_MODEL_PATH)
                AsusLog.i(TAG, "getModelPath(): modelPath = $path, exists = ${path?.let { File(it).exists() }}")
                return@getDownloadedPath path
            }
            AsusLog.w(TAG, "null bundle")
            return null
        } catch (e: Exception) {
            AsusLog.w(TAG, "call error: ", e)
            return null
        }
    }

    private fun queryModelProvider(modelName: String): ModelStatus? {
        val projection = COLUMNS
        // Filters on the name column with a bound argument, and only the first matching row is
        // read.
        val selection = "${projection[0]} = ?"
        val selectionArgs = arrayOf(modelName)
        try {
            context.contentResolver.query(
                CONTENT_URI, projection, selection, selectionArgs, null
            )?.use { cursor ->
                if (cursor.moveToFirst()) {
                    val name = cursor.getString(cursor.getColumnIndexOrThrow(projection[0]))
                    val version = cursor.getString(cursor.getColumnIndexOrThrow(projection[1]))
                    // The ready column is an int flag, where 1 means true and any other value
                    // false.
                    val ready = 1 == cursor.getInt(cursor.getColumnIndexOrThrow(projection[2]))
                    val dlProg = cursor.getInt(cursor.getColumnIndexOrThrow(projection[3]))
                    val state = cursor.getString(cursor.getColumnIndexOrThrow(projection[4]))
                    return ModelStatus(name, version, ready, dlProg, state)
                }
            }
            // A null cursor or an empty result gives null, the same as a query exception.
            return null
        } catch (e: Exception) {
            AsusLog.w(TAG, "queryModelProvider: $modelName", e)
            return null
        }
    }

    private fun checkAndUpdateModelStatus(modelName: String) {
        val modelStatus = queryModelProvider(modelName)
        AsusLog.d(TAG, "checkAndUpdateModelStatus(): $modelName, $modelStatus")
        // Reset before each evaluation, so a state that sets neither flag clears values left over
        // from an earlier state.
        isModelDownloading = false
        isUpdatable = false

        // Covers both a missing row and a row whose state is null, and reports the model as not
        // downloaded.
        if (modelStatus?.state == null) {
            AsusLog.i(TAG, "checkAndUpdateModelStatus(): modelStatus is null.")
            listener?.onDownloaded(false)
            return
        }
        when (modelStatus.state) {
            "installing" -> {
                isModelDownloading = true
                // Installing is reported as 0.99, the same value getDownloadProgress gives for a
                // finished but not yet ready download.
                listener?.onUpdateDownloadProgress(0.99f)
            }
            "installed" -> {
                // An installed state is confirmed through the provider call in isDownloaded before
                // success is reported.
                if (isDownloaded()) {
                    listener?.onDownloaded(true)
                } else {
                    AsusLog.w(TAG, "checkAndUpdateModelStatus(): model is not downloaded since checksum failed.")
                    listener?.onDownloaded(false)
                }
            }
            "updatable" -> {
                // An updatable model is still usable, so the listener gets both
                // onUpdatableChanged(true) and onDownloaded(true).
                isUpdatable = true
                listener?.onUpdatableChanged(true)
                listener?.onDownloaded(true)
            }
            "downloading", "wait_for_network" -> {
                isModelDownloading = true
                // Example: dl_prog 37 reports 0.37. A wait_for_network state is reported the same
                // way and keeps isModelDownloading true.
                val progress = modelStatus.dlProgress / 100f
                listener?.onUpdateDownloadProgress(progress)
            }
            else -> {
                AsusLog.w(TAG, "checkAndUpdateModelStatus(): unknown state: ${modelStatus.state}")
                listener?.onDownloaded(false)
            }
        }
    }

    /**
     * The fields follow the COLUMNS order, and a null state is what checkAndUpdateModelStatus
     * treats as unknown.
     */
    private data class ModelStatus(
        val name: String?,
        val ver: String?,
        val isReady: Boolean,
        val dlProgress: Int,
        val state: String?
    )

    companion object {
        private const val TAG = "AiHubDownloader"
        const val EXTRA_MODEL_NAME = "model_name_str"
        const val EXTRA_MODEL_PATH = "model_path_str"
        const val MODEL_NAME_WHISPER = "ai_whisper"
        const val MODEL_NAME_LLM = "ai_llm"

        private val CONTENT_URI =
            Uri.parse("content://0@com.teltario.aimodels.hub.ModelProvider/models")
        /**
         * The order matters, because queryModelProvider reads the projection by index 0 to 4.
         */
        private val COLUMNS = arrayOf("name", "version", "ready", "dl_prog", "state")
    }
}
