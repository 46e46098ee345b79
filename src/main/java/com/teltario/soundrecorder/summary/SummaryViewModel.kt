/*
 * Holds the state for a screen about one recording's summaries and translations, and passes
 * summarize and translate requests to the service singletons. Setting a recording id restarts
 * collectors that copy that recording, its summaries and its first transcript into state flows.
 * Two combined flows then pick the summary that matches the selected format, keyed either by the
 * transcript's language or by the chosen translation language. Both services are bound while the
 * screen is visible and unbound when it is hidden.
 */
package com.teltario.soundrecorder.summary

import android.content.Context
import android.content.Intent
import androidx.lifecycle.viewModelScope
import com.teltario.soundrecorder.App
import com.teltario.soundrecorder.common.summarizer.SummarizerService
import com.teltario.soundrecorder.common.translator.TranslatorService
import com.teltario.soundrecorder.common.ui.LifecycleViewModel
import com.teltario.soundrecorder.common.utils.AsusLog
import com.teltario.soundrecorder.common.utils.EmptyServiceConnection
import com.teltario.soundrecorder.common.utils.Utils
import com.teltario.soundrecorder.repository.Recording
import com.teltario.soundrecorder.repository.RecordingRepository
import com.teltario.soundrecorder.repository.Summary
import com.teltario.soundrecorder.repository.SummaryRepository
import com.teltario.soundrecorder.repository.Transcript
import com.teltario.soundrecorder.repository.TranscriptRepository
import com.teltario.soundrecorder.repository.state.Events
import com.teltario.soundrecorder.repository.state.StateRepository
import com.teltario.soundrecorder.repository.state.States
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn

class SummaryViewModel : LifecycleViewModel() {
    companion object {
        private const val TAG = "SummaryViewModel"
    }

    /**
     * Starts at -1 until setRecordingId is called, and the init collector queries the repositories
     * with that value too.
     */
    private val _recordingId = MutableStateFlow(-1L)
    private val _recording = MutableStateFlow<Recording?>(null)
    val recording = _recording.asStateFlow()
    private val _transcript = MutableStateFlow<Transcript?>(null)
    val transcript = _transcript.asStateFlow()
    private val _summaries = MutableStateFlow(listOf<Summary>())
    val summaries = _summaries.asStateFlow()

    private val _translateLanguage = MutableStateFlow<String?>(null)
    /**
     * Starts at 1 and drives both summary lookups, and is also the default format for
     * translateToLanguage.
     */
    private val _summaryFormat = MutableStateFlow<Int>(1)
    val summaryFormat = _summaryFormat.asStateFlow()
    val translateLanguage = _translateLanguage.asStateFlow()
    /**
     * Example: summaries (en,1), (fr,1) and (en,2), with transcript language en and format 2, give
     * (en,2). While the transcript is null, its language is compared with null.
     */
    val originalSummary = combine(summaries, summaryFormat, transcript) { summary, format, currentTranscript ->
        summary
            .firstOrNull {
                it.language == currentTranscript?.language && it.format == format
            }
    }.stateIn(viewModelScope, SharingStarted.Eagerly, null)
    val translatedSummary = combine(summaries, summaryFormat, translateLanguage) { summary, format, language ->
        language?.let {
            summary
                .firstOrNull {
                    it.language == language && it.format == format
                }
        }
    }.stateIn(viewModelScope, SharingStarted.Eagerly, null)

    val llmState = StateRepository.getStateFlow(States.LlmModelState)

    val summarizationError = StateRepository.getEventFlow(Events.SummarizationErrorFlow)
    val translationError = StateRepository.getEventFlow(Events.TranslationErrorFlow)
    val mlKitLanguages = StateRepository.getStateFlow(States.MlKitLanguagesState)

    val ongoingSummaries = StateRepository.getStateFlow(States.OngoingSummarizations)

    private val summarizerConnection = EmptyServiceConnection()
    private val transcriptorConnection = EmptyServiceConnection()

    init {
        viewModelScope.launch {
            // Restart all repository collectors whenever the recording id changes
            var supervisor: Job? = null
            // The block returns right after launching, so the collectors outlive it. Cancelling
            // the previous supervisor is what stops the old id's collectors from writing stale
            // values.
            _recordingId.collectLatest { id ->
                supervisor?.cancel()
                // Parented to the current context's job, so cancelling the outer coroutine also
                // cancels these collectors. A failing child does not cancel its siblings.
                val job = SupervisorJob(coroutineContext[Job])
                launch(job) {
                    RecordingRepository.queryFlowById(id).collectLatest {
                        _recording.value = it
                    }
                }
                launch(job) {
                    SummaryRepository.queryFlowByRecordingId(id).collectLatest {
                        // A null list becomes empty, so both lookups simply find no summary.
                        _summaries.value = it.orEmpty()
                    }
                }
                launch(job) {
                    TranscriptRepository.queryTranscriptFlowByRecordingId(id).collectLatest {
                        // Only the first transcript is used, and an empty list clears it to null.
                        _transcript.value = it.firstOrNull()
                    }
                }
                // Stored after launching so that the next id can cancel this set of collectors.
                supervisor = job
            }
        }
    }

    override fun onCleared() {
        super.onCleared()
        AsusLog.i(TAG, "onCleared")
    }

    /**
     * BIND_AUTO_CREATE starts each service if needed. The same connection objects are reused for
     * every bind and unbind.
     */
    override fun onVisibilityChanged(isVisible: Boolean) {
        if (isVisible) {
            App.appContext.bindService(Intent(App.appContext, SummarizerService::class.java), summarizerConnection, Context.BIND_AUTO_CREATE)
            App.appContext.bindService(Intent(App.appContext, TranslatorService::class.java), transcriptorConnection, Context.BIND_AUTO_CREATE)
        } else {
            Utils.tryUnbindService(App.appContext, summarizerConnection)
            Utils.tryUnbindService(App.appContext, transcriptorConnection)
        }
    }

    fun setRecordingId(id: Long) {
        _recordingId.value = id
    }

    /**
     * Snapshot that stays null until the repository emits for the current id.
     */
    val currentRecording: Recording?
        get() = recording.value

    fun downloadLlm() {
        SummarizerService.downloadLlmModel()
    }

    fun downloadLanguage(vararg language: String) {
        TranslatorService.downloadLanguage(*language)
    }

    fun createLanguageSettingsPageIntent(): Intent? {
        return TranslatorService.createLanguageSettingsPageIntent(App.appContext)
    }

    /**
     * Uses the current snapshot, so a call before the recording has loaded is only logged.
     */
    fun summarize(online: Boolean, format: Int) {
        val recording = recording.value
        if (recording == null) {
            AsusLog.e(TAG, "Recording is null")
            return
        } else {
            // The service takes format before online, which is the reverse of this method's
            // parameter order.
            SummarizerService.summarize(recording,  format, online)
        }
    }

    fun cancelSummarize() {
        // Does nothing if no recording has loaded yet.
        recording.value?.let { SummarizerService.cancelSummarization(it) }
    }

    /**
     * The default format is read from the selected format at call time.
     */
    fun translateToLanguage(lang: String, online: Boolean, format: Int = summaryFormat.value) {
        val recording = recording.value
        if (recording == null) {
            AsusLog.e(TAG, "Recording is null")
            return
        } else {
            TranslatorService.translate(recording, lang, format, online)
        }
    }

    /**
     * Null clears translatedSummary.
     */
    fun setTranslateLanguage(lang: String?) {
        _translateLanguage.value = lang
    }

    fun setSummaryFormat(format: Int) {
        _summaryFormat.value = format
    }
}
