/*
 * Turns the recorder service's state into what a live transcript screen shows, reading from
 * process-wide StateRepository flows. The chain runs from recorder state to recording id, then to
 * that recording's transcript, then to its stored sentences. The ongoing sentences are combined
 * with the transcript to find the sentence still being recognized. Each public value is a
 * StateFlow held in viewModelScope and collected upstream only while something subscribes.
 */
package com.teltario.soundrecorder.transcription

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.teltario.soundrecorder.common.recorder.RecorderState
import com.teltario.soundrecorder.repository.Sentence
import com.teltario.soundrecorder.repository.Transcript
import com.teltario.soundrecorder.repository.TranscriptRepository
import com.teltario.soundrecorder.repository.state.StateRepository
import com.teltario.soundrecorder.repository.state.States
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

/**
 * Feeds the recorder's live transcript tab: the transcript of the recording being made (kept
 * after the recording stops, until another one starts), its stored sentences, the sentence still
 * being recognized, and the recorder's pause state and tags.
 */
@OptIn(ExperimentalCoroutinesApi::class)
class TranscriptStreamViewModel : ViewModel() {
    private val recorderState = StateRepository.getStateFlow(States.RecorderServiceState)

    val ongoingTranscripts = StateRepository.getStateFlow(States.OngoingTranscripts)
    val whisperModelState = StateRepository.getStateFlow(States.WhisperModelState)
    val tags = StateRepository.getStateFlow(States.RecorderServiceTags)

    val isPaused: StateFlow<Boolean> = recorderState
        .map { it is RecorderState.Paused }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(), false)

    /**
     * filterNotNull keeps the last id when the state carries no recording, so the transcript stays
     * until a new recording appears. distinctUntilChanged stops each state change of the same
     * recording from restarting the query.
     */
    private val recordingId = recorderState
        .map { it.recording?.id }
        .filterNotNull()
        .distinctUntilChanged()

    /**
     * flatMapLatest cancels the previous recording's query when the id changes. If several
     * transcripts match, only the first is used; the value is null when there are none.
     */
    val transcript: StateFlow<Transcript?> = recordingId
        .flatMapLatest { id ->
            TranscriptRepository.queryTranscriptFlowByRecordingId(id).map { it.firstOrNull() }
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(), null)

    /**
     * Only the transcript id is passed down, so edits to the same transcript row do not
     * re-subscribe the sentence query; no transcript means an empty list.
     */
    val sentences: StateFlow<List<Sentence>> = transcript
        .map { it?.id }
        .distinctUntilChanged()
        .flatMapLatest { id ->
            id?.let { TranscriptRepository.querySentencesFlowByTranscriptId(it) } ?: flowOf(emptyList())
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(), emptyList())

    /**
     * Re-evaluated whenever either flow emits: the first ongoing sentence whose transcriptId
     * equals the current transcript's id, or null if there is no transcript or no match.
     */
    val nonFinalSentence: StateFlow<Sentence?> = combine(
        StateRepository.getStateFlow(States.OngoingSentences),
        transcript
    ) { ongoing, transcript ->
        transcript?.let { t -> ongoing.firstOrNull { it.transcriptId == t.id } }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(), null)
}
