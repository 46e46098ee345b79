package com.teltario.soundrecorder.common.summarizer

import android.app.Service
import com.teltario.soundrecorder.common.model_downloader.IDownloader
import com.teltario.soundrecorder.common.tools.Progress
import com.teltario.soundrecorder.common.utils.AsusLog

class SummarizerService : Service() {
    private data class LocalSummarizeResult(
            val requestId: Long,
            val resultCode: ISummarizer.ResultCode,
            val resultText: String?,
            val progress: Progress?
    )

    private class SummarizeException(val error: SummarizeError) : RuntimeException() {
        /**
         * The message is the error's toString(), so logs show the error itself.
         */
        override val message: String = error.toString()
    }

    internal class SummarizerWrapper(private val summarizer: ISummarizer) : ISummarizer {
        // Tags that currently hold the model: it is loaded for the first one and released after the last one.
        private val refSet: MutableSet<String> = mutableSetOf()

        /**
         * Always returns false without touching the summarizer, so counting works only through the
         * tagged overload.
         */
        @Deprecated("Use initializeModel(tag: String) instead.", ReplaceWith("false"))
        override suspend fun initializeModel(): Boolean {
            return false
        }

        /**
         * The model loads only when no tag held it before this call. A tag already in the set
         * counts once, so later calls return true without loading again.
         */
        suspend fun initializeModel(tag: String): Boolean {
            val isFirstUsed = refSet.isEmpty()
            refSet.add(tag)
            return if (isFirstUsed) {
                AsusLog.i(TAG, "initializeModel(): $summarizer")
                summarizer.initializeModel()
            } else {
                true
            }
        }

        /**
         * Does nothing; only releaseModel(tag) can release the model.
         */
        @Deprecated("Use releaseModel(tag: String) instead.")
        override fun releaseModel() {
        }

        /**
         * Because tags are a set, one release frees a tag however many times it was initialized.
         * The summarizer is released whenever the set ends up empty, even if the tag was never
         * added.
         */
        fun releaseModel(tag: String) {
            refSet.remove(tag)
            if (refSet.isEmpty()) {
                AsusLog.i(TAG, "releaseModel(): $summarizer")
                summarizer.releaseModel()
            }
        }

        /**
         * Binding, listeners, download and summarize requests pass straight through and do not
         * depend on the tag count.
         */
        override fun bindService() {
            summarizer.bindService()
        }

        override fun unbindService() {
            summarizer.unbindService()
        }

        override fun isServiceBound(): Boolean {
            return summarizer.isServiceBound()
        }

        override fun setListener(listener: ISummarizer.Listener) {
            summarizer.setListener(listener)
        }

        override fun processingTime(): Int {
            return summarizer.processingTime()
        }

        override val modelPath: String
            get() = summarizer.modelPath
        override val isModelDownloaded: Boolean
            get() = summarizer.isModelDownloaded
        override val downloader: IDownloader
            get() = summarizer.downloader
        override val isModelDownloading: Boolean
            get() = summarizer.isModelDownloading

        override fun setDownloadListener(downloadListener: IDownloader.DownloadListener) {
            summarizer.setDownloadListener(downloadListener)
        }

        override fun downloadModel() {
            summarizer.downloadModel()
        }

        override fun getDownloadProgress(): Float? {
            return summarizer.getDownloadProgress()
        }

        override fun summarizeWithTimeStampInBatch(text: String, locale: String): Long =
                summarizer.summarizeWithTimeStampInBatch(text, locale)

        override fun summarizeAsTitle(text: String): Long =
                summarizer.summarizeAsTitle(text)

        override fun shrinkText(text: String, maxWordCount: Int): Long =
                summarizer.shrinkText(text, maxWordCount)

        override fun summarizeToItems(text: String, itemCount: Int): Long =
                summarizer.summarizeToItems(text, itemCount)

        override fun summarizeToItemsBySegments(text: String, locale: String): Long =
                summarizer.summarizeToItemsBySegments(text, locale)
    }

}
