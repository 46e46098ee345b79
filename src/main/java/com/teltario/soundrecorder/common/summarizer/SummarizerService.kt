package com.teltario.soundrecorder.common.summarizer

import android.app.Service
import com.teltario.soundrecorder.common.billing.Billing
import com.teltario.soundrecorder.common.billing.LlmBillingManager
import com.teltario.soundrecorder.common.model_downloader.IDownloader
import com.teltario.soundrecorder.common.model_downloader.ModelState
import com.teltario.soundrecorder.common.notification.SummaryNotification
import com.teltario.soundrecorder.common.tools.Progress
import com.teltario.soundrecorder.common.translator.TranslatorSingletonWrapper
import com.teltario.soundrecorder.common.utils.AsusLog
import com.teltario.soundrecorder.common.utils.LanguageCode
import com.teltario.soundrecorder.common.utils.Utils
import com.teltario.soundrecorder.repository.state.StateRepository
import com.teltario.soundrecorder.repository.state.States
import com.google.mlkit.nl.languageid.LanguageIdentification
import com.google.mlkit.nl.languageid.LanguageIdentificationOptions
import com.google.mlkit.nl.languageid.LanguageIdentifier
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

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

        const val MIN_TOKEN_SIZE: Int = 240

        private val TOKEN_SIZES = arrayOf(240, 360, 480)
        /**
         * Starts at the largest size, 480; MIN_TOKEN_SIZE matches the smallest entry, 240.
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
         * A run of whitespace counts as one separator, so repeated spaces or newlines between
         * words add no empty words.
         */
        private val spaceSplitter = "\\s+".toRegex()
    }

    internal val summarizerNotification: SummaryNotification by lazy {
        SummaryNotification(this)
    }

    private val summarizerLocal: SummarizerWrapper by lazy {
        SummarizerWrapper(ChatBotSummarizer(this, "local-LLAMA"))
    }

    private val summarizerCloud: SummarizerWrapper by lazy {
        SummarizerWrapper(ChatBotSummarizer(this))
    }

    private val translatorLocal: TranslatorSingletonWrapper by lazy {
        TranslatorSingletonWrapper()
    }

    /**
     * A 0.1 threshold accepts low-confidence guesses, so short or mixed text is more likely to get
     * a language than to come back undetermined.
     */
    private val languageIdentifier: LanguageIdentifier =
        LanguageIdentification.getClient(
            LanguageIdentificationOptions.Builder()
                .setConfidenceThreshold(0.1f)
                .build()
        )

    private val billingManager: Billing.Manager by lazy {
        LlmBillingManager.getInstance(this)
    }

    /**
     * limitedParallelism(1) means coroutines in this scope never run in parallel, so work launched
     * here is serialized.
     */
    private val workerScope: CoroutineScope =
        CoroutineScope(Dispatchers.Default.limitedParallelism(1))

    internal val summarizerJobs: MutableMap<Long, Job> = mutableMapOf()

    private val _llmState: MutableStateFlow<ModelState> =
        StateRepository.getMutableStateFlow(States.LlmModelState)

    private val summarizeResults: MutableMap<Long, LocalSummarizeResult> = mutableMapOf()

    private val foregroundRecordingId: StateFlow<Long?> =
        StateRepository.getStateFlow(States.ForegroundRecordingId)

    internal val _ongoingSummaries: MutableStateFlow<Set<OngoingSummary>> =
        StateRepository.getMutableStateFlow(States.OngoingSummarizations)

    internal val _errorBundleFlow: MutableSharedFlow<ErrorBundle> =
        MutableSharedFlow()

    private val summarizerListener = object : ISummarizer.Listener {
        override fun onServiceConnectResult(isSuccess: Boolean) {
            // The state is reset whether or not the connection succeeded.
            resetLlmState()
        }

        override fun onServiceDisconnected() {
            resetLlmState()

            // Launched rather than called so the callback returns at once, and the cleanup runs
            // serialized with other worker-scope work.
            workerScope.launch {
                handleServiceDisconnected(this@SummarizerService)
            }
        }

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
            // Replaces any progress entry for the same request; a null progress marks the entry as
            // a final result.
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

            // Progress at factor 1 or above is not stored, so a late final progress update cannot
            // overwrite the result from onSummarizeResult with a NONE entry.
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
        override fun onUpdateDownloadProgress(progress: Float) {
            AsusLog.v(
                TAG,
                "onUpdateDownloadProgress(): " +
                        "progress = $progress"
            )
            // Each update replaces the whole state with the latest fraction.
            _llmState.value = ModelState.Downloading(progress)
        }

        override fun onDownloaded(success: Boolean) {
            AsusLog.v(
                TAG,
                "onDownloaded(): " +
                        "success = $success"
            )
            // A failed download goes back to NotDownloaded rather than to a separate error state.
            _llmState.value = when (success) {
                true -> ModelState.Downloaded
                false -> ModelState.NotDownloaded
            }
        }
    }

}
