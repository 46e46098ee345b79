/*
 * An Android service that runs speech transcription jobs, manages the Whisper model download and
 * publishes their progress through state flows taken from StateRepository. Companion helpers build
 * intents, and onStartCommand dispatches on the action string to refresh model state, download the
 * model, start a file transcription or cancel one. Bound clients instead reach
 * startRealtimeTranscription and cancelStreaming through the binder. All work is launched in
 * workerScope: file jobs are looked up by transcript id on cancellation, and only one realtime job
 * is kept at a time. Stage changes go through postProcessStage into the ongoing-transcripts flow,
 * which onCreate observes, and onDestroy waits for every recorded job before releasing billing.
 */
package com.teltario.soundrecorder.common.transcriptor

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import com.teltario.soundrecorder.common.billing.Billing
import com.teltario.soundrecorder.common.billing.BillingFunction
import com.teltario.soundrecorder.common.billing.BillingManager
import com.teltario.soundrecorder.common.model_downloader.AiHubDownloader
import com.teltario.soundrecorder.common.model_downloader.IDownloader
import com.teltario.soundrecorder.common.model_downloader.ModelState
import com.teltario.soundrecorder.common.notification.TranscriptNotification
import com.teltario.soundrecorder.common.summarizer.SummarizerService
import com.teltario.soundrecorder.common.tools.ShortStream
import com.teltario.soundrecorder.common.utils.AsusLog
import com.teltario.soundrecorder.common.utils.LanguageCode
import com.teltario.soundrecorder.repository.Recording
import com.teltario.soundrecorder.repository.Transcript
import com.teltario.soundrecorder.repository.settings.Settings
import com.teltario.soundrecorder.repository.settings.getSetting
import com.teltario.soundrecorder.repository.state.Events
import com.teltario.soundrecorder.repository.state.StateRepository
import com.teltario.soundrecorder.repository.state.States
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch

class TranscriptorService : Service() {
    companion object {
        private const val TAG = "TranscriptorService"

        private val validLanguagesOfAzureFast: List<LanguageCode> = listOf(
            LanguageCode.ENGLISH,
            LanguageCode.CHINESE_CN,
            LanguageCode.FRENCH,
            LanguageCode.ITALIAN,
            LanguageCode.GERMAN,
            LanguageCode.SPANISH,
            LanguageCode.PORTUGUESE,
            LanguageCode.JAPANESE
        )

        /**
         * Languages travel as enum names in a string array and are turned back with
         * LanguageCode.valueOf in onStartCommand; a null candidate list stays null on both sides.
         */
        fun transcribeRecording(
            context: Context,
            recording: Recording,
            languageCandidates: List<LanguageCode>?,
            online: Boolean
        ) {
            val intent = Intent(context, TranscriptorService::class.java).apply {
                action = ACTION_TRANSCRIBE_RECORDING
                putExtra(EXTRA_RECORDING, recording)
                putExtra(EXTRA_LANGUAGE_CANDIDATES, languageCandidates?.map { it.name }?.toTypedArray())
                putExtra(EXTRA_ONLINE, online)
            }
            // Creates the service if it is not running, then delivers the intent to
            // onStartCommand.
            context.startService(intent)
        }

        /**
         * Only makes the service recompute the Whisper model state and publish it.
         */
        fun initializeState(context: Context) {
            val intent = Intent(context, TranscriptorService::class.java).apply {
                action = ACTION_INIT_STATE
            }
            context.startService(intent)
        }

        /**
         * The download request is ignored with a warning if the model is already downloaded.
         */
        fun downloadWhisper(context: Context) {
            val intent = Intent(context, TranscriptorService::class.java).apply {
                action = ACTION_DOWNLOAD_WHISPER
            }
            context.startService(intent)
        }

        /**
         * Cancels only a file transcription, found by the transcript's id; if no job is recorded
         * under that id nothing happens.
         */
        fun cancelRecordingTranscription(context: Context, transcript: Transcript) {
            val intent = Intent(context, TranscriptorService::class.java).apply {
                action = ACTION_CANCEL_FILE_TRANSCRIPTION
                putExtra(EXTRA_TRANSCRIPT, transcript)
            }
            context.startService(intent)
        }

        private const val ACTION_DOWNLOAD_WHISPER = "download_whisper"
        private const val ACTION_TRANSCRIBE_RECORDING = "transcribe_recording"
        private const val ACTION_INIT_STATE = "init_state"

        private const val ACTION_CANCEL_FILE_TRANSCRIPTION = "cancel_file_transcription"

        private const val EXTRA_LANGUAGE_CANDIDATES = "language_candidates"

        private const val EXTRA_RECORDING = "recording"
        private const val EXTRA_TRANSCRIPT = "transcript"
        private const val EXTRA_ONLINE = "online"

        // Points charged per second of audio, depending on the billing function.
        fun evalBillingPointsForTranscription(
            durationMs: Int,
            billingFunction: BillingFunction
        ): Float {
            // Float division keeps fractions, e.g. 90500 ms gives 90.5 s, so RTASR costs 253.4,
            // BTASR 45.25 and FTASR 90.5 points.
            val durationSec = durationMs / 1000.0f
            // The when has no else branch, so a new BillingFunction value must be given a rate
            // here before this compiles.
            return durationSec * when (billingFunction) {
                BillingFunction.RTASR -> 2.8f
                BillingFunction.BTASR -> 0.5f
                BillingFunction.FTASR -> 1.0f
            }
        }

        fun evalWordCount(text: String, languageCode: LanguageCode?): Double {
            return SummarizerService.evalWordCount(text, languageCode).toDouble()
        }
    }

    /**
     * Shared by every job of this service; file jobs, the realtime job and the flow collectors all
     * run as its children.
     */
    internal val workerScope = CoroutineScope(Dispatchers.Default)

    internal val transcriptorNotification by lazy { TranscriptNotification(this) }
    internal val billingManager by lazy { BillingManager.getInstance(this) }

    private val binder = TranscriptorBinder()

    private val whisperDownloader by lazy {
        AiHubDownloader(this, "ai_whisper")
    }
    /**
     * Both callbacks ignore their arguments and recompute the whole state from the downloader, so
     * progress and completion follow the same precedence.
     */
    private val whisperDownloadListener = object : IDownloader.DownloadListener {
        override fun onUpdateDownloadProgress(percentage: Float) {
            updateWhisperModelState()
        }

        override fun onDownloaded(isSuccess: Boolean) {
            updateWhisperModelState()
        }
    }
    /**
     * These flows come from StateRepository, so other parts of the app observe the same values
     * that this service writes.
     */
    private val _whisperState = StateRepository.getMutableStateFlow(States.WhisperModelState)
    internal val _transcriptError =
        StateRepository.getMutableEventFlow(Events.TranscriptErrorFlow)
    private val _ongoingTranscripts =
        StateRepository.getMutableStateFlow(States.OngoingTranscripts)
    internal val _ongoingSentences = StateRepository.getMutableStateFlow(States.OngoingSentences)
    internal val foregroundRecordingId =
        StateRepository.getStateFlow(States.ForegroundRecordingId)

    /**
     * Accessed under synchronized(fileTranscribeJobs) wherever it is read or modified here.
     */
    internal val fileTranscribeJobs = mutableMapOf<Long, Job>()
    /**
     * Holds at most one realtime job; starting a new one cancels the previous one.
     */
    private var realtimeTranscriptJob: Job? = null

    override fun onCreate() {
        AsusLog.i(TAG, "onCreate")
        // Registers the listener so that download progress updates the Whisper state flow.
        whisperDownloader.apply {
            setDownloadListener(whisperDownloadListener)
            initDownloader()
        }
        workerScope.launch {
            // 1. Initialize billing manager.
            billingManager.initialize("TranscriptorService")
        }
        // Runs concurrently with billing initialization; the numbered launches are not ordered
        // relative to each other.
        workerScope.launch {
            deleteUnfinishedTranscripts()
        }
        // Collected on the main thread, so error handling can touch UI-bound objects.
        workerScope.launch(Dispatchers.Main) {
            // 3. Listen for transcript errors.
            _transcriptError.collect(TranscriptErrorCollector(this@TranscriptorService))
        }
        workerScope.launch(Dispatchers.Main) {
            // Lives as long as this collector, carrying across updates which notifications were
            // already posted; insertion order is kept.
            val postedNotifications = LinkedHashSet<Transcript>()

            // 4. Observe ongoing transcriptions.
            RealtimeTranscriptIdFlow(_ongoingTranscripts)
                .stateIn(workerScope)
                .collectLatest { updateOngoingTranscripts(postedNotifications, this@TranscriptorService, it) }
        }
    }

    /**
     * Every binding gets the same binder, which hands out this service instance.
     */
    override fun onBind(intent: Intent?): IBinder {
        return binder
    }

    override fun onDestroy() {
        AsusLog.i(TAG, "onDestroy")
        // The downloader is shut down at once, while pending transcription jobs are awaited in the
        // coroutine below.
        whisperDownloader.deinitDownloader()
        workerScope.launch {
            // Copies the jobs under the lock so the lock is not held while waiting for them.
            val jobs = synchronized(fileTranscribeJobs) {
                fileTranscribeJobs.values.toList()
            }
            jobs.joinAll()
            realtimeTranscriptJob?.join()
            AsusLog.i(TAG, "onDestroy(): all jobs are done.")
            billingManager.release("TranscriptorService")
            // Clears the shared set so observers see no stale stages after the service stops.
            _ongoingTranscripts.value = emptySet()
            cancel()
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        AsusLog.i(TAG, "onStartCommand(): ${intent?.action}")
        // A null intent carries no action, so nothing is done; every path returns
        // START_NOT_STICKY, so the system does not recreate the service after killing it.
        if (intent == null) return START_NOT_STICKY
        when (intent.action) {
            ACTION_INIT_STATE -> {
                updateWhisperModelState()
            }
            ACTION_DOWNLOAD_WHISPER -> {
                if (whisperDownloader.isDownloaded()) {
                    AsusLog.w(TAG, "onStartCommand(): whisper already downloaded.")
                } else {
                    whisperDownloader.download()
                }
            }
            ACTION_TRANSCRIBE_RECORDING -> {
                val online: Boolean = intent.getBooleanExtra(EXTRA_ONLINE, false)
                // LanguageCode.valueOf throws IllegalArgumentException for a name that is not an
                // enum constant.
                val candidates = intent.getStringArrayExtra(EXTRA_LANGUAGE_CANDIDATES)
                    ?.map { LanguageCode.valueOf(it) }
                // Uses the typed getSerializableExtra overload, which exists from API 33.
                val recording = intent.getSerializableExtra(
                    EXTRA_RECORDING, Recording::class.java
                )
                if (recording == null) {
                    AsusLog.e(TAG, "onStartCommand(): missing recording")
                    return START_NOT_STICKY
                }
                startTranscribeRecording(
                    recording = recording,
                    languageCandidates = candidates,
                    online = online,
                    useRealtimeAdapter = false
                )
            }
            ACTION_CANCEL_FILE_TRANSCRIPTION -> {
                val transcript =
                    intent.getSerializableExtra(EXTRA_TRANSCRIPT, Transcript::class.java)
                        ?: return START_NOT_STICKY
                synchronized(fileTranscribeJobs) {
                    // Removal and cancellation happen under the same lock that onDestroy uses for
                    // its snapshot.
                    fileTranscribeJobs.remove(transcript.id)?.cancel()
                }
            }
            null -> {}
            else -> {
                AsusLog.w(TAG, "onStartCommand(): unknown action: ${intent.action}")
            }
        }
        return START_NOT_STICKY
    }

    //region Transcript jobs
    private fun startTranscribeRecording(
        recording: Recording,
        languageCandidates: List<LanguageCode>?,
        online: Boolean,
        useRealtimeAdapter: Boolean,
    ) {
        workerScope.launch {
            // Delegates to the suspending overload that takes this service as a parameter.
            startTranscribeRecording(
                recording = recording,
                languageCandidates = languageCandidates,
                service = this@TranscriptorService,
                online = online
            )
        }
    }

    /** Transcribe the recording in realtime. */
    fun startRealtimeTranscription(
        recording: Recording,
        shortStream: ShortStream,
        languageCandidates: List<LanguageCode>?,
        online: Boolean
    ): Boolean {
        AsusLog.d(TAG, "startRealtimeTranscription() $recording")

        // Cancellation is cooperative, so the old job may still be finishing while the new one
        // starts.
        realtimeTranscriptJob?.cancel()
        realtimeTranscriptJob = workerScope.launch {
            runRealtimeTranscription(
                online = online,
                recording = recording,
                shortStream = shortStream,
                languageCandidates = languageCandidates
            )
        }

        // Always reports success; the outcome of the transcription arrives through the state and
        // error flows.
        return true
    }

    /** Cancel a on-going transcription. */
    fun cancelStreaming(recordingId: Long) {
        AsusLog.d(TAG, "cancelStreaming()")
        // Cancels the single realtime job regardless of which recording it serves, then deletes
        // the transcripts of the given recording.
        realtimeTranscriptJob?.cancel()

        workerScope.launch {
            deleteRecordingTranscripts(recordingId = recordingId)
        }
    }

    /**
     * Returns null when transcription may proceed, or the error to report: a positive balance
     * passes, zero or a negative balance gives NoEnoughBillPoints, error code 100 counts as
     * NotUsable, other codes such as 42 become Unknown("42"), and a thrown exception becomes
     * Unknown with its message or an empty string.
     */
    internal suspend fun checkBillingPoints(durationMs: Int): TranscriptError? {
        return try {
            val remainingResult = billingManager.getRemainingPoints()
            // Verbose billing logging is switched on by a developer setting.
            if (getSetting(Settings.DevVerboseBillingLog).get()) {
                AsusLog.d(TAG, "checkBilling(): remainingResult=$remainingResult")
            }
            when (remainingResult) {
                is Billing.RemainingPointsResult.Success -> {
                    if (remainingResult.remainingPoints <= 0) {
                        TranscriptError.Billing.NoEnoughBillPoints
                    } else {
                        null
                    }
                }
                is Billing.RemainingPointsResult.Error -> when (remainingResult) {
                    is Billing.RemainingPointsResult.Error.BillingServiceNotBound -> TranscriptError.Billing.NotUsable
                    is Billing.RemainingPointsResult.Error.NoBills -> TranscriptError.Billing.NoBillsError
                    is Billing.RemainingPointsResult.Error.PendingDeductList -> TranscriptError.Billing.PendingDeductList
                    is Billing.RemainingPointsResult.Error.ServiceSuspended -> TranscriptError.Billing.ServiceSuspended
                    is Billing.RemainingPointsResult.Error.NoNetwork -> TranscriptError.NoNetwork
                    is Billing.RemainingPointsResult.Error.Unknown -> {
                        if (remainingResult.code == 100) {
                            TranscriptError.Billing.NotUsable
                        } else {
                            TranscriptError.Billing.Unknown(remainingResult.code.toString())
                        }
                    }
                }
            }
        } catch (e: Exception) {
            TranscriptError.Billing.Unknown(e.message ?: "")
        }
    }

    /**
     * Synchronized so that concurrent callers cannot lose each other's read-modify-write of the
     * set.
     */
    @Synchronized
    internal fun postProcessStage(transcript: Transcript, stage: TranscribeStage?) {
        // Replaces this transcript's entry or drops it when stage is null; e.g. with ids {3, 7},
        // passing transcript 7 with a new stage replaces 7, passing null leaves {3}, and the
        // result is ordered by transcript id.
        _ongoingTranscripts.value = _ongoingTranscripts.value
            .filter { it.transcriptId != transcript.id }
            .let {
                when (stage) {
                    null -> it
                    else -> it + OngoingTranscript(transcript.id, transcript.recordingId, stage)
                }
            }
            .sortedBy { it.transcriptId }
            .toSet()
    }
    //endregion

    //region Whisper Downloader
    private fun updateWhisperModelState() {
        val oldState = _whisperState.value
        // Precedence: an uninitialized downloader counts as NotDownloaded, and a running download
        // is reported before a finished one.
        val newState = if (!whisperDownloader.isDownloaderInit()) {
            ModelState.NotDownloaded
        } else if (whisperDownloader.isDownloading()) {
            ModelState.Downloading(whisperDownloader.getDownloadProgress())
        } else if (whisperDownloader.isDownloaded()) {
            ModelState.Downloaded
        } else {
            ModelState.NotDownloaded
        }
        // Logs only real changes; assigning an equal value to a StateFlow does not notify
        // collectors.
        if (newState != oldState) {
            AsusLog.v(TAG, "updateWhisperState(): $oldState -> $newState")
        }
        _whisperState.value = newState
    }
    //endregion

    inner class TranscriptorBinder : Binder() {
        /**
         * Gives bound clients direct access to the service's public methods.
         */
        fun getService(): TranscriptorService = this@TranscriptorService
    }
}
