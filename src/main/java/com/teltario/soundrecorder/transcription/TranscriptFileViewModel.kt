/*
 * Holds the screen state for one recording's transcript. Setting a recording id starts chained
 * collectors: the id loads the recording's first transcript and whether speakers are identified,
 * and the transcript loads its sentences. Derived flows combine these with shared service state
 * from StateRepository to give transcription and diarization progress, the speaker-filtered
 * sentences and per-speaker colors. The UI sets the highlight, tags, filters and rename targets
 * through setters. Visibility changes bind or unbind the transcription and speaker services.
 */
package com.teltario.soundrecorder.transcription

import android.content.Context
import android.content.Intent
import androidx.lifecycle.viewModelScope
import com.teltario.soundrecorder.App.Companion.appContext
import com.teltario.soundrecorder.common.billing.Billing
import com.teltario.soundrecorder.common.billing.BillingManager
import com.teltario.soundrecorder.common.speaker.SpeakerDiarizerState
import com.teltario.soundrecorder.common.speaker.SpeakerService
import com.teltario.soundrecorder.common.tools.Progress
import com.teltario.soundrecorder.common.transcriptor.TranscribeStage
import com.teltario.soundrecorder.common.transcriptor.TranscriptorService
import com.teltario.soundrecorder.common.ui.LifecycleViewModel
import com.teltario.soundrecorder.common.utils.AsusLog
import com.teltario.soundrecorder.common.utils.EmptyServiceConnection
import com.teltario.soundrecorder.common.utils.LanguageCode
import com.teltario.soundrecorder.common.utils.Utils
import com.teltario.soundrecorder.common.utils.collectWithAutoComplete
import com.teltario.soundrecorder.repository.Recording
import com.teltario.soundrecorder.repository.RecordingRepository
import com.teltario.soundrecorder.repository.Sentence
import com.teltario.soundrecorder.repository.SpeakerIdRepository
import com.teltario.soundrecorder.repository.Transcript
import com.teltario.soundrecorder.repository.TranscriptRepository
import com.teltario.soundrecorder.repository.language
import com.teltario.soundrecorder.repository.state.StateRepository
import com.teltario.soundrecorder.repository.state.States
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

class TranscriptFileViewModel: LifecycleViewModel() {

    companion object {
        private const val TAG = "TranscriptFileViewModel"

        /**
         * Colors are handed to speakers in their order of first appearance by speakerColors. It is
         * a var, so a reassigned list applies on the next emission of distinctSpeakers.
         */
        var SPEAKER_COLORS = listOf(
            -3382785,
            -14445059,
            -2199487,
            -11166897,
            -8630273,
            -15433341,
            -45233,
            -11393799,
            -8088518,
            -52525,
            -13143241,
            -2672841,
            -13158401,
            -13148161,
            -3983561,
            -13153281,
            -2672821,
            -11832521,
            -6604801,
            -9226441,
        )
    }

    /**
     * Stays false until the billing check launched in init finishes and reports ServiceSuspended.
     */
    var isServiceSuspended = false
        private set

    val ongoingTranscripts = StateRepository.getStateFlow(States.OngoingTranscripts)
    val speakerDiarizerState = StateRepository.getStateFlow(States.SpeakerServiceState)

    val whisperModelState = StateRepository.getStateFlow(States.WhisperModelState)

    private val _scrollTo = MutableSharedFlow<Sentence>()
    val scrollTo: SharedFlow<Sentence> = _scrollTo.asSharedFlow()

    private val _highlight = MutableStateFlow<Sentence?>(null)
    val highlight = _highlight.asStateFlow()

    private val _tags = MutableStateFlow<List<Long>>(emptyList())
    val tags = _tags.asStateFlow()

    private val _recordingId = MutableStateFlow<Long?>(null)
    private val _transcript = MutableStateFlow<Transcript?>(null)
    private val _sentences = MutableStateFlow<List<Sentence>>(emptyList())
    private val _isSpeakerDiarized = MutableStateFlow<Boolean>(false)

    val recordingId = _recordingId.asStateFlow()
    val transcript = _transcript.asStateFlow()
    val sentences = _sentences.asStateFlow()
    val isSpeakerDiarized = _isSpeakerDiarized.asStateFlow()

    private val transcriptorServiceConnection = EmptyServiceConnection()
    private val speakerServiceConnection = EmptyServiceConnection()

    /**
     * Null means no speaker rename is in progress; otherwise holds the sentences whose speaker is
     * being renamed.
     */
    private val _renamingSpeakerOfSentence = MutableStateFlow<List<Sentence>?>(null)
    val renamingSpeakerOfSentence = _renamingSpeakerOfSentence.asStateFlow()

    /**
     * Null means no filter, so every speaker is shown.
     */
    private val _filteredSpeakers = MutableStateFlow<List<String>?>(null)
    val filteredSpeakers = _filteredSpeakers.asStateFlow()

    private val _showSpeakerIds = MutableStateFlow(true)
    val showSpeakerIds = _showSpeakerIds.asStateFlow()

    /**
     * Finds the ongoing job whose transcriptId matches the loaded transcript and maps its stage to
     * a progress value. Uploading reports upload progress, and the server and result stages report
     * Progress(1, 1), which counts as complete. With no matching job the stored
     * transcript.progress is used, so a finished transcript still shows its saved value.
     */
    val transcriptProgress = combine(transcript, ongoingTranscripts) { transcript, ongoings ->
        val ongoing = ongoings.firstOrNull { transcript?.run { id == it.transcriptId } == true }
        when (val stage = ongoing?.stage) {
            is TranscribeStage.Transcribing -> stage.progress
            is TranscribeStage.PreProcessing -> Progress(0, 0)
            is TranscribeStage.Online.Uploading -> stage.progress
            is TranscribeStage.Online.ServerProcessing -> Progress(1, 1)
            is TranscribeStage.Online.ResultDownloading -> Progress(1, 1)
            is TranscribeStage.Online.ResultAnalyzing -> Progress(1, 1)
            // No ongoing job: fall back to the stored progress; unknown stage: no progress
            else -> if (ongoing == null) transcript?.progress else null
        }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(), null)

    /**
     * Non-null only while the diarizer is processing this very recording; processing of another
     * recording, or any other diarizer state, yields null.
     */
    val speakerIdProgress = combine(recordingId, speakerDiarizerState) { recordingId, state ->
        when {
            state is SpeakerDiarizerState.Processing && recordingId != null
                    && state.recording.id == recordingId -> state.progress
            else -> null
        }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(), null)

    /**
     * Sentences without a voiceId always stay visible. Example: a filter of ["A"] over voiceIds A,
     * B and null keeps the A and null sentences.
     */
    val filteredSentences = combine(_sentences, _filteredSpeakers) { sentences, filteredSpeakers ->
        if (filteredSpeakers != null) {
            sentences.filter { it.voiceId in filteredSpeakers || it.voiceId == null }
        } else {
            sentences
        }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(), emptyList())

    /**
     * Keeps speakers in order of first appearance, which fixes which color each gets; the work
     * runs on Dispatchers.Default.
     */
    val distinctSpeakers = sentences.map { sentences ->
        sentences.mapNotNull { it.voiceId }.distinct()
    }.flowOn(Dispatchers.Default).stateIn(viewModelScope, started = SharingStarted.WhileSubscribed(), initialValue = emptyList())

    /**
     * Speakers past the palette size get no entry. With 25 distinct speakers, the first 20 map to
     * colors and the last 5 are absent from the map.
     */
    val speakerColors = distinctSpeakers.map { speakers ->
        speakers.take(SPEAKER_COLORS.size).mapIndexed { i, speakerId -> speakerId to SPEAKER_COLORS[i] }.toMap()
    }.stateIn(viewModelScope, started = SharingStarted.WhileSubscribed(), initialValue = emptyMap())

    /**
     * Blocks the calling thread until the repository query returns; null when no recording id is
     * set.
     */
    val recording: Recording?
        get() = runBlocking {
            _recordingId.value?.let { RecordingRepository.queryById(it) }
        }

    init {
        AsusLog.i(TAG, "init")

        // Follows the transcripts of the current recording and keeps only the first one, or null
        // when none exist.
        viewModelScope.collectWithAutoComplete(_recordingId) { id ->
            if (id == null) {
                _transcript.value = null
            } else {
                TranscriptRepository.queryTranscriptFlowByRecordingId(id).collectLatest { transcripts ->
                    _transcript.value = transcripts.firstOrNull()
                }
            }
        }

        // Diarized means at least one speaker id exists and none of them is a progress holder, so
        // a diarization still underway reads as false.
        viewModelScope.collectWithAutoComplete(_recordingId) { id ->
            if (id == null) {
                _isSpeakerDiarized.value = false
            } else {
                SpeakerIdRepository.querySpeakerIdsFlowByRecordingId(id).collectLatest { speakerIds ->
                    _isSpeakerDiarized.value = speakerIds.isNotEmpty() && speakerIds.none { it.isProgressHolder }
                }
            }
        }

        // Clears the sentences when no transcript is loaded, so the previous recording's text does
        // not linger.
        viewModelScope.collectWithAutoComplete(_transcript) { transcript ->
            if (transcript == null) {
                _sentences.value = emptyList()
                return@collectWithAutoComplete
            }
            // A transcript stored with language "unspecified" gets a language inferred from its
            // sentences, falling back to English, and the result is written back before the
            // sentences are collected.
            if (transcript.language == "unspecified") {
                val fixedLanguage = TranscriptRepository.querySentencesByTranscriptId(transcript.id).language()
                    ?: LanguageCode.ENGLISH.code
                AsusLog.w(TAG, "update transcript language from ${transcript.language} to $fixedLanguage")
                TranscriptRepository.update(transcript.copy(language = fixedLanguage))
            }
            TranscriptRepository.querySentencesFlowByTranscriptId(transcript.id).collectLatest { sentences ->
                _sentences.value = sentences
            }
        }

        // Check if service is suspended
        CoroutineScope(Dispatchers.Default).launch {
            // The billing manager is initialized and released with the same key, this ViewModel's
            // toString, so the two calls pair up. The scope is not viewModelScope and cancels
            // itself after this one check.
            val billingManager = BillingManager.getInstance(appContext)
            billingManager.initialize(this@TranscriptFileViewModel.toString())
            isServiceSuspended = billingManager.getRemainingPoints() is Billing.RemainingPointsResult.Error.ServiceSuspended
            billingManager.release(this@TranscriptFileViewModel.toString())
            this.cancel()
        }
    }

    /**
     * With BIND_AUTO_CREATE the services are created and kept alive while the screen is visible;
     * hiding the screen unbinds both through tryUnbindService.
     */
    override fun onVisibilityChanged(isVisible: Boolean) {
        if (isVisible) {
            appContext.bindService(Intent(appContext, TranscriptorService::class.java), transcriptorServiceConnection, Context.BIND_AUTO_CREATE)
            appContext.bindService(Intent(appContext, SpeakerService::class.java), speakerServiceConnection, Context.BIND_AUTO_CREATE)
        } else {
            Utils.tryUnbindService(appContext, transcriptorServiceConnection)
            Utils.tryUnbindService(appContext, speakerServiceConnection)
        }
    }

    override fun onCleared() {
        super.onCleared()
        AsusLog.i(TAG, "onCleared")
    }

    fun setRecordingId(id: Long?) {
        _recordingId.value = id
    }

    fun setHighlight(sentence: Sentence?) {
        _highlight.value = sentence
    }

    fun setTags(tags: List<Long>) {
        _tags.value = tags
    }

    /**
     * A null languageCode passes a null language list to the service instead of an empty one.
     */
    fun startTranscribe(recording: Recording, languageCode: LanguageCode?, online: Boolean) {
        TranscriptorService.transcribeRecording(
            appContext, recording, languageCode?.let { listOf(it) }, online
        )
    }

    fun stopTranscribe(transcript: Transcript) {
        TranscriptorService.cancelRecordingTranscription(appContext, transcript)
    }

    fun startSpeakerDiarization(recording: Recording) {
        SpeakerService.startDiarizeRecording(appContext, recording)
    }

    /**
     * _scrollTo has no replay, so an emission made while nothing collects is dropped instead of
     * queued.
     */
    fun scrollTo(sentence: Sentence) {
        viewModelScope.launch {
            _scrollTo.emit(sentence)
        }
    }

    /**
     * Does nothing until a transcript is loaded. If a speaker filter is active, the new voiceId is
     * added to it so the relabeled sentences stay visible. Their voiceId is then rewritten and the
     * transcript's lastModified is bumped.
     */
    fun updateVoiceId(sentences: List<Sentence>, voiceId: String) {
        viewModelScope.launch {
            val transcript = _transcript.value ?: return@launch
            _filteredSpeakers.value?.let { filteredSpeakers ->
                if (filteredSpeakers.contains(voiceId).not()) {
                    _filteredSpeakers.value = filteredSpeakers + voiceId
                }
            }
            TranscriptRepository.update(sentences.map { it.copy(voiceId = voiceId) })
            // Touches lastModified so the transcript is marked as changed after the speaker edit.
            TranscriptRepository.update(transcript.copy(lastModified = System.currentTimeMillis()))
        }
    }

    fun setRenamingSpeakerOfSentences(sentences: List<Sentence>?) {
        _renamingSpeakerOfSentence.value = sentences
    }

    /**
     * Only the count is compared with the distinct speaker count. If they match, the filter
     * becomes null, meaning show all. Example: with 3 distinct speakers, passing 3 names clears
     * the filter and passing 2 keeps them.
     */
    fun setFilteredSpeakers(speakers: List<String>?) {
        val distinctSpeakerCount = distinctSpeakers.value.size
        if (speakers != null && speakers.size == distinctSpeakerCount) {
            _filteredSpeakers.value = null
        } else {
            _filteredSpeakers.value = speakers
        }
    }

    fun setShowSpeakerIds(show: Boolean) {
        _showSpeakerIds.value = show
    }

    fun downloadWhisper() {
        TranscriptorService.downloadWhisper(appContext)
    }
}
