package com.teltario.soundrecorder.common.summarizer

import android.app.Service
import android.content.Intent
import com.teltario.soundrecorder.common.model_downloader.IDownloader
import com.teltario.soundrecorder.common.model_downloader.ModelState
import com.teltario.soundrecorder.common.utils.AsusLog
import com.teltario.soundrecorder.common.utils.Utils
import com.teltario.soundrecorder.repository.Recording
import com.teltario.soundrecorder.repository.Summary
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class SummarizerService : Service() {

    companion object {
        const val TAG = "SummarizerService"

        const val ACTION_DOWNLOAD_LLM_MODEL = "downloadLlmModel"
        const val ACTION_FORCE_REINIT_STATE = "forceReinitState"

        const val ACTION_SUMMARIZE = "summarize"
        const val ACTION_CANCEL_SUMMARIZATION = "cancelSummarization"

        const val KEY_RECORDING = "recording"
        const val KEY_FORMAT = "format"
        const val KEY_ONLINE = "online"
    }

    private val workerScope = CoroutineScope(Dispatchers.IO)

    private val summarizerJobs = ConcurrentHashMap<Long, Job>() // rec.id <-> job
    private val _llmState = MutableStateFlow<ModelState>(ModelState.NotDownloaded)

    private val _ongoingSummaries = MutableStateFlow<Set<OngoingSummary>>(emptySet())
    /**
     * With no collector, emitted bundles are dropped. With collectors, up to 64 undelivered
     * bundles are buffered before emit suspends.
     */
    private val _errorBundleFlow = MutableSharedFlow<ErrorBundle>(
        extraBufferCapacity = 64
    )

    override fun onCreate() {
        super.onCreate()
        AsusLog.d(TAG, "onCreate()")

        workerScope.launch { getBillingManager().initialize(TAG) }
        workerScope.launch {
            _errorBundleFlow.collect { errorBundle ->
                AsusLog.w(TAG, "onCreate(): error bundle = $errorBundle")
            }
        }

        workerScope.launch(Dispatchers.Main) {
            val recentProgressSummaries = mutableSetOf<OngoingSummary>()
            // retainAll then addAll leaves exactly the current set. For example, {A,B} followed by
            // {B,C} retains {B}, then becomes {B,C}.
            _ongoingSummaries.map { it.toSet() }.stateIn(workerScope).collectLatest { ongoingSummaries ->
                // keep track of the summaries that are still in progress
                recentProgressSummaries.retainAll(ongoingSummaries)
                recentProgressSummaries.addAll(ongoingSummaries)
                AsusLog.v(TAG, "onCreate(): ${recentProgressSummaries.size} summaries in progress")
            }
        }
        workerScope.launch(Dispatchers.Main) {
            _errorBundleFlow.collect { errorBundle ->
                AsusLog.e(
                    TAG,
                    "onCreate(): ${this@SummarizerService.javaClass.simpleName} got error bundle = $errorBundle"
                )
            }
        }

        getSummarizerLocal().setListener(summarizerListener)
        getSummarizerLocal().setDownloadListener(summarizeModelDownloadListener)
        getSummarizerLocal().bindService()
        getSummarizerCloud().setListener(summarizerListener)
        getSummarizerCloud().bindService()
        getTranslatorLocal().bindService()
    }

    override fun onDestroy() {
        super.onDestroy()
        AsusLog.d(TAG, "onDestroy()")
        // This releases the registration made under the same TAG in onCreate.
        getBillingManager().release(TAG)

        // Completion handlers remove entries while this loop runs. ConcurrentHashMap iteration
        // tolerates that removal without throwing.
        synchronized(summarizerJobs) {
            for (job in summarizerJobs.values) {
                job.cancel()
            }
        }
        summarizerJobs.clear()
        _ongoingSummaries.value = emptySet()

        getSummarizerLocal().unbindService()
        getSummarizerCloud().unbindService()
        getTranslatorLocal().unbindService()

        // This comes last: it stops the collectors started in onCreate. After it, launches on
        // workerScope no longer run.
        workerScope.cancel()
    }

    private val summarizerListener = object : ISummarizer.Listener {

        override fun onSummarizeTaskStarted(taskId: Long) {
            AsusLog.d(TAG, "onSummarizeTaskStarted(): task (id=$taskId) started.")
        }

        override fun onSummarizeProgress(taskId: Long, progress: Int) {
            AsusLog.d(TAG, "onSummarizeProgress(): task (id=$taskId) progress = $progress.")
        }

        override fun onSummarizeTaskCancelling(taskId: Long) {
            AsusLog.d(TAG, "onSummarizeTaskCancelling(): task (id=$taskId) is cancelling.")
        }

        override fun onSummarizeTaskCancelled(taskId: Long) {
            AsusLog.d(TAG, "onSummarizeTaskCancelled(): task (id=$taskId) is cancelled.")
        }

        override fun onSummarizeTaskFailed(taskId: Long, msg: String) {
            AsusLog.e(TAG, "onSummarizeTaskFailed(): task (id=$taskId) failed, msg = $msg.")
        }

        override fun onSummarizeTaskFinished(taskId: Long) {
            AsusLog.d(TAG, "onSummarizeTaskFinished(): task (id=$taskId) finised.")
        }

    }

    /**
     * The new set is built from the current value, so the read and the write must not interleave.
     * Otherwise concurrent add and remove calls would lose updates.
     */
    @Synchronized
    private fun postOngoingSummary(summary: Summary, isOngoing: Boolean) {
        _ongoingSummaries.value = if (isOngoing)
            _ongoingSummaries.value + OngoingSummary(summary.id, summary.recordingId)
        else
            _ongoingSummaries.value - OngoingSummary(summary.id, summary.recordingId)
    }

    private val summarizeModelDownloadListener = object : IDownloader.DownloadListener {
        override fun onDownloadStart(modelName: String) {
            AsusLog.d(TAG, "onDownloadStart(): model '$modelName'")

            _llmState.value = ModelState.Downloading(0f)
        }

        override fun onDownloadProgress(modelName: String, totalBytes: Long, downloadedBytes: Long) {
            AsusLog.d(
                TAG,
                "onDownloadProgress(): model '$modelName', $downloadedBytes / $totalBytes"
            )
            // Progress is a fraction, not a percentage. For example, 50 of 200 bytes gives 0.25. A
            // totalBytes of 0 gives NaN or Infinity, since float division does not throw.
            _llmState.value =
                ModelState.Downloading(downloadedBytes.toFloat() / totalBytes.toFloat())
        }

        override fun onDownloadFinished(modelName: String) {
            AsusLog.d(TAG, "onDownloadFinished(): model '$modelName'")
            _llmState.value = ModelState.Downloaded
        }
    }

    /**
     * The order of checks matters. An unbound summarizer maps to NotDownloaded before its download
     * state is queried, and an active download wins over the downloaded check.
     */
    private fun resetLlmState() {
        val oldState = _llmState.value
        val newState = if (!getSummarizerLocal().isServiceBound())
            ModelState.NotDownloaded
        else if (getSummarizerLocal().isModelDownloading())
            ModelState.Downloading(getSummarizerLocal().getDownloadProgress())
        else if (!getSummarizerLocal().isModelDownloaded())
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
        AsusLog.d(
            TAG,
            "onStartCommand(): action = ${intent?.action}, bundle = ${intent?.extras?.let { Utils.contentString(it) }}"
        )
        // A null intent has a null action and falls to the else branch. Every path returns
        // START_NOT_STICKY, so the system does not recreate the service just to redeliver a null
        // intent.
        when (intent?.action) {
            ACTION_DOWNLOAD_LLM_MODEL -> {
                // An already downloaded model only logs here. No download starts, and the state is
                // not refreshed.
                if (getSummarizerLocal().isModelDownloaded()) {
                    AsusLog.w(TAG, "onStartCommand(): model is already downloaded, reset state.")
                } else {
                    getSummarizerLocal().downloadModel()
                }
            }

            ACTION_FORCE_REINIT_STATE -> {
                resetLlmState()
                return START_NOT_STICKY
            }

            ACTION_SUMMARIZE -> {
                // A missing or wrongly typed recording extra ends the command without starting a
                // job.
                val recording =
                    intent.getSerializableExtra(KEY_RECORDING, Recording::class.java) ?: return START_NOT_STICKY
                // Missing extras default to the timestamped paragraph format, summarized offline.
                val format = intent.getIntExtra(KEY_FORMAT, 1)
                val online = intent.getBooleanExtra(KEY_ONLINE, false)
                summarize(recording, format, online)
                return START_NOT_STICKY
            }

            ACTION_CANCEL_SUMMARIZATION -> {
                val recording =
                    intent.getSerializableExtra(KEY_RECORDING, Recording::class.java) ?: return START_NOT_STICKY
                // The entry is removed before cancelling, so a new summarize request for the same
                // recording is accepted right away. If no job exists for the id, nothing happens.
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
        if (summarizerJobs.containsKey(recording.id)) {
            AsusLog.w(
                TAG, "summarize(): recording (id=${recording.id}) is already being summarized, ignore."
            )
            return
        }

        workerScope.launch {
            // launch always puts a Job in the coroutine context, so the !! cannot throw here. The
            // entry is written from inside the coroutine, so the containsKey check above only sees
            // jobs that have already started running.
            summarizerJobs[recording.id] = coroutineContext[Job]!!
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
        }.invokeOnCompletion {
            // This runs on normal completion, failure and cancellation alike, so a recording can
            // be summarized again once its job ends. Removing a key that
            // ACTION_CANCEL_SUMMARIZATION already removed does nothing.
            summarizerJobs.remove(recording.id)
        }
    }

}
