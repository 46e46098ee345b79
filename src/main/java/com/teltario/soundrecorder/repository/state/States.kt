package com.teltario.soundrecorder.repository.state

import com.teltario.soundrecorder.common.model_downloader.ModelState
import com.teltario.soundrecorder.common.player.PlayerState
import com.teltario.soundrecorder.common.recorder.RecorderState
import com.teltario.soundrecorder.common.recorder.WaveBin
import com.teltario.soundrecorder.common.speaker.SpeakerDiarizerState
import com.teltario.soundrecorder.common.summarizer.OngoingSummary
import com.teltario.soundrecorder.common.transcriptor.OngoingTranscript
import com.teltario.soundrecorder.common.translator.MlKitLanguages
import com.teltario.soundrecorder.repository.Recording
import com.teltario.soundrecorder.repository.Sentence

/**
 * Utility class to store information regarding various states possible.
 * [T] -> default value type for the flow
 * [defaultValue] -> default value
 */
sealed class States<T>(val defaultValue: T) {

    // Recorder Service states
    data object RecorderServiceState: States<RecorderState>(RecorderState.Idle)// to get the state of the service
    /**
     * Each object is a key whose defaultValue seeds its flow only when that flow is first created;
     * later reads never reset to it.
     */
    data object RecorderServiceTags: States<List<Long>>(emptyList()) // to get all the Tags stored while recording
    data object RecorderServiceWaveBins: States<List<WaveBin> >(emptyList()) // to get all the WaveBins stored while recording
    /**
     * Long milliseconds, while player progress uses Int, which tops out at 2,147,483,647 ms, about
     * 24.8 days.
     */
    data object RecorderServiceProgressMillis: States<Long>(0) // to get the progress in ms while recording

    // CommonData states
    data object LlmModelState: States<ModelState>(ModelState.NotDownloaded) // to get the download state of the LLM model
    data object WhisperModelState: States<ModelState>(ModelState.NotDownloaded)
    data object SpeakerServiceState: States<SpeakerDiarizerState>(SpeakerDiarizerState.Unknown)
    data object MlKitLanguagesState: States<MlKitLanguages>(MlKitLanguages(emptySet(), emptySet()))

    /**
     * StateFlow skips values equal to the current one, so these sets must be replaced with a new
     * set to notify collectors.
     */
    data object OngoingTranslations: States<Set<OngoingSummary>>(emptySet())  // to store ongoing translations
    data object OngoingSummarizations: States<Set<OngoingSummary>>(emptySet())  // to store ongoing summaries
    data object OngoingTranscripts: States<Set<OngoingTranscript>>(emptySet())  // to store ongoing transcriptions
    data object OngoingSentences: States<Set<Sentence>>(emptySet())  // to store ongoing sentences

    /**
     * Null means no recording or transcription is in the foreground.
     */
    data object ForegroundRecordingId: States<Long?>(null) //  to store recordingId for which recording/transcription is ongoing

    /**
     * Null means nothing is loaded in the player.
     */
    data object PlayerServiceItem: States<Recording?>(null) //  to store recording being played
    data object PlayerServiceState: States<PlayerState>(PlayerState.Finished) //  to store state of player
    data object PlayerServiceProgressMillis: States<Int>(0) //  to store progress of player
}
