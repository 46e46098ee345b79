/*
 * Translates a recording's summaries into another language, either with an on-device translator
 * whose language models are downloaded on request or with a cloud translator. Callers use the
 * companion's helpers, which build intents that onStartCommand routes to a language download or to
 * a translation launched on a single-threaded worker scope. A translation method checks for an
 * existing result, inserts a Summary carrying a Progress, writes translated text into it, and
 * clears the progress on success. In its finally block, a summary still carrying progress is
 * handed to a cleanup coroutine. Ongoing work is published to a shared state flow, and typed
 * failures go to an error flow that collectors started in onCreate consume.
 */
package com.teltario.soundrecorder.common.translator

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import com.teltario.soundrecorder.App
import com.teltario.soundrecorder.common.analytic.Fb
import com.teltario.soundrecorder.common.analytic.FirebaseAnalyticManager
import com.teltario.soundrecorder.common.billing.Billing
import com.teltario.soundrecorder.common.billing.LlmBillingManager
import com.teltario.soundrecorder.common.notification.TranslateNotification
import com.teltario.soundrecorder.common.summarizer.ISummarizer
import com.teltario.soundrecorder.common.summarizer.OngoingSummary
import com.teltario.soundrecorder.common.summarizer.SummarizerService
import com.teltario.soundrecorder.common.tools.Progress
import com.teltario.soundrecorder.common.tools.TextResult
import com.teltario.soundrecorder.common.transcriptor.ZHConverter
import com.teltario.soundrecorder.common.utils.AsusLog
import com.teltario.soundrecorder.common.utils.Utils
import com.teltario.soundrecorder.repository.Recording
import com.teltario.soundrecorder.repository.Summary
import com.teltario.soundrecorder.repository.SummaryRepository
import com.teltario.soundrecorder.repository.SummarySegment
import com.teltario.soundrecorder.repository.TranscriptRepository
import com.teltario.soundrecorder.repository.settings.Settings
import com.teltario.soundrecorder.repository.settings.getSetting
import com.teltario.soundrecorder.repository.state.StateRepository
import com.teltario.soundrecorder.repository.state.States
import com.teltario.soundrecorder.repository.toSavableText
import com.google.mlkit.nl.languageid.LanguageIdentification
import com.google.mlkit.nl.languageid.LanguageIdentificationOptions
import com.google.mlkit.nl.languageid.LanguageIdentifier
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * A started-only service: onBind returns null, so all work arrives as intents through startService
 * and runs until onDestroy cancels the worker scope.
 */
class TranslatorService : Service() {
    /**
     * Pairs a failure with the summary row it happened on, so error consumers can tell which
     * recording and language failed.
     */
    data class ErrorBundle(val error: TranslateError, val summary: Summary)

    /**
     * Only this exception type is emitted on the error flow; any other exception caught by the
     * translation methods is just logged.
     */
    private class TranslateException(val error: TranslateError) : RuntimeException(error.toString())

    /**
     * Built on first use with the service itself as the context.
     */
    internal val translateNotification by lazy {
        TranslateNotification(this)
    }

    /**
     * Created on first access by the factory passed as the lazy initializer; onCreate touches it
     * when binding, and onDestroy releases it.
     */
    private val translatorLocal: TranslatorSingletonWrapper by lazy(LocalTranslatorFactory)

    private val translatorCloud: TranslatorSingletonWrapper by lazy(CloudTranslatorFactory)

    /**
     * A low confidence threshold, so fewer inputs come back as undetermined; the client is closed
     * in onDestroy.
     */
    private val languageIdentifier: LanguageIdentifier = LanguageIdentification.getClient(
        LanguageIdentificationOptions.Builder()
            .setConfidenceThreshold(0.1f)
            .build()
    )

    private val billingManager: Billing.Manager by lazy {
        LlmBillingManager.getInstance(this)
    }

    /**
     * Coroutines dispatched here run one at a time, so launched translations and the error
     * collector interleave only at suspension points. Launches that pass Dispatchers.Main still
     * belong to this scope and are cancelled with it.
     */
    private val workerScope = CoroutineScope(Dispatchers.Default.limitedParallelism(1))

    /**
     * Shared through StateRepository, so other parts of the app observe the downloading and
     * available language sets written by the listener below.
     */
    private val _mlKitLanguages = StateRepository.getMutableStateFlow(States.MlKitLanguagesState)

    /**
     * The set of OngoingSummary entries for translations in progress, also shared through
     * StateRepository; onDestroy empties it.
     */
    private val _ongoingTranslations = StateRepository.getMutableStateFlow(States.OngoingTranslations)

    /**
     * No replay and no buffer: emit suspends until every current subscriber has taken the value,
     * and with no subscribers the value is dropped.
     */
    private val _errorBundleFlow = MutableSharedFlow<ErrorBundle>()

    /**
     * Forwards the local translator's language-set updates into _mlKitLanguages; copy keeps the
     * field that was not reported.
     */
    private val mlkitTranslatorListener = object : ITranslator.Listener {
        override fun onUpdateDownloadingLanguages(languages: Set<String>) {
            AsusLog.d(TAG, "onUpdateDownloadingLanguages(): languages = $languages")
            _mlKitLanguages.value = _mlKitLanguages.value.copy(downloadingLanguages = languages)
        }

        override fun onUpdateAvailableLanguages(languages: Set<String>) {
            AsusLog.d(TAG, "onUpdateAvailableLanguages(): languages = $languages")
            // The available set decides, for offline segment-by-segment runs, whether an
            // identified source language can be used.
            _mlKitLanguages.value = _mlKitLanguages.value.copy(availableLanguages = languages)
        }
    }

    override fun onCreate() {
        super.onCreate()

        AsusLog.d(TAG, "onCreate()")

        // Billing is initialized asynchronously; checkBillingPoint later queries this same
        // manager.
        workerScope.launch {
            billingManager.initialize(TAG)
        }
        workerScope.launch {
            _errorBundleFlow.collect(TranslationErrorCollector)
        }
        // The bound reference is evaluated once, so a single TranslationSyncAction and its one
        // mutable set serve every emission. stateIn skips emissions equal to the previous value,
        // and collectLatest cancels the running action when a newer value arrives.
        workerScope.launch(Dispatchers.Main) {
            OngoingSummaryIdsFlow(_ongoingTranslations)
                .stateIn(workerScope)
                .collectLatest(TranslationSyncAction(mutableSetOf(), this@TranslatorService)::invoke)
        }
        // A second subscriber to the same shared flow, on the main thread, so each emitted error
        // reaches both collectors.
        workerScope.launch(Dispatchers.Main) {
            _errorBundleFlow.collect(TranslationErrorNotifier(this@TranslatorService, this@TranslatorService))
        }

        // Only the local translator gets the listener; cloud languages are never tracked here,
        // which is why online runs skip the availability check.
        translatorLocal.setListener(mlkitTranslatorListener)
        translatorLocal.bindService()
        translatorCloud.bindService()
    }

    override fun onDestroy() {
        super.onDestroy()

        AsusLog.i(TAG, "onDestroy()")

        billingManager.release(TAG)
        // Clearing the shared set keeps observers from seeing entries for work that this
        // cancellation ends.
        _ongoingTranslations.value = setOf()

        translatorLocal.release()
        translatorCloud.release()
        languageIdentifier.close()

        // Cancelled last, after the resources above are released, so the running translations
        // stop.
        workerScope.cancel()
    }

    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    /**
     * A null intent or one without an action, such as the one sent by initialize(), falls through
     * to the warning. A required extra that is missing returns early without doing any work.
     * START_NOT_STICKY means the system does not recreate the service after killing it.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val action = intent?.action
        AsusLog.d(TAG, "onStartCommand(): action = ${intent?.action}, bundle = ${intent?.extras?.let { Utils.contentString(it) }}")
        when (action) {
            ACTION_DOWNLOAD_LANGUAGE -> {
                downloadLanguage(
                    *(intent!!.getStringArrayExtra(EXTRA_LANGUAGES) ?: return START_NOT_STICKY)
                )
            }

            ACTION_TRANSLATE -> {
                translate(
                    intent!!.getSerializableExtra(EXTRA_RECORDING, Recording::class.java) ?: return START_NOT_STICKY,
                    intent.getStringExtra(EXTRA_TARGET_LANGUAGE) ?: return START_NOT_STICKY,
                    intent.getIntExtra(EXTRA_FORMAT, 1),
                    intent.getBooleanExtra(EXTRA_ONLINE, false)
                )
            }
            else -> {
                AsusLog.w(TAG, "onStartCommand(): unknown action = ${intent?.action}")
            }
        }
        return START_NOT_STICKY
    }

    /**
     * The helpers build intents against App.appContext, so any caller can start work without
     * holding a Context; each intent is handled in onStartCommand.
     */
    companion object {
        private const val TAG = "TranslatorService"
        private const val ACTION_TRANSLATE = "translate"
        private const val ACTION_DOWNLOAD_LANGUAGE = "downloadLanguage"
        private const val EXTRA_RECORDING = "recording"
        private const val EXTRA_TARGET_LANGUAGE = "targetLanguage"
        private const val EXTRA_FORMAT = "format"
        private const val EXTRA_ONLINE = "online"
        private const val EXTRA_LANGUAGES = "language"

        /**
         * Sends no action, so it only triggers onCreate on first start and a logged warning in
         * onStartCommand.
         */
        fun initialize() {
            App.appContext.startService(Intent(App.appContext, TranslatorService::class.java))
        }

        /**
         * The recording goes in as a Serializable extra, matching the getSerializableExtra read.
         * Format 1 summaries are the timestamped ones and format 2 the item ones in the methods
         * below.
         */
        fun translate(recording: Recording, targetLanguage: String, format: Int, online: Boolean) {
            Intent(App.appContext, TranslatorService::class.java).apply {
                action = ACTION_TRANSLATE
                putExtra(EXTRA_RECORDING, recording)
                putExtra(EXTRA_TARGET_LANGUAGE, targetLanguage)
                putExtra(EXTRA_FORMAT, format)
                putExtra(EXTRA_ONLINE, online)
            }.also(App.appContext::startService)
        }

        /**
         * Duplicates are dropped before sending, e.g. ("ja", "ja", "fr") is sent as ["ja", "fr"].
         */
        fun downloadLanguage(vararg language: String) {
            Intent(App.appContext, TranslatorService::class.java).apply {
                action = ACTION_DOWNLOAD_LANGUAGE
                putExtra(EXTRA_LANGUAGES, language.toSet().toTypedArray())
            }.also(App.appContext::startService)
        }

        /**
         * The summary to translate from is the one in the same format under "unspecified".
         */
        internal fun matchFormatAndLanguage(summary: Summary, language: String, format: Int) =
            summary.format == format && summary.language == language

        /**
         * Delegates to the ITranslator companion.
         */
        fun createLanguageSettingsPageIntent(context: Context): Intent {
            return ITranslator.createSettingsPageIntent(context)
        }
    }

    /**
     * distinct keeps first occurrences in order: ("ja") becomes ["ja", "zh"], and ("zh", "ja")
     * stays ["zh", "ja"]. A background download is used when the local translator allows it;
     * otherwise this service is passed as the context for the path that needs user agreement.
     */
    private fun downloadLanguage(vararg language: String) {
        // Chinese is always downloaded along with the requested languages.
        val languages = (language.toList() + "zh").distinct()

        if (translatorLocal.canDownloadInBackground()) {
            translatorLocal.downloadLanguagesInBackground(languages)
        } else {
            translatorLocal.downloadLanguagesWithUserAgreement(this, languages)
        }
    }

    /**
     * The read-modify-write on the state value is synchronized on the service instance, so
     * concurrent posts cannot overwrite each other's changes. The entry is built from the
     * summary's id and recordingId at the time of the call.
     */
    @Synchronized
    private fun postOngoingTranslation(summary: Summary, isOngoing: Boolean) {
        _ongoingTranslations.value = if (isOngoing) {
            _ongoingTranslations.value.plus(OngoingSummary(summary.id, summary.recordingId))
        } else {
            _ongoingTranslations.value.minus(OngoingSummary(summary.id, summary.recordingId))
        }
    }

    /**
     * Returns at once; the run happens on the worker scope, and onStartCommand does not wait for
     * it.
     */
    private fun translate(recording: Recording, targetLanguage: String, format: Int, online: Boolean) {
        workerScope.launch {
            TranslationRun(format, online, this@TranslatorService, recording, targetLanguage)()
        }
    }

    /**
     * Translates a finished timestamped summary one segment at a time, saving the text and
     * progress after every segment.
     */
    internal suspend fun translateWithTimestamps(recording: Recording, language: String, online: Boolean) {
        AsusLog.d(TAG, "translateWithTimestamps(): online= $online, recording = $recording, language = $language")
        val translator = if (online) {
            translatorCloud
        } else {
            translatorLocal
        }

        // Skip a finished translation, delete an unfinished one.
        SummaryRepository.queryByRecordingId(recording.id).firstOrNull {
            it.format == 1 && it.language == language
        }?.let {
            // Across this file, a null progress marks a finished summary, and a non-null one marks
            // work still in progress.
            if (it.progress == null) {
                AsusLog.d(TAG, "translateWithTimestamps(): translation already exists, ignore.")
                return
            } else {
                AsusLog.w(TAG, "translateWithTimestamps(): translation already exists but not finished, delete.")
                SummaryRepository.delete(it)
            }
        }
        // If the lookup takes longer than 1000 ms or yields null, the run ends before any row is
        // created.
        val inputSummary = withTimeoutOrNull(1000) {
            findUnspecifiedTimestampSummary(recording)
        } ?: run {
            AsusLog.w(TAG, "translateWithTimestamps(): cannot find unspecified summary, ignore.")
            return
        }
        if (inputSummary.progress != null) {
            AsusLog.w(TAG, "translateWithTimestamps(): unspecified summary is not finished yet, ignore.")
            return
        }
        AsusLog.d(TAG, "translateWithTimestamps(): unspecified = $inputSummary")
        // A summary that does not parse into segments ends the run silently, with no error
        // emitted.
        val unspecifiedSegments = inputSummary.toSummarySegments() ?: run {
            AsusLog.w(TAG, "translateWithTimestamps(): failed to parse unspecified summary, ignore.")
            return
        }
        val translatedSegments = mutableListOf<SummarySegment>()
        // Each segment accounts for 10000 progress units.
        var summary = Summary(
            text = "",
            format = 1,
            language = language,
            recordingId = recording.id,
            progress = Progress(
                0,
                unspecifiedSegments.size * 10_000
            ),
            remarksJson = Summary.Remarks(online = online).toJson()
        )
        // Posted before the insert, so the entry carries the summary's id from before the database
        // assigns one.
        postOngoingTranslation(summary, true)

        try {
            // The returned row id is copied in so later updates target this row and the model key
            // below matches the one released in finally.
            summary = summary.copy(id = SummaryRepository.insert(summary))

            // Only cloud runs consume points; checkBillingPoint throws a TranslateException when
            // none are left.
            if (online) {
                checkBillingPoint()
            }

            // The model is keyed by the summary id string, and the same key is released in
            // finally.
            if (!translator.initializeModel(summary.id.toString())) {
                AsusLog.w(TAG, "translateWithTimestamps(): failed to initialize model.")
                throw TranslateException(TranslateError.Translator(message = "failed to initialize model."))
            }
            unspecifiedSegments.forEach { segment ->
                val text = segment.text
                // Identified per segment. Offline runs accept the result only if its model is in
                // availableLanguages: a "ja" segment with only {"en", "zh"} available is
                // translated as "en". Online runs accept any identified language.
                val sourceLanguage =
                    identifyLanguageInternal(text)?.takeIf { online || it in _mlKitLanguages.value.availableLanguages } ?: "en"
                val translateResult = translateInternal(translator, text, sourceLanguage, language)
                if (translateResult is TextResult.Failure) {
                    AsusLog.w(TAG, "translateWithTimestamps(): failed to translate. ${translateResult.error}")
                    throw TranslateException(translateResult.toTranslateError())
                }

                // A Failure has already thrown above, so any result reaching this line is a
                // Success.
                val translatedText = (translateResult as TextResult.Success).text
                AsusLog.d(TAG, "translateWithTimestamps(): translatedText = ${Utils.abbr(translatedText)}")
                translatedSegments += segment.copy(text = translatedText)
                // Progress grows by 10000 per finished segment: with 4 segments the total is
                // 40000, and after the second segment the progress is 20000 of 40000.
                summary = summary.copy(
                    text = translatedSegments.toSavableText(),
                    progress = Progress(translatedSegments.size * 10_000, unspecifiedSegments.size * 10_000)
                )
                SummaryRepository.update(summary)
            }

            // Clearing the progress marks the row finished and keeps the finally block from
            // discarding it.
            summary = summary.copy(progress = null)
            SummaryRepository.update(summary)

            // Sums the token estimate over the source segments, evaluated with the target
            // language, for the analytics event.
            val sumTokenLen = unspecifiedSegments.sumOf { SummarizerService.evalTokenLength(it.text, language) }
            FirebaseAnalyticManager
                .createEvent(Fb.Event.TRANSLATE)
                .putDouble(Fb.Label.TOKEN_SIZE, sumTokenLen.toDouble())
                .putString(Fb.Label.SERVICE_DESCRIPTION, if (online) "cloud" else "local")
                .putString(Fb.Label.FORMAT, "timestamp")
                .putString(Fb.Label.LANGUAGE, language)
                .send()
        } catch (e: Exception) {
            AsusLog.w(TAG, "translateWithTimestamps(): $e")
            if (e is TranslateException) {
                // Suspends until both collectors from onCreate have received the bundle.
                _errorBundleFlow.emit(ErrorBundle(e.error, summary))
            }
        } finally {
            // An unfinished translation is removed.
            if (summary.progress != null) {
                // Launched as a separate coroutine on the worker scope rather than awaited, so
                // finally does not suspend here.
                workerScope.launch {
                    discardFailedTimestampSummary(summary)
                }
            }
            // Runs on success and on failure, with the key used in initializeModel.
            translator.releaseModel(summary.id.toString())
            postOngoingTranslation(summary, false)
        }
    }

    /**
     * Cloud only. Groups the timestamped segments into chunks by token estimate and translates
     * each chunk as one multi-line request, writing the result once at the end.
     */
    internal suspend fun translateWithTimestampsInBatch(rec: Recording, language: String) {
        AsusLog.d(TAG, "translateWithTimestampsInBatch(): rec = $rec, language = $language")
        val translator = translatorCloud

        // Unlike the per-segment path, this lookup is not wrapped in a timeout.
        val inputSummary = SummaryRepository.queryByRecordingId(rec.id).firstOrNull {
            it.format == 1 && it.language == "unspecified"
        } ?: run {
            AsusLog.w(TAG, "translateWithTimestampsInBatch(): cannot find unspecified summary, ignore.")
            return
        }
        if (inputSummary.progress != null) {
            AsusLog.w(TAG, "translateWithTimestampsInBatch(): unspecified summary is not finished yet, ignore.")
            return
        }
        SummaryRepository.queryByRecordingId(rec.id).firstOrNull {
            it.format == 1 && it.language == language
        }?.let {
            if (it.progress == null) {
                AsusLog.d(TAG, "translateWithTimestampsInBatch(): translation already exists, ignore.")
                return
            } else {
                AsusLog.w(
                    TAG,
                    "translateWithTimestampsInBatch(): translation already exists but not finished, delete."
                )
                SummaryRepository.delete(it)
            }
        }

        // The source language is taken from the transcript.
        val transcript = TranscriptRepository.queryTranscriptsByRecordingId(rec.id)
            .firstOrNull() ?: run {
            AsusLog.w(
                TAG,
                "translateWithTimestampsInBatch(): transcript is null " +
                    "so we cannot find the source language, ignore."
            )
            return
        }
        // The first transcript returned for the recording supplies the source language; no
        // identification is done in this path.
        val sourceLanguage = transcript.language

        // Progress(0, 0) stays unchanged until completion, since intermediate text is never saved
        // here.
        var summary = Summary(
            text = "",
            format = 1,
            language = language,
            recordingId = rec.id,
            progress = Progress(0, 0),
            remarksJson = Summary.Remarks(online = true, inBatch = true).toJson()
        )
        postOngoingTranslation(summary, true)

        try {
            summary = summary.copy(id = SummaryRepository.insert(summary))

            // Always checked, because this path only uses the cloud translator.
            checkBillingPoint()
            AsusLog.i(TAG, "translateWithTimestampsInBatch(): start translation.")

            // A parse failure here throws a typed error and is reported, unlike the per-segment
            // path, which returns quietly.
            val timestampedSegments = inputSummary.toSummarySegments() ?: run {
                throw TranslateException(TranslateError.Translator(message = "failed to parse timestamp format."))
            }
            if (!translator.initializeModel(summary.id.toString())) {
                AsusLog.w(TAG, "translateWithTimestampsInBatch(): failed to initialize model.")
                throw TranslateException(TranslateError.Translator(message = "failed to initialize model."))
            }

            // divide by maximum length of single translation
            val maxLen = 2000
            val segmentsGroup = mutableListOf<MutableList<SummarySegment>>()
            // A new group starts only when the last group already holds maxLen or more before the
            // segment is added, so a group can exceed the limit by one segment. With lengths 1500,
            // 600 and 300, the groups are [1500, 600] and [300]. The last group's length is
            // recomputed for every segment.
            timestampedSegments.forEach { segment ->
                var currLen = 0
                if (segmentsGroup.isNotEmpty()) {
                    segmentsGroup.last().forEach { groupedSegment ->
                        currLen += SummarizerService.evalTokenLength(groupedSegment.text, sourceLanguage)
                    }
                }

                if (segmentsGroup.isEmpty() || currLen >= maxLen) {
                    segmentsGroup += mutableListOf<SummarySegment>()
                }

                segmentsGroup.last() += segment
            }

            // run a translation per group
            val translatedTscText = mutableListOf<String>()
            segmentsGroup.forEach { segments ->
                val lines = segments.joinToString(separator = "\n", transform = TimestampLineFormatter)

                val translateResult = translatorCloud.translateWithTimeStampInBatch(
                    lines,
                    sourceLanguage,
                    language
                )

                if (translateResult is TextResult.Failure) {
                    AsusLog.w(TAG, "translateWithTimestampsInBatch(): failed to translate.")
                    throw TranslateException(translateResult.toTranslateError())
                }

                val translatedText = (translateResult as TextResult.Success).text
                // Chinese output goes through the same converter that translateInternal applies.
                translatedTscText += if (language == "zh") {
                    ZHConverter.getInstanceBySku(this@TranslatorService).convert(translatedText)
                } else {
                    translatedText
                }
            }

            // Group results are joined with newlines, and the progress is cleared in the same
            // update that stores the text.
            summary = summary.copy(
                text = translatedTscText.joinToString("\n"),
                progress = null
            )
            SummaryRepository.update(summary)

            // The token size here is estimated over the whole source summary text.
            FirebaseAnalyticManager
                .createEvent(Fb.Event.TRANSLATE)
                .putDouble(
                    Fb.Label.TOKEN_SIZE,
                    SummarizerService.evalTokenLength(inputSummary.text, language).toDouble()
                )
                .putString(Fb.Label.SERVICE_DESCRIPTION, "cloud")
                .putString(Fb.Label.LANGUAGE, language)
                .putString(Fb.Label.FORMAT, "timestamp")
                .send()

            AsusLog.d(TAG, "translateWithTimestampsInBatch(): done")
        } catch (e: Exception) {
            AsusLog.w(TAG, "translateWithTimestampsInBatch(): $e")
            if (e is TranslateException) {
                _errorBundleFlow.emit(ErrorBundle(e.error, summary))
            }
        } finally {
            // An unfinished translation is removed.
            if (summary.progress != null) {
                // Batch rows go to their own discard routine, separate from the timestamped one.
                workerScope.launch {
                    discardFailedBatchSummary(summary)
                }
            }
            translator.releaseModel(summary.id.toString())
            postOngoingTranslation(summary, false)
        }
    }

    /**
     * Translates a whole summary in a single call. With updateOnThisSummary given, the
     * existing-result check is skipped and that row is reused instead of inserting a new one.
     */
    internal suspend fun translateToItems(
        recording: Recording,
        language: String,
        online: Boolean,
        updateOnThisSummary: Summary? = null
    ) {
        AsusLog.d(TAG, "translateToItems(): online= $online, recording = $recording, language = $language")
        val translator = if (online) {
            translatorCloud
        } else {
            translatorLocal
        }

        if (updateOnThisSummary == null) {
            SummaryRepository.queryByRecordingId(recording.id).firstOrNull {
                it.format == 2 && it.language == language
            }?.let {
                if (it.progress == null) {
                    AsusLog.d(TAG, "translateToItems(): translation already exists, ignore.")
                    return
                } else {
                    AsusLog.w(TAG, "translateToItems(): translation already exists but not finished, delete.")
                    SummaryRepository.delete(it)
                }
            }
        }

        // Same 1000 ms limit as the per-segment path; on timeout or null, nothing is inserted.
        val unspecifiedSummary = withTimeoutOrNull(1000) {
            findUnspecifiedSummary(recording)
        } ?: run {
            AsusLog.w(TAG, "translateToItems(): cannot find unspecified summary, ignore.")
            return
        }
        if (unspecifiedSummary.progress != null) {
            AsusLog.w(TAG, "translateToItems(): unspecified summary is not finished yet, ignore.")
            return
        }
        var summary = if (updateOnThisSummary != null) {
            updateOnThisSummary
        } else {
            val newSummary = Summary(
                text = "",
                format = 2,
                language = language,
                recordingId = recording.id,
                progress = Progress(0, 0),
                remarksJson = Summary.Remarks(online = online).toJson(),
            )
            newSummary.copy(id = SummaryRepository.insert(newSummary))
        }
        // When a summary is passed in, its own id is posted, so the entry matches that existing
        // row.
        postOngoingTranslation(summary, true)

        try {
            AsusLog.d(TAG, "translateToItems(): start translating. unspecified = $unspecifiedSummary")
            // Identified once over the whole text; unlike the per-segment path, offline runs do
            // not check the result against availableLanguages.
            val sourceLanguage = identifyLanguageInternal(unspecifiedSummary.text) ?: "en"

            // In this method the model is initialized before billing is checked, the reverse of
            // the per-segment order.
            if (!translator.initializeModel(summary.id.toString())) {
                AsusLog.w(TAG, "translateToItems(): failed to initialize model.")
                throw TranslateException(TranslateError.Translator(message = "failed to initialize model."))
            }

            if (online) {
                checkBillingPoint()
            }
            val translateResult = translateInternal(translator, unspecifiedSummary.text, sourceLanguage, language)
            if (translateResult is TextResult.Failure) {
                throw TranslateException(translateResult.toTranslateError())
            }
            // Text and cleared progress are stored together, so the row is never marked finished
            // without its translation.
            summary = summary.copy(text = (translateResult as TextResult.Success).text, progress = null)
            SummaryRepository.update(summary)

            FirebaseAnalyticManager
                .createEvent(Fb.Event.TRANSLATE)
                .putDouble(
                    Fb.Label.TOKEN_SIZE,
                    SummarizerService.evalTokenLength(unspecifiedSummary.text, language).toDouble()
                )
                .putString(Fb.Label.SERVICE_DESCRIPTION, if (online) "cloud" else "local")
                .putString(Fb.Label.LANGUAGE, language)
                .putString(Fb.Label.FORMAT, "items")
                .send()

            AsusLog.d(TAG, "translateToItems(): done")
        } catch (e: Exception) {
            AsusLog.w(TAG, "translateToItems(): $e")
            if (e is TranslateException) {
                _errorBundleFlow.emit(ErrorBundle(e.error, summary))
            }
        } finally {
            // An unfinished translation is removed.
            if (summary.progress != null) {
                // Item rows are cleaned up through FailedTranslationCleanup, invoked as a one-off
                // object.
                workerScope.launch {
                    FailedTranslationCleanup(summary)()
                }
            }
            translator.releaseModel(summary.id.toString())
            postOngoingTranslation(summary, false)
        }
    }

    /**
     * When source and target match, the translator is bypassed and the text passes through.
     * Chinese targets are always converted afterwards, so zh to zh still runs ZHConverter on the
     * unchanged text. Failures are returned untouched.
     */
    private suspend fun translateInternal(
        translator: ITranslator,
        text: String,
        sourceLanguage: String,
        targetLanguage: String
    ): TextResult {
        AsusLog.v(TAG, "translateInternal(): sourceLanguage = $sourceLanguage, targetLanguage = $targetLanguage")
        return when (val result = if (targetLanguage == sourceLanguage) {
            TextResult.Success(text)
        } else {
            translator.translate(text, sourceLanguage, targetLanguage)
        }) {
            is TextResult.Failure -> result
            is TextResult.Success -> {
                if (targetLanguage == "zh") {
                    TextResult.Success(ZHConverter.getInstanceBySku(this).convert(result.text))
                } else {
                    result
                }
            }
        }
    }

    /**
     * Polls the identification task every 10 ms instead of blocking; delay is cancellable, so
     * cancelling the scope stops the wait.
     */
    private suspend fun identifyLanguageInternal(text: String): String? {
        val languageTask = languageIdentifier.identifyLanguage(text)
        while (languageTask.isComplete.not()) {
            delay(10L)
        }
        // A failed or undetermined identification gives null, and callers then fall back to "en".
        return if (languageTask.isSuccessful) languageTask.result.takeIf { it != "und" } else null
    }

    /**
     * A Success with 0 or fewer points becomes a synthetic Unknown error, an Error result passes
     * through unchanged, and any other result lets the call return. For example, 0 remaining
     * points throws, while 5 returns normally.
     */
    private suspend fun checkBillingPoint() {
        val remainingPointsResult = billingManager.getRemainingPoints()
        // The raw result is logged only when the developer verbose-billing setting is on.
        if (getSetting(Settings.DevVerboseBillingLog).get()) {
            AsusLog.d(TAG, "checkBillingPoint(): remainingPointsResult = $remainingPointsResult ")
        }
        val error = when {
            remainingPointsResult is Billing.RemainingPointsResult.Success &&
                    remainingPointsResult.remainingPoints <= 0 -> {
                Billing.RemainingPointsResult.Error.Unknown(10, "No remaining points.")
            }
            remainingPointsResult is Billing.RemainingPointsResult.Error -> {
                remainingPointsResult
            }
            else -> {
                null
            }
        }

        if (error != null) {
            throw TranslateException(TranslateError.Billing.GetRemainingPoints(error))
        }
    }

    /**
     * valueOf throws when the error string is not a ResultCode constant name; such strings are
     * kept as the error message instead.
     */
    private fun TextResult.Failure.toTranslateError(): TranslateError {
        return try {
            TranslateError.Translator(resultCode = ISummarizer.ResultCode.valueOf(error))
        } catch (e: Exception) {
            TranslateError.Translator(message = error)
        }
    }
}
