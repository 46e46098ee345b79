/*
 * Simulates a summarization service without any model: binding creates a coroutine scope and,
 * after a random delay under 100 ms, reports a successful connection on the main thread. Each
 * summarize call then reserves the next request id and launches a coroutine in that scope. The
 * coroutine posts progress every 200 ms until a randomized duration has passed, then delivers a
 * canned result to the listener on the main thread. The scope is the shared state. Calls made
 * while unbound, or while the model is not reported as downloaded, return -1 and launch nothing,
 * and unbinding cancels every request still running.
 */
package com.teltario.soundrecorder.common.summarizer

import com.teltario.soundrecorder.common.model_downloader.FakeDownloader
import com.teltario.soundrecorder.common.model_downloader.IDownloader
import com.teltario.soundrecorder.common.tools.Progress
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Defaults to a downloader that starts out downloaded, so the summarize calls pass their download
 * check without any further setup.
 */
class FakeSummarizer(override val downloader: IDownloader = FakeDownloader.DOWNLOADED) : ISummarizer {
    private var scope: CoroutineScope? = null
    private var isModelInitialized = false
    /**
     * Marks an initialization in progress so that a second caller waits for it instead of starting
     * another.
     */
    private var isModelInitializing = false
    internal var listener: ISummarizer.Listener? = null
    /**
     * Counter for request ids; it starts at 0 and grows by one per accepted request, so ids are
     * never reused within one instance.
     */
    private var requestId = 0L

    private val random = Random(System.currentTimeMillis())

    override fun bindService() {
        // Binding twice is a no-op; the scope must be null, meaning unbound, before a new one is
        // created.
        if (isServiceBound()) return

        downloader.initDownloader()

        scope = CoroutineScope(Dispatchers.Default)
        scope?.launch(Dispatchers.Main) {
            delay(randomLong(100))
            listener?.onServiceConnectResult(true)
        }
    }

    override fun unbindService() {
        scope?.cancel()
        scope = null
        // The model must be initialized again after rebinding; isModelInitializing is left as it
        // is.
        isModelInitialized = false

        downloader.deinitDownloader()
    }

    override fun isServiceBound(): Boolean {
        return scope != null
    }

    override fun setListener(listener: ISummarizer.Listener?) {
        this.listener = listener
    }

    override suspend fun initializeModel(): Boolean {
        if (isModelInitialized) return true

        if (!isModelInitializing) {
            isModelInitializing = true
            delay(2000 + randomLong(1000))
            isModelInitialized = true
            isModelInitializing = false
            return true
        } else {
            // A concurrent caller polls every 10 ms until the first call clears the flag, then
            // returns that call's result.
            while (isModelInitializing) {
                delay(10)
            }
            return isModelInitialized
        }
    }

    override fun releaseModel() {
        isModelInitialized = false
    }

    override fun summarizeToItems(text: String, itemCount: Int): Long {
        if (!isServiceBound() || !isModelDownloaded()) return -1L

        // The id is read before the increment, so the first accepted request returns 0 and the
        // next returns 1.
        val requestId = this.requestId
        this.requestId += 1

        scope?.launch {
            val startTime = System.currentTimeMillis()
            val duration = 3000 + randomLong(1000)
            while (true) {
                // Progress is built from the milliseconds elapsed and the total duration; the loop
                // stops once its factor reaches 1, so no update is sent at completion.
                val progress = Progress((System.currentTimeMillis() - startTime).toInt(), duration.toInt())

                if (progress.factor >= 1f) break

                withContext(Dispatchers.Main) {
                    listener?.onUpdateSummarizeProgress(requestId, progress)
                }
                delay(200)
            }

            withContext(Dispatchers.Main) {
                // Replacing newlines with spaces keeps the length unchanged. Chunk size is length
                // divided by itemCount, so 100 characters with 4 items gives four 25-character
                // chunks, while 101 characters gives five because the last chunk holds 1. Each
                // item keeps at most 20 characters of its chunk.
                if (text.length >= 20) {
                    val items = text
                        .replace("\n", " ")
                        .chunked(text.length / itemCount)
                        .mapIndexed { index, s -> "FAKE_ITEM<${index}><${s.take(20)}>" }

                    val itemsTxt = items.joinToString("\n")

                    listener?.onSummarizeResult(requestId, ISummarizer.ResultCode.NONE, itemsTxt)
                } else {
                    listener?.onSummarizeResult(
                        requestId,
                        ISummarizer.ResultCode.ERROR_TEXT_TOO_SHORT,
                        "Text is too short"
                    )
                }
            }
        }
        return requestId
    }

    override fun summarizeAsTitle(text: String): Long {
        if (!isServiceBound() || !isModelDownloaded()) return -1L

        val requestId = this.requestId
        this.requestId += 1

        scope?.launch {
            val startTime = System.currentTimeMillis()
            val duration = 1000 + randomLong(1000)
            while (true) {
                val progress = Progress((System.currentTimeMillis() - startTime).toInt(), duration.toInt())

                if (progress.factor >= 1f) break

                withContext(Dispatchers.Main) {
                    listener?.onUpdateSummarizeProgress(requestId, progress)
                }
                delay(200)
            }

            withContext(Dispatchers.Main) {
                // The title has no length check and keeps at most the first 10 characters of the
                // text.
                listener?.onSummarizeResult(requestId, ISummarizer.ResultCode.NONE, "FAKE_TITLE<${text.take(10)}>")
            }
        }
        return requestId
    }

    override fun shrinkText(text: String, maxWordCount: Int): Long {
        if (!isServiceBound() || !isModelDownloaded()) return -1L

        val requestId = this.requestId
        this.requestId += 1

        scope?.launch {
            val startTime = System.currentTimeMillis()
            // This is the slowest simulated operation, lasting 10 to 11 seconds.
            val duration = 10000 + randomLong(1000)
            while (true) {
                val progress = Progress((System.currentTimeMillis() - startTime).toInt(), duration.toInt())

                if (progress.factor >= 1f) break

                withContext(Dispatchers.Main) {
                    listener?.onUpdateSummarizeProgress(requestId, progress)
                }
                delay(200)
            }

            withContext(Dispatchers.Main) {
                // Inputs shorter than 240 characters yield ERROR_TEXT_TOO_SHORT; maxWordCount does
                // not affect the result.
                if (text.length >= 240) {
                    listener?.onSummarizeResult(
                        requestId,
                        ISummarizer.ResultCode.NONE,
                        "FAKE_SHRINKED_TEXT<${text.take(50)}>"
                    )
                } else {
                    listener?.onSummarizeResult(
                        requestId,
                        ISummarizer.ResultCode.ERROR_TEXT_TOO_SHORT,
                        "Text is too short"
                    )
                }
            }
        }

        return requestId
    }

    private fun randomLong(max: Long): Long {
        // Returns a value from 0 up to max, excluding max, so the delays above fall in ranges such
        // as 3000 to 3999 ms.
        return random.nextLong(max)
    }
}
