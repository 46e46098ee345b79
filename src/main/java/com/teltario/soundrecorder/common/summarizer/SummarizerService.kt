/*
 * Runs recording summarization as a started service. Companion helpers send intents, and
 * onStartCommand starts one coroutine per recording on a one-thread worker scope. That coroutine
 * runs a timestamped or itemized pipeline on the local or cloud summarizer. Each summarizer
 * request returns an id at once, and the pipeline polls summarizeResults until the listener stores
 * that id's final text. Summary rows are inserted before work with a non-null progress, updated as
 * chunks or batches finish, and marked done by setting progress to null. Ongoing work, errors and
 * model download state are published through shared flows.
 */
package com.teltario.soundrecorder.common.summarizer

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import com.google.mlkit.nl.languageid.LanguageIdentification
import com.google.mlkit.nl.languageid.LanguageIdentificationOptions
import com.google.mlkit.nl.languageid.LanguageIdentifier
import com.teltario.soundrecorder.App
import com.teltario.soundrecorder.R
import com.teltario.soundrecorder.common.analytic.Fb
import com.teltario.soundrecorder.common.analytic.Fb.Event
import com.teltario.soundrecorder.common.analytic.Fb.Label
import com.teltario.soundrecorder.common.analytic.FirebaseAnalyticManager
import com.teltario.soundrecorder.common.billing.Billing
import com.teltario.soundrecorder.common.billing.LlmBillingManager
import com.teltario.soundrecorder.common.model_downloader.IDownloader
import com.teltario.soundrecorder.common.model_downloader.ModelState
import com.teltario.soundrecorder.common.notification.SummaryNotification
import com.teltario.soundrecorder.common.tools.Progress
import com.teltario.soundrecorder.common.tools.TextResult
import com.teltario.soundrecorder.common.translator.TranslatorService
import com.teltario.soundrecorder.common.translator.TranslatorSingletonWrapper
import com.teltario.soundrecorder.common.utils.AsusLog
import com.teltario.soundrecorder.common.utils.LanguageCode
import com.teltario.soundrecorder.common.utils.Utils
import com.teltario.soundrecorder.common.utils.toast
import com.teltario.soundrecorder.repository.Recording
import com.teltario.soundrecorder.repository.Sentence
import com.teltario.soundrecorder.repository.Summary
import com.teltario.soundrecorder.repository.SummaryRepository
import com.teltario.soundrecorder.repository.SummarySegment
import com.teltario.soundrecorder.repository.Transcript
import com.teltario.soundrecorder.repository.TranscriptRepository
import com.teltario.soundrecorder.repository.formatDurationToMillis
import com.teltario.soundrecorder.repository.settings.Settings
import com.teltario.soundrecorder.repository.settings.getSetting
import com.teltario.soundrecorder.repository.state.StateRepository
import com.teltario.soundrecorder.repository.state.States
import com.teltario.soundrecorder.repository.toSavableText
import java.io.Serializable
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.cancellation.CancellationException
import kotlin.jvm.internal.Ref
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull

class SummarizerService : Service() {

    companion object {
        private const val TAG = "SummarizerService"

        private const val ACTION_FORCE_REINIT_LLM_STATE = "forceReinitState"
        private const val ACTION_DOWNLOAD_LLM_MODEL = "downloadLlmModel"
        private const val ACTION_SUMMARIZE = "summarize"
        private const val ACTION_CANCEL_SUMMARIZATION = "cancelSummarization"

        private const val EXTRA_ONLINE = "online"
        private const val EXTRA_RECORDING = "recording"
        private const val EXTRA_FORMAT = "format"

        /**
         * Smallest chunk size in estimated tokens. The timestamp chunker will not close a chunk
         * below it, and it merges a shorter trailing chunk into the one before.
         */
        const val MIN_TOKEN_SIZE: Int = 240

        /**
         * Chunk token limits: the first chunk of a recording uses index 0 (240), and later chunks
         * use TOKEN_SIZE.
         */
        private val TOKEN_SIZES = arrayOf(240, 360, 480)
        /**
         * Starts at the largest limit, 480. It bounds later chunks in summarizeWithTimestamps and
         * each segment in summarizeWithTimestampsInBatch.
         */
        private var TOKEN_SIZE: Int = TOKEN_SIZES[2]

        // Average number of tokens per word for each language
        private val TOKENS_PER_WORD = mapOf(
            LanguageCode.ENGLISH to 1.37f,
            LanguageCode.FRENCH to 1.75f,
            LanguageCode.ITALIAN to 1.99f,
            LanguageCode.GERMAN to 2.26f,
            LanguageCode.SPANISH to 1.67f,
            LanguageCode.PORTUGUESE to 1.8f,
            LanguageCode.CHINESE_CN to 0.99f,
            LanguageCode.CHINESE_HK to 0.99f,
            LanguageCode.JAPANESE to 0.82f,
            LanguageCode.INDONESIAN to 2.08f,
            LanguageCode.SWEDISH to 2.12f,
            LanguageCode.POLISH to 2.59f,
            LanguageCode.FINNISH to 3.24f,
            LanguageCode.DANISH to 1.96f,
            LanguageCode.NORWEGIAN to 2.01f
        )
        /**
         * Splits on runs of whitespace, so "a  b" counts 2 words; an empty string still splits
         * into one element and counts as 1.
         */
        private val spaceSplitter = "\\s+".toRegex()

        /**
         * Starts the service with no action. The first start runs onCreate, which binds the
         * summarizers and the translator; onStartCommand then only logs the unknown action.
         */
        fun initialize() {
            val intent = Intent(App.appContext, SummarizerService::class.java)
            App.appContext.startService(intent)
        }

        /**
         * Queues a summary request; the action and extra names here must match the ACTION_ and
         * EXTRA_ constants read in onStartCommand. Format 1 asks for timestamped paragraphs and
         * format 2 for items.
         */
        fun summarize(
            recording: Recording,
            format: Int,
            online: Boolean,
        ) {
            val intent = Intent(App.appContext, SummarizerService::class.java).apply {
                action = "summarize"
                putExtra("recording", recording as Serializable)
                putExtra("format", format)
                putExtra("online", online)
            }
            App.appContext.startService(intent)
        }

        /**
         * Asks the running summarization of this recording to stop. The service finds the job by
         * recording id, so another Recording instance with the same id works too.
         */
        fun cancelSummarization(recording: Recording) {
            val intent = Intent(App.appContext, SummarizerService::class.java).apply {
                action = "cancelSummarization"
                putExtra("recording", recording as Serializable)
            }
            App.appContext.startService(intent)
        }

        /**
         * Starts the local model download unless the model is already there. Progress then arrives
         * through summarizeModelDownloadListener and is written to the LLM state flow.
         */
        fun downloadLlmModel() {
            val intent = Intent(App.appContext, SummarizerService::class.java).apply {
                action = "downloadLlmModel"
            }
            App.appContext.startService(intent)
        }

        /**
         * Recomputes the LLM state from the local summarizer's binding and download status,
         * without starting any other work.
         */
        fun forceReinitLlmState(context: Context) {
            val intent = Intent(context, SummarizerService::class.java).apply {
                action = "forceReinitState"
            }
            context.startService(intent)
        }

        /**
         * Sums per-sentence estimates, so rounding happens for each sentence. Two English
         * sentences of 1 word each give 1 + 1 = 2, not round(2.74) = 3.
         */
        fun Collection<Sentence>.evalTokenLength() = fold(0) { result, sentence -> result + evalTokenLength(sentence) }

        fun Sentence.evalWordCount() = evalWordCount(text, languageCode)

        /**
         * Chinese and Japanese text has no spaces between words, so every character counts as one
         * word and "你好世界" gives 4. Other languages, and a null code, count whitespace-separated
         * pieces, so "see you soon" gives 3.
         */
        fun evalWordCount(
            text: String,
            languageCode: LanguageCode?,
        ): Int =
            when (languageCode) {
                LanguageCode.CHINESE_CN,
                LanguageCode.CHINESE_HK,
                LanguageCode.JAPANESE,
                -> text.length
                else -> text.split(spaceSplitter).size
            }

        /**
         * Parses the language string with LanguageCode.from and counts as above; a null string
         * counts by whitespace.
         */
        fun evalWordCount(
            text: String,
            language: String?,
        ): Int = evalWordCount(text, language?.let { LanguageCode.from(it) })

        fun evalTokenLength(
            text: String,
            languageCode: LanguageCode?,
        ): Int {
            val wordCount = evalWordCount(text, languageCode)
            // Token count is words times the factor, rounded; with a factor of 1.3, 7 words give
            // 9.1, which rounds to 9. Languages without an entry count one token per word.
            val convertFactor = TOKENS_PER_WORD[languageCode] ?: 1.0f
            return (wordCount * convertFactor).roundToInt()
        }

        fun evalTokenLength(
            text: String,
            language: String?,
        ): Int = evalTokenLength(text, language?.let { LanguageCode.from(it) })

        /**
         * Passes the sentence's text and language string, so it goes through the string-language
         * overload above.
         */
        fun evalTokenLength(sentence: Sentence): Int = evalTokenLength(sentence.text, sentence.languageCode)

        /**
         * Double form for analytics values; the count itself is the integer sum.
         */
        fun evalTokenLength(sentences: Collection<Sentence>): Double = sentences.evalTokenLength().toDouble()

        // Named apart on the JVM from the extension forms above, which take the same arguments.
        @JvmName("evalWordCountOfSentence")
        fun evalWordCount(sentence: Sentence): Int = sentence.evalWordCount()

        @JvmName("evalWordCountOfText")
        fun String.evalWordCount(languageCode: LanguageCode?): Int = evalWordCount(this, languageCode)

        /**
         * Inserts an items-format (format 2) row whose progress total is the estimated tokens
         * times round; 500 tokens with round 20 give Progress(0, 10000). The returned copy carries
         * the id the repository assigned.
         */
        private suspend fun createSummaryWithLanguage(recording: Recording, sentences: List<Sentence>, round: Int, language: String) = Summary(
            recordingId = recording.id,
            text = "",
            language = language,
            format = 2,
            progress = Progress(0, sentences.sumOf { evalTokenLength(it) } * round),
            remarksJson = Summary.Remarks(true).toJson(),
        ).let { it.copy(id = SummaryRepository.insert(it)) }

        /**
         * An items summary matches only when its language equals the transcript's language.
         */
        private fun matchFormatAndLanguage(summary: Summary, transcript: Transcript) =
            summary.format == 2 && summary.language == transcript.language

    }

    /**
     * Created on first use because it needs the service as its context.
     */
    internal val summarizerNotification: SummaryNotification by lazy {
        SummaryNotification(this)
    }

    /**
     * Local and cloud are separate wrappers, each with its own set of holding tags, so a run that
     * loads one does not count toward the other.
     */
    private val summarizerLocal: SummarizerWrapper by lazy {
        SummarizerWrapper(ChatBotSummarizer(this, "local-LLAMA"))
    }

    private val summarizerCloud: SummarizerWrapper by lazy {
        SummarizerWrapper(ChatBotSummarizer(this))
    }

    /**
     * Used on the offline timestamp path. Like the summarizers, it is bound in onCreate and
     * unbound in onDestroy.
     */
    private val translatorLocal: TranslatorSingletonWrapper by lazy(SummarizerServiceTranslatorLocal)

    /**
     * A low threshold of 0.1 lets the identifier return a best guess for most text. When no
     * language reaches it, ML Kit returns "und", which callers check for.
     */
    private val languageIdentifier: LanguageIdentifier =
        LanguageIdentification.getClient(
            LanguageIdentificationOptions.Builder()
                .setConfidenceThreshold(0.1f)
                .build()
        )

    /**
     * Initialized and released under TAG in onCreate and onDestroy; checkBillingPoint reads the
     * remaining points from it.
     */
    private val billingManager: Billing.Manager by lazy {
        LlmBillingManager.getInstance(this)
    }

    /**
     * SupervisorJob keeps one failed summarization from cancelling the others.
     * limitedParallelism(1) means coroutines dispatched on this scope never run in parallel with
     * each other.
     */
    private val workerScope: CoroutineScope =
        CoroutineScope(SupervisorJob() + Dispatchers.Default.limitedParallelism(1))

    /**
     * Maps recording id to its running job. summarize uses it to refuse a second request for the
     * same recording, and the cancel action uses it to find the job.
     */
    internal val summarizerJobs: MutableMap<Long, Job> = ConcurrentHashMap()

    /**
     * Shared through StateRepository, so other observers read the same download state that the
     * listeners here write.
     */
    private val _llmState: MutableStateFlow<ModelState> =
        StateRepository.getMutableStateFlow(States.LlmModelState)

    /**
     * Holds the latest callback for each request id: a progress entry with null text, then a final
     * entry with text. The polling helpers wait for non-null text and remove the entry when they
     * read it.
     */
    private val summarizeResults: MutableMap<Long, LocalSummarizeResult> = mutableMapOf()

    private val foregroundRecordingId: StateFlow<Long?> =
        StateRepository.getStateFlow(States.ForegroundRecordingId)

    /**
     * Set of summaries being produced, shared through StateRepository. onCreate keeps
     * notifications in step with it, and onDestroy empties it.
     */
    internal val _ongoingSummaries: MutableStateFlow<Set<OngoingSummary>> =
        StateRepository.getMutableStateFlow(States.OngoingSummarizations)

    /**
     * Has no replay and no buffer. emit waits until each current collector has taken the bundle,
     * and a bundle emitted while no collector is active is dropped.
     */
    internal val _errorBundleFlow: MutableSharedFlow<ErrorBundle> =
        MutableSharedFlow()

    private val summarizerListener = object : ISummarizer.Listener {
        // Connecting or disconnecting changes isServiceBound, so the LLM state is recomputed each
        // time.
        override fun onServiceConnectResult(isSuccess: Boolean) {
            resetLlmState()
        }

        override fun onServiceDisconnected() {
            resetLlmState()

            // handleServiceDisconnected is a suspend call, so it runs as a job on the worker scope
            // instead of in the callback.
            workerScope.launch {
                handleServiceDisconnected()
            }
        }

        // Stores the final result for the request. Its resultText is never null, which is what
        // ends every poll loop waiting on this id.
        override fun onSummarizeResult(
            requestId: Long,
            resultCode: ISummarizer.ResultCode,
            resultText: String
        ) {
            AsusLog.v(
                TAG,
                "onSummarizeResult(): " +
                        "requestId = $requestId, " +
                        "resultCode = $resultCode, " +
                        "resultText = ${Utils.abbr(resultText)}"
            )
            summarizeResults[requestId] =
                LocalSummarizeResult(
                    requestId,
                    resultCode,
                    resultText,
                    null
                )
        }

        override fun onUpdateSummarizeProgress(requestId: Long, progress: Progress) {
            AsusLog.v(
                TAG,
                "onUpdateSummarizeProgress(): " +
                        "requestId = $requestId, " +
                        "progress = $progress"
            )

            // Only reports below full are stored. A report at full progress therefore cannot
            // replace a final result already stored for the same id with an entry whose text is
            // null.
            if (progress.factor < 1f) {
                summarizeResults[requestId] =
                    LocalSummarizeResult(
                        requestId,
                        ISummarizer.ResultCode.NONE,
                        null,
                        progress
                    )
            }
        }
    }

    private val summarizeModelDownloadListener = object :
        IDownloader.DownloadListener {
        // Each progress report moves the state to Downloading with that value.
        override fun onUpdateDownloadProgress(progress: Float) {
            AsusLog.v(
                TAG,
                "onUpdateDownloadProgress(): " +
                        "progress = $progress"
            )
            _llmState.value = ModelState.Downloading(progress)
        }

        // A failed download returns the state to NotDownloaded, so a new download can be
        // requested.
        override fun onDownloaded(success: Boolean) {
            AsusLog.v(
                TAG,
                "onDownloaded(): " +
                        "success = $success"
            )
            _llmState.value = when (success) {
                true -> ModelState.Downloaded
                false -> ModelState.NotDownloaded
            }
        }
    }


    /**
     * Pairs an error with the summary it concerns, for the collectors started in onCreate.
     */
    data class ErrorBundle(
        val error: SummarizeError,
        val summary: Summary,
    )

    /**
     * Carries a SummarizeError out of a pipeline's try block to its catch, where it becomes an
     * ErrorBundle.
     */
    private class SummarizeException(
        val error: SummarizeError,
    ) : RuntimeException() {
        /**
         * Rendered once at construction and returned as the exception message.
         */
        private val error_message = error.toString()
        override val message: String?
            get() = error_message
    }

    /**
     * A null resultText marks a progress-only entry; progress is null in final entries.
     */
    private data class LocalSummarizeResult(
            val requestId: Long,
            val resultCode: ISummarizer.ResultCode,
            val resultText: String?,
            val progress: Progress?
    )

    /**
     * Counts model use by tag: each summarization passes its summary id as the tag. The model
     * loads for the first holder and is released when the set empties, so overlapping runs share
     * one load.
     */
    internal class SummarizerWrapper(private val summarizer: ISummarizer) : ISummarizer {
        // Tags that currently hold the model: it is loaded for the first one and released after the last one.
        private val refSet: MutableSet<String> = mutableSetOf()

        /**
         * Returns false without loading, so only the tagged form below loads the model.
         */
        @Deprecated("Use initializeModel(tag: String) instead.", ReplaceWith("false"))
        override suspend fun initializeModel(): Boolean {
            return false
        }

        // Callers wait here while the first one loads the model.
        private val initLock = Mutex()

        /**
         * The model loads only when no tag held it before this call. A tag already in the set
         * counts once, so later calls return true without loading again. A failed load takes its
         * tag back out, so the next caller tries again.
         */
        suspend fun initializeModel(tag: String): Boolean = initLock.withLock {
            // Checked under the lock before the add, so two callers arriving together cannot both
            // see an empty set and load twice.
            val isFirstUsed = refSet.isEmpty()
            refSet.add(tag)
            if (isFirstUsed) {
                AsusLog.i(TAG, "initializeModel(): $summarizer")
                summarizer.initializeModel().also { if (!it) refSet.remove(tag) }
            } else {
                true
            }
        }

        /**
         * Does nothing; the model is released only through releaseModel(tag).
         */
        @Deprecated("Use releaseModel(tag: String) instead.")
        override fun releaseModel() {
        }

        /**
         * Removing a tag not in the set changes nothing, but if the set is then empty the model is
         * still released. After a failed load, the pipeline's finally passes the same tag and so
         * reaches summarizer.releaseModel().
         */
        fun releaseModel(tag: String) {
            refSet.remove(tag)
            if (refSet.isEmpty()) {
                AsusLog.i(TAG, "releaseModel(): $summarizer")
                summarizer.releaseModel()
            }
        }

        /**
         * The remaining members pass straight through to the wrapped summarizer.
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

        override fun setListener(listener: ISummarizer.Listener?) {
            summarizer.setListener(listener)
        }

        override fun processingTime(): Int {
            return summarizer.processingTime()
        }

        override fun getModelPath(): String? = summarizer.getModelPath()

        override fun isModelDownloaded(): Boolean = summarizer.isModelDownloaded()

        override val downloader: IDownloader
            get() = summarizer.downloader

        override fun isModelDownloading(): Boolean = summarizer.isModelDownloading()

        override fun setDownloadListener(downloadListener: IDownloader.DownloadListener?) {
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

    override fun onCreate() {
        super.onCreate()
        AsusLog.d(TAG, "onCreate()")

        // Matched by billingManager.release(TAG) in onDestroy.
        workerScope.launch { billingManager.initialize(TAG) }
        workerScope.launch {
            // Collects error bundles for the service's lifetime; SummarizationErrorCollector
            // receives each one.
            _errorBundleFlow.collect(SummarizationErrorCollector)
        }

        // The notifications follow the ongoing summaries, and the service stops a moment after
        // the last one is gone.
        workerScope.launch(Dispatchers.Main) {
            // stateIn turns the id flow into a StateFlow on the worker scope. collectLatest
            // cancels the sync of an older set when a newer one arrives, and the collection runs
            // on the main thread.
            OngoingSummaryIdFlow(_ongoingSummaries).stateIn(workerScope)
                .collectLatest(OngoingSummariesSync(mutableSetOf(), this@SummarizerService))
        }
        workerScope.launch(Dispatchers.Main) {
            _errorBundleFlow.collect(ErrorNotifier(this@SummarizerService, this@SummarizerService))
        }

        // Listeners are set before bindService, so the connect callback that resets the LLM state
        // reaches this service.
        summarizerLocal.setListener(summarizerListener)
        summarizerLocal.setDownloadListener(summarizeModelDownloadListener)
        summarizerLocal.bindService()
        summarizerCloud.setListener(summarizerListener)
        summarizerCloud.bindService()
        translatorLocal.bindService()
    }

    override fun onDestroy() {
        super.onDestroy()
        AsusLog.d(TAG, "onDestroy()")
        billingManager.release(TAG)

        // Cancelling a job starts its pipeline's catch and finally blocks; the worker scope itself
        // is cancelled only at the end of this method.
        synchronized(summarizerJobs) {
            for (job in summarizerJobs.values) {
                job.cancel()
            }
        }
        // Entries also leave through each job's completion handler. Clearing here drops them at
        // once, so no recording looks busy after destroy.
        summarizerJobs.clear()
        // Observers see no ongoing summaries, even if cancelled jobs have not yet finished their
        // finally blocks.
        _ongoingSummaries.value = emptySet()

        summarizerLocal.unbindService()
        summarizerCloud.unbindService()
        translatorLocal.unbindService()
        languageIdentifier.close()

        workerScope.cancel()
    }

    /**
     * Synchronized so that concurrent add and remove calls do not lose each other's update of the
     * set. Entries are keyed by summary id and recording id, so removal needs the same summary id
     * that was added, and adding an entry already present changes nothing.
     */
    @Synchronized
    private fun postOngoingSummary(summary: Summary, isOngoing: Boolean) {
        _ongoingSummaries.value = if (isOngoing)
            _ongoingSummaries.value + OngoingSummary(summary.id, summary.recordingId)
        else
            _ongoingSummaries.value - OngoingSummary(summary.id, summary.recordingId)
    }

    /**
     * Checks in this order: an unbound service gives NotDownloaded, then an active download gives
     * Downloading with its current progress, then a missing model gives NotDownloaded, and
     * otherwise Downloaded. A bound service that reports a download in progress yields
     * Downloading, whatever isModelDownloaded says.
     */
    private fun resetLlmState() {
        val oldState = _llmState.value
        val newState = if (!summarizerLocal.isServiceBound())
            ModelState.NotDownloaded
        else if (summarizerLocal.isModelDownloading())
            ModelState.Downloading(summarizerLocal.getDownloadProgress())
        else if (!summarizerLocal.isModelDownloaded())
            ModelState.NotDownloaded
        else
            ModelState.Downloaded
        AsusLog.v(
            TAG,
            "resetLlmState(): ${oldState.javaClass.simpleName} -> ${newState.javaClass.simpleName}"
        )
        _llmState.value = newState
    }

    /**
     * Handles the summarize, cancel, model download and state reset actions.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Every branch returns START_NOT_STICKY, so the system does not restart the service with a
        // null intent after killing it.
        AsusLog.d(
            TAG,
            "onStartCommand(): action = ${intent?.action}, bundle = ${intent?.extras?.let { Utils.contentString(it) }}"
        )
        when (intent?.action) {
            // An already downloaded model is only logged; the state is left as it is.
            ACTION_DOWNLOAD_LLM_MODEL -> {
                if (summarizerLocal.isModelDownloaded()) {
                    AsusLog.w(TAG, "onStartCommand(): model is already downloaded, reset state.")
                } else {
                    summarizerLocal.downloadModel()
                }
            }

            // Returns at once, skipping the common return below.
            ACTION_FORCE_REINIT_LLM_STATE -> {
                resetLlmState()
                return START_NOT_STICKY
            }

            ACTION_SUMMARIZE -> {
                // A missing recording extra ends the command without work.
                val recording =
                    intent.getSerializableExtra(EXTRA_RECORDING, Recording::class.java) ?: return START_NOT_STICKY
                // Defaults to timestamped paragraphs and local processing when the extras are
                // absent.
                val format = intent.getIntExtra(EXTRA_FORMAT, 1)
                val online = intent.getBooleanExtra(EXTRA_ONLINE, false)
                summarize(recording, format, online)
                return START_NOT_STICKY
            }

            ACTION_CANCEL_SUMMARIZATION -> {
                val recording =
                    intent.getSerializableExtra(EXTRA_RECORDING, Recording::class.java) ?: return START_NOT_STICKY
                // Removing the entry first means a new request for this recording is accepted at
                // once. The cancellation then reaches the running pipeline's catch and finally
                // blocks.
                summarizerJobs.remove(recording.id)?.cancel()
                return START_NOT_STICKY
            }

            else -> {
                AsusLog.w(TAG, "onStartCommand(): unknown action = ${intent?.action}")
            }
        }
        return START_NOT_STICKY
    }

    private fun summarize(
        recording: Recording,
        format: Int,
        online: Boolean
    ) {
        // Only one summarization per recording runs at a time; a repeated request while the job is
        // registered is dropped, not queued.
        if (summarizerJobs.containsKey(recording.id)) {
            AsusLog.w(
                TAG, "summarize(): recording (id=${recording.id}) is already being summarized, ignore."
            )
            return
        }

        workerScope.launch {
            // launch always puts a Job in the coroutine context, so the !! cannot throw here. The
            // entry is also written before launch returns, so the containsKey check above sees
            // jobs that have not started running yet.
            summarizerJobs[recording.id] = coroutineContext[Job]!!
            // Format 1 gives timestamped paragraphs and format 2 gives items; online picks the
            // cloud pipelines and offline the local ones. Any other format only logs, and the job
            // ends.
            when (format) {
                // paragraphs with timestamps
                1 -> {
                    if (online)
                        summarizeWithTimestampsInBatch(recording)
                    else
                        summarizeWithTimestamps(recording, false)
                }

                // items
                2 -> {
                    if (online)
                        summarizeItemsFromTranscript(recording)
                    else
                        summarizeItems(recording, false)
                }

                else -> {
                    AsusLog.w(
                        TAG,
                        "summarize(): unsupported format $format, ignore."
                    )
                }
            }
        }.also { summarizerJobs[recording.id] = it }.invokeOnCompletion {
            summarizerJobs.remove(recording.id)
        }
    }

    /**
     * Produces two timestamped (format 1) rows chunk by chunk: one in "unspecified" language and
     * one in the transcript's language. An unfinished offline pair resumes from the segments
     * already stored. Returns the finished unspecified row, or null when the run is skipped or
     * fails.
     */
    private suspend fun summarizeWithTimestamps(rec: Recording, online: Boolean): Summary? {
        AsusLog.d(TAG, "summarizeWithTimestamps(): rec = $rec")
        val summarizer = when (online) {
            true -> summarizerCloud
            false -> summarizerLocal
        }

        // A finished unspecified timestamp row means there is nothing to do. An unfinished one is
        // kept here so the run can resume it.
        val unspecifiedLangSums = SummaryRepository.queryByRecordingId(rec.id)
        val unspecifiedLangSum = unspecifiedLangSums.firstOrNull { matchTimestampFormatAndLanguage(it, "unspecified") }
        if (unspecifiedLangSum != null && unspecifiedLangSum.progress == null) {
            AsusLog.d(TAG, "summarizeWithTimestamps(): recording (id=${rec.id}) already has a finished summary, ignore.")
            return null
        }
        // Waits at most one second for firstTranscript. A timeout or a missing transcript ends the
        // run before any rows are created.
        val transcript = withTimeoutOrNull(1000L) { firstTranscript(rec) } ?: run {
            AsusLog.w(TAG, "summarizeWithTimestamps(): transcript is null, ignore.")
            return null
        }
        // A transcript still in progress has non-null progress and cannot be summarized yet.
        if (transcript.progress != null) {
            AsusLog.d(TAG, "summarizeWithTimestamps(): transcript is not done yet, ignore.")
            return null
        }
        AsusLog.d(TAG, "summarizeWithTimestamps(): transcript = $transcript")

        val langSums = SummaryRepository.queryByRecordingId(rec.id)
        val langSum = langSums.firstOrNull { matchTimestampFormatAndLanguage(it, transcript.language) }
        val sentences = TranscriptRepository.querySentencesByTranscriptId(transcript.id)
        // Estimated milliseconds per token, used only to size progress: 1,000 tokens give a total
        // of 20,000 online and 55,000 offline.
        val millisPerToken = if (online) 20 else 55
        var unspecifiedLangSum2: Summary = unspecifiedLangSum
            ?: createSummaryWithLanguage(rec, sentences, millisPerToken, online, "unspecified")
        var langSum2: Summary = langSum
            ?: createSummaryWithLanguage(rec, sentences, millisPerToken, online, transcript.language)
        postOngoingSummary(unspecifiedLangSum2, true)

        // Segments already stored in the rows' text; their count is how many chunks a resumed run
        // skips.
        val segments = unspecifiedLangSum2.toSummarySegments()?.toMutableList() ?: mutableListOf()
        val translatedSegments = langSum2.toSummarySegments()?.toMutableList() ?: mutableListOf()
        // When the two rows disagree on how many chunks are done, neither can be trusted, so both
        // are rebuilt from scratch.
        if (segments.isNotEmpty() && segments.size != translatedSegments.size) {
            AsusLog.w(TAG, "summarizeWithTimestamps(): segments.size != translatedSegments.size, delete all.")
            SummaryRepository.delete(unspecifiedLangSum2)
            SummaryRepository.delete(langSum2)
            segments.clear()
            translatedSegments.clear()
            unspecifiedLangSum2 = createSummaryWithLanguage(rec, sentences, millisPerToken, online, "unspecified")
            langSum2 = createSummaryWithLanguage(rec, sentences, millisPerToken, online, transcript.language)
        } else if (segments.isNotEmpty() && unspecifiedLangSum2.isSummarizedOnline()) {
            AsusLog.d(TAG, "summarizeWithTimestamps(): online summary found but not finished, delete all.")
            SummaryRepository.delete(unspecifiedLangSum2)
            SummaryRepository.delete(langSum2)
            segments.clear()
            translatedSegments.clear()
            unspecifiedLangSum2 = createSummaryWithLanguage(rec, sentences, millisPerToken, online, "unspecified")
            langSum2 = createSummaryWithLanguage(rec, sentences, millisPerToken, online, transcript.language)
        }

        // Split the sentences into chunks; the first chunk uses the smallest token size.
        val chunks = mutableListOf<MutableList<Sentence>>(mutableListOf())
        // A chunk closes only when all three hold: it has at least 160 words, it has at least
        // MIN_TOKEN_SIZE tokens, and the next sentence would push it past the limit. For English,
        // the first chunk (limit 240) closes at the first sentence boundary at or past 240 tokens,
        // about 175 words. Later chunks close once they hold 240 tokens and the next sentence
        // would exceed 480.
        for (sentence in sentences) {
            val tokenSize = if (chunks.size == 1) TOKEN_SIZES[0] else TOKEN_SIZE
            val lastChunk = chunks.last()
            if (lastChunk.isNotEmpty()
                && lastChunk.sumOf { evalWordCount(it.text, it.languageCode ?: "en") } >= 160
                && lastChunk.sumOf { evalTokenLength(it) } >= MIN_TOKEN_SIZE
                && lastChunk.sumOf { evalTokenLength(it) } + evalTokenLength(sentence) > tokenSize
            ) {
                chunks.add(mutableListOf(sentence))
                continue
            }
            lastChunk.add(sentence)
        }
        // Merge a too short trailing chunk into the previous one.
        if (chunks.size > 1 && chunks.last().sumOf { evalTokenLength(it) } < MIN_TOKEN_SIZE) {
            // Chunks of 250, 470 and 100 tokens become 250 and 570, so the last request is never
            // tiny. The merge happens only when there are at least two chunks.
            val lastChunk = chunks.removeAt(chunks.size - 1)
            chunks.last().addAll(lastChunk)
        }

        try {
            AsusLog.i(TAG, "summarizeWithTimestamps(): start summarizing. millisPerToken = $millisPerToken")
            // The summary id is the holding tag. The same tag is released in finally, which runs
            // on this early return too.
            if (!summarizer.initializeModel(unspecifiedLangSum2.id.toString())) {
                AsusLog.w(TAG, "summarizeWithTimestamps(): failed to initialize model.")
                return null
            }
            // Online runs first check billing points, which throws when none remain. Offline runs
            // translate each chunk in process, so the translator must load first.
            if (online) {
                checkBillingPoint()
            } else if (!translatorLocal.initializeModel(langSum2.id.toString())) {
                AsusLog.w(TAG, "summarizeWithTimestamps(): failed to initialize translator model.")
                throw SummarizeException(SummarizeError.Summarizer(message = "failed to initialize offline translator model."))
            }

            // This skips the chunks already stored as segments, and the empty chunk left when there
            // are no sentences. Resuming is correct only if the same sentences produce the same
            // chunking as the earlier run.
            val resumedCount = segments.size
            // Progress counts the tokens of all chunks up to and including this one. With chunks
            // of 250 and 570 tokens at 55 ms per token, the first update is Progress(13750,
            // 45100).
            chunks.drop(resumedCount).filter { it.isNotEmpty() }.forEachIndexed { index, chunk ->
                val progress = Progress(
                    chunks.take(resumedCount + index + 1).flatten().sumOf { evalTokenLength(it) } * millisPerToken,
                    sentences.sumOf { evalTokenLength(it) } * millisPerToken
                )
                // process may replace both summaries, so they go in mutable refs and are read back
                // after the call.
                val unspecifiedRef = refOf(unspecifiedLangSum2)
                val langRef = refOf(langSum2)
                val result = process(
                    summarizer, transcript, online, segments, translatedSegments,
                    unspecifiedRef, langRef, chunk, progress
                )
                unspecifiedLangSum2 = unspecifiedRef.element
                langSum2 = langRef.element
                if (result is TextResult.Failure) {
                    throw SummarizeException(result.toSummarizerError())
                }
            }

            // Blank segments are dropped from the final text, and null progress marks both rows
            // finished.
            unspecifiedLangSum2 = unspecifiedLangSum2.copy(
                text = segments.filter { it.text.isNotBlank() }.toSavableText(),
                progress = null
            )
            SummaryRepository.update(unspecifiedLangSum2)
            langSum2 = langSum2.copy(
                text = translatedSegments.filter { it.text.isNotBlank() }.toSavableText(),
                progress = null
            )
            SummaryRepository.update(langSum2)
            summarizerNotification.showDoneNotification(unspecifiedLangSum2)
            // The toast appears only when the user is not already viewing this recording.
            if (foregroundRecordingId.value != rec.id) {
                toast(getString(R.string.notification_summary_done, "\"${rec.title}\""))
            }
            FirebaseAnalyticManager.createEvent(Fb.Event.SUMMARIZE)
                .putDouble(Fb.Label.TOKEN_SIZE, evalTokenLength(sentences).toDouble())
                .putString(Fb.Label.LANGUAGE, transcript.language)
                .putString(Fb.Label.SERVICE_DESCRIPTION, if (online) "cloud" else "local")
                .putString(Fb.Label.FORMAT, "timestamp")
                .putString(Fb.Label.DURATION, rec.firebaseDurationStr())
                .putString(Fb.Label.RECORD_TYPE, rec.firebaseRecordType())
                .send()
            AsusLog.d(TAG, "summarizeWithTimestamps(): done")
            return unspecifiedLangSum2
        } catch (e: Exception) {
            // Catches every exception, cancellation included; only SummarizeException is reported
            // as an error bundle.
            AsusLog.w(TAG, "summarizeWithTimestamps()", e)
            if (e is SummarizeException) {
                _errorBundleFlow.emit(ErrorBundle(e.error, unspecifiedLangSum2))
            }
            // Deletion runs as a new job on workerScope, because this coroutine is cancelled and
            // its own suspending calls would throw.
            if (e is CancellationException) {
                workerScope.launch {
                    deleteCancelledSummaries(unspecifiedLangSum2, langSum2)
                }
            }
            return null
        } finally {
            // An online run that did not finish discards its rows. An offline run that failed
            // without cancellation keeps them, so the next run can resume.
            if (unspecifiedLangSum2.progress != null && online) {
                workerScope.launch {
                    deleteFailedSummaries(unspecifiedLangSum2, langSum2)
                }
            }
            // Both tags are released even when loading failed, and the ongoing entry is removed on
            // every exit.
            summarizer.releaseModel(unspecifiedLangSum2.id.toString())
            translatorLocal.releaseModel(langSum2.id.toString())
            postOngoingSummary(unspecifiedLangSum2, false)
        }
    }


    /**
     * Timestamp summaries are format 1, and the language string must match exactly.
     */
    private fun matchTimestampFormatAndLanguage(summary: Summary, language: String)
            = summary.format == 1
            && summary.language == language

    /**
     * Inserts a format 1 row with empty text and a progress total of estimated tokens times
     * factor. The timestamps argument is stored in the remarks.
     */
    private suspend fun createSummaryWithLanguage(
        recording: Recording,
        sentences: List<Sentence>,
        factor: Int,
        timestamps: Boolean,
        language: String
    ) = Summary(
        text = "",
        format = 1,
        language = language,
        recordingId = recording.id,
        progress = Progress(0, sentences.sumOf {
            Companion.evalTokenLength(it)
        } * factor),
        remarksJson = Summary.Remarks(timestamps).toJson()
    ).let { it.copy(id = SummaryRepository.insert(it)) }

    // Shrinks the sentences, translates the shrunk text into the transcript language when
    // needed, and stores both segment lists in their summaries.
    private suspend fun process(
        summarizer: SummarizerWrapper,
        transcript: Transcript,
        timestamps: Boolean,
        requiredSegments: MutableList<SummarySegment>,
        targetedSegments: MutableList<SummarySegment>,
        requiredSummary: Ref.ObjectRef<Summary>,
        targetedSummary: Ref.ObjectRef<Summary>,
        sentences: List<Sentence>,
        progress: Progress
    ): TextResult {
        // ShrinkSentenceTextMapper renders each sentence, and the lines are joined with newlines
        // into one request.
        val text = sentences.joinToString(separator = "\n", transform = ShrinkSentenceTextMapper)
        val shrunkResult = shrinkInternal(summarizer, text, transcript.language)
        AsusLog.d("SummarizerService", "process(): shrink = $shrunkResult")

        // Text too short becomes an empty segment, and restricted content becomes a bracketed
        // notice. Any other failure stops the run.
        val shrunk = when (shrunkResult) {
            is TextResult.Success -> shrunkResult.text
            is TextResult.Failure -> when (shrunkResult.error) {
                ISummarizer.ResultCode.ERROR_TEXT_TOO_SHORT.toString() -> ""
                ISummarizer.ResultCode.ERROR_RESTRICTED_CONTENT.toString() ->
                    "(" + getString(com.teltario.soundrecorder.R.string.sensitive_content) + ")"
                else -> return shrunkResult
            }
        }

        // Applies only when timestamps is false. The shrunk text is translated when its detected
        // language is known and differs from the transcript's; otherwise, or when detection fails,
        // the shrink result is passed on.
        val translatedResult = if (!timestamps) {
            identifyLanguageInternal(shrunk)?.let { detectedLanguageId ->
                if (detectedLanguageId != transcript.language && detectedLanguageId != "und") {
                    translatorLocal.translate(shrunk, detectedLanguageId, transcript.language)
                } else {
                    shrunkResult
                }
            } ?: shrunkResult
        } else {
            shrunkResult
        }
        // A failed translation stops the run before anything is stored for this chunk.
        if (translatedResult is TextResult.Failure) {
            return translatedResult
        }

        // The segment is stamped with the earliest start time among its sentences.
        val timestamp = sentences.minOf(Sentence::startTimestamp)
        // Both lists grow in step, one segment per chunk, which keeps the count check in
        // summarizeWithTimestamps valid on the next run.
        requiredSegments += SummarySegment(timestamp, shrunk)
        targetedSegments += SummarySegment(timestamp, (translatedResult as TextResult.Success).text)
        // Both rows are saved after every chunk with that chunk's progress, so an interrupted run
        // leaves stored segments to resume from.
        requiredSummary.element = requiredSummary.element.copy(text = requiredSegments.toSavableText(), progress = progress)
        SummaryRepository.update(requiredSummary.element)
        targetedSummary.element = targetedSummary.element.copy(text = targetedSegments.toSavableText(), progress = progress)
        SummaryRepository.update(targetedSummary.element)
        return shrunkResult
    }

    /**
     * Summarize the text of recording into SummaryItems.
     */
    private suspend fun summarizeItems(rec: Recording, online: Boolean): Summary? {
        // Needs a finished unspecified timestamp row, whose segments are the input. The result is
        // an items (format 2) row in "unspecified" language plus one in the transcript's language.
        AsusLog.d(TAG, "summarizeToItems(): rec = $rec")

        val summarizer = if (online) summarizerCloud else summarizerLocal

        val recId = rec.id
        val summaries = SummaryRepository.queryByRecordingId(recId)

        // A finished items row ends the run; an unfinished one is deleted and redone from the
        // start.
        summaries.firstOrNull { matchFormatAndLanguage(it, "unspecified") }?.also {
            if (it.progress == null) {
                AsusLog.d(TAG, "summarizeToItems(): recording (id=$recId) already has a finished summary, ignore.")
                return null
            }
            AsusLog.w(TAG, "summarizeToItems(): recording (id=$recId) has a processing summary, delete.")
            SummaryRepository.delete(it)
        }

        // Queried again after the possible delete. Without a finished format 1 row in
        // "unspecified" language there is no input, and the run ends.
        val timestampedSummary = SummaryRepository.queryByRecordingId(recId).firstOrNull {
            it.format == 1
                    && it.language == "unspecified"
                    && it.progress == null
        } ?: run {
            AsusLog.w(TAG, "summarizeToItems(): cannot find finished-timestamp summary with unspecified language, ignore.")
            return null
        }

        // Only the first transcript returned is checked, and it must be finished.
        val transcript = TranscriptRepository.queryTranscriptsByRecordingId(recId).firstOrNull()

        if (transcript == null) {
            AsusLog.w(TAG, "summarizeWithTimestampsInBatch(): transcript is null, ignore.")
            return null
        } else if (transcript.progress != null) {
            AsusLog.w(TAG, "summarizeWithTimestampsInBatch(): transcript is not finished yet, ignore.")
            return null
        }

        // These rows start with Progress(0, 0), and their remarks record the online flag.
        var sumEn = createSummaryWithLanguage(rec, online, "unspecified")
        var sumAtLanguage = createSummaryWithLanguage(rec, online, transcript.language)

        postOngoingSummary(sumEn, true)

        try {
            AsusLog.i(TAG, "summarizeToItems(): start summarizing.")

            // init the model
            var isModelInitialized = summarizer.initializeModel(sumEn.id.toString())
            if (!isModelInitialized) {
                AsusLog.w(TAG, "summarizeToItems(): failed to initialize model.")
                return null
            } else {
                if (online) {
                    checkBillingPoint()
                }
            }

            // Each timestamp segment's text ends with a period, so the joined lines read as
            // sentences: "Intro" becomes "Intro.". A row that cannot be parsed into segments stops
            // the run with an error.
            val inputText = run {
                timestampedSummary.toSummarySegments()?.joinToString(separator = "\n") {
                    buildString {
                        append(it.text!!)
                        if (!it.text.endsWith(".")) {
                            append(".")
                        }
                    }
                } ?: throw SummarizeException(
                    SummarizeError.Summarizer(message = "failed to parse timestamp summary.")
                )
            }
            // The detected language sets how words are counted; "und" or a failed detection falls
            // back to "en".
            val lang = identifyLanguageInternal(inputText)?.takeIf { it != "und" } ?: "en"
            val wordCount = evalWordCount(inputText, lang)

            // One item per 500 words, rounded and kept between 1 and 5: 1,300 words give 3, 200
            // words give 1 and 4,000 words give 5.
            val itemsCount = (wordCount / 500f).roundToInt().coerceIn(1, 5)
            AsusLog.v(TAG, "summarizeToItems(): wordCount = $wordCount, itemsCount = $itemsCount")

            // Progress reported by the summarizer is passed to SummaryProgressUpdater each time it
            // changes.
            when (val summaryResult = summarizeToItemsInternal(summarizer, inputText, itemsCount, SummaryProgressUpdater(refOf(sumEn)))) {
                is TextResult.Success -> {
                    summaryResult.text
                }

                is TextResult.Failure -> if (summaryResult.error == ISummarizer.ResultCode.ERROR_TEXT_TOO_SHORT.toString()) {
                    // Text too short to summarize is stored as it is.
                    inputText
                } else throw SummarizeException(summaryResult.toSummarizerError())
            }.also {
                sumEn = sumEn.copy(text = it, progress = null)
                SummaryRepository.update(sumEn)
                // Online, both rows get the same text. Offline, only the unspecified row is filled
                // here, and TranslatorService is asked to translate the recording's format 2
                // summary into the transcript's language.
                if (online) {
                    sumAtLanguage = sumAtLanguage.copy(text = it, progress = null)
                    SummaryRepository.update(sumAtLanguage)
                } else {
                    TranslatorService.translate(rec, transcript.language, 2, online = false)
                }
            }

            summarizerNotification.showDoneNotification(sumEn)
            if (foregroundRecordingId.value != recId) {
                toast(getString(R.string.notification_summary_done, "\"${rec.title}\""))
            }

            FirebaseAnalyticManager.createEvent(Fb.Event.SUMMARIZE)
                .putDouble(Fb.Label.TOKEN_SIZE, evalTokenLength(inputText, transcript.language).toDouble())
                .putString(Fb.Label.LANGUAGE, transcript.language)
                .putString(Fb.Label.SERVICE_DESCRIPTION, if (online) "cloud" else "local")
                .putString(Fb.Label.FORMAT, "items")
                .putString(Fb.Label.DURATION, rec.firebaseDurationStr())
                .putString(Fb.Label.RECORD_TYPE, rec.firebaseRecordType())
                .send()

            AsusLog.d(TAG, "summarizeToItems(): done")

            return sumEn
        } catch (e: Exception) {
            // Errors other than SummarizeException, including cancellation, are only logged.
            AsusLog.w(TAG, "summarizeToItems()", e)
            if (e is SummarizeException) {
                _errorBundleFlow.emit(ErrorBundle(e.error, sumEn))
            }
            return null
        } finally {
            // unfinished summaries are cleaned up in the background
            if (sumEn.progress != null) {
                // sumEn still has progress when the run did not reach the update above, so both
                // rows are removed in the background.
                workerScope.launch(block = SummarizeItemsFailureCleanup(refOf(sumEn), refOf(sumAtLanguage)))
            }
            summarizer.releaseModel(sumEn.id.toString())
            postOngoingSummary(sumEn, false)
        }
    }

    /**
     * Items rows get a zero progress total, and removeFillers is stored as the online remark.
     */
    private suspend fun createSummaryWithLanguage(
        recording: Recording,
        removeFillers: Boolean,
        languageCode: String
    ): Summary {
        val summary = Summary(
            text = "",
            format = 2,
            language = languageCode,
            recordingId = recording.id,
            progress = Progress(0, 0),
            remarksJson = Summary.Remarks(online = removeFillers).toJson()
        )
        return summary.copy(id = SummaryRepository.insert(summary))
    }

    private fun matchFormatAndLanguage(summary: Summary, languageCode: String): Boolean {
        return summary.format == 2
                && summary.language == languageCode
    }

    /**
     * Asks for about a tenth of the input's words, with a floor of 10: 350 words ask for 35, and
     * 60 words ask for 10.
     */
    private suspend fun shrinkInternal(
        summarizer: ISummarizer,
        text: String,
        languageCode: String,
    ): TextResult {
        val wordCount = evalWordCount(text, languageCode)
        val targetWordCount = (wordCount / 10).coerceAtLeast(10)

        AsusLog.v(
            "SummarizerService",
            "shrinkInternal(): text = ${Utils.abbr(text)}, wordCount = $wordCount, " +
                "targetWordCount = $targetWordCount, languageCode = $languageCode"
        )

        // A negative request id means the request was not accepted, and its number becomes the
        // failure text.
        val requestId = summarizer.shrinkText(text, targetWordCount)

        if (requestId < 0) {
            AsusLog.w("SummarizerService", "shrinkInternal(): failed to summarize, requestId=$requestId")
            return TextResult.Failure(requestId.toString())
        }

        // Poll until the summarizer callback has stored the result text.
        while (summarizeResults[requestId]?.resultText == null) {
            // There is no timeout; the loop ends when the final result arrives or when the
            // coroutine is cancelled at delay.
            delay(10)
        }

        // Removing the entry keeps the map from growing with finished requests.
        val localResult = summarizeResults.remove(requestId)

        // Too short and summary failed both yield an empty segment rather than a failure. Any
        // other code that is not NONE fails with the code as its text.
        return if (localResult?.resultCode == ISummarizer.ResultCode.ERROR_TEXT_TOO_SHORT) {
            AsusLog.w("SummarizerService", "shrinkInternal(): text is too short, return empty string.")
            TextResult.Success("")
        } else if (localResult?.resultCode == ISummarizer.ResultCode.ERROR_SUMMARY_FAILED) {
            AsusLog.w("SummarizerService",
                "shrinkInternal(): failed to summarize (${localResult.resultCode}), return empty string."
            )
            TextResult.Success("")
        } else if (localResult?.resultCode != ISummarizer.ResultCode.NONE) {
            AsusLog.w("SummarizerService",
                "shrinkInternal(): failed to summarize, resultCode=${localResult?.resultCode}"
            )
            TextResult.Failure(localResult?.resultCode.toString())
        } else {
            TextResult.Success(localResult.resultText ?: "")
        }
    }

    /**
     * Same request-and-poll pattern as shrinkInternal, but polled every 100 ms, with progress
     * passed to onProgressUpdated whenever it changes.
     */
    private suspend fun summarizeToItemsInternal(
        summarizer: ISummarizer,
        text: String,
        itemsCount: Int,
        onProgressUpdated: suspend (Progress) -> Unit
    ): TextResult {
        val requestId = summarizer.summarizeToItems(text, itemsCount)

        if (requestId < 0) {
            AsusLog.w("SummarizerService",
                "summarizeToItemsInternal(): failed to summarize, requestId=$requestId"
            )
            return TextResult.Failure(requestId.toString())
        }

        // Poll the result, reporting progress changes until the result text arrives.
        var latestProgress = Progress(0, 0)
        while (true) {
            if (summarizeResults[requestId]?.resultText != null) {
                val summarizeResult = summarizeResults.remove(requestId)

                // Any code other than NONE, too short included, fails with the code as text, so
                // the caller can match it.
                if (summarizeResult?.resultCode != ISummarizer.ResultCode.NONE) {
                    AsusLog.w("SummarizerService",
                        "summarizeToItemsInternal(): failed to summarize, " +
                                "resultCode=${summarizeResult?.resultCode}"
                    )
                    return TextResult.Failure(summarizeResult?.resultCode.toString())
                }

                return TextResult.Success(summarizeResult.resultText ?: "")
            }

            summarizeResults[requestId]?.progress?.let { progress ->
                if (progress != latestProgress) {
                    latestProgress = progress
                    onProgressUpdated(latestProgress)
                }
            }

            delay(100)
        }
    }

    /**
     * Always uses the cloud summarizer; summarizeWithTimestampsInBatch makes one call per batch.
     */
    private suspend fun summarizeWithTimestampInBatchInternal(
        text: String,
        languageCode: String
    ): TextResult {
        val requestId =
            summarizerCloud.summarizeWithTimeStampInBatch(text, languageCode)

        if (requestId < 0) {
            AsusLog.w("SummarizerService",
                "summarizeWithTimestampInBatchInternal(): failed to summarize, requestId=$requestId"
            )
            return TextResult.Failure(requestId.toString())
        }

        // Poll until the summarizer callback has stored the result text.
        while (summarizeResults[requestId]?.resultText == null) {
            delay(10)
        }

        // A failure carries the result code. If the entry is gone, the fixed message is used
        // instead, and toSummarizerError turns it into a message-only error.
        return summarizeResults.remove(requestId)?.let { result ->
            if (result.resultCode != ISummarizer.ResultCode.NONE) {
                AsusLog.w("SummarizerService",
                    "summarizeWithTimestampInBatchInternal(): failed to summarize, " +
                            "resultCode=${result.resultCode}"
                )
                TextResult.Failure(result.resultCode.toString())
            } else {
                TextResult.Success(result.resultText ?: "")
            }
        } ?: TextResult.Failure("Cannot find the result.")
    }

    /**
     * Cloud-only request for items built from transcript lines, with the same polling and result
     * mapping as the batch helper above.
     */
    private suspend fun summarizeItemsFromTranscriptInternal(
        text: String,
        languageCode: String
    ): TextResult {
        val requestId =
            summarizerCloud.summarizeToItemsBySegments(text, languageCode)

        if (requestId < 0) {
            AsusLog.w("SummarizerService",
                "summarizeItemsFromTranscriptInternal(): failed to summarize, requestId=$requestId"
            )
            return TextResult.Failure(requestId.toString())
        }

        // Poll until the summarizer callback has stored the result text.
        while (summarizeResults[requestId]?.resultText == null) {
            delay(10)
        }

        return summarizeResults.remove(requestId)?.let { result ->
            if (result.resultCode != ISummarizer.ResultCode.NONE) {
                AsusLog.w("SummarizerService",
                    "summarizeItemsFromTranscriptInternal(): failed to summarize, " +
                            "resultCode=${result.resultCode}"
                )
                TextResult.Failure(result.resultCode.toString())
            } else {
                TextResult.Success(result.resultText ?: "")
            }
        } ?: TextResult.Failure("Cannot find the result.")
    }

  /**
   * Cloud timestamp summarization that sends the transcript in large batches instead of shrinking
   * it chunk by chunk. It deletes unfinished timestamp rows, creates a fresh pair of batch rows
   * and never resumes; any exception discards the pair.
   */
  private suspend fun summarizeWithTimestampsInBatch(rec: Recording): Summary? {
    AsusLog.d(TAG, "summarizeWithTimestampsInBatch(): rec = $rec")
    val summarizer = summarizerCloud
    val transcript =
            TranscriptRepository.queryTranscriptsByRecordingId(rec.id).firstOrNull()
                    ?: run {
                      AsusLog.w(
                              TAG,
                              "summarizeWithTimestampsInBatch(): transcript is null, ignore."
                      )
                      return null
                    }
    if (transcript.progress != null) {
      AsusLog.w(TAG, "summarizeWithTimestampsInBatch(): transcript is not finished yet, ignore.")
      return null
    }
    AsusLog.d(TAG, "summarizeWithTimestampsInBatch(): transcript = $transcript")

    // remove unfinished summaries
    SummaryRepository.queryByRecordingId(rec.id).filter {
      // Every unfinished format 1 row of this recording is removed, whichever path created it.
      it.format == 1 && it.progress != null
    }.forEach {
      AsusLog.w(
              TAG,
              "summarizeWithTimestampsInBatch(): $it is not finished yet and is not needed anymore, delete."
      )
      SummaryRepository.delete(it)
    }

    // The match relies on isSummarizedInBatch, so a finished timestamp summary that fails that
    // check does not stop this run.
    val existingSummary =
            SummaryRepository.queryByRecordingId(rec.id).find { matchBatchFormatAndLanguage(it, transcript) }
    existingSummary?.let {
      AsusLog.d(
              TAG,
              "summarizeWithTimestampsInBatch(): recording (id=${rec.id}) already has a finished summary, ignore."
      )
      return null
    }

    val sentences = TranscriptRepository.querySentencesByTranscriptId(transcript.id)

    val millisPerToken = 20
    // 20 ms per token sizes the progress total of both rows.
    var summary = createBatchSummaryWithLanguage(rec, sentences, millisPerToken, "unspecified")
    var summary2 = createBatchSummaryWithLanguage(rec, sentences, millisPerToken, transcript.language)

    postOngoingSummary(summary, isOngoing = true)
    try {
      AsusLog.i(
              TAG,
              "summarizeWithTimestampsInBatch(): start summarizing. millisPerToken = $millisPerToken"
      )
      // Runs before the model loads, so a run without points fails without loading the model.
      checkBillingPoint()

      // 1. Initialize the model.
      if (!summarizer.initializeModel(summary.id.toString())) {
        AsusLog.w(TAG, "summarizeWithTimestampsInBatch(): failed to initialize model.")
        return null
      }

      // 2. Segment the sentences list based on token size
      val segments: MutableList<MutableList<Sentence>> = mutableListOf()
      // A new segment starts once the last one reaches TOKEN_SIZE, so each segment ends with the
      // first sentence that takes it to 480 tokens or more.
      for (sentence in sentences) {
        if (segments.isEmpty() || segments.last().sumOf { evalTokenLength(it) } >= TOKEN_SIZE) {
          segments.add(mutableListOf())
        }
        segments.last().add(sentence)
      }

      // 3. Prefix each segment with its start timestamp
      val timestampJoinedTexts: List<String> = segments.map { segment ->
        "[${formatDurationToMillis(segment.first().startTimestamp)}]" + " " +
                segment.joinToString(separator = " ", transform = TimestampJoinedSentenceTextMapper)
      }
      timestampJoinedTexts.forEach {
        AsusLog.v(TAG, "summarizeWithTimestampsInBatch(): $it")
      }

      // 4. Group the segment texts into batches by token length
      val inputBatches: MutableList<String> = mutableListOf()
      // Segment lines are appended to the last batch until its estimate reaches 15,000 tokens, and
      // the next segment then starts a new batch. A batch can therefore exceed the limit by up to
      // one segment.
      timestampJoinedTexts.forEach { segmentText ->
        if (inputBatches.isEmpty() ||
                        evalTokenLength(inputBatches.last(), transcript.language) >= 15000
        ) {
          inputBatches.add("")
        }
        // Each segment line ends with a newline.
        inputBatches[inputBatches.size - 1] = inputBatches[inputBatches.size - 1] + "$segmentText\n"
      }
      // Drop blank batches
      inputBatches.removeAll(BlankStringFilter)
      inputBatches.forEachIndexed { index, s ->
        AsusLog.i(
                TAG,
                "${index} summarizeWithTimestampsInBatch(): $s"
        )
      }

      // 5. Summarize batch by batch, saving the progress after each batch
      val result = mutableListOf<String>()
      inputBatches.forEachIndexed { index, inputBatch ->
        when (val batchResult = summarizeWithTimestampInBatchInternal(
                inputBatch,
                transcript.language)) {
          is TextResult.Success -> {
            // Results stay in batch order, and both rows hold the same joined text.
            result.add(batchResult.text)
            // Progress counts the batches done so far. With batches of 15,200 and 4,800 tokens,
            // the first update is Progress(304000, 400000).
            val progress = Progress(
                    inputBatches.take(index + 1).sumOf { evalTokenLength(it, transcript.language) } * millisPerToken,
                    inputBatches.sumOf { evalTokenLength(it, transcript.language) } * millisPerToken
            )
            summary = summary.copy(
                    text = result.joinToString(separator = "\n"),
                    progress = progress
            )
            summary2 = summary2.copy(
                    text = result.joinToString(separator = "\n"),
                    progress = progress
            )
            SummaryRepository.update(summary)
            SummaryRepository.update(summary2)
          }

          is TextResult.Failure -> {
            throw SummarizeException(batchResult.toSummarizerError())
          }
        }
      }
      // Summarization done, update to DB.
      summary = summary.copy(progress = null)
      // Null progress on both rows marks them finished.
      SummaryRepository.update(summary)
      summary2 = summary2.copy(progress = null)
      SummaryRepository.update(summary2)

      // Notify summarization complete
      summarizerNotification.showDoneNotification(summary)
      if (foregroundRecordingId.value != rec.id) {
        toast(getString(R.string.notification_summary_done, "\"${rec.title}\""))
      }
      FirebaseAnalyticManager.createEvent(Fb.Event.SUMMARIZE)
              .putDouble(Fb.Label.TOKEN_SIZE, evalTokenLength(sentences).toDouble())
              .putString(Fb.Label.LANGUAGE, transcript.language)
              .putString(Fb.Label.SERVICE_DESCRIPTION, "cloud")
              .putString(Fb.Label.FORMAT, "timestamp")
              .putString(Fb.Label.DURATION, rec.firebaseDurationStr())
              .putString(Fb.Label.RECORD_TYPE, rec.firebaseRecordType())
              .send()
      AsusLog.d(TAG, "summarizeWithTimestampsInBatch(): done")
      return summary
    } catch (e: Exception) {
      AsusLog.w(TAG, "summarizeWithTimestampsInBatch()", e)
      (e as? SummarizeException)?.let {
        _errorBundleFlow.emit(ErrorBundle(it.error, summary))
      }
      // Discard the unfinished summaries in the background
      workerScope.launch {
        // Runs on workerScope, so the deletion also happens when this coroutine was cancelled.
        deleteFailedBatchSummaries(summary, summary2)
      }
      return null
    } finally {
      // The finally runs on every exit, including the early return after a failed model load.
      summarizer.releaseModel(summary.id.toString())
      postOngoingSummary(summary, isOngoing = false)
    }
  }

  // Checks whether an existing summary was made in batch for the transcript's language.
  private fun matchBatchFormatAndLanguage(summary: Summary, transcript: Transcript): Boolean {
    return summary.isSummarizedInBatch()
      && summary.language == transcript.language
  }

  // Creates and stores a new summary record for the recording, returning it with its stored id.
  private suspend fun createBatchSummaryWithLanguage(recording: Recording, sentences: List<Sentence>, tokenTarget: Int, language: String): Summary {
    val recordingId = recording.id
    val tokenLength = sentences.sumOf { evalTokenLength(it) }
    // tokenTarget multiplies the token estimate: 400 tokens with 20 give a total of 8,000.
    val progress = Progress(0, tokenLength * tokenTarget)
    val remarks = Summary.Remarks(true, true).toJson()
    return Summary(text = "", format = 1, language = language, recordingId = recordingId, progress = progress, remarksJson = remarks).let {
      val summaryId = SummaryRepository.insert(it)
      return it.copy(id = summaryId)
    }
  }

    /**
     * Cloud pipeline that summarizes the whole transcript into items in one request. It stores the
     * same text in an "unspecified" row and in a row in the transcript's language.
     */
    private suspend fun summarizeItemsFromTranscript(rec: Recording): Summary? {
        AsusLog.d(TAG, "summarizeItemsFromTranscript(): rec = $rec")

        val summarizer = summarizerCloud
        // Only the first transcript returned is used.
        val lastTranscript: Transcript? = TranscriptRepository.queryTranscriptsByRecordingId(rec.id).firstOrNull()
        if (lastTranscript == null) {
            AsusLog.w(TAG, "summarizeItemsFromTranscript(): transcript is null, ignore.")
            return null
        }
        if (lastTranscript.progress != null) {
            AsusLog.w(TAG, "summarizeItemsFromTranscript(): transcript is not finished yet, ignore.")
            return null
        }

        AsusLog.d(TAG, "summarizeItemsFromTranscript(): transcript = $lastTranscript")
        // Looks for an items row in the transcript's language.
        val maybeSummary =
            SummaryRepository.queryByRecordingId(rec.id).firstOrNull { matchFormatAndLanguage(it, lastTranscript) }
        if (maybeSummary != null) {
            if (maybeSummary.progress == null) {
                // progress为空，说明已有完成的总结，当前不需要做，return。
                AsusLog.d(
                    TAG,
                    "summarizeItemsFromTranscript(): recording (id=${rec.id}) already has a finished summary, ignore."
                )
                return null
            }
            // Summary的进度不为空，说明总结被截断了，重新生成一份
            AsusLog.w(
                TAG,
                "summarizeItemsFromTranscript(): recording (id=${rec.id}) has a processing summary, delete."
            )
            SummaryRepository.delete(maybeSummary)
        }

        // 清空不需要的processing summary
        SummaryRepository.queryByRecordingId(rec.id)
            .filter { it.format == 1 && it.progress != null }
            .forEach {
                AsusLog.w(
                    TAG,
                    "summarizeItemsFromTranscript(): $it is not finished yet and is not needed anymore, delete."
                )
                SummaryRepository.delete(it)
            }
        val transcriptSentences = TranscriptRepository.querySentencesByTranscriptId(lastTranscript.id)
        // Used as milliseconds per token for the progress total, as in the other cloud paths.
        val tokenSize = 20
        // With four arguments this call resolves to the companion createSummaryWithLanguage, so
        // both rows are format 2 with Remarks(true); 500 tokens give Progress(0, 10000).
        var summary = createSummaryWithLanguage(rec, transcriptSentences, tokenSize, "unspecified")
        var summary1 = createSummaryWithLanguage(rec, transcriptSentences, tokenSize, lastTranscript.language)

        postOngoingSummary(summary, true)
        try {
            AsusLog.i(TAG, "summarizeItemsFromTranscript(): start summarizing.")
            // Billing is checked before the model loads, as in the batch path.
            checkBillingPoint()
            if (!summarizer.initializeModel(summary.id.toString())) {
                AsusLog.w(TAG, "summarizeItemsFromTranscript(): failed to initialize model.")
                return null
            }

            // SentenceTextMapper renders each sentence, one per line.
            val inputText = transcriptSentences.joinToString("\n", transform = SentenceTextMapper)
            when (val items = summarizeItemsFromTranscriptInternal(inputText, lastTranscript.language)) {
                is TextResult.Failure -> if (items.error == ISummarizer.ResultCode.ERROR_TEXT_TOO_SHORT.toString()) {
                    // Text too short for the service is stored verbatim in both rows as the
                    // finished summary.
                    summary = summary.copy(text = inputText, progress = null)
                    SummaryRepository.update(summary)
                    summary1 = summary1.copy(text = inputText, progress = null)
                    SummaryRepository.update(summary1)
                } else {
                    throw SummarizeException(items.toSummarizerError())
                }

                is TextResult.Success -> {
                    summary = summary.copy(text = items.text, progress = null)
                    SummaryRepository.update(summary)
                    summary1 = summary1.copy(text = items.text, progress = null)
                    SummaryRepository.update(summary1)
                }
            }

            summarizerNotification.showDoneNotification(summary)
            if (foregroundRecordingId.value != rec.id) {
                toast(getString(R.string.notification_summary_done, "\"${rec.title}\""))
            }

            FirebaseAnalyticManager.createEvent(Event.SUMMARIZE)
                .putDouble(Label.TOKEN_SIZE, evalTokenLength(transcriptSentences))
                .putString(Label.LANGUAGE, lastTranscript.language)
                .putString(Label.SERVICE_DESCRIPTION, "cloud")
                .putString(Label.FORMAT, "items")
                .putString(Label.DURATION, rec.firebaseDurationStr())
                .putString(Label.RECORD_TYPE, rec.firebaseRecordType())
                .send()

            AsusLog.d(TAG, "summarizeItemsFromTranscript(): done")
            return summary
        } catch (e: Exception) {
            // Cancellation also lands here, and the background cleanup below runs for every
            // failure.
            AsusLog.w(TAG, "summarizeItemsFromTranscript()", e)
            if (e is SummarizeException) {
                _errorBundleFlow.emit(ErrorBundle(e.error, summary))
            }
            // 总结失败，移除未完成的summary
            workerScope.launch(block = TranscriptSummarizeFailureCleanup(refOf(summary), refOf(summary1)))
            return null
        } finally {
            summarizer.releaseModel(summary.id.toString())
            postOngoingSummary(summary, false)
        }
    }

    // Polls the identification task until it completes; null when it failed.
    private suspend fun identifyLanguageInternal(text: String): String? {
        // ML Kit returns a Task. The loop checks it every 10 ms and stops if this coroutine is
        // cancelled.
        val task = languageIdentifier.identifyLanguage(text)
        while (!task.isComplete) {
            delay(10)
        }
        // A successful task yields a language tag, possibly "und"; a failed one yields null.
        return task.takeIf { it.isSuccessful }?.result
    }

    private suspend fun checkBillingPoint() {
        // Work goes on only with a positive point balance.
        val remainingPointsResult = billingManager.getRemainingPoints()
        if (getSetting(Settings.DevVerboseBillingLog).get()) {
            AsusLog.d("SummarizerService", "checkBillingPoint(): remainingPointsResult = $remainingPointsResult ")
        }
        val error = when (remainingPointsResult) {
            is Billing.RemainingPointsResult.Success ->
                when {
                    // Zero or negative points count as an error, while result types other than
                    // Success and Error pass.
                    remainingPointsResult.remainingPoints <= 0 -> Billing.RemainingPointsResult.Error.Unknown(10, "No remaining points.")
                    else -> null
                }
            is Billing.RemainingPointsResult.Error -> remainingPointsResult
            else -> null
        }
        // Throwing here ends the caller's try block, and the caller's catch emits the billing
        // error bundle.
        if (error != null) {
            throw SummarizeException(SummarizeError.Billing.GetRemainingPoints(error))
        }
    }

    /**
     * Maps a failure text back to a result code when the text is a code's name, as the helpers
     * produce for failed results. valueOf rejects anything else, such as a negative request id's
     * number, and the text becomes the message.
     */
    private fun TextResult.Failure.toSummarizerError(): SummarizeError {
        try {
            return SummarizeError.Summarizer(ISummarizer.ResultCode.valueOf(error))
        } catch (exception: Exception) {
            return SummarizeError.Summarizer(message = error)
        }
    }

    /**
     * The service is only started through intents; binding returns null.
     */
    override fun onBind(intent: Intent): IBinder? = null

    /**
     * Wraps a value in a mutable holder, so a callee can replace it and the caller can read
     * element back.
     */
    private fun <T> refOf(value: T): Ref.ObjectRef<T> = Ref.ObjectRef<T>().apply { element = value }
}
