/*
 * Declares the contract for a text summarizer: request methods return a Long, and outcomes reach a
 * registered Listener as callbacks carrying a Long requestId with either a ResultCode and text or
 * a Progress. The download and model-path defaults all delegate to the downloader property, so
 * implementations only have to supply that object for them. Service binding, listener registration
 * and the three core request methods are left abstract, while the two segment-based requests throw
 * UnsupportedOperationException unless overridden.
 */
package com.teltario.soundrecorder.common.summarizer

import com.teltario.soundrecorder.common.model_downloader.IDownloader
import com.teltario.soundrecorder.common.tools.Progress

interface ISummarizer {

    /**
     * This and the next method are optional; an implementation that does not override them throws
     * UnsupportedOperationException instead of returning a value.
     */
    fun summarizeWithTimeStampInBatch(text: String, locale: String): Long {
        throw UnsupportedOperationException()
    }

    fun summarizeToItemsBySegments(text: String, locale: String): Long {
        throw UnsupportedOperationException()
    }

    fun summarizeToItems(text: String, itemCount: Int): Long
    fun shrinkText(text: String, maxWordCount: Int): Long
    fun summarizeAsTitle(text: String): Long

    fun processingTime(): Int = 60000 // 默认1分钟

    /**
     * NONE is zero and every error is negative, running from -1 to -21 and then -99 and -999;
     * message() renders, for example, ERROR_TEXT_TOO_SHORT(-12).
     */
    enum class ResultCode(val code: Int) {
        NONE(0),
        ERROR_LOAD_MODEL_FAILED(-1),
        ERROR_MODEL_NOT_FOUND(-2),
        ERROR_NETWORK_NOT_AVAILABLE(-3),
        ERROR_RESPONSE_FAILED(-4),
        ERROR_SUMMARY_FAILED(-5),
        ERROR_INJECT_FAILED(-6),
        ERROR_RESPONSE_NO_DOC(-7),
        ERROR_MODEL_NOT_EXIST(-8),
        ERROR_OPERATION_NOT_SUPPORT(-9),
        ERROR_CANCEL_FAILED(-10),
        ERROR_SESSION_CANCELED(-11),
        ERROR_TEXT_TOO_SHORT(-12),
        ERROR_RESTRICTED_CONTENT(-13),
        ERROR_SESSION_NOT_EXIST(-14),
        ERROR_SERVICE_NOT_AVAILABLE(-15),
        ERROR_TEXT_TOO_LONG(-16),
        ERROR_BILLING_SERVICE_UNAVAILABLE(-17),
        ERROR_POINTS_NOT_ENOUGH(-18),
        ERROR_UNAUTHORIZED_ACCESS(-19),
        ERROR_TRANSLATE_FAILED(-20),

        ERROR_CLOUD_SERVICE_DISABLED(-21),

        ERROR_LLMSERVICE_DISCONNECTED(-99),

        ERROR_UNKNOWN(-999);


        fun message(): String {
            return "$name($code)"
        }
    }

    interface Listener {
        /**
         * Every callback has an empty default body, so a listener overrides only the events it
         * needs.
         */
        fun onSummarizeResult(requestId: Long, resultCode: ResultCode, resultText: String) {}

        fun onServiceConnectResult(isSuccess: Boolean) {}

        fun onServiceDisconnected() {}

        fun onUpdateSummarizeProgress(requestId: Long, progress: Progress) {}
    }

    fun setListener(listener: Listener?)

    val downloader: IDownloader

    fun downloadModel() {
        downloader.download()
    }

    fun setDownloadListener(downloadListener: IDownloader.DownloadListener?) {
        downloader.setDownloadListener(downloadListener)
    }

    fun isModelDownloaded(): Boolean = downloader.isDownloaded()

    fun isModelDownloading(): Boolean = downloader.isDownloading()

    fun getModelPath(): String? = downloader.getDownloadedPath()

    fun getDownloadProgress(): Float? = downloader.getDownloadProgress()

    /**
     * The default returns false and releaseModel does nothing, so implementations without a model
     * to load need not override either.
     */
    suspend fun initializeModel(): Boolean = false
    fun releaseModel() {}

    fun bindService()
    fun isServiceBound(): Boolean
    fun unbindService()

    companion object {
        // All three sentinels are negative Long values for the request methods to return.
        const val REQUEST_ID_INVALID = -1L
        const val REQUEST_ID_BUSY = -2L
        const val REQUEST_ID_FAILED = -3L
    }
}
